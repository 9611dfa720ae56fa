package com.epson.ilabel;

import android.app.Activity;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.epson.ilabel.common.AlertDialogFragment;
import com.epson.ilabel.common.FileManager;
import com.epson.ilabel.common.FontSettingDialog;
import com.epson.ilabel.common.FormInfo;
import com.epson.ilabel.common.PrintFragment;
import com.epson.ilabel.common.PrintSettingsManager;
import com.epson.ilabel.common.Utils;
import com.epson.ilabel.common.status.AppLWPrint;
import com.epson.ilabel.common.status.PrinterStatusObserverAgent;
import com.epson.ilabel.common.status.PrinterStatusReceiver;
import com.epson.ilabel.csv.CsvSettingFragment;
import com.epson.ilabel.draw.datasource.FileBitmapProvider;
import com.epson.ilabel.draw.path.PathInfo;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.draw.renderer.content.TextRenderer;
import com.epson.ilabel.handwrite.HandWriteFragment;
import com.epson.ilabel.onlineservice.OnlineServiceBrowseFragment;
import com.epson.ilabel.onlineservice.OnlineServiceSaveFragment;
import com.epson.lwprint.sdk.LWPrintBarcode;
import com.epson.lwprint.sdk.LWPrintDataMatrix;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinterCallback;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HomeFragment extends Fragment implements LWPrintDiscoverPrinterCallback, FragmentBackListener, PrintFragment.PrintEventListener,
TextInputFragment.ChangeTextListener,TextInputFragment.SelectColumnListener,
QRCodeFragment.ChangeQRCodeTextListener, QRCodeFragment.SelectColumnQRCodeListener,
LinearBarcodeFragment.ChangeLinearBarcodeListener, LinearBarcodeFragment.SelectColumnLinearBarcodeListener,
OuterFrameFragment.ChangeOuterFrameListener, SymbolFragment.ChangeSymbolListener,
ContactsFragment.SelectContactInfoListener, PhotoFragment.PhotoSettingListener, FileListFragment.FileSelectListener,
HandWriteFragment.HandWriteListener, PrintSettingFragment.PrintSettingListener, SelectPrinterListFragment.SelectPrinterListener,
TimestampFragment.Callback, AlertDialogFragment.OnAlertDialogResultListener, PrinterStatusReceiver.UpdateStatusListener,
FontSettingDialog.Callback, FormListFragment.SelectFormInfoListener, OnlineServiceSaveFragment.Callback, OnlineServiceBrowseFragment.Callback,
        DataMatrixFragment.ChangeDataMatrixeTextListener, CsvSettingFragment.SelectCsvInfoListener, DataMatrixFragment.SelectColumnDatamatrixListener
{

    /**
     * Static, so the value is shared by every instance of this fragment and outlives any single
     * one.
     */
    public static Map<String, String> initialPrinterInfo;

    private ViewPager mContentPager;
    private int mCurrentPagerItem;
    private TapePreviewController mPreviewController;
    private PrintSettingsManager mPrintSettingManager;
    private AppLWPrint mLwPrint;
    private Map<String, String> mPrinterInfo = null;

    private ImageButton mButtonRefresh, mButtonPreview, mButtonPrint, mButtonShare;
    private ImageButton mButtonQRCode, mButtonSymbol,  mButtonContacts, mButtonOuterFrame, mButtonPhoto, mButtonHandwrite, mButtonFont;
    private TextView mTextQRCode, mTextPage, mTextSymbol, mTextContacts, mTextOuterFrame, mTextPhoto, mTextHandwrite, mTextImagePosition;
    private ToggleButton mButtonDirection, mButtonMirrorMode;
    private Button mTapeLengthButton, mTapeWidthButton;
    private ImageView mImagePrinterStatus;
    private TextView mTextPrinterStatus;
    private ImageButton mButtonPageUp, mButtonPageDown;
    private RadioGroup mRadioTextAlign;
    private RadioGroup mRadioTapeLengthAuto;
    private RadioGroup mRadioImagePosition;
    private View mPageControl;
    private StatusViewController mStatusViewController;

    /**
     * Defaults used until a catalog or history file supplies a name.
     */
    private String mCatalogCategoryName = "New Label";
    private String mCatalogFileName = "New Label";

    private boolean mIsPdfLabel = false;
    private String mDisplayName;
    private boolean mEditFlag;
    private boolean mFetchingTapeWidth;
    private PrinterStatusObserverAgent mPrinterStatusAgent;
    /**
     * Time of the last usable status report, in milliseconds. It is 0 until the first one arrives.
     */
    private long mLastStatusUpdateTime;

    /**
     * Bound to the main looper so posted work runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    // Implements TimestampFragment.Callback
    @Override
    public void onCompleteTimestampInput(String text) {
        String baseText = mPreviewController.getActiveTextRenderer().getText();
        baseText += text;
        mPreviewController.applyText(baseText);
        // updateTapeSize runs before updateContentButtonStates because it sets the auto/manual
        // radio, and the length button's enabled state is read from that radio.
        updateTapeSize();
        updateToolbarButtonStates();
        updateContentButtonStates();
        mEditFlag = true;
    }

    // Implements HandWriteFragment.HandWriteListener
    @Override
    public void onCompleteHandWrite(List<PathInfo> pathList, float tapeLengthMM, boolean cancelFlg) {
        // The returned paths are applied even on cancel. The tape length is taken over only when
        // the input was not cancelled, and only if it differs.
        mPreviewController.applyHandWritePathList(pathList);
        if (!cancelFlg) {
            if (tapeLengthMM != mPreviewController.getTapeLengthMM())
            {
                mPreviewController.setTapeLengthMM(tapeLengthMM);
            }
        }
        updateToolbarButtonStates();
        updateTapeSize();
        mEditFlag = true;
    }

    /**
     * Online Service
     */
    @Override
    public void onCompleteRetrieveFile(OnlineServiceBrowseFragment fragment, OnlineServiceBrowseFragment.FileType type, File file) {
        if (type == OnlineServiceBrowseFragment.FileType.Document) {
            getParentFragmentManager().popBackStack();
            openUri(Uri.fromFile(file), mEditFlag);
        } else if (type == OnlineServiceBrowseFragment.FileType.Image) {
            getParentFragmentManager().popBackStack();
            // The image branch is posted to the main looper so the photo screen is added after the
            // browser has been popped.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    FileBitmapProvider provider = new FileBitmapProvider(file.getPath() );
                    PhotoFragment photoFragment = new PhotoFragment();
                    photoFragment.setBitmapProvider(provider);
                    showPhotoFragmentSub(photoFragment);

                }
            });
        } else if (type == OnlineServiceBrowseFragment.FileType.Csv) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    args.putString("CSVFILENAME", file.getAbsolutePath());

                    CsvSettingFragment csvSetting = new CsvSettingFragment();
                    csvSetting.setArguments(args);
                    // Results from the CSV settings screen are routed back to this fragment by its
                    // tag.
                    csvSetting.setCallbackTargetTag(getTag());

                    getParentFragmentManager().beginTransaction()
                            .replace(R.id.view_root_container, csvSetting, csvSetting.getClass().getName())
                            .addToBackStack(null)
                            .commit();
                }
            });
        }
    }

    @Override
    public void onCompleteUpload(OnlineServiceSaveFragment saveFragment, boolean success) {
        AlertDialogFragment alert = new AlertDialogFragment();
        alert.setMessage(success ? R.string.Save_Success :
                                   R.string.Save_error_message);
        alert.setPositiveButton(R.string.OK);
        alert.show(getParentFragmentManager(), "");

        // delete temporary file
        File f = new File(saveFragment.getTargetPath());
        if (f.exists() && f.isFile()) {
            f.delete();
        }
    }

    // Implementation of PrintSettingFragment.PrintSettingListener
    @Override
    public void onClosePrintSetting() {
        // mEditFlag is set only when a setting actually changes, not every time the dialog closes.
        boolean marginsMinimum = (mPrintSettingManager.getMargin() == PrintSettingsManager.Margin.Minimum);
        if (marginsMinimum != mPreviewController.isMarginsMinimum()) {
            mPreviewController.setMarginsMinimum(marginsMinimum);
            mEditFlag = true;
        }
        int tapeBreadth = mPrintSettingManager.getTapeBreadth();
        if (tapeBreadth != mPreviewController.getTapeBreadthMM()) {
            mPreviewController.setTapeBreadthMM(tapeBreadth);
            mEditFlag = true;
        }
        updateTapeSize();
    }

    // Implementation of SelectPrinterListFragment.SelectPrinterListener
    @Override
    public void onSelectPrinter(Map<String, String> printerInfo) {
        applyPrinterInfo(printerInfo);
    }

    /**
     * The printer information goes into mLwPrint first, because the model name and the preview
     * resolution are read back from it.
     */
    private void applyPrinterInfo(Map<String, String> printerInfo) {
        mPrinterInfo = printerInfo;

        mLwPrint.setPrinterInformation(printerInfo);
        mDisplayName = Utils.getDisplayModelName(mLwPrint.getModelName());

        mPreviewController.setResolution(getResolutionForPreview());
        mStatusViewController.setPrinterInfo(mPrinterInfo);
        mPrinterStatusAgent.setPrinterInformation(mPrinterInfo);
        buttonRefreshProc(MainActivity.DuplicationType.SELECT_PRINTER);
        updateRefreshButtonStatus();
        updateToolbarButtonStates();

        // Stored in the static field last, so any instance created later sees the printer that was
        // applied most recently.
        initialPrinterInfo = mPrinterInfo;
    }

    // Implementation of PrinterStatusReceiver.UpdateStatusListener
    @Override
    public void onUpdateStatus(Map<String, String> printerInfo, Map<String, Integer> status) {
        mStatusViewController.setPrinterStatus(status);
        // The block runs exactly once and has no break, so every path still reaches the three UI
        // refreshes after it.
        do {
            // Automatic rediscovery is attempted only when no printer has been selected and saved.
            if (Utils.getSelectPrinter(getActivity()).size() == 0) {
                int errorStatus = mLwPrint.getDeviceErrorFromStatus(status);
                // An empty or null status, or the error code -16, counts as no answer from the
                // printer. While a print is running, it never counts as lost.
                if ((status == null || status.size() == 0 || errorStatus == -16) && !isPrinting()) {
                    // Discovery restarts only after more than 60 s without a good status.
                    // mLastStatusUpdateTime starts at 0, so the first empty status triggers
                    // discovery at once.
                    if (System.currentTimeMillis() - mLastStatusUpdateTime > 60000) {
                        // Clean up Printer Information.
                        if ((printerInfo != null) && (printerInfo.size() > 0)) {
                            mPrinterStatusAgent.setPrinterInformation(new HashMap<String, String>(), false);
                        }
                        // Startup Printer discovery.
                        startDiscover();
                    }
                } else {
                    // Polling is faster while another application holds the printer (every 5 s)
                    // than in the normal case (every 30 s).
                    if (mStatusViewController.getStatusSummary() == StatusViewController.StatusSummary.OtherUsing) {
                        // In other applications using
                        mPrinterStatusAgent.setInterval(5000);
                    } else {
                        mPrinterStatusAgent.setInterval(30000);
                    }
                    mLastStatusUpdateTime = System.currentTimeMillis();
                }
            }
        } while( false );
        updateToolbarButtonStates();
        updateRefreshButtonStatus();
        updateHeaderStatusView();
    }

    private void updateHeaderStatusView() {
        int image = 0;
        int text = 0;
        switch (mStatusViewController.getStatusSummary()) {
            case NotConnected:
                image = R.drawable.status_no_connect_e;
                text = R.string.Title_PrinterStatus_NotConnect;
                break;
            case Idle:
                image = R.drawable.status_idl_e;
                text = R.string.Title_PrinterStatus_Connect;
                break;
            case Printing:
                image = R.drawable.status_connect_e;
                text = R.string.Title_PrinterStatus_Print;
                break;
            case OtherUsing:
                image = R.drawable.status_connect_error_e;
                text = R.string.Title_PrinterStatus_OtherUsing;
                break;
            case Error:
                image = R.drawable.status_connect_error_e;
                text = R.string.Title_PrinterStatus_PrintError;
                break;
        }
        mImagePrinterStatus.setImageResource(image);
        mTextPrinterStatus.setText(text);
    }

    private boolean isPrinting() {
        return (getParentFragmentManager().findFragmentByTag(PrintFragment.class.getName()) != null);
    }

    private void updateTapeSize() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        float tapeLengthMM = mPreviewController.getTapeLengthMM();
        float tapeBreadthMM = mPreviewController.getTapeBreadthMM();

        if (Utils.isUSLanguage()) {
            String inch = getString(R.string.inch);
            double tapeLengthInch = Utils.mmToInch(tapeLengthMM);
            // A fixed locale keeps the decimal point a dot on every device. The value has one
            // decimal place, so 2.54 shows as "2.5".
            mTapeLengthButton.setText(String.format(Locale.JAPANESE, "%.1f%s", tapeLengthInch, inch));
            // The width is rounded to whole millimetres before conversion, so 11.6 mm is converted
            // as 12.
            String tapeWidthInchStyle = Utils.tapeWidthMmToInchStyle((int)Math.round(tapeBreadthMM));
            mTapeWidthButton.setText(String.format("%s%s", tapeWidthInchStyle, inch));

        } else {
            String milli = activity.getString(R.string.milli);
            // Rounded to the nearest millimetre, so 35.6 shows as "36".
            mTapeLengthButton.setText(String.valueOf((int)Math.round(tapeLengthMM)) + milli);
            mTapeWidthButton.setText(String.valueOf((int) Math.round(tapeBreadthMM)) + milli);
        }

        // The tape length button's enabled state in updateContentButtonStates is derived from this
        // radio selection.
        int buttonId = mPreviewController.isTapeLengthAuto() ? R.id.button_auto : R.id.button_manual;
        ((RadioButton) mRadioTapeLengthAuto.findViewById(buttonId)).setChecked(true);
    }

    private void updateToolbarButtonStates() {
        boolean printEmpty = mPreviewController.isCurrentPageEmpty();
        // Print needs a reachable printer and a non-empty current page. Preview needs only the
        // page. Share needs content on any page.
        mButtonPrint.setEnabled(isPrintEnabled() && !printEmpty);
        mButtonPreview.setEnabled(!printEmpty);
        mButtonShare.setEnabled(!mPreviewController.isContentEmpty());
    }

    private boolean isPrintEnabled() {
        Map<String, String> printerInfo = null;
        if (mLwPrint != null) {
            printerInfo = mLwPrint.getPrinterInformation();
        }
        Map<String, Integer> status = mStatusViewController.getLastStatus();

        int errorStatus = 0;
        if (status != null) {
            errorStatus = mLwPrint.getDeviceErrorFromStatus(status);
        }

        boolean hasPrinter = (printerInfo != null) && (printerInfo.size() > 0);
        // -16 is rejected here just as it is in onUpdateStatus, so Print stays disabled in the
        // same state that starts rediscovery.
        boolean pingStatus = (status != null) && (status.size() > 0) && (errorStatus != -16);
        return (hasPrinter && pingStatus);
    }

    private void updateContentButtonStates() {
        // The Mix-Length mode is detected by an exact match on the category name.
        mPreviewController.setIsMixLength(TextUtils.equals(mCatalogCategoryName, "Mix-Length"));
        mPreviewController.setIsPdfLabel(mIsPdfLabel);

        boolean singleLayout = mPreviewController.isSingleLayout();
        boolean pdfLabel = mPreviewController.isPdfLabel();
        TextRenderer textRenderer = mPreviewController.getActiveTextRenderer();
        String text = (textRenderer == null ? null : textRenderer.getText());

        // Text features, including font and alignment, are unavailable on PDF labels.
        boolean canText =  mPreviewController.canApplyText() && !pdfLabel;
        mButtonQRCode.setEnabled(mPreviewController.canApplyBarcodeText() && !pdfLabel);
        mTextQRCode.setEnabled(mPreviewController.canApplyBarcodeText() && !pdfLabel);
        mButtonContacts.setEnabled(mPreviewController.canApplyContacts() && !pdfLabel);
        mTextContacts.setEnabled(mPreviewController.canApplyContacts() && !pdfLabel);
        mButtonPhoto.setEnabled(mPreviewController.canApplyImage() && !pdfLabel);
        mTextPhoto.setEnabled(mPreviewController.canApplyImage() && !pdfLabel);
        mButtonOuterFrame.setEnabled(singleLayout && !pdfLabel);
        mTextOuterFrame.setEnabled(singleLayout && !pdfLabel);
        mButtonSymbol.setEnabled(mPreviewController.canApplyImage() && !pdfLabel);
        mTextSymbol.setEnabled(mPreviewController.canApplyImage() && !pdfLabel);

        // Also Font settings.
        mButtonFont.setEnabled(canText);

        // handwrite
        mButtonHandwrite.setEnabled(!pdfLabel);
        mTextHandwrite.setEnabled(!pdfLabel);

        // Horizontal alignment
        Paint.Align align = mPreviewController.getTextAlign();
        if ((canText) && (align != null)) {
            if (align == Paint.Align.LEFT) {
                mRadioTextAlign.check(R.id.button_align_left);
            } else if (align == Paint.Align.CENTER) {
                mRadioTextAlign.check(R.id.button_align_center);
            } else if (align == Paint.Align.RIGHT) {
                mRadioTextAlign.check(R.id.button_align_right);
            }
        } else {
            mRadioTextAlign.clearCheck();
        }
        for (int i = 0; i < mRadioTextAlign.getChildCount(); i++) {
            mRadioTextAlign.getChildAt(i).setEnabled(canText);
        }

        //  Tape Length Auto or Manual
        for (int i = 0; i < mRadioTapeLengthAuto.getChildCount(); i++) {
            mRadioTapeLengthAuto.getChildAt(i).setEnabled(!pdfLabel);
        }

        // PDF labels always lock the tape length. Otherwise only manual mode unlocks it, and if
        // neither radio is checked the button keeps its state.
        if (pdfLabel) {
            mTapeLengthButton.setEnabled(false);
        } else {
            int checkedId = mRadioTapeLengthAuto.getCheckedRadioButtonId();
            if (checkedId == R.id.button_auto) {
                mTapeLengthButton.setEnabled(false);
            } else if (checkedId == R.id.button_manual) {
                mTapeLengthButton.setEnabled(true);
            }
        }

        // Mirror-mode button
        mButtonMirrorMode.setEnabled(!pdfLabel);
        mButtonMirrorMode.setChecked(mPreviewController.isMirrorMode());

        // Image position button
        if (pdfLabel) {
            mTextImagePosition.setEnabled(false);
            for (int i = 0; i < mRadioImagePosition.getChildCount(); i++) {
                mRadioImagePosition.getChildAt(i).setEnabled(false);
            }
        }

        mButtonDirection.setEnabled(!pdfLabel);

        // Restores the pager page the user last had open.
        mContentPager.setCurrentItem(mCurrentPagerItem);
        // Vertical print...Because Landscape is non-checked state
        mButtonDirection.setChecked(!mPreviewController.isLandscape());
    }

    /**
     * Refresh is allowed only while the status is Printing or Idle and a model name is known. It
     * is never allowed while the tape width is being fetched.
     */
    private void updateRefreshButtonStatus() {
        boolean enabled = false;
        boolean printerExists = !TextUtils.isEmpty(mLwPrint.getModelName());
        StatusViewController.StatusSummary status = mStatusViewController.getStatusSummary();
        if (status == StatusViewController.StatusSummary.Printing ||
                status == StatusViewController.StatusSummary.Idle) {
            enabled = printerExists;
        }

        if (mFetchingTapeWidth) {
            enabled = false;
        }

        mButtonRefresh.setEnabled(enabled);
    }

    private void updatePageControl() {
        int renderCount = mPreviewController.getRendererList().size();
        int pageIndex = mPreviewController.getCurrentIndex();

        // The page control is hidden for zero or one page. With three pages and index 1, it reads
        // "2/3".
        if (renderCount <= 1) {
            mPageControl.setVisibility(View.GONE);
        } else {
            mPageControl.setVisibility(View.VISIBLE);
            // Page up is disabled on the first page and page down on the last.
            mButtonPageUp.setEnabled(pageIndex != 0);
            mButtonPageDown.setEnabled(pageIndex < renderCount - 1);
            mTextPage.setText(String.format(Locale.JAPANESE, "%d/%d", pageIndex + 1, renderCount));
        }
    }

    /**
     * Returns null for an empty list or for an index outside the list.
     */
    private TapeRenderer getCurrentRenderer() {
        List<TapeRenderer> rendererList = mPreviewController.getRendererList();
        int currentIndex = mPreviewController.getCurrentIndex();
        if ((rendererList.size() > currentIndex) && (currentIndex >= 0)) {
            return rendererList.get(currentIndex);
        } else {
            return null;
        }
    }

    /**
     * Returns true only for operations fully handled here. Those operations are removed from the
     * arguments so they are not run a second time.
     */
    private Boolean dashboardOperation() {
        // Set to false below when the operation is not handled here.
        Boolean processed = true;

        Bundle args = getArguments();
        String operation = args.getString("HomeOperation");
        if (TextUtils.equals(operation, "NewLabel")) {
            // Do nothing
            processed = false;
        } else if (TextUtils.equals(operation, "QRCode")) {
            createNewDocument(false);

            String text = args.getString("Text");
            mPreviewController.applyQRCodeText(text);
            // A default alignment is set only if the barcode has none yet.
            if (mPreviewController.getBarcodeAlign() == SingleLayoutRenderer.BarcodeAlign.None) {
                mPreviewController.applyBarcodeAlign(SingleLayoutRenderer.BarcodeAlign.Start);
            }

            updateTapeSize();
            updateToolbarButtonStates();
            updatePositionButtons();
            mEditFlag = true;
        } else if (TextUtils.equals(operation, "DataMatrix")) {
            createNewDocument(false);

            String text = args.getString("Text");
            // valueOf needs the exact name of an enum constant. A missing or unknown name throws.
            LWPrintDataMatrix.ShapeType shape = LWPrintDataMatrix.ShapeType.valueOf(args.getString("DataMatrixShape"));
            LWPrintDataMatrix.PrefixType prefix = LWPrintDataMatrix.PrefixType.valueOf(args.getString("DataMatrixPrefix"));
            mPreviewController.applyDataMatrixText(text, shape, prefix);
            if (mPreviewController.getBarcodeAlign() == SingleLayoutRenderer.BarcodeAlign.None) {
                mPreviewController.applyBarcodeAlign(SingleLayoutRenderer.BarcodeAlign.Start);
            }

            updateTapeSize();
            updateToolbarButtonStates();
            updatePositionButtons();
            mEditFlag = true;
        } else if (TextUtils.equals(operation, "History")) {
            FileManager.FileInfo fileInfo = (FileManager.FileInfo) args.getSerializable("FileInfo");

            // An empty category or file name falls back to "New Label".
            mCatalogCategoryName = !TextUtils.isEmpty(fileInfo.catalogCategory) ? fileInfo.catalogCategory : "New Label";
            mCatalogFileName = !TextUtils.isEmpty(fileInfo.catalogFileName) ? fileInfo.catalogFileName : "New Label";
            mPreviewController.setIsMixLength(TextUtils.equals(mCatalogCategoryName, "Mix-Length"));
            mPreviewController.setIsPdfLabel(fileInfo.isPdfLabel);
            // The field is kept in step with the controller because updateContentButtonStates
            // writes mIsPdfLabel back into it.
            mIsPdfLabel = fileInfo.isPdfLabel;
            mPreviewController.setIsCSV(fileInfo.isCSV);
            openDocument(fileInfo.rendererList, false, false);
        } else if (TextUtils.equals(operation, "LabelCatalog")) {
            onSelectFormInfo((FormInfo) args.getSerializable("FormInfo"), (List<TapeRenderer>) args.getSerializable("RendererList"));
        } else if (TextUtils.equals(operation, "LinearBarcode")) {
            createNewDocument(false);

            String text = args.getString("Text");
            applyLinearBarcode(LWPrintBarcode.Type.valueOf(args.getString("LinearBarcodeType")),
                               text,
                               args.getBoolean("LinearBarcodeUsesCheckDigit"),
                               args.getBoolean("LinearBarcodeShowsText"));
        } else if (TextUtils.equals(operation, "Timestamp")) {
            createNewDocument(false);

            // The timestamp is appended to the new, empty document through the same path the
            // timestamp dialog uses.
            onCompleteTimestampInput(args.getString("Text"));
        } else if (TextUtils.equals(operation, "MixLength")) {
            processed = false;
        } else if (TextUtils.equals(operation, "ExternalUri")) {
            processed = false;
        }else if (TextUtils.equals(operation, "OnlineService")){
            processed =false;
        } else {
            processed = false;
        }

        if (processed) {
            // Only processed operations are cleared. The others stay in the arguments.
            getArguments().remove("HomeOperation");
        }
        return processed;
    }

}
