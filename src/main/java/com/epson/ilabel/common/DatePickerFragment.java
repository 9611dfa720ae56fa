/*
 * Shows a platform date picker seeded from a Calendar stored in the fragment arguments. The picked
 * date or a cancel is reported to a Callback fragment that is looked up by tag in the parent
 * fragment manager. setCalendar must be called before the dialog is shown, and the callback tag
 * should be set before any result arrives.
 */
package com.epson.ilabel.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface Callback {
        void onCompleteDateInput(DatePickerFragment fragment, Calendar date);
        void onCancelDateInput(DatePickerFragment fragment);
    }

    public DatePickerFragment() {
        // The empty arguments Bundle lets the setters run right after construction and keeps the
        // calendar and tag across recreation.
        setArguments(new Bundle());
    }



    public void setCalendar(Calendar calendar) {
        getArguments().putSerializable(CalendarKey, calendar);
    }
    private Calendar getCalendar() {
        return (Calendar) getArguments().getSerializable(CalendarKey);
    }

    public void setCallbackTargetTag(String tag) {
        getArguments().putString(CallbackTargetTag, tag);
    }
    private String getCallbackTargetTag() {
        return getArguments().getString(CallbackTargetTag);
    }
    /**
     * Only a fragment can receive results here, never the activity. If no fragment has the tag, or
     * it does not implement Callback, results are dropped.
     */
    final Callback getCallback() {
        Fragment targetFragment =
                getParentFragmentManager().findFragmentByTag(this.getCallbackTargetTag());
        if (targetFragment instanceof Callback) {
            return (Callback) targetFragment;
        }
        return null;
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = this.getCalendar();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar calendar = this.getCalendar();
        // MONTH is zero-based in both DatePicker and Calendar, so January arrives as 0 and is
        // stored unchanged. The other calendar fields, such as time of day, keep their stored
        // values.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        Callback callback = getCallback();
        if (callback != null) {
            callback.onCompleteDateInput(this, calendar);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Callback callback = getCallback();
        if (callback != null) {
            callback.onCancelDateInput(this);
        }
    }

    // Keyを定義
    private static final String CalendarKey = "Calendar";
    private static final String CallbackTargetTag = "CallbackTargetTag";
}
