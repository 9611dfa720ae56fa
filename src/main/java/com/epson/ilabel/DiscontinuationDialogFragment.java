/*
 * Shows a non-cancelable, full-screen dialog whose body is an HTML page read from the app's
 * assets, picked by the folder named after LanguageHelper.getEnglishName(), with a single OK
 * button. getMessage loads the page as a UTF-8 string, onCreateDialog places it in a WebView that
 * hands every link to an external app, and the caller's listener from setPositiveListener is
 * attached to the OK button when the dialog is built.
 */
package com.epson.ilabel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.epson.ilabel.common.LanguageHelper;

import java.io.IOException;
import java.io.InputStream;

public class DiscontinuationDialogFragment extends DialogFragment {

    /**
     * Cleared in onDestroy; while it is non-null, onCreateDialog returns it instead of building a
     * new dialog.
     */
    private Dialog licenseDialog;

    /**
     * Read only once, when onCreateDialog builds the button, so it must be set before the dialog
     * is created.
     */
    private DialogInterface.OnClickListener s_positiveListener = null;
    private WebView webView;

    public DiscontinuationDialogFragment() {
    }

    //----------------------------------------------------------------------------------------------
    // region:private method
    //----------------------------------------------------------------------------------------------

    private String getMessage() {
        // Stays null if the asset cannot be opened or read, because the IOException is swallowed
        // below.
        String message = null;
        AssetManager manager = getActivity().getAssets();
        try {
            InputStream stream = manager.open(String.format("Discontinuation/%s/Introduce LEM Google Play.html", LanguageHelper.getEnglishName()));
            message = new String(CopyrightFragment.readStream(stream, 2048), "UTF-8");
            stream.close();
        } catch (IOException e) {
        }

        return message;
    }
    //endregion

    //----------------------------------------------------------------------------------------------
    // region:public method
    //----------------------------------------------------------------------------------------------
    public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.s_positiveListener = positiveListener;
    }

    //endregion

    //----------------------------------------------------------------------------------------------
    // region:override
    //----------------------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Back presses and outside touches do not dismiss the dialog, so it closes only through
        // the OK button.
        setCancelable(false);

        if (licenseDialog != null) {
            return licenseDialog;
        }

        webView = new WebView(getActivity());
        String text = getMessage();
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Each link the page navigates to opens as an ACTION_VIEW intent outside the app,
                // and returning true stops the WebView from loading it itself.
                startActivity(intent);
                return true;
            }
        });
        webView.setOnLongClickListener(new WebView.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming every long press, together with setLongClickable(false), keeps the
                // WebView's text-selection and context actions from appearing.
                return true;
            }
        });
        webView.setLongClickable(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_NoTitleBar);
        builder.setView(webView);
            builder.setPositiveButton(R.string.OK, s_positiveListener);
        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the held dialog so a later onCreateDialog builds a fresh one.
        licenseDialog = null;
    }
    //endregion

}
