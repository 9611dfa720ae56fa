/*
 * Frame that holds child items laid out in a single row or column. The direction is stored as a
 * Boolean and converted to and from the strings "LWLayoutDirectionHorizontal" and
 * "LWLayoutDirectionVertical". clone copies the frame's own properties and clones each child.
 */
package com.epson.ilabel.tape;

import android.graphics.RectF;

/**
 * 
 * <h3>フレームを構成するクラス</h3>
 * <p>
 * <pre>
 * 内部にさらにフレームを所持する場合、その情報を子要素として
 * 保持する。
 * </pre>
 * </p>
 *
 */
public class FrameItem extends TapeItem {
	
	Boolean isHorizontal = false;	//コンテナアイテムの縦書き横書き判定

	/**
	 * 縦書き横書き設定を文字列から設定する
	 * @param directionStr
	 */
	public void setDirectionForString(String directionStr) {
		
		// Null leaves the direction unchanged; any string other than the horizontal one sets
		// vertical.
		if (directionStr != null) {
			if (directionStr.equals("LWLayoutDirectionHorizontal")) {
				this.isHorizontal = true;
			} else {
				this.isHorizontal = false;
			}
		}
	}

	/**
	 * フレームのレイアウト方向を文字列で取得する
	 * @return
	 */
	public String getDirectionForString() {
		String directionStr;

		if (isHorizontal) {
			directionStr = "LWLayoutDirectionHorizontal";
		} else {
			directionStr = "LWLayoutDirectionVertical";
		}

		return directionStr;
	}

	
	/**
	 * フレームレイアウトの種類を設定する
	 * @param flag true:横一列 、false: 縦一列
	 */
	public void setIsHorizontal(Boolean flag){

		isHorizontal = flag;
	}
	
	/**
	 * フレームレイアウトの種類を取得する
	 * @return
	 */
	public Boolean getIsHorizontal(){
		
		return isHorizontal;
	}
	
	
	/**
	 * オーバーライド
	 * データのコピーを作成する
	 */
	@Override
	public FrameItem clone(){
		FrameItem newItem = new FrameItem();

		newItem.setAlign(super.align);
		newItem.setBorderType(super.borderType);
		newItem.setItemID(super.itemID);
		newItem.setLineStyle(super.lineStyle);
		newItem.setLineThickness(super.lineThickness);
		newItem.setPosition(new RectF(super.position.left, super.position.top, super.position.right, super.position.bottom));
		newItem.setRatio(super.ratio);
		
		newItem.setIsHorizontal(this.isHorizontal);
		
		// Each child is copied through its own clone, so frames nested inside are copied
		// recursively rather than shared.
		for(TapeItem item : super.childItem){
			newItem.setChildItem(item.clone());
		}
		
		newItem.setReverse(super.isReverse);
		
		return newItem;
	}
}
