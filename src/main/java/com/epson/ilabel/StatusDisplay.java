/*
 * A sliding status panel that shows the chosen printer's name, loaded tape width, status text and
 * icon, and keeps them current. dispPopup toggles the panel with a vertical slide and, outside the
 * four label-editing activities, starts a 30-second status poll on show and stops polling and
 * discovery on hide. Each poll tick either reads status or, when no printer is chosen, cancels
 * polling, starts discovery through the service interface and arms a 10-second timer. Discovery
 * callbacks fill a shared, synchronized list of found printers, from which the timer's handler
 * picks a printer before polling restarts.
 */
package com.epson.ilabel;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.epson.ilabel.printer.IPrinterDiscoverCallback;
import com.epson.ilabel.printer.PrinterInformation;
import com.epson.ilabel.printer.PrinterStatus;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StatusDisplay extends LinearLayout {

    /**
     * In milliseconds; used both as the slide length and as the delay before the toggle button's
     * icon is swapped, so the two finish together.
     */
    private static final long POPUP_DURATION = 500;

    private ImageView ivStatus;
    private TextView tvPrinterName;
    private TextView tvTapeWidth;
    private TextView tvStatus;

    /**
     * Flipped by dispPopup before its animation runs, so during a slide it already holds the
     * target state.
     */
    public boolean isStatusDisplayed;

    /**
     * Non-null while polling is active; startGetPrinterStatusTimer creates no second timer while
     * this is set.
     */
    private Timer getStatusTimer;
    /**
     * Non-null while a discovery window is open; onSearchPrinterTimeUp treats null as discovery
     * already stopped.
     */
    private Timer stopSearchTimer;
    /**
     * Printers reported by discovery; written from binder callbacks and read on the timer thread,
     * so each access in this class is inside a block synchronized on the list.
     */
    private List<PrinterInformation> dataList = new ArrayList<PrinterInformation>();
    /**
     * Both handlers bind to the looper of the thread that builds the view, so posted work runs
     * there rather than on timer threads.
     */
    private Handler detectPrinterHandler = new Handler();
    /**
     * Cleared whenever polling restarts; dispData overwrites it with the status it is given.
     */
    private PrinterStatus status;
    private Handler handler = new Handler();

    LinearLayout layout;
    BaseActivity activity;
    private AppData m_App;

    public StatusDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as root and attaching returns this view itself, so layout and this
        // are the same object.
        layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.statusview, this);
        getViewMember(layout);
        // The hosting context must be a BaseActivity or the cast throws.
        activity = (BaseActivity)getContext();
        m_App = activity.m_App;
    }

    /**
     * The argument is not used; lookups run against this view.
     */
    private void getViewMember(View view) {

        ivStatus = (ImageView) findViewById(R.id.img_status);
        tvPrinterName = (TextView) findViewById(R.id.tv_printername);
        tvTapeWidth = (TextView) findViewById(R.id.tv_tapewidth);
        tvStatus = (TextView) findViewById(R.id.tv_status);
    }

    /**
     * Posting with a 1 ms delay moves the redraw onto the handler's thread, so timer callbacks can
     * request a refresh without touching views themselves.
     */
    public void dispDataDelay(final int appStatus, final PrinterStatus printerStatus){

        handler.postDelayed(new Runnable() {
            public void run() {
                dispData(appStatus, printerStatus);
            }
        }, 1);

    }
    public void dispDataDelay(){

        handler.postDelayed(new Runnable() {
            public void run() {
                dispData();
            }
        }, 1);

    }

    private void dispData() {
        // Uses the application-wide status with a fixed app status of 12.
        dispData(12, activity.m_App.getPrinterStatus());
    }

    /**
     * Three cases: no printer clears the fields and shows an internal error; a printer without
     * status shows the same error and can disable printing; a printer with status shows width,
     * message and icon.
     */
    public void dispData(int appStatus, PrinterStatus printerStatus) {
        this.status = printerStatus;
        PrinterInformation printer = m_App.getPrinter();
        if (printer != null) {

            tvPrinterName.setText(Utility.removeEpsonString(printer.getName()));
            if (status != null) {
                Log.d("StatusDisplay", "StatusDisplay dispData status != null");

                // Runs before the width is shown and reads the status just stored at the top of
                // this method.
                initializeTapeWidth();

                // The converted width drives the text: 0 shows no tape, -1 shows unknown, and any
                // other value is formatted, in inches where the app needs it.
                int tapeWidth = Utility.convertTapeWidthDefineToActualTapeWidth(status.getTapeWidth());
                if (tapeWidth == 0) {
                    if (Utility.isUSLanguage()) {
                        tvTapeWidth.setText(R.string.Tape_None_Inch);
                    }
                    else {
                        tvTapeWidth.setText(R.string.Tape_None);
                    }
                }
                else if (tapeWidth == -1) {
                    if (Utility.isUSLanguage()) {
                        tvTapeWidth.setText(R.string.Unknown_Inch);
                    }
                    else {
                        tvTapeWidth.setText(R.string.Unknown);
                    }
                }
                else {
                    tvTapeWidth.setText(Utility.tapeWidthMmToInchStyleAsNeeded(tapeWidth, m_App));
                }
                Log.d("onFindPrinter", "TapeWidth = " + tapeWidth);

                // With app status 13 and both device status and error at 0, the message lookup
                // gets 99999 instead; the icon lookup below still gets the raw device status.
                int deviceStatus = status.getDeviceStatus();
                if ((appStatus == 13) &&
                    (status.getDeviceStatus() == 0) &&
                    (status.getDeviceError() == 0)) {
                    deviceStatus = 99999;
                }

                Log.d("StatusDisplay", "DeviceError=" + status.getDeviceError() + " DeviceStatus=" + status.getDeviceStatus());
                String message = Utility.getPrinterErrorMessage(0, activity.getResources(), 0, deviceStatus, status.getDeviceError());

                tvStatus.setText(message);
                Log.d("StatusDisplay", "message = " + message);

                // The index selects a row of the mapping table whose first column is the icon
                // resource.
                int index = Utility.getPrintStatusDisplayItem(appStatus, status.getDeviceStatus(), status.getDeviceError());
                ivStatus.setImageResource(Constants.PRINTER_STATUS_IMAGE_TEXT_MAPPING[index][0]);

                // The print button is enabled only when the toolbar reports print data.
                ToolBar toolbar = (ToolBar)activity.findViewById(R.id.toolbar);
                if (toolbar.judgePrintDataExist() == true) {
                    toolbar.setEnablePrintButton(true);
                }
            } else {
                Log.d("StatusDisplay", "StatusDisplay dispData status == null");

                String message = activity.getResources().getString(R.string.PrinterError_INTERNAL_00000);
                tvStatus.setText(message);
                tvTapeWidth.setText("");
                tvTapeWidth.setText(" ");

                // The no-status icon is looked up as app status 11 with -1 for both status and
                // error.
                int index = Utility.getPrintStatusDisplayItem(11, -1, -1);
                ivStatus.setImageResource(Constants.PRINTER_STATUS_IMAGE_TEXT_MAPPING[index][0]);

                ToolBar toolbar = (ToolBar)activity.findViewById(R.id.toolbar);
                // In this branch the button is disabled only when print data exists.
                if (toolbar.judgePrintDataExist() == true) {
                    toolbar.setEnablePrintButton(false);
                }
            }
        } else {
            // Without a chosen printer the toolbar is left as it is.
            tvPrinterName.setText(" ");
            String message = activity.getResources().getString(R.string.PrinterError_INTERNAL_00000);
            tvStatus.setText(message);
            tvTapeWidth.setText("");
            tvTapeWidth.setText(" ");

            int index = Utility.getPrintStatusDisplayItem(11, -1, -1);
            ivStatus.setImageResource(Constants.PRINTER_STATUS_IMAGE_TEXT_MAPPING[index][0]);
        }
    }

    /**
     * The parameter shadows the activity field: the activity type checks use the field, while the
     * button lookup after the slide uses the parameter.
     */
    public void dispPopup(final Activity activity) {
        TranslateAnimation showAction;

        // Hiding slides from 0 down by the panel height; showing slides from that offset back up
        // to 0.
        int offsetHeight = layout.getHeight();
        // Tests the state before the toggle, so this branch hides the panel.
        if (isStatusDisplayed) {
            if ((this.activity instanceof MainActivity) ||
                    (this.activity instanceof BarCodeActivity) ||
                    (this.activity instanceof QRCodeActivity) ||
                    (this.activity instanceof TimeStampActivity)) {
                // keep searching printers (no process needed)
            } else {
                //Stop searching printer when not one of the activities above
                if (stopSearchTimer != null) {
                    stopSearchTimer.cancel();
                    stopSearchTimer = null;
                }
                if (getStatusTimer != null) {
                    getStatusTimer.cancel();
                    getStatusTimer = null;
                }
                // Only the discovery window and the polling timer are stopped here; the
                // keep-search flag set elsewhere is left as it is.
                stopSearchPrinter();
            }
            showAction = new TranslateAnimation(0, 0, 0, offsetHeight);
        } else {
            if ((this.activity instanceof MainActivity) ||
                    (this.activity instanceof BarCodeActivity) ||
                    (this.activity instanceof QRCodeActivity) ||
                    (this.activity instanceof TimeStampActivity)) {
                dispData();
            } else {
                dispData();
                // Polls at once and then every 30 seconds while the panel stays open.
                startGetPrinterStatusTimer(false);
            }
            showAction = new TranslateAnimation(0, 0, offsetHeight, 0);
        }

        // Computed from the pre-toggle state and applied only when the slide ends, so a hiding
        // panel stays visible while it moves.
        int toVisibility = isStatusDisplayed ? INVISIBLE : VISIBLE;
        isStatusDisplayed = !isStatusDisplayed;

        showAction.setDuration(POPUP_DURATION);
        showAction.setFillAfter(false);
        showAction.setFillBefore(true);
        showAction.setAnimationListener(new Animation.AnimationListener(){
            final int endVisibility = toVisibility;
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Detaching the listener and animation lets the final visibility take effect
                // without the slide being replayed.
                animation.setAnimationListener(null);
                layout.setAnimation(null);
                layout.setVisibility(endVisibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        layout.startAnimation(showAction);
        // A new Handler on the calling thread swaps the arrow once the slide has had time to
        // finish, using the already flipped flag.
        new Handler().postDelayed(new Runnable (){
            @Override
            public void run() {
                ImageButton imgbtnStatus = (ImageButton) activity.findViewById(R.id.imgbtn_status);
                if (isStatusDisplayed) {
                    imgbtnStatus.setImageResource(R.drawable.status_down_e);
                } else {
                    imgbtnStatus.setImageResource(R.drawable.status_up_e);
                }
            }
        }, POPUP_DURATION);
    }

    /**
     * Runs on the status timer's thread each interval; a tick during printing does nothing.
     */
    private void getPrinterStatus() {
        if (m_App.isPrinting()) {
            return;
        }
        if (m_App.getPrinter() != null) {
            // The refresh itself is posted, since this thread may not touch views.
            status = Utility.getPrinterStatus(m_App);
            dispDataDelay();
        } else {
            //stop timer
            Timer timer = getStatusTimer;
            if (timer != null) {
                timer.cancel();
            }
            getStatusTimer = null;
            // Discovery starts on the handler's thread, and the 10-second timer then decides which
            // printer to use.
            detectPrinterHandler.postDelayed(new Runnable() {
                public void run() {
                    doSearchPrinter();
                }
            }, 1);
            stopSearchTimer = new Timer();
            stopSearchTimer.schedule(new TimerTask() {
                public void run() {
                    onSearchPrinterTimeUp();
                }
            }, 10 * 1000);
        }
    }

    /**
     * The callback is registered before discovery starts so early results reach it; a
     * RemoteException is only logged.
     */
    private void doSearchPrinter() {
        if (m_App.getServiceIf() != null) {
            try {
                m_App.getServiceIf().registerDiscoverCallback(mCallback);
                m_App.getServiceIf().startDiscover();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopSearchPrinter() {
        if (m_App.getServiceIf() != null) {
            try {
                // Discovery is stopped before the callback is removed.
                m_App.getServiceIf().stopDiscover();
                m_App.getServiceIf().unregisterDiscoverCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends a discovery window and clears the keep-search flag; status polling, if running,
     * continues.
     */
    public void stopPrinterSearchTimer() {
        if (stopSearchTimer != null) {
            stopSearchTimer.cancel();
            stopSearchTimer = null;
        }
        stopSearchPrinter();
        m_App.setRequireKeepSearchPrinter(false);
    }

    /**
     *
     * @param info search data for priority order
     * @return If matched, the hit-index (0 is the most priority); otherwise the number of priorities
     */
    private Integer getModelPriority(PrinterInformation info) {
        // Each entry is matched as a substring of the product, first hit wins. Example: with three
        // entries and a product that contains only entry 1, the result is 1; with no match it is
        // 3.
        String str[] = ApplicationDefines.PRINTER_PRIORITY;
        Integer index = str.length;
        for (int i = 0; i < str.length; i++) {
            if (info.getProduct().contains(str[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     *
     * @param list search data list
     * @return search data for priority order
     */
    private PrinterInformation getInitialPrinter(List<PrinterInformation> list) {
        // The stored identifier is compared with the serial number for Bluetooth entries and with
        // the USB model field for the rest; a match wins over model priority.
        String serialNo = m_App.getStoredPrinter();
        if ( serialNo != null) {
            for (int i = 0; i < list.size(); i++) {
                PrinterInformation info = list.get(i);
                String type = info.getType();
                if (type.equals("_pdl-datastream._bluetooth.")) {
                    if (info.getSerialNumber().equals(serialNo)) {
                        return info;
                    }
                }
                else {
                    if (info.getUsbmdl().equals(serialNo)) {
                        return info;
                    }
                }
            }
        }
        // Picks the lowest priority, keeping the earliest on ties because of the strict
        // comparison. Example: priorities 2, 0, 0 give index 1. The list must not be empty, as
        // index 0 is read regardless.
        Integer npri = Integer.MAX_VALUE;
        Integer pri = ApplicationDefines.PRINTER_PRIORITY.length;
        Integer index = 0;
        for (int i = 0; i < list.size(); i++) {
            pri = getModelPriority(list.get(i));
            if (pri < npri) {
                npri = pri;
                index = i;
            }
        }
        return list.get(index);
    }

    /**
     * Runs on the search timer's thread when the 10-second window ends.
     */
    private void onSearchPrinterTimeUp() {
        PrinterInformation printer;
        String printerName = null;

        // stopPrinterSearchTimer sets the field to null, so a window already closed by an early
        // pick does nothing here.
        if (stopSearchTimer == null) {
            // search has already been stopped
        } else {
            stopSearchPrinter();
            printerName = m_App.getPrinterName();

            synchronized (dataList) {
            if (printerName == null) {  //(1) When there is no printer information yet
                if (dataList.size() > 0) {
                    // The list size was checked just above, which getInitialPrinter needs.
                    m_App.setPrinter(getInitialPrinter(dataList));
                    dataList.clear();
                    startGetPrinterStatusTimer(false);
                }
            } else {                    //(2) printer information has already stored
                if (dataList.size() > 0) {
                    printer = checkSelectedPrinter();
                    dataList.clear();
                    if (printer != null) {
                        m_App.setPrinter(printer);
                        startGetPrinterStatusTimer(false);
                    } else {
                        // The stored printer was not found, so the first poll waits a full
                        // 30-second interval.
                        startGetPrinterStatusTimer(true);
                    }
                } else {
                    startGetPrinterStatusTimer(true);
                }
            }
            }
        }
    }

    /**
     *
     * @return Existing printer information in search data list
     */
    private PrinterInformation checkSelectedPrinter() {
        // A WLAN printer is matched by name among non-Bluetooth entries; any other printer is
        // matched by serial number among Bluetooth entries. Callers hold the list lock.
        boolean isWLanPrinter = false;
        PrinterInformation listPrinter;
        isWLanPrinter = m_App.isPrinterWLAN();
        String Pname;
        if (isWLanPrinter) {
            Pname = m_App.getPrinterName();
        } else {
            Pname = m_App.getPrinterSerialNo();
        }
        for (int i = 0; i < dataList.size(); i++) {
            listPrinter = dataList.get(i);
            if (isWLanPrinter) {
                if (!listPrinter.getType().equals("_pdl-datastream._bluetooth.")) {
                    if (listPrinter.getName().equals(Pname)) {
                        return listPrinter;
                    }
                }
            } else if (listPrinter.getType().equals("_pdl-datastream._bluetooth.")) {
                if (listPrinter.getSerialNumber().equals(Pname)) {
                    return listPrinter;
                }
            }

        }
        return null;
    }

    /**
     * Status is cleared even when a timer already exists and nothing new is scheduled. With fDelay
     * the first tick comes after 30 seconds, otherwise at once; ticks repeat every 30 seconds.
     */
    private void startGetPrinterStatusTimer(boolean fDelay) {
        status = null;
        if (getStatusTimer == null) {
            int interval = 30 * 1000;
            int delay = fDelay ? interval : 0;
            getStatusTimer = new Timer();
            getStatusTimer.schedule(new TimerTask() {
                public void run() {
                    getPrinterStatus();
                }
            }, delay, interval);
        }
    }

    /**
     * Returns the first entry the utility treats as the same printer, or -1; callers hold the list
     * lock.
     */
    private int indexOfPrinter(PrinterInformation printer) {
        for (int i = 0; i < dataList.size(); i++) {
            PrinterInformation listPrinter = dataList.get(i);
            if (Utility.isSamePrinter(listPrinter, printer)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isStatusDisplayed() {
        return isStatusDisplayed;
    }

    /**
     * Discovery results arrive through the binder, off the UI thread, which is why list access is
     * synchronized.
     */
    private IPrinterDiscoverCallback mCallback = new IPrinterDiscoverCallback.Stub() {

        @Override
        public void onFindPrinter(PrinterInformation printer) throws RemoteException {

            Log.d(this.getClass().getSimpleName(),"Find ->"+printer.getName());
            Log.d(this.getClass().getSimpleName(),"Find ->"+printer.getHost());
            Log.d(this.getClass().getSimpleName(),"Find ->"+printer.getPort().toString());
            Log.d(this.getClass().getSimpleName(),"Find ->"+printer.getType());
            Log.d(this.getClass().getSimpleName(),"Find ->"+printer.getDomain());

            synchronized (dataList) {
                dataList.add(printer);
            }

            // 捜索中にアプリが選択されおらずプリント可能prodactが発見された場合

            if(m_App.getPrinterName() == null && m_App.getStoredPrinter() == null) {

                // A product containing the top-priority entry is taken at once, ending the
                // discovery window without waiting for the timer.
                if (printer.getProduct().contains(ApplicationDefines.PRINTER_PRIORITY[0])) {
                    // Nulling the search timer here makes a pending time-up call return without
                    // acting.
                    stopPrinterSearchTimer();
                    m_App.setPrinter(printer);
                    synchronized (dataList) {
                        dataList.clear();
                    }
                    startGetPrinterStatusTimer(false);
                }
            }
        }

        @Override
        public void onRemoverPrinter(PrinterInformation printer) throws RemoteException {

            Log.d(this.getClass().getSimpleName(),"Remove ->"+printer.getName());
            Log.d(this.getClass().getSimpleName(),"Remove ->"+printer.getHost());
            Log.d(this.getClass().getSimpleName(),"Remove ->"+printer.getPort().toString());
            Log.d(this.getClass().getSimpleName(),"Remove ->"+printer.getType());
            Log.d(this.getClass().getSimpleName(),"Remove ->"+printer.getDomain());

            int index;
            synchronized (dataList) {
                index = indexOfPrinter(printer);
                if (index != -1) {
                    // Removal is by index found under the same lock, so the index cannot go stale
                    // between lookup and removal.
                    dataList.remove(index);
                }
            }
        }
    };

    /**
     * Applies the detected width once per app run, guarded by the app's initialize flag, to the
     * current tape and every tape in the manager.
     */
    private void initializeTapeWidth() {
        int tapeWidth;

        if (status != null) {
            tapeWidth = Utility.convertTapeWidthDefineToActualTapeWidth(status.getTapeWidth());
            // Only real widths count; 0 (no tape) and -1 (unknown) leave tapes unchanged.
            if ((tapeWidth > 0) && (!m_App.isInitializeTapeWidth())) {

                Tape tape = TapeManager.getInstance().getCurrentTape();
                if (tape != null) {

                    // layout type 1 keeps its width when the tape is narrower than its minimum
                    if (tape.getLayoutType() != 1 || tapeWidth >= tape.getTapeMiniWidth()) {
                        tape.setTapeWidthMM(tapeWidth);

                        TapeManager tapeManager = TapeManager.getInstance();
                        for (Tape tmpTape : tapeManager.getTapeList()) {
                            tmpTape.setTapeWidthMM(tapeWidth);
                        }
                    }

                    // The flag is set even when the layout-type-1 check skipped the update, so a
                    // later wider tape is not applied here; with no current tape it stays unset
                    // and a later call retries.
                    m_App.setInitializeTapeWidth(true);
                }
            }
        }
    }
}
