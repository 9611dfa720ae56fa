/*
 * A dialog fragment that shows waiting, printing or canceling progress, configured from the KIND,
 * PAGE_COUNT and PRINTER_INFO arguments read in getParameter. It retains its instance across
 * configuration changes and carries the current page and cancel-button visibility through a Bundle
 * kept in AppData; when that Bundle is present the dialog treats itself as recreated and asks the
 * shared Print to bind to it again. Print updates it through setPrintingPage and
 * setCancelButtonVisibility, which need the dialog built by onCreateDialog. Both the cancel button
 * and the back key go to the callback set with setCallback, and then the dialog is dismissed.
 */
package com.epson.ilabel;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.epson.ilabel.printer.PrinterInformation;

public final class PrintingDialog extends BaseDialogFragment {
	public static final int ID = 0;
	public static final int KIND_WAITING = 0;
	public static final int KIND_PRINTING = 1;
	public static final int KIND_CANCELING = 2;
	/**
	 * Button id passed to the callback when printing is cancelled.
	 */
	public static final int BUTTON_CANCEL = 0;

	private int mKind;
	private int mNowPage = 0;
	private int mPageCount;
	/**
	 * Kept across rotation in the AppData Bundle, so a hidden cancel button stays hidden.
	 */
	private int mCancelVisibility = View.VISIBLE;
	private PrinterInformation mPrinter;
	private PrintDialogCallback mCallback;
	private Dialog dialog;
	/**
	 * True when getParameter found a saved Bundle in AppData, i.e. this dialog is being rebuilt.
	 */
	boolean isRotation;
	private Button btnCancel;

	@Override
	public void onAttach(Activity activity) {
		Log.d(getClass().getSimpleName(), "onAttach： Activity=" + activity.toString());
		super.onAttach(activity);
		// Points the shared Print at the newly attached activity after recreation.
		AppData appData = (AppData)(((BaseActivity)activity).getApplication());
		Print print = appData.getPrint();
		if(print != null){
			print.setActivity((BaseActivity)activity);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Configuration changeしても画面を再生成しないようにする
		setRetainInstance(true);
	}
	
	@Override
	public void onDestroyView() {
	    // Clears the dismiss message of the retained dialog so that tearing down its view during a
	    // configuration change does not dismiss it.
	    if (getDialog() != null && getRetainInstance())
	        getDialog().setDismissMessage(null);
	    super.onDestroyView();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.d(getClass().getSimpleName(), "onCreateDialog： Activity=" + getActivity().toString());
		// Must run first: mKind, mPageCount, mPrinter and the rotation state used below all come
		// from it.
		getParameter(savedInstanceState);

		Resources res = getActivity().getResources();
		LayoutInflater factory = LayoutInflater.from(getActivity());
		View layout = factory.inflate(R.layout.dialog_printing, null);

		if (mKind == KIND_WAITING) {
			((TextView)layout.findViewById(R.id.tv_title)).setText(R.string.Waiting);		// タイトル

			// メッセージ、アニメーション設定
			TextView text = (TextView)layout.findViewById(R.id.tv_message);
			text.setVisibility(View.GONE);
			ProgressBar pgWait = (ProgressBar)layout.findViewById(R.id.pb_waiting);
			pgWait.setVisibility(View.VISIBLE);

			// ボタン表示設定
			btnCancel = (Button)layout.findViewById(R.id.btn_Button01);
			btnCancel.setVisibility(mCancelVisibility);

		}else if(mKind == KIND_CANCELING){
			((TextView)layout.findViewById(R.id.tv_title)).setText(R.string.Canceling);		// タイトル

			// メッセージ、アニメーション設定
			TextView text = (TextView)layout.findViewById(R.id.tv_message);
			text.setVisibility(View.GONE);
			ProgressBar pgWait = (ProgressBar)layout.findViewById(R.id.pb_waiting);
			pgWait.setVisibility(View.VISIBLE);

			// ボタン表示設定
			btnCancel = (Button)layout.findViewById(R.id.btn_Button01);
			// While canceling, the button is hidden regardless of mCancelVisibility.
			btnCancel.setVisibility(View.GONE);

		}else if (mKind == KIND_PRINTING) {
			// The printing kind needs PRINTER_INFO in the arguments, since mPrinter is used
			// without a null check.
			String printerName = Utility.removeEpsonString(mPrinter.getName());

			((TextView)layout.findViewById(R.id.tv_title)).setText(printerName);		// タイトル

			// メッセージ、アニメーション設定
			TextView per = (TextView)layout.findViewById(R.id.tv_message);
			ProgressBar progress = (ProgressBar)layout.findViewById(R.id.pb_printing);
			progress.setVisibility(View.VISIBLE);

			// Command level 3 or above shows a page counter and progress bar, e.g. page 2 of 5;
			// lower levels show only a page total, with a singular message for one page and the
			// bar hidden.
			if (mPrinter.getCommandLevel() >= 3) {
				String pgmsg = res.getString(R.string.n_Per_m, mNowPage, mPageCount);
				per.setText(pgmsg);
				progress.setMax(mPageCount);
				progress.setProgress(mNowPage);
			}else {
				String pgmsg;
				if(mPageCount == 1){
					pgmsg = res.getString(R.string.Printing_1_page);
				}else{
					pgmsg = res.getString(R.string.Pages_printing, mPageCount);
				}
				per.setText(pgmsg);
				progress.setVisibility(View.GONE);
			}

			// ボタン表示設定
			btnCancel = (Button)layout.findViewById(R.id.btn_Button01);
			btnCancel.setVisibility(mCancelVisibility);
		}

		// ボタン数設定
		LinearLayout grp1 = (LinearLayout)layout.findViewById(R.id.grp_1button);
		// Only the single-button group is ever shown.
		grp1.setVisibility(View.VISIBLE);
		LinearLayout grp2 = (LinearLayout)layout.findViewById(R.id.grp_2button);
		grp2.setVisibility(View.GONE);

		setClickListener();

		// 回転処理[印刷キャンセル用]
		if(isRotation){
			// Lets the shared Print rebind to this new dialog; needs AppData to still hold a
			// Print.
			AppData appData = ((BaseActivity)getActivity()).getApp();
			Print print = appData.getPrint();
			print.doRotation(this);
		}

		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		// Cancelling with the back key is handled the same way as pressing Cancel.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				btnCancelOnClick();
			}
		});
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consumes the search key so it cannot affect the dialog.
				if(keyCode == KeyEvent.KEYCODE_SEARCH){
					return true;
				}
				return false;
			}
		});
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	public void setPrintingPage(int page) {
		Log.d(getClass().getSimpleName(), "setPrintingPage");
		// Pages of 0 or less are ignored; the counter and bar only change for command level 3 or
		// above, and the text falls back to "page / count" when no activity is attached.
		if (page > 0) {
			Resources res = null;
			if(getActivity() != null){
				res = getActivity().getResources();
			}
			mNowPage = page;

			// コマンドレベル3以上の場合
			if (mPrinter.getCommandLevel() >= 3) {
				// 進捗更新
				TextView per = (TextView)dialog.findViewById(R.id.tv_message);
				if(res != null){
					per.setText(res.getString(R.string.n_Per_m, page, mPageCount));
				}else{
					per.setText(page + " / " + mPageCount);
				}
				ProgressBar progress = (ProgressBar)dialog.findViewById(R.id.pb_printing);
				progress.setProgress(page);
			}
		}
	}

	/**
	 * 中止ボタンの表示／非表示を行う
	 *
	 */
	public void setCancelButtonVisibility(int visibility) {
		Log.d(getClass().getSimpleName(), "setCancelButtonVisibility");
		// The visibility is only recorded if the button is found in the built dialog.
		Button button = (Button)dialog.findViewById(R.id.btn_Button01);
		if(button != null){
			mCancelVisibility = visibility;
			button.setVisibility(mCancelVisibility);
		}
	}

	private void setClickListener(){
		Log.d(getClass().getSimpleName(), "setClickListener");
		btnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				btnCancelOnClick();
			}
		});
	}

	public void setCallback(PrintDialogCallback callback){
		Log.d(getClass().getSimpleName(), "setCallback");
		mCallback = callback;
	}

	private void btnCancelOnClick(){
		Log.d(getClass().getSimpleName(), "btnCancelOnClick");
		// The callback from setCallback is required here; it is told first, and then the dialog
		// closes.
		mCallback.onClickButton(BUTTON_CANCEL, 0, null);
		dismiss();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(getClass().getSimpleName(), "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// 回転処理[印刷キャンセル用]
		Bundle bundle = new Bundle();
		// Page and visibility go into AppData instead of outState, so getParameter can read them
		// on recreation.
		bundle.putInt("PAGE", mNowPage);
		bundle.putInt("CANCEL_VISIBILITY", mCancelVisibility);
		AppData appData = ((BaseActivity)getActivity()).getApp();
		appData.setBundle(bundle);
	}


	private void getParameter(Bundle savedInstanceState){
		Log.d(getClass().getSimpleName(), "getParameter");
		Bundle params = getArguments();
		mKind = params.getInt("KIND");
		mPageCount = params.getInt("PAGE_COUNT");
		mPrinter = params.getParcelable("PRINTER_INFO");
		// 回転処理[印刷キャンセル用]
		AppData appData = ((BaseActivity)getActivity()).getApp();
		Bundle bundle = appData.getBundle();
		// A non-null Bundle marks a rebuild and restores the page and cancel-button visibility.
		if(bundle != null){
			isRotation = true;
			mNowPage = bundle.getInt("PAGE");
			mCancelVisibility = bundle.getInt("CANCEL_VISIBILITY");
		}
	}
}
