/*
 * Builds one horizontal row per tape held by the TapeManager singleton. Each tape is drawn into an
 * RGB_565 bitmap and placed between two 300-pixel spacer views. A tape wider than the canvas's
 * maximum bitmap width is split into two half views, and each half's touch listener records which
 * half was touched in tapTapeIndex. All touch events go through one shared GestureDetector, whose
 * callbacks hit-test the point against item rectangles, store the chosen item ID on the tape and
 * call notifyDataSetChanged so the rows are rebuilt. Long-press state lives in isLongPress until
 * actionUpSetting clears it, and touchAction handles events the activity forwards while it is set.
 */
package com.epson.ilabel.tapeview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.epson.ilabel.AppData;
import com.epson.ilabel.MainActivity;
import com.epson.ilabel.Utility;
import com.epson.ilabel.tape.BarcodeItem;
import com.epson.ilabel.tape.FrameItem;
import com.epson.ilabel.tape.ImageItem;
import com.epson.ilabel.tape.QRCodeItem;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeItem;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.tape.TextItem;
import com.epson.ilabel.tape.TopFrameItem;
import com.epson.ilabel.tape.drawer.TapeDrawer;
import com.epson.ilabel.tape.util.TapeUtil;
import com.epson.ilabel.tapeview.util.TextUtil;

import java.util.ArrayList;

public class TapeListAdapter<T> extends BaseAdapter {
	
	private MainActivity mActivity;
	private AppData mAppData;
	private TapeManager tapeManager;
	
	//タップ、ロングタップ用
	private float oldX;
	/**
	 * Position of the latest ACTION_DOWN; a later move of more than 5 pixels on either axis from
	 * it clears click.
	 */
	private float oldY;
	/**
	 * Set true on ACTION_DOWN and false once the finger moves more than 5 pixels.
	 */
	private boolean click;
	/**
	 * Set by onLongPress and cleared only by actionUpSetting; while true, touchAction reselects
	 * items on move.
	 */
	private boolean isLongPress = false;
	private int position;
	
	/**
	 * Half of a split tape (0 left, 1 right) that received the latest touch; multiplied by
	 * mHalfWidth to turn a half-local x into a whole-tape x.
	 */
	private int tapTapeIndex;
	/**
	 * Left-half width of the most recently split tape; it stays 0 until a tape exceeds the maximum
	 * bitmap width.
	 */
	private int mHalfWidth;
	private TextUtil util;
	
	
	/**
	 * コンストラクタ
	 */
	public TapeListAdapter(MainActivity activity, AppData appData) {
		this.mActivity = activity;
		this.mAppData = appData;
		this.tapeManager = TapeManager.getInstance();
		this.util = new TextUtil(activity.getResources().getDisplayMetrics());
	}
	
	/**
	 * テープの数を取得し返します
	 */
	@Override
	public int getCount() {
		return tapeManager.getTapeCount();
	}

	/**
	 * 指定した位置のテープを返します
	 */
	@Override
	public Object getItem(int position) {
		return tapeManager.getTape(position);
	}

	/**
	 * 指定した位置のアイテムのIDを取得します
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * ビットマップの指定した部分だけの新しいビットマップを作成し返します
	 * @param src 元になるビットマップ
	 * @param top クロップの始点(y-座標)
	 * @param left クロップの始点(x-座標)
	 * @param width クロップする幅
	 * @param height クロップする高さ
	 */
	public Bitmap createCroppedBitmap(Bitmap src, int top, int left, int width, int height) {
		// Copies the width-by-height block at (left, top) into an array whose row stride equals
		// width, then builds a new bitmap in the source's config without changing the source; the
		// block must lie inside src or getPixels throws.
		int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, left, top, width, height);
		return Bitmap.createBitmap(pixels, width, height, src.getConfig());
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Tape tape = tapeManager.getTape(position);
		View nullBitmapView = null;
		int saveFontSize = 3;
		TapeDrawer drawer;
		// An empty single-layout tape is drawn with the localized initial text at font size 1 as a
		// placeholder, and the text and font size are restored after drawing or in the
		// OutOfMemoryError handler.
		if (tape.getLayoutType() == 0 && tape.isSingleLayoutTapeEmpty()) {
			mAppData.setSingleLayoutTapeEmpty(true);
			
			// 空のテープには初期テキストを仮に表示する
			TextItem textItem = (TextItem)tape.getTapeItemWithID("CTID-1");
			String strInitialText = Utility.localizableString("Initial_Text", mActivity);
			textItem.setText(strInitialText);
			textItem.setDisplayText(strInitialText);
			tape.setSelectedItemID("CTID-1");
			// saveFontSize is overwritten only here, so the restore steps put back the item's real
			// size.
			saveFontSize = textItem.getFontSize();
			textItem.setFontSize(1);
			// Display positions are computed before the drawer is created, in both branches.
			TapeUtil.calcDisplayPosition(mActivity, tape, mAppData, 0);
			drawer = new TapeDrawer(mActivity, tape, 0);
		} else {
			mAppData.setSingleLayoutTapeEmpty(false);
			
			TapeUtil.calcDisplayPosition(mActivity, tape, mAppData, 0);
			drawer = new TapeDrawer(mActivity, tape, 0);
		}
		
		LinearLayout layout = new LinearLayout(mActivity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		Bitmap bitmap = null;
		
		//描画用Bitmapを作成
		float w = tape.getTapeLength();
		float h = tape.getTapeWidth();
		int maxBitmapSize = 0;
		try {
			if(w > 0 && h > 0){
				bitmap = Bitmap.createBitmap((int)w, (int)h, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bitmap);
				maxBitmapSize = Utility.getMaximumBitmapWidth(canvas);
				drawer.drawCanvas(canvas, mAppData);
				// Clearing the placeholder right after drawing leaves the tape model holding empty
				// text again.
				if (tape.getLayoutType() == 0 && mAppData.isSingleLayoutTapeEmpty()) {
					TextItem textItem = (TextItem)tape.getTapeItemWithID("CTID-1");
					textItem.setText("");
					textItem.setDisplayText("");
					textItem.setFontSize(saveFontSize);
					mAppData.setSingleLayoutTapeEmpty(false);
				}
			}
			
			//現在の位置をメンバ変数に保持
			this.position = position;
			
			//テープの長さ, 高さをセット
			int tapeLength = (int)tape.getTapeLength();
			int tapeHeight = (int)h;
			
			//左右の余白
			int margin = 300;
			
			//左の余白の設定
			View lmVw = new View(mActivity);
			lmVw.setLayoutParams(new LinearLayout.LayoutParams(margin, tapeHeight));
			layout.addView(lmVw);
			
			// A tape no wider than the limit is one view; a longer one is split at tapeLength/2,
			// e.g. 5001 px gives halves of 2500 and 2501.
			if(w <= maxBitmapSize){
				//TapeViewをBitmapに合わせてサイズ変更
				TapeView tapeView = new TapeView(mActivity);
				tapeView.setImageBitmap(bitmap);
				tapeView.setLayoutParams(new LinearLayout.LayoutParams(tapeLength, tapeHeight));
				tapeView.getLayoutParams().width = tapeLength;
				tapeView.getLayoutParams().height = tapeHeight;
				tapeView.setMinimumWidth(tapeLength);
				tapeView.setMinimumHeight(tapeHeight);
				//テープ1の項目用にオブジェクト作成
                tapeView.setOnTouchListener(createTouchListener(tape, 0));
                layout.addView(tapeView);
			}else{
				mHalfWidth = tapeLength/2;
				//TapeViewをBitmapに合わせてサイズ変更
				TapeView tapeView = new TapeView(mActivity);
				tapeView.setImageBitmap(createCroppedBitmap(bitmap, 0, 0, mHalfWidth, tapeHeight));
				tapeView.setLayoutParams(new LinearLayout.LayoutParams(mHalfWidth, tapeHeight));
				tapeView.getLayoutParams().width = mHalfWidth;
				tapeView.getLayoutParams().height = tapeHeight;
				tapeView.setMinimumWidth(mHalfWidth);
				tapeView.setMinimumHeight(tapeHeight);
				//テープ1の項目用にオブジェクト作成
                tapeView.setOnTouchListener(createTouchListener(tape, 0));
                layout.addView(tapeView);
				//TapeViewをBitmapに合わせてサイズ変更
	            TapeView tapeView2 = new TapeView(mActivity);
	            // The right half starts at x = mHalfWidth and takes the remaining width, including
	            // any odd pixel.
	            tapeView2.setImageBitmap(createCroppedBitmap(bitmap, 0, mHalfWidth, tapeLength - mHalfWidth, tapeHeight));
	            tapeView2.setLayoutParams(new LinearLayout.LayoutParams(tapeLength - mHalfWidth, tapeHeight));
	            tapeView2.getLayoutParams().width = tapeLength - mHalfWidth;
	            tapeView2.getLayoutParams().height = tapeHeight;
	            tapeView2.setMinimumWidth(tapeLength - mHalfWidth);
	            tapeView2.setMinimumHeight(tapeHeight);
	            //テープ2の項目用にオブジェクト作成
                tapeView2.setOnTouchListener(createTouchListener(tape, 1));
                layout.addView(tapeView2);
                // The full bitmap is recycled only after both cropped copies exist; in the unsplit
                // branch the view shows it directly, so it is not recycled there.
                bitmap.recycle();
			}

            //右の余白の設定
            View lmVw2 = new View(mActivity);
            lmVw2.setLayoutParams(new LinearLayout.LayoutParams(margin, tapeHeight));
            layout.addView(lmVw2);
            nullBitmapView = layout;
		}
		catch (OutOfMemoryError outOfMemory)
		{
			// On OutOfMemoryError the placeholder text is restored the same way as after drawing.
			if (tape.getLayoutType() == 0 && mAppData.isSingleLayoutTapeEmpty()) {
				TextItem textItem = (TextItem)tape.getTapeItemWithID("CTID-1");
				textItem.setText("");
				textItem.setDisplayText("");
				textItem.setFontSize(saveFontSize);
				mAppData.setSingleLayoutTapeEmpty(false);
			}
			mActivity.dispOutOfMemoryErrorDialog();
			mActivity.setErrorFlag(1);
			// The recycled row is reused if there is one; otherwise an empty View is returned and
			// a tape list update is requested.
			if (convertView != null) {
				return convertView;
			}
			((AppData) mActivity.getApplication()).setRequireTapeListUpdate(true);
			return new View(mActivity);
		}
		
		//余白の確保
		float minWidth = mActivity.getResources().getDisplayMetrics().widthPixels + tape.getTapeWMargin() + 600.0F;
		for(int i = 0; i < tapeManager.getTapeCount(); i++){
			float minWidth2 = tapeManager.getTape(i).getTapeLength() + tape.getTapeWMargin() + 600.0F;
			if(minWidth < minWidth2){
				minWidth = minWidth2;
			}
		}
		layout.setMinimumWidth((int)minWidth);
		
		//オートモードの場合は表示しているテープの長さを再計算し変更を確認します
		if(mAppData.isTapeAuto()){
			if(mActivity.tvTapeLength != null){
				//テープの長さを一旦取得
				int tapeLength = tapeManager.getCurrentTape().getDisplayLength();
				
				//UIとフィールド上のテープの長さを再設定
				mActivity.setTapeLength();
				
				mAppData.setTapeLength(tapeLength);
			}
		}
		
		mAppData.setLineNo(position);
		if (tape.getLayoutType() == 1) {
			//選択時アイテムの調整
			mActivity.setCurrentItem();
		}
		
		//スクロール位置の調整
		mActivity.adjustScrollPosition(tapeManager.getCurrentTape());

		// The try block finished if this line is reached, so nullBitmapView already refers to
		// layout.
		return nullBitmapView != null ? nullBitmapView : layout;
	}
	 
	/**
	 * テープ上の指定された座標上にある項目を取得し返します
	 * @param tape 選択されたテープ
	 * @param eventX 座標X
	 * @param eventY 座標Y
	 */
	public TapeItem selectTapeItem(Tape tape, float eventX, float eventY){
		RectF position = null;
		TapeItem tapeItem = null;
		// Multi-line layouts search the top frame's children; a point inside the frame but on no
		// child returns the already selected item, and a point outside it returns null. Other
		// layouts use selectTapeItemSingle.
		if (tape.getLayoutType() == 1) {
			ArrayList<TapeItem> items = tape.getTopFrameItem().getChildItem();
			if((tapeItem = selectTapeItem(eventX, eventY, items)) == null){
				position = tape.getTopFrameItem().getPosition();
				if(position.contains((int)eventX, (int)eventY)){
					tapeItem = tape.getTapeItemWithID(tape.getSelectedItemID());
				}
			}
		} else {
			tapeItem = selectTapeItemSingle(tape, eventX, eventY);
		}
		
		return tapeItem;
	}
	
	/**
	 * テープ上の指定された座標上にある項目を取得し返します。フレームの場合は、その中にある項目を返す。
	 * @param eventX 座標X
	 * @param eventY 座標Y
	 * @param items テープのアイテムリスト
	 */
	private TapeItem selectTapeItem(float eventX, float eventY, ArrayList<TapeItem> items) {
		RectF position = null;
		TapeItem item = null;
		// Depth-first in list order: a FrameItem itself is never returned, only a child holding
		// the point, and the first non-frame item containing the truncated point wins.
		for(TapeItem itemTmp : items){
			if(itemTmp instanceof FrameItem){
				if((item = selectTapeItem(eventX, eventY, itemTmp.getChildItem())) != null){
					return item;
				}
			}else{
				position = itemTmp.getPosition();
				if(position.contains((int)eventX, (int)eventY)){
					item = itemTmp;
					break;
				}
			}
		}
		return item;
	}

	private View.OnTouchListener createTouchListener(final Tape tape, final int touchLineIndex) {
		
		return new View.OnTouchListener() {
			
			@Override
		    public boolean onTouch(View v, MotionEvent event) {
				// Every event first goes to the shared gestureDetector, and long press is enabled
				// again each time.
				boolean result = false;
				tapTapeIndex = touchLineIndex;
				gestureDetector.onTouchEvent(event);
				gestureDetector.setIsLongpressEnabled(true);
				
				switch(event.getAction()){
				//タッチを押下している場合
				case MotionEvent.ACTION_DOWN:
					oldX = event.getX();
					oldY = event.getY();

					click = true;
					// Consuming ACTION_DOWN makes the view receive the rest of the gesture.
					result = true;
					
					break;
				//タッチを離した場合
				case MotionEvent.ACTION_UP:
					actionUpSetting(event, tape);
					break;
				//タッチを動かしている場合
				case MotionEvent.ACTION_MOVE:
					// A move past 5 pixels on x, then on y, marks the gesture as not a click and
					// returns false so a parent can scroll; during a long press, moves return
					// false here.
					if(!isLongPress){
						float mx = Math.abs(event.getX() - oldX);
						if(mx > 5) {
							click = false;
							break;
						}
						float my = Math.abs(event.getY() - oldY);
						if(my > 5) {
							click = false;
							break;
						}
						result = true;
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					// Cancel goes to the detector a second time, after the call above.
					gestureDetector.onTouchEvent(event);
					result = true;
					break;
				}
				return result;
			} 
		};
	}

	/**
	 * １行テープ用 テープ上の指定された座標上にある項目をを取得し返します
	 * @param tape 選択されたテープ
	 * @param eventX 座標X
	 * @param eventY 座標Y
	 */
	public TapeItem selectTapeItemSingle(Tape tape, float eventX, float eventY){
		RectF position = null;
		ImageItem imageItem = (ImageItem)tape.getTapeItemWithID("CTID-2");
		TapeItem tapeItem = null;

		// Hit order: frame parts, image CTID-2, text CTID-1, the left and right width margins
		// (both map to the text), then the optional CTID-3. Any other point falls back to the text
		// item.
		TopFrameItem topFrameitem = tape.getTopFrameItem();
		
		// フレームがある場合はフレーム部分の判定
		if (topFrameitem.getCenterImage() != null) {
			RectF frameleft = topFrameitem.getLeftRect();
			if (frameleft.contains((int) eventX, (int) eventY)) {
				tapeItem = topFrameitem;
				return tapeItem;
			}
			RectF center = topFrameitem.getCenterRect();
			// Top frame strip: the centre rectangle's x range from its top down to y =
			// outAreaMargin.
			position = new RectF(center.left, center.top, center.right, tape.getOutAreaMargin());
			if (position.contains((int) eventX, (int) eventY)) {
				tapeItem = topFrameitem;
				return tapeItem;
			}
			RectF frameright = topFrameitem.getRightRect();
			if (frameright.contains((int) eventX, (int) eventY)) {
				tapeItem = topFrameitem;
				return tapeItem;
			}
			// Bottom frame strip: outAreaMargin high, ending at the tape width minus the height
			// margin.
			position = new RectF(center.left, tape.getTapeWidth() - tape.getTapeHMargin() - tape.getOutAreaMargin(), center.right, tape.getTapeWidth() - tape.getTapeHMargin());
			if (position.contains((int) eventX, (int) eventY)) {
				tapeItem = topFrameitem;
				return tapeItem;
			}
		}

		//画像
		position = imageItem.getPosition();
		if(position.contains((int)eventX, (int)eventY)){
			tapeItem = imageItem;
		}else{
			// テキスト
			TextItem textItem = (TextItem)tape.getTapeItemWithID("CTID-1");
			position = textItem.getPosition();
			if(position.contains((int)eventX, (int)eventY)){
				tapeItem = textItem;
			}else{
				//余白の左
				position = new RectF(0, 0, tape.getTapeWMargin(), tape.getTapeWidth());
				if(position.contains((int)eventX, (int)eventY)){
					tapeItem = textItem;
				}else{
					//余白の右
					position = new RectF(tape.getTapeLength() - tape.getTapeWMargin(), 0, tape.getTapeLength(), tape.getTapeWidth());
					if(position.contains((int)eventX, (int)eventY)){
						tapeItem = textItem;
					} else {
						// CTID-3の項目があれば判定し、該当しない場合はテキストとする
						TapeItem item = tape.getTapeItemWithID("CTID-3");
						if (item != null) {
							position = item.getPosition();
							if (position.contains((int) eventX, (int) eventY)) {
								return item;
							}
						}
						tapeItem = textItem;
					}
				}
			}
		}
		return tapeItem;
	}

	public void setOldX(float oldX) {
		this.oldX = oldX;
	}

	public void setOldY(float oldY) {
		this.oldY = oldY;
	}

	

	/**
	 * Does nothing unless a long press is active. On a move, x is shifted by the 300-pixel spacer
	 * and the point is treated as being on the first half, then the item under the finger is
	 * reselected and the rows are rebuilt.
	 */
	public void touchAction(MotionEvent event) {
		if(isLongPress){
			Tape tape = tapeManager.getCurrentTape();
			switch(event.getAction()){
			//タッチを離した場合
				case MotionEvent.ACTION_UP:
					actionUpSetting(event, tape);
					break;
				//タッチを動かしている場合
				case MotionEvent.ACTION_MOVE:
					if(isLongPress){
						tapTapeIndex = 0;
						gestureDetector.onTouchEvent(event);
						//テープ上のアイテムを選択（左の余白分を差し引く）
						TapeItem item = selectTapeItem(tape, event.getX() - 300.0F, event.getY());
						if(item != null){
							tape.setSelectedItemID(item.getItemID());
							tape.setIsLongPressing(true);
						}else{
							tape.setIsLongPressing(false);
						}
						mActivity.setSelectedItemSetting();
						notifyDataSetChanged();
					}
					break;
			}
		}
		
	}

	/**
	 * Ends a long press by stopping event interception, clearing the tape's long-press flag,
	 * readjusting the scroll position and rebuilding the rows; without a long press it does
	 * nothing.
	 */
	public void actionUpSetting(MotionEvent event, Tape tape) {
		if(isLongPress){
			isLongPress = false;
			mActivity.requestInterceptEvent(false);
			tape.setIsLongPressing(false);

			//スクロール位置の調整
			mActivity.adjustScrollPosition(tapeManager.getCurrentTape());
			notifyDataSetChanged();
		
		}
	}
	
	/**
	 * ダブルタップ、ロングタップ、シングルタップ時の動作を規定します
	 */
	private GestureDetector gestureDetector = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {
				//ダブルタップ
				public boolean onDoubleTap(MotionEvent event) {
                    // Clears the pending-tap flag and sets afterDoubleTap so that a later
                    // onSingleTapConfirmed is skipped. It then opens the editor for the selected
                    // item's class, tested as frame, barcode, QR code, image, then text; any other
                    // class opens nothing.
                    tapeManager.setDoubleTapFlg(false);
					tapeManager.setAfterDoubleTapFlg(true);
					Tape tape = tapeManager.getCurrentTape();
					
					TapeItem tapeItem;
					if (tape.getLayoutType() == 0) {
						tapeItem = tape.getTapeItemWithID(tape.getSelectedItemID());
					} else {
						tapeItem = tape.getTapeItemWithID(tape.getSelectedItemID(), tape.getTopFrameItem().getChildItem());
					}
					if(tapeItem instanceof TopFrameItem){
						//フレーム編集画面を表示
						mActivity.onFrameClicked();
					}else if(tapeItem instanceof BarcodeItem){
						//バーコード編集画面を表示
						mActivity.tapeBarCodeClicked((BarcodeItem)tapeItem);
					}else if(tapeItem instanceof QRCodeItem){
						//QRコード編集画面を表示
						mActivity.tapeQRCodeClicked((QRCodeItem)tapeItem);
					}else if(tapeItem instanceof ImageItem){
						//画像編集画面を表示
						mActivity.onImageViewClicked(tapeItem.getItemID(), true);
					}else if(tapeItem instanceof TextItem){
						//テキスト編集画面を表示
						mActivity.tvTapeViewTextOnClick(tapeItem.getItemID());
					}
					return true;
				}
				
				//シングルタップ
				public boolean onSingleTapConfirmed(MotionEvent event) {
					// A confirmed single tap ends any pending double-tap tracking.
					if (tapeManager.getDoubleTapFlg()) {
						
						tapeManager.setDoubleTapFlg(false);
					}

					// The first confirmed tap after a double tap only clears the flag and selects
					// nothing.
					if (tapeManager.getAfterDoubleTapFlg()) {
						tapeManager.setAfterDoubleTapFlg(false);
					return super.onSingleTapConfirmed(event); 
					}
					
					Tape tape = tapeManager.getTape(tapeManager.getCurrentPosition());
					
					TapeItem item = null;
				
					//テープ上のアイテムを選択
					int eventX = (tapTapeIndex * mHalfWidth) + (int)event.getX();
					
					if(tape.getLayoutType() == 1){
						item = selectTapeItem(tape, eventX, event.getY());
					} else {
						// On a single-layout tape, a pending scroll flag consumes this tap, so
						// nothing is selected.
						if (tapeManager.getScrollFlg()) {
							tapeManager.setScrollFlg(false);
						} else {
							item = selectTapeItemSingle(tape, eventX, event.getY());
						}
					}
					
					if(item != null){
						tape.setSelectedItemID(item.getItemID());
					}
					
					// Both layouts rebuild the rows; only multi-line also applies the selection
					// settings.
					if(tape.getLayoutType() == 1){
						//選択されたテープアイテムの動作を設定
						mActivity.setSelectedItemSetting();
						notifyDataSetChanged();
					}else{
						notifyDataSetChanged();
					}
					
					return true;
				}

				// Clears afterDoubleTap during the double-tap gesture; returning false leaves the
				// event unconsumed.
				public boolean onDoubleTapEvent(MotionEvent event){
					if (tapeManager.getAfterDoubleTapFlg()) {
						tapeManager.setAfterDoubleTapFlg(false);
					}
					return false;
				}

				// Separate double-tap counter: the first tap-up sets doubleTapFlg, and a second
				// one while it is still set calls onDoubleTap directly; a confirmed single tap
				// clears it.
				public boolean onSingleTapUp(MotionEvent event) {
					if (tapeManager.getScrollFlg()) {
						tapeManager.setScrollFlg(false);
					}
					if (tapeManager.getDoubleTapFlg()) {
						onDoubleTap(event);	
					} else {
						tapeManager.setDoubleTapFlg(true);						
					}
					
					return super.onSingleTapUp(event);
				}
				
				//ロングタップ
				public void onLongPress(MotionEvent event) {
					super.onLongPress(event);
					Tape tape = tapeManager.getTape(tapeManager.getCurrentPosition());
					// GestureDetector passes the stored down event to onLongPress, so this
					// ACTION_DOWN case is the path taken.
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						isLongPress = true;
						mActivity.requestInterceptEvent(true);
						tape.setIsLongPressing(true);
						
						//テープ上のアイテムを選択
						TapeItem item = selectTapeItem(tape, (tapTapeIndex * mHalfWidth) + event.getX(), event.getY());
						if(item != null){
							tape.setSelectedItemID(item.getItemID());
						}else{
							tape.setSelectedItemID(null);
						}
						
						mActivity.setSelectedItemSetting();
						notifyDataSetChanged();
						break;
					}
				};
			});
	
	/**
	 * True from a long press until the next actionUpSetting.
	 */
	public boolean isLongPress() {
		return isLongPress;
	}

}
