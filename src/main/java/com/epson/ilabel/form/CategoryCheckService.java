/*
 * An IntentService that, for a "Catalog" or "Layout" request, checks the server's category list
 * against two local plists at most once per local day, then broadcasts its progress with the same
 * action each time. It stops with "Failure" if the category count cannot be parsed, and with
 * "Complete" if the marker already holds today's local date. Otherwise it stores the date, fetches
 * the list and, if that list is empty, clears the local forms and fails. If the list is not empty,
 * it builds the plists fresh when none exist, or removes, renames and adds categories.
 * Timestamp.plist keeps fdate and ftime for each category; the <type>Category.plist keeps only
 * name and ID for display.
 */
package com.epson.ilabel.form;

import android.app.IntentService;
import android.content.Intent;
import android.text.format.DateFormat;

import com.epson.ilabel.AppData;
import com.epson.ilabel.CurrentMarker;
import com.epson.ilabel.XMLReader;
import com.epson.ilabel.XMLWriter;
import com.epson.ilabel.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * カテゴリ一覧をチェックし、カテゴリ管理用のplistを更新します。
 */
public class CategoryCheckService extends IntentService {
    /**
     * Extra keys set on each response broadcast, next to REQUEST_TYPE.
     */
    public static final String RESPONSE_STRING = "CategoryCheckServiceResponse";
    public static final String RESPONSE_MESSAGE = "CategoryCheckServiceMessage";
    public static final String REQUEST_TYPE = "RequestType";

    /**
     * IntentService needs a public no-argument constructor so that the system can create the
     * service.
     */
    public CategoryCheckService() {
        super("CategoryCheckService");
    }

    public CategoryCheckService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String requestType = intent.getStringExtra(REQUEST_TYPE);
        Intent toReturn;
        if(requestType.equals("Catalog")) {
            toReturn = new Intent("com.epson.ilabel.intent.action.CATEGORY_CHECK_RESPONSE");
        }
        else  if(requestType.equals("Layout")){
            toReturn = new Intent("com.epson.ilabel.intent.action.CATEGORY_CHECK_RESPONSE");
        }
        else {
            return;
        }
        String responseString = "Update";
        String responseMessage = "Start";
        toReturn.putExtra(REQUEST_TYPE, requestType);
        toReturn.putExtra(RESPONSE_STRING, responseString);
        toReturn.putExtra(RESPONSE_MESSAGE, responseMessage);
        String preferredLanguage = FormUtility.getCorrectedLanguage();
        int nRet = FormUtility.getCategoryNum(requestType, preferredLanguage);
        // A negative count marks a parse error; the response is "Failure" and the plists are left
        // as they are.
        if (nRet < 0) { // Parse error
            responseMessage = "Failure";
            toReturn.putExtra(RESPONSE_MESSAGE, responseMessage);
            sendBroadcast(toReturn);
            return;
        }
        // UTC timestamp
        Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        String remoteDate = (String) DateFormat.format("yyyy/MM/dd", now);
        String remoteTime = (String) DateFormat.format("kk:mm:ss", now);
        // find local timestamp
        Calendar now2;
        now2 = new GregorianCalendar();
        String localDate = (String) DateFormat.format("yyyy/MM/dd", now2);
        String localTime = (String) DateFormat.format("kk:mm:ss", now2);

        AppData m_App = (AppData) getApplication();

        CurrentMarker marker = m_App.getCurrentMarker(requestType);
        // The stored date is compared as a "yyyy/MM/dd" string in local time, so a second request
        // on the same local day only reports "Complete".
        if (marker.getDate().equals(localDate)) { // Today's check is done
            responseMessage = "Complete";
            toReturn.putExtra(RESPONSE_MESSAGE, responseMessage);
            sendBroadcast(toReturn);
            return;
        }
        //set new date
        marker.setDate(localDate);
        marker.setTime(localTime);
        PreferenceManager.savePreference(m_App, this);
        Calendar now3 = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // One day before the current UTC date; this becomes the fdate of each newly added
        // category.
        now3.add(Calendar.DATE, -1);
        String remoteDate2 = (String) DateFormat.format("yyyy/MM/dd", now3);

        //ファイル管理用のplist
        String timestampplistLocal = FormUtility.getFormPath(this, requestType)
                + "/Timestamp.plist";
        // The same file is read twice: currentcategoryList drives the delete and add loops, and
        // newcategoryList gets the removals and additions and is the list written back.
        ArrayList<Object> currentcategoryList = (ArrayList<Object>) XMLReader
                .readInfoFileWithPath(timestampplistLocal);
        ArrayList<Object> newcategoryList = (ArrayList<Object>) XMLReader
                .readInfoFileWithPath(timestampplistLocal);

        //表示用のplist
        String plistsLocal = FormUtility.getFormPath(this, requestType)
                + "/" + requestType + "Category.plist";
        ArrayList<Object> currentplistList = (ArrayList<Object>) XMLReader
                .readInfoFileWithPath(plistsLocal);
        CategoryList newCategoryList = FormUtility.getCategoryList(requestType, preferredLanguage);
        // With no usable server list, local form files, images and both plists are emptied unless
        // the marker says assets were copied. The response is "Failure" in both cases.
        if (newCategoryList == null || newCategoryList.list == null || newCategoryList.list.size() < 1) { // category
            // list
            // request
            // error
            if (!marker.isAssetCopy()) {
                FormUtility.clearFolder(FormUtility.getFormFilePath(this, requestType));
                FormUtility.clearFolder(FormUtility.getFormImagePath(this, requestType));
                ArrayList<Object> list = new ArrayList<Object>();
                XMLWriter.writeCategoryPlistFileWithPath(timestampplistLocal, list);
                XMLWriter.writeCategoryPlistFileWithPath(plistsLocal, list);
            }
            responseMessage = "Failure";
            toReturn.putExtra(RESPONSE_MESSAGE, responseMessage);
            sendBroadcast(toReturn);
            return;
        }
        responseMessage = "Start";
        toReturn.putExtra(RESPONSE_MESSAGE, responseMessage);
        sendBroadcast(toReturn);
        // No stored timestamps yet: both plists are rebuilt from the server list, with timestamp
        // entries stamped yesterday's UTC date and the current UTC time.
        if (currentcategoryList == null || currentcategoryList.size() < 1) {
            newcategoryList = new ArrayList<Object>();
            currentplistList = new ArrayList<Object>();
            for (CategoryItem item : newCategoryList.list) {
                HashMap<String,String> theCategory = new HashMap<String, String>();
                theCategory.put("Category", item.name);
                theCategory.put("ID", item.id);
                theCategory.put("fdate", remoteDate2);
                theCategory.put("ftime", remoteTime);
                newcategoryList.add(theCategory);
                HashMap<String,String> theCategory2 = new HashMap<String, String>();
                theCategory2.put("Category", item.name);
                theCategory2.put("ID", item.id);
                currentplistList.add(theCategory2);
            }
            XMLWriter.writeCategoryPlistFileWithPath(timestampplistLocal, newcategoryList);
            XMLWriter.writeCategoryPlistFileWithPath(plistsLocal, currentplistList);
            responseMessage = "Complete";
            toReturn.putExtra(RESPONSE_MESSAGE, responseMessage);
            sendBroadcast(toReturn);
            return;
        }
        // Delete category
        for (int i = 0; i < currentcategoryList.size(); i++) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> theCategory = (HashMap<String, Object>) currentcategoryList.get(i);
            String strOID = (String) theCategory.get("ID");
            HashMap<String, Object> oCategory = getCategoryForId(newcategoryList, strOID);
            HashMap<String, Object> pCategory = getCategoryForId(currentplistList, strOID);
            boolean find = false;
            for (CategoryItem item : newCategoryList.list) {
                String strCategory;
                if (item.id.equals(strOID)) {
                    find = true;
                    strCategory = (String) theCategory.get("Category");
                    if ((item.name != null && strCategory != null)
                            && !item.name.equals(strCategory)) {
                        if(oCategory != null && oCategory.get("Content") != null && ((ArrayList<Object>) oCategory
                                .get("Content")).size() > 0) {
                            for (Object o : (ArrayList<Object>) oCategory
                                    .get("Content")) {
                                @SuppressWarnings("unchecked")
                                HashMap<String, Object> content = (HashMap<String, Object>) o;
                                content.put("fdate", remoteDate);
                                content.put("ftime", remoteTime);
                            }
                        }

                        theCategory.put("Category", item.name);
                        oCategory.put("Category", item.name);
                        pCategory.put("Category", item.name);
                    }
                    break;
                }
            }
            // An ID missing from the server list has its files and images cleared and is removed
            // from both plists.
            if (!find) { // already deleted
                FormUtility.clearCategory(FormUtility.getFormFilePath(this, requestType), strOID);
                FormUtility.clearCategory(FormUtility.getFormImagePath(this, requestType), strOID);
                newcategoryList.remove(oCategory);
                currentplistList.remove(pCategory);
            }
        }
        // Add category
        for (CategoryItem item : newCategoryList.list) {
            boolean find = false;
            for (int i = 0; i < currentcategoryList.size(); i++) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> theCategory = (HashMap<String, Object>) currentcategoryList.get(i);
                String strOID = (String) theCategory.get("ID");
                if (item.id.equals(strOID)) {
                    find = true;
                    break;
                }
            }

            if (!find) {
                //Plistに追加
                HashMap<String,String> theCategory = new HashMap<String, String>();
                theCategory.put("Category", item.name);
                theCategory.put("ID", item.id);
                theCategory.put("fdate", remoteDate2);
                theCategory.put("ftime", remoteTime);
                newcategoryList.add(theCategory);
                HashMap<String,String> theCategory2 = new HashMap<String, String>();
                theCategory2.put("Category", item.name);
                theCategory2.put("ID", item.id);
                currentplistList.add(theCategory2);

            }
        }
        // plistを更新
        XMLWriter.writeCategoryPlistFileWithPath(timestampplistLocal, newcategoryList);
        XMLWriter.writeCategoryPlistFileWithPath(plistsLocal, currentplistList);
        responseMessage = "Complete";
        toReturn.putExtra(RESPONSE_MESSAGE, responseMessage);
        sendBroadcast(toReturn);
    }

    /**
     * Linear search for the first entry whose "ID" equals strOID; returns null if there is none.
     * Each entry must have an "ID" value.
     */
    public HashMap<String, Object> getCategoryForId(ArrayList<Object> arrayList, String strOID) {
        for (Object o : arrayList) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> theCategory = (HashMap<String, Object>) o;
            if (theCategory.get("ID").equals(strOID)) {
                return theCategory;
            }
        }
        return null;
    }

    /**
     * Same search as getCategoryForId but matches on the "name" key.
     */
    public HashMap<String, Object> getContentForName(ArrayList<Object> arrayList, String strName) {
        for (Object o : arrayList) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> theContent = (HashMap<String, Object>) o;
            if (theContent.get("name").equals(strName)) {
                return theContent;
            }
        }
        return null;
    }
}
