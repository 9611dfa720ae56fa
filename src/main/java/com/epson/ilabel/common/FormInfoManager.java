/*
 * Holds an ordered list of FormInfo entries that callers fill one at a time or from FileBitmapInfo
 * records, sort by their order field and read back by index. Index reads past the end return null
 * rather than throwing. The copy constructor and getFormInfoList both hand out new list objects,
 * so resizing or reordering one list leaves the other as it was, while the FormInfo objects
 * themselves are shared.
 */
package com.epson.ilabel.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FormInfoManager {

    private List<FormInfo> mFileList = null;

    private Context mContext = null;

    public FormInfoManager(Context context) {
        mFileList = new ArrayList<FormInfo>();
        mContext = context;
    }

    public FormInfoManager(FormInfoManager formInfoManager) {
        mFileList = new ArrayList<FormInfo>(formInfoManager.mFileList);
        mContext = formInfoManager.mContext;
    }


    public void addFormInfo(FormInfo formInfo) {
        mFileList.add(formInfo);
    }

    public List<FormInfo> getFormInfoList() {
        return new ArrayList<>(this.mFileList);
    }

    public void sortData() {
        Collections.sort(mFileList,new Comparator<FormInfo>() {
            public int compare(FormInfo o1, FormInfo o2) {
                FormInfo file1 = (FormInfo)o1;
                FormInfo file2 = (FormInfo)o2;
                // Sorts ascending by order. For example, orders 3 and 1 give 2, so the entry with
                // 1 moves first. Collections.sort is stable, so entries with equal order keep
                // their insertion order.
                return file1.order - file2.order;
            }
        });
    }

    public int getFileCount() {
        return mFileList.size();
    }

    public FormInfo getItem(int index) {
        if (mFileList.size() <= index)
        {
            return null;
        }
        if(mFileList.get(index).modeFlg != FormInfo.FileReadMode.File_READ){
            FormInfo f = getFile(index);
            mFileList.set(index, f);
        }
        return mFileList.get(index);
    }

    public FormInfo getFile(int index) {
        if (mFileList.size() <= index)
        {
            return null;
        }
        return mFileList.get(index);
    }

    public void clearList() {
        mFileList.clear();
    }

    /**
     * Each record becomes a new FormInfo with its path, bitmap path, category and file name
     * copied. Its other fields keep their defaults, and it is appended after any entries already
     * held.
     */
    public void addReadFileList(ArrayList<FileBitmapInfo> fileList) {
        for (FileBitmapInfo f : fileList) {
            FormInfo formInfo = new FormInfo();
            formInfo.localFilePath = f.filePath;
            formInfo.bitmapFilePath = f.bitmapFilePath;
            formInfo.categoryName = f.categoryName;
            formInfo.fileName = f.fileName;
            mFileList.add(formInfo);
        }
    }
}
