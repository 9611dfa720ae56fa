/*
 * Checked exception thrown by PrintParameter setters for out-of-range values.
 */
package com.epson.ilabel.printer;

/**
 * パラメータ例外
 * 
 */
class PrintParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	public PrintParameterException(String str) {
		super(str);
	}

}
