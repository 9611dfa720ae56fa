/*
 * Single-method callback through which a dialog reports confirmation with an id and a data object.
 */
package com.epson.ilabel.common;

public interface DialogCallback {
    void onDialogOK(int id, Object data);
}
