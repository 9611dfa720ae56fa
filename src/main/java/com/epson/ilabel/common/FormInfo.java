/*
 * Describes one saved label form, holding its plist path, thumbnail path, sort order, search
 * keywords, date, time, file name and category, and is Serializable. Its methods read the plist at
 * localFilePath into a root dictionary and pass it to RendererParser, which returns search
 * keywords or TapeRenderer lists. They can also draw the first renderer's border-margin content to
 * a bitmap file, whose path goes into bitmapFilePath only when saving succeeds.
 */
package com.epson.ilabel.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.epson.ilabel.draw.renderer.Renderer;
import com.epson.ilabel.draw.renderer.RendererParser;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.form.FormDataInitializerTask;
import com.epson.ilabel.form.FormUtility;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class FormInfo implements Serializable {
    public enum FileReadMode {
        NON, File_READ
    }

    public String localFilePath = "";
    public String bitmapFilePath = "";
    public int order = -1;
    public List<Object> keyword = null;
    public String fdate = null;
    public String ftime = null;
    public String fileName = "";
    public String categoryName;
    FileReadMode modeFlg = FileReadMode.NON;


    /**
     * Returns the root dictionary of the plist at localFilePath, or null when the parsed root is
     * not a dictionary.
     */
    public Map<String, Object> loadRendererPlist() {
        PlistParser plistParser = new PlistParser();
        Object parsed = PlistParser.parse(localFilePath);
        if (parsed instanceof Map) {
            return (Map<String, Object>) parsed;
        }
        return null;
    }


    /**
     * A null plist is first loaded from localFilePath; the keywords are then taken for the
     * corrected language code.
     */
    public void prepareKeyword(Map<String, Object> plist) {
        if (null == plist) {
            plist = loadRendererPlist();
        }
        String lang = FormUtility.getCorrectedLanguageCode();
        keyword = RendererParser.getSearchKeyword(plist, lang);

    }


    /**
     * Parses the plist at localFilePath on every call; nothing is cached here.
     */
    public List<TapeRenderer> loadRendererList() {
        // loadFile
        Map<String, Object> rootDicionary = loadRendererPlist();

        return RendererParser.parse(rootDicionary);
    }

    public void prepareThumbnailImage(String thumbFilePath, Map<String, Object> rootDictionary) {
        prepareThumbnailImage(thumbFilePath, null, rootDictionary);
    }

    /**
     * Draws the first TapeRenderer's border-margin renderer onto a white bitmap the size of its
     * area and saves it to thumbFilePath; a dictionary that is passed in avoids rereading the
     * file. Example: an area of 320.7 by 64.2 gives a 320 by 64 bitmap.
     */
    private void prepareThumbnailImage(String thumbFilePath,
                                               List<TapeRenderer> rendererList,
                                               Map<String, Object> rootDictionary) {
        // plistを読み込んでTapeRendererを構成する.
        if (null == rendererList) {
            rootDictionary = ( null == rootDictionary ) ? loadRendererPlist() : rootDictionary ;
            rendererList = RendererParser.parse(rootDictionary);
        }

        Renderer rendererFileName = null;
        if (null != rendererList) {
            TapeRenderer tapeRenderer = rendererList.get(0);  // 最初に見つかったテンプレートを使用.
            // A renderer with zero area breadth is given its minimum breadth first, and prepare
            // runs after that.
            if (0 == tapeRenderer.getAreaBreadth()) {
                float margin = tapeRenderer.getMinimumBreadthMM();
                tapeRenderer.setAreaBreadthMM(margin);
            }

            tapeRenderer.prepare();

            rendererFileName = tapeRenderer.getBorderMarginRenderer();
        }
        // With no renderer list or no border-margin renderer, nothing is drawn and bitmapFilePath
        // keeps its value.
        if (null == rendererFileName) {
            return;
        }
        int noSpaceBitmapW = (int) rendererFileName.getAreaLength();
        int noSpaceBitmapH = (int) rendererFileName.getAreaBreadth();

        Bitmap _cacheFileNameBitmp = Bitmap.createBitmap(noSpaceBitmapW, noSpaceBitmapH, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(_cacheFileNameBitmp);
        canvas.drawColor(Color.WHITE);

        // An identity matrix and a rect covering the whole bitmap draw the content at its own
        // scale from the top-left corner.
        Matrix matrix = new Matrix();

        RectF canvasRect = new RectF(0, 0, noSpaceBitmapW, noSpaceBitmapH);

        rendererFileName.render(canvas, matrix, canvasRect);


        boolean result = FormDataInitializerTask.fileSaveBitmap(thumbFilePath, _cacheFileNameBitmp);
        if (result) {
            this.bitmapFilePath = thumbFilePath;
        }
    }
}
