/*
 * Stand-in for the Google Play services sign-in error (play-services-auth-base; a sign-in
 * service: not rebuilt, see GoogleAuthUtil). The app and google-api-client-android catch it.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
