/*
 * Holds the format, name records and language tags parsed from a font name table.
 */
package com.epson.ilabel.font;

import java.util.List;

public class NameTable {
    public int              format;
    public List<NameRecord> nameRecords;
    public List<String>     langTags;

}
