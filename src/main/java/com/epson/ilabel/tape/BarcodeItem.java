/*
 * Barcode variant of CodeItem. It holds the symbology number, the check-digit flag, the NW7 start
 * and stop characters and whether text is printed under the bars, and renders the code text into a
 * Bitmap through LWPrintBarcode. The no-argument render runs from setCodeText and only when no
 * image exists yet; the two-argument render always rebuilds at the given height and resolution.
 * clone copies an item, and convert builds one from a QRCodeItem.
 */
package com.epson.ilabel.tape;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.epson.ilabel.Utility;
import com.epson.lwprint.sdk.LWPrintBarcode;

import java.io.UnsupportedEncodingException;

/**
 * バーコードを扱うクラス
 *
 */
public class BarcodeItem extends CodeItem {

	/**
	 * Numbers 0 to 7 map to SDK symbologies in convertBarcodeType; 3 is NW7.
	 */
	private int barcodeType = 0;
	private boolean checkDigit = false;
	private String startCharacter = null;
	private String stopCharacter = null;
	private boolean isShowText = true;
	
	public int getBarcodeType() {
		return barcodeType;
	}

	public void setBarcodeType(int type) {
		barcodeType = type;
	}
	
	public String getBarcodeTypeForString() {
		
		// Utility maps the number to its stored string form; setBarcodeTypeForString does the
		// reverse.
		return Utility.convertBarcodeTypeToString(barcodeType);
	}

	public void setBarcodeTypeForString(String typeStr) {

		barcodeType = Utility.convertBarcodeTypeStringToType(typeStr);
	}
	
	public boolean isCheckDigit() {

		return checkDigit;
	}

	public void setCheckDigit(boolean checkDigit) {

		this.checkDigit = checkDigit;
	}
	
	public String getStartCharacter() {
		String character = null;
		// スタート文字はNW7のみ
		if (barcodeType == 3) {
			character = startCharacter;
		}
		return character;
	}

	public void setStartCharacter(String startCharacter) {
		this.startCharacter = startCharacter;
	}

	public String getStopCharacter() {
		String character = null;
		// ストップ文字はNW7のみ
		if (barcodeType == 3) {
			character = stopCharacter;
		}
		return character;
	}

	public void setStopCharacter(String stopCharacter) {
		this.stopCharacter = stopCharacter;
	}

	public boolean getShowText() {

		return isShowText;
	}
	
	public void setIsShowText(boolean isShow) {

		isShowText = isShow;
	}
	
	/**
	 * バーコードイメージを作成する
	 */
	public void createBitmapImage(int height, int resolution){
		
		// The old bitmap is recycled before rebuilding to free its pixel memory; anyone still
		// holding that reference must not draw it afterwards.
		if (image != null) {
			image.recycle(); //bitmapメモリを開放
			image = null;
		}
		
		if (text != null) {
			try {
				String codeText = text;
				if (barcodeType == 3) {
					// Example: type 3 with text "1234", start "A" and stop "B" encodes "A1234B"; a
					// null start or stop adds nothing.
					codeText = (startCharacter != null ? startCharacter : "") + codeText + (stopCharacter != null ? stopCharacter : "");
				}
				
				// Characters outside Windows-1252 are replaced by that charset's replacement byte.
				byte[] barcodeByte = codeText.toString().getBytes("Windows-1252");
		
				// A zero height skips rendering and leaves the image null.
				if (barcodeByte != null && height != 0) {
					LWPrintBarcode.Type type = convertBarcodeType();

					image = LWPrintBarcode.makeCode(barcodeByte, type,
							LWPrintBarcode.Width.Standard,
							LWPrintBarcode.Ratio.Medium, isShowText,
							checkDigit, height, resolution);

				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * バーコードイメージを作成する
	 */
	@Override
	public void createBitmapImage(){
		// Does nothing once an image exists, so a later setCodeText keeps the old picture until
		// the two-argument method rebuilds it.
		if(image == null){
			if(text != null){
				try {
					String codeText = text;
					if (barcodeType == 3) {
						codeText = (startCharacter != null ? startCharacter : "") + codeText + (stopCharacter != null ? stopCharacter : "");
					}

					byte[] barcodeByte = codeText.toString().getBytes("Windows-1252");
					
					if(barcodeByte != null){
						// Renders at a fixed height of 100 and resolution 360.
						int barCodeHeight = 100;
						if(barCodeHeight != 0){
							LWPrintBarcode.Type type = convertBarcodeType();									
							image = LWPrintBarcode.makeCode(
									barcodeByte, 
									type, 
									LWPrintBarcode.Width.Standard, 
									LWPrintBarcode.Ratio.Medium, 
									isShowText, 
									checkDigit, 
									barCodeHeight, 
									360);
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * オーバーライド
	 * データのコピーを作成する
	 */
	@Override
	public BarcodeItem clone(){
		BarcodeItem newItem = new BarcodeItem();
		
		newItem.setAlign(super.align);
		newItem.setBorderType(super.borderType);
		newItem.setItemID(super.itemID);
		newItem.setLineStyle(super.lineStyle);
		newItem.setLineThickness(super.lineThickness);
		newItem.setPosition(new RectF(super.position.left, super.position.top, super.position.right, super.position.bottom));
		if(super.framePosition != null){
			newItem.setFramePosition(new RectF(super.framePosition));
		}
		if(super.contentsPosition != null){
			// The contents rectangle is passed by reference, so original and copy share it, while
			// position and frame get new RectF objects.
			newItem.setContentsPosition(super.contentsPosition);
		}
		newItem.setRatio(super.ratio);
		// setCodeText runs before the type and flags are copied, so the image it renders uses the
		// defaults; the copied image, when the source has one, replaces it.
		newItem.setCodeText(this.getCodeText());
		newItem.setBarcodeType(barcodeType);
		newItem.setCheckDigit(checkDigit);
		newItem.setStartCharacter(startCharacter);
		newItem.setStopCharacter(stopCharacter);
		
		if (image != null) {
			// The copy is a mutable RGB_565 bitmap.
			newItem.setImage(image.copy(Bitmap.Config.RGB_565, true));
		}
		
		newItem.setReverse(super.isReverse);
		
		newItem.setIsShowText(this.isShowText);
		newItem.setCodeType(this.getCodeType());
		
		return newItem;
		
	}
	
	/**
	 * コンバータ
	 * QRコードからBarコードへの変換を行う
	 * @return
	 */
	public static BarcodeItem convert(QRCodeItem item){
		// No barcode settings come from the QR item, so the type stays 0, the check digit off and
		// the text shown.
		BarcodeItem newItem = new BarcodeItem();
		
		newItem.setAlign(item.getAlign());
		newItem.setBorderType(item.getBorderType());
		newItem.setItemID(item.getItemID());
		newItem.setLineStyle(item.getLineStyle());
		newItem.setLineThickness(item.getLineThickness());
		RectF rect = item.getPosition();
		newItem.setPosition(new RectF(rect.left, rect.top, rect.right, rect.bottom));
		newItem.setRatio(item.getRatio());
		newItem.setCodeText(item.getCodeText());
		
		if (item.getImage() != null) {
			newItem.setImage(item.getImage().copy(Bitmap.Config.RGB_565, true));
		}
		
		newItem.setCodeType(CodeItem.CODE_TYPE_BARCODE);
		
		return newItem;
		
	}
	
	/**
	 * バーコード種別をSDKのバーコード型に変換する
	 * @return
	 */
	private LWPrintBarcode.Type convertBarcodeType(){
		// Any number outside 0 to 7 falls back to JAN8.
		LWPrintBarcode.Type type = LWPrintBarcode.Type.JAN8;
		switch(barcodeType){
		case 0 :
			type = LWPrintBarcode.Type.CODE39;
			break;
		case 1:
			type = LWPrintBarcode.Type.CODE128;
			break;
		case 2:
			type = LWPrintBarcode.Type.ITF;
			break;
		case 3:
			type = LWPrintBarcode.Type.NW7;
			break;
		case 4:
			type = LWPrintBarcode.Type.UPCA;
			break;
		case 5:
			type = LWPrintBarcode.Type.UPCE;
			break;
		case 6:
			type = LWPrintBarcode.Type.JAN8;
			break;
		case 7:
			type = LWPrintBarcode.Type.JAN13;
			break;
		default:
			break;
		}
		
		return type;
	}
}
