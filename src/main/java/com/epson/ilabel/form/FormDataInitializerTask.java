/*
 * Prepares the on-device form data for one form category and builds the in-memory indexes the
 * activity needs. A run, started by execute on a fresh single-thread executor, first checks the
 * language stored in shared preferences; if it has changed, it wipes the category folder, resets
 * the download flag and copies the plists and form files out of assets. It then parses the
 * category plist and Timestamp.plist, pairs their entries by position into one FormInfoManager per
 * category, creates any missing thumbnails, and builds a lowercase keyword index over all forms.
 * The results go to MainActivity.EndFormCategory and then to the registered weak callbacks, all on
 * the worker thread. The public static methods let other code rebuild the same managers and
 * keyword lists from local files.
 */
package com.epson.ilabel.form;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.epson.ilabel.MainActivity;
import com.epson.ilabel.common.FileBitmapInfo;
import com.epson.ilabel.common.FileBitmapInfoList;
import com.epson.ilabel.common.FormInfo;
import com.epson.ilabel.common.FormInfoManager;
import com.epson.ilabel.common.PlistParser;
import com.epson.ilabel.common.Utils;
import com.epson.ilabel.font.FontManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * フォームデータ初期化・情報キャッシュ作成タスク
 */
public class FormDataInitializerTask implements Runnable {

    // フォームカテゴリ名（assetsフォルダ名とフォーム選択リスト作成用）
    private String mFormType;
    // フォームキャッシュ情報リスト
    private List<FormInfoManager> mFormInfoManager;
    // フォーム選択リスト作成用
    private List<Map<String, Object>> mFormPathList;
    // キーワードファイル
    private List<FileBitmapInfoList> listKeyword;
    // 呼び出し元アクティビティ参照
    private MainActivity mActivityRef;

    // コールバックセット
    private Set<WeakReference<Callback>> mCallbackRefs = new HashSet<WeakReference<Callback>>();

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread no matter
     * which thread run() executes on.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set in onPreExecute and onPostExecute; only the timestamps are recorded, and nothing in this
     * class reads them.
     */
    private long currentTimeStartMillis;
    private long currentTimeEndMillis;

    /**
     * Holds the doInBackground result so the posted Runnable can hand it to onPostExecute;
     * doInBackground always returns null, so the value passed on is always null.
     */
    private JSONObject result;

    /**
     * コンストラクタ
     * @param activity
     * @param formType
     */
    public FormDataInitializerTask(MainActivity activity, String formType) {
        // The activity is held strongly until doInBackground clears it at the end of a run.
        mActivityRef = activity;
        mFormType = formType;
        // Both lists stay null until catalogImageFileProc fills them during the background run.
        mFormInfoManager = null;
        listKeyword = null;
    }

    /**
     * フォームの言語を保存するための設定キー
     */
    private String localFilesLanguageKey() {
        // Each form category gets its own preference key; for example, formType "X" gives
        // "XLocalFilesLanguage", so categories track their languages independently.
        return mFormType + PrefKey_LocalFilesLanguage;
    }

    @Override
    public void run() {
        // run() performs the whole task on the calling thread: start time, background work, then
        // onPostExecute posted to the main thread.
        onPreExecute();
        // Blocking call; all file copying, plist parsing and thumbnail creation happen here before
        // anything is posted.
        result = doInBackground();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // run on main thread
                onPostExecute(result);
            }
        });
    }

    /**
     * Entry point for asynchronous use: the task runs on a new worker thread instead of the
     * caller's thread.
     */
    public void execute() {
        this.onPreExecute();

        // A new executor is created for each execute call; shutdown right after submit lets the
        // submitted run finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(this);
        executor.shutdown();
    }

    void onPreExecute() {
        currentTimeStartMillis = System.currentTimeMillis();
    }

    /**
     * Runs on whichever thread called run(); the priority change below affects that thread.
     */
    @SuppressWarnings("unchecked")
    JSONObject doInBackground() {
        // Lowers the priority of the current thread so the file and image work yields to UI work.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Returns mActivityRef itself; the null check ends the work early once that field has been
        // cleared by an earlier run.
        MainActivity activity = new WeakReference<MainActivity>(mActivityRef).get();
        if (activity == null) {
            return null;
        }

        // Fonts are loaded before any form is parsed, since thumbnail rendering later in the run
        // may need them.
        FontManager.loadFontList(activity);

        // The stored language is compared against this value to decide whether the local copies
        // must be rebuilt.
        final String language = FormUtility.getCorrectedLanguageName();

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity);
        // The language the local files were last copied for, under the per-category key.
        String localLang = prefs.getString(localFilesLanguageKey(), "");
        // Runs only when the stored language differs from the current one; otherwise the existing
        // local files are reused as they are.
        if (!TextUtils.equals(language, localLang)) {
            // ローカルファイルの言語を変更する

            String formPath = FormUtility.getFormPath(activity, mFormType);

            // 古い言語の情報をファイルから削除
            File folder = new File(formPath);
            // Removes everything under the category folder so forms from the old language cannot
            // mix with the new ones.
            Utils.deleteAllFiles(folder);

            // ダウンロード完了フラグをリセットしておく
            FormDataDownloader.resetDownloadCompleteFlag(activity, mFormType);

            // The copy must finish before the new language is saved; saving first would leave a
            // half-filled folder marked as current.
            copyFilesFromAssets(language);
            // apply() writes the preference asynchronously; the in-memory value updates at once.
            prefs.edit().putString(localFilesLanguageKey(), language).apply();
        }

        // 【キャッシュ情報作成】
        catalogImageFileProc();
        // キャッシュ情報作成終了
        activity.EndFormCategory(mFormType, mFormInfoManager, mFormPathList, listKeyword);

        // コールバックを呼び出す
        for (WeakReference<Callback> callbackRef : mCallbackRefs) {
            // Callbacks held only weakly may already have been collected; those are skipped.
            Callback callback = callbackRef.get();
            if (callback != null) {
                // Called on the worker thread, after EndFormCategory has received the data.
                callback.onCompleteFormDataInitialize(mFormType);
            }
        }

        // 不要になったデータをクリア
        mFormType = null;
        // Releases the lists and the activity once they have been handed over, so the task object
        // no longer keeps them alive.
        mFormInfoManager = null;
        mFormPathList = null;
        listKeyword = null;
        // With this cleared, every later WeakReference lookup in this object yields null, and the
        // helper methods return early.
        mActivityRef = null;

        // No result is produced; the useful output has already been delivered through
        // EndFormCategory and the callbacks.
        return null;
    }

    /**
     * Only records the end time; the result argument is not used.
     */
    void onPostExecute(JSONObject result) {
        currentTimeEndMillis = System.currentTimeMillis();
    }

    /**
     * assets 内のローカルファイルを 作業フォルダ にコピーする
     */
    private void copyFilesFromAssets(String language) {
        // Returns early once the activity reference has been cleared.
        MainActivity activity = new WeakReference<MainActivity>(mActivityRef).get();
        if (activity == null) {
            return;
        }

        // The assets are laid out as <formType>/<language> for the plists and
        // <formType>/<language>/Files for the form files.
        String dataCategoryName = mFormType;
        // フォームの plist があるフォルダ（Filesフォルダのひとつ上）
        String categoryPath = dataCategoryName + "/" + language;
        // フォーム画像があるフォルダ
        String assetsFormFilePath = categoryPath + "/Files";

        // フォーム画像ファイルを置く作業フォルダのパス
        String localBasePath = FormUtility.getFormFilePath(activity, dataCategoryName);

        // Makes sure the local form-file folder exists before it is cleared and filled.
        File checkDirFiles = new File(localBasePath);
        if (!checkDirFiles.exists()) {
            // ない場合はつくる
            checkDirFiles.mkdirs();
        }

        // plistファイルが置かれるディレクトリ
        String formPath = FormUtility.getFormPath(activity, dataCategoryName);

        // フォーム画像ファイルコピー先のパス
        String formDataPath = FormUtility.getFormFilePath(activity, dataCategoryName);

        // Both the form files and the thumbnail folder are emptied, so thumbnails made for the
        // previous language are rebuilt rather than reused.
        FormUtility.clearFolder(formDataPath);
        FormUtility.clearFolder(FormUtility.getFormImagePath(activity, dataCategoryName));

        // plistファイルコピー
        FormUtility.fromAssetToFolder(activity, categoryPath, formPath);
        // フォーム画像ファイルコピー
        FormUtility.fromAssetToFolder(activity, assetsFormFilePath, formDataPath);
    }

    /**
     * フォームタイプ（文具カテゴリ、テプラリスト、など）指定でローカルのフォーム情報をロードする
     * @param type フォームタイプ
     * @return ファイルマネージャ
     */
    public static List<FormInfoManager> loadLocalFileManagers(Context context, String type) {
        // Static counterpart of catalogImageFileProc that reads only local files: it neither
        // copies assets nor uses this task's fields.
        String dataPath = FormUtility.getFormPath(context, type);

        String dataCategoryName = type;

        // The category list is read from "<type>Category.plist" inside the form folder.
        String categoryPath = dataPath + "/" + dataCategoryName + "Category.plist";
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> categoryInfoList = (List<Map<String, Object>>) PlistParser.parse(categoryPath);

        // 返す情報
        List<FormInfoManager> listManager = new ArrayList<FormInfoManager>();

        // Entries in Timestamp.plist are matched to category entries by position: the i-th
        // timestamp entry gives the "Content" list for the i-th category.
        List<Map<String, Object>> timestampPathList = (List<Map<String, Object>>) PlistParser.parse(FormUtility.getFormPath(context, type) + "/Timestamp.plist");
        // When Timestamp.plist can't be parsed, no managers are built and an empty list is
        // returned.
        if (timestampPathList != null) {
            int i = 0;
            for (Map<String, Object> categoryInfo : categoryInfoList) {
                Map<String, Object> timestampPathDic = timestampPathList.get(i);
                List<Map<String, String>> contentList = (List<Map<String, String>>) timestampPathDic.get("Content");

                FormInfoManager formInfoManager = createFormInfoManager(context, categoryInfo, type, contentList);
                // A null manager, returned only when context is null, is left out of the result.
                if (formInfoManager != null) {
                    listManager.add(formInfoManager);
                }
                i++;
            }
        }

        return listManager;
    }

    /**
     * カタログキャッシュ情報ディレクトリから情報を読み込んで必要な画像を作成する
     */
    private boolean catalogImageFileProc() {
        // Returns false once the activity reference has been cleared; the lists then keep their
        // earlier values.
        MainActivity activity = new WeakReference<MainActivity>(mActivityRef).get();
        if (activity == null) {
            return false;
        }

        // The thumbnail folder must exist before createFormInfoManager runs, because missing
        // thumbnails are written there.
        createBitmapFilesDir();

        // The parsed category plist becomes both the table data for form selection and the list
        // driven by the loop below.
        setFormPathList(getFormPathList());

        // フォーム情報管理リストのクリア
        clearFormInfoManager();

        // Gathers the FormInfo of every category so one keyword index can span all of them.
        List<FormInfo> listAllCagtegryFormInfo = new ArrayList<FormInfo>();

        List<Map<String, Object>> timestampPathList = (List<Map<String, Object>>) PlistParser.parse(FormUtility.getFormPath(activity, mFormType) + "/Timestamp.plist");
        // Returning here leaves mFormInfoManager as an empty list and listKeyword unset, and
        // doInBackground still passes them to EndFormCategory.
        if (timestampPathList == null) {
            return false;
        }
        int i = 0;

        // カテゴリリスト（フォルダ別のファイルリスト）を辞書リストから取り出す
        for (Map<String, Object> categoryInfo : mFormPathList) {
            // Timestamp entries are paired with category entries by index, as in
            // loadLocalFileManagers.
            Object value = timestampPathList.get(i);
            if (!(value instanceof Map)) {
                // Entries that are not dictionaries are skipped, but the index still advances so
                // later categories stay paired with their own timestamp entries.
                i++;
                continue;
            }
            Map<String, Object> timestampPathDic = (Map<String, Object>) value;
            List<Map<String, String>> contentList = (List<Map<String, String>>) timestampPathDic.get("Content");
            FormInfoManager formInfoManager = getFormInfoManager(categoryInfo, contentList);

            // Collected before the extra sort; the keyword map below does not depend on the order
            // of this list.
            listAllCagtegryFormInfo.addAll(formInfoManager.getFormInfoList());

            // ソートする
            formInfoManager.sortData();

            addFormInfoManager(formInfoManager);

            i++;
        }

        // キーワードマップ作成
        List<FileBitmapInfoList> listKeyword = createMapKeyword(listAllCagtegryFormInfo);
        // Stored in the field so doInBackground can pass it to EndFormCategory.
        this.listKeyword = listKeyword;

        return true;
    }

    /**
     * サムネイル画像を保存するフォルダを作成する
     * @return フォルダのパス
     */
    private String createBitmapFilesDir() {
        // Returns "" when the activity reference has been cleared, without creating anything.
        MainActivity activity = new WeakReference<MainActivity>(mActivityRef).get();
        if(activity == null){
            return "";
        }

        // 画像などを一時保存するフォルダ
        String folderBitmap = FormUtility.getFormImagePath(activity, mFormType);

        // まず無ければつくる
        File checkDirBitmap = new File(folderBitmap);
        // Also covers a path that exists as a plain file; mkdirs is called either way and its
        // result is not checked.
        if (!checkDirBitmap.exists() || !checkDirBitmap.isDirectory()) {
            // ない場合はつくる
            checkDirBitmap.mkdirs();
        }
        return folderBitmap;
    }

    private List<Map<String, Object>> getFormPathList() {
        // Wraps the static version with this task's activity and category.
        return getFormDataPathList(new WeakReference<MainActivity>(mActivityRef).get(), mFormType);
    }

    public static List<Map<String, Object>> getFormDataPathList(Context context, String name) {
        List<Map<String, Object>> categoryPathList = new ArrayList<Map<String, Object>>();
        // A null context yields an empty list rather than null.
        if (context == null) {
            return categoryPathList;
        }

        try {
            PlistParser pr = new PlistParser();

            // Resolves to "<form folder>/<name>Category.plist", the same file
            // loadLocalFileManagers reads.
            String categoryPath = FormUtility.getFormPath(context, name) + "/" + name + "Category";

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> pathList = (List<Map<String, Object>>) PlistParser.parse(categoryPath + ".plist");
            // The parsed list replaces the empty default; any exception during parsing leaves the
            // empty list in place.
            categoryPathList = pathList;
        } catch (Exception e) {
        }

        return categoryPathList;
    }

    private String getBitmapFilePath(String localFilePath) {
        // Instance shortcut using this task's activity and category.
        return getBitmapFilePath(new WeakReference<Context>(mActivityRef).get(), mFormType, localFilePath);
    }

    /**
     * ローカルフォーム画像ファイルパスからサムネイル画像ファイルパスを作成する
     *
     * @param context
     * @param name
     * @param localFilePath  ファイルパス
     * @return
     */
    public static String getBitmapFilePath(Context context, String name, String localFilePath) {
        File file = new File(localFilePath);
        String newfileName;
        String filename = file.getName();
        String[] separated = filename.split(".", 0);
        if (separated == null || separated.length < 1) {
            newfileName = filename;
        } else {
            newfileName = separated[0];
        }

        // Thumbnails always go into the category's image folder with a .jpg extension, whatever
        // the form file's own extension is.
        return FormUtility.getFormImagePath(context, name) + "/" + newfileName + ".jpg";
    }

    /**
     * Bitmap を ファイルに保存
     *
     * @param filePath 保存先ファイルパス
     * @param bitmap 保存するBitmap
     * @return
     */
    public static boolean fileSaveBitmap(String filePath, Bitmap bitmap){
        // Becomes true only in the finally block, once the stream has been opened and closed
        // without error.
        boolean result = false;
        FileOutputStream outputStream = null;
        try {
            File file = new File(filePath);
            outputStream = new FileOutputStream(file);
            // JPEG at quality 100; the boolean returned by compress is not checked.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The finally block still runs, but with no open stream there is nothing to close, so
            // false is returned.
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                    // Reached after a successful open and write, or after an IOException has been
                    // caught.
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private FormInfoManager getFormInfoManager(Map<String, Object> imagePathDic, List<Map<String, String>> contentList) {
        // Instance shortcut; the lookup yields null once the activity reference has been cleared.
        return createFormInfoManager(new WeakReference<MainActivity>(mActivityRef).get(),imagePathDic, mFormType, contentList);
    }

    /**
     * ファイル名をもとにフォルダ格納情報を作成する
     *
     * @param context
     * @param categoryPathInfoDic ファイルパス辞書
     * @param name 文具、素材等のカテゴリ名
     * @param contentList timestampリスト
     * @return
     */
    public static FormInfoManager createFormInfoManager(Context context, Map<String, Object> categoryPathInfoDic, String name, List<Map<String, String>> contentList) {

        // FormInfoManagerを作成して返す
        if (context == null) {
            // Null context gives null; callers using this result must handle that case.
            return null;
        }

        // "ID" is the category identifier that getCategoryPosition looks for inside each form file
        // name.
        String catagory = categoryPathInfoDic.get("ID").toString();
        String categoryName = categoryPathInfoDic.get("Category").toString();
        // "." で区切られている場合は2番目の要素をカテゴリ名とする
        String[] separated = categoryName.split("\\.", 0);
        if (separated.length >= 2) {
            // For example, "A.B" becomes "B"; a name with no dot is kept as it is.
            categoryName = separated[1];
        }

        String folder = FormUtility.getFormFilePath(context, name);
        File localPathFolder = new File(folder);

        // Every file in the category's local form-file folder is treated as a candidate form;
        // files whose names don't match the expected pattern are dropped later.
        String tempArray[] = localPathFolder.list();

        Map<String, Map<String, String>> contentMap = new HashMap<String, Map<String, String>>();
        if (contentList != null) {
            // Builds a lookup from a form's base name to its timestamp entry, accepting either
            // "name" or "Name" as the key field; a later entry with the same name replaces an
            // earlier one.
            for (Object c : contentList) {
                if (!(c instanceof Map)) {
                    continue;
                }
                Map<String, Object> oneDic = (Map<String, Object>) c;
                String key;
                if (oneDic.get("name") != null) {
                    key = (String) oneDic.get("name");
                } else {
                    key = (String) oneDic.get("Name");
                }
                contentMap.put(key, (Map<String, String>) c);
            }
        }

        FormInfoManager imageInfo = new FormInfoManager(context);
        // Timestampの情報を作って返却
        try{
            FormInfo imageInfoTemp=null;
            for (int i = 0; i < tempArray.length; i++) {
                // Looked up by file name without its extension, so "f.plist" matches a content
                // entry named "f".
                Map<String, String> aInfo = contentMap.get(removeFileExtension(tempArray[i]));
                String fdate = null;
                String ftime = null;
                // Stays "" when no timestamp entry exists; a matching entry without "original"
                // sets it to null, and createFormInfo then falls back to the file name.
                String original = "";
                if (aInfo != null) {
                    fdate = aInfo.get("fdate");
                    ftime = aInfo.get("ftime");
                    original = aInfo.get("original");
                }
                imageInfoTemp = createFormInfo(context, name, tempArray[i], catagory, fdate, ftime, categoryName, original);
                if (imageInfoTemp != null) {
                    // Files rejected by createFormInfo, such as ones whose names lack the expected
                    // parts or category, are left out.
                    imageInfo.addFormInfo(imageInfoTemp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sorted here as well as by catalogImageFileProc, so callers of the static path also get
        // sorted data.
        imageInfo.sortData();

        return imageInfo;
    }

    /**
     * ファイル名と日時情報をもとにフォルダ格納情報を作成
     *
     * @param context
     * @param name 文具、素材等のカテゴリ名
     * @param fileName
     * @param catagory
     * @param fdate
     * @param ftime
     * @param categoryName
     * @param original
     * @return
     */
    public static FormInfo createFormInfo(Context context, String name, String fileName, String catagory, String fdate, String ftime, String categoryName, String original) {
        // Null context yields null, which createFormInfoManager treats as "skip this file".
        if (context == null) {
            return null;
        }

        String folder = FormUtility.getFormFilePath(context, name);
        String localFilePath = folder + "/" + fileName;

        // Parses the file name for category and order; a null result means the file doesn't belong
        // to this category.
        FormInfo info = createFormInfo(new File(localFilePath), catagory);
        if (info == null) {
            return null;
        }

        info.fdate = fdate;
        info.ftime = ftime;
        // A display name from the timestamp "original" field wins over the file name when present.
        info.fileName = (original != null ? original : fileName);
        // Qualifies the category with the form type, e.g. name "T" and categoryName "C" give
        // "T.C"; keyword deduplication compares this value.
        info.categoryName = name + "." + categoryName;

        // keyword を準備
        Map<String, Object> rendererDic = info.loadRendererPlist();
        // The renderer plist is loaded once and shared by keyword preparation and thumbnail
        // creation below.
        info.prepareKeyword(rendererDic);

        String bitmapFilePath = getBitmapFilePath(context, name, localFilePath);

        File imageFile = new File(bitmapFilePath);
        // An existing thumbnail file is reused as is; only missing thumbnails are rendered, so a
        // rerun only renders what is absent.
        if(imageFile.exists() && imageFile.isFile()){
            // サムネイル画像ファイルを指定する
            info.bitmapFilePath = bitmapFilePath;
        } else {
            // サムネイル画像ファイルを作成する
            info.prepareThumbnailImage(bitmapFilePath, rendererDic);
        }
        return info;
    }

    private static FormInfo createFormInfo(File file, String catagory) {

        // Extension removed first so the order field parses as a number, e.g. "a_b_X-Y_3-7.plist"
        // becomes "a_b_X-Y_3-7".
        String fileName = removeFileExtension(file.getName());

        if (fileName == null) {
            return null;
        }

        // まずは　_ で分解
        String[] separated = fileName.split("_");

        // Needs at least four "_" parts; the third lists category IDs and the fourth the matching
        // order numbers.
        if (separated.length > 3) {
            return createFormInfo(file, catagory, separated[2], separated[3]);
        }

        return null;
    }

    /**
     * ファイル拡張子を削除
     * @param filename
     * @return
     */
    public static String removeFileExtension(String filename) {
        // Uses the last dot, so "a.b.c" becomes "a.b".
        int index = filename.lastIndexOf(".");
        // A name whose only dot is at position 0, such as ".x", is kept whole rather than reduced
        // to "".
        if (index != -1 && index != 0) {
            // 拡張子削除
            filename = filename.substring(0, index);
        }
        return filename;
    }

    private static FormInfo createFormInfo(File file, String catagory, String categoryS, String orderS) {

        // - で分解
        String[] separated = categoryS.split("-");
        // Orders line up with categories by position: "X-Y" with "3-7" means order 3 in category X
        // and 7 in category Y.
        String[] orderSeparated = orderS.split("-");

        if (separated.length <= 0) {
            return null;
        }

        // カテゴリと一致するもの
        int orderNumPosition = getCategoryPosition(catagory, separated);
        String order = null;
        if (0 <= orderNumPosition) {
            int positionnum = orderNumPosition;
            order = orderSeparated[positionnum];
        } else {
            // ない場合はnull
            return null;
        }

        FormInfo f = new FormInfo();
        try {
            // A non-numeric order is logged and f.order keeps whatever value FormInfo starts with,
            // but the form is still returned.
            f.order = Integer.valueOf(order);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // The path of the local form file, later copied into keyword entries as filePath.
        f.localFilePath = file.getPath();

        return f;
    }

    /**
     * ファイル名からカテゴリ名を判定
     * @param nowCatagory
     * @param separated
     * @return
     */
    private static int getCategoryPosition(String nowCatagory, String[] separated) {
        // -1 means the category does not appear in the name's list.
        int returnNum = -1;
        for (int i = 0; i < separated.length; i++) {
            if (separated[i] == null) {
                continue;
            }
            // Exact, case-sensitive match; the first matching position wins when an ID appears
            // more than once.
            if (nowCatagory.equals(separated[i])) {
                returnNum = i;
                break;
            }
        }
        return returnNum;
    }


    /**
     * フォーム情報をクリア
     */
    private void clearFormInfoManager(){
        // A fresh list, not a clear of the old one, so a list already passed to the activity is
        // left untouched.
        mFormInfoManager = new ArrayList<FormInfoManager>();
    }

    /**
     * フォーム情報を追加
     *
     * @param manager フォーム情報
     */
    private void addFormInfoManager(FormInfoManager manager) {
        mFormInfoManager.add(manager);
    }

    /**
     * フォームタイプリスト（フォーム選択画面テーブルデータ）を設定
     * @param list フォームタイプリスト
     */
    private void setFormPathList(List<Map<String, Object>> list) {
        mFormPathList = list;
    }

    /**
     * フォームデータからの単語リスト作成
     * @param managers フォームマネージャ
     * @return
     */
    public static List<FileBitmapInfoList> createMapKeywordFromManagers(List<FormInfoManager> managers) {
        // Flattens all managers so one keyword index covers every category, as
        // catalogImageFileProc does.
        List<FormInfo> listAllCategoryFormInfo = new ArrayList<FormInfo>();
        for (FormInfoManager manager : managers) {
            listAllCategoryFormInfo.addAll(manager.getFormInfoList());
        }

        // キーワードマップ作成
        return createMapKeyword(listAllCategoryFormInfo);
    }

    @SuppressWarnings("unchecked")
    public static List<FileBitmapInfoList> createMapKeyword(List<FormInfo> listFormInfo) {
        Map<String, List<FileBitmapInfo>> tempMapCash = new HashMap<String, List<FileBitmapInfo>>();
        for (FormInfo i : listFormInfo) {
            // Forms without keywords contribute nothing to the index.
            if (i.keyword == null) {
                continue;
            }
            for (String keywordString : (List<String>) (List) i.keyword) {
                // Keys are lowercased, so "Tape" and "tape" share one entry.
                keywordString = keywordString.toLowerCase();

                // The first form seen for a keyword starts its list; later forms are appended only
                // if new.
                List<FileBitmapInfo> temp = tempMapCash.get(keywordString);

                if (temp == null) {
                    temp = new ArrayList<FileBitmapInfo>();
                    FileBitmapInfo info = new FileBitmapInfo();
                    info.filePath = i.localFilePath;
                    info.bitmapFilePath = i.bitmapFilePath;
                    info.categoryName = i.categoryName;
                    info.fileName = i.fileName;
                    temp.add(info);
                    tempMapCash.put(keywordString, temp);
                } else {
                    boolean isHit = false;
                    for (FileBitmapInfo temp2 : temp) {
                        // A form counts as already listed when both display name and qualified
                        // category match, so the same name in two categories gives two entries.
                        if (TextUtils.equals(i.fileName, temp2.fileName)
                                && TextUtils.equals(i.categoryName, temp2.categoryName)) {
                            isHit = true;
                            break;
                        }
                    }
                    if (!isHit) {
                        FileBitmapInfo info = new FileBitmapInfo();
                        info.filePath = i.localFilePath;
                        info.bitmapFilePath = i.bitmapFilePath;
                        info.categoryName = i.categoryName;
                        info.fileName = i.fileName;
                        temp.add(info);
                        tempMapCash.put(keywordString, temp);
                    }
                }
            }
        }

        List<FileBitmapInfoList> resultList = new ArrayList<FileBitmapInfoList>();
        // One FileBitmapInfoList per distinct lowercase keyword; HashMap iteration means the
        // result's order is not defined.
        for (String key : tempMapCash.keySet()) {

            List<FileBitmapInfo> eachList = tempMapCash.get(key);

            FileBitmapInfoList oneInfoList = new FileBitmapInfoList();
            oneInfoList.key = key;
            oneInfoList.fileBitmapInformation = eachList;
            resultList.add(oneInfoList);
        }
        return resultList;
    }

    /**
     * Notified once per completed run with the category it loaded; invoked from the thread running
     * doInBackground.
     */
    public interface Callback {
        void onCompleteFormDataInitialize(String formType);
    }
    public void addCallback(Callback callback) {
        // Stored weakly, so callers must keep their own reference for the callback to be called.
        mCallbackRefs.add(new WeakReference<Callback>(callback));
    }
    public void removeCallback(Callback callback) {
        WeakReference<Callback> match = null;
        for (WeakReference<Callback> callbackRef : mCallbackRefs) {
            // Compared by identity; if several references point to the same callback, the last one
            // found is removed.
            if (callbackRef.get() == callback) {
                match = callbackRef;
            }
        }
        if (match != null) {
            mCallbackRefs.remove(match);
        }
    }

    /**
     * Suffix appended to the form type to build the per-category language preference key.
     */
    public static final String PrefKey_LocalFilesLanguage = "LocalFilesLanguage";
}
