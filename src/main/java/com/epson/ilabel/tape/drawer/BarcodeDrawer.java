/*
 * Draws a barcode item onto a tape canvas. Its image is scaled to the item height with the aspect
 * ratio kept and clipped to the item and its contents rectangle. A border is then drawn around the
 * item, grown by the tape's outer margin, and a selection outline is added when the item is
 * selected and type is 0.
 */
package com.epson.ilabel.tape.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Region;

import com.epson.ilabel.tape.BarcodeItem;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeItem;
import com.epson.ilabel.tape.TextItem;

public class BarcodeDrawer {
	public static void updateCanvas(Canvas canvas, Tape tape, BarcodeItem barcodeItem, int type) {
		// draw image
		// 1. modify rect for draw area.
		// 2. draw image
		if (tape.getLayoutType() == 0 && barcodeItem.getAlign() == 0) {
			TextItem textItem = (TextItem)tape.getTapeItemWithID("CTID-1");
			if (textItem != null && textItem.isAutoFitMode()){
				return;
			}
		}

		if (barcodeItem.getImage() != null) {
			// Example: item height 50 and a 200x100 image give a 100x50 rect at the origin, so
			// without a contents position the image lands at the canvas's top-left.
			RectF imgRect = ImageDrawer.adjustRect(barcodeItem.getHeight(), barcodeItem.getImage().getWidth(), barcodeItem.getImage().getHeight());
			RectF _drawRect = barcodeItem.getContentsPosition();
			if (imgRect != null) {
				if (imgRect.width() <= 0.0F && imgRect.height() <= 0.0F) {
					return;
				}
				Bitmap drawImg = Bitmap.createScaledBitmap(barcodeItem.getImage(), (int)imgRect.width(), (int)imgRect.height(), false);
				if (drawImg != null) {
					if (_drawRect != null) {
						// Both clips intersect, so only the part inside the item and its contents
						// rectangle shows; save and restore keep the clip from affecting later
						// drawing.
						canvas.save();
						Region.Op op = Region.Op.INTERSECT;
						canvas.clipRect(barcodeItem.getPosition());
						canvas.clipRect(_drawRect, op);
						canvas.drawBitmap(drawImg, _drawRect.left, _drawRect.top, null);
						canvas.restore();
					}else{
						canvas.drawBitmap(drawImg, imgRect.left, imgRect.top, null);
					}
					if (drawImg != null) {
						drawImg.recycle();
					}
				}
			}
		}

		// draw border line
		TapeItem borderItem = new TapeItem();
		borderItem.setBorderType(barcodeItem.getBorderType());
		borderItem.setLineStyle(barcodeItem.getLineStyle());
		borderItem.setLineThickness(barcodeItem.getLineThickness());
		RectF barcodePos = barcodeItem.getPosition();
		// Half the outer margin is added on each side, so a margin of 4 moves every edge out by 2.
		RectF _drawRect2 = new RectF(barcodePos.left - tape.getOutAreaMargin() / 2.0f, barcodePos.top - tape.getOutAreaMargin() / 2.0f,
				barcodePos.right + tape.getOutAreaMargin() / 2.0F, barcodePos.bottom + tape.getOutAreaMargin() / 2.0F);
		borderItem.setPosition(_drawRect2);
		TapeDrawer.drawBorderLine(canvas, tape, borderItem);
		if (barcodeItem.getItemID().equals(tape.getSelectedItemID())){
			if (type == 0) {
				TapeDrawer.drawSelectedItemBorder(canvas, barcodeItem.getPosition(), tape.getIsLongPressing(), tape);
			}
		}
	}
}
