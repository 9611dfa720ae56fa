/*
 * Reports one print job as a Firebase Analytics event off the main thread. sendPrintLogAsync wraps
 * the arguments in an AsyncRunnable, and its execute hands it to a fresh single-thread executor.
 * run then calls doInBackground, which builds a PrintLogSender and logs the event, and posts
 * onPostExecute back to the main looper. The event bundle carries the device identifier, printer
 * name, tape size and copies, with fixed placeholder values for the other fields. deleteAll
 * overwrites a serialized file of unsent logs in the app's files directory.
 */
package com.epson.ilabel.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.epson.ilabel.common.net.EpsonURL;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class PrintLogSender {
    private static final String EVENT_NAME = "printLog";
    private static final String ServerURLStr = EpsonURL.URL_W011;
    private static final String UnsentLogFileName = "UnsentLogs.dat";
    private static final int MaxCacheCount = 100;
    private Context mContext;
    private enum SendResult {
        Success,
        RetryNeeded,
        Failure
    }

    /**
     * One permit with fair ordering; being static, it is shared by every instance.
     */
    static private final Semaphore UnsentListSemaphore = new Semaphore(1, true);

    public PrintLogSender(Context context) {
        this.mContext = context;
    }

    public static void sendPrintLogAsync(Context context, String categoryName, String contentName, String printerName,
                                         int tapeWidth, int tapeLength, Date date, int copies) {
        new AsyncRunnable(context, categoryName, contentName, printerName, tapeWidth, tapeLength, date, copies).execute();
    }

    /**
     * Tape width is sent as a string while tape length and copies are ints; a null or empty
     * contentName is reported as "none" in ex_print_from.
     */
    private void sendPrintLog(String categoryName, String contentName, String printerName,
                              int tapeWidth, int tapeLength, Date date, int copies) {
        FirebaseAnalytics analytics;
        analytics = FirebaseAnalytics.getInstance(mContext);
        Bundle bundle = new Bundle();
        bundle.putString("uuid", Utils.getDeviceIdentifier(mContext));
        bundle.putString("printer", printerName);
        bundle.putInt("tape_length", tapeLength);
        bundle.putString("tape_width", String.valueOf(tapeWidth));
        bundle.putInt("copies", copies);
        bundle.putString("obj_barcode_1d", "none");
        bundle.putString("obj_barcode_2d", "none");
        bundle.putBoolean("obj_timestamp", false);
        bundle.putString("obj_outer_frame", "none");
        bundle.putString("obj_symbol", "none");
        bundle.putBoolean("obj_image", false);
        bundle.putBoolean("obj_pdf", false);
        bundle.putBoolean("obj_csv", false);
        bundle.putBoolean("obj_consecutive", false);
        bundle.putBoolean("obj_scan_barcode", false);
        bundle.putInt("obj_table_col", 0);
        bundle.putString("obj_shape", "none");
        bundle.putString("obj_text_font", "none");
        bundle.putString("ex_signature", "none");
        bundle.putInt("ex_total_pages", 1);

        bundle.putString("ex_print_from",
                (contentName == null || contentName.length() == 0) ? "none" : contentName);

        analytics.logEvent("printlog", bundle);
    }
    /**
     * URLEncoder form-encodes, turning spaces into "+", so the replacements switch to percent
     * forms: "a b-c*" becomes "a+b-c*" and then "a%20b%2Dc%2A". A literal "+" has already become
     * %2B and is untouched. On an encoding failure the input is returned as is.
     */
    private static String URLEncode(String lhs) {
        try {
            lhs = URLEncoder.encode(lhs, "UTF-8")
                    .replace("*", "%2A")
                    .replace("-", "%2D")
                    .replace("+", "%20")
            ;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return lhs;
    }
    /**
     * Overwrites UnsentLogs.dat with the Java serialization of logs, creating the file if needed.
     * fin is reassigned to the object stream so that closing it flushes and closes the file stream
     * too. If the object stream's constructor throws, fin still points to the file stream, which
     * is closed instead.
     */
    private void saveUnsentLogList(List<Map<String, String>> logs) {
        OutputStream fin = null;
        File f = new File(mContext.getFilesDir(), UnsentLogFileName);
        try {
            if (!f.exists() || f.isDirectory()) {
                f.createNewFile();
            }
            fin = new FileOutputStream(f);
            ObjectOutputStream op = new ObjectOutputStream(fin);
            fin = op;
            op.writeObject(logs);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces the stored list with a serialized null rather than deleting the file.
     */
    public void deleteAll() {
        saveUnsentLogList(null);
    }

    private static class AsyncRunnable implements Runnable {
        /**
         * Bound to the main looper at construction, so onPostExecute runs on the UI thread
         * whichever thread creates or runs this object.
         */
        Handler handler = new Handler(Looper.getMainLooper());
        private Context context;
        private String categoryName;
        private String contentName;
        private String printerName;
        private int tapeWidth;
        private int tapeLength;
        private Date date;
        private int copies;
        private String result;

        public AsyncRunnable(Context context, String categoryName, String contentName, String printerName,
                             int tapeWidth, int tapeLength, Date date, int copies) {
            this.context = context;
            this.categoryName = categoryName;
            this.contentName = contentName;
            this.printerName = printerName;
            this.tapeWidth = tapeWidth;
            this.tapeLength = tapeLength;
            this.date = date;
            this.copies = copies;
        }
        @Override
        public void run() {
            onPreExecute();
            // result is a field so the posted runnable can read it; doInBackground here always
            // returns null.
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
            // shutdown lets the submitted task finish and then ends the executor's thread, so each
            // call uses and discards its own thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(this);
            executor.shutdown();
        }

        String doInBackground() {
            PrintLogSender sender = new PrintLogSender(context);
            sender.sendPrintLog(categoryName, contentName, printerName, tapeWidth, tapeLength, date, copies);
            return null;
        }

        void onPreExecute() {
        }

        void onPostExecute(String output) {
        }
    }
}
