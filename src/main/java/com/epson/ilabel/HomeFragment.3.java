package com.epson.ilabel;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.epson.ilabel.common.AlertDialogFragment;
import com.epson.ilabel.common.FontSettingDialog;
import com.epson.ilabel.common.PauseHandler;
import com.epson.ilabel.common.PrintFragment;
import com.epson.ilabel.common.Utils;
import com.epson.ilabel.common.status.AppLWPrint;
import com.epson.ilabel.common.status.PrinterStatusObserverAgent;
import com.epson.ilabel.common.status.PrinterStatusReceiver;
import com.epson.ilabel.csv.CsvLabelData;
import com.epson.ilabel.csv.CsvSettingFragment;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer.BarcodeAlign;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer.ImageAlign;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.draw.renderer.content.TextRenderer;
import com.epson.ilabel.font.FontInfo;
import com.epson.ilabel.handwrite.HandWriteFragment;
import com.epson.ilabel.onlineservice.OnlineServiceBrowseFragment;
import com.epson.ilabel.onlineservice.OnlineServiceSaveFragment;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinterCallback;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Home editing screen. It implements the callback interfaces of the child fragments and dialogs it
 * opens, so their results come back here.
 */
public class HomeFragment extends Fragment implements LWPrintDiscoverPrinterCallback, FragmentBackListener, PrintFragment.PrintEventListener, TextInputFragment.ChangeTextListener, TextInputFragment.SelectColumnListener, QRCodeFragment.ChangeQRCodeTextListener, LinearBarcodeFragment.ChangeLinearBarcodeListener, LinearBarcodeFragment.SelectColumnLinearBarcodeListener, OuterFrameFragment.ChangeOuterFrameListener, SymbolFragment.ChangeSymbolListener, ContactsFragment.SelectContactInfoListener, PhotoFragment.PhotoSettingListener, FileListFragment.FileSelectListener, HandWriteFragment.HandWriteListener, PrintSettingFragment.PrintSettingListener, SelectPrinterListFragment.SelectPrinterListener, TimestampFragment.Callback, AlertDialogFragment.OnAlertDialogResultListener, PrinterStatusReceiver.UpdateStatusListener, FontSettingDialog.Callback, FormListFragment.SelectFormInfoListener, OnlineServiceSaveFragment.Callback, OnlineServiceBrowseFragment.Callback, DataMatrixFragment.ChangeDataMatrixeTextListener, CsvSettingFragment.SelectCsvInfoListener, QRCodeFragment.SelectColumnQRCodeListener, DataMatrixFragment.SelectColumnDatamatrixListener {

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
            // instantiateItem returns the page view itself as the key, so identity is the match.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Pages are inflated once and only attached or detached here, so their widget state
            // survives paging.
            View pageView = mPageViews.get(position);
            container.addView(pageView);
            // Page index 2 is the third page, which holds the image and barcode position groups.
            // ViewPager can destroy and recreate off-screen pages, so the position buttons are
            // refreshed each time this page is attached.
            if (position == 2) {
                updatePositionButtons();
            }
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View pageView = (View) object;
            container.removeView(pageView);
        }
    }
    private View mLayoutProgress;
    private View mLayoutLoading;
    private TextView mTextPrinterStatus;
    private ImageView mImagePrinterStatus;
    private ViewPager mContentPager;
    private List<View> mPageViews;
    private RadioGroup mPositionBar;
    private int mCurrentPagerItem;
    private RadioGroup mRadioTextAlign;
    private RadioGroup mRadioTapeLengthAuto;
    protected ToggleButton mStatusButton;
    private ImageButton mButtonPreview;
    private ImageButton mButtonRefresh;
    private ImageButton mButtonPrint;
    private ImageButton mButtonShare;   // Share button.
    private ImageButton mButtonFont;
    private ToggleButton mButtonDirection;  // Direction button.
    private ToggleButton mButtonMirrorMode;
    private View mPageControl;
    private TextView mTextPage;
    private ImageButton mButtonPageDown;
    private ImageButton mButtonPageUp;

    private Button mTapeLengthButton;
    private Button mTapeWidthButton;

    private RadioGroup mRadioImagePosition;
    private RadioGroup mRadioBarcodePosition;
    private TextView mTextImagePosition;
    private TextView mTextBarcodePosition;

    private TapePreviewController mPreviewController = null;
    private StatusViewController mStatusViewController;
    private AppLWPrint mLwPrint;
    private PrinterStatusObserverAgent mPrinterStatusAgent;
    private boolean mFetchingTapeWidth;
    private boolean mSuppressesFragmentTransaction;
    /**
     * Bound to the main looper, so delayed runnables run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Map<String, String> mPrinterInfo = null;
    private boolean mNeedsAutoSave;
    private boolean mEditFlag;  //Whether the label has been edited

    //Properties related to aligning text
    protected Paint.Align mPaintAlign = null;

    protected boolean mDirectionFlg = false;
    private Boolean mIsPDFSaving;

    private List<FontInfo> mFontList;
    private CsvLabelData mCsvData;
    private PauseHandler mPauseHandler = new PauseHandler();

    private boolean mIsPdfLabel = false;

    /**
     * Binds the views of one fragment view and wires their listeners. The three pages are inflated
     * before any page lookup, and the preview controller is created before updatePageControl and
     * updateTapeSize run, since those calls use it.
     */
    private void initViews(View view) {
        mTextPrinterStatus = view.findViewById(R.id.text_printer_status);
        mImagePrinterStatus = view.findViewById(R.id.image_printer_status);

        ImageButton submenu = view.findViewById(R.id.button_submenu);
        submenu.setOnClickListener(v -> {
            // Taps are ignored while a fragment transaction is held off.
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

        mPageViews = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        // attachToRoot is false because the adapter adds and removes each page from the pager
        // itself.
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
                // Child index of the position bar must equal the pager page index; the bar needs
                // at least as many children as there are pages.
                mPositionBar.check(mPositionBar.getChildAt(position).getId());
                mCurrentPagerItem = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Matches the pager's initial page 0, since onPageSelected is not called for the first
        // page.
        mPositionBar.check(mPositionBar.getChildAt(0).getId());

        //Text property
        mButtonFont = mPageViews.get(0).findViewById(R.id.button_font);
        // Replaces the group found on the root view above with the one on the first page, which is
        // the group that gets the listener.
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
        float fontSizeAuto = Utils.getFontSize(radioButtonAuto.getText().toString(),
                Utils.pxTodx(getActivity(),radioButtonAuto.getLayoutParams().width),
                Utils.pxTodx(getActivity(),radioButtonAuto.getLayoutParams().height),
                16,mTestPaint);
        RadioButton radioButtonManual = mPageViews.get(0).findViewById(R.id.button_manual);
        float fontSizeManual = Utils.getFontSize(radioButtonManual.getText().toString(),
                Utils.pxTodx(getActivity(),radioButtonManual.getLayoutParams().width),
                Utils.pxTodx(getActivity(),radioButtonManual.getLayoutParams().height),
                16,mTestPaint);
        // The smaller of the two fitted sizes is used so both radio buttons show text at the same
        // size and neither overflows.
        float fontSize = Math.min(fontSizeAuto, fontSizeManual);
        radioButtonAuto.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSize);
        radioButtonManual.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSize);

        mButtonMirrorMode = mPageViews.get(0).findViewById(R.id.button_mirror_mode);

        mButtonMirrorMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Listeners read mPreviewController when the event fires, not when registered, so
                // they use the controller created further down in this method.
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
                    // Auto-fit is offered as on only when the controller allows it and the
                    // renderer already shrinks horizontally.
                    dialog.setAutoFit(isAutoFitEnable && renderer.isHorizontalAutoShrink());
                    dialog.setFontList(mFontList);
                    dialog.setFontSize(renderer.getTextSize());
                    // The dialog is the lifecycle owner, so this listener is dropped when the
                    // dialog is destroyed. The key must match the one the dialog sets its result
                    // under.
                    getParentFragmentManager().setFragmentResultListener("REQUEST_FONT_SETTING", dialog, new FragmentResultListener() {
                        @Override
                        public void onFragmentResult(String requestKey, Bundle result) {
                            String fontName = result.getString("fontName");
                            // getBoolean and getInt return false and 0 when a key is absent, so a
                            // missing result falls back to no auto-fit and the first TextSize.
                            Boolean isAutoFit = result.getBoolean("isAutoFit");
                            int fontSize = result.getInt("fontSize");
                            // fontSize is an ordinal into TextSize.values(); an index outside the
                            // enum throws ArrayIndexOutOfBoundsException.
                            final TextRenderer.TextSize mSize[] = TextRenderer.TextSize.values();
                            TextRenderer renderer = mPreviewController.getActiveTextRenderer();
                            if (renderer != null) {
                                renderer.setHorizontalAutoShrink(isAutoFit);
                                mPreviewController.applyTextFont(fontName, mSize[fontSize],null,null);
                                mEditFlag = true;
                                // A font change can change the label length, so the tape size
                                // display is recalculated.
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
                // Checked means portrait; the controller takes the opposite flag.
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
                    // In auto mode the length is computed, so manual entry is disabled.
                    mTapeLengthButton.setEnabled(false);
                    mPreviewController.setTapeLengthAuto();
                    updateTapeSize();
                } else if (checkedId == R.id.button_manual) {
                    mTapeLengthButton.setEnabled(true);
                    // Switching to manual re-applies the current length so the tape stays at the
                    // size auto mode last produced, e.g. 52 mm stays 52 mm until edited.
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


        // When the view is recreated after printer info was already received, the header is filled
        // in again from the stored info.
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
        // The controller field outlives the fragment view. Its renderers, selection and page index
        // are carried into the new controller bound to the new layout, so returning to this screen
        // keeps the label.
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
            // The renderer list is set before the current index, so the index refers to the
            // restored list.
            mPreviewController.setTapeRendererList(ownerRendererList);
            mPreviewController.setCurrentIndex(index);
            mPreviewController.setSelectedContentIDs(selectedContentIds);
        }
        // CSV mode depends only on whether CSV data is loaded.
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
        // Must follow creation of the controller above.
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
                ImageAlign align = mPreviewController.getImageAlign();
                // An id matching no case leaves the current alignment unchanged.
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
                // Image placement changes the label length, so tape size and toolbar states are
                // refreshed.
                updateTapeSize();
                updateToolbarButtonStates();
            }
        });
        RadioButton imageButtonNone = mPageViews.get(2).findViewById(R.id.button_image_none);
        // One size is fitted from the "none" button and applied to all five image buttons so they
        // match.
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
                // Ignores the tap when a toolbar fragment of this kind is already shown, so no
                // duplicate is opened.
                if (isDuplicationFragment(MainActivity.DuplicationType.TOOL_BAR))
                    return;

                PreviewFragment fragment = new PreviewFragment();
                mDirectionFlg = mButtonDirection.isChecked();
                fragment.setRendererDirection(mDirectionFlg);
                fragment.setPrinterInformation(mLwPrint.getPrinterInformation());
                fragment.setTapeInfo(getTapeInfo());
                fragment.setInitialPrintEnabled(isPrintEnabled());
                showFragment(fragment);
                // The status panel is closed and its toggle unchecked so the two stay in step
                // while the preview is shown.
                if (mStatusViewController.isShowing()) {
                    mStatusViewController.hide(true);
                    mStatusButton.setChecked(false);
                }
            }
        });
        mButtonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isDuplicationFragment(MainActivity.DuplicationType.NORMAL))
                    return;

              // This flag blocks repeated taps while a refresh is in progress.
              if (mSuppressesFragmentTransaction) {
                  return;
              }
              mSuppressesFragmentTransaction = true;
              updateRefreshButtonStatus();

              Map<String, String> pi = mLwPrint.getPrinterInformation();
              // With no printer information there is nothing to refresh. The flag is cleared after
              // 500 ms on the main looper, which still debounces rapid taps.
              if (pi == null || pi.size() == 0) {
                  mHandler.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                          mSuppressesFragmentTransaction = false;
                      }
                  }, 500);
                  return;
              }

              // The flag stays set while the tape width is fetched.
              mFetchingTapeWidth = true;
              updateRefreshButtonStatus();

              mLayoutProgress.setVisibility(View.VISIBLE);
              RefreshStatusAsyncRunnable runnable = new RefreshStatusAsyncRunnable();
              runnable.execute();
            }
        });

        // Reset on every view creation, so a new view never starts in the saving state.
        mIsPDFSaving = false;

        // The root view must be focusable and focused to receive key events through OnKeyListener.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key release, so one back press is handled once.
                if( keyCode==KeyEvent.KEYCODE_BACK &&
                        event.getAction()==KeyEvent.ACTION_UP )
                {
                    // Only PDF labels force a save on back. Everything else returns false and the
                    // default back handling runs.
                    if(mIsPdfLabel) {
                        Fragment shownFragment =
                                getParentFragmentManager().findFragmentById(R.id.view_root_container);
                        // Skipped when another fragment is on top, so that fragment handles its
                        // own back.
                        if (shownFragment instanceof HomeFragment) { // the current fragment is HomeFragment
                            if (mEditFlag || mNeedsAutoSave) {
                                // Back presses during a save are consumed, so neither a second
                                // save nor a pop can start.
                                if (mIsPDFSaving) {
                                    return true;
                                }
                                final FragmentActivity activity = HomeFragment.this.getActivity();
                                if (activity != null) {
                                    // Status polling is stopped before saving, and the progress
                                    // view blocks the screen until the pop.
                                    mPrinterStatusAgent.stop();
                                    mLayoutProgress.setVisibility(View.VISIBLE);
                                    // The application context is used on the worker thread rather
                                    // than the fragment or activity.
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
                                            mPauseHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The worker thread cannot touch views, so hiding
                                                    // progress and popping the back stack are run on the
                                                    // UI thread.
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
                                    // Consumes the back press; navigation happens only after the
                                    // save finishes.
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
}
