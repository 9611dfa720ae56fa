/*
 * Holds shared static helpers and a little shared display state. Many methods convert between the
 * string names used in label data (font size, alignment, line break, contact, barcode, rotation)
 * and integer codes, and each direction often has its own default for unknown input. The two
 * hand-writing parsers turn strokes into lists of maps with "{x,y}" point strings and back again.
 * calucDisplayResolution computes display metrics and stores them in static fields that spToPx and
 * getFontSize read later, so it must run first. The printer helpers build message resource names
 * and resolve them by reflection, or ask AppData's service for status.
 */
package com.epson.ilabel;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import androidx.fragment.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.epson.ilabel.font.FontManager;
import com.epson.ilabel.printer.PrinterInformation;
import com.epson.ilabel.printer.PrinterStatus;
import com.epson.ilabel.utility.CorrectionValueHelper;
import com.epson.ilabel.utility.LogUtils;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Utility
{
    /**
     * Map keys that handWriteDrawSettingListParser writes and handWriteDrawSettingHashParser
     * reads. Changing a value stops any map built with the old value from being read back.
     */
    public static final String HAND_WRITE_POINT_KEY = "path";
    public static final String HAND_WRITE_TAPE_WIDTH_KEY = "height";
    public static final String HAND_WRITE_LINE_COLOR_KEY = "color";
    public static final String HAND_WRITE_LINE_WIDTH_KEY = "line_width";

    /**
     * Screen dots per inch, density (dpi divided by 160) and scaled density.
     * calucDisplayResolution writes all three together, and they stay 0 until it runs.
     */
    private static float displayResolution;

    private static float displayDensity;

    private static float displayScaledDensity;

    /**
     * Parts of resource names for getPrinterErrorMessage: the error prefix, the resume prefix, and
     * the literal wildcard segment used when no exact name exists.
     */
    private static final String PREFIX_STRING_ID_PRINTER_ERROR_MSG   = "PrinterError_";
    private static final String PREFIX_STRING_ID_PRINTER_RESUME_MSG   = "Resume_";
    private static final String PRINTER_ERROR_MSG_ID_OTHER_WORD = "XXXXX";

    /**
     * Fixed font paths that getDefaultSystemFontPath returns, chosen by API level, plus the family
     * it looks up on newer systems.
     */
    private static final String FONT_DEFAULT_PATH_NEW = "/system/fonts/Roboto-Regular.ttf";
    private static final String FONT_DEFAULT_PATH_OLD = "/system/fonts/DroidSans.ttf";
    private static final String FONT_FAMILY_NAME_DEFAULT = "sans-serif";
    /**
     * Width that getMaximumBitmapWidth returns below API 14.
     */
    private static final int SEPARATE_WIDTH = 32766;

    /**
     * Returns the text after the last '/'. With no slash, lastIndexOf gives -1, so the substring
     * starts at 0 and the whole string comes back. A trailing '/' gives an empty string, and null
     * gives null.
     */
    public static String lastPathComponent(String path)
    {
        String target = null;
        if (path != null)
        {
            int lastLocate = path.lastIndexOf("/");
            target = path.substring(lastLocate+1);
        }
        return target;
    }

    /**
     * Adding 0.5 before the int cast rounds non-negative results to the nearest pixel: 7 dp at
     * density 1.5 is 10.5 + 0.5 = 11.0, so 11 px.
     */
    public static int dpToPx(Context context, int dp)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        int dpToPx = (int) (dp*scale + 0.5f);
        return dpToPx;
    }


    /**
     * Unknown names fall back to 3, the Large code, but the reverse method falls back to the
     * Medium name, so the two defaults differ. itemStr must not be null because equals is called
     * on it.
     */
    public static int convertFontSizeFromString(String itemStr){
        int fontSize;

        if(itemStr.equals("LWFontSizeLarge")){
            fontSize = 3;
        }else if(itemStr.equals("LWFontSizeMedium")){
            fontSize = 2;
        }else if(itemStr.equals("LWFontSizeSmall")){
            fontSize = 1;
        }else if(itemStr.equals("LWFontSizeTinyLarge")){
            fontSize = 13;
        }else if(itemStr.equals("LWFontSizeTinyMedium")){
            fontSize = 12;
        }else if(itemStr.equals("LWFontSizeTinySmall")){
            fontSize = 11;
        }else{
            fontSize = 3;
        }

        return fontSize;

    }

    /**
     * Inverse of convertFontSizeFromString for the six known codes 1-3 and 11-13. Any other code
     * gives the Medium name.
     */
    public static String convertFontStringFromSize(int fontSize){
        String fontStr;

        switch (fontSize) {
            case 3:
                fontStr = "LWFontSizeLarge";
                break;
            case 2:
                fontStr = "LWFontSizeMedium";
                break;
            case 1:
                fontStr = "LWFontSizeSmall";
                break;
            case 13:
                fontStr = "LWFontSizeTinyLarge";
                break;
            case 12:
                fontStr = "LWFontSizeTinyMedium";
                break;
            case 11:
                fontStr = "LWFontSizeTinySmall";
                break;
            default:
                fontStr = "LWFontSizeMedium";
                break;
        }
        return fontStr;
    }

    /**
     * Maps left, center and right names to 0, 1 and 2. An unknown name gives 0, and typeStr must
     * not be null.
     */
    public static int convertTextAlignmentStringToType(String typeStr){
        int type;

        if(typeStr.equals("LWTextAlignmentLeft")){
            type = 0;
        }else if(typeStr.equals("LWTextAlignmentCenter")){
            type = 1;
        }else if(typeStr.equals("LWTextAlignmentRight")){
            type = 2;
        }else{
            type = 0;
        }

        return type;

    }

    /**
     * Inverse of convertTextAlignmentStringToType. Codes outside 0-2 give the left name.
     */
    public static String convertTextAlignmentTypeToString(int type){
        String typeStr;

        switch (type) {
            case 0:
                typeStr = "LWTextAlignmentLeft";
                break;
            case 1:
                typeStr = "LWTextAlignmentCenter";
                break;
            case 2:
                typeStr = "LWTextAlignmentRight";
                break;
            default:
                typeStr = "LWTextAlignmentLeft";
                break;
        }
        return typeStr;
    }


    /**
     * Both spellings of the stretch name map to 1, so data written with either reads back the
     * same. An unrecognised name gives 2, the reduction code.
     */
    public static int convertBreakModeStringToType(String modeStr){
        int mode;

        if(modeStr.equals("LWLineBreakModeClip")){
            mode = 0;
        }else if(modeStr.equals("LWLineBreakModeStretch")){
            mode = 1;
        }else if(modeStr.equals("LWLineBreakModeStrech")){
            mode = 1;
        }else if(modeStr.equals("LWLineBreakModeReduction")){
            mode = 2;
        }else if(modeStr.equals("LWLineBreakModePragraph")){
            mode = 3;
        }else{
            mode = 2;
        }

        return mode;

    }

    public static String convertBreakModeTypeToString(int type){
        String typeStr;
        typeStr = "LWLineBreakModeStretch";
        return typeStr;
    }

    /**
     * Returns a boxed code 0-5 for the six contact names and null for anything else, so a caller
     * must check for null before unboxing.
     */
    public static Integer convertContactStringToType(String contactStr){
        Integer type = null;
        if(contactStr.equals("LWContactTypeAddress")){
            type = 0;
        } else if(contactStr.equals("LWContactTypeCompanyName")){
            type = 1;
        } else if(contactStr.equals("LWContactTypeName")){
            type = 2;
        } else if(contactStr.equals("LWContactTypePhone")){
            type = 3;
        } else if(contactStr.equals("LWContactTypeMail")){
            type = 4;
        } else if("LWContactTypePhoto".equals(contactStr)){
            type = 5;
        }
        return type;
    }

    /**
     * Maps a contact code 0-5 back to its name, the inverse of convertContactStringToType. Other
     * codes give null. The switch unboxes type, so it must not be null.
     */
    public static String convertContactStringToContactType(Integer type){
        String contactStr = null;
        switch(type){
            case 0:
                contactStr = "LWContactTypeAddress";
                break;
            case 1:
                contactStr = "LWContactTypeCompanyName";
                break;
            case 2:
                contactStr = "LWContactTypeName";
                break;
            case 3:
                contactStr = "LWContactTypePhone";
                break;
            case 4:
                contactStr = "LWContactTypeMail";
                break;
            case 5:
                contactStr = "LWContactTypePhoto";
                break;
        }
        return contactStr;
    }

    /**
     * The codes do not follow left-center-right order: left is 1, right is 2, center is 3 and
     * frame is 4. Unknown names give 1.
     */
    public static int convertImageAlignmentStringToType(String typeStr){
        int type;

        if(typeStr.equals("LWImageAlignmentLeft")){
            type = 1;
        }else if(typeStr.equals("LWImageAlignmentCenter")){
            type = 3;
        }else if(typeStr.equals("LWImageAlignmentRight")){
            type = 2;
        }else if(typeStr.equals("LWImageAlignmentFrame")){
            type = 4;
        }else{
            type = 1;
        }
        return type;
    }

    /**
     * Inverse of convertImageAlignmentStringToType for codes 1-4.
     */
    public static String convertImageAlignmentTypeToString(int type){
        String typeStr;

        switch(type){
            case 1:
                typeStr = "LWImageAlignmentLeft";
                break;
            case 3:
                typeStr = "LWImageAlignmentCenter";
                break;
            case 2:
                typeStr = "LWImageAlignmentRight";
                break;
            case 4:
                typeStr = "LWImageAlignmentFrame";
                break;
            default:
                typeStr = "LWTextAlignmentLeft";
                break;
        }
        return typeStr;
    }


    /**
     * The JAN and EAN spellings share codes 6 and 7, and any unrecognised name also gives 7.
     */
    public static int convertBarcodeTypeStringToType(String typeStr){
        int type;

        if(typeStr.equals("LWBarcodeTypeCODE39")){
            type = 0;
        }else if(typeStr.equals("LWBarcodeTypeCODE128")){
            type = 1;
        }else if(typeStr.equals("LWBarcodeTypeITF")){
            type = 2;
        }else if(typeStr.equals("LWBarcodeTypeNW7")){
            type = 3;
        }else if(typeStr.equals("LWBarcodeTypeUPCA")){
            type = 4;
        }else if(typeStr.equals("LWBarcodeTypeUPCE")){
            type = 5;
        }else if(typeStr.equals("LWBarcodeTypeJAN8") || typeStr.equals("LWBarcodeTypeEAN8")){
            type = 6;
        }else if(typeStr.equals("LWBarcodeTypeJAN13") || typeStr.equals("LWBarcodeTypeEAN13")){
            type = 7;
        }else{
            type = 7;
        }

        return type;
    }

    /**
     * Codes 6 and 7 always come back with the JAN spelling, so an EAN name read by
     * convertBarcodeTypeStringToType is written back in its JAN form. Codes outside 0-7 give null.
     */
    public static String convertBarcodeTypeToString(int type){
        String typeStr = null;

        switch(type){
            case 0:
                typeStr = "LWBarcodeTypeCODE39";
                break;
            case 1:
                typeStr = "LWBarcodeTypeCODE128";
                break;
            case 2:
                typeStr = "LWBarcodeTypeITF";
                break;
            case 3:
                typeStr = "LWBarcodeTypeNW7";
                break;
            case 4:
                typeStr = "LWBarcodeTypeUPCA";
                break;
            case 5:
                typeStr = "LWBarcodeTypeUPCE";
                break;
            case 6:
                typeStr = "LWBarcodeTypeJAN8";
                break;
            case 7:
                typeStr = "LWBarcodeTypeJAN13";
                break;
        }
        return typeStr;
    }

    /**
     * Only exact quarter turns have names. Any other value, such as 45, is written as the 0-degree
     * name. The switch unboxes degree, so it must not be null.
     */
    public static String convertRotateDegreeToName(Integer degree)
    {
        String rotateDegreeName = "";
        switch (degree)
        {
            case 0:
                rotateDegreeName = "LWContentRotate0";
                break;
            case 90:
                rotateDegreeName = "LWContentRotate90";
                break;
            case 180:
                rotateDegreeName = "LWContentRotate180";
                break;
            case 270:
                rotateDegreeName = "LWContentRotate270";
                break;
            default:
                rotateDegreeName = "LWContentRotate0";
                break;
        }
        return rotateDegreeName;
    }


    /**
     * Returns the reverse pattern name for true and null for false.
     */
    public static String convertReverseFlagToString(boolean isReverse){
        String reverseStr = null;
        if(isReverse){
            reverseStr = "LWBackgroundPatternReverse";
        }
        return reverseStr;
    }


    /**
     * Parses hex digits with no leading '#'. Six characters are read as RRGGBB with alpha 255, and
     * eight as AARRGGBB. Example: "80FF0000" gives a=128, r=255, g=0, b=0. Any other length has
     * its first six characters read as RGB, and fewer than six characters throws from substring.
     */
    public static int stringToColor(String colorStr){
        int juncPt = 0;
        int a = 0xFF;
        int r,g,b;
        if(colorStr.length() == 8){
            a = Hex2ToInt(colorStr.substring(0,2));
            juncPt += 2;
        }
        r = Hex2ToInt(colorStr.substring(juncPt,juncPt + 2));
        juncPt += 2;
        g = Hex2ToInt(colorStr.substring(juncPt, juncPt + 2));
        juncPt += 2;
        b = Hex2ToInt(colorStr.substring(juncPt, juncPt + 2));

        return Color.argb(a,r,g,b);
    }

    /**
     * Tests object against one of eight type codes: 0 HashMap, 1 ArrayList, 2 String, 3 Integer, 4
     * Double, 5 Date, 6 byte[], 7 Boolean. A null object or a code outside 0-7 gives false.
     * Subclasses also match because the test uses instanceof.
     */
    public static Boolean isEqualClass(Object object,int checkType){
        Boolean isEqual = false;
        if(object != null){
            switch (checkType){
                case 0:
                    if(object instanceof HashMap){
                        isEqual = true;
                    }
                    break;
                case 1:
                    if(object instanceof ArrayList){
                        isEqual = true;
                    }
                    break;
                case 2:
                    if(object instanceof String){
                        isEqual = true;
                    }
                    break;
                case 3:
                    if(object instanceof Integer){
                        isEqual = true;
                    }
                    break;
                case 4:
                    if(object instanceof Double){
                        isEqual = true;
                    }
                    break;
                case 5:
                    if(object instanceof Date){
                        isEqual = true;
                    }
                    break;
                case 6:
                    if(object instanceof byte[]){
                        isEqual = true;
                    }
                    break;
                case 7:
                    if(object instanceof Boolean){
                        isEqual = true;
                    }
                    break;
            }

        }
        return isEqual;
    }

    /**
     * Turns each stroke into a map holding its points as "{x,y}" strings, its tape width, its
     * color string and its line width. handWriteDrawSettingHashParser reads this form back.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<HashMap<String,Object>> handWriteDrawSettingListParser(ArrayList<HandWriteDrawSetting> drawList){
        ArrayList<HashMap<String,Object>> drawHash = new ArrayList<HashMap<String,Object>>();
        HashMap<String,Object> hashItem;
        // Locale.US gives '.' as the decimal separator, and grouping is off, so no comma appears
        // inside a number to confuse the reader's split on ','. Coordinates keep at most one
        // fraction digit: 12.34 becomes "12.3" and 1234.0 becomes "1234".
        NumberFormat numFormat = NumberFormat.getInstance(Locale.US);
        numFormat.setMaximumFractionDigits(1);
        numFormat.setGroupingUsed(false);
        for(HandWriteDrawSetting item : drawList){
            hashItem = new HashMap<String,Object>();
            ArrayList<PointF> points = item.getPoints();
            ArrayList<String> pointList = new ArrayList<String>();
            for(PointF point : points){
                float x = point.x;
                float y = point.y;
                String pointStr = "{"+numFormat.format(x)+","+numFormat.format(y)+"}";
                pointList.add(pointStr);
            }
            hashItem.put(HAND_WRITE_POINT_KEY, pointList);
            hashItem.put(HAND_WRITE_TAPE_WIDTH_KEY, item.getTapeWidth());
            String colorStr = item.getColorStr();
            // Only strokes with a non-null color string reach the result. The map built for a
            // stroke without a color is dropped, points and all.
            if(colorStr != null){
                hashItem.put(HAND_WRITE_LINE_COLOR_KEY, item.getColorStr());
                hashItem.put(HAND_WRITE_LINE_WIDTH_KEY,item.getLineWidth());
                drawHash.add(hashItem);
            }
        }
        return drawHash;
    }


    /**
     * Rebuilds strokes from maps in the form handWriteDrawSettingListParser writes. Each map
     * always adds one setting to the result. If parsing throws partway, the catch swallows the
     * exception and the partly filled setting is still added, with the remaining setters never
     * called.
     */
    public static ArrayList<HandWriteDrawSetting> handWriteDrawSettingHashParser(ArrayList<HashMap<String,Object>> drawHash){
        ArrayList<HandWriteDrawSetting> drawList = new ArrayList<HandWriteDrawSetting>();
        HandWriteDrawSetting listItem;
        for(HashMap<String,Object> item : drawHash){
            listItem = new HandWriteDrawSetting();
            try{
                ArrayList<PointF> points = new ArrayList<PointF>();
                ArrayList<String> pointList = (ArrayList<String>) item.get(HAND_WRITE_POINT_KEY);
                for(String pointStr : pointList){
                    // each point is stored as "{x,y}"
                    pointStr = removeParentheses(pointStr);
                    // A string without surrounding braces comes back null and is skipped, as is
                    // any pair that does not split into exactly two parts. A non-numeric part
                    // throws NumberFormatException, which ends parsing of this map.
                    if(pointStr != null){
                        String[] point = pointStr.split(",");
                        if(point.length == 2){
                            PointF path = new PointF();
                            path.x = Float.valueOf(point[0]).floatValue();
                            path.y = Float.valueOf(point[1]).floatValue();
                            points.add(path);
                        }
                    }
                }
                // An empty point list leaves the setting's points unset instead of setting an
                // empty list.
                if(points.size() > 0){
                    listItem.setPointsList(points);
                }
                // the height may be stored as Integer or Double
                Object obj = item.get(HAND_WRITE_TAPE_WIDTH_KEY);
                int height = 0;
                // A Double such as 12.7 is truncated to 12. A missing key or a value of another
                // type leaves the height at 0.
                if(Utility.isEqualClass(obj, 3)){
                    height = (Integer)obj;
                }else if(Utility.isEqualClass(obj, 4)){
                    double d = (Double)obj;
                    height = (int) d;
                }
                listItem.setTapeWidth(height);

                // A value that is not a String throws ClassCastException here, so the color and
                // line width are skipped.
                String colorStr = (String) item.get(HAND_WRITE_LINE_COLOR_KEY);
                listItem.setColorStr(colorStr);
                // The color string is read as "{a,r,g,b}" in decimal, so "{255,0,0,255}" is opaque
                // blue. A string in any other form gives 0.
                int color = convertColorStrToColor(colorStr);
                listItem.setColor(color);

                // the line width may be stored as Integer or Double
                int lineWidth = 0;
                obj = item.get(HAND_WRITE_LINE_WIDTH_KEY);
                if(Utility.isEqualClass(obj, 3)){
                    lineWidth = (Integer)obj;
                }else if(Utility.isEqualClass(obj, 4)){
                    double d = (Double)obj;
                    lineWidth = (int) d;
                }
                listItem.setLineWidth(lineWidth);

            }catch(Exception e){
            }
            drawList.add(listItem);
        }
        return drawList;
    }


    /**
     * Rounds half up for positive input: 0.5 inch is 12.7 + 0.5 = 13.2, cast to 13 mm.
     */
    public static int inchToMm(double value)
    {
        int result = (int) (value * 25.4 + 0.5);
        return result;
    }
    /**
     * Rounds to one decimal place by scaling by ten. For 12 mm: 0.47244 + 0.05 = 0.52244, times 10
     * is 5.2244, truncated to 5, giving 0.5 inch.
     */
    public static double mmToInch(int value)
    {
        int temp = (int) ((value * 0.03937 + 0.05) * 10.0);
        double result = ((double)temp) / 10.0;
        return result;
    }
    /**
     * Compares the default locale's country code with the US country code; the language is not
     * checked. The other is*Language methods work the same way for their own countries, and an
     * empty country code matches none of them.
     */
    public static boolean isUSLanguage(){
        String locale = Locale.getDefault().getCountry();
        String us = Locale.US.getCountry();
        return locale.equals(us);
    }

    public static boolean isGermanyLanguage(){
        String locale = Locale.getDefault().getCountry();
        String Germany = Locale.GERMANY.getCountry();
        return locale.equals(Germany);
    }

    public static boolean isKoreaLanguage(){
        String locale = Locale.getDefault().getCountry();
        String Korean = Locale.KOREA.getCountry();
        return locale.equals(Korean);
    }

    /**
     * True for either Brazil or Portugal by country code.
     */
    public static boolean isPtLanguage(){
        String locale = Locale.getDefault().getCountry();
        return locale.equals("BR") || locale.equals("PT");
    }

    public static boolean isCanadaLanguage(){
        String locale = Locale.getDefault().getCountry();
        String canada = Locale.CANADA.getCountry();
        return locale.equals(canada);
    }


    /**
     * In US format the mm value becomes inches with one decimal, so 12 gives "0.5" followed by the
     * unit text. Otherwise the whole mm number gets the unit text.
     */
    public static String mmToInchAsNeeded(int value, AppData m_appData)
    {
        String result = null;
        if(m_appData.isUSFormat())
        {
            double inch = Utility.mmToInch(value);
            DecimalFormat df = new DecimalFormat("0.0");
            String decimalStr = df.format(inch);
            result = decimalStr + m_appData.getUnitText();
        }
        else
        {
            result = value + m_appData.getUnitText();
        }

        return result;
    }

    /**
     * Finds tapeWidth in the comma-separated mm list and returns the entry at the same index in
     * the inch list, so the two lists must stay index-aligned. If the lists were "6,12" and
     * "1/4,1/2", 12 would give "1/2". No match gives "0", and a non-numeric mm entry throws
     * NumberFormatException.
     */
    public static String tapeWidthMmToInchStyle(int tapeWidth, AppData appData)
    {
        String tapeWidthInchStyle = "0";
        String tapeWidthList = appData.getAllTapeWidthList();
        String tapeWidthInchList = appData.getAllTapeWidthInchList();
        String[] tapeWidthListArray = tapeWidthList.split(",");
        String[] tapeWidthInchListArray = tapeWidthInchList.split(",");

        for (int loop = 0; loop < tapeWidthListArray.length; loop++)
        {
            int tapeWidthA = Integer.parseInt(tapeWidthListArray[loop]);
            if (tapeWidthA == tapeWidth)
            {
                tapeWidthInchStyle = tapeWidthInchListArray[loop];
                break;
            }
        }

        return tapeWidthInchStyle;
    }

    /**
     * US format uses the inch label from tapeWidthMmToInchStyle, and other formats use the raw mm
     * number. Both get the unit text appended.
     */
    public static String tapeWidthMmToInchStyleAsNeeded(int tapeWidth, AppData appData)
    {
        String result = null;
        if (appData.isUSFormat())
        {
            result = Utility.tapeWidthMmToInchStyle(tapeWidth, appData) + appData.getUnitText();
        }
        else
        {
            result = tapeWidth + appData.getUnitText();
        }
        return result;
    }


    /**
     * Reverse lookup of tapeWidthMmToInchStyle. The inch label must match exactly, case included,
     * and no match gives 0.
     */
    public static int tapeWidthInchStyleToMm(String tapeWidth, AppData appData)
    {
        int tapeWidthMm = 0;
        String tapeWidthList = appData.getAllTapeWidthList();
        String tapeWidthInchList = appData.getAllTapeWidthInchList();
        String[] tapeWidthListArray = tapeWidthList.split(",");
        String[] tapeWidthInchListArray = tapeWidthInchList.split(",");

        for (int loop = 0; loop < tapeWidthInchListArray.length; loop++)
        {
            String tapeWidthInchA = tapeWidthInchListArray[loop];
            if (tapeWidthInchA.equals(tapeWidth))
            {
                tapeWidthMm = Integer.parseInt(tapeWidthListArray[loop]);
                break;
            }
        }

        return tapeWidthMm;
    }


    /**
     * Cuts at the last dot, so "a.b.c" gives "a.b". A name with no dot, or whose last dot is at
     * index 0 such as ".hidden", comes back unchanged. filePath must not be null.
     */
    public static String removeFileExtension(String filePath)
    {
        String result = "";

        int lastDotPosition = filePath.lastIndexOf(".");
        if (lastDotPosition == -1) {
            result = filePath;
        } else if (lastDotPosition == 0) {
            result = filePath;
        } else {
            result = filePath.substring(0, lastDotPosition);
        }
        return result;
    }

    /**
     * Returns everything after the last dot: "photo.png" gives "png" and a trailing dot gives an
     * empty string. No dot, or null input, gives null.
     */
    public static String getFileExtension(String fullPath)
    {
        String fileExt = null;
        if(fullPath != null){
            // 最後の"."を取得
            int point = fullPath.lastIndexOf(".");

            if(point != -1){
                fileExt = fullPath.substring(point + 1) ;
            }
        }

        return fileExt;
    }


    /**
     * The comparison is case-sensitive, so "PNG" does not match "png".
     */
    public static boolean isEqualExtension(String fullPath,String checkExtenstion){
        boolean flag = false;
        String extension = getFileExtension(fullPath);
        if(extension != null){
            flag = extension.equals(checkExtenstion);
        }
        return flag;
    }

    /**
     * Scans the two-column table for a row whose first value is iconId and returns that row's
     * second value. The first matching row wins, and no match gives 0.
     */
    public static int convertStatusIconIdToStringId(int iconId){
        int stringId = 0;
        for(int i = 0; i < Constants.PRINTER_STATUS_IMAGE_TEXT_MAPPING.length ; i++){
            if(iconId == Constants.PRINTER_STATUS_IMAGE_TEXT_MAPPING[i][0]){
                stringId = Constants.PRINTER_STATUS_IMAGE_TEXT_MAPPING[i][1];
                break;
            }

        }


        return stringId;
    }


    /**
     * Reduces the three states to one display code. appStatus 10 or 11 always gives 2. With
     * appStatus 12 and errorStatus 0, the result is 1 when deviceStatus is 0 and 4 otherwise. Any
     * other appStatus with errorStatus 0 gives 0. In both later branches, errorStatus -1 gives 2
     * and any other nonzero errorStatus gives 3.
     */
    public static int getPrintStatusDisplayItem(int appStatus,int deviceStatus,int errorStatus){
        int status;
        if(appStatus == 10 || appStatus == 11){
            status = 2;
        }else if(appStatus == 12){
            if(errorStatus != -1){
                //deviceStatusとerrorStatusをもとに分岐
                if(errorStatus == 0){
                    if(deviceStatus == 0){
                        status = 1;
                    }else{
                        status = 4;
                    }
                }else{
                    status = 3;
                }
            }else{
                status = 2;
            }
        }else{
            if(errorStatus != -1){
                //deviceStatusとerrorStatusをもとに分岐
                if(errorStatus == 0){
                    status = 0;
                }else{
                    status = 3;
                }
            }else{
                status = 2;
            }
        }

        return status;
    }




    /**
     * Linear lookup in the tape width table, from the define value in column 0 to the width in
     * column 1. -1 means not found.
     */
    public static int convertTapeWidthDefineToActualTapeWidth(int defineValue){
        int actualTapeWidth = -1;
        for(int i = 0; i < Constants.TAPE_WIDTH_MAPPING.length; i++){
            if(Constants.TAPE_WIDTH_MAPPING[i][0] == defineValue){
                actualTapeWidth = Constants.TAPE_WIDTH_MAPPING[i][1];
                break;
            }
        }
        return actualTapeWidth;
    }


    /**
     * Reverse of the lookup above, from the width in column 1 back to the define value. If two
     * rows share a width, the first row wins. -1 means not found.
     */
    public static int convertActualTapeWidthToTapeWidthDefine(int tapeWidth){
        int defineValue = -1;
        for(int i = 0; i < Constants.TAPE_WIDTH_MAPPING.length; i++){
            if(Constants.TAPE_WIDTH_MAPPING[i][1] == tapeWidth){
                defineValue = Constants.TAPE_WIDTH_MAPPING[i][0];
                break;
            }
        }
        return defineValue;
    }


    /**
     * Indices 0-4 line up with the Typeface choices in getTypeFaceFromFontNo. Matching is
     * case-sensitive, an unknown name gives 0 just like "DEFAULT", and fontName must not be null.
     */
    public static int convertFontNameToIndex(String fontName)
    {
        int fontNameIdx = 0;
        if(fontName.equals("DEFAULT")){
            fontNameIdx = 0;
        }else if(fontName.equals("DEFAULT-BOLD")){
            fontNameIdx = 1;
        }else if(fontName.equals("MONOSPACE")){
            fontNameIdx = 2;
        }else if(fontName.equals("SANS-SERIF")){
            fontNameIdx = 3;
        }else if(fontName.equals("SERIF")){
            fontNameIdx = 4;
        }
        return fontNameIdx;
    }


    /**
     * Inverse of convertFontNameToIndex. Indices outside 0-4 give null.
     */
    public static String convertFontIndexToName(int index){
        String fontName = null;
        switch(index){
            case 0:
                fontName = "DEFAULT";
                break;
            case 1:
                fontName = "DEFAULT-BOLD";
                break;
            case 2:
                fontName = "MONOSPACE";
                break;
            case 3:
                fontName = "SANS-SERIF";
                break;
            case 4:
                fontName = "SERIF";
                break;
        }
        return fontName;
    }


    /**
     * Looks up a string resource by name at run time. getIdentifier returns 0 for an unknown name,
     * and getString(0) then throws. The exception is caught and logged, so the method returns null
     * instead of throwing.
     */
    public static String localizableString(String key,Context context){
        String localStr = null;
        try{
            Resources resource = context.getResources();
            //ID of message
            int strID=resource.getIdentifier(key, "string", context.getPackageName());
            localStr = resource.getString(strID);
        } catch(Exception e) {
            Log.e("localize exception",e.getMessage());
        }
        return localStr;
    }

    /**
     * Searches every row except the last for errorStatus in column 0 and returns that row's column
     * 1. If nothing matches, or the matched row holds -1, the last row's column 1 is returned, so
     * the array needs at least one row.
     */
    private static int convertErrorStatusToImageId(int errorStatus,int[][] mappingArray){
        int imageId=-1;
        // the last entry is the fallback and is not matched
        for(int i = 0; i < mappingArray.length - 1; i++)
        {
            if(errorStatus == mappingArray[i][0]){
                imageId = mappingArray[i][1];
                break;
            }
        }
        if(imageId == -1){
            imageId = mappingArray[mappingArray.length - 1][1];
        }
        return imageId;
    }

    /**
     * Builds a string resource name from the three statuses and resolves it through reflection on
     * R.string, so each message is found only by its naming convention. type 1 selects the resume
     * prefix and any other type the error prefix. A few fixed status combinations map to fixed
     * names, deviceStatus -6 maps to a network message, and every other case goes through the
     * wildcard fallbacks below. A name that cannot be resolved gives an empty string.
     */
    public static String getPrinterErrorMessage(int type, Resources resources, int appStatus, int deviceStatus, int errorStatus)
    {
        Log.d("getPrinterErrorMessage", "deviceStatus=" + deviceStatus + " errorStatus=" + errorStatus);
        // Zero-padded formats keep the name segments at fixed width: appStatus 3 becomes "03" and
        // 5 becomes "00005".
        DecimalFormat decFmt2 = new DecimalFormat("00");
        DecimalFormat decFmt5 = new DecimalFormat("00000");

        int id = -1;
        String front = PREFIX_STRING_ID_PRINTER_ERROR_MSG;
        if(type == 1){
            front = PREFIX_STRING_ID_PRINTER_RESUME_MSG;
        }

        // Same device and error pair as the next branch, but a nonzero appStatus selects the busy
        // message instead.
        if((appStatus != 0) && (deviceStatus == -5) && (errorStatus == -4)){
            Field intField = null;
            try
            {
                intField = ((Class<R.string>) R.string.class).
                        getField("The_printer_is_busy_");
            }
            catch (NoSuchFieldException e)
            {
            }
            try
            {
                // getInt receives the class object, which is ignored when reading a static field
                // such as a generated resource id.
                id = intField.getInt(R.string.class);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                return "";
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
                return "";
            }
        }else if((appStatus == 0) && (deviceStatus == -5) && (errorStatus == -4)){
            Field intField = null;
            try
            {
                intField = ((Class<R.string>) R.string.class).
                        getField("PrinterError_00_XXXXX_00000");
            }
            catch (NoSuchFieldException e)
            {
            }
            try
            {
                id = intField.getInt(R.string.class);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                return "";
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
                return "";
            }
        }else if((appStatus == 4) && (deviceStatus == 0)&&(errorStatus == -6)){
            Field intField = null;
            try{
                intField = ((Class<R.string>) R.string.class).
                        getField("The_printer_is_busy_");
            }
            catch (NoSuchFieldException e)
            {
            }
            try{
                id = intField.getInt(R.string.class);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                return "";
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
                return "";
            }
        }
        else if(deviceStatus != -6){
            // Dropping the sign keeps the device segment to five digits, so -2 becomes "00002".
            deviceStatus = Math.abs(deviceStatus);
            // PrinterError_<アプリケーション状態>_<デバイス状態>_<ラベルプリンタ状態>.
            String key = front + decFmt2.format(appStatus) + "_" + decFmt5.format(deviceStatus) + "_" + decFmt5.format(errorStatus);
            Field intField = null;
            try
            {
                intField = ((Class<R.string>) R.string.class).getField(key);
            }
            catch (NoSuchFieldException e)
            {
            }

            // Fallbacks go from most to least specific. For type 0, appStatus 3, deviceStatus -2
            // and errorStatus 5, the names tried are PrinterError_03_00002_00005, then
            // PrinterError_03_XXXXX_00005, then PrinterError_03_00002_XXXXX, then
            // PrinterError_03_XXXXX_XXXXX.
            if (intField == null)
            {
                key = front + decFmt2.format(appStatus) + "_" + PRINTER_ERROR_MSG_ID_OTHER_WORD + "_" + decFmt5.format(errorStatus);
                try
                {
                    intField = ((Class<R.string>) R.string.class).getField(key);
                }
                catch (NoSuchFieldException e)
                {
                }
            }

            if (intField == null)
            {
                key = front + decFmt2.format(appStatus) + "_" + decFmt5.format(deviceStatus) + "_" + PRINTER_ERROR_MSG_ID_OTHER_WORD;
                try
                {
                    intField = ((Class<R.string>) R.string.class).getField(key);
                }
                catch (NoSuchFieldException e)
                {
                }
            }

            if (intField == null)
            {
                key = front + decFmt2.format(appStatus) + "_" + PRINTER_ERROR_MSG_ID_OTHER_WORD + "_" + PRINTER_ERROR_MSG_ID_OTHER_WORD;
                try
                {
                    intField = ((Class<R.string>) R.string.class).getField(key);
                }
                catch (NoSuchFieldException e)
                {
                }
            }

            // No matching message string: return an empty string.
            if(intField == null){
                String errorMsg = "";
                return errorMsg;
            }
            try
            {
                id = intField.getInt(R.string.class);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                String errorMsg = "";
                return errorMsg;
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
                String errorMsg = "";
                return errorMsg;
            }
        }
        else if(type == 0){
            id = R.string.Resume_NetworkError_Detail;
        }
        else
        {
            id = R.string.Resume_NetworkError;
        }
        // id comes from this package's R class, so resources must be this app's own Resources.
        return resources.getString(id);
    }

    /**
     * Converts two hex digits to 0-255, e.g. "7F" gives 7*16 + 15 = 127. The string needs at least
     * two characters. For a non-hex character Character.digit returns -1, which goes into the sum
     * unchanged.
     */
    private static int Hex2ToInt(String bit){
        char[] listChar = bit.toCharArray();
        int value = 0;
        value += Character.digit(listChar[0], 16) * 16;
        value += Character.digit(listChar[1], 16);
        return value;
    }

    /**
     * Parses "{a,r,g,b}" with decimal components, alpha first. Input without braces, or without
     * exactly four parts, gives 0. A non-integer part throws NumberFormatException.
     */
    private static int convertColorStrToColor(String colorStr){
        int color = 0;
        String s1 = removeParentheses(colorStr);
        if(s1 != null){
            String[] point = s1.split(",");
            if(point.length == 4){
                int a,r,g,b;
                a = Integer.valueOf(point[0]).intValue();
                r = Integer.valueOf(point[1]).intValue();
                g = Integer.valueOf(point[2]).intValue();
                b = Integer.valueOf(point[3]).intValue();
                color = Color.argb(a,r,g,b);
            }
        }
        return color;
    }

    /**
     * Returns null unless the string both starts with '{' and ends with '}'. When it does, every
     * brace is removed, not just the outer pair, so "{1,{2}}" becomes "1,2".
     */
    private static String removeParentheses(String checkStr){
        String resultStr = null;
        if(checkStr != null){
            if(checkStr.startsWith("{") && checkStr.endsWith("}")){
                resultStr = checkStr.replace("{","").replace("}","");
            }
        }
        return resultStr;
    }

    /**
     * Two printers count as the same only when both are non-null and their types match. Printers
     * of the "_pdl-datastream._bluetooth." type are then compared by serial number, and all others
     * by name. Either argument null gives false.
     */
    public static boolean isSamePrinter(PrinterInformation p1, PrinterInformation p2){
        boolean ret = true;
        if(p1 != null && p2 != null){
            if(!p1.getType().equals(p2.getType()) || (p1.getType().equals("_pdl-datastream._bluetooth.")? !p1.getSerialNumber().equals(p2.getSerialNumber()): !p1.getName().equals(p2.getName()))){
                ret = false;
            }
        }else{
            ret = false;
        }
        return ret;
    }

    /**
     * 將分數字串換算成小數
     */
    public static double fractionToDecimal(String fractionStr){
        // Accepts a plain decimal, "n/d" or "w-n/d". For "1-1/2" the hyphen is at 1 and the slash
        // at 3, giving denominator 2, numerator 1, whole part 1 and result 1.5. "3/4" gives 0.75,
        // and "0.5" is parsed directly. A hyphen at index 0 is read as a sign, so "-3/4" gives
        // -0.75. A zero denominator gives infinity because the division is done in double.
        int hyphenIndex = fractionStr.indexOf("-");             // ハイフンの位置を取得 -1 は無し
        int slashIndex  = fractionStr.indexOf("/");             // スラッシュの位置を取得 -1 は無し
        double fraction = 0;

        if( slashIndex == -1){
            fraction = Double.parseDouble(fractionStr);
        } else {
            int denominator   = Integer.parseInt(fractionStr.substring(slashIndex+1));  // 分母の切り出し
            int molecularIndex = (hyphenIndex>0) ? hyphenIndex+1 : 0;                   // 分子の開始位置
            int molecular     = Integer.parseInt(fractionStr.substring(molecularIndex, slashIndex)); // 分子の切り出し
            int initeger   = 0;
            if(hyphenIndex>0){
                initeger = Integer.parseInt(fractionStr.substring(0,hyphenIndex));      // 整数部の切り出し
            }
            fraction = initeger+(double)molecular/denominator;
        }
        return fraction;
    }

    /**
     * 獲得打印機狀態
     * @return
     */
    public static PrinterStatus getPrinterStatus(AppData appData){
        // With no printer selected, returns null and leaves the stored status untouched. Otherwise
        // it asks the service with a 25000 ms timeout and stores the result in appData, and that
        // stored result is null if a RemoteException occurred.
        Log.d("Utility", "getPrinterStatus IN");
        PrinterStatus ps = null;
        PrinterInformation pi = appData.getPrinter();
        if(pi == null){
        }else{
            String printerName = pi.getName();
            Log.d("Utility", "getPrinterStatus printer.getName() = " + printerName);

            try {
                Log.d("Utility", "getPrinterStatus EXECUTE START!");
                Log.d("Utility", "getPrinterStatus Printer = " + pi.getName());
                ps = appData.getServiceIf().GetPrinterStatusWithTimeout(pi, 25000);
                Log.d("Utility", "getPrinterStatus EXECUTE END!");

            } catch (RemoteException e) {
                Log.d("Utility", "getPrinterStatus RemoteException " + e.getStackTrace());
                e.printStackTrace();
            }
            appData.setPrinterStatus(ps);

            Log.d("Utility", "getPrinterStatus OUT");
        }
        return ps;
    }

    /**
     * フォントNoからTypefaceを取得する.
     *
     * @param fontNo フォントNo
     * @return Typeface
     */
    public static Typeface getTypeFaceFromFontNo(int fontNo) {
        // Indices 0-4 match convertFontNameToIndex. Any other number gives Typeface.DEFAULT.
        Typeface tf = Typeface.DEFAULT;
        switch (fontNo) {
            case 0:
                tf = Typeface.DEFAULT;
                break;
            case 1:
                tf = Typeface.DEFAULT_BOLD;
                break;
            case 2:
                tf = Typeface.MONOSPACE;
                break;
            case 3:
                tf = Typeface.SANS_SERIF;
                break;
            case 4:
                tf = Typeface.SERIF;
                break;

            default:
                break;
        }
        return tf;
    }

    /**
     * Printer width resolution, read and written only through its getter and setter. It is 0 until
     * set.
     */
    private static float printerResolution;

    // 解析度を計算する
    public static void calucDisplayResolution(Context context)
    {
        // Derives the physical screen dpi, a density of dpi/160 and a matching scaled density,
        // then stores all three in the static fields. Some device models, matched by Build.MODEL
        // and sometimes by screen size, get fixed dpi values, and two of those also set values in
        // CorrectionValueHelper. This must run before spToPx or getFontSize, which read the stored
        // density.
        float dpi,density,scaledDensity;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if ("Nexus 10".equals(Build.MODEL))
        {
            dpi = 300;
            density = dpi / 160;
            // Scaled density is rescaled from the platform's density bucket to the fixed dpi. With
            // scaledDensity 2.0 this gives 2.0 / 320 * 300 = 1.875.
            scaledDensity = (dm.scaledDensity / 320) * dpi;
        }
        else if ("Nexus 7".equals(Build.MODEL) && ( (dm.widthPixels == 1280 && dm.heightPixels == 736) || (dm.widthPixels == 800 && dm.heightPixels == 1205)) )
        {
            dpi = 216;
            density = dpi / 160;
            scaledDensity = (dm.scaledDensity / 213.00002f) * dpi;
        }
        else if ("Nexus 7".equals(Build.MODEL) && ( (dm.widthPixels == 1200 && dm.heightPixels == 1824) || (dm.widthPixels == 1920 && dm.heightPixels == 1104)) )
        {
            dpi = 323;
            density = dpi / 160;
            scaledDensity = (dm.scaledDensity / 320) * dpi;
            CorrectionValueHelper.setValues600(15.81f,15.765f,15.753f,15.82f,15.75f,15.795f,15.842f);
            CorrectionValueHelper.setValues1000(15.7569f,15.834f,15.723f,15.82f,15.75f,15.795f,15.802f);
        }
        else if ("EB-A71GJ".equals(Build.MODEL))
        {
            dpi = 170;
            density = dpi / 160;
            scaledDensity = (dm.scaledDensity / 160) * dpi;
        }
        else if ("SC-03D".equals(Build.MODEL))
        {
            dpi = 208;
            density = dpi / 160;
            scaledDensity = (float)((dm.scaledDensity / 240.0) * dpi);
        }
        else if(Build.MODEL.indexOf("SM-G900") >= 0)
        {
            // This model keeps the system-reported dpi, but its scaled density is recomputed
            // against it, and the CorrectionValueHelper values are set.
            dpi = dm.densityDpi;
            density = dpi / 160.0f;
            scaledDensity = (dm.scaledDensity / (dm.density*160.0f)) * dpi;

            // Correction values only for SM-G900 models
            CorrectionValueHelper.setValues600(16.0f,16.0f,15.954f,15.92f,15.94f,16.0f,15.94f);
            CorrectionValueHelper.setValues1000(15.7569f,15.834f,15.92f,15.93f,15.95f,15.95f,15.94f);
        }
        else if ("A1_07".equals(Build.MODEL))
        {
            dpi = 240;
            density = dpi / 160.0f;
            scaledDensity = (float)((dm.scaledDensity / 240.0) * dpi);
        }
        else
        {
            // For all other devices, the diagonal in inches (from xdpi and ydpi) and the diagonal
            // in pixels give the true dpi. A 1080x1920 screen at 440 xdpi and ydpi is about 2.45
            // by 4.36 inches, a 5.01-inch diagonal, against about 2203 pixels, so about 440 dpi.
            float x = dm.widthPixels / dm.xdpi;
            float y = dm.heightPixels / dm.ydpi;
            // 画面サイズを対角線で取得
            double length = Math.sqrt(x*x + y*y);

            float a = dm.widthPixels;
            float b = dm.heightPixels;
            // diagonal in pixels
            double macLength = Math.sqrt(a * a + b * b);
            //actual density
            float dpi2 =(float) (macLength / length);

            dpi = dpi2;
            density = dpi2 / 160.0f;
            // 160 * density is truncated to an int before the division. With density and
            // scaledDensity both 2.75, the divisor is 440 and the result is 2.75 / 440 * dpi2.
            scaledDensity = dm.scaledDensity / ( Double.valueOf( 160.0f * dm.density ).intValue() ) * dpi2;
        }

        LogUtils.d("BUILD MODEL = " + Build.MODEL);
        Utility.setDisplayResolution(dpi);

        Utility.setDisplayDensity(density);
        Utility.setDisplayScaledDensity(scaledDensity);
    }


    public static void setDisplayResolution(float resolution)
    {
        Utility.displayResolution = resolution;
    }

    public static float getDisplayDensity()
    {
        return displayDensity;
    }

    public static float getDisplayResolution()
    {
        return displayResolution;
    }

    public static void setDisplayDensity(float displayDensity)
    {
        Utility.displayDensity = displayDensity;
    }

    public static float getDisplayScaledDensity()
    {
        return displayScaledDensity;
    }

    public static void setDisplayScaledDensity(float displayScaledDensity)
    {
        Utility.displayScaledDensity = displayScaledDensity;
    }


    public static boolean checkAlreadyRunning(Activity activity)
    {
        boolean isRunning = false;

        // From API 21 on, the check goes to AppData.isAlreadyRunning. Older versions list up to
        // 100 running tasks and return true when any task after the first has a base or top
        // activity whose short string contains this package name. The first entry is always
        // skipped.
        if(Build.VERSION.SDK_INT > 20)
        {
            isRunning = AppData.isAlreadyRunning();
        }
        else
        {
            String packageName = activity.getBaseContext().getPackageName();
            ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> List = activityManager.getRunningTasks(100);
            if (List != null)
            {
                for(int i = 0; i< List.size(); i++)
                {
                    ActivityManager.RunningTaskInfo processInfo = List.get(i);
                    if (i != 0
                            && (processInfo.baseActivity.toShortString().contains(packageName)
                            || processInfo.topActivity.toShortString().contains(packageName)) )
                    {
                        isRunning = true;
                        break;
                    }
                }
            }
        }

        return isRunning;
    }

    public static void showMessageAlreadyRunning(BaseActivity activity, DialogCallback callback, int callbackId)
    {
        // Shows an alert with the running-error message and OK text, and passes the activity
        // itself as the dialog callback under callbackId.
        FragmentManager fm = activity.getSupportFragmentManager();
        Bundle args = new Bundle();
        args.putString("MESSAGE", activity.getResources().getText(R.string.Running_Error).toString());
        NormalAlertDialog normalAlertDialog = new NormalAlertDialog();
        normalAlertDialog.setArguments(args);
        normalAlertDialog.setBtnOkText(activity.getString(R.string.OK));
        normalAlertDialog.setDialogCallback(activity, callbackId);
        normalAlertDialog.setOkButtonDisplay(false);
        normalAlertDialog.show(fm, "dialog");
    }

    /**
     * プリンタ幅分解能を取得する.
     * @return
     */
    public static float getPrinterResolution() {
        return printerResolution;
    }
    /**
     * プリンタ幅分解能を設定する.
     * @param printerResolution プリンタ解像度
     */
    public static void setPrinterResolution(float printerResolution) {
        Utility.printerResolution = printerResolution;
    }
    /**
     * Canvasの最大幅を取得する
     * @param canvas canvas
     * @return
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static int getMaximumBitmapWidth(Canvas canvas) {
        int width;
        // Below API 14 Canvas.getMaximumBitmapWidth is not available, so the fixed width of 32766
        // is returned instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            width = canvas.getMaximumBitmapWidth();
        } else {
            width = SEPARATE_WIDTH;
        }
        return width;
    }

    /**
     * 対象文字列からフォントサイズを計算し設定する.
     * @param str               テキスト
     * @param width             表示幅
     * @param height            表示高さ
     * @param maxFontSizeSp     テキストboxUIサイズ
     * @param paint             TextPaint
     * @return 計算後フォントサイズ
     */
    public static float getFontSize(String str, int width, int height, int maxFontSizeSp, Paint paint) {
        // spToPx depends on the density stored by calucDisplayResolution. Before that runs the
        // density is 0, the loop below never starts, and 0 is returned.
        float pixelMaxFontSize = spToPx(maxFontSizeSp);
        int textPadding = 6;
        float measuredFontSize = 0.0f;
        // Six pixels of padding come off the width before measuring, so a 100 px box allows 94 px
        // of text.
        width -= textPadding;
        measuredFontSize = pixelMaxFontSize;
        float min = 2.0f;

        // Tries sizes from the maximum downward in 1 px steps while above 2 px, and returns the
        // first size that fits. With a 20 sp maximum at density 2 it tries 40, 39, 38 and so on.
        // The paint keeps the last size tried, including when the fallback maximum is returned.
        while (min < measuredFontSize) {
            paint.setTextSize(measuredFontSize);
            paint.getFontMetrics();
            float textWidth = paint.measureText(str);
            if (width >= textWidth) {
                return measuredFontSize;
            }
            measuredFontSize -= 1.0;
        }

        // nothing fits: fall back to the maximum size
        return pixelMaxFontSize;
    }

    /**
     * 根據顯示密度,將sp轉換成px.
     *
     * @param sp
     * @return px value
     */
    public static float spToPx(int sp) {
        // Multiplies by the density from calucDisplayResolution, not by the scaled density, so 10
        // sp at density 2.0 gives 20 px and the user's font scale is not applied.
        return sp * Utility.getDisplayDensity();
    }


    public static String removeEpsonString(String originalStr){
        // Returns the text after the last occurrence of the six-character prefix being searched
        // for, or the whole string when the prefix is absent. Null gives null. Only the last
        // occurrence counts, so everything before it is dropped.
        if (originalStr == null) {
            return null;
        }
        int epsonOriginalStrIdx = originalStr.lastIndexOf("EPSON ");
        String printerNameStr = null;
        if (epsonOriginalStrIdx != -1) {
            // keep the text after the last "EPSON "
            String epsonStr = "EPSON ";
            printerNameStr = originalStr.substring(epsonOriginalStrIdx + epsonStr.length());
        } else {
            printerNameStr = originalStr;
        }
        return printerNameStr;
    }

    /**
     * QRの文字エンコードタイプからCharset名を取得する.
     *
     * @param qrEncodeType QRの文字エンコードタイプ
     * @return Charset
     */
    public static final String getCharsetFromQREncodeType(String qrEncodeType) {
        // UTF-8 is the default for null and for any unrecognised type, so only the Windows-1252
        // type changes the charset.
        String charsetName = "UTF-8";
        if ( qrEncodeType != null) {

            if (qrEncodeType.equals("LWQREncodeTypeWindows1252")) {
                charsetName = "Windows-1252";
            } else if (qrEncodeType.equals("LWQREncodeTypeUTF8")) {
                charsetName = "UTF-8";
            }
        }

        return charsetName;
    }

    /**
     * sans-serifのフォント名を取得する。
     *
     * @return     sans-serifのフォント名
     */
    public static String getDefaultSystemFontPath() {
        String result;
        // From API 14 on, the system font configuration is parsed to find the name registered for
        // the sans-serif family in normal style. If parsing or lookup throws, the fixed newer path
        // is kept. Older versions always return the older fixed path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            FontManager fm = new FontManager();
            result = FONT_DEFAULT_PATH_NEW;
            try {
                fm.parseFontFile();
                result = fm.getName(FONT_FAMILY_NAME_DEFAULT, Typeface.NORMAL);
            } catch (Exception e) {
            }
        } else {
            result = FONT_DEFAULT_PATH_OLD;
        }
        return result;
    }
}
