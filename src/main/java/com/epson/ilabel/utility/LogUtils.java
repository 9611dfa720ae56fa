/*
 * Wraps android.util.Log so each message is tagged with the calling class's full name and prefixed
 * with "at (File.java:line)" taken from the caller's stack frame. The level methods, the
 * stack-dump method s, the tape item dump and m all find that frame the same way, by building a
 * Throwable and taking the frame two levels up. A single constant switch turns all output on or
 * off.
 */
package com.epson.ilabel.utility;

import android.graphics.RectF;
import android.util.Log;

import com.epson.ilabel.tape.BarcodeItem;
import com.epson.ilabel.tape.FrameItem;
import com.epson.ilabel.tape.ImageItem;
import com.epson.ilabel.tape.QRCodeItem;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeItem;
import com.epson.ilabel.tape.TextItem;

import java.util.Locale;

/**
 * ログに関するUtilityクラス
 */
public class LogUtils {
    private static final boolean ENABLE_LOGGING = true;

    /**
     * デバッグ用メッセージ出力 (Android 標準メッセージ出力)。
     *
     * @param msg 出力するログ
     */
    public static void d(String msg) {

        // Frame 0 is getStackTrace, frame 1 is this method and frame 2 is its caller; the index is
        // only right when a public method here calls getStackTrace directly, not through another
        // helper in this class.
        StackTraceElement ste = getStackTrace(2);
        if (ENABLE_LOGGING) {
            Log.d(getTag(ste), getHead(ste) + msg);
        }
    }

    /**
     * 一連のコールでスタックトレースを出力する。
     *
     * @param msg 出力するログ
     */
    public static void s(String msg) {
        StackTraceElement ste = getStackTrace(2);
        if (ENABLE_LOGGING) {
            Log.d(getTag(ste), "---------- StackTrace Log --------");
            // Passing a fresh Throwable makes Log append the full call chain that led here.
            Log.d(getTag(ste), getHead(ste) + msg, new Throwable());
            Log.d(getTag(ste), "----------------------------------");
        }
    }

    /**
     * デバッグ用メッセージ出力 (Android 標準メッセージ出力)。
     *
     * @param tag メッセージのタグを表す
     * @param msg 出力するログ
     */
    public static void d(String tag, String msg) {
        if (ENABLE_LOGGING) {
            StackTraceElement ste = getStackTrace(2);
            Log.d(getTag(ste), getHead(ste) + tag + " " + msg);
        }
    }

    /**
     * 警告メッセージ出力
     *
     * @param tag メッセージのタグを表す
     * @param msg 出力するログ
     */
    public static void w(String tag, String msg) {
        if (ENABLE_LOGGING) {
            StackTraceElement ste = getStackTrace(2);
            Log.w(getTag(ste), getHead(ste) + tag + " " + msg);
        }
    }

    /**
     * Logs the position rectangle of each item on the tape in list order, named by
     * getTapeInstanceName, between two separator lines.
     */
    public static void tapeItemPositions(Tape tape) {
        StackTraceElement ste = getStackTrace(2);
        if (ENABLE_LOGGING) {
            Log.d(getTag(ste), "---------- TapeItem Log --------");
            for (TapeItem item : tape.getTapeItems()) {
                RectF rect = item.getPosition();
                Log.d(getTag(ste), getHead(ste) + getTapeInstanceName(item) + " left = " + rect.left + ", top = " + rect.top + ", right = " + rect.right + ", bottom = " + rect.bottom);
            }
            Log.d(getTag(ste), "----------------------------------");
        }
    }

    /**
     * The checks run in order and the first match wins, so a type that extends another listed type
     * must be tested before it; unknown types print "- other -".
     */
    public static String getTapeInstanceName(TapeItem tapeItem) {
        return tapeItem instanceof QRCodeItem ? "QRCodeItem" :
                tapeItem instanceof BarcodeItem ? "BarcodeItem" :
                        tapeItem instanceof ImageItem ? "ImageItem" :
                                tapeItem instanceof TextItem ? "TextItem" :
                                        tapeItem instanceof FrameItem ? "FrameItem" : "- other -";
    }

    /**
     * エラーメッセージ用ログ出力 (Android 標準メッセージ出力)。
     *
     * @param msg 出力するログ
     */
    public static void e(String msg) {
        if (ENABLE_LOGGING) {
            StackTraceElement ste = getStackTrace(2);
            Log.e(getTag(ste), getHead(ste) + msg);
        }
    }

    /**
     * 情報メッセージ出力(Android 標準メッセージ出力)
     *
     * @param msg 出力するログ
     */
    public static void i(String msg) {
        if (ENABLE_LOGGING) {
            StackTraceElement ste = getStackTrace(2);
            Log.i(getTag(ste), getHead(ste) + msg);
        }
    }

    /**
     * LogUtilsクラスを除いた、最後に呼んだメソッド名を取得する。
     * 最後に呼んだメソッドが再帰的に呼ばれることもある可能性があるので注意。
     *
     * @return メソッド名
     */
    public static String m() {
        // Used as an argument, this returns the name of the method that contains the log call, for
        // example "readLayoutFile" inside CatalogCategoryHelper; with logging off it returns an
        // empty string.
        if (ENABLE_LOGGING) {
            StackTraceElement ste = getStackTrace(2);
            return ste.getMethodName();
        } else {
            return "";
        }
    }

    // メソッドの呼び出し元からの深さを指定するとその深さのStackTraceが得られる
    private static StackTraceElement getStackTrace(int index) {
        return new Throwable().getStackTrace()[index];
    }

    private static String getTag(StackTraceElement ste) {
        // 呼び出し元のクラスの完全修飾名を使用
        return ste.getClassName();
    }

    private static String getHead(StackTraceElement ste) {
        // A fixed locale keeps the number format independent of the device's default locale.
        return String.format(Locale.JAPANESE, "at (%s:%d)",
                ste.getFileName(), ste.getLineNumber());
    }
}
