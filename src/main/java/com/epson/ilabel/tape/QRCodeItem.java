/*
 * Label item that renders its text as a QR code. createBitmapImage turns the text into bytes using
 * the charset chosen from qrEncodeType, then draws it with LWPrintQRCode. qrSizeType decides
 * whether a quiet zone is added. clone copies an existing QRCodeItem, and convert builds a new one
 * from a BarcodeItem's layout and text.
 */
package com.epson.ilabel.tape;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.epson.ilabel.Utility;
import com.epson.lwprint.sdk.LWPrintQRCode;

import java.io.UnsupportedEncodingException;

public class QRCodeItem extends CodeItem {

	protected String qrEncodeType;
	protected String qrSizeType;

	public void setQREncodeType(String encodeType) {
		qrEncodeType = encodeType;
	}

	public String getQREncodeType() {
		return qrEncodeType;
	}

	public void setQRSizeType(String sizeType) {
		qrSizeType = sizeType;
	}

	public String getQRSizeType() {
		return qrSizeType;
	}

	public boolean hasQuietZone() {
		boolean hasQuietZone = true;
		// A null size type counts as standard, so it gets a quiet zone; any string other than
		// "LWQRCodeSizeStandard" gets none.
		if (qrSizeType == null) {
			hasQuietZone = true;
		} else {
			hasQuietZone = (qrSizeType.equals("LWQRCodeSizeStandard")) ? true
					: false;
		}
		return hasQuietZone;
	}

	@Override
	public void createBitmapImage() {
		// An existing image is kept as it is, so changed text renders only once image is null.
		if (image == null && text != null) {

			try {
				// An unsupported charset lands in the catch, and image stays null.
				byte[] data = text.toString().getBytes(
						Utility.getCharsetFromQREncodeType(this.qrEncodeType));
				int moduleSize = 100;
				LWPrintQRCode.DataCorrectQuality correctionLevel = LWPrintQRCode.DataCorrectQuality.Low;
				Bitmap bitmap = LWPrintQRCode.makeCode(data, moduleSize,
						correctionLevel, hasQuietZone());
				image = bitmap;

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public QRCodeItem clone() {
		QRCodeItem newItem = new QRCodeItem();
		newItem.setAlign(align);
		newItem.setBorderType(borderType);
		newItem.setItemID(itemID);
		newItem.setLineStyle(lineStyle);
		newItem.setLineThickness(lineThickness);
		newItem.setPosition(new RectF(position.left, position.top,
				position.right, position.bottom));
		if(framePosition != null)
		    newItem.setFramePosition(new RectF(framePosition));
		if(contentsPosition != null)
		    newItem.setContentsPosition(contentsPosition);
		newItem.setRatio(ratio);
		newItem.setCodeText(text);
		if (image != null)
			newItem.setImage(image.copy(Bitmap.Config.ARGB_4444, true));
		newItem.setCodeType(0);
		newItem.setReverse(isReverse);
		newItem.setQREncodeType(qrEncodeType);
		newItem.setQRSizeType(qrSizeType);
		return newItem;
	}

	/**
	 * Convert BarcodeItem to QRCodeItem
	 *
	 * @param item
	 *            BarcodeItem to be converted
	 * @return New QRCodeItem
	 */
	public static QRCodeItem convert(final BarcodeItem item) {
		QRCodeItem newItem = new QRCodeItem();
		newItem.setAlign(item.getAlign());
		newItem.setBorderType(item.getBorderType());
		newItem.setItemID(item.getItemID());
		newItem.setLineStyle(item.getLineStyle());
		newItem.setLineThickness(item.getLineThickness());
		RectF rect = item.getPosition();
		newItem.setPosition(new RectF(rect.left, rect.top,
				rect.right, rect.bottom));
		newItem.setRatio(item.getRatio());
		newItem.setCodeText(item.getCodeText());
		newItem.setCodeType(0);

		// Converted items are always UTF8-encoded, and qrSizeType stays null, so hasQuietZone
		// returns true.
		newItem.setQREncodeType(
				"LWQREncodeTypeUTF8");
		// A QR image is rendered only when the source barcode already had one.
		if (item.getImage() != null)
			newItem.createBitmapImage();

		return newItem;
	}
}
