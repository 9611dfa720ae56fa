/*
 * Keeps one process-wide map from string keys to Typeface objects; getTypeface returns null for a
 * key never set, and setTypeface replaces any earlier entry.
 */
package com.epson.ilabel.common;

import android.graphics.Typeface;

import java.util.HashMap;

public class TypeFaceCash {

	private static TypeFaceCash instance = new TypeFaceCash();

	private TypeFaceCash(){
		typeFaceList = new HashMap<String, Typeface>();
	}

	public static TypeFaceCash getInstance(){
		return instance;
	}

	private HashMap<String, Typeface> typeFaceList = null;

	public Typeface getTypeface(String key) {
		if (typeFaceList.containsKey(key)) {
			return typeFaceList.get(key);
		} else {
			return null;
		}
	}

	public void setTypeface(String key, Typeface typeface) {
		typeFaceList.put(key, typeface);
	}
}
