package com.epson.ilabel;

/**
 * Lets a dialog report an OK press, identified by dialogID, with an optional payload.
 */
interface DialogCallback {
    /** When you press the [OK] button */
    void onDialogOK(int dialogID, Object obj);
}
