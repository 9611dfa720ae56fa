/*
 * Shows a title-less dialog with Delete, Change and Cancel buttons and reports the choice to a
 * DialogCallback as onDialogOK(id, value). The value is "Delete" or "Change", or an empty string
 * for Cancel, the back key or any other cancel. The caller supplies the callback and a control id
 * through setDialogCallback before showing the dialog. After recreation, the id comes back from
 * the saved state and the callback from onAttach, which sets it only when the host is
 * MainActivity.
 */
package com.epson.ilabel;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class DeleteOrChangeDialog extends BaseDialogFragment {

	// 削除ボタン
	private Button btnDelete;
	// 変更ボタン
	private Button btnChange;
	// キャンセルボタン
	private Button btnCancel;
	// ダイアログコールバック
	private DialogCallback callback;
	// Activity内のコントロール識別ID
	private int id;
	
	/**
	 * DeleteOrChangeDialogのコンストラクタです。
	 * 空です。
	 */
	public DeleteOrChangeDialog() {
		super();
	}
	
	/* (非 Javadoc)
	 * ダイアログの生成を行うメソッドです。
	 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_delete_or_change,null);

		// コントロール取得
		getViewMember(view);

		// イベント取得
		setClickListener();

		// パラメータ取得
		getParameter();

		// The restored id replaces the one from setDialogCallback, which is lost when the fragment
		// is recreated.
		if (null != savedInstanceState) {
			id = savedInstanceState.getInt("ID");
		}

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		// Outside touches do not close the dialog; only the buttons or the back key end it.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/* (非 Javadoc)
	 * ViewがDestoryされる際に呼ばれるメソッドです。
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		btnDelete.setOnClickListener(null);
		btnChange.setOnClickListener(null);
		// Drops the listeners so the buttons no longer hold references to this fragment once its
		// view is gone.
		btnCancel.setOnClickListener(null);
	}
	
	/**
	 * コントロールの参照を取得するメソッドです。
	 * @param view
	 */
	private void getViewMember(View view) {
		btnDelete = (Button)view.findViewById(R.id.btn_delete);
		btnChange = (Button)view.findViewById(R.id.btn_change);
		btnCancel = (Button)view.findViewById(R.id.btn_cancel);
	}

	private void setClickListener() {

		btnDelete.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				btnDeleteOnClick();
			}
		});

		btnChange.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				btnChangeOnClick();
			}
		});
		btnCancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				btnCancelOnClick();
			}
		});
	}
	/**
	 * パラメータ取得（処理なし）
	 */
	private void getParameter() {
	}

	/**
	 * ダイアログコールバックを設定する
	 * 
	 * @param callback コールバック
	 * @param id Activity内のコントロール識別ID
	 */
	public void setDialogCallback(DialogCallback callback, int id) {
		this.callback = callback;
		this.id = id;
	}

	/**
	 * Delete
	 */
	private void btnDeleteOnClick() {
		callback.onDialogOK(id,"Delete");
		this.dismiss();
	}
	/**
	 * Change
	 */
	private void btnChangeOnClick() {
		callback.onDialogOK(id,"Change");
		this.dismiss();
	}
	/**
	 * Cancel
	 */
	private void btnCancelOnClick() {
		callback.onDialogOK(id,"");
		// dismiss does not trigger onCancel, so the Cancel button reports only once.
		this.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Cancelling with the back key reports the same empty value as the Cancel button.
		callback.onDialogOK(id,"");
	}

    /**
     * アタッチ時に呼び出されるメソッドです。
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

		if (activity instanceof MainActivity) {
			// Runs before onCreateDialog and is the only place the callback is restored after
			// recreation. Under any other host the new instance's callback stays null unless
			// setDialogCallback is called again.
			callback = (MainActivity) activity;
		}
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ID", id);
	}

}
