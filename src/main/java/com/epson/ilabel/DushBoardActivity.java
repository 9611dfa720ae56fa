/*
 * Runs the app's home dashboard. It shows a fading splash, wires the menu rows to feature
 * activities and shows the selected printer's name and status icon. On a normal start it binds the
 * print service, creates form folders, copies localized Layout and Catalog assets, loads the
 * working tape, starts background thumbnail creation and content update services, and routes
 * launch intents that carry barcode commands or tape files. Printer handling is a cycle of timers:
 * a status poll repeats every 30 s, and when no printer is selected it runs discovery for 10 s,
 * collecting found printers in dataList. When discovery ends it picks a printer and restarts
 * polling. Lifecycle methods keep or stop discovery and polling according to flags set when child
 * activities are launched, and status results are also forwarded to the registered child activity
 * in moveActivity.
 */
package com.epson.ilabel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import androidx.fragment.app.FragmentManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.epson.ilabel.form.FormUtility;
import com.epson.ilabel.form.OddUpdateService;
import com.epson.ilabel.form.WebRequestService;
import com.epson.ilabel.mixLength.NumberOfLabelDialog;
import com.epson.ilabel.net.EpsonURL;
import com.epson.ilabel.onlineservice.OnlineServiceSelectActivity;
import com.epson.ilabel.preference.PreferenceManager;
import com.epson.ilabel.printer.IPrintService;
import com.epson.ilabel.printer.IPrinterDiscoverCallback;
import com.epson.ilabel.printer.PrinterInformation;
import com.epson.ilabel.printer.PrinterStatus;
import com.epson.ilabel.tape.AnalyzeLayoutData;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.utility.FileUtils;
import com.epson.ilabel.utility.LogUtils;
import com.epson.ilabel.utility.PrintLogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements AnimationListener for the splash fade, Runnable as the body of the thumbnail thread
 * started by createImage, and DialogCallback for the already-running and select-printer dialogs.
 */
public class DushBoardActivity extends BaseActivity implements
		android.view.animation.Animation.AnimationListener, Runnable,
		DialogCallback {

	public static final String DUSH_BOARD_ACTIVITY = "dush_board_activity";

	public static final String FOLDER_PATH = "Form/";

	public static final String IS_STAGING = "is_staging";

	/**
	 * Dialog ids passed with setDialogCallback and switched on in onDialogOK.
	 */
	private static final int DIALOG_ALREADY_RUNNING = 1;
	private static final int DIALOG_SELECT_PRINTER = 2;

	/**
	 * The splash stays fully opaque for this many milliseconds before the fade starts.
	 */
	private static final int SPLASH_TIME_START_ANIMATION = 2000;
	/**
	 * Fade length in milliseconds, so the splash is gone about 4 s after it starts.
	 */
	private static final int SPLASH_TIME_END_ANIMATION = 2000;
	/**
	 * Request code for PrintSettingActivity, checked in onActivityResult.
	 */
	private static final int ACTIVITY_REQUEST_PRINTSETTING = 1;

	// splash image
	private static boolean dispSplash = true;

	private AlphaAnimation alphaanime; // animation

	/**
	 * When true, onCreate skipped nearly all setup, so onDestroy must also skip unregistering the
	 * receiver and unbinding the service.
	 */
	private boolean isAlreadyRunning; // checking if already running.
	/**
	 * Back is ignored until the splash has finished or been skipped; onKeyDown still consumes the
	 * key while this is false.
	 */
	private boolean isEnableBackkey;
	/**
	 * Set by checkFileStart when the launch carries a tape file. While true, polling is not
	 * started on service connect, and onPause leaves both timers alone.
	 */
	private boolean isFileStart;

	/**
	 * The repeating 30-second status timer; null means no poll is scheduled, which onResume checks
	 * before starting one.
	 */
	private Timer getStatusTimer;

	private boolean mIsBound;

	/**
	 * The 10-second discovery timeout. onSearchPrinterTimeUp acts only while this is non-null, and
	 * stopPrinterSearchTimer nulls it so a selection already made is not redone.
	 */
	private Timer stopSearchTimer;

	/**
	 * Printers reported during the current discovery. It is filled on a binder thread and read on
	 * a timer thread, so every access in this class holds its monitor.
	 */
	private List<PrinterInformation> dataList = new ArrayList<PrinterInformation>();
	/**
	 * Latest status read from the printer; null means none has been read since polling was last
	 * started.
	 */
	private PrinterStatus status;

	/**
	 * Created on the main thread, so runnables posted from timer or binder threads (dispData,
	 * doSearchPrinter) run on the UI thread.
	 */
	private Handler detectPrinterHandler = new Handler();
	/**
	 * Set in onPause, so onResume restarts polling only after a pause; the first start comes from
	 * onServiceConnected instead.
	 */
	private boolean requireStartTimerOnResume;

	/**
	 * Set before launching QR code, barcode and time stamp screens so onPause keeps the status
	 * timer running for them; onResume clears it.
	 */
	private boolean isRequireKeepGetStatus;

	/**
	 * Child activity registered through setMoveActivity that receives toolbar and popup status
	 * updates; cleared on every resume.
	 */
	private Activity moveActivity;
	/**
	 * True between onResume and onPause; with isRequireKeepGetStatus it decides whether polling
	 * restarts right after discovery chooses a printer.
	 */
	private boolean isVisible;

	private HomeButtonReceive m_HomeButtonReceive; // HOME button receiver

	private Thread createImageThread = null;
	/**
	 * Delays the splash start so it runs after onCreate has returned.
	 */
	Handler mHandler = new Handler();

	public boolean isStaging = false;

	/**
	 * Intent named after the AIDL interface; kept so doUnbindService can stop the same service it
	 * started.
	 */
	private Intent serviceIntent = null;
	private IPrintService mMyServiceIf = null;
	private ServiceConnection mConnection = new ServiceConnection() {
		// Publishes the interface through m_App, which discovery and status reads use, then starts
		// polling at once unless the launch is opening a file.
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(this.getClass().getSimpleName(), "onServiceConnected");
			mMyServiceIf = IPrintService.Stub.asInterface(service);
			if (mMyServiceIf != null) {
				m_App.setServiceIf(mMyServiceIf);
			}

			if (!isFileStart) {
				startGetPrinterStatusTimer(false);
			}
		}

		// Only this field is cleared; the copy stored in m_App is left as it was.
		public void onServiceDisconnected(ComponentName className) {
			Log.d("ServiceConnection", "onServiceDisconnected");
			mMyServiceIf = null;
		}
	};

	private IPrinterDiscoverCallback mCallback = new IPrinterDiscoverCallback.Stub() {

		// Runs on a binder thread for each printer found. Every result goes into dataList for
		// onSearchPrinterTimeUp to choose from, but when no printer is selected or stored and this
		// one's product contains the first PRINTER_PRIORITY entry, it is selected at once without
		// waiting for the timeout.
		public void onFindPrinter(PrinterInformation printer)
				throws RemoteException {
			LogUtils.w("DushBoardActivity", "onFindPrinter " + printer.getName());

			Log.d(this.getClass().getSimpleName(),
					"Find ->" + printer.getName());
			Log.d(this.getClass().getSimpleName(),
					"Find ->" + printer.getHost());
			Log.d(this.getClass().getSimpleName(),
					"Find ->" + printer.getPort().toString());
			Log.d(this.getClass().getSimpleName(),
					"Find ->" + printer.getType());
			Log.d(this.getClass().getSimpleName(),
					"Find ->" + printer.getDomain());
			synchronized (dataList) {
				dataList.add(printer);
			}
			
			if (m_App.getPrinterName() == null
					&& m_App.getStoredPrinter() == null) {
				// The highest priority model will be selected.
				if (printer.getProduct().contains(
						ApplicationDefines.PRINTER_PRIORITY[0])) {
					// Cancels the timeout, stops discovery and clears the keep-search flag, so
					// onSearchPrinterTimeUp does not run a second selection.
					stopPrinterSearchTimer();

					m_App.setPrinter(printer);
					synchronized (dataList) {
						// Cleared because the selection is done and the collected results are no
						// longer needed.
						dataList.clear();
					}
					startGetPrinterStatusTimer(false);
				}
			}
		}

		// Removes the first listed printer that Utility.isSamePrinter matches, so a printer that
		// vanished before the timeout is not chosen.
		public void onRemoverPrinter(PrinterInformation printer)
				throws RemoteException {
			Log.d(this.getClass().getSimpleName(),
					"Remove ->" + printer.getName());
			Log.d(this.getClass().getSimpleName(),
					"Remove ->" + printer.getHost());
			Log.d(this.getClass().getSimpleName(),
					"Remove ->" + printer.getPort().toString());
			Log.d(this.getClass().getSimpleName(),
					"Remove ->" + printer.getType());
			Log.d(this.getClass().getSimpleName(),
					"Remove ->" + printer.getDomain());
			synchronized (dataList) {
				// indexOfPrinter reads dataList without locking, so it is called inside this
				// block.
				int removeIndex = indexOfPrinter(printer);
				if (removeIndex != -1) {
					dataList.remove(removeIndex);
				}
			}
		}
	};

	/**
	 * Main-thread handler whose handleMessage does nothing; it carries the popup runnables from
	 * dispPrinterStatusDelay, and the thumbnail thread's final message is dropped here.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);

		// Stores the country code so onDestroy can detect a region change and relaunch the
		// dashboard.
		m_App.setPreviousLanguage(Locale.getDefault().getCountry());
		isAlreadyRunning = Utility.checkAlreadyRunning(this);

		// A second instance only shows the already-running dialog; onDialogOK finishes it unless
		// the dialog reports a rotation.
		if (isAlreadyRunning) {
			Utility.showMessageAlreadyRunning(this, this,
					DIALOG_ALREADY_RUNNING);
		} else {
			// check if already running.
			AppData.setAlreadyRunning();

			m_App.setDushBoardActivityLaunch(true);

			initialize();
			doBindService();
			
			// When a finish was requested, the splash and the dummy overlay are hidden at once and
			// back is enabled; the flag is then consumed.
			if (m_App.isRequireFinish()) {
				LinearLayout linearSplash = (LinearLayout) findViewById(R.id.linearSplash);
				linearSplash.setVisibility(View.GONE);
				LinearLayout linearDummy = (LinearLayout) findViewById(R.id.linearDummy);
				linearDummy.setVisibility(View.GONE);
				isEnableBackkey = true;

				m_App.setRequireFinish(false);
			}

			// display splash.
			if (dispSplash) {
				// The fade is started from a posted runnable, and onAnimationEnd later runs
				// getParameter to handle the launch intent.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						splashAnimation();
					}

				}, 1);

			} else {
				// Splash skipped, as after a rotation, so the intent is handled here instead of in
				// onAnimationEnd. dispSplash is set back to true so the next fresh creation shows
				// the splash again.
				removeSplash();
				isEnableBackkey = true;

				dispSplash = true;
				// getParameter returns true only when it handed a tape file to MainActivity; then
				// the dummy overlay stays up.
				if (!getParameter()) {
					LinearLayout linearDummy = (LinearLayout) findViewById(R.id.linearDummy);
					linearDummy.setVisibility(View.GONE);
				}
			}

			// set font.
			m_App.setDefaultSystemFontPath(Utility.getDefaultSystemFontPath());

			// Folders are made before copyAsset writes into them.
			createFolders();
			getLanguage();

			// readSetting loads the stored printer that is checked just below.
			m_App.readSetting();
			
			// drop a stored printer that does not belong to the current region.
			PrinterInformation tempPrinter = m_App.getPrinter();
			// Clears a stored printer by name: outside the Korea language setting a name
			// containing "OK" is dropped, and under it a name containing "LW" is dropped.
			if(tempPrinter != null){
				if(!Utility.isKoreaLanguage()){
					String name = tempPrinter.getName();
					if(name.contains("OK")){
						m_App.setPrinter(null);
					}
				}
				else{
					String name = tempPrinter.getName();
					if(name.contains("LW")){
						m_App.setPrinter(null);
					}
				}
			}

			setButtonOnClickListener();

			// set home button receiver.
			m_HomeButtonReceive = new HomeButtonReceive();
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			// ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when the home key is pressed, among other
			// cases; the receiver is unregistered in onDestroy.
			registerReceiver(m_HomeButtonReceive, iFilter);

			// Loads the working tape before initializeTapeWidth and the status cycle adjust its
			// width.
			readDefalutsLayout();
			// copyAsset creates both markers when they are missing; doUpdateContents below reads
			// them without a null check, so this call must come first.
			copyAsset();	

			
			// Only decides whether thumbnails must be made; the work runs on a background thread.
			createImage();
			
			EpsonURL.SetCommerical();
			doUpdateContents();

			// The status field is still null here, so this has no effect until a status has been
			// read.
			initializeTapeWidth();

			dispData();

			requireStartTimerOnResume = false;

			m_App.setRequireKeepSearchPrinter(false);

			// The dummy view consumes every touch, blocking taps on the menu while it is visible.
			View dummyView = findViewById(R.id.vDummy);
			dummyView.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {

					return true;
				}
			});

			// Only on a fresh start, not a recreation, are the temporary files from
			// getFilePathOutput deleted, including any tmp.le2 from an earlier import.
			if (savedInstanceState == null) {
				String tmpDirPath = getFilesDir() + tmpDir;

				File tmpDir = new File(tmpDirPath);
				if (tmpDir.exists()) {
					File[] tmpFileArray = tmpDir.listFiles();

					for (File file : tmpFileArray) {
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Back saves preferences, releases application objects and finishes, but only once enabled; it
	 * is consumed either way, while other keys return false and pass on.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (isEnableBackkey) {
				PreferenceManager.savePreference(m_App,
						getApplicationContext());
				m_App.releaseObject();
				finish();
			}
			break;
		default:
			return false;
		}

		return true;
	}

	/**
	 * Maps the locale to an image folder name: pt-PT keeps its country, zh-CN becomes zh-Hans,
	 * zh-TW becomes zh-Hant, and anything else uses the bare language. For example, en_US gives
	 * .../LayoutImage/en. The path is stored in m_App whether or not the folder was just made.
	 */
	private void createImageFolder() {
		String language = Locale.getDefault().getLanguage();

		String folderPath = getFilesDir().getAbsolutePath() + "/LayoutImage/";

		String country = Locale.getDefault().getCountry();
		String langFolderPath;

		if (language.equals("pt") && country.equals("PT")) {
			langFolderPath = folderPath + language + "-" + country;
		} else if (language.equals("zh") && country.equals("CN")) {
			langFolderPath = folderPath + language + "-Hans";
		} else if (language.equals("zh") && country.equals("TW")) {
			langFolderPath = folderPath + language + "-Hant";
		} else {
			langFolderPath = folderPath + language;
		}

		File langFolder = new File(langFolderPath);
		// When the folder for the current language is missing, the LayoutImage folder is deleted
		// before the new language folder is created.
		if (!langFolder.exists()) {
			File folder = new File(folderPath);
			if (folder.exists()) {
				folder.delete();
			}

			langFolder.mkdirs();
		}

		m_App.setImageFolderPath(langFolderPath);
	}

	/**
	 * Creates the Form root, then the plist, file and image folders for both Catalog and Layout,
	 * plus the print log folder.
	 */
	private void createFolders() {
		String folderPath = getFilesDir().getAbsolutePath() + "/Form";
		FormUtility.makeFolder(folderPath);

		FormUtility.makeFolder(FormUtility.getFormPath(this, "Catalog"));
		FormUtility.makeFolder(FormUtility.getFormPath(this, "Layout"));

		FormUtility.makeFolder(FormUtility.getFormFilePath(this, "Catalog"));
		FormUtility.makeFolder(FormUtility.getFormFilePath(this, "Layout"));

		FormUtility.makeFolder(FormUtility.getFormImagePath(this, "Catalog"));
		FormUtility.makeFolder(FormUtility.getFormImagePath(this, "Layout"));

		FormUtility.makeFolder(FormUtility.getPrintLogPath(this));
	}

	/**
	 * Recopies Layout and then Catalog assets when that type's marker is missing, not initialized,
	 * or was made for another language. For example, a marker saved with "en" and a corrected
	 * language of "fr" triggers a fresh copy. Each copy sets assetCopy, which makes
	 * doUpdateContents request a web update, and the preferences are saved right away.
	 */
	private void copyAsset() {
		String language = FormUtility.getCorrectedLanguage();
		String oldLanguage;

		CurrentMarker currentMarker = m_App.getCurrentLayoutMarker();
		// Empty when there is no marker, so the language comparison below cannot throw.
		oldLanguage = "";
		if(currentMarker != null)
			oldLanguage = currentMarker.getLanguage();
		
		if (currentMarker == null
				|| !currentMarker.isInitailized()
				|| !oldLanguage.equals(language)) {
			copyAsset("Layout");
			if (currentMarker == null) {
				currentMarker = new CurrentMarker();
				m_App.setCurrentLayoutMarker(currentMarker);
			}
			currentMarker.setInitialized(true);
			currentMarker.setAssetCopy(true);
			currentMarker.setLanguage(language);

			PreferenceManager.savePreference(m_App, this);
		}

		currentMarker = m_App.getCurrentCatalogMarker();
		oldLanguage = "";
		if(currentMarker != null)
			oldLanguage = currentMarker.getLanguage();
		
		if (currentMarker == null
				|| !currentMarker.isInitailized()
				|| !oldLanguage.equals(language)) {
			copyAsset("Catalog");
			if (currentMarker == null) {
				currentMarker = new CurrentMarker();
				m_App.setCurrentCatalogMarker(currentMarker);
			}
			currentMarker.setInitialized(true);
			currentMarker.setAssetCopy(true);
			currentMarker.setLanguage(language);

			PreferenceManager.savePreference(m_App, this);
		}
	}

	/**
	 * Clears the type's file and image folders, then copies assets from type/language and
	 * type/language/Files. For example, type Layout with language en reads Layout/en and
	 * Layout/en/Files.
	 */
	private void copyAsset(String type) {
		String language = FormUtility.getCorrectedLanguage();

		String inputPlistsPath = type + "/" + language;
		String inputFilePath = type + "/" + language + "/Files";
		String outputPlistsPath = FormUtility.getFormPath(this, type);
		String outputFilePath = FormUtility.getFormFilePath(this, type);

		FormUtility.clearFolder(outputFilePath);
		FormUtility.clearFolder(FormUtility.getFormImagePath(this, type));

		FormUtility.fromAssetToFolder(this, inputPlistsPath, outputPlistsPath);
		FormUtility.fromAssetToFolder(this, inputFilePath, outputFilePath);
	}

	// create state: 0 = creating, 1 = finished.
	private void createImage() {
		boolean isCatalog = createCatalogImage();
		boolean isLayout = createLayoutImage();

		if (isCatalog) {
			m_App.setCatalogCreateState(0);
		} else {
			if (!isCatalog
					&& m_App.getCatalogCreateState() != 0) {
				m_App.setCatalogCreateState(1);
			}
		}

		if (isLayout) {
			m_App.setLayoutCreateState(0);
		} else {
			if (!isLayout
					&& m_App.getLayoutCreateState() != 0) {
				m_App.setLayoutCreateState(1);
			}
		}

		if (isCatalog || isLayout) {
			createImageThread = new Thread(this);
			createImageThread.start();
		}
	}

	/**
	 * Thumbnail thread body: regenerates each type whose state is not 1 and marks it 1 when done,
	 * so a type left at 0 by an unfinished earlier run is redone here too.
	 */
	public void run() {
		try {
			Thread.sleep(10);

			if (m_App.getCatalogCreateState() != 1) {
				createLayoutImage("Catalog");
				m_App.setCatalogCreateState(1);
			}
			if (m_App.getLayoutCreateState() != 1) {
				createLayoutImage("Layout");
				m_App.setLayoutCreateState(1);
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Sent after both types; handler ignores the message.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Returns true when the Catalog thumbnail folder had to be created or is empty, creating it as
	 * a side effect. Despite the name, it builds no images.
	 */
	private boolean createCatalogImage() {
		boolean isLoading = false;

		String langFolderPath = m_App.getImageFolderPath();
		String catalogFolderPath = langFolderPath + "/Catalog";
		File langFolder = new File(catalogFolderPath);
		if (!langFolder.exists()) {
			langFolder.mkdirs();
			isLoading = true;
		} else {
			File[] files = langFolder.listFiles();
			if(files.length <= 0)
				isLoading = true;
		}

		return isLoading;
	}

	/**
	 * Same check as createCatalogImage for the Layout thumbnail folder.
	 */
	private boolean createLayoutImage() {
		boolean isLoading = false;

		String langFolderPath = m_App.getImageFolderPath();
		String catalogFolderPath = langFolderPath + "/Layout";
		File langFolder = new File(catalogFolderPath);
		if (!langFolder.exists()) {
			langFolder.mkdirs();
			isLoading = true;
		}
		else {
			File[] files = langFolder.listFiles();
			if(files.length <= 0)
				isLoading = true;
		}

		return isLoading;
	}

	/**
	 * Subfolder of getFilesDir used for imported content without a usable extension; cleared on a
	 * fresh onCreate.
	 */
	private static final String tmpDir = "/tmp/";

	/**
	 * Sets both keep flags so onPause leaves discovery and polling running while the barcode
	 * screen is open; the source activity and extras tell it that it came from the dashboard with
	 * external text.
	 */
	private void startBarCodeActivity(int barCodeType, String value) {
		Intent intent;

		m_App.setRequireKeepSearchPrinter(true);
		isRequireKeepGetStatus = true;

		m_App.setSourceActivity(this);
		intent = new Intent(this, BarCodeActivity.class);
		intent.putExtra("BARCODETEXT", value);
		intent.putExtra(getString(R.string.call_barcode_type), barCodeType);
		intent.putExtra(getString(R.string.call_external), true);
		intent.putExtra(getString(R.string.call_dashboard), true);

		startActivity(intent);
	}

	/**
	 * ------------------------------------------------------------------- -
	 * Description : get parameter return ret true : request start from file.
	 * ------------------------------------------------------------------- -
	 */
	private boolean getParameter() {
		// Returns true only when a tape file was passed on to MainActivity. It also reloads the
		// static dispSplash from the DISP_SPLASH extra, defaulting to true.
		boolean ret;

		ret = false;

		Intent intent = getIntent();
		dispSplash = intent.getBooleanExtra("DISP_SPLASH", true);

		String command = intent.getStringExtra("BARCODECOMMAND");
		if (command != null) {
			// Removed so handling the same intent again does not relaunch the barcode screen.
			intent.removeExtra("BARCODECOMMAND");

			String value = intent.getStringExtra("BARCODETEXT");
			// Command to screen: QRC opens QRCodeActivity; C39, C28, ITF, BAR, UPA, UPE, EA8 and
			// EA3 open BarCodeActivity with types 0 to 7 in that order. An unknown command falls
			// through to the file handling below.
			if (command.equals("QRC")) {
				m_App.setRequireKeepSearchPrinter(true);
				isRequireKeepGetStatus = true;

				m_App.setSourceActivity(this);
				intent = new Intent(this, QRCodeActivity.class);
				intent.putExtra("BARCODETEXT", value);
				intent.putExtra(getString(R.string.call_dashboard), true);

				startActivity(intent);
				return ret;

			} else if (command.equals("C39")) {
				startBarCodeActivity(0, value);
				return ret;

			} else if (command.equals("C28")) {
				startBarCodeActivity(1, value);
				return ret;

			} else if (command.equals("ITF")) {
				startBarCodeActivity(2, value);
				return ret;
			} else if (command.equals("BAR")) {
				startBarCodeActivity(3, value);
				return ret;
			} else if (command.equals("UPA")) {
				startBarCodeActivity(4, value);
				return ret;
			} else if (command.equals("UPE")) {
				startBarCodeActivity(5, value);
				return ret;
			} else if (command.equals("EA8")) {
				startBarCodeActivity(6, value);
				return ret;
			} else if (command.equals("EA3")) {
				startBarCodeActivity(7, value);
				return ret;
			}
		}

		// The MAIL_TAPE_PATH extra takes precedence over the intent's data URI.
		String readData = intent.getDataString();
		String filePath = intent.getStringExtra("MAIL_TAPE_PATH");
		if (filePath != null) {
			// The path is converted only on API level 25 or lower; on newer levels it is passed to
			// MainActivity as given.
			if (Build.VERSION.SDK_INT <= 25) {
				if (chkPreview(filePath)) {
					String fileRead = "";

					if (filePath.indexOf("content://") == 0) {
						fileRead = filePath;
					} else {
						fileRead = "content://" + filePath;
					}
					String filePathPreview = getFilePathOutput(intent, fileRead);
					if (filePathPreview != null) {
						filePath = filePathPreview;
					}
				} else {
					if (filePath.indexOf("file://") == 0) {
						filePath = filePath.substring("file://".length());
					}
				}
			}
			m_App.setShowTakeFileDialog(false);

			// export the tape.
			Intent mainActivityIntent = new Intent(this, MainActivity.class);
			mainActivityIntent.putExtra("MAIL_TAPE_PATH", filePath);
			mainActivityIntent.putExtra(getString(R.string.call_dashboard),
					true);
			startActivity(mainActivityIntent);
			// Keeps the dummy overlay up, because the caller hides it only when this returns
			// false.
			ret = true;
		} else {
			if (readData != null) {
				if (chkPreview(readData)) {
					String readDataPreview = getFilePathOutput(intent, readData);
					if (readDataPreview != null) {
						readData = readDataPreview;
					}

				} else {
					if (readData.indexOf("file://") == 0) {
						readData = readData.substring("file://".length());
					}
				}
				m_App.setShowTakeFileDialog(false);

				// export the tape.
				Intent mainActivityIntent = new Intent(this, MainActivity.class);
				mainActivityIntent.putExtra("MAIL_TAPE_PATH", readData);
				mainActivityIntent.putExtra(getString(R.string.call_dashboard),
						true);
				startActivity(mainActivityIntent);
				ret = true;
			}
		}

		return ret;
	}

	private boolean chkPreview(String filePath) {
		boolean ret = false;

		if (filePath != null) {
			// true when the path is not on local storage.
			int len = filePath.indexOf("/mnt/");
			if (len != 0) {
				len = filePath.indexOf("file:///mnt/");
				if (len != 0) {
					len = filePath.indexOf("/storage/");
					if (len != 0) {
						len = filePath.indexOf("file:///storage/");
						if (len != 0) {
							ret = true;
						}
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Copies the content behind the URI to a local file and returns its path, or null on any
	 * failure or rejection. The target name comes from getFilePathPreview: a name with an
	 * extension must pass FileUtils.isLe1Ext and contain no ".." segment, and anything without an
	 * extension goes to filesDir/tmp/tmp.le2.
	 */
	private String getFilePathOutput(Intent intent, String filePath) {
		String retFileName = null;
		InputStream is = null;

		try {
			Uri filePathUri = Uri.parse(filePath);
			is = getContentResolver().openInputStream(filePathUri);
			String fileName = getFilePathPreview(intent, filePath);

			// check extension
			int extensionPos = fileName.lastIndexOf(".");
			int extensionPosD = fileName.lastIndexOf("/");
			// An extension counts only if the last dot follows the last slash. For example,
			// a/b.le1 has the dot at 3 and the slash at 1, giving .le1. dir.x/file has the dot at
			// 3 and the slash at 5, so it takes the tmp branch.
			if ((extensionPos > 0) && (extensionPosD < extensionPos)) {
				String extension = fileName.substring(extensionPos);
				if (extension != null) {
					// A name with a ".." segment is rejected here, so the copy is never written
					// outside the named path.
					if (FileUtils.isLe1Ext(extension) == false
							|| hasParentReference(fileName)) {
						is.close();
						return retFileName;
					}

					File file = new File(fileName);
					createFileWithInputStream(is, file);

					retFileName = fileName;

					is.close();
				} else {
					is.close();
					return retFileName;
				}
			} else {
				String externalDirPath = getFilesDir() + tmpDir;
				File inFile = new File(externalDirPath);
				if (!inFile.exists()) {
					boolean result = inFile.mkdir();
					if (!result) {
						Log.e("hydrogen", "mkdir(internal)");
						return retFileName;
					}
				}

				// Fixed name, so each import of this kind overwrites the previous tmp.le2.
				externalDirPath = externalDirPath + "tmp.le2";
				File file = new File(externalDirPath);
				createFileWithInputStream(is, file);

				retFileName = externalDirPath;

				is.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return retFileName;
	}

	/**
	 * Checks whole segments only: a/../b gives true, while a/..b gives false because its segment
	 * is "..b".
	 */
	private static boolean hasParentReference(String path) {
		for (String segment : path.split("/")) {
			if (segment.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the US format flag and picks the unit label shown across the app: inch for US format,
	 * milli otherwise.
	 */
	private void getLanguage() {
		m_App.setUSFormat(Utility.isUSLanguage());

		// unit.
		Resources res = getResources();

		if (m_App.isUSFormat()) {
			m_App.setUnitText(res.getString(R.string.inch));
		} else {
			m_App.setUnitText(res.getString(R.string.milli));
		}
	}

	// setting button click listener.
	private void setButtonOnClickListener() {
		// Each menu row passes a fixed position to clickList: rows 1 to 8 give 0 to 7, online
		// service gives 8, and list11 gives 10; no row here passes 9.
		ImageButton imgbtnCopyright = (ImageButton) findViewById(R.id.imgbtn_copyright);
		imgbtnCopyright.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				imgbtnCopyrightOnClick();
			}
		});

		LinearLayout list1 = (LinearLayout) findViewById(R.id.list1);
		list1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				clickList(0);
			}
		});

		LinearLayout list2 = (LinearLayout) findViewById(R.id.list2);
		list2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				clickList(1);
			}
		});

		LinearLayout list3 = (LinearLayout) findViewById(R.id.list3);
		list3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				clickList(2);
			}
		});

		LinearLayout list4 = (LinearLayout) findViewById(R.id.list4);
		list4.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				clickList(3);
			}
		});
		LinearLayout list5 = (LinearLayout) findViewById(R.id.list5);
		list5.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				clickList(4);
			}
		});

		LinearLayout list6 = (LinearLayout) findViewById(R.id.list6);
		list6.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				clickList(5);
			}
		});

		LinearLayout list7 = (LinearLayout) findViewById(R.id.list7);
		list7.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				clickList(6);
			}
		});

		LinearLayout list8 = (LinearLayout) findViewById(R.id.list8);
		// Row 8, the reseller search, is wired only under the Korea language setting and hidden
		// otherwise.
		if (Utility.isKoreaLanguage()) {
			list8.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					clickList(7);
				}
			});
		} else {
			list8.setVisibility(View.GONE);
		}
		
		LinearLayout listOnlineService = (LinearLayout) findViewById(R.id.listOnlineService);
		listOnlineService.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickList(8);
			}
		});
		
		LinearLayout list11 = (LinearLayout) findViewById(R.id.list11);
		list11.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickList(10);
			}
		});
		
		// The print setting button and its surrounding row open the same screen.
		ImageButton btn = (ImageButton) findViewById(R.id.imgbtn_printsetting);
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				btnPrintSettingOnClick();
			}
		});
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_printsetting);
		ll.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				llPrintSettingOnClick();
			}
		});

	}

	/**
	 * Runs only when TapeManager has no current tape. It prefers the local cache.le1 and falls
	 * back to the bundled default layout XML. A built tape gets its update flags from the cache
	 * file and becomes the current tape at position 0.
	 */
	private void readDefalutsLayout() {
		TapeManager manager = TapeManager.getInstance();
		Tape tape = manager.getCurrentTape();
		if (tape == null) {
			Object object = XMLReader.readInfoFileForLocal(this, "cache.le1");
			if (object == null) {
				object = XMLReader
						.readInfoFile(this, R.xml.defaults_layout);
			}

			if (object != null) {
				tape = AnalyzeLayoutData.createLayoutHasPages(object, true, this);
				if (tape != null) {

					PrintLogHelper.loadUpdateFlagFile(this, tape, "cache.le1");

					manager.addTapeObject(tape);
					manager.setCurrentTape(tape);
					manager.setCurrentPosition(0);
				} else {
					object = XMLReader.readInfoFile(this,
							R.xml.defaults_layout);
					tape = AnalyzeLayoutData.createLayoutHasPages(object, true, this);
				}
			}
		}
	}

	/**
	 * Must run on the UI thread; timer code posts it through detectPrinterHandler. It shows the
	 * printer name after Utility.removeEpsonString, and the status icon from column 0 of the row
	 * that getPrintStatusDisplayItem returns.
	 */
	private void dispData() {
		PrinterInformation task;
		int status;
		TextView tv = (TextView) findViewById(R.id.txt_printer_status);
		task = m_App.getPrinter();
		int DROID_PRINTER_STATUS_IMAGE_TEXT_MAPPING[][];

		// With no printer selected, the name text is left as it was.
		if (task != null) {
			String name = task.getName();

			tv.setText(Utility.removeEpsonString(name));
		}

		ImageView ivStatus = (ImageView) findViewById(R.id.img_printer_status);

		// app status: 10 = no printer, 11 = status not yet received, 12 = status received.
		if (this.status != null) {
			// The raw device status is only logged; the icon comes from the mapped value below.
			status = this.status.getDeviceStatus();
			Log.w("dispData", "printerStatus = " + status);

			status = Utility.getPrintStatusDisplayItem(
					12,
					this.status.getDeviceStatus(), this.status.getDeviceError());
			DROID_PRINTER_STATUS_IMAGE_TEXT_MAPPING = Constants.PRINTER_STATUS_IMAGE_TEXT_MAPPING;
			ivStatus.setImageResource(DROID_PRINTER_STATUS_IMAGE_TEXT_MAPPING[status][0]);
		} else {
			// Without a status, code 10 is shown when no printer is selected and 11 when one is
			// selected but not yet read; -1 fills the device status and error.
			if (task == null) {
				status = Utility
						.getPrintStatusDisplayItem(
								10,
								-1, -1);
			} else {
				status = Utility
						.getPrintStatusDisplayItem(
								11,
								-1, -1);
			}

			DROID_PRINTER_STATUS_IMAGE_TEXT_MAPPING = Constants.PRINTER_STATUS_IMAGE_TEXT_MAPPING;
			ivStatus.setImageResource(DROID_PRINTER_STATUS_IMAGE_TEXT_MAPPING[status][0]);
		}
		
	}

	private void imgbtnCopyrightOnClick() {
		Intent intent;
		m_App.setRequireKeepSearchPrinter(true);
		

		intent = new Intent(this, CopyrightActivity.class);
		startActivity(intent);
	}

	/**
	 * Builds the intent for a menu position. Every position except 0 and 10 sets the keep-search
	 * flag, and 1, 2 and 4 also keep polling. Position 10 and the shopping case that opens a
	 * dialog leave the intent null, so no activity starts. Any intent built gets the source
	 * activity and the dashboard extra.
	 */
	private void clickList(int position) {

		Intent intent;
		intent = null;
		switch (position) {
		case 0:
			intent = new Intent(this, MainActivity.class);
			intent.putExtra("INTENT_NEW_LABEL", true);
			break;

		case 1:	// QRC
			m_App.setRequireKeepSearchPrinter(true);
			isRequireKeepGetStatus = true;
			
			intent = new Intent(this, QRCodeActivity.class);
			break;

		case 2: // BarCode
			m_App.setRequireKeepSearchPrinter(true);
			isRequireKeepGetStatus = true;

			intent = new Intent(this, BarCodeSelectActivity.class);
			break;

		case 3:
			m_App.setRequireKeepSearchPrinter(true);
			intent = new Intent(this, CatalogActivity.class);
			break;

		case 4:
			m_App.setRequireKeepSearchPrinter(true);
			isRequireKeepGetStatus = true;
			intent = new Intent(this, TimeStampActivity.class);
			break;

		case 5: // History
			m_App.setRequireKeepSearchPrinter(true);
			TapeManager manager = TapeManager.getInstance();
			// backup the current tape.
			manager.backupTapeList();
			intent = new Intent(this, HistoryActivity.class);
			break;

		case 6: // shopping website.
			m_App.setRequireKeepSearchPrinter(true);
			// Without a selected printer, under US or Canada language settings, the printer choice
			// dialog is shown with SELECT_ID 0 instead; its answer returns through onDialogOK.
			if (m_App.getPrinter() == null) {
				if (Utility.isUSLanguage() || Utility.isCanadaLanguage()) {
					showSelectPrinterDialog(0);
					break;
				}
			}

			intent = new Intent(this, BuyTapeActivity.class);
			// An empty PRINTER extra means no printer was chosen.
			intent.putExtra("PRINTER", "");
			break;

		case 7: // Reseller search
			m_App.setRequireKeepSearchPrinter(true);
			intent = new Intent(this, WhereToBuyActivity.class);
			break;

		case 8:	// Online Service
			m_App.setRequireKeepSearchPrinter(true);
			intent = new Intent(this, OnlineServiceSelectActivity.class);
			break;
			
		case 10:	// Number of Labels
			showNumberOfLabelDialog();
			break;
			
			
		}

		if (intent != null) {
			m_App.setSourceActivity(this);
			intent.putExtra(getString(R.string.call_dashboard), true);
			startActivity(intent);
		}
	}

	/**
	 * Uses the framework FragmentManager with the class's toString as tag, and shows the dialog
	 * only if none with that tag exists.
	 */
	private void showNumberOfLabelDialog(){
	      android.app.FragmentManager fm = getFragmentManager();
	      // Create and show the dialog.
	      if(fm.findFragmentByTag(NumberOfLabelDialog.class.toString()) != null ||
	    		  fm.findFragmentByTag(NumberOfLabelDialog.class.toString()) != null) {
	    	  // Already exist
	      } else {
		      NumberOfLabelDialog fragment = new NumberOfLabelDialog();
		      
		      if(fragment != null){
			      fragment.show(getFragmentManager(), fragment.getClass().toString());
		      }
	      }

	}
	
	/**
	 * The callback id routes the user's choice back into onDialogOK as DIALOG_SELECT_PRINTER.
	 */
	private void showSelectPrinterDialog(int num){
	      FragmentManager fm = getSupportFragmentManager();
	      // Create and show the dialog.
	      SelectPrinterDialog dialog = new SelectPrinterDialog();
	      
	      Bundle args = new Bundle();
	      args.putInt("SELECT_ID", num);
	      dialog.setArguments(args);
	      
	      dialog.setDialogCallback(this, DIALOG_SELECT_PRINTER);
	      dialog.show(fm, "dialog");
	}
	
	/**
	 * A numeric value reopens the choice dialog at that step, for example "2" opens it with
	 * SELECT_ID 2; any other value is taken as the printer for the shopping screen.
	 */
	private void showBuyTapeActivity(String printer) {
		if(isNumCheck(printer)){
			showSelectPrinterDialog(Integer.parseInt(printer));
		} else{
			Intent intent = new Intent(this, BuyTapeActivity.class);
			m_App.setSourceActivity(this);
			intent.putExtra(getString(R.string.call_dashboard), true);
			intent.putExtra("PRINTER", printer);
			
            startActivity(intent);			
		}
	}

	  /**
	   * True when the text parses as an int: "12" and "-3" give true; "12a" and null give false,
	   * because parseInt throws NumberFormatException for both.
	   */
	  private boolean isNumCheck(String str){
		    try{
		      Integer.parseInt(str);
		    }catch(Exception e){
		      return false;
		    }
		    return true;
	}
	
	/**
	 * The print-setting flag blocks a second launch from repeated taps; initialize resets it, and
	 * the result is handled in onActivityResult.
	 */
	private void btnPrintSettingOnClick() {
		if (!m_App.getPrintSetting()) {
			m_App.setPrintSetting(true);
			Intent intent = new Intent(this, PrintSettingActivity.class);
			startActivityForResult(intent, ACTIVITY_REQUEST_PRINTSETTING);
		}
	}

	private void llPrintSettingOnClick() {
		btnPrintSettingOnClick();
	}

	/**
	 * Fades the splash from opaque to clear after the start offset. setFillAfter keeps it clear
	 * until onAnimationEnd hides it. In landscape the landscape image replaces the default
	 * drawable.
	 */
	private void splashAnimation() {
		alphaanime = new AlphaAnimation(1.0f, 0.0f);
		alphaanime.setStartOffset(SPLASH_TIME_START_ANIMATION);
		alphaanime.setDuration(SPLASH_TIME_END_ANIMATION);
		alphaanime.setFillAfter(true);
		alphaanime.setAnimationListener(this);

		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ImageView iv = (ImageView) findViewById(R.id.ivImage);
			iv.setImageDrawable(getResources().getDrawable(
					R.drawable.startup_png_landscape_1024_640));
		}

		// initial screen display.
		LinearLayout linear = (LinearLayout) findViewById(R.id.linearSplash);
		linear.setVisibility(View.VISIBLE);
		linear.startAnimation(alphaanime);
	}

	public void onAnimationRepeat(Animation animation) {
		// none.
	}

	public void onAnimationStart(Animation animation) {
		// none.
	}

	/**
	 * Finishes the splash: hides it, handles the launch intent, and hides the dummy overlay unless
	 * a tape file was passed on. Back stays disabled during a file start.
	 */
	public void onAnimationEnd(Animation animation) {
		alphaanime = null;

		LinearLayout linear = (LinearLayout) findViewById(R.id.linearSplash);
		linear.setVisibility(View.GONE);

		if (!getParameter()) {
			LinearLayout linearDummy = (LinearLayout) findViewById(R.id.linearDummy);
			linearDummy.setVisibility(View.GONE);
		}

		if (!isFileStart) {
			isEnableBackkey = true;
		}
	}

	/**
	 * Re-registers this instance as the dialog callback. A splash still running is cancelled with
	 * its listener detached, so onAnimationEnd is called directly to handle the intent; it never
	 * reads its argument.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (isAlreadyRunning) {
			m_App.setDialogCallback(this);
		} else {
			m_App.setDialogCallback(this);

			if (alphaanime != null) {
				alphaanime.setAnimationListener(null);
				alphaanime.cancel();
				alphaanime = null;
				onAnimationEnd(alphaanime);
			}

			isEnableBackkey = true;

			// The overlay stays while a tape file path is in the intent.
			if (getIntent().getStringExtra("MAIL_TAPE_PATH") == null) {
				LinearLayout linearDummy = (LinearLayout) findViewById(R.id.linearDummy);

				if (linearDummy.getVisibility() != View.GONE) {
					linearDummy.setVisibility(View.GONE);
				}
			}
		}
	}

	private void removeSplash() {
		LinearLayout linear = (LinearLayout) findViewById(R.id.linearSplash);
		linear.setVisibility(View.GONE);
	}

	// destroy
	protected void onDestroy() {
		// Only the instance that completed setup undoes it: receiver, discovery timeout, discovery
		// and service binding.
		if (!isAlreadyRunning) {
			unregisterReceiver(m_HomeButtonReceive);

			if (stopSearchTimer != null) {
				stopSearchTimer.cancel();
				stopSearchTimer = null;
			}

		
			// Discovery is stopped while the service is still bound, since stopSearchPrinter calls
			// through m_App's service interface.
			stopSearchPrinter();
			doUnbindService();
		}

		String language = Locale.getDefault().getCountry();
		String previousLanguage = m_App.getPreviousLanguage();
		// After a region change a fresh dashboard is started with CLEAR_TOP and SINGLE_TOP and a
		// splash requested.
		if (!language.equals(previousLanguage)) {
			m_App.setPreviousLanguage(language);

			Intent intent = new Intent(this, DushBoardActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("DISP_SPLASH", true); // request splash
			startActivity(intent);
		}

		// Rotation or a screen size change makes the recreated instance skip the splash, while a
		// locale change shows it. The locale check runs second, so it wins when both bits are set.
		int changingConfiguration = getChangingConfigurations();
		if ((changingConfiguration & (ActivityInfo.CONFIG_SCREEN_SIZE | ActivityInfo.CONFIG_ORIENTATION)) != 0) {
			dispSplash = false;
		}
		if ((changingConfiguration & ActivityInfo.CONFIG_LOCALE) != 0) {
			dispSplash = true;
		}

		if (!isAlreadyRunning) {
			AppData.clearAlreadyRunning();
		}

		super.onDestroy();
	}

	/**
	 * Reloads the status from m_App and redraws, then forgets the child activity and the
	 * keep-status flag. Polling restarts only after a pause, outside a file start, when discovery
	 * is not being kept and no timer exists. Number-of-labels and mix-length state are reset on
	 * every resume.
	 */
	protected void onResume() {
		super.onResume();

		// Once the file has been handled, the normal printer cycle is allowed again.
		if (m_App.isFileExecuteComplete() == true) {
			isFileStart = false;
		}

		status = m_App.getPrinterStatus();
		dispData();
		moveActivity = null;
		isRequireKeepGetStatus = false;

		isVisible = true;

		if (!isFileStart && !m_App.isRequireKeepSearchPrinter()) {
			if (requireStartTimerOnResume) {
				if (getStatusTimer == null) {
					startGetPrinterStatusTimer(false);
				}
			}
		}
		
		// Clear Number of labels
		m_App.setNumberOfLabels(0);
		m_App.setNewMenuOnMixLengthFlag(false);
		m_App.setInMixLength(false);
		m_App.setMaskOverMainActiviry(false);
	}

	/**
	 * Outside a file start, discovery stops unless a child asked to keep it, and polling stops
	 * unless a child asked to keep status. In every case polling is marked for restart, back is
	 * enabled, the overlay is hidden and a pending splash fade is dropped.
	 */
	protected void onPause() {
		if (!isFileStart) {
			if (!m_App.isRequireKeepSearchPrinter()) {
				if (stopSearchTimer != null) {
					stopSearchTimer.cancel();
					stopSearchTimer = null;
				}
				stopSearchPrinter();
			}

			if (!isRequireKeepGetStatus) {
				if (getStatusTimer != null) {
					getStatusTimer.cancel();
					getStatusTimer = null;
				}
			}
		}

		requireStartTimerOnResume = true;

		isVisible = false;
		isEnableBackkey = true;

		LinearLayout linearDummy = (LinearLayout) findViewById(R.id.linearDummy);

		if (linearDummy.getVisibility() != View.GONE) {
			linearDummy.setVisibility(View.GONE);
		}

		if (alphaanime != null) {
			// The listener is detached first so the dropped animation cannot run onAnimationEnd
			// later.
			alphaanime.setAnimationListener(null);
			alphaanime.reset();
			alphaanime = null;
		}

		super.onPause();
	}

	/**
	 * Called from the discovery callback when the top-priority printer is found; it stops the
	 * timeout and discovery, then clears the keep-search flag.
	 */
	public void stopPrinterSearchTimer() {
		if (stopSearchTimer != null) {
			stopSearchTimer.cancel();
			stopSearchTimer = null;
		}
		stopSearchPrinter();
		m_App.setRequireKeepSearchPrinter(false);
	}

	/**
	 * Clears the cached status and schedules getPrinterStatus on a Timer thread, first after 0 ms
	 * or 30000 ms and then every 30000 ms.
	 */
	private void startGetPrinterStatusTimer(boolean isDelay) {
		status = null;

		Log.w("DushBoardActivity", "startGetPrinterStatusTimer IN");

		long delayTime;
		if (isDelay) {
			delayTime = 30000l;
		} else {
			delayTime = 0l;
		}

		getStatusTimer = new Timer();
		getStatusTimer.schedule(new TimerTask() {
			public void run() {
				getPrinterStatus();
			}
		}, delayTime, 30000);
	}

	/**
	 * Runs on the Timer thread. With no printer it stops polling, posts doSearchPrinter to the
	 * main thread and arms the 10 s timeout. With a printer it reads the status, posts dispData,
	 * and passes the result to the tape width setup and to the child's print button and status
	 * popup; a null status disables printing.
	 */
	private void getPrinterStatus() {
		Log.w("DushBoardActivity", "getPrinterStatus IN");

		if (m_App.getPrinter() == null) {
			Log.w("DushBoardActivity", "getPrinterStatus m_App.getPrinter() == null");

			if (getStatusTimer != null) {
				getStatusTimer.cancel();
				getStatusTimer = null;
			}

			detectPrinterHandler.postDelayed(new Runnable() {
				public void run() {
					doSearchPrinter();
				}
			}, 1);

			stopSearchTimer = new Timer();
			stopSearchTimer.schedule(new TimerTask() {
				public void run() {
					onSearchPrinterTimeUp();
				}
			}, 10000);
		} else {
			status = Utility.getPrinterStatus(m_App);

			if (status != null) {
				Log.w("DushBoardActivity", "getPrinterStatus status != null");

				detectPrinterHandler.postDelayed(new Runnable() {
					public void run() {
						dispData();
					}
				}, 1);

				int error = status.getDeviceError();
				Log.d("onFindPrinter", "error = " + error);

				initializeTapeWidth();

				// The converted width and tape kind are only logged here.
				int tapeWidth = Utility
						.convertTapeWidthDefineToActualTapeWidth(status
								.getTapeWidth());
				LogUtils.d("onFindPrinter error TapeWidth = " + tapeWidth);

				int tapeKind = status.getTapeKind();
				LogUtils.d("onFindPrinter error TapeKind = " + tapeKind);

				changePrintButtonStateOnGetStatus(true);
				changeStatusDisplay(status);
			} else {
				Log.w("DushBoardActivity",
						"getPrinterStatus status == null");

				detectPrinterHandler.postDelayed(new Runnable() {
					public void run() {
						dispData();
					}
				}, 1);

				changePrintButtonStateOnGetStatus(false);

				changeStatusDisplay(status);
			}
		}
	}

	/**
	 * Returns the index of the first entry Utility.isSamePrinter matches, or -1; callers must hold
	 * the dataList lock.
	 */
	private int indexOfPrinter(PrinterInformation printer) {
		for (int i = 0; i < dataList.size(); i++) {
			PrinterInformation listPrinter = dataList.get(i);

			if (Utility.isSamePrinter(listPrinter, printer)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * The service is started before binding because flag 0 omits BIND_AUTO_CREATE, so the binding
	 * connects only to a running service. mIsBound records whether bindService accepted the
	 * request.
	 */
	private void doBindService() {
		Log.d("PrinterList", "doBindService");
		if (serviceIntent == null) {
			serviceIntent = new Intent(IPrintService.class.getName());
		}
		startService(serviceIntent);
		mIsBound = bindService(serviceIntent, mConnection, 0);
	}

	private void doUnbindService() {

		Log.d("PrinterList", "doUnbindService");
		// Unbinding and stopping happen only if the bind was accepted; the intent is dropped so
		// the next bind builds a new one.
		if (mIsBound) {
			unbindService(mConnection);
			stopService(serviceIntent);
			serviceIntent = null;
			mIsBound = false;
		}

	}

	/**
	 * The callback is registered before discovery starts so no find event is missed. Without a
	 * connected service nothing starts, and the timeout later finds an empty list.
	 */
	private void doSearchPrinter() {
		Log.w("DushBoardActivity", "doSearchPrinter IN");

		if (m_App.getServiceIf() != null) {
			try {
				Log.w("DushBoardActivity", "doSearchPrinter startDiscover");

				m_App.getServiceIf().registerDiscoverCallback(mCallback);
				m_App.getServiceIf().startDiscover();

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private void stopSearchPrinter() {
		Log.w("DushBoardActivity", "stopSearchPrinter IN");

		if (m_App.getServiceIf() != null) {
			try {
				Log.w("DushBoardActivity", "stopSearchPrinter stopDiscover");

				// Discovery is stopped before the callback is removed, so results end first.
				m_App.getServiceIf().stopDiscover();
				m_App.getServiceIf().unregisterDiscoverCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the index of the first PRINTER_PRIORITY entry contained in the product name, or the
	 * array length when none match. For example, with entries A and B, product xB gives 1 and
	 * product C gives 2.
	 */
	private Integer getModelPriority(PrinterInformation info) {
		String[] PRINTER_PRIORITY = ApplicationDefines.PRINTER_PRIORITY;

		for (int i = 0; i < PRINTER_PRIORITY.length; i++) {
			if (info.getProduct().contains(PRINTER_PRIORITY[i])) {
				return i;
			}
		}

		return PRINTER_PRIORITY.length;
	}

	/**
	 * Prefers the stored printer: Bluetooth entries are matched on serial number, others on
	 * usbmdl. Otherwise it takes the lowest priority number, the earliest entry on ties. If
	 * nothing matches the priority list, findIndex stays 0 and the first entry is used, so the
	 * list must not be empty.
	 */
	private PrinterInformation getInitialPrinter(List<PrinterInformation> list) {
		PrinterInformation selected = null;

		String serialNumber = m_App.getStoredPrinter();
		if (serialNumber != null) {
			for (int i = 0; i < list.size(); i++) {
				PrinterInformation printer = list.get(i);

				if (printer.getType().equals("_pdl-datastream._bluetooth.")) {
					if (printer.getSerialNumber().equals(serialNumber)) {
						return printer;
					}
				} else {
					if (printer.getUsbmdl().equals(serialNumber)) {
						return printer;
					}
				}
			}
		}

		String[] PRINTER_PRIORITY = ApplicationDefines.PRINTER_PRIORITY;
		int hpri = PRINTER_PRIORITY.length;
		int findIndex = 0;

		for (int i = 0; i < list.size(); i++) {
			int pri = getModelPriority(list.get(i));

			if (pri < hpri) {
				hpri = pri;
				findIndex = i;
			}
		}
		selected = list.get(findIndex);

		return selected;
	}

	
	/**
	 * Runs on the Timer thread 10 s after discovery starts. A null stopSearchTimer means selection
	 * already happened in onFindPrinter, so nothing is done.
	 */
	private void onSearchPrinterTimeUp() {
		Log.w("DushBoardActivity", "onSearchPrinterTimeUp");

		if (stopSearchTimer != null) {
			stopSearchTimer = null;

			stopSearchPrinter();
			m_App.setRequireKeepSearchPrinter(false);

			PrinterInformation task;

			// With no printer name, a printer is chosen from the results. Polling restarts at once
			// only while visible or while a child keeps status; otherwise the next onResume starts
			// it.
			if (m_App.getPrinterName() == null) {
				Log.w("DushBoardActivity",
						"onSearchPrinterTimeUp m_App.getPrinterName() == null");

				PrinterInformation initialPrinter = null;
				synchronized (dataList) {
					if (dataList.size() > 0) {
						initialPrinter = getInitialPrinter(dataList);
						dataList.clear();
					}
				}
				if (initialPrinter != null) {
					m_App.setPrinter(initialPrinter);

					Log.w("DushBoardActivity",
							"onSearchPrinterTimeUp Selected Printer is "
									+ m_App.getPrinterName());
					Log.w("DushBoardActivity",
							"onSearchPrinterTimeUp isRequireKeepGetStatus = "
									+ isRequireKeepGetStatus);

					if (isVisible || isRequireKeepGetStatus) {
						startGetPrinterStatusTimer(false);
					}
				}
			} else {
				Log.w("DushBoardActivity",
						"onSearchPrinterTimeUp m_App.getPrinterName() != null");

				boolean found;
				synchronized (dataList) {
					found = dataList.size() > 0;
					task = checkSelectedPrinter();
					dataList.clear();
				}
				if (found) {

					if (task != null) {
						m_App.setPrinter(task);

						Log.w("DushBoardActivity",
								"onSearchPrinterTimeUp Selected Printer is "
										+ m_App.getPrinterName());
						Log.w("DushBoardActivity",
								"onSearchPrinterTimeUp isRequireKeepGetStatus = "
										+ isRequireKeepGetStatus);

						if (isVisible || isRequireKeepGetStatus) {
							startGetPrinterStatusTimer(false);
						}
					} else {
						detectPrinterHandler.postDelayed(new Runnable() {
							public void run() {
								dispData();
							}
						}, 1);

						startGetPrinterStatusTimer(true);
					}
				} else {
					detectPrinterHandler.postDelayed(new Runnable() {
						public void run() {
							dispData();
						}
					}, 1);

					startGetPrinterStatusTimer(true);
				}
			}
		}
	}

	/**
	 * Acts only when the child activity implements Printable and is not CatalogPrintActivity. The
	 * print button is enabled only when a status was read and the child has print data.
	 */
	private void changePrintButtonStateOnGetStatus(final boolean enabled) {
		if (null != moveActivity
				&& Printable.class.isAssignableFrom(moveActivity.getClass())) {
			if (moveActivity instanceof CatalogPrintActivity) {
				return;
			}

			ToolBar toolbar = ((Printable) moveActivity).getToolBar();

			if (enabled) {
				if (((Printable) moveActivity).existPrintData()) {
					toolbar.setEnablePrintButton(true);
				} else {
					toolbar.setEnablePrintButton(false);
				}
			} else {
				toolbar.setEnablePrintButton(false);
			}
		}
	}

	/**
	 * Uses app status 12 with the device status and error when a status was read, and 11 with -1
	 * for both otherwise. The child's content view is passed on so its status popup can be found
	 * there.
	 */
	private void changeStatusDisplay(PrinterStatus status) {
		if (null != moveActivity
				&& Printable.class.isAssignableFrom(moveActivity.getClass())) {
			if (moveActivity instanceof CatalogPrintActivity) {
				return;
			}

			int error;
			int deviceStatus;
			int appStatus;

			error = -1;
			deviceStatus = -1;

			if (status != null) {
				appStatus = 12;
				error = status.getDeviceError();
				deviceStatus = status.getDeviceStatus();
			} else {
				appStatus = 11;
			}

			ViewGroup layout = (ViewGroup) moveActivity.getWindow().getDecorView()
					.findViewById(android.R.id.content);
			dispPrinterStatusDelay(appStatus, deviceStatus, error, layout);
		}
	}

	/**
	 * Posted through the main-thread handler because this is reached from the Timer thread.
	 */
	public void dispPrinterStatusDelay(final int appStatus, final int deviceStatus, final int errorStatus,
			final View layout) {
		handler.postDelayed(new Runnable() {
			public void run() {
				dispPrinterStatus(appStatus, deviceStatus, errorStatus, layout);
			}
		}, 1);
	}

	/**
	 * Updates the popup only when it is currently showing. It receives m_App's stored status; the
	 * deviceStatus and errorStatus arguments are not read here.
	 */
	public void dispPrinterStatus(int appStatus, int deviceStatus, int errorStatus, View layout) {
		StatusDisplay popup = (StatusDisplay) layout.findViewById(R.id.popup);
		if (popup != null) {
			if (popup.isStatusDisplayed) {
				popup.dispData(appStatus, m_App.getPrinterStatus());
			}
		}
	}

	/**
	 * For a WLAN selection only non-Bluetooth entries are matched, by name; otherwise only
	 * Bluetooth entries are matched, by serial number. Returns null when none match, and callers
	 * hold the dataList lock.
	 */
	private PrinterInformation checkSelectedPrinter() {
		PrinterInformation selectedPrinter = null;

		boolean isPrinterWlan = m_App.isPrinterWLAN();
		String selectedName;
		if (isPrinterWlan) {
			selectedName = m_App.getPrinterName();
		} else {
			selectedName = m_App.getPrinterSerialNo();
		}

		for (int i = 0; i < dataList.size(); i++) {
			PrinterInformation printer = (PrinterInformation) dataList.get(i);

			if (isPrinterWlan) {
				if (printer.getType().equals("_pdl-datastream._bluetooth.")) {
					continue;
				}
			} else {
				if (!printer.getType().equals(
						"_pdl-datastream._bluetooth.")) {
					continue;
				}
			}

			if (isPrinterWlan) {
				if (printer.getName().equals(selectedName)) {
					selectedPrinter = printer;
					break;
				}
			} else {
				if (printer.getSerialNumber().equals(selectedName)) {
					selectedPrinter = printer;
					break;
				}
			}
		}

		return selectedPrinter;
	}

	/**
	 * Applies the printer's tape width once per launch; initialize resets the flag. The width goes
	 * to the current tape and every listed tape, unless the current layout type is 1 and the width
	 * is below the tape's minimum. For example, width 9 against a minimum of 12 is not applied,
	 * yet the flag is still set.
	 */
	private void initializeTapeWidth() {
		if (status != null) {
			int tapeWidth = Utility.convertTapeWidthDefineToActualTapeWidth(status.getTapeWidth());
			if ((tapeWidth > 0) && (m_App.isInitializeTapeWidth() != true)) {
				// check and load the cached layout.
				TapeManager tapeManager = TapeManager.getInstance();

				Tape tape = tapeManager.getCurrentTape();
				if (tape != null) {
					if ((!(tape.getLayoutType() == 1))
							|| (tapeWidth >= tape.getTapeMiniWidth())) {
						// set tape width.
						tape.setTapeWidthMM(tapeWidth);

						for (Tape tmpTape : tapeManager.getTapeList()) {
							tmpTape.setTapeWidthMM(tapeWidth);
						}
					}

					m_App.setInitializeTapeWidth(true);
				}
			}
		}
	}

	/**
	 * Resets per-launch flags and enables FileReceiveActivity without killing the process;
	 * checkFileStart decides isFileStart before the service connects.
	 */
	private void initialize() {
		m_App.setInitializeTapeWidth(false);

		PackageManager manager = getApplicationContext().getPackageManager();

		ComponentName cname = new ComponentName(getApplicationContext(),
				FileReceiveActivity.class);
		manager.setComponentEnabledSetting(cname,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		checkFileStart();

		m_App.setPrintSetting(false);
		m_App.setMail(false);
		m_App.setPreview(false);
	}

	/**
	 * Registered by child activities so status results reach their toolbar and popup.
	 */
	public void setMoveActivity(Activity moveActivity) {
		this.moveActivity = moveActivity;
	}

	public Activity getMoveActivity() {
		return this.moveActivity;
	}

	/**
	 * Only result code 1 from print settings triggers a redraw.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case ACTIVITY_REQUEST_PRINTSETTING:
			if (resultCode == 1) {
				dispData();
			}
		}
	}

	@Override
	public void onDialogOK(int id, Object value) {
		switch (id) {
			case DIALOG_ALREADY_RUNNING:
				if (!((String) value).equals("ROTATION")) {
					finish();
				}
				break;
			case DIALOG_SELECT_PRINTER:
				showBuyTapeActivity((String) String.valueOf(value));
				break;
				
			default:
				break;
		}

		super.onDialogOK(id, value);
	}

	/**
	 * After a file has been handled, the file extra and data are ignored so a re-delivered intent
	 * does not reopen it. A launch with neither marks file handling complete.
	 */
	private void checkFileStart() {
		Intent intent = getIntent();

		String readData = intent.getDataString();
		if (m_App.isFileExecuteComplete() == true) {
			intent.removeExtra("MAIL_TAPE_PATH");
			readData = null;
		}

		String filePath = intent.getStringExtra("MAIL_TAPE_PATH");
		if (filePath != null) {
			isFileStart = true;
		} else {
			if (readData != null) {
				isFileStart = true;
			} else {
				isFileStart = false;
				m_App.setFileExecuteComplete(true);
			}
		}
	}

	/**
	 * For Layout and then Catalog, since && binds tighter than ||, a web request starts when the
	 * marker has asset copy set, or when it is incomplete and was not updated today. Otherwise, if
	 * Leftovers.plist exists and the marker is dated today, an OddUpdateService run starts,
	 * provided none of the four form services is running.
	 */
	private void doUpdateContents() {
		CurrentMarker currentMarker;
		String todayDate;
		String updateDate;
		String outputLeftoversPath;
		File target;

		// Formatted as yyyy/MM/dd so it compares as a string with the date stored in the marker.
		todayDate = (String) DateFormat.format("yyyy/MM/dd", Calendar.getInstance());

		currentMarker = m_App.getCurrentLayoutMarker();
		updateDate = (String) currentMarker.getDate();
		outputLeftoversPath = FormUtility.getFormPath(this, "Layout")
				+ "/Leftovers.plist";
		target = new File(outputLeftoversPath);

		if (currentMarker.isAssetCopy()
				|| (!currentMarker.isComplete())
				&& (!updateDate.equals(todayDate))) {
			currentMarker.setAssetCopy(true);
			PreferenceManager.savePreference(m_App, this);

			Intent intentService = new Intent(this, WebRequestService.class);
			intentService.putExtra("RequestType", "Layout");
			startService(intentService);
		} else if (target.exists() && target.isFile()) {
			if (currentMarker.getDate().equals(todayDate)) {
				if (isRunning("com.epson.ilabel.form.WebRequestService")
						|| isRunning("com.epson.ilabel.form.CategoryCheckService")
						|| isRunning("com.epson.ilabel.form.WebUpdateService")
						|| isRunning("com.epson.ilabel.form.OddUpdateService")) {
					;
				} else {
					Intent intentServiceO = new Intent(this,
							OddUpdateService.class);
					intentServiceO.putExtra("RequestType", "Layout");
					intentServiceO
							.putExtra("RequestCategoryId", "________");
					intentServiceO.putExtra("RequestCategoryName", "0");
					startService(intentServiceO);
				}
			}
		}

		currentMarker = m_App.getCurrentCatalogMarker();
		updateDate = (String) currentMarker.getDate();
		outputLeftoversPath = FormUtility.getFormPath(this, "Catalog")
				+ "/Leftovers.plist";
		target = new File(outputLeftoversPath);

		if (currentMarker.isAssetCopy()
				|| (!currentMarker.isComplete())
				&& (!updateDate.equals(todayDate))) {
			currentMarker.setAssetCopy(true);
			PreferenceManager.savePreference(m_App, this);

			Intent intentService = new Intent(this, WebRequestService.class);
			intentService.putExtra("RequestType", "Catalog");
			startService(intentService);
		} else if (target.exists() && target.isFile()) {
			if (currentMarker.getDate().equals(todayDate)) {
				if (isRunning("com.epson.ilabel.form.WebRequestService")
						|| isRunning("com.epson.ilabel.form.CategoryCheckService")
						|| isRunning("com.epson.ilabel.form.WebUpdateService")
						|| isRunning("com.epson.ilabel.form.OddUpdateService")) {
					;
				} else {
					Intent intentServiceO = new Intent(this,
							OddUpdateService.class);
					intentServiceO.putExtra("RequestType", "Catalog");
					intentServiceO
							.putExtra("RequestCategoryId", "________");
					intentServiceO.putExtra("RequestCategoryName", "0");
					startService(intentServiceO);
				}
			}
		}
	}

	/**
	 * Scans running services by class name and reports whether the given one is listed.
	 */
	private boolean isRunning(String service) {
		boolean find = false;
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : serviceList) {
			if (service.equals(info.service.getClassName())) {
				find = true;
				break;
			}
		}
		return find;
	}

	// Home key receiver class
	public class HomeButtonReceive extends BroadcastReceiver {
		/**
		 * Saves preferences once when the app heads to the background; while isbackground stays
		 * set, later broadcasts skip saving.
		 */
		public void onReceive(Context context, Intent intent) {
			// save the state of the application if the application will go to the background.
			if (!m_App.isbackground) {
				m_App.isbackground = true;
				PreferenceManager.savePreference(m_App,
						getApplicationContext());
			}
		}
	}

}
