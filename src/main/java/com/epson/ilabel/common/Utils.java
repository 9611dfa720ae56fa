/*
 * Static helpers for a tape-label printing app. They rank printer model names and report which
 * features each model supports. They convert tape widths between millimetres, inch fractions and
 * printer width codes, and turn printer status codes into string resource ids by building resource
 * names and looking them up by reflection. They share files through a cache directory exposed by a
 * FileProvider, size text to fit a height or width, and store a device identifier, the selected
 * printer and serialized objects in app-private storage. The only in-memory state is the lazily
 * built width code table; the rest goes through the default SharedPreferences or files.
 */
package com.epson.ilabel.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.epson.ilabel.CopyrightFragment;
import com.epson.ilabel.HomeFragment;
import com.epson.ilabel.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stateless apart from the width code table, so every method is static and callable from any
 * screen.
 */
public class Utils {
    /**
     * The ordinal of each constant is formatted into message resource names by getMessageId as two
     * digits (Normal 00, BeforePrint 01, Print 02, BeforeTapeFeed 03, TapeFeed 04), so reordering
     * or inserting constants changes which strings are found.
     */
    public enum StatusKind {
        Normal,
        BeforePrint,
        Print,
        BeforeTapeFeed,
        TapeFeed
    }

    /**
     * Chooses how startMailActivity names the copy it shares: UTC_FILE names are rewritten from
     * UTC to local time, SEND_MAIL_FILE names are kept.
     */
    public enum OriginalFileType {
        SEND_MAIL_FILE,
        UTC_FILE
    }
    /**
     * 機種名の表示名を取得する
     *
     * @param printer_model モデル名
     * @return 機種名
     */
    public static String getDisplayModelName(String printer_model){
        // Every branch returns a string equal to its input, and unmatched input, null included, is
        // returned as is, so the result always equals the argument.
        if(TextUtils.equals(printer_model, "LW-1000P")){
            return "LW-1000P";
        }else if(TextUtils.equals(printer_model, "LW-600P")){
            return "LW-600P";
        }else if(TextUtils.equals(printer_model, "OK1000P")){
            return "OK1000P";
        }else if(TextUtils.equals(printer_model, "OK600P")){
            return "OK600P";
        }else if(TextUtils.equals(printer_model, "LW-PX800")){
            return "LW-PX800";
        }else if(TextUtils.equals(printer_model, "LW-C410")) {
            return "LW-C410";
        }else if(TextUtils.equals(printer_model, "LW-PX400")) {
            return "LW-PX400";
        }else if(TextUtils.equals(printer_model, "LW-Z710")) {
            return "LW-Z710";
        }else if(TextUtils.equals(printer_model, "LW-Z5010")) {
            return "LW-Z5010";
        }else if(TextUtils.equals(printer_model, "LW-Z5000")) {
            return "LW-Z5000";
        }else if(TextUtils.equals(printer_model, "LW-C610")) {
            return "LW-C610";
        }
        return printer_model;
    }

    /**
     * Bluetoothプリンタか
     *
     * @param printer_model モデル名
     * @return true:Bluetooth, false:非BT
     */
    public static Boolean isBluetoothPrinter(String printer_model) {
        // The six names accepted here are exactly the ones priorityOrderOfModel puts in the 1001
        // to 1006 band; the others it lists sit in the 2000 band.
        return
            TextUtils.equals(printer_model, "LW-PX400")
                || TextUtils.equals(printer_model, "LW-C410")
                || TextUtils.equals(printer_model, "LW-600P")
                || TextUtils.equals(printer_model, "OK600P")
                || TextUtils.equals(printer_model, "LW-Z710")
                || TextUtils.equals(printer_model, "LW-C610");
    }

    /**
     * 表示優先順位
     *
     * @param printer_model モデル名
     * @return 優先順位
     */
    public static int priorityOrderOfModel(String printer_model) {
        // Smaller numbers are meant to come first. Unknown names get 10000, so they rank after
        // every listed model.
        if(TextUtils.equals(printer_model, "LW-C610")) {
            return 1001;
        }else if(TextUtils.equals(printer_model, "LW-C410")) {
            return 1002;
        }else if(TextUtils.equals(printer_model, "LW-PX400")) {
            return 1003;
        }else if(TextUtils.equals(printer_model, "LW-Z710")) {
            return 1004;
        }else if(TextUtils.equals(printer_model, "LW-600P")) {
            return 1005;
        }else if(TextUtils.equals(printer_model, "OK600P")) {
            return 1006;
        }else if(TextUtils.equals(printer_model, "LW-Z5000")) {
            return 2000;
        }else if(TextUtils.equals(printer_model, "LW-Z5010")) {
            return 2001;
        }else if(TextUtils.equals(printer_model, "LW-PX800")){
            return 2002;
        }else if(TextUtils.equals(printer_model, "LW-1000P")){
            return 2003;
        }else if(TextUtils.equals(printer_model, "OK1000P")){
            return 2004;
        }
        return 10000;
    }

    /**
     * 表示優先順位の比較
     *
     * @param printer_model1 比較側モデル
     * @param printer_model2 被比較側モデル
     * @return true:大きい false:小さい
     */
    public static boolean isHighPriority(String printer_model1, String printer_model2) {
        // True only when the first model's order value is strictly larger, that is when it ranks
        // later. Two unknown models both give 10000 and compare as false.
        return priorityOrderOfModel(printer_model1) > priorityOrderOfModel(printer_model2);
    }

    /**
     * Lazily filled on first use and then reused. Keys are widths in whole millimetres; values are
     * the printer's width codes.
     */
    private static SparseIntArray WidthCodeTable = null;
    private static SparseIntArray getWidthCodeTable(){
        // Not synchronized; a concurrent first call may build the table twice, but both calls fill
        // it with the same entries.
        if(WidthCodeTable == null){
            WidthCodeTable = new SparseIntArray();
            WidthCodeTable.put(0, 0);
            WidthCodeTable.put(4, 1);
            WidthCodeTable.put(6, 2);
            WidthCodeTable.put(9, 3);
            WidthCodeTable.put(12, 4);
            WidthCodeTable.put(18, 5);
            WidthCodeTable.put(24, 6);
            WidthCodeTable.put(36, 7);
            WidthCodeTable.put(50, 10);
            WidthCodeTable.put(100, 11);
            WidthCodeTable.put(50, 12);
            // Maps the unknown code to itself, so the unknown value passes through the lookup
            // unchanged.
            WidthCodeTable.put(-1, -1);
        }
        return WidthCodeTable;
    }

    /**
     * Rounds to the nearest millimetre before the lookup. For example, 11.6 rounds to 12 and gives
     * code 4, while 10 has no key and gives -1.
     */
    public static int getTapeWidthCode(float tape_width_mm){
        // サポート外の値の場合は不明扱い
        return getWidthCodeTable().get(Math.round(tape_width_mm), -1);
    }

    /**
     * Sends a file by e-mail or through a share chooser.
     *
     * @param context context
     * @param filePath file path
     * @param oft file type
     * @param use_gmail use gmail
     */
    public static void startMailActivity(Context context, String filePath, OriginalFileType oft, Boolean use_gmail) {

        // A null path leaves the share directory untouched and starts nothing.
        if (filePath == null)
            return;

        // Every other file in the share directory is deleted on each call, so only the file sent
        // now is left there. Subdirectories are not entered.
        File dir = new File(context.getCacheDir(), "file_share");
        // If the path exists as a plain file it is not treated as the directory, and mkdirs runs
        // instead.
        if (dir.exists() && !dir.isFile()) {
            for (File item : dir.listFiles()) {
                // Comparing absolute paths keeps the file being sent when it already sits inside
                // the share directory.
                if (item.exists() && !item.getAbsolutePath().equals(new File(filePath).getAbsolutePath())) {
                    //　ファイルが存在する場合は削除
                    item.delete();
                }
            }
        } else {
            dir.mkdirs();
        }

        File file = new File(filePath);

        // Files outside the share directory are copied in, so that the FileProvider URI built
        // below can point at them. The test is a plain string prefix on the path.
        if (!filePath.startsWith(dir.getAbsolutePath())) {
            // 共有ディレクトリ外のファイルはコピーする
            String file_name = file.getName();

            // For UTC-named files the copy gets a local-time name. If the name cannot be parsed,
            // the whole send is abandoned.
            if (oft == OriginalFileType.UTC_FILE) {
                file_name = getSendMailFileName(file_name);
                if (file_name == null)
                    return;
            }

            // An existing file with the same name in the directory is overwritten by the copy.
            File copy = new File(dir, file_name);
            Utils.copyFile(file, copy);
            file = copy;
        }

        // ファイルの詰め替えが完了したのでメール送信
        if (use_gmail) {
            // Google mail app
            Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","", null));

            // The authority string must match the FileProvider declared for the cache share
            // directory, or getUriForFile throws.
            mail.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.epson.ilabel.file_share", file));
            // 読み込み権限付与
            mail.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Googleメールだけにする
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(mail, 0);
            // The activities are found with a SENDTO mailto query, so only mail handlers are
            // listed. Only the one whose package equals the string below is used; if none matches,
            // nothing is started.
            for(final ResolveInfo info : list) {
                if(info.activityInfo.packageName.equals("com.google.android.gm")) {
                    String company = info.activityInfo.packageName;
                    String activity = info.activityInfo.name;
                    // Once a match is found, the action changes to SEND with an explicit
                    // component, so the stream extra goes to that one activity.
                    mail.setAction(Intent.ACTION_SEND);
                    mail.setComponent(new ComponentName(company, activity));
                    context.startActivity(mail);
                    return;
                }
            }
        } else {
            // Without the mail-only path, any app that accepts a generic binary stream can be
            // picked from the chooser.
            Intent mail = new Intent();
            mail.setAction(Intent.ACTION_SEND);
            mail.setType("application/octet-stream");
            mail.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.epson.ilabel.file_share", file));
            // 読み込み権限付与
            mail.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Wrapping the intent in a chooser shows the picker each time instead of reusing a
            // default handler.
            context.startActivity(Intent.createChooser(mail, context.getString(R.string.app_name)));
        }
    }

    /**
     * Expects names of the form digits plus optional "_Print" plus ".le2". It returns the same
     * form with the 14-digit timestamp moved from UTC to the device time zone, or null when the
     * digits do not parse.
     */
    static String getSendMailFileName(String file_name) {
        // UTCの日時で付けられたファイル名を端末のタイムゾーンの日時に変換する
        DateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Both suffixes are removed so that only the timestamp digits reach the parser.
        String utc_name = file_name.replace("_Print", "");
        utc_name = utc_name.replace(".le2", "");

        Date date;
        try {
            date = utc.parse(utc_name);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        // The second formatter has no explicit zone, so it formats in the device's default time
        // zone; this is the actual conversion step.
        utc = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        StringBuilder sb = new StringBuilder();
        sb.append(utc.format(date));
        // The "_Print" suffix is restored only when it appears after the first character of the
        // original name.
        if (file_name.indexOf("_Print") > 0) {
            sb.append("_Print.le2");
        } else {
            sb.append(".le2");
        }
        return sb.toString();
    }

    /**
     * Failures are printed and swallowed, so a missing source or an unwritable target leaves dst
     * absent or partly written with no signal to the caller.
     */
    public static void copyFile(File src, File dst) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(src);
            os = new FileOutputStream(dst);
            // With close_stream true, copyStream closes both streams itself; the closes in finally
            // then cover the case where opening dst failed after src was opened.
            copyStream(is, os, true);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the whole input to dst, and the input stream is closed as well, so the caller must
     * not use it afterwards.
     */
    public static void copyToFile(InputStream is, File dst) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dst);
            copyStream(is, fos, true);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies in 4 KB chunks until read returns -1. A read or write error stops the copy, leaves
     * the bytes written so far, and is only printed.
     */
    private static void copyStream(InputStream is, OutputStream os, boolean close_stream) {
        try {
            byte[] buf = new byte[4096];

            int sz = is.read(buf);

            while(sz != -1){
                os.write(buf, 0, sz);
                sz = is.read(buf);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (close_stream) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Depth-first, so each directory is emptied before its own delete is tried; a missing path
     * returns at once.
     */
    public static void deleteAllFiles(File file) {
        if (!file.exists())
            return;

        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                deleteAllFiles(f);
            }
        }
        file.delete();
    }

    public static boolean isFromExternal(Intent intent) {
        // The DidOpen extra marks an intent that has already been handled, so the same VIEW intent
        // is not opened again when it is delivered a second time.
        return TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW) && intent.getBooleanExtra("DidOpen", false) != true;
    }

    public static boolean openFileFromIntent(AppCompatActivity activity, Intent intent){
        // 外部から開く指定
        if (isFromExternal(intent)) {
            // Pops back-stack entries one at a time, leaving the first. For example, a count of 3
            // issues two pops.
            int count = activity.getSupportFragmentManager().getBackStackEntryCount();
            // 2つ目からPop
            for(int i = 1; i < count; i++) {
                activity.getSupportFragmentManager().popBackStack();
            }

            // Finds the home screen by the same class-name tag that is used when it is added
            // below.
            HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName());
            // With no home fragment, one is created with the file URI in its arguments and placed
            // in the root container. An existing one is handed the URI directly.
            if (home == null) {
                home = new HomeFragment();
                home.getArguments().putString("HomeOperation", "ExternalUri");
                home.getArguments().putString("FileUri", intent.getData().toString());

                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

                transaction.replace(R.id.view_root_container, home, home.getClass().getName());
                transaction.addToBackStack(null);
                transaction.commit();
            }else{
                home.openUri(intent.getData());
            }
            // Marks the intent so that isFromExternal returns false for it later.
            intent.putExtra("DidOpen", true);
        }
        // Always returns false, whether or not a file was opened.
        return false;
    }

    /**
     * Gets the error string to be displayed in the error message dialog from the status code obtained from the printer.
     *
     * @param kind whether the current state is beforePrint or print
     * @param code primary status code
     * @param sub_code secondary status code
     * @param resume resume
     * @return an id of the string to be displayed in the error message dialog
     */
    public static int getMessageId(StatusKind kind, int code, int sub_code, boolean resume) {
        int ret;

        String string_name_base;
        // The prefix chooses between the resume message family and the error message family in the
        // generated resource names.
        if (resume)
            string_name_base = "Resume";
        else
            string_name_base = "PrinterError";

        int abs_code = Math.abs(code);
        int abs_sub_code = Math.abs(sub_code);

        // -000006はパソコンなどから利用中
        if (code == -6 || sub_code == -16) {
            if(resume){
                ret = R.string.Resume_NetworkError;
            }else{
                ret = R.string.PrinterError_INTERNAL_00003;
            }
        } else if (code == -1000 || sub_code == -6 || sub_code == -5 || sub_code == -4) {
            // -001000：ネットワーク通信エラー。
            // -000006：利用中。
            // -000005：開封済み(プリント終了時に開封済みになっている事は無い)
            // -000004：未装着。(TapeEndのAskIsHexEndは接続未のため不明、他の種類は装着だが他のステータスで知る事ができる状態の為)
            ret = (kind == StatusKind.Normal) ? R.string.PrinterError_00_XXXXX_00000 : R.string.The_printer_is_busy_;
        } else {
            // Default used when none of the four generated names exists as a string resource.
            ret = R.string.PrinterError_01_00000_XXXXX;

            String string_name;

            // １つにマッチ
            string_name = String.format(Locale.US, "%s_%02d_%05d_%05d",
                    string_name_base, kind.ordinal(), abs_code, abs_sub_code);
            Integer id = getMessageId(string_name);
            if (id != null) {
                ret = id;
            } else {
                // エラーコードだけにマッチ
                string_name = String.format(Locale.US, "%s_%02d_%05d_XXXXX",
                        string_name_base, kind.ordinal(), abs_code);
                id = getMessageId(string_name);

                if (id != null) {
                    ret = id;
                } else {
                    // サブエラーコードだけにマッチ
                    string_name = String.format(Locale.US, "%s_%02d_XXXXX_%05d",
                            string_name_base, kind.ordinal(), abs_sub_code);
                    id = getMessageId(string_name);

                    if (id != null) {
                        ret = id;
                    } else {
                        // 前半のみにマッチ
                        string_name = String.format(Locale.US, "%s_%02d_XXXXX_XXXXX",
                                string_name_base, kind.ordinal());
                        id = getMessageId(string_name);

                        if (id != null) {
                            ret = id;
                        }
                    }
                }
            }
        }


        return ret;
    }

    /**
     * Reads the generated string id by field name through reflection. A missing name raises
     * NoSuchFieldException, which is printed, and null is returned. The field is static, so the
     * object passed to getInt is ignored.
     */
    private static Integer getMessageId(String string_name) {
        try {
            Field fid = R.string.class.getField(string_name);
            return fid == null ? null : fid.getInt(R.string.class);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Bit 0x80 of the "TO" entry marks a cut label. A null map or a missing entry gives false.
     */
    public static boolean isCutLabel(Map<String, Integer> status) {
        if(status == null) return false;
        Integer to = status.get("TO");
        if(to != null && (to & 0x80) != 0)
            return true;
        return false;
    }

    /**
     * Width code 7 is the 36 mm entry of the width code table. The status map must not be null
     * here, unlike in isCutLabel.
     */
    public static boolean isDiecut36mm(String model, int tapeWidthCode, Map<String, Integer> status) {
        return
            (TextUtils.equals(model, "LW-Z5000") || TextUtils.equals(model, "LW-Z5010")) &&
            tapeWidthCode == 7 &&
            status.containsKey("TO") &&
            (status.get("TO") & 0x80) != 0;
    }

    /**
     * -6 in the "Operation" entry is the same value that getMessageId treats as the printer being
     * in use.
     */
    public static boolean isOtherUsing(Map<String, Integer> status) {
        Integer value = status.get("Operation");
        return value != null && value == -6;
    }

    /**
     * Character size calculation
     *
     * @param paint	Paint
     * @param height	height
     * @param byFontMetrics	true to size by descent and ascent, false to size by top and bottom
     * @return A Paint class instance
     */
    public static Paint calculateTextSize(Paint paint, float height, boolean byFontMetrics) {

        // Non-positive heights return null, so callers must check before using the result.
        if (height <= 0) {
            return null;
        }

        float textHeight;

        Paint temp;

        // Works on a copy, so the caller's paint keeps its text size.
        temp = new Paint(paint);

        float seed = height;

        temp.setTextSize(seed);

        if (byFontMetrics) {
            textHeight = getTextSizeHeight(temp);
        } else {
            textHeight = getTextHeight(temp);
        }

        // Expansion
        while (textHeight <= height) {
            seed = seed * 2;

            temp.setTextSize(seed);

            if (byFontMetrics) {
                textHeight = getTextSizeHeight(temp);
            } else {
                textHeight = getTextHeight(temp);
            }
        }

        // Binary Search
        float scope_max = seed;
        float scope_min = 0;
        seed = scope_max / 2;
        temp.setTextSize(seed);

        if (byFontMetrics) {
            textHeight = getTextSizeHeight(temp);
        } else {
            textHeight = getTextHeight(temp);
        }
        float diff = height - textHeight;

        // Bisects between 0 and the upper bound until the measured height is within 0.01 of the
        // target. For example, with target 20 and a bound of 40, it tries 20, then 10 or 30, and
        // so on.
        while (Math.abs(diff) > 0.01) {
            // Narrows the range from the side that the current measurement overshoots or
            // undershoots; an exact hit returns at once.
            if (textHeight > height) {
                scope_max = seed;
            } else if (textHeight < height) {
                scope_min = seed;
            } else {
                return temp;
            }

            seed = (scope_max + scope_min) / 2;
            temp.setTextSize(seed);

            if (byFontMetrics) {
                textHeight = getTextSizeHeight(temp);
            } else {
                textHeight = getTextHeight(temp);
            }
            diff = height - textHeight;
        }

        return temp;
    }

    /**
     * Height calculation
     *
     * Calculation by the difference between top and bottom
     *
     * @param p A Paint class instance
     * @return Height
     */
    public static float getTextHeight(Paint p) {
        // Top to bottom covers the largest extent any glyph can reach, so it is taller than the
        // ascent-to-descent height.
        Paint.FontMetrics fm = p.getFontMetrics();
        float fontHeight = fm.bottom - fm.top;
        return fontHeight;
    }

    /**
     * Height calculation
     *
     * A height calculation based on descent&ascent
     *
     * @param p A Paint class instance
     * @return Height
     */
    public static float getTextSizeHeight(Paint p) {
        // Ascent is negative in font metrics, so subtracting it gives a positive height.
        Paint.FontMetrics fm = p.getFontMetrics();
        float fontSize = fm.descent - fm.ascent;
        return fontSize;
    }

    /**
     * Label length limit
     *
     * @param tapeWidth	Tape width
     * @return Label length limit
     */
    public static int getTapeLengthMaxMM(float tapeWidth, boolean isLwZ) {
        // Rule: 300 mm for the device family flag, otherwise by width rounded to whole
        // millimetres. For example, 3.6 rounds to 4 and gives 550, 6 gives 850, and 9 or more
        // keeps 1000.
        int maxSize = 1000;

        if (isLwZ) {
            maxSize = 300;
        } else {
            int width = Math.round(tapeWidth);

            if (width <= 4) {
                maxSize = 550;
            } else if (width <= 6) {
                maxSize = 850;
            }
        }
        return maxSize;
    }

    /**
     * Gets the version code.
     *
     * @param context the context.
     * @return getVersionCode An int type version code.
     */
    public static int getVersionCode(Context context) {
        // Returns 0 when the app's own package info cannot be read.
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Gets the version name
     *
     * @param context the context
     * @return version name
     */
    public static String getVersionName(Context context) {
        // Returns an empty string when the package info cannot be read.
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Gets the device identifier
     *
     * @param context the context.
     * @return device indentifier
     */
    public static String getDeviceIdentifier(Context context) {
        // Reads only. It gives the default until generateDeviceIdentifier has stored a value.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("DeviceIdentifier", "");
    }

    /**
     * Generate a device identifier
     *
     * @param context the context.
     * @return device indentifier
     */
    public static String generateDeviceIdentifier(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        String device_identifier = pref.getString("DeviceIdentifier", "");

        // Creates and stores a random uppercase UUID the first time, then returns the stored value
        // on later calls.
        if (device_identifier.length() == 0) {
            device_identifier = UUID.randomUUID().toString().toUpperCase();
            // apply writes asynchronously, but the in-memory preferences already hold the value,
            // so a following getDeviceIdentifier call sees it.
            pref.edit().putString("DeviceIdentifier", device_identifier).apply();
        }

        return device_identifier;
    }

    /**
     * Save object
     *
     * @param context the context.
     * @param obj Seriarizable object
     * @param fileName Save file name
     * @param <T> Arbitrary type
     */
    public static <T extends Serializable> void saveSeriarizable(Context context, T obj, String fileName) {
        OutputStream os = null;
        ObjectOutputStream obj_out = null;

        try {
            // MODE_PRIVATE replaces any earlier file of the same name in app-private storage.
            // Errors are printed, and the caller gets no signal of failure.
            os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            obj_out = new ObjectOutputStream(os);
            obj_out.writeObject(obj);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (obj_out != null) {
                try {
                    obj_out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Load object
     *
     * @param context the context.
     * @param fileName  Load file name
     * @param <T> Return type
     * @return  Type object
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T loadSerializable(Context context, String fileName) {
        // Returns null when the file is missing, unreadable or holds an unknown class. The cast is
        // unchecked, so a wrong T only fails with ClassCastException where the caller assigns the
        // result.
        T obj = null;
        ObjectInputStream objIn = null;
        InputStream in = null;

        try {
            in = context.openFileInput(fileName);
            objIn = new ObjectInputStream(in);
            obj = (T)objIn.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (objIn != null) {
                try {
                    objIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return obj;
    }

    /**
     * Delete object
     *
     * @param context the context.
     * @param fileName	Delete file name
     * @return boolean(true is success of delete)
     */
    public static boolean deleteSerializable(Context context, String fileName) {
        // Returns false when no file of that name exists in app-private storage.
        return context.deleteFile(fileName);
    }

    public static boolean isUSLanguage() {
        // Compares the default locale's country with the US country code; the language part is not
        // looked at.
        String country = Locale.getDefault().getCountry();
        if (country.equals(Locale.US.getCountry())) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isCanadaLanguage() {
        // Only the country part of the default locale is compared with Canada's.
        String country = Locale.getDefault().getCountry();
        if (country.equals(Locale.CANADA.getCountry())) {
            return true;
        } else {
            return false;
        }
    }
    public static String tapeWidthMmToInchStyle(int mm) {
        String inchStyle = "0";
        // The two lists are parallel by index and must stay the same length and order; this also
        // holds for tapeWidthInchStyleToMm.
        String[] widthMmArray = "4,6,9,12,18,24,36,50".split(",");
        String[] widthInchArray = "1/6,1/4,3/8,1/2,3/4,1,1-1/2,2".split(",");
        // For example, 12 finds index 3 and returns "1/2". A width not in the list returns "0".
        for (int i = 0; i < widthMmArray.length; i++) {
            if (Integer.parseInt(widthMmArray[i]) == mm) {
                inchStyle = widthInchArray[i];
                break;
            }
        }
        return inchStyle;
    }

    public static int tapeWidthInchStyleToMm(String tapeWidthText) {

        String[] widthMmArray = "4,6,9,12,18,24,36,50".split(",");
        String[] widthInchArray = "1/6,1/4,3/8,1/2,3/4,1,1-1/2,2".split(",");

        // Inverse of tapeWidthMmToInchStyle by exact string match. For example, "1-1/2" gives 36,
        // and any other text gives 0.
        for (int i = 0; i < widthInchArray.length; i++) {
            if (widthInchArray[i].equals(tapeWidthText)) {
                return Integer.parseInt(widthMmArray[i]);
            }
        }
        return 0;
    }

    public static String getUnitText(Context context) {
        // Chosen by the default locale's country through isUSLanguage: a localized inch label for
        // the US, millimetres elsewhere.
        if (Utils.isUSLanguage()) {
            return context.getString(R.string.inch);
        } else {
            return "mm";
        }
    }


    /**
     * Accepts a whole number with an optional "-" before a fraction. For example, "1-1/2" gives 1
     * + 1/2 = 1.5, "3/8" gives 0.375, and "2" without a slash is parsed as 2.0. Malformed parts
     * throw NumberFormatException.
     */
    public static double fractionToDecimal(String strNumber) {
        String strInt = null;
        String strFraString = null;
        String strmole = null;
        double decimal = 0;
        int inumber = 0, imole = 0, idenominator = 0;
        int strintindex = strNumber.indexOf("-");
        int strfraindex = strNumber.indexOf("/");
        if (strfraindex == -1) {
            decimal = Double.parseDouble(strNumber);
            return decimal;
        }
        strFraString = strNumber.substring(strfraindex + 1);
        idenominator = Integer.parseInt(strFraString);

        // Only a dash after the first character separates a whole part. A leading minus, as in
        // "-3/8", stays in the numerator and gives -0.375.
        if (strintindex > 0) {
            strmole = strNumber.substring(strintindex + 1, strfraindex);

        } else {
            strmole = strNumber.substring(0, strfraindex);
        }
        imole = Integer.parseInt(strmole);
        if (strintindex > 0) {
            strInt = strNumber.substring(0, strintindex);
            inumber = Integer.parseInt(strInt);
        }

        decimal = inumber + (double) imole / idenominator;
        return decimal;
    }

    /**
     * dp to px for ALL resolution
     *
     * @param context - context
     * @param dpValue - dp int value
     * @return px int value
     */
    public static int dpToPx(Context context, int dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
        // 2.0 gives 20.5, which becomes 20.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Get the extension from a file name string
     *
     * @param fileName - File name
     * @return Extension
     */
    public static String getExtension(String fileName) {
        if(fileName == null){
            return null;
        }
        // Uses the last dot, so "a.b.txt" gives "txt". A name without a dot gives null, and a
        // trailing dot gives an empty string.
        int i = fileName.lastIndexOf(".");
        if (i != -1) {
            return fileName.substring(i + 1);
        } else {
            return null;
        }
    }

    /**
     * Get the font size based on the text and width of the rectangle
     * @param text text to measure
     * @param rectWidth rectangle width
     * @param rectHeight rectangle height
     * @param maxTextSize largest font size to try
     * @param paint paint used for measuring
     * @return the largest fitting font size, or maxTextSize if none fits
     */
    public static float getFontSize(String text, int rectWidth, int rectHeight, int maxTextSize, Paint paint){
        // Six units of the width are kept back as padding before measuring.
        rectWidth -= 6;	// padding
        float fontSize = maxTextSize;

        // Steps down one unit at a time from maxTextSize and stops at the first size whose
        // measured width fits. Sizes of 2 and below are not tried, and maxTextSize is returned
        // when nothing fits.
        for(float size = fontSize ; size > 2; size-- ){
            // The paint passed in is left set to the last size tried.
            paint.setTextSize(size);
            paint.getFontMetrics();
            if ( rectWidth >= paint.measureText(text) ){
                fontSize = size;
                break;
            }
        }
        return fontSize;
    }

    /**
     * Use strings in Settings
     * @param key - Key string
     * @return Strings corresponding to the selected language
     */
    public static String localizableString(String key, Context context) {
        String value = null;
        try {
            Resources res = context.getResources();
            // Looks up a string resource by name at runtime. An unknown name makes getString
            // throw, and the catch turns that into null.
            value = res.getString(res.getIdentifier(key, "string", context.getPackageName()));
        } catch (Exception e) {
            Log.e("localize exception", e.getMessage());
        }
        return value;
    }

    /**
     * pxTodx
     * @param context - context
     * @param px - Value of px
     * @return Value of dx
     */
    public static int pxTodx(Context context, int px){
        final float scale = context.getResources().getDisplayMetrics().density;
        // Divides by density and rounds half up. For example, 45 px at density 2.0 gives 22.5 +
        // 0.5, which becomes 23.
        return (int)((float)px / scale + 0.5);
    }
    public static int inchToMm(double inch) {
        // Rounds to the nearest whole millimetre. For example, 0.5 inch is 12.7, plus 0.5 is 13.2,
        // which becomes 13.
        double mm = 25.4 * inch;
        mm += 0.5d;
        return (int)mm;
    }

    public static boolean isKoreaLanguage() {
        // Compares only the default locale's country with Korea's.
        String country = Locale.getDefault().getCountry();
        if (country.equals(Locale.KOREA.getCountry())) {
            return true;
        } else {
            return false;
        }
    }
    public static String prefixOfValidModel() {
        // The prefix follows the default locale's country, not the connected printer.
        if (Utils.isKoreaLanguage()) {
            return "OK";
        } else {
            return "LW";
        }
    }

    public static void setSelectPrinter(Context context, Map<String, String> map) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref != null) {
            // Stores the map as one JSON object under "SelectPrinter"; getSelectPrinter reads it
            // back.
            JSONObject jo = new JSONObject(map);
            String json = jo.toString();
            pref.edit().putString("SelectPrinter", json).apply();
        }
    }

    public static Map<String, String> getSelectPrinter(Context context) {
        Map<String, String> map = new HashMap<String, String>();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref != null) {
            try {
                // The empty object's text is the default, so an unset key yields an empty map.
                JSONObject jo = new JSONObject();
                String json = jo.toString();
                json = pref.getString("SelectPrinter", json);
                jo = new JSONObject(json);
                Iterator<String> keys = jo.keys();
                // Every value is read back as a string. A parse error is printed and leaves the
                // map with whatever entries were added before it.
                while (keys.hasNext()) {
                    String key = keys.next();
                    String val = jo.getString(key);
                    map.put(key, val);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    public static void checkRadioGroup(RadioGroup radioGroup, int checkedRadioButtonId) {
        // Checks only the group's direct RadioButton children and stops at the first with a
        // matching id; if none matches, nothing changes.
        for(int i = 0 ; i < radioGroup.getChildCount() ; i++){
            View view = radioGroup.getChildAt(i);
            if(view instanceof RadioButton){
                if(view.getId() == checkedRadioButtonId){
                    ((RadioButton)view).setChecked(true);
                    break;
                }
            }
        }
    }

    public static void clearRadioGroupCheck(RadioGroup radioGroup) {
        // Unchecks the child whose id equals the group's current checked id, found by the same
        // direct-child scan.
        int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
        for(int i = 0 ; i < radioGroup.getChildCount() ; i++){
            View view = radioGroup.getChildAt(i);
            if(view instanceof RadioButton){
                if(view.getId() == checkedRadioButtonId){
                    ((RadioButton)view).setChecked(false);
                    break;
                }
            }
        }
    }

    public static void setupControl(Context context,View v,int id1,int id2){
        RadioButton button1 = (RadioButton)v.findViewById(id1);
        Paint paint = new Paint();
        // The layout widths in pixels are turned into dp before fitting, because the sizes found
        // are applied below in dip units.
        int ID1Width = pxTodx(context,(int)button1.getLayoutParams().width);
        int ID1Height = pxTodx(context,(int)button1.getLayoutParams().height);
        float fontSize1 = getFontSize(button1.getText().toString(),ID1Width,ID1Height,16,paint);
        RadioButton button2 = (RadioButton)v.findViewById(id2);
        int ID2Width = pxTodx(context,(int)button2.getLayoutParams().width);
        int ID2Height = pxTodx(context,(int)button2.getLayoutParams().height);
        float fontSize2 = getFontSize(button2.getText().toString(),ID2Width,ID2Height,16,paint);
        // Both buttons get the smaller of the two fitted sizes, so their text matches; the shared
        // paint is only used for measuring.
        fontSize1 = Math.min(fontSize1, fontSize2);
        button1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSize1);
        button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSize1);
    }

    /**
     * check TIFF format
     *
     * @param filePath - TIFF file path
     * @return true : TIFF format , false : Not a TIFF format
     */
    public static boolean isTiffFormat(String filePath) {
        byte[] header = new byte[4];
        boolean match = false;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            // Only the first two bytes are compared, with the byte-order marks "MM" and "II". A
            // shorter file leaves zero bytes in the buffer, so the result is false.
            fis.read(header);
            if (header[0] == 'M' && header[1] == 'M') {
                match = true;
            } else if (header[0] == 'I' && header[1] == 'I') {
                match = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return match;
    }

    public static void showRecommendedApp(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent i = null;

        try {
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // and that path opens the store page instead. When installed, the launch intent is
            // used, and a null launch intent starts nothing.
            ApplicationInfo app = pm.getApplicationInfo("com.epson.printerlabel", PackageManager.GET_META_DATA);
            if (app != null) {
                i = pm.getLaunchIntentForPackage("com.epson.printerlabel");
            } else {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.epson.printerlabel"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.epson.printerlabel"));
            activityStart(context, i);
            return;
        } catch (Exception e) {
            // Do nothing
            return;
        }
        if (i != null) {
            activityStart(context, i);
        }
    }

    public static void showLabelEditorApp(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent i = null;

        try {
            // Same flow as showRecommendedApp, except that when the app is missing, the download
            // page depends on the configuration's first locale country.
            ApplicationInfo app = pm.getApplicationInfo("com.epson.labeleditormobile", PackageManager.GET_META_DATA);
            if (app != null) {
                i = pm.getLaunchIntentForPackage("com.epson.labeleditormobile");
            } else {
                String countryCode = getCountryLocale(context);
                // The "CN" country gets a separate download page; every other country gets the
                // store listing.
                if ("CN".equals(countryCode)) {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.labelvendor.example/lemdl/"));
                } else {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.epson.labeleditormobile"));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            String countryCode = getCountryLocale(context);
            if ("CN".equals(countryCode)) {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.labelvendor.example/lemdl/"));
            } else {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.epson.labeleditormobile"));
            }
            activityStart(context, i);
            return;
        } catch (Exception e) {
            // Do nothing
            return;
        }
        if (i != null) {
            activityStart(context, i);
        }

    }

    private static String getCountryLocale(Context context) {
        // Uses the first locale of the resource configuration, not Locale.getDefault as the other
        // locale checks do.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.getCountry();
    }

    private static void activityStart(Context context, Intent i) {
        context.startActivity(i);
    }

    /**
     * Get Whats new message
     *
     * @param context the context.
     * @return Whats new message String.
     */
    public static String getNewFeaturesMessage(Context context) {
        String message = null;
        AssetManager as = context.getAssets();
        try {
            // The asset path is built from the language name that LanguageHelper returns, so each
            // language needs its own folder. A missing file gives null.
            String folder = String.format("NewFeatures/%s/NewFeatures.txt", LanguageHelper.getEnglishName());
            InputStream in = as.open(folder);
            // The bytes are decoded as UTF-8, so the text file must be saved in that encoding.
            message = new String(CopyrightFragment.readStream(in, 2048), "UTF-8");
            in.close();
        } catch (IOException e) {
            // Do nothing. null is returned.
        }
        return message;
    }

    public static boolean isMiddleSpeedSupport(String printerName) {
        // Same two model names as isPrintObjectSupport, isTapeColorSupport and isDiecut36mm.
        return (TextUtils.equals(printerName, "LW-Z5000")) ||
                (TextUtils.equals(printerName, "LW-Z5010"));
    }

    public static int getTapeWidthMM(int actualTapeWidth) {
        // Reverse lookup of the width code table from code to millimetres. For example, code 4 is
        // found at key 12.
        return getWidthCodeTable().keyAt(getWidthCodeTable().indexOfValue(actualTapeWidth));
    }
    public static double mmToInch(double mm) {
        // Converts to inches and rounds to one decimal place. For example, 12 mm gives 0.47244,
        // plus 0.05 is 0.52244, times 10 truncates to 5, and the result is 0.5.
        return (int)((mm * 0.03937 + 0.05) * 10) / 10.0;
    }

    public static boolean isPrintObjectSupport(String printerName) {
        return (TextUtils.equals(printerName, "LW-Z5000")) ||
                (TextUtils.equals(printerName, "LW-Z5010"));

    }

    public static boolean isTapeColorSupport(String printerName) {
        return (TextUtils.equals(printerName, "LW-Z5000")) ||
                (TextUtils.equals(printerName, "LW-Z5010"));
    }

    public static String getDisplayPrinterListName(String modelName) {
        // Returns the model name unchanged.
        return modelName;
    }

    /**
     * This is the hardware limit of minimum label's length.
     * @param isLWZ Flag is LW-Z5000 or LW-Z5010
     * @return Minimum hardware limit in mm
     */
    public static float getMinimumTapeLengthMM(boolean isLWZ) {
        // LW-Z device supports cut length 10 mm
        return isLWZ ? 10 : 21.0F;
    }
    public static boolean isCutLabelFromKind(int kind) {
        boolean ret = false;
        // カットラベルの種類
        switch (kind) {
            // Kinds 210 to 213 are the cut-label kinds; every other value gives false.
            case 210:
            case 211:
            case 212:
            case 213:
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }
}
