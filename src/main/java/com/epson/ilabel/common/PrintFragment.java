/*
 * Shows a progress dialog that cannot be cancelled by back or an outside tap, and that runs one
 * label print, tape feed or tape feed-and-cut job on a printer through LWPrintForApp. It reports
 * the result to a fragment that it finds by tag. The static perform methods put every input into
 * the arguments bundle and show the fragment. After a two second delay, a status fetch runs on a
 * background thread. On the main thread its result leads to an error dialog, a tape width or cut
 * label confirmation, or the job itself. Printer callbacks and dialog answers then update the
 * progress view, show resume or error dialogs, save history and notify the listener. Tape data is
 * moved out of the bundle into a private file on state save and read back in onCreate.
 */
package com.epson.ilabel.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.epson.ilabel.FormPrintFragment;
import com.epson.ilabel.MainActivity;
import com.epson.ilabel.R;
import com.epson.ilabel.adapter.PrintCallbackAdapter;
import com.epson.ilabel.common.status.PrinterStatusObserverAgent;
import com.epson.ilabel.draw.RendererListPrintDraw;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.draw.renderer.content.BarcodeRenderer;
import com.epson.lwprint.sdk.LWPrint;
import com.epson.lwprint.sdk.LWPrintCallback;
import com.epson.lwprint.sdk.LWPrintForApp;
import com.epson.lwprint.sdk.LWPrintObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements LWPrintCallback for the phase, suspend and abort callbacks below. It also implements
 * OnAlertDialogResultListener, so each AlertDialogFragment that is given getTag() as its result
 * target reports the pressed button to onAlertDialogResult.
 */
public class PrintFragment extends DialogFragment implements LWPrintCallback, AlertDialogFragment.OnAlertDialogResultListener {
    /**
     * Stored in the arguments by ordinal, not by name. Reordering or inserting constants therefore
     * changes which operation a saved bundle restores, and index 0 (Print) is what a missing key
     * reads as.
     */
    private enum Operation {
        Print,
        TapeFeed,
        TapeFeedAndCut
    }

    /**
     * Keys into the arguments bundle. TapeInfoKey is also part of the file name that
     * onSaveInstanceState, onCreate and getTapeInfo build to persist the tape data.
     */
    private static final String HistoryTargetPageTypeKey = "HistoryTargetPageTypeKey";
    private static final String PrintTargetPageTypeKey = "PrintTargetPageTypeKey";
    private static final String PrinterInformationKey = "PrinterInformationKey";
    private static final String TapeInfoKey = "TapeInfoKey";
    private static final String OperationKey = "OperationKey";
    private static final String CallbackTargetTagKey = "CallbackTargetTagKey";
    private static final String PrintParametersKey = "PrintParametersKey";
    private static final String TapeWidtConfirmKey = "TapeWidtConfirmKey";

    /**
     * Tags for the alert dialogs shown through mPauseHandler. onAlertDialogResult tells the
     * dialogs apart only by comparing these strings, so each one must stay unique. The two abort
     * dialogs are shown with an empty tag instead.
     */
    private static final String Dialog_ConfirmTapeWidth_Resume = "Dialog_ConfirmTapeWidth_Resume";
    private static final String Dialog_ConfirmTapeWidth = "Dialog_ConfirmTapeWidth";
    private static final String Dialog_ConfirmDieCutLabel = "Dialog_ConfirmDieCutLabel";
    private static final String Dialog_ErrorPrintAborted = "Dialog_ErrorPrintAborted";
    private static final String Dialog_ErrorSuspendTimeout = "Dialog_ErrorSuspendTimeout";
    private static final String Dialog_ConfirmResumePrint = "Dialog_ConfirmResumePrint";
    private static final String Dialog_ConfirmResumePrint_OtherUsing = "Dialog_ConfirmResumePrint_OtherUsing";
    private static final String Dialog_ErrorBigrollDieCut = "Dialog_ErrorBigrollDieCut";
    private static final String Dialog_ErrorDicut36mm = "Dialog_ErrorDicut36mm";
    /**
     * Cleared by savePrintHistory when it first saves, and by the in-print Cancel button. After
     * either happens, later savePrintHistory calls write nothing, so one fragment records at most
     * one history entry.
     */
    private boolean mShouldSaveHistory = true;
    /**
     * Time of the first busy suspend in the current series of automatic retries. Long.MAX_VALUE
     * means that no busy suspend is being timed. Because nowTime minus Long.MAX_VALUE is negative,
     * the 30 second check cannot fire before a real time is stored.
     */
    private long mPreviousSuspendTime = Long.MAX_VALUE;
    /**
     * Filled lazily by getTepraPrint from MainActivity.sharedLWPrint(). It is read directly in
     * sendPrintLog and performPrint, which only run after getTepraPrint has set it.
     */
    private LWPrintForApp mLwPrint;
    /**
     * In-memory copy of the tape data. It stays after onSaveInstanceState removes the bundle
     * entry. When it is null, getTapeInfo refills it from the bundle or from the saved file.
     */
    private TapeInfo mTransientTapeInfo;
    private boolean mIsPrinting;
    /**
     * Set by the first Cancel button. The delayed start in onCreateView checks it, so pressing
     * Cancel during the two second wait means no job is started.
     */
    private boolean mCancelFlag = false;
    /**
     * Main-thread handler for the delayed start and the 200 ms progress polling. onDestroyView
     * removes everything posted to it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Loaded tape width in millimetres, from Utils.getTapeWidthMM on the fetched status. The
     * settings width check treats 0 and -1 as unknown and skips itself. The value is also used in
     * the cut label message and the print log.
     */
    private int mPrinterTapeWidthMM;
    private TextView mTextProgressTitle;
    private TextView mTextProgressMessage;
    private ProgressBar mProgressHorizontal;
    private ProgressBar mProgressCircular;
    private Button mButtonCancel;
    private FileManager mFileManager;
    private PrintSettingsManager mPrintSettingManager;
    /**
     * True between onStart and onStop. When it is false, the printer callbacks also post a system
     * notification, because the dialog is not in view.
     */
    private boolean mIsActive;
    /**
     * Every dialog show and dismiss in this class goes through this object. onStart resumes it and
     * onStop pauses it.
     */
    private PauseHandler mPauseHandler = new PauseHandler();
    /**
     * Set at each print start. onSuspendPrintOperation reads it to choose a Resume/Stop dialog
     * over the timed automatic retry when the printer is busy.
     */
    private boolean mIsResume;
    /**
     * Created and bound in onCreateView. Status fetched by this fragment is passed to it, and it
     * is asked to refetch after each print, resume or suspend.
     */
    private PrinterStatusObserverAgent mStatusAgent;

    /**
     * Implemented by the fragment whose tag was passed as callbackTargetTag. The print paths that
     * end the dialog call onPrintComplete. Suspends, phase 2 and some stop paths report through
     * onChangePrintingStatus.
     */
    public interface PrintEventListener {
        void onPrintComplete(PrintFragment fragment);

        void onChangePrintingStatus(PrintFragment fragment, int deviceStatus, int deviceError);
    }

    /**
     * Looked up separately by notifyTepeFeedCutComplete. Only phase 4 of a feed operation reports
     * through it.
     */
    public interface TapeFeedEventListener {
        void onTapeFeedCutComplete();
    }

    /**
     * Chooses which renderers getRendererList takes from TapeInfo: all pages, only the active one,
     * or those that TapeInfo reports as not empty. It is stored by name, so renaming a constant
     * breaks restoring a saved bundle.
     */
    public enum TargetPageType {
        All,
        ActivePage,
        NotEmpty
    }

    /**
     * Prints the non-empty pages and asks for confirmation on a tape width mismatch. Through the
     * overload below, history gets all pages.
     */
    static public void performPrint(final FragmentManager manager, final TapeInfo tapeInfo, Map<String, String> printerInformation, final String callbackTargetTag) {
        performPrint(manager, tapeInfo, printerInformation, callbackTargetTag, TargetPageType.NotEmpty, true);
    }

    /**
     * The caller picks the printed pages and whether a width mismatch needs confirmation. History
     * always takes all pages. No preset print parameters are passed, so performPrint(List) builds
     * them from the saved print settings.
     */
    static public void performPrint(final FragmentManager manager, final TapeInfo tapeInfo, final Map<String, String> printerInformation, final String callbackTargetTag, final TargetPageType printPageType, boolean isConfirmTapeWidth) {
        performPrint(manager, tapeInfo, printerInformation, null, callbackTargetTag, printPageType, TargetPageType.All, isConfirmTapeWidth);
    }

    /**
     * Does nothing when printer information is null or empty, or when a fragment is already
     * attached under this class name as its tag. Only one job dialog exists at a time. Every
     * setting goes into the arguments bundle, which the fragment manager keeps when it recreates
     * the fragment. setTapeInfo also keeps the tape in memory.
     */
    static private void performPrint(final FragmentManager manager, final TapeInfo tapeInfo, final Map<String, String> printerInformation, Map<String, Object> printParameters, final String callbackTargetTag, final TargetPageType printPageType, final TargetPageType historyPageType, boolean isConfirmTapeWidth) {
        if (printerInformation == null || printerInformation.size() == 0) {
            return;
        }
        Fragment previousFragment = manager.findFragmentByTag(PrintFragment.class.getName());
        if (previousFragment != null) {
            return;
        }
        PrintFragment fragment = new PrintFragment();
        fragment.setOperation(Operation.Print);
        fragment.setPrinterInformation(printerInformation);
        fragment.setPrintTargetPageType(printPageType);
        fragment.setHistoryTargetPageType(historyPageType);
        fragment.setTapeWidtConfirm(isConfirmTapeWidth);

        // Leaving the key absent makes getPrintParameters return null. performPrint treats that as
        // "build parameters from saved settings".
        if (printParameters != null) {
            fragment.setPrintParameters(printParameters);
        }

        fragment.setTapeInfo(tapeInfo);

        if (callbackTargetTag != null) {
            fragment.setCallbackTargetTag(callbackTargetTag);
        }

        fragment.show(manager, fragment.getClass().getName());
    }

    /**
     * Same guards as printing. The fragment gets no tape data, so only the feed path in
     * startTapeFeedOperation runs, ending in doTapeFeed(0).
     */
    static public void performTapeFeed(final FragmentManager manager, final Map<String, String> printerInformation, final String callbackTargetTag) {
        if (printerInformation == null || printerInformation.size() == 0) {
            return;
        }
        Fragment previousFragment = manager.findFragmentByTag(PrintFragment.class.getName());
        if (previousFragment != null) {
            return;
        }
        PrintFragment fragment = new PrintFragment();
        fragment.setOperation(Operation.TapeFeed);
        fragment.setPrinterInformation(printerInformation);
        if (callbackTargetTag != null) {
            fragment.setCallbackTargetTag(callbackTargetTag);
        }
        fragment.show(manager, fragment.getClass().getName());
    }

    /**
     * Same as performTapeFeed, except StartTapeFeedAsyncRunnable ends with doTapeFeed(-1).
     */
    static public void performTapeFeedAndCut(final FragmentManager manager, final Map<String, String> printerInformation, final String callbackTargetTag) {
        if (printerInformation == null || printerInformation.size() == 0) {
            return;
        }
        Fragment previousFragment = manager.findFragmentByTag(PrintFragment.class.getName());
        if (previousFragment != null) {
            return;
        }
        PrintFragment fragment = new PrintFragment();
        fragment.setOperation(Operation.TapeFeedAndCut);
        fragment.setPrinterInformation(printerInformation);
        if (callbackTargetTag != null) {
            fragment.setCallbackTargetTag(callbackTargetTag);
        }
        fragment.show(manager, fragment.getClass().getName());
    }

    /**
     * An empty Bundle is set at construction, so every setter and getter below can use
     * getArguments() without a null check.
     */
    public PrintFragment() {
        Bundle args = new Bundle();
        setArguments(args);
    }

    private void setPrinterInformation(Map<String, String> printerInformation) {
        Bundle args = getArguments();
        // The map is cast to Serializable. A caller's map type that does not implement it fails
        // here with ClassCastException, while HashMap passes.
        args.putSerializable(PrinterInformationKey, (Serializable) printerInformation);
    }

    private Map<String, String> getPrinterInformation() {
        Bundle args = getArguments();
        return (Map<String, String>) args.getSerializable(PrinterInformationKey);
    }

    /**
     * Configures the printer object only on first use. Later calls return the cached field
     * unchanged.
     */
    private LWPrintForApp getTepraPrint() {
        if (mLwPrint == null) {
            mLwPrint = createTepraPrint();
        }
        return mLwPrint;
    }

    /**
     * Takes the object from MainActivity.sharedLWPrint(), sets this job's printer information, and
     * installs a PrintCallbackAdapter that is given the parent fragment manager and this
     * fragment's tag. It runs again at each print start and in each StartPrintAsyncRunnable, so
     * these settings are reapplied for every print or resume.
     */
    private LWPrintForApp createTepraPrint() {
        final LWPrintForApp lwPrint = MainActivity.sharedLWPrint();
        lwPrint.setPrinterInformation(getPrinterInformation());
        PrintCallbackAdapter callback = new PrintCallbackAdapter(getParentFragmentManager());
        callback.setTargetTag(getTag());
        lwPrint.setCallback(callback);
        return lwPrint;
    }

    private void setTapeInfo(TapeInfo tapeInfo) {
        Bundle args = getArguments();
        args.putSerializable(TapeInfoKey, tapeInfo);
        mTransientTapeInfo = tapeInfo;
    }

    private List<TapeRenderer> getRendererListForPrint() {
        return getRendererList(getPrintTargetPageType());
    }

    private List<TapeRenderer> getRendererListForHistory() {
        return getRendererList(getHistoryTargetPageType());
    }

    /**
     * Returns a new list, so adding or removing entries does not touch TapeInfo's own list. The
     * renderer objects are shared, though, which is why performPrint clones them before changing
     * them. Returns null when no tape data is found. A null page type falls through to the last
     * branch and takes all pages.
     */
    private List<TapeRenderer> getRendererList(TargetPageType targetPageType) {
        TapeInfo tapeInfo = getTapeInfo();
        if (tapeInfo == null) {
            return null;
        }
        List<TapeRenderer> origin = tapeInfo.getRendererList();
        List<TapeRenderer> rendererList = new ArrayList<>();
        if (targetPageType == TargetPageType.All) {
            rendererList.addAll(origin);
        } else if (targetPageType == TargetPageType.ActivePage) {
            rendererList.add(tapeInfo.getActiveRenderer());
        } else if (targetPageType == TargetPageType.NotEmpty) {
            rendererList.addAll(tapeInfo.getRenderersNotEmpty());
        } else {
            rendererList.addAll(origin);
        }
        return rendererList;
    }

    /**
     * Looks in three places in order: the in-memory field, the arguments bundle, then the file
     * written by onSaveInstanceState. The file is named from the class name plus TapeInfoKey plus
     * ".dat". The first non-null result is cached in the field.
     */
    private TapeInfo getTapeInfo() {
        if (mTransientTapeInfo == null) {
            Bundle args = getArguments();
            mTransientTapeInfo = (TapeInfo) args.getSerializable(TapeInfoKey);
        }
        if (mTransientTapeInfo == null) {
            // 引数にない場合は保存済みファイルから読み込む
            String path = getClass().getName() + "_" + TapeInfoKey + ".dat";
            mTransientTapeInfo = (TapeInfo) Utils.loadSerializable(getActivity(), path);
        }
        return mTransientTapeInfo;
    }

    private void setPrintParameters(Map<String, Object> printParameters) {
        Bundle args = getArguments();
        args.putSerializable(PrintParametersKey, (Serializable) printParameters);
    }

    /**
     * Null when no parameters were passed to performPrint, which is the case for all public print
     * entry points.
     */
    private Map<String, Object> getPrintParameters() {
        Bundle args = getArguments();
        return (Map<String, Object>) args.getSerializable(PrintParametersKey);
    }

    private void setOperation(Operation operation) {
        Bundle args = getArguments();
        args.putInt(OperationKey, operation.ordinal());
    }

    /**
     * A missing key reads as 0, which selects Print. An ordinal outside the enum would throw
     * ArrayIndexOutOfBoundsException.
     */
    private Operation getOperation() {
        Bundle args = getArguments();
        int value = args.getInt(OperationKey);
        return Operation.values()[value];
    }

    private void setCallbackTargetTag(String callbackTargetTag) {
        Bundle args = getArguments();
        args.putString(CallbackTargetTagKey, callbackTargetTag);
    }

    private String getCallbackTargetTag() {
        Bundle args = getArguments();
        return args.getString(CallbackTargetTagKey);
    }

    /**
     * Looks the listener up by tag on every call instead of holding a reference, so it finds the
     * current instance after the target fragment is recreated. Returns null when the fragment is
     * gone or does not implement PrintEventListener.
     */
    private PrintEventListener getCallbackTarget() {
        Fragment fragment = getParentFragmentManager().findFragmentByTag(getCallbackTargetTag());
        if (fragment instanceof PrintEventListener) {
            return (PrintEventListener) fragment;
        }
        return null;
    }

    public void setPrintTargetPageType(TargetPageType targetType) {
        Bundle args = getArguments();
        args.putString(PrintTargetPageTypeKey, targetType.name());
    }

    /**
     * A missing or empty name gives null, which getRendererList treats like All. A name that
     * matches no constant throws from valueOf.
     */
    private TargetPageType getPrintTargetPageType() {
        Bundle args = getArguments();
        String name = args.getString(PrintTargetPageTypeKey);
        if (!TextUtils.isEmpty(name))
            return TargetPageType.valueOf(name);
        return null;
    }

    public void setHistoryTargetPageType(TargetPageType targetType) {
        Bundle args = getArguments();
        args.putString(HistoryTargetPageTypeKey, targetType.name());
    }

    private TargetPageType getHistoryTargetPageType() {
        Bundle args = getArguments();
        String name = args.getString(HistoryTargetPageTypeKey);
        if (!TextUtils.isEmpty(name))
            return TargetPageType.valueOf(name);
        return null;
    }

    public void setTapeWidtConfirm(boolean istapeconfirm) {
        Bundle args = getArguments();
        args.putBoolean(TapeWidtConfirmKey, istapeconfirm);
    }

    /**
     * Defaults to true when the key is missing, so width confirmation stays on unless a caller
     * turned it off.
     */
    private boolean getTapeWidtConfirm() {
        Bundle args = getArguments();
        return args.getBoolean(TapeWidtConfirmKey, true);
    }

    /**
     * Called on the print paths that end the job dialog: phase 4, the first Cancel button, a print
     * abort, the busy timeout and the dialog answers that stop the job.
     */
    private void notifyPrintComplete() {
        PrintEventListener eventListener = getCallbackTarget();
        if (eventListener != null) {
            eventListener.onPrintComplete(this);
        }
    }

    private void notifyChangeStatus(int deviceStatus, int deviceError) {
        PrintEventListener eventListener = getCallbackTarget();
        if (eventListener != null) {
            eventListener.onChangePrintingStatus(this, deviceStatus, deviceError);
        }
    }

    /**
     * Unlike notifyPrintComplete, this checks for TapeFeedEventListener. A target that implements
     * only PrintEventListener gets nothing when a feed ends.
     */
    private void notifyTepeFeedCutComplete() {
        Fragment fragment = getParentFragmentManager().findFragmentByTag(getCallbackTargetTag());
        if (fragment instanceof TapeFeedEventListener) {
            TapeFeedEventListener eventListener = (TapeFeedEventListener) fragment;
            eventListener.onTapeFeedCutComplete();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_print, container, false);
        mTextProgressTitle = view.findViewById(R.id.text_progress_title);
        mTextProgressMessage = view.findViewById(R.id.text_progress_message);
        mProgressHorizontal = view.findViewById(R.id.progress_horizontal);
        mProgressCircular = view.findViewById(R.id.progress_circular);
        mButtonCancel = (Button) view.findViewById(R.id.Cancel);
        // Supplies the saved tape width, copies, speed, cut and density used by the width check,
        // performPrint, sendPrintLog and the progress page count.
        mPrintSettingManager = new PrintSettingsManager(getActivity());

        // The status observer is bound but stopped while this dialog is shown. onDestroyView
        // starts it again before unbinding, unless the app is closing.
        mStatusAgent = new PrinterStatusObserverAgent(getActivity());
        mStatusAgent.bind();
        mStatusAgent.stop();

        Activity activity = getActivity();
        // Used only by savePrintHistory to write the history entry under the app's files
        // directory.
        mFileManager = new FileManager(activity.getFilesDir(), activity);

        // Reset because each new view starts a new two second wait that reads this flag.
        mCancelFlag = false;

        mTextProgressTitle.setText(getString(R.string.Waiting));
        mTextProgressMessage.setVisibility(View.GONE);
        mProgressHorizontal.setVisibility(View.GONE);
        mProgressCircular.setVisibility(View.VISIBLE);
        mButtonCancel.setVisibility(View.VISIBLE);
        mButtonCancel.setEnabled(true);
        // This handler only covers the time before printing starts. Print phase 2 and feed phase 1
        // replace it with handlers that ask the printer to cancel instead of closing the dialog at
        // once.
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCancelFlag = true;
                mPauseHandler.dismissDialog(PrintFragment.this);
                notifyPrintComplete();
            }
        });

        // The job starts two seconds after the view is made, on the main thread, and onDestroyView
        // removes the post if the view goes first. The choice between print and feed is made from
        // the stored operation, so a missing key starts a print.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mCancelFlag == true)
                {
                    // キャンセル後には何もしない
                }else{
                    if (getOperation() == Operation.Print) {
                        startPrintOperation();
                    } else {
                        startTapeFeedOperation();
                    }
                }
            }
        }, 2000);

        return view;
    }

    @Override
    public void onDestroyView() {
        // The delayed start and the progress polling must not run on a fragment whose view is gone.
        mHandler.removeCallbacksAndMessages(null);
        // When the app is closing, MainActivity has already ended the observation; starting it
        // again here would leave it running after the app.
        if (!requireActivity().isFinishing()) {
            mStatusAgent.start();
        }
        mStatusAgent.unbind();

        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.TransparentDialogTheme);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        mPauseHandler.resume();
        mIsActive = true;
    }

    @Override
    public void onStop() {
        mIsActive = false;
        mPauseHandler.pause();
        super.onStop();
    }

    /**
     * Fresh start: device errors are checked, and the busy retry timer is reset before printing.
     */
    private void startPrintOperation() {
        startPrintOperation(false);
    }

    /**
     * Used by the Resume buttons. The status is fetched again, but the device error check is
     * skipped and the suspended job is resumed instead of sent again.
     */
    private void startPrintResume() {
        startPrintOperation(true);
    }

    /**
     * Puts the view back to the waiting spinner, then fetches status off the main thread. Every
     * decision waits for StartPrintAsyncRunnable.onPostExecute. mIsResume is set before the fetch,
     * so a suspend that arrives during this run is handled as a resume.
     */
    private void startPrintOperation(boolean isResume) {
        mTextProgressTitle.setText(getString(R.string.Waiting));
        mTextProgressMessage.setVisibility(View.GONE);
        mProgressHorizontal.setVisibility(View.GONE);
        mProgressCircular.setVisibility(View.VISIBLE);
        getTepraPrint();
        createTepraPrint();

        mIsResume = isResume;
        new StartPrintAsyncRunnable(mIsResume).execute();
    }

    /**
     * The field initializers run on the main thread when the object is built, so both printer
     * references are taken before the work moves to a background thread. lwPrintForStatus comes
     * from another createTepraPrint call.
     */
    private class StartPrintAsyncRunnable implements Runnable {
        final LWPrintForApp lwPrint = getTepraPrint();
        final LWPrintForApp lwPrintForStatus = createTepraPrint();
        boolean isResume;
        Handler handler = new Handler(Looper.getMainLooper());
        private Map<String, Integer> result;

        public StartPrintAsyncRunnable(boolean isResume) {
            this.isResume = isResume;
        }

        /**
         * Runs on the single-thread executor, where the status fetch blocks. The result is posted
         * to the main looper because onPostExecute touches views, dialogs and the fragment
         * manager.
         */
        @Override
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

        /**
         * A new executor per call. shutdown right after submit still lets the queued task run,
         * then lets its thread end, so no executor is left behind.
         */
        public void execute() {
            onPreExecute();
            ExecutorService singleService = Executors.newSingleThreadExecutor();
            singleService.submit(this);
            singleService.shutdown();
        }

        void onPreExecute() {
        }

        Map<String, Integer> doInBackground() {
            Map<String, Integer> statusMap = lwPrintForStatus.fetchPrinterStatus();
            return statusMap;
        }

        /**
         * Checks run in a fixed order, and the first one that shows a dialog ends the method:
         * device error (fresh start only), die-cut tape kind, the Utils.isDiecut36mm case, then
         * the tape width checks. The width message may be replaced by the cut label notice. One
         * confirmation dialog or the job itself follows.
         */
        void onPostExecute(Map<String, Integer> statusMap) {
            PrinterStatusObserverAgent agent = mStatusAgent;
            // The status is passed to the agent before the detached check, so it is reported even
            // if the fragment has gone.
            agent.notifyPrinterStatus(statusMap);

            // The fragment may have been detached during the background fetch. getActivity() is
            // then null, and no dialog or print follows.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            int deviceError = lwPrintForStatus.getDeviceErrorFromStatus(statusMap);
            // Only a fresh start turns a device error into a message. It stops the job only when
            // Utils.getMessageId returns an id above 0; otherwise the checks go on.
            if (deviceError != 0 && !isResume) {
                int messageId = Utils.getMessageId(Utils.StatusKind.BeforePrint, 0, deviceError, isResume);
                if (messageId > 0) {
                    AlertDialogFragment alertDialog = new AlertDialogFragment();
                    alertDialog.setTitle(R.string.TEPRA_ERROR_TITLE);
                    alertDialog.setMessage(messageId);
                    alertDialog.setPositiveButton(android.R.string.ok);
                    alertDialog.setResultCallbackTargetTag(getTag());
                    mPauseHandler.showDialog(getParentFragmentManager(), alertDialog, Dialog_ErrorPrintAborted);
                    return;
                }
            }

            // Die-cut tape kinds stop the job with an OK dialog. Its answer, under
            // Dialog_ErrorBigrollDieCut, also calls Utils.showRecommendedApp.
            int deviceKind = lwPrint.getTapeKindFromStatus(statusMap);
            boolean isDieCut = Utils.isCutLabelFromKind(deviceKind);
            if (isDieCut) {
                AlertDialogFragment alertDialog = new AlertDialogFragment();
                alertDialog.setTitle(R.string.TEPRA_ERROR_TITLE);
                alertDialog.setMessage(R.string.No_Support_Die_Cut);
                alertDialog.setPositiveButton(android.R.string.ok);
                alertDialog.setResultCallbackTargetTag(getTag());
                mPauseHandler.showDialog(getParentFragmentManager(), alertDialog, Dialog_ErrorBigrollDieCut);
                return;
            }

            // The width code from the status is turned into millimetres once here and kept for the
            // checks below, sendPrintLog and the cut label text.
            int tapesizecode = getTepraPrint().getTapeWidthFromStatus(statusMap);
            mPrinterTapeWidthMM = Utils.getTapeWidthMM(tapesizecode);

            if (Utils.isDiecut36mm(getTepraPrint().getModelName(), tapesizecode, statusMap)) {
                AlertDialogFragment alertDialog = new AlertDialogFragment();
                alertDialog.setTitle(R.string.TEPRA_ERROR_TITLE);
                alertDialog.setMessage(R.string.No_Support_Cartridge);

                alertDialog.setPositiveButton(android.R.string.ok);
                alertDialog.setResultCallbackTargetTag(getTag());
                mPauseHandler.showDialog(getParentFragmentManager(), alertDialog, Dialog_ErrorDicut36mm);
                return;
            }

            List<TapeRenderer> rendererList = getRendererListForPrint();
            String errorMessage = null;

            // Labels from FormPrintFragment carry a minimum width from their first renderer. For
            // example, 11.6 mm rounds to 12. A 9 mm tape is refused with an OK-only dialog whose
            // negative button stops the job. An 18 mm tape sets every renderer's area breadth to
            // 18 and asks no question.
            if (isFromCatalogPrintFragment()) {
                if (rendererList != null && rendererList.size() > 0) {
                    TapeRenderer activeRenderer = rendererList.get(0);
                    int minimumBreadth = Math.round(activeRenderer.getMinimumBreadthMM());
                    if (mPrinterTapeWidthMM < minimumBreadth) {
                        // Inches when Utils.isUSLanguage() is true, millimetres otherwise. In the
                        // inch case the number is also converted by Utils.tapeWidthMmToInchStyle.
                        String unitText = getString(!Utils.isUSLanguage() ? R.string.milli : R.string.inch);
                        String designTapeWidth = String.valueOf(minimumBreadth);
                        if (Utils.isUSLanguage()) {
                            designTapeWidth = Utils.tapeWidthMmToInchStyle(Math.round(minimumBreadth));
                        }
                        designTapeWidth = designTapeWidth + unitText;
                        errorMessage= getString(R.string.Catalog_Tape_Confirm_Msg_, designTapeWidth);
                        AlertDialogFragment alertDialog = new AlertDialogFragment();
                        alertDialog.setMessage(errorMessage);
                        alertDialog.setNegativeButton(android.R.string.ok);
                        alertDialog.setResultCallbackTargetTag(getTag());
                        mPauseHandler.showDialog(getParentFragmentManager(), alertDialog, isResume ? Dialog_ConfirmTapeWidth_Resume : Dialog_ConfirmTapeWidth);
                        return;
                    } else {
                        for (TapeRenderer renderer : rendererList) {
                            renderer.setAreaBreadthMM(mPrinterTapeWidthMM);
                        }
                    }
                }
            } else {
                // Compares the loaded width with the width saved in settings; a reported 0 or -1
                // skips the check. With confirmation on, the message names both widths and a
                // dialog asks later. With it off, the renderers are stretched to the loaded width
                // without a question. Example: settings 12, printer 18, and confirmation on gives
                // a dialog.
                int tapeBreadth = mPrintSettingManager.getTapeBreadth();
                if (mPrinterTapeWidthMM != tapeBreadth && mPrinterTapeWidthMM != 0 && mPrinterTapeWidthMM != -1) {
                    if (getTapeWidtConfirm()) {
                        String unitText = getString(Utils.isUSLanguage() ? R.string.inch : R.string.milli);
                        String tapeWidth = getString(R.string.label_unit_mm, tapeBreadth);
                        String printerTapeWidth = getString(R.string.label_unit_mm, mPrinterTapeWidthMM);
                        if (Utils.isUSLanguage()) {
                            tapeWidth = Utils.tapeWidthMmToInchStyle(Math.round(tapeBreadth)) + unitText;
                            printerTapeWidth = Utils.tapeWidthMmToInchStyle(Math.round(mPrinterTapeWidthMM)) + unitText;
                        }
                        errorMessage = getString(R.string.Tape_Confirm_Msg_, tapeWidth, printerTapeWidth);
                    } else {
                        for (TapeRenderer renderer : rendererList) {
                            renderer.setAreaBreadthMM(mPrinterTapeWidthMM);
                        }
                    }
                }
            }

            // For cut labels this message replaces any width message built above, so only one
            // confirmation is shown. It lists the loaded width, then the cut label notice, then
            // the question, each on its own line. The empty second argument fills the slot that
            // holds the printer width in the other message.
            boolean isCutLabel = Utils.isCutLabel(statusMap);
            if (isCutLabel) {
                String unitText = getString(!Utils.isUSLanguage() ? R.string.milli : R.string.inch);
                String designTapeWidth = String.valueOf(mPrinterTapeWidthMM);
                if (Utils.isUSLanguage()) {
                    designTapeWidth = Utils.tapeWidthMmToInchStyle(Math.round(mPrinterTapeWidthMM));
                }

                designTapeWidth = designTapeWidth + unitText + "\n";
                errorMessage = getString(R.string.Tape_Confirm_Msg_, designTapeWidth, "");
                errorMessage += getString(R.string.CutLabel) + "\n";
                errorMessage += getString(R.string.Confirm_print_DieCutLabel_);
            }


            // A message means the user confirms first. OK under Dialog_ConfirmTapeWidth prints; OK
            // under the _Resume tag resumes the suspended job. Without a message the job goes now.
            // A resume continues the suspended print, sends the log and asks the agent for status;
            // a fresh start resets the busy timer and prints.
            if (errorMessage != null) {
                AlertDialogFragment alertDialog = new AlertDialogFragment();
                alertDialog.setTitle(R.string.Tape_Confirm);
                alertDialog.setMessage(errorMessage);
                alertDialog.setPositiveButton(android.R.string.ok);
                alertDialog.setNegativeButton(android.R.string.cancel);
                alertDialog.setResultCallbackTargetTag(getTag());
                mPauseHandler.showDialog(getParentFragmentManager(), alertDialog, isResume ? Dialog_ConfirmTapeWidth_Resume : Dialog_ConfirmTapeWidth);
            } else {
                mIsPrinting = true;
                if (isResume) {
                    getTepraPrint().resumeOfPrint();
                    sendPrintLog(rendererList);
                    mStatusAgent.fetchPrinterStatus();
                } else {
                    // Resetting here means a busy suspend in the new job starts its own 30 second
                    // window instead of inheriting an old one.
                    mPreviousSuspendTime = Long.MAX_VALUE;

                    performPrint(rendererList);
                }
            }
        }
    }

    /**
     * Sends only when the default preference "AllowsSendLog" is true; it defaults to false. The
     * tape length is the sum of all area lengths, rounded once; for example, 30.4 + 25.3 = 55.7
     * gives 56 mm. Copies always come from the saved settings. The send runs asynchronously
     * through PrintLogSender.
     */
    private void sendPrintLog(List<TapeRenderer> rendererList) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean allowsSendLog = sharedPref.getBoolean("AllowsSendLog", false);
        if (allowsSendLog) {
            TapeInfo tapeInfo = getTapeInfo();
            String category = tapeInfo.getCatalogCategory();
            String name = tapeInfo.getCatalogFileName();
            String model = mLwPrint.getModelName();
            int tapeWidthMM = mPrinterTapeWidthMM;
            float areaLengthMM = 0;
            for (int i = 0; i < rendererList.size(); i++) {
                TapeRenderer renderer = rendererList.get(i);
                areaLengthMM += renderer.getAreaLengthMM();
            }
            int tapeLengthMM = Math.round(areaLengthMM);
            Date printDate = new Date();
            int copies = mPrintSettingManager.getNumberOfCopies();
            PrintLogSender.sendPrintLogAsync(getActivity(), category, name, model, tapeWidthMM, tapeLengthMM, printDate, copies);
        }
    }

    /**
     * Only a callback tag equal to FormPrintFragment's class name selects the minimum width path
     * in onPostExecute. Any other tag, including null, uses the settings width comparison.
     */
    private boolean isFromCatalogPrintFragment() {
        String tagName = getCallbackTargetTag();
        return TextUtils.equals(tagName, FormPrintFragment.class.getName());
    }

    private int getSizeMinimumBreadthMM(List<TapeRenderer> rendererList, String tagName) {
        int minimumBreadth = 0;
        if (tagName == null) {
            return minimumBreadth;
        }
        if (tagName.isEmpty()) {
            return minimumBreadth;
        }
        if (tagName.equals(FormPrintFragment.class.getName())) {
            if( rendererList.size() >  0 )
            {
                TapeRenderer render =  rendererList.get(0);
                if( render != null )
                {
                    minimumBreadth = (int)render.getMinimumBreadthMM();
                }
            }
        }
        return minimumBreadth;
    }

    /**
     * Prints clones, not the caller's renderers. Each clone gets the printer's resolution and
     * mirror mode and is prepared when it needs it, so the originals are left unchanged by these
     * steps. A renderer that cannot be cloned is logged and left out of the print, but is still
     * counted in the log and barcode checks.
     */
    private void performPrint(List<TapeRenderer> rendererList) {
        List<TapeRenderer> cloneList = new ArrayList<>();

        final LWPrintForApp lwPrint = getTepraPrint();
        final int resolution = lwPrint.getResolution();
        for (TapeRenderer renderer : rendererList) {
            try {
                TapeRenderer clone = (TapeRenderer) renderer.clone();
                clone.setResolution(resolution);
                clone.setMirrorModeEnabled(true);
                if (clone.needsToPrepare()) {
                    clone.prepare();
                }
                cloneList.add(clone);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        boolean isLowSpeed;
        // Kept as a boolean for the default parameters; the middle-speed block below may replace
        // it with the integer 2.
        if (mPrintSettingManager.getPrintSpeed() == PrintSettingsManager.PrintSpeed.Low) {
            isLowSpeed = true;
        } else {
            isLowSpeed = false;
        }

        final RendererListPrintDraw printDraw = new RendererListPrintDraw(cloneList);

        Map<String, Object> parameters = getPrintParameters();
        // Preset parameters from the caller are used as given. Otherwise they are built from saved
        // settings: tape cut on maps to 0 and off to 2, and the tape width code comes from the
        // settings width, not from the loaded tape.
        if (parameters == null || parameters.size() == 0) {
            parameters = new HashMap<>();
            parameters.put("ParameterKeyCopies", mPrintSettingManager.getNumberOfCopies());
            parameters.put("ParameterKeyTapeCut", mPrintSettingManager.getTapeCut() ? 0 : 2);
            parameters.put("ParameterKeyHalfCut", mPrintSettingManager.getHalfCut());
            parameters.put("ParameterKeyPrintSpeed", isLowSpeed);
            parameters.put("ParameterKeyDensity", mPrintSettingManager.getPrintDensity());
            int tapeSizeCode = Utils.getTapeWidthCode(mPrintSettingManager.getTapeBreadth());
            parameters.put("ParameterKeyTapeWidth", tapeSizeCode);
        }

        // Runs once and uses break as an early exit. Print speed becomes 2 only when low speed is
        // off, the model supports middle speed, and at least one page has middle-speed content.
        // mLwPrint was already set by the getTepraPrint call above.
        do {
            // Middle速度に対応しているか
            if (isLowSpeed) {
                break;
            }

            if(!Utils.isMiddleSpeedSupport(mLwPrint.getModelName())){
                break;
            }

            // Middle速度に対応している
            boolean need = false;

            for (TapeRenderer renderer : rendererList) {
                if(renderer.getFrameRenderer().isContainMiddleSpeedContent()){
                    need = true;
                    break;
                }
            }

            if (!need) {
                break;
            }

            parameters.put("ParameterKeyPrintSpeed", 2);
            break;
        }while(false);

        // For models that take print object types, the set gets Barcode1D if any page has a linear
        // barcode, and Barcode2D if any page has a QR code or Data Matrix. Each loop stops at its
        // first hit, and the set holds Barcode2D once even when both 2D kinds appear. An empty set
        // is still passed when no barcodes exist.
        if(Utils.isPrintObjectSupport(mLwPrint.getModelName()))
        {
            // バーコードオブジェクト指定
            HashSet<LWPrintObjectType> objectTypes = new HashSet<>();
            for (TapeRenderer renderer : rendererList) {
                if(renderer.getFrameRenderer().isContainsBarcode(BarcodeRenderer.Mode.Linear)){
                    objectTypes.add(LWPrintObjectType.Barcode1D);
                    break;
                }
            }

            for (TapeRenderer renderer : rendererList) {
                if(renderer.getFrameRenderer().isContainsBarcode(BarcodeRenderer.Mode.QRCode)){
                    objectTypes.add(LWPrintObjectType.Barcode2D);
                    break;
                }
            }

            for (TapeRenderer renderer : rendererList) {
                if(renderer.getFrameRenderer().isContainsBarcode(BarcodeRenderer.Mode.DataMatrix)){
                    objectTypes.add(LWPrintObjectType.Barcode2D);
                    break;
                }
            }
            getTepraPrint().setObjectType(objectTypes);
        }

        // History is not saved here; phase 4 or a suspend with a message saves it. The log is sent
        // as soon as the job is handed over, before the printer reports completion.
        getTepraPrint().doPrint(printDraw, parameters);
        sendPrintLog(rendererList);
    }

    /**
     * Like startPrintOperation, but without the createTepraPrint call. Cancel stays visible during
     * the status fetch, and its handler is still the first one from onCreateView.
     */
    private void startTapeFeedOperation() {
        mTextProgressTitle.setText(R.string.Waiting);
        mTextProgressMessage.setVisibility(View.GONE);
        mProgressHorizontal.setVisibility(View.GONE);
        mProgressCircular.setVisibility(View.VISIBLE);
        getTepraPrint();
        mButtonCancel.setVisibility(View.VISIBLE);

        new StartTapeFeedAsyncRunnable().execute();
    }

    /**
     * Same main-thread-first pattern as StartPrintAsyncRunnable. One printer reference and the
     * Activity are taken when the object is built; the Activity is used for the error title.
     */
    private class StartTapeFeedAsyncRunnable implements Runnable {
        final LWPrintForApp lwPrint = getTepraPrint();
        final Activity activity = getActivity();
        Handler handler = new Handler(Looper.getMainLooper());
        private Map<String, Integer> result;

        public StartTapeFeedAsyncRunnable() {
        }

        @Override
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
            ExecutorService singleService = Executors.newSingleThreadExecutor();
            singleService.submit(this);
            singleService.shutdown();
        }

        void onPreExecute() {
        }

        Map<String, Integer> doInBackground() {
            return lwPrint.fetchPrinterStatus();
        }

        void onPostExecute(Map<String, Integer> statusMap) {
            PrinterStatusObserverAgent statusAgent = mStatusAgent;
            statusAgent.notifyPrinterStatus(statusMap);

            // A null or empty status is treated as device error -16, so it goes through the same
            // message lookup. If no message id above 0 is found, the feed still goes ahead.
            int deviceError = lwPrint.getDeviceErrorFromStatus(statusMap);
            if (statusMap == null || statusMap.size() == 0) {
                deviceError = -16;
            }
            if (deviceError != 0) {
                int messageId = Utils.getMessageId(Utils.StatusKind.BeforeTapeFeed, 0, deviceError, false);
                if (messageId > 0) {
                    AlertDialogFragment alertDialog = new AlertDialogFragment();
                    alertDialog.setTitle(activity.getString(R.string.TEPRA_ERROR_TITLE));
                    alertDialog.setMessage(messageId);
                    alertDialog.setPositiveButton(android.R.string.ok);
                    alertDialog.setResultCallbackTargetTag(getTag());
                    mPauseHandler.showDialog(getParentFragmentManager(), alertDialog, Dialog_ErrorPrintAborted);
                    return;
                }
            }

            mIsPrinting = true;
            Operation operation = getOperation();
            // doTapeFeed gets 0 for a plain feed and -1 for feed and cut. For any other stored
            // operation nothing is sent.
            if (operation == Operation.TapeFeed) {
                getTepraPrint().doTapeFeed(0);
            } else if (operation == Operation.TapeFeedAndCut) {
                getTepraPrint().doTapeFeed(-1);
            }
        }
    }

    /**
     * Polls the printer's page number every 200 ms on mHandler while pageIndex is below pageCount,
     * which is pages times copies from settings. For example, 3 pages and 2 copies poll until page
     * 6. Bluetooth models show only a page total with the bar hidden, use a top margin of 100
     * instead of 15, and are not polled.
     */
    private void updateProgressContinuously() {

        Activity activity = getActivity();
        // Polling stops once the fragment is detached, because getActivity() is then null.
        if (activity == null) {
            return;
        }

        int pageIndex = getTepraPrint().getPageNumberOfPrinting();
        int pageCount = getRendererListForPrint().size() * mPrintSettingManager.getNumberOfCopies();
		String modelName = getTepraPrint().getModelName();
        Utils.getDisplayModelName(modelName);

        // 無線モデルの場合は多少計算が異なる
        if(Utils.isBluetoothPrinter(modelName))
        {
            String message;
            if (pageCount <= 1) {
                message = getString(R.string.Printing_1_page);
            } else {
                message = getString(R.string.Pages_printing, pageCount);
            }
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) mTextProgressMessage.getLayoutParams();
            mp.setMargins(mp.leftMargin, 100, mp.rightMargin, mp.bottomMargin);
            mTextProgressMessage.setLayoutParams(mp);

            mTextProgressMessage.setText(message);
            mTextProgressMessage.invalidate();
            mProgressHorizontal.setMax(pageCount);
            mProgressHorizontal.setProgress(0);
            mProgressHorizontal.setVisibility(View.GONE);
        }else{
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) mTextProgressMessage.getLayoutParams();
            mp.setMargins(mp.leftMargin, 15, mp.rightMargin, mp.bottomMargin);
            mTextProgressMessage.setLayoutParams(mp);
            mTextProgressMessage.setText(pageIndex + " / " + pageCount);

            mTextProgressMessage.invalidate();
            mProgressHorizontal.setMax(pageCount);
            mProgressHorizontal.setProgress(pageIndex);
            if (pageIndex < pageCount) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateProgressContinuously();
                    }
                }, 200);
            }
        }
    }

    /**
     * Closes the progress dialog and shows the printer's abort message with an empty tag and no
     * result target tag. It then tells the listener the print ended, and posts the same text as a
     * notification when the fragment is not started.
     */
    @Override
    public void onAbortPrintOperation(LWPrint lwPrint, int deviceStatus, int deviceError) {
        mPauseHandler.dismissDialog(PrintFragment.this);
        int messageId = Utils.getMessageId(Utils.StatusKind.Print, deviceStatus, deviceError, false);
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setMessage(messageId);
        alertDialog.setPositiveButton(android.R.string.ok);
        mPauseHandler.showDialog(getParentFragmentManager(), alertDialog, "");
        notifyPrintComplete();

        if (!mIsActive) {
            sendNotification(getResources().getString(R.string.TEPRA_ERROR_TITLE), getString(R.string.TEPRA_ERROR_TITLE), getString(messageId));
        }
    }

    /**
     * Phase 1 only posts a notification when the fragment is in the background. Phase 2 shows the
     * model name, page count and horizontal bar, replaces the cancel handler, starts polling and
     * reports status (0, 0). Phase 3 hides Cancel. Phase 4 closes the dialog, notifies the
     * listener and saves history.
     */
    @Override
    public void onChangePrintOperationPhase(final LWPrint lwPrint, int phase) {
        if (phase == 1) {
            if (!mIsActive) {
                sendNotification("", getString(R.string.Printing), "");
            }
        } else if (phase == 2) {
            String modelName = lwPrint.getModelName();
            String printerName = Utils.getDisplayModelName(lwPrint.getModelName());
            mTextProgressTitle.setText(printerName);
            List<TapeRenderer> rendererList = getRendererListForPrint();
            int rendererCount = rendererList.size();
            // Bluetooth models hide Cancel and show the renderer page count without copies. Other
            // models show "1 / n" as the first counter text, which updateProgressContinuously
            // replaces straight after.
            if(Utils.isBluetoothPrinter(modelName))
            {
                mTextProgressMessage.setText(getString(R.string.Pages_printing, rendererCount));
                mButtonCancel.setVisibility(View.GONE);
            }else{
                mTextProgressMessage.setText("1 / " + rendererCount);
                mButtonCancel.setVisibility(View.VISIBLE);
                // From here Cancel asks the printer to cancel and waits for its callback instead
                // of closing the dialog. It also clears the history flag, so later
                // savePrintHistory calls write nothing.
                mButtonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mProgressHorizontal.setVisibility(View.GONE);
                        mTextProgressMessage.setText(R.string.Canceling);
                        mButtonCancel.setVisibility(View.GONE);
                        mShouldSaveHistory = false;
                        lwPrint.cancelPrint();
                    }
                });
            }
            mTextProgressMessage.setVisibility(View.VISIBLE);
            mProgressCircular.setVisibility(View.GONE);
            mProgressHorizontal.setVisibility(View.VISIBLE);
            updateProgressContinuously();

            notifyChangeStatus(0,0);
        } else if (phase == 3) {
            mButtonCancel.setVisibility(View.GONE);
        } else if (phase == 4) {
            mPauseHandler.dismissDialog(PrintFragment.this);
            notifyPrintComplete();
            if (!mIsActive) {
                sendNotification("", getString(R.string.Print_job_completed_), "");
            }

            // The tape data is still reachable after the dismiss through mTransientTapeInfo or the
            // arguments, so the history entry can be built here.
            savePrintHistory();
        }
    }


    private void sendGuidanceNotification() {
        Configuration config = getResources().getConfiguration();
        Locale loc = config.locale;
        String contryName = loc.getCountry();

        if("RU".equals(contryName) || "BY".equals(contryName))
        {
            //      ロシア・ベラルーシ選択時には表示しない
        }else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Boolean nowShow = sharedPref.getBoolean("ConfLabelEditorMobileCheckShow", false);
            if(nowShow == false)
            {
                // 許可OFF
                return;
            }

            long nowDate;
            nowDate = sharedPref.getLong("ConfirmLabelEditorModileDateTime", 0 );
            if(nowDate == 0 )
            {}else
            {
                // 過去のデータが存在する場合
                Date pastDate = new Date(nowDate);
                Date nowNDate = new Date();
                // 1週間を超えた場合は送信するようにする。
                long days = nowNDate.getTime() - pastDate.getTime();
                if( days <= 7 * 1000 * 60 * 60 * 24 )
                {
                    return;
                }
            }

            // NOTIFY通知
            final String nfat = getString(R.string.PRINT_NOTIFICATONS);
            final int myID = 2;
            final String CHANNEL_ID = "iLabel_Channel_" + myID;

            NotificationChannel notificationChannel;
            Notification.Builder notification;
            notificationChannel = new NotificationChannel(CHANNEL_ID, nfat,
                    NotificationManager.IMPORTANCE_HIGH);
            notification = new Notification.Builder(getActivity().getApplicationContext());

            notification.setSmallIcon(R.mipmap.ic_launcher);
            notification.setContentText(getString(R.string.New_App_Release_Message));
            notification.setContentTitle(getString(R.string.New_App_Release_Title));
            notification.setStyle(new Notification.BigTextStyle().bigText(getString(R.string.New_App_Release_Message)));
            notification.setTicker("");

            notification.setAutoCancel(true);
            notification.setCategory(Notification.CATEGORY_PROGRESS);
            notification.setPriority(Notification.PRIORITY_DEFAULT);
            notification.setChannelId(CHANNEL_ID);

            String url = "https://play.google.com/store/apps/details?id=com.epson.labeleditormobile";
            if(TextUtils.equals( LanguageHelper.getEnglishName(), "Simplified-Chinese"))
            {
                url = "https://support.vendor.example/lemdl/";
            }else {
                url = "https://play.google.com/store/apps/details?id=com.epson.labeleditormobile";
            }
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            notification.setContentIntent(contentIntent);

            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationManager.notify(myID, notification.build());

            Date nowDate1 = new Date();
            sharedPref.edit().putLong("ConfirmLabelEditorModileDateTime", nowDate1.getTime()).commit();

            final Intent intent = new Intent(getActivity(), MyService.class);
            getActivity().startService(intent);

        }
    }

    public static class MyService extends Service {
        @Override
        public IBinder onBind(final Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(final Intent intent, final int flags, final int startId) {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    /**
     * Always posts with notification id 1 on one channel, so each call replaces the previous
     * notification instead of adding another. Creating a channel that already exists does not make
     * a second one. contentTitle overrides the app name title set just above. Tapping the
     * notification opens MainActivity.
     */
    private void sendNotification(String ticker, String contentTitle, String contentText) {
        // NOTIFY通知
        final String nfat = getString(R.string.PRINT_NOTIFICATONS);
        final int myID = 1;
        final String CHANNEL_ID = "iLabel_Channel_" + myID;

        NotificationChannel notificationChannel;
        Notification.Builder notification;
        notificationChannel = new NotificationChannel(CHANNEL_ID, nfat,
                NotificationManager.IMPORTANCE_HIGH);
        notification = new Notification.Builder(getActivity().getApplicationContext());

        notification.setSmallIcon(R.drawable.notification);
        notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        notification.setContentTitle(getString(R.string.app_name));
        notification.setContentText(contentText);
        notification.setTicker(ticker);
        notification.setContentTitle(contentTitle);

        notification.setCategory(Notification.CATEGORY_PROGRESS);
        notification.setPriority(Notification.PRIORITY_DEFAULT);
        notification.setChannelId(CHANNEL_ID);

        Intent notificationIntent = new Intent(getActivity(), MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        notification.setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        notificationManager.notify(myID, notification.build());
    }

    /**
     * Phase 1 installs a cancel handler that asks the printer to cancel. Phase 2 hides Cancel and
     * names the feed kind. Phase 4 closes the dialog and reports through TapeFeedEventListener
     * rather than PrintEventListener.
     */
    @Override
    public void onChangeTapeFeedOperationPhase(final LWPrint lwPrint, int phase) {
        if (phase == 1) {
            mButtonCancel.setVisibility(View.VISIBLE);
            mButtonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mButtonCancel.setVisibility(View.GONE);
                    mTextProgressTitle.setText(R.string.Canceling);
                    lwPrint.cancelPrint();
                }
            });
        } else if (phase == 2) {
            mButtonCancel.setVisibility(View.GONE);
            Operation operation = getOperation();
            if (operation == Operation.TapeFeed) {
                mTextProgressTitle.setText(R.string.Feeding);
            } else if (operation == Operation.TapeFeedAndCut) {
                mTextProgressTitle.setText(R.string.Feeding_and_cutting);
            }
        } else if (phase == 3) {
        } else if (phase == 4) {
            mPauseHandler.dismissDialog(PrintFragment.this);
            notifyTepeFeedCutComplete();
        }
    }

    /**
     * Shows the abort message with an empty tag and reports status (0, 0). It does not call
     * notifyPrintComplete, unlike the print abort.
     */
    @Override
    public void onAbortTapeFeedOperation(LWPrint lwPrint, int deviceStatus, int deviceError) {
        mPauseHandler.dismissDialog(PrintFragment.this);
        int messageId = Utils.getMessageId(Utils.StatusKind.TapeFeed, deviceStatus, deviceError, false);
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setMessage(messageId);
        alertDialog.setPositiveButton(android.R.string.ok);
        mPauseHandler.showDialog(getParentFragmentManager(), alertDialog, "");
        notifyChangeStatus(0, 0);
    }

    /**
     * Three cases. A busy status during a resume asks Resume or Stop. A busy status on a fresh
     * print resumes automatically after 1 s, but once a busy arrives 30 s or more after the first
     * one, the job is cancelled with a timeout dialog. Example: the first busy at t=0 is stored,
     * retries follow, and a busy at t=30 s cancels. Other statuses show a Resume/Stop message.
     */
    @Override
    public void onSuspendPrintOperation(LWPrint lwPrint, int deviceStatus, int deviceError) {
        mIsPrinting = false;

        if (deviceStatus == -1000) { // プリンタービジー
            if (mIsResume) {
                // 再開処理結果のビジーは再開ボタン付きのダイアログ
                AlertDialogFragment alertDialog = new AlertDialogFragment();
                alertDialog.setMessage(R.string.The_printer_is_busy_);
                alertDialog.setPositiveButton(R.string.RESUME);
                alertDialog.setNegativeButton(R.string.RESUME_STOP);
                alertDialog.setResultCallbackTargetTag(getTag());
                mPauseHandler.showDialog(getParentFragmentManager(), alertDialog, Dialog_ConfirmResumePrint_OtherUsing);
            } else {
                long nowTime = System.currentTimeMillis();
                // With no timer running, the difference is negative, so the first busy suspend
                // always takes the retry branch and stores its time.
                if (nowTime - mPreviousSuspendTime >= 30 * 1000) {
                    AlertDialogFragment alertDialog = new AlertDialogFragment();
                    alertDialog.setTitle(R.string.Timeout);
                    alertDialog.setMessage(R.string.The_printer_is_busy_);
                    alertDialog.setPositiveButton(android.R.string.ok);
                    mPauseHandler.showDialog(getParentFragmentManager(), alertDialog, Dialog_ErrorSuspendTimeout);
                    // The timeout path returns early, so it skips the status report and agent
                    // refresh at the end and reports (0, 0) itself.
                    mPauseHandler.dismissDialog(PrintFragment.this);
                    getTepraPrint().cancelPrint();
                    notifyChangeStatus(0, 0);
                    notifyPrintComplete();
                    return;
                } else {
                    // Only the first busy suspend sets the time; later ones keep it, so the 30
                    // seconds count from the first busy, not the latest.
                    if (mPreviousSuspendTime == Long.MAX_VALUE) {
                        mPreviousSuspendTime = nowTime;
                    }

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mIsPrinting = true;
                            getTepraPrint().resumeOfPrint();
                        }
                    }, 1000);
                }
            }

        } else {
            // Suspends that have a message also save history, because the user may stop the job. A
            // status with no message shows nothing, but the busy timer is still reset.
            int messageId = Utils.getMessageId(Utils.StatusKind.Print, deviceStatus, deviceError, true);
            if (messageId != 0) {
                AlertDialogFragment alertDialog = new AlertDialogFragment();
                alertDialog.setMessage(messageId);
                alertDialog.setPositiveButton(R.string.RESUME);
                alertDialog.setNegativeButton(R.string.RESUME_STOP);
                alertDialog.setResultCallbackTargetTag(getTag());
                mPauseHandler.showDialog(getParentFragmentManager(), alertDialog, Dialog_ConfirmResumePrint);
                savePrintHistory();

                if (!mIsActive) {
                    sendNotification("", getString(messageId), "");
                }

            }
            mPreviousSuspendTime = Long.MAX_VALUE;
        }

        // Every path except the timeout reports the suspend status to the listener and asks the
        // agent to fetch fresh status.
        notifyChangeStatus(deviceStatus, deviceError);
        mStatusAgent.fetchPrinterStatus();
    }

    @Override
    public void onAlertDialogResult(AlertDialogFragment alertDialogFragment, int which) {
        // Dispatches only by the tag that the dialog was shown with. A tag matching none of the
        // branches gets no action.
        String tag = alertDialogFragment.getTag();
        if (TextUtils.equals(tag, Dialog_ConfirmTapeWidth)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Prints straight away after confirmation; the status checks are not repeated.
                List<TapeRenderer> rendererList = getRendererListForPrint();
                performPrint(rendererList);
                mStatusAgent.fetchPrinterStatus();
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                mPauseHandler.dismissDialog(this);
                notifyPrintComplete();
            }
        } else if (TextUtils.equals(tag, Dialog_ConfirmTapeWidth_Resume)) {
            // The job is still suspended on the printer, so OK resumes it and Cancel cancels it
            // before closing the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                getTepraPrint().resumeOfPrint();
                mStatusAgent.fetchPrinterStatus();
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                getTepraPrint().cancelPrint();
                mPauseHandler.dismissDialog(this);
                notifyPrintComplete();
            }
        } else if (TextUtils.equals(tag, Dialog_ConfirmResumePrint)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // A resume goes through a new status fetch with isResume true, so the width checks
                // repeat while the device error check is skipped.
                startPrintResume();
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                getTepraPrint().cancelPrint();
                mPauseHandler.dismissDialog(this);
                notifyPrintComplete();
            }
        } else if (TextUtils.equals(tag, Dialog_ConfirmDieCutLabel)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                List<TapeRenderer> rendererList = getRendererListForPrint();
                performPrint(rendererList);
                mStatusAgent.fetchPrinterStatus();
            } else {
                mPauseHandler.dismissDialog(this);
                notifyPrintComplete();
            }
        } else if (TextUtils.equals(tag, Dialog_ErrorPrintAborted)) {
            mPauseHandler.dismissDialog(this);
            notifyPrintComplete();
        } else if (TextUtils.equals(tag, Dialog_ErrorSuspendTimeout)) {
            mPauseHandler.dismissDialog(this);
            notifyPrintComplete();
        } else if (TextUtils.equals(tag, Dialog_ConfirmResumePrint_OtherUsing)) {
            // Unlike the plain resume dialog, stopping here also reports status (0, 0) before
            // completion.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                startPrintResume();
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                getTepraPrint().cancelPrint();
                mPauseHandler.dismissDialog(this);
                notifyChangeStatus(0, 0);
                notifyPrintComplete();
            }
        } else if (TextUtils.equals(tag, Dialog_ErrorBigrollDieCut)) {
            // After closing, opens the app that Utils.showRecommendedApp picks for this die-cut
            // case.
            mPauseHandler.dismissDialog(this);
            notifyPrintComplete();
            Utils.showRecommendedApp(getActivity());
        } else if (TextUtils.equals(tag, Dialog_ErrorDicut36mm)) {
            mPauseHandler.dismissDialog(this);
            notifyPrintComplete();
        }
    }

    /**
     * The flag is cleared before saving, so one fragment writes history at most once, even when a
     * suspend with a message and phase 4 both call this. The entry holds the history page set (all
     * pages for the public print entry points) and the catalog, mix-length, CSV and PDF flags from
     * the tape.
     */
    private void savePrintHistory() {
        if (mShouldSaveHistory) {
            mShouldSaveHistory = false;
            TapeInfo tapeInfo = getTapeInfo();
            List<TapeRenderer> renderersForHistory = getRendererListForHistory();
            TapeInfo history = new TapeInfo(renderersForHistory, 0, tapeInfo.getCatalogCategory(), tapeInfo.getCatalogFileName(), tapeInfo.isMixLength(), tapeInfo.isCSV(),tapeInfo.isPdfLabel());
            mFileManager.saveToFile(FileManager.FileType.History, history);
        }
    }

    /**
     * Reads back tape data that onSaveInstanceState moved to a file. When the key is missing from
     * the arguments, the file is loaded into the bundle. When the key is present, this is a first
     * start, and any leftover file is deleted so getTapeInfo cannot read stale data later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] names = {
                TapeInfoKey,
        };

        Bundle args = getArguments();
        for (String name : names) {
            String path = getClass().getName() + "_" + name + ".dat";
            if (!args.containsKey(name)) {
                Serializable data = Utils.loadSerializable(getActivity(), path);
                if (data != null) {
                    args.putSerializable(name, data);
                }
            } else {
                // 正常時起動時には、aplicationContextを利用したファイルが必要ない
                Utils.deleteSerializable(getActivity(), path);
            }
        }
    }

    /**
     * Moves the tape data out of the arguments into a private file named from the class name and
     * key, so the saved arguments carry no TapeInfo. This instance still has it in
     * mTransientTapeInfo. A recreated fragment loads it back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        String[] names = {
                TapeInfoKey,
        };

        Bundle args = getArguments();
        for (String name : names) {
            Serializable data = args.getSerializable(name);
            if (data != null) {
                // クラス名 + キー名で作成
                String path = getClass().getName() + "_" + name + ".dat";
                Utils.saveSeriarizable(getActivity(), data, path);
                args.remove(name);
            }
        }

        super.onSaveInstanceState(outState);
    }
}
