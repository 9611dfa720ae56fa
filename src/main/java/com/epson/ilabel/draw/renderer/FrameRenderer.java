/*
 * Draws a border around one content renderer and lays a hand-writing PathRenderer over it, both
 * held as children. prepare() copies this frame's border width into every nested FrameRenderer,
 * sizes and prepares the content child, builds the stroke paint from border type, thickness and
 * style, then sizes the hand-writing child to the area grown by the border and gives it the
 * barcode areas as exclusion rects. render() optionally mirrors the matrix, strokes the border,
 * clips the children to the stroke's outer edge and, for the Reverse background, knocks the
 * children out of a black fill. render() reads mFramePaint, so prepare() must run first.
 */
package com.epson.ilabel.draw.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextUtils;

import com.epson.ilabel.draw.renderer.content.BarcodeRenderer;
import com.epson.ilabel.draw.renderer.content.PathRenderer;
import com.epson.ilabel.draw.renderer.content.TextRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FrameRenderer extends CompositeRenderer {
	
	public enum BorderType {
		Square,
		Round,
		LeftRight,
		TopBottom,
		Top,
		Bottom,
		Left,
		Right
	}
	
	public enum LineThickness {
		Thin,
		Standard,
		Bold
	}
	
	public enum LineStyle {
		Solid,
		Dotted
	}
	
	public enum ContactType {
		Address,
		CompanyName,
		Name,
		Phone,
		EMail,
		URL,
		Photo,
		ALL
	}
	
	public enum BackgroundPattern {
		Reverse
	}
	
	/**
	 * Kept in inches and converted to points on each read, so the point value follows the current
	 * resolution.
	 */
	private float mBorderAreaWidthInch;
	
	/**
	 * Set when the border width or the content renderer changes, ORed into needsToPrepare(),
	 * cleared at the end of prepare().
	 */
	private boolean mNeedsToPrepare;
	private BorderType mBorderType;
	private LineThickness mLineThickness;
	private LineStyle mLineStyle;
	private ContactType mContactType;
    private BackgroundPattern mBackgroundPattern;
	private String mContentID;
	/**
	 * Built in prepare(); as a transient field it is skipped by Java serialization and stays null
	 * until prepare() runs again.
	 */
	private transient Paint mFramePaint;
	
	/**
	 * Mirroring happens only when both this flag and mIsMirrorModeEnabled are true.
	 */
	private boolean mIsMirrorMode = false;
	private boolean mIsMirrorModeEnabled = false;
	
	/**
	 * Starts with only the hand-writing PathRenderer; the content child is added through
	 * setContentRenderer().
	 */
	public FrameRenderer() {
		super();
		
		addChildRenderer(new PathRenderer());
	}
	
	/**
	 * コンテント領域長を設定します。
	 * 
	 * @param areaLengthInch コンテントの領域長（インチ）。
	 */
	@Override
	public void setAreaLengthInch(float areaLengthInch) {
		// Passes the length to the content child at once instead of waiting for prepare().
		super.setAreaLengthInch(areaLengthInch);
		
		Renderer contentRenderer = getContentRenderer();
		if (contentRenderer != null) {
			contentRenderer.setAreaLengthInch(areaLengthInch);
		}
	}
	
	/**
	 * 手書きレンダラを取得します。
	 * 
	 * @return 手書きレンダラ
	 */
	public PathRenderer getHandWritingRenderer() {
		return getFirstChild(PathRenderer.class);
	}
	
	/**
	 * コンテントIDを設定します。
	 * 
	 * @param contentID コンテントID
	 */
	public void setContentID(String contentID) {
		mContentID = contentID;
	}
	
	/**
	 * コンテントIDを取得します。
	 * 
	 * @return コンテントID
	 */
	public String getContentID() {
		return mContentID;
	}
	
	/**
	 * 枠幅（ポイント）を設定します。
	 */
	public void setBorderAreaWidth(float borderAreaWidth) {
		// Points divided by resolution give inches; 6 points at a resolution of 72 give 1/12 inch.
		setBorderAreaWidthInch(borderAreaWidth / getResolution());
	}
	
	/**
	 * 枠幅（インチ）を設定します。
	 */
	public void setBorderAreaWidthInch(float borderAreaWidthInch) {
		// Only a changed value asks for a new prepare; the comparison is exact float equality.
		if (mBorderAreaWidthInch != borderAreaWidthInch) {
			mBorderAreaWidthInch = borderAreaWidthInch;
			mNeedsToPrepare = true;
		}
	}
	
	/**
	 * 枠幅を取得します。
	 */
	public float getBorderAreaWidth() {
		return getResolution() * mBorderAreaWidthInch;
	}
	
	public void setBorderType(BorderType borderType) {
		mBorderType = borderType;
	}
	
	public BorderType getBorderType() {
		return mBorderType;
	}
	
	public void setLineThickness(LineThickness lineThickness) {
		mLineThickness = lineThickness;
	}
	
	public LineThickness getLineThickness() {
		return mLineThickness;
	}
	
	public void setLineStyle(LineStyle lineStyle) {
		mLineStyle = lineStyle;
	}
	
	public LineStyle getLineStyle() {
		return mLineStyle;
	}
	
	public void setContactType(ContactType contactType) {
		mContactType = contactType;
	}
	
	public ContactType getContactType() {
		return mContactType;
	}
	
	public boolean isMirrorMode() {
		return mIsMirrorMode;
	}

	public void setMirrorMode(boolean isMirrorMode) {
		mIsMirrorMode = isMirrorMode;
	}
	
	public void setMirrorModeEnabled(boolean enabled) {
		mIsMirrorModeEnabled = enabled;
	}

	public void setBackgroundPattern(BackgroundPattern backgroundPattern) {
		mBackgroundPattern = backgroundPattern;
	}
	
	public BackgroundPattern getBackgroundPattern() {
		return mBackgroundPattern;
	}

	@Override
	public void prepare() {
		
		// 各Frame Rendererに同じ枠幅を設定する
		{
			enumerateDescendants(new EnumerationHandler<FrameRenderer>() {
				@Override
				public boolean handleDescendant(FrameRenderer descendantRenderer, RectF rendererRect) {
					// Writes the field directly, so the descendant's own mNeedsToPrepare flag is
					// left unchanged.
					descendantRenderer.mBorderAreaWidthInch = mBorderAreaWidthInch;
					return true;
				}
			}, FrameRenderer.class);
		}
		
		// 自身のコンテント領域をコンテントのレンダラに設定する
		Renderer contentRenderer = getContentRenderer();
		if (contentRenderer != null) {
			if (isLengthUnspecified()) {
				// Hands the child Float.MIN_VALUE instead of a length; the content rect below then
				// takes whatever length the child has after its own prepare().
				contentRenderer.setAreaLength(Float.MIN_VALUE);
			}
			else {
				contentRenderer.setAreaLength(getAreaLength());
			}
	
			final float areaBreadth = getAreaBreadth();
			contentRenderer.setAreaBreadth(areaBreadth);
			contentRenderer.setTapeBreadth(getTapeBreadth());
			contentRenderer.prepare();
			
			// The width comes from the child's length after prepare(), so the child's chosen
			// length decides the content rect.
			final RectF contentRect = new RectF(0, 0, contentRenderer.getAreaLength(), areaBreadth);
			setChildRendererRect(contentRenderer, contentRect);
		}
		
		final float borderAreaWidth = getBorderAreaWidth();
		
		mFramePaint = new Paint();
		mFramePaint.setStyle(Paint.Style.STROKE);
		
		if (mBorderType != null) {
			float lineWidth;
			

			// Thin is a third of the border width, Standard two thirds, Bold all of it; a 9-point
			// border gives 3, 6 or 9.
			lineWidth = (1.0f / 3.0f) * borderAreaWidth;
			float standard = 2 * lineWidth;
			
			if (mLineThickness == LineThickness.Bold) {
				lineWidth = borderAreaWidth;
			}
			else if (mLineThickness == LineThickness.Standard) {
				lineWidth = standard;
			}
			else if (mLineThickness != LineThickness.Thin) {
				lineWidth = standard;
			}
	
			mFramePaint.setStrokeWidth(lineWidth);
			
			if (mLineStyle == LineStyle.Dotted) {
				// 点線を設定
				float space = lineWidth * 3;
				float dotMaxLen = lineWidth * 5;
		
				float[] intervals = {dotMaxLen, space};
				float phase = 0.0f;
				DashPathEffect dashEffect = new DashPathEffect(intervals, phase);
				
				mFramePaint.setPathEffect(dashEffect);
			}
	
			// Border types other than Round and Square keep the Paint's default join.
			if (mBorderType == BorderType.Round) {
				mFramePaint.setStrokeJoin(Paint.Join.ROUND);
			}
			else if (mBorderType == BorderType.Square) {
				mFramePaint.setStrokeJoin(Paint.Join.MITER);
			}
		}
		
		// 手書きのレンダラに、自身のコンテント領域＋枠線領域を設定する
		PathRenderer handWritingRenderer = getHandWritingRenderer();
		if (handWritingRenderer != null) {
			final float width = getAreaLength();
			final float height = getAreaBreadth();
			RectF handwritingRect = new RectF(0, 0, width, height);
			// The hand-writing area is the frame area grown by the border width at top and bottom,
			// and also at left and right unless a SingleLayoutRenderer child exists; a 100×40 area
			// with border 6 gives (-6,-6,106,46), or (0,-6,100,46) with that child.
			float padding = borderAreaWidth;
			float paddingX = 0.0f;
			if (getContentRenderer(SingleLayoutRenderer.class) == null) {
				paddingX = padding;
			}
			handwritingRect.inset(-paddingX, -padding);
			handWritingRenderer.setAreaLength(handwritingRect.width());
			handWritingRenderer.setAreaBreadth(handwritingRect.height());
			
			// バーコードの領域を除外領域とする。
			List<RectF> barcodeRendererRects = getBarcodeRendererRects();
			for (RectF rendererRect : barcodeRendererRects) {
				// Barcode rects are in frame coordinates while the hand-writing area starts at
				// (-paddingX, -padding), so each is shifted by (paddingX, padding).
				rendererRect.offset(paddingX, padding);					// 当たり判定範囲をレンダラの座標に合わせる
			}
			
			handWritingRenderer.setExclusionRects(barcodeRendererRects);
			handWritingRenderer.prepare();
			
			RectF handwritingRendererRect = handwritingRect;
			setChildRendererRect(handWritingRenderer, handwritingRendererRect);
		}

		mNeedsToPrepare = false;
	}
	
	private List<RectF> getBarcodeRendererRects() {
		return FrameRenderer.getBarcodeRendererRects(this);
	}
	
	/**
	 * Gathers the rect of each BarcodeRenderer descendant; a QR code's rect is narrowed to a
	 * centred square, so 60×40 is inset by 10 horizontally to 40×40.
	 */
	protected static List<RectF> getBarcodeRendererRects(CompositeRenderer compositeRenderer) {
		final List<RectF> rects = new ArrayList<RectF>();
		
		compositeRenderer.enumerateDescendants(new EnumerationHandler<BarcodeRenderer>() {
			@Override
			public boolean handleDescendant(BarcodeRenderer descendantRenderer, RectF rendererRect) {
				RectF rect = rendererRect;
				if (descendantRenderer.getMode() == BarcodeRenderer.Mode.QRCode) {
					float width = rect.width();
					float height = rect.height();
					float diameter = Math.min(width, height);
					float insetX = (width - diameter) / 2;
					float insetY = (height - diameter) / 2;
					rect.inset(insetX, insetY);
				}

				rects.add(rect);
				
				return true;
			}
		}, BarcodeRenderer.class);
		
		return rects;
	}
	
	@Override
	public void render(Canvas canvas, Matrix matrix, RectF areaRect, RenderHandler renderHandler) {
		
		// Landscape flips x about the area length and portrait flips y about the breadth: the
		// translate applies first, then the scale, so with length 100, x=10 maps to -(10-100)=90.
		if (mIsMirrorMode && mIsMirrorModeEnabled) {
			Matrix mirrorMatrix = new Matrix();

			// 鏡像モードの場合は反転を行う。
			if (isLandscape()) {
				mirrorMatrix.preScale(-1, 1);
				mirrorMatrix.preTranslate(-getAreaLength(), 0);
			}
			else {
				mirrorMatrix.preScale(1, -1);
				mirrorMatrix.preTranslate(0, -getAreaBreadth());
			}

			// areaRect is mapped in place, and preConcat makes the mirror act before the caller's
			// existing transform.
			mirrorMatrix.mapRect(areaRect);
			
			matrix.preConcat(mirrorMatrix);
		}
		
		final float areaLength = getAreaLength();
		final float areaBreadth = getAreaBreadth();
		final RectF frameEdgeRect = new RectF(0, 0, areaLength, areaBreadth);

		float fullWidth = getBorderAreaWidth();
		// A negative inset grows the edge rect by half the border width on each side; 100×40 with
		// border 6 gives (-3,-3,103,43), and the stroke is centred on that line.
		float strokeWidth = -(fullWidth / 2);
		RectF frameRect = new RectF(frameEdgeRect);
		frameRect.inset(strokeWidth, strokeWidth);
		
		if (mBorderType != null) {

			// 枠線を描画
			canvas.save();
			canvas.concat(matrix);
	
			if (mBorderType == BorderType.Square) {
				canvas.drawRect(frameRect, mFramePaint);
			}
			else if (mBorderType == BorderType.Round) {
				// Corner radius equals the border width in points.
				float rx = getBorderAreaWidth();
				float ry = getBorderAreaWidth();
				canvas.drawRoundRect(frameRect, rx, ry, mFramePaint);
			}
			else {
				// Other types build open segments along frameRect edges: TopBottom and LeftRight
				// add two, single-sided types one, each spanning the rect's full width or height.
				Path path = new Path();
	
				// 上
				if (mBorderType == BorderType.Top
						|| mBorderType == BorderType.TopBottom) {
	
					boolean existHBorder = true; // 横向き
					float top = frameRect.top;
					float left = 0;
					float right = 0;
					if (existHBorder) {
						left = frameRect.left;
						right = frameRect.right;
					}
	
					path.moveTo(left, top);
					path.lineTo(right, top);
				}
	
				// 下
				if (mBorderType == BorderType.Bottom
						|| mBorderType == BorderType.TopBottom) {
	
					boolean existHBorder = true; // 横向き
					float bottom = frameRect.bottom;
					float left = 0;
					float right = 0;
					if (existHBorder) {
						left = frameRect.left;
						right = frameRect.right;
					}
					path.moveTo(left, bottom);
					path.lineTo(right, bottom);
				}
	
				// 左
				if (mBorderType == BorderType.Left
						|| mBorderType == BorderType.LeftRight) {
	
					boolean existVBorder = true; // 縦向き
					float left = frameRect.left;
					float top = 0;
					float bottom = 0;
					if (existVBorder) {
						top = frameRect.top;
						bottom = frameRect.bottom;
					}
					
					path.moveTo(left, top);
					path.lineTo(left, bottom);
				}
				// 右
				if (mBorderType == BorderType.Right
						|| mBorderType == BorderType.LeftRight) {
	
					boolean existVBorder = true; // 縦向き
					float right = frameRect.right;
					float top = 0;
					float bottom = 0;
					if (existVBorder) {
						top = frameRect.top;
						bottom = frameRect.bottom;
					}
					path.moveTo(right, top);
					path.lineTo(right, bottom);
				}
				
				canvas.drawPath(path, mFramePaint);
			}
			
			canvas.restore();
		}
		
		Bitmap bitmap = null;
		Canvas drawingCanvas = canvas;

		// The Reverse pattern renders the children into a transparent ARGB bitmap the size of the
		// canvas instead of onto the canvas.
		if (getBackgroundPattern() == BackgroundPattern.Reverse) {
			bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
			bitmap.setDensity(canvas.getDensity());
			drawingCanvas = new Canvas(bitmap);
		}
		
		// コンテント領域にあふれる内容をクリップする
		RectF clipRect = new RectF(frameRect);
		float frameLineWidth = mFramePaint.getStrokeWidth();
		// A stroke width of zero, as when no border type was set, falls back to the full border
		// width.
		if (frameLineWidth == 0) {
			frameLineWidth = getBorderAreaWidth();
		}
		clipRect.inset(-(frameLineWidth / 2), -(frameLineWidth / 2));
		// Mapped to device coordinates because the clip is applied to the canvas without the
		// matrix concatenated.
		matrix.mapRect(clipRect);
		
		// The clip is on canvas, not drawingCanvas, so with Reverse the children draw into the
		// bitmap unclipped and only the final mask draw is clipped.
		canvas.save();

		if (mBorderType == BorderType.Round) {
			Path path = new Path();
			// Radius is border width plus half the stroke, 6 + 1 = 7 in the example above, scaled
			// by the matrix.
			float mappedRadius = matrix.mapRadius(fullWidth + frameLineWidth / 2);
			path.addRoundRect(clipRect, mappedRadius, mappedRadius, Path.Direction.CW);
			canvas.clipPath(path);
		}
		else {
			canvas.clipRect(clipRect);
		}

		super.render(drawingCanvas, matrix, areaRect, renderHandler);
		
		if (bitmap != null) {
			// Fills black, then DST_OUT erases the black wherever the children's bitmap is opaque,
			// so content shows as transparent holes in a black background.
			Bitmap maskBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
			maskBitmap.setDensity(canvas.getDensity());
			Canvas maskCanvas = new Canvas(maskBitmap);
			maskCanvas.drawColor(Color.BLACK);
			
			Paint maskPaint = new Paint();
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			maskCanvas.drawBitmap(bitmap, 0, 0, maskPaint);
			canvas.drawBitmap(maskBitmap, 0, 0, null);
		}
		
		// Restoring first leaves the outer border drawn below outside the clip.
		canvas.restore();
		
		SingleLayoutRenderer singleRenderer = getContentRenderer(SingleLayoutRenderer.class);
		if (singleRenderer != null) {
			singleRenderer.renderOuterBorder(canvas, matrix, areaRect);
		}
	}

	@Override
	protected float getLengthOfContent() {
		final Renderer contentRenderer = getContentRenderer();
		// With no content child the length is 0.
		return (contentRenderer != null) ? contentRenderer.getLengthOfContent() : 0.0f;
	}
	
	@Override
	public boolean needsToPrepare() {
		return super.needsToPrepare() || mNeedsToPrepare;
	}
	
	/**
	 * Replaces the content child, then removes and re-adds the hand-writing renderer so it follows
	 * the content in child order and keeps its previous rect; a new PathRenderer is made if none
	 * exists.
	 */
	public void setContentRenderer(Renderer renderer) {
		if (getContentRenderer() != null) {
			removeChildRenderer(getContentRenderer());
		}

		addChildRenderer(renderer);
		
		PathRenderer handWritingRenderer = getHandWritingRenderer();
		RectF handWritingRendererRect = new RectF();
		if (handWritingRenderer != null) {
			handWritingRendererRect = getDescendantRect(handWritingRenderer);
			removeChildRenderer(handWritingRenderer);
		}
		else {
			handWritingRenderer = new PathRenderer();
		}
		
		addChildRenderer(handWritingRenderer);
		setChildRendererRect(handWritingRenderer, handWritingRendererRect);
		
		mNeedsToPrepare = true;
	}
	
	public Renderer getContentRenderer() {
		return findChild(new FindHandler<Renderer>() {
			@Override
			public boolean isTarget(Renderer descendantRenderer, RectF rendererRect) {
				// The content renderer is the first child that is not the hand-writing renderer.
				return descendantRenderer != getHandWritingRenderer();
			}
		}, Renderer.class);
	}

	/**
	 * Returns the first child of the class with no other test, so asking for PathRenderer or
	 * Renderer can return the hand-writing renderer.
	 */
	public <T extends Renderer> T getContentRenderer(final Class<T> clazz) {
		return findChild(new FindHandler<T>() {
			@Override
			public boolean isTarget(T descendantRenderer, RectF rendererRect) {
				return true;
			}
		}, clazz);
	}
	
	public FrameRenderer getDescendantWithIdentifier(final String identifier) {
		return findDescendant(new FindHandler<FrameRenderer>() {
			@Override
			public boolean isTarget(FrameRenderer descendantRenderer, RectF rendererRect) {
				// TextUtils.equals treats two nulls as equal, so a null identifier matches a frame
				// with no content ID.
				return TextUtils.equals(identifier, descendantRenderer.getContentID());
			}
		}, FrameRenderer.class);
	}

	/**
	 * Collects every matching descendant; a null type matches frames whose contact type was never
	 * set.
	 */
	public List<FrameRenderer> getDescendantsWithContactType(final ContactType contactType) {
		final List<FrameRenderer> renderers = new ArrayList<FrameRenderer>();
		
		enumerateDescendants(new EnumerationHandler<FrameRenderer>() {
			@Override
			public boolean handleDescendant(FrameRenderer descendantRenderer, RectF rendererRect) {
				if (descendantRenderer.getContactType() == contactType) {
					renderers.add(descendantRenderer);
				}
				return true;
			}
		}, FrameRenderer.class);
		
		return renderers;
	}
	
	public FrameRenderer getContainerFrameRenderer(final Renderer contentRenderer) {
		return findDescendant(new FindHandler<FrameRenderer>() {
			@Override
			public boolean isTarget(FrameRenderer frameRenderer, RectF rendererRect) {
				// Compares by identity, not by equals().
				return (frameRenderer.getContentRenderer() == contentRenderer);
			}
		}, FrameRenderer.class);
	}
	
	/**
	 * Gives the directory to every TextRenderer descendant.
	 */
	public void setEmojiCacheDirectory(final File dir) {
		enumerateDescendants(new EnumerationHandler<TextRenderer>() {
			@Override
			public boolean handleDescendant(TextRenderer descendantRenderer, RectF rendererRect) {
				descendantRenderer.setEmojiCacheDirectory(dir);
				
				return true;
			}
		}, TextRenderer.class);
	}
}
