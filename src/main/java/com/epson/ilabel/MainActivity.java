/*
 * Hosts the app's screens in one container and keeps, for each form level ("Catalog" and
 * "Layout"), the category, path and keyword lists that screens read by position. On create it
 * shows the splash screen and starts a FormDataInitializerTask for each level. When
 * EndFormCategory is called with a level's results, the level is marked ready and that level's
 * download task is started on the main thread. The download callbacks then replace the stored
 * lists. The download tasks and the AppLWPrint instance sit in static fields shared by all
 * activity instances, counted by sharedPrintRetainCount and released when that count returns to
 * zero.
 */
package com.epson.ilabel;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.epson.ilabel.common.Consts;
import com.epson.ilabel.common.FileBitmapInfo;
import com.epson.ilabel.common.FileBitmapInfoList;
import com.epson.ilabel.common.FormInfoManager;
import com.epson.ilabel.common.Utils;
import com.epson.ilabel.common.status.AppLWPrint;
import com.epson.ilabel.common.status.PrinterStatusObserverAgent;
import com.epson.ilabel.form.FormDataDownloadTask;
import com.epson.ilabel.form.FormDataDownloader;
import com.epson.ilabel.form.FormDataInitializerTask;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements FormDataDownloader.Callback {
    /**
     * Shared by every MainActivity instance; created lazily in onCreate and set back to null in
     * onDestroy once sharedPrintRetainCount drops to zero.
     */
    static FormDataDownloadTask sharedCatalogDownloadTask;
    static FormDataDownloadTask sharedLayoutDownloadTask;
    static volatile AppLWPrint sharedLWPrint;
    /**
     * Number of instances created but not yet destroyed: onCreate adds one and onDestroy takes one
     * away. Example: two creates followed by one destroy leaves 1, so the shared tasks survive.
     */
    static int sharedPrintRetainCount;

    /**
     * Maps a level name to its shared task; any other string, null included, gives null, and so
     * does either level after the last instance is destroyed.
     */
    public static FormDataDownloadTask sharedFormDataDownloadTask(String level) {
        if (TextUtils.equals("Catalog", level)) {
            return sharedCatalogDownloadTask;
        }
        else if (TextUtils.equals("Layout", level)) {
            return sharedLayoutDownloadTask;
        }

        return null;
    }

    public static AppLWPrint sharedLWPrint() {
        return sharedLWPrint;
    }

    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STRAGE = 17;
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 18;
    /**
     * Per-level state held in mFormInfoTable. endCategoryTaskFlg becomes true only in
     * EndFormCategory; the three lists are replaced as whole objects, never merged, and are read
     * by position by the accessors below.
     */
    private class FormInfo {

        FormDataInitializerTask dataInitializerTask = null;
        boolean endCategoryTaskFlg = false;
        private List<FormInfoManager> formInfoManagers = null;
        private List<FileBitmapInfoList> listKeyword = null;
        private List<Map<String, Object>> formPathList;
        FormDataDownloadTask downloadTask = null;
    }
    protected enum DuplicationType {
        NORMAL,
        QRCODE,
        SYMBOL,
        PHOTO,
        MENU_FRAGMENT,
        TOOL_BAR,
        SELECT_PRINTER,
    }

    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts at -1 and is only stored and returned by setStartDisplayFlg and getStartDisplayFlg.
     */
    int mStartDisplayFlg = -1;
    /**
     * Holds exactly the keys "Catalog" and "Layout" from onCreate until onDestroy clears it;
     * lookups with any other key, or after the clear, take the null branches below.
     */
    Map<String, FormInfo> mFormInfoTable;
    /**
     * Last intent passed to onNewIntent, kept so onRequestPermissionsResult can replay it.
     */
    private Intent mIntent;
    private PrinterStatusObserverAgent mPrinterStatusAgent;

    private boolean mSuppressesTouchEvent;
    private View mOverlayView;
    public static final String PrefKey_ConnotationKey = "LocalConnotationContents";

    public MainActivity() {
        mFormInfoTable = new HashMap<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 保存フラグを false に
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        // commit() writes synchronously, unlike apply(), so the reset is stored before this method
        // goes on.
        editor.putBoolean("SavingFlag", false).commit();

        View view = findViewById(R.id.view_overlay);
        // The overlay starts hidden; suppressTouchEventTransiently shows it for a limited time.
        view.setVisibility(View.GONE);
        mOverlayView = view;

        // 初期テキストをリソースより取得
        Consts.PlaceholderText = getString(R.string.Initial_Text);

        if (sharedCatalogDownloadTask == null) {
            sharedCatalogDownloadTask = new FormDataDownloadTask("Catalog");
        }

        // Registers this instance as a listener even when the task was reused from an earlier
        // instance; onDestroy removes the registration again.
        sharedCatalogDownloadTask.addCallback(this);

        if (sharedLayoutDownloadTask == null) {
            sharedLayoutDownloadTask = new FormDataDownloadTask("Layout");
        }

        sharedLayoutDownloadTask.addCallback(this);

        // Each instance gets a fresh FormInfo per level that points at the shared task, so the
        // lists belong to the instance while the download is shared.
        FormInfo formInfo = new FormInfo();
        formInfo.downloadTask = sharedCatalogDownloadTask;
        mFormInfoTable.put("Catalog", formInfo);
        formInfo = new FormInfo();
        formInfo.downloadTask = sharedLayoutDownloadTask;
        mFormInfoTable.put("Layout", formInfo);

        // Always replaced with a new instance, even if an earlier one is still held. It is bound
        // to the application, so it outlives the activity that made it.
        sharedLWPrint = new AppLWPrint(getApplicationContext());
        sharedPrintRetainCount++;

        // ステータスバーを黒に
        Window window = getWindow();
        int argb = Color.argb(255, 0, 0, 0);
        window.setStatusBarColor(argb);

        Utils.generateDeviceIdentifier(this);

        // バックスタックと dashboard fragment をクリーンアップする。
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The count is read once before popping so the loop runs once per entry, and
        // popBackStackImmediate finishes each pop before the next.
        int count = fragmentManager.getBackStackEntryCount();

        for (int i=0; i<count; i++) {
            fragmentManager.popBackStackImmediate();
        }

        {
            String fragmentTag = DashboardFragment.class.getName();
            Fragment fragment =  fragmentManager.findFragmentByTag(fragmentTag);

            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
        }

        // スプラッシュフラグメントを表示する。
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.view_root_container, new SplashFragment(), SplashFragment.class.getName());
        ft.commit();
        // Both initializers start after the splash transaction is committed; each replaces any
        // earlier initializer stored for its level.
        initializeFormData("Catalog");
        initializeFormData("Layout");
        // The observer is tied to this activity; onDestroy completes it and then unbinds it.
        mPrinterStatusAgent = new PrinterStatusObserverAgent(this);
        mPrinterStatusAgent.bind();
    }

    @Override
    protected void onDestroy() {
        // The observer is shut down first, then this instance's callbacks are removed so the
        // shared tasks stop reporting to a destroyed activity.
        mPrinterStatusAgent.complete();
        mPrinterStatusAgent.unbind();
        if(sharedCatalogDownloadTask != null){
            sharedCatalogDownloadTask.removeCallback(this);
        }
        if(sharedLayoutDownloadTask != null) {
            sharedLayoutDownloadTask.removeCallback(this);
        }
        mFormInfoTable.clear();
        // Callbacks are removed before the statics are nulled once no instance remains, so the
        // next onCreate builds fresh tasks.
        if (--sharedPrintRetainCount == 0) {
            sharedCatalogDownloadTask = null;
            sharedLayoutDownloadTask = null;
            sharedLWPrint = null;
        }
        ContactsFragment.clearContactsList();
        System.gc();
        super.onDestroy();
    }

    /**
     * Resets the level's ready flag and starts a new initializer, replacing the reference to any
     * earlier one; unknown levels are ignored.
     */
    protected void initializeFormData(String level) {
        FormInfo formInfo = mFormInfoTable.get(level);
        if (formInfo != null) {
            formInfo.endCategoryTaskFlg = false;
            formInfo.dataInitializerTask = new FormDataInitializerTask(this, level);
            formInfo.dataInitializerTask.execute();
        }
    }

    /**
     * Returns the level's latest initializer, or null for an unknown level.
     */
    public FormDataInitializerTask formDataInitializerTask(String level) {
        FormInfo formInfo = mFormInfoTable.get(level);
        if (formInfo != null) {
            return formInfo.dataInitializerTask;
        }
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Looked up first because external URIs are forwarded only while the dashboard exists;
        // otherwise the intent is just kept in mIntent.
        DashboardFragment dashboardFragment = (DashboardFragment)getSupportFragmentManager().findFragmentByTag(DashboardFragment.class.getName());

        mIntent = intent;

        if (intent != null) {
            Uri uri = intent.getData();

            if (uri != null) {
                String scheme = uri.getScheme();

                if (dashboardFragment != null) {
                    // Only the app's own scheme, content URIs and file URIs are forwarded; other
                    // schemes are ignored.
                    if (TextUtils.equals(scheme, "com.epson.ilabel") ||
                            TextUtils.equals(scheme, ContentResolver.SCHEME_CONTENT) ||
                            TextUtils.equals(scheme, "file")) {
                        dashboardFragment.openExternalIntent(intent);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The shown screen handles Back first; the usual Back follows when it does not.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.view_root_container);
        if (fragment instanceof FragmentBackListener && ((FragmentBackListener) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Replays the stored intent for every request code, whatever the grant results; while
        // mIntent is null, nothing is forwarded.
        onNewIntent(mIntent);
    }

    /**
     * Stores the level's lists, marks it ready and posts the start of its download task to the
     * main looper, so start runs on the main thread whichever thread calls this.
     */
    public void EndFormCategory(final String level, List<FormInfoManager> formInfoManagers, List<Map<String, Object>> formPathList, List<FileBitmapInfoList> listKeyword)
    {
        FormInfo formInfo = mFormInfoTable.get(level);
        if (formInfo != null) {
            formInfo.formInfoManagers = formInfoManagers;
            formInfo.formPathList = formPathList;
            formInfo.listKeyword = listKeyword;
            formInfo.endCategoryTaskFlg = true;

            // formInfo is captured from the enclosing method and is effectively final;
            // downloadTask is the shared task for the level.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Download タスクを起動する。
                    formInfo.downloadTask.start(MainActivity.this);
                }
            });
        }

    }

    /**
     * Unknown levels report true, so they count as finished.
     */
    public boolean isEndFormCategory(String level)
    {
        FormInfo formInfo = mFormInfoTable.get(level);
        if (formInfo != null) {
            return formInfo.endCategoryTaskFlg;
        }
        return true;
    }

    @Override
    public void onUpdateFormCategoryInfo(String level, List<Map<String, Object>> formPathList) {
        FormInfo formInfo = mFormInfoTable.get(level);
        if (formInfo != null) {
            formInfo.formPathList = formPathList;
        }
    }

    @Override
    public void onUpdateFormContents(String level, List<FormInfoManager> formInfoManagers, List<FileBitmapInfoList> listKeyword) {
        FormInfo formInfo = mFormInfoTable.get(level);
        if (formInfo != null) {
            formInfo.formInfoManagers = formInfoManagers;
            formInfo.listKeyword = listKeyword;
        }
    }

    @Override
    public void onCompleteBulkDownload(String level)
    {
    }

    /**
     * Reads the "Category" entry of the path item at position; position must be within
     * formPathList.
     */
    public String getFormCategoryKey(String level, int position) {
        FormInfo formInfo = mFormInfoTable.get(level);
        if (formInfo != null) {
            Map<String, Object> item = formInfo.formPathList.get(position);
            return item.get("Category").toString();
        }
        return null;
    }

    /**
     * True only once the current time is past the start of the day after the "Expirydate" value,
     * so a form stays valid for the whole of that day. Example: a value for day D parses to D at
     * 00:00; adding one day gives D+1 00:00; a check at 23:59 on D returns false, and a check one
     * minute after D+1 begins returns true. Unparsable text is logged and gives false.
     */
    public boolean getFormExpiry(String level, int position) {
        boolean expiry = false;
        FormInfo formInfo = mFormInfoTable.get(level);
        if (formInfo != null) {
            Map<String, Object> item = formInfo.formPathList.get(position);
            if (item.get("Expirydate") != null) {
                // The pattern is yyyy/MM/dd, read with the device's default locale and time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                try {
                    Date day = sdf.parse(item.get("Expirydate").toString());
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(day);
                    calendar.add(Calendar.DATE, 1);
                    Date now = new Date(System.currentTimeMillis());
                    if (now.after(calendar.getTime())) {
                        expiry = true;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return expiry;
    }

    /**
     * Same lookup as getFormCategoryKey, but reads the "ID" entry.
     */
    public String getFormCategoryId(String level, int position) {
        FormInfo formInfo = mFormInfoTable.get(level);
        if (formInfo != null) {
            Map<String, Object> item = formInfo.formPathList.get(position);
            return item.get("ID").toString();
        }
        return null;
    }
    /**
     * Zero for an unknown level or before any category list has been stored.
     */
    public int getNumberOfCategories(String level) {
        FormInfo formInfo = mFormInfoTable.get(level);
        if (formInfo == null) {
            return 0;
        }
        if (formInfo.formInfoManagers==null) {
            return 0;
        }

        return formInfo.formInfoManagers.size();
    }

    public FormInfoManager getFormCategory(String level, int position) {
        FormInfo formInfo = mFormInfoTable.get(level);
        if (formInfo != null) {
            return formInfo.formInfoManagers.get(position);
        }

        return null;
    }

    /**
     * Collects the FileBitmapInfo items of every keyword entry whose key contains the text. An
     * item is skipped when one with the same fileName and categoryName is already collected, and
     * order follows first occurrence. The match is case-sensitive String.contains, so an empty
     * keyword matches every non-null key. Returns null rather than an empty list when nothing
     * matches, when the level is unknown or when no keyword list exists.
     */
    protected ArrayList<FileBitmapInfo> getPartialMatchKeyword(String level, String keyword) {
        FormInfo formInfo = mFormInfoTable.get(level);
        ArrayList<FileBitmapInfo> list = new ArrayList<>();
        if (formInfo != null) {

            if (formInfo.listKeyword != null) {
                int count = formInfo.listKeyword.size();
                for (int i = 0; i < count; i++) {
                    FileBitmapInfoList FileBitmapInfoList = formInfo.listKeyword.get(i);
                    if (FileBitmapInfoList.key != null) {
                        if (FileBitmapInfoList.key.contains(keyword) == true) {
                            List<FileBitmapInfo> fileBitmapInformation = FileBitmapInfoList.fileBitmapInformation;
                            for (FileBitmapInfo bmpinfo : FileBitmapInfoList.fileBitmapInformation) {
                                boolean exists = false;
                                // A linear scan of the results so far, so the cost grows with the
                                // square of the match count.
                                for (FileBitmapInfo bmpinfolist : list) {
                                    if (TextUtils.equals(bmpinfolist.fileName, bmpinfo.fileName) &&
                                            TextUtils.equals(bmpinfolist.categoryName, bmpinfo.categoryName)) {
                                        exists = true;
                                    }
                                }
                                if (exists == false) {
                                    list.add(bmpinfo);
                                }
                            }
                        }
                    }
                }
                if (list.size() == 0) {
                    return null;
                }
                return list;
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    public void setStartDisplayFlg(int flg) {
        mStartDisplayFlg = flg;
    }

    public int getStartDisplayFlg() {
        return mStartDisplayFlg;
    }

    /**
     * Replaces one category, then rebuilds the whole keyword list from all categories so searches
     * see the change.
     */
    public void updateFormContents(String level, int position, FormInfoManager formInfoManager) {
        FormInfo formInfo = mFormInfoTable.get(level);
        if (formInfo != null) {
            formInfo.formInfoManagers.set(position, formInfoManager);
            formInfo.listKeyword = FormDataInitializerTask.createMapKeywordFromManagers(formInfo.formInfoManagers);
        }
    }

    /**
     * Shows the overlay now and posts its hiding after duration milliseconds on the main looper.
     * Overlapping calls each post their own hide, so the earliest one to come due hides it.
     */
    public void suppressTouchEventTransiently(long duration) {
        final long delay = duration;

        mOverlayView.setVisibility(View.VISIBLE);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mOverlayView.setVisibility(View.GONE);
            }
        }, delay);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Initialises the PDFBox resources each time the activity starts, using the application
        // context.
        PDFBoxResourceLoader.init(getApplicationContext());
    }


}
