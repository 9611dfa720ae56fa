/*
 * Checks the linear barcode and DataMatrix renderers end to end. Each renderer is given a 360
 * resolution and an area 600 long and 72 broad, then prepared and rendered onto a canvas that
 * captures the drawn bitmap. ZXing decodes that bitmap to confirm the encoded text. For data the
 * code type refuses, the tests check that no bitmap is drawn and the content length is 0.
 */
package com.epson.ilabel.draw.renderer.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintBarcode;
import com.epson.lwprint.sdk.LWPrintDataMatrix;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.oned.EAN13Reader;

import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The linear barcode and DataMatrix contents of a label: the code each renderer prepares and draws. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CodeContentRendererTest {

    /** Keeps the bitmap that a renderer draws. */
    private static class BitmapCanvas extends Canvas {
        /**
         * Stays null when the renderer calls neither overload, which the tests treat as nothing
         * drawn.
         */
        Bitmap drawn;

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            drawn = bitmap;
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            drawn = bitmap;
        }
    }

    /**
     * prepare must come before render. A fresh canvas on each call means a bitmap from an earlier
     * render cannot be mistaken for the current one; the result is null when nothing was drawn.
     */
    private static Bitmap render(com.epson.ilabel.draw.renderer.Renderer renderer) {
        renderer.prepare();
        BitmapCanvas canvas = new BitmapCanvas();
        renderer.render(canvas, new Matrix(), new RectF(0, 0, 600, 72));
        return canvas.drawn;
    }

    /** Reads a drawn code: dark is opaque and black, light is white or transparent. */
    private static String decode(Bitmap code, Reader reader) throws Exception {
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // ARGB pixels keep alpha in the top byte and blue in the low byte. 0xFF000000 has
            // alpha 255 and blue 0, so it becomes black. A transparent 0x00000000 has alpha 0, so
            // it becomes white. Only blue is tested, which is enough for black and white output.
            pixels[i] = (pixels[i] >>> 24) > 127 && (pixels[i] & 0xFF) < 128 ? 0xFF000000 : 0xFFFFFFFF;
        }
        // PURE_BARCODE tells ZXing the image holds only the code, so it reads it directly without
        // searching for it.
        return reader.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(),
                code.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    @Test
    public void aLinearBarcodeIsDrawnForDataItsTypeTakesAndNothingForDataItRefuses() throws Exception {
        LinearBarcodeRenderer renderer = new LinearBarcodeRenderer();
        renderer.setResolution(360);
        renderer.setAreaBreadth(72);
        renderer.setAreaLength(600);
        renderer.setType(LWPrintBarcode.Type.JAN13);
        renderer.setShowTextFlag(false);
        renderer.setText("490123456789", false);
        Bitmap code = render(renderer);
        // The 13th digit is the EAN-13 check digit: the odd positions 4+0+2+4+6+8=24 plus
        // 3×(9+1+3+5+7+9)=102 gives 126, and (10-6) mod 10 = 4.
        assertEquals("4901234567894", decode(code, new EAN13Reader()));
        // The content takes exactly the drawn code's width, with a delta of 0.
        assertEquals(code.getWidth(), renderer.getLengthOfContent(), 0);

        // EAN-13 takes 12 digits: with 11 there is no code, and the content takes no length.
        renderer.setText("49012345678", false);
        assertNull(render(renderer));
        // Preparing again with refused data also drops the bitmap made from the earlier valid
        // text.
        assertFalse(renderer.hasBitmap());
        assertEquals(0, renderer.getLengthOfContent(), 0);
    }

    @Test
    public void aDataMatrixIsDrawnInItsShapeAndNothingForDataThatDoesNotFit() throws Exception {
        DataMatrixRenderer renderer = new DataMatrixRenderer();
        renderer.setResolution(360);
        renderer.setAreaBreadth(72);
        renderer.setAreaLength(600);
        renderer.setShape(LWPrintDataMatrix.ShapeType.Rectangle);
        renderer.setText("ABC123", false);
        Bitmap code = render(renderer);
        assertEquals("ABC123", decode(code, new DataMatrixReader()));
        // A Rectangle shape makes the code more than twice as wide as it is high.
        assertTrue(code.getWidth() > 2 * code.getHeight());
        assertTrue(renderer.getLengthOfContent() > 2 * 72);

        // The largest rectangle holds fewer than 100 letters.
        renderer.setText("x".repeat(100), false);
        assertNull(render(renderer));
        assertEquals(0, renderer.getLengthOfContent(), 0);
    }
}
