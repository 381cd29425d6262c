/*
 * Builds and shows a message dialog at once. Its OK button has no listener, so a tap only closes
 * it, and the dialog already on screen is returned.
 */
package com.talrenix.treadclimber.android.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * Shows a message with an OK button.
 */
public class AlertDialogUtil {

    public static AlertDialog buildSimpleAlertDialog(String message, Context context) {
        return new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
