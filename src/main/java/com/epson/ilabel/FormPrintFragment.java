/*
 * Screen that previews a previously chosen form and lets the user print it, feed tape, feed and
 * cut, or return to editing. The form is passed in through setFileReadInfo before the view is
 * built, and onCreateView loads its renderers, previews the first one, and shows the template name
 * read from the form's plist. Printer details and the initial enabled state come from the
 * arguments Bundle, and broadcast printer-status updates then toggle the buttons while the
 * fragment is resumed. Print, feed and cut are handed to static PrintFragment methods that are
 * given this fragment's tag and report back through the listener callbacks. Two flags, cleared 500
 * ms after each request, drop repeated taps.
 */
package com.epson.ilabel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.epson.ilabel.common.FormInfo;
import com.epson.ilabel.common.PlistParser;
import com.epson.ilabel.common.PrintFragment;
import com.epson.ilabel.common.PrintSettingsManager;
import com.epson.ilabel.common.TapeInfo;
import com.epson.ilabel.common.Utils;
import com.epson.ilabel.common.status.AppLWPrint;
import com.epson.ilabel.common.status.PrinterStatusReceiver;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.lwprint.sdk.LWPrint;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormPrintFragment extends FragmentBase implements
        PrintFragment.PrintEventListener, PrintFragment.TapeFeedEventListener, PrinterStatusReceiver.UpdateStatusListener {

    private static final String Dialog_ConfirmTapeWidth = "Dialog_ConfirmTapeWidth";
    /**
     * Keys in the arguments Bundle, where the public setters store their values; the setters
     * therefore need the fragment to already have an arguments Bundle.
     */
    private static final String MinimumTapeWidthKey = "MinimumTapeWidthKey";
    private static final String TapeRendererKey = "TapeRendererKey";
    private static final String PrinterInformationKey = "PrinterInformationKey";
    private static final String IsInitialPrintEnabledKey = "IsInitialPrintEnabledKey";

    /**
     * Bound to the main looper, so the delayed flag resets run on the same UI thread as the click
     * handlers that test the flags.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * 印刷設定の設定値管理
     */
    private PrintSettingsManager mPrintSettingsManager;
    private Button mCancelButton;
    private ImageView btnTapeFeed;
    private ImageView btnTapeCut;
    private Button btnEdit;
    private Button btnPrint;

    /**
     * フラグメント遷移処理中フラグ
     */
    private boolean mSuppressesFragmentTransaction;

    /**
     * 印刷実行中フラグ
     */
    private boolean mSuppressesPrint;

    /**
     * LWPrintライブラリ
     */
    AppLWPrint mLwPrint;
    /**
     * 印刷ダイアログ
     */
    PrintDialog mPrintDialog;

    /**
     * プリンタステータス受信ブロードキャスタ
     */
    private PrinterStatusReceiver mPrinterStatusReceiver;

    /**
     * Renderers loaded from the selected form in onCreateView; they are re-laid out for the tape
     * before printing and passed on when returning to edit.
     */
    List<TapeRenderer> mRendererList;
    private FormInfo mSelectData;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before the preview is set up, because the preview reads the margin setting from
        // it.
        mPrintSettingsManager = new PrintSettingsManager(getActivity());

        View view = super.onCreateView(inflater, container, savedInstanceState);
        btnEdit = view.findViewById(R.id.Edit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnEditOnClick(view);
            }
        });
        btnPrint = view.findViewById(R.id.button_print);
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Print
                btnPrintClick(view);
            }
        });

        btnTapeFeed = (ImageView)view.findViewById(R.id.button_tape_feed);
        btnTapeFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // TapeFeed
                btnTapeFeedClick(view);
            }
        });

        btnTapeCut = (ImageView)view.findViewById(R.id.button_tape_cut);
        btnTapeCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cut
                btnTapeCutClick(view);
            }
        });

        // title
        TextView titleTextView = view.findViewById(R.id.text_title);
        titleTextView.setText(getString(R.string.Catalog_Print));

        // left
        mCancelButton = view.findViewById(R.id.button_left);
        // The left header button may not exist in the layout; when it does, it is hidden because
        // this screen offers no cancel.
        if (mCancelButton  != null) {
            mCancelButton.setVisibility(View.GONE);
        }

        // プレビュー
        TapePreviewItemView previewItemView = (TapePreviewItemView) view.findViewById(R.id.view_preview);
        previewItemView.setDrawsSelection(false);
        previewItemView.setScaleMode(TapePreviewItemView.ScaleMode.AspectFit);
        // The preview and template name are filled only if setFileReadInfo was called before the
        // view was created.
        if (mSelectData != null) {
            List<TapeRenderer> list =  mSelectData.loadRendererList();
            if (list!=null) {
                // Only the first renderer is previewed.
                TapeRenderer renderer = list.get(0);
                // A breadth of 0 means no tape width has been applied yet, so the renderer's own
                // minimum breadth is used to give the preview a size.
                if (renderer.getAreaBreadth() == 0f) {
                    renderer.setAreaBreadthMM(renderer.getMinimumBreadthMM());
                }
                renderer.setHorizontalMarginsMinimum(mPrintSettingsManager.getMargin() == PrintSettingsManager.Margin.Minimum);
                // Re-runs layout after breadth and margin changes so the preview draws the
                // adjusted label.
                renderer.prepare();
                previewItemView.setRenderer(renderer);
                previewItemView.requestLayout();
            }

            // ファーストテンプレート
            TextView textFarstText = (TextView)view.findViewById(R.id.textView_farst_text);
            setFarstTemplateName(mSelectData.localFilePath,textFarstText);
            // Kept even when loading returned null; performPrint then finds no renderers and sends
            // nothing.
            mRendererList = list;
        }
        // Sets the starting state from the IsInitialPrintEnabled argument; onUpdateStatus
        // overrides it once a printer status arrives.
        updateButtonStatus();

        // Registered in onResume and unregistered in onPause, so status callbacks arrive only
        // while the screen is in the foreground.
        mPrinterStatusReceiver = new PrinterStatusReceiver(getParentFragmentManager(), getTag());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mPrinterStatusReceiver.register(this.getActivity());
    }

    @Override
    public void onPause() {

        mPrinterStatusReceiver.unregister(this.getActivity());

        super.onPause();
    }

    private void updateButtonStatus(){
        if (!isInitialPrintEnabled()) {
            // Print disabled.
            btnPrint.setEnabled(false);
            btnTapeFeed.setEnabled(false);
            btnTapeCut.setEnabled(false);
        } else {
            btnPrint.setEnabled(true);
            btnTapeFeed.setEnabled(true);
            btnTapeCut.setEnabled(true);
        }
    }

    /**
     * Parses the plist at the given path and shows LWAttribute/LWTemplateName; a parse exception
     * or a null root leaves the text view unchanged.
     */
    private void setFarstTemplateName(String tmpalte ,TextView textFarstText) {
        HashMap<String, Object> rootObject = new HashMap<String, Object>();
        try {
            rootObject = (HashMap<String, Object>) PlistParser.parse(tmpalte);
            if (rootObject == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        HashMap<String, Object> attribute = (HashMap<String, Object>) rootObject.get("LWAttribute");
        if (attribute != null) {
            String templateName = attribute.get("LWTemplateName").toString();
            textFarstText.setText(templateName);
        }
    }

    private void btnEditOnClick(View sender) {
        FormInfo mFormInfo = mSelectData;
        FragmentManager parentFragmentManager = getParentFragmentManager();
        // With three or more back-stack entries, the caller is told which form and renderers were
        // chosen, and everything above the first entry is popped while that entry is kept (flag
        // 0).
        if (parentFragmentManager.getBackStackEntryCount() >= 3) {
             notifySelectCatalogInfo(mFormInfo);
             parentFragmentManager.popBackStack(parentFragmentManager.getBackStackEntryAt(0).getId(), 0);
        } else {
            // Fragment破棄
            getParentFragmentManager().popBackStack();
            getParentFragmentManager().popBackStack();

            Fragment nextFragment  = new HomeFragment();
            nextFragment.getArguments().putString("HomeOperation", "LabelCatalog");
            nextFragment.getArguments().putSerializable("FormInfo", mFormInfo);
            nextFragment.getArguments().putSerializable("RendererList", (Serializable) mRendererList);
            // ラベルカタログ管理画面へ
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.replace(R.id.view_root_container, nextFragment, nextFragment.getClass().getName());
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    private void notifySelectCatalogInfo(FormInfo selectCatalogInfo ) {
        // The notification is sent only if the callback target implements
        // FormListFragment.SelectFormInfoListener; otherwise it is skipped.
        Fragment target = getCallbackTarget();
        if (target instanceof FormListFragment.SelectFormInfoListener) {
            ((FormListFragment.SelectFormInfoListener) target).onSelectFormInfo(selectCatalogInfo, mRendererList);
        }
    }

    private void btnPrintClick(View sender) {
        performPrint(mSelectData);
    }
    private void btnTapeFeedClick(View sender) {
        startTapeSend(sender);
    }
    private void btnTapeCutClick(View sender) {
        startTapeSendCut(sender);
    }

    public void setFileReadInfo(FormInfo fileReadInfo) {
        this.mSelectData = fileReadInfo;
    }

    private Map<String, String> getPrinterInformation() {
        // Null when setPrinterInformation never stored a map.
        return (Map<String, String>) getArguments().getSerializable(PrinterInformationKey);
    }

    private LWPrint getTepraPrint() {
        // Reuses the app-wide LWPrint instance and applies this screen's printer details to it
        // when any were stored; isPrintEnabled uses it to decode error codes.
        LWPrint tepraPrint = MainActivity.sharedLWPrint();

        if (getPrinterInformation() != null) {
            tepraPrint.setPrinterInformation(getPrinterInformation());
        }

        return tepraPrint;
    }

    public void setPrinterInformation(Map<String, String> printerInformation) {
        // Maps that are not Serializable cannot go into the Bundle and are ignored, leaving any
        // earlier value in place.
        if (printerInformation instanceof Serializable) {
            getArguments().putSerializable(PrinterInformationKey, (Serializable) printerInformation);
        }
    }

    public void setMinimumTapeWidth(int minimumTapeWidth) {
        getArguments().putInt(MinimumTapeWidthKey, minimumTapeWidth);
    }

    public void setTapeRenderer(TapeRenderer tapeRenderer) {
        getArguments().putSerializable(TapeRendererKey, tapeRenderer);
    }

    public void setInitialPrintEnabled(boolean initialPrintEnabled) {
        getArguments().putBoolean(IsInitialPrintEnabledKey, initialPrintEnabled);
    }

    private boolean isInitialPrintEnabled() {
        // Bundle.getBoolean returns false when the key is absent, so the buttons start disabled
        // unless setInitialPrintEnabled(true) was called.
        return getArguments().getBoolean(IsInitialPrintEnabledKey);
    }

    public void startTapeSend(View relatedView) {
        // A second tap within 500 ms of a feed request is dropped. Rotation stays locked until
        // onTapeFeedCutComplete.
        if (! mSuppressesFragmentTransaction) {
            mSuppressesFragmentTransaction = true;
            setAllowsScreenRotation(false);
            PrintFragment.performTapeFeed(getParentFragmentManager(), getPrinterInformation(), getTag());
            // 連続フィードを抑制するための処置
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSuppressesFragmentTransaction = false;
                }
            }, 500);
        }
    }
    public void startTapeSendCut(View relatedView) {
        // Same guard and rotation lock as startTapeSend, but asks PrintFragment to feed and then
        // cut.
        if (! mSuppressesFragmentTransaction) {
            mSuppressesFragmentTransaction = true;
            setAllowsScreenRotation(false);
            PrintFragment.performTapeFeedAndCut(getParentFragmentManager(), getPrinterInformation(), getTag());
            // 連続カットを抑制するための処置
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSuppressesFragmentTransaction = false;
                }
            }, 500);
        }
    }

    private void performPrint(FormInfo printCatalogInfo) {
        if (mSuppressesPrint) return;
        mSuppressesPrint = true;

        if(null == mRendererList || mRendererList.size() == 0) {
            return;
        }
        mLwPrint = MainActivity.sharedLWPrint;

        //印刷解像度を取得
        int resolution = (mLwPrint != null) ? mLwPrint.getResolution() : 360;

        // テープ幅の補正
        float tapeWidthMM = Utils.getTapeWidthMM(mLwPrint.getTapeWidthFromStatus(mLwPrint.getLastStatus()));
        float minimumTapeWidth = mRendererList.get(0).getMinimumBreadthMM();

        tapeWidthMM = Math.max(tapeWidthMM, minimumTapeWidth);
        // 選択ラベル変更
        for (TapeRenderer drawObject : mRendererList){
            drawObject.setAreaBreadthMM(tapeWidthMM);
            drawObject.setResolution(resolution);
            drawObject.prepare();
        }

        // The layout name is "Layout." plus the category, so a categoryName of "Office" gives
        // "Layout.Office".
        TapeInfo tapeInfo = new TapeInfo(mRendererList, 0, "Layout." + printCatalogInfo.categoryName, printCatalogInfo.fileName);
        // Passing this fragment's tag lets PrintFragment report progress and completion back
        // through PrintEventListener.
        PrintFragment.performPrint(getParentFragmentManager(), tapeInfo, getPrinterInformation(), getTag());
        // メインスレッドの元で時間を少しずらしてフラグを変更する
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSuppressesPrint = false;
            }
        }, 500);
    }

    //----------------------------------------------------------------------------------------------
    // PrintFragment.PrintEventListener
    //----------------------------------------------------------------------------------------------
    @Override
    public void onPrintComplete(PrintFragment printFragment) {
        // Completion clears both guards at once rather than waiting for the 500 ms timers, and
        // unlocks rotation.
        mSuppressesFragmentTransaction = false; // 即時抑制を解除する。
        mSuppressesPrint = false;
        setAllowsScreenRotation(true);
    }

    @Override
    public void onChangePrintingStatus(PrintFragment printFragment, int status, int taskCount) {

    }

    //----------------------------------------------------------------------------------------------
    // PrintFragment.TapeFeedEventListener
    //----------------------------------------------------------------------------------------------
    @Override
    public void onTapeFeedCutComplete() {
        // Undoes the rotation lock set in startTapeSend and startTapeSendCut.
        setAllowsScreenRotation(true);
    }

    //----------------------------------------------------------------------------------------------
    // PrinterStatusReceiver.UpdateStatusListener
    //----------------------------------------------------------------------------------------------
    @Override
    public void onUpdateStatus(Map<String, String> printerInformation, Map<String, Integer> printerStatus) {
        // Print, feed and cut are always enabled or disabled together.
        boolean isPrintEnabled =isPrintEnabled(printerInformation, printerStatus);
        btnPrint.setEnabled(isPrintEnabled);
        btnTapeCut.setEnabled(isPrintEnabled);
        btnTapeFeed.setEnabled(isPrintEnabled);
    }


    private boolean isPrintEnabled(Map<String, String> printerInformation, Map<String, Integer> printerStatus) {
        boolean isPrintEnabled;
        // With a null status the error code is taken as 0, so only the printer information
        // decides.
        int errorCode = (printerStatus != null) ? getTepraPrint().getDeviceErrorFromStatus(printerStatus) : 0;

        // Requires a non-empty printer-information map and a decoded error code other than -16.
        isPrintEnabled = (printerInformation != null && printerInformation.size() > 0) && (errorCode != -16);
        return isPrintEnabled;
    }
}
