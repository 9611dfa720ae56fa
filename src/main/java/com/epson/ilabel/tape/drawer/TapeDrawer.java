/*
 * Renders a label tape onto an Android Canvas. It fills the canvas white, clips to the printable
 * area inside the tape margins, and hands each tape item to a drawer for its kind. drawCanvas
 * picks one of two paths: layout type 1 walks the frame tree recursively and then redraws the top
 * frame border, while every other layout looks items up by fixed IDs. Before any image is drawn,
 * static fields on LWPrintBitmapBinarizer are set from AppData and the tape width, so those
 * settings are shared process-wide. Handwriting is drawn over the items unless the type is 4.
 */
package com.epson.ilabel.tape.drawer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.epson.ilabel.AppData;
import com.epson.ilabel.Utility;
import com.epson.ilabel.printer.PrinterInformation;
import com.epson.ilabel.tape.BarcodeItem;
import com.epson.ilabel.tape.FrameItem;
import com.epson.ilabel.tape.HandWriteItem;
import com.epson.ilabel.tape.ImageItem;
import com.epson.ilabel.tape.QRCodeItem;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeItem;
import com.epson.ilabel.tape.TextItem;
import com.epson.ilabel.tape.TopFrameItem;
import com.epson.ilabel.tapeview.util.TextUtil;
import com.epson.lwprint.sdk.LWPrintBitmapBinarizer;

import java.util.ArrayList;

public class TapeDrawer {
	private Tape tape;
	/**
	 * Drawing mode; 0, 3, 4 and 6 change behaviour below (view width, handwriting scale, skipping
	 * handwriting and frame, skipping items).
	 */
	private int type;
	private TextUtil util;
	/**
	 * Width in mm of the on-screen tape view, fixed at construction from the type; used to scale
	 * handwriting for types 0 and 3.
	 */
	private int tapeViewWidthMM;
	private Context context;

	public TapeDrawer(Context context, Tape tape, int type) {
		// The Rect cast selects the Context/Rect overload, so TextUtil is built from the screen's
		// display metrics rather than from an explicit resolution.
		this(context, tape, type, (Rect) null);
	}

	public TapeDrawer(Context context, Tape tape, int type, float resolution) {
		this(context, tape, type, resolution, null);
	}

	public TapeDrawer(Context context, Tape tape, int type, float resolution,
			Rect rect) {
		this.context = context;
		// TextUtil is scaled by the given resolution instead of the display metrics used by the
		// Context/Rect constructor.
		this.util = new TextUtil(resolution);
		this.type = type;
		this.tape = tape;
		this.tapeViewWidthMM = getTapeViewWidthMM(type);
	}

	public TapeDrawer(Context context, Tape tape, int type, Rect rect) {
		this.context = context;
		this.util = new TextUtil(context.getResources().getDisplayMetrics());
		this.type = type;
		this.tape = tape;
		this.tapeViewWidthMM = getTapeViewWidthMM(type);
	}

	/**
	 * Maps a draw type to the view width: type 0 gives 16 mm, type 3 gives 8 mm, any other type
	 * gives 18 mm.
	 */
	public static int getTapeViewWidthMM(int mDrawType) {
		int tapeViewWidthMM = 18;
		switch (mDrawType) {
		case 0:
			tapeViewWidthMM = 16;
			break;
		case 3:
			tapeViewWidthMM = 8;
			break;
		default:
			tapeViewWidthMM = 18;
			break;
		}
		
		return tapeViewWidthMM;
	}

	/**
	 * Draw order matters: white fill, then a clip that replaces any earlier clip, then items; the
	 * layout branch decides whether frame borders are redrawn afterwards.
	 */
	public void drawCanvas(Canvas canvas, AppData appData) {
		// get x0 offset and fill white
		float xOffset = tape.getTapeWMargin();
		canvas.drawColor(Color.WHITE);
		// tape length
		float tapeLength = xOffset + tape.getItemLength();
		// single and function
		if (tape.getTopFrameItem() != null
				&& tape.getTopFrameItem().getCenterImage() != null) {
			// With a centre image the clip ends at the right edge of the top frame's right rect,
			// truncated to a whole number.
			tapeLength = (int) tape.getTopFrameItem().getRightRect().right;
		} else {
			// when multi-zone
			if (tape.getTapeLength() - tape.getTapeWMargin() * 2 > tape
					.getItemLength()) {
				// Multi-zone tapes extend the clip to the full length minus the margin. Example:
				// margin 10, items 100, tape 300 gives 300 - 20 = 280 > 100, so the right edge
				// becomes 290.
				tapeLength = tape.getTapeLength() - tape.getTapeWMargin();
			}
		}
		// exception protect
		if (tapeLength > tape.getTapeLength() - tape.getTapeWMargin()) {
			// Caps the right edge so drawing never passes the trailing margin, whichever branch
			// above set it.
			tapeLength = tape.getTapeLength() - tape.getTapeWMargin();
		}

		// define tape clip rect
		canvas.clipRect(xOffset, // left
				tape.getTapeHMargin(), // top
				tapeLength, // right
				tape.getTapeWidth() - tape.getTapeHMargin(), // bottom
				Region.Op.REPLACE);

		// multi-zone
		if (tape.getLayoutType() == 1) {
			// Layout type 1 needs a top frame item, because its children are the root of the
			// recursive walk.
			drawSeparateLayout(canvas, tape.getTopFrameItem().getChildItem(),appData);
			// Draw border line
			drawBorderLine(canvas);

		} else {
			// single and function
			drawSingleLayout(canvas,appData);
		}
	}

	/**
	 * Replaces the clip with the whole tape so border strokes lying partly outside the margins are
	 * not cut; whatever sits under the border is erased in white before the border is drawn again.
	 */
	private void drawBorderLine(Canvas canvas) {
		RectF whitePath = new RectF(0, 0, tape.getTapeLength(),
				tape.getTapeWidth());
		// Print tape. Erase the line on the outside.
		canvas.clipRect(whitePath, Region.Op.REPLACE);
		eraseBorderLine(canvas, tape);
		TapeItem topFrameItem = tape.getTopFrameItem();
		topFrameItem.setPosition(new RectF(tape.getTopFrameItem().getPosition()));
		drawBorderLine(canvas, tape, topFrameItem);
	}

	// Paint the borderline in white you want to eliminate .
	private void eraseBorderLine(Canvas canvas, Tape tape) {
		TapeItem topFrameItem = tape.getTopFrameItem();

		// Frames without a border have nothing to erase.
		if ("LWBorderTypeNone".equals(topFrameItem.getBorderType())) {
			return;
		}

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);

		float outAreaMargin;
		// Same thickness mapping as getLineWidth: bold is the full out-area margin, thin is 2,
		// anything else is half the margin.
		if ("LWLineThicknessBold".equals(topFrameItem.getLineThickness())) {
			outAreaMargin = tape.getOutAreaMargin();
		} else if ("LWLineThicknessThin".equals(topFrameItem
				.getLineThickness())) {
			outAreaMargin = 2;
		} else {
			outAreaMargin = tape.getOutAreaMargin()/2;

		}

		// Set the rectangle
		RectF pathRect = new RectF(tape.getTopFrameItem().getPosition());
		// Dotted borders are overpainted in white along their own rect at the chosen width.
		if ("LWLineStyleDotted".equals(topFrameItem.getLineStyle())) {
			paint.setStrokeWidth(outAreaMargin);
			canvas.drawRect(pathRect, paint);
		} else if ("LWBorderTypeRound".equals(topFrameItem.getBorderType())) {
			paint.setStrokeWidth(outAreaMargin);
			// Round borders are erased on a rect grown by the width on every side, e.g. width 2
			// turns (10,10,100,50) into (8,8,102,52); both a square and a rounded outline are
			// painted so corners are covered.
			pathRect.set(pathRect.left - outAreaMargin, pathRect.top
					- outAreaMargin, pathRect.right + outAreaMargin,
					pathRect.bottom + outAreaMargin);
			canvas.drawRect(pathRect, paint);
			canvas.drawRoundRect(pathRect, tape.getOutAreaMargin(),
					tape.getOutAreaMargin(), paint);
		}
	}

	// draw border line
	public static void drawBorderLine(Canvas canvas, Tape tape, TapeItem frameItem) {

		String borderType = frameItem.getBorderType();
		// A null or "LWBorderTypeNone" border draws nothing.
		if (borderType == null || "LWBorderTypeNone".equals(frameItem.getBorderType())) {
			return;
		}

		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);

		// Set the rectangle
		RectF rect = frameItem.getPosition();
		RectF pathRect = new RectF(rect);
		float outAreaMargin = getLineWidth(tape, frameItem);
		// line width
		paint.setStrokeWidth(outAreaMargin);

		//dot line
		if ("LWLineStyleDotted".equals(frameItem.getLineStyle())) {
			// Dotted lines alternate 4 px drawn and 4 px gap, starting with a drawn segment.
			float[] intervals = new float[] { 4.0f, 4.0f };
			DashPathEffect dashEffect = new DashPathEffect(intervals, 0.0f);
			paint.setPathEffect(dashEffect);
		}

		if ("LWBorderTypeSquare".equals(frameItem.getBorderType())) {
			canvas.drawRect(pathRect, paint);

		} else if ("LWBorderTypeRound".equals(frameItem.getBorderType())) {

			// Corner radius is always the tape's out-area margin, whatever the line thickness.
			canvas.drawRoundRect(pathRect, tape.getOutAreaMargin(),
					tape.getOutAreaMargin(), paint);

		} else {
			// Square caps extend each single edge by half the stroke width at both ends, so
			// separate edges reach the corners.
			paint.setStrokeCap(Paint.Cap.SQUARE);
			if ("LWBorderTypeLeft".equals(frameItem.getBorderType())) {
				canvas.drawLine(pathRect.left, pathRect.top, pathRect.left,
						pathRect.bottom, paint);

			} else if ("LWBorderTypeRight".equals(frameItem.getBorderType())) {
				canvas.drawLine(pathRect.right, pathRect.top, pathRect.right,
						pathRect.bottom, paint);

			} else if ("LWBorderTypeTop".equals(frameItem.getBorderType())) {
				canvas.drawLine(pathRect.left, pathRect.top, pathRect.right,
						pathRect.top, paint);

			} else if ("LWBorderTypeBottom".equals(frameItem.getBorderType())) {
				canvas.drawLine(pathRect.left, pathRect.bottom, pathRect.right,
						pathRect.bottom, paint);

			} else if ("LWBorderTypeLeftRight"
					.equals(frameItem.getBorderType())) {
				canvas.drawLine(pathRect.left, pathRect.top, pathRect.left,
						pathRect.bottom, paint);
				canvas.drawLine(pathRect.right, pathRect.top, pathRect.right,
						pathRect.bottom, paint);

			} else if ("LWBorderTypeTopBottom".equals(frameItem
					.getBorderType())) {
				canvas.drawLine(pathRect.left, pathRect.top, pathRect.right,
						pathRect.top, paint);
				canvas.drawLine(pathRect.left, pathRect.bottom, pathRect.right,
						pathRect.bottom, paint);
			}
		}
	}

	// line width from the item's thickness setting
	private static float getLineWidth(Tape tape, TapeItem tapeItem) {
		float outAreaMargin;
		if ("LWLineThicknessBold".equals(tapeItem.getLineThickness())) {
			outAreaMargin = tape.getOutAreaMargin();
		} else if ("LWLineThicknessThin".equals(tapeItem
				.getLineThickness())) {
			outAreaMargin = 2;
		} else {
			outAreaMargin = tape.getOutAreaMargin()/2;

		}

		return outAreaMargin;
	}

	/**
	 * Draws each item in the list in order; a FrameItem has its border drawn before its children
	 * recurse, so children paint over the border, and item kinds not tested here are not drawn.
	 */
	private void drawSeparateLayout(Canvas canvas,
			ArrayList<TapeItem> itemList,AppData appData) {
		// draw each item In Item List
		for (TapeItem tapeItem : itemList) {

			// if FrameItem circulate
			if (tapeItem instanceof FrameItem) {
				// draw border line
				drawBorderLine(canvas, tape, tapeItem);
				// loop create children
				drawSeparateLayout(canvas, tapeItem.getChildItem(), appData);
			} else if (tapeItem instanceof ImageItem) {

				// Binarizer settings are static; low speed is the inverse of the app's print-speed
				// flag, and the model is set only when a printer and its USB model string are
				// present.
				LWPrintBitmapBinarizer.useDefaultTable = false;
				if(appData != null) {
					LWPrintBitmapBinarizer.isLowSpeed = !appData.getPrintSpeed();
					PrinterInformation pi = appData.getPrinter();
					if(pi != null) {
						String strParam = pi.getUsbmdl();
						if (strParam != null) {
							LWPrintBitmapBinarizer.setModelNumberFromUsbmdl(strParam);
						}
				}	}
				if( tape != null ){
					// The binarizer takes the tape width as a width define converted from the
					// millimetre value, not as raw millimetres.
					int width = Utility.convertActualTapeWidthToTapeWidthDefine(tape.getTapeWidthMM());
					LWPrintBitmapBinarizer.tapeWidth = width;
				}
				// image item
				ImageItem imageItem = (ImageItem) tapeItem;
				ImageDrawer.updateCanvas(canvas, tape, imageItem, type);
			} else if (tapeItem instanceof BarcodeItem) {
				// barCode item
				BarcodeItem barcodeItem = (BarcodeItem) tapeItem;
				BarcodeDrawer.updateCanvas(canvas, tape, barcodeItem, type);
			} else if (tapeItem instanceof QRCodeItem) {
				// qrCode item
				QRCodeItem qrcodeItem = (QRCodeItem) tapeItem;
				QRCodeDrawer.updateCanvas(canvas, tape, qrcodeItem, type);
			} else if (tapeItem instanceof TextItem) {
				// text Item
				TextItem textItem = (TextItem) tapeItem;
				TextDrawer.updateCanvas(canvas, tape, textItem, util,
						tape.getLayoutType() == 1, type,appData);
			}
		}

		// This block sits after the loop, so it runs at the end of every call, nested frame calls
		// included; it needs a non-null handwriting item.
		if (type != 4) {
			HandWriteItem handWriteItem = tape.getHandWriteItem();
			if (handWriteItem.getHandWritePathInfo() != null
					&& handWriteItem.getHandWritePathInfo().size() > 0) {
				float xScale = 1;
				if (type == 0
						|| type == 3) {
					// Scales handwriting from tape width to view width, e.g. type 3 (8 mm view) on
					// a 12 mm tape gives 8/12 ≈ 0.67.
					xScale = tapeViewWidthMM / (float) tape.getTapeWidthMM();
				}
				// Drawing handwritten
				float left = 0;
				// Clip the handwritten
				canvas.clipRect(tape.getTapeWMargin(), //x0
						tape.getTapeHMargin(), //y0
						tape.getTapeLength() - tape.getTapeWMargin(), //x1
						tape.getTapeWidth() - tape.getTapeHMargin(), //y1
						Region.Op.REPLACE);
				// The clip was replaced just above with the full printable area, so handwriting is
				// not confined to the current frame.
				HandWriteDrawer.drawCanvas(context, util, tape, canvas,
						handWriteItem.getHandWritePathInfo(), left,
						tape.getTapeHMargin(), xScale, tape.getmQRcodeRect(),	type);
			}
		}
	}

	/**
	 * The do/while(false) body runs exactly once; type 6 skips every item and handwriting but can
	 * still draw the top frame.
	 */
	private void drawSingleLayout(Canvas canvas,AppData appData) {

		TopFrameItem topFrameItem = tape.getTopFrameItem();

		do {
			if (type != 6) {
				// Items are found by fixed IDs: CTID-1 is text, CTID-2 an image and CTID-3 a code,
				// which may be a QR code or a barcode.
				TextItem textItem = (TextItem) tape.getTapeItemWithID("CTID-1");
				// image item
				ImageItem imageItem = (ImageItem) tape.getTapeItemWithID("CTID-2");
				TapeItem codeItem = tape.getTapeItemWithID("CTID-3");
				if( tape.getContentRect() != null && textItem != null ){
					// Text rotated 90 or 270 degrees is always centred; the whole tape is centred
					// only when the three widths overflow the content width, e.g. 150 + 60 + 0 >
					// 200.
					if( textItem.getRotateDegree() == 90 || textItem.getRotateDegree() == 270 ){
						String align = "LWTextAlignmentCenter";
						int righttLeft = Utility.convertTextAlignmentStringToType(align);
						float tapeSize = tape.getContentRect().right - tape.getContentRect().left;
						float textSize = textItem.getWidth();
						float imageSize = (imageItem == null)? 0 : imageItem.getWidth();
						float codeSize = (codeItem == null)? 0 : codeItem.getWidth();
						textItem.setAlign(righttLeft);
						if( tapeSize < (textSize + imageSize + codeSize)  ) {
							tape.setAlign(righttLeft);
						}
					}
				}

				// tape begin position
				float xOffset = tape.getTapeWMargin();

				float leftMargin = 0;
				float tapeLength = 0;
				// single and func
				if (topFrameItem != null) {
					if (topFrameItem.getCenterImage() != null) {
						// With a centre image the clip starts after the top frame's left rect,
						// whose width is truncated to a whole number.
						leftMargin = (int) topFrameItem.getLeftRect().width();
						tapeLength = (tape.getTapeLength() - tape.getTapeWMargin())
								- leftMargin;
					} else {
						tapeLength = tape.getTapeLength() - tape.getTapeWMargin();
					}
				} else {
					// one zone
					tapeLength = tape.getTapeLength() - tape.getTapeWMargin();
				}
				// exception process
				if (tapeLength > tape.getTapeLength() - tape.getTapeWMargin()) {
					tapeLength = tape.getTapeLength() - tape.getTapeWMargin();
				}

				// line margin
				canvas.clipRect(xOffset + leftMargin, tape.getTapeHMargin(), tapeLength,
						tape.getTapeWidth() - tape.getTapeHMargin());

				// image item
				if (imageItem.getImage() != null){
					LWPrintBitmapBinarizer.useDefaultTable = false;
					if(appData != null) {
						LWPrintBitmapBinarizer.isLowSpeed = !appData.getPrintSpeed();
						PrinterInformation pi = appData.getPrinter();
						if(pi != null) {
							String strParam = pi.getUsbmdl();
							if (strParam != null) {
								LWPrintBitmapBinarizer.setModelNumberFromUsbmdl(strParam);
							}
						}}

					if( tape != null ){
						int width = Utility.convertActualTapeWidthToTapeWidthDefine(tape.getTapeWidthMM());
						LWPrintBitmapBinarizer.tapeWidth = width;
					}
					// Items with align 0 are not drawn; the same test gates the QR code and the
					// barcode below.
					if(imageItem.getAlign() != 0 && imageItem.getImage() != null){
						ImageDrawer.updateCanvas(canvas, tape, imageItem, type);
					}
				}

				// The QR Code
				if(codeItem instanceof QRCodeItem){
					QRCodeItem qrcodeItem = (QRCodeItem)codeItem;
					if (qrcodeItem != null && qrcodeItem.getImage() != null && qrcodeItem.getAlign() != 0) {
						QRCodeDrawer.updateCanvas(canvas, tape, qrcodeItem, type);
					}
                }else if(codeItem instanceof BarcodeItem){
                    BarcodeItem barcodeItem = (BarcodeItem)codeItem;
                    if (barcodeItem != null && barcodeItem.getImage() != null && barcodeItem.getAlign() != 0) {
                        BarcodeDrawer.updateCanvas(canvas, tape, barcodeItem, type);
                    }
                }

				// text item, clipped to its own position
				RectF textRect = textItem.getPosition();
				// save/restore keeps the text-position clip from reaching the handwriting and
				// frame drawn afterwards.
				canvas.save();
				// Vertical text has a zero-width position (left equals right), so it is left
				// unclipped.
				if (textRect.left != textRect.right) {
					canvas.clipRect(textRect.left, textRect.top, textRect.right,
							textRect.bottom);
				}
				TextDrawer.updateCanvas(canvas, tape, textItem, util,
						tape.getLayoutType() == 1, type,appData);
				canvas.restore();

				if (type != 4) {
					HandWriteItem handWriteItem = tape.getHandWriteItem();
					if (handWriteItem.getHandWritePathInfo() != null
							&& handWriteItem.getHandWritePathInfo().size() > 0) {
						float xScale = 1;
						if (type == 0
								|| type == 3) {
							// Same view-to-tape scaling as the multi-zone path.
							xScale = tapeViewWidthMM / (float) tape.getTapeWidthMM();
						}
						// Drawing handwritten
						float left = 0;
						// Clip the handwritten
						canvas.clipRect(tape.getTapeWMargin(), //x0
								tape.getTapeHMargin(), //y0
								tape.getTapeLength() - tape.getTapeWMargin(), //x1
								tape.getTapeWidth() - tape.getTapeHMargin(), //y1
								Region.Op.REPLACE);
						HandWriteDrawer.drawCanvas(context, util, tape, canvas,
								handWriteItem.getHandWritePathInfo(), left,
								tape.getTapeHMargin(), xScale, tape.getmQRcodeRect(), type);
					}
				}
			}
		}while(false);
		// draw top Frame
		if (type != 4 && topFrameItem != null) {
			// The top frame is drawn last, over the full printable area, and only when it has a
			// centre image.
			if (topFrameItem.getCenterImage() != null) {
				// Clip the frame item
				canvas.clipRect(tape.getTapeWMargin(), //x0
						tape.getTapeHMargin(), //y0
						tape.getTapeLength() - tape.getTapeWMargin(), //x1
						tape.getTapeWidth() - tape.getTapeHMargin(), //y1
						Region.Op.REPLACE);

				TopFrameDrawer.updateCanvas(canvas, tape, topFrameItem, type);
			}
		}
	}

	/**
	 * Draws selection markers: six 6x6 squares at the corners and the top and bottom centres, red
	 * when adding an item, blue otherwise.
	 */
	public static void drawSelectedItemBorder(Canvas canvas,
											  RectF mSelectFrameRect, boolean addItem, Tape mTape) {
		RectF framePath = new RectF(mSelectFrameRect.left,
				mSelectFrameRect.top, mSelectFrameRect.right,
				mSelectFrameRect.bottom);
		// size of each square marker
		int drawSizeW = 6;
		int drawSizeH = 6;

		Paint paint = new Paint();
		if (addItem) {
			paint.setColor(Color.RED);
		} else {
			paint.setColor(Color.BLUE);
		}

		// A zero-width rect (vertical text) gets two 14 x 6 bars centred on its x, one at the top
		// and one at the bottom.
		if (framePath.left == framePath.right) {
			//when is Vertical textItem
			RectF fr = new RectF(framePath.left - 7, framePath.top,
					framePath.left + 7, framePath.top + 6);
			canvas.drawRect(fr, paint);
			fr = new RectF(framePath.left - 7, framePath.bottom - 6,
					framePath.left + 7, framePath.bottom);
			canvas.drawRect(fr, paint);

		} else {
			if (mTape.getLayoutType() == 0) {
				// Layout type 0 insets the markers 12 px on each side.
				framePath.left += 12;
				framePath.right -= 12;
			}
			//left, top
			RectF fr = new RectF(framePath.left, framePath.top, framePath.left
					+ drawSizeW, framePath.top + drawSizeH);
			canvas.drawRect(fr, paint);
			//center, top
			float drawCenterX = framePath.left + (framePath.right - framePath.left)
					/ 2f - 3;
			fr = new RectF(drawCenterX, framePath.top, drawCenterX + drawSizeW,
					framePath.top + drawSizeH);
			canvas.drawRect(fr, paint);
			//right, top
			float drawRightX = framePath.right - drawSizeW;
			fr = new RectF(drawRightX, framePath.top, framePath.right,
					framePath.top + drawSizeH);
			canvas.drawRect(fr, paint);

			//left, bottom
			fr = new RectF(framePath.left, framePath.bottom - drawSizeH,
					framePath.left + drawSizeW, framePath.bottom);
			canvas.drawRect(fr, paint);

			//center, bottom
			fr = new RectF(drawCenterX, framePath.bottom - drawSizeH,
					drawCenterX + drawSizeW, framePath.bottom);
			canvas.drawRect(fr, paint);

			//right, bottom
			fr = new RectF(drawRightX, framePath.bottom - drawSizeH,
					framePath.right, framePath.bottom);
			canvas.drawRect(fr, paint);
		}
	}

	/**
	 * Returns the view width chosen from the type in the constructor.
	 */
	public int getTapeViewWidthMM() {
		return tapeViewWidthMM;
	}
}
