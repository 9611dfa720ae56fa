package com.epson.ilabel;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import com.epson.ilabel.common.AlertDialogFragment;
import com.epson.ilabel.common.FontSettingDialog;
import com.epson.ilabel.common.PlistParser;
import com.epson.ilabel.common.PlistWriter;
import com.epson.ilabel.common.PrintFragment;
import com.epson.ilabel.common.status.AppLWPrint;
import com.epson.ilabel.common.status.PrinterStatusReceiver;
import com.epson.ilabel.csv.CsvLabelData;
import com.epson.ilabel.csv.CsvLabelItem;
import com.epson.ilabel.csv.CsvSettingFragment;
import com.epson.ilabel.csv.ObjectSerializerHelper;
import com.epson.ilabel.draw.datasource.BitmapProvider;
import com.epson.ilabel.draw.datasource.ContentUriBitmapProvider;
import com.epson.ilabel.draw.renderer.RendererParser;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.draw.renderer.content.BitmapRenderer;
import com.epson.ilabel.handwrite.HandWriteFragment;
import com.epson.ilabel.onlineservice.OnlineServiceBrowseFragment;
import com.epson.ilabel.onlineservice.OnlineServiceSaveFragment;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinterCallback;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment implements LWPrintDiscoverPrinterCallback, FragmentBackListener , PrintFragment.PrintEventListener,
        TextInputFragment.ChangeTextListener, TextInputFragment.SelectColumnListener, QRCodeFragment.ChangeQRCodeTextListener,
        LinearBarcodeFragment.ChangeLinearBarcodeListener, LinearBarcodeFragment.SelectColumnLinearBarcodeListener, OuterFrameFragment.ChangeOuterFrameListener,
        SymbolFragment.ChangeSymbolListener, ContactsFragment.SelectContactInfoListener, PhotoFragment.PhotoSettingListener, FileListFragment.FileSelectListener, HandWriteFragment.HandWriteListener,
        PrintSettingFragment.PrintSettingListener, SelectPrinterListFragment.SelectPrinterListener, TimestampFragment.Callback,
        AlertDialogFragment.OnAlertDialogResultListener, PrinterStatusReceiver.UpdateStatusListener, FontSettingDialog.Callback,
        FormListFragment.SelectFormInfoListener, OnlineServiceSaveFragment.Callback, OnlineServiceBrowseFragment.Callback,
        DataMatrixFragment.ChangeDataMatrixeTextListener, CsvSettingFragment.SelectCsvInfoListener, QRCodeFragment.SelectColumnQRCodeListener,
        DataMatrixFragment.SelectColumnDatamatrixListener {

    /**
     * Ignores fragment transaction requests if this flag is true.
     */
    private boolean mSuppressesFragmentTransaction;


    private TapePreviewController mPreviewController;
    private AppLWPrint mLwPrint;
    private StatusViewController mStatusViewController;

    private boolean mIsStatusViewShown;

    /**
     * Renderers parsed from a file, held until the open confirmation is answered.
     */
    private List<TapeRenderer> mRendererListToOpen;
    /**
     * Posts to the main looper, so delayed work can touch views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    FragmentActivity mActivity = null;

    private String mCatalogCategoryName = "New Label";  //カテゴリー名の保持;
    private String mCatalogFileName = "New Label";      //ファイル名の保持;

    private ContentUriBitmapProvider mBitmapProvider;
    private boolean mIsPdfLabel = false;
    private Uri mUri = null;

    // 新規作成時に一時的に生成したProviderをHomeFragmentが保持するためのフィールド
    private BitmapProvider mBitmapProviderForNewLabel;
    /**
     * Binarize type and threshold that go with mBitmapProviderForNewLabel until the create-new
     * confirmation is answered.
     */
    private BitmapRenderer.BinarizeType mBitmapBinarizeTypeForNewLabel;
    private int mBitmapThresholdForNewLabel;

    //CSV
    private CsvLabelData mCsvData;

    private void FileSaveDocument(Context c) {

        if (c == null) {
            c = getActivity();
        }
        if (c == null) {
            return;
        }

        Context appcontext = c;

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appcontext);
        // commit() writes synchronously, so SavingFlag is stored as true before the plist write
        // begins. The flag is cleared again both when there is nothing to save and after the
        // write, whether or not the write succeeded.
        pref.edit().putBoolean("SavingFlag", true).commit();

        Map<String, Object> map = getRendererParser().createMap(getTapeInfo());

        // A map without a date is treated as having nothing to save, and no file is written.
        if (RendererParser.getDate(map) == null) {
            pref.edit().putBoolean("SavingFlag", false).commit();
            return ;
        }

        File filesDir = c.getFilesDir();
        if (filesDir != null) {
            if (!filesDir.exists() || !filesDir.isDirectory()) {
                filesDir.mkdirs();
            }
        }

        // The saved document always lives at the same path under the app's files directory, and
        // FileLoadDocument reads it back from there.
        final String CORE_PATH = filesDir.getAbsolutePath() + "/HomeView" ;

        File coreDir = new File(CORE_PATH);
        if (!coreDir.exists() || !coreDir.isDirectory()) {
            coreDir.mkdirs();
        }

        final String COREFILE = CORE_PATH + "/Home_ViewFile";

        // CSVデータの保存
        if(mCsvData != null){

            // The CSV data is stored as a string inside the same map, so FileLoadDocument can
            // restore it from the single file.
            RendererParser.setCSVString(map, ObjectSerializerHelper.INSTANCE.objectToString(mCsvData));

        }

        boolean written = PlistWriter.writeObject(map, COREFILE);
        pref.edit().putBoolean("SavingFlag", false).commit();
        if (!written) {
            return ;
        }

        // The page index is saved only after a successful write. A negative index is never stored,
        // so loading falls back to the previous stored value or 0.
        int pageIndex = mPreviewController.getCurrentIndex();
        if (pageIndex >= 0) {
            pref.edit().putInt("Pref_PageIndex", pageIndex).apply();
        }
    }

    /**
     * Writes the current tape to a fixed file in the cache directory, replacing any earlier copy.
     * Returns null when there is no date or the write fails.
     */
    private File createTemporaryDocument() {

        Map<String, Object> map = getRendererParser().createMap(getTapeInfo());

        if (RendererParser.getDate(map) == null) {
            return null;
        }

        // The fixed name means each call overwrites the previous temporary upload.
        File file = new File(getActivity().getCacheDir(), "Upload.le2");
        if (file.exists()) {
            file.delete();
        }
        // The file is returned only when the write succeeded.
        if (!PlistWriter.writeObject(map, file.getPath())) {
            return null;
        }
        return file;
    }

    /**
     * Restores the document written by FileSaveDocument. Returns false for a non-map root or an
     * empty renderer list. Any exception also returns false, and a NullPointerException does so
     * without a trace.
     */
    private boolean FileLoadDocument(){

        //読み込みは読み込み状態考慮なし
        String COREFILE = mActivity.getFilesDir().getAbsolutePath() + "/HomeView/Home_ViewFile";

        try {

            File core = new File(COREFILE);

            Object obj = PlistParser.parse(new FileInputStream(core), true);
            if (!(obj instanceof Map)) {
                return false;
            }
            Map map = (Map) obj;

            List<TapeRenderer> rendererList = getRendererParser().parseMap(map);
            if (rendererList == null || rendererList.size() == 0) {
                return false;
            }

            mPreviewController.setTapeRendererList(rendererList);
            // The preview resolution is set only once a printer model name is known.
            if(!TextUtils.isEmpty(mLwPrint.getModelName())) {
                mPreviewController.setResolution(getResolutionForPreview());
            }

            mCatalogCategoryName = RendererParser.getCatalogCategory(map);
            mIsPdfLabel = RendererParser.isPdfLabel(map);
            mCatalogFileName = RendererParser.getCatalogFileName(map);
            // Mix-length mode is decided only by the category name.
            mPreviewController.setIsMixLength(TextUtils.equals(mCatalogCategoryName, "Mix-Length"));
            mPreviewController.setIsPdfLabel(mIsPdfLabel);
            mPreviewController.setIsCSV(RendererParser.isCSV(map));    // csv

            final String csvDataString = RendererParser.getCSVString(map);
            // mCsvData is replaced only when the file carries CSV data. Otherwise any earlier
            // value is kept.
            if(csvDataString != null){
                mCsvData = (CsvLabelData) ObjectSerializerHelper.INSTANCE.stringToObject(csvDataString);
            }

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The page index defaults to 0 when none was saved. It is applied before the button,
            // size and page-control updates below read it.
            int idx = pref.getInt("Pref_PageIndex", 0);
            mPreviewController.setCurrentIndex(idx);
            updatePositionButtons();
            updateTapeSize();
            updatePageControl();
            updateContentButtonStates();

            return true;
        } catch (NullPointerException e1) {
        } catch (ClassCastException e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            e3.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Only non-empty renderers count, so blank pages alone never trigger the multi-page prompt.
     */
    private boolean containsMultiplePages() {
        TapeInfo tapeInfo = getTapeInfo();
        List<TapeRenderer> renderers = tapeInfo.getRenderersNotEmpty();
        return renderers.size() >= 2;
    }

    private void showMultiplePageConfirmDialog() {
        AlertDialogFragment newFragment = new AlertDialogFragment();
        newFragment.setMessage(getString(R.string.Confirm_print_contacts));
        newFragment.setPositiveButton(R.string.YES);
        newFragment.setNegativeButton(R.string.NO);
        newFragment.setNeutralButton(R.string.Cancel);
        // The answer returns to this fragment through its tag and is handled in
        // onAlertDialogResult.
        newFragment.setResultCallbackTargetTag(getTag());

        showDialog(newFragment, "Dialog_ConfirmMultiplePages");
    }

    /**
     * dupType is ignored, and the class name is used as the tag.
     */
    private void showFragment(Fragment fragment, MainActivity.DuplicationType dupType) {
        showFragment(fragment, fragment.getClass().getName());
    }

    private void showFragment(Fragment fragment) {
        showFragment(fragment, fragment.getClass().getName());
    }

    /**
     * At most one fragment per tag is shown. Requests are dropped while transactions are
     * suppressed.
     */
    private void showFragment(Fragment fragment, String tag) {
        if (fragment == null) {
            return;
        }
        if (mSuppressesFragmentTransaction) {
            return;
        }

        FragmentManager fm = mActivity.getSupportFragmentManager();
        // 同じクラスの同じタグのフラグメントがすでに存在すれば処理を抜ける
        if (fm.findFragmentByTag(tag) != null) {
            return;
        }

        FragmentTransaction fts = mActivity.getSupportFragmentManager().beginTransaction();
        // The fragment is added rather than replaced, so this screen stays underneath and the back
        // stack removes it.
        fts.add(R.id.view_root_container, fragment, tag);
        fts.addToBackStack(null);
        fts.commit();

        // Blocks taps briefly so a quick second tap cannot open another screen before this one
        // appears.
        suppressTapEventTransiently();
    }

    private void showReplaceLieanarBarcodeFragment() {
        LinearBarcodeFragment newFragment = new LinearBarcodeFragment();
        newFragment.setContentResourceId(R.layout.fragment_linear_barcode); // LinearBarcodeFragment
        newFragment.setBarcodeType(mPreviewController.getLinearBarcodeType());
        newFragment.setBarcodeText(mPreviewController.getLinearBarcodeText());
        newFragment.setInitialCheckDigitFlag(mPreviewController.getLinearBarcodeUsesCheckDigit());
        newFragment.setInitialShowsTextFlag(mPreviewController.getLinearBarcodeShowsText());

        // Column choice rule: the max column is the header count minus one, and the mapped column
        // is -1 when this barcode has no CSV mapping. The mapped value is used whenever it does
        // not exceed the max. For example, 4 headers with no mapping give max 3 and current -1.
        // The same headers with column 5 mapped fall back to 1.
        int csvCurrentcol = 1;
        int csvColmax = 0;
        int tpcolnum = -1;
        String collabel = "";
        if(mCsvData != null){
            //CSVの列選択のためのデータ保持
            List<String> csv_h = mCsvData.getCsv_h();
            if(csv_h != null) {
                String key = mPreviewController.getActiveBarcodeRendererID();
                csvColmax = csv_h.size() - 1;
                Map<String, CsvLabelItem> csvrel = mCsvData.getLabelItems();
                if (csvrel != null) {
                    if (csvrel.containsKey(key)) {
                        CsvLabelItem lbi = csvrel.get(key);
                        tpcolnum = lbi.getColnum();
                    }
                }
                collabel = mCsvData.getColumnsText();
            }
        }
        if(csvColmax >= tpcolnum ){
            csvCurrentcol = tpcolnum;
        }
        newFragment.setCsvColumnText(collabel);
        newFragment.setCsvCurrentColumn(csvCurrentcol);
        newFragment.setCsvMaxColumn(csvColmax);

        newFragment.setCallbackTargetTag(getTag());
        newFragment.setShowsToolbar(false);

        showFragment(newFragment);
    }

    private void showReplaceQRCodeFragment() {
        QRCodeFragment newFragment = new QRCodeFragment();
        newFragment.setQRCodeText(mPreviewController.getQRCodeText());
        newFragment.setCallbackTargetTag(getTag());
        newFragment.setShowsToolbar(false);

        int csvCurrentcol = 1;
        int csvColmax = 0;
        int tpcolnum = -1;
        String collabel = "";
        if(mCsvData != null){
            //CSVの列選択のためのデータ保持
            List<String> csv_h = mCsvData.getCsv_h();
            if(csv_h != null) {
                String key = mPreviewController.getActiveBarcodeRendererID();
                csvColmax = csv_h.size() - 1;
                Map<String, CsvLabelItem> csvrel = mCsvData.getLabelItems();
                if (csvrel != null) {
                    if (csvrel.containsKey(key)) {
                        CsvLabelItem lbi = csvrel.get(key);
                        tpcolnum = lbi.getColnum();
                    }
                }
                collabel = mCsvData.getColumnsText();
            }
        }
        if(csvColmax >= tpcolnum ){
            csvCurrentcol = tpcolnum;
        }
        newFragment.setCsvColumnText(collabel);
        newFragment.setCsvCurrentColumn(csvCurrentcol);
        newFragment.setCsvMaxColumn(csvColmax);

        showFragment(newFragment);
    }

    // Data Matrix
    private void showReplaceDataMatrixFragment() {
        DataMatrixFragment newFragment = new DataMatrixFragment();
        newFragment.setDataMatrixText(mPreviewController.getDataMatrixText(),
                mPreviewController.getDataMatrixShape(),
                mPreviewController.getDataMatrixPrefix());
        newFragment.setCallbackTargetTag(getTag());
        newFragment.setShowsToolbar(false);

        String collabel = "";
        int colmax =0;
        int colnum = 1;
        int tpcolnum = -1;         //読み込まれた設定値
        if(mCsvData != null){
            //CSVの列選択のためのデータ保持
            List<String> csv_h = mCsvData.getCsv_h();
            if(csv_h != null) {
                String key = mPreviewController.getActiveBarcodeRendererID();
                colmax = csv_h.size() - 1; //最大列

                Map<String, CsvLabelItem> csvrel = mCsvData.getLabelItems();
                if (csvrel != null) {
                    if (csvrel.containsKey(key)) {
                        CsvLabelItem lbi = csvrel.get(key);
                        tpcolnum = lbi.getColnum();
                    }
                }
                collabel = mCsvData.getColumnsText();
            }
        }
        //読み込まれたコラムの値を設定　範囲外の場合は1へ
        if( colmax >= tpcolnum ){
            colnum = tpcolnum;
        }
        newFragment.setCSVColumnInfo(collabel, colmax, colnum);
        showFragment(newFragment);
    }

    /**
     * Dialogs go through the parent fragment manager, while showFragment uses the activity's
     * manager.
     */
    private void showDialog(DialogFragment dialog, String tag) {
        if (dialog == null) {
            return;
        }
        if (mSuppressesFragmentTransaction) {
            return;
        }

        dialog.show(getParentFragmentManager(), tag);

        suppressTapEventTransiently();
    }

    private void showTextInputFragment(String text, MainActivity.DuplicationType duplicationType) {
        TextInputFragment fragment = new TextInputFragment();
        fragment.setContentResourceId(R.layout.fragment_text_input);
        fragment.setHeaderLeftButtonType(FragmentBase.HeaderButtonType.Cancel);
        fragment.setHeaderRightButtonType(FragmentBase.HeaderButtonType.Done);
        fragment.setContentText(text);
        fragment.setRenderer(getCurrentRenderer());
        String key = mPreviewController.getActiveTextRendererID();
        fragment.setSelectedContentID(key);
        fragment.setCallbackTargetTag(getTag());

        // The current column starts at -1 and is reset to 1 only when the mapped column exceeds
        // the max. With no header list the max stays 0 and the current column stays -1.
        int csvCurrentcol = -1;
        int csvColmax = 0;
        String collabel = "";
        //CSVの列情報
        if(mCsvData != null) {
            List<String> csv_h = mCsvData.getCsv_h();
            if (csv_h != null) {

                csvColmax = csv_h.size() - 1; //最大列
                int tpcolnum = -1;         //読み込まれた設定値

                Map<String, CsvLabelItem> csvrel = mCsvData.getLabelItems();
                if (csvrel != null) {
                    if (csvrel.containsKey(key)) {
                        CsvLabelItem lbi = csvrel.get(key);
                        tpcolnum = lbi.getColnum();
                    }
                }
                collabel = mCsvData.getColumnsText();
                csvCurrentcol = tpcolnum;
            }
            if(csvColmax < csvCurrentcol ){
                csvCurrentcol = 1;
            }
        }
        fragment.setCsvColumnText(collabel);
        fragment.setCsvCurrentColumn(csvCurrentcol);
        fragment.setCsvMaxColumn(csvColmax);
        showFragment(fragment, duplicationType);
    }

    @Override
    public void onAlertDialogResult(AlertDialogFragment dialogFragment, int which) {
        // Each confirmation dialog is told apart by its tag, and only the listed tags are handled.
        String tag = dialogFragment.getTag();
        if (TextUtils.equals(tag, "Dialog_ConfirmCreateNew")) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (mBitmapProviderForNewLabel == null) {
                    createNewDocument(true);
                }
                else {
                    createNewDocument(mBitmapProviderForNewLabel, mBitmapBinarizeTypeForNewLabel, mBitmapThresholdForNewLabel);
                }
                // The pending new-label bitmap settings are cleared only after a positive answer.
                // Any other answer leaves them set until the next confirmation.
                mBitmapProviderForNewLabel = null;
                mBitmapBinarizeTypeForNewLabel = null;
                mBitmapThresholdForNewLabel = 0;
            }
        }
        else if (TextUtils.equals(tag, "Dialog_ConfirmCreateNewMixLength")) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Bundle args = getArguments();
                int labelSize = args.getInt("NumberOfLabels");
                createNewDocument(true, labelSize);
                // Removed after creation, so these arguments no longer request the mix-length
                // operation.
                args.remove("HomeOperation");
            }
        }
        else if (TextUtils.equals(tag, "Dialog_ConfirmOpenFile")) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                openDocument(mRendererListToOpen, false, false);
                // Cleared after use, so a later confirmation cannot reopen the same list.
                mRendererListToOpen = null;
            }
        }
        else if (TextUtils.equals(tag, "Dialog_ConfirmOpenPdf")) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                mPreviewController.setIsPdfLabel(true);
                setWaitVisibility(true);
                // The 100 ms delay lets the wait indicator be drawn before the PDF is opened and
                // rendered on this same main-thread handler.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ContentResolver resolver = getActivity().getContentResolver();

                        // PDFにはパスワードが設定されている可能性がある。
                        if (ContentUriBitmapProvider.HasPassword(resolver, mUri)) {
                            AlertDialogFragment dialog = new AlertDialogFragment();
                            dialog.setMessage(R.string.File_Error);
                            dialog.setPositiveButton(android.R.string.ok);
                            dialog.show(getActivity().getSupportFragmentManager(), "");
                            setWaitVisibility(false);
                            return;
                        }

                        ContentUriBitmapProvider tempBitmapProvider = new ContentUriBitmapProvider(resolver, mUri,"");
                        tempBitmapProvider.setPdfFlg(true);
                        if (tempBitmapProvider.create() != null) {
                            // mBitmapProvider keeps a clone, while the fragment receives the
                            // original temporary provider.
                            mBitmapProvider = tempBitmapProvider.clone();

                            PhotoFragment fragment = new PhotoFragment();
                            fragment.setBitmapProvider(tempBitmapProvider);
                            showPhotoFragmentSub(fragment);
                        }
                        else {
                            AlertDialogFragment dialog = new AlertDialogFragment();
                            dialog.setMessage(R.string.File_Error);
                            dialog.setPositiveButton(android.R.string.ok);
                            dialog.show(getActivity().getSupportFragmentManager(), "");
                        }
                        // The wait indicator is hidden on both the success and the error path.
                        setWaitVisibility(false);
                    }
                }, 100);
            }
        }
        else if (TextUtils.equals(tag, "Dialog_ConfirmMultiplePages")) {
            // Yes prints every page, and No prints only the active page. Cancel, the neutral
            // button, prints nothing.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                PrintFragment.performPrint(getParentFragmentManager(), getTapeInfo(), mLwPrint.getPrinterInformation(), getTag());
                mStatusViewController.setPrinting(true);
                // Records whether the status view was already visible before it is forced open for
                // printing.
                mIsStatusViewShown = mStatusViewController.isShowing();
                if (!mIsStatusViewShown) {
                    mStatusViewController.show(true);
                }
            }
            else if (which == DialogInterface.BUTTON_NEGATIVE) {
                PrintFragment.performPrint(getParentFragmentManager(), getTapeInfo(), mLwPrint.getPrinterInformation(), getTag(),
                        PrintFragment.TargetPageType.ActivePage, true);
                mStatusViewController.setPrinting(true);
                mIsStatusViewShown = mStatusViewController.isShowing();
                if (!mIsStatusViewShown) {
                    mStatusViewController.show(true);
                }
            }
        }
        else if (TextUtils.equals(tag, "Dialog_ConfirmOpenPCsv")) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // A blank document is created first, so the CSV settings screen starts from an
                // empty label. Unlike showFragment, this replaces the container content under the
                // named back-stack entry.
                createNewDocument(false);

                // CSVファイルの項目選択画面を表示する。
                Bundle args = new Bundle();
                args.putString("CSVFILENAME", mUri.toString());
                CsvSettingFragment newFragment = new CsvSettingFragment();
                newFragment.setArguments(args);
                newFragment.setCallbackTargetTag(getTag());

                getParentFragmentManager().beginTransaction()
                        .replace(R.id.view_root_container, newFragment, newFragment.getClass().getName())
                        .addToBackStack("CSVBackStack")
                        .commit();
            }
        }
    }

    /**
     * A null binarize type means the active image is a symbol, so the symbol picker opens.
     * Otherwise the photo picker opens.
     */
    public void showFragmentForImageContent() {
        if (mPreviewController == null) {
            return;
        }
        if (mPreviewController.getBinarizeType() == null) {
            SymbolFragment fragment = new SymbolFragment();
            fragment.setContentResourceId(R.layout.fragment_symbol);
            fragment.setHeaderLeftButtonType(FragmentBase.HeaderButtonType.Custom);
            fragment.setHeaderRightButtonType(FragmentBase.HeaderButtonType.None);
            fragment.setTitle(getString(R.string.Mark_Title));
            fragment.setCallbackTargetTag(getTag());
            showSymbolFragment(fragment);
        }
        else {
            showSelectPhotoFragment(MainActivity.DuplicationType.PHOTO);
        }
    }

    public void showPhotoFragmentSub(PhotoFragment fragment) {
        fragment.setTitle(getString(R.string.Binarization));
        fragment.setContentResourceId(R.layout.fragment_photo);
        fragment.setCallbackTargetTag(getTag());
        showFragment(fragment, MainActivity.DuplicationType.NORMAL);
    }

}
