/*
 * Reads a catalog file through XMLReader into a list of category maps, records each category's
 * name and ID, and turns every entry of each category's Content list into a CatalogData that
 * points at a .LTD file under the Catalog form folder. getLayoutData is the entry point: it stores
 * the search flag and a fresh result list, then readLayoutFile parses the file and fills the
 * category names, the static ContentsCategoryHelper ID-to-name map and the date list.
 * readLayoutFile then calls createCatalogList to build the CatalogData objects. getFdateList
 * returns the dates of the last file read.
 */
package com.epson.ilabel.utility;

import android.content.Context;

import com.epson.ilabel.CatalogData;
import com.epson.ilabel.Utility;
import com.epson.ilabel.XMLReader;
import com.epson.ilabel.form.FormUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogCategoryHelper
{
	private final String LAYOUT_CATEGORY_KEY = "Category";
	private final String LAYOUT_ID_KEY = "ID";
	private Context context = null;

	private ArrayList<CatalogData> layoutData;
	private boolean isSearchKeyword;
	private ArrayList<HashMap<String, Object>> categoryList = null;
	/**
	 * Holds one empty list per named category, indexed like CATEGORY_NAME; an unnamed category
	 * leaves its slot null.
	 */
	private ArrayList<HashMap<String, Object>>[] tmpDataList = null;

	private static final String FOLDER_PATH = "Catalog";

	private int NUM_OF_VIEWS = 0;

	/**
	 * Category names in file order before the dot replacement; unlike CATEGORY_NAME it has no slot
	 * for unnamed categories.
	 */
	private ArrayList<String> localizedKey = null;
	private String[] CATEGORY_NAME;

    private static final boolean NEW_DEBUG = false;

	/**
	 * Starts empty because NUM_OF_VIEWS is still 0 here; after a read it holds one date-time
	 * string per catalog entry, in file order.
	 */
	private String fdateList[] = new String[NUM_OF_VIEWS];
	public String[] getFdateList(){
		return fdateList;
	}

	public CatalogCategoryHelper(Context context)
	{
        this.context = context;
	}

	/**
	 * Returns the list created here, so a second call gives a new list and leaves earlier results
	 * untouched; a file whose content fails the list check, or is an empty list, gives an empty
	 * list.
	 */
	public ArrayList<CatalogData> getLayoutData(String aFilePath, boolean isSearchKeyword)
	{
		this.isSearchKeyword = isSearchKeyword;
		this.layoutData = new ArrayList<CatalogData>();
		this.readLayoutFile(aFilePath);
		return layoutData;
	}

	private void readLayoutFile(String aFilePath)
	{
		Object plistInfo = XMLReader.readInfoFileWithPath(aFilePath);

		// Reset before parsing, so a file that is not a list, or is an empty list, leaves zero
		// views, no category names and no dates.
		NUM_OF_VIEWS = 0;
		CATEGORY_NAME = new String[0];
		fdateList = new String[0];

		// Only when this check passes is the parsed object cast to a list of maps; otherwise the
		// reset values above stay.
		if (Utility.isEqualClass(plistInfo, 1))
		{
			//	ArrayList(Array)
			this.categoryList = (ArrayList<HashMap<String, Object>>)plistInfo;
			int dataCount = this.categoryList.size();
			if (dataCount == 0)
			{
				return;
			}
			NUM_OF_VIEWS = dataCount;

			//	Temporary Data List
			this.tmpDataList = new ArrayList[NUM_OF_VIEWS];

			CATEGORY_NAME = new String[NUM_OF_VIEWS];

			//	Localized String
			this.localizedKey = new ArrayList<String>();			

			// Grows by doubling when full, for example from 1000 to 2000 slots at the 1001st entry
			// counted across all categories, and is trimmed to layoutCounter entries afterwards.
			String tempFdateList[] = new String[1000];
			int layoutCounter = 0;
			for (int counter=0; counter<dataCount; counter++)
			{
				HashMap<String, Object> listInfo = this.categoryList.get(counter);

				// Entries with String values are only logged; the Content entry is a list of item
				// maps whose fdate and ftime give one date string per item.
				for (Map.Entry<String, Object> e : listInfo.entrySet()){
					if (e.getValue() instanceof String)
					{
						LogUtils.d(LogUtils.m()+":"+counter + ":" +(String)e.getKey() + ":" + (String)e.getValue());
					}
					else if (e.getKey().equals("Content"))
					{
						List<HashMap<String,String>> contents = (List<HashMap<String,String>>)e.getValue();					

						for(HashMap<String,String> map :contents)
						{
							if (layoutCounter == tempFdateList.length) tempFdateList = Arrays.copyOf(tempFdateList, layoutCounter * 2);
							tempFdateList[layoutCounter] = 
								DateTimeUtils.getDateTimeString(map.get("fdate"), map.get("ftime"));
							LogUtils.d(LogUtils.m()+":"+counter + ":" + tempFdateList[layoutCounter] + ":"	+ (String)map.get("name"));
							++layoutCounter;
						}
					}
				}

				// A category without this key gets no name and no ID mapping, and its slots in
				// CATEGORY_NAME and tmpDataList stay null.
				String categoryName = (String)listInfo.get(LAYOUT_CATEGORY_KEY);

				if (categoryName != null)		//	IF there is Category Key
				{
					this.localizedKey.add(categoryName);
					// Dots become underscores, so a category "Office.Basic" is stored as
					// "Office_Basic"; that converted name is also what the ID map receives.
					String title = categoryName.replace(".", "_");
					if (title == null)
					{
						title = "";
					}
					// ContentsCategoryHelper.put keeps the first name seen for an ID, so reading
					// another file with the same IDs does not replace earlier names.
					this.CATEGORY_NAME[counter] = title;

					//	Set the dictionary with {ID : Category} in ContentsCategoryHelper
					ContentsCategoryHelper.put((String)listInfo.get(LAYOUT_ID_KEY), title);
					LogUtils.d("Catalog Tying List " + listInfo.get(LAYOUT_ID_KEY) + " : " + title);

					//	Add the data list
					ArrayList<HashMap<String, Object>> info = new ArrayList<HashMap<String, Object>>();
					this.tmpDataList[counter] = info;
				}
			}

			// This copy is replaced when createCatalogList, called next, rebuilds fdateList from
			// the same entries.
			fdateList = new String[layoutCounter];
			for(int i = 0; i < layoutCounter; ++i){
				fdateList[i] = tempFdateList[i];
			}

			//	Format Data
			this.createCatalogList((ArrayList<HashMap<String, Object>>)plistInfo);
		}
	}

	//	Creating Label Data List 
	private void createCatalogList(ArrayList<HashMap<String, Object>> aArray)
	{
		// Visits each category in order and each Content item within it in order, so layoutData
		// and fdateList stay index-aligned: item i of the result has date fdateList[i]. Categories
		// without Content add nothing.
		int counter = 0;
		int dataCount = aArray.size();
		int layoutCounter = 0;
		String tempFdateList[] = new String[1000];

		while (counter < dataCount)
		{
			HashMap<String, Object> temp = aArray.get(counter);
			ArrayList<HashMap<String, Object>> tmp = (ArrayList<HashMap<String, Object>>)temp.get("Content");

			if (tmp != null)
			{
				for (HashMap<String, Object> e : tmp)
				{
					//	GET PATH
					String fileName = (String)e.get("name");
					if (layoutCounter == tempFdateList.length) tempFdateList = Arrays.copyOf(tempFdateList, layoutCounter * 2);
					tempFdateList[layoutCounter] = DateTimeUtils.getDateTimeString(
							(String)e.get("fdate"), (String)e.get("ftime"));
					LogUtils.d(LogUtils.m()+":"+fileName + ":" + layoutCounter + ":"
							+ tempFdateList[layoutCounter] + ":" + (String)e.get("name"));
					// The path is the form folder for Catalog plus the item name; ".LTD" is
					// appended when the CatalogData is built, so an item named "A01" gives
					// ".../A01.LTD".
					String filePath = FormUtility.getFormFilePath(context, FOLDER_PATH) + "/" + fileName;
					LogUtils.d(LogUtils.m()+":"+filePath);

					//	Add to Layout
					CatalogData catalogData = new CatalogData(context, filePath + ".LTD", FormUtility.getFormImagePath(context, FOLDER_PATH), isSearchKeyword);
					this.layoutData.add(catalogData);

					layoutCounter++;
				}
			}
			counter += 1;
		}
		fdateList = new String[layoutCounter];
		for(int i = 0; i < layoutCounter; ++i){
			fdateList[i] = tempFdateList[i];
		}
	}
}
