/*
 * Holds only static constants, with no methods and no shared state. The groups are preference
 * names, status and kind codes, limits, file names and extensions, XML element names, the keys of
 * saved tape and layout data, and the value strings those layout keys take. Each int and String
 * field is a compile-time constant, so Java copies its value into every class that reads it, and a
 * changed value reaches those classes only when they are recompiled. PRINTER_PRIORITY is an array
 * and is not such a constant.
 */
package com.epson.ilabel;

public class ApplicationDefines {

    /**
     * Only the exact strings matter to a lookup made with them, so data written under an old
     * string is not found after that string changes.
     */
    public static final String   PREFERENCE_NAME             = "app_data";    
    public static final String   PREFERENCE_KEY_PRINTER      = "printer";

    public static final int      NO_ERROR                   = 0;        // NO_ERROR
    public static final int      MEMORY_ERROR               = 1 ;       // Memory error
    
    /**
     * The values 0 and 1 here recur as LAYOUT_READ_READING/LAYOUT_READ_FINISH and as
     * HASHMAP_CLASS/ARRAY_CLASS, so an int alone does not show which family it belongs to.
     */
    public static final int      HISTORY_TYPE_FILE          = 0;
    public static final int      HISTORY_TYPE_PRINT         = 1;
    /**
     * HISTORY_MAX and PRINT_LOG_MAX are both 100 but are separate constants, so either can change
     * without moving the other.
     */
    public static final int      HISTORY_MAX                = 100;      // History max count
    
    public static final int      PRINT_LOG_MAX               = 100;      // Print ID max count
    
    /**
     * The leading underscore belongs to the value, so any name built from it carries it.
     */
    public static final String   PRINT_SAVE_NAME             = "_Print";	// Print ID 保存用ファイル名
    
    /**
     * The extension below includes its dot, so the two join with no separator: "temptiff" +
     * ".tiff" gives "temptiff.tiff".
     */
    public static final String   TEMP_TIFF_FILE_NAME         = "temptiff";
    public static final String   TEMP_TIFF_EXTENSION         = ".tiff";
    
    public static final int      CONTROL_MAX_SIZE            = 16;		// Max control size of layout
    public static final int      TITLE_MAX_SIZE              = 20;

    /**
     * Includes the leading dot, so endsWith(FILE_EXTENSION) matches "a.le2" but not "ale2";
     * ONLINESERVICE_TEMP_FILE_EXTENSION likewise carries its dot.
     */
    public static final String   FILE_EXTENSION              = ".le2";
    
    public static final String   CATALOG_FOLER_NAME          = "Catalog";		// Folder name of catalog file
    
    public static final String   ONLINESERVICE_TEMP_FILE_EXTENSION = ".otemp";
    
    /**
     * "Mix-Length" is a different string from TAPE_LW_MIXLENGTH_KEY's "LWMixLength", so an exact
     * comparison treats them as different values.
     */
    public static final String   UPLOAD_MIX_LENGTH           = "Mix-Length";
    public static final String   UPLOAD_NEW_LABEL            = "New Label";
    
	/**
	 * 0x01 and 0x02 are distinct single bits, so they can be tested with a mask as well as
	 * compared for equality.
	 */
	public static final int      DISPLAY_TYPE_LIST           = 0x01;		// Display list
	public static final int      DISPLAY_TYPE_THUMBNAIL      = 0x02;		// Display thumbnail
    
    public static final String   NIL_UUID                    = "00000000-0000-0000-0000-000000000000";		// ファイルのUUDI Default Value
    public static final String   PREFS_UUID                  = "Prefs_UUID";
    
	/**
	 * The eight kind codes cover 0 to 7 with no gaps or repeats; HASHMAP_CLASS is declared last
	 * yet takes 0, so declaration order is not numeric order.
	 */
	public static final int      ARRAY_CLASS         = 1;
	public static final int      STRING_CLASS        = 2;
	public static final int      INTEGER_CLASS       = 3;
	public static final int      REAL_CLASS          = 4;
	public static final int      DATE_CLASS          = 5;
	public static final int      DATA_CLASS          = 6;
	public static final int      BOOLEAN_CLASS       = 7;
	public static final int      HASHMAP_CLASS       = 0;
	public static final int      LAYOUT_READ_READING         = 0;
	public static final int      LAYOUT_READ_FINISH          = 1;

    /** XML Key */
	public static final String   XML_ARRAY_KEY               = "array";
	public static final String   XML_DICT_KEY                = "dict";
	public static final String   XML_STRING_KEY              = "string";
	public static final String   XML_KEY_KEY                 = "key";
	public static final String   XML_INTEGER_KEY             = "integer";
	public static final String   XML_REAL_KEY                = "real";
	public static final String   XML_DATE_KEY                = "date";
	public static final String   XML_DATA_KEY                = "data";
	public static final String   XML_TRUE_KEY                = "true";
	public static final String   XML_FALSE_KEY               = "false";

	/** tape file keys */
	public static final String   TAPE_TAPE_WIDTH_KEY		    = "TapeWidth";
	/**
	 * Most tape keys are capitalised words, but TAPE_FRAME_ID_KEY is the lowercase "id" and the
	 * three frame image keys start in lowercase, so any exact-string match must use them as
	 * written.
	 */
	public static final String   TAPE_CATEGORY_KEY		    = "Category";
	public static final String   TAPE_DATE_KEY              = "Date";
	public static final String   TAPE_VERSION_KEY            = "Version";
	public static final String   TAPE_CONTENT_FILE_KEY       = "Content";
	public static final String   TAPE_BARCODE_POSITION_KEY   = "BarcodePosition";
	public static final String   TAPE_LAYOUT_KIND_KEY        = "LayoutKind";
	public static final String   TAPE_LENGTH_KEY             = "TapeLength";
	public static final String   TAPE_IMAGE_POSITION_KEY     = "ImagePosition";
	public static final String   TAPE_FRAME_IMAGEDATA_KEY    = "FrameImageData"; 
	public static final String   TAPE_FRAME_ID_KEY           = "id";
	public static final String   TAPE_FRAME_LEFT_IMAGEDATA_KEY    = "leftImage";
	public static final String   TAPE_FRAME_CENTER_IMAGEDATA_KEY  = "centerImage";
	public static final String   TAPE_FRAME_RIGHT_IMAGEDATA_KEY   = "rightImage";
	public static final String   TAPE_LW_LAYOUT_TEMPLATE_KEY    = "LWLayoutTemplate";
	public static final String   TAPE_LW_MIXLENGTH_KEY          = "LWMixLength";
	public static final String   TAPE_LW_PAGES_KEY              = "LWPages";
	public static final String   TAPE_HANDWRITING_DATA_KEY		= "HandwritingData";
	
	/** layout versions */
	public static final String   LAYOUT_VERSION_1               = "1.0";
	public static final String   LAYOUT_VERSION_2               = "2.0";
	public static final String   LAYOUT_VERSION_2_1             = "2.1";
	public static final String   LAYOUT_VERSION_2_2             = "2.2";
	public static final String   LAYOUT_VERSION_2_3             = "2.3";
	public static final String   LAYOUT_VERSION_2_4             = "2.4";
	public static final String   LAYOUT_VERSION_2_5             = "2.5";
	
	/** tape file save keys */
    public static final String   LAYOUT_FRAME_IMAGE_MODE_KEY         = "LWFrameImageMode";
    public static final String   LAYOUT_DEFAULT_LANGUAGE_KEY         = "LWDefaultLanguage";
    public static final String   LAYOUT_TEMPLATE_NAME_KEY            = "LWTemplateName";
    public static final String   LAYOUT_SEARCH_KEYWORDS_KEY          = "LWSearchKeyword";
    public static final String   LAYOUT_ATTRIBUTE_KEY                = "LWAttribute";
    public static final String   LAYOUT_LOCALIZABLE_STRING_KEY       = "LWLocalizableStrings";
    public static final String   LAYOUT_MARGIN_KEY                   = "LWMargins";
    public static final String   LAYOUT_TAPE_MINI_WIDTH_KEY          = "LWTapeMinimumWidth";
    public static final String   LAYOUT_DIRECTION_KEY                = "LWLayoutDirection";
    public static final String   LAYOUT_LINETHICKNESS_KEY            = "LWLineThickness";
    public static final String   LAYOUT_LINE_STYLE_KEY               = "LWLineStyle";
    public static final String   LAYOUT_TAPE_AUTO_FIT_KEY            = "LWTapeAutoFitMode";
    public static final String   LAYOUT_LINE_BREAK_MODE_KEY          = "LWLineBreakMode";
    public static final String   LAYOUT_CONTENT_ARRAY_KEY            = "LWContentArray";
    public static final String   LAYOUT_TAPE_MIRROR_MODE_KEY         = "LWTapeMirrorMode";
    /**
     * Length has three separate keys: millimetres, inches and an automatic-length flag.
     */
    public static final String   LAYOUT_LENGTH_MM_KEY                = "LWLengthMM";
    public static final String   LAYOUT_LENGTH_INCH_KEY              = "LWLengthInch";
    public static final String   LAYOUT_LENGTH_AUTO_KEY              = "LWTapeLengthAuto";
    public static final String   LAYOUT_FRAME_SIZE_MODE_KEY          = "LWFrameSizeMode";
    // LWFrames data
    public static final String   LAYOUT_FRAMES_KEY                   = "LWFrames";

    // LWContent data
    public static final String   LAYOUT_CONTENT_KEY                  = "LWContent";
    public static final String   LAYOUT_BORDER_TYPE_KEY              = "LWBorderType";
    public static final String   LAYOUT_BORDER_THICKNESS_KEY         = "LWBorderThickness";
    /**
     * Each CONTENT_TYPE_*_KEY string further down is this string plus a suffix, e.g.
     * "LWContentType" + "Image".
     */
    public static final String   LAYOUT_CONTENT_TYPE_KEY             = "LWContentType";
    public static final String   LAYOUT_CONTENT_HEIGHT_KEY           = "LWContentHeight";
    public static final String   LAYOUT_CONTENT_WIDTH_KEY            = "LWContentWidth";
    /**
     * Each CONTENT_ROTATE_*_KEY string further down is this string plus a suffix, e.g.
     * "LWContentRotate" + "90" and "LWContentRotate" + "Degree".
     */
    public static final String   LAYOUT_CONTENT_ROTATE_KEY           = "LWContentRotate";
    public static final String   LAYOUT_CONTENT_ID_KEY               = "LWContentID";
    public static final String   LAYOUT_IMAGE_TYPE_KEY               ="LWImageTypeKey";

    //文字用
    public static final String   LAYOUT_FONT_KEY                     = "LWFont";
    /**
     * The six FONT_SIZE_*_KEY values further down extend this string, e.g. "LWFontSize" +
     * "TinySmall"; FONT_SIZE_KEY is the different string "FontSize".
     */
    public static final String   LAYOUT_FONT_SIZE_KEY                = "LWFontSize";
    public static final String   LAYOUT_FONT_BOLD_KEY                = "LWFontBold";
    public static final String   LAYOUT_FONT_ITALIC_KEY              = "LWFontItalic";
    public static final String   LAYOUT_TEXT_ALIGNMENT_KEY           = "LWTextAlignment";
    
    //画像用
    public static final String   LAYOUT_IMAGE_ALIGNMENT_KEY          = "LWImageAlignment";
    /**
     * BACKGROUND_PATTERN_REVERSE_KEY is this string plus "Reverse".
     */
    public static final String   LAYOUT_BACKGROUND_PATTERN_KEY       = "LWBackgroundPattern";
    /**
     * The three IMAGE_BINARIZATION_MODE_* values at the end extend this string, e.g.
     * "LWBinarizationMode" + "Dither"; the threshold key below does not share this prefix.
     */
    public static final String   LAYOUT_IMAGE_BINARIZATION_KEY       = "LWBinarizationMode";
    public static final String   LAYOUT_IMAGE_THRESHOLD_KEY          = "LWBinarizationThreshold";
    
    //2dbarcode(QRCODE)用
    public static final String   LAYOUT_QRCODE_ENCODE_TYPE_KEY       = "LWQREncodeType";
    public static final String   LAYOUT_QRCODE_QUALITY_TYPE_KEY      = "LWQRCorrectQualityType";
   
    //1dbarcode用
    public static final String   LAYOUT_BARCODE_TYPE_KEY             = "LWBarcodeType";
    public static final String   LAYOUT_BARCODE_CHECK_DIGIT_KEY      = "LWBarcodeCheckDigit";
    public static final String   LAYOUT_BARCODE_SHOW_TEXT_KEY        = "LWBarcodeShowText";
    public static final String   LAYOUT_BARCODE_STRETCH_KEY          = "LWBarcideStretch";
    public static final String   LAYOUT_BARCODE_WIDTH_KEY            = "LWBarcodeWidth";
    public static final String   LAYOUT_BARCODE_RATIO_KEY            = "LWBarcodeRatio";
    
    /**
     * The seven CONTACT_TYPE_*_KEY strings further down extend this one, e.g. "LWContactType" +
     * "Phone".
     */
    public static final String   LAYOUT_CONTACT_TYPE_KEY             = "LWContactType";
	

    /** background pattern : White back */
    public static final String   BACKGROUND_PATTERN_REVERSE_KEY      = "LWBackgroundPatternReverse";

	/**
	 * Both direction values are LAYOUT_DIRECTION_KEY plus a suffix: "LWLayoutDirection" +
	 * "Horizontal" or + "Vertical".
	 */
	public static final String   DIRECTION_HORIZONTAL_KEY            = "LWLayoutDirectionHorizontal";
	public static final String   DIRECTION_VERTICAL_KEY              = "LWLayoutDirectionVertical";
	public static final String   WRITE_VERTICAL_KEY                  = "";
	
	/** margins */
	public static final String   MARGINS_MINIMUM_KEY                 = "LWMarginsMinimum";
	public static final String   MARGINS_STANDARD_KEY                = "LWMarginsStandard";
	
	/** qr code position key */
	public static final String   QR_CODE_POSITION_KEY                = "QRcodePosition";
	/** qr code string key */
	public static final String   QR_CODE_STRING_KEY                  = "QRcodeString";
	
	
	/** common  */
	public static final String   HAVE_IMAGE_KEY                      = "HaveImage";
	public static final String   HAVE_QR_CODE_KEY                    = "HaveQRCode";
	public static final String   IMAGE_KEY                           = "Image";
	
	/**
	 * "Threshold" is a different string from LAYOUT_IMAGE_THRESHOLD_KEY's
	 * "LWBinarizationThreshold".
	 */
	public static final String   THRESHOLD_KEY                         = "Threshold";
	
	/* Printer info */
	public static final String   PRINTER_INFO_SUPPORT_HALF_CUT_KEY    = "SupportHalfCut";
	public static final String   PRINTER_INFO_SUPPORT_LOW_PRINT_KEY   = "SupportLowPrint";
	
	public static final String   PRINTER_INFO_GRAND_PRINTER_KEY        = "GrandPrinter";
	/**
	 * Eight model strings in fixed order, index 0 to 7; any ranking read from this array comes
	 * only from that index.
	 */
	public static final String[] PRINTER_PRIORITY                      = { "LW-C410",
		"LW-PX400",
		"LW-Z710",
		"LW-600P",
		"OK600P",
		"LW-PX800",
		"LW-1000P",
		"OK1000P",
	};
    
	public static final int      SELECT_CONTACT_MAX                  = 20;

	/**
	 * Both are charset names that Charset.forName accepts, and UTF-8 is one that every Java
	 * platform must support.
	 */
	public static final String   CHARSET_NAME_WINDOWS_1252           = "Windows-1252";
	public static final String   CHARSET_NAME_UTF8                   = "UTF-8";
	/**
	 * Three encode values, each LAYOUT_QRCODE_ENCODE_TYPE_KEY plus a suffix.
	 */
	public static final String   QR_ENCODE_TYPE_WINDOWS_1252_KEY     = "LWQREncodeTypeWindows1252";  
	public static final String   QR_ENCODE_TYPE_UTF8_KEY             = "LWQREncodeTypeUTF8";   
	public static final String   QR_ENCODE_TYPE_SHIFT_JIS_KEY        = "LWQREncodeTypeShiftJIS";
	/**
	 * Four correction-level values, each LAYOUT_QRCODE_QUALITY_TYPE_KEY plus a suffix.
	 */
	public static final String   QR_QUALITY_TYPE_HIGH_KEY            = "LWQRCorrectQualityTypeHigh";
	public static final String   QR_QUALITY_TYPE_MIDDLE_KEY          = "LWQRCorrectQualityTypeMiddle";
	public static final String   QR_QUALITY_TYPE_LOW_KEY             = "LWQRCorrectQualityTypeLow";
	public static final String   QR_QUALITY_TYPE_QUALITY_KEY         = "LWQRCorrectQualityTypeQuality";
	/**
	 * Plain keys without the "LW" prefix; "Bold" and "Italic" differ from LAYOUT_FONT_BOLD_KEY and
	 * LAYOUT_FONT_ITALIC_KEY.
	 */
	public static final String   BLANK_LEFT_KEY                      = "BlankLeft";
	public static final String   BOLD_KEY                            = "Bold";
	public static final String   ITALIC_KEY                          = "Italic";
	public static final String   JUSTIFY_KEY                         = "Justify";
	public static final String   TEXT_STRING_KEY                     = "TextString";
	public static final String   FONT_SIZE_KEY                       = "FontSize";
	
	/** フォントサイズ */
	public static final String   FONT_SIZE_LARGE_KEY                 = "LWFontSizeLarge";
	public static final String   FONT_SIZE_MEDIUM_KEY                = "LWFontSizeMedium";
	public static final String   FONT_SIZE_SMALL_KEY                 = "LWFontSizeSmall";
	public static final String   FONT_SIZE_TINY_LARGE_KEY            = "LWFontSizeTinyLarge";
	public static final String   FONT_SIZE_TINY_MEDIUM_KEY           = "LWFontSizeTinyMedium";
	public static final String   FONT_SIZE_TINY_SMALL_KEY            = "LWFontSizeTinySmall";
	
    /** プレビューでテキストのアライメントモード */
	public static final String   TEXT_ALIGNMENT_LEFT_KEY             = "LWTextAlignmentLeft";                
	/**
	 * Left, center and right each extend LAYOUT_TEXT_ALIGNMENT_KEY, e.g. "LWTextAlignment" +
	 * "Center".
	 */
	public static final String   TEXT_ALIGNMENT_CENTER_KEY           = "LWTextAlignmentCenter";
	public static final String   TEXT_ALIGNMENT_RIGHT_KEY            = "LWTextAlignmentRight";
    
	/**  Image */
	public static final String   IMAGE_ALIGNMENT_LEFT_KEY            = "LWImageAlignmentLeft";
	/**
	 * Image alignment adds a fourth value, Frame, to the left, center and right found for text;
	 * each extends LAYOUT_IMAGE_ALIGNMENT_KEY.
	 */
	public static final String   IMAGE_ALIGNMENT_CENTER_KEY          = "LWImageAlignmentCenter";
	public static final String   IMAGE_ALIGNMENT_RIGHT_KEY           = "LWImageAlignmentRight";
	public static final String   IMAGE_ALIGNMENT_FRAME_KEY           = "LWImageAlignmentFrame";

	//1dbarcode用
	public static final String   CMD_C39                             = "C39";  // code39
	/**
	 * Each code is exactly three characters, and CMD_C39 through CMD_EA3 follow the same order as
	 * the ints BARCODE_TYPE_CODE39 (0) through BARCODE_TYPE_EAN_13 (7) below; CMD_QRC comes after
	 * them.
	 */
	public static final String   CMD_C28                             = "C28";  // cod128
	public static final String   CMD_ITF                             = "ITF";  // ITF（interleaved 2 of 5）
	public static final String   CMD_BAR                             = "BAR";  // codebar
	public static final String   CMD_UPA                             = "UPA";  // UPC-A
	public static final String   CMD_UPE                             = "UPE";  // UPC-E
	public static final String   CMD_EA8                             = "EA8";  // EAN8
	public static final String   CMD_EA3                             = "EA3";  // EAN13
	public static final String   CMD_QRC                             = "QRC";  // QR code
	
	/**
	 * These two keys are all upper case, unlike the other keys in this class.
	 */
	public static final String   BARCODE_COMMAND                     = "BARCODECOMMAND";
	public static final String   BARCODE_TEXT                        = "BARCODETEXT";
	public static final String   QR_CODE_SIZE_KEY                    = "LWQRCodeSize";		/** QRCode size */
	/**
	 * Standard and large each extend QR_CODE_SIZE_KEY, e.g. "LWQRCodeSize" + "Large".
	 */
	public static final String   QR_CODE_SIZE_STANDARD_KEY           = "LWQRCodeSizeStandard";
																		
	public static final String   QR_CODE_SIZE_LARGE_KEY              = "LWQRCodeSizeLarge";
	/**
	 * Each width value must be matched exactly: the large one is spelled "LWBarcodewidthLarge"
	 * with a lowercase w, so a case-sensitive startsWith("LWBarcodeWidth") matches the small and
	 * standard values but not that one.
	 */
	public static final String   BARCODE_WIDTH_SMALL_KEY         	 = "LWBarcodeWidthSmall";
	public static final String   BARCODE_WIDTH_STANDARD_KEY          = "LWBarcodeWidthStandard";
	public static final String   BARCODE_WIDTH_LARGE_KEY             = "LWBarcodewidthLarge";
	/**
	 * Three ratio values, each LAYOUT_BARCODE_RATIO_KEY plus Small, Medium or Large.
	 */
	public static final String   BARCODE_RATIO_SMALL_KEY             = "LWBarcodeRatioSmall";
	public static final String   BARCODE_RATIO_MEDIUM_KEY            = "LWBarcodeRatioMedium";
	public static final String   BARCODE_RATIO_LARGE_KEY             = "LWBarcodeRatioLarge";
	/**
	 * Ten type strings, each "LWBarcodeType" plus a suffix; they include JAN and NW7 names besides
	 * the EAN and UPC ones, while only eight int types follow.
	 */
	public static final String   BARCODE_TYPE_CODE_39_KEY            = "LWBarcodeTypeCODE39";
	public static final String   BARCODE_TYPE_CODE_128_KEY           = "LWBarcodeTypeCODE128";
	public static final String   BARCODE_TYPE_ITF_KEY                = "LWBarcodeTypeITF";
	public static final String   BARCODE_TYPE_NW_7_KEY               = "LWBarcodeTypeNW7";
	public static final String   BARCODE_TYPE_UPC_A_KEY              = "LWBarcodeTypeUPCA";
	public static final String   BARCODE_TYPE_UPC_E_KEY              = "LWBarcodeTypeUPCE";
	public static final String   BARCODE_TYPE_EAN_8_KEY              = "LWBarcodeTypeEAN8";
	public static final String   BARCODE_TYPE_EAN_13_KEY             = "LWBarcodeTypeEAN13";
	public static final String   BARCODE_TYPE_JAN_13_KEY             = "LWBarcodeTypeJAN13";
	public static final String   BARCODE_TYPE_JAN_8_KEY              = "LWBarcodeTypeJAN8";
	
	/**
	 * The types run from 0 to 7 with no gaps, in the same order as CMD_C39 to CMD_EA3 above, e.g.
	 * 4 is UPC-A and pairs with "UPA".
	 */
	public static final int      BARCODE_TYPE_CODE39                 = 0;  // Code39
    public static final int      BARCODE_TYPE_CODE128                = 1;  // Code128
    public static final int      BARCODE_TYPE_ITF                    = 2;  // ITF（interleaved 2 of 5
    public static final int      BARCODE_TYPE_CODABAR                = 3;  // Codabar
    public static final int      BARCODE_TYPE_UPC_A                  = 4;  // UPC-A
    public static final int      BARCODE_TYPE_UPC_E                  = 5;  // UPC-E
    public static final int      BARCODE_TYPE_EAN_8                  = 6;  // EAN8
    public static final int      BARCODE_TYPE_EAN_13                 = 7;  // EAN13

	/**  改行モード */
	public static final String   LINE_BREAK_MODE_STRETCH_COMPATIBLE_KEY = "LWLineBreakModeStrech";
	public static final String   LINE_BREAK_MODE_STRETH_KEY          = "LWLineBreakModeStretch";
	public static final String   LINE_BREAK_MODE_REDUCTION_KEY       = "LWLineBreakModeReduction";
	public static final String   LINE_BREAK_MODE_CLIP_KEY            = "LWLineBreakModeClip";
	public static final String   LINE_BREAK_MODE_PARAGRAHP_KEY       = "LWLineBreakModePragraph";

	
    /** 連絡先タイプ */
	public static final String   CONTACT_TYPE_ADDRESS_KEY            = "LWContactTypeAddress";
	public static final String   CONTACT_TYPE_COMPANY_NAME_KEY       = "LWContactTypeCompanyName";
	public static final String   CONTACT_TYPE_NAME_KEY               = "LWContactTypeName";
	public static final String   CONTACT_TYPE_PHONE_KEY              = "LWContactTypePhone";
	public static final String   CONTACT_TYPE_MAIL_KEY               = "LWContactTypeMail";
	public static final String   CONTACT_TYPE_PHOTO_KEY              = "LWContactTypePhoto";
	public static final String   CONTACT_TYPE_URL_KEY                = "LWContactTypeURL";
	
	/**
	 * Contiguous 0 to 6, so a value outside that range matches no contact type.
	 */
	public static final int      CONTACT_TYPE_ADDRESS                = 0;
	public static final int      CONTACT_TYPE_COMPANY_NAME           = 1;
	public static final int      CONTACT_TYPE_NAME                   = 2;
	public static final int      CONTACT_TYPE_PHONE                  = 3;
	public static final int      CONTACT_TYPE_MAIL                   = 4;
	public static final int      CONTACT_TYPE_PHOTO                  = 5;
	public static final int      CONTACT_TYPE_URL                    = 6;
	
	/**　オート設定 */
	public static final String   AUTO_LENGTH_KEY                     = "AutoLength";
	
	/**　コンテンツタイプ */
	public static final String   CONTENT_TYPE_STRING_KEY             = "LWContentTypeString";
	public static final String   CONTENT_TYPE_IMAGE_KEY              = "LWContentTypeImage"; 
	public static final String   CONTENT_TYPE_QRCODE_KEY             = "LWContentTypeQRCode";
	public static final String   CONTENT_TYPE_BARCODE_KEY            = "LWContentTypeBarcode";
	public static final String   CONTENT_TYPE_FRAME_KEY              = "LWContentTypeFrame";

	/**　回転角 */
	public static final String   CONTENT_ROTATE_0_KEY                = "LWContentRotate0";
	public static final String   CONTENT_ROTATE_90_KEY               = "LWContentRotate90";
	public static final String   CONTENT_ROTATE_180_KEY              = "LWContentRotate180";
	public static final String   CONTENT_ROTATE_270_KEY              = "LWContentRotate270";
	public static final String   CONTENT_ROTATE_DEGREE_KEY           = "LWContentRotateDegree";

	/** 線タイプ */
	public static final String   BORDER_TYPE_NONE_KEY                = "LWBorderTypeNone";
	public static final String   BORDER_TYPE_SQUARE_KEY              = "LWBorderTypeSquare";
	public static final String   BORDER_TYPE_ROUND_KEY               = "LWBorderTypeRound";
	public static final String   BORDER_TYPE_TOP_KEY                 = "LWBorderTypeTop";
	public static final String   BORDER_TYPE_BOTTOM_KEY              = "LWBorderTypeBottom";
	public static final String   BORDER_TYPE_LEFT_RIGHT_KEY          = "LWBorderTypeLeftRight";
	public static final String   BORDER_TYPE_TOP_BOTTOM_KEY          = "LWBorderTypeTopBottom";
	public static final String   BORDER_TYPE_LEFT_KEY                = "LWBorderTypeLeft";
	public static final String   BORDER_TYPE_RIGHT_KEY               = "LWBorderTypeRight";

	/** フレームサイズ */
	public static final String   FRAME_SIZE_MODE_MM_KEY              = "LWFrameSizeModeMM";
	public static final String   FRAME_SIZE_MODE_INCH_KEY            = "LWFrameSizeModeInch";
	public static final String   FRAME_SIZE_MODE_PERCENT_KEY         = "LWFrameSizeModePercent";
	
	/** フレーム位置 */
	public static final String   FRAME_LEFT_KEY		 				 =	"Left";
	public static final String   FRAME_RIGHT_KEY					 =	"Right";
	public static final String   FRAME_CENTER_KEY					 =	"Center";
	
    /**
     * 画像の二値化モード
     * */
    public static final String IMAGE_BINARIZATION_MODE_THRESHOLD_KEY  = "LWBinarizationModeThreshold";
    public static final String IMAGE_BINARIZATION_MODE_DITHER_KEY     = "LWBinarizationModeDither";
    public static final String IMAGE_BINARIZATION_MODE_HALFTONE_KEY   = "LWBinarizationModeHalftone";
}
