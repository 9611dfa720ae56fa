/*
 * Fills a Tape's template fields (update flag, template file name, template type, category name)
 * and stores them. setTapeParam sets them directly and derives the category from the file name.
 * saveUpdateFlagFile writes them as a plist named after a data file, with ".UF1" appended to the
 * extension-stripped name, and loadUpdateFlagFile reads that same file back. loadUpdateFlagObject
 * instead reads a map with Category and Content entries, using extractTemplateType and
 * extractCategoryName to split off a "Catalog." or "Layout." prefix.
 */
package com.epson.ilabel.utility;

import android.content.Context;

import com.epson.ilabel.AppData;
import com.epson.ilabel.Utility;
import com.epson.ilabel.XMLReader;
import com.epson.ilabel.XMLWriter;
import com.epson.ilabel.tape.Tape;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrintLogHelper {

    /**
     * テープ情報の設定
     * @param tape
     * @param isUpdate
     * @param tmpFileName
     * @param tmpType
     */
    public static void setTapeParam(Tape tape, boolean isUpdate, String tmpFileName, int tmpType) {
        tape.setUpdate(isUpdate);
        tape.setTemplateFileName(tmpFileName);
        tape.setTemplateType(tmpType);

        // The category key is the third part when the name has exactly four underscore-separated
        // parts, otherwise the fourth: "a_b_c_d" gives "c", and "a_b_c_d_e" gives "d".
        String[] strArray = tmpFileName.split("_");
        int index = (strArray.length == 4) ? 2 : 3;

        // Types 2 and 3 look the key up as a contents category, and types 4 and 5 as a layout
        // category.
        switch (tmpType) {
        case 2:
        case 3:
            // カテゴリ名を設定する。
            tape.setCategoryName(ContentsCategoryHelper.getCategoryName(strArray[index]));
            break;
        case 4:
        case 5:
            // カテゴリ名を設定する。
            tape.setCategoryName(LayoutCategoryHelper.getCategoryName(strArray[index]));
            break;
        default:
            // カテゴリ名を設定しない。
            tape.setCategoryName(null);
            break;
        }
    }

    /**
     * UF1ファイルへの書き込み
     * 出力ファイル名は入力されたファイル名の拡張子を除いて必ず.UF1になる。
     * @param context
     * @param saveTape
     * @param saveFileName
     * @return 出力ファイル名。引数がnullの場合はnull
     */
    public static String saveUpdateFlagFile(Context context, Tape saveTape, String saveFileName) {

        if (saveTape == null || saveFileName == null) {
            return null;
        }

        String outputFileName = null;
        // These four keys are the ones loadUpdateFlagFile reads back, so both methods must change
        // together.
        HashMap<String, Object> layoutData = new HashMap<String, Object>();

        layoutData.put("isUpdate", saveTape.isUpdate());
        layoutData.put("templateFileName", saveTape.getTemplateFileName());
        layoutData.put("templateType", saveTape.getTemplateType());
        // カテゴリ名が存在しない場合は、
        // 最後に選択されたカテゴリ画面のフォルダ名を使用する。
        if (saveTape.getCategoryName() != null) {
            layoutData.put("categoryName", saveTape.getCategoryName());
        } else if (((AppData)context.getApplicationContext()).getLastSelectFormName() != null) {
            layoutData.put("categoryName", ((AppData)context.getApplicationContext()).getLastSelectFormName());
        } else {
            // With no category and no last-selected name, the literal string "NULL" is stored, and
            // loading restores it as that string.
            layoutData.put("categoryName", "NULL");
        }

        // loadUpdateFlagFile applies the same naming rule to find the file, so a data file and its
        // flag file pair by name.
        String tmp = Utility.removeFileExtension(saveFileName);
        outputFileName = tmp + "."+ "UF1";

        // The name is returned even if the write fails; the write result only decides whether the
        // success message is logged.
        if (XMLWriter.writePlistFile(context, outputFileName, layoutData)) {
            LogUtils.d("updatefile saved.");
        }

        return outputFileName;
    }

    /**
     * UF1ファイルの読み込み
     * 入力されたファイル名の拡張子をUF1に置き換えたファイルを読み込む
     * @param context
     * @param setTape
     * @param dataFileName 
     */
    public static void loadUpdateFlagFile(Context context,  Tape setTape, String dataFileName) {
        String tmp = Utility.removeFileExtension(dataFileName);
        String targetFileName = tmp + "."+ "UF1";

        Object resultObj = XMLReader.readInfoFileForLocal(context, targetFileName);

        if (resultObj != null && resultObj instanceof HashMap<?, ?>) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> resultLWTapeMap = (HashMap<String, Object>)resultObj;

            try {
                // A missing isUpdate, templateType or categoryName entry throws
                // NullPointerException here or in the equals call below, and the catch then resets
                // all four fields.
                setTape.setUpdate(((Boolean)resultLWTapeMap.get("isUpdate")).booleanValue());
                setTape.setTemplateFileName((String)resultLWTapeMap.get("templateFileName"));
                setTape.setTemplateType((Integer)resultLWTapeMap.get("templateType"));
                String categoryName = (String)resultLWTapeMap.get("categoryName");
                // This only ever sets the mix-length flag to true; a tape loaded with any other
                // category keeps the flag it already had.
                if (categoryName.equals("Mix-Length")) {
                    setTape.setMixLength(true);
                }
                setTape.setCategoryName(categoryName);
            } catch (NullPointerException e) {
                LogUtils.d("load updatefile is null.");
                setTape.setUpdate(false);
                setTape.setTemplateFileName(null);
                setTape.setTemplateType(0);
                setTape.setCategoryName(null);
            }
        }
    }

    /**
     * テンプレート情報の読み込み
     * 指定したオブジェクトからテンプレート情報を設定する
     * @param context
     * @param setTape
     * @param obj 
     */
    public static void loadUpdateFlagObject(Context context, Tape setTape, Object obj) {
        if (obj != null && obj instanceof HashMap<?, ?>) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> resultLWTapeMap = (HashMap<String, Object>)obj;

            try {
                // This reads the Category and Content keys, not the keys saveUpdateFlagFile
                // writes, and it always clears the update flag.
                String categoryName = (String)resultLWTapeMap.get("Category");
                setTape.setUpdate(false);
                if (categoryName == null) {
                    // カテゴリがない場合は新規ラベルとして扱う。
                    setTape.setTemplateFileName("New Label");
                    setTape.setTemplateType(0);
                    setTape.setCategoryName("New Label");
                } else {
                    // For example, "Catalog.Food" gives type 2 and category "Food", and
                    // "Layout.Basic" gives 4 and "Basic"; text with neither prefix gives type 0
                    // and keeps its full text as the category.
                    setTape.setTemplateFileName((String)resultLWTapeMap.get("Content"));
                    // テンプレートタイプを自動判別する。
                    setTape.setTemplateType(extractTemplateType(categoryName));
                    // テンプレートカテゴリを自動判別する。
                    setTape.setCategoryName(extractCategoryName(categoryName, "Catalog|Layout"));
                }
            } catch (NullPointerException e) {
                LogUtils.d("illegal file format.");
                setTape.setUpdate(false);
                setTape.setTemplateFileName(null);
                setTape.setTemplateType(0);
                setTape.setCategoryName(null);
            }
        }
    }

    /**
     * テンプレートタイプ情報の取得
     * @param src
     * @return
     */
    public static int extractTemplateType(String src) {
        // Because find is used, the prefix may appear anywhere in the text, and Catalog is tested
        // first, so "x.Layout.Catalog.y" yields 2. Only 0, 2 or 4 is returned.
        int result = 0;

        String regexCatalog = "(Catalog)\\.(.*)";
        Pattern patternCatalog = Pattern.compile(regexCatalog);
        Matcher matcherCatalog = patternCatalog.matcher(src);

        if (matcherCatalog.find()) {
            result = 2;
        } else {
            String regexLayout = "(Layout)\\.(.*)";
            Pattern patternLayout = Pattern.compile(regexLayout);
            Matcher matcherLayout = patternLayout.matcher(src);

            if (matcherLayout.find()) {
                result = 4;
            }
        }

        return result;
    }

    /**
     * テンプレートカテゴリ情報の取得
     * @param src
     * @return
     */
    public static String extractCategoryName(String src, String regexStr) {
        String result = src;

        // regexStr is inserted unescaped, so "Catalog|Layout" works as an alternation. Group 2 is
        // everything after the first keyword and dot, so "Catalog.A.B" yields "A.B"; text with no
        // match is returned unchanged.
        String regex = "(" + regexStr + ")\\.(.*)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(src);

        if (matcher.find()) {
            result = matcher.group(2);
        }

        return result;
    }

}
