package com.epson.ilabel.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a short text, such as an account name kept in the preferences, so that it is not
 * stored in the clear. AES-128/CBC with a random key made once for this installation and kept in
 * the app's private preferences, and a random IV for each call; the result is the IV followed by
 * the cipher text, in Base64. decryption gives back what encryption was given, or null for text
 * it cannot decrypt.
 */
public class CipherHelper {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String KEY_PREFERENCES = "CipherHelper";
	private static final String KEY_NAME = "Key";
	private static final int IV_LENGTH = 16;

	public static String encryption(Context context, String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(context), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

			byte[] result = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String decryption(Context context, String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] data = Base64.decode(text, Base64.NO_WRAP);
			if (data.length <= IV_LENGTH) {
				return null;
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(context), new IvParameterSpec(data, 0, IV_LENGTH));
			byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// The key is made at the first call and read back after that.
	private static synchronized SecretKeySpec getKey(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
		String stored = prefs.getString(KEY_NAME, null);
		byte[] key;
		if (stored == null) {
			key = new byte[16];
			new SecureRandom().nextBytes(key);
			prefs.edit().putString(KEY_NAME, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
		} else {
			key = Base64.decode(stored, Base64.NO_WRAP);
		}
		return new SecretKeySpec(key, "AES");
	}
}
