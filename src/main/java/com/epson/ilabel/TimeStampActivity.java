/*
 * Lets the user build a weekday, date and time stamp text and either append it to a text item on
 * the current tape or, when opened from the dashboard, replace the tape list with a new tape
 * holding only that text for printing. Three on/off switches and the stored year, month, day, hour
 * and minute fields feed Disp, which renders a locale-dependent string into m_Text with one space
 * on each side; btnDoneOnClick and createNewTapeItem strip those two spaces. Edits come back from
 * EditTimeStampActivity through onActivityResult and survive recreation through the saved-state
 * bundle. In dashboard mode the tape list is cloned in onCreate and restored on Back, because
 * preparing a print replaces the whole list.
 */
package com.epson.ilabel;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.epson.ilabel.printer.PrinterStatus;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.tape.TextItem;
import com.epson.ilabel.tape.util.TapeUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements OnOffButtonCallback so that switch toggles re-render the stamp, and Printable so that
 * the toolbar can ask it to build print and preview data.
 */
public class TimeStampActivity extends BaseActivity
							   implements OnOffButtonCallback,
							   				Printable
{
	/**
	 * Request code passed to startActivityForResult in editTimeStamp and checked again in
	 * onActivityResult.
	 */
	public static final int ACTIVITY_REQUEST_EDITTIMESTAMP = 1;

	TextView m_Text;
	/**
	 * True when the intent extra keyed by the call_dashboard string was set; it selects dashboard
	 * behaviour in the done, back, print preparation and destroy paths.
	 */
	boolean isDash;

	private ToolBar toolbar;
	private OnOffButton onoffDate;
	private OnOffButton onoffWeek;
	private OnOffButton onoffTime;
	private PrinterStatus status;

	/**
	 * Set in onResume when printing was already in progress, so that onWindowFocusChanged closes
	 * the status display instead of onPrintEnd.
	 */
	private boolean isStatusDisplayOnResumePrinting;

	private boolean isDestroySkip;	// 不要にonCreate,onDestroyの処理を行わないようにするフラグ

	private int m_year;	// タイムスタンプの年
	/**
	 * Zero-based, as returned by Calendar.MONTH; Disp adds one before formatting.
	 */
	private int m_month;	// タイムスタンプの月
	private int m_day;	// タイムスタンプの日
	private int m_hour;	// タイムスタンプの時
	private int m_minute;	// タイムスタンプの分

	/**
	 * A fresh tape rebuilt by createNewTapeItem on each print or preview request; its width is the
	 * fallback when the printer reports none.
	 */
	private Tape tmpTape = null;
	/**
	 * Deep copies of the tape list, taken only in dashboard mode and restored on Back; stays null
	 * otherwise.
	 */
	private ArrayList<Tape> backupList = null;
	private int backupPosition = 0;
	/**
	 * Used by onPrintEnd to defer closing the status display by one millisecond.
	 */
	private Handler handler = new Handler();

	/* オーバーライドメソッド　*/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // When the application asks for a finish, the layout is never inflated, and isDestroySkip
        // makes onDestroy skip unregistering from the dashboard.
        if ( m_App.isRequireFinish() )
        {
        	isDestroySkip = true;
        	finish();
        }
        else
        {
        setContentView(R.layout.activity_timestamp);

		// TextViewのインスタンス化
		m_Text = (TextView)findViewById( R.id.text );


		// ツールバーの初期化
		Intent intent = this.getIntent();
		isDash = intent.getBooleanExtra(getString(R.string.call_dashboard), false);
		toolbar = (ToolBar)findViewById(R.id.toolbar );

		if ( !isDash )
		{
			toolbar.setVisibility( View.INVISIBLE );
		}
		else
		{
			// ダッシュボードから呼び出された時は遷移先として自身を登録する
			DushBoardActivity dushBoard = (DushBoardActivity)m_App.getSourceActivity();
			// This registration is undone in onDestroy under the same isDash check.
			dushBoard.setMoveActivity( this );

			// 編集前のバックアップ
			TapeManager tMgr = TapeManager.getInstance();
			ArrayList<Tape> tList = tMgr.getTapeList();

			// テープオブジェクトのバックアップ
			backupList = new ArrayList<Tape>();
			for ( Tape tape : tList )
			{
				// Clones rather than references are kept, because setCurrentTapeItem later removes
				// every tape and Back must put the earlier list back.
				backupList.add( tape.clone() );
			}
			backupPosition = tMgr.getCurrentPosition();
		}

		// ボタン設定
		setButtonOnClickListener();
		// Must run before SetSW, which dereferences the three switch fields assigned here.
		setCallBackSettingButton();
		// オンオフの状態を設定
		SetSW();

		// 現在日時をセットする
		Calendar calendar = Calendar.getInstance();
		// The stamp starts at the current local date and time; Disp reads these fields, so they
		// must be set before it runs.
		m_year = calendar.get( Calendar.YEAR );
		m_month = calendar.get( Calendar.MONTH );
		m_day = calendar.get( Calendar.DAY_OF_MONTH );
		m_hour = calendar.get( Calendar.HOUR_OF_DAY );
		m_minute = calendar.get( Calendar.MINUTE );

		Disp();
	}
}

	@Override
	protected void onResume()
	{
		super.onResume();

		// ステータス取得＆表示処理
		isStatusDisplayOnResumePrinting = false;	// 表示済かの確認フラグを初期化
		if ( m_App.isStatusDisplay() &&
			m_App.getStatusDisplayActivityName().equals( this.getClass().getName() ) )
		{
			// Reopens the status display only if it was showing for this same activity class when
			// state was saved.
			toolbar.btnStatusOnClick( 0 );
		}
		if ( m_App.isPrinting() )
		{
			toolbar.btnStatusOnClick( 1 );
			isStatusDisplayOnResumePrinting = true;	// 表示済かの確認フラグ
		}
	}

	/*************************************************************
	 * BACKキー押下時はダッシュボード呼び出し時のテープ情報を復旧する
	 *************************************************************/
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		boolean ret = false;

		switch ( keyCode )
		{
			case KeyEvent.KEYCODE_BACK:
				// While printing, Back returns false without calling super, so the activity stays
				// open.
				if ( toolbar.isPrinting() == true )
	            {
	            	return ret;
	            }

				//テープオブジェクトリストからテープオブジェクトを復旧
				if ( isDash )
				{
					Tape ctape = TapeManager.getInstance().getCurrentTape();
					// The margin in effect now is copied onto every restored tape, so a margin
					// change made meanwhile is kept.
					int	margin = ( ctape != null ) ?
									ctape.getTapeMarginSetting() : 1;	// default (normal)

					TapeManager tMgr = TapeManager.getInstance();
					if ( backupList != null )
					{
						tMgr.removeAllTape();
						for ( Tape tape : backupList )
						{
							tape.setTapeMarginSetting( margin );
							tMgr.addTapeObject( tape );
						}
						// backupPosition was read from the manager in onCreate together with the
						// list, so it indexes the same order.
						tMgr.setCurrentTape( backupList.get( backupPosition ) );
					}

					finish();
				}
				// Also reached outside dashboard mode, where the default Back handling closes the
				// screen.
				ret = super.onKeyDown( keyCode, event  );
				break;

			default:
				break;
		}
		return ret;
	}

	private void setButtonOnClickListener()
	{
		// 完了ボタン領域のイベントリスナー
		LinearLayout llDone = (LinearLayout)findViewById(R.id.ll_done);
		// The whole done area and the button inside it both lead to btnDoneOnClick.
		llDone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				btnDoneOnClick();
			}
		});

		// 完了ボタンのイベントリスナー
		Button btnDone = (Button)findViewById(R.id.btn_done);
		btnDone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				btnDoneOnClick();
			}
		});
	}

	private void setCallBackSettingButton(){
		// 日付ボタンの作成
		onoffDate = (OnOffButton)(findViewById(R.id.onoffbtn_date));
		// All three switches share id 0; onOnClick and onOffClick ignore the id and simply
		// re-render.
		onoffDate.setCallback( this, 0 );

		// 曜日ボタンの作成
		onoffWeek = (OnOffButton)(findViewById(R.id.onoffbtn_week));
		onoffWeek.setCallback( this, 0 );

		// 時刻ボタンの作成
		onoffTime = (OnOffButton)(findViewById(R.id.onoffbtn_time));
		onoffTime.setCallback( this, 0 );

		// 横画面時のサイズ調整
		Resources resouces = getResources();
		Configuration config = resouces.getConfiguration();
		// In landscape each switch is narrowed to width 60.
		if ( config.orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			onoffDate.setButtonWidth(60);
			onoffWeek.setButtonWidth(60);
			onoffTime.setButtonWidth(60);
		}
	}

	// Doneボタンクリック時処理
	private void btnDoneOnClick()
	{
		// 表示中のタイムスタンプ文字列（前後の空白を除く）
		String strTime = m_Text.getText().toString();
        if ( strTime.length() != 0 )
        {
        	// Removes the single leading and trailing space that Disp wraps around the text, so "
        	// Monday " becomes "Monday"; empty text is left as is.
        	strTime = strTime.substring( 1, strTime.length() - 1);
        }
		TimeStampSelect tm = m_App.getTimeStampSelect();
        // Keeps the stripped stamp on the application object.
        tm.setStrTime( strTime );

		// 最終テープ情報の保持
		Intent intent = new Intent( this, MainActivity.class );
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Tape currentTape = TapeManager.getInstance().getCurrentTape();

		if ( !isDash )
		{
			// プレビューされたタイムスタンプのテキスト
	        TextItem textItem;
	        // Layout type 1 looks up the selected item among the top frame's children; any other
	        // layout uses the item with ID "CTID-1".
	        if ( currentTape.getLayoutType() == 1 )
	        {	// ライン配置の場合は選択したアイテムに紐づくテキストアイテムにセットする
	        	textItem = (TextItem)currentTape.getTapeItemWithID(
	                    currentTape.getSelectedItemID(),
	                    currentTape.getTopFrameItem().getChildItem() );
	        }
			else
			{	// ランダム配置の場合のタイムスタンプは最上部のテキストアイテムにセットする
				textItem = (TextItem)
							currentTape.getTapeItemWithID( "CTID-1" );
			}

			// テキストアイテムが取得出来ていれば選択時に追記されるよう文字列の追加
			if ( textItem != null )
			{
				// Appends the stamp to the item's existing text rather than replacing it.
				textItem.setText( textItem.getText() + strTime );
			}

			setCurrentTapeItem( currentTape );

			// アクティビティ終了
			setResult( RESULT_OK, intent );
			// Returns RESULT_OK with an intent that targets MainActivity with CLEAR_TOP, after the
			// tape at the current position was swapped in.
			finish();
		}
		else
		{
    	 	// プレビュー用データを編集する
    		preparePrint();
    		// メイン画面（ダッシュボード）へ戻る
			startActivity( intent );
		}
	}

	// タイムスタンプ編集画面呼び出し処理
	public void editTimeStamp( View v )
	{
		// アクティビティの起動
		Intent intent = new Intent( this, EditTimeStampActivity.class );

		// The month is passed zero-based; EditTimeStampActivity's result is read back under the
		// same two keys.
		int [] date = { m_year, m_month, m_day };
		intent.putExtra( "DATE_VALUE", date );

		int [] time = { m_hour, m_minute };
		intent.putExtra( "TIME_VALUE", time );

		// アクティビティの開始
		startActivityForResult( intent, ACTIVITY_REQUEST_EDITTIMESTAMP );
	}

	// スイッチの初期値を設定する
	private void SetSW()
	{
		// All three parts start switched on, so a new screen shows weekday, date and time.
		onoffDate.setStateOn( true );
		onoffWeek.setStateOn( true );
		onoffTime.setStateOn( true );
	}

	//******************
	// オンボタンクリック
	//******************
	public void onOnClick( int id, Object value )
	{
		// Every toggle rebuilds the whole string from the current switch states.
		Disp();
	}

	//*******************
	// オフボタンクリック
	//*******************
	public void onOffClick( int id, Object value )
	{
		Disp();
	}


	//*************************
	// 選択状態に応じたタイムスタンプの表示
	//*************************
	public void Disp()
	{
		// Runs the stored fields through Time and Calendar into localized parts, joins the enabled
		// parts in a country style, pads the result with spaces and, in dashboard mode, tells the
		// toolbar whether print data exists.
		String strDate;
		String strWeek;
		String strMonth;
		String strYear;
		String str_time;
		String str = "";
		int set = 0;

		// Filled from an RFC 3339 string of zero-padded fields; a zero-based month index of 11 is
		// written as "12", and parse3339 turns it back into Time's zero-based month.
		Time sTime = new Time(); // 設定値保持用

		// 設定値を表示される要領に構築
		String strTime = String.format("%04d", m_year) + "-" +
			String.format("%02d", m_month + 1) + "-" +
 			String.format("%02d", m_day) + "T" +
 			String.format("%02d", m_hour) + ":" +
 			String.format("%02d", m_minute) + ":" +
 			"00" + "." +
 			"00";

		// 設定値をTimeクラスに変換
		sTime.parse3339( strTime );

		// 時間・日付・曜日・月・年についてのCalendarを取得
		Calendar calendar = Calendar.getInstance();
        calendar.set( sTime.year, sTime.month, sTime.monthDay, sTime.hour,
        				sTime.minute );
        Date date = calendar.getTime();

        // 時間設定値の取得
        DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(
        															this.getApplicationContext() );
        // The time part follows the device's 12/24-hour setting through
        // android.text.format.DateFormat.
        str_time = dateFormat.format( date );

        // 曜日設定値の取得
        SimpleDateFormat sdf = new SimpleDateFormat( "EEEE" );
        // SimpleDateFormat without a locale argument uses the default locale, so weekday and month
        // names follow the device language.
        strWeek = sdf.format( date );

        // 日付設定値の取得
        sdf.applyPattern( "dd" );
        strDate = sdf.format( date );

        // 月設定値の取得
        sdf.applyPattern( "MMMM" );
        strMonth = sdf.format( date );

        // 年設定値の取得
        sdf.applyPattern( "yyyy" );
        strYear = sdf.format(date);

        // 選択されている項目を確認し、設定値を構築
        if ( onoffWeek.isStateOn() )
        {
        	// Bit 1 is weekday, bit 2 date, bit 4 time; for example weekday and time on gives 5,
        	// and date alone gives 2.
        	set |= 1;
        };
        if ( onoffDate.isStateOn() )
        {
        	set |= 2;
        };
        if ( onoffTime.isStateOn() )
        {
        	set |= 4;
        };

        // 端末の地域設定値を取得
        String strCountry = Locale.getDefault().getCountry();

        // 地域を文字列で解析し、フランス・イタリア・オランダ・スペイン・ドイツ
        // ・ポルトガル・ブラジルの場合は国毎の表記方法に従う
        // どの国にも当てはまらない場合は、英語（米国）の表記方法に従う
        final int COUNTRY_DEFAULT = 0x00;
        final int COUNTRY_FRANCE = 0x01;
        final int COUNTRY_SPAIN = 0x02;
        final int COUNTRY_DEUTSCHE = 0x03;
        final int COUNTRY_PORTUGAL = 0x04;

        // Country codes map to four joining styles: "IT" and "NL" share the FR style, "BR" shares
        // PT, and any other code uses the default style.
        int Country = COUNTRY_DEFAULT;
        if ( strCountry.equals( "FR" ) || strCountry.equals( "IT" ) ||
             strCountry.equals( "NL" ) )
        {
        	Country = COUNTRY_FRANCE;
        }
        else if ( strCountry.equals( "ES" ) )
        {
        	Country = COUNTRY_SPAIN;
        }
        else if ( strCountry.equals( "DE" ) )
        {
        	Country = COUNTRY_DEUTSCHE;
        }
        else if ( strCountry.equals( "PT" ) || strCountry.equals( "BR" ) )
        {
        	Country = COUNTRY_PORTUGAL;
        }


        switch ( Country )
        {
        case COUNTRY_FRANCE:
    		// Every style keeps the order weekday, date, time, and adds a separator only when text
    		// already precedes the part.
    		if( ( set & 1) != 0 )
    		{
    			str = strWeek;
    		}
    		if( ( set & 2) != 0 )
    		{
    			if ( str.length() != 0 )
    			{
    				str += " ";
    			}

    			// With all three on: "<weekday> dd <month> yyyy <time>".
    			str += strDate + " " + strMonth + " " + strYear;
    		}
    		if( ( set & 4) != 0 )
    		{
    			if ( str.length() != 0 )
    			{
    				str += " ";
    			}
    			str += str_time;
    		}
        	break;

        case COUNTRY_SPAIN:
    		if( ( set & 1) != 0 )
    		{
    			str = strWeek;
    		}
    		if( ( set & 2) != 0 )
    		{
    			if( str.length() != 0 )
    			{
    			 	str += " ";
    			}
    			// With all three on: "<weekday> dd de <month> de yyyy <time>".
    			str += strDate + " de " + strMonth + " de " + strYear;
    		}
    		if( ( set & 4) != 0 )
    		{
    			if( str.length() != 0 )
    			{
    				str += " ";
    			}
    			str += str_time;
    		}
        	break;

        case COUNTRY_DEUTSCHE:
    		if( ( set & 1) != 0 )
    		{
    			str = strWeek;
    		}
    		if( ( set & 2) != 0 )
    		{
    			if( str.length() != 0 )
    			{
    				// This style puts a comma after the weekday and a dot after the day number.
    				str += ", ";
    			}
    			str += strDate + ". " + strMonth + " " + strYear;
    		}
    		if( ( set & 4) != 0 )
    		{
    			if( str.length() != 0 )
    			{
    				str += " ";
    			}
    			str += str_time;
    		}
        	break;

        case COUNTRY_PORTUGAL:
    		if( ( set & 1) != 0 )
    		{
    			str = strWeek;
    		}
    		if( ( set & 2) != 0 )
    		{
    			if( str.length() != 0 )
    			{
    				str += ", ";
    			}
    			str += strDate + " de " + strMonth + " de " + strYear;
    		}
    		if( ( set & 4) != 0 )
    		{
    			if( str.length() != 0 )
    			{
    				str += " ";
    			}
    			str += str_time;
    		}
        	break;

        default:
    		if( ( set & 1) != 0 )
    		{
    			str = strWeek;
    		}
    		if( ( set & 2) != 0 )
    		{
    			if( str.length() != 0 )
    			{
    				str += ", ";
    			}
    			// Default style: "<weekday>, <month> dd, yyyy <time>"; with only date and time on
    			// it is "<month> dd, yyyy <time>".
    			str += strMonth + " " + strDate + ", " + strYear;
    		}
    		if( ( set & 4) != 0 )
    		{
    			if( str.length() != 0 )
    			{
    				str += " ";
    			}
    			str += str_time;
    		}
        	break;
        }

        // 選択項目の確認
        if ( set == 0 )
        {	// 項目選択なし
        	// With no switch on the text is empty, which existPrintData and the dashboard toolbar
        	// treat as no print data.
        	strDate = "";
        }
        else
        {
    		// These padding spaces are what btnDoneOnClick and createNewTapeItem strip with
    		// substring(1, length - 1).
    		strDate = " " + str + " ";
        }

		// 設定値の表示
		m_Text.setText( strDate );
		m_Text.invalidate();

		// Only the dashboard toolbar is told whether print data exists.
		if(isDash){
			// 印刷データの確認
			if ( strDate.length() == 0 )
			{
				toolbar.changeButtonStatusByPrintDataExist( false );
			}
			else
			{
				toolbar.changeButtonStatusByPrintDataExist( true );
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// 各ボタンの選択状態の保持
		outState.putBoolean( "DATE_BUTTON", onoffDate.isStateOn() );
		outState.putBoolean( "WEEK_BUTTON", onoffWeek.isStateOn() );
		outState.putBoolean( "TIME_BUTTON", onoffTime.isStateOn() );

		// 編集されていたタイムスタンプ状態の保持
		int [] date = { m_year, m_month, m_day };
		outState.putIntArray( "CURRENT_DATE_VAL", date );

		int [] time = { m_hour, m_minute };
		outState.putIntArray( "CURRENT_TIME_VAL", time );


		// Hands the toolbar's print object to the application so that onRestoreInstanceState can
		// reattach it to the recreated activity.
		m_App.setPrint( toolbar.getPrint() );

        // Activity終了してもステータス表示が継続されるようにフラグを保持する
        StatusDisplay popup = (StatusDisplay)this.findViewById( R.id.popup );
        // 印刷開始時はステータス表示なし
        if ( toolbar.isDisplayStatusOnPrintStart() )
        {
        	// When the toolbar reports a status display on print start, no display flag is carried
        	// over; otherwise the popup's current state is kept.
        	m_App.setStatusDisplay( false );
        }
        else
        {
        	m_App.setStatusDisplay( popup.isStatusDisplayed );
        }
        // どのActivityのステータス表示の情報なのか
    	m_App.setStatusDisplayActivityName( this.getClass().getName() );

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// 各ボタンの選択状態の取得
		onoffDate.setStateOn( savedInstanceState.getBoolean( "DATE_BUTTON" ) );
		onoffWeek.setStateOn( savedInstanceState.getBoolean( "WEEK_BUTTON" ) );
		onoffTime.setStateOn( savedInstanceState.getBoolean( "TIME_BUTTON" ) );

		// タイムスタンプの状態の取得
		int[] date = savedInstanceState.getIntArray( "CURRENT_DATE_VAL" );
		// Only a well-formed array overwrites the fields; otherwise the values set in onCreate
		// remain.
		if ( date != null && date.length == 3 )
		{
			m_year = date[0];
			m_month = date[1];
			m_day = date[2];
		}
		int[] time = savedInstanceState.getIntArray( "CURRENT_TIME_VAL" );
		if ( time != null && time.length == 2 )
		{
			m_hour = time[0];
			m_minute = time[1];
		}

		// Re-renders after the switches and fields are restored, since onCreate rendered with the
		// defaults.
		Disp();

		toolbar.setPrint( m_App.getPrint() );
		if ( m_App.getPrint() != null )
		{
			// Points the restored print object at this instance.
			m_App.getPrint().setActivity( this );
		}
	}

	///////////////////// 以下、Printableの実装 for 印刷，プレビュー /////////////////////
	/**
	 * 印刷用プレビュー前に呼び出されるテープオブジェクト作成処理
	 */
	@Override
	public void preparePrint()
	{
		// Must run first: it builds tmpTape, which the width fallback below and the position
		// calculation use.
		createNewTapeItem();

        TapeManager tMgr = TapeManager.getInstance();

		// テープ幅：印刷前に状態確認し、幅の取得をする
        // ステータスが正常に取得できていること
        PrinterStatus status = m_App.getPrinterStatus();
        // Without a printer status the current tape keeps its width.
        if ( status != null )
        {
    		// 取得されたステータス情報よりテープ幅の振り分けを行う
        	int curTapeWidth = Utility.convertTapeWidthDefineToActualTapeWidth(
        											status.getTapeWidth() );
			// 用紙が装着されてない or ステータス取得失敗時
			if ( curTapeWidth <= 0 )
			{
				// A non-positive converted width falls back to the new tape's own width.
				curTapeWidth = tmpTape.getTapeWidthMM();
			}

	        // テープ幅を取得して設定する
	        Tape tape = tMgr.getCurrentTape();
	        tape.setTapeWidthMM( curTapeWidth );
        }

        TapeUtil.calcDisplayPosition( this, tmpTape, 1, m_App );
	}

	/**
	 * 印刷用プレビューを行う処理
	 */
	@Override
	public int preparePreview()
	{
		// Same steps as preparePrint, followed by returning 103 to the caller.
		createNewTapeItem();

        TapeManager tMgr = TapeManager.getInstance();

		// テープ幅：印刷前に状態確認し、幅の取得をする
        // ステータスが正常に取得できていること
        PrinterStatus status = m_App.getPrinterStatus();
        if ( status != null )
        {
    		// 取得されたステータス情報よりテープ幅の振り分けを行う
        	int curTapeWidth = Utility.convertTapeWidthDefineToActualTapeWidth(
        												status.getTapeWidth() );
			// 用紙が装着されてない or ステータス取得失敗時
			if ( curTapeWidth <= 0 )
			{
				curTapeWidth = tmpTape.getTapeWidthMM();
			}

	        // テープ幅を取得して設定する
	        Tape tape = tMgr.getCurrentTape();
	        tape.setTapeWidthMM( curTapeWidth );
        }

        TapeUtil.calcDisplayPosition( this, tmpTape, 1, m_App );

        // printpreview の種類を返却
		return 103;
	}

	/**
	 * タイムスタンプ編集画面から返された日時を反映する
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent )
	{
		super.onActivityResult( requestCode, resultCode, intent );

		// Reads the DATE_VALUE and TIME_VALUE keys that editTimeStamp sent, then re-renders.
		if ( requestCode == ACTIVITY_REQUEST_EDITTIMESTAMP )
		{
			// 編集画面のデータを保持させる
			int [] date = intent.getIntArrayExtra( "DATE_VALUE" );
			if ( date != null && date.length == 3 )
			{
				m_year = date[0];
				m_month = date[1];
				m_day = date[2];
			}
			int [] time = intent.getIntArrayExtra( "TIME_VALUE" );
			if ( time != null && time.length == 2 )
			{
				m_hour = time[0];
				m_minute = time[1];
			}

			// 表示の更新
			Disp();
		}
	}

	private void createNewTapeItem()
	{
		tmpTape = null;

		// 新規テープの作成
		tmpTape = new Tape( 0 );

		// The margin must be read here, before dashboard mode clears the current tape on the next
		// lines.
		int margin = TapeManager.getInstance().getCurrentTape().getTapeMarginSetting();
		tmpTape.setTapeMarginSetting(margin);

		if ( isDash )
		{
			TapeManager tMgr = TapeManager.getInstance();
			// In dashboard mode the current tape stays null unless setCurrentTapeItem below
			// installs tmpTape.
			tMgr.setCurrentTape(null);
		}

		// プレビューが表示されるテキストアイテムを新規テープから検索
		TextItem textItem = (TextItem)tmpTape.getTapeItemWithID(
				"CTID-1" );

		// テキストビューに表示されている文字列を取得
		String strTime = m_Text.getText().toString();
        if ( strTime.length() != 0 && textItem != null )
        {
        	// Strips the two padding spaces, as btnDoneOnClick does, before storing the text on
        	// the new tape.
        	strTime = strTime.substring( 1, strTime.length() - 1);
			// テキストアイテムのテキストを設定
    		textItem.setText( strTime );

			// 設定したテープをマネージャにセットする
			setCurrentTapeItem( tmpTape );
        }
        // テキストが無ければ内容をクリア
        if(isDash && strTime.length() == 0){
        	// In dashboard mode an empty stamp still installs tmpTape, with its text item set to
        	// empty.
        	textItem.setText(strTime);
			setCurrentTapeItem( tmpTape );
        }
	}

	/**
	 * 引数で渡されたテープを、マネージャ内の現在選択されたテープと入れ替える
	 * @param tape
	 */
	private void setCurrentTapeItem( Tape tape )
	{
		TapeManager tMgr = TapeManager.getInstance();

		if ( tMgr != null )
		{
			if ( !isDash )
			{
				// Outside the dashboard only the tape at the current position is swapped.
				tMgr.replaceTape( tape, tMgr.getCurrentPosition() );
				tMgr.setCurrentTape( tape );
			}
			else
			{
				// In dashboard mode the list becomes this single tape at position 0, which is why
				// onCreate keeps a backup.
				tMgr.removeAllTape();
				tMgr.addTapeObject( tape );
				tMgr.setCurrentTape( tape );
				tMgr.setCurrentPosition( 0 );
			}
		}
	}

	@Override
    protected void onDestroy()
    {
		// Set only when onCreate finished early without registering with the dashboard.
		if ( isDestroySkip )
		{
			isDestroySkip = false;
			super.onDestroy();
		}
		else
		{
			// ダッシュボードから呼び出された時は遷移先の登録を解除する
			if ( isDash )
			{
				DushBoardActivity dushBoard = (DushBoardActivity)m_App.getSourceActivity();
				dushBoard.setMoveActivity( null );
			}

			super.onDestroy();

		}
    }
	@Override
	public ToolBar getToolBar()
	{
		return toolbar;
	}

	@Override
	public boolean existPrintData()
	{
		boolean ret = true;
		// Empty exactly when Disp found no switch on, since otherwise the text holds at least the
		// padding spaces.
		if ( m_Text.getText().length() == 0 )
		{
			ret = false;
		}
		return ret;
	}

	@Override
	public void onGetPrinterStatus(PrinterStatus status) {
	}

	@Override
	public void onPrintEnd()
	{
		toolbar.setPrinting( false );

        // 印刷開始時にステータスdisplayを終了していなければ終了させる
        if ( !isStatusDisplayOnResumePrinting )
        {
        	// Closes the status display one millisecond later unless onResume opened it during
        	// printing, in which case onWindowFocusChanged closes it.
        	handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					toolbar.btnStatusOnClick( 2 );
				}
        	}, 1);
        }
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// On gaining focus, closes a status display that onResume opened during printing, then
		// clears the application flag that onSaveInstanceState stored.
		if (hasFocus)
        {
            // 他のActivityのonResume処理の後に呼び出たらステータス表示を終了させる
            if ( isStatusDisplayOnResumePrinting )
            {
            	toolbar.btnStatusOnClick( 2 );
				isStatusDisplayOnResumePrinting = false;
            }

    		// リジューム時に保持されたステータスフラグをfalseにする
            m_App.setStatusDisplay( false );

        }
	}
}
