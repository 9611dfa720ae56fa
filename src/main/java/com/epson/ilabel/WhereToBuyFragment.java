/*
 * Shows a store page in an embedded web view under the shared screen header, with no header
 * buttons. The layout, title and button types are set before the base onCreateView is called, and
 * then the web view from that layout is set up for zoom and fit-to-width viewing and loads a fixed
 * address.
 */
package com.epson.ilabel;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WhereToBuyFragment extends FragmentBase {
    private WebView mWebView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentResourceId(R.layout.fragment_buy_tape);
        setTitle(getString(R.string.Where_to_buy_Dashboard));
        setHeaderLeftButtonType(HeaderButtonType.None);
        setHeaderRightButtonType(HeaderButtonType.None);
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mWebView = (WebView) view.findViewById(R.id.webview_buy_tape);
        // A plain WebViewClient keeps followed links inside this web view rather than opening an
        // external browser.
        mWebView.setWebViewClient(new WebViewClient());

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Scale 1 with wide viewport and overview mode opens the page zoomed out to fit the screen
        // width.
        mWebView.setInitialScale(1);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        mWebView.getSettings().setDisplayZoomControls(false);

        mWebView.loadUrl("https://www.vendor-store.example/Etc/store_page.ekl");

        return view;
    }
}
