/*
 * Shows an in-app web page for buying tape, loaded from a redirect URL whose query carries the
 * device country and language, a fixed content code, a printer model and the Android API level.
 * The printer name comes from the arguments; when it contains one of five known model strings it
 * is cut down to that string, and otherwise it is sent as given.
 */
package com.epson.ilabel;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.epson.ilabel.common.Utils;

import java.util.Locale;

public class BuyTapeFragment extends FragmentBase {
    private WebView mWebView;

    public void setPrinterName(String str) {
        getArguments().putString("PrinterName", str);
    }

    private String getPrinterName() {
        return getArguments().getString("PrinterName");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The layout, title and header buttons are configured before super.onCreateView runs so
        // the base class has them when it builds the view.
        setContentResourceId(R.layout.fragment_buy_tape);
        setTitle(getString(R.string.Buy_Tape_Dashoboard));
        setHeaderLeftButtonType(HeaderButtonType.None);
        setHeaderRightButtonType(HeaderButtonType.None);
        View viewOnCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        this.mWebView = (WebView) viewOnCreateView.findViewById(R.id.webview_buy_tape);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        this.mWebView.setWebViewClient(new WebViewClient());
        WebSettings settings = this.mWebView.getSettings();
        settings.setSupportMultipleWindows(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setLightTouchEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // A scale of 1 combined with wide viewport and overview mode lets the page start zoomed
        // out to fit the screen width.
        this.mWebView.setInitialScale(1);
        this.mWebView.getSettings().setDisplayZoomControls(false);
        String printerName = getPrinterName();
        String strUrl = "https://go.printer-vendor.example/redirect.aspx?CN2=" + Locale.getDefault().getCountry();
        String strUrl2 = strUrl + "&CTC=LwBuyTape";
        String strUrl3 = strUrl2 + "&LG2=" + Locale.getDefault().getLanguage();
        // A missing or empty name falls back to a fixed default model in the PRN parameter.
        if (printerName == null || printerName.length() == 0) {
            strUrl3 = strUrl3 + "&PRN=LabelWorks_LW-600P";
        } else {
            // Reduce the printer name to a known model name when it contains one
            String modelName = "LW-1000P";
            // Checks run in order and the first contained model wins; for example a name such as
            // "XX LW-PX800 01" becomes "LW-PX800", and a name containing none of the five is left
            // unchanged.
            if (!printerName.contains(modelName)) {
                modelName = "OK1000P";
                if (!printerName.contains(modelName)) {
                    modelName = "LW-PX800";
                    if (!printerName.contains(modelName)) {
                        modelName = "LW-Z5000";
                        if (!printerName.contains(modelName)) {
                            modelName = "LW-Z5010";
                            if (printerName.contains(modelName)) {
                                printerName = modelName;
                            }
                        } else {
                            printerName = modelName;
                        }
                    } else {
                        printerName = modelName;
                    }
                } else {
                    printerName = modelName;
                }
            } else {
                printerName = modelName;
            }
            // The model prefix in PRN depends on whether the app language is Korean.
            if (!Utils.isKoreaLanguage()) {
                strUrl3 = strUrl3 + "&PRN=LabelWorks_" + printerName;
            } else {
                strUrl3 = strUrl3 + "&PRN=PRIFIA_" + printerName;
            }
        }
        // The OSV value ends in the device API level, so on API 33 it reads ARDAPI_1.0.33.
        String strUrl4 = strUrl3 + "&OSV=ARDAPI_1.0." + Integer.toString(Build.VERSION.SDK_INT);
        this.mWebView.loadUrl(strUrl4);
        return viewOnCreateView;
    }
}
