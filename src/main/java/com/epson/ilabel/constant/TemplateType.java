/*
 * Integer codes for template kinds, catalog or layout, each from assets or the web, with zero for
 * none.
 */
package com.epson.ilabel.constant;

public class TemplateType {
    public static final int NONE = 0;
    public static final int CATALOG_ASSETS = 2;
    public static final int CATALOG_WEB = 3;
    public static final int LAYOUT_ASSETS = 4;
    public static final int LAYOUT_WEB = 5;
}
