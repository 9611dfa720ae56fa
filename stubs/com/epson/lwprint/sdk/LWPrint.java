// Stand-in for the label printer's SDK: the printer. It talks to no device; it answers for the one
// simulated printer that discovery reports (see LWPrintDiscoverPrinter). Java system properties set
// the state that the printer reports:
//   lwprint.tapeWidthMM  loaded tape width in mm (default 12; 0 = no tape)
//   lwprint.tapeKind     kind of the loaded tape (default 0; 210-213 are die-cut labels)
//   lwprint.cutLabel     true when a cut label is loaded (status TO bit 0x80)
//   lwprint.error        device error (default 0; -16 = the printer does not answer)
package com.epson.lwprint.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class LWPrint {
    /** Status keys: device error, other-host use, tape option, tape width code and tape kind. */
    static final String ER = "ER", ST = "ST", TO = "TO", TW = "TW", TK = "TK";

    final Context mContext;
    private HashMap<String, String> mPrinterInformation;
    /** Guards the state of the running job; the job waits on it while suspended. */
    final Object mJobLock = new Object();
    boolean mCancelled;
    boolean mResumed;

    public LWPrint(Context context) {
        mContext = context;
    }

    public void setPrinterInformation(Map<String, String> info) {
        mPrinterInformation = info == null ? null : new HashMap<String, String>(info);
    }

    public Map<String, String> getPrinterInformation() {
        return mPrinterInformation;
    }

    public String getModelName() {
        return mPrinterInformation == null ? null : mPrinterInformation.get("usbmdl");
    }

    /**
     * Asks the printer for its status. Without an answer (no printer set, another model set, or
     * lwprint.error -16) the map is empty.
     */
    public Map<String, Integer> fetchPrinterStatus() {
        HashMap<String, Integer> status = new HashMap<String, Integer>();
        String model = LWPrintDiscoverPrinter.simulatedPrinter().get("usbmdl");
        int error = Integer.getInteger("lwprint.error", 0);
        if (!model.equals(getModelName()) || error == -16) {
            return status;
        }
        status.put(ER, error);
        status.put(ST, 0);
        status.put(TO, Boolean.getBoolean("lwprint.cutLabel") ? 0x80 : 0);
        status.put(TW, widthCode(Integer.getInteger("lwprint.tapeWidthMM", 12)));
        status.put(TK, Integer.getInteger("lwprint.tapeKind", 0));
        return status;
    }

    /** 0 = no error; -16 = the printer did not answer. */
    public int getDeviceErrorFromStatus(Map<String, Integer> status) {
        if (status == null || status.isEmpty()) {
            return -16;
        }
        Integer error = status.get(ER);
        return error == null ? 0 : error;
    }

    /** Width code of the loaded tape: 0 none, 1 = 4 mm ... 7 = 36 mm, 11 = 100 mm, 12 = 50 mm. */
    public int getTapeWidthFromStatus(Map<String, Integer> status) {
        Integer code = status == null ? null : status.get(TW);
        return code == null ? 0 : code;
    }

    public int getTapeKindFromStatus(Map<String, Integer> status) {
        Integer kind = status == null ? null : status.get(TK);
        return kind == null ? 0 : kind;
    }

    /** Dots per inch of the set printer's model; 360 while none is set. */
    public int getResolution() {
        String resolution = productInformation(LWPrintProductInformation.LWPrintProductResolution);
        return resolution == null ? 360 : Integer.parseInt(resolution);
    }

    public boolean isSupportHalfCut() {
        return "YES".equals(productInformation(LWPrintProductInformation.LWPrintProductHalfcut));
    }

    public boolean isPrintSpeedSupport() {
        return "YES".equals(productInformation(LWPrintProductInformation.LWPrintProductLowSpeed));
    }

    /** Stops the running print or tape feed; the job then ends with phase 4. */
    public void cancelPrint() {
        synchronized (mJobLock) {
            mCancelled = true;
            mJobLock.notifyAll();
        }
    }

    private String productInformation(String key) {
        Map<String, String> info = new LWPrintProductInformation().getInformation(getModelName());
        return info == null ? null : info.get(key);
    }

    static int widthCode(int tapeWidthMM) {
        int[] widths = {0, 4, 6, 9, 12, 18, 24, 36};
        for (int code = 0; code < widths.length; code++) {
            if (widths[code] == tapeWidthMM) {
                return code;
            }
        }
        return tapeWidthMM == 100 ? 11 : tapeWidthMM == 50 ? 12 : -1;
    }
}
