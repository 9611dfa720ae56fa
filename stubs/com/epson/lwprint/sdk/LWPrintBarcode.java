// Stand-in for the label printer's SDK: linear barcode bitmaps. zxing gives the bars and spaces;
// here they get their width in printer dots (narrow module from Width, wide elements from Ratio),
// the check digit, a quiet zone of ten modules on each side and the human-readable text.
package com.epson.lwprint.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.OneDimensionalCodeWriter;
import com.google.zxing.oned.UPCEReader;
import com.google.zxing.oned.UPCEWriter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class LWPrintBarcode {
    public enum Type {
        CODE39, CODE128, ITF, NW7, UPCA, UPCE, JAN8, JAN13
    }

    /** Width of the narrow module. */
    public enum Width {
        Small(0.17f), Standard(0.25f), Large(0.34f);

        final float millimeters;

        Width(float millimeters) {
            this.millimeters = millimeters;
        }
    }

    /** Wide to narrow element ratio of CODE39, ITF and NW7. */
    public enum Ratio {
        Small(2f), Medium(2.5f), Large(3f);

        final float wide;

        Ratio(float wide) {
            this.wide = wide;
        }
    }

    private static final String CODE39_CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";
    private static final String NW7_CHARACTERS = "0123456789-$:/.+ABCD";
    private static final int QUIET_ZONE = 10;

    /**
     * A barcode heightPx high, the text below the bars when showText; null when the type refuses
     * the data. checkDigit adds the optional check digit of CODE39 (modulus 43), ITF (modulus 10)
     * and NW7 (modulus 16); the other types always carry theirs.
     */
    public static Bitmap makeCode(byte[] data, Type type, Width width, Ratio ratio, boolean showText,
            boolean checkDigit, int heightPx, int resolutionDpi) {
        if (data == null || data.length == 0 || heightPx < 1) {
            return null;
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        boolean[] modules;
        try {
            text = completed(text, type, checkDigit);
            modules = encode(text, type);
        } catch (IllegalArgumentException e) {
            return null;
        }
        boolean withRatio = type == Type.CODE39 || type == Type.ITF || type == Type.NW7;
        int narrow = Math.max(1, Math.round(resolutionDpi * width.millimeters / 25.4f));
        int wide = Math.max(narrow + 1, Math.round(narrow * ratio.wide));

        // Each run of equal modules is one bar or space: narrow or wide, or so many modules wide.
        int[] dots = new int[modules.length];
        int runs = 0;
        int bitmapWidth = 2 * QUIET_ZONE * narrow;
        for (int start = 0, end; start < modules.length; start = end) {
            for (end = start; end < modules.length && modules[end] == modules[start]; end++) {
            }
            dots[runs] = withRatio ? (end - start == 1 ? narrow : wide) : (end - start) * narrow;
            bitmapWidth += dots[runs++];
        }
        int[] row = new int[bitmapWidth];
        Arrays.fill(row, Color.WHITE);
        for (int run = 0, x = QUIET_ZONE * narrow; run < runs; x += dots[run++]) {
            if (run % 2 == 0) {
                Arrays.fill(row, x, x + dots[run], Color.BLACK);
            }
        }

        int textHeight = showText ? heightPx / 5 : 0;
        int[] pixels = new int[bitmapWidth * heightPx];
        Arrays.fill(pixels, Color.WHITE);
        for (int y = 0; y < heightPx - textHeight; y++) {
            System.arraycopy(row, 0, pixels, y * bitmapWidth, bitmapWidth);
        }
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, heightPx, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, heightPx);
        if (textHeight > 0) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(textHeight * 0.9f);
            float textWidth = paint.measureText(text);
            if (textWidth > bitmapWidth) {
                paint.setTextSize(paint.getTextSize() * bitmapWidth / textWidth);
            }
            new Canvas(bitmap).drawText(text, bitmapWidth / 2f, heightPx - paint.descent(), paint);
        }
        return bitmap;
    }

    /** The data as it is encoded and shown: with check digit and, for NW7, start and stop. */
    private static String completed(String text, Type type, boolean checkDigit) {
        switch (type) {
        case CODE39:
            int sum = 0;
            for (char c : text.toCharArray()) {
                sum += index(CODE39_CHARACTERS, c);
            }
            return checkDigit ? text + CODE39_CHARACTERS.charAt(sum % 43) : text;
        case ITF:
            text = checkDigit ? text + modulus10(text) : text;
            // Digits go in pairs: an odd count gets a leading zero.
            return text.length() % 2 == 1 ? "0" + text : text;
        case NW7:
            if (text.length() < 2 || NW7_CHARACTERS.indexOf(text.charAt(0)) < 16) {
                text = "A" + text + "A";
            }
            sum = 0;
            for (char c : text.toCharArray()) {
                sum += index(NW7_CHARACTERS, c);
            }
            int last = text.length() - 1;
            return checkDigit ? text.substring(0, last) + NW7_CHARACTERS.charAt((16 - sum % 16) % 16)
                    + text.charAt(last) : text;
        case UPCA:
            return text.length() == 11 ? text + modulus10(text) : text;
        case UPCE:
            text = text.length() == 6 ? "0" + text : text;
            return text.length() == 7 ? text + modulus10(UPCEReader.convertUPCEtoUPCA(text)) : text;
        case JAN8:
            return text.length() == 7 ? text + modulus10(text) : text;
        case JAN13:
            return text.length() == 12 ? text + modulus10(text) : text;
        default:
            return text;
        }
    }

    private static boolean[] encode(String text, Type type) {
        switch (type) {
        case CODE39:
            // zxing takes up to 80 characters at once: longer data is joined from pieces, each
            // character being 13 modules with its gap, after a start and before a stop character.
            return joined(new Code39Writer(), text, 78, 13, 12);
        case CODE128:
            return new Code128Writer().encode(text);
        case ITF:
            return joined(new ITFWriter(), text, 78, 4, 5);
        case NW7:
            return new CodaBarWriter().encode(text);
        case UPCA:
            return new EAN13Writer().encode("0" + text);
        case UPCE:
            return new UPCEWriter().encode(text);
        case JAN8:
            return new EAN8Writer().encode(text);
        default:
            return new EAN13Writer().encode(text);
        }
    }

    private static boolean[] joined(OneDimensionalCodeWriter writer, String text, int pieceLength, int start,
            int stop) {
        boolean[] joined = new boolean[0];
        int length = 0;
        for (int from = 0; from < text.length(); from += pieceLength) {
            boolean[] piece = writer.encode(text.substring(from, Math.min(text.length(), from + pieceLength)));
            int first = from == 0 ? 0 : start;
            int last = from + pieceLength >= text.length() ? piece.length : piece.length - stop;
            joined = Arrays.copyOf(joined, length + last - first);
            System.arraycopy(piece, first, joined, length, last - first);
            length += last - first;
        }
        return joined;
    }

    private static int index(String characters, char c) {
        int index = characters.indexOf(c);
        if (index < 0) {
            throw new IllegalArgumentException("not encodable: " + c);
        }
        return index;
    }

    /** Check digit of modulus 10 with weights 3 and 1 from the right. */
    private static int modulus10(String digits) {
        int sum = 0;
        for (int i = digits.length() - 1, weight = 3; i >= 0; i--, weight = 4 - weight) {
            int digit = Character.digit(digits.charAt(i), 10);
            if (digit < 0) {
                throw new IllegalArgumentException("not a digit: " + digits.charAt(i));
            }
            sum += digit * weight;
        }
        return (10 - sum % 10) % 10;
    }

    /** Black modules on white, cellWidth by cellHeight dots each. */
    static Bitmap toBitmap(BitMatrix modules, int cellWidth, int cellHeight) {
        int width = modules.getWidth() * cellWidth, height = modules.getHeight() * cellHeight;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = modules.get(x / cellWidth, y / cellHeight) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
