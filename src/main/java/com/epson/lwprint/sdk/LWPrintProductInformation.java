/*
 * Holds a fixed table of capabilities for supported printer models and the helpers that query it.
 * The constructor fills _information with one string map per model name, keyed by the
 * capability-name constants. getInformation reads an entry directly, and getStatusLengthForModel
 * parses its status length back to an int. The static getPrintableSize does not use that table: it
 * looks up a size by tape kind and resolution in PrintableSizeTable. Two more methods return newly
 * built collections of model names.
 */
package com.epson.lwprint.sdk;

import java.util.HashMap;
import java.util.Map;

public class LWPrintProductInformation {
    public static final String LWPrintProductVersionString = "1.6.8";
    public final static String COPYRIGHT = "Copyright(C) 2013-2024 Example Corp All rights reserved.";
    public final static int DIE_CUT_AREA = 592;
    /**
     * MACRON_STATUS_LENGTH, WAFFLE_STATUS_LENGTH and FIRST_GENERATION_LENGTH become the Status
     * Length entries of the model maps, stored as decimal strings.
     */
    public final static int MACRON_STATUS_LENGTH = 78;
    public final static int NOTICE_8BIT_MODEL_LENGTH = 24;
    public final static int WAFFLE_STATUS_LENGTH = 20;
    public final static int FIRST_GENERATION_LENGTH = 8;

    /**
     * Keys of each model's inner map. Every value is a string: flags are written as YES or NO, and
     * tape kinds as comma-separated numbers.
     */
    public static final String LWPrintProductModelNumber = "Model Number";
    public static final String LWPrintProductCommandLevel = "Command Level";
    public static final String LWPrintProductResumeJob = "Resume Job";
    public static final String LWPrintProductResolution = "Resolution";
    public static final String LWPrintProductKindOfTape = "Kind of Tape";
    public static final String LWPrintProductHalfcut = "Halfcut";
    public static final String LWPrintProductLowSpeed = "LowSpeed";
    public static final String LWPrintProductStatusLength = "Status Length";

    /**
     * Declared with Object values even though every entry put here is a Map<String, String>, so
     * getInformation needs an unchecked cast. Each instance builds its own table.
     */
    Map<String, Object> _information = new HashMap<String, Object>();

    public LWPrintProductInformation() {
        // Every model block below sets the same eight keys, so a lookup of any capability constant
        // finds a value for every listed model.
        Map<String, String> lw1000p = new HashMap<String, String>();
        lw1000p.put(LWPrintProductResolution, "360");
        lw1000p.put(LWPrintProductStatusLength, String.valueOf(WAFFLE_STATUS_LENGTH));
        lw1000p.put(LWPrintProductHalfcut, "YES");
        lw1000p.put(LWPrintProductLowSpeed, "YES");
        lw1000p.put(LWPrintProductCommandLevel, "3");
        lw1000p.put(LWPrintProductResumeJob, "YES");
        lw1000p.put(LWPrintProductModelNumber, "1000");
        lw1000p.put(LWPrintProductKindOfTape, "2,3,4,5,6,7");
        _information.put("LW-1000P", lw1000p);

        Map<String, String> lw600p = new HashMap<String, String>();
        lw600p.put(LWPrintProductResolution, "180");
        lw600p.put(LWPrintProductStatusLength, String.valueOf(FIRST_GENERATION_LENGTH));
        lw600p.put(LWPrintProductHalfcut, "NO");
        lw600p.put(LWPrintProductLowSpeed, "NO");
        lw600p.put(LWPrintProductCommandLevel, "1");
        lw600p.put(LWPrintProductResumeJob, "NO");
        lw600p.put(LWPrintProductModelNumber, "1001");
        lw600p.put(LWPrintProductKindOfTape, "2,3,4,5,6");
        _information.put("LW-600P", lw600p);

        Map<String, String> ok1000p = new HashMap<String, String>();
        ok1000p.put(LWPrintProductResolution, "360");
        ok1000p.put(LWPrintProductStatusLength, String.valueOf(WAFFLE_STATUS_LENGTH));
        ok1000p.put(LWPrintProductHalfcut, "YES");
        ok1000p.put(LWPrintProductLowSpeed, "YES");
        ok1000p.put(LWPrintProductCommandLevel, "3");
        ok1000p.put(LWPrintProductResumeJob, "YES");
        ok1000p.put(LWPrintProductModelNumber, "1100");
        ok1000p.put(LWPrintProductKindOfTape, "1,2,3,4,5,6,7");
        _information.put("OK1000P", ok1000p);

        Map<String, String> ok600p = new HashMap<String, String>();
        ok600p.put(LWPrintProductResolution, "180");
        ok600p.put(LWPrintProductStatusLength, String.valueOf(FIRST_GENERATION_LENGTH));
        ok600p.put(LWPrintProductHalfcut, "NO");
        ok600p.put(LWPrintProductLowSpeed, "NO");
        ok600p.put(LWPrintProductCommandLevel, "1");
        ok600p.put(LWPrintProductResumeJob, "NO");
        ok600p.put(LWPrintProductModelNumber, "1101");
        ok600p.put(LWPrintProductKindOfTape, "1,2,3,4,5,6");
        _information.put("OK600P", ok600p);

        Map<String, String> lwPx800 = new HashMap<String, String>();
        lwPx800.put(LWPrintProductResolution, "360");
        lwPx800.put(LWPrintProductStatusLength, String.valueOf(WAFFLE_STATUS_LENGTH));
        lwPx800.put(LWPrintProductHalfcut, "YES");
        lwPx800.put(LWPrintProductLowSpeed, "YES");
        lwPx800.put(LWPrintProductCommandLevel, "3");
        lwPx800.put(LWPrintProductResumeJob, "YES");
        lwPx800.put(LWPrintProductModelNumber, "1200");
        lwPx800.put(LWPrintProductKindOfTape, "1,2,3,4,5,6,7");
        _information.put("LW-PX800", lwPx800);

        Map<String, String> lwPx400 = new HashMap<String, String>();
        lwPx400.put(LWPrintProductResolution, "180");
        lwPx400.put(LWPrintProductStatusLength, String.valueOf(FIRST_GENERATION_LENGTH));
        lwPx400.put(LWPrintProductHalfcut, "NO");
        lwPx400.put(LWPrintProductLowSpeed, "NO");
        lwPx400.put(LWPrintProductCommandLevel, "1");
        lwPx400.put(LWPrintProductResumeJob, "NO");
        lwPx400.put(LWPrintProductModelNumber, "1201");
        lwPx400.put(LWPrintProductKindOfTape, "1,2,3,4,5,6");
        _information.put("LW-PX400", lwPx400);

        // Model Number 1300 is one of the two values getPrintableSize checks as a special case.
        Map<String, String> lwC410 = new HashMap<String, String>();
        lwC410.put(LWPrintProductResolution, "180");
        lwC410.put(LWPrintProductStatusLength, String.valueOf(FIRST_GENERATION_LENGTH));
        lwC410.put(LWPrintProductHalfcut, "NO");
        lwC410.put(LWPrintProductLowSpeed, "NO");
        lwC410.put(LWPrintProductCommandLevel, "1");
        lwC410.put(LWPrintProductResumeJob, "NO");
        lwC410.put(LWPrintProductModelNumber, "1300");
        lwC410.put(LWPrintProductKindOfTape, "1,2,3,4,5");
        _information.put("LW-C410", lwC410);

        // Model Number 1301 is the other special case in getPrintableSize. This entry also pairs a
        // 360 resolution with the longest status length and command level 5.
        Map<String, String> lwC610 = new HashMap<String, String>();
        lwC610.put(LWPrintProductResolution, "360");
        lwC610.put(LWPrintProductStatusLength, String.valueOf(MACRON_STATUS_LENGTH));
        lwC610.put(LWPrintProductHalfcut, "NO");
        lwC610.put(LWPrintProductLowSpeed, "NO");
        lwC610.put(LWPrintProductCommandLevel, "5");
        lwC610.put(LWPrintProductResumeJob, "NO");
        lwC610.put(LWPrintProductModelNumber, "1301");
        lwC610.put(LWPrintProductKindOfTape, "1,2,3,4,5,6");
        _information.put("LW-C610", lwC610);

        Map<String, String> lwZ710 = new HashMap<String, String>();
        lwZ710.put(LWPrintProductResolution, "180");
        lwZ710.put(LWPrintProductStatusLength, String.valueOf(FIRST_GENERATION_LENGTH));
        lwZ710.put(LWPrintProductHalfcut, "NO");
        lwZ710.put(LWPrintProductLowSpeed, "NO");
        lwZ710.put(LWPrintProductCommandLevel, "1");
        lwZ710.put(LWPrintProductResumeJob, "NO");
        lwZ710.put(LWPrintProductModelNumber, "1400");
        lwZ710.put(LWPrintProductKindOfTape, "1,2,3,4,5,6");
        _information.put("LW-Z710", lwZ710);

        Map<String, String> mp100 = new HashMap<String, String>();
        mp100.put(LWPrintProductResolution, "180");
        mp100.put(LWPrintProductStatusLength, String.valueOf(FIRST_GENERATION_LENGTH));
        mp100.put(LWPrintProductHalfcut, "NO");
        mp100.put(LWPrintProductLowSpeed, "NO");
        mp100.put(LWPrintProductCommandLevel, "1");
        mp100.put(LWPrintProductResumeJob, "NO");
        mp100.put(LWPrintProductModelNumber, "10000");
        mp100.put(LWPrintProductKindOfTape, "1,2,3,4,5,6");
        _information.put("MP100", mp100);

        // This entry and the next differ only in Model Number; both list tape kind 12, which has
        // its own row in PrintableSizeTable.
        Map<String, String> lwZ5010 = new HashMap<String, String>();
        lwZ5010.put(LWPrintProductResolution, "300");
        lwZ5010.put(LWPrintProductStatusLength, String.valueOf(MACRON_STATUS_LENGTH));
        lwZ5010.put(LWPrintProductHalfcut, "YES");
        lwZ5010.put(LWPrintProductLowSpeed, "YES");
        lwZ5010.put(LWPrintProductCommandLevel, "4");
        lwZ5010.put(LWPrintProductResumeJob, "YES");
        lwZ5010.put(LWPrintProductModelNumber, "1501");
        lwZ5010.put(LWPrintProductKindOfTape, "1,2,3,4,5,6,7,12");
        _information.put("LW-Z5010", lwZ5010);

        Map<String, String> lwZ5000 = new HashMap<String, String>();
        lwZ5000.put(LWPrintProductResolution, "300");
        lwZ5000.put(LWPrintProductStatusLength, String.valueOf(MACRON_STATUS_LENGTH));
        lwZ5000.put(LWPrintProductHalfcut, "YES");
        lwZ5000.put(LWPrintProductLowSpeed, "YES");
        lwZ5000.put(LWPrintProductCommandLevel, "4");
        lwZ5000.put(LWPrintProductResumeJob, "YES");
        lwZ5000.put(LWPrintProductModelNumber, "1500");
        lwZ5000.put(LWPrintProductKindOfTape, "1,2,3,4,5,6,7,12");
        _information.put("LW-Z5000", lwZ5000);
    }

    /**
     * Returns the stored inner map itself, not a copy, so changes made through it affect later
     * lookups on this instance. An unknown or null name gives null.
     */
    public Map<String, String> getInformation(String name) {
        Map<String, String> information;
        information = (Map<String, String>)_information.get(name);
        return information;
    }

    /**
     * Returns 0 when the model is unknown, has no status length, or holds a non-integer value. For
     * an entry built from WAFFLE_STATUS_LENGTH, the string "20" parses to 20.
     */
    public int getStatusLengthForModel(String name) {
        Map<String, String> information;
        information = getInformation(name);
        if (information == null) {
            return 0;
        }
        String maxStatusLength = information.get(LWPrintProductStatusLength);
        if (maxStatusLength == null) {
            return 0;
        }

        try {
            int statusLength = Integer.parseInt(maxStatusLength);
            return statusLength;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static float getPrintableSize(int kindOfTape, int resolution, int modelIndex) {
        // These model-and-tape overrides are checked before the table, so they win over whatever
        // the table holds for that kind and resolution.
        if (modelIndex == 1300 && kindOfTape == 5) {
            return 96.0f;
        }
        if (modelIndex == 1301 && kindOfTape == 6) {
            return 256.0f;
        }
        // An out-of-range kind falls back to row 0, which is all zeros, so the result is 0 for any
        // resolution.
        if (kindOfTape < 0 || PrintableSizeTable.length <= kindOfTape) {
            kindOfTape = 0;
        }
        int [] data = PrintableSizeTable[kindOfTape];

        // Linear search for the resolution's column; a resolution not in SizeIndexTable returns
        // 0.0f instead of indexing the row.
        int resolutionIndex = -1;
        for (int i = 0; i < SizeIndexTable.length; i++) {
            if (SizeIndexTable[i] == resolution) {
                resolutionIndex = i;
                break;
            }
        }
        if (resolutionIndex == -1) {
            return 0.0f;
        }

        // For example, kind 4 at 360 finds column 2 and returns 144.0f; kind 12 at 300 finds
        // column 3 and returns 566.0f.
        return data[resolutionIndex];
    }

    // Printable sizes per kind of tape, one column per entry of SizeIndexTable
    private static final int [][] PrintableSizeTable = {
            { 0, 0, 0, 0 },
            { 22, 33, 44, 36 },
            { 36, 54, 72, 60 },
            { 54, 81, 108, 90 },
            { 72, 108, 144, 120 },
            { 108, 162, 216, 180 },
            { 128, 192, 288, 238 },
            { 192, 288, 384, 361 },
            { 0, 0, 0, 0 },
            { 0, 0, 0, 0 },
            { 297, 446, 595, 496  },
            { 652, 979, 1305, 1088 },
            { 339, 509, 679, 566 },
    };

    /**
     * Columns are not in ascending order: 300 comes last, so 300-dot values sit in the fourth
     * column of every row.
     */
    private static final int [] SizeIndexTable = { 180, 270, 360, 300 };

    public static final String getVersion() {
        return LWPrintProductVersionString;
    }

    /**
     * Builds a new array of twelve entries on each call. Some entries carry extra text around the
     * model name, so not all of them equal the keys of _information.
     */
    public String[] getBonjourSupportModels() {
        return new String[] {
                "(EPSON LW-1000P)", "LW-600P", "(EPSON OK1000P)", "OK600P", "(EPSON LW-PX800)",
                "LW-PX400", "LW-C410", "LW-Z710", "MP100", "(EPSON LW-Z5000)", "(EPSON LW-Z5010)", "LW-C610"
        };
    }

    /**
     * Builds a new map on each call that maps each of the twelve model names to itself; the names
     * match the keys the constructor puts in _information.
     */
    public Map<String, String> getSupportModels() {
        Map<String, String> supportModels =  new HashMap<String, String>();
        supportModels.put("LW-1000P", "LW-1000P");
        supportModels.put("LW-600P", "LW-600P");
        supportModels.put("OK1000P", "OK1000P");
        supportModels.put("OK600P", "OK600P");
        supportModels.put("LW-PX800", "LW-PX800");
        supportModels.put("LW-PX400", "LW-PX400");
        supportModels.put("LW-C410", "LW-C410");
        supportModels.put("LW-Z710", "LW-Z710");
        supportModels.put("MP100", "MP100");
        supportModels.put("LW-Z5010", "LW-Z5010");
        supportModels.put("LW-Z5000", "LW-Z5000");
        supportModels.put("LW-C610", "LW-C610");
        return supportModels;
    }

}
