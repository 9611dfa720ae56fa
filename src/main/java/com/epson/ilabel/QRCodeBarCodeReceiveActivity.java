/*
 * Handles an incoming URI: unless Utility reports the app already running, it decodes the URI,
 * drops the scheme and "://", and splits the rest at the first "=" into a command and a text. If
 * the command is one of nine barcode codes, it is passed with its text to DushBoardActivity as
 * extras. Anything else opens DushBoardActivity with no extras, and each path then finishes. When
 * the app is already running, Utility shows an alert whose OK comes back through onDialogOK, which
 * finishes unless the data is "ROTATION".
 */
package com.epson.ilabel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class QRCodeBarCodeReceiveActivity extends BaseActivity implements
		DialogCallback {

	private final static int DIALOG_ALREADY_RUNNING = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean isAlreadyRunning = Utility.checkAlreadyRunning(this);
		if (isAlreadyRunning) {
			// すでに起動している場合、メッセージを表示して終了する
			Utility.showMessageAlreadyRunning(this, this,
					DIALOG_ALREADY_RUNNING);
		} else {
			Intent intent = getIntent();
			Uri uri = intent.getData();

			Log.d("QRCodeBarCodeReceiveActivity", "URI = " + uri.toString());
			Log.d("QRCodeBarCodeReceiveActivity",
					"decode URI = " + Uri.decode(uri.toString()));
			Log.d("QRCodeBarCodeReceiveActivity", "scheme = " + uri.getScheme());

			// コマンド部分取得
			String uristr = uri.toString();
			uristr = Uri.decode(uristr);
			String scheme = uri.getScheme();
			String param = uristr.substring(scheme.length() + 3);

			// 直前の = までをコマンドとして取得する
			int pos = param.indexOf("=");
			// Without an "=" there is no command, so the dashboard opens with no barcode extras.
			if (pos == -1) {
				Intent LabelEditIntent = new Intent(this, DushBoardActivity.class);
				startActivity(LabelEditIntent);	
				finish();
			} else {
				// Splitting at the first "=" means a decoded value "QRC=a=b" gives command "QRC"
				// and text "a=b", so the text may itself contain "=".
				String command = param.substring(0, pos);
				String text = param.substring(pos + 1);
				Log.d("QRCodeBarCodeReceiveActivity", "param ="
						+ param);
				Log.d("QRCodeBarCodeReceiveActivity", "command =" + command);
				Log.d("QRCodeBarCodeReceiveActivity", "value =" + text);

				if (command.equals("QRC") || command.equals("C39")
						|| command.equals("C28") || command.equals("ITF")
						|| command.equals("BAR") || command.equals("UPA")
						|| command.equals("UPE") || command.equals("EA8")
						|| command.equals("EA3")) {
					// コマンドがバーコード
					Intent LabelEditIntent = new Intent(this, DushBoardActivity.class);
					// Both extras are set only for the listed commands; the receiver gets the
					// command code and everything after the first "=".
					LabelEditIntent.putExtra("BARCODECOMMAND", command);
					LabelEditIntent.putExtra("BARCODETEXT", text);
					startActivity(LabelEditIntent);
					finish();
				} else {
					// コマンドがバーコードではない
					Intent LabelEditIntent = new Intent(this, DushBoardActivity.class);
					startActivity(LabelEditIntent);
					finish();
				}
			}
		}
	}


	@Override
	public void onDialogOK(int id, Object data) {
		switch (id) {
		case DIALOG_ALREADY_RUNNING:
			// The data is cast to String, so the dialog must pass a String for this id.
			String cmd = (String) data;
			// Rotation がテキストになければ終了する。
			if(!cmd.equals("ROTATION")){
				finish();
			}
			break;
		default:
			break;
		}

		return;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// コールバックの取得を忘れない
		m_App.setDialogCallback(this);
	}

}
