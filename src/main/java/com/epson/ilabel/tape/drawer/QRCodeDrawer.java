/*
 * Draws a QR code item by scaling its image to the contents rectangle. It then draws the frame
 * border and, when the item is selected and type is 0, the selection outline.
 */
package com.epson.ilabel.tape.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.epson.ilabel.tape.QRCodeItem;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeItem;
import com.epson.ilabel.tape.TextItem;

public class QRCodeDrawer {
	public static void updateCanvas(Canvas canvas, Tape tape, QRCodeItem qrCodeItem, int type) {
		// draw image
		// 1. modify rect for draw area.
		// 2. draw image
		if (tape.getLayoutType() == 0 && qrCodeItem.getAlign() == 0) {
			TextItem textItem = (TextItem)tape.getTapeItemWithID("CTID-1");
			if (textItem != null && textItem.isAutoFitMode()){
				return;
			}
		}

		if (qrCodeItem.getImage() != null) {
			RectF imgRect = qrCodeItem.getContentsPosition();

			if (imgRect != null) {
				// Sizes that truncate below one pixel return early, so the border is skipped as
				// well.
				if ((int)imgRect.width() <= 0 || (int)imgRect.height() <= 0) {
					return;
				}
				Bitmap drawImg = Bitmap.createScaledBitmap(qrCodeItem.getImage(), (int)imgRect.width(), (int)imgRect.height(), false);
				if (drawImg != null) {
					canvas.drawBitmap(drawImg, imgRect.left, imgRect.top, null);
					// createScaledBitmap can return its source when no scaling is needed, so this
					// check keeps the item's own image from being recycled.
					if (drawImg != qrCodeItem.getImage()) {
						drawImg.recycle();
					}
				}
			}
		}
		// draw border line
		TapeItem borderItem = new TapeItem();
		borderItem.setBorderType(qrCodeItem.getBorderType());
		borderItem.setLineStyle(qrCodeItem.getLineStyle());
		borderItem.setLineThickness(qrCodeItem.getLineThickness());
		RectF imgRect = qrCodeItem.getFramePosition();
		borderItem.setPosition(imgRect);
		TapeDrawer.drawBorderLine(canvas, tape, borderItem);
		if (qrCodeItem.getItemID().equals(tape.getSelectedItemID())){
			if (type == 0) {
				TapeDrawer.drawSelectedItemBorder(canvas, qrCodeItem.getPosition(), tape.getIsLongPressing(), tape);
			}
		}
	}
}
