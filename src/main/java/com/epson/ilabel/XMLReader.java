/*
 * Converts plist-style XML into nested Java collections: a dict becomes a HashMap<String, Object>,
 * an array becomes an ArrayList<Object>, and leaf tags become String, Integer, Double, Date,
 * byte[] or Boolean. The four public entry points each get an XmlPullParser, from a compiled
 * resource, a file path, app-private storage or the assets folder, and pass it to
 * analyzeXMLParser, which skips ahead to the first dict or array start tag. The dict and array
 * readers recurse into each other and call the leaf readers. All of them share the one parser, and
 * each advances it until it reaches its own end tag, so the caller resumes just after the element
 * that was consumed. Parse and I/O errors are logged rather than thrown, and the caller gets null
 * or a partly filled collection.
 */
package com.epson.ilabel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * plist形式のXMLを解析してHashMap/ArrayListに変換する
 */

public class XMLReader {

    /**
     * xml file readout
     * readInfoFile method
     * call xml file readout
     */

    public static Object readInfoFile (Context context, int id) {
        /**
          * Attribute
          */
        Object analyzedData = null;

        // The resource parser reads the already compiled XML resource, so no stream or text
        // encoding is handled here.
        XmlPullParser parser = context.getResources().getXml(id);
        if(parser != null) {
            analyzedData = analyzeXMLParser(parser);
        }
        return analyzedData;
    }

    /**
     * filePath指定 method
     * 指定したファイルの拡張子がxmlかを調べて変換して読み込む
     */
    public static Object readInfoFileWithPath(String filePath) {
        /**
         * Attribute
         */
        Object analyzedData = null;
        //end of variable declaration


        if(filePath != null) {
            //拡張子区切り('.'より右側)を検索
            int dotIdx = filePath.lastIndexOf(".");
            // A path with no dot skips the rename step and is opened exactly as given.
            if (dotIdx != -1) {
                //右側を取得
                String extension = filePath.substring(dotIdx + 1);

                //右側が".xml"だったら処理なしなど
                if (extension.equalsIgnoreCase("xml")) {
                    //処理なしなど
                } else {
                    //左側を取得
                    String base = filePath.substring(0, dotIdx);
                    // lastIndexOf takes the final dot, so "dir/a.b.plist" becomes "dir/a.b.xml",
                    // and a path ending in ".XML" in any letter case is left unchanged by the
                    // branch above.
                    String newFileName = base + ".xml";

                    // The rename moves the file on disk, so after a successful call the old name
                    // no longer exists. If the rename fails, null is returned without reading
                    // anything.
                    File input_file = new File(filePath);
                    File output_file = new File(newFileName);

                    //Chaning the file extension to "xml"
                    if (!input_file.renameTo(output_file)) {
                        //失敗した場合の処理
                        return analyzedData;
                    } else {
                        // From here on the renamed file is the one opened and parsed.
                        filePath = newFileName;
                    }
                }
            }
        }
        // try-with-resources closes the file stream even when parsing fails. The BufferedReader
        // wraps that same stream, so it is not closed separately.
        try (FileInputStream fis      = new FileInputStream (filePath)) { //ファイル入力用
            // The parser gets a Reader rather than a byte stream, so the bytes are always decoded
            // as UTF-8 whatever encoding the XML declaration names.
            BufferedReader  inbuffer = new BufferedReader( new InputStreamReader (fis, "UTF-8") ); //バッファリングするためのクラス

            /* XMLPullParser作成 */
            /* factoryパターンを使う */
            XmlPullParserFactory pullParserFac = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFac.newPullParser();

            /* 読み込むファイルを設定 */
            parser.setInput( inbuffer );

            // The parser must be fully used inside the try block, because the stream it reads from
            // is closed when the block exits.
            analyzedData = analyzeXMLParser(parser);

        } catch ( XmlPullParserException e ) {
            Log.e("XmlPullParserException", e.getMessage());
        } catch ( IOException e ) {
            // A missing file raises FileNotFoundException, an IOException, which is logged here,
            // and null is returned.
            Log.e("InputStream Error", e.getMessage());
        }
        return analyzedData;
    }

    /**
     * アプリ内部ストレージに保存された.xmlファイル読み込み method
     */
    public static Object readInfoFileForLocal (Context context, String fileName) {
        /**
         * Attribute
         */
        Object analyzedData = null;
        //end of variable declaration

        try (InputStream is              = context.openFileInput(fileName)) { //ファイルの情報を入力
            // openFileInput resolves fileName inside the app's private files directory. A missing
            // file is logged by the IOException handler below, and null is returned.
            BufferedReader  inbuffer = new BufferedReader( new InputStreamReader( is , "UTF-8") ); //バッファリングするためのクラス

            /* XMLPullParser作成 */
            /* factoryパターンを使う */
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser         = factory.newPullParser();

            /* 読み込みファイルを設定 */
            parser.setInput( inbuffer );

            analyzedData = analyzeXMLParser(parser);

        } catch ( XmlPullParserException e ) {
            Log.e("XmlPullParserException", e.getMessage());
        } catch ( IOException e ) {
            Log.e("InputStream Error", e.getMessage());
        }
        return analyzedData;
    }

    /**
     * assetsフォルダ内の.xmlファイル読み込み method
     */
    public static Object readInfoFileForAssets (Context context, String fileName) {
        /**
         * Attribute
         */
        Object analyzedData = null;
        //end of variable declaration

        //contextからassetsを取得
        AssetManager manager = context.getResources().getAssets();

        // The name is relative to the assets root. A missing asset throws IOException, which is
        // printed below, and null is returned.
        try (InputStream is = manager.open(fileName)) { //ファイルの情報を入力
            BufferedReader inbuffer = new BufferedReader(new InputStreamReader(is, "UTF-8")); //バッファリングするためのクラス

            //Create XMLPullParser
            //use Factory pattern
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            //Xmlファイルを設定
            parser.setInput(inbuffer);

            analyzedData = analyzeXMLParser(parser);
        } catch (XmlPullParserException e) {
            Log.e("XmlPullParserException", e.getMessage());
        } catch (IOException e) {
            // Unlike the other readers, this one prints the stack trace instead of logging through
            // Log.e.
            e.printStackTrace();
        }
        return analyzedData;
    }

    /**
     * 最初のdictまたはarrayタグからXML解析を開始する
     */
    private static Object analyzeXMLParser(XmlPullParser parser) {
        /**
         * Attribute
         */
        Object analyzedData = null;
        //end of variable declaration

        try {
            // next() is called before the first check, so the START_DOCUMENT event is never
            // examined. Any enclosing tag such as plist, and anything before the first dict or
            // array, is passed over.
            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()){
                switch(eventType){
                    case XmlPullParser.START_TAG:
                        //タグの名前を取得
                        String name = parser.getName();
                        if (name != null)
                        {
                            if("dict".equals(name))
                            {
                                // Only the first top-level container is read. Returning here
                                // leaves any later content in the document unparsed.
                                analyzedData = getDictNode( parser );
                                return analyzedData;
                            }
                            else if ("array".equals(name))
                            {
                                analyzedData = getArrayNode(parser);
                                return analyzedData;
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        break;

                    case XmlPullParser.TEXT:
                        break;
                }
            }
        } catch (XmlPullParserException e) {
            Log.e("IOException", e.getMessage());
        } catch (IOException e) {
            Log.e("IOException", e.getLocalizedMessage());
            Log.e("IOException", e.getMessage());
        }
        // Reached when the document holds no dict or array, or when parsing fails before one is
        // found; the result is then null.
        return analyzedData;
    }

    /**
     * Dictタグの解析をする
     */
    private static HashMap<String, Object> getDictNode(XmlPullParser parser){
        /**
         * Attribute
         */
        HashMap<String, Object> dict = new HashMap<String, Object>();
        // Holds the key waiting for its value. Null means the loop is looking for the next key
        // tag, and every value branch resets it so that each key is paired with exactly one value
        // tag.
        String key = null;
        //end of variable declaration

        try {
            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()){

                // when reached end of dict tag, finish the method and return "dict"
                if(eventType == XmlPullParser.END_TAG && "dict".equals(parser.getName()))

                {
                    // Nested dicts are consumed by recursive calls, which stop at their own end
                    // tags, so the first dict end tag seen here always belongs to this dict.
                    return dict;
                }

                //タグの名前を取得
                String name = parser.getName();
                // Text events, including whitespace between tags, have no name and are skipped
                // here.
                if (name == null)
                {
                    continue;
                }

                // While no key is pending, every tag other than key is ignored. This includes the
                // end tag left over from a value already stored, such as the end of a true
                // element.
                if (key == null)
                {
                    //Is key name?
                    if ("key".equals(name))
                    {
                        // An empty key element returns null, so key stays null and the value tag
                        // that follows is not stored as a value.
                        key = getKeyNode(parser);
                    }
                    continue;
                }

                if ("array".equals(name))
                {
                    //Getting the Array data
                    ArrayList<Object> array = getArrayNode(parser);
                    // HashMap.put replaces any earlier entry, so with duplicate keys the last
                    // value wins.
                    dict.put(key, array);
                    key = null;

                } else if ("dict".equals(name)) {
                    //Recursively calling the same method as tag's name is "dict"
                    HashMap<String, Object> childDict = getDictNode(parser);
                    dict.put(key, childDict);
                    key = null;

                } else if ("string".equals(name)) {
                    //Getting the String data
                    Object obj = getStringNode(parser);
                    // An empty string element yields null, so the key is left out of the map
                    // entirely rather than mapped to "".
                    if (obj != null) {
                        dict.put(key, obj);
                    } else if ( eventType == XmlPullParser.END_DOCUMENT){
                        return dict;
                    }
                    key = null;

                } else if ("integer".equals(name)) {
                    //Getting the Integer data
                    Integer integer =  getIntegerNode(parser);
                    // Text that cannot be parsed as an integer leaves the key out of the map; the
                    // same applies to real, date and data below.
                    if (integer != null) {
                        dict.put(key, integer);
                    }
                    key = null;

                } else if ("real".equals(name)) {
                    //Getting the Real data
                    Double real =  getRealNode(parser);
                    if (real != null) {
                        dict.put(key, real);
                    }
                    key = null;

                } else if ("date".equals(name)) {
                    //Getting the Date data
                    Date date =  getDateNode(parser);
                    if (date != null) {
                        dict.put(key, date);
                    }
                    key = null;

                } else if ("data".equals(name)) {
                    //Getting the Byte data
                    byte[] byteData =  getDataNode(parser);
                    if (byteData != null) {
                        dict.put(key, byteData);
                    }
                    key = null;

                } else if ("true".equals(name)) {
                    if (eventType != XmlPullParser.END_TAG) {
                        dict.put(key, true);
                    }
                    key = null;

                } else if ("false".equals(name)) {
                    if (eventType != XmlPullParser.END_TAG) {
                        dict.put(key, false);
                    }
                    key = null;

                } else {
                    //未対応のタグの場合もkeyを破棄する
                    key = null;
                }
            }
        } catch (XmlPullParserException e) {
            // On a parse error, the entries collected so far are returned as this dict's value.
            Log.e("IOException", e.getMessage());
        } catch (IOException e) {
            Log.e("IOException", e.getLocalizedMessage());
            Log.e("IOException", e.getMessage());
        }
        // Reached only when the document ends before this dict's end tag; the partly filled map is
        // returned.
        return dict;
    }

    /**
     * Keyタグの解析をする
     */
    private static String getKeyNode(XmlPullParser parser){
        /**
         * Attribute
         */
        String key = null;
        //end of variable declaration
        try {
            // Each TEXT event overwrites key, so the last text piece before the key end tag wins.
            // For example, "a<b/>c" inside a key yields "c".
            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()){

                // when reached end of Key tag, finish the method and return "key"
                if(eventType == XmlPullParser.END_TAG && "key".equals(parser.getName())) {return key;}

                if (eventType != XmlPullParser.TEXT) continue;

                key = parser.getText();
            }
        } catch (XmlPullParserException e) {
            //エラー時はそれまでに取得したkeyを返す
        } catch (IOException e) {
            //エラー時はそれまでに取得したkeyを返す
        }
        // Errors are not logged here; whatever text was read before the failure is returned, or
        // null.
        return key;
    }


    /**
     * Arrayタグの解析をする
     */
    private static ArrayList<Object> getArrayNode(XmlPullParser parser){
        /**
         * Attribute
         */
        ArrayList<Object> array = new ArrayList<Object>();
        //end of variable declaration

        try {
            // As in getDictNode, nested containers are consumed by recursion, so the first array
            // end tag seen belongs to this array.
            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()){

                // when reached end of Array tag, finish the method and return "array"
                if(eventType == XmlPullParser.END_TAG && "array".equals(parser.getName()))
                {
                    return array;
                }

                //タグの名前を取得
                String name = parser.getName();
                if (name == null)
                {
                    continue;
                }

                // A nested array is added as a single element, so arrays keep their nesting rather
                // than being flattened.
                if ("array".equals(name))
                {
                    //Recursively calling the same method as tag's name is "array"
                    ArrayList<Object> childArray = getArrayNode(parser);
                    array.add(childArray);

                } else if ("dict".equals(name)) {
                    //Getting the Dictionary data
                    HashMap<String, Object> dict = getDictNode(parser);
                    array.add(dict);

                }  else if ("string".equals(name)) {
                    //Getting the String data
                    Object obj = getStringNode(parser);
                    // Empty strings are not added, so later elements shift down. For example, "x",
                    // an empty string element, then "y" gives a list of two items.
                    if (obj != null) {
                        array.add(obj);
                    }

                } else if ("real".equals(name)) {
                    //Getting the Real number data
                    Double real = getRealNode(parser);
                    if (real != null) {
                        array.add(real);
                    }

                } else if ("integer".equals(name)){
                    //Getting the Integer data
                    Integer integer = getIntegerNode(parser);
                    if (integer != null) {
                        array.add(integer);
                    }

                }  else if ("date".equals(name)) {
                    //Getting the Date data
                    Date date = getDateNode(parser);
                    if (date != null)
                        array.add(date);

                } else if ("data".equals(name)) {
                    //Getting the Byte data
                    byte[] byteNode = getDataNode(parser);
                    if (byteNode != null)
                        array.add(byteNode);

                } else if ("true".equals(name)) {
                    // A self-closing true element produces both a start tag and an end tag named
                    // true. Without this check, each would add an entry and one true would become
                    // two.
                    if (eventType != XmlPullParser.END_TAG) {
                        Boolean object = true;
                        array.add(object);
                    }
                } else if ("false".equals(name)) {
                    if (eventType != XmlPullParser.END_TAG) {
                        Boolean object = false;
                        array.add(object);
                    }
                }
            }
        } catch (XmlPullParserException e) {
            Log.e("XmlPullParserException", e.getMessage());
        } catch (IOException e) {
            Log.e("IOException", e.getLocalizedMessage());
            Log.e("IOException", e.getMessage());
        }
        return array;
    }

    /**
     * StringNodeタグの解析をする
     */
    private static Object getStringNode(XmlPullParser parser){
        /**
         * Attriubte
         */
        String str = null;
        //end of declaration attribute

        try {
            // Only the first TEXT event is kept; text after a nested element inside the string is
            // dropped.
            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()){

                // タグの終わりに達した場合
                if(eventType == XmlPullParser.END_TAG && "string".equals(parser.getName())) {return str;}

                if (eventType != XmlPullParser.TEXT) continue;
                String text = parser.getText();
                //最初のテキストだけを使い、タブをスペースに変換
                if( str == null && text != null )
                {
                    // Only tab characters are replaced, so "a\tb" becomes "a b" while line breaks
                    // stay as they are.
                    str = text.replaceAll("\t", " ");
                }
             }
        } catch (XmlPullParserException e) {
            Log.e("XmlPullParserException", e.getMessage());
        } catch (IOException e) {
            Log.e("IOException", e.getLocalizedMessage());
            Log.e("IOException", e.getMessage());
        }
        return str;
    }

    /**
     * IntegerNodeタグの解析をする
     */
    @SuppressLint("UseValueOf")
    private static Integer getIntegerNode(XmlPullParser parser){
        /**
         * Attribute
         */
        Integer number = null;
        //declaring attribute finished

        try {
            // The integer, real, date and data readers share one pattern: each TEXT event
            // re-parses, and a failed parse keeps the value from any earlier event.
            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()){

                // タグの終わりに達した場合
                if(eventType == XmlPullParser.END_TAG && "integer".equals(parser.getName())) {return number;}

                if (eventType != XmlPullParser.TEXT) continue;

                // The text must be a whole number within int range. "2147483648" or "1.5" leaves
                // the value null.
                try {
                    // Surrounding whitespace is not trimmed, so " 5 " is rejected and the value
                    // stays null.
                    number = new Integer(parser.getText());
                } catch (NumberFormatException e) {
                    Log.e("NumberFormatException", e.getMessage());
                }
            }
        } catch (XmlPullParserException e) {
            Log.e("XmlPullParserException", e.getMessage());
        } catch (IOException e) {
            Log.e("IOException", e.getLocalizedMessage());
            Log.e("IOException", e.getMessage());
        }
        return number;
    }

    /**
     * RealNodeタグの解析をする
     */
    private static Double getRealNode(XmlPullParser parser){
        /**
         * Attribute
         */
        Double node = null;
        //end of variable declaring

        try {
            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()){

                // タグの終わりに達した場合
                if(eventType == XmlPullParser.END_TAG && "real".equals(parser.getName())) {return node;}

                if (eventType != XmlPullParser.TEXT) continue;

                // Accepts Java double syntax, e.g. "1.5e3" gives 1500.0. Unparsable text leaves
                // the value null.
                try {
                    // Double.valueOf trims surrounding whitespace, so " 1.5 " parses to 1.5,
                    // unlike the integer reader.
                    node = Double.valueOf(parser.getText());
                } catch (NumberFormatException e) {
                    Log.e("NumberFormatException", e.getMessage());
                }
            }
        } catch (XmlPullParserException e) {
            Log.e("XmlPullParserException", e.getMessage());
        } catch (IOException e) {
            Log.e("IOException", e.getLocalizedMessage());
            Log.e("IOException", e.getMessage());
        }
        return node;
    }

    /**
     * DateNodeタグの解析をする
     */
    @SuppressLint("SimpleDateFormat")
    private static Date getDateNode(XmlPullParser parser){
        /**
         * Attribute
         */
        Date node = null;
        //end of variable declaring

        try {
            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()){

                // タグの終わりに達した場合
                if(eventType == XmlPullParser.END_TAG && "date".equals(parser.getName())) {return node;}

                if (eventType != XmlPullParser.TEXT) continue;

                try {
                    // The trailing Z is matched as a literal character, so text that ends in a
                    // numeric offset such as +09:00 does not match. Setting the zone to GMT makes
                    // the fields read as UTC.
                    SimpleDateFormat node_format = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    node_format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // parse(String) throws ParseException when no leading part of the text
                    // matches, and leaves node unchanged. Text after a matching prefix is ignored.
                    node = node_format.parse(parser.getText());
                    node = node_format.parse(parser.getText(), new ParsePosition(0));

                } catch (ParseException e) {
                    // A failure leaves node as it was, which is null unless an earlier text event
                    // parsed.
                    e.printStackTrace();
                }
            }
        } catch (XmlPullParserException e) {
            Log.e("XmlPullParserException", e.getMessage());
        } catch (IOException e) {
            Log.e("IOException", e.getLocalizedMessage());
            Log.e("IOException", e.getMessage());
        }
        return node;
    }

    /**
     * DataNodeタグの解析をする
     */
    private static byte[] getDataNode(XmlPullParser parser){
        /**
         * Attribute
         */
        byte[] node = null;
        //end of variable declaring

        try {
            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()){
                // タグの終わりに達した場合
                if(eventType == XmlPullParser.END_TAG && "data".equals(parser.getName())) {return node;}

                if (eventType != XmlPullParser.TEXT) continue;

                try {
                    // Base64.DEFAULT decodes the standard alphabet. Malformed input throws
                    // IllegalArgumentException, caught below, and node keeps its earlier value.
                    node = Base64.decode(parser.getText(), Base64.DEFAULT);
                } catch ( IllegalArgumentException ex ) {
                    Log.e("IllegalArgumentException", ex.getMessage());
                }
            }
        } catch (XmlPullParserException e) {
            Log.e("XmlPullParserException", e.getMessage());
        } catch (IOException e) {
            Log.e("IOException", e.getLocalizedMessage());
            Log.e("IOException", e.getMessage());
        }
        return node;
    }

}
