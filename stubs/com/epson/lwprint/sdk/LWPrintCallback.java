// Stand-in for the label printer's SDK: the callback through which a print job or tape feed
// reports its phases, suspends and aborts.
package com.epson.lwprint.sdk;

public interface LWPrintCallback {
    void onChangePrintOperationPhase(LWPrint sender, int phase);

    void onSuspendPrintOperation(LWPrint sender, int errorStatus, int deviceStatus);

    void onAbortPrintOperation(LWPrint sender, int errorStatus, int deviceStatus);

    void onChangeTapeFeedOperationPhase(LWPrint sender, int phase);

    void onAbortTapeFeedOperation(LWPrint sender, int errorStatus, int deviceStatus);
}
