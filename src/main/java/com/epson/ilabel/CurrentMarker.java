/*
 * Holds a status record of three flags (initialized, asset copy done, data complete) plus a date,
 * time and language string, with a getter and setter for each.
 */
package com.epson.ilabel;

public class CurrentMarker {
	
	// イニシャライズ済みチェック
	private boolean mInitialized;
	// アセットコピー済みチェック
	private boolean mAssetCopy;
	// データ整合チェック
	private boolean mComplete;
	// 確認日付
	private String mDate;
	// 確認時刻
	private String mTime;
	// 確認言語
	private String mLanguage;
	
	/**
	 * By default the record is not initialized, assets are not copied, complete is true, and date,
	 * time and language hold fixed placeholder text.
	 */
	public CurrentMarker(){
		// コンストラクタ
		mInitialized = false;
		mAssetCopy = false;
		mComplete = true;
		mDate = new String("2014/01/01");
		mTime = new String("00:00:00");
		mLanguage = new String("None");
	}

	public CurrentMarker( boolean init, boolean asset, boolean compl, String date, String time, String lang ){
		// コンストラクタ(引数指定)
		mInitialized = init;
		mAssetCopy = asset;
		mComplete = compl;
		// Each string is copied with new String, so a null argument here or in the setters throws
		// NullPointerException.
		mDate = new String(date);
		mTime = new String(time);
		mLanguage = new String(lang);
	}

	public boolean isInitailized(){
		return mInitialized;
	}
	
	public void setInitialized( boolean init ){
		mInitialized = init;
	}
	
	public boolean isAssetCopy(){
		return mAssetCopy;
	}

	public void setAssetCopy( boolean asset ){
		mAssetCopy = asset;
	}
	
	public boolean isComplete(){
		return mComplete;
	}
	
	public void setComplete( boolean compl ){
		mComplete = compl;
	}

	public String getDate(){
		return mDate;
	}
	
	public void setDate( String date ){
		mDate = new String( date );
	}

	public String getTime(){
		return mTime;
	}
	
	public void setTime( String time ){
		mTime = new String( time );
	}
	
	public String getLanguage(){
		return mLanguage;
	}
	
	public void setLanguage( String lang ){
		mLanguage = new String( lang );
	}
}
