package com.epson.ilabel;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ToggleButton;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;
import androidx.preference.PreferenceManager;

import com.epson.ilabel.adapter.PrintCallbackAdapter;
import com.epson.ilabel.common.AlertDialogFragment;
import com.epson.ilabel.common.EditActionDialogFragment;
import com.epson.ilabel.common.FontSettingDialog;
import com.epson.ilabel.common.PrintFragment;
import com.epson.ilabel.common.PrintSettingsManager;
import com.epson.ilabel.common.status.AppLWPrint;
import com.epson.ilabel.common.status.PrinterStatusObserverAgent;
import com.epson.ilabel.common.status.PrinterStatusReceiver;
import com.epson.ilabel.csv.CsvSettingFragment;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.font.FontInfo;
import com.epson.ilabel.font.FontManager;
import com.epson.ilabel.handwrite.HandWriteFragment;
import com.epson.ilabel.onlineservice.OnlineServiceBrowseFragment;
import com.epson.ilabel.onlineservice.OnlineServiceSaveFragment;
import com.epson.lwprint.sdk.LWPrintBarcode;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinterCallback;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment implements LWPrintDiscoverPrinterCallback, FragmentBackListener, PrintFragment.PrintEventListener, TextInputFragment.ChangeTextListener, QRCodeFragment.ChangeQRCodeTextListener, LinearBarcodeFragment.ChangeLinearBarcodeListener, TextInputFragment.SelectColumnListener, LinearBarcodeFragment.SelectColumnLinearBarcodeListener, OuterFrameFragment.ChangeOuterFrameListener, SymbolFragment.ChangeSymbolListener, ContactsFragment.SelectContactInfoListener, PhotoFragment.PhotoSettingListener, FileListFragment.FileSelectListener, HandWriteFragment.HandWriteListener, PrintSettingFragment.PrintSettingListener, SelectPrinterListFragment.SelectPrinterListener, TimestampFragment.Callback, AlertDialogFragment.OnAlertDialogResultListener, PrinterStatusReceiver.UpdateStatusListener, FontSettingDialog.Callback, FormListFragment.SelectFormInfoListener, OnlineServiceSaveFragment.Callback, OnlineServiceBrowseFragment.Callback, DataMatrixFragment.ChangeDataMatrixeTextListener, CsvSettingFragment.SelectCsvInfoListener, QRCodeFragment.SelectColumnQRCodeListener, DataMatrixFragment.SelectColumnDatamatrixListener {
    public static Map<String, String> initialPrinterInfo;
    public static Map<String, Integer> initialPrinterStatus;

    /**
     * Posts UI work from the font-loading thread back to the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private TapePreviewController mPreviewController;
    private StatusViewController mStatusViewController;
    protected ToggleButton mStatusButton;
    private ImageButton mButtonOuterFrame;
    private ImageButton mButtonRefresh;
    private View mLayoutProgress;

    private PopupMenu mPopupMenu;

    private List<FontInfo> mFontList;

    private AppLWPrint mLwPrint;

    private PrintSettingsManager mPrintSettingManager;

    private PrinterStatusObserverAgent mPrinterStatusAgent;
    private PrinterStatusReceiver mPrinterStatusReceiver;

    private TapePreviewController.Callback mPreviewCallback = new TapePreviewController.Callback() {
        @Override
        public void onChangeSelection(TapePreviewController controller) {
            updateContentButtonStates();
        }
        @Override
        public void onScrollPage(TapePreviewController controller) {
            // Update button status
            updateContentButtonStates();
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
            // A missing or empty QR code has nothing to delete, so the replace screen opens
            // directly instead of the Delete/Replace dialog.
            if( mPreviewController.getQRCodeText() == null || mPreviewController.getQRCodeText().length()==0 ) {
                //If there is no QRCode or the text is empty, the QRCode replacement processing is performed.
                showReplaceQRCodeFragment();
            } else {
                EditActionDialogFragment fragment = new EditActionDialogFragment();

                // The listener is tied to the dialog's lifecycle, so it is removed once the dialog
                // is destroyed and cannot fire for a later dialog.
                getParentFragmentManager().setFragmentResultListener("REQUEST_EDIT_QR_CODE", fragment, new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(String requestKey, Bundle result) {
                        EditActionDialogFragment.Action action =
                                EditActionDialogFragment.Action.values()[result.getInt("action")];
                        if (action == EditActionDialogFragment.Action.Delete) {
                            // Clearing the content also resets its alignment to None, and the
                            // position buttons are refreshed to match.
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
                            // Only the text is cleared; the current shape and prefix are kept for
                            // the next edit.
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
                            // Only the text is cleared; the barcode type and its check-digit and
                            // show-text flags are kept.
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
            // Reuses the outer-frame button's click path, so a frame request from the preview
            // behaves the same as tapping the button.
            mButtonOuterFrame.performClick();
        }
    };

    /**
     * Arguments are set here so getArguments() is never null for the keys stored later. mFirstTime
     * makes only the first enter transition slide in.
     */
    public HomeFragment() {
        mFirstTime = true;
        setArguments(new Bundle());
    }

    FragmentActivity mActivity = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mPrintSettingManager = new PrintSettingsManager(getActivity());

        mActivity =  getActivity();
        // Without an attached activity no view is built, and the font thread and printer agent are
        // never started.
        if (mActivity == null) return null;

        // It must be held to layout the animation of onCreateAnimator.
        getArguments().putInt("ContainerHeightKey", container.getMeasuredHeight());

        final View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        initViews(rootView);
        // Refresh starts disabled.
        mButtonRefresh.setEnabled(false);
        // Create LWPrint
        mLwPrint = MainActivity.sharedLWPrint();
        PrintCallbackAdapter printCallback = new PrintCallbackAdapter(getParentFragmentManager());
        printCallback.setTargetTag(getTag());
        // The print callback targets this fragment's tag, so print results are routed to this
        // instance.
        mLwPrint.setCallback(printCallback);

        FontManager fontManager = new FontManager(mActivity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The progress layer is shown only when the font cache is missing or a save is still in
        // progress.
        if(fontManager.hasCache() == false || prefs.getBoolean("SavingFlag",false)==true){
            mLayoutProgress.setVisibility(View.VISIBLE);
        }
        // Fonts load off the main thread. The loop below polls every 500 ms until SavingFlag is
        // false and a font list exists.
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
                    // When the view slides in, the 500 ms delay outlasts the 300 ms animation in
                    // onCreateAnimator.
                    long delay = animatesOnCreate() ? 500 : 0;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            mLayoutProgress.setVisibility(View.GONE);

                            // If there is no open document then create a new one

                            if(getArguments().getBoolean("CreateDocumentFlagKey",false)==false) {
                                // CreateDocumentFlagKey lives in the arguments, so a document is
                                // created only once per fragment instance, even if the view is
                                // rebuilt.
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

        // A null initialPrinterInfo means no printer is known yet, so the status view shows
        // discovery in progress.
        if (initialPrinterInfo == null) {
            mStatusViewController.setPrinterStatus(null);
            mStatusViewController.setDiscovering(true);
        } else {
            applyPrinterInfo(initialPrinterInfo);
            if (initialPrinterStatus != null) {
                // The last status is stored before onUpdateStatus runs, so the status view already
                // holds it during the update.
                mStatusViewController.setLastStatus(initialPrinterStatus);
                this.onUpdateStatus(initialPrinterInfo, initialPrinterStatus);
            }
        }

        updateContentButtonStates();
        return rootView;
    }

    private void startDiscover() {
        DashboardFragment dashboardFragment = (DashboardFragment)getParentFragmentManager().findFragmentByTag(DashboardFragment.class.getName());
        if (dashboardFragment != null) {
            dashboardFragment.startDiscover();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when the back press is consumed by closing the status area. Otherwise
        // the back stack is popped and false is returned.
        if (mStatusViewController != null && mStatusViewController.isShowing()) {
            mStatusViewController.hide(true);
            mStatusButton.setChecked(false);
            return true;
        } else {
            getParentFragmentManager().popBackStack();
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        // Check for content of document
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The document is checked while the activity is still reachable, before the status
            // agent is unbound.
            checkDocument(activity);
        }

        // Unbind PrinterStatusObserverAgent
        mPrinterStatusAgent.unbind();

        // The confirm dialogs are dismissed so they do not outlive this view.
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

    void restart(){
        // With a nonzero start display flag, MainActivity is scheduled to launch again 50 ms after
        // this activity finishes.
        if(( (MainActivity)mActivity ).getStartDisplayFlg() != 0){
            Intent mainIntent = new Intent(mActivity, MainActivity.class);
            // Request code 0 and FLAG_IMMUTABLE; an equal pending intent from an earlier call is
            // matched, not duplicated.
            PendingIntent intent = PendingIntent.getActivity(mActivity, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 50, intent);
        }

        mActivity.finish();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is reinflated into the existing root view so it picks up resources for the
        // new configuration.
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View home_view = layoutInflater.inflate( R.layout.fragment_home, null);
        // The progress visibility and refresh state are saved first, because initViews rebinds
        // these fields to the new views.
        int visible = mLayoutProgress.getVisibility();
        boolean enable = mButtonRefresh.isEnabled();
        ViewGroup group = (ViewGroup)getView();

        // Once the container is emptied.
        group.removeAllViews();
        group.addView(home_view);

        initViews(group);
        reDisplayDocument(group);

        // The saved refresh state is applied after updateRefreshButtonStatus, so the state from
        // before the change wins.
        updateRefreshButtonStatus();

        mLayoutProgress.setVisibility(visible);
        mButtonRefresh.setEnabled(enable);

        // The popup menu was attached to the old views, so it is closed and dropped.
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
            mPopupMenu = null;
        }
    }

    private boolean mFirstTime;

    @Nullable
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator = null;
        int backStackCount = getParentFragmentManager().getBackStackEntryCount();
        // The slide runs only when animatesOnCreate is set, and then only on exit with an empty
        // back stack or on the first enter.
        if (animatesOnCreate() && (!enter && backStackCount == 0 || enter && mFirstTime)) {
            View view = getView();
            int containerHeight = getArguments().getInt("ContainerHeightKey");
            if (enter) {
                // Slides from the container height held in onCreateView up to y = 0; the exit
                // reverses it. For example, with a 1200 px container the view enters from y =
                // 1200.
                animator = ObjectAnimator.ofFloat(view, "y", new float[]{containerHeight, 0});
            } else {
                animator = ObjectAnimator.ofFloat(view, "y", new float[]{0, containerHeight});
            }
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(300);
        } else {
            animator = super.onCreateAnimator(transit, enter, nextAnim);
        }
        // Cleared on every call, so later enter transitions use the default animator.
        mFirstTime = false;
        return animator;
    }

    public void setAnimatesOnCreate(boolean animatesOnCreate) {
        // Stored in the arguments so the setting survives fragment recreation.
        getArguments().putBoolean("AnimatesOnCreate", animatesOnCreate);
    }

    private boolean animatesOnCreate() {
        return getArguments().getBoolean("AnimatesOnCreate", false);
    }

}
