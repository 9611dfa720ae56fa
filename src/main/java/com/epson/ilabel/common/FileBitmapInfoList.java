/*
 * Groups FileBitmapInfo entries under a string key, with the key empty and the list null until
 * assigned.
 */
package com.epson.ilabel.common;

import java.util.List;

public class FileBitmapInfoList {
    public String key = "";
    public List<FileBitmapInfo> fileBitmapInformation;
}
