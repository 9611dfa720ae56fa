/*
 * Resumes pending form downloads listed in a leftovers plist, as an IntentService driven by a
 * "RequestType" of "Catalog" or "Layout" and a "RequestCategoryId" extra. onHandleIntent first
 * picks the leftovers file: the shared Leftovers.plist for the all-categories id of eight
 * underscores, or a per-category file otherwise. It discards that file if it is older than 24
 * hours, then walks each pending category and item, downloading the file, rendering its image and
 * rewriting both the leftovers file and Timestamp.plist after each success. Progress goes out by
 * rebroadcasting one PROCESS_RESPONSE intent whose "WebUpdateServiceMessage" extra is overwritten
 * at each stage. getCategoryForId, getContentForName and getArrayListForContent are the lookup and
 * conversion helpers the loop uses on the plist lists.
 */
package com.epson.ilabel.form;

import android.app.IntentService;
import android.content.Intent;
import android.text.format.DateFormat;

import com.epson.ilabel.AppData;
import com.epson.ilabel.CurrentMarker;
import com.epson.ilabel.Utility;
import com.epson.ilabel.XMLReader;
import com.epson.ilabel.XMLWriter;
import com.epson.ilabel.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * As an IntentService it handles one intent at a time on a worker thread, so two requests to this
 * service never edit the plist files at the same moment.
 */
public class OddUpdateService extends IntentService {

    public OddUpdateService() {
        super("OddUpdateService");
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public OddUpdateService(String name) {
        super(name);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // RequestType and RequestCategoryId are dereferenced below without a null check, so every
        // start intent must carry both.
        String requestType = intent.getStringExtra("RequestType");
        String requestCategoryId = intent.getStringExtra("RequestCategoryId");
        intent.getStringExtra("RequestCategoryName");

        Intent in = null;
        String message;

        // Both accepted types build the same response action; any other type ends the request
        // without broadcasting anything.
        if (requestType.equals("Catalog")) {
            in = new Intent("com.epson.ilabel.intent.action.PROCESS_RESPONSE");

        } else if (requestType.equals("Layout")) {
            in = new Intent("com.epson.ilabel.intent.action.PROCESS_RESPONSE");

        } else {
            return;
        }

        // The same intent object is reused for every broadcast, so each later putExtra of the
        // message replaces the earlier one, while RequestType and the "Update" response tag stay
        // set.
        message = "Start";
        in.putExtra("RequestType", requestType);
        in.putExtra("WebUpdateServiceResponse", "Update");
        in.putExtra("WebUpdateServiceMessage", message);

        String correctedLanguage = FormUtility.getCorrectedLanguage();
        int categoryNum = FormUtility.getCategoryNum(requestType, correctedLanguage);
        // A negative category count from FormUtility is reported as "Failure" before any file is
        // touched.
        if (categoryNum < 0) {
            message = "Failure";
            in.putExtra("WebUpdateServiceMessage", message);
            sendBroadcast(in);
            return;
        }
        // The UTC date and time stamp the fdate/ftime of downloaded items in Timestamp.plist; the
        // local date is compared with the marker and with each leftover entry's fdate.
        Calendar ca = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        String gmt_date = (String) DateFormat.format("yyyy/MM/dd", ca);
        String gmt_time = (String) DateFormat.format("kk:mm:ss", ca);

        ca = new GregorianCalendar();
        String local_date = (String) DateFormat.format("yyyy/MM/dd", ca);
        String local_time = (String) DateFormat.format("kk:mm:ss", ca);

        String leftoversPath;
        AppData m_App = (AppData) getApplication();
        CurrentMarker marker = m_App.getCurrentMarker(requestType);
        // The eight-underscore id means all categories: it reads the shared Leftovers.plist only
        // when the marker's date equals today's local date, which WebRequestService sets when it
        // writes that file, and otherwise reports "Complete" with nothing done. On a match the
        // marker time is refreshed and saved first.
        if (requestCategoryId.equals("________")) {
            if (marker.getDate().equals(local_date)) {
                leftoversPath = FormUtility.getFormPath(this, requestType) + "/Leftovers.plist";
                marker.setDate(local_date);
                marker.setTime(local_time);
                PreferenceManager.savePreference(m_App, this);
            } else {
                message = "Complete";
                in.putExtra("WebUpdateServiceMessage", message);
                sendBroadcast(in);
                return;
            }
        } else {
            // A specific category uses its own "<id>_Leftovers.plist" in the same form folder.
            leftoversPath = FormUtility.getFormPath(this, requestType) + "/" + requestCategoryId + "_Leftovers.plist";
        }
        //更新履歴チェック
        File file = new File(leftoversPath);
        // File.lastModified returns 0 for a missing file, so a missing leftovers file also falls
        // into the stale branch and ends as "Complete". The limit is 86,400,000 ms: a file written
        // 25 hours ago is deleted, while one written 23 hours ago is processed.
        long fileTime = file.lastModified();
        long currentTime = (new GregorianCalendar()).getTimeInMillis();
        if(currentTime - fileTime > (1000 * 60 * 60 * 24)){
            // 24時間以上更新要求が保留されている場合、ファイルを削除して終了
            file.delete();
            message = "Complete";
            in.putExtra("WebUpdateServiceMessage", message);
            sendBroadcast(in);
            return;
        }

        String timestampPath;
        String categoryName;
        ArrayList<Object> contentLeftoverForCategory;
        ArrayList<Object> contentListForCategory;
        ArrayList<Object> contentTimestampForCategory;
        ContentList contentList;
        String dataFileName;
        HashMap<String, Object> timestampDict;
        // The original list is iterated while the second copy is edited and written back
        @SuppressWarnings("unchecked")
        ArrayList<Object> leftoversList = (ArrayList<Object>) XMLReader.readInfoFileWithPath(leftoversPath);
        @SuppressWarnings("unchecked")
        ArrayList<Object> arrayListWithLeftover = (ArrayList<Object>) XMLReader.readInfoFileWithPath(leftoversPath);
        // An absent or empty leftovers list means nothing is pending and ends in the final
        // "Complete" branch; otherwise "Start" is broadcast now.
        if ((leftoversList != null) && (leftoversList.size() >= 1)) {
            sendBroadcast(in);
            timestampPath = FormUtility.getFormPath(this, requestType) + "/" + "Timestamp.plist";
            @SuppressWarnings("unchecked")
            ArrayList<Object> arrayListWithReadTimestamp = (ArrayList<Object>) XMLReader.readInfoFileWithPath(timestampPath);
            // Without a readable, non-empty Timestamp.plist no download is attempted and
            // "NoTimestamp" is reported.
            if ((arrayListWithReadTimestamp != null) && (arrayListWithReadTimestamp.size() >= 1)) {
                new CategoryList();
                for (int i = 0; i < leftoversList.size(); i++) {

                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> leftoversDict = (HashMap<String, Object>) leftoversList.get(i);
                    // When a specific id is requested, the first leftover entry with a different
                    // ID stops the whole request as "Complete", so a per-category file is expected
                    // to hold only that category.
                    if (!requestCategoryId.equals("________") &&
                            (!leftoversDict.get("ID").equals(requestCategoryId))) {
                        message = "Complete";
                        in.putExtra("WebUpdateServiceMessage", message);
                        sendBroadcast(in);
                        return;
                    }
                    // An entry carrying an fdate other than today's local date also ends the
                    // request; an entry without fdate passes.
                    if (leftoversDict.get("fdate") != null &&
                            !((String) leftoversDict.get("fdate")).equals(local_date)) {
                        message = "Complete";
                        in.putExtra("WebUpdateServiceMessage", message);
                        sendBroadcast(in);
                        return;
                    }
                    categoryName = (String) leftoversDict.get("Category");
                    String categoryId = (String) leftoversDict.get("ID");
                    // The category is looked up by ID in both the editable leftovers copy and the
                    // timestamp list; if either lacks it, the request ends as "Complete" without
                    // writing.
                    HashMap<String, Object>  timestampCategory = getCategoryForId(arrayListWithLeftover, categoryId);
                    HashMap<String, Object>  timestampCategoryTmp = getCategoryForId(arrayListWithReadTimestamp, categoryId);
                    if ((timestampCategory == null) || (timestampCategoryTmp == null)) {
                        message = "Complete";
                        in.putExtra("WebUpdateServiceMessage", message);
                        sendBroadcast(in);
                        return;
                    }
                    // When the leftover entry lists its pending items, those are downloaded, and
                    // the existing Content lists of the leftovers copy and the timestamp entry are
                    // edited in place.
                    contentLeftoverForCategory = (ArrayList<Object>) leftoversDict.get("Content");
                    if (contentLeftoverForCategory != null) {
                        contentListForCategory = (ArrayList<Object>) timestampCategory.get("Content");
                        contentTimestampForCategory = (ArrayList<Object>) timestampCategoryTmp.get("Content");
                    } else {
                        // Without a pending list, every item fetched for the category is treated
                        // as pending. The editable leftovers category gets the full list, or an
                        // empty one when getArrayListForContent returned null, which keeps
                        // toArrayList from being called on a null list. The timestamp category
                        // starts an empty Content list that the loop fills.
                        contentList = FormUtility.getWholeContentList(requestType, correctedLanguage, categoryName, categoryId);
                        contentLeftoverForCategory = getArrayListForContent(contentList);
                        contentListForCategory = new ArrayList<Object>();
                        contentTimestampForCategory = new ArrayList<Object>();
                        timestampCategory.put("Content", (contentLeftoverForCategory != null) ? contentList.toArrayList(false) : new ArrayList<Object>());
                        if (contentLeftoverForCategory == null) {
                            contentLeftoverForCategory = new ArrayList<Object>();
                        }
                        timestampCategoryTmp.put("Content", contentTimestampForCategory);
                    }
                    for (int j = 0; j < contentLeftoverForCategory.size(); j++) {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> contentDictionary = (HashMap<String, Object>) contentLeftoverForCategory.get(j);
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> tmpContentDictionary = null;
                        // Items are keyed "name" in some plists and "Name" in others; an empty or
                        // missing "name" falls back to "Name". The download name appends ".LTD",
                        // so "ABC" becomes "ABC.LTD".
                        String dataName =  (String) contentDictionary.get("name");
                        if(dataName == null || dataName.equals("")) {
                            dataName = (String) contentDictionary.get("Name");
                        }
                        dataFileName = dataName + "." + "LTD";
                        // getContentForName compares only the lowercase "name" key with the ".LTD"
                        // file name, so tmpContentDictionary stays null whenever no entry's "name"
                        // equals that file name.
                        if ((contentListForCategory != null) && (contentListForCategory.size() > 0)) {
                            tmpContentDictionary = getContentForName(contentListForCategory, dataFileName);
                        }
                        if ((contentTimestampForCategory != null) && (contentTimestampForCategory.size() > 0)) {
                            getContentForName(contentTimestampForCategory, dataFileName);
                        }

                        // A null result means the download did not succeed; the item then stays in
                        // the leftovers copy, nothing is written for it and no message is sent.
                        String downloadedDataFileName = FormUtility.downloadWithString(this, requestType, correctedLanguage, categoryName, dataFileName);
                        if (downloadedDataFileName != null) {
                            FormUtility.createImage(this, downloadedDataFileName, requestType);
                            if (contentListForCategory != null) {
                                contentListForCategory.remove(tmpContentDictionary);
                            }
                            // The downloaded item is removed from the matching category in the
                            // editable leftovers copy, and the file is rewritten at once, so an
                            // interruption after this point does not repeat this download. The
                            // break after remove keeps the for-each iterator from throwing
                            // ConcurrentModificationException.
                            for (Object objectData : arrayListWithLeftover) {
                                String categoryTempId = (String)((HashMap<String, Object>) objectData).get("ID");
                                if ((categoryTempId != null) && (categoryTempId.equals(categoryId))) {
                                    @SuppressWarnings("unchecked")
                                    ArrayList<Object> contentTmpList = (ArrayList<Object>)((HashMap<String, Object>) objectData).get("Content");
                                    for (Object objectContentData : contentTmpList) {
                                        HashMap<String, Object> contentTmp = (HashMap<String, Object>) objectContentData;
                                        String contentTmpName = (String) ((contentTmp.get("name") != null) ? contentTmp.get("name") : contentTmp.get("Name"));
                                        if ((contentTmpName != null) && (contentTmpName.equals(dataName))) {
                                            contentTmpList.remove(objectContentData);
                                            break;
                                        }
                                    }
                                }
                            }
                            XMLWriter.writeCategoryPlistFileWithPath(leftoversPath, arrayListWithLeftover);
                            boolean bool = false;
                            // Every timestamp entry whose "name" (or "Name") equals the item gets
                            // the new UTC date and time; bool records whether any matched.
                            if ((contentTimestampForCategory != null) && (contentTimestampForCategory.size() > 0)) {
                                for (Object contentTimestamp : contentTimestampForCategory) {
                                    if (null != contentTimestamp) {
                                        @SuppressWarnings("unchecked")
                                        HashMap<String, String> tmpContent = (HashMap<String, String>)contentTimestamp;
                                        String tmpName = (tmpContent.get("name") != null) ? tmpContent.get("name") : tmpContent.get("Name");
                                        if ((tmpName != null) && (tmpName.equals(dataName))) {
                                            timestampDict = (HashMap<String, Object>) contentTimestamp;
                                            timestampDict.put("fdate", gmt_date);
                                            timestampDict.put("ftime", gmt_time);
                                            bool = true;
                                        }
                                    }
                                }
                            }
                            // With no matching timestamp entry, a new one is named from the
                            // downloaded file name: it is split on "_", and the first four pieces
                            // are rejoined with Utility.removeFileExtension applied to the fourth.
                            // For example, "A_B_C_D.LTD" splits into A, B, C and "D.LTD". Extra
                            // pieces are dropped, and fewer than four throw
                            // ArrayIndexOutOfBoundsException.
                            if (!bool) {
                                HashMap<String, String> newContent = new HashMap<String, String>();
                                String[] fragment = downloadedDataFileName.split("_");
                                newContent.put("Name", fragment[0] + "_" + fragment[1] + "_" + fragment[2] + "_" + Utility.removeFileExtension(fragment[3]));
                                newContent.put("fdate", gmt_date);
                                newContent.put("ftime", gmt_time);
                                if (contentTimestampForCategory != null) {
                                    contentTimestampForCategory.add(newContent);
                                }
                            }
                            // Timestamp.plist is written after every successful item, and each
                            // write is followed by a "Success" broadcast.
                            XMLWriter.writeCategoryPlistFileWithPath(timestampPath, arrayListWithReadTimestamp);
                            message = "Success";
                            in.putExtra("WebUpdateServiceMessage", message);
                            sendBroadcast(in);
                        }
                    }
                    // After all of its items have been tried, the category is dropped from the
                    // leftovers copy whether or not every download succeeded, and the file is
                    // rewritten; break again protects the iterator.
                    for (Object categoryTmp : arrayListWithLeftover) {
                        String tmpCategoryId = (String) ((HashMap<String, Object>) categoryTmp).get("ID");
                        if ((tmpCategoryId != null) && (tmpCategoryId.equals(categoryId))) {
                            arrayListWithLeftover.remove(categoryTmp);
                            break;
                        }
                    }
                   XMLWriter.writeCategoryPlistFileWithPath(leftoversPath, arrayListWithLeftover);
                }
                // When every category has been removed, the leftovers file is deleted rather than
                // left empty.
                File leftoversFile = new File(leftoversPath);
                if (((arrayListWithLeftover == null) || (arrayListWithLeftover.size() < 1)) && (leftoversFile.exists()) && (leftoversFile.isFile())) {
                    leftoversFile.delete();
                }
                // Only the all-categories run marks the marker complete; a per-category run leaves
                // it unchanged.
                if (requestCategoryId.equals("________")) {
                    marker.setComplete(true);
                    PreferenceManager.savePreference(m_App, this);
                }
                message = "Complete";
                in.putExtra("WebUpdateServiceMessage", message);
                sendBroadcast(in);
            } else {
                message = "NoTimestamp";
                in.putExtra("WebUpdateServiceMessage", message);
                sendBroadcast(in);
            }
        } else {
            message = "Complete";
            in.putExtra("WebUpdateServiceMessage", message);
            sendBroadcast(in);
        }
        return;

    }

    /**
     * Returns the first map whose "ID" equals categoryId, or null for a null list, a null id or no
     * match, skipping null elements. The returned map is the list's own element, so a caller's put
     * changes the list that is later written to disk.
     */
    public HashMap<String, Object> getCategoryForId(ArrayList<Object> arrayListWithCategory, String categoryId) {
        if ((arrayListWithCategory == null) || (categoryId == null)) {
            return null;
        }
        for (Object category : arrayListWithCategory) {
            if ((category != null) && (((HashMap<String, Object>) category).get("ID") != null) && (((HashMap<String, Object>) category).get("ID").equals(categoryId))) {
                return (HashMap<String, Object>) category;
            }
        }
        return null;
    }

    /**
     * Works like getCategoryForId but compares only the "name" key, so entries that store their
     * name under "Name" are never found.
     */
    public HashMap<String, Object> getContentForName(ArrayList<Object> arrayListWithContent, String content)
    {
        if ((arrayListWithContent == null) || (content == null)) {
            return null;
        }
        for (Object obj : arrayListWithContent) {
            if ((obj != null) && (((HashMap<String, Object>) obj).get("name") != null) && (((HashMap<String, Object>)obj).get("name").equals(content))) {
                return (HashMap<String, Object>) obj;
            }
        }
        return null;
    }

    /**
     * Turns a ContentList into its plain list form and folds both a null input and an empty result
     * into null, so callers need a single check for no content.
     */
    public static ArrayList<Object> getArrayListForContent(ContentList inList) {
        ArrayList<Object> arrayListWithContent = null;
        if (inList == null) return arrayListWithContent;

        arrayListWithContent = inList.toArrayList(false);
        if ((arrayListWithContent == null) || (arrayListWithContent.size() < 1)) {
            arrayListWithContent = null;
        }
        return arrayListWithContent;
    }
}
