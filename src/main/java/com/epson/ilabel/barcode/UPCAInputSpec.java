/*
 * Accepts exactly 11 digits, since the minimum length returns the maximum; the check digit stays
 * forced on.
 */
package com.epson.ilabel.barcode;

public class UPCAInputSpec extends BarcodeInputSpec {

	@Override
	public int minCharacterCount() {
		return maxCharacterCount();
	}

	@Override
	public int maxCharacterCount() {
		return 11;
	}

	@Override
	protected String availableTextPattern() {
		return NumberTextPattern;
	}


}
