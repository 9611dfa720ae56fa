/*
 * Allows 1 to 128 printable ASCII characters, from space through tilde.
 */
package com.epson.ilabel.barcode;

public class CODE128InputSpec extends BarcodeInputSpec {
	
	@Override
	public int maxCharacterCount() {
		return 128;
	}

	@Override
	protected String availableTextPattern() {
		return "[ -~]+";
	}

}
