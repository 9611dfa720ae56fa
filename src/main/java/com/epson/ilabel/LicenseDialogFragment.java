/*
 * Shows a non-cancelable, full-screen dialog containing a plain-text license read from a
 * language-specific asset folder. It has an OK button, an optional Cancel button and an optional
 * key listener, all supplied before the dialog is created.
 */
package com.epson.ilabel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.epson.ilabel.common.LanguageHelper;

import java.io.IOException;
import java.io.InputStream;

public class LicenseDialogFragment extends DialogFragment {

    /**
     *  CONSTRUCTOR
     */
    public LicenseDialogFragment() {

    }

    private String getMessage()
    {

        AssetManager assets = getActivity().getAssets();
        String data = null;

        try {

            // The path is built from the current language as "License/<name>/license.txt". The
            // text is decoded as UTF-8, and any IOException leaves the message null.
            String url = String.format("License/%s/license.txt", LanguageHelper.getEnglishName());
            InputStream is = assets.open(url);
            data = new String(CopyrightFragment.readStream(is, 2048), "UTF-8");
            is.close();
        } catch (IOException e) {

        }


        return data;
    }

    /**
     * These are plain fields read only in onCreateDialog, so they must be set before the dialog is
     * shown and are not restored after recreation.
     */
    private DialogInterface.OnClickListener s_positiveListener = null;
    private DialogInterface.OnClickListener s_negativeListener = null;
    private DialogInterface.OnKeyListener s_keyListener = null;

    public void setPositiveListener(DialogInterface.OnClickListener positiveListener)
    {
        s_positiveListener = positiveListener;
    }

    public void setNegativeListener(DialogInterface.OnClickListener negativeListener)
    {
        s_negativeListener = negativeListener;
    }

    public void setKeyListener(DialogInterface.OnKeyListener KeyListener)
    {
        s_keyListener = KeyListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_NoTitleBar);

        builder.setTitle(getString(R.string.lbl_license_title));
        builder.setMessage(getMessage());
        builder.setPositiveButton(R.string.OK,s_positiveListener);

        // The Cancel button appears only when a negative listener was given.
        if(s_negativeListener != null)
        {
            builder.setNegativeButton(R.string.Cancel,s_negativeListener);
        }
        // Because the dialog cannot be cancelled, this listener is the caller's only hook for key
        // presses such as back.
        builder.setOnKeyListener(s_keyListener);

        return builder.create();
    }
}
