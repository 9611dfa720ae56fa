package com.epson.ilabel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.epson.ilabel.utility.OnClickStopper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * CopyRight画面クラスです。
 */
public class CopyrightActivity extends BaseActivity {

	/*
	----------------------------------------------------------------------
		関数 実装部
	----------------------------------------------------------------------
	 */

	// ライフサイクル
	// 画面生成時
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the branch, because the no-argument setContentView below
		// looks up its labels in this layout.
		setContentView(R.layout.activity_copyright);

		// 初期化処理
		if (m_App.isRequireFinish()){
			// finish警告の為、アクティビティ終了
			finish();
		}
		else{
			// アクティビティ生成
			setContentView();
		}

	}

	/**
	 * InputStreamからbyte[]に変換します。<br>
	 * @param inputStream InputStream
	 * @param readSize 読み込みサイズおよび、BufferedInputStreamのバッファサイズ
	 * @return byte[]
	 * @throws IOException InputStreamの操作時に発生。
	 */
	public static final byte[] readStream( final InputStream inputStream, final int readSize ) throws IOException {
	   // Copies the stream into memory in chunks of at most readSize bytes until read returns -1
	   // at end of stream, or 0. For example, a 5000-byte asset read with 0x800 arrives as 2048,
	   // 2048 and 904 bytes. readSize must be above zero, as BufferedInputStream rejects a size of
	   // 0 or less.
	   final ByteArrayOutputStream o = new ByteArrayOutputStream();
	   final byte[] data = new byte[ readSize ];
	   final BufferedInputStream is2 = new BufferedInputStream( inputStream, readSize );
	   try{
		   while( true ){
			   final int read2 = is2.read( data, 0, readSize );
			   if( read2 <= 0 ){
				   break;
			   }
			   o.write( data, 0, read2 );
	      }
		  // toByteArray returns a copy, so resetting the output stream in finally does not affect
		  // the result.
		  return o.toByteArray();
	   }finally{
		   try{
	         // Closing the buffered wrapper also closes the caller's stream. A failure while
	         // closing is swallowed so that it cannot replace the result or an exception already
	         // thrown.
	         o.reset();
	         is2.close();
	      }catch( final IOException ignored ){
	    	  // ここに来た場合は入力を解放するだけなのでなにもしない
	      }
	   }
	}
	/**
	 * プライバシーステートメント表示ボタンタップ時に発行されるメソッドです。<br>
	 * 指定のURLに含まれるプライバシーステートメントの表示を行います。<br>
	 * @param v View
	 */
	public void showPrivacyStatement(View v){
		// プライバシーステートメントのURLを Web ブラウザで開く
		Uri uri = Uri.parse(getString(R.string.lbl_privacystatement_url));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/**
	 * ソースコードのライセンス表示ボタンタップ時に発行されるメソッドです。<br>
	 * CopyrightActivity内にソースコードのライセンス表示を行う。<br>
	 * @param v View
	 */
	public void showLicence( View v ){

		// OnClickStopperチェック (連打よけ）
		if( OnClickStopper.lock(this) ){
			// Stays null if the asset cannot be read, and the dialog then shows only its title,
			// icon and button.
			String sText = null;

			// ダイアログフラグメントを生成する。
			LicenceDialogFragment newFragment = new LicenceDialogFragment();

			// メッセージ文字を取得する。
			final AssetManager assets = getAssets();
			try{
				// アセットからライセンスファイルを読み込み。
				final InputStream is = assets.open("license.txt");
				// The whole asset is decoded as UTF-8 in one step, so a multi-byte character split
				// across two 2048-byte reads is still decoded correctly.
				sText = new String( readStream(is, 0x800 ), "UTF-8" );
				is.close();

			} catch( final IOException ignored ){
	    	  // 読み込みに失敗した場合はメッセージなしで表示する
			}

			// メッセージを設定する。
			LicenceDialogFragment.setMessage(sText);

			// ダイアログフラグメントを表示する。
			newFragment.show( getSupportFragmentManager(), "dialog");

		}

	}

	/**
	 * ライセンス表示のダイアログフラグメントのクラスです。<br>
	 */
	public static class LicenceDialogFragment extends DialogFragment {

		// メッセージ文字列
		static String s_message = null;

		/**
		 * メッセージ文字列を設定します。<br>
		 * @param message メッセージ文字列
		 */
		static public void setMessage( String message ){
			// The field is static, so the text is shared by every instance and must be set before
			// show(). onCreateDialog reads it when the dialog is built.
			s_message = message;	// メッセージ文字列
		}

		/**
		 * ダイアログ削除時に呼び出されるメソッドです。<br>
		 * @param dialog ダイアログ
		 */
		@Override
		public void onDismiss(final DialogInterface dialog) {
			// Releases the tap lock taken in showLicence, so the license button responds again
			// after the dialog closes.
			OnClickStopper.unlock();
			super.onDismiss(dialog);
		}

		/**
		 * ライセンス表示ダイアログを作成します。<br>
		 * @param savedInstanceState セーブされている状態
		 * @return ライセンス表示ダイアログ
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// ダイアログの生成
			AlertDialog.Builder builder =
					new AlertDialog.Builder(
							getActivity(),
							0 );
			// The OK button has no listener: tapping it just dismisses the dialog, which reaches
			// onDismiss above.
			builder.setIcon(android.R.drawable.ic_dialog_alert)
					// タイトル
					.setTitle(R.string.lbl_license_title)
					// メッセージ
					.setMessage( s_message )
					// ボタン文字
					.setPositiveButton(android.R.string.ok, null);

			return builder.create();
		}
	}

	/**
	 * CopyRight画面を作成します。<br>
	 */
	private void setContentView(){

		// タイトル表示
		TextView lblApp,lblCopyright1,lblCompany,lblCopyright2,lblVersionInfo,lblAppVersion;
		lblApp = (TextView)findViewById(R.id.lbl_appname);
		lblApp.setText(R.string.app_name);

		// Version情報表示
		lblCopyright1 = (TextView)findViewById(R.id.lbl_copyright1);
		lblCopyright1.setText(getString(R.string.lbl_copyright_string1) + " " );
		lblCopyright1.setTextSize(14);

		lblCompany = (TextView)findViewById(R.id.lbl_company);
		// Company name from string.xml
		lblCompany.setText(R.string.lbl_copyright_companyname);
		lblCompany.setTextSize(14);
		// クリックでリンク先を開くようにする。
		lblCompany.setClickable(true);
		// Tapping the company name opens a fixed web address in whatever app handles ACTION_VIEW.
		lblCompany.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.epson.com/");
				Intent intent = new Intent( Intent.ACTION_VIEW, uri );
				startActivity( intent );
			}
		});

		lblCopyright2 = (TextView)findViewById(R.id.lbl_copyright2);
		// DEFAULT copyright from string.xml
		lblCopyright2.setText(R.string.lbl_copyright_string2);
		lblCopyright2.setTextSize(14);

		// Versionラベル
		lblVersionInfo = (TextView)findViewById(R.id.lbl_versioninfo);
		String versionName = null;

		// バージョン取得
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo;
		try {
			// Any exception, not only NameNotFoundException, is replaced by a fallback string
			// resource. The label then reads the version prefix, a space, and either value.
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
			// バージョン取得失敗時は代替文字列を表示する
			versionName = getString(R.string.lbl_copyright_version_no);
		}
		lblVersionInfo.setText(getString(R.string.lbl_copyright_version) + " " + versionName);
		lblVersionInfo.setTextSize(14);

		// リリースアプリ用バージョンラベル
		lblAppVersion = (TextView)findViewById(R.id.lbl_app_version);
		lblAppVersion.setText(getString(R.string.lbl_app_version));
		lblAppVersion.setTextSize(14);
	}

	/**
	 * 推薦アプリの画面表示処理です。<br>
	 * このアプリが既にインストールされている場合はアプリを起動し、<br>
	 * はインストールされていない場合はGooglePlaｙにて該当のリンク先を表示させます。<br>
	 * 
	 * @param view View
	 */
	public void showRecommendedApp(View view)
	{
	    Intent i = null;
	    Intent v = null;
	    boolean call_i = false;

	    final PackageManager pm = getPackageManager();
		try {
			// Looks up the companion app by package. If it is installed, its launch intent is
			// started; otherwise NameNotFoundException leads to a view intent for its store page.
			ApplicationInfo app_info = pm.getApplicationInfo("com.epson.printerlabel", PackageManager.GET_META_DATA);
			if (null != app_info) {
				// インストールされている
				i = pm.getLaunchIntentForPackage("com.epson.printerlabel");
			}
			else {
				// インストールされていない
				i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.epson.printerlabel"));
			}
			// getLaunchIntentForPackage returns null for a package with no launcher activity, and
			// nothing is started then.
			if (null == i) {
				// 起動に必要な URI が存在しないとき(起動できない時)は何もしない。
				return;
			}

			call_i = true;
		} catch (PackageManager.NameNotFoundException e) {
			// インストールされていない場合は Google Play のリンク先を表示する
			v = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.epson.printerlabel"));
			if (null == v) {
				// 起動に必要な URI が存在しないとき(起動できない時)は何もしない。
				return;
			}
		} catch (Exception e) {
	        // その他の何らかの理由で失敗した時は何もしない。
		    return;
		}

		// startするタイミングを1か所にまとめる。
		if (call_i) {
			// Only one startActivity call runs, chosen by call_i: true after a launch intent was
			// found, false after the not-installed path built v.
			startActivity(i);
		} else {
			startActivity(v);
		}
	}

}
