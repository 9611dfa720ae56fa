/*
 * Wraps the SDK print object so that each status fetch also caches its result, which getLastStatus
 * returns later and setLastStatus can overwrite.
 */
package com.epson.ilabel.common.status;

import android.content.Context;

import com.epson.lwprint.sdk.LWPrintForApp;

import java.util.Map;

public class AppLWPrint extends LWPrintForApp {

    /**
     * Null until fetchPrinterStatus or setLastStatus runs.
     */
    private Map<String, Integer> mPrinterStatus = null;

    public AppLWPrint(Context context) {
        super(context);
    }

    @Override
    public Map<String, Integer> fetchPrinterStatus() {
        mPrinterStatus = super.fetchPrinterStatus();
        return mPrinterStatus;
    }

    public Map<String, Integer> getLastStatus() {
        return mPrinterStatus;
    }

    public void setLastStatus(Map<String, Integer> statusMap) {
        mPrinterStatus = statusMap;
    }
}
