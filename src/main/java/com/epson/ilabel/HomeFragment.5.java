package com.epson.ilabel;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.ToggleButton;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.epson.ilabel.common.AlertDialogFragment;
import com.epson.ilabel.common.FileManager;
import com.epson.ilabel.common.FontSettingDialog;
import com.epson.ilabel.common.PauseHandler;
import com.epson.ilabel.common.PrintFragment;
import com.epson.ilabel.common.PrintSettingsManager;
import com.epson.ilabel.common.status.AppLWPrint;
import com.epson.ilabel.common.status.PrinterStatusObserverAgent;
import com.epson.ilabel.common.status.PrinterStatusReceiver;
import com.epson.ilabel.csv.CsvLabelData;
import com.epson.ilabel.csv.CsvSettingFragment;
import com.epson.ilabel.draw.datasource.BitmapProvider;
import com.epson.ilabel.draw.datasource.ContentUriBitmapProvider;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.draw.renderer.content.BitmapRenderer;
import com.epson.ilabel.font.FontInfo;
import com.epson.ilabel.handwrite.HandWriteFragment;
import com.epson.ilabel.onlineservice.OnlineServiceBrowseFragment;
import com.epson.ilabel.onlineservice.OnlineServiceSaveFragment;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinterCallback;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class HomeFragment extends Fragment
    implements LWPrintDiscoverPrinterCallback, FragmentBackListener, PrintFragment.PrintEventListener,
               TextInputFragment.ChangeTextListener, TextInputFragment.SelectColumnListener,
               QRCodeFragment.ChangeQRCodeTextListener, LinearBarcodeFragment.ChangeLinearBarcodeListener,
               LinearBarcodeFragment.SelectColumnLinearBarcodeListener, OuterFrameFragment.ChangeOuterFrameListener,
               SymbolFragment.ChangeSymbolListener, ContactsFragment.SelectContactInfoListener,
               PhotoFragment.PhotoSettingListener, FileListFragment.FileSelectListener, HandWriteFragment.HandWriteListener,
               PrintSettingFragment.PrintSettingListener, SelectPrinterListFragment.SelectPrinterListener,
               TimestampFragment.Callback, AlertDialogFragment.OnAlertDialogResultListener,
               PrinterStatusReceiver.UpdateStatusListener, FontSettingDialog.Callback, FormListFragment.SelectFormInfoListener,
               OnlineServiceSaveFragment.Callback, OnlineServiceBrowseFragment.Callback, DataMatrixFragment.ChangeDataMatrixeTextListener,
               CsvSettingFragment.SelectCsvInfoListener, QRCodeFragment.SelectColumnQRCodeListener, DataMatrixFragment.SelectColumnDatamatrixListener
{
    /*
     * 変数
     */
    private Handler                 mHandler = new Handler(Looper.getMainLooper());

    // プレビュー
    protected Paint.Align     mPaintAlign      = null;
    protected boolean         mDirectionFlg	   = false;


    // フォント
    private List<FontInfo>          mFontList;

    // LWPrint
    private AppLWPrint              mLwPrint;
    private PrinterStatusObserverAgent mPrinterStatusAgent;
    private PrinterStatusReceiver   mPrinterStatusReceiver;

    // Activity
    FragmentActivity                mActivity = null;
    private boolean                 mSuppressesFragmentTransaction;

    /**
     * Defers dialogs that are requested while the fragment is paused.
     */
    private PauseHandler            mPauseHandler = new PauseHandler();

    // フラグ
    private boolean                 mEditFlag;
    private boolean                 mNeedsAutoSave;
    private String                  mCatalogCategoryName = "New Label";
    private String                  mCatalogFileName = "New Label";
    /**
     * A Boolean, so it must be assigned before onPause tests it.
     */
    private Boolean                 mIsPDFSaving;
    private boolean                 mIsPdfLabel = false;
    // 画像

    private BitmapProvider mBitmapProviderForNewLabel;
    /**
     * Holds the binarize settings for a new image label until the confirmation dialog returns.
     */
    private BitmapRenderer.BinarizeType mBitmapBinarizeTypeForNewLabel;
    private int mBitmapThresholdForNewLabel;

    // CSV
    private CsvLabelData mCsvData;

    // TapePreview
    private ContentUriBitmapProvider mBitmapProvider;

    private ToggleButton mButtonDirection;

    // Controller
    private StatusViewController mStatusViewController;
    private TapePreviewController mPreviewController;

    private PrintSettingsManager mPrintSettingManager;

    /**
     * Runs a document save off the main thread. The save itself runs on a new single-thread
     * executor, and onPostExecute is posted back to the main looper.
     */
    private class SaveAsyncRunnable implements Runnable {
        private String result;
        Handler handler = new Handler(Looper.getMainLooper());

        private Context context;
        public SaveAsyncRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run () {
            onPreExecute();
            result = doInBackground();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(result);
                }
            });
        }

        public void execute () {
            onPreExecute();
            Executors.newSingleThreadExecutor().submit(this);
        }

        String doInBackground() {
            // save Document
            FileSaveDocument(context);
            // Cleared only after the save returns, so a pause during the save still sees the
            // pending auto-save.
            mNeedsAutoSave = false;
            return null;
        }

        void onPostExecute(String strResult) { }

        void onPreExecute() { }
    }

    /**
     * onPause
     * Saves the edited document in the background if needed.
     */
    @Override
    public void onPause()
    {
        // ローカル変数宣言
        Context context;

        mPauseHandler.pause();

        // Status polling stops and the receiver is unregistered while paused. Both are started
        // again elsewhere.
        mPrinterStatusAgent.stop();
        mPrinterStatusReceiver.unregister(getActivity());

        // 編集終了
        if( (mEditFlag || mNeedsAutoSave) && !mIsPDFSaving ) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // The application context is passed so the background save does not hold a
                // reference to the activity.
                context = activity.getApplicationContext();
                (new SaveAsyncRunnable(context)).execute();
            }
        }
        ((MainActivity)mActivity).setStartDisplayFlg(0);

        super.onPause();
    }

    /**
     * Show photo selection.
     */
    private void showSelectPhotoFragment(MainActivity.DuplicationType duplicationType)
    {
        if(isDuplicationFragment(duplicationType)){
            return;
        }
        // mSuppressesFragmentTransaction debounces taps. It is set before a screen opens and
        // cleared 500 ms later on the main looper, so a second tap in that window is ignored.
        if(!mSuppressesFragmentTransaction) {
            mSuppressesFragmentTransaction = true;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Any image MIME type is accepted from the system content picker.
            intent.setType("image/*");
            activityResultLauncher.launch(intent);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSuppressesFragmentTransaction = false;
                }
            }, 500);
        }
    }

    /**
     * Show symbol fragment.
     */
    private void showSymbolFragment(Fragment symbolFragment)
    {
        if(isDuplicationFragment(MainActivity.DuplicationType.SYMBOL)){
            return;
        }
        if(symbolFragment == null){
            return;
        }
        if(!mSuppressesFragmentTransaction)
        {
            FragmentManager fManager = mActivity.getSupportFragmentManager();
            // Fragments are tagged with their class name, so an instance already added under that
            // tag is not added again.
            if(fManager.findFragmentByTag(symbolFragment.getClass().getName()) != null){
                return;
            }
            mSuppressesFragmentTransaction = true;

            // Symbol入力画面を表示
            FragmentTransaction  trans = mActivity.getSupportFragmentManager().beginTransaction();
            trans.add(R.id.view_root_container, symbolFragment, symbolFragment.getClass().getName());
            trans.addToBackStack(null);
            trans.commit();

            mHandler.postDelayed(new Runnable()
            {
                @Override public void run()
                {
                    mSuppressesFragmentTransaction = false;
                }
            }, 500);
        }
    }

    /**
     * Show contacts fragment.
     */
    private void showContactsFragment()
    {
        boolean hasPermission = (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
        if(hasPermission){
            // show addressBook
            showContactsFragmentSub();
        }else{
            if(!mSuppressesFragmentTransaction){
                // send request for permission
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},16);
                suppressTapEventTransiently();
            }
        }
    }

    /**
     * Blocks fragment transactions for 500 ms, the same window used by the other show methods.
     */
    private void suppressTapEventTransiently() {
        mSuppressesFragmentTransaction = true;
        mHandler.postDelayed(new Runnable(){
            @Override public void run() {
                mSuppressesFragmentTransaction = false;
            }}, 500);
    }

    /**
     * Show contacts fragment.
     */
    private void showContactsFragmentSub()
    {
        ContactsFragment fragment = new ContactsFragment();
        fragment.setContentResourceId(R.layout.fragment_contacts);
        fragment.setSourceIdentifier(getTag());
        fragment.setHeaderRightButtonType(FragmentBase.HeaderButtonType.Custom);

        // シングルタグ以外では一時的に編集禁止
        fragment.setCanEdit(!mPreviewController.canApplyContacts() || mPreviewController.isSingleLayout());
        fragment.setRetainsData(true);

        if(isDuplicationFragment(MainActivity.DuplicationType.NORMAL)){
            return;
        }

        if (!mSuppressesFragmentTransaction) {
            mSuppressesFragmentTransaction = true;

            fragment.setTitle(getString(R.string.Contact_Title));
            fragment.setCallbackTargetTag(getTag());

            FragmentManager manager = getParentFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.add(R.id.view_root_container, fragment, fragment.getClass().getName());
            trans.addToBackStack("ContacsBackStack");
            trans.commit();

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSuppressesFragmentTransaction = false;
                }
            }, 500);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // An empty result array means the request was cancelled, and nothing is shown. Otherwise
        // the contacts screen opens whether or not READ_CONTACTS was granted.
        if(requestCode == 16){
            if(grantResults == null){
                return;
            }
            if(grantResults.length < 1){
                return;
            }
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // show addressBook
                showContactsFragmentSub();
            }else{
                // show addressBook
                showContactsFragmentSub();
            }
        }
    }

    /**
     * Request making new document.
     */
    private void requestCreateNewDocument(boolean isMixLength)
    {
        requestCreateNewDocument(isMixLength, null, null, 0);
    }

    private void requestCreateNewDocument(BitmapProvider provider, BitmapRenderer.BinarizeType binarizeType, int binarizeThreshold) {
        requestCreateNewDocument(false, provider, binarizeType, binarizeThreshold);
    }

    private void requestCreateNewDocument(boolean isMixLength, BitmapProvider provider, BitmapRenderer.BinarizeType binarizeType, int binarizeThreshold)
    {
        if (mSuppressesFragmentTransaction) {
            return;
        }
        // Check whether the content is empty
        if (mPreviewController.isContentEmpty()) {
            // An empty label is replaced without asking. Without a bitmap provider the label count
            // is 1, or the "NumberOfLabels" argument for mix-length.
            if (provider == null) {
                int labelCount = 1;
                if(isMixLength){
                    labelCount = getArguments().getInt("NumberOfLabels");
                }
                createNewDocument(true, labelCount);
            } else {
                createNewDocument(provider, binarizeType, binarizeThreshold);
            }
            mBitmapProvider = null;
            return;
        }

        // Stays set until 500 ms after the dialog is shown, so a repeated tap cannot open a second
        // confirmation.
        mSuppressesFragmentTransaction = true;

        // Kept until the confirmation dialog returns. The dialog tag tells mix-length and normal
        // requests apart.
        mBitmapProviderForNewLabel = provider;
        mBitmapBinarizeTypeForNewLabel = binarizeType;
        mBitmapThresholdForNewLabel = binarizeThreshold;

        AlertDialogFragment dialogFragment = new AlertDialogFragment();
        dialogFragment.setMessage(R.string.Delete_Current_Label);
        dialogFragment.setPositiveButton(android.R.string.ok);
        dialogFragment.setNegativeButton(android.R.string.cancel);
        dialogFragment.setResultCallbackTargetTag(getTag());
        mPauseHandler.showDialog(getParentFragmentManager(),
                dialogFragment, isMixLength ? "Dialog_ConfirmCreateNewMixLength" : "Dialog_ConfirmCreateNew");

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSuppressesFragmentTransaction = false;
            }
        }, 500);
        // mBitmapProvider is cleared on both the direct and the confirmed path.
        mBitmapProvider = null;
    }

    /**
     * Request saving the doc.
     */
    private void requestSaveDocument()
    {
        if(mSuppressesFragmentTransaction){
            return;
        }
        mSuppressesFragmentTransaction = true;
        FileManager fManager = new FileManager(getActivity().getFilesDir(), mFontList, getActivity().getCacheDir());

        //Check file count.
        if(fManager.getFileCount(FileManager.FileType.Document) < 100){

            setWaitVisibility(true);

            // The 100 ms delay lets the wait indicator draw before the save runs on the main
            // thread.
            mHandler.postDelayed(new Runnable()
            {
                @Override public void run()
                {
                    FileManager.FileInfo fInfo = fManager.saveToFile(FileManager.FileType.Document, getTapeInfo());
                    setWaitVisibility(false);
                    String message;

                    if (fInfo != null) {
                        message = getString(R.string.Save_Success);
                        // After a successful save, an outstanding edit becomes a pending
                        // auto-save, so onPause still saves in the background even though
                        // mEditFlag is cleared.
                        if(mEditFlag)
                        {
                            mNeedsAutoSave = true;
                        }

                        mEditFlag = false;
                    } else {
                        message = getString(R.string.Save_error_message);
                    }

                    AlertDialogFragment dialogFragment = new AlertDialogFragment();
                    dialogFragment.setMessage(message);
                    dialogFragment.setPositiveButton(android.R.string.ok);
                    dialogFragment.setResultCallbackTargetTag(getTag());
                    mPauseHandler.showDialog(getParentFragmentManager(),
                            dialogFragment, "");

                    // The debounce flag set before the save is released only after the result
                    // dialog, so it covers the whole save.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSuppressesFragmentTransaction = false;
                        }
                    }, 500);
                }
            }, 100);

        } else {
            String message = getString(R.string.File_is_full);

            AlertDialogFragment dialogFragment = new AlertDialogFragment();
            dialogFragment.setMessage(message);
            dialogFragment.setPositiveButton(android.R.string.ok);
            dialogFragment.setResultCallbackTargetTag(getTag());
            mPauseHandler.showDialog(getParentFragmentManager(),
                    dialogFragment, "");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSuppressesFragmentTransaction = false;
                }
            }, 500);
        }
    }

    /**
     * Show catalog list fragment.
     */
    private void showCatalogFragment()
    {
        CatalogFragment fragment = new CatalogFragment();
        fragment.setPrinterInformation(mLwPrint.getPrinterInformation());
        fragment.setMinimumTapeWidth(mPreviewController.getMinimumTapeBreadthMM());
        fragment.setTapeRenderer(getCurrentRenderer());
        fragment.setContentResourceId(R.layout.fragment_form_list);
        fragment.setHeaderLeftButtonType(FragmentBase.HeaderButtonType.Custom);
        fragment.setHeaderRightButtonType(FragmentBase.HeaderButtonType.Custom);
        fragment.setCallbackTargetTag(getTag());
        fragment.setPrintEnabled(isPrintEnabled());

        // form fragmentが重複して開くのを抑止する
        showFragment(fragment, MainActivity.DuplicationType.MENU_FRAGMENT);
    }

    private void showLayoutFragment()
    {
        LayoutFragment fragment = new LayoutFragment();
        fragment.setPrinterInformation(mLwPrint.getPrinterInformation());
        fragment.setMinimumTapeWidth(mPreviewController.getMinimumTapeBreadthMM());
        fragment.setTapeRenderer(getCurrentRenderer());
        fragment.setContentResourceId(R.layout.fragment_form_list);
        fragment.setHeaderLeftButtonType(FragmentBase.HeaderButtonType.Custom);
        fragment.setHeaderRightButtonType(FragmentBase.HeaderButtonType.Custom);
        fragment.setCallbackTargetTag(getTag());
        fragment.setPrintEnabled(isPrintEnabled());

        // form fragmentが重複して開くのを抑止する
        showFragment(fragment, MainActivity.DuplicationType.MENU_FRAGMENT);
    }

    private void showTimestampFragment()
    {
        TimestampFragment fragment = new TimestampFragment();
        fragment.setPrinterInformation(mLwPrint.getPrinterInformation());
        fragment.setInitialPrinterStatus(mStatusViewController.getLastStatus());
        fragment.setShowsToolbar(false);
        fragment.setCallbackTargetTag(getTag());
        showFragment(fragment, MainActivity.DuplicationType.MENU_FRAGMENT);
    }

    /**
     * Show file list fragment.
     */
    private void showFileFragment()
    {
        FileListFragment fragment = new FileListFragment();
        fragment.setContentResourceId(R.layout.fragment_file_list);
        fragment.setHeaderRightButtonType(FragmentBase.HeaderButtonType.Custom);
        fragment.setFileType(FileManager.FileType.Document);
        fragment.setCallbackTargetTag(getTag());

        showFragment(fragment, MainActivity.DuplicationType.MENU_FRAGMENT);
    }

    /**
     * Show history list fragment.
     */
    private void showHistoryFragment()
    {
        FileListFragment fragment = new FileListFragment();
        fragment.setContentResourceId(R.layout.fragment_file_list);
        fragment.setHeaderRightButtonType(FragmentBase.HeaderButtonType.Custom);
        fragment.setFileType(FileManager.FileType.History);
        fragment.setCallbackTargetTag(getTag());

        showFragment(fragment, MainActivity.DuplicationType.MENU_FRAGMENT);
    }

    private void reDisplayDocument(View view){
        updateContentButtonStates();

        // setAlign
        if(mPaintAlign != null){
            // Defaults to the left button. An alignment other than left, center or right still
            // checks left.
            RadioButton align = view.findViewById(R.id.button_align_left);

            if(mPaintAlign == Paint.Align.LEFT) {
                align = view.findViewById(R.id.button_align_left);
            }else if(mPaintAlign == Paint.Align.CENTER) {
                align = view.findViewById(R.id.button_align_center);
            }else if(mPaintAlign == Paint.Align.RIGHT) {
                align = view.findViewById(R.id.button_align_right);
            }

            if(align!=null) {
                align.setChecked(true);
            }
        }

        // setDirectionFlg
        mButtonDirection.setChecked(mDirectionFlg);
    }

    private void createDocument(View view)
    {
        // When dashboardOperation() returns true, no document is loaded.
        if(dashboardOperation()){
            return;
        }

        if(getActivity() == null){
            return;
        }

        setWaitVisibility(true);

        // The 100 ms delay lets the wait indicator appear before the document is loaded on the
        // main thread.
        mHandler.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                // create Label
                createLoadDocument();
                // Runs after the load, so the loaded document is in place before the dashboard
                // operation.
                dashboardOperationWithConfirmation();
                setWaitVisibility(false);
            }
        }, 100);
    }

    private boolean createLoadDocument(){
        boolean loadResult = FileLoadDocument();
        updateToolbarButtonStates();
        updateContentButtonStates();
        updateTapeSize();
        updatePageControl();
        return loadResult;
    }

    /**
     * Make new document.
     */
    private void createNewDocument(boolean isShowTextInputFragment, int labelCount)
    {
        createNewDocument(isShowTextInputFragment, labelCount, null, null, 0);
    }

    private void createNewDocument(BitmapProvider provider, BitmapRenderer.BinarizeType binarizeType, int binarizeThreshold)
    {
        createNewDocument(false, 1, provider, binarizeType, binarizeThreshold);
    }

    private void createNewDocument(boolean isShowTextInputFragment, int labelCount, BitmapProvider provider, BitmapRenderer.BinarizeType binarizeType, int binarizeThreshold)
    {
        // Cleared first, so an early return below still leaves the fragment out of PDF-label mode.
        mIsPdfLabel = false;
        if(getActivity() == null){
            return;
        }
        mCsvData = null;
        mPreviewController.setIsCSV(false);
        mPreviewController.setIsPdfLabel(false);

        // Any label count other than 1 marks the renderers as mix-length.
        Boolean isMixlength = labelCount != 1;

        List<TapeRenderer> renderers = new ArrayList<>();
        int tapeBreadth = mPrintSettingManager.getTapeBreadth();
        for (int i = 0; i < labelCount; i++) {
            TapeRenderer renderer = TapeRenderer.createSingleLayoutTapeRenderer(getActivity(), tapeBreadth);
            renderer.setIsMixlength(isMixlength);
            if (renderer != null) {
                renderers.add(renderer);
            }
        }
        // If no renderer was created, the previous preview state is left unchanged.
        if (renderers.size() == 0) {
            return;
        }
        mPreviewController.setRendererList(renderers);

        // The preview resolution is only set once a printer model name is known.
        if(!TextUtils.isEmpty(mLwPrint.getModelName())){
            mPreviewController.setResolution(getResolutionForPreview());
        }

        updateContentButtonStates();

        // setMargin
        boolean useMinimumMargin = (mPrintSettingManager.getMargin() == PrintSettingsManager.Margin.Minimum);
        mPreviewController.setMarginsMinimum(useMinimumMargin);

        @SuppressWarnings("ConstantConditions")
        SingleLayoutRenderer contentRenderer = (SingleLayoutRenderer)renderers.get(0).getFrameRenderer().getContentRenderer();
        mPreviewController.setSelectedContentID(contentRenderer.getActiveTextFrameRenderer().getContentID());

        // A PDF source creates one label per page
        if(provider != null && mBitmapProvider != null) {
            int pdfPageCnt = mBitmapProvider.getPdfPageCount();
            if( mBitmapProvider.getPdfFlg() ) {
                mIsPdfLabel = true;
                mPreviewController.setIsPdfLabel(true);
                createNewDocument(false, pdfPageCnt);
            }
        }

        if (provider != null) {
            mPreviewController.applyBitmapProvider(provider);
        }
        if (binarizeType != null) {
            mPreviewController.applyBinarizeSetting(binarizeType, binarizeThreshold);
        }
        updateContentButtonStates();

        if (isShowTextInputFragment) {
            // A transaction committed after the state was saved throws IllegalStateException. In
            // that case the activity is closed.
            try {
                showTextInputFragment("", MainActivity.DuplicationType.MENU_FRAGMENT);
            } catch (IllegalStateException e) {
                mActivity.finish();
            }
        }

        mEditFlag = false;
        mNeedsAutoSave = true;
        // For example, labelCount 3 gives the category "Mix-Length" and the file name "3". A
        // single label uses "New Label" for both.
        if (labelCount == 1) {
            mCatalogCategoryName = "New Label";
            mCatalogFileName = "New Label";
        } else {
            mCatalogCategoryName = "Mix-Length";
            mCatalogFileName = String.valueOf(labelCount);
        }
        mIsPdfLabel = false;
        // The mix-length mode of the preview is derived from the category name set just above.
        mPreviewController.setIsMixLength(TextUtils.equals(mCatalogCategoryName, "Mix-Length"));
        mPreviewController.setIsPdfLabel(mIsPdfLabel);


        updateTapeSize();
        updateToolbarButtonStates();
        updatePositionButtons();
        updatePageControl();
        updateContentButtonStates();

        // The new document replaces any form or file passed in the arguments, so those keys are
        // removed from the bundle.
        Bundle extra = getArguments();

        if(extra.containsKey("FormInfo"))
        {
            extra.remove("FormInfo");
        }
        if(extra.containsKey("FileInfo"))
        {
            extra.remove("FileInfo");
        }
    }

    private void createNewDocument(boolean isShowTextInputFragment)
    {
        int labelCount = 1;
        createNewDocument(isShowTextInputFragment, labelCount);
    }

    /**
     * Returns true when there is no context at all. Otherwise it returns true only when the
     * preview has at least one renderer.
     */
    private boolean checkDocument(Context context) {

        Context tContext = context;
        if (tContext == null) {
            tContext = getActivity();
            if(tContext == null) return true;
        }

        boolean result = false;
        List<TapeRenderer> rendererList = mPreviewController.getRendererList();
        if (rendererList != null) {
            if(rendererList.size() > 0) result = true;
        }
        return result;
    }

}
