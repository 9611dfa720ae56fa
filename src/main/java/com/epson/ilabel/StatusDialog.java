/*
 * Shows a title-less dialog with printer, tape width, status and info lines, which touching
 * outside does not close. onCreateDialog inflates the layout, looks up the views, wires the OK
 * button and fills in fixed starting texts before building the Dialog. updateStatus later replaces
 * the status line.
 */
package com.epson.ilabel;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class StatusDialog extends BaseDialogFragment {
    private TextView tvTepra;
    private TextView tvTapeWidth;
    private TextView tvStatus;
    private TextView tvInfo;
    private Button btnOk;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_status, null);
        getViewMember(view);
        setClickListener();
        getParameter();
        Dialog mDialog = new Dialog(getActivity());
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(view);
        // Only the OK button or other ways of dismissing close it.
        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }

    private void getViewMember(View view) {
        tvTepra = (TextView) view.findViewById(R.id.tv_tepra);
        tvTapeWidth = (TextView) view.findViewById(R.id.tv_tape_width);
        tvStatus = (TextView) view.findViewById(R.id.tv_status);
        tvInfo = (TextView) view.findViewById(R.id.tv_info);
        btnOk = (Button) view.findViewById(R.id.btn_ok);
    }

    private void setClickListener() {
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*Press OK button */
                btnOkOnClick();
            }
        });
    }

    private void btnOkOnClick() {
        /*Close dialog*/
        dismiss();
    }

    private void getParameter() {
        /*Get parameters to show (can set here)*/
        tvTepra.setText("WR1000");
        tvTapeWidth.setText("18mm");
        tvStatus.setText("Standby :");
        tvInfo.setText("XXXX XXXX XXXXXX");
    }

    public void updateStatus(String status) {
        // The views exist only after onCreateDialog has run, so this must not be called earlier.
        // The trailing " :" keeps the format of the starting text.
        tvStatus.setText(status + " :");
    }
}
