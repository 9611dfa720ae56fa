package com.epson.ilabel;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import com.epson.ilabel.common.AlertDialogFragment;
import com.epson.ilabel.common.FileManager;
import com.epson.ilabel.common.FontSettingDialog;
import com.epson.ilabel.common.PauseHandler;
import com.epson.ilabel.common.PrintFragment;
import com.epson.ilabel.common.TapeInfo;
import com.epson.ilabel.common.Utils;
import com.epson.ilabel.common.status.AppLWPrint;
import com.epson.ilabel.common.status.PrinterStatusObserverAgent;
import com.epson.ilabel.common.status.PrinterStatusReceiver;
import com.epson.ilabel.csv.CsvLabelData;
import com.epson.ilabel.csv.CsvLabelItem;
import com.epson.ilabel.csv.CsvSettingFragment;
import com.epson.ilabel.csv.CsvSourceListFragment;
import com.epson.ilabel.csv.CsvTerm;
import com.epson.ilabel.draw.datasource.FileBitmapProvider;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.font.FontInfo;
import com.epson.ilabel.font.FontManager;
import com.epson.ilabel.handwrite.HandWriteFragment;
import com.epson.ilabel.onlineservice.OnlineServiceBrowseFragment;
import com.epson.ilabel.onlineservice.OnlineServiceSaveFragment;
import com.epson.lwprint.sdk.LWPrintBarcode;
import com.epson.lwprint.sdk.LWPrintDataMatrix;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinter;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinterCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeFragment extends Fragment implements OnlineServiceBrowseFragment.Callback, LWPrintDiscoverPrinterCallback, FragmentBackListener, PrintFragment.PrintEventListener, TextInputFragment.ChangeTextListener, TextInputFragment.SelectColumnListener, QRCodeFragment.ChangeQRCodeTextListener, LinearBarcodeFragment.ChangeLinearBarcodeListener, LinearBarcodeFragment.SelectColumnLinearBarcodeListener, OuterFrameFragment.ChangeOuterFrameListener, SymbolFragment.ChangeSymbolListener, ContactsFragment.SelectContactInfoListener, PhotoFragment.PhotoSettingListener, FileListFragment.FileSelectListener, HandWriteFragment.HandWriteListener, PrintSettingFragment.PrintSettingListener, SelectPrinterListFragment.SelectPrinterListener, TimestampFragment.Callback, AlertDialogFragment.OnAlertDialogResultListener, PrinterStatusReceiver.UpdateStatusListener, FontSettingDialog.Callback, FormListFragment.SelectFormInfoListener, OnlineServiceSaveFragment.Callback, DataMatrixFragment.ChangeDataMatrixeTextListener, CsvSettingFragment.SelectCsvInfoListener, QRCodeFragment.SelectColumnQRCodeListener, DataMatrixFragment.SelectColumnDatamatrixListener {

    /**
     * Bound to the main looper, so the delayed resets of mSuppressesFragmentTransaction run on the
     * UI thread.
     */
    private Handler mHandler = new android.os.Handler(Looper.getMainLooper());
    FragmentActivity mActivity = null;
    private AppLWPrint mLwPrint;
    private TapePreviewController mPreviewController;
    private boolean mNeedsAutoSave;
    private boolean mFetchingTapeWidth;
    private boolean mEditFlag;
    /**
     * Set while a fragment transaction or printer job is in flight and cleared 500 ms later. While
     * it is set, showCsvSettingFragment returns without doing anything.
     */
    private boolean mSuppressesFragmentTransaction;
    MainActivity.DuplicationType mRefreshDuplicationType;
    private View mLayoutLoading;
    private View mLayoutProgress;
    private List<View> mPageViews;

    private PauseHandler mPauseHandler = new PauseHandler();
    private PrinterStatusObserverAgent mPrinterStatusAgent;
    /**
     * Both names default to "New Label", with a space, until a catalog entry is chosen.
     */
    private String mCatalogCategoryName = "New Label";
    private String mCatalogFileName = "New Label";
    private boolean mIsPdfLabel = false;
    private CsvLabelData mCsvData;


    /**
     * Runs the start-up action in the "HomeOperation" argument. Returns true when the action is
     * recognised and false otherwise, never null.
     */
    private Boolean dashboardOperationWithConfirmation() {
        String operation = getArguments().getString("HomeOperation");
        boolean isRetained = true;
        if (TextUtils.equals(operation, "NewLabel")) {
            requestCreateNewDocument(false);
        } else if (TextUtils.equals(operation, "MixLength")) {
            requestCreateNewDocument(true);
        } else if (TextUtils.equals(operation, "ExternalUri")) {
            Uri fileUri = Uri.parse(getArguments().getString("FileUri"));
            // Confirmation is needed only when the preview already has content. An empty preview
            // is replaced by a fresh document before the file opens.
            boolean isShowCraetionConfirmation = !mPreviewController.isContentEmpty();
            if (!isShowCraetionConfirmation) {
                createNewDocument(false);
            }
            openUri(fileUri, isShowCraetionConfirmation);
            // The key is removed so the same Uri is not opened again the next time this runs.
            getArguments().remove("HomeOperation");
        } else if (TextUtils.equals(operation, "OnlineService")) {
            boolean isShowCraetionConfirmation = !mPreviewController.isContentEmpty();
            if (!isShowCraetionConfirmation) {
                createNewDocument(false);
            }
            String documentPath = getArguments().getString("DocumentPath");
            String imagePath = getArguments().getString("ImagePath");
            if (!TextUtils.isEmpty(documentPath)) {
                openUri(Uri.fromFile(new File(documentPath)), isShowCraetionConfirmation);
                getArguments().remove("HomeOperation");
            } else if (!TextUtils.isEmpty(imagePath)) {
                FileBitmapProvider provider = new FileBitmapProvider(imagePath);
                // The image is decoded before the photo editor opens. If decoding fails, a
                // File_Error dialog is shown instead.
                if (provider.create() != null) {
                    PhotoFragment fragment = new PhotoFragment();
                    fragment.setBitmapProvider(provider);
                    showPhotoFragmentSub(fragment);
                } else {
                    AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                    alertDialogFragment.setMessage(R.string.File_Error);
                    alertDialogFragment.setPositiveButton(android.R.string.ok);
                    alertDialogFragment.show(getParentFragmentManager(), "");
                }
            }
        } else {
            isRetained = false;
        }

        return isRetained;
    }

    private TapeInfo getTapeInfo() {
        List<TapeRenderer> tapeRenderers = mPreviewController.getRendererList();
        int startPage = mPreviewController.getCurrentIndex();
        boolean isMixlengthPreview = TextUtils.equals(mCatalogCategoryName, "Mix-Length");
        boolean isPdfLabel = mIsPdfLabel;
        TapeInfo tapeInfo;
        // For Mix-Length the page text is the page count, so three renderers give "3". Otherwise
        // the page text is the catalog file name.
        String pageText = isMixlengthPreview ? String.valueOf(tapeRenderers.size()) : mCatalogFileName;

        tapeInfo = new TapeInfo(tapeRenderers, startPage, mCatalogCategoryName, pageText,
                isMixlengthPreview, (mCsvData != null || mPreviewController.isCSV()) , isPdfLabel);
        return tapeInfo;
    }

    /**
     * Method to get suitable Resolution for creating Preview image file.
     *
     * @return (int) Resolution for image file.
     */
    private int getResolutionForPreview() {
        return mLwPrint.getResolution();
    }


    /**
     * Opens the CSV source list on top of the root container. mSuppressesFragmentTransaction
     * blocks another open until 500 ms after this commit, so a double tap cannot stack two lists.
     */
    private void showCsvSettingFragment() {
        CsvSourceListFragment csvsourcelistFragment = new CsvSourceListFragment();
        csvsourcelistFragment.setContentResourceId(R.layout.fragment_csv_source_list);
        String tag = getTag();
        if (isDuplicationFragment(MainActivity.DuplicationType.NORMAL)) {
            return;
        }
        if (mSuppressesFragmentTransaction) {
            return;
        }
        mSuppressesFragmentTransaction = true;

        // The list finds this fragment by its tag to deliver onSelectCsvInfo.
        csvsourcelistFragment.setCallbackTargetTag(getTag());

        FragmentTransaction tx = getParentFragmentManager().beginTransaction();
        tx.add(R.id.view_root_container, csvsourcelistFragment, csvsourcelistFragment.getClass().getName());
        // Back pops the list again. The name "CSVBackStack" lets the list be popped by name.
        tx.addToBackStack("CSVBackStack");
        tx.commit();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSuppressesFragmentTransaction = false;
            }
        }, 500);
    }


    @Override
    public void onSelectCsvInfo(CsvLabelData csvLabelData) {
        int resetCount=0;
        // A null selection or one with zero CSV rows is ignored, and the current CSV stays in
        // place.
        if(csvLabelData!=null && csvLabelData.getCsv().size()!=0) {
            mEditFlag = true;
            // When a CSV was already loaded, its file name, terms, row and column counts, and
            // column mappings are carried into the new data. The terms and value lists are copied,
            // so the new data shares no list objects with the old one.
            if( mCsvData != null ) {
                csvLabelData.setOldFileName(mCsvData.getFileName());
                CsvTerm old_terms = mCsvData.getTerms();
                CsvTerm new_terms = new CsvTerm(old_terms.isHeader(), old_terms.getStartRow(), old_terms.getRows(), old_terms.getDelimitor());
                csvLabelData.setOldTerms(new_terms);
                csvLabelData.setOldReadRows(mCsvData.getCsv().size());
                csvLabelData.setOldReadCols(mCsvData.getCsv_h().size());
                Map<String,CsvLabelItem> oldLabels = new HashMap<String,CsvLabelItem>();
                String keys[]= mCsvData.getLabelItems().keySet().toArray(new String[0]);
                for( String key: keys ){
                    CsvLabelItem labelitem = mCsvData.getLabelItems().get(key);
                    List<String> new_list = new ArrayList<>();
                    for( String value: labelitem.getValues()){
                        new_list.add( value);
                    }
                    CsvLabelItem new_labelitem = new CsvLabelItem(labelitem.getColnum(),labelitem.getColname(), new_list);
                    oldLabels.put(key, new_labelitem);
                }
                csvLabelData.setLabelItems(oldLabels);
            }
            mCsvData=csvLabelData;

            // if Newlabel then assign new id to 0 column
            String newid="";
            // Column 0 is bound to "CTID-1" only when the category is exactly "NewLabel".
            // Otherwise addLabelItem gets an empty id.
            if(mCatalogCategoryName.equals("NewLabel")) {
                newid="CTID-1";
            }
            csvLabelData.addLabelItem(resetCount, newid);

            // The selection is read before the labels are applied and restored afterwards, so the
            // same content stays selected.
            String selectedId = mPreviewController.getSelectedContentID();
            mPreviewController.applyCsvLabels( mCsvData, newid);
            mPreviewController.setIsCSV(true);
            mPreviewController.setSelectedsContentID(selectedId);
            mPreviewController.getSelectedContentIDs();

            updateTapeSize();
            updateToolbarButtonStates();
            updateContentButtonStates();
            updatePageControl();
            mEditFlag = true;
        }
    }


    @Override
    public void onSelectColumn(String targetID, int colnum, int position) {
        if (mCsvData != null && mCsvData.getCsv().size() != 0) {
            // addLabelItem must run before the lookup below, because the lookup reads the entry it
            // creates for targetID.
            mCsvData.addLabelItem(colnum, targetID);

            //get data list from Hashmap
            List<String> applycsv = mCsvData.getLabelItems().get(targetID).getValues();

            mPreviewController.applyCsvText(applycsv, targetID, colnum);

            updateTapeSize();
            updateToolbarButtonStates();
            updateContentButtonStates();
            updatePageControl();
            mEditFlag = true;
        }
    }

    @Override
    public void onBarcodeSelectColumn(int colnum, int position, LWPrintBarcode.Type type, boolean humanreadable, boolean ischecked) {
        // If the barcode type list is still showing, it is popped first, so the editor underneath
        // is visible when the column is applied.
        if(getParentFragmentManager().findFragmentByTag(BarcodeTypeListFragment.class.getName())!=null) {
            getParentFragmentManager().popBackStack();
        }

        if (mCsvData != null && mCsvData.getCsv().size() != 0) {
            String selectedId = "";
            // In a single layout the target is always "CTID-3", whatever is selected. In other
            // layouts it is the selected content.
            if (!mPreviewController.isSingleLayout()) {
                selectedId = mPreviewController.getSelectedContentID();
            }else{
                selectedId = "CTID-3";
            }
            // With no selected content, nothing is bound, but the toolbar, buttons and page
            // control are still refreshed.
            if (selectedId != null) {
                mCsvData.addLabelItem(colnum, selectedId);
                List<String> applycsv = mCsvData.getLabelItems().get(selectedId).getValues();
                mPreviewController.applyCsvBarcode(applycsv, type, humanreadable, ischecked, selectedId, colnum);
            }

            updateTapeSize();
            updateToolbarButtonStates();
            updateContentButtonStates();
            updatePositionButtons();
            updatePageControl();
            mEditFlag = true;
        }
    }

    @Override
    public void onQrCodeSelectColumn(int colnum, int position) {
        if(getParentFragmentManager().findFragmentByTag(BarcodeTypeListFragment.class.getName())!=null) {
            getParentFragmentManager().popBackStack();
		}
        if (mCsvData != null && mCsvData.getCsv().size() != 0) {
            String selectedId = "";
            if (!mPreviewController.isSingleLayout()) {
                selectedId = mPreviewController.getSelectedContentID();
            }else{
                selectedId = "CTID-3";
            }
            // addLabelItem runs before the lookup, which reads the entry it creates for
            // selectedId.
            mCsvData.addLabelItem(colnum, selectedId);
            List<String> applycsv = mCsvData.getLabelItems().get(selectedId).getValues();
            mPreviewController.applyCsvQRCode(applycsv, selectedId, colnum);

            updateTapeSize();
            updateToolbarButtonStates();
            updateContentButtonStates();
            updatePositionButtons();
            updatePageControl();
            mEditFlag = true;
        }
    }

    @Override
    public void onDatamatrixSelectColumn(int colnum, int position, LWPrintDataMatrix.ShapeType shape, LWPrintDataMatrix.PrefixType prefix) {
        if(getParentFragmentManager().findFragmentByTag(BarcodeTypeListFragment.class.getName())!=null) {
            getParentFragmentManager().popBackStack();
        }
        if (mCsvData != null && mCsvData.getCsv().size() != 0) {
            String selectedId = "";
            if (!mPreviewController.isSingleLayout()) {
                selectedId = mPreviewController.getSelectedContentID();
            }else{
                selectedId = "CTID-3";
            }
            // addLabelItem runs before the lookup, which reads the entry it creates for
            // selectedId.
            mCsvData.addLabelItem(colnum, selectedId);
            List<String> applycsv = mCsvData.getLabelItems().get(selectedId).getValues();
            mPreviewController.applyCsvDatamatrix(applycsv, shape, prefix, selectedId, colnum);

            updateTapeSize();
            updateToolbarButtonStates();
            updateContentButtonStates();
            updatePositionButtons();
            updatePageControl();
            mEditFlag = true;
        }
    }

    private class ContentPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is the match.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mPageViews.get(position);
            container.addView(view);
            // The third page gets updatePositionButtons each time it is attached, so it reflects
            // the current selection.
            if (position == 2) {
                updatePositionButtons();
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }


    @Override
    public void onRemovePrinter(LWPrintDiscoverPrinter printer, Map<String, String> statusMap) {
        // Nothing to do.
    }

    private boolean isDuplicationFragment(MainActivity.DuplicationType type) {
        return false;
    }

    private void setWaitVisibility(boolean isShow) {
        if (!isShow) {
            mLayoutLoading.setVisibility(View.GONE);
            mLayoutProgress.setVisibility(View.GONE);

        } else {
            // PDF labels use the loading layout and all other labels use the progress layout.
            // Hiding clears both.
            if (mPreviewController.isPdfLabel()) {
                mLayoutLoading.setVisibility(View.VISIBLE);
            } else {
                mLayoutProgress.setVisibility(View.VISIBLE);
            }
        }
    }


    private class RefreshStatusAsyncRunnable implements Runnable {

        Handler handler = new Handler(Looper.getMainLooper());
        private Map<String, Integer> result;

        public RefreshStatusAsyncRunnable() {
        }

        public void run() {

            onPreExecute();
            result = doInBackground();

            // doInBackground runs on the executor thread. The result is posted to the main looper
            // so that onPostExecute touches views only on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(result);
                }
            });
        }

        /**
         * This runs onPreExecute on the calling thread, and run() calls it again on the worker
         * thread. Anything added to onPreExecute therefore runs twice, once off the main thread.
         */
        public void execute() {
            onPreExecute();
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(this);
        }

        void onPreExecute() {
        }

        Map<String, Integer> doInBackground() {
            // With no printer connection the result is null, and onPostExecute returns early on
            // the same check.
            if (mLwPrint == null) return null;
            return mLwPrint.fetchPrinterStatus();
        }

        void onPostExecute(Map<String, Integer> result) {
            if (mLwPrint == null) {
                return;
            }
            mPrinterStatusAgent.notifyPrinterStatus(result);
            boolean isOfflineMode = Utils.isCutLabel(result);
            int errorCode = mLwPrint.getDeviceErrorFromStatus(result);
            // A non-null but empty status map counts as a failure even if getDeviceErrorFromStatus
            // returned 0. A null result does not take this path.
            if (result != null && result.size() == 0) { // an empty status is treated as an error
                errorCode = -16;
            }
            if (errorCode != 0 || isOfflineMode) {
                AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                alertDialogFragment.setTitle(R.string.Failed_to_get_tape_width_Title);
                alertDialogFragment.setMessage(R.string.Failed_to_get_tape_width_Message);
                alertDialogFragment.setPositiveButton(android.R.string.ok);
                mPauseHandler.showDialog(getParentFragmentManager(), alertDialogFragment, "");
            }
            // The tape width is still applied after the failure dialog has been queued. The dialog
            // does not stop the preview update.
            int widthMillimeter = Utils.getTapeWidthMM(mLwPrint.getTapeWidthFromStatus(result));
            updateTapeBreadth(widthMillimeter, true);
            updateRefreshButtonStatus();
            mFetchingTapeWidth = false;
            updateRefreshButtonStatus();
            mLayoutProgress.setVisibility(View.GONE);
            // Clears the transaction guard 500 ms after the refresh finishes. A second tap inside
            // that window is ignored.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSuppressesFragmentTransaction = false;
                }
            }, 500);
        } // onPostExecute
    }  // inner class


    private class SaveAsyncRunnable implements Runnable {
        Handler handler = new Handler(Looper.getMainLooper());
        private String result;
        private Context context;

        public SaveAsyncRunnable(Context context) {
            this.context = context;
        }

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
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(this);
        }

        void onPreExecute() {
        }

        String doInBackground() {
            // The document is saved on the executor thread, and mNeedsAutoSave is cleared from
            // that thread after the save.
            FileSaveDocument(context);
            mNeedsAutoSave = false;

            return null;
        }

        void onPostExecute(String result) {
        }
    }

    private List<FontInfo> mFontList;

    private class SendMailAsyncRunnable implements Runnable {
        Handler handler = new Handler(Looper.getMainLooper());
        private String result;
        private Boolean sendMail;

        public SendMailAsyncRunnable(Boolean sendMail) {
            this.sendMail = sendMail;
        }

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
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(this);
        }

        void onPreExecute() {
        }

        String doInBackground() {
            // The font list is loaded from cache once and kept in mFontList for later sends.
            if (mFontList == null) {
                FontManager fontManager = new FontManager(mActivity);
                mFontList = fontManager.getFontListFromCache();
            }

            FileManager fileus = new FileManager(mActivity.getCacheDir(), mFontList,mActivity.getCacheDir());
            // The mail file is written to the cache directory. getTapeInfo reads the preview
            // controller from this worker thread.
            return fileus.saveToFileMail(FileManager.FileType.Document, getTapeInfo()).filePath;
        }

        void onPostExecute(String result) {
            // The saved file path goes to the mail activity on the main thread, and then the
            // progress view is hidden.
            Utils.startMailActivity(getActivity(), result, Utils.OriginalFileType.SEND_MAIL_FILE, sendMail);
            mLayoutProgress.setVisibility(View.GONE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSuppressesFragmentTransaction = false;
                }
            }, 500);
        }
    }

    private class RefreshProcSubAsyncRunnable implements Runnable {
        Handler handler = new Handler(Looper.getMainLooper());
        private Map<String, Integer> result;

        public RefreshProcSubAsyncRunnable() {
        }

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
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(this);
        }

        void onPreExecute() {
        }

        Map<String, Integer> doInBackground() {
            if (mLwPrint == null) return null;
            return mLwPrint.fetchPrinterStatus();
        }


        void onPostExecute(Map<String, Integer> result) {
            mPrinterStatusAgent.notifyPrinterStatus(result);
            int widthMillimeter = Utils.getTapeWidthMM(mLwPrint.getTapeWidthFromStatus(result));
            updateTapeBreadth(widthMillimeter, false);
            updateRefreshButtonStatus();
            mFetchingTapeWidth = false;
            updateRefreshButtonStatus();
            mLayoutProgress.setVisibility(View.GONE);
            // The guard is cleared only for the NORMAL duplication type. For any other type the
            // flag stays set after this refresh.
            if(mRefreshDuplicationType == MainActivity.DuplicationType.NORMAL) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSuppressesFragmentTransaction = false;
                    }
                }, 500);
            }
        } // onPostExecute
    }  // inner class
}
