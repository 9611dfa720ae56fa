/*
 * Finds installed fonts and describes them. The constructor creates a custom-font folder in the
 * cache directory and copies the bundled asset fonts into it. getFontList then scans the system
 * font folders plus that folder and reads each file's name table into a FontInfo. Results are kept
 * in a serialized cache file together with each file's last-modified time, so files that have not
 * changed are not parsed again. getFontFamilyList groups the sorted list by family, and the static
 * loadFontList builds one list per process and returns that same list to later callers.
 */
package com.epson.ilabel.font;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.epson.ilabel.common.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * フォントマネージャー
 */
public class FontManager {

	/**
	 * 共有フォントリスト。静的変数のため、プロセス生存中有効。
	 */
	private static List<FontInfo> _sharedFontList;

	/**
	 * フォント情報リスト取得ロック制御
	 */
	private static Semaphore _semaphore = new Semaphore(1);

	/**
	 * フォント検索対象ディレクトリ
	 */
	private static String[] FontDirs = { "/system/fonts", "/system/font", "/data/fonts" };

	/**
	 * フォント情報キャッシュデータファイル
	 */
	private File mFontDataCacheFile;

	/**
	 * フォント情報キャッシュデータファイル名
	 */
	private static String FontDataCacheName = "/font_cache.dat";

	/**
	 * アセットのフォントが格納されているディレクトリ名
	 */
	private static String AssetFontDirName = "Fonts";

	/**
	 * ユーザーフォントを格納するディレクトリ名
	 */
	private static String CustomFontDirPath = "custom_fonts";

	/**
	 * ユーザーフォントを格納するディレクトリ
	 */
	private File mCustomFontDir;

	/**
	 * プレインストールフォントファイル名
	 */
	private static String[] AssetFontFileNames = { "a028014i.ttf", "c093000i.ttf", "z003034l.ttf" };

	/**
	 * コンストラクタ。
	 */
	public FontManager(Context context) {

		File cacheDir = context.getCacheDir();
		if (!cacheDir.exists() || cacheDir.isFile()) {
			cacheDir.mkdirs();
		}
		// FontDataCacheName begins with a slash, so plain concatenation gives a path inside the
		// cache directory.
		mFontDataCacheFile = new File(cacheDir.getAbsolutePath() + FontDataCacheName);

		// フォントディレクトリ作成
		mCustomFontDir = new File(cacheDir, CustomFontDirPath);
		if (!mCustomFontDir.exists() || mCustomFontDir.isFile()) {
			mCustomFontDir.mkdirs();
		}

		AssetManager assetManager = context.getAssets();
		// アセットからフォントのコピー
		for (String fontFileName : AssetFontFileNames) {

			// コピー済の場合はコピーしない
			File dest = new File(mCustomFontDir, fontFileName);
			// An existing regular file counts as already copied, so each asset is copied only when
			// its file is absent.
			if (dest.exists() && dest.isDirectory() == false) {
				continue;
			}
			// コピー
			InputStream is = null;
			try {
				is = assetManager.open(AssetFontDirName + "/" + fontFileName);
				Utils.copyToFile(is, dest);
			} catch (IOException e) {
				// A failed copy is only logged, and the loop goes on with the next asset.
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * フォント情報をフォントファミリーごとにまとめて取得する。
	 * 
	 * @return フォント情報リスト
	 */
	public List<List<FontInfo>> getFontFamilyList() {

		// Grouping follows the name-sorted list, so families appear in order of their first font,
		// and fonts keep name order within a family.
		List<FontInfo> fontList = getFontList();

		List<List<FontInfo>> familyList = new ArrayList<List<FontInfo>>();

		for (FontInfo font : fontList) {
			List<FontInfo> familyFontList = null;
			// Each font is compared with the first entry of every group found so far;
			// TextUtils.equals puts all fonts with a null family into one group.
			for (List<FontInfo> fontOfFamilyList : familyList) {
				if (fontOfFamilyList.size() <= 0) {
					continue;
				}
				FontInfo fontOfFamily = fontOfFamilyList.get(0);
				if (TextUtils.equals(font.fontFamily, fontOfFamily.fontFamily)) {
					familyFontList = fontOfFamilyList;
					break;
				}
			}

			if (familyFontList == null) {
				familyFontList = new ArrayList<FontInfo>();
				familyFontList.add(font);
				familyList.add(familyFontList);
			} else {
				familyFontList.add(font);
			}

		}

		return familyList;
	}

	/**
	 * フォント情報を取得する。
	 * 
	 * @return フォント情報リスト
	 */
	public List<FontInfo> getFontList() {
		// Paths found on disk; paths already served from the cache are removed from this list so
		// only the rest are parsed below.
		List<String> fontFileList = getFontFilePaths();

		List<FontInfo> fontList = new ArrayList<FontInfo>();

		// キャッシュから取得
		List<FontCacheItem> fontCacheList = loadFontCache();
		List<FontCacheItem> deleteCacheList = new ArrayList<FontCacheItem>();
		for (FontCacheItem cache : fontCacheList) {
			// A deleted file reports a last-modified time of 0, which differs from a stored
			// nonzero time, so its entry is re-read and dropped below if that gives no info.
			if (new File(cache.fontInfo.path).lastModified() != cache.lastModifiedTime) {
				// フォントファイルが更新されている場合、再取得
				cache.fontInfo = getFontInfo(cache.fontInfo.path);
			}

			FontInfo font = cache.fontInfo;
			if (font == null || TextUtils.isEmpty(font.path)) {
				// キャッシュ削除対象に追加
				deleteCacheList.add(cache);
			} else {
				fontList.add(font);

				// Removing the path keeps the loop over new files from parsing this file a second
				// time.
				fontFileList.remove(font.path);
			}
		}
		// 無効なキャッシュを削除
		fontCacheList.removeAll(deleteCacheList);

		// フォントファイルから取得
		for (String fontPath : fontFileList) {
			// A new file's FontInfo is added only if no listed font, cached ones included, has the
			// same full name; the first one found wins, and only added fonts get a cache entry.
			FontInfo font = getFontInfo(fontPath);
			if (font != null) {
				FontInfo matchFont = null;
				for (FontInfo fontInList : fontList) {
					// フォント名で重複判定
					if (TextUtils.equals(font.fontName, fontInList.fontName)) {
						matchFont = fontInList;
						break;
					}
				}

				if (matchFont == null) {
					fontList.add(font);

					// キャッシュ作成
					FontCacheItem cache = new FontCacheItem();
					cache.fontInfo = font;
					cache.lastModifiedTime = new File(fontPath).lastModified();

					fontCacheList.add(cache);
				}
			}
		}

		// キャッシュ保存
		saveFontCache(fontCacheList);

		// フォント名順にソート
		Collections.sort(fontList, new Comparator<FontInfo>() {
			@Override
			public int compare(FontInfo lhs, FontInfo rhs) {
				// Fonts without a name sort after named ones, and named fonts compare with
				// String.compareTo, which is case-sensitive.
				if (lhs.fontName != null && rhs.fontName != null) {
					return lhs.fontName.compareTo(rhs.fontName);
				} else if (lhs.fontName != null) {
					return -1;
				} else if (rhs.fontName != null) {
					return 1;
				} else {
					return 0;
				}
			}
		});

		return fontList;
	}

	/**
	 * キャッシュからフォント情報を取得する（再検索しない）。
	 * 
	 * @return フォント情報リスト
	 */
	public List<FontInfo> getFontListFromCache() {
		// キャッシュから取得
		List<FontCacheItem> fontCacheList = loadFontCache();
		// Entries are returned as stored, without checking the files; a missing or unreadable
		// cache file gives an empty list.
		List<FontInfo> fontList = new ArrayList<FontInfo>();
		for (FontCacheItem cache : fontCacheList) {
			fontList.add(cache.fontInfo);
		}
		return fontList;
	}

	/**
	 * フォントキャッシュが存在するか確認する。
	 * 
	 * @return 存在すればtrueが返ります。
	 */
	public boolean hasCache() {
		if (mFontDataCacheFile != null && mFontDataCacheFile.exists() && mFontDataCacheFile.isFile()) {
			return true;
		}
		return false;
	}

	/**
	 * フォントを格納しているディレクトリからフォントファイルの一覧を取得する。
	 * 
	 * @return ファイルパスリスト
	 */
	private List<String> getFontFilePaths() {
		List<String> fontList = new ArrayList<String>();

		List<String> dirPathList = getFontDirPaths();

		for (String dirPath : dirPathList) {
			File dir = new File(dirPath);
			if (!dir.exists() || !dir.isDirectory()) {
				continue;
			}

			File[] files = dir.listFiles();
			if (files == null) {
				continue;
			}

			// Every entry is listed, without recursion and without filtering by type; getFontList
			// skips any path for which getFontInfo gives null.
			for (File file : files) {
				String path = file.getAbsolutePath();
				fontList.add(path);
			}

		}

		return fontList;
	}

	/**
	 * フォント格納ディレクトリのパス一覧を取得する。
	 * 
	 * @return ディレクトリパスリスト
	 */
	private List<String> getFontDirPaths() {
		// The fixed-size list from Arrays.asList is copied into an ArrayList so the custom folder
		// can be added.
		List<String> dirPathList = new ArrayList<String>(Arrays.asList(FontDirs));
		dirPathList.add(mCustomFontDir.getAbsolutePath());

		return dirPathList;
	}

	/**
	 * フォントファイルからフォント情報を取得する。
	 * 
	 * @param fontPath
	 *            フォントファイルのパス
	 * @return フォント情報。取得できなかった場合は<code>null</code>。
	 */
	private FontInfo getFontInfo(String fontPath) {
		FontInfo info = null;

		List<TableInfo> infoList = TrueTypeFontParser.parse(fontPath);
		if (infoList == null) {
			return info;
		}

		NameTable nameTable = TrueTypeFontParser.getNameTable(infoList);
		if (nameTable == null) {
			return info;
		}

		info = getFontInfo(nameTable);
		if (info != null) {
			info.path = fontPath;
		}

		return info;
	}

	/**
	 * フォントの「name」テーブルからフォント情報に変換する。
	 * 
	 * @param table
	 *            「name」テーブルデータ
	 * @return フォント情報。変換できなかった場合は<code>null</code>。
	 */
	private FontInfo getFontInfo(NameTable table) {
		FontInfo fontInfo = new FontInfo();

		// A later record with the same nameID overwrites an earlier one, so when there are several
		// platforms or languages, the last record wins.
		for (NameRecord record : table.nameRecords) {
			if (record.nameID == 1) {
				// フォントファミリー
				fontInfo.fontFamily = record.value;
			} else if (record.nameID == 2) {
				// サブファミリー
				fontInfo.fontSubfamily = record.value;
			} else if (record.nameID == 3) {
				// 一意識別名
				fontInfo.identifier = record.value;
			} else if (record.nameID == 4) {
				// フォント名
				fontInfo.fontName = record.value;
			}
		}

		// A font with no record of ID 4 is rejected, so every FontInfo returned here has a
		// non-null fontName.
		if (fontInfo.fontName == null) {
			return null;
		}
		return fontInfo;
	}

	/**
	 * フォント情報キャッシュデータの情報クラス。
	 */
	private static class FontCacheItem implements Serializable {

		/**
		 * フォント情報
		 */
		public FontInfo fontInfo;

		/**
		 * 最終更新時間。格納されたフォントファイルの最終更新時間。
		 */
		public long lastModifiedTime;
	}

	/**
	 * フォントキャッシュデータを取得する。
	 * 
	 * @return フォント情報リスト
	 */
	private List<FontCacheItem> loadFontCache() {
		List<FontCacheItem> cacheList = new ArrayList<FontCacheItem>();
		// With no cache file yet the list is empty, so the first getFontList parses every file.
		if (mFontDataCacheFile == null || !mFontDataCacheFile.exists() || !mFontDataCacheFile.isFile()) {
			return cacheList;
		}

		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = new FileInputStream(mFontDataCacheFile);
			ois = new ObjectInputStream(fis);
			// A read or class failure is only logged and leaves the empty list, so every font is
			// parsed again.
			cacheList = (List<FontCacheItem>) ois.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			// Closing the object stream also closes the file stream under it, so the file stream
			// is closed directly only when the object stream was never created.
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return cacheList;
	}

	/**
	 * フォントキャッシュデータを保存する。
	 * 
	 * @param fontCacheList
	 *            フォント情報リスト
	 */
	private void saveFontCache(List<FontCacheItem> fontCacheList) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(mFontDataCacheFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(fontCacheList);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 共有フォント情報リストを取得する。
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 共有フォント情報リスト
	 */
	public static List<FontInfo> loadFontList(Context context) {
		try {
			// The single permit lets one thread build the list while the others wait, so
			// concurrent first calls do not scan twice.
			_semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			// When interrupted while waiting, this returns the current shared list without
			// building it, which is null if no earlier call built it.
			return _sharedFontList;
		}

		// A null context with no list yet leaves it null for this caller; a later call with a
		// context builds it.
		if (_sharedFontList == null && context != null) {
			_sharedFontList = new FontManager(context).getFontList();
		}
		_semaphore.release();

		return _sharedFontList;
	}

}
