package com.epson.ilabel;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.epson.ilabel.common.AlertDialogFragment;
import com.epson.ilabel.common.FileManager;
import com.epson.ilabel.common.FontSettingDialog;
import com.epson.ilabel.common.FormInfo;
import com.epson.ilabel.common.PauseHandler;
import com.epson.ilabel.common.PrintFragment;
import com.epson.ilabel.common.PrintSettingsManager;
import com.epson.ilabel.common.Utils;
import com.epson.ilabel.common.status.AppLWPrint;
import com.epson.ilabel.common.status.PrinterStatusObserverAgent;
import com.epson.ilabel.common.status.PrinterStatusReceiver;
import com.epson.ilabel.csv.CsvSettingFragment;
import com.epson.ilabel.draw.datasource.AssetBitmapProvider;
import com.epson.ilabel.draw.datasource.BitmapProvider;
import com.epson.ilabel.draw.datasource.ContentUriBitmapProvider;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.draw.renderer.content.BitmapRenderer;
import com.epson.ilabel.handwrite.HandWriteFragment;
import com.epson.ilabel.onlineservice.OnlineServiceBrowseFragment;
import com.epson.ilabel.onlineservice.OnlineServiceSaveFragment;
import com.epson.lwprint.sdk.LWPrintBarcode;
import com.epson.lwprint.sdk.LWPrintDataMatrix;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinter;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinterCallback;
import com.epson.lwprint.sdk.LWPrintForApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class HomeFragment extends Fragment
        implements LWPrintDiscoverPrinterCallback,
        FragmentBackListener,
        PrintFragment.PrintEventListener,
        TextInputFragment.ChangeTextListener,
        TextInputFragment.SelectColumnListener,
        QRCodeFragment.ChangeQRCodeTextListener,
        LinearBarcodeFragment.ChangeLinearBarcodeListener,
        LinearBarcodeFragment.SelectColumnLinearBarcodeListener,
        OuterFrameFragment.ChangeOuterFrameListener,
        SymbolFragment.ChangeSymbolListener,
        ContactsFragment.SelectContactInfoListener,
        PhotoFragment.PhotoSettingListener,
        FileListFragment.FileSelectListener,
        HandWriteFragment.HandWriteListener,
        PrintSettingFragment.PrintSettingListener,
        SelectPrinterListFragment.SelectPrinterListener,
        TimestampFragment.Callback,
        AlertDialogFragment.OnAlertDialogResultListener,
        PrinterStatusReceiver.UpdateStatusListener,
        FontSettingDialog.Callback,
        FormListFragment.SelectFormInfoListener,
        OnlineServiceSaveFragment.Callback ,
        OnlineServiceBrowseFragment.Callback,
        DataMatrixFragment.ChangeDataMatrixeTextListener,
        CsvSettingFragment.SelectCsvInfoListener,
        QRCodeFragment.SelectColumnQRCodeListener,
        DataMatrixFragment.SelectColumnDatamatrixListener{


    private Handler mHandler = new Handler(Looper.getMainLooper());
    private ToggleButton mButtonDirection;


    private StatusViewController mStatusViewController;
    protected ToggleButton mStatusButton;
    private PrinterStatusObserverAgent mPrinterStatusAgent;
    private long mLastStatusUpdateTime;
    private boolean mIsStatusViewShown;

    private AppLWPrint mLwPrint;
    private TapePreviewController mPreviewController;

    private PrintSettingsManager mPrintSettingManager;


    private ContentUriBitmapProvider mBitmapProvider;
    public static Map<String, String> initialPrinterInfo;

    private List<TapeRenderer> mRendererListToOpen;

    private String mDisplayName;
    private Map<String, String> mPrinterInfo = null;
    private PauseHandler mPauseHandler = new PauseHandler();

    private boolean mEditFlag;
    private String mCatalogCategoryName = "New Label";
    private String mCatalogFileName = "New Label";
    private boolean mNeedsAutoSave;

    /**
     * Caps the printer-status threads started by onFindPrinter at 20 running at once; the fair
     * flag makes waiting threads acquire in arrival order.
     */
    private final Semaphore semaphore = new Semaphore(20, true);
    private boolean mIsPdfLabel = false;
    private Uri mUri = null;


    /**
     * Discovery can report several printers. Each report gets its own thread that fetches the
     * printer's status off the main thread, and the result is applied on the main thread through
     * mHandler.
     */
    @Override
    public void onFindPrinter(final LWPrintDiscoverPrinter printer, final Map<String, String> info) {
        mStatusViewController.setDiscovering(false);

        // Information at onFindPrinter() is higher priority.
        new Thread() {
            @Override
            public void run() {
                try {
                    semaphore.acquire();

                    String modelName1 = Utils.getDisplayModelName(mLwPrint.getModelName());
                    final LWPrintForApp printer2 = new LWPrintForApp(getActivity());
                    printer2.setPrinterInformation(info);
                    String modelName2 = Utils.getDisplayModelName(printer2.getModelName());

                    // Keeps the current printer unless its last status gives error -16, no model
                    // is set yet, or Utils.isHighPriority ranks the found model above it.
                    if ((printer2.getDeviceErrorFromStatus(mLwPrint.getLastStatus()) != -16) &&
                            (!TextUtils.isEmpty(modelName1) && !Utils.isHighPriority(modelName1, modelName2))) {
                        return;
                    }

                    // A printer is only adopted when this fetch returns a non-empty status that
                    // does not itself give error -16.
                    final Map status = printer2.fetchPrinterStatus();
                    int error = printer2.getDeviceErrorFromStatus(status);
                    if (status == null || status.size() <= 0 || error == -16) {
                        return;
                    }

                    // set information on the UI thread.
                    mHandler.post(new Runnable() {
                        // All HomeFragment fields and views are changed only here, on the main
                        // thread, never from the worker thread.
                        @Override
                        public void run() {
                            mPrinterInfo = info;
                            // Must run before reading the tape width, because it updates the
                            // printer info that the rest of the UI depends on.
                            setInfoFindPrinter(mPrinterInfo);
                            mStatusViewController.setPrinterStatus(status);
                            updateHeaderStatusView();
                            int tapeBreadthMM = Utils.getTapeWidthMM(printer2.getTapeWidthFromStatus(status));
                            updateTapeBreadth(tapeBreadthMM, false);
                            mLastStatusUpdateTime = System.currentTimeMillis();

                            updateRefreshButtonStatus();
                            updateToolbarButtonStates();
                        }
                    });

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    semaphore.release();
                }

            }
        }.start();


    }
    /**
     * Sets the info on mLwPrint first, because the display name and preview resolution below are
     * read from it.
     */
    private void setInfoFindPrinter(final Map<String,String> info) {
        mLwPrint.setPrinterInformation(info);
        mPrinterStatusAgent.setPrinterInformation(info);
        mDisplayName = Utils.getDisplayModelName(mLwPrint.getModelName());
        mPreviewController.setResolution(getResolutionForPreview());
        mStatusViewController.setPrinterInfo(info);

        updateToolbarButtonStates();

        // Static, so the chosen printer's info outlives this fragment instance.
        HomeFragment.initialPrinterInfo = info;
    }

    @Override
    public void onPrintComplete(PrintFragment fragment) {

        // Hides the status view after printing only if the user had not opened it; a view the user
        // opened stays visible.
        if (!mIsStatusViewShown) {
            mStatusViewController.hide(true);
            mStatusButton.setChecked(false);
        }
        mStatusViewController.setPrinting(false);
    }

    @Override
    public void onChangePrintingStatus(PrintFragment fragment, int status, int progress) {

        mStatusViewController.setPrintingErrorStatus(status);
    }

    @Override
    public void onChangeText(String text) {
        String oldText = mPreviewController.getActiveTextRenderer().getText();
        // TextUtils.equals(null, "") is false, so the isEmpty check below is needed to treat null
        // and "" as the same text.
        if (TextUtils.equals(oldText, text)) {
            return;
        }
        if (TextUtils.isEmpty(oldText) && TextUtils.isEmpty(text)) {
            return;
        }

        mPreviewController.applyText(text);
        updateTapeSize();
        updateToolbarButtonStates();
        updateContentButtonStates();
        mEditFlag = true;
    }

    @Override
    public void onChangeQRCodeText(String text){

        // Closes the barcode type list if it is still in the fragment manager, so the preview is
        // shown again after a code is chosen.
        if (getParentFragmentManager().findFragmentByTag(BarcodeTypeListFragment.class.getName()) != null) {
            getParentFragmentManager().popBackStack();
        }

        // A newly added code is placed at the start of the label when no alignment has been set
        // yet.
        if (mPreviewController.getBarcodeAlign() == SingleLayoutRenderer.BarcodeAlign.None) {
            mPreviewController.applyBarcodeAlign(SingleLayoutRenderer.BarcodeAlign.Start);
        }

        mPreviewController.applyQRCodeText(text);
        updateTapeSize();
        updateToolbarButtonStates();
        updatePositionButtons();

        mEditFlag = true;

    }

    @Override
    public void onChangeDataMatrixText(String text, LWPrintDataMatrix.ShapeType shapeType, LWPrintDataMatrix.PrefixType prefixType){
        if (getParentFragmentManager().findFragmentByTag(BarcodeTypeListFragment.class.getName()) != null) {
            getParentFragmentManager().popBackStack();
        }

        if (mPreviewController.getBarcodeAlign() == SingleLayoutRenderer.BarcodeAlign.None) {
            mPreviewController.applyBarcodeAlign(SingleLayoutRenderer.BarcodeAlign.Start);
        }

        mPreviewController.applyDataMatrixText(text, shapeType, prefixType);
        updateTapeSize();
        updateToolbarButtonStates();
        updatePositionButtons();

        mEditFlag = true;
    }

    @Override
    public void onChangeLinearBarcode(LWPrintBarcode.Type type, String code1, boolean code2, boolean code3) {
        if (getParentFragmentManager().findFragmentByTag(BarcodeTypeListFragment.class.getName()) != null) {
            getParentFragmentManager().popBackStack();
        }

        applyLinearBarcode(type, code1, code2, code3);
    }

    private void applyLinearBarcode(LWPrintBarcode.Type type, String code1, boolean code2, boolean code3) {

        // Place the barcode at the start when no alignment is set yet.
        if (mPreviewController.getBarcodeAlign() == SingleLayoutRenderer.BarcodeAlign.None) {
            mPreviewController.applyBarcodeAlign(SingleLayoutRenderer.BarcodeAlign.Start);
        }

        mPreviewController.applyLinearBarcode(type, code1, code2, code3);
        updateTapeSize();
        updateToolbarButtonStates();
        updatePositionButtons();

        mEditFlag = true;
    }

    @Override
    public void onChangeOuterFrame(String id1, String id2, String id3, String id4) {

        mPreviewController.applyOuterFrameImages(id1, id2, id3, id4);
        updateTapeSize();
        updateToolbarButtonStates();

        mEditFlag = true;
    }

    @Override
    public void onChangeSymbol(String fileName){
        // An empty or null file name removes the symbol and clears its image alignment.
        if (TextUtils.isEmpty(fileName)) {
            mPreviewController.applyBitmapProvider(null);
            mPreviewController.applyImageAlign(SingleLayoutRenderer.ImageAlign.None);
        }
        else {
            AssetBitmapProvider provider = new AssetBitmapProvider(getActivity().getAssets(), fileName);
            mPreviewController.applyBitmapProvider(provider);
        }

        // Symbols never use the photo binarize setting, so it is reset to null and 0 each time.
        mPreviewController.applyBinarizeSetting(null, 0);
        updateTapeSize();
        updateToolbarButtonStates();
        updatePositionButtons();

        mEditFlag = true;

    }

    @Override
    public void onSelectContactInfo(List<ContactsFragment.ContactInfo> infoList) {
        mEditFlag = true;
        mPreviewController.applyContacts(infoList);
        updateTapeSize();
        updateToolbarButtonStates();
        updateContentButtonStates();
        updatePositionButtons();
        updatePageControl();
    }

    @Override
    public void onSelectFormInfo(FormInfo formInfo, List<TapeRenderer> rendererList) {
        // Starts from an empty document. The form list is opened without confirmation, and
        // formMode keeps the user's current margin setting.
        createNewDocument(false);

        if (rendererList == null) {
            rendererList = formInfo.loadRendererList();
        }
        openDocument(rendererList, false, true);

        mEditFlag = true;
        mNeedsAutoSave = true;
        mCatalogCategoryName = formInfo.categoryName;
        mCatalogFileName = formInfo.fileName;
        mIsPdfLabel = false;
        // Mix-Length mode is chosen only by this exact category name.
        mPreviewController.setIsMixLength(TextUtils.equals(mCatalogCategoryName, "Mix-Length"));
        mPreviewController.setIsPdfLabel(mIsPdfLabel);
    }


    @Override
    public void onPhotoSettingComplete(BitmapProvider provider, BitmapRenderer.BinarizeType binarizeType, int threshold) {
        // "HomeOperation" is removed after one use, so the next photo completion takes the normal
        // path. getArguments() must not be null here.
        String operation = getArguments().getString("HomeOperation");
        if (TextUtils.equals(operation, "OnlineService")) {
            requestCreateNewDocument(provider, binarizeType,
                    threshold);
            getArguments().remove("HomeOperation");
        }
        else {
            // A PDF becomes one label page per document page, and each page gets its own clone of
            // mBitmapProvider.
            if (mBitmapProvider != null && mBitmapProvider.getPdfFlg()) {
                final int page = mBitmapProvider.getPdfPageCount();
                createNewDocument(false, page);
                mPreviewController.setIsPdfLabel(true);
                mIsPdfLabel = true;
                mCatalogCategoryName = "PDF";
                setWaitVisibility(true);
                // The page loop runs on the main thread after a 100 ms delay, so the wait
                // indicator set above can be drawn first.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Walks from the last page down to the first, so the current index ends at
                        // 0 and the first page is active afterwards.
                        for (int i = page - 1; i >= 0; i--) {
                            ContentUriBitmapProvider bitmapProvider = mBitmapProvider.clone();
                            bitmapProvider.setPage(i);
                            mPreviewController.setCurrentIndex(i);
                            mPreviewController.applyBitmapProvider(bitmapProvider);
                            mPreviewController.applyBinarizeSetting(binarizeType, threshold);
                            mPreviewController.applyReleaseBitmap(true);
                        }
                        setWaitVisibility(false);
                        updateToolbarButtonStates();
                        updatePositionButtons();
                        updateContentButtonStates();
                        mEditFlag = true;
                    }
                }, 100);
            } else {
                mPreviewController.applyBitmapProvider(provider);
                mPreviewController.applyBinarizeSetting(binarizeType, threshold);
                updateToolbarButtonStates();
                updatePositionButtons();
                mEditFlag = true;
            }
        }

    }

    @Override
    public void onFileSelect(FileManager.FileInfo fileInfo) {
        createNewDocument(false);

        // A missing catalog category or file name falls back to "New Label".
        String categoryName = (!TextUtils.isEmpty(fileInfo.catalogCategory)) ? fileInfo.catalogCategory : "New Label";
        mCatalogCategoryName = categoryName;
        String fileName = (!TextUtils.isEmpty(fileInfo.catalogFileName)) ? fileInfo.catalogFileName : "New Label";
        mCatalogFileName = fileName;
        mPreviewController.setIsMixLength(TextUtils.equals(mCatalogCategoryName, "Mix-Length"));
        mPreviewController.setIsCSV(fileInfo.isCSV);
        mPreviewController.setIsPdfLabel(fileInfo.isPdfLabel);
        mIsPdfLabel = fileInfo.isPdfLabel;
        // A file with no renderers leaves the new empty document that was just created.
        if (fileInfo.rendererList != null && (fileInfo.rendererList.size() > 0)) {
            openDocument(fileInfo.rendererList, false, false);
        }

    }

    /**
     * Asks before replacing only when the preview already has content.
     */
    public void openUri(Uri action) {
        openUri(action, !mPreviewController.isContentEmpty());
    }

    public static String getPath(Context context, Uri uri)
    {
        return uri.getPath();
    }

    private void openUri(Uri action,  boolean confirmed) {
        FragmentActivity activity = getActivity();
        FileManager manager = new FileManager(activity.getFilesDir(), activity);
        String mimeType = null;


        // The MIME type comes from the ContentResolver for content URIs and from the file
        // extension for file URIs. Any other scheme leaves it null, reads no file, and ends in the
        // File_Error dialog.
        if (TextUtils.equals(action.getScheme(), "content")) {
            ContentResolver cr = activity.getContentResolver();
           mimeType = cr.getType(action);
        } else if (TextUtils.equals(action.getScheme(),"file")){
            String extension = MimeTypeMap.getFileExtensionFromUrl(action.getPath());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }

        FileManager.FileInfo fileInfo = null;

        if ("application/pdf".equals(mimeType)) {
            // With content already present, the URI is kept in mUri and a confirmation dialog is
            // shown. Any dialog already showing under the same tag is dismissed first, so only one
            // is shown.
            if (confirmed) {
                mUri = action;
                Fragment fragment = getParentFragmentManager().findFragmentByTag("Dialog_ConfirmOpenPdf");
                if (fragment instanceof AlertDialogFragment) {
                    AlertDialogFragment dialog = (AlertDialogFragment) fragment;
                    mPauseHandler.dismissDialog(dialog);
                }
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.setMessage(R.string.Delete_Current_Label);
                dialog.setPositiveButton(android.R.string.ok);
                dialog.setNegativeButton(android.R.string.cancel);
                dialog.setResultCallbackTargetTag(getTag());
                mPauseHandler.showDialog(getParentFragmentManager(), dialog, "Dialog_ConfirmOpenPdf");
                return;
            } else {
                ContentResolver cr = getActivity().getContentResolver();
                // Password-protected PDFs are rejected with File_Error.
                if (ContentUriBitmapProvider.HasPassword(cr, action)) {
                    AlertDialogFragment dialog = new AlertDialogFragment();
                    dialog.setMessage(R.string.File_Error);
                    dialog.setPositiveButton(android.R.string.ok);
                    dialog.show(getActivity().getSupportFragmentManager(), "");
                    return;
                } else {
                    ContentUriBitmapProvider bitmapProvider = new ContentUriBitmapProvider(cr, action, "");
                    bitmapProvider.setPdfFlg(true);
                    mPreviewController.setIsPdfLabel(true);
                    // If create() returns null, control falls through with fileInfo still null, so
                    // the File_Error dialog is shown.
                    if (bitmapProvider.create() != null) {
                        // This clone is kept so onPhotoSettingComplete can make one copy of it per
                        // PDF page.
                        mBitmapProvider = bitmapProvider.clone();
                        PhotoFragment photoFragment = new PhotoFragment();
                        photoFragment.setBitmapProvider(bitmapProvider);
                        showPhotoFragmentSub(photoFragment);
                        return;
                    }

                }
            }
        } else if ("text/csv".equals(mimeType) || "text/plain".equals(mimeType)) {
            // CSV and plain text open the CSV settings screen directly only on an empty label.
            // Otherwise the URI is kept and a confirmation dialog is shown.
            if (mPreviewController.isContentEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putString("CSVFILENAME", action.toString());
                CsvSettingFragment fragment = new CsvSettingFragment();
                fragment.setArguments(bundle);
                fragment.setCallbackTargetTag(getTag());
                getParentFragmentManager().beginTransaction().replace(R.id.view_root_container, fragment, fragment.getClass().getName()).addToBackStack("CSVBackStack").commit();
                return;
            } else {
                mUri = action;
                Fragment fragment = getParentFragmentManager().findFragmentByTag("Dialog_ConfirmOpenPdf");
                if (fragment instanceof AlertDialogFragment) {
                    AlertDialogFragment dialog = (AlertDialogFragment) fragment;
                    mPauseHandler.dismissDialog(dialog);
                }
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.setMessage(R.string.Delete_Current_Label);
                dialog.setPositiveButton(android.R.string.ok);
                dialog.setNegativeButton(android.R.string.cancel);
                dialog.setResultCallbackTargetTag(getTag());
                mPauseHandler.showDialog(getParentFragmentManager(), dialog, "Dialog_ConfirmOpenPCsv");
                return;
            }
        } else {
            // Any other type is read as a saved label file through FileManager.
            if (TextUtils.equals(action.getScheme(), "content")) {
                try {
                    ContentResolver cr = activity.getContentResolver();
                    InputStream inputStream = cr.openInputStream(action);
                    fileInfo = manager.getFile(inputStream, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (TextUtils.equals(action.getScheme(), "file")){
                String name = action.getPath();
                File file = new File(name);
                fileInfo = manager.getFile(file);

            }
        }

        if (fileInfo != null) {
            mPreviewController.setIsPdfLabel(true);
            // Tape widths up to 100 mm are accepted after rounding. For example, 100.4 rounds to
            // 100 and opens, while 100.5 rounds to 101 and is rejected.
            if( Math.round(fileInfo.tapeWidthMM) <= 100 ) {
                if (fileInfo.rendererList != null && fileInfo.rendererList.size() > 0) {
                    // confirmed is passed on, so openDocument may still ask before replacing the
                    // current label.
                    openDocument(fileInfo.rendererList, confirmed, false);
                }
            }
            else {
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.setMessage(R.string.UnSuported_Tape_Width);
                dialog.setPositiveButton(android.R.string.ok);
                dialog.show(activity.getSupportFragmentManager(), "");
            }
        } else {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setMessage(R.string.File_Error);
            dialog.setPositiveButton(android.R.string.ok);
            dialog.show(activity.getSupportFragmentManager(), "");
        }
    }

    /**
     * When confirmed is true, this only keeps the list in mRendererListToOpen and asks first.
     * Otherwise it replaces the document at once.
     */
    public void openDocument(List<TapeRenderer> list, boolean confirmed, boolean formMode) {
        if (confirmed) {
            mRendererListToOpen = list;
            Fragment fragment = getParentFragmentManager().findFragmentByTag("Dialog_ConfirmOpenFile");
            if (fragment instanceof AlertDialogFragment) {
                AlertDialogFragment dialog = (AlertDialogFragment) fragment;
                mPauseHandler.dismissDialog(dialog);
            }
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setMessage(R.string.Delete_Current_Label);
            dialog.setPositiveButton(android.R.string.ok);
            dialog.setNegativeButton(android.R.string.cancel);
            dialog.setResultCallbackTargetTag(getTag());
            mPauseHandler.showDialog(getParentFragmentManager(), dialog, "Dialog_ConfirmOpenFile");
        } else {
            if (list != null && (list.size() > 0)) {
                // The direction toggle is checked for portrait, so the renderer's landscape flag
                // is inverted.
                boolean landscape = !list.get(0).isLandscape();
                mButtonDirection.setChecked(landscape);

                int tapeBreadthMM = mPrintSettingManager.getTapeBreadth();
                for (TapeRenderer renderer : list) {
                    // A renderer with no area breadth gets the tape breadth, but never less than
                    // its own minimum. For example, a 12 mm tape with an 18 mm minimum gives 18,
                    // and a 24 mm tape gives 24.
                    if (renderer.getAreaBreadth() == 0) {
                        float minBreadth = renderer.getMinimumBreadthMM();
                        if ((float) tapeBreadthMM < minBreadth) {
                            renderer.setAreaBreadthMM(minBreadth);
                        } else {
                            renderer.setAreaBreadthMM((float) tapeBreadthMM);
                        }
                    }
                }


                mPreviewController.setTapeRendererList(list);
                // The preview resolution is set only once a printer model is known.
                if (!TextUtils.isEmpty(mLwPrint.getModelName())) {
                    mPreviewController.setResolution(getResolutionForPreview());
                }
                // Syncs the setting to the breadth the preview worked out from the new list.
                mPrintSettingManager.setTapeBreadth(mPreviewController.getTapeBreadthMM());

                boolean min;
                // Forms keep the user's margin setting. Files overwrite it with the first
                // renderer's margin flag.
                if (formMode) {
                    min = (mPrintSettingManager.getMargin() == PrintSettingsManager.Margin.Minimum);
                } else {
                    min = list.get(0).isHorizontalMarginsMinimum();
                    mPrintSettingManager.setMargin(min ? PrintSettingsManager.Margin.Minimum : PrintSettingsManager.Margin.Normal);
                }
                mPreviewController.setMarginsMinimum(min);


                // A just-opened document counts as unedited, but it is still marked for auto-save.
                mEditFlag = false;
                mNeedsAutoSave = true;
            }
            // The UI refresh also runs for a null or empty list.
            updateTapeSize();
            updateToolbarButtonStates();
            updateContentButtonStates();
            updatePositionButtons();
            updatePageControl();

        }
    }



}
