/*
 * Shows a dialog with no title bar where the user picks a save destination: DropBox, Google Drive
 * or local storage. Each button calls DialogCallback.onDialogOK with the stored request id and a
 * fixed choice string, then dismisses. Cancel and the back key send an empty string instead. The
 * id is kept across recreation in the saved state under "ID", and the callback is taken from the
 * host in onAttach when that host is MainActivity.
 */
package com.epson.ilabel.onlineservice;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.epson.ilabel.DialogCallback;
import com.epson.ilabel.MainActivity;
import com.epson.ilabel.R;

/********************************************************************************
 *
 *	SelectSaveLocationDialog
 *		ダイアログ表示クラス
 *
 *******************************************************************************/
public class SelectSaveLocationDialog extends DialogFragment {
	/**
	 * Every handler and onCancel call this directly, so it must be set before the dialog can be
	 * used.
	 */
	private DialogCallback	callback;
	/**
	 * Passed back unchanged with each result so one receiver can serve several dialogs.
	 */
	private int				id;

	// DialogFragment
    private Button			btnDropBox;
    private Button			btnGoogleDrive;
    private Button			btnLocal;
    private Button			btnCancel;

	/********************************************************************************
	 *	インタフェース
	 *******************************************************************************/
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View view = getActivity().getLayoutInflater().inflate( R.layout.dialog_select_save_location, null);
		getViewMember(view);
		setClickListener();
		getParameter();

	    // Restores the id after recreation, when setDialogCallback is not called again.
	    if (savedInstanceState != null) {
	    	this.id = savedInstanceState.getInt("ID");
	    }

	    Dialog dialog = new Dialog(getActivity());
	    // Android requires window features to be requested before setContentView.
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		// With outside touches ignored, every way out ends in an onDialogOK call.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Clears the listeners so the destroyed view no longer references this fragment.
		btnDropBox.setOnClickListener(null);
		btnGoogleDrive.setOnClickListener(null);
		btnLocal.setOnClickListener(null);
		btnCancel.setOnClickListener(null);
	}

	/********************************************************************************
	 *	内部オブジェクト処理
	 *******************************************************************************/
	private void getViewMember(View view)
	{
		btnDropBox		= (Button)view.findViewById(R.id.btn_dropbox);
		btnGoogleDrive	= (Button)view.findViewById(R.id.btn_google_drive);
		btnLocal		= (Button)view.findViewById(R.id.btn_local);
		btnCancel		= (Button)view.findViewById(R.id.btn_cancel);
	}

	private void setClickListener()
	{
		btnDropBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { btnDropBoxOnClick(); }
		});

		btnGoogleDrive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { btnGoogleDriveOnClick(); }
		});

		btnLocal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { btnLocalOnClick(); }
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { btnCancelOnClick(); }
		});
	}

	private void btnDropBoxOnClick()
	{
		callback.onDialogOK(id, "DropBox");
		dismiss();
	}

	private void btnGoogleDriveOnClick()
	{
		callback.onDialogOK(id, "GoogleDrive");
		dismiss();
	}

	private void btnLocalOnClick()
	{
		// The receiver distinguishes destinations by these exact strings, so "Local" must match
		// what it compares.
		callback.onDialogOK(id, "Local");
		dismiss();
	}

	private void btnCancelOnClick()
	{
		// An empty string stands for cancel, matching onCancel.
		callback.onDialogOK(id, "");
		dismiss();
	}

	/********************************************************************************
	 *	DialogOK応答(KEY入力)
	 *******************************************************************************/
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Runs for the back key; dismiss() from the buttons does not trigger it, so each close
		// reports once.
		callback.onDialogOK(id, "");
	}

	/********************************************************************************
	 *	ダイアログ表示用パラメータ取得
	 *******************************************************************************/
	private void getParameter()
	{
	}

	/********************************************************************************
	 *	コールバック設定
	 *******************************************************************************/
	public void setDialogCallback(DialogCallback callback, int id)
	{
		this.callback	= callback;
	    this.id			= id;
	}

	/********************************************************************************
	 *	インタフェース
	 *******************************************************************************/
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if ( activity instanceof MainActivity ){
			// For a MainActivity host, this replaces any callback given to setDialogCallback
			// before attachment.
			callback = (MainActivity)activity;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Key must match the one read in onCreateDialog.
		outState.putInt("ID", this.id);
	}
}
