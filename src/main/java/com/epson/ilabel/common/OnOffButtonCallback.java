/*
 * Receives On and Off clicks from an OnOffButton, together with the id it was registered with.
 */
package com.epson.ilabel.common;

public interface OnOffButtonCallback {
    void onOnClick(int id, Object obj);
    void onOffClick(int id, Object obj);
}
