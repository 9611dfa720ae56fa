/*
 * Runs one bulk download for a form type on a background thread and passes its results to
 * registered callbacks. start wraps the task in InnerAsyncTask, which runs on a single-thread
 * executor and calls FormDataDownloader.startBulkDownload with a callback of its own. That
 * callback stores the latest category info, file managers and keyword list on the task, then
 * forwards each event to every callback in mCallbacks. Because the results are stored, a listener
 * that registers later can get them again through requestCategoryInfo and requestContents.
 * mIsComplete becomes true once startBulkDownload returns.
 */
package com.epson.ilabel.form;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.epson.ilabel.common.FileBitmapInfoList;
import com.epson.ilabel.common.FormInfoManager;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FormDataDownloadTask {


    private Set<FormDataDownloader.Callback> mCallbacks = new HashSet<>();
    private Handler mHandler   = new Handler(Looper.getMainLooper());
    private String  mFormType;
    /**
     * Written on the executor thread; volatile makes that write visible to isComplete callers on
     * other threads.
     */
    private volatile boolean mIsComplete;

    /**
     * Stores the results of the last download events; each field stays null until its matching
     * event arrives.
     */
    private List<Map<String, Object>> mCategoryInfoList;
    private List<FormInfoManager>     mFileManagers;
    private List<FileBitmapInfoList>  mListKeyword;

    public FormDataDownloadTask(String formType) {
        mIsComplete = false;
        mFormType = formType;
    }

    public void addCallback(FormDataDownloader.Callback callback) {
        mCallbacks.add(callback);
    }

    public void removeCallback(FormDataDownloader.Callback callback) {
        mCallbacks.remove(callback);
    }

    private void notifyUpdateCategoryInfo(final String formType, final List<Map<String, Object>> categoryInfoList) {
        for (FormDataDownloader.Callback callback : mCallbacks) {
            callback.onUpdateFormCategoryInfo(formType, categoryInfoList);
        }
    }

    private void notifyUpdateContents(final String formType, List<FormInfoManager> fileManagers, List<FileBitmapInfoList> keywordList) {
        for (FormDataDownloader.Callback callback : mCallbacks) {
            callback.onUpdateFormContents(formType, fileManagers, keywordList);
        }
    }

    private void notifyCompleteBulkDownload(String formType) {
        for (FormDataDownloader.Callback callback : mCallbacks) {
            callback.onCompleteBulkDownload(formType);
        }
    }

    public void start(final Context context) {
        // Resets the flag so isComplete reads false until the new run sets it, and each call
        // creates a new executor.
        mIsComplete = false;
        InnerAsyncTask task = new InnerAsyncTask(this, context);
        task.execute();
    }

    /**
     * Replays the stored category info only if an event has already arrived; otherwise it does
     * nothing.
     */
    public void requestCategoryInfo() {
        if (mCategoryInfoList != null) {
            notifyUpdateCategoryInfo(mFormType, mCategoryInfoList);
        }
    }

    public void requestContents() {
        // Both lists are stored together in onUpdateFormContents, so both are non-null only after
        // that event.
        if ((mFileManagers != null) && (mListKeyword != null)) {
            notifyUpdateContents(mFormType, mFileManagers, mListKeyword);
        }
    }

    public boolean isComplete() {
        return mIsComplete;
    }

    private static class InnerAsyncTask implements Runnable {
        /**
         * Tied to the main looper so onPostExecute runs on the main thread.
         */
        Handler handler = new Handler(Looper.getMainLooper());

        private FormDataDownloadTask mDownloadTask;
        private Void result;
        private Context context;

        public InnerAsyncTask(FormDataDownloadTask task, Context context) {
            mDownloadTask = task;
            this.context = context;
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
            // The executor is shut down right after submit; the submitted task still runs, and the
            // thread ends when run returns.
            ExecutorService es = Executors.newSingleThreadExecutor();
            es.submit(this);
            es.shutdown();
        }

        void onPreExecute() {
        }

        Void doInBackground() {
            // Lowers the priority of the executor thread that runs this method.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            WeakReference<FormDataDownloadTask> thisObj = new WeakReference<>(mDownloadTask);
            final FormDataDownloadTask formDataDownloadTask = thisObj.get();

            if (formDataDownloadTask != null) {
                // The callback updates the stored results before notifying, so the request methods
                // replay the newest data.
                FormDataDownloader.startBulkDownload(context, formDataDownloadTask.mFormType, new FormDataDownloader.Callback() {
                    @Override
                    public void onUpdateFormCategoryInfo(String formType, List<Map<String, Object>> categoryInfoList) {
                        WeakReference<FormDataDownloadTask> thisObj = new WeakReference<>(mDownloadTask);
                        FormDataDownloadTask task = thisObj.get();
                        if (task != null) {
                            task.mCategoryInfoList = categoryInfoList;
                            task.notifyUpdateCategoryInfo(task.mFormType, categoryInfoList);
                        }
                    }

                    @Override
                    public void onUpdateFormContents(String formType, List<FormInfoManager> fileManagers, List<FileBitmapInfoList> keywordList) {
                        WeakReference<FormDataDownloadTask> thisObj = new WeakReference<>(mDownloadTask);
                        FormDataDownloadTask task = thisObj.get();

                        if (task != null) {
                            task.mFileManagers = fileManagers;
                            task.mListKeyword = keywordList;
                            task.notifyUpdateContents(task.mFormType, fileManagers, keywordList);
                        }
                    }

                    @Override
                    public void onCompleteBulkDownload(String formType) {
                        WeakReference<FormDataDownloadTask> thisObj = new WeakReference<>(mDownloadTask);
                        FormDataDownloadTask task = thisObj.get();

                        if (task != null) {
                            task.notifyCompleteBulkDownload(task.mFormType);
                        }
                    }
                });

                // Set only when the task reference is non-null, after startBulkDownload returns,
                // and separately from onCompleteBulkDownload.
                formDataDownloadTask.mIsComplete = Boolean.TRUE;
            }

            return null;
        }

        void onPostExecute(Void aVoid) {
        }
    }
}
