/*
 * Lets the user browse Google Drive folders, open a file from them or upload a local file into the
 * current folder, after signing in with a device account picked through a Google account chooser.
 * Sign-in runs account picker → onActivityResult → OAuth, which fetches a token on a worker thread
 * and then loads the folder listing. The account name is written to encrypted preferences only
 * after that first listing succeeds, and its presence is what later launches treat as "signed in".
 * getFileList, getFile and fileUpload all do their network work on background threads and post UI
 * updates through handler. Folder navigation shares currentDir, dirStack and entryList with the
 * list's click handler.
 */
package com.epson.ilabel.onlineservice;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.PermissionChecker;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.ilabel.R;
import com.epson.ilabel.utility.CipherHelper;
import com.epson.ilabel.utility.LogUtils;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleDriveActivity extends BaseOnlineServiceActivity {
    /**
     * Reference to the activity itself, so that code inside the anonymous Runnables can pass the
     * activity to startMainActivity.
     */
    GoogleDriveActivity self = this;

    private LinearLayout layoutBottom;
    private EditText editTextFileName;
    private Button btnSave;

    // ListView に表示するファイル一覧の ArrayList
    private List<File> mFileList = new ArrayList<File>();

    /**
     * Name of the account chosen in the picker or read back from preferences; it is persisted only
     * once a listing has loaded.
     */
    private String accountName;
    /**
     * Drive client shared by every instance of this activity; it is rebuilt whenever an account is
     * selected or the screen is restored.
     */
    private static Drive service;

    /**
     * Last resultCode delivered to onActivityResult, whatever the request was.
     */
    private int authResultCode;

    static final String GOOGLE_DRIVE_KEY = "google_drive_auth";
    static final String ACCOUNT_NAME_KEY = "account_name";

    static final int REQUEST_ACCOUNT_PICKER = 1;
    static final int REQUEST_AUTHORIZATION  = 2;

    /**
     * OAuth2 credential requesting the full Drive scope; it is static and recreated on every
     * onCreate.
     */
    private static GoogleAccountCredential credential;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d(LogUtils.m());
        setContentView(R.layout.activity_online_service);

        layoutBottom = (LinearLayout)findViewById(R.id.layoutBottom);
        // The file-name row is only used in FILE_SAVE mode; in other modes editTextFileName is
        // never looked up.
        if (mode != Mode.FILE_SAVE) {
            layoutBottom.setVisibility(View.GONE);
        }
        else {
            editTextFileName        = (EditText)findViewById(R.id.editTextFileName);
            editTextFileName.setText(saveRemoteFileName);
        }
        btnSave                 = (Button) findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The typed name is passed through getRemoteFileNameWithLe2Ext before the local
                // file saveLocalFileName is uploaded into the folder being shown.
                String remoteFileName = editTextFileName.getText().toString();

                remoteFileName = getRemoteFileNameWithLe2Ext(remoteFileName);
                fileUpload(saveLocalFileName, currentDir, remoteFileName);
            }
        });

        TextView title = (TextView)findViewById(R.id.screen_title);
        title.setText(R.string.OnlineService_GoogleDrive);

        // Drive accepts the alias "root" as a parent id for the top folder, so the generic "/"
        // start path is converted to it before any query is built.
        if (currentDir.equals("/")) {
            currentDir = "root";
        }

        // The credential starts without an account; one is set from the picker result or from the
        // stored name.
        credential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(DriveScopes.DRIVE));

        btnSignInOut    = (Button) findViewById(R.id.btn_sign_in_out);
        btnSignInOut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no stored name, the button opens the account chooser, and the result
                // returns through REQUEST_ACCOUNT_PICKER. Otherwise it signs out by removing the
                // stored name and hiding the list.
                if (getAccountName() == null) {
                    startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
                }
                else {
                    logOut();
                    btnSignInOut.setText(getString(R.string.Sign_in));
                    listView.setVisibility(View.INVISIBLE);
                    textView.setVisibility(View.VISIBLE);
                }
            }
         });
        listView        = (ListView)findViewById(R.id.listView);
        adapter      = new FileArrayAdapter(this, R.layout.list_row_file, fileList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.d(LogUtils.m() + ":" +
                        position + ":" +
                        currentDir + ":" +
                        prevDir );

                // Outside the root, row 0 is the ".." entry added by getFileList, so clicking it
                // returns to the folder popped from dirStack.
                if (!currentDir.equals("root") && position == 0) {
                    if(!dirStack.isEmpty()) {
                        currentDir = dirStack.pop();
                        getFileList(currentDir, null);
                    }
                }
                else {
                    // Outside the root, entryList has no ".." entry, so rows are shifted by one.
                    // For example, clicking row 3 selects entryList.get(2).
                    if (!currentDir.equals("root")) position--;
                    final SerializableFileEntry e = entryList.get(position);
                    if (e.isDir == true) {
                        dirStack.push(currentDir);
                        currentDir = e.id;
                        getFileList(currentDir, null);
                    }
                    else {
                        if (mode == Mode.FILE_SAVE) {
                            editTextFileName.setText(e.fileName);
                        }
                        else if (mode == Mode.PHOTO_SELECT) {
                            getFile(e.id, e.fileName, e.downloadUrl);
                        }
                        else {
                            getFile(e.id, e.fileName, e.downloadUrl);
                        }
                    }
                }
            }
        });

        textView    = (TextView)findViewById(R.id.textView);
        // A non-null stored name means a listing once succeeded with this account.
        accountName = getAccountName();
        if (accountName == null) {                                              // 未ログイン(初回).
            btnSignInOut.setText(getString(R.string.Sign_in));
            listView.setVisibility(View.INVISIBLE);
            setButtonEnable(btnSave, false);

            // Android 6の権限チェック.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On Android 6 and later, sign-in is only enabled when READ_CONTACTS has been
                // granted; otherwise both buttons stay disabled.
                int result = PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
                if (result == PackageManager.PERMISSION_GRANTED) {                       // 権限あり.
                    // Sign-in ボタンのみ有効.
                    btnSignInOut.setTextColor(getResources().getColor(R.color.bland_epson));
                    btnSignInOut.setEnabled(true);
                } else {                                                                // 権限なし.
                    // 全ボタン無効
                    btnSignInOut.setTextColor(getResources().getColor(R.color.text_disable));
                    btnSignInOut.setEnabled(false);
                }
            }

        }
        else {                                                                  // ログイン済み.

            // Android 6の権限チェック.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int result = PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
                if (result != PackageManager.PERMISSION_GRANTED) {                      // 権限なし.
                    btnSignInOut.setTextColor(getResources().getColor(R.color.text_disable));
                    btnSignInOut.setEnabled(false);
                    btnSave.setTextColor(getResources().getColor(R.color.text_disable));
                    btnSave.setEnabled(false);
                    // Leaves the screen with disabled buttons and does not load any listing.
                    return;
                }
            }

            btnSignInOut.setText(getString(R.string.Sign_out));
            textView.setVisibility(View.INVISIBLE);
            // Fresh start: the stored account is checked against the device and, if valid, the
            // current folder is listed.
            if (savedInstanceState == null) {
                credential.setSelectedAccountName(accountName);
                // 保存された accountName は実在しない可能性があるので、それを判定
                if (credential.getSelectedAccountName() == null) {              // 未ログイン.
                    if (getAccountName() != null) {
                        deleteAccountName();
                    }
                    btnSignInOut.setText(getString(R.string.Sign_in));
                    listView.setVisibility(View.INVISIBLE);
                    textView.setVisibility(View.VISIBLE);
                }
                else {
                    service = getDriveService(credential);
                    getFileList(currentDir, null);
                }
            }
            else {
                // 再表示
                credential.setSelectedAccountName(accountName);
                service = getDriveService(credential);
                // Recreated screen: the list is redrawn from the entries already held rather than
                // fetched again.
                drawFileList(isRootDir(currentDir));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (getAccountName() == null) {         // 未ログイン.
                ret = super.onKeyDown(keyCode, event);
            }
            else {
                // When signed in and below the root, Back moves up one folder instead of closing
                // the screen. Returning false here bypasses super, so the activity stays open.
                if (!isRootDir(currentDir) &&
                    !dirStack.isEmpty()) {
                    currentDir = dirStack.pop();
                    getFileList(currentDir, null);
                    ret = false;
                }
                else {
                    ret = super.onKeyDown(keyCode, event);
                }
            }
            break;
        default:
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtils.d(LogUtils.m() + ":" + requestCode + ":" + resultCode);
        // Recorded for every request code before dispatching on it.
        this.authResultCode = resultCode;

        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        // The chosen account is applied to the credential and a new Drive client
                        // is built, but nothing is persisted until OAuth's listing succeeds.
                        accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {
                            credential.setSelectedAccountName(accountName);
                            service = getDriveService(credential);
                            LogUtils.d(LogUtils.m() + ":" + accountName);
                            OAuth();
                        }
                    }
                }
                break;

            case REQUEST_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    OAuth();
                }
                break;
        }
    }

    /**
     * Fetches a token off the UI thread. On success it shows and loads the current folder, and
     * only a successful load saves the account name and enables Save. If user consent is needed,
     * the consent screen is started and its OK result re-enters here through
     * REQUEST_AUTHORIZATION.
     */
    private void OAuth() {
        (new Thread(new Runnable() {
            public void run() {
                try {
                    // Blocks on the network; any auth or IO failure skips the listing entirely.
                    credential.getToken();

                    LogUtils.d(LogUtils.m());

                    // handlerを介して処理する.
                    handler.post(new Runnable() {
                        public void run() {
                            listView.setVisibility(View.VISIBLE);
                            textView.setVisibility(View.INVISIBLE);
                            // ファイルリストを読み込む
                            getFileList(currentDir, new Callback() {
                                public void onComplete(boolean success) {
                                    if (success) {
                                        btnSignInOut.setText(getString(R.string.Sign_out));
                                        // Persisting here ties the "signed in" state to a listing
                                        // that actually succeeded.
                                        setAccountName(accountName);
                                        setButtonEnable(btnSave, true);
                                    }
                                }
                            });
                        }
                    });
                } catch (UserRecoverableAuthException e) {
                    // Consent screen; onActivityResult calls OAuth again when it returns
                    // RESULT_OK.
                    startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                } catch (GoogleAuthException e) {
                    e.printStackTrace();
                    showAlertDialog(getString(R.string.Failed_to_sign_in));
                } catch (IOException e) {
                    e.printStackTrace();
                    showAlertDialog(getString(R.string.Offline_Alert));
                }
                catch (Exception e) {
                    // Any other failure closes the screen.
                    finish();
                }
            }
        })).start();
    }

    // Drive API を構築
    private Drive getDriveService(GoogleAccountCredential credential) {
        // Builds a Drive client over the Android HTTP transport with Gson JSON parsing, authorised
        // by the given credential and tagged with the app's name.
        Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential);
        builder.setApplicationName("Epson iLabel");
        return builder.build();
    }

    // ファイルのダウンロードはこのメソッドを使う
    private void getFile(final String id, final String fileName, String downloadUrl) {
        // Downloads the Drive file with the given id into files/tmp/<fileName> on a worker thread.
        // In PHOTO_SELECT and FILE_SELECT modes it then hands the local path to startMainActivity.
        // downloadUrl is not used.
        LogUtils.d(LogUtils.m() + ":" + id + ":" + fileName + ":" + getFilesDir());

        startProgressIndicator();
        (new Thread(new Runnable() {
            public void run() {
                try {
                    final String localFilePath = getFilesDir() + "/tmp" + "/" + fileName;
                    final java.io.File tmpDir = new java.io.File(getFilesDir() + "/tmp");
                    // Canonical paths are compared so that a fileName which resolves outside
                    // files/tmp, such as one containing "..", is rejected before any file is
                    // opened.
                    if (!new java.io.File(localFilePath).getCanonicalPath()
                            .startsWith(tmpDir.getCanonicalPath() + java.io.File.separator)) {
                        throw new FileNotFoundException(fileName);
                    }
                    FileOutputStream out = new FileOutputStream(new java.io.File(localFilePath));
                    try {
                        // Streams the file's media content into the local file; the stream is
                        // closed even when the download throws.
                        service.files().get(id)
                                .executeMediaAndDownloadTo(out);
                    } finally {
                        out.close();
                    }

                    handler.post(new Runnable() {
                        public void run() {
                            // In FILE_SAVE mode a file click only fills the name field, so a
                            // download there just stops the indicator.
                            switch (mode) {
                                case PHOTO_SELECT:
                                case FILE_SELECT:
                                    startMainActivity(localFilePath, fileName, self);
                                    break;
                                default:
                                    break;
                            }
                            stopProgressIndicator();
                        }
                    });
                } catch (UserRecoverableAuthIOException e) {
                    // An auth error or SecurityException clears the stored account and reports a
                    // failed download.
                    handler.post(new Runnable() {
                        public void run() {
                            logOut();
                        }
                    });
                    e.printStackTrace();
                    showAlertDialog(getString(R.string.Failed_to_download));
                    stopProgressIndicator();
                } catch (SecurityException e) {
                    handler.post(new Runnable() {
                        public void run() {
                            logOut();
                        }
                    });
                    e.printStackTrace();
                    showAlertDialog(getString(R.string.Failed_to_download));
                    stopProgressIndicator();
                } catch (FileNotFoundException e) {
                    // Path rejection and a missing tmp directory both end here: the indicator is
                    // stopped and no dialog is shown.
                    e.printStackTrace();
                    stopProgressIndicator();
                } catch (IOException e) {
                    e.printStackTrace();
                    showAlertDialog(getString(R.string.Failed_to_download));
                    stopProgressIndicator();
                }
               catch (Exception e) {
                    finish();
                }
            }
        })).start();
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
    }

    @Override
    public void onDialogOK(int id, Object value) {
        // Dialog id 0 closes the activity; other ids are ignored.
        LogUtils.d(LogUtils.m() + ":" + id);
        switch (id) {
            case 0:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Reports whether getFileList finished without a caught error, delivered on the handler
     * thread.
     */
    interface Callback {
        void onComplete(boolean success);
    }

    /**
     * Lists the non-trashed children of folder id dir. The adapter and entryList are reset at once
     * on the calling thread, then every page of results is fetched on a worker thread. Only
     * folders and files accepted by isValidFile are kept, and rows are added through handler. The
     * callback, if any, and stopping the indicator are posted last, after all row updates.
     */
    private void getFileList(final String dir, final Callback callback) {
        LogUtils.d(LogUtils.m() + ":" + dir);

        startProgressIndicator();

        // entryList is replaced, not cleared, and is filled from the worker thread while the row
        // updates are posted.
        adapter.clear();
        entryList = new ArrayList<SerializableFileEntry>();

        (new Thread(new Runnable() {
            public void run() {
                boolean result = true;
                try {
                    Drive.Files.List request = service.files().list();
                    String query = "";
                    // For dir "abc" the query becomes "'abc' in parents and trashed=false".
                    query += "'" + dir + "' in parents";
                    query += " and trashed=false";
                    LogUtils.d(LogUtils.m() + ":" + query);

                    request.setQ(query);

                    mFileList.clear();
                    // Drive returns results in pages; the loop repeats until the next-page token
                    // is null or empty, collecting every page into mFileList.
                    do {
                        FileList files = request.execute();

                        mFileList.addAll(files.getFiles());
                        request.setPageToken(files.getNextPageToken());
                    } while (request.getPageToken() != null &&
                             request.getPageToken().length() > 0);

                    for (final File f : mFileList) {
                        LogUtils.d(LogUtils.m() + ":" + f.getName() + ":" + f.getKind() + ":" + f.getMimeType());
                    }

                    // Posted before any file rows, so ".." is always row 0 outside the root, which
                    // the click handler's position shift depends on.
                    if (!isRootDir(currentDir)) {
                        handler.post(new Runnable() {
                            public void run() {
                                int imgId = R.drawable.directory_e;
                                adapter.add(new FileArrayItem(imgId, ".."));
                            }
                        });
                    }
                    for (final File f : mFileList) {
                        // Files rejected by isValidFile get neither an entry nor a row, which
                        // keeps entryList indices aligned with the visible rows.
                        if (isDir(f) || (isValidFile(f)) ) {
                            // The download URL is stored as an empty string; getFile only needs
                            // the id.
                            entryList.add(new SerializableFileEntry(isDir(f), getParentPath(f), getFileName(f), f.getId(), ""));
                            handler.post(new Runnable() {
                                public void run() {
                                    LogUtils.d(LogUtils.m() + ":" + getParentPath(f) + ":" + getFileName(f));
                                    addFileList(isDir(f), getFileName(f));
                                }
                            });
                        }
                    }
                } catch (final UserRecoverableAuthIOException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        public void run() {
                            logOut();
                            showAlertDialog(getString(R.string.Offline_Alert));
                        }
                    });
                    result = false;
                } catch (SecurityException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        public void run() {
                            logOut();
                            showAlertDialog(getString(R.string.Offline_Alert));
                        }
                    });
                    result = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        public void run() {
                            showAlertDialog(getString(R.string.Offline_Alert));
                        }
                    });
                    result = false;
                }
               catch (Exception e) {
                    // An unexpected error closes the activity, but the callback and indicator stop
                    // are still posted below with result true.
                    finish();
                }

                // Copies result into a final local so the posted Runnable can capture it.
                final boolean result2 = result;
                handler.post(new Runnable() {
                    public void run() {
                        if (callback != null) {
                            callback.onComplete(result2);
                        }
                        stopProgressIndicator();
                    }
                });
            }
        })).start();
    }

    protected String getFileName(File f) {
        return f.getName();
    }

    protected String getParentPath(File f) {
        // Returns the first parent id, or "" when the file has no parents list or its first entry
        // is null.
        return (f.getParents() != null && f.getParents().get(0) != null) ? f.getParents().get(0) : "";
    }

    protected boolean isValidFile(File f) {
        return isValidFile(f.getName());
    }

    protected boolean isDir(File f) {
        // Drive marks folders by this MIME type; an item with no MIME type would throw here.
        return f.getMimeType().equals("application/vnd.google-apps.folder");
    }

    /**
     * Disables Save and removes the stored name; the credential and the Drive client are left as
     * they are.
     */
    private void logOut() {
        setButtonEnable(btnSave, false);
        deleteAccountName();
    }

    private void setAccountName(String accountName) {
        SharedPreferences sp = getSharedPreferences(GOOGLE_DRIVE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The name is encrypted with CipherHelper before storage, and getAccountName reverses
        // this.
        editor.putString(ACCOUNT_NAME_KEY, CipherHelper.encryption(accountName));
        editor.commit();
    }

    private String getAccountName() {
        SharedPreferences sp = getSharedPreferences(GOOGLE_DRIVE_KEY, Context.MODE_PRIVATE);
        String accountName = sp.getString(ACCOUNT_NAME_KEY, null);
        // Returns null when nothing is stored, which every caller treats as "not signed in".
        return accountName != null ? CipherHelper.decryption(accountName) : null;
    }

    private void deleteAccountName() {
        SharedPreferences sp = getSharedPreferences(GOOGLE_DRIVE_KEY, Context.MODE_PRIVATE);
        String accountName = sp.getString(ACCOUNT_NAME_KEY, null);
        // Removes the stored name only when one is present.
        if (accountName != null) {
            sp.edit().remove(ACCOUNT_NAME_KEY).commit();
        }
    }

    /**
     * Uploads files/<localFileName> as text/plain under the name remoteFileName, into the folder
     * whose Drive id is remoteFolderName. The upload runs on a worker thread, and the outcome
     * message goes to fileUploadFinish.
     */
    private void fileUpload(String  localFileName,
                            String  remoteFolderName,
                            String  remoteFileName) {

        String mimeType = "text/plain";
        java.io.File saveDir = getFilesDir();
        final java.io.File fileContent = new java.io.File(saveDir.getAbsolutePath() + "/" + localFileName);
        startProgressIndicator();

        final FileContent mediaContent = new FileContent(mimeType, fileContent);
        final File body = new File();
        body.setName(remoteFileName);
        body.setMimeType(mimeType);
        List<String> parents = new ArrayList<>();
        // Builds a File only to carry the folder id, which becomes the new file's single parent.
        File folder = new File().setId(remoteFolderName);
        parents.add(folder.getId());
        body.setParents(parents);

        // Without a Drive client, for example when no account was ever selected, the screen is
        // closed instead of uploading.
        if (service == null) {
            finish();
        }
        else {
            (new Thread(new Runnable() {
                public void run() {
                    String message = getString(R.string.Save_Success);
                    try {
                        service.files().create(body, mediaContent).execute();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        message = getString(R.string.Save_error_message);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                logOut();
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        message = getString(R.string.Save_error_message);
                    }
                    catch (Exception e) {
                        finish();
                    }

                    // Always called after the upload attempt, with Save_Success or
                    // Save_error_message. It is called from the worker thread.
                    fileUploadFinish(false, message);
                    stopProgressIndicator();
                }
            })).start();

        }
    }

    private boolean isRootDir(String dir) {
        // "root" is the only value treated as the top folder; a real folder id for the same folder
        // would not match.
        return dir.equals("root");
    }
}
