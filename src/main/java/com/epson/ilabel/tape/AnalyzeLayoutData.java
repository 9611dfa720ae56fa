/*
 * Turns a parsed label layout into Tape objects and registers them with TapeManager. The layout is
 * a tree of HashMap and ArrayList values keyed by strings such as "Version", "LWLayoutTemplate"
 * and "LWPages", and the tapes carry text, image, QR code, barcode and frame items. createLayout
 * builds one tape from the top-level data, while createLayoutHasPages builds one tape per entry of
 * "LWPages", starting each from the top-level data and then laying that page's own values over it.
 * Both paths read base info first, then build a frame tree or fill the fixed CTID items, then copy
 * content strings, attributes and localized strings onto items matched by LWContentID. The two
 * public builders are synchronized on the class and share the TapeManager singleton and the cached
 * font map.
 */
package com.epson.ilabel.tape;

import android.content.Context;

import com.epson.ilabel.Utility;
import com.epson.ilabel.font.FontManager;
import com.epson.ilabel.utility.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state apart from the font cache; every helper is static and writes into the Tape passed
 * to it, so the order of calls decides which value wins when two sources set the same property.
 */
public class AnalyzeLayoutData {

    /**
     * Font table read once when the class loads; its entry order defines font ids in getTextItem,
     * where the entry at index i maps to id i + 1 and id 0 means the default font.
     */
    private static LinkedHashMap<String, String> mFonts = (LinkedHashMap<String, String>) FontManager.getSystemFonts();

    /**
     * Parses one layout map into a single tape. The tape is added to TapeManager and made current
     * only when no tape is current yet; otherwise it is returned without being registered. Returns
     * null when obj fails the class check or parsing fails.
     */
    public static synchronized Tape createLayout(Object obj, Boolean isTemplate, Context context) {
        Tape tageObj = null;
        // The class check with code 0 guards the cast to HashMap below; any other input skips
        // parsing and yields null.
        if (isEqualClass(obj, 0)) {
            HashMap<String, Object> layoutData = (HashMap<String, Object>) obj;
            tageObj = analyzeLayout(layoutData, isTemplate, context);
            if (tageObj != null) {
                TapeManager tapeManager = TapeManager.getInstance();
                if (tapeManager != null) {
                    Tape cuTape = tapeManager.getCurrentTape();
                    if (cuTape == null) {
                        tapeManager.addTapeObject(tageObj);
                        tapeManager.setCurrentTape(tageObj);
                    }
                }
            }
        }
        return tageObj;
    }

    /**
     * Builds the tape for createLayout. Whether "LWAttribute" is present, not what type it has,
     * sets the flag passed to readBaseInfo, which then decides how a missing LayoutKind is read
     * and whether TapeWidth may fall back to the current tape.
     */
    private static Tape analyzeLayout(HashMap<String, Object> layoutData, Boolean isTemplate, Context context) {
        Tape tageObj = null;
        Object oattribute = layoutData.get("LWAttribute");
        Boolean isMacAtt = false;
        if (oattribute != null) {
            isMacAtt = true;
        }
        tageObj = readBaseInfo(layoutData, isMacAtt);
        // Version 1.0 data is complete after readBaseInfo, so it returns at once; only versions
        // 2.0 to 2.5 go on, and any other version string makes the whole parse fail with null.
        if (tageObj == null || tageObj.getFileVersion().equals("1.0")) {
            return tageObj;
        } else if (!(tageObj.getFileVersion().equals("2.0")
                || tageObj.getFileVersion().equals("2.5")
                || tageObj.getFileVersion().equals("2.4")
                || tageObj.getFileVersion().equals("2.3")
                || tageObj.getFileVersion().equals("2.2")
                || tageObj.getFileVersion().equals("2.1"))) {
            return null;
        }
        ArrayList<Object> contentArray = null;
        // Each pass overwrites contentArray, so only the "LWContentArray" of the last page in the
        // list is kept; with a single page that is simply its content.
        Object pageInfo = layoutData.get("LWPages");
        if (Utility.isEqualClass(pageInfo, 1)) {
            ArrayList<HashMap> pageArray = (ArrayList<HashMap>) pageInfo;
            for (HashMap<String, Object> pages : pageArray) {
                contentArray = (ArrayList<Object>) pages.get("LWContentArray");
            }
        }
        Object layout = layoutData.get("LWLayoutTemplate");
        if (Utility.isEqualClass(layout, 0)) {
            HashMap<String, Object> dataForLayoutTemplate = (HashMap<String, Object>) layout;
            // Layout type 0 fills the fixed items already in the tape; any other type builds a
            // frame tree, where a null tree fails the whole parse. The first leaf found
            // depth-first becomes the selected item.
            if (tageObj.getLayoutType() == 0) {
                createSingleTemplate(dataForLayoutTemplate, tageObj, context, true);
            } else {
                TopFrameItem topItem = (TopFrameItem) createFrameItem(dataForLayoutTemplate, true, tageObj, context);
                if (topItem == null) {
                    return null;
                }
                TapeItem selectItem = getSelectItem(topItem);
                if (selectItem != null) {
                    tageObj.setSelectedItemID(selectItem.getItemID());
                }
            }
            // Content is copied only after the items exist, because setContentData matches items
            // by the IDs the template step assigned.
            if (contentArray != null) {
                ArrayList<TapeItem> tapeItems = tageObj.getTapeItems();
                setContentData(tapeItems, contentArray, tageObj);
            }
        } else if (tageObj.getLayoutType() == 1) {
            return null;
        }
        // Attributes must be read before localized strings, because readLocalizableStrings falls
        // back to the default language stored here when the device language has no entry.
        if (Utility.isEqualClass(oattribute, 0)) {
            HashMap<String, Object> attData = (HashMap<String, Object>) oattribute;
            readAttribute(attData, tageObj);
        }
        Object olocalizableStrings = layoutData.get("LWLocalizableStrings");
        if (isEqualClass(olocalizableStrings, 0)) {
            HashMap<String, Object> localizableStrings = (HashMap<String, Object>) olocalizableStrings;
            readLocalizableStrings(localizableStrings, tageObj);
        }
        return tageObj;
    }

    /**
     * Multi-page variant of createLayout that returns the first page's tape. An empty page list is
     * treated as a failure. Before a tape is registered its selected item is set: "CTID-1" for
     * type 0, otherwise the first leaf of its frame tree.
     */
    public static synchronized Tape createLayoutHasPages(Object obj, Boolean isTemplate, Context context) {
        ArrayList<Tape> tageObjs = null;
        if (isEqualClass(obj, 0)) {
            HashMap<String, Object> layoutData = (HashMap<String, Object>) obj;
            tageObjs = analyzeLayoutHasPages(layoutData, isTemplate, context);
            if (tageObjs != null && tageObjs.isEmpty()) {
                tageObjs = null;
            }
            if (tageObjs != null) {
                TapeManager tapeManager = TapeManager.getInstance();
                if (tapeManager != null) {
                    Tape cuTape = tapeManager.getCurrentTape();
                    // With no current tape, each page is added and made current in turn, so the
                    // last page ends up current.
                    if (cuTape == null) {
                        for (Tape tempTape : tageObjs) {
                            if (tempTape.getLayoutType() == 0) {
                                tempTape.setSelectedItemID("CTID-1");
                            } else {
                                TopFrameItem topItem = (TopFrameItem) tempTape.getTopFrameItem();
                                TapeItem selectItem = getSelectItem(topItem);
                                if (selectItem != null) {
                                    tempTape.setSelectedItemID(selectItem.getItemID());
                                }
                            }
                            tapeManager.addTapeObject(tempTape);
                            tapeManager.setCurrentTape(tempTape);
                        }
                    } else {
                        // With a current tape already present, all tapes are dropped and replaced
                        // by the new pages; only the first page becomes current, at position 0.
                        tapeManager.removeAllTape();
                        int pos = 0;
                        for (Tape tempTape : tageObjs) {
                            if (tempTape.getLayoutType() == 0) {
                                tempTape.setSelectedItemID("CTID-1");
                            } else {
                                TopFrameItem topItem = (TopFrameItem) tempTape.getTopFrameItem();
                                TapeItem selectItem = getSelectItem(topItem);
                                if (selectItem != null) {
                                    tempTape.setSelectedItemID(selectItem.getItemID());
                                }
                            }
                            tapeManager.addTapeObject(tempTape);
                            if (pos == 0) {
                                tapeManager.setCurrentTape(tempTape);
                                tapeManager.setCurrentPosition(0);
                            }
                            pos++;
                        }
                    }
                }
            }
        }
        // Null here means the layout failed the class check, failed to parse, had an unsupported
        // version, or had no pages.
        Tape retTape = null;
        if (tageObjs != null) {
            retTape = tageObjs.get(0);
        } else {
            LogUtils.d("AAA tageObjs==null");
        }
        return retTape;
    }

    /**
     * Returns one tape per page. Returns null when the version is unsupported or any page's frame
     * tree fails, and an empty list when "LWPages" fails the list check. Each page's tape is a new
     * Tape from readBaseInfo on the top-level data, and readItemNode then lays that page's own map
     * over it.
     */
    private static ArrayList<Tape> analyzeLayoutHasPages(HashMap<String, Object> layoutData, Boolean isTemplate, Context context) {
        ArrayList<Tape> tageObjs = new ArrayList<Tape>();
        Object oattribute = layoutData.get("LWAttribute");
        Boolean isMacAtt = false;
        if (oattribute != null) {
            isMacAtt = true;
        }
        Tape tgObj = readBaseInfo(layoutData, isMacAtt);
        if (tgObj != null) {
            // Version 1.0 has no pages, so the single tape from readBaseInfo is the only result.
            if (tgObj.getFileVersion().equals("1.0")) {
                tageObjs.add(tgObj);
            } else if (tgObj.getFileVersion().equals("2.0")
                    || tgObj.getFileVersion().equals("2.5")
                    || tgObj.getFileVersion().equals("2.4")
                    || tgObj.getFileVersion().equals("2.3")
                    || tgObj.getFileVersion().equals("2.2")
                    || tgObj.getFileVersion().equals("2.1")) {
                ArrayList<HashMap<String, Object>> pageArray = new ArrayList<HashMap<String, Object>>();
                Object pageInfo = layoutData.get("LWPages");
                if (Utility.isEqualClass(pageInfo, 1)) {
                    pageArray = (ArrayList<HashMap<String, Object>>) pageInfo;
                }
                int pos = 0;
                // pos counts pages from 1. Page 1 keeps its frame when FrameImageData is an empty
                // map, while later pages clear it.
                for (HashMap<String, Object> obtain : pageArray) {
                    pos++;
                    LogUtils.d("AAA [Page] " + pos + " ページ目を処理中...0");
                    ArrayList<Object> contentArray = null;
                    contentArray = (ArrayList<Object>) obtain.get("LWContentArray");
                    Tape tageObj = null;
                    tageObj = readBaseInfo(layoutData, isMacAtt);
                    TopFrameItem topItem = null;

                    // Reads the top-level frame images. Returns false for a later page whose
                    // FrameImageData is an empty map, which makes createSingleTemplate clear the
                    // frame. For example, page 2 with FrameImageData {} loses its frame, while
                    // page 1 with the same data keeps it.
                    boolean hasTopFrame = getPageTopFrameItem(tageObj, layoutData, pos == 1);

                    Object layout = layoutData.get("LWLayoutTemplate");
                    if (layout != null) {
                        if (Utility.isEqualClass(layout, 0)) {
                            HashMap<String, Object> dataForLayoutTemplate = (HashMap<String, Object>) layout;
                            if (tageObj.getLayoutType() == 0) {
                                createSingleTemplate(dataForLayoutTemplate, tageObj, context, hasTopFrame);
                            } else {
                                // For frame layouts the page's own template takes precedence over
                                // the top-level one, key by key; without a page template the
                                // top-level one is used unchanged.
                                HashMap<String, Object> page1Layout = (HashMap<String, Object>) obtain.get("LWLayoutTemplate");
                                HashMap<String, Object> newLayout = (HashMap<String, Object>) layout;
                                if (page1Layout != null) {
                                    topItem = (TopFrameItem) createPageFrameItem(page1Layout, newLayout, true, tageObj, context);
                                } else {
                                    topItem = (TopFrameItem) createFrameItem(newLayout, true, tageObj, context);
                                }
                                // One failed page aborts the whole document, not just this page.
                                if (topItem == null) {
                                    return null;
                                }
                                TapeItem selectItem = getSelectItem(topItem);
                                if (selectItem != null) {
                                    tageObj.setSelectedItemID(selectItem.getItemID());
                                }
                            }
                            if (contentArray != null) {
                                ArrayList<TapeItem> tapeItems = tageObj.getTapeItems();
                                setContentData(tapeItems, contentArray, tageObj);
                            }
                        } else if (tageObj.getLayoutType() == 1) {
                            return null;
                        }
                    } else {
                        LogUtils.d("AAA LWLayoutTemplate is null.");
                    }
                    if (Utility.isEqualClass(oattribute, 0)) {
                        HashMap<String, Object> attData = (HashMap<String, Object>) oattribute;
                        readAttribute(attData, tageObj);
                    }
                    Object olocalizableStrings = layoutData.get("LWLocalizableStrings");
                    if (isEqualClass(olocalizableStrings, 0)) {
                        HashMap<String, Object> localizableStrings = (HashMap<String, Object>) olocalizableStrings;
                        readLocalizableStrings(localizableStrings, tageObj);
                    }
                    // Content and Category are read only on this path, so tapes from createLayout
                    // never get a template file name or category from them.
                    Object content = layoutData.get("Content");
                    if (content != null && isEqualClass(content, 2)) {
                        tageObj.setTemplateFileName((String) content);
                    }
                    Object category = layoutData.get("Category");
                    if (category != null && isEqualClass(category, 2)) {
                        tageObj.setCategoryName((String) category);
                    }
                    // LWMixLength is read again here, and any value that fails the Boolean check
                    // gives false.
                    Object olMixLength = layoutData.get("LWMixLength");
                    if (olMixLength != null && isEqualClass(olMixLength, 7)) {
                        tageObj.setMixLength((Boolean) olMixLength);
                    } else {
                        tageObj.setMixLength(false);
                    }
                    // Runs last, so the page's own Version, TapeWidth, frame images, handwriting,
                    // single-layout frames and image and barcode positions override the values
                    // just set from the top-level data. The LWAttribute flag is passed as
                    // readItemNode's isTemplate argument.
                    tageObj = readItemNode(tageObj, obtain, isMacAtt, topItem, context, pos);
                    tageObjs.add(tageObj);
                }
            } else {
                tageObjs = null;
            }
        }
        return tageObjs;
    }

    /**
     * Creates the Tape and its base settings; isTemplate receives the LWAttribute-present flag
     * from both callers. A missing or non-string "Version" is treated as "2.5". Later code looks
     * up the items CTID-1 to CTID-3 on the tape this returns.
     */
    private static Tape readBaseInfo(HashMap<String, Object> layoutData, Boolean isTemplate) {
        String version = "2.5";
        Object oversion = layoutData.get("Version");
        if (isEqualClass(oversion, 2)) {
            version = (String) oversion;
        }
        Integer layoutType = 0;
        // Version 1.0 is always layout type 0. For other versions the flag changes how a missing
        // LayoutKind is read: with the flag it means type 1, without it type 0. Example:
        // LayoutKind 2 gives type 1 either way, and an absent LayoutKind gives 1 with LWAttribute
        // and 0 without.
        if (!version.equals("1.0")) {
            Integer layoutKindItem = null;
            oversion = layoutData.get("LayoutKind");
            if (isEqualClass(oversion, 3)) {
                layoutKindItem = (Integer) oversion;
            }
            if (isTemplate) {
                if (layoutKindItem != null && layoutKindItem == 0) {
                    layoutType = 0;
                } else {
                    layoutType = 1;
                }
            } else {
                if (layoutKindItem == null || layoutKindItem == 0) {
                    layoutType = 0;
                } else {
                    layoutType = 1;
                }
            }
        }
        Tape retItem = new Tape(layoutType);
        retItem.setFileVersion(version);
        if (version.equals("1.0")) {
            readMacLayoutInfo(retItem, layoutData);
        } else {
            int tapeWidth = 0;
            // Without an integer TapeWidth, the flag allows borrowing the current tape's width;
            // otherwise the width is 0.
            oversion = layoutData.get("TapeWidth");
            if (isEqualClass(oversion, 3)) {
                tapeWidth = (Integer) oversion;
            } else {
                if (isTemplate) {
                    TapeManager tapeManager = TapeManager.getInstance();
                    if (tapeManager != null) {
                        Tape cuTape = tapeManager.getCurrentTape();
                        if (cuTape != null) {
                            tapeWidth = cuTape.getTapeWidthMM();
                        }
                    }
                }
            }
            retItem.setTapeWidthMM(tapeWidth);
            Object date = layoutData.get("Date");
            if (isEqualClass(date, 5)) {
                retItem.setCreateDate((Date) date);
            }
            // Handwriting data is handed to the tape's existing handwrite item only when it passes
            // the list check and the item exists.
            Object handWriteData = layoutData.get("HandwritingData");
            if (isEqualClass(handWriteData, 1)) {
                HandWriteItem handWriteItem = (HandWriteItem) retItem.getHandWriteItem();
                if (handWriteItem != null) {
                    handWriteItem.setHandWriteData((ArrayList<HashMap<String, Object>>) handWriteData);
                }
            }

            // Frame images and image and barcode positions apply only to type 0; frame layouts
            // take their appearance from the template tree.
            if (layoutType == 0) {
                readSingleBaseInfo(retItem, layoutData);
            }
            // Missing mirror mode and mix length both default to false.
            Boolean onlmirrorMode = (Boolean) layoutData.get("LWTapeMirrorMode");
            if (onlmirrorMode == null) {
                onlmirrorMode = false;
            }
            retItem.setMirrorMode(onlmirrorMode);
            Boolean onlMixLength = (Boolean) layoutData.get("LWMixLength");
            if (onlMixLength == null) {
                onlMixLength = false;
            }
            retItem.setMixLength(onlMixLength);
        }
        return retItem;
    }

    /**
     * Reads the flat version 1.0 keys into the tape and into its text, image and QR items found by
     * ID. TapeLength is read only when AutoLength converts to not auto, and it sets both the tape
     * length and the display length.
     */
    private static void readMacLayoutInfo(Tape retItem, HashMap<String, Object> layoutData) {
        Object tmpObj = layoutData.get("AutoLength");
        if (isEqualClass(tmpObj, 3)) {
            boolean isAuto = VersionOneUtility.convertTapeAutoLength((Integer) tmpObj);
            retItem.setIsTapeAuto(isAuto);
            if (!isAuto) {
                int tapeLength = convertObjectToInt(layoutData.get("TapeLength"));
                retItem.setTapeLengthMM(tapeLength);
                retItem.setDisplayLength(tapeLength);
            }
        }
        // BlankLeft 1 maps to margin setting 0 and every other integer to 1; a missing or
        // non-integer value leaves the setting untouched.
        tmpObj = layoutData.get("BlankLeft");
        if (isEqualClass(tmpObj, 3)) {
            int tmp = (Integer) tmpObj;
            if (tmp == 1) {
                retItem.setTapeMarginSetting(0);
            } else {
                retItem.setTapeMarginSetting(1);
            }
        }
        tmpObj = layoutData.get("TapeWidth");
        if (isEqualClass(tmpObj, 3)) {
            retItem.setTapeWidthMM((Integer) tmpObj);
        }
        // align stays 0 when Justify is missing. It is applied to the text item after
        // getMacTextItem, so it overrides any alignment set there.
        int align = 0;
        tmpObj = layoutData.get("Justify");
        if (isEqualClass(tmpObj, 3)) {
            align = VersionOneUtility.convertLayoutAlign((Integer) tmpObj);
            retItem.setAlign(align);
        }
        TextItem item = (TextItem) retItem.getTapeItemWithID("CTID-1");
        if (item != null) {
            getMacTextItem(item, layoutData);
            item.setAlign(align);
        }
        ImageItem imageItem = (ImageItem) retItem.getTapeItemWithID("CTID-2");
        if (imageItem != null) {
            getMacImageItem(imageItem, layoutData);
        }
        QRCodeItem qrCodeItem = (QRCodeItem) retItem.getTapeItemWithID("CTID-3");
        if (qrCodeItem != null) {
            getMacQRCodeItem(qrCodeItem, layoutData);
        }
        Object olMixLength = layoutData.get("LWMixLength");
        if (olMixLength != null && isEqualClass(olMixLength, 7)) {
            retItem.setMixLength((Boolean) olMixLength);
        } else {
            retItem.setMixLength(false);
        }
    }

    /**
     * Copies text, bold, italic and font size from version 1.0 keys. Each key is applied only when
     * its value passes the matching class check; otherwise the item keeps its current value.
     */
    private static void getMacTextItem(TextItem textItem, HashMap<String, Object> data) {
        Object tmpObj = data.get("TextString");
        if (isEqualClass(tmpObj, 2)) {
            textItem.setText((String) tmpObj);
        }
        tmpObj = data.get("TextString");
        if (isEqualClass(tmpObj, 3)) {
            textItem.setAlign((Integer) tmpObj);
        }
        tmpObj = data.get("Bold");
        if (isEqualClass(tmpObj, 7)) {
            textItem.setIsBold((boolean) (Boolean) tmpObj);
        }
        tmpObj = data.get("Italic");
        if (isEqualClass(tmpObj, 7)) {
            textItem.setIsItalic((boolean) (Boolean) tmpObj);
        }
        // The stored size is the result of VersionOneUtility.convertFontSize, not the raw number
        // from the data.
        tmpObj = data.get("FontSize");
        if (isEqualClass(tmpObj, 3)) {
            int tmp = (Integer) tmpObj;
            int settingSize = VersionOneUtility.convertFontSize(tmp);
            textItem.setFontSize(settingSize);
        }
    }

    /**
     * Image settings apply only when HaveImage is Boolean true. The threshold defaults to 128 when
     * missing or not an integer, and settingFrom is always 2 in this branch.
     */
    private static void getMacImageItem(ImageItem imageItem, HashMap<String, Object> data) {
        Object tmpObj = data.get("HaveImage");
        if (isEqualClass(tmpObj, 7) && (Boolean) tmpObj) {
            tmpObj = data.get("Image");
            if (isEqualClass(tmpObj, 6)) {
                imageItem.setImageData((byte[]) tmpObj);
            }
            tmpObj = data.get("ImagePosition");
            if (isEqualClass(tmpObj, 3)) {
                imageItem.setAlign((Integer) tmpObj);
            }
            imageItem.setType(0);
            int threshole = 128;
            tmpObj = data.get("Threshold");
            if (isEqualClass(tmpObj, 3)) {
                threshole = (Integer) tmpObj;
            }
            imageItem.setThreshold(threshole);
            imageItem.setSettingFrom(2);
        }
    }

    /**
     * QR settings apply only when HaveQRCode is Boolean true; the code type is reset to 0 before
     * the text and position are read.
     */
    private static void getMacQRCodeItem(QRCodeItem qrCodeItem, HashMap<String, Object> data) {
        Object tmpObj = data.get("HaveQRCode");
        if (isEqualClass(tmpObj, 7) && (Boolean) tmpObj) {
            qrCodeItem.setCodeType(0);
            tmpObj = data.get("QRcodeString");
            if (isEqualClass(tmpObj, 2)) {
                qrCodeItem.setCodeText((String) tmpObj);
            }
            tmpObj = data.get("QRcodePosition");
            if (isEqualClass(tmpObj, 3)) {
                qrCodeItem.setAlign((Integer) tmpObj);
            }
        }
    }

    /**
     * Reads frame images and image and barcode positions for a type 0 tape. Frame images need left
     * image bytes plus non-null center and right values. If center or right fails the bytes check,
     * the method returns early, so the frame ID and both positions are left unread.
     */
    private static void readSingleBaseInfo(Tape retItem, HashMap<String, Object> layoutData) {
        HashMap<String, Object> frameImgData = (HashMap<String, Object>) layoutData.get("FrameImageData");
        if (frameImgData != null) {
            Object leftImgData = frameImgData.get("leftImage");
            if (isEqualClass(leftImgData, 6)) {
                TopFrameItem topItem = (TopFrameItem) retItem.getTopFrameItem();
                Object centerImgData = frameImgData.get("centerImage");
                Object rightImgData = frameImgData.get("rightImage");
                if (centerImgData != null && rightImgData != null) {
                    topItem.setLeftImageData((byte[]) leftImgData);
                    if (!isEqualClass(centerImgData, 6)) {
                        return;
                    }
                    topItem.setCenterImageData((byte[]) centerImgData);
                    if (!isEqualClass(rightImgData, 6)) {
                        return;
                    }
                    topItem.setRightImageData((byte[]) rightImgData);
                }
                // The frame ID is read whenever left image bytes exist, even when center or right
                // is null.
                Object id = frameImgData.get("id");
                if (isEqualClass(id, 2)) {
                    topItem.setSelectFrameID((String) id);
                }
            }
        }
        // Positions outside their ranges fall back to 0: image 0 to 4, barcode 0 to 2. Example:
        // ImagePosition 7 gives 0, while BarcodePosition 2 stays 2. A missing or non-integer value
        // also gives 0, and both positions are always written.
        int imagePos = 0;
        Object imgPosObj = layoutData.get("ImagePosition");
        if (isEqualClass(imgPosObj, 3)) {
            int imgPos = (Integer) imgPosObj;
            if (imgPos < 0 || imgPos > 4) {
                imgPos = 0;
            }
            imagePos = imgPos;
        }
        ImageItem imageItem = (ImageItem) retItem.getTapeItemWithID("CTID-2");
        imageItem.setAlign(imagePos);

        int barcodePos = 0;
        Object barcodePosObj = layoutData.get("BarcodePosition");
        if (isEqualClass(barcodePosObj, 3)) {
            int tmp = (Integer) barcodePosObj;
            if (tmp < 0 || tmp > 2) {
                tmp = 0;
            }
            barcodePos = tmp;
        }
        QRCodeItem qrCodeItem = (QRCodeItem) retItem.getTapeItemWithID("CTID-3");
        qrCodeItem.setAlign(barcodePos);
    }

    /**
     * Recursively builds a frame tree from a template map. Frame entries become a TopFrameItem at
     * the root or a FrameItem below, with children built from "LWFrames" in order. Other content
     * types become leaf items via getTapeItem and are added to the tape's item list in depth-first
     * order. Returns null when the content type fails the string check or any child yields null.
     */
    private static TapeItem createFrameItem(HashMap<String, Object> data, Boolean isTopItem, Tape tapeObj, Context context) {
        TapeItem retItem = null;
        Object oContentType = data.get("LWContentType");
        if (isEqualClass(oContentType, 2)) {
            String contentType = (String) oContentType;
            if (contentType.equals("LWContentTypeFrame")) {
                FrameItem frameItem = null;
                if (isTopItem) {
                    // Only the root reads tape-wide settings: minimum width, frame size mode,
                    // length, auto length and margins.
                    String oMinWidth = (String) data.get("LWTapeMinimumWidth");
                    int minWidth = 18;
                    // Without LWTapeMinimumWidth, the current tape width becomes the minimum if it
                    // is at least 4 when Utility.isKoreaLanguage() is true, or at least 6
                    // otherwise; else the minimum is 18. A given string is parsed as a float and
                    // truncated, so "24.0" gives 24.
                    if (oMinWidth == null) {
                        int tapeWidth = tapeObj.getTapeWidthMM();
                        if (Utility.isKoreaLanguage()) {
                            if (tapeWidth >= 4) {
                                minWidth = tapeWidth;
                            } else {
                                minWidth = 18;
                            }
                        } else {
                            if (tapeWidth >= 6) {
                                minWidth = tapeWidth;
                            } else {
                                minWidth = 18;
                            }
                        }
                    } else {
                        minWidth = (int) Float.parseFloat(oMinWidth);
                    }
                    tapeObj.setTapeMiniWidth(minWidth);
                    // Widens the tape when its width does not exceed the minimum. Example: minimum
                    // 12 with tape width 12 sets 18, minimum 24 with tape width 18 sets 24, and
                    // minimum 24 with tape width 36 leaves 36.
                    if (minWidth < 18) {
                        if (tapeObj.getTapeWidthMM() <= minWidth) {
                            tapeObj.setTapeWidthMM(18);
                        }
                    } else {
                        if (tapeObj.getTapeWidthMM() <= minWidth) {
                            tapeObj.setTapeWidthMM(minWidth);
                        }
                    }
                    String oFrameSizeModeName = (String) data.get("LWFrameSizeMode");
                    tapeObj.setFrameSizeModeForString(oFrameSizeModeName);
                    // The frame size mode must be set first, since it decides whether the length
                    // comes from LWLengthInch (mode 1) or LWLengthMM; either way the result is
                    // stored through setTapeLengthMM and setDisplayLength.
                    int frameSizeMode = tapeObj.getFrameSizeMode();
                    Object oFrameLength;
                    if (frameSizeMode == 1) {
                        oFrameLength = data.get("LWLengthInch");
                    } else {
                        oFrameLength = data.get("LWLengthMM");
                    }
                    if (oFrameLength != null) {
                        int tapeLength = convertObjectToInt(oFrameLength);
                        tapeObj.setDisplayLength(tapeLength);
                        tapeObj.setTapeLengthMM(tapeLength);
                    }
                    frameItem = new TopFrameItem();
                    Boolean oIsTapeAuto = (Boolean) data.get("LWTapeLengthAuto");
                    if (oIsTapeAuto == null) {
                        oIsTapeAuto = false;
                    }
                    tapeObj.setIsTapeAuto(oIsTapeAuto);
                    String oMargin = null;
                    Object oMargins = data.get("LWMargins");
                    if (isEqualClass(oMargins, 2)) {
                        oMargin = (String) oMargins;
                    }
                    tapeObj.setTapeMargin(oMargin);
                } else {
                    frameItem = new FrameItem();
                }
                String oDirection = (String) data.get("LWLayoutDirection");
                if (oDirection != null) {
                    frameItem.setDirectionForString(oDirection);
                }
                ArrayList<Object> flameArray = (ArrayList<Object>) data.get("LWFrames");
                if (flameArray != null) {
                    // A child that yields null aborts the whole tree, and null is returned to the
                    // caller.
                    for (Object temp : flameArray) {
                        if (isEqualClass(temp, 0)) {
                            HashMap<String, Object> flameData = (HashMap<String, Object>) temp;
                            TapeItem childItem = createFrameItem(flameData, false, tapeObj, context);
                            if (childItem != null) {
                                frameItem.setChildItem(childItem);
                            } else {
                                return null;
                            }
                        }
                    }
                }
                retItem = frameItem;
            } else {
                retItem = getTapeItem(contentType, data, tapeObj, context);
                if (retItem != null) {
                    // Leaf items are registered with the tape here, in the order the recursion
                    // reaches them. The ID is written again from LWContentID, even when that value
                    // is null.
                    String id = (String) data.get("LWContentID");
                    retItem.setItemID(id);
                    tapeObj.addTapeItem(retItem);
                }
            }
            String oBorderType = (String) data.get("LWBorderType");
            if (oBorderType != null) {
                retItem.setBorderType(oBorderType);
            }

            String oLineStyle = (String) data.get("LWLineStyle");
            if (oLineStyle != null) {
                retItem.setLineStyle(oLineStyle);
            }

            String oLineThickness = (String) data.get("LWLineThickness");
            if (oLineThickness != null) {
                retItem.setLineThickness(oLineThickness);
            }

            // LWContentWidth wins over LWContentHeight. The ratio type records which key supplied
            // the value, so a frame with both keys keeps only the width.
            String oRatioType = "LWContentWidth";
            Object oRatio = data.get("LWContentWidth");
            if (oRatio == null) {
                oRatio = data.get("LWContentHeight");
                oRatioType = "LWContentHeight";
            }
            if (oRatio != null) {
                double ratio = convertObjectToDouble(oRatio);
                retItem.setRatio(ratio);
                retItem.setRatioType(oRatioType);
            }
            // Only the root registers itself as the tape's top frame, and it does so after its
            // children are built.
            if (isTopItem) {
                tapeObj.setTopFrameItem((TopFrameItem) retItem);
            }
        }
        return retItem;
    }

    /**
     * Updates the fixed items of a type 0 tape from the template instead of building a tree:
     * strings go to CTID-1, images to CTID-2, and QR codes and barcodes to CTID-3. When set is
     * false it clears the frame images, frame size, frame ID and selection.
     */
    private static void createSingleTemplate(HashMap<String, Object> data, Tape tapeObj, Context context, boolean set) {
        String fileVersion = tapeObj.getFileVersion();
        String frameSizeMode = (String) data.get("LWFrameSizeMode");
        if (frameSizeMode != null) {
            tapeObj.setFrameSizeModeForString(frameSizeMode);
        }
        // The minimum width string is parsed as an integer, so "24" gives 24; unlike the frame
        // path, no tape width adjustment follows.
        Object oMinWidth = data.get("LWTapeMinimumWidth");
        if (isEqualClass(oMinWidth, 2)) {
            String minWidthString = (String) oMinWidth;
            int minWidth = Integer.parseInt(minWidthString);
            tapeObj.setTapeMiniWidth(minWidth);
        }
        Boolean isTapeAuto = (Boolean) data.get("LWTapeLengthAuto");
        if (isTapeAuto == null) {
            isTapeAuto = false;
        }
        tapeObj.setIsTapeAuto(isTapeAuto);
        // Length and display length are stored only outside mode 1; in mode 1 the tape length is
        // not changed here.
        int frameSizeMode1 = tapeObj.getFrameSizeMode();
        if (frameSizeMode1 == 1) {
            data.get("LWLengthInch");
        } else {
            int length = convertObjectToInt(data.get("LWLengthMM"));
            tapeObj.setTapeLengthMM(length);
            tapeObj.setDisplayLength(length);
        }
        String margin = (String) data.get("LWMargins");
        tapeObj.setTapeMargin(margin);
        TopFrameItem topFrameItem = (TopFrameItem) tapeObj.getTopFrameItem();
        String direction = (String) data.get("LWLayoutDirection");
        topFrameItem.setDirectionForString(direction);
        if (set == false) {
            topFrameItem.setLeftImage(null);
            topFrameItem.setCenterImage(null);
            topFrameItem.setRightImage(null);
            topFrameItem.setFrameSize(null);
            topFrameItem.setSelectFrameID(null);
            tapeObj.setSelectedItemID(null);
        }
        ArrayList<Object> frames = (ArrayList<Object>) data.get("LWFrames");
        if (frames != null) {
            TapeItem item = null;
            // Each frame updates the item chosen by its content type. A QR frame whose encoding is
            // a string other than Windows1252 or UTF8 is skipped entirely, including its ID and
            // width.
            for (int i = 0; i < frames.size(); i++) {
                Object obj = frames.get(i);
                if (isEqualClass(obj, 0)) {
                    HashMap<String, Object> framesData = (HashMap<String, Object>) obj;
                    String contentType = (String) framesData.get("LWContentType");
                    if (contentType.equals("LWContentTypeString")) {
                        item = tapeObj.getTapeItemWithID("CTID-1");
                        if (item != null) {
                            getTextItem((HashMap<String, Object>) obj, (TextItem) item, tapeObj, context);
                        }
                    } else if (contentType.equals("LWContentTypeImage")) {
                        item = tapeObj.getTapeItemWithID("CTID-2");
                        getImageItem((HashMap<String, Object>) obj, (ImageItem) item, tapeObj);
                    } else if (contentType.equals("LWContentTypeQRCode")) {
                        item = tapeObj.getTapeItemWithID("CTID-3");
                        Object oEncodeType = framesData.get("LWQREncodeType");
                        if (isEqualClass(oEncodeType, 2)
                                && !((String) oEncodeType).equals("LWQREncodeTypeWindows1252")
                                && !((String) oEncodeType).equals("LWQREncodeTypeUTF8")) {
                            continue;
                        }
                        getQRCodeItem((HashMap<String, Object>) obj, (QRCodeItem) item, fileVersion);
                    } else if (contentType.equals("LWContentTypeBarcode")) {
                        // A barcode frame converts the current CTID-3 QR item into a BarcodeItem
                        // and swaps it into the tape before reading the barcode settings.
                        item = BarcodeItem.convert((QRCodeItem) tapeObj.getTapeItemWithID("CTID-3"));
                        tapeObj.replaceBarcodeItem((CodeItem) item);
                        getBarcodeItem((HashMap<String, Object>) obj, (BarcodeItem) item);
                    }
                    Object oContentId = framesData.get("LWContentID");
                    if (isEqualClass(oContentId, 2)) {
                        String contentId = (String) oContentId;
                        item.setItemID(contentId);
                    }

                    // The width goes through convertObjectToInt, so a Double such as 2.6 is stored
                    // as 2.0.
                    Object oContentWidth = framesData.get("LWContentWidth");
                    if (oContentWidth != null) {
                        double contentWidth = convertObjectToInt(oContentWidth);
                        item.setRatio(contentWidth);
                    }
                }
            }
        } else {
            LogUtils.d("AAA createSingleTemplate() LWFrames is null.");
        }
    }

    /**
     * Creates and fills a new leaf item for a frame-tree content type; unrecognized types return
     * null. The ID is set only when LWContentID is present.
     */
    private static TapeItem getTapeItem(String type, HashMap<String, Object> data, Tape tapeObj, Context context) {
        TapeItem item = null;
        String fileVersion = tapeObj.getFileVersion();
        if (type.equals("LWContentTypeString")) {
            item = new TextItem();
            getTextItem(data, (TextItem) item, tapeObj, context);
        } else if (type.equals("LWContentTypeImage")) {
            item = new ImageItem();
            getImageItem(data, (ImageItem) item, tapeObj);
            // Image alignment comes from a string in the template and is converted by Utility.
            Object oAlign = data.get("LWImageAlignment");
            if (isEqualClass(oAlign, 2)) {
                int align = Utility.convertImageAlignmentStringToType((String) oAlign);
                ((ImageItem) item).setAlign(align);
            }
        } else if (type.equals("LWContentTypeQRCode")) {
            item = new QRCodeItem();
            getQRCodeItem(data, (QRCodeItem) item, fileVersion);
        } else if (type.equals("LWContentTypeBarcode")) {
            item = new BarcodeItem();
            getBarcodeItem(data, (BarcodeItem) item);
        }
        if (item != null) {
            String id = (String) data.get("LWContentID");
            if (id != null) {
                item.setItemID(id);
            }
        }
        return item;
    }

    /**
     * Fills the text style from template keys, and each property is touched only when its key is
     * present. Tapes of layout type 0 also take the text alignment as the tape alignment.
     */
    private static void getTextItem(HashMap<String, Object> data, TextItem item, Tape tapeObj, Context context) {
        int fontId = 0;
        String fontName = (String) data.get("LWFont");
        if (fontName != null) {
            // With a font table, names other than DEFAULT are converted and matched against the
            // table's values. A match at index i gives id i + 1, so the third entry gives 3, and
            // no match leaves 0. Without a table, Utility converts the name.
            boolean fontMode = mFonts != null;
            if (fontMode) {
                if (!fontName.equalsIgnoreCase("DEFAULT")) {
                    fontName = FontManager.convertAssetsFontFamilyToFontName(fontName);
                    List<Map.Entry<String, String>> fontistForSpinner = new ArrayList<Map.Entry<String, String>>(mFonts.entrySet());
                    for (int i = 0; i < fontistForSpinner.size(); i++) {
                        if (fontName.equals(fontistForSpinner.get(i).getValue())) {
                            fontId = i + 1;
                            break;
                        }
                    }
                } else {
                    fontId = 0;
                }
            } else {
                fontId = Utility.convertFontNameToIndex(fontName);
            }
            item.setFont(fontId);
        }
        String fontSizeStr = (String) data.get("LWFontSize");
        if (fontSizeStr != null) {
            int fontSize = Utility.convertFontSizeFromString(fontSizeStr);
            item.setFontSize(fontSize);
        }
        if (data.containsKey("LWFontBold")) {
            Boolean isBold = (Boolean) data.get("LWFontBold");
            item.setIsBold(isBold);
        }
        if (data.containsKey("LWFontItalic")) {
            Boolean isItalic = (Boolean) data.get("LWFontItalic");
            item.setIsItalic(isItalic);
        }
        String alignStr = (String) data.get("LWTextAlignment");
        if (alignStr != null) {
            int align = Utility.convertTextAlignmentStringToType(alignStr);
            item.setAlign(align);
            if (tapeObj.getLayoutType() == 0) {
                tapeObj.setAlign(align);
            }
        }
        String breakModeStr = (String) data.get("LWLineBreakMode");
        if (breakModeStr != null) {
            int breakMode = Utility.convertBreakModeStringToType(breakModeStr);
            item.setBreakMode(breakMode);
        }
        String contactTypeStr = (String) data.get("LWContactType");
        if (contactTypeStr != null) {
            int contactType = Utility.convertContactStringToType(contactTypeStr);
            item.setContactType(contactType);
            tapeObj.setIsContainContact(true);
        }
        String backgroundPattern = (String) data.get("LWBackgroundPattern");
        if (backgroundPattern != null) {
            item.setBackgroundPattern(backgroundPattern);
        }
        // A rotation of 90 or 270 on an auto-length tape forces centre alignment, overriding the
        // LWTextAlignment read above. Unknown rotation strings give 0.
        String rotateStr = (String) data.get("LWContentRotate");
        int rotate = 0;
        if (rotateStr != null) {
            if (rotateStr.equals("LWContentRotate90")) {
                rotate = 90;
                if (tapeObj.getIsTapeAuto()) {
                    int align = Utility.convertTextAlignmentStringToType("LWTextAlignmentCenter");
                    item.setAlign(align);
                    if (tapeObj.getLayoutType() == 0) {
                        tapeObj.setAlign(align);
                    }
                }
            } else if (rotateStr.equals("LWContentRotate180")) {
                rotate = 180;
            } else if (rotateStr.equals("LWContentRotate270")) {
                rotate = 270;
                if (tapeObj.getIsTapeAuto()) {
                    int align = Utility.convertTextAlignmentStringToType("LWTextAlignmentCenter");
                    item.setAlign(align);
                    if (tapeObj.getLayoutType() == 0) {
                        tapeObj.setAlign(align);
                    }
                }
            }
        }
        item.setRotateDegree(rotate);
        // Auto-fit mode is read only for unrotated or 180-degree text; text at 90 or 270 keeps its
        // previous auto-fit setting.
        if (item.getRotateDegree() != 90 && item.getRotateDegree() != 270) {
            if (data.containsKey("LWTapeAutoFitMode")) {
                Boolean isAutoFit = (Boolean) data.get("LWTapeAutoFitMode");
                item.setAutoFitMode(isAutoFit);
            }
        }
    }

    /**
     * A contact type also flags the tape as containing contacts. settingFrom stays 1 unless a
     * binarization mode string exists; that sets it to 2 with a threshold of 128, or the given
     * integer when the mode is threshold.
     */
    private static void getImageItem(HashMap<String, Object> data, ImageItem item, Tape tapeObj) {
        String contactTypeStr = (String) data.get("LWContactType");
        if (contactTypeStr != null) {
            int contactType = Utility.convertContactStringToType(contactTypeStr);
            item.setContactType(contactType);
            tapeObj.setIsContainContact(true);
        }
        int settingFormType = 1;
        Object oBinarizationMode = data.get("LWBinarizationMode");
        if (isEqualClass(oBinarizationMode, 2)) {
            item.setBinarizationModeForString((String) oBinarizationMode);
            int threshole = 128;
            if (((String) oBinarizationMode).equals("LWBinarizationModeThreshold")) {
                Object oThreshole = data.get("LWBinarizationThreshold");
                if (isEqualClass(oThreshole, 3)) {
                    threshole = (Integer) oThreshole;
                }
            }
            item.setThreshold(threshole);
            settingFormType = 2;
        }
        item.setSettingFrom(settingFormType);
    }

    /**
     * The check digit and show-text flags are read only when a barcode type string is present.
     */
    private static void getBarcodeItem(HashMap<String, Object> data, BarcodeItem item) {
        Object oBarcodeType = data.get("LWBarcodeType");
        if (isEqualClass(oBarcodeType, 2)) {
            int barcodeType = Utility.convertBarcodeTypeStringToType((String) oBarcodeType);
            item.setBarcodeType(barcodeType);
            Object oCheckDigit = data.get("LWBarcodeCheckDigit");
            if (isEqualClass(oCheckDigit, 7)) {
                item.setCheckDigit((boolean) (Boolean) oCheckDigit);
            }
            Object oIsShowText = data.get("LWBarcodeShowText");
            if (isEqualClass(oIsShowText, 7)) {
                item.setIsShowText((boolean) (Boolean) oIsShowText);
            }
        }
    }

    /**
     * The default encoding is UTF8, or Windows1252 for versions 1.0 and 2.0, and a null version
     * counts as 2.5. An explicit encoding other than these two returns before anything is set,
     * leaving the item as it was. A missing size leaves the size type null.
     */
    private static void getQRCodeItem(HashMap<String, Object> data, QRCodeItem item, String version) {
        String encodeType = "LWQREncodeTypeUTF8";
        if (version == null) {
            version = "2.5";
        }
        if (version.equals("1.0")) {
            encodeType = "LWQREncodeTypeWindows1252";
        } else if (version.equals("2.0")) {
            encodeType = "LWQREncodeTypeWindows1252";
        }
        Object oEncodeType = data.get("LWQREncodeType");
        if (isEqualClass(oEncodeType, 2)) {
            if (!((String) oEncodeType).equals("LWQREncodeTypeWindows1252")
                    && !((String) oEncodeType).equals("LWQREncodeTypeUTF8")) {
                return;
            }
            encodeType = (String) oEncodeType;
        }
        item.setQREncodeType(encodeType);
        String sizeType = null;
        Object oSizeType = data.get("LWQRCodeSize");
        if (oSizeType != null && isEqualClass(oSizeType, 2)) {
            sizeType = (String) oSizeType;
        }
        item.setQRSizeType(sizeType);
    }

    /**
     * Copies each item's content from the first entry whose LWContentID equals the item's ID.
     * Items without an ID or without a match keep their content. The cost grows with items times
     * entries.
     */
    private static void setContentData(ArrayList<TapeItem> tapeItems, ArrayList<Object> contentArray, Tape tapeObj) {
        int itemCount = tapeItems.size();
        for (int i = 0; i < itemCount; i++) {
            TapeItem curItem = tapeItems.get(i);
            String curID = curItem.getItemID();
            if (curID != null) {
                for (Object content : contentArray) {
                    if (isEqualClass(content, 0)) {
                        HashMap<String, Object> contentHash = (HashMap<String, Object>) content;
                        String id = (String) contentHash.get("LWContentID");
                        if (curID.equals(id)) {
                            Object data = contentHash.get("LWContent");
                            setContent(data, curItem);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies one content value according to the item's type, ignoring values that fail the class
     * check. QR and barcode text is applied only when it is non-empty.
     */
    private static void setContent(Object data, TapeItem item) {
        if (item instanceof TextItem) {
            if (isEqualClass(data, 2)) {
                String replaceData = (String) data;
                //Private Use Areaにあるものは削除する
                StringBuffer sb = new StringBuffer();
                for (char ch : replaceData.toCharArray()) {
                    if (Character.UnicodeBlock.of(ch) != Character.UnicodeBlock.PRIVATE_USE_AREA) {
                        sb.append(ch);
                    }
                }
                replaceData = sb.toString();
                ((TextItem) item).setText(replaceData);
            }
        } else if (item instanceof ImageItem) {
            if (isEqualClass(data, 6)) {
                ((ImageItem) item).setImageData((byte[]) data);
            }
        } else if (item instanceof QRCodeItem || item instanceof BarcodeItem) {
            if (isEqualClass(data, 2)) {
                String qRCode = (String) data;
                if (qRCode.length() != 0) {
                    if (item instanceof BarcodeItem) {
                        // Barcode type 3 carries its start and stop characters inside the text
                        if (((BarcodeItem) item).getBarcodeType() == 3) {
                            // Example: "*123*" gives start "*", stop "*" and code text "123".
                            String start = qRCode.substring(0, 1);
                            qRCode = qRCode.substring(1);
                            ((BarcodeItem) item).setStartCharacter(start);
                            int stop_index = qRCode.length() - 1;
                            String stop = qRCode.substring(stop_index, stop_index + 1);
                            qRCode = qRCode.substring(0, stop_index);
                            ((BarcodeItem) item).setStopCharacter(stop);
                        }
                    }
                    ((CodeItem) item).setCodeText(qRCode);
                }
            }
        }
    }

    /**
     * The template name, search keywords and default language are each set only when the value
     * passes its class check.
     */
    private static void readAttribute(HashMap<String, Object> attData, Tape tapeObj) {
        Object oTemplateName = attData.get("LWTemplateName");
        if (isEqualClass(oTemplateName, 2)) {
            tapeObj.setTemplateName((String) oTemplateName);
        }
        Object oSearchKeywordData = attData.get("LWSearchKeyword");
        if (isEqualClass(oSearchKeywordData, 0)) {
            ArrayList<String> searchArray = getSearchKeyword((HashMap<String, Object>) oSearchKeywordData);
            tapeObj.setSearchKeywords(searchArray);
        }
        Object oDefaultLanguage = attData.get("LWDefaultLanguage");
        if (isEqualClass(oDefaultLanguage, 2)) {
            tapeObj.setDefaultLanguage((String) oDefaultLanguage);
        }
    }

    /**
     * Flattens every keyword list in the map into one list, skipping null entries. The order
     * follows the map's key iteration, which HashMap does not define.
     */
    public static ArrayList<String> getSearchKeyword(HashMap<String, Object> oSearchKeywordData) {
        ArrayList<String> totalSearchArray = new ArrayList<String>();
        Iterator iter = oSearchKeywordData.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            ArrayList<String> searchArray = (ArrayList<String>) oSearchKeywordData.get(key);
            for (String search : searchArray) {
                if (search != null) {
                    totalSearchArray.add(search);
                }
            }
        }
        return totalSearchArray;
    }

    /**
     * Builds the lookup key from the device locale. pt-PT keeps its country, zh_CN becomes zh-Hans
     * and zh_TW becomes zh-Hant; every other locale uses the bare language, so en_US looks up "en"
     * and pt_BR looks up "pt".
     */
    private static void readLocalizableStrings(HashMap<String, Object> localizableStrings, Tape tapeObj) {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        if (language.equals("pt") && country.equals("PT")) {
            language = language + "-" + country;
        } else if (language.equals("zh") && country.equals("CN")) {
            language = language + "-" + "Hans";
        } else if (language.equals("zh") && country.equals("TW")) {
            language = language + "-" + "Hant";
        }
        Set<String> lockalizeSet = localizableStrings.keySet();
        boolean isLockalize = false;
        // Stops at the first key equal to the language. If that key's value fails the map check,
        // nothing is applied and the default language is tried.
        for (String localizeItem : lockalizeSet) {
            if (!localizeItem.equals(language)) {
                continue;
            }
            Object oLockalizeItem = localizableStrings.get(localizeItem);
            if (isEqualClass(oLockalizeItem, 0)) {
                setLocalizeData((HashMap<String, Object>) oLockalizeItem, tapeObj);
                isLockalize = true;
            }
            break;
        }
        // The default language comes from readAttribute, so this fallback works only when
        // attributes were read earlier.
        if (isLockalize == false) {
            String defaultLanguage = tapeObj.getDefautlLanguage();
            Object defaultLocalize = localizableStrings.get(defaultLanguage);
            if (isEqualClass(defaultLocalize, 0)) {
                setLocalizeData((HashMap<String, Object>) defaultLocalize, tapeObj);
            }
        }
    }

    /**
     * Applies a localized name and content strings to items with a matching ID. Text items get an
     * empty string when the content is missing or not a string, and both their text and display
     * text are replaced. Code items receive the value as it is, which may be null.
     */
    private static void setLocalizeData(HashMap<String, Object> tmpLockalize, Tape tapeObj) {
        Object oName = tmpLockalize.get("LWTemplateName");
        if (oName != null) {
            tapeObj.setTemplateName((String) oName);
        }
        Object oContentArray = tmpLockalize.get("LWContentArray");
        if (isEqualClass(oContentArray, 1)) {
            ArrayList<HashMap<String, Object>> contentArray = (ArrayList<HashMap<String, Object>>) oContentArray;
            ArrayList<TapeItem> localizeItems = tapeObj.getTapeItems();
            for (HashMap<String, Object> contentItem : contentArray) {
                Object contentID = contentItem.get("LWContentID");
                if (isEqualClass(contentID, 2)) {
                    String contentIDString = (String) contentID;

                    for (TapeItem item : localizeItems) {
                        String itemID = item.getItemID();
                        if (contentIDString.equals(itemID)) {
                            Object oContent = contentItem.get("LWContent");
                            String contentString = null;
                            if (isEqualClass(oContent, 2)) {
                                contentString = (String) oContent;
                            }
                            if (item instanceof TextItem) {
                                if (contentString == null) {
                                    contentString = "";
                                }
                                ((TextItem) item).setText(contentString);
                                ((TextItem) item).setDisplayText(contentString);
                            } else if (item instanceof CodeItem) {
                                ((CodeItem) item).setCodeText(contentString);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts an Integer, Double or numeric string to int and returns 0 for anything else.
     * Doubles truncate toward zero, so 3.9 gives 3. Strings go through Integer.parseInt, so "12.5"
     * throws NumberFormatException.
     */
    private static int convertObjectToInt(Object obj) {
        int retValue = 0;
        if (isEqualClass(obj, 3)) {
            retValue = (Integer) obj;
        } else if (isEqualClass(obj, 4)) {
            double length = (Double) obj;
            retValue = (int) length;
        } else if (isEqualClass(obj, 2)) {
            retValue = Integer.parseInt((String) obj);
        }
        return retValue;
    }

    /**
     * Same conversion as convertObjectToInt but keeps fractions: "0.5" gives 0.5, and null gives
     * 0.
     */
    private static double convertObjectToDouble(Object obj) {
        double retValue = 0;
        if (isEqualClass(obj, 3)) {
            retValue = ((Integer) obj).doubleValue();
        } else if (isEqualClass(obj, 4)) {
            retValue = (Double) obj;
        } else if (isEqualClass(obj, 2)) {
            retValue = Double.parseDouble((String) obj);
        }
        return retValue;
    }

    /**
     * Depth-first search for the first child that is not a frame. An empty sub-frame returns null
     * and the search moves on to the next sibling. Returns null when the tree holds only frames.
     */
    private static TapeItem getSelectItem(FrameItem topItem) {
        TapeItem selectItem = null;
        ArrayList<TapeItem> childItems = topItem.getChildItem();
        for (TapeItem item : childItems) {
            if (!(item instanceof FrameItem)) {
                selectItem = item;
                break;
            }
            selectItem = getSelectItem((FrameItem) item);
            if (selectItem != null) {
                break;
            }
        }
        return selectItem;
    }

    private static Boolean isEqualClass(Object obj, int type) {
        return Utility.isEqualClass(obj, type);
    }

    /**
     * Reads a page's frame images into the tape's top frame. Returns false when center or right
     * images are present but not byte data, or when set is false and FrameImageData is an empty
     * map; in the second case the frame and the selection are cleared. A missing map, or one
     * without left image bytes, returns true and changes nothing.
     */
    private static boolean getPageTopFrameItem(Tape retItem, HashMap<String, Object> layoutData, boolean set) {
        HashMap<String, Object> frameImgData = (HashMap<String, Object>) layoutData.get("FrameImageData");
        if (frameImgData != null && !frameImgData.isEmpty()) {
            Object leftImgData = frameImgData.get("leftImage");
            if (isEqualClass(leftImgData, 6)) {
                TopFrameItem topItem = (TopFrameItem) retItem.getTopFrameItem();
                Object centerImgData = frameImgData.get("centerImage");
                Object rightImgData = frameImgData.get("rightImage");
                if (centerImgData != null && rightImgData != null) {
                    topItem.setLeftImageData((byte[]) leftImgData);
                    if (!isEqualClass(centerImgData, 6)) {
                        return false;
                    }
                    topItem.setCenterImageData((byte[]) centerImgData);
                    if (!isEqualClass(rightImgData, 6)) {
                        return false;
                    }
                    topItem.setRightImageData((byte[]) rightImgData);
                }
                Object id = frameImgData.get("id");
                if (isEqualClass(id, 2)) {
                    topItem.setSelectFrameID((String) id);
                }
                retItem.setTopFrameItem(topItem);
            }
        } else if (set == false && frameImgData != null && frameImgData.isEmpty()) {
            LogUtils.d("AAA [Page] FrameImageData なし　-> フレームを使用しない");
            TopFrameItem topItem = retItem.getTopFrameItem();
            if (topItem != null) {
                topItem.setLeftImage(null);
                topItem.setCenterImage(null);
                topItem.setRightImage(null);
                topItem.setFrameSize(null);
                topItem.setSelectFrameID(null);
            }
            if (retItem != null) {
                retItem.setSelectedItemID(null);
            }
            return false;
        }
        return true;
    }

    /**
     * For later pages, an empty handwriting list replaces the handwrite item with a new blank one.
     * Otherwise a value that passes the list check is handed to the existing item, so on page 1 an
     * empty list is passed on like any other.
     */
    private static void getPageHandWriteItem(Tape retItem, HashMap<String, Object> layoutData, boolean set) {
        ArrayList<HashMap<String, Object>> handWriteData = (ArrayList<HashMap<String, Object>>) layoutData.get("HandwritingData");
        if (set == false && handWriteData != null && handWriteData.isEmpty()) {
            HandWriteItem handWriteItem = new HandWriteItem();
            retItem.setHandWriteItem(handWriteItem);
        } else if (isEqualClass(handWriteData, 1)) {
            HandWriteItem handWriteItem = (HandWriteItem) retItem.getHandWriteItem();
            if (handWriteItem != null) {
                handWriteItem.setHandWriteData(handWriteData);
            }
        }
    }

    /**
     * Unlike readSingleBaseInfo, the image position is written only when the key is present; an
     * out-of-range or non-integer value gives 0.
     */
    private static void getPageImagePositionItem(Tape retItem, HashMap<String, Object> layoutData) {
        int imagePos = 0;
        Object imgPosObj = layoutData.get("ImagePosition");
        if (imgPosObj != null){
            if (isEqualClass(imgPosObj, 3)) {
                int imgPos = (Integer) imgPosObj;
                if (imgPos < 0 || imgPos > 4) {
                    imgPos = 0;
                }
                imagePos = imgPos;
            }
            ImageItem imageItem = (ImageItem) retItem.getTapeItemWithID("CTID-2");
            imageItem.setAlign(imagePos);
            LogUtils.d("AAA ImagePosition is " + imagePos);
        } else {
            LogUtils.d("AAA ImagePosition is null.");
        }
    }

    /**
     * Barcode counterpart of the image position reader. Present values outside 0 to 2, or not
     * integers, become 0, and a missing key leaves the item unchanged.
     */
    private static void getPageBarcodePositionItem(Tape retItem, HashMap<String, Object> layoutData) {
        int barcodePos = 0;
        Object barcodePosObj = layoutData.get("BarcodePosition");
        if (barcodePosObj != null){
            if (isEqualClass(barcodePosObj, 3)) {
                int tmp = (Integer) barcodePosObj;
                if (tmp < 0 || tmp > 2) {
                    tmp = 0;
                }
                barcodePos = tmp;
            }
            QRCodeItem qrCodeItem = (QRCodeItem) retItem.getTapeItemWithID("CTID-3");
            qrCodeItem.setAlign(barcodePos);
            LogUtils.d("AAA BarcodePosition is " + barcodePos);
        } else {
            LogUtils.d("AAA BarcodePosition is null.");
        }
    }

    /**
     * Applies a page's single-layout frames to the tape's fixed items again, like
     * createSingleTemplate, but skips empty frame maps so those items keep the top-level values.
     * It also reads LWTapeAutoFitMode for every item regardless of rotation, then sets auto length
     * and the length in the current frame size unit.
     */
    private static void getPageLayoutTemplateItem(Tape retItem, HashMap<String, Object> layoutData, String fileVersion, Context context) {
        Object layoutTemplate = layoutData.get("LWLayoutTemplate");
        if (layoutTemplate != null) {
            if (Utility.isEqualClass(layoutTemplate, 0)) {
                HashMap<String, Object> dataForLayoutTemplate = (HashMap<String, Object>) layoutTemplate;
                if (retItem.getLayoutType() == 0) {
                    LogUtils.d("AAA readItemNode LWLayoutTemplate Tape.SINGLE_LAYOUT");
                    ArrayList<Object> frames = (ArrayList<Object>) dataForLayoutTemplate.get("LWFrames");
                    if (frames != null) {
                        TapeItem item = null;
                        for (int i = 0; i < frames.size(); i++) {
                            Object obj = frames.get(i);
                            if (isEqualClass(obj, 0)) {
                                HashMap<String, Object> framesData = (HashMap<String, Object>) obj;
                                if (!framesData.isEmpty()) {
                                    String contentType = (String) framesData.get("LWContentType");
                                    if (contentType.equals("LWContentTypeString")) {
                                        LogUtils.d("AAA getPageLayoutTemplateItem() LWContentTypeString");
                                        item = retItem.getTapeItemWithID("CTID-1");
                                        if (item != null) {
                                            getTextItem((HashMap<String, Object>) obj, (TextItem) item, retItem, context);
                                        }
                                    } else if (contentType.equals("LWContentTypeImage")) {
                                        LogUtils.d("AAA getPageLayoutTemplateItem() LWContentTypeImage");
                                        item = retItem.getTapeItemWithID("CTID-2");
                                        getImageItem((HashMap<String, Object>) obj, (ImageItem) item, retItem);
                                    } else if (contentType.equals("LWContentTypeQRCode")) {
                                        item = retItem.getTapeItemWithID("CTID-3");
                                        Object oEncodeType = framesData.get("LWQREncodeType");
                                        if (isEqualClass(oEncodeType, 2)
                                                && !((String) oEncodeType).equals("LWQREncodeTypeWindows1252")
                                                && !((String) oEncodeType).equals("LWQREncodeTypeUTF8")) {
                                            // An unsupported QR encoding skips the frame,
                                            // including its ID, width and auto-fit values.
                                            continue;
                                        }
                                        getQRCodeItem((HashMap<String, Object>) obj, (QRCodeItem) item, fileVersion);
                                    } else if (contentType.equals("LWContentTypeBarcode")) {
                                        item = BarcodeItem.convert((QRCodeItem) retItem.getTapeItemWithID("CTID-3"));
                                        retItem.replaceBarcodeItem((CodeItem) item);
                                        getBarcodeItem((HashMap<String, Object>) obj, (BarcodeItem) item);
                                    }
                                    Object oContentId = framesData.get("LWContentID");
                                    if (isEqualClass(oContentId, 2)) {
                                        String contentId = (String) oContentId;
                                        item.setItemID(contentId);
                                    }

                                    Object oContentWidth = framesData.get("LWContentWidth");
                                    if (oContentWidth != null) {
                                        double contentWidth = convertObjectToInt(oContentWidth);
                                        item.setRatio(contentWidth);
                                    }

                                    Object oTapeAutoFitMode = framesData.get("LWTapeAutoFitMode");
                                    if (oTapeAutoFitMode != null) {
                                        item.setAutoFitMode((Boolean) oTapeAutoFitMode);
                                    }
                                }
                            }
                        }
                    } else {
                        LogUtils.d("AAA readItemNode() LWFrames is null.");
                    }
                    // A missing LWTapeLengthAuto resets auto length to false, even if the
                    // top-level template enabled it.
                    Boolean isTapeAuto = (Boolean) dataForLayoutTemplate.get("LWTapeLengthAuto");
                    if (isTapeAuto == null) {
                        isTapeAuto = false;
                    }
                    retItem.setIsTapeAuto(isTapeAuto);
                    int frameSizeMode = retItem.getFrameSizeMode();
                    Object oFrameLength;
                    if (frameSizeMode == 1) {
                        oFrameLength = dataForLayoutTemplate.get("LWLengthInch");
                    } else {
                        oFrameLength = dataForLayoutTemplate.get("LWLengthMM");
                    }
                    if (oFrameLength != null) {
                        int tapeLength = convertObjectToInt(oFrameLength);
                        retItem.setDisplayLength(tapeLength);
                        retItem.setTapeLengthMM(tapeLength);
                    }
                }
            } else if (retItem.getLayoutType() == 1) {
            }
        } else {
            LogUtils.d("AAA readItemNode() LWLayoutTemplate is null.");
        }
    }

    /**
     * Lays one page's map over a tape already built from the top-level data. The page's Version
     * replaces the file version and defaults to "2.5", and version 1.0 pages go through the flat
     * reader. isTemplate is the LWAttribute flag, and pos counts pages from 1.
     */
    private static Tape readItemNode(Tape retItem, HashMap<String, Object> page, Boolean isTemplate, TopFrameItem topItem, Context context, int pos) {
        String fileVersion = "2.5";
        Object oversion = page.get("Version");
        if (isEqualClass(oversion, 2)) {
            fileVersion = (String) oversion;
        }
        retItem.setFileVersion(fileVersion);
        if (fileVersion.equals("1.0")) {
            readMacLayoutInfo(retItem, page);
        } else {
            getPageTopFrameItem(retItem, page, pos == 1);
            // A TapeWidth from the page overwrites the width set earlier, including any widening
            // by the frame builder. Without it, the width is the current tape's width when the
            // flag is set, or 0 otherwise.
            int tapeWidth = 0;
            oversion = page.get("TapeWidth");
            if (isEqualClass(oversion, 3)) {
                tapeWidth = (Integer) oversion;
            } else {
                if (isTemplate) {
                    TapeManager tapeManager = TapeManager.getInstance();
                    if (tapeManager != null) {
                        Tape cuTape = tapeManager.getCurrentTape();
                        if (cuTape != null) {
                            tapeWidth = cuTape.getTapeWidthMM();
                        }
                    }
                }
            }
            retItem.setTapeWidthMM(tapeWidth);
            Object date = page.get("Date");
            if (isEqualClass(date, 5)) {
                retItem.setCreateDate((Date) date);
            }

            getPageHandWriteItem(retItem, page, pos == 1);

            // Only single-layout tapes read their frames again here; frame-layout pages were built
            // from their templates before this call.
            if (retItem.getLayoutType() == 0) {
                getPageLayoutTemplateItem(retItem, page, fileVersion, context);
            }

            getPageImagePositionItem(retItem, page);

            getPageBarcodePositionItem(retItem, page);

        }
        return retItem;
    }

    /**
     * Returns the first map's value for the key, or the second map's value when the first is null,
     * and null when both lack it. Callers pass the page's template first and the top-level
     * template second.
     */
    private static Object getLayoutDataWithPage1LayoutData(
            HashMap<String,Object> layoutData,
            HashMap<String,Object> page1LayoutData,
            String Key
    ) {
        Object dataObj = layoutData.get(Key);
        Object data1Obj = page1LayoutData.get(Key);
        if (dataObj == null) {
            if (data1Obj != null) {
                dataObj = data1Obj;
            } else {
                dataObj = null;
            }
        }
        return dataObj;
    }

    /**
     * Builds the frame tree for a page, like createFrameItem, except that each root key is taken
     * from data and falls back to data1. Children are built by createFrameItem from a single map,
     * so this merging applies only to the root's own keys and its direct frame list.
     */
    private static TapeItem createPageFrameItem(HashMap<String, Object> data, HashMap<String, Object> data1,
                                                Boolean isTopItem, Tape tapeObj, Context context) {
        TapeItem retItem = null;
        Object oContentType = getLayoutDataWithPage1LayoutData(data, data1, "LWContentType");
        if (isEqualClass(oContentType, 2)) {
            String contentType = (String) oContentType;
            if (contentType.equals("LWContentTypeFrame")) {
                FrameItem frameItem = null;
                if (isTopItem) {
                    String oMinWidth = (String) getLayoutDataWithPage1LayoutData(data, data1, "LWTapeMinimumWidth");
                    int minWidth = 18;
                    if (oMinWidth == null) {
                        int tapeWidth = tapeObj.getTapeWidthMM();
                        if (Utility.isKoreaLanguage()) {
                            if (tapeWidth >= 4) {
                                minWidth = tapeWidth;
                            } else {
                                minWidth = 18;
                            }
                        } else {
                            if (tapeWidth >= 6) {
                                minWidth = tapeWidth;
                            } else {
                                minWidth = 18;
                            }
                        }
                    } else {
                        minWidth = (int) Float.parseFloat(oMinWidth);
                    }
                    tapeObj.setTapeMiniWidth(minWidth);
                    if (minWidth < 18) {
                        if (tapeObj.getTapeWidthMM() <= minWidth) {
                            tapeObj.setTapeWidthMM(18);
                        }
                    } else {
                        if (tapeObj.getTapeWidthMM() <= minWidth) {
                            tapeObj.setTapeWidthMM(minWidth);
                        }
                    }
                    String oFrameSizeModeName = (String) getLayoutDataWithPage1LayoutData(data, data1, "LWFrameSizeMode");
                    if (oFrameSizeModeName != null) {
                        tapeObj.setFrameSizeModeForString(oFrameSizeModeName);
                    }

                    int frameSizeMode = tapeObj.getFrameSizeMode();
                    Object oFrameLength;
                    if (frameSizeMode == 1) {
                        oFrameLength = getLayoutDataWithPage1LayoutData(data, data1, "LWLengthInch");
                    } else {
                        oFrameLength = getLayoutDataWithPage1LayoutData(data, data1, "LWLengthMM");
                    }
                    if (oFrameLength != null) {
                        int tapeLength = convertObjectToInt(oFrameLength);
                        tapeObj.setDisplayLength(tapeLength);
                        tapeObj.setTapeLengthMM(tapeLength);
                    }
                    frameItem = new TopFrameItem();
                    Boolean oIsTapeAuto = (Boolean) getLayoutDataWithPage1LayoutData(data, data1, "LWTapeLengthAuto");
                    if (oIsTapeAuto == null) {
                        oIsTapeAuto = false;
                    }
                    tapeObj.setIsTapeAuto(oIsTapeAuto);
                    String oMargin = null;
                    Object oMargins = getLayoutDataWithPage1LayoutData(data, data1, "LWMargins");
                    if (isEqualClass(oMargins, 2)) {
                        oMargin = (String) oMargins;
                    }
                    tapeObj.setTapeMargin(oMargin);
                } else {
                    frameItem = new FrameItem();
                }
                String oDirection = (String) getLayoutDataWithPage1LayoutData(data, data1, "LWLayoutDirection");
                if (oDirection != null) {
                    frameItem.setDirectionForString(oDirection);
                }
                // Without a page frame list, the top-level list is used. With one, an empty entry
                // is replaced by the top-level entry at the same index. Example: page frames [{},
                // X] with top-level frames [A, B] build A and X.
                ArrayList<Object> flameArray = (ArrayList<Object>) data.get("LWFrames");
                if (flameArray == null) {
                    ArrayList<Object> flame1Array = (ArrayList<Object>) data1.get("LWFrames");
                    for (Object temp : flame1Array) {
                        if (isEqualClass(temp, 0)) {
                            HashMap<String, Object> flameData = (HashMap<String, Object>) temp;
                            TapeItem childItem = createFrameItem(flameData, false, tapeObj, context);
                            if (childItem != null) {
                                frameItem.setChildItem(childItem);
                            } else {
                                return null;
                            }
                        }
                    }
                } else {
                    ArrayList<Object> flame1Array = (ArrayList<Object>) data1.get("LWFrames");
                    for (int i = 0; i < flameArray.size(); i++) {
                        Object obj = flameArray.get(i);
                        if (isEqualClass(obj, 0)) {
                            HashMap<String, Object> flameData = (HashMap<String, Object>) obj;
                            // An empty frame on this page falls back to the first page's frame
                            if (flameData.isEmpty()) {
                                flameData = (HashMap<String, Object>) flame1Array.get(i);
                            }
                            TapeItem childItem = createFrameItem(flameData, false, tapeObj, context);
                            if (childItem != null) {
                                frameItem.setChildItem(childItem);
                            } else {
                                return null;
                            }
                        }
                    }
                }
                retItem = frameItem;
            } else {
                // Only frame roots are built here; any other content type is logged and no item is
                // created.
                LogUtils.d("AAA createPageFrameItem ContentType is not Frame.");
            }
            String oBorderType = (String) getLayoutDataWithPage1LayoutData(data, data1, "LWBorderType");
            if (oBorderType != null) {
                retItem.setBorderType(oBorderType);
            }

            String oLineStyle = (String) getLayoutDataWithPage1LayoutData(data, data1, "LWLineStyle");
            if (oLineStyle != null) {
                retItem.setLineStyle(oLineStyle);
            }

            String oLineThickness = (String) getLayoutDataWithPage1LayoutData(data, data1, "LWLineThickness");
            if (oLineThickness != null) {
                retItem.setLineThickness(oLineThickness);
            }

            // Width wins over height, and each key is looked up with the page-to-top-level
            // fallback.
            String oRatioType = "LWContentWidth";
            Object oRatio = getLayoutDataWithPage1LayoutData(data, data1, "LWContentWidth");
            if (oRatio == null) {
                oRatio = getLayoutDataWithPage1LayoutData(data, data1, "LWContentHeight");
                oRatioType = "LWContentHeight";
            }
            if (oRatio != null) {
                double ratio = convertObjectToDouble(oRatio);
                retItem.setRatio(ratio);
                retItem.setRatioType(oRatioType);
            }
            if (isTopItem) {
                tapeObj.setTopFrameItem((TopFrameItem) retItem);
            }
        }
        return retItem;
    }

}
