/*
 * Plain holder of four path and name strings, each starting empty rather than null.
 */
package com.epson.ilabel.common;

public class FileBitmapInfo {
    public String filePath = "";
    public String bitmapFilePath = "";
    public String categoryName = "";
    public String fileName = "";
}
