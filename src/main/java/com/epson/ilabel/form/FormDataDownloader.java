/*
 * Downloads form templates for one form name, category by category, into that form's folder. It
 * keeps three plist files in step: the category list, Timestamp.plist (when each category and file
 * was last fetched) and Leftovers.plist (what an unfinished bulk download still has to fetch).
 * startBulkDownload uses per-form flags in the default SharedPreferences to choose one of three
 * paths: resume an interrupted bulk run, start a new full download, or only refresh the category
 * list. performUpdateDownload refreshes a single category. Progress reaches the caller through
 * Callback or UpdateCallback, which fire after each file so the UI can update step by step.
 */
package com.epson.ilabel.form;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.preference.PreferenceManager;

import com.epson.ilabel.common.FileBitmapInfoList;
import com.epson.ilabel.common.FormInfo;
import com.epson.ilabel.common.FormInfoManager;
import com.epson.ilabel.common.PlistParser;
import com.epson.ilabel.common.PlistWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Every member is static, and no state is held between calls except the preference key names and
 * the day length. Progress survives between calls only through the plists and SharedPreferences.
 */
public class FormDataDownloader {

    /*****************************************************************************************************************
     * enum and interface
     *****************************************************************************************************************/

    public enum Result {
        /**
         * Returned when resume or full download finishes its loops, even if some single files
         * could not be fetched.
         */
        Success,
        /**
         * Returned when the server reports a negative category count, or when resume cannot fetch
         * a category's content list.
         */
        CommunicationError,
        /**
         * Returned only by resume, when the leftover file was last modified more than 24 hours
         * ago; the file has already been deleted by then.
         */
        LeftoverFileExpired,
        /**
         * Covers missing or empty plists, leftover entries that belong to another category or
         * another UTC day, and an empty server category list.
         */
        UnexpectedError,
    }

    /**
     * Used by the bulk path. onUpdateFormContents can fire many times, once after each file, each
     * time with the full lists gathered so far. onCompleteBulkDownload fires once at the end of
     * every startBulkDownload call that returns normally.
     */
    public interface Callback {
        void onUpdateFormCategoryInfo(String formName, List<Map<String, Object>> categoryList);
        void onUpdateFormContents(String formName, List<FormInfoManager> formInfoManagers, List<FileBitmapInfoList> fileBitmapInfoList);
        void onCompleteBulkDownload(String formName);
    }

    /**
     * Used by performUpdateDownload, which ends with onCompleteFormUpdate on every return.
     * onStartFormUpdate is always followed by onFinishFormUpdate before that.
     */
    public interface UpdateCallback{
        void onStartFormUpdate(String formName, String categoryId);
        void onUpdateFormContent(String formName, String fileName, FormInfoManager formInfoManager);
        void onFinishFormUpdate(String formName, String categoryId);
        void onCompleteFormUpdate(String formName, String categoryId);
    }

    /**
     * Picks one path from the leftover file and two preference values. A resume runs if
     * Leftovers.plist exists and the last bulk start was less than a day ago. A category-only
     * refresh runs if the last bulk run completed. Otherwise a full download runs.
     */
    public static void startBulkDownload(final Context context, final String formName, final Callback callback) {
        String leftoverPath = FormUtility.getFormPath(context, formName) + "/Leftovers.plist";
        File leftoverFile = new File(leftoverPath);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Set only after a Success result. resetDownloadCompleteFlag removes it.
        boolean previousDownloadComplete = prefs.getBoolean(formName + BulkDownloadComplete, false);
        // Defaults to 0 for a form that was never downloaded, so the time difference is huge and
        // any leftover file counts as stale.
        long previousDownloadStartDate = prefs.getLong(formName + BulkDownloadStartDate, 0L);

        long currentTime = System.currentTimeMillis();
        long timeDifference = currentTime - previousDownloadStartDate;
        Result result = null;

        if (leftoverFile.exists() && leftoverFile.isFile()) {
            // A three-way comparison against one day; only a strictly smaller gap resumes, and
            // exactly one day counts as stale. Example: a run started 23 hours ago gives -1 and
            // resumes; one started 25 hours ago gives 1.
            int timeComparisonResult = (timeDifference < (MilliSecPerDay)) ? -1 : (timeDifference == (MilliSecPerDay)) ? 0 : 1;
            // 中断した一括ダウンロードは1日以内なら続きから、それより古ければ最初からやり直す
            if (timeComparisonResult < 0) {
                // Passes the locally loaded managers so resumed files are added to the existing
                // content. Any non-null result, including an error, skips the fresh download
                // below.
                result = resumeBulkDownload(context, formName, "________", FormDataInitializerTask.loadLocalFileManagers(context, formName), callback);
            } else {
                // A stale leftover forces a full download below, even if an earlier run was marked
                // complete.
                previousDownloadComplete = false;
            }
        }

        // Still null when there is no leftover file, or when the leftover was stale.
        if (result == null) {
            if (previousDownloadComplete) {
                // 一括ダウンロード済みならカテゴリ情報だけを更新する
                List<Map<String, Object>> categoryList = performCategoryDownload(context, formName);
                if (categoryList != null) {
                    callback.onUpdateFormCategoryInfo(formName, categoryList);
                    List<FormInfoManager> formInfoManagers = FormDataInitializerTask.loadLocalFileManagers(context, formName);
                    callback.onUpdateFormContents(formName, formInfoManagers, FormDataInitializerTask.createMapKeywordFromManagers(formInfoManagers));
                }
            } else {
                // The start time is stored before the run, so an interruption can be resumed for
                // one day measured from this moment.
                prefs.edit().putLong(formName + BulkDownloadStartDate, currentTime).apply();
                result = performBulkDownload(context, formName, callback);
            }
        }
        // Only Success sets the flag. On an error the next call either resumes or starts over. The
        // category-only path leaves result null, so the flag stays as it was.
        if (result == Result.Success) {
            prefs.edit().putBoolean(formName + BulkDownloadComplete, true).apply();
        }

        callback.onCompleteBulkDownload(formName);

    }


    /**
     * Continues a bulk download from the leftover plist. Files still listed there are fetched one
     * by one, and after each file it removes that file from a working copy of the leftovers, adds
     * or refreshes its timestamp entry and writes both plists, so another interruption loses at
     * most one file. categoryId "________" resumes across all categories; any other id uses that
     * category's own leftover file.
     */
    private static Result resumeBulkDownload(final Context context, String formName, String categoryId, List<FormInfoManager> formInfoManagers, final Callback callback) {
        String languageName = FormUtility.getCorrectedLanguageName();

        // A negative category count is treated as the server being unreachable, before any file is
        // touched.
        int categoryNum = FormUtility.getCategoryNum(formName, languageName);
        if (categoryNum < 0) {
            return Result.CommunicationError;
        }

        GregorianCalendar gregorianCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        String fdate = (String) DateFormat.format("yyyy/MM/dd", gregorianCalendar);
        String ftime = (String) DateFormat.format("kk:mm:ss", gregorianCalendar);

        // UTC date, matching fdate and ftime. Leftover entries stamped with
        // any other day end the resume with UnexpectedError.
        String downloadDate = (String) DateFormat.format("yyyy/MM/dd", gregorianCalendar);

        // "________" stands for every category
        String leftoverPath;
        if (categoryId.equals("________")) {
            leftoverPath = FormUtility.getFormPath(context, formName) + "/Leftovers.plist";
        } else {
            leftoverPath = FormUtility.getFormPath(context, formName) + "/" + categoryId + "_Leftovers.plist";
        }
        File leftoverFile = new File(leftoverPath);
        // File.lastModified returns 0 for a missing file, so a missing file falls into the expiry
        // branch below.
        long lastDate = leftoverFile.lastModified();

        GregorianCalendar gregorianCalendar2 = new GregorianCalendar();
        long currentDate = gregorianCalendar2.getTimeInMillis();
        long dateDiff = currentDate - lastDate;
        // This check uses the file's modification time rather than the stored start time. Every
        // progress write updates the file, so the 24-hour window runs from the last saved file.
        if (dateDiff > 24 * 60 * 60 * 1000) {
            leftoverFile.delete();
            return Result.LeftoverFileExpired;
        }

        // Parsed twice on purpose: leftoverList is walked unchanged, while leftoverCopyList is
        // edited and written back, so removing entries does not shift the loop.
        ArrayList leftoverList = (ArrayList) PlistParser.parse(leftoverPath);
        ArrayList leftoverCopyList = (ArrayList) PlistParser.parse(leftoverPath);
        if (leftoverList == null || leftoverList.size() < 1) {
            return Result.UnexpectedError;
        }

        String timestampPath = FormUtility.getFormPath(context, formName) + "/Timestamp.plist";
        ArrayList timestampList = (ArrayList) PlistParser.parse(timestampPath);
        if (timestampList == null || timestampList.size() < 1) {
            return Result.UnexpectedError;
        }

        // Collects every FormInfo already known plus each new one, to rebuild the keyword map for
        // the callback.
        List<FormInfo> friendFormInfoList = new ArrayList<>();
        for (FormInfoManager manager : formInfoManagers) {
            friendFormInfoList.addAll(manager.getFormInfoList());
        }

        String formSpecificCategoryPath = FormUtility.getFormPath(context, formName) + "/" + formName + "Category.plist";
        // The stored category order gives each category's index in formInfoManagers, so the
        // caller's managers must follow that same order.
        List categoryList = (List) PlistParser.parse(formSpecificCategoryPath);
        // A separate list, so managers for categories without one can be added without changing
        // the caller's list.
        List<FormInfoManager> formInfoManagerList = new ArrayList<>(formInfoManagers);

        for (int i = 0; i < leftoverList.size(); i++) {
            HashMap categoryMap = (HashMap) leftoverList.get(i);
            String tempCategoryId = (String) categoryMap.get("ID");
            // A resume limited to one category needs every entry in its file to carry that id, or
            // the whole resume stops.
            if (!categoryId.equals("________")) {
                if (!tempCategoryId.equals(categoryId)) {
                    return Result.UnexpectedError;
                }
            }
            // Entries stamped with another day stop the resume; entries with no fdate pass.
            if (categoryMap.get("fdate") != null && !categoryMap.get("fdate").equals(downloadDate)) {
                return Result.UnexpectedError;
            }
            String tempCategoryName = (String) categoryMap.get("Category");

            HashMap categoryMapLeftover = getCategoryForId(leftoverCopyList, tempCategoryId);
            HashMap categoryMapTimestamp = getCategoryForId(timestampList, tempCategoryId);
            if (categoryMapLeftover == null || categoryMapTimestamp == null) {
                return Result.UnexpectedError;
            }
            ArrayList<HashMap<String, Object>> contentList = (ArrayList<HashMap<String, Object>>) categoryMap.get("Content");
            ArrayList<HashMap<String, Object>> contentListLeftover;
            ArrayList<HashMap<String, Object>> contentListTimestamp;
            // A Content list means the bulk run had already stored this category's files. Without
            // one, the run stopped before that point, so the list is fetched now and empty
            // leftover and timestamp content lists are set up.
            if (contentList != null) {
                contentListLeftover = (ArrayList<HashMap<String, Object>>) categoryMapLeftover.get("Content");
                contentListTimestamp = (ArrayList<HashMap<String, Object>>) categoryMapTimestamp.get("Content");
            } else {
                ContentList tempContentList = FormUtility.getWholeContentList(formName, languageName, tempCategoryName, tempCategoryId);
                if (tempContentList == null) {
                    return Result.CommunicationError;
                }
                contentList = (ArrayList) getArrayListForContent(tempContentList);
                if (contentList == null) {
                    contentList = new ArrayList<>();
                }
                contentListLeftover = new ArrayList<>();
                contentListTimestamp = new ArrayList<>();

                // The full server list goes into the working leftover copy, so the written plist
                // keeps listing this category's files until each one is fetched.
                categoryMapLeftover.put("Content", tempContentList.toArrayList(false));
                // The same list object is stored in the timestamp map, so entries added to it
                // below are written with Timestamp.plist.
                categoryMapTimestamp.put("Content", contentListTimestamp);
            }

            // Find the FormInfoManager for the current category
            FormInfoManager formInfoManager = null;
            // j tracks the position in categoryList to pick the matching manager by index.
            int j = -1;
            for (Object categoryObject : categoryList) {
                j++;
                Map<String, Object> categoryInfo = (Map<String, Object>) categoryObject;
                if (TextUtils.equals((String)categoryInfo.get("ID"), tempCategoryId)) {
                    formInfoManager = formInfoManagers.get(j);
                    break;
                }
            }


            // Categories with no matching manager get a new one, appended to the list the callback
            // receives.
            if (formInfoManager == null) {
                formInfoManager = new FormInfoManager(context);
                formInfoManagerList.add(formInfoManager);
            }

            for (j = 0; j < contentList.size(); j++) {
                HashMap<String, Object> fileMap = (HashMap<String, Object>) contentList.get(j);
                String tempFileName = (String) fileMap.get("name");
                // Content entries may use either "name" or "Name", so lowercase is tried first and
                // capitalised second.
                if (tempFileName == null || tempFileName.equals("")) {
                    tempFileName = (String) fileMap.get("Name");
                }
                // The server file name is the entry name with ".LTD" appended.
                String tempFileNameLTD = tempFileName + ".LTD";

                Map<String, Object> fileMapLeftover = null;
                // getContentForName matches only the lowercase "name" key.
                if (contentListLeftover != null && contentListLeftover.size() > 0) {
                    fileMapLeftover = getContentForName((List) contentListLeftover, tempFileNameLTD);
                }

                // Returns the stored file name, or null on failure. A null skips the file, which
                // stays in the leftovers for a later resume.
                String downloadResult = FormUtility.downloadWithString(context, formName, languageName, tempCategoryName, tempFileNameLTD);

                if (downloadResult == null) {
                    continue;
                }

                // downloadResult is passed both as the file name and as the content name.
                FormInfo formInfo = FormDataInitializerTask.createFormInfo(context, formName, downloadResult, tempCategoryId, fdate, ftime, tempCategoryName, downloadResult);
                if (formInfo != null) {
                    friendFormInfoList.add(formInfo);
                    formInfoManager.addFormInfo(formInfo);
                }
                // Remove downloaded content from leftover list
                if (contentListLeftover != null) {
                    contentListLeftover.remove(fileMapLeftover);
                }
                // Remove the downloaded file from the leftover plist
                ArrayList<HashMap<String, Object>> aContentList;
                // Removes the first matching file from this category in the working copy. The
                // break right after each remove stops the for-each loop before it reads the
                // changed list again, which would throw ConcurrentModificationException.
                for (HashMap<String, Object> categoryEntry : (ArrayList<HashMap<String, Object>>) leftoverCopyList) {
                    String temCategoryId = (String) categoryEntry.get("ID");
                    if (temCategoryId != null && temCategoryId.equals(tempCategoryId)) {
                        aContentList = (ArrayList<HashMap<String, Object>>) categoryEntry.get("Content");
                        for (HashMap<String, Object> fileEntry : aContentList) {
                            String fileName = (String) fileEntry.get("name");
                            if (fileName != null && fileName.equals(tempFileName)) {
                                aContentList.remove(fileEntry);
                                break;
                            }
                        }
                    }
                }
                // Written after each file, so an interruption resumes from the next one.
                PlistWriter.writeObject(leftoverCopyList, leftoverPath);

                boolean contentUpdated = false;
                // Update Timestamp for the downloaded content
                if (contentListTimestamp != null && contentListTimestamp.size() > 0) {
                    for (HashMap<String, Object> fileInfo : contentListTimestamp) {
                        if (fileInfo == null) continue;
                        Object entryName = fileInfo.get("name") != null ? fileInfo.get("name") : fileInfo.get("Name");
                        if (entryName == null) continue;
                        if (entryName.equals(tempFileName)) {
                            fileInfo.put("fdate", fdate);
                            fileInfo.put("ftime", ftime);
                            contentUpdated = true;
                        }
                    }
                }

                // Otherwise a new entry is built from the downloaded name split on underscores.
                // Example: a result with parts "abc", "120", "07" and "3.LTD" gives Name
                // "abc_120_07_" plus parts[3] after removeFileExtension, and original "abc". The
                // name needs at least four parts; any beyond the fourth are dropped.
                if (!contentUpdated) {
                    HashMap<String, Object> contentEntry = new HashMap<>();
                    String[] parts = downloadResult.split("_");
                    String newName = parts[0] + "_" + parts[1] + "_" + parts[2] + "_" + FormDataInitializerTask.removeFileExtension(parts[3]);
                    contentEntry.put("Name", newName);
                    contentEntry.put("fdate", fdate);
                    contentEntry.put("ftime", ftime);
                    contentEntry.put("original", parts[0]);
                    if (contentListTimestamp != null) contentListTimestamp.add(contentEntry);
                }

                // Timestamp.plist is saved after each file, alongside the leftover plist.
                PlistWriter.writeObject(timestampList, timestampPath);
                // Notify the listener of the updated contents
                callback.onUpdateFormContents(formName, formInfoManagerList, FormDataInitializerTask.createMapKeyword(friendFormInfoList));
            }
            // When the category is done, its whole entry is dropped from the working copy. The
            // break after remove avoids touching the changed list.
            for (HashMap<String, Object> aCategoryMap : (ArrayList<HashMap<String, Object>>) leftoverCopyList) {
                String temCategoryId = (String) aCategoryMap.get("ID");
                if (temCategoryId != null && temCategoryId.equals(tempCategoryId)) {
                    leftoverCopyList.remove(aCategoryMap);
                    break;
                }
            }
            PlistWriter.writeObject(leftoverCopyList, leftoverPath);
        }

        // After processing all categories, clean up if necessary
        File leftoverFileResult = new File(leftoverPath);
        // The leftover file is deleted only when the working copy is empty, meaning every category
        // was finished.
        if ((leftoverCopyList == null || leftoverCopyList.size() < 1) && (leftoverFileResult.exists() && leftoverFileResult.isFile())) {
            leftoverFileResult.delete();
        }
        // Success is returned even when some downloads returned null and were skipped.
        return Result.Success;
    }

    // Returns the category map whose "ID" matches the given id
    private static HashMap<String, Object> getCategoryForId(List<Object> categoryList, String categoryId) {
        // A null list or id gives null, which callers treat as missing plist data.
        if (categoryList == null || categoryId == null) {
            return null;
        }

        for (Object categoryObj : categoryList) {
            if (categoryObj != null) {
                HashMap<String, Object> categoryMap = (HashMap<String, Object>) categoryObj;
                // The first match wins. Ids are compared with equals, so only a String "ID" equal
                // to the given id matches.
                if (categoryMap.get("ID") != null && categoryMap.get("ID").equals(categoryId)) {
                    return categoryMap;
                }
            }
        }
        return null;
    }
    /**
     * Turns a ContentList into plist-ready maps. An empty result becomes null, so the caller's
     * single null check covers both cases.
     */
    private static ArrayList<Object> getArrayListForContent(ContentList contentList) {
        if (contentList == null) {
            return null;
        }

        ArrayList<Object> retContentList = contentList.toArrayList(false);

        if (retContentList == null || retContentList.size() < 1) {
            return null;
        }
        return retContentList;
    }
    /**
     * Finds the first map whose "name" equals contentName. Maps that use only "Name" never match,
     * and null gives null.
     */
    private static Map<String, Object> getContentForName(List<Object> contentList, String contentName) {
        if (contentList == null || contentName == null) {
            return null;
        }
        for (Object contentObj : contentList) {
            if (contentObj != null) {
                Map<String, Object> contentMap = (Map<String, Object>) contentObj;
                if (contentMap.get("name") != null && contentMap.get("name").equals(contentName)) {
                    return contentMap;
                }
            }
        }
        return null;
    }

    /**
     * Starts a fresh download of every category. It writes the category, timestamp and leftover
     * plists first, clears local files and images, and then downloads each category's content.
     * Both plists are rewritten after every item, so Leftovers.plist always lists what remains for
     * a resume.
     */
    private static Result performBulkDownload(final Context context, final String formName, final Callback callback) {
        String languageName = FormUtility.getCorrectedLanguageName();

        int categoryNum = FormUtility.getCategoryNum(formName, languageName);
        if (categoryNum < 0) {
            return Result.CommunicationError;
        }

        GregorianCalendar gregorianCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Date format
        String fdate = (String) DateFormat.format("yyyy/MM/dd", gregorianCalendar);
        String ftime = (String) DateFormat.format("kk:mm:ss", gregorianCalendar);

        // Get category list
        CategoryList categoryList = FormUtility.getCategoryList(formName, languageName);
        // With no categories it stops before writing or clearing anything.
        if (categoryList == null || categoryList.list == null || categoryList.list.size() < 1) {
            return Result.UnexpectedError;
        }

        // Get content list
        ContentList contentList = FormUtility.getWholeContentList(formName, languageName, categoryList.list.get(0).name, categoryList.list.get(0).id);
        // Separate deep copies for timestamp and leftover state, so removing items from them
        // leaves categoryList, which the main loop walks, unchanged.
        CategoryList timestampList = categoryList.deepCopy();
        CategoryList leftoverList = categoryList.deepCopy();
        if (!(contentList == null || contentList.list == null || contentList.list.size() < 1)) {
            timestampList = categoryList.deepCopy();
            leftoverList = categoryList.deepCopy();
        }

        List tempArrayList;
        List tempArrayListTimestamp = new ArrayList();
        List tempArrayListLeftOver = new ArrayList();
        // Save the category list
        if (categoryList != null && categoryList.list != null && categoryList.list.size() > 0) {
            // The category plist gets the plain list. The timestamp and leftover plists get
            // versions stamped with the current UTC date and time.
            tempArrayList = FormUtility.getArrayListForCategory(categoryList);
            if (timestampList != null) {
                tempArrayListTimestamp = FormUtility.getArrayListWithTimestampForCategory(timestampList, fdate, ftime);
            }
            if (leftoverList != null) {
                tempArrayListLeftOver = FormUtility.getArrayListWithTimestampForCategory(leftoverList, fdate, ftime);

            }
        } else {
            tempArrayList = new ArrayList();
        }

        String categoryPath = FormUtility.getFormPath(context, formName) + "/" + formName + "Category.plist";

        // All three plists are written before any download. If the run is cut off, the leftover
        // file already exists, and the next start resumes within a day.
        PlistWriter.writeObject(tempArrayList, categoryPath);

        //Make timestamp.plist
        String timestampPath = FormUtility.getFormPath(context, formName) + "/Timestamp.plist";
        PlistWriter.writeObject(tempArrayListTimestamp, timestampPath);
        //Make Leftover.plist
        String leftoverPath = FormUtility.getFormPath(context, formName) + "/Leftovers.plist";
        PlistWriter.writeObject(tempArrayListLeftOver, leftoverPath);

        List categoryListTemp = new ArrayList();
        for (Object item : tempArrayList) {
            if (item instanceof Map) {
                categoryListTemp.add((Map<String, Object>) item);
            }
        }

        // Existing form files and images are removed, because a full download replaces all local
        // content.
        FormUtility.clearFolder(FormUtility.getFormFilePath(context, formName));
        FormUtility.clearFolder(FormUtility.getFormImagePath(context, formName));

        // Categories are reported before any content arrives.
        callback.onUpdateFormCategoryInfo(formName, categoryListTemp);

        List<FormInfo> tempFormInfoList = new ArrayList<>();
        List<FormInfoManager> tempFormInfoManagerList = new ArrayList<>();

        for (CategoryItem categoryItem : categoryList.list) {
            // The matching items in the timestamp and leftover copies, looked up by id.
            CategoryItem tempCategoryItem = timestampList.getCategoryItemForId(categoryItem.id);
            CategoryItem tempCategoryItem2 = leftoverList.getCategoryItemForId(categoryItem.id);

            ContentList newContentList = FormUtility.getWholeContentList(formName, languageName, categoryItem.name, categoryItem.id);
            // A category without content is skipped. The continue also skips the removal after the
            // content loop, so its entry stays in the leftover list with no Content, and a resume
            // later fetches its list again.
            if (newContentList == null || newContentList.list == null || newContentList.list.size() < 1) {
                // No content
                tempArrayListLeftOver = FormUtility.getArrayListWithTimestampForCategory(leftoverList, fdate, ftime);
                PlistWriter.writeObject(tempArrayListLeftOver, leftoverPath);
                continue;
            }

            // Set content list for each category
            categoryItem.contentList = newContentList;

            // Each copy gets its own deep copy of the content list, so removing an item from one
            // does not affect the others.
            tempCategoryItem.contentList = newContentList.deepCopy();
            tempCategoryItem2.contentList = newContentList.deepCopy();

            // One new manager for each category that has content, in server order.
            FormInfoManager tempFormInfoManager = new FormInfoManager(context);
            tempFormInfoManagerList.add(tempFormInfoManager);

            // Download content
            for (ContentItem contentItem : newContentList.list) {
                ContentItem tempContentItem = tempCategoryItem.contentList.getContentItemForName(contentItem.name);
                ContentItem tempContentItem2 = tempCategoryItem2.contentList.getContentItemForName(contentItem.name);

                // Only state "true" marks an item for download. Any other state deletes the local
                // file and its thumbnail.
                boolean isDownLoad = contentItem.state.equals("true");
                if (isDownLoad) {
                    //Copy file from serverPath into file, Generate bitmap file
                    contentItem.setFdate(fdate);
                    contentItem.setFtime(ftime);
                    // Downloads this item's template file for the category; false means it failed.
                    boolean downloadResult = FormUtility.downloadWithObject(context, formName, languageName, categoryItem, contentItem);

                    if (downloadResult) {
                        FormInfo tempFormInfo = FormDataInitializerTask.createFormInfo(context, formName, contentItem.getFileName(), contentItem.getCategoryId(), contentItem.fdate, contentItem.ftime, categoryItem.name, contentItem.name);
                        if (tempFormInfo != null) {
                            tempFormInfoManager.addFormInfo(tempFormInfo);
                            tempFormInfoList.add(tempFormInfo);
                        }
                        // Update timestamp
                        tempCategoryItem.contentList.remove(tempContentItem);
                        tempCategoryItem.contentList.add(contentItem);

                        // Update leftover
                        tempCategoryItem2.contentList.list.remove(tempContentItem2);
                    } else {
                        /**     copy failed     **/
                        // Remove from timestamp
                        tempCategoryItem.contentList.list.remove(tempContentItem);
                    }
                } else {
                    // Items not marked for download lose their local template and bitmap and are
                    // dropped from both lists, so neither plist mentions them.
                    String LtdPath = FormUtility.getFormFilePath(context, formName) + "/" + contentItem.getFileName();
                    String bmpLtdPath = FormDataInitializerTask.getBitmapFilePath(context,formName,LtdPath);
                    File file = new File(LtdPath);
                    File bmpFile = new File(bmpLtdPath);
                    file.delete();
                    bmpFile.delete();

                    // Also runs after a failed copy above, which removes the item from the
                    // timestamp list only. The failed item stays in the leftovers, so a resume
                    // retries it.
                    tempCategoryItem.contentList.list.remove(tempContentItem);
                    tempCategoryItem2.contentList.list.remove(tempContentItem2);
                }

                // Save timestamp every time a file is downloaded
                tempArrayList = FormUtility.getArrayListWithTimestampForCategory(timestampList, fdate, ftime);
                // Saved after every item so the timestamp plist matches the files on disk.
                PlistWriter.writeObject(tempArrayList, timestampPath);

                // Save leftover every time a file is downloaded
                tempArrayListLeftOver = FormUtility.getArrayListWithTimestampForCategory(leftoverList, fdate, ftime);
                // Saved after every item, so a resume restarts from the next unhandled item.
                PlistWriter.writeObject(tempArrayListLeftOver, leftoverPath);

                // Reports all managers and FormInfo gathered so far, not only the newest file.
                callback.onUpdateFormContents(formName, tempFormInfoManagerList, FormDataInitializerTask.createMapKeyword(tempFormInfoList));
            }

            // The category is finished, drop it from the leftover list
            leftoverList.remove(tempCategoryItem2);
            // The leftover plist is rewritten once the finished category has been removed.
            tempArrayListLeftOver = FormUtility.getArrayListWithTimestampForCategory(leftoverList, fdate, ftime);
            if (tempArrayListLeftOver != null) {
                PlistWriter.writeObject(tempArrayListLeftOver, leftoverPath);
            }
        }

        File leftoverFile = new File(leftoverPath);
        // The file is deleted only when the last conversion returned null.
        if (tempArrayListLeftOver == null) {
            // Delete the leftover file if there are no leftovers
            if (leftoverFile.exists() && leftoverFile.isFile()) {
                leftoverFile.delete();
            }
        }

        // Success is returned even when single downloads failed. Those files are missing from the
        // timestamp plist.
        return Result.Success;
    }

    /**
     * Refreshes the category list at most once per UTC day. Categories are matched by id against
     * the server: renamed ones get their name updated and their content timestamps bumped to now,
     * removed ones lose their files and entries, and new ones are added with yesterday's date.
     * Returns the stored list on early exits, and null only for a negative count.
     */
    private static List<Map<String, Object>> performCategoryDownload(final Context context, final String formName) {
        String languageName = FormUtility.getCorrectedLanguageName();
        List<Map<String, Object>> categoryListTemp = null;
        int categoryNum = FormUtility.getCategoryNum(formName, languageName);
        if (categoryNum < 0) {
            return null;
        }

        GregorianCalendar gregorianCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Date format
        String fdate = (String) DateFormat.format("yyyy/MM/dd", gregorianCalendar);
        String ftime = (String) DateFormat.format("kk:mm:ss", gregorianCalendar);

        String categoryPath = FormUtility.getFormPath(context, formName) + "/" + formName + "Category.plist";
        // The stored list is parsed first, so every early return can hand it back unchanged.
        List categoryListParse = (List) PlistParser.parse(categoryPath);
        if (categoryListParse != null) {
            categoryListTemp = new ArrayList<>();
            for (Object item : categoryListParse) {
                if (item instanceof Map) {
                    categoryListTemp.add((Map<String, Object>) item);
                }
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long previousDownloadStartDate = prefs.getLong(formName + CategoryDownloadDate, 0L);
        long currentTime = System.currentTimeMillis();

        // Categories are refreshed at most once per day
        if (previousDownloadStartDate / MilliSecPerDay == currentTime / MilliSecPerDay) {
            // Whole-day division of epoch milliseconds gives a UTC day number. Example: calls at
            // 23:00 and at 01:00 UTC the next night fall on different days, so the second one
            // refreshes even though only two hours passed.
            return categoryListTemp;
        }
        // Stored before the server request, so a failed request is not retried until the next UTC
        // day.
        prefs.edit().putLong(formName + CategoryDownloadDate, currentTime).apply();

        GregorianCalendar gregorianCalendar2 = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Yesterday's UTC date is used for new categories, so the per-category update sees them as
        // not checked today.
        gregorianCalendar2.add(Calendar.DAY_OF_MONTH, -1);
        String fdate2 = (String) DateFormat.format("yyyy/MM/dd", gregorianCalendar2);

        String timestampPath = FormUtility.getFormPath(context, formName) + "/Timestamp.plist";
        List timestampList = (List) PlistParser.parse(timestampPath);
        // Parsed twice: the original is compared against the server list, while the copy is edited
        // and written.
        List timestampListCopy = (List) PlistParser.parse(timestampPath);

        // Get category list
        CategoryList categoryList = FormUtility.getCategoryList(formName, languageName);
        // If the server returns no categories, the cached list is returned and no plist is
        // changed.
        if (categoryList == null || categoryList.list == null || categoryList.list.size() < 1) {
            return categoryListTemp;
        }
        // No timestamp data, all empty
        if (timestampList == null || timestampList.size() < 1) {
            // Without timestamp data, both lists are rebuilt from the server, and every category
            // gets yesterday's date.
            timestampListCopy = new ArrayList<>();
            categoryListParse = new ArrayList<>();
            for (CategoryItem categoryItemTemp : categoryList.list) {
                Map<String, Object> timestampMapTemp = new HashMap<>();

                timestampMapTemp.put("Category", categoryItemTemp.name);
                timestampMapTemp.put("ID", categoryItemTemp.id);
                timestampMapTemp.put("fdate", fdate2);
                timestampMapTemp.put("ftime", ftime);

                timestampListCopy.add(timestampMapTemp);

                Map<String, Object> categoryMapTemp = new HashMap<>();
                categoryMapTemp.put("Category", categoryItemTemp.name);
                categoryMapTemp.put("ID", categoryItemTemp.id);

                categoryListParse.add(categoryMapTemp);
            }
        } else {
            // Compare
            for (int i = 0; i < timestampList.size(); i++) {
                // Each stored category is checked against the server list by id.
                HashMap categoryMap = (HashMap) timestampList.get(i);
                String tempCategoryId = (String) categoryMap.get("ID");

                // timestampListCopy
                HashMap categoryMapTimestamp = getCategoryForId(timestampListCopy, tempCategoryId);
                // categoryListParse
                HashMap categoryMapTemp = getCategoryForId(categoryListParse, tempCategoryId);

                boolean isNameSame = false;
                for (CategoryItem categoryItemTemp : categoryList.list) {

                    if (categoryItemTemp.id.equals(tempCategoryId)) {
                        isNameSame = true;
                        String tempCategoryName = (String) categoryMap.get("Category");

                        // The id exists but the name has changed. Content timestamps become now,
                        // and the new name is written into all three maps.
                        if (categoryItemTemp.name != null && tempCategoryName != null && !categoryItemTemp.name.equals(tempCategoryName)) {
                            if (categoryMapTimestamp != null && categoryMapTimestamp.get("Content") != null && ((ArrayList<HashMap<String, Object>>) categoryMapTimestamp.get("Content")).size() > 0) {
                                ArrayList<HashMap<String, Object>> tempContentList = (ArrayList<HashMap<String, Object>>) categoryMapTimestamp.get("Content");
                                for (HashMap<String, Object> contentMapTemp : tempContentList) {
                                    contentMapTemp.put("fdate", fdate);
                                    contentMapTemp.put("ftime", ftime);
                                }
                            }

                            categoryMap.put("Category", categoryItemTemp.name);
                            categoryMapTimestamp.put("Category", categoryItemTemp.name);
                            categoryMapTemp.put("Category", categoryItemTemp.name);
                        }
                        break;
                    }
                }
                // The id no longer exists on the server, so its files, images and plist entries
                // are removed.
                if (!isNameSame) {
                    // Remove deleted categories
                    FormUtility.clearCategory(FormUtility.getFormFilePath(context, formName), tempCategoryId);
                    FormUtility.clearCategory(FormUtility.getFormImagePath(context, formName), tempCategoryId);

                    // Remove content
                    timestampListCopy.remove(categoryMapTimestamp);
                    categoryListParse.remove(categoryMapTemp);
                }
            }

            // Check newly added categories (fdate = yesterday)
            for (CategoryItem categoryItemTemp : categoryList.list) {
                // Any server category whose id is not in the stored timestamps is new and gets
                // fresh entries.
                boolean hasTheCategory = false;
                for (int i = 0; i < timestampList.size(); i++) {
                    HashMap categoryMap = (HashMap) timestampList.get(i);
                    String tempCategoryId = (String) categoryMap.get("ID");

                    if (categoryItemTemp.id.equals(tempCategoryId)) {
                        hasTheCategory = true;
                    }
                }
                if (!hasTheCategory) {
                    Map<String, Object> timestampMapTemp = new HashMap<String, Object>();

                    timestampMapTemp.put("Category", categoryItemTemp.name);
                    timestampMapTemp.put("ID", categoryItemTemp.id);
                    timestampMapTemp.put("fdate", fdate2);
                    timestampMapTemp.put("ftime", ftime);

                    timestampListCopy.add(timestampMapTemp);

                    Map<String, Object> categoryMapTemp = new HashMap<String, Object>();
                    categoryMapTemp.put("Category", categoryItemTemp.name);
                    categoryMapTemp.put("ID", categoryItemTemp.id);

                    categoryListParse.add(categoryMapTemp);
                }
            }
        }

        // Both plists are written only after every comparison is done.
        PlistWriter.writeObject(timestampListCopy, timestampPath);

        PlistWriter.writeObject(categoryListParse, categoryPath);

        // Rebuilt from the updated list, keeping map entries only.
        categoryListTemp = new ArrayList<>();
        for (Object item : categoryListParse) {
            if (item instanceof Map) {
                categoryListTemp.add((Map<String, Object>) item);
            }
        }

        return categoryListTemp;
    }

    /**
     * Brings one category up to date (W006) once per local day: "Up" items, and "Stay" items whose
     * file is missing, are fetched, "Del" items are deleted, and Timestamp.plist records the check.
     */
    public static void performUpdateDownload(final Context context, final String formName, final String categoryId, final UpdateCallback callback) {
        String languageName = FormUtility.getCorrectedLanguageName();
        String timestampPath = FormUtility.getFormPath(context, formName) + "/Timestamp.plist";
        // Parsed once and edited in place; the same list is written back after downloading.
        List timestampList = (List) PlistParser.parse(timestampPath);
        HashMap<String, Object> categoryMap = getCategoryForId(timestampList, categoryId);
        // Without a stored entry or its date and time there is nothing to compare, so only the
        // completion callback fires.
        if (categoryMap == null || categoryMap.get("fdate") == null || categoryMap.get("ftime") == null) {
            callback.onCompleteFormUpdate(formName, categoryId);
            return;
        }
        String categoryDate = (String) categoryMap.get("fdate");
        String categoryTime = (String) categoryMap.get("ftime");
        // The stored date and time are UTC, converted by utcToDate and compared with the local
        // date. Example: a check at 23:30 UTC the previous day counts as today in a zone one hour
        // ahead.
        String checkedDate = DateFormat.format("yyyy/MM/dd", FormUtility.utcToDate(categoryDate, categoryTime)).toString();
        String todayDate = DateFormat.format("yyyy/MM/dd", new GregorianCalendar()).toString();
        // A negative category count also ends the update without touching anything.
        if (checkedDate.equals(todayDate) || FormUtility.getCategoryNum(formName, languageName) < 0) {
            callback.onCompleteFormUpdate(formName, categoryId);
            return;
        }
        callback.onStartFormUpdate(formName, categoryId);

        GregorianCalendar gregorianCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        String fdate = (String) DateFormat.format("yyyy/MM/dd", gregorianCalendar);
        String ftime = (String) DateFormat.format("kk:mm:ss", gregorianCalendar);

        String categoryName = (String) categoryMap.get("Category");
        CategoryItem categoryItem = new CategoryItem(categoryName, categoryId, true, null);
        // Asks the server for changes since the stored time, with the date's slashes replaced by
        // hyphens.
        ContentList contentList = FormUtility.getContentList(formName, languageName, categoryName, categoryId, categoryDate.replaceAll("/", "-"), categoryTime);
        // If there is no list, the stored timestamp is left unchanged, so a later call tries
        // again.
        if (contentList == null) {
            callback.onFinishFormUpdate(formName, categoryId);
            callback.onCompleteFormUpdate(formName, categoryId);
            return;
        }
        ArrayList<HashMap<String, Object>> timestampContents = (ArrayList<HashMap<String, Object>>) categoryMap.get("Content");
        // Created and attached when missing, so entries added below are saved with the plist.
        if (timestampContents == null) {
            timestampContents = new ArrayList<>();
            categoryMap.put("Content", timestampContents);
        }
        String filePath = FormUtility.getFormFilePath(context, formName);
        for (ContentItem contentItem : contentList.list) {
            // The stored entry "<encoded name>_<minimum width>_<category id>_<order>" names the local file
            HashMap<String, Object> timestampContent = null;
            for (HashMap<String, Object> entry : timestampContents) {
                // Every stored entry must have a Name with at least two underscore parts, or
                // indexing here throws.
                String[] parts = ((String) entry.get("Name")).split("_");
                if (parts[0].equals(contentItem.getEncodedName())) {
                    timestampContent = entry;
                    // The stored minimum width is copied into the item before it is downloaded.
                    contentItem.setMinimumWidth(parts[1]);
                    break;
                }
            }
            String oldPath = filePath + "/" + contentItem.getFileName();
            // "Up" always downloads. "Stay" downloads only when the local file is missing.
            boolean isDownload = contentItem.state.equals("Up") || (contentItem.state.equals("Stay") && !new File(oldPath).exists());
            if (contentItem.state.equals("Del")) {
                new File(oldPath).delete();
            } else if (!isDownload || !FormUtility.downloadWithObject(context, formName, languageName, categoryItem, contentItem)) {
                continue;
            }
            // The thumbnail goes with the old file, so a changed template is drawn again
            new File(FormDataInitializerTask.getBitmapFilePath(context, formName, oldPath)).delete();
            // If no entry matched, nothing is removed unless the list holds a null.
            timestampContents.remove(timestampContent);
            if (isDownload) {
                contentItem.setFdate(fdate);
                contentItem.setFtime(ftime);
                // The new entry is built from the item, which now carries the new time.
                timestampContents.add(contentItem.toHashMap());
            }
        }
        // The category counts as checked now, even if some downloads failed.
        categoryMap.put("fdate", fdate);
        categoryMap.put("ftime", ftime);
        PlistWriter.writeObject(timestampList, timestampPath);

        // The manager is built from the updated content entries of this category.
        FormInfoManager formInfoManager = FormDataInitializerTask.createFormInfoManager(context, categoryMap, formName, (List) timestampContents);
        callback.onUpdateFormContent(formName, categoryId, formInfoManager);
        callback.onFinishFormUpdate(formName, categoryId);
        callback.onCompleteFormUpdate(formName, categoryId);
    }

    /**
     * With both keys gone, the start time reads as 0, so the next startBulkDownload always runs a
     * full download, whether or not a leftover file exists.
     */
    public static void resetDownloadCompleteFlag(Context context, String formName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().remove(formName + BulkDownloadComplete).remove(formName + BulkDownloadStartDate).apply();
    }

    /**
     * 86,400,000 milliseconds. It is the resume window and the day divisor for category refreshes.
     */
    private static long MilliSecPerDay = 60 * 60 * 24 * 1000;
    /**
     * Keys in the default SharedPreferences, each after the form name.
     */
    private static String BulkDownloadComplete = "BulkDownloadComplete";
    /**
     * Epoch milliseconds stored just before each full download starts.
     */
    private static String BulkDownloadStartDate = "BulkDownloadStartDate";
    /**
     * Epoch milliseconds of the last category refresh. Only its UTC day is compared.
     */
    private static String CategoryDownloadDate = "CategoryDownloadDate";
}
