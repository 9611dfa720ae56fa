package com.epson.ilabel.font;

/**
 * フォントの「name」テーブルのレコード
 */
public class NameRecord {

	/**
	 * プラットフォームID
	 */
	public int platformID;

	/**
	 * プラットフォーム指定ID
	 */
	public int platformSpecificID;

	/**
	 * 言語ID
	 */
	public int languageID;

	/**
	 * レコード種別ID
	 */
	public int nameID;

	/**
	 * レコードの値
	 */
	public String value;
}
