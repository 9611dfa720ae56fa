/*
 * Records one print event for upload. It builds a WLW011 request from the PrintLogContainer and
 * queues the request's key-value string in the pending table through PrintLogTaskManager. It then
 * starts draining the queue unless a drain is already running. With a null container nothing is
 * queued, but a stalled queue can still be restarted.
 */
package com.epson.ilabel.printlog;

import android.content.Context;

import com.epson.ilabel.AppData;
import com.epson.ilabel.Utility;
import com.epson.ilabel.net.entity.request.WLW011RequestPrintdataEntity;
import com.epson.ilabel.printer.PrinterInformation;
import com.epson.ilabel.utility.LanguageHelper;
import com.epson.ilabel.utility.LogUtils;

public class PrintLog {
	public PrintLog(Context context, AppData appData, PrintLogContainer contents) {
		
		// タスクの作成
		PrintLogTaskManager printLogTask = new PrintLogTaskManager(context);
		
		// コンテンツカテゴリをセットする
		if(contents != null){
			// Types 2 and 3 get a "Catalog." prefix and types 4 and 5 a "Layout." prefix, using
			// the last selected form or layout name from AppData. This replaces whatever category
			// the container built; other types keep theirs.
			switch(contents.templateType){
			case 2 : 
			case 3 :
				contents.category = "Catalog." + appData.getLastSelectFormName();
				break;
			case 4 : 
			case 5 :
				contents.category = "Layout." + appData.getLastSelectLayoutName();
				break;
			default :
				break;
			}
			
			WLW011RequestPrintdataEntity reqEntity = new WLW011RequestPrintdataEntity(context);
			reqEntity.language = contents.language != null ? contents.language : LanguageHelper.getEnglishName();
			reqEntity.category = contents.category;
			reqEntity.content = contents.content;
			
			PrinterInformation pi = appData.getPrinter();
			reqEntity.printer = pi.getUsbmdl();
			// A zero width, as set for string-built containers, falls back to the width reported
			// by the printer status.
			reqEntity.tape_width = contents.tape_width != 0 ? contents.tape_width : Utility.convertTapeWidthDefineToActualTapeWidth(appData.getPrinterStatus().getTapeWidth());
			reqEntity.copies = appData.getCopyCount();
			reqEntity.tape_length = contents.tape_length;
			
			printLogTask.add(reqEntity.getKeyValue());
		}
		LogUtils.d("PrintLog count = " + printLogTask.selectCount());
		// The static flag is set before send, so a PrintLog created while uploads run only queues
		// its row; the manager's close clears the flag.
		if(!PrintLogTaskManager.isBusy){
			PrintLogTaskManager.isBusy = true;
			printLogTask.send();
		}
	}
}
