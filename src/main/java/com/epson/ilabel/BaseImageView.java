/*
 * Keeps a private, optionally horizontally mirrored copy of a bitmap together with X/Y offsets, a
 * scale and an extra tape length that callers set to place the image. initImage resets the
 * offsets, centering the image vertically when it is shorter than the view. adjustImagePosition
 * clamps those offsets so at least MIN_SHOW_SIZE pixels of the image stay inside the view, and it
 * runs again on each resize after the first layout.
 */
package com.epson.ilabel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * This class is ImageView class to that basic functions added.
 */
public class BaseImageView extends ImageView {
    /** Show minimum indispensability size of image */
    protected static final int MIN_SHOW_SIZE = 20;

    /**
     * Null until setImage succeeds; the size getters then return 0, and adjustImagePosition does
     * nothing.
     */
    private Bitmap mImage;
    private float mOffsetX;
    private float mOffsetY;
    /**
     * Multiplies the image size in the clamping checks; changed tape length is added to the scaled
     * width only, never to the height.
     */
    private float mScale;
    private float mChangedTapeLength;
    private boolean mChangingTapeLength;

    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setScale(1.0f);
        setChangedTapeLength(0.0f);
        setChangingTapeLengthFlag(false);
    }

    /**
     * Set default image offset.<br>
     * When not fill top to bottom tape area, the image is displayed to center.
     */
    public void initImage() {
        // get ImageSize
        int height = getHeight();

        setOffsetX(0.0f);

        float offsetY = 0.0f;
        // Uses the unscaled image height: a view 100 high with an image 60 high gives offsetY (100
        // - 60) / 2 = 20.
        if ((height > getImageHeight())) {
            offsetY = (height - getImageHeight()) / 2.0f;
        }
        setOffsetY(offsetY);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // zero if before change w and h
        if ((oldw != 0) || (oldh != 0)) {
            adjustImagePosition();
        }
    }

    /**
     * Adjust image position on Layout display.
     */
    public void adjustImagePosition() {
        /////// adjust X /////////
        if (getImage() != null) {
            // Example with width 300 and offsetX 290: only 10 pixels are left, under 20, so
            // offsetX becomes 280; with image width 100, scale 1 and offsetX -90, 10 pixels remain
            // and offsetX becomes 20 - 100 = -80.
            if (getOffsetX() >= 0.0f && getWidth() - getOffsetX() < MIN_SHOW_SIZE) {
                // moved too far to right: adjust offsetX
                setOffsetX(getWidth() - MIN_SHOW_SIZE);
            } else if ((getImageWidth() * getScale() + getChangedTapeLength() + getOffsetX()) < MIN_SHOW_SIZE) {
                // moved too far to left: adjust offsetX
                setOffsetX(MIN_SHOW_SIZE - (getImageWidth() * getScale() + getChangedTapeLength()));
            }

            /////// adjust Y /////////
            if (getOffsetY() >= 0.0f && getHeight() - getOffsetY() < MIN_SHOW_SIZE) {
                // moved too far to bottom
                setOffsetY(getHeight() - MIN_SHOW_SIZE);
            } else if ((getImageHeight() * getScale() + getOffsetY()) < MIN_SHOW_SIZE) {
                // moved too far to top
                setOffsetY(MIN_SHOW_SIZE - (getImageHeight() * getScale()));
            }
        }
    }

    public Bitmap getImage() {
        return mImage;
    }

    public boolean setImage(Bitmap image, boolean revesal) {
        try {
            if (revesal) {
                // revesal
                Matrix matrix = new Matrix();
                // A negative X scale mirrors the bitmap left to right; the last argument turns on
                // filtering.
                matrix.preScale(-1f, 1f);

                mImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix,
                        true);
            } else {
                // Stores a mutable copy, so the caller's bitmap is not held by this view.
                mImage = image.copy(image.getConfig(), true);
            }
        } catch (OutOfMemoryError e) {
            // On failure mImage keeps its earlier value and false tells the caller the image was
            // not replaced.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public int getImageHeight() {
        if (mImage == null) {
            return 0;
        }

        return mImage.getHeight();
    }

    public int getImageWidth() {
        if (mImage == null) {
            return 0;
        }

        return mImage.getWidth();
    }

    public float getOffsetX() {
        return mOffsetX;
    }

    public void setOffsetX(float offsetX) {
        mOffsetX = offsetX;
    }

    public float getOffsetY() {
        return mOffsetY;
    }

    public void setOffsetY(float offsetY) {
        mOffsetY = offsetY;
    }

    public float getScale() {
        return mScale;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    public float getChangedTapeLength() {
        return mChangedTapeLength;
    }

    public void setChangedTapeLength(float changedTapeLength) {
        mChangedTapeLength = changedTapeLength;
    }

    public boolean getChangingTapeLengthFlag() {
        return mChangingTapeLength;
    }

    public void setChangingTapeLengthFlag(boolean changingTapeLength) {
        mChangingTapeLength = changingTapeLength;
    }
}
