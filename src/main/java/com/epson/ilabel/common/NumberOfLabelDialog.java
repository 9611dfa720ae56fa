/*
 * Shows a number picker dialog whose range, starting value, title, optional text labels and Cancel
 * button visibility come from its argument bundle. It reports the chosen number to another
 * fragment found by tag in the parent fragment manager. The picked value is tracked in
 * currentValue as the picker moves and is delivered only when Done is pressed; Cancel delivers
 * nothing. The target fragment is looked up when Done is pressed, not held as a reference.
 */
package com.epson.ilabel.common;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.epson.ilabel.R;

public class NumberOfLabelDialog extends DialogFragment implements NumberPicker.OnValueChangeListener {
    /**
     * These are the default bounds when the bundle gives no MAXVAL or MINVAL. They are public and
     * not final, so changing them affects every dialog created afterwards.
     */
    public static int MAX_VALUE = 20;
    public static int MIN_VALUE = 2;

    public interface Callback {
        void onPickNumberOfLabels(int numberOfLabels);
    }

    public NumberOfLabelDialog() {
        // An empty bundle is set at construction so setCallbackTargetTag and onCreateDialog can
        // use getArguments without a null check.
        setArguments(new Bundle());
    }

    public void setCallbackTargetTag(String tag) {
        getArguments().putString("CallbackTarget", tag);
    }
    private String getCallbackTargetTag() {
        return getArguments().getString("CallbackTarget");
    }
    private Callback getCallbackTarget() {
        FragmentManager fragmentManager = getParentFragmentManager();

        Fragment foundFragment = fragmentManager.findFragmentByTag(getCallbackTargetTag());
        // If no fragment has the tag, or the one found does not implement Callback, this returns
        // null and notifyNumberOfLabels drops the value.
        if(foundFragment instanceof Callback){
            return (Callback)foundFragment;
        }
        return null;
    }

    private void notifyNumberOfLabels(int numOfLabels) {
        Callback callbackTarget = getCallbackTarget();
        if (callbackTarget != null) {
            callbackTarget.onPickNumberOfLabels(numOfLabels);
        }
    }


    private int currentValue = MIN_VALUE;

    private String[] textData = {};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // -1 means "not supplied" for MINVAL, MAXVAL and CURVAL and falls back to the class
        // constants (CURVAL to the picker's minimum), so -1 itself can never be passed as a value.
        Boolean column = getArguments().getBoolean("COLUMN_SEL", false);
        int min = getArguments().getInt("MINVAL", -1);
        int max = getArguments().getInt("MAXVAL", -1);
        int val = getArguments().getInt("CURVAL", -1);
        // TXTDATA is a comma-separated list of labels shown in place of the numbers. For example,
        // "A,B,C" gives three labels. Android's NumberPicker needs at least max - min + 1 labels
        // for the range set below.
        String txtData = getArguments().getString("TXTDATA", "");
        if(!txtData.equals(""))
        {
            this.textData = txtData.split(",");
        }

        String ttl = getArguments().getString("TITLE", "");

        Activity activity = getActivity();
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_number_of_labels, null);

        Button btnCancel = (Button)view.findViewById(R.id.button_cancel);
        // COLUMN_SEL alone decides whether the Cancel button appears.
        btnCancel.setVisibility((column)?View.VISIBLE:View.GONE);

        if(!ttl.equals(""))
        {
            TextView title = (TextView)view.findViewById(R.id.title_numberOfLabels);
            title.setText(ttl);
        }

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);

        NumberPicker picker = (NumberPicker)dialog.findViewById(R.id.picker_label_count);

        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setMaxValue(((max == -1) ? NumberOfLabelDialog.MAX_VALUE : max));
        picker.setMinValue(((min == -1) ? NumberOfLabelDialog.MIN_VALUE : min));
        // Without CURVAL the start is the picker's minimum, for example 2 under the default range.
        currentValue = (val == -1)?picker.getMinValue():val;
        picker.setValue(currentValue);

        if(!txtData.equals(""))
        {
            picker.setDisplayedValues(null);
            if(textData  != null && textData .length != 0)
            {
                picker.setDisplayedValues(this.textData);
            }
        }
        picker.setOnValueChangedListener(this);

        View buttonDone = dialog.findViewById(R.id.button_done);
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delivers the last in-range value reported by onValueChange, or the start value
                // if the picker was never moved.
                notifyNumberOfLabels(currentValue);
                dismiss();
            }
        });
        View buttoncCcel = dialog.findViewById(R.id.button_cancel);
        buttoncCcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return dialog;
    }
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // The range check keeps currentValue to values the picker can hold.
        if (newVal >= picker.getMinValue() && newVal <= picker.getMaxValue()) {
            currentValue = newVal;
        }
    }
}
