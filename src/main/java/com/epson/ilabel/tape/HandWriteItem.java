/*
 * Tape item for handwriting, kept as a list of HandWriteDrawSetting strokes. Utility converts
 * between that list and an external format of string-keyed maps, in both directions. clone copies
 * the item's geometry and gives the copy its own list.
 */
package com.epson.ilabel.tape;

import android.graphics.RectF;

import com.epson.ilabel.HandWriteDrawSetting;
import com.epson.ilabel.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class HandWriteItem extends TapeItem{

	private ArrayList<HandWriteDrawSetting> pathInfo = new ArrayList<HandWriteDrawSetting>();
	
	/**
	 * 手書き情報を保持する
	 * @param pathInfo
	 */
	public void setHandWritePathInfo(ArrayList<HandWriteDrawSetting> pathInfo){
		
		// Stores the caller's list itself, so later changes the caller makes show up here.
		this.pathInfo = pathInfo;
	}
	
	/**
	 * 手書き情報を取得する
	 * @return
	 */
	public ArrayList<HandWriteDrawSetting> getHandWritePathInfo(){
		
		return this.pathInfo;
	}
	
	/**
	 * 外部フォーマットの手書きデータから手書き情報を設定する
	 * @param dataInfo
	 */
	public void setHandWriteData(ArrayList<HashMap<String, Object>> dataInfo){
		
		// Null or empty input is ignored, keeping the current strokes.
		if(dataInfo != null){
			if(dataInfo.size() > 0){
				this.pathInfo = Utility.handWriteDrawSettingHashParser(dataInfo);
			}
		}
	}
	
	/**
	 * 手書き情報を外部フォーマットで取得する
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getHandWriteData(){
		
		// Returns null, not an empty list, when there are no strokes.
		ArrayList<HashMap<String, Object>> infoData = null;
		if(this.pathInfo != null){
			if(this.pathInfo.size() > 0){
				infoData = Utility.handWriteDrawSettingListParser(this.pathInfo);
			}
		}
		return infoData;
	}
	
	/**
	 * オーバーライド
	 * データのコピーを作成する
	 */
	@Override
	public HandWriteItem clone(){
		HandWriteItem newItem = new HandWriteItem();
		newItem.setAlign(align);
		newItem.setBorderType(borderType);
		newItem.setItemID(itemID);
		newItem.setLineStyle(lineStyle);
		newItem.setLineThickness(lineThickness);
		newItem.setPosition(new RectF(position.left, position.top,
				position.right, position.bottom));
		// The frame rectangle is copied only when present.
		if(framePosition != null)
		    newItem.setFramePosition(new RectF(framePosition));
		newItem.setRatio(ratio);
		newItem.setReverse(isReverse);

		if(this.pathInfo != null){
			// The list copy is shallow, so HandWriteDrawSetting objects are shared.
			newItem.setHandWritePathInfo((ArrayList<HandWriteDrawSetting>) this.pathInfo.clone());
		}
		
		return newItem;
	}
}
