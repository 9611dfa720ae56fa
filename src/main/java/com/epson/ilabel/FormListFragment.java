/*
 * Shows the forms of one form type as a swipeable pager with one page per non-expired category,
 * each page holding a list and a grid view of the same forms, plus a category picker, a keyword
 * search list and a position bar of radio buttons. Subclasses supply the form type through
 * getFormType, which keys the saved page position, the activity's category data and the shared
 * download task. Download and initializer callbacks are reposted to the main-thread handler, where
 * they rebuild the category map, the picker list and the pages. Choosing a form either opens a
 * print fragment for the "Catalog" type or reports the form to the callback target and pops the
 * back stack.
 */
package com.epson.ilabel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.epson.ilabel.adapter.FormCategoryListviewAdapter;
import com.epson.ilabel.adapter.FormFragmentPagerAdapter;
import com.epson.ilabel.adapter.FormListViewAdapter;
import com.epson.ilabel.common.FileBitmapInfo;
import com.epson.ilabel.common.FileBitmapInfoList;
import com.epson.ilabel.common.FormInfo;
import com.epson.ilabel.common.FormInfoManager;
import com.epson.ilabel.common.Utils;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.form.FormDataDownloadTask;
import com.epson.ilabel.form.FormDataDownloader;
import com.epson.ilabel.form.FormDataInitializerTask;
import com.epson.ilabel.form.FormUtility;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// フォームフラグメント (カタログフォームと商品フォーム共通)
public abstract class FormListFragment extends FragmentBase implements FragmentBackListener,
		FormDataDownloader.Callback, FormDataDownloader.UpdateCallback,
		FormDataInitializerTask.Callback {
	/**
	 * Hidden on creation and shown only while the search toggle is checked; its list is filled by
	 * callMapKeyword.
	 */
	LinearLayout layoutSubviewSearch = null; // キーワード検索用サブビュー

	/**
	 * Assigned in onCreateView by casting getActivity, so the fragment must be hosted by
	 * MainActivity; every category lookup goes through it.
	 */
	MainActivity mActivity;
	// PositionBar
	private RadioGroup mPositionBar = null;
	/**
	 * Overlay shown while form data is still loading or a category update runs, and hidden again
	 * by the completion callbacks.
	 */
	private View mProgressView = null;

	// 全カテゴリ画面構成
	protected ToggleButton btnThumbnail; // サムネイル画像表示ボタン
	private Button btnOnCategory; // カテゴリ一覧表示ボタン
	// カテゴリ一覧の完了ボタン
	private Button mDoneButton;
	/**
	 * Category picker panel; it slides in and out by a translationY animation instead of being
	 * added or removed.
	 */
	LinearLayout layoutCategoryListView; // カテゴリー1覧Viewレイアウト
	ListView listViewCategoryList = null; // カテゴリー一覧ListView
	/**
	 * One inflated page per non-expired category, in category order, so the list index is the
	 * pager page index; each view's tag is a FormFragmentPagerAdapter.ViewHolder.
	 */
	protected List<View> mViewList = null; // PagerViewList
	private ViewPager mViewPager;
	/**
	 * Localized names of the non-expired categories in page order, so a picker row position is
	 * also a page position.
	 */
	protected List<String> mListCategory = null; // カテゴリーListArray
	/**
	 * Maps each shown category key to its localized name; updatePage passes the looked-up value to
	 * both page adapters.
	 */
	private Map<String, String> mapCategory = null;
	private Button mCancelButton;
	ListView mSearchListView = null; // 検索リストView用

	/**
	 * Main-thread handler: task callbacks are posted through it so views are touched only on the
	 * UI thread, and it also clears the transition guard.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set while a print fragment transition is in progress and cleared 1500 ms later, so rapid
	 * repeated taps open only one fragment.
	 */
	private boolean mSuppressesFragmentTransaction;

	/**
	 * Form type of the concrete subclass. The value "Catalog" makes a selection open the print
	 * screen; any other value returns the selection to the callback target.
	 */
	protected abstract String getFormType();

	/**
	 * Preference key for the last shown page, kept separately per form type, e.g. type "Catalog"
	 * gives "CatalogViewPositionKey".
	 */
	private String viewPositionKey() {
		return getFormType() + "ViewPositionKey";
	}

	/**
	 * Argument bundle keys under which the setters store print settings that showFormPrintFragment
	 * later copies to the print fragment.
	 */
	private static final String PrinterInformationKey = "PrinterInformationKey";
	private static final String MinimumTapeWidthKey = "MinimumTapeWidthKey";
	private static final String TapeRendererKey = "TapeRendererKey";
	private static final String IsInitialPrintEnabledKey = "IsInitialPrintEnabledKey";

	// 今のView位置
	int mPosition = 0;
	/**
	 * Set to true at the end of each setFormPagerView call, once the pager has pages.
	 */
	boolean mDisplayFlg = false; // 画面が表示された

	// 検索結果を保持したFormInfoManager
	private FormInfoManager mSearchFileManager = null;
	/**
	 * Keyword field; the keyboard's search action runs the search, and the keyboard is hidden
	 * through its window token on pause, back and item selection.
	 */
	EditText mEditTextSearch = null;

	/**
	 * Installs an empty argument bundle up front so the print-setting setters can write into
	 * getArguments before the fragment is attached, and the getters always find a bundle.
	 */
	public FormListFragment() {
		setArguments(new Bundle());
	}

	/**
	 * Builds the frame and wires the thumbnail, category, cancel and search controls, then
	 * registers with the shared download task; the pages themselves are built later by
	 * setFormPagerView from onResume or a completion callback.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = (MainActivity) getActivity();
		// initCategories must run before the saved position is read, because it resets a stored
		// position that points past the shown categories back to 0.
		initCategories();
		// mPosition starts at the saved page, or 0 when nothing was saved for this form type.
		mPosition = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(viewPositionKey(), 0);
		setHeaderLeftButtonType(HeaderButtonType.None);

		final View frame = super.onCreateView(inflater, container, savedInstanceState);

		// 全カテゴリ画面
		mViewList = new ArrayList<>();

		// 切り替えボタン
		mPositionBar = (RadioGroup) frame.findViewById(R.id.radio_position_bar);
		mProgressView = frame.findViewById(R.id.view_progress);

		btnThumbnail = (ToggleButton) frame.findViewById(R.id.btn_thumbnail);
		btnThumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btnThumbnailOnClick(view);
			}
		});

		btnOnCategory = (Button) frame.findViewById(R.id.btn_category);
		btnOnCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnCategoryOnClick(v);
			}
		});

		// 検索サブビュー
		layoutSubviewSearch = (LinearLayout) frame.findViewById(R.id.layout_subview_search);
		layoutSubviewSearch.setVisibility(View.GONE);
		// カテゴリリストサブビューをつくる
		layoutCategoryListView = (LinearLayout) frame.findViewById(R.id.layout_catalog_list);
		layoutCategoryListView.setVisibility(View.GONE);

		TextView textViewTitle = (TextView) layoutCategoryListView.findViewById(R.id.text_subview_header_title);
		textViewTitle.setText(getString(R.string.Select_Category));
		mDoneButton = (Button) layoutCategoryListView.findViewById(R.id.button_subview_done);
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnCategoryOffClick(v);
			}
		});
		listViewCategoryList = (ListView) frame.findViewById(R.id.listView_categoly_list);

		// initSubView needs both mListCategory from initCategories and the picker list view found
		// above, so it runs after both are ready.
		initSubView();

		// The cancel button may be absent from the frame; when present it hides the keyboard and
		// then follows the header left button path: close the picker if open, otherwise leave the
		// screen.
		mCancelButton = (Button) frame.findViewById(R.id.button_left);
		if (mCancelButton != null) {
			mCancelButton.setText(R.string.Cancel);
			mCancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					onClickHeaderLeftButton(mCancelButton);
				}
			});
		}
		ToggleButton tag_button_search = (ToggleButton) frame.findViewById(R.id.button_search);
		tag_button_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToggleButton button = (ToggleButton) v;
				// Checking the toggle shows the search panel, disables the category and thumbnail
				// buttons and closes the picker; the keyboard is requested 150 ms later, after
				// focus has moved to the field below.
				if (button.isChecked()) {
					layoutSubviewSearch.setVisibility(View.VISIBLE);
					btnOnCategory.setEnabled(false);
					btnThumbnail.setEnabled(false);
					int layoutCategoryListViewVisibility = layoutCategoryListView.getVisibility();
					closeFormListView(true);
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm2.showSoftInput(mEditTextSearch, 0);
						}
					}, 150);
					mEditTextSearch.setFocusable(true);
					mEditTextSearch.setFocusableInTouchMode(true);
					mEditTextSearch.requestFocus();
				} else {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
					layoutSubviewSearch.setVisibility(View.GONE);
					btnOnCategory.setEnabled(true);
					btnThumbnail.setEnabled(true);
				}
			}
		});
		mEditTextSearch = (EditText) frame.findViewById(R.id.editTextSearch);
		mEditTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is consumed; returning false leaves other
				// actions to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String inputText = v.getText().toString(); // 検索キーワード
					// キーワードでコーリング
					callMapKeyword(inputText);
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		mSearchListView = (ListView) frame.findViewById(R.id.listViewSearch);
		mViewPager = (ViewPager) frame.findViewById(R.id.catalog_pager);

		// mViewList is still empty here, so this has an effect only on pages built later;
		// setFormPagerView calls it again after building them.
		btnThumbnailOnClick(null);

		// フォームデータダウンロードタスクの継続処理の設定
		MainActivity.sharedFormDataDownloadTask(getFormType()).addCallback(this);

		return frame;
	}

	/**
	 * Mirrors the addCallback in onCreateView on the same shared task for this form type.
	 */
	@Override
	public void onDestroyView() {
		// フォームデータダウンロードタスクの継続処理のクリア
		MainActivity.sharedFormDataDownloadTask(getFormType()).removeCallback(this);
		super.onDestroyView();
	}

	/**
	 * When the activity reports the category data ready and no download is pending, the pages are
	 * rebuilt right away; otherwise the fragment subscribes to the initializer task, whose
	 * completion callback rebuilds them, and shows the progress overlay meanwhile.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mActivity.isEndFormCategory(getFormType()) && isDownloadComplete() == true) {
			// 画面の復帰時カテゴリ情報を再設定する
			// 表示された場合
			setFormPagerView();
			// サムネイルをリセットする
			btnThumbnailOnClick(null);
			// If the search field kept focus, the keyboard is brought back after the same 150 ms
			// delay the search toggle uses.
			if (mEditTextSearch.isFocused()) {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm2.showSoftInput(mEditTextSearch, 0);
					}
				}, 150);
			}
		} else {
			// フォームデータ一括読み込みタスクの継続処理の設定
			if (mActivity.formDataInitializerTask(getFormType()) != null) {
				mActivity.formDataInitializerTask(getFormType()).addCallback(this);
			}
			// フォームデータ未読ならビューを表示しておく
			mProgressView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Removes the initializer subscription made in onResume, keeping add and remove paired across
	 * resume and pause, and hides the keyboard.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// キーボードを消す
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
		// フォームデータ一括読み込みタスクの継続処理のクリア
		if (mActivity.formDataInitializerTask(getFormType()) != null) {
			mActivity.formDataInitializerTask(getFormType()).removeCallback(this);
		}
	}

	/**
	 * A missing shared download task counts as complete, so the pager is then built from the data
	 * the activity already holds.
	 */
	private boolean isDownloadComplete() {
		FormDataDownloadTask downloadTask = MainActivity.sharedFormDataDownloadTask(getFormType());
		if (downloadTask != null) {
			return downloadTask.isComplete();
		} else {
			return true;
		}
	}

	// カテゴリーの最大数と名前を元にViewを作成する
	void setFormPagerView() {
		// Returns early when detached, since inflating views and reading preferences need the
		// activity.
		if(getActivity() == null) return;

		// 既存の表示をクリアする
		mPositionBar.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// 表示カテゴリ毎にpositionBarのボタンを作成する
		for (int i = 0; i < mActivity.getNumberOfCategories(getFormType()); i++) {
			// Expired categories get neither a position bar button nor a page, so the button count
			// equals the page count.
			if (mActivity.getFormExpiry(getFormType(), i) == false) {
				RadioButton button = (RadioButton) inflater.inflate(R.layout.button_radio_position_bar, mPositionBar, false);
				// Read before addView, so index is this button's page number: with categories 0 to
				// 3 and category 1 expired, the buttons for categories 0, 2 and 3 get pages 0, 1
				// and 2.
				final int index = mPositionBar.getChildCount();
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mViewPager.setCurrentItem(index);
					}
				});
				mPositionBar.addView(button);
			}
		}

		////////////////////////////////////////////////////////////////////////////////
		// View作成起動
		// Viewを一旦全消去する。
		mViewList.clear();

		// 最大数分SubViewをつくる。
		for (int i = 0; i < mActivity.getNumberOfCategories(getFormType()); i++) {
			if (mActivity.getFormExpiry(getFormType(), i) == false) {
				View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_form_page_view, null);
				// カテゴリViewの作成（動作各種定義）
				ListView listView = contentView.findViewById(R.id.listView_catalog);
				GridView gridView = contentView.findViewById(R.id.gridView_catalog);
				// The holder stored as the view's tag lets updatePage reach the list and grid of a
				// page without searching again.
				FormFragmentPagerAdapter.ViewHolder viewHolder = new FormFragmentPagerAdapter.ViewHolder();
				viewHolder.listView = listView;
				viewHolder.gridView = gridView;
				contentView.setTag(viewHolder);
				// Listにview追加
				mViewList.add(contentView);

				// カテゴリのフォームリストをセットする
				updatePage(mViewList.size() - 1);
			}
		}
		// FormFragmentPagerAdapter作成
		FormFragmentPagerAdapter viewPagerAdapter = new FormFragmentPagerAdapter(mViewList);

		//ViewPagerの設定
		mViewPager.setAdapter(viewPagerAdapter);

		// Listeners from an earlier build are removed first, so repeated rebuilds do not stack
		// duplicate page listeners.
		mViewPager.clearOnPageChangeListeners();
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the position bar and the saved preference in step with swipes.
				setPagerPostion(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Each time a swipe settles toward a page, an update download for that page's
				// category starts in the background with this fragment as its callback.
				if (state == ViewPager.SCROLL_STATE_SETTLING) {
					// リソース更新処理
					int index = mViewPager.getCurrentItem();
					// The page index is mapped back to a category index because expired categories
					// have no page.
					String categoryId = mActivity.getFormCategoryId(getFormType(), categoryIndexOfPage(index));
					new ContentUpdateTask(getActivity(), getFormType(), categoryId, FormListFragment.this).execute();
				}
			}
		});
		// Restores the saved page and re-checks its position bar button, which also writes the
		// position back to preferences.
		mViewPager.setCurrentItem(mPosition);
		setPagerPostion(mPosition);
		// Applies the current thumbnail mode to the freshly inflated pages.
		btnThumbnailOnClick(null);
		mDisplayFlg = true;
		mViewPager.invalidate();
	}

	// ページ位置からカテゴリ位置を返す（期限切れのカテゴリにはページがない）
	private int categoryIndexOfPage(int page) {
		// Counts page down over the non-expired categories; the post-decrement compares before
		// decrementing and expired entries short-circuit before it, e.g. with category 1 expired,
		// page 1 returns category 2. A page past the last shown category gives -1.
		for (int i = 0; i < mActivity.getNumberOfCategories(getFormType()); i++) {
			if (mActivity.getFormExpiry(getFormType(), i) == false && page-- == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Rebuilds the adapters and item listeners of one page from the activity's current data for
	 * its category; list and grid share one FormInfoManager, so a tapped position maps to the same
	 * form in either view.
	 */
	private void updatePage(int page) {
		View contentView = mViewList.get(page);
		int index = categoryIndexOfPage(page);
		String formType = getFormType();
		final FormInfoManager fileManager = new FormInfoManager(mActivity.getFormCategory(formType, index));
		String mFormCategoryImagePath = mapCategory.get(mActivity.getFormCategoryKey(formType, index));
		String filePath = getBitmapFilesDir();
		FormFragmentPagerAdapter.ViewHolder viewHolder = (FormFragmentPagerAdapter.ViewHolder) contentView.getTag();
		//リストフォームのセット
		FormListViewAdapter listViewAdapter = new FormListViewAdapter(0, getActivity(), mFormCategoryImagePath, fileManager, filePath);
		viewHolder.listView.setAdapter(listViewAdapter);
		//グリッドフォームのセット
		FormListViewAdapter gridViewAdapter = new FormListViewAdapter(1, getActivity(), mFormCategoryImagePath, fileManager, filePath);
		viewHolder.gridView.setAdapter(gridViewAdapter);
		//リストフォームのリスナーをセット
		viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 選択したアイテムを取得する
				FormInfo formInfo = fileManager.getItem(position);
				// 商品プリントフラグメント
				if (getFormType().equals("Catalog")) {
					showFormPrintFragment(formInfo);
				} else {
					notifySelectFormInfo(formInfo);
					getParentFragmentManager().popBackStack();
				}
			}
		});
		//グリッドフォームのリスナーをセット
		viewHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 選択したアイテムを取得する
				FormInfo formInfo = fileManager.getItem(position);
				// 商品プリントフラグメント
				if (getFormType().equals("Catalog")) {
					showFormPrintFragment(formInfo);
				} else {
					notifySelectFormInfo(formInfo);
					getParentFragmentManager().popBackStack();
				}
			}
		});
	}

	// Cancelボタン処理
	@Override
	protected void onClickHeaderLeftButton(Button button) {
		super.onClickHeaderLeftButton(button);
		// The sub step handles only an open category picker; when it did not consume the press,
		// this fragment leaves the back stack.
		if (onClickHeaderLeftButtonSub() == false) {
			getParentFragmentManager().popBackStack();
		}
	}

	/**
	 * Returns true when the picker was open and has been told to close, so one cancel or back
	 * press closes the picker first and a second one leaves.
	 */
	private boolean onClickHeaderLeftButtonSub() {
		// カテゴリーリストが表示されていたら、リスト非表示に
		if (layoutCategoryListView.getVisibility() == View.VISIBLE) {
			closeFormListView(true);
			return true;
		}
		return false;
	}

	/**
	 * Shares the picker check with the cancel button; returning false leaves the back press
	 * unhandled by this fragment.
	 */
	@Override
	public boolean onBackPressed() {
		// キーボードを消す
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
		if ( onClickHeaderLeftButtonSub() ) {
			return true;
		}
		else{
			return false;
		}
	}

	// 検索キーワードをマップのキーワードと比較し、該当するファイル名をリスト表示する
	private void callMapKeyword(String key) {
		// キーワードを引き渡す
		callMapKeywordSub(key);
		// その上で、表示用リストの内容を表示
		final FormListFragment caller = this;
		// A new adapter is built over the shared search manager on each search, so the list shows
		// the results just gathered.
		String filePath = getBitmapFilesDir();
		FormListViewAdapter listViewAdapter = new FormListViewAdapter(2, getActivity(), "", getSearchFileManager(), filePath);
		mSearchListView.setAdapter(listViewAdapter);
		//リストのリスナーをセット
		mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 選択したアイテムを取得する
				FormInfo formInfo = caller.getSearchFileItem(position);
				// キーボードを消す
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
				if (getFormType().equals("Catalog")) {
					showFormPrintFragment(formInfo);
				} else {
					notifySelectFormInfo(formInfo);
					getParentFragmentManager().popBackStack();
				}
			}
		});
	}

	// 表示用リストを取得する
	public FormInfoManager getSearchFileManager() {
		return this.mSearchFileManager;
	}

	// 表示用リストのアイテムを取得する
	public FormInfo getSearchFileItem(int position) {
		// Valid only after callMapKeywordSub has created the manager; before the first search the
		// field is null.
		return this.mSearchFileManager.getItem(position);
	}

	// 入力されたキーワードからマップの内容を検索して、その結果を表示用リストに格納する
	public void callMapKeywordSub(String key) {
		// A null key is searched as an empty one.
		if (key == null) {
			key = "";
		}
		key = key.toLowerCase();
		key = key.replaceAll(" ", ",");
		key = key.replaceAll("　", ",");
		String[] keyword = key.split(",", 0);
		// The manager is created once and reused; clearList empties it so each search starts
		// without earlier results.
		if (mSearchFileManager == null) {
			mSearchFileManager = new FormInfoManager(mActivity);
		}
		// 表示用リストを初期化
		mSearchFileManager.clearList();
		if (keyword != null) {
			// 表示用リストに格納する
			String formType = getFormType();
			for (int j = 0; j < keyword.length; j++) {
				String hitkey = keyword[j];
				//hitkey -> hitショートキーワード
				ArrayList<FileBitmapInfo> hitlist = mActivity.getPartialMatchKeyword(formType, hitkey);
				if (hitlist == null) {
					break;
				}
				//ヒットワードの数だけリストに追加
				mSearchFileManager.addReadFileList(hitlist);
			}
		}
	}

	/**
	 * Returns the image directory of this form type, creating it with its parents when absent, so
	 * the path handed to the adapters names an existing directory whenever creation succeeds.
	 */
	private String getBitmapFilesDir() {
		String formImagePath = FormUtility.getFormImagePath(getActivity(), getFormType());
		File file = new File(formImagePath);
		if (!(file.exists() && file.isDirectory())) {
			file.mkdirs();      //フォルダがなければ作る
		}
		return formImagePath;
	}

	/**
	 * Rebuilds mapCategory and mListCategory from the activity for the non-expired categories and
	 * clamps the saved page position to the new count; every category or content update callback
	 * calls it again.
	 */
	private void initCategories() {
		if (getActivity() == null) {
			return;
		}
		//カテゴリ名のマップとリストを作成
		mapCategory = new HashMap<>();
		mListCategory = new ArrayList<>();
		String formType = getFormType();
		int total = mActivity.getNumberOfCategories(formType);
		for (int i = 0; i < total; i++) { //表示するカテゴリ数を求める
			if (mActivity.getFormExpiry(formType, i) == false) { //表示カテゴリマップを作成する（非表示カテゴリを除く）
				String key = mActivity.getFormCategoryKey(formType, i);
				// Dots in the key become underscores to form the string resource name, e.g. key
				// "a.b" looks up "a_b"; when no string is found the raw key is shown.
				String value = Utils.localizableString(key.replace(".", "_"), getActivity());
				if (value == null) {
					value = key;
				}
				mapCategory.put(key, value);
				mListCategory.add(value);
			}
		}
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A stored page position past the last shown category is reset to 0, so the pager does
		// not start on a missing page.
		if (sharedPref.getInt(viewPositionKey(), 0) >= mListCategory.size()) {
			// 設定カテゴリ位置の設定を未設定の初期設定に変更する
			sharedPref.edit().putInt(viewPositionKey(), 0).apply();
		}
	}

	// カテゴリリストView作成
	private void initSubView() {
		// Skipped when detached, in which case the picker keeps its previous adapter.
		FragmentActivity activity = getActivity();
		if (activity != null) {
			FormCategoryListviewAdapter listViewAdapter = new FormCategoryListviewAdapter(activity, mListCategory);
			listViewCategoryList.setAdapter(listViewAdapter);
			// Itemクリック時のリスナ
			listViewCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// 選択した番号にViewPagerを切り替える
					mViewPager.setCurrentItem(position);
					setPagerPostion(position);
				}
			});
		}
	}

	// サムネイルボタン押下でListView/GridViewの表示を切り替える
	private void btnThumbnailOnClick(View v) {
		// Iterates every page, so calling it after a rebuild re-applies the current toggle state:
		// checked shows the grid, unchecked the list.
		for (View layoutView : mViewList) {
			ListView listView = layoutView.findViewById(R.id.listView_catalog);
			GridView gridView = layoutView.findViewById(R.id.gridView_catalog);
			if ( btnThumbnail.isChecked() ) {
				listView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
			}
			else {
				listView.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);
			}
			layoutView.invalidate();
		}
	}

	// カテゴリーListView表示
	public void showFormListView(boolean animated) {
		// Slides the picker up from 500 px below its resting place; it becomes visible when the
		// animation starts, and a duration of 0 applies the end state at once.
		ObjectAnimator animator = ObjectAnimator.ofFloat(layoutCategoryListView, "translationY", 500f, 0f);
		animator.setDuration(animated ? 300 : 0);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationStart(Animator animation) {
				layoutCategoryListView.setVisibility(View.VISIBLE);
			}
		});
		animator.start();
	}

	// カテゴリーListView非表示
	private void closeFormListView(boolean animated) {
		// Mirror of showFormListView: the panel slides down by 500 px and becomes GONE only when
		// the animation ends, so during the slide it still counts as open for the back check.
		ObjectAnimator animator = ObjectAnimator.ofFloat(layoutCategoryListView, "translationY", 0f, 500f);
		animator.setDuration(animated ? 300 : 0);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				layoutCategoryListView.setVisibility(View.GONE);
			}
		});
		animator.start();
	}
	// カテゴリー選択ボタンクリック
	private void btnCategoryOnClick(View v) {
		showFormListView(true);
	}

	// カテゴリー選択完了ボタンクリック
	private void btnCategoryOffClick(View v) {
		closeFormListView(true);
	}

	// positionBar/Slideを設定
	private void setPagerPostion(int position) {
		// positionBarにポジションを表示する
		final RadioButton child = (RadioButton) mPositionBar.getChildAt(position);
		// A position without a button, e.g. before the bar is built, skips the check but still
		// updates mPosition and the preference.
		if (child != null) {
			mPositionBar.check(child.getId());
		}
		// Slideのポジション
		mPosition = position;
		// 終了するときにポジションを保持する
		// SharedPreferencesの設定
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Saving on every change lets the next onCreateView reopen the same page.
		sharedPref.edit().putInt(viewPositionKey(), mPosition).apply();
	}

	// 「.xxx」を削除した文字列を返す
	public static String removeFileExtension(String fileName) {
		// Only the last dot counts and a dot at index 0 is kept: "label.v1.txt" gives "label.v1",
		// ".hidden" stays unchanged, and a name without a dot is returned as is.
		int lastIndex = fileName.lastIndexOf(".");
		//先頭以外に「.」があれば、その前までの文字列を返す
		if ((lastIndex != -1) && (lastIndex != 0)) {
			fileName = fileName.substring(0, lastIndex);
		}
		return fileName;
	}

	// カテゴリーラベルからカテゴリー位置を返す。
	private int getCategoryPosition(String categoryLabel, String[] categoryLabels) {
		// すべてのカテゴリーラベルをスキャンして、同じスペルがあればそのカテゴリーの位置を返す。
		// なければ -1を返す
		for (int i = 0; i < categoryLabels.length; i++) {
			// Compares exactly and case-sensitively and skips null entries, e.g. for labels {"A",
			// null, "B"} the label "B" returns 2.
			if (categoryLabels[i] != null && categoryLabel.equals(categoryLabels[i])) {
				return i;
			}
		}
		return -1;
	}

	// 商品フォームプリントフラグメント表示
	private void showFormPrintFragment(FormInfo formInfo) {
		// The instance is created first so its class name can serve as the tag for the duplicate
		// check.
		final FormPrintFragment fragment = new FormPrintFragment();
		// An existing fragment under that tag, or the time-based guard, stops a second transition
		// caused by fast repeated taps.
		if (isDuplicationFragment(fragment.getClass().getName())) return;
		if (mSuppressesFragmentTransaction) return;
		mSuppressesFragmentTransaction = true;
		fragment.setContentResourceId(R.layout.fragment_form_print);
		// Copies the print settings stored in this fragment's arguments onto the new fragment.
		fragment.setPrinterInformation(getPrinterInformation());
		fragment.setMinimumTapeWidth(getMinimumTapeWidth());
		fragment.setTapeRenderer(getTapeRenderer());
		fragment.setHeaderLeftButtonType(HeaderButtonType.Cancel);
		fragment.setHeaderRightButtonType(HeaderButtonType.None);
		fragment.setFileReadInfo(formInfo);
		fragment.setCallbackTargetTag(getCallbackTargetTag());
		fragment.setInitialPrintEnabled(isInitialPrintEnabled());

		FragmentManager fm = getParentFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Added on top rather than replacing this fragment, with a back stack entry, so popping
		// returns to this list.
		ft.add(R.id.view_root_container, fragment, fragment.getClass().getName());
		ft.addToBackStack(null);
		ft.commit();
		// 連続タップによる多重遷移を一定時間抑止する
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mSuppressesFragmentTransaction = false;
			}
		}, 1500);
	}

	/**
	 * Reports true when no manager is available, which makes showFormPrintFragment skip the
	 * transition.
	 */
	private boolean isDuplicationFragment(String name) {
		FragmentManager fm = getParentFragmentManager();
		if (fm == null) {
			return true;
		}
		Fragment fragment = fm.findFragmentByTag(name);
		return fragment != null;
	}

	// フォームを印刷するためのプリンタ情報を設定する
	public void setPrinterInformation(Map<String, String> value) {
		// A map that is not Serializable is not stored, so getPrinterInformation then yields an
		// earlier value or null.
		if ( value instanceof Serializable )
			getArguments().putSerializable(PrinterInformationKey, (Serializable) value );
	}

	private Map<String, String> getPrinterInformation() {
		return (Map<String, String>) getArguments().getSerializable(PrinterInformationKey);
	}

	// フォームを印刷するのに必要なテープ幅を設定する
	public void setMinimumTapeWidth(int value) {

		getArguments().putInt(MinimumTapeWidthKey, value);
	}

	private int getMinimumTapeWidth() {
		// Returns 0 when setMinimumTapeWidth was never called, the Bundle default.
		return getArguments().getInt(MinimumTapeWidthKey);
	}

	// フォームを印刷するのに使用するテープレンダラを設定する
	public void setTapeRenderer(TapeRenderer value) {
		getArguments().putSerializable(TapeRendererKey, value);
	}

	private TapeRenderer getTapeRenderer() {
		return (TapeRenderer) getArguments().getSerializable(TapeRendererKey);
	}

	// フォームを印刷を有効にするか否かを設定する
	public void setPrintEnabled(boolean value) {
		getArguments().putBoolean(IsInitialPrintEnabledKey, value);
	}

	private boolean isInitialPrintEnabled() {
		// Returns false when setPrintEnabled was never called.
		return getArguments().getBoolean(IsInitialPrintEnabledKey);
	}

	// FormDataInitializerTask.Callbackメソッド
	@Override
	public void onCompleteFormDataInitialize(String formType) {
		// The rebuild runs on the main thread, and the progress overlay stays up while the shared
		// download is still running.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				setFormPagerView();
				if (isDownloadComplete() == true) {
					mProgressView.setVisibility(View.GONE);
				}
			}
		});
	}

	// FormDataDownloader.Callbackメソッド
	@Override
	public void onUpdateFormCategoryInfo(String formType, List<Map<String, Object>> categories) {
		// Only category metadata changed, so the map, list and picker are rebuilt while the pages
		// are left as they are.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				initCategories();
				initSubView();
			}
		});
	};

	@Override
	public void onUpdateFormContents(String formType, List<FormInfoManager> formInfoManagerList, List<FileBitmapInfoList> formFilesList) {
		// Contents changed, so categories, picker and pages are all rebuilt.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				initCategories();
				initSubView();
				setFormPagerView();
			}
		});
	};

	@Override
	public void onCompleteBulkDownload(String formType) {
		// The bulk download finished, so the overlay is hidden and categories, picker and pages
		// are rebuilt from the downloaded data.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressView.setVisibility(View.GONE);
				initCategories();
				initSubView();
				setFormPagerView();
			}
		});
	}

	// カテゴリリソース更新完了処理
	@Override
	public void onCompleteFormUpdate(String formType, String categoryId) {
		// 未使用
	};

	// カテゴリリソース更新処理
	@Override
	public void onUpdateFormContent(String formType, String categoryId, FormInfoManager fileManager) {
		// Finds the category by id among all categories, expired ones included, stores the new
		// contents in the activity, then refreshes every page mapped to that category; an unknown
		// id refreshes only the category lists.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				initCategories();
				initSubView();
				// Checked here because the lookups below need the activity, while initCategories
				// and initSubView guard themselves.
				if (getActivity() == null) {
					return;
				}
				int cnt = mActivity.getNumberOfCategories(formType);
				int idx = -1;
				for (int i = 0; i < cnt; i++) {
					String id = mActivity.getFormCategoryId(formType, i);
					if (TextUtils.equals(categoryId, id)) {
						idx = i;
						break;
					}
				}
				if (idx >= 0) {
					mActivity.updateFormContents(formType, idx, fileManager);
					for (int page = 0; page < mViewList.size(); page++) {
						if (categoryIndexOfPage(page) == idx) {
							updatePage(page);
						}
					}
				}
				mViewPager.invalidate();
			}
		});
	};

	// カテゴリリソース更新開始処理
	@Override
	public void onStartFormUpdate(String formType, String categoryId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Shows the overlay while one category's update runs; onFinishFormUpdate hides it
				// again.
				mProgressView.setVisibility(View.VISIBLE);
			}
		});
	};

	// カテゴリリソース更新終了処理
	@Override
	public void onFinishFormUpdate(String formType, String categoryId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressView.setVisibility(View.GONE);
			}
		});
	};

	// 商品フォーム選択通知
	private void notifySelectFormInfo(FormInfo formInfo) {
		// Nothing is reported when the target is missing or does not implement
		// SelectFormInfoListener; the renderer list is passed as null.
		Fragment target = getCallbackTarget();
		if ( target instanceof SelectFormInfoListener ) {
			((SelectFormInfoListener) target).onSelectFormInfo(formInfo, null);
		}
	}

	/**
	 * Runs one category update download off the main thread and then posts onPostExecute back to
	 * it; onPreExecute and onPostExecute are empty hooks.
	 */
	private class ContentUpdateTask implements Runnable {

		private Context context;
		private String formType;
		private String categoryId;
		private FormListFragment formListFragment;

		Handler handler = new Handler(Looper.getMainLooper());

		public ContentUpdateTask(Context context, String formType, String categoryId, FormListFragment formListFragment) {
			this.context = context;
			this.formType = formType;
			this.categoryId = categoryId;
			this.formListFragment = formListFragment;
		}


		private Void result;

		@Override
		public void run() {
			onPreExecute();
			result = doInBackground();
			handler.post(new Runnable() {
				@Override
				public void run() {
					onPostExecute(result);
				}
			});
		}

		public void execute() {
			onPreExecute();

			// Each execute creates its own single-thread executor; shutdown right after submit
			// lets the submitted task finish while refusing new work, so the thread ends
			// afterwards.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.submit(this);
			executor.shutdown();
		}
		
		/**
		 * メイン処理です
		 *
		 * @return 戻り値です.
		 */
		Void doInBackground() {
			// The fragment passed at construction receives the downloader's callbacks, which post
			// their view work through mHandler.
			FormDataDownloader.performUpdateDownload(context, formType, categoryId, formListFragment);
			return null;
		}

		/**
		 * 実処理前の準備処理です
		 */
		void onPreExecute() {
			return;
		}

		/**
		 * 実処理後の画面反映処理です
		 *
		 * @param result 戻り値です.
		 */
		void onPostExecute(Void result) {
			return;
		}
	}

	/**
	 * Implemented by the callback target fragment to receive the form chosen in a non-catalog
	 * list.
	 */
	public interface SelectFormInfoListener {
		void onSelectFormInfo(FormInfo formInfo, List<TapeRenderer> renderers);
	}
}
