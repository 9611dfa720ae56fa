/*
 * Runs in the background to bring one form category up to date: it reads the request type and
 * category id from the intent, asks FormUtility for the server's category and content lists, and
 * reconciles them with the local Timestamp.plist. Stored content entries no longer offered by the
 * server are deleted along with their files. Items marked Up, or whose file is missing on disk,
 * are downloaded and turned into PNG images, and Del items are removed. Progress is reported by
 * rebroadcasting one reused PROCESS_RESPONSE intent whose message extra ends as Failure,
 * NoNewCategory, NoTimestamp or Complete. A per-category leftovers plist records content items not
 * yet handled and is rewritten as they are processed.
 */
package com.epson.ilabel.form;

import android.app.IntentService;
import android.content.Intent;
import android.text.format.DateFormat;

import com.epson.ilabel.XMLReader;
import com.epson.ilabel.XMLWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * IntentService runs onHandleIntent on a worker thread, one intent at a time, so the network and
 * file work below stays off the main thread.
 */
public class WebUpdateService extends IntentService
{

    /**
     * No-argument constructor for the system to instantiate the service; the worker thread is
     * named WebUpdateService.
     */
    public WebUpdateService()
    { super("WebUpdateService"); }

    /**
     * Lets a caller choose the worker thread name passed to IntentService.
     */
    public WebUpdateService(String name)
    { super(name); }

    /**
     * Carries out one whole update pass for the category named in the intent. RequestType must be
     * present, because a null value throws at the first equals call. Any value other than Catalog
     * or Layout returns without sending a broadcast. Both accepted types build the same action, so
     * receivers tell them apart through the RequestType extra.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        String requestType = intent.getStringExtra("RequestType");
        // Selects the single timestamp entry to update and also names its leftovers file.
        String requestCategoryId = intent.getStringExtra("RequestCategoryId");
        intent.getStringExtra("RequestCategoryName");
        String responseString = null;
        String responseMessage = null;
        Intent localIntent = null;

        // Do not process if we did not receive the correct intent.
        if (requestType.equals("Catalog"))
        { localIntent = new Intent("com.epson.ilabel.intent.action.PROCESS_RESPONSE"); }
        else if (requestType.equals("Layout"))
        { localIntent = new Intent("com.epson.ilabel.intent.action.PROCESS_RESPONSE"); }
        else
        { return; }

        responseString = "Update";
        responseMessage= "Start";

        // These extras stay on the reused intent, so every intermediate broadcast below carries
        // message Start until one of the end states overwrites it.
        localIntent.putExtra("RequestType", requestType);
        localIntent.putExtra("WebUpdateServiceResponse", responseString);
        localIntent.putExtra("WebUpdateServiceMessage", responseMessage);

        // The same corrected language is passed to every server query below, so category and
        // content lists match.
        String correctedLanguage = FormUtility.getCorrectedLanguage();
        int categoryNum = FormUtility.getCategoryNum(requestType, correctedLanguage);
        // A negative category count is treated as a failed query, and the pass ends after
        // reporting Failure.
        if (categoryNum < 0)
        {
            responseMessage = "Failure";
            localIntent.putExtra("WebUpdateServiceMessage", responseMessage);
            // The message extra is overwritten on the shared intent before sending, and nothing
            // else runs after this branch.
            sendBroadcast(localIntent);    // Failed response to category number
        }
        else
        {
            CategoryList newCategoryList  = FormUtility.getCategoryList(requestType, correctedLanguage);
            // The fetched category list is only tested for emptiness here, and an empty or missing
            // list ends the pass with NoNewCategory.
            if (newCategoryList == null || newCategoryList.list == null || newCategoryList.list.size() < 1)
            {
                responseMessage = "NoNewCategory";
                localIntent.putExtra("WebUpdateServiceMessage", responseMessage);
                sendBroadcast(localIntent);
            }
            else
            {
                // Timestamp.plist holds a list of maps, each with ID, Category, fdate, ftime and
                // an optional Content list whose entries carry a name (key name or Name) and their
                // own fdate and ftime.
                String outputPath = FormUtility.getFormPath(this, requestType)+"/"+ "Timestamp.plist";
                ArrayList<Object> timestampList  = (ArrayList<Object>)XMLReader.readInfoFileWithPath(outputPath);
                // The file is read twice. timestampList supplies the previously stored dates and
                // content names, while timestampListForUpdate is the list edited and written back
                // to outputPath.
                ArrayList<Object> timestampListForUpdate  = (ArrayList<Object>)XMLReader.readInfoFileWithPath(outputPath);

                // Without any stored timestamp entry there is nothing to compare against, so
                // NoTimestamp ends the pass.
                if (timestampList == null || timestampList.size() < 1)
                {
                    responseMessage = "NoTimestamp";
                    localIntent.putExtra("WebUpdateServiceMessage", responseMessage);
                    sendBroadcast(localIntent);
                }
                else
                {
                    String fdate = null, ftime = null, contentFdate = null, contentFtime = null;

                    // Gets the current calendar for UTC time
                    Calendar utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

                    // Converts the current time to another date format
                    fdate = (String) DateFormat.format("yyyy/MM/dd", utcCalendar);
                    ftime = (String) DateFormat.format("kk:mm:ss", utcCalendar);

                    // Retrieves the current date
                    Calendar calendar = new GregorianCalendar();
                    // todayDate uses the device's default zone, so it is compared with the stored
                    // UTC stamp only after that stamp is converted back to a local date below.
                    String todayDate = (String) DateFormat.format("yyyy/MM/dd", calendar);

                    ArrayList<Object> categoryInfo = (ArrayList<Object>) XMLReader.readInfoFileWithPath(FormUtility.getFormPath(this, requestType) + "/" + requestType + "Category.plist");
                    // The leftovers path uses the requested id; for example, an id of 12 gives
                    // 12_Leftovers.plist in the form folder.
                    String max1CategoryLeftOversPath = FormUtility.getFormPath(this, requestType)+"/"+ requestCategoryId + "_Leftovers.plist";
                    // max1_Leftovers starts as an empty list rather than null, so the leftovers
                    // file is deleted at the end only if a later conversion returns null.
                    ArrayList<Object> max1_Leftovers = new ArrayList<Object>();
                    CategoryItem leftOversCategoryItem = null;
                    CategoryList leftOversCategoryList = new CategoryList();

                    // Linear scan for the requested id. The first match is processed and the loop
                    // breaks, so at most one category is handled per intent. If no entry matches,
                    // the pass still ends with Complete.
                    for (int i=0; i<timestampList.size(); i++)
                    {
                        HashMap<String, Object> categoryItem = (HashMap<String, Object>)timestampList.get(i);
                        String categoryId = (String)categoryItem.get("ID");
                        if (categoryId.equals(requestCategoryId))
                        {
                            getCategoryForId(categoryInfo, categoryId);

                            // Edits are made on the entry found in timestampListForUpdate, which
                            // is the list written back to disk.
                            HashMap<String, Object> categoryItemForUpdate = getCategoryForId(timestampListForUpdate, categoryId);
                            if (categoryItemForUpdate != null)
                            {
                                // Updates the UTC time first
                                categoryItemForUpdate.put("fdate", fdate);
                                categoryItemForUpdate.put("ftime", ftime);

                                String currentCategoryName = (String) categoryItem.get("Category");

                                // The previous stamp is read from the baseline entry, which must
                                // hold fdate and ftime. contentDate turns yyyy/MM/dd into
                                // yyyy-MM-dd for the server content query.
                                contentFdate = (String) categoryItem.get("fdate");
                                String contentDate = contentFdate.replaceAll("/", "-");
                                contentFtime = (String) categoryItem.get("ftime");

                                // Checks for updates every time only if content was not changed the same day as today
                                Date currentDate=FormUtility.utcToDate(contentFdate, contentFtime);
                                // Formatting the converted Date in the default zone gives the
                                // local day of the last update. An entry already updated earlier
                                // today skips the whole download pass, and the new fdate and ftime
                                // set above are not saved because the loop exits before any write.
                                String categoryDate = (String) DateFormat.format("yyyy/MM/dd", currentDate);

                                // When the default time zone is different from GMT, UTC time will be differ from the current time
                                if (categoryDate.equals(todayDate))
                                { break; }

                                // First progress broadcast, still with message Start, sent once
                                // the category is known to need checking.
                                sendBroadcast(localIntent);

                                // The server content list is requested relative to the last stored
                                // date and time. Each returned item carries a state such as Up,
                                // Stay or Del, which drives the download loop.
                                ContentList contentListForCategory = FormUtility.getContentList(requestType, correctedLanguage, currentCategoryName, categoryId, contentDate, contentFtime);

                                // Unmatched entries are collected first and removed after the
                                // scan, since removing from contentListToTimestamp while iterating
                                // it would break the for-each loop.
                                ArrayList<Object> deleteContentList = new ArrayList<Object>();
                                ArrayList<Object> contentListToTimestamp = (ArrayList<Object>)categoryItemForUpdate.get("Content");
                                if (contentListToTimestamp != null && contentListToTimestamp.size() > 0)
                                {
                                    for (Object object : contentListToTimestamp)
                                    {
                                        HashMap<String, Object> contentItem = (HashMap<String, Object>) object;
                                        // Entries may use either key name or Name, and name wins
                                        // when both exist.
                                        String contentName = (String) (contentItem.get("name") != null ? contentItem.get("name") : contentItem.get("Name"));
                                        // Stored names are "<encoded name>_<minimum width>_<category id>"
                                        String[] nameContentArray = contentName.split("_");

                                        // A stored entry survives only if some new item has the
                                        // same encoded name and category id. For example, a stored
                                        // name abc_120_7 matches an item with encoded name abc and
                                        // category id 7, and that item takes 120 as its minimum
                                        // width. Names with fewer than three parts throw on the
                                        // index 2 access.
                                        boolean bAvailable = false;
                                        for (ContentItem newContentItem : contentListForCategory.list)
                                        {
                                            if (newContentItem != null && newContentItem.getEncodedName() != null)
                                            {
                                                if (newContentItem.getEncodedName().equals(nameContentArray[0])
                                                        && newContentItem.getCategoryId().equals(nameContentArray[2]))
                                                {
                                                    newContentItem.setMinimumWidth(nameContentArray[1]);
                                                    bAvailable = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bAvailable == false)
                                        { deleteContentList.add(object); }
                                    }

                                    if (deleteContentList != null && deleteContentList.size() > 0)
                                    {
                                        for (Object object : deleteContentList)
                                        {
                                            HashMap<String, Object> contentItem = (HashMap<String, Object>)object;
                                            String filename = (String)(contentItem.get("name") != null ? contentItem.get("name") : contentItem.get("Name"));

                                            // Each unmatched entry loses its LTD form file and PNG
                                            // preview, when present, and is dropped from the
                                            // timestamp list that will be written back.
                                            String fileNameIO = filename + "." + "LTD";
                                            File fileIO = new File (FormUtility.getFormFilePath(this, requestType) + "/" + fileNameIO);
                                            if (fileIO.exists() && fileIO.isFile())
                                            { fileIO.delete(); }

                                            String fileImageNameIO = filename + "." + "png";
                                            File fileImageIO = new File (FormUtility.getFormImagePath(this, requestType) + "/" + fileImageNameIO);
                                            if (fileImageIO.exists() && fileImageIO.isFile())
                                            { fileImageIO.delete(); }

                                            if (contentListToTimestamp != null && contentListToTimestamp.size() > 0)
                                            { contentListToTimestamp.remove(object); }
                                        }
                                    }
                                }

                                // Max 1 category downloads. Stores the leftovers in a file
                                leftOversCategoryItem = new CategoryItem(currentCategoryName, categoryId, true, contentListForCategory);
                                if (leftOversCategoryList != null)
                                { leftOversCategoryList.add(leftOversCategoryItem); }

                                // The leftovers file is written before any download, so it lists
                                // every content item of this category. Each item handled below is
                                // removed from it and the file rewritten.
                                max1_Leftovers = FormUtility.getArrayListForCategory(leftOversCategoryList);
                                XMLWriter.writeCategoryPlistFileWithPath(max1CategoryLeftOversPath, max1_Leftovers);

                                // Each server item is handled by state. Up items, and Stay items
                                // whose file is missing, are downloaded. Del items are removed.
                                // Any other state only affects the leftovers bookkeeping at the
                                // end of the iteration.
                                for (int j=0; j<contentListForCategory.list.size(); j++)
                                {
                                    ContentItem contentItem = contentListForCategory.list.get(j);
                                    boolean noFileDownload = false;

                                    // Downloads a 'Stay' content again if its file is missing
                                    if (contentItem.state.equals("Stay"))
                                    {
                                        String filePathName = FormUtility.getFormFilePath(this, requestType) + "/" + contentItem.getFileName();
                                        File fileIO = new File (filePathName);
                                        if (!fileIO.exists() || !fileIO.isFile())
                                        { noFileDownload = true; }
                                    }

                                    // Only Up items get the current UTC stamp on the item itself.
                                    // A redownloaded Stay item keeps its own date, while its
                                    // timestamp entry below still receives fdate and ftime.
                                    if (contentItem.state.equals("Up"))
                                    {
                                        contentItem.fdate = new String(fdate);
                                        contentItem.ftime = new String(ftime);
                                    }

                                    if (contentItem.state.equals("Up") || noFileDownload == true)
                                    {
                                        // A failed download skips the rest of this iteration, so
                                        // the item stays in the leftovers file and its timestamp
                                        // entry is left as it was.
                                        boolean bDownloaded = FormUtility.downloadWithObject(this, requestType, correctedLanguage, leftOversCategoryItem, contentItem);
                                        if (bDownloaded == false)
                                        { continue; }

                                        // Creates a PNG image
                                        FormUtility.createImage(this, contentItem.getFileName(), requestType);

                                        // A category with no Content list yet gets a new one
                                        // attached to its entry in timestampListForUpdate, so
                                        // later lookups and the write below see it.
                                        if (contentListToTimestamp == null)
                                        {
                                            contentListToTimestamp = new ArrayList<Object>();
                                            HashMap<String, Object> categoryInfoForUpdate = getCategoryForId(timestampListForUpdate, categoryId);
                                            categoryInfoForUpdate.put("Content", contentListToTimestamp);
                                        }

                                        // Stores a downloaded file info
                                        HashMap<String, Object> contentItemForUpdate = getContentForName(contentListToTimestamp, contentItem.getFileNameWithoutExtension());

                                        // Updates the UTC time first
                                        if (contentItemForUpdate == null)
                                        {
                                            contentItemForUpdate = new HashMap<String, Object>();
                                            contentItemForUpdate.put("Name", new String(contentItem.getFileNameWithoutExtension()));
                                            contentItemForUpdate.put("fdate", new String(fdate));
                                            contentItemForUpdate.put("ftime", new String(ftime));
                                            contentListToTimestamp.add(contentItemForUpdate);
                                        }
                                        else
                                        {
                                            contentItemForUpdate.put("fdate", new String(fdate));
                                            contentItemForUpdate.put("ftime", new String(ftime));
                                        }

                                        // The timestamp file is rewritten after every successful
                                        // download, so progress already made is kept on disk if
                                        // the pass stops partway.
                                        XMLWriter.writeCategoryPlistFileWithPath(outputPath, timestampListForUpdate);
                                        sendBroadcast(localIntent);
                                    }
                                    else if (contentItem.state.equals("Del"))
                                    {
                                        // Removes a content
                                        File file = new File(FormUtility.getFormFilePath(this, requestType) + "/" + contentItem.getFileName());
                                        // Del removes the form file and PNG without checking that
                                        // they exist; File.delete simply returns false when
                                        // nothing is there.
                                        file.delete();

                                        String imageFileName = contentItem.getFileNameWithoutExtension() +"."+ "png";
                                        File imageFile = new File(FormUtility.getFormImagePath(this, requestType) + "/" + imageFileName);
                                        imageFile.delete();

                                        ArrayList<Object> contentListFromTimestamp = (ArrayList<Object>)categoryItem.get("Content");

                                        // The timestamp entry is removed only when one exists, and
                                        // only then is the file rewritten and progress broadcast.
                                        if (contentListToTimestamp != null && contentListToTimestamp.size() > 0)
                                        {
                                            // Removes a downloaded file info
                                            HashMap<String, Object> contentTimestampInfo = getContentForName(contentListToTimestamp, contentItem.getFileNameWithoutExtension());
                                            if (contentTimestampInfo != null)
                                            {
                                                contentListToTimestamp.remove(contentTimestampInfo);
                                                XMLWriter.writeCategoryPlistFileWithPath(outputPath, timestampListForUpdate);
                                                sendBroadcast(localIntent);
                                            }
                                        }
                                    }

                                    if (leftOversCategoryList != null)
                                    {
                                        // The item is looked up again by id and name and removed
                                        // from the leftovers whether it was downloaded, deleted or
                                        // left alone. Only failed downloads skip this step,
                                        // through the continue above.
                                        leftOversCategoryItem = leftOversCategoryList.getCategoryItemForId(categoryId);
                                        if (leftOversCategoryItem != null && leftOversCategoryItem.contentList != null)
                                        {
                                            ContentItem leftOversContentItem = leftOversCategoryItem.contentList.getContentItemForName(contentItem.name);
                                            if (leftOversContentItem != null)
                                            {
                                                leftOversCategoryItem.contentList.list.remove(leftOversContentItem);

                                                max1_Leftovers = FormUtility.getArrayListForCategory(leftOversCategoryList);
                                                XMLWriter.writeCategoryPlistFileWithPath(max1CategoryLeftOversPath, max1_Leftovers);
                                            }
                                        }
                                    }
                                }   // end of for (int j=0; j<contentListForCategory.list.size(); j++)

                                // A final write and broadcast cover a category whose items needed
                                // no download or deletion, which would otherwise leave the new
                                // category fdate and ftime unsaved.
                                XMLWriter.writeCategoryPlistFileWithPath(outputPath, timestampListForUpdate);
                                sendBroadcast(localIntent);

                                // With the whole content list handled, this category is dropped
                                // from the leftovers list, including any items whose download
                                // failed, and the file is rewritten with whatever remains.
                                if (leftOversCategoryList != null && leftOversCategoryItem != null)
                                {
                                    leftOversCategoryList.remove(leftOversCategoryItem);
                                    max1_Leftovers = FormUtility.getArrayListForCategory(leftOversCategoryList);
                                    XMLWriter.writeCategoryPlistFileWithPath(max1CategoryLeftOversPath, max1_Leftovers);
                                }

                                break;
                            }
                        }
                    }   // end of for (int i=0; i<timestampList.size(); i++)

                    File file = new File(max1CategoryLeftOversPath);
                    // The leftovers file is deleted only when the last conversion returned null.
                    // An empty list leaves the file in place.
                    if (max1_Leftovers == null && file != null && file.exists() && file.isFile() )
                    { file.delete(); }

                    // Complete is sent whether the category was updated, skipped as already
                    // updated today, or not found in the timestamp list.
                    responseMessage= "Complete";
                    localIntent.putExtra("WebUpdateServiceMessage", responseMessage);
                    sendBroadcast(localIntent);
                }
            }
        }   // end of if (categoryNum < 0)
    }

    /**
     * Returns the first map in the list whose ID equals id, or null for a null list, a null id or
     * no match. Every non-null element must be a map with a non-null ID value, since equals is
     * called on it.
     */
    public HashMap<String, Object> getCategoryForId(ArrayList<Object> cateogryList, String id)
    {
        if (cateogryList != null && id != null)
        {
            for (Object object : cateogryList)
            {
                if (object != null && ((HashMap<String, Object>)object).get("ID").equals(id))
                { return ((HashMap<String, Object>)object); }
            }
        }
        return null;
    }

    /**
     * Finds a content entry by its stored name, reading key name first and Name second, and skips
     * entries with neither key. Returns the first match, or null for a null or empty list, a null
     * name or no match. Entries created in onHandleIntent use the key Name.
     */
    public HashMap<String, Object> getContentForName(ArrayList<Object> contentList, String name)
    {
        String contentName = null;
        if (contentList == null || contentList.size() < 1 || name == null)
        { return null; }
        else
        {
            for (Object object : contentList)
            {
                if (object != null)
                {
                    if (((HashMap<String, Object>)object).get("name") != null)
                    { contentName = (String)((HashMap<String, Object>)object).get("name"); }
                    else if (((HashMap<String, Object>)object).get("Name") != null)
                    { contentName = (String)((HashMap<String, Object>)object).get("Name"); }
                    else
                    { continue; }

                    if (contentName != null && contentName.equals(name))
                    { return ((HashMap<String, Object>)object); }
                }
            }
        }
        return null;
    }
}
