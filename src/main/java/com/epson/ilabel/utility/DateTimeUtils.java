package com.epson.ilabel.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time texts in the template data's formats: dates "yyyy/MM/dd" and times "HH:mm:ss",
 * both in UTC, as the fdate/ftime entries of the downloaded form lists are stamped.
 */
public class DateTimeUtils {

    private static final String DATE_FORMAT = "yyyy/MM/dd";
    private static final String TIME_FORMAT = "HH:mm:ss";

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The UTC date of date, "yyyy/MM/dd". */
    public static String getDateString(Date date) {
        return utcFormat(DATE_FORMAT).format(date);
    }

    /** The UTC time of date, "HH:mm:ss". */
    public static String getTimeString(Date date) {
        return utcFormat(TIME_FORMAT).format(date);
    }

    /**
     * The UTC fdate and ftime of a form list entry as local date and time, "yyyy/MM/dd HH:mm:ss",
     * to be compared with today's local date. null when either is missing or unreadable.
     */
    public static String getDateTimeString(String fdate, String ftime) {
        if (fdate == null || ftime == null) {
            return null;
        }
        try {
            Date date = utcFormat(DATE_FORMAT + " " + TIME_FORMAT).parse(fdate + " " + ftime);
            return new SimpleDateFormat(DATE_FORMAT + " " + TIME_FORMAT, Locale.US).format(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
