/*
 * Exposes one method to a WebView's JavaScript that stores a checkbox state as a boolean
 * preference.
 */
package com.epson.ilabel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import androidx.preference.PreferenceManager;

class WebAppInterface {
	private Activity activity;

	WebAppInterface(Activity a) {
		this.activity = a;
	}

	@JavascriptInterface
	public void changeCheckBoxNextTime(int isCheck) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

		// Only 1 stores true, and any other value stores false. commit() writes synchronously.
		if (isCheck == 1) {
			settings.edit().putBoolean("ConfLabelEditorMobileCheckShow", true).commit();
		} else {
			settings.edit().putBoolean("ConfLabelEditorMobileCheckShow", false).commit();
		}
	}
}
