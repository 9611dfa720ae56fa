/*
 * Serializable holder for preview colours: label RGB with a fixed-alpha flag, character RGB, and a
 * separate dialog result value. The defaults are an opaque white label with black characters.
 */
package com.epson.ilabel;

import java.io.Serializable;

public class PreviewColorSetting implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not copied by clone, so a copy starts at 0.
	 */
	private int DlgResult = 0;

	/**
	 * Preview uses each component as a 0–255 byte.
	 */
	private int labelR = 255;
	private int labelG = 255;
	private int labelB = 255;
	private boolean labelAlpha = false; // true : アルファ有効(alpha=38に固定）

	private int charR = 0;
	private int charB = 0;
	private int charG = 0;

	public int getLabelR() {
		return labelR;
	}

	public void setLabelR(int labelR) {
		this.labelR = labelR;
	}

	public int getLabelG() {
		return labelG;
	}

	public void setLabelG(int labelG) {
		this.labelG = labelG;
	}

	public int getLabelB() {
		return labelB;
	}

	public void setLabelB(int labelB) {
		this.labelB = labelB;
	}

	public boolean isLabelAlpha() {
		return labelAlpha;
	}

	public void setLabelAlpha(boolean labelAlpha) {
		this.labelAlpha = labelAlpha;
	}

	public int getCharR() {
		return charR;
	}

	public void setCharR(int charR) {
		this.charR = charR;
	}

	public int getCharG() {
		return charG;
	}

	public void setCharG(int charG) {
		this.charG = charG;
	}

	public int getCharB() {
		return charB;
	}

	public void setCharB(int charB) {
		this.charB = charB;
	}

	public int getDlgResult() {
		return DlgResult;
	}

	public void setDlgResult(int dlgResult) {
		DlgResult = dlgResult;
	}
	
	@Override
	public PreviewColorSetting clone() {
		// Copies the fields through setters into a fresh instance instead of using Object.clone;
		// DlgResult keeps its default.
		PreviewColorSetting newColor = new PreviewColorSetting();
		newColor.setCharB(this.charB);
		newColor.setCharG(this.charG);
		newColor.setCharR(this.charR);
		newColor.setLabelB(this.labelB);
		newColor.setLabelG(this.labelG);
		newColor.setLabelR(this.labelR);
		newColor.setLabelAlpha(this.labelAlpha);
		return newColor;
	}

}
