/*
 * Holds one saved layout: its raw map, the Tape parsed from it, its file path and name, a
 * selection flag and a one-line summary of date, tape width and length. setLayoutData parses the
 * map and, only when parsing succeeds, stores it and builds the summary. The summary reads the
 * AppData given to setApp, so setApp must come first for the summary to use it. Until a successful
 * setLayoutData, getTapeObject and getTapeData return null.
 */
package com.epson.ilabel;

import android.annotation.SuppressLint;
import android.content.Context;

import com.epson.ilabel.tape.AnalyzeLayoutData;
import com.epson.ilabel.tape.Tape;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * レイアウトデータクラス
 *
 */
public class LayoutData {

	/**
	 * Public, and also reachable through setIsSelectItem and getIsSelectItem.
	 */
	public Boolean	isSelect	  = false;
	public String	layoutFilePath = null;
	public HashMap<String, Object> layoutData = null;
	public int		resourceID;
	private String tapeData = null;
	private String fileName = null;
	private Tape tapeObj  = null;
	private Context context = null;
	private AppData app = null;

	//-----------------------------------------------------------------------
	public LayoutData() {
	}
	
	//-----------------------------------------------------------------------
	public void setIsSelectItem(Boolean flag) {
		isSelect = flag;
	}
	
	//-----------------------------------------------------------------------
	public Boolean getIsSelectItem() {
		return isSelect;
	}
	
	//-----------------------------------------------------------------------
	public void setLayoutData(HashMap<String, Object> data, Context context, boolean isLabelPrint) {
		// A null result leaves every field unchanged, including any earlier layout.
		Tape obj = AnalyzeLayoutData.createLayout(data, isLabelPrint, context);
		
		if(obj != null) {
			this.context = context;
			tapeObj = obj;
			createTapeData(data);
			layoutData = data;
		}
	}
	
	//-----------------------------------------------------------------------
	public HashMap<String, Object> getLayoutData() {
		return layoutData;
	}
	
	//-----------------------------------------------------------------------
	public Tape getTapeObject() {
		return tapeObj;
	}
	
	//-----------------------------------------------------------------------
	public void setLayoutFilePath(String filePath) {
		layoutFilePath = filePath;
		
		// fileName is recomputed on each new path so it stays in step with layoutFilePath.
		fileName = Utility.removeFileExtension(filePath);
	}
	
	//-----------------------------------------------------------------------
	public String getLayoutFilePath() {
		return layoutFilePath;
	}
	
	//-----------------------------------------------------------------------
	public String getFileName() {
		return fileName;
	}
	
	//-----------------------------------------------------------------------
	public String getTapeData() {
		return tapeData;
	}
	
	//-----------------------------------------------------------------------
	@SuppressLint("SimpleDateFormat")
	private void createTapeData(HashMap<String, Object> data) {
		if(data == null) {
			return;
		}
		
		// Without a creation date tapeData is left as it was.
		Date date = tapeObj.getCreateDate();
		if(date == null) {
			return;
		}
		// kk is the 1 to 24 hour, so a time in the first hour after midnight shows as 24, such as
		// 24:30:00.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss");
		String strDate = sdf.format(date);
		
		Integer width = tapeObj.getTapeWidthMM();
		Integer length = tapeObj.getDisplayLength();
		
		tapeData = context.getString(R.string.Save_File_Format, strDate,
				Utility.tapeWidthMmToInchStyleAsNeeded(width.intValue(), app),
				Utility.mmToInchAsNeeded(length.intValue(), app));
	}
	
	//-----------------------------------------------------------------------
	public String parseFileName(String layoutPath) {
		// Uses only its argument, not this object's state.
		return Utility.lastPathComponent(layoutPath);
	}
	
	//-----------------------------------------------------------------------
	public void setApp(AppData app) {
		this.app = app;
	}
	
	//-----------------------------------------------------------------------
	public AppData getApp() {
		return app;
	}
	
	//-----------------------------------------------------------------------
	public Boolean isMixLengthTape() {
		// Needs a successful setLayoutData first, since tapeObj is null before it.
		return tapeObj.isMixLength();
	}
}
