/*
 * Saves the app settings held in AppData to a plist-style Preference.xml and loads them back.
 * readPreference reads the saved map through XMLReader and passes it to setPreferenceValue. When
 * no saved map is returned, it takes defaults from the InitValue.properties asset through
 * setInitValue. savePreference first caches the current tape layout as cache.le1, then copies
 * AppData's values into a key/value map and writes it with XMLWriter. The keys that savePreference
 * writes are the ones setPreferenceValue looks up, so the two methods must change together.
 */
package com.epson.ilabel.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;

import com.epson.ilabel.AppData;
import com.epson.ilabel.ContactsSetting;
import com.epson.ilabel.CurrentMarker;
import com.epson.ilabel.XMLReader;
import com.epson.ilabel.XMLWriter;
import com.epson.ilabel.tape.CreateLayoutData;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.utility.PrintLogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

public class PreferenceManager {

	/**
	 * 設定ファイル読み込み
	 * @param appData アプリデータ
	 * @param context コンテキスト
	 * @return true - 読み込み成功、false - 読み込み失敗
	 */
	public static boolean readPreference(AppData appData, Context context) {
		// On the defaults path this stays false, because setInitValue returns false. The result is
		// therefore true only when a saved Preference.xml was read and applied.
		boolean ret = false;
		HashMap<String,Object> data
			= (HashMap<String,Object>)XMLReader.readInfoFileForLocal(context, "Preference.xml");
		// A null map is treated as having no saved preferences and selects the defaults branch.
		if(data == null) {
			AssetManager assetManager = context.getResources().getAssets();
            InputStream is = null;
            try {
                is = assetManager.open("InitValue.properties");
                InputStreamReader isr = new InputStreamReader(is);
                Properties prop = new Properties();
                // Properties.load reads the whole stream as key=value lines through this reader.
                prop.load(isr);
                // 初期値設定
                if (prop != null) {
                    // A key missing from the asset passes null to Integer.parseInt, which throws
                    // NumberFormatException. The IOException handlers below do not catch it, so
                    // the asset must define every key that setInitValue parses.
                    ret = setInitValue(appData, prop);
                }
                try {
                    prop.load(isr);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                // An IOException while opening or reading the asset is only logged. ret stays
                // false and AppData keeps the values it already had.
                e.printStackTrace();
            } finally {
                // Closing in finally releases the asset stream whether or not loading succeeded.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
		} else {
			// The saved map replaces only the settings whose keys it contains; the rest of AppData
			// is left alone.
			ret = setPreferenceValue(appData, data);
		}
		return ret;
	}

	/**
	 * 設定ファイル保存
	 * @param appData	アプリデータ
	 * @param context	コンテキスト
	 * @return	保存成功：true、保存失敗：false
	 */
    @SuppressLint("UseValueOf")
	public static boolean savePreference(AppData appData, Context context) {
		//テープ情報を取得
		Tape tape = TapeManager.getInstance().getCurrentTape();
		// When there is no current tape, no layout cache is written, but the preferences below are
		// still saved.
		if (tape != null) {
			//テープ情報からPlistDatasを作成してCacheファイルへ出力
			HashMap<String,Object> data = CreateLayoutData.createLayoutData(tape, context, true);
			if (data != null) {
				XMLWriter.writePlistFile(context, "cache.le1", data);
				// This runs only when a layout map was built. It records an update flag tied to
				// cache.le1 for this tape.
				PrintLogHelper.saveUpdateFlagFile(context, tape, "cache.le1");
			}
		}

		Integer iVal;
		Boolean bVal;
		String strVal;

		// Each put below uses the key that setPreferenceValue reads back, with the value boxed as
		// an Integer, Boolean or String.
		HashMap<String,Object> pData = new HashMap<String,Object>();
		// View
		iVal = new Integer(appData.getTapeCutSetting());
		pData.put("TapeCut", iVal);

		bVal = appData.getHalfCutSetting();
		pData.put("HalfCut", bVal);

		// Print
		iVal = new Integer(appData.getPrintDensity());
		pData.put("PrintDensity", iVal);

		bVal = appData.getPrintSpeed();
		pData.put("LowPrint", bVal);

		iVal = new Integer(appData.getCopyCount());
		pData.put("Copies", iVal);

		// Preview
		// Background color
		int [] bRGB = appData.getPreviewBackgroundColor();
		// A color is stored only when it has exactly three components, in red, green, blue order.
		// With any other length, or null, no color keys are written, and reading back then gives 0
		// for each missing component.
		if (bRGB != null && bRGB.length == 3) {
			iVal = new Integer(bRGB[0]);
			pData.put("Red", iVal);
			iVal = new Integer(bRGB[1]);
			pData.put("Green", iVal);
			iVal = new Integer(bRGB[2]);
			pData.put("Blue", iVal);
		}

		// String Color
		int[] sRGB = appData.getPreviewStringColor();
		if(sRGB != null && sRGB.length == 3){
			iVal = new Integer(sRGB[0]);
			pData.put("RedString", iVal);
			iVal = new Integer(sRGB[1]);
			pData.put("GreenString", iVal);
			iVal = new Integer(sRGB[2]);
			pData.put("BlueString", iVal);
		}

		// Alpha
		bVal = appData.getPreviewAlpha();
		pData.put("Alpha", bVal);

		// Export
		iVal = new Integer(appData.getBinarizationType());
		pData.put("Binarization", iVal);

		iVal = new Integer(appData.getThreshold());
		pData.put("Threshold", iVal);

		// Import Contacts Item
		ContactsSetting setting = appData.getContactsSettingInitVal();
		// These keys differ from the ones in InitValue.properties (ContactAddress here,
		// ContactsSelectAddress there), so each source keeps its own names.
		if (setting != null) {
			bVal = setting.isSelectAddress();
			pData.put("ContactAddress", bVal);
			bVal = setting.isSelectName();
			pData.put("ContactName", bVal);
			bVal = setting.isSelectCompany();
			pData.put("ContactCampany", bVal);
			bVal = setting.isSelectPhone();
			pData.put("ContactPhone", bVal);
			bVal = setting.isSelectMail();
			pData.put("ContactMail", bVal);
		}

		// Last Select Category
		strVal = appData.getLastSelectCategoryName();
		// Null strings are left out rather than written, so on reading the current AppData value
		// for that key is not overwritten.
		if (strVal != null) {
			pData.put("ImageCategory", strVal);
		}
		strVal = appData.getLastSelectLayoutName();
		if (strVal != null) {
			pData.put("LayoutCategory", strVal);
		}
		strVal = appData.getLastSelectFormName();
		if (strVal != null) {
			pData.put("FormCategory", strVal);
		}

		//Help
		bVal = appData.getIsHelpDisplay();
		pData.put("HandWritingHelpViewDisplay", bVal.booleanValue());

		// The catalog and layout markers are saved under parallel key sets with Catalog and Layout
		// prefixes. Their string fields are optional, while their three flags are always written.
		CurrentMarker marker = appData.getCurrentCatalogMarker();
		strVal = marker.getDate();
		if (strVal != null) {
			pData.put("CatalogUpdateDate", strVal);
		}
		strVal = marker.getTime();
		if (strVal != null) {
			pData.put("CatalogUpdateTime", strVal);
		}
		strVal = marker.getLanguage();
		if (strVal != null) {
			pData.put("CatalogUpdateLang", strVal);
		}
		bVal = marker.isComplete();
		pData.put("CatalogUpdateComplete", bVal);
		bVal = marker.isInitailized();
		pData.put("CatalogInitialized", bVal);
		bVal = marker.isAssetCopy();
		pData.put("CatalogCopyAsset", bVal);

		marker = appData.getCurrentLayoutMarker();
		strVal = marker.getDate();
		if (strVal != null) {
			pData.put("LayoutUpdateDate", strVal);
		}
		strVal = marker.getTime();
		if (strVal != null) {
			pData.put("LayoutUpdateTime", strVal);
		}
		strVal = marker.getLanguage();
		if (strVal != null) {
			pData.put("LayoutUpdateLang", strVal);
		}
		bVal = marker.isComplete();
		pData.put("LayoutUpdateComplete", bVal);
		bVal = marker.isInitailized();
		pData.put("LayoutInitialized", bVal);
		bVal = marker.isAssetCopy();
		pData.put("LayoutCopyAsset", bVal);

		// The return value reflects only the Preference.xml write; whether cache.le1 was written
		// does not affect it.
		return XMLWriter.writePlistFile(context, "Preference.xml", pData);
	}

	/**
	 * InitValue.propertiesから初期値を設定
	 * @param appData アプリデータ
	 * @param prop プロパティデータ
	 * @return 常にfalse
	 */
	private static boolean setInitValue(AppData appData, Properties prop) {
		boolean ret = false;

		// TapeMargin is set only from the defaults. savePreference does not write it and
		// setPreferenceValue does not read it.
		appData.setTapeMargin(Integer.parseInt(prop.getProperty("TapeMargin")));
		appData.setTapeCutSetting(Integer.parseInt(prop.getProperty("TapeCut")));
		// Boolean.valueOf(String) gives true only for "true" in any letter case; a missing key or
		// any other text gives false.
		Boolean isHalfCut = Boolean.valueOf(prop.getProperty("HalfCut"));
		appData.setHalfCutSetting(isHalfCut);
		Boolean isLowPrint = Boolean.valueOf(prop.getProperty("LowPrint"));
		appData.setPrintSpeed(isLowPrint);
		appData.setPrintDensity(Integer.parseInt(prop.getProperty("PrintDensity")));
		appData.setCopyCount(Integer.parseInt(prop.getProperty("Copies")));

		appData.setBinarizationType(Integer.parseInt(prop.getProperty("Binarization")));
		appData.setThreshold(Integer.parseInt(prop.getProperty("Threshold")));

		// This changes the ContactsSetting object that AppData returns in place; no setter is
		// called on AppData for it.
		ContactsSetting setting = appData.getContactsSettingInitVal();
		setting.setSelectAddress(Boolean.valueOf(prop.getProperty("ContactsSelectAddress")));
		setting.setSelectName(Boolean.valueOf(prop.getProperty("ContactsSelectName")));
		setting.setSelectCompany(Boolean.valueOf(prop.getProperty("ContactsSelectCompany")));
		setting.setSelectPhone(Boolean.valueOf(prop.getProperty("ContactsSelectPhone")));
		setting.setSelectMail(Boolean.valueOf(prop.getProperty("ContactsSelectMail")));

		// New arrays are passed to the setters, with components in red, green, blue order to match
		// savePreference.
		int[] bRGB = new int[3];
		bRGB[0] = Integer.parseInt(prop.getProperty("Red"));
		bRGB[1] = Integer.parseInt(prop.getProperty("Green"));
		bRGB[2] = Integer.parseInt(prop.getProperty("Blue"));
		appData.setPreviewBackgroundColor(bRGB);

		int[] sRGB = new int[3];
		sRGB[0] = Integer.parseInt(prop.getProperty("RedString"));
		sRGB[1] = Integer.parseInt(prop.getProperty("GreenString"));
		sRGB[2] = Integer.parseInt(prop.getProperty("BlueString"));
		appData.setPreviewStringColor(sRGB);

		appData.setPreviewAlpha(Boolean.valueOf(prop.getProperty("Alpha")));

		return ret;
	}

	/**
	 * Preference.xmlの値を設定
	 * @param appData アプリデータ
	 * @param data 設定データ
	 * @return 常にtrue
	 */
	private static boolean setPreferenceValue(AppData appData, HashMap<String,Object> data) {
		// Most keys are optional here: when a key is missing, the current AppData setting is kept.
		boolean ret = true;

		Integer iVal;
		Boolean bVal;
		String strVal;

		// View
		// Tape Cut
		iVal = (Integer)data.get("TapeCut");
		if(iVal != null)
			appData.setTapeCutSetting(iVal);

		// Background Color
		int[] bRGB = new int[3];
		iVal = (Integer)data.get("Red");
		if (iVal != null) {
			bRGB[0] = iVal.intValue();
		}
		iVal = (Integer)data.get("Green");
		if (iVal != null) {
			bRGB[1] = iVal.intValue();
		}
		iVal = (Integer)data.get("Blue");
		if (iVal != null) {
			bRGB[2] = iVal.intValue();
		}
		appData.setPreviewBackgroundColor(bRGB);

		// String Color
		int[] sRGB = new int[3];
		iVal = (Integer)data.get("RedString");
		if (iVal != null) {
			sRGB[0] = iVal.intValue();
		}
		iVal = (Integer)data.get("GreenString");
		if (iVal != null) {
			sRGB[1] = iVal.intValue();
		}
		iVal = (Integer)data.get("BlueString");
		if (iVal != null) {
			sRGB[2] = iVal.intValue();
		}
		appData.setPreviewStringColor(sRGB);

		// Alpha
		bVal = (Boolean)data.get("Alpha");
		appData.setPreviewAlpha(bVal);

		// HalfCut
		bVal = (Boolean)data.get("HalfCut");
		appData.setHalfCutSetting(bVal);

		// Print
		iVal = (Integer)data.get("PrintDensity");
		if (iVal != null) {
			appData.setPrintDensity(iVal.intValue());
		}

		bVal = (Boolean)data.get("LowPrint");
		if (bVal != null) {
			appData.setPrintSpeed(bVal);
		}

		iVal = (Integer)data.get("Copies");
		if (iVal != null) {
			appData.setCopyCount(iVal.intValue());
		}

		// Export
		iVal = (Integer)data.get("Binarization");
		if (iVal != null) {
			appData.setBinarizationType(iVal.intValue());
		}

		iVal = (Integer)data.get("Threshold");
		if (iVal != null) {
			appData.setThreshold(iVal.intValue());
		}

		// Import Contacts Item
		ContactsSetting setting = appData.getContactsSettingInitVal();
		if (setting != null) {
			bVal = (Boolean)data.get("ContactAddress");
			if (bVal != null) {
				setting.setSelectAddress(bVal);
			}
			bVal = (Boolean)data.get("ContactName");
			if (bVal != null) {
				setting.setSelectName(bVal);
			}
			bVal = (Boolean)data.get("ContactCampany");
			if (bVal != null) {
				setting.setSelectCompany(bVal);
			}
			bVal = (Boolean)data.get("ContactPhone");
			if (bVal != null) {
				setting.setSelectPhone(bVal);
			}
			bVal = (Boolean)data.get("ContactMail");
			if (bVal != null) {
				setting.setSelectMail(bVal);
			}
		}

		// Last Select Category
		strVal = (String)data.get("ImageCategory");
		if (strVal != null) {
			appData.setLastSelectCategoryName(strVal);
		}

		strVal = (String)data.get("LayoutCategory");
		if (strVal != null) {
			appData.setLastSelectLayoutName(strVal);
		}

		strVal = (String)data.get("FormCategory");
		if (strVal != null) {
			appData.setLastSelectFormName(strVal);
		}

		// Printer Info
		bVal = (Boolean)data.get("PrinterType");
		if (bVal != null) {
			appData.setPrinterWLAN(bVal);
		}

		strVal = (String)data.get("PrinterName");
		if (strVal != null) {
			// If the WLAN flag is true, the string is stored as the printer name; if false, as the
			// serial number. Without a saved PrinterType, the flag AppData already holds decides.
			if (appData.isPrinterWLAN()) {
				appData.setPrinterName(strVal);
			} else {
				appData.setPrinterSerialNo(strVal);
			}
		}

		// Help
		bVal = (Boolean)data.get("HandWritingHelpViewDisplay");
		if (bVal != null) {
			appData.setIsHelpDisplay(bVal);
		}

		//import_catalog_info
		CurrentMarker marker = appData.getCurrentCatalogMarker();
		if (marker != null) {
			strVal = (String)data.get("CatalogUpdateDate");
			if (strVal != null) {
				marker.setDate(strVal);
			}
			strVal = (String)data.get("CatalogUpdateTime");
			if (strVal != null) {
				marker.setTime(strVal);
			}
			strVal = (String)data.get("CatalogUpdateLang");
			if (strVal != null) {
				marker.setLanguage(strVal);
			}
			bVal = (Boolean)data.get("CatalogUpdateComplete");
			if (bVal != null) {
				marker.setComplete(bVal);
			}
			bVal = (Boolean)data.get("CatalogInitialized");
			if (bVal != null) {
				marker.setInitialized(bVal);
			}
			bVal = (Boolean)data.get("CatalogCopyAsset");
			if (bVal != null) {
				marker.setAssetCopy(bVal);
			}
		}

		//import_layout_info
		marker = appData.getCurrentLayoutMarker();
		if (marker != null) {
			strVal = (String)data.get("LayoutUpdateDate");
			if (strVal != null) {
				marker.setDate(strVal);
			}
			strVal = (String)data.get("LayoutUpdateTime");
			if (strVal != null) {
				marker.setTime(strVal);
			}
			strVal = (String)data.get("LayoutUpdateLang");
			if (strVal != null) {
				marker.setLanguage(strVal);
			}
			bVal = (Boolean)data.get("LayoutUpdateComplete");
			if (bVal != null) {
				marker.setComplete(bVal);
			}
			bVal = (Boolean)data.get("LayoutInitialized");
			if (bVal != null) {
				marker.setInitialized(bVal);
			}
			bVal = (Boolean)data.get("LayoutCopyAsset");
			if (bVal != null) {
				marker.setAssetCopy(bVal);
			}
		}

		// Always true, so a caller cannot tell from it which keys were present.
		return ret;
	}
}
