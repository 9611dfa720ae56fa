package com.epson.ilabel.barcode;

import static org.junit.Assert.assertEquals;

import java.util.EnumSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The input rules that the linear barcode editor (J12) applies to the typed data. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeInputSpecTest {

    @Test
    public void refusedCharactersAreDroppedAndLengthIsCheckedOnTheTypedText() {
        BarcodeInputSpec.ValidateResult r = new EAN8InputSpec().validate("12a4567");
        assertEquals("124567", r.text);
        assertEquals(EnumSet.of(BarcodeInputSpec.ValidateError.InvalidCharacter), r.errors);

        r = new EAN8InputSpec().validate("123");
        assertEquals(EnumSet.of(BarcodeInputSpec.ValidateError.InvalidLength), r.errors);

        assertEquals(EnumSet.noneOf(BarcodeInputSpec.ValidateError.class),
                new EAN8InputSpec().validate("1234567").errors);
    }
}
