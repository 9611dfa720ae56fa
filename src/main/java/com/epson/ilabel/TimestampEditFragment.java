/*
 * Shows a stored Calendar as a date line and a time line, and edits each through a date or time
 * picker dialog. The Calendar lives in the arguments Bundle. Each completed pick writes it back,
 * refreshes the matching line and forwards the value through Callback to the callback target. The
 * open picker is held in a field and cleared on completion or cancel. Pausing dismisses it,
 * resuming shows the same instance again, and a configuration change replaces it unless paused;
 * when both fields are set, the time picker is handled first.
 */
package com.epson.ilabel;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.epson.ilabel.common.DatePickerFragment;
import com.epson.ilabel.common.TimePickerFragment;

import java.util.Calendar;

public class TimestampEditFragment extends FragmentBase
                                   implements DatePickerFragment.Callback,
                                              TimePickerFragment.Callback
{
    /**
     * Implemented by the callback target to receive the new Calendar after each completed date or
     * time pick.
     */
    public interface Callback
    {
        void onChangeDateValue(Calendar cal);
    }

    private final static String CalendarKey = "Calendar";

    private TextView    mDateView;
    private TextView    mTimeView;
    /**
     * Non-null while a picker is open; onResume and onConfigurationChanged use it to show or
     * rebuild that picker.
     */
    private DatePickerFragment mDatePicker = null;
    private TimePickerFragment mTimePicker = null;
    /**
     * True from onPause until onResume; it stops onConfigurationChanged from rebuilding a picker
     * while paused, since onResume will show the kept one.
     */
    private boolean     mSuspend = false;


    /**
     * Installs an empty arguments Bundle so setCalendar can be called before the fragment is
     * attached.
     */
    public TimestampEditFragment()
    {
        Bundle args = new Bundle();
        setArguments(args);
    }

    public void setCalendar(Calendar cal)
    {
        Bundle args = getArguments();
        args.putSerializable(CalendarKey, cal);
    }

    private Calendar getCalendar()
    {
        Bundle args = getArguments();
        return (Calendar)args.getSerializable(CalendarKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout and the right header button type are set before the base onCreateView runs.
        setContentResourceId(R.layout.fragment_timestamp_edit);
        setHeaderRightButtonType(HeaderButtonType.None);

        View    view = super.onCreateView(inflater, container, savedInstanceState);

        mDateView = (TextView)view.findViewById(R.id.text_date);
        mTimeView = (TextView)view.findViewById(R.id.text_time);

        setTitle(getString(R.string.Edit_Date_and_Time));

        updateDateView();
        mDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePicker();
            }
        });

        updateTimeView();
        mTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createTimePicker();
            }
        });

        return view;
    }

    /**
     * Only one picker is dismissed, the time picker first; its reference is kept so onResume can
     * show it again.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        mSuspend = true;

        if (mTimePicker != null) {
            mTimePicker.dismiss();
        }
        else if (mDatePicker != null) {
            mDatePicker.dismiss();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mSuspend = false;

        // Shows the same instance that onPause dismissed.
        if (mTimePicker != null) {
            mTimePicker.show(getParentFragmentManager(), "");
        }
        else if (mDatePicker != null) {
            mDatePicker.show(getParentFragmentManager(), "");
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Replaces the open picker with a new one seeded from the stored calendar; skipped while
        // paused.
        if (!mSuspend) {
            if (mTimePicker != null) {
                mTimePicker.dismiss();
                createTimePicker();
            }
            else if (mDatePicker != null) {
                mDatePicker.dismiss();
                createDatePicker();
            }
        }
    }

    /**
     * The date and time lines are both formatted by TimestampFragment.getTimestampText from the
     * same stored calendar and differ only in the three flags.
     */
    private void updateDateView()
    {
        Calendar calendar = getCalendar();
        String text = TimestampFragment.getTimestampText(getActivity(), calendar, true, true, false);
        mDateView.setText(text);
    }

    private void updateTimeView()
    {
        Calendar calendar = getCalendar();
        String text = TimestampFragment.getTimestampText(getActivity(), calendar, false, false, true);
        mTimeView.setText(text);
    }

    /**
     * Stores, refreshes, notifies, then clears the reference so later pause and resume no longer
     * reshow this picker.
     */
    @Override
    public void onCompleteTimeInput(TimePickerFragment sender, Calendar cal)
    {
        setCalendar(cal);
        updateTimeView();
        notifyChangeDateValue(cal);

        mTimePicker = null;
    }

    @Override
    public void onCancelTimeInput(TimePickerFragment sender)
    {
        mTimePicker = null;
    }

    @Override
    public void onCompleteDateInput(DatePickerFragment sender, Calendar cal)
    {
        setCalendar(cal);
        updateDateView();
        notifyChangeDateValue(cal);

        mDatePicker = null;
    }

    @Override
    public void onCancelDateInput(DatePickerFragment sender)
    {
        mDatePicker = null;
    }

    /**
     * Delivered only if the callback target implements Callback; otherwise nothing is notified.
     */
    private void notifyChangeDateValue(Calendar cal)
    {
        Fragment    callbackFragment = getCallbackTarget();
        if (callbackFragment instanceof Callback) {
            Callback    listener = (Callback)callbackFragment;
            listener.onChangeDateValue(cal);
        }
    }

    /**
     * Each new picker is seeded with the stored calendar and targeted at this fragment's tag, and
     * its reference is kept for the lifecycle handling above.
     */
    private void createDatePicker()
    {
        mDatePicker = new DatePickerFragment();
        mDatePicker.setCalendar(getCalendar());
        mDatePicker.setCallbackTargetTag(getTag());
        mDatePicker.show(getParentFragmentManager(), "");
    }

    private void createTimePicker()
    {
        mTimePicker = new TimePickerFragment();
        mTimePicker.setCalendar(getCalendar());
        mTimePicker.setCallbackTargetTag(getTag());
        mTimePicker.show(getParentFragmentManager(), "");
    }
}
