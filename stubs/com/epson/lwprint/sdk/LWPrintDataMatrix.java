// Stand-in for the label printer's SDK: Data Matrix (ECC 200) bitmaps. zxing encodes the data
// into codewords, adds the error correction and places the modules; the prefix codeword and the
// finder and timing patterns of each data region are added here.
package com.epson.lwprint.sdk;

import android.graphics.Bitmap;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.nio.charset.StandardCharsets;

public class LWPrintDataMatrix {
    public enum ShapeType {
        Square(SymbolShapeHint.FORCE_SQUARE),
        Rectangle(SymbolShapeHint.FORCE_RECTANGLE);

        final SymbolShapeHint hint;

        ShapeType(SymbolShapeHint hint) {
            this.hint = hint;
        }
    }

    /** The codeword that leads the symbol: FNC1 232, reader programming 234, 05/06 macro 236/237. */
    public enum PrefixType {
        None(0),
        FNC1(232),
        ReaderProgramming(234),
        Macro05(236),
        Macro06(237);

        final int codeword;

        PrefixType(int codeword) {
            this.codeword = codeword;
        }
    }

    /** Header and trailer of the 05 macro, which the encoder turns into one leading codeword. */
    private static final String MACRO_HEADER = "[)>\u001E05\u001D", MACRO_TRAILER = "\u001E\u0004";

    /**
     * A symbol of cellSizePx dots a module, without quiet zone; null when the data does not fit
     * any symbol of the shape. With FNC1 the data begins with a GS (0x1D), which the FNC1
     * codeword stands for.
     */
    public static Bitmap makeCode(byte[] data, ShapeType shape, PrefixType prefix, int cellSizePx) {
        if (data == null || data.length == 0 || cellSizePx < 1) {
            return null;
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (prefix == PrefixType.FNC1 && text.charAt(0) == 0x1D) {
            text = text.substring(1);
        }
        String codewords;
        SymbolInfo symbol;
        try {
            if (prefix == PrefixType.None) {
                codewords = HighLevelEncoder.encodeHighLevel(text, shape.hint, null, null, false);
            } else {
                // Encoded as a 05 macro, whose codeword is the first one, then swapped for the
                // prefix codeword: the rest of the symbol is the same.
                codewords = (char) prefix.codeword + HighLevelEncoder.encodeHighLevel(
                        MACRO_HEADER + text + MACRO_TRAILER, shape.hint, null, null, false).substring(1);
            }
            symbol = SymbolInfo.lookup(codewords.length(), shape.hint, null, null, true);
        } catch (IllegalArgumentException e) {
            return null;
        }
        DefaultPlacement placement = new DefaultPlacement(ErrorCorrection.encodeECC200(codewords, symbol),
                symbol.getSymbolDataWidth(), symbol.getSymbolDataHeight());
        placement.place();
        return LWPrintBarcode.toBitmap(withFinderPatterns(placement, symbol), cellSizePx, cellSizePx);
    }

    /**
     * Each data region gets a solid line on its left and bottom side and alternating modules on
     * its top and right side.
     */
    private static BitMatrix withFinderPatterns(DefaultPlacement placement, SymbolInfo symbol) {
        int regionWidth = symbol.matrixWidth, regionHeight = symbol.matrixHeight;
        BitMatrix matrix = new BitMatrix(symbol.getSymbolWidth(), symbol.getSymbolHeight());
        for (int y = 0; y < matrix.getHeight(); y++) {
            int ry = y % (regionHeight + 2);
            for (int x = 0; x < matrix.getWidth(); x++) {
                int rx = x % (regionWidth + 2);
                boolean black;
                if (rx == 0 || ry == regionHeight + 1) {
                    black = true;
                } else if (ry == 0) {
                    black = rx % 2 == 0;
                } else if (rx == regionWidth + 1) {
                    black = ry % 2 == 1;
                } else {
                    black = placement.getBit(x / (regionWidth + 2) * regionWidth + rx - 1,
                            y / (regionHeight + 2) * regionHeight + ry - 1);
                }
                if (black) {
                    matrix.set(x, y);
                }
            }
        }
        return matrix;
    }
}
