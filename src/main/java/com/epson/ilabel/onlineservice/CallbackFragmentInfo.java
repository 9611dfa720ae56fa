/*
 * Looks up a callback object by fragment tag in an activity's fragment manager, holding the
 * activity only weakly. getCallback returns the tagged fragment cast to the requested type, or
 * null when the activity has been collected, no fragment has the tag, or the fragment is of
 * another type.
 */
package com.epson.ilabel.onlineservice;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

public class CallbackFragmentInfo<T> {

    private WeakReference<FragmentActivity> mActivityRef;
    private String mCallbackFragmentTag;
    private Class<T> mCallbackClass;

    public CallbackFragmentInfo(FragmentActivity activity, String tag, Class<T> callbackClass) {
        mActivityRef = new WeakReference<>(activity);
        mCallbackFragmentTag = tag;
        mCallbackClass = callbackClass;
    }

    public T getCallback() {
        FragmentActivity activity = mActivityRef.get();
        if (activity != null) {
            Fragment callbackFragment = activity.getSupportFragmentManager().findFragmentByTag(mCallbackFragmentTag);
            // isInstance is false for null, so a missing fragment also ends at the null return.
            if (mCallbackClass.isInstance(callbackFragment)) {
                return (T)callbackFragment;
            }
        }
        return null;
    }

}
