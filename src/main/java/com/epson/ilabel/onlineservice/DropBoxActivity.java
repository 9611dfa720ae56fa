/*
 * Lets the user sign in to Dropbox, browse its folders, and either download a chosen file for the
 * caller or upload a local file into the current folder. Sign-in state lives in a token kept in
 * private SharedPreferences. After the OAuth round trip, onResume picks up that token, stores it
 * and hands it to DropboxClientFactory, whose shared client every background call then uses.
 * Folder listing, download and upload each run on a new thread and post UI changes back through
 * handler, with a progress indicator started before the work and stopped in finally. Two lists are
 * kept in step: entryList holds the Dropbox paths and the adapter holds the rows shown, offset by
 * a leading ".." row outside the root.
 */
package com.epson.ilabel.onlineservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.DbxPathV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.epson.ilabel.R;
import com.epson.ilabel.utility.LogUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DropBoxActivity extends BaseOnlineServiceActivity
{
	/**
	 * Name of the private preferences file and the key inside it that hold the OAuth2 access
	 * token; hasToken, deleteToken, onCreate and onResume all read the same pair.
	 */
	static final String DROPBOX_KEY = "drop_box_auth";
	static final String OAUTH_TOKEN_KEY = "oauth2_token";

	private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";

	/**
	 * Outer-instance reference passed to startMainActivity from inside the download thread's
	 * anonymous Runnable.
	 */
	DropBoxActivity self = this;

	private Button btnSave;
	private LinearLayout layoutBottom;
	private EditText  editTextFileName;

	/**
	 * Set when the sign-in button launches OAuth, so that onResume reports a failure only when the
	 * user actually tried to sign in and came back without a token; it is cleared after the alert.
	 */
	private boolean signinStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LogUtils.d(LogUtils.m());

		setContentView(R.layout.activity_online_service);

		layoutBottom = (LinearLayout)findViewById(R.id.layoutBottom);
		// The file-name box and the save row are only set up for FILE_SAVE, so editTextFileName
		// stays null in the other modes and must not be used there.
		if(mode != Mode.FILE_SAVE) {
			layoutBottom.setVisibility(View.GONE);
		} else {
			editTextFileName = (EditText)findViewById(R.id.editTextFileName);
			editTextFileName.setText(saveRemoteFileName);
		}

		btnSave = (Button)findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ファイル名文字列取得
				String remoteFileName = editTextFileName.getText().toString();

				// ファイル名文字列加工
				remoteFileName = getRemoteFileNameWithLe2Ext(remoteFileName);

				// Avoids a doubled slash at the root; for example, a current folder of "/labels"
				// and the name "a" gives "/labels/a".
				if (isRootDir(currentDir)) {
					fileUpload(saveLocalFileName, currentDir + remoteFileName);
				} else {
					fileUpload(saveLocalFileName, currentDir + "/" + remoteFileName);
				}
			}
		});

		btnSignInOut = (Button)findViewById(R.id.btn_sign_in_out);
		btnSignInOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a stored token this starts the Dropbox OAuth flow, whose result arrives
				// in onResume; with a token it signs out by dropping both the token and the shared
				// client.
				if(! hasToken()) {
					Auth.startOAuth2Authentication(DropBoxActivity.this, APP_KEY);
					signinStarted = true;
				} else {
					deleteToken();
					setupSigninView();
				}
			}
		});

		listView = (ListView)findViewById(R.id.listView);
		
		adapter = new FileArrayAdapter(this, R.layout.list_row_file, fileList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				LogUtils.d(LogUtils.m() + ":" + position + ":" + currentDir);
				// Outside the root, row 0 is the ".." row, so tapping it moves up one level via
				// the parent path.
				if(! isRootDir(currentDir) && position == 0) {
					currentDir = DbxPathV2.getParent(currentDir);
					getFileList(currentDir);
				} else {
					if(! isRootDir(currentDir)) {
						// rootのときは先頭にフォルダ移動用の行が挿入されない
						position --;
					}
					// Both entryList and the adapter rows are sorted by name ignoring case, so
					// once the ".." offset is removed the row index matches the entry index.
					SerializableFileEntry e = entryList.get(position);
					if (e.isDir) {
						prevDir = currentDir;
						// parentPath holds the entry's own display path (see addLists), so a
						// folder's path becomes the new current folder and a file's path is what
						// getFile downloads.
						currentDir = e.parentPath;
						getFileList(currentDir);
					}
					else {
						// In save mode, tapping an existing file only copies its name into the box
						// so the user can save under that name.
						if(mode == Mode.FILE_SAVE) {
							editTextFileName.setText(e.fileName);
						} else {
							getFile(e.parentPath, e.fileName);
						}
					}
				}
			}
		});

		textView = (TextView)findViewById(R.id.textView);


		// 既にログイン済みかどうかを取得
		SharedPreferences prefs = getSharedPreferences(DROPBOX_KEY, Context.MODE_PRIVATE);
		String accessToken = prefs.getString(OAUTH_TOKEN_KEY, null);
		if(accessToken != null) {
			// ログイン済みの場合
			if(savedInstanceState == null) {
				initAndLoadData(accessToken);
			} else {
				// 再生成時はFileListに保持された項目を画面に表示させる
				drawFileList(isRootDir(currentDir));
			}
		}
	}

	// Androidデバイスの戻るキーを制御する
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks up the folder tree; it leaves only at the root or when signed out. In
		// PHOTO_SELECT mode it reports a cancel to the caller instead of using the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(! hasToken()) {
				// サインインする前に戻るキーを押した場合には呼び出し元へキャンセルを返して終了する
				if(mode == Mode.PHOTO_SELECT){
					setResult(RESULT_CANCELED, null);
					finish();
				} else {
					return super.onKeyDown(keyCode, event);
				}
			} else {
				if(isRootDir(currentDir)) {
					// ルートディレクトリの場合
					if(mode == Mode.PHOTO_SELECT){
						// 呼び出し元へキャンセルを返して終了する
						setResult(RESULT_CANCELED, null);
						finish();
					} else {
						return super.onKeyDown(keyCode, event);
					}
				}
				else {
					currentDir = DbxPathV2.getParent(currentDir);
					getFileList(currentDir);
				}
			}
			// Returned once the key has been handled here, either by finishing or by moving up a
			// folder.
			return false;
		}
		else return super.onKeyDown(keyCode, event);
	}

	private void getFile(final String fullPath, final String fileName) {
		LogUtils.d(LogUtils.m() + ":" + fullPath + ":" + getFilesDir());

		startProgressIndicator();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DbxClientV2 dbxClient = DropboxClientFactory.getClient();

					// ローカルファイル保存場所生成
					final String localFilePath = getFilesDir() + "/tmp/" + fileName;
					// Downloads into a "tmp" folder under the app's files directory, named after
					// the remote file; the stream is closed in finally even when the download
					// throws.
					FileOutputStream outStream = new FileOutputStream(localFilePath);

					try {
						dbxClient.files().download(fullPath).download(outStream);
					} finally {
						outStream.close();
					}

					// The hand-off to the main activity runs on the UI thread and only in the two
					// selection modes, since in FILE_SAVE a file tap only fills the name box.
					handler.post(new Runnable() {
						@Override
						public void run() {
							switch (mode) {
								case PHOTO_SELECT:
								case FILE_SELECT:
									startMainActivity(localFilePath, fileName, self);
									break;
								default:
									break;
							}
						}
					});
				} catch (DbxException e) {
					// Network and I/O failures show the offline alert; anything else, including an
					// uninitialized client from DropboxClientFactory, shows the download failure
					// message.
					e.printStackTrace();
					showAlertDialog(getString(R.string.Offline_Alert));
				} catch (IOException e) {
					e.printStackTrace();
					showAlertDialog(getString(R.string.Offline_Alert));
				} catch (Exception e) {
					e.printStackTrace();
					showAlertDialog(getString(R.string.Failed_to_download));
				} finally {
					stopProgressIndicator();
				}
			}
		}).start();
	}

	@Override
	protected void onResume()
	{
		LogUtils.d(LogUtils.m());
		super.onResume();

		SharedPreferences prefs = getSharedPreferences(DROPBOX_KEY, Context.MODE_PRIVATE);
		String accessToken = prefs.getString(OAUTH_TOKEN_KEY, null);
		// With no stored token this may be the return from the OAuth screen, so the token is
		// fetched from the SDK, saved, and used to build the client and list the current folder.
		if(accessToken == null) {
			accessToken = Auth.getOAuth2Token();
			if(accessToken != null) {
				prefs.edit().putString(OAUTH_TOKEN_KEY, accessToken).apply();
				initAndLoadData(accessToken);
			} else if(signinStarted){
				showAlertDialog(getString(R.string.Failed_to_sign_in));
				signinStarted = false;
			}
		}

		// Runs on every resume so the button label, list visibility and save button follow the
		// token state, including after a sign-out.
		if(hasToken()) {
			setupSignoutView();
		} else {
			setupSigninView();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		LogUtils.d(LogUtils.m() + ":");
	}

	private void getFileList(final String dir)
	{
		LogUtils.d(LogUtils.m() + ":" + dir);

		startProgressIndicator();

		// The visible rows and the path list are reset on the UI thread before the worker starts
		// filling them again.
		adapter.clear();
		entryList = new ArrayList<SerializableFileEntry>();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DbxClientV2 dbxClient = DropboxClientFactory.getClient();

					// Set before listing so that the root checks below and later taps see the
					// folder being shown.
					currentDir = dir;
					// ルート以外では ".." を追加
					if (!isRootDir(currentDir)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								int imgId = R.drawable.directory_e;
								adapter.add(new FileArrayItem(imgId, ".."));
							}
						});
					}

					ListFolderResult result;
					if (isRootDir(currentDir)) {
						// The Dropbox API v2 addresses the root folder by the empty string, not
						// "/".
						result = dbxClient.files().listFolder("");
					} else {
						result = dbxClient.files().listFolder(currentDir);
					}
					// Folders are always listed; files are listed only when isValidFile accepts
					// their name.
					for (Metadata metadata : result.getEntries()) {
						if (metadata instanceof FolderMetadata) {
							addLists(true, metadata);
						} else if (metadata instanceof FileMetadata) {
							if (isValidFile(metadata.getName())){
								addLists(false, metadata);
							}
						}
					}
				} catch (InvalidAccessTokenException e) {
					// An invalid or revoked token is removed so the next resume shows the sign-in
					// view; this catch must come before the DbxException one because it is a
					// subclass of it.
					deleteToken();
					// デバイスがアクセス権を持っていないか、ユーザーがアクセスを取り消した場合。
					e.printStackTrace();
					showAlertDialog(getString(R.string.Dropbox_Alert));
				} catch (DbxException e) {
					e.printStackTrace();
					showAlertDialog(getString(R.string.Offline_Alert));
				} catch (Exception e) {
					e.printStackTrace();
					showAlertDialog(getString(R.string.Dropbox_Alert));
				} finally {
					stopProgressIndicator();
				}
			}
		}).start();
	}

	protected boolean hasToken() {
		// Sharedpreferenceからアクセストークンを取得
		SharedPreferences prefs = getSharedPreferences(DROPBOX_KEY, Context.MODE_PRIVATE);
		String accessToken = prefs.getString(OAUTH_TOKEN_KEY, null);
		return accessToken != null;
	}

	/**
	 * Called on the worker thread for each listed entry: it adds the path entry and re-sorts
	 * entryList at once, then posts the matching row to the UI thread, where the adapter is
	 * re-sorted with the same ignore-case order so the indexes stay aligned.
	 */
	private void addLists(final boolean isDir, final Metadata metadata)
	{
		entryList.add(new SerializableFileEntry(isDir, metadata.getPathDisplay(), metadata.getName(), null, null));
		Collections.sort(entryList, new Comparator<SerializableFileEntry>() {
			@Override
			public int compare(SerializableFileEntry obj1, SerializableFileEntry obj2) {
				return obj1.fileName.compareToIgnoreCase(obj2.fileName);
			}
		});

		handler.post(new Runnable(){
			@Override
			public void run(){
				StringBuffer logString = new StringBuffer(LogUtils.m() + ":");
				if(!isDir) {
					logString.append(metadata.getPathDisplay());
				}
				logString.append(":" + metadata.getName());
				LogUtils.d(logString.toString());
				addFileList(isDir, metadata.getName());
				// ".." compares lower than every other row and equal to itself, so it stays at
				// index 0, which the item click handler depends on.
				adapter.sort(new Comparator<FileArrayItem>() {
					@Override
					public int compare(FileArrayItem obj1, FileArrayItem obj2) {
						// The ".." row always stays first.
						if ("..".equals(obj2.getText())) return "..".equals(obj1.getText()) ? 0 : 1;
						if ("..".equals(obj1.getText())) return -1;
						return obj1.getText().compareToIgnoreCase(obj2.getText());
					}
				});
			}
		});
	}

	private void setupSigninView() {
		btnSignInOut.setText(R.string.Sign_in);
		listView.setVisibility(View.INVISIBLE);
		textView.setVisibility(View.VISIBLE);
		setButtonEnable(btnSave, false);
	}

	private void setupSignoutView() {
		btnSignInOut.setText(R.string.Sign_out);
		listView.setVisibility(View.VISIBLE);
		textView.setVisibility(View.INVISIBLE);
		setButtonEnable(btnSave, true);
	}

	private void initAndLoadData(String accessToken) {
		DropboxClientFactory.init(this, accessToken);
		getFileList(currentDir);
	}

	private void deleteToken() {
		SharedPreferences prefs = getSharedPreferences(DROPBOX_KEY, Context.MODE_PRIVATE);
		String accessToken = prefs.getString(OAUTH_TOKEN_KEY, null);
		if(accessToken != null) {
			// commit writes synchronously, so hasToken sees the token as gone straight away.
			prefs.edit().remove(OAUTH_TOKEN_KEY).commit();
			// Clearing the client matters because DropboxClientFactory.init ignores a new token
			// while a client already exists.
			DropboxClientFactory.clearClient();
		}
	}

	/**
	 * null, "" and "/" all count as the root folder.
	 */
	private boolean isRootDir(String dir) {
		// ルートディレクトリ判定
		return (dir==null || dir.equals("") || dir.equals("/")) ? true: false;
	}

	private void fileUpload(final String localFileName, final String remoteFileName) {
		// ファイルアップロード
		startProgressIndicator();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DbxClientV2 dbxClient = DropboxClientFactory.getClient();

					InputStream in = openFileInput(localFileName);

					try {
						// ADD mode with autorename never replaces an existing remote file; on a
						// name clash Dropbox picks a new name.
						dbxClient.files().uploadBuilder(remoteFileName)
								.withMode(WriteMode.ADD)
								.withAutorename(true)
								.uploadAndFinish(in);
					} finally {
						in.close();
					}

					handler.post(new Runnable(){
						public void run(){
							// 保存完了通知
							fileUploadFinish(true, getString(R.string.Save_Success));
						}
					});
				} catch (Exception e) {
					// Any failure, including a missing local file or an uninitialized client, is
					// reported through fileUploadFinish with the save error message.
					e.printStackTrace();
					LogUtils.d(LogUtils.m() + ":" + e.getMessage());
					handler.post(new Runnable() {
						@Override
						public void run() {
							// 保存失敗通知
							fileUploadFinish(false, getString(R.string.Save_error_message));
						}
					});
				} finally {
					stopProgressIndicator();
				}
			}
		}).start();
	}
}
