/*
 * Collects the settings for one print job: copies, full cut, half cut, slow speed, print density,
 * total page count and tape width. Copies and density are range-checked in their setters, which
 * throw PrintParameterException. The other setters store any value. The object travels between
 * components as a Parcelable, with each boolean flattened to a single byte.
 */
package com.epson.ilabel.printer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 
 * 印刷パラメータ
 * 
 */
public class PrintParameter implements Parcelable {

	// Parameter
	// プロパティ
	int copies			;	// 印刷枚数

	boolean tapecut		;	// true ：カット有、false：カット無
	boolean harfcut		;	// true ：ハーフカット有、false：ハーフカット無
	boolean speedslow	;	// true  : スロースピード有、false：スロースピード無

	int density			;	// 印刷濃度  -5〜5

	int totalpages		;	// 印刷するページの合計
	int tapeWidth		;	// テープ幅の指定

	/**
	 * get copies
	 */
	public int getCopies() {
		return copies;
	}

	/**
	 * set copies
	 */
	public void setCopies(int copies) throws PrintParameterException {
		// Accepts 1 to 99 inclusive. For example, 0 or 100 throws and leaves the previous value in
		// place.
		if(copies < 1 || copies > 99){
			throw new PrintParameterException("Please appoint the copy number with 99 from 1.");
		}
		this.copies = copies;
	}

	/**
	 * get tapecut
	 */
	public boolean isTapecut() {
		return tapecut;
	}

	/**
	 * set tapecut
	 */
	public void setTapecut(boolean tapecut) {
		this.tapecut = tapecut;
	}

	/**
	 * get harfcut
	 */
	public boolean isHarfcut() {
		return harfcut;
	}

	/**
	 * set harfcut
	 */
	public void setHarfcut(boolean harfcut) {
		this.harfcut = harfcut;
	}

	/**
	 * get speed slow
	 */
	public boolean isSpeedSlow() {
		return speedslow;
	}

	/**
	 * set speed slow
	 */
	public void setSpeedSlow(boolean speedslow) {
		this.speedslow = speedslow;
	}

	/**
	 * get density
	 */
	public int getDensity() {
		return density;
	}

	/**
	 * set density
	 */
	public void setDensity(int density) throws PrintParameterException {
		// Accepts -5 to 5 inclusive. For example, -6 or 6 throws and the stored density is
		// unchanged.
		if(density < -5 || density > 5){
			throw new PrintParameterException("Please appoint the density in the range of +5 from -5.");
		}
		this.density = density;
	}

	/**
	 * get totalpages
	 */
	public int getTotalpages() {
		return totalpages;
	}

	/**
	 * set totalpages
	 */
	public void setTotalpages(int totalpages) {
		// No check is made here, so zero or negative totals are stored as given.
		this.totalpages = totalpages;
	}

	/**
	 * get tape width
	 */
	public int getTapeWidth() {
		return tapeWidth;
	}

	/**
	 * set tape width
	 */
	public void setTapeWidth(int tapeWidth) {
		this.tapeWidth = tapeWidth;
	}


	public int describeContents() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(copies);
		// Each boolean becomes one byte, 1 for true and 0 for false. readFromParcel treats only
		// byte 1 as true.
		dest.writeByte((byte) (tapecut ? 1 : 0));
		dest.writeByte((byte) (harfcut ? 1 : 0));
		dest.writeByte((byte) ((speedslow) ? 1 : 0));
		dest.writeInt(density);
		dest.writeInt(totalpages);
		dest.writeInt(tapeWidth);

	}

	/**
	 * Parcelableインタフェースの実装。インテントの生成を支援する
	 */
	public static final Parcelable.Creator<PrintParameter> CREATOR = new Parcelable.Creator<PrintParameter>()
	{
		public PrintParameter createFromParcel(Parcel in)
		{
			return new PrintParameter(in);
		}

		public PrintParameter[] newArray(int size)
		{
			return new PrintParameter[size];
		}
	};

	/**
	 * {@link PrintParameter}に値を読み込む
	 *
	 * Parcelを受け取るコンストラクタで実行される
	 *
	 */
	public void readFromParcel(Parcel src)
	{
		// Values read from a Parcel go straight into the fields and skip the range checks in
		// setCopies and setDensity.
		copies = src.readInt();
		tapecut = src.readByte() == 1;
		harfcut = src.readByte() == 1;
		speedslow = src.readByte() == 1;
		density = src.readInt();
		totalpages = src.readInt();
		tapeWidth = src.readInt();

	}

	/**
	 * コンストラクタ
	 */
	public PrintParameter() {
		// 初期値
		copies		= 1;
		tapecut		= true;
		harfcut		= true;
		speedslow	= false;
		// Density 0 is the midpoint of the -5 to 5 range that setDensity accepts.
		density		= 0;
		totalpages	= 1;
		tapeWidth	= 0;
	}

	/**
	 * Androidのインテントのために定義されたコンストラクタ
	 *
	 */
	private PrintParameter(Parcel in)
	{
		readFromParcel(in);
	}
}
