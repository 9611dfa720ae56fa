/*
 * String helpers for file names: splitPath breaks a name into drive, directory, base name and
 * extension, getExtension returns the text after the last dot, and three checks test for the .le1
 * and .le2 suffixes, with or without a _Print marker.
 */
package com.epson.ilabel.utility;

public class FileUtils {

    private static String[] VALID_SUFFIX = {".le1", ".le2"};

    /**
     * Splits at the first colon, then at the last slash or backslash, then at the last dot, so
     * "C:\labels\tag.le1" gives {"C:", "\labels\", "tag", ".le1"} and "a/b.tar.gz" gives {"",
     * "a/", "b.tar", ".gz"}. Missing parts are empty strings.
     */
    public static String[] splitPath(String fname) {
        String drive = "";
        String path = "";
        String name = fname;
        String ext = "";
        int drive_pos = name.indexOf(':');
        if (drive_pos != -1) {
            drive = name.substring(0, drive_pos + 1);
            name = name.substring(drive_pos + 1);
        }
        int path_pos = Math.max(name.lastIndexOf('\\'), name.lastIndexOf('/'));
        if (path_pos != -1) {
            path = name.substring(0, path_pos + 1);
            name = name.substring(path_pos + 1);
        }
        int ext_pos = name.lastIndexOf('.');
        if (ext_pos != -1) {
            ext = name.substring(ext_pos);
            name = name.substring(0, ext_pos);
        }
        return new String[]{drive, path, name, ext};
    }

    /**
     * ファイル名から拡張子を取得する。
     *
     * @param fileName ファイル名
     * @return
     */
    public static String getExtension(String fileName) {
        // Unlike splitPath, the result has no leading dot: "tag.le1" gives "le1", "tag." gives "",
        // and a name with no dot gives null. isLe1Ext compares with the dot included, so this
        // value does not match there as it stands.
        String ext = null;
        if (fileName != null) {
            int index = fileName.lastIndexOf(".");
            if (index != -1) {
                ext = fileName.substring(index + 1);
            }
        }
        return ext;
    }

    /**
     * サポート対象のフォーマットかチェック
     *
     * @param fileName
     * @return
     */
    public static boolean isLe1File(String fileName) {
        boolean isValidExt = false;

        for (String suffix : VALID_SUFFIX) {
            // The suffix must end the name and cannot be the whole name: "x.LE2" matches at index
            // 1 after lowercasing, while ".le1" alone gives index 0 and is rejected.
            int srcExtIndex = fileName.length() - suffix.length();
            int searchExtIndex = fileName.toLowerCase().lastIndexOf(suffix);
            if ((srcExtIndex > 0) && (searchExtIndex > 0) && (srcExtIndex == searchExtIndex)) {
                isValidExt = true;
                break;
            }
        }
        return isValidExt;
    }

    /**
     * Print Save File のフォーマットかチェック
     *
     * @param fileName
     * @return
     */
    public static boolean isPrintSaveFile(String fileName) {
        boolean isValidExt = false;

        for (String suffix : VALID_SUFFIX) {
            // The name is not lowercased here, so "tag_Print.le1" matches but "tag_print.le1" and
            // "tag_Print.LE1" do not.
            suffix = "_Print" + suffix;
            int srcExtIndex = fileName.length() - suffix.length();
            int searchExtIndex = fileName.lastIndexOf(suffix);
            if ((srcExtIndex > 0) && (searchExtIndex > 0) && (srcExtIndex == searchExtIndex)) {
                isValidExt = true;
                break;
            }
        }
        return isValidExt;
    }


    /**
     * 対象の拡張子がサポートされているかチェック
     *
     * @param ext
     * @return
     */
    public static boolean isLe1Ext(String ext) {
        boolean isVaidExt = false;

        for (String suffix : VALID_SUFFIX) {
            // ext must include the dot and is compared case-insensitively, so ".LE1" passes while
            // "le1" and null do not.
            if (ext != null && ext.toLowerCase().equals(suffix)) {
                isVaidExt = true;
                break;
            }
        }
        return isVaidExt;
    }
}
