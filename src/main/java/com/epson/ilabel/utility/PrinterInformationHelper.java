/*
 * Resolves a printer's numeric model number from its USB model string, returning 1001 whenever the
 * number cannot be found.
 */
package com.epson.ilabel.utility;

import com.epson.ilabel.printer.PrinterInformation;
import com.epson.lwprint.sdk.LWPrintForApp;
import com.epson.lwprint.sdk.LWPrintProductInformation;

import java.util.Map;

public class PrinterInformationHelper {

	/**
	 * PrinterInformationオブジェクトが渡ってきている場合、そこからモデル情報を見てNoを取得する
	 * @param sdk
	 * @param printerInformation
	 */
	public static int GetModelNumber(LWPrintForApp sdk, PrinterInformation printerInformation) {

		String usbmdl = null;
		int modelno = 1001;

		// A null or empty PrinterInformation is replaced by a fresh query to the SDK when one is
		// given; if there is neither, the default is kept.
		if(	printerInformation == null || printerInformation.GetPrinterMap() == null || printerInformation.GetPrinterMap().size() < 1) {
			
			if( sdk != null){
			      // SDKからプリンター情報を取得する。
				  printerInformation = new PrinterInformation(sdk.getPrinterInformation());
			}
		}
			
		if( printerInformation != null && 
			printerInformation.GetPrinterMap() != null && printerInformation.GetPrinterMap().size() > 0 ){
			    
			usbmdl = printerInformation.getUsbmdl();
			
		    LWPrintProductInformation productInformation = new LWPrintProductInformation();
		    // The USB model string is looked up in the SDK's product table and its "Model Number"
		    // entry is parsed. "12" yields 12, while a missing or non-numeric entry keeps 1001.
		    Map<String, String> productModelMap = productInformation.getInformation(usbmdl);
		    if (productModelMap != null && productModelMap.size() != 0) {
		        String modelString = productModelMap.get("Model Number"); 
		        if ( null != modelString ){
		            try {
		                modelno = Integer.parseInt( modelString );
		            } catch(NumberFormatException e){
		                e.printStackTrace();
		            }
		        }
		    }
		}

		return modelno;
	}
	
}
