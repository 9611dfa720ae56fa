/*
 * Stand-in for the Google Play services sign-in error that the user can resolve on the screen its
 * Intent starts (a sign-in service: not rebuilt, see GoogleAuthUtil).
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
