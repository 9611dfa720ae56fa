/*
 * Decodes TIFF files into ARGB_8888 bitmaps through a native decoder, and checks whether a path
 * ends in a TIFF extension.
 */
package com.epson.ilabel.utility;

import android.content.Context;
import android.graphics.Bitmap;

import com.tiffdecoder.TiffDecoder;

/**
 * 
 * TIFFのデコードヘルプクラス
 *
 */
public class TiffHelper {
	/**
	 * TIFFのデコード処理
	 * @param context
	 * @param filepath
	 * @return
	 */
	public static Bitmap decodeFile(Context context, String filepath) {
		Bitmap bmp = null;
		LogUtils.d(LogUtils.m() + ":" + filepath);

		String localFilePath = filepath;
		
		int width = 0;
		int height = 0;
		// The decoder keeps the open image as static native state, so the open, the pixel and size
		// reads, and the close must run in this order, with no other decode in between. If open
		// returns -1, null is returned.
		int result = TiffDecoder.nativeTiffOpen(localFilePath);

		if (result != -1) {
			LogUtils.d(LogUtils.m() + ":" + result);
	
			int[] pixels = TiffDecoder.nativeTiffGetBytes();
			width = TiffDecoder.nativeTiffGetWidth();
			height = TiffDecoder.nativeTiffGetHeight();
			bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			TiffDecoder.nativeTiffClose();
		}

		return bmp;
	}

	/**
	 * 読み込み可能なTIFFであるか否かを確認します
	 * @param filepath
	 * @return
	 */
	public static boolean isValidFile(String filepath) {
		final String[] TIFF_EXTENSION = new String[] {
				".tif",
				".tiff",
		};
		// The check is a case-insensitive suffix match, so "scan.TIFF" passes; null and empty
		// paths fail.
		if (filepath == null || filepath.length() == 0) {
			return false;
		}
		for (String ext : TIFF_EXTENSION) {
			if (filepath.toLowerCase().substring(filepath.length() - ext.length()).equals(ext)) {
				return true;
			}
		}
		return false;
	}

}
