/*
 * Lets a newly signed-up user choose a profile photo from the gallery or the camera, show it, and
 * upload it. The chosen image is loaded through PicassoUtil into photoView, and only a successful
 * load enables the Get started button. That button uploads the bitmap currently shown in the view.
 * When the upload succeeds, the progress animation keeps running and MainActivity opens at the end
 * of its cycle; a failure shows an error dialog. Going back logs out and clears user data, and
 * onPause cancels the pending requests and the image load.
 */
package me.about.intro.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import java.io.File;

import me.about.api.AboutMe;
import me.about.api.UploadRequest;
import me.about.api.model.BaseResponse;
import me.about.intro.FinishActivity;
import me.about.intro.IntroDialogFragment;
import me.about.intro.MainActivity;
import me.about.intro.ProgressController;
import me.about.intro.R;
import me.about.intro.ui.PicassoUtil;
import me.about.intro.ui.SpannableUtil;
import me.about.intro.util.ActivityHelper;

public class UploadPhotoActivity extends FinishActivity {

    private static final String TAG = UploadPhotoActivity.class.getSimpleName();

    /**
     * These request codes are passed to startActivityForResult and matched in onActivityResult, so
     * they must stay distinct.
     */
    private static final int PICK_IMAGE = 2;
    private static final int TAKE_PHOTO = 3;

    /**
     * Shows the chosen picture, and its drawable is also the upload source: the upload sends the
     * bitmap Picasso put in the view, not the original file.
     */
    private ImageView photoView;
    private ProgressController progressController;
    /**
     * Enabled by a successful image load from either source; nothing here disables it again.
     */
    private Button getStartedBtn;
    /**
     * The camera app writes straight to this URI through EXTRA_OUTPUT. The TAKE_PHOTO result
     * handling reads this field, not the returned intent, so it is kept across re-creation.
     */
    private Uri takePhotoUri;
    /**
     * Set only in the upload success listener and never reset. While it is true, onPause leaves
     * the progress overlay running.
     */
    private boolean uploaded;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        setContentView(R.layout.activity_upload_photo);
        // The URI is restored under the same key onSaveInstanceState writes. Without this, an
        // activity re-created while the camera app was open would load a null URI when the result
        // arrives.
        if (savedInstanceState != null) {
            takePhotoUri = savedInstanceState.getParcelable("takePhotoUri");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActivityHelper.transparentStatusBar(this, toolbar, findViewById(R.id.content));

        photoView = (ImageView) findViewById(R.id.user_pic);
        // Tapping the photo holder opens a list built from R.array.photo_sources. Index 0 starts
        // the gallery pick and index 1 the camera, so the array's order must match these cases.
        findViewById(R.id.user_pic_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(UploadPhotoActivity.this)
                        .setItems(R.array.photo_sources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                // resolveActivity returns null when no installed app handles the
                                // intent; a toast is shown instead of starting an activity that
                                // nobody can answer.
                                if (pickIntent.resolveActivity(getPackageManager()) != null)
                                    startActivityForResult(pickIntent, PICK_IMAGE);
                                else
                                    Toast.makeText(UploadPhotoActivity.this, R.string.no_gallery_app, Toast.LENGTH_SHORT).show();
                                break;

                            case 1:
                                Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The output URI is set before launch and overwrites any earlier
                                // one. If no file could be made, the camera is not started at all.
                                takePhotoUri = getOutputMediaFileUri();

                                if (takePhotoUri != null) {
                                    takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, takePhotoUri);

                                    if (takeIntent.resolveActivity(getPackageManager()) != null)
                                        startActivityForResult(takeIntent, TAKE_PHOTO);
                                    else
                                        Toast.makeText(UploadPhotoActivity.this, R.string.no_camera_app, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(UploadPhotoActivity.this, R.string.could_not_create_photo_file, Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }
                }).show();
            }
        });

        View progressLayout = findViewById(R.id.progress_container);
        progressController = new ProgressController(progressLayout);

        getStartedBtn = (Button) findViewById(R.id.get_started_btn);
        getStartedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a BitmapDrawable can be uploaded; with any other drawable, or none, the
                // click does nothing.
                if (photoView.getDrawable() instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
                    uploadImage(bitmap);
                }
            }
        });

        if (getSupportActionBar() != null) {
            CharSequence title = SpannableUtil.proximaFromRes(UploadPhotoActivity.this, R.string.create_intro);
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled for each request code. A cancelled pick or capture leaves the
        // view, the button and the progress overlay as they were.
        switch (requestCode) {
            case PICK_IMAGE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        progressController.showProgress();

                        // The gallery returns the chosen image as a URI in the result intent's
                        // data.
                        final Uri selectedImage = data.getData();

                        PicassoUtil.invalidateUserPic(this);
                        PicassoUtil.invalidateUserPicSettings(this);
                        PicassoUtil.loadUserPic(this, selectedImage, photoView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                progressController.hideProgress();
                                getStartedBtn.setEnabled(true);
                            }

                            @Override
                            public void onError() {
                                progressController.hideProgress();

                                Toast.makeText(UploadPhotoActivity.this, R.string.cannot_pick_image, Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Both sources end with the same sequence of two invalidate calls, a load
                        // into photoView with callbacks, and fetchUserPicSettings on the same URI.
                        // Only the URI and the error toast differ.
                        PicassoUtil.fetchUserPicSettings(this, selectedImage);
                        break;
                }
                break;

            case TAKE_PHOTO:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        progressController.showProgress();

                        PicassoUtil.invalidateUserPic(this);
                        PicassoUtil.invalidateUserPicSettings(this);
                        // For a camera result the URI comes from the field set before launch or
                        // restored in onCreate, not from the result intent.
                        PicassoUtil.loadUserPic(this, takePhotoUri, photoView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                progressController.hideProgress();
                                getStartedBtn.setEnabled(true);
                            }

                            @Override
                            public void onError() {
                                progressController.hideProgress();

                                Toast.makeText(UploadPhotoActivity.this, R.string.cannot_take_photo, Toast.LENGTH_SHORT).show();
                            }
                        });
                        PicassoUtil.fetchUserPicSettings(this, takePhotoUri);
                        break;
                }
        }
    }

    @Override
    public void onBackPressed() {
        // Going back hides the overlay, runs the same two invalidate calls as a new pick, then
        // calls logout and clearUserData on AboutMe before the reverse slide transition.
        super.onBackPressed();

        progressController.hideProgress();

        PicassoUtil.invalidateUserPic(this);
        PicassoUtil.invalidateUserPicSettings(this);

        AboutMe.getInstance(this).logout();
        AboutMe.getInstance(this).clearUserData();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the key that onCreate reads back; the value is null when no capture has
        // been started.
        outState.putParcelable("takePhotoUri", takePhotoUri);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AboutMe.getInstance(this).cancelAll(this);

        // Cancels a pending Picasso load, so its callback does not touch the views or the button
        // after pause. No callback hides the progress then, so it is hidden here, unless an
        // upload has succeeded and the progress is ending its cycle to open MainActivity.
        PicassoUtil.cancelRequest(this, photoView);
        if (!uploaded) {
            progressController.hideProgress();
        }
    }

    /**
     * Returns null when no file could be made, and the caller turns that into the
     * could_not_create_photo_file toast.
     */
    private static Uri getOutputMediaFileUri() {
        File mediaFile = getOutputMediaFile();
        return mediaFile != null ? Uri.fromFile(mediaFile) : null;
    }

    /** Create a File for saving an image */
    private static File getOutputMediaFile() {
        // Uses an "Intro" folder under the shared public Pictures directory with one fixed file
        // name, so each capture overwrites the previous one. A directory that already exists is
        // reused; if creating it fails, the method returns null.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Intro");

        // Create the storage directory if it does not exist
        File mediaFile;
        if (! mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(TAG, "failed to create directory");
                mediaFile  = null;
            } else  {
                mediaFile = new File(mediaStorageDir.getPath(), "temp_intro_photo.jpg");
            }
        } else {
            mediaFile = new File(mediaStorageDir.getPath(), "temp_intro_photo.jpg");
        }

        return mediaFile;
    }

    /**
     * On success the overlay is never hidden here. Instead an animation callback starts
     * MainActivity, with no transition, when the current progress cycle ends. On error, the
     * failure is logged, the overlay is hidden and a dialog is shown.
     */
    private void uploadImage(Bitmap bitmap) {
        progressController.showProgress();

        String apiKey = AboutMe.getInstance(UploadPhotoActivity.this).getApiKey();
        String accessToken = AboutMe.getInstance(UploadPhotoActivity.this).getAccessToken();
        UploadRequest request = new UploadRequest(bitmap,
                                                  apiKey,
                                                  accessToken,
                                                  new Response.Listener<BaseResponse>() {
                                                      @Override
                                                      public void onResponse(BaseResponse ignored) {
                                                          // The flag is set before the animation callback is
                                                          // installed, so a pause that comes in between no
                                                          // longer hides the overlay.
                                                          uploaded = true;
                                                          progressController.setAnimationCallback(new ProgressController.AnimationCallback() {
                                                              @Override
                                                              public void onAnimationCycleEnd() {
                                                                  Intent intent = new Intent(UploadPhotoActivity.this, MainActivity.class);
                                                                  startActivity(intent);
                                                                  overridePendingTransition(0, 0);
                                                              }
                                                          });
                                                      }
                                                  },
                                                  new Response.ErrorListener() {
                                                      @Override
                                                      public void onErrorResponse(VolleyError error) {
                                                          Log.e(TAG, error.getMessage(), error);
                                                          progressController.hideProgress();
                                                          processError(error);
                                                      }
                                                  });

        // Tagging with the activity lets onPause's cancelAll drop an unfinished upload. Its
        // listeners then do not run, uploaded stays false, and the overlay is hidden there.
        request.setTag(UploadPhotoActivity.this);
        AboutMe instance = AboutMe.getInstance(UploadPhotoActivity.this);
        instance.execute(request);
    }

    /**
     * Uses the same mapping and title as the sign-up screen: NoConnectionError must come before
     * its superclass NetworkError, and any other error shows its own message text.
     */
    private void processError(VolleyError error) {
        if (error instanceof NoConnectionError) {
            IntroDialogFragment.newInstance(R.string.sign_up_failed_title, R.string.connection_error)
                    .show(getFragmentManager());
        } else if (error instanceof NetworkError) {
            IntroDialogFragment.newInstance(R.string.sign_up_failed_title, R.string.network_error)
                    .show(getFragmentManager());
        } else if (error instanceof ServerError) {
            IntroDialogFragment.newInstance(R.string.sign_up_failed_title, R.string.server_error)
                    .show(getFragmentManager());
        } else {
            IntroDialogFragment.newInstance(R.string.sign_up_failed_title, error.getMessage())
                    .show(getFragmentManager());
        }
    }
}
