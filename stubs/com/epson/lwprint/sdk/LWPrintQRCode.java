// Stand-in for the label printer's SDK: QR code bitmaps, encoded by zxing.
package com.epson.lwprint.sdk;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

public class LWPrintQRCode {
    public enum DataCorrectQuality {
        Low(ErrorCorrectionLevel.L),
        Middle(ErrorCorrectionLevel.M),
        Quality(ErrorCorrectionLevel.Q),
        High(ErrorCorrectionLevel.H);

        final ErrorCorrectionLevel level;

        DataCorrectQuality(ErrorCorrectionLevel level) {
            this.level = level;
        }
    }

    /** Quiet zone in modules on each side. */
    private static final int QUIET_ZONE = 4;

    /**
     * A square code of whole modules as large as fits in sizePx, with or without the quiet zone;
     * null when the data cannot be encoded or does not fit.
     */
    public static Bitmap makeCode(byte[] data, int sizePx, DataCorrectQuality quality, boolean quietZone) {
        return makeCode(data, sizePx, quality, quietZone, false);
    }

    /** onePoint: one dot per module instead of filling sizePx. */
    public static Bitmap makeCodePrivate(byte[] data, int sizePx, DataCorrectQuality quality, boolean onePoint) {
        return makeCode(data, sizePx, quality, false, onePoint);
    }

    /** smallSize: the code keeps the quiet zone inside sizePx, so it prints smaller. */
    public static Bitmap makeCodePrivate(byte[] data, int sizePx, DataCorrectQuality quality, boolean onePoint,
            boolean smallSize) {
        return makeCode(data, sizePx, quality, smallSize, onePoint);
    }

    private static Bitmap makeCode(byte[] data, int sizePx, DataCorrectQuality quality, boolean quietZone,
            boolean onePoint) {
        if (data == null || data.length == 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, quality.level);
        // The bytes go into the code as they are: each byte is one ISO-8859-1 character, zxing's
        // default, so that no character set is declared.
        hints.put(EncodeHintType.MARGIN, quietZone ? QUIET_ZONE : 0);
        BitMatrix modules;
        try {
            modules = new QRCodeWriter().encode(new String(data, StandardCharsets.ISO_8859_1),
                    BarcodeFormat.QR_CODE, 0, 0, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int scale = onePoint ? 1 : sizePx / modules.getWidth();
        if (scale < 1 || modules.getWidth() > sizePx) {
            return null;
        }
        return LWPrintBarcode.toBitmap(modules, scale, scale);
    }
}
