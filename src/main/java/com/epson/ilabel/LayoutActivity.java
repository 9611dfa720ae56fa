/*
 * Shows saved label layouts as pages of a swipeable pager, one page per category, and replaces the
 * current tape with the layout the user picks. readLayoutFile parses the category plist and the
 * layout files on disk into per-category arrays. The pager adapter and the list adapters read
 * those arrays by page index, so every reload rebuilds the arrays and then the pager. Background
 * services fetch or refresh category content, and two broadcast receivers react to their replies
 * by reloading categories and setting the shared layout-create state on m_App. While a progress
 * dialog shows, a worker thread polls that state, and a Handler rebuilds the pager on the UI
 * thread once it leaves 0.
 */
package com.epson.ilabel;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.epson.ilabel.utility.DateTimeUtils;
import com.epson.ilabel.utility.FileUtils;
import com.epson.ilabel.utility.LayoutCategoryHelper;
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

public class LayoutActivity 
	extends BaseActivity
	implements DialogCallback, Runnable
{
	/**
	 * Keys read from each category map in the parsed plist: the display name, and the ID that
	 * layout file names refer to.
	 */
	private final String LAYOUT_CATEGORY_KEY = "Category";
	private final String LAYOUT_ID_KEY = "ID";

	/**
	 * Sent as the "RequestType" extra to each service; the receivers ignore replies whose
	 * RequestType differs.
	 */
	public static final String REQUEST_TYPE = "Layout";
	/**
	 * Folder name passed to FormUtility to locate this screen's plists, layout files and images.
	 */
	public static final String FOLDER_PATH = "Layout";

	/**
	 * Keys of the per-layout maps built in analyzeCategoryInfo; "order" holds an Integer used to
	 * sort each category's list.
	 */
	private final String DATA_FILE_NAME_KEY = "filename";
	private final String DATA_ORDER_KEY = "order";
	private final String DATA_LAYOUT_DATA_KEY = "layoutdata";

	private final static int DIALOG_LAYOUT_LIST = 2;

	/**
	 * Number of category pages. readLayoutFile sets it, every per-category array below is sized by
	 * it, and the pager's getCount returns it.
	 */
	private int NUM_OF_VIEWS = 0;
	private MainPagerAdapter pagerAdapter = null;
	private ViewPager viewPager = null;

	/**
	 * One ListView per page, filled in as the pager instantiates each page.
	 */
	private ListView[] listView = null;

	/**
	 * Per category, the list of layout maps, first unsorted and then sorted; an entry stays null
	 * when its category map had no name.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<HashMap<String, Object>>[] tmpDataList = null;

	/**
	 * Per category, the CatalogData items shown in the list, in sorted order.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<CatalogData>[] displayDataList = null;
	private ArrayAdapter<CatalogData>[] adapter = null;
	
	/**
	 * Display names, with "." replaced by "_", and IDs, both indexed by page.
	 */
	private String[] CATEGORY_NAME = null;
	private String[] CATEGORY_ID= null;

	/**
	 * The raw category list from the plist; getCategoryPosition searches it by ID.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<HashMap<String, Object>> categoryList = null;

	/**
	 * Per page, the date-time string of each layout in display order, looked up in fdateMap. The
	 * initialiser gives an empty array because NUM_OF_VIEWS is still 0 here.
	 */
	private String[][] fdateList = new String[NUM_OF_VIEWS][];
	/**
	 * Maps a content name to its formatted date and time; readLayoutFile adds or overwrites
	 * entries and never clears the map.
	 */
	private Map<String, String> fdateMap = new HashMap<String, String>();

    private TextView titleTextView = null;
    private PositionBar positionBar;

	/**
	 * Page index shown; kept as "PAGENUM" in the saved instance state.
	 */
	private int nowPageIndex;

	/**
	 * The raw "Category" names, one per category map that has a name, used to remember and restore
	 * the last chosen page.
	 */
	private ArrayList<String> localizedKey = null;
	
	/**
	 * Non-null exactly while the progress dialog is up; it also keeps a second polling thread from
	 * starting.
	 */
	private ProgressDialogFragment progressDialog = null;
	private Thread thread = null;
	/**
	 * False from onPause until the next doUpdateContents, so the receivers do not open the
	 * progress dialog while the screen is hidden.
	 */
	private boolean activityVisible = true;
	/**
	 * Set when doUpdateContents starts a web request and cleared by WebRequestReceiverL.terminate;
	 * while it is set, the first two branches of doUpdateContents are skipped.
	 */
	private boolean initialLoad = false;

	/**
	 * Categories are parsed first so NUM_OF_VIEWS is known for the position bar. When a layout
	 * build is pending (create state not 1) on an asset-copy marker, only the first title is shown
	 * and the progress thread builds the pager later; otherwise the pager is built at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout);
		titleTextView = (TextView )findViewById(R.id.textView1);
		nowPageIndex = 0;
		setButtonOnClickListener();
		readLayoutFile(true);
        positionBar = (PositionBar)findViewById(R.id.positionbar);
        positionBar.setTotalPage(NUM_OF_VIEWS);
    	CurrentMarker currentMarker = m_App.getCurrentLayoutMarker();
		if (createLayoutImage() && currentMarker.isAssetCopy()) {
			titleTextView.setText(CATEGORY_NAME[0]);
			startProgressIndicator();
		} else {
			buildScrollView();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		m_App.setDialogCallback(this);
		doUpdateContents();
	}
	/**
	 * Decides, on each resume and each page settle, which background service to start. First
	 * branch: no request is pending and the marker is either an asset copy or incomplete and not
	 * dated today, so a full web request starts. Second: a shared Leftovers.plist exists, the
	 * marker is from today and no service runs, so OddUpdateService handles the leftovers.
	 * Otherwise, once the pager exists, the current category is checked if its timestamp is not
	 * today.
	 */
	private void doUpdateContents() {
		activityVisible = true;
		CurrentMarker currentMarker = m_App.getCurrentLayoutMarker();
		// Formatted as yyyy/MM/dd, the same form that is compared with the marker date and the
		// category timestamps.
		String todayDate = (String)DateFormat.format("yyyy/MM/dd", new GregorianCalendar());
		String outputLeftoversPath = FormUtility.getFormPath(this, FOLDER_PATH) + "/" + "Leftovers.plist";
		File target = new File(outputLeftoversPath);
		if (initialLoad == false 
		&&	(currentMarker.isAssetCopy() == true || (currentMarker.isComplete() == false && currentMarker.getDate().equals(todayDate) == false))) {
			initialLoad = true;
			// No second WebRequestService is started, but the receiver is still registered so this
			// screen hears the one already running.
			if (FormUtility.isRunningService(this, "com.epson.ilabel.form.WebRequestService") == false) {
				Intent intentService = new Intent(this, WebRequestService.class);
				intentService.putExtra("RequestType", REQUEST_TYPE);
				startService(intentService);
			}
			webRequestReceiver = new WebRequestReceiverL();
			IntentFilter intentFilter = new IntentFilter(WebRequestReceiverL.PROCESS_RESPONSE);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			registerReceiver(webRequestReceiver, intentFilter);
		} else if (
			initialLoad == false 
		&&	target.exists() == true 
		&& 	target.isFile() == true 
		&&	currentMarker.getDate().equals(todayDate) == true 
		&&	isRunning("com.epson.ilabel.form.WebRequestService") == false 
		&&	isRunning("com.epson.ilabel.form.CategoryCheckService") == false 
		&&	isRunning("com.epson.ilabel.form.WebUpdateService") == false 
		&&	isRunning("com.epson.ilabel.form.OddUpdateService") == false) {
			// Registered only when none is held, so the field is not overwritten while a receiver
			// is still registered.
			if (webRequestReceiver == null) {
				webRequestReceiver = new WebRequestReceiverL();
				IntentFilter intentFilterO = new IntentFilter(WebRequestReceiverL.PROCESS_RESPONSE);
				intentFilterO.addCategory(Intent.CATEGORY_DEFAULT);
				registerReceiver(webRequestReceiver, intentFilterO);
			}
			Intent intentServiceO = new Intent(this, OddUpdateService.class);
			intentServiceO.putExtra("RequestType", REQUEST_TYPE);
			// Fixed values are sent here instead of the current page's ID and name, unlike
			// requestUpdateService.
			intentServiceO.putExtra("RequestCategoryId", "________");
			intentServiceO.putExtra("RequestCategoryName", "0");
			startService(intentServiceO);		
		} else if (viewPager != null) {
			int currentItem = viewPager.getCurrentItem();
			String fdate = null;
			// With no categories loaded, a far-future date is used; it differs from today, so the
			// category check still runs.
			if (CATEGORY_ID != null && CATEGORY_ID.length > 0) {
				fdate = FormUtility.getTimestampForCategory(this, FOLDER_PATH, CATEGORY_ID[currentItem]);
			} else {
				fdate = "9999/12/31";
			}
			if (fdate != null && fdate.equals(todayDate) == false 
			&& isRunning("com.epson.ilabel.form.WebRequestService") == false 
			&& isRunning("com.epson.ilabel.form.CategoryCheckService") == false 
			&& isRunning("com.epson.ilabel.form.WebUpdateService") == false 
			&& isRunning("com.epson.ilabel.form.OddUpdateService") == false) {
				if (categoryCheckReceiver == null) {
					categoryCheckReceiver = new CategoryCheckReceiverL();
					IntentFilter intentFilter = new IntentFilter(CategoryCheckReceiverL.CATEGORY_CHECK_RESPONSE);
					intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
					registerReceiver(categoryCheckReceiver, intentFilter);
				}
				Intent intentService = new Intent(this, CategoryCheckService.class);
				intentService.putExtra("RequestType", REQUEST_TYPE);
				startService(intentService);
			}
			// The web receiver is registered even when no check starts, so replies from a service
			// that is already running still reach this screen.
			if (webRequestReceiver == null) {
				webRequestReceiver = new WebRequestReceiverL();
				IntentFilter intentFilter = new IntentFilter(WebRequestReceiverL.PROCESS_RESPONSE);
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				registerReceiver(webRequestReceiver, intentFilter);
			}
		}
	}
	/**
	 * Scans the running services reported by ActivityManager and returns true on the first whose
	 * class name equals the given fully qualified name.
	 */
	private boolean isRunning(String service) {
		boolean bRet = false;
		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> list = activityManager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : list) {
			if (service.equals(info.service.getClassName())) {
				bRet = true;
				break;
			}
		}
		return bRet;
	}
	/**
	 * Receivers are unregistered on pause, so replies that arrive while the screen is hidden are
	 * not received; doUpdateContents registers again on resume. The dialog is dismissed and the
	 * thread reference dropped, but the polling thread keeps running and will still post the
	 * rebuild.
	 */
	@Override
	public void onPause(){
		super.onPause();
		activityVisible = false;
		if (webRequestReceiver != null) {
			unregisterReceiver(webRequestReceiver);
			webRequestReceiver = null;
		}
		if (categoryCheckReceiver != null) {
			unregisterReceiver(categoryCheckReceiver);
			categoryCheckReceiver = null;
		}
		if (progressDialog != null) {
			progressDialog.onDismiss(progressDialog.getDialog());
			progressDialog = null;
			thread = null;
		}
	}
	/**
	 * Same cleanup as onPause; both receiver fields are null after a pause, so nothing is
	 * unregistered twice.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webRequestReceiver != null) {
			unregisterReceiver(webRequestReceiver);
			webRequestReceiver = null;
		}
		if (categoryCheckReceiver != null) {
			unregisterReceiver(categoryCheckReceiver);
			categoryCheckReceiver = null;
		}
		if (progressDialog != null) {
			progressDialog.onDismiss(progressDialog.getDialog());
			progressDialog = null;
			thread = null;
		}
	}
	/**
	 * Back restores the tape list held by TapeManager and closes the screen without setting
	 * RESULT_OK. Other keys return false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			TapeManager tapeManager = TapeManager.getInstance();
			tapeManager.restoreTapeList();
			finish();
			ret = true;
			break;
		default:
			break;
		}
		return ret;
	}
	/**
	 * Creates a fresh adapter each time, so the pager re-reads NUM_OF_VIEWS and the rebuilt
	 * arrays. The start page is the index of the last chosen category name in localizedKey; a name
	 * that is not found gives -1, which falls back to page 0. With no categories, the title is
	 * cleared and nowPageIndex keeps its old value.
	 */
	private void buildScrollView() {
		pagerAdapter = new MainPagerAdapter();
		viewPager = (ViewPager)findViewById(R.id.viewpager);

		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);

		String key = m_App.getLastSelectLayoutName();
		if (localizedKey != null && localizedKey.size() > 0 && CATEGORY_NAME.length > 0) {
			nowPageIndex = localizedKey.indexOf(key);
			if (nowPageIndex < 0 || localizedKey.size() <= nowPageIndex) {
				nowPageIndex = 0;
			}
			titleTextView.setText(CATEGORY_NAME[nowPageIndex]);
		} else {
			titleTextView.setText("");
		}

		viewPager.setCurrentItem(nowPageIndex);
		positionBar.changeNowPosition(nowPageIndex);
	}
	/**
	 * Acts when a swipe starts settling, not on selection. It stores the page, remembers its
	 * category name on m_App, updates the title and bar, and reruns doUpdateContents so the new
	 * page's timestamp is checked.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener =
			new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_SETTLING) {
				nowPageIndex = viewPager.getCurrentItem();
				if (localizedKey.size() > nowPageIndex) {
					m_App.setLastSelectLayoutName(localizedKey.get(nowPageIndex));
				}
				if (CATEGORY_NAME.length > nowPageIndex) {
					titleTextView.setText(CATEGORY_NAME[nowPageIndex]);
				}
				positionBar.changeNowPosition(nowPageIndex);
				doUpdateContents();
			}
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		@Override
		public void onPageSelected(int arg0) {
		}
	};

	/**
	 * Returns false when the page's timestamp equals today or is missing, and true when it is
	 * older. It also returns true when there are no categories or the index is negative.
	 */
	private boolean checkRequestUpdateService(int pageIndex) {
		boolean bRet = true;
		if (CATEGORY_ID != null && CATEGORY_ID.length >= 1 && pageIndex >= 0) {
			String fdate = FormUtility.getTimestampForCategory(this, FOLDER_PATH, CATEGORY_ID[pageIndex]);
			String todayDate = (String)DateFormat.format("yyyy/MM/dd", new GregorianCalendar());
			if (fdate != null && todayDate != null) {
				if (fdate.equals(todayDate) == true) {
					bRet = false;
				}
			} else {
				bRet = false;
			}
		}
		return bRet;
	}
	private void setButtonOnClickListener() {
		Button btnCategory = (Button) findViewById(R.id.btn_category);
		btnCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnCategoryOnClick();
			}
		});
	}
	/**
	 * Opens the category picker with all names and the current page; the chosen index comes back
	 * through onDialogOK.
	 */
	private void btnCategoryOnClick() {
        FragmentManager fm = getSupportFragmentManager();
        CategoryListDialog dialog = new CategoryListDialog();
		int nowPageIndex = viewPager.getCurrentItem();
        Bundle args = new Bundle();
        args.putSerializable("CATEGORY_NAME", CATEGORY_NAME);
        args.putInt("SELECTED_CATEGORY_INDEX", nowPageIndex);
        dialog.setArguments(args);
        m_App.setDialogCallback(this);
        dialog.setDialogCallback(this, LayoutActivity.DIALOG_LAYOUT_LIST);
        dialog.show(fm, "dialog");
	}
	/**
	 * True unless the shared create state is 1, the value both receivers set when their work ends;
	 * 0 marks work in progress.
	 */
	private boolean createLayoutImage() {
		boolean bRet = false;
		int state = m_App.getLayoutCreateState();
		if (state != 1) {
			bRet = true;
		}
		return bRet;
	}
	/**
	 * Shows at most one dialog and starts at most one polling thread; calls made while the dialog
	 * is up do nothing.
	 */
	private void startProgressIndicator() {
		if (progressDialog == null) {
			progressDialog = ProgressDialogFragment.newInstance();
			progressDialog.show(getSupportFragmentManager(), "progress");
			thread = new Thread(this);
			thread.start();
		}
	}
	// Polls until layout creation is no longer in progress, then rebuilds the pager on the UI thread.
	@Override
	public void run() {
		try {
			Thread.sleep(500);
			// Loops while the state is 0. An interrupt during a one-second sleep is caught inside
			// the loop, so polling continues.
			while (m_App.getLayoutCreateState() == 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
        			e.printStackTrace();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The dialog is closed on the UI thread. After onPause there is no dialog left to close.
		// The rebuild message is still posted.
		handler.post(new Runnable() {
			@Override
			public void run() {
				stopProgressIndicator();
			}
		});
		// Queued after the post on the same handler, so the dialog is closed before the pager is
		// rebuilt, both on the UI thread.
		handler.sendEmptyMessage(0);
	}
	/**
	 * Same dismissal as in onPause; it is also called before a chosen layout is loaded.
	 */
	private void stopProgressIndicator() {
		if (progressDialog != null) {
			progressDialog.onDismiss(progressDialog.getDialog());
			progressDialog = null;
			thread = null;
		}
	}
	/**
	 * Created as a field of the activity, so it is bound to the UI thread's looper; any message
	 * rebuilds the pager from the current arrays.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
	      @Override
	      public void handleMessage(Message msg) {
	    	  buildScrollView();
	    	  pagerAdapter.notifyDataSetChanged();
	      }
	};
	/**
	 * When timestamp is true, the result read from LayoutCategory.xml is replaced by
	 * Timestamp.plist, so only one of the two files feeds the pages. All arrays are first reset to
	 * length 0, so a missing or unrecognised file leaves zero pages. Each category map gives a
	 * name, an ID and a "Content" list whose name, fdate and ftime fill fdateMap; createLayoutList
	 * then sorts the layout files into categories.
	 */
	@SuppressWarnings("unchecked")
	private void readLayoutFile(boolean timestamp) {
		Object plistInfo = XMLReader.readInfoFileWithPath(FormUtility.getFormPath(this, FOLDER_PATH) + "/LayoutCategory.xml");
		if (timestamp) {
			plistInfo = XMLReader.readInfoFileWithPath(FormUtility.getFormPath(this, FOLDER_PATH) + "/Timestamp.plist");
		}
		NUM_OF_VIEWS = 0;
	    listView = new ListView[NUM_OF_VIEWS];
	    tmpDataList = new ArrayList[NUM_OF_VIEWS];
		adapter = new ArrayAdapter[NUM_OF_VIEWS];
		CATEGORY_NAME = new String[NUM_OF_VIEWS];
		CATEGORY_ID = new String[NUM_OF_VIEWS];
	    displayDataList = new ArrayList[NUM_OF_VIEWS];
		localizedKey = new ArrayList<String>();
		fdateList = new String[NUM_OF_VIEWS][];
		if (Utility.isEqualClass(plistInfo, 1)) {
			categoryList = (ArrayList<HashMap<String, Object>>)plistInfo;
			// Both variables refer to the same list; entry counter is read both as a category map
			// and as the source of its Content dates.
			ArrayList<HashMap<String, Object>> catalogList = (ArrayList<HashMap<String, Object>>)plistInfo;

			int dataCount = categoryList.size();
			LogUtils.d(LogUtils.m() + ":" + dataCount);

			if (dataCount != 0) {
				NUM_OF_VIEWS = dataCount;
				listView = new ListView[NUM_OF_VIEWS];
				tmpDataList = new ArrayList[NUM_OF_VIEWS];
				adapter = new ArrayAdapter[NUM_OF_VIEWS];
				CATEGORY_NAME = new String[NUM_OF_VIEWS];
				CATEGORY_ID= new String[NUM_OF_VIEWS];
				displayDataList = new ArrayList[NUM_OF_VIEWS];
				localizedKey = new ArrayList<String>();
				fdateList = new String[NUM_OF_VIEWS][];

				for (int counter = 0; counter < dataCount; counter++) {
					Object tmpInfoList = categoryList.get(counter);
					if (tmpInfoList instanceof HashMap<?, ?>) {
						HashMap<String, Object> listInfo = (HashMap<String, Object>)tmpInfoList;

			            HashMap<String, Object> tmpCatalogList = catalogList.get(counter);
			            ArrayList<HashMap<String, Object>> contentList = (ArrayList<HashMap<String, Object>>)tmpCatalogList.get("Content");
			            if (contentList != null) {
				            for (int i = 0; i < contentList.size(); i++) {
				            	Object tmpE = contentList.get(i);
				            	if (tmpE instanceof HashMap<?, ?>) {
				            		HashMap<String, Object> e = (HashMap<String, Object>)tmpE;
				            		fdateMap.put((String)e.get("name"), DateTimeUtils.getDateTimeString((String)e.get("fdate"), (String)e.get("ftime")));
				            	}
				            }
			            }
						
						String categoryName = (String)listInfo.get(LAYOUT_CATEGORY_KEY);
						if(categoryName != null) {
							localizedKey.add(categoryName);
							// Dots become underscores in the title, e.g. "A.B" becomes "A_B";
							// localizedKey keeps the raw name for matching the saved selection.
							String localizedTitle = categoryName.replace(".", "_");
							localizedTitle = (localizedTitle == null) ?"" :localizedTitle;
							CATEGORY_NAME[counter] = localizedTitle;
							CATEGORY_ID[counter] = new String((String)listInfo.get(LAYOUT_ID_KEY));
							LayoutCategoryHelper.put((String)listInfo.get(LAYOUT_ID_KEY), localizedTitle);
							LogUtils.d("Tying List Layout " + listInfo.get(LAYOUT_ID_KEY) 
									+ " : " + localizedTitle);
							
							ArrayList<HashMap<String, Object>> info = new ArrayList<HashMap<String, Object>>();
							// Only named categories get a list, so analyzeCategoryInfo drops
							// layout files that map to an unnamed category.
							tmpDataList[counter] = info;
						}
					}
				}
				createLayoutList();
			}
		}
	}
	/**
	 * Sorts the .LTD layout files into categories by their file names, orders each category by its
	 * order values, and turns it into the display list and date list that the page adapters read.
	 * It needs categoryList and tmpDataList from readLayoutFile.
	 */
	@SuppressWarnings("unchecked")
	private void createLayoutList() {
		File formFileFolder = new File(FormUtility.getFormFilePath(this, FOLDER_PATH));
		String[] fileList = formFileFolder.list(FormUtility.filenameFilterForExtension("LTD"));
		
		for (int i = 0; i < fileList.length; i++) {
			String fileName = fileList[i];
			if (Utility.isEqualExtension(fileName, "LTD") == true) {
				String name = Utility.removeFileExtension(fileName);
				if (name != null) {
					// After FormUtility.correctContentFileNameArray, element 2 holds the category
					// IDs and element 3 the matching order numbers, each joined by "-". Names with
					// fewer than four elements are skipped.
					String nameArray[] = name.split("_");
					nameArray = FormUtility.correctContentFileNameArray(nameArray);
					int dataCount = nameArray.length;
					if (nameArray != null && dataCount > 3) {
						analyzeCategoryInfo(nameArray[2], nameArray[3], fileName);
					}
				}
			}
		}
		if (tmpDataList.length > 0) {
			for (int i = 0; i < tmpDataList.length; i++) {
				if (tmpDataList[i] != null) {
					// Sorts ascending by the Integer "order"; for example, orders 5, 1, 3 become
					// 1, 3, 5.
					Collections.sort(tmpDataList[i], new Comparator<Map<String, Object>>() {
						@Override
						public int compare(Map<String, Object> category1, 
								Map<String, Object> category2) {
							Integer value1 = (Integer)category1.get("order");
							Integer value2 = (Integer)category2.get("order");
							return value1.compareTo(value2);
						}
					});
				}
			}
		}
		for (int i = 0; i < tmpDataList.length; i++) {
			if (tmpDataList[i] != null) {
		        ArrayList<HashMap<String, Object>> layoutList = tmpDataList[i];
				ArrayList<CatalogData> dataList = new ArrayList<CatalogData>();
				fdateList[i] = new String[layoutList.size()];
				int j = 0;
				for (HashMap<String, Object> info : layoutList) {
					CatalogData c = (CatalogData)info.get(DATA_LAYOUT_DATA_KEY);
					LogUtils.d(LogUtils.m() + ":" + c.getFileName());
					String[] splitFilePath = FileUtils.splitPath(c.getFileName());
					// Element 2 of FileUtils.splitPath on the layout's path is the key into
					// fdateMap; a key with no entry puts null into fdateList.
					LogUtils.d(LogUtils.m() + ":" + splitFilePath[2] + ":" + fdateMap.get(splitFilePath[2]));
					fdateList[i][j++] = fdateMap.get(splitFilePath[2]);
					dataList.add((CatalogData)info.get(DATA_LAYOUT_DATA_KEY));
				}
				displayDataList[i] = dataList;
			}
		}
	}
	/**
	 * Pairs the i-th category ID with the i-th order, so one file can appear in several
	 * categories. For example, "C1-C2" with "3-7" adds the file to C1 with order 3 and to C2 with
	 * order 7. IDs that getCategoryPosition does not find are ignored, and each entry gets its own
	 * CatalogData built from the file path and the image folder.
	 */
	private void analyzeCategoryInfo(String fileCategory, String fileOrder, String fileName) {
		String[] categoryList = fileCategory.split("-");
		String[] orderList = fileOrder.split("-");
		for (int i = 0; i < categoryList.length; i++) {
			String categoryStr = categoryList[i];
			String orderStr = orderList[i];
			int index = getCategoryPosition(categoryStr);
			if (index >= 0) {
				ArrayList<HashMap<String, Object>> categoryListInfo = tmpDataList[index];
				HashMap<String, Object> categoryInfo = new HashMap<String, Object>();
				categoryInfo.put(DATA_FILE_NAME_KEY, fileName);
				categoryInfo.put(DATA_ORDER_KEY, Integer.valueOf(orderStr));
				String path = FormUtility.getFormFilePath(this, FOLDER_PATH) + "/" + fileName;
				CatalogData data = new CatalogData(this, path, FormUtility.getFormImagePath(this, FOLDER_PATH), false);
				categoryInfo.put(DATA_LAYOUT_DATA_KEY, data);
				if (categoryListInfo != null) {
					categoryListInfo.add(categoryInfo);
				}
			}
		}
	}
	@SuppressWarnings("unchecked")
	private int getCategoryPosition(String categoryName) {
		int position = -1;
		for (int i = 0; i < categoryList.size(); i++) {
			Object tmpInfo = categoryList.get(i);
			if (tmpInfo instanceof HashMap<?, ?>) {
				HashMap<String, Object> info = (HashMap<String, Object>)tmpInfo;
				String idName = (String)info.get(LAYOUT_ID_KEY);
				if (idName != null && idName.equals(categoryName) == true) {
					position = i;
					break;
				}
			}
		}
		return position;
	}
	/**
	 * Pages are ListViews created on demand; the page position indexes directly into listView,
	 * adapter, displayDataList and fdateList.
	 */
	private class MainPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = getLayoutInflater();
            // The inflated root becomes the page and is cast to ListView below, so pager_layout's
            // root must be a ListView.
            View layout = inflater.inflate(R.layout.pager_layout, null );
            ((ViewPager) container).addView(layout, 0);
			listView[position] = (ListView)layout;
			listView[position].setDivider(getResources().getDrawable(R.color.list_divider_color));
			listView[position].setDividerHeight(1 );
			setAdapter(position);
            return layout;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
        @Override
        public int getCount() {
        	return NUM_OF_VIEWS;
         }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
		/**
		 * Picking a layout replaces every tape in TapeManager with one built from the layout file,
		 * keeps the current tape's width and margin setting, and logs the choice. The activity
		 * ends with RESULT_OK even when the file does not parse or no tape is built.
		 */
		private AdapterView.OnItemClickListener itemSelectListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int page = viewPager.getCurrentItem();
				m_App.setLastSelectLayoutName(localizedKey.get(page));

				CatalogData data = displayDataList[page].get(position);
				String path = data.getFileName();
				stopProgressIndicator();
				Object obj = XMLReader.readInfoFileWithPath(path);
				if (Utility.isEqualClass(obj, 0)) {
					Tape tape = AnalyzeLayoutData.createLayout((HashMap<String, Object>) obj, true, LayoutActivity.this);
					if (tape != null) {
						TapeManager tapeManager = TapeManager.getInstance();
						// Width and margin are read before removeAllTape, so they come from the
						// tape being replaced.
						int width = tapeManager.getCurrentTape().getTapeWidthMM();
						tape.setTapeWidthMM(width);
						int margin = tapeManager.getCurrentTape().getTapeMarginSetting();
						tape.setTapeMarginSetting(margin);
						tapeManager.removeAllTape();
						tapeManager.addTapeObject(tape);
						tapeManager.setCurrentTape(tape);
						tapeManager.setCurrentPosition(0);
						
						CurrentMarker currentMarker = m_App.getCurrentLayoutMarker();
						String name = Utility.lastPathComponent(path);
						name = Utility.removeFileExtension(name);
						LogUtils.d("レイアウト決定 name = " + name);
						PrintLogHelper.setTapeParam(tape, false, name, (currentMarker.isAssetCopy() ? 4 : 5));
					}
				}
				setResult(RESULT_OK);
				finish();
			}
		};
		private void setAdapter(int index) {
			// Each list gets its page's layouts, their date strings and the page index.
			adapter[index] = new LayoutListAdapter(LayoutActivity.this, displayDataList[index], fdateList[index], index);
			listView[index].setAdapter(adapter[index]);
			listView[index].setOnItemClickListener(itemSelectListener);
		}
	}
	/**
	 * Only an Integer result changes the page; the global dialog callback is cleared either way.
	 */
	@Override
	public void onDialogOK(int id, Object obj) {
		if (obj instanceof Integer) {
			nowPageIndex = (Integer) obj;
			viewPager.setCurrentItem(nowPageIndex);
		}
        m_App.setDialogCallback(null);
	}
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("PAGENUM", nowPageIndex);
    }
    /**
     * Restores the index into the title and position bar without moving the pager; the title is
     * set only if the index fits the current category list.
     */
    @Override
	public void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
		nowPageIndex = outState.getInt("PAGENUM");
		if (nowPageIndex < CATEGORY_NAME.length) {
			titleTextView.setText(CATEGORY_NAME[nowPageIndex]);
		}
		positionBar.changeNowPosition(nowPageIndex);
        m_App.setDialogCallback(this);
	}
	
    private CategoryCheckReceiverL categoryCheckReceiver;
    /**
     * Handles CategoryCheckService replies for this screen. A "Start" message is ignored, and
     * DoNotProceed, Failure and Complete all end the check the same way.
     */
    public class CategoryCheckReceiverL extends BroadcastReceiver {
		public static final String CATEGORY_CHECK_RESPONSE = "com.epson.ilabel.intent.action.CATEGORY_CHECK_RESPONSE";
		@Override
		public void onReceive(Context context, Intent intent) {
			String requestType = intent.getStringExtra("RequestType");
			String responseString = intent.getStringExtra("CategoryCheckServiceResponse");
			String responseMessage = intent.getStringExtra("CategoryCheckServiceMessage");
			if (requestType.equals(REQUEST_TYPE) == true && responseString.equals("Update") == true && responseMessage.equals("Start") != true) {
				if (responseMessage.equals("DoNotProceed") == true) {
					terminate();
				} else if (responseMessage.equals("Failure") == true) {
					terminate();
				} else if (responseMessage.equals("Complete") == true) {
					terminate();
				}
			}
		}
		/**
		 * Marks creation finished, drops this receiver and reloads categories. It then requests an
		 * update for the page now shown, which sets the state back to 0 and starts a web or
		 * leftovers update.
		 */
		private void terminate() {
			m_App.setLayoutCreateState(1);
			if (categoryCheckReceiver != null) {
				unregisterReceiver(categoryCheckReceiver);
				categoryCheckReceiver = null;
			}
			updateCategory();
			if (viewPager != null) {
				requestUpdateService(viewPager.getCurrentItem());
			}
		}
	}
    private WebRequestReceiverL webRequestReceiver;
	/**
	 * Handles replies from the web request and update services. Start and Success reload
	 * categories and set the state to 0 so the progress thread waits; the other listed messages
	 * end the request, and Complete also stamps the current category with today's date.
	 */
	public class WebRequestReceiverL extends BroadcastReceiver {
	    public static final String PROCESS_RESPONSE = "com.epson.ilabel.intent.action.PROCESS_RESPONSE";
		@Override
		public void onReceive(Context context, Intent intent) {
			String requestType = intent.getStringExtra("RequestType");
			String responseString = intent.getStringExtra("WebUpdateServiceResponse");
			String responseMessage = intent.getStringExtra("WebUpdateServiceMessage");
			if (requestType.equals(REQUEST_TYPE) == true && responseString.equals("Update") == true) {
				if (responseMessage.equals("Start") == true) {
					updateCategory();
					m_App.setLayoutCreateState(0);
					if (activityVisible) {
						startProgressIndicator();
					}
				} else if (responseMessage.equals("NoNewCategory") == true) {
					terminate();
				} else if (responseMessage.equals("NoTimestamp") == true) {
					terminate();
				} else if (responseMessage.equals("NoCategory") == true) {
					terminate();
				} else if (responseMessage.equals("Failure") == true) {
					terminate();
				} else if (responseMessage.equals("Success") == true) {
					updateCategory();
					m_App.setLayoutCreateState(0);
					if (activityVisible) {
						startProgressIndicator();
					}
				} else if (responseMessage.equals("Complete") == true) {
					terminate();
					updateTimestamp();
				}
			}
		}
		/**
		 * Reloads categories and marks creation finished so the polling thread can stop. It then
		 * drops this receiver and clears initialLoad so doUpdateContents may start a new request.
		 */
		private void terminate() {
			updateCategory();
			m_App.setLayoutCreateState(1);
			if (webRequestReceiver != null) {
				unregisterReceiver(webRequestReceiver);
				webRequestReceiver = null;
			}
			unsetInitialLoad();
		}
	}
	/**
	 * Sets the state to 0 before starting a service; the dialog opens only for a visible,
	 * non-asset marker not dated today. A per-category Leftovers file plus a marker from today
	 * selects OddUpdateService, otherwise WebUpdateService; both reply through the web receiver.
	 */
	private void requestUpdateService(int pageIndex) {
		CurrentMarker currentMarker = m_App.getCurrentLayoutMarker();
		if (CATEGORY_ID != null && CATEGORY_ID.length >= 1 && pageIndex >= 0) {
			m_App.setLayoutCreateState(0);
			String todayDate = (String)DateFormat.format("yyyy/MM/dd", new GregorianCalendar());
			if (currentMarker.isAssetCopy() == false) {
				if (currentMarker.getDate().equals(todayDate) == false && activityVisible) {
					startProgressIndicator();
				}
			}
			String outputLeftoversPath = FormUtility.getFormPath(this, FOLDER_PATH) + "/" + CATEGORY_ID[pageIndex] + "_" + "Leftovers.plist";
			File target = new File(outputLeftoversPath);
			if (target.exists() == true && target.isFile() == true && currentMarker.getDate().equals(todayDate) == true) {
				if (webRequestReceiver == null) {
					webRequestReceiver = new WebRequestReceiverL();
					IntentFilter intentFilterO = new IntentFilter(WebRequestReceiverL.PROCESS_RESPONSE);
					intentFilterO.addCategory(Intent.CATEGORY_DEFAULT);
					registerReceiver(webRequestReceiver, intentFilterO);
				}
				Intent intentServiceO = new Intent(this, OddUpdateService.class);
				intentServiceO.putExtra("RequestType", REQUEST_TYPE);
				intentServiceO.putExtra("RequestCategoryId", CATEGORY_ID[pageIndex]);
				intentServiceO.putExtra("RequestCategoryName", CATEGORY_NAME[pageIndex]);
				startService(intentServiceO);
			} else {
				if (webRequestReceiver == null) {
					webRequestReceiver = new WebRequestReceiverL();
					IntentFilter intentFilterO = new IntentFilter(WebRequestReceiverL.PROCESS_RESPONSE);
					intentFilterO.addCategory(Intent.CATEGORY_DEFAULT);
					registerReceiver(webRequestReceiver, intentFilterO);
				}
				Intent intentService = new Intent(this, WebUpdateService.class);
				intentService.putExtra("RequestType", REQUEST_TYPE);
				intentService.putExtra("RequestCategoryId", CATEGORY_ID[pageIndex]);
				intentService.putExtra("RequestCategoryName", CATEGORY_NAME[pageIndex]);
				startService(intentService);
			}
		}
	}
	/**
	 * Reloads categories from Timestamp.plist, resizes the position bar and rebuilds the pager.
	 * buildScrollView may then move to the last chosen category, replacing the title set here.
	 */
	private void updateCategory() {
		readLayoutFile(true);
        positionBar.setTotalPage(NUM_OF_VIEWS);
        int pageIndex = 0;
        if (viewPager != null) {
        	pageIndex = viewPager.getCurrentItem();
        }
		if (CATEGORY_NAME != null && CATEGORY_NAME.length > 0 && pageIndex > -1 && pageIndex < CATEGORY_NAME.length) {
			titleTextView.setText(CATEGORY_NAME[pageIndex]);
		}
		buildScrollView();
	}
	/**
	 * Records today's date and the current time as the timestamp of the page now shown, so the
	 * next doUpdateContents finds it current and skips the category check.
	 */
	private void updateTimestamp() {
		String todayDate = (String)DateFormat.format("yyyy/MM/dd", new GregorianCalendar());
		String nowTime = (String)DateFormat.format("kk:mm:ss", new GregorianCalendar());
		int pageIndex = viewPager.getCurrentItem();
		if (CATEGORY_ID != null && CATEGORY_ID.length > 0 && pageIndex > -1 && pageIndex < CATEGORY_ID.length) {
			FormUtility.setTimestampForCategory(this, FOLDER_PATH, CATEGORY_ID[pageIndex], todayDate, nowTime);
		}
	}
	private void unsetInitialLoad() {
		initialLoad = false;
	}
}
