// Stand-in for the label printer's SDK: print jobs and tape feeds on the simulated printer.
// A job runs on a worker thread and reports phases 1 (accepted), 2 (printing), 3 (finishing) and
// 4 (done, also after cancelPrint) through the LWPrintCallback; a tape feed or a page takes a
// second.
// Each page and copy is drawn by the LWPrintDraw into a bitmap of the size it gives and written
// as a PNG into the folder named by the system property lwprint.outputDir (by default the
// Context's cache dir/lwprint), so what was printed can be looked at. A device error suspends the
// job until resumeOfPrint or cancelPrint; no answer from the printer (-16) aborts it.
package com.epson.lwprint.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

public class LWPrintForApp extends LWPrint {
    /** How long the simulated printer takes to feed the tape, or to print one page. */
    private static final long MOTION_MILLIS = 1000;

    private volatile LWPrintCallback mCallback;
    private volatile int mPageNumber;
    private volatile float mProgress;

    public LWPrintForApp(Context context) {
        super(context);
    }

    public void setCallback(LWPrintCallback callback) {
        mCallback = callback;
    }

    /** The kinds of code that the next job holds; the simulated printer prints them all alike. */
    public void setObjectType(Set<LWPrintObjectType> objectTypes) {
    }

    /** Running page counter, 1 to pages x copies; 0 before the first page. */
    public int getPageNumberOfPrinting() {
        return mPageNumber;
    }

    public float getProgressOfPrint() {
        return mProgress;
    }

    public void resumeOfPrint() {
        synchronized (mJobLock) {
            mResumed = true;
            mJobLock.notifyAll();
        }
    }

    public void doPrint(final LWPrintDraw draw, Map<String, Object> parameters) {
        Object copies = parameters == null ? null : parameters.get("ParameterKeyCopies");
        final int copyCount = copies instanceof Integer ? Math.max(1, (Integer) copies) : 1;
        startJob();
        new Thread(new Runnable() {
            @Override
            public void run() {
                print(mCallback, draw, copyCount);
            }
        }, "LWPrint").start();
    }

    /** 0 = feed, -1 = feed and cut. */
    public void doTapeFeed(int mode) {
        startJob();
        new Thread(new Runnable() {
            @Override
            public void run() {
                LWPrintCallback callback = mCallback;
                callback.onChangeTapeFeedOperationPhase(LWPrintForApp.this, 1);
                int error = getDeviceErrorFromStatus(fetchPrinterStatus());
                if (error != 0 && !isCancelled()) {
                    callback.onAbortTapeFeedOperation(LWPrintForApp.this, 0, error);
                    return;
                }
                if (!isCancelled()) {
                    callback.onChangeTapeFeedOperationPhase(LWPrintForApp.this, 2);
                    runFor(MOTION_MILLIS);
                }
                if (!isCancelled()) {
                    callback.onChangeTapeFeedOperationPhase(LWPrintForApp.this, 3);
                }
                callback.onChangeTapeFeedOperationPhase(LWPrintForApp.this, 4);
            }
        }, "LWPrintTapeFeed").start();
    }

    private void print(LWPrintCallback callback, LWPrintDraw draw, int copies) {
        callback.onChangePrintOperationPhase(this, 1);
        if (!waitUntilReady(callback)) {
            return;
        }
        File folder = outputFolder();
        long job = System.currentTimeMillis();
        int pages = draw.getNumberOfPages();
        if (!isCancelled()) {
            callback.onChangePrintOperationPhase(this, 2);
            draw.beginJob();
            for (int copy = 1; copy <= copies && !isCancelled(); copy++) {
                for (int page = 1; page <= pages && !isCancelled(); page++) {
                    mPageNumber = (copy - 1) * pages + page;
                    runFor(MOTION_MILLIS);
                    if (isCancelled()) {
                        break;
                    }
                    draw.beginPage(page);
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, draw.getContentWidthForPage(page)),
                            Math.max(1, draw.getContentHeightForPage(page)), Bitmap.Config.ARGB_8888);
                    draw.drawContent(new Canvas(bitmap), page);
                    draw.endPage();
                    writePng(bitmap, new File(folder, "job" + job + "-page" + page + "-copy" + copy + ".png"));
                    mProgress = (float) mPageNumber / (pages * copies);
                }
            }
            draw.endJob();
            if (!isCancelled()) {
                callback.onChangePrintOperationPhase(this, 3);
            }
        }
        callback.onChangePrintOperationPhase(this, 4);
    }

    /**
     * Checks the printer before printing: no answer aborts the job (false), another device error
     * suspends it until resumeOfPrint looks again or cancelPrint ends it.
     */
    private boolean waitUntilReady(LWPrintCallback callback) {
        int error;
        while ((error = getDeviceErrorFromStatus(fetchPrinterStatus())) != 0 && !isCancelled()) {
            if (error == -16) {
                callback.onAbortPrintOperation(this, 0, error);
                return false;
            }
            callback.onSuspendPrintOperation(this, 0, error);
            synchronized (mJobLock) {
                while (!mResumed && !mCancelled) {
                    try {
                        mJobLock.wait();
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
                mResumed = false;
            }
        }
        return true;
    }

    /** The tape moves for a while; cancelPrint stops it early. */
    private void runFor(long millis) {
        synchronized (mJobLock) {
            try {
                if (!mCancelled) {
                    mJobLock.wait(millis);
                }
            } catch (InterruptedException e) {
                mCancelled = true;
            }
        }
    }

    private void startJob() {
        synchronized (mJobLock) {
            mCancelled = false;
            mResumed = false;
        }
        mPageNumber = 0;
        mProgress = 0f;
    }

    private boolean isCancelled() {
        synchronized (mJobLock) {
            return mCancelled;
        }
    }

    private File outputFolder() {
        String folder = System.getProperty("lwprint.outputDir");
        File dir = folder != null ? new File(folder) : new File(mContext.getCacheDir(), "lwprint");
        dir.mkdirs();
        return dir;
    }

    private static void writePng(Bitmap bitmap, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.w("LWPrint", "cannot write " + file, e);
        }
    }
}
