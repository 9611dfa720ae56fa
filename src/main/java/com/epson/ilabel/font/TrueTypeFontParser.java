/*
 * Reads a TrueType or OpenType font file into its tables and decodes the name table from them.
 * parse reads the big-endian table directory with RandomAccessFile, then seeks to each entry and
 * copies its bytes. getNameTable takes that list, finds the entry tagged "name" and hands its
 * bytes to parseNameTable, so parse must run first. parseNameTable walks the name records, chooses
 * a charset from each record's platform and encoding IDs, and decodes the string from the table's
 * storage area. Failures show up as null returns, or as exceptions that are printed and swallowed.
 */
package com.epson.ilabel.font;

import android.text.TextUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class TrueTypeFontParser {
    /**
     * Returns null when the version tag is not one of the accepted ones or when any table lies
     * outside the file. Otherwise each TableInfo has its tag, checksum, offset, length and bytes
     * filled.
     */
    public static List<TableInfo> parse(String pathname) {
        List<TableInfo> tables = null;
        RandomAccessFile fontFile = null;
        try {
            fontFile = new RandomAccessFile(pathname, "r");

            // The first four bytes are the sfnt version; any value other than the three accepted
            // tags rejects the file before the directory is read.
            int sfntVersion = readUInt32(fontFile);
            if ((sfntVersion != 0x74727565) // 'true'(Mac)
                    && (sfntVersion != 0x00010000) // version 1.0 (TrueType)
                    && (sfntVersion != 0x4F54544F)) { // 'OTTO'(OpenType)
                return null;
            }

            // The table count decides how many 16-byte directory records follow the 12-byte
            // header.
            int numTables = readUInt16(fontFile);

            // These are used for searching table entries using binary search algorithm.
            // For most of the cases, they aren't needed.
            int searchRange = readUInt16(fontFile);
            // These fields are read even though they are unused, because reading them moves the
            // file pointer to the first directory record.
            int entrySelector = readUInt16(fontFile);
            int rangeShift = readUInt16(fontFile);

            tables = new ArrayList<TableInfo>();
            for (int i = 0; i < numTables; i++) {
                TableInfo table = new TableInfo();
                // The tag is four bytes decoded with the platform default charset, for example
                // "name".
                table.tag = readString(fontFile, 4);
                table.checkSum = readUInt32(fontFile);
                // offset and length are unsigned 32-bit values on disk but are stored in int, so
                // values above 0x7FFFFFFF become negative; the range check below rejects them.
                table.offset = readUInt32(fontFile);
                table.length = readUInt32(fontFile);
                tables.add(table);
            }

            // read table data
            long fileLength = fontFile.length();
            for (TableInfo table : tables) {
                // Casting to long keeps offset + length from overflowing int. For example, offset
                // 0x7FFFFFF0 plus length 0x20 would wrap to a negative int, but as a long it
                // exceeds fileLength.
                if ((table.offset < 0) || (table.length < 0)
                        || ((long) table.offset + table.length > fileLength)) {
                    // One bad entry discards the whole result, not just that table.
                    return null;
                }
                table.bytes = new byte[table.length];

                // A seek is needed for each table because tables are not read in one continuous
                // pass after the directory.
                fontFile.seek(table.offset);
                fontFile.read(table.bytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The file is closed on every path, including the early null returns inside the try
            // block.
            if (fontFile != null) {
                try {
                    fontFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return tables;
    }

    /**
     * Reads a big-endian unsigned 16-bit value; bytes 0x01, 0x02 give 258. Masking with 0xFF stops
     * negative bytes from sign-extending.
     */
    public static int readUInt16(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    /**
     * Uses the first entry whose tag equals "name" and returns null if there is none. It expects
     * the list from parse, with bytes filled.
     */
    public static NameTable getNameTable(List<TableInfo> tables) {
        TableInfo nameTableInfo = null;
        for (TableInfo table : tables) {
            if (TextUtils.equals(table.tag, "name")) {
                nameTableInfo = table;
                break;
            }
        }
        if (nameTableInfo == null) {
            return null;
        }
        return TrueTypeFontParser.parseNameTable(nameTableInfo.bytes, 0);
    }

    /**
     * offset is where the table begins inside bytes; getNameTable passes 0 because each TableInfo
     * holds only its own table. The layout is a 6-byte header (format, count, stringOffset), then
     * count 12-byte records, then, for format 1 only, a language-tag count followed by 4-byte tag
     * records.
     */
    private static NameTable parseNameTable(byte[] bytes, int offset) {
        int tableStart = offset;
        NameTable nameTable = new NameTable();
        nameTable.format = readUInt16(bytes, offset);
        offset += 2;
        int count = readUInt16(bytes, offset);
        offset += 2;
        int stringOffset = readUInt16(bytes, offset);
        offset += 2;

        nameTable.nameRecords = new ArrayList<>();

        // string storage offset is relative to the start of the table
        int stringStorageOffset = tableStart + stringOffset;

        for (int i = 0; i < count; ++i) {
            NameRecord nameRecord = new NameRecord();
            nameRecord.platformID = readUInt16(bytes, offset);
            offset += 2;
            nameRecord.platformSpecificID = readUInt16(bytes, offset);
            offset += 2;
            nameRecord.languageID = readUInt16(bytes, offset);
            offset += 2;
            nameRecord.nameID = readUInt16(bytes, offset);
            offset += 2;
            int length = readUInt16(bytes, offset);
            offset += 2;
            // The string offset is relative to the storage area, so the absolute index is
            // stringStorageOffset + stringDataOffset. For example, with the table at 0,
            // stringOffset 0x1E and a record offset of 4, decoding starts at index 34.
            int stringDataOffset = readUInt16(bytes, offset);
            offset += 2;
            String charset;
            // Any platform and encoding combination not handled below falls back to UTF-8.
            if (nameRecord.platformID == 0) {
                // Unicode
                charset = "UTF-16";
            } else if (nameRecord.platformID == 1) {
                // Macintosh
                if (nameRecord.platformSpecificID == 0) {
                    charset = "macintosh"; // Roman
                } else if (nameRecord.platformSpecificID == 1) {
                    charset = "Shift_JIS"; // Japanese
                } else {
                    charset = "UTF-8";
                }
                // This check runs after the chain above, so encoding 3 first gets UTF-8 and is
                // then switched to EUC-KR.
                if (nameRecord.platformSpecificID == 3) {
                    charset = "EUC-KR";
                }
            } else if (nameRecord.platformID == 2) {
                // ISO 10646
                charset = "US-ASCII"; // 7 bit ASCII
            } else if (nameRecord.platformID == 3) {
                // Microsoft
                if (nameRecord.platformSpecificID == 0 || nameRecord.platformSpecificID == 1) {
                    // use Unicode
                    charset = "UTF-16";
                } else if (nameRecord.platformSpecificID == 2) {
                    charset = "Shift_JIS";
                } else if (nameRecord.platformSpecificID == 10) {
                    // Java's "UTF-16" decoder reads big-endian when no byte-order mark is present.
                    charset = "UTF-16";
                } else {
                    charset = "UTF-8";
                }
            } else {
                charset = "UTF-8";
            }

            try {
                // A decode failure is printed and leaves value null, but the record is still
                // added.
                nameRecord.value = new String(bytes, stringStorageOffset + stringDataOffset, length, charset);
            } catch (Exception e) {
                e.printStackTrace();
            }

            nameTable.nameRecords.add(nameRecord);

        }
        // Only format 1 has the language-tag section. It starts right after the last name record,
        // which is where offset already points.
        if (nameTable.format == 1) {
            int langTagCount = readUInt16(bytes, offset);
            offset += 2;
            nameTable.langTags = new ArrayList<String>();
            for (int i = 0; i < langTagCount; i++) {
                int strLength = readUInt16(bytes, offset);
                offset += 2;
                int strOffset = readUInt16(bytes, offset);
                offset += 2;
                String value;
                try {
                    // Tag strings use the same storage area and are always decoded as UTF-16BE. A
                    // failed decode drops that tag, so langTags can hold fewer entries than
                    // langTagCount.
                    value = new String(bytes, stringStorageOffset + strOffset, strLength, "UTF-16BE");
                    nameTable.langTags.add(value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return nameTable;
    }

    /**
     * Reads two bytes big-endian from the current file position, which advances the position by 2.
     */
    private static int readUInt16(RandomAccessFile file) {
        int val = 0;
        try {
            val = (file.read() << 8) | file.read();
            val &= 0x0000FFFF;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return val;
    }

    private static int readUInt32(RandomAccessFile file) {
        // Combines two 16-bit reads, high word first; results of 0x80000000 and above come out
        // negative in int.
        int val = (readUInt16(file) << 16) | readUInt16(file);
        val &= 0xFFFFFFFF;
        return val;
    }

    /**
     * Fills a buffer of size bytes from the current position and decodes it with the platform
     * default charset.
     */
    private static String readString(RandomAccessFile file, int size) {
        String str = null;
        byte[] bytes = new byte[size];
        try {
            file.read(bytes);
            str = new String(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str;
    }
}
