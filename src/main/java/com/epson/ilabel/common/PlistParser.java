/*
 * Turns an XML property list into Java objects. A dict becomes a HashMap and an array becomes an
 * ArrayList. string, integer, real, data, date, true and false become a String, Integer, Float,
 * Base64-decoded bytes, a UTC Date and a Boolean. parse finds the plist element and hands the pull
 * parser to parseRecursively, which dispatches on the tag and recurses through parseDict and
 * parseArray. Each helper leaves the parser on the next start tag or at the end of the document,
 * so container loops detect their end by a change in depth. Errors are printed and become null.
 */
package com.epson.ilabel.common;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistParser {
    static private final String TagArray = "array";
    static private final String TagData = "data";
    static private final String TagDate = "date";
    static private final String TagDict = "dict";
    static private final String TagFalse = "false";
    static private final String TagInteger = "integer";
    static private final String TagKey = "key";
    static private final String TagPlist = "plist";
    static private final String TagReal = "real";
    static private final String TagString = "string";
    static private final String TagTrue = "true";

    /**
     * Missing paths and directories give null; the stream opened here is closed by the overload
     * because autoClose is true.
     */
    public static Object parse(String filePath) {
        File file = new File(filePath);
        if (file.exists() == false || file.isDirectory())
            return null;
        try {
            InputStream fin = new FileInputStream(file);
            return parse(fin, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any exception gives null; with autoClose false the caller still owns the stream and must
     * close it.
     */
    public static Object parse(InputStream fin, boolean autoClose) {
        try {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(fin, "UTF-8");
            while (!TextUtils.equals(xml.getName(), TagPlist) && xml.getEventType() != XmlPullParser.END_DOCUMENT)
                xml.next();
            // Steps off the plist start tag so that moveToNextTag lands on the root value rather
            // than staying on plist.
            xml.next(); // <plist> tag
            moveToNextTag(xml);
            Object data = parseRecursively(xml);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (autoClose) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * The finally block moves to the next start tag even after an exception, so container loops
     * keep progressing: an integer whose text Integer.parseInt rejects, including one past the int
     * range, just yields null.
     */
    private static Object parseRecursively(XmlPullParser xml) {
        Object result = null;
        try {
            int type = xml.getEventType();
            if (type == XmlPullParser.START_TAG) {
                String tag = xml.getName();
                if (TextUtils.equals(tag, TagDict)) {
                    return parseDict(xml);
                } else if (TextUtils.equals(tag, TagArray)) {
                    return parseArray(xml);
                } else {
                    // getText returns null for empty elements such as <true/>, so booleans are
                    // taken from the tag name, and empty numeric, data or date elements leave
                    // result null.
                    String text = getText(xml, tag);
                    if (TextUtils.equals(tag, TagString)) {
                        result = text;
                    } else if (TextUtils.equals(tag, TagTrue) || TextUtils.equals(tag, TagFalse)) {
                        result = Boolean.parseBoolean(tag);
                    }
                    if (!TextUtils.isEmpty(text)) {
                        if (TextUtils.equals(tag, TagInteger)) {
                            result = Integer.parseInt(text);
                        } else if (TextUtils.equals(tag, TagReal)) {
                            result = Float.parseFloat(text);
                        } else if (TextUtils.equals(tag, TagData)) {
                            result = Base64.decode(text, Base64.DEFAULT);
                        } else if (TextUtils.equals(tag, TagDate)) {
                            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss'Z'", Locale.getDefault());
                            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                            result = dateFormatter.parse(text);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            moveToNextTag(xml);
        }
        return result;
    }

    /**
     * <dict/> or a whitespace-only dict gives null, not an empty map. Pairs with a null key or
     * value are dropped, and a repeated key keeps the later value because put replaces it.
     */
    private static Map<String, Object> parseDict(XmlPullParser xml) throws Exception {
        if (xml.isEmptyElementTag()) {
            xml.next();
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        xml.next();
        while (xml.getEventType() == XmlPullParser.TEXT && xml.isWhitespace())
            xml.next();
        if (xml.getEventType() == XmlPullParser.END_TAG)
            return null;
        if (!moveToNextTag(xml))
            return null;
        // depth is that of the first key. Example: in
        // <plist><dict><key>a</key><integer>5</integer></dict></plist> the key is at depth 3.
        // getText returns "a" and lands on integer, then parseRecursively returns 5 and reaches
        // the end of the document at depth 0, which ends the loop with {a=5}.
        int depth = xml.getDepth();
        while (xml.getDepth() == depth) {
            String key = getText(xml, TagKey);
            Object o = parseRecursively(xml);
            if (key != null && o != null) {
                map.put(key, o);
            }
        }
        return map;
    }

    /**
     * Unlike parseDict, empty input gives an empty list; null elements, such as an empty string
     * element, are skipped, so list positions can differ from source positions.
     */
    private static List<Object> parseArray(XmlPullParser xml) throws Exception {
        List<Object> list = new ArrayList<>();
        if (xml.isEmptyElementTag()) {
            xml.next();
            return list;
        }
        xml.next();
        while (xml.getEventType() == XmlPullParser.TEXT && xml.isWhitespace())
            xml.next();
        if (xml.getEventType() == XmlPullParser.END_TAG)
            return list;
        if (!moveToNextTag(xml))
            return list;
        int depth = xml.getDepth();
        while (xml.getDepth() == depth) {
            Object o = parseRecursively(xml);
            if (o != null) {
                list.add(o);
            }
        }
        return list;
    }

    /**
     * Returns text only for the sequence start tag, text, end tag, and then moves to the next
     * start tag. Any other shape returns null and may stop mid-element, which the finally step in
     * parseRecursively then skips.
     */
    private static String getText(XmlPullParser xml, String name) {
        String text = null;
        try {
            if (xml.isEmptyElementTag()) {
                xml.next();
                return null;
            }
            int event = xml.getEventType();
            String foundName = xml.getName();
            if (!TextUtils.equals(foundName, name) || event != XmlPullParser.START_TAG)
                return null;
            try {
                event = xml.next();
                if (event != XmlPullParser.TEXT)
                    return null;
                text = xml.getText();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            event = xml.next();
            moveToNextTag(xml);
            if (TextUtils.equals(foundName, name) && event == XmlPullParser.END_TAG) {
                return text;
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stays put when already on a start tag; returns false only when the end of the document has
     * been reached.
     */
    private static boolean moveToNextTag(XmlPullParser xml) {
        int event = 0;
        try {
            event = xml.getEventType();
            while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                event = xml.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return event != XmlPullParser.END_DOCUMENT;
    }
}
