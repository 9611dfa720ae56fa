/*
 * Lists label printers found by LWPrint discovery of one mDNS service type and a fixed set of
 * model names. Each entry is wrapped as an LWPrintForApp in a sorted, duplicate-free adapter, and
 * the row matching the current printer info kept in the arguments Bundle is checked. onResume
 * clears the list and starts a 30 second search, which a main-looper Handler stops. The search
 * button restarts discovery, and onPause cancels the timer and stops it. mProcessing is the flag
 * the button and searchDevice share. Tapping a different printer stores and persists it, notifies
 * the callback target fragment, and pops the back stack.
 */
package com.epson.ilabel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.epson.ilabel.adapter.DiscoverPrinterCallbackAdapter;
import com.epson.ilabel.common.Utils;
import com.epson.lwprint.sdk.LWPrintDiscoverConnectionType;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinter;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinterCallback;
import com.epson.lwprint.sdk.LWPrintForApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class SelectPrinterListFragment extends FragmentBase implements
        LWPrintDiscoverPrinterCallback,
        AdapterView.OnItemClickListener {

    /**
     * プリンタが選択されたことを通知するインターフェース
     */
    public interface SelectPrinterListener {

        /**
         * 新しいプリンタが選択されたときの処理
         *
         * @param info 選択プリンタ情報
         */
        void onSelectPrinter(Map<String, String> info);
    }

    /**
     * プリンタ情報：現在選択中のプリンタ情報
     */
    private final static String CurrentPrinterInfoKey = "CurrentPrinterInfoKey";

    /**
     * プリンタ情報：プリンタ名
     */
    private final static String PrinterNameKey = "name";

    /**
     * 優先順位の最下位を表す値
     */
    static int MaxNum = 1000;

    /**
     * mDNSパラメータ：サービスタイプ
     */
    private static final String WifiType = "_pdl-datastream._tcp.local.";

    /**
     * サポート対象のプリンタ
     */
    private static final List<String> PRINTER_LIST = Arrays.asList(new String[] {
        "LW-PX400",
        "LW-C410",
        "(EPSON LW-PX800)",
        "LW-600P",
        "OK600P",
        "(EPSON LW-1000P)",
        "(EPSON OK1000P)",
        "LW-Z710",
        "(EPSON LW-Z5010)",
        "(EPSON LW-Z5000)",
        "LW-C610"
    });

    /**
     * 自動検索時間
     */
    private static final long SEARCH_PERIOD = 30000;

    /**
     * プリンタ一覧
     */
    private ListView mListView;

    /**
     * 検索停止用のハンドラ
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * プリンタ検索ボタン
     */
    private Button mSearchButton;

    /**
     * プリンタ探索クラス
     */
    private LWPrintDiscoverPrinter mLwDiscover;

    /**
     * プリンタ検索状態 (trueの時に再度の検索を抑止するフラグが主)
     */
    private volatile boolean mProcessing;

    /**
     * mDNSで検出されたプリンタ表示リスト
     */
    private static class PrinterListAdapter extends ArrayAdapter<LWPrintForApp> {

        Activity mActivity;
        private LayoutInflater mInflater;

        /**
         * Resource id 0 because getView inflates its own row layout.
         */
        public PrinterListAdapter(Context context) {
            super(context, 0);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses a recycled row via the ViewHolder in its tag, and inflates the platform
         * checked-item layout only when no row is given.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            View resultView;

            if (convertView != null) {
                resultView = convertView;
                viewHolder = (ViewHolder) resultView.getTag();
            }
            else {
                viewHolder = new ViewHolder();
                resultView = mInflater.inflate(android.R.layout.simple_list_item_checked, parent,
                        false);
                viewHolder.textView = (CheckedTextView) resultView.findViewById(android.R.id.text1);
                viewHolder.textView.setTextColor(Color.WHITE);
                resultView.setTag(viewHolder);

            }

            // リストにプリンタ名を設定
            String name = Utils.getDisplayPrinterListName(
                    getItem(position).getPrinterInformation().get(PrinterNameKey));
            // The label is the printer info's "name" value after formatting by
            // Utils.getDisplayPrinterListName.
            viewHolder.textView.setText(name);

            // Set on every bind, so recycled rows also get the 20 dp size.
            viewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);

            return resultView;
        }

        /**
         * アクティビティを設定
         *
         * @param activity アクティビティ
         */
        public void setActivity(Activity activity) {
            mActivity = activity;
        }

    }

    /**
     * リスト表示のハンドラ
     */
    private static class ViewHolder {

        CheckedTextView textView;
    }

    /**
     * カレントプリンタ情報の設定
     *
     * @param printerInfo プリンタ情報 注意：Serializableである必要があるので確認すること！
     */
    public void setCurrentPrinterInfo(Map<String, String> printerInfo) {
        // Only Serializable maps are stored, as the Bundle requires; any other map is ignored. The
        // fragment must already have an arguments Bundle.
        if (printerInfo instanceof Serializable) {
            getArguments().putSerializable(CurrentPrinterInfoKey, (Serializable) printerInfo);
        }
    }

    /**
     * カレントプリンタ情報の取得
     *
     * @return プリンタ情報
     */
    private Map<String, String> getCurrentPrinterInfo() {
        // Returns null when no printer has been stored.
        return (Map<String, String>) getArguments().getSerializable(CurrentPrinterInfoKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // FragmentGUI設定
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        Button headerLeftButton = getHeaderLeftButton();

        // タイトルの設定
        setTitle(getString(R.string.Select_Printer));

        // ヘッダーの<戻るボタンの表示
        final String backPrintSetting = "<" + getString(R.string.Print_setting);
        String targetTag = getCallbackTargetTag();
        // "Close" is shown when the callback target tag is HomeFragment, and a
        // back-to-print-settings label otherwise.
        if (targetTag != null && targetTag.equals("HomeFragment")) {
            headerLeftButton.setText(getString(R.string.Close));
        }
        else {
            headerLeftButton.setText(backPrintSetting);
        }
        headerLeftButton.setVisibility(View.GONE);

        // プリンタ一覧の表示
        mListView = (ListView) rootView.findViewById(R.id.lv_printer_list);

        // Single choice, so setItemChecked in onFindPrinter leaves only one row marked.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setScrollingCacheEnabled(false);

        mListView.setAdapter(new PrinterListAdapter(getActivity()));
        mListView.setOnItemClickListener(this);

        // プリンタ検出方法を設定：mDNS、プリンタタイプの限定
        List<String> printerType = new ArrayList<>();
        printerType.add(WifiType);

        // Discovery is limited to the mDNS service type and the PRINTER_LIST model names, over all
        // connection types.
        mLwDiscover = new LWPrintDiscoverPrinter(printerType, PRINTER_LIST,
                EnumSet.of(LWPrintDiscoverConnectionType.ConnectionTypeAll));

        // Discovery callbacks go to an adapter bound to the parent fragment manager and this
        // fragment's tag; searchDevice installs a new one at each start.
        DiscoverPrinterCallbackAdapter discoverPrinterCallbackAdapter = new DiscoverPrinterCallbackAdapter(getParentFragmentManager());
        discoverPrinterCallbackAdapter.setTargetTag(getTag());

        mLwDiscover.setCallback(discoverPrinterCallbackAdapter);

        // プリンタ検出ボタンの設定
        mSearchButton = (Button) rootView.findViewById(R.id.btn_search);

        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 検索状態じゃない時には一覧をクリアする
                if (!mProcessing) {
                    PrinterListAdapter arrayAdapter = (PrinterListAdapter) mListView.getAdapter();
                    arrayAdapter.clear();
                }

                // trueの時に検索開始
                // falseの時に検索を止める判定となる
                searchDevice(!mProcessing);
            }
        });
        // Disabled until the first search stops; onResume starts that search.
        mSearchButton.setEnabled(false);

        return rootView;
    }

    /**
     * プリンタ検出のキック
     *
     * @param start プリンタ探しの開始・停止
     */
    private void searchDevice(boolean start) {
        // Start path: sets mProcessing, shows the indeterminate progress bar, begins discovery and
        // schedules the automatic stop.
        if (start) {
            mProcessing = true;
            mSearchButton.setEnabled(false);

            // プログレス表示、探索開始
            ProgressBar progress = getSearchProgressBar();
            progress.setIndeterminate(true);
            progress.setVisibility(View.VISIBLE);

            DiscoverPrinterCallbackAdapter discoverPrinterCallbackAdapter = new DiscoverPrinterCallbackAdapter(getParentFragmentManager());
            discoverPrinterCallbackAdapter.setTargetTag(getTag());

            mLwDiscover.setCallback(discoverPrinterCallbackAdapter);

            mLwDiscover.startDiscover(getActivity());

            // Posts a stop after SEARCH_PERIOD (30000 ms) on the main looper; onPause removes it
            // if the fragment pauses first.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 30秒経過後に発見プロセスを停止させる
                    searchDevice(false);
                }
            }, SEARCH_PERIOD);
        }
        else {
            // Stop path: ends discovery, hides the progress bar and re-enables the search button.
            mLwDiscover.stopDiscover();

            ProgressBar progress = getSearchProgressBar();
            progress.setIndeterminate(false);
            progress.setVisibility(View.GONE);

            mSearchButton.setEnabled(true);
            mProcessing = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume starts from an empty list and a fresh 30 second search.
        PrinterListAdapter arrayAdapter = (PrinterListAdapter) mListView.getAdapter();
        arrayAdapter.clear();

        searchDevice(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // タイマーのキャンセル
        mHandler.removeCallbacksAndMessages(null);

        // プリンタの検索を終了
        searchDevice(false);
    }

    /**
     * (Callback)Adding a printer to the list of discovered printers
     *
     * @param type 探索
     * @param info プリンタ情報
     */
    @Override
    public void onFindPrinter(LWPrintDiscoverPrinter type, Map<String, String> info) {

        // Wraps the discovered info so the adapter can show and sort it by model name.
        LWPrintForApp lwPrint = new LWPrintForApp(getActivity());
        lwPrint.setPrinterInformation(info);

        // For duplicated item, don't add same printer
        PrinterListAdapter arrayAdapter = (PrinterListAdapter) mListView.getAdapter();
        arrayAdapter.setActivity(getActivity());

        // Duplicate check compares whole info maps, so a printer is skipped only when every key
        // and value match.
        for (int index = 0; index < arrayAdapter.getCount(); index++) {
            LWPrintForApp lwPrint2 = arrayAdapter.getItem(index);
            Map<String, String> info2 = lwPrint2.getPrinterInformation();
            if (info.equals(info2)) {
                return;
            }
        }

        // add item
        arrayAdapter.add(lwPrint);

        // sort
        arrayAdapter.sort(new Comparator<LWPrintForApp>() {
            @Override
            public int compare(LWPrintForApp lwPrintLeft, LWPrintForApp lwPrintRight) {
                String modelNameLeft = lwPrintLeft.getModelName();
                String modelNameRight = lwPrintRight.getModelName();

                return String.valueOf(Utils.priorityOrderOfModel(modelNameLeft)).compareTo(String.valueOf(Utils.priorityOrderOfModel(modelNameRight)));
            }
        });

        // The current printer is searched again after every add, because sorting may have moved
        // its row.
        Map<String, String> current = getCurrentPrinterInfo();
        if (current != null) {

            // 最新のリスト一覧から
            for (int index = 0; index < arrayAdapter.getCount(); index++) {

                LWPrintForApp printer = arrayAdapter.getItem(index);

                Map<String, String> info2 = printer.getPrinterInformation();
                if (current.equals(info2)) {

                    mListView.setItemChecked(index, true);
                    break;
                }
            }
        }

        mListView.invalidate();
    }

    /**
     * プリンタ名の優先順位
     * @param name1 プリンタ名
     * @param name2 プリンタ名
     * @return 優先比較
     */
    private boolean NamePriorityCheck ( String name1 , String name2 ) {
        // ２つの名前の優先順位比較
        return ( PriorityNumber(name1) < PriorityNumber(name2) );
    }

    /**
     * プリンタ名の優先順位数値化
     * @param name プリンタ名
     * @return 優先順位(小さい数が上位)
     */
    private int PriorityNumber ( String name ) {
        // A null name gets MaxNum, the lowest priority.
        if ( name == null ) {
            return MaxNum;
        }

        // indexOf > 0 requires the digits after the first character: "LW-5500" gives 0, while a
        // name starting with "5500" falls through.
        if ( name.indexOf("5500") > 0 )
        {
            return 0;
        }

        if ( name.indexOf("5900") > 0 )
        {
            return 1;
        }

        // Names matching neither number share MaxNum, so they tie.
        return MaxNum;
    }

    @Override
    public void onRemovePrinter(LWPrintDiscoverPrinter type, Map<String, String> info) {
        // Removes the first entry whose info map equals the reported one and stops there, since
        // onFindPrinter adds no duplicates.
        PrinterListAdapter arrayAdapter = (PrinterListAdapter) mListView.getAdapter();

        for (int index = 0; index < arrayAdapter.getCount(); index++) {

            LWPrintForApp lwPrint2 = arrayAdapter.getItem(index);
            Map<String, String> info2 = lwPrint2.getPrinterInformation();
            if (info.equals(info2)) {
                arrayAdapter.remove(lwPrint2);
                return;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        PrinterListAdapter arrayAdapter = (PrinterListAdapter) mListView.getAdapter();
        LWPrintForApp lwPrint = arrayAdapter.getItem(position);

        Map<String, String> info = lwPrint.getPrinterInformation();
        Map<String, String> current = getCurrentPrinterInfo();
        // Work is done only for a printer different from the current one: it is stored in the
        // arguments, saved through Utils.setSelectPrinter, then reported to the callback target.
        if (info != null && !info.equals(current)) {

            // カレント情報とは違うものが選択されたとき
            // 1. カレントプリンタ情報を更新
            // 2. アプリケーションで持続的に利用する情報を更新
            setCurrentPrinterInfo(lwPrint.getPrinterInformation());
            Utils.setSelectPrinter(getActivity(), info);

            // 3. 親フラグメントにも通知
            notifySelectPrinter(lwPrint.getPrinterInformation());
        }

        // Two back-stack entries are popped on every tap, including a tap on the printer already
        // current.
        getParentFragmentManager().popBackStack();
        getParentFragmentManager().popBackStack();
    }

    /**
     * プリンタ選択の通知
     *
     * @param info 通知したいプリンタ情報
     */
    private void notifySelectPrinter(Map<String, String> info) {
        // The selection is reported only if the callback target implements SelectPrinterListener;
        // otherwise nothing is sent.
        Fragment fragment = getCallbackTarget();
        if (fragment instanceof SelectPrinterListener) {

            // 親フラグメントに選択したプリンタ情報を伝える
            SelectPrinterListener rxListener = (SelectPrinterListener) fragment;
            rxListener.onSelectPrinter(info);
        }
    }

}
