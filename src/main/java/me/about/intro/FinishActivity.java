/*
 * Base activity that closes itself when a local broadcast with FINISH_ACTION is sent. One
 * broadcast therefore finishes every live subclass instance at once. The receiver is registered in
 * onCreate and unregistered in onDestroy, so it lives exactly as long as the activity.
 */
package me.about.intro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

abstract public class FinishActivity extends AppCompatActivity {
    public static final String FINISH_ACTION = "me.about.intro.action.FINISH";
    public static final IntentFilter FINISH_FILTER = new IntentFilter(FINISH_ACTION);

    private BroadcastReceiver finishReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finishReceiver = new FinishReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, FINISH_FILTER);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check covers a destroy without a receiver ever being created.
        if (finishReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        }
    }

    private class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is matched ignoring case. The filter already limits delivery to this
            // action, so the check is a second guard.
            if (FINISH_ACTION.equalsIgnoreCase(intent.getAction())) {
                finish();
            }
        }
    }
}
