/*
 * Receives tap notifications from OnOffButton, along with the caller-set id.
 */
package com.epson.ilabel;

public interface OnOffButtonCallback {
	public void onOnClick(int id, Object obj);
	public void onOffClick(int id, Object obj);
}
