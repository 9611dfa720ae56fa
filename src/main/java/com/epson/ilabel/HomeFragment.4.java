package com.epson.ilabel;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.annotation.ColorInt;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.preference.PreferenceManager;
import com.epson.ilabel.common.AlertDialogFragment;
import com.epson.ilabel.common.FontSettingDialog;
import com.epson.ilabel.common.PauseHandler;
import com.epson.ilabel.common.PlistParser;
import com.epson.ilabel.common.PrintFragment;
import com.epson.ilabel.common.PrintSettingsManager;
import com.epson.ilabel.common.TapeLengthDialog;
import com.epson.ilabel.common.TapeWidthDialog;
import com.epson.ilabel.common.Utils;
import com.epson.ilabel.common.net.EpsonURL;
import com.epson.ilabel.common.status.AppLWPrint;
import com.epson.ilabel.common.status.PrinterStatusObserverAgent;
import com.epson.ilabel.common.status.PrinterStatusReceiver;
import com.epson.ilabel.csv.CsvSettingFragment;
import com.epson.ilabel.draw.renderer.RendererParser;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.draw.renderer.content.BitmapRenderer;
import com.epson.ilabel.draw.renderer.content.TextRenderer;
import com.epson.ilabel.font.FontInfo;
import com.epson.ilabel.handwrite.HandWriteFragment;
import com.epson.ilabel.onlineservice.OnlineServiceBrowseFragment;
import com.epson.ilabel.onlineservice.OnlineServiceSaveFragment;
import com.epson.ilabel.onlineservice.SelectOnlineServiceDialog;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinterCallback;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HomeFragment extends Fragment implements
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
        DataMatrixFragment.SelectColumnDatamatrixListener {

    private boolean mEditFlag;
    private boolean mFetchingTapeWidth;
    private ToggleButton mButtonMirrorMode;
    private boolean mSuppressesFragmentTransaction;
    private List<FontInfo> mFontList;
    private AppLWPrint mLwPrint;
    private TapePreviewController mPreviewController;
    private PrintSettingsManager mPrintSettingManager;
    private PrinterStatusReceiver mPrinterStatusReceiver;
    /**
     * Runnables posted here run on the main thread, so they can touch views directly.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    FragmentActivity mActivity = null;
    private PauseHandler mPauseHandler = new PauseHandler();
    private boolean mIsPdfLabel = false;


    private void onClickTapeLengthButton() {
        FragmentManager manager = getParentFragmentManager();
        TapeLengthDialog dialog = new TapeLengthDialog();
        // The current length is rounded to whole millimetres and passed as a string. The min and
        // max are passed as ints.
        String current = String.valueOf(Math.round(mPreviewController.getTapeLengthMM()));
        Bundle args = new Bundle();
        // The upper limit depends on both the tape breadth and whether the layout mixes lengths.
        int maxMM = Utils.getTapeLengthMaxMM(mPreviewController.getTapeBreadthMM(),
                mPreviewController.isMixLength());
        args.putString("TAPE_LENGTH", current);
        args.putInt("TAPE_LENGTH_MIN",
                Math.round(mPreviewController.getMinimumTapeLengthMM()));
        args.putInt("TAPE_LENGTH_MAX", maxMM);
        dialog.setArguments(args);
        // The dialog is the lifecycle owner, so this listener goes away with the dialog. The key
        // must match the one the dialog sets, and "value" is read as whole millimetres.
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

    void onClickTapeWidthButton() {
        // Ignored while fragment transactions are suppressed, so a quick second tap does not open
        // a second dialog.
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
                    // A false result means the width was rejected as too narrow for the layout, or
                    // no positive width was available. The user is told and the tape is left
                    // unchanged.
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
        // Tap events are suppressed briefly after the dialog opens so the same tap cannot trigger
        // other buttons.
        suppressTapEventTransiently();
    }

    /**
     * Keeps the image and barcode alignment controls matching the active content. Controls are
     * disabled and cleared when they do not apply.
     */
    private void updatePositionButtons() {
        BitmapRenderer activeContent = mPreviewController.getActiveBitmapProvider();
        boolean shouldShowImage = activeContent != null && activeContent.hasBitmap();
        // Barcode alignment applies only to single layouts with an active barcode.
        boolean shouldShowBarcode = mPreviewController.hasActiveBarcodeContent() &&
                mPreviewController.isSingleLayout();

        if (shouldShowImage) {
            // On PDF labels the enabled state is left as it is, but the checked button is still
            // synced below.
            if (!mPreviewController.isPdfLabel()) {
                for (int i = 0; i < mRadioImagePosition.getChildCount(); i++) {
                    View child = mRadioImagePosition.getChildAt(i);
                    child.setEnabled(true);
                }
                mTextImagePosition.setEnabled(true);
            }
            SingleLayoutRenderer.ImageAlign imageAlign = mPreviewController.getImageAlign();
            // Stays 0 when no case matches, and 0 is never a checked id, so the group is then
            // re-checked.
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
            // The group is only changed when the selection differs, so a group that already
            // matches is left alone.
            if (checkedId != mRadioImagePosition.getCheckedRadioButtonId()) {
                Utils.checkRadioGroup(mRadioImagePosition, checkedId);
            }
        } else {
            int id = mRadioImagePosition.getCheckedRadioButtonId();
            // -1 is RadioGroup's id for no selection, so the group is only cleared when something
            // is checked.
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
            // Only None, Start and End are mapped for barcodes. Any other value leaves checkedId
            // at 0.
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

    @Override
    public void onFontSettingResult(
            String fontFamily,
            String style,
            TextRenderer.TextSize textSize,
            boolean autoAdjust) {

        // The font result is dropped when no text renderer is active. In that case the edit flag
        // is not set and the tape size is not updated.
        TextRenderer renderer = mPreviewController.getActiveTextRenderer();
        if (renderer != null) {
            renderer.setHorizontalAutoShrink(autoAdjust);
            mPreviewController.applyTextFont(fontFamily, textSize, null, null);
            mEditFlag = true;
            updateTapeSize();
        }
    }

    private PopupMenu mPopupMenu;

    private void onClickMenuButton(View view) {
        if (mSuppressesFragmentTransaction) return;

        PopupMenu popupMenu = new PopupMenu(getActivity(), view);

        EpsonURL.SetCommerical();
        popupMenu.getMenuInflater().inflate(R.menu.activity_main, popupMenu.getMenu());
        // A PopupMenu is not the fragment's options menu, so the prepare step is called by hand to
        // set enabled states and colors before the menu is shown.
        onPrepareOptionsMenu(popupMenu.getMenu());
        mPopupMenu = popupMenu;
        popupMenu.show();
        // mPopupMenu is cleared both on item click and on dismiss, so it is non-null only while
        // the menu is open.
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
        // Timestamp is only offered when text can be applied to the current content and the
        // document is not a PDF label.
        boolean enabled = mPreviewController.canApplyText() && !mIsPdfLabel;
        menuItem.setEnabled(enabled);

        @ColorInt
        int color = getResources().getColor(R.color.popupmenu_text_color_enable, null/*Theme*/);
        // Android color ints carry alpha in the top byte, so subtracting 0xFF000000 from an opaque
        // color leaves just the RGB part for the HTML font tag. For example, 0xFF336699 becomes
        // 0x336699, giving "#336699".
        String c_enable = "#" + Integer.toHexString(color - 0xFF000000);
        color = getResources().getColor(R.color.popupmenu_text_color_disable, null/*Theme*/);
        String c_disable = "#" + Integer.toHexString(color - 0xFF000000);

        // Each title is re-wrapped in a font tag so disabled items get the disable color. This
        // runs after the timestamp item's enabled state is set, so that item already picks the
        // right color.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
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
                // The status view is hidden and its toggle unchecked together, so the button never
                // shows a state the view is not in.
                if(mStatusViewController.isShowing()) {
                    mStatusViewController.hide(true);
                    mStatusButton.setChecked(false);
                }
                break;
            case R.id.menu_timestamp:
                // canApplyText is checked again here because selection can be reached without the
                // popup's prepared state.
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

                SelectOnlineServiceDialog dialog = new SelectOnlineServiceDialog();
                getParentFragmentManager().setFragmentResultListener(
                        "REQUEST_SAVE_DESTINATION",
                        dialog,
                        new FragmentResultListener() {
                            @Override
                            public void onFragmentResult(String requestKey, Bundle result) {
                                Boolean isCancelled = result.getBoolean("isCancelled");
                                int iServiceType = result.getInt("type");
                                // The result's int is used as an index into the enum values, so
                                // the dialog must send the ordinal. Bundle.getInt returns 0 for a
                                // missing key, which maps to the first constant.
                                SelectOnlineServiceDialog.ServiceType serviceType = SelectOnlineServiceDialog.ServiceType.values()[iServiceType];
                                if (isCancelled) {
                                    return;
                                }
                                if (serviceType == SelectOnlineServiceDialog.ServiceType.Local) {
                                    requestSaveDocument();
                                }
                                else {
                                    setWaitVisibility(true);
                                    // Posting with a 100 ms delay lets the wait view show before
                                    // the temporary document is created on the main thread. The
                                    // wait view is hidden again once the save fragment is shown.
                                    mHandler.postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    OnlineServiceSaveFragment fragment =
                                                            new OnlineServiceSaveFragment();
                                                    String path = createTemporaryDocument().getPath();
                                                    fragment.setTargetPath(path);
                                                    // The save fragment is given this fragment's tag so
                                                    // it can route its Callback back here.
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
        // Always delegates to super, even for items handled above, and returns super's result.
        return super.onOptionsItemSelected(item);
    }

    private void reloadFormData() {
        MainActivity activity = (MainActivity) mActivity;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // apply() updates the in-memory preferences at once, so both language keys are already set
        // when the form data is re-initialized below.
        prefs.edit().putString("CatalogLocalFilesLanguage",
                Locale.JAPANESE.getLanguage()).apply();
        prefs.edit().putString("LayoutLocalFilesLanguage",
                Locale.JAPANESE.getLanguage()).apply();
        activity.initializeFormData("Catalog");
        activity.initializeFormData("Layout");
    }


    MainActivity.DuplicationType mRefreshDuplicationType;

    /**
     * Only NORMAL refreshes are guarded by the duplication check and the suppression flag, and
     * only they set the flag. Other types go straight to the refresh.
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
     * With no printer information, null or empty, the method returns after updating the button,
     * without showing progress or fetching.
     */
    void buttonRefreshProcSub() {
        updateRefreshButtonStatus();
        Map<String, String> buf = mLwPrint.getPrinterInformation();
        if (buf == null || buf.size() == 0) {
            return;
        }
        // The fetching flag is set before the second status update so the refresh button shows the
        // fetch in progress.
        mFetchingTapeWidth = true;
        updateRefreshButtonStatus();
        mLayoutProgress.setVisibility(View.VISIBLE);
        new RefreshProcSubAsyncRunnable().execute();
    }

    /**
     * A width of zero or less falls back to the saved setting. The width is accepted if it is at
     * least the layout minimum, or if it comes from the width dialog on a single layout (&& binds
     * before ||). For example, with a minimum of 12, a width of 9 from a refresh is rejected, but
     * the same 9 chosen in the dialog on a single layout is accepted.
     */
    private boolean updateTapeBreadth(int tapeWidthMM, boolean fromTapeWidthDialog) {
        if (tapeWidthMM <= 0) {
            // get from setting.
            tapeWidthMM = mPrintSettingManager.getTapeBreadth();
        }
        int minRendererTapeWidthMM = mPreviewController.getMinimumTapeBreadthMM();
        if (mPreviewController.isSingleLayout() && fromTapeWidthDialog ||
                tapeWidthMM >= minRendererTapeWidthMM) {
            // Even an accepted width is applied only when it is positive. This covers the case
            // where the saved setting is also zero.
            if (tapeWidthMM > 0) {
                mPrintSettingManager.setTapeBreadth(tapeWidthMM);
                mPreviewController.setTapeBreadthMM(tapeWidthMM);
                setWaitVisibility(true);

                // true is returned before the preview is redrawn. updateTapeSize runs 100 ms
                // later, after the wait view has had a chance to show.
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
     * The order matters: the suppression check, then the duplication check, then setting the flag.
     * A rejected request therefore never leaves the flag set.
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
     * Each asset is parsed independently, and one that fails to open or parse is logged and
     * skipped. Only plist roots that are maps produce renderers.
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
        // Nothing is opened when no asset produced a renderer, so the current document stays as it
        // is.
        if (list.size() == 0) return;
        openDocument(list, initialize, false);
    }

    private RendererParser getRendererParser() {
        RendererParser parser = new RendererParser();
        parser.setFontList(mFontList);
        parser.setCacheDirectory(mActivity.getCacheDir());
        // The placeholder text is set only while attached to an activity, because getString needs
        // a context.
        if (getActivity() != null) {
            parser.setPlaceholderText(getString(R.string.Initial_Text));
        }
        return parser;
    }

    private View mLayoutProgress;
    private ImageButton mButtonQRCode;
    private ImageButton mButtonContacts;
    private ImageButton mButtonHandwrite;
    private ImageButton mButtonPhoto;
    private ImageButton mButtonOuterFrame;
    private ImageButton mButtonSymbol;
    private TextView mTextQRCode;
    private TextView mTextContacts;
    private TextView mTextHandwrite;
    private TextView mTextPhoto;
    private TextView mTextOuterFrame;
    private TextView mTextSymbol;

    private TextView mTextImagePosition;
    private RadioGroup mRadioImagePosition;

    private TextView mTextBarcodePosition;
    private RadioGroup mRadioBarcodePosition;


    protected ToggleButton mStatusButton;
    private StatusViewController mStatusViewController;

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

    private View mStatusView;
    private PrinterStatusObserverAgent mPrinterStatusAgent;
    /**
     * This can run again for a new view while the controller survives. The previous showing state
     * is carried over to the new toggle and views.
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

        // The listener is attached after the initial setChecked, so restoring the state does not
        // call show or hide with animation.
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
        // An already-showing view is re-shown on the new views with false passed to show, unlike
        // the toggle's show(true).
        if (showing) {
            mStatusViewController.show(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered on every resume, and status polling restarts at a 30 s
        // interval unless a print is in progress.
        mPrinterStatusReceiver.register(getActivity());

        if(mLwPrint!=null) {
            // The agent gets the current printer information before polling starts.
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
}
