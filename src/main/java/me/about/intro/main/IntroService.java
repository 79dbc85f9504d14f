/*
 * Background service that sends one introduction request for each ACTION_SEND_INTRO start intent
 * and attaches the device's latest location. onCreate asks the network, passive and GPS providers
 * for updates and seeds the location field from the last known fix; onLocationChanged keeps the
 * newer fix and stops updates. onStartCommand copies the intent's recipient and share extras into
 * a request payload, and sendIntroRequest executes it through the request singleton. The request
 * listeners report the outcome as local success, failure or logout broadcasts that carry the
 * recipient extras, and send analytics events.
 */
package me.about.intro.main;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;

import me.about.api.AboutMe;
import me.about.api.IntroductionAddRequest;
import me.about.api.IntroductionRequest;
import me.about.api.model.IntroductionResponse;
import me.about.intro.IntroApplication;
import me.about.intro.util.GA;

public class IntroService extends Service implements LocationListener {
    public static final String TAG = IntroService.class.getSimpleName();
    /**
     * Only this start action is acted on; a start intent with any other action, or a null intent,
     * does nothing.
     */
    public static final String ACTION_SEND_INTRO = "me.about.api.action.SEND_INTRO";
    /**
     * Outcome actions broadcast by sendBroadcast: FAILURE covers every error except
     * AuthFailureError, which sends LOGOUT instead.
     */
    public static final String ACTION_SUCCESS = "me.about.api.action.SUCCESS";
    public static final String ACTION_FAILURE = "me.about.api.action.ACTION_FAILURE";
    public static final String ACTION_LOGOUT = "me.about.api.action.ACTION_LOGOUT";

    /**
     * Extra keys shared by the start intent and the outcome broadcasts; the broadcasts carry only
     * the username, email and phone keys, never the share keys.
     */
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PHONE = "phone";
    public static final String EXTRA_EMAIL_SHARE = "email_share";
    public static final String EXTRA_PHONE_SHARE = "phone_share";

    /**
     * Ready-made filters for receivers that listen to a single outcome action.
     */
    public static final IntentFilter FILTER_SUCCESS = new IntentFilter(ACTION_SUCCESS);
    public static final IntentFilter FILTER_FAILURE = new IntentFilter(ACTION_FAILURE);
    public static final IntentFilter FILTER_LOGOUT = new IntentFilter(ACTION_LOGOUT);

    private LocationManager locationManager;
    /**
     * Best fix known so far; while it is null, a request sends 0 for both latitude and longitude.
     */
    private Location location;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        initLocation();
        Log.d(TAG, "onCreate");
    }

    @SuppressWarnings("ResourceType")
    protected void initLocation() {
        // Updates are requested at most every 100 ms and after a 50 m move. Each provider has its
        // own try block, so a missing provider or permission skips only that provider.
        int minTime = 100;
        float minDistance = 50.0f;
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
        } catch (Exception ignored) {
            //no operation
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTime, minDistance, this);
        } catch (Exception ignored) {
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
        } catch (Exception ignored) {
        }


        // Like the requests above, these calls fail without the provider or the permission;
        // the service then goes on without a fix.
        try {
            // Tries the passive, then network, then GPS last known fix, and takes the first
            // non-null one whatever its age.
            location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            Log.d(TAG, "passive: " + location);
            if (location != null) {
                Log.d(TAG, "passive.time = " + new Date(location.getTime()));
            }
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                Log.d(TAG, "network: " + location);
                if (location != null) {
                    Log.d(TAG, "network.time = " + new Date(location.getTime()));
                }
                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    Log.d(TAG, "gps: " + location);
                    if (location != null) {
                        Log.d(TAG, "gps.time = " + new Date(location.getTime()));
                    }
                }

            }

            // GPS is asked again with zero interval and zero distance, so any GPS fix is delivered
            // as soon as it exists; this ends, like the other requests, when onLocationChanged
            // removes updates.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (Exception ignored) {
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent is handled on the main thread as it arrives. START_STICKY lets the
        // system restart the service with a null intent, which onHandleIntent ignores.
        onHandleIntent(intent);
        return START_STICKY;
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SEND_INTRO.equals(action)) {
                // Missing extras stay null. With no fix yet, for example a start right after
                // onCreate when no provider had a cached fix, the payload gets lat 0 and lon 0.
                IntroductionAddRequest.Data data = new IntroductionAddRequest.Data();
                data.lat = location != null ? location.getLatitude() : 0D;
                data.lon = location != null ? location.getLongitude() : 0D;
                data.emailShare = intent.getStringExtra(EXTRA_EMAIL_SHARE);
                data.phoneShare = intent.getStringExtra(EXTRA_PHONE_SHARE);
                data.username = intent.getStringExtra(EXTRA_USERNAME);
                data.email = intent.getStringExtra(EXTRA_EMAIL);
                data.phone = intent.getStringExtra(EXTRA_PHONE);

                sendIntroRequest(data);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged: " + location);
        if (location != null) {
            // Takes the first fix, or a later one only if its timestamp is newer. For example, a
            // cached fix at time 1000 is replaced by one at 2000, but not by one at 500. Updates
            // stop after the first non-null fix either way.
            if (this.location == null) {
                this.location = location;
            } else if (location.getTime() > this.location.getTime()) {
                this.location = location;
            }
            locationManager.removeUpdates(this);
        }

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        //no operation
    }

    @Override
    public void onProviderEnabled(String s) {
        //no operation
    }

    @Override
    public void onProviderDisabled(String s) {
        //no operation
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this listener from every provider so no more fixes are delivered to a
        // destroyed service.
        locationManager.removeUpdates(this);
        Log.d(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }

    private void sendIntroRequest(final IntroductionAddRequest.Data data) {
        // Credentials are read once and captured by the listeners, so the success handler rebuilds
        // the add URL from the same values the request was built with.
        final String username = AboutMe.getInstance(this).getUsername();
        final String apiKey = AboutMe.getInstance(this).getApiKey();
        final String token = AboutMe.getInstance(this).getAccessToken();

        final IntroductionAddRequest request = new IntroductionAddRequest(username, data, apiKey, token, new Response.Listener<IntroductionResponse>() {

            @Override
            public void onResponse(IntroductionResponse response) {
                Log.d(TAG, "response: " + response);

                // On success, any cached entry with data stored under the add request's URL is
                // moved to the key of the plain introductions request. Nothing moves if there is
                // no entry or its data is null.
                final String addIntroUrl = IntroductionAddRequest.url(username, data, apiKey, token);
                final Cache.Entry addIntroCacheEntry = AboutMe.getInstance(IntroService.this).getCache().get(addIntroUrl);

                final String introUrl = IntroductionRequest.url(username, apiKey, token);
                if (addIntroCacheEntry != null && addIntroCacheEntry.data != null) {
                    AboutMe.getInstance(IntroService.this).getCache().put(introUrl, addIntroCacheEntry);
                    AboutMe.getInstance(IntroService.this).getCache().remove(addIntroUrl);

                }
                // Success is broadcast first; the analytics label comes from getContactsType and
                // is null when no recipient field is set.
                sendBroadcast(ACTION_SUCCESS, data);

                final Tracker tracker = ((IntroApplication) getApplication()).getTracker();
                tracker.send(new HitBuilders.EventBuilder().setCategory(GA.Event.SHARE).setAction(GA.Event.Share.SHARE_COMPLETED).setLabel(getContactsType(data)).build());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.getMessage(), error);
                // An authentication failure only broadcasts LOGOUT. Every other error broadcasts
                // FAILURE and records a failed-share event.
                if (error instanceof AuthFailureError) {
                    sendBroadcast(ACTION_LOGOUT, data);
                } else {
                    sendBroadcast(ACTION_FAILURE, data);
                    final Tracker tracker = ((IntroApplication) getApplication()).getTracker();
                    tracker.send(new HitBuilders.EventBuilder().setCategory(GA.Event.SHARE).setAction(GA.Event.Share.SHARE_FAILED).build());
                }
            }
        });
        // Tagging the request with this service lets Volley cancel all of its requests by that
        // tag.
        request.setTag(this);
        AboutMe.getInstance(this).execute(request);
    }

    private String getContactsType(IntroductionAddRequest.Data data) {
        // Picks the recipient kind in username, email, phone order and returns null when all three
        // are null.
        String type = null;
        if (data.username != null) {
            type = GA.Event.Share.ShareCompleted.USER;
        } else if (data.email != null) {
            type = GA.Event.Share.ShareCompleted.EMAIL;
        } else if (data.phone != null) {
            type = GA.Event.Share.ShareCompleted.PHONE;
        }
        return type;

    }

    private void sendBroadcast(String action, final IntroductionAddRequest.Data data) {
        // Only non-null recipient fields are added as extras. The broadcast goes through
        // LocalBroadcastManager, so it stays inside this app's process.
        Intent intent = new Intent(action);
        if (data.username != null) {
            intent.putExtra(EXTRA_USERNAME, data.username);
        }
        if (data.email != null) {
            intent.putExtra(EXTRA_EMAIL, data.email);
        }
        if (data.phone != null) {
            intent.putExtra(EXTRA_PHONE, data.phone);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
