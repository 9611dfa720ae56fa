/*
 * Describes one page by its index together with its width and margin in pixels, and implements
 * Parcelable so it can be passed in an Intent. The index is fixed by the constructor. Width and
 * margin start at 0 and are filled in afterwards through their setters.
 */
package com.epson.ilabel.printer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ページ指定パラメータ
 * 
 */
public class PrintPageParameter implements Parcelable {

	// 内部データ
	private int pageIndex;
	private int pageWidth;
	private int pageMargin;


	/**
	 * get page number
	 */
	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * get pageWidth (unit:pixel)
	 */
	public int getPageWidth() {
		return pageWidth;
	}

	/**
	 * get pageMargin (unit:pixel)
	 */
	public int getPageMargin() {
		return pageMargin;
	}

	/**
	 * set pageWidth (unit:pixel)
	 */
	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
	}

	/**
	 * set pageMargin (unit:pixel)
	 */
	public void setPageMargin(int pageMargin) {
		this.pageMargin = pageMargin;
	}


	public int describeContents() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// Written as three ints in index, width, margin order, and readFromParcel reads them in
		// the same order. Adding a field means appending it in both methods.
		dest.writeInt(pageIndex);
		dest.writeInt(pageWidth);
		dest.writeInt(pageMargin);
	}

	/**
	 * Parcelableインタフェースの実装。インテントの生成を支援する
	 */
	public static final Parcelable.Creator<PrintPageParameter> CREATOR = new Parcelable.Creator<PrintPageParameter>()
	{
		public PrintPageParameter createFromParcel(Parcel in)
		{
			return new PrintPageParameter(in);
		}

		public PrintPageParameter[] newArray(int size)
		{
			return new PrintPageParameter[size];
		}
	};

	/**
	 * {@link PrintPageParameter}に値を読み込む
	 *
	 * Parcelを受け取るコンストラクタで実行される
	 *
	 */
	public void readFromParcel(Parcel src)
	{
		pageIndex = src.readInt();
		pageWidth = src.readInt();
		pageMargin = src.readInt();
	}

	/**
	 * コンストラクタ
	 *
	 * @param pageIndex ページ番号
	 */
	public PrintPageParameter(int pageIndex)
	{
		this.pageIndex = pageIndex;

		// Width and margin stay 0 until setPageWidth and setPageMargin are called. A reader that
		// sees 0 cannot tell an explicit 0 from a value that was never set.
		this.pageWidth = 0;
		this.pageMargin = 0;
	}

	/**
	 * Androidのインテントのために定義されたコンストラクタ
	 *
	 */
	private PrintPageParameter(Parcel in)
	{
		readFromParcel(in);
	}
}
