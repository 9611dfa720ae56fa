/*
 * Holds the name-table strings read from one font file plus that file's path; it is Serializable
 * so FontManager can write it into its cache file.
 */
package com.epson.ilabel.font;

import java.io.Serializable;

/**
 * フォント情報
 */
public class FontInfo implements Serializable, Cloneable {

	/* 以下、OpenTypeフォントの「name」テーブル情報参照 */

	/**
	 * 識別名
	 */
	public String fontName;

	/**
	 * フォントファミリー
	 */
	public String fontFamily;

	/**
	 * サブファミリー
	 */
	public String fontSubfamily;

	/**
	 * 一意識別名
	 */
	public String identifier;

	/**
	 * パス
	 */
	public String path;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
