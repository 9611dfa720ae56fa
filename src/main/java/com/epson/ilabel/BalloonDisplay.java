/*
 * Shows a popup row of three thickness icons for the handwriting screen and sends a tap back to
 * the hosting HandWriteActivity. show() records whether the popup serves the pen or the eraser,
 * sets the left offset and makes the popup visible. A tap stores the tapped index as that tool's
 * width on the activity, switches the activity's mode and redraws the icons. The activity holds
 * the width values; this view only reads and writes them.
 */
package com.epson.ilabel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BalloonDisplay extends LinearLayout {

    public final static int ADJUST_VALUE = 33;

    /** 種類 : ペン用 */
    public final static int TYPE_PEN = 0;
    /** 種類 : 消しゴム用 */
    public final static int TYPE_ERASER = 1;

    /**
     * This is the root returned by inflate; because the layout is attached to this view, it is
     * this view itself.
     */
    private LinearLayout layout;

    private View viewPadding;
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    private LinearLayout layoutBalloon;

    /**
     * Chooses which of the activity's widths the icons read and write: TYPE_PEN means the pen, and
     * any other value is treated as the eraser.
     */
    private int type;

    /**
     * Left null in the layout editor preview, where the context is not a HandWriteActivity.
     */
    private HandWriteActivity activity;

    public BalloonDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);

        layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.balloon_thickness, this);
        getViewMember(layout);
        // Listeners need the image views, so the view lookup must run first.
        setOnClickListener();

        if (this.isInEditMode() == false) {
            activity = (HandWriteActivity) getContext();
        }
    }

    // メンバ変数に画面部品を設定
    private void getViewMember(LinearLayout layout) {

        viewPadding = findViewById(R.id.view_padding);
        imageView1 = (ImageView) findViewById(R.id.iv1);
        imageView2 = (ImageView) findViewById(R.id.iv2);
        imageView3 = (ImageView) findViewById(R.id.iv3);
        layoutBalloon = (LinearLayout)findViewById(R.id.layout_balloon);
    }

    private void setOnClickListener() {

        imageView1.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onImageClick(0);
            }
        });

        imageView2.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onImageClick(1);
            }
        });

        imageView3.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onImageClick(2);
            }
        });
    }

    /**
     * The parameter is the icon index, 0 to 2, stored as the width; changeImage reads the same
     * value back, so tapping the second icon highlights thickness_select2_e.
     */
    private void onImageClick(int width) {

        if (type == TYPE_PEN) {
            activity.setPenWidth(width);
            activity.setmMode(HandWriteActivity.SelectType.Pen);
        } else {
            activity.setEraserWidth(width);
            activity.setmMode(HandWriteActivity.SelectType.Eraser);
        }
        changeImage();
    }

    /**
     * width is the balloon's horizontal offset in pixels, not a thickness. It sizes a spacer 1
     * pixel high, and a negative value such as -12 becomes 0, because -1 and -2 would be read as
     * MATCH_PARENT and WRAP_CONTENT.
     */
    public void show(final int type, int width) {

        setType(type);
        changeImage();

        if (width < 0) {
            width = 0;
        }
        viewPadding.setLayoutParams(new LinearLayout.LayoutParams(
                width, 1));

        setVisibility(View.VISIBLE);
    }

    /**
     * Highlights the icon that matches the current tool's stored width; a width outside 0 to 2
     * shows all three icons unselected.
     */
    private void changeImage() {

        int width;
        if (type == TYPE_PEN) {
            width = activity.getPenWidth();
        } else {
            width = activity.getEraserWidth();
        }

        switch(width) {
        case 0:
            imageView1.setImageResource(R.drawable.thickness_select1_e);
            imageView2.setImageResource(R.drawable.thickness2);
            imageView3.setImageResource(R.drawable.thickness3);
            break;
        case 1:
            imageView1.setImageResource(R.drawable.thickness1);
            imageView2.setImageResource(R.drawable.thickness_select2_e);
            imageView3.setImageResource(R.drawable.thickness3);
            break;
        case 2:
            imageView1.setImageResource(R.drawable.thickness1);
            imageView2.setImageResource(R.drawable.thickness2);
            imageView3.setImageResource(R.drawable.thickness_select3_e);
            break;
        default:
            imageView1.setImageResource(R.drawable.thickness1);
            imageView2.setImageResource(R.drawable.thickness2);
            imageView3.setImageResource(R.drawable.thickness3);
            break;
        }
    }

    public void setType(final int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    /**
     * This is the measured width of the balloon body, which is 0 until the view has been laid out.
     */
    public int getBalloonWidth() {
        return layoutBalloon.getWidth();
    }
}
