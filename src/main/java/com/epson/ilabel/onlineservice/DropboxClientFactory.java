/*
 * Holds one process-wide Dropbox client built from an access token and shared by every caller
 * until it is cleared. init must run before getClient, which otherwise throws. Once a client is
 * built, later init calls keep the existing client and token, so switching accounts needs
 * clearClient first.
 */
package com.epson.ilabel.onlineservice;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {

	private static DbxClientV2 sDbxClient;

	public static void init(Context context, String accessToken) {
		if (sDbxClient == null) {
			PackageManager packageManager = context.getPackageManager();
			// The user agent is "iLabel/" plus the app's version name, or just "iLabel/" if the
			// package info can't be read.
			StringBuilder userAgent = new StringBuilder("iLabel/");
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
				userAgent.append(packageInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(userAgent.toString())
					.withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();

			sDbxClient = new DbxClientV2(requestConfig, accessToken);
		}
	}

	public static DbxClientV2 getClient() {
		// The activity's worker threads catch this as a generic Exception and show an error alert.
		if (sDbxClient == null) {
			throw new IllegalStateException("DbxClient not initialized.");
		}

		return sDbxClient;
	}

	public static void clearClient() {
		if(sDbxClient != null) {
			sDbxClient = null;
		}
	}

}
