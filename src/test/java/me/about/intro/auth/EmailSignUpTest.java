/*
 * Drives the email sign-up flow screen by screen under Robolectric against the API server that
 * ApiTestSupport.setUp prepares. Each step takes the Intent that nextActivity returns from one
 * screen and builds the next activity from it: SignUpActivity, then CreateIntroActivity, then
 * UploadPhotoActivity, then MainActivity. The account state is read back through aboutMe() and
 * server requests. Several steps pause and resume the controller mid-request to check that the
 * progress overlay is cleared. The other tests cover back-to-logout, a camera photo surviving
 * recreation, and the username and phone rules of CreateIntroActivity.
 */
package me.about.intro.auth;

import static me.about.api.ApiTestSupport.aboutMe;
import static me.about.api.ApiTestSupport.dialogMessage;
import static me.about.api.ApiTestSupport.nextActivity;
import static me.about.api.ApiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import me.about.api.ApiTestSupport;
import me.about.api.ApiTestSupport.Reply;
import me.about.api.ViewRequest;
import me.about.api.model.ViewResponse;
import me.about.intro.MainActivity;
import me.about.intro.R;
import me.about.intro.ui.IntroCompoundEditText;

@RunWith(RobolectricTestRunner.class)
public class EmailSignUpTest {

    /**
     * Runs before every test, so each test begins from the shared support state rather than from
     * whatever the previous test left.
     */
    @Before
    public void setUp() throws Exception {
        ApiTestSupport.setUp();
    }

    @Test
    public void signUpWithEmailCreatesTheAccountAndUploadsThePhoto() throws Exception {
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views can be found and clicked at once.
        ActivityController<SignUpActivity> controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        SignUpActivity signUp = controller.get();
        ((TextView) signUp.findViewById(R.id.email)).setText("not-an-email");
        ((TextView) signUp.findViewById(R.id.password)).setText("secret");
        signUp.findViewById(R.id.sign_up_btn).performClick();
        // With a malformed address the tap only shows the validation dialog and starts no screen,
        // so the next nextActivity call still sees nothing from this tap.
        assertEquals(signUp.getString(R.string.error_email_validation), dialogMessage(signUp));

        // unique gives a fresh address, so the sign-up check later finds it free.
        String email = ApiTestSupport.unique("hal") + "@mail.example";
        ((TextView) signUp.findViewById(R.id.email)).setText(email);
        signUp.findViewById(R.id.sign_up_btn).performClick();
        // Left while checking: on return the screen is free to sign up again.
        controller.pause().resume();
        // The first tap started the check and the pause/resume came before its answer; the overlay
        // being GONE shows the screen reset itself, which is why the second tap is needed to move
        // on.
        assertEquals(View.GONE, signUp.findViewById(R.id.progress_container).getVisibility());
        signUp.findViewById(R.id.sign_up_btn).performClick();
        Intent create = nextActivity(signUp);
        // The address typed here travels to CreateIntroActivity as the "email" extra.
        assertEquals(email, create.getStringExtra("email"));

        CreateIntroActivity createIntro = Robolectric.buildActivity(CreateIntroActivity.class, create).setup().get();
        Button continueBtn = createIntro.findViewById(R.id.continue_btn);
        IntroCompoundEditText username = createIntro.findViewById(R.id.username);
        // Each name change asks for a suggestion; the second waits for the first reply.
        ((EditText) createIntro.findViewById(R.id.first_name)).setText("Hal");
        // The first name alone is enough for a suggestion starting with "hal"; isChecked is
        // required too, so a suggestion whose check is still pending does not count.
        waitFor(() -> username.getText().toString().startsWith("hal") && username.isChecked());
        ((EditText) createIntro.findViewById(R.id.last_name)).setText("Jordan");
        // The prefix "hal.jordan" appears only after the last name is typed. startsWith leaves
        // room for anything the suggestion adds after it.
        waitFor(() -> username.getText().toString().startsWith("hal.jordan") && username.isChecked());
        // The accepted suggestion is kept to compare with the stored username and to look up the
        // profile at the end.
        String name = username.getText().toString();
        ((EditText) createIntro.findViewById(R.id.phone_number)).setText("555 0103");
        // Continue is enabled only once the username has been checked and the phone is filled; the
        // click then creates the account.
        assertTrue(continueBtn.isEnabled());
        continueBtn.performClick();

        ActivityController<UploadPhotoActivity> uploadController = Robolectric.buildActivity(UploadPhotoActivity.class,
                nextActivity(createIntro)).setup();
        UploadPhotoActivity upload = uploadController.get();
        // By the time the upload screen exists, the account is made and aboutMe() holds the same
        // username and phone entered above.
        assertEquals(name, aboutMe().getUsername());
        assertEquals("555 0103", aboutMe().getPhone());
        pickFromGallery(upload);
        Button getStarted = upload.findViewById(R.id.get_started_btn);
        // Get started stays disabled until the picked image has been taken in.
        waitFor(getStarted::isEnabled);
        getStarted.performClick();
        // Same pattern as on the sign-up screen: leave during the upload, confirm the overlay is
        // gone, then tap again to reach MainActivity.
        uploadController.pause().resume();
        assertEquals(View.GONE, upload.findViewById(R.id.progress_container).getVisibility());
        getStarted.performClick();
        assertEquals(MainActivity.class.getName(), nextActivity(upload).getComponent().getClassName());

        Reply<ViewResponse> view = new Reply<>();
        // The same Reply serves as both listeners, so await returns whether the request succeeds
        // or fails. A non-null mobile background shows the uploaded photo reached the profile.
        aboutMe().execute(new ViewRequest(name, aboutMe().getApiKey(), view, view));
        assertNotNull(view.await().response.getMobileBackground());
    }

    @Test
    public void backFromUploadPhotoLogsOut() throws Exception {
        // signUp makes a signed-in account, so there is an access token for the back press to
        // clear.
        ApiTestSupport.signUp(null, null);
        Robolectric.buildActivity(UploadPhotoActivity.class).setup().get().onBackPressed();
        assertNull(aboutMe().getAccessToken());
    }

    @Test
    public void aCameraPhotoStillLoadsWhenTheScreenWasRecreatedWhileTheCameraWasOpen() throws Exception {
        ApiTestSupport.signUp(null, null);
        // A fake camera app is registered for ACTION_IMAGE_CAPTURE, so the capture intent resolves
        // and the camera choice can start it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ActivityController<UploadPhotoActivity> controller = Robolectric.buildActivity(UploadPhotoActivity.class).setup();
        controller.get().findViewById(R.id.user_pic_holder).performClick();
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the source dialog is the one that starts the capture intent carrying
        // EXTRA_OUTPUT; pickFromGallery uses item 0.
        sources.performItemClick(sources.getAdapter().getView(1, null, sources), 1, 0);
        Uri output = nextActivity(controller.get()).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Copying an image into the EXTRA_OUTPUT path does what a camera would, writing the photo
        // where the screen asked for it.
        Files.copy(new File("src/main/res/drawable/progress_circle.png").toPath(), new File(output.getPath()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        // recreate destroys and rebuilds the activity, as happens when the camera app is in front.
        // The result then goes to the new instance with request code 3 and a null data Intent, so
        // the photo can only come from the output file.
        UploadPhotoActivity recreated = controller.recreate().get();
        recreated.onActivityResult(3, Activity.RESULT_OK, null);
        Button getStarted = recreated.findViewById(R.id.get_started_btn);
        // Get started being enabled on the recreated screen shows it still found the captured
        // photo.
        waitFor(getStarted::isEnabled);
    }

    @Test
    public void createIntroMarksTheUsernameAndPhoneRulesAndEnablesContinueOnlyWhenAllHold() throws Exception {
        // signUp returns the new account's username, which later serves as a name already taken.
        String taken = ApiTestSupport.signUp(null, null);
        ActivityController<CreateIntroActivity> controller = Robolectric.buildActivity(CreateIntroActivity.class).setup();
        CreateIntroActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.first_name)).setText("Ivy");
        IntroCompoundEditText username = activity.findViewById(R.id.username);
        // Typing a first name fills a suggested username; waiting for the check keeps a late reply
        // from overwriting the cases below.
        waitFor(username::isChecked);
        TextView error = activity.findViewById(R.id.username_error);
        Button continueBtn = activity.findViewById(R.id.continue_btn);

        // Each pair is an input and the name of the string resource expected in username_error.
        // getIdentifier resolves the name at run time, and the input doubles as the assertion
        // message. These rules are checked on the device, so the error is set at once, with no
        // server reply to wait for.
        String[][] cases = {{"iv", "error_username_length"}, {"ivy lee", "error_username_spaces"},
                {"ivy_", "error_username_ends"}, {"ivy-lee", "error_username_incorrect"}};
        for (String[] c : cases) {
            username.setText(c[0]);
            assertEquals(c[0], activity.getString(activity.getResources().getIdentifier(c[1], "string",
                    activity.getPackageName())), error.getText().toString());
            assertFalse(continueBtn.isEnabled());
        }
        username.setText(taken);
        // The taken error needs a server reply, unlike the local rules above.
        waitFor(() -> error.getText().toString().equals(activity.getString(R.string.error_username_taken)));

        // A late reply for a name edited meanwhile leaves the new name's marks alone.
        username.setText(ApiTestSupport.unique("ivy.late"));
        // Advancing the main looper's clock by 300 ms runs whatever was posted for that span
        // before the name changes again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        username.setText("ivy lee");
        // The real sleep gives the server's reply for the earlier name time to arrive off the main
        // thread, and idle() then runs what it posted. The name must still be unchecked, with the
        // spaces error left in place.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(username.isChecked());
        assertEquals(activity.getString(R.string.error_username_spaces), error.getText().toString());

        // A fresh unique name passes every rule and the server check, and that is the only state
        // in which Continue is enabled.
        username.setText(ApiTestSupport.unique("ivy.free"));
        waitFor(username::isChecked);
        assertTrue(continueBtn.isEnabled());
        EditText phone = activity.findViewById(R.id.phone_number);
        // Text with letters breaks the phone rule, which disables Continue even though the
        // username is fine.
        phone.setText("call me");
        assertEquals(activity.getString(R.string.error_phone_incorrect),
                ((TextView) activity.findViewById(R.id.phone_error)).getText().toString());
        assertFalse(continueBtn.isEnabled());

        // Left while creating the account: on return the progress is gone.
        phone.setText("555 0108");
        continueBtn.performClick();
        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.progress_container).getVisibility());
    }

    /**
     * Registers a fake gallery app for ACTION_PICK, taps the picture holder, chooses item 0 and
     * answers the started pick Intent with RESULT_OK and a file Uri. Any readable image serves, so
     * a drawable from the resources is used.
     */
    private static void pickFromGallery(UploadPhotoActivity upload) throws Exception {
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, gallery);

        upload.findViewById(R.id.user_pic_holder).performClick();
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        sources.performItemClick(sources.getAdapter().getView(0, null, sources), 0, 0);
        Intent started = nextActivity(upload);
        assertEquals(Intent.ACTION_PICK, started.getAction());
        Uri image = Uri.fromFile(new File("src/main/res/drawable/progress_circle.png").getAbsoluteFile());
        shadowOf(upload).receiveResult(started, Activity.RESULT_OK, new Intent().setData(image));
    }
}
