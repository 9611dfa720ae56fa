/*
 * Builds a timestamp label from the current or user-chosen date and time, with three on/off radio
 * groups for weekday, date and time. Each radio change and each date edited in
 * TimestampEditFragment (reported through onChangeDateValue) rebuilds the text through the static
 * getTimestampText and shows it in the preview. The same text feeds the tape renderer and the
 * emptiness check. The Done button either hands the text to a callback target or opens
 * HomeFragment with it. The layout switches between stacked and side-by-side on rotation.
 */
package com.epson.ilabel;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.epson.ilabel.common.Utils;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.font.FontInfo;
import com.epson.ilabel.font.FontManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * フラグメント：タイムスタンプ入力画面
 */
public class TimestampFragment extends ContentPrintFragment
	implements TimestampEditFragment.Callback
{
	/**
	 * 入力完了コールバック
	 */
	public interface Callback {
		/**
		 * 入力完了
		 * @param text	入力テキスト
		 */
		void onCompleteTimestampInput(String text);
	}


	/*------------------
	 *  UI コンポーネント
	 *------------------*/

	/** ボディ領域 */
	private LinearLayout mBodyView;

	/** プレビュー領域 */
	private View mPreviewScrollView;

	/** 設定領域 */
	private View mSettingContainer;

	/** プレビューテキスト */
	private TextView mPreviewTextView;

	/** 日付の有無 */
	private RadioGroup mRadioDate;

	/** 曜日の有無 */
	private RadioGroup mRadioDayOfWeek;

	/** 時刻の有無 */
	private RadioGroup mRadioTime;


	/*--------------
	 *  コンテンツ
	 *--------------*/

	/** カレンダー */
	private Calendar mCalendar;

	/** フォントリスト */
	private List<FontInfo> mFontList;


	/*------------
	 *  公開処理
	 *------------*/
	/**
	 * コンストラクター
	 */
	public TimestampFragment() {
		// An empty argument bundle is attached here, so getArguments() returns non-null and
		// callers can put values into it before the fragment is shown.
		Bundle args = new Bundle();
		setArguments(args);
	}


	/**
	 * (override)
	 * ビュー作成
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInatanceState) {
		/***********************
		 *  インタフェースの設定
		 ***********************/
		/** ビュー構成 */
		setContentResourceId(R.layout.fragment_timestamp);
		/** 完了ボタンを表示 */
		setHeaderRightButtonType(FragmentBase.HeaderButtonType.Custom);

		// The content layout and header button type are set before this call, and the returned
		// view is then searched for the timestamp controls.
		View view = super.onCreateView(inflater, container, savedInatanceState);

		/*****************
		 *  UI の取得と設定
		 *****************/

		/* 各 UI */
		mBodyView          = (LinearLayout)view.findViewById(R.id.layout_timestamp_body);
		mPreviewScrollView = view.findViewById(R.id.scroll_preview);
		mSettingContainer  = view.findViewById(R.id.layout_timestamp_setting);
		mPreviewTextView   = (TextView)view.findViewById(R.id.text_preview);
		mRadioDate         = (RadioGroup)view.findViewById(R.id.radio_date);
		mRadioDayOfWeek    = (RadioGroup)view.findViewById(R.id.radio_day_of_week);
		mRadioTime         = (RadioGroup)view.findViewById(R.id.radio_time);
		View textEditValue = view.findViewById(R.id.text_edit_value);

		/************************
		 *  ヘッダーのタイトル設定
		 ************************/
		setTitle(getString(R.string.Quick_Time_Stamp_Dashoboard));

		/********************
		 *  イベントハンドラ
		 ********************/

		/* ラジオボタン */
		RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
			// The three radio groups share one listener, so any switch rebuilds the preview text
			// and refreshes the toolbar button states.
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				updatePreview();
				updateToolbarButtonStates();
			}
		};

		mRadioDate.setOnCheckedChangeListener(listener);
		mRadioDayOfWeek.setOnCheckedChangeListener(listener);
		mRadioTime.setOnCheckedChangeListener(listener);

		/* 日時入力 */
		textEditValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimestampEditFragment fragment;

				fragment = new TimestampEditFragment();
				// The edit screen is seeded with the current calendar and given this fragment's
				// tag as its callback target. mCalendar is assigned later in onCreateView, before
				// any click can happen. Because each onCreateView call resets it to the current
				// time, a recreated view starts from now again.
				fragment.setCalendar(mCalendar);
				fragment.setCallbackTargetTag(getTag());

				// フラグメントを表示
				showFragment(fragment);
			}
		});

		/* 完了ボタン */
		getHeaderRightButton().setText(R.string.Done);

		/*************
		 *  表示の初期化
		 *************/
		/* カレンダー */
		mCalendar = Calendar.getInstance();

		/* プレビュー */
		updatePreview();

		/*************
		 *  コンテンツ
		 *************/
		/* フォントリスト取得 */
		mFontList = FontManager.loadFontList(getActivity());

		/***********************************
		 *  プラットフォーム共通画面設定の適用
		 ***********************************/
		setupControls();

		// The preview was filled once above, which requires mCalendar to be set first.
		return view;
	}

	/**
	 * (override)
	 * 再開
	 */
	@Override
	public void onResume() {
		// Refreshes the preview so a date picked on the edit screen is shown when this screen
		// resumes.
		super.onResume();

		/* 画面の初期化 */
		/* (サブ画面から戻った時にプレビューを更新) */
		updatePreview();
	}

	/**
	 * (override)
	 * 構成変更
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The existing layout params objects are changed in place. In portrait the preview and
		// settings stack at full width with no weight.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mBodyView.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams layoutParams;

			/* プレビュー */
			layoutParams = (LinearLayout.LayoutParams)mPreviewScrollView.getLayoutParams();
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			layoutParams.weight = 0;

			/* 設定 */
			layoutParams = (LinearLayout.LayoutParams)mSettingContainer.getLayoutParams();
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			layoutParams.weight = 0;
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mBodyView.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams layoutParams;

			/* プレビュー */
			layoutParams = (LinearLayout.LayoutParams)mPreviewScrollView.getLayoutParams();
			// Width 0 with weight 1 on both panes splits the landscape row into two equal halves.
			layoutParams.width = 0;
			layoutParams.weight = 1;

			/* 設定 */
			layoutParams = (LinearLayout.LayoutParams)mSettingContainer.getLayoutParams();
			layoutParams.width = 0;
			layoutParams.weight = 1;
		}

		// The orientation-specific layout is applied before the superclass handles the change.
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * プレビュー更新
	 */
	private void updatePreview() {
		/* テキスト取得 */
		String text = getTimestampText();

		/* テキストを設定 */
		mPreviewTextView.setText(text);
	}

	/**
	 * タイムスタンプテキスト取得
	 * @return タイムスタンプテキスト
	 */
	private String getTimestampText() {
		RadioGroup radioGroup;

		/* 日付の有無 */
		radioGroup = mRadioDate;
		// A group counts as on only when its checked id is button_on. No selection (-1) or the off
		// button both count as off.
		boolean isDate = radioGroup.getCheckedRadioButtonId() == R.id.button_on;
		/* 曜日の有無 */
		radioGroup = mRadioDayOfWeek;
		boolean isDayOfWeek = radioGroup.getCheckedRadioButtonId() == R.id.button_on;
		/* 時刻の有無 */
		radioGroup = mRadioTime;
		boolean isTime = radioGroup.getCheckedRadioButtonId() == R.id.button_on;

		// Delegates to the static builder with the activity as context, so the preview, renderer
		// and emptiness check all use the same text.
		String text = getTimestampText(
				getActivity(),
				mCalendar,
				isDate,
				isDayOfWeek,
				isTime);

		return text;
	}

	/**
	 * (override)
	 * タイムスタンプレンダラー：取得
	 * @return レンダラー
	 */
	@Override
	protected TapeRenderer getContentRenderer() {
		/* レンダラーを取得 */
		TapeRenderer renderer = getTimestampRenderer();

		// Each call builds a new renderer at the current tape breadth.
		return renderer;
	}

	/**
	 * タイムスタンプレンダラー：取得
	 * @return レンダラー
	 */
	private TapeRenderer getTimestampRenderer() {
		/* レンダラーを作成 */
		TapeRenderer renderer =
				TapeRenderer.createSingleLayoutTapeRenderer(getActivity(), getTapeBreadthMM());

		/* レンダラーにテキストを設定 */
		String text = getTimestampText();
		((SingleLayoutRenderer)renderer.getFrameRenderer().getContentRenderer()).getTextRenderer().setText(text);

		/* レンダラーの準備 */
		renderer.prepare();

		// The renderer holds the text as it was when this was called, and it has already been
		// prepared.
		return renderer;
	}

	/**
	 * (override)
	 * コンテンツが空であるかどうか
	 * @return true:空、false:空ではない
	 */
	@Override
	boolean isContentEmpty() {
		// The text is empty only when all three options are off, because any other combination
		// returns at least the two padding spaces.
		String text = getTimestampText();
		return TextUtils.isEmpty(text);
	}

	/**
	 * タイムスタンプテキスト取得
	 * @param context
	 * @param calendar
	 * @param isDate
	 * @param isDayOfWeek
	 * @param isTime
	 * @return タイムスタンプテキスト
	 */
	public static String getTimestampText(
			Context context,
			Calendar calendar,
			boolean isDate,
			boolean isDayOfWeek,
			boolean isTime)
	{
		int dayOfWeek;
		String dayName;
		String day;
		String month;
		String year;
		Date dateTime;
		String time;
		char space = ' ';
		String text;

		// 表示項目のビットフラグ (1:曜日、2:日付、4:時刻)
		dayOfWeek = isDayOfWeek ? 1 : 0;
		// One Date snapshot is used for every part, so all the parts describe the same instant.
		dateTime = calendar.getTime();
		// The time part uses Android's locale and 12/24-hour setting, while the other parts use
		// SimpleDateFormat with the default locale.
		time = DateFormat.getTimeFormat(context).format(dateTime);
		// A single formatter is reused by switching patterns: full weekday name, two-digit day,
		// full month name and four-digit year.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE");
		dayName = simpleDateFormat.format(dateTime); // 曜日(月曜日)
		simpleDateFormat.applyPattern("dd");
		day = simpleDateFormat.format(dateTime); // 日(17⽇)
		simpleDateFormat.applyPattern("MMMM");
		month = simpleDateFormat.format(dateTime); // 月(7⽉)
		simpleDateFormat.applyPattern("yyyy");
		year = simpleDateFormat.format(dateTime); // 年(2019年)

		// Builds the flags from bit 1 for weekday, bit 2 for date and bit 4 for time. For example,
		// date and time on with weekday off gives 0|2|4 = 6.
		if (isDate) {
			dayOfWeek |= 2;
		}
		if (isTime) {
			dayOfWeek |= 4;
		}

		// 国ごとに表記を変える(Locale Country対応)
		final String country = Locale.getDefault().getCountry();
		// The default locale's country code picks one of five layouts. Any unlisted country,
		// including an empty code, uses layout 0.
		int dateFormat = 0; // 0-4
		if (country.equals("FR") || country.equals("IT") || country.equals("NL")) {
			dateFormat = 1;
		} else if (country.equals("ES")) {
			dateFormat = 2;
		} else if (country.equals("DE")) {
			dateFormat = 3;
		} else if (country.equals("PT") || country.equals("BR")) {
			dateFormat = 4;
		}

		switch (dateFormat) {
			// Parts are joined with single spaces as weekday, day, month, year, time. Separators
			// are added only when text is already non-empty, so flag 2 alone starts directly with
			// the day.
			case 1: // FR, IT, NL
				text = dayName;
				if ((dayOfWeek & 1) == 0) {text = "";}
				if ((dayOfWeek & 2) != 0) {
					if (text.length() != 0) {text += space;}
					text += day + space; // 17
					text += month + space; // 7月
					text += year; // 2019年
				}
				if ((dayOfWeek & 4) != 0) {
					if (text.length() != 0) {text += space;}
					text += time; // 12:23
				}
				break;
			// Day, month and year are joined with " de ", and the weekday and time are separated
			// by a plain space.
			case 2: // ES
				text = dayName; // 月曜日
				if ((dayOfWeek & 1) == 0) {text = "";}
				if ((dayOfWeek & 2) != 0) {
					if (text.length() != 0) {text += space;}
					text += day + " de "; // 17 de
					text += month + " de "; // ７月 de
					text += year; // 2019年
				}
				if ((dayOfWeek & 4) != 0) {
					if (text.length() != 0) {text += space;}
					text += time; // 12:42
				}
				break;
			// A comma follows the weekday and a period follows the day number.
			case 3: // DE
				text = dayName;
				if ((dayOfWeek & 1) == 0) {text = "";}
				if ((dayOfWeek & 2) != 0) {
					if (text.length() != 0) {text += ", ";}
					text += day + ". "; // 17.
					text += month + space; // 7月
					text += year; // 2019年
				}
				if ((dayOfWeek & 4) != 0) {
					if (text.length() != 0) {text += space;}
					text += time; // 15:25
				}
				break;
			// A comma follows the weekday, and day, month and year are joined with " de ".
			case 4: // PT, BR
				text = dayName; // Segunda-feira
				if ((dayOfWeek & 1) == 0) {text = "";}
				if ((dayOfWeek & 2) != 0) {
					if (text.length() != 0) {text += ", ";}
					text += day + " de "; // 17 de
					text += month + " de "; // Julho de
					text += year;
				}
				if ((dayOfWeek & 4) != 0) {
					if (text.length() != 0) {text += space;}
					text += time; // 15:25
				}
				break;
			// The month comes before the day, followed by a comma and the year. With flags 1|2 the
			// text is the weekday, a comma, then the date.
			case 0: // その他の国
			default:
				text = dayName;
				if ((dayOfWeek & 1) == 0) {text = "";}
				if ((dayOfWeek & 2) != 0) {
					if (text.length() != 0) {text += ", ";}
					text += month + " " + day + ", "; // July 27
					text += year; // 2019年
				}
				if ((dayOfWeek & 4) != 0) {
					if (text.length() != 0) {text += " ";}
					text += time; // 15:25
				}
				break;
		}

		// Any enabled option adds one space on each side of the text. With flags 0 the result is
		// "", which isContentEmpty relies on.
		if (dayOfWeek != 0) {
			text = " " + text + " ";
		} else {
			text = "";
		}

		return text;
	}

	/**
	 * フラグメント表示
	 * @param fragment		表示するフラグメント
	 */
	private void showFragment(Fragment fragment) {
		/* 処理チェック */
		if (fragment == null) { return; }

		/* フラグメント取得 */
		if (getParentFragmentManager().findFragmentByTag(fragment.getClass().getName()) != null) {
			// The class name is used as the tag, so repeated taps while the edit screen is open do
			// not stack a second copy.
			return;
		}

		FragmentTransaction fragmentTransaction;

		/* フラグメントトランザクションを開始 */
		fragmentTransaction = getParentFragmentManager().beginTransaction();
		/* フラグメントを追加 */
		fragmentTransaction.add(
				R.id.view_root_container, fragment, fragment.getClass().getName());
		/* 画面遷移を追加 */
		fragmentTransaction.addToBackStack(null);
		/* トランザクションを解決 */
		fragmentTransaction.commit();
	}

	/**
	 * (override)
	 * 日時変更コールバック
	 * @param calendar カレンダー
	 */
	@Override
	public void onChangeDateValue(Calendar calendar) {
		/* 日時を設定 */
		mCalendar = calendar;
		// Stores the picked calendar, then refreshes the preview and the toolbar buttons as a
		// radio change does.
		updatePreview();
		updateToolbarButtonStates();
	}

	/**
	 * (override)
	 * ヘッダー右ボタンクリック
	 */
	@Override
	protected void onClickHeaderRightButton(Button button) {
		/* コールバックターゲット取得 */
		Fragment callbackTarget = getCallbackTarget();

		/* コールバック対象が指定されている場合 */
		if (callbackTarget instanceof TimestampFragment.Callback) {
			/* 入力完了 */
			TimestampFragment.Callback callback
					= (TimestampFragment.Callback)callbackTarget;
			// When a callback target implements Callback, it receives the text and no home screen
			// is opened.
			callback.onCompleteTimestampInput(getTimestampText());
		}
		else {
			// Otherwise the switch to HomeFragment is posted to the main looper, so it runs after
			// this click handler, including the popBackStack below, has returned.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Fragment fragment;

					/* 表示時のオペレーションを設定 */
					fragment = new HomeFragment();
					// HomeFragment receives the operation name and the timestamp text through its
					// argument bundle.
					fragment.getArguments().putString("HomeOperation", "Timestamp");
					fragment.getArguments().putString("Text", getTimestampText());
					// フラグメントマネージャー取得
					FragmentManager fragmentManager = getParentFragmentManager();

					/* フラグメントトランザクション開始 */
					FragmentTransaction fragmentTransaction =
							fragmentManager.beginTransaction();
					/* フラグメントを差し替え */
					fragmentTransaction.replace(
							R.id.view_root_container, fragment, fragment.getClass().getName());
					/* 画面遷移を追加 */
					fragmentTransaction.addToBackStack(null);
					/* トランザクションを解決 */
					fragmentTransaction.commit();
				}
			});
		}

		/* 日時入力画面を閉じる */
		getParentFragmentManager().popBackStack();
	}

	/**
	 * プラットフォーム固有の画面設定を適用します。
	 */
	private void setupControls() {
		// All three groups get the same on/off ids that getTimestampText compares against.
		final int OnId    = R.id.button_on;
		final int OffId   = R.id.button_off;
		final Context con = getActivity();
		Utils.setupControl(con, mRadioDate, OnId, OffId);
		Utils.setupControl(con, mRadioDayOfWeek, OnId, OffId);
		Utils.setupControl(con, mRadioTime, OnId, OffId);
	}

}
