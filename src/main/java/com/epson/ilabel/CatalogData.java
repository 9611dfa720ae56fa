package com.epson.ilabel;

import android.content.Context;

import com.epson.ilabel.tape.AnalyzeLayoutData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is mangement class for information of catalog files.
 */
public class CatalogData {
	/** File name (notation path) */
	private String	fileName		= null;

	/** Image name (notation path) */
	private String	imageName		= null;

	/** List of search keywords */
	private ArrayList<String>	searchKeywords	= null;

	/**
	 * Constructor Of the class
	 * 
	 * @param context	Context
	 * @param fileName  File name
	 * @param imageDir  Image dir
	 * @param readSearchKeyword Set true if read keyword
	 */
	public CatalogData(Context context, String fileName, String imageDir, boolean readSearchKeyword ) {
		// set name
		this.fileName = fileName;

		// create image name
		String iName = Utility.lastPathComponent(fileName);
		iName = Utility.removeFileExtension(iName);
		iName += ".png";
		// For example, "dir/abc.xml" with imageDir "img" gives "img/abc.png".
		this.imageName = imageDir + "/" + iName;

		// read keyword
		if (readSearchKeyword) {
			// Without this step getSearchKeyword returns null.
			readSearchKeyword(context);
		}
	}

	/**
	 * Get file name
	 * 
	 * @return File name
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Get search keyword
	 * 
	 * @return List of search keywords
	 */
	public ArrayList<String> getSearchKeyword() {
		return searchKeywords;
	}

	/**
	 * Get image name
	 * 
	 * @return Image name
	 */
	public String getImageName() {
		return imageName;
	}

	/**
	 * Read search keyword<br>
	 * XML File is analyzed to get keyword.
	 * 
	 * @param context Context
	 */
	@SuppressWarnings("unchecked")
	private void readSearchKeyword(Context context) {
	    Object obj;

		// read catalog xml file
		obj = XMLReader.readInfoFileWithPath(fileName);

		// Every level must be a HashMap. A missing or differently typed level leaves
		// searchKeywords null.
		if (Utility.isEqualClass(obj, HashMap.class)) {
			Object object = ((HashMap<String, Object>) obj).get("LWAttribute");
			if (Utility.isEqualClass(object, HashMap.class)) {
				// read the search keywords into a list
				object = ((HashMap<String, Object>) object).get("LWSearchKeyword");
				if (Utility.isEqualClass(object, HashMap.class)) {
					searchKeywords = AnalyzeLayoutData.getSearchKeyword((HashMap<String, Object>) object);
				}
			}
		}
	}

}
