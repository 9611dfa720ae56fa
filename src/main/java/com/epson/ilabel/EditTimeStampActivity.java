/*
 * Lets the user edit a date and time received as DATE_VALUE (year, zero-based month, day) and
 * TIME_VALUE (hour, minute) int arrays, using platform pickers. The values live in five int fields
 * that the pickers update and that displayDate and displayTime render. They survive recreation
 * through the saved state bundle. The back key returns them in the same array layout with
 * RESULT_OK, and a year of 0 means there is nothing to display.
 */
package com.epson.ilabel;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日時設定時、ステータス設定のタイムスタンプ設定するアクティビティのクラスです。<br>
 */
public class EditTimeStampActivity extends BaseActivity {

	// 日付操作
	private TextView dateText = null;
	// 時間操作
	private TextView timeText = null;

	// 変更中の年
	private int yearValue = 0;
	// 変更中の月
	private int monthValue = 0;
	// 変更中の日
	private int dayValue = 0;
	// 変更中の時
	private int hourValue = 0;
	// 変更中の分
	private int minuteValue = 0;

	// 終了処理スキップフラグ
	private boolean isDestroySkip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edittimestamp);

		// When m_App requires finishing, the activity closes before any view or value is set up.
		if (m_App.isRequireFinish()) {
			isDestroySkip = true;
			finish();
		} else {
			getViewMember();
			getCurrentValue();
			displayDate();
			displayTime();
		}
	}

	/**
	 * キー押下時に呼び出されるメソッドです。<br>
	 * @param keyCode キーコード
	 * @param keyEvent キーイベント
	 * @return イベント消費の結果
	 */
	@Override public boolean onKeyDown( int keyCode, KeyEvent keyEvent ) {

		boolean ret = true;

		switch( keyCode ) {
			// Back always returns RESULT_OK with the current values, even when nothing was
			// changed.
			case KeyEvent.KEYCODE_BACK:
				Intent intent = new Intent();
				int[] dateVal = {this.yearValue, this.monthValue, this.dayValue};
				intent.putExtra("DATE_VALUE", dateVal);
				int[] timeVal = {this.hourValue, this.minuteValue};
				intent.putExtra("TIME_VALUE", timeVal);
				setResult(RESULT_OK, intent);
				finish();
				break;

			default:
				// Other keys are reported as not handled, without calling the superclass.
				ret = false;
				break;
		}

		return ret;
	}

	/**
	 * 日付設定ボタン押下時に呼び出されるメソッドです。<br>
	 * @param v View
	 */
	public void showDatePicker(View v){
		// The picker opens on the current values. The month is zero-based on both sides, so it is
		// stored exactly as the picker reports it.
		DatePickerDialog datePicker = new DatePickerDialog(this,
												new DatePickerDialog.OnDateSetListener() {
													@Override
													public void onDateSet(DatePicker picker, int year, int month,
														int day) {
														yearValue = year;
														monthValue = month;
														dayValue = day;
														displayDate();
													}
												},
												this.yearValue,
												this.monthValue,
												this.dayValue );

		// Outside touches do not close the picker; the listener runs only when the user sets a
		// value.
		datePicker.setCanceledOnTouchOutside(false);
		datePicker.show();

	}

	/**
	 * 時間設定ボタン押下時に呼び出されるメソッドです。<br>
	 * @param v View
	 */
	public void showTimePicker(View v){

		// The final true opens the picker in 24-hour mode, but the label below still follows the
		// device's time format.
		TimePickerDialog timePicker = new TimePickerDialog(this,
												new TimePickerDialog.OnTimeSetListener() {
													@Override
													public void onTimeSet(TimePicker timepicker, int hour, int minute) {
														hourValue = hour;
														minuteValue = minute;
														displayTime();
													}
												},
												this.hourValue,
												this.minuteValue,
												true );

		timePicker.setCanceledOnTouchOutside(false);
		timePicker.show();

	}

	/**
	 * アクティビティ状態保存処理、状態が変わる時（画面回転等）に呼び出されるメソッドです。<br>
	 * @param outState 値保存用の Bundle
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		//設定日付を保存
		int[] dateVal = {this.yearValue, this.monthValue, this.dayValue};
		outState.putIntArray("CURRENT_DATE_VAL", dateVal );

		//設定時刻を保存
		int[] timeVal = {this.hourValue, this.minuteValue};
		outState.putIntArray("CURRENT_TIME_VAL", timeVal );
	}

	/**
	 * アクティビティ状態復元処理、状態が変わった復帰時（画面回転等）に呼び出されるメソッドです。<br>
	 * @param savedInstanceState 値保存用の Bundle
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		//保存してある日時を復元
		int[] dateVal = savedInstanceState.getIntArray("CURRENT_DATE_VAL");
		int[] timeVal = savedInstanceState.getIntArray("CURRENT_TIME_VAL");
		// Restores values in the same array layout as the launch extras, then redraws both labels.
		setCurretTimeValue( dateVal, timeVal );

		//復元後の日時を表示
		displayDate();
		displayTime();
	}


	/**
	 * 操作対象のコントロールを関連付けるメソッドです。<br>
	 */
	private void getViewMember(){

		dateText = (TextView)findViewById(R.id.tv_date);
		timeText = (TextView)findViewById(R.id.tv_time);

	}

	/**
	 * 変更前の設定日時を取得するメソッドです。<br>
	 */
	private void getCurrentValue(){

		Intent intent = this.getIntent();
		if ( null != intent ){
			// Extras missing from the intent give null arrays, which setCurretTimeValue ignores.
			// All values then stay 0, so nothing is displayed.
			int[] dateVal = intent.getIntArrayExtra("DATE_VALUE");
			int[] timeVal = intent.getIntArrayExtra("TIME_VALUE");
			setCurretTimeValue( dateVal, timeVal );
		}

	}

	/**
	 * 日付を画面上に表示するメソッドです。<br>
	 */
	@SuppressLint("SimpleDateFormat")
	private void displayDate(){

		Time sTime = new Time();
		Date date = null;
		java.text.SimpleDateFormat sdf = null;

		String strWeek = null;
		String strDate = null;
		String strMonth = null;
		String strYear = null;

		String strTime = null;

		// Nothing is drawn while the year is 0, that is, before any date has been loaded.
		if ( this.yearValue != 0 ){

			// 時間情報設定
			strTime = String.format("%04d",this.yearValue) + "-"
					+ String.format("%02d",this.monthValue + 1) + "-"
					+ String.format("%02d",this.dayValue) + "T"
					+ String.format("%02d",this.hourValue) + ":"
					+ String.format("%02d",this.minuteValue) +":00.00";
			// The values are first written as an RFC 3339 string with 1 added to the zero-based
			// month, then parsed back into a Time. For example, month 11, hour 9 and minute 5 give
			// "-12-" and "T09:05:00.00".
			sTime.parse3339(strTime);

			Calendar cal = Calendar.getInstance();
			// Only the date part is set, so the Calendar keeps the current time of day; just the
			// weekday and date fields are used.
			cal.set(sTime.year, sTime.month, sTime.monthDay);
			date = cal.getTime();

			// 曜日の取得
			sdf = new SimpleDateFormat("EEEE");
			// Weekday, day, month and year text come from SimpleDateFormat in the default locale,
			// and "dd" zero-pads the day to two digits.
			strWeek = sdf.format(date);
			// 日付の取得
			sdf.applyPattern("dd");
			strDate = sdf.format(date);
			// 月の取得
			sdf.applyPattern("MMMM");
			strMonth = sdf.format(date);
			// 年の取得
			sdf.applyPattern("yyyy");
			strYear = sdf.format(date);


			// 国情報の取得
			final String strCountry = Locale.getDefault().getCountry();
			// 国情報の判定
			String str;
			int Country;
			// The country of the default locale picks the word order. France, Italy and the
			// Netherlands use weekday day month year, Spain and Portugal/Brazil insert "de", and
			// Germany puts a period after the day. Any other country uses weekday, month day,
			// year.
			if ( strCountry.equals("FR") || strCountry.equals("IT") || strCountry.equals("NL")) {
				Country = 1;
			} else if ( strCountry.equals("ES") ) {
				Country = 2;
			} else if ( strCountry.equals("DE") ) {
				Country = 3;
			} else if ( strCountry.equals("PT") || strCountry.equals("BR") ) {
				Country = 4;
			} else {
				Country = 0;
			}

			// 国情報毎の日付出力フォーマットの変換
			switch ( Country ) {
				case 1:{
					String str_format = "%s %s %s %s";
					str = String.format(str_format, strWeek, strDate, strMonth, strYear);
					break;
				}
				case 2:{
					String str_format = "%s %s de %s de %s";
					str = String.format(str_format, strWeek, strDate, strMonth, strYear);
					break;
				}
				case 3:{
					String str_format = "%s, %s. %s %s";
					str = String.format(str_format, strWeek, strDate, strMonth, strYear);
					break;
				}
				case 4:{
					String str_format = "%s, %s de %s de %s";
					str = String.format(str_format, strWeek, strDate, strMonth, strYear);
					break;
				}
				default:{
					String str_format = "%s, %s %s, %s";
					str = String.format(str_format, strWeek, strMonth, strDate, strYear);
					break;
				}
			}
			// 表示
			dateText.setText(str);
		}



	}

	/**
	 * 時刻を画面上に表示するメソッドです。<br>
	 */
	@SuppressLint("SimpleDateFormat")
	private void displayTime(){

		Time sTime = new Time();
		Date date = null;
		java.text.DateFormat sdf = null;

		String strTime = null;

		// With a year of 0, strTime stays null and the label is cleared.
		if ( this.yearValue != 0 ){
			// 時間情報設定
			strTime = String.format("%04d",this.yearValue) + "-"
					+ String.format("%02d",this.monthValue + 1) + "-"
					+ String.format("%02d",this.dayValue) + "T"
					+ String.format("%02d",this.hourValue) + ":"
					+ String.format("%02d",this.minuteValue) +":00.00";
			sTime.parse3339(strTime);

			Calendar cal = Calendar.getInstance();
			// Only hour and minute are applied to a Calendar for the current day, which is enough
			// for a time-only format.
			cal.set(Calendar.HOUR_OF_DAY, sTime.hour);
			cal.set(Calendar.MINUTE, sTime.minute);
			date = cal.getTime();

			// 時刻の取得
			sdf = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
			// 時刻の編集
			strTime = sdf.format(date);
		}
		// 時刻の設定
		timeText.setText(strTime);

	}


	/**
	 * 現在設定されている値を保持します。
	 * @param date 日付情報
	 * @param time 時刻情報
	 */
	private void setCurretTimeValue( int[] date, int[] time ){
		// Arrays that are null or of the wrong length are ignored and the previous values remain.
		// Date and time are checked separately.
		if ( null != date && date.length == 3 ){
			this.yearValue = date[0];
			this.monthValue = date[1];
			this.dayValue = date[2];
		}

		if ( null != time && time.length == 2 ){
			this.hourValue = time[0];
			this.minuteValue = time[1];
		}

	}

	// ライフサイクル

	/**
	 * <p>
	 * 設定が変更された際に呼ばれるメソッドです。
	 * </p>
	 * @param newConfig 変更後の設定
	 */
	@Override
	public void onConfigurationChanged(
			// 変更後の設定
			Configuration newConfig
	) {
		// Only passes the change to the superclass; the fields and labels are kept as they are.
		super.onConfigurationChanged(newConfig);
		// 画面回転時に何もしない。
	}
}
