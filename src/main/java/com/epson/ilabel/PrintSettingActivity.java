/*
 * Shows and edits the print settings (label margin, tape cut, half cut, speed, copy count and
 * density), loading them from the shared m_App object in onCreate and writing them back in
 * saveStatus, which onPause calls and which also saves them to preferences. onActivityResult
 * writes the same settings back when the printer list returns, then shows the newly chosen
 * printer. Which toggles are enabled depends on the current printer's half-cut and speed
 * abilities. As a Printable, the screen lets Print run tape feed commands from it, and each
 * printer status it receives resizes the tapes to the loaded tape width.
 */
package com.epson.ilabel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.epson.ilabel.preference.PreferenceManager;
import com.epson.ilabel.printer.PrinterInformation;
import com.epson.ilabel.printer.PrinterStatus;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeManager;

public class PrintSettingActivity extends BaseActivity implements OnOffButtonCallback, Printable {

	enum BlankType {
		BlankType_Normal,	// 標準
		BlankType_Small,	// 最小
	};

	enum SpeedType {
		SpeedType_High,		// 高速印刷ON：ビットイメージ無効
		SpeedType_Low,		// 高速印刷OFF：ビットイメージ有効
	};

	/**
	 * Request code passed to startActivityForResult in showPrinterListView and matched in
	 * onActivityResult.
	 */
	private static final int ACTIVITY_RESULT_SELECTPRINTER = 1;	// プリンタlLISTの結果を受け取るためのフラグ
	private OnOffButton onoffBtnBlank, onoffBtnTapeCut, onoffBtnHalfCut, onoffBtnSpeed;

	private ImageView ivFeed, ivFeedCut;
	/**
	 * Whether the current printer supports half cut; set by updateButtonStatus and read by
	 * updateHalfCutButtonStatus to decide whether the half-cut toggle may be enabled.
	 */
	private Boolean halfCutFlag = true;

	// 印刷Countの設定用
	private TextView printCountText = null;  
	// 印刷Densityの設定用 
	private TextView printDensityText = null;
	private TextView tvPrinterName;

	// 印刷回数用ボタン
	private Button btnCountPlus;
	private Button btnCountMinus;

	// 印刷濃度用ボタン
	private Button densityPlusButton;
	private Button densityMinusButton;
	
	// 前回のプリンタ情報
	private PrinterInformation previousPrinter = null;
	/**
	 * Print helper made by the last feed command; handed to m_App on save so a recreated activity
	 * can reattach to it.
	 */
	private Print print = null; 
	/**
	 * Value passed to setResult whenever the settings are written back.
	 */
	private int resultCode = 0;    

	/**
	 * When false, dispatchKeyEvent swallows the back key.
	 */
	public boolean backKeyEnable = true;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_printsetting);
		// If the app has asked for all screens to close, view setup is skipped and the activity
		// just finishes.
		if(m_App.isRequireFinish()){
			finish();
		}else{
			getViewMember();
			setButtonOnClickListener();
			setContentViewItems();
			backKeyEnable = true;
		}
	}

	/**
	 * 画面内のViewの取得
	 */
	private void getViewMember() {
		tvPrinterName = (TextView)findViewById(R.id.tv_printername);
		onoffBtnBlank = (OnOffButton)findViewById(R.id.onoffbtn_blank);
		onoffBtnTapeCut = (OnOffButton)findViewById(R.id.onoffbtn_tapecut);
		// Only the tape-cut toggle registers a callback, so onOnClick and onOffClick react to it
		// alone.
		onoffBtnTapeCut.setCallback(this, 0);
		onoffBtnHalfCut = (OnOffButton)findViewById(R.id.onoffbtn_halfcut);
		onoffBtnSpeed = (OnOffButton)findViewById(R.id.onoffbtn_speed);
		printCountText = (TextView)findViewById(R.id.tv_pagesvalue);
		printDensityText = (TextView)findViewById(R.id.tv_densityvalue);

		ivFeed = (ImageView)findViewById(R.id.iv_tapefeed);
		ivFeedCut = (ImageView)findViewById(R.id.iv_tapefeedandcut);
	}

	/**
	 * Buttonのクリックイベント設定
	 */
	private void setButtonOnClickListener() {

		btnCountPlus = (Button)findViewById(R.id.btn_count_plus);
		btnCountPlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				btnPrintCount(1);
			}
		});

		btnCountMinus = (Button)findViewById(R.id.btn_count_minus);
		btnCountMinus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				btnPrintCount(-1);
			}
		});

		densityPlusButton = (Button)findViewById(R.id.btn_density_plus);
		densityPlusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				btnPrintDensity(1);
			}
		});

		densityMinusButton = (Button)findViewById(R.id.btn_density_minus);
		densityMinusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				btnPrintDensity(-1);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveStatus();
	}

	/**
	 * 画面のコントロールのセットアップ
	 */
	private void setContentViewItems() {

		onoffBtnBlank.setOnButtonText(getResources().getString(R.string.M_Standard));
		onoffBtnBlank.setOffButtonText(getResources().getString(R.string.M_Minimum));
		onoffBtnTapeCut.setOnButtonText(getResources().getString(R.string.TapeCut_On));
		onoffBtnTapeCut.setOffButtonText(getResources().getString(R.string.TapeCut_Off));
		onoffBtnHalfCut.setOnButtonText(getResources().getString(R.string.Half_Cut_On));
		onoffBtnHalfCut.setOffButtonText(getResources().getString(R.string.Half_Cut_Off));
		// The speed toggle's on side carries the Low_Speed_Off label, and its on state is the
		// value stored with setPrintSpeed(true).
		onoffBtnSpeed.setOnButtonText(getResources().getString(R.string.Low_Speed_Off));
		onoffBtnSpeed.setOffButtonText(getResources().getString(R.string.Low_Speed_On));

		onoffBtnBlank.setButtonWidth(80);
		onoffBtnTapeCut.setButtonWidth(80);
		onoffBtnHalfCut.setButtonWidth(80);
		onoffBtnSpeed.setButtonWidth(80);

		{
			//プリンタ初期設定
			PrinterInformation printer = m_App.getPrinter();
			previousPrinter = m_App.getPrinter();

			// プリンタ名の初期値セット
			if(printer != null){
				tvPrinterName.setText(Utility.removeEpsonString(printer.getName()));
			}

			//テープマージンセット
			boolean setBlankButtonOnFlag	= true;
			// The margin toggle defaults to on and is only switched off when a current tape exists
			// and its margin setting is 0.
			Tape currentTape = TapeManager.getInstance().getCurrentTape();
			if(currentTape != null){
				if(currentTape.getTapeMarginSetting() == 0){
					setBlankButtonOnFlag = false;
				}
			}
			onoffBtnBlank.setStateOn(setBlankButtonOnFlag);

			//テープカット設定値セット
			onoffBtnTapeCut.setStateOn(m_App.getTapeCutBooleanValue());

			//ハーフカット設定値セット
			boolean setHalfCutButtonOnFlag	= m_App.getHalfCutSetting();
			onoffBtnHalfCut.setStateOn(setHalfCutButtonOnFlag);

			//印刷速度設定値セット
			boolean setPrintSpeedButtonOnFlag = m_App.getPrintSpeed();
			onoffBtnSpeed.setStateOn(setPrintSpeedButtonOnFlag);

			//印刷回数設定値セット
			int copyCount = m_App.getCopyCount();
			printCountText.setText(String.valueOf(copyCount));
			//印刷濃度復元
			int printDensity = m_App.getPrintDensity();
			printDensityText.setText(String.valueOf(printDensity));
			//濃度ボタン状態復元
			setDensityButtonState(printDensity);

			// ボタンの有効化/無効化の状態を設定
			updateButtonStatus();
		}
	}

	/**
	 * 印刷回数設定
	 * @param inPrintCount　 (+1 or -1)
	 */
	private void btnPrintCount(final int inPrintCount) {
		// The displayed text is the only store of the count; it wraps within 1..99, e.g. 1 with -1
		// becomes 99, 99 with +1 becomes 1, and 5 with +1 becomes 6.
		int count = Integer.parseInt(printCountText.getText().toString());

		if((count == 1) && (inPrintCount == -1)){
			count = 99;
		}else if((count == 99) && (inPrintCount == 1)){
			count = 1;
		}else{
			count = count + inPrintCount;
		}
		printCountText.setText(String.valueOf(count));
	}

	/**
	 * 印刷濃度設定
	 * @param inPrintDensity　 (+1 or -1)
	 */
	private void btnPrintDensity(final int inPrintDensity) {
		int count = Integer.parseInt(printDensityText.getText().toString());

		// setDensityButtonState only disables buttons, so the opposite button is re-enabled here
		// when leaving a limit; e.g. at -3 pressing plus enables minus and shows -2, while 2 plus
		// 1 gives 3 and disables plus.
		if((count == -3) && (inPrintDensity == 1)){
			densityMinusButton.setEnabled(true);
		}else if((count == 3) && (inPrintDensity == -1)){
			densityPlusButton.setEnabled(true);
		}
		count = count + inPrintDensity;

		setDensityButtonState(count);

		printDensityText.setText(String.valueOf(count));
	}

	/**
	 * 印刷濃度ボタン表示状態設定
	 * @param value		設定濃度値
	 */
	private void setDensityButtonState(int value){
		// Never enables anything; re-enabling is left to btnPrintDensity.
		if(value <= -3) {
			densityMinusButton.setEnabled(false);
		}else if(value >= 3){
			densityPlusButton.setEnabled(false);
		}
	}

	/**
	 * 印刷機選択画面呼出
	 * @param v
	 */
	public void showPrinterListView(final View v) {
		// 前のプリンタ設定を保持する
		previousPrinter = m_App.getPrinter();

		// 一時的に設定値を退避します
		m_App.setHalfCutSetting(onoffBtnHalfCut.isStateOn());
		// Copies the current toggle states into m_App before the printer list opens, so they are
		// not lost while this screen is hidden.
		m_App.setPrintSpeed(onoffBtnSpeed.isStateOn());

		// プリンタ一覧画面を呼び出す
		Intent intent = new Intent(this, SelectPrinterListActivity.class);
		// 終了時処理
		startActivityForResult(intent, PrintSettingActivity.ACTIVITY_RESULT_SELECTPRINTER);
	}

	/**
	 * テープフィード
	 * @param v
	 */
	public void startTapeSend(final View v) {
		Log.d(getClass().getSimpleName(), "startTapeSend");
		// Each tap builds a new Print bound to this activity and replaces the previous one.
		print = new Print(this);
		print.doTapeFeed(null);
	}

	/**
	 * テープフィードアンドカット
	 * @param v
	 */
	public void startTapeSendCut(final View v) {
		Log.d(getClass().getSimpleName(), "doTapeSendCut");
		print = new Print(this);
		print.doTapeFeedAndCut(null);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Back key is usable again once control returns from the printer list.
		backKeyEnable = true;
		switch (requestCode) {
		case PrintSettingActivity.ACTIVITY_RESULT_SELECTPRINTER: {
			// On RESULT_OK this screen finishes, but the rest of the case still runs, so the
			// settings are still written to m_App.
			if (resultCode == Activity.RESULT_OK) {
				finish();
			}

			PrinterInformation printer = m_App.getPrinter();
			if(printer != null){
				tvPrinterName.setText(Utility.removeEpsonString(printer.getName()));
			}

			// Margin is 1 when the margin toggle is on; non-auto tapes shorter than 21 mm are then
			// lengthened to 21 mm, e.g. a 15 mm tape becomes 21 mm in both length and display
			// length, while auto tapes and margin 0 leave lengths unchanged.
			int tapeMargin = 0;
			if (onoffBtnBlank.isStateOn()) {
				tapeMargin = 1;
			}
			TapeManager tapeManager = TapeManager.getInstance();
			for(int i = 0; i < tapeManager.getTapeCount();i++){
				Tape tape = tapeManager.getTape(i);
				tape.setTapeMarginSetting(tapeMargin);
				if(tape.getIsTapeAuto() == false){
					if(tapeMargin == 1 && tape.getTapeLengthMM() < 21.0f){
						tape.setTapeLengthMM(21.0f);
						tape.setDisplayLength(21.0f);
					}
				}
			}
			m_App.setTapeMargin(tapeMargin);

			// Tape cut on is stored as 0 and off as 2.
			int tapeCut = onoffBtnTapeCut.isStateOn() ? 0 : 2;
			m_App.setTapeCutSetting(tapeCut);

			boolean setHalfCutButtonOnFlag	= onoffBtnHalfCut.isStateOn();
			m_App.setHalfCutSetting(setHalfCutButtonOnFlag);

			boolean setPrintSpeedButtonOnFlag = onoffBtnSpeed.isStateOn();
			m_App.setPrintSpeed(setPrintSpeedButtonOnFlag);

			// Copy count and density are read back from the displayed text, the only place they
			// are held while editing.
			int copyCount = Integer.parseInt(printCountText.getText().toString());
			m_App.setCopyCount(copyCount);

			int printDensity = Integer.parseInt(printDensityText.getText().toString());
			m_App.setPrintDensity(printDensity);

			m_App.setPrinting(false);

			//印刷設定
			m_App.setPrintSetting(false);
			// Same write-back as saveStatus, except that preferences are not saved here.
			setResult(this.resultCode);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		//BACKキーイベント
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// Back is swallowed while disabled; otherwise the activity finishes and the event
				// still goes on to the superclass.
				if(backKeyEnable == false){
					return true;
				}
				finish();	
			}
		}
		return super.dispatchKeyEvent(event); 
	}

	// ***************************************************************************
	// バックグラウンドで設定ヘルパー呼び出し    
	// ***************************************************************************
	private void saveStatus() {
		// 画面指定の内容を残す

		int tapeMargin = 0;
		// Applies the margin toggle to every tape with the same 21 mm minimum for non-auto tapes
		// as onActivityResult, then writes every setting to m_App.
		if (onoffBtnBlank.isStateOn()) {
			tapeMargin = 1;
		}
		TapeManager tapeManager = TapeManager.getInstance();
		for(int i = 0; i < tapeManager.getTapeCount();i++){
			Tape tape = tapeManager.getTape(i);
			tape.setTapeMarginSetting(tapeMargin);
			if(tape.getIsTapeAuto() == false){
				if(tapeMargin == 1 && tape.getTapeLengthMM() < 21.0f){
					tape.setTapeLengthMM(21.0f);
					tape.setDisplayLength(21.0f);
				}
			}
		}
		m_App.setTapeMargin(tapeMargin);

		int tapeCut = onoffBtnTapeCut.isStateOn() ? 0 : 2;
		m_App.setTapeCutSetting(tapeCut);

		boolean setHalfCutButtonOnFlag	= onoffBtnHalfCut.isStateOn();
		m_App.setHalfCutSetting(setHalfCutButtonOnFlag);

		boolean setPrintSpeedButtonOnFlag = onoffBtnSpeed.isStateOn();
		m_App.setPrintSpeed(setPrintSpeedButtonOnFlag);

		int copyCount = Integer.parseInt(printCountText.getText().toString());
		m_App.setCopyCount(copyCount);

		int printDensity = Integer.parseInt(printDensityText.getText().toString());
		m_App.setPrintDensity(printDensity);

		m_App.setPrinting(false);

		//印刷設定
		m_App.setPrintSetting(false);

		// Saves the settings now in m_App to preferences, so they outlive the process.
		PreferenceManager.savePreference(m_App, getApplicationContext());
		setResult(this.resultCode);
	}

	/**
	 * ボタンの有効化／無効化の状態を設定
	 */
	private void updateButtonStatus() {
		PrinterInformation printer = m_App.getPrinter();
		String printerName = null;

		if(printer != null){
			printerName = printer.getName();
		}

		// With no printer or no printer name, half cut is turned off and disabled, speed is forced
		// on and disabled, and the feed images switch to their disabled variants.
		if (printerName == null) {
			// プリンターが未接続の場合はハーフカット、速度は無効
			onoffBtnHalfCut.setStateOn(false);
			onoffBtnHalfCut.setEnabled(false);
			halfCutFlag = false;
			onoffBtnSpeed.setStateOn(true);
			onoffBtnSpeed.setEnabled(false);

			ivFeed.setImageResource(R.drawable.tape_feed_setting_d);
			ivFeedCut.setImageResource(R.drawable.tape_cut_setting_d);
		} else {
			// ハーフカット設定を復元します
			boolean setHalfCutButtonOnFlag	= m_App.getHalfCutSetting();
			onoffBtnHalfCut.setStateOn(setHalfCutButtonOnFlag);

			// 印刷速度も復元します
			boolean setPrintSpeedButtonOnFlag	= m_App.getPrintSpeed();
			onoffBtnSpeed.setStateOn(setPrintSpeedButtonOnFlag);

			// プリンタ情報より必要情報を抽出
			halfCutFlag	= printer.isHalfCut();
			boolean isFast = printer.isSlowSpeed();
			// When the printer reports isSlowSpeed() false, the speed toggle is forced on and,
			// through setEnabled below, also disabled.
			if (isFast == false) {
				onoffBtnSpeed.setStateOn(true);
			}

			// 前のプリンターが未選択の場合は速度設定をオンにする
			if (previousPrinter == null && printer != null) {
				onoffBtnSpeed.setStateOn(true);
			}
			onoffBtnSpeed.setEnabled(isFast);	// SLOWSPEED

			// Half-cut enablement also depends on whether tape cut is currently on.
			updateHalfCutButtonStatus(onoffBtnTapeCut.isStateOn());

			ivFeed.setImageResource(R.drawable.tape_feed_setting);
			ivFeedCut.setImageResource(R.drawable.tape_cut_setting);
		}
	}

	/**
	 * ハーフカットボタンの有効化／無効化の状態を設定
	 */
	private void updateHalfCutButtonStatus(boolean isTapeCut){
		// Half cut is turned off and disabled when tape cut is off, or when the printer lacks half
		// cut but the toggle is on; e.g. tape cut on, halfCutFlag false and toggle off reaches the
		// else branch and is only disabled.
		if(isTapeCut == false || (halfCutFlag != true && onoffBtnHalfCut.isStateOn()) ){
			onoffBtnHalfCut.setStateOn(false);
			onoffBtnHalfCut.setEnabled(false);
		}else{
			PrinterInformation printer = m_App.getPrinter();
			if (previousPrinter == null && printer != null) {
				// A printer newly chosen where none existed before turns half cut on by default.
				onoffBtnHalfCut.setStateOn(true);
			}
			onoffBtnHalfCut.setEnabled(halfCutFlag);
		}
	}


	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// These values are put back in onRestoreInstanceState, which runs after onCreate and so
		// overrides what was loaded from m_App.
		outState.putBoolean("BLANK_BUTTON", onoffBtnBlank.isStateOn());
		outState.putBoolean("TAPECUT_BUTTON", onoffBtnTapeCut.isStateOn());
		outState.putBoolean("HALFCUT_BUTTON", onoffBtnHalfCut.isStateOn());
		outState.putBoolean("SPEED_BUTTON", onoffBtnSpeed.isStateOn());
		outState.putInt("PRINT_COUNT", Integer.parseInt(printCountText.getText().toString()));
		outState.putInt("PRINT_DENSITY", Integer.parseInt(printDensityText.getText().toString()));

		// The Print helper outlives the activity through m_App so a recreated instance can pick it
		// up.
		m_App.setPrint(print);
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		onoffBtnBlank.setStateOn(savedInstanceState.getBoolean("BLANK_BUTTON"));
		onoffBtnTapeCut.setStateOn(savedInstanceState.getBoolean("TAPECUT_BUTTON"));
		onoffBtnHalfCut.setStateOn(savedInstanceState.getBoolean("HALFCUT_BUTTON"));
		onoffBtnSpeed.setStateOn(savedInstanceState.getBoolean("SPEED_BUTTON"));
		printCountText.setText("" + savedInstanceState.getInt("PRINT_COUNT"));
		printDensityText.setText("" + savedInstanceState.getInt("PRINT_DENSITY"));

		print = m_App.getPrint();
		if(print != null){
			// Points the surviving Print helper at this new activity instance.
			print.setActivity(this);
		}
	}

	@Override
	public void onOnClick(int id, Object tag) {
		// Tape cut switched on: half cut may be enabled if the printer supports it.
		updateHalfCutButtonStatus(true);
	}

	@Override
	public void onOffClick(int id, Object tag) {
		// Tape cut switched off: half cut is forced off and disabled.
		updateHalfCutButtonStatus(false);
	}

	@Override
	public void onGetPrinterStatus(PrinterStatus status) {
		Log.d(getClass().getSimpleName(), "onGetPrinterStatus");
		// Status is stored even when null; only the tape width update is skipped.
		m_App.setPrinterStatus(status);
		if(status == null){
			return;
		}

		// A converted width of 0 or less leaves the tapes unchanged; otherwise the current tape's
		// minimum width clamps the value, and that clamped value is applied to every tape, e.g.
		// width 6 with minimum 9 sets all tapes to 9.
		int tapeWidth = Utility.convertTapeWidthDefineToActualTapeWidth(status.getTapeWidth());
		if(tapeWidth > 0){
			TapeManager tapeManager = TapeManager.getInstance();
			Tape targetTape = tapeManager.getCurrentTape();
			if(targetTape != null){
				if(tapeWidth < targetTape.getTapeMiniWidth()){
					tapeWidth = targetTape.getTapeMiniWidth();
				}
				targetTape.setTapeWidthMM(tapeWidth);
			}
			for(Tape tmpTape : tapeManager.getTapeList()){
				tmpTape.setTapeWidthMM(tapeWidth);
			}
		}
	}

	@Override
	public ToolBar getToolBar() {
		// This screen has no toolbar, print data or preview, so these Printable methods return
		// empty results.
		return null;
	}

	@Override
	public void preparePrint() {
	}

	@Override
	public int preparePreview() {
		return 0;
	}

	@Override
	public boolean existPrintData() {
		return false;
	}

	@Override
	public void onPrintEnd() {
	}

}
