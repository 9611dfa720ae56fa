/*
 * Represents one entry of an online service. Subclasses supply the name and perform the actual
 * retrieve or upload. The base derives a type from the file extension. For each of the two
 * operations it records the requesting fragment and request code for one outstanding call, and
 * reports completion through the matching callback. Until a subclass calls notifyCompleteRetrieve
 * or notifyCompleteUpload, further requests of that kind on the same item are ignored.
 */
package com.epson.ilabel.onlineservice;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class OnlineServiceItem {

    public enum Type {
        Directory,
        Document,
        Image,
        Csv
    }

    public enum CommunicationResult {
        Success,            // 成功。
        AuthenticationError, // 認証エラー。
        OfflineError,        // オフラインエラー。
        OtherError           // その他エラー。
    }

    public interface RetrieveCallback {
        void onCompleteRetrieve(OnlineServiceItem item, int requestCode,
                CommunicationResult communicationResult,
                File file, List<OnlineServiceItem> items);
    }

    public interface UploadCallback {
        void onCompleteUpload(OnlineServiceItem item, int requestCode,
                CommunicationResult communicationResult);
    }

    /**
     * Non-null while a retrieve is outstanding, and cleared only once a callback has been
     * delivered.
     */
    private CallbackFragmentInfo<RetrieveCallback> mRetrieveCallbackInfo;
    private int mRetrieveRequestCode;
    private CallbackFragmentInfo<UploadCallback> mUploadCallbackInfo;
    private int mUploadRequestCode;

    ////////////////////////////////////////////////////////////////////////////

    public abstract String name();

    /**
     * The base never returns Directory. It returns null for a name with no dot, a name ending in a
     * dot, or an unlisted extension. Examples: "photo.JPG" gives "jpg" and Image, "notes." gives
     * null, and "data.tar.gz" gives "gz" and null.
     */
    public Type type() {
        Type type = null;
        // 拡張子のみでファイルタイプを判定する。
        final int dotPos = name().lastIndexOf(".");
        do { // once
            if (dotPos < 0 || dotPos == name().length() - 1) {
                break;
            }
            final String extension = name().substring(dotPos + 1).toLowerCase();
            switch (extension) {
                case "le1":
                case "le2": {
                    type = Type.Document;
                    break;
                }
                case "csv":
                case "txt": {
                    type = Type.Csv;
                    break;
                }
                case "jpg":
                case "jpeg":
                case "gif":
                case "bmp":
                case "png":
                case "tif":
                case "tiff": {
                    type = Type.Image;
                    break;
                }
            }
        } while (false);

        return type;
    }

    ////////////////////////////////////////////////////////////////////////////

    protected abstract void retrieveContent(File destinationDirectory);

    // コンテンツダウンロード。
    //   destinationDirectory コンテンツ保存先ディレクトリ。
    //
    public final void retrieveContent(FragmentActivity activity, String tag,
        int requestCode, File destinationDirectory)
    {
        // While a previous retrieve is pending, the call is silently dropped, and the caller gets
        // no callback for this request code.
        if (mRetrieveCallbackInfo != null)  { return; }
        mRetrieveCallbackInfo = new CallbackFragmentInfo<>(activity, tag, RetrieveCallback.class);
        mRetrieveRequestCode = requestCode;
        retrieveContent(destinationDirectory);
    }

    protected final void notifyCompleteRetrieve(CommunicationResult communicationResult,
        File file, List<OnlineServiceItem> items)
    {
        // The pending info and code are reset only after a callback was delivered, and -100 marks
        // the code as unused.
        RetrieveCallback callback = mRetrieveCallbackInfo.getCallback();
        if (callback != null) {
            callback.onCompleteRetrieve(this, mRetrieveRequestCode, communicationResult, file, items);
            mRetrieveCallbackInfo = null;
            mRetrieveRequestCode = -100;
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    protected abstract void uploadContent(File file, String parentIdentifier);

    public final void uploadContent(FragmentActivity activity, String tag, int requestCode,
        File file, String parentIdentifier)
    {
        // Works like the retrieve path, with the upload request's own slot, so a retrieve and an
        // upload can be pending at the same time.
        if (mUploadCallbackInfo != null)  { return; }
        mUploadCallbackInfo = new CallbackFragmentInfo<>(activity, tag, UploadCallback.class);
        mUploadRequestCode = requestCode;
        uploadContent(file, parentIdentifier);
    }

    protected final void notifyCompleteUpload(CommunicationResult communicationResult)
    {
        UploadCallback callback = mUploadCallbackInfo.getCallback();
        if (callback != null) {
            callback.onCompleteUpload(this, mUploadRequestCode, communicationResult);
            mUploadCallbackInfo = null;
            mUploadRequestCode = -100;
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    protected static List<OnlineServiceItem> filterAndSortItems(List<OnlineServiceItem> items){
        // Drops items whose type is null. Directories are inserted at dirIndex, which keeps them
        // first and in their original order, and other items are appended. With D1 and D2
        // reporting Directory, [a.txt, D1, b.png, D2, x.zip] becomes [D1, D2, a.txt, b.png].
        ArrayList<OnlineServiceItem> filteredItems = new ArrayList<OnlineServiceItem>();
        int dirIndex = 0;
        for (OnlineServiceItem item : items) {
            Type itemType = item.type();
            if (itemType == null) {
                continue;
            }
            if (itemType == Type.Directory) {
                // ディレクトリは先頭側にまとめる。
                filteredItems.add(dirIndex++, item);
            } else {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }

}
