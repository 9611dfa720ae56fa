/*
 * Shows and edits label print settings (margin, tape cut, half cut, print speed, copy count and
 * density) for the printer held by the shared LWPrint instance, and stores changes in a
 * PrintSettingsManager. Printer information, display name, minimum tape width and a tape renderer
 * are kept in the fragment's arguments bundle, and the LWPrint is refreshed from that information
 * when a printer is selected. onCreateView finds the controls, loads the saved values into them,
 * then enables or disables controls by what the current printer supports. Switch changes and
 * printer selection are reported to a callback target implementing PrintSettingListener, tape
 * feeds go through PrintFragment, and onPause writes the whole on-screen state back to the
 * settings manager.
 */
package com.epson.ilabel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.epson.ilabel.common.PrintFragment;
import com.epson.ilabel.common.PrintSettingsManager;
import com.epson.ilabel.common.Utils;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.lwprint.sdk.LWPrint;

import java.io.Serializable;
import java.util.Map;

/**
 * Implements the back, print-event, tape-feed and printer-selection callbacks so that the child
 * fragments it launches with its own tag can report back to it.
 */
public class PrintSettingFragment extends FragmentBase
        implements FragmentBackListener, PrintFragment.PrintEventListener, PrintFragment.TapeFeedEventListener,
        SelectPrinterListFragment.SelectPrinterListener {

    /**
     * Request code checked in onActivityResult; a matching RESULT_OK finishes the host activity.
     */
    private static final int ACTIVITY_RESULT_SELECTPRINTER = 1;

    /**
     * Keys into the fragment's arguments bundle. Each accessor for these keys goes through
     * getArguments(), so an arguments bundle must already be attached before any of them is
     * called.
     */
    private static final String PrinterInformationKey = "PrinterInformationKey";
    private static final String PrinterNameKey = "PrinterNameKey";
    private static final String MinimumTapeWidthKey = "MinimumTapeWidthKey";
    private static final String TapeRendererKey = "TapeRendererKey";

    /**
     * Debounce flag: set when the printer list or a tape feed starts and cleared 500 ms later by
     * mHandler (or by onPrintComplete), so repeat taps within that window start nothing.
     */
    private boolean mSuppressesFragmentTransaction;
    private PrintSettingsManager mSettingsManager;
    private RadioGroup onoffBtnTapeCut;
    private RadioGroup onoffBtnBlank;
    private RadioGroup onoffBtnHalfCut;
    private RadioGroup onoffBtnSpeed;
    private TextView tvPrinterName;
    /**
     * Whether half cut may be restored when tape cut enables the group; updateButtonStatus sets it
     * from the stored half-cut setting, or to false when no printer name is known.
     */
    private Boolean halfCutFlag = true;
    private TextView printCountText = null;
    private TextView printDensityText = null;
    /**
     * Bound to the main looper, so the delayed loading-overlay and debounce-reset runnables run on
     * the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Passed to Activity.setResult in onPause and onActivityResult; it starts at 0 and nothing in
     * this class assigns it again.
     */
    private int resultCode = 0;
    LinearLayout layoutTapeSend;
    LinearLayout layoutTapeSendCut;
    private ImageView ivFeed;
    private ImageView ivFeedCut;
    private Button densityPlusButton;
    private Button densityMinusButton;
    private View mLayoutLoading;
    /**
     * Reset to true when the view is created and when an activity result arrives.
     */
    public boolean backKeyEnable = true;
    /**
     * The shared LWPrint from MainActivity, updated with this fragment's printer information in
     * onCreateView and onSelectPrinter.
     */
    private LWPrint mLwPrint;

    /**
     * Stores the map only when it is Serializable; any other map is ignored and the previously
     * stored information stays in place.
     */
    public void setPrinterInformation(Map<String, String> printerInformation) {
        if (printerInformation instanceof Serializable) {
            getArguments().putSerializable(PrinterInformationKey, (Serializable) printerInformation);
        }
    }

    /**
     * Unchecked cast of whatever was stored under PrinterInformationKey; null when nothing has
     * been stored.
     */
    private Map<String, String> getPrinterInformation() {
        return (Map<String, String>) getArguments().getSerializable(PrinterInformationKey);
    }

    public void setPrinterName(String printerName) {
        getArguments().putString(PrinterNameKey, printerName);
    }

    /**
     * Prefers the display name derived from the connected model and falls back to the name given
     * through setPrinterName. It may return null when neither exists, and callers treat that as
     * having no printer.
     */
    private String getDisplayPrinterName() {
        String modelName = mLwPrint.getModelName();
        String printerName = Utils.getDisplayModelName(modelName);
        if (TextUtils.isEmpty(printerName)) {
            printerName = getArguments().getString(PrinterNameKey);
        }

        return printerName;
    }

    public void setMinimumTapeWidth(int minimumTapeWidth) {
        getArguments().putInt(MinimumTapeWidthKey, minimumTapeWidth);
    }

    private int getMinimumTapeWidth() {
        return getArguments().getInt(MinimumTapeWidthKey);
    }

    /**
     * Stores a clone so later edits to the caller's renderer don't reach this fragment's copy; if
     * cloning fails, the stack trace is printed and the caller's own instance is stored instead.
     */
    public void setTapeRenderer(TapeRenderer tapeRenderer) {
        try {
            tapeRenderer = (TapeRenderer) tapeRenderer.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        getArguments().putSerializable(TapeRendererKey, tapeRenderer);
    }

    private TapeRenderer getTapeRenderer() {
        return (TapeRenderer) getArguments().getSerializable(TapeRendererKey);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent, @Nullable Bundle savedInstanceState) {
        // The LWPrint and settings manager are set up first because the view wiring below reads
        // them. getViewMember must run before setContentViewItems, which fills the fields it
        // finds; the speed group and feed icons are then enabled to match the printer's
        // capabilities.
        mLwPrint = getLabelWriterPrint();
        mSettingsManager = new PrintSettingsManager(getActivity());
        setHeaderLeftButtonType(HeaderButtonType.None);
        View rootView = super.onCreateView(inflater, parent, savedInstanceState);
        setTitle(getString(R.string.Print_setting));

        getViewMember(rootView);
        setButtonOnClickListener(rootView);

        setContentViewItems();
        updatePrintSpeedButtonState();
        updateOperationButtonStates();
        backKeyEnable = true;
        setupControls(rootView);

        return rootView;
    }

    private void updateOperationButtonStates() {
        // The feed and feed-and-cut icons are enabled only while LWPrint reports a non-empty model
        // name; only the icons change state, because the click listeners sit on their enclosing
        // layouts.
        boolean modelNameIsEmpty = TextUtils.isEmpty(mLwPrint.getModelName());
        ivFeed.setEnabled(!modelNameIsEmpty);
        ivFeedCut.setEnabled(!modelNameIsEmpty);
    }

    @Override
    protected void onClickHeaderLeftButton(Button button) {
        // Pops this fragment off the parent back stack first, then tells the callback target the
        // settings were closed.
        getParentFragmentManager().popBackStack();
        notifyClosePrintSetting();
    }

    @Override
    public boolean onBackPressed() {
        // Only notifies the callback target; the false result goes back to whoever dispatched the
        // back press.
        notifyClosePrintSetting();
        return false;
    }

    /**
     * Returns the process-wide LWPrint and first pushes the stored printer information into it
     * when there is any; with none stored, the instance keeps whatever printer it already holds.
     */
    private LWPrint getLabelWriterPrint() {
        LWPrint LWPrint = MainActivity.sharedLWPrint();
        if (getPrinterInformation() != null) {
            LWPrint.setPrinterInformation(getPrinterInformation());
        }

        return LWPrint;
    }

    /**
     * Finds the controls and attaches their change listeners; it must run before any method that
     * reads these fields.
     */
    private void getViewMember(View parent) {
        LinearLayout selectprinterlayout = parent.findViewById(R.id.layout_printertitle);
        selectprinterlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrinterListView(view);
            }
        });
        tvPrinterName = parent.findViewById(R.id.tv_printername);
        onoffBtnBlank = parent.findViewById(R.id.onoffbtn_blank);
        mLayoutLoading = parent.findViewById(R.id.layout_loading);

        // The margin group is checked before its listener is attached, so this initial state
        // writes no setting and sends no close notification.
        boolean checked = (mSettingsManager.getMargin() == PrintSettingsManager.Margin.Normal);
        setOnOffRadioGroupChecked(onoffBtnBlank, checked);
        onoffBtnBlank.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // checked is true when the Minimum button is selected, so the stored margin always
                // matches the selection: Minimum gives Margin.Minimum and Standard gives
                // Margin.Normal.
                boolean checked = !isOnOffRadioGroupChecked(radioGroup);
                PrintSettingsManager.Margin margin = PrintSettingsManager.Margin.Normal;

                margin = checked ? PrintSettingsManager.Margin.Minimum
                        : PrintSettingsManager.Margin.Normal;
                mSettingsManager.setMargin(margin);

                // Shows the loading overlay, then after 100 ms on the main thread notifies the
                // callback target and hides the overlay again.
                mLayoutLoading.setVisibility(View.VISIBLE);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyClosePrintSetting();
                        mLayoutLoading.setVisibility(View.GONE);
                    }
                }, 100);
            }
        });

        onoffBtnTapeCut = parent.findViewById(R.id.onoffbtn_tapecut);
        onoffBtnTapeCut.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Tape cut also gates the half-cut group: turning it off forces half cut off and
                // disables it, and turning it on may enable it again (see
                // updateHalfCutButtonStatus).
                boolean checked = isOnOffRadioGroupChecked(radioGroup);

                CheckedChangedOnOff(checked);
                mSettingsManager.setTapeCut(checked);
                notifyClosePrintSetting();
            }
        });

        onoffBtnHalfCut = parent.findViewById(R.id.onoffbtn_halfcut);
        onoffBtnHalfCut.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Half cut is stored only when the printer supports it, but the callback target is
                // notified either way.
                if (mLwPrint.isSupportHalfCut()) {
                    boolean checked = isOnOffRadioGroupChecked(radioGroup);
                    mSettingsManager.setHalfCut(checked);
                }

                notifyClosePrintSetting();
            }
        });

        onoffBtnSpeed = parent.findViewById(R.id.onoffbtn_speed);
        onoffBtnSpeed.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Checked means the Low Speed Off button, that is high speed; the value is stored
                // only for printers that report speed support.
                boolean checked = isOnOffRadioGroupChecked(radioGroup);
                PrintSettingsManager.PrintSpeed printSpeed;
                printSpeed = checked ? PrintSettingsManager.PrintSpeed.High
                        : PrintSettingsManager.PrintSpeed.Low;
                if (mLwPrint.isPrintSpeedSupport()) {
                    mSettingsManager.setPrintSpeed(printSpeed);
                }
                notifyClosePrintSetting();
            }
        });

        printCountText = parent.findViewById(R.id.tv_pagesvalue);
        printDensityText = parent.findViewById(R.id.tv_densityvalue);

        ivFeed = parent.findViewById(R.id.iv_tapefeed);
        ivFeedCut = parent.findViewById(R.id.iv_tapefeedandcut);
    }

    private void setButtonOnClickListener(View parent) {
        // Copy-count and density buttons step by one; the two tape layouts start a feed or a
        // feed-and-cut through PrintFragment.
        Button btnCountPlus = parent.findViewById(R.id.btn_count_plus);
        btnCountPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnPrintCount(+1);
            }
        });
        Button btnCountMinus = parent.findViewById(R.id.btn_count_minus);
        btnCountMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnPrintCount(-1);
            }
        });

        densityPlusButton = parent.findViewById(R.id.btn_density_plus);
        densityPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnPrintDensity(+1);
            }
        });
        densityMinusButton = parent.findViewById(R.id.btn_density_minus);
        densityMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnPrintDensity(-1);
            }
        });

        layoutTapeSend = parent.findViewById(R.id.layout_TapeSend);
        layoutTapeSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTapeSend(view);
            }
        });

        layoutTapeSendCut = parent.findViewById(R.id.layout_TapeSendCut);
        layoutTapeSendCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTapeSendCut(view);
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
        // Writes the on-screen state back to the settings manager on every pause, then hands
        // resultCode to the host activity.
        saveStatus();
        getActivity().setResult(resultCode);
    }

    /**
     * Loads the stored settings into the controls, then lets updateButtonStatus adjust them for
     * the current printer. The tape-cut, half-cut and speed listeners are already attached, so a
     * value that changes the checked button here also runs that listener.
     */
    private void setContentViewItems() {
        String printerName = getDisplayPrinterName();
        tvPrinterName.setText(printerName);

        PrintSettingsManager.Margin margin = mSettingsManager.getMargin();
        boolean checked = (margin == PrintSettingsManager.Margin.Normal);
        setOnOffRadioGroupChecked(onoffBtnBlank, checked);

        checked = mSettingsManager.getTapeCut();
        setOnOffRadioGroupChecked(onoffBtnTapeCut, checked);

        checked = mSettingsManager.getHalfCut();
        // With a known printer name, half cut shows off when the printer lacks support; with no
        // name the stored value is shown, and updateButtonStatus then forces it off.
        if (printerName != null) {
            if (!mLwPrint.isSupportHalfCut()) {
                setOnOffRadioGroupChecked(onoffBtnHalfCut, false);
            } else {
                setOnOffRadioGroupChecked(onoffBtnHalfCut, checked);
            }
        } else {
            setOnOffRadioGroupChecked(onoffBtnHalfCut, checked);
        }

        PrintSettingsManager.PrintSpeed speed = mSettingsManager.getPrintSpeed();
        checked = (speed == PrintSettingsManager.PrintSpeed.High);
        setOnOffRadioGroupChecked(onoffBtnSpeed, checked);

        int count = mSettingsManager.getNumberOfCopies();
        printCountText.setText(String.valueOf(count));

        int density = mSettingsManager.getPrintDensity();
        printDensityText.setText(String.valueOf(density));
        // Disables the density button at whichever end of -3..3 the stored value sits on.
        setDensityButtonState(density);

        updateButtonStatus();
    }

    /**
     * Steps the count read from the text view, wrapping within 1..99: 1 minus one gives 99, 99
     * plus one gives 1, and 5 plus one gives 6. The new count is stored immediately.
     */
    private void btnPrintCount(int variation) {
        int currentCount = Integer.parseInt(printCountText.getText().toString());

        int newCount;
        if (currentCount == 1 && variation == -1) {
            newCount = 99;
        } else if (currentCount == 99 && variation == 1) {
            newCount = 1;
        } else {
            newCount = currentCount + variation;
        }
        printCountText.setText(String.valueOf(newCount));
        mSettingsManager.setNumberOfCopies(newCount);
    }

    private void btnPrintDensity(int variation) {
        int currentDensity = Integer.parseInt(printDensityText.getText().toString());
        // Leaving an end of -3..3 enables the button that setDensityButtonState disabled there: at
        // 3, minus enables plus and gives 2; at -3, plus enables minus and gives -2.
        if (currentDensity == -3 && variation == 1) {
            densityMinusButton.setEnabled(true);
        } else if (currentDensity == 3 && variation == -1) {
            densityPlusButton.setEnabled(true);
        }

        // No clamp here; the range relies on the end buttons being disabled, e.g. -2 minus one
        // gives -3, which then disables minus.
        int newDensity = currentDensity + variation;

        setDensityButtonState(newDensity);
        printDensityText.setText(String.valueOf(newDensity));
        mSettingsManager.setPrintDensity(newDensity);
    }

    /**
     * Only disables; enabling happens in btnPrintDensity when the value moves off an end.
     */
    private void setDensityButtonState(int printDensity) {
        if (printDensity <= -3) {
            densityMinusButton.setEnabled(false);
        } else if (printDensity >= 3) {
            densityPlusButton.setEnabled(false);
        }
    }

    public void showPrinterListView(View v) {
        // Before the printer list opens, the half-cut and speed switches are stored, each only
        // when the printer supports it.
        if (mLwPrint.isSupportHalfCut()) {
            boolean checked = isOnOffRadioGroupChecked(onoffBtnHalfCut);
            mSettingsManager.setHalfCut(checked);
        }

        boolean checked = isOnOffRadioGroupChecked(onoffBtnSpeed);
        PrintSettingsManager.PrintSpeed speed;
        speed = checked ? PrintSettingsManager.PrintSpeed.High
                : PrintSettingsManager.PrintSpeed.Low;
        if (mLwPrint.isPrintSpeedSupport()) {
            mSettingsManager.setPrintSpeed(speed);
        }

        SelectPrinterListFragment fragment = new SelectPrinterListFragment();
        fragment.setContentResourceId(R.layout.fragment_printer_list);
        // The list fragment reports back to this fragment by its tag, which is how onSelectPrinter
        // gets called.
        fragment.setCallbackTargetTag(getTag());
        fragment.setHeaderRightButtonType(HeaderButtonType.None);
        Map<String, String> currentPrinterInformarion = getPrinterInformation();
        fragment.setCurrentPrinterInfo(currentPrinterInformarion);

        // Stops a quick repeat tap from adding a second list; the flag is cleared 500 ms after the
        // commit.
        if (mSuppressesFragmentTransaction == false) {
            mSuppressesFragmentTransaction = true;
            FragmentManager manager = getParentFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.view_root_container, fragment, fragment.getClass().getName());
            transaction.addToBackStack(null);
            transaction.commit();

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSuppressesFragmentTransaction = false;
                }
            }, 500);
        }
    }

    public void startTapeSend(View v) {
        // Rotation is blocked during the feed until onTapeFeedCutComplete or onPrintComplete
        // allows it again. The same 500 ms debounce as the printer list applies, and PrintFragment
        // reports back by this fragment's tag.
        if (mSuppressesFragmentTransaction == false) {
            mSuppressesFragmentTransaction = true;
            setAllowsScreenRotation(false);

            Map<String, String> PrinterInformation = getPrinterInformation();
            FragmentManager manager = getParentFragmentManager();
            PrintFragment.performTapeFeed(manager, PrinterInformation, getTag());

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSuppressesFragmentTransaction = false;
                }
            }, 500);
        }
    }

    public void startTapeSendCut(View v) {
        // Same flow as startTapeSend, but asks PrintFragment for a feed followed by a cut.
        if (mSuppressesFragmentTransaction == false) {
            mSuppressesFragmentTransaction = true;
            setAllowsScreenRotation(false);

            Map<String, String> PrinterInformation = getPrinterInformation();
            FragmentManager manager = getParentFragmentManager();
            PrintFragment.performTapeFeedAndCut(manager, PrinterInformation, getTag());

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSuppressesFragmentTransaction = false;
                }
            }, 500);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        backKeyEnable = true;
        // For the printer-selection request a RESULT_OK finishes the host activity. With either
        // result code, the printer name is refreshed, the state is saved and this.resultCode (the
        // field, not the parameter) is passed to setResult.
        if (requestCode == ACTIVITY_RESULT_SELECTPRINTER) {
            Activity activity = getActivity();
            if (resultCode == Activity.RESULT_OK) {
                getActivity().finish();
            }
            String printerName = getDisplayPrinterName();
            tvPrinterName.setText(printerName);
            saveStatus();
            getActivity().setResult(this.resultCode);
        }
    }

    private void CheckedChangedOnOff(boolean isChecked) {
        // Passes the tape-cut state on to updateHalfCutButtonStatus unchanged.
        if (isChecked == true) {
            updateHalfCutButtonStatus(true);
        } else {
            updateHalfCutButtonStatus(false);
        }
    }

    /**
     * Reads every control back into the settings manager. Half cut and speed are skipped for
     * printers without support, so their stored values survive a display that was forced. Count
     * and density are parsed from the text of their views.
     */
    private void saveStatus() {
        boolean checked;

        checked = isOnOffRadioGroupChecked(onoffBtnBlank);
        PrintSettingsManager.Margin margin = checked ? PrintSettingsManager.Margin.Normal
                : PrintSettingsManager.Margin.Minimum;
        mSettingsManager.setMargin(margin);

        checked = isOnOffRadioGroupChecked(onoffBtnTapeCut);
        mSettingsManager.setTapeCut(checked);

        if (mLwPrint.isSupportHalfCut()) {
            checked = isOnOffRadioGroupChecked(onoffBtnHalfCut);
            mSettingsManager.setHalfCut(checked);
        }

        checked = isOnOffRadioGroupChecked(onoffBtnSpeed);
        PrintSettingsManager.PrintSpeed speed;
        speed = checked ? PrintSettingsManager.PrintSpeed.High
                : PrintSettingsManager.PrintSpeed.Low;
        if (mLwPrint.isPrintSpeedSupport()) {
            mSettingsManager.setPrintSpeed(speed);
        }

        int currentCount = Integer.parseInt(printCountText.getText().toString());
        mSettingsManager.setNumberOfCopies(currentCount);

        int currentDensity = Integer.parseInt(printDensityText.getText().toString());
        mSettingsManager.setPrintDensity(currentDensity);
    }

    private void updateButtonStatus() {
        String printerName = getDisplayPrinterName();

        tvPrinterName.setText(printerName);

        // No printer name: half cut is forced off with its group and both buttons disabled,
        // halfCutFlag is cleared, and speed is shown as high with its group disabled.
        if (TextUtils.isEmpty(printerName)) {
            setOnOffRadioGroupChecked(onoffBtnHalfCut, false);
            RadioButton button_On = onoffBtnHalfCut.findViewById(R.id.button_Half_Cut_On);
            RadioButton button_Off = onoffBtnHalfCut.findViewById(R.id.button_Half_Cut_Off);
            onoffBtnHalfCut.setEnabled(false);
            button_On.setEnabled(false);
            button_Off.setEnabled(false);
            halfCutFlag = false;
            setOnOffRadioGroupChecked(onoffBtnSpeed, true);
            onoffBtnSpeed.setEnabled(false);
        } else {
            // halfCutFlag records the stored half-cut value so updateHalfCutButtonStatus can tell
            // whether the switch may be restored.
            boolean checked = mSettingsManager.getHalfCut();
            setOnOffRadioGroupChecked(onoffBtnHalfCut, checked);
            halfCutFlag = checked;
            if (mLwPrint.isSupportHalfCut()) {
                RadioButton button_On = onoffBtnHalfCut.findViewById(R.id.button_Half_Cut_On);
                RadioButton button_Off = onoffBtnHalfCut.findViewById(R.id.button_Half_Cut_Off);
                onoffBtnHalfCut.setEnabled(true);
                button_On.setEnabled(true);
                button_Off.setEnabled(true);
            }
            PrintSettingsManager.PrintSpeed speed = mSettingsManager.getPrintSpeed();
            checked = (speed == PrintSettingsManager.PrintSpeed.High);
            setOnOffRadioGroupChecked(onoffBtnSpeed, checked);

            view:
            {
                // A printer without speed support gets the speed switch forced to high and
                // disabled, and saveStatus then stores nothing for speed.
                boolean isPrintSpeenSupport = mLwPrint.isPrintSpeedSupport();
                if (isPrintSpeenSupport == false) {
                    // Force high
                    setOnOffRadioGroupChecked(onoffBtnSpeed, true);
                }
                onoffBtnSpeed.setEnabled(isPrintSpeenSupport);
            }
            // Finally works out half-cut availability again from the tape-cut switch.
            updateHalfCutButtonStatus(isOnOffRadioGroupChecked(onoffBtnTapeCut));
        }

        updateOperationButtonStates();
    }

    private void updateHalfCutButtonStatus(boolean isOnOffRadioGroupChecked) {
        // Enabled only when tape cut is on and either halfCutFlag is set or the half-cut switch is
        // currently off, and never for printers without half-cut support. Example: tape cut on,
        // flag false, switch off gives enabled, and the switch is then set from the stored
        // half-cut setting.
        boolean enabled = isOnOffRadioGroupChecked
                && (halfCutFlag || !isOnOffRadioGroupChecked(onoffBtnHalfCut));

        if (!mLwPrint.isSupportHalfCut()) {
            // Force off
            enabled = false;
        }

        if (!enabled) {
            // Force off
            setOnOffRadioGroupChecked(onoffBtnHalfCut, false);
        } else {
            setOnOffRadioGroupChecked(onoffBtnHalfCut, mSettingsManager.getHalfCut());
        }


        // RadioGroup.setEnabled does not reach its children, so each radio button is enabled or
        // disabled as well.
        onoffBtnHalfCut.setEnabled(enabled);
        int count = onoffBtnHalfCut.getChildCount();
        for (int i = 0; i < count; i++) {
            onoffBtnHalfCut.getChildAt(i).setEnabled(enabled);
        }
    }

    private void updatePrintSpeedButtonState() {
        // Enables the speed group and each of its buttons only when the printer reports speed
        // support.
        boolean isPrintSpeedSupport = mLwPrint.isPrintSpeedSupport();

        onoffBtnSpeed.setEnabled(isPrintSpeedSupport);
        int count = onoffBtnSpeed.getChildCount();
        for (int i = 0; i < count; i++) {
            onoffBtnSpeed.getChildAt(i).setEnabled(isPrintSpeedSupport);
        }
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Records the four switches, the count and the density under plain string keys.
        outState.putBoolean("TAPECUT_BUTTON", isOnOffRadioGroupChecked(onoffBtnTapeCut));
        outState.putBoolean("HALFCUT_BUTTON", isOnOffRadioGroupChecked(onoffBtnHalfCut));
        outState.putBoolean("BLANK_BUTTON", isOnOffRadioGroupChecked(onoffBtnBlank));
        outState.putBoolean("SPEED_BUTTON", isOnOffRadioGroupChecked(onoffBtnSpeed));

        int currentCount = Integer.parseInt(printCountText.getText().toString());
        outState.putInt("PRINT_COUNT", currentCount);

        int currentDensity = Integer.parseInt(printDensityText.getText().toString());
        outState.putInt("PRINT_DENSITY", currentDensity);
    }

    /**
     * Maps a boolean onto the on/off button pair of each known group, and the meaning differs by
     * group: for margin, true selects Standard; for speed, true selects Low Speed Off (high
     * speed). A group not listed is left unchanged.
     */
    private void setOnOffRadioGroupChecked(RadioGroup group, boolean checked) {
        if (group == onoffBtnTapeCut) {
            if (checked == true) {
                group.check(R.id.button_TapeCut_On);
            } else {
                group.check(R.id.button_TapeCut_Off);
            }
        } else if (group == onoffBtnHalfCut) {
            if (checked == true) {
                group.check(R.id.button_Half_Cut_On);
            } else {
                group.check(R.id.button_Half_Cut_Off);
            }
        } else if (group == onoffBtnBlank) {
            if (checked == true) {
                group.check(R.id.button_M_Standard);
            } else {
                group.check(R.id.button_M_Minimum);
            }
        } else if (group == onoffBtnSpeed) {
            if (checked == true) {
                group.check(R.id.button_Low_Speed_Off);
            } else {
                group.check(R.id.button_Low_Speed_On);
            }
        }
    }

    /**
     * Inverse of setOnOffRadioGroupChecked; returns false for an unknown group, and also when no
     * button in a known group is checked.
     */
    private boolean isOnOffRadioGroupChecked(RadioGroup group) {
        if (group == onoffBtnTapeCut) {
            return (group.getCheckedRadioButtonId() == R.id.button_TapeCut_On);
        }
        if (group == onoffBtnHalfCut) {
            return (group.getCheckedRadioButtonId() == R.id.button_Half_Cut_On);
        }
        if (group == onoffBtnBlank) {
            return (group.getCheckedRadioButtonId() == R.id.button_M_Standard);
        }
        if (group == onoffBtnSpeed) {
            return (group.getCheckedRadioButtonId() == R.id.button_Low_Speed_Off);
        } else {
            // Unknown group
            return false;
        }
    }

    /**
     * Only a callback target implementing PrintSettingListener is told; any other target, or none,
     * is ignored.
     */
    private void notifyClosePrintSetting() {
        Fragment callbackTarget = getCallbackTarget();
        if (callbackTarget instanceof PrintSettingListener) {
            ((PrintSettingListener) callbackTarget).onClosePrintSetting();
        }
    }

    @Override
    public void onSelectPrinter(Map<String, String> printerInformation) {
        // Called by the printer list. It stores the new information, takes mLwPrint again with it,
        // updates the name and forces half cut off for a named printer without support. It then
        // forwards the selection and works out speed, half-cut and feed-button enablement again
        // for the new printer.
        setPrinterInformation(printerInformation);
        LWPrint labelWriterPrint = getLabelWriterPrint();
        mLwPrint = labelWriterPrint;
        String printerName = getDisplayPrinterName();
        tvPrinterName.setText(printerName);
        if (printerName != null) {
            if (!labelWriterPrint.isSupportHalfCut()) {
                setOnOffRadioGroupChecked(onoffBtnHalfCut, false);
            }
        }
        notifySelectPrinter(printerInformation);
        updatePrintSpeedButtonState();
        updateHalfCutButtonStatus(isOnOffRadioGroupChecked(onoffBtnTapeCut));
        updateOperationButtonStates();
    }

    private void notifySelectPrinter(Map<String, String> printerInformation) {
        Fragment callbackTarget = getCallbackTarget();
        if (callbackTarget instanceof PrintSettingListener) {
            ((PrintSettingListener) callbackTarget).onSelectPrinter(printerInformation);
        }
    }

    /**
     * Implemented by the callback target to learn when the settings screen closes or a different
     * printer is chosen.
     */
    public interface PrintSettingListener {
        void onClosePrintSetting();

        void onSelectPrinter(Map<String, String> printerInformation);
    }

    @Override
    public void onPrintComplete(PrintFragment sender) {
        // Clears the debounce flag early and allows rotation again.
        mSuppressesFragmentTransaction = false;
        setAllowsScreenRotation(true);
    }

    @Override
    public void onTapeFeedCutComplete() {
        // Allows the rotation blocked by startTapeSend or startTapeSendCut again; the debounce
        // flag is left to its own timer.
        setAllowsScreenRotation(true);
    }

    /**
     * No printing progress is shown on this screen.
     */
    @Override
    public void onChangePrintingStatus(PrintFragment sender, int printingStatus, int stepCount) {
    }

    @Override
    protected String[] getSerializeTargetKeys() {
        // Lists the argument keys handed to the base class through this hook; only the tape
        // renderer key is listed.
        return new String[] {
                TapeRendererKey
        };
    }

    private void setupControls(View parent) {
        // Passes each of the four on/off button pairs to Utils.setupControl, by the same ids that
        // setOnOffRadioGroupChecked uses.
        Utils.setupControl(getActivity(), parent, R.id.button_M_Standard, R.id.button_M_Minimum);
        Utils.setupControl(getActivity(), parent, R.id.button_TapeCut_On, R.id.button_TapeCut_Off);
        Utils.setupControl(getActivity(), parent, R.id.button_Half_Cut_On, R.id.button_Half_Cut_Off);
        Utils.setupControl(getActivity(), parent, R.id.button_Low_Speed_On, R.id.button_Low_Speed_Off);
    }
}
