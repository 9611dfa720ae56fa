/*
 * Lays out one label tape as a tree of renderers: a FrameRenderer sits inside an inner
 * MarginRenderer for the border area, which sits inside an outer MarginRenderer for the left and
 * right print-area margins, the only direct child kept here. Paddings are stored in inches and
 * turned into pixels with getResolution() or into millimetres with 25.4. Setters raise
 * mNeedsToPrepare, and prepare() uses the tape width and printer resolution to size, clamp and
 * place the outer margin renderer. A frame renderer must be set before prepare() is called, since
 * prepare() uses it on its first line.
 */
package com.epson.ilabel.draw.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.epson.ilabel.MainActivity;
import com.epson.ilabel.R;
import com.epson.ilabel.common.BitmapData;
import com.epson.ilabel.common.Utils;
import com.epson.ilabel.common.status.AppLWPrint;
import com.epson.ilabel.draw.datasource.BitmapProvider;
import com.epson.ilabel.draw.path.PathInfo;
import com.epson.ilabel.draw.renderer.content.OuterBorderRenderer;
import com.epson.ilabel.draw.renderer.content.TextRenderer;
import com.epson.ilabel.font.FontManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class TapeRenderer extends CompositeRenderer {
    /**
     * Paddings around the outer margin renderer, in inches; left and right always hold the same
     * value, as do top and bottom.
     */
    private float mLeftPaddingInch;
    private float mRightPaddingInch;
    private float mTopPaddingInch;
    private float mBottomPaddingInch;
    /**
     * Stored and returned in inches but not used by the layout in prepare().
     */
    private float mMinimumBreadthInch;
    private boolean mIsHorizontalMarginsMinimum;

    /**
     * Raised by any setter that changes the layout and cleared only when prepare() runs to the
     * end.
     */
    private boolean mNeedsToPrepare;
    /**
     * Passed to Utils.getTapeLengthMaxMM, so it can change the length cap used by
     * getAreaLengthInch() and prepare().
     */
    private boolean mIsMixlength;

    public TapeRenderer() {
        mIsMixlength = false;
    }

    /**
     * Marks the layout dirty only when the value really changes; prepare() reads it when choosing
     * the horizontal print-area margin and Utils.getMinimumTapeLengthMM reads it for the length
     * floor.
     */
    public void setHorizontalMarginsMinimum(boolean horizontalMarginsMinimum) {
        if (mIsHorizontalMarginsMinimum != horizontalMarginsMinimum) {
            mIsHorizontalMarginsMinimum = horizontalMarginsMinimum;
            mNeedsToPrepare = true;
        }
    }

    public boolean isHorizontalMarginsMinimum() {
        return mIsHorizontalMarginsMinimum;
    }

    /**
     * Sets both sides at once and compares only with the left value, which is enough because the
     * two are kept equal; for example 2 mm becomes about 0.0787 inch.
     */
    private void setHorizontalPaddingMM(float horizontalPaddingMM) {
        float horizontalPaddingInch = horizontalPaddingMM / 25.4f;
        if (horizontalPaddingInch != mLeftPaddingInch) {
            mRightPaddingInch = horizontalPaddingInch;
            mLeftPaddingInch = horizontalPaddingInch;
            mNeedsToPrepare = true;
        }
    }

    /**
     * Top and bottom are kept equal in the same way; prepare() feeds this from the tape width and
     * print resolution.
     */
    private void setVerticalPaddingMM(float verticalPaddingMM) {
        float verticalPaddingInch = verticalPaddingMM / 25.4f;
        if (verticalPaddingInch != mTopPaddingInch) {
            mTopPaddingInch = verticalPaddingInch;
            mBottomPaddingInch = verticalPaddingInch;
            mNeedsToPrepare = true;
        }
    }

    /**
     * Inches times resolution gives pixels, for example 0.1 inch at a resolution of 360 gives 36.
     */
    private float getLeftPadding() {
        return mLeftPaddingInch * getResolution();
    }

    private float getLeftPaddingMM() {
        return mLeftPaddingInch * 25.4f;
    }

    private float getTopPadding() {
        return mTopPaddingInch * getResolution();
    }

    private float getRightPadding() {
        return mRightPaddingInch * getResolution();
    }

    private float getRightPaddingMM() {
        return mRightPaddingInch * 25.4f;
    }

    private float getBottomPadding() {
        return mBottomPaddingInch * getResolution();
    }

    /**
     * Unlike the other setters, this one does not mark the layout for another prepare().
     */
    public void setMinimumBreadthMM(float minimumBreadthMM) {
        mMinimumBreadthInch = minimumBreadthMM / 25.4f;
    }

    public void setIsMixlength(Boolean isMixlength) {
        mIsMixlength = isMixlength;
    }

    public float getMinimumBreadthMM() {
        return mMinimumBreadthInch * 25.4f;
    }

    /**
     * Walks outer margin, then inner margin, then its first child, and returns null if any level
     * is missing or the child is not a FrameRenderer.
     */
    public FrameRenderer getFrameRenderer() {
        MarginRenderer borderMarginRenderer = getBorderMarginRenderer();
        Renderer renderer = borderMarginRenderer == null ? null : borderMarginRenderer.getFirstChild(Renderer.class);
        return renderer instanceof FrameRenderer ? (FrameRenderer) renderer : null;
    }

    /**
     * When there is no inner margin renderer, a new one is made, and if there is also no outer one
     * a new outer renderer wrapping it is added as this renderer's child.
     */
    public void setFrameRenderer(FrameRenderer frameRenderer) {
        MarginRenderer marginRenderer = getBorderMarginRenderer();
        if (marginRenderer == null) {
            marginRenderer = new MarginRenderer();
            if (getHorizontalMarginRenderer() == null) {
                MarginRenderer horizontalMarginRenderer = new MarginRenderer();
                horizontalMarginRenderer.setRenderer(marginRenderer);
                addChildRenderer(horizontalMarginRenderer);
            }
        }

        marginRenderer.setRenderer(frameRenderer);
        mNeedsToPrepare = true;
    }

    /**
     * Outer margin renderer holding the left and right print area margins; set up in prepare().
     */
    public MarginRenderer getHorizontalMarginRenderer() {
        return getFirstChild(MarginRenderer.class);
    }

    /**
     * Printing uses the outer margin subtree, so the tape padding set in prepare() lies outside
     * what is printed.
     */
    public Renderer getRendererForPrint() {
        return getHorizontalMarginRenderer();
    }

    /**
     * Inner margin renderer holding the border area margins on all sides.
     */
    public MarginRenderer getBorderMarginRenderer() {
        MarginRenderer horizontalMarginRenderer = getHorizontalMarginRenderer();
        return horizontalMarginRenderer == null ? null : horizontalMarginRenderer.getFirstChild(MarginRenderer.class);
    }

    /**
     * A tape with no frame renderer counts as single layout.
     */
    public boolean isSingleLayout() {
        FrameRenderer frameRenderer = getFrameRenderer();
        return frameRenderer != null ? frameRenderer.getContentRenderer() instanceof SingleLayoutRenderer : true;
    }

    /**
     * A tape's length equals the rect's width.
     */
    public RectF getPrintAreaRect() {
        return getDescendantRect(getBorderMarginRenderer());
    }

    /**
     * Length is the outer margin renderer's length plus both paddings; with no margin renderer at
     * a resolution of 360 the margin part is about 14.17 px.
     */
    @Override
    protected float getLengthOfContent() {
        int resolution = getResolution();
        float horizontalPaddingInch = mLeftPaddingInch + mRightPaddingInch;
        // 1 mm when there is no margin renderer yet
        float margin = getHorizontalMarginRenderer() == null ? resolution * 0.03937008f : getHorizontalMarginRenderer().getAreaLength();
        return margin + horizontalPaddingInch * resolution;
    }

    @Override
    public boolean needsToPrepare() {
        return super.needsToPrepare() || mNeedsToPrepare;
    }

    @Override
    public void prepare() {
        // Handwriting strokes are scaled to the full tape breadth, before any padding is taken
        // off.
        getFrameRenderer().getHandWritingRenderer().setUnitLength(getAreaBreadth());

        // If the breadth is not a known tape width or no printer is connected, prepare() returns
        // early and leaves mNeedsToPrepare set, so the tape still reports that it needs preparing.
        RenderUtils.TapeWidth tapeWidth = RenderUtils.TapeWidth.valueOf(getAreaBreadthMM());

        AppLWPrint printer = MainActivity.sharedLWPrint();
        RenderUtils.PrintResolution printResolution = null;
        if (printer != null) {
            printResolution = RenderUtils.PrintResolution.valueOf(printer.getResolution());
        }

        if (tapeWidth == null || printResolution == null) {
            return;
        }

        float verticalPaddingMM = RenderUtils.getVerticalPrintAreaMarginMM(tapeWidth, printResolution);
        setVerticalPaddingMM(verticalPaddingMM);

        MarginRenderer horizontalMarginRenderer = getHorizontalMarginRenderer();
        if (horizontalMarginRenderer == null) {
            return;
        }
        // The tape width is looked up again here, so the horizontal margin follows the same
        // breadth as the vertical one.
        float horizontalMargin = RenderUtils.getHorizontalPrintAreaMarginMM(RenderUtils.TapeWidth.valueOf(getAreaBreadthMM()), isHorizontalMarginsMinimum());
        horizontalMarginRenderer.setHorizontalMarginMM(horizontalMargin);

        float parentBreadth = getAreaBreadth();
        float areaBreadthTape = 0;

        // The breadth left after top and bottom padding is both the outer margin renderer's
        // breadth and the basis for the outer frame width.
        float paddingOfBreadth = getTopPadding();
        float breadth = parentBreadth;
        breadth -= paddingOfBreadth;
        breadth -= getBottomPadding();
        areaBreadthTape = breadth;
        float frameWidth = RenderUtils.getOuterFrameWidth(breadth);

        FrameRenderer frameRenderer = getFrameRenderer();
        if (frameRenderer != null) {
            Renderer renderer = frameRenderer.getContentRenderer();
            if (renderer instanceof SingleLayoutRenderer) {
                SingleLayoutRenderer singleLayoutRenderer = (SingleLayoutRenderer) renderer;
                // no border area when there is no outer border
                if (singleLayoutRenderer.getOuterBorderRenderer().isEmpty()) {
                    frameWidth = 0;
                }
                singleLayoutRenderer.setBorderAreaWidth(frameWidth);
            } else if (renderer instanceof PercentSizeLayoutRenderer) {
                PercentSizeLayoutRenderer percentSizeLayoutRenderer = (PercentSizeLayoutRenderer) renderer;
                percentSizeLayoutRenderer.setBorderAreaWidth(frameWidth);
            }

            frameRenderer.setBorderAreaWidth(frameWidth);
        }

        MarginRenderer borderMarginRenderer = getBorderMarginRenderer();
        if (borderMarginRenderer != null) {
            // The inner margin uses the frame width on all sides; with no border type in a single
            // layout its left and right margins drop to zero and only top and bottom stay.
            borderMarginRenderer.setMargins(frameWidth);

            if (isSingleLayout() && frameRenderer != null) {
                if (frameRenderer.getBorderType() == null) {
                    borderMarginRenderer.setHorizontalMarginMM(0);
                }
            }
        }

        float xOffSet, yOffSet;
        float w;

        xOffSet = getLeftPadding();
        yOffSet = getTopPadding();

        horizontalMarginRenderer.setAreaBreadth(areaBreadthTape);

        // A fixed length leaves the padding-free remainder for the child, for example 1000 px
        // minus 20 px on each side gives 960; too-small results clamp to 0. Free length passes on
        // the Float.MIN_VALUE marker instead.
        if (!isLengthUnspecified()) {
            w = (getAreaLength() - xOffSet - getRightPadding());

            w = Math.max(w, 0.0f);

            horizontalMarginRenderer.setAreaLength(w);
        } else {
            horizontalMarginRenderer.setAreaLength(Float.MIN_VALUE);
        }

        if (isSingleLayout()) {
            // Forced centring is reset on every pass, so it stays on only when the short-content
            // branch below sets it again.
            SingleLayoutRenderer singleLayoutRenderer = frameRenderer.getContentRenderer(SingleLayoutRenderer.class);
            singleLayoutRenderer.setForceAlignCenter(false);

            singleLayoutRenderer.setHandWritePathEmpty(frameRenderer.getHandWritingRenderer().isEmpty());
        }
        horizontalMarginRenderer.setTapeBreadth(getTapeBreadth());
        horizontalMarginRenderer.prepare();

        float marginLeftMM = getLeftPaddingMM();
        float marginRightMM = getRightPaddingMM();
        // Total length in millimetres is the child's prepared length plus both paddings, which is
        // then checked against the minimum and maximum tape length.
        float contentLengthMM = horizontalMarginRenderer.getAreaLengthMM() + marginLeftMM + marginRightMM;

        float MINIMUM_LENGTH_MM = getMinimumLengthMM();
        int CONTENT_LENGTH_MAX_MM = getTapeLengthMaxMM();

        // Too-short content is stretched to the minimum and the child is prepared again; for
        // example with a 20 mm minimum and 1 mm paddings, a 12 mm total makes the child 18 mm.
        if (contentLengthMM < MINIMUM_LENGTH_MM) {
            boolean isFreeMode = this.isLengthUnspecified();
            // With a fixed length the tape's own length also grows to the minimum; in free length
            // only the child is widened and its single-layout content is centred.
            if (!isFreeMode) {
                setAreaLengthMM(MINIMUM_LENGTH_MM);
            }

            if (isFreeMode && isSingleLayout()) {
                SingleLayoutRenderer singleLayoutRenderer = frameRenderer.getContentRenderer(SingleLayoutRenderer.class);
                singleLayoutRenderer.setForceAlignCenter(true);
            }

            w = MINIMUM_LENGTH_MM;

            horizontalMarginRenderer.setAreaLengthMM(w - marginLeftMM - marginRightMM);
            horizontalMarginRenderer.prepare();
        } else if (contentLengthMM > CONTENT_LENGTH_MAX_MM) {
            w = CONTENT_LENGTH_MAX_MM;

            horizontalMarginRenderer.setAreaLengthMM(w - marginLeftMM - marginRightMM);
            horizontalMarginRenderer.prepare();
        }

        // The child is placed after the left and top padding, with its final length and the
        // breadth left after vertical padding.
        setChildRendererRect(horizontalMarginRenderer, new RectF(
                xOffSet,
                yOffSet,
                horizontalMarginRenderer.getAreaLength() + xOffSet,
                areaBreadthTape + yOffSet));

        mNeedsToPrepare = false;
    }

    public void setMirrorModeEnabled(boolean mirror) {
        FrameRenderer frameRenderer = getFrameRenderer();
        if (frameRenderer != null) {
            frameRenderer.setMirrorModeEnabled(mirror);
        }
    }

    @Override
    public void setAreaBreadthInch(float areaBreadthInch) {
        if (areaBreadthInch != getAreaBreadthInch()) {
            super.setAreaBreadthInch(areaBreadthInch);
            mNeedsToPrepare = true;
        }
    }

    @Override
    public void setAreaLengthInch(float areaLengthInch) {
        // In free-length mode Float.MIN_VALUE is the stored marker, so only a real length counts
        // as a change; otherwise any different value does.
        boolean needsToPrepare = isLengthUnspecified() ?
                areaLengthInch != Float.MIN_VALUE :
                areaLengthInch != getAreaLengthInch();

        if (needsToPrepare) {
            super.setAreaLengthInch(areaLengthInch);
            mNeedsToPrepare = true;
        }
    }

    @Override
    public float getAreaLengthInch() {
        // The stored length is capped at the tape maximum, for example a 1000 mm cap returns at
        // most about 39.37 inches.
        float inch = super.getAreaLengthInch();
        float inchMax = (float) getTapeLengthMaxMM() / 25.4f;
        return inch > inchMax ? inchMax : inch;
    }

    /**
     * Minimum length is the outer margins plus the single layout's own minimum, but never below
     * the Utils floor; for example 4 + 4 + 10 mm against a 20 mm floor gives 20 mm.
     */
    public float getMinimumLengthMM() {
        MarginRenderer marginRenderer = getHorizontalMarginRenderer();
        float length = marginRenderer.getLeftMarginMM() + marginRenderer.getRightMarginMM();

        if (isSingleLayout()) {
            FrameRenderer frameRenderer = getFrameRenderer();
            SingleLayoutRenderer singleLayoutRenderer = (SingleLayoutRenderer) frameRenderer.getContentRenderer();
            length = length + singleLayoutRenderer.getMinimumLengthMM();
        }

        return Math.max(length, Utils.getMinimumTapeLengthMM(isHorizontalMarginsMinimum()));
    }

    public List<RectF> getBarcodeRects() {
        return FrameRenderer.getBarcodeRendererRects(this);
    }

    /**
     * Layouts other than single are always reported as having content.
     */
    public boolean isContentEmpty() {
        if (!isSingleLayout()) {
            return false;
        }

        FrameRenderer frameRenderer = getFrameRenderer();

        List<PathInfo> pathInfoList = frameRenderer.getHandWritingRenderer().getPathList();

        SingleLayoutRenderer singleLayoutRenderer = (SingleLayoutRenderer) frameRenderer.getContentRenderer();
        boolean hasText = !TextUtils.isEmpty(singleLayoutRenderer.getTextRenderer().getText());
        boolean hasPicture = singleLayoutRenderer.getBitmapRenderer().hasBitmap();
        BitmapProvider.Size bitmapSize = singleLayoutRenderer.getBitmapRenderer().getBitmapSize();
        // A picture counts only when a bitmap exists, both its dimensions are non-zero and the
        // image alignment is not None.
        hasPicture = hasPicture && (bitmapSize.width != 0 && bitmapSize.height != 0 && singleLayoutRenderer.getImageAlign() != SingleLayoutRenderer.ImageAlign.None);

        boolean hasBarcode = !TextUtils.isEmpty(singleLayoutRenderer.getBarcodeRenderer().getText()) && singleLayoutRenderer.getBarcodeAlign() != SingleLayoutRenderer.BarcodeAlign.None;
        // Handwriting strokes count as a stamp when the path list is present and not empty.
        boolean hasStamp = pathInfoList != null && pathInfoList.size() > 0;
        List<BitmapData> bitmapDataList = getOuterFrameImagesData();
        boolean hasBorder = false;
        // Any non-null left, centre or right border bitmap counts as content.
        for (BitmapData data : bitmapDataList) {
            if (data.getBitmap() != null) {
                hasBorder = true;
                break;
            }
        }

        return !hasText && !hasBarcode && !hasPicture && !hasStamp && !hasBorder;
    }

    /**
     * Gives left, centre and right entries in that order, each possibly wrapping a null bitmap, or
     * an empty list when the layout is not single or there is no outer border renderer.
     */
    public List<BitmapData> getOuterFrameImagesData() {
        List<BitmapData> bitmapDataList = new ArrayList<>();
        if (!isSingleLayout()) {
            return bitmapDataList;
        }

        FrameRenderer frameRenderer = getFrameRenderer();
        SingleLayoutRenderer singleLayoutRenderer = (SingleLayoutRenderer) frameRenderer.getContentRenderer();

        OuterBorderRenderer outerBorderRenderer = singleLayoutRenderer.getOuterBorderRenderer();

        if (outerBorderRenderer != null) {
            Bitmap left = outerBorderRenderer.getLeftBitmap();
            Bitmap center = outerBorderRenderer.getCenterBitmap();
            Bitmap right = outerBorderRenderer.getRightBitmap();
            bitmapDataList.add(new BitmapData(left));
            bitmapDataList.add(new BitmapData(center));
            bitmapDataList.add(new BitmapData(right));
        }

        return bitmapDataList;
    }

    /**
     * Builds a single-layout tape with left-aligned large text, start-aligned content, picture and
     * barcode, a placeholder text and an emoji cache folder under the app's cache directory.
     */
    public static TapeRenderer createSingleLayoutTapeRenderer(Context context, int tapeBreadthMM) {
        SingleLayoutRenderer singleLayoutRenderer = new SingleLayoutRenderer();
        singleLayoutRenderer.getTextRenderer().setTextAlign(Paint.Align.LEFT);
        singleLayoutRenderer.getTextRenderer().setFontList(FontManager.loadFontList(context));
        singleLayoutRenderer.getTextRenderer().setTextSize(TextRenderer.TextSize.Large);
        singleLayoutRenderer.setContentAlign(SingleLayoutRenderer.ContentAlign.Start);
        singleLayoutRenderer.setImageAlign(SingleLayoutRenderer.ImageAlign.Start);
        singleLayoutRenderer.setBarcodeAlign(SingleLayoutRenderer.BarcodeAlign.Start);
        singleLayoutRenderer.setPlaceholderText(context.getString(R.string.Initial_Text));
        singleLayoutRenderer.setTapeBreadth(tapeBreadthMM);

        FrameRenderer frameRenderer = new FrameRenderer();
        frameRenderer.setContentRenderer(singleLayoutRenderer);
        frameRenderer.setEmojiCacheDirectory(new File(context.getCacheDir(), "Emoji"));

        TapeRenderer tapeRenderer = new TapeRenderer();
        tapeRenderer.setFrameRenderer(frameRenderer);
        tapeRenderer.setAreaBreadthMM(tapeBreadthMM);
        // Float.MIN_VALUE marks the length as unspecified, so the tape starts in free-length mode
        // and prepare() sizes it to its content.
        tapeRenderer.setAreaLength(Float.MIN_VALUE);

        return tapeRenderer;
    }

    /**
     * The cap depends on the tape breadth and on the mix-length flag.
     */
    private int getTapeLengthMaxMM() {
        return Utils.getTapeLengthMaxMM(getAreaBreadthMM(), mIsMixlength);
    }
}
