/*
 * Static helpers that convert older numeric settings into the values the current tape model uses:
 * an auto-length flag, an alignment index and a font size code.
 */
package com.epson.ilabel.tape;

public class VersionOneUtility {
    /**
     * テープ長の自動設定か否か
     * @param auto 0の場合は自動でない
     */
    public static boolean convertTapeAutoLength(int auto) {
        boolean isAuto = true;
        // Only 0 yields false; any other value, negatives included, counts as automatic.
        if (auto ==0) {
            isAuto = false;
        }
        return isAuto;
    }

    /**
     * (1,2,3 -> 0,1,2)
     * @param align 配置
     */
    public static int convertLayoutAlign(Integer align) {
        int newAlign = 0;
        // align is unboxed for the switch, so null throws NullPointerException; values outside 1
        // to 3 fall through and give 0.
        switch(align) {
        case 1:
            newAlign = 0;
            break;
        case 2:
            newAlign = 1;
            break;
        case 3:
            newAlign = 2;
            break;
        }
        return newAlign;
    }

    /**
     * @param size (1,2 -> 3), (3 -> 2), (4,5 -> 1)
     * @return fontSize
     */
    public static int convertFontSize(int size) {
        int newSize = 3;
        // Sizes not listed, such as 0 or 6, keep the default 3; for example, 4 becomes 1 and 3
        // becomes 2.
        switch(size) {
        case 1:
        case 2:
            newSize = 3;
            break;
        case 4:
        case 5:
            newSize = 1;
            break;
        case 3:
            newSize = 2;
            break;
        }
        return newSize;
    }
}
