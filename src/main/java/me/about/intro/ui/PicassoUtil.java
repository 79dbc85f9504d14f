/*
 * Wraps Picasso requests for any URL and for the user's picture, resizing each image to a target
 * box with center crop and no enlarging. The user's picture, whose URL comes from
 * AboutMe.getUserImageUrl(), is cached in two variants. The full-screen variant uses that URL as
 * its key, and the settings-sized variant uses the URL plus ".settings". The fetch methods decode
 * into Picasso's cache without a view, and the load methods decode and show. The invalidate
 * methods evict a key so the next request decodes again, and the cancel methods stop pending work
 * by view or by tag.
 */
package me.about.intro.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import me.about.api.AboutMe;
import me.about.intro.R;

public class PicassoUtil
{
    /**
     * Log tag used by the settings-picture success callback.
     */
    public static final String TAG = "PicassoUtil";

    /**
     * Stops any pending Picasso load bound to the view so a late result does not land in it; a
     * null context or view makes the call a no-op.
     */
    public static void cancelRequest(Context context, ImageView imageView)
    {
        if(context != null && imageView != null)
        {
            Picasso.with(context).cancelRequest(imageView);
        }
    }


    /**
     * Use the object passed in as tag in onStop/onDestroy to cancel all requests.
     *
     * @param context The application context.
     * @param tag passed to all loaders.
     */
    public static void cancelTag(Context context, Object tag)
    {
        // As in cancelRequest, a null context or tag makes the call a no-op.
        if(context != null && tag != null)
        {
            Picasso.with(context).cancelTag(tag);
        }
    }

    /**
     * Loads any URL into the view, fitted to a width-by-height pixel box with center crop; because
     * of onlyScaleDown, images smaller than the box are not enlarged.
     */
    public static void load(Context context, String url, int width, int height, ImageView imageView)
    {
        // A URL made only of spaces counts as empty, so it is skipped and the view keeps whatever
        // it already shows.
        if(context != null && imageView != null && url != null && !url.trim().isEmpty())
            Picasso.with(context)
                    .load(url)
                    .resize(width, height)
                    .onlyScaleDown()
                    .centerCrop()
                    .into(imageView);
    }

    /**
     * Same as the five-argument load, but attaches the tag so that cancelTag with the same object
     * can stop this request together with every other request tagged alike.
     */
    public static void load(Context context, String url, int width, int height, ImageView imageView, Object tag)
    {
        if(context != null && imageView != null && url != null && !url.trim().isEmpty())
            Picasso.with(context)
                    .load(url)
                    .resize(width, height)
                    .onlyScaleDown()
                    .centerCrop()
                    .tag(tag)
                    .into(imageView);
    }


    /**
     * Shows the user's picture at the settings size, reading the URL from AboutMe on each call; a
     * missing or blank URL leaves the view untouched.
     */
    public static void loadUserPicSettings(Context context, final ImageView imageView)
    {
        if(context != null && imageView != null)
        {
            String url = AboutMe.getInstance(context).getUserImageUrl();

            if(url != null && !url.trim().isEmpty())
            {
                // Save the settings picture with a different key than the full screen
                // picture.
                final String key = url + ".settings";

                // getDimension returns pixels as a float and the cast drops the fraction, so 120.6
                // px becomes 120.
                final int profilePicWidth = (int) context.getResources().getDimension(R.dimen.settings_pic_width);
                final int profilePicHeight = (int) context.getResources().getDimension(R.dimen.settings_pic_height);

                // stableKey makes Picasso cache the result under key instead of the URL, so this
                // entry does not collide with the full-screen copy and can reuse what
                // fetchUserPicSettings stored under the same key.
                Picasso.with(context)
                        .load(url)
                        .stableKey(key)
                        // Limit the image to the settings picture size.
                        // Note: width and height are in pixels (physical).
                        .resize(profilePicWidth, profilePicHeight)
                        .centerCrop()
                        .onlyScaleDown()
                        .into(imageView, new Callback() {
                    @Override
                    public void onSuccess()
                    {
                        // Only a BitmapDrawable exposes its decoded bitmap, so any other drawable
                        // is skipped before logging.
                        if (imageView.getDrawable() instanceof BitmapDrawable)
                            Log.d(TAG, "%.%.% 3: " +
                                    ((BitmapDrawable) imageView.getDrawable()).getBitmap());
                    }

                    @Override
                    public void onError() {
                        // No op.
                    }
                });
            }
        }
    }

    /**
     * Decodes an image from a Uri into the cache, keyed by the stored user URL rather than by the
     * Uri. A later loadUserPicSettings can then be served this image; no view is touched.
     */
    public static void fetchUserPicSettings(Context context, Uri url)
    {
        if(context != null && url != null)
        {
            // Save the settings picture with a different key than the full screen
            // picture.
            final String normalUrl = AboutMe.getInstance(context).getUserImageUrl();
            final String key = normalUrl + ".settings";

            final int profilePicWidth = (int) context.getResources().getDimension(R.dimen.settings_pic_width);
            final int profilePicHeight = (int) context.getResources().getDimension(R.dimen.settings_pic_height);

            Picasso.with(context)
                    .load(url)
                    .stableKey(key)
                    // Limit the image to the settings picture size.
                    // Note: width and height are in pixels (physical).
                    .resize(profilePicWidth, profilePicHeight)
                    .centerCrop()
                    .onlyScaleDown()
                    .fetch();
        }
    }

    /**
     * String form of the same cache warm-up: the blank check applies to the URL being fetched,
     * while the key still comes from the stored user URL.
     */
    public static void fetchUserPicSettings(Context context, String url)
    {
        if(context != null && url != null && !url.trim().isEmpty())
        {
            // Save the settings picture with a different key than the full screen
            // picture.
            final String normalUrl = AboutMe.getInstance(context).getUserImageUrl();
            final String key = normalUrl + ".settings";

            final int profilePicWidth = (int) context.getResources().getDimension(R.dimen.settings_pic_width);
            final int profilePicHeight = (int) context.getResources().getDimension(R.dimen.settings_pic_height);

            // Resize, centerCrop and onlyScaleDown match loadUserPicSettings, because Picasso's
            // memory-cache key includes these options; with different ones the fetched entry would
            // not be found.
            Picasso.with(context)
                    .load(url)
                    .stableKey(key)
                    // Limit the image to the settings picture size.
                    // Note: width and height are in pixels (physical).
                    .resize(profilePicWidth, profilePicHeight)
                    .centerCrop()
                    .onlyScaleDown()
                    .fetch();
        }
    }

    /**
     * Convenience form with no callback, so failures go unreported.
     */
    public static void loadUserPic(Context context, ImageView imageView)
    {
        loadUserPic(context, imageView, null);
    }

    /**
     * Shows the full-screen user picture. A null context or a blank stored URL reports through
     * callback.onError when a callback is given; otherwise Picasso calls onSuccess or onError.
     */
    public static void loadUserPic(Context context, ImageView imageView, Callback callback)
    {
        if(context == null)
        {
            if(callback != null)
                callback.onError();
        }
        else
        {
            String url = AboutMe.getInstance(context).getUserImageUrl();

            if(url != null && !url.trim().isEmpty())
            {
                // The plain URL is the full-screen key, the same one fetchUserPic and
                // invalidateUserPic use.
                String key = url;

                // Get the screen size in pixels.
                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                Point point = new Point();
                // getSize fills the point with the display size in pixels for the current
                // rotation.
                display.getSize(point);
                final int profilePicWidth = point.x;
                // The box height is the screen height minus the intro_contacts dimension; for
                // example, a 1080×1920 screen with a 240 px dimension gives a 1080×1680 box.
                final int profilePicHeight = (int) (point.y - context.getResources().getDimension(R.dimen.intro_contacts));

                // noPlaceholder keeps the view's current drawable while loading instead of
                // replacing it.
                Picasso.with(context)
                        .load(url)
                        .stableKey(key)
                        // Limit the image at most to screen's width and height.
                        // Note: width and height are in pixels (physical).
                        .resize(profilePicWidth, profilePicHeight)
                        .centerCrop()
                        .noPlaceholder()
                        .onlyScaleDown()
                        .into(imageView, callback);
            }
            else
            {
                if(callback != null)
                    callback.onError();
            }
        }
    }

    /**
     * Shows an image from a Uri but caches it under the stored user URL, so later full-screen
     * loads of the user picture can be served this image from memory; a null context or Uri
     * reports onError.
     */
    public static void loadUserPic(Context context,
                                   Uri uri,
                                   ImageView imageView,
                                   Callback callback)
    {
        if(context != null && uri != null)
        {
            String url = AboutMe.getInstance(context).getUserImageUrl();

            String key = url;

            // Get the screen size in pixels.
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            Point point = new Point();
            display.getSize(point);
            final int profilePicWidth = point.x;
            final int profilePicHeight = (int) (point.y - context.getResources().getDimension(R.dimen.intro_contacts));

            Picasso.with(context)
                    .load(uri)
                    .stableKey(key)
                            // Limit the image at most to screen's width and height.
                            // Note: width and height are in pixels (physical).
                    .resize(profilePicWidth, profilePicHeight)
                    .centerCrop()
                    .noPlaceholder()
                    .onlyScaleDown()
                    .into(imageView, callback);
        }
        else
        {
            if(callback != null)
                callback.onError();
        }
    }

    /**
     * Warms the cache with the full-screen variant, keyed by the stored user URL and sized exactly
     * as in loadUserPic, so a later loadUserPic request matches this entry.
     */
    public static void fetchUserPic(Context context, String url)
    {
        if(context != null && url != null && !url.trim().isEmpty())
        {
            String normalUrl = AboutMe.getInstance(context).getUserImageUrl();

            String key = normalUrl;

            // Get the screen size in pixels.
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            Point point = new Point();
            display.getSize(point);
            final int profilePicWidth = point.x;
            final int profilePicHeight = (int) (point.y - context.getResources().getDimension(R.dimen.intro_contacts));

            Picasso.with(context)
                    .load(url)
                    .stableKey(key)
                    // Limit the image at most to screen's width and height.
                    // Note: width and height are in pixels (physical).
                    .resize(profilePicWidth, profilePicHeight)
                    .centerCrop()
                    .noPlaceholder()
                    .onlyScaleDown()
                    .fetch();
        }
    }

    /**
     * Evicts the full-screen entry stored under the user URL, so the next load or fetch under that
     * key decodes again instead of reusing the memory copy.
     */
    public static void invalidateUserPic(Context context)
    {
        String normalUrl = AboutMe.getInstance(context).getUserImageUrl();
        Picasso.with(context).invalidate(normalUrl);
    }

    /**
     * Same eviction for the settings-sized entry, whose key carries the ".settings" suffix.
     */
    public static void invalidateUserPicSettings(Context context)
    {
        final String normalUrl = AboutMe.getInstance(context).getUserImageUrl();
        final String key = normalUrl + ".settings";
        Picasso.with(context).invalidate(key);
    }
}
