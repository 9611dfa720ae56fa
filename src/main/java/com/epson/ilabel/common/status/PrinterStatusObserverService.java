/*
 * Polls the printer on a background thread and broadcasts each result within the app. start
 * launches or wakes the observer thread, stop only mutes the periodic fetches, and complete ends
 * the loop. setPrinterInformation points the shared SDK object at a printer and may request a
 * one-off fetch. That fetch runs on its own thread and is broadcast even when observation is off.
 * The flags, the interval and mLwPrint are shared between callers and these threads.
 */
package com.epson.ilabel.common.status;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.epson.ilabel.MainActivity;
import com.epson.lwprint.sdk.LWPrintForApp;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PrinterStatusObserverService extends Service{

    protected static final String UpdateStatusAction = PrinterStatusObserverService.class.getName() + ".UpdateStatusAction";
    protected static final String PrinterStatusKey = "PrinterStatusKey";
    protected static final String PrinterInformationKey = "PrinterInformationKey";

    /**
     * Sleep between polls in milliseconds: 30 * 1000 = 30000, that is 30 seconds.
     */
    private long mInterval = 30*1000;
    private LWPrintForApp mLwPrint;
    private boolean mObservationFlag; // 監視ON/OFF for 監視スレッド
    private boolean mSuspended = false; // ステータス取得ON/OFF for（結果）ステータス通知
    private Thread mObserverThread;

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        PrinterStatusObserverService getService() {
            return PrinterStatusObserverService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * ステータス取得処理を開始する.
     */
    public void start() {
        mSuspended = false; // （結果）ステータス通知ON
        // A new thread starts whenever observation is off; an earlier thread still alive leaves
        // its loop. Otherwise the running thread is interrupted, so it polls again without
        // finishing its sleep.
        if (!mObservationFlag) {
            mObservationFlag = true;
            mObserverThread = new Thread(mObserverRunnable);
            mObserverThread.start(); // 取得開始
        } else {
            mObserverThread.interrupt(); // 実行中のスレッドがあるなら「継続」
        }
    }

    /**
     * ステータス取得処理を休止する（次開始すれば取得継続される）.
     */
    public void stop() {
        // The thread keeps looping and sleeping; while suspended, only the fetch inside the loop
        // is skipped.
        mSuspended = true; // （結果）ステータス通知OFF
    }

    /**
     * ステータス取得処理を終了する（次開始すれば取得再開始される）.
     */
    public void complete() {
        mObservationFlag = false; // 監視OFF
        if (mObserverThread != null) {
            mObserverThread.interrupt(); // 睡眠中のスレッドを起こす
        }
    }

    /**
     * プリンタに関する情報をセットする.
     *
     * @param information プリンタモデル情報、ネットワーク情報を含むハッシュマップ
     * @param fetchesImmediately 即初回状態取得する場合は true
     */
    public void setPrinterInformation(Map<String, String> information, boolean fetchesImmediately) {
        // 前回リクエストと異なる場合
        LWPrintForApp lprint = mLwPrint; // ローカル変数にコピー
        // Read before mLwPrint is replaced, so it holds the information from the previous call.
        Map<String, String> lastInfo = lprint != null ? lprint.getPrinterInformation() : null;

        boolean isNull = (information == null);
        if (!isNull) {
            mLwPrint = MainActivity.sharedLWPrint();
            mLwPrint.setPrinterInformation(information);

            // 変更あり（＆即取得指定）または当初は取得依頼
            boolean isChanged = fetchesImmediately && ((lastInfo != null) && !lastInfo.equals(information));
            // Example: a first call with no earlier information fetches even when
            // fetchesImmediately is false. A later call with equal information does not fetch.
            boolean isInitial = (lastInfo == null);
            if (isChanged || isInitial) {
                requestFetchPrinterStatus();
            }
        }
    }

    /**
     * 状態通知間隔＜msec＞.
     * @param interval 状態通知間隔＜msec＞
     */
    public void setInterval(long interval) {
        if (mInterval != interval) {
            mInterval = interval;
            if (mObserverThread != null) {
                // Waking the thread makes it poll at once and then sleep for the new interval,
                // instead of finishing the old sleep first.
                mObserverThread.interrupt(); // 睡眠中のスレッドを解除
            }
        }
    }

    /**
     * プリンタ状態を即時取得、通知することを要求する.
     */
    public void requestFetchPrinterStatus() {
        new Thread() {
            @Override
            public void run() {
                // Passing true broadcasts the result even when observation is off. A new thread
                // for each call means the caller does not wait on the printer.
                fetchPrinterStatus(true);
            }
        }.start();
    }
    
    /**
     * 状態を監視してゆき定期的に通知を送るスレッド.
     */
    private Runnable mObserverRunnable = new Runnable() {
        @Override
        public void run() {
            while (mObservationFlag && mObserverThread == Thread.currentThread()) {
                if (!mSuspended) {
                    fetchPrinterStatus(false);
                }

                try {
                    Thread.sleep(mInterval);
                } catch (InterruptedException e) {
                    // InterruptedException が送られてきたとき
                    if (!mObservationFlag) {
                        break;
                    }
                } finally {
                    // An interrupt while observation is still on falls through here and loops
                    // again, polling at once. With observation off, both checks break out.
                    if (!mObservationFlag) {
                        break;
                    }
                }
            }
        }
    };
    
    private void fetchPrinterStatus(boolean isImmediate) {
        // The local copy keeps one object for the whole call even if setPrinterInformation swaps
        // mLwPrint meanwhile.
        LWPrintForApp lprint = mLwPrint; // ローカル変数にコピー

        if (lprint != null) {
            Map<String, Integer> status = null;
            if (!TextUtils.isEmpty(lprint.getModelName())) {
                status = lprint.fetchPrinterStatus();
            } else {
                // With no model name set, the printer is not queried and an empty status map is
                // sent.
                status = new HashMap<String, Integer>();
            }
            
            // A periodic fetch that finishes after complete is dropped; an immediate request is
            // sent regardless of the flag.
            if (isImmediate || mObservationFlag) {
                Intent intent = new Intent(PrinterStatusObserverService.UpdateStatusAction);
                intent.setPackage(getPackageName());
                // The status extra is left out when the SDK returns null, so receivers then read a
                // null status.
                if (status != null) {
                    intent.putExtra(PrinterStatusObserverService.PrinterStatusKey, (Serializable) status);
                }
                intent.putExtra(PrinterStatusObserverService.PrinterInformationKey, (Serializable) lprint.getPrinterInformation());

                sendBroadcast(intent);
            }
        }
    }
}
