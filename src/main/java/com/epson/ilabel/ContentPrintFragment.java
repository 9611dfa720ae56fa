/*
 * Abstract base for a screen that shows label content with a toolbar and a printer status panel;
 * subclasses supply the content renderer and say whether the content is empty. Printer
 * information, initial status, toolbar visibility and panel visibility are kept in the arguments
 * bundle, so each setter needs arguments already attached. onCreateView builds the views and
 * status helpers, onViewCreated applies the stored information and status, and onResume and
 * onPause start and stop status polling. Status updates arrive in onUpdateStatus, which adjusts
 * the polling interval, records the tape width and refreshes the buttons. Print and preview both
 * wrap one prepared renderer in a TapeInfo.
 */
package com.epson.ilabel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.epson.ilabel.common.PrintFragment;
import com.epson.ilabel.common.PrintSettingsManager;
import com.epson.ilabel.common.TapeInfo;
import com.epson.ilabel.common.Utils;
import com.epson.ilabel.common.status.AppLWPrint;
import com.epson.ilabel.common.status.PrinterStatusObserverAgent;
import com.epson.ilabel.common.status.PrinterStatusReceiver;
import com.epson.ilabel.draw.renderer.TapeRenderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ContentPrintFragment extends FragmentBase
        implements PrinterStatusReceiver.UpdateStatusListener,
        PrintFragment.PrintEventListener, PrintSettingFragment.PrintSettingListener {
    /**
     * Shared printer object from MainActivity; its printer information, last status and resolution
     * drive button state, tape width and rendering.
     */
    private AppLWPrint mLwPrint;
    /**
     * Whether the status panel was already open when a print started; onPrintComplete hides the
     * panel again only if it was closed then.
     */
    private boolean mIsStatusViewShown;
    private PrinterStatusObserverAgent mPrinterStatusAgent;
    private PrinterStatusReceiver mPrinterStatusReceiver;
    private StatusViewController mStatusViewController;
    private PrintSettingsManager mPrintSettingManager;
    /**
     * Display model name set in applyPrinterInfo and passed to the print settings screen.
     */
    private String mDisplayName;
    private View mStatusView;
    private ToggleButton mStatusButton;
    private ImageButton mButtonPrint;
    private ImageButton mButtonPreview;
    /**
     * The map is stored only if it is Serializable; any other map is dropped without notice.
     */
    public void setPrinterInformation(Map<String, String> map) {
        if (map instanceof Serializable) {
            Bundle bundle = this.getArguments();
            bundle.putSerializable("PrinterInformation", (Serializable) map);
        }
    }

    /**
     * Null when nothing was stored; applyPrinterInfo skips the printer update in that case.
     */
    private Map<String, String> getPrinterInformation() {
        Bundle bundle = this.getArguments();
        return (Map<String, String>) bundle.getSerializable("PrinterInformation");
    }

    public void setInitialPrinterStatus(Map<String, Integer> map) {
        if (map instanceof Serializable) {
            Bundle bundle = this.getArguments();
            bundle.putSerializable("InitialPrinterStatus", (Serializable) map);
        }
    }

    /**
     * Null when nothing was stored; onViewCreated passes the value straight to the status
     * controller.
     */
    private Map<String, Integer> getInitialPrinterStatus() {
        Bundle bundle = this.getArguments();
        return (Map<String, Integer>) bundle.getSerializable("InitialPrinterStatus");
    }

    public void setShowsToolbar(boolean show) {
        Bundle bundle = this.getArguments();
        bundle.putBoolean("ShowsToolbar", show);
    }

    /**
     * Defaults to true, so the toolbar shows unless setShowsToolbar(false) was called.
     */
    private boolean showsToolbar() {
        Bundle bundle = this.getArguments();
        return bundle.getBoolean("ShowsToolbar", true);
    }

    /**
     * Defaults to false; kept in the arguments so the panel's open state comes back when the view
     * is rebuilt.
     */
    private boolean isStatusViewShowing() {
        Bundle bundle = this.getArguments();
        return bundle.getBoolean("IsStatusViewShowing");
    }

    private void setStatusViewShowing(boolean showing) {
        Bundle bundle = this.getArguments();
        bundle.putBoolean("IsStatusViewShowing", showing);
    }
    /**
     * Views are set up before the printer object, status agent and settings manager are assigned,
     * so initViews must not use them directly; only click handlers and later lifecycle calls reach
     * them. The agent bound here is unbound in onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        initViews(view);

        mLwPrint = MainActivity.sharedLWPrint();
        mPrinterStatusAgent = new PrinterStatusObserverAgent(getActivity());
        mPrinterStatusReceiver = new PrinterStatusReceiver(getParentFragmentManager(), getTag());
        mPrinterStatusAgent.bind();
        mPrintSettingManager = new PrintSettingsManager(getActivity());
        return view;
    }

    /**
     * Order matters: initToolbar assigns the print and preview buttons, and initStatusView creates
     * the status controller and takes the toggle that sits inside the toolbar.
     */
    protected void initViews(View view) {
        setConfigurationChanged(view);
        View toolBar = view.findViewById(R.id.view_toolbar);
        View statusView = view.findViewById(R.id.layout_status_view);
        ToggleButton statusButton = toolBar.findViewById(R.id.button_show_statusview);
        initToolbar(toolBar);
        initStatusView(statusView, statusButton);
    }

    /**
     * The controller's last status is set first so that isPrintEnabled, reached through
     * applyPrinterInfo, can read it; the buttons are refreshed again after the status is shown.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Map<String, Integer> status = this.getInitialPrinterStatus();
        mStatusViewController.setLastStatus(status);

        applyPrinterInfo(this.getPrinterInformation());
        mStatusViewController.setPrinterStatus(status);
        this.updateToolbarButtonStates();
    }

    /**
     * Registers for status updates, then polls at the normal interval, but only while no
     * PrintFragment is present, so no polling is started during a print.
     */
    @Override
    public void onResume() {
        super.onResume();
        mPrinterStatusReceiver.register(getActivity());
        if (mLwPrint != null) {
            mPrinterStatusAgent.setPrinterInformation(mLwPrint.getPrinterInformation(), false);
        }
        if (!this.isPrinting()) {
            mPrinterStatusAgent.setInterval(30000);
            mPrinterStatusAgent.start();
        }
    }

    /**
     * Reverses onResume in the opposite order before the base pause.
     */
    @Override
    public void onPause() {
        mPrinterStatusAgent.stop();
        mPrinterStatusReceiver.unregister(getActivity());
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPrinterStatusAgent.unbind();
    }

    /**
     * Maps the width read from the last status to millimetres. A lookup of 0 falls back to 18, so
     * an unreadable width gives 18, and a lookup of 12 returns 12.
     */
    protected int getTapeBreadthMM() {
        int size = Utils.getTapeWidthMM(
                mLwPrint.getTapeWidthFromStatus(mLwPrint.getLastStatus()));
        if (size == 0) {
            size = 18;   // default width when the tape width is unknown
        }
        return size;
    }

    protected void initToolbar(View toolBar) {
        mButtonPrint = toolBar.findViewById(R.id.button_print);
        mButtonPreview = toolBar.findViewById(R.id.button_show_preview);
        ImageButton settingbutton = toolBar.findViewById(R.id.button_setting);
        // Only the toolbar's visibility changes; its listeners are still attached when it is
        // hidden.
        toolBar.setVisibility(this.showsToolbar() ? View.VISIBLE : View.GONE);
        mButtonPrint.setOnClickListener(mClickPrintListener);
        // Builds the same one-renderer TapeInfo as the print click. It then replaces the content
        // of the root container and adds the change to the back stack. The status panel is closed
        // and its toggle cleared.
        mButtonPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviewFragment f = new PreviewFragment();
                f.setPrinterInformation(mLwPrint.getPrinterInformation());
                List<TapeRenderer> renderers = new ArrayList<>();
                TapeRenderer renderer = getContentRenderer();
                // Minimum horizontal margins apply only when the saved margin setting is Minimum;
                // margin and resolution are set before prepare().
                renderer.setHorizontalMarginsMinimum(
                        mPrintSettingManager.getMargin() == PrintSettingsManager.Margin.Minimum);
                renderer.setResolution(mLwPrint.getResolution());
                renderer.prepare();
                renderers.add(renderer);
                f.setTapeInfo(new TapeInfo(renderers, 0, "New Label", "New Label"));
                // The preview opens with printing allowed only under the same test that enables
                // the print button.
                f.setInitialPrintEnabled(isPrintEnabled());
                FragmentManager fm = getParentFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.view_root_container, f, f.getClass().getName()).addToBackStack(null).commit();
                if (mStatusViewController.isShowing()) {
                    mStatusViewController.hide(true);
                }
                // Unchecking fires the toggle listener only if the toggle was checked; the
                // listener also records the closed state in the arguments.
                mStatusButton.setChecked(false);
            }
        });
        // The settings screen is added over this one through showFragment rather than replacing
        // it, so a second tap while it is open adds nothing.
        settingbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrintSettingFragment f = new PrintSettingFragment();
                f.setPrinterInformation(mLwPrint.getPrinterInformation());
                f.setPrinterName(mDisplayName);
                f.setCallbackTargetTag(getTag());
                f.setContentResourceId(R.layout.fragment_print_setting);
                f.setHeaderLeftButtonType(FragmentBase.HeaderButtonType.Custom);
                f.setHeaderRightButtonType(FragmentBase.HeaderButtonType.None);
                f.setCallbackTargetTag(getTag());
                showFragment(f);
                if (mStatusViewController.isShowing()) {
                    mStatusViewController.hide(true);
                }
                mStatusButton.setChecked(false);
            }
        });
    }

    /**
     * The toggle is restored from the saved state before its listener is attached, so restoring
     * does not fire an animated show; an open panel is then shown without animation. The
     * controller is created once and reused when the view is rebuilt, and the flag tells it
     * whether it already existed.
     */
    protected void initStatusView(View statusView, ToggleButton statusButton) {
        boolean showStatusView;
        mStatusView = statusView;
        mStatusButton = statusButton;
        showStatusView = isStatusViewShowing();
        mStatusButton.setChecked(showStatusView);
        boolean hasStatusViewController;
        if (mStatusViewController == null){
            mStatusViewController = new StatusViewController(getActivity());
            hasStatusViewController = false;
        } else {
            hasStatusViewController = true;
        }
        mStatusViewController.setStatusViews(mStatusView, mStatusButton, hasStatusViewController);
        mStatusViewController.setReviewSettings();
        mStatusButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mStatusViewController.show(true);
                } else {
                    mStatusViewController.hide(true);
                }
                setStatusViewShowing(isChecked);
            }
        });
        if (showStatusView) {
            mStatusViewController.show(false);
        }
    }

    /**
     * Adds f, tagged with its class name, only if no fragment with that tag exists, so repeated
     * taps do not stack copies; null is ignored.
     */
    private void showFragment(Fragment f) {
        if (f == null) {
            return;
        }
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction ft;
        Fragment existingFragment = fm.findFragmentByTag(f.getClass().getName());
        if (existingFragment == null) {
            ft = fm.beginTransaction();
            ft.add(R.id.view_root_container, f, f.getClass().getName());
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * True only when printer information is non-empty, the controller's last status is non-empty,
     * and the device error read from that status is not -16. A null status gives deviceError 0,
     * but hasStatus is then false, so the result is still false.
     */
    private boolean isPrintEnabled() {
        Map<String, String> pinfo = mLwPrint != null ?
                mLwPrint.getPrinterInformation() : null;
        Map<String, Integer> status = mStatusViewController.getLastStatus();
        int deviceError = status != null ?
                mLwPrint.getDeviceErrorFromStatus(status) : 0;
        boolean hasPinfo = (pinfo != null && pinfo.size() > 0);
        boolean hasStatus = (status != null && status.size() > 0);
        boolean isStatusNG = (deviceError == -16);
        return hasPinfo && hasStatus && !isStatusNG;
    }
    /**
     * Applies the chosen printer here and also stores it in HomeFragment's static field.
     */
    public void onSelectPrinter(Map<String, String> initialInfo) {
        this.applyPrinterInfo(initialInfo);
        HomeFragment.initialPrinterInfo = initialInfo;
    }

    /**
     * With null information only the buttons are refreshed. Otherwise the printer object, display
     * name, controller and agent all take the new information before an immediate status fetch.
     */
    private void applyPrinterInfo(Map<String, String> printerInfo) {
        if (printerInfo != null) {
            mLwPrint.setPrinterInformation(printerInfo);
            mDisplayName = Utils.getDisplayModelName(mLwPrint.getModelName());
            mStatusViewController.setPrinterInfo(printerInfo);
            mPrinterStatusAgent.setPrinterInformation(printerInfo);
            mPrinterStatusAgent.fetchPrinterStatus();
        }
        updateToolbarButtonStates();
    }

    /**
     * Preview needs only non-empty content, and print also needs isPrintEnabled. With a ready
     * printer but empty content, both buttons are disabled.
     */
    protected void updateToolbarButtonStates() {
        boolean enabled = isPrintEnabled();
        boolean empty = isContentEmpty();
        mButtonPrint.setEnabled(enabled && !empty);
        mButtonPreview.setEnabled(!empty);
    }

    /**
     * A print counts as running while a fragment tagged with PrintFragment's class name is in the
     * parent manager.
     */
    private boolean isPrinting() {
        FragmentManager fm = getParentFragmentManager();
        Fragment f = fm.findFragmentByTag(PrintFragment.class.getName());
        return (f != null ? true : false);
    }

    /**
     * Polls at 5000 while the summary is OtherUsing and at 30000 otherwise. The tape width is
     * saved to the print settings only when it maps to a positive size, so a width of 0 keeps the
     * previous setting.
     */
    public void onUpdateStatus(Map<String, String> pinfo, Map<String, Integer> status) {
        mStatusViewController.setPrinterStatus(status);
        if (mStatusViewController.getStatusSummary() == StatusViewController.StatusSummary.OtherUsing) {
            mPrinterStatusAgent.setInterval(5000);
        } else {
            mPrinterStatusAgent.setInterval(30000);
        }

        int size = Utils.getTapeWidthMM(mLwPrint.getTapeWidthFromStatus(status));
        if (size > 0) {
            mPrintSettingManager.setTapeBreadth(size);
        }
        updateToolbarButtonStates();
    }

    public void onClosePrintSetting() {
    }

    /**
     * Returns the panel to its state before the print: it is hidden only if it was closed when
     * printing started.
     */
    public void onPrintComplete(PrintFragment f) {
        if (!mIsStatusViewShown) {
            mStatusViewController.hide(true);
            mStatusButton.setChecked(false);
        }
        mStatusViewController.setPrinting(false);
    }

    /**
     * Progress is ignored; only the error status reaches the controller.
     */
    public void onChangePrintingStatus(PrintFragment f, int errorStatus, int progress) {
        mStatusViewController.setPrintingErrorStatus(errorStatus);
    }

    /**
     * Both click handlers set margins and resolution on the returned renderer and call prepare()
     * before using it.
     */
    abstract protected TapeRenderer getContentRenderer();

    /**
     * When true, both the print and preview buttons are disabled.
     */
    abstract boolean isContentEmpty();

    /**
     * Wraps one renderer at index 0 in a TapeInfo and starts printing through PrintFragment with
     * this fragment's tag. It then marks the controller as printing and opens the status panel if
     * it was closed.
     */
    private View.OnClickListener mClickPrintListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<TapeRenderer> renderers = new ArrayList<>();
            TapeRenderer renderer = getContentRenderer();
            renderer.setHorizontalMarginsMinimum(
                    mPrintSettingManager.getMargin() == PrintSettingsManager.Margin.Minimum);
            renderer.setResolution(mLwPrint.getResolution());
            renderer.prepare();
            renderers.add(renderer);
            TapeInfo tapeInfo = new TapeInfo(renderers, 0, "New Label", "New Label");
            PrintFragment.performPrint(
                    getParentFragmentManager(),
                    tapeInfo,
                    mLwPrint.getPrinterInformation(),
                    getTag(),
                    PrintFragment.TargetPageType.NotEmpty,
                    false);
            mStatusViewController.setPrinting(true);
            mIsStatusViewShown = mStatusViewController.isShowing();
            // It is used to revert to the previous state when printing ends.
            if (!mIsStatusViewShown) {
                mStatusViewController.show(true);
            }
        }
    };
}
