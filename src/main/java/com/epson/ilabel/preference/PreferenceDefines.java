/*
 * Gathers constants used when storing and reading settings. It holds integer indices for the three
 * preview colour channels, string keys for printer, default, print, sender, colour, margin, cut,
 * speed, binarization and online-service values, and the names of the preferences and cache files.
 */
package com.epson.ilabel.preference;

/********************************************************************************
 *
 *	PreferenceDefines
 *		初期値＆オプション設定関係の情報を保持
 *
 *******************************************************************************/
public class PreferenceDefines {

	// プレビュー画面の背景表示キー
	public	static	final	int		PREVIEW_COLOR_RED_KEY			= 0;
	/**
	 * The three channel keys are the distinct values 0, 1 and 2, so each channel is told apart.
	 */
	public	static	final	int		PREVIEW_COLOR_GREEN_KEY			= 1;
	public	static	final	int		PREVIEW_COLOR_BLUE_KEY			= 2;

	// プリファレンス関係
	public	static	final	String	PREF_PRINTER_TYPE_KEY			= "PrinterType";
	/**
	 * Each key string is the name a value is stored under, so changing a string makes values
	 * stored earlier unreachable.
	 */
	public	static	final	String	PREF_PRINTER_NAME_KEY			= "PrinterName";
	// ・オプション設定 --> 初期値設定画面
	public	static	final	String	PREF_FORM_CATEGORY_KEY			= "FormCategory";
	public	static	final	String	PREF_IMAGE_CATEGORY_KEY			= "ImageCategory";
	public	static	final	String	PREF_LAYOUT_CATEGORY_KEY		= "LayoutCategory";
	// ・オプション設定 --> プリント設定画面
	public	static	final	String	PREF_COPIES_KEY					= "Copies";
	public	static	final	String	PREF_PRINT_DENSITY_KEY			= "PrintDensity";
	// ・オプション設定 --> 送信者情報設定
	public	static	final	String	PREF_CONTACT_NAME_KEY			= "ContactName";
	/**
	 * The stored key is spelled exactly as written here, and readers and writers must use this
	 * constant rather than retyping it.
	 */
	public	static	final	String	PREF_CONTACT_COMPANY_KEY		= "ContactCampany";
	public	static	final	String	PREF_CONTACT_ADDRESS_KEY		= "ContactAddress";
	public	static	final	String	PREF_CONTACT_MAIL_KEY			= "ContactMail";
	public	static	final	String	PREF_CONTACT_PHONE_KEY			= "ContactPhone";
	// ・プレビュー背景色
	public	static	final	String	PREF_RED_KEY					= "Red";
	/**
	 * Numeric colour values and their string forms use separate keys, so one channel can be stored
	 * both ways without one overwriting the other.
	 */
	public	static	final	String	PREF_GREEN_KEY					= "Green";
	public	static	final	String	PREF_BLUE_KEY					= "Blue";
	public	static	final	String	PREF_RED_STRING_KEY				= "RedString";
	public	static	final	String	PREF_GREEN_STRING_KEY			= "GreenString";
	public	static	final	String	PREF_BLUE_STRING_KEY			= "BlueString";
	public	static	final	String	PREF_ALPHA_KEY					= "Alpha";
	// ・余白設定
	public	static	final	String	PREF_TAPE_MARGINS				= "Margin";
	// ・Auto Tape Cut設定
	public	static	final	String	PREF_TAPE_CUT_KEY				= "TapeCut";
	/**
	 * Tape cut and half cut have separate keys, so each is stored and read on its own.
	 */
	public	static	final	String	PREF_HALF_CUT_KEY				= "HalfCut";
	// ・印刷低速化設定
	public	static	final	String	PREF_LOW_PRINT_KEY				= "LowPrint";
	// -- ハンドライティング表示Pref Key
	public	static	final	String	PREF_HANDWRITING_HELP_DISPLAY	= "HandWritingHelpViewDisplay";

	// 二値化設定
	public	static	final	String	PREF_BINARIZATION_KEY			= "Binarization";
	/**
	 * Threshold is stored apart from the binarization key, so the two are read and written
	 * separately.
	 */
	public	static	final	String	PREF_THRESHOLD_KEY				= "Threshold";

	// オンラインサービス
	public	static	final	String	PREF_CATALOG_UPATE_LANG			= "CatalogUpdateLang";
	/**
	 * Catalog and layout each get a parallel set of language, completion, date and time keys, so
	 * their updates are tracked separately.
	 */
	public	static	final	String	PREF_CATALOG_UPATE_COMPLETE		= "CatalogUpdateComplete";
	public	static	final	String	PREF_CATALOG_UPATE_DATE			= "CatalogUpdateDate";
	public	static	final	String	PREF_CATALOG_UPATE_TIME			= "CatalogUpdateTime";
	public	static	final	String	PREF_LAYOUT_UPATE_LANG			= "LayoutUpdateLang";
	public	static	final	String	PREF_LAYOUT_UPATE_COMPLETE		= "LayoutUpdateComplete";
	public	static	final	String	PREF_LAYOUT_UPATE_DATE			= "LayoutUpdateDate";
	public	static	final	String	PREF_LAYOUT_UPATE_TIME			= "LayoutUpdateTime";
	public	static	final	String	PREF_CATALOG_COPY_ASSET			= "CatalogCopyAsset";
	/**
	 * Paired with the catalog key above, so copying catalog and layout assets is recorded
	 * separately.
	 */
	public	static	final	String	PREF_LAYOUT_COPY_ASSET			= "LayoutCopyAsset";
    public	static	final	String	PREF_CATALOG_INITIALIZED		= "CatalogInitialized";
    /**
     * Every key must stay unique, since two constants with the same string would share one stored
     * value.
     */
    public	static	final	String	PREF_LAYOUT_INITIALIZED			= "LayoutInitialized";

	public	static	final	String	PREFERENCES_FILE_NAME			= "Preference.xml";
	public	static	final	String	CACHE_FILE_NAME  				= "cache.le1";
}
