/*
 * Shared integer and string constants for tape layout: font sizes, allowed tape widths, size
 * units, positions, margins, barcode types, line-break modes, font keys and binarization methods.
 * Tape uses the width list to check widths and the size-mode and margin values for its string
 * mappings.
 */
package com.epson.ilabel.tape;

public class TapeDefines {
    ////////////////////////////////////////////////////////////////////////////
    //LabelWorks向け

    //フォントサイズ
    public static final int FONT_SIZE_TINY_SMALL =   11;
    public static final int FONT_SIZE_TINY_MEDIUM =  12;
    public static final int FONT_SIZE_TINY_BIG =     13;

    public static final int FONT_SIZE_SMALL =      1;
    public static final int FONT_SIZE_MEDIUM =     2;
    public static final int FONT_SIZE_BIG =        3;

    //テープ幅指定
    public static final int TAPE_WIDTH_MM_LIST_All[] = { 4, 6, 9, 12, 18, 24, 36 };
    public static final String TAPE_WIDTH_MM_LIST_All_STR = "4,6,9,12,18,24,36";
    public static final String TAPE_WIDTH_INCH_LIST_All_STR = "1/6,1/4,3/8,1/2,3/4,1,1-1/2";

    //サイズ指定
    public static final int SIZE_MODE_MM = 0;
    public static final int SIZE_MODE_INCH = 1;
    public static final int SIZE_MODE_PERCENT = 2;

    //位置
    public static final int TEXT_POSITION_LEFT =     0;
    public static final int TEXT_POSITION_CENTER =   1;
    public static final int TEXT_POSITION_RIGHT =    2;

    public static final int IMAGE_POSITION_NOM =  0;
    public static final int IMAGE_POSITION_LEFT = 1;
    public static final int IMAGE_POSITION_RIGHT = 2;
    public static final int IMAGE_POSITION_CENTER = 3;
    public static final int IMAGE_POSITION_WHOLE = 4;

    //テープ余白
    public static final int TAPE_MARGIN_SMALL = 0;
    public static final int TAPE_MARGIN_NORMAL = 1;
    public static final int TAPE_MARGIN_NON = 2;

    /**
     * Millimetre counterparts of the margin settings above, matched by name.
     */
    public static final int TAPE_MARGIN_SMALL_MM = 1;
    public static final int TAPE_MARGIN_NORMAL_MM = 10;

    public static final int TAPE_MARGIN_NON_MM = 0;

    //バーコードの種類
    public static final int BARCODE_TYPE_CODE_39  = 0;
    public static final int BARCODE_TYPE_CODE_128 = 1;
    public static final int BARCODE_TYPE_ITF      = 2;
    public static final int BARCODE_TYPE_NW_7     = 3;
    public static final int BARCODE_TYPE_UPC_A    = 4;
    public static final int BARCODE_TYPE_UPC_E    = 5;
    public static final int BARCODE_TYPE_JAN_8    = 6;
    public static final int BARCODE_TYPE_JAN_13   = 7;

    //バーコード位置
    public  static final  int   BARCODE_POSITION_NOM = 0;
    public  static final  int   BARCODE_POSITION_LEFT = 1;
    public  static final  int   BARCODE_POSITION_RIGHT = 2;

    //折り返し
    public static final int LINE_BREAK_CLIPPING = 0;
    public static final int LINE_BREAK_STREACH = 1;
    public static final int LINE_BREAK_REDUCTION = 2;
    public static final int LINE_BREAK_PARAGRAPH = 3;

    //フォント名
    public static final String FONT_NAME_DEFAULT_KEY = "DEFAULT";
    public static final int FONT_NAME_DEFAULT = 0;

    public static final String FONT_NAME_DEFAULT_BOLD_KEY = "DEFAULT-BOLD";
    public static final int FONT_NAME_DEFAULT_BOLD = 1;

    public static final String FONT_NAME_MONOSPACE_KEY = "MONOSPACE";
    public static final int FONT_NAME_MONOSPACE = 2;

    public static final String FONT_NAME_SANS_SERIF_KEY = "SANS-SERIF";
    public static final int FONT_NAME_SANS_SERIF = 3;

    public static final String FONT_NAME_SERIF_KEY = "SERIF";
    public static final int FONT_NAME_SERIF = 4;

    //二値化の際のアルゴリズム
    public static final int  BINARIZATION_TYPE_THRESHOLD    = 0;
    public static final int  BINARIZATION_TYPE_DITHER       = 1;
    public static final int  BINARIZATION_TYPE_HALF_TONE    = 2;

}
