/*
 * Text view sized only by its parent, so its content never changes its measured width or height.
 */
package com.epson.ilabel.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 直接使用MeasureSpec中尺寸进行测量的TextView
 */
public class FixedTextView extends AppCompatTextView {
    public FixedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FixedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // getSize strips the mode bits, and the catch falls back to the raw specs, which still
            // carry those bits.
            setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        } catch (Exception e) {
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
