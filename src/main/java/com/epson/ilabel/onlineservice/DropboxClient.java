/*
 * Handles Dropbox sign-in and builds the Dropbox API client on top of OnlineServiceClient. The
 * OAuth token is kept in private SharedPreferences, and isAuthenticated only checks that a stored
 * token exists. authenticate starts the Dropbox auth screen and watches activity lifecycle events
 * for AuthActivity to resume; if it does not resume within one second, Failure is reported. When
 * the app comes back, handleOnResume takes the token the auth library produced, stores it and
 * reports the result. createRootItem then builds the client from the stored token and returns the
 * top folder item.
 */
package com.epson.ilabel.onlineservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClient extends OnlineServiceClient {

    private static final String DROPBOX_KEY = "drop_box_auth";
    private static final String OAUTH_TOKEN_KEY = "oauth2_token";

    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";

    /**
     * Only an AuthActivity resume matters: the listener records that the auth screen appeared and
     * unregisters itself, so the delayed check in authenticate finds the flag set and reports
     * nothing.
     */
    private class ActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }
        @Override
        public void onActivityStarted(Activity activity) {
        }
        @Override
        public void onActivityResumed(Activity activity) {
            if (activity instanceof AuthActivity) {
                mIsAuthActivityShown = true;
                mActivityLifecycleCallback = null;
                mApplication.unregisterActivityLifecycleCallbacks(this);
            }
        }
        @Override
        public void onActivityPaused(Activity activity) {
        }
        @Override
        public void onActivityStopped(Activity activity) {
        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }
        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    private Context mContext;
    private Application mApplication;
    private ActivityLifecycleCallback mActivityLifecycleCallback;
    /**
     * Written by the lifecycle listener and read by the delayed check; both run on the main
     * thread.
     */
    private boolean mIsAuthActivityShown;

    /**
     * Null until createRootItem runs with a stored token, and null again after
     * resetAuthenticationInfo. handleOnResume reports an authentication result only while it is
     * null.
     */
    private DbxClientV2 mDbxClient;

    public DropboxClient(Activity activity) {
        mContext = activity;
        mApplication = activity.getApplication();
    }

    @Override
    public boolean isAuthenticated() {
        // A missing or empty stored token both count as not signed in.
        return !TextUtils.isEmpty(getToken());
    }

    private String getToken() {
        SharedPreferences prefs = mContext.getSharedPreferences(DROPBOX_KEY, Context.MODE_PRIVATE);
        return prefs.getString(OAUTH_TOKEN_KEY, null);
    }

    private void setToken(String token) {
        SharedPreferences prefs = mContext.getSharedPreferences(DROPBOX_KEY, Context.MODE_PRIVATE);
        prefs.edit().putString(OAUTH_TOKEN_KEY, token).apply();
    }

    @Override
    protected void authenticate() {
        // Watch for AuthActivity; if it is not shown within a second, report failure.
        mActivityLifecycleCallback = new ActivityLifecycleCallback();
        mApplication.registerActivityLifecycleCallbacks(mActivityLifecycleCallback);
        // Cleared after registering the listener so a true value left from an earlier attempt
        // cannot suppress this attempt's timeout.
        mIsAuthActivityShown = false;

        Auth.startOAuth2Authentication(mContext, APP_KEY);
        // One second after the auth flow starts, if AuthActivity has not resumed, the listener is
        // removed and Failure reported. If it has resumed, the listener has already removed itself
        // and this does nothing.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mIsAuthActivityShown) {
                    mApplication.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallback);
                    mActivityLifecycleCallback = null;
                    notifyAuthenticateResult(AuthenticateResult.Failure);
                }
            }
        }, 1000);
    }

    @Override
    protected boolean resetAuthenticationInfo() {
        SharedPreferences prefs = mContext.getSharedPreferences(DROPBOX_KEY, Context.MODE_PRIVATE);
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // getToken returns null straight away.
        prefs.edit().remove(OAUTH_TOKEN_KEY).apply();

        mDbxClient = null;
        return true;
    }

    @Override
    protected OnlineServiceItem createRootItem() {
        String oauthToken = getToken();
        // Without a stored token no client is built and null is returned.
        if (!TextUtils.isEmpty(oauthToken)) {
            // Create Dropbox client
            DbxRequestConfig.Builder configBuilder = DbxRequestConfig.newBuilder("1.8.0");
            OkHttp3Requestor requestor = new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient());
            DbxRequestConfig requestConfig = configBuilder.withHttpRequestor(requestor).build();
            // The setting ilabel.dropbox.host points the client at another server (all four host names).
            String host = System.getProperty("ilabel.dropbox.host");
            mDbxClient = (host == null) ? new DbxClientV2(requestConfig, oauthToken)
                    : new DbxClientV2(requestConfig, oauthToken, new DbxHost(host, host, host, host));

            // The root item has an empty path and name and is marked as a folder, so retrieving it
            // lists the top-level Dropbox folder.
            return new DropboxItem(mDbxClient, "", "", true);
        }
        return null;
    }

    @Override
    public void handleOnResume() {
        String oAuth2Token = Auth.getOAuth2Token();

        // Once a client exists, later resumes report nothing. With no client and no token from the
        // auth library, every resume reports Failure.
        if (mDbxClient == null) {
            if (!TextUtils.isEmpty(oAuth2Token)) {
                setToken(oAuth2Token);
                notifyAuthenticateResult(AuthenticateResult.Success);
            } else {
                notifyAuthenticateResult(AuthenticateResult.Failure);
            }
        }
    }
}
