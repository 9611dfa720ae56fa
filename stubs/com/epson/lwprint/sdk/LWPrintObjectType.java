// Stand-in for the label printer's SDK: the kinds of code that a print job may contain.
package com.epson.lwprint.sdk;

public enum LWPrintObjectType {
    Barcode1D,
    Barcode2D
}
