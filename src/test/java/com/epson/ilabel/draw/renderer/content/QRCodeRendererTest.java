/*
 * Checks that the QR code renderer, set to UTF-8 on a 144 by 144 area at 360 resolution, draws a
 * square code that fits the area. ZXing decodes the drawn code, and the raw bytes it reads must
 * equal the text's UTF-8 bytes. Text that is too long for the code or the area must draw nothing.
 */
package com.epson.ilabel.draw.renderer.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The QR code content of a label: the code the renderer prepares and draws. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeRendererTest {

    /** Keeps the bitmap that the renderer draws. */
    private static class BitmapCanvas extends Canvas {
        /**
         * Only the overload that takes a position is captured; drawn stays null if nothing is
         * drawn.
         */
        Bitmap drawn;

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            drawn = bitmap;
        }
    }

    private static Bitmap prepareAndRender(String text) {
        QRCodeRenderer renderer = new QRCodeRenderer();
        renderer.setResolution(360);
        renderer.setAreaBreadth(144);
        renderer.setAreaLength(144);
        renderer.setEncodeType(QRCodeRenderer.EncodeType.UTF8);
        renderer.setText(text, false);
        renderer.prepare();
        BitmapCanvas canvas = new BitmapCanvas();
        renderer.render(canvas, new Matrix(), new RectF(0, 0, 144, 144));
        return canvas.drawn;
    }

    @Test
    public void theTextIsDrawnAsASquareCodeWithinTheAreaAndRefusedDataDrawsNothing() throws Exception {
        // The non-ASCII characters make the UTF-8 bytes differ from any single-byte encoding, so
        // the byte check below also tests the encoding.
        String text = "https://example.com/ラベル?id=42";
        Bitmap code = prepareAndRender(text);
        assertEquals(code.getWidth(), code.getHeight());
        assertTrue(code.getWidth() <= 144);

        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // No PURE_BARCODE hint is given, so the reader finds the code through its finder patterns.
        Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))));
        @SuppressWarnings("unchecked")
        List<byte[]> bytes = (List<byte[]>) result.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS);
        // BYTE_SEGMENTS holds the raw bytes of byte-mode segments, so this compares bytes and not
        // text decoded under a guessed charset.
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), bytes.get(0));

        // More than a QR code holds, or more modules than the area has dots: no code at all.
        assertNull(prepareAndRender("x".repeat(3000)));
        assertNull(prepareAndRender("x".repeat(2000)));
    }
}
