/*
 * Shows a modal dialog for a print outcome: an error, a resume-or-stop choice, a page-range
 * question, a tape width mismatch or a feed in progress, chosen by the "KIND" argument, with
 * optional "MESSAGE" text. onCreateDialog reads the arguments, inflates the layout and sets the
 * title and message for the kind, then viewButtonGroup picks the one-button or two-button row and
 * wires each button to a code sent to the callback's onClickButton along with ID. The instance is
 * retained across rotation, and the button group and its visibility travel through the app-wide
 * AppData bundle: onSaveInstanceState writes it and getParameter reads and clears it. setCallback
 * must be called before any button or cancel fires, because both use mCallback directly.
 */
package com.epson.ilabel;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/*
 * 印刷結果ダイアログフラグメントクラス
 */
public final class PrintResultDialog extends BaseDialogFragment
{
	/**
	 * Passed as the first argument of every callback, so the receiver can tell this dialog's
	 * results from others.
	 */
	public final static int ID = 1;

	/**
	 * Kinds 2, 3 and 4 get their own title and message handling in onCreateDialog, and any other
	 * value gets the error title; viewButtonGroup wires buttons only for kinds 0 to 4.
	 */
	public final static int KIND_ERROR = 0;
	public final static int KIND_RESUME = 1;
	public final static int KIND_PAGESEL = 2;
	public final static int KIND_TAPEWIDTH = 3;
	public final static int KIND_FEED = 4;

	/**
	 * mGroup starts at -1 in onCreate and stays there until viewButtonGroup assigns one of these,
	 * so setButtonVisibility does nothing before then.
	 */
	private final static int GROUP_1BUTTON = 0;
	private final static int GROUP_2BUTTON = 1;

	public final static int BUTTON_OK		= 0;
	public final static int BUTTON_CANCEL	= 1;
	public final static int BUTTON_RESUME_STOP		= 2;
	public final static int BUTTON_RESUME			= 3;
	public final static int BUTTON_PAGE_ALL			= 4;
	public final static int BUTTON_PAGE_CURRENT		= 5;
	public final static int BUTTON_TAPE_OK			= 6;
	public final static int BUTTON_TAPE_CANCEL		= 7;

	/**
	 * Negative, so these never collide with the button codes 0 to 7 in the callback.
	 */
	public final static int DIALOG_CANCEL	= -1;
	public final static int DIALOG_ROTATE	= -2;

	private int mKind;
	private String mMessage;

	private Resources mResource;
	private PrintDialogCallback mCallback;
	private View mLayout;
	private Dialog mDialog;
	
	private Button mBtnCenter = null;
	private Button mBtnLeft = null;
	private Button mBtnRight = null;

	private int mGroup;
	private int mVisibility;
	/**
	 * Set to true only when getParameter finds a bundle saved in AppData, meaning the dialog is
	 * being rebuilt after rotation.
	 */
	boolean mIsRotation;

 /*
  * アタッチイベント（オーバーライド）
  */
	@Override
	public void onAttach(Activity activity)
	{
		Log.d(this.getClass().getSimpleName(), "onAttach： Activity=" + (activity == null ? "NULL" : activity.toString()));
		super.onAttach(activity);
		// The host activity must be a BaseActivity. The shared Print object is pointed at the new
		// activity, so after recreation it talks to the live activity.
		AppData appData = (AppData)((BaseActivity)activity).getApplication();
		Print print = appData.getPrint();
		if (print != null)
		{
			print.setActivity((BaseActivity)activity);
		}
	}

 /*
  * 生成イベント（オーバーライド）
  */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(this.getClass().getSimpleName(), "onCreate");
		super.onCreate(savedInstanceState);
		mIsRotation = false;
		mGroup = -1;
		mVisibility = View.VISIBLE;
		// Keeps kind, message and callback in the fields across a configuration change instead of
		// rebuilding the fragment.
		setRetainInstance(true);
	}

 /*
  * ビュー破棄イベント（オーバーライド）
  */
	@Override
	public void onDestroyView() {
		Log.d(this.getClass().getSimpleName(), "onDestroyView");
		// A retained DialogFragment's dismiss message would otherwise fire as its view is torn
		// down on rotation and close the dialog, so it is cleared first.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

 /*
  * ダイアログ生成イベント
  */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.d(this.getClass().getSimpleName(), "onCreateDialog： savedInstanceState=" + (savedInstanceState == null ? "NULL" : savedInstanceState.toString()));
		// パラメータ取得
		getParameter(savedInstanceState);

		// 回転の場合
		if (mIsRotation == true) {
			// Lets the shared Print object act on the recreated dialog; this runs before the new
			// layout is inflated.
			AppData appData = ((BaseActivity)getActivity()).getApp();
			Print print = appData.getPrint();
			if (print != null) {
				print.doRotation(this);
			}
		}

		mResource = getActivity().getResources();

		// ダイアログを生成
		mLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_printing, null);
		// Page select and feed hide the title, tape width uses a fixed title, and every other kind
		// shows a bold error title.
		if (mKind == KIND_PAGESEL) {
			// ページの設定のメッセージを設定
			TextView title = (TextView) mLayout.findViewById(R.id.tv_title);
			title.setVisibility(View.GONE);
			TextView message = (TextView) mLayout.findViewById(R.id.tv_message);
			// Page select shows a fixed string and ignores mMessage.
			message.setText(mResource.getString(R.string.Confirm_print_contacts));
		} else
		if (mKind == KIND_TAPEWIDTH) {
			// テープ幅が異なる場合のメッセージを設定
			TextView title = (TextView) mLayout.findViewById(R.id.tv_title);
			title.setText(mResource.getString(R.string.Tape_Confirm));
			TextView message = (TextView) mLayout.findViewById(R.id.tv_message);
			message.setText(mMessage);
		} else
		if (mKind == KIND_FEED) {
			// フィードメッセージを設定
			TextView title = (TextView) mLayout.findViewById(R.id.tv_title);
			title.setVisibility(View.GONE);
			TextView message = (TextView) mLayout.findViewById(R.id.tv_message);
			message.setText(mMessage);
		} else {
			// エラーメッセージを設定
			TextView title = (TextView) mLayout.findViewById(R.id.tv_title);
			title.setText(mResource.getString(R.string.TEPRA_ERROR_TITLE));
			title.setTypeface(title.getTypeface(), Typeface.BOLD);
			TextView message = (TextView) mLayout.findViewById(R.id.tv_message);
			message.setText(mMessage);
		}

		// 進行状況は非表示
		ProgressBar progress = (ProgressBar) mLayout.findViewById(R.id.pb_printing);
		// The shared layout includes a progress bar, which is always hidden in this dialog.
		progress.setVisibility(View.GONE);

		// ボタンを生成
		viewButtonGroup();

		// ダイアログを生成
		mDialog = new Dialog(getActivity());
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(mLayout);
		// ダイアログキャンセルイベントを登録
		mDialog.setOnCancelListener(new Dialog.OnCancelListener() {
			public void onCancel(DialogInterface dialog)
			{
				onDialogCancel();
			}
		});
		// キーイベントを登録
		mDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				boolean result = false;
				// Search is consumed so it does nothing. For back, only page selection reports a
				// cancel from here, and result stays false, so the dialog's own back handling
				// still runs.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					result = true;
				}
				else if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (mKind == KIND_PAGESEL)
					{
						onDialogCancel();
					}
				}
				return result;
			}
		});
		return mDialog;
	}

 /*
  * ボタン表示設定
  */
	private void viewButtonGroup() {
		Log.d(this.getClass().getSimpleName(), "viewButtonGroup");
		LinearLayout grp1 = (LinearLayout) mLayout.findViewById(R.id.grp_1button);
		LinearLayout grp2 = (LinearLayout) mLayout.findViewById(R.id.grp_2button);

		mBtnCenter = (Button) mLayout.findViewById(R.id.btn_Button01);
		mBtnLeft = (Button) mLayout.findViewById(R.id.btn_Button02);
		mBtnRight = (Button) mLayout.findViewById(R.id.btn_Button03);

		// Each kind sets mGroup, shows one row and hides the other, then binds button labels and
		// result codes. Example: KIND_RESUME uses the two-button row, where left sends
		// BUTTON_RESUME and right sends BUTTON_RESUME_STOP.
		if (mKind == KIND_ERROR) {
			// エラーの場合

			mGroup = GROUP_1BUTTON;

			grp1.setVisibility(View.VISIBLE);
			grp2.setVisibility(View.GONE);
			// OKボタンのみを表示
			mBtnCenter.setText(mResource.getString(R.string.OK));
			mBtnCenter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					onButtonClick(BUTTON_OK);
				}
			});
		} else
		if (mKind == KIND_RESUME) {
			// 復旧の場合

			mGroup = GROUP_2BUTTON;

			// 復旧・中止ボタンを表示
			grp1.setVisibility(View.GONE);
			grp2.setVisibility(View.VISIBLE);
			// 復旧ボタンを設定
			mBtnLeft.setText(mResource.getString(R.string.RESUME));
			mBtnLeft.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					onButtonClick(BUTTON_RESUME);
				}
			});
			// 中止ボタンを設定
			mBtnRight.setText(mResource.getString(R.string.RESUME_STOP));
			mBtnRight.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					onButtonClick(BUTTON_RESUME_STOP);
				}
			});
		} else
		if (mKind == KIND_PAGESEL) {
			// ページ選択の場合

			mGroup = GROUP_2BUTTON;

			// はい・いいえボタンを表示
			grp1.setVisibility(View.GONE);
			grp2.setVisibility(View.VISIBLE);
			// はいボタンを設定
			mBtnLeft.setText(mResource.getString(R.string.YES));
			mBtnLeft.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					onButtonClick(BUTTON_PAGE_ALL);
				}
			});
			// いいえボタンを設定
			mBtnRight.setText(mResource.getString(R.string.NO));
			mBtnRight.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					onButtonClick(BUTTON_PAGE_CURRENT);
				}
			});
		} else
		if (mKind == KIND_TAPEWIDTH) {
			// テープ幅違いの場合

			mGroup = GROUP_2BUTTON;

			// OK・キャンセルボタンを表示
			grp1.setVisibility(View.GONE);
			grp2.setVisibility(View.VISIBLE);
			// OKボタンを設定
			mBtnLeft.setText(mResource.getString(R.string.OK));
			mBtnLeft.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					onButtonClick(BUTTON_TAPE_OK);
				}
			});
			// キャンセルボタンを設定
			mBtnRight.setText(mResource.getString(R.string.Cancel));
			mBtnRight.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					onButtonClick(BUTTON_TAPE_CANCEL);
				}
			});
		} else
		if (mKind == KIND_FEED) {
			// フィードの場合

			mGroup = GROUP_1BUTTON;

			grp1.setVisibility(View.VISIBLE);
			grp2.setVisibility(View.GONE);
			// キャンセルボタンを設定
			mBtnCenter.setText(mResource.getString(R.string.Cancel));
			mBtnCenter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					onButtonClick(BUTTON_CANCEL);
				}
			});
		}
		// 表示状態を設定
		if (mIsRotation == true) {
			if (mGroup == GROUP_1BUTTON) {
				grp1.setVisibility(mVisibility);
			} else
			if (mGroup == GROUP_2BUTTON) {
				grp2.setVisibility(mVisibility);
			}
		} else {
			mVisibility = View.VISIBLE;
		}
	}
	
 /*
  * コールバック設定
  */
	public void setCallback(PrintDialogCallback callback)
	{
		Log.d(this.getClass().getSimpleName(), "setCallback");
		mCallback = callback;
	}

 /*
  *  ボタンの表示・非表示を設定します。
  */
	public void setButtonVisibility(int visibility)
	{
		Log.d(this.getClass().getSimpleName(), "setButtonVisibility: visibility=" + visibility);
		// Before onCreateDialog mLayout is null, so a call here is ignored and is not remembered
		// for later.
		if (mLayout != null)
		{
			if (mGroup == GROUP_1BUTTON)
			{
				LinearLayout grp = (LinearLayout) mLayout.findViewById(R.id.grp_1button);
				grp.setVisibility(visibility);
				mVisibility = visibility;
			} else
			if (mGroup == GROUP_2BUTTON)
			{
				LinearLayout grp = (LinearLayout) mLayout.findViewById(R.id.grp_2button);
				grp.setVisibility(visibility);
				mVisibility = visibility;
			}
		}
	}

 /*
  * ダイアログキャンセルイベント
  */
	private void onDialogCancel()
	{
		Log.d(this.getClass().getSimpleName(), "onDialogCancel");
		// Reports the cancel before dismissing, while onButtonClick dismisses first and then
		// reports.
		mCallback.onClickButton(ID, DIALOG_CANCEL, null);
		dismiss();
	}

 /*
  * ボタンクリックイベント
  */
	private void onButtonClick(int button)
	{
		Log.d(this.getClass().getSimpleName(), "onButtonClick: button=" + button);
		// The dialog is already dismissed when the callback runs, so the callback may open another
		// dialog without this one on screen.
		dismiss();
		mCallback.onClickButton(ID, button, null);
	}

 /*
  * 属性保存イベント（オーバーライド）
  */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Log.d(this.getClass().getSimpleName(), "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// 回転時に退避する属性を設定
		{
			// Only the group and visibility are saved, and they go into AppData rather than
			// outState; kind and message come back from the fragment arguments.
			Bundle bundle = new Bundle();
			bundle.putInt("GROUP", mGroup);
			bundle.putInt("VISIBILITY", mVisibility);
			AppData appData = ((BaseActivity)getActivity()).getApp();
			appData.setBundle(bundle);
		}
	}

 /*
  * パラメータ取得
  */
	private void getParameter(Bundle savedInstanceState)
	{
		Log.d(this.getClass().getSimpleName(), "getParameter");
		// 引数からデータを取得
		Bundle bundle = getArguments();
		// The arguments must not be null. A missing KIND reads as 0, which is KIND_ERROR, and a
		// missing MESSAGE reads as null.
		mKind = bundle.getInt("KIND");
		mMessage = bundle.getString("MESSAGE");
		// 回転時に退避したデータを取得
		{
			AppData appData = ((BaseActivity)getActivity()).getApp();
			bundle = appData.getBundle();
			if (bundle != null) {
				mIsRotation = true;

				mGroup = bundle.getInt("GROUP");
				mVisibility = bundle.getInt("VISIBILITY");

				// Cleared after use so that a later, newly created dialog is not treated as a
				// rotation.
				appData.setBundle(null);
			}
		}
	}
}
