/*
 * Each method builds an implicit Intent for one action and sends it through start. start swallows
 * ActivityNotFoundException, so when no app can take the action the call does nothing and the
 * caller is not told. The email, SMS and phone URIs come from Uri.fromParts, which takes the value
 * as one opaque part.
 */
package me.about.intro.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Hands a contact on to the apps that email, call, text, browse and keep contacts.
 */
public class IntentUtil
{
    public static void sendEmail(Context context, String email, String firstName)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        // When a first name is given, it becomes the email subject; null leaves the subject out.
        if (firstName != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, firstName);
        start(context, intent);
    }

    public static void call(Context context, String phone)
    {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        start(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
    }

    public static void sendSms(Context context, String phone)
    {
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone, null)));
    }

    public static void visitPage(Context context, String url)
    {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void addToContacts(Context context, String name, String phone, String email)
    {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        // This MIME type makes the insert action open the contacts editor for a new contact,
        // prefilled with the extras below.
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        start(context, intent);
    }

    private static void start(Context context, Intent intent)
    {
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException ignored)
        {
            // No app on the device takes this action.
        }
    }
}
