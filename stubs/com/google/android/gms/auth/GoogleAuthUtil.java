/*
 * Stand-in for the Google Play services token service (play-services-auth-base; a sign-in service:
 * not rebuilt). GoogleAccountCredential (google-api-client-android) calls it once an account on
 * the device was picked (the account pick itself is the real AccountPicker of
 * play-services-basement). The signed-in account's token is the system property google.token, by
 * default a local development token.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /** Token of the account for the scope ("oauth2:" and the scopes). */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        // GoogleAccountCredential passes null when the picked name is no account on the device
        if (TextUtils.isEmpty(accountName)) {
            throw new GoogleAuthException("BadUsername");
        }
        return System.getProperty("google.token", "local-dev-token");
    }

    /** Drops a token the server refused; the stand-in keeps no tokens, so nothing is left to drop. */
    public static void clearToken(Context context, String token) {
    }
}
