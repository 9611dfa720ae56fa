/*
 * Shows preset images grouped by category, one swipeable grid page per category, and records the
 * user's pick in the app object. readPresetPlist loads the categories from an XML resource, builds
 * localized names and asset paths, and sizes the per-page arrays; the screen finishes if that
 * fails. MainPagerAdapter fills each page's grid on demand, decoding that category's bitmaps from
 * assets and caching them in dataList. Tapping the first cell asks the app to delete the category,
 * any other cell stores the preset path and category name, and both close with RESULT_OK.
 */
package com.epson.ilabel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * カテゴリー選択画面の処理クラスです。<br>
 */
public class CategoryActivity extends BaseActivity implements DialogCallback{
	private ViewPager viewPager;
	private PositionBar positionBar;
	private MainPagerAdapter pagerAdapter;
	/**
	 * Position of the most recently instantiated page. ListAdapter reads that page's grid padding
	 * to size each new cell.
	 */
	private int createPagePosition;
	/**
	 * gridView, dataList and adapter are parallel arrays of length NUM_OF_VIEWS indexed by page
	 * position, allocated in readPresetPlist.
	 */
	private GridView[] gridView;

	private ArrayList<Bitmap>[] dataList;
	private ArrayAdapter<Bitmap>[] adapter;

	private final String PRESET_SUBPATH_KEY = "SubPath";
	private final String PRESET_CATEGORY_KEY = "Category";
	private final String PRESET_PATH_KEY = "Path";

	/**
	 * Filled per category by analyzePresetData; an entry with incomplete data keeps null in both
	 * CATEGORY_NAME and FILE_PATHS.
	 */
	private String[] CATEGORY_NAME;
	private ArrayList<String>[] FILE_PATHS;
	private ArrayList<String> localizeKey = null;
	private int NUM_OF_VIEWS = 0;

	private boolean isDestroySkip;

	private static final int DIALOG_CATEGORY_LIST = 1;

	private int mColNum = 0; //横方向の列数
	private int mDisplayW = 0; //画面幅

	private TextView categoryTextView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_category);

		if(m_App.isRequireFinish()){
			isDestroySkip = true;
			this.finish();
			return;
		}


		// readPresetPlist may finish the screen, and the flag it sets stops the rest of setup.
		readPresetPlist();
		if(isDestroySkip){
			return;
		}

		positionBar = (PositionBar)findViewById(R.id.positionbar);
		positionBar.setTotalPage(NUM_OF_VIEWS);

		buildScrollView();
		setButtonOnClickListener();

		//GetDispW
		this.getDispSize();
	}

	@SuppressLint("NewApi")
	private void getDispSize(){
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		// Display.getSize exists from API level 13; older devices use getWidth.
		if(android.os.Build.VERSION.SDK_INT < 13){
			mDisplayW = disp.getWidth();
		}
		else{
			Point size = new Point( );
			disp.getSize( size );
			mDisplayW = size.x;
		}
		// Columns are roughly 150 px wide. For example, a 1080 px wide display gives 1080 / 150 =
		// 7 columns.
		mColNum = mDisplayW/150;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// When setup was abandoned, the arrays and the pager were never built, so cleanup is
		// skipped.
		if(isDestroySkip){
			isDestroySkip = false;
			return;
		}

		if(dataList != null){
			for(int i=0; i<dataList.length; i++){
				if(dataList[i] != null){
					dataList[i].clear();
					dataList[i] = null;
				}
			}
			dataList = null;
		}

		if(adapter != null){
			for(int i=0; i<adapter.length; i++){
				if(adapter[i] != null){
					adapter[i].clear();
					adapter[i] = null;
				}
			}
			adapter = null;
		}

		viewPager.setAdapter(null);
		pagerAdapter = null;
	}

	/**
	 * ViewPagerを構築.
	 */
	private void buildScrollView(){
		pagerAdapter = new MainPagerAdapter();
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);

		String lastLocalizableKey = m_App.getLastSelectCategoryName();
		int index;
		// Reopens the page last viewed by matching its localized name. If nothing matches,
		// including when no name is stored, the first page is shown.
		for(index=0; index<CATEGORY_NAME.length; index++){
			if(lastLocalizableKey != null && lastLocalizableKey.equals(CATEGORY_NAME[index])){
				break;
			}
		}
		if(index == CATEGORY_NAME.length){
			index = 0;
		}
		viewPager.setCurrentItem(index);

		positionBar.changeNowPosition(index);

		categoryTextView = (TextView)findViewById(R.id.tv_category);
		categoryTextView.setText(CATEGORY_NAME[index]);
	}

	/**
	 * ボタンのリスナー設定.
	 */
	private void setButtonOnClickListener(){
		//リストボタン
		Button btnList = (Button)findViewById(R.id.btn_list);
		btnList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnListOnClick();
			}
		});
	}

	/**
	 * リストボタン押下処理.
	 */
	private void btnListOnClick(){
		FragmentManager fm = getSupportFragmentManager();
		CategoryListDialog dialog = new CategoryListDialog();

		int index = viewPager.getCurrentItem();

		Bundle arg = new Bundle();
		// The dialog receives every category name and the current page, and reports its choice
		// through onDialogOK.
		arg.putSerializable("CATEGORY_NAME", CATEGORY_NAME);
		arg.putInt("SELECTED_CATEGORY_INDEX", index);
		dialog.setArguments(arg);

		dialog.setDialogCallback(this, DIALOG_CATEGORY_LIST);

		dialog.show(fm, "dialog");
	}

	@Override
	public void onDialogOK(int id, Object value){
		// Only an Integer value is used, as a page index; other values are ignored.
		if(value instanceof Integer){
			int index = (Integer)value;
			viewPager.setCurrentItem(index);
		}
	}


	/**
	 *  プリセット定義XMLを読み込み、カテゴリ情報を解析するメソッドです。<br>
	 *  読み込めない場合は画面を終了します。<br>
	 */
	private void readPresetPlist() {
		Object obj = XMLReader.readInfoFile(this, R.xml.image);
		// The resource must parse to a list of per-category maps. Anything else finishes the
		// screen and marks onDestroy to skip cleanup.
		if(obj != null && obj instanceof ArrayList<?>){
			if(analyzePresetData((ArrayList<Object>)obj)){
				gridView = new GridView[NUM_OF_VIEWS];
				dataList = new ArrayList[NUM_OF_VIEWS];
				adapter = new ArrayAdapter[NUM_OF_VIEWS];
			}
			else{
				isDestroySkip = true;
				finish();
			}
		}
		else{
			isDestroySkip = true;
			finish();
		}
	}

	/**
	 *  ArrayListにより渡されたPresetデータを解析し、categoryリストとfilenameリストに保持します。<br>
	 *  <br>
	 *  
	 *  @param arrayList サブタグ付きのXMLデータをArrayListにしたもの
	 */
	private Boolean analyzePresetData(ArrayList<Object> arrayList) {
		Boolean isSuccess = false;
		// A null or empty list counts as failure; otherwise the result is true even if some
		// entries are skipped below.
		if(arrayList == null || arrayList.size() == 0){
			return isSuccess;
		}

		isSuccess = true;
		NUM_OF_VIEWS = arrayList.size();
		FILE_PATHS = new ArrayList[NUM_OF_VIEWS];
		CATEGORY_NAME = new String[NUM_OF_VIEWS];
		localizeKey = new ArrayList<String>();

		for(int counter=0; counter<arrayList.size(); counter++){
			HashMap<String, Object> map = (HashMap<String, Object>)arrayList.get(counter);
			String subPath = (String)map.get(PRESET_SUBPATH_KEY);
			String category = (String)map.get(PRESET_CATEGORY_KEY);
			ArrayList<String> fileNames = (ArrayList<String>)map.get(PRESET_PATH_KEY);

			// An entry needs a sub-path, a category key and at least one file name; otherwise its
			// slots stay null.
			if(subPath != null && category != null && fileNames.size() > 0){
				localizeKey.add(category);

				// Dots in the category key become underscores before the lookup, e.g. "a.b"
				// becomes "a_b". A missing translation gives an empty title.
				String keyStr = category.replace(".", "_");
				String localizedTitle = Utility.localizableString(keyStr, this.getApplicationContext());
				if(localizedTitle == null){
					localizedTitle = "";
				}
				CATEGORY_NAME[counter] = localizedTitle;

				ArrayList<String> names = new ArrayList<String>();
				for(String name : fileNames){
					// Paths are joined with no separator, e.g. "dir/" and "x" give "dir/x.bmp", so
					// the sub-path must end with its own slash.
					String path = subPath + name + ".bmp";
					names.add(path);
				}
				FILE_PATHS[counter] = names;
			}
		}
		return isSuccess;
	}

	/**
	 *  ビューページャーのアダプタークラスです。<br>
	 *  <br>
	 *  カスタムViewのアダプタとしてViewPagerを使用する場合に必要な実装をしています。<br>
	 */
	private class MainPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return NUM_OF_VIEWS;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is a freshly inflated GridView whose column count and bitmaps are set
			// here, so mColNum must be known before pages are created.
			View view = getLayoutInflater().inflate(R.layout.pager_category, null);
			((ViewPager)container).addView(view, 0);

			gridView[position] = (GridView)view;
			gridView[position].setNumColumns(mColNum);
			dataList[position] = (ArrayList<Bitmap>)getImage(position);
			setAdapter(position);
			createPagePosition = position;

			return view;
		}

		/**
		 * Removing a page leaves its bitmaps and adapter in the arrays, so returning to it reuses
		 * the images already decoded.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		private ArrayList<Bitmap> getImage(int pos){
			ArrayList<Bitmap> dataList;
			// Bitmaps are decoded once per category and then reused from dataList.
			if(CategoryActivity.this.dataList[pos] != null){
				dataList = CategoryActivity.this.dataList[pos];
			}
			else{
				dataList = new ArrayList<Bitmap>();
				AssetManager as = getResources().getAssets();
				InputStream is;

				ArrayList<String> filePaths = FILE_PATHS[pos];
				// A null FILE_PATHS slot yields an empty list instead of failing.
				for(int i=0; filePaths != null && i<filePaths.size(); i++){
					try{
						is = as.open(filePaths.get(i));

						BitmapFactory.Options opt = new BitmapFactory.Options();
						// Decodes at a reduced size and in RGB_565, two bytes per pixel, to keep
						// many thumbnails in memory.
						opt.inSampleSize = 3;
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
						is.close();
						dataList.add(bitmap);
					} catch (IOException e) {
						e.printStackTrace();
						// A file that cannot be opened still adds a null, keeping bitmap positions
						// aligned with FILE_PATHS. getView shows such cells empty.
						dataList.add(null);
					}
				}
			}

			return dataList;
		}

		private void setAdapter(int position){
			adapter[position] = new ListAdapter(getApplicationContext(), dataList[position] ,position);
			gridView[position].setAdapter(adapter[position]);
			gridView[position].setOnItemClickListener(itemSelectListener);
		}

		/**
		 *  GridViewのアイテム選択処理です。<br>
		 *  <br>
		 *  選択されたプリセットのパスを保持し、画面を閉じます。<br>
		 */
		private AdapterView.OnItemClickListener itemSelectListener = new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				String path;
				// Cell 0 of every page is the delete choice. Other cells map to FILE_PATHS at the
				// same index, so the file at index 0 is the image shown for the delete choice.
				if(position == 0){
					m_App.setDeleteCategory(true);
				}
				else{
					m_App.setDeleteCategory(false);

					// All grids share this one listener, so the page is taken from the pager
					// rather than from the grid.
					int page = viewPager.getCurrentItem();
					path = FILE_PATHS[page].get(position);
					m_App.setPresetFilePath(path);
					m_App.setLastSelectCategoryName(CATEGORY_NAME[page]);
				}

				setResult(RESULT_OK);
				finish();
			}
		};
	}

	/**
	 * GridViewのアダプタークラス.
	 */
	@SuppressLint("NewApi")
	class ListAdapter extends ArrayAdapter<Bitmap>{

		private LayoutInflater inflater;
		private int index;

		public ListAdapter(Context context, List<Bitmap> data,int index){
			super(context,0,data);
			this.index = index;
			inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position,View convertView, ViewGroup parent){
			ImageView view;
			int preViewSize = 0;
			if(convertView == null){
				// Spreads the display width, minus the grid's side padding, over mColNum columns.
				// For example, (1080 − 10 − 10) / 7 gives cells 151 px square; recycled views keep
				// the size they were first given.
				preViewSize = (mDisplayW - gridView[createPagePosition].getListPaddingLeft() - gridView[createPagePosition].getListPaddingRight())/mColNum;
				view = new ImageView(getContext());
				view.setLayoutParams(new AbsListView.LayoutParams(preViewSize,preViewSize));
				view.setScaleType(ImageView.ScaleType.FIT_XY);
				view.setPadding(5, 5, 5, 5);
			}
			else{
				view = (ImageView)convertView;
			}

			Bitmap data = this.getItem(position);

			// A null bitmap clears the image, so a recycled view shows no stale picture.
			if(data != null){
				view.setScaleType(ImageView.ScaleType.FIT_CENTER);
				view.setImageBitmap(data);
			}
			else{
				view.setScaleType(ImageView.ScaleType.FIT_XY);
				view.setImageBitmap(null);
			}

			return view;
		}
	}

	/**
	 * ViewPagerの変更時に呼び出されるリスナー定義
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener(){
		@Override
		public void onPageScrollStateChanged(int state) {
			// Once a scroll starts settling, the stored name, title and position bar are updated
			// from the pager's current item.
			if(state == ViewPager.SCROLL_STATE_SETTLING){
				m_App.setLastSelectCategoryName(CATEGORY_NAME[viewPager.getCurrentItem()]);
				categoryTextView.setText(CATEGORY_NAME[viewPager.getCurrentItem()]);
				positionBar.changeNowPosition(viewPager.getCurrentItem());
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        
		// After the screen is recreated, this points the app object's dialog callback at the new
		// instance.
		m_App.setDialogCallback(this);
	}
}
