/*
 * Draws a copied thumbnail bitmap scaled so its height fills the view, keeping its aspect ratio.
 * setImageBitmap ignores null, so the previous image stays shown in that case.
 */
package com.epson.ilabel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class HistoryCustomView extends View
{
  private Bitmap mImage = null;
  private Paint mPaint = new Paint ();

  public HistoryCustomView (Context context)
  {
    super (context);
  }

  public HistoryCustomView (Context context, AttributeSet attrs)
  {
    super (context, attrs);
  }

  public HistoryCustomView (Context context, AttributeSet attrs, int defStyle)
  {
    super (context, attrs, defStyle);
  }

  public void setImageBitmap (Bitmap img)
  {
    if (img != null)
    {
      if (mImage != null)
      {
        mImage.recycle ();
        mImage = null;
      }

      // The RGB_565 copy is owned by this view; the previous copy is recycled just before it.
      mImage = img.copy (Bitmap.Config.RGB_565, false);
      invalidate ();
    }
  }

  @Override
  protected void onDraw (Canvas canvas)
  {
    if (mImage != null)
    {
      float scale;

      // Example: a 60 px high view and a 120 px image give a scale of 0.5, and the width is halved
      // too.
      scale = (float) getHeight () / (float) mImage.getHeight ();

      Matrix m = new Matrix ();
      m.postScale (scale, scale);

      mPaint.setFilterBitmap (true);
      canvas.drawBitmap (mImage, m, mPaint);
    }
  }
}
