/*
 * Runs label printing as a bound Android service: clients get the IPrintService binder from onBind
 * and use it to discover printers, query status, feed or cut tape, and start, resume or cancel a
 * print job on one shared LWPrintForApp. A job runs on an AsyncTask that hands a PrintCanvas to
 * the library, which calls the canvas for page count, sizes and drawing, and calls this service's
 * LWPrintCallback methods for phase changes, suspensions and aborts; each event is relayed to the
 * registered remote callback lists. Timer starts and stops are posted as messages to one handler
 * so they are applied in order, and three java.util.Timer watchdogs track the page being printed,
 * a wait for another user, and a delayed switch to background mode. Status-bar notifications
 * appear only after that switch has set mBackground, and mPrintState, updated by every
 * notification command, tells the background task whether a job is in progress.
 */
package com.epson.ilabel.printer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import androidx.core.app.NotificationCompat;
import android.util.Log;
import android.util.SparseIntArray;

import com.epson.ilabel.R;
import com.epson.ilabel.utility.LogUtils;
import com.epson.ilabel.utility.PrinterInformationHelper;
import com.epson.lwprint.sdk.LWPrint;
import com.epson.lwprint.sdk.LWPrintCallback;
import com.epson.lwprint.sdk.LWPrintDiscoverConnectionType;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinter;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinterCallback;
import com.epson.lwprint.sdk.LWPrintDraw;
import com.epson.lwprint.sdk.LWPrintForApp;
import com.epson.lwprint.sdk.LWPrintProductInformation;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 印刷処理をサービスとして動作させるクラス
 */
public class PrintService extends Service implements LWPrintCallback {

    // DiscoverCallback
    private final RemoteCallbackList<IPrinterDiscoverCallback> mDiscoverCallbackList = new RemoteCallbackList<IPrinterDiscoverCallback>();
    // PrintServiceCallback
    private final RemoteCallbackList<IPrintServiceCallback> mServiceCallbackList = new RemoteCallbackList<IPrintServiceCallback>();
    // PrintFeedCallback
    private final RemoteCallbackList<IPrintFeedCallback> mFeedCallbackList = new RemoteCallbackList<IPrintFeedCallback>();

    // CMD_TIMER
    private static final String CMD_TIMER = "TIMER";
    // CMD_NOTIFICATION
    private static final String CMD_NOTIFICATION = "NOTIFICATION";
    // CMD_BACKGROUND
    private static final String CMD_BACKGROUND = "BACKGROUND";
    // CMD_TICKER
    private static final String CMD_TICKER = "TICKER";
    // CMD_TITLE
    private static final String CMD_TITLE = "TITLE";
    // CMD_TEXT
    private static final String CMD_TEXT = "TEXT";
    // PrintPageWatchdogタイマーの開始
    private static final int PRINTPAGE_WATCHDOG_START = 0;
    // PrintPageWatchdogタイマーの停止
    private static final int PRINTPAGE_WATCHDOG_STOP = 1;
    // PrintPageWatchdogタイマーの間隔(mSec)
    private static final int PRINTPAGE_WATCHDOG_INTERVAL = 100;
    // OtherUsingWatchdogタイマーの開始
    private static final int OTHERUSING_WATCHDOG_START = 2;
    // OtherUsingWatchdogタイマーの停止
    private static final int OTHERUSING_WATCHDOG_STOP = 3;
    // OtherUsingWatchdogタイマーの間隔(mSec)
    private static final int OTHERUSING_WATCHDOG_INTERVAL = 1000;
    // OtherUsingWatchdogタイマの時間超過(mSec)
    private static final int OTHERUSING_LIMIT = 30000;
    // バックグランドタイマーの開始
    private static final int BACKGROUND_TIMER_START = 4;
    // バックグランドタイマーの停止
    private static final int BACKGROUND_TIMER_STOP = 5;
    // バックグランドタイマーの間隔
    private static final int BACKGROUND_TIMER_INTERVAL = 1000;
    // ステータスの取得タイムアウト設定
    private static final int GETSTATUS_TIMEOUT_INTERVAL = 1000;
    // プリンタタイプ
    private static final String PRINTER_TYPE = "_pdl-datastream._tcp.local.";
    // プリンタから発行されるコールバックパターン : 開始
    private static final int CTYPE_STARTPRINT = 0; // onStartPrint()
    /**
     * Each CTYPE value selects the IPrintServiceCallback method that PrintServiceCallback calls
     * and fixes what it expects in params: ABORTPRINT takes error status, device status and a
     * PrintAbortParameter, and SUSPENDPRINT takes the two statuses only.
     */
    private static final int CTYPE_ABORTPRINT = 6; // onAbortPrint()
    private static final int CTYPE_SUSPENDPRINT = 7; // onSuspendPrint()
    // コールバックパターン : 新規に呼び出し
    private static final int CTYPE_BEGINPAGE = 1; // onBeginPage()
    /**
     * DRAWCONTENTS expects a PrintDrawParameter and PRINTINGPAGE a boxed Integer page number as
     * params[0]; BEGINPAGE expects a PrintPageParameter, while BEGINPROCESS and PRINTEND take no
     * arguments.
     */
    private static final int CTYPE_DRAWCONTENTS = 2; // onDrawContents()
    private static final int CTYPE_BEGINPROCESS = 3; // onBeginProcess()
    private static final int CTYPE_PRINTINGPAGE = 4; // onPrintingPage()
    private static final int CTYPE_PRINTEND = 5; // onPrintEnd()

    // 印刷状態
    private static final int STATE_INITIALIZE = 0;
    /**
     * These values serve three roles: PrintCanvas.state, mPrintState, and the command read by
     * NotificationHandler, which acts only on BEGIN_JOB, PRINT_COMPLETE and PRINT_ABORT; the other
     * states still go through sendNotificationCommand, where their only effect is to update
     * mPrintState.
     */
    private static final int STATE_BEGIN_JOB = 1;
    private static final int STATE_BEGIN_PAGE = 2;
    private static final int STATE_DRAW_CONTENT = 3;
    private static final int STATE_END_PAGE = 4;
    private static final int STATE_END_JOB = 5;
    /**
     * Together with INITIALIZE, PRINT_COMPLETE and PRINT_ABORT are the states BackgroundTimer
     * treats as no job in progress.
     */
    private static final int STATE_PRINT_COMPLETE = 6;
    private static final int STATE_PRINT_ABORT = 7;
    
    /**
     * Parameter lists InitNotification uses to look up setForeground(boolean),
     * startForeground(int, Notification) and stopForeground(boolean) by reflection.
     */
    private static final Class<?>[] mSetForegroundSignature = new Class[] {
        boolean.class};
    private static final Class<?>[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[] {
        boolean.class};
    
    /**
     * Used only on the setForeground fallback path, to post and cancel the notification by hand;
     * showNotification fetches its own manager.
     */
    private NotificationManager mNotificationManager;
    /**
     * Filled once by InitNotification; when the startForeground/stopForeground pair is null,
     * startForegroundCompat and stopForegroundCompat take the setForeground path instead.
     */
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    
    // プリンタに発行するパラメータ
    private PrintParameter _printParam;
    // 設定されたプリンタ
    private  PrinterInformation _printPrinter;
    
    /**
     * Set only by the two status queries, yet GetPrintableSize and
     * PrintCanvas.getContentHeightForPage read it for the model number, so a status query for the
     * target printer has to come before those; doPrint keeps its printer in _printPrinter instead.
     */
    private PrinterInformation _printer;
    // プリンタライブラリ
    private LWPrintForApp mPrint = null;

    // PrtinCanvas
    private PrintCanvas mPrintCanvas = null;

    // プリンタ検出クラス
    LWPrintDiscoverPrinter  mDiscoverPrinter =  null;
    
    // 設定されたプリンタのステータス
    private PrinterStatus _status    = null;
    // 印刷中のページ
    private int     mNowPrintPage     = 0;
    // 他ユーザー使用中の待ち開始時刻
    private long    mOtherUsingTime   = 0;

    // 印刷中監視タイマー
    private Timer            mPrintPageTimer     = null;
    /**
     * Each watchdog keeps its Timer and task together; a non-null Timer means it is running, and
     * its start method does nothing while it is set, so a duplicate start command cannot schedule
     * a second task.
     */
    private TimerTask        mPrintPageTimerTask = null;
    
    // 他ユーザー監視タイマー
    private Timer            mOtherUsingTimer     = null;
    private TimerTask        mOtherUsingTimerTask = null;
    
    // バックグランドタイマ
    private Timer            mBackgroundTimer     = null;
    /**
     * A non-null task marks a pending one-shot background switch; executeBackground checks it to
     * decide whether to send a stop before the new start.
     */
    private BackgroundTimer  mBackgroundTimerTask = null;
    
    /**
     * Both handlers use the no-argument constructor, so messages run on the looper of the thread
     * that constructs the service; routing every timer start and stop through mTimerHandler
     * applies them one at a time in the order sent, whichever thread sent them.
     */
    private Handler            mNotificationHandler = new NotificationHandler(this);
    private Handler            mTimerHandler = new TimerHandler(this);
    
    /**
     * Notification id shared by startForegroundCompat, stopForegroundCompat and notify; doPrint
     * replaces the initial 1 with the R.string.app_name value, so the completion or abort notice
     * takes the place of the in-progress one.
     */
    int mNotificationId = 1;
    /**
     * Argument arrays reused on every reflective call; each compat method fills them just before
     * invokeMethod.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    
    // バインドに来たときインテントを記憶
    private Intent mIntent = null;
    // バックグランドで動作するか？
    private boolean mBackground = false;
    // 印刷状態
    private int mPrintState = STATE_INITIALIZE;

    /**
     * Single binder instance handed out by every onBind; its methods share mPrint, _printer and
     * _status with the library callbacks and with the timer tasks, which run on their own Timer
     * threads.
     */
    private IPrintService.Stub MySerciceIf = new  IPrintService.Stub(){
        /**
         * プリンタ検出の開始
        */
        public void startDiscover() throws RemoteException {
            Log.d("PrintService", "startDiscover !");
            // Discovery starts only when no discoverer exists; a second startDiscover is ignored
            // until stopDiscover clears mDiscoverPrinter, so the type, filter and callback from
            // the first call stay in effect.
            if ( mDiscoverPrinter == null ) {

                List<String>            listType = new ArrayList<String>();
                
                // PRINTER_TYPE is a DNS-SD service type; ConnectionTypeAll asks the library to
                // cover every connection type it supports.
                listType.add(PRINTER_TYPE);
                EnumSet<LWPrintDiscoverConnectionType>   flag = EnumSet.of(LWPrintDiscoverConnectionType.ConnectionTypeAll);
                // Arrays.asList is copied into an ArrayList so the filter handed to the library is
                // an ordinary resizable list holding the listed model names.
                List<String>      listFilter = new ArrayList<>(Arrays.asList(
                    new String[]{"(EPSON LW-1000P)", "LW-600P",
                                 "(EPSON LW-PX800)", "LW-PX400",
                                 "LW-C410", "LW-Z710",
                                 "(EPSON OK1000P)", "OK600P"}));

                mDiscoverPrinter = new LWPrintDiscoverPrinter( listType, listFilter, flag);
                // The callback is attached before startDiscover so printers reported right after
                // the start already reach mDiscoverCallbackList.
                mDiscoverPrinter.setCallback(new DiscoverCallback());
                mDiscoverPrinter.startDiscover( PrintService.this.getApplicationContext() );
            }
        }
    
        /**
         * プリンタ検出の停止
        */
        public void stopDiscover() throws RemoteException {
            Log.d("PrintService", "stopDiscover !");
            // Stopping clears the field so the next startDiscover builds a fresh discoverer; with
            // none running the call does nothing.
            if ( mDiscoverPrinter != null ) {
                mDiscoverPrinter.stopDiscover();
                mDiscoverPrinter = null;
            }
        }
        
    
        /**
         * プリンタの詳細な状態を取得する。
         * @param PrinterInformation
         *                　設定して取得するプリンタ。<br>
         * @return PrinterStatus
         *                　取得した詳細な状態。<br>
         */
        public PrinterStatus GetPrinterStatus(final PrinterInformation printer) throws RemoteException{
            // Blocks the caller until a worker thread finishes: the worker builds its own LWPrint
            // for the given printer, fetches the raw status map and stores a PrinterStatus in
            // _status, which is then returned. _status is reset first, so a null or empty map, an
            // ER value of -0x10 or any exception returns null.
            Log.d("PrintService", "GetPrinterStatus()");
            // 設定されたプリンタ
            _printer = printer;
            // プリンタのステータス
            _status    = null;
            
            // ここでプリンタと通信
            Thread th = new Thread(new Runnable() {
                public void run() {
                    try {
                        
                        
                        // A separate LWPrint instance is used, so the query leaves the printer set
                        // on the shared mPrint untouched.
                        LWPrint     prtStatus = new LWPrint( getApplicationContext() );
                        prtStatus.setPrinterInformation( _printer.GetPrinterMap());
						
						// プリンタステータスを取得
                        Map<String,Integer> sts = prtStatus.fetchPrinterStatus();
                        if ( sts != null ) {
                            if ( sts.size() > 0 ) {
                                int errStatusVal = 0;
                                // ER defaults to 0 when absent, so a map without it is still
                                // turned into a PrinterStatus.
                                if ( sts.containsKey("ER") == true) {
                                    errStatusVal = sts.get("ER");
                                } else {
                                    Log.d("PrintService", "ER is Nothing!");
                                }
                                // 通信できれば？
                                if (errStatusVal != -0x10) {
                                    // ST is read without a check; if it is missing, unboxing the
                                    // null throws, the catch below logs it and the call returns
                                    // null.
                                    int stUserVal   = sts.get("ST");

                                    // プリンタステータスオブジェクト生成
                                    _status  = new PrinterStatus( errStatusVal, stUserVal
                                                                ,prtStatus.getTapeKindFromStatus(sts)
                                                                ,prtStatus.getTapeWidthFromStatus(sts));
                                }
                            }
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });

            try{
                th.start();
                // join has no time limit here, so this call lasts as long as fetchPrinterStatus
                // does.
                th.join();
            } catch (Exception ee) {
                Log.e("PrintService", ee.getMessage());
            }
            return _status;
        }

        /**
         * プリンタの詳細な状態を取得する。
         * @param PrinterInformation
         *                　設定して取得するプリンタ。<br>
         * @param timeout
         *                  ステータスの取得timeout。<br>
         * @return PrinterStatus
         *                　取得した詳細な状態。<br>
         */
        public PrinterStatus GetPrinterStatusWithTimeout(final PrinterInformation printer, final int timeout) throws RemoteException{
            Log.d("PrintService", "GetPrinterStatusWithTimeout: timeot=" + timeout);
            // Timeouts below GETSTATUS_TIMEOUT_INTERVAL are raised to it: a request of 300 waits
            // up to 1000 ms, one of 5000 waits up to 5000 ms.
            int t = timeout;
            // The worker writes into this per-call array rather than _status, so a worker that
            // finishes after its caller stopped waiting cannot overwrite the result of a later
            // call.
            final PrinterStatus[] result = new PrinterStatus[1];
            if (t < GETSTATUS_TIMEOUT_INTERVAL) {
                t = GETSTATUS_TIMEOUT_INTERVAL;
            }
            // 設定されたプリンタ
            _printer = printer;
            // プリンタのステータス
            _status    = null;
            
            // ここでプリンタと通信
            Thread th = new Thread(new Runnable() {
                public void run() {
                    try {
                        
                        
                        LWPrint     prtStatus = new LWPrint( getApplicationContext() );
                        prtStatus.setPrinterInformation( _printer.GetPrinterMap());

						// プリンタステータスを取得
                        Map<String,Integer> sts = prtStatus.fetchPrinterStatus();
                        if ( sts != null ) {
                            if ( sts.size() > 0 ) {
                                int errStatusVal = 0;
                                if ( sts.containsKey("ER") == true) {
                                    errStatusVal = sts.get("ER");
                                } else {
                                    Log.d("PrintService", "ER is Nothing!");
                                }
                                // 通信できれば？
                                if (errStatusVal != -0x10) {
                                    int stUserVal   = sts.get("ST");

                                    // プリンタのステータスオブジェクト生成
                                    result[0]  = new PrinterStatus( errStatusVal, stUserVal
                                            ,prtStatus.getTapeKindFromStatus(sts)
                                            ,prtStatus.getTapeWidthFromStatus(sts));
                                }
                            }
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });

            try{
                th.start();
                // join(t) returns after t ms even if the fetch is still running. This call then
                // returns whatever this call's worker has stored at that moment, usually null.
                th.join(t);
            } catch (Exception ee) {
                Log.e("PrintService", ee.getMessage());
            }
            // _status is refreshed only after the wait, so it holds null when the worker did not
            // finish in time.
            _status = result[0];
            return result[0];
        }

        /**
         * プリンタの解像度を取得する。
         * @param PrinterInformation
         *             設定して取得するプリンタ。<br>
         * @return int
         *             取得した解像度。<br>
         */
        public int GetResolution(final PrinterInformation printer) throws RemoteException{
            Log.d("PrintService", "GetResolution");
            // Sets the printer on the shared mPrint, replacing whatever printer it held; feed, cut
            // and print each set their own printer again before acting.
            mPrint.setPrinterInformation( printer.GetPrinterMap());
            return mPrint.getResolution();
        }

        /**
         * printable領域のサイズを取得する。
         * @param TapeWidth
         *             テープ幅。mm<br>
         * @param resolution
         *             解像度。dpi<br>
         * @return float
         *             取得したprintable領域のサイズ。mm<br>
         */
        public float GetPrintableSize(final int tapeWidth, final int resolution) 
                throws RemoteException{
            Log.d("PrintService", "GetPrintableSize");
            // The model number comes from mPrint and _printer, the printer of the last status
            // query, not from a parameter of this call.
            final int modelNumber
                    = PrinterInformationHelper.GetModelNumber(mPrint, _printer);
            return LWPrintProductInformation.getPrintableSize(tapeWidth, resolution, modelNumber);
        }

        /**
         * テープフィードを行う。
         * @param PrinterInformation
         *             設定して取得するプリンタ。<br>
         */
        public void doTapeFeed(final PrinterInformation     printer) throws RemoteException{
            Log.d("PrintService", "doTapeFeed()");
            // Failures are only logged; feed progress and errors reach clients through the
            // IPrintFeedCallback list via onChangeTapeFeedOperationPhase and
            // onAbortTapeFeedOperation.
            try {
                // プリンタを設定
                mPrint.setPrinterInformation( printer.GetPrinterMap());
                mPrint.doTapeFeed(0); // フィード

            } catch(Exception ee) {
                Log.e("PrintService", ee.getMessage());
            }
        }

        /**
         * テープカットを行う。
         * @param PrinterInformation
         *             設定して取得するプリンタ。<br>
         */
        public void doTapeCut(final PrinterInformation     printer) throws RemoteException{
            Log.d("PrintService", "doTapeCut()");
            try {
                // プリンタを設定
                mPrint.setPrinterInformation( printer.GetPrinterMap());
                // Same flow as doTapeFeed, differing only in the argument passed to the library.
                mPrint.doTapeFeed(-1);   // テープカット

            } catch(Exception ee) {
                Log.e("PrintService", ee.getMessage());
            }
        }
        
        /**
         * 印刷処理を開始する。
         * @param PrinterInformation
         *             設定して取得するプリンタ。<br>
         * @param PrintParameter
         *             印刷パラメータ。<br>
         * @throws RemoteException 
         */
        public void doPrint(final PrinterInformation printer
                           ,final PrintParameter     param) throws RemoteException{
            // A job starts only when the reused canvas is idle, in INITIALIZE or in END_JOB after
            // a finished job; in any other state the request is dropped without notice. Printer
            // and parameters go into fields because the AsyncTask reads them after this method has
            // returned.
            Log.d("PrintService", "doPrint");
            // 印刷用キャンバスを準備する
            if (mPrintCanvas == null) {
                // One canvas serves every job, so its page width and margin tables and its state
                // carry over from the previous job.
                mPrintCanvas = new PrintCanvas();
            }

            // すでに印刷中か確認する
            if (mPrintCanvas.getState() == STATE_INITIALIZE ||
                mPrintCanvas.getState() == STATE_END_JOB) {

                _printPrinter = printer;
                _printParam   = param;


                Log.d(getClass().getSimpleName(), " param.Copies="         + _printParam.getCopies());
                Log.d(getClass().getSimpleName(), " param.TapeCut="        + _printParam.isTapecut());
                Log.d(getClass().getSimpleName(), " param.HalfCut="        + _printParam.isHarfcut());

                Log.d(getClass().getSimpleName(), " param.PrintSpeed="     + _printParam.isSpeedSlow());
                Log.d(getClass().getSimpleName(), " param.Density="        + _printParam.getDensity());
                Log.d(getClass().getSimpleName(), " param.TapeWidth="      + _printParam.getTapeWidth());

                // プリンタへ印刷を行う別スレットを準備する
                new AsyncTask<Object, Object, Object>() {
                    // Runs on an AsyncTask worker thread, so doPrint returns to its caller as soon
                    // as the task is queued.
                    protected Object doInBackground(Object... params) {

                        //-------------------------------//
                        // 印刷スレット
                        //-------------------------------//

                        // プリンタ情報を設定
                        mPrint.setPrinterInformation(_printPrinter.GetPrinterMap());
                        int tapeWidth = _printParam.getTapeWidth();
                        // The library cut setting is 0 when isTapecut is true and 2 otherwise.
                        int _tapeCut = 0;

                        if (_printParam.isTapecut()) {
                            // テープカット
                            _tapeCut = 0;
                        } else {
                            // テープカットしない
                            _tapeCut = 2;
                        }

                        //-------------------------//
                        // 印刷パラメータを設定
                        //-------------------------//
                        Map<String, Object> printSetting = new HashMap<String, Object>();
                        printSetting.put("ParameterKeyCopies",    _printParam.getCopies());
                        printSetting.put("ParameterKeyTapeCut",   _tapeCut);
                        printSetting.put("ParameterKeyHalfCut",   _printParam.isHarfcut());


                        // Values go in as PrintParameter returns them, so HalfCut and PrintSpeed
                        // are the booleans from isHarfcut and isSpeedSlow.
                        printSetting.put("ParameterKeyPrintSpeed", _printParam.isSpeedSlow());
                        printSetting.put("ParameterKeyDensity",    _printParam.getDensity());
                        printSetting.put("ParameterKeyTapeWidth",  tapeWidth);

                        // すでに印刷中の場合、印刷がおわるまで印刷待ちにする
                        printSetting.put("ParameterKeyOtherUsingWaitingRequired", true);

                        // Tape width and resolution must be on the canvas before printing, because
                        // getContentHeightForPage computes the printable height from them.
                        mPrintCanvas.setTapeWidth(     tapeWidth);
                        mPrintCanvas.setResolution(    mPrint.getResolution());
                        mPrintCanvas.setPageMax(       _printParam.getTotalpages());

                        // Per-job counters are reset: mNowPrintPage so the first page the watchdog
                        // sees is reported, and mOtherUsingTime so a new in-use suspension starts
                        // a fresh 30-second wait.
                        mNotificationId = R.string.app_name;
                        mNowPrintPage  = 0;
                        mOtherUsingTime = 0;
                        try {
                            // An exception from the library ends the task with only a log entry;
                            // no callback or notification reports it.
                            mPrint.doPrint(mPrintCanvas, printSetting);
                        } catch ( Exception ee ) {
                            Log.e("PrintService", ee.getMessage());
                        }

                        return null;
                    }

                }.execute();
            }
        }

        /**
         * 印刷を再開する
         */
        public void resumeOfPrint() throws RemoteException {
            Log.d("PrintService", "resumeOfPrint");
            // The page watchdog was stopped by the suspend, so its restart is requested before the
            // library resumes.
            sendTimerCommand(PRINTPAGE_WATCHDOG_START);
            mPrint.resumeOfPrint();
        }

        /**
         * 印刷をキャンセルする
         */
        public void cancelPrint() throws RemoteException {
            // Cancelling does not change mPrintState itself; only notification commands do, so the
            // state stays where the last one left it.
            Log.d("PrintService", "cancelPrint");
            // 印刷監視タイマーを停止
            sendTimerCommand(PRINTPAGE_WATCHDOG_STOP);
            // 印刷をキャンセル
            mPrint.cancelPrint();
            // バックグランド通知を停止
            clearNotification();
        }

        /**
         * バックグランド動作を設定する
         */
        public void executeBackground(boolean flag) throws RemoteException {
            // A pending switch is cancelled first so the new flag restarts the one-second delay:
            // calling with true and then false within that second ends with mBackground false and
            // no notification, because the true request never runs.
            Log.d("PrintService", "executeBackground: flag=" + flag);
            if (null != mBackgroundTimerTask) {
                // バックグランドタイマを停止
                sendBackgroundTimerCommand(BACKGROUND_TIMER_STOP, flag);
            }
            sendBackgroundTimerCommand(BACKGROUND_TIMER_START, flag);
        }

        /**
         * 印刷の進行率を返す
         */
        public float getPrintingProgress() {
            Log.d("PrintService", "getPrintingProgress");
            // Delegates to the shared mPrint, so it reports on whatever job that instance is
            // running.
            float f = mPrint.getProgressOfPrint();
            return f;
        }

        public void registerDiscoverCallback(IPrinterDiscoverCallback callback) throws RemoteException {
            Log.d("PrintService", "registerDiscoverCallback");
            // RemoteCallbackList tracks each client binder and drops a callback when its process
            // dies, so unregistering is only needed when a live client stops listening.
            mDiscoverCallbackList.register(callback);
        }

        public void unregisterDiscoverCallback(IPrinterDiscoverCallback callback) throws RemoteException {
            Log.d("PrintService", "unregisterDiscoverCallback");
            mDiscoverCallbackList.unregister(callback);
        }

        public void registerServiceCallback(IPrintServiceCallback callback) throws RemoteException {
            Log.d("PrintService", "registerServiceCallback");
            Log.d("PrintService", " callback =" + ((callback == null) ? "(null)" : callback.toString()));
            mServiceCallbackList.register(callback);
        }

        public void unregisterServiceCallback(IPrintServiceCallback callback) throws RemoteException {
            Log.d("PrintService", "unregisterServiceCallback");
            Log.d("PrintService", " callback =" + ((callback == null) ? "(null)" : callback.toString()));
            mServiceCallbackList.unregister(callback);
        }

        public void registerFeedCallback(IPrintFeedCallback callback) throws RemoteException {
            Log.d("PrintService", "registerPrintCallback");
            Log.d("PrintService", " callback =" + ((callback == null) ? "(null)" : callback.toString()));
            mFeedCallbackList.register(callback);
        }

        public void unregisterFeedCallback(IPrintFeedCallback callback) throws RemoteException {
            Log.d("PrintService", "unregisterPrintCallback");
            Log.d("PrintService", " callback =" + ((callback == null) ? "(null)" : callback.toString()));
            mFeedCallbackList.unregister(callback);
        }
    };

    /**
     * 通知ハンドラー用コマンド送信
     */
    private void sendNotificationCommand(final int cmd, final int page){
        // Updates mPrintState on the calling thread before posting, so checks such as the
        // end-phase test in onChangePrintOperationPhase see the new state while the message is
        // still queued.
        Log.d(getClass().getSimpleName(), "sendNotificationCommand");
        setPrintState(cmd);
        Message msg = new Message();
        Bundle data = msg.getData();
        data.putInt(CMD_NOTIFICATION, cmd);
        data.putInt("PAGE", page);
        msg.setData(data);
        mNotificationHandler.sendMessage(msg);
    }

    /**
     * 通知ハンドラー用コマンド送信
     */
    private void sendNotificationCommand(final int cmd, final PrintAbortParameter message){
        // Abort variant: the three texts travel in the bundle because NotificationHandler handles
        // the message later and reads them from there.
        Log.d(getClass().getSimpleName(), "sendNotificationCommand");
        setPrintState(cmd);
        Message msg = new Message();
        Bundle data = msg.getData();
        data.putInt(CMD_NOTIFICATION, cmd);
        data.putString(CMD_TICKER, message.getTickerMessage());
        data.putString(CMD_TITLE,  message.getTitleMessage());
        data.putString(CMD_TEXT,   message.getTextMessage());
        msg.setData(data);
        mNotificationHandler.sendMessage(msg);
    }

    /**
     * 通知ハンドラー用コマンド送信
     */
    private void sendNotificationCommand(final int cmd){
        // Commands without a page number send 0.
        sendNotificationCommand(cmd, 0);
    }

    /**
     * タイマハンドラー用コマンド送信
     */
    private void sendTimerCommand(final int cmd) {
        // Timer commands are queued instead of run directly so that starts and stops from library,
        // timer and binder threads take effect in sending order on the handler's thread.
        Log.d(getClass().getSimpleName(), "sendTimerCommand: cmd=" + cmd);
        Message msg = new Message();
        Bundle data = msg.getData();
        data.putInt(CMD_TIMER, cmd);
        msg.setData(data);
        mTimerHandler.sendMessage(msg);
    }

    /**
     * タイマハンドラー用コマンド送信
     */
    private void sendBackgroundTimerCommand(final int cmd, final boolean background) {
        // The background flag rides in the bundle; TimerHandler reads it only for
        // BACKGROUND_TIMER_START.
        Log.d(getClass().getSimpleName(), "sendTimerCommand: cmd=" + cmd + " background=" + background);
        Message msg = new Message();
        Bundle data = msg.getData();
        data.putInt(CMD_TIMER, cmd);
        data.putBoolean(CMD_BACKGROUND, background);
        msg.setData(data);
        mTimerHandler.sendMessage(msg);
    }

    /**
     * 印刷監視タイマーの開始
     * 印刷中のページを監視するタイマー
     */
    private void startPrintPageTimer(){
        // Polls from time zero every 100 ms on a new Timer thread; mNowPrintPage is reset so the
        // current page is reported again after a restart, e.g. when resumeOfPrint continues on
        // page 3, onPrintingPage(3) is sent once more.
        Log.d(getClass().getSimpleName(), "startPrintPageTimer");
        try {
            if (mPrintPageTimer == null) {
                mNowPrintPage  = 0;
                mPrintPageTimer     = new Timer();
                mPrintPageTimerTask = new PrintPageWatchdogTimer();
                mPrintPageTimer.schedule(mPrintPageTimerTask, 0, PRINTPAGE_WATCHDOG_INTERVAL);
            }
        } catch (Exception e){
            Log.e(getClass().getSimpleName(), "Timer error!", e);
        }
    }
    
    /**
     * 印刷監視タイマーの停止
     */
    private void stopPrintPageTimer(){
        // Cancelling lets a tick already running finish; the fields are cleared so the next start
        // builds a new Timer, since a cancelled Timer cannot schedule again.
        Log.d(getClass().getSimpleName(), "stopPrintPageTimer");
        try {
            if (mPrintPageTimer !=null) {
                mPrintPageTimer.cancel();
                mPrintPageTimer = null;
                mPrintPageTimerTask = null;
            }
        } catch (Exception e){
            Log.e(getClass().getSimpleName(), "Timer error!", e);
        }
    }

    /**
     * 他ユーザー監視タイマーの開始
     */
    private void startOtherUsingTimer(){
        // The wait is stamped when the handler processes the start command; the first check runs
        // one second later and then every second, each comparing against this stamp.
        Log.d(getClass().getSimpleName(), "startOtherUsingTimer");
        try {
            if (mOtherUsingTimer == null){
                mOtherUsingTime  = System.currentTimeMillis();
                mOtherUsingTimer     = new Timer();
                mOtherUsingTimerTask = new OtherUsingWatchdogTimer();
                mOtherUsingTimer.schedule(mOtherUsingTimerTask, OTHERUSING_WATCHDOG_INTERVAL, OTHERUSING_WATCHDOG_INTERVAL);
            }
        } catch (Exception e){
            Log.e(getClass().getSimpleName(), "Timer error!", e);
        }
    }

    /**
     * 他ユーザー監視の停止
     */
    private void stopOtherUsingTimer() {
        Log.d(getClass().getSimpleName(), "stopPrintPageTimer");
        try {
            if (mOtherUsingTimer !=null) {
                mOtherUsingTimer.cancel();
                mOtherUsingTimer = null;
                mOtherUsingTimerTask = null;
                // Returning mOtherUsingTime to 0 is what onSuspendPrintOperation and
                // onChangePrintOperationPhase read as no wait in progress.
                mOtherUsingTime = 0;
            }
        } catch (Exception e){
            Log.e(getClass().getSimpleName(), "Timer error!", e);
        }
    }

    /**
     * バックグランドタイマーの開始
     */
    private void startBackgroundTimer(final boolean backgroung){
        // A one-shot task fires once after BACKGROUND_TIMER_INTERVAL; if one is already pending,
        // only its flag changes and its original delay is kept.
        Log.d(getClass().getSimpleName(), "startBackgroundTimer: background=" + backgroung);
        try {
            if (mBackgroundTimerTask == null){
                mBackgroundTimer     = new Timer();
                mBackgroundTimerTask = new BackgroundTimer();
                mBackgroundTimerTask.setBackground(backgroung);
                mBackgroundTimer.schedule(mBackgroundTimerTask, BACKGROUND_TIMER_INTERVAL);
            } else {
                mBackgroundTimerTask.setBackground(backgroung);
            }
        } catch (Exception e){
            Log.e(getClass().getSimpleName(), "Timer error!", e);
        }
    }

    /**
     * バックグラウンドタイマの停止
     */
    private void stopBackgroundTimer() {
        Log.d(getClass().getSimpleName(), "stopBackgroundTimer");
        try {
            if (mBackgroundTimer !=null) {
                mBackgroundTimer.cancel();
             }
              // Timer and task are cleared even when no Timer existed, so executeBackground sees
              // no pending switch afterwards.
              mBackgroundTimer = null;
            mBackgroundTimerTask = null;
        } catch (Exception e){
            Log.e(getClass().getSimpleName(), "Timer error!", e);
        }
    }
  
    @Override
    public void onCreate() {
        Log.d(getClass().getSimpleName(), "onCreate");
        super.onCreate();
        
        // The single LWPrintForApp is created here and reports print and feed events back to this
        // service; InitNotification below throws IllegalStateException, failing service creation,
        // when neither foreground API is found.
        mPrint  = new LWPrintForApp(getApplicationContext());
        mPrint.setCallback(this);
        
        // 通知オブジェクトの初期化
        InitNotification();
    }

    @Override
    public void onDestroy() {
        Log.d(getClass().getSimpleName(), "onDestroy");
        // Queued timer commands are removed first so a pending start cannot create a new Timer
        // after the stops below.
        mTimerHandler.removeCallbacksAndMessages(null);
        stopPrintPageTimer();
        stopOtherUsingTimer();
        stopBackgroundTimer();
        // Discovery still running for clients is stopped here as well.
        if (mDiscoverPrinter != null) {
            mDiscoverPrinter.stopDiscover();
            mDiscoverPrinter = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(getClass().getSimpleName(), "onBind=");
        Log.d(getClass().getSimpleName(), " intent =" + ((intent == null) ? "(null)" : intent.toString()));
        // バインドに来たときインテントを記憶
        mIntent = intent;
        // Every binding gets the same stub; only the latest intent is kept in mIntent.
        return MySerciceIf;
    }
    
    @Override
    public void onRebind(Intent intent) {
        Log.d(getClass().getSimpleName(), "onRebind");
        Log.d(getClass().getSimpleName(), " intent =" + ((intent == null) ? "(null)" : intent.toString()));
        super.onRebind(intent);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(getClass().getSimpleName(), "onUnbind");
        Log.d(getClass().getSimpleName(), " intent =" + ((intent == null) ? "(null)" : intent.toString()));
        super.onRebind(intent);
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(getClass().getSimpleName(), "onStartCommand");
        Log.d(getClass().getSimpleName(), " intent =" + ((intent == null) ? "(null)" : intent.toString()));
        Log.d(getClass().getSimpleName(), " flags  =" + flags);
        Log.d(getClass().getSimpleName(), " startId=" + startId);
    // START_STICKY asks the system to recreate the service after it is killed while started.
    return Service.START_STICKY;
    }
    
    public void onAbortPrintOperation(LWPrint lwprint, int printErrorStatus, int printDeviceStatus) {
        // The watchdog stop is queued, then clients get the abort with a PrintAbortParameter, and
        // the abort notification command also sets mPrintState to PRINT_ABORT, so a later end
        // phase is not reported as a completion.
        Log.d(getClass().getSimpleName(), "onAbortPrintOperation: errorStatus=" + printErrorStatus + " deviceStatus=" + printDeviceStatus);
        PrintAbortParameter message  = new PrintAbortParameter();
        // 印刷中監視タイマー停止
        sendTimerCommand(PRINTPAGE_WATCHDOG_STOP);
        // コールバック先でメッセージを設定する
        PrintServiceCallback(CTYPE_ABORTPRINT, printErrorStatus, printDeviceStatus, message);
        // 未設定のメッセージはエラータイトルにする
        if ("".equals(message.getTickerMessage())){
            message.setTickerMessage(getApplicationContext().getResources().getString(R.string.TEPRA_ERROR_TITLE));
        }
        if ("".equals(message.getTitleMessage())){
            message.setTitleMessage(getApplicationContext().getResources().getString(R.string.TEPRA_ERROR_TITLE));
        }
        if ("".equals(message.getTextMessage())){
            message.setTextMessage(getApplicationContext().getResources().getString(R.string.TEPRA_ERROR_TITLE));
        }
        sendNotificationCommand(STATE_PRINT_ABORT, message);
    }

    public void onAbortTapeFeedOperation(LWPrint lwprint, int printErrorStatus, int printDeviceStatus) {
        Log.d(getClass().getSimpleName(), "onAbortTapeFeedOperation: errorStatus=" + printErrorStatus + " deviceStatus=" + printDeviceStatus);
        
        // Feed events bypass PrintServiceCallback and go straight to the feed list; beginBroadcast
        // and finishBroadcast must stay paired, which is why each client's RemoteException is
        // caught inside the loop.
        final int N = mFeedCallbackList.beginBroadcast();
        for (int i=0 ; i < N ; i++) {
            try {
                mFeedCallbackList.getBroadcastItem(i).onAbortTapeFeedOperation(printErrorStatus, printDeviceStatus);
            } catch (RemoteException e){
                Log.e(getClass().getSimpleName(), "callback error!", e);
            }
        }
        mFeedCallbackList.finishBroadcast();
    }

    public void onChangePrintOperationPhase(LWPrint lwprint, int phase) {
        // Any phase change while a wait for another user is recorded ends that wait timer; phases
        // 2, 3 and 4 drive the watchdog and client callbacks as the inline notes say, and any
        // other phase only logs.
        Log.d(getClass().getSimpleName(), "onChangePrintOperationPhase: phase=" + phase);

        if (mOtherUsingTime != 0) {
            sendTimerCommand(OTHERUSING_WATCHDOG_STOP);
        }
        // 印刷中：開始
        if (phase == 2) {
            // Timer開始
            sendTimerCommand(PRINTPAGE_WATCHDOG_START);
        // 印刷中：描画中
        } else if (phase == 3) {
            PrintServiceCallback(CTYPE_BEGINPROCESS);
        // 印刷中：終了
        } else if (phase == 4) {
            // After an abort earlier in the job mPrintState is PRINT_ABORT, so the end phase sends
            // neither the completion notification nor onPrintEnd and clients see only the abort.
            if (mPrintState != STATE_PRINT_ABORT) {
                sendTimerCommand(PRINTPAGE_WATCHDOG_STOP);
                sendNotificationCommand(STATE_PRINT_COMPLETE);
                PrintServiceCallback(CTYPE_PRINTEND);
            }
        }
    }

    public void onChangeTapeFeedOperationPhase(LWPrint lwprint, int phase) {
        Log.d(getClass().getSimpleName(), "onChangeTapeFeedOperationPhase: phase=" + phase);
        // Relays each feed phase unchanged; this service keeps no feed state of its own.
        final int N = mFeedCallbackList.beginBroadcast();
        for (int i=0 ; i < N ; i++) {
            try {
                mFeedCallbackList.getBroadcastItem(i).onChangeTapeFeedOperationPhase(phase);
            } catch (RemoteException e){
                Log.e(getClass().getSimpleName(), "callback error!", e);
            }
        }
        mFeedCallbackList.finishBroadcast();
    }

    public void onSuspendPrintOperation(LWPrint lwprint, int printErrorStatus, int printDeviceStatus) {
        // Only the low byte of printDeviceStatus is compared, so 0x1fa and 0xfa both take the
        // in-use branch. That branch leaves the page watchdog running and tells clients nothing;
        // the first such suspension starts the 30-second wait, and repeats during it do not
        // restart it.
        Log.d(getClass().getSimpleName(), "onSuspendPrintOperation: errorStatus=" + printErrorStatus + " deviceStatus:" + printDeviceStatus);
        // 他ユーザー使用中
        if ((byte)printDeviceStatus == (byte)0xfa) {
            // 待ちタイマが未起動なら起動する
            if (mOtherUsingTime == 0) {
                sendTimerCommand(OTHERUSING_WATCHDOG_START);
            }
            // 中断する処理
        } else {
            // Any other suspension stops the page watchdog and reports both statuses, boxed, to
            // clients; resumeOfPrint restarts the watchdog.
            sendTimerCommand(PRINTPAGE_WATCHDOG_STOP);
            PrintServiceCallback(CTYPE_SUSPENDPRINT, printErrorStatus, printDeviceStatus);
        }
    }
    

    /**
     * アクティビティに通達する<br>
     * 
     */
    private synchronized void PrintServiceCallback(final int ctype, Object... params) {
        // Synchronized because library callbacks, the canvas and the Timer threads all call it,
        // and RemoteCallbackList allows no second beginBroadcast before finishBroadcast. params
        // must match the types listed with the CTYPE constants, and only RemoteException is caught
        // per client.
        Log.d(getClass().getSimpleName(), "PrintServiceCallback: type=" + ctype);
        final int N = mServiceCallbackList.beginBroadcast();
        for (int i=0 ; i < N ; i++) {
            try {
                switch(ctype) {
                // onStartPrint()
                case CTYPE_STARTPRINT:
                    mServiceCallbackList.getBroadcastItem(i).onStartPrint();
                    break;
                // onBeginPage()
                case CTYPE_BEGINPAGE:
                    mServiceCallbackList.getBroadcastItem(i).onBeginPage((PrintPageParameter)params[0]);
                    break;
                // onDrawContents()
                case CTYPE_DRAWCONTENTS:
                    mServiceCallbackList.getBroadcastItem(i).onDrawContents((PrintDrawParameter)params[0]);
                    break;
                // onBeginProcces()
                case CTYPE_BEGINPROCESS:
                    mServiceCallbackList.getBroadcastItem(i).onBeginProcess();
                    break;
                // onPrintingPage)
                case CTYPE_PRINTINGPAGE:
                    mServiceCallbackList.getBroadcastItem(i).onPrintingPage((Integer)params[0]);
                    break;
                // onPrintEnd()
                case CTYPE_PRINTEND:
                    mServiceCallbackList.getBroadcastItem(i).onPrintEnd();
                    break;
                // onAbortPrint()
                case CTYPE_ABORTPRINT:
                    mServiceCallbackList.getBroadcastItem(i).onAbortPrint((Integer)params[0], (Integer)params[1], (PrintAbortParameter)params[2]);
                    break;
                // onSuspendPrint()
                case CTYPE_SUSPENDPRINT:
                    mServiceCallbackList.getBroadcastItem(i).onSuspendPrint((Integer)params[0], (Integer)params[1]);
                    break;
                }
            } catch (RemoteException e){
                Log.e(getClass().getSimpleName(), "callback error!", e);
            }
        }
        mServiceCallbackList.finishBroadcast();
    }
    
    /**
     * 状態を設定
     */
    private void setPrintState(int state) {
        // Plain field write without a lock; only the two sendNotificationCommand overloads call
        // it, while the handler, Timer threads and library callbacks read mPrintState.
        mPrintState = state;
    }
    
    /**
     * PrintPageWatchdog
     */
    private class PrintPageWatchdogTimer extends TimerTask {
        @Override
        public void run() {
            try {
                // A page is reported only when positive and different from the last one reported,
                // so ten polls during page 2 give one onPrintingPage(2), and a page number of 0 or
                // less is not reported.
                int nowpage = mPrint.getPageNumberOfPrinting();
                if ( nowpage > 0  && mNowPrintPage != nowpage ){
                    Log.d(getClass().getSimpleName(), "nowpage=" + nowpage);
                    PrintServiceCallback(CTYPE_PRINTINGPAGE, nowpage);
                    mNowPrintPage  = nowpage;
                }                    
            } catch(Exception  e){
                Log.e(getClass().getSimpleName(), e.toString());
            }
        }
    }

    /**
     * NortificationHandler
     */
    private static class NotificationHandler extends Handler{
        /**
         * Holds the service weakly so queued messages do not keep a destroyed service in memory;
         * messages that arrive after it is collected are dropped.
         */
        private  WeakReference<PrintService> mService;

        NotificationHandler(PrintService service){
            mService = new WeakReference<PrintService>(service);
        }

        @Override
        public void handleMessage(Message msg){
            // cmd is a STATE_ constant; BEGIN_PAGE, DRAW_CONTENT, END_PAGE and END_JOB match no
            // case and have no effect here.
            int cmd = msg.getData().getInt(CMD_NOTIFICATION);
            PrintService service = mService.get();
            Log.d(getClass().getSimpleName(), "handleMessage: cmd=" + cmd);
            if ( service != null) {
                service.getApplicationContext().getResources();
                String str;
                switch (cmd) {
                // BEGIN_JOB posts an ongoing foreground notification; completion and abort first
                // remove it and then post a plain auto-cancel one, and showNotification skips all
                // of them unless background mode is set.
                case STATE_BEGIN_JOB:
                    str = service.getApplicationContext().getResources().getString(R.string.Printing);
                    service.showNotification(str, str, "", true);
                    break;
                case STATE_PRINT_COMPLETE:
                    str = service.getApplicationContext().getResources().getString(R.string.Print_job_completed_);
                    service.clearNotification();
                    service.showNotification(str, str, "", false);
                    break;
                case STATE_PRINT_ABORT:
                    String ticker  = msg.getData().getString(CMD_TICKER);
                    String title   = msg.getData().getString(CMD_TITLE);
                    String text    = msg.getData().getString(CMD_TEXT);
                    service.clearNotification();
                    service.showNotification(ticker, title, text, false);
                    break;
                }
            }
        }
    }
    
    /**
     * TimerHandler
     */
    private static class TimerHandler extends Handler{
        /**
         * Every Timer is created from here and, apart from onDestroy, cancelled from here, so
         * commands from all threads are applied one by one in queue order.
         */
        private  WeakReference<PrintService> mService;

        TimerHandler(PrintService service){
            mService = new WeakReference<PrintService>(service);
        }

        @Override
        public void handleMessage(Message msg){
            int cmd = msg.getData().getInt(CMD_TIMER);
            final PrintService service = mService.get();
            Log.d("TimerHandler", "handler: cmd=" + cmd);
            if (service != null) {
                switch (cmd){
                case PRINTPAGE_WATCHDOG_START:
                    // 印刷監視タイマーの開始
                    service.startPrintPageTimer();
                    break;
                case PRINTPAGE_WATCHDOG_STOP:
                    service.stopPrintPageTimer();
                    break;
                case OTHERUSING_WATCHDOG_START:
                    // 他ユーザー監視タイマーの開始
                    service.startOtherUsingTimer();
                    break;
                case OTHERUSING_WATCHDOG_STOP:
                    // 他ユーザー監視タイマーの停止
                    service.stopOtherUsingTimer();
                    break;
                case BACKGROUND_TIMER_START:
                    // バックグランドタイマの開始
                    boolean background = msg.getData().getBoolean(CMD_BACKGROUND);
                    service.startBackgroundTimer(background);
                    break;
                case BACKGROUND_TIMER_STOP:
                    // バックグランドタイマの停止
                    service.stopBackgroundTimer();
                    break;
                }
            }
        }
    }

    /**
     * OtherUsingWatchdogタイマー
     */
    private class OtherUsingWatchdogTimer extends TimerTask {
        /**
         * Fires about once a second during the wait: with the wait stamped at t=0, the checks at 1
         * s through 29 s each call resumeOfPrint, and the check at 30 s (elapsed 30000 >=
         * OTHERUSING_LIMIT) cancels the print and reports an abort.
         */
        @Override
        public void run() {
            // タイマ超過
            if ( System.currentTimeMillis() - mOtherUsingTime >= OTHERUSING_LIMIT) {
                // The timeout reaches clients as an abort with error -0x03 and device status 0,
                // and the notification texts fall back to the error title as in
                // onAbortPrintOperation.
                PrintAbortParameter message  = new PrintAbortParameter();
                Log.d("nowOtherUsingWatchdogTimer", "Time Over !"); 
                // 印刷処理停止
                mPrint.cancelPrint();
                // 現在のタイマーの停止
                sendTimerCommand(OTHERUSING_WATCHDOG_STOP);
                // ここに他ユーザー使用中で印刷できなかった時の処理
                PrintServiceCallback(CTYPE_ABORTPRINT, -0x03, 0, message);

                // 未設定のメッセージはエラータイトルにする
                if ("".equals(message.getTickerMessage())){ 
                    message.setTickerMessage(getApplicationContext().getResources().getString(R.string.TEPRA_ERROR_TITLE));
                }
                if ("".equals(message.getTitleMessage())){
                    message.setTitleMessage(getApplicationContext().getResources().getString(R.string.TEPRA_ERROR_TITLE));
                }
                if ("".equals(message.getTextMessage())){
                    message.setTextMessage(getApplicationContext().getResources().getString(R.string.TEPRA_ERROR_TITLE));
                }
                sendNotificationCommand(STATE_PRINT_ABORT, message);
            } else {
                Log.d("nowOtherUsingWatchdogTimer","Resume... "); 
                // A repeated in-use suspension after this retry does not restart the wait, because
                // mOtherUsingTime is already set.
                mPrint.resumeOfPrint();
            }
        }
    }

    /**
     * BackgroundTimer
     * 印刷開始時にバックグランドか？
     * ステータスバーに通知を出すか判断する
     */
    private class BackgroundTimer extends TimerTask {
        
        /**
         * The requested mode; mBackground takes it only when the task runs, so a request takes
         * effect after the one-second delay.
         */
        private boolean background;
        
        public void setBackground(boolean background){
            this.background = background;
        }
        
        @Override
        public void run() {
            // バックグラウンドで印刷中であれば通知を始める
            if (background) {
                // A notice is posted only when switching to background during a job, i.e. any
                // state but INITIALIZE, PRINT_COMPLETE or PRINT_ABORT; sending it also sets
                // mPrintState back to BEGIN_JOB.
                if (mPrintState != STATE_INITIALIZE &&
                    mPrintState != STATE_PRINT_COMPLETE &&
                    mPrintState != STATE_PRINT_ABORT) {
                    // Notification
                    sendNotificationCommand(STATE_BEGIN_JOB);
                }
            }
            // バックグランド状態を確定
            mBackground = background;
            
            Log.d(getClass().getSimpleName(), "executeBackground: \u78ba\u5b9a=" + mBackground);
            // バックグランドタイマを停止
            sendTimerCommand(BACKGROUND_TIMER_STOP);
        }
    }

    /**
     * Drawing side of a job handed to the library: its overrides give page count and sizes, and
     * its begin, draw and end hooks record the canvas state and forward each event to clients.
     */
    class PrintCanvas extends LWPrintDraw {
        private int mTapeWidth   = 0;
        private int mResolution  = 0;
        /**
         * Starts at 1 and is replaced by doPrint with the job's total page count.
         */
        private int mPageMax     = 1;    
        /**
         * Per-page width and margin keyed by page index, filled in beginPage; SparseIntArray.get
         * returns 0 for a page whose beginPage has not run.
         */
        private SparseIntArray mPageWidths;
        private SparseIntArray mPageMargins;
        /**
         * The value doPrint checks to decide whether a new job may start; it is separate from
         * mPrintState.
         */
        int state;

        /**
         * コンストラクタ
         */
        public PrintCanvas() {
            Log.d(getClass().getSimpleName(), "PrintCanvas");  
            state = STATE_INITIALIZE;
            mPageWidths = new SparseIntArray();
            mPageMargins= new SparseIntArray();
        }

        /**
         * テープ幅を設定
         * @param tapeWidth
         */
        public void setTapeWidth(final int tapeWidth) {
            this.mTapeWidth = tapeWidth;
        }

        /**
         * 解像度を設定
         * @param resolution
         */
        public void setResolution(final int resolution) {
            this.mResolution = resolution;
        }

        /**
         * 最大ページ数を設定
         * @param pageMax
         */
        public void setPageMax(final int pageMax) {
            mPageMax = pageMax;
        }

        @Override
        public void beginJob() {
            Log.d(getClass().getSimpleName(), "beginJob");
            // The BEGIN_JOB notification command, which also sets mPrintState, goes out before
            // clients hear the job started.
            state = STATE_BEGIN_JOB;
            // 通知
            sendNotificationCommand(STATE_BEGIN_JOB);
            // アクティビティに通知
            PrintServiceCallback(CTYPE_STARTPRINT);
        }

        @Override
        public void beginPage(int pageIndex) {
            Log.d(getClass().getSimpleName(), "beginPage");
            state = STATE_BEGIN_PAGE;
            // 通知
            sendNotificationCommand(STATE_BEGIN_PAGE, pageIndex);
            // The parameter is broadcast first and its width and margin read afterwards, so the
            // stored values are those it holds once every client has been called.
            PrintPageParameter param = new PrintPageParameter(pageIndex);
            PrintServiceCallback(CTYPE_BEGINPAGE, param);

            // A page index not yet stored is appended; one stored by an earlier job on this reused
            // canvas is overwritten with put.
            if (mPageWidths.indexOfKey(pageIndex) < 0) {
                mPageWidths.append(pageIndex, param.getPageWidth());
                mPageMargins.append(pageIndex, param.getPageMargin());
            } else {
                mPageWidths.put(pageIndex, param.getPageWidth());
                mPageMargins.put(pageIndex, param.getPageMargin());
            }
            Log.d(getClass().getSimpleName(), "width=" + param.getPageWidth()
                                               + " margin=" + param.getPageMargin());
        }

        @Override
        public void drawContent(Canvas canvas, int pageIndex) {
            Log.d(getClass().getSimpleName(), "drawContent");
            // The library's Canvas is wrapped with the page index and passed to clients in
            // onDrawContents.
            state = STATE_DRAW_CONTENT;
            // 通知
            sendNotificationCommand(STATE_DRAW_CONTENT, pageIndex);
            // アクティビティに通知
            PrintDrawParameter param = new PrintDrawParameter(canvas, pageIndex);
            PrintServiceCallback(CTYPE_DRAWCONTENTS, param);
        }

        @Override
        public void endJob() {
            Log.d(getClass().getSimpleName(), "endJob");
            // END_JOB is one of the two canvas states that let doPrint accept the next job.
            state = STATE_END_JOB;
            // 通知
            sendNotificationCommand(STATE_END_JOB);
        }

        @Override
        public void endPage() {
            Log.d(getClass().getSimpleName(), "endPage");
            state = STATE_END_PAGE;
            // 通知
            sendNotificationCommand(STATE_END_PAGE);
        }

        @Override
        public int getContentHeightForPage(int pageIndex) {
            // The height is the same for every page: the printable size for the tape width and
            // resolution set in doPrint and the model number from _printer, cast to int so that
            // 84.7 becomes 84.
            Log.d(getClass().getSimpleName(), "getContentHeightForPage: pageIndex=" + pageIndex);
            final int modelNumber
                    = PrinterInformationHelper.GetModelNumber(mPrint, _printer);
            // printable領域を計算する
            final float height = LWPrintProductInformation.getPrintableSize(mTapeWidth, mResolution, modelNumber);
            return (int)height;
        }

        @Override
        public int getContentMarginForPage(int pageIndex) {
            // Margin stored by beginPage for this index, or 0 if beginPage has not run for it.
            return mPageMargins.get(pageIndex);
        }

        @Override
        public int getContentWidthForPage(int pageIndex) {
            return mPageWidths.get(pageIndex);
        }

        @Override
        public int getNumberOfPages() {
            // Page count given to the library, set per job by doPrint.
            return mPageMax;
        }

        public int getState() {
            return state;
        }
    }

    /**
     * Relays library discovery events to every registered IPrinterDiscoverCallback.
     */
    class DiscoverCallback implements LWPrintDiscoverPrinterCallback {

        // プリンタ検出Callback
        @Override
        public void onFindPrinter(LWPrintDiscoverPrinter discoverPrinter, Map<String, String> options){
            LogUtils.d("onFindPrinter");
            final int N = mDiscoverCallbackList.beginBroadcast();
            for (int i=0 ; i < N ; i++) {
                try {
                    // createPrinterInfo runs inside the loop, so each client receives its own
                    // PrinterInformation built from the same options map.
                    mDiscoverCallbackList.getBroadcastItem(i).onFindPrinter(createPrinterInfo(options));
                } catch (RemoteException e){
                    Log.e(getClass().getSimpleName(), "callback error!", e);
                }
            }
            mDiscoverCallbackList.finishBroadcast();
        }

        // プリンタ検出削除Callback
        @Override
        public void onRemovePrinter(LWPrintDiscoverPrinter discoverPrinter, Map<String, String> options){
            final int N = mDiscoverCallbackList.beginBroadcast();
            for (int i=0 ; i < N ; i++) {
                try {
                    mDiscoverCallbackList.getBroadcastItem(i).onRemoverPrinter(createPrinterInfo(options));
                } catch (RemoteException e){
                    Log.e(getClass().getSimpleName(), "callback error!", e);
                }
            }
            mDiscoverCallbackList.finishBroadcast();
        }
        
        /**
         * 検出したプリンタ情報をParcelableなクラスへ変換
         * @param options　Map<String. String>
         *                   検出したプリンタ情報。<br>
         * @return PrinterInformation
         *             変換したプリンタ情報。<br>
         */
        private PrinterInformation createPrinterInfo(Map<String, String> options) {
            PrinterInformation  _Support_new_All_Printer_Model = new PrinterInformation( options );
            // 戻す
            return _Support_new_All_Printer_Model;
            
        }
    }

    private void InitNotification() {
        // Reflection on this class also finds public methods inherited from Service;
        // startForeground and stopForeground are looked up as a pair, so if either is missing both
        // end up null.
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        try {
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStopForeground = mStartForeground = null;
        }
       
        try {
            // setForeground is looked up on its own; its absence is fatal only when
            // startForeground is also missing.
            mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
        } catch (NoSuchMethodException e) {
            mSetForeground = null;
            // Only fail when neither API is available.
            if (mStartForeground == null) {
                throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
            }
        }
    }
    
    /**
     * Every reflective call goes through here, and any failure, including a null method or an
     * exception from the target, is logged and swallowed.
     */
    private void invokeMethod(Method method, Object[] args) {
        Log.d(getClass().getSimpleName(), "invokeMethod");
        try {
            method.invoke(this, args);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Unable to invoke method", e);
        }
    }

    /**
     * With startForeground available the foreground call itself posts the notification; otherwise
     * setForeground(true) runs and the notification is posted separately through
     * mNotificationManager.
     */
    private void startForegroundCompat(int id,  Notification notification) {
        Log.d(getClass().getSimpleName(), "startForegroundCompat");
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            this.mStartForegroundArgs[0] = Integer.valueOf(id);
            this.mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
            Log.i(getClass().getSimpleName(), "mStartForeground!");
        } else {
            // Fall back on the old API.
            this.mSetForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
            Log.i(getClass().getSimpleName(), "mSetForeground!");
            mNotificationManager.notify(id, notification);
        }
    }

    /**
     * On the stopForeground path, true removes the ongoing notification along with foreground
     * mode; the fallback cancels by id first, as the inline note says.
     */
    private void stopForegroundCompat(int id) {
        Log.d(getClass().getSimpleName(), "stopForegroundCompat");
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            // Call stopForeground(true) so the notification icon is removed as well.
            this.mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                invokeMethod(mStopForeground, mStopForegroundArgs);
                Log.i(getClass().getSimpleName(), "mStopForeground!");
            } catch (Exception e){
                Log.e(getClass().getSimpleName(), "Unable to invoke stopForeground", e);
            }
        } else {
            // Fall back on the old API.  Note to cancel BEFORE changing  foreground,
            // since we could be losing our "foregroundness" to a higher process.
            mNotificationManager.cancel(id);
            this.mSetForegroundArgs[0] = Boolean.FALSE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
    }

    /**
     * Does nothing unless mBackground is true; the foreground flag chooses between an ongoing
     * foreground notification that opens the app's launch activity and a plain auto-cancel one
     * under the same id.
     */
    private void showNotification( String Ticker, String title, String text, Boolean foreground) {
        // バックグランド時のみ通知する
        if (!mBackground) {
            Log.d(getClass().getSimpleName(), "showNotification SKIP!");
            return;
        }
        Log.d(getClass().getSimpleName(), "showNotification");
        final Context context = getApplicationContext();
        final Intent myIntent = mIntent;
        // The launch intent for this package becomes the PendingIntent used by the foreground
        // notification.
        final Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        // 通知バーに表示する情報を組み立てる
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setTicker(Ticker);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(text);
        mBuilder.setContentInfo("");
        mBuilder.setSmallIcon(R.drawable.nortification);
        mBuilder.setWhen(System.currentTimeMillis());

        if (foreground) {
            startForegroundCompat(mNotificationId, mBuilder.build());
        } else {
            // The plain notification swaps that content intent for an immutable one around an
            // empty Intent and sets auto-cancel, so tapping it dismisses it.
            PendingIntent pi = PendingIntent.getActivity(context, 0,
                    new Intent(), PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(pi);
            mBuilder.setAutoCancel(true);
            // 通知バーに表示
            NotificationManager nortificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            nortificationManager.notify(mNotificationId, mBuilder.build());
        }
    }

    // 通知クリア
    private void clearNotification() {
        Log.d(getClass().getSimpleName(), "clearNotification");
        // Only ends foreground mode: on the stopForeground path that also removes the ongoing
        // notification, and on the fallback path the notification with mNotificationId is
        // cancelled.
        stopForegroundCompat(mNotificationId);
    }
}
