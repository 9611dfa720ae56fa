/*
 * Represents one Dropbox file or folder. Retrieving a folder lists its entries as new items,
 * retrieving a file downloads it into a given directory, and uploading adds a local file to this
 * folder. Each operation runs on its own single-thread executor. The result goes back to the main
 * thread through the handler in mHandelr, which calls notifyCompleteRetrieve or
 * notifyCompleteUpload. Every child item shares its parent's DbxClientV2, and failures become
 * CommunicationResult values instead of exceptions.
 */
package com.epson.ilabel.onlineservice;

import android.os.Handler;
import android.os.Looper;

import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DropboxItem extends OnlineServiceItem {

    /**
     * Passed unchanged to each child built in RetrieveTask, so all items under one root use the
     * same client.
     */
    private DbxClientV2 mDbxClient;
    /**
     * Dropbox display path, used for listing, downloading and as the upload folder; empty for the
     * root.
     */
    private String mPath;
    private String mFileName;
    private boolean mIsDirectory;

    public DropboxItem(DbxClientV2 dbxClient, String path, String fileName, boolean isDirectory) {
        mDbxClient = dbxClient;
        mPath = path;
        mFileName = fileName;
        mIsDirectory = isDirectory;
    }

    @Override
    public String name() {
        return mFileName;
    }

    @Override
    public Type type() {
        // Files fall back to whatever type the base class reports.
        return mIsDirectory ? Type.Directory : super.type();
    }

    /**
     * Main-thread handler, recreated by each retrieve or upload call before its task starts. The
     * tasks post their completion callbacks through it, so it must be set before execute.
     */
    private Handler mHandelr;
    @Override
    protected void retrieveContent(File saveDir) {
        mHandelr = new Handler(Looper.getMainLooper());
        new RetrieveTask(this, saveDir).execute();
    }

    @Override
    protected void uploadContent(File targetFile, String fileName) {
        mHandelr = new Handler(Looper.getMainLooper());
        new UploadTask(targetFile, fileName, this).execute();
    }

    /**
     * Runnable modelled on AsyncTask. execute submits it to a one-thread executor and shuts the
     * executor down at once, so the thread ends when this task finishes. The onPostExecute posted
     * through handler is empty; real results go through the item's mHandelr.
     */
    private static class RetrieveTask implements Runnable{

        private DropboxItem itemList;
        private File mSaveDir;
        private Void result;

        public RetrieveTask(DropboxItem item, File saveDir) {
            itemList = item;
            mSaveDir = saveDir;
        }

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

        Handler handler = new Handler(Looper.getMainLooper());
        public void execute() {
            onPreExecute();

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(this);
            executor.shutdown();
        }

        void onPreExecute() {
        }

        /**
         * Lists the folder or downloads the file depending on mIsDirectory, then posts the outcome
         * to the main thread. resultFile is null for folders and on any error. resultItems is null
         * for files and on any error.
         */
        Void doInBackground() {
            final CommunicationResult result;
            final File resultFile;
            final List<OnlineServiceItem> resultItems;

            // Values are gathered in these locals inside the try, then copied to final variables
            // because the anonymous Runnable can capture only finals.
            CommunicationResult _result = CommunicationResult.Success;
            File _resultFile = null;
            List<OnlineServiceItem> _resultItems = null;
            try {
                if (itemList.mIsDirectory) {
                    ListFolderResult listFolderResult = itemList.mDbxClient.files().listFolder(itemList.mPath);
                    List<OnlineServiceItem> items = new ArrayList<>();
                    // Only folder and file entries become items; entries of any other Metadata
                    // subtype are skipped.
                    for (Metadata metadata : listFolderResult.getEntries()) {
                        OnlineServiceItem item = null;
                        if (metadata instanceof FolderMetadata) {
                            FolderMetadata folderMetadata = (FolderMetadata)metadata;
                            item = new DropboxItem(itemList.mDbxClient, folderMetadata.getPathDisplay(), folderMetadata.getName(), true);
                        } else if (metadata instanceof FileMetadata) {
                            FileMetadata fileMetadata = (FileMetadata)metadata;
                            item = new DropboxItem(itemList.mDbxClient, fileMetadata.getPathDisplay(), fileMetadata.getName(), false);
                        }
                        if (item != null) {
                            items.add(item);
                        }
                    }
                    _resultItems = filterAndSortItems(items);

                } else {
                    // The download is saved under its Dropbox name directly in mSaveDir, and an
                    // existing file of that name is deleted first.
                    _resultFile = new File(mSaveDir, itemList.mFileName);
                    if (_resultFile.exists()) {
                        _resultFile.delete();
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(_resultFile);
                    try {
                        // The finally block closes the stream even when the download throws. The
                        // catch blocks then clear resultFile, so the caller never receives a
                        // failed file.
                        itemList.mDbxClient.files().download(itemList.mPath).download(fileOutputStream);
                    } finally {
                        fileOutputStream.close();
                    }
                }
            } catch (InvalidAccessTokenException e) {
                _result = CommunicationResult.AuthenticationError;
                _resultFile = null;
            } catch (DbxException e) {
                _result = CommunicationResult.OfflineError;
                _resultFile = null;
            } catch (Exception e) {
                _result = CommunicationResult.OtherError;
                _resultFile = null;
            }

            result = _result;
            resultFile = _resultFile;
            resultItems = _resultItems;
            itemList.mHandelr.post(new Runnable() {
                @Override
                public void run() {
                    itemList.notifyCompleteRetrieve(result, resultFile, resultItems);
                }
            });

            return null;
        }

        void onPostExecute(Void result) {
        }
    }

    /**
     * Runs like RetrieveTask on its own one-thread executor, but uploads mTargetFile into this
     * item's folder and reports only a CommunicationResult.
     */
    private static class UploadTask implements Runnable {

        private File mTargetFile;
        private String mFileName;
        private DropboxItem dropboxItems;
        private Void result;

        public UploadTask(File file, String filename,DropboxItem dropboxItem) {
            mTargetFile = file;
            mFileName = filename;
            dropboxItems = dropboxItem;
        }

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

        Handler handler = new Handler(Looper.getMainLooper());
        public void execute() {
            onPreExecute();

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(this);
            executor.shutdown();
        }

        void onPreExecute() {
        }

        Void doInBackground() {
            CommunicationResult result = CommunicationResult.Success;

            InputStream in = null;
            try {
                in = new FileInputStream(mTargetFile);
                // Example: folder "/Labels" and name "a.txt" give "/Labels/a.txt". For the root,
                // mPath is empty, so the result is "/a.txt".
                String dbxPath = dropboxItems.mPath + "/" + mFileName;
                // ADD with autorename never overwrites an existing file; on a name clash Dropbox
                // stores the upload under a changed name.
                dropboxItems.mDbxClient.files().uploadBuilder(dbxPath).withMode(WriteMode.ADD).withAutorename(true).uploadAndFinish(in);

            } catch (Exception e) {
                // Unlike retrieval, every failure here, including an invalid token, is reported as
                // OtherError.
                result = CommunicationResult.OtherError;
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Copied to a final so the posted Runnable can capture it.
            final CommunicationResult res = result;
            dropboxItems.mHandelr.post(new Runnable() {
                @Override
                public void run() {
                    dropboxItems.notifyCompleteUpload(res);
                }
            });

            return null;
        }

        void onPostExecute(Void result) {
        }
    }

}
