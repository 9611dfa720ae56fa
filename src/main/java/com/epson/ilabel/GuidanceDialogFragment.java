/*
 * Shows a non-cancelable, full-screen dialog whose WebView renders an HTML page read from a
 * language-specific folder in the app's assets, with an OK button that calls a listener supplied
 * beforehand. Links tapped in the page open in an external activity through ACTION_VIEW, long
 * presses are consumed, and JavaScript is enabled with a WebAppInterface exposed to the page.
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.epson.ilabel.common.LanguageHelper;

import java.io.IOException;
import java.io.InputStream;

public class GuidanceDialogFragment extends DialogFragment {

    /**
     * Read only when onCreateDialog builds the dialog, so it must be set before the dialog is
     * shown. As a plain field it is not restored after recreation, and the OK button then has no
     * listener.
     */
    private DialogInterface.OnClickListener s_positiveListener = null;
    private WebView webView;
    private Dialog licenseDialog;



    private String getMessage() {

        // The asset path is built from LanguageHelper.getEnglishName(), giving
        // "Guidance/<name>/NewAppInfo.html". The bytes are decoded as UTF-8, and any IOException
        // leaves the result null.
        AssetManager assets = getActivity().getAssets();
        String data = null;

        try {

            String url = String.format("Guidance/%s/NewAppInfo.html", LanguageHelper.getEnglishName());
            InputStream is = assets.open(url);
            data = new String(CopyrightFragment.readStream(is, 2048), "UTF-8");
            is.close();
        } catch (IOException e) {

        }


        return data;
    }

    public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        s_positiveListener = positiveListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps do not close the dialog, so OK is the only way out.
        setCancelable(false);

        if (licenseDialog == null) {
            webView = new WebView(getActivity());
            String data = getMessage();

            webView.setWebChromeClient(new WebChromeClient());

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                    Uri uri = Uri.parse(urlNewString);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }
            });


            // Consuming the long press and turning off long-click means a long press on the page
            // does nothing.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            webView.setLongClickable(false);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Scripts in the loaded page can call the methods of WebAppInterface through the
            // global name "Android".
            webView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");

            webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_NoTitleBar);
            builder.setTitle(getString(R.string.New_App_Release_Title));
            builder.setView(webView);
            builder.setPositiveButton(R.string.OK, s_positiveListener);

            return builder.create();
        }

        return licenseDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        licenseDialog = null;
    }
}
