/*
 * Shows a non-cancelable alert whose body is a localized text asset read when the dialog is
 * created, with OK and Cancel buttons and a key handler supplied by the caller. The setters only
 * store listeners in fields, so they must be called before onCreateDialog, which reads them once
 * and hands them to the builder.
 */
package com.epson.ilabel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.epson.ilabel.common.LanguageHelper;

import java.io.IOException;
import java.io.InputStream;

public class AboutUsageDialogFragment extends DialogFragment {
    private DialogInterface.OnClickListener s_positiveListener = null;
    private DialogInterface.OnClickListener s_negativeListener = null;
    private DialogInterface.OnKeyListener s_keyListener = null;

    private String getMessage() {
        String str = null;

        try {
            // The asset folder is chosen by the current language's English name, so each supported
            // language needs its own copy of the text file under SendUsage.
            InputStream all = getActivity().getAssets().open(String.format("SendUsage/%s/SendusageinformationComfirm.txt", LanguageHelper.getEnglishName()));
            str = new String(CopyrightFragment.readStream(all, 2048), "UTF-8");
            all.close();
        } catch (IOException exception) {
            // On a read failure the stack trace is printed and the method returns null.
            exception.printStackTrace();
        }

        return str;
    }

    public void setPositiveListener(DialogInterface.OnClickListener onClickListener) {
        this.s_positiveListener = onClickListener;
    }

    public void setNegativeListener(DialogInterface.OnClickListener onClickListener) {
        this.s_negativeListener = onClickListener;
    }

    public void setKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        this.s_keyListener = onKeyListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // Back and outside taps cannot dismiss the dialog, so it closes only through its buttons
        // or what the key listener does.
        setCancelable(false);

        AlertDialog.Builder negativeButton = new AlertDialog.Builder(getActivity(), android.R.style.Theme_NoTitleBar)
                .setTitle(getString(R.string.SendUsageInformation)).setMessage(getMessage())
                .setPositiveButton(R.string.OK, this.s_positiveListener).setNegativeButton(R.string.Cancel, s_negativeListener);

        negativeButton.setOnKeyListener(s_keyListener);
        return negativeButton.create();
    }

}
