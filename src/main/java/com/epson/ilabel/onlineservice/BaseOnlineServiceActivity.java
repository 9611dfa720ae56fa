/*
 * Shared base for activities that browse an online service's directory listing to pick a file or
 * save one. The MODE intent extra picks FILE_SELECT, FILE_SAVE or PHOTO_SELECT; that choice
 * decides which extensions isValidFile accepts and is passed on to the photo selection screen. The
 * browsing state (currentDir, prevDir, entryList, dirStack) is written in onSaveInstanceState and
 * read back in onCreate. drawFileList turns entryList into rows of adapter. Progress and error
 * dialogs are guarded so that repeated calls do not stack them. A chosen local file is routed to
 * MainActivity or PhotoSelectActivity, and a save flow ends through fileUploadFinish.
 */
package com.epson.ilabel.onlineservice;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.ilabel.BaseActivity;
import com.epson.ilabel.DialogCallback;
import com.epson.ilabel.MainActivity;
import com.epson.ilabel.NormalAlertDialog;
import com.epson.ilabel.PhotoSelectActivity;
import com.epson.ilabel.R;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.utility.FileUtils;
import com.epson.ilabel.utility.LogUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Stack;

/**
 * テープデータの入出力を行うオンラインサービスクラスの基底クラス
 *
 */
public abstract class BaseOnlineServiceActivity extends BaseActivity implements DialogCallback {
    /**
     * Dialog id that showAlertDialog registers as its callback; when it comes back to onDialogOK,
     * the activity finishes.
     */
    protected final static int DIALOG_SIGNIN_ERROR = 0;
    /**
     * Name of the row that drawFileList puts first in every non-root listing, drawn with the
     * folder icon.
     */
    protected static final String PREV_DIR_FILE_NAME = "..";
    /**
     * On a fresh start, onCreate creates this folder under getFilesDir(). mkdir makes only this
     * last level, which is enough because the files dir already exists.
     */
    protected static final String TMP_DIR = "tmp/";	// 仮ファイル用のディレクトリ
    BaseOnlineServiceActivity self = this;
    /**
     * Created with no arguments, so it is bound to the looper of the thread that builds the
     * activity, which is the main thread.
     */
    protected Handler handler = new Handler();
    protected Button btnSignInOut;
    protected ListView listView;
    protected TextView textView;
    /**
     * Starts as null, so the activity must assign it before drawFileList or addFileList run, since
     * both call it directly.
     */
    protected ArrayAdapter<FileArrayItem> adapter = null;
    protected ArrayList<FileArrayItem> fileList = new ArrayList<FileArrayItem>();
    /**
     * Non-null exactly while a progress fragment is owned by this activity; startProgressIndicator
     * and stopProgressIndicator use it as their guard.
     */
    protected OnlineServiceProgressDialogFragment progressDialog = null;
    /**
     * Defaults to the root "/", and the same default is used when the restored bundle has no
     * value.
     */
    protected String currentDir = "/";
    protected String prevDir;
    /**
     * Source of the rows that drawFileList shows, in list order. It survives recreation through
     * the ENTRY_LIST key.
     */
    ArrayList<SerializableFileEntry> entryList = new ArrayList<SerializableFileEntry>();
    /**
     * Restored from DIR_STACK only when the stored value really is a Stack; otherwise the empty
     * stack created here is kept.
     */
    protected Stack<String> dirStack = new Stack<String>();

    protected NormalAlertDialog mDlg;
    /**
     * 0 means no error dialog has been shown yet. showAlertDialog sets it to 1 and this class
     * never clears it, so later error messages are dropped unless a subclass resets it.
     */
    protected int isErrDlgVisible;

    /**
     * This field and saveRemoteFileName are filled only in FILE_SAVE mode, from intent extras, and
     * stay null if those extras are absent.
     */
    protected String saveLocalFileName;
    protected String saveRemoteFileName;
    /**
     * Stays FILE_SELECT when the MODE extra is missing or matches no known value.
     */
    protected Mode mode = Mode.FILE_SELECT ;

    /**
     * Constant names double as the MODE extra strings: onCreate compares against them and
     * startMainActivity sends mode.toString(), so renaming a constant changes the strings
     * exchanged between screens.
     */
    public enum Mode {
        FILE_SELECT,
        FILE_SAVE,
        PHOTO_SELECT,
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d(LogUtils.m());

        final String modeString = getIntent().getStringExtra("MODE");

        if (modeString != null) {
            LogUtils.d(LogUtils.m() + ":" + modeString);

            // Exact, case-sensitive match; any other string, including "FILE_SELECT" itself,
            // leaves the default mode in place.
            if (modeString.equals("FILE_SAVE")) {
                mode = Mode.FILE_SAVE;
                saveLocalFileName  = getIntent().getStringExtra("LOCAL_FILE_NAME");
                saveRemoteFileName = getIntent().getStringExtra("REMOTE_FILE_NAME");
            } else if (modeString.equals("PHOTO_SELECT")) {
                mode = Mode.PHOTO_SELECT ;
            }
        }

        // On recreation the tmp folder step is skipped, because it was already made on the first
        // start.
        if ( savedInstanceState != null) {
            currentDir = savedInstanceState.getString("CURRENT_DIR", "/");
            prevDir = savedInstanceState.getString("PREV_DIR", "/");
            // Reads back the list stored under ENTRY_LIST by onSaveInstanceState; the key names
            // must stay in step with those writes.
            entryList = (ArrayList<SerializableFileEntry>) savedInstanceState.getSerializable("ENTRY_LIST");
            final Serializable s = savedInstanceState.getSerializable("DIR_STACK");
            // The instanceof test also rejects null, so a missing DIR_STACK key leaves the fresh
            // stack untouched.
            if ( s instanceof Stack) {
                dirStack = (Stack<String>) savedInstanceState.getSerializable("DIR_STACK");
            }
            LogUtils.d(LogUtils.m() + ":" + currentDir + ":" + prevDir);
        } else {
            // With TMP_DIR = "tmp/", this gives getFilesDir() followed by "/tmp/", e.g.
            // .../files/tmp/.
            String path = getFilesDir() + "/" + TMP_DIR;
            File carDir = new File(path);
            if (!carDir.exists()) {
                // If the folder cannot be made, the failure is only logged and creation continues.
                if (!carDir.mkdir()) {
                    Log.e("hydrogen", "mkdir(internal)");
                }
            }
        }
    }

    @Override
    protected void onResume() {
        LogUtils.d(LogUtils.m());
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.d(LogUtils.m() + ":");
        // These four keys are the ones onCreate reads back; keep both sides matching.
        outState.putString("PREV_DIR", prevDir);
        outState.putString("CURRENT_DIR", currentDir);
        outState.putSerializable("ENTRY_LIST", entryList);
        outState.putSerializable("DIR_STACK", dirStack);
    }

    /**
     * 通信エラーダイアログのボタンの処理
     * @param id
     * @param value
     */
    @Override
    public void onDialogOK(final int id, Object value) {
        LogUtils.d(LogUtils.m() + ":" + id);
        // Only DIALOG_SIGNIN_ERROR is acted on; any other id is logged and ignored.
        switch (id){
        case DIALOG_SIGNIN_ERROR:
            finish();
            break;
        }
    }

    /**
     * プログレスダイアログを開く
     */
    protected void startProgressIndicator() {

        // A second call while a progress dialog is up does nothing, so nested operations share one
        // indicator under the tag "progress".
        if ( progressDialog == null) {
            progressDialog = OnlineServiceProgressDialogFragment.newInstance();
            progressDialog.show(getSupportFragmentManager(), "progress");
        }
    }

    /**
     * プログレスダイアログを閉じる
     */
    protected void stopProgressIndicator() {

        // Calling this when no progress dialog is open does nothing.
        if ( progressDialog != null) {
            // When the fragment has no dialog yet, the pending fragment is removed instead. An
            // IllegalStateException is logged, and the reference is cleared either way so the
            // next start creates a new dialog.
            if ( progressDialog.getDialog() != null ) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalStateException e) {
                    LogUtils.d(LogUtils.m() + ":" + e.getLocalizedMessage());
                }
            } else {
                progressDialog.dismissAllowingStateLoss();
            }
            progressDialog = null;
        }
    }

    /**
     * 読み込み可能なファイルであるかを確認
     * @param file
     * @return true なら表示可能 false なら不可能
     */
    protected boolean isValidFile(final String file) {

        // Image extensions, all lowercase, because the test below lowercases the file name before
        // matching.
        final String[] strFormats   = { ".jpg", ".jpeg", ".png", ".bmp", ".gif", ".tif", ".tiff" };
        final String[] tapeStrFormats = { ".le1", ".le2" };

        // FILE_SELECT accepts the union: the image extensions followed by the tape extensions.
        String[] allStrFormats = new String[strFormats.length+tapeStrFormats.length];
        System.arraycopy( strFormats,      0, allStrFormats, 0,               strFormats.length );
        System.arraycopy( tapeStrFormats,  0, allStrFormats, strFormats.length, tapeStrFormats.length );

        String[] checkFileformats = null;
        // FILE_SAVE lists only tape files and PHOTO_SELECT only images, so the same folder shows
        // different entries per mode.
        switch (mode ) {
        case FILE_SELECT:
            checkFileformats = allStrFormats;
            break;
        case FILE_SAVE:
            checkFileformats = tapeStrFormats;
            break;
        case PHOTO_SELECT:
            checkFileformats = strFormats;
            break;
        }

        // srcPosition is where the extension would start if the name ended with it, and the last
        // match must sit exactly there. For "Photo.JPG", 9 - 4 = 5 and
        // "photo.jpg".lastIndexOf(".jpg") = 5, so it passes. Both values must be above 0, so a
        // bare ".png" is rejected. "x.jpeg" fails on ".jpg" (index -1) but passes on ".jpeg".
        for ( final String str : checkFileformats) {
            final int srcPosition= file.length() - str.length();
            final int matchPosition = file.toLowerCase().lastIndexOf(str);
            if ( srcPosition > 0 && matchPosition > 0 &&  srcPosition == matchPosition) {
                return true;
            }
        }
        return false;
    }

    /**
     * ファイルリストの描画
     * @param isRoot true:ルートパスを表示 false:ルートパス以外表示
     */
    protected void drawFileList(final boolean isRoot) {
        // Clearing first means the list shows only the current entryList, and no rows from the
        // previous folder remain.
        adapter.clear();
        if ( !isRoot) {
            // The ".." row goes in as a folder before all entries, so it is always the first row
            // outside the root.
            addFileList(true, PREV_DIR_FILE_NAME);    // ルート以外は上位ディレクトリ移動用のドットを追加
        }
        for ( final SerializableFileEntry e : entryList) {
            addFileList( e.isDir , e.fileName);
        }
    }

    /**
     * ファイル一覧にアイテムを追加する
     * @param isDir true:フォルダ false:ファイル
     * @param name
     */
    protected void addFileList(final boolean isDir, final String name) {
        // フォルダ、ファイルそれぞれ画像を設定
        int img = R.drawable.file_e;
        if (isDir) {
            img = R.drawable.directory_e;
        }
        // ArrayAdapter notifies its view on add by default, so each added row shows up without a
        // separate refresh.
        adapter.add(new FileArrayItem(img, name));
    }

    /**
     * エラーAlertDialog表示
     * @param msg
     */
    protected void showAlertDialog(final String msg) {

        // Once the flag is 1, further calls show nothing, which keeps a burst of errors from
        // stacking dialogs.
        if ( isErrDlgVisible == 0 ) {
            final FragmentManager fm = getSupportFragmentManager();
            final Bundle args = new Bundle();
            args.putString("TITLE",getString(R.string.Online_Service_Error_Title));
            args.putString("MESSAGE", msg);
            mDlg = new NormalAlertDialog();
            mDlg.setArguments(args);
            // The dialog has no OK button and cannot be cancelled by back or an outside tap; it is
            // tied to DIALOG_SIGNIN_ERROR, which onDialogOK answers by finishing.
            mDlg.setOkButtonDisplay(false);
            mDlg.setCancelable(false);
            mDlg.setDialogCallback( this, DIALOG_SIGNIN_ERROR );
            // show throws IllegalStateException if called after the state has been saved; the
            // exception is printed, and the flag below is still set.
            try {
                mDlg.show(fm, "dialog");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            isErrDlgVisible = 1;
        }
    }

    /**
     * ファイルを選択したのちテーププリントまたは画像選択アクティビティへ遷移する
     * ことを試みる
     * @param localFilePath
     * @param localFileName
     * @param self
     */
    public void startMainActivity(final String localFilePath, final String localFileName,
            final BaseOnlineServiceActivity self) {
        LogUtils.d(LogUtils.m() + ":" + localFilePath + ":" + localFileName);
        // Files that FileUtils.isLe1File accepts open the tape screen; every other file goes to
        // photo selection.
        if (FileUtils.isLe1File(localFilePath)) {
            // テーププリント画面を開く
            Intent intent = new Intent(self, MainActivity.class);
            intent.putExtra("MAIL_TAPE_PATH", localFilePath);
            // The extra holds the concrete subclass name taken from self, not this base class
            // name.
            intent.putExtra("FROM_ACTIVITY", self.getClass().getSimpleName());
            startActivity(intent);
        } else {
            // 画像選択画面を開く
            Intent intent = new Intent(self, PhotoSelectActivity.class);
            intent.putExtra("FROM_ACTIVITY_PHOTOS", self.getClass().getSimpleName());
            intent.putExtra("LOCAL_FILE_PATH", (String) localFilePath);
            intent.putExtra("MODE", mode.toString());
            // Request code 0; a result code of 999 from that screen is handled in
            // onActivityResult.
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 画像選択画面でファイルを読み込めなかった
        if (resultCode == 999) {
            // The request code is not checked, so a 999 result from any launched activity shows
            // this error.
            unableToLoadError();
        }
    }

    /**
     * ファイルが読み込めなかった時のエラーメッセージを表示する
     */
    private void unableToLoadError() {

        // Unlike showAlertDialog, this has no title, no callback and no isErrDlgVisible guard, and
        // it reuses the "dialog" tag.
        FragmentManager fm = getSupportFragmentManager();
        Bundle args = new Bundle();
        final String message = getResources().getText(R.string.File_Error).toString();
        args.putString("MESSAGE", message);
        NormalAlertDialog dialog = new NormalAlertDialog();
        dialog.setArguments(args);
        dialog.setOkButtonDisplay(false);
        dialog.show(fm, "dialog");
    }

    /**
     * ファイル保存アクティビティを閉じる処理
     */
    protected void fileUploadFinish(final boolean result, final String message) {
    	LogUtils.d(LogUtils.m() + ":" + result + ":" + message);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        // The caller reads success from RESULT, because the result code below is always RESULT_OK.
        bundle.putBoolean("RESULT", result);
        bundle.putString("RESULT_MESSAGE", message);
        intent.putExtras(bundle);

        setResult(RESULT_OK,intent);
        // Before finishing, the current tape in TapeManager is flagged as saved.
        TapeManager.getInstance().getCurrentTape().setSaved(true);
        finish();
    }

    /**
     * ボタンのenable制御をする際に使う
     * @param btn
     * @param enable
     */
    protected void setButtonEnable(final Button btn, boolean enable) {

        // The text color is changed together with the enabled state, so a disabled button also
        // looks disabled.
        if ( enable == true ) {
            btn.setTextColor(getResources().getColor(R.color.bland_epson));
        } else {
            btn.setTextColor(getResources().getColor(R.color.text_disable));
        }
        btn.setEnabled(enable);
    }

    /**
     * ファイル名の拡張子を.le2に補正します。
     * @param fname ファイル名に拡張子がついたもの
     * @return 拡張子.le2のファイル名
     */
    protected String getRemoteFileNameWithLe2Ext(String fname) {

        // null is returned as-is and an empty name is returned unchanged, with no extension added.
        if ( fname == null ) return null;
        if ( fname.equals("") ) return fname;

        // The text after the last dot is kept and never replaced. "label.le1" becomes
        // "label.le1.le2", "v1.2" becomes "v1.2.le2", "label" becomes "label.le2", and "label.LE2"
        // stays as it is because the check ignores case.
        int lastIndex =  fname.lastIndexOf(".");
        String extension;
        if( lastIndex != -1 ){
            extension = fname.substring(lastIndex);
            if(extension.equalsIgnoreCase(".le2")){
                // .le2の場合は変更しない
            }else{
                // 末尾に.le2を付加する
                fname += ".le2";
            }
        } else {
            // 拡張子がない場合の処理
            fname += ".le2";
        }

        return fname;
    }
}
