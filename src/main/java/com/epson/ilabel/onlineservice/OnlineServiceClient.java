package com.epson.ilabel.onlineservice;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base class for the online service client classes.
 *
 * It provides a common interface for authentication and provides
 * OnlineServiceItem objects to communicate with online services.
 */
public abstract class OnlineServiceClient {

    /**
     * Possible results of authentication.
     */
    public enum AuthenticateResult {
        Success,
        Failure,
        Canceled,
    }

    /**
     * Interface that must be implemented by calling fragments to receive authentication results.
     */
    public interface AuthenticateCallback {
        /**
         * Called to notify that the authentication request is complete.
         * @param client OnlineServiceClient which requested authentication from the application
         * @param result Result of authentication requested
         * @param rootItem Root directory item
         */
        void onAuthenticateResult(OnlineServiceClient client, AuthenticateResult result, OnlineServiceItem rootItem);
    }
    /**
     * Non-null while an authentication request is pending. It is cleared only once a callback has
     * actually received the result.
     */
    private CallbackFragmentInfo<AuthenticateCallback> mAuthenticateCallbackInfo;

    /**
     * Requests authentication to use online services.
     * @param owner Caller's Activity
     * @param ownerTag Identifier for the caller fragment
     * @see AuthenticateCallback
     */
    public final void authenticateIfNeeded(FragmentActivity owner, String ownerTag) {
        // Further calls are ignored while a request is pending, so a second caller gets no result
        // of its own.
        if (mAuthenticateCallbackInfo != null) {
            return;
        }
        // This must be set before authenticate() or the immediate notification below, because
        // notifyAuthenticateResult does nothing when it is null.
        mAuthenticateCallbackInfo = new CallbackFragmentInfo<AuthenticateCallback>(owner, ownerTag, AuthenticateCallback.class);
        if (isAuthenticated()) {
            notifyAuthenticateResult(AuthenticateResult.Success);
        } else {
            authenticate();
        }
    }

    /**
     * Create the root directory of the online service.
     * @return Root directory item
     */
    protected abstract OnlineServiceItem createRootItem();

    /**
     * Determine if the authentication information is stored.
     * @return true: Required authentication information is stored
     */
    public abstract boolean isAuthenticated();

    /**
     * Deletes authentication information.
     * @return true: Authentication information was successfully deleted
     *         false: Extra authentication information was not found in the first place
     */
    protected abstract boolean resetAuthenticationInfo();

    /**
     * Performs the specific authentication process required by the online services.
     * @see #handleOnActivityResult
     */
    protected abstract void authenticate();

    /**
     * Handles the authenticate process that was kicked off the activities
     * within the application.
     *
     * Instances of this class must be forwarded an onActivityResult call from calling fragments.
     * @param requestCode Requested code associated with the Activity that was launched
     * @param resultCode Result code from a Activity that was launched
     * @param data data returned from the launched Activity
     * @see #authenticate
     */
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Handles the authentication process required to use various services.
     *
     * Instances of this class should be forwarded the onRequestPermissionResult call from calling fragments.
     * @param requestCode Request code associated with the Activity that was launched
     * @param permissions List of requested permissions
     * @param grantResults List of grant results
     */
    public void handleRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Handles the authentication process required to use various services.
     *
     * Instances of this class should be forwarded a onResume call from calling fragments.
     */
    public void handleOnResume() {
    }

    /**
     * Notify that authentication is complete.
     * @param result Result of authentication requested
     */
    protected void notifyAuthenticateResult(AuthenticateResult result) {
        // Without a pending request there is nobody to notify.
        if (mAuthenticateCallbackInfo == null) {
            return;
        }
        AuthenticateCallback callback = mAuthenticateCallbackInfo.getCallback();
        // When no callback is found, the pending info is kept. A later notification can still
        // deliver the result, and authenticateIfNeeded keeps returning early until then.
        if (callback != null) {
            // A root item is created for every result, including Failure and Canceled.
            callback.onAuthenticateResult(this, result, createRootItem());
            mAuthenticateCallbackInfo = null;
        }
    }

    /**
     * Returns the fragment that started the authentication process.
     * @return Fragment that started the authentication process
     */
    protected Fragment getCallbackFragment() {
        if (mAuthenticateCallbackInfo == null) {
            return null;
        }
        // Null when no authentication is pending. The cast requires the registered callback to be
        // a Fragment.
        return (Fragment) mAuthenticateCallbackInfo.getCallback();
    }
}
