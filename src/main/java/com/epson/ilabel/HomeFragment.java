/*
 * Runs the main label editor: a preview of the tape, driven by mPreviewController, sits beside a
 * three-page pager of settings, content buttons and position controls. Button taps open editor
 * fragments and dialogs, and their results come back through the listener methods, which apply the
 * change to the preview, refresh the dependent buttons and set mEditFlag. Printer state arrives
 * from discovery, the status receiver and the refresh tasks, and it decides whether Print is
 * enabled, what the header status shows and the tape width. The document is kept as a plist under
 * files/HomeView: onPause saves it in the background, and onCreateView reloads it once the font
 * list is ready and then runs any dashboard operation passed in the arguments. Most entry points
 * share mSuppressesFragmentTransaction as a 500 ms lock against double taps.
 */
package com.epson.ilabel;
import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.epson.ilabel.adapter.PrintCallbackAdapter;
import com.epson.ilabel.common.AlertDialogFragment;
import com.epson.ilabel.common.EditActionDialogFragment;
import com.epson.ilabel.common.FileManager;
import com.epson.ilabel.common.FontSettingDialog;
import com.epson.ilabel.common.FormInfo;
import com.epson.ilabel.common.PauseHandler;
import com.epson.ilabel.common.PlistParser;
import com.epson.ilabel.common.PlistWriter;
import com.epson.ilabel.common.PrintFragment;
import com.epson.ilabel.common.PrintSettingsManager;
import com.epson.ilabel.common.TapeInfo;
import com.epson.ilabel.common.TapeLengthDialog;
import com.epson.ilabel.common.TapeWidthDialog;
import com.epson.ilabel.common.Utils;
import com.epson.ilabel.common.net.EpsonURL;
import com.epson.ilabel.common.status.AppLWPrint;
import com.epson.ilabel.common.status.PrinterStatusObserverAgent;
import com.epson.ilabel.common.status.PrinterStatusReceiver;
import com.epson.ilabel.csv.CsvLabelData;
import com.epson.ilabel.csv.CsvLabelItem;
import com.epson.ilabel.csv.CsvSettingFragment;
import com.epson.ilabel.csv.CsvSourceListFragment;
import com.epson.ilabel.csv.CsvTerm;
import com.epson.ilabel.csv.ObjectSerializerHelper;
import com.epson.ilabel.csv.SelectCsvDialog;
import com.epson.ilabel.draw.datasource.AssetBitmapProvider;
import com.epson.ilabel.draw.datasource.BitmapProvider;
import com.epson.ilabel.draw.datasource.ContentUriBitmapProvider;
import com.epson.ilabel.draw.datasource.FileBitmapProvider;
import com.epson.ilabel.draw.path.PathInfo;
import com.epson.ilabel.draw.renderer.RendererParser;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer.BarcodeAlign;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer.ImageAlign;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.draw.renderer.content.BitmapRenderer;
import com.epson.ilabel.draw.renderer.content.TextRenderer;
import com.epson.ilabel.font.FontInfo;
import com.epson.ilabel.font.FontManager;
import com.epson.ilabel.handwrite.HandWriteFragment;
import com.epson.ilabel.onlineservice.OnlineServiceBrowseFragment;
import com.epson.ilabel.onlineservice.OnlineServiceSaveFragment;
import com.epson.ilabel.onlineservice.SelectOnlineServiceDialog;
import com.epson.lwprint.sdk.LWPrintBarcode;
import com.epson.lwprint.sdk.LWPrintDataMatrix;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinter;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinterCallback;
import com.epson.lwprint.sdk.LWPrintForApp;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Child fragments and dialogs receive this fragment's tag through setCallbackTargetTag or
 * setResultCallbackTargetTag, and their results arrive through the interface methods listed here.
 * Each handler edits the document through mPreviewController and then re-syncs the button states
 * that depend on it.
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
    /**
     * Argument keys and values for dashboard actions. HomeOperation names the action, and
     * dashboardOperation and dashboardOperationWithConfirmation read it after the document loads.
     * Much of the code uses the literal strings rather than these constants, so the two sets must
     * stay equal.
     */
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

    /**
     * Parameter keys read together with HomeOperation. For example, NumberOfLabels gives the label
     * count for a MixLength document, and Text carries the QR, Data Matrix, linear barcode or
     * timestamp text applied to a new label.
     */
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
     * Numeric request codes. The fragment-result listeners below use string request keys with
     * matching names, such as "REQUEST_TAPE_LENGTH", rather than these ints.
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

    private static String WifiType = "_pdl-datastream._tcp.local.";

    /**
     * Main-looper handler. The delayed releases of mSuppressesFragmentTransaction, the deferred
     * document work and the UI updates posted from background threads all run through it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Shared printer object obtained from MainActivity.sharedLWPrint in onCreateView. It holds the
     * current printer information, and its model name decides preview resolution and whether
     * Refresh is enabled.
     */
    private AppLWPrint mLwPrint;
    /**
     * Most recent printer information applied by onFindPrinter or applyPrinterInfo. initViews
     * reapplies it after the views are rebuilt.
     */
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

    /**
     * Toggle for the status area. Every place that hides the status view also unchecks this
     * toggle, so the two stay in step.
     */
    protected ToggleButton mStatusButton;

    /**
     * Text alignment and portrait direction as last chosen. reDisplayDocument restores them onto
     * the freshly inflated radio group and toggle after a configuration change.
     */
    protected Paint.Align mPaintAlign = null;
    protected boolean mDirectionFlg = false;

    /**
     * Two wait indicators. setWaitVisibility shows mLayoutLoading for PDF labels and
     * mLayoutProgress otherwise, and hides both when asked to hide.
     */
    private View mLayoutLoading;
    private View mLayoutProgress;
    /**
     * onCreateAnimator slides the view in only while this is true and then clears it, so only the
     * first entry animates.
     */
    private boolean mFirstTime = true;
    FragmentActivity mActivity = null;

    /**
     * The pager shows three pre-inflated pages kept in mPageViews: index 0 holds text and tape
     * settings, 1 the content buttons, and 2 the image and barcode position groups.
     * mCurrentPagerItem records the page shown so updateContentButtonStates can return to it.
     */
    private ViewPager mContentPager;
    private View mStatusView;
    private PopupMenu mPopupMenu;
    private List<View> mPageViews;
    private int mCurrentPagerItem;
    private PrinterStatusObserverAgent mPrinterStatusAgent;
    private PrinterStatusReceiver mPrinterStatusReceiver;
    private ImageView mImagePrinterStatus;
    private TextView mTextPrinterStatus;

    /**
     * Tap lock shared by most entry points. It is set before a fragment, dialog or task starts and
     * cleared by a 500 ms delayed post or at task end. showFragment and showDialog silently do
     * nothing while it is set, so code that sets it itself must commit its transaction directly.
     */
    private boolean mSuppressesFragmentTransaction;

    /**
     * Paused in onPause and resumed in onResume. Confirmation dialogs and the pop after the
     * back-key PDF save go through it rather than straight to the fragment manager.
     */
    private PauseHandler mPauseHandler = new PauseHandler();
    private static final String Home_View_FileName = "Home_ViewFile";

    /**
     * Category and file name of the open document. A category of "Mix-Length" switches the preview
     * into mix-length mode and makes getTapeInfo use the label count as page text. A category of
     * "New Label" makes onSelectCsvInfo bind column 0 to "CTID-1".
     */
    private String mCatalogCategoryName = DefaultCategoryName;
    private String mCatalogFileName = DefaultCategoryName;

    private boolean mFetchingTapeWidth;             // テープ幅をプリンターから取得中かどうか
    /**
     * Set whenever a document is created or opened, so onPause saves even without edits. It is
     * cleared after a save finishes.
     */
    private boolean mNeedsAutoSave;
    /**
     * Boxed flag that initViews sets to false. It is true while the back-key save thread for a PDF
     * label runs; during that time onPause skips its own save and further back keys are consumed.
     */
    private Boolean mIsPDFSaving;

    private long mLastStatusUpdateTime; // 最後にプリンターの状態を更新した時刻

    private static final String CreateDocumentFlagKey = "CreateDocumentFlagKey";
    /**
     * Set by every edit applied to the preview. Together with mNeedsAutoSave it triggers the save
     * in onPause and the forced save on back for PDF labels.
     */
    private boolean mEditFlag;
    private static final String HomeDir = "HomeView";
    private static final String Pref_PageIndex = "Pref_PageIndex";
    private static final String DefaultCategoryName = "New Label";
    /**
     * Type passed to the most recent buttonRefreshProc call. RefreshProcSubAsyncRunnable releases
     * the tap lock only when it was NORMAL, because only that path takes the lock.
     */
    MainActivity.DuplicationType mRefreshDuplicationType;

    private PrintSettingsManager mPrintSettingManager;

    private static final String Dialog_ConfirmCreateNew = "Dialog_ConfirmCreateNew";
    private static final String Dialog_ConfirmOpenFile = "Dialog_ConfirmOpenFile";
    private static final String Dialog_ConfirmOpenCsv = "Dialog_ConfirmOpenPCsv";
    private static final String Dialog_ConfirmOpenPdf = "Dialog_ConfirmOpenPdf";

    private boolean mIsStatusViewShown;

    /**
     * Recreated by each initViews call around the new preview container. The renderer list,
     * current index and selected content IDs are carried over from the previous instance.
     */
    private TapePreviewController mPreviewController;
    /**
     * Created once and kept across view rebuilds. initStatusView binds it to the new status views
     * each time.
     */
    private StatusViewController mStatusViewController;

    /**
     * Loaded on a background thread in onCreateView. The document is only created after the list
     * is non-null. SendMailAsyncRunnable loads it from the font cache if it is still missing.
     */
    private List<FontInfo> mFontList;

    /**
     * Renderers held while the Dialog_ConfirmOpenFile confirmation is showing. They are opened and
     * cleared when that dialog returns OK.
     */
    private List<TapeRenderer> mRendererListToOpen;

    /**
     * Static, so it outlives this fragment instance. onCreateView applies it to show a known
     * printer instead of the discovering state, and setInfoFindPrinter and applyPrinterInfo update
     * it.
     */
    public static Map<String, String> initialPrinterInfo;

    public static Map<String, Integer> initialPrinterStatus;

    /**
     * Content ID used for CSV column bindings of the barcode in single-layout documents. The
     * select-column handlers use the same literal "CTID-3".
     */
    private static final String CONTENT_ID_BARCODE = "CTID-3";

    /**
     * Non-null while the document is bound to CSV data. It disables the contacts choice, supplies
     * the column choices for the text and barcode editors, and is serialized into the saved
     * document.
     */
    private CsvLabelData mCsvData;

    private static final String ContainerHeightKey = "ContainerHeightKey";

    private static final String Dialog_ConfirmMultiplePages = "Dialog_ConfirmMultiplePages";
    private static final String Dialog_ConfirmCreateNewMixLength = "Dialog_ConfirmCreateNewMixLength";

    /**
     * Matches the literal request code 16 used by showContactsFragment and
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 16;

    private static final int MAX_AVAILABLE = 20;
    /**
     * Fair semaphore with 20 permits. Each onFindPrinter thread holds one permit while it probes a
     * printer, so at most 20 probes run at once.
     */
    private final Semaphore semaphore = new Semaphore(MAX_AVAILABLE, true);

    private String mPdfPssword;
    private boolean mIsPdfLabel = false;

    /**
     * URI of a PDF or CSV waiting for the "delete current label" confirmation. onAlertDialogResult
     * reads it when OK is pressed.
     */
    private Uri mUri = null;

    /**
     * Image choice saved while the new-label confirmation is open. It is used and then reset when
     * Dialog_ConfirmCreateNew returns OK.
     */
    private BitmapProvider mBitmapProviderForNewLabel;
    private BitmapRenderer.BinarizeType mBitmapBinarizeTypeForNewLabel;
    private int mBitmapThresholdForNewLabel;
    /**
     * Clone of a PDF provider, kept so onPhotoSettingComplete can build one label per PDF page.
     * requestCreateNewDocument clears it on every path.
     */
    private ContentUriBitmapProvider mBitmapProvider;

    /**
     * Registered as a field initializer so it exists before the fragment is created, as the
     * Activity Result API requires. showSelectPhotoFragment launches it with the system picker. On
     * RESULT_OK with data, the picked URI is wrapped in a provider and the binarization screen
     * opens.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == -1) { // Activity.RESULT_OK
                            Intent data = result.getData();
                            if(data != null) {
                                Uri uri = data.getData();
                                ContentResolver activityContentResolver = getActivity().getContentResolver();
                                ContentUriBitmapProvider bp = new ContentUriBitmapProvider(activityContentResolver, uri, "");
                                // A null from create() means the content could not be read as a
                                // bitmap; in that case the pick is dropped without a message.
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
     * Shared by the six content buttons and the settings button. A case either builds a
     * FragmentBase and breaks to the common tail, which titles it, targets this fragment's tag,
     * shows it and closes the status view, or handles everything itself and returns.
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
                    // Contacts cannot be offered while a CSV is bound; otherwise the preview
                    // decides through canApplyContactsType. The dialog always offers CSV.
                    boolean enableText = true;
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
                    // The dialog is the lifecycle owner, so this listener is removed when the
                    // dialog is destroyed and cannot fire into a later dialog.
                    getParentFragmentManager().setFragmentResultListener("REQUEST_CSV_SOURCE", csvtextDialog, new FragmentResultListener() {
                        @Override
                        public void onFragmentResult(final String requestKey, final Bundle result) {
                            result.getString("printerName");
                            Boolean cancelFlag = result.getBoolean("isCancelled");
                            // The type index is read before the cancel check, so the dialog must
                            // return a valid index even when cancelled. A missing "type" key reads
                            // as 0, the first constant.
                            SelectCsvDialog.ServiceType type = SelectCsvDialog.ServiceType.values()[result.getInt("type")];

                            if (cancelFlag == true) {
                                return;
                            }
                            // A CSV choice opens the CSV source list; any other type opens
                            // contacts, which checks the read-contacts permission first.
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
                    // CSV column defaults for the barcode type list: no CSV gives max 0 and
                    // current -1. With a header of 4 columns the max is 3; a text binding on
                    // column 5 is beyond that and becomes 1. The binding is looked up by the
                    // active text renderer's ID.
                    int columnSourceLength = 0;
                    String columnSourceName = "";
                    int cnum = -1;
                    if(mCsvData != null) {
                        List<String> dataColumns = mCsvData.getCsv_h();
                        if (dataColumns != null) {
                            String editTextViewId = mPreviewController.getActiveTextRendererID();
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
                    if (columnSourceLength < cnum) cnum = 1;

                    barcodeFragment.setCsvColumnText(columnSourceName);
                    barcodeFragment.setCsvCurrentColumn(cnum);
                    barcodeFragment.setCsvMaxColumn(columnSourceLength);

                    title = getString(R.string.Select_Barcode_Type);

                    barcodeFragment.setTitle(title);
                    barcodeFragment.setCallbackTargetTag(HomeFragment.this.getTag());
                    // The barcode list uses replace instead of the add used by showFragment. It is
                    // committed only when the tap lock is free and no instance exists under its
                    // class-name tag. The case returns, skipping the common tail.
                    if (mSuppressesFragmentTransaction == false &&
                            mActivity.getSupportFragmentManager().findFragmentByTag(barcodeFragment.getClass().getName()) == null) {
                        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.view_root_container, barcodeFragment, barcodeFragment.getClass().getName());
                        transaction.addToBackStack(null);
                        transaction.commit();
                        suppressTapEventTransiently();
                    }
                    if(mStatusViewController.isShowing()) {
                        mStatusViewController.hide(true);
                        mStatusButton.setChecked(false);
                    }
                    return;
                case R.id.button_hand_write:
                    fragment = new HandWriteFragment();
                    // Handwriting edits the renderer of the current page, and the maximum tape
                    // length comes from the current breadth and mix-length mode.
                    TapeRenderer renderer = getCurrentRenderer();
                    ((HandWriteFragment)fragment).setRenderer(renderer);
                    ((HandWriteFragment)fragment).setTapeLengthMaxMM(Utils.getTapeLengthMaxMM(mPreviewController.getTapeBreadthMM(), mPreviewController.isMixLength()));
                    fragment.setContentResourceId(R.layout.fragment_hand_write);
                    title = getString(R.string.Handwrite_Title);
                    break;
                case R.id.button_select_photo:
                    // Photo source dialog. Gallery opens the system picker; the other service
                    // types open an online browse fragment limited to image files.
                    final SelectOnlineServiceDialog photoDlg = new SelectOnlineServiceDialog();
                    photoDlg.setMode(SelectOnlineServiceDialog.Mode.PhotoSource);
                    getParentFragmentManager().setFragmentResultListener("REQUEST_PHOTO_SOURCE", photoDlg, new FragmentResultListener() {
                        @Override
                        public void onFragmentResult(final String requestKey, final Bundle result) {
                            Boolean cancelFlag = result.getBoolean("isCancelled");
                            SelectOnlineServiceDialog.ServiceType type =
                                    SelectOnlineServiceDialog.ServiceType.values()[result.getInt("type")];

                            if (cancelFlag) {
                                return;
                            }

                            if (type == SelectOnlineServiceDialog.ServiceType.Gallery) {
                                showSelectPhotoFragment(null);
                            } else {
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

                                // The suffixed tag is what showFragment checks for an existing
                                // instance, so this browse fragment is tracked apart from one
                                // registered under its bare class name.
                                showFragment(fragment, fragment.getClass().getName() + "_FromHomeFragment");
                            }
                        }
                    });
                    showDialog(photoDlg, photoDlg.getClass().getName());
                    break;
                case R.id.button_setting:
                    TapeRenderer currentRenderer = getCurrentRenderer();
                    // With no renderer at the current index, nothing opens.
                    if (currentRenderer == null) {
                        break;
                    }
                    PrintSettingFragment printSettingFragment = new PrintSettingFragment();
                    printSettingFragment.setPrinterInformation(mLwPrint.getPrinterInformation());
                    printSettingFragment.setPrinterName(mDisplayName);
                    // A minimum tape width is passed only for multi-layout documents, where the
                    // layout limits how narrow the tape can be.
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
                    return;
                default: break;
            }

            if (fragment != null) {
                fragment.setTitle(title);

                fragment.setCallbackTargetTag(HomeFragment.this.getTag());
                showFragment(fragment, MainActivity.DuplicationType.NORMAL);
                if(mStatusViewController.isShowing()) {
                    mStatusViewController.hide(true);
                    mStatusButton.setChecked(false);
                }
            }
        }
    };

    /**
     * Printing with two or more non-empty pages first asks whether to print all pages. Otherwise
     * it prints at once and shows the status view, remembering in mIsStatusViewShown whether it
     * was already open so onPrintComplete can restore it.
     */
    private View.OnClickListener mClickPrintListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(isDuplicationFragment(MainActivity.DuplicationType.TOOL_BAR)) return;
            boolean confirmMultiplePages = false;
            confirmMultiplePages = containsMultiplePages();
            if (confirmMultiplePages == true) {
                showMultiplePageConfirmDialog();
            } else {
                PrintFragment.performPrint(getParentFragmentManager(), getTapeInfo(), mLwPrint.getPrinterInformation(), HomeFragment.this.getTag());

                mStatusViewController.setPrinting(true);
                mIsStatusViewShown = mStatusViewController.isShowing();
                if (!mIsStatusViewShown) {
                    mStatusViewController.show(true);
                }
            }
        }
    };

    /**
     * Receives selection, paging and edit requests from the preview. The edit requests open the
     * matching editor or an Edit/Delete dialog, and the status view is closed before showing
     * anything.
     */
    private TapePreviewController.Callback mPreviewCallback = new TapePreviewController.Callback() {
        @Override
        public void onChangeSelection(TapePreviewController controller) {
            updateContentButtonStates();
        }
        @Override
        public void onScrollPage(TapePreviewController controller) {
            // Update button status
            updateContentButtonStates();
            // Changing pages can change the tape size, the page counter, the position options and
            // whether Print applies, so all are refreshed.
            updateTapeSize();
            updatePageControl();
            updatePositionButtons();
            updateToolbarButtonStates();
        }
        @Override
        public void onRequestEditText(TapePreviewController controller, String text) {

            showTextInputFragment(text, MainActivity.DuplicationType.NORMAL);
            if(mStatusViewController.isShowing())
            {
                mStatusViewController.hide(true);
                mStatusButton.setChecked(false);
            }
        }
        @Override
        public void onRequestEditQRCode(TapePreviewController controller, String text) {
            // With no QR code or empty QR text, the editor opens directly. Otherwise the user
            // first chooses between Delete and Replace.
            if( mPreviewController.getQRCodeText() == null || mPreviewController.getQRCodeText().length()==0 ) {
                //If there is no QRCode or the text is empty, the QRCode replacement processing is performed.
                showReplaceQRCodeFragment();
            } else {
                EditActionDialogFragment fragment = new EditActionDialogFragment();

                getParentFragmentManager().setFragmentResultListener("REQUEST_EDIT_QR_CODE", fragment, new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(String requestKey, Bundle result) {
                        EditActionDialogFragment.Action action =
                                EditActionDialogFragment.Action.values()[result.getInt("action")];
                        if (action == EditActionDialogFragment.Action.Delete) {
                            // Deleting clears the QR text and resets the barcode alignment to
                            // None, then re-syncs the position radios so they disable.
                            mPreviewController.applyQRCodeText(null);
                            mPreviewController.applyBarcodeAlign(SingleLayoutRenderer.BarcodeAlign.None);
                            updatePositionButtons();
                        } else if (action == EditActionDialogFragment.Action.Replace) {
                            showReplaceQRCodeFragment();
                        }
                    }
                });
                showDialog(fragment, fragment.getClass().getName());
                // Hide the information area when displaying the dialogue
                if(mStatusViewController.isShowing())
                {
                    mStatusViewController.hide(true);
                    mStatusButton.setChecked(false);
                }
            }
        }

        @Override
        public void onRequestEditDataMatrix(TapePreviewController controller, String text) {
            if( mPreviewController.getDataMatrixText() == null || mPreviewController.getDataMatrixText().length()==0 ) {
                showReplaceDataMatrixFragment();
            } else {
                EditActionDialogFragment fragment = new EditActionDialogFragment();

                getParentFragmentManager().setFragmentResultListener("REQUEST_EDIT_DATA_MATRIX", fragment, new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(String requestKey, Bundle result) {
                        EditActionDialogFragment.Action action =
                                EditActionDialogFragment.Action.values()[result.getInt("action")];
                        if (action == EditActionDialogFragment.Action.Delete) {
                            // Deleting a Data Matrix passes null text but keeps the current shape
                            // and prefix.
                            mPreviewController.applyDataMatrixText(null, mPreviewController.getDataMatrixShape(),mPreviewController.getDataMatrixPrefix());
                            mPreviewController.applyBarcodeAlign(SingleLayoutRenderer.BarcodeAlign.None);
                            updatePositionButtons();
                        } else if (action == EditActionDialogFragment.Action.Replace) {
                            showReplaceDataMatrixFragment();
                        }
                    }
                });
                showDialog(fragment, fragment.getClass().getName());
                // Hide the information area when displaying the dialogue
                if(mStatusViewController.isShowing())
                {
                    mStatusViewController.hide(true);
                    mStatusButton.setChecked(false);
                }
            }
        }

        @Override
        public void onRequestEditLinearBarcode(TapePreviewController controller, String text, LWPrintBarcode.Type type, boolean usesCheckDigit, boolean showsText) {
            if( mPreviewController.getLinearBarcodeText() == null || mPreviewController.getLinearBarcodeText().length()==0 ) {
                showReplaceLieanarBarcodeFragment();
            } else {
                EditActionDialogFragment fragment = new EditActionDialogFragment();

                getParentFragmentManager().setFragmentResultListener("REQUEST_EDIT_LINEAR_BARCODE", fragment, new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(String requestKey, Bundle result) {
                        EditActionDialogFragment.Action action = EditActionDialogFragment.Action.values()[result.getInt("action")];
                        if (action == EditActionDialogFragment.Action.Delete) {
                            // Deleting a linear barcode passes null text and keeps its type,
                            // check-digit and show-text flags.
                            mPreviewController.applyLinearBarcode(mPreviewController.getLinearBarcodeType(), null, mPreviewController.getLinearBarcodeUsesCheckDigit(), mPreviewController.getLinearBarcodeShowsText());
                            mPreviewController.applyBarcodeAlign(SingleLayoutRenderer.BarcodeAlign.None);
                            updatePositionButtons();
                        } else if (action == EditActionDialogFragment.Action.Replace) {
                            showReplaceLieanarBarcodeFragment();
                        }
                    }
                });
                showDialog(fragment, fragment.getClass().getName());
                // Hide the information area when displaying the dialogue
                if(mStatusViewController.isShowing())
                {
                    mStatusViewController.hide(true);
                    mStatusButton.setChecked(false);
                }
            }
        }

        @Override
        public void onRequestEditImage(TapePreviewController controller) {
            // Images always go through the Delete/Replace choice. Replace reopens the symbol or
            // photo flow through showFragmentForImageContent.
            EditActionDialogFragment fragment = new EditActionDialogFragment();

            getParentFragmentManager().setFragmentResultListener("REQUEST_EDIT_IMAGE", fragment, new FragmentResultListener() {
                @Override
                public void onFragmentResult(String requestKey, Bundle result) {
                    EditActionDialogFragment.Action action =
                            EditActionDialogFragment.Action.values()[result.getInt("action")];
                    if (action == EditActionDialogFragment.Action.Delete) {
                        mPreviewController.applyBitmapProvider(null);
                        mPreviewController.applyImageAlign(SingleLayoutRenderer.ImageAlign.None);
                        updatePositionButtons();
                    } else if (action == EditActionDialogFragment.Action.Replace) {
                        showFragmentForImageContent();
                    }
                }
            });
            showDialog(fragment, fragment.getClass().getName());
            // Hide the information area when displaying the dialogue
            if(mStatusViewController.isShowing())
            {
                mStatusViewController.hide(true);
                mStatusButton.setChecked(false);
            }
        }
        @Override
        public void onRequestChangeFrame(TapePreviewController controller) {
            // Delegates to the frame button so frame changes follow the same path, and the same
            // tap lock, as a direct tap.
            mButtonOuterFrame.performClick();
        }
    };

    /**
     * An empty arguments bundle is set here because every flag and operation key of this fragment
     * lives in getArguments, which must not be null.
     */
    public HomeFragment() {
        mFirstTime = true;
        setArguments(new Bundle());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds the view in order: settings manager, layout and views, the shared printer
        // callback, background font loading that later creates the document, the printer-status
        // agent, and finally any printer already known. A null activity yields no view.
        mPrintSettingManager = new PrintSettingsManager(getActivity());

        mActivity =  getActivity();
        if (mActivity == null) return null;

        // It must be held to layout the animation of onCreateAnimator.
        getArguments().putInt("ContainerHeightKey", container.getMeasuredHeight());

        final View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        initViews(rootView);
        mButtonRefresh.setEnabled(false);
        // Create LWPrint
        mLwPrint = MainActivity.sharedLWPrint();
        // Print progress from the shared printer object is routed back to this fragment by its
        // tag.
        PrintCallbackAdapter printCallback = new PrintCallbackAdapter(getParentFragmentManager());
        printCallback.setTargetTag(getTag());
        mLwPrint.setCallback(printCallback);

        FontManager fontManager = new FontManager(mActivity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The spinner shows when there is no font cache, or while "SavingFlag" says a save from an
        // earlier pause is still writing the document file.
        if(fontManager.hasCache() == false || prefs.getBoolean("SavingFlag",false)==true){
            mLayoutProgress.setVisibility(View.VISIBLE);
        }
        // Loads fonts off the main thread, then polls every 500 ms until no save is in progress,
        // so the document is never read while it is half written. The rest runs on the main
        // handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                mFontList = FontManager.loadFontList(activity);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // Wait until saving has finished and the font list is available
                while(prefs.getBoolean("SavingFlag",false)==true || mFontList == null){
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // nothing to do
                    }
                }
                if (mFontList != null) {
                    // When the screen slides in, document loading waits 500 ms, which is longer
                    // than the 300 ms slide in onCreateAnimator.
                    long delay = animatesOnCreate() ? 500 : 0;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            mLayoutProgress.setVisibility(View.GONE);

                            // If there is no open document then create a new one

                            if(getArguments().getBoolean("CreateDocumentFlagKey",false)==false) {
                                createDocument(rootView);
                                getArguments().putBoolean("CreateDocumentFlagKey",true);
                            }
                        }
                    }, delay);
                }
            }
        }).start();

        // Creating and Binding PrinterStatusObserverAgent
        mPrinterStatusAgent = new PrinterStatusObserverAgent(getActivity());
        mPrinterStatusReceiver = new PrinterStatusReceiver(getParentFragmentManager(), getTag());
        mPrinterStatusAgent.bind();

        // With no remembered printer the status area shows discovering. Otherwise the saved info
        // is applied and the last status replayed through onUpdateStatus, so Print enabling is
        // correct at once.
        if (initialPrinterInfo == null) {
            mStatusViewController.setPrinterStatus(null);
            mStatusViewController.setDiscovering(true);
        } else {
            applyPrinterInfo(initialPrinterInfo);
            if (initialPrinterStatus != null) {
                mStatusViewController.setLastStatus(initialPrinterStatus);
                this.onUpdateStatus(initialPrinterInfo, initialPrinterStatus);
            }
        }

        updateContentButtonStates();
        return rootView;
    }

    /**
     * Discovery runs in DashboardFragment, found by its class-name tag. If it is not present,
     * nothing happens.
     */
    private void startDiscover() {
        DashboardFragment dashboardFragment = (DashboardFragment)getParentFragmentManager().findFragmentByTag(DashboardFragment.class.getName());
        if (dashboardFragment != null) {
            dashboardFragment.startDiscover();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Closes the status area when it is shown, else pops the back stack itself; either way the
        // back press is consumed and true is returned.
        if (mStatusViewController != null && mStatusViewController.isShowing()) {
            mStatusViewController.hide(true);
            mStatusButton.setChecked(false);
            return true;
        } else {
            getParentFragmentManager().popBackStack();
            return true;
        }
    }

    /**
     * Dismisses the two new-document confirmations because their OK result would act on views that
     * are being destroyed.
     */
    @Override
    public void onDestroyView() {
        // Check for content of document
        FragmentActivity activity = getActivity();
        if (activity != null) {
            checkDocument(activity);
        }

        // Unbind PrinterStatusObserverAgent
        mPrinterStatusAgent.unbind();

        AlertDialogFragment dialogFragment = (AlertDialogFragment)getParentFragmentManager().findFragmentByTag("Dialog_ConfirmCreateNew");
        if( dialogFragment!=null ) {
            dialogFragment.dismiss();
        }
        AlertDialogFragment dialogFragment2 = (AlertDialogFragment)getParentFragmentManager().findFragmentByTag("Dialog_ConfirmCreateNewMixLength");
        if( dialogFragment2!=null ) {
            dialogFragment2.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * When MainActivity's start display flag is non-zero (onResume sets 2, onPause sets 0), an
     * alarm relaunches MainActivity 50 ms later through an immutable PendingIntent. The activity
     * finishes in both cases.
     */
    void restart(){
        if(( (MainActivity)mActivity ).getStartDisplayFlg() != 0){
            Intent mainIntent = new Intent(mActivity, MainActivity.class);
            PendingIntent intent = PendingIntent.getActivity(mActivity, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 50, intent);
        }

        mActivity.finish();
    }

    /**
     * Rebuilds the layout in place instead of recreating the fragment. It saves the spinner and
     * refresh states, swaps in a newly inflated layout, rebinds every view through initViews
     * (which also rebuilds the preview with its renderers), then restores those states and the
     * alignment and direction controls.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View home_view = layoutInflater.inflate( R.layout.fragment_home, null);
        int visible = mLayoutProgress.getVisibility();
        boolean enable = mButtonRefresh.isEnabled();
        ViewGroup group = (ViewGroup)getView();

        // Once the container is emptied.
        group.removeAllViews();
        group.addView(home_view);

        initViews(group);
        reDisplayDocument(group);

        updateRefreshButtonStatus();

        mLayoutProgress.setVisibility(visible);
        mButtonRefresh.setEnabled(enable);

        // The popup is anchored to a view that no longer exists, so it is dismissed and forgotten.
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
            mPopupMenu = null;
        }
    }

    @Nullable
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator = null;
        int backStackCount = getParentFragmentManager().getBackStackEntryCount();
        if (animatesOnCreate() && (!enter && backStackCount == 0 || enter && mFirstTime)) {
            View view = getView();
            int containerHeight = getArguments().getInt("ContainerHeightKey");
            if (enter) {
                animator = ObjectAnimator.ofFloat(view, "y", new float[]{containerHeight, 0});
            } else {
                animator = ObjectAnimator.ofFloat(view, "y", new float[]{0, containerHeight});
            }
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(300);
        } else {
            animator = super.onCreateAnimator(transit, enter, nextAnim);
        }
        mFirstTime = false;
        return animator;
    }

    /**
     * Stored in the arguments so it survives with the fragment; read by onCreateView's load delay
     * and by onCreateAnimator.
     */
    public void setAnimatesOnCreate(boolean animatesOnCreate) {
        getArguments().putBoolean("AnimatesOnCreate", animatesOnCreate);
    }

    private boolean animatesOnCreate() {
        return getArguments().getBoolean("AnimatesOnCreate", false);
    }

    /**
     * Adapter for the content pager. When the page with the image/barcode
     * position bar is instantiated, its position buttons are updated.
     */
    private class ContentPageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mPageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View pageView = mPageViews.get(position);
            container.addView(pageView);
            if (position == 2) {
                updatePositionButtons();
            }
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view. It stays in mPageViews, so the fields and listeners bound to
            // it remain valid when the page is instantiated again.
            View pageView = (View) object;
            container.removeView(pageView);
        }
    }

    /**
     * Binds every view field and listener for a freshly inflated layout. Called from onCreateView
     * and again from onConfigurationChanged, so it must be safe to run on an already populated
     * fragment.
     */
    private void initViews(View view) {
        mTextPrinterStatus = view.findViewById(R.id.text_printer_status);
        mImagePrinterStatus = view.findViewById(R.id.image_printer_status);

        ImageButton submenu = view.findViewById(R.id.button_submenu);
        // Menu taps are ignored while the tap lock is set, and each accepted tap takes the lock
        // for 500 ms.
        submenu.setOnClickListener(v -> {
            if (mSuppressesFragmentTransaction) {
                return;
            }
            onClickMenuButton(v);
            suppressTapEventTransiently();
        });

        mButtonPrint = view.findViewById(R.id.button_print);
        LinearLayout layout = view.findViewById(R.id.layout_preview_container);
        ImageButton button = view.findViewById(R.id.button_setting);
        mButtonPreview = view.findViewById(R.id.button_show_preview);

        mLayoutProgress = view.findViewById(R.id.layout_progress);
        mLayoutLoading = view.findViewById(R.id.layout_loading);
        mContentPager = view.findViewById(R.id.pager_contents);
        mPositionBar = view.findViewById(R.id.view_position_bar);
        mRadioTextAlign = view.findViewById(R.id.radio_text_align);

        // The order of these inflations fixes the page indexes that the code below and
        // ContentPageAdapter rely on.
        mPageViews = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        mPageViews.add(inflater.inflate(R.layout.view_home_page_1, mContentPager, false));
        mPageViews.add(inflater.inflate(R.layout.view_home_page_2, mContentPager, false));
        mPageViews.add(inflater.inflate(R.layout.view_home_page_3, mContentPager, false));
        mContentPager.setAdapter(new ContentPageAdapter());
        mContentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the position-bar indicator in step with the pager and remembers the page
                // for updateContentButtonStates.
                mPositionBar.check(mPositionBar.getChildAt(position).getId());
                mCurrentPagerItem = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mPositionBar.check(mPositionBar.getChildAt(0).getId());

        //Text property
        mButtonFont = mPageViews.get(0).findViewById(R.id.button_font);
        mRadioTextAlign = mPageViews.get(0).findViewById(R.id.radio_text_align);

        mButtonFont = mPageViews.get(0).findViewById(R.id.button_font);
        mButtonRefresh = mPageViews.get(0).findViewById(R.id.button_refresh);
        mTapeLengthButton = mPageViews.get(0).findViewById(R.id.button_tape_length);
        mTapeWidthButton = mPageViews.get(0).findViewById(R.id.button_tape_width);
        mRadioTapeLengthAuto = mPageViews.get(0).findViewById(R.id.radio_tape_length);
        // Get view.
        mButtonDirection = mPageViews.get(0).findViewById(R.id.button_direction);
        RadioButton radioButtonAuto = mPageViews.get(0).findViewById(R.id.button_auto);
        Paint mTestPaint = new Paint();
        // Both radio labels get the smaller of the two sizes Utils.getFontSize computes for each
        // button's text and layout box, so "auto" and "manual" show at the same size.
        float fontSizeAuto = Utils.getFontSize(radioButtonAuto.getText().toString(),
                Utils.pxTodx(getActivity(),radioButtonAuto.getLayoutParams().width),
                Utils.pxTodx(getActivity(),radioButtonAuto.getLayoutParams().height),
                16,mTestPaint);
        RadioButton radioButtonManual = mPageViews.get(0).findViewById(R.id.button_manual);
        float fontSizeManual = Utils.getFontSize(radioButtonManual.getText().toString(),
                Utils.pxTodx(getActivity(),radioButtonManual.getLayoutParams().width),
                Utils.pxTodx(getActivity(),radioButtonManual.getLayoutParams().height),
                16,mTestPaint);
        float fontSize = Math.min(fontSizeAuto, fontSizeManual);
        radioButtonAuto.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSize);
        radioButtonManual.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSize);

        mButtonMirrorMode = mPageViews.get(0).findViewById(R.id.button_mirror_mode);

        // The listener also fires when code calls setChecked with a changed state, for example
        // when updatePositionButtons syncs the mirror toggle from the preview, and every firing
        // sets mEditFlag.
        mButtonMirrorMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreviewController.applyMirrorMode(isChecked);
                mEditFlag = true;
            }
        });

        mButtonFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextRenderer renderer = mPreviewController.getActiveTextRenderer();
                if (renderer != null) {
                    FontSettingDialog dialog = new FontSettingDialog();
                    dialog.setSelectedFontName(renderer.getFontName());
                    boolean isAutoFitEnable = mPreviewController.isAutoFitEnabled();
                    dialog.setAutoFitEnabled(isAutoFitEnable);
                    dialog.setAutoFit(isAutoFitEnable && renderer.isHorizontalAutoShrink());
                    dialog.setFontList(mFontList);
                    dialog.setFontSize(renderer.getTextSize());
                    // The dialog returns the size as an index into TextRenderer.TextSize.values();
                    // for example, 2 selects the third constant. The renderer is looked up again
                    // because the active text may have changed while the dialog was open.
                    getParentFragmentManager().setFragmentResultListener("REQUEST_FONT_SETTING", dialog, new FragmentResultListener() {
                        @Override
                        public void onFragmentResult(String requestKey, Bundle result) {
                            String fontName = result.getString("fontName");
                            Boolean isAutoFit = result.getBoolean("isAutoFit");
                            int fontSize = result.getInt("fontSize");
                            final TextRenderer.TextSize mSize[] = TextRenderer.TextSize.values();
                            TextRenderer renderer = mPreviewController.getActiveTextRenderer();
                            if (renderer != null) {
                                renderer.setHorizontalAutoShrink(isAutoFit);
                                mPreviewController.applyTextFont(fontName, mSize[fontSize],null,null);
                                mEditFlag = true;
                                updateTapeSize();
                            }
                        }
                    });
                    showDialog(dialog, dialog.getClass().getName());
                }
            }
        });

        mRadioTextAlign.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The chosen alignment is also remembered in mPaintAlign so reDisplayDocument can
                // restore it after a rebuild.
                if (checkedId == R.id.button_align_left) {
                    mPreviewController.applyTextAlign(Paint.Align.LEFT);
                    mPaintAlign = Paint.Align.LEFT;
                } else if (checkedId == R.id.button_align_center) {
                    mPreviewController.applyTextAlign(Paint.Align.CENTER);
                    mPaintAlign = Paint.Align.CENTER;
                } else if (checkedId == R.id.button_align_right) {
                    mPreviewController.applyTextAlign(Paint.Align.RIGHT);
                    mPaintAlign = Paint.Align.RIGHT;
                }
                mEditFlag = true;
            }
        });

        mButtonDirection.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A checked direction toggle means portrait, so the preview's landscape flag is
                // its inverse.
                boolean isPortrait = mButtonDirection.isChecked();
                mDirectionFlg = isPortrait;

                mPreviewController.setLandscape(!isPortrait);
                mEditFlag = true;
                updateTapeSize();
            }
        });

        mRadioTapeLengthAuto.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.button_auto) {
                    mTapeLengthButton.setEnabled(false);
                    mPreviewController.setTapeLengthAuto();
                    updateTapeSize();
                } else if (checkedId == R.id.button_manual) {
                    // Switching to manual re-applies the current length, pinning the tape at its
                    // present value and enabling the length button.
                    mTapeLengthButton.setEnabled(true);
                    float length = mPreviewController.getTapeLengthMM();
                    mPreviewController.setTapeLengthMM(length);
                }
            }
        });
        initContentButtons(mPageViews.get(1));

        mRadioImagePosition = mPageViews.get(2).findViewById(R.id.radio_image_position);
        mRadioBarcodePosition = mPageViews.get(2).findViewById(R.id.radio_barcode_position);
        mTextImagePosition = mPageViews.get(2).findViewById(R.id.text_image_position);
        mTextBarcodePosition = mPageViews.get(2).findViewById(R.id.text_barcode_position);
        initStatusView(view);
        updateHeaderStatusView();
        button.setOnClickListener(mContentButtonClickListener);


        // After a rebuild, the printer chosen earlier is pushed again to the printer object, the
        // status agent, the preview resolution and the status view.
        if(mPrinterInfo != null)
          setInfoFindPrinter(mPrinterInfo);

        mButtonShare = view.findViewById(R.id.button_share);
        mButtonShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mSuppressesFragmentTransaction) {
                    return;
                }
                startSendMailTask(MainActivity.DuplicationType.TOOL_BAR,false);
            }
        });
        // The previous controller's renderers, page and selection are copied into the new
        // controller; without this a configuration change would drop the open document.
        List<TapeRenderer> ownerRendererList = null;
        SparseArray<String> selectedContentIds = null;
        int index = -1;
        if (mPreviewController != null) {
            ownerRendererList = mPreviewController.getRendererList();
            selectedContentIds = mPreviewController.getSelectedContentIDs();
            index = mPreviewController.getCurrentIndex();
        }
        mPreviewController = new TapePreviewController(layout);

        mPreviewController.setCallback(mPreviewCallback);
        if(ownerRendererList != null) {
            mPreviewController.setTapeRendererList(ownerRendererList);
            mPreviewController.setCurrentIndex(index);
            mPreviewController.setSelectedContentIDs(selectedContentIds);
        }
        mPreviewController.setIsCSV(mCsvData != null);
        mPageControl = view.findViewById(R.id.view_page_control);
        mTextPage = view.findViewById(R.id.text_page_number);
        mButtonPageDown = view.findViewById(R.id.button_page_down);
        mButtonPageUp = view.findViewById(R.id.button_page_up);
        mButtonPageDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPreviewController.scrollToNextPage();
            }
        });
        mButtonPageUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPreviewController.scrollToPreviousPage();
            }
        });
        updatePageControl();
        updateTapeSize();

        mTapeLengthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTapeLengthButton();
            }
        });
        mTapeWidthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTapeWidthButton();
            }
        });
        mRadioImagePosition.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An unrecognised checked ID keeps the current alignment.
                ImageAlign align = mPreviewController.getImageAlign();
                switch (checkedId) {
                    case R.id.button_image_none:
                        align = ImageAlign.None;
                        break;
                    case R.id.button_image_left:
                        align = ImageAlign.Start;
                        break;
                    case R.id.button_image_right:
                        align = ImageAlign.End;
                        break;
                    case R.id.button_image_center:
                        align = ImageAlign.Center;
                        break;
                    case R.id.button_image_whole:
                        align = ImageAlign.Fill;
                        break;
                }
                mPreviewController.applyImageAlign(align);
                updateTapeSize();
                updateToolbarButtonStates();
            }
        });
        // All five image-position buttons use the size computed for the "none" button, so their
        // labels match.
        RadioButton imageButtonNone = mPageViews.get(2).findViewById(R.id.button_image_none);
        float mFontSizeImage = Utils.getFontSize(imageButtonNone.getText().toString(),
                Utils.pxTodx(getActivity(),imageButtonNone.getLayoutParams().width),
                Utils.pxTodx(getActivity(),imageButtonNone.getLayoutParams().height),
                16,mTestPaint);
        imageButtonNone.setTextSize(TypedValue.COMPLEX_UNIT_DIP,mFontSizeImage);
        RadioButton imageButtonLeft = mPageViews.get(2).findViewById(R.id.button_image_left);
        imageButtonLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP,mFontSizeImage);
        RadioButton imageButtonRight = mPageViews.get(2).findViewById(R.id.button_image_right);
        imageButtonRight.setTextSize(TypedValue.COMPLEX_UNIT_DIP,mFontSizeImage);
        RadioButton imageButtonCenter = mPageViews.get(2).findViewById(R.id.button_image_center);
        imageButtonCenter.setTextSize(TypedValue.COMPLEX_UNIT_DIP,mFontSizeImage);
        RadioButton imageButtonWhole = mPageViews.get(2).findViewById(R.id.button_image_whole);
        imageButtonWhole.setTextSize(TypedValue.COMPLEX_UNIT_DIP,mFontSizeImage);

        mRadioBarcodePosition.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                BarcodeAlign align = mPreviewController.getBarcodeAlign();
                switch (checkedId) {
                    case R.id.button_barcode_none:
                        align = BarcodeAlign.None;
                        break;
                    case R.id.button_barcode_left:
                        align = BarcodeAlign.Start;
                        break;
                    case R.id.button_barcode_right:
                        align = BarcodeAlign.End;
                        break;
                }
                mPreviewController.applyBarcodeAlign(align);
                updateTapeSize();
                updateToolbarButtonStates();
            }
        });
        mButtonPrint.setOnClickListener(mClickPrintListener);
        mButtonPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDuplicationFragment(MainActivity.DuplicationType.TOOL_BAR))
                    return;

                // The preview screen receives the current direction, printer, tape data and
                // whether printing is allowed right now.
                PreviewFragment fragment = new PreviewFragment();
                mDirectionFlg = mButtonDirection.isChecked();
                fragment.setRendererDirection(mDirectionFlg);
                fragment.setPrinterInformation(mLwPrint.getPrinterInformation());
                fragment.setTapeInfo(getTapeInfo());
                fragment.setInitialPrintEnabled(isPrintEnabled());
                showFragment(fragment);
                if (mStatusViewController.isShowing()) {
                    mStatusViewController.hide(true);
                    mStatusButton.setChecked(false);
                }
            }
        });
        mButtonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Refresh holds the tap lock until RefreshStatusAsyncRunnable finishes. Without
                // printer information there is nothing to fetch, so the lock is released after 500
                // ms.
                if (isDuplicationFragment(MainActivity.DuplicationType.NORMAL))
                    return;

              if (mSuppressesFragmentTransaction) {
                  return;
              }
              mSuppressesFragmentTransaction = true;
              updateRefreshButtonStatus();

              Map<String, String> pi = mLwPrint.getPrinterInformation();
              if (pi == null || pi.size() == 0) {
                  mHandler.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                          mSuppressesFragmentTransaction = false;
                      }
                  }, 500);
                  return;
              }

              mFetchingTapeWidth = true;
              updateRefreshButtonStatus();

              mLayoutProgress.setVisibility(View.VISIBLE);
              RefreshStatusAsyncRunnable runnable = new RefreshStatusAsyncRunnable();
              runnable.execute();
            }
        });

        mIsPDFSaving = false;

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Back key, on release: only for a PDF label with this fragment on top and unsaved
        // changes. It stops status polling, saves on a worker thread, then hides the spinner and
        // pops the back stack. Returning true consumes the key; any other case returns false and
        // back proceeds as usual.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode==KeyEvent.KEYCODE_BACK &&
                        event.getAction()==KeyEvent.ACTION_UP )
                {
                    if(mIsPdfLabel) {
                        Fragment shownFragment =
                                getParentFragmentManager().findFragmentById(R.id.view_root_container);
                        if (shownFragment instanceof HomeFragment) { // the current fragment is HomeFragment
                            if (mEditFlag || mNeedsAutoSave) {
                                // A save already running swallows further back keys so only one
                                // save thread starts.
                                if (mIsPDFSaving) {
                                    return true;
                                }
                                final FragmentActivity activity = HomeFragment.this.getActivity();
                                if (activity != null) {
                                    mPrinterStatusAgent.stop();
                                    mLayoutProgress.setVisibility(View.VISIBLE);
                                    final Context context = activity.getApplicationContext();
                                    mIsPDFSaving = true;
                                    // Save the document in the background, then hide the progress and go back
                                    Thread mandatorySavingThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            FileSaveDocument(context);
                                            mNeedsAutoSave = false;
                                            mEditFlag = false;
                                            mIsPDFSaving = false;
                                            // The pop goes through mPauseHandler and then onto the
                                            // UI thread, so it waits for the fragment to be
                                            // resumed and runs on the main thread.
                                            mPauseHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mLayoutProgress.setVisibility(View.GONE);
                                                            getParentFragmentManager().popBackStack();
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                    mandatorySavingThread.start();
                                    return true;
                                }
                            }
                        }
                    }
                }
                return false;
            }
        });
        updateToolbarButtonStates();
    }


    /**
     * Opens the length dialog with the current length rounded (47.6 mm becomes "48"), the
     * document's minimum, and the maximum for the current breadth and mix-length mode. The chosen
     * value is applied and the buttons relabelled.
     */
    private void onClickTapeLengthButton() {
        FragmentManager manager = getParentFragmentManager();
        TapeLengthDialog dialog = new TapeLengthDialog();
        String current = String.valueOf(Math.round(mPreviewController.getTapeLengthMM()));
        Bundle args = new Bundle();
        int maxMM = Utils.getTapeLengthMaxMM(mPreviewController.getTapeBreadthMM(),
                mPreviewController.isMixLength());
        args.putString("TAPE_LENGTH", current);
        args.putInt("TAPE_LENGTH_MIN",
                Math.round(mPreviewController.getMinimumTapeLengthMM()));
        args.putInt("TAPE_LENGTH_MAX", maxMM);
        dialog.setArguments(args);
        getParentFragmentManager().setFragmentResultListener(
                "REQUEST_TAPE_LENGTH",
                dialog,
                (requestKey, args1) -> {
                    int tapeLengthMM = args1.getInt("value");
                    mPreviewController.setTapeLengthMM(tapeLengthMM);
                    updateTapeSize();
                }
        );
        showDialog(dialog, "dialog");
    }

    /**
     * Opens the width dialog with the rounded current breadth. A width that updateTapeBreadth
     * rejects shows a layout error instead of being applied.
     */
    void onClickTapeWidthButton() {
        if (mSuppressesFragmentTransaction) return;

        FragmentManager manager = getParentFragmentManager();
        TapeWidthDialog dialog = new TapeWidthDialog();
        Bundle args = new Bundle();
        String current = String.valueOf(Math.round(mPreviewController.getTapeBreadthMM()));
        args.putString("TAPE_WIDTH", current);
        dialog.setArguments(args);
        getParentFragmentManager().setFragmentResultListener(
                "REQUEST_TAPE_WIETH",
                dialog,
                (requestKey, args1) -> {
                    int tapeWithMM = args1.getInt("mmWidth");
                    if (!updateTapeBreadth(tapeWithMM, true)) {
                        // Update tape width failed.
                        AlertDialogFragment fragment = new AlertDialogFragment();
                        fragment.setMessage(R.string.TapeWithLayoutError);
                        fragment.setPositiveButton(R.string.OK);
                        fragment.show(getParentFragmentManager(), "");
                    }
                }
        );
        dialog.show(manager, "dialog");
        suppressTapEventTransiently();
    }

    /**
     * Enables the image radios only when the active image renderer holds a bitmap, and the barcode
     * radios only for a single layout with barcode content. Radios stay disabled for PDF labels,
     * but the current alignment is still checked. Groups without content are cleared and disabled.
     */
    private void updatePositionButtons() {
        BitmapRenderer activeContent = mPreviewController.getActiveBitmapProvider();
        boolean shouldShowImage = activeContent != null && activeContent.hasBitmap();
        boolean shouldShowBarcode = mPreviewController.hasActiveBarcodeContent() &&
                mPreviewController.isSingleLayout();

        if (shouldShowImage) {
            if (!mPreviewController.isPdfLabel()) {
                for (int i = 0; i < mRadioImagePosition.getChildCount(); i++) {
                    View child = mRadioImagePosition.getChildAt(i);
                    child.setEnabled(true);
                }
                mTextImagePosition.setEnabled(true);
            }
            SingleLayoutRenderer.ImageAlign imageAlign = mPreviewController.getImageAlign();
            int checkedId = 0;
            switch (imageAlign) {
                case None:
                    checkedId = R.id.button_image_none;
                    break;
                case Start:
                    checkedId = R.id.button_image_left;
                    break;
                case End:
                    checkedId = R.id.button_image_right;
                    break;
                case Center:
                    checkedId = R.id.button_image_center;
                    break;
                case Fill:
                    checkedId = R.id.button_image_whole;
                    break;
            }
            // Only a different alignment is checked, so an unchanged selection is not re-applied.
            if (checkedId != mRadioImagePosition.getCheckedRadioButtonId()) {
                Utils.checkRadioGroup(mRadioImagePosition, checkedId);
            }
        } else {
            int id = mRadioImagePosition.getCheckedRadioButtonId();
            if (id != -1) {
                Utils.clearRadioGroupCheck(mRadioImagePosition);
            }
            for (int i = 0; i < mRadioImagePosition.getChildCount(); i++) {
                View child = mRadioImagePosition.getChildAt(i);
                child.setEnabled(false);
            }
            mTextImagePosition.setEnabled(false);
        }

        if (shouldShowBarcode) {
            if (!mPreviewController.isPdfLabel()) {
                for (int i = 0; i < mRadioBarcodePosition.getChildCount(); i++) {
                    View child = mRadioBarcodePosition.getChildAt(i);
                    child.setEnabled(true);
                }
                mTextBarcodePosition.setEnabled(true);
            }
            SingleLayoutRenderer.BarcodeAlign barcodeAlign = mPreviewController.getBarcodeAlign();
            int checkedId = 0;
            switch (barcodeAlign) {
                case None:
                    checkedId = R.id.button_barcode_none;
                    break;
                case Start:
                    checkedId = R.id.button_barcode_left;
                    break;
                case End:
                    checkedId = R.id.button_barcode_right;
                    break;
            }
            if (checkedId != mRadioBarcodePosition.getCheckedRadioButtonId()) {
                Utils.checkRadioGroup(mRadioBarcodePosition, checkedId);
            }
        } else {
            int id = mRadioBarcodePosition.getCheckedRadioButtonId();
            if (id != -1) {
                Utils.clearRadioGroupCheck(mRadioBarcodePosition);
            }
            for (int i = 0; i < mRadioBarcodePosition.getChildCount(); i++) {
                View child = mRadioBarcodePosition.getChildAt(i);
                child.setEnabled(false);
            }
            mTextBarcodePosition.setEnabled(false);
        }

        // Update mirror mode
        mButtonMirrorMode.setChecked(mPreviewController.isMirrorMode());
    }

    /**
     * Applies font settings to the active text only; with no active text renderer nothing changes
     * and no edit is recorded.
     */
    @Override
    public void onFontSettingResult(
            String fontFamily,
            String style,
            TextRenderer.TextSize textSize,
            boolean autoAdjust) {

        TextRenderer renderer = mPreviewController.getActiveTextRenderer();
        if (renderer != null) {
            renderer.setHorizontalAutoShrink(autoAdjust);
            mPreviewController.applyTextFont(fontFamily, textSize, null, null);
            mEditFlag = true;
            updateTapeSize();
        }
    }

    /**
     * Builds a popup from the activity menu each time, lets onPrepareOptionsMenu set enabled state
     * and colours, and routes clicks to onOptionsItemSelected. mPopupMenu is kept only while it is
     * open so a configuration change can dismiss it.
     */
    private void onClickMenuButton(View view) {
        if (mSuppressesFragmentTransaction) return;

        PopupMenu popupMenu = new PopupMenu(getActivity(), view);

        EpsonURL.SetCommerical();
        popupMenu.getMenuInflater().inflate(R.menu.activity_main, popupMenu.getMenu());
        onPrepareOptionsMenu(popupMenu.getMenu());
        mPopupMenu = popupMenu;
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onOptionsItemSelected(item);
                mPopupMenu = null;
                return true;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                mPopupMenu = null;
            }
        });
        suppressTapEventTransiently();
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_timestamp);
        // Timestamps need a text target and are never offered for PDF labels.
        boolean enabled = mPreviewController.canApplyText() && !mIsPdfLabel;
        menuItem.setEnabled(enabled);

        @ColorInt
        int color = getResources().getColor(R.color.popupmenu_text_color_enable, null/*Theme*/);
        // Subtracting 0xFF000000 strips the alpha of an opaque colour before hex formatting; for
        // example 0xFF336699 becomes "#336699".
        String c_enable = "#" + Integer.toHexString(color - 0xFF000000);
        color = getResources().getColor(R.color.popupmenu_text_color_disable, null/*Theme*/);
        String c_disable = "#" + Integer.toHexString(color - 0xFF000000);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles are wrapped in font tags, so enabled and disabled items show the two
            // configured colours.
            String s = "<font color=\"" +
                    (item.isEnabled() ? c_enable : c_disable) + "\">" +
                    item.getTitle().toString() +
                    "</font>";
            item.setTitle(HtmlCompat.fromHtml(s, HtmlCompat.FROM_HTML_MODE_COMPACT));
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new:
                requestCreateNewDocument(false);
                break;
            case R.id.menu_layout:
                showLayoutFragment();
                if(mStatusViewController.isShowing()) {
                    mStatusViewController.hide(true);
                    mStatusButton.setChecked(false);
                }
                break;
            case R.id.menu_timestamp:
                if (mPreviewController.canApplyText()) {
                    showTimestampFragment();
                    if(mStatusViewController.isShowing()) {
                        mStatusViewController.hide(true);
                        mStatusButton.setChecked(false);
                    }
                }
                break;
            case R.id.menu_history:
                showFileFragment();
                if(mStatusViewController.isShowing()) {
                    mStatusViewController.hide(true);
                    mStatusButton.setChecked(false);
                }
                break;

            case R.id.menu_save: {

                // Save-destination dialog: Local saves into app storage. Any other service writes
                // a temporary document after 100 ms and opens the upload screen with its path. The
                // index is read before the cancel check, as with the other selection dialogs.
                SelectOnlineServiceDialog dialog = new SelectOnlineServiceDialog();
                getParentFragmentManager().setFragmentResultListener(
                        "REQUEST_SAVE_DESTINATION",
                        dialog,
                        new FragmentResultListener() {
                            @Override
                            public void onFragmentResult(String requestKey, Bundle result) {
                                Boolean isCancelled = result.getBoolean("isCancelled");
                                int iServiceType = result.getInt("type");
                                SelectOnlineServiceDialog.ServiceType serviceType = SelectOnlineServiceDialog.ServiceType.values()[iServiceType];
                                if (isCancelled) {
                                    return;
                                }
                                if (serviceType == SelectOnlineServiceDialog.ServiceType.Local) {
                                    requestSaveDocument();
                                }
                                else {
                                    setWaitVisibility(true);
                                    mHandler.postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    OnlineServiceSaveFragment fragment =
                                                            new OnlineServiceSaveFragment();
                                                    File tempFile = createTemporaryDocument();
                                                    // A document with no date could not be written, so
                                                    // the wait indicator is hidden and nothing opens.
                                                    if (tempFile == null) {
                                                        setWaitVisibility(false);
                                                        return;
                                                    }
                                                    String path = tempFile.getPath();
                                                    fragment.setTargetPath(path);
                                                    fragment.setCallbackTargetTag(getTag());
                                                    if (serviceType == SelectOnlineServiceDialog.ServiceType.Dropbox) {
                                                        fragment.setServiceName(getString(R.string.OnlineService_Dropbox));
                                                    }
                                                    else if (serviceType == SelectOnlineServiceDialog.ServiceType.GoogleDrive) {
                                                        fragment.setServiceName(getString(R.string.OnlineService_GoogleDrive));
                                                    }
                                                    showFragment(fragment);
                                                    setWaitVisibility(false);
                                                }
                                    }, 100);
                                }
                            }
                        }
                );
                dialog.setMode(SelectOnlineServiceDialog.Mode.SaveDestination);
                showDialog(dialog, dialog.getClass().getName());
                break;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records both the catalog and layout local files as Japanese in the default preferences, then
     * asks MainActivity to reload its Catalog and Layout form data.
     */
    private void reloadFormData() {
        MainActivity activity = (MainActivity) mActivity;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putString("CatalogLocalFilesLanguage",
                Locale.JAPANESE.getLanguage()).apply();
        prefs.edit().putString("LayoutLocalFilesLanguage",
                Locale.JAPANESE.getLanguage()).apply();
        activity.initializeFormData("Catalog");
        activity.initializeFormData("Layout");
    }

    /**
     * NORMAL refreshes come from user taps and take the tap lock; other types, such as printer
     * selection, run without it. The type is stored so the finishing task knows whether to release
     * the lock.
     */
    void buttonRefreshProc(MainActivity.DuplicationType type) {
        mRefreshDuplicationType = type;

        if (type == MainActivity.DuplicationType.NORMAL) {
            // By duplication check.
            if (isDuplicationFragment(MainActivity.DuplicationType.NORMAL))
                return;
            // Fragment suppressed.
            if (mSuppressesFragmentTransaction) return;
            mSuppressesFragmentTransaction = true;
            buttonRefreshProcSub();
        } else {
            buttonRefreshProcSub();
        }

    }

    /**
     * Without printer information nothing is fetched. Otherwise the refresh button is disabled,
     * the spinner is shown and the status fetch starts on a worker thread.
     */
    void buttonRefreshProcSub() {
        updateRefreshButtonStatus();
        Map<String, String> buf = mLwPrint.getPrinterInformation();
        if (buf == null || buf.size() == 0) {
            return;
        }
        mFetchingTapeWidth = true;
        updateRefreshButtonStatus();
        mLayoutProgress.setVisibility(View.VISIBLE);
        new RefreshProcSubAsyncRunnable().execute();
    }

    /**
     * Widths of 0 or less fall back to the stored setting. A width is accepted if it comes from
     * the width dialog on a single layout, or if it is at least the document's minimum; for
     * example, with minimum 12, a refreshed 9 is rejected but 9 from the dialog on a single layout
     * is kept. Accepted widths are saved and applied, and the labels update after 100 ms.
     */
    private boolean updateTapeBreadth(int tapeWidthMM, boolean fromTapeWidthDialog) {
        if (tapeWidthMM <= 0) {
            // get from setting.
            tapeWidthMM = mPrintSettingManager.getTapeBreadth();
        }
        int minRendererTapeWidthMM = mPreviewController.getMinimumTapeBreadthMM();
        if (mPreviewController.isSingleLayout() && fromTapeWidthDialog ||
                tapeWidthMM >= minRendererTapeWidthMM) {
            if (tapeWidthMM > 0) {
                mPrintSettingManager.setTapeBreadth(tapeWidthMM);
                mPreviewController.setTapeBreadthMM(tapeWidthMM);
                setWaitVisibility(true);

                mHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                updateTapeSize();
                                setWaitVisibility(false);
                            }
                        },
                        100);
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the mail attachment on a worker thread and opens the mail app. The tap lock and
     * spinner stay on until SendMailAsyncRunnable finishes.
     */
    private void startSendMailTask(MainActivity.DuplicationType type,
                                   Boolean showSendingMessage) {

        if (mSuppressesFragmentTransaction) return;

        if (isDuplicationFragment(type)) return;

        mSuppressesFragmentTransaction = true;
        mLayoutProgress.setVisibility(View.VISIBLE);

        new SendMailAsyncRunnable(showSendingMessage).execute();

    }

    /**
     * Parses each named asset plist into renderers and opens them together. Files that fail to
     * parse are skipped; if none succeed, the open document is left as it is.
     */
    protected void renderPreviewDisplayFromAsset(String[] filenames,
                                                 boolean initialize) {
        List<TapeRenderer> list = new ArrayList<>();
        for (String filename : filenames) {
            try {
                AssetManager am = getActivity().getAssets();
                InputStream is = am.open(filename);
                Object content = PlistParser.parse(is, true);
                if (content instanceof Map<?, ?>) {
                    Map map = (Map) content;
                    RendererParser parser = getRendererParser();
                    list.addAll(parser.parseMap(map));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (list.size() == 0) return;
        openDocument(list, initialize, false);
    }

    /**
     * New parser for each use, given the loaded fonts, the cache directory and the localized
     * placeholder text when the fragment is still attached.
     */
    private RendererParser getRendererParser() {
        RendererParser parser = new RendererParser();
        parser.setFontList(mFontList);
        parser.setCacheDirectory(mActivity.getCacheDir());
        if (getActivity() != null) {
            parser.setPlaceholderText(getString(R.string.Initial_Text));
        }
        return parser;
    }

    /**
     * Binds the six content buttons on the second pager page and their captions, all routed
     * through mContentButtonClickListener.
     */
    private void initContentButtons(View view) {
        mButtonQRCode = view.findViewById(R.id.button_barcode);
        mButtonContacts = view.findViewById(R.id.button_contacts);
        mButtonHandwrite = view.findViewById(R.id.button_hand_write);
        mButtonPhoto = view.findViewById(R.id.button_select_photo);
        mButtonOuterFrame = view.findViewById(R.id.button_frame);
        mButtonSymbol = view.findViewById(R.id.button_category);
        mTextQRCode = view.findViewById(R.id.text_qr_code);
        mTextContacts = view.findViewById(R.id.text_contacts);
        mTextHandwrite = view.findViewById(R.id.text_hand_write);
        mTextPhoto = view.findViewById(R.id.text_select_photo);
        mTextOuterFrame = view.findViewById(R.id.text_frame);
        mTextSymbol = view.findViewById(R.id.text_category);
        mButtonQRCode.setOnClickListener(mContentButtonClickListener);
        mButtonContacts.setOnClickListener(mContentButtonClickListener);
        mButtonHandwrite.setOnClickListener(mContentButtonClickListener);
        mButtonPhoto.setOnClickListener(mContentButtonClickListener);
        mButtonOuterFrame.setOnClickListener(mContentButtonClickListener);
        mButtonSymbol.setOnClickListener(mContentButtonClickListener);
    }
    /**
     * Keeps whether the status area was open. On first use it creates the controller; on a rebuild
     * it rebinds the existing one to the new views and reopens the area without animation.
     */
    private void initStatusView(View view) {
        ToggleButton statusButton = view.findViewById(R.id.button_show_statusview);
        mStatusView = view.findViewById(R.id.layout_status_view);
        boolean showing = mStatusViewController != null && mStatusViewController.isShowing();
        statusButton.setChecked(showing);

        boolean alreadyConstructedStatusViewController = true;
        if(mStatusViewController == null) {
            alreadyConstructedStatusViewController = false;
            mStatusViewController = new StatusViewController(getActivity());
        }
        mStatusViewController.setStatusViews(mStatusView, statusButton, alreadyConstructedStatusViewController);
        mStatusViewController.setReviewSettings();

        statusButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mStatusViewController.show(true);
                } else {
                    mStatusViewController.hide(true);
                }
            }
        });
        mStatusButton = statusButton;
        if (showing) {
            mStatusViewController.show(false);
        }
    }

    /**
     * Registers the status receiver, passes the current printer to the status agent and starts
     * polling every 30 seconds unless a PrintFragment is present. Flag 2 tells restart that the
     * screen was visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        mPrinterStatusReceiver.register(getActivity());

        if(mLwPrint!=null) {
            mPrinterStatusAgent.setPrinterInformation(mLwPrint.getPrinterInformation(), false);
        }
        if(!isPrinting()) {
            mPrinterStatusAgent.setInterval(30*1000);
            mPrinterStatusAgent.start();
        }

        MainActivity activity = (MainActivity) mActivity;
        activity.setStartDisplayFlg(2);

        mPauseHandler.resume();
    }

    /**
     * Runs FileSaveDocument on a single-thread executor and then posts onPostExecute to the main
     * looper. doInBackground clears mNeedsAutoSave but leaves mEditFlag unchanged.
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
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(this);
            executor.shutdown();
        }

        String doInBackground() {
            // save Document
            FileSaveDocument(context);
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

        // Pauses queued dialogs and stops status polling and the receiver. If there are changes
        // and no back-key PDF save is running, it saves in the background with the application
        // context, so the save does not hold the activity.
        mPauseHandler.pause();

        mPrinterStatusAgent.stop();
        mPrinterStatusReceiver.unregister(getActivity());

        // 編集終了
        if( (mEditFlag || mNeedsAutoSave) && !mIsPDFSaving ) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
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
        // Opens the system image picker; its result arrives in activityResultLauncher. The tap
        // lock is released 500 ms later rather than when the picker closes.
        if(isDuplicationFragment(duplicationType)){
            return;
        }
        if(!mSuppressesFragmentTransaction) {
            mSuppressesFragmentTransaction = true;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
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
        // Adds the symbol screen over this fragment unless one is already registered under its
        // class-name tag in the activity's fragment manager.
        if(isDuplicationFragment(MainActivity.DuplicationType.SYMBOL)){
            return;
        }
        if(symbolFragment == null){
            return;
        }
        if(!mSuppressesFragmentTransaction)
        {
            FragmentManager fManager = mActivity.getSupportFragmentManager();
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
        // With the contacts permission granted, the list opens at once. Otherwise permission is
        // requested with code 16 and onRequestPermissionsResult continues.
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
     * Every call posts its own release, so overlapping calls unlock at the first release: a call
     * at 0 ms and another at 300 ms both end at 500 ms.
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
        // The contacts list may edit when contacts cannot be applied, or when the layout is
        // single. It is pushed under the "ContacsBackStack" name so it can be popped by that name.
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
        if(requestCode == 16){
            // A cancelled permission request can return an empty result array, so the code checks
            // for one before reading the first entry.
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

    /**
     * Replaces the current document. If the preview is empty, it creates at once: a MixLength
     * request takes its label count from "NumberOfLabels", and an image request builds around the
     * provider. Otherwise it remembers the image settings and asks first, using a tag that tells
     * onAlertDialogResult which variant to finish.
     */
    private void requestCreateNewDocument(boolean isMixLength, BitmapProvider provider, BitmapRenderer.BinarizeType binarizeType, int binarizeThreshold)
    {
        if (mSuppressesFragmentTransaction) {
            return;
        }
        // Check whether the content is empty
        if (mPreviewController.isContentEmpty()) {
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

        mSuppressesFragmentTransaction = true;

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
        mBitmapProvider = null;
    }

    /**
     * Request saving the doc.
     */
    private void requestSaveDocument()
    {
        // Saves the open document to app storage only while fewer than 100 documents exist,
        // otherwise it reports the store is full. The save runs 100 ms after the wait indicator
        // appears. On success, pending edits are kept for auto-save by setting mNeedsAutoSave
        // before mEditFlag is cleared.
        if(mSuppressesFragmentTransaction){
            return;
        }
        mSuppressesFragmentTransaction = true;
        FileManager fManager = new FileManager(getActivity().getFilesDir(), mFontList, getActivity().getCacheDir());

        //Check file count.
        if(fManager.getFileCount(FileManager.FileType.Document) < 100){

            setWaitVisibility(true);

            mHandler.postDelayed(new Runnable()
            {
                @Override public void run()
                {
                    FileManager.FileInfo fInfo = fManager.saveToFile(FileManager.FileType.Document, getTapeInfo());
                    setWaitVisibility(false);
                    String message;

                    if (fInfo != null) {
                        message = getString(R.string.Save_Success);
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
        // Catalog list set up with the current printer, minimum tape width, current page renderer
        // and whether printing is allowed right now.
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
        // The timestamp screen receives the printer and its last status, so it can reflect the
        // current printer state.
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
        // Lists saved documents. showHistoryFragment differs only in the History file type.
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

    /**
     * Restores controls after a view rebuild: content button states, the text alignment last
     * chosen (if any), and the direction toggle.
     */
    private void reDisplayDocument(View view){
        updateContentButtonStates();

        // setAlign
        if(mPaintAlign != null){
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

    /**
     * Dashboard actions that need no confirmation run here instead of loading. Otherwise, 100 ms
     * after the wait indicator appears, the saved document loads and any confirmation-type action
     * runs on top of it.
     */
    private void createDocument(View view)
    {
        if(dashboardOperation()){
            return;
        }

        if(getActivity() == null){
            return;
        }

        setWaitVisibility(true);

        mHandler.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                // create Label
                createLoadDocument();
                dashboardOperationWithConfirmation();
                setWaitVisibility(false);
            }
        }, 100);
    }

    /**
     * Loads the saved document and refreshes all dependent controls whether or not the load
     * succeeded; the result reports success.
     */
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

    /**
     * Resets the preview to labelCount blank single-layout labels at the stored tape breadth, with
     * CSV and PDF modes cleared. More than one label makes a mix-length set: a count of 3 gives
     * category "Mix-Length" and file name "3". The first label's text frame is selected, and the
     * history and form arguments are removed so they are not opened again.
     */
    private void createNewDocument(boolean isShowTextInputFragment, int labelCount, BitmapProvider provider, BitmapRenderer.BinarizeType binarizeType, int binarizeThreshold)
    {
        mIsPdfLabel = false;
        if(getActivity() == null){
            return;
        }
        mCsvData = null;
        mPreviewController.setIsCSV(false);
        mPreviewController.setIsPdfLabel(false);

        Boolean isMixlength = labelCount != 1;

        List<TapeRenderer> renderers = new ArrayList<>();
        int tapeBreadth = mPrintSettingManager.getTapeBreadth();
        for (int i = 0; i < labelCount; i++) {
            TapeRenderer renderer = TapeRenderer.createSingleLayoutTapeRenderer(getActivity(), tapeBreadth);
            if (renderer != null) {
                renderer.setIsMixlength(isMixlength);
                renderers.add(renderer);
            }
        }
        if (renderers.size() == 0) {
            return;
        }
        mPreviewController.setRendererList(renderers);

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
            // If the text editor cannot be shown in the current fragment state, the activity is
            // finished.
            try {
                showTextInputFragment("", MainActivity.DuplicationType.MENU_FRAGMENT);
            } catch (IllegalStateException e) {
                mActivity.finish();
            }
        }

        mEditFlag = false;
        mNeedsAutoSave = true;
        if (labelCount == 1) {
            mCatalogCategoryName = "New Label";
            mCatalogFileName = "New Label";
        } else {
            mCatalogCategoryName = "Mix-Length";
            mCatalogFileName = String.valueOf(labelCount);
        }
        mIsPdfLabel = false;
        mPreviewController.setIsMixLength(TextUtils.equals(mCatalogCategoryName, "Mix-Length"));
        mPreviewController.setIsPdfLabel(mIsPdfLabel);


        updateTapeSize();
        updateToolbarButtonStates();
        updatePositionButtons();
        updatePageControl();
        updateContentButtonStates();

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
     * True when the preview holds at least one renderer; also true when no context is available at
     * all.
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

    /**
     * Writes the document plist to files/HomeView/Home_ViewFile, embedding the serialized CSV
     * binding when present. "SavingFlag" is set with a synchronous commit for the duration of the
     * write, so onCreateView's loader waits. A map without a date writes nothing. The page index
     * is stored only after a successful write.
     */
    private void FileSaveDocument(Context c) {

        if (c == null) {
            c = getActivity();
        }
        if (c == null) {
            return;
        }

        Context appcontext = c;

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appcontext);
        pref.edit().putBoolean("SavingFlag", true).commit();

        Map<String, Object> map = getRendererParser().createMap(getTapeInfo());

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

        final String CORE_PATH = filesDir.getAbsolutePath() + "/HomeView" ;

        File coreDir = new File(CORE_PATH);
        if (!coreDir.exists() || !coreDir.isDirectory()) {
            coreDir.mkdirs();
        }

        final String COREFILE = CORE_PATH + "/Home_ViewFile";

        // CSVデータの保存
        if(mCsvData != null){

            RendererParser.setCSVString(map, ObjectSerializerHelper.INSTANCE.objectToString(mCsvData));

        }

        boolean written = PlistWriter.writeObject(map, COREFILE);
        pref.edit().putBoolean("SavingFlag", false).commit();
        if (!written) {
            return ;
        }

        int pageIndex = mPreviewController.getCurrentIndex();
        if (pageIndex >= 0) {
            pref.edit().putInt("Pref_PageIndex", pageIndex).apply();
        }
    }

    /**
     * Writes the document to Upload.le2 in the cache directory, replacing any earlier copy, for
     * upload. Returns null when the map has no date or the write fails; onCompleteUpload deletes
     * the file afterwards.
     */
    private File createTemporaryDocument() {

        Map<String, Object> map = getRendererParser().createMap(getTapeInfo());

        if (RendererParser.getDate(map) == null) {
            return null;
        }

        File file = new File(getActivity().getCacheDir(), "Upload.le2");
        if (file.exists()) {
            file.delete();
        }
        if (!PlistWriter.writeObject(map, file.getPath())) {
            return null;
        }
        return file;
    }

    /**
     * Restores the document saved by FileSaveDocument: renderers, category, file name, mix-length,
     * PDF and CSV flags, CSV binding and page index. A missing or unreadable file returns false,
     * and so does a NullPointerException, which is caught without a trace.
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
            if(!TextUtils.isEmpty(mLwPrint.getModelName())) {
                mPreviewController.setResolution(getResolutionForPreview());
            }

            mCatalogCategoryName = RendererParser.getCatalogCategory(map);
            mIsPdfLabel = RendererParser.isPdfLabel(map);
            mCatalogFileName = RendererParser.getCatalogFileName(map);
            mPreviewController.setIsMixLength(TextUtils.equals(mCatalogCategoryName, "Mix-Length"));
            mPreviewController.setIsPdfLabel(mIsPdfLabel);
            mPreviewController.setIsCSV(RendererParser.isCSV(map));    // csv

            final String csvDataString = RendererParser.getCSVString(map);
            if(csvDataString != null){
                mCsvData = (CsvLabelData) ObjectSerializerHelper.INSTANCE.stringToObject(csvDataString);
            }

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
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
     * True when two or more pages have content; empty pages do not count.
     */
    private boolean containsMultiplePages() {
        TapeInfo tapeInfo = getTapeInfo();
        List<TapeRenderer> renderers = tapeInfo.getRenderersNotEmpty();
        return renderers.size() >= 2;
    }

    /**
     * YES prints every page, NO prints only the active page, and Cancel prints nothing;
     * onAlertDialogResult handles the choice by this tag.
     */
    private void showMultiplePageConfirmDialog() {
        AlertDialogFragment newFragment = new AlertDialogFragment();
        newFragment.setMessage(getString(R.string.Confirm_print_contacts));
        newFragment.setPositiveButton(R.string.YES);
        newFragment.setNegativeButton(R.string.NO);
        newFragment.setNeutralButton(R.string.Cancel);
        newFragment.setResultCallbackTargetTag(getTag());

        showDialog(newFragment, "Dialog_ConfirmMultiplePages");
    }

    private void showFragment(Fragment fragment, MainActivity.DuplicationType dupType) {
        showFragment(fragment, fragment.getClass().getName());
    }

    private void showFragment(Fragment fragment) {
        showFragment(fragment, fragment.getClass().getName());
    }

    /**
     * Adds the fragment over this one, so this fragment stays underneath, and pushes a back-stack
     * entry. It does nothing for a null fragment, while the tap lock is set, or when a fragment
     * with the same tag already exists, then takes the lock for 500 ms.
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
        fts.add(R.id.view_root_container, fragment, tag);
        fts.addToBackStack(null);
        fts.commit();

        suppressTapEventTransiently();
    }

    /**
     * Passes the current barcode to the linear barcode editor, with CSV column info. The current
     * column starts at 1 and takes the stored binding only when it is within the maximum. With a
     * 4-column header (max 3), binding 2 stays 2, binding 5 gives 1, and no binding gives -1.
     */
    private void showReplaceLieanarBarcodeFragment() {
        LinearBarcodeFragment newFragment = new LinearBarcodeFragment();
        newFragment.setContentResourceId(R.layout.fragment_linear_barcode); // LinearBarcodeFragment
        newFragment.setBarcodeType(mPreviewController.getLinearBarcodeType());
        newFragment.setBarcodeText(mPreviewController.getLinearBarcodeText());
        newFragment.setInitialCheckDigitFlag(mPreviewController.getLinearBarcodeUsesCheckDigit());
        newFragment.setInitialShowsTextFlag(mPreviewController.getLinearBarcodeShowsText());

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

    /**
     * Same CSV column rules as the linear barcode editor, keyed by the active barcode renderer ID.
     */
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
        // Passes the Data Matrix text, shape, prefix and CSV column info to the editor. The column
        // defaults to 1 and takes the stored binding only when it is within the maximum.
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
     * Dialogs follow the same tap lock as fragments: nothing shows while it is set, and each shown
     * dialog takes it for 500 ms.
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

    /**
     * Opens the text editor for the current page and the active text ID. Unlike the barcode
     * editors, the column defaults to -1 and becomes 1 only when the stored binding exceeds the
     * maximum; for example, max 3 with binding 5 gives 1.
     */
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

    /**
     * Handles every confirmation by tag; a result under any other tag is ignored. Only the
     * multiple-pages dialog acts on a button other than OK.
     */
    @Override
    public void onAlertDialogResult(AlertDialogFragment dialogFragment, int which) {
        String tag = dialogFragment.getTag();
        if (TextUtils.equals(tag, "Dialog_ConfirmCreateNew")) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Builds either a blank label with the text editor, or a label around the image
                // remembered in requestCreateNewDocument, then forgets those image settings.
                if (mBitmapProviderForNewLabel == null) {
                    createNewDocument(true);
                }
                else {
                    createNewDocument(mBitmapProviderForNewLabel, mBitmapBinarizeTypeForNewLabel, mBitmapThresholdForNewLabel);
                }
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
                // The MixLength operation is consumed only when the user confirms.
                args.remove("HomeOperation");
            }
        }
        else if (TextUtils.equals(tag, "Dialog_ConfirmOpenFile")) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                openDocument(mRendererListToOpen, false, false);
                mRendererListToOpen = null;
            }
        }
        else if (TextUtils.equals(tag, "Dialog_ConfirmOpenPdf")) {
            // After confirmation, the PDF at mUri is checked for a password, which is rejected.
            // Otherwise its first rendering opens the binarization screen, and a clone is kept in
            // mBitmapProvider so onPhotoSettingComplete can build one label per page.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                mPreviewController.setIsPdfLabel(true);
                setWaitVisibility(true);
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
                        setWaitVisibility(false);
                    }
                }, 100);
            }
        }
        else if (TextUtils.equals(tag, "Dialog_ConfirmMultiplePages")) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                PrintFragment.performPrint(getParentFragmentManager(), getTapeInfo(), mLwPrint.getPrinterInformation(), getTag());
                mStatusViewController.setPrinting(true);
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
            // After confirmation, the document is reset and the CSV setting screen replaces the
            // top fragment with the URI string as "CSVFILENAME".
            if (which == DialogInterface.BUTTON_POSITIVE) {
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
     * An image with no binarize setting came from the symbol list (onChangeSymbol clears the
     * setting), so Replace reopens symbols; otherwise the photo picker opens.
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

    /**
     * Opens the binarization screen for the given provider; its result arrives in
     * onPhotoSettingComplete.
     */
    public void showPhotoFragmentSub(PhotoFragment fragment) {
        fragment.setTitle(getString(R.string.Binarization));
        fragment.setContentResourceId(R.layout.fragment_photo);
        fragment.setCallbackTargetTag(getTag());
        showFragment(fragment, MainActivity.DuplicationType.NORMAL);
    }


    /**
     * Each found printer is probed on its own thread, limited by the semaphore. It is skipped when
     * a current printer exists, its last status does not give -16, and Utils.isHighPriority does
     * not prefer the new model. A probe with an empty or -16 status is also dropped. Otherwise the
     * printer is adopted on the main thread and its tape width applied.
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

                    if ((printer2.getDeviceErrorFromStatus(mLwPrint.getLastStatus()) != -16) &&
                            (!TextUtils.isEmpty(modelName1) && !Utils.isHighPriority(modelName1, modelName2))) {
                        return;
                    }

                    final Map status = printer2.fetchPrinterStatus();
                    int error = printer2.getDeviceErrorFromStatus(status);
                    if (status == null || status.size() <= 0 || error == -16) {
                        return;
                    }

                    // set information on the UI thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mPrinterInfo = info;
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
     * Sends the printer to the printer object, the status agent, the preview resolution and the
     * status view, and remembers it statically for the next HomeFragment.
     */
    private void setInfoFindPrinter(final Map<String,String> info) {
        mLwPrint.setPrinterInformation(info);
        mPrinterStatusAgent.setPrinterInformation(info);
        mDisplayName = Utils.getDisplayModelName(mLwPrint.getModelName());
        mPreviewController.setResolution(getResolutionForPreview());
        mStatusViewController.setPrinterInfo(info);

        updateToolbarButtonStates();

        HomeFragment.initialPrinterInfo = info;
    }

    /**
     * Hides the status view again if printing opened it, then leaves the printing state.
     */
    @Override
    public void onPrintComplete(PrintFragment fragment) {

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

    /**
     * Unchanged text, or empty text replaced by empty text, is not an edit.
     */
    @Override
    public void onChangeText(String text) {
        String oldText = mPreviewController.getActiveTextRenderer().getText();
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

    /**
     * A QR code chosen from the barcode type list first pops that list. A barcode with no
     * alignment is placed at the start so it shows.
     */
    @Override
    public void onChangeQRCodeText(String text){

        if (getParentFragmentManager().findFragmentByTag(BarcodeTypeListFragment.class.getName()) != null) {
            getParentFragmentManager().popBackStack();
        }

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

    /**
     * Puts a barcode with alignment None at the start, then applies type, text and the two flags
     * and refreshes the dependent controls.
     */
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

    /**
     * An empty name removes the image and its alignment. Otherwise the symbol is loaded from
     * assets. The binarize setting is cleared in both cases, which marks the image as a symbol for
     * showFragmentForImageContent.
     */
    @Override
    public void onChangeSymbol(String fileName){
        if (TextUtils.isEmpty(fileName)) {
            mPreviewController.applyBitmapProvider(null);
            mPreviewController.applyImageAlign(SingleLayoutRenderer.ImageAlign.None);
        }
        else {
            AssetBitmapProvider provider = new AssetBitmapProvider(getActivity().getAssets(), fileName);
            mPreviewController.applyBitmapProvider(provider);
        }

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

    /**
     * Resets to a blank document, then opens the form in form mode so margins follow the print
     * settings. The renderers are loaded from the form when the caller did not pass them.
     */
    @Override
    public void onSelectFormInfo(FormInfo formInfo, List<TapeRenderer> rendererList) {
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
        mPreviewController.setIsMixLength(TextUtils.equals(mCatalogCategoryName, "Mix-Length"));
        mPreviewController.setIsPdfLabel(mIsPdfLabel);
    }


    /**
     * A pending OnlineService operation turns the photo into a new document, with confirmation if
     * needed, and consumes the operation. For a PDF provider, one label per page is built, then
     * pages are filled from last to first so the preview ends on index 0: three pages fill indexes
     * 2, 1 and 0. Otherwise the photo goes into the active image slot.
     */
    @Override
    public void onPhotoSettingComplete(BitmapProvider provider, BitmapRenderer.BinarizeType binarizeType, int threshold) {
        String operation = getArguments().getString("HomeOperation");
        if (TextUtils.equals(operation, "OnlineService")) {
            requestCreateNewDocument(provider, binarizeType,
                    threshold);
            getArguments().remove("HomeOperation");
        }
        else {
            if (mBitmapProvider != null && mBitmapProvider.getPdfFlg()) {
                final int page = mBitmapProvider.getPdfPageCount();
                createNewDocument(false, page);
                mPreviewController.setIsPdfLabel(true);
                mIsPdfLabel = true;
                mCatalogCategoryName = "PDF";
                setWaitVisibility(true);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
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

    /**
     * Resets and then opens a saved file, with empty category or file names replaced by "New
     * Label". If the file has no renderers, the document stays blank.
     */
    @Override
    public void onFileSelect(FileManager.FileInfo fileInfo) {
        createNewDocument(false);

        String categoryName = (!TextUtils.isEmpty(fileInfo.catalogCategory)) ? fileInfo.catalogCategory : "New Label";
        mCatalogCategoryName = categoryName;
        String fileName = (!TextUtils.isEmpty(fileInfo.catalogFileName)) ? fileInfo.catalogFileName : "New Label";
        mCatalogFileName = fileName;
        mPreviewController.setIsMixLength(TextUtils.equals(mCatalogCategoryName, "Mix-Length"));
        mPreviewController.setIsCSV(fileInfo.isCSV);
        mPreviewController.setIsPdfLabel(fileInfo.isPdfLabel);
        mIsPdfLabel = fileInfo.isPdfLabel;
        if (fileInfo.rendererList != null && (fileInfo.rendererList.size() > 0)) {
            openDocument(fileInfo.rendererList, false, false);
        }

    }

    /**
     * Asks for confirmation only when the preview already has content.
     */
    public void openUri(Uri action) {
        openUri(action, !mPreviewController.isContentEmpty());
    }

    /**
     * Returns uri.getPath(); the context is not used.
     */
    public static String getPath(Context context, Uri uri)
    {
        return uri.getPath();
    }

    /**
     * Chooses a handler by MIME type: the content resolver for content URIs, the extension for
     * file URIs. PDFs go through password and binarization steps, CSV-like types go to the CSV
     * setting screen, and anything else is read as a label document. Confirmation applies when
     * confirmed is true, and for CSV when the preview has content. Documents wider than 100 mm are
     * refused.
     */
    private void openUri(Uri action,  boolean confirmed) {
        FragmentActivity activity = getActivity();
        FileManager manager = new FileManager(activity.getFilesDir(), activity);
        String mimeType = null;


        if (TextUtils.equals(action.getScheme(), "content")) {
            ContentResolver cr = activity.getContentResolver();
           mimeType = cr.getType(action);
        } else if (TextUtils.equals(action.getScheme(),"file")){
            String extension = MimeTypeMap.getFileExtensionFromUrl(action.getPath());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }

        FileManager.FileInfo fileInfo = null;

        if ("application/pdf".equals(mimeType)) {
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
                    if (bitmapProvider.create() != null) {
                        mBitmapProvider = bitmapProvider.clone();
                        PhotoFragment photoFragment = new PhotoFragment();
                        photoFragment.setBitmapProvider(bitmapProvider);
                        showPhotoFragmentSub(photoFragment);
                        return;
                    }

                }
            }
        } else if (java.util.Arrays.asList("text/plain", "text/csv", "text/comma-separated-values", "application/csv", "text/x-csv", "application/vnd.ms-excel").contains(mimeType)) {
            // An empty preview goes straight to the CSV setting screen. Otherwise the URI is kept
            // and the user must first confirm replacing the current label.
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
                Fragment fragment = getParentFragmentManager().findFragmentByTag("Dialog_ConfirmOpenPCsv");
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
            // Rounding is applied first, so 100.4 mm is accepted and 100.6 mm is refused.
            if( Math.round(fileInfo.tapeWidthMM) <= 100 ) {
                if (fileInfo.rendererList != null && fileInfo.rendererList.size() > 0) {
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
     * With confirmed, the list is kept and the replace confirmation is shown, dismissing an
     * earlier one so only one is open. Otherwise the renderers are applied directly and every
     * dependent control refreshes. Opening counts as a fresh state: mEditFlag is cleared and
     * auto-save is requested.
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
                // The direction toggle is checked for portrait, so it receives the inverse of the
                // first renderer's landscape flag.
                boolean landscape = !list.get(0).isLandscape();
                mButtonDirection.setChecked(landscape);

                int tapeBreadthMM = mPrintSettingManager.getTapeBreadth();
                for (TapeRenderer renderer : list) {
                    // Renderers without a stored breadth get the stored tape width, raised to
                    // their own minimum if needed: with 12 mm stored and an 18 mm minimum they get
                    // 18; with 24 mm stored they get 24.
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
                if (!TextUtils.isEmpty(mLwPrint.getModelName())) {
                    mPreviewController.setResolution(getResolutionForPreview());
                }
                mPrintSettingManager.setTapeBreadth(mPreviewController.getTapeBreadthMM());

                boolean min;
                // Forms keep the margin setting from print settings; saved documents bring their
                // own margin and overwrite that setting.
                if (formMode) {
                    min = (mPrintSettingManager.getMargin() == PrintSettingsManager.Margin.Minimum);
                } else {
                    min = list.get(0).isHorizontalMarginsMinimum();
                    mPrintSettingManager.setMargin(min ? PrintSettingsManager.Margin.Minimum : PrintSettingsManager.Margin.Normal);
                }
                mPreviewController.setMarginsMinimum(min);


                mEditFlag = false;
                mNeedsAutoSave = true;
            }
            updateTapeSize();
            updateToolbarButtonStates();
            updateContentButtonStates();
            updatePositionButtons();
            updatePageControl();

        }
    }

    // Implements TimestampFragment.Callback
    @Override
    public void onCompleteTimestampInput(String text) {
        // The timestamp is appended to the active text instead of replacing it.
        String baseText = mPreviewController.getActiveTextRenderer().getText();
        baseText += text;
        mPreviewController.applyText(baseText);
        updateTapeSize();
        updateToolbarButtonStates();
        updateContentButtonStates();
        mEditFlag = true;
    }

    // Implements HandWriteFragment.HandWriteListener
    @Override
    public void onCompleteHandWrite(List<PathInfo> pathList, float tapeLengthMM, boolean cancelFlg) {
        // The strokes are applied even when drawing was cancelled; only a completed drawing may
        // change the tape length.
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
        // A document from an online service opens, asking first if there are edits. Images open
        // the binarization screen on the next main-loop turn, after the browse screen is popped. A
        // CSV file replaces the top fragment with the CSV setting screen.
        if (type == OnlineServiceBrowseFragment.FileType.Document) {
            getParentFragmentManager().popBackStack();
            openUri(Uri.fromFile(file), mEditFlag);
        } else if (type == OnlineServiceBrowseFragment.FileType.Image) {
            getParentFragmentManager().popBackStack();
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
     * Adopts a printer chosen from the list and refreshes its tape width without taking the tap
     * lock; the SELECT_PRINTER type tells the refresh task not to release it either.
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

        initialPrinterInfo = mPrinterInfo;
    }

    // Implementation of PrinterStatusReceiver.UpdateStatusListener
    @Override
    public void onUpdateStatus(Map<String, String> printerInfo, Map<String, Integer> status) {
        mStatusViewController.setPrinterStatus(status);
        do {
            if (Utils.getSelectPrinter(getActivity()).size() == 0) {
                int errorStatus = mLwPrint.getDeviceErrorFromStatus(status);
                if ((status == null || status.size() == 0 || errorStatus == -16) && !isPrinting()) {
                    if (System.currentTimeMillis() - mLastStatusUpdateTime > 60000) {
                        // Clean up Printer Information.
                        if ((printerInfo != null) && (printerInfo.size() > 0)) {
                            mPrinterStatusAgent.setPrinterInformation(new HashMap<String, String>(), false);
                        }
                        // Startup Printer discovery.
                        startDiscover();
                    }
                } else {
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

    /**
     * Maps the status summary to the header icon and caption; OtherUsing and Error share one icon.
     */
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

    /**
     * Printing is in progress exactly while a PrintFragment is registered under its class-name
     * tag.
     */
    private boolean isPrinting() {
        return (getParentFragmentManager().findFragmentByTag(PrintFragment.class.getName()) != null);
    }

    /**
     * US-language devices show inches, others whole millimetres. The Japanese locale in
     * String.format keeps a period as the decimal separator; for example, 47.6 mm shows as "48"
     * plus the millimetre unit. The auto/manual radio is re-checked from the preview state.
     */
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
            mTapeLengthButton.setText(String.format(Locale.JAPANESE, "%.1f%s", tapeLengthInch, inch));
            String tapeWidthInchStyle = Utils.tapeWidthMmToInchStyle((int)Math.round(tapeBreadthMM));
            mTapeWidthButton.setText(String.format("%s%s", tapeWidthInchStyle, inch));

        } else {
            String milli = activity.getString(R.string.milli);
            mTapeLengthButton.setText(String.valueOf((int)Math.round(tapeLengthMM)) + milli);
            mTapeWidthButton.setText(String.valueOf((int) Math.round(tapeBreadthMM)) + milli);
        }

        int buttonId = mPreviewController.isTapeLengthAuto() ? R.id.button_auto : R.id.button_manual;
        ((RadioButton) mRadioTapeLengthAuto.findViewById(buttonId)).setChecked(true);
    }

    /**
     * Print needs a usable printer and a non-empty current page, Preview needs only the page, and
     * Share needs any content in the document.
     */
    private void updateToolbarButtonStates() {
        boolean printEmpty = mPreviewController.isCurrentPageEmpty();
        mButtonPrint.setEnabled(isPrintEnabled() && !printEmpty);
        mButtonPreview.setEnabled(!printEmpty);
        mButtonShare.setEnabled(!mPreviewController.isContentEmpty());
    }

    /**
     * True only with non-empty printer information and a non-empty last status whose device error
     * is not -16.
     */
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
        boolean pingStatus = (status != null) && (status.size() > 0) && (errorStatus != -16);
        return (hasPrinter && pingStatus);
    }

    /**
     * Re-derives every content control from the preview. For PDF labels, content, alignment,
     * tape-length, mirror, direction and image-position controls are all disabled. The tape-length
     * button follows the auto/manual radio otherwise. The pager is returned to the page shown
     * before.
     */
    private void updateContentButtonStates() {
        mPreviewController.setIsMixLength(TextUtils.equals(mCatalogCategoryName, "Mix-Length"));
        mPreviewController.setIsPdfLabel(mIsPdfLabel);

        boolean singleLayout = mPreviewController.isSingleLayout();
        boolean pdfLabel = mPreviewController.isPdfLabel();
        TextRenderer textRenderer = mPreviewController.getActiveTextRenderer();
        String text = (textRenderer == null ? null : textRenderer.getText());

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

        mContentPager.setCurrentItem(mCurrentPagerItem);
        // Vertical print...Because Landscape is non-checked state
        mButtonDirection.setChecked(!mPreviewController.isLandscape());
    }

    /**
     * Refresh is enabled only when the status is Printing or Idle, a model name is known, and no
     * tape-width fetch is running.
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

    /**
     * The page control hides for a single label. For three labels on the first page it shows "1/3"
     * with Up disabled.
     */
    private void updatePageControl() {
        int renderCount = mPreviewController.getRendererList().size();
        int pageIndex = mPreviewController.getCurrentIndex();

        if (renderCount <= 1) {
            mPageControl.setVisibility(View.GONE);
        } else {
            mPageControl.setVisibility(View.VISIBLE);
            mButtonPageUp.setEnabled(pageIndex != 0);
            mButtonPageDown.setEnabled(pageIndex < renderCount - 1);
            mTextPage.setText(String.format(Locale.JAPANESE, "%d/%d", pageIndex + 1, renderCount));
        }
    }

    /**
     * Returns null rather than throwing when the current index is outside the renderer list.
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
     * Runs dashboard actions that need no confirmation and consumes the operation key; true means
     * the normal load is skipped. NewLabel, MixLength, ExternalUri and OnlineService return false
     * and are finished later by dashboardOperationWithConfirmation.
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
            // QR, Data Matrix, linear barcode and timestamp actions each reset to a blank label,
            // apply their content, and place a barcode with no alignment at the start.
            createNewDocument(false);

            String text = args.getString("Text");
            mPreviewController.applyQRCodeText(text);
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

            mCatalogCategoryName = !TextUtils.isEmpty(fileInfo.catalogCategory) ? fileInfo.catalogCategory : "New Label";
            mCatalogFileName = !TextUtils.isEmpty(fileInfo.catalogFileName) ? fileInfo.catalogFileName : "New Label";
            mPreviewController.setIsMixLength(TextUtils.equals(mCatalogCategoryName, "Mix-Length"));
            mPreviewController.setIsPdfLabel(fileInfo.isPdfLabel);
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
            getArguments().remove("HomeOperation");
        }
        return processed;
    }


    /**
     * Runs on top of the loaded document the actions that may replace it. NewLabel and MixLength
     * go through requestCreateNewDocument's confirmation. ExternalUri and OnlineService reset at
     * once when the document is empty, otherwise they confirm through openUri. An OnlineService
     * image keeps the operation key so onPhotoSettingComplete can finish it.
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
            boolean isShowCraetionConfirmation = !mPreviewController.isContentEmpty();
            if (!isShowCraetionConfirmation) {
                createNewDocument(false);
            }
            openUri(fileUri, isShowCraetionConfirmation);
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

    /**
     * Bundles the renderers, current page, category and page text for printing, saving and
     * sharing. Mix-length documents use their label count as page text, others the file name. CSV
     * is set when data is bound or the preview is marked CSV.
     */
    private TapeInfo getTapeInfo() {
        List<TapeRenderer> tapeRenderers = mPreviewController.getRendererList();
        int startPage = mPreviewController.getCurrentIndex();
        boolean isMixlengthPreview = TextUtils.equals(mCatalogCategoryName, "Mix-Length");
        boolean isPdfLabel = mIsPdfLabel;
        TapeInfo tapeInfo;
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
     * Adds the CSV source list under the "CSVBackStack" back-stack name, with the tap lock held
     * for 500 ms.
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

        csvsourcelistFragment.setCallbackTargetTag(getTag());

        FragmentTransaction tx = getParentFragmentManager().beginTransaction();
        tx.add(R.id.view_root_container, csvsourcelistFragment, csvsourcelistFragment.getClass().getName());
        tx.addToBackStack("CSVBackStack");
        tx.commit();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSuppressesFragmentTransaction = false;
            }
        }, 500);
    }


    /**
     * Ignores null or empty CSV data. When data was already bound, deep copies of the old file
     * name, terms, sizes and label bindings move into the new data so existing bindings survive.
     * Column 0 is then bound and all CSV labels reapplied, keeping the selected content.
     */
    @Override
    public void onSelectCsvInfo(CsvLabelData csvLabelData) {
        int resetCount=0;
        if(csvLabelData!=null && csvLabelData.getCsv().size()!=0) {
            mEditFlag = true;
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
            // Column 0 is bound to "CTID-1" only when the category is exactly "New Label".
            // Otherwise addLabelItem gets an empty id.
            if(mCatalogCategoryName.equals("New Label")) {
                newid="CTID-1";
            }
            csvLabelData.addLabelItem(resetCount, newid);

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


    /**
     * Binds the chosen column to the given content ID and applies that column's values to it.
     * Nothing happens without loaded CSV rows.
     */
    @Override
    public void onSelectColumn(String targetID, int colnum, int position) {
        if (mCsvData != null && mCsvData.getCsv().size() != 0) {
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

    /**
     * Pops the barcode type list if it is open. For a single layout the barcode is always bound as
     * "CTID-3"; otherwise the selected content is bound, and a null selection is skipped here. The
     * column's values are then applied with the chosen barcode options.
     */
    @Override
    public void onBarcodeSelectColumn(int colnum, int position, LWPrintBarcode.Type type, boolean humanreadable, boolean ischecked) {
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

    /**
     * Same binding rule as the linear barcode column, applied as a QR code; here the selected ID
     * is used without a null check.
     */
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

    /**
     * Same binding rule again, applied as a Data Matrix with the chosen shape and prefix.
     */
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


    @Override
    public void onRemovePrinter(LWPrintDiscoverPrinter printer, Map<String, String> statusMap) {
        // Nothing to do.
    }

    private boolean isDuplicationFragment(MainActivity.DuplicationType type) {
        return false;
    }

    /**
     * Hiding always hides both indicators, so the caller need not know which one was shown.
     */
    private void setWaitVisibility(boolean isShow) {
        if (!isShow) {
            mLayoutLoading.setVisibility(View.GONE);
            mLayoutProgress.setVisibility(View.GONE);

        } else {
            if (mPreviewController.isPdfLabel()) {
                mLayoutLoading.setVisibility(View.VISIBLE);
            } else {
                mLayoutProgress.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Refresh for a user tap: fetches the printer status on a single-thread executor, then
     * finishes on the main looper. It shows an alert on a device error, an empty status or a
     * positive isCutLabel result, still applies the tape width, and releases the tap lock 500 ms
     * later.
     */
    private class RefreshStatusAsyncRunnable implements Runnable {

        Handler handler = new Handler(Looper.getMainLooper());
        private Map<String, Integer> result;

        public RefreshStatusAsyncRunnable() {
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
            executor.shutdown();
        }

        void onPreExecute() {
        }

        Map<String, Integer> doInBackground() {
            if (mLwPrint == null) return null;
            // Runs off the main thread, since the status fetch talks to the printer.
            return mLwPrint.fetchPrinterStatus();
        }

        void onPostExecute(Map<String, Integer> result) {
            if (mLwPrint == null) {
                return;
            }
            // The fetched status also goes to the status agent, so the header and other listeners
            // update from this fetch.
            mPrinterStatusAgent.notifyPrinterStatus(result);
            boolean isOfflineMode = Utils.isCutLabel(result);
            int errorCode = mLwPrint.getDeviceErrorFromStatus(result);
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
            // A status without a width gives 0 or less here, so updateTapeBreadth falls back to
            // the stored width.
            int widthMillimeter = Utils.getTapeWidthMM(mLwPrint.getTapeWidthFromStatus(result));
            updateTapeBreadth(widthMillimeter, true);
            updateRefreshButtonStatus();
            mFetchingTapeWidth = false;
            updateRefreshButtonStatus();
            mLayoutProgress.setVisibility(View.GONE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSuppressesFragmentTransaction = false;
                }
            }, 500);
        } // onPostExecute
    }  // inner class

    /**
     * Writes a mail copy of the document to the cache directory on a single-thread executor, then
     * opens the mail activity with its path on the main looper and releases the tap lock 500 ms
     * later.
     */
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
            executor.shutdown();
        }

        void onPreExecute() {
        }

        String doInBackground() {
            if (mFontList == null) {
                FontManager fontManager = new FontManager(mActivity);
                mFontList = fontManager.getFontListFromCache();
            }

            FileManager fileus = new FileManager(mActivity.getCacheDir(), mFontList,mActivity.getCacheDir());
            return fileus.saveToFileMail(FileManager.FileType.Document, getTapeInfo()).filePath;
        }

        void onPostExecute(String result) {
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

    /**
     * Refresh for printer changes: same fetch as RefreshStatusAsyncRunnable, but with no alert and
     * with the width treated as not coming from the dialog, so it must meet the document's
     * minimum.
     */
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
            executor.shutdown();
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
            // Only NORMAL refreshes took the tap lock in buttonRefreshProc, so only they release
            // it.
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
