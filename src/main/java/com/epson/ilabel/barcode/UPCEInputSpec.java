/*
 * Accepts exactly 6 digits, since the minimum length returns the maximum; the check digit stays
 * forced on.
 */
package com.epson.ilabel.barcode;

public class UPCEInputSpec extends BarcodeInputSpec {

	@Override
	public int minCharacterCount() {
		return maxCharacterCount();
	}

	@Override
	public int maxCharacterCount() {
		return 6;
	}

	@Override
	protected String availableTextPattern() {
		return NumberTextPattern;
	}


}
