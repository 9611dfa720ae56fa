/*
 * Lets the user type or import text, draws it as a QR code preview, and passes the result either
 * back into a tape layout or into the print flow. The dashboard extra picks the mode. In tape-edit
 * mode the code goes into the current tape's code item and is returned with RESULT_OK. In
 * dashboard mode a new tape holding only the QR item is built for printing, and the tape list
 * snapshot taken in onCreate is restored on Back. Each text change calls createQRCodeImage, which
 * keeps one bitmap for display and one, following the item's quiet-zone setting, that is copied
 * into the tape.
 */
package com.epson.ilabel;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.epson.ilabel.printer.PrinterStatus;
import com.epson.ilabel.tape.BarcodeItem;
import com.epson.ilabel.tape.CodeItem;
import com.epson.ilabel.tape.QRCodeItem;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.tape.util.TapeUtil;
import com.epson.lwprint.sdk.LWPrintQRCode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class QRCodeActivity extends BaseActivity implements Printable, DialogCallback{
	/**
	 * Request code used to match the contacts picker result in onActivityResult.
	 */
	private static final int ACTIVITY_RESULT_CONTACTS = 1;
	private static final String DEFAULT_CHARSET_NAME    = "UTF-8";				// Default Charset Name
	private static final int LANDSCAPE_MARGIN_TOP = 10;							// Upper margin
	/**
	 * Weights for splitting spare landscape height: one part goes above the content and six parts
	 * below, seven parts in all.
	 */
	private static final int LANDSCAPE_MARGIN_REDISTRIBUTION_TOP = 1;			// Top margin
	private static final int LANDSCAPE_MARGIN_REDISTRIBUTION_BOTTOM = 6;		// Bottom margin
	private EditText 		m_edit, m_edit2;
	/**
	 * Set after the first layout adjustment in onWindowFocusChanged, so the margins are changed
	 * only once per activity instance.
	 */
	private boolean         isAdjusted;
	/**
	 * True when onCreate finished early, so onDestroy skips unregistering from the dashboard.
	 */
	private boolean			isDestroySkip;
	/**
	 * Set when onResume finds a print in progress; onWindowFocusChanged then sends status action 2
	 * once, and onPrintEnd skips its own delayed call.
	 */
	private boolean			isStatusDisplayOnResumePrinting;
	/**
	 * Bitmap copied into the tape; it is built with the item's quiet-zone setting and recycled in
	 * onStop.
	 */
	private Bitmap			mQRcodeimage     = null;
	/**
	 * Bitmap shown in the image view; it is always built with a quiet zone and is replaced on
	 * every regeneration.
	 */
	private Bitmap mImage				 = null;
	private ImageView 		mQRcodeImageView;
	/**
	 * Text the current QR images were made from; it is set to the empty string when the field is
	 * cleared.
	 */
	private String			mQRcodeText;
	private String			mSaveText;
	private boolean 		isFirstDisp      = false;
	private boolean 		isDashBord       = false;
	private ToolBar 		toolbar;
	private Tape			tmpTape          = null;
	private Tape			currentTape      = null;
	private PrinterStatus 	status;
	private NormalAlertDialog	mDlg     = null;
	// Backup
	private ArrayList<Tape> backupList       = null;
	private int              backupPosition   = 0;
	/**
	 * Guards against stacking error dialogs while one is open; onDialogOK resets it.
	 */
	private boolean			isErrDlgVisible	 = false;

	private Handler handler = new Handler();
	private Handler mDelayHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_code);

		// When the application asks for a finish, the views are never looked up and only the skip
		// flag is set for onDestroy.
		if (m_App.isRequireFinish()) {
			isDestroySkip = true;
			finish();
		} else {
			m_edit = (EditText)findViewById(R.id.etdit_text);
			m_edit2 = (EditText)findViewById(R.id.etdit_text2);

			isAdjusted = false;
			Intent intent = getIntent();
			isDashBord = intent.getBooleanExtra(getString(R.string.call_dashboard), false);

			toolbar = (ToolBar) findViewById(R.id.toolbar);


			// The toolbar is only needed for printing, so it is hidden when the screen edits a
			// tape item.
			if (!isDashBord) {
				toolbar.setVisibility(View.INVISIBLE);
			} else {
				((DushBoardActivity)(m_App.getSourceActivity())).setMoveActivity(this);
				// Backup Tapelist.
				TapeManager manager = TapeManager.getInstance();
				ArrayList<Tape> list = manager.getTapeList();
				backupList = new ArrayList<>();
				// Each tape is cloned so later edits to the live list do not touch the snapshot
				// restored on Back.
				for (Tape tape : list) {
					backupList.add(tape.clone());
				}
				backupPosition = manager.getCurrentPosition();
			}
			mSaveText = "";
			// Text passed in by the caller fills the field; setText triggers the watcher
			// registered later only if it is already attached, so the image is drawn in
			// onWindowFocusChanged instead.
			mQRcodeText = intent.getStringExtra("BARCODETEXT");
			if (mQRcodeText != null && mQRcodeText.length() > 0) {
				m_edit.setText(mQRcodeText);
			}

			mQRcodeImageView = (ImageView) findViewById(R.id.image_view_qr_code);

			setButtonOnClickListener();

			Log.d("Dummy", "OnCreate");

			// The filter returns the source unchanged, so it does not limit what can be typed.
			m_edit.setFilters(new InputFilter[]{new QRcodeFilter(this)});

			setTextChangedListener();

			currentTape = TapeManager.getInstance().getCurrentTape();

			// Keep the software keyboard hidden on start
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		isStatusDisplayOnResumePrinting = false;
		// If the status panel was open in this activity class when state was saved, it is reopened
		// with action 0; a running print opens it with action 1.
		if (m_App.isStatusDisplay() && m_App.getStatusDisplayActivityName().equals(this.getClass().getName())) {
			toolbar.btnStatusOnClick(0);
		}
		if (m_App.isPrinting()) {
			toolbar.btnStatusOnClick(1);
			isStatusDisplayOnResumePrinting = true;
		}
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// View sizes are zero until layout, so the adjustment waits for the first focus change and
		// then runs once.
		if (!isAdjusted) {
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				View viewMainTop = findViewById(R.id.v_main_top);
				View viewEditLeft = findViewById(R.id.v_edit_left);
				int editLeftMargin = viewEditLeft.getWidth();

				LinearLayout.LayoutParams mainTopParams = (LinearLayout.LayoutParams)viewMainTop.getLayoutParams();
				// The top spacer gets the same height as the left edit margin, and the click area
				// shrinks by that amount in both dimensions.
				mainTopParams.height = editLeftMargin;

				LinearLayout llClick = (LinearLayout) findViewById(R.id.click_area);
				int llClickWidth = llClick.getWidth();
				int llClickHeight = llClick.getHeight();
				LinearLayout.LayoutParams clickParams = (LinearLayout.LayoutParams) llClick.getLayoutParams();
				clickParams.width = llClickWidth - editLeftMargin;
				clickParams.height = llClickHeight - editLeftMargin;
			} else {
				// Redistribute the top and bottom margins
				WindowManager windowManager = getWindowManager();
				Display d = windowManager.getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				d.getMetrics(metrics);

				View v_top_margin = findViewById(R.id.v_top_margin);
				View v_bottom_margin = findViewById(R.id.v_bottom_margin);
				// Margin values are in dp and are converted to pixels; for example density 2 gives
				// margin_top = 20.
				int margin_top = (int)Math.ceil(LANDSCAPE_MARGIN_TOP * metrics.density);
				int margin_redistribution_max = LANDSCAPE_MARGIN_REDISTRIBUTION_TOP + LANDSCAPE_MARGIN_REDISTRIBUTION_BOTTOM;
				// Runs only if the top spacer already has at least margin_top plus 7 pixels; for
				// example, at density 2 it needs at least 27.
				if (v_top_margin.getHeight() >= (margin_top + margin_redistribution_max)) {
					LinearLayout.LayoutParams paramTop = (LinearLayout.LayoutParams) v_top_margin.getLayoutParams();
					LinearLayout.LayoutParams paramBottom = (LinearLayout.LayoutParams) v_bottom_margin.getLayoutParams();

					int margin_base = v_top_margin.getHeight() + v_bottom_margin.getHeight();
					margin_base = margin_base - margin_top;
					// Integer division splits the spare height; for example top 50 and bottom 30
					// give base 60, top add 60/7*1 = 8, bottom 52, so top becomes 28 and bottom
					// 52.
					int margin_top_add = margin_base / margin_redistribution_max * LANDSCAPE_MARGIN_REDISTRIBUTION_TOP;
					int margin_bottom_add = margin_base - margin_top_add;

					paramTop.height = margin_top + margin_top_add;
					paramBottom.height = margin_bottom_add;
				}
			}
			isAdjusted = true;
		}

		if (hasFocus && m_edit == this.getCurrentFocus()) {
			if (!isFirstDisp) {
				isFirstDisp = true;
			}
		}


		// bEditFocus starts true and is restored from saved state; the keyboard is shown through a
		// 10 ms delayed post so the window has focus first.
		if (bEditFocus == true) {
			new Handler().postDelayed(showKeyBoardDelay, 10);
		}

		// Redraws the code at the image view's real size, which is known only after layout,
		// including text restored or passed in by the intent.
		if (mQRcodeText != null && mQRcodeText.length() != 0) {
			createQRCodeImage(mQRcodeText);
		}

		if (isDashBord) {
			toolbar.checkPrintDataExist();
		}

		// Once focus returns, the panel opened for a running print gets action 2, and the saved
		// status flag is cleared so it is not reapplied.
		if (hasFocus) {
			if (isStatusDisplayOnResumePrinting) {
				toolbar.btnStatusOnClick(2);
				isStatusDisplayOnResumePrinting = false;
			}
			m_App.setStatusDisplay(false);
		}
	}

//-------------------------------------------------------------------------
// Return Back key processing
//-------------------------------------------------------------------------
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK :
				// Back Key Pressed
				// Override processing only time when printig has finished
				if (toolbar.isPrinting() == false) {
					if (isDashBord) {
						// Get TapeMarginSetting.
						Tape ctape = TapeManager.getInstance().getCurrentTape();
						// Defaults to 1 when there is no current tape; the value read here is
						// applied to every restored tape so a margin change made on this screen
						// survives.
						int TapMargin = 1;
						if (ctape != null) {
							TapMargin = ctape.getTapeMarginSetting();
						}

						// Restore Tapelist.
						TapeManager manager = TapeManager.getInstance();
						if (backupList != null) {
							manager.removeAllTape();
							for (Tape tape : backupList) {
								// Set TapeMarginSetting to original list.
								tape.setTapeMarginSetting(TapMargin);
								manager.addTapeObject(tape);
							}

							// The tape at the saved index becomes current again.
							manager.setCurrentTape(backupList.get(backupPosition));
						}
						finish();
					} else {
						//back dash board
						Intent intent2 = new Intent(this, MainActivity.class);
						intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Request code 5 tells MainActivity which screen returned; RESULT_CANCELED
						// means the tape is unchanged.
						intent2.putExtra("REQUEST", 5); // Send request.
						setResult(RESULT_CANCELED, intent2);
						finish();
					}
				}
				break;
		}
		return false;
	}

	/**
	 * Both the Done row and the Done button run the same action, and both click areas run
	 * areaOnClick.
	 */
	private void setButtonOnClickListener() {
		//
		// Done button
		//
		LinearLayout llDone = (LinearLayout) findViewById(R.id.ll_done);
		llDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnDoneOnClick();
			}
		});
		Button btnDone = (Button) findViewById(R.id.btn_done);
		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnDoneOnClick();
			}
		});

		//
		// Contacts button
		//
		Button btnContacts = (Button) findViewById(R.id.btn_contacts);
		btnContacts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnContactsOnClick();
			}
		});

		//
		// Clear button
		//
		Button btnClear = (Button) findViewById(R.id.btn_clear);
		btnClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnClearOnClick();
			}
		});

		LinearLayout Area = (LinearLayout) findViewById(R.id.click_area0);
		Area.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				areaOnClick();
			}
		});

		LinearLayout Area1 = (LinearLayout) findViewById(R.id.click_area);
		Area1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				areaOnClick();
			}
		});

	}

	private void btnDoneOnClick() {
		//back dash board
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (!isDashBord) {
			CodeItem qrItem = null;
			// Codeitem
			if (currentTape.getLayoutType() == 1) {
				qrItem = (CodeItem) currentTape.getTapeItemWithID(currentTape.getSelectedItemID(), currentTape.getTopFrameItem().getChildItem());
			} else {
				qrItem = (CodeItem) currentTape.getTapeItemWithID("CTID-3");
			}
			int align = qrItem.getAlign();
			// Alignment 0 is replaced by 1 before it is stored on the item and in the application.
			if (align == 0) {
				align = 1;
			}
			qrItem.setAlign(align);
			m_App.setBarCodePosition(align);
			if (qrItem.getImage() == null) {
				m_App.setBarCodeBitmap(null);
			} else {
				m_App.setBarCodeBitmap(qrItem.getImage());
			}
			if (qrItem instanceof QRCodeItem) {
				((QRCodeItem) qrItem).setQREncodeType("LWQREncodeTypeUTF8");
			}

			// When a code exists, a plain barcode item is converted to a QR item and swapped into
			// the tape before the image and text are set.
			if((mQRcodeimage != null) && (mQRcodeText.length() != 0) && (qrItem != null)){
				if (qrItem instanceof BarcodeItem) {
					qrItem =  QRCodeItem.convert((BarcodeItem)qrItem);
					currentTape.replaceBarcodeItem(qrItem);
				}

				// A mutable copy is stored, so the item keeps its image after onStop recycles
				// mQRcodeimage.
				qrItem.setImage(mQRcodeimage.copy(Bitmap.Config.ARGB_4444, true));
				((QRCodeItem)qrItem).setCodeText(mQRcodeText);
			} else {
				// With no code, the item's image, horizontal bounds and text are cleared.
				qrItem.setImage(null);
				qrItem.getPosition().left = 0;
				qrItem.getPosition().right = 0;
				qrItem.setCodeText(null);
			}

			setCurrentTapeItem(currentTape);
			intent.putExtra("PAGENUM", 1);
			intent.putExtra("REQUEST", 5); // Send request.
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// In dashboard mode the print tape is built first, then MainActivity is started with
			// CLEAR_TOP.
			preparePrint();
			startActivity(intent);
		}
	}

	private void btnContactsOnClick() {
		Intent intent = new Intent(this, ContactsActivity.class);
		intent.putExtra("FROM_ACTIVITY", "QRCodeActivity");
		// The vcard text is cleared before launch, so onActivityResult only sees text set by this
		// visit to contacts.
		m_App.setVcardText(null);
		startActivityForResult(intent, ACTIVITY_RESULT_CONTACTS);
	}

	private void btnClearOnClick() {
		m_edit.setText("");
	}

	private void areaOnClick() {
		// hide keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus moves to the second edit field so the main field loses focus along with the
		// keyboard.
		imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		m_edit2.requestFocus();
	}

	// Implement TextWatcher
	private void setTextChangedListener() {
		m_edit.addTextChangedListener(new TextWatcher() {

			//
			// Call back when the inputed data has changed
			//
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit, including setText from Clear, contacts or state restore, redraws the
				// QR images.
				createQRCodeImage(s.toString());
			}

			//
			// Call back during the input data change
			//
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				// Do nothing

			}

			//
			// Call back when the input data has been changed
			//
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Do nothing

			}

		});
	}

	private void createQRCodeImage(final String text){
		//  Null check for input buffer
		if(text == null || text.length() == 0){
			if(mQRcodeImageView != null){
				mQRcodeImageView.setImageBitmap(null);
			}
			if(isDashBord){
				toolbar.changeButtonStatusByPrintDataExist(false);
			}
			mQRcodeText = "";
			mSaveText = "";
			return;
		}

		byte[] str = null;
		try {
			// The code is built from the UTF-8 bytes; if the encoding were missing, str would stay
			// null.
			str = (text.toString()).getBytes(DEFAULT_CHARSET_NAME);
		} catch (UnsupportedEncodingException	e) {
			e.printStackTrace();
		}

		boolean quietZone = true;

		// In tape-edit mode the quiet-zone choice comes from the target QR item; in every other
		// case it stays true.
		if( isDashBord == false && currentTape != null ){
			// CodeItem
			CodeItem qrItem = null;
			if (currentTape.getLayoutType() == 1) {
				qrItem = (CodeItem) currentTape.getTapeItemWithID(currentTape.getSelectedItemID(), currentTape.getTopFrameItem().getChildItem());
			} else {
				qrItem = (CodeItem) currentTape.getTapeItemWithID("CTID-3");
			}
			if(qrItem instanceof QRCodeItem) {
				quietZone = ((QRCodeItem) qrItem).hasQuietZone();
			}
		}

		// The code is square and fits the smaller side, for example a 600 by 400 view gives 400.
		int	qrCodeSize	= Math.min(mQRcodeImageView.getWidth(), mQRcodeImageView.getHeight());
		if(mImage != null){
			mQRcodeImageView.setImageBitmap(null);
			mImage.recycle();
			mImage = null;
		}
		// Create QRCode image
		mImage = LWPrintQRCode.makeCode(str, qrCodeSize, LWPrintQRCode.DataCorrectQuality.Low, true);
		// A failed build leaves mQRcodeText and mQRcodeimage unchanged and shows the error dialog
		// at most once until onDialogOK.
		if(mImage == null){
			mQRcodeImageView.setImageBitmap(null);
			if(!isErrDlgVisible){
				isErrDlgVisible = true;
				// Wait for Dispachkeyevent finished and display error dialog.
				mDelayHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
						if (prev != null) {
							ft.remove(prev);
						}
						ft.addToBackStack(null);
						getSupportFragmentManager();
						Bundle args = new Bundle();
						args.putString("TITLE", getString(R.string.QR_Error_));
						args.putString("MESSAGE", getString(R.string.QR_Error_Msg_));
						mDlg = new NormalAlertDialog();
						mDlg.setArguments(args);
						mDlg.setCancelable(false);
						mDlg.setOkButtonDisplay(false);
						mDlg.setDialogCallback(QRCodeActivity.this, 1);
						// Show Dialog
						ft.add(mDlg, "dialog");
						// Allowing state loss lets the dialog commit even if the activity state
						// has already been saved.
						ft.commitAllowingStateLoss();
					}

				}, 1);
			}
			return;
		}

		if(mQRcodeimage != null){
			mQRcodeimage.recycle();
		}
		// Create QRCode image
		mQRcodeimage = LWPrintQRCode.makeCode(str, qrCodeSize, LWPrintQRCode.DataCorrectQuality.Low, quietZone);
		mQRcodeImageView.setImageBitmap(mImage);
		mQRcodeText = text.toString();
		mSaveText = mQRcodeText;
		if(isDashBord){
			toolbar.changeButtonStatusByPrintDataExist(true);
		}

	}

	// Create a new tape holding the QR code item and make it current.
	private void createNewTapeItem(){
		tmpTape = null;
		tmpTape = new Tape(0);
		//
		// Set TapeMarginSetting
		//
		int nTapMargin = TapeManager.getInstance().getCurrentTape().getTapeMarginSetting();
		tmpTape.setTapeMarginSetting(nTapMargin);
		if(isDashBord)	{
			// With folmake of reading custon Tape from file and so on, need to clear it.
			TapeManager manager = TapeManager.getInstance();
			manager.setCurrentTape(null);
		}
		QRCodeItem qrItem = (QRCodeItem) tmpTape.getTapeItemWithID("CTID-3");
		// The QR item is filled only when a code exists; otherwise the new tape keeps an empty
		// item.
		if((mQRcodeimage != null) && (mQRcodeText.length() != 0) && (qrItem != null)){
			Bitmap qrImage = mQRcodeimage.copy(Bitmap.Config.ARGB_4444, false);
			qrItem.setImage(qrImage);
			qrItem.setCodeText(mQRcodeText);
			qrItem.setAlign(1);
		}
		tmpTape.setSelectedItemID("CTID-3");
		setCurrentTapeItem(tmpTape);
	}

	/**
	 * With no current tape, the list is reset to hold just this tape; otherwise the tape replaces
	 * the one at the current index and becomes current.
	 */
	private void		setCurrentTapeItem(Tape tape){
		TapeManager manager = TapeManager.getInstance();
		if(manager != null){
			if(manager.getCurrentTape() == null){
				// Need to remove all tape
				manager.removeAllTape();
				manager.addTapeObject(tape);
				manager.setCurrentTape(tape);
				manager.setCurrentPosition(0);
			}else {
				manager.replaceTape(tape, manager.getCurrentPosition());
				manager.setCurrentTape(tape);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
			case ACTIVITY_RESULT_CONTACTS:
				String txt;

				// The contacts screen leaves its text in the application; setting it on the field
				// redraws the code.
				txt = m_App.getVcardText();
				if (txt != null) {
					m_edit.setText(txt);
				}

				break;
		}
	}
	//-------------------------------------------------------------
	// Char code check.
	//-------------------------------------------------------------

	private boolean checkCanUseCharset(String text) throws UnsupportedEncodingException
	{
		// Change to another charset name to check char code you like.
		String[] charsetNames = {DEFAULT_CHARSET_NAME	, "Windows-1252"};
		boolean isCanUseCharset = false;

		for(String charsetName : charsetNames){
			byte[] src = text.toString().getBytes(charsetName);
			String str = new String(src, charsetName);
			isCanUseCharset = (text.equals(str));
			if(isCanUseCharset){
				break;
			}
		}

		return isCanUseCharset;
	}
	//-------------------------------------------------------------
	// Show char code error dialog.
	//-------------------------------------------------------------
	private boolean checkCanUseCharacter(String text){
		try {
			if(checkCanUseCharset(text)){
				return true;
			}
			FragmentManager fm = getSupportFragmentManager();
			NormalAlertDialog dialog = new NormalAlertDialog();
			Bundle args = new Bundle();
			args.putString("TITLE", getString(R.string.QR_Error_));
			args.putString("MESSAGE", getString(R.string.QR_Error_Msg_));
			dialog.setArguments(args);
			dialog.setOkButtonDisplay(false);
			dialog.setCancelable(false);
			dialog.setDialogCallback(this, 1);
			// Show Dialog
			dialog.show(fm,  "dialog");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onDialogOK(int id, Object param) {
		isErrDlgVisible = false;
	}

	// Input filter for the QR code text; passes the input through unchanged.
	private class QRcodeFilter implements InputFilter, DialogCallback{
		Context mContext;
		Integer mInputMax = 100;

		public QRcodeFilter(Context context){
			mContext = context;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			return source;
		}

		@Override
		public void onDialogOK(int id, Object param) {
			isErrDlgVisible = false;
		}

	}
//---------------------------------------------------------------------
// Implement the Printable interface
//---------------------------------------------------------------------

	@Override
	public void preparePrint() {
		//
		// Prepare print layout
		//
		createNewTapeItem();

		PrinterStatus status = m_App.getPrinterStatus();
		if (status != null) {
			// A printer-reported width that converts to zero or less is replaced by the tape's own
			// width; the current tape here is tmpTape, set by createNewTapeItem.
			int tapeWidth = Utility.convertTapeWidthDefineToActualTapeWidth(status.getTapeWidth());
			if (tapeWidth <= 0) {
				tapeWidth = tmpTape.getTapeWidthMM();
			}
			Tape tape = TapeManager.getInstance().getCurrentTape();
			tape.setTapeWidthMM(tapeWidth);
		}
		// Positions are calculated on the new tape after its width is set.
		TapeUtil.calcDisplayPosition(this, tmpTape, 1, m_App);
		return ;
	}

	@Override
	public int preparePreview() {
		//
		// Prepare preview layout
		//
		createNewTapeItem();

		// Same preparation as preparePrint; the method then returns the fixed value 101 to its
		// caller.
		PrinterStatus status = m_App.getPrinterStatus();
		if (status != null) {

			int tapeWidth = Utility.convertTapeWidthDefineToActualTapeWidth(status.getTapeWidth());
			if (tapeWidth <= 0) {
				tapeWidth = tmpTape.getTapeWidthMM();
			}
			Tape tape = TapeManager.getInstance().getCurrentTape();
			tape.setTapeWidthMM(tapeWidth);
		}
		TapeUtil.calcDisplayPosition(this, tmpTape, 1, m_App);

		return 101;
	}

//-------------------------------------------------------------
// Save Information
//-------------------------------------------------------------
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putBoolean("FIRST_DISP", isFirstDisp);
		savedInstanceState.putString("SAVE_STRING", this.mSaveText);
		// Records whether the main field had focus, so onWindowFocusChanged shows the keyboard
		// again after recreation.
		bEditFocus = false;
		if(m_edit == this.getCurrentFocus()) {
			bEditFocus = true;
		}
		savedInstanceState.putBoolean("EDIT_FOCUS", bEditFocus);

		m_App.setPrint(toolbar.getPrint());
		StatusDisplay popup = (StatusDisplay) findViewById(R.id.popup);
		// If the toolbar shows the status panel when a print starts, the panel is not remembered
		// as open; otherwise its current visibility is saved.
		if (toolbar.isDisplayStatusOnPrintStart()) {
			m_App.setStatusDisplay(false);
		} else {
			m_App.setStatusDisplay(popup.isStatusDisplayed);
		}
		m_App.setStatusDisplayActivityName(this.getClass().getName());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restore Value
		isFirstDisp = savedInstanceState.getBoolean("FIRST_DISP");
		mSaveText = savedInstanceState.getString("SAVE_STRING");
		mQRcodeText = mSaveText;
		// setText runs the watcher, which redraws the code from the restored text.
		m_edit.setText(mQRcodeText);
		bEditFocus = savedInstanceState.getBoolean("EDIT_FOCUS");

		toolbar.setPrint(m_App.getPrint());
		if (m_App.getPrint() != null) {
			// The print object kept by the application is attached to this new activity instance
			// so its callbacks reach this screen.
			m_App.getPrint().setActivity(this);
		}
	}


	private boolean bEditFocus = true;
	private final Runnable showKeyBoardDelay = new Runnable()
	{
		@Override
		public void run() {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(m_edit, 0 );
		}
	};

	@Override
	public ToolBar getToolBar() {
		return toolbar;
	}

	@Override
	public boolean existPrintData() {
		// True only when the preview holds a drawable whose bitmap is not null; the drawable is
		// assumed to be a BitmapDrawable.
		return !(mQRcodeImageView.getDrawable()==null || ((BitmapDrawable) mQRcodeImageView.getDrawable()).getBitmap() == null);
	}

	@Override
	public void	onGetPrinterStatus(PrinterStatus status){
		return;
	}

	@Override
	public void onPrintEnd() {
		toolbar.setPrinting(false);
		// Skipped when onResume already handled a running print, so status action 2 is not sent
		// twice.
		if(!isStatusDisplayOnResumePrinting) {
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					toolbar.btnStatusOnClick(2);
				}
			}, 1);
		}
	}

	// Need to release bitmap at onStop.
	@Override
	protected void onStop() {
		// The image view is cleared before recycling so it never draws a recycled bitmap;
		// onWindowFocusChanged rebuilds the bitmap later.
		if(mQRcodeimage != null){
			mQRcodeImageView.setImageBitmap(null);
			mQRcodeimage.recycle();
			mQRcodeimage = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// After an early finish in onCreate, only the superclass teardown runs.
		if(isDestroySkip){
			isDestroySkip = false;
			super.onDestroy();
		}else {
			// In dashboard mode the dashboard's reference to this activity, set in onCreate, is
			// cleared.
			if (isDashBord) {
				((DushBoardActivity)(m_App.getSourceActivity())).setMoveActivity(null);
			}
			super.onDestroy();
		}
	}
}
