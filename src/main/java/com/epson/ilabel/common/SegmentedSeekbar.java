package com.epson.ilabel.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * A seek bar that stops only at the positions given by setIntervals: one position per entry, from
 * 0 to size - 1. A tick is drawn under each position with its entry as a label, the labels growing
 * from left to right like the sizes they stand for; an empty entry shows only the tick.
 */
public class SegmentedSeekbar extends SeekBar {

	private static final float LABEL_MIN_SP = 12f;
	private static final float LABEL_MAX_SP = 20f;
	private static final float TICK_HEIGHT_DP = 6f;

	private List<String> mIntervals = new ArrayList<String>();
	private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mLabelAreaHeight;

	public SegmentedSeekbar(Context context) {
		this(context, null);
	}

	public SegmentedSeekbar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public SegmentedSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		mTickPaint.setColor(themeTextColor(context));
		mTickPaint.setStrokeWidth(dpToPx(1));
		mLabelPaint.setColor(themeTextColor(context));
		mLabelPaint.setTextAlign(Paint.Align.CENTER);

		// The ticks and labels are drawn in extra bottom padding, so the bar itself keeps its
		// place and size.
		mLabelAreaHeight = (int) (dpToPx(TICK_HEIGHT_DP) + spToPx(LABEL_MAX_SP) * 1.5f);
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + mLabelAreaHeight);
	}

	/**
	 * Sets the positions (one per entry) and their labels. The progress is kept within the new
	 * range.
	 */
	public void setIntervals(List<String> intervals) {
		mIntervals = (intervals != null) ? new ArrayList<String>(intervals) : new ArrayList<String>();
		setMax(Math.max(0, mIntervals.size() - 1));
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int count = mIntervals.size();
		if (count == 0) {
			return;
		}
		float left = getPaddingLeft();
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float top = getHeight() - mLabelAreaHeight;
		float tickBottom = top + dpToPx(TICK_HEIGHT_DP);

		for (int i = 0; i < count; i++) {
			// A single entry sits at the left end.
			float ratio = (count > 1) ? (float) i / (count - 1) : 0f;
			float x = left + width * ratio;
			canvas.drawLine(x, top, x, tickBottom, mTickPaint);

			String label = mIntervals.get(i);
			if (label != null && !label.isEmpty()) {
				mLabelPaint.setTextSize(spToPx(LABEL_MIN_SP + (LABEL_MAX_SP - LABEL_MIN_SP) * ratio));
				canvas.drawText(label, x, tickBottom - mLabelPaint.ascent(), mLabelPaint);
			}
		}
	}

	private static int themeTextColor(Context context) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
			if (value.resourceId != 0) {
				return context.getResources().getColor(value.resourceId, context.getTheme());
			}
			return value.data;
		}
		return 0xff000000;
	}

	private float dpToPx(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	private float spToPx(float sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
	}
}
