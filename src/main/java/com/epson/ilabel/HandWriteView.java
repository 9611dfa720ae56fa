/*
 * Records and replays freehand strokes over a tape image. Each stroke is a HandWriteDrawSetting in
 * tape units; strokes already stored on the tape come in through setCurrentTapeInfo, and strokes
 * drawn now go into a second list where pathIndex marks the last visible one, which gives undo and
 * redo. A stroke is built by createPoints, then addPoint for each touch and setDrawInfo for its
 * style. Every onDraw clears an overlay bitmap and redraws all strokes, clipped to the rect from
 * HandWriteTapeView and kept off the QR code areas and the four tape margins.
 */
package com.epson.ilabel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.epson.ilabel.tape.HandWriteItem;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.util.TapeUtil;

import java.util.ArrayList;

/*
 * 
 *       MarginRect : マージン部分の領域
 *        
 * (OffsetX,OffsetY)                                                      (TapeLength,OffsetY)
 *                    lMarginRect tMarginRect               rMarginRect
 *               0  0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0  
 *               -  0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 -
 *               -  0    0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 - 
 *               -  0    0                                 0 0 0 - 
 * lMarginRect   -  0    0        @mDrawRect               @Path 0 0 0 0 0 0 - rMarginRect   
 *               -  0    0                                           - 
 *               -  0    0                                           - 
 *               -  0    0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 - 
 *               -  0    0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 - 
 *               -  0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 - 
 *               0  0 0 0 0 0 0          bMarginRect            0 0 0 0 
 * (OffsetX,ImageHeight)                                 (TapeLength,ImageHeight) 
 *  
 *  #lMarginRect ＋ tMarginRect ＋ rMarginRect ＋ bMarginRect ＝ マージン領域 
 *  
 *  
 *          
 */
public class HandWriteView extends BaseImageView {
        
    private Paint paint;
    
    /**
     * Undo may step back only while pathIndex stays at or above the list size minus this count, so
     * at most five strokes can be undone.
     */
    private final int    MAX_HISTORY_COUNT = 5;     // Undo/Redo Max count
    private Tape currentTape = null;
    /**
     * Index in mInfo of the last stroke shown; -1 means none, and strokes after it are kept for
     * redo.
     */
    private int pathIndex = -1;
    private ArrayList<HandWriteDrawSetting> mInfo = null;
    /**
     * The same list object the tape's HandWriteItem holds, so clearing or appending here changes
     * the tape's saved strokes.
     */
    private ArrayList<HandWriteDrawSetting> mDoneInfo = null;
    private Tape mBackupTape = null;
    /**
     * ArrayList.clone copies the list but not its elements, so the backup shares stroke objects
     * with mDoneInfo.
     */
    private ArrayList<HandWriteDrawSetting> mBackupDoneInfo = null;
    
    // マスクQRコードリスト
    private ArrayList<RectF> mQRCodeList = null;
    
    
	private Rect lMarginRect;
	private Rect tMarginRect;
	private Rect rMarginRect;
	private Rect bMarginRect;
	
    // 画像領域のRect位置情報
    private Rect mDrawRect = null;
	
    // マージンを除いたテープ長
    private int currentTapeLengthExceptMargin = 0;
    
	private Rect mMaskRect = null;
	private Paint mFillPaint = null;
	
	private Context context = null;
	
    public HandWriteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setFocusable(true);
        mInfo = new ArrayList<HandWriteDrawSetting>();

        initialize();
    }
    
    public void setCurrentTapeInfo(Tape currentTape) {
		// Must run before any draw or point input, since those read currentTape and mDoneInfo
		// without a null check.
		this.currentTape = currentTape;
		
        // Example: a length of 300 with a side margin of 20 gives 260.
        currentTapeLengthExceptMargin = (int)(currentTape.getTapeLength() - currentTape.getTapeWMargin()*2);
        
        HandWriteItem handwrite = currentTape.getHandWriteItem();
		
        mDoneInfo = handwrite.getHandWritePathInfo();
        
        mBackupTape = (Tape)currentTape.clone();
        
        
        mBackupDoneInfo = (ArrayList<HandWriteDrawSetting>)mDoneInfo.clone();

	}   
    public void setCurrentTape(Tape currentTape) {
		this.currentTape = currentTape;
	}   
    

	public void setDrawInfo(int color, int lineSize, String colorStr) {
		// Styles the stroke at pathIndex, so createPoints must have been called first or the
		// lookup throws.
		mInfo.get(pathIndex).setColor(color);
		mInfo.get(pathIndex).setLineWidth(lineSize);
		mInfo.get(pathIndex).setColorStr(colorStr);
	}
    
    public void addPoint(float x, float y) {
    	
    	// Turns a view point into tape units by dividing by the scale and then removing the side
    	// margin and half the top margin; example: x 130 at scale 2 with a margin of 20 gives 45.
    	// drawPathInfo adds these back.
    	x /= this.getScale();
    	y /= this.getScale();
    	
    	// テープ幅マージンを補正する
    	x -= currentTape.getTapeWMargin();
    	// 高さマージン分の補正
    	y -= currentTape.getTapeHMargin()/2f;
    	
		mInfo.get(pathIndex).setPoints(new PointF(x, y));

	}
 

    /**
     * Empty and without a super call, so the base class's size handling is skipped; the offsets
     * are pushed in by HandWriteTapeView.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    }
    
	@SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        // クリア処理
		Bitmap bitmap = getImage();

		// Nothing is drawn until the base view holds an image.
		if(bitmap!= null){
		    int viewWidth = this.getWidth();
		    int viewHeight = this.getHeight();
		    // When the view size changes, the old contents are copied into a new view-sized
		    // bitmap, which becomes the image.
		    if(bitmap.getWidth() != viewWidth || bitmap.getHeight() != viewHeight){
		        Bitmap tmpBmp = Bitmap.createBitmap(viewWidth, viewHeight, Config.ARGB_4444);
		        Canvas tmpCanvas = new Canvas(tmpBmp);

		        tmpCanvas.drawBitmap(bitmap, 0, 0, new Paint());
		        this.setImage(tmpBmp, false);
		        bitmap = tmpBmp;
		    }

            // 描画領域クリア
		    Canvas drawCanvas = new Canvas(bitmap);
			// Everything is cleared and redrawn from the stroke lists each frame, so undo and redo
			// only need to move pathIndex.
			drawCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
			
			// 描画領域制限
			drawCanvas.clipRect(mDrawRect);
            
            // QRコード画像の描画
            TapeUtil.calcDisplayPosition(context, currentTape, ((BaseActivity)context).m_App, 4);
			
            // QRコード領域はマスク表示する
            if (mQRCodeList != null) {
                for (int i = 0; i < mQRCodeList.size(); i++) {
	                RectF QRImageRect = mQRCodeList.get(i);
	                // QR rects are in tape units and are mapped to the view by scale and offset,
	                // like the strokes.
	                int left = (int) (QRImageRect.left * this.getScale() + this.getOffsetX());
	                int top = (int) (QRImageRect.top * this.getScale() + this.getOffsetY());
	                int right = (int) (QRImageRect.right * this.getScale() + this.getOffsetX());
	                int bottom = (int) (QRImageRect.bottom * this.getScale() + this.getOffsetY());
					mMaskRect.set(left, top, right, bottom);
					// Shades the QR area with a quarter-opacity black, then removes it from the
					// clip so strokes never cover it.
					drawCanvas.drawRect(mMaskRect, mFillPaint);
					
					// QR領域は手書き透明色
					drawCanvas.clipRect(mMaskRect, Op.DIFFERENCE);
                }
            }

			// マージン部分は描画しない
            lMarginRect.set((int)(this.getOffsetX()), (int)(this.getOffsetY()), (int)(currentTape.getTapeWMargin()*this.getScale()+this.getOffsetX()), (int)(currentTape.getTapeWidth()*this.getScale() + this.getOffsetY()));
            // The left margin runs from the offset to the scaled side margin across the full tape
            // width; example: scale 2, offset (10, 5), margin 20 and width 100 give (10, 5, 50,
            // 205). Tape length runs along x and tape width along y.
            drawCanvas.clipRect(lMarginRect, Op.DIFFERENCE);
            
            tMarginRect.set((int)(this.getOffsetX()), (int)(this.getOffsetY()), (int)(currentTape.getTapeLength()*this.getScale() + this.getOffsetX()), (int)(currentTape.getTapeHMargin()*this.getScale() + this.getOffsetY()));
            drawCanvas.clipRect(tMarginRect, Op.DIFFERENCE);

            // The right strip starts at the tape length minus the side margin, and the bottom
            // strip below starts at the tape width minus the top margin.
            rMarginRect.set((int)((currentTape.getTapeLength()-currentTape.getTapeWMargin())*this.getScale()+this.getOffsetX()), (int)(this.getOffsetY()), (int)(currentTape.getTapeLength()*this.getScale() + this.getOffsetX()), (int)(currentTape.getTapeWidth()*this.getScale() + this.getOffsetY()));
            drawCanvas.clipRect(rMarginRect, Op.DIFFERENCE);
            
            bMarginRect.set((int)(this.getOffsetX()), (int)((currentTape.getTapeWidth()-currentTape.getTapeHMargin())*this.getScale()+this.getOffsetY()), (int)(currentTape.getTapeLength()*this.getScale() + this.getOffsetX()), (int)(currentTape.getTapeWidth()*this.getScale() + this.getOffsetY()));
            drawCanvas.clipRect(bMarginRect, Op.DIFFERENCE);
            
			// 過去の描画情報を表示
			if(mDoneInfo != null && mDoneInfo.size() > 0)
			{
				// Viewのまで保存していたリスト追加
				drawPathInfo(drawCanvas, paint, mDoneInfo.size()-1, mDoneInfo, currentTape.getIsTapeAuto());
			}
			
            // Session strokes up to pathIndex are drawn after the stored ones, so they paint over
            // them; at -1 none are drawn.
            drawPathInfo(drawCanvas, paint, pathIndex, mInfo, currentTape.getIsTapeAuto());
            
    		BitmapDrawable bitmapDrawable = new BitmapDrawable(this.getResources(),bitmap);
    		
    		// 非表示座標を0に変更
    		int left = 0;
    		int top = 0;
    		// The bitmap already matches the view size, so it fills the whole view.
    		int right = viewWidth;
    		int bottom = viewHeight;
    		
    		bitmapDrawable.setBounds(left, top, right, bottom);

    		// 伸縮の場合は透過を設定
    	    if(this.getChangingTapeLengthFlag() == true)
    	    {
    			// ５０％の透過率を設定
    			bitmapDrawable.setAlpha(128);
    	    }
    		
    		
    		bitmapDrawable.draw(canvas);
    		
        }
    }

	/*
	 *  drawCanvas 描画先Canvas
	 *  paint インスタンス
	 *  endPathIndex 描画終了位置
	 *  drawList 描画設定リスト
	 *  isAuto テープ種類
	 */
	private void drawPathInfo(Canvas drawCanvas, Paint paint, int endPathIndex, ArrayList<HandWriteDrawSetting> drawList, boolean isAuto){

	    // Draws strokes 0 through endPathIndex of drawList; each must hold at least one point,
	    // since the first point is read without a check.
	    for(int i = 0 ;i <= endPathIndex ;i++){
	        HandWriteDrawSetting writeInfo = drawList.get(i);
	        
	        float scale = this.getScale();
	        
	        paint.setColor(writeInfo.getColor());
	        
	        // 色が塗られていない場合は、透明に設定する
	        if(writeInfo.getColor() == Color.TRANSPARENT){
				// A transparent stroke uses CLEAR mode and erases what earlier strokes drew on the
				// overlay.
				paint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
	        }else{
				paint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
	        }
	        
	        // Line width is stored in tape units and scaled to the view here.
	        paint.setStrokeWidth(writeInfo.getLineWidth() * scale);
	        
	        ArrayList<PointF> points = writeInfo.getPoints();
	        
	        Path drawPath = new Path();
	        
	        // テープ幅の比率を算出する
	        float lengthYScale = currentTape.getTapeWidth() / writeInfo.getTapeWidth();
	        
	        // Points scale by the ratio of the current tape width to the width the stroke was
	        // drawn on; example: drawn on width 50, shown on width 100 at scale 2 gives a factor
	        // of 4.
	        float newScale = scale * lengthYScale;
	        
	        // テープ幅マージン分の補正をする
	        float widthMargin = scale * currentTape.getTapeWMargin();
	        
	        // 高さマージン分の補正
	        float heightMargin = (scale * currentTape.getTapeHMargin()) / 2f;
	        
	        
	        // 最初のポイントを追加
	        PointF beforePoint = points.get(0);
        	// Margins are added back in view units here, undoing what addPoint removed.
        	drawPath.moveTo(beforePoint.x * newScale + this.getOffsetX() + widthMargin, beforePoint.y * newScale + this.getOffsetY() + heightMargin );
        	
	        for (int j = 1; j < points.size(); j++) {
	        	PointF nowPoint = points.get(j);
	        	
	        	// Each segment uses the previous point as its control and ends at the midpoint to
	        	// the next point, which gives a smooth curve; the path ends at the midpoint of the
	        	// last two points.
	        	drawPath.quadTo( 
	        			beforePoint.x * newScale + this.getOffsetX() + widthMargin,  
	        			beforePoint.y * newScale + this.getOffsetY() + heightMargin,  
	        			(beforePoint.x + nowPoint.x) / 2 * newScale + this.getOffsetX() + widthMargin,  
	        			(beforePoint.y + nowPoint.y) / 2 * newScale + this.getOffsetY() + heightMargin );
	        	
	        	beforePoint = nowPoint;
	        	
	        }
	        
	        drawCanvas.drawPath(drawPath, paint);
	    }
	}
	
    public void clear() {
        // Drops all strokes, including those stored on the tape through mDoneInfo, and redraws.
        deleteAllPath();
        this.invalidate();     
    }
    
    public void createPoints(){
        // Advances to the next stroke slot; a new setting records the current tape width and
        // margin-free length for later rescaling.
        pathIndex++;
        if( pathIndex >= mInfo.size() ) {
            HandWriteDrawSetting setting = new HandWriteDrawSetting();
            
            // テープ幅をセットする
            setting.setTapeWidth((int)currentTape.getTapeWidth());
            
            // マージンを除いたテープ長をセットする
            setting.setTapeLengthExceptMargin(currentTapeLengthExceptMargin);
            
          	mInfo.add(setting);
        }
        else {
            // After an undo, the slot is reused and its points and those of all later slots are
            // emptied, so redo stops at the first empty stroke.
            for(int i = pathIndex ; i < mInfo.size() ; i++) {
                mInfo.get(i).getPoints().clear();
            }
        }
    }
    
    private void deleteAllPath(){
        pathIndex = -1;
        mInfo.clear();
        mDoneInfo.clear();
    }

    public void undoOperation(){
        // Example: with 8 strokes and pathIndex 7, undo runs while pathIndex is at least 3, so it
        // stops at 2 after five steps.
        if( pathIndex >= 0 && pathIndex >= mInfo.size()-MAX_HISTORY_COUNT ) {
            pathIndex--;
            this.invalidate();
        }
    }
    
    public void redoOperation(){
        if( pathIndex < mInfo.size()-1 ) {
            if( ! mInfo.get(pathIndex+1).getPoints().isEmpty()) {
                pathIndex++;
                this.invalidate();
            }
        }
    }
    
    public boolean undoCountOver() {
    	
    	// True exactly when undoOperation would do nothing.
    	return pathIndex < 0 || pathIndex < mInfo.size()-MAX_HISTORY_COUNT; 
    }
    
    public boolean redoCountOver() {
    	
    	// Checks only the index, not whether the next stroke is empty as redoOperation does.
    	return ! (pathIndex < mInfo.size()-1 );
    }
       
    private void initialize()
    {
        // マスクQRコード領域はマスク表示する
    	mMaskRect = new Rect();
		mFillPaint = new Paint();
		mFillPaint.setColor(Color.argb(64,0,0,0));
		mFillPaint.setStyle(Paint.Style.FILL);

		lMarginRect = new Rect();
		tMarginRect = new Rect();
		rMarginRect = new Rect();
		bMarginRect = new Rect();
		
        // One Paint is shared by all strokes; drawPathInfo sets its color, width and transfer mode
        // per stroke.
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);
    }
    
    // QRコードリストをセットする
    public void setQRCodeRect(ArrayList<RectF> QRCodeList){
    	mQRCodeList = QRCodeList;
    }
    
    // 描画領域を設定する
    public void setDrawRect(Rect drawRect){
    	mDrawRect = drawRect;
    }
    
    // 手書きリストを取得する
    public ArrayList<HandWriteDrawSetting> getHandWriteDrawSettingList(){
    	// Appends the visible session strokes, 0 through pathIndex, onto mDoneInfo itself and
    	// returns that list, which is also the tape's stored list.
    	ArrayList<HandWriteDrawSetting> currentList = mDoneInfo;
    	
    	for(int i = 0 ;i <= pathIndex ;i++){
    		HandWriteDrawSetting drawData = mInfo.get(i);
        	currentList.add(drawData);
        }
    	
    	return currentList;
    }
    
    // バックアップの手書きリストを取得する
    public ArrayList<HandWriteDrawSetting> getBackupHandWriteDrawSettingList(){
    	// Returns the copy taken in setCurrentTapeInfo, before this session's changes.
    	ArrayList<HandWriteDrawSetting> currentList = mBackupDoneInfo;
    	
        return currentList;
    }
    
    // 変更前のテープ情報を取得する
    public Tape getBackupTape(){
        return mBackupTape;
    }
    
    // QRコードリストを取得する
    public ArrayList<RectF> getmQRCodeList(){
        return mQRCodeList;
    }
    
    public int getCurrentTapeLengthExceptMargin() {
		return currentTapeLengthExceptMargin;
	}

	/**
	 * <pre>マージンを除いたテープ長をセットする</pre>
	 *
	 */
	public void setCurrentTapeLength(int currentTapeLength) {
    	this.currentTapeLengthExceptMargin = currentTapeLength;
	}
	
	// 最後に書いた線を削除する
	public void delLastPointList(){
		int lastRec = mInfo.size()-1;

		if(lastRec >= 0)
		{
			// Removes the last slot whatever pathIndex is and steps pathIndex back by one.
			mInfo.remove(lastRec);
			pathIndex --;
		}
	}
}
