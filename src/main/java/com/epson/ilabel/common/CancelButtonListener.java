/*
 * Passes only negative-button presses on to the owner's callback as a cancel, naming the given
 * fragment as the source.
 */
package com.epson.ilabel.common;

import android.content.DialogInterface;

class CancelButtonListener implements DialogInterface.OnClickListener{

    final DatePickerFragment owner;
    final DatePickerFragment fragment;

    CancelButtonListener(DatePickerFragment ow, DatePickerFragment ft){
        owner = ow;
        fragment = ft;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if(which == DialogInterface.BUTTON_NEGATIVE){

            DatePickerFragment.Callback callback = owner.getCallback();
            if (callback != null) {
                callback.onCancelDateInput(fragment);
            }
        }
    }
}
