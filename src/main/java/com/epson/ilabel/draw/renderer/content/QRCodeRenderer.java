/*
 * Draws a QR code built from a text string. Setters store the text, encoding, correction level and
 * size, and mark the renderer as needing preparation. prepare encodes the text to bytes, builds a
 * square Bitmap through LWPrintQRCode whose side is the rounded area breadth, and then clears that
 * flag. render centers the Bitmap in the drawing area under the given matrix and draws nothing
 * while no Bitmap exists. setText also drops the current Bitmap, while the other setters leave the
 * old one drawable until prepare runs again.
 */
package com.epson.ilabel.draw.renderer.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.epson.ilabel.draw.renderer.Renderer;
import com.epson.lwprint.sdk.LWPrintQRCode;

/**
 * QRコードのレンダラー。
 */
public class QRCodeRenderer extends Renderer {
	// ==========================================================================
	// ################################ 定数 ##################################
	// ==========================================================================

	/**
	 * 文字のエンコードタイプ。
	 */
	public enum EncodeType {
		/** UTF-8 */
		UTF8,
		/** Shift_JIS */
		ShiftJIS,
		/** Windows-1252(半角ラテン文字) */
		Windows1252,
	};

	/**
	 * 印刷サイズ。
	 */
	public enum Size {
		/** 標準 */
		Standard,
		/** 大 */
		Large,
	};

	// ==========================================================================
	// ########################### デフォルト値定数 ###########################
	// ==========================================================================

	/** デフォルトのサイズ */
	private static final Size DEFAULT_SIZE = Size.Standard;

	// ==========================================================================
	// ############################# メンバ変数 ##############################
	// ==========================================================================

	/** QRコードの文字 */
	private String mText;

	/** エンコードタイプ */
	private EncodeType mEncode;

	/** 誤り訂正レベル */
	private LWPrintQRCode.DataCorrectQuality mDataCorrectQuality;

	/** サイズ */
	private Size mSize;

	/** 描画Paint */
	private transient Paint mPaint;

	/** 描画するQRコードのBitmap */
	private transient Bitmap mBitmap;

	/** 描画準備が必要な場合、<code>true</code>。 */
	private boolean mNeedsToPrepare;

	// ########################################################################
	// ########################################################################
	// ########################################################################
	// クラス固有のメソッド
	// ########################################################################
	// ########################################################################
	// ########################################################################

	/**
	 * コンストラクタ。
	 */
	public QRCodeRenderer() {
		super();

		// A Paint exists from construction so render has one before prepare; prepare replaces it
		// with an anti-aliased one.
		mPaint = new Paint();
		mSize = DEFAULT_SIZE;
	}

	/**
	 * テキストを設定する。
	 * @param text QRコードにするテキスト
	 * @param withoutNotification 同じテキストでも再設定する場合、<code>true</code>。
	 */
	public void setText(String text, boolean withoutNotification) {
		// TextUtils.equals treats two nulls as equal, so repeating the same text changes nothing
		// unless withoutNotification is true, which forces the reset.
		if (!TextUtils.equals(mText, text) || withoutNotification) {
			mText = text;
			mBitmap = null;	// BitmapはText依存のため、nullにする。

			mNeedsToPrepare = true;
		}
	}

	/**
	 * テキストを取得する。
	 * @return テキスト。未設定の場合は<code>null</code>。
	 */
	public String getText() {
		return mText;
	}

	/**
	 * テキストのエンコードタイプを設定する。
	 * @param type エンコードタイプ
	 * @see EncodeType
	 */
	public void setEncodeType(EncodeType type) {
		// Marks preparation only on an actual change; the existing Bitmap stays until prepare
		// rebuilds it.
		if (type != mEncode) {
			mEncode = type;
			mNeedsToPrepare = true;
		}
	}

	/**
	 * テキストのエンコードタイプを取得する。
	 * @return エンコードタイプ
	 * @see EncodeType
	 */
	public EncodeType getEncodeType() {
		return mEncode;
	}

	/**
	 * 誤り訂正レベルを設定する。
	 * @param type 誤り訂正レベル
	 * @see LWPrintQRCode.DataCorrectQuality
	 */
	public void setDataCorrectQuality(LWPrintQRCode.DataCorrectQuality type) {
		if (type != mDataCorrectQuality) {
			mDataCorrectQuality = type;
			mNeedsToPrepare = true;
		}
	}

	/**
	 * 誤り訂正レベルを取得する。
	 * @return 誤り訂正レベル
	 * @see LWPrintQRCode.DataCorrectQuality
	 */
	public LWPrintQRCode.DataCorrectQuality getDataCorrectQuality() {
		return mDataCorrectQuality;
	}

	/**
	 * QRコードのサイズを取得する。<br>
	 * @return サイズ。
	 * @see Size
	 */
	public Size getSize() {
		return mSize;
	}

	/**
	 * QRコードのサイズを設定する。
	 * @param size QRコードのサイズ
	 * @see Size
	 */
	public void setSize(Size size) {
		// Unlike the other setters, this marks preparation even when the size is unchanged.
		mSize = size;
		mNeedsToPrepare = true;
	}

	// ########################################################################
	// ########################################################################
	// ########################################################################
	// 親クラスからのオーバーライドメソッド
	// ########################################################################
	// ########################################################################
	// ########################################################################

	@Override
	public void setResolution(int resolution) {
		// The comparison has to run before super stores the new value, or the change could not be
		// seen.
		if (resolution != getResolution()) {
			mNeedsToPrepare = true;
		}
		super.setResolution(resolution);
	}

	@Override
	public void setAreaBreadthInch(float areaBreadthInch) {
		super.setAreaBreadthInch(areaBreadthInch);
		// Always marks preparation, since the Bitmap's side is derived from the area breadth.
		mNeedsToPrepare = true;
	}

	@Override
	protected float getLengthOfContent() {
		// The code is square, so its length along the label equals the area breadth; null or empty
		// text takes no length.
		return TextUtils.isEmpty(mText) ? 0f : getAreaBreadth();
	}

	// ==========================================================================
	// ################################# 状態系 #################################
	// ==========================================================================

	@Override
	public boolean isEmpty() {
		return TextUtils.isEmpty(mText);
	}

	@Override
	public boolean needsToPrepare() {
		return mNeedsToPrepare;
	}

	@Override
	public void prepare() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		byte[] text = getBytes();
		if (text != null) {
			// The side in pixels is the area breadth rounded, for example 127.6 gives 128.
			int size = Math.round(getAreaBreadth());
			try {
				// The correction level passed here is fixed at Low and onePoint at false; only
				// mSize changes the call, with Standard passing smallSize as true.
				LWPrintQRCode.DataCorrectQuality quality = LWPrintQRCode.DataCorrectQuality.Low;
				boolean onePoint = false;
				boolean smallSize = mSize == Size.Standard;
				mBitmap = LWPrintQRCode
						.makeCodePrivate(text, size, quality, onePoint, smallSize);
			} catch (OutOfMemoryError e) {
				// After running out of memory the renderer has no Bitmap, so render draws nothing,
				// and a garbage collection is requested.
				mBitmap = null;
				System.gc();
			}
		}
		// The flag is cleared even when there were no bytes or the build failed, so prepare is not
		// retried until a setter marks it again.
		mNeedsToPrepare = false;
	}

	// ==========================================================================
	// ################################ 描画系 ##################################
	// ==========================================================================

	@Override
	public void render(Canvas canvas, Matrix matrix, RectF clip) {
		if (mBitmap != null) {
			// Worked: a rendering width of 200 and a Bitmap width of 128 give a left offset of
			// (200 - 128) / 2 = 36.
			float renderingWidth = getRenderingWidth();
			float renderingHeight = getRenderingHeight();

			// 描画領域の中央に配置する。
			float left = (float) (renderingWidth - mBitmap.getWidth()) / 2f;
			float top = (float) (renderingHeight - mBitmap.getHeight()) / 2f;

			canvas.save();
			// The offsets are applied after the matrix, so they are in the matrix's coordinate
			// space.
			canvas.concat(matrix);
			if (!isLandscape()) {
				// 縦向きの場合、縦横を入れ替える。
				float buf = left;
				left = top;
				top = buf;
			}

			// A Bitmap larger than the area would give a negative offset; clamping pins it to the
			// top-left edge.
			if (left < 0f) {
				left = 0f;
			}
			if (top < 0f) {
				top = 0f;
			}
			canvas.drawBitmap(mBitmap, left, top, mPaint);
			canvas.restore();
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The clone's Bitmap and Paint are replaced with the result of Bitmap.createBitmap and a
		// new Paint built from this one, rather than holding this renderer's references.
		QRCodeRenderer renderer = (QRCodeRenderer) super.clone();
		if (mBitmap != null) {
			renderer.mBitmap = Bitmap.createBitmap(mBitmap);
		}
		if (mPaint != null) {
			renderer.mPaint = new Paint(mPaint);
		}
		return renderer;
	}

	// ==========================================================================
	// ############################### Private #################################
	// ==========================================================================

	/**
	 * 現在のエンコードタイプでテキストをバイト列に変換する。
	 * @return QRコードにするバイト列。変換できなかった場合は<code>null</code>。
	 */
	private byte[] getBytes() {
		// With no text there are no bytes, and prepare then builds no Bitmap.
		if (mText == null) {
			return null;
		}
		String encodeType = "UTF-8";
		switch (mEncode) {
		case UTF8:
			encodeType = "UTF-8";
			break;
		case ShiftJIS:
			encodeType = "Shift_JIS";
			break;
		case Windows1252:
			encodeType = "Windows-1252";
			break;
		}

		byte[] b = null;
		try {
			b = mText.getBytes(encodeType);
		} catch (Exception e) {
			e.printStackTrace();
			b = null;
		}

		return b;
	}

}
