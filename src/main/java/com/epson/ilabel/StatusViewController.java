/*
 * Drives the printer status bar, which holds a printer name, a tape width, a message and a status
 * icon. It keeps the last status map, the printing and discovering flags, a printing error code
 * and a device error code derived from the status. The setters update one of these and then redraw
 * through updatePrinterStatus, which reads the shared LWPrintForApp instance for the device error
 * and tape width. The redraw is skipped entirely while discovering. getStatusSummary turns the
 * stored state into a StatusSummary that picks the icon. setStatusViews must run before any redraw
 * or setPrinterInfo, because those use the view fields it assigns.
 */
package com.epson.ilabel;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.epson.ilabel.common.Utils;
import com.epson.lwprint.sdk.LWPrintForApp;

import java.util.HashMap;
import java.util.Map;

/**
 * プリンターステータス表示バーの表示をコントロールするクラス。
 */
public class StatusViewController
{
    /** ステータス表示バー種別 */
	public enum StatusSummary
	{
	    /** プリンタに接続されていない */
		NotConnected,
		/** プリンタに接続された */
        Idle,
        /** 印刷中 */
		Printing,
		/** 他で使用中 */
		OtherUsing,
		/** その他 */
		Error,
	}
	/** iLabelアプリから印刷中かどうか */
	private boolean mIsPrinting;
	/** 印刷中エラー */
	private int mPrintingErrorStatus;

	/** LWPrintForAppのインスタンス */
	private LWPrintForApp mLwPrint = MainActivity.sharedLWPrint();

	/** ステータス表示バー */
	private View mStatusView;
	/** 表示非表示ボタン */
	private ToggleButton mStatusButton;
	/** プリンター名テキスト */
	private TextView mTextPrinterName;
	/** テープ幅テキスト */
	private TextView mTextTapeWidth;
	/** メッセージテキスト */
	private TextView mTextMessage;
	/** ステータスインジケータアイコン */
	private ImageView mImageStatusIcon;
	/** 前回ステータス */
	private Map<String, Integer> mLastStatus;
	/** プリンター検索中かどうか */
	private boolean mIsDiscovering;
	/** ステータス表示バーが表示されているかどうか */
	private boolean mIsShowing;
	/** 接続状態 */
	private int mDeviceError;

	/**
	 * コンストラクタ。
	 * @param activity MainActivity。
	 */
	public StatusViewController(Context activity)
	{
	}

	/**
	 * ステータス表示バーを設定する。
	 * @param statusView ステータス表示バー。
	 * @param statusButton 表示非表示ボタン。
	 * @param isRecreate 再生成であるかどうか。
	 */
	public void setStatusViews(View statusView, ToggleButton statusButton, boolean isRecreate)
	{
		// On recreation, the texts are read from the old bar before the fields are replaced, so
		// they can be copied onto the new bar.
		String printerName = "";
		String tapeWidth = "";
		String message = "";
		if (isRecreate && mStatusView != null)
		{
			printerName = ((TextView) mStatusView.findViewById(R.id.text_status_printer_name)).getText().toString();
			tapeWidth = ((TextView) mStatusView.findViewById(R.id.text_status_tape_width)).getText().toString();
			message = ((TextView) mStatusView.findViewById(R.id.text_status_message)).getText().toString();
		}

		mStatusView = statusView;
		mStatusButton = statusButton;

		// ステータス表示バー
		if (mStatusView != null)
		{
			// プリンター名テキスト
			mTextPrinterName = (TextView) mStatusView.findViewById(R.id.text_status_printer_name);
			// テープ幅テキスト
			mTextTapeWidth = (TextView) mStatusView.findViewById(R.id.text_status_tape_width);
			// メッセージテキスト
			mTextMessage = (TextView) mStatusView.findViewById(R.id.text_status_message);
			// ステータスインジケータアイコン
			mImageStatusIcon = (ImageView) mStatusView.findViewById(R.id.image_status_icon);
		}

		// Viewの状態復元
		if (isRecreate)
		{
			// This dereferences the text fields, so a recreate call needs a bar, either the new
			// one or one set earlier.
			mTextPrinterName.setText(printerName);
			mTextTapeWidth.setText(tapeWidth);
			mTextMessage.setText(message);

			int imageResId;
			// The icon is not copied; it is recomputed from the stored state.
			StatusSummary stat = getStatusSummary();
			switch (stat)
			{
				case NotConnected:
					imageResId = R.drawable.status_d_no_connect_e;
					break;
				case Idle:
					imageResId = R.drawable.status_d_idl_e;
					break;
				case Printing:
					imageResId = R.drawable.status_d_connect_e;
					break;
				case OtherUsing:
				default:
					imageResId = R.drawable.status_d_connect_error_e;
					break;
			}
			mImageStatusIcon.setImageResource(imageResId);
		}
	}
	/**
	 * レビュー設定画面の場合、エラーを設定する
	 */
	public void setReviewSettings()
	{
		// -1 marks a missing printer when the SDK has no printer information. With a non-empty
		// last status, getStatusSummary then reports Error, because -1 is not 0.
		if(mLwPrint != null && mLwPrint.getPrinterInformation() == null)
		{
        	mDeviceError = -1;
		}
	}
	/**
	 * 接続中のプリンタ情報を設定する。
	 * @param printerInfo プリンター情報。
	 */
	public void setPrinterInfo(Map<String, String> printerInfo)
	{
		// Fetches the shared instance again before storing the new printer information.
		mLwPrint = MainActivity.sharedLWPrint();
		mLwPrint.setPrinterInformation(printerInfo);

		// プリンター名を設定
		String modelName = Utils.getDisplayModelName(mLwPrint.getModelName());
		// An empty display model name leaves the previously shown name unchanged.
		if (!TextUtils.isEmpty(modelName))
		{
			mTextPrinterName.setText(modelName);
		}

		// 検索終了設定
		if (printerInfo != null && printerInfo.size() > 0)
		{
			// Non-empty printer info ends discovery, which also triggers a redraw from the last
			// status.
			setDiscovering(false);
		}
	}

	/**
	 * ステータス表示バーを表示する。
	 * @param animated アニメーションするかどうか
	 */
	public void show(boolean animated)
	{
		if (mStatusView != null)
		{
			// Places the bar one height below its position before showing it, so it slides up into
			// place. A duration of 0 jumps straight there.
			mStatusView.setTranslationY(mStatusView.getHeight());
			mStatusView.setVisibility(View.VISIBLE);

			ObjectAnimator objectAnima = ObjectAnimator.ofFloat(mStatusView, "translationY", mStatusView.getHeight(), 0);
			objectAnima.setInterpolator(new AccelerateDecelerateInterpolator());
			objectAnima.setDuration(animated ? 300 : 0);
			objectAnima.start();

			mIsShowing = true;
		}
	}

	/**
	 * ステータス表示バーを非表示にする。
	 * @param animated アニメーションするかどうか
	 */
	public void hide(boolean animated)
	{
		if (mStatusView != null)
		{
			// Slides the bar down by its height; its visibility stays VISIBLE.
			ObjectAnimator objectAnima = ObjectAnimator.ofFloat(mStatusView, "translationY", 0, mStatusView.getHeight());
			objectAnima.setInterpolator(new AccelerateDecelerateInterpolator());
			objectAnima.setDuration(animated ? 300 : 0);
			objectAnima.start();

			mIsShowing = false;
		}
	}

	/**
	 * ステータス表示バーが表示されているかどうかを取得する。
	 * @return ステータス表示バーが表示されている場合<b>true</b>。そうでない場合<b>false</b>。
	 */
	public boolean isShowing()
	{
		return mIsShowing;
	}

	/**
	 * 前回のプリンターステータスを返す。
	 * @return 前回のプリンターステータス。
	 */
	public Map<String, Integer> getLastStatus()
	{
		// Returns a copy, so callers cannot change the stored map. setLastStatus, by contrast,
		// keeps the passed map itself and does not redraw.
		return mLastStatus != null ? new HashMap<>(mLastStatus) : null;
	}
	/**
	 * 前回のプリンターステータスを設定する。
	 * @param stat 前回のプリンターステータス。
	 */
	public void setLastStatus(Map<String, Integer> stat)
	{
		mLastStatus = stat;
	}

	/**
	 * 印刷開始状態を設定する。
	 */
	public void setPrinting(boolean printing)
	{
		mIsPrinting = printing;

		// Redraws with the stored status so the icon and message reflect the new flag.
		updatePrinterStatus(mLastStatus);
	}

	/**
	 * 検索開始／終了を設定する。
	 */
	public void setDiscovering(boolean discovering)
	{
		mIsDiscovering = discovering;

		updatePrinterStatus(mLastStatus);
	}

	/**
	 * プリンターステータスを設定する。
	 * @param stat プリンターステータス。
	 */
	public void setPrinterStatus(Map<String, Integer> stat)
	{
		updatePrinterStatus(stat);
	}

	/**
	 * 印刷中エラーステータスを設定する。
	 * @param errorStatus エラーステータス。
	 */
	public void setPrintingErrorStatus(int errorStatus)
	{
		mPrintingErrorStatus = errorStatus;

		updatePrinterStatus(mLastStatus);
	}

	/**
	 * プリンターステータス部を更新する。
	 * @param stat プリンターステータス。
	 */
	private void updatePrinterStatus(Map<String, Integer> stat)
	{
		// While discovering, incoming statuses are dropped: neither mLastStatus nor mDeviceError
		// is updated.
		if (mIsDiscovering)
		{
			return;
		}

		// mDeviceError must be set before the tape width, message and summary are computed, since
		// all of them read it. A value of -16 is treated as not connected.
		mDeviceError = mLwPrint.getDeviceErrorFromStatus(stat);
		mLastStatus = stat;

		// テキスト
		String tapeWidthText;
		String message;

		mTextPrinterName.setVisibility(View.VISIBLE);

		// テープ幅(US言語ではインチ系、それ以外はmm系で表示)
		int tapeWidthMM = Utils.getTapeWidthMM(mLwPrint.getTapeWidthFromStatus(stat));
		// The unit is inches for US language and millimetres otherwise.
		String unit = mStatusView.getContext().getString(Utils.isUSLanguage() ? R.string.inch : R.string.milli);
		// 未接続などのステータス異常時は特殊処理
		if (this.mLastStatus!=null && mLastStatus.size()!=0 && mDeviceError != -16)
		{
			// Other-using, or printing error -1000, shows "---". Otherwise, for example, a width
			// of 12 shows "12" plus the mm unit, or the inch-style text from
			// tapeWidthMmToInchStyle under US language.
			if (isOtherUsing() || mPrintingErrorStatus == -1000)
			{
				tapeWidthText = "---"+unit;
			}
			else if (tapeWidthMM > 0)
			{
				tapeWidthText = String.valueOf(tapeWidthMM);
				if (Utils.isUSLanguage()) {
					tapeWidthText = Utils.tapeWidthMmToInchStyle(Math.round(tapeWidthMM));
				}
				tapeWidthText+=unit;
			}
			else if (tapeWidthMM == 0)
			{
				// A width of 0 shows "---". A negative width gives null text.
				tapeWidthText = "---"+unit;
			}
			else
				tapeWidthText = null;
		}
		else
			tapeWidthText = "";
		// A missing or empty status, or device error -16, leaves the tape width blank.
		mTextTapeWidth.setText(tapeWidthText);

		// メッセージ
		message = getMessage(mDeviceError);
		mTextMessage.setText(message);

		// ステータス
		int imageResId;
		// Error and OtherUsing share the same icon through the default branch.
		StatusSummary stat2 = getStatusSummary();
		switch (stat2)
		{
			case NotConnected:
				imageResId = R.drawable.status_d_no_connect_e;
				break;
			case Idle:
				imageResId = R.drawable.status_d_idl_e;
				break;
			case Printing:
				imageResId = R.drawable.status_d_connect_e;
				break;
			case OtherUsing:
			default:
				imageResId = R.drawable.status_d_connect_error_e;
				break;
		}
		mImageStatusIcon.setImageResource(imageResId);
	}

	/**
	 * ステータス表示バー種別を返す。
	 * @return ステータス表示バー種別。
	 */
	public StatusSummary getStatusSummary()
	{
        // The order of checks sets priority: not connected first, then printing, then another
        // user, then the device error.
        if (mLastStatus==null || mLastStatus.size()==0 || mDeviceError == -16)
		{
			return StatusSummary.NotConnected;
		}
		else
		{
			if(mIsPrinting)
				return StatusSummary.Printing;
			
			if(isOtherUsing())
				return StatusSummary.OtherUsing;
			
			if (mDeviceError == 0)
			{
				return StatusSummary.Idle;
			}
			else
			{
				return StatusSummary.Error;
			}
		}
	}

	/**
	 * 接続状態に応じたメッセージを返す。
	 * @param deviceError DeviceError
	 * @return 状態メッセージ。
	 */
	private String getMessage(int deviceError)
	{
		// The busy message is used only when printing or another user holds the printer and the
		// device reports no error. Otherwise the message falls through to the checks below.
		if (mIsPrinting || isOtherUsing())
		{
			if (deviceError == 0)
			{
				return mStatusView.getContext().getString(R.string.The_printer_is_busy_);
			}
		}

		if (mLastStatus==null || mLastStatus.size()==0 || deviceError == -16)
		{
			return mStatusView.getContext().getString(R.string.PrinterError_INTERNAL_00000);
		}

		// All other cases map the device error to a message resource through Utils.
		int messageId = Utils.getMessageId(Utils.StatusKind.Normal, 0, deviceError, false);

		return mStatusView.getContext().getString(messageId);
	}

	/**
	 * プリンターが他で使用中であるかどうか。
	 */
	private boolean isOtherUsing()
	{
		boolean otherUsing = false;
		// st stays 0 when there is no status. get may return null when the "ST" key is absent, and
		// the null check guards against that before unboxing.
		Integer st = 0;
		if(mLastStatus != null)
			st = mLastStatus.get("ST");
		// ST values 1 and 2 count as another user only while this app is not printing itself.
		if (!mIsPrinting && st!=null && (st==2 || st==1))
		{
			otherUsing = true;
		}
		return otherUsing;
	}
}
