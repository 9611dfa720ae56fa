/*
 * Runs label print jobs and tape feed or feed-and-cut operations through the app's print service
 * interface, and keeps the host activity's dialogs in step with them. Each public entry point
 * starts an AsyncTask whose background step reads the printer status. It stops on a cancel press,
 * a missing status or a device error, and asks for a page choice or a width confirmation when
 * needed before it registers a service callback and starts the job. Service callbacks draw pages
 * directly but forward progress, end, abort and suspend as Messages to weakly bound handlers.
 * Dialog buttons come back through onClickButton, which posts commands that re-enter startPrint,
 * cancel or resume. mTargetPage must leave -2 and mTapeWidth must leave -1 before a job starts,
 * and for mix-length tapes the static originalTapes and availableTape lists hold TapeManager's
 * full list while it is reduced to the non-empty tapes.
 */
package com.epson.ilabel;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.epson.ilabel.printer.IPrintFeedCallback;
import com.epson.ilabel.printer.IPrintService;
import com.epson.ilabel.printer.IPrintServiceCallback;
import com.epson.ilabel.printer.PrintAbortParameter;
import com.epson.ilabel.printer.PrintDrawParameter;
import com.epson.ilabel.printer.PrintPageParameter;
import com.epson.ilabel.printer.PrintParameter;
import com.epson.ilabel.printer.PrinterInformation;
import com.epson.ilabel.printer.PrinterStatus;
import com.epson.ilabel.printlog.PrintLog;
import com.epson.ilabel.printlog.PrintLogContainer;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeDefines;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.tape.drawer.TapeDrawer;
import com.epson.ilabel.tape.util.TapeUtil;
import com.epson.ilabel.tapeview.util.TextUtil;
import com.epson.ilabel.utility.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Print implements PrintDialogCallback {
    /**
     * Timeout of 25000 ms passed to every status query before a print, feed or cut and to the
     * refresh after a print ends; it is public so other classes can use the same limit.
     */
    public static final int STATUS_TIMEOUT_INTERVAL = 25 * 1000;    // msec
    /**
     * Shorter 5000 ms limit used only for the status check made when a suspended job is resumed
     * through COMMAND_RESUME.
     */
    private static final int RESUME_TIMEOUT_INTERVAL = 5 * 1000;    // msec

    /**
     * Bundle keys for the Messages exchanged with the three handlers: COMMAND goes to
     * DialogCallbackHandler, PHASE, PAGE, MESSAGE and the two status keys go to the print and feed
     * handlers, and KIND is put in dialog arguments.
     */
    private static final String BUNDLE_KEY_COMMAND = "COMMAND";
    private static final String BUNDLE_KEY_PHASE = "PHASE";
    private static final String BUNDLE_KEY_PAGE = "PAGE";
    private static final String BUNDLE_KEY_MESSAGE = "MESSAGE";
    private static final String BUNDLE_KEY_ERROR_STATUS = "ERROR_STATUS";
    private static final String BUNDLE_KEY_DEVICE_STATUS = "DEVICE_STATUS";
    private static final String BUNDLE_KEY_KIND = "KIND";

    // from PrintingDialog, PrintResultDialog
    private static final int COMMAND_PRINT = 0;
    private static final int COMMAND_CANCEL = 1;
    private static final int COMMAND_RESUME = 2;

    // 印刷・テープ送りの進行状態
    private static final int STATE_PREPARE = 0;
    /**
     * The print service callbacks produce PROCESSING, PRINTING, COMPLETE, ABORT and SUSPEND;
     * PREPARE only arises from the feed phase mapping in mFeedCallback, and the feed handler shows
     * its dialog button only in that phase.
     */
    private static final int STATE_PROCESSING = 1;
    private static final int STATE_PRINTING = 2;
    private static final int STATE_COMPLETE = 3;
    private static final int STATE_SUSPEND = 4;
    private static final int STATE_ABORT = 5;

    /**
     * Host activity for all dialogs, resources and app data (m_App); setActivity replaces it so
     * later work reaches the live activity.
     */
    private BaseActivity activity;

    /**
     * Non-null while the status query before a job is in progress, which onClickButton uses to
     * tell a cancel during preparation from a cancel of a running job; showCancelingDialog also
     * stores its dialog here.
     */
    private PrintingDialog mWaitingDialog = null;
    /**
     * Progress dialog of a running print; the print handler updates its page and dismisses it on
     * complete, abort or suspend.
     */
    private PrintingDialog mPrintingDialog = null;
    /**
     * Whichever PrintResultDialog is showing: abort, resume, page selection, width alert, or the
     * feed and cut dialogs whose button the feed handler toggles.
     */
    private PrintResultDialog mResultDialog = null;
    /**
     * Stored by each do* entry point and cleared by doGetPrinterStatus.
     */
    private Printable mPrintableCallback = null;
    /**
     * Receives the result of doGetPrinterStatus, or a PrinterStatus built with true when the user
     * cancels while the query is still running.
     */
    private Printable mGetStatusCallback = null;

    /**
     * A no-argument Handler binds to the looper of the thread that runs this constructor, so
     * service callbacks and dialog commands are handled there; each handler holds this object only
     * through a WeakReference.
     */
    private Handler mPrintCallbackHandler = new PrintCallbackHandler(Print.this);
    private Handler mFeedCallbackHandler = new FeedCallbackHandler(Print.this);
    private Handler mDialogCallbackHandler = new DialogCallbackHandler(Print.this);

    /**
     * Used to post toasts and dialog creation from the background steps onto the constructing
     * thread's looper, mostly with a 1 ms delay.
     */
    private Handler mDelayHandler = new Handler();

    /**
     * Rebuilt by getPrintInfo for the current resolution and then used by calcTapeLength to lay
     * out a tape.
     */
    private TextUtil printUtil = null;
    /**
     * Rendered image of page mDrawPage; onDrawContents reuses it while the page stays the same,
     * recycles it when the page changes, and startPrint recycles it before each new job.
     */
    private Bitmap mDrawBitmap = null;

    /**
     * -1 means no page is cached in mDrawBitmap.
     */
    private int mDrawPage = -1;
    /**
     * -2 means no page choice yet, so startPrint shows page selection when there is more than one
     * tape; -1 means all pages, where the page comes from the service index; 0 or more is the
     * single TapeManager position to print.
     */
    private int mTargetPage = -2;
    /**
     * Total pages including copies: 3 tapes with 2 copies give 6, and startPrint sends 6 / 2 = 3
     * as the total page count.
     */
    private int mPageCount;
    /**
     * Printer tape width define accepted for the job; -1 means not yet confirmed, and startPrint
     * does not start while it stays -1.
     */
    private int mTapeWidth = -1;

    /**
     * Print resolution from the service, 360 when no printer is selected; getPrintInfo sets it and
     * TapeDrawer uses it in getTapeImage.
     */
    private int resolution;

    /**
     * Starts true; each waiting, feed and cut dialog resets it to false, a cancel during
     * preparation sets it true, and the background steps check it right after their status query.
     */
    private Boolean isCancel = true;
    /**
     * Once true it stays true for this object, so onDrawContents skips the history save on every
     * later page render.
     */
    private boolean isSaved = false;

    // PrinterStatus (at start printing)
    private int mStartTapeKind = 0;
    /**
     * Tape kind and width from the status read when a job starts or resumes; the handlers rebuild
     * a PrinterStatus from them because abort and suspend callbacks only carry error and device
     * status.
     */
    private int mStartTapeWidth = 0;

    /**
     * TapeManager index of the tape that onDrawContents saves to history; in the mix-length path
     * it is an index into the reduced list.
     */
    private int mHistoryPage = 0;
    /**
     * Current tape captured by saveTapes so doPrint can find its position in the snapshot;
     * restoreTapes clears it.
     */
    private static Tape currentTape = null;

    // タグテープの長さを調整するためのもの
    private Tape mTargetTape = null;
    /**
     * Snapshot of TapeManager's full list while a mix-length print runs with a reduced list; a
     * non-empty list is what the end and abort callbacks test before restoring. It is static, so
     * it outlives this object.
     */
    private static ArrayList<Tape> originalTapes = new ArrayList<Tape>();
    /**
     * Flag per snapshot index, true when that tape was put into the reduced print list;
     * onBeginPage uses it to map a full-list position to a reduced-list position.
     */
    private static ArrayList<Boolean> availableTape = new ArrayList<Boolean>();

    /**
     * 0 for normal printing; a non-zero value, set only by doPrintForCatalog, is the smallest tape
     * width in mm the catalog layout needs, and it makes startPrint fit the layout to the loaded
     * tape instead of asking.
     */
    private int mTapeMiniWidth = 0;
    /**
     * Printer queried by doGetPrinterStatus; it becomes the app's printer only when the query was
     * not canceled.
     */
    private PrinterInformation mSelectedPrinter = null;

    /**
     * Sum in mm written to the print log for an all-pages print, reset to 0 after a current-page
     * print; exposed through getMixLength.
     */
    private Float mixLength = 0f;

    /**
     * Only stores the activity; every dialog is created later by the show methods.
     */
    Print(BaseActivity activity) {
        this.activity = activity;

        mWaitingDialog = null;
        mResultDialog = null;
        mPrintingDialog = null;
    }

    /**
     * Asks the service to continue a suspended job; any exception, including a null service
     * interface, becomes a toast with its message.
     */
    private void doPrintResume() {
        Log.d(getClass().getSimpleName() + "_", "doPrintResume");
        try {
            activity.m_App.getServiceIf().resumeOfPrint();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only requests the cancel; the job's real end arrives later through onPrintEnd or
     * onAbortPrint.
     */
    public void doPrintCancel() {
        Log.d(getClass().getSimpleName() + "_", "doPrintCancel");
        try {
            activity.m_App.getServiceIf().cancelPrint();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the live static list itself, which is empty unless a mix-length print holds a
     * snapshot.
     */
    public static ArrayList<Tape> getOriginalTapes(){
        return originalTapes;
    }

    /**
     * Stores the same Tape objects, not clones, so restoreTapes puts back the very objects the
     * user was editing; availableTape gets a false flag per tape and is cleared only by
     * restoreTapes.
     */
    private static void saveTapes() {
        originalTapes.clear();
        TapeManager tapeManager = TapeManager.getInstance();
        currentTape = tapeManager.getCurrentTape();
        for (Integer i = 0; i < tapeManager.getTapeCount(); i++) {
            Tape tape = tapeManager.getTape(i);
            originalTapes.add(i, tape);
            availableTape.add(i, false);
        }
    }

    /**
     * Rebuilds TapeManager's list in the snapshot's order, then empties the snapshot so later
     * non-empty checks no longer see a reduced list in place.
     */
    private static void restoreTapes() {
        TapeManager tapeManager = TapeManager.getInstance();
        tapeManager.removeAllTape();
        for (Integer i = 0; i < originalTapes.size(); i++) {
            tapeManager.addTapeObject(originalTapes.get(i));
        }

        currentTape = null;
        originalTapes.clear();
        availableTape.clear();
    }
    /**
     * The work runs in an AsyncTask background thread. For a mix-length current tape,
     * TapeManager's list is replaced by only the non-empty tapes for the length of the job. The
     * end or abort callbacks put the full list back.
     */
    public void doPrint(Printable callback) {
        Log.d(getClass().getSimpleName() + "_", "doPrint - Start");

        // The callback is stored on the calling thread, before the background task starts.
        mPrintableCallback = callback;
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                TapeManager tapeManager = TapeManager.getInstance();

                // 自動全面印刷を行う
                if (tapeManager.getCurrentTape().isMixLength()) {
                    // 全面印刷を行うための準備
                    saveTapes();
                    // The snapshot must be taken before this call, otherwise the full list would
                    // be lost.
                    tapeManager.removeAllTape();
                    // listを空にしたので位置も初期位置になる
                    Integer pageCounter = 0;

                    // 印刷前のテープの位置を取得する
                    mHistoryPage = 0;
                    // Empty layouts are skipped and the current tape's position is taken before
                    // the counter grows. With [A, B, C] where A is empty and C is current, B gets
                    // index 0, C gets index 1, and mHistoryPage is 1. If the current tape B is
                    // itself empty in [A, B, C], the counter is 1 there, so mHistoryPage points at
                    // C's slot.
                    for (Integer i = 0; i < originalTapes.size(); i++) {
                        Tape tape = originalTapes.get(i);
                        if( tape.equals(currentTape) ) {
                            mHistoryPage = pageCounter;
                        }
                        // 空でないテープだけを印刷対象にする
                        if( ! tape.isSingleLayoutTapeEmpty() ) {
                            availableTape.set(i, true);
                            tapeManager.addTapeObject(tape);
                            pageCounter = pageCounter + 1;
                        }
                    }
                    // Zero keeps startPrint out of the catalog width path.
                    mTapeMiniWidth = 0;
                    startPrint();
                } else {
                    // 自動全面印刷を行わない
                    mHistoryPage = 0;
                    mTapeMiniWidth = 0;
                    startPrint();
                }

                return null;
            }
        }.execute();
        Log.d(getClass().getSimpleName() + "_", "doPrint - End");
    }

    /**
     * Prints only the current TapeManager position; the snapshot is cleared first so the end
     * callbacks and the thumbnail choice in onDrawContents see no reduced list for this job.
     */
    public void doCurrentPagePrint(Printable callback) {
        Log.d(getClass().getSimpleName() + "_", "doCurrentPagePrint - Start");

        originalTapes.clear();
        mPrintableCallback = callback;
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                TapeManager tapeManager = TapeManager.getInstance();
                // Setting a position here means startPrint skips page selection, which it shows
                // only while mTargetPage is -2.
                mTargetPage = tapeManager.getCurrentPosition();
                // One page times the copy count, so the total sent to the service is 1.
                mPageCount = activity.m_App.getCopyCount();
                mHistoryPage = mTargetPage;

                mTapeMiniWidth = 0;
                startPrint();

                return null;
            }
        }.execute();
        Log.d(getClass().getSimpleName() + "_", "doCurrentPagePrint - End");
    }

    /**
     * Catalog printing: tapeMiniWidth makes startPrint fit the current layout to the loaded tape
     * width instead of showing the width alert; mTargetPage is left at its current value.
     */
    public void doPrintForCatalog(int tapeMiniWidth, Printable callback) {
        Log.d(getClass().getSimpleName() + "_", "doPrintForCatalog - Start");

        originalTapes.clear();
        mPrintableCallback = callback;
        mTapeMiniWidth = tapeMiniWidth;
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                mHistoryPage = 0;

                startPrint();

                return null;
            }
        }.execute();
        Log.d(getClass().getSimpleName() + "_", "doPrintForCatalog - End");
    }

    /**
     * Feeds tape without printing; all checks and the service call happen in startTapeFeed on the
     * background thread.
     */
    public void doTapeFeed(Printable callback) {
        Log.d(getClass().getSimpleName() + "_", "doTapeFeed");

        mPrintableCallback = callback;
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                startTapeFeed();

                return null;
            }
        }.execute();
    }

    /**
     * Same flow as doTapeFeed but ends in the service's cut operation through startTapeFeedAndCut.
     */
    public void doTapeFeedAndCut(Printable callback) {
        Log.d(getClass().getSimpleName() + "_", "doTapeFeedAndCut");

        mPrintableCallback = callback;
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                startTapeFeedAndCut();

                return null;
            }
        }.execute();
    }


    /**
     * Reads a chosen printer's status without printing. It returns at once when a job is running
     * or no service interface exists. The waiting dialog is shown on the UI thread before the
     * query, and a RemoteException leaves the result null, which is still passed to the callback.
     */
    public void doGetPrinterStatus(final PrinterInformation printer, Printable callback) {
        Log.d(getClass().getSimpleName() + "_", "doGetPrinterStatus");

        if (activity.m_App.isPrinting()) {
            return;
        }
        if (activity.m_App.getServiceIf() == null) {
            return;
        }

        // Clearing mPrintableCallback leaves mGetStatusCallback as the only receiver for this
        // query.
        mPrintableCallback = null;
        mGetStatusCallback = callback;
        mSelectedPrinter = printer;

        new AsyncTask<Object, Object, Object>() {
            @Override
            protected void onPreExecute() {
                showWaitingDialog();
            }

            @Override
            protected void onPostExecute(Object result) {
                // Runs on the UI thread after the query, whether or not the user canceled
                // meanwhile.
                mWaitingDialog.onDismiss(mWaitingDialog.getDialog());
                mWaitingDialog = null;
                // On cancel the cancel branch of onClickButton has already delivered a status, so
                // the result is dropped and the app's printer stays unchanged.
                if (mGetStatusCallback != null && ! isCancel ) {
                    activity.m_App.setPrinter(mSelectedPrinter);
                    mGetStatusCallback.onGetPrinterStatus((PrinterStatus) result);
                }
                // The back key is re-enabled on PrintSettingActivity on both the normal and the
                // canceled path.
                if (activity.getClass() == PrintSettingActivity.class) {
                    ((PrintSettingActivity) activity).backKeyEnable = true;
                }
            }

            @Override
            protected Object doInBackground(Object... params) {
                PrinterStatus stus = null;
                try {
                    stus = activity.m_App.getServiceIf().GetPrinterStatusWithTimeout(mSelectedPrinter, STATUS_TIMEOUT_INTERVAL);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return stus;
            }
        }.execute();
    }

    /**
     * Used after the activity is recreated so dialogs, toasts and resources use the live activity.
     */
    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Re-attaches a dialog fragment recreated by a rotation so the handlers update and dismiss the
     * instance on screen, not the old one.
     */
    public void doRotation(DialogFragment dialog) {
        Log.d(getClass().getSimpleName() + "_", "doRotation - Start");
        if (dialog instanceof PrintingDialog) {
            Log.d(getClass().getSimpleName() + "_", " set PrintingDialog");
            mPrintingDialog = (PrintingDialog) dialog;
        } else if (dialog instanceof PrintResultDialog) {
            Log.d(getClass().getSimpleName() + "_", " set PrintResultDialog");
            mResultDialog = (PrintResultDialog) dialog;
        }

        Log.d(getClass().getSimpleName() + "_", "doRotation - End");
    }

    @Override
    public void onClickButton(int id, int number, Object value) {
        Log.d(getClass().getSimpleName() + "_", " onClickButton: id=" + id + " num=" + number);
        if (id == 0) {
            // A non-null waiting dialog means the status query is still running and no job exists
            // in the service, so the background step is told to stop through isCancel.
            if (mWaitingDialog != null) {
                // 印刷準備中にキャンセルが押された場合
                isCancel = true;
                if (mGetStatusCallback != null) {
                    mGetStatusCallback.onGetPrinterStatus(new PrinterStatus(true));
                }
                doPrintEnd();
                if (activity.getClass() == PrintSettingActivity.class) {
                    ((PrintSettingActivity) activity).backKeyEnable = true;
                }
            } else {
                // A job is running, so the cancel is sent to the service through COMMAND_CANCEL on
                // the dialog handler.
                showCancelingDialog();
                Message msg = new Message();
                Bundle bundle = msg.getData();
                bundle.putInt(BUNDLE_KEY_COMMAND, COMMAND_CANCEL);
                msg.setData(bundle);
                mDialogCallbackHandler.sendMessage(msg);
            }

        } else if (id == 1) {
            if (number == -1) {
                doPrintEnd();
            } else if (number == 0) {
                doPrintEnd();
            } else if (number == 1) {
                showCancelingDialog();
            } else if (number == 2) {
                showCancelingDialog();
                Message msg = new Message();
                Bundle bundle = msg.getData();
                bundle.putInt(BUNDLE_KEY_COMMAND, COMMAND_CANCEL);
                msg.setData(bundle);
                mDialogCallbackHandler.sendMessage(msg);
            } else if (number == 3) {
                Message msg = new Message();
                Bundle bundle = msg.getData();
                bundle.putInt(BUNDLE_KEY_COMMAND, COMMAND_RESUME);
                msg.setData(bundle);
                mDialogCallbackHandler.sendMessage(msg);
            } else if (number == 4) {      //全面自動印刷
                TapeManager tapeManager = TapeManager.getInstance();
                // All pages: the page comes from the service index, and 3 tapes with 2 copies give
                // mPageCount 6.
                mTargetPage = -1;
                mPageCount = tapeManager.getTapeCount() * activity.m_App.getCopyCount();

                // 印刷前のテープの位置を取得する
                Tape currentTape = tapeManager.getCurrentTape();
                // For a mix-length tape mHistoryPage keeps the reduced-list index that doPrint
                // computed.
                if( ! currentTape.isMixLength() ) {
                    mHistoryPage = tapeManager.getCurrentPosition();
                }

                // プリントログ
                mixLength = 0f;
                // Sums the logged length and skips empty mix-length layouts: lengths 40, an empty
                // layout and 60 give 100 mm.
                int tapeCount = tapeManager.getTapeCount();
                for (Integer i = 0; i < tapeCount; i++) {
                    Tape tape = tapeManager.getTape(i);
                    // ミックステープの空のレイアウトは長さに含めない
                    if( tape.isMixLength() && tape.isSingleLayoutTapeEmpty() ) {
                        continue;
                    }
                    mixLength += tape.getTapeLengthMM();
                }
                //↓テンプレート名に一時的にテープ数をいれるhack
                String tmpFileName = currentTape.getTemplateFileName();
                // The log is written only when the tape has a template name. For a mix-length tape
                // the name holds the tape count, such as "3", while PrintLog is built, and it is
                // set back right after.
                if (tmpFileName != null) {
                    if( currentTape.isMixLength() ) {
                        currentTape.setTemplateFileName(String.valueOf(tapeCount));
                    }
                    new PrintLog(activity, activity.m_App, new PrintLogContainer(currentTape, currentTape.getTemplateType(), mixLength));
                    currentTape.setTemplateFileName(tmpFileName);      //テンプレート名を元に戻す。
                }
                // The repeated startPrint passes the page check because mTargetPage is no longer
                // -2, and it queries the status again.
                Message msg = new Message();
                Bundle bundle = msg.getData();
                bundle.putInt(BUNDLE_KEY_COMMAND, COMMAND_PRINT);
                msg.setData(bundle);
                mDialogCallbackHandler.sendMessage(msg);
            } else if (number == 5) {                                            //現在ページのみ全面
                TapeManager tapeManager = TapeManager.getInstance();
                // Current page only: the fixed position is used for every page and mPageCount
                // equals the copy count.
                mTargetPage = tapeManager.getCurrentPosition();
                mPageCount = activity.m_App.getCopyCount();

                // 印刷前のテープの位置を取得する
                Tape currentTape = tapeManager.getCurrentTape();
                if( ! currentTape.isMixLength() ) {
                    mHistoryPage = tapeManager.getCurrentPosition();
                }

                // プリントログ
                //↓テンプレート名に一時的にテープ数をいれるhack
                String tmpFileName = currentTape.getTemplateFileName();
                // Same logging as the all-pages branch, but with "1" as the count and the single
                // tape's own length.
                if (tmpFileName != null) {
                    if( currentTape.isMixLength() ) {
                        currentTape.setTemplateFileName("1");
                    }
                    new PrintLog(activity, activity.m_App, new PrintLogContainer(currentTape, currentTape.getTemplateType(), Float.valueOf(currentTape.getTapeLengthMM())));
                    currentTape.setTemplateFileName(tmpFileName);      //テンプレート名を元に戻す。
                }
                // No summed length is kept for a current-page print.
                mixLength = 0f;

                Message msg = new Message();
                Bundle bundle = msg.getData();
                bundle.putInt(BUNDLE_KEY_COMMAND, COMMAND_PRINT);
                msg.setData(bundle);
                mDialogCallbackHandler.sendMessage(msg);
            } else if (number == 6) {                                            //ロールバックして戻る
                TapeManager tapeManager = TapeManager.getInstance();
                Tape currentTape = tapeManager.getCurrentTape().clone();

                if( currentTape != null) {
                    // -1 means the alert came from startPrint before any job existed, so the
                    // layout's width is accepted and startPrint runs again and skips the
                    // comparison. Otherwise the alert came from a resume, so the suspended job
                    // continues.
                    if( mTapeWidth == -1) {
                        int printerTapeWidth = Utility.convertActualTapeWidthToTapeWidthDefine(currentTape.getTapeWidthMM());
                        mTapeWidth = printerTapeWidth;

                        Message msg = new Message();
                        Bundle bundle = msg.getData();
                        bundle.putInt(BUNDLE_KEY_COMMAND, COMMAND_PRINT);
                        msg.setData(bundle);
                        mDialogCallbackHandler.sendMessage(msg);
                    } else {
                        showProgress();
                        doPrintResume();
                    }
                } else {
                    Toast.makeText(activity, "TapeWidth Error!", Toast.LENGTH_SHORT).show();
                }
            } else if (number == 7) {
                // Without a confirmed width no job exists, so the flow just ends; otherwise the
                // suspended job is canceled in the service.
                if (mTapeWidth == -1) {
                    doPrintEnd();
                } else {
                    showCancelingDialog();
                    Message msg = new Message();
                    Bundle bundle = msg.getData();
                    bundle.putInt(BUNDLE_KEY_COMMAND, COMMAND_CANCEL);
                    msg.setData(bundle);
                    mDialogCallbackHandler.sendMessage(msg);
                }
            }
        }
    }

    public Float getMixLength(){
        return mixLength;
    }

    /**
     * Runs on the caller's thread, either the AsyncTask worker or the dialog handler's looper, and
     * blocks on the status query. It may return early to wait for a dialog choice; that choice
     * posts COMMAND_PRINT, which runs this method again from the start.
     */
    private void startPrint() {
        Log.d(getClass().getSimpleName() + "_", "startPrint - Start");

        // プリンターが選択されていない場合、印刷できない
        PrinterInformation printerInfo = activity.m_App.getPrinter();
        // The toast is posted because this method may run off the UI thread; no dialog has been
        // shown yet.
        if (printerInfo == null) {
            mDelayHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(activity, "No Printer !", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // The waiting dialog also resets isCancel, so only a cancel pressed during this query
        // stops the steps below.
        showWaitingDialog();

        TapeManager tapeManager = TapeManager.getInstance();
        // A clone, so the width checks and calcTapeLength below do not change the layout in
        // TapeManager.
        Tape tape = tapeManager.getCurrentTape().clone();

        // Kind 13 makes updateStatusDisplay store the tape kind and width with zero error and
        // status in the app.
        PrinterStatus stus = updateStatusDisplay(13, STATUS_TIMEOUT_INTERVAL);

        mWaitingDialog.onDismiss(mWaitingDialog.getDialog());
        mWaitingDialog = null;

        if (isCancel) {
            // 印刷準備中にキャンセルが押されたときは以降処理しない
            return;
        }

        if (stus == null ) {
            // プリンタ状態が取得できなかったとき=プリンタとの通信でエラーがおこったとき
            Resources res = activity.getResources();
            String msg = res.getString(R.string.Resume_NetworkError_Detail);
            // Stores a null status in the app and updates the status display before the abort
            // dialog is shown.
            updateStatusDisplay(12, null);
            showAbortDialog(msg);
            return;
        }

        int err = stus.getDeviceError();
        int sts = stus.getDeviceStatus();
        Log.d(getClass().getSimpleName() + "_", ("DeviceError=" + err + " DeviceStatus=" + sts));
        // Any non-zero device error stops here with the printer's error message; no job is
        // started.
        if (err != 0) {
            updateStatusDisplay(12, stus);
            String msg = com.epson.ilabel.Utility.getPrinterErrorMessage(0, activity.getResources(), 2, sts, err);
            showAbortDialog(msg);
            return;
        }

        // More than one tape with no page choice yet shows page selection, whose choice 4 or 5
        // sets mTargetPage and posts COMMAND_PRINT.
        if (mTargetPage == -2) {
            if (tapeManager.getTapeCount() > 1) {
                // 複数ページがある場合にはページ選択を行う
                showPageSelectDialog();

                Log.d(getClass().getSimpleName() + "_", "startPrint - End");
                return;
            }

            // 1ページの場合は選択ダイアログは不要
            mTargetPage = -1;
            // One tape with 2 copies gives 1 × 2 = 2 pages.
            mPageCount = tapeManager.getTapeCount() * activity.m_App.getCopyCount();
        }

        // テープ幅の情報取得
        if (mTapeWidth == -1) {
            // テープ幅要求
            if (tapeManager.getCurrentTape() == null) {
                Toast.makeText(activity, "TapeWidth Error!", Toast.LENGTH_SHORT).show();
                return;
            }

            // The layout's width in mm is converted to the printer's width define so it can be
            // compared with the status value.
            int tapeWidth = com.epson.ilabel.Utility.convertActualTapeWidthToTapeWidthDefine(tape.getTapeWidthMM());

            // In normal mode a mismatch shows the width alert and returns with mTapeWidth still
            // -1; choice 6 accepts the width and reprints, choice 7 ends.
            if (mTapeMiniWidth == 0) {
                // レイアウトとプリンタのテープ幅が異なる場合は確認ダイアログを表示
                if(tapeWidth != stus.getTapeWidth()) {

                    // ダイアログを表示
                    showTapeAlertDialog(stus, tape);
                    return;
                }
                mTapeWidth = tapeWidth;
            } else {
                // カタログ印刷用
                // カタログ用であれば、該当サイズの印刷が可能になるようにプリンタの幅とテープレイアウトの幅を合わせる
                int currentTapeWidth = Utility.convertTapeWidthDefineToActualTapeWidth(stus.getTapeWidth());
                // The printer's tape is narrower than the catalog needs. The message names the
                // list entry just before mTapeMiniWidth: if it is the third entry, the second is
                // shown. It falls back to the first entry when mTapeMiniWidth is the first entry
                // or is not in the list.
                if (currentTapeWidth < mTapeMiniWidth) {
                    // 現在プリンタのテープサイズと比較して印刷できるテープサイズではない
                    int[] tepeWArray = TapeDefines.TAPE_WIDTH_MM_LIST_All;
                    int min = 0;
                    for (int i = 0; i < tepeWArray.length; i++) {
                        if (tepeWArray[i] != mTapeMiniWidth) {
                            continue;
                        }
                        min = i - 1;
                        if (min < 0) {
                            min = 0;
                        }
                        break;
                    }
                    String title = activity.getResources().getString(R.string.Catalog_Tape_Confirm_Msg_, Utility.tapeWidthMmToInchStyleAsNeeded(tepeWArray[min], activity.getApp()));
                    showAbortDialog(title);
                    return;
                }
                // The layout in TapeManager is changed, not the local clone, so the clones made in
                // onBeginPage render at the printer's width.
                tapeManager.getCurrentTape().setTapeWidthMM(currentTapeWidth);
                int tapeWidth1 = com.epson.ilabel.Utility.convertActualTapeWidthToTapeWidthDefine(tapeManager.getCurrentTape().getTapeWidthMM());
                mTapeWidth = tapeWidth1;

            }
        }

        // Catches the paths above that end without a page choice or a confirmed width.
        if (mTargetPage == -2 || mTapeWidth == -1) {
            return;
        }

        // From here the job is committed: later cancels go to the service, and the printing flag
        // blocks feed, cut and status queries.
        isCancel = false;
        activity.m_App.setPrinting(true);

        mStartTapeKind = stus.getTapeKind();
        mStartTapeWidth = stus.getTapeWidth();

        showProgress();

        // Also refreshes resolution and printUtil for the callbacks that follow.
        calcTapeLength(tape);

        try {
            // Registered before doPrint so no early callback from the service is missed.
            activity.m_App.getServiceIf().registerServiceCallback(mPrintCallback);

            PrintParameter param = new PrintParameter();

            param.setCopies(activity.m_App.getCopyCount());
            param.setTapecut(activity.m_App.getTapeCutBooleanValue());
            param.setHarfcut(activity.m_App.getHalfCutSetting());
            // getPrintSpeed returning true means normal speed, so its negation selects slow
            // printing.
            param.setSpeedSlow(!activity.m_App.getPrintSpeed());
            param.setDensity(activity.m_App.getPrintDensity());
            // Pages without copies: 6 counted pages with 2 copies send 3.
            param.setTotalpages(mPageCount / activity.m_App.getCopyCount());
            param.setTapeWidth(mTapeWidth);

            // Clears the page cache so the first onDrawContents renders afresh.
            mDrawPage = -1;
            if (mDrawBitmap != null) {
                mDrawBitmap.recycle();
                mDrawBitmap = null;
            }

            activity.m_App.getServiceIf().doPrint(printerInfo, param);
        } catch (Exception e) {
            // The printing flag is reset and the progress dialog is removed on the handler's
            // thread, since the job never started.
            activity.m_App.setPrinting(false);
            final String errorMessage = e.getMessage();
            mDelayHandler.post(new Runnable() {
                public void run() {
                    if (mPrintingDialog != null) {
                        mPrintingDialog.onDismiss(mPrintingDialog.getDialog());
                        mPrintingDialog = null;
                    }
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // テープ送り
    private void startTapeFeed() {
        int err;
        int sts;

        Log.d(getClass().getSimpleName() + "_", "startTapeFeed");

        // プリント中の場合は何もしない
        if (activity.m_App.isPrinting()) {
            return;
        }

        // プリンター情報が取れていない場合も何もしない
        if( (activity.m_App.getServiceIf() == null) || (activity.m_App.getPrinter() == null) ) {
            return;
        }

        showWaitingDialog();

        PrinterStatus stus = null;

        try {
            stus = activity.m_App.getServiceIf().GetPrinterStatusWithTimeout(activity.m_App.getPrinter(), STATUS_TIMEOUT_INTERVAL);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        mWaitingDialog.onDismiss(mWaitingDialog.getDialog());
        mWaitingDialog = null;


        if (isCancel) {
            // 印刷準備中にキャンセルが押されたときは以降処理しない
            return;
        }

        // Stores the result in the app even when it is null.
        activity.m_App.setPrinterStatus(stus);

        if (stus == null ) {
            // プリンタ状態が取得できなかったとき=プリンタとの通信でエラーがおこったとき
            String msg = activity.getResources().getString(R.string.Resume_NetworkError_Detail);
            showAbortDialog(msg);
            return;
        }

        err = stus.getDeviceError();
        sts = stus.getDeviceStatus();
        Log.d(getClass().getSimpleName() + "_", ("DeviceError=" + err + " DeviceStatus=" + sts));
        if (err != 0) {
            String msg = com.epson.ilabel.Utility.getPrinterErrorMessage(0, activity.getResources(), 2, sts, err);
            showAbortDialog(msg);
            return;
        } else {
            try {
                activity.m_App.setPrinting(true);

                mStartTapeKind = stus.getTapeKind();
                mStartTapeWidth = stus.getTapeWidth();
                showTapeFeedDialog();
                activity.m_App.getServiceIf().registerFeedCallback(mFeedCallback);
                activity.m_App.getServiceIf().doTapeFeed(activity.m_App.getPrinter());
            } catch (RemoteException e) {
                e.printStackTrace();
                activity.m_App.setPrinting(false);
                mDelayHandler.post(new Runnable() {
                    public void run() {
                        if (mResultDialog != null) {
                            mResultDialog.onDismiss(mResultDialog.getDialog());
                            mResultDialog = null;
                        }
                    }
                });
            }
        }
        return;
    }

    // テープ送りとカット
    private void startTapeFeedAndCut() {
        int err;
        int sts;

        Log.d(getClass().getSimpleName() + "_", "startTapeFeed");

        // プリント中の場合は何もしない
        if (activity.m_App.isPrinting()) {
            return;
        }

        // プリンター情報が取れていない場合も何もしない
        if( (activity.m_App.getServiceIf() == null) || (activity.m_App.getPrinter() == null) ) {
            return;
        }

        showWaitingDialog();

        PrinterStatus stus = null;

        try {
            stus = activity.m_App.getServiceIf().GetPrinterStatusWithTimeout(activity.m_App.getPrinter(), STATUS_TIMEOUT_INTERVAL);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        mWaitingDialog.onDismiss(mWaitingDialog.getDialog());
        mWaitingDialog = null;


        if (isCancel) {
            // 印刷準備中にキャンセルが押されたときは以降処理しない
            return;
        }

        activity.m_App.setPrinterStatus(stus);

        if (stus == null ) {
            // プリンタ状態が取得できなかったとき=プリンタとの通信でエラーがおこったとき
            String msg = activity.getResources().getString(R.string.Resume_NetworkError_Detail);
            showAbortDialog(msg);
            return;
        }

        err = stus.getDeviceError();
        sts = stus.getDeviceStatus();
        Log.d(getClass().getSimpleName() + "_", ("DeviceError=" + err + " DeviceStatus=" + sts));
        if (err != 0) {
            String msg = com.epson.ilabel.Utility.getPrinterErrorMessage(0, activity.getResources(), 2, sts, err);
            showAbortDialog(msg);
            return;
        } else {
            try {
                activity.m_App.setPrinting(true);

                mStartTapeKind = stus.getTapeKind();
                mStartTapeWidth = stus.getTapeWidth();
                showTapeCutDialog();
                activity.m_App.getServiceIf().registerFeedCallback(mFeedCallback);
                activity.m_App.getServiceIf().doTapeCut(activity.m_App.getPrinter());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return;
    }

    /**
     * Builds the mismatch message from the layout width and the loaded width, each formatted by
     * tapeWidthMmToInchStyleAsNeeded, then posts a non-cancelable dialog of kind 3. The message
     * goes through the shared _message field, which the runnable reads when it runs.
     */
    private void showTapeAlertDialog(PrinterStatus stus, Tape tape) {

        Log.d(getClass().getSimpleName() + "_", "showTapeAlertDialog");

        AppData app = activity.getApp();
        Resources res = activity.getResources();

        int width = com.epson.ilabel.Utility.convertTapeWidthDefineToActualTapeWidth(stus.getTapeWidth());

        _message = res.getString(R.string.Tape_Confirm_Msg_,
                Utility.tapeWidthMmToInchStyleAsNeeded(tape.getTapeWidthMM(), app),
                Utility.tapeWidthMmToInchStyleAsNeeded(width, app));

        // The fragment work is posted to mDelayHandler's looper instead of running on the
        // background caller.
        mDelayHandler.postDelayed(new Runnable() {
            public void run() {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

                // Any fragment tagged "dialog" is removed first, so only one print dialog shows at
                // a time.
                Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                Bundle param = new Bundle();
                param.putInt(BUNDLE_KEY_KIND, 3);
                param.putString(BUNDLE_KEY_MESSAGE, _message);

                mResultDialog = new PrintResultDialog();
                mResultDialog.setArguments(param);
                mResultDialog.setCancelable(false);
                mResultDialog.setCallback(Print.this);

                // Registers this object and its callback with the app data so a recreated dialog
                // can reach them; the saved bundle is cleared.
                activity.m_App.setPrintDialogCallback(Print.this);
                activity.m_App.setPrint(Print.this);
                activity.m_App.setBundle(null);

                ft.add(mResultDialog, "dialog");
                // commitAllowingStateLoss avoids an exception when the activity has already saved
                // its state.
                ft.commitAllowingStateLoss();
            }
        }, 1);
    }

    /**
     * Posts a non-cancelable dialog of kind 2 with no message; onClickButton's numbers 4 and 5
     * handle the choice made in it.
     */
    private void showPageSelectDialog() {

        Log.d(getClass().getSimpleName() + "_", "showPageSelectDialog");

        mDelayHandler.postDelayed(new Runnable() {
            public void run() {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

                Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                Bundle param = new Bundle();
                param.putInt(BUNDLE_KEY_KIND, 2);
                param.putString(BUNDLE_KEY_MESSAGE, null);

                mResultDialog = new PrintResultDialog();
                mResultDialog.setArguments(param);
                mResultDialog.setCallback(Print.this);
                mResultDialog.setCancelable(false);

                activity.m_App.setPrintDialogCallback(Print.this);
                activity.m_App.setPrint(Print.this);
                activity.m_App.setBundle(null);

                ft.add(mResultDialog, "dialog");
                ft.commitAllowingStateLoss();
            }
        }, 1);
    }

    /**
     * Prepares a tape for printing. It asks the service for the resolution (360 is kept when no
     * printer is set) and for the printable size of the tape's width define, then sets zero
     * horizontal margin, the out-area margin and the tape width in pixels. On a RemoteException
     * the steps already done stay in place.
     */
    private void getPrintInfo(Tape tape) {
        IPrintService service = activity.m_App.getServiceIf();
        PrinterInformation printer = activity.m_App.getPrinter();
        resolution = 360;

        try {
            if (printer != null) {
                resolution = service.GetResolution(printer);
            }
            int tapeWidthMM = tape.getTapeWidthMM();
            int tapeWidthDefine = TapeUtil.mmToTapeWidthDef(tapeWidthMM);
            float printableSize = service.GetPrintableSize(tapeWidthDefine, resolution);
            if (printUtil != null) {
                printUtil = null;
            }
            printUtil = new TextUtil(resolution);
            // Pixels go to dip and back before the margin is computed, so the margin uses the
            // dip-rounded size.
            int printableDip = printUtil.pxTodip((int) printableSize);

            tape.setTapeHMargin(0.0f);
            tape.setOutAreaMargin(TapeUtil.getOutAreaMargin(printUtil.dipTopx(printableDip)));
            tape.setTapeWidth((int) printableSize);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * getPrintInfo must run first, because calcDisplayPosition uses the printUtil it builds; the 5
     * matches the value passed to TapeDrawer in getTapeImage.
     */
    private void calcTapeLength(Tape tape) {

        getPrintInfo(tape);
        TapeUtil.calcDisplayPosition(activity, printUtil, tape, 5, activity.m_App);

    }

    /**
     * Message shared by showTapeAlertDialog and showAbortDialog; a second call before the posted
     * runnable runs replaces the text it shows.
     */
    private String _message;

    /**
     * Posts a non-cancelable dialog of kind 0; it is used for missing status, device errors,
     * catalog width errors and aborted print or feed jobs.
     */
    private void showAbortDialog(final String message) {
        Log.d(getClass().getSimpleName() + "_", "showAbortDialog");

        _message = message;

        mDelayHandler.postDelayed(new Runnable() {
            public void run() {
                Bundle param = new Bundle();
                param.putInt(BUNDLE_KEY_KIND, 0);
                param.putString(BUNDLE_KEY_MESSAGE, _message);

                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

                Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                mResultDialog = new PrintResultDialog();
                mResultDialog.setArguments(param);
                mResultDialog.setCancelable(false);
                mResultDialog.setCallback(Print.this);

                activity.m_App.setPrintDialogCallback(Print.this);
                activity.m_App.setPrint(Print.this);
                activity.m_App.setBundle(null);

                ft.add(mResultDialog, "dialog");
                ft.commitAllowingStateLoss();
            }
        }, 1);
    }


    /**
     * Builds the dialog at once, without posting, because its only caller is the print handler on
     * its own looper; its kind is 1, and onClickButton's numbers 2 and 3 cancel or resume.
     */
    private void showResumeDialog(final String message) {
        Log.d(getClass().getSimpleName() + "_", "showResumeDialog");

        Bundle param = new Bundle();
        param.putInt(BUNDLE_KEY_KIND, 1);
        param.putString(BUNDLE_KEY_MESSAGE, message);

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        mResultDialog = new PrintResultDialog();
        mResultDialog.setArguments(param);
        mResultDialog.setCancelable(false);
        mResultDialog.setCallback(this);

        activity.m_App.setPrintDialogCallback(this);
        activity.m_App.setPrint(this);
        activity.m_App.setBundle(null);

        ft.add(mResultDialog, "dialog");
        ft.commitAllowingStateLoss();
    }

    /**
     * Shows the progress dialog of kind 1 with the page count and printer. Exceptions from the
     * transaction are only logged, so the job still starts without a visible progress dialog.
     */
    private void showProgress() {
        Log.d(getClass().getSimpleName() + "_", "showProgress");

        try {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            Bundle param = new Bundle();
            param.putInt(BUNDLE_KEY_KIND, 1);
            param.putInt("PAGE_COUNT", mPageCount);
            param.putParcelable("PRINTER_INFO", activity.m_App.getPrinter());
            mPrintingDialog = new PrintingDialog();
            mPrintingDialog.setArguments(param);
            mPrintingDialog.setCancelable(false);
            mPrintingDialog.setCallback(this);

            activity.m_App.setPrintDialogCallback(this);
            activity.m_App.setPrint(this);
            activity.m_App.setBundle(null);

            ft.add(mPrintingDialog, "dialog");
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(getClass().getSimpleName() + "_", e.getMessage());
        }
    }

    /**
     * Unlike the other dialogs, this one is committed and executed at once so mWaitingDialog is
     * attached before the caller's blocking query ends and dismisses it. It resets isCancel to
     * false.
     */
    private void showWaitingDialog() {

        Log.d(getClass().getSimpleName() + "_", "showWaitingDialog");

        try {
            isCancel = false;

            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            Bundle param = new Bundle();
            param.putInt(BUNDLE_KEY_KIND, 0);

            mWaitingDialog = new PrintingDialog();
            mWaitingDialog.setArguments(param);
            mWaitingDialog.setCancelable(false);
            mWaitingDialog.setCallback(this);

            activity.m_App.setPrintDialogCallback(this);
            activity.m_App.setPrint(this);
            activity.m_App.setBundle(null);

            ft.add(mWaitingDialog, "dialog");
            ft.commitAllowingStateLoss();
            activity.getSupportFragmentManager().executePendingTransactions();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(getClass().getSimpleName() + "_", e.getMessage());
        }
    }

    private void showWaitingDialogForAsync() {

        Log.d(getClass().getSimpleName() + "_", "showWaitingDialogForAsync");

        try {
            isCancel = false;
            mWaitingDialog = null;

            mDelayHandler.postDelayed(new Runnable() {
                public void run() {
                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

                    Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    Bundle param = new Bundle();
                    param.putInt(BUNDLE_KEY_KIND, 0);

                    mWaitingDialog = new PrintingDialog();
                    mWaitingDialog.setArguments(param);
                    mWaitingDialog.setCancelable(false);
                    mWaitingDialog.setCallback(Print.this);

                    activity.m_App.setPrintDialogCallback(Print.this);
                    activity.m_App.setPrint(Print.this);
                    activity.m_App.setBundle(null);

                    ft.add(mWaitingDialog, "dialog");
                    ft.commitAllowingStateLoss();
                }
            }, 1);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(getClass().getSimpleName() + "_", e.getMessage());
        }
    }

    /**
     * The canceling dialog, kind 2, is stored in mWaitingDialog, so another id 0 press while it
     * shows takes onClickButton's preparation branch.
     */
    private void showCancelingDialog() {
        Log.d(getClass().getSimpleName() + "_", "showCancelingDialog");

        try {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            Bundle param = new Bundle();
            param.putInt(BUNDLE_KEY_KIND, 2);

            mWaitingDialog = new PrintingDialog();
            mWaitingDialog.setArguments(param);
            mWaitingDialog.setCancelable(false);
            mWaitingDialog.setCallback(this);

            activity.m_App.setPrintDialogCallback(this);
            activity.m_App.setPrint(this);
            activity.m_App.setBundle(null);

            ft.add(mWaitingDialog, "dialog");
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(getClass().getSimpleName() + "_", e.getMessage());
        }
    }

    /**
     * Kind 4 with the feeding text; the feed handler shows its button only during the prepare
     * phase and dismisses it on complete or abort.
     */
    private void showTapeFeedDialog() {
        Log.d(getClass().getSimpleName(), "showTapeFeedDialog");
        try {
            isCancel = false;

            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            Bundle param = new Bundle();
            param.putInt(BUNDLE_KEY_KIND, 4);
            param.putString(BUNDLE_KEY_MESSAGE, activity.getString(R.string.Feeding));

            mResultDialog = new PrintResultDialog();
            mResultDialog.setArguments(param);
            mResultDialog.setCancelable(false);
            mResultDialog.setCallback(this);

            activity.m_App.setPrintDialogCallback(this);
            activity.m_App.setPrint(this);
            activity.m_App.setBundle(null);

            ft.add(mResultDialog, "dialog");
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as showTapeFeedDialog, with the feeding-and-cutting text.
     */
    private void showTapeCutDialog() {
        Log.d(getClass().getSimpleName(), "showTapeCutDialog");

        try {
            isCancel = false;

            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            Bundle param = new Bundle();
            param.putInt(BUNDLE_KEY_KIND, 4);
            param.putString(BUNDLE_KEY_MESSAGE, activity.getString(R.string.Feeding_and_cutting));

            mResultDialog = new PrintResultDialog();
            mResultDialog.setArguments(param);
            mResultDialog.setCancelable(false);
            mResultDialog.setCallback(this);

            activity.m_App.setPrintDialogCallback(this);
            activity.m_App.setPrint(this);
            activity.m_App.setBundle(null);

            ft.add(mResultDialog, "dialog");
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders mTargetTape, which onBeginPage set for the current page, so onBeginPage must run
     * before this for each page. The RGB_565 bitmap is tape length wide and tape width high, in
     * pixels.
     */
    private Bitmap getTapeImage() {
        // タグレイアウトからBitmap画像を作成する

        // 印刷する状態を再現するため、再度テープサイズの取得をする
        getPrintInfo(mTargetTape);
        mTargetTape.setTapeHMargin(0.0f);

        TapeDrawer drawer = new TapeDrawer(activity, mTargetTape, 5, resolution);
        Bitmap b = Bitmap.createBitmap((int) mTargetTape.getTapeLength(), (int) mTargetTape.getTapeWidth(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        drawer.drawCanvas(c, activity.m_App);

        // ミラーの時には画像を反転する
        if (mTargetTape.isMirrorMode()) {
            Matrix matrix = new Matrix();
            // preScale(-1, 1) flips the image left to right for mirror printing.
            matrix.preScale(-1, 1);
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        }
        return b;
    }

    /**
     * Queries the service with the given timeout and returns the raw status, null on failure. Kind
     * 13 stores a copy with zero device status and error that keeps the tape kind and width, and a
     * null result is then not stored; other kinds store the raw result. MainActivity gets -1, -1
     * for a null status, and other activities update their popup StatusDisplay.
     */
    private PrinterStatus updateStatusDisplay(int kind, int timeout) {
        Log.d(getClass().getSimpleName() + "_", "updateStatusDisplay");
        PrinterStatus status = null;
        try {
            status = activity.m_App.getServiceIf().GetPrinterStatusWithTimeout(activity.m_App.getPrinter(), timeout);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if(kind != 13) {
            activity.m_App.setPrinterStatus(status);
        }else if(status!=null){
            activity.m_App.setPrinterStatus(new PrinterStatus(0,0,status.getTapeKind(),status.getTapeWidth()));
        }

        if (activity instanceof MainActivity) {
            if (status != null) {
                ((MainActivity) activity).dispPrinterStatusDelay(kind, status.getDeviceStatus(), status.getDeviceError());
            } else {
                ((MainActivity) activity).dispPrinterStatusDelay(kind, -1, -1);
            }
        }

        StatusDisplay statusDisplay = (StatusDisplay) activity.findViewById(R.id.popup);
        if (statusDisplay != null && !(activity instanceof MainActivity)) {
            statusDisplay.dispDataDelay(kind, status);
        }
        return  status;
    }

    /**
     * Same display update without a query; the given status, which may be null, is stored as is.
     */
    private void updateStatusDisplay(int kind, PrinterStatus stus) {
        Log.d(getClass().getSimpleName() + "_", "updateStatusDisplay");
        activity.m_App.setPrinterStatus(stus);

        if (activity instanceof MainActivity) {
            if (stus != null) {
                ((MainActivity) activity).dispPrinterStatusDelay(kind, stus.getDeviceStatus(), stus.getDeviceError());
            } else {
                ((MainActivity) activity).dispPrinterStatusDelay(kind, -1, -1);
            }
        }

        StatusDisplay statusDisplay = (StatusDisplay) activity.findViewById(R.id.popup);
        if (statusDisplay != null && !(activity instanceof MainActivity)) {
            statusDisplay.dispDataDelay(kind, stus);
        }
    }

    /**
     * onBeginPage and onDrawContents do their work in the callback itself because the service
     * reads param and canvas when they return; the other callbacks only post Messages to the print
     * handler.
     */
    private IPrintServiceCallback mPrintCallback = new IPrintServiceCallback.Stub() {
        @Override
        public void onStartPrint() throws RemoteException {
            Log.d("IPrintServiceCallback", "onStartPrint");
        }

        /**
         * プリント中数度呼ばれる
         * @param param
         * @throws RemoteException
         */
        @Override
        public void onDrawContents(PrintDrawParameter param) throws RemoteException {
            Log.d("IPrintServiceCallback", "onDrawContents: pageIndex=" + param.getPageIndex());

            Canvas canvas = param.getCanvas();

            // For all pages the service index counts from 1, so index 1 gives page 0; for a single
            // page every index maps to mTargetPage.
            final int page = (int) (mTargetPage == -1 ? (param.getPageIndex() - 1) : mTargetPage);
            try {
                Log.d("IPrintServiceCallback", " page = " + page);
                if (page != mDrawPage && mDrawBitmap != null) {
                    mDrawBitmap.recycle();
                    mDrawBitmap=null;
                }
                if (mDrawBitmap == null) {

                    // The page is drawn from mTargetTape, which onBeginPage has just set for this
                    // page.
                    mDrawBitmap = getTapeImage();

                    // 印刷履歴を一度だけ保存する
                    if(!isSaved) {
                        // When isSaveTape(1) is false, history 1 is deleted before the new entry
                        // is added.
                        if(!activity.m_App.isSaveTape(1)) {
                            activity.m_App.deleteHistory(1, null);
                        }
                        String picturePrintPath = "_Print.le2";
                        // All-pages jobs save the tape at mHistoryPage with the true flag, and
                        // single-page jobs save the current tape with false; saveUpdateInfo always
                        // gets the mHistoryPage tape.
                        Tape t = TapeManager.getInstance().getTape(mHistoryPage);
                        String printPath = null;
                        if (mTargetPage == -1) {
                            printPath = activity.saveTapeInfo(t, picturePrintPath, true);
                        } else {
                            printPath = activity.saveTapeInfo(TapeManager.getInstance().getCurrentTape(), picturePrintPath, false);
                        }

                        if (printPath != null) {

                            activity.m_App.addHistory(1, printPath);
                            activity.saveUpdateInfo(t, printPath);

                            TapeManager tManager = TapeManager.getInstance();
                            Bitmap capture;
                            // For a mix-length tape with a held snapshot, the saved thumbnail comes
                            // from the first tape of the full snapshot, including empty layouts,
                            // and not from the reduced print list.
                            if (tManager.getCurrentTape().isMixLength() && !originalTapes.isEmpty()) {
                                capture = activity.makeSaveImage(originalTapes.get(0).clone());
                            } else if (mTargetPage == -1) {
                                capture = activity.makeSaveImage(tManager.getTape(0).clone());
                            } else {
                                capture = activity.makeSaveImage(tManager.getCurrentTape().clone());
                            }

                            if (capture != null) {
                                if (activity.saveTapeImage(printPath, capture)) {
                                    // isSaved is set only when the image save succeeds, so a
                                    // failed save is tried again on the next render.
                                    isSaved = true;
                                }
                                capture.recycle();
                            }

                        }
                    }
                    mDrawPage = page;
                }
                // Drawn at the origin on every call, also when the cached bitmap is reused.
                canvas.drawBitmap(mDrawBitmap, 0, 0, new Paint());

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //プリント中
        @Override
        public void onBeginPage(PrintPageParameter param) throws RemoteException {
            Log.d("IPrintServiceCallback", "onBeginPage: pageIndex=" + param.getPageIndex());
            int page;
            // For a mix-length current tape in MainActivity with flags present, the full-list
            // position is mapped to a reduced-list position by counting true flags up to it. With
            // flags [true, false, true], position 2 counts two and becomes 1. availableTape holds
            // flags only in doPrint's mix-length path.
            if (mTargetPage == -1) {
                page = param.getPageIndex() - 1;
            } else {
                page = mTargetPage;
                if( activity instanceof  MainActivity) {
                    TapeManager tManager = TapeManager.getInstance();
                    Tape currnetTape = tManager.getCurrentTape();
                    // 空のテープを除いた印刷対象内での位置に変換する
                    if( currnetTape.isMixLength() && availableTape != null && availableTape.size() > 0 ) {
                        int tmpPage = -1;
                        for(int i = 0 ; i < page+1; i++){
                            if(availableTape.get(i)){
                                tmpPage ++;
                            }
                        }
                        page = tmpPage;
                    }
                }
            }
            Log.d("IPrintServiceCallback", " page = " + page);

            mTargetTape = null;
            // Each page gets a fresh clone, so print-time margin and width changes do not touch
            // the stored layout. Its computed length becomes the page width sent back to the
            // service.
            mTargetTape = TapeManager.getInstance().getTape(page).clone();
            calcTapeLength(mTargetTape);
            int tapeLength = (int) mTargetTape.getTapeLength();
            param.setPageWidth(tapeLength);
            int pageMargin = (int) mTargetTape.getTapeWMargin();
            param.setPageMargin(pageMargin);
        }

        //プリントバッファ送信中
        @Override
        public void onBeginProcess() throws RemoteException {
            // Reported as STATE_PROCESSING, for which the handler hides the progress dialog's
            // cancel button.
            Log.d("IPrintServiceCallback", "onBeginProcess");

            Message msg = new Message();
            Bundle bundle = msg.getData();
            bundle.putInt(BUNDLE_KEY_PHASE, STATE_PROCESSING);
            msg.setData(bundle);
            mPrintCallbackHandler.sendMessage(msg);
        }

        //プリント中
        @Override
        public void onPrintingPage(int pageIndex) throws RemoteException {
            Log.d("IPrintServiceCallback", "onPrintingPage: pageIndex=" + pageIndex);

            Message msg = new Message();
            Bundle bundle = msg.getData();
            bundle.putInt(BUNDLE_KEY_PHASE, STATE_PRINTING);
            bundle.putInt(BUNDLE_KEY_PAGE, pageIndex);
            msg.setData(bundle);
            mPrintCallbackHandler.sendMessage(msg);
        }

        //処理終了
        @Override
        public void onPrintEnd() throws RemoteException {
            Log.d("IPrintServiceCallback", "onPrintEnd");

            TapeManager tmanager = TapeManager.getInstance();
            // The full list is restored before the completion Message is posted.
            if (tmanager.getCurrentTape().isMixLength()) {
                if (originalTapes != null && originalTapes.size() > 0) {
                    // 実施が終わったら保持しているtapesを再セットするひと
                    restoreTapes();
                }
            }

            Message msg = new Message();
            Bundle bundle = msg.getData();
            bundle.putInt(BUNDLE_KEY_PHASE, STATE_COMPLETE);
            msg.setData(bundle);
            mPrintCallbackHandler.sendMessage(msg);

            // This blocks the callback for up to STATUS_TIMEOUT_INTERVAL while the status is
            // refreshed; the handler clears the printing flag again and unregisters.
            updateStatusDisplay(12, STATUS_TIMEOUT_INTERVAL);
            activity.m_App.setPrinting(false);
        }

        //印刷停止
        @Override
        public void onAbortPrint(int errorStatus, int deviceStatus, PrintAbortParameter param) throws RemoteException {
            String message;
            int kind;
            Log.d("IPrintServiceCallback", "onAbortPrint: errorStatus=" + errorStatus + " deviceStatus=" + deviceStatus);

            TapeManager tmanager = TapeManager.getInstance();
            // An abort also ends the job, so the snapshot is restored just as in onPrintEnd.
            if (tmanager.getCurrentTape().isMixLength()) {
                if (originalTapes != null && originalTapes.size() > 0) {
                    // 実施が終わったら保持しているtapesを再セットするひと
                    restoreTapes();
                }
            }

            kind = 0;
            message = com.epson.ilabel.Utility.getPrinterErrorMessage(kind, activity.getResources(), 2, errorStatus, deviceStatus);
            // Fills the abort parameter the service receives with the error title and text.
            param.setTickerMessage(activity.getResources().getString(R.string.TEPRA_ERROR_TITLE));
            param.setTitleMessage(activity.getResources().getString(R.string.TEPRA_ERROR_TITLE));
            param.setTextMessage(message);
            Log.w("IPrintServiceCallback", "message = " + message);

            Message msg = new Message();
            Bundle bundle = msg.getData();
            bundle.putInt(BUNDLE_KEY_PHASE, STATE_ABORT);
            bundle.putString(BUNDLE_KEY_MESSAGE, message);
            bundle.putInt(BUNDLE_KEY_ERROR_STATUS, errorStatus);
            bundle.putInt(BUNDLE_KEY_DEVICE_STATUS, deviceStatus);
            msg.setData(bundle);
            mPrintCallbackHandler.sendMessage(msg);
            // The handler unregisters the callback and shows the abort dialog.
            activity.m_App.setPrinting(false);
        }

        //一時停止中
        @Override
        public void onSuspendPrint(int errorStatus, int deviceStatus) throws RemoteException {
            Log.d("IPrintServiceCallback", "onSuspendPrint: errorStatus=" + errorStatus + " deviceStatus=" + deviceStatus);

            // The reduced tape list and the printing flag stay, because the job can still be
            // resumed through COMMAND_RESUME; a cancel ends it through onPrintEnd or onAbortPrint.
            String message;
            int kind;
            kind = 1;
            message = com.epson.ilabel.Utility.getPrinterErrorMessage(kind, activity.getResources(), 2, errorStatus, deviceStatus);
            Log.w("IPrintServiceCallback", "message = " + message);

            Message msg = new Message();
            Bundle bundle = msg.getData();
            bundle.putInt(BUNDLE_KEY_PHASE, STATE_SUSPEND);
            bundle.putString(BUNDLE_KEY_MESSAGE, message);
            bundle.putInt(BUNDLE_KEY_ERROR_STATUS, errorStatus);
            bundle.putInt(BUNDLE_KEY_DEVICE_STATUS, deviceStatus);
            msg.setData(bundle);
            mPrintCallbackHandler.sendMessage(msg);
        }
    };

    /**
     * Static with a WeakReference, so a queued Message does not keep the Print object alive. If it
     * has been collected, the dereference fails and the catch logs it.
     */
    private static class PrintCallbackHandler extends Handler {
        private WeakReference<Print> mPrint;

        PrintCallbackHandler(Print print) {
            mPrint = new WeakReference<Print>(print);
        }

        @Override
        public void handleMessage(Message msg) {
            Print print = mPrint.get();

            try {
                int phase = msg.getData().getInt(BUNDLE_KEY_PHASE);
                Log.d(getClass().getSimpleName(), "handleMessage: phase=" + phase);

                // Checked separately from the chain below, which covers PRINTING, COMPLETE, ABORT
                // and SUSPEND.
                if (phase == STATE_PROCESSING) {
                    if (print.mPrintingDialog != null) {
                        // The cancel button is hidden and MainActivity's goneMask is called once
                        // the service reports processing.
                        print.mPrintingDialog.setCancelButtonVisibility(View.INVISIBLE);
                        if( print.activity instanceof MainActivity) {
                            ((MainActivity) print.activity).goneMask();
                        }
                    }
                }
                if (phase == STATE_PRINTING) {
                    int page = msg.getData().getInt(BUNDLE_KEY_PAGE);
                    if (print.mPrintingDialog != null) {
                        print.mPrintingDialog.setPrintingPage(page);
                    }
                } else if (phase == STATE_COMPLETE) {
                    // Completion dismisses both dialogs, clears the printing flag, unregisters the
                    // print callback and calls doPrintEnd.
                    if (print.mPrintingDialog != null) {
                        print.mPrintingDialog.onDismiss(print.mPrintingDialog.getDialog());
                        print.mPrintingDialog = null;
                    }

                    if (print.mWaitingDialog != null) {
                        print.mWaitingDialog.onDismiss(print.mWaitingDialog.getDialog());
                    }
                    print.activity.m_App.setPrinting(false);

                    try {
                        print.activity.m_App.getServiceIf().unregisterServiceCallback(print.mPrintCallback);
                    } catch (Exception e) {
                        Toast.makeText(print.activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    print.doPrintEnd();
                } else if (phase == STATE_ABORT) {
                    if (print.mPrintingDialog != null) {
                        print.mPrintingDialog.onDismiss(print.mPrintingDialog.getDialog());
                        print.mPrintingDialog = null;
                    }

                    try {
                        print.activity.m_App.getServiceIf().unregisterServiceCallback(print.mPrintCallback);
                    } catch (Exception e) {
                        Toast.makeText(print.activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    // Rebuilt from the Message's device and error status plus the tape kind and
                    // width saved at job start.
                    PrinterStatus stus = new PrinterStatus(msg.getData().getInt(BUNDLE_KEY_DEVICE_STATUS), msg.getData().getInt(BUNDLE_KEY_ERROR_STATUS), print.mStartTapeKind, print.mStartTapeWidth);
                    print.updateStatusDisplay(12, stus);
                    print.showAbortDialog(msg.getData().getString(BUNDLE_KEY_MESSAGE));
                } else if (phase == STATE_SUSPEND) {
                    // The print callback stays registered, since the job can still resume or be
                    // canceled from the resume dialog.
                    if (print.mPrintingDialog != null) {
                        print.mPrintingDialog.onDismiss(print.mPrintingDialog.getDialog());
                        print.mPrintingDialog = null;
                    }

                    PrinterStatus stus = new PrinterStatus(msg.getData().getInt(BUNDLE_KEY_DEVICE_STATUS), msg.getData().getInt(BUNDLE_KEY_ERROR_STATUS), print.mStartTapeKind, print.mStartTapeWidth);
                    print.updateStatusDisplay(12, stus);
                    print.showResumeDialog(msg.getData().getString(BUNDLE_KEY_MESSAGE));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as mPrintCallback for feed and cut operations; its messages go to
     * FeedCallbackHandler.
     */
    private IPrintFeedCallback mFeedCallback = new IPrintFeedCallback.Stub() {
        @Override
        public void onAbortTapeFeedOperation(int errorStatus, int deviceStatus) throws RemoteException {

            String message;
            int kind;
            Log.d("IPrintFeedCallback", "onAbortTapeFeedOperation");
            Log.d("IPrintFeedCallback", " errorStatus=" + errorStatus);
            Log.d("IPrintFeedCallback", " deviceStatus=" + deviceStatus);

            kind = 0;
            // Builds the message with 4 where the print paths pass 2.
            message = com.epson.ilabel.Utility.getPrinterErrorMessage(kind, activity.getResources(), 4, errorStatus, deviceStatus);
            Log.w("IPrintFeedCallback", "message = " + message);

            Message msg = new Message();
            Bundle bundle = msg.getData();
            bundle.putInt(BUNDLE_KEY_PHASE, STATE_ABORT);
            bundle.putString(BUNDLE_KEY_MESSAGE, message);
            bundle.putInt(BUNDLE_KEY_ERROR_STATUS, errorStatus);
            bundle.putInt(BUNDLE_KEY_DEVICE_STATUS, deviceStatus);
            msg.setData(bundle);
            mFeedCallbackHandler.sendMessage(msg);
        }


        @Override
        public void onChangeTapeFeedOperationPhase(int phase) throws RemoteException {
            Log.d("IPrintFeedCallback", "onChangeTapeFeedOperationPhase");
            Log.d("IPrintFeedCallback", " phase=" + phase);

            // サービスのテープ送りフェーズを画面側の状態に変換する
            int _phase = -1;
            switch (phase) {
                case 1:
                    _phase = STATE_PREPARE;
                    break;
                case 2:
                    _phase = STATE_PROCESSING;
                    break;
                case 3:
                    _phase = STATE_PRINTING;
                    break;
                case 4:
                    _phase = STATE_COMPLETE;
                    break;
                default:
                    break;
            }

            Message msg = new Message();
            Bundle bundle = msg.getData();
            bundle.putInt(BUNDLE_KEY_PHASE, _phase);
            msg.setData(bundle);
            mFeedCallbackHandler.sendMessage(msg);
        }
    };

    /**
     * Same weak binding as PrintCallbackHandler, but without a catch around the dereference.
     */
    private static class FeedCallbackHandler extends Handler {
        private WeakReference<Print> mPrint;

        FeedCallbackHandler(Print print) {
            mPrint = new WeakReference<Print>(print);
        }

        @Override
        public void handleMessage(Message msg) {
            Print print = mPrint.get();

            int phase = msg.getData().getInt(BUNDLE_KEY_PHASE);

            if (print.mResultDialog != null) {
                print.mResultDialog.setButtonVisibility((phase == STATE_PREPARE) ? View.VISIBLE : View.INVISIBLE);
            }

            // Completion dismisses the dialogs, clears the printing flag, stores a status with
            // zero error built from the saved tape kind and width, and unregisters the feed
            // callback.
            if (phase == STATE_COMPLETE) {
                if (print.mResultDialog != null) {
                    print.mResultDialog.onDismiss(print.mResultDialog.getDialog());
                    print.mResultDialog = null;
                }

                if (print.mWaitingDialog != null) {
                    print.mWaitingDialog.onDismiss(print.mWaitingDialog.getDialog());
                    print.mWaitingDialog = null;
                }
                print.activity.m_App.setPrinting(false);

                try {
                    PrinterStatus stus = new PrinterStatus(0, 0, print.mStartTapeKind, print.mStartTapeWidth);
                    print.updateStatusDisplay(12, stus);
                    print.activity.m_App.getServiceIf().unregisterFeedCallback(print.mFeedCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (phase == STATE_ABORT) {
                // An abort clears the flag and unregisters like completion, then shows the
                // device's status and the abort dialog.
                if (print.mResultDialog != null) {
                    print.mResultDialog.onDismiss(print.mResultDialog.getDialog());
                    print.mResultDialog = null;
                }

                print.activity.m_App.setPrinting(false);
                try {
                    print.activity.m_App.getServiceIf().unregisterFeedCallback(print.mFeedCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                PrinterStatus stus = new PrinterStatus(msg.getData().getInt(BUNDLE_KEY_DEVICE_STATUS), msg.getData().getInt(BUNDLE_KEY_ERROR_STATUS), print.mStartTapeKind, print.mStartTapeWidth);
                print.updateStatusDisplay(12, stus);
                print.showAbortDialog(msg.getData().getString(BUNDLE_KEY_MESSAGE));
            }
        }
    }


    // ダイアログからのコールバック
    private static class DialogCallbackHandler extends Handler {
        private WeakReference<Print> mPrint;

        DialogCallbackHandler(Print print) {
            LogUtils.d("PPP kita-");
            mPrint = new WeakReference<Print>(print);
        }

        /**
         * Runs the dialog commands on this handler's looper; COMMAND_PRINT calls startPrint, which
         * blocks here on its status query.
         */
        @Override
        public void handleMessage(Message msg) {
            Print print = mPrint.get();

            int command = msg.getData().getInt(BUNDLE_KEY_COMMAND);
            if (command == COMMAND_PRINT) {
                print.startPrint();
            } else if (command == COMMAND_CANCEL) {
                print.doPrintCancel();
            } else if (command == COMMAND_RESUME) {
                // A resume re-reads the status with the short timeout and refreshes the saved tape
                // kind and width.
                PrinterStatus stus = print.updateStatusDisplay(13, RESUME_TIMEOUT_INTERVAL);
                TapeManager tapeManager = TapeManager.getInstance();
                Tape tape = tapeManager.getCurrentTape().clone();

                if (tapeManager.getCurrentTape() != null ) {
                    int tapeWidth = com.epson.ilabel.Utility.convertActualTapeWidthToTapeWidthDefine(tape.getTapeWidthMM());
                    if (stus != null) {
                        print.mStartTapeKind = stus.getTapeKind();
                        print.mStartTapeWidth = stus.getTapeWidth();
                    }
                    // A width of 0 or a missing status counts as a match: layout define X against
                    // printer define 0 goes straight to resuming. A real mismatch shows the width
                    // alert with mTapeWidth already set, so onClickButton's choice 6 resumes and
                    // choice 7 cancels.
                    if (stus != null && stus.getTapeWidth() != 0 && tapeWidth != stus.getTapeWidth()) {
                        // ダイアログを表示
                        print.showTapeAlertDialog(stus, tape);
                    } else {
                        print.showProgress();
                        print.doPrintResume();
                    }

                } else {
                    Toast.makeText(print.activity, "TapeWidth Error!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
