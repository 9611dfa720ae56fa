/*
 * Lists printers found by a discovery service, lets the user pick one, and finishes once that
 * printer's status has been read. onResume registers mCallback, starts discovery just after
 * through a Handler, and sets a 10-second Timer that stops discovery and marks the search
 * complete. onPause cancels that timer and stops discovery. Each found or removed printer is
 * posted to the main thread as an UpdateList, which edits dataList and refreshes the adapter.
 * Tapping a row asks Print for that printer's status, and onGetPrinterStatus either applies it and
 * returns RESULT_OK or clears the selection.
 */
package com.epson.ilabel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.epson.ilabel.printer.IPrinterDiscoverCallback;
import com.epson.ilabel.printer.PrinterInformation;
import com.epson.ilabel.printer.PrinterStatus;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.utility.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SelectPrinterListActivity extends BaseActivity implements Printable {

    /**
     * Set only when onCreate finishes at once because the application asks for it.
     */
    private boolean isDestroySkip;
    /**
     * Shared with the adapter by reference, so any code that swaps in a new list object must call
     * setAdapter again, as onRestoreInstanceState does.
     */
    private List<PrinterInformation> dataList = new ArrayList<PrinterInformation>();
    private ArrayAdapter<PrinterInformation> adapter;
    private ListView listView;
    private PrinterInformation mPrinter;
    /**
     * Position in dataList of the checked row, or -1 when none is checked.
     */
    private int selectedIndex = -1;
    private Timer stopSearchTimer;
    private Handler handler = new Handler();
    /**
     * Set by the timer callback; once true, onResume only redraws the list and does not start
     * discovery again.
     */
    private Boolean mSearchComplete = false; // when do search finish

    /**
     * Taken in onCreate and put back on the back key, so leaving without a confirmed choice undoes
     * any status a failed query stored.
     */
    private PrinterInformation printerInformationBackup = null; // Application printer information backup
    private PrinterStatus printerStatusBackup = null; // Application printer Status backup

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);
        // When the application asks to finish, no layout or list is set up at all.
        if (m_App.isRequireFinish()) {
            isDestroySkip = true;
            finish();
        } else {
            setContentView(R.layout.activity_printerlist);
            // The current application printer serves both as the backup and as the row to
            // preselect in onSaveInstanceState.
            mPrinter = m_App.getPrinter();
            // Application printer information backup
            printerInformationBackup = mPrinter;
            // Application printer Status backup
            printerStatusBackup = m_App.getPrinterStatus();

            setAdapter();
            dataList.clear();
            selectedIndex = -1;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(getClass().getSimpleName(), "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // While the search is still running and nothing has been tapped, the current application
        // printer's position is saved. It stays -1 if that printer has not been found yet.
        if (!mSearchComplete) {
            if (selectedIndex == -1) {
                selectedIndex = indexOfPrinter(mPrinter);
            }
        }
        outState.putBoolean("SEARCH_FLAG", mSearchComplete);
        // The cast holds because dataList is always an ArrayList, whether it was created here or
        // restored from the Bundle.
        outState.putParcelableArrayList("DATA_LIST", (ArrayList<? extends Parcelable>) dataList);
        outState.putInt("SELECTED_INDEX", selectedIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(getClass().getSimpleName(), "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        mSearchComplete = savedInstanceState.getBoolean("SEARCH_FLAG");
        dataList = savedInstanceState.getParcelableArrayList("DATA_LIST");
        selectedIndex = savedInstanceState.getInt("SELECTED_INDEX");
        // The restored list is a new object, so the adapter has to be rebuilt around it.
        setAdapter();
    }

    private void initPrinterList() {
        Log.d(getClass().getSimpleName(), "initPrinterList");
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        Log.d(getClass().getSimpleName(), "onResume");
        super.onResume();
        initPrinterList();
        if (m_App.getServiceIf() != null) {
            try {
                if (!mSearchComplete) {
                    if (dataList.size() > 0) {
                        adapter.notifyDataSetChanged();
                    }
                    m_App.getServiceIf().registerDiscoverCallback(mCallback);
                    // The start of discovery is posted with a 1 ms delay so it runs after onResume
                    // returns, once the callback is registered.
                    final Handler handle = new Handler();
                    handle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doSearchPrinter();
                        }
                    }, 0x01L);
                    // The Timer fires on its own thread after 10000 ms, so onSearchPrinterTimeUp
                    // runs off the main thread.
                    stopSearchTimer = new Timer();
                    stopSearchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            onSearchPrinterTimeUp();
                        }
                    }, 10000);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        Log.d(getClass().getSimpleName(), "onPause");
        // Cancelling here keeps the time-up callback from firing after the screen has left the
        // foreground. Discovery is restarted in onResume while the search is incomplete.
        if (stopSearchTimer != null) {
            stopSearchTimer.cancel();
            stopSearchTimer = null;
        }

        if (m_App.getServiceIf() != null) {
            try {
                m_App.getServiceIf().stopDiscover();
                // Unregistering stops found or removed events from reaching this activity while it
                // is paused.
                m_App.getServiceIf().unregisterDiscoverCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    private void setAdapter() {
        listView = (ListView) findViewById(R.id.lv_printerlist);
        adapter = new SelectPrinterListActivity.ListAdapter(getApplicationContext(), dataList);
        listView.setAdapter(adapter);
    }

    /**
     * Runnable with two modes. With a printer it adds that printer unless it is already listed.
     * Built from an index, printer stays null and it removes the row at that index.
     */
    class UpdateList implements Runnable {
        PrinterInformation printer;
        int index;

        UpdateList(PrinterInformation printer) {
            this.printer = printer;
        }

        UpdateList(int index) {
            this.index = index;
        }

        /**
         * Sorts in place, so the list stays the same object the adapter holds. Collections.sort is
         * stable, so printers of equal priority keep their previous order, and a Bluetooth printer
         * put at the front stays ahead of its equals.
         */
        public List<PrinterInformation> sortDevice(List<PrinterInformation> infoList) {
            Collections.sort(infoList, new Comparator<PrinterInformation>() {
                @Override
                public int compare(PrinterInformation lhs, PrinterInformation rhs) {
                    return getModelPriority(lhs).compareTo(getModelPriority(rhs));
                }
            });
            return infoList;
        }

        /**
         * Returns the position of the first PRINTER_PRIORITY entry contained in the product
         * string, or the array length if none matches. With three entries, a match on the second
         * gives 1 and no match gives 3, so unmatched printers sort last.
         */
        private Integer getModelPriority(PrinterInformation info) {
            String[] PRINTER_PRIORITY = ApplicationDefines.PRINTER_PRIORITY;
            for (int index = 0; index < PRINTER_PRIORITY.length; index++) {
                if (info.getProduct().contains(PRINTER_PRIORITY[index])) {
                    return index;
                }
            }
            return PRINTER_PRIORITY.length;
        }

        @Override
        public void run() {
            if (printer != null) {
                Boolean isSame = false;
                for (PrinterInformation info : dataList) {
                    // A printer equal by Compare to one already listed is ignored, so repeated
                    // discovery reports do not add duplicate rows.
                    if (info.Compare(printer)) {
                        isSame = true;
                        break;
                    }
                }
                if (!isSame) {
                    // Bluetooth printers go to the top of the list
                    if ("_pdl-datastream._bluetooth.".equals(printer.getType())) {
                        dataList.add(0, printer);
                    } else {
                        dataList.add(printer);
                    }
                    dataList = sortDevice(dataList);
                }
            } else {
                // The index was looked up on the main thread just before this runs.
                dataList.remove(index);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes resource id 0 because getView inflates its own row layout instead of relying on the
     * base class.
     */
    class ListAdapter extends ArrayAdapter<PrinterInformation> {
        private LayoutInflater inflater = getLayoutInflater();
        private RadioButton rdo;
        private TextView tvName;

        public ListAdapter(Context context, List<PrinterInformation> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so the radio state below has to be set explicitly on every
            // call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_row_printer, null);
            }
            final int pos = position;
            PrinterInformation data = getItem(pos);

            if (data != null) {
                rdo = (RadioButton) convertView.findViewById(R.id.rdo);
                tvName = (TextView) convertView.findViewById(R.id.tv_name_wlan);
                tvName.setText(data.getName());
                tvName.setTextColor(getResources().getColor(R.color.text_white));
                if (selectedIndex != -1 && selectedIndex == position) {
                    rdo.setChecked(true);
                } else {
                    rdo.setChecked(false);
                }
                rdo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unchecks the old row only if it is on screen. getChildAt takes an index
                        // among visible children, so for example selectedIndex 7 with first
                        // visible position 5 maps to child 2.
                        if (selectedIndex != -1 && pos != selectedIndex) {
                            LinearLayout ll = (LinearLayout) listView.getChildAt(selectedIndex - listView.getFirstVisiblePosition());
                            if (ll != null) {
                                ((RadioButton) ll.findViewById(R.id.rdo)).setChecked(false);
                            }
                        }
                        selectedIndex = pos;
                        PrinterInformation selectedPrinter = dataList.get(selectedIndex);
                        // The choice is only committed when the status query answers, through
                        // onGetPrinterStatus.
                        Print print = new Print(SelectPrinterListActivity.this);
                        print.doGetPrinterStatus(selectedPrinter, SelectPrinterListActivity.this);
                    }
                });
            }
            return convertView;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Puts back the printer and status held at creation before cancelling, whatever a status
        // query set in between.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Application printer information restore
            m_App.setPrinter(printerInformationBackup);

            // Application printer Status restore
            m_App.setPrinterStatus(printerStatusBackup);

            setResult(RESULT_CANCELED, null);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    //check printer is exists or not
    private int indexOfPrinter(PrinterInformation printer) {
        // A null printer, or one not in the list, gives -1. Matching uses Utility.isSamePrinter
        // rather than the Compare used when adding.
        if (printer != null) {
            for (int i = 0; i < dataList.size(); i++) {
                PrinterInformation listPrinter = dataList.get(i);
                if (Utility.isSamePrinter(listPrinter, printer)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void onSearchPrinterTimeUp() {
        Log.d(getClass().getSimpleName(), "onSearchPrinterTimeUp");
        stopSearchPrinter();
        mSearchComplete = true;
    }

    /**
     * Checks the radio in the visible child at this index and records the same index as the
     * selection.
     */
    private void checkRowListView(int index) {
        LinearLayout ll = (LinearLayout) listView.getChildAt(index);
        RadioButton rdo = (RadioButton) ll.findViewById(R.id.rdo);
        rdo.setChecked(true);
        selectedIndex = index;
    }

    /**
     * Unchecks every visible row and clears the selection, leaving no printer chosen after a
     * cancelled or failed query.
     */
    private void deselectAll() {
        for (int i = 0; i < listView.getChildCount(); i++) {
            LinearLayout ll = (LinearLayout) listView.getChildAt(i);
            RadioButton rdo = (RadioButton) ((LinearLayout) ll).findViewById(R.id.rdo);
            rdo.setChecked(false);
        }
        selectedIndex = -1;
    }

    private void doSearchPrinter() {
        if (m_App.getServiceIf() != null) {
            try {
                m_App.getServiceIf().startDiscover();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopSearchPrinter() {
        if (m_App.getServiceIf() != null) {
            try {
                m_App.getServiceIf().stopDiscover();
                m_App.getServiceIf().unregisterDiscoverCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls may come from a binder thread, so list changes are handed to notifyDataChangeHandler
     * instead of touching dataList or the adapter here.
     */
    private IPrinterDiscoverCallback mCallback = new IPrinterDiscoverCallback.Stub() {
        @Override
        public void onFindPrinter(PrinterInformation printer) throws RemoteException {

            Log.d("IPrinterDiscoverCallback", "Find Name ->" + printer.getName());
            Log.d("IPrinterDiscoverCallback", "Find Host ->" + printer.getHost());
            Log.d("IPrinterDiscoverCallback", "Find Port ->" + printer.getPort().toString());
            Log.d("IPrinterDiscoverCallback", "Find Type ->" + printer.getType());
            Log.d("IPrinterDiscoverCallback", "Find Domain ->" + printer.getDomain());
            notifyDataChangeHandler.postDelayed(new SelectPrinterListActivity.UpdateList(printer), 0x01L);
        }

        @Override
        public void onRemoverPrinter(PrinterInformation printer) throws RemoteException {
            Log.d(getClass().getSimpleName(), "Remove ->" + printer.getName());
            Log.d(getClass().getSimpleName(), "Remove ->" + printer.getHost());
            Log.d(getClass().getSimpleName(), "Remove ->" + printer.getPort().toString());
            Log.d(getClass().getSimpleName(), "Remove ->" + printer.getType());
            Log.d(getClass().getSimpleName(), "Remove ->" + printer.getDomain());
            final PrinterInformation removed = printer;
            // The index is looked up inside the posted task, so it matches the list as it is at
            // that moment on the main thread. The task then runs UpdateList directly on the same
            // thread.
            notifyDataChangeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int removeIndex = indexOfPrinter(removed);
                    if (removeIndex != -1) {
                        new SelectPrinterListActivity.UpdateList(removeIndex).run();
                    }
                }
            }, 0x01L);
        }
    };

    /**
     * Created while the activity is being built, so it posts to the main thread.
     */
    private Handler notifyDataChangeHandler = new Handler();

    ////////////////////
    //Print interface
    //////////////////////
    public void preparePrint() {

    }

    /**
     * Printable members with no work to do: this screen never prints, so it reports no preview, no
     * toolbar and no print data.
     */
    public int preparePreview() {
        return 0;
    }

    public ToolBar getToolBar() {
        return null;
    }

    public boolean existPrintData() {
        return false;
    }

    public void onPrintEnd() {

    }

    @Override
    public void onGetPrinterStatus(PrinterStatus status) {
        LogUtils.d(getClass().getSimpleName(), "onGetPrinterStatus");
        // A cancel by the user only clears the selection and leaves the application status
        // unchanged.
        if (status != null && status.isCancelByUser()) {
            LogUtils.d(getClass().getSimpleName(), "onGetPrinterStatus User Cancel");
            deselectAll();
        } else {
            // Any other result is stored in the application, even a null one. A later back key
            // restores the backup.
            m_App.setPrinterStatus(status);
            if (status != null) {
                // For a positive width, the current tape gets the width raised to its minimum,
                // then every tape in the list gets the unclamped width. For example, width 6 with
                // a minimum of 9 sets the current tape to 9, then each listed tape to 6.
                int tapeWidth = Utility.convertTapeWidthDefineToActualTapeWidth(status.getTapeWidth());
                if (tapeWidth > 0) {
                    TapeManager tapeManager = TapeManager.getInstance();
                    Tape tape = tapeManager.getCurrentTape();
                    if (tape != null) {
                        if (tapeWidth < tape.getTapeMiniWidth()) {
                            tapeWidth = tape.getTapeMiniWidth();
                        }
                        tape.setTapeWidthMM(tapeWidth);
                    }
                    List<Tape> tmp = tapeManager.getTapeList();
                    for (Tape tmpTape : tmp) {
                        tmpTape.setTapeWidthMM(tapeWidth);
                    }
                }

                // Reaching here means a status was received, so the screen returns success.
                setResult(RESULT_OK, null);
                finish();
            } else {
                LogUtils.d(getClass().getSimpleName(), "onGetPrinterStatus Printer Error");
                deselectAll();
            }
        }
    }
}
