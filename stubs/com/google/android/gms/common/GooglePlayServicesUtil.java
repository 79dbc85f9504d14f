/* Stand-in for Play services' GooglePlayServicesUtil (sign-in service stand-in): no error can be
 * recovered by the user, so no dialog is ever needed. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

public class GooglePlayServicesUtil {

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new Dialog(activity);
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
