/*
 * Pairs a Canvas to draw on with the index of the page being drawn, so both can be handed to
 * page-drawing code in one object. It has no setters, so the values stay as construction or
 * readFromParcel left them. It also implements Parcelable.
 */
package com.epson.ilabel.printer;

import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;

public class PrintDrawParameter implements Parcelable {

	// 内部データ
	private Canvas canvas;
	private int pageIndex;


	/**
	 * get Canvas to draw
	 */
	public Canvas getCanvas() {
		return canvas;
	}

	/**
	 * get page number
	 */
	public int getPageIndex() {
		return pageIndex;
	}


	public int describeContents() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// The Canvas goes through the generic writeValue path rather than a typed write.
		// readFromParcel reads it back with readValue before the int, so keep the
		// Canvas-then-pageIndex order in both methods.
		dest.writeValue(canvas);
		dest.writeInt(pageIndex);
	}

	/**
	 * Parcelableインタフェースの実装。インテントの生成を支援する
	 */
	public static final Parcelable.Creator<PrintDrawParameter> CREATOR = new Parcelable.Creator<PrintDrawParameter>()
	{
		public PrintDrawParameter createFromParcel(Parcel in)
		{
			return new PrintDrawParameter(in);
		}

		public PrintDrawParameter[] newArray(int size)
		{
			return new PrintDrawParameter[size];
		}
	};

	/**
	 * {@link PrintDrawParameter}に値を読み込む
	 *
	 * Parcelを受け取るコンストラクタで実行される
	 *
	 */
	public void readFromParcel(Parcel src)
	{
		canvas = (Canvas)src.readValue(Canvas.class.getClassLoader());
		pageIndex = src.readInt();
	}

	/**
	 * コンストラクタ
	 *
	 * @param canvas 描画先Canvas
	 * @param pageIndex ページ番号
	 */
	public PrintDrawParameter(Canvas canvas, int pageIndex)
	{
		this.canvas = canvas;
		this.pageIndex = pageIndex;
	}

	/**
	 * Androidのインテントのために定義されたコンストラクタ
	 *
	 */
	private PrintDrawParameter(Parcel in)
	{
		readFromParcel(in);
	}
}
