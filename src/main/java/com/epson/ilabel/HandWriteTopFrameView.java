/*
 * Draws the current tape's top frame through TopFrameDrawer with this view's scale and offsets,
 * and skips it when no tape, frame item or center image is set.
 */
package com.epson.ilabel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TopFrameItem;
import com.epson.ilabel.tape.drawer.TopFrameDrawer;

public class HandWriteTopFrameView extends BaseImageView {
    
    private Tape currentTape = null;
    private BaseActivity activity = null; 
    
    
    public HandWriteTopFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setCurrentTape(Tape currentTape){
        this.currentTape = currentTape;
    }
    
    public void setBaseActivity(BaseActivity activity){
        this.activity = activity;
    }
    
    
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The tape is set from outside; until then only the base class draws.
		if(currentTape == null) return;
		
		// 上部枠情報を取得する
		TopFrameItem topFrameInfo = currentTape.getTopFrameItem();
		
		// 画像が存在しない場合
		if(topFrameInfo == null || topFrameInfo.getCenterImage() == null)
		{
			// 何もしない
			return;
		}
		
		// 上部枠を拡大・縮小・回転して描画する
		boolean isDraw = TopFrameDrawer.drawTopFrame(canvas, currentTape, topFrameInfo, getScale(), getOffsetX(), getOffsetY());
		
		// A false result from the drawer shows the handwriting screen's warning, and only when the
		// attached activity is a HandWriteActivity.
		if(isDraw == false)
		{
	        if (activity != null && activity instanceof HandWriteActivity) {
	            ((HandWriteActivity)activity).showOutErrorWarning();
	        }
		}
		
	}
}
