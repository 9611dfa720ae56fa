/*
 * Static helpers for downloadable layout forms. They build storage paths under the app's files
 * directory, map the device locale to the language names the server uses, split form file names
 * into parts, and keep per-category timestamps in a plist. They also query a form server over
 * HTTP. Each query appends language, data kind and sometimes category parameters to a base URL
 * from EpsonURL, then reads the XML reply with a pull parser for single values or with XStream
 * limited to this package's types. Downloads get a file URL from getDownloadUrl, save the file in
 * the form's Files folder, read its minimum tape width from the plist inside and rename it; only
 * constants are shared between calls.
 */
package com.epson.ilabel.form;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import com.epson.ilabel.common.PlistParser;
import com.epson.ilabel.common.PlistWriter;
import com.epson.ilabel.common.net.EpsonURL;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds only constants and static methods, so callers never need an instance.
 */
public class FormUtility
{
    /**
     * Folder names under the app files directory: forms live in Form/<topName>/Files and
     * Form/<topName>/Images, and print logs in Logs.
     */
    private static final String FORM_PATH = "Form";
    private static final String FILE_PATH = "Files";
    private static final String IMAGE_PATH = "Images";
    private static final String PRINT_LOG_PATH = "Logs";

    /**
     * Extension without a leading dot, as passed to filenameFilterForExtension.
     */
    public static final String FORM_FILE_EXTENSION = "LTD";
    public static final String FORM_IMAGE_EXTENSION = "png";
    /**
     * Keys read from a downloaded form plist: the template dictionary, then the minimum tape width
     * string inside it.
     */
    public static final String TAPE_LW_LAYOUT_TEMPLATE_KEY = "LWLayoutTemplate";
    public static final String LAYOUT_TAPE_MINI_WIDTH_KEY = "LWTapeMinimumWidth";

    /**
     * Kept in each form's top folder and read back as a list of dictionaries with ID, fdate and
     * ftime entries.
     */
    private static final String TIMESTAMP_PLIST_FILE = "Timestamp.plist";

    public FormUtility ()
    {
    }

    /**
     * Maps the code from getCorrectedLanguageCode to the language name used in server requests and
     * file names. For example, pt_BR gives "pt" and then "Latin", while pt_PT gives "pt-PT" and
     * then "Portuguese".
     */
    public static String getCorrectedLanguageName ()
    {
        // Each code getCorrectedLanguageCode can return has an entry here, so the lookup does not
        // come back null for those codes.
        HashMap<String, String> languageNameHash = new HashMap<String, String>() {{
            put("de", "German");
            put("en", "English");
            put("es", "Spanish");
            put("fr", "French");
            put("it", "Italian");
            put("ko", "Korean");
            put("nl", "Dutch");
            put("tr", "Turkey");
            put("pt-PT", "Portuguese");
            put("pt", "Latin");
            put("zh-CN", "Simplified-Chinese");
            put("zh-TW", "Traditional-Chinese");
            put("th", "Thai");
            put("ru", "Russian");
            put("uk", "Ukraine");
        }};

        return languageNameHash.get(getCorrectedLanguageCode());
    }

    /**
     * Reduces the default locale to one of the supported codes. Portuguese and Chinese also look
     * at the country, and any other unlisted language falls back to "en".
     */
    public static String getCorrectedLanguageCode ()
    {
        String [] languageArray = {
                "en", "de", "es", "fr", "it", "ko", "nl", "pt", "tr", "zh", "th", "ru", "uk"
        };
        List<String> languageList =  Arrays.asList(languageArray);

        String language = Locale.getDefault().getLanguage();
        String countryCode = Locale.getDefault().getCountry();

        // Only Portugal gets the -PT suffix; other Portuguese locales keep plain "pt".
        if (language.equals("pt") && countryCode.equals("PT"))
        {
            language = language + "-PT";
        }
        else if (language.equals("zh"))
        {
            language += (countryCode.equals("CN") ? "-CN" : "-TW" );
        }
        else if (languageList.indexOf(language) < 0)
        {
            language = "en";
        }

        return language;
    }

    /**
     * Returns <filesDir>/Form/<topName> as a string without creating it, or null when there is no
     * context.
     */
    public static String getFormPath (Context context, String topName)
    {
        if(null == context) {
            return null;
        }

        String baseDir = context.getFilesDir().getAbsolutePath();
        String formFolder = baseDir + "/" + FORM_PATH;
        String formFileDir = formFolder + "/" + topName;

        return  formFileDir;
    }

    /**
     * Folder where downloaded form files are stored and then renamed.
     */
    public static String getFormFilePath (Context context, String topName)
    {
        String formFileDir = getFormPath(context, topName);

        return formFileDir + "/" + FILE_PATH;
    }

    public static String getFormImagePath (Context context, String topName)
    {
        String formFileDir = getFormPath(context, topName);

        return formFileDir + "/" + IMAGE_PATH;
    }

    /**
     * Unlike getFormPath, this does not check the context for null.
     */
    public static String getPrintLogPath (Context context)
    {
        String baseDir = context.getFilesDir().getAbsolutePath();
        String printLogDir = baseDir + "/" + PRINT_LOG_PATH;

        return  printLogDir;
    }

    /**
     * Returns true when the path was absent and mkdir was called, or when it already exists as a
     * directory. It returns false when the path exists as a plain file. mkdir creates only the
     * last level, so the parent must already exist.
     */
    public static boolean makeFolder(String folderPath)
    {
        boolean create_status = false;
        File file = null;

        file = new File(folderPath);

        if (file.exists() != true)
        {
            file.mkdir();
            create_status = true;
        }
        else
        {
            if (file.isDirectory())
            {
                create_status = true;
            }
        }

        return create_status;
    }

    /**
     * Deletes the direct entries of the folder and leaves the folder itself in place. File.delete
     * does not remove a non-empty subdirectory, so nested folders with content stay.
     */
    public static void clearFolder(String folderPath)
    {
        File file = new File( folderPath );
        if( file.isDirectory() )
        {
            String[] filenames = file.list();
            for( int ii = 0; ii < filenames.length; ++ii )
            {
                new File( folderPath + "/" + filenames[ii] ).delete();
            }
        }
    }

    /**
     * Deletes every file whose third underscore-separated part lists the given category, either
     * alone or among dash-joined three-character codes. For category BBB, "form_12_AAA-BBB_x"
     * matches: ".+_" takes "form_" and "12_", "(?:...-)*" takes "AAA-", and "_.+" takes "_x". The
     * category text goes into the pattern as it stands.
     */
    public static void clearCategory(String folderPath, String _oldCategory)
    {
        // Compile regex
        Pattern pattern = Pattern.compile(".+_.+_(?:...-)*" + _oldCategory + "(?:-...)*_.+");

        // Check each form file to delete all having the category
        File file = new File( folderPath );
        if( file.isDirectory() )
        {
            String[] filenames = file.list();
            for( int ii = 0; ii < filenames.length; ++ii )
            {
                //your filename exist in the regex pattern?
                Matcher matcher = pattern.matcher(filenames[ii]);

                //if the given filename contains the regex pattern, delete it
                if (matcher.find())
                {
                    new File( folderPath + "/" + filenames[ii] ).delete();
                }
            }
        }
    }

    /**
     * The suffix test is case-sensitive and does not require a dot before the extension.
     */
    public static FilenameFilter filenameFilterForExtension(final String _extension)
    {
        return new FilenameFilter()
        {
            public boolean accept(File directory, String fileName)
            {
                return fileName.endsWith(_extension);
            }
        };
    }

    /**
     * Rejoins a name that was split on "_" when its first part is a language name that carried an
     * underscore. For example, ["English","Name","10","Cat","x"] becomes
     * ["English_Name","10","Cat","x"].
     */
    public static String [] correctContentFileNameArray (String[] fileNameForeach)
    {
        String [] correctedNameArray = null;
        String [] correctLanguageArray = {
                "English",
                "German",
                "Spanish",
                "French",
                "Italian",
                "Korean",
                "Dutch",
                "Portuguese",
                "Latin",
                "Turkey",
                "Traditional-Chinese",
                "Simplified-Chinese",
                "Thai",
                "Russian",
                "Ukraine"
        };
        List<String> correctLanguageList =  Arrays.asList(correctLanguageArray);

        // A leading language name is joined with the following part
        if(correctLanguageList.indexOf(fileNameForeach[0]) >= 0)
        {
            String firstPart = fileNameForeach[0]+"_"+fileNameForeach[1];
            String secondPart = fileNameForeach[2];
            String thirdPart = fileNameForeach[3];
            String fourthPart = fileNameForeach[4];

            correctedNameArray = new String[]{
                    new String(firstPart),
                    new String(secondPart),
                    new String(thirdPart),
                    new String(fourthPart)
            };
        }
        else
        {
            // The input array itself is returned, not a copy.
            correctedNameArray = fileNameForeach;
        }

        return correctedNameArray;

    }
    /**
     * Copies each file directly inside an asset folder to a target directory under the same name,
     * in 1024-byte chunks. The target directory must already exist.
     */
    public static void fromAssetToFolder (final Activity activity, final String baseDirectory, final String toBaseDirectory)
    {
        AssetManager assetMgr = null;
        InputStream in = null;
        OutputStream out = null;

        assetMgr = activity.getResources().getAssets();

        byte[] buf = new byte[1024];
        int len;
        String[] assetsList = null;
        try
        {
            assetsList = assetMgr.list (baseDirectory);
            for (int ii = 0; ii < assetsList.length; ++ii) {
                try
                {
                    in = assetMgr.open( baseDirectory + "/" + assetsList[ii] );
                }
                catch (final IOException ex)
                {
                    // Skip entries that cannot be opened as files
                    continue;
                }

                // An existing file with the same name is overwritten. An IOException while writing
                // jumps to the outer catch and ends the copy of all remaining entries.
                out = new FileOutputStream( new File( toBaseDirectory + "/" + assetsList[ii] ) );

                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                // Streams are closed and nulled after each entry so the finally block only closes
                // what an aborted copy left open.
                in.close();
                in = null;
                out.close();
                out = null;
            }
        }
        catch (final IOException ex)
        {
            ex.printStackTrace ();
        }
        finally
        {
            try{ if (in != null) { in.close(); } }catch(final IOException ex){ ex.printStackTrace(); }
            try{ if (out != null) { out.close(); } }catch(final IOException ex){ ex.printStackTrace(); }
        }
    }

    /**
     * Expands a name whose third "_" part lists dash-joined categories into one name per category.
     * For example, "A_B_C1-C2_D" gives "A_B_C1_D" and "A_B_C2_D". At least four parts are needed,
     * and parts after the fourth are dropped.
     */
    public static ArrayList<String> breakDownFileName(String FullFilename)
    {
        //First level
        ArrayList<String> tempDividedNames = new ArrayList<String>();
        String [] versionArray = FullFilename.split("_");

        //Second level
        String [] categoryArray = versionArray[2].split("-");

        for (String categoryName: categoryArray)
        {
            String tempCategoryName = versionArray[0]+"_"+versionArray[1]+"_"+categoryName+"_"+versionArray[3];
            tempDividedNames.add(tempCategoryName);
        }

        return tempDividedNames;
    }

    /**
     * Returns null both for a null list and for an empty one, so callers check only for null.
     */
    public static ArrayList<Object> getArrayListForCategory (CategoryList _categories)
    {
        ArrayList<Object> recvList = null;

        if(null == _categories)
        {
            return recvList;
        }

        /* return value is null or no item in array, return null*/
        recvList = _categories.toArrayList();
        if (recvList == null || recvList.size() < 1)
        {
            recvList = null;
        }

        return recvList;
    }

    /**
     * Same null-or-empty rule as getArrayListForCategory, using the list variant that carries the
     * form's timestamp data.
     */
    public static ArrayList<Object> getArrayListWithTimestampForCategory (CategoryList _categories, String _formName, String _language)
    {
        ArrayList<Object> recvList = null;

        if(null == _categories)
        {
            return recvList;
        }

        /* return value is null or no item in array, return null*/
        recvList = _categories.toArrayListWithTimestamp(_formName, _language);
        if (recvList == null || recvList.size() < 1)
        {
            recvList = null;
        }

        return recvList;
    }

    //Get PLIST with Item's category ID for the timestamp
    public static String getTimestampForCategory (Context context, String _formName, String _categoryId)
    {
        // Gets the UTC date stored for a category in the form's Timestamp.plist and returns it as
        // "yyyy/MM/dd" in the device's default time zone. A time of 23:30:00 UTC therefore shows
        // as the next day in a zone nine hours ahead. It returns null when no entry matches.
        String targetPlistFilePath = getFormPath(context, _formName) + "/" + TIMESTAMP_PLIST_FILE;

        ArrayList<Object> categories = (ArrayList<Object>)PlistParser.parse(targetPlistFilePath);

        for(Object category : categories)
        {
            // Scanning stops at the first null or non-map entry, so later entries are not looked
            // at.
            if(null == category || category instanceof HashMap == false)
            {
                break;
            }

            HashMap<String, Object> categoryHash = (HashMap<String, Object>) category;

            // Entries missing any of the three keys are skipped rather than ending the scan.
            if (categoryHash.get("ID") == null
                    || categoryHash.get("fdate") == null
                    || categoryHash.get("ftime") == null
                    )
            {
                continue;
            }

            String categoryId = (String) categoryHash.get("ID");
            String categoryDate = new String((String) categoryHash.get("fdate"));
            String categoryTime = new String((String) categoryHash.get("ftime"));

            if (categoryId.equals(_categoryId))
            {
                Date dateTime = utcToDate(categoryDate, categoryTime);

                SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd");
                sdf.setTimeZone(TimeZone.getDefault());
                String fdate=sdf.format(dateTime);

                return fdate;
            }
        }

        return null;
    }

    //Set timestamp for a category and rewrite the whole timestamp file
    public static boolean setTimestampForCategory (Context context, String _formName, String _categoryId, String _fdate, String _ftime)
    {
        // Reads fdate and ftime in the device's default time zone and stores them back as UTC
        // "yyyy/MM/dd" and "HH:mm:ss" strings on the first entry whose ID matches. The whole list
        // is then written back, whether or not an entry matched.
        String targetPlistFilePath = getFormPath(context, _formName) + "/" + TIMESTAMP_PLIST_FILE;

        boolean ret = false;
        ArrayList<Object> categories = (ArrayList<Object>)PlistParser.parse(targetPlistFilePath);

        for(Object category : categories)
        {
            if(null == category)
            {
                continue;
            }

            if(category instanceof HashMap == false)
            {
                continue;
            }

            HashMap<String, Object> categoryHash = (HashMap<String, Object>) category;

            String categoryId = (String) categoryHash.get("ID");
            if (categoryId.equals(_categoryId) == false)
            {
                continue;
            }

            // A null zone makes datetimeToDate use the default time zone, which is why the local
            // input is converted to UTC below.
            Date dateTime = datetimeToDate(_fdate, _ftime, null);
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd");
            SimpleDateFormat sdf2=new SimpleDateFormat("HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
            String fdate=sdf.format(dateTime);
            String ftime=sdf2.format(dateTime);

            categoryHash.put("fdate", new String(fdate));
            categoryHash.put("ftime", new String(ftime));

            // Only the first matching entry is updated.
            break;
        }

        //Update whole timestamp file data with a changed hash object data
        ret = PlistWriter.writeObject(categories, targetPlistFilePath);
        return ret;
    }

    /**
     * Reads the stored strings as UTC, which is the form setTimestampForCategory writes.
     */
    public static Date utcToDate(String dateToConvert, String timeToConvert)
    {
        Date result = null;

        result = datetimeToDate(dateToConvert, timeToConvert, "UTC");
        return result;
    }

    /**
     * Parses "yyyy/MM/dd" and "HH:mm:ss" strings into a Date in the given zone, or in the default
     * zone when timeZone is null. Malformed or short input throws NumberFormatException or
     * ArrayIndexOutOfBoundsException.
     */
    public static Date datetimeToDate(String dateToConvert, String timeToConvert, String timeZone)
    {
        Date result = null;

        String [] dateSplit = dateToConvert.split("/");
        String [] timeSplit = timeToConvert.split(":");

        Calendar calendar = null;
        if (timeZone == null)
        {
            calendar = new GregorianCalendar();
        }
        else
        {
            calendar = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
        }

        int year = Integer.parseInt(dateSplit[0]);
        // Calendar months count from zero, so "03" becomes 2.
        int month = Integer.parseInt(dateSplit[1]) - 1;
        int date = Integer.parseInt(dateSplit[2]);

        int hour = Integer.parseInt(timeSplit[0]);
        int minute = Integer.parseInt(timeSplit[1]);
        int second = Integer.parseInt(timeSplit[2]);

        // set does not touch milliseconds, so they keep the value from when the calendar was
        // created at the current time.
        calendar.set( year, month, date, hour, minute, second );

        result = calendar.getTime();

        return result;
    }

    /**
     * Asks the server how many categories exist for the form type in the given language; -1 means
     * failure.
     */
    public static int getCategoryNum(
            String _formName,
            String _searchTarget)
    {
        int recvNum = getNumTagContent(_formName,_searchTarget,null);
        return recvNum;
    }

    /**
     * Asks the server how many contents a category holds; -1 means failure.
     */
    public static int getContentNum(
            String _formName,
            String _searchTarget,
            String _category)
    {
        int recvNum = getNumTagContent(_formName,_searchTarget,_category);
        return recvNum;
    }

    /**
     * Chooses the W001 request when there is no category and W002 when there is one. It returns
     * the integer text of the first <num> element in the reply. Language and form name are
     * appended unencoded, while the category is URL-encoded.
     */
    private static int getNumTagContent(
            String _formName,
            String _searchTarget,
            String _category)
    {
        String url ="";

        //Without a category, ask for the number of categories
        if(_category == null)
        {
            url = EpsonURL.URL_W001;
            url = url + "&language=" + _searchTarget;
            url = url + "&data_kind=" + _formName;
        }
        else
        {
            try
            {
                url = EpsonURL.URL_W002;
                url = url + "&language=" + _searchTarget;
                url = url + "&data_kind=" + _formName;
                url = url + "&category=" + URLEncoder.encode(_category, "UTF-8");
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();

                // -1 is the shared failure value; callers cannot tell an encoding error from a
                // network error.
                return -1;
            }
        }

        HttpURLConnection con = null;

        try
        {
            URL mUrl = new URL(url);
            con = EpsonURL.getEpsonConnection(mUrl, null);

            if(con == null)
            {
                return -1;
            }

            XmlPullParser xmlPullParser = Xml.newPullParser();
            if(xmlPullParser == null)
            {
                return -1;
            }

            // Parse received XML data
            xmlPullParser.setInput(con.getInputStream(), "UTF-8");

            // Start XML Parsing
            int eventType = xmlPullParser.getEventType();
            // Walks the events until the first num start tag. If the next event is text, that text
            // is parsed and returned at once, and the finally block still disconnects.
            while(eventType!=XmlPullParser.END_DOCUMENT)
            {
                switch(eventType)
                {
                    case XmlPullParser.START_TAG:
                        if(xmlPullParser.getName().equals("num"))
                        {
                            eventType = xmlPullParser.next();
                            if( eventType == XmlPullParser.TEXT )
                            {
                                // Non-numeric text throws here, is caught below, and the method
                                // returns -1.
                                int num = Integer.parseInt(xmlPullParser.getText());
                                return (num);
                            }
                        }
                        break;
                }
                eventType = xmlPullParser.next();
            }

        } catch (Exception e)
        {
           e.printStackTrace();
        }
        finally
        {
            if(con != null)
            {
                con.disconnect();
            }
        }

        // Reached when the reply has no usable num element or any step threw.
        return -1;
    }

    /**
     * Downloads the category list for a form type and language with W003 and turns the XML into a
     * CategoryList through XStream. Only enabled categories are kept. It returns null when the
     * reply is empty (EOFException) or any step fails.
     */
    public static CategoryList getCategoryList(
            String _formName,
            String _language)
    {
        String url = EpsonURL.URL_W003;
        url = url + "&language=" + _language;
        url = url + "&data_kind=" + _formName;

        InputStream cis = null;
        ObjectInputStream ois = null;
        HierarchicalStreamReader his = null;
        CategoryList categoryList = null;

        try
        {
            URL mUrl = new URL(url);
            HttpURLConnection con = EpsonURL.getEpsonConnection(mUrl, null);

            cis = con.getInputStream();

            XppDriver driver = new XppDriver();
            XStream xStream = new XStream(driver);

            // Permissions are set before reading so that only the types in allowFormTypes can be
            // built from the reply.
            allowFormTypes(xStream);
            // Element names come from annotations on CategoryList and CategoryItem, unlike the
            // content requests, which register aliases by hand.
            xStream.processAnnotations(CategoryList.class);
            xStream.processAnnotations(CategoryItem.class);
            try
            {
                his = driver.createReader(cis);
                ois = xStream.createObjectInputStream(his);
                // Only one object is read; the reply's root is expected to be the whole list.
                categoryList
                        = (CategoryList) ois.readObject();
                categoryList = eliminateNullCategory(categoryList);
            }
            catch (EOFException e)
            {

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                    // The reader is closed before the object stream.
                    if(his != null)
                    {
                        his.close();
                    }
                    if( ois != null )
                    {
                        try
                        {
                            ois.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }

            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return categoryList;
    }

    /**
     * Starts with NoTypePermission.NONE, which clears all earlier permissions, then allows null,
     * primitives, arrays, collections, String and any class in this package. XStream refuses to
     * create any other type found in the XML.
     */
    private static void allowFormTypes(XStream xStream)
    {
        xStream.addPermission(NoTypePermission.NONE);
        xStream.addPermission(NullPermission.NULL);
        xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xStream.addPermission(ArrayTypePermission.ARRAYS);
        xStream.allowTypeHierarchy(Collection.class);
        xStream.allowTypes(new Class[] { String.class });
        xStream.allowTypesByWildcard(new String[] { FormUtility.class.getPackage().getName() + ".*" });
    }

    /**
     * Builds a new list holding only the items whose enable flag is true; the input list is not
     * changed.
     */
    private static CategoryList eliminateNullCategory(CategoryList targetList)
    {
        CategoryList recordList = new CategoryList();
        for(CategoryItem oneCategory : targetList.list)
        {
            if(oneCategory.enable == true)
            {
                recordList.add(oneCategory);
            }
        }
        return recordList;
    }

    /**
     * Fetches every content of a category with W004. The XML root "content" maps to ContentList,
     * each "list" element to a ContentItem in the implicit array field list, and a "publish"
     * element fills the item's state field. The given category ID is set on the result. It returns
     * null on failure or an empty reply.
     */
    public static ContentList getWholeContentList(String _formName, String _language, String _category, String _categoryId)
    {
        String url = null;
        try
        {
            url = EpsonURL.URL_W004;
            url = url + "&language=" + _language;
            url = url + "&data_kind=" + _formName;
            url = url + "&category=" + URLEncoder.encode(_category, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }

        InputStream cis = null;
        ObjectInputStream ois = null;
        HierarchicalStreamReader his = null;

        ContentList wDataList = null;

        XppDriver driver = new XppDriver();
        XStream xStream = new XStream(driver);
        allowFormTypes(xStream);
        xStream.alias("content", ContentList.class);
        xStream.addImplicitArray(ContentList.class, "list");
        xStream.alias("list", ContentItem.class);
        xStream.aliasField("publish", ContentItem.class, "state");

        try
        {
            URL mUrl = new URL(url);

            HttpURLConnection con = EpsonURL.getEpsonConnection(mUrl, null);
            cis = con.getInputStream();

            try
            {
                his = driver.createReader(cis);
                ois = xStream.createObjectInputStream(his);
                wDataList = (ContentList) ois.readObject();

            } catch (EOFException e)
            {
                //Nothing to read, do nothing
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if(his != null)
                {
                    his.close();
                }
                if( ois != null )
                {
                    try
                    {
                        ois.close();
                    }
                    catch (IOException e)
                    {
                    }
                }

            }


        } catch (Exception e)
        {
            e.printStackTrace();
        }

        if(wDataList != null)
        {
            // The category ID is not in the reply, so it is attached here.
            wDataList.setCategoryId(_categoryId);
        }

        return wDataList;
    }

    /**
     * Fetches the contents of a category with W006, sending a date and time along with the
     * category. It reads ContentItems one by one under the root "Wdata". Unlike
     * getWholeContentList, it always returns a list carrying the category ID, which may be empty
     * after a failure.
     */
    public static ContentList getContentList(String _formName, String _language, String _category, String _categoryId, String _date, String _time)
    {
        String url =     null;
        try {
            url = EpsonURL.URL_W006;
            url = url + "&language=" + _language;
            url = url + "&data_kind=" + _formName;
            url = url + "&category=" + URLEncoder.encode(_category, "UTF-8");
            url = url + "&date=" + _date;
            url = url + "&time=" + _time;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        InputStream cis = null;
        ObjectInputStream ois = null;
        HierarchicalStreamReader his = null;
        // Created before the request so that a failure still returns an empty list rather than
        // null.
        ContentList wDataList = new ContentList();

        XppDriver driver = new XppDriver();
        XStream xs = new XStream(driver);
        allowFormTypes(xs);
        // Here "content" names one item, while in getWholeContentList it names the whole list.
        xs.alias("Wdata", ContentList.class);
        xs.addImplicitCollection(ContentList.class, "list");
        xs.alias("content", ContentItem.class);

        try
        {
            URL object = new URL(url);

            HttpURLConnection con = EpsonURL.getEpsonConnection(object, null);
            cis = con.getInputStream();

            try
            {
                his = driver.createReader(cis);
                ois = xs.createObjectInputStream(his);
                // Reads until the stream ends. EOFException or an element that maps to no allowed
                // class ends the loop normally, and items already read are kept.
                while(true)
                {
                    ContentItem contentObject = (ContentItem) ois.readObject();
                    wDataList.list.add(contentObject);
                }

            }
            catch (CannotResolveClassException cce)
            {
                // Do nothing
            }
            catch (EOFException e)
            {
                //Already added all object to wData.list, do nothing
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if(his != null)
                {
                    his.close();
                }
                if (ois != null)
                {
                    try
                    {
                        ois.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        wDataList.setCategoryId(_categoryId);
        return wDataList;
    }

    /**
     * Asks the server with W009 for the file URL of one content item and returns the text of the
     * first durl element. It returns an empty string on failure or when the reply has no such
     * element.
     */
    public static String getDownloadUrl(
            String _formName, // data-kind
            String _language,
            String _category,
            String _content
    )
    {
        String result = "";
        String url = "";

        try
        {
            url = EpsonURL.URL_W009;
            url = url + "&language=" + _language;
            url = url + "&data_kind=" + _formName;
            url = url + "&category=" + URLEncoder.encode(_category, "UTF-8");
            url = url + "&content=" + _content;

        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return result;
        }

        HttpURLConnection con = null;

        try
        {
            URL mUrl = new URL(url);
            con = EpsonURL.getEpsonConnection(mUrl, null);

            XmlPullParser xmlPullParser = Xml.newPullParser();

            // Parse received XML data
            xmlPullParser.setInput(con.getInputStream(), "UTF-8");

            // Start XML Parsing
            int eventType = xmlPullParser.getEventType();
            while(eventType!=XmlPullParser.END_DOCUMENT)
            {
                switch(eventType)
                {
                    case XmlPullParser.START_TAG:
                        if(xmlPullParser.getName().equals("durl"))
                        {
                            eventType = xmlPullParser.next();
                            if( eventType == XmlPullParser.TEXT )
                            {
                                return xmlPullParser.getText();
                            }
                        }
                        break;
                }
                eventType = xmlPullParser.next();
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(con != null)
            {
                con.disconnect();
            }
        }

        return result;
    }

    //Download file with object
    public static boolean downloadWithObject(Context context, String _formName, String _language, CategoryItem _currentCategory,ContentItem _content)
    {
        boolean result = false;

        String downloadUrl = getDownloadUrl(_formName,_language,_currentCategory.name,_content.getEncodedName());
        if(downloadUrl == null)
        {
            return false;
        }

        //Convert Akamai URL from HTTP to HTTPS
        if(downloadUrl.startsWith("http://"))
        {
            downloadUrl = downloadUrl.replace("http://", "https://");
        }

        HttpURLConnection con = null;

        try
        {
            URL mUrl = new URL(downloadUrl);
            // File downloads use the second connection helper, while server queries use
            // getEpsonConnection.
            con = EpsonURL.getAkamaiConnection(mUrl,null);

            if(con == null)
            {
                return false;
            }

            String filePath = getFormFilePath(context, _formName) + "/" + _content.getFileName();
            File outputFile = new File( filePath );
            // An existing file is deleted first, so when that works the append-mode stream below
            // starts from an empty file. The parent folder is created again only after a
            // successful delete.
            if( outputFile.exists() )
            {
                if( outputFile.delete() )
                {
                    File container = outputFile.getParentFile();
                    container.mkdir();
                }
            }
            FileOutputStream fos = new FileOutputStream(outputFile, true);
            try
            {
                byte[] buffer = new byte[1024];
                int readSize = 0;
                while( (readSize = con.getInputStream().read(buffer)) != -1)
                {
                    fos.write(buffer,0,readSize);
                }
            }
            finally
            {
                fos.close();
            }

            //Read the .ltd and save the minimum Width to the object
            //Get template's width into object and rename file in the correct name

            HashMap<String,Object> tapeData = (HashMap<String,Object>)PlistParser.parse(filePath);
            if(tapeData == null)
            {
                return false;
            }

            HashMap<String,Object> templateInfo = (HashMap<String,Object>) tapeData.get(TAPE_LW_LAYOUT_TEMPLATE_KEY);
            if(templateInfo == null)
            {
                return false;
            }

            String tapeWidth = (String)templateInfo.get(LAYOUT_TAPE_MINI_WIDTH_KEY);
            if(tapeWidth == null)
            {
                return false;
            }

            _content.setMinimumWidth(tapeWidth);

            // getFileName is called again after setMinimumWidth, so the target name reflects the
            // updated item.
            String correctedFilePath = getFormFilePath(context, _formName) + "/" + _content.getFileName();
            File correctedFile = new File( correctedFilePath );
            outputFile.renameTo(correctedFile);

            result = true;


        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(con != null)
            {
                con.disconnect();
            }
        }
        return result;
    }

    //Get file name with encoding ID, return the new file name with Tape, null--error
    public static String downloadWithString(Context context, String _formName, String _language, String _category, String _encodedName)
    {
        String downloadedFileName = null;

        // The name needs at least four "_" parts, because parts 2 and 3 are used in the new name.
        String [] nameArray = _encodedName.split("_");
        String downloadUrl = getDownloadUrl(_formName,_language,_category,nameArray[0]);
        if(downloadUrl == null)
        {
            return null;
        }

        HttpURLConnection con = null;

        try
        {
            URL mUrl = new URL(downloadUrl);
            con = EpsonURL.getAkamaiConnection(mUrl,null);

            String filePath = getFormFilePath(context, _formName) + "/" + _encodedName;
            File outputFile = new File( filePath );
            // An existing file is deleted first, so when that works the append-mode stream starts
            // from an empty file.
            if( outputFile.exists() )
            {
                if( outputFile.delete() )
                {
                    File container = outputFile.getParentFile();
                    container.mkdir();
                }
            }
            FileOutputStream fos = new FileOutputStream(outputFile, true);
            try
            {
                byte[] buffer = new byte[1024];
                int readSize = 0;
                while( (readSize = con.getInputStream().read(buffer)) != -1)
                {
                    fos.write(buffer,0,readSize);
                }
            }
            finally
            {
                fos.close();
            }

            //Read the .ltd and save the minimum Width to the object
            //Get template's width into object and rename file in the correct name

            HashMap<String,Object> tapeData = (HashMap<String,Object>)PlistParser.parse(filePath);
            if(tapeData == null)
            {
                return null;
            }

            HashMap<String,Object> templateInfo = (HashMap<String,Object>) tapeData.get(TAPE_LW_LAYOUT_TEMPLATE_KEY);
            if(templateInfo == null)
            {
                return null;
            }

            String tapeWidth = (String)templateInfo.get(LAYOUT_TAPE_MINI_WIDTH_KEY);
            if(tapeWidth == null)
            {
                return null;
            }

            //Renaming the file
            downloadedFileName = nameArray[0] + "_" + tapeWidth + "_" + nameArray[2] + "_" + nameArray[3];
            String correctedFilePath = getFormFilePath(context, _formName) + "/" + downloadedFileName;
            File correctedFile = new File( correctedFilePath );
            outputFile.renameTo(correctedFile);


        } catch (Exception e)
        {
            e.printStackTrace();
            // Any exception, including a failed parse of the downloaded file, gives null.
            return null;
        }
        finally
        {
            if(con != null)
            {
                con.disconnect();
            }
        }
        return downloadedFileName;
    }
}
