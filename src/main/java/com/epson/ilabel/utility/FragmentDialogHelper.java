/*
 * Shows a NormalAlertDialog whose message is passed in its argument bundle under "MESSAGE". It
 * wires in the callback and its ID and passes false to setOkButtonDisplay before showing the
 * dialog with the tag "dialog"; the int overload first resolves a string resource.
 */
package com.epson.ilabel.utility;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.epson.ilabel.common.DialogCallback;
import com.epson.ilabel.NormalAlertDialog;

public class FragmentDialogHelper {

    public static NormalAlertDialog showAlertDiaog(
            FragmentActivity activity, String message, DialogCallback callback, int callbackId) {
        Bundle args = new Bundle();
        args.putString("MESSAGE", message);

        NormalAlertDialog dialog = new NormalAlertDialog();
        dialog.setArguments(args);
        dialog.setDialogCallback(callback, callbackId);
        dialog.setOkButtonDisplay(false);
        dialog.show(activity.getSupportFragmentManager(), "dialog");

        return dialog;
    }

    /**
     * messageId must name a string resource of this activity; an unknown ID throws before any
     * dialog is built.
     */
    public static NormalAlertDialog showAlertDiaog(
            FragmentActivity activity, int messageId, DialogCallback callback, int callbackId) {
        return showAlertDiaog(activity, activity.getResources().getText(messageId).toString(), callback, callbackId);
    }
}
