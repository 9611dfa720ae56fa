/*
 * Shows a dialog where the user picks a label count from 2 to 20 on a number picker. The picker's
 * change listener keeps the latest value in currentValue. Tapping Done stores that value in the
 * app data, records the current activity as the source, starts MainActivity with the
 * call_dashboard extra set to true, and dismisses the dialog. When the view is destroyed,
 * OnClickStopper is unlocked.
 */
package com.epson.ilabel.mixLength;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;

import com.epson.ilabel.AppData;
import com.epson.ilabel.BaseActivity;
import com.epson.ilabel.MainActivity;
import com.epson.ilabel.R;
import com.epson.ilabel.utility.OnClickStopper;

/**
 * Displays Number Picker dialog
 */
public class NumberOfLabelDialog extends DialogFragment implements NumberPicker.OnValueChangeListener {

    /**
     * Both fields are set in onCreateDialog and read by the Done listener, so they hold nothing
     * until the dialog has been created.
     */
    private AppData appData = null;
    private BaseActivity baseActivity = null;

    /**
     * Reset to MIN_VALUE on every creation, so an earlier choice is not carried into a new dialog.
     */
    private int currentValue = 2;
    /**
     * These bounds are public and non-final, so changing them before onCreateDialog changes both
     * the picker's range and the check in onValueChange.
     */
    public static int MIN_VALUE = 2;
    public static int MAX_VALUE = 20;
    /**
     * This method is called when this DialogFragment is created.
     *
     * @param savedInstanceState saved instance
     * @return dialog being created
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        baseActivity = (BaseActivity)getActivity();

        LayoutInflater inflater = baseActivity.getLayoutInflater();
        View content = inflater.inflate(R.layout.dialog_number_of_label, null);

        appData = baseActivity.getApp();

        final Dialog dialog = new Dialog(baseActivity);
        // No title dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setCanceledOnTouchOutside(false);

        NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // value changes only by scrolling or tapping.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setMaxValue(MAX_VALUE);
        numberPicker.setMinValue(MIN_VALUE);
        currentValue = MIN_VALUE;
        numberPicker.setValue(currentValue);
        numberPicker.setOnValueChangedListener(this);

        View doneBtn = dialog.findViewById(R.id.doneButton);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The count is stored before MainActivity is started, so it is already set when
                // that activity launches.
                appData.setNumberOfLabels(currentValue);

                Intent intent = new Intent(baseActivity, MainActivity.class);
                if (intent != null) {
                    appData.setSourceActivity(baseActivity);
                    intent.putExtra(getString(R.string.call_dashboard), true);
                    startActivity(intent);
                }
                dismiss();
            }
        });
        return dialog;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Values outside the bounds are ignored, so a value of 21 would leave currentValue
        // unchanged.
        if (newVal >= MIN_VALUE && newVal <= MAX_VALUE){
            currentValue = newVal;
        }
    }

    /**
     * A callback to save the states of dialog.
     * <p/>
     * Currently, this only calls the base implementation.
     *
     * @param outState a bundle instance to store dialog states
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unlocked only once the view is gone, so it stays locked while the dialog is showing.
        OnClickStopper.unlock();
    }
}
