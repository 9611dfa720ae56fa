/*
 * Shows six seek bars for the red, green and blue values of the label and character colors, plus
 * an on/off toggle for label alpha, and writes every change straight into the PreviewColorSetting
 * given through setColorSetting. Every slider move, toggle, OK press and cancel reports the same
 * shared object through callback.onDialogOK with this dialog's id. The callback therefore sees
 * live updates as well as the final answer, which is told apart by setDlgResult (1 on OK, -1 on
 * cancel). Both setColorSetting and setDialogCallback are expected before the dialog is shown. The
 * dialog also tells PreviewActivity when it is showing and when it stops.
 */
package com.epson.ilabel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

/**
 * To display the dialog to change color
 */
public class ChangeColorDialog extends DialogFragment implements OnOffButtonCallback {

    /**
     * The toggle is registered with callback id 0, but onOnClick and onOffClick ignore that and
     * report this.id.
     */
    private OnOffButton onoffBtnAlpha;
    private Button btnOk;
    private TextView tvLabelR;
    private TextView tvLabelG;
    private TextView tvLabelB;
    private TextView tvCharR;
    private TextView tvCharG;
    private TextView tvCharB;
    private SeekBar sbLabelR;
    private SeekBar sbLabelG;
    private SeekBar sbLabelB;
    private SeekBar sbCharR;
    private SeekBar sbCharG;
    private SeekBar sbCharB;
    private String lblR;
    private String lblG;
    private String lblB;
    private DialogCallback callback;
    private PreviewColorSetting colorSetting;
    /**
     * Kept so onConfigurationChanged can swap in a new content view on the existing Dialog instead
     * of building a new one.
     */
    private Dialog dialog;
    /**
     * Echoed unchanged in every onDialogOK call so the caller can tell which dialog is reporting.
     */
    private int id;

    /**
     * Re-inflates the layout, which can pick up resources for the new configuration, and rebinds
     * it from colorSetting. Slider positions survive because each move was already written into
     * colorSetting. This relies on dialog having been assigned in onCreateDialog.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_changecolor, null);

        // setDialogParams finds the views before dispData fills them and attaches listeners only
        // after that. Because of this order, the initial setProgress calls on fresh views fire no
        // callback.
        setDialogParams(dialogView);
        // Must come after setDialogParams, because onoffBtnAlpha is only assigned in
        // getViewMember.
        onoffBtnAlpha.setCallback(this, 0);
        dialog.setContentView(dialogView);
    }

    /**
     * Generate the contents of the dialog
     *
     * @param dialogView
     */
    private void setDialogParams(View dialogView) {
        // Read an external definition string and keep for dynamic processing
        getResourceString();

        // Get the member of the things in the dialog
        getViewMember(dialogView);

        // Reflect the state of the color setting
        dispData();

        // Set the click listener for each member of the dialog to be generated
        setClickListener();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_changecolor, null);

        setDialogParams(dialogView);
        onoffBtnAlpha.setCallback(this, 0);

        // Set the content of the two arguments of the dialog
        dialog = new Dialog(getActivity(), R.style.Theme_ColorChangeDialog);
        // Anchors the dialog window to the bottom edge of the screen.
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        // Android requires requestWindowFeature to run before setContentView, so this order cannot
        // be swapped.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);

        // Tell the activity that the dialog is shown
        PreviewActivity activity = (PreviewActivity) getActivity();
        // The cast means the hosting activity must be a PreviewActivity; onDismiss clears this
        // flag again.
        activity.setShowDialog(true);

        // With outside touches ignored, the dialog closes only through OK (result 1) or a system
        // cancel such as the back key (result -1 via onCancel).
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }


    /**
     * Set the setting information to the dialogFragment
     *
     * @param colorSetting
     */
    public void setColorSetting(PreviewColorSetting colorSetting) {
        // Only the reference is stored, so every setter called in this dialog mutates the caller's
        // own object.
        this.colorSetting = colorSetting;
    }


    /**
     * Read an external definition string and keep for dynamic processing
     */
    private void getResourceString() {
        Resources res = getResources();
        this.lblR = res.getString(R.string.R);
        this.lblG = res.getString(R.string.G);
        this.lblB = res.getString(R.string.B);
    }

    /**
     * Get the member of the things in the dialog
     *
     * @param dialogView
     */
    private void getViewMember(View dialogView) {
        onoffBtnAlpha = (OnOffButton) dialogView.findViewById(R.id.onoffbtn_alpha);
        btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        tvLabelR = (TextView) dialogView.findViewById(R.id.tv_lbl_r);
        tvLabelG = (TextView) dialogView.findViewById(R.id.tv_lbl_g);
        tvLabelB = (TextView) dialogView.findViewById(R.id.tv_lbl_b);
        tvCharR = (TextView) dialogView.findViewById(R.id.tv_char_r);
        tvCharG = (TextView) dialogView.findViewById(R.id.tv_char_g);
        tvCharB = (TextView) dialogView.findViewById(R.id.tv_char_b);
        sbLabelR = (SeekBar) dialogView.findViewById(R.id.sb_lbl_r);
        sbLabelG = (SeekBar) dialogView.findViewById(R.id.sb_lbl_g);
        sbLabelB = (SeekBar) dialogView.findViewById(R.id.sb_lbl_b);
        sbCharR = (SeekBar) dialogView.findViewById(R.id.sb_char_r);
        sbCharG = (SeekBar) dialogView.findViewById(R.id.sb_char_g);
        sbCharB = (SeekBar) dialogView.findViewById(R.id.sb_char_b);
    }

    /**
     * Set the click listener for each member of the dialog to be generated
     */
    private void setClickListener() {
        // OK is the only button; there is no cancel button, and cancelling goes through onCancel.
        btnOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                btnOkOnClick();
            }
        });
        sbLabelR.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // fromUser is not checked, so programmatic setProgress calls also update the text and
            // report. For example, dragging to 128 sets tvLabelR to "128" and labelR to 128, then
            // immediately calls onDialogOK. Whenever colorSetting is non-null, callback is used
            // without a null check.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(colorSetting != null){
                    tvLabelR.setText(String.valueOf(progress));
                    colorSetting.setLabelR(progress);
                    callback.onDialogOK(id, colorSetting);
                }
            }
        });
        // Same pattern as the red label bar, for the green label component.
        sbLabelG.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(colorSetting != null){
                    tvLabelG.setText(String.valueOf(progress));
                    colorSetting.setLabelG(progress);
                    callback.onDialogOK(id, colorSetting);
                }
            }
        });
        // Same pattern, for the blue label component.
        sbLabelB.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(colorSetting != null){
                    tvLabelB.setText(String.valueOf(progress));
                    colorSetting.setLabelB(progress);
                    callback.onDialogOK(id, colorSetting);
                }
            }
        });
        // Same pattern, applied to the character color's red component.
        sbCharR.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(colorSetting != null){
                    tvCharR.setText(String.valueOf(progress));
                    colorSetting.setCharR(progress);
                    callback.onDialogOK(id, colorSetting);
                }
            }
        });
        // Same pattern, for the character green component.
        sbCharG.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(colorSetting != null){
                    tvCharG.setText(String.valueOf(progress));
                    colorSetting.setCharG(progress);
                    callback.onDialogOK(id, colorSetting);
                }
            }
        });
        // Same pattern, for the character blue component.
        sbCharB.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(colorSetting != null){
                    tvCharB.setText(String.valueOf(progress));
                    colorSetting.setCharB(progress);
                    callback.onDialogOK(id, colorSetting);
                }
            }
        });
    }

    /**
     * It is called when the OK button is clicked
     */
    private void btnOkOnClick() {
        // The dialog closes even when colorSetting is null; only the report is skipped.
        dismiss();
        if (colorSetting == null) return;
        // Result 1 marks the final confirmation, separating it from the live updates sent while
        // sliding, which leave dlgResult untouched.
        colorSetting.setDlgResult(1);

        callback.onDialogOK(id, colorSetting);
    }

    /**
     * Reflect the state of the color setting
     */
    private void dispData() {
        // With no setting, the views keep their layout defaults, and the app's color-setting flag
        // is cleared when an activity is attached.
        if (colorSetting == null) {
            PreviewActivity activity = (PreviewActivity) getActivity();
            if(activity != null) {
                activity.m_App.setColorSetting(false);
            }
        } else {
            tvLabelR.setText(String.valueOf(colorSetting.getLabelR()));
            tvLabelG.setText(String.valueOf(colorSetting.getLabelG()));
            tvLabelB.setText(String.valueOf(colorSetting.getLabelB()));
            tvCharR.setText(String.valueOf(colorSetting.getCharR()));
            tvCharG.setText(String.valueOf(colorSetting.getCharG()));
            tvCharB.setText(String.valueOf(colorSetting.getCharB()));
            sbLabelR.setProgress(colorSetting.getLabelR());
            sbLabelG.setProgress(colorSetting.getLabelG());
            sbLabelB.setProgress(colorSetting.getLabelB());
            sbCharR.setProgress(colorSetting.getCharR());
            sbCharG.setProgress(colorSetting.getCharG());
            sbCharB.setProgress(colorSetting.getCharB());
            // The toggle's state comes from colorSetting; its callback is attached by the caller
            // of setDialogParams.
            onoffBtnAlpha.setStateOn(colorSetting.isLabelAlpha());

        }
    }

    /**
     * Must be called before any seek bar, toggle or button event that finds colorSetting non-null,
     * since those paths call callback directly.
     */
    public void setDialogCallback(DialogCallback callback, int id) {
        this.callback = callback;
        this.id = id;

    }

    /**
     * The id argument is the toggle's own id (0) and is ignored; this.id is sent instead.
     */
    @Override
    public void onOnClick(int id,Object value) {
        // Nothing is changed or sent while colorSetting is null.
        if (colorSetting == null) return;
        colorSetting.setLabelAlpha(true);
        callback.onDialogOK(this.id, colorSetting);
    }

    @Override
    public void onOffClick(int id,Object value) {
        if (colorSetting == null) return;
        colorSetting.setLabelAlpha(false);
        callback.onDialogOK(this.id, colorSetting);
    }

    /**
     * getActivity can be null once the fragment is detached, so the flag is cleared only when an
     * activity remains.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Tell the activity that the dialog is no longer shown
        PreviewActivity activity = (PreviewActivity) getActivity();
        if(activity != null) {
            activity.setShowDialog(false);
        }

        super.onDismiss(dialog);
    }

    /**
     * Reached on back-key cancel; -1 lets the caller distinguish it from OK. Colors already sent
     * by live updates stay in colorSetting.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (colorSetting == null) return;
        colorSetting.setDlgResult(-1);
        callback.onDialogOK(id, colorSetting);
    }
}
