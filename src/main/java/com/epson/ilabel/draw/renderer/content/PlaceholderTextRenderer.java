/*
 * Stands in for a text renderer. Text and format values it receives go to a target renderer when
 * one is set, and the format getters read from that target. With no target, the getters fall back
 * to this object's own inherited state. Its own display text is kept apart through
 * setPlaceholderText and getPlaceholderText, while getText hides it and isEmpty always reports
 * true. prepare copies the target's font list and font name in before the inherited preparation
 * runs, and needsToPrepare is true when either this object or the target needs it.
 */
package com.epson.ilabel.draw.renderer.content;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * プレースホルダーのテキストレンダラー。<br>
 * ターゲットのテキストレンダラーが設定されている場合、書式の設定・取得はターゲットに委譲する。
 */
public class PlaceholderTextRenderer extends TextRenderer {
	// ==========================================================================
	// ############################# メンバ変数 ##############################
	// ==========================================================================

	/**
	 * ターゲットのテキストレンダラー
	 */
	private TextRenderer mTargetRenderer;

	// ########################################################################
	// ########################################################################
	// ########################################################################
	// 親クラスからのオーバーライドメソッド
	// ########################################################################
	// ########################################################################
	// ########################################################################

	/** {@inheritDoc} */
	@Override
	public void setTextSize(TextSize size) {
		// With no target the size is dropped; the constructor's call through super is what sets
		// this object's own size.
		if (mTargetRenderer != null) {
			mTargetRenderer.setTextSize(size);
		}
	}

	/** {@inheritDoc} */
	@Override
	public TextSize getTextSize() {
		if (mTargetRenderer != null) {
			return mTargetRenderer.getTextSize();
		}
		return super.getTextSize();
	}

	/** {@inheritDoc} */
	@Override
	public void setHorizontalAutoShrink(boolean horizontalAutoShrink) {
		if (mTargetRenderer != null) {
			mTargetRenderer.setHorizontalAutoShrink(horizontalAutoShrink);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isHorizontalAutoShrink() {
		if (mTargetRenderer != null) {
			return mTargetRenderer.isHorizontalAutoShrink();
		}
		return super.isHorizontalAutoShrink();
	}

	/** {@inheritDoc} */
	@Override
	public void setTextAlign(Paint.Align align) {
		if (mTargetRenderer != null) {
			mTargetRenderer.setTextAlign(align);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Paint.Align getTextAlign() {
		if (mTargetRenderer != null) {
			return mTargetRenderer.getTextAlign();
		}
		return super.getTextAlign();
	}

	/** {@inheritDoc} */
	@Override
	public void setFontName(String fontName) {
		// Unlike the other setters, the name is also stored in the inherited state, so it is kept
		// when no target is set and lets prepare copy the target's name into this object.
		if (mTargetRenderer != null) {
			mTargetRenderer.setFontName(fontName);
		}
		super.setFontName(fontName);
	}

	/** {@inheritDoc} */
	@Override
	public String getFontName() {
		if (mTargetRenderer != null) {
			return mTargetRenderer.getFontName();
		}
		return super.getFontName();
	}

	/** {@inheritDoc} */
	@Override
	public void setBold(boolean bold) {
		if (mTargetRenderer != null) {
			mTargetRenderer.setBold(bold);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isBold() {
		if (mTargetRenderer != null) {
			return mTargetRenderer.isBold();
		}
		return super.isBold();
	}

	/** {@inheritDoc} */
	@Override
	public void setItalic(boolean italic) {
		if (mTargetRenderer != null) {
			mTargetRenderer.setItalic(italic);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isItalic() {
		if (mTargetRenderer != null) {
			return mTargetRenderer.isItalic();
		}
		return super.isItalic();
	}

	/** {@inheritDoc} */
	@Override
	protected int getTextColor() {
		// The color ignores the target, so a placeholder always draws in light gray whatever the
		// target's settings are.
		return Color.LTGRAY;
	}

	/** {@inheritDoc} */
	@Override
	public void setNumberOfCsvColumn(int numberOfCsvColumn) {
		if (mTargetRenderer != null) {
			mTargetRenderer.setNumberOfCsvColumn(numberOfCsvColumn);
		}
	}

	/** {@inheritDoc} */
	@Override
	public int getNumberOfCsvColumn() {
		if (mTargetRenderer != null) {
			return mTargetRenderer.getNumberOfCsvColumn();
		}
		return super.getNumberOfCsvColumn();
	}

	// ########################################################################
	// ########################################################################
	// ########################################################################
	// クラス固有のメソッド
	// ########################################################################
	// ########################################################################
	// ########################################################################

	/**
	 * コンストラクタ
	 */
	public PlaceholderTextRenderer() {
		// Goes through super because the override forwards to the target, which is still null here
		// and would drop the value.
		super.setTextSize(TextSize.Small);
	}

	/**
	 * ターゲットのテキストレンダラーを設定する。
	 * @param renderer レンダラー
	 */
	public void setTargetRenderer(TextRenderer renderer) {
		mTargetRenderer = renderer;
	}

	/**
	 * ターゲットのテキストレンダラーを取得する。
	 * @return レンダラー
	 */
	public TextRenderer getTargetRenderer() {
		return mTargetRenderer;
	}

	/**
	 * 自身の表示テキストを設定する。
	 * @param text 表示するテキスト
	 */
	public void setPlaceholderText(String text) {
		// Stores through super because the overridden setText forwards to the target instead of
		// keeping the text.
		super.setText(text);
	}

	/**
	 * 自身の表示テキストを取得する。
	 * @return 表示テキスト
	 */
	public String getPlaceholderText() {
		// Reads through super because the overridden getText hides this object's own text.
		return super.getText();
	}

	// ==========================================================================
	// ################################## 状態系 ##################################
	// ==========================================================================

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		// Always true, whatever text has been set on this object or on the target.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean needsToPrepare() {
		// Without a target only this object's own need counts.
		boolean need = mTargetRenderer != null ? mTargetRenderer.needsToPrepare() : false;

		return need || super.needsToPrepare();
	}

	/** {@inheritDoc} */
	@Override
	public void prepare() {
		if (mTargetRenderer != null) {
			// The font list and font name are copied into this object's own state so the inherited
			// prepare below runs with the target's fonts; the size index call forwards back to the
			// target because of the override.
			setFontList(mTargetRenderer.getFontList());
			setFontName(mTargetRenderer.getFontName());
			setTextSizeIndex(mTargetRenderer.getTextSizeIndex());
		}
		super.prepare();
	}

	// ==========================================================================
	// ################################ 描画系 ##################################
	// ==========================================================================

	/** {@inheritDoc} */
	@Override
	public String getText() {
		return "";
	}

	/** {@inheritDoc} */
	@Override
	public void setText(String text) {
		// Text goes to the target only and is discarded when there is none; setPlaceholderText is
		// the way to set this object's own text.
		if (mTargetRenderer != null) {
			mTargetRenderer.setText(text);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setTextSizeIndex(int textSizeIndex) {
		// Nothing is stored locally: without a target the index is dropped and getTextSizeIndex
		// falls back to the inherited value.
		if (mTargetRenderer != null) {
			mTargetRenderer.setTextSizeIndex(textSizeIndex);
		}
	}

	/** {@inheritDoc} */
	@Override
	public int getTextSizeIndex() {
		if (mTargetRenderer != null) {
			return mTargetRenderer.getTextSizeIndex();
		}
		return super.getTextSizeIndex();
	}

}
