/*
 * Lays out one label as five child renderers: an outer border, a text frame, an image frame, a
 * barcode frame, and a placeholder-text frame that stands in for the text while the label is
 * empty. Setters record alignment choices and raise a private dirty flag. needsToPrepare merges
 * that flag with the children's own flags. prepare measures each frame at its minimal length, fits
 * the total into a fixed label length when one is set, places the frames left to right, and picks
 * whether the text or the placeholder is visible. render clips drawing to the area inside the
 * border margins, and clone rebinds the fields to the cloned children.
 */
package com.epson.ilabel.draw.renderer;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.epson.ilabel.MainActivity;
import com.epson.ilabel.draw.renderer.content.BarcodeRenderer;
import com.epson.ilabel.draw.renderer.content.BitmapRenderer;
import com.epson.ilabel.draw.renderer.content.DataMatrixRenderer;
import com.epson.ilabel.draw.renderer.content.LinearBarcodeRenderer;
import com.epson.ilabel.draw.renderer.content.OuterBorderRenderer;
import com.epson.ilabel.draw.renderer.content.PlaceholderTextRenderer;
import com.epson.ilabel.draw.renderer.content.QRCodeRenderer;
import com.epson.ilabel.draw.renderer.content.TextRenderer;

/**
 * Must be prepared before render or getDescendantRect are used, because prepare is where every
 * child gets its rectangle.
 */
public final class SingleLayoutRenderer extends CompositeRenderer {
    /**
     * Places the barcode before or after the text. None gives the barcode frame zero length and an
     * empty rectangle in prepare.
     */
    public enum BarcodeAlign {
        None,
        Start,
        End
    }

    /**
     * Start and End put the image beside the text and add its length. Center overlaps image and
     * text and keeps the longer length. Fill stretches the image over the text span without adding
     * length. None collapses the image.
     */
    public enum ImageAlign {
        None,
        Start,
        Center,
        End,
        Fill
    }

    /**
     * Positions the whole group of contents inside the border's content span when the span is
     * longer than the contents. Start leaves the group at the left margin.
     */
    public enum ContentAlign {
        Start,
        Center,
        End,
    }

    private OuterBorderRenderer mOuterBorderRenderer;
    private FrameRenderer mTextFrameRenderer;
    private FrameRenderer mBitmapFrameRenderer;
    private FrameRenderer mBarcodeFrameRenderer;
    private FrameRenderer mPlaceholderFrameRenderer;
    private BarcodeAlign mBarcodeAlign;
    private ImageAlign mImageAlign;
    private ContentAlign mContentAlign;
    /**
     * Held in inches and converted with getResolution when used, so the border area follows
     * resolution changes.
     */
    private float mBorderAreaWidthInch;
    /**
     * Marks layout changes that no child can report itself. needsToPrepare reads it, and prepare
     * clears it as its last step.
     */
    private boolean mNeedsToPrepare;
    /**
     * When set, prepare centres the contents whatever mContentAlign says, and the flag is also
     * passed to the text renderer.
     */
    private boolean mForceAlignCenter;
    private boolean mShowsPlaceholderText = true;
    /**
     * Starts true so that a new renderer with no handwriting counts as empty in isEmpty.
     */
    private boolean mIsHandWritePathEmpty = true;

    public SingleLayoutRenderer() {
        mOuterBorderRenderer = new OuterBorderRenderer();
        // The border is added first and the placeholder last. The clone method later finds each
        // child by its type, not by its position.
        addChildRenderer(mOuterBorderRenderer);

        mTextFrameRenderer = new FrameRenderer();
        mTextFrameRenderer.setContentRenderer(new TextRenderer());
        mTextFrameRenderer.setContentID("CTID-1");
        mTextFrameRenderer.setContactType(FrameRenderer.ContactType.ALL);
        addChildRenderer(mTextFrameRenderer);

        mBitmapFrameRenderer = new FrameRenderer();
        mBitmapFrameRenderer.setContentRenderer(new BitmapRenderer());
        mBitmapFrameRenderer.setContentID("CTID-2");
        // The typed lookup returns the BitmapRenderer that was installed on the line before.
        BitmapRenderer bitmapRenderer = mBitmapFrameRenderer.getContentRenderer(BitmapRenderer.class);
        bitmapRenderer.setNeedsMargin(true);
        addChildRenderer(mBitmapFrameRenderer);

        mBarcodeFrameRenderer = new FrameRenderer();
        mBarcodeFrameRenderer.setContentRenderer(new BarcodeRenderer(BarcodeRenderer.Mode.None));
        mBarcodeFrameRenderer.setContentID("CTID-3");
        addChildRenderer(mBarcodeFrameRenderer);

        PlaceholderTextRenderer placeholderTextRenderer = new PlaceholderTextRenderer();
        placeholderTextRenderer.setTextSize(TextRenderer.TextSize.Small);
        // Float.MIN_VALUE asks for the smallest length that fits, the same request prepare makes
        // before each measurement.
        placeholderTextRenderer.setAreaLength(Float.MIN_VALUE);
        // The placeholder is tied to this specific TextRenderer instance, so clone must tie it
        // again to the copy.
        placeholderTextRenderer.setTargetRenderer(mTextFrameRenderer.getContentRenderer(TextRenderer.class));

        mPlaceholderFrameRenderer = new FrameRenderer();
        mPlaceholderFrameRenderer.setContentRenderer(placeholderTextRenderer);
        // The placeholder shares the text frame's content ID and contact type, so it is treated
        // like the text frame it replaces. It stays hidden until prepare finds the label empty.
        mPlaceholderFrameRenderer.setContentID(mTextFrameRenderer.getContentID());
        mPlaceholderFrameRenderer.setContactType(mTextFrameRenderer.getContactType());
        addChildRenderer(mPlaceholderFrameRenderer);
        setChildRendererVisible(mPlaceholderFrameRenderer, false);
    }

    public TextRenderer getTextRenderer() {
        return mTextFrameRenderer.getContentRenderer(TextRenderer.class);
    }

    public FrameRenderer getTextFrameRenderer() {
        return mTextFrameRenderer;
    }

    public OuterBorderRenderer getOuterBorderRenderer() {
        return mOuterBorderRenderer;
    }

    public BitmapRenderer getBitmapRenderer() {
        return mBitmapFrameRenderer.getContentRenderer(BitmapRenderer.class);
    }

    public FrameRenderer getBitmapFrameRenderer() {
        return mBitmapFrameRenderer;
    }

    /**
     * Returns the placeholder frame only when the whole label is empty (handwriting included) and
     * placeholders are enabled. Callers therefore act on whichever text frame is actually shown.
     */
    public FrameRenderer getActiveTextFrameRenderer() {
        return (isEmpty() && mShowsPlaceholderText) ? mPlaceholderFrameRenderer : mTextFrameRenderer;
    }

    public TextRenderer getActiveTextRenderer() {
        FrameRenderer activeTextFrameRenderer = getActiveTextFrameRenderer();
        TextRenderer textRenderer = activeTextFrameRenderer.getContentRenderer(TextRenderer.class);
        return textRenderer;
    }

    public FrameRenderer getPlaceholderFrameRenderer() {
        return mPlaceholderFrameRenderer;
    }

    /**
     * BitmapRenderer only knows Fill and Center. The Start, End, Center and None choices all map
     * to Center, because prepare handles their placement. The dirty flag is raised only when the
     * value really changes.
     */
    public void setImageAlign(ImageAlign align) {
        BitmapRenderer bitmapRenderer = getBitmapRenderer();
        if (align != mImageAlign) {
            mImageAlign = align;
            if (align == ImageAlign.Fill) {
                bitmapRenderer.setAlign(BitmapRenderer.Align.Fill);
            } else {
                bitmapRenderer.setAlign(BitmapRenderer.Align.Center);
            }
            mNeedsToPrepare = true;
        }
    }

    public ImageAlign getImageAlign() {
        return mImageAlign;
    }

    public BarcodeRenderer getBarcodeRenderer() {
        return (BarcodeRenderer) mBarcodeFrameRenderer.getContentRenderer();
    }

    public QRCodeRenderer getQRCodeRenderer() {
        return getBarcodeRenderer().getQRCodeRenderer();
    }

    public DataMatrixRenderer getDataMatrixRenderer() {
        return getBarcodeRenderer().getDataMatrixRenderer();
    }

    public LinearBarcodeRenderer getLinearBarcodeRenderer() {
        return getBarcodeRenderer().getLinearBarcodeRenderer();
    }

    public BarcodeRenderer.Mode getBarcodeMode() {
        return getBarcodeRenderer().getMode();
    }

    public void setBarcodeMode(BarcodeRenderer.Mode mode) {
        getBarcodeRenderer().setMode(mode);
    }

    public FrameRenderer getBarcodeFrameRenderer() {
        return mBarcodeFrameRenderer;
    }

    /**
     * A change of alignment triggers a relayout only if the barcode has text. Moving an empty
     * barcode leaves mNeedsToPrepare untouched.
     */
    public void setBarcodeAlign(BarcodeAlign align) {
        if (mBarcodeAlign != align) {
            mBarcodeAlign = align;

            BarcodeRenderer barcodeRenderer = getBarcodeRenderer();
            String text = barcodeRenderer.getText();
            if (!TextUtils.isEmpty(text)) {
                mNeedsToPrepare = true;
            }
        }
    }

    public BarcodeAlign getBarcodeAlign() {
        return mBarcodeAlign;
    }

    public void setContentAlign(ContentAlign align) {
        if (mContentAlign != align) {
            mContentAlign = align;
            mNeedsToPrepare = true;
        }
    }

    public ContentAlign getContentAlign() {
        return mContentAlign;
    }

    /**
     * Takes a width in drawing units and stores it in inches by dividing by getResolution. For
     * example, 36 units at a resolution of 360 is stored as 0.1 inch.
     */
    public void setBorderAreaWidth(float width) {
        float scale = getResolution();
        float widthInch = width / scale;
        setBorderAreaWidthInch(widthInch);
    }

    /**
     * Converts back from inches; at a resolution of 360, 0.1 inch gives 36 units.
     */
    private float getBorderAreaWidth() {
        float scale = getResolution();
        float widthInch = mBorderAreaWidthInch * scale;
        return widthInch;
    }

    /**
     * Does not raise the dirty flag, so the new width applies only at the next prepare run for
     * some other reason.
     */
    public void setBorderAreaWidthInch(float widthInch) {
        mBorderAreaWidthInch = widthInch;
    }

    /**
     * Divides by the resolution to get inches, then multiplies by 25.4 to get millimetres. For
     * example, margins totalling 180 units at 360 give 0.5 inch, which is 12.7 mm.
     */
    public float getMinimumLengthMM() {
        float lengthInch = getMinimumLength();
        float scale = getResolution();
        float lengthMM = lengthInch / scale * 25.4f;
        return lengthMM;
    }

    /**
     * Counts only the border's two margins, not any content.
     */
    public float getMinimumLength() {
        float outerLeftMargin = mOuterBorderRenderer.getLeftMargin();
        float outerRightMargin = mOuterBorderRenderer.getRightMargin();

        float length = 0;
        length += outerLeftMargin;
        length += outerRightMargin;
        return length;
    }

    /**
     * Raises no dirty flag; the value is read during the next prepare.
     */
    public void setForceAlignCenter (boolean align) {
        mForceAlignCenter = align;
    }

    /**
     * Changes only the placeholder text and raises no dirty flag here.
     */
    public void setPlaceholderText(String text) {
        PlaceholderTextRenderer placeholderTextRenderer = mPlaceholderFrameRenderer
            .getContentRenderer(PlaceholderTextRenderer.class);
        placeholderTextRenderer.setPlaceholderText(text);
    }

    public void setShowsPlaceholderText(boolean flag) {
        if (mShowsPlaceholderText != flag) {
            mShowsPlaceholderText = flag;
            mNeedsToPrepare = true;
        }
    }

    /**
     * Records only the state. isEmpty combines it with the children's emptiness, and no relayout
     * is requested here.
     */
    public void setHandWritePathEmpty(boolean isEmpty) {
        if (mIsHandWritePathEmpty != isEmpty) {
            mIsHandWritePathEmpty = isEmpty;
        }
    }

    @Override
    public boolean isEmpty() {
        // A label counts as empty only if every child is empty and no handwriting path exists.
        return super.isEmpty() && mIsHandWritePathEmpty;
    }

    @Override
    public boolean needsToPrepare() {
        // The placeholder frame is not polled here, so changes inside it alone never trigger a
        // relayout.
        boolean shouldRearrange = mNeedsToPrepare
            || mTextFrameRenderer.needsToPrepare()
            || mOuterBorderRenderer.needsToPrepare()
            || mBitmapFrameRenderer.needsToPrepare()
            || mBarcodeFrameRenderer.needsToPrepare()
            ;
        return shouldRearrange;
    }

    @Override
    public void prepare() {
        MainActivity.sharedLWPrint();

        float areaBreadth = getAreaBreadth();

        // The border-area width converted from stored inches into current drawing units.
        float borderAreaWidth = getBorderAreaWidth();

        //
        // Compute line number
        //
        int maxLineNumber;
        {
            // Chooses the text line limit from the narrowest tape whose printable area, minus two
            // outer frame widths, still holds the current breadth.
            RenderUtils.PrintResolution printResolution = RenderUtils.PrintResolution.valueOf(getResolution());

            float printArea_6 = RenderUtils.getPrintArea(RenderUtils.TapeWidth.valueOf(6), printResolution);
            float outerFrameWidth_6 = RenderUtils.getOuterFrameWidth(printArea_6);
            printArea_6 -= outerFrameWidth_6 + outerFrameWidth_6;

            float printArea_9 = RenderUtils.getPrintArea(RenderUtils.TapeWidth.valueOf(9), printResolution);
            float outerFrameWidth_9 = RenderUtils.getOuterFrameWidth(printArea_9);
            printArea_9 -= outerFrameWidth_9 + outerFrameWidth_9;

            float printArea_12 = RenderUtils.getPrintArea(RenderUtils.TapeWidth.valueOf(12), printResolution);
            float outerFrameWidth_12 = RenderUtils.getOuterFrameWidth(printArea_12);
            printArea_12 -= outerFrameWidth_12 + outerFrameWidth_12;

            float printArea_18 = RenderUtils.getPrintArea(RenderUtils.TapeWidth.valueOf(18), printResolution);
            float outerFrameWidth_18 = RenderUtils.getOuterFrameWidth(printArea_18);
            printArea_18 -= outerFrameWidth_18 + outerFrameWidth_18;

            float printArea_36 = RenderUtils.getPrintArea(RenderUtils.TapeWidth.valueOf(36), printResolution);
            float outerFrameWidth_36 = RenderUtils.getOuterFrameWidth(printArea_36);
            printArea_36 -= outerFrameWidth_36 + outerFrameWidth_36;

            float printArea_50 = RenderUtils.getPrintArea(RenderUtils.TapeWidth.valueOf(50), printResolution);
            float outerFrameWidth_50 = RenderUtils.getOuterFrameWidth(printArea_50);
            printArea_50 -= outerFrameWidth_50 + outerFrameWidth_50;

            getTapeBreadth();

            // The bands run 1, 2, 3, 5, 6 and then 10 lines as the breadth crosses each tape's
            // reduced area. For example, a breadth above the 9 area but within the 12 area gives 3
            // lines. At R_180DPI one extra exact breadth also falls into the five-line band.
            if (areaBreadth <= printArea_6)
                maxLineNumber = 1;
            else if (areaBreadth <= printArea_9)
                maxLineNumber = 2;
            else if (areaBreadth <= printArea_12)
                maxLineNumber = 3;
            else if (areaBreadth <= printArea_18 || (printResolution.equals(RenderUtils.PrintResolution.R_180DPI) && Math.floor(areaBreadth) == 96))
                maxLineNumber = 5;
            else if (areaBreadth <= printArea_36)
                maxLineNumber = 6;
            else
                maxLineNumber = 10;
        }
        TextRenderer textRenderer = getTextRenderer();
        textRenderer.setMaxLineCount(maxLineNumber);

        //
        // Measure size
        //
        mOuterBorderRenderer.setAreaBreadth(areaBreadth + borderAreaWidth + borderAreaWidth);
        mTextFrameRenderer.setAreaBreadth(areaBreadth);
        mBitmapFrameRenderer.setAreaBreadth(areaBreadth);
        mBarcodeFrameRenderer.setAreaBreadth(areaBreadth);
        mPlaceholderFrameRenderer.setAreaBreadth(areaBreadth);

        // Initialize to use the necessary minimal width
        // If not so, initial value is equal to Renderer default that is the value that is not right
        mTextFrameRenderer.setAreaLength(Float.MIN_VALUE);

        float contentLength = 0.f;
        float totalContentLength = 0.f;

        // Set before the text is prepared, so the text's measurement already reflects forced
        // centring.
        textRenderer.setForceAlignCenter (mForceAlignCenter);
        mTextFrameRenderer.prepare();
        // The text's minimal length, reused below for fitting, the centred-image choice and the
        // shortage calculation.
        float textLength = mTextFrameRenderer.getAreaLength();

        // Side images add their length to the total. A centred image shares the span, so the
        // longer of the two lengths counts.
        if ((mImageAlign == ImageAlign.Start) || (mImageAlign == ImageAlign.End)) {
            mBitmapFrameRenderer.setAreaLength(Float.MIN_VALUE);
            mBitmapFrameRenderer.prepare();
            float bitmapLength = mBitmapFrameRenderer.getAreaLength();

            totalContentLength = textLength + bitmapLength;
        } else if (mImageAlign == ImageAlign.Center) {
            mBitmapFrameRenderer.setAreaLength(Float.MIN_VALUE);
            mBitmapFrameRenderer.prepare();
            float bitmapLength = mBitmapFrameRenderer.getAreaLength();

            totalContentLength = Math.max(textLength, bitmapLength);
        } else {
            // Fill sizes the image to the text's length, so it adds nothing. None prepares the
            // image at zero length so it takes no room.
            if (mImageAlign == ImageAlign.Fill) {
                mBitmapFrameRenderer.setAreaLength(textLength);
                mBitmapFrameRenderer.prepare();
            } else if (mImageAlign == ImageAlign.None) {
                mBitmapFrameRenderer.setAreaLength(0.f);
                mBitmapFrameRenderer.prepare();
            }
            totalContentLength = textLength;
        }

        // A barcode adds its minimal length. Without one it is still prepared, at zero length.
        if (mBarcodeAlign != BarcodeAlign.None) {
            mBarcodeFrameRenderer.setAreaLength(Float.MIN_VALUE);
            mBarcodeFrameRenderer.prepare();
            float barcodeLength = mBarcodeFrameRenderer.getAreaLength();

            totalContentLength += barcodeLength;
        } else {
            mBarcodeFrameRenderer.setAreaLength(0.f);
            mBarcodeFrameRenderer.prepare();
        }

        float outerLeftMargin;
        float outerRightMargin;

        //
        // Arrange contents
        //
        float outerBorderLength = getAreaLength();
        outerLeftMargin = mOuterBorderRenderer.getLeftMargin();
        outerRightMargin = mOuterBorderRenderer.getRightMargin();

        // With no fixed length the border wraps the content, so contentLength equals the total and
        // no space is left over for alignment.
        if (isLengthUnspecified()) {
            mOuterBorderRenderer.setAreaLength(Float.MIN_VALUE);
            mOuterBorderRenderer.setContentLength(totalContentLength);
            mOuterBorderRenderer.prepare();

            contentLength = totalContentLength;
        } else {
            mOuterBorderRenderer.setAreaLength(outerBorderLength);
            // Content span is the fixed length minus both margins, clamped at zero. For example,
            // 600 with margins of 50 and 50 gives 500.
            contentLength = outerBorderLength - outerLeftMargin - outerRightMargin;
            if (contentLength < 0)
                contentLength = 0;
            mOuterBorderRenderer.setContentLength(contentLength);
            mOuterBorderRenderer.prepare();

            // Only when text shrinks horizontally or the image fills: the text gets whatever room
            // the span leaves after the barcode and any side image. A fixed piece that cannot fit
            // has its length removed from the total, and the text gets zero room.
            if (textRenderer.isHorizontalAutoShrink() || mImageAlign == ImageAlign.Fill) {
                float textOffset = contentLength;

                if (mBarcodeAlign != BarcodeAlign.None) {
                    float barcodeLength = mBarcodeFrameRenderer.getLengthOfContent();
                    if (contentLength < barcodeLength) {
                        float shortageLength = barcodeLength - 0;
                        totalContentLength -= shortageLength;

                        textOffset = 0;
                    }
                }

                // For example, span 500 minus barcode 120 leaves 380 for the text, before any side
                // image is taken off.
                if (textOffset > 0) {
                    float barcodeLength = mBarcodeFrameRenderer.getAreaLength();
                    textOffset -= barcodeLength;
                }

                if ((mImageAlign == ImageAlign.Start) || (mImageAlign == ImageAlign.End)) {
                    float imageOffset = mBitmapFrameRenderer.getLengthOfContent();
                    // Continuing the example, a side image of 80 leaves the text 300. If the
                    // image's content were longer than the room left, the text would get zero.
                    if (textOffset < imageOffset) {
                        float shortageLength = imageOffset - 0;
                        totalContentLength -= shortageLength;

                        textOffset = 0;
                    }
                    if (textOffset > 0) {
                        float imageLength = mBitmapFrameRenderer.getAreaLength();
                        textOffset -= imageLength;
                    }
                } else if (mImageAlign == ImageAlign.Fill) {
                    // The filled image covers the span minus any barcode, clamped at zero, so it
                    // can run under the text.
                    float imageOffset = contentLength;
                    if (mBarcodeAlign != BarcodeAlign.None) {
                        float barcodeLength = mBarcodeFrameRenderer.getAreaLength();
                        imageOffset -= barcodeLength;
                    }
                    if (imageOffset < 0)
                        imageOffset = 0;
                    mBitmapFrameRenderer.setAreaLength(imageOffset);
                    mBitmapFrameRenderer.prepare();
                }

                mTextFrameRenderer.setAreaLength(textOffset);
                mTextFrameRenderer.prepare();

                // Adjusts the total by the difference between measured and granted text length.
                // For example, text of 350 given 300 lowers the total by 50, while text of 200
                // given 300 raises it by 100.
                float shortageLength = textLength - textOffset;
                totalContentLength -= shortageLength;

                // Prepares again if the first pass at the new length left the text still needing
                // preparation.
                if (mTextFrameRenderer.needsToPrepare()) {
                    mTextFrameRenderer.prepare();
                }
            }
        }

        // Read again because the unspecified-length branch let the border size itself.
        outerBorderLength = mOuterBorderRenderer.getAreaLength();
        areaBreadth = getAreaBreadth();
        RectF borderRect = new RectF(0, 0, outerBorderLength, areaBreadth);
        // A negative inset grows the rectangle, so the border covers the border-area width above
        // and below the content breadth.
        borderRect.inset(0, -borderAreaWidth);
        setChildRendererRect(mOuterBorderRenderer, borderRect);

        RectF contentRect = new RectF(borderRect);
        // Shrinks the border rectangle back to the content breadth and by the left margin on both
        // sides.
        contentRect.inset(outerLeftMargin, borderAreaWidth);

        float contentLeft = mOuterBorderRenderer.getLeftMargin();
        // Shifts the group by half the unused span for centring, or by all of it for End. For
        // example, span 500 with total 300 shifts by 100 or by 200. An oversized total gives a
        // negative shift.
        if (mContentAlign == ContentAlign.Center || mForceAlignCenter) {
            float availableLength = contentLength - totalContentLength;
            float centerOffset__ = availableLength / 2.f;
            contentLeft += centerOffset__;
        } else if (mContentAlign == ContentAlign.End) {
            float availableLength = contentLength - totalContentLength;
            contentLeft += availableLength;
        }

        // Frames start at y zero, the top of the content breadth, and are laid out left to right.
        PointF contentOffset = new PointF(contentLeft, 0);

        // Placement order is barcode (Start), image (Start), text, image (End), barcode (End).
        // Each placement returns the offset moved past the frame just placed.
        if (mBarcodeAlign == BarcodeAlign.Start) {
            contentOffset = setChildRendererRect(mBarcodeFrameRenderer, contentOffset, contentRect);
        }
        if (mImageAlign == ImageAlign.Start) {
            contentOffset = setChildRendererRect(mBitmapFrameRenderer, contentOffset, contentRect);
        }

        float textLeft = contentOffset.x;
        float textTop = contentOffset.y;
        PointF textOffset = new PointF(textLeft, textTop);

        // Position right after the text (or the centered image) where trailing contents start
        PointF tailOffset = new PointF();

        // The centred image and the text start together, and the shorter one is centred within the
        // longer. For example, text 300 and image 100 put the image 100 in. Image 300 and text 100
        // put the text 100 in, and trailing contents start after the image.
        if (mImageAlign == ImageAlign.Center) {
            float centeredImageLength = mBitmapFrameRenderer.getAreaLength();
            float imageOffset_;
            if (textLength > centeredImageLength) {
                imageOffset_ = (textLength - centeredImageLength) / 2.f;
                tailOffset = setChildRendererRect(mTextFrameRenderer, contentOffset, contentRect);
                textOffset = contentOffset;
            } else {
                float textOffset_ = contentOffset.x + ((centeredImageLength - textLength) / 2.f);
                PointF rendererOffset = new PointF(textOffset_, contentOffset.y);
                setChildRendererRect(mTextFrameRenderer, rendererOffset, contentRect);

                textOffset = contentOffset;

                float tailLeft_ = contentOffset.x + centeredImageLength;
                float tailTop_ = contentOffset.y;
                tailOffset = new PointF(tailLeft_, tailTop_);

                imageOffset_ = 0;
            }
            PointF rendererOffset = new PointF(contentOffset.x + imageOffset_, contentOffset.y);
            setChildRendererRect(mBitmapFrameRenderer, rendererOffset, contentRect);
        } else {
            tailOffset = setChildRendererRect(mTextFrameRenderer, contentOffset, contentRect);
        }

        if (mImageAlign == ImageAlign.End) {
            tailOffset = setChildRendererRect(mBitmapFrameRenderer, tailOffset, contentRect);
        } else if (mImageAlign == ImageAlign.None) {
            RectF rendererRect = new RectF();
            setChildRendererRect(mBitmapFrameRenderer, rendererRect);
        } else if (mImageAlign == ImageAlign.Fill) {
            // The filled image starts at the group's left edge, after a Start barcode. If the
            // image runs past the text, the tail offset moves to its end so an End barcode follows
            // it.
            float imageLeft_ = contentLeft;
            float imageTop_ = 0;
            if (mBarcodeAlign == BarcodeAlign.Start) {
                float barcodeLength = mBarcodeFrameRenderer.getAreaLength();
                imageLeft_ += barcodeLength;
            }
            PointF contentPoint = new PointF(imageLeft_, imageTop_);
            setChildRendererRect(mBitmapFrameRenderer, contentPoint, contentRect);
            float fillWidth = mBitmapFrameRenderer.getAreaLength();
            tailOffset.x = (tailOffset.x < (contentPoint.x + fillWidth)) ? (contentPoint.x + fillWidth) : tailOffset.x;
        }

        if (mBarcodeAlign == BarcodeAlign.End) {
            contentOffset = setChildRendererRect(mBarcodeFrameRenderer, tailOffset, contentRect);
        } else if (mBarcodeAlign == BarcodeAlign.None) {
            RectF rendererRect = new RectF();
            setChildRendererRect(mBarcodeFrameRenderer, rendererRect);
        }

        if (mTextFrameRenderer.isEmpty() == false) {
            setChildRendererVisible(mPlaceholderFrameRenderer, false);
            setChildRendererVisible(mTextFrameRenderer, true);
        }
        // The whole label must be empty, not just the text frame, for the placeholder to replace
        // the text.
        if (isEmpty() && mShowsPlaceholderText) {
            setChildRendererVisible(mPlaceholderFrameRenderer, true);
            setChildRendererVisible(mTextFrameRenderer, false);

            // The placeholder is measured at its natural length and shrunk to the content span
            // only when the label length is fixed. For example, 400 in a span of 300 is prepared
            // again at 300.
            mPlaceholderFrameRenderer.setAreaLength(Float.MIN_VALUE);
            mPlaceholderFrameRenderer.prepare();
            float length = mPlaceholderFrameRenderer.getAreaLength();
            if (isLengthUnspecified() == false && contentLength < length) {
                length = contentLength;
                mPlaceholderFrameRenderer.setAreaLength(length);
                mPlaceholderFrameRenderer.prepare();
            }
            float breadth = getAreaBreadth();
            RectF placeholderRect = new RectF(0, 0, length, breadth);
            PointF placeholderOffset = new PointF(0, 0);
            // The placeholder sits at the origin, ignoring margins and content alignment.
            setChildRendererRect(mPlaceholderFrameRenderer, placeholderOffset, placeholderRect);
        } else {
            setChildRendererVisible(mPlaceholderFrameRenderer, false);
            setChildRendererVisible(mTextFrameRenderer, true);
        }

        // Cleared last, so a prepare that ends early leaves the layout marked as dirty.
        mNeedsToPrepare = false;
    }

    /**
     * Builds the child rectangle from the offset and the child's current prepared length and
     * breadth. It returns the offset advanced by that length, with y unchanged, so children must
     * be prepared first.
     */
    private PointF setChildRendererRect(Renderer renderer, PointF offset, RectF clipRect) {
        float rendererLength = renderer.getAreaLength();
        float rendererBreadth = renderer.getAreaBreadth();
        float rendererLeft = offset.x;
        float rendererTop = offset.y;

        RectF rendererRect = new RectF(rendererLeft,
            rendererTop,
            rendererLeft + rendererLength,
            rendererTop + rendererBreadth);
        RectF visibleRect = new RectF(rendererRect);
        visibleRect.intersect(clipRect);
        setChildRendererRect(renderer, rendererRect);

        PointF nextOffset = new PointF(offset.x, offset.y);
        nextOffset.x += rendererRect.width();
        return nextOffset;
    }

    @Override
    public void render(Canvas canvas, Matrix matrix, RectF visibleRect, RenderHandler handler) {
        // Clips to the border's interior between its left and right margins, or to the
        // placeholder's rectangle when the label is empty.
        RectF contentRect = new RectF(getDescendantRect(mOuterBorderRenderer));
        contentRect.left += mOuterBorderRenderer.getLeftMargin();
        contentRect.right -= mOuterBorderRenderer.getRightMargin();
        if (isEmpty()) {
            contentRect = new RectF(getDescendantRect(mPlaceholderFrameRenderer));
        }
        // Maps the clip into canvas coordinates, and save and restore keep the clip from affecting
        // later drawing.
        matrix.mapRect(contentRect);

        canvas.save();
        canvas.clipRect(contentRect);
        super.render(canvas, matrix, visibleRect, handler);
        canvas.restore();
    }

    /**
     * Draws the border alone, outside the content clip used by render. A null visibleRect means
     * the border is always drawn.
     */
    public void renderOuterBorder(Canvas canvas, Matrix matrix, RectF visibleRect) {
        RectF rendererRect = getDescendantRect(mOuterBorderRenderer);
        if ((visibleRect == null) || rendererRect.intersects(visibleRect.left, visibleRect.top, visibleRect.right, visibleRect.bottom)) {
            float left = rendererRect.left;
            float top = rendererRect.top;

            pushMatrix(matrix);
            {
                // The matrix is translated to the border's corner and the rectangle moved to local
                // coordinates. pushMatrix and popMatrix restore the caller's matrix afterwards.
                rendererRect.offset(-left, -top);
                matrix.preTranslate(left, top);

                mOuterBorderRenderer.render(canvas, matrix, rendererRect);
            }
            popMatrix(matrix);
        }
    }

    @Override
    public float getLengthOfContent() {
        float outerLeftMargin;
        float outerRightMargin;

        outerLeftMargin = mOuterBorderRenderer.getLeftMargin();
        outerRightMargin = mOuterBorderRenderer.getRightMargin();

        float totalLength = 0;
        totalLength += outerLeftMargin;
        totalLength += outerRightMargin;

        if (mBarcodeAlign != BarcodeAlign.None) {
            float barcodeLength = mBarcodeFrameRenderer.getLengthOfContent();
            totalLength += barcodeLength;
        }

        if ((mImageAlign == ImageAlign.Start) || (mImageAlign == ImageAlign.End)) {
            float bitmapLength = mBitmapFrameRenderer.getLengthOfContent();
            float maxLength = bitmapLength;
            totalLength += maxLength;
        }

        float textLength = mTextFrameRenderer.getLengthOfContent();

        if (mImageAlign == ImageAlign.Center) {
            float imageLength = mBitmapFrameRenderer.getLengthOfContent();

            float maxLength = Math.max(textLength, imageLength);
            totalLength += maxLength;
        } else {
            totalLength += textLength;
        }

        // When the placeholder is active, its prepared area length replaces the whole sum, margins
        // included.
        if (isEmpty() && mShowsPlaceholderText) {
            totalLength = mPlaceholderFrameRenderer.getAreaLength();
        }

        return totalLength;
    }

    /*=========================================================================*
     * Methods for CLONE
     *=========================================================================*/
    @Override
    public Object clone() throws CloneNotSupportedException {
        SingleLayoutRenderer clonedRenderer = (SingleLayoutRenderer) super.clone();
        int childNum = clonedRenderer.getChildCount();
        for (int loop = 0; loop < childNum; loop++) {
            Renderer renderer = clonedRenderer.getChildAt(loop);
            if (renderer instanceof OuterBorderRenderer) {
                clonedRenderer.mOuterBorderRenderer = (OuterBorderRenderer) renderer;
            } else if (renderer instanceof FrameRenderer) {
                FrameRenderer frameRenderer = (FrameRenderer) renderer;
                Renderer contentRenderer = frameRenderer.getContentRenderer();
                if (contentRenderer instanceof PlaceholderTextRenderer) {
                    clonedRenderer.mPlaceholderFrameRenderer = frameRenderer;
                } else if (contentRenderer instanceof TextRenderer) {
                    clonedRenderer.mTextFrameRenderer = frameRenderer;
                } else if (contentRenderer instanceof BitmapRenderer) {
                    clonedRenderer.mBitmapFrameRenderer = frameRenderer;
                } else if (contentRenderer instanceof BarcodeRenderer) {
                    clonedRenderer.mBarcodeFrameRenderer = frameRenderer;
                }
            }
        }
        TextRenderer textRenderer = clonedRenderer.mTextFrameRenderer.getContentRenderer(TextRenderer.class);
        PlaceholderTextRenderer placeholderTextRenderer = clonedRenderer.mPlaceholderFrameRenderer
            .getContentRenderer(PlaceholderTextRenderer.class);
        // Points the cloned placeholder at the cloned text renderer so it stops following the
        // original's text.
        placeholderTextRenderer.setTargetRenderer(textRenderer);
        return clonedRenderer;
    }

}
