/*
 * Draws a tape's top frame item as left, optional center and right bitmaps, each stretched to the
 * tape width minus both horizontal margins. updateCanvas draws the pieces at the item's own
 * rectangles. When the item is the tape's selected item and index is 0, it also recolors them and
 * draws a selection border. drawTopFrame draws the same pieces scaled and offset, without
 * highlighting, and returns false as soon as a bitmap allocation runs out of memory. In both
 * methods, a center piece wider than the canvas's maximum bitmap width is split into two bitmaps
 * drawn side by side.
 */
package com.epson.ilabel.tape.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.epson.ilabel.Utility;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TopFrameItem;

public class TopFrameDrawer {

    //変更枠へ変更
    public static void updateCanvas(
            Canvas canvas,
            Tape tape,
            TopFrameItem item,
            int index) {

        Bitmap tempBitmap;
        int maxWidth;
        // topOffset widens the center piece by one pixel on each side and shifts it one pixel
        // left. For example, a center rect at left 40 with width 100 is drawn from x 39 with width
        // 102.
        float topOffset = 1;

        //-------左枠-------
        tempBitmap = Bitmap.createScaledBitmap(item.getLeftImage(), (int) item.getLeftRect().width(), (int) (tape.getTapeWidth() - (tape.getTapeHMargin() * 2)), false);

        // Highlighting applies only to the selected item at index 0. changeFrameColor edits
        // tempBitmap in place before it is drawn.
        if (item.getItemID().equals(tape.getSelectedItemID()) && (index == 0)) {
            changeFrameColor(tempBitmap, tape);
        }

        //左枠を描画
        canvas.drawBitmap(tempBitmap, item.getLeftRect().left, item.getLeftRect().top, null);

        //-------中枠-------
        //中枠があるアイテムの場合は実行
        if (item.getCenterRect().width() > 0) {
            // The widest bitmap the canvas accepts decides whether the center piece is drawn whole
            // or in two parts.
            maxWidth = Utility.getMaximumBitmapWidth(canvas);

            if ((item.getCenterRect().width() + (topOffset * 2)) <= maxWidth) {
                tempBitmap = Bitmap.createScaledBitmap(item.getCenterImage(),
                        (int) (item.getCenterRect().width() + (topOffset * 2)),
                        (int) (tape.getTapeWidth() - (tape.getTapeHMargin() * 2)),
                        false);
                if (item.getItemID().equals(tape.getSelectedItemID()) && (index == 0)) {
                    changeFrameColor(tempBitmap, tape);
                }
                canvas.drawBitmap(tempBitmap, item.getCenterRect().left - topOffset, item.getCenterRect().top, null);
            } else {
                // w2 is the part of the widened center beyond maxWidth. For example, width 5000
                // and maxWidth 4096 give w2 = 5000 + 2 - 4096 = 906.
                int w2 = (int) (item.getCenterRect().width() + (topOffset * 2) - maxWidth);

                //canvas幅を超えている時はtopOffsetを含めて幅を分割
                //ブラシの幅を越える場合は2つのBitmapを繋げることで(分かれて)表示されないようにしている
                tempBitmap = Bitmap.createScaledBitmap(item.getCenterImage(),
                        maxWidth,
                        (int) (tape.getTapeWidth() - (tape.getTapeHMargin() * 2)),
                        false);

                if (item.getItemID().equals(tape.getSelectedItemID()) && (index == 0)) {
                    changeFrameColor(tempBitmap, tape);
                }
                canvas.drawBitmap(tempBitmap, item.getCenterRect().left - topOffset, item.getCenterRect().top, null);

                // The second piece is w2 + topOffset wide (907 in the example) and starts maxWidth
                // pixels right of the rectangle's left edge.
                tempBitmap = Bitmap.createScaledBitmap(item.getCenterImage(),
                        (int) (w2 + topOffset),
                        (int) (tape.getTapeWidth() - (tape.getTapeHMargin() * 2)),
                        false);

                if (item.getItemID().equals(tape.getSelectedItemID()) && (index == 0)) {
                    changeFrameColor(tempBitmap, tape);
                }
                canvas.drawBitmap(tempBitmap, item.getCenterRect().left + maxWidth, item.getCenterRect().top, null);
            }
        }

        // The right piece is sized from its rectangle like the left piece, with no topOffset.
        tempBitmap = Bitmap.createScaledBitmap(item.getRightImage(), (int) item.getRightRect().width(), (int) (tape.getTapeWidth() - (tape.getTapeHMargin() * 2)), false);
        if (item.getItemID().equals(tape.getSelectedItemID()) && (index == 0)) {
            changeFrameColor(tempBitmap, tape);
        }
        canvas.drawBitmap(tempBitmap, item.getRightRect().left, item.getRightRect().top, null);

        // The border spans from the left piece's top-left corner to the right piece's bottom-right
        // corner, with the bottom extended by one margin. TapeDrawer receives the long-press state
        // to choose its style.
        if (item.getItemID().equals(tape.getSelectedItemID()) && (index == 0)) {
            RectF wrectf = new RectF(
                    item.getLeftRect().left,
                    item.getLeftRect().top,
                    item.getRightRect().right,
                    item.getRightRect().bottom + tape.getTapeHMargin());

            TapeDrawer.drawSelectedItemBorder(canvas, wrectf, tape.getIsLongPressing(), tape);
        }
    }


    /**
     * Replaces every fully opaque black pixel with opaque blue, or with red while the tape reports
     * a long press, then writes the pixels back into the same bitmap. Any other color, including
     * partly transparent black, stays unchanged.
     */
    private static void changeFrameColor(Bitmap changeBitmap, Tape tapeBase) {
        int pixels_count = changeBitmap.getHeight();
        int pixels_count_width = changeBitmap.getWidth();

        int[] pixels = new int[pixels_count * pixels_count_width];
        changeBitmap.getPixels(pixels, 0, pixels_count_width, 0, 0, pixels_count_width, pixels_count);
        for (int w = 0; w < pixels_count_width; w++) {
            for (int h = 0; h < pixels_count; h++) {
                // The index w * height + h takes each value from 0 to width*height-1 exactly once,
                // so every pixel is tested. The test compares the ARGB int's hex string.
                String hexColor = Integer.toHexString(pixels[w * pixels_count + h]);

                if (!tapeBase.getIsLongPressing()) {
                    if (hexColor.equals("ff000000")) {
                        pixels[w * pixels_count + h] = Color.argb(255, 0, 0, 255);
                    }
                } else {
                    if (hexColor.equals("ff000000")) {
                        pixels[w * pixels_count + h] = Color.argb(255, 255, 0, 0);
                    }
                }
            }
        }

        // Writing back changes the bitmap the caller is about to draw.
        changeBitmap.setPixels(pixels, 0, pixels_count_width, 0, 0, pixels_count_width, pixels_count);
    }

    //表枠を描画
    public static boolean drawTopFrame(
            Canvas canvas,
            Tape tape,
            TopFrameItem item,
            float scale,
            float left,
            float top) {

        // Here the two offset pixels are added before scaling when sizing the bitmap (4 extra
        // pixels at scale 2), but after scaling in the fit test below.
        float topOffset = 1;
        int maxWidth = 0;

        //左枠を描画
        RectF lrectf = item.getLeftRect();
        // Each piece has its own try. An OutOfMemoryError returns false at once, and pieces
        // already drawn stay on the canvas.
        try {
            Bitmap lImg = Bitmap.createScaledBitmap(item.getLeftImage(), (int) (lrectf.width() * scale), (int) ((tape.getTapeWidth() - (tape.getTapeHMargin() * 2)) * scale), false);
            canvas.drawBitmap(lImg, (lrectf.left * scale) + left, (lrectf.top * scale) + top, null);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        }
        maxWidth = Utility.getMaximumBitmapWidth(canvas);

        //中枠を描画
        RectF crectf = item.getCenterRect();
        // A center with a zero-width rectangle or a zero-width image is skipped.
        if ((crectf.width() > 0) && (item.getCenterImage().getWidth() > 0)) {

            if (((item.getCenterRect().width() * scale) + (topOffset * 2)) <= maxWidth) {
                try {
                    Bitmap cImg = Bitmap.createScaledBitmap(item.getCenterImage(), (int) ((item.getCenterRect().width() + (topOffset * 2)) * scale), (int) ((tape.getTapeWidth() - (tape.getTapeHMargin() * 2)) * scale), false);

                    canvas.drawBitmap(cImg, ((item.getCenterRect().left - topOffset) * scale) + left, (item.getCenterRect().top * scale) + top, null);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                // Example: center width 3000 at scale 1.5 with maxWidth 4096 gives w2 = 4500 + 2 -
                // 4096 = 406.
                int w2 = (int) ((item.getCenterRect().width() * scale) + (topOffset * 2) - maxWidth);

                try {
                    Bitmap cImg1 = Bitmap.createScaledBitmap(item.getCenterImage(), maxWidth, (int) ((tape.getTapeWidth() - (tape.getTapeHMargin() * 2)) * scale), false);
                    canvas.drawBitmap(cImg1, ((item.getCenterRect().left - topOffset) * scale) + left, (item.getCenterRect().top * scale) + top, null);


                    Bitmap cImg2 = Bitmap.createScaledBitmap(item.getCenterImage(), w2, (int) ((tape.getTapeWidth() - (tape.getTapeHMargin() * 2)) * scale), false);
                    // The second piece starts exactly maxWidth right of the first, so together
                    // they cover the scaled width plus 2.
                    canvas.drawBitmap(cImg2, ((item.getCenterRect().left - topOffset) * scale) + maxWidth + left, (item.getCenterRect().top * scale) + top, null);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        //右枠を描画
        RectF rrectf = item.getRightRect();
        try {
            Bitmap rImg = Bitmap.createScaledBitmap(item.getRightImage(), (int) (rrectf.width() * scale), (int) ((tape.getTapeWidth() - (tape.getTapeHMargin() * 2)) * scale), false);
            canvas.drawBitmap(rImg, (rrectf.left * scale) + left, (rrectf.top * scale) + top, null);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        }


        // True only when every piece was scaled and drawn.
        return true;
    }
}
