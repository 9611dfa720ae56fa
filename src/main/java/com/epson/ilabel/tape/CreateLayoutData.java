/*
 * Turns the tapes of a label document into nested maps of string keys, lists, numbers, flags and
 * byte arrays, ready to be stored as a layout. createLayoutData is the entry point. commonInfo
 * fills the top-level keys, a single-layout or division template describes the item settings, and
 * getPagesInfo adds one node per page built by getPageNode. The first page carries only its
 * content, while each later page also records the settings that differ from the first tape in
 * TapeManager's list, found by the getPage* comparison helpers. The methods hold nothing between
 * calls; they read the TapeManager singleton and Print's original tapes, so those must be filled
 * before a call.
 */
package com.epson.ilabel.tape;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;

import com.epson.ilabel.Print;
import com.epson.ilabel.Utility;
import com.epson.ilabel.font.FontManager;
import com.epson.ilabel.tapeview.util.TextUtil;
import com.epson.ilabel.utility.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CreateLayoutData {

	static int ttt = 0;

	/**
	 * Builds the whole layout map, or returns null when no tape can be resolved. With isAllPages
	 * the passed tape is ignored and the first tape of TapeManager is used instead, and
	 * getPagesInfo makes the same choice for the page list. The returned map holds commonInfo's
	 * keys plus LWLayoutTemplate and LWPages.
	 */
	public static HashMap<String, Object> createLayoutData(Tape tapeObj, Context context, boolean isAllPages) {

		HashMap<String, Object> templateDic = null;
		HashMap<String, Object> layoutDic = null;

		if(isAllPages){
			tapeObj = TapeManager.getInstance().getTape(0);
			// For a mixed-length tape, Print's original tapes take precedence over the TapeManager
			// list whenever that list is non-empty.
			if(tapeObj.isMixLength()){
				ArrayList<Tape> orgTapes = Print.getOriginalTapes();
				if(orgTapes != null && orgTapes.size() > 0){
					tapeObj = orgTapes.get(0);
				}
			}
		}

		if(tapeObj == null){
			return null;
		}

		// commonInfo always returns a new map, so the block below always runs once a tape is
		// known.
		layoutDic = commonInfo(tapeObj, context);

		if(layoutDic != null){
			ArrayList<HashMap<String, Object>> pagesInfo = null;

			// Layout type 0 is the single layout, addressed through the fixed item IDs CTID-1 to
			// CTID-3; it also gets the frame images and positions at the top level. Any other
			// value takes the division path, which walks the top frame's tree.
			if(tapeObj.getLayoutType() == 0){
				getSingleTopLayoutData(tapeObj, layoutDic);
				templateDic = getSingleTemplate(tapeObj, context);
				pagesInfo = getPagesInfo(tapeObj, true, isAllPages, context);
			} else {
				templateDic = getDivisionTemplate(tapeObj, context);
				pagesInfo = getPagesInfo(tapeObj, false, isAllPages, context);
			}

			if(templateDic != null){
				layoutDic.put("LWLayoutTemplate", templateDic);
			}
			if(pagesInfo != null){
				layoutDic.put("LWPages", pagesInfo);
			}
		}

		return layoutDic;
	}


	/**
	 * Collects the document-wide keys: creation time, format version, layout kind, tape width,
	 * optional handwriting, mirror mode, template file, category and mixed-length flag. Optional
	 * values are left out when null rather than stored as null.
	 */
	private static HashMap<String, Object> commonInfo(Tape tapeObj, Context context){

		HashMap<String, Object> commonDic = new HashMap<String, Object>();
		Date date = new Date();
		String tmpStr = null;

		commonDic.put("Date", date);

		// The same version string is the fallback file version used when choosing a QR encoding in
		// getQRCodeItemInfo and getPageQRCodeItemInfo.
		commonDic.put("Version", "2.5");

		Integer value = tapeObj.getLayoutType();
		commonDic.put("LayoutKind", value);

		value = tapeObj.getTapeWidthMM();
		commonDic.put("TapeWidth", value);

		HandWriteItem handItem = tapeObj.getHandWriteItem();
		if(handItem != null){
			ArrayList<HashMap<String, Object>> handwritingData = handItem.getHandWriteData();
			if(handwritingData != null){
				commonDic.put("HandwritingData", handwritingData);
			}
		}

		Boolean flag = tapeObj.isMirrorMode();
		commonDic.put("LWTapeMirrorMode", flag);

		tmpStr = tapeObj.getTemplateFileName();
		if(tmpStr != null){
			commonDic.put("Content", tmpStr);
		}

		tmpStr = tapeObj.getCategoryName();
		if(tmpStr != null){
			// The template type picks a prefix for the category. With a category name of "Sample",
			// types 4 and 5 give "Layout.Sample", types 2 and 3 give "Catalog.Sample", and any
			// other type stores "Sample" unchanged.
			int type = tapeObj.getTemplateType();
			String categoryName = null;
			switch(type){
			case 4:
			case 5:
				categoryName = "Layout." + tmpStr;
				break;
			case 2:
			case 3:
				categoryName = "Catalog." + tmpStr;
				break;
			default:
				categoryName = tmpStr;
				break;
			}
			commonDic.put("Category", categoryName);
		}

		flag = tapeObj.isMixLength();
		commonDic.put("LWMixLength", flag);

		return commonDic;
	}

	/**
	 * Adds the single-layout extras to the top-level map: the top frame's three images with its
	 * frame ID, and the image and barcode positions. The images go in only as a complete set, so a
	 * frame with any of the three missing leaves FrameImageData out.
	 */
	@SuppressLint("UseValueOf")
	private static void getSingleTopLayoutData(Tape tapeObj, HashMap<String, Object> lnodedic){

		TopFrameItem topItem = tapeObj.getTopFrameItem();
		if(topItem != null){
			byte[] leftImg = topItem.getLeftImageData();
			if(leftImg != null){
				byte[] centerImg = topItem.getCenterImageData();
				byte[] rightImg = topItem.getRightImageData();

				if(centerImg != null && rightImg != null){
					HashMap<String, Object> frameImgDic = new HashMap<String, Object>();
					frameImgDic.put("leftImage", leftImg);
					frameImgDic.put("centerImage", centerImg);
					frameImgDic.put("rightImage", rightImg);
					frameImgDic.put("id", topItem.getSelectFrameID());

					lnodedic.put("FrameImageData", frameImgDic);
				}
			}
		}

		// With no image item, the image position is stored as 0.
		int imageAlign = 0;
		ImageItem imageItem = (ImageItem)tapeObj.getTapeItemWithID("CTID-2");
		if(imageItem != null){
			imageAlign = imageItem.getAlign();
		}
		lnodedic.put("ImagePosition", new Integer(imageAlign));

		// The barcode position starts from the image alignment, so it copies that value when
		// CTID-3 is absent: an image aligned 2 and no code item give BarcodePosition 2.
		int codeAlign = imageAlign;
		CodeItem codeItem = (CodeItem)tapeObj.getTapeItemWithID("CTID-3");
		if(codeItem != null){
			codeAlign = codeItem.getAlign();
		}
		lnodedic.put("BarcodePosition", new Integer(codeAlign));
	}

	/**
	 * Describes a single-layout tape as a template: the common template keys, the top frame's
	 * direction, and an LWFrames list holding, in order, the text, image and code items found
	 * under CTID-1, CTID-2 and CTID-3. The top frame is read without a check, so the tape must
	 * have one. Widths are converted from pixels to millimetres by a TextUtil built on the display
	 * metrics.
	 */
	private static HashMap<String, Object> getSingleTemplate(Tape tapeObj, Context context){

		TextUtil textUtil = new TextUtil(context.getResources().getDisplayMetrics());

		HashMap<String, Object> templateDic = getCommonTemplate(tapeObj, context);

		String version = tapeObj.getFileVersion();

		TopFrameItem topFrameItem = tapeObj.getTopFrameItem();

		String tmpStr = topFrameItem.getDirectionForString();
		templateDic.put("LWLayoutDirection", tmpStr);

		tapeObj.getTapeItems();
		ArrayList<HashMap<String, Object>> frameList = new ArrayList<HashMap<String,Object>>();

		// A text item with no display text is left out of the frame list.
		TextItem textItem = (TextItem)tapeObj.getTapeItemWithID("CTID-1");
		if(textItem != null && textItem.getDisplayText() != null){
			HashMap<String,Object> textDic = getTextItemInfo(textItem, textUtil, context);
			frameList.add(textDic);
		}

		ImageItem imageItem = (ImageItem)tapeObj.getTapeItemWithID("CTID-2");
		// getImageItemInfo always returns a map, so the width is always added; it is the item's
		// position width converted to millimetres.
		if(imageItem != null){
			HashMap<String,Object> imageDic = getImageItemInfo(imageItem);
			if(imageDic != null){
				float w = imageItem.getPosition().width();
				imageDic.put("LWContentWidth", textUtil.pxTommForFloat(w));
			}
			frameList.add(imageDic);
		}

		CodeItem codeItem = (CodeItem)tapeObj.getTapeItemWithID("CTID-3");
		if(codeItem != null){
			HashMap<String,Object> codeDic;
			// Any code item that is not a BarcodeItem is cast to QRCodeItem, so these are the only
			// two code kinds this path can take.
			if(codeItem instanceof BarcodeItem){
				codeDic = getBarcodeItemInfo((BarcodeItem)codeItem);
				codeDic.put("LWBarcodeRatio", "LWBarcodeRatioMedium");
			} else {
				codeDic = getQRCodeItemInfo((QRCodeItem)codeItem, version);
			}

			// Code widths, like image widths, are always measured horizontally here, whatever
			// ratio type the item carries.
			float w = codeItem.getPosition().width();
			codeDic.put("LWContentWidth", textUtil.pxTommForFloat(w));
			frameList.add(codeDic);
		}
		// An empty frame list is left out instead of being stored as an empty array.
		if(frameList.size() != 0){
			templateDic.put("LWFrames", frameList);
		}
		return templateDic;
	}

	/**
	 * Describes a division-layout tape: the common template keys merged with the recursive
	 * description of the top frame from getTapeItem. Because putAll is used, the frame's own keys
	 * such as LWLayoutDirection and LWFrames sit at the template's top level. Without a top frame
	 * only the common keys remain.
	 */
	private static HashMap<String,Object> getDivisionTemplate(Tape tapeObj, Context context){

		HashMap<String,Object> templateDic = getCommonTemplate(tapeObj, context);

		String version = tapeObj.getFileVersion();

		TopFrameItem topFrameItem = tapeObj.getTopFrameItem();
    	if(topFrameItem != null){
    		TextUtil textUtil = new TextUtil(context.getResources().getDisplayMetrics());
			HashMap<String, Object> itemDic = getTapeItem(topFrameItem, textUtil, context, version);
			if(itemDic != null){
				templateDic.putAll(itemDic);
			}
    	}

		return templateDic;
	}

	/**
	 * Recursively describes one item of the frame tree. A FrameItem yields its direction and an
	 * LWFrames list with one map per child, in order. Any other item yields its full leaf map from
	 * createTapeItemInfo plus its ID. Both then gain the content type, border type, line style,
	 * line thickness and ratio when these are set.
	 */
	private static HashMap<String,Object> getTapeItem(TapeItem tapeItem, TextUtil textUtil, Context context, String version){

		HashMap<String, Object> itemDic = new HashMap<String, Object>();
		String tmpStr = null;

		Double ratio = null;
		String ratioStr = null;

		if(tapeItem instanceof FrameItem){
			// When the item names no ratio key, frames store their ratio as a height and leaves as
			// a width: a frame with ratio 0.5 and no ratio type ends with LWContentHeight 0.5.
			ratioStr = tapeItem.getRatioType();
			if(ratioStr == null){
				LogUtils.d("AAA getTapeItem() RatioType is null");
				ratioStr = "LWContentHeight";
			}

			String keyName = "LWLayoutDirection";
			tmpStr = ((FrameItem)tapeItem).getDirectionForString();
			itemDic.put(keyName, tmpStr);

			ArrayList<TapeItem> itemArray = tapeItem.getChildItem();
			if(itemArray != null && itemArray.size() > 0){
				ArrayList<HashMap<String,Object>> childItemArray = new ArrayList<HashMap<String,Object>>();
				for (TapeItem subItem : itemArray) {
					HashMap<String,Object> dic = getTapeItem(subItem, textUtil, context, version);
					if(dic != null){
						childItemArray.add(dic);
					}
				}

				keyName = "LWFrames";
				itemDic.put(keyName, childItemArray);
			}
		} else {
			ratioStr = tapeItem.getRatioType();
			if(ratioStr == null){
				LogUtils.d("AAA getTapeItem() RatioType is null");
				ratioStr = "LWContentWidth";
			}
			// This replaces the map made above, so the leaf map becomes the item's node.
			itemDic = createTapeItemInfo(tapeItem, textUtil, context, version);
			String itemID = tapeItem.getItemID();
			if(itemID != null){
				String keyName = "LWContentID";
				itemDic.put(keyName, itemID);
			}
		}

		String keyName = "LWContentType";
		tmpStr = getContentTypeString(tapeItem);
		if(tmpStr != null){
			itemDic.put(keyName, tmpStr);
		}

		keyName = "LWBorderType";
		tmpStr = tapeItem.getBorderType();
		if(tmpStr != null){
			itemDic.put(keyName, tmpStr);
		}
		keyName = "LWLineStyle";
		tmpStr = tapeItem.getLineStyle();
		if(tmpStr != null){
			itemDic.put(keyName, tmpStr);
		}
		keyName = "LWLineThickness";
		tmpStr = tapeItem.getLineThickness();
		if(tmpStr != null){
			itemDic.put(keyName, tmpStr);
		}

		// The ratio is written last under the chosen key. When that key is LWContentWidth on a
		// text leaf, the ratio therefore replaces the millimetre width that getTextItemInfo
		// stored.
		ratio = tapeItem.getRatio();
		if(ratio != null){

			itemDic.put(ratioStr, ratio.doubleValue());
		}

		return itemDic;
	}

	/**
	 * Builds the template keys shared by both layouts. LWMargins is put even when the margin
	 * string is null, while the other optional keys are left out.
	 */
	private static HashMap<String, Object> getCommonTemplate(Tape tapeObj, Context context){

		HashMap<String,Object> resultDic = new HashMap<String,Object>();
		String keyName = null;
		String tmpStr = null;

		keyName = "LWFrameSizeMode";
		tmpStr = tapeObj.getFrameSizeModeForString();
		if(tmpStr != null){
			resultDic.put(keyName, tmpStr);
		}

		keyName = "LWMargins";
		tmpStr = tapeObj.getTapeMarginForString();
		resultDic.put(keyName, tmpStr);

		// A negative minimum width means none is stored; a value such as 30 is stored as the
		// string "30".
		int tapeMinWidth = tapeObj.getTapeMiniWidth();
		if(tapeMinWidth >= 0){
			resultDic.put("LWTapeMinimumWidth", String.valueOf(tapeMinWidth));
		}

		// Only a true auto-length flag is written; false and null both leave the key out.
		Boolean flag = tapeObj.getIsTapeAuto();
		if(flag != null && flag == true){
			resultDic.put("LWTapeLengthAuto", flag);
		}

		// The display length is widened to double, so it is stored as a Double whatever its source
		// type.
		resultDic.put("LWLengthMM", (double) tapeObj.getDisplayLength());

		return resultDic;
	}

	/**
	 * Maps an item's class to its content-type key. FrameItem is tested first, and null is
	 * returned for any class outside the five listed, in which case getTapeItem leaves the key
	 * out.
	 */
	private static String getContentTypeString(TapeItem item){
		String contentType = null;
		if(item instanceof FrameItem){
			contentType = "LWContentTypeFrame";
		} else if (item instanceof TextItem){
			contentType = "LWContentTypeString";
		} else if (item instanceof ImageItem){
			contentType = "LWContentTypeImage";
		} else if (item instanceof BarcodeItem){
			contentType = "LWContentTypeBarcode";
		} else if (item instanceof QRCodeItem){
			contentType = "LWContentTypeQRCode";
		}
		return contentType;
	}

	/**
	 * Dispatches a leaf item to its type's builder. Items of any other kind, FrameItem included,
	 * get an empty map rather than null.
	 */
	private static HashMap<String, Object> createTapeItemInfo(TapeItem item, TextUtil textUtil, Context context, String version){
		HashMap<String, Object> dic = new HashMap<String, Object>();
		if(item instanceof TextItem){
			dic = getTextItemInfo((TextItem)item, textUtil, context);
		} else if (item instanceof ImageItem){
			dic = getImageItemInfo((ImageItem)item);
		} else if (item instanceof BarcodeItem){
			dic = getBarcodeItemInfo((BarcodeItem)item);
		} else if (item instanceof QRCodeItem){
			dic = getQRCodeItemInfo((QRCodeItem)item, version);
		}
		return dic;
	}

	/**
	 * Builds the full text-item map: type and ID, bold and italic when set, size in millimetres,
	 * font name, font size, alignment, line break mode, and the optional contact type, background
	 * pattern, rotation and auto-fit flag. Each Utility conversion may return null, in which case
	 * its key is left out.
	 */
	private static HashMap<String, Object> getTextItemInfo(TextItem item, TextUtil textUtil, Context context){
		HashMap<String, Object> dic = new HashMap<String, Object>();

		String keyName = "LWContentType";
		String value = "LWContentTypeString";
		dic.put(keyName, value);

		keyName = "LWContentID";
		value = item.getItemID();
		dic.put(keyName, value);

		Boolean isBold = item.getIsBold();
		if(isBold != null){
			keyName = "LWFontBold";
			dic.put(keyName, isBold);
		}
		Boolean isItalic = item.getIsItalic();
		if(isItalic != null){
			keyName = "LWFontItalic";
			dic.put(keyName, isItalic);
		}

		// A null ratio type is treated as width; any value other than LWContentWidth stores the
		// height instead, converted to millimetres.
		String ratioType = item.getRatioType();
		RectF rect = item.getPosition();
		if(ratioType == null || ratioType.equals("LWContentWidth")){
			keyName = "LWContentWidth";
			float w = rect.width();
			dic.put(keyName, textUtil.pxTommForFloat(w));
		} else {
			keyName = "LWContentHeight";
			float h = rect.height();
			dic.put(keyName, textUtil.pxTommForFloat(h));
		}

		keyName = "LWFont";
		// A non-null system font table switches to table lookup, where the table's insertion order
		// gives each font its index; otherwise the index is converted by Utility.
		LinkedHashMap<String, String> fontTable = (LinkedHashMap)FontManager.getSystemFonts();
		boolean isChina = false;
		String strValue = null;
		if(fontTable != null){
			isChina = true;
		}

		if(isChina){
			List<Map.Entry<String, String>> fontList = new ArrayList<Map.Entry<String, String>>(fontTable.entrySet());
			if(item.getFont() == 0){
				strValue = "DEFAULT";
			} else {
				// Font index 0 is the default font, so system fonts start at 1
				int index = item.getFont() - 1;
				// With font 3, the entry at list position 2 is taken and its value is converted to
				// a family name. The font index must therefore not exceed the table's size.
				strValue = fontList.get(index).getValue();
				strValue = FontManager.convertAssetsFontNameToFamilyName(strValue);
			}
		} else {
			strValue = Utility.convertFontIndexToName(item.getFont());
		}
		if(strValue != null){
			dic.put(keyName, strValue);
		}

		keyName = "LWFontSize";
		strValue = Utility.convertFontStringFromSize(item.getFontSize());
		if(strValue != null){
			dic.put(keyName, strValue);
		}

		keyName = "LWTextAlignment";
		strValue = Utility.convertTextAlignmentTypeToString(item.getAlign());
		if(strValue != null){
			dic.put(keyName, strValue);
		}

		keyName = "LWLineBreakMode";
		strValue = Utility.convertBreakModeTypeToString(item.getBreakMode());
		if(strValue != null){
			dic.put(keyName, strValue);
		}

		Integer type = item.getContactType();
		if(type != null){
			keyName = "LWContactType";
			strValue = Utility.convertContactStringToContactType(type);
			if(strValue != null){
				dic.put(keyName, strValue);
			}
		}

		Boolean isReverse = item.getIsBackgroundReverse();
		// The flag is unboxed, so getIsBackgroundReverse must not return null here; a false flag
		// writes no pattern at all.
		if(isReverse == true){
			keyName = "LWBackgroundPattern";
			strValue = Utility.convertReverseFlagToString(isReverse);
			if(strValue != null){
				dic.put(keyName, strValue);

			}
		}

		Integer degrees = item.getRotateDegree();
		if(degrees != null){
			keyName = "LWContentRotate";
			strValue = Utility.convertRotateDegreeToName(degrees);
			if(strValue != null){
				dic.put(keyName, strValue);
			}
		}

		Boolean flag = item.isAutoFitMode();
		if(flag != null){
			keyName = "LWTapeAutoFitMode";
			dic.put(keyName, flag);
		}

		return dic;
	}

	/**
	 * Builds the full image-item map. The alignment is always centre. Binarization settings appear
	 * only when getSettingFrom returns 2, and the threshold only when the type is also 0.
	 */
	@SuppressLint("UseValueOf")
	private static HashMap<String, Object> getImageItemInfo(ImageItem item){
		HashMap<String, Object> dic = new HashMap<String, Object>();

		String keyName = "LWContentType";
		String value = "LWContentTypeImage";
		dic.put(keyName, value);

		keyName = "LWContentID";
		value = item.getItemID();
		dic.put(keyName, value);

		keyName = "LWImageAlignment";
		value = "LWImageAlignmentCenter";
		dic.put(keyName, value);

		if(item.getSettingFrom() == 2){

			int mode = item.getType();
			String strValue = null;

			keyName = "LWBinarizationMode";
			strValue = item.getBinarizationModeForString();
			dic.put(keyName, strValue);

			if(mode == 0){
				keyName = "LWBinarizationThreshold";
				int thresh = item.getThreshold();
				dic.put(keyName, new Integer(thresh));
			}
		}

		return dic;
	}

	/**
	 * Builds the full barcode map. The barcode type is optional, the show-text and check-digit
	 * flags are always written as booleans, and width and ratio are fixed to the standard width
	 * and the medium ratio.
	 */
	private static HashMap<String, Object> getBarcodeItemInfo(BarcodeItem item){
		HashMap<String, Object> dic = new HashMap<String, Object>();
		String keyName = "LWContentType";
		String value = "LWContentTypeBarcode";
		dic.put(keyName, value);

		keyName = "LWContentID";
		value = item.getItemID();
		dic.put(keyName, value);


		keyName = "LWBarcodeType";
		String barTmpStr = item.getBarcodeTypeForString();
		if(barTmpStr != null){
			dic.put(keyName, barTmpStr);
		}

		keyName = "LWBarcodeShowText";
		dic.put(keyName, item.getShowText());

		keyName = "LWBarcodeCheckDigit";
		dic.put(keyName, item.isCheckDigit());

		keyName = "LWBarcodeWidth";
		value = "LWBarcodeWidthStandard";
		dic.put(keyName, value);

		keyName = "LWBarcodeRatio";
		value = "LWBarcodeRatioMedium";
		dic.put(keyName, value);

		return dic;
	}

	/**
	 * Builds the full QR map. When the item carries no encode type, one is chosen from the file
	 * version: versions "1.0" and "2.0" use Windows-1252, while any other version, including a
	 * null version treated as "2.5", uses UTF-8. Correction quality is fixed to low, and the size
	 * is written only when set.
	 */
	private static HashMap<String, Object> getQRCodeItemInfo(QRCodeItem item, String version){
		HashMap<String, Object> dic = new HashMap<String, Object>();

		item.getCodeText();
		String keyName = null;
		String value = null;

		String encodeTypeKey = item.getQREncodeType();
		if(encodeTypeKey == null){
			if(version == null){
				version = "2.5";
			}
			if("1.0".equals(version)){
				encodeTypeKey = "LWQREncodeTypeWindows1252";
			} else if("2.0".equals(version)){
				encodeTypeKey = "LWQREncodeTypeWindows1252";
			} else {
				encodeTypeKey = "LWQREncodeTypeUTF8";
			}
		}
		keyName = "LWContentType";
		value = "LWContentTypeQRCode";
		dic.put(keyName, value);

		keyName = "LWContentID";
		value = item.getItemID();
		dic.put(keyName, value);

		keyName = "LWQRCorrectQualityType";
		value = "LWQRCorrectQualityTypeLow";
		dic.put(keyName, value);

		keyName = "LWQREncodeType";
		dic.put(keyName, encodeTypeKey);

		keyName = "LWQRCodeSize";
		String sizeTypeStr = item.getQRSizeType();
		if(sizeTypeStr != null){
			dic.put(keyName, sizeTypeStr);
		}

		return dic;
	}

	/**
	 * Builds the LWPages list. With isAllPages, each tape from TapeManager's list, or from Print's
	 * original tapes for a mixed-length tape, becomes a page numbered from 1 in list order.
	 * Otherwise the given tape alone becomes page 1, so a single-page save holds content only.
	 */
	private static ArrayList<HashMap<String, Object>> getPagesInfo(Tape tapeObj, boolean isSingle, boolean isAllPages, Context context){

		ArrayList<HashMap<String,Object>> pagesDic = null;

		if(0 == 0){
			pagesDic = new ArrayList<HashMap<String,Object>>();
		}
		if(isAllPages){
			ArrayList<Tape> tapeArray = TapeManager.getInstance().getTapeList();
			if(tapeObj.isMixLength()){
				ArrayList<Tape> orgTapes = Print.getOriginalTapes();
				if(orgTapes != null && orgTapes.size() > 0){
					tapeArray = orgTapes;
				}
			}

			// Numbering starts at 1 because getPageNode treats page 1 as the reference page and
			// writes no differences for it.
			int pageCount = 1;
			for (Tape tape : tapeArray) {
				HashMap<String,Object> pageDic = getPageNode(tape, pageCount, context);
				pagesDic.add(pageDic);
				pageCount+=1;
			}
		} else {
			HashMap<String,Object> pageDic = getPageNode(tapeObj, 1, context);
			pagesDic.add(pageDic);
		}

		return pagesDic;
	}

	/**
	 * Collects page content for a single layout from the fixed IDs, in the order text, image,
	 * code. An item is skipped when it is absent or has no content, except that a text item with
	 * null text still gives an entry with empty content.
	 */
	private static ArrayList<HashMap<String, Object>> getSinglePagesInfo(Tape tapeObj) {
		ArrayList<HashMap<String, Object>> pagesDic = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> pageDic = null;

		TextItem textItem = (TextItem)tapeObj.getTapeItemWithID("CTID-1");
		pageDic = (textItem != null) ? getTextPagesItem(textItem) : null;
		if(pageDic != null){
			pagesDic.add(pageDic);
		}

		ImageItem imageItem = (ImageItem)tapeObj.getTapeItemWithID("CTID-2");
		pageDic = getImagePagesItem(imageItem);
		if(pageDic != null){
			pagesDic.add(pageDic);
		}

		CodeItem codeItem = (CodeItem)tapeObj.getTapeItemWithID("CTID-3");
		pageDic = getCodePagesItem(codeItem);
		if(pageDic != null){
			pagesDic.add(pageDic);
		}

		return pagesDic;
	}

	/**
	 * A null text is stored as an empty string, so the entry keeps its ID.
	 */
	private static HashMap<String, Object> getTextPagesItem(TextItem item) {
		String itemText = item.getText();
		if(itemText == null){
			itemText = "";
		}
		HashMap<String, Object> dic = new HashMap<String, Object>();
		dic.put("LWContent", itemText);
		dic.put("LWContentID", item.getItemID());
		return dic;
	}

	/**
	 * Returns null for a missing item or for one with no image bytes; otherwise the bytes are
	 * stored as they are.
	 */
	private static HashMap<String, Object> getImagePagesItem(ImageItem item) {
		HashMap<String, Object> dic = null;
		if(item != null){
			byte[] data = item.getImageData();
			if(data != null){
				dic = new HashMap<String, Object>();
				dic.put("LWContent", data);
				dic.put("LWContentID", item.getItemID());
			}
		}
		return dic;
	}

	/**
	 * Returns the code text under LWContent, with barcode start and stop characters attached:
	 * start "A", text "123" and stop "B" give "A123B". QR codes keep their text unchanged, and an
	 * item with null text gives null.
	 */
	private static HashMap<String, Object> getCodePagesItem(CodeItem item) {
		HashMap<String, Object> dic = null;
		if(item != null){
			String codeText = item.getCodeText();
			if(codeText != null){
				dic = new HashMap<String, Object>();

				if(item instanceof BarcodeItem){
					String startChar = ((BarcodeItem)item).getStartCharacter();
					if(startChar != null){
						codeText = startChar + codeText;
					}
					String stopChar = ((BarcodeItem)item).getStopCharacter();
					if(stopChar != null){
						codeText = codeText + stopChar;
					}
				}

				dic.put("LWContent", codeText);
				dic.put("LWContentID", item.getItemID());
			}
		}
		return dic;
	}

	/**
	 * Builds one page node: LWContentArray with the page's content and, for pages after the first,
	 * the keys from the getPage* helpers that differ from the first tape in TapeManager's list.
	 * The helpers write into the same map, each under its own key.
	 */
	private static HashMap<String, Object> getPageNode(Tape tapeObj, int page, Context context) {

		HashMap<String, Object> dic = null;
		boolean boolCountUp = false;

		LogUtils.d("AAA [Save] " + page + "page目を保存中。");

		if(page == 1){
			boolCountUp = true;
		}


		ArrayList<HashMap<String, Object>> contentArray = null;
		// For the single layout, only present content is listed. For split layouts every item adds
		// one entry, null for a kind not handled here or for an item without content, so entry
		// positions follow the item order.
		if(tapeObj.getLayoutType() == 0){
			LogUtils.d("AAA [Save] [Single]");
			contentArray = getSinglePagesInfo(tapeObj);
		} else {
			LogUtils.d("AAA [Save] [Split]");
			ArrayList<TapeItem> itemArray = tapeObj.getTapeItems();
			HashMap<String, Object> pageDic = null;
			for (TapeItem item : itemArray) {

				pageDic = null;
				if(item instanceof TextItem){
					pageDic = getTextPagesItem((TextItem)item);
				} else if (item instanceof ImageItem){
					pageDic = getImagePagesItem((ImageItem)item);
				} else if (item instanceof CodeItem){
					pageDic = getCodePagesItem((CodeItem)item);
				}

				// The list is created lazily, so a split tape with no items leaves contentArray
				// null, and LWContentArray is then left out.
				if(contentArray == null){
					contentArray = new ArrayList<HashMap<String,Object>>();
				}
				contentArray.add(pageDic);
			}
		}

		dic = new HashMap<String,Object>() ;


		// Pages after the first only store the settings that differ from page 1
		if(true != boolCountUp){

			getPageHandWriteItem(dic, tapeObj);

			getPageFrameImageItem(dic, tapeObj);

			getPageImagePosition(dic, tapeObj);

			getPageBarcodePosition(dic, tapeObj);

			getPageLayoutTemplateItem(dic, tapeObj, context);

		}

      if(contentArray != null){
          dic.put("LWContentArray", contentArray);
      } else {
          LogUtils.d("AAA [Save] contentArray is null.");
      }

		return dic;
	}

	/**
	 * Writes BarcodePosition for a later page when its code item's alignment differs from page
	 * 1's, or when page 1 has no counterpart. Layout type 1 takes the first CodeItem in the item
	 * list and looks for page 1's code item with the same ID; any other type uses CTID-3 on both
	 * tapes. A page with no code item writes nothing.
	 */
	@SuppressLint("UseValueOf")
	private static void getPageBarcodePosition(HashMap<String, Object> dic, Tape tapeObj) {

		String keyName = null;
		boolean sameData = true;
		CodeItem codeItem = null;

		if(tapeObj.getLayoutType() == 1){
			ArrayList<TapeItem> tapeItems = tapeObj.getTapeItems();
			for (TapeItem tapeItem : tapeItems) {
				if(tapeItem instanceof CodeItem){
					codeItem = (CodeItem)tapeItem;
					break;
				}
			}
		} else {
			codeItem = (CodeItem)tapeObj.getTapeItemWithID("CTID-3");
		}

		if(codeItem != null){
			LogUtils.d("AAA [Save] Barcode あり (BarcodePosition判定)");
			int codeAlign = codeItem.getAlign();

			Tape tapeItemPage1 = TapeManager.getInstance().getTapeList().get(0);
			CodeItem codeItemPage1 = null;

			if(tapeObj.getLayoutType() == 1){
				ArrayList<TapeItem> tapeItems = tapeItemPage1.getTapeItems();
				for (TapeItem tapeItem : tapeItems) {
					// The ID must match as well as the kind, so a page-1 code item under another
					// ID counts as missing, and the alignment is written.
					if(tapeItem instanceof CodeItem && tapeItem.getItemID().equals(codeItem.getItemID())){
						codeItemPage1 = (CodeItem)tapeItem;
						break;
					}
				}
			} else {
				codeItemPage1 = (CodeItem)tapeItemPage1.getTapeItemWithID("CTID-3");
			}

			if(codeItemPage1 != null){
				int codeAlignPage1 = codeItemPage1.getAlign();
				if(codeAlign == codeAlignPage1){
					sameData = true;
				} else {
					sameData = false;
				}
			} else {
				sameData = false;
			}

			if(!sameData){
				keyName = "BarcodePosition";
				dic.put(keyName, new Integer(codeAlign));
			} else {
				LogUtils.d("AAA [Save] BarcodePosition 1page目と同一と判断されました。");
			}
		}
	}

	/**
	 * Writes FrameImageData for a later page. When this page has all three frame images, they are
	 * written with the frame ID unless all three equal page 1's byte for byte. When this page
	 * lacks any of them, an empty map is written only if page 1 has all three. A page with no top
	 * frame writes nothing, and page 1's top frame is read before any check, so the first tape
	 * must have one.
	 */
	private static void getPageFrameImageItem(HashMap<String, Object> dic, Tape tapeObj){

		Tape tapePage1 = TapeManager.getInstance().getTapeList().get(0);
		TopFrameItem page1TopFrameItem = tapePage1.getTopFrameItem();
		byte[] leftImgPage1 = page1TopFrameItem.getLeftImageData();
		byte[] centerImgPage1 = page1TopFrameItem.getCenterImageData();
		byte[] rightImgPage1 = page1TopFrameItem.getRightImageData();

		TopFrameItem topItem = tapeObj.getTopFrameItem();
		if(topItem != null){
			byte[] leftImg = topItem.getLeftImageData();
			byte[] centerImg = topItem.getCenterImageData();
			byte[] rightImg = topItem.getRightImageData();
			HashMap<String, Object> frameImgDic = new HashMap<String, Object>();

			if(leftImg != null && centerImg != null && rightImg != null){
				if(leftImg != null && centerImg != null && rightImg != null){
					LogUtils.d("AAA [Save] FrameImage あり");
					frameImgDic.put("leftImage", leftImg);
					frameImgDic.put("centerImage", centerImg);
					frameImgDic.put("rightImage", rightImg);
					frameImgDic.put("id", topItem.getSelectFrameID());

					boolean sameData = true;
					// Arrays.equals compares content, so images held in new arrays with the same
					// bytes still count as unchanged.
					if(page1TopFrameItem == null){
						sameData = false;
					} else if(!Arrays.equals(leftImg, leftImgPage1) || !Arrays.equals(centerImg, centerImgPage1)
							|| !Arrays.equals(rightImg, rightImgPage1)){
						sameData = false;
					}

					if(sameData){
						LogUtils.d("AAA [Save] FrameImage 1page目と同一と判断されました。");
						frameImgDic = null;
					}
					if(frameImgDic != null){
						dic.put("FrameImageData", frameImgDic);
					}
				}
			} else {
				LogUtils.d("AAA [Save] TopFrame なし");
				// An empty entry clears the frame image inherited from page 1
				if(page1TopFrameItem != null && leftImgPage1 != null
						&& centerImgPage1 != null && rightImgPage1 != null){
					dic.put("FrameImageData", frameImgDic);
				}
			}
		}
	}

	/**
	 * Writes HandwritingData for a later page. A handwriting item with no data writes an empty
	 * list when page 1 has data, mirroring the empty frame-image entry. A page with data writes
	 * its full list unless every stroke matches page 1's. Without a handwriting item nothing is
	 * written.
	 */
	private static void getPageHandWriteItem(HashMap<String, Object> dic, Tape tapeObj){

		boolean sameData = true;

		Tape tapePage1 = TapeManager.getInstance().getTapeList().get(0);
		HandWriteItem handItemPage1 = tapePage1.getHandWriteItem();
		ArrayList<HashMap<String,Object>> handwritingDataPage1 = (handItemPage1 != null) ? handItemPage1.getHandWriteData() : null;

		HandWriteItem handItem = tapeObj.getHandWriteItem();
		if(handItem != null){
			ArrayList<HashMap<String, Object>> handwritingData = handItem.getHandWriteData();
			if(handwritingData == null){
				LogUtils.d("AAA [Save] Handwrite なし");
				if(handwritingDataPage1 != null){
					handwritingData = new ArrayList<HashMap<String,Object>>();
					dic.put("HandwritingData", handwritingData);
				}
			} else {
				LogUtils.d("AAA [Save] Handwrite あり");

				// Stroke lists of different length are unequal without further checks: three
				// strokes against two gives sameData false. Otherwise strokes are compared by
				// index on color, height, line width and every path string, and the first
				// difference ends the check.
				if(handwritingDataPage1 != null
					&& handwritingData.size() == handwritingDataPage1.size()){
					// The label lets a differing path string leave both loops at once; the other
					// checks sit in the outer loop and need only a plain break.
					compare:
					for(int i = 0; i < handwritingData.size(); i++){
						// color is compared with equals on this page's value, and height and
						// line_width are cast to Integer, so every stroke map must hold these keys
						// with those types.
						if(!handwritingData.get(i).get("color").equals(handwritingDataPage1.get(i).get("color"))){
							sameData = false;
							break;
						}
						if(((Integer)handwritingData.get(i).get("height")).intValue()
								!= ((Integer)handwritingDataPage1.get(i).get("height")).intValue()){
							sameData = false;
							break;
						}
						if(((Integer)handwritingData.get(i).get("line_width")).intValue()
								!= ((Integer)handwritingDataPage1.get(i).get("line_width")).intValue()){
							sameData = false;
							break;
						}
						ArrayList<String> strPath = (ArrayList<String>) handwritingData.get(i).get("path");
						ArrayList<String> strPathPage1 = (ArrayList<String>) handwritingDataPage1.get(i).get("path");
						if(strPath.size() != strPathPage1.size()){
							sameData = false;
							break;
						}
						for(int j = 0; j < strPath.size(); j++){
							if(!strPath.get(j).equals(strPathPage1.get(j))){
								sameData = false;
								break compare;
							}
						}
					}

				} else {
					sameData = false;
				}

				if(sameData){
					LogUtils.d("AAA [Save] Handwrite 1page目と同一と判断されました。");
					handwritingData = null;
				}
				if(handwritingData != null){
					dic.put("HandwritingData", handwritingData);
				}
			}
		}
	}

	/**
	 * Writes ImagePosition for a later page by the same rules as getPageBarcodePosition: the first
	 * ImageItem, or CTID-2, is compared with page 1's item of the same ID, or its CTID-2, and the
	 * alignment is written when it differs or when page 1 has none.
	 */
	@SuppressLint("UseValueOf")
	private static void getPageImagePosition(HashMap<String, Object> dic, Tape tapeObj){
		boolean sameData = true;

		String keyName = null;

		ImageItem imageItem = null;
		if(tapeObj.getLayoutType() == 1){
			ArrayList<TapeItem> tapeItems = tapeObj.getTapeItems();
			for (TapeItem tapeItem : tapeItems) {
				if(tapeItem instanceof ImageItem){
					imageItem = (ImageItem)tapeItem;
					break;
				}
			}
		} else {
			imageItem = (ImageItem)tapeObj.getTapeItemWithID("CTID-2");
		}

		if(imageItem != null){
			LogUtils.d("AAA [Save] Image あり (ImagePosition判定)");
			int imageAlign = imageItem.getAlign();

			Tape tapeItemPage1 = TapeManager.getInstance().getTapeList().get(0);
			ImageItem imageItemPage1 = null;

			if(tapeObj.getLayoutType() == 1){
				ArrayList<TapeItem> tapeItems = tapeItemPage1.getTapeItems();
				for (TapeItem tapeItem : tapeItems) {
					if(tapeItem instanceof ImageItem && tapeItem.getItemID().equals(imageItem.getItemID())){
						imageItemPage1 = (ImageItem)tapeItem;
						break;
					}
				}
			} else {
				imageItemPage1 = (ImageItem)tapeItemPage1.getTapeItemWithID("CTID-2");
			}

			// The zero default only feeds the log line when page 1 has no image.
			int imageAlignPage1 = 0;
			if(imageItemPage1 != null){
				imageAlignPage1 = imageItemPage1.getAlign();
				if(imageAlign == imageAlignPage1){
					sameData = true;
				} else {
					sameData = false;
				}
			} else {
				sameData = false;
			}

			LogUtils.d("AAA [Save] ImagePosition position/page1 = " + imageAlign + "/" + imageAlignPage1);

			if(!sameData){
				keyName = "ImagePosition";
				dic.put(keyName, new Integer(imageAlign));
			} else {
				LogUtils.d("AAA [Save] ImagePosition 1page目と同一と判断されました。");
			}
		}
	}

	/**
	 * Gathers a later page's template differences into one map: the common length keys, then the
	 * single or division template differences. The map is created here and so is never null; the
	 * LWLayoutTemplate key is left out when nothing was added.
	 */
	private static void getPageLayoutTemplateItem(HashMap<String, Object> dic, Tape tapeObj, Context context){
		HashMap<String,Object> templateDic = new HashMap<String,Object>();

		getPageCommonTemplateItem(templateDic, tapeObj, context);

		if(tapeObj.getLayoutType() == 0){
			getPageSingleTemplate(templateDic, tapeObj, context);
		} else {
			getPageDivisionTemplate(templateDic, tapeObj, context);
		}

		if(templateDic != null && !templateDic.isEmpty()){
			dic.put("LWLayoutTemplate", templateDic);
		}
	}

	/**
	 * Writes LWTapeLengthAuto whenever the page's flag is true, without comparing it to page 1.
	 * LWLengthMM is written only when the display length differs from page 1's by exact
	 * comparison: 100.0 against 100.0 writes nothing, while 100.0 against 120.0 writes 100.0.
	 */
	private static void getPageCommonTemplateItem(HashMap<String, Object> templateDic, Tape tapeObj, Context context){
		String keyName = null;

		Tape tapePage1 = TapeManager.getInstance().getTapeList().get(0);

		Boolean autoLength = tapeObj.getIsTapeAuto();
		if(autoLength != null && autoLength == true){
			keyName = "LWTapeLengthAuto";
			templateDic.put(keyName, autoLength);
		}

		double length = tapeObj.getDisplayLength();
		double lengthPage1 = tapePage1.getDisplayLength();
		if(length != lengthPage1){
			keyName = "LWLengthMM";
			templateDic.put(keyName, length);
		}
	}

	/**
	 * Compares a later single-layout page with page 1. The direction is written when it differs.
	 * Each item is then paired with the page-1 items of the same ID and kind, and the pair's
	 * difference map, or an empty map when nothing differs, is added to LWFrames. An item with no
	 * such partner is written in full by createTapeItemInfo. Both tapes must have a top frame, and
	 * every item must have an ID.
	 */
	private static HashMap<String, Object> getPageSingleTemplate(HashMap<String,Object> templateDic, Tape tapeObj, Context context){

		LogUtils.d("AAA getPageSingleTemplate() [Start]");

		String keyName = null;

		TextUtil textUtil = new TextUtil(context.getResources().getDisplayMetrics());

		Tape tapePage1 = TapeManager.getInstance().getTapeList().get(0);

		String version = tapeObj.getFileVersion();

		TopFrameItem topFrameItem = tapeObj.getTopFrameItem();
		TopFrameItem topFrameItemPage1 = tapePage1.getTopFrameItem();

		String tmpStr = topFrameItem.getDirectionForString();
		String tmpStrPage1 = topFrameItemPage1.getDirectionForString();
		if(!tmpStr.equals(tmpStrPage1)){
			keyName = "LWLayoutDirection";
			templateDic.put(keyName, tmpStr);
		}

		ArrayList<TapeItem> itemList = tapeObj.getTapeItems();
		ArrayList<TapeItem> itemListPage1 = tapePage1.getTapeItems();
		ArrayList<HashMap<String, Object>> frameList = new ArrayList<HashMap<String,Object>>();

		for (TapeItem itemPage : itemList) {
			String item1ID = itemPage.getItemID();
			boolean existContentID = false;
			for (TapeItem itemPage1 : itemListPage1) {

				String item2ID = itemPage1.getItemID();
				// Items are paired by ID only; the type tests below decide which comparison
				// applies. Image, barcode and QR pairs also need a non-null getImage() on page 1's
				// item, or else the item falls through to the full description.
				if(item1ID.equals(item2ID)){
					if(itemPage instanceof TextItem && itemPage1 instanceof TextItem){

						HashMap<String,Object> framesDict = getPageTextItemInfo(
								(TextItem) itemPage, (TextItem) itemPage1, textUtil, context);
						if(framesDict == null){
							framesDict = new HashMap<String, Object>();
						}
						LogUtils.d("AAA getPageSingleTemplate() [TextItem ADD]");

						frameList.add(framesDict);
						existContentID = true;
					}
					if(itemPage instanceof ImageItem && itemPage1 instanceof ImageItem
							&& ((ImageItem)itemPage1).getImage() != null){
						HashMap<String,Object> binarizationDict = getPageImageItemInfo(
								(ImageItem) itemPage, (ImageItem) itemPage1, textUtil, context);
						if(binarizationDict == null){
							binarizationDict = new HashMap<String, Object>();
						}
						LogUtils.d("AAA getPageSingleTemplate() [ImageItem ADD]");

						frameList.add(binarizationDict);
						existContentID = true;
					}
					if(itemPage instanceof BarcodeItem && itemPage1 instanceof BarcodeItem
							&& ((BarcodeItem)itemPage1).getImage() != null){
						HashMap<String,Object> barcodeDict = getPageBarcodeItemInfo(
								(BarcodeItem) itemPage, (BarcodeItem) itemPage1, textUtil, context);
						if(barcodeDict == null){
							barcodeDict = new HashMap<String, Object>();
						}
						LogUtils.d("AAA getPageSingleTemplate() [BarcodeItem ADD]");

						frameList.add(barcodeDict);
						existContentID = true;
					}
					if(itemPage instanceof QRCodeItem && itemPage1 instanceof QRCodeItem
							&& ((QRCodeItem)itemPage1).getImage() != null){
						HashMap<String,Object> qrCodeDict = getPageQRCodeItemInfo(
								(QRCodeItem) itemPage, (QRCodeItem) itemPage1, textUtil, context, version);
						if(qrCodeDict == null){
							qrCodeDict = new HashMap<String, Object>();
						}
						LogUtils.d("AAA getPageSingleTemplate() [QRCodeItem ADD]");

						frameList.add(qrCodeDict);
						existContentID = true;
					}
					// A barcode replacing a QR code, or the reverse, is compared against null.
					// That marks the size and settings as changed, so the full settings are
					// written.
					if(itemPage instanceof BarcodeItem && itemPage1 instanceof QRCodeItem){
						HashMap<String,Object> barcodeDict = getPageBarcodeItemInfo(
								(BarcodeItem) itemPage, null, textUtil, context);
						if(barcodeDict == null){
							barcodeDict = new HashMap<String, Object>();
						}
						LogUtils.d("AAA getPageSingleTemplate() [BarcodeItem ADD]");

						frameList.add(barcodeDict);
						existContentID = true;
					}
					if(itemPage instanceof QRCodeItem && itemPage1 instanceof BarcodeItem){
						HashMap<String,Object> qrCodeDict = getPageQRCodeItemInfo(
								(QRCodeItem) itemPage, null, textUtil, context, version);
						if(qrCodeDict == null){
							qrCodeDict = new HashMap<String, Object>();
						}
						LogUtils.d("AAA getPageSingleTemplate() [QRCodeItem ADD]");

						frameList.add(qrCodeDict);
						existContentID = true;
					}
				}
			}

			// An item whose ID is missing from page 1, or whose page-1 partner failed the checks
			// above, is described in full.
			if(!existContentID){
				HashMap<String,Object> tapeItemInfoDict = createTapeItemInfo(
						itemPage, textUtil, context, version);
				if(tapeItemInfoDict != null){

					LogUtils.d("AAA getPageSingleTemplate() [TapeItemInfo ADD]");

					frameList.add(tapeItemInfoDict);
				}

			}
		}

		// Matched items that did not change still add an empty map, so the list is written
		// whenever any item found a partner.
		if(frameList.size() != 0){
			LogUtils.d("AAA getPageSingleTemplate() [Append Frames Key]");
			templateDic.put("LWFrames", frameList);
		} else {
			LogUtils.d("AAA getPageSingleTemplate() [Ignore Frames Key]");
		}

		return templateDic;
	}

	private static void getPageDivisionTemplate(HashMap<String,Object> templateDic, Tape tapeObj, Context context){

		Tape tapePage1 = TapeManager.getInstance().getTapeList().get(0);
		TopFrameItem pageItemPage1 = tapePage1.getTopFrameItem();

		String version = tapeObj.getFileVersion();

		TopFrameItem pageItem = tapeObj.getTopFrameItem();
		if(pageItem != null){
			TextUtil textUtil = new TextUtil(context.getResources().getDisplayMetrics());
			HashMap<String, Object> itemDic = getPageTapeItem(pageItem, pageItemPage1, textUtil, context, version);
			if(itemDic != null){
				templateDic.putAll(itemDic);
			}
		}
	}

	/**
	 * Builds the full text settings map and returns it only when something differs from page 1,
	 * else null. A change in width or height, bold, italic, size, auto-fit, alignment, rotation,
	 * line break mode, contact type or background pattern counts. The font is written but never
	 * compared, so a font change alone returns null.
	 */
	private static HashMap<String, Object> getPageTextItemInfo(
			TextItem textItem, TextItem textItemPage1, TextUtil textUtil, Context context){

		boolean isUnMatch = false;

		LogUtils.d("AAA getPageTextItemInfo() [Strat]");

		String keyName = null;
		String strValue = null;

		HashMap<String, Object> dic = new HashMap<String, Object>();

		keyName = "LWContentType";

		strValue = "LWContentTypeString";
		dic.put(keyName, strValue);

		keyName = "LWContentID";
		strValue = textItem.getItemID();
		dic.put(keyName, strValue);

		// The size comparison also writes the width or height into the map, so it must run before
		// the result is decided.
		if(isMatchTapeItemWidthHeight(dic, textItem, textItemPage1, textUtil, context)){
			isUnMatch = true;
		}

		keyName = "LWFont";
		LinkedHashMap<String, String> fontTable = (LinkedHashMap)FontManager.getSystemFonts();
		boolean isChina = false;
		if(fontTable != null){
			isChina = true;
		}
		if(isChina){
			List<Map.Entry<String, String>> fontList = new ArrayList<Map.Entry<String, String>>(fontTable.entrySet());
			if(textItem.getFont() == 0){
				strValue = "DEFAULT";
			} else {
				int index = textItem.getFont() - 1; 
				strValue = fontList.get(index).getValue();
			}
		} else {
			strValue = Utility.convertFontIndexToName(textItem.getFont());
		}
		if(strValue != null){
			dic.put(keyName, strValue);
		}

		Boolean itemBold = textItem.getIsBold();
		Boolean item1Bold = textItemPage1.getIsBold();
		// A setting absent on this page is neither written nor compared; a setting present here
		// but absent on page 1 counts as a change.
		if(itemBold != null){
			if(item1Bold == null || itemBold.booleanValue() != item1Bold.booleanValue()){
				isUnMatch = true;
			}
			keyName = "LWFontBold";
			dic.put(keyName, itemBold);
		}
		Boolean itemItalic = textItem.getIsItalic();
		Boolean item1Italic = textItemPage1.getIsItalic();
		if(itemItalic != null){
			if(item1Italic == null || itemItalic.booleanValue() != item1Italic.booleanValue()){
				isUnMatch = true;
			}
			keyName = "LWFontItalic";
			dic.put(keyName, itemItalic);
		}

		keyName = "LWFontSize";
		String value1 = null;
		strValue = Utility.convertFontStringFromSize(textItem.getFontSize());
		value1 = Utility.convertFontStringFromSize(textItemPage1.getFontSize());
		if(strValue != null){
			if(value1 == null || !strValue.equals(value1)){
				isUnMatch = true;
			}
			dic.put(keyName, strValue);
		}

		keyName = "LWTapeAutoFitMode";
		Boolean value2 = textItem.isAutoFitMode();
		Boolean value3 = textItemPage1.isAutoFitMode();
		if(value2 != null){
			if(value3 == null){
				isUnMatch = true;
			} else if(value2.booleanValue() != value3.booleanValue()){
				isUnMatch = true;
			}
			dic.put(keyName, value2);
		}

		keyName = "LWTextAlignment";
		strValue = Utility.convertTextAlignmentTypeToString(textItem.getAlign());
		value1 = Utility.convertTextAlignmentTypeToString(textItemPage1.getAlign());
		if(strValue != null){
			if(value1 == null || !strValue.equals(value1)){
				isUnMatch = true;
			}
			dic.put(keyName, strValue);
		}

		Integer degrees = textItem.getRotateDegree();
		Integer degrees1 = textItemPage1.getRotateDegree();

		// Rotation is the exception: when page 1 has no rotation, the value is written but does
		// not count as a change.
		if(degrees != null){
			keyName = "LWContentRotate";
			strValue = Utility.convertRotateDegreeToName(degrees);
			if(strValue != null){
				if(degrees1 != null){
					value1 = Utility.convertRotateDegreeToName(degrees1);
					if(value1 == null || !strValue.equals(value1)){
						isUnMatch = true;
					}
					dic.put(keyName, strValue);
				} else {
					dic.put(keyName, strValue);
				}
			}
		}

		keyName = "LWLineBreakMode";
		strValue = Utility.convertBreakModeTypeToString(textItem.getBreakMode());
		value1 = Utility.convertBreakModeTypeToString(textItemPage1.getBreakMode());
		if(strValue != null){
			if(value1 == null || !strValue.equals(value1)){
				isUnMatch = true;
			}
			dic.put(keyName, strValue);
		}

		Integer type = textItem.getContactType();
		Integer type1 = textItemPage1.getContactType();
		if(type != null){
			keyName = "LWContactType";
			strValue = Utility.convertContactStringToContactType(type);
			if(strValue != null){
				// type1 is converted even when null, and a null result counts as a change.
				value1 = Utility.convertContactStringToContactType(type1);
				if(value1 == null || !strValue.equals(value1)){
					isUnMatch = true;
				}
				dic.put(keyName, strValue);
			}
		}

		Boolean isReverse = textItem.getIsBackgroundReverse();
		Boolean isReverse1 = textItemPage1.getIsBackgroundReverse();
		// Unlike in getTextItemInfo, a false background flag is also written here, as long as its
		// conversion is non-null.
		if(isReverse != null){
			keyName = "LWBackgroundPattern";
			strValue = Utility.convertReverseFlagToString(isReverse);
			if(strValue != null){
				value1 = Utility.convertReverseFlagToString(isReverse1);
				if(value1 == null || !strValue.equals(value1)){
					isUnMatch = true;
				}
				dic.put(keyName, strValue);
			}
		}

		LogUtils.d("AAA getPageTextItemInfo() [END] isUnMatch = " + isUnMatch);
		if(!isUnMatch){
			return null;
		} else {
			return dic;
		}
	}

	/**
	 * Builds the full image settings map and returns it only when it differs from page 1. The size
	 * is written but ignored for the decision. A different getSettingFrom counts, and when this
	 * page's value is 2, so do the binarization mode and, for type 0, the threshold.
	 */
	@SuppressLint("UseValueOf")
	private static HashMap<String, Object> getPageImageItemInfo(
			ImageItem imageItem, ImageItem imageItemPage1, TextUtil textUtil, Context context){

		boolean isUnMatch = false;

		LogUtils.d("AAA getPageImageItemInfo() [Strat]");

		String keyName = null;
		String strValue = null;

		HashMap<String, Object> dic = new HashMap<String, Object>();

		keyName = "LWContentType";

		strValue = "LWContentTypeImage";
		dic.put(keyName, strValue);

		keyName = "LWContentID";
		strValue = imageItem.getItemID();
		dic.put(keyName, strValue);

		// The size is written out, but a size difference alone does not count as a change
		isMatchTapeItemWidthHeight(dic, imageItem, imageItemPage1, textUtil, context);

		keyName = "LWImageAlignment";
		strValue = "LWImageAlignmentCenter";
		dic.put(keyName, strValue);


		int type = imageItem.getSettingFrom();
		int type1 = imageItemPage1.getSettingFrom();

		// With setting 2 here and 1 on page 1, the map is returned even if every other setting
		// agrees.
		if(type != type1){
			isUnMatch = true;
		}

		if(type == 2){
			String strValue1 = null;
			strValue = imageItem.getBinarizationModeForString();
			strValue1 = imageItemPage1.getBinarizationModeForString();

			keyName = "LWBinarizationMode";
			if(strValue != null){
				if(strValue1 == null || !strValue.equals(strValue1)){
					isUnMatch = true;
				}
				dic.put(keyName, strValue);
			}
			int mode = imageItem.getType();
			if(mode == 0){
				int thresh = imageItem.getThreshold();
				int thresh1 = imageItemPage1.getThreshold();
				if(thresh != thresh1){
					isUnMatch = true;
				}
				keyName = "LWBinarizationThreshold";
				dic.put(keyName, new Integer(thresh));
			}
		}

		LogUtils.d("AAA getPageImageItemInfo() [End] isUnMatch = " + isUnMatch);
		if(!isUnMatch){
			return null;
		} else {
			return dic;
		}
	}

	/**
	 * Builds the full barcode settings map and returns it only when it differs from page 1. A null
	 * page-1 barcode, passed when page 1 held a QR code, marks the barcode as changed. Size, type,
	 * check digit and show text are compared; width and ratio are fixed values.
	 */
	private static HashMap<String, Object> getPageBarcodeItemInfo(
			BarcodeItem barcodeItem, BarcodeItem barcodeItemPage1, TextUtil textUtil, Context context){

		boolean isUnMatch = false;

		LogUtils.d("AAA getPageBarcodeItemInfo() [Strat]");

		String keyName = null;
		String strValue = null;

		HashMap<String, Object> dic = new HashMap<String, Object>();

		keyName = "LWContentType";

		strValue = "LWContentTypeBarcode";
		dic.put(keyName, strValue);

		keyName = "LWContentID";
		strValue = barcodeItem.getItemID();
		dic.put(keyName, strValue);

		if(isMatchTapeItemWidthHeight(dic, barcodeItem, barcodeItemPage1, textUtil, context)){
			isUnMatch = true;
		}

		keyName = "LWBarcodeType";
		strValue = barcodeItem.getBarcodeTypeForString();
		if(strValue != null){
			if(barcodeItemPage1 == null){
				isUnMatch = true;
			} else {
				String strValue1 = barcodeItemPage1.getBarcodeTypeForString();
				if(strValue1 == null || !strValue.equals(strValue1)){
					isUnMatch = true;
				}
			}
			dic.put(keyName, strValue);
		}

		keyName = "LWBarcodeCheckDigit";
		boolean bCheckDigit = barcodeItem.isCheckDigit();
		if(barcodeItemPage1 == null){
			isUnMatch = true;
		} else {
			boolean bCheckDigit1 = barcodeItemPage1.isCheckDigit();
			if(bCheckDigit != bCheckDigit1){
				isUnMatch = true;
			}
		}
		dic.put(keyName, bCheckDigit);

		keyName = "LWBarcodeShowText";
		boolean bShowText = barcodeItem.getShowText();
		if(barcodeItemPage1 == null){
			isUnMatch = true;
		} else {
			boolean bShowText1 = barcodeItemPage1.getShowText();
			if(bShowText != bShowText1){
				isUnMatch = true;
			}
		}
		dic.put(keyName, bShowText);

		keyName = "LWBarcodeWidth";
		strValue = "LWBarcodeWidthStandard";
		dic.put(keyName, strValue);

		keyName = "LWBarcodeRatio";
		strValue = "LWBarcodeRatioMedium";
		dic.put(keyName, strValue);

		LogUtils.d("AAA getPageBarcodeItemInfo() [End] isUnMatch = " + isUnMatch);
		if(!isUnMatch){
			return null;
		} else {
			return dic;
		}
	}

	/**
	 * Builds the full QR settings map and returns it only when it differs from page 1; a null
	 * page-1 item counts as changed through the size check. Both encode types are resolved with
	 * the same version fallback as in getQRCodeItemInfo, so an item with no stored encode type
	 * compares equal to one storing the default: in a "1.0" file, null against
	 * "LWQREncodeTypeWindows1252" is no change.
	 */
	private static HashMap<String, Object> getPageQRCodeItemInfo(
			QRCodeItem qrCodeItem, QRCodeItem qrCodeItemPage1, TextUtil textUtil, Context context, String version){

		boolean isUnMatch = false;

		LogUtils.d("AAA getPageQRCodeItemInfo() [Strat]");

		String keyName = null;
		String strValue = null;

		HashMap<String, Object> dic = new HashMap<String, Object>();

		keyName = "LWContentType";

		strValue = "LWContentTypeQRCode";
		dic.put(keyName, strValue);

		keyName = "LWContentID";
		strValue = qrCodeItem.getItemID();
		dic.put(keyName, strValue);

		if(isMatchTapeItemWidthHeight(dic, qrCodeItem, qrCodeItemPage1, textUtil, context)){
			isUnMatch = true;
		}

		keyName = "LWQRCorrectQualityType";
		strValue = "LWQRCorrectQualityTypeLow";
		dic.put(keyName, strValue);


        String encodeTypeKey = null;
        if(qrCodeItem != null){
        	encodeTypeKey = qrCodeItem.getQREncodeType();
        }
        if(encodeTypeKey == null){
              // The fallback writes the resolved version back into the parameter, so the page-1
              // fallback below sees "2.5" instead of null, and both sides resolve the same way.
              if(version == null){
                  version = "2.5";
              }
              if("1.0".equals(version)){
                  encodeTypeKey = "LWQREncodeTypeWindows1252";
              } else if("2.0".equals(version)){
                  encodeTypeKey = "LWQREncodeTypeWindows1252";
              } else {
                  encodeTypeKey = "LWQREncodeTypeUTF8";
              }
        }

        String encodeTypeKey1 = null;
        if(qrCodeItemPage1 != null){
        	encodeTypeKey1 = qrCodeItemPage1.getQREncodeType();
        }
        if(encodeTypeKey1 == null){
              if(version == null){
                  version = "2.5";
              }
              if("1.0".equals(version)){
                  encodeTypeKey1 = "LWQREncodeTypeWindows1252";
              } else if("2.0".equals(version)){
                  encodeTypeKey1 = "LWQREncodeTypeWindows1252";
              } else {
                  encodeTypeKey1 = "LWQREncodeTypeUTF8";
              }
        }

        if(encodeTypeKey != null && encodeTypeKey1 != null){
  			if(!encodeTypeKey.equals(encodeTypeKey1)){
  				isUnMatch = true;
  			}
  		} else if(encodeTypeKey != null || encodeTypeKey1 != null){
  			isUnMatch = true;
  		}
        dic.put("LWQREncodeType", encodeTypeKey);

        String sizeTypeKey = null;
        if(qrCodeItem != null){
        	sizeTypeKey = qrCodeItem.getQRSizeType();
        }
        String sizeTypeKey1 = null;
        if(qrCodeItemPage1 != null){
        	sizeTypeKey1 = qrCodeItemPage1.getQRSizeType();
        }
        // A size set on only one side counts as a change, but the key is written only when this
        // page has a size.
        if(sizeTypeKey != null && sizeTypeKey1 != null){
  			if(!sizeTypeKey.equals(sizeTypeKey1)){
  				isUnMatch = true;
  			}
  		} else if(sizeTypeKey != null || sizeTypeKey1 != null){
  			isUnMatch = true;
  		}
        if(sizeTypeKey != null){
        	dic.put("LWQRCodeSize", sizeTypeKey);
        }

		LogUtils.d("AAA getPageQRCodeItemInfo() [End] isUnMatch = " + isUnMatch);
		if(!isUnMatch){
			return null;
		} else {
			return dic;
		}
	}


	/**
	 * Null-aware equality: two nulls match, a single null does not, and otherwise equals decides;
	 * "a" against "a" gives true, and "a" against null gives false.
	 */
	private static <T> Boolean isMatchItem(T src, T dst){
		boolean result = true;
		if(src != null && dst == null){
			result = false;
		} else if(src == null && dst != null) {
			result = false;
		} else if(src != null && dst != null){
			if(!src.equals(dst)){
				result = false;
			}
		}
		return result;
	}

	// Writes the item's width or height into dic and returns true when it differs from page 1
	private static boolean isMatchTapeItemWidthHeight(HashMap<String, Object> dic,
			TapeItem item, TapeItem item1, TextUtil textUtil, Context context){

		// The ratio type picks the dimension, as in getTextItemInfo. Values are compared after
		// conversion to millimetres with exact float equality. A null page-1 item counts as a
		// difference, an item with no position writes nothing and returns false, and page 1's item
		// must have a position whenever this one does.
		String keyName;
		boolean result = false;
		String ratioType = item.getRatioType();
		if(ratioType == null ||ratioType.equals("LWContentWidth")){
			keyName = "LWContentWidth";
			RectF rect = item.getPosition();
			if(rect != null){
				float width = textUtil.pxTommForFloat(rect.width());
				if(item1 == null){
					result = true;
				} else {
					float width1 = textUtil.pxTommForFloat(item1.getPosition().width());
					if(width != width1){
						result = true;
					}
				}
				dic.put(keyName, width);
			}
		} else {
			keyName = "LWContentHeight";
			RectF rect = item.getPosition();
			if(rect != null){
				float height = textUtil.pxTommForFloat(rect.height());
				if(item1 == null){
					result = true;
				} else {
					float height1 = textUtil.pxTommForFloat(item1.getPosition().height());
					if(height != height1){
						result = true;
					}
				}
				dic.put(keyName, height);
			}
		}
		return result;
	}

	/**
	 * Returns true only when a whole subtree matches page 1. Frames pair their children by index
	 * and recurse, and a missing page-1 child ends the check as a difference. Leaves match when
	 * createPageTapeItemInfo returns null. Finally the shared attributes are compared without
	 * writing anything.
	 */
	private static boolean isMatchFrameTapeItem(TapeItem item, TapeItem item1, TextUtil textUtil, Context context, String version){
		boolean sameData = false;

		if(item instanceof FrameItem){
			ArrayList<TapeItem> itemArray = item.getChildItem();
			ArrayList<TapeItem> itemArray1 = item1.getChildItem();
			if(itemArray != null && itemArray.size() > 0){
				for(int i = 0; i < itemArray.size(); i++){
					TapeItem subItem = itemArray.get(i);
					TapeItem subItem1 = null;
					// Children are paired by position, so page-1 children beyond this frame's
					// count are not visited.
					if(itemArray1 != null && itemArray1.size() > i){
						subItem1 = itemArray1.get(i);
					}
					if(subItem1 != null){
						if(!isMatchFrameTapeItem(subItem, subItem1, textUtil, context, version)){
							return sameData;
						}
					} else {
						return sameData;
					}
				}
			}
		} else {
			// Kinds that do not pair, such as text against image, get an empty map from
			// createPageTapeItemInfo, which is non-null and so counts as a difference.
			HashMap<String, Object> rowDic = createPageTapeItemInfo(item, item1, textUtil, context, version);
			if(rowDic != null){
				return sameData;
			}
		}

		// A flag of true keeps the comparison read-only, which is why null can be passed for the
		// map and for the ratio key.
		Boolean matchCommon = isMatchFrameCommonTapeItems(null, item, item1, null, true);
		if(matchCommon){
			sameData = true;
		}

		return sameData;
	}

	/**
	 * Compares the attributes every item shares: content type, border type, line style, line
	 * thickness, direction when both are frames, and ratio. With flag false, each differing value
	 * is also written into dic, the ratio under ratioType. A value that became null counts as a
	 * difference but writes nothing. Returns true only when all of them match.
	 */
	private static boolean isMatchFrameCommonTapeItems(HashMap<String, Object> dic,
			TapeItem item, TapeItem item1, String ratioType, boolean flag){
		boolean result = true;

		String keyName;
		String itemStr;
		String item1Str;
		Double ratio;
		Double ratio1;

		keyName = "LWContentType";
		itemStr = getContentTypeString(item);
		item1Str = getContentTypeString(item1);
		if(!isMatchItem(itemStr, item1Str)){
			result = false;
			if(!flag){
				if(itemStr != null){
					dic.put(keyName, itemStr);
				}
			}
		}
		keyName = "LWBorderType";
		itemStr = item.getBorderType();
		item1Str = item1.getBorderType();
		if(!isMatchItem(itemStr, item1Str)){
			result = false;
			if(!flag){
				if(itemStr != null){
					dic.put(keyName, itemStr);
				}
			}
		}
		keyName = "LWLineStyle";
		itemStr = item.getLineStyle();
		item1Str = item1.getLineStyle();
		if(!isMatchItem(itemStr, item1Str)){
			result = false;
			if(!flag){
				if(itemStr != null){
					dic.put(keyName, itemStr);
				}
			}
		}
		keyName = "LWLineThickness";
		itemStr = item.getLineThickness();
		item1Str = item1.getLineThickness();
		if(!isMatchItem(itemStr, item1Str)){
			result = false;
			if(!flag){
				if(itemStr != null){
					dic.put(keyName, itemStr);
				}
			}
		}

		// Direction is compared only when both are frames; a frame against a leaf is caught by the
		// content-type check instead.
		if(item instanceof FrameItem && item1 instanceof FrameItem){
			keyName = "LWLayoutDirection";
			itemStr = ((FrameItem)item).getDirectionForString();
			item1Str = ((FrameItem)item1).getDirectionForString();
			if(!isMatchItem(itemStr, item1Str)){
				result = false;
				if(!flag){
					if(itemStr != null){
						dic.put(keyName, itemStr);
					}
				}
			}
		}

		ratio = item.getRatio();
		ratio1 = item1.getRatio();
		if(!isMatchItem(ratio, ratio1)){
			result = false;
			if(!flag){
				if(ratio != null){
					dic.put(ratioType, ratio.doubleValue());
				}
			}
		}

		return result;
	}

	/**
	 * Builds a division-page difference map for one frame against page 1's. Each child is compared
	 * by isMatchFrameTapeItem, and a changed or unpaired child is written in full by getTapeItem,
	 * not as a difference. For a frame with children [A, B] where only A's bold changed, LWFrames
	 * is [full A, empty]. The frame's own differing shared attributes are added afterwards.
	 */
	private static HashMap<String, Object> getPageTapeItem(
			TapeItem item, TapeItem item1, TextUtil textUtil, Context context, String version){
		LogUtils.d("AAA getPageTapeItem() [Start]");

		HashMap<String, Object> dic = new HashMap<String, Object>();

		String ratioStr = null;

		if(item instanceof FrameItem){
			ratioStr = item.getRatioType();
			if(ratioStr == null){
				LogUtils.d("AAA getPageTapeItem() RatioType is null");
				ratioStr = "LWContentHeight";
			}

			ArrayList<TapeItem> itemArray = item.getChildItem();
			ArrayList<TapeItem> itemArray1 = item1.getChildItem();
			if(itemArray != null && itemArray.size() > 0){
				ArrayList<HashMap<String, Object>> childItemArray = new ArrayList<HashMap<String,Object>>();
				for(int i = 0; i < itemArray.size(); i++){
					TapeItem subItem = itemArray.get(i);
					TapeItem subItem1 = null;
					if(itemArray1 != null && itemArray1.size() > i){
						subItem1 = itemArray1.get(i);
					}

					HashMap<String,Object> childDic = null;
					boolean isUnMatch = false;
					if(subItem1 == null){
						isUnMatch = true;
					} else if(!isMatchFrameTapeItem(subItem, subItem1, textUtil, context, version)){
						isUnMatch = true;
					}

					if(isUnMatch){
						childDic = getTapeItem(subItem,  textUtil, context, version);
						if(childDic != null){
							childItemArray.add(childDic);
						}
					}
					// Unchanged children keep their slot as an empty entry
					if(childDic == null){
						childItemArray.add(new HashMap<String, Object>());
					}
				}

				// Only non-empty entries show a change, so a list made only of empty placeholders
				// is dropped, and the frame writes no LWFrames.
				boolean boolflag = true;
				for(HashMap<String,Object> childItem : childItemArray){
					if(!childItem.isEmpty()){
						boolflag = false;
						break;
					}
				}
				if(!boolflag){
					dic.put("LWFrames", childItemArray);
				}
			}

		} else {
			LogUtils.d("AAA getPageTapeItem ContentType is not Frame.");
		}

		// This runs after the child list, so the frame's own differing attributes join the same
		// map as LWFrames.
		isMatchFrameCommonTapeItems(dic, item, item1, ratioStr, false);

		return dic;
	}

	/**
	 * Pairs two leaves of the same kind with the matching difference builder. Returns null when
	 * the pair is the same, a difference map when it is not, and an empty map when the kinds do
	 * not pair.
	 */
	private static HashMap<String, Object> createPageTapeItemInfo(
			TapeItem item, TapeItem item1, TextUtil textUtil, Context context, String version){

		HashMap<String, Object> dic = new HashMap<String, Object>();
		if(item instanceof TextItem && item1 instanceof TextItem){
			dic = getPageTextItemInfo((TextItem)item, (TextItem) item1, textUtil, context);
		} else if (item instanceof ImageItem && item1 instanceof ImageItem){
			dic = getPageImageItemInfo((ImageItem)item, (ImageItem)item1, textUtil, context);
		} else if (item instanceof BarcodeItem && item1 instanceof BarcodeItem){
			dic = getPageBarcodeItemInfo((BarcodeItem)item, (BarcodeItem)item1, textUtil, context);
		} else if (item instanceof QRCodeItem && item1 instanceof QRCodeItem){
			dic = getPageQRCodeItemInfo((QRCodeItem)item, (QRCodeItem)item1, textUtil, context, version);
		}

		return dic;
	}
}
