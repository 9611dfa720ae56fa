/*
 * Inflates a row of status, preview, print, app-link and print-setting buttons into a
 * LinearLayout, wires each button and its surrounding layout to the same handler, and widens the
 * row to the screen once at construction. Every click handler first takes the OnClickStopper lock,
 * then does nothing while a print is running or while the application object reports a preview,
 * mail or print-setting screen as open. The preview, app-link and print-setting handlers set their
 * matching flag before opening their screen. Button enabled states are recomputed through Handler
 * posts, asking the hosting activity through the Printable interface whether print data exists.
 */
package com.epson.ilabel;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import androidx.fragment.app.FragmentManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.epson.ilabel.printlog.PrintLog;
import com.epson.ilabel.printlog.PrintLogContainer;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.utility.OnClickStopper;

public class ToolBar extends LinearLayout implements DialogCallback {
	/**
	 * Set true when a print is started from this bar and cleared only through setPrinting; while
	 * true, every click handler returns without acting.
	 */
	private boolean isPrinting;
	private Print print;
	BaseActivity activity;
	/**
	 * Records that the status popup was opened because a print started, so a later call with from
	 * == 2 knows to open it again.
	 */
	private boolean displayStatusOnPrintStart;
	/**
	 * Created on the thread that builds the view, so posted runnables touch the buttons on that
	 * thread's looper.
	 */
	Handler handler = new Handler();

	private ImageButton btnStatus;
	private ImageButton btnPreview;
	private ImageButton btnPrint;
	private ImageButton btnAppCall;
	private ImageButton btnPrintSetting;
	private LinearLayout llStatus;
	private LinearLayout llPreview;
	private LinearLayout llAppCall;
	private LinearLayout llPrintSetting;

	private int screenWidthPixels;
	private int screenHeightPixels;

	/**
	 * Pixels added per share when the row is widened; zero when the screen is 480 pixels or less.
	 */
	private int marginUnit;

	public ToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflating with this as root attaches the layout's children directly to the toolbar.
		View rootView = LayoutInflater.from(context).inflate(R.layout.toolbar, this);
		getViewMember(rootView);
		// The context must be a BaseActivity or this cast throws; the steps below depend on
		// activity, so it is assigned before them.
		activity = (BaseActivity) getContext();

		// Screen dimensions must be read before adjustViewSize, which depends on them.
		getDisplayInfo();
		changeView();
		adjustViewSize(rootView);

		setButtonOnClickListener();
	}

	private void getViewMember(View rootView) {
		btnStatus = (ImageButton) rootView.findViewById(R.id.imgbtn_status);
		btnPreview = (ImageButton) rootView.findViewById(R.id.imgbtn_preview);
		btnPrint = (ImageButton) rootView.findViewById(R.id.imgbtn_print);
		btnAppCall = (ImageButton) rootView.findViewById(R.id.imgbtn_appcall);
		btnPrintSetting = (ImageButton) rootView.findViewById(R.id.imgbtn_printsetting);
		llStatus = (LinearLayout) rootView.findViewById(R.id.ll_status);
		llPreview = (LinearLayout) rootView.findViewById(R.id.ll_preview);
		llAppCall = (LinearLayout) rootView.findViewById(R.id.ll_appcall);
		llPrintSetting = (LinearLayout) rootView.findViewById(R.id.ll_printsetting);
	}

	private void changeView() {
		// Only a default; later data checks may disable the app-link button again.
		setEnabledBtnAppCall(true);

		// プリンタステータスが未取得なら、プリントボタンを押せなくする
		if (activity.m_App.getPrinterStatus() == null) {
			setEnablePrintButton(false);
		}
	}

	private void setEnabledBtnAppCall(boolean isEnabled) {
		if (activity instanceof BarCodeActivity ||
			activity instanceof QRCodeActivity ||
			activity instanceof TimeStampActivity) {
			// バーコード、QR、時刻スタンプの時はApp連携アイコンは非活性
			btnAppCall.setEnabled(false);
			// Clearing the bitmap hides the icon as well as disabling it.
			btnAppCall.setImageBitmap(null);
			llAppCall.setEnabled(false);
		}
		else {
			// For every other activity the argument decides both the button and its surrounding
			// layout.
			btnAppCall.setEnabled(isEnabled);
			llAppCall.setEnabled(isEnabled);
		}
	}

	private void setButtonOnClickListener() {
		// Each button and its enclosing layout share one handler, so tapping either area has the
		// same effect.
		btnStatus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnStatusOnClick(0);
			}
		});
		llStatus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnStatusOnClick(0);
			}
		});
		btnPreview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnPreviewOnClick();
			}
		});
		llPreview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnPreviewOnClick();
			}
		});
		btnPrint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnPrintOnClick();
			}
		});
		btnAppCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnAppCallOnClick();
			}
		});
		llAppCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnAppCallOnClick();
			}
		});
		btnPrintSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnPrintSettingOnClick();
			}
		});
		llPrintSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnPrintSettingOnClick();
			}
		});
	}

	/**
	 * from selects the mode: 0 opens the popup unconditionally; 1 opens it only if it is not
	 * already shown and records that in displayStatusOnPrintStart; 2 opens it only if that flag is
	 * set, then clears it. Any other value behaves like 0.
	 */
	public void btnStatusOnClick(int from) {
		// If the lock cannot be taken, another click is in progress and this one is dropped; every
		// exit below releases the lock.
		if (!OnClickStopper.lock(this)) {
			return;
		}
		boolean isDialogPreview = activity.m_App.getPreview();
		boolean isDialogMail = activity.m_App.getMail();
		boolean isDialogPrintSetting = activity.m_App.getPrintSetting();
		// Refuses while printing or while any of the three screens is flagged open in the
		// application object.
		if (isPrinting || isDialogPreview || isDialogMail || isDialogPrintSetting) {
			OnClickStopper.unlock();
			return;
		}

		StatusDisplay sd = (StatusDisplay)activity.findViewById(R.id.popup);
		if(from == 1){
			// The popup is already visible, so the flag is cleared and nothing is reopened.
			if (sd.isStatusDisplayed) {
				displayStatusOnPrintStart = false;
				OnClickStopper.unlock();
				return;
			} else {
				displayStatusOnPrintStart = true;
			}
		} else if(from == 2){
			if (!displayStatusOnPrintStart) {
				OnClickStopper.unlock();
				return;
			} else {
				displayStatusOnPrintStart = false;
			}
		}
		sd.dispPopup(activity);
		OnClickStopper.unlock();
	}

	private void btnPreviewOnClick() {
		if (!OnClickStopper.lock(this)) {
			return;
		}
		boolean isDialogPreview = activity.m_App.getPreview();
		boolean isDialogMail = activity.m_App.getMail();
		boolean isDialogPrintSetting = activity.m_App.getPrintSetting();
		if (isPrinting || isDialogPreview || isDialogMail || isDialogPrintSetting) {
			OnClickStopper.unlock();
			return;
		}
		// Marks the preview as open before launching it, so further clicks are blocked until
		// something clears the flag.
		activity.m_App.setPreview(true);

		// MainActivity always sends the fixed key 100; other activities must implement Printable
		// and return their own key.
		int iPreviewKey = 100;
		// MainActivity以外はpreparePreview()でプレビューキーを取得する
		if (!(activity instanceof MainActivity)) {
			iPreviewKey =((Printable) activity).preparePreview();
		}

		Intent intent = new Intent(activity, PreviewActivity.class);
		intent.putExtra("PREVIEW_KEY", iPreviewKey);
		// Request code 9 is passed unchanged to the activity's result handling.
		activity.startActivityForResult(intent, 9);
		OnClickStopper.unlock();
	}

	private void btnPrintOnClick() {
		if (!OnClickStopper.lock(this)) {
			return;
		}
		boolean isDialogPreview = activity.m_App.getPreview();
		boolean isDialogMail = activity.m_App.getMail();
		boolean isDialogPrintSetting = activity.m_App.getPrintSetting();
		if (isPrinting || isDialogPreview || isDialogMail || isDialogPrintSetting) {
			OnClickStopper.unlock();
			return;
		}

		((Printable) activity).preparePrint();
		// Mode 1: shows the status popup only if it is not already displayed.
		btnStatusOnClick(1);

		TapeManager tapeManager = TapeManager.getInstance();
		Tape tape = tapeManager.getCurrentTape();
		// PrintLog
		if(null != tape.getTemplateFileName() && 1 == tapeManager.getTapeCount()){
			PrintLog printLog = new PrintLog(activity, activity.m_App, new PrintLogContainer(tape, tape.getTemplateType()));
		}

		// Set before doPrint so any click arriving during the print is refused.
		isPrinting = true;
		print = new Print(activity);
		print.doPrint((Printable) activity);
		OnClickStopper.unlock();
	}

	// アプリ連携ボタンのクリック処理
	private void btnAppCallOnClick() {
		if (!OnClickStopper.lock(this)) {
			return;
		}
		boolean isDialogPreview = activity.m_App.getPreview();
		boolean isDialogMail = activity.m_App.getMail();
		boolean isDialogPrintSetting = activity.m_App.getPrintSetting();
		if (isPrinting || isDialogPreview || isDialogMail || isDialogPrintSetting) {
			OnClickStopper.unlock();
			return;
		}

		// The mail flag blocks other toolbar actions while the app-link dialog is shown.
		activity.m_App.setMail(true);
		FragmentManager fm = activity.getSupportFragmentManager();
		AppCallDialog appCallDialog = new AppCallDialog();
		// The dialog reports back to the activity with request code 9.
		appCallDialog.setDialogCallback(activity, 9);
		appCallDialog.show(fm, "dialog");
		OnClickStopper.unlock();
	}

	private void btnPrintSettingOnClick() {
		if (!OnClickStopper.lock(this)) {
			return;
		}
		boolean isDialogPreview = activity.m_App.getPreview();
		boolean isDialogMail = activity.m_App.getMail();
		boolean isDialogPrintSetting = activity.m_App.getPrintSetting();
		if (isPrinting || isDialogPreview || isDialogMail || isDialogPrintSetting) {
			OnClickStopper.unlock();
			return;
		}
		// Blocks other toolbar actions until the flag is cleared after the settings screen.
		activity.m_App.setPrintSetting(true);

		// 現在のマージン設定を保持しておく
		activity.getApp().setPreviousMargin(TapeManager.getInstance().getCurrentTape().getTapeMarginSetting());

		Intent intent = new Intent(activity, PrintSettingActivity.class);
		// Request code 10 is passed unchanged to the activity's result handling.
		activity.startActivityForResult(intent, 10);
		OnClickStopper.unlock();
	}

	@Override
	public void onDialogOK(int nResult, Object obj) {
		// Releases the click lock when a dialog confirms.
		OnClickStopper.unlock();
	}

	/**
	 * プリントボタンの使用可・不可を設定します。<br>
	 * 
	 * @param isEnable
	 *            true または false
	 */
	public void setEnablePrintButton(final boolean isEnable) {
		// Posting with a 1 ms delay defers the change to a later message, so calls made during
		// construction or focus handling take effect afterward, in the order posted.
		handler.postDelayed(new Runnable() {
			public void run() { btnPrint.setEnabled(isEnable); }
		}, 1);
	}

	/**
	 * 印刷すべきデータの有無に応じて、プレビューボタン、プリントボタン、アプリ連携ボタンの使用可・不可を設定します。<br>
	 * 
	 * @param isExist
	 *            true または false
	 */
	public void changeButtonStatusByPrintDataExist(final boolean isExist) {
		handler.postDelayed(new Runnable() {
			public void run() {
				if (isExist) { // 印刷すべきデータが存在する

					// プレビュー
					if (null != btnPreview) {
						btnPreview.setEnabled(true);
						llPreview.setEnabled(true);

					}

					// プリント
					if ((null != activity.m_App.getPrinterStatus()) && (null != btnPrint)) {
						btnPrint.setEnabled(true);
					}

					// アプリ連携
					if (null != btnAppCall) {
						setEnabledBtnAppCall(true);
					}

				} else { // 印刷すべきデータが存在しない

					// プレビュー
					if (null != btnPreview) {
						btnPreview.setEnabled(false);
						llPreview.setEnabled(false);
					}

					// プリント
					if (null != btnPrint) {
						btnPrint.setEnabled(false);
					}
					// アプリ連携
					if (null != btnAppCall) {
						setEnabledBtnAppCall(false);
					}
				}
			}
		}, 1);
	}

	/**
	 * judgePrintDataExist()の結果に応じて、プレビューボタン、プリントボタン、アプリ連携ボタンの使用可・不可を設定します。<br>
	 */
	public void checkPrintDataExist() {
		// Posted after any setEnablePrintButton call made in the same pass, so its print-button
		// decision is applied last.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (judgePrintDataExist()) { // 印刷すべきデータが存在する

					// プレビュー : 使用可
					if (null != btnPreview) {
						btnPreview.setEnabled(true);
						llPreview.setEnabled(true);
					}

					// プリント : プリンタとプリンタステータスがある場合のみ使用可
					if ((null != activity.m_App.getPrinterStatus()) && ((null != activity.m_App.getPrinter()))) {
						if (null != btnPrint) btnPrint.setEnabled(true);
					} else {
						if (null != btnPrint) btnPrint.setEnabled(false);
					}

					// アプリ連携
					if (null != btnAppCall) {
						setEnabledBtnAppCall(true);
					}

				} else { // 印刷すべきデータが存在しない

					// プレビュー : 使用不可
					if (null != btnPreview) {
						btnPreview.setEnabled(false);
						llPreview.setEnabled(false);
					}

					// プリント : 使用不可
					if (null != btnPrint) {
						btnPrint.setEnabled(false);
					}

					// アプリ連携
					if (null != btnAppCall) {
						// With no data in the current tape, MainActivity may still enable app-link
						// if any printable tape exists; other activities always disable it.
						if (activity instanceof MainActivity) {
							if (((MainActivity) activity).isPrintableTapeExist()) {
								// 印刷対象テープが1つでもあった場合のみ有効
								setEnabledBtnAppCall(true);
							}
							else {
								setEnabledBtnAppCall(false);
							}
						}
						else {
							setEnabledBtnAppCall(false);
						}
					}

				}
			}
		}, 1);
	}

	/**
	 * 現在選択されたテープに印刷すべきデータがあるかチェックします。<br>
	 * 
	 * @return true 印刷すべきデータあり　または　false 印刷すべきデータなし
	 */
	public boolean judgePrintDataExist() {
		// Requires the activity to implement Printable; the answer comes entirely from
		// existPrintData.
		return ((Printable) activity).existPrintData();
	}

	private void getDisplayInfo() {
		WindowManager windowManager = activity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// Read once during construction; later rotation does not update these fields.
		display.getMetrics(displayMetrics);
		screenWidthPixels = displayMetrics.widthPixels;
		screenHeightPixels = displayMetrics.heightPixels;
	}

	/**
	 * ウィンドウのフォーカス変更時に、各ボタンの使用可・不可を設定し直します。<br>
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// プリントボタンの制御
		if ((null != activity.m_App.getPrinter()) && (null != activity.m_App.getPrinterStatus())) {
			if (judgePrintDataExist()) {
				setEnablePrintButton(true);
			} else {
				setEnablePrintButton(false);
			}
		} else {
			// プリンタが未設定の場合は、プリントボタンは使用不可
			setEnablePrintButton(false);
		}

		// プレビューボタンとアプリ連携ボタンの制御
		checkPrintDataExist();

		super.onWindowFocusChanged(hasFocus);
	}

	private void adjustViewSize(View rootView) {
		LinearLayout llCenter = (LinearLayout) rootView.findViewById(R.id.ll_center);
		int screenMinLength;

		// Picks the dimension that runs along the row: the shorter side in portrait, the longer in
		// landscape. For 720x1280, both orientations yield 720 in portrait and 1280 in landscape.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { // 縦向き
			if (screenHeightPixels > screenWidthPixels) {
				screenMinLength = screenWidthPixels;
			} else {
				screenMinLength = screenHeightPixels;
			}
		} else { // 横向き
			if (screenHeightPixels > screenWidthPixels) {
				screenMinLength = screenHeightPixels;
			} else {
				screenMinLength = screenWidthPixels;
			}
		}

		LinearLayout.LayoutParams paramsll = (LinearLayout.LayoutParams) llCenter.getLayoutParams();
		int marginLength = 0;
		// 480以下の場合はlayout.xmlのサイズのままとし、計算処理をしない
		if (screenMinLength > 480) {
			// The extra space beyond the layout's center width; for example 720 - 400 = 320.
			marginLength = screenMinLength - paramsll.width;
		}
		// Eight shares: four to the center and one to each of four margin views. With 320, each
		// share is 40, so the center grows by 160 and each margin by 40, using all 720 pixels.
		// Integer division drops up to 7 pixels.
		marginUnit = marginLength / 8; // 中央に4単位、各マージンに1単位ずつ配分する。

		paramsll.width += marginUnit * 4;
		llCenter.setLayoutParams(paramsll);

		// 各マージンに1単位ずつ加算する。
		View view = (View) rootView.findViewById(R.id.v_margin_2);
		LinearLayout.LayoutParams paramsv = (LinearLayout.LayoutParams) view.getLayoutParams();
		// The margin views are widened in place; the new widths take effect when those views are
		// laid out.
		paramsv.width += (marginUnit);

		view = (View) rootView.findViewById(R.id.v_margin_3);
		paramsv = (LinearLayout.LayoutParams) view.getLayoutParams();
		paramsv.width += (marginUnit);

		view = (View) rootView.findViewById(R.id.v_margin_4);
		paramsv = (LinearLayout.LayoutParams) view.getLayoutParams();
		paramsv.width += (marginUnit);

		view = (View) rootView.findViewById(R.id.v_margin_5);
		paramsv = (LinearLayout.LayoutParams) view.getLayoutParams();
		paramsv.width += (marginUnit);
	}

	public boolean isPrinting() {
		return isPrinting;
	}

	/**
	 * The only way to clear the printing flag, so the click handlers work again after a print.
	 */
	public void setPrinting(boolean isPrinting) {
		this.isPrinting = isPrinting;
	}

	public Print getPrint() {
		return print;
	}

	public void setPrint(Print print) {
		this.print = print;
	}

	public boolean isDisplayStatusOnPrintStart() {
		return displayStatusOnPrintStart;
	}

	public void setDisplayStatusOnPrintStart(boolean displayStatusOnPrintStart) {
		this.displayStatusOnPrintStart = displayStatusOnPrintStart;
	}

}
