package com.epson.ilabel.common;

/**
 * One row of a single-choice check list: the text shown and whether its radio button is checked.
 * The dialogs keep at most one row of a list checked themselves.
 */
public class CheckListData {

	private String text;
	private boolean checked;

	public CheckListData(String text, boolean checked) {
		this.text = text;
		this.checked = checked;
	}

	public String getText() {
		return text;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
