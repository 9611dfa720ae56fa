/*
 * Accepts 1 to 128 digits, with a check digit that can be selected instead of the forced default.
 */
package com.epson.ilabel.barcode;

public class ITFInputSpec extends BarcodeInputSpec {

	@Override
	public CheckDigitSetting checkDigitSetting() {
		return CheckDigitSetting.AllowedToSelect;
	}

	@Override
	public int maxCharacterCount() {
		return 128;
	}

	@Override
	protected String availableTextPattern() {
		return NumberTextPattern;
	}


}
