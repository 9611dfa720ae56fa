package com.epson.ilabel.common;

import com.epson.ilabel.XMLWriter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Writes an XML property list that PlistParser reads back. The plist writing itself is XMLWriter's,
 * which the older version uses for the same files, so the root must be a HashMap (a dict) or an
 * ArrayList (an array), as PlistParser returns them, with String, Integer, Float, Double, Boolean,
 * Date, byte[], HashMap and ArrayList values inside.
 */
public class PlistWriter {

	/**
	 * Replaces the file at filePath with the plist of object. Returns false when the root is of
	 * another type or the file cannot be written.
	 */
	@SuppressWarnings("rawtypes")
	public static boolean writeObject(Object object, String filePath) {
		if (object instanceof HashMap) {
			return XMLWriter.writePlistFileWithPath(filePath, (HashMap) object);
		} else if (object instanceof ArrayList) {
			return XMLWriter.writeCategoryPlistFileWithPath(filePath, (ArrayList) object);
		}
		return false;
	}
}
