/*
 * Shows a paged picker of preset symbols, with one grid page for each category read from an asset
 * plist, and passes the chosen symbol to the callback target fragment. onCreateView reads the
 * saved page index from the default SharedPreferences. initViews then builds the radio position
 * bar, the slide-up category list and one GridView page per plist entry, and gives those pages to
 * the ViewPager. Page changes from the pager, the radio buttons or the category list all go
 * through setPagerPostion, which checks the matching radio button and saves the index. Leaving by
 * cancel, back or a selection runs releaseMemory, which recycles the grid bitmaps and detaches the
 * pager adapter.
 */
package com.epson.ilabel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.epson.ilabel.adapter.FormCategoryListviewAdapter;
import com.epson.ilabel.adapter.SymbolFragmentPagerAdapter;
import com.epson.ilabel.adapter.SymbolGridviewAdapter;
import com.epson.ilabel.common.PlistParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SymbolFragment extends FragmentBase implements FragmentBackListener {

    /************************************************************************************************
     *
     * 定数
     *
     ************************************************************************************************/

    //ページ位置
    private static final String ViewPositionSymbolKey = "ViewPositionSymbolKey";


    /************************************************************************************************
     *
     * メンバ変数
     *
     ************************************************************************************************/
    LinearLayout layoutCategoryListView;

    private List<Integer> lstSettingPage = new ArrayList<Integer>();

    /**
     * One button per page, index 0 to 11; setPagerPostion maps a page index to one of these, and
     * each button's click moves the pager to its own index.
     */
    private RadioButton radioButton1 = null ;
    private RadioButton radioButton2 = null ;
    private RadioButton radioButton3 = null ;
    private RadioButton radioButton4 = null ;
    private RadioButton radioButton5 = null ;
    private RadioButton radioButton6 = null ;
    private RadioButton radioButton7 = null ;
    private RadioButton radioButton8 = null ;
    private RadioButton radioButton9 = null ;
    private RadioButton radioButton10 = null ;
    private RadioButton radioButton11 = null ;
    private RadioButton radioButton12 = null ;

    //レイアウトバーの座標
    private RadioGroup mPositionBar;

    /**
     * Localized category names in page order; a tapped row's position is used directly as the
     * pager index.
     */
    protected ArrayList<String> mListCategory=null;
    ListView listViewCategoryList = null;

    private Button btnOnCategory;
    private Button btnOffCategory;

    /**
     * Current page index, 0 to 11; it is read from preferences on create and is updated and saved
     * only by setPagerPostion.
     */
    int mPosiotion =0;
    /**
     * First visible row of the category list, captured before a rebuild so the reopened list
     * scrolls back to it.
     */
    int mScrollPosition = 0;

    //画像表示領域のViewPager
    private ViewPager mViewPager;

    //キャンセルボタン、完了ボタン
    private Button mCancelButton;
    private Button mDoneButton;

    /**
     * Maps the plist "Category" keys such as "Mark.Work" to their localized names; a key not
     * listed here gives null for that page's grid.
     */
    private HashMap<String, String> mapCategory = null;

    /**
     * Fills mapCategory and must run before initViews, because each page's category name is looked
     * up while the pages are built.
     */
    private void initView() {
        mapCategory = new HashMap<String, String>();
        mapCategory.put("Mark.Work", getString(R.string.Mark_Work));
        mapCategory.put("Mark.Public", getActivity().getString(R.string.Mark_Public));
        mapCategory.put("Mark.Life", getActivity().getString(R.string.Mark_Life));
        mapCategory.put("Mark.Environment", getActivity().getString(R.string.Mark_Environment));
        mapCategory.put("Mark.Vehicles", getActivity().getString(R.string.Mark_Vehicles));
        mapCategory.put("Mark.Indication", getActivity().getString(R.string.Mark_Indication));
        mapCategory.put("Mark.Prohibition", getActivity().getString(R.string.Mark_Prohibition));
        mapCategory.put("Mark.Attention", getActivity().getString(R.string.Mark_Attention));
        mapCategory.put("Mark.Mark", getActivity().getString(R.string.Mark_Mark));
        mapCategory.put("Mark.Sign", getActivity().getString(R.string.Mark_Sign));
        mapCategory.put("Mark.Unit", getActivity().getString(R.string.Mark_Unit));
        mapCategory.put("Mark.Regional", getActivity().getString(R.string.Mark_Regional));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before super.onCreateView, which builds the header from this setting.
        setHeaderLeftButtonType(HeaderButtonType.None); // 左ボタンを非表示にしとく。
        View view = super.onCreateView(inflater, container, savedInstanceState); // ヘッダフッタ等

        initView();

        //初期値読み込み
        {
            //画像の表示位置を保持しておく値の書き込み
            final String key = ViewPositionSymbolKey;

            String str_datareading = key;
            //UserDefaults取得
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            //ページビュー位置
            mPosiotion = prefs.getInt(str_datareading, 0);
        }

        initViews(view);
        // setPagerPostion is also called directly, so the bar and the saved value follow the
        // restored index even if the pager reports no page change.
        mViewPager.setCurrentItem(mPosiotion);
        setPagerPostion(mPosiotion);
        // Kept so onConfigurationChanged can rebuild the pages on this same root view.
        mView = view;
        return view;
    }
    @Override
    protected void onClickHeaderLeftButton(Button button) {
        super.onClickHeaderLeftButton(button);
        if (onClickHeaderLeftButtonSub()) {
            // カテゴリリストが表示されてた場合、それを消すのみ。ここでreturn
            return;
        }
        // 前画面のFragmentへ戻るのみ
        getParentFragmentManager().popBackStack(); // 自画面のFragmentをスタックから消す
    }

    /**
     * Returns true after closing the category panel, which consumes the action. Otherwise it frees
     * the grid bitmaps and returns false, so the caller goes on to leave the screen.
     */
    private boolean onClickHeaderLeftButtonSub() {
        if (layoutCategoryListView.getVisibility() == View.VISIBLE) {
            closeSymbolView(true);
            return true;
        }
        releaseMemory();
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return onClickHeaderLeftButtonSub();
    }

    /**
     * Rebuilds all pager pages, buttons and the category panel on the given root. It runs once
     * from onCreateView and again from onConfigurationChanged, and the grid column count depends
     * on the current display width.
     */
    private void initViews(View view) {
        //ローカルViewの一覧
        List<View> viewList = new ArrayList<View>();

        //ページビューの位置を示すボタン配列の初期化
        radioButton1 = view.findViewById(R.id.radioButton1);
        radioButton1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0);
            }
        });

        radioButton2 = view.findViewById(R.id.radioButton2);
        radioButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
            }
        });

        radioButton3 = view.findViewById(R.id.radioButton3);
        radioButton3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(2);
            }
        });

        radioButton4 = view.findViewById(R.id.radioButton4);
        radioButton4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(3);
            }
        });


        radioButton5 = view.findViewById(R.id.radioButton5);
        radioButton5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(4);
            }
        });

        radioButton6 = view.findViewById(R.id.radioButton6);
        radioButton6.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(5);
            }
        });


        radioButton7 = view.findViewById(R.id.radioButton7);
        radioButton7.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(6);
            }
        });
        radioButton8 = view.findViewById(R.id.radioButton8);
        radioButton8.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(7);
            }
        });
        radioButton9 = view.findViewById(R.id.radioButton9);
        radioButton9.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(8);
            }
        });

        radioButton10 = view.findViewById(R.id.radioButton10);
        radioButton10.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(9);
            }
        });

        radioButton11 = view.findViewById(R.id.radioButton11);
        radioButton11.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(10);
            }
        });

        radioButton12 = view.findViewById(R.id.radioButton12);
        radioButton12.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(11);
            }
        });

        mPositionBar = view.findViewById(R.id.radio_position_bar);
        // サブビュー制御ボタンの初期化

        btnOnCategory = view.findViewById(R.id.btn_category);
        btnOnCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCategoryOnClick(v);
            }
        });

        // リストの中に現在いた場合、回転後戻ってこれるように
        mScrollPosition = 0;
        boolean isOpenList = false;
        // 第1リスト
        if (layoutCategoryListView != null && layoutCategoryListView.getVisibility() == View.VISIBLE) {
            // 回転前現在、表示された状態
            mScrollPosition = listViewCategoryList.getFirstVisiblePosition(); // 第1リストの第2リストの表示位置を記録しておく
            isOpenList = true;
        }
        layoutCategoryListView = view.findViewById(R.id.layout_category_list);

        // 左ボタン
        mCancelButton = view.findViewById(R.id.button_left);
        // The header may have no left button, so its setup is skipped when the view is absent.
        if (mCancelButton != null) {
            mCancelButton.setText(R.string.Cancel);
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickHeaderLeftButton(mCancelButton);
                }
            });
        }

        // subviewのDoneボタン
        btnOffCategory = layoutCategoryListView.findViewById(R.id.button_subview_done);
        // The panel's Done button only slides the category list away; it does not leave the
        // screen.
        btnOffCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCategoryOffClick(v);
            }
        });
        TextView subviewTitle = layoutCategoryListView.findViewById(R.id.text_subview_header_title);
        subviewTitle.setText(getString(R.string.Select_Category));

        //サブビュー初期化
        initSubView(view, isOpenList);

        // One pager page is built for each plist entry; on a read error the list is empty and the
        // pager gets no pages.
        List<HashMap<String, Object>> lstListImage = getImagePathList();

        //ページビューの数だけループ
        for (HashMap<String, Object> page_listimage : lstListImage) {
            //ページビュー内のGridViewにセットするリスト
            ArrayList<HashMap<String, Object>> lstImage = new ArrayList<HashMap<String, Object>>();


            //LayoutInflaterからxmlのViewを取得する
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            //inflateの第二引数を固定値ではなく、GridViewの頁数を受け取るViewにするとワーニングが出なくなる
            View pageView = layoutInflater.inflate(R.layout.fragment_symbol_page_view, null);

            //GridViewの取得
            GridView gridView = (GridView) pageView.findViewById(R.id.gridView_symbol);
            LinearLayout gridViewLayout = (LinearLayout) pageView.findViewById(R.id.Layout_grid);

            //GridViewの横幅(android:numColumns)
            final Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point(0, 0);
            display.getSize(size);
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            long disp_x = (long) size.x;
            // Columns are the display width divided by the cell width in pixels, truncated.
            // Example: width 1080 px and density 3.0 give cells of 44 × 3.0 = 132 px, and 1080 /
            // 132 = 8 columns.
            int cell_count = (int) ((long)  disp_x / (long)(CELL_WIDTH * metrics.density));
            gridView.setNumColumns(cell_count);
            // 中央寄せにするためセルの間隔を調整
            int margin = (int)((disp_x - CELL_WIDTH * metrics.density * cell_count) / 2);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(margin,params.topMargin,margin,params.bottomMargin);
            gridViewLayout.setLayoutParams(params);


            //GridViewの表示画像のリスト
            String category =  page_listimage.get("Category").toString();
            // Looks up the localized name for the page's plist key; null if the key is not in
            // mapCategory.
            String strCategory = mapCategory.get(category);

            //GridViewのアダプタを生成&セット
            SymbolGridviewAdapter gridviewAdapter = new SymbolGridviewAdapter(getActivity(), strCategory,  lstImage);
            gridView.setAdapter(gridviewAdapter);

            //アイテムの選択時の処理
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    String symbolName = adapterView.getItemAtPosition(position).toString();
                    // Item 0 of each grid is the blank entry, so choosing it reports null, meaning
                    // no symbol.
                    symbolName = (position == 0) ? null : symbolName; // 0はブランクＩＤ（画像なし）が入ってる。

                    notifyChangeSymbol(symbolName);

                    // The fragment is popped first, and then the right-button handler runs
                    // releaseMemory and the base class's right-button handling.
                    getParentFragmentManager().popBackStack(); // 自画面のFragmentをスタックから消す
                    onClickHeaderRightButton(getHeaderLeftButton());
                }
            });

            //ページビューをリスト（PagerAdapterのデータ）へ登録
            viewList.add(pageView);
        }

        //PagerAdapterの初期化(全頁分のビューリストをPagerAdapterに渡す)
        PagerAdapter activityPagerAdapter = new SymbolFragmentPagerAdapter(viewList);
        ((SymbolFragmentPagerAdapter)activityPagerAdapter).setActivity(getActivity());
        ((SymbolFragmentPagerAdapter)activityPagerAdapter).setResouce(getResources());
        ((SymbolFragmentPagerAdapter)activityPagerAdapter).setImgPathList(lstListImage);

        //ページビューの取得とリスナ設定
        mViewPager = view.findViewById(R.id.symbol_pager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every swipe passes through setPagerPostion, so the radio bar and the saved index
                // follow the visible page.
                setPagerPostion(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        //Adapterの設定
        mViewPager.setAdapter(activityPagerAdapter);
        //一度バーのボタンを0に設定してから、0の位置にくるようにする
        //(setPagerPostionで最初ページが0の場合に処理をしていないため、最初の位置が不定になる)
        mPositionBar.check(mPositionBar.getChildAt(mViewPager.getCurrentItem()).getId());

        // タイトルのフォントの色を変更
        TextView tx = view.findViewById(R.id.text_subview_header_title);
        // The same title text is also set in initViews above through layoutCategoryListView; this
        // lookup starts from the root view and adds the white color.
        tx.setText(R.string.Select_Category);
        tx.setTextColor(Color.WHITE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds on the stored root so the column count and margins match the new width, then
        // restores the page held in mPosiotion.
        initViews(mView); // GridViewを回転に合わせて、初期化しなおす
        int pos = getPagerPostion();
        mViewPager.setCurrentItem(pos);
        setPagerPostion(pos);
    }


    View mView;
    /**
     * Cell width in dp; it is multiplied by display density to get pixels when columns are
     * counted.
     */
    private static final Float CELL_WIDTH = (float)44;

    private void initSubView(View view, boolean isOpen) {

        // リスト作成
        mListCategory = new ArrayList<String>();
        // Row order must match the order of pages in the plist, because a row's position becomes
        // the pager index.
        mListCategory.add(getString(R.string.Mark_Work));
        mListCategory.add(getString(R.string.Mark_Public));
        mListCategory.add(getString(R.string.Mark_Life));
        mListCategory.add(getString(R.string.Mark_Environment));
        mListCategory.add(getString(R.string.Mark_Vehicles));
        mListCategory.add(getString(R.string.Mark_Indication));
        mListCategory.add(getString(R.string.Mark_Prohibition));
        mListCategory.add(getString(R.string.Mark_Attention));
        mListCategory.add(getString(R.string.Mark_Mark));
        mListCategory.add(getString(R.string.Mark_Sign));
        mListCategory.add(getString(R.string.Mark_Unit));
        mListCategory.add(getString(R.string.Mark_Regional));

        listViewCategoryList = (ListView) view.findViewById(R.id.listView_categoly_list);

        // リストのアダプター設定
        FormCategoryListviewAdapter listCategoryAdapter = new FormCategoryListviewAdapter(getActivity(), mListCategory);
        listViewCategoryList.setAdapter(listCategoryAdapter);

        // リストの選択イベントを設定する
        listViewCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // ページを引数のポジションへ移動する
                mViewPager.setCurrentItem(position);
                setPagerPostion(position);

            }
        });

        // After a rebuild where the panel had been open, it is shown again at once, with duration
        // 0, and scrolled back to mScrollPosition.
        if (isOpen) {
            showSymbolView(false);
        }

    }

    /************************************************************************************************
     *
     * 関数名:setPagerPostion
     *
     * 機能  :ページポジションセット
     *
     * 引数  :int i 0~11のポジション
     *
     * 返り値:
     *
     * その他:特になし。
     *
     ************************************************************************************************/

    private void setPagerPostion(final int i) {
        // An index outside 0 to 11 returns early, so the bar, mPosiotion and the saved value stay
        // unchanged.
        RadioButton radioButton = null;
        switch (i) {
            case 0:
                radioButton = radioButton1;
                break;
            case 1:
                radioButton = radioButton2;
                break;
            case 2:
                radioButton = radioButton3;
                break;
            case 3:
                radioButton = radioButton4;
                break;
            case 4:
                radioButton = radioButton5;
                break;
            case 5:
                radioButton = radioButton6;
                break;
            case 6:
                radioButton = radioButton7;
                break;
            case 7:
                radioButton = radioButton8;
                break;
            case 8:
                radioButton = radioButton9;
                break;
            case 9:
                radioButton = radioButton10;
                break;
            case 10:
                radioButton = radioButton11;
                break;
            case 11:
                radioButton = radioButton12;
                break;
            default:
                return;
        }

        mPositionBar.check(radioButton.getId());
        mPosiotion = i;

        // ページ位置を保存
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(ViewPositionSymbolKey, mPosiotion);
        // commit writes synchronously, so the index is stored before the method returns.
        editor.commit();
    }

    private int getPagerPostion() {
        return mPosiotion;
    }

    /************************************************************************************************
     *
     * 関数名:btnCategoryOnClick
     *
     * 機能  :イベント(カテゴリボタンが押された)
     *
     * 引数  :View view カテゴリボタンオブジェクト
     *
     * 返り値:
     *
     * その他:特になし。
     *
     ************************************************************************************************/
    private void btnCategoryOnClick(View view) {

        showSymbolView(true);

    }
    private void btnCategoryOffClick(View view) {

        closeSymbolView(true);

    }


    public void showSymbolView(boolean animate) {
        // Slides the panel up from 500 px below its place to 0. Visibility is set when the
        // animation starts, so the panel is hidden until then.
        ObjectAnimator animator = ObjectAnimator.ofFloat(layoutCategoryListView, "translationY", 500, 0);
        // A zero duration still runs the listeners, so the visibility change and the scroll
        // restore happen either way.
        animator.setDuration(animate ? 300 : 0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            layoutCategoryListView.setVisibility(View.VISIBLE);
        }
    });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The scroll is posted so it runs after the list has been laid out in its final
                // place.
                listViewCategoryList.post(new Runnable() {
                    @Override
                    public void run() {
                        listViewCategoryList.setSelectionFromTop(mScrollPosition, 0);
                    }
                });
            }
        });
        animator.start();
    }

    private void closeSymbolView(boolean animate) {
        // Slides the panel down 500 px, and only hides it once the animation ends, so it stays
        // visible while it moves.
        ObjectAnimator animator = ObjectAnimator.ofFloat(layoutCategoryListView, "translationY", 0, 500);
        animator.setDuration(animate ? 300 : 0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                layoutCategoryListView.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    /**
     * Implemented by the fragment that receives the chosen symbol name, or null when the blank
     * entry was chosen.
     */
    public interface ChangeSymbolListener {
        void onChangeSymbol(String symbolName);
    }

    private void notifyChangeSymbol(String symbolName) {
        // Only a target that implements ChangeSymbolListener is notified; any other target, or
        // none, gets no call.
        Fragment fragment = getCallbackTarget();
        if (fragment instanceof ChangeSymbolListener) {
            ((ChangeSymbolListener)fragment).onChangeSymbol(symbolName);
        }
    }

    @Override
    protected void onClickHeaderRightButton(Button button) {
        // Bitmaps are freed before the base class's right-button handling runs.
        releaseMemory();
        super.onClickHeaderRightButton(button);
    }

    /**
     * Recycles each page's bitmaps stored under the "image" key, then detaches the grid adapters
     * and the pager adapter. Afterwards mViewPager is null, so nothing may use the pager once this
     * has run.
     */
    private void releaseMemory() {
        // TODO: メモリ開放処理は入念に実機測定を行うべし
        SymbolFragmentPagerAdapter spa = (SymbolFragmentPagerAdapter)mViewPager.getAdapter();
        List<View> views = spa.getViewList();
        for (View view : views) {
            GridView gv = view.findViewById(R.id.gridView_symbol);
            SymbolGridviewAdapter gva = (SymbolGridviewAdapter)gv.getAdapter();
            List<HashMap<String, Object>> images = gva.getLstImage();
            for (HashMap<String, Object> map : images) {
                Bitmap bm = (Bitmap) map.get("image");
                bm.recycle();
            }
            gva.setLstImage(null); // GridViewのアイテム破棄
            gv.setAdapter(null);   // GridViewの破棄
        }
        mViewPager.setAdapter(null); // ViewPagerのアイテム破棄
        spa.setViewList(null);       // SymbolFragmentPagerAdapterのViewを破棄しないと、開放されないか？
        mViewPager = null;           // nullにしておく
    }

    //***********************************************
    /*****************アセットファイルからplistを読み込む******************/
    //***********************************************
    private List<HashMap<String, Object>> getImagePathList() {
        //plist読み込み準備
        PlistParser pp = new PlistParser();
        // Starts as an empty list, so an IOException below returns an empty list instead of null
        // and the loop in initViews builds no pages.
        List<HashMap<String, Object>> lstListImage = new ArrayList(); // 安全に戻り値用の変数を使えるようにする。catchで、nullになっても、ViewPagerへの空到達防止
        try {
            // Reads the preset image plist from the app's assets; its top level must be a list of
            // maps, each with a "Category" entry.
            lstListImage = (List<HashMap<String, Object>>) pp.parse(getResources().getAssets().open("PresetImage/Image.plist"),true);
        } catch (IOException e_plist) {
        }
        return lstListImage;
    }

}
