/*
 * Shows the label catalog as swipeable pages, one per category, each page a list or a grid of
 * layouts, and turns a tapped layout into the current tape. readLayoutFile parses the category
 * plist, and createCatalogList sorts the .LTD form files into per-category lists that
 * MainPagerAdapter binds to views. On resume and after each swipe, doUpdateContents may start
 * WebRequestService, OddUpdateService or CategoryCheckService. The two broadcast receivers answer
 * those services by reloading categories and setting the app's catalog-create state. A worker
 * thread shows a progress dialog until that state leaves 0, then refreshes the pages on the main
 * thread.
 */
package com.epson.ilabel;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.ilabel.form.CategoryCheckService;
import com.epson.ilabel.form.FormUtility;
import com.epson.ilabel.form.OddUpdateService;
import com.epson.ilabel.form.WebRequestService;
import com.epson.ilabel.form.WebUpdateService;
import com.epson.ilabel.tape.AnalyzeLayoutData;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.tape.util.TapeUtil;
import com.epson.ilabel.utility.ContentsCategoryHelper;
import com.epson.ilabel.utility.DateTimeUtils;
import com.epson.ilabel.utility.FileUtils;
import com.epson.ilabel.utility.LogUtils;
import com.epson.ilabel.utility.PrintLogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogActivity extends BaseActivity implements DialogCallback, Runnable {
	private static final boolean NEW_DEBUG = false;
	/**
	 * Request codes for the search and print screens; onActivityResult does not check them, so a
	 * RESULT_OK from either screen is handled the same way.
	 */
	private static final int SEARCH_ACTIVITY = 1;
	private static final int PRINT_ACTIVITY = 2;
	public static final String FOLDER_PATH = "Catalog";
	/**
	 * Sent as the "RequestType" extra to every service started here and compared with the same
	 * extra on incoming broadcasts, so replies meant for other request types are ignored.
	 */
	public static final String REQUEST_TYPE = "Catalog";
	// カテゴリセレクトダイアログ
	private static final int DIALOG_CATEGORY_LIST = 1;
	private String xmlFilePath;
	/**
	 * Keys read from each category entry of the plist; "ID" is also written as a literal in
	 * getCategoryPosition, so both must stay the same.
	 */
	private final String LAYOUT_CATEGORY_KEY = "Category";
	private final String LAYOUT_ID_KEY = "ID";
	/**
	 * Keys of the per-file maps built in createCatalogArrayList; the sort comparator reads "order"
	 * as a literal, so it must match this value.
	 */
	private final String DATA_ORDER_KEY = "order";
	private final String DATA_LAYOUT_DATA_KEY = "layoutdata";
	/**
	 * Raw plist entries in file order; list positions here are the page indexes used by
	 * getCategoryPosition, CATEGORY_NAME and CATEGORY_ID.
	 */
	private ArrayList<HashMap<String,Object>> categoryList = null;
	/**
	 * Working lists per category of {order, layoutdata} maps; readLayoutFile fills the slots,
	 * createCatalogList reads them and then sets the field to null.
	 */
	private ArrayList<HashMap<String,Object>>[] tmpDataList = null;

	/**
	 * Non-null while the progress dialog is showing; startProgressIndicator uses it as a guard, so
	 * at most one dialog and one polling thread are started at a time.
	 */
	private ProgressDialogFragment progressDialog;
	private Thread thread;		// プログレス（進捗）表示実行用スレッド


	// カテゴリ名
	private String[] CATEGORY_NAME;
	/**
	 * Category IDs parallel to CATEGORY_NAME; the ID at the current page index picks the timestamp
	 * and the leftovers file for that category.
	 */
	private String[] CATEGORY_ID;

	// 始めに作ったViewの数
	private int NUM_OF_VIEWS = 0;
	/**
	 * Views per page index, filled as the pager creates pages; only the array for the current
	 * display type is allocated after a restore or a toggle, and the other stays null.
	 */
	private ListView[] listView;
	private GridView[] gridView;
	private ArrayAdapter<CatalogData>[] adapter;
	private ArrayList<CatalogData>[] dataList;
	private ViewPager viewPager;
	private PositionBar positionBar;
	private MainPagerAdapter pagerAdapter;
	private ArrayList<String> localizedKey = null;
	/**
	 * Per page, the date-time strings of its layouts in display order; NUM_OF_VIEWS is still 0
	 * here, so this starts empty until readLayoutFile replaces it.
	 */
	private String[][] fdateList = new String[NUM_OF_VIEWS][];
	/**
	 * Maps a content name to its formatted date and time; it is not cleared between reads, so
	 * later reads overwrite entries with the same name.
	 */
	private Map<String,String> fdateMap = new HashMap<String,String>();

	// 戻る操作時のため、大本となるカレントテープの保持
	private ArrayList<Tape> backupList;
	/**
	 * Index of the current tape at backup time, restored when the back key leaves the screen.
	 */
	private int backupPosition;

	// UI用のメンバ変数定義
	private int mColNum=0;
	/**
	 * Screen width in pixels and the grid column count derived from it in getDispSize.
	 */
	private int mDisplayW=0;
	private TextView titleTextView = null;
	private Button displaySelectButton = null;

	// Web Service 関連のメンバ
	private WebRequestReceiverC webRequestReceiver;
	private CategoryCheckReceiverC categoryCheckReceiver;
	/**
	 * Set when onCreate finishes at once, so onDestroy skips view teardown for views that were
	 * never set up.
	 */
	private boolean isDestroySkip;

	/**
	 * False between onPause and the next doUpdateContents; receivers check it before showing the
	 * progress dialog.
	 */
	private boolean activityVisible=true;
	/**
	 * True while a full WebRequestService cycle is pending; it blocks the first two branches of
	 * doUpdateContents until a receiver's terminate clears it.
	 */
	private boolean initialLoad=false;

	// 表示状態判断フラグ(1.リスト表示 2.グリッド表示)
	private int displayType = DISPLAY_TYPE_LIST;

	/**
	 * List mode; grid mode is the literal 2 set in btnDisplayChangeOnClick.
	 */
	private static final int DISPLAY_TYPE_LIST = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイムアウト処理
		if(m_App.isRequireFinish())
		{
			// Mark the early finish so onDestroy does not look up views for a layout that was
			// never set.
			isDestroySkip = true;
			finish();
		}
		else
		{
			setContentView(R.layout.activity_catalog);

			// 以下インテントにより呼び出された場合，検索処理のみ実施する
			Intent queryIntent = getIntent();
	   		String queryAction = queryIntent.getAction();

			// The flag must equal FLAG_ACTIVITY_NEW_TASK exactly, so a search intent carrying
			// other flags as well is not handled here.
			if (Intent.ACTION_SEARCH.equals(queryAction) && queryIntent.getFlags() == Intent.FLAG_ACTIVITY_NEW_TASK) {
				// search
				doSearchWithIntent(queryIntent);
			}

			// Reads Timestamp.plist, which sets NUM_OF_VIEWS; the position bar and pager below
			// depend on that count.
			this.readLayoutFile(true);

			this.positionBar = (PositionBar)findViewById(R.id.positionbar);
			this.positionBar.setTotalPage(NUM_OF_VIEWS);

			// タイトルを設定
			titleTextView = (TextView) findViewById(R.id.tv_catalogtitle);

			this.setButtonOnClickListener();

	        // 画面サイズ取得
			this.getDispSize();

			// テープ情報のバックアップ
			this.backupTapeInfo();

			// When images are still being built for an asset copy, the pager is not built here;
			// the progress thread's handler message runs updateCategory, which builds it later.
			CurrentMarker marker = m_App.getCurrentCatalogMarker();

			// カタログの画像が作成中か判定
			if (createCatalogImage() && marker.isAssetCopy()) {
				titleTextView.setText(CATEGORY_NAME[0]);
				startProgressIndicator();
			} else {
				buildScrollView();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the service checks in doUpdateContents repeat each time the
		// screen comes back.
		doUpdateContents();
	}

	/**
	 * Chooses at most one background job from the catalog marker, today's date and which services
	 * are already running, and registers the receivers that will hear its replies. Example: a
	 * marker dated another day and not complete, with no load pending, takes the first branch and
	 * starts WebRequestService.
	 */
	private void doUpdateContents() {
		activityVisible=true;
		int selectedItem;
		CurrentMarker marker = m_App.getCurrentCatalogMarker();

    	// Dates here and in the marker and timestamps are compared as "yyyy/MM/dd" strings, so
    	// both sides must use this same format.
    	String todayDate = (String) DateFormat.format("yyyy/MM/dd", new GregorianCalendar());
    	String outputLeftoversPath = FormUtility.getFormPath(this, REQUEST_TYPE) + "/Leftovers.plist";
    	File target = new File(outputLeftoversPath);

    	// The first branch covers an asset copy, or an unfinished update from a day other than
    	// today; initialLoad keeps it from firing again until a WebRequestReceiverC terminate
    	// clears it.
    	if (!initialLoad && (marker.isAssetCopy() || (!marker.isComplete() && !marker.getDate().equals(todayDate)))) {
    		// 以下の場合、WebServiceリクエスト実施する（未実行、未完了、異常終了等）
    		// 初回起動時、資材コピー時等
    		initialLoad=true;
        	if (!FormUtility.isRunningService(this, "com.epson.ilabel.form.WebRequestService")) {
        		Intent intentService = new Intent(this, WebRequestService.class);
    			intentService.putExtra("RequestType",REQUEST_TYPE);
    			this.startService(intentService);
    		}

    		// Registered each time this branch runs, even when the service was already running, so
    		// an already-running request still reaches this activity.
    		webRequestReceiver = new WebRequestReceiverC();
    		IntentFilter intentFilter = new IntentFilter(WebRequestReceiverC.PROCESS_RESPONSE);
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		registerReceiver(webRequestReceiver, intentFilter);
    	} else if (!initialLoad && target.exists() && target.isFile() && marker.getDate().equals(todayDate) &&
    			!this.isRunning("com.epson.ilabel.form.WebRequestService") &&
    			!this.isRunning("com.epson.ilabel.form.CategoryCheckService") &&
    			!this.isRunning("com.epson.ilabel.form.WebUpdateService") &&
    			!this.isRunning("com.epson.ilabel.form.OddUpdateService")) {
    		// Leftoversファイルが存在し、本日分の更新済みの場合、OddUpdateServiceを呼び出す
    		if (webRequestReceiver == null) {
        		webRequestReceiver = new WebRequestReceiverC();
        		IntentFilter intentFilterO = new IntentFilter(WebRequestReceiverC.PROCESS_RESPONSE);
        		intentFilterO.addCategory(Intent.CATEGORY_DEFAULT);
        		registerReceiver(webRequestReceiver, intentFilterO);
        	}

        	Intent intentServiceO = new Intent(this, OddUpdateService.class);
    		intentServiceO.putExtra("RequestType",REQUEST_TYPE);
    		intentServiceO.putExtra("RequestCategoryId","________");
    		intentServiceO.putExtra("RequestCategoryName","0");
    		this.startService(intentServiceO);
    	} else {
    		// その他の条件においては、CategoryCheckServiceを呼び出す
        	if (viewPager != null) {
            	// Third branch, only once the pager exists: if the current category's stored
            	// timestamp is not today and no service is busy, start CategoryCheckService; its
            	// receiver then requests the per-category update.
            	selectedItem = viewPager.getCurrentItem();

            	String localDate;
            	// With no categories loaded, a fixed date string is used instead, so the result
            	// then depends on that string differing from today.
            	if (CATEGORY_ID != null && CATEGORY_ID.length > 0) localDate = FormUtility.getTimestampForCategory(this, REQUEST_TYPE, CATEGORY_ID[selectedItem]);
            	else localDate = "9999/12/31";
            	if (localDate != null && !localDate.equals(todayDate) &&
            			!this.isRunning("com.epson.ilabel.form.WebRequestService") &&
		    			!this.isRunning("com.epson.ilabel.form.CategoryCheckService") &&
		    			!this.isRunning("com.epson.ilabel.form.WebUpdateService") &&
		    			!this.isRunning("com.epson.ilabel.form.OddUpdateService")
    			) {
            		if (categoryCheckReceiver == null) {
	            		categoryCheckReceiver = new CategoryCheckReceiverC();
	            		IntentFilter intentFilter = new IntentFilter(CategoryCheckReceiverC.CATEGORY_CHECK_RESPONSE);
	            		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	            		registerReceiver(categoryCheckReceiver, intentFilter);
            		}

                	Intent intentService = new Intent(this, CategoryCheckService.class);
        			intentService.putExtra("RequestType",REQUEST_TYPE);
        			this.startService(intentService);
            	}

        		// The web receiver is registered here even when no check is started, so replies
        		// from a service started earlier still arrive after a resume.
        		if (webRequestReceiver == null) {
            		webRequestReceiver = new WebRequestReceiverC();
            		IntentFilter intentFilter = new IntentFilter(WebRequestReceiverC.PROCESS_RESPONSE);
            		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            		registerReceiver(webRequestReceiver, intentFilter);
            	}
        	}
    	}
	}

	/**
	 * Scans every running service reported by ActivityManager and returns true on the first exact
	 * class-name match; a service listed under another class name counts as not running.
	 */
	private boolean isRunning(String service) {
		boolean returnFlag = false;
		List<ActivityManager.RunningServiceInfo> ServiceInfoList = ((ActivityManager)this.getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo ServiceInfo : ServiceInfoList) {
			if (service.equals(ServiceInfo.service.getClassName())) {
				returnFlag=true;
				break;
			}
		}

		return returnFlag;
	}

	@Override
	public void onPause() {
		super.onPause();
		activityVisible=false;

		// Receivers are unregistered on pause so broadcasts are not delivered to a paused screen;
		// doUpdateContents registers them again on resume.
		if (webRequestReceiver != null) {
			this.unregisterReceiver(webRequestReceiver);
			webRequestReceiver = null;
		}

		if (categoryCheckReceiver != null) {
			this.unregisterReceiver(categoryCheckReceiver);
			categoryCheckReceiver = null;
		}

		if (progressDialog != null) {
			// Dropping the dialog and the thread field does not stop the polling thread; it keeps
			// running until the create state leaves 0.
			progressDialog.onDismiss(progressDialog.getDialog());
			progressDialog = null;
			thread = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);

		// 表示タイプを保持
		saveInstanceState.putInt("DISPLAYTYPE", this.displayType);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// 表示タイプを復帰
		this.displayType = savedInstanceState.getInt("DISPLAYTYPE");

		// メンバ再生成
		this.resetMember();

		String displayText;
		if (this.displayType == DISPLAY_TYPE_LIST) {
			this.listView = new ListView[NUM_OF_VIEWS];
			// The button shows the mode it will switch to, so list mode labels it Thumbnail and
			// grid mode labels it List.
			displayText = getString(R.string.Thumbnail);
		} else {
			this.gridView = new GridView[NUM_OF_VIEWS];
			displayText = getString(R.string.List);
		}
		this.displaySelectButton.setText(displayText);

		// スクロールビュー組み立て
		this.buildScrollView();

		// リストビュー更新
		this.pagerAdapter.notifyDataSetChanged();

		// コールバック設定
		this.m_App.setDialogCallback(this);
	}

	/**
	 * アクティビティ呼出し後の再呼出し時に呼ばれる。
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// 検索から呼び出された場合
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// The query from the system search is forwarded to CatalogSearchActivity; its
			// RESULT_OK comes back through onActivityResult like a print result.
			String searchKeyword = intent.getStringExtra(SearchManager.QUERY);
			Intent searchIntent = new Intent(this, CatalogSearchActivity.class);
			searchIntent.putExtra("SEARCH_KEYWORD", searchKeyword);
			startActivityForResult(searchIntent, SEARCH_ACTIVITY);
		}
	}


	@Override
	protected void onDestroy() {
		// The same receiver and dialog cleanup as onPause, repeated in case the activity is
		// destroyed without a matching pause.
		super.onDestroy();

		// WebRequest関連の確認
		if (webRequestReceiver != null) {
			this.unregisterReceiver(webRequestReceiver);
			webRequestReceiver = null;
		}

		if (categoryCheckReceiver != null) {
			this.unregisterReceiver(categoryCheckReceiver);
			categoryCheckReceiver = null;
		}

		// プログレスダイアログ
		if (progressDialog != null) {
			progressDialog.onDismiss(progressDialog.getDialog());
			progressDialog = null;
			thread = null;
		}

		// 起動直後に終了した場合はビューの後処理を行わない
		if (isDestroySkip) isDestroySkip = false;
		else {
			final LinearLayout llSearch = (LinearLayout) findViewById(R.id.ll_search);
			if (llSearch != null) llSearch.setOnClickListener(null);

			final Button btnSearch = (Button) findViewById(R.id.imgbtn_search);
			if (btnSearch != null) btnSearch.setOnClickListener(null);

			final Button btnSelectCategory = (Button) findViewById(R.id.btn_selectcategory);
			if (btnSelectCategory != null) btnSelectCategory.setOnClickListener(null);

			if (this.displaySelectButton != null) this.displaySelectButton.setOnClickListener(null);

			// Detaching adapters and clearing the lists releases the CatalogData held by each
			// page.
			if (this.listView != null) {
				for (int cnt = 0; cnt < this.listView.length; cnt++) {
					ListView list = listView[cnt];
					if (list != null) listView[cnt].setAdapter(null);
				}
			}

			if (this.gridView != null) {
				for (int cnt = 0; cnt < this.gridView.length; cnt++) {
					GridView grid = this.gridView[cnt];
					if (grid != null) gridView[cnt].setAdapter(null);
				}
			}

			if (this.dataList != null) {
				for (int cnt = 0; cnt < this.dataList.length; cnt++) {
					if (dataList[cnt] != null) this.dataList[cnt].clear();
				}

				this.dataList = null;
			}

			if (this.adapter != null) {
				for (int cnt = 0; cnt < this.adapter.length; cnt++) {
					ArrayAdapter<CatalogData> adp = this.adapter[cnt];
				}
			}
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;

		switch (keyCode) {
		// 戻る
		case KeyEvent.KEYCODE_BACK:
			// プログレス実行中なら消す
			if (progressDialog != null) {
				progressDialog.onDismiss(progressDialog.getDialog());
				progressDialog = null;
				thread = null;
			}

			// バックアップデータを元に戻す
			TapeManager manager = TapeManager.getInstance();

			// Puts the clones made on entry back into TapeManager, so tapes chosen or changed
			// while browsing are discarded on back.
			if (this.backupList != null) {
				manager.removeAllTape();
				for (Tape tmpTape : this.backupList) {
					manager.addTapeObject(tmpTape);
				}
				// backupPosition must still be a valid index into backupList, as it was when the
				// backup was taken.
				manager.setCurrentTape(this.backupList.get(this.backupPosition));
			}

			// メモリのクリア
			System.gc();
			// 戻る
			finish();
			// Calls finish before the default back handling, and returns whatever that handling
			// reports.
			returnValue = super.onKeyDown(keyCode, event);
			break;
		}
		return returnValue;
	}


	private void doSearchWithIntent(Intent queryIntent){
		// 本クラス内で検索文字を持っていないので特にしなにも処理しない
	}

	/**
	 * 現在の本クラス実行中のテープ情報をバックアップする。
	 */
	private void backupTapeInfo() {
		// Clones each tape so later changes to the manager's tapes do not reach this backup.
		TapeManager manager = TapeManager.getInstance();
		ArrayList<Tape> tmpList = manager.getTapeList();

		// ArrayList用メモリ確保
		this.backupList = new ArrayList<Tape>();

		for (Tape tmpTape : tmpList) {
			this.backupList.add(tmpTape.clone());
		}

		this.backupPosition = manager.getCurrentPosition();
	}

	/**
	 * カタログ画像が作成中かを返す。
	 * @return	boolean true:作成状態が1以外
	 */
	private boolean createCatalogImage() {
		boolean response = true;
		if(m_App.getCatalogCreateState() == 1) {
			response = false;
		}
		return response;
	}

	/**
	 * プログレス（進捗）表示を開始する。
	 */
	private void startProgressIndicator() {
		// The guard stops a second dialog or thread from starting while one is already showing.
		if(progressDialog == null)
		{
			progressDialog = ProgressDialogFragment.newInstance();
			progressDialog.setStyle(ProgressDialogFragment.STYLE_NO_FRAME,0);
			progressDialog.show(getSupportFragmentManager(),"progress");

			// スレッド作成
			this.thread = new Thread(this);
			// スレッドの開始
			this.thread.start();
		}
	}

	/**
	 * カタログ用スレッドの処理を行う。
	 */
	public void run() {
		// 0.5秒待つ(スレッド立ち上げ直後は0になっているはずなので)
		try {
			// The first 500 ms wait gives a just-started service time to set the state to 0; after
			// that, the state is checked once per second until it is no longer 0.
			Thread.sleep(500);
			while (this.m_App.getCatalogCreateState() == 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Runs on the worker thread; the page refresh is posted to the handler, because views must
		// be changed on the main thread.
		stopProgressIndicator();
		handler.sendEmptyMessage(0);
	}

	/**
	 * プログレス（進捗）表示を終了する。
	 */
	private void stopProgressIndicator() {
		if(progressDialog != null) {
			progressDialog.onDismiss(progressDialog.getDialog());
			progressDialog = null;
			thread = null;
		}
	}

	/**
	 * バックキーを離したときにカテゴリを更新する
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Only the key release reloads the list; the press goes to onKeyDown, which restores the
		// tapes and finishes.
		if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP){
			updateCategory();
		}
		return super.dispatchKeyEvent(e);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			updateCategory();

			// ページャーを更新
			pagerAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * カテゴリ情報一覧を読み込む
	 * @param isCategory true:Timestamp.plist を読む
	 */
	private void readLayoutFile(boolean isCategory) {

		// カテゴリの解析をします
		// ファイルからデータを読み取り
		xmlFilePath = FormUtility.getFormPath(this, REQUEST_TYPE) + "/CatalogCategory.plist";
		if (isCategory) {
			xmlFilePath = FormUtility.getFormPath(this, REQUEST_TYPE) + "/Timestamp.plist";
		}
		Object plistInfo = XMLReader.readInfoFileWithPath(xmlFilePath);
		// ArrayListとして取り出せなければ処理しない
		NUM_OF_VIEWS = 0;
		CATEGORY_NAME = new String[NUM_OF_VIEWS];
		CATEGORY_ID = new String[NUM_OF_VIEWS];
		//表示用リスト作成
		dataList = new ArrayList[NUM_OF_VIEWS];

		this.categoryList = new ArrayList<HashMap<String, Object>>();

		this.tmpDataList = new ArrayList[NUM_OF_VIEWS];
		this.fdateList = new String[NUM_OF_VIEWS][];
		if(Utility.isEqualClass(plistInfo, 1)) {
			ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>)plistInfo;
			// Both list and categoryList hold the same parsed object, so list.get(counter) in the
			// loop returns the same entry as tmpInfoList.
			this.categoryList = (ArrayList<HashMap<String, Object>>)plistInfo;
			int dataCount = this.categoryList.size();
			if(dataCount != 0) {

				NUM_OF_VIEWS = dataCount;
				// The view and adapter arrays are sized to the new category count on each read, so
				// a reload after a page count change does not index past their end.
				this.listView = new ListView[NUM_OF_VIEWS];
				this.gridView = new GridView[NUM_OF_VIEWS];
				this.tmpDataList = new ArrayList[NUM_OF_VIEWS];
				this.adapter = new ArrayAdapter[NUM_OF_VIEWS];

				//カテゴリ情報を取得
				CATEGORY_NAME = new String[NUM_OF_VIEWS];
				CATEGORY_ID = new String[NUM_OF_VIEWS];
				localizedKey = new ArrayList<String>();
				this.fdateList = new String[NUM_OF_VIEWS][];
				for (int counter = 0; counter < dataCount; counter++) {
					Object tmpInfoList = this.categoryList.get(counter);
					if(tmpInfoList instanceof HashMap<?,?>) {
						HashMap<String, Object> listInfo = (HashMap<String,Object>)tmpInfoList;

						HashMap<String, Object> listInfo2 = (HashMap<String,Object>)list.get(counter);
						ArrayList<HashMap<String, Object>> contentList = (ArrayList<HashMap<String, Object>>)listInfo2.get("Content");
						if (contentList != null) {
							// Each category's "Content" entries give a name whose fdate and ftime
							// become one date-time string in fdateMap; createCatalogList later
							// looks them up by file name.
							for(int i = 0; i < contentList.size(); ++i) {
								Object tmpE = contentList.get(i);
								if (tmpE instanceof HashMap<?, ?>) {
									HashMap<String, Object> e = (HashMap<String, Object>) tmpE;
									fdateMap.put((String) e.get("name"), DateTimeUtils.getDateTimeString((String) e.get("fdate"), (String) e.get("ftime")));
								}
							}
						}

						// カテゴリ名だけを取り出してカテゴリ一覧配列を作る
						String categoryName = (String)listInfo.get(LAYOUT_CATEGORY_KEY);
						// Entries without a Category key leave null slots in CATEGORY_NAME,
						// CATEGORY_ID and tmpDataList, and createCatalogList skips a null slot.
						if (categoryName != null) {
							// カテゴリ名がlocalizableのキーになっているので別途処理する
							localizedKey.add(categoryName);
							String localizedTitle = categoryName.replace(".", "_");
							if (localizedTitle == null) localizedTitle = "";
							CATEGORY_NAME[counter] = localizedTitle;
							// Each ID is also registered in ContentsCategoryHelper with the title,
							// keeping an ID-to-name table.
							CATEGORY_ID[counter] = new String((String)listInfo.get(LAYOUT_ID_KEY));

							// カテゴリのID->名前対応表に登録
							ContentsCategoryHelper.put((String)listInfo.get(LAYOUT_ID_KEY), localizedTitle);

							ArrayList<HashMap<String, Object>> info = new ArrayList<HashMap<String, Object>>();
							// An empty list per category that createCatalogArrayList fills with
							// one map per form file.
							this.tmpDataList[counter] = info;
						}
					}
				}

				// カタログのフォーム一覧作成
				this.createCatalogList();
			}
		}
	}

	/**
	 * カタログフォーム一覧を作る
	 */
	private void createCatalogList() {

		// フォルダからファイル一覧読み出し
		File formFileFolder = new File(FormUtility.getFormFilePath(this, REQUEST_TYPE));
		// Only files with the LTD extension are read; each name is split on "_" and checked by
		// correctContentFileNameArray.
		String[] fileList = formFileFolder.list(FormUtility.filenameFilterForExtension("LTD"));
		// レイアウトデータ一覧を取り出す

		for (int i =0; i < fileList.length; i++) {
			String fileName = fileList[i];
			fileName = Utility.removeFileExtension(fileName);
			if(fileName != null) {
				String[] fileNameList = fileName.split("_");
				// 形式チェック
				fileNameList = FormUtility.correctContentFileNameArray(fileNameList);
				//ファイル名の形式が正しくない
				if (fileNameList != null) {
					//要素数で判断
					if (fileNameList.length > 3) {
						// Part 2 holds the category IDs and part 3 the display orders. Example:
						// parts [A, 18, C1-C2, 3-7] put the file at order 3 in C1 and order 7 in
						// C2.
						this.createCatalogArrayList(fileList[i],fileNameList[2], fileNameList[3]);
					}
				}
			}
		}
		//tmpInfoListを整理
		if(this.tmpDataList.length > 1) {
			for(int i =0; i < this.tmpDataList.length; i++) {
				if(this.tmpDataList[i] != null) {
					ArrayList<HashMap<String, Object>> categoryListInfo = this.tmpDataList[i];
					//ソートを実行
					Collections.sort(categoryListInfo, new Comparator<Map<String,Object>>() {
						public int compare(Map<String, Object> category1, Map<String, Object> category2) {
							Integer order1 = (Integer)category1.get("order");
							Integer order2 = (Integer)category2.get("order");
							return order1.compareTo(order2);
						}
					});

				}
			}
		}

		// Built in the same page order as the categories; each layout's date string is found by
		// the third part of its split file path.
		this.dataList = new ArrayList[this.NUM_OF_VIEWS];
		for(int i =0; i < this.tmpDataList.length; i++) {
			if(this.tmpDataList[i] != null) {
				ArrayList<HashMap<String, Object>> layoutList = this.tmpDataList[i];
				ArrayList<CatalogData> list = new ArrayList<CatalogData>();
				int fdateListCounter = 0;
				this.fdateList[i] = new String[layoutList.size()];
				for(HashMap<String, Object> info : layoutList) {
					CatalogData catalogData = (CatalogData) info.get("layoutdata");
					String[] splitFilePath = FileUtils.splitPath(catalogData.getFileName());
					LogUtils.d(LogUtils.m() + ":" + splitFilePath[2] + ":" + this.fdateMap.get(splitFilePath[2]));
					this.fdateList[i][fdateListCounter] = this.fdateMap.get(splitFilePath[2]);
					fdateListCounter++;
					list.add((CatalogData) info.get("layoutdata"));
				}
				this.dataList[i] = list;
			}
		}

		// The working lists are dropped; only dataList and fdateList are used from here on.
		this.tmpDataList = null;
	}



	/**
	 * CatalogArrayListを作る
	 * @param fileName
	 * @param categoryName
	 * @param displayOrder
	 */
	private void createCatalogArrayList(String fileName, String categoryName, String displayOrder) {
		//カテゴリーを-毎にばらばらにして順番を登録する。
		String[] categoryList =  categoryName.split("-");
		// Category IDs and orders pair by position, so a file whose counts differ, such as "C1-C2"
		// with "3", is skipped.
		String[] orderList = displayOrder.split("-");
		//カテゴリーと順番の数が違っていたらエラー
		if(categoryList.length == orderList.length) {
			for(int i = 0; i < categoryList.length; i++) {
				String category = categoryList[i];
				String orderStr = orderList[i];
				// IDs that match no category give -1 and are skipped; each order part must be an
				// integer string for Integer.valueOf.
				int index = this.getCategoryPosition(category);
				if(index >= 0) {
					ArrayList<HashMap<String, Object>> categoryListInfo = this.tmpDataList[index];
					HashMap<String, Object> info = new HashMap<String, Object>();
					info.put(this.DATA_ORDER_KEY,Integer.valueOf(orderStr));
					//CatalogDataを取得
					String path = FormUtility.getFormFilePath(this, REQUEST_TYPE) + "/" + fileName;
					// A separate CatalogData is created for each category a file belongs to, so
					// the same file can appear on several pages.
					CatalogData data = new CatalogData(this,  path, FormUtility.getFormImagePath(this, REQUEST_TYPE),false);
					info.put(this.DATA_LAYOUT_DATA_KEY,data);

					if (categoryListInfo != null) categoryListInfo.add(info);
				}
			}
		}
	}

	/**
	 * カテゴリー一覧のINDEXを取得する
	 * @param category カテゴリーID
	 */
	private int getCategoryPosition(String category) {
		// Linear search by ID over the raw category list; the first match wins, and -1 means not
		// found.
		int position = -1;
		for(int i = 0; i < this.categoryList.size(); i++) {
			Object tmpInfo = this.categoryList.get(i);
			if(tmpInfo instanceof HashMap<?,?>) {
				HashMap<String, Object> info = (HashMap<String, Object>)tmpInfo;
				String idName = (String)info.get("ID");
				if(idName != null) {
					if(idName.equals(category)) {
						position = i;
						break;
					}
				}
			}
		}
		return position;
	}

	/**
	 * ディスプレイサイズを取得する
	 *
	 */
	@SuppressLint("NewApi")
	private void getDispSize() {
    	WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

		Point size = new Point();
		disp.getSize(size);
		mDisplayW = size.x;
		// One grid column per 200 px of width, truncated: 1080 px gives 5 columns, and a width
		// under 200 gives 0.
		mColNum = mDisplayW/200;
	}

	/**
	 * スクロールビューを作成する
	 */
	private void buildScrollView() {
		// A new adapter is created on every call, so the pager recreates all pages from the
		// current view arrays and dataList.
		pagerAdapter = new MainPagerAdapter();
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);
		// 変更を検知するリスナーを設定
		viewPager.setOnPageChangeListener(pageChangeListener);

		// 前回選択したカテゴリを表示
		String lastLocalizableKey = m_App.getLastSelectFormName();

		int lastSelectIndex = 0;
		if ( localizedKey != null && localizedKey.size() > 0 && CATEGORY_NAME.length > 0 ){
			// The saved name is compared with the raw category keys; when it is missing, the first
			// page is shown.
			lastSelectIndex = localizedKey.indexOf(lastLocalizableKey);
			if (lastSelectIndex < 0 || localizedKey.size() <= lastSelectIndex) {
				lastSelectIndex = 0;
			}
			titleTextView.setText(CATEGORY_NAME[lastSelectIndex]);
		} else {
			titleTextView.setText("");
		}

		// Moves both the pager and the position bar, so a rebuild keeps showing the last chosen
		// category.
		viewPager.setCurrentItem(lastSelectIndex);
		positionBar.changeNowPosition(lastSelectIndex);
	}

	/**
	 * サービスをリクエストするかを判断する
	 * @param　selectedItem カレントのページ位置
	 */
	private boolean checkRequestUpdateService(int selectedItem) {
		// Returns true when the current category's stored date differs from today, and false when
		// they match or when either date is null. It also returns true when there are no IDs or
		// the index is negative.
		boolean flag = true;
		if(CATEGORY_ID != null) {
			if (CATEGORY_ID.length >= 1 && selectedItem >= 0) {
				String localDate = FormUtility.getTimestampForCategory(this, REQUEST_TYPE, CATEGORY_ID[selectedItem]);
				String todayDate = (String) DateFormat.format("yyyy/MM/dd", new GregorianCalendar());

				if (localDate != null && todayDate != null) {
					if (localDate.equals(todayDate)) {
						flag = false;
					} else {
						flag = true;
					}
				} else {
					flag = false;
				}
			}
		}

		return flag;
	}

	/**
	 * ボタンにリスナーをセットする
	 */
	private void setButtonOnClickListener() {

		final Button btnSearch;

		// 検索ボタンにクリックリスナーをセット
		final LinearLayout llSearch = (LinearLayout) findViewById(R.id.ll_search);
		// Both the search row and its button run the same handler, so a tap on either starts the
		// search.
		llSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnSearchOnClick();
			}
		});

		btnSearch = (Button) findViewById(R.id.imgbtn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnSearchOnClick();
			}
		});

		// カテゴリ変更ボタンにクリックリスナーをセット
		final Button btnSelectCategory = (Button) findViewById(R.id.btn_selectcategory);
		btnSelectCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnSelectCategoryOnClick();
			}
		});

		// リスト/サムネイル　切替ボタンにリスナーセット
		this.displaySelectButton = (Button) findViewById(R.id.btn_changelist);
		this.displaySelectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnDisplayChangeOnClick();
			}
		});
	}

	/**
	 * 検索ボタンタップ時の挙動
	 * 　　本アプリ内の検索Activityから開始する。
	 *
	 */
	private void btnSearchOnClick() {
		// Opens the system search UI; the query returns through onNewIntent.
		onSearchRequested();
	}

	/**
	 * カテゴリ選択ボタンタップ時の挙動
	 *　　- カテゴリ選択ダイアログ表示
	 */
	private void btnSelectCategoryOnClick() {
		FragmentManager fm = this.getSupportFragmentManager();
		CategoryListDialog dialog = new CategoryListDialog();
		int pageIndex = viewPager.getCurrentItem();
		Bundle args = new Bundle();
		args.putSerializable("CATEGORY_NAME", CATEGORY_NAME);
		// The dialog gets the display names and the current page, and returns the chosen index
		// through onDialogOK.
		args.putInt("SELECTED_CATEGORY_INDEX", pageIndex);
		dialog.setArguments(args);

		// コールバック設定
		m_App.setDialogCallback(this);

		// CATALOG DIALOG CALLBACK
		dialog.setDialogCallback(this,DIALOG_CATEGORY_LIST);
		dialog.show(fm, "dialog");
	}

	/**
	 * リスト/グリッド切替ボタンタップ時の挙動
	 * 　　- 各Pagerの表示切替
	 * 		- ボタンのテキスト名差替
	 *
	 */
	private void btnDisplayChangeOnClick() {
		String displayText = null;
		// メンバ再生成
		this.resetMember();

		if (this.displayType == DISPLAY_TYPE_LIST) {
			// Grid mode is 2; only the view array for the new mode is allocated, so the other
			// stays null.
			this.displayType = 2;
			this.gridView = new GridView[NUM_OF_VIEWS];

			displayText = getString(R.string.List);

		} else {
			this.displayType = 1;
			this.listView = new ListView[NUM_OF_VIEWS];
			displayText = getString(R.string.Thumbnail);
		}
		this.displaySelectButton.setText(displayText);

		// スクロールビュー組み立て
		this.buildScrollView();

		// リストビュー更新
		this.pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Afterwards, viewPager and pagerAdapter are null until buildScrollView runs, so every caller
	 * rebuilds the pager next.
	 */
	private void resetMember() {
		// インスタンス破棄
		this.listView = null;
		this.gridView = null;
		this.adapter = null;

		// インスタンス再生成
		this.adapter = new ArrayAdapter[NUM_OF_VIEWS];

		this.pagerAdapter = null;
		this.viewPager = null;
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageSelected(int pageIndex) {
		}
		@Override
		public void onPageScrollStateChanged(int state)
		{
			// Acts when a swipe is settling on a page: it saves the raw key for later, updates the
			// title and bar, and reruns the service checks for the new page.
			if (state == ViewPager.SCROLL_STATE_SETTLING)
			{
				int position = viewPager.getCurrentItem();
				if(localizedKey.size() > position) m_App.setLastSelectFormName(localizedKey.get(position));
				if(CATEGORY_NAME.length > position) titleTextView.setText(CATEGORY_NAME[position]);
				positionBar.changeNowPosition(position);
				// ページが移動した時だけ行う処理
				doUpdateContents();
			}
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
	};


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 戻るボタン以外の条件分岐
		if (resultCode == RESULT_OK ) {
			// The chosen layout file path comes from the search or print screen; the plist is
			// parsed into the map that AnalyzeLayoutData turns into a Tape.
			String catalogPath = intent.getExtras().getString("SELECT_CATALOG_NAME");

			if (catalogPath != null) {
				// HASHMAPとして作成されていることが前提

				HashMap<String, Object> tapeData = (HashMap<String, Object>)XMLReader.readInfoFileWithPath(catalogPath);

				if (tapeData != null) {
					// レイアウトデータ作成
					Tape selectTape = AnalyzeLayoutData.createLayout(tapeData, true, this);

					if (selectTape != null) {
						TapeManager manager = TapeManager.getInstance();
						// カレントテープの取得
						Tape currentTape = manager.getCurrentTape();

						// Default margin setting and width in mm when no tape is current.
						int marginSetting  = 1;
						int currentTapeWidth = 18;

						if (currentTape != null) {
							// マージン設定、テープ幅を取得
							marginSetting = currentTape.getTapeMarginSetting();
							currentTapeWidth = currentTape.getTapeWidthMM();
						}

						// 選択テープにマージン設定、テープ幅をバックアップ値からセット
						selectTape.setTapeMarginSetting(marginSetting);

						String catalogName = Utility.lastPathComponent(catalogPath);
						catalogName = Utility.removeFileExtension(catalogName);
						String[] catalogNames = catalogName.split("_");
						// A layout name with four "_" parts holds its minimum tape width in part
						// 1; the tape width becomes the larger of that and the current width.
						// Example: current 12 and minimum 18 give 18, current 24 gives 24.
						if ( catalogNames != null && catalogNames.length == 4 ) {
							int tapeMiniWidth = Integer.valueOf(catalogNames[1]);
							selectTape.setTapeMiniWidth(tapeMiniWidth);
							if ( tapeMiniWidth <= currentTapeWidth ) {
								selectTape.setTapeWidthMM(currentTapeWidth);
							} else {
								selectTape.setTapeWidthMM(tapeMiniWidth);
							}
						}

						// For layout type 0 the minimum width is cleared to 0 after the width has
						// been chosen.
						if (selectTape.getLayoutType() == 0) {
							selectTape.setTapeMiniWidth(0);
						}

						// 画像の余白部分を除いた画像サイズ取得
						TapeUtil.calcDisplayPosition(this, selectTape, m_App, 0);

						// The chosen tape replaces every tape in the manager and becomes current.
						manager.removeAllTape();
						manager.addTapeObject(selectTape);
						manager.setCurrentTape(selectTape);

						// Logs the tape with catalogName; the last value is 2 for an asset-copy
						// marker and 3 otherwise.
						PrintLogHelper.setTapeParam(selectTape, false, catalogName, m_App.getCurrentCatalogMarker().isAssetCopy() ? 2 : 3);
					}
				}
			}

			//MainActivityへ戻る
			Intent mainIntent = new Intent(this, MainActivity.class);
			// Any RESULT_OK returns to MainActivity, even when the path, plist or tape was
			// missing.
			startActivity(mainIntent);

			// メモリ解放
			System.gc();
			this.finish();
		}
	}

	/**
	 * Builds each page as a ListView or GridView, depending on displayType when the page is
	 * created, and binds that page's data.
	 */
	private class MainPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Reads the live page count, so after readLayoutFile changes it the adapter needs
			// notifyDataSetChanged or a rebuild.
			return NUM_OF_VIEWS;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			//MainActivityのviewPagerのView生成

			LayoutInflater inflater = getLayoutInflater();
			View layout = null;
			if(displayType == DISPLAY_TYPE_LIST) {
				layout = inflater.inflate(R.layout.pager_layout, null);
				((ViewPager) container).addView(layout, 0);
				// The inflated root must itself be a ListView or a GridView; it is stored at its
				// page index so setAdapter can find it.
				listView[position] = (ListView)layout;
			} else {
				layout = inflater.inflate(R.layout.pager_category, null);
				((ViewPager) container).addView(layout, 0);
				gridView[position] = (GridView)layout;
				gridView[position].setNumColumns(mColNum);
			}
			//SetAdapter
			setAdapter(position);

			return layout;
		}

		private AdapterView.OnItemClickListener itemSelectListner = new AdapterView.OnItemClickListener() {

			// The clicked row indexes dataList of the page the pager shows; a non-null path opens
			// CatalogPrintActivity, and its RESULT_OK is handled in onActivityResult.
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

				/* リストをクリックしたときの処理 */
				// カレントのPageを取得
				int page = viewPager.getCurrentItem();
				CatalogData data = dataList[page].get(position);
				String path = data.getFileName();

				//プログレス表示キャンセル
				stopProgressIndicator();

				if (path != null) {
					// 選択したカテゴリを設定する
					m_App.setLastSelectFormName(localizedKey.get(page));

					//プリント設定画面へ遷移
					Intent intent = new Intent(CatalogActivity.this, CatalogPrintActivity.class);
					intent.putExtra("CATALOG_PATH",path);
					startActivityForResult(intent,PRINT_ACTIVITY);
				}
			}
		};

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View)object);
		}


		private void setAdapter(int index){
			//リストビューのアダブターを作成
			adapter[index] = new LayoutListAdapter(CatalogActivity.this, dataList[index],fdateList[index] ,index);
			if(displayType == DISPLAY_TYPE_LIST) {
				listView[index].setAdapter(adapter[index]);
				//クリックリスナーを作る
				listView[index].setOnItemClickListener(itemSelectListner);
			} else {
				gridView[index].setAdapter(adapter[index]);
				//クリックリスナーを作る
				gridView[index].setOnItemClickListener(itemSelectListner);
			}

			((LayoutListAdapter)adapter[index]).setDisplayType(displayType);
			((LayoutListAdapter)adapter[index]).setDisplayWidthAndColumnNum(mDisplayW,mColNum);

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity is the match test.
			return view == object;
		}
	}

	@Override
	public void onDialogOK(int id, Object result) {
		if(result instanceof Integer)
		{
			// The category dialog returns the chosen page index; jumping there triggers the
			// page-change listener.
			int selectedItem = (Integer)result;
			viewPager.setCurrentItem(selectedItem);
		}

		// リソースの解放
		m_App.setDialogCallback(null);
	}

	private void requestUpdateService(int selectedItem) {
		// Uses the layout marker's date, not the catalog marker's, to decide if the leftovers file
		// is from today.
		CurrentMarker marker = m_App.getCurrentLayoutMarker();

		if(CATEGORY_ID != null) {
			if(CATEGORY_ID.length >= 1 && selectedItem >= 0 ) {
				// State 0 keeps the polling thread waiting until a receiver's terminate sets it to
				// 1.
				m_App.setCatalogCreateState(0);

				// プログレス表示開始
				if(activityVisible) startProgressIndicator();

				//リーブオーバーが存在するかをセット
				String outputLeftoversPath = FormUtility.getFormPath(this, REQUEST_TYPE) + "/" + CATEGORY_ID[selectedItem] + "_Leftovers.plist";
				File target = new File(outputLeftoversPath);
				String todayDate = (String) DateFormat.format("yyyy/MM/dd", new GregorianCalendar());
				// A leftovers file from today sends only the remaining downloads to
				// OddUpdateService; otherwise WebUpdateService updates the whole category.
				if (target.exists() && target.isFile() && marker.getDate().equals(todayDate)) {
					//ファイルが存在する
					if (webRequestReceiver == null) {
		        		webRequestReceiver = new WebRequestReceiverC();
		        		IntentFilter intentFilterO = new IntentFilter(WebRequestReceiverC.PROCESS_RESPONSE);
		        		intentFilterO.addCategory(Intent.CATEGORY_DEFAULT);
		        		registerReceiver(webRequestReceiver, intentFilterO);
		        	}

					//画像のダウンロード実施
					Intent intentServiceO = new Intent(this, OddUpdateService.class);
					intentServiceO.putExtra("RequestType",REQUEST_TYPE);
					intentServiceO.putExtra("RequestCategoryId",CATEGORY_ID[selectedItem]);
					intentServiceO.putExtra("RequestCategoryName",CATEGORY_NAME[selectedItem]);
					startService(intentServiceO);
				} else {
					//ファイルが存在しない
					if (webRequestReceiver == null) {
		        		webRequestReceiver = new WebRequestReceiverC();
		        		IntentFilter intentFilterO = new IntentFilter(WebRequestReceiverC.PROCESS_RESPONSE);
		        		intentFilterO.addCategory(Intent.CATEGORY_DEFAULT);
		        		registerReceiver(webRequestReceiver, intentFilterO);
		        	}

					Intent intentService = new Intent(this, WebUpdateService.class);
					// リクエストタイプ、カテゴリのＩＤと名前をセット
					intentService.putExtra("RequestType",REQUEST_TYPE);
					intentService.putExtra("RequestCategoryId",CATEGORY_ID[selectedItem]);
					intentService.putExtra("RequestCategoryName",CATEGORY_NAME[selectedItem]);
					startService(intentService);
				}
			}
		}
	}


	/**
	 * Handles replies from the web services; only replies whose RequestType matches REQUEST_TYPE
	 * and whose response is "Update" are acted on.
	 */
	public class WebRequestReceiverC extends BroadcastReceiver {
		public static final String PROCESS_RESPONSE = "com.epson.ilabel.intent.action.PROCESS_RESPONSE";

		public void onReceive(Context context, Intent intent) {

			// データ抽出
			String requestType = intent.getStringExtra("RequestType");
			String responseString = intent.getStringExtra("WebUpdateServiceResponse");
			String responseMessage = intent.getStringExtra("WebUpdateServiceMessage");

			// Start and Success reload categories and show progress with state 0. Complete,
			// Failure and the three no-data replies end the cycle through terminate. Other
			// messages are ignored.
			if (requestType.equals(REQUEST_TYPE) && responseString.equals("Update")) {
				if (responseMessage.equals("Start")) {
					updateCategory();
					m_App.setCatalogCreateState(0);
					if(activityVisible) startProgressIndicator();
				} else if (responseMessage.equals("NoNewCategory")) {
					terminate();
				} else if (responseMessage.equals("NoTimestamp")) {
					terminate();
				} else if (responseMessage.equals("NoCategory")) {
					terminate();
				} else if (responseMessage.equals("Failure")) {
					terminate();
				} else if (responseMessage.equals("Success")) {
		    		updateCategory();
		    		m_App.setCatalogCreateState(0);
		    		if(activityVisible) startProgressIndicator();
				} else if (responseMessage.equals("Complete")) {
					terminate();
					// Runs after terminate, so the finished category is stamped with today's date
					// and checks later that day skip it.
					updateTimestamp();
				}
			}
		}

		/**
		 * Reloads categories, sets state 1 so the polling thread ends, unregisters this receiver
		 * and allows a new initial load.
		 */
		private void terminate() {
			updateCategory();
			m_App.setCatalogCreateState(1);
			if (webRequestReceiver != null) {
				unregisterReceiver(webRequestReceiver);
				webRequestReceiver = null;
			}
			unsetInitialLoad();
		}
	}

	/**
	 * Handles replies from CategoryCheckService under the same request-type and "Update" filter.
	 */
	public class CategoryCheckReceiverC extends BroadcastReceiver {
		public static final String CATEGORY_CHECK_RESPONSE = "com.epson.ilabel.intent.action.CATEGORY_CHECK_RESPONSE";

		public void onReceive(Context context, Intent intent) {

			// データ抽出
			String requestType = intent.getStringExtra("RequestType");
			String responseString = intent.getStringExtra("CategoryCheckServiceResponse");
			String responseMessage = intent.getStringExtra("CategoryCheckServiceMessage");

			if (requestType.equals(REQUEST_TYPE) && responseString.equals("Update")) {
				if (responseMessage.equals("Start")) {
					m_App.setCatalogCreateState(0);
					if(activityVisible) startProgressIndicator();
				} else if (responseMessage.equals("DoNotProceed")) {
					terminate();
				} else if (responseMessage.equals("Failure")) {
					terminate();
				} else if (responseMessage.equals("Complete")) {
					terminate();
				}
			}
		}

		private void terminate() {
			// State 1 ends any running progress wait, but requestUpdateService below sets it back
			// to 0 when it starts a new job.
			m_App.setCatalogCreateState(1);
			if (categoryCheckReceiver != null) {
				unregisterReceiver(categoryCheckReceiver);
				categoryCheckReceiver = null;
			}
			updateCategory();
			// 最新カテゴリ一覧を取得したのち、カレントのカテゴリについてサービスをリクエストする
			if (viewPager != null) {
				int selectedItem = viewPager.getCurrentItem();
				// The check is followed by an update request for the page shown after the reload.
				requestUpdateService(selectedItem);
			}
		}
	}


	/**
	 * Reloads Timestamp.plist and rebuilds the pager with a new adapter; buildScrollView then
	 * moves to the last chosen category, which may differ from the page read here.
	 */
	private void updateCategory() {

		//リスト更新用
		this.readLayoutFile(true);
		this.positionBar.setTotalPage(NUM_OF_VIEWS);
		int selectedItem = 0;
		if (viewPager != null) selectedItem = viewPager.getCurrentItem();
		// The title is set only when the pager index is valid for the new name array.
		if ( CATEGORY_NAME != null && CATEGORY_NAME.length > 0
				&& selectedItem > -1 && selectedItem < CATEGORY_NAME.length ) {
			// 現在選択中の名称をセットする
			titleTextView.setText(CATEGORY_NAME[selectedItem]);
		}
		this.buildScrollView();

	}

	private void updateTimestamp() {
		String localDate = (String)DateFormat.format("yyyy/MM/dd", new GregorianCalendar());
		// The date and time are stored separately, as "yyyy/MM/dd" and "kk:mm:ss", for the current
		// category only.
		String localTime = (String)DateFormat.format("kk:mm:ss", new GregorianCalendar());
		int selectedItem = viewPager.getCurrentItem();
		if (CATEGORY_ID != null && CATEGORY_ID.length > 0 && selectedItem > -1 && selectedItem < CATEGORY_ID.length) {
			FormUtility.setTimestampForCategory(this, REQUEST_TYPE, CATEGORY_ID[selectedItem], localDate, localTime);
		}
	}

	private void unsetInitialLoad() {
		// Clearing this lets doUpdateContents start a full request again on the next resume or
		// page change.
		initialLoad=false;
	}
}
