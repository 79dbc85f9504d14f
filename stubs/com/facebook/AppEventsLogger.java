/* Stand-in for the Facebook SDK's AppEventsLogger (an analytics service): it logs the events. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    public static void activateApp(Context context) {
        Log.i("AppEventsLogger", "activateApp " + context.getClass().getSimpleName());
    }

    public static void deactivateApp(Context context) {
        Log.i("AppEventsLogger", "deactivateApp " + context.getClass().getSimpleName());
    }
}
