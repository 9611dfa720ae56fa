/*
 * Accepts 1 to 128 digits and the symbols - + $ : / ., with a selectable check digit. The letters
 * A to D are not part of the text pattern.
 */
package com.epson.ilabel.barcode;

import java.util.Arrays;
import java.util.List;

public class NW7InputSpec extends BarcodeInputSpec {
	/**
	 * The same four letters serve as both start and stop characters; Arrays.asList gives a new
	 * fixed-size list on each call.
	 */
	private static final String[] StartCharacters = {"A","B","C","D"};

	@Override
	public CheckDigitSetting checkDigitSetting() {
		return CheckDigitSetting.AllowedToSelect;
	}

	@Override
	public List<String> startCharacters() {
		return Arrays.asList(StartCharacters);
	}
	@Override
	public List<String> stopCharacters() {
		return startCharacters();
	}

	@Override
	public int maxCharacterCount() {
		return 128;
	}

	@Override
	protected String availableTextPattern() {
		return "[-+$:/.0-9]+";
	}

}
