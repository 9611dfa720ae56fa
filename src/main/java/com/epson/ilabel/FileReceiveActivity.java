/*
 * Handles a VIEW intent for a file by turning it into a local file path and handing that path to
 * DushBoardActivity as MAIL_TAPE_PATH. If another instance is already running, it shows a dialog
 * instead. That dialog's onDialogOK result finishes this activity unless the value is "ROTATION".
 * When no path can be found, the activity finishes.
 */
package com.epson.ilabel;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.InputStream;

public class FileReceiveActivity extends BaseActivity implements DialogCallback {

	// ダイアログID
	private static final int DIALOG_ALREADY_RUNNING = 1;

	/**
	 * 画面生成時
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ContentView
		setContentView(R.layout.activity_filereceive);

		// 既に起動されているかどうか
		boolean isAlreadyRunning = Utility.checkAlreadyRunning(this);

		// 二重起動している場合はダイアログを表示する
		if (isAlreadyRunning) {
			// 二重起動ダイアログ表示
			Utility.showMessageAlreadyRunning(this, this, DIALOG_ALREADY_RUNNING);
			return;	// 終了
		}
		// パラメータ取得
		getParameter();
	}

	/**
	 * 起動したIntentからデータを取得して処理を実施する。
	 * メール本文からファイルが起動された場合の処理
	 */
	private void getParameter() {
		String filePath = null;
		Intent intent = getIntent();

		if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {

			//Android8.x　start ContentResolverを使用する
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {

				Uri uri = intent.getData();
				InputStream is = null;
				try {

					// 入力ストリームを生成する。
					is = FileReceiveActivity.this.getContentResolver().openInputStream(uri);
					filePath = this.getFilePathPreview(intent,uri.toString());
					File file = new File(filePath);
					createFileWithInputStream(is,file);

					is.close();

				} catch (Exception e) {
					e.printStackTrace();
					filePath = null;
					if (is != null) {
						try {
							is.close();
						} catch (Exception ignored) {
						}
					}
				}

			}else{
				String fname[] = getIntent().getDataString().split("//");
				if(fname.length == 2) filePath = fname[1];
			}
		}

		if (null != filePath) {
			// DushBoardActivityに切り替え
			Intent mainIntent = new Intent(this,DushBoardActivity.class);
			mainIntent.putExtra("MAIL_TAPE_PATH", filePath);
			this.startActivity(mainIntent);

			// Marks file execution as not complete in m_App after starting the dashboard. This
			// activity does not finish on this path.
			m_App.setFileExecuteComplete(false);

		} else {
			finish();
		}
	}

	/* (非 Javadoc)
	 * @see com.epson.ilabel.DialogCallback#onDialogOK(int, java.lang.Object)
	 */
	@Override
	public void onDialogOK(int id, Object value) {
		switch (id) {
		case DIALOG_ALREADY_RUNNING:
			if (!((String) value).equals("ROTATION")) {
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// After recreation, registers this new instance with m_App as the dialog callback.
		m_App.setDialogCallback(this);
	}

}
