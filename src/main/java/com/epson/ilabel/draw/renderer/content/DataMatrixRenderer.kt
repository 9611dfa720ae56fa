/*
 * Draws text as a Data Matrix barcode. Changing the shape, prefix, resolution, area breadth or
 * text sets mNeedsToPrepare, and needsToPrepare exposes that flag. prepare builds the code with
 * LWPrintDataMatrix and scales it so its height equals areaBreadth, keeping it in mBitmap. render
 * stretches that bitmap to the rendering size, and getLengthOfContent reports the width it takes
 * at that breadth. Paint and bitmap are @Transient, so after Java deserialization they are null
 * until prepare runs again.
 */
package com.epson.ilabel.draw.renderer.content

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextUtils
import com.epson.ilabel.draw.renderer.Renderer
import com.epson.lwprint.sdk.LWPrintDataMatrix
import com.epson.lwprint.sdk.LWPrintDataMatrix.PrefixType
import com.epson.lwprint.sdk.LWPrintDataMatrix.ShapeType
import java.nio.charset.Charset

class DataMatrixRenderer : Renderer() {
    private var mText: String? = null
    @Transient
    private var mPaint: Paint? = null
    @Transient
    private var mBitmap: Bitmap? = null

    private var mNeedsToPrepare: Boolean = false

    var shape: ShapeType = ShapeType.Square
        set(value) {
            // The flag is only raised on a real change, so assigning the current value keeps the
            // prepared bitmap.
            if (value!=field) {
                field = value
                mNeedsToPrepare = true
            }
        }

    var prefix: PrefixType = PrefixType.None
        set(value) {
            if (value!=field) {
                field = value
                mNeedsToPrepare = true
            }
        }

    // GS (group separator) character put in front of the text for the FNC1 prefix
    private val datamatrixFnc1Prefix = 0x1D

    val text: String?
        get() = mText

    override fun setResolution(resolution: Int) {
            // The new value is compared with the current one before super stores it, which is why
            // the check comes first.
            if (resolution != this.resolution) {
                mNeedsToPrepare = true
            }
            super.setResolution(resolution)
        }

    override fun setAreaBreadthInch(areaBreadthInch: Float) {
            super.setAreaBreadthInch(areaBreadthInch)
            // Unlike resolution, this raises the flag on every call, even when the breadth is
            // unchanged.
            mNeedsToPrepare = true
        }

    fun setText(text: String?, needsToPrepare: Boolean) {
        // TextUtils.equals treats two nulls as equal. When the text differs or a rebuild is
        // forced, the old bitmap is dropped, so render draws nothing until prepare runs.
        if (!TextUtils.equals(mText, text) || needsToPrepare) {
            mText = text
            mBitmap = null
            mNeedsToPrepare = true
        }
    }


    override fun isEmpty(): Boolean {
        return TextUtils.isEmpty(mText)
    }

    override fun needsToPrepare(): Boolean {
        return mNeedsToPrepare
    }

    override fun prepare() {
        mPaint = Paint()
        mPaint!!.isAntiAlias = false

        val bytes = bytes

        // For empty text no code is built, but the flag is still cleared below.
        if(bytes != null && bytes.size != 0) {
            try {
                var text = this@DataMatrixRenderer.text

                if(prefix == PrefixType.FNC1) {
                    var charcode: Int = datamatrixFnc1Prefix

                    if (charcode !in 0..0xFFFF) {
                        throw IllegalArgumentException("Invalid Char code: $charcode")
                    } else {
                        // With FNC1, the group separator becomes the first character of the
                        // encoded text, and prefix is also passed to makeCode.
                        text = charcode.toChar().toString() +  text
                    }
                }

                val bt :ByteArray? = text?.toByteArray(Charset.forName("UTF-8") )

                val bitmap = LWPrintDataMatrix.makeCode(bt, shape, prefix, 1)
                if (bitmap != null) {
                    val areaBreadth = areaBreadth

                    // Example: a 20x10 code with areaBreadth 60 gives a width of round(2 × 60) =
                    // 120, so it is resized to 120x60.
                    val resizedWidth = Math.round(bitmap.getWidth().toFloat() / bitmap.getHeight().toFloat() * areaBreadth)

                    mBitmap = resize(bitmap, resizedWidth, Math.round(areaBreadth))
                    bitmap.recycle()
                }

            } catch (e: OutOfMemoryError) {
                mBitmap = null
                System.gc()
            }

        }

        mNeedsToPrepare = false
    }

    override fun render(canvas: Canvas, matrix: Matrix, targetRect: RectF) {
        if (mBitmap != null) {
            var w = renderingWidth
            var h = renderingHeight
            // In portrait the rendering width and height are swapped before the bitmap is
            // stretched to fill w by h.
            if (!isLandscape) {
                val tmp = w
                w = h
                h = tmp
            }

            // save and restore keep the concatenated matrix from affecting later drawing on the
            // canvas.
            canvas.save()
            canvas.concat(matrix)
            canvas.drawBitmap(mBitmap!!, Rect(0, 0, mBitmap!!.width, mBitmap!!.height), RectF(0.0f, 0.0f, w, h), mPaint)
            canvas.restore()
        }
    }

    private fun resize(bitmap: Bitmap?, newWidth: Int, newHeight: Int): Bitmap? {
        if (bitmap != null) {
            val matrix = Matrix()
            val scaleWidth = newWidth.toFloat() / bitmap!!.getWidth().toFloat()
            val scaleHeight = newHeight.toFloat() / bitmap!!.getHeight().toFloat()
            // The smaller scale keeps the aspect ratio and fits the result inside newWidth by
            // newHeight. For example, 10x10 into 61x60 uses scale 6 and gives 60x60.
            val scale = Math.min(scaleWidth, scaleHeight)
            matrix.postScale(scale, scale)

            val resizedBitmap = Bitmap.createBitmap(bitmap!!, 0, 0, bitmap!!.getWidth(), bitmap!!.getHeight(), matrix, false)
            bitmap!!.recycle()
            return resizedBitmap
        } else {
            return null
        }
    }

    override fun getLengthOfContent(): Float {
        if (!TextUtils.isEmpty(mText) && mBitmap != null) {
            val w = mBitmap!!.width
            val h = mBitmap!!.height
            val areaBreadth = areaBreadth

            // Example: a 120x60 bitmap at areaBreadth 60 gives 60 / 60 × 120 = 120. The result is
            // 0 when the text is empty or not yet prepared.
            return areaBreadth / h * w
        }

        return 0f
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        // The clone gets its own copies of the bitmap and paint, so it does not share them with
        // the original.
        val clone =  super.clone() as DataMatrixRenderer

        if (mBitmap != null) {
            clone.mBitmap = Bitmap.createBitmap(mBitmap!!)
        }
        if (mPaint != null) {
            clone.mPaint = Paint(mPaint)
        }

        return clone
    }


    /**
     * This is used only to test for empty text in prepare. The bytes actually encoded come from
     * the text after any prefix is added.
     */
    private val bytes: ByteArray? get() {

        return mText?.toByteArray(Charset.forName("UTF-8"))
    }

}
