/*
 * Reads a font's full name or family name straight from the 'name' table of a TrueType file,
 * parsing the big-endian header and table directory by hand. Paths that start with "assets/Fonts"
 * are first copied from the app assets into a temporary file in the cache directory, because
 * RandomAccessFile needs a real file. The open file is kept in the m_file field that the read
 * helpers use, so one call must finish before another starts on the same instance. Any I/O
 * failure, an unknown version or a missing record gives null, and the finally block always closes
 * the streams and deletes the temporary copy.
 */
package com.epson.ilabel.font;

import android.content.Context;

import com.epson.ilabel.AppData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * ttfファイルから直接fontnameを取得する。
 *
 */
public class TTFAnalyzer {
    private RandomAccessFile m_file = null;
    /**
     * Name IDs as defined by the TrueType name table: 1 is the family name and 4 is the full font
     * name.
     */
    static int NAME_ID_FONT_FAMILY_NAME = 1;
    static int NAME_ID_FONT_NAME = 4;

    public String getTtfFontName(String fontFilename) {
        return getTtfFontName(fontFilename, NAME_ID_FONT_NAME);
    }

    public String getTtfFontFamilyName(String fontFilename) {
        return getTtfFontName(fontFilename, NAME_ID_FONT_FAMILY_NAME);
    }

    private String getTtfFontName(String fontFilename, int type) {
        File tmpFile = null;
        InputStream is = null;
        try {
            // indexOf is 0 only when the path starts with "assets/Fonts"; any other path is opened
            // directly as a file.
            if (fontFilename.indexOf("assets/Fonts") != 0)
                m_file = new RandomAccessFile(fontFilename, "r");
            else {
                // アセットのフォントはキャッシュに一時コピーしてから読む
                AppData appdata = AppData.getInstance();
                Context context = appdata.getApplicationContext();
                is = context.getAssets().open(fontFilename.replace("assets/", ""));
                File path = context.getCacheDir();
                path.mkdirs();
                // The copy is named after the part after "assets/Fonts/", for example "a.ttf" in
                // the cache directory, and any old file with that name is deleted first.
                tmpFile = new File(path, fontFilename.replace("assets/Fonts/", ""));
                if (tmpFile.exists())
                    tmpFile.delete();
                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(tmpFile);
                    byte[] data = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read returns -1 at the end of the asset.
                    while ((len = is.read(data)) != -1) {
                        os.write(data, 0, len);
                    }
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                m_file = new RandomAccessFile(tmpFile, "r");
            }
            String name = null;
            int ver = readDword();
            // Only these two sfnt version values are accepted; any other one returns null before
            // any table is read.
            if (ver != 0x74727565 && ver != 0x00010000)
                return null;
            // The offset table holds numTables and then three words that this parser does not
            // need, so they are read only to move past them.
            int nTables = readWord();
            // searchRange, entrySelector, rangeShift
            readWord();
            readWord();
            readWord();
            // Each directory record is 16 bytes long: tag, checksum, offset and length, each 4
            // bytes.
            for (int i = 0; i < nTables; i++) {
                int tag = readDword();
                // checkSum
                readDword();
                int offset = readDword();
                int length = readDword();
                // 'name' table
                if (tag == 0x6e616d65) {

                    // Loads the whole name table into memory; read throws IOException on a short
                    // read, and the catch below turns it into null.
                    byte[] data = new byte[length];
                    m_file.seek(offset);
                    read(data);

                    // Name table header: format at byte 0, record count at byte 2 and the start of
                    // string storage at byte 4. Records begin at byte 6 and are 12 bytes each, so
                    // record j=2 starts at byte 30.
                    int count = getWord(data, 2);
                    int stringOffset = getWord(data, 4);
                    for (int j = 0; j < count; j++) {
                        int nOfs = 6 + j * 12;
                        int platformID = getWord(data, nOfs);
                        int encodingID = getWord(data, nOfs + 2);
                        int nameID = getWord(data, nOfs + 6);
                        if (nameID == type) {
                            // The string offset is relative to stringOffset; a record whose text
                            // would run outside the table is skipped, and the search goes on.
                            int length2 = getWord(data, nOfs + 8);
                            int offset2 = getWord(data, nOfs + 10);
                            if (offset2 + stringOffset < 0
                                    || offset2 + stringOffset + length2 > data.length)
                                continue;
                            // Chooses the charset by platform: 0 and 3 as UTF-16, which Java reads
                            // big-endian when there is no BOM; 1 as EUC-KR for encoding 3 and the
                            // platform default otherwise; 2 as US-ASCII; any other platform uses
                            // the default charset.
                            if (platformID == 0) {
                                name = new String(data, offset2 + stringOffset,
                                        length2, "UTF-16");
                            } else if (platformID == 1) {
                                if (encodingID == 3) {
                                    name = new String(data, offset2
                                            + stringOffset, length2, "EUC-KR");
                                } else {
                                    name = new String(data, offset2
                                            + stringOffset, length2);
                                }
                            } else if (platformID == 2) {
                                name = new String(data, offset2 + stringOffset,
                                        length2, "US-ASCII");
                            } else if (platformID == 3) {
                                name = new String(data, offset2 + stringOffset,
                                        length2, "UTF-16");
                            } else {
                                name = new String(data, offset2 + stringOffset,
                                        length2);
                            }
                            // Returns the first record with the requested name ID, whatever its
                            // platform or language.
                            return name;

                        }
                    }
                }
            }
            // Reached when there is no name table or no record with the requested ID.
            return null;
        } catch (FileNotFoundException e) {
            return null;

        } catch (IOException e) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // NOP
                }
            }
            // m_file is reset to null so the next call starts with no open file.
            if (m_file != null) {
                try {
                    m_file.close();
                } catch (IOException e) {
                    // NOP
                }
                m_file = null;
            }
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }

    }

    private int readByte() throws IOException {
        return m_file.read() & 0xFF;
    }

    /**
     * Big-endian 16-bit value: bytes 0x01 0x02 give 0x0102, which is 258.
     */
    private int readWord() throws IOException {
        int b1 = readByte();
        int b2 = readByte();

        return b1 << 8 | b2;
    }

    /**
     * Big-endian 32-bit value; a first byte of 0x80 or higher gives a negative int, which still
     * compares correctly with the tag constants.
     */
    private int readDword() throws IOException {
        int b1 = readByte();
        int b2 = readByte();
        int b3 = readByte();
        int b4 = readByte();

        return b1 << 24 | b2 << 16 | b3 << 8 | b4;
    }

    /**
     * A single read call must fill the whole buffer; a shorter read throws IOException.
     */
    private void read(byte[] buffer) throws IOException {
        if (m_file.read(buffer) != buffer.length)
            throw new IOException();
    }

    /**
     * Reads a big-endian word from the buffer; the masks stop sign extension, so 0xFF 0x10 gives
     * 65296, not a negative value.
     */
    private int getWord(final byte[] buffer, int wOfs) {
        int b1 = buffer[wOfs] & 0xFF;
        int b2 = buffer[wOfs + 1] & 0xFF;

        return b1 << 8 | b2;
    }
}
