package com.epson.ilabel.printer;

import android.os.Parcel;
import android.os.Parcelable;

import com.epson.lwprint.sdk.LWPrintProductInformation;

import java.util.HashMap;
import java.util.Map;

/**
 * プリンタ情報パラメータ
 * 
 */
public class PrinterInformation implements Parcelable {

	/**
	 * All printer details live in this one string map, looked up by fixed keys such as "port" and
	 * "Serial Number".
	 */
	private Map<String, String> info;

	/**
	 * コンストラクタ
	 *
	 * @param info {@code Map<String, String> }
	 */
	public PrinterInformation(Map<String, String> info)
	{
		// Keeps the caller's map itself, so later changes on either side are shared.
		this.info = info;
	}

	public PrinterInformation()
	{
		this.info = new HashMap<String, String>();
	}

	/**
	 * Androidのインテントのために定義されたコンストラクタ
	 *
	 */
	private PrinterInformation(Parcel in)
	{
		this.info = new HashMap<String, String>();
		readFromParcel(in);
	}

	/**
	 * プリンタ情報を保持しているMapを取得する
	 *
	 * @return {@code Map<String, String> } プリンタ情報
	 */
	public Map<String, String> GetPrinterMap() {
		return this.info;
	}

	/**
	 * ドメインを取得する
	 *
	 * @return {@code String } ドメイン
	 */
	public String getDomain() {
		return this.info.get("domain");
	}

	/**
	 * ポート番号を取得する
	 *
	 * @return {@code Integer } ポート番号(未設定時は-1)
	 */
	public Integer getPort() {
		String str;
		Integer port;
		// ポート番号の取得
		str = this.info.get("port");
		// A missing or empty value means no port and yields -1. Any other text must parse as a decimal int,
		// or parseInt throws.
		if(str == null || str.isEmpty()){
			// 空の場合は-1(設定されてない)を設定
			port = -1;
		}else{
			port = Integer.parseInt(str);
		}
		return port;
	}

	/**
	 * ホストを取得する
	 *
	 * @return {@code String } ホスト
	 */
	public String getHost() {
		return this.info.get("host");
	}

	/**
	 * プリンタ名を取得する
	 *
	 * @return {@code String } プリンタ名
	 */
	public String getName() {
		return this.info.get("name");
	}

	/**
	 * タイプを取得する
	 *
	 * @return {@code String } タイプ
	 */
	public String getType() {
		return this.info.get("type");
	}

	/**
	 * 製品名を取得する
	 *
	 * @return {@code String } 製品名
	 */
	public String getProduct() {
		return this.info.get("product");
	}

	/**
	 * USBモデル名を取得する
	 *
	 * @return {@code String } USBモデル名
	 */
	public String getUsbmdl() {
		return this.info.get("usbmdl");
	}

	/**
	 * シリアルナンバーを取得する
	 *
	 * @return {@code String } シリアルナンバー
	 */
	public String getSerialNumber() {
		return this.info.get("Serial Number");
	}

	/**
	 * デバイスクラスを取得する
	 *
	 * @return {@code String } デバイスクラス
	 */
	public String getDeviceclass() {
			return this.info.get("Device Class");
	}

	/**
	 * コマンドレベルを取得する
	 *
	 * @return {@code int } コマンドレベル
	 */
	public int getCommandLevel(){
		// Any failure while looking up the product by its USB model, including a non-numeric
		// level, leaves the result at -1.
		int level = -1;
		try{
			String usbmdl = this.getUsbmdl();
			LWPrintProductInformation info = new LWPrintProductInformation();
			Map<?, ?> pinfo = info.getInformation(usbmdl);
			String lv = (String) pinfo.get("Command Level");
			level = Integer.valueOf(lv);
		}catch(Exception e){
			// 取得できない場合は-1のまま
		}
		return level;
	}

	/**
	 * オブジェクトの比較を行う。
	 *
	 * 	the names, the host IP addresses、 the product serial numbers
	 *
	 * @param comparePrinter 比較対象PrinterInformationオブジェクト
	 *
	 * @return {@code Boolean }
	 */
	public Boolean Compare(PrinterInformation comparePrinter)
	{
		// プリンタ名、IPアドレス、シリアルナンバーの比較
		return this.getName().equals(comparePrinter.getName())
			&& this.getHost().equals(comparePrinter.getHost())
			&& this.getSerialNumber().equals(comparePrinter.getSerialNumber());
	}

	/**
	 * スロースピード印刷に対応しているかを取得する
	 *
	 * @return {@code Boolean } 対応している場合true
	 */
	public Boolean isSlowSpeed()
	{
		Boolean slowspeed;
		try{
			String usbmdl = this.getUsbmdl();
			LWPrintProductInformation info = new LWPrintProductInformation();
			Map<?, ?> pinfo = info.getInformation(usbmdl);
			String ss = (String) pinfo.get("LowSpeed");
			// Only the exact string "YES" counts as support. A missing entry or any exception
			// gives false.
			slowspeed = "YES".equals(ss);
		}catch(Exception e){
			slowspeed = false;
		}
		return slowspeed;
	}

	/**
	 * Same lookup as isSlowSpeed, but for the "Halfcut" entry.
	 */
	public Boolean isHalfCut()
	{
		Boolean halfcut;
		try{
			String usbmdl = this.getUsbmdl();
			LWPrintProductInformation info = new LWPrintProductInformation();
			Map<?, ?> pinfo = info.getInformation(usbmdl);
			String hc = (String) pinfo.get("Halfcut");
			halfcut = "YES".equals(hc);
		}catch(Exception e){
			halfcut = false;
		}
		return halfcut;
	}

	/**
	 * {@inheritDoc}
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// Entry count first, then each key followed by its value. readFromParcel relies on this
		// layout.
		dest.writeInt(this.info.size());
		for (String key: this.info.keySet()) {
			dest.writeString(key);
			dest.writeString(this.info.get(key));
		}
	}

	/**
	 * Parcelableインタフェースの実装。インテントの生成を支援する
	 */
	public static final Parcelable.Creator<PrinterInformation> CREATOR = new Parcelable.Creator<PrinterInformation>()
	{
		public PrinterInformation createFromParcel(Parcel in)
		{
			return new PrinterInformation(in);
		}

		public PrinterInformation[] newArray(int size)
		{
			return new PrinterInformation[size];
		}
	};

	/**
	 * {@link PrinterInformation}に値を読み込む
	 *
	 * Parcelを受け取るコンストラクタで実行される
	 *
	 */
	public void readFromParcel(Parcel src)
	{
		int size = src.readInt();
		for (int i = 0; i < size; i++) {
			String key = src.readString();
			String val = src.readString();
			// Entries are added to the existing map without clearing it, so a repeated key keeps
			// its last value.
			this.info.put(key, val);
		}
	}
}
