/*
 * Refreshes the whole catalog or layout form set for one "RequestType". onHandleIntent fetches the
 * category list, writes fresh <type>Category.plist, Timestamp.plist and Leftovers.plist, and
 * resets the CurrentMarker to today's local date with complete set to false. Only when the
 * marker's asset-copy flag is set does it clear the form and image folders and download every item
 * itself, rewriting Timestamp.plist and Leftovers.plist after each item. Otherwise the
 * Leftovers.plist it wrote lists the pending work, which OddUpdateService resumes for the
 * all-categories id on the same local day. Progress goes out as one reused PROCESS_RESPONSE
 * broadcast.
 */
package com.epson.ilabel.form;

import android.app.IntentService;
import android.content.Intent;
import android.text.format.DateFormat;

import com.epson.ilabel.AppData;
import com.epson.ilabel.CurrentMarker;
import com.epson.ilabel.Utility;
import com.epson.ilabel.XMLWriter;
import com.epson.ilabel.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * As an IntentService it handles one intent at a time on a worker thread.
 */
public class WebRequestService extends IntentService {

    public WebRequestService() {
        super("WebRequestService");
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public WebRequestService(String name) {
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

        Intent in;
        String message;
        String requestType = intent.getStringExtra("RequestType");

        // Only "Catalog" and "Layout" are handled; any other value returns with no broadcast, and
        // a missing RequestType throws here.
        if (requestType.equals("Catalog")) {
            in = new Intent("com.epson.ilabel.intent.action.PROCESS_RESPONSE");

        } else if (requestType.equals("Layout")) {
            in = new Intent("com.epson.ilabel.intent.action.PROCESS_RESPONSE");

        } else {
            return;
        }

        message = "Start";
        in.putExtra("RequestType", requestType);
        in.putExtra("WebUpdateServiceResponse", "Update");
        in.putExtra("WebUpdateServiceMessage", message);

        String correctedLanguage = FormUtility.getCorrectedLanguage();
        int categoryNum = FormUtility.getCategoryNum(requestType, correctedLanguage);
        // A negative category count from FormUtility is reported as "Failure" before anything is
        // written.
        if (categoryNum < 0) {
            message = "Failure";
            in.putExtra("WebUpdateServiceMessage", message);
            sendBroadcast(in);
            return;
        }
        // The UTC date and time go into the timestamp and leftover plists; the local date and time
        // go into the marker, which OddUpdateService later compares with its own local date.
        Calendar ca = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        String gmt_date = (String) DateFormat.format("yyyy/MM/dd", ca);
        String gmt_time = (String) DateFormat.format("kk:mm:ss", ca);

        ca = new GregorianCalendar();
        String local_date = (String) DateFormat.format("yyyy/MM/dd", ca);
        String local_time = (String) DateFormat.format("kk:mm:ss", ca);

        CategoryList categoryList = FormUtility.getCategoryList(requestType, correctedLanguage);
        // No categories, or no content in the first category, is reported as "NoNewCategory"
        // before any file is written; only the first category's content is checked here.
        if ((categoryList == null) || (categoryList.list == null) || (categoryList.list.size() < 1)) {
            message = "NoNewCategory";
            in.putExtra("WebUpdateServiceMessage", message);
            sendBroadcast(in);
            return;
        }
        ContentList contentList = FormUtility.getWholeContentList(requestType, correctedLanguage, categoryList.list.get(0).name, categoryList.list.get(0).id);
        if ((contentList == null) || (contentList.list == null) || (contentList.list.size() < 1)) {
            message = "NoNewCategory";
            in.putExtra("WebUpdateServiceMessage", message);
            sendBroadcast(in);
            return;
        }
        // The two deep copies let the timestamp and leftover lists be edited item by item without
        // changing categoryList, which the download loop iterates.
        CategoryList timestampCategoryList = categoryList.deepCopy();
        CategoryList leftCategoryList = categoryList.deepCopy();
        // "Success" is broadcast as soon as the lists are known, before anything is written or
        // downloaded.
        message = "Success";
        in.putExtra("WebUpdateServiceMessage", message);
        sendBroadcast(in);
        ArrayList<Object> arrayListWithCategory = new ArrayList<Object>();
        ArrayList<Object> arrayListWithTimestamp = new ArrayList<Object>();
        ArrayList<Object> arrayListForLeftover = new ArrayList<Object>();
        if ((categoryList != null) && (categoryList.list != null) && (categoryList.list.size() > 0)) {
            arrayListWithCategory = FormUtility.getArrayListForCategory(categoryList);
            if (timestampCategoryList != null) {
                arrayListWithTimestamp = FormUtility.getArrayListWithTimestampForCategory(timestampCategoryList, gmt_date, gmt_time);
            }
            if (leftCategoryList != null) {
                arrayListForLeftover = FormUtility.getArrayListWithTimestampForCategory(leftCategoryList, gmt_date, gmt_time);
            }
        }

        // All three plists are replaced from the fresh category list, so at this point the
        // leftovers file holds every category.
        String writePath = FormUtility.getFormPath(this, requestType) + "/" + requestType + "Category.plist";
        XMLWriter.writeCategoryPlistFileWithPath(writePath, arrayListWithCategory);
        writePath = FormUtility.getFormPath(this, requestType) + "/" + "Timestamp.plist";
        XMLWriter.writeCategoryPlistFileWithPath(writePath, arrayListWithTimestamp);
        writePath = FormUtility.getFormPath(this, requestType) + "/" + "Leftovers.plist";
        XMLWriter.writeCategoryPlistFileWithPath(writePath, arrayListForLeftover);

        AppData m_App;
        CurrentMarker marker;
        m_App = (AppData) getApplication();
        marker = m_App.getCurrentMarker(requestType);
        // complete=false marks the update unfinished until the end of this method; the date lets
        // OddUpdateService accept Leftovers.plist only on the same local day.
        marker.setDate(local_date);
        marker.setTime(local_time);
        marker.setComplete(false);
        boolean isClear = false;
        // When the asset-copy flag is set, the existing form files and images are cleared and
        // every item is downloaded now. The flag is reset and saved before the downloads, so a
        // later run skips the clearing.
        if (marker.isAssetCopy()) {
            FormUtility.clearFolder(FormUtility.getFormFilePath(this, requestType));
            FormUtility.clearFolder(FormUtility.getFormImagePath(this, requestType));
            marker.setAssetCopy(false);
            isClear = true;
        }
        PreferenceManager.savePreference(m_App, this);
        if(isClear) {
            for(CategoryItem category : categoryList.list) {
                CategoryItem timestampCategory = timestampCategoryList.getCategoryItemForId(category.id);
                CategoryItem leftCategory = leftCategoryList.getCategoryItemForId(category.id);

                contentList = FormUtility.getWholeContentList(requestType, correctedLanguage, category.name, category.id);
                // A category with no content keeps its entry in Leftovers.plist, which is
                // rewritten unchanged before moving on.
                if ((contentList == null) || (contentList.list == null) || (contentList.list.size() < 1)) {
                    arrayListForLeftover = FormUtility.getArrayListWithTimestampForCategory(leftCategoryList, gmt_date, gmt_time);
                    writePath = FormUtility.getFormPath(this, requestType) + "/" + "Leftovers.plist";
                    XMLWriter.writeCategoryPlistFileWithPath(writePath, arrayListForLeftover);
                    continue;
                }
                // The fetched list is attached to the category and deep-copied into its timestamp
                // and leftover copies, so removals there leave the loop's own list intact.
                category.contentList = contentList;
                timestampCategory.contentList = contentList.deepCopy();
                leftCategory.contentList = contentList.deepCopy();
                for (ContentItem tmpContent : contentList.list) {
                    ContentItem timestampContent = timestampCategory.contentList.getContentItemForName(tmpContent.name);
                    ContentItem leftContent = leftCategory.contentList.getContentItemForName(tmpContent.name);
                    // An item whose state is "true" is stamped with the UTC date and time and
                    // downloaded. On success its image is created, its timestamp entry is replaced
                    // by the stamped item and its leftover entry is dropped. On failure it is
                    // removed only from the timestamp list.
                    if (tmpContent.state.equals("true")) {
                        tmpContent.setFdate(gmt_date);
                        tmpContent.setFtime(gmt_time);
                        if (FormUtility.downloadWithObject(this, requestType, correctedLanguage, category, tmpContent)) {
                            FormUtility.createImage(this, tmpContent.getFileName(), requestType);
                            timestampCategory.contentList.remove(timestampContent);
                            timestampCategory.contentList.add(tmpContent);
                            leftCategory.contentList.list.remove(leftContent);
                        } else {
                            timestampCategory.contentList.list.remove(timestampContent);
                        }
                    } else {
                        // ファイル削除
                        String filePath = FormUtility.getFormFilePath(this, requestType) + "/" + tmpContent.getFileName();
                        // Any other state removes the item's local form file and its ".png" image,
                        // named from the file name with its extension removed, and drops the item
                        // from both lists.
                        File file = new File(filePath);
                        file.delete();
                        // 画像削除
                        String imageFileName = Utility.removeFileExtension(tmpContent.getFileName()) + ".png";
                        String imagePath = FormUtility.getFormImagePath(this, requestType) + "/" + imageFileName;
                        file = new File(imagePath);
                        file.delete();

                        timestampCategory.contentList.list.remove(timestampContent);
                        leftCategory.contentList.list.remove(leftContent);
                    }
                    // Both plists are rewritten and the broadcast re-sent after every item, so the
                    // files on disk follow progress; the message extra still reads "Success" here.
                    arrayListWithTimestamp = FormUtility.getArrayListWithTimestampForCategory(timestampCategoryList, gmt_date, gmt_time);
                    writePath = FormUtility.getFormPath(this, requestType) + "/" + "Timestamp.plist";
                    XMLWriter.writeCategoryPlistFileWithPath(writePath, arrayListWithTimestamp);
                    arrayListForLeftover = FormUtility.getArrayListWithTimestampForCategory(leftCategoryList, gmt_date, gmt_time);
                    writePath = FormUtility.getFormPath(this, requestType) + "/" + "Leftovers.plist";
                    XMLWriter.writeCategoryPlistFileWithPath(writePath, arrayListForLeftover);
                    sendBroadcast(in);
                }
                // After all of its items, the category leaves the leftovers list even if some
                // downloads failed, and Leftovers.plist is rewritten.
                leftCategoryList.remove(leftCategory);
                arrayListForLeftover = FormUtility.getArrayListWithTimestampForCategory(leftCategoryList, gmt_date, gmt_time);
                writePath = FormUtility.getFormPath(this, requestType) + "/" + "Leftovers.plist";
                XMLWriter.writeCategoryPlistFileWithPath(writePath, arrayListForLeftover);
            }
        }

        // "Complete" is broadcast before the final cleanup and marker save.
        message = "Complete";
        in.putExtra("WebUpdateServiceMessage", message);
        sendBroadcast(in);
        // writePath always points to Leftovers.plist at this point; that file is deleted only when
        // the last leftover list built is null.
        File file = new File(writePath);
        if ((arrayListForLeftover == null) && (file.exists()) && (file.isFile())) {
            file.delete();
        }
        // The marker is marked complete and saved on every path that reaches here, including the
        // one where no download ran.
        marker.setComplete(true);
        PreferenceManager.savePreference(m_App, this);
        return;

    }
}
