/*
 * Shows a dialog with no title bar where the user picks a photo source, and reports the pick
 * through DialogCallback.onDialogOK. Each button handler sends the stored request id plus a fixed
 * choice string, then dismisses. The Cancel button and the back key both send an empty string. The
 * id survives recreation through the saved state bundle, and onAttach supplies the callback again
 * when the host is MainActivity.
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
 *	SelectPhotoGetLocationDialog
 *		ダイアログ表示クラス
 *
 *******************************************************************************/
public class SelectPhotoGetLocationDialog extends DialogFragment {
	/**
	 * Must be set before any button is pressed, because every handler and onCancel call it
	 * directly.
	 */
	private DialogCallback	callback;
	/**
	 * Request id returned in every onDialogOK call, so the receiver can tell which dialog
	 * answered.
	 */
	private int				id;

	// DialogFragment
    private Button			btnDropBox;
    private Button			btnGoogleDrive;
    private Button			btnGallary;
    private Button			btnCancel;

	/********************************************************************************
	 *	インタフェース
	 *******************************************************************************/
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View view = getActivity().getLayoutInflater().inflate( R.layout.dialog_select_photo_get_location, null);
		getViewMember(view);
		setClickListener();
		getParameter();

	    // On recreation, setDialogCallback is not called again, so the id comes back from the
	    // bundle; on first creation it keeps the value setDialogCallback gave.
	    if (savedInstanceState != null) {
	    	this.id = savedInstanceState.getInt("ID");
	    }

	    Dialog dialog = new Dialog(getActivity());
	    // Must come before setContentView, because Android rejects window feature requests once
	    // content is set.
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		// Touches outside the dialog are ignored, so the only exits are a button or the back key,
		// and both report through onDialogOK.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Releases the anonymous listeners, which hold a reference to this fragment, when the view
		// is torn down.
		btnDropBox.setOnClickListener(null);
		btnGoogleDrive.setOnClickListener(null);
		btnGallary.setOnClickListener(null);
		btnCancel.setOnClickListener(null);
	}

	/********************************************************************************
	 *	内部オブジェクト処理
	 *******************************************************************************/
	private void getViewMember(View view)
	{
		btnDropBox		= (Button)view.findViewById(R.id.btn_dropbox);
		btnGoogleDrive	= (Button)view.findViewById(R.id.btn_google_drive);
		btnGallary		= (Button)view.findViewById(R.id.btn_gallary);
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

		btnGallary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { btnGallaryOnClick(); }
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { btnCancelOnClick(); }
		});
	}

	private void btnDropBoxOnClick()
	{
		// The receiver tells the choices apart by these exact strings.
		callback.onDialogOK(id, "DropBox");
		dismiss();
	}

	private void btnGoogleDriveOnClick()
	{
		callback.onDialogOK(id, "GoogleDrive");
		dismiss();
	}

	private void btnGallaryOnClick()
	{
		callback.onDialogOK(id, "Gallary");
		dismiss();
	}

	private void btnCancelOnClick()
	{
		// An empty string means no source was chosen; onCancel sends the same value.
		callback.onDialogOK(id, "");
		dismiss();
	}

	/********************************************************************************
	 *	DialogOK応答(KEY入力)
	 *******************************************************************************/
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Runs for the back key; dismiss() from the button handlers does not come here, so a
		// button press reports only once.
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
		// For a MainActivity host, this replaces any callback passed to setDialogCallback earlier;
		// for other hosts, only setDialogCallback sets it.
		if ( activity instanceof MainActivity ){
			callback = (MainActivity)activity;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("ID", this.id);
	}
}
