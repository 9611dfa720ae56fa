/*
 * Horizontal page-position indicator: a blank spacer and a highlight image inside a bar, where the
 * spacer's width pushes the highlight to the current page. The bar is measured in
 * onWindowFocusChanged, once real widths exist, and split into one unit per page.
 * changeNowPosition then sets the spacer to unit times position. setTotalPage must be called
 * before that measurement for the split to use the right count.
 */
package com.epson.ilabel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PositionBar extends LinearLayout {
	
	// インスタンス変数
	private int totalPage;						// 全部で何ページあるか
	private int nowPosition;					// 今見てるのが、何ページ目なのか
	
	private int barAllWidth;					// 位置ばのすべての長さ(px)
	private int unitWidth;						// バーの一つ分の幅(px)
	private int nowBarWidth;							// 現在位置バーの幅(px)、余りを含む
	
	private LinearLayout llPositionBar;		// 進捗バー用のレイアウト
	private ImageView ivNowPosition;			// 現在のところのバーの部分
	private View leftBlank;
	private boolean isOnWindowFocusChangedCalled;
	
	public PositionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		View layout = LayoutInflater.from(context).inflate(R.layout.positionbar, this);
		getViewMember(layout);
		
		// Runs after getViewMember because it colours llPositionBar and ivNowPosition.
		getProperty(attrs);
		isOnWindowFocusChangedCalled = false;
		
	}
	
	private void getProperty(AttributeSet attrs) {
		String attr;
		long lvalue;
		
		attr = attrs.getAttributeValue(null, "color_background");
		if (attr != null) {
			LinearLayout llParent = (LinearLayout)findViewById(R.id.ll_parent);
			// Parsed as a long so eight-digit ARGB hex above 7FFFFFFF does not overflow; the cast
			// keeps the low 32 bits as the colour. A "#" or "0x" prefix makes parseLong throw.
			lvalue = Long.parseLong(attr, 16);
			llParent.setBackgroundColor((int)lvalue);
		}
		
		attr = attrs.getAttributeValue(null, "color_bar");
		if (attr != null) {
			lvalue = Long.parseLong(attr, 16);
			llPositionBar.setBackgroundColor((int)lvalue);
		}
		
		attr = attrs.getAttributeValue(null, "color_position");
		if (attr != null) {
			lvalue = Long.parseLong(attr, 16);
			ivNowPosition.setBackgroundColor((int)lvalue);
		}
	}
	
	private void getViewMember(View view) {
		leftBlank = findViewById(R.id.view_blank);
		ivNowPosition = (ImageView)findViewById(R.id.iv_position);
		llPositionBar = (LinearLayout)findViewById(R.id.ll_positionbar);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Widths are read here rather than in the constructor because views report 0 width before
		// layout.
		if (!isOnWindowFocusChangedCalled) {
			getValue();
			init();
			// Reapplies a position set before measurement, using the freshly computed unit width.
			if (nowPosition != 0) changeNowPosition(nowPosition);
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	private void getValue() {
		barAllWidth = llPositionBar.getWidth();
		
		if (totalPage > 0) {
			// Integer split with the remainder given to the highlight. Example: 100 px over 3
			// pages gives unitWidth 33 and nowBarWidth 34, so page 2 spans 66 to 100.
			unitWidth = barAllWidth / totalPage;
			nowBarWidth = unitWidth + (barAllWidth % totalPage);
		} else {
			// With no page count the highlight fills the whole bar, and division by zero is
			// avoided.
			unitWidth = barAllWidth;
			nowBarWidth = barAllWidth;
		}
	}
	
	/**
	 * 初期化
	 *   現在位置を一番左に
	 */
	private void init() {
		LayoutParams leftBlankParam = (LayoutParams)leftBlank.getLayoutParams();
		LayoutParams nowPositionParam = (LayoutParams)ivNowPosition.getLayoutParams();
		
		leftBlankParam.width = 0;
		nowPositionParam.width = nowBarWidth;
		
		leftBlank.setLayoutParams(leftBlankParam);
		ivNowPosition.setLayoutParams(nowPositionParam);
	}
	
	/**
	 * 現在位置を変更します。
	 */
	public void changeNowPosition(int position) {
		LayoutParams leftBlankParam = (LayoutParams)leftBlank.getLayoutParams();
		LayoutParams nowPositionParam = (LayoutParams)ivNowPosition.getLayoutParams();
		
		// Position is 0-based, and 0 to totalPage-1 keeps the highlight inside the bar. Before
		// measurement unitWidth is 0, so the spacer stays empty until onWindowFocusChanged
		// reapplies nowPosition.
		leftBlankParam.width = unitWidth * position;
		nowPositionParam.width = nowBarWidth;
		
		leftBlank.setLayoutParams(leftBlankParam);
		ivNowPosition.setLayoutParams(nowPositionParam);
		
		nowPosition = position;
	}

	public int getTotalPage() {
		return totalPage;
	}

	/**
	 * 何ページあるかを設定する。
	 */
	public void setTotalPage(int totalPage) {
		// Used only at the next measurement; unit widths are not recomputed here.
		this.totalPage = totalPage;
	}

}
