/*
 * Shows a 24-hour time picker seeded from the Calendar argument and reports the outcome to a
 * Callback. The callback is not held but looked up each time by the tag stored in the arguments,
 * so the lookup still works after recreation. setCalendar must be called before the dialog is
 * created, since onCreateDialog reads the calendar without a null check. A chosen time is written
 * into that calendar and passed on, and cancelling reports onCancelTimeInput.
 */
package com.epson.ilabel.common;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements android.app.TimePickerDialog.OnTimeSetListener {

    public interface Callback {
        void onCompleteTimeInput(@NonNull TimePickerFragment sender, @NonNull Calendar calendar);
        void onCancelTimeInput(@NonNull TimePickerFragment sender);
    }

    public TimePickerFragment() {
        setArguments(new Bundle());
    }

    public void setCalendar(@NonNull Calendar calendar) {
        getArguments().putSerializable("Calendar", calendar);
    }

    private Calendar getCalendar() {
        return (Calendar) getArguments().getSerializable("Calendar");
    }

    public void setCallbackTargetTag(@NonNull String callbackTargetTag) {
        getArguments().putString("CallbackTargetTag", callbackTargetTag);
    }

    private String getCallbackTargetTag() {
        return getArguments().getString("CallbackTargetTag");
    }

    @Nullable
    final Callback getCallback() {
        // Returns null when no fragment has the tag or the one found does not implement Callback.
        Fragment target =
                getParentFragmentManager().findFragmentByTag(getCallbackTargetTag());
        return (target instanceof Callback) ? (Callback) target : null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Calendar calendar = getCalendar();
        return new TimePickerDialog(
                getActivity(), this,
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                true /* 24 hour format */);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only hour and minute are set; the date and other fields keep their argument values.
        Calendar calendar = getCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        Callback callback = getCallback();
        if (callback != null) {
            callback.onCompleteTimeInput(this, calendar);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        Callback callback = getCallback();
        if (callback != null) {
            callback.onCancelTimeInput(this);
        }
    }
}
