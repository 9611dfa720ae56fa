/*
 * Builds values the app sends with its web API calls: a common query fragment with the application
 * name and language, plus the app version, OS version, device model and a per-install identifier.
 */
package com.epson.ilabel.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.epson.ilabel.R;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebApiAppendixHelper {

    /**
     * WebAPIの引数共通部分を返す。
     * @param context
     */
	public static String getAppendix(Context context) {
		// The result has the form application=<app name>(Android)&language=<English language
		// name>.
		StringBuffer buff = new StringBuffer();

		buff.append("application").append("=").append(getApplication(context)).append("&");
		buff.append("language").append("=").append(LanguageHelper.getEnglishName());

		return buff.toString();
	}



	/**
	 * アプリケーション名の取得
	 * @return
	 */
	public static String getApplication(Context context) {
		return context.getResources().getString(R.string.app_name) + "(Android)";
	}

	/**
	 * Androidアプリのバージョンを取得する
	 */
	public static  String getAppVersion(Context context) {
		// The resource string is only a default: it is replaced by the package's versionCode, and
		// kept if the package lookup throws.
		String versionCode = context.getResources().getString(R.string.wlw_011_app_version);

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = new Integer(packageInfo.versionCode).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	public static String getOSVersion() {
		// FINGERPRINTからバージョンとビルドIDを取り出す
		String androidVersion = "";

		// FINGERPRINT has the form brand/product/device:release/id/incremental:type/tags. For
		// "b/p/d:13/AB1/9:user/keys", group 1 is "13" and group 2 is "AB1", giving "13 (AB1)".
		// Without a match, the release string is followed by " (null)".
		Pattern patternAndroidVersion = Pattern.compile(".+:(.+)/(.+)/.+:.+");
		Matcher matcherAndroidVersion = patternAndroidVersion.matcher(android.os.Build.FINGERPRINT);

		if(matcherAndroidVersion.find()) {
			androidVersion = matcherAndroidVersion.group(1) + " (" + matcherAndroidVersion.group(2) + ")";
		} else {
			androidVersion = android.os.Build.VERSION.RELEASE + " (null)";
		}

		return androidVersion;
	}

	public static String getUUID(Context context) {
		String uuid = null;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		uuid = sharedPref.getString("Prefs_UUID", null);
		// A random upper-case UUID is generated on the first call, or whenever the stored value is
		// empty, and saved under Prefs_UUID so that later calls return the same value.
		if (uuid==null || uuid.length()==0) {
			uuid = UUID.randomUUID().toString().toUpperCase();
			sharedPref.edit().putString("Prefs_UUID", uuid).apply();
		}
		return uuid;
	}

	public static String getDeviceModelName() {
		return android.os.Build.MODEL;
	}
}
