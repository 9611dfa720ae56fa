/*
 * Holds app-wide fixed values: app and printer status codes, a table from tape width code to
 * width, folder and file names, millimetre–inch factors, tape length and margin limits, timing
 * values, and tables pairing status drawables with status strings. Everything is static and final,
 * so callers read the values directly without an instance.
 */
package com.epson.ilabel;

/**
 * This class declares the common constant used in the app to promote definition
 * and reuse.
 **/
public class Constants {

    // Constants begin (enum replacement)

    public static final int APPSTATUS_PRINTER_NOT_SELECTED = 10;
    /**
     * APPSTATUS codes run 10 to 14 in sequence as plain int constants, so they are compared by
     * value, not by type.
     */
    public static final int APPSTATUS_PRINTER_NOT_CONNECTED = 11;
    public static final int APPSTATUS_PRINTER_CONNECTED = 12;
    public static final int APPSTATUS_PRINTING = 13; // at label printing
    public static final int APPSTATUS_FEED = 14; // at Feed

    // Constants end

    public static final int PRINTER_ERROR_APPSTATUS_NORMAL = 0;
    public static final int PRINTER_ERROR_APPSTATUS_PRINTING = 2;
    public static final int PRINTER_ERROR_APPSTATUS_TEEPFEEDING = 4;

    /** Tape width code to width in mm */
    public static final int[][] TAPE_WIDTH_MAPPING = new int[][]
            {
                    {0x00,  0}, // when 0 mm
                    {0x01,  4},
                    {0x02,  6},
                    {0x03,  9},
                    {0x04, 12},
                    {0x05, 18},
                    {0x06, 24},
                    {0x07, 36},
                    {0x08, 24},
                    {0x09, 36},
                    {0x0A, 50},
                    {0x0B, 100},
                    {-1, -1} // end
            };

    public static final String EPSON_DATACOM_APP_URL = "https://play.google.com/store/apps/details?id=com.epson.printerlabel";
    public static final String EPSON_DATACOM_APP_ID = "com.epson.printerlabel";
    public static final String ANONYMOUS_CATEGORY = "________";

    /** Printer type of the Bluetooth connection */
    public static final String PRINTER_TYPE_BT = "_pdl-datastream._bluetooth.";

    /**
     * Folder names and file extensions are bare strings with no separator or leading dot, so
     * callers must add their own separators.
     */
    public static final String FORM_PATH = "Form";
    public static final String FORM_IMAGE_EXTENSION = "png";
    public static final String FORM_FILE_EXTENSION = "LTD";
    public static final String IMAGE_PATH = "Images";
    public static final String FILE_PATH = "Files";
    /**
     * MILLI_TO_INCH is a rounded 1/25.4, so conversions do not round-trip exactly: 10 * 0.03937 =
     * 0.3937, and 0.3937 * 25.4 = 9.99998.
     */
    public static final double MILLI_TO_INCH = 0.03937;
    public static final double INCH_TO_MILLI = 25.4;

    /**
     * Each of TAPE_LENGTH_MAX_4MM (550), TAPE_LENGTH_MAX_6MM (850) and TAPE_LENGTH_MAX_MIXLENGTH
     * (300) is lower than the general TAPE_LENGTH_MAX of 1000, and all are above TAPE_LENGTH_MIN
     * of 10.
     */
    public static final int TAPE_LENGTH_MIN = 10;
    public static final int TAPE_LENGTH_MAX = 1000;
    public static final int TAPE_LENGTH_MAX_4MM = 550;
    public static final int TAPE_LENGTH_MAX_6MM = 850;
    public static final int TAPE_LENGTH_MAX_MIXLENGTH = 300;

    public static final int TAPE_MARGIN_NORMAL_MM = 10;
    public static final int TAPE_MARGIN_SMALL_MM = 1;

    public static final int TIME_INIT_PRINTER_SEARCH = 10000;

    /**
     * Each row pairs a drawable id with a string id, and the row index picks the status, so
     * indices 0 to 4 are valid. Unlike TAPE_WIDTH_MAPPING, there is no -1 end row. Rows 3 and 4
     * share one drawable and differ only in text.
     */
    public static final int[][] PRINTER_STATUS_IMAGE_TEXT_MAPPING = new int[][]
            {
                    {R.drawable.status_d_connect_e, R.string.Title_PrinterStatus_Print},
                    {R.drawable.status_d_idl_e, R.string.Title_PrinterStatus_Connect},
                    {R.drawable.status_d_no_connect_e, R.string.Title_PrinterStatus_NotConnect},
                    {R.drawable.status_d_connect_error_e, R.string.Title_PrinterStatus_PrintError},
                    {R.drawable.status_d_connect_error_e, R.string.Title_PrinterStatus_OtherUsing},
            };

    /**
     * Rows follow the same order as PRINTER_STATUS_IMAGE_TEXT_MAPPING with smaller drawables, so
     * one index selects the same status in both tables.
     */
    public static final int[][] PRINTER_STATUS_SMALLIMAGE_TEXT_MAPPING = new int[][]
            {
                    {R.drawable.status_connect_e, R.string.Title_PrinterStatus_Print},
                    {R.drawable.status_idl_e, R.string.Title_PrinterStatus_Connect},
                    {R.drawable.status_no_connect_e, R.string.Title_PrinterStatus_NotConnect},
                    {R.drawable.status_connect_error_e, R.string.Title_PrinterStatus_PrintError},
                    {R.drawable.status_connect_error_e, R.string.Title_PrinterStatus_OtherUsing},
            };

    public static final int INTERVAL_GET_PRINTER_STATUS = 30000;

    public static final String PRINT_LOG_PATH = "Logs";

    public static final String TIMESTAMP_PLIST_FILE = "Timestamp.plist";
}
