/*
 * Holds string names for screens and for event categories, actions and labels, plus numeric
 * values. Nesting follows the hierarchy. A String such as Event.ACCOUNT names a category, and the
 * interface of the same name beside it lists that category's actions, which may carry their own
 * nested labels and values. All fields are implicitly public, static and final.
 */
package me.about.intro.util;

public interface GA
{
    /**
     * Screen names, which contain spaces, unlike the event names.
     */
    public interface Screen
    {
        String MY_SHARES = "My Shares";
        String SHARED_WITH_ME = "Shared With Me";
        String PROFILE = "Profile";
        String SETTINGS = "Settings";
        String WALKTHROUGH = "Walkthrough";
        String SETUP_ACCOUNT = "Setup Account";
        String RESET_PASSWORD = "Reset Password";
        String SEND_INTRO = "Send Intro";
        String INTRO = "Intro";
    }

    interface Event
    {
        String ACCOUNT = "Account";

        interface Account
        {
            String FORGOT_PASSWORD = "ForgotPassword";

            String SETUP_COMPLETED = "SetupCompleted";

            interface SetupCompleted
            {
                String PHONE = "Phone";

                /**
                 * Numeric value paired with the Phone label, 1 for yes and 0 for no;
                 * NewUserSetupCompleted.Phone repeats the same pair.
                 */
                interface Phone
                {
                    long YES = 1L;
                    long NO = 0L;
                }
            }

            String NEW_USER_SETUP_COMPLETED = "NewUserSetupCompleted";

            interface NewUserSetupCompleted
            {
                String PHONE = "Phone";

                interface Phone
                {
                    long YES = 1L;
                    long NO = 0L;
                }
            }

            String SETUP_SKIPPED = "SetupSkipped";

            String LOGIN = "Login";

            /**
             * Labels that name the login method.
             */
            interface Login
            {
                String FACEBOOK = "Facebook";

                String ABOUT_ME = "AboutMe";

                String CONTINUE = "Continue";
            }

            String LOGOUT = "Logout";
        }

        String CONTACTS = "Contacts";

        interface Contacts
        {
            String ADDED_TO_PHONE_CONTACTS = "AddedToPhoneContacts";

            String VIEWED_PROFILE = "ViewedProfile";

            String VIEWED_WEB_PROFILE = "ViewedWebProfile";

            String DELETED_CONTACT = "DeletedContact";

            String DELETE_CONTACT_FAILED = "DeleteContactFailed";

            String CALL_CONTACT = "CallContact";

            String TEXT_CONTACT = "TextContact";

            String EMAIL_CONTACT = "EmailContact";

            String REFRESHED_CONTACTS = "RefreshedContacts";
        }

        String SHARE = "Share";

        interface Share
        {
            String SHARE_COMPLETED = "ShareCompleted";

            /**
             * Labels for the recipient kind; ShareAttemptValid reuses the same three strings, so
             * both events split the same way.
             */
            interface ShareCompleted
            {
                String USER = "User";

                String EMAIL = "Email";

                String PHONE = "Phone";
            }

            String SHARE_FAILED = "ShareFailed";

            String SHARE_CANCELLED = "ShareCancelled";

            String SHARE_ATTEMPT_VALID = "ShareAttemptValid";

            interface ShareAttemptValid
            {
                String USER = "User";

                String EMAIL = "Email";

                String PHONE = "Phone";
            }

            String SHARE_ATTEMPT_INVALID = "ShareAttemptInvalid";
        }
    }
}
