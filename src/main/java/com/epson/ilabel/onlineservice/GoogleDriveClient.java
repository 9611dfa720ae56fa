/*
 * Handles Google Drive sign-in and builds the Drive API service. authenticate opens the account
 * picker from the callback fragment. handleOnActivityResult takes the chosen account, builds the
 * Drive service and runs GetTokenTask off the main thread to fetch an OAuth token. If Google first
 * needs the user's consent, the task opens the consent screen, and its REQUEST_AUTHORIZATION
 * result restarts the task. On success the encrypted account name and the token are saved in
 * private SharedPreferences. isAuthenticated checks only the account name, and the constructor
 * uses it to rebuild the service on later launches.
 */
package com.epson.ilabel.onlineservice;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.epson.ilabel.common.CipherHelper;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleDriveClient extends OnlineServiceClient {

    /**
     * Request codes that mark this client's permission and activity results. Results with these
     * codes must reach handleRequestPermissionResult and handleOnActivityResult.
     */
    private static final int REQUEST_PERMISSION = 12344;
    private static final int REQUEST_ACCOUNT_PICKER = 12345;
    private static final int REQUEST_AUTHORIZATION = 12346;

    private static final String GOOGLE_DRIVE_KEY = "google_drive_auth";
    private static final String ACCOUNT_NAME_KEY = "account_name";
    private static final String OAUTH_TOKEN = "oauth_token";

    private Context mContext;
    private GoogleAccountCredential mCredential;
    private Drive mDriveService;

    public GoogleDriveClient(Context context) {
        mContext = context;
        // The credential requests full Drive scope; no account is selected until one is restored
        // or picked.
        mCredential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(new String[]{DriveScopes.DRIVE}));

        // If an account name is stored, the Drive service is rebuilt here, before createRootItem
        // needs it. Otherwise mDriveService stays null until an account is picked.
        if (isAuthenticated()) {
            mCredential.setSelectedAccountName(getAccountName());
            mDriveService = getDriveService(mCredential);
        }

    }

    @Override
    public boolean isAuthenticated() {
        return !TextUtils.isEmpty(getAccountName());
    }

    @Override
    protected void authenticate() {
        // The picker result arrives in the callback fragment and reaches this client only through
        // handleOnActivityResult.
        getCallbackFragment().startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    @Override
    public void handleRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                // Access counts as granted only if every entry is PERMISSION_GRANTED. An empty
                // grantResults array leaves it true.
                boolean permission = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permission = false;
                        break;
                    }
                }
                if (permission) {
                    getCallbackFragment().startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
                } else {
                    notifyAuthenticateResult(AuthenticateResult.Canceled);
                }
                break;
        }
    }

    @Override
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ACCOUNT_PICKER) {
            // RESULT_OK without data or extras falls through to the final else and reports
            // Failure, not Canceled.
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                // The account and service are set in memory first. They are saved only after
                // GetTokenTask obtains a token.
                mCredential.setSelectedAccountName(accountName);
                mDriveService = getDriveService(mCredential);
                new GetTokenTask(this).execute();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                notifyAuthenticateResult(AuthenticateResult.Canceled);
            } else {
                notifyAuthenticateResult(AuthenticateResult.Failure);
            }
        } else if (requestCode == REQUEST_AUTHORIZATION) {
            if (resultCode == Activity.RESULT_OK) {
                new GetTokenTask(this).execute();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                notifyAuthenticateResult(AuthenticateResult.Canceled);
            }
        }
    }

    @Override
    protected OnlineServiceItem createRootItem() {
        // "root" is Drive's alias for the top of the user's Drive. The stored token is passed
        // along and is null if no token has been saved.
        return new GoogleDriveItem(mDriveService, getOAuthToken(), "root", "", "application/vnd.google-apps.folder");
    }

    @Override
    protected boolean resetAuthenticationInfo() {
        // Only the stored values are removed; mCredential and mDriveService in memory are left as
        // they are.
        deleteAccountName();
        deleteOAuthToken();
        return false;
    }

    private void setAccountName(String name) {
        SharedPreferences prefs = mContext.getSharedPreferences(GOOGLE_DRIVE_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // Stored encrypted; getAccountName decrypts it with the same context.
        editor.putString(ACCOUNT_NAME_KEY, CipherHelper.encryption(mContext, name));
        editor.apply();
    }

    private String getAccountName() {
        SharedPreferences prefs = mContext.getSharedPreferences(GOOGLE_DRIVE_KEY, Context.MODE_PRIVATE);
        String memberIdEncrypted = prefs.getString(ACCOUNT_NAME_KEY, null);
        if (memberIdEncrypted != null) {
            return CipherHelper.decryption(mContext, memberIdEncrypted);
        }
        return null;
    }

    private void deleteAccountName() {
        SharedPreferences prefs = mContext.getSharedPreferences(GOOGLE_DRIVE_KEY, Context.MODE_PRIVATE);
        if (prefs.getString(ACCOUNT_NAME_KEY, null) != null) {
            prefs.edit().remove(ACCOUNT_NAME_KEY).apply();
        }
    }

    private void setOAuthToken(String token) {
        SharedPreferences prefs = mContext.getSharedPreferences(GOOGLE_DRIVE_KEY, Context.MODE_PRIVATE);
        prefs.edit().putString(OAUTH_TOKEN, token).apply();
    }

    private String getOAuthToken() {
        SharedPreferences prefs = mContext.getSharedPreferences(GOOGLE_DRIVE_KEY, Context.MODE_PRIVATE);
        return prefs.getString(OAUTH_TOKEN, null);
    }

    private void deleteOAuthToken() {
        SharedPreferences prefs = mContext.getSharedPreferences(GOOGLE_DRIVE_KEY, Context.MODE_PRIVATE);
        prefs.edit().remove(OAUTH_TOKEN).apply();
    }

    private static Drive getDriveService(GoogleAccountCredential credential) {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = new GsonFactory();
        Drive.Builder builder = new Drive.Builder(transport, jsonFactory, credential);
        builder.setApplicationName("Epson iLabel");
        // The setting ilabel.drive.url points the client at another server.
        builder.setRootUrl(System.getProperty("ilabel.drive.url", builder.getRootUrl()));
        return builder.build();
    }

    /**
     * Fetches the OAuth token for the selected account on a one-thread executor and reports
     * Success or Failure on the main thread. If consent is needed, it launches the consent screen
     * instead and reports nothing.
     */
    private static class GetTokenTask implements Runnable {
        private GoogleDriveClient googleDriveClients;
        private Void result;

        /**
         * Main-thread handler used for the consent launch and the final result. The separate
         * handler field only posts the empty onPostExecute.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper());
        
        public GetTokenTask(GoogleDriveClient googleDriveClient) {
            googleDriveClients = googleDriveClient;
        }

        public void run() {
            onPreExecute();

            result = doInBackground();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(result);
                }
            });
        }

        Handler handler = new Handler(Looper.getMainLooper());
        public void execute() {
            onPreExecute();

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(this);
            executor.shutdown();
        }

        void onPreExecute() {
        }

        Void doInBackground() {
            final GoogleDriveClient client = googleDriveClients;
            String token = null;
            try {
                // getToken can block on the network, which is why this runs off the main thread.
                token = client.mCredential.getToken();
            } catch (final UserRecoverableAuthException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        client.getCallbackFragment().startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                    }
                });
                return null;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GoogleAuthException e) {
                e.printStackTrace();
            }

            final boolean result = token != null;
            if (result) {
                // Saving the account name only after a token is obtained keeps isAuthenticated
                // false until the whole sign-in succeeds.
                client.setAccountName(client.mCredential.getSelectedAccountName());
                client.setOAuthToken(token);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    client.notifyAuthenticateResult(result ? AuthenticateResult.Success : AuthenticateResult.Failure);
                }
            });

            return null;
        }

        void onPostExecute(Void result) {
        }
    }
}
