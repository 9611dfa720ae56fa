/*
 * Detects the soft keyboard showing or hiding and notifies a KeyboardListener. On each measure
 * pass it compares the bottom of the window's visible frame with the height this layout is being
 * offered. The first pass only records that bottom; later passes post the check to run after
 * measuring.
 */
package com.epson.ilabel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class DetectableKeyboardEventLayout extends LinearLayout {

	// キーボードリスナ
	public interface KeyboardListener {
		// 表示時にコール
		void onKeyboardShown();

		// 非表示時にコール
		void onKeyboardHidden();
	}

	// キーボードの最小サイズ
	private static final int MIN_KEYBOARD_HEIGHT = 100;
	// リスナ
	private KeyboardListener keyboardListener;
	// 前の状態保持変数
	private Integer mBeforeBottom = null;

	public DetectableKeyboardEventLayout(Context paramContext) {
		super(paramContext);
	}

	public DetectableKeyboardEventLayout(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
	}

	/**
	 * リスナの登録処理です。
	 * @param keyboardListener the keyboardListener to set
	 */
	public void setKeyboardListener(KeyboardListener keyboardListener) {
		this.keyboardListener = keyboardListener;
	}

	@Override
	@SuppressLint({ "NewApi", "DrawAllocation" })
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (keyboardListener != null) {
			final int proposedheight =
					View.MeasureSpec.getSize(heightMeasureSpec);

			final int actualHeight = getHeight();

			// The context must be an Activity, or this cast throws ClassCastException.
			Activity activity = (Activity) getContext();
			final Rect rect = new Rect();

			/*
			getWindowVisibleDisplayFrameを使用することにより表示域の情報を
			取得することができる。getWindowManager().getDefaultDisplay().getHeight()を使用した
			場合、キーボード表示時にも画面全体の値が取得されるので、
			比較することができない。
			 */
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			if(mBeforeBottom == null) {
				mBeforeBottom = rect.bottom;
			}else {
				final int newBottom = rect.bottom;
				// Posting defers the check until the current measure pass is over. It reports only
				// while the proposed height differs from the current height, that is, while the
				// layout is being resized.
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						if(mBeforeBottom ==0) {
							mBeforeBottom = newBottom;
						}else if (proposedheight != actualHeight){
							// For example, a proposed height of 1200 with a visible bottom of 700
							// counts as shown, and a bottom of 1280 counts as hidden.
							if(newBottom < proposedheight ) {
								keyboardListener.onKeyboardShown();
							}else {
								keyboardListener.onKeyboardHidden();
							}
						}
					}
				});
			}
		}
	}

}
