/*
 * Describes one font table directory entry together with the table's raw bytes.
 */
package com.epson.ilabel.font;

public class TableInfo {
    public String tag;
    public int    checkSum;
    public int    offset;
    public int    length;
    public byte[] bytes;
}
