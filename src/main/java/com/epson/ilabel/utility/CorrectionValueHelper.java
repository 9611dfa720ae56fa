/*
 * Gives a per-width correction value for the current printer resolution. One of two tables of
 * seven tape widths, held in a lazily created shared Values object, supplies a number that is then
 * divided by the width. Resolution 360 reads the 1000 table, 180 reads the 600 table, and any
 * other resolution skips the tables. Callers can replace either table with setValues600 or
 * setValues1000 at any time; until then every entry is DEFAULT.
 */
package com.epson.ilabel.utility;

import com.epson.ilabel.Utility;

public class CorrectionValueHelper {

    private static Values values = null;

    /**
     * With untouched values the result is 16 divided by the width, so width 12 gives about 1.333
     * at any resolution. The division is done in float, so width 0 yields Infinity rather than an
     * exception.
     */
    public static float getCorrectionValue(int width) {
        float ans = 0;
        if (Utility.getPrinterResolution() == 360) {
            LogUtils.d("CorrectionValue [1000]");
            ans = getCorrectionValue1000(width);
        } else if (Utility.getPrinterResolution() == 180) {
            LogUtils.d("CorrectionValue [600]");
            ans = getCorrectionValue600(width);
        } else {
            LogUtils.d("CorrectionValue [Default]");
            ans = Values.DEFAULT / width;
        }
        return ans;
    }

    /**
     * Widths other than 4, 6, 9, 12, 18, 24 and 36 fall back to DEFAULT, so width 10 gives 16 / 10
     * = 1.6 even after the table is set.
     */
    private static float getCorrectionValue600(int width) {
        float ans = Values.DEFAULT;
        switch (width) {
            case 4:
                ans = getValues().width4_600;
                break;
            case 6:
                ans = getValues().width6_600;
                break;
            case 9:
                ans = getValues().width9_600;
                break;
            case 12:
                ans = getValues().width12_600;
                break;
            case 18:
                ans = getValues().width18_600;
                break;
            case 24:
                ans = getValues().width24_600;
                break;
            case 36:
                ans = getValues().width36_600;
                break;
        }
        return ans / width;
    }

    /**
     * Works like the 600 table but reads the fields with the 1000 suffix; for example, after
     * setValues1000 with width12 = 15, width 12 gives 15 / 12 = 1.25.
     */
    private static float getCorrectionValue1000(int width) {
        float ans = Values.DEFAULT;
        switch (width) {
            case 4:
                ans = getValues().width4_1000;
                break;
            case 6:
                ans = getValues().width6_1000;
                break;
            case 9:
                ans = getValues().width9_1000;
                break;
            case 12:
                ans = getValues().width12_1000;
                break;
            case 18:
                ans = getValues().width18_1000;
                break;
            case 24:
                ans = getValues().width24_1000;
                break;
            case 36:
                ans = getValues().width36_1000;
                break;
        }
        return ans / width;
    }

    /**
     * Created on first use and shared by all callers; its fields are public, so any holder of this
     * object can also change single entries.
     */
    public static Values getValues() {
        if (values == null) {
            values = new Values();
        }
        return values;
    }

    /**
     * The arguments map in order to widths 4, 6, 9, 12, 18, 24 and 36, and all seven entries are
     * overwritten together.
     */
    public static void setValues600(float width4, float width6, float width9, float width12, float width18, float width24, float width36) {
        getValues().width4_600 = width4;
        getValues().width6_600 = width6;
        getValues().width9_600 = width9;
        getValues().width12_600 = width12;
        getValues().width18_600 = width18;
        getValues().width24_600 = width24;
        getValues().width36_600 = width36;
    }

    public static void setValues1000(float width4, float width6, float width9, float width12, float width18, float width24, float width36) {
        getValues().width4_1000 = width4;
        getValues().width6_1000 = width6;
        getValues().width9_1000 = width9;
        getValues().width12_1000 = width12;
        getValues().width18_1000 = width18;
        getValues().width24_1000 = width24;
        getValues().width36_1000 = width36;
    }

    /**
     * Holds the raw numbers before division by width; every field starts at DEFAULT.
     */
    public static class Values {
        private static final float DEFAULT = 16f;
        public float width4_600 = DEFAULT;
        public float width6_600 = DEFAULT;
        public float width9_600 = DEFAULT;
        public float width12_600 = DEFAULT;
        public float width18_600 = DEFAULT;
        public float width24_600 = DEFAULT;
        public float width36_600 = DEFAULT;
        public float width4_1000 = DEFAULT;
        public float width6_1000 = DEFAULT;
        public float width9_1000 = DEFAULT;
        public float width12_1000 = DEFAULT;
        public float width18_1000 = DEFAULT;
        public float width24_1000 = DEFAULT;
        public float width36_1000 = DEFAULT;
    }
}
