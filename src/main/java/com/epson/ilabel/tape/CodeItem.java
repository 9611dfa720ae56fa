/*
 * Base class for QR and barcode items. It stores the code text, the rendered Bitmap, a contents
 * rectangle and a code type of 0 for QR or 1 for barcode. setCodeText calls createBitmapImage,
 * which does nothing here and is overridden by subclasses. getContentsPosition, getWidth and
 * getPosition read the current tape from TapeManager and collapse the item when the layout type is
 * 0, the alignment is 0 and text item "CTID-1" is in auto-fit mode.
 */
package com.epson.ilabel.tape;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * コードを扱うクラス
 * 必要に応じてQR、Barcodeの扱い分けを行う
 *
 */
public class CodeItem extends TapeItem{
	/**
	 * コードタイプ
	 * QRコード
	 */
	public static final int CODE_TYPE_QRCODE = 0;
	/**
	 * コードタイプ
	 * バーコード
	 */
	public static final int CODE_TYPE_BARCODE = 1;
	/**
	 * 現在のコードタイプ
	 */
	private int currentType = 0;
	
	/**
	 * コード文字列
	 */
	protected String text = null;
	
	/**
	 * コード画像
	 */
	protected Bitmap image = null;
	
	/**
	 * コードをコントロールする矩形
	 */
	protected RectF contentsPosition = null;

	
	public CodeItem() {
		// Every code item starts with this ID; clone and convert overwrite it with the source's
		// ID.
		itemID = "CTID-3";
	}
	
	/**
	 * コードタイプを設定する
	 * @param type
	 */
	public void setCodeType(int type){
		currentType = type;
	}
	
	/**
	 * コードタイプを取得する
	 * @return コードタイプ
	 */
	public int getCodeType(){
		return currentType;
	}
	
	/**
	 * コード元テキストを設定する
	 * @param text
	 */
	public void setCodeText(String text){
		this.text = text;
		createBitmapImage();
	}
	
	/**
	 * コード元テキストを取得する
	 * @return コード元テキスト
	 */
	public String getCodeText(){
		return text;
	}
	
	public void setImage(Bitmap image) {
		this.image = image;
	}

	public Bitmap getImage() {
		
		return image;
	}
	
	public void setCodeAlignment(int alignment) {
		
		super.setAlign(alignment);
	}
	
	/**
	 * サブクラスで画像を作成する
	 */
	public void createBitmapImage() {
		
	}
	
	public void setContentsPosition(RectF position) {
		contentsPosition = position;
	}
	
	/**
	 * コード部分の座標を取得する
	 * @return 座標情報
	 */
	public RectF getContentsPosition() {
		Tape tape = TapeManager.getInstance().getCurrentTape();
		
		// In the collapsed case the contents rectangle is reported as null instead of the stored
		// one.
		if(tape.getLayoutType() == 0 && this.align == 0){
			TextItem textItem = (TextItem) tape.getTapeItemWithID("CTID-1");
			if(textItem != null){
				if(textItem.isAutoFitMode()){
					return null;
				}
			}
		}
		
		return contentsPosition;
	}
	
	/**
	 * 幅を取得する
	 * @return 幅
	 */
	@Override
	public float getWidth() {
		Tape tape = TapeManager.getInstance().getCurrentTape();
		
		if(tape.getLayoutType() == 0 && this.align == 0){
			TextItem textItem = (TextItem) tape.getTapeItemWithID("CTID-1");
			if(textItem != null){
				if(textItem.isAutoFitMode()){
					return 0;
				}
			}
		}
		
		// Example: left 10 and right 60 give a width of 50; the collapsed case gives 0.
		return super.position.right - super.position.left;
	}

	@Override
	public RectF getPosition() {
		Tape tape = TapeManager.getInstance().getCurrentTape();
		
		if(tape != null){
			if(tape.getLayoutType() == 0 && this.align == 0){
				TextItem textItem = (TextItem) tape.getTapeItemWithID("CTID-1");
				if(textItem != null){
					if(textItem.isAutoFitMode()){
						// Keeps top and bottom but sets left and right to 0, making a zero-width
						// rectangle; the stored position is unchanged.
						return new RectF(0, super.position.top, 0, super.position.bottom);
					}
				}
			}
		}
		
		return super.position;
	}

}
