/*
 * Forwards printer discovery events from the LWPrint SDK to a fragment found by tag, always on the
 * main thread. The target is looked up when each event is delivered rather than when it arrives.
 * If no fragment has the tag, or the fragment does not implement the callback, the event is
 * dropped.
 */
package com.epson.ilabel.adapter;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.epson.lwprint.sdk.LWPrintDiscoverPrinter;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinterCallback;

import java.util.Map;

public class DiscoverPrinterCallbackAdapter implements LWPrintDiscoverPrinterCallback {
    /**
     * Posting to the main looper lets SDK events that arrive on other threads touch fragment
     * state.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private FragmentManager mFragmentManager;
    private String mTargetTag;

    // コンストラクター
    public DiscoverPrinterCallbackAdapter(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    // TAG 設定
    public void setTargetTag(String targetTag) {
        // Can be changed at any time. Events already posted use whatever tag is set when they run.
        mTargetTag = targetTag;
    }

    @Override
    public void onFindPrinter(final LWPrintDiscoverPrinter lwPrintDiscoverPrinter, final Map<String, String> info) {
        // メインスレッドで実行
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                /* 対象を取得 */
                LWPrintDiscoverPrinterCallback target = getTarget();
                /* 対象が存在する場合 */
                if (target != null) {
                    target.onFindPrinter(lwPrintDiscoverPrinter, info);
                }
            }
        });
    }

    @Override
    public void onRemovePrinter(final LWPrintDiscoverPrinter lwPrintDiscoverPrinter, final Map<String, String> info) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                /* 対象を取得 */
                LWPrintDiscoverPrinterCallback target = getTarget();
                /* 対象が存在する場合 */
                if (target != null) {
                    target.onRemovePrinter(lwPrintDiscoverPrinter, info);
                }
            }
        });
    }

    /**
     * コールバック対象取得
     */
    private LWPrintDiscoverPrinterCallback getTarget() {
        /* フラグメント取得 */
        Fragment fragment = mFragmentManager.findFragmentByTag(mTargetTag);
        /* フラグメントが存在しない場合、対象なし */
        if (fragment == null) { return null; }
        /* フラグメントがコールバック対象でない場合、対象なし */
        if (!(fragment instanceof LWPrintDiscoverPrinterCallback)) { return null; }

        // Returns the live fragment instance so events reach whichever fragment currently holds
        // the tag.
        return (LWPrintDiscoverPrinterCallback)fragment;
    }
}
