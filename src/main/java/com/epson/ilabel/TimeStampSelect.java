/*
 * Holds, on the application object, the weekday, date and time selection flags and the finished
 * stamp text.
 */
package com.epson.ilabel;

public class TimeStampSelect {

	private boolean isSelectDate;	// 日付選択状態
	private boolean isSelectWeek;	// 曜日選択状態
	private boolean isSelectTime;	// 時刻選択状態
	/**
	 * Set by TimeStampActivity's done handler to the stamp without its padding spaces; empty until
	 * then.
	 */
	private String strTime = "";		// 作成された日時情報

	public boolean isSelectDate() {
		return isSelectDate;
	}
	public void setSelectDate(boolean isSelectDate) {
		this.isSelectDate = isSelectDate;
	}
	public boolean isSelectWeek() {
		return isSelectWeek;
	}
	public void setSelectWeek(boolean isSelectWeek) {
		this.isSelectWeek = isSelectWeek;
	}
	public boolean isSelectTime() {
		return isSelectTime;
	}
	/**
	 * Sets the flag that isSelectTime returns.
	 */
	public void setSelectAddress( boolean isSelectTime) {
		this.isSelectTime = isSelectTime;
	}
	public String getStrTime() {
		return strTime;
	}
	public void setStrTime(String strTime) {
		this.strTime = strTime;
	}
	
	
}
