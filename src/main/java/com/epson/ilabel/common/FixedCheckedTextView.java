/*
 * Check-mark text view whose measured size ignores its text and takes exactly the width and height
 * offered by the parent's measure specs.
 */
package com.epson.ilabel.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckedTextView;

public class FixedCheckedTextView extends AppCompatCheckedTextView {
    public FixedCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FixedCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedCheckedTextView(Context context) {
        super(context);
    }

    // 直接使用MeasureSpec中的尺寸
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // The spec mode is dropped, so AT_MOST 200 and EXACTLY 200 both measure as 200; if
            // this throws, the raw packed spec values are used instead.
            setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        } catch (Exception e) {
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
