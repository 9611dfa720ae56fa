/*
 * Holds three user-facing messages for an aborted print (ticker, title and body text) and carries
 * them between Android components as a Parcelable. The public constructor starts every message as
 * an empty string. CREATOR rebuilds an instance through the private Parcel constructor, which
 * delegates to readFromParcel.
 */
package com.epson.ilabel.printer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Abort パラメータ
 * 
 */
public class PrintAbortParameter implements Parcelable {

	String	tickerMessage;
	public String getTickerMessage() {
		return tickerMessage;
	}

	public void setTickerMessage(String tickerMessage) {
		this.tickerMessage = tickerMessage;
	}

	public String getTitleMessage() {
		return titleMessage;
	}

	public void setTitleMessage(String titleMessage) {
		this.titleMessage = titleMessage;
	}

	public String getTextMessage() {
		return textMessage;
	}

	public void setTextMessage(String textMessage) {
		this.textMessage = textMessage;
	}
	String	titleMessage;
	String	textMessage;



	public int describeContents() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel stores no field names, so the ticker, title, text order here must match
		// readFromParcel exactly.
		dest.writeString(tickerMessage);
		dest.writeString(titleMessage);
		dest.writeString(textMessage);
	}

	/**
	 * Parcelableインタフェースの実装。インテントの生成を支援する
	 */
	public static final Parcelable.Creator<PrintAbortParameter> CREATOR = new Parcelable.Creator<PrintAbortParameter>()
	{
		public PrintAbortParameter createFromParcel(Parcel in)
		{
			return new PrintAbortParameter(in);
		}

		public PrintAbortParameter[] newArray(int size)
		{
			return new PrintAbortParameter[size];
		}
	};

	/**
	 * {@link PrintAbortParameter}に値を読み込む
	 *
	 * Parcelを受け取るコンストラクタで実行される
	 *
	 */
	public void readFromParcel(Parcel src)
	{
		// Reads in the same order that writeToParcel wrote. Swapping two lines would put each
		// message into the wrong field.
		tickerMessage = src.readString();
		titleMessage = src.readString();
		textMessage = src.readString();

	}

	/**
	 * コンストラクタ
	 */
	public PrintAbortParameter() {
		// 初期値
		tickerMessage	= "";
		titleMessage	= "";
		textMessage		= "";
	}

	/**
	 * Androidのインテントのために定義されたコンストラクタ
	 *
	 */
	private PrintAbortParameter(Parcel in)
	{
		readFromParcel(in);
	}
}
