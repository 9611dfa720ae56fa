package com.epson.ilabel;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import com.epson.ilabel.common.AlertDialogFragment;
import com.epson.ilabel.common.FontSettingDialog;
import com.epson.ilabel.common.PauseHandler;
import com.epson.ilabel.common.PrintFragment;
import com.epson.ilabel.common.PrintSettingsManager;
import com.epson.ilabel.common.Utils;
import com.epson.ilabel.common.status.AppLWPrint;
import com.epson.ilabel.common.status.PrinterStatusObserverAgent;
import com.epson.ilabel.common.status.PrinterStatusReceiver;
import com.epson.ilabel.csv.CsvLabelData;
import com.epson.ilabel.csv.CsvLabelItem;
import com.epson.ilabel.csv.CsvSettingFragment;
import com.epson.ilabel.csv.SelectCsvDialog;
import com.epson.ilabel.draw.datasource.BitmapProvider;
import com.epson.ilabel.draw.datasource.ContentUriBitmapProvider;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.draw.renderer.content.BitmapRenderer;
import com.epson.ilabel.font.FontInfo;
import com.epson.ilabel.handwrite.HandWriteFragment;
import com.epson.ilabel.onlineservice.OnlineServiceBrowseFragment;
import com.epson.ilabel.onlineservice.OnlineServiceSaveFragment;
import com.epson.ilabel.onlineservice.SelectOnlineServiceDialog;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinterCallback;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Home editing screen. It receives results from the many editors, dialogs and status sources it
 * opens, which find it again through the tag passed to setCallbackTargetTag.
 */
public class HomeFragment extends Fragment
    implements
    LWPrintDiscoverPrinterCallback,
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
    OnlineServiceSaveFragment.Callback,
    OnlineServiceBrowseFragment.Callback,
    DataMatrixFragment.ChangeDataMatrixeTextListener,
    CsvSettingFragment.SelectCsvInfoListener,
    QRCodeFragment.SelectColumnQRCodeListener,
    DataMatrixFragment.SelectColumnDatamatrixListener
{
    public static final String HomeOperation = "HomeOperation";
    public static final String HomeOperationHistory = "History";
    public static final String HomeOperationLabelCatalog = "LabelCatalog";
    public static final String HomeOperationNewLabel = "NewLabel";
    public static final String HomeOperationOnlineService = "OnlineService";
    public static final String HomeOperationQRCode = "QRCode";
    public static final String HomeOperationLinearBarCode = "LinearBarcode";
    public static final String HomeOperationDataMatrix = "DataMatrix";
    public static final String HomeOperationTimestamp = "Timestamp";
    public static final String HomeOperationOpenExternalFile = "ExternalUri";
    public static final String HomeOperationMixLength = "MixLength";

    public static final String HomeOperationParamNumberOfLabels = "NumberOfLabels";
    public static final String HomeOperationParamRendererList = "RendererList";
    public static final String HomeOperationParamDocumentPath = "DocumentPath";
    public static final String HomeOperationParamText = "Text";
    public static final String HomeOperationParamFileInfo = "FileInfo";
    public static final String HomeOperationParamFileUri = "FileUri";

    public static final String HomeOperationParamLinearBarcodeType = "LinearBarcodeType";
    public static final String HomeOperationParamLinearBarcodeShowsText = "LinearBarcodeShowsText";
    public static final String HomeOperationParamLinearBarcodeUsesCheckDigit = "LinearBarcodeUsesCheckDigit";

    public static final String HomeOperationParamDataMatrixShape = "DataMatrixShape";
    public static final String HomeOperationParamDataMatrixPrefix = "DataMatrixPrefix";

    public static final String HomeOperationParamImagePath = "ImagePath";
    public static final String HomeOperationParamFileReadInfo = "FormInfo";


    /**
     * Request codes must stay distinct from one another, since each identifies which request a
     * result answers.
     */
    private static final int REQUEST_PICK_IMAGE = 1000;
    private static final int REQUEST_TAPE_LENGTH = 1001;
    private static final int REQUEST_TAPE_WIETH = 1002;
    private static final int REQUEST_FONT_SETTING = 1003;
    private static final int REQUEST_PHOTO_SOURCE = 1200;
    private static final int REQUEST_SAVE_DESTINATION = 1201;

    private static final int REQUEST_EDIT_IMAGE = 1100;
    private static final int REQUEST_EDIT_QR_CODE = 1101;
    private static final int REQUEST_EDIT_LINEAR_BARCODE = 1102;
    private static final int REQUEST_EDIT_DATA_MATRIX = 1103;

    /**
     * DNS-SD service type used to browse for network printers over mDNS.
     */
    private static String WifiType = "_pdl-datastream._tcp.local.";

    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private AppLWPrint mLwPrint;
    private Map<String, String> mPrinterInfo = null;
    private String mDisplayName;
    private Button mTapeLengthButton;
    private Button mTapeWidthButton;
    private RadioGroup mRadioTapeLengthAuto;
    private ImageButton mButtonRefresh;
    private ImageButton mButtonPrint;
    private TextView mTextContacts;
    private ImageButton mButtonContacts;
    private TextView mTextPhoto;
    private ImageButton mButtonPhoto;
    private TextView mTextSymbol;
    private ImageButton mButtonSymbol;
    private TextView mTextQRCode;
    private ImageButton mButtonQRCode;
    private TextView mTextOuterFrame;
    private ImageButton mButtonOuterFrame;
    private ImageButton mButtonFont;
    private ImageButton mButtonHandwrite;
    private TextView mTextHandwrite;
    private ImageButton mButtonPageUp, mButtonPageDown;
    private TextView mTextPage;
    private View mPageControl;
    private RadioGroup mPositionBar;

    private ToggleButton mButtonMirrorMode;

    private ToggleButton mButtonDirection;
    private RadioGroup mRadioImagePosition;
    private TextView mTextImagePosition;
    private RadioGroup mRadioBarcodePosition;
    private TextView mTextBarcodePosition;
    private RadioGroup mRadioTextAlign;
    private ImageButton mButtonPreview;
    private ImageButton mButtonShare;

    protected ToggleButton mStatusButton;

    protected Paint.Align mPaintAlign = null;
    protected boolean mDirectionFlg = false;

    private View mLayoutLoading;
    private View mLayoutProgress;
    private boolean mFirstTime = true;
    FragmentActivity mActivity = null;

    private ViewPager mContentPager;
    private View mStatusView;
    private PopupMenu mPopupMenu;
    private List<View> mPageViews;
    private int mCurrentPagerItem;
    private PrinterStatusObserverAgent mPrinterStatusAgent;
    private PrinterStatusReceiver mPrinterStatusReceiver;
    private ImageView mImagePrinterStatus;
    private TextView mTextPrinterStatus;

    private boolean mSuppressesFragmentTransaction;

    private PauseHandler mPauseHandler = new PauseHandler();
    private static final String Home_View_FileName = "Home_ViewFile";

    /**
     * Both names start as the default category name until a catalog entry is chosen.
     */
    private String mCatalogCategoryName = DefaultCategoryName;
    private String mCatalogFileName = DefaultCategoryName;

    private boolean mFetchingTapeWidth;             // テープ幅をプリンターから取得中かどうか
    private boolean mNeedsAutoSave;
    private Boolean mIsPDFSaving;

    private long mLastStatusUpdateTime; // 最後にプリンターの状態を更新した時刻

    private static final String CreateDocumentFlagKey = "CreateDocumentFlagKey";
    private boolean mEditFlag;
    private static final String HomeDir = "HomeView";
    private static final String Pref_PageIndex = "Pref_PageIndex";
    private static final String DefaultCategoryName = "New Label";
    MainActivity.DuplicationType mRefreshDuplicationType;

    private PrintSettingsManager mPrintSettingManager;

    private static final String Dialog_ConfirmCreateNew = "Dialog_ConfirmCreateNew";
    private static final String Dialog_ConfirmOpenFile = "Dialog_ConfirmOpenFile";
    private static final String Dialog_ConfirmOpenCsv = "Dialog_ConfirmOpenPCsv";
    private static final String Dialog_ConfirmOpenPdf = "Dialog_ConfirmOpenPdf";

    private boolean mIsStatusViewShown;

    private TapePreviewController mPreviewController;
    private StatusViewController mStatusViewController;

    private List<FontInfo> mFontList;

    private List<TapeRenderer> mRendererListToOpen;

    /**
     * These maps are static, so they are shared by every HomeFragment instance.
     */
    public static Map<String, String> initialPrinterInfo;

    public static Map<String, Integer> initialPrinterStatus;

    private static final String CONTENT_ID_BARCODE = "CTID-3";

    private CsvLabelData mCsvData;

    private static final String ContainerHeightKey = "ContainerHeightKey";

    private static final String Dialog_ConfirmMultiplePages = "Dialog_ConfirmMultiplePages";
    private static final String Dialog_ConfirmCreateNewMixLength = "Dialog_ConfirmCreateNewMixLength";

    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 16;

    private static final int MAX_AVAILABLE = 20;
    private final Semaphore semaphore = new Semaphore(MAX_AVAILABLE, true);

    private String mPdfPssword;
    private boolean mIsPdfLabel = false;

    private Uri mUri = null;

    private BitmapProvider mBitmapProviderForNewLabel;
    private BitmapRenderer.BinarizeType mBitmapBinarizeTypeForNewLabel;
    private int mBitmapThresholdForNewLabel;
    private ContentUriBitmapProvider mBitmapProvider;

    /**
     * registerForActivityResult must run while the fragment is being created, so the launcher is
     * set up as a field initializer rather than on demand.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == -1) { // Activity.RESULT_OK
                            Intent data = result.getData();
                            // A successful result can still carry no Intent, so the URI is read
                            // only when data is present.
                            if(data != null) {
                                Uri uri = data.getData();
                                ContentResolver activityContentResolver = getActivity().getContentResolver();
                                ContentUriBitmapProvider bp = new ContentUriBitmapProvider(activityContentResolver, uri, "");
                                // A PhotoFragment is opened only when the picked URI yields a
                                // bitmap. If creation returns null, the pick is dropped silently.
                                if (bp.create() != null) {
                                    PhotoFragment fragment = new PhotoFragment();
                                    fragment.setBitmapProvider(bp);
                                    showPhotoFragmentSub(fragment);
                                }
                            }
                        }
                    }
            );

    /**
     * Handles the content tool buttons. Cases that only build a fragment break to the shared path
     * at the end, which sets the title and callback tag and shows it as NORMAL. Cases that open
     * dialogs or show their own fragment leave fragment null or return early.
     */
    private View.OnClickListener mContentButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentBase fragment = null;
            String title = null;
            switch (view.getId()) {
                case R.id.button_frame:
                    fragment = new OuterFrameFragment();
                    ((OuterFrameFragment) fragment).setSelectedBitmapDataList(
                            mPreviewController.getOuterFrameImagesData());
                    ((OuterFrameFragment) fragment).setSelectedIdentifier(
                            mPreviewController.getOuterFrameIdentifier());
                    // The outer frame editor shows no left header button.
                    fragment.setContentResourceId(R.layout.fragment_outer_frame);
                    fragment.setHeaderLeftButtonType(FragmentBase.HeaderButtonType.None);
                    title = getString(R.string.Frame_Title);
                    break;
                case R.id.button_category:
                    fragment = new SymbolFragment();
                    fragment.setContentResourceId(R.layout.fragment_symbol);
                    fragment.setHeaderLeftButtonType(FragmentBase.HeaderButtonType.Custom);
                    fragment.setHeaderRightButtonType(FragmentBase.HeaderButtonType.None);

                    title = getString(R.string.Mark_Title);
                    break;
                case R.id.button_contacts:
                    boolean enableText = true;
                    // Contacts input is offered only when no CSV data is loaded and the preview
                    // allows a contacts layout.
                    if (mCsvData != null) {
                        enableText = false;
                    } else {
                        enableText = mPreviewController.canApplyContactsType();
                    }

                    SelectCsvDialog csvtextDialog = new SelectCsvDialog();
                    Bundle messageTextDialog = new Bundle();
                    messageTextDialog.putBoolean("CSV", true);
                    messageTextDialog.putBoolean("Contacts", enableText);
                    csvtextDialog.setArguments(messageTextDialog);
                    // The listener is registered before the dialog is shown, so its result is not
                    // missed. It is scoped to the dialog's lifecycle, so it lives only as long as
                    // that dialog.
                    getParentFragmentManager().setFragmentResultListener("REQUEST_CSV_SOURCE", csvtextDialog, new FragmentResultListener() {
                        @Override
                        public void onFragmentResult(final String requestKey, final Bundle result) {
                            result.getString("printerName");
                            Boolean cancelFlag = result.getBoolean("isCancelled");
                            // The type is read as an enum ordinal before the cancel check, so the
                            // result bundle must carry an index within
                            // SelectCsvDialog.ServiceType.values() even when the dialog was
                            // cancelled; a missing key reads as 0, the first constant.
                            SelectCsvDialog.ServiceType type = SelectCsvDialog.ServiceType.values()[result.getInt("type")];

                            if (cancelFlag == true) {
                                return;
                            }
                            // Any source other than Csv opens the contacts picker.
                            if (type == SelectCsvDialog.ServiceType.Csv) {
                                showCsvSettingFragment();

                            } else {
                                showContactsFragment();
                            }
                        }
                    });
                    showDialog(csvtextDialog, csvtextDialog.getClass().getName());
                    break;
                case R.id.button_barcode:
                    BarcodeTypeListFragment barcodeFragment = new BarcodeTypeListFragment();

                    barcodeFragment.setContentResourceId(R.layout.fragment_barcode_type_list);
                    barcodeFragment.setHeaderRightButtonType(FragmentBase.HeaderButtonType.None);
                    barcodeFragment.setShowsQRCode(true);
                    barcodeFragment.setShowsToolbar(false);
                    int columnSourceLength = 0;
                    String columnSourceName = "";
                    // -1 means no CSV column is bound to the active text renderer.
                    int cnum = -1;
                    if(mCsvData != null) {
                        List<String> dataColumns = mCsvData.getCsv_h();
                        if (dataColumns != null) {
                            String editTextViewId = mPreviewController.getActiveTextRendererID();
                            // The maximum selectable column is one less than the header count, so
                            // 5 headers give 4.
                            columnSourceLength = dataColumns.size() - 1;
                            Map<String, CsvLabelItem> labelItems = mCsvData.getLabelItems();
                            if (labelItems != null) {
                                if (labelItems.containsKey(editTextViewId)) {
                                    cnum = labelItems.get(editTextViewId).getColnum();
                                }
                            }
                            columnSourceName = mCsvData.getColumnsText();
                        }
                    }
                    // A stored column beyond the last selectable one is reset to column 1. For
                    // example, 3 headers give a maximum of 2, so a stored colnum of 4 becomes 1.
                    // Without CSV data the maximum stays 0 and cnum stays -1, which is not greater
                    // than 0, so it is kept.
                    if (columnSourceLength < cnum) cnum = 1;

                    barcodeFragment.setCsvColumnText(columnSourceName);
                    barcodeFragment.setCsvCurrentColumn(cnum);
                    barcodeFragment.setCsvMaxColumn(columnSourceLength);

                    title = getString(R.string.Select_Barcode_Type);

                    barcodeFragment.setTitle(title);
                    barcodeFragment.setCallbackTargetTag(HomeFragment.this.getTag());
                    // The barcode list is pushed only when transactions are not suppressed and no
                    // fragment with its class-name tag is already attached. This keeps repeated
                    // taps from stacking copies. The tap suppression call follows only a committed
                    // transaction.
                    if (mSuppressesFragmentTransaction == false &&
                            mActivity.getSupportFragmentManager().findFragmentByTag(barcodeFragment.getClass().getName()) == null) {
                        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.view_root_container, barcodeFragment, barcodeFragment.getClass().getName());
                        transaction.addToBackStack(null);
                        transaction.commit();
                        suppressTapEventTransiently();
                    }
                    // The status view is hidden and its toggle unchecked together, so the button
                    // state keeps matching the panel.
                    if(mStatusViewController.isShowing()) {
                        mStatusViewController.hide(true);
                        mStatusButton.setChecked(false);
                    }
                    // Returns directly because the barcode list was shown above. Falling through
                    // would reach the shared path at the end with a null fragment.
                    return;
                case R.id.button_hand_write:
                    fragment = new HandWriteFragment();
                    TapeRenderer renderer = getCurrentRenderer();
                    ((HandWriteFragment)fragment).setRenderer(renderer);
                    ((HandWriteFragment)fragment).setTapeLengthMaxMM(Utils.getTapeLengthMaxMM(mPreviewController.getTapeBreadthMM(), mPreviewController.isMixLength()));
                    fragment.setContentResourceId(R.layout.fragment_hand_write);
                    title = getString(R.string.Handwrite_Title);
                    break;
                case R.id.button_select_photo:
                    final SelectOnlineServiceDialog photoDlg = new SelectOnlineServiceDialog();
                    photoDlg.setMode(SelectOnlineServiceDialog.Mode.PhotoSource);
                    // The listener is registered before showDialog and bound to the dialog's
                    // lifecycle, the same way the CSV source dialog is handled.
                    getParentFragmentManager().setFragmentResultListener("REQUEST_PHOTO_SOURCE", photoDlg, new FragmentResultListener() {
                        @Override
                        public void onFragmentResult(final String requestKey, final Bundle result) {
                            Boolean cancelFlag = result.getBoolean("isCancelled");
                            // The type is read as an enum ordinal before the cancel check, so the
                            // result must hold a valid index into ServiceType.values() whether or
                            // not the user cancelled.
                            SelectOnlineServiceDialog.ServiceType type =
                                    SelectOnlineServiceDialog.ServiceType.values()[result.getInt("type")];

                            if (cancelFlag) {
                                return;
                            }

                            if (type == SelectOnlineServiceDialog.ServiceType.Gallery) {
                                showSelectPhotoFragment(null);
                            } else {
                                // Dropbox and Google Drive get their service name string. Any
                                // other non-gallery type falls back to resource id 0.
                                int resourceId;
                                if (type == SelectOnlineServiceDialog.ServiceType.Dropbox) {
                                    resourceId = R.string.OnlineService_Dropbox;
                                } else if (type == SelectOnlineServiceDialog.ServiceType.GoogleDrive) {
                                    resourceId = R.string.OnlineService_GoogleDrive;
                                } else {
                                    resourceId = 0;
                                }

                                OnlineServiceBrowseFragment fragment = new OnlineServiceBrowseFragment();
                                fragment.setServiceName(getString(resourceId));
                                fragment.setCallbackTargetTag(getTag());
                                fragment.setAllowedFileTypes(EnumSet.of(OnlineServiceBrowseFragment.FileType.Image));

                                // The suffix keeps this browse fragment's tag apart from instances
                                // opened from other screens under the bare class name.
                                showFragment(fragment, fragment.getClass().getName() + "_FromHomeFragment");
                            }
                        }
                    });
                    showDialog(photoDlg, photoDlg.getClass().getName());
                    break;
                case R.id.button_setting:
                    TapeRenderer currentRenderer = getCurrentRenderer();
                    // Without a current renderer there is nothing to configure. The break leaves
                    // fragment null, so the shared path shows nothing.
                    if (currentRenderer == null) {
                        break;
                    }
                    PrintSettingFragment printSettingFragment = new PrintSettingFragment();
                    printSettingFragment.setPrinterInformation(mLwPrint.getPrinterInformation());
                    printSettingFragment.setPrinterName(mDisplayName);
                    // A minimum tape width is passed only for multi-item layouts; a single layout
                    // has no lower bound set here.
                    if (mPreviewController.isSingleLayout() == false) {
                        printSettingFragment.setMinimumTapeWidth(mPreviewController.getMinimumTapeBreadthMM());
                    }
                    printSettingFragment.setTapeRenderer(currentRenderer);
                    printSettingFragment.setCallbackTargetTag(getTag());

                    printSettingFragment.setContentResourceId(R.layout.fragment_print_setting);

                    printSettingFragment.setHeaderLeftButtonType(FragmentBase.HeaderButtonType.Custom);
                    printSettingFragment.setHeaderRightButtonType(FragmentBase.HeaderButtonType.None);

                    long length = Math.round(mPreviewController.getTapeLengthMM());
                    String printSettingTitle = null;

                    printSettingFragment.setTitle(printSettingTitle);
                    printSettingFragment.setCallbackTargetTag(getTag());

                    showFragment(printSettingFragment, MainActivity.DuplicationType.TOOL_BAR);
                    if(mStatusViewController.isShowing()) {
                        mStatusViewController.hide(true);
                        mStatusButton.setChecked(false);
                    }
                    // Returns because print settings is shown with the TOOL_BAR duplication type,
                    // not the NORMAL type used by the shared path below.
                    return;
                default: break;
            }

            if (fragment != null) {
                fragment.setTitle(title);

                fragment.setCallbackTargetTag(HomeFragment.this.getTag());
                showFragment(fragment, MainActivity.DuplicationType.NORMAL);
                // Opening any editor closes the printer status panel and unchecks its toggle so
                // the two stay in sync.
                if(mStatusViewController.isShowing()) {
                    mStatusViewController.hide(true);
                    mStatusButton.setChecked(false);
                }
            }
        }
    };

    /**
     * Handles the print button. It starts printing through PrintFragment with this fragment's tag
     * as the callback target, and opens the status view to show progress.
     */
    private View.OnClickListener mClickPrintListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Printing is ignored while isDuplicationFragment reports a TOOL_BAR fragment, the
            // type print settings is opened with.
            if(isDuplicationFragment(MainActivity.DuplicationType.TOOL_BAR)) return;
            boolean confirmMultiplePages = false;
            confirmMultiplePages = containsMultiplePages();
            // Labels with several pages go through a confirmation dialog first. The print job
            // starts directly only for a single page.
            if (confirmMultiplePages == true) {
                showMultiplePageConfirmDialog();
            } else {
                PrintFragment.performPrint(getParentFragmentManager(), getTapeInfo(), mLwPrint.getPrinterInformation(), HomeFragment.this.getTag());

                mStatusViewController.setPrinting(true);
                // Whether the status view was already visible is recorded before it is forced open
                // for printing.
                mIsStatusViewShown = mStatusViewController.isShowing();
                if (!mIsStatusViewShown) {
                    mStatusViewController.show(true);
                }
            }
        }
    };

}
