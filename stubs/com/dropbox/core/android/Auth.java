/*
 * Stand-in for the Dropbox sign-in of the Dropbox Android SDK (a sign-in service: not rebuilt).
 * dropbox-core-sdk 7.0.0, which the app uses for the Dropbox API itself, holds no
 * com.dropbox.core.android package. This plain stand-in lets DropboxClient's sign-in run:
 * startOAuth2Authentication shows AuthActivity, which completes the sign-in at once, and the next
 * getOAuth2Token hands the token over.
 */
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Auth {

    /** Starts a sign-in for the app with the given app key; the result is read with getOAuth2Token. */
    public static void startOAuth2Authentication(Context context, String appKey) {
        AuthActivity.sToken = null;
        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra(AuthActivity.EXTRA_APP_KEY, appKey);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The token of the last completed sign-in, handed over once; null when no sign-in completed
     * since then.
     */
    public static String getOAuth2Token() {
        String token = AuthActivity.sToken;
        AuthActivity.sToken = null;
        return token;
    }
}
