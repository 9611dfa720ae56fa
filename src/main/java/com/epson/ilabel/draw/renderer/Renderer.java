/*
 * Abstract base for drawable label content. It holds the drawing area's size in inches, the dpi
 * used to convert to and from pixels, orientation, a parent link, a matrix save stack and some
 * plain settings. The length may be left unspecified with the Float.MIN_VALUE sentinel;
 * getAreaLengthInch then derives it from the subclass's getLengthOfContent pixels. Subclasses
 * supply content length, emptiness, preparation and render, which can save and restore a matrix
 * last-in, first-out through pushMatrix and popMatrix. Copies come from a shallow clone or from a
 * serialization round trip in createPseudoClone.
 */
package com.epson.ilabel.draw.renderer;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Deque;
import java.util.LinkedList;

public abstract class Renderer implements Serializable, Cloneable {
	/**
	 * Float.MIN_VALUE is the smallest positive float; negative lengths are also folded into this
	 * sentinel.
	 */
	public static final float LENGTH_UNSPECIFIED = Float.MIN_VALUE;
	protected static final float MMsPerInch = 25.4f;

	/**
	 * データを描画する親オブジェクト
	 */
	private Renderer mParentRenderer;

	/**
	 * 描画範囲の長辺（inch）
	 */
	private float mAreaLengthInch = LENGTH_UNSPECIFIED;

	/**
	 * 描画範囲の短辺（inch）
	 */
	private float mAreaBreadthInch;

	/**
	 * 解像度（dpi）
	 */
	private int mResolution = 360;

	/**
	 * 描画の向きか縦か横かを示す
	 */
	private boolean mIsLandscape = true;

	/**
	 * 描画範囲に対するMatrixを一時的に保存するDeque
	 */
	private Deque<Matrix> mMatrixStack = new LinkedList<Matrix>();

	/**
	 * Only stored and returned here; the area math never reads it.
	 */
	private int mTapeBreadth = 18;

	/* CSV(1行／1レコード)の列数 */
	private int numberOfCsvColumn;

	public Renderer() {
		super();
	}

	public Renderer getParentRenderer() {
		return mParentRenderer;
	}

	public void setParentRenderer(Renderer parentRenderer) {
		mParentRenderer = parentRenderer;
	}

	public final void setAreaBreadth(float pixels) {
		// Converts with the current mResolution, so set the resolution first: 180 px at 360 dpi is
		// 0.5 inch. Changing the resolution later changes the pixel getters but not the stored
		// inches.
		setAreaBreadthInch(pixels/mResolution);
	}

	public final void setAreaBreadthMM(float mm) {
		setAreaBreadthInch(mm/MMsPerInch);
	}

	public void setAreaBreadthInch(float inch) {
		mAreaBreadthInch = inch;
	}

	public final float getAreaBreadth() {
		return (mAreaBreadthInch*mResolution);
	}

	public final float getAreaBreadthMM() {
		return mAreaBreadthInch*MMsPerInch;
	}

	public float getAreaBreadthInch() {
		return mAreaBreadthInch;
	}

	public final void setAreaLength(float pixels) {
		// Negative input or the sentinel marks the length as unspecified.
		if (pixels < 0.f || pixels == Float.MIN_VALUE) {
			setAreaLengthInch(Float.MIN_VALUE);
		} else {
			setAreaLengthInch(pixels/mResolution);
		}
	}

	public void setTapeBreadth (int tapeBreadth) {
		mTapeBreadth = tapeBreadth;
	}

	public int getTapeBreadth () {
		return mTapeBreadth;
	}

	public final void setAreaLengthMM(float mm) {
		if (mm < 0.f || mm == Float.MIN_VALUE) {
			setAreaLengthInch(Float.MIN_VALUE);
		} else {
			setAreaLengthInch(mm / MMsPerInch);
		}
	}

	public void setAreaLengthInch(float inch) {
		if (inch < 0.f || inch == Float.MIN_VALUE) {
			mAreaLengthInch = Float.MIN_VALUE;
		} else {
			mAreaLengthInch = inch;
		}
	}

	public boolean isLengthUnspecified() {
		return mAreaLengthInch == Float.MIN_VALUE;
	}

	public final float getAreaLength() {
		return getAreaLengthInch()*mResolution;
	}

	public final float getAreaLengthMM() {
		return getAreaLengthInch()*MMsPerInch;
	}

	public float getAreaLengthInch() {
		// With no explicit length, 720 content pixels at 360 dpi give 2 inches, so getAreaLengthMM
		// returns 50.8.
		return ( mAreaLengthInch != Float.MIN_VALUE ? mAreaLengthInch : getLengthOfContent()/mResolution );
	}

	protected abstract float getLengthOfContent();

	public void setLandscape(boolean b) {
		mIsLandscape = b;
	}

	public boolean isLandscape() {
		return mIsLandscape;
	}

	public void setResolution(int r) {
		mResolution = r;
	}

	public int getResolution() {
		return mResolution;
	}

	protected float getRenderingWidth() {
		// In landscape the length runs horizontally; in portrait it runs vertically.
		return isLandscape() ? getAreaLength() : getAreaBreadth();
	}

	protected float getRenderingHeight() {
		return isLandscape() ? getAreaBreadth() : getAreaLength();
	}

	public boolean isContentRenderer() {
		return true;
	}

	public abstract boolean isEmpty();

	public abstract void render(Canvas canvas, Matrix matrix, RectF viewRectInPixel);

	public abstract boolean needsToPrepare();

	public abstract void prepare();

	protected void pushMatrix(Matrix matrix) {
		// Stores a copy, so later edits to the caller's matrix do not change the saved one.
		mMatrixStack.addFirst(new Matrix(matrix));
	}

	protected void popMatrix(Matrix matrix) {
		// A null target or an empty stack leaves the matrix unchanged, so extra pops are silently
		// ignored.
		if (matrix != null && mMatrixStack.size() > 0) {
			matrix.set(mMatrixStack.removeFirst());
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so the copy shares mMatrixStack and the parent with the
		// original.
		return super.clone();
	}

	/**
	 * Deep copy by serialization; the parent renderer is written too, since it is not transient.
	 * Returns null if writing or reading throws an IOException or a ClassNotFoundException.
	 */
	public Renderer createPseudoClone() {
		Renderer renderer = null;

		ObjectOutputStream objectOut = null;
		ObjectInputStream objectIn = null;

		try
		{
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			objectOut = new ObjectOutputStream(byteOut);

			objectOut.writeObject( this );
			ByteArrayInputStream byteIn = new ByteArrayInputStream( byteOut.toByteArray() );
			objectIn = new ObjectInputStream(byteIn);
			renderer = (Renderer)objectIn.readObject();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if ( objectOut != null )
			{
				try
				{
					objectOut.close();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}

			if ( objectIn != null )
			{
				try
				{
					objectIn.close();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
		}

		return renderer;
	}

	public void setNumberOfCsvColumn(int numberOfCsvColumn) {
		this.numberOfCsvColumn = numberOfCsvColumn;
	}

	public int getNumberOfCsvColumn() {
		return this.numberOfCsvColumn;
	}

}
