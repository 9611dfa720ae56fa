/*
 * Accepts exactly 7 digits. minCharacterCount returns maxCharacterCount, so a subclass that
 * changes the maximum changes both.
 */
package com.epson.ilabel.barcode;

public class EAN8InputSpec extends BarcodeInputSpec {

	@Override
	public int minCharacterCount() {
		return maxCharacterCount();
	}

	@Override
	public int maxCharacterCount() {
		return 7;
	}

	@Override
	protected String availableTextPattern() {
		return NumberTextPattern;
	}


}
