/*
 * Computes the geometry of a label tape for a given surface: its printable width and margins, its
 * length in millimetres, and each item's size and position. The entry point first gets the
 * resolution and printable width from the print service. It then lays the tape out once at printer
 * resolution to settle length and font sizes, rescales the margins to display density and lays it
 * out again. Tapes whose own layout type is PREVIEW use nested frame groups that share space by
 * ratio; others line items up in a row by align codes. Results go into the Tape and its items
 * through setters, so call order matters.
 */
package com.epson.ilabel.tape.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.RemoteException;

import com.epson.ilabel.AppData;
import com.epson.ilabel.Constants;
import com.epson.ilabel.Utility;
import com.epson.ilabel.printer.IPrintService;
import com.epson.ilabel.printer.PrinterInformation;
import com.epson.ilabel.tape.BarcodeItem;
import com.epson.ilabel.tape.CodeItem;
import com.epson.ilabel.tape.FrameItem;
import com.epson.ilabel.tape.ImageItem;
import com.epson.ilabel.tape.QRCodeItem;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeItem;
import com.epson.ilabel.tape.TextItem;
import com.epson.ilabel.tape.TopFrameItem;
import com.epson.ilabel.tape.drawer.ImageDrawer;
import com.epson.ilabel.tape.drawer.TapeDrawer;
import com.epson.ilabel.tape.drawer.TextDrawer;
import com.epson.ilabel.tapeview.util.TextUtil;
import com.epson.ilabel.utility.CorrectionValueHelper;
import com.epson.ilabel.utility.LogUtils;

import java.util.ArrayList;

public class TapeUtil {

	/**
	 * Codes for the surface being laid out, passed as layoutType. The same codes are also compared
	 * with tape.getLayoutType(), where PREVIEW selects the ratio-based frame layout instead of the
	 * single-row layout.
	 */
	public static final int LAYOUT_TYPE_TAPEVIEW =	0;
	public static final int LAYOUT_TYPE_PREVIEW =	1;
	public static final int LAYOUT_TYPE_LAYOUT =	2;
	public static final int LAYOUT_TYPE_HISTORY =   3;
	public static final int LAYOUT_TYPE_HANDWRITE =	4;
	public static final int LAYOUT_TYPE_PRINT =		5;
	public static final int LAYOUT_TYPE_TOP_FRAME = 6;

	/**
	 * Width in millimetres used for the drawn tape by layout types that calcDisplayPosition gives
	 * no width of their own; PRINT computes it too but then keeps the caller's tape width.
	 */
	public static final int TAPE_DEFAULT_WIDTH_MM = 18;
	public static final int TAPEVIEW_WIDTH_MM = 16;

	public static final int HISTORY_WIDTH_MM = 8;

	/**
	 * getPrintInfo must run first: it stores the width-wise margin and the out-area margin in the
	 * tape, and the layout below reads both.
	 */
	public static void calcDisplayPosition(Context context, Tape tape, AppData appData, int layoutType) {
		getPrintInfo(context, tape, appData);
		calcDisplayPosition(context, tape, layoutType, appData);
	}

	public static void getPrintInfo(Context context, Tape tape, AppData appData) {
		IPrintService service = appData.getServiceIf();
		PrinterInformation printer = appData.getPrinter();

		// Fallback resolution used when no printer is selected; the printable width is still
		// requested from the service at this value.
		int printerResolution = 360;

		try {
			if (printer != null){
				printerResolution = service.GetResolution(printer);
			}
			// Printable width in printer pixels for the printer's width code (from
			// mmToTapeWidthDef), at the chosen resolution.
			float tapeWidthPx = service.GetPrintableSize(mmToTapeWidthDef(tape.getTapeWidthMM()), printerResolution);

			TextUtil printUtil = new TextUtil(printerResolution);
			float tapeMaxWidth = printUtil.mmTopxForFloat(tape.getTapeWidthMM());
			// The unprintable strip is split evenly over both edges: a full width of 170 px with
			// 128 px printable gives 21 px per side. The same value is stored as both the working
			// margin and the print margin, and the out-area margin is derived from the printable
			// width.
			float tapeHMargin = (tapeMaxWidth - tapeWidthPx) / 2 ;
			tape.setTapeHMargin(tapeHMargin);
			tape.setPrintTapeHMargin(tapeHMargin);
			tape.setOutAreaMargin(getOutAreaMargin(tapeWidthPx));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static void calcDisplayPosition(Context context, Tape tape, int layoutType, AppData appData) {
		// Display-density TextUtil, so the final pixel values fit the screen; the
		// printer-resolution pass inside builds its own.
		TextUtil util = new TextUtil(context.getResources().getDisplayMetrics());
		calcDisplayPosition(context, util, tape, layoutType, appData);
	}

	public static void calcDisplayPosition(Context context, TextUtil util, Tape tape, int layoutType, AppData appData) {
		// Passes no clip rectangle. LAYOUT_TYPE_LAYOUT reads clipRect.height(), so callers of that
		// type have to pass a clip rectangle through the overload below.
		calcDisplayPosition(context, util, tape, layoutType, (Rect) null, appData);
	}
	public static void calcDisplayPosition(Context context, TextUtil util, Tape tape, int layoutType, Rect clipRect, AppData appData) {

		// Length cap in mm: 1000 by default, 300 for mixed-length tapes, 550 for 4 mm tapes and
		// 850 for 6 mm tapes. The same table is repeated in several methods below, and the copies
		// must agree for clamping to stay consistent.
		int tapeWidth = tape.getTapeWidthMM();
		int tapeLenghtMax = 1000;
		if (tape.isMixLength()) {
			tapeLenghtMax = 300;
		} else if (tapeWidth == 4) {
			tapeLenghtMax = 550;
		} else if (tapeWidth == 6) {
			tapeLenghtMax = 850;
		}

		// While this flag is set, calcItemSize zeroes each text item's selectFontSize, so the
		// printer-resolution pass picks font sizes afresh; the flag is cleared again before the
		// display pass.
		tape.setIsFontSizeReset(true);

		// The first pass works in printer pixels so that the length in mm matches what will be
		// printed.
		TextUtil realUtil = new TextUtil(Utility.getPrinterResolution());

		// For PRINT the caller's tape width is kept; other types start from the full tape width at
		// printer resolution.
		if (layoutType != LAYOUT_TYPE_PRINT) {
			tape.setTapeWidth(realUtil.mmTopxForFloat(tape.getTapeWidthMM()));
		}

		// The length-wise margin for this pass uses the PREVIEW rule (1 mm for margin setting 0,
		// otherwise 10 mm), whatever the target type is.
		tape.setTapeWMargin(getTapeMarginSize(realUtil, tape, LAYOUT_TYPE_PREVIEW));

		// Auto length: the length is computed from the content, through the frame path for PREVIEW
		// tapes and the single-row path otherwise, and the display length follows it.
		if (tape.getIsTapeAuto()) {
			if (tape.getLayoutType() == LAYOUT_TYPE_PREVIEW) {
				tape.setTapeLengthMM(getRealDisplayLengthSeparated(context, realUtil, tape, LAYOUT_TYPE_PREVIEW, appData));
			} else {
				tape.setTapeLengthMM(getRealDisplayLengthSingle2(context, realUtil, tape,layoutType, appData));
			}
			tape.setDisplayLength(tape.getTapeLengthMM());

		} else {
			// Fixed length: the user's length is raised to the minimum that the top frame end
			// images need (or to 10 or 21 mm with no frame), or lowered to the cap.
			float frameLength = getFrameLength(tape);
			float tapeMiniLength = getMinimunTopFrameLength(realUtil, tape, frameLength);
			tape.setTapeMiniLength(tapeMiniLength);

			float mmLengh = getMinimunTopFrameLengthMM(realUtil, tape, frameLength);
			if (mmLengh > tape.getTapeLengthMM()) {
				tape.setTapeLengthMM(mmLengh);
				tape.setDisplayLength(tape.getTapeLengthMM());
			} else if (tape.getTapeLengthMM() > tapeLenghtMax) {
				tape.setTapeLengthMM(tapeLenghtMax);
				tape.setDisplayLength(tape.getTapeLengthMM());
			}

			// A tape-view tape drawn for another surface gets the same minimum enforced, but here
			// the minimum pixel length is converted with the display util rather than the
			// printer-resolution one.
			if (tape.getLayoutType() == LAYOUT_TYPE_TAPEVIEW && layoutType != LAYOUT_TYPE_TAPEVIEW) {
				if (tape.getTapeLengthMM() < mmLengh) {
					tape.setTapeLengthMM(mmLengh);
					tape.setDisplayLength(tape.getTapeLengthMM());
					tapeMiniLength = util.mmTopxForFloat(mmLengh);
					tape.setTapeMiniLength(tapeMiniLength);
				}
			}

			// Lays the tape out once at printer resolution; for PREVIEW tapes this pass also
			// refits the font of any text item flagged for recalculation.
			if (tape.getLayoutType() == LAYOUT_TYPE_PREVIEW) {
				adjustLayoutSeparated(context, tape, realUtil, LAYOUT_TYPE_PREVIEW, true, appData);
			} else {
				adjustLayoutSingle(context, tape, realUtil, LAYOUT_TYPE_PREVIEW, appData);
			}

		}

		tape.setIsFontSizeReset(false);

		tape.removemQRCodeRect();

		// From here on all values are in display pixels.
		tape.setTapeLength(util.mmTopxForFloat(tape.getTapeLengthMM()));
        // Scale from printer pixels to display pixels: at density 2.0 the logical resolution is
        // 320, so with a 360 dpi printer the factor is 0.889 and a 21 px margin becomes about 18.7
        // px.
        float base_resolution = (float) Utility.getPrinterResolution();
		float logical_resolution = util.getDensity() * 160;
		float density_scale = logical_resolution / base_resolution;

		tape.setTapeWMargin(tape.getTapeWMargin() * density_scale);
		tape.setTapeHMargin(tape.getTapeHMargin() *density_scale);

		tape.setOutAreaMargin(tape.getOutAreaMargin() *density_scale);
		// For every type except LAYOUT the length-wise margin is recomputed with that type's own
		// rule at display scale; LAYOUT recomputes it further down from the clip height.
		if (layoutType != LAYOUT_TYPE_LAYOUT) {
			tape.setTapeWMargin(getTapeMarginSize(util, tape, layoutType));
		}

		// Content area: inside the length-wise margins at both ends, and inside the width-wise
		// margin plus the out-area margin at the top and bottom.
		RectF rect = new RectF(tape.getTapeWMargin(), tape.getTapeHMargin()+tape.getOutAreaMargin(),
				tape.getTapeLength() - tape.getTapeWMargin(), tape.getTapeWidth() - tape.getTapeHMargin() - tape.getOutAreaMargin());
		tape.setContentRect(rect);

		float tw = util.mmTopxForFloat(TAPE_DEFAULT_WIDTH_MM);
		if (layoutType == LAYOUT_TYPE_PREVIEW || layoutType == LAYOUT_TYPE_HANDWRITE) {
			tw = util.mmTopxForFloat(tape.getTapeWidthMM());
		} else if (layoutType == LAYOUT_TYPE_LAYOUT) {
			tw = clipRect.height();
			tape.setTapeWMargin(getTapeMarginSize(util, tape, layoutType,0, tw));

			float yh = tw / util.mmTopxForFloat(tape.getTapeWidthMM());
			tape.setTapeLengthMM(Double.valueOf(tape.getTapeLengthMM() * yh).intValue());

			tape.setTapeHMargin(tape.getTapeHMargin() * yh);
			tape.setOutAreaMargin(tape.getOutAreaMargin() * yh);
		} else if (layoutType == LAYOUT_TYPE_TAPEVIEW || layoutType == LAYOUT_TYPE_HISTORY) {
			float yh = (float)TapeDrawer.getTapeViewWidthMM(layoutType) / tape.getTapeWidthMM();
			tw = util.mmTopxForFloat(tape.getTapeWidthMM()) * yh;
			tape.setTapeHMargin(tape.getTapeHMargin() * yh);
			tape.setOutAreaMargin(tape.getOutAreaMargin() * yh);
			// Any positive difference between the view width and the scaled tape width, both in
			// printer pixels, is added to the width-wise margin.
			float center_pos = realUtil.mmTopxForFloat(TapeDrawer.getTapeViewWidthMM(layoutType)) - tape.getTapeWidth() * yh;
			if (center_pos > 0.0f) {
				tape.setTapeHMargin(tape.getTapeHMargin() + center_pos);
			}
			RectF newRect = new RectF(tape.getContentRect());
			newRect.set(newRect.left * yh, newRect.top*yh, newRect.right*yh, newRect.bottom*yh);
			tape.setContentRect(newRect);
		}
		if (layoutType != LAYOUT_TYPE_PRINT) {
			tape.setTapeWidth(tw);
		}

		// Second layout pass, at display scale and without font refitting. An auto-length PREVIEW
		// tape then has its mm length recomputed from the final pixel length, clamped between 10
		// mm and the cap.
		if (tape.getLayoutType() == LAYOUT_TYPE_PREVIEW) {
			adjustLayoutSeparated(context, tape, util, layoutType, false, appData);
			if (tape.getIsTapeAuto()) {
				tape.setTapeLengthMM(getDisplayLength(util, tape, layoutType));
			}
		} else {
			adjustLayoutSingle(context, tape, util, layoutType, appData);
		}
	}

	@SuppressLint("UseValueOf")
	private static float getRealDisplayLengthSeparated(Context context, TextUtil util, Tape tape, int layoutType, AppData appData) {

		int tapeWidth = tape.getTapeWidthMM();
		int tapeLenghtMax = 1000;
		if (tape.isMixLength()) {
			tapeLenghtMax = 300;
		} else if (tapeWidth == 4) {
			tapeLenghtMax = 550;
		} else if (tapeWidth == 6) {
			tapeLenghtMax = 850;
		}

		// The returned length never goes below 10 mm.
		float lengthMM = 10.0f;
        float[] value = calcRealDisplayLength(context, util, tape, layoutType, appData);

		if (value.length == 2) {
			lengthMM = value[0];
			float lengthPx = value[1];
			if (lengthMM < 10.0f) {
				lengthMM = 10.0f;
			} else if (lengthMM > tapeLenghtMax) {
				float[] tmpVal = reclacSeparatedTapeLength(context, util, tape, layoutType, appData);
				if (tmpVal != null) {
					lengthMM = tmpVal[0];
					lengthPx = tmpVal[1];
				}

				if (lengthMM > tapeLenghtMax) {
					lengthMM = tapeLenghtMax;
				}
			}
			// Item length covers the content plus the out-area margin at each end, without the
			// length-wise margins.
			tape.setItemLength(tape.getOutAreaMargin() * 2 + lengthPx);

			float frameLength = getFrameLength(tape);
			float tapeMiniLength = getMinimunTopFrameLength(util, tape, frameLength);
			tape.setTapeMiniLength(tapeMiniLength);
		}
		return lengthMM;
	}
	
	private static void recalcSeparateTemplateFontSize(TextUtil util, TextItem textItem, int layoutType, Tape tape, AppData appData) {
	
		if (textItem != null) {
	
			float tapeLength = textItem.getWidth() + 1;
			// The available space is the width of the item's positioned rectangle, so
			// calcItemPosition must have run before this.
			float tapeWidth = textItem.getPosition().width();
	
			String buff = textItem.getText();
			// Only the first 200 characters are measured.
			if (buff.length() > 200) {
				buff = buff.substring(0, 200);
			}
			Paint paint = new Paint();
	
			float textSize = 16;
	
			float lineWidth = 0;
			int defSize = textItem.getFontSize();
	
			// shrink the font until the text fits or the smallest size is reached
			for (;; defSize = util.getNextFontSize(defSize)) {
	
				// Each step asks for the pixel size of font step defSize, given the item height
				// and the number of lines.
				textSize = util.getFontSize(textItem.getHeight(), defSize, buff.split("\n").length, layoutType, tape.getTapeWidthMM(), textItem);
				paint.setTextSize(textSize);
				paint.setAntiAlias(!appData.isFontMode());
				int margin = util.getTextMargin(paint);
				lineWidth = paint.measureText(buff) + margin * 2;
				// Stops when the text plus a margin on both sides fits, when the measured text is
				// empty (only the margins remain), or at step 1, the smallest.
				if (lineWidth <= tapeWidth || lineWidth == margin * 2 || defSize == 1) {
					break;
				}
			}
	
			textItem.setRecalcFontSize(false);
			textItem.setFontSize(defSize);
			// selectFontSize is zeroed before getMaxTextWidth and read back after it, so the final
			// font step is whatever that call leaves there. The width it returns becomes both the
			// item width and realTextLength.
			textItem.selectFontSize = 0;
	
			float maxWidth = TextDrawer.getMaxTextWidth(util, tape, layoutType, textItem, textItem.getHeight(), tape.getLayoutType() == LAYOUT_TYPE_PREVIEW, appData);
	
			textItem.setWidth(maxWidth);
			textItem.realTextLength = maxWidth;
	
			textItem.setFontSize(textItem.selectFontSize);
		}
	}

	private static float[] reclacSeparatedTapeLength(Context context, TextUtil util, Tape tape, int layoutType, AppData appData) {

		float[] value = null;
		float lengthMM = 0.0f;
		int tapeWidth = tape.getTapeWidthMM();
		int tapeLenghtMax = 1000;
		if (tape.isMixLength()) {
			tapeLenghtMax = 300;
		} else if (tapeWidth == 4) {
			tapeLenghtMax = 550;
		} else if (tapeWidth == 6) {
			tapeLenghtMax = 850;
		}
		// Returns null when no text item is flagged, or when the flagged item is already at step
		// 1, since then no length is computed.
		ArrayList<TapeItem> tapeItems = tape.getTapeItems();

		TextItem changeItem = getChangeFontSizeItem(tapeItems);
		if (changeItem == null) return value;

		// Each pass steps the font down once and recomputes the whole layout length. The loop ends
		// once the length is within the cap or step 1 is reached, and the last computed size stays
		// in place.
		do {
			int setSize = changeItem.getFontSize();
			if (setSize == 1) break;

			setSize = util.getNextFontSize(setSize);
			changeItem.setFontSize(setSize);
			value = calcRealDisplayLength(context, util, tape, layoutType, appData);
			lengthMM = value[0];
		} while (!(lengthMM <= tapeLenghtMax));

		// The flag is cleared so that the later refit in adjustLayoutSeparated no longer finds
		// this item.
		changeItem.setRecalcFontSize(false);

		return value;
	}

    private static float[] calcRealDisplayLength(Context context, TextUtil util, Tape tape, int layoutType, AppData appData) {
        float[] returnVal = new float[2];

        // Only the top frame's children are measured; the tape's own item list is not used here.
        ArrayList<TapeItem> tapeItems = tape.getTopFrameItem().getChildItem();

        // Space across the tape after removing the width-wise margin and the out-area margin on
        // both edges.
        float tapeWidth = tape.getTapeWidth() - tape.getTapeHMargin() * 2 - tape.getOutAreaMargin() * 2;

        calcItemSize(context, util, tape, layoutType, tapeItems, tapeWidth, tape.getTopFrameItem().getIsHorizontal(), appData);
        expandItemSize(tape, tape.getTopFrameItem(), tape.getTopFrameItem().getIsHorizontal());
        float lengthPx = calcTapeLength(tape, tapeItems, tape.getTopFrameItem().getIsHorizontal());

        // Full length: content, plus the out-area margins, plus the length-wise margins at both
        // ends.
        float totalPx = tape.getTapeWMargin() * 2 + lengthPx + tape.getOutAreaMargin() * 2;
        float lengthMM = util.pxTommForFloat(totalPx);

        // If converting the mm value back gives fewer pixels than needed, one whole millimetre is
        // added so the content still fits.
        float wpx = util.mmTopxForFloat(lengthMM);
        if (wpx < totalPx) {
            lengthMM += 1;
            wpx = util.mmTopxForFloat(lengthMM);
        }
        // The result is {length in mm, content length in px}; the array always has two entries.
        returnVal[0] = lengthMM;
        returnVal[1] = lengthPx;
        return returnVal;
    }

	/**
	 * Returns the first TextItem in this list or its nested groups whose recalc flag is set, or null.
	 */
	private static TextItem getChangeFontSizeItem(ArrayList<TapeItem> tapeItems) {

		TextItem changeItem = null;

		for (TapeItem item : tapeItems) {
			// A flagged item inside a frame wins over any later sibling, because the search goes
			// depth-first in list order.
			if (item instanceof FrameItem) {
				ArrayList<TapeItem> childItems = item.getChildItem();
				changeItem = getChangeFontSizeItem(childItems);
				if (changeItem != null) {
					break;
				}
			} else if (item instanceof TextItem) {
				if (((TextItem)item).getRecalcFontSize()) {
					changeItem = (TextItem)item;
					break;
				}
			}
		}
		return changeItem;
	}

	private static float getRealDisplayLengthSingle2(Context context, TextUtil util, Tape tape, int layoutType, AppData appData) {

		// Every type except PRINT is measured with the PREVIEW rules.
		if (layoutType != LAYOUT_TYPE_PRINT) {
			layoutType = LAYOUT_TYPE_PREVIEW;
		}

		int tapeWidth = tape.getTapeWidthMM();
		int tapeLenghtMax = 1000;
		if (tape.isMixLength()) {
			tapeLenghtMax = 300;
		} else if (tapeWidth == 4) {
			tapeLenghtMax = 550;
		} else if (tapeWidth == 6) {
			tapeLenghtMax = 850;
		}

		// Margin and pixel length are refreshed from the current display length before the items
		// are measured.
		tape.setTapeWMargin(getTapeMarginSize(util, tape, layoutType, 0.0f));
		tape.setTapeLength(util.mmTopx(tape.getDisplayLength()));

		float tapeWidth2 = tape.getTapeWidth() - tape.getTapeHMargin() * 2 - tape.getOutAreaMargin() * 2;
		calcItemSize(context, util, tape, layoutType, tape.getTapeItems(), tapeWidth2, tape.getTopFrameItem().getIsHorizontal(), appData);

		// Item length is the summed length of the items placed in the row (see
		// adjustLayoutSingleSub).
		float itemLength = adjustLayoutSingleSub(context, util, tape, layoutType, appData);
		tape.setItemLength(itemLength);

		float topFrameLength = getFrameLength(tape);
		float tapeMiniLength = getMinimunTopFrameLength(util, tape, topFrameLength);
		tape.setTapeMiniLength(tapeMiniLength);

		// Needed length: the items, both top-frame end images and both length-wise margins.
		float lengthPx = itemLength + topFrameLength + tape.getTapeWMargin()*2;

		float mm = getDisplayLength(util, tape, layoutType, lengthPx);

		float wpx = getTapeLength(util, tape, layoutType, mm, appData);

		// Rounds up one millimetre when the mm value converts back to fewer pixels, unless the
		// length is already at the cap.
		if (lengthPx > wpx && mm < tapeLenghtMax) {
			mm = mm + 1;
			wpx = getTapeLength(util, tape, layoutType, mm, appData);
		}

		float retmm = getDisplayLength(util, tape, layoutType, wpx);

		// Minimum by margin setting: 1 mm for setting 2, 3 mm for setting 0, 21 mm otherwise. The
		// 10 mm floor applied after this lifts the first two to 10, so the effective minimum is 10
		// mm, or 21 mm for other settings; for example, 15 mm with setting 1 becomes 21.
		int tapeRealMin = 10;
		if (tape.getTapeMarginSetting() == 2) {
			tapeRealMin = 1;
		} else if (tape.getTapeMarginSetting() == 0) {
			tapeRealMin = 3;
		} else {
			tapeRealMin = 21;
		}

		if(retmm < tapeRealMin){
			retmm = tapeRealMin;
		}

		tapeRealMin = 10;
		int tapeRealMax = tapeLenghtMax;

		if(retmm < tapeRealMin){
			retmm = tapeRealMin;
		}else if(retmm > tapeRealMax){
			retmm = tapeRealMax;
		}
		return retmm;
	}

	public static float getMinimunTopFrameLength(TextUtil util, Tape tape, float topFrameLength) {
		float tapeMiniLength = 0.0f;

		// With end images, the minimum is their width plus both margins in mm (at least 10,
		// through getDisplayLength), rounded up one mm if short. Without them it is 21 mm, or 10
		// mm for margin setting 0. The result is returned in pixels of util; the MM variant below
		// returns the same value before conversion, so the two must change together.
		if (topFrameLength > 0.0f) {
			float lengthPx = topFrameLength + tape.getTapeWMargin()*2;
			float lengthMM = getDisplayLength(util, tape,LAYOUT_TYPE_PREVIEW, lengthPx);
			float wpx = getTapeLength(util, tape, LAYOUT_TYPE_PREVIEW, lengthMM, null);
			if (lengthPx > wpx) {
				lengthMM = lengthMM + 1;
			}
			tapeMiniLength = lengthMM;
		} else {
			float tapeRealMin = 21;
			if (tape.getTapeMarginSetting() == 0) {
				tapeRealMin = 10;
			}
			tapeMiniLength = tapeRealMin;
		}
		tapeMiniLength = getTapeLength(util, tape, LAYOUT_TYPE_PREVIEW, tapeMiniLength, null);

		return tapeMiniLength;
	}

	public static float getMinimunTopFrameLengthMM(TextUtil util, Tape tape, float topFrameLength) {
		float tapeMiniLength = 0.0f;

		// Same rule as getMinimunTopFrameLength, but the value is left in millimetres.
		if (topFrameLength > 0.0f) {
			float lengthPx = topFrameLength + tape.getTapeWMargin()*2;
			float lengthMM = getDisplayLength(util, tape,LAYOUT_TYPE_PREVIEW, lengthPx);
			float wpx = getTapeLength(util, tape, LAYOUT_TYPE_PREVIEW, lengthMM, null);
			if (lengthPx > wpx) {
				lengthMM = lengthMM + 1;
			}
			tapeMiniLength = lengthMM;

		} else {
			float tapeRealMin = 21;
			if (tape.getTapeMarginSetting() == 0) {
				tapeRealMin = 10;
			}
			tapeMiniLength = tapeRealMin;
		}
		return tapeMiniLength;
	}

	public static float getFrameLength(Tape tape) {

        float topFrameLength = 0.0f;
        TopFrameItem topFrameItem = tape.getTopFrameItem();
        // Only a top frame with a centre image contributes length; otherwise the result is 0. When
        // a centre image is set, the left image must exist as well, since its size is read.
        if (topFrameItem != null) {
            if (topFrameItem.getCenterImage() != null) {

                // The left end image is scaled to the inner tape width, keeping its aspect ratio,
                // and the right end gets the same size, so the frame adds twice that width. The
                // rectangles start at 0 along the length; setSingleLayoutPosition moves them to
                // the tape ends. The centre fills the length left over after the margins and both
                // ends.
                RectF rect = ImageDrawer.adjustRect(tape.getTapeWidth() - tape.getTapeHMargin()*2,
                        topFrameItem.getLeftImage().getWidth(), topFrameItem.getLeftImage().getHeight());

                topFrameItem.setLeftRect(new RectF(0 , tape.getTapeHMargin(), rect.width(),rect.height()));

                topFrameItem.setRightRect(new RectF(0 , tape.getTapeHMargin(), rect.width(),rect.height()));

                topFrameItem.setCenterRect(new RectF(
                        0,
                        tape.getTapeHMargin(),
                        tape.getTapeLength() - tape.getTapeWMargin() * 2 - topFrameItem.getLeftRect().width() -
                                topFrameItem.getRightRect().width(),
                        tape.getTapeWidth() - tape.getTapeHMargin()*2
                ));

                topFrameLength = rect.width() * 2;
            }
        }
		return topFrameLength;
	}

	public static float getDisplayLength(TextUtil util, Tape tape, int layoutType) {
		// Uses the tape's current pixel length.
		return getDisplayLength(util, tape, layoutType, tape.getTapeLength());
	}
	
	public static float getDisplayLength(TextUtil util, Tape tape, int layoutType, float tapeLength) {
		int lenghtMax = 1000;
        int tapeWidth = tape.getTapeWidthMM();
		if (tape.isMixLength()) {
			lenghtMax = 300;
		} else if (tapeWidth == 4) {
			lenghtMax = 550;
		} else if (tapeWidth == 6) {
			lenghtMax = 850;
		}

		float tapetopx = 0.0f;
		// Tape view and history draw at the view width, so the drawn length is scaled back by tape
		// width over view width: 160 mm drawn for a 12 mm tape in a 16 mm view is 120 mm.
		if (layoutType == LAYOUT_TYPE_TAPEVIEW || layoutType == LAYOUT_TYPE_HISTORY) {
			tapetopx = util.pxTommForFloat(tapeLength);
			tapetopx = tape.getTapeWidthMM() * tapetopx / TapeDrawer.getTapeViewWidthMM(layoutType);
		} else {
			tapetopx = util.pxTommForFloat(tapeLength);
		}
		// The result is clamped between 10 mm and the length cap.
		if (tapetopx < 10.0f) {
			tapetopx = 10.0f;
		}
		if (tapetopx > lenghtMax) {
			tapetopx = lenghtMax;
		}
		return tapetopx;
	}
	
	public static float getTapeLength(TextUtil util, Tape tape, int tapeLayoutType, float tapeLength, AppData appData) {
		float ret = 0.0f;
		// Tape view and history multiply by a per-width correction factor before converting.
		// appData is not read, so callers may pass null.
		if (tapeLayoutType == LAYOUT_TYPE_TAPEVIEW || tapeLayoutType == LAYOUT_TYPE_HISTORY) {
			tapeLength = tapeLength * CorrectionValueHelper.getCorrectionValue(tape.getTapeWidthMM());
		}
		
		ret = util.mmTopxForFloat(tapeLength);
		return ret;
	}
	
	private static void adjustLayoutSeparated(Context context, Tape tape, TextUtil util, int tapeViewType, boolean recalcLength, AppData appData) {

        // The pixel length is set first because the top frame rectangle below spans it.
        float tapeLength = getTapeLength(util, tape, tapeViewType, tape.getTapeLengthMM(), appData);
        tape.setTapeLength(tapeLength);

        ArrayList<TapeItem> tapeItems = tape.getTopFrameItem().getChildItem();
        float tapeWidth = tape.getTapeWidth() - tape.getTapeHMargin() * 2 - tape.getOutAreaMargin() * 2;

        // Children are sized across the inner width, then their widths along the tape are evened
        // out per group before positions are assigned.
        calcItemSize(context, util, tape, tapeViewType, tapeItems, tapeWidth, tape.getTopFrameItem().getIsHorizontal(), appData);
        expandItemSize(tape, tape.getTopFrameItem(), tape.getTopFrameItem().getIsHorizontal());

        TopFrameItem topFrameItem = tape.getTopFrameItem();
        // The top frame sits half an out-area margin inside the tape margins, and its children
        // start half a margin further in, so each edge has one full out-area margin between the
        // tape margin and the content.
        float outAreaMargin = tape.getOutAreaMargin() / 2.0f;
        RectF r = new RectF(tape.getTapeWMargin() + outAreaMargin,
                tape.getTapeHMargin() + outAreaMargin,
                tape.getTapeLength() - tape.getTapeWMargin() - outAreaMargin,
                tape.getTapeWidth() - tape.getTapeHMargin() - outAreaMargin);

        topFrameItem.setPosition(r);
        float tapePositionX = r.left + outAreaMargin;
        float tapePositionY = r.top + outAreaMargin;
        tapeLength = r.width() - tape.getOutAreaMargin();
        tapeWidth = r.height() - tape.getOutAreaMargin();

        calcItemPosition(tape, tapeItems, tapeLength, tapeWidth, tape.getTopFrameItem().getIsHorizontal(), tapePositionX, tapePositionY);

        // Only the printer-resolution pass asks for this; the flagged text item's font is then
        // refit to the width its rectangle received.
        if (recalcLength) {
            TextItem textItem = getChangeFontSizeItem(tape.getTapeItems());

            if (textItem != null) {
                recalcSeparateTemplateFontSize(util, textItem, tapeViewType, tape, appData);
            }
        }
    }

    private static float expandItemSize(Tape tape, TapeItem group, Boolean ifHorizontal) {
        // Width here means extent along the tape. Non-frame items keep their width. In a vertical
        // group (children stacked across the tape) every child gets the widest child's width; in a
        // horizontal group the widths are rescaled by ratio through reallocItemSize.
        if (group instanceof FrameItem) {
            boolean hasFrame = false;
            for(TapeItem item : group.getChildItem()){
                if (item instanceof  FrameItem) {
                    hasFrame = true;
                }
            }
            // Nested frames are expanded first, so their widths are final before this group's
            // width is set.
            if (hasFrame) {
                float width = 0.0f;
                for(TapeItem item : group.getChildItem()){
                    float oldWidth = expandItemSize(tape, item, ((FrameItem)group).getIsHorizontal());
                    if (((FrameItem)group).getIsHorizontal()) {
                        width = width + oldWidth;
                    } else {
                        if (width < oldWidth) {
                            width = oldWidth;
                        }
                    }
                }
                // For a horizontal group the summed child widths are discarded and replaced by
                // reallocItemSize's ratio-based total, which includes the gaps.
                if (((FrameItem)group).getIsHorizontal()) {
                    width = reallocItemSize(tape, group);
                } else {
                    for(TapeItem item : group.getChildItem()){
                        item.setWidth(width);
                    }
                }
                group.setWidth(width);
            } else {
                if (((FrameItem)group).getIsHorizontal()) {
                    float width = reallocItemSize(tape, group);
                    group.setWidth(width);
                } else {
                    float width = 0.0f;
                    for(TapeItem item : group.getChildItem()){
                        if (width < item.getWidth()) {
                            width = item.getWidth();
                        }
                    }
                    for(TapeItem item : group.getChildItem()){
                        item.setWidth(width);
                    }
                    group.setWidth(width);
                }
            }
        }

        return group.getWidth();
    }

    private static float reallocItemSize(Tape tape, TapeItem item) {
        float orgWidth = item.getWidth();
        if (item.getChildItem().size() > 0) {
            if (item instanceof FrameItem) {
                // A vertical frame simply passes its own width to each child.
                if (!((FrameItem)item).getIsHorizontal()) {
                    for(TapeItem childItem : item.getChildItem()){
                        childItem.setWidth(item.getWidth());
                    }
                    return item.getWidth();
                }
            }
            // Each child's width per unit of ratio is computed; a width of 0 counts as 1 so the
            // later division stays finite.
            float maxRatio = 0.0f;
            float[] ratio = new float[item.getChildItem().size()];
            int index = 0;
            for(TapeItem childItem : item.getChildItem()){
                float width;
                if (childItem.getWidth() == 0.0f) {
                    width = 1.0f;
                } else {
                    width = childItem.getWidth();
                }
                float w = (float)(width / childItem.getRatio());
                ratio[index++] = w;
                if (maxRatio < w)
                    maxRatio = w;
            }
            int total = 0;
            int count = 0;
            // Each child is rescaled to its ratio times the largest width per ratio, so the
            // children end up in ratio proportion and none shrinks: widths 30 and 10 at ratio 50
            // each give 0.6 and 0.2, and both become 30.
            for(TapeItem childItem : item.getChildItem()){
                float width;
                if (childItem.getWidth() == 0.0f) {
                    width = 1.0f;
                } else {
                    width = childItem.getWidth();
                }

                width = (width * maxRatio) / ratio[count++];
                childItem.setWidth(width);
                // Nested groups are reallocated against the child's new width.
                width = reallocItemSize(tape, childItem);

                // total is an int, so each addition truncates the running sum to whole pixels.
                total += width;
            }
            // A gap of one out-area margin separates neighbouring children.
            total += (int)(item.getChildItem().size() - 1) * tape.getOutAreaMargin();
            // If the grown total exceeds the group's original width, it is handed back down to the
            // children by ratio.
            if (total > orgWidth) {
                deliverWidth(tape, item.getChildItem(), total, ((FrameItem)item).getIsHorizontal());
            }
            item.setWidth(total);
        }
        return item.getWidth();
    }

    private static void deliverWidth(Tape tape, ArrayList<TapeItem> childItems, float orgWidth, boolean ifHorizontal) {
        // Vertical: each child receives the full width. Horizontal: the gaps are removed and each
        // child receives its ratio percentage of the rest, truncated; 200 px with two children and
        // a 5 px margin leaves 195, split 60/40 into 117 and 78. Frames pass their new width down
        // recursively.
        if (!ifHorizontal) {
            for(TapeItem childItem : childItems){
                childItem.setWidth(orgWidth);
                if (childItem instanceof FrameItem) {
                    deliverWidth(tape, childItem.getChildItem(), childItem.getWidth(), ((FrameItem)childItem).getIsHorizontal());
                }
            }

        } else {
            float width = orgWidth - (float)((int)(childItems.size() - 1) * tape.getOutAreaMargin());
            for(TapeItem childItem : childItems){
                childItem.setWidth((int)(width * childItem.getRatio() / 100.0));
                if (childItem instanceof FrameItem) {
                    deliverWidth(tape, childItem.getChildItem(), childItem.getWidth(), ((FrameItem)childItem).getIsHorizontal());
                }
            }
        }
    }

    private static float calcTapeLength(Tape tape, ArrayList<TapeItem> tapeItems, boolean ifHorizontal) {
        float size = 0.0f;
        // Horizontal lists add up their children's lengths plus one out-area margin per gap, and a
        // frame whose children sum to 0 counts with its own width. Vertical lists take the longest
        // child. An empty horizontal list yields minus one margin, since the gap count is size
        // minus one.
        if (ifHorizontal) {
            size = (float)((int)(tapeItems.size() - 1) * tape.getOutAreaMargin());
            for(TapeItem childItem : tapeItems){
                if (childItem instanceof FrameItem) {
                    float width = calcTapeLength(tape, childItem.getChildItem(), ((FrameItem)childItem).getIsHorizontal());
                    if (width == 0.0f) {
                        width = childItem.getWidth();
                    }
                    size += width;
                } else {
                    size += childItem.getWidth();
                }
            }
        } else {
            for(TapeItem childItem : tapeItems){
                float width = childItem.getWidth();
                if (childItem instanceof FrameItem) {
                    width = calcTapeLength(tape, childItem.getChildItem(), ((FrameItem)childItem).getIsHorizontal());
                }
                if (size < width) {
                    size = width;
                }
            }
        }
        return size;
    }

    private static void calcItemSize(Context context, TextUtil util, Tape tape, int tapeViewType,
                                     ArrayList<TapeItem> tapeItems, float rectSize, boolean ifHorizontal, AppData appData) {
        // rectSize is the extent across the tape; total is the gap of one out-area margin between
        // each pair of siblings.
        float total = (float)((int)(tapeItems.size() - 1) * tape.getOutAreaMargin());

        for(TapeItem item : tapeItems){
            float width = rectSize;
            // In a vertical group each child gets its ratio percentage of the space left after the
            // gaps, truncated to whole pixels; in a horizontal group each child may use the full
            // extent.
            if (!ifHorizontal) {
                width = rectSize;
                width = (int)(((width - total) * (double)item.getRatio()) / 100.0f);

            }

            if (item instanceof FrameItem) {
                boolean ifChildHorizontal = ((FrameItem)item).getIsHorizontal();
                calcItemSize(context, util, tape, tapeViewType, item.getChildItem(), width, ifChildHorizontal, appData);

            } else if (item instanceof BarcodeItem) {

                // Codes and images that are not contracted take the full extent with the gaps
                // added back, instead of their share.
                float initHeight = rectSize;
                initHeight = initHeight + total;

                if (!TapeUtil.shallContractItemSize(tape)) {

                    width = initHeight;
                }

                // The barcode bitmap is rendered for the given pixel extent at density times 160;
                // in tape view that resolution is scaled by 16 over the tape width.
                if (tapeViewType != LAYOUT_TYPE_TAPEVIEW) {
                    float resMM = util.getDensity() * 160 ;
                    ((BarcodeItem)item).createBitmapImage((int)width, (int)resMM);
                } else {
                    float resMM = util.getDensity() * 160;
                    float f = 16.0f / tape.getTapeWidthMM();
                    resMM = resMM * f;
                    ((BarcodeItem)item).createBitmapImage((int)width, (int)resMM);
                }
                Bitmap img = ((BarcodeItem)item).getImage();
                if (img != null) {
                    // Item height is the extent across the tape, and item width is the length
                    // along it, found by fitting the bitmap to that height while keeping its
                    // aspect ratio.
                    if (TapeUtil.shallContractItemSize(tape)) {
                        RectF r = ImageDrawer.adjustRect(width, img.getWidth(), img.getHeight());
                        item.setWidth(r.width());
                        item.setHeight(width);

                    } else {
                        RectF r = ImageDrawer.adjustRect(initHeight, img.getWidth(), img.getHeight());
                        item.setWidth(r.width());
                        item.setHeight(initHeight);
                    }
                } else {
                    // Without a bitmap the item takes no space.
                    item.setWidth(0);
                    item.setHeight(0);
                }
            } else if (item instanceof QRCodeItem) {
                Bitmap img = ((QRCodeItem)item).getImage();
                if (img != null) {
                    float initHeight = rectSize;
                    initHeight = initHeight + total;
                    if (!TapeUtil.shallContractItemSize(tape)) {
                        width = initHeight;
                    }
                    // Contracted: fitted into a square of the given extent; otherwise the item is
                    // a square of the full extent.
                    if (TapeUtil.shallContractItemSize(tape)) {
                        RectF r = ImageDrawer.adjustRect(width, width, img.getWidth(), img.getHeight());
                        item.setWidth(r.width());
                        item.setHeight(width);

                    } else {
                        item.setWidth(initHeight);
                        item.setHeight(initHeight);
                    }
                } else {
                    item.setWidth(0);
                    item.setHeight(0);
                }
            } else if (item instanceof ImageItem) {
                Bitmap img = ((ImageItem)item).getImage();
                if (img != null) {
                    float initHeight = rectSize;
                    initHeight = initHeight + total;
                    if (!TapeUtil.shallContractItemSize(tape)) {
                        width = initHeight;
                    }
                    // Contracted images are scaled to 90 percent of the extent and take the fitted
                    // height; uncontracted ones use the full extent.
                    if (TapeUtil.shallContractItemSize(tape)) {
                        RectF r = ImageDrawer.adjustRect(0.9f * width, img.getWidth(), img.getHeight());
                        item.setWidth(r.width());
                        item.setHeight(r.height());

                    } else {
                        RectF r = ImageDrawer.adjustRect(1.0f * width, img.getWidth(), img.getHeight());
                        item.setWidth(r.width());
                        item.setHeight(initHeight);
                    }
                } else {
                    item.setWidth(0);
                    item.setHeight(0);
                }
            } else if (item instanceof TextItem) {

                float initHeight = rectSize;

                // PREVIEW tapes give text its ratio share across the tape; others give it the full
                // extent with the gaps added back.
                if (tape.getLayoutType() == LAYOUT_TYPE_PREVIEW) {
                    initHeight = width;
                } else {
                    initHeight = rectSize;
                    initHeight = initHeight + total;
                }

                if (!TapeUtil.shallContractItemSize(tape)) {
                    width = initHeight;
                }

                TextUtil util2 = new TextUtil(Utility.getPrinterResolution());

                // During the printer-resolution pass the chosen font size is reset, so
                // getMaxTextWidth selects it again.
                if (tape.getIsFontSizeReset()) {
                    ((TextItem)item).selectFontSize = 0;
                }
                float maxTextWidth = TextDrawer.getMaxTextWidth(util, tape, tapeViewType, (TextItem)item, width, tape.getLayoutType() == LAYOUT_TYPE_PREVIEW, appData);
                item.setHeight(width);
                item.setWidth(maxTextWidth);

                // realTextLength is stored only when util has the printer resolution's density,
                // that is, during the first pass.
                if (util2.density == util.density) {
                    ((TextItem)item).realTextLength = maxTextWidth;
                }
            }
        }
    }

	private static void calcItemPosition(Tape tape, ArrayList<TapeItem> tapeItems, float tapeLength, float tapeWidth, boolean ifHorizontal, float tapePositionX, float tapePositionY) {
        // tapeLength and tapeWidth are the space along and across the tape. Each child gets its
        // ratio percentage of that space minus the gaps; horizontal children advance x and
        // vertical children advance y, each followed by one out-area margin.
        float total = (float)((int)(tapeItems.size() - 1) * tape.getOutAreaMargin());
        float calcOutAreaMargin = tape.getOutAreaMargin() / 2.0f;
        float rectPositonX = tapePositionX;
        float rectPositionY = tapePositionY;

        for(TapeItem item : tapeItems){
            float width = (float)(((tapeLength - total) * item.getRatio()) / 100.0);
            float height = (float)(((tapeWidth - total) * item.getRatio()) / 100.0);

            if (item instanceof FrameItem) {

                boolean ifChildHorizontal = ((FrameItem)item).getIsHorizontal();
                width = (float)(((tapeLength - total) * item.getRatio()) / 100.0);
                height = (float)(((tapeWidth - total) * item.getRatio()) / 100.0);

                // The nested call uses the child's share on the axis this list advances along, and
                // the full extent on the other axis.
                if (ifChildHorizontal) {
                    if (ifHorizontal) {
                        calcItemPosition(tape, item.getChildItem(), width, tapeWidth,
                                true, rectPositonX, rectPositionY);
                        // A frame's rectangle reaches half a margin beyond its children's space on
                        // every side, so neighbouring frames meet in the gap between them.
                        item.setPositionX(rectPositonX - calcOutAreaMargin, width + tape.getOutAreaMargin() );
                        item.setPositionY(rectPositionY - calcOutAreaMargin, tapeWidth + tape.getOutAreaMargin());
                        rectPositonX = rectPositonX + width + tape.getOutAreaMargin();
                    } else {
                        calcItemPosition(tape, item.getChildItem(), tapeLength, height,
                                true, rectPositonX, rectPositionY);
                        item.setPositionX(rectPositonX - calcOutAreaMargin, tapeLength + tape.getOutAreaMargin());
                        item.setPositionY(rectPositionY - calcOutAreaMargin, height + tape.getOutAreaMargin() );
                        rectPositionY = rectPositionY + height + tape.getOutAreaMargin();
                    }

                } else {
                    if (ifHorizontal) {
                        calcItemPosition(tape, item.getChildItem(), width, tapeWidth,
                                false, rectPositonX, rectPositionY);
                        item.setPositionX(rectPositonX - calcOutAreaMargin, width + tape.getOutAreaMargin() );
                        item.setPositionY(rectPositionY - calcOutAreaMargin, tapeWidth + tape.getOutAreaMargin());
                        rectPositonX = rectPositonX + width + tape.getOutAreaMargin();
                    } else {
                        calcItemPosition(tape, item.getChildItem(), tapeLength, height,
                                false, rectPositonX, rectPositionY);
                        item.setPositionX(rectPositonX - calcOutAreaMargin, tapeLength + tape.getOutAreaMargin());
                        item.setPositionY(rectPositionY - calcOutAreaMargin, height + tape.getOutAreaMargin() );
                        rectPositionY = rectPositionY + height + tape.getOutAreaMargin();
                    }
                }
            } else {
                // Leaf items get the exact cell; their frame rectangle is that cell grown by half
                // a margin on each side.
                RectF r1 = null;
                if (ifHorizontal) {
                    r1 = new RectF(rectPositonX, rectPositionY, rectPositonX + width, rectPositionY + tapeWidth);
                    item.setPositionX(rectPositonX, width);
                    item.setPositionY(rectPositionY, tapeWidth);
                    rectPositonX = rectPositonX + width + tape.getOutAreaMargin();
                } else {
                    r1 = new RectF(rectPositonX, rectPositionY, rectPositonX + tapeLength, rectPositionY + height);
                    item.setPositionX(rectPositonX, tapeLength);
                    item.setPositionY(rectPositionY, height);
                    rectPositionY = rectPositionY + height + tape.getOutAreaMargin();
                }

                RectF r2 = new RectF(r1);
                r2.inset(-calcOutAreaMargin, -calcOutAreaMargin);
                item.setFramePosition(r2);

                // Code bitmaps are fitted into the cell: barcodes by item height only, QR codes
                // into width by height. The result is centred along the tape, and centred across
                // it within the item height.
                if (item instanceof CodeItem) {
                    if (r1 != null && ((CodeItem)item).getImage() != null) {

                        RectF r3;
                        if (item instanceof BarcodeItem) {
                            r3 = ImageDrawer.adjustRect(((CodeItem)item).getHeight(),
                                    ((CodeItem)item).getImage().getWidth(), ((CodeItem)item).getImage().getHeight());
                        } else {
                            r3 = ImageDrawer.adjustRect2(((CodeItem)item).getWidth(), ((CodeItem)item).getHeight(),
                                    ((CodeItem)item).getImage().getWidth(), ((CodeItem)item).getImage().getHeight());
                        }
                        float r3Left = r1.left + (r1.width() / 2.0f) - r3.width() / 2.0f;
                        float r3Top = r1.top + (((CodeItem)item).getHeight() - r3.height()) / 2.0f;

                        // If centring would start within half a margin of the cell's left edge,
                        // the code is instead stretched from that point to half a margin before
                        // the item's right edge.
                        if (r3Left < r1.left + tape.getOutAreaMargin() / 2.0f) {
                            float left = r1.left + tape.getOutAreaMargin() / 2.0f;
                            float right = ((CodeItem)item).getPosition().right - tape.getOutAreaMargin() / 2.0f;

                            RectF r4 = new RectF(left , r3Top, right, r3.bottom + r3Top);
                            // The same rectangle is stored on the tape and as the item's contents
                            // position.
                            tape.setmCodeRect(r4);
                            ((CodeItem)item).setContentsPosition(r4);
                        } else {
                            RectF r4 = new RectF(r3Left , r3Top, r3.right + r3Left, r3.bottom + r3Top);
                            tape.setmCodeRect(r4);
                            ((CodeItem)item).setContentsPosition(r4);
                        }
                    }
                }
            }
        }

    }

	// item align: 0 = default, 1 = left, 2 = right, 3 = middle, 4 = both
	private static float adjustLayoutSingleSub(Context context, TextUtil util, Tape tape, int layoutType, AppData appData) {
		// Returns the summed length of the items that sit in the row. Text is measured anew;
		// images and codes only count when they have a bitmap and their align puts them beside the
		// text (1 or 2). Images with align 0 and codes with other aligns get a zero horizontal
		// extent, and images with align 3 or 4 overlay the text and are skipped.
		float total = 0;
		float imageWidth = 0;
		float textWidth = 0;
		
		ArrayList<TapeItem> tapeItems = tape.getTapeItems();
		
		for(TapeItem item : tapeItems){
			float width = 0;

			if(item instanceof ImageItem){
				if(((ImageItem)item).getImage() == null ){
					continue;
				}
				final int align = ((ImageItem)item).getAlign();
				RectF rect = item.getPosition();
				width = rect.width();
				imageWidth = width;
				if (align == 0) {
					item.getPosition().left = 0;
					item.getPosition().right = 0;
					continue;
				}
				if (align == 3 || align == 4) {
					continue;
				}
			} else if (item instanceof TextItem){
				// Print, preview and handwrite measure with util; other surfaces use the Activity
				// overload, so there context must be an Activity.
				if(layoutType == LAYOUT_TYPE_PRINT || layoutType == LAYOUT_TYPE_PREVIEW || layoutType == LAYOUT_TYPE_HANDWRITE){
					width = TextDrawer.getMaxTextWidth(util, tape, layoutType, (TextItem)item, appData);
				}else{
					width = TextDrawer.getMaxTextWidth((Activity) context, tape, layoutType, (TextItem)item);
				}
				item.setWidth(width);
				textWidth = width;
			} else if(item instanceof BarcodeItem){
				if(((BarcodeItem)item).getImage() == null ){
					continue;
				}
			    if(item.getAlign() == 1 || item.getAlign() == 2) {
                    RectF rect = item.getPosition();
                    width = rect.width();
                }else{
                    item.getPosition().left = 0;
                    item.getPosition().right = 0;
                    continue;
                }

			} else if(item instanceof QRCodeItem){
				if(((QRCodeItem)item).getImage() == null ){
					continue;
				}
				if(item.getAlign() == 1 || item.getAlign() == 2) {
                    RectF rect = item.getPosition();
                    width = rect.width();
                }else{
                    item.getPosition().left = 0;
                    item.getPosition().right = 0;
                    continue;
                }
			}

			// The sum uses each item's current position width, not the width measured above.
			RectF r = item.getPosition();
			width = r.right- r.left;

			total = total + width;
		}
		
		float imageOtherWidth = 0;
		if(imageWidth > textWidth){
			imageOtherWidth = imageWidth;
		}else{
			imageOtherWidth = textWidth;
		}
		
		// The tape must contain an image item with ID CTID-2, because it is read here directly.
		ImageItem imageItem = (ImageItem) tape.getTapeItemWithID("CTID-2");
		TextItem buText = (TextItem)tape.getTapeItemWithID("CTID-1");
		if(imageItem.getImage() != null){
			// A middle-aligned image wider than the text replaces the text's share: a total of 120
			// px with 80 px of text and a 100 px image becomes 140.
			if (imageItem.getAlign() != 4 && imageWidth > textWidth) {
				if(imageItem.getAlign() == 3){
					imageItem.setWidth(imageWidth);
					total = (total - textWidth) +  imageOtherWidth;
				}
			}
		}
		
		return total;
	}

	private static void adjustLayoutSingle(Context context, Tape tape, TextUtil util, int layoutType, AppData appData) {
		// Tape view and history lengths get the per-width correction; other surfaces convert mm
		// directly.
		if(layoutType == LAYOUT_TYPE_TAPEVIEW || layoutType == LAYOUT_TYPE_HISTORY){
			float fl = getTapeLength(util, tape, layoutType, tape.getTapeLengthMM(), appData);
			tape.setTapeLength(fl);
		}else{
			tape.setTapeLength(util.mmTopxForFloat(tape.getTapeLengthMM()));
		}

		float tapeWidth2 = tape.getTapeWidth() - tape.getTapeHMargin() * 2 - tape.getOutAreaMargin() * 2;
		calcItemSize(context, util, tape, layoutType, tape.getTapeItems(), tapeWidth2, tape.getTopFrameItem().getIsHorizontal(), appData);

		float itemLength = adjustLayoutSingleSub(context, util, tape, layoutType, appData);
		tape.setItemLength(itemLength);
		TopFrameItem topFrameItem = tape.getTopFrameItem();

                // Same end-image sizing as getFrameLength, repeated here so the rectangles use
                // this pass's width and margins.
                if (topFrameItem != null) {
                    if (topFrameItem.getCenterImage() != null) {
                        RectF rect = ImageDrawer.adjustRect(tape.getTapeWidth() - tape.getTapeHMargin()*2,
                                topFrameItem.getLeftImage().getWidth(), topFrameItem.getLeftImage().getHeight());

                        topFrameItem.setLeftRect(new RectF(0 , tape.getTapeHMargin(), rect.width(),rect.height()));

                        topFrameItem.setRightRect(new RectF(0 , tape.getTapeHMargin(), rect.width(),rect.height()));

                        topFrameItem.setCenterRect(new RectF(
                                0,
                                tape.getTapeHMargin(),
                                tape.getTapeLength() - tape.getTapeWMargin() * 2 - topFrameItem.getLeftRect().width() -
                                        topFrameItem.getRightRect().width(),
                                tape.getTapeWidth() - tape.getTapeHMargin()*2
                        ));
                    }
                }

		// Recomputed with getTapeLength, which gives the same value as the branch at the top of
		// this method.
		float tapeLength = getTapeLength(util, tape, layoutType, tape.getTapeLengthMM(), appData);
		tape.setTapeLength(tapeLength);

		RectF contentRect = new RectF(tape.getTapeWMargin(), tape.getTapeHMargin()+tape.getOutAreaMargin(),
                tape.getTapeLength() - tape.getTapeWMargin(), tape.getTapeWidth() - tape.getTapeHMargin() - tape.getOutAreaMargin());
		tape.setContentRect(contentRect);

		// Positions along the tape are assigned last, once the item length, the content rectangle
		// and the end images are known.
		setSingleLayoutPosition(tape, itemLength);

	}

	// tape align: 0 = left, 1 = center, 2 = right
	private static void setSingleLayoutPosition(Tape tape, float itemLength) {

        // Items are placed from newTapePositionX onward, and left accumulates the next free x.
        float newTapePositionX = tape.getTapeWMargin();

        int barcodePosition = -1;
        int imagePosition = -1;
        int textPosition = -1;
        String buID = null;
        String baID = null ;

        TopFrameItem topFrameItem = tape.getTopFrameItem();
        ImageItem imageItem = (ImageItem) tape.getTapeItemWithID("CTID-2");

        // With end images, the left image is moved to the start margin and the items begin after
        // it. Centre and right alignment apply unless an image with align 4 is present, and right
        // alignment also leaves room for the right image.
        if (topFrameItem != null && topFrameItem.getCenterImage() != null) {
            RectF r1= topFrameItem.getLeftRect();
            float left = topFrameItem.getLeftRect().width();
            r1.left = newTapePositionX;
            r1.right = newTapePositionX +left;
            topFrameItem.setLeftRect(r1);
            newTapePositionX = newTapePositionX +  topFrameItem.getLeftRect().width();

            if ((imageItem == null || imageItem.getImage() == null || imageItem.getAlign() != 4) && tape.getAlign() != 0) {
                if (tape.getAlign() == 1) {
                    newTapePositionX = (tape.getTapeLength() / 2) - (itemLength / 2);
                } else if (tape.getAlign() == 2) {
                    newTapePositionX = (tape.getTapeLength() - itemLength) - topFrameItem.getRightRect().width() - tape.getTapeWMargin();
                }
            }
        } else if (imageItem == null || imageItem.getImage() == null || imageItem.getAlign() != 4) {
            if (tape.getAlign() == 0) {
                if (tape.getIsTapeAuto() && tape.getTapeLengthMM() <= 10) {
                    newTapePositionX = (tape.getTapeLength() / 2) - (itemLength / 2);
                }
            } else if (tape.getAlign() == 1) {
                newTapePositionX = (tape.getTapeLength() / 2) - (itemLength / 2);
            } else if (tape.getAlign() == 2) {
                newTapePositionX = (tape.getTapeLength() - itemLength) - tape.getTapeWMargin();
            }
        }

        float left = newTapePositionX;
        ArrayList<TapeItem> tapeItems = tape.getTapeItems();
        // Records the align of the last barcode or QR code that has a bitmap, the align of the
        // image, whether a text item exists and the code and text IDs; it also sets every item's
        // extent across the tape.
        for (TapeItem item : tapeItems) {

            if (item instanceof BarcodeItem) {
                if(((BarcodeItem)item).getImage() != null ){
                    barcodePosition = item.getAlign();
                    baID = item.getItemID();
                }
            } else if (item instanceof QRCodeItem) {
                if(((QRCodeItem)item).getImage() != null ){
                    barcodePosition = item.getAlign();
                    baID = item.getItemID();
                }
            } else if (item instanceof ImageItem) {
                if(((ImageItem)item).getImage() != null ){
                    imagePosition = item.getAlign();
                }
            } else if (item instanceof TextItem) {
                textPosition = 1;
                buID = item.getItemID();
            }
            // Contracted items span the inner width inside the out-area margin; others span the
            // full width inside the tape margin.
            if (TapeUtil.shallContractItemSize(tape)) {
                item.setHeight(tape.getTapeWidth() - tape.getTapeHMargin() * 2 - tape.getOutAreaMargin() * 2);
                float topPositionY = tape.getTapeHMargin() + tape.getOutAreaMargin() ;
                item.setPositionY(topPositionY, item.getHeight());
            } else {
                item.setHeight(tape.getTapeWidth() - tape.getTapeHMargin() * 2);
                item.setPositionY(tape.getTapeHMargin(), item.getHeight());
            }
        }

        // Align 4 lays the image behind the text: its height is fitted to the content height and
        // centred across it, and its length follows the text's span. This branch needs a text
        // item, since textItem is read directly.
        if (imagePosition == 4) {

            RectF contentRect  = tape.getContentRect();

            TextItem textItem = (TextItem) tape.getTapeItemWithID(buID);
            CodeItem codeItem = null;
            float barCodeWidth = 0;
            if (baID != null) {
                codeItem = (CodeItem)tape.getTapeItemWithID(baID);
                barCodeWidth = codeItem.getWidth() ;
            }
            float imageHeight = 0;
            float imageTop = 0;

            if(imageItem.getImage() != null){
                RectF r1 = ImageDrawer.adjustRect(contentRect.height(), imageItem.getImage().getWidth(),imageItem.getImage().getHeight());

                imageHeight = r1.height();
                imageTop = contentRect.top  + ((contentRect.height() - imageHeight) / 2);
            }

            // Code on the left: if the text is auto-fit, the start moves back by the amount that
            // text plus code exceed the content width (right alignment), or by half of it
            // (centre).
            if(barcodePosition == 1){

                if ((textItem.isAutoFitMode())) {
                    float textWidth = textItem.getWidth();
                    float plus = textWidth + barCodeWidth;
                    plus = plus - contentRect.width();
                    if (tape.getAlign() == 1) {
                        left = left - (plus / 2);
                    } else if (tape.getAlign() == 2) {
                        left = left - plus;
                    }
                }

                // The code comes first, then the image from after the code to the content end,
                // then the text.
                if(codeItem != null){
                    float width = adjustTapeItemPosition(codeItem, left, tape);
                    left = left + width;
                }
                RectF rect = new RectF(left, imageTop, contentRect.right, imageTop + imageHeight);
                imageItem.setPosition(rect);

                if (textPosition != -1) {
                    float width = adjustTapeItemPosition((TextItem) tape.getTapeItemWithID(buID), left, null);
                    left = left + width;
                }
                if (textItem.isAutoFitMode()) {
                    rect = new RectF(textItem.getPosition().left, imageTop, textItem.getPosition().right, imageTop + imageHeight);
                    imageItem.setPosition(rect);
                }
            }else{
                float barcodeWidth = 0;

                boolean pattern = true;
                // Code on the right: it starts one code width before the content end, and with
                // auto-fit text it moves by the overflow (fully for left alignment, half for
                // centre).
                if (barcodePosition == 2 && codeItem != null) {
                    barcodeWidth = codeItem.getPosition().width();
                    float imagep = contentRect.right  -  barcodeWidth;

                    if (textItem.isAutoFitMode()) {
                        float textWidth = textItem.getWidth();
                        float plus = textWidth + barcodeWidth;
                        plus = plus - contentRect.width();

                        if (tape.getAlign() == 0) {
                            imagep = imagep + plus ;
                        } else if (tape.getAlign() == 1) {
                            imagep = imagep + (plus / 2);
                        }
                    }

                    // A code as wide as the content, or wider, is placed at that point and the
                    // text starts after it; pattern then stays false and fixed text gets no width.
                    if ((barcodeWidth < (contentRect.width()))	) {
                        adjustTapeItemPosition(codeItem, imagep, tape);
                    }  else {
                        float texp = left;
                        float width = adjustTapeItemPosition(codeItem, imagep, tape);
                        texp = texp + width;
                        left = texp;
                        pattern = false;
                    }
                }

                float width = 0;

                // Fixed-width text fills the content minus the code; auto-fit text keeps its width
                // and is shifted by the overflow as above.
                if (textPosition != -1) {
                    if (!textItem.isAutoFitMode()) {
                        if(pattern){
                            width = contentRect.width() - barcodeWidth;
                        }
                        textItem.setWidth(width);
                    } else {
                        float textWidth = textItem.getWidth();

                        float plus = textWidth + barcodeWidth;
                        plus = plus - contentRect.width();
                        if (tape.getAlign() == 1) {
                            left = left - (plus / 2);
                        } else if (tape.getAlign() == 2) {
                            left = left - plus;
                        }
                    }
                    width = adjustTapeItemPosition(textItem, left, null);
                }

                // The image runs from the text start to the text end or, for fixed text, to the
                // code's left edge.
                float texp = left;
                if (!textItem.isAutoFitMode()) {
                    if(pattern){
                        texp = contentRect.right  - barcodeWidth;
                    }
                } else {
                    texp = textItem.getPosition().right;
                }
                RectF rect = new RectF(left, imageTop, texp, imageTop + imageHeight);
                imageItem.setPosition(rect);

                if (codeItem != null && codeItem.getPosition().width() > 0) {
                    left = codeItem.getPosition().right;
                } else {
                    left = contentRect.right;
                }
            }
        } else {
            // Code on the left: code, then a left-aligned image, then text. A code whose align is
            // neither 1 nor 2 is not placed by any branch here; adjustLayoutSingleSub has already
            // collapsed its extent.
            if (barcodePosition == 1) {
                TapeItem codeItem = tape.getTapeItemWithID(baID);
                float width = adjustTapeItemPosition(codeItem, left, tape);
                left = left + width;
                if (imagePosition == 1) {
                    width = adjustTapeItemPosition((ImageItem) tape.getTapeItemWithID("CTID-2"), left, null);
                    left = left + width;
                    if (textPosition != -1) {
                        TapeItem textItem = tape.getTapeItemWithID(buID);
                        width = adjustTapeItemPosition(textItem, left, null);
                        left = left + width;
                    }
                } else {
                    // Otherwise the text follows the code, and the image is placed by its align.
                    TapeItem textItem = tape.getTapeItemWithID(buID);
                    float textWidth = adjustTapeItemPosition(textItem, left, null);
                    if (imagePosition != 4) {
                        // Middle align overlays image and text, centring the narrower on the
                        // wider: a 100 px image and 60 px text at left 20 put the image at 20 and
                        // the text at 40. left then advances by the wider width.
                        if (imagePosition == 3) {
                            imageItem = (ImageItem)tape.getTapeItemWithID("CTID-2");
                            float sumWidth = 0;
                            if (imageItem.getWidth() > textWidth) {
                                sumWidth = imageItem.getWidth();
                            } else {
                                sumWidth = textWidth;
                            }
                            float textWidth2 = 0;
                            if (imageItem.getWidth() < textWidth) {
                                textWidth2 = imageItem.getWidth();
                            } else {
                                textWidth2 = textWidth;
                            }

                            float tempWidth = left +  (sumWidth / 2) - (textWidth2 / 2);
                            if (imageItem.getWidth() > textWidth) {
                                adjustTapeItemPosition(textItem, tempWidth, null);
                                adjustTapeItemPosition(imageItem, left, null);
                            } else {
                                adjustTapeItemPosition(imageItem, tempWidth, null);
                            }
                            left = left + sumWidth;
                        } else if (imagePosition == 2) {
                            left = left + textWidth;
                            width = adjustTapeItemPosition(imageItem, left, null);
                            left = left + width;
                        } else if (imagePosition == 0) {
                            left = left + textWidth;
                        }
                    }
                }
            } else {
                // No code on the left: an image aligned left comes first, then the text, then a
                // right-aligned code.
                if (imagePosition == 1) {
                    float width = adjustTapeItemPosition(imageItem, left, null);
                    left = left + width;
                    if (textPosition != -1) {
                        TapeItem textItem = tape.getTapeItemWithID(buID);
                        width = adjustTapeItemPosition(textItem, left, null);
                        left = left + width;
                    }
                    if (barcodePosition == 2) {
                        TapeItem baItem = tape.getTapeItemWithID(baID);
                        float width3 = adjustTapeItemPosition(baItem, left, tape);
                        left = left + width3;
                    }
                } else {
                    // Otherwise the text comes first, the image follows by its align as in the
                    // code-left case, and a right-aligned code ends the row.
                    TapeItem textItem = tape.getTapeItemWithID(buID);
                    adjustTapeItemPosition(textItem, left, null);
                    if (imagePosition != 4) {
                        if (imagePosition == 3) {
                            if (textPosition != -1) {

                                float sumWidth = 0;
                                if (imageItem.getWidth() > textItem.getWidth()) {
                                    sumWidth = imageItem.getWidth();
                                } else {
                                    sumWidth = textItem.getWidth();
                                }
                                float textWidth2 = 0;
                                if (imageItem.getWidth() < textItem.getWidth()) {
                                    textWidth2 = imageItem.getWidth();
                                } else {
                                    textWidth2 = textItem.getWidth();
                                }

                                float tempWidth = left +  (sumWidth / 2) - (textWidth2 / 2);

                                if (imageItem.getWidth() > textItem.getWidth()) {
                                    adjustTapeItemPosition(textItem, tempWidth, null);
                                    adjustTapeItemPosition(imageItem, left, null);
                                } else {
                                    adjustTapeItemPosition(imageItem, tempWidth, null);
                                }

                                left = left + sumWidth;

                            } else {
                                float width = adjustTapeItemPosition(imageItem, left, null);
                                left = left + width;
                            }
                        } else if (imagePosition == 2) {
                            if (textPosition != -1) {
                                left = left + textItem.getWidth();
                                adjustTapeItemPosition(imageItem, left, null);
                            } else {
                                adjustTapeItemPosition(imageItem, left, null);
                            }
                            left = left + imageItem.getWidth();
                        } else if (textPosition != -1) {
                            left = left + textItem.getWidth();
                        }
                    }
                    if (barcodePosition == 2) {
                        TapeItem baItem = tape.getTapeItemWithID(baID);
                        float width2 = adjustTapeItemPosition(baItem, left, tape);
                        left = left + width2;
                    }
                }
            }
		}

        // With end images, the right image is pinned to the end margin and the centre rectangle
        // spans between the two end images.
        if (topFrameItem != null) {
            if (topFrameItem.getCenterImage() != null) {
                RectF r1= topFrameItem.getRightRect();
                r1.left = tape.getTapeLength() - tape.getTapeWMargin() - topFrameItem.getRightRect().width();
                r1.right = tape.getTapeLength() - tape.getTapeWMargin();
                topFrameItem.setRightRect(r1);
                left = left +  topFrameItem.getRightRect().width();

                RectF centerRect = topFrameItem.getCenterRect();
                centerRect.left = topFrameItem.getLeftRect().right;
                centerRect.right = topFrameItem.getRightRect().left;

                // With an align-4 image, the row is then fitted between the end images.
                if(imagePosition == 4){
                    RectF imageRect = imageItem.getPosition();

                    // A right-aligned code is pulled in by the right image's width. With auto-fit
                    // text it instead ends just after text plus code measured from the centre's
                    // left edge (left alignment), or at that point less half the overflow
                    // (centre).
                    float posX = r1.width();

                    if (baID != null && barcodePosition == 2) {
                        CodeItem codeItem = (CodeItem) tape.getTapeItemWithID(baID);
                        RectF rect = codeItem.getPosition();
                        float codeRight = rect.right - posX;

                        TextItem textItem = (TextItem) tape.getTapeItemWithID(buID);

                        float rightAlignLeft = centerRect.left + textItem.getWidth() + rect.width();
                        if (textItem.isAutoFitMode()) {
                            if (tape.getAlign() == 0) {
                                codeRight = rightAlignLeft;
                            } else if (tape.getAlign() == 1) {
                                float width = (textItem.getWidth() + rect.width() - centerRect.width()) / 2;
                                codeRight = rightAlignLeft - width;
                            }
                        }

                        rect.set(codeRight - rect.width() ,rect.top , codeRight, rect.bottom);
                        adjustTapeItemPosition(codeItem, rect.left, tape);

                        // The image ends where the code begins. Fixed text is cut at the code, or
                        // gets zero width if it starts past it; auto-fit text with centre or right
                        // alignment is shifted so its end meets the code, and the image copies its
                        // span.
                        imageRect.right = codeItem.getPosition().left;

                        if (textPosition != -1) {
                            if (textItem.getWidth() > 0) {
                                if (!textItem.isAutoFitMode()) {
                                    if (textItem.getPosition().left < codeItem.getPosition().left) {
                                        textItem.getPosition().right = codeItem.getPosition().left;
                                    } else {
                                        textItem.setWidth(0);
                                    }
                                } else {
                                    float adjP = textItem.getPosition().right - codeItem.getPosition().left;
                                    if (tape.getAlign() == 1) {
                                        textItem.getPosition().left -= adjP;
                                        textItem.getPosition().right -= adjP;
                                        imageRect.left = textItem.getPosition().left;
                                        imageRect.right = textItem.getPosition().right;
                                    } else if (tape.getAlign() == 2) {
                                        textItem.getPosition().left -= adjP;
                                        textItem.getPosition().right -= adjP;
                                        imageRect.left = textItem.getPosition().left;
                                        imageRect.right = textItem.getPosition().right;
                                    }
                                }
                            }
                        }
                    } else {
                        // No right-aligned code: the image and fixed text end at the right image.
                        imageRect.right = r1.left;
                        if (textPosition != -1) {
                            TextItem textItem = (TextItem) tape.getTapeItemWithID(buID);
                            float textWidth = textItem.getWidth();
                            if (textWidth > 0) {
                                if (!textItem.isAutoFitMode()) {
                                    textItem.getPosition().right = r1.left;
                                } else {
                                    // Auto-fit text without a code is centred on the centre
                                    // rectangle with its overflow split evenly, or, for right
                                    // alignment, shifted to end at the right image. With a left or
                                    // default code, centre alignment spreads code and text around
                                    // the centre, and right alignment shifts both so the text ends
                                    // at the right image. The image then copies the text's span.
                                    CodeItem codeItem = (CodeItem) tape.getTapeItemWithID(baID);
                                    if (codeItem == null) {
                                        if (tape.getAlign() == 1) {
                                            float adjP = textWidth - centerRect.width();

                                            textItem.getPosition().left = centerRect.left - (adjP / 2);
                                            textItem.getPosition().right = centerRect.right + (adjP / 2);
                                        } else if (tape.getAlign() == 2) {
                                            float adjP = textItem.getPosition().right - r1.left;
                                            textItem.getPosition().left -= adjP;
                                            textItem.getPosition().right -= adjP;
                                        }
                                    } else if (barcodePosition == 1 || barcodePosition == 0) {
                                        if (tape.getAlign() == 1) {
                                            float adjP = codeItem.getWidth() + textWidth - centerRect.width();

                                            textItem.getPosition().right = centerRect.right + (adjP / 2);
                                            textItem.getPosition().left = textItem.getPosition().right - textWidth;

                                            codeItem.getPosition().left = centerRect.left  - (adjP / 2);
                                            codeItem.getPosition().right = textItem.getPosition().left;
                                        } else if (tape.getAlign() == 2) {
                                            float adjP = textItem.getPosition().right - r1.left;
                                            codeItem.getPosition().left -= adjP;
                                            codeItem.getPosition().right -= adjP;

                                            textItem.getPosition().left -= adjP;
                                            textItem.getPosition().right -= adjP;
                                        }
                                    }
                                    imageRect.left = textItem.getPosition().left;
                                    imageRect.right = textItem.getPosition().right;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    private static float adjustTapeItemPosition(TapeItem item, float left, Tape tape) {

        // Sets only the horizontal extent, keeping the item's vertical position, and returns the
        // width so callers can advance left. Pass the tape only for code items: the code rectangle
        // and contents position are then recorded as well.
        RectF r1 = item.getPosition();
        float width = item.getWidth();
        r1.left = left;
        r1.right = left + width;
        item.setPosition(r1);

        if (item instanceof CodeItem && tape != null) {
            tape.setmCodeRect(r1);
            ((CodeItem)item).setContentsPosition(r1);
        }

        return width;
    }

	public static float getTapeMarginSize(TextUtil util, Tape tape, int layoutType) {
		// Margin along the tape for layoutType, with no minimum.
		return getTapeMarginSize(util, tape, layoutType, 0.0f);
	}

	private static float getTapeMarginSize(TextUtil util, Tape tape, int layoutType, float min) {
		return getTapeMarginSize(util, tape, layoutType, min, null);
	}

	public static float getTapeMarginSize(TextUtil util, Tape tape, int layoutType, float min, Float height) {
		float ret = 0;

		// Print-like surfaces: 1 mm for margin setting 0, and 10 mm for any other setting,
		// including 2.
		if (layoutType == LAYOUT_TYPE_PREVIEW || layoutType == LAYOUT_TYPE_HANDWRITE || layoutType == LAYOUT_TYPE_PRINT) {
			if(tape.getTapeMarginSetting() == 0){
				ret = util.mmTopxForFloat(1);
			}else{
				ret = util.mmTopxForFloat(10);
			}

		} else if (layoutType == LAYOUT_TYPE_LAYOUT) {
			// LAYOUT: setting 2 gives no margin; the others scale 1 or 10 mm by height over the
			// tape width in pixels. height must be non-null here, as it is unboxed.
			if(tape.getTapeMarginSetting() != 2){
				if(tape.getTapeMarginSetting() == 0){
					ret = util.mmTopxForFloat(1)*height / util.mmTopxForFloat(tape.getTapeWidthMM());
				}else{
					ret = util.mmTopxForFloat(10)*height / util.mmTopxForFloat(tape.getTapeWidthMM());
				}
			}
		} else if (layoutType == LAYOUT_TYPE_TAPEVIEW || layoutType == LAYOUT_TYPE_HISTORY) {
			// Tape view and history scale the margin by view width over tape width, and raise it
			// to at least min.
			int WidthType = tape.getTapeWidthMM();
			if(tape.getTapeMarginSetting() == 0){
				ret = util.mmTopxForFloat(1)*TapeDrawer.getTapeViewWidthMM(layoutType) / WidthType;
			}else{
				ret = util.mmTopxForFloat(10)*TapeDrawer.getTapeViewWidthMM(layoutType) / WidthType;
			}

			if(ret < min){
				ret = min;
			}
		} else {
			// Other surfaces draw the tape at 18 mm, so the margin is 18/W or 180/W mm, that is 1
			// or 10 mm scaled from a W mm tape: a 12 mm tape gives 1.5 or 15 mm.
			int WidthType = tape.getTapeWidthMM();
			if(tape.getTapeMarginSetting() == 0){
				ret = util.mmTopxForFloat(18.0f/WidthType);
			}else{
				ret = util.mmTopxForFloat(180.0f/WidthType);
			}
		}
		return ret;
	}

	public static float getOutAreaMargin(float tapeWidth) {
		// Multiplying and then dividing by 10 leaves the value unchanged apart from float
		// rounding, so the result is tapeWidth / 27 + 0.5, with a minimum of 2: 128 px gives about
		// 5.24, and 40 px gives 1.98, which is raised to 2.
		float tmpVal = (float)(tapeWidth / 27.0f);
		tmpVal = tmpVal + 0.5f;
		tmpVal = tmpVal * 10.0f;
		float ret = tmpVal / 10.0f;
		if (ret < 2.0f) ret = 2.0f;
		return ret;
	}

	public static boolean shallContractItemSize(Tape tape){

		// Contracting means items are fitted inside the out-area margin instead of filling the
		// tape width. The result is false only for a non-PREVIEW tape whose top frame has no left
		// image; a null tape, a PREVIEW tape or a missing top frame all give true.
		if (tape == null) {
			LogUtils.d("shallContractItemSize -> Tape is null.");
			return true;
		}

		final boolean isNotPreview = tape.getLayoutType() != TapeUtil.LAYOUT_TYPE_PREVIEW;

		if (!isNotPreview) {
			return true;
		}

		final TopFrameItem topFrameItem = tape.getTopFrameItem();

		if (topFrameItem == null) {
			LogUtils.d("shallContractItemSize -> TopFrameItem is null.");
			return true;
		}

		return topFrameItem.getLeftImage() != null;

	}

	public static int mmToTapeWidthDef(int tapeWidth){
		int width = -1;
		// A 16 mm width is looked up as 18 mm.
		if(tapeWidth==16){
			tapeWidth = 18;
		}
		// Each mapping entry holds the width code at index 0 and the width in mm at index 1. The
		// first match wins, and -1 is returned when nothing matches.
		for (int[] mapping : Constants.TAPE_WIDTH_MAPPING){
			if(tapeWidth == mapping[1]){
				width = mapping[0];
				break;
			}
		}
		return width;
	}
}
