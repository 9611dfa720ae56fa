/*
 * Searches the label catalog for a keyword and lists the matching layouts. The keyword comes from
 * the launching intent, or from a later search intent delivered to onNewIntent, and is lowercased.
 * startProgressIndicator then shows a spinner and runs this activity's run() on a worker thread.
 * That thread matches the keyword against each catalog entry's keywords and posts the matches,
 * with their timestamps, to the list adapter on the UI thread. The handler then dismisses the
 * spinner and clears progressDialog, which is what blocks overlapping searches, and an OK result
 * from CatalogPrintActivity is handed back to this screen's caller.
 */
package com.epson.ilabel;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.ilabel.form.FormUtility;
import com.epson.ilabel.utility.CatalogCategoryHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * カタログ検索
 */
public class CatalogSearchActivity extends BaseActivity implements Runnable {

	private ListView searchListView = null;
	private ArrayAdapter<CatalogData> adapter = null;

	private String searchKeyword = null;
	/**
	 * The worker thread reads this list, and the UI thread clears and fills it. It is also the
	 * adapter's backing list, so list positions index straight into it.
	 */
	private ArrayList<CatalogData> searchList = new ArrayList<CatalogData>();
	/**
	 * Non-null while a search is running; startProgressIndicator checks it to refuse a second
	 * concurrent search.
	 */
	private ProgressDialog progressDialog  = null;
	private Thread thread = null;

	public static final String FOLDER_PATH = "Catalog";

	/**
	 * Set when onCreate stops early, so onDestroy skips cleaning up views that were never set up.
	 * It is reset after one use.
	 */
	private boolean isDestroySkip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_catalogsearch);

		// When the app asks screens to close, this one finishes before any list or listener is
		// built.
		if(m_App.isRequireFinish()){
			isDestroySkip = true;
			this.finish();
			return;
		}

		Intent queryIntent = getIntent();
		String queryAction = queryIntent.getAction();
		// A system search intent is only passed on when its flags equal exactly this value; the
		// keyword itself is read by getParameter below.
		if (Intent.ACTION_SEARCH.equals(queryAction) && queryIntent.getFlags() == 268435456){
			doSearchWithIntent(queryIntent);
		}
		
		// The SEARCH_KEYWORD extra, else the system search's query. It is lowercased to match the
		// lowercased catalog keywords.
		this.getParameter();
		this.setContentsViewItems();

		// The adapter wraps searchList itself, so items added to that list appear after
		// notifyDataSetChanged.
		adapter = new LayoutListAdapter(this, searchList, null, 0);

		searchListView = (ListView) findViewById(R.id.lv_searched);
		searchListView.setAdapter(adapter);
		searchListView.setOnItemClickListener( itemSelectListener );
	
		this.setKeywordText();
		
		// Starts the first search; searchKeyword must already be set, because the worker reads it.
		this.startProgressIndicator();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);

		if(hasFocus){
			// The search posts its results to the UI thread itself; this refreshes the list again
			// when the window regains focus.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();

		if(isDestroySkip){
			isDestroySkip = false;
			return;
		}

		if(searchListView != null){
			searchListView.setAdapter(null);
		}
		if(adapter != null){
			adapter = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only the keyword is saved; the result list is rebuilt by searching again.
		savedInstanceState.putString("SEARCH_KEYWORD", searchKeyword);
	}

	@Override
	public void onRestoreInstanceState(Bundle outState){
		super.onRestoreInstanceState(outState);
		
		searchKeyword = outState.getString("SEARCH_KEYWORD");

		this.setKeywordText();
		// startProgressIndicator does nothing while an earlier search is still running.
		this.startProgressIndicator();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		Intent searchIntent = new Intent();
		// On OK the print screen's extras are copied into this screen's result and the screen
		// closes, so the caller receives them directly. Any other result only records a cancel,
		// and the list stays open.
		if(resultCode == RESULT_OK) {
			searchIntent.putExtras(intent);
			this.setResult(RESULT_OK, searchIntent );
			System.gc();
			this.finish();
		}
		else {
			this.setResult(RESULT_CANCELED, searchIntent );
		}	
	}

	@Override
	protected void onResume(){
		super.onResume();

	}

	/**
	 *  Intentから送信されるパラメータの取得
	 */
	private void getParameter(){

		Intent intent = getIntent();
		searchKeyword = intent.getStringExtra("SEARCH_KEYWORD");
		if (searchKeyword == null) searchKeyword = intent.getStringExtra(SearchManager.QUERY);
		if (searchKeyword != null) searchKeyword = searchKeyword.toLowerCase();
	}

	/**
	 *  カタログフォルダ内のレイアウトファイルからデータ一覧を作成する
	 *  
	 *  @return ArrayList<CatalogData> 
	 */
	private ArrayList<CatalogData> getLayoutData(){

		ArrayList<CatalogData> dataList = new ArrayList<CatalogData>();

		CatalogData catalog;

		String formFolderPath;
		String layoutImgFolderPath;
		String[] layoutList;
		String layoutFilePath;

		formFolderPath = FormUtility.getFormFilePath(this, FOLDER_PATH);
		File formFileFolder = new File(formFolderPath);
		layoutList = formFileFolder.list(FormUtility.filenameFilterForExtension("LTD"));

		for(int i=0; i<layoutList.length; i++){

			layoutFilePath = formFileFolder + "/" + layoutList[i];

			layoutImgFolderPath = FormUtility.getFormImagePath(this, FOLDER_PATH);
			catalog = new CatalogData(this, layoutFilePath, layoutImgFolderPath, true);
			dataList.add(catalog);
		}

		return dataList;
	}

	/**
	 *  検索キーワードに一致するカタログデータを検索リストに追加する
	 */
	private void searchLayoutData(){
		// Entries and their timestamps come together from the Timestamp.plist index. fdateList is
		// indexed in step with dataList, so both must list the entries in the same order.
		String xmlFilePath = FormUtility.getFormPath(this, FOLDER_PATH) + "/Timestamp.plist";
		CatalogCategoryHelper catalogCategoryHelper = new CatalogCategoryHelper(this);
		ArrayList<CatalogData> dataList = catalogCategoryHelper.getLayoutData(xmlFilePath, true);
		String[] fdateList = catalogCategoryHelper.getFdateList();
		final ArrayList<CatalogData> matchedList = new ArrayList<CatalogData>();
		final List<String> matchedFdateList = new ArrayList<String>();

		int count = 0;
		if(dataList != null){
			for(CatalogData data : dataList){
				// Scanning stops at the first entry that is already in searchList, so later
				// entries are not checked.
				if(searchList.contains(data) == true){
					break;
				}

				ArrayList<String> keywords = data.getSearchKeyword();
				if(keywords != null){
					for (String keyword : keywords) {
						// Matching is a case-insensitive substring test and needs a non-null
						// searchKeyword. For example, query "tape" matches keyword "Tape Width";
						// the first hit adds the entry once and moves on to the next entry.
						keyword = keyword.toLowerCase();

						if(keyword.contains(searchKeyword) == true){
							matchedList.add(data);
							matchedFdateList.add(fdateList[count]);
							break;
						}
					}
				}
				// count advances for every entry, matched or not, so it stays aligned with
				// fdateList.
				count++;
			}
			// The adapter's list changes on the UI thread only.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Matches are appended in scan order, and matchedFdateList holds their
					// timestamps in that same order.
					searchList.addAll(matchedList);
					((LayoutListAdapter) adapter).setFdateList(matchedFdateList);
					adapter.notifyDataSetChanged();
				}
			});
		}


	}

	/**
	 * 検索したキーワードテキストを設定する.
	 */
	private void setKeywordText() {
		TextView keywordText = (TextView) findViewById(R.id.tv_keyword);
		if(keywordText != null){

			keywordText.setText(searchKeyword);
		}
	}

	/**
	 * 画面初期化処理.
	 */
	private void setContentsViewItems() {

		LinearLayout llButton = (LinearLayout) findViewById(R.id.ll_search);
		llButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnSearchOnClick();
			}
		});

		Button searchButton = (Button)findViewById(R.id.btn_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnSearchOnClick();
			}
		});

		// Category selection and list switching do not apply to search results, so both buttons
		// are disabled and dimmed.
		Button btnSelectcategory = (Button) findViewById(R.id.btn_selectcategory);
		if(btnSelectcategory != null){
			btnSelectcategory.setEnabled(false);
			btnSelectcategory.setTextColor(Color.parseColor("#80808080"));
		}

		Button btnChangelist = (Button) findViewById(R.id.btn_changelist);
		if(btnChangelist != null){
			btnChangelist.setEnabled(false);
			btnChangelist.setTextColor(Color.parseColor("#80808080"));
		}
	}

	/**
	 * 検索ボタンが押下された時の処理.
	 */
	private void btnSearchOnClick() {
		// Opens the system search UI; the new query comes back through onNewIntent.
		onSearchRequested();
	}

	/**
	 * onNewIntentイベントの処理をオーバーライド
	 */
	@Override
	protected void onNewIntent(Intent intent){
		String action = intent.getAction();
		if(Intent.ACTION_SEARCH.equals(action)){
			searchKeyword = intent.getStringExtra(SearchManager.QUERY);
			if(searchKeyword != null){
				searchKeyword = searchKeyword.toLowerCase();
			}
			// Old results are dropped before the new search starts.
			searchList.clear();
			this.setKeywordText();
			this.startProgressIndicator();
		}
	}

	/**
	 * 検索インテントのクエリを取得する
	 */
	private void doSearchWithIntent(Intent queryIntent) {
		queryIntent.getStringExtra(SearchManager.QUERY);
	}

	/**
	 * プログレス表示を開始する。
	 */
	private void startProgressIndicator(){
		// The null check keeps two worker threads from running at once, because only
		// stopProgressIndicator clears progressDialog.
		if(progressDialog == null){
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * スレッド処理
	 */
		@Override
		public void run(){
	
			try {
				// The search starts after a half-second pause. If that sleep is interrupted, the
				// search is skipped but the spinner is still stopped below.
				Thread.sleep(500);
				this.searchLayoutData();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// The handler stops the spinner on the UI thread. Clearing progressDialog lets the next
			// request start a new search.
			handler.sendEmptyMessage(0);
	
		}

	/**
	 * プログレスを終了する。
	 */
	private void stopProgressIndicator(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;

			thread = null;
		}
	}

	/**
	 * Listviewのアイテムが選択された時に呼び出される処理です。
	 */
	private AdapterView.OnItemClickListener itemSelectListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){

			if(searchList != null){
				// position indexes searchList directly, because that list backs the adapter.
				CatalogData data = searchList.get(position);
				String path = data.getFileName();

				Intent intent = new Intent(CatalogSearchActivity.this, CatalogPrintActivity.class);

				intent.putExtra("CATALOG_PATH", path);
				// The request code is not checked; onActivityResult handles every result the same
				// way.
				CatalogSearchActivity.this.startActivityForResult(intent, 0);

			}
		}
	};

	/**
	 * ハンドラ
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// Any message, whatever its contents, ends the current search display.
			stopProgressIndicator();
		}
	};
}
