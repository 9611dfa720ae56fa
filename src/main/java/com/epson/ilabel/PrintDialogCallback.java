/*
 * Reports a dialog's id, button result and optional extra data.
 */
package com.epson.ilabel;

public interface PrintDialogCallback {

	public void onClickButton(int dialogId, int result, Object data);
}
