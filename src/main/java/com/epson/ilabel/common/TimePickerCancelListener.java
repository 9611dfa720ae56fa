package com.epson.ilabel.common;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

/**
 * Handles a dialog button press: only the negative button counts, and it reports the fragment as
 * cancelled to the owner's Callback; if no callback is found, nothing happens.
 */
class TimePickerCancelListener implements DialogInterface.OnClickListener {

    private final TimePickerFragment owner;
    private final TimePickerFragment fragment;

    TimePickerCancelListener(
            @NonNull TimePickerFragment owner,
            @NonNull TimePickerFragment fragment) {
        this.owner = owner;
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            TimePickerFragment.Callback callback = owner.getCallback();
            if (callback != null) {
                callback.onCancelTimeInput(fragment);
            }
        }
    }
}
