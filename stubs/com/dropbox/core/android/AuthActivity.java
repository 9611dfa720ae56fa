/*
 * Stand-in for the sign-in screen of the Dropbox Android SDK (a sign-in service: not rebuilt; see
 * Auth). It has no page of its own: once shown, the sign-in is complete with the token of the
 * system property dropbox.token (by default a local development token), and it closes.
 * Like the SDK's own, it needs an <activity> entry in the app's manifest.
 */
package com.dropbox.core.android;

import android.app.Activity;

public class AuthActivity extends Activity {

    static final String EXTRA_APP_KEY = "com.dropbox.core.android.APP_KEY";

    /** Token of the completed sign-in, until Auth.getOAuth2Token takes it. */
    static String sToken;

    @Override
    protected void onResume() {
        super.onResume();
        sToken = System.getProperty("dropbox.token", "local-dev-token");
        finish();
    }
}
