/*
 * Renders recorded handwriting strokes onto a tape canvas. drawCanvas sets up a round,
 * anti-aliased stroke paint plus the scale and offsets, and has drawPaths draw every stroke into a
 * transparent offscreen bitmap. drawBitmap then clears light pixels in a copy and composites it
 * onto the target. When the canvas is wider than the maximum bitmap width, the work is split
 * between a left and a right bitmap. The mask methods cut barcode and QR code areas out of a
 * canvas's clip so that later drawing skips them.
 */
package com.epson.ilabel.tape.drawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;

import com.epson.ilabel.HandWriteDrawSetting;
import com.epson.ilabel.Utility;
import com.epson.ilabel.tape.BarcodeItem;
import com.epson.ilabel.tape.FrameItem;
import com.epson.ilabel.tape.QRCodeItem;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeItem;
import com.epson.ilabel.tapeview.util.TextUtil;

import java.util.ArrayList;

public class HandWriteDrawer {
	public static void drawCanvas(Context context, TextUtil textUtil, Tape tape, Canvas canvas, ArrayList<HandWriteDrawSetting> eachWriteSettings, float pLeft, float pTop, float pWidth, ArrayList<RectF> pQRCodeList, int DrawerType) {
		Paint paint = new Paint();
		paint.setStyle(Style.STROKE);
		paint.setStrokeCap(Cap.ROUND);
		paint.setStrokeJoin(Join.ROUND);
		paint.setAntiAlias(true);
		paint.setDither(true);

		float displayResolution = Utility.getDisplayResolution();
		float resolution = textUtil.getDensity() * 160.0F;
		// Stored line widths are scaled from the display resolution to the output resolution of
		// density times 160; for example, density 2 against a display value of 160 gives 2.
		float resolutionRate = resolution / displayResolution;
		float width = tape.getTapeWidth();
		float tapeLeft = tape.getTapeWMargin();
		float tapeTop = tape.getTapeHMargin()/2.0F;
		// For drawer type 5, the top offset comes from the print margin, and the width is the
		// tape's physical width in pixels at the output resolution.
		if (DrawerType == 5) {
			tapeTop = (0.0F - tape.getPrintTapeHMargin())/2.0F;
			
			width = (int)( TextUtil.mmToInch(tape.getTapeWidthMM()) * resolution);
		}

		//At the dpi to be expanded, the restriction of bitmap size
		int maxBitmapWidth = Utility.getMaximumBitmapWidth(canvas);
		Bitmap bitmap1 = null;
		Bitmap bitmap2 = null;

		if ( canvas.getWidth() > maxBitmapWidth  ) {
			bitmap1 = Bitmap.createBitmap(maxBitmapWidth, canvas.getHeight(), Bitmap.Config.ARGB_4444 );
			Canvas t = new Canvas( bitmap1 );
			t.drawColor( Color.TRANSPARENT , PorterDuff.Mode.CLEAR );

			drawPaths(paint, t ,bitmap1 , eachWriteSettings, pQRCodeList ,pWidth, resolutionRate, width, pLeft,tapeLeft , tapeTop );
			drawBitmap(context , bitmap1 , 0 , 0 , canvas );

			bitmap2 = Bitmap.createBitmap(canvas.getWidth()-maxBitmapWidth , canvas.getHeight(), Bitmap.Config.ARGB_4444 );
			Canvas s = new Canvas( bitmap2 );
			s.drawColor( Color.TRANSPARENT , PorterDuff.Mode.CLEAR );

			// Shifting left by the first bitmap's width lets drawPaths keep full-canvas
			// coordinates, so only the right-hand part of each stroke lands here; that part is
			// then placed at x = maxBitmapWidth.
			s.translate( -maxBitmapWidth , 0 );
			drawPaths(paint, s ,bitmap2 , eachWriteSettings, pQRCodeList, pWidth , resolutionRate, width , pLeft ,tapeLeft , tapeTop );
			drawBitmap(context, bitmap2, maxBitmapWidth, 0, canvas);
		}
		else {
			bitmap1 = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_4444);
			Canvas t = new Canvas(bitmap1);
			t.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			drawPaths(paint, t ,bitmap1 , eachWriteSettings, pQRCodeList ,pWidth, resolutionRate, width, pLeft,tapeLeft , tapeTop );
			drawBitmap(context , bitmap1 , 0 , 0 , canvas );
		}
		if ( bitmap1 != null ) {
			bitmap1.recycle();
		}
		if ( bitmap2 != null ) {
			bitmap2.recycle();
		}

	}
	private static void drawPaths(Paint paint , Canvas canvas, Bitmap bmp , ArrayList<HandWriteDrawSetting> eachWriteSettings, ArrayList<RectF> pQRCodeList, float pWidth, float resolutionRate ,float tapeWidth, float pLeft , float tapeLeft , float tapeTop  ) {
		// Mask QR code areas
		if (pQRCodeList != null) {
			for (RectF qrRect : pQRCodeList) {
				// DIFFERENCE clips accumulate, so strokes skip every listed QR area; the clip
				// lives only on the temporary canvas.
				canvas.clipRect(qrRect, Region.Op.DIFFERENCE);
			}
		}
		float pTop = 0;
		for(int i = 0; i < eachWriteSettings.size(); i++) {
			HandWriteDrawSetting info = eachWriteSettings.get(i);
			paint.setColor(info.getColor());
			//  set eraser.
			if (info.getColor() == Color.TRANSPARENT) {
				// CLEAR wipes earlier strokes inside the offscreen bitmap only, which is why
				// strokes are drawn there rather than onto the tape canvas.
				paint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
			} else {
				paint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
			}
			// Example: line width 2, pWidth 1.5 and resolutionRate 2 give a 6-pixel stroke.
			paint.setStrokeWidth(info.getLineWidth() * pWidth * resolutionRate);

			ArrayList<PointF> points = info.getPoints();
			if (points.size() > 0) {
				Path path = new Path();
				PointF point0 = points.get(0);
				// Points are stored for the tape width they were recorded on, so recording at 100
				// and drawing at 200 doubles every coordinate. pTop is always 0 here, so only
				// tapeTop shifts y.
				float rate = tapeWidth/info.getTapeWidth();	//  convert tapewidth value.
				path.moveTo(point0.x * rate + pLeft + tapeLeft , point0.y * rate + pTop + tapeTop );
				PointF beforePoint = point0;
				for (int j = 1 ; j < points.size() ; j ++) {
					PointF nowPoint = points.get(j);
					// Each segment uses the previous point as its control and the midpoint to the
					// next point as its end. For example, (0,0),(10,0),(20,10) gives moveTo(0,0),
					// quadTo to (5,0), then quadTo to (15,5), so the final point itself is not
					// reached.
					path.quadTo(beforePoint.x * rate + pLeft + tapeLeft, beforePoint.y * rate + pTop + tapeTop,
							(beforePoint.x + nowPoint.x) / 2.0F * rate + pLeft + tapeLeft , (beforePoint.y + nowPoint.y) / 2.0F * rate + pTop + tapeTop );
					beforePoint = nowPoint;
				}
				canvas.drawPath(path, paint);
			}
		}
	}

	// Mask barcode and QR code items, including those inside frames
	public static void maskBarcodeItem( Canvas _tTempCanvas ,  ArrayList<TapeItem> _childItem ) {
		// Frames are searched recursively, so nested barcode and QR items are excluded too; the
		// clips stay on the canvas until it is restored.
		for ( TapeItem tItem : _childItem ) {
			if ( tItem instanceof FrameItem ) {
				HandWriteDrawer.maskBarcodeItem( _tTempCanvas , tItem.getChildItem() );
			}
			else if ( tItem instanceof BarcodeItem ) {
				_tTempCanvas.clipRect(tItem.getPosition(), Region.Op.DIFFERENCE);
			}
			else  if ( tItem instanceof QRCodeItem ) {
				_tTempCanvas.clipRect(tItem.getPosition(), Region.Op.DIFFERENCE);
			}
		}
	}

	public static void maskBarcodeItems(Canvas tTempCanvas, ArrayList<Rect> barcodePositions) {
		for (Rect position : barcodePositions) {
			tTempCanvas.clipRect(position, Region.Op.DIFFERENCE);
		}
	}

	private static void drawBitmap(Context context , Bitmap src , int pLeft , int pTop ,  Canvas canvas){

		// Create the copy image of bitmap
		Bitmap maxbitmap;
		maxbitmap = src.copy(Bitmap.Config.ARGB_4444,true);
		int[] pix = new int[maxbitmap.getWidth() * maxbitmap.getHeight()];
		maxbitmap.getPixels(pix, 0, maxbitmap.getWidth(), 0, 0, maxbitmap.getWidth(), maxbitmap.getHeight());
		//  Clear light pixels (RGB at or above 0x888888)
		for (int i = 0; i < pix.length; i++) {
			// The test compares the packed 24-bit RGB value, so red weighs most: 0x890000 is
			// cleared while 0x87FFFF is kept.
			pix[i] = ((pix[i] & 0x00FFFFFF) < 0x00888888) ? pix[i] : Color.TRANSPARENT;
		}
		maxbitmap.setPixels(pix, 0, maxbitmap.getWidth(), 0, 0, maxbitmap.getWidth(), maxbitmap.getHeight());


		int maxBitmapWidth = Utility.getMaximumBitmapWidth(canvas);
		Bitmap putBitmap = null;
		if ( maxbitmap.getWidth() > maxBitmapWidth ) {
			// Create copy the image when the image size of the bitmap is large
			putBitmap = Bitmap.createBitmap( maxbitmap , 0 , 0 , maxBitmapWidth , maxbitmap.getHeight()  );

			BitmapDrawable Drawer = new BitmapDrawable( context.getResources(),  putBitmap  );
			Drawer.draw(canvas);

		}
		else {
			BitmapDrawable Drawer = new BitmapDrawable( context.getResources(), maxbitmap  );
			// The bounds place the bitmap at (pLeft, pTop) at its own size, which is how the
			// right-hand bitmap lands at maxBitmapWidth.
			Drawer.setBounds(pLeft , pTop , pLeft + maxbitmap.getWidth() , pTop + maxbitmap.getHeight()  );
			Drawer.draw(canvas);
		}

		if ( putBitmap != null ) {
			putBitmap.recycle();
		}
		if ( maxbitmap != null ) {
			maxbitmap.recycle();
		}
	}
}
