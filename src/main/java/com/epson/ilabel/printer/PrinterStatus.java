package com.epson.ilabel.printer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * プリンタ状態クラス
 * 
 */
public class PrinterStatus implements Parcelable {

	// Parameter
	private int		deviceError;		// Device error code
	private int		deviceStatus;		// Device status
	private int		tapeKind;			// Tape kind
	private int		tapeWidth;			// Tape Width
	/**
	 * Set only by the boolean constructor and never written to a parcel, so a status rebuilt from
	 * a parcel always reports false.
	 */
	private boolean	isCancelByUser;		// キャンセル理由がErrorかUserかを示す


	/**
	 * Get tape type
	 *
	 * @return tape type
	 *    
	 */
	public int getTapeKind() {
		return tapeKind;
	}
	/**
	 * Get error code
	 *
	 * @return error code
	 *    
	 */
	public int getDeviceError() {
		return deviceError;
	}

	/**
	 * Get tape width
	 *
	 * @return tape width
	 *
	 */
	public int getTapeWidth() {
		return tapeWidth;
	}
	
	/**
	 * Get device status
	 *
	 * @return device status
	 *    
	 */
	public int getDeviceStatus() {
		return deviceStatus;
	}

	/**
	 * Get canceled by user
	 *
	 * @return canceled by user
	 *
	 */
	public boolean isCancelByUser() {
		return isCancelByUser;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(deviceError);
		dest.writeInt(deviceStatus);
		dest.writeInt(tapeWidth);
		// Width is written before kind, unlike the field order. readFromParcel reads in this same
		// order.
		dest.writeInt(tapeKind);
	}

	/**
	 * Parcelableインタフェースの実装。インテントの生成を支援する
	 */
	public static final Parcelable.Creator<PrinterStatus> CREATOR = new Parcelable.Creator<PrinterStatus>()
	{
		public PrinterStatus createFromParcel(Parcel in)
		{
			return new PrinterStatus(in);
		}

		public PrinterStatus[] newArray(int size)
		{
			return new PrinterStatus[size];
		}
	};

	/**
	 * {@link PrinterStatus}に値を読み込む
	 *
	 * Parcelを受け取るコンストラクタで実行される
	 *
	 */
	public void readFromParcel(Parcel src)
	{
		deviceError = src.readInt();
		deviceStatus = src.readInt();
		tapeWidth = src.readInt();
		tapeKind = src.readInt();
		isCancelByUser = false;
	}


	/**
	 * コンストラクタ
	 */
	public PrinterStatus() {
		// 初期値
		deviceError		= 0x00;
		// A new default status starts at 1, with error, kind and width at 0.
		deviceStatus	= 0x01;
		tapeKind		= 0x00;
		tapeWidth		= 0x00;
		isCancelByUser	= false;
	}

	/**
	 * コンストラクタ
	 */
	public PrinterStatus(int error, int status, int kind, int width) {
		// 状態
		deviceError		= error;
		deviceStatus	= status;
		tapeKind		= kind;
		tapeWidth		= width;
		isCancelByUser	= false;
	}

	/**
	 * Androidのインテントのために定義されたコンストラクタ
	 *
	 */
	private PrinterStatus(Parcel in)
	{
		readFromParcel(in);
	}


	// キャンセル理由のみを指定するコンストラクタ
	public PrinterStatus(boolean isCancel) {
		// Only the cancel reason is set. Error, status, kind and width keep Java's default of 0.
		isCancelByUser = isCancel;
	}


}
