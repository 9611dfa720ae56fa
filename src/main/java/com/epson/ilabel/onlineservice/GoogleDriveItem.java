/*
 * Represents one Google Drive file or folder, built from a Drive service, an OAuth token, an id, a
 * name and a MIME type, and maps that MIME type to a browsing type. Retrieving a folder lists its
 * untrashed children page by page as new items that share the same service and token; retrieving a
 * file downloads it into a given directory. Uploading creates a Drive file whose parent is this
 * item's id. Each operation runs on its own single-thread executor and posts its outcome to the
 * main thread through notifyCompleteRetrieve or notifyCompleteUpload.
 */
package com.epson.ilabel.onlineservice;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Item on Google Drive.
 * Extends the OnlineServiceItem class.
 */
public class GoogleDriveItem extends OnlineServiceItem {
    /**
     * Drive's MIME type for folders; type() compares against it to report a directory.
     */
    public static final String MimeType_Folder = "application/vnd.google-apps.folder";

    private Drive mDriveService;
    /**
     * Also handed to every child item created from a listing, so the whole browsed tree uses one
     * token.
     */
    private String mOAuthToken;  // used when listing directory contents
    private String mIdentifier;
    private String mName;
    private String mMimeType;

    public GoogleDriveItem(Drive driveService, String oAuthToken, String identifier, String name, String mimeType) {
        mDriveService = driveService;
        mOAuthToken = oAuthToken;
        mIdentifier = identifier;
        mName = name;
        mMimeType = mimeType;
    }

    @Override
    public String name() {
        // A null name becomes the empty string; retrieval also uses this value as the local file
        // name.
        return (mName == null) ? "" : mName;
    }

    @Override
    public Type type() {
        // TextUtils.equals accepts null, so a null MIME type skips both checks and falls through
        // to super.type(); for example "image/png" gives Image by its prefix.
        if (TextUtils.equals(mMimeType, MimeType_Folder)) {
            return Type.Directory;
        } else if (mMimeType != null) {
            if (mMimeType.startsWith("image/")) {
                return Type.Image;
            }
        }
        return super.type();
    }

    @Override
    protected void retrieveContent(File dirPath) {
        // Returns at once; the result arrives later on the main thread.
        new RetrieveTask(dirPath, this).execute();
    }

    @Override
    protected void uploadContent(File sourceFile, String fileName) {
        new UploadTask(sourceFile, fileName, this).execute();
    }

    /**
     * Downloads a file or lists a folder off the main thread, then posts the outcome back to the
     * item.
     */
    private static class RetrieveTask implements Runnable {
        private Handler mHandler = new Handler(Looper.getMainLooper());
        Handler handler = new Handler(Looper.getMainLooper());
        private File mSaveDir;
        private GoogleDriveItem driveItem;

        public RetrieveTask(File saveDir, GoogleDriveItem driveItem) {
            mSaveDir = saveDir;
            this.driveItem = driveItem;
        }

        @Override
        public void run() {
            onPreExecute();
            // doInBackground posts the completion itself, so the empty onPostExecute has no effect
            // on callers.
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
            // A fresh executor per call; shutdown after submit still lets the queued task finish,
            // then the thread ends.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(this);
            executor.shutdown();
        }

        void onPreExecute() {}

        private Void result;

        Void doInBackground() {
            GoogleDriveItem item = driveItem;
            File file = null;
            List<OnlineServiceItem> items = null;
            CommunicationResult result = CommunicationResult.Success;
            try {
                if (driveItem.type() == Type.Directory) {
                    items = new ArrayList<OnlineServiceItem>();
                    Drive.Files.List request = item.mDriveService.files().list();
                    // Drive query for children of this item's id that are not in the trash.
                    request.setQ("'" + item.mIdentifier + "' in parents and trashed=false");
                    request.setOauthToken(item.mOAuthToken);

                    do {
                        FileList fileList = request.execute();
                        for (com.google.api.services.drive.model.File f : fileList.getFiles()) {
                            items.add(new GoogleDriveItem(item.mDriveService, item.mOAuthToken, f.getId(), f.getName(), f.getMimeType()));
                        }

                        // Paging continues while Drive returns a next-page token; a null or empty
                        // token on the last page ends the loop, so three pages give three
                        // requests.
                        request.setPageToken(fileList.getNextPageToken());
                    } while (!TextUtils.isEmpty(request.getPageToken()));

                    // The combined listing of all pages is passed through filterAndSortItems
                    // before it is reported.
                    items = OnlineServiceItem.filterAndSortItems(items);
                } else {
                    file = new File(mSaveDir, item.name());
                    // A remote name such as "../x" resolves outside the save directory and is
                    // rejected; the IOException becomes OtherError.
                    if (!isInsideDirectory(mSaveDir, file)) {
                        throw new IOException("Invalid file name: " + item.name());
                    }
                    // Deleting first makes the download replace any earlier copy with the same
                    // name.
                    if (file.exists()) {
                        file.delete();
                    }

                    try (FileOutputStream output = new FileOutputStream(file)) {
                        item.mDriveService.files().get(item.mIdentifier).executeMediaAndDownloadTo(output);
                    }
                }
            } catch (UserRecoverableAuthIOException e) {
                // Raised when the user must grant access again; this catch has to precede the
                // IOException catch because it is a subclass.
                result = CommunicationResult.AuthenticationError;
                file = null;
            } catch (SecurityException e) {
                result = CommunicationResult.OtherError;
                file = null;
            } catch (IOException e) {
                result = CommunicationResult.OtherError;
                // On any failure no file is reported, only the error result.
                file = null;
            }

            // Copies into effectively final locals so the anonymous Runnable can capture them.
            CommunicationResult communicationResult = result;
            File finalFile = file;
            List<OnlineServiceItem> finalItems = items;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    item.notifyCompleteRetrieve(communicationResult, finalFile, finalItems);
                }
            });
            return null;
        }

        void onPostExecute(Void result){}

        private static boolean isInsideDirectory(File dir, File file) throws IOException {
            // A null directory is treated as the current working directory.
            File base = (dir != null) ? dir : new File("");
            String dirPath = base.getCanonicalPath();
            // Adding the separator stops a sibling prefix from matching, e.g. base "/a/b" must not
            // accept "/a/bc/x".
            if (!dirPath.endsWith(File.separator)) {
                dirPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        }

    }

    /**
     * Uploads a local file into this folder off the main thread and posts the result back to the
     * item.
     */
    private static class UploadTask implements Runnable {
        private Handler mHandler = new Handler(Looper.getMainLooper());
        Handler handler = new Handler(Looper.getMainLooper());
        private File mTargetFile;
        private String mFileName;
        private GoogleDriveItem driveItem;

        public UploadTask(File targetFile, String fileName, GoogleDriveItem driveItem) {
            mTargetFile = targetFile;
            mFileName = fileName;
            this.driveItem = driveItem;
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
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(this);
            executor.shutdown();
        }

        void onPreExecute() {}

        private Void result;

        Void doInBackground() {
            GoogleDriveItem item = driveItem;
            // The same type is used for the uploaded bytes and for the file metadata.
            String mimeType = getMimeType(mFileName);
            FileContent mediaContent = new FileContent(mimeType, mTargetFile);

            com.google.api.services.drive.model.File metaData = new com.google.api.services.drive.model.File();
            metaData.setName(mFileName);
            metaData.setMimeType(mimeType);
            // Using this item's id as the only parent places the new file inside this folder.
            List<String> parents = Arrays.asList(item.mIdentifier);
            metaData.setParents(parents);

            CommunicationResult result = CommunicationResult.Success;
            try {
                item.mDriveService.files().create(metaData, mediaContent).execute();
            } catch (Exception e) {
                e.printStackTrace();
                result = CommunicationResult.OtherError;
            }

            CommunicationResult communicationResult = result;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    item.notifyCompleteUpload(communicationResult);
                }
            });
            return null;
        }

        void onPostExecute(Void result){}

    }

    /**
     * Takes the text after the last dot, lowercased; "Photo.JPG" gives "jpg" and image/jpeg, while
     * a name with no dot gives "" and falls to text/plain.
     */
    private static String getMimeType(String fileName) {
        String extension, mimeType;
        {
            String lowerCaseName = fileName.toLowerCase();
            int pos = fileName.lastIndexOf(".");
            if (0 <= pos) {
                extension = lowerCaseName.substring(pos + 1);
            } else {
                extension = "";
            }
        }

        switch (extension) {
            case "bmp":
                mimeType = "image/bmp";
                break;
            case "png":
                mimeType = "image/png";
                break;
            case "jpg":
            case "jpeg":
                mimeType = "image/jpeg";
                break;
            case "gif":
                mimeType = "image/gif";
                break;
            case "tiff":
            case "tif":
                mimeType = "image/tiff";
                break;
            // These three extensions all map to text/xml.
            case "le1":
            case "le2":
            case "csv":
                mimeType = "text/xml";
                break;
            default:
                mimeType = "text/plain";
                break;
        }
        return mimeType;
    }
}
