/*
 * ImageView that shows one tape segment. setTapeHeight converts millimetres to pixels and replaces
 * the layout params, keeping the current width, then redraws; tapeWidth is only stored and
 * returned.
 */
package com.epson.ilabel.tapeview;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.epson.ilabel.tapeview.util.TextUtil;

/**
 * テープ表示用のViewです
 */
public class TapeView extends ImageView {
	
	//サイズ変更に使うためのtextUtilのインスタンス
	private TextUtil util;
	
	//テープの幅
	private int tapeWidth;

	/**
	 * コンストラクタ
	 * @param context 画面コンテキスト
	 */
	public TapeView(Context context) {
		super(context);
		util = new TextUtil(context.getResources().getDisplayMetrics());
	}
	
	/**
	 * テープの高さをセットし現在のテープの幅を維持して再描画をします
	 * @param mm テープのmm単位での高さ
	 */
	public void setTapeHeight(int mm){
		//ピクセルに変換
		int height = util.mmTopx(mm);
		//テープの幅を維持するため現在の幅を取得
		int width = getWidth();
		// Before layout getWidth() returns 0, so the width from the layout params is reused, or
		// WRAP_CONTENT if there are no params.
		if (width == 0) {
			//レイアウト前は設定済みの幅を使用
			ViewGroup.LayoutParams lp = getLayoutParams();
			width = (lp != null) ? lp.width : LinearLayout.LayoutParams.WRAP_CONTENT;
		}
		//定義を変更
		setLayoutParams(new LinearLayout.LayoutParams(width, height));
		//再描画
		invalidate();
	}

	public int getTapeWidth() {
		return tapeWidth;
	}

	public void setTapeWidth(int tapeWidth) {
		this.tapeWidth = tapeWidth;
	}

}
