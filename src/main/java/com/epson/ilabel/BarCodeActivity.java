/*
 * Lets the user type text for one of eight barcode symbologies, checks it as it is typed, draws a
 * live preview bitmap, and then either writes the result into the current tape's barcode item or,
 * in dashboard mode, builds a temporary tape for printing and preview. setLayout reads the
 * symbology from the launching intent and installs a BarcodeFilter and a TextWatcher on the
 * editor. Each accepted change calls createBarCodeImage, whose bitmap mBarCodeImage is the shared
 * state read by Done, print preparation and existPrintData. The preview can only be drawn once the
 * image view has a height, so onWindowFocusChanged redraws it and onStop releases it. In dashboard
 * mode the tape list is cloned on entry and restored on Back.
 */
package com.epson.ilabel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.epson.ilabel.printer.PrinterStatus;
import com.epson.ilabel.tape.BarcodeItem;
import com.epson.ilabel.tape.CodeItem;
import com.epson.ilabel.tape.QRCodeItem;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeItem;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.tape.util.TapeUtil;
import com.epson.lwprint.sdk.LWPrintBarcode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class BarCodeActivity extends BaseActivity implements DialogCallback, Printable {

	/** Temporary tape used for printing and preview */
	private Tape tmpTape = null;

	/**
	 * Shown only for NW-7; the label mirrors startCharacter and is refreshed in onDialogOK and on
	 * window focus.
	 */
	private Button btnStartCharacter;
	private Button btnStopCharacter;
	/**
	 * Request ids passed to the dialogs and matched in onDialogOK; DIALOG_INPUT_ERROR is also used
	 * by the BarcodeFilter dialogs.
	 */
	private static final int DIALOG_START_CHARACTER = 0;
	private static final int DIALOG_STOP_CHARACTER = 1;
	private static final int DIALOG_INPUT_ERROR = 2;

	/**
	 * m_edit holds the barcode text; m_edit2 only receives focus in areaOnClick so that m_edit
	 * loses it.
	 */
	private EditText m_edit;
	private EditText m_edit2;

	private CheckBox mCheckBoxDigit;
	private CheckBox mCheckBoxText;

	private ImageView mImageViewBarCode;

	/**
	 * Last text passed to createBarCodeImage; it is updated even when no bitmap could be drawn,
	 * and Done and print preparation read it.
	 */
	private String mBarCodeText;

	/**
	 * Current preview bitmap, or null when none has been drawn or after onStop/onDestroy recycled
	 * it; a non-null value is the precondition for writing barcode data to a tape.
	 */
	private Bitmap mBarCodeImage;
	/**
	 * Toggle used by the TextWatcher so that a mismatching change only trims the last character on
	 * every other call; see afterTextChanged.
	 */
	private boolean checkM_edit;


	/**
	 * Symbology index 0..7 from the intent (0 Code39, 1 Code128, 2 ITF, 3 NW-7, 4 UPC-A, 5 UPC-E,
	 * 6 EAN8, 7 EAN13); indexes 0..3 accept variable length, 4..7 need exactly mInputMaxLength
	 * digits.
	 */
	private int mBarcodeType;

	/**
	 * Regex for the selected symbology, used with String.matches, so the whole text must consist
	 * of allowed characters and the empty string never matches.
	 */
	private String mInputStr;
	private Integer mInputMaxLength;

	/**
	 * Digit counts for the fixed-length symbologies and the upper limit for the variable ones; the
	 * check digit is not typed, which is why for example EAN13 takes 12.
	 */
	private static final Integer INPUT_MAX_JAN8 = 7;
	private static final Integer INPUT_MAX_JAN13 = 12;
	private static final Integer INPUT_MAX_CODE39 = 128;
	private static final Integer INPUT_MAX_CODE128 = 128;
	private static final Integer INPUT_MAX_ITF = 128;
	private static final Integer INPUT_MAX_NW7 = 128;
	private static final Integer INPUT_MAX_UPCA = 11;
	private static final Integer INPUT_MAX_UPCE = 6;

	/**
	 * Code39: digits, upper-case letters, . $ / + % - and whitespace; NW-7: digits and . $ / + :
	 * -; ITF and the UPC/EAN types: digits only.
	 */
	private static final String INPUT_CODE39 = "[0-9A-Z.$/+%\\-\\s]+$";
	private static final String INPUT_CODE128 = "[0-9a-zA-Z!@#$%^&*()=+\\[\\]{};:'\",.<>/?|\\-\\\\\\s_~]+$";
	private static final String INPUT_NW7 = "[0-9.$/+:\\-]+$";
	private static final String INPUT_ONLY_NUMBER = "[0-9]+$";

	/** List of options on start character spinner */
	private ArrayList<String> startCharacterList;
	/** List of options on stop character spinner */
	private ArrayList<String> stopCharacterList;

	/** Options on start character spinner */
	private String startCharacter;
	/** Options on stop character spinner */
	private String stopCharacter;

	private DisplayMetrics mDisplayMetrics;
	private NormalAlertDialog mInputErrorDialog;

	/**
	 * Library barcode type matching mBarcodeType, passed to LWPrintBarcode.makeCode and compared
	 * for the NW-7 special cases.
	 */
	private LWPrintBarcode.Type mBarCodeType;

	// Layout Elements
	private LinearLayout mAreaCheckDigit;
	private LinearLayout mAreaStartSpinner;
	private LinearLayout mAreaStopSpinner;
	private String strTitle = "";
	/**
	 * True when launched from the dashboard (intent extra); enables the toolbar, tape
	 * backup/restore and the print path of Done.
	 */
	private boolean isDash;
	/**
	 * Set when onCreate finishes at once, so onDestroy skips cleanup of views that were never
	 * looked up.
	 */
	private boolean isDestroySkip;
	private boolean isFirstDisp = false;
	/**
	 * True when onResume found a print in progress; makes onWindowFocusChanged, rather than
	 * onPrintEnd, issue the follow-up status call.
	 */
	private boolean isStatusDisplayOnResumePrinting;
	private ToolBar toolbar;

	/**
	 * Clones of every tape and the current index taken in onCreate (dashboard mode only); Back
	 * restores them.
	 */
	private ArrayList<Tape> backupList = null;
	private int backupPosition = 0;

	private Handler handler = new Handler();

	/**
	 * 0 when no error dialog is showing; 1 after a BarcodeFilter dialog, 2 after the digit error
	 * dialog. Every dialog-showing method returns early unless it is 0, so at most one error
	 * dialog is shown at a time.
	 */
	private int isErrDlgVisible = 0;
	/**
	 * Whether the editor had focus when state was saved; when true, each focus change posts
	 * showKeyBoardDelay to raise the soft keyboard.
	 */
	private boolean bEditFocus = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bar_code);
		// When the application asks every screen to close, the activity finishes right away and
		// flags onDestroy to skip the cleanup below.
		if(m_App.isRequireFinish()){
			isDestroySkip = true;
			finish();
		}else{
			m_edit = (EditText) findViewById(R.id.etdit_text);
			m_edit2 = (EditText) findViewById(R.id.etdit_text2);
			mCheckBoxDigit = (CheckBox)findViewById(R.id.check_digit);
			mImageViewBarCode =  (ImageView) findViewById(R.id.imageview_barcode);
			btnStartCharacter = (Button) findViewById(R.id.btn_start_character);
			btnStopCharacter = (Button) findViewById(R.id.btn_stop_character);
			mCheckBoxText = (CheckBox)findViewById(R.id.check_showtext);

			checkM_edit = true;
			isErrDlgVisible = 0;

			Intent intent = getIntent();

			isDash = intent.getBooleanExtra(getString(R.string.call_dashboard), false);
			toolbar = (ToolBar) findViewById(R.id.toolbar);
			if(!isDash){
				toolbar.setVisibility(View.INVISIBLE);
			}else{
				((DushBoardActivity)m_App.getSourceActivity()).setMoveActivity(this);

				TapeManager tapeManager = TapeManager.getInstance();
				ArrayList<Tape> tapeList = tapeManager.getTapeList();
				// Back up tapes
				backupList = new ArrayList<Tape>();
				// Clones are stored so that edits made while this screen builds temporary tapes do
				// not change the copies restored on Back.
				for(Tape tape : tapeList) {
					backupList.add(tape.clone());
				}
				backupPosition = tapeManager.getCurrentPosition();
			}

			// Receive barcodetext from other application
			this.mBarCodeText = intent.getStringExtra("BARCODETEXT");
			// Removing the extra keeps a recreated activity from reading the same external text
			// again.
			intent.removeExtra("BARCODETEXT");
			isExternal = intent.getBooleanExtra(getString(R.string.call_external), false);

			// setLayout must run before setText so the text passes through the BarcodeFilter;
			// TextView applies its input filters to setText, which is how over-long external text
			// triggers the length dialog.
			setLayout();
			m_edit.setText(this.mBarCodeText);

			// Saved check-digit, start/stop and show-text settings are only loaded when editing
			// existing text from within the app, not for text handed in from another application.
			if(!isExternal) {
				if(this.mBarCodeText != null) {
					if(this.mBarCodeText.length() > 0) {
						getSetting();
					}
				}
			}

			intent.removeExtra(getString(R.string.call_external));

			setButtonOnClickListener();
			// Listeners are attached after the initial setText, so loading the initial text does
			// not fire afterTextChanged; the first preview is drawn in onWindowFocusChanged
			// instead.
			setTextChangedListener();
			setCheckBoxChangedListener();
			// Must follow getSetting so that saved start/stop characters are kept and only missing
			// ones default to the first list entry.
			characterDisplay();

			this.mDisplayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		isStatusDisplayOnResumePrinting = false;
		if(m_App.isStatusDisplay()
				&& m_App.getStatusDisplayActivityName().equals(this.getClass().getName())) {
			toolbar.btnStatusOnClick(0);
		}

		if(m_App.isPrinting()) {
			toolbar.btnStatusOnClick(1);
			isStatusDisplayOnResumePrinting = true;
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if(hasFocus && m_edit == getCurrentFocus() && !isFirstDisp) {
			isFirstDisp = true;
		}
		// The keyboard is requested 10 ms later through showKeyBoardDelay rather than at once.
		if (bEditFocus) {
			final Handler handler = new Handler();
			handler.postDelayed(showKeyBoardDelay, 10);
		}

		if(isDash && hasFocus){
			// In dashboard landscape the scroll area height is computed by hand: screen height
			// minus a 25 dp status bar estimate minus both toolbars. Example: 1080 px at density
			// 2.0 with a 120 px bottom bar and a 100 px toolbar gives 1080 - 50 - 120 - 100 = 810
			// px.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				/* Screen height */
				int allHeight = mDisplayMetrics.heightPixels;

				/* status bar height */
	            int statusBarHeight = (int)Math.ceil(25 * getResources().getDisplayMetrics().density);

	            /* Get height of bottom tool bar */
				LinearLayout navigation = (LinearLayout) findViewById(R.id.navigation);
	            int nHeight = navigation.getHeight();

	            /* Get height of top tool bar */
	            int tbHeight = toolbar.getHeight();

	            /* height of scroll */
	            int scrollHeight = allHeight - statusBarHeight - nHeight - tbHeight;

	            ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
	            scroll.setLayoutParams(new LinearLayout.LayoutParams
		       	      (LinearLayout.LayoutParams.MATCH_PARENT, scrollHeight));
			}
		}

		// The preview is redrawn here because createBarCodeImage draws nothing while the image
		// view height is 0 (before layout) and onStop recycles the bitmap; fixed-length types are
		// only drawn once all digits are present.
		if(hasFocus) {
			switch(mBarcodeType) {
			case 0:
			case 1:
			case 2:
			case 3:
				btnStartCharacter.setText(startCharacter);
				btnStopCharacter.setText(stopCharacter);
				if(m_edit.length() > 0) {
					createBarCodeImage(mBarCodeText);
				}
				break;

			case 4:
			case 5:
			case 6:
			case 7:
				if (m_edit.length() == mInputMaxLength) {
					createBarCodeImage(mBarCodeText);
				}
				// For EAN13 the check-digit box is cleared; that change fires onCheckDigitChecked,
				// which redraws an existing preview.
				if(mBarcodeType == 7) {
					mCheckBoxDigit.setChecked(false);
				}
				break;
			}

			if(isDash){
				toolbar.checkPrintDataExist();
			}
		}

		if (hasFocus) {
			if (isStatusDisplayOnResumePrinting) {
				toolbar.btnStatusOnClick(2);
				isStatusDisplayOnResumePrinting = false;
			}
			m_App.setStatusDisplay(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// While printing, Back neither calls super nor returns true, so this activity does not
			// finish.
			if (!toolbar.isPrinting()) {
				if(isDash) {
					Tape ctape =TapeManager.getInstance().getCurrentTape();

					// The margin of the tape currently shown (default 1 when there is none) is
					// copied onto every restored tape, so a margin change made here survives Back.
					int tapeMargin = 1;
					if (ctape != null) {
						tapeMargin = ctape.getTapeMarginSetting();
					}

					// Restore the backed up tapes
					TapeManager tapeManager = TapeManager.getInstance();
					if(backupList != null){
						tapeManager.removeAllTape();
						for(Tape tape : backupList) {
							tape.setTapeMarginSetting(tapeMargin);
							tapeManager.addTapeObject(tape);
						}
						// backupPosition is assumed to be a valid index into backupList, since it
						// was read from the same list in onCreate.
						tapeManager.setCurrentTape(backupList.get(backupPosition));
					}
					finish();
				}
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Loads check digit, start/stop characters and show-text from the tape's barcode item: item
	 * "CTID-3" for layout type 0, otherwise the selected item among the top frame's children. The
	 * item is cast to BarcodeItem without a type check.
	 */
	private void getSetting() {
		TapeManager tapeManager = TapeManager.getInstance();
		Tape tape = tapeManager.getCurrentTape();

		TapeItem tapeItem;
		if(tape.getLayoutType() == 0){
			tapeItem = tape.getTapeItemWithID("CTID-3");
		} else {
			tapeItem = tape.getTapeItemWithID(tape.getSelectedItemID(),tape.getTopFrameItem().getChildItem());
		}
		BarcodeItem barcodeItem = (BarcodeItem) tapeItem;

		mCheckBoxDigit.setChecked(barcodeItem.isCheckDigit());

		startCharacter = barcodeItem.getStartCharacter();
		stopCharacter = barcodeItem.getStopCharacter();
		mCheckBoxText.setChecked(barcodeItem.getShowText());
	}

	/**
	 * Builds the four start/stop options from string resources and defaults either selection to
	 * the first entry only when nothing was loaded or restored.
	 */
	private void characterDisplay() {
		this.startCharacterList = new ArrayList<String>();
		startCharacterList.add(getString(R.string.item_char_a));
		startCharacterList.add(getString(R.string.item_char_b));
		startCharacterList.add(getString(R.string.item_char_c));
		startCharacterList.add(getString(R.string.item_char_d));
		if (startCharacter == null) {
			startCharacter = startCharacterList.get(0);
		}

		this.stopCharacterList = new ArrayList<String>();
		stopCharacterList.add(getString(R.string.item_char_a));
		stopCharacterList.add(getString(R.string.item_char_b));
		stopCharacterList.add(getString(R.string.item_char_c));
		stopCharacterList.add(getString(R.string.item_char_d));
		if (stopCharacter == null) {
			stopCharacter = stopCharacterList.get(0);
		}
	}

	/**
	 * Shows a non-cancelable error dialog without an OK button; its callback id DIALOG_INPUT_ERROR
	 * resets isErrDlgVisible to 0 in onDialogOK.
	 */
	private void createDigitErrorDialog(String digitErrorMsg)
	{
		if (this.isErrDlgVisible == 0) {

			FragmentManager fm = getSupportFragmentManager();
			Bundle args = new Bundle();
			args.putString("TITLE", this.getString(R.string.QR_Error_));
			args.putString("MESSAGE", digitErrorMsg);

			mInputErrorDialog = new NormalAlertDialog();
			mInputErrorDialog.setArguments(args);
			mInputErrorDialog.setOkButtonDisplay(false);
			mInputErrorDialog.setDialogCallback(this, DIALOG_INPUT_ERROR);
			mInputErrorDialog.setCancelable(false);
			mInputErrorDialog.show(fm, "dialog");

			this.isErrDlgVisible = 2;
		}
	}

	private void setButtonOnClickListener() {

		LinearLayout llDone = (LinearLayout) findViewById(R.id.ll_done);
		llDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnDoneOnClick();
			}
		});

		Button btnDone = (Button) findViewById(R.id.btn_done);
		btnDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnDoneOnClick();
			}
		});

		btnStartCharacter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnStartCharacterOnClick();
			}
		});

		btnStopCharacter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnStopCharacterOnClick();
			}
		});

		LinearLayout Area = (LinearLayout) findViewById(R.id.click_area0);
		Area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				areaOnClick();
			}
		});

		LinearLayout Area1 = (LinearLayout) findViewById(R.id.click_area1);
		Area1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				areaOnClick();
			}
		});
		LinearLayout Area2 = (LinearLayout) findViewById(R.id.click_area2);
		Area2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				areaOnClick();
			}
		});
		LinearLayout Area3 = (LinearLayout) findViewById(R.id.click_area3);
		Area3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				areaOnClick();
			}
		});
		LinearLayout Area4 = (LinearLayout) findViewById(R.id.click_area4);
		Area4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				areaOnClick();
			}
		});
		LinearLayout Area5 = (LinearLayout) findViewById(R.id.click_area5);
		Area5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				areaOnClick();
			}
		});

		// Any touch on the scroll area hides the keyboard; returning false lets the scroll view
		// still handle the touch.
		ScrollView scrollView = (ScrollView) super.findViewById(R.id.scroll);
		if (scrollView != null) {
			scrollView.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, final MotionEvent event) {
					areaOnClick();

					return false;
				}
			});
		}

		EditText editText = (EditText) findViewById(R.id.etdit_text);
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus changes need no handling
			}

		});
	}

	/**
	 * Does nothing unless inputCheck passes. Outside dashboard mode it edits the current tape's
	 * barcode item in place and returns RESULT_OK; in dashboard mode it builds a temporary tape
	 * via preparePrint and starts MainActivity with CLEAR_TOP.
	 */
	private void btnDoneOnClick() {
		if(inputCheck()) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			TapeManager tapeManager = TapeManager.getInstance();
			Tape currentTape = tapeManager.getCurrentTape();

			if(!isDash){
				CodeItem barItem;

				if(currentTape.getLayoutType() == 1)
				{
					barItem = (CodeItem)currentTape.getTapeItemWithID(currentTape.getSelectedItemID(),
							currentTape.getTopFrameItem().getChildItem());
				}
				else
				{
					barItem = (CodeItem)currentTape.getTapeItemWithID("CTID-3");
				}

				// A QR code item in that slot is converted to a BarcodeItem and swapped into the
				// tape before its fields are written.
				if(barItem instanceof QRCodeItem) {
					barItem = BarcodeItem.convert( (QRCodeItem)barItem );
					currentTape.replaceBarcodeItem(barItem);
				}


				// Set alignment
				int position = barItem.getAlign();
				// default setting of alignment
				if(position == 0){
					position = 1; // center
				}
				barItem.setAlign(position);
				m_App.setBarCodePosition(position);

				(((BarcodeItem)barItem)).setIsShowText(mCheckBoxText.isChecked());

				// Barcode fields are written only when a preview bitmap exists and the text is
				// non-empty; otherwise only alignment and show-text change.
				if(mBarCodeImage != null && mBarCodeText.length() != 0 && barItem != null) {
					// Keep a copy of the previous image
					if(barItem.getImage() == null) {
						m_App.setBarCodeBitmap(null);
					} else {
						m_App.setBarCodeBitmap(barItem.getImage().copy(Bitmap.Config.RGB_565, true));
					}

					BarcodeItem barcodeItem = (BarcodeItem) barItem;
					barcodeItem.setCodeText(mBarCodeText);
					barcodeItem.setBarcodeType(mBarcodeType);
					barcodeItem.setCheckDigit(mCheckBoxDigit.isChecked());
					barcodeItem.setStartCharacter(startCharacter);
					barcodeItem.setStopCharacter(stopCharacter);
				}
				setCurrentTapeItem(currentTape);

				setResult(Activity.RESULT_OK, intent);
				finish();
			}else{
				preparePrint();
				startActivity(intent);
			}
		}

	}

	private void btnStartCharacterOnClick() {
		showSelectCharacterDialog(startCharacter, startCharacterList, DIALOG_START_CHARACTER);
	}

	private void btnStopCharacterOnClick() {
		showSelectCharacterDialog(stopCharacter, stopCharacterList, DIALOG_STOP_CHARACTER);
	}

	/**
	 * Opens the picker with the current choice preselected; the result comes back through
	 * onDialogOK with the same id, which decides whether start or stop is updated.
	 */
	private void showSelectCharacterDialog(String selectedCharacter, ArrayList list, int whichDialog) {
		FragmentManager fm = getSupportFragmentManager();
		SelectCharacterDialog dialog = new SelectCharacterDialog();
		Bundle args = new Bundle();
		args.putString("SELECTED_CHARACTER", selectedCharacter);
		args.putStringArrayList("CHARACTER_LIST", list);
		if (whichDialog == DIALOG_START_CHARACTER) {
			args.putBoolean("IS_START_CHARACTER", true);
		} else {
			args.putBoolean("IS_START_CHARACTER", false);
		}
		dialog.setArguments(args);
		dialog.setDialogCallback(this, whichDialog);
		dialog.show(fm, "dialog");
	}

	@Override
	public void onDialogOK(int id, Object value) {
		super.onDialogOK(id, value);
		switch(id) {
		case DIALOG_START_CHARACTER:
			this.startCharacter = (String) value;
			btnStartCharacter.setText(startCharacter);
			break;
		case DIALOG_STOP_CHARACTER:
			this.stopCharacter = (String) value;
			btnStopCharacter.setText(stopCharacter);
			break;
		case DIALOG_INPUT_ERROR:
			this.isErrDlgVisible = 0;
			break;
		}
	}

	@Override
	public void onGetPrinterStatus(PrinterStatus pStatus)
	{
		// Nothing to do here
	}

	/**
	 * Hides the soft keyboard and moves focus to the second edit field so the barcode editor loses
	 * focus; in dashboard mode the toolbar is made visible again.
	 */
	private void areaOnClick() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

		// Clear focus from the edit text
		m_edit2.requestFocus();

		if(isDash){
			toolbar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both check boxes route to the same redraw, since check digit and show-text both change the
	 * bitmap produced by makeCode.
	 */
	private void setCheckBoxChangedListener() {
		mCheckBoxDigit.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckDigitChecked(isChecked);
			}
		});

		mCheckBoxText.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckDigitChecked(isChecked);
			}
		});
	}

	private void onCheckDigitChecked(boolean isChecked) {
		// Redraws only when a preview already exists and, for the fixed-length types 4..7, all
		// required digits are present.
		if (mBarCodeImage != null && (mBarcodeType < 4 || m_edit.length() == mInputMaxLength)) {
			createBarCodeImage(this.m_edit.getText().toString());
		}
	}

	/**
	 * Returns false and shows one error dialog when the text is unusable: empty for types 0..3,
	 * shorter than mInputMaxLength for 4..7. Example: UPC-A needs 11 digits, so 10 digits fail
	 * with the fixed-length message built from 11 and the title.
	 */
	private boolean inputCheck(){
		boolean ret = true;

		String errorMsgDigit = String.format(getString(R.string.Barcode_Input_Error_Variable),strTitle,mInputMaxLength);
		switch(mBarcodeType) {
		case 0: // Code39
		case 1: // Code128
		case 3: // CODABAR
			if(m_edit.length() == 0) {
				createDigitErrorDialog(errorMsgDigit);
				ret = false;
			}
			break;
		case 2: // ITF
			if(m_edit.length() == 0) {
				createDigitErrorDialog(errorMsgDigit);
				ret = false;
			}
			break;
		case 4: // UPC-A
		case 5: // UPC-E
		case 6: // EAN8
		case 7: // EAN13
			errorMsgDigit = String.format(getString(R.string.Barcode_Input_Error_Fixation),mInputMaxLength,strTitle);
			if (m_edit.length() < mInputMaxLength) {
				createDigitErrorDialog(errorMsgDigit);
				ret = false;
			}
			break;
		}
		return ret;
	}

	/**
	 * Reads the symbology index from the intent (default 0), then sets the library type, title,
	 * visible option rows, keyboard type, regex and length limit for it, and finally installs a
	 * BarcodeFilter on the editor.
	 */
	private void setLayout() {
		Intent i = getIntent();
		mInputStr = "";
		mInputMaxLength = 0;
		Boolean canUpper = false;
		/** Get selected barcode type */
		mBarcodeType = i.getIntExtra(this.getString(R.string.call_barcode_type), 0);

		switch(mBarcodeType) {
		case 0: // Code39
			mBarCodeType = LWPrintBarcode.Type.CODE39;
			strTitle = getString(R.string.BarcodeType_CODE39);
			setLayoutVisible(true, false, false);
			m_edit.setInputType(0x1000);
			// Only Code39 passes canUpper as true to the filter.
			canUpper = true;
			mInputStr = INPUT_CODE39;
			mInputMaxLength = INPUT_MAX_CODE39;
			break;
		case 1: // Code128
			mBarCodeType = LWPrintBarcode.Type.CODE128;
			strTitle = getString(R.string.BarcodeType_CODE128);
			setLayoutVisible(false, false, false);
			mInputStr = INPUT_CODE128;
			mInputMaxLength = INPUT_MAX_CODE128;
			break;
		case 2: // ITF
			mBarCodeType = LWPrintBarcode.Type.ITF;
			strTitle = getString(R.string.BarcodeType_ITF);
			setLayoutVisible(true, false, false);
			m_edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			mInputStr = INPUT_ONLY_NUMBER;
			mInputMaxLength = INPUT_MAX_ITF;
			break;
		case 3: // NW-7
			mBarCodeType = LWPrintBarcode.Type.NW7;
			strTitle = getString(R.string.BarcodeType_CODABAR);
			setLayoutVisible(true, true, true);
			m_edit.setInputType(0x1000);
			mInputStr = INPUT_NW7;
			mInputMaxLength = INPUT_MAX_NW7;
			break;
		case 4: // UPC-A
			mBarCodeType = LWPrintBarcode.Type.UPCA;
			strTitle = getString(R.string.BarcodeType_UPCA);
			setLayoutVisible(false, false, false);
			m_edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			mInputStr = INPUT_ONLY_NUMBER;
			mInputMaxLength = INPUT_MAX_UPCA;
			break;
		case 5: // UPC-E
			mBarCodeType = LWPrintBarcode.Type.UPCE;
			strTitle = getString(R.string.BarcodeType_UPCE);
			setLayoutVisible(false, false, false);
			m_edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			mInputStr = INPUT_ONLY_NUMBER;
			mInputMaxLength = INPUT_MAX_UPCE;
			break;
		case 6: // EAN8
			mBarCodeType = LWPrintBarcode.Type.JAN8;
			strTitle = getString(R.string.BarcodeType_EAN8);
			setLayoutVisible(false, false, false);
			m_edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			mInputStr = INPUT_ONLY_NUMBER;
			mInputMaxLength = INPUT_MAX_JAN8;
			break;
		case 7: // EAN13
			mBarCodeType = LWPrintBarcode.Type.JAN13;
			strTitle = getString(R.string.BarcodeType_EAN13);
			setLayoutVisible(false, false, false);
			m_edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			mInputStr = INPUT_ONLY_NUMBER;
			mInputMaxLength = INPUT_MAX_JAN13;
			break;
		}

		String errorMsg = String.format(getString(R.string.Barcode_Input_Error_Character_Set2),strTitle);

		TextView text = (TextView) findViewById(R.id.title);
		text.setText(strTitle);

		// NW-7 needs room for the start and stop characters
		int inputMax = mInputMaxLength;
		// NW-7 text is wrapped with one start and one stop character when drawn, so the typed
		// limit is 128 - 2 = 126 and the encoded text stays within 128.
		if(mBarCodeType == LWPrintBarcode.Type.NW7) {
			inputMax -= 2;
		}
		BarcodeFilter barcodeFilter = new BarcodeFilter(this,mInputStr,inputMax,errorMsg,canUpper);
		m_edit.setFilters(new InputFilter[] { barcodeFilter });
	}

	/**
	 * Shows or hides the check-digit, start-character and stop-character rows; only NW-7 shows the
	 * start/stop rows, and only Code39, ITF and NW-7 show the check-digit row.
	 */
	private void setLayoutVisible(boolean isCheckDigit, boolean isStartCharacterSpinner, boolean isStopCharacterSpinner) {
		mAreaCheckDigit = (LinearLayout) findViewById(R.id.click_area2);
		mAreaStartSpinner = (LinearLayout) findViewById(R.id.click_area3);
		mAreaStopSpinner = (LinearLayout) findViewById(R.id.click_area4);
		if (isCheckDigit) {
			mAreaCheckDigit.setVisibility(View.VISIBLE);
		} else {
			mAreaCheckDigit.setVisibility(View.GONE);
		}

		if (isStartCharacterSpinner) {
			mAreaStartSpinner.setVisibility(View.VISIBLE);
		} else {
			mAreaStartSpinner.setVisibility(View.GONE);
		}

		if (isStopCharacterSpinner) {
			mAreaStopSpinner.setVisibility(View.VISIBLE);
		} else {
			mAreaStopSpinner.setVisibility(View.GONE);
		}

	}

	private void setTextChangedListener() {
		m_edit.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				// When the whole text fails the regex (which includes empty text), checkM_edit
				// alternates: when true it is cleared and the last character is removed; setText
				// re-enters this method with the shorter text. When false it is only set back to
				// true and nothing is removed.
				if (!s.toString().matches(mInputStr)) {
					if (checkM_edit) {
						checkM_edit = false;

						// Delete any unsuitable letter
						String text = m_edit.getText().toString();
						if (text.length() > 0) {
							text = text.substring(0, text.length() -1);
							m_edit.setText(text);
						}
					} else {
						checkM_edit = true;
					}
				}

				// Variable-length types redraw for any non-empty text; fixed-length types redraw
				// only at exactly mInputMaxLength characters, e.g. 12 for EAN13. Otherwise the
				// preview is cleared, although mBarCodeImage keeps its last bitmap.
				switch(mBarcodeType){
				case 0: // Code39
				case 1: // Code128
				case 2: // ITF
				case 3: // NW-7
					if (s.length() != 0) {
						createBarCodeImage(s.toString());
					} else {
						mImageViewBarCode.setImageBitmap(null);
					}
					break;
				case 4: // UPC-A
				case 5: // UPC-E
				case 6: // JAN8
				case 7: // JAN13
					if (s.length() == mInputMaxLength) {
						createBarCodeImage(s.toString());
					} else {
						mImageViewBarCode.setImageBitmap(null);
					}
					break;
				default:
					break;
				}

				if(isDash){
					toolbar.checkPrintDataExist();
				}
			}
		});
	}

	/**
	 * The previous bitmap is recycled before a new one is made, so callers must not keep it.
	 * Without a laid-out image view (height 0) no bitmap is drawn but mBarCodeText is still
	 * updated.
	 */
	private void createBarCodeImage(String text) {
		if (mBarCodeImage != null) {
			mBarCodeImage.recycle();
			mBarCodeImage = null;
		}
		String targetText = text;

		// Add value with start character and end character to show on NW-7
		if (mBarCodeType == LWPrintBarcode.Type.NW7) {
			// For NW-7 the chosen characters wrap the text, e.g. start S, text 123 and stop T
			// become S123T; the stored mBarCodeText stays unwrapped.
			targetText = startCharacter + targetText + stopCharacter;
		}

		byte[] barcodeByte = null;
		try {
			// The text is encoded as Windows-1252 bytes for makeCode; if the encoding were
			// unsupported the bytes would stay null.
			barcodeByte = targetText.toString().getBytes("Windows-1252");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		int barCodeHeight = mImageViewBarCode.getHeight();

		if (barCodeHeight != 0) {

			boolean checkDigit = mCheckBoxDigit.isChecked();
			boolean showText = mCheckBoxText.isChecked();

			// The bitmap height matches the image view, and the display density sets its scale.
			mBarCodeImage = LWPrintBarcode.makeCode(
					barcodeByte,
					this.mBarCodeType,
					LWPrintBarcode.Width.Standard,
					LWPrintBarcode.Ratio.Medium,
					showText, 
					checkDigit,
					barCodeHeight,
					mDisplayMetrics.densityDpi);
			mImageViewBarCode.setImageBitmap(mBarCodeImage);
		}
		mBarCodeText = text.toString();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("BARCODE_TYPE", mBarcodeType);
		outState.putInt("INPUT_MAX_LENGTH", mInputMaxLength);
		outState.putString("BARCODE_TEXT", mBarCodeText);
		outState.putBoolean("FIRST_DISP",isFirstDisp);
		outState.putString("SELECTED_START_CHATACTER", startCharacter);
		outState.putString("SELECTED_STOP_CHATACTER", stopCharacter);
		// Records whether the barcode editor held focus so the restored screen raises the keyboard
		// only in that case.
		this.bEditFocus = false;
		if(m_edit == getCurrentFocus()) {
			this.bEditFocus = true;
		}
		outState.putBoolean("EDIT_FOCUS", this.bEditFocus);
		m_App.setPrint(toolbar.getPrint());
		StatusDisplay popup = (StatusDisplay)findViewById(R.id.popup);
		// A status popup opened automatically at print start is not remembered; otherwise the
		// popup's current state is stored for onResume.
		if(toolbar.isDisplayStatusOnPrintStart()) {
			m_App.setStatusDisplay(false);
		} else {
			m_App.setStatusDisplay(popup.isStatusDisplayed);
		}

		m_App.setStatusDisplayActivityName(this.getClass().getName());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mBarcodeType = savedInstanceState.getInt("BARCODE_TYPE");
		mInputMaxLength = savedInstanceState.getInt("INPUT_MAX_LENGTH");
		mBarCodeText = savedInstanceState.getString("BARCODE_TEXT");
		isFirstDisp = savedInstanceState.getBoolean("FIRST_DISP");
		startCharacter = savedInstanceState.getString("SELECTED_START_CHATACTER");
		stopCharacter = savedInstanceState.getString("SELECTED_STOP_CHATACTER");
		this.bEditFocus = savedInstanceState.getBoolean("EDIT_FOCUS");
		// The print object kept in the application object is handed back to the toolbar and
		// pointed at this new activity instance.
		toolbar.setPrint(m_App.getPrint());
		if (m_App.getPrint() != null) {
			m_App.getPrint().setActivity(this);
		}
	}

	@Override
	public void preparePrint() {

		createNewTapeItem();

		PrinterStatus status = m_App.getPrinterStatus();
		if (status != null) {
			// Set actual tape size
			int actualTapeWidth = Utility.convertTapeWidthDefineToActualTapeWidth(status.getTapeWidth());
			// A width that does not convert to a positive value falls back to the temporary tape's
			// own width.
			if (actualTapeWidth <= 0) {
				actualTapeWidth = tmpTape.getTapeWidthMM();
			}

			TapeManager tapeManager = TapeManager.getInstance();
			Tape currentTape = tapeManager.getCurrentTape();
			currentTape.setTapeWidthMM(actualTapeWidth);
		}

		// Update the image
		TapeUtil.calcDisplayPosition(this, tmpTape, m_App, 1);
	}

	@Override
	public int preparePreview() {

		createNewTapeItem();

		PrinterStatus status = m_App.getPrinterStatus();
		if (status != null) {
			// Set actual tape size
			int actualTapeWidth = Utility.convertTapeWidthDefineToActualTapeWidth(status.getTapeWidth());
			if (actualTapeWidth <= 0) {
				actualTapeWidth = tmpTape.getTapeWidthMM();
			}

			TapeManager tapeManager = TapeManager.getInstance();
			Tape currentTape = tapeManager.getCurrentTape();
			currentTape.setTapeWidthMM(actualTapeWidth);
		}

		// Update the image
		TapeUtil.calcDisplayPosition(this, tmpTape, m_App, 1);

		return 102;
	}

	/**
	 * Creates a fresh Tape(0) holding only this barcode and makes it the current tape. The margin
	 * is read before the current tape is cleared, because after setCurrentTape(null) it could not
	 * be read; clearing it in dashboard mode makes setCurrentTapeItem replace the whole list with
	 * this tape.
	 */
	private void createNewTapeItem(){
		tmpTape = null;
		tmpTape = new Tape(0);
		int margin = TapeManager.getInstance().getCurrentTape().getTapeMarginSetting();
		tmpTape.setTapeMarginSetting(margin);
		if(isDash){
			TapeManager tapeManager = TapeManager.getInstance();
			tapeManager.setCurrentTape(null);
		}

		TapeItem tmpTapeItem;
		tmpTapeItem = tmpTape.getTapeItemWithID("CTID-3");

		if (tmpTapeItem instanceof QRCodeItem) {
			tmpTapeItem = BarcodeItem.convert( (QRCodeItem)tmpTapeItem );
			tmpTape.replaceBarcodeItem((CodeItem)tmpTapeItem);
		}

		// Without a bitmap or text the temporary tape is left unfilled and not installed.
		if(mBarCodeImage == null || mBarCodeText.length() == 0 || tmpTapeItem == null) {
			return;
		}

		tmpTape.setSelectedItemID("CTID-3");

		// A copy is stored so recycling mBarCodeImage later (redraw, onStop) does not affect the
		// tape's image.
		Bitmap printBitmap = mBarCodeImage.copy(Bitmap.Config.RGB_565, false);

		((BarcodeItem)tmpTapeItem).setImage(printBitmap);
		((BarcodeItem)tmpTapeItem).setCodeText(mBarCodeText);
		((BarcodeItem)tmpTapeItem).setAlign(1);
		((BarcodeItem)tmpTapeItem).setBarcodeType(mBarcodeType);
		((BarcodeItem)tmpTapeItem).setCheckDigit(mCheckBoxDigit.isChecked());
		((BarcodeItem)tmpTapeItem).setIsShowText(mCheckBoxText.isChecked());
		((BarcodeItem)tmpTapeItem).setStartCharacter(startCharacter);
		((BarcodeItem)tmpTapeItem).setStopCharacter(stopCharacter);

		setCurrentTapeItem(tmpTape);
	}

	// Setting currentTapeItem to TapeManager
	private void setCurrentTapeItem(Tape tape) {
		/** Handle for TapeManager singleton instance */
		TapeManager tapeManager = TapeManager.getInstance();

		if (tapeManager != null) {
			if (tapeManager.getCurrentTape() == null) {
				tapeManager.removeAllTape();
				tapeManager.addTapeObject(tape);
				tapeManager.setCurrentTape(tape);
				tapeManager.setCurrentPosition(0);
			}else{
				tapeManager.replaceTape(tape, tapeManager.getCurrentPosition());
				tapeManager.setCurrentTape(tape);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cleanup is skipped when onCreate finished early, because the views and the dashboard
		// link were never set up.
		if(isDestroySkip){
			isDestroySkip = false;
			super.onDestroy();
			return;
		}else{
			if (mBarCodeImage != null) {
				mBarCodeImage.recycle();
				mBarCodeImage = null;
			}
			if(isDash)
			{
				((DushBoardActivity)m_App.getSourceActivity()).setMoveActivity(null);
			}
			super.onDestroy();
		}
	}

	@Override
	public ToolBar getToolBar() {
		return toolbar;
	}

	@Override
	public boolean existPrintData() {
		 return mImageViewBarCode.getDrawable() == null ? false : ((BitmapDrawable)mImageViewBarCode.getDrawable()).getBitmap()!= null;
	}

	@Override
	public void onPrintEnd() {
		toolbar.setPrinting(false);
		// When printing was already running on resume, onWindowFocusChanged makes this status call
		// instead; otherwise it is posted 1 ms later on the main handler.
		if(!this.isStatusDisplayOnResumePrinting) {
			handler.postDelayed(new Runnable() {
				public void run() {
					toolbar.btnStatusOnClick(2);
				}
			},1);
		}
	}

	@Override
	protected void onStop() {
		// Release the barcode image
		if(mBarCodeImage != null) {
			mImageViewBarCode.setImageBitmap(null);
			mBarCodeImage.recycle();
			mBarCodeImage = null;
		}
		super.onStop();
	}

	// Input filter for the barcode text
	private class BarcodeFilter implements InputFilter,DialogCallback{
		NormalAlertDialog mDlg;
		String mInputStr;
		Integer mInputMax;
		Context mContext;
		Boolean mCanUpper;
		String mErrorMsg;
		/**
		 * Set when an input is rejected and cleared at the start of each filter call.
		 */
		Boolean mCheckNG;

		// constructor
		public BarcodeFilter(Context context, String inputStr, Integer maxLength, String errorMsg,Boolean canUpper){
			mInputStr = inputStr;
			mInputMax = maxLength;
			mContext = context;
			mCanUpper = canUpper;
			mErrorMsg = errorMsg;
			mCheckNG = false;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend){
			String destStr = dest.toString();
			// newValue is the text the edit would produce: dest with the range dstart..dend
			// replaced by source. Example: dest 1234567, EAN8 limit 7, typing 8 at the end gives
			// 12345678, which is over the limit and is dropped.
			String newValue = destStr.substring(0, dstart) + source + destStr.substring(dend);

			if (mCheckNG) {
				mCheckNG = false;
			}

			// The whole source is tested, not only start..end, and an empty source (a deletion) is
			// never rejected for its characters. Example: typing a lowercase a in Code39 fails the
			// regex and is refused with the dialog.
			if(!source.toString().matches(mInputStr) && newValue.length() != 0 && source.toString().length() != 0
					|| dest.length() > mInputMax){
				// Showing alert window
				showAlertDialog();
				if(dest.length() != 0 && source.toString().matches(mInputStr) || source.length() > 1){
					source = "";
				} else {
					mCheckNG = true;
					source = "";
				}
			}
			else if (newValue.length() > mInputMax) {
				if (isExternal) {
					mCheckNG = true;
					showAlertDialogLengthOver();
				}
				source = "";
			} else {
				mCheckNG = false;
			}
			return source;
		}

		/**
		 * Shows the character-set error unless another error dialog is up; OK through this
		 * filter's onDialogOK resets the shared isErrDlgVisible.
		 */
		private void showAlertDialog() {
			if (isErrDlgVisible == 0) {

				FragmentManager fm = getSupportFragmentManager();
				Bundle args = new Bundle();
				args.putString("TITLE", getString(R.string.QR_Error_));
				args.putString("MESSAGE", mErrorMsg);

				mDlg = new NormalAlertDialog();
				mDlg.setArguments(args);
				mDlg.setOkButtonDisplay(false);
				mDlg.setCancelable(false);
				mDlg.setDialogCallback(this, DIALOG_INPUT_ERROR);
				mDlg.show(fm, "dialog");

				isErrDlgVisible = 1;
			}
		}

		/**
		 * Same dialog handling as showAlertDialog, but with the fixed length-over message.
		 */
		private void showAlertDialogLengthOver() {
			if (isErrDlgVisible == 0) {

				FragmentManager fm = getSupportFragmentManager();
				Bundle args = new Bundle();
				args.putString("TITLE", getString(R.string.QR_Error_));
				args.putString("MESSAGE", getString(R.string.Barcode_Input_Error1));

				mDlg = new NormalAlertDialog();
				mDlg.setArguments(args);
				mDlg.setOkButtonDisplay(false);
				mDlg.setCancelable(false);
				mDlg.setDialogCallback(this, DIALOG_INPUT_ERROR);
				mDlg.show(fm, "dialog");

				isErrDlgVisible = 1;
			}
		}

		@Override
		public void onDialogOK(int id, Object value) {
			isErrDlgVisible = 0;
		}
	}

	/**
	 * True when the intent marked the text as coming from another application; read by the filter
	 * to decide whether length overflow shows a dialog.
	 */
	private boolean  isExternal = false;

	/**
	 * Shows the keyboard for the barcode editor; posted with a 10 ms delay from
	 * onWindowFocusChanged.
	 */
	private final Runnable showKeyBoardDelay = new Runnable() {
		public void run() {
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			 imm.showSoftInput(m_edit, 0);
			}
	};
}
