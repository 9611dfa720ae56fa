/*
 * Allows 1 to 128 digits, uppercase letters, space and - + $ / . %, with a selectable check digit.
 */
package com.epson.ilabel.barcode;

public class CODE39InputSpec extends BarcodeInputSpec {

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
		return "[-0-9A-Z+$/.% ]+";
	}


}
