/*
 * Inherits a minimum equal to the maximum, so it takes exactly 12 digits.
 */
package com.epson.ilabel.barcode;

public class EAN13InputSpec extends EAN8InputSpec {

	@Override
	public int maxCharacterCount() {
		return 12;
	}


}
