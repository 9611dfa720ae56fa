/*
 * Shows a dialog with a Mail and a Cancel button and reports the choice through
 * DialogCallback.onDialogOK with this dialog's id: "OK" for Mail, and "" for Cancel or when the
 * dialog is cancelled. The id survives re-creation through the saved instance state. The callback
 * comes from setDialogCallback or, when the host is MainActivity, from onAttach, and whichever of
 * the two runs last wins.
 */
package com.epson.ilabel;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Dialog with [Mail] and [Cancel] buttons.<br>
 * The selection is reported to the callback with the dialog ID.<br>
 */
public class AppCallDialog extends BaseDialogFragment {
	
	/** [Mail] button */
	private Button btnMail;
	/** [Cancel] button */
	private Button btnCancel;
	
	/**
	 * Receives every result; assigned in setDialogCallback or onAttach.
	 */
	private DialogCallback callback;
	
	/** For dialog ID */
	private int id;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate views
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_appcall, null);

        getViewMember(view);
        setClickListener();
        getParameter();

        if (savedInstanceState != null) {
            // On re-creation, the id saved in onSaveInstanceState replaces the default 0, since
            // setDialogCallback is not called again then.
            id = savedInstanceState.getInt("ID");
        }

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Outside touches are ignored, so onCancel is reached by the back key rather than by a
        // stray tap.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Drops the listeners so the buttons no longer hold references to this fragment after its
    	// view is destroyed.
    	btnMail.setOnClickListener(null);
    	btnCancel.setOnClickListener(null);
    }

    /**
     * Get view member.
     * 
     * @param view View
     */
    private void getViewMember(View view) {
		btnMail = (Button)view.findViewById(R.id.btn_mail);
		btnCancel = (Button)view.findViewById(R.id.btn_cancel);    	
    }
    
    /**
     * Set click listener.
     */
    private void setClickListener() {
    	btnMail.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			btnMailOnClick();
    		}
    	});
    	btnCancel.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			btnCancelOnClick();
    		}
    	});
    }
    
    /** [Mail] button clicked. */
    private void btnMailOnClick() {
    	// dismiss() does not call onCancel, so each button press reports exactly once.
    	callback.onDialogOK(id, "OK");
        dismiss();
    }
    
    /** [Cancel] button clicked. */
    private void btnCancelOnClick() {
    	// Reports the same empty result that onCancel sends, so a receiver cannot tell Cancel from
    	// a back-key cancel.
    	callback.onDialogOK(id, "");
        dismiss();
    }
    
    @Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Runs only on cancel, such as the back key, not after the buttons' dismiss().
		callback.onDialogOK(id, "");
	}

    private void getParameter() {
    }

    /**
     * Set a callback and dialog id.
     * 
     * @param callback call back object
     * @param id ID
     */
    public void setDialogCallback(DialogCallback callback, int id) {
    	this.callback = callback;
    	this.id = id;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
    	if (activity instanceof MainActivity){
    		// Runs after a setDialogCallback made before show(), so a MainActivity host replaces
    		// that callback.
    		this.callback = (MainActivity)activity;
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        // Read back under the same "ID" key in onCreateDialog.
        outState.putInt("ID", id);
    }
}
