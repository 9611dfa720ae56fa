/*
 * Shows a modal alert with an optional title, a message and OK/Cancel buttons, and reports the
 * choice to a DialogCallback under an int id. Title and message come from the argument bundle each
 * time the dialog is built. Button texts, the id and the Cancel visibility flag are set through
 * setters before showing, and onSaveInstanceState keeps them across recreation. OK, Cancel and
 * Back each call onDialogOK with "OK", "CANCEL" or "BACK" and then dismiss.
 */
package com.epson.ilabel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.epson.ilabel.common.DialogCallback;

/**
 * <pre>
 * アラートダイアログ画面のクラス
 *
 * </pre>
 *
 * アラートダイアログ
 */
public class NormalAlertDialog extends DialogFragment {

    private DialogCallback callback;
    private Button btnOk;
    private Button btnCancel;
    private View vButtonMargin;
    private TextView tvMessage;
    private TextView tvTitle;

    private int id;
    private String btnOkText;
    private String btnCancelText;
    /**
     * When false, setButton hides the Cancel button and its spacer, leaving only OK.
     */
    boolean isOkButtonDisplay = true;
    /**
     * True only when the dialog was rebuilt from saved state.
     */
    boolean isRotation;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_alert, null);

        // Order matters: views are found before listeners and arguments touch them, and
        // getParameter restores saved values before setButton applies the texts and visibility.
        getViewMember(view);
        setClickListener();
        getParameter(savedInstanceState);
        setButton();

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Outside taps do not close the dialog; Back still cancels it and reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private void getViewMember(View view) {
        this.btnOk = (Button) view.findViewById(R.id.btn_ok);
        this.btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        this.vButtonMargin = view.findViewById(R.id.v_button_margin);
        this.tvMessage = (TextView) view.findViewById(R.id.tv_message);
        this.tvTitle =(TextView) view.findViewById(R.id.tv_title);
    }

    private void setClickListener() {
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnOkOnClick();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCancelOnClick();
            }
        });
    }

    private void setButton() {
        if (btnOkText != null) {
            btnOk.setText(btnOkText);
        }

        if (btnCancelText != null) {
            btnCancel.setText(btnCancelText);
        }

        if (!isOkButtonDisplay) {
            btnCancel.setVisibility(View.GONE);
            vButtonMargin.setVisibility(View.GONE);
        }
    }

    private void getParameter(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            String title = args.getString("TITLE");
            if (title != null) {
                tvTitle.setText(title);
            }
            else {
                tvTitle.setVisibility(View.GONE);
            }

            String message = args.getString("MESSAGE");
            if (message != null) {
                tvMessage.setText(message);
            }
        }

            // Restored values overwrite the fields, because a recreated fragment starts from field
            // defaults instead of the values the setters stored.
            if (savedInstanceState != null) {
            isRotation = true;
            id = savedInstanceState.getInt("ID");
            btnOkText = savedInstanceState.getString("BTN_OK_TEXT");
            btnCancelText = savedInstanceState.getString("BTN_CANCEL_TEXT");
            isOkButtonDisplay = savedInstanceState.getBoolean("IS_OK_BUTTON_DISPLAY");
        }
    }

    private void btnOkOnClick() {
        if(callback != null) {
            callback.onDialogOK(id, "OK");
        }

        this.dismiss();
    }

    @Override
	public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(callback != null) {
            callback.onDialogOK(id, "BACK");
        }

		this.dismiss();
	}

    private void btnCancelOnClick() {
        if(callback != null) {
            callback.onDialogOK(id, "CANCEL");
        }

        this.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ID", id);
        outState.putString("BTN_OK_TEXT", btnOkText);
        outState.putString("BTN_CANCEL_TEXT", btnCancelText);
        outState.putBoolean("IS_OK_BUTTON_DISPLAY", isOkButtonDisplay);
    }

	/**
	 * DialogCallbackの設定
	 * @param callback DialogCallback
	 * @param id int
	 */
	public void setDialogCallback(DialogCallback callback, int id) {
		this.callback = callback;
		this.id = id;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setOkButtonDisplay(boolean isOkButtonDisplay) {
        this.isOkButtonDisplay = isOkButtonDisplay;
    }


    public void setBtnOkText(String btnOkText) {
        this.btnOkText = btnOkText;
    }

    public void setBtnCancelText(String btnCancelText) {
        this.btnCancelText = btnCancelText;
    }
}
