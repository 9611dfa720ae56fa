/*
 * Keeps label layouts as plist files in one directory and turns them back into FileInfo records
 * for listing and reopening. Each file is named after its date as a UTC yyyyMMddHHmmss stamp plus
 * .le2, with _Print before the extension for History, so loadFiles can split the two types by
 * suffix and sort names in descending order to put the newest first. Saving goes through
 * RendererParser.createMap and PlistWriter and then trims each type to its newest hundred files.
 * Reading goes through PlistParser and the same RendererParser, which the constructors must first
 * give fonts, a cache directory and placeholder text. Index-based reads and deletes all use that
 * newest-first order.
 */
package com.epson.ilabel.common;

import android.content.Context;
import android.text.TextUtils;

import com.epson.ilabel.draw.renderer.RendererParser;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.font.FontInfo;
import com.epson.ilabel.font.FontManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class FileManager {
    // 保留文件的最大个数
    static final int DENSITY_SAVE_COUNT = 100;

    // 数据保存・读入格式
    public enum FileType {
        Document,
        History
    }

    // ファイル一覧表示用情報
    public static class FileInfo implements Serializable, Cloneable {
        /**
         * Private and set only inside FileManager; it stays null on results of getFile(File) and
         * getFile(InputStream, boolean).
         */
        private FileType fileType;
        public String filePath;
        public Date date;
        public List<TapeRenderer> rendererList;

        /**
         * Read from the plist's own length value when loading, but taken from the first renderer's
         * area length when saving.
         */
        public float lengthMM;
        public float tapeWidthMM;
        // 标签分类名(Label Browser)
        public String catalogCategory;
        // 标签名(Label Browser)
        public String catalogFileName;
        // 分段打印/长条打印
        public boolean isMixLength;
        // CSV打印
        public boolean isCSV;
        // 以PDF标签方式打印
        public boolean isPdfLabel;

        @Override
        public FileInfo clone() {
            try {
                // Object.clone copies fields shallowly, so the clone shares its rendererList and
                // date with the original.
                FileInfo result = (FileInfo) super.clone();
                return result;
            } catch (CloneNotSupportedException e) {
                // Not reached in practice because the class implements Cloneable; the checked
                // exception is rethrown only to satisfy the signature.
                throw new InternalError(e.toString());
            }
        }
    }

    // parent directory
    private File mParentDir;
    /**
     * Shared by reading and saving, and configured once by whichever constructor runs.
     */
    private RendererParser mRendererParser = new RendererParser();

    public FileManager(File parent, Context context) {
        FontManager fontManager = new FontManager(context);
        mParentDir = parent;
        // Creates the directory tree when it is missing, so that later listing and writing have
        // somewhere to work.
        if (mParentDir != null && (!mParentDir.exists() || !mParentDir.isDirectory())) {
            mParentDir.mkdirs();
        }

        // 设置字体列表
        mRendererParser.setFontList(fontManager.getFontListFromCache());
        // 设置缓存目录
        mRendererParser.setCacheDirectory(context.getCacheDir());
        mRendererParser.setPlaceholderText(Consts.PlaceholderText);
    }

    /**
     * Same setup as the Context constructor, except that the caller passes the font list and cache
     * directory in place of FontManager's cache and the Context's cache directory.
     */
    public FileManager(File parent, List<FontInfo> fontList, File cacheDir) {
        mParentDir = parent;
        if (mParentDir != null && (!mParentDir.exists() || !mParentDir.isDirectory())) {
            mParentDir.mkdirs();
        }
        mRendererParser.setFontList(fontList);
        mRendererParser.setCacheDirectory(cacheDir);
        mRendererParser.setPlaceholderText(Consts.PlaceholderText);
    }

    // ファイルの個数を返す
    public int getFileCount(FileType type) {
        // Counts matching file names without parsing them, so this can be larger than
        // getAllFiles(type).size() when some files fail to load.
        List<File> fileList = loadFiles(type);
        return fileList.size();
    }

    // 已存储文件列表
    public List<FileInfo> getAllFiles(FileType type) {
        List<File> fileList = loadFiles(type);
        List<FileInfo> resultList = new ArrayList<FileInfo>();

        // Files that fail to parse are skipped, so the result may be shorter than the directory
        // listing and its positions need not match loadFiles indices.
        for (File file : fileList) {
            FileInfo fileInfo = getFile(file);
            if (fileInfo != null) {
                fileInfo.fileType = type;
                resultList.add(fileInfo);
            }
        }
        return resultList;
    }

    // 删除超过指定数量的旧文件
    private int removeOldFile(FileType type) {
        List<File> fileList = loadFiles(type);
        int resultCount = fileList.size();

        // Files come newest first, so indices from DENSITY_SAVE_COUNT upward are the oldest; with
        // 103 files the loop deletes indices 102, 101 and 100 and returns 100.
        if (resultCount > DENSITY_SAVE_COUNT) {
            for (int i = resultCount - 1; i >= DENSITY_SAVE_COUNT; i--) {
                File file = fileList.get(i);
                if (file.exists()) {
                    file.delete();
                }
                // Decremented whether or not the delete succeeds, so the result is the intended
                // count, not a recount of the directory.
                resultCount--;
            }
        }

        return resultCount;
    }

    // ファイルの内容を読み込む
    public FileInfo getFile(FileType type, int index) {
        List<File> fileList = loadFiles(type);
        // An index at or past the end yields null instead of throwing.
        if (fileList.size() <= index) {
            return null;
        } else {
            FileInfo fileInfo = getFile(fileList.get(index));
            if (fileInfo != null) {
                // Only this overload, getAllFiles and saveToFile set fileType, and
                // removeFile(FileInfo) needs it to rebuild the file name.
                fileInfo.fileType = type;
            }
            return fileInfo;
        }
    }

    // ファイルの内容を読み込む
    public FileInfo getFile(File file) {
        FileInfo fileInfo = null;

        try {
            // The stream is opened here, so needClose is true to have the stream overload close
            // it; a missing file raises FileNotFoundException, which is caught and gives null.
            fileInfo = getFile(new FileInputStream(file), true);
            if (fileInfo != null) {
                // The stream overload never sets filePath, so it is filled in here from the opened
                // file.
                fileInfo.filePath = file.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileInfo;
    }

    // ファイルストリームから情報を読み込む
    public FileInfo getFile(InputStream inputStream, boolean needClose) {
        FileInfo fileInfo = null;

        try {
            Object rootObject = PlistParser.parse(inputStream, true);
            // A root that is not a dictionary, or one that yields no renderers, is treated as no
            // label and gives null.
            if (!(rootObject instanceof Map<?, ?>)) {
                return null;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> rootMap = (Map<String, Object>) rootObject;

            List<TapeRenderer> rendererList = mRendererParser.parseMap(rootMap);
            if (rendererList == null || rendererList.size() == 0) {
                return null;
            }

            fileInfo = new FileInfo();
            fileInfo.rendererList = rendererList;
            fileInfo.date = RendererParser.getDate(rootMap);
            // Tape width comes from the first renderer, which the check above guarantees exists.
            fileInfo.tapeWidthMM = rendererList.get(0).getAreaBreadthMM();
            fileInfo.lengthMM = RendererParser.getLengthMM(rootMap);
            fileInfo.catalogCategory = RendererParser.getCatalogCategory(rootMap);
            fileInfo.catalogFileName = RendererParser.getCatalogFileName(rootMap);
            fileInfo.isPdfLabel = RendererParser.isPdfLabel(rootMap);
            fileInfo.isCSV = RendererParser.isCSV(rootMap);
            // Flag precedence: mix-length beats CSV and PDF, and CSV beats PDF; a plist marked
            // both CSV and PDF loads as CSV only, and one marked mix-length and CSV loads as
            // mix-length only.
            if (fileInfo.isCSV) {
                fileInfo.isPdfLabel = false;
            }
            fileInfo.isMixLength = RendererParser.isMixLength(rootMap);
            if (fileInfo.isMixLength) {
                fileInfo.isPdfLabel = false;
                fileInfo.isCSV = false;
            }

            if (needClose) {
                inputStream.close();
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileInfo;
    }

    // TapeInfoをファイルに保存
    public FileInfo saveToFile(FileType type, TapeInfo tapeInfo) {
        List<TapeRenderer> rendererList = tapeInfo.getRendererList();

        // A null type or a tape with no renderers saves nothing and returns null.
        if (type != null && rendererList != null && rendererList.size() != 0) {
            FileInfo resultFileInfo = null;

            Map<String, Object> rootMap = mRendererParser.createMap(tapeInfo);
            // The file name is built from the date that createMap put into the map, so a map
            // without a date cannot be saved.
            Date date = RendererParser.getDate(rootMap);
            if (date == null) {
                return null;
            }

            String fileName = getFileName(type, date);
            String filePath = mParentDir.getAbsolutePath() + "/" + fileName;

            // A failed write returns null and skips pruning; only a successful write triggers
            // removal of this type's oldest files.
            if (PlistWriter.writeObject(rootMap, filePath)) {
                resultFileInfo = new FileInfo();

                resultFileInfo.fileType = type;
                // Copied into a new list so later changes to the tape's list do not alter this
                // result; the renderers themselves are shared.
                resultFileInfo.rendererList = new ArrayList<TapeRenderer>(rendererList);
                resultFileInfo.date = date;
                resultFileInfo.lengthMM = rendererList.get(0).getAreaLengthMM();
                resultFileInfo.tapeWidthMM = rendererList.get(0).getAreaBreadthMM();
                resultFileInfo.filePath = filePath;
                resultFileInfo.catalogCategory = tapeInfo.getCatalogCategory();
                resultFileInfo.catalogFileName = tapeInfo.getCatalogFileName();
                resultFileInfo.isMixLength = tapeInfo.isMixLength();
                resultFileInfo.isCSV = tapeInfo.isCSV();
                resultFileInfo.isPdfLabel = tapeInfo.isPdfLabel();

                // 削除可能な古いファイルは削除しておく
                removeOldFile(type);
            }

            return resultFileInfo;
        } else {
            return null;
        }
    }

    // 为邮件发送保存TapeInfo至文件
    public FileInfo saveToFileMail(FileType type, TapeInfo tapeInfo) {
        // Goes through the normal save first, so the file also joins the type's list and counts
        // toward pruning before the mail copy is made.
        FileInfo fileInfo = saveToFile(type, tapeInfo);
        if (fileInfo == null) {
            return null;
        }
        Date date = fileInfo.date;
        String srcPath = fileInfo.filePath;
        // The mail name omits _Print and formats the date in the device's default time zone, so it
        // can differ from the stored name for the same date.
        String mailFileName = getMailFileName(type, date);
        String dirPath = mParentDir.getAbsolutePath();
        String dstSubPath = "/sendmail/";
        //检查目录
        File dstDir = new File(dirPath + dstSubPath);
        if (!dstDir.exists() || !dstDir.isDirectory()) {
            dstDir.mkdirs();
        }
        //删除目录中所有文件
        File[] files = dstDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        String dstPath = dirPath + dstSubPath + mailFileName;
        File dstFile = new File(dstPath);
        File srcFile = new File(srcPath);
        Utils.copyFile(srcFile, dstFile);
        // The returned FileInfo points at the copy, while removeFile(FileInfo) still rebuilds the
        // original path in the parent directory from type and date.
        fileInfo.filePath = dstPath;
        return fileInfo;
    }


    private String getFileName(FileType type, Date date) {
        // Locale.US keeps the digits ASCII, and UTC makes the name independent of the device time
        // zone, so removeFile(FileInfo) can rebuild it from the date alone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(formatter.format(date));
        // Any type other than History, null included, gets the plain Document form: 14 digits then
        // .le2, versus 14 digits then _Print.le2.
        if (type == FileType.History) {
            stringBuilder.append("_Print");
        }
        stringBuilder.append(".le2");

        return stringBuilder.toString();
    }

    private String getMailFileName(FileType type, Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(formatter.format(date));
        stringBuilder.append(".le2");

        return stringBuilder.toString();
    }

    //  全ファイルリストを読み込む
    private List<File> loadFiles(FileType type) {
        List<File> fileList = new ArrayList<File>();
        File parentDir = mParentDir;

        for (File file : parentDir.listFiles()) {
            String fileName = file.getName();
            if (!TextUtils.isEmpty(fileName)) {
                if (type == FileType.History) {
                    // History takes names ending in _Print.le2 and Document takes every other
                    // .le2, so the two sets never overlap.
                    if (fileName.endsWith("_Print.le2")) {
                        fileList.add(file);
                    }
                } else if (type == FileType.Document) {
                    if (!fileName.endsWith("_Print.le2") && fileName.endsWith(".le2")) {
                        fileList.add(file);
                    }
                }
            }
        }

        // 时间倒序排列
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Descending by name; because names start with a fixed-width timestamp, this puts
                // the newest first, which removeOldFile relies on to delete the oldest.
                return rhs.getName().compareTo(lhs.getName());
            }
        });

        return fileList;
    }

    public void removeFile(FileInfo currentFileInfo) {
        // Rebuilds the path from fileType and date instead of using filePath, so a FileInfo whose
        // fileType was never set is treated as having a Document name.
        String fileName = getFileName(currentFileInfo.fileType, currentFileInfo.date);
        String filePath = mParentDir.getAbsolutePath() + "/" + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    public void removeFile(FileType type, int position) {
        List<File> fileList = loadFiles(type);
        // position indexes the newest-first loadFiles order, which includes files that getAllFiles
        // dropped for failing to parse; out-of-range positions are ignored.
        if (fileList.size() > position) {
            File file = fileList.get(position);
            if (file.exists()) {
                file.delete();
            }
        }
    }

}
