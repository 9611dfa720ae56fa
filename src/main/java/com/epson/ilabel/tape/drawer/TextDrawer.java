/*
 * Lays out and draws the text of a tape item. getMaxTextWidth works out how wide a text item must
 * be on a given tape, and updateCanvas draws it onto a Canvas with its border and selection frame.
 * Both paths cap the text, trim it to the tape's line limit with cutDisplayLine, take a size from
 * TextUtil.getFontSize, apply a typeface with setTypeface, and measure the widest line plus a
 * metrics-based margin with getTextWidth. In auto-fit mode the size is then searched in small
 * steps until the widest line fits. getMaxTextWidth stores the trimmed text with setDisplayText,
 * and drawString draws that stored text, so calling the width pass first keeps the drawn text in
 * step with the current text.
 */
package com.epson.ilabel.tape.drawer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.epson.ilabel.AppData;
import com.epson.ilabel.Utility;
import com.epson.ilabel.font.FontManager;
import com.epson.ilabel.tape.ImageItem;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeItem;
import com.epson.ilabel.tape.TextItem;
import com.epson.ilabel.tape.TopFrameItem;
import com.epson.ilabel.tape.util.TapeUtil;
import com.epson.ilabel.tapeview.util.TextUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the class for text layout.
 */
public class TextDrawer {

	/**
	 * Sets the minimum auto-fit text size in the on-screen separated branch: 225 * density / tape
	 * width in mm, e.g. density 2 on a 12 mm tape gives 37.5.
	 */
	private static final float AUTOFIT_ADJUST_PARM = 225;
	/**
	 * Off-screen, the check width in getMaxTextWidth is multiplied by this divided by the tape
	 * width in mm, e.g. 1.1365 / 12 ≈ 0.0947.
	 */
	private static final float AUTOFIT_ADJUST_WIDTH_PARAM = 1.1365f;

    /**
     * Skew applied by setTypefaceParam when italic is requested but the created typeface has no
     * real italic style.
     */
    private static final float TEXTSKEWX = -0.2f;

    /**
     * Character caps that getMaxTextWidth applies before layout: 1000 for the single layout and
     * 200 for the separated layout. Longer text is cut with substring, not rejected.
     */
    public static final int TEXT_MAXLENGTH_SINGLE = 1000;
    public static final int TEXT_MAXLENGTH_SEPARATED = 200;

    /**
     * return max width of the canvas on tapeview
     * @param act Activity
     * @param tape tape info
     * @param tapeViewType TapeViewType
     * @param textItem item
     * @return float value of the max text width
     */
    public static float getMaxTextWidth(Activity act, Tape tape, int tapeViewType, TextItem textItem) {
    	// The Activity's Application must be an AppData, or this cast throws ClassCastException.
    	AppData appdata = (AppData)act.getApplication();
    	DisplayMetrics met = act.getResources().getDisplayMetrics();
    	return getMaxTextWidth(met, tape, tapeViewType, textItem, appdata);
    }

    /**
     * return max width of the canvas on tapeview
     * @param met DisplayMetrics
     * @param tape tape info
     * @param tapeViewType TapeViewType
     * @param textItem item
     * @return float value of the max text width
     */
    public static float getMaxTextWidth(DisplayMetrics met, Tape tape, int tapeViewType, TextItem textItem, AppData appdata) {
    	// Builds a new TextUtil from the display metrics on every call. It does the mm-to-pixel
    	// conversion and font sizing for the overloads below.
    	TextUtil textUtil = new TextUtil(met);
    	return getMaxTextWidth(textUtil, tape, tapeViewType, textItem, appdata);
    }

    /**
     * Derives the height available for text from the tape's own units, then delegates. Layout type
     * 1 counts as separated and any other value as single.
     */
    public static float getMaxTextWidth(TextUtil textUtil, Tape tape, int tapeViewType, TextItem textItem, AppData appdata) {
		// text height available on the tape
    	float maxTextHeight = 0;
    	// Example: tape width 100, H margin 5 and out-area margin 3 give 100 - 10 - 6 = 84 when
    	// items are contracted, otherwise 100 - 10 = 90.
    	if (TapeUtil.shallContractItemSize(tape)==true) {
    		// leave room for the out-area margin
    		maxTextHeight = tape.getTapeWidth() - tape.getTapeHMargin() *2 - tape.getOutAreaMargin()*2;
    	} else {
    		maxTextHeight = tape.getTapeWidth() - tape.getTapeHMargin() *2;
    	}
        // check on the Single/Multi-Line.
        boolean isSeparated = false;
        if (tape.getLayoutType() == 1) {
        	isSeparated = true;
        }
        return getMaxTextWidth(textUtil, tape, tapeViewType, textItem, maxTextHeight, isSeparated, appdata);
    }


    /**
     * return max width of the canvas on tapeview
     * @param textUtil TextUtil
     * @param tape tape info
     * @param tapeViewType TapeViewType
     * @param textItem item
     * @param maxTextHeight max text height
     * @param isSeparated true if separated
     * @return float value of the max text width
     */
    public static float getMaxTextWidth(TextUtil textUtil, Tape tape, int tapeViewType, TextItem textItem, float maxTextHeight, boolean isSeparated, AppData appdata) {
    	// Returns the width the item's text needs along the tape, or 0 for null or empty text.
    	// Rotated text needs only one line height, auto-fit single text is weighed against the
    	// tape space left, and all other text takes its measured width.
    	int fontSizeType = tapeViewType;
    	// Converts between tape and view scale. A 12 mm tape on a view type 24 mm wide gives 0.5,
    	// and lengths in tape units are multiplied by this before being compared with view
    	// measurements.
    	float ratio = (float)tape.getTapeWidthMM() / TapeDrawer.getTapeViewWidthMM(tapeViewType);
    	// For view types 0 and 3 in the single layout, sizes come from font size type 1, and the
    	// passed maxTextHeight is replaced by the tape width converted to pixels minus the margins
    	// scaled by ratio. The result is converted back at the end of this method.
    	if ((tapeViewType == 0 || tapeViewType == 3) && tape.getLayoutType() == 0) {
			// on-screen single layout is measured with the printer font sizes
    		fontSizeType = 1;
    		if (TapeUtil.shallContractItemSize(tape)) {
    			maxTextHeight = textUtil.mmTopxForFloat(tape.getTapeWidthMM()) - 2 * (tape.getTapeHMargin() * ratio) - 2 * (tape.getOutAreaMargin() * ratio);
    		} else {
    			maxTextHeight = textUtil.mmTopxForFloat(tape.getTapeWidthMM()) - 2 * (tape.getTapeHMargin() * ratio);
    		}
        }

        // Null or empty text returns 0 and leaves the item's display text untouched.
        String disp_text = textItem.getText();
        float returnValue = 0;
		if (disp_text == null) {
			returnValue = 0;
		} else {
			if (disp_text.length() == 0)
				returnValue = 0;
			else {
				 // check max text length
				if(isSeparated == false && disp_text.length() > TEXT_MAXLENGTH_SINGLE) {
        			// text length is limited to 1000 characters.
					disp_text = disp_text.substring(0, TEXT_MAXLENGTH_SINGLE);
				} else if(isSeparated == true && disp_text.length() > TEXT_MAXLENGTH_SEPARATED) {
					// text length is limited to 200 characters for separated.
					disp_text = disp_text.substring(0, TEXT_MAXLENGTH_SEPARATED);
				}
				// cut the existing line
				disp_text = cutDisplayLine(tape, disp_text);
				// The capped, line-trimmed text is stored on the item. drawString later draws this
				// display text rather than getText.
				textItem.setDisplayText(disp_text);

				// Rotated items keep their own font size setting. Auto-fit items start from
				// DEFAULT_FONTSIZE. The line count from split("\n") leaves out trailing empty
				// lines.
				float fontSize = 0;
				if (textItem.getRotateDegree() == 90 || textItem.getRotateDegree() == 270){
					// if rotated , not adjust AutoFit
					fontSize = textUtil.getFontSize(maxTextHeight, textItem.getFontSize(), disp_text.split("\n").length, fontSizeType, tape.getTapeWidthMM(), textItem);
				}
				else {
					if (textItem.isAutoFitMode()) {
						fontSize = textUtil.getFontSize(maxTextHeight, DEFAULT_FONTSIZE, disp_text.split("\n").length, fontSizeType, tape.getTapeWidthMM(), textItem);
					}
					else {
						fontSize = textUtil.getFontSize(maxTextHeight, textItem.getFontSize(), disp_text.split("\n").length, fontSizeType, tape.getTapeWidthMM(), textItem);
					}
				}
				// A throw-away paint for measuring. Its anti-alias setting matches drawString so
				// that measured and drawn widths agree.
				Paint tempPaint = new Paint();
				if(appdata.isFontMode()) {
					// font mode
					tempPaint.setAntiAlias(false);
				} else {
					// style mode
					tempPaint.setAntiAlias(true);
				}
				tempPaint.setTextSize(fontSize);
				// The margin is taken before the typeface is set, so it uses the default
				// typeface's metrics at this size.
				float textMargin = getTextMargin(tempPaint);
				Typeface typeface = null;
				// In style mode this also turns on fake bold or skew, which changes what
				// measureText returns for maxText below.
				typeface = setTypeface(tempPaint, textItem, appdata);
                String maxText = getMaxLengthText(tempPaint, disp_text);

        		// Do layout as it is when rotated
				if (textItem.getRotateDegree() == 90 || textItem.getRotateDegree() == 270){
					 // Rotated text lies across the tape, so the length it takes along the tape is
					 // one line height plus a margin on each side.
					 returnValue = fontSize + textMargin * 2;
				}
				else {
					// Auto-fit in the single layout: compares the natural width with the tape
					// length left after the image, barcode, side margins and top frame.
					if (textItem.isAutoFitMode() && tape.getLayoutType() == 0) {
						float tapeLength = tape.getTapeLength();
						float tapeWMargin = tape.getTapeWMargin();
						// Both items are dereferenced without a null check, so this branch needs
						// the tape to contain items CTID-2 and CTID-3.
						TapeItem imageItem = tape.getTapeItemWithID("CTID-2");
						TapeItem barCodeItem = tape.getTapeItemWithID("CTID-3");
						float imageWidth = imageItem.getWidth();
						// The image width counts only for align values other than 0, 3 and 4, and
						// the barcode width only for align values other than 0.
						if(imageItem.getAlign() == 0 || imageItem.getAlign() == 3 || imageItem.getAlign() == 4) {
							imageWidth = 0;
						}
						float barCodeWidth = barCodeItem.getWidth();
						if(barCodeItem.getAlign() == 0) {
							barCodeWidth = 0;
						}
						// With a top frame that has a center image, its margin is the left and
						// right rect widths minus 2, times density. It is then scaled by 180 /
						// printer resolution when a printer is set, or halved otherwise. Example:
						// 20 + 22 - 2 = 40, times density 2 is 80, at resolution 360 gives 40.
						float topframeMargin = 0;
						TopFrameItem topFrameItem = tape.getTopFrameItem();
						if (topFrameItem != null && topFrameItem.getCenterImage() != null) {
							RectF leftRect = topFrameItem.getLeftRect();
							RectF rightRect = topFrameItem.getRightRect();
							float frameWidth = leftRect.width() + rightRect.width() - 2;
							frameWidth *= textUtil.getDensity();
							if (appdata.getPrinter() != null) {
								 frameWidth *= 180.0f / Utility.getPrinterResolution();
							} else {
								frameWidth /= 2;
							}
							topframeMargin = frameWidth;
						}

						// On-screen view types work at view scale, so every tape-unit length is
						// scaled by ratio before the subtraction.
						if(tapeViewType == 0 || tapeViewType == 3) {
							// scale to the on-screen tape
							tapeLength *= ratio;
							tapeWMargin *= ratio;
							imageWidth *= ratio;
							barCodeWidth *= ratio;
						}
						// The space left for text. It can go negative when the other items and
						// margins exceed the tape length.
						tapeLength = tapeLength - (imageWidth + barCodeWidth + tapeWMargin * 2 + topframeMargin);
						// On a 4 mm tape the size drops to two thirds, e.g. 30 becomes 20.
						if(tape.getTapeWidthMM() == 4) {
			    			fontSize = fontSize * 2 / 3;
						}
						// The natural width: the widest line measured with tempPaint at its
						// current text size, plus two margins.
						float returnValue1 = getTextWidth(maxText, textMargin, fontSize, typeface, textItem.getIsBackgroundReverse(), tempPaint, appdata);

						// A reference text size taken from the tape width: 31.3 per mm on a 4 mm
						// tape and 36 per mm otherwise, e.g. 12 mm gives 432. Off-screen with a
						// printer it is scaled by resolution / 360, so a resolution of 180 halves
						// it to 216.
						float checkSize = 0;
						float tapeWidthMM = tape.getTapeWidthMM();
			            if(tape.getTapeWidthMM() == 4) {
			                checkSize = tapeWidthMM * 31.3f;
			            } else {
			                checkSize = tapeWidthMM * 36;
			            }
			            float tapeWidthParam;
			            if (tapeViewType != 0 && tapeViewType != 3) {
			            	if (appdata.getPrinter() != null) {
			            		checkSize = Utility.getPrinterResolution() * checkSize / 360;
			            	}
			            	// On-screen the scale is density / 2 / width in mm, e.g. density 3 on
			            	// a 12 mm tape gives 0.125.
			            	tapeWidthParam = AUTOFIT_ADJUST_WIDTH_PARAM / tapeWidthMM;
			            } else {
			            	tapeWidthParam = textUtil.getDensity() / 2 / tapeWidthMM;
			            }
						Paint checkPaint = new Paint();
						if(appdata.isFontMode()) {
							// font mode
							checkPaint.setAntiAlias(false);
						} else {
							// style mode
							checkPaint.setAntiAlias(true);
						}
						checkPaint.setTextSize(checkSize);
						// The widest line measured at checkSize, then scaled by tapeWidthParam.
						// This gives a second width candidate for text that does not fit.
						float returnValue2 = getTextWidth(maxText, textMargin, fontSize, typeface, textItem.getIsBackgroundReverse(),checkPaint, appdata);
						returnValue2 *= tapeWidthParam;
						// When space remains and the natural width fits, the natural width wins.
						// Otherwise the check width is used if it also exceeds the space, and the
						// space itself if not. Example: space 500, natural 600, check 450 gives
						// 500.
						if(tapeLength < 0) {
							if(returnValue2 > tapeLength) {
								returnValue = returnValue2;
							} else {
								returnValue = returnValue1;
							}
						} else {
							if(returnValue1 > tapeLength) {
								if(returnValue2 > tapeLength) {
									returnValue = returnValue2;
								} else {
									returnValue = tapeLength;
								}
							} else {
								returnValue = returnValue1;
							}
						}
					} else {
						// Without auto-fit, or in the separated layout, the natural width is
						// returned as measured.
						returnValue = getTextWidth(maxText, textMargin, fontSize, typeface, textItem.getIsBackgroundReverse(), tempPaint, appdata);
					}
				}
				// Inverse of ratio: converts the view-scale width back to tape scale. A ratio of
				// 0.5 doubles the value.
				if ((tapeViewType == 0 || tapeViewType == 3)
						&& tape.getLayoutType() == 0) {
					returnValue = TapeDrawer.getTapeViewWidthMM(tapeViewType) * returnValue / tape.getTapeWidthMM();
				}
			}
		}
        return returnValue;
    }

    /**
     * return the max-length line of passed string
     * @param paint Paint
     * @param text string
     * @return the max-length line of passed string
     */
    public static String getMaxLengthText(Paint paint, String text){
        // Returns the line with the greatest measured width, keeping the first line on ties. It
        // returns "" when every line measures 0. The split drops trailing empty lines.
        String[] lines = text.split("\n");
        float totalWidth = 0;
        float maxWidth = 0;
        String maxText = "";
        for(String line : lines)
        {
            totalWidth = totalWidth + paint.measureText(line) ;
            if(totalWidth > maxWidth) {
            	maxWidth = totalWidth;
            	maxText = line;
            }
            totalWidth = 0;
        }
        return maxText;
    }

    /**
     * return the max text length of passed string
     * @param paint Paint
     * @param text string
     * @return the max text length of passed string
     */
    public static float getMaxTextLength(Paint paint, String text){
        // Same scan as getMaxLengthText, but returns the greatest width itself. Each line is
        // measured on its own.
        String[] lines = text.split("\n");
        float totalWidth = 0;
        float maxWidth = 0;
        for(String line : lines)
        {
            totalWidth = paint.measureText(line) ;
            if(totalWidth > maxWidth)
                maxWidth = totalWidth;
            totalWidth = 0;
        }
        return maxWidth;
    }


    /**
     * return the text width of passed string
     * @param text text
     * @param textMargin text margin
     * @param fontSize font size
     * @param typeFace typeFace
     * @param isBackgroundReverse if background color line
     * @param paint Paint
     *
     * @return the text width of passed string
     */
    public static float getTextWidth(String text, float textMargin, float fontSize, Typeface typeFace, boolean isBackgroundReverse, Paint paint, AppData appdata){
        // The result is two margins plus the widest line, measured with the paint's current text
        // size. The fontSize and isBackgroundReverse arguments do not enter the result.
        float width = 0;
        width = textMargin *2;

        // Side effect: changes anti-aliasing and, in font mode, the typeface of the caller's
        // paint, so later drawing with that paint uses these settings.
        paint.setAntiAlias(!appdata.isFontMode());
        if(appdata.isFontMode()) {
        	paint.setTypeface(typeFace);
        }
        width += getMaxTextLength(paint, text);

        return width;
    }

    /**
     * return the text margin of passed string
     * @param paint Paint
     */
    public static float getTextMargin(Paint paint){
    	// Margin = |bottom| + 15% of |top| from the paint's font metrics. Example: top -40 and
    	// bottom 10 give 10 + 6 = 16.
    	Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float height = fontMetrics.descent - fontMetrics.ascent;
        float topmargin = height * 15 / 100;

        return Math.abs(fontMetrics.bottom) + Math.abs(fontMetrics.top) * 15 / 100;
    }

    /**
     * Font mode: font number 0 is the system sans serif with bold and italic style bits. Any other
     * number n picks entry n - 1 of AppData's font map in insertion order and loads its key as a
     * font file path, without bold or italic. Style mode builds the family from the font number,
     * then lets setTypefaceParam fake any style the face lacks. getFonts must return a
     * LinkedHashMap, and a number past the map's size throws IndexOutOfBoundsException.
     */
    private static Typeface setTypeface(Paint paint, TextItem textItem, AppData appdata){

		// PaintFlag
		Typeface typeface = null;
		if(appdata.isFontMode()) {
			// --- font mode
			int fontNo = textItem.getFont();
			if(fontNo == 0) {
				// Std Sans Serif
				typeface = Typeface.SANS_SERIF;
				int checkStyle = 0;
				if(textItem.getIsBold()) {
					checkStyle |= Typeface.BOLD;
				}
				if(textItem.getIsItalic()) {
					checkStyle |= Typeface.ITALIC;
				}
				typeface = Typeface.create(typeface, checkStyle);
			} else {
				// unstd font  (fontNo >= 1)
				int pos = fontNo - 1;
				LinkedHashMap<String, String> fontmap = (LinkedHashMap<String, String>) appdata.getFonts();
		        List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(fontmap.entrySet());
		        String pathname = list.get(pos).getKey();
		        typeface = FontManager.createTypefaceFromFile(pathname);
			}
			paint.setTypeface(typeface);
		} else {
			// --- style mode
			int checkStyle = getTypefaceParam(textItem);
			typeface = Typeface.create(Utility.getTypeFaceFromFontNo(textItem.getFont()), checkStyle);
			setTypefaceParam(paint, typeface, checkStyle);
		}
		return typeface;
	}

	/**
	 * Maps the item's bold and italic flags to one Typeface style constant, with NORMAL when
	 * neither is set.
	 */
	public static int getTypefaceParam(TextItem textItem) {
		int checkStyle = Typeface.NORMAL;
		if(textItem.getIsBold() && textItem.getIsItalic()) {
			checkStyle = Typeface.BOLD_ITALIC;
		} else if(textItem.getIsBold()) {
			checkStyle = Typeface.BOLD;
		} else if(textItem.getIsItalic()) {
			checkStyle = Typeface.ITALIC;
		}
		return checkStyle;
	}


	/**
	 * Typeface.create may return a face without the requested style. Missing bold is emulated with
	 * fake bold and missing italic with TEXTSKEWX skew. These flags are only ever set here, never
	 * cleared, and every caller in this class passes a newly created Paint.
	 */
	public static void setTypefaceParam(Paint paint, Typeface typeface, int checkStyle) {

		paint.setTypeface(typeface);

		if(checkStyle == Typeface.BOLD_ITALIC) {
			if(typeface.isBold() && typeface.isItalic()){
				// no processing
			} else if(typeface.isBold()) {
				paint.setTextSkewX(TEXTSKEWX);
			} else if(typeface.isItalic()) {
				paint.setFakeBoldText(true);
			} else {
				paint.setFakeBoldText(true);
				paint.setTextSkewX(TEXTSKEWX);
			}
		} else if(checkStyle == Typeface.BOLD) {
			if(typeface.isBold()) {

			} else {
				paint.setFakeBoldText(true);
			}
		} else if(checkStyle == Typeface.ITALIC) {
			if(typeface.isItalic()){

			} else {
				paint.setTextSkewX(TEXTSKEWX);
			}
		}
	}
	/**
	 * The starting size passed to TextUtil.getFontSize for auto-fit items, before the width search
	 * adjusts it.
	 */
	private static final int DEFAULT_FONTSIZE = 3;

    /**
     * Draws one text item. The outer save/restore undoes the separated-layout clip. In the
     * separated layout the border is drawn first and only then is the canvas clipped to the frame,
     * so the border itself is not cut. The selection border is drawn only for type 0 on the
     * selected item.
     */
    public static void updateCanvas(Canvas canvas, Tape tape, TextItem textItem, TextUtil textUtil, boolean isSeparated, int type, AppData appdata) {

		Paint paint = new Paint();
    	paint.setStyle(Paint.Style.STROKE);
		canvas.save();

    	// --- separated
		if(isSeparated == true) {
	    	// A temporary TapeItem carries the text item's border type, line style, thickness and
	    	// frame position into drawBorderLine.
	    	TapeItem item = new TapeItem();
	    	item.setBorderType(textItem.getBorderType());
	    	item.setLineStyle(textItem.getLineStyle());
	    	item.setLineThickness(textItem.getLineThickness());
	    	RectF texItemRect = textItem.getFramePosition();
	    	item.setPosition(texItemRect);

	    	TapeDrawer.drawBorderLine(canvas, tape,item);

			canvas.clipRect(texItemRect);
		}

		// --- text
		drawString(canvas, tape, isSeparated, textItem, textUtil, type, appdata);

		// --- selected
		if(textItem.getItemID().equals(tape.getSelectedItemID()) == true) {
			if(type == 0) {
				TapeDrawer.drawSelectedItemBorder(canvas, textItem.getPosition(), tape.getIsLongPressing(), tape);
			}
		}
		canvas.restore();
    }

	/**
	 * Draws the background and text of one item in one of two branches. The first covers types
	 * other than 0 and 3 or any layout other than single. The second is the on-screen single
	 * layout, which sizes with font size type 1 and scales by canvas density.
	 */
	private static void drawString(Canvas canvas, Tape tape, boolean isSeparated, TextItem textItem, TextUtil textUtil, int type, AppData appdata) {

        String disp_text = textItem.getText();

		// --- adjust max-line
    	if(cutDisplayLine(tape, disp_text).length() ==0) {
        	// text is empty
			if(textItem.getIsBackgroundReverse()) {
				// reversed: black background
				Paint paintReverse = new Paint();
				paintReverse.setColor(Color.BLACK);
				paintReverse.setStyle(Paint.Style.FILL_AND_STROKE);
				// The black box extends half the out-area margin past the item on every side, e.g.
				// a margin of 8 adds 4 per side.
				float margin = tape.getOutAreaMargin() / 2;
				RectF dispRect = textItem.getPosition();
				RectF rect = new RectF(dispRect.left - margin, dispRect.top - margin, dispRect.right + margin, dispRect.bottom + margin);
				canvas.drawRect(rect, paintReverse);
			}
        } else {
		// From here on the stored display text is drawn, not the raw text checked above.
		disp_text = textItem.getDisplayText();

		//--- start drawing string

		// PaintFlag
		Paint paint = new Paint();
		if(textItem.getIsBackgroundReverse()) {
			// reversed: black background, white text
			Paint paintReverse = new Paint();
			paintReverse.setColor(Color.BLACK);
			paintReverse.setStyle(Paint.Style.FILL_AND_STROKE);
			float margin = tape.getOutAreaMargin() / 2;
			RectF dispRect = textItem.getPosition();
			RectF rect = new RectF(dispRect.left - margin, dispRect.top - margin, dispRect.right + margin, dispRect.bottom + margin);
			canvas.drawRect(rect, paintReverse);
			paint.setColor(Color.WHITE);
		} else {
			// Normal color
			if(tape.getLayoutType() == 0) {
				// In the single layout the text is gray when AppData reports the single-layout
				// tape as empty, and black otherwise.
				if(appdata.isSingleLayoutTapeEmpty()) {
					// Single layout
					paint = new Paint();
					paint.setColor(Color.GRAY);				// Gray for empty single layout
				} else {
					paint = new Paint();
					paint.setColor(Color.BLACK);
				}
			} else {
			paint.setColor(Color.BLACK);
		}
		}

		if(appdata.isFontMode()) {
			// font mode
			paint.setAntiAlias(false);
		} else {
			// style mode
			paint.setAntiAlias(true);
		}

		// Align values 0, 1 and 2 map to left, center and right. Any other value falls back to
		// left.
		paint.setTextAlign(getAlign(textItem.getAlign()));


		if (((type != 0) && (type != 3))
				|| tape.getLayoutType() != 0) {
			//--- Thumbnail, printer or separated layout
			float fontSize = 0;
			// The size is derived from the item's own height, with the draw type passed as the
			// font size type.
			if (textItem.getRotateDegree() == 90 || textItem.getRotateDegree() == 270) {
				// if rotated , not adjust AutoFit
				fontSize = textUtil.getFontSize(textItem.getHeight(), textItem.getFontSize(), disp_text.split("\n").length, type, tape.getTapeWidthMM(), textItem);
			} else {
				if (textItem.isAutoFitMode()) {
					fontSize = textUtil.getFontSize(textItem.getHeight(), DEFAULT_FONTSIZE, disp_text.split("\n").length, type, tape.getTapeWidthMM(), textItem);
				}
				else {
					fontSize = textUtil.getFontSize(textItem.getHeight(), textItem.getFontSize(), disp_text.split("\n").length, type, tape.getTapeWidthMM(), textItem);
				}
			}

			// Only in the separated layout, and only when canvas density / display resolution is
			// below 1, the size shrinks by that factor, e.g. 320 / 480 ≈ 0.667.
			if (tape.getLayoutType() == 1) {
				float widthadjustparm = canvas.getDensity() / Utility.getDisplayResolution();
				if (widthadjustparm < 1.0) {
					fontSize *= widthadjustparm;
				}
			}
			paint.setTextSize(fontSize);

			Typeface typeface = null;
			typeface = setTypeface(paint, textItem, appdata);
			float textMargin = getTextMargin(paint);

			// The width at the starting size decides between growing and shrinking. The same value
			// is later passed to drawText.
			float dispTextWidth = getTextWidth(disp_text, textMargin, fontSize, typeface, textItem.getIsBackgroundReverse(),paint, appdata);

			// --- check adjust font size for width
			if ((textItem.getRotateDegree() !=  90) && (textItem.getRotateDegree() !=  270) && (textItem.isAutoFitMode())) {
				// Both searches treat the item height as a cap on the size because the item is in
				// auto-fit mode. A result of 0 or below is ignored.
				if (textItem.getWidth() >= dispTextWidth) {
					// adjust font-size up
					fontSize = adjustFontSize_for_width_big(disp_text, fontSize, textItem.getWidth(), textItem, textUtil, appdata);
				} else {
					// adjust font-size dwn
					fontSize = adjustFontSize_for_width(disp_text, fontSize, textItem.getWidth(), textItem, textUtil, appdata);
				}

				// The searched size is scaled by the item's auto font rate and held at a floor.
				// Single layout: 36 * resolution / 360, e.g. 18 at 180, and 0.8333 of that (15) on
				// a 4 mm tape. Separated, off-screen: 16 * resolution / 180. Separated, on-screen:
				// AUTOFIT_ADJUST_PARM based.
				if(fontSize > 0) {
					float printResolution = Utility.getPrinterResolution();
					float scaledFontSize;
					if (tape.getLayoutType() == 0) {
						scaledFontSize = fontSize * textItem.getAutoFontRate();
						float minSize = 36.0f * Utility.getPrinterResolution() / 360.0f;
						if (tape.getTapeWidthMM() == 4) {
							minSize *= 0.8333333f;
						}
						if (scaledFontSize < minSize) {
							scaledFontSize = minSize;
							dispTextWidth = getTextWidth(disp_text, textMargin, scaledFontSize, typeface, textItem.getIsBackgroundReverse(), paint, appdata);
						}
					} else {
						float minSize;
						if (type != 0 && type != 3) {
							minSize = 16.0f * printResolution / 180.0f;
							scaledFontSize = fontSize * textItem.getAutoFontRate();
						} else {
							minSize = AUTOFIT_ADJUST_PARM * textUtil.getDensity() / tape.getTapeWidthMM();
							scaledFontSize = fontSize * textItem.getAutoFontRate();
						}
						if (scaledFontSize < minSize) {
							scaledFontSize = minSize;
						}
					}
					// The paint gets the scaled size, but fontSize keeps the search result, and
					// the rotation offsets below use that unscaled value.
					paint.setTextSize(scaledFontSize);
					// --- Refresh for textMargin on fontSize changing
					textMargin = getTextMargin(paint);
				}
			}

			// Non-auto-fit, unrotated text on type 0 is resized to the item's real text length at
			// view scale: times 160 * density / printer resolution, then times 16 / tape width in
			// mm. Example: 360, density 2, resolution 360 gives 320, which on 12 mm becomes
			// ≈426.7. A change is made only past a 1-pixel difference.
			RectF dispRect = textItem.getPosition();
			if ((textItem.isAutoFitMode() == false) && (textItem.getRotateDegree() !=  90) && (textItem.getRotateDegree() !=  270) && type == 0) {

				//------Disp the real text size
				float tapeWidth = textItem.realTextLength;
				float tapeDispWidth = Utility.getPrinterResolution();
				float tapeDispRatio = 160 * textUtil.getDensity() / tapeDispWidth;
				tapeWidth = tapeWidth * tapeDispRatio;
				tapeWidth = tapeWidth * 16 / tape.getTapeWidthMM();
				if(dispTextWidth - tapeWidth > 1){
					// adjust font-size dwn
					fontSize = adjustFontSize_for_width(disp_text, fontSize, tapeWidth, textItem, textUtil, appdata);
					if(fontSize > 0) {
						paint.setTextSize(fontSize);
						textMargin = getTextMargin(paint);
					}
				} else if(tapeWidth - dispTextWidth > 1) {
					// adjust font-size up
					fontSize = adjustFontSize_for_width_big(disp_text, fontSize, tapeWidth, textItem, textUtil, appdata);
					if(fontSize > 0) {
						paint.setTextSize(fontSize);
						textMargin = getTextMargin(paint);
					}
				}
			}

			// A nested save keeps the clip and any rotation limited to this one draw.
			canvas.save();
			Region.Op op = Region.Op.INTERSECT;
			RectF drawRect = new RectF(textItem.getPosition().left, textItem.getPosition().top, textItem.getPosition().right, textItem.getPosition().bottom);
			RectF clipRect = new RectF(drawRect.left, drawRect.top, drawRect.right, drawRect.bottom);
			canvas.clipRect(clipRect, op);

			// Rotation pivots on the text block's center. x depends on alignment (left edge + half
			// width, middle, right edge − half width) and y is the item's vertical middle. For 90
			// and 270 the canvas then shifts by half the difference between text width and size.
			// Example: width 100 and size 40 give 30 for 90 and −30 for 270; left alignment shifts
			// by that and right alignment by its negative.
			if ((textItem.getRotateDegree() ==  90) || (textItem.getRotateDegree() ==  180) || (textItem.getRotateDegree() ==  270)){
				// --- draw string with rotate
					int alignMode = textItem.getAlignment();
					float textWidth = getTextWidth(disp_text, textMargin, fontSize, typeface, textItem.getIsBackgroundReverse(),paint, appdata);
					float x = 0;
					switch(alignMode) {
					case 0:
							x =  dispRect.left + textWidth / 2;
						break;
					case 1:
							x = (dispRect.left + dispRect.right) / 2;
						break;
					case 2:
							x =  dispRect.right - textWidth / 2;
						break;
					default:
						break;
					}
					float y = (dispRect.top + dispRect.bottom) / 2;

					canvas.rotate(textItem.getRotateDegree(), x, y);

					float yPos = 0.0f;
					switch(textItem.getRotateDegree())
					{
						case 90:
								yPos = (textWidth - fontSize)/2;
							break;
						case 270:
								yPos = (fontSize - textWidth)/2;
							break;
						default:
							break;
					}
					switch(alignMode) {
					case 0:
							canvas.translate(0, yPos);
						break;
					case 2:
							canvas.translate(0, -yPos);
						break;
					default:
						break;
					}

			}

			// The margin serves as left and right padding, and the item's top, width and height
			// bound the lines.
			drawText(canvas, paint, disp_text,  textMargin, dispRect.top, textMargin, 0 ,
					dispRect.left, textItem.getWidth(), dispTextWidth, textItem.getHeight(),tape.getTapeLength(), tape.getTapeLengthMM());
			canvas.restore();


		//--- on-screen single layout
		} else {

			// The size comes from font size type 1 whatever the draw type, and is then always
			// scaled by canvas density / display resolution, whether that grows or shrinks it.
			float fontSize = 0;
			if (textItem.getRotateDegree() == 90 || textItem.getRotateDegree() == 270) {
				// if rotated , not adjust AutoFit
				fontSize = textUtil.getFontSize(textItem.getHeight(), textItem.getFontSize(), disp_text.split("\n").length, 1, tape.getTapeWidthMM(), textItem);
			} else {
				if (textItem.isAutoFitMode()) {
					fontSize = textUtil.getFontSize(textItem.getHeight(), DEFAULT_FONTSIZE, disp_text.split("\n").length, 1, tape.getTapeWidthMM(), textItem);

				}
				else {
					fontSize = textUtil.getFontSize(textItem.getHeight(), textItem.getFontSize(), disp_text.split("\n").length, 1, tape.getTapeWidthMM(), textItem);
				}
			}

			float widthadjustparm = canvas.getDensity() / Utility.getDisplayResolution();
			fontSize = fontSize * widthadjustparm ;

			Typeface typeface = null;
			typeface = setTypeface(paint, textItem, appdata);

			float dispTextWidth = textItem.getWidth();

			// The CTID-2 item is cast to ImageItem. Re-fitting to the item width with
			// adjustFontSize happens only when that item is absent or its align is not 4, and only
			// for non-auto-fit, unrotated text.
			ImageItem imageItem = (ImageItem)tape.getTapeItemWithID("CTID-2");
			if ((imageItem == null) || (imageItem.getAlign() != 4)){
				if ((textItem.isAutoFitMode() == false) && (textItem.getRotateDegree() !=  90) && (textItem.getRotateDegree() !=  270)) {
					//--- re-adjust font-size
					fontSize = adjustFontSize(paint, typeface, fontSize, (int)dispTextWidth, disp_text, appdata);
				}
			}

			paint.setTextSize(fontSize);
			float textMargin = getTextMargin(paint);
			// Re-measured at the final size, because adjustFontSize may have changed it.
			dispTextWidth = getTextWidth(disp_text, textMargin, fontSize, typeface, textItem.getIsBackgroundReverse(),paint, appdata);

			// --- check adjust font size for width
			if ((textItem.isAutoFitMode()) && (textItem.getRotateDegree() !=  90) && (textItem.getRotateDegree() !=  270)) {
				if (textItem.getWidth() >= dispTextWidth) {
					// adjust font-size up
					fontSize = adjustFontSize_for_width_big(disp_text, fontSize, textItem.getWidth(), textItem, textUtil, appdata);

				} else {
					// adjust font-size dwn
					fontSize = adjustFontSize_for_width(disp_text, fontSize, textItem.getWidth(), textItem, textUtil, appdata);
				}

				// Floor for on-screen auto-fit: when tape width in mm times the scaled size is
				// below 480 (450 on 4 mm), the size becomes limit * density / width / 2. Example:
				// 12 mm and a size of 30 give 360 < 480, so at density 2 the size becomes 40.
				if(fontSize > 0) {

					float densityParam = textUtil.getDensity();
					float scaledFontSize = fontSize * textItem.getAutoFontRate();
					float maxSize = 480;
					if(tape.getTapeWidthMM() == 4) {
						maxSize = 450;
					}
					if(tape.getTapeWidthMM() * scaledFontSize < maxSize) {
						scaledFontSize = maxSize * densityParam / tape.getTapeWidthMM() / 2;
					}

					paint.setTextSize(scaledFontSize);
					// --- Refresh for textMargin on fontSize changing
					textMargin = getTextMargin(paint);
				}
			}

			// Same real-size conversion as the other branch, but the search runs on the widest
			// line of the display text only, measured with the current paint.
			if ((textItem.isAutoFitMode() == false) && (textItem.getRotateDegree() !=  90) && (textItem.getRotateDegree() !=  270)) {

				//------Disp the real text size
				float tapeWidth = textItem.realTextLength;
				float tapeDispWidth = Utility.getPrinterResolution();
				float tapeDispRatio = 160 * textUtil.getDensity() / tapeDispWidth;
				tapeWidth = tapeWidth * tapeDispRatio;
				tapeWidth = tapeWidth * 16 / tape.getTapeWidthMM();
				String src = textItem.getDisplayText();
				String maxText = getMaxLengthText(paint, src);
				if(dispTextWidth - tapeWidth > 1){
					// adjust font-size dwn
					fontSize = adjustFontSize_for_width(maxText, fontSize, tapeWidth, textItem, textUtil, appdata);
					if(fontSize > 0) {
						paint.setTextSize(fontSize);
						// --- Refresh for textMargin on fontSize changing
						textMargin = getTextMargin(paint);
					}

				} else if(tapeWidth - dispTextWidth > 1) {
					// adjust font-size up
					fontSize = adjustFontSize_for_width_big(maxText, fontSize, tapeWidth, textItem, textUtil, appdata);
					if(fontSize > 0) {
						paint.setTextSize(fontSize);
						// --- Refresh for textMargin on fontSize changing
						textMargin = getTextMargin(paint);
					}
				}


			}

			RectF dispRect = textItem.getPosition();
			if ((textItem.getRotateDegree() ==  90) || (textItem.getRotateDegree() ==  180) || (textItem.getRotateDegree() ==  270)){
				// --- draw string with rotate
					int alignMode = textItem.getAlignment();
					float textWidth = getTextWidth(disp_text, textMargin, fontSize, typeface, textItem.getIsBackgroundReverse(),paint, appdata);
					float x = 0;
					// When the tape is in auto mode the pivot is always the item's horizontal
					// middle and no edge shift is applied.
					if(tape.getIsTapeAuto()){
						x = (dispRect.left + dispRect.right) / 2;
					} else {
						switch(alignMode) {
						case 0:
								x =  dispRect.left + textWidth / 2;
							break;
						case 1:
								x = (dispRect.left + dispRect.right) / 2;
							break;
						case 2:
								x =  dispRect.right - textWidth / 2;
							break;
						default:
							break;
						}
					}
					float y = (dispRect.top + dispRect.bottom) / 2;

					canvas.rotate(textItem.getRotateDegree(), x, y);

					if(tape.getIsTapeAuto() == false) {
						float yPos = 0.0f;
						switch(textItem.getRotateDegree())
						{
							case 90:
									yPos = (textWidth - fontSize)/2;
								break;
							case 270:
									yPos = (fontSize - textWidth)/2;
								break;
							default:
								break;
						}
						switch(alignMode) {
						case 0:
								canvas.translate(0, yPos);
							break;
						case 2:
								canvas.translate(0, -yPos);
							break;
						default:
							break;
						}
					}

			}

			drawText(canvas, paint, disp_text,  textMargin, dispRect.top,  textMargin,
					0 ,
					dispRect.left, textItem.getWidth(), dispTextWidth, textItem.getHeight(),tape.getTapeLength(), tape.getTapeLengthMM());

		}
        }
	}


	/**
	 * Shrinks by 1 until the text is no wider than tapeWidth and the size is within the height
	 * cap, stopping once the size drops below 0. It then grows by 0.1 until either limit is passed
	 * and steps back 0.1 unless the width equals tapeWidth exactly. Example: from 50, whole steps
	 * fit at 42, 42.6 fits and 42.7 does not, so it returns ≈42.6. A negative result is possible
	 * and callers skip it.
	 */
	private static float adjustFontSize_for_width(String targetText, float fontSize, float tapeWidth, TextItem textItem, TextUtil textUtil, AppData appdata) {

		// Without auto-fit the height cap is effectively absent, so only the width bounds the
		// size.
		float maxHeight = Float.MAX_VALUE;
		if (textItem.isAutoFitMode()){
			maxHeight = textItem.getHeight();
		}

		Paint tempPaint = new Paint();
		tempPaint.setTextSize(fontSize);
		Typeface typeface = null;
		typeface = setTypeface(tempPaint, textItem, appdata);

		float textMargin = getTextMargin(tempPaint);

		float textWidth = getTextWidth(targetText, textMargin, fontSize, typeface, textItem.getIsBackgroundReverse(),tempPaint, appdata);
		while((textWidth > tapeWidth) || (fontSize > maxHeight)) {
			fontSize -= 1.0f;
			if(fontSize < 0) {
				break;
			}
			tempPaint.setTextSize(fontSize);
			// --- Refresh for textmargin and width on fontSize changing
			textMargin = getTextMargin(tempPaint);
			textWidth = getTextWidth(targetText, textMargin, fontSize, typeface, textItem.getIsBackgroundReverse(),tempPaint, appdata);
		}

		if (fontSize > 0) {
			while((textWidth <= tapeWidth) && (fontSize <= maxHeight)) {
				fontSize += 0.1f;
				tempPaint.setTextSize(fontSize);
				// --- Refresh for textmargin and width on fontSize changing
				textMargin = getTextMargin(tempPaint);
				textWidth = getTextWidth(targetText, textMargin, fontSize, typeface, textItem.getIsBackgroundReverse(),tempPaint, appdata);
			}

			if(textWidth != tapeWidth) {
				fontSize -= 0.1f;
			}
		}
		return fontSize;
	}


	/**
	 * Grows the font size in steps of 1 until the text reaches the width or height limit,
	 * then shrinks it in steps of 0.1 until it is below both again.
	 */
	private static float adjustFontSize_for_width_big(String targetText, float fontSize, float tapeWidth, TextItem textItem, TextUtil textUtil, AppData appdata) {

		// Outside auto-fit, as in the real-size path, there is no height cap and only the width
		// stops the growth.
		float maxHeight = Float.MAX_VALUE;
		if (textItem.isAutoFitMode()){
			maxHeight = textItem.getHeight();
		}

		Paint tempPaint = new Paint();
		tempPaint.setTextSize(fontSize);
		Typeface typeface = null;
		typeface = setTypeface(tempPaint, textItem, appdata);

		float textMargin = getTextMargin(tempPaint);

		float textWidth = getTextWidth(targetText, textMargin, fontSize, typeface, textItem.getIsBackgroundReverse(),tempPaint, appdata);
		while((textWidth < tapeWidth) && (fontSize < maxHeight)) {
			fontSize += 1;
			tempPaint.setTextSize(fontSize);
			// --- Refresh for textmargin and width on fontSize changing
			textMargin = getTextMargin(tempPaint);
			textWidth = getTextWidth(targetText, textMargin, fontSize, typeface, textItem.getIsBackgroundReverse(),tempPaint, appdata);
		}

		// --- We overshot - so adjust down
		while((textWidth >= tapeWidth) || (fontSize >= maxHeight)) {
			fontSize -= 0.1f;
			tempPaint.setTextSize(fontSize);
			// --- Refresh for textmargin and width on fontSize changing
			textMargin = getTextMargin(tempPaint);
			textWidth = getTextWidth(targetText, textMargin, fontSize, typeface, textItem.getIsBackgroundReverse(),tempPaint, appdata);
		}

		return fontSize;
	}



	/**
     * return the adjusted text size
     * @param paint Paint
     * @param typeface typeface
     * @param fontSize start font size
     * @param tapeWidth width to fit
     * @param text text
     * @return adjusted text size
     */
	 private static float adjustFontSize(Paint paint, Typeface typeface, float fontSize, int tapeWidth, String text,
			AppData appdata) {

        // Starts half a step below fontSize - 1 and grows by 0.5 until the width reaches
        // tapeWidth. Then it adds one step and shrinks by 0.5 until the width is at most
        // tapeWidth. The seeded textWidth values force each loop to run at least once. Example
        // from 20: growth stops at 21, and shrinking from 21.5 stops at 21 if that fits, else
        // 20.5.
        float step = 0.5f;
        float maxTextSize = fontSize - 1;
        float textWidth = tapeWidth - 1;
        // grow until the text reaches the width
        while (textWidth < tapeWidth) {
        	maxTextSize += step;
        	paint.setTextSize(maxTextSize);
        	float textMargin = getTextMargin(paint);
        	textWidth = getTextWidth(text, textMargin, maxTextSize, typeface, false, paint, appdata);
        }

        maxTextSize += step;
        textWidth = tapeWidth + 1;
        // shrink until the text fits the width again
        while (textWidth > tapeWidth) {
        	maxTextSize -= step;
        	paint.setTextSize(maxTextSize);
        	float textMargin = getTextMargin(paint);
        	textWidth = getTextWidth(text, textMargin, maxTextSize, typeface, false, paint, appdata);
        }
        return maxTextSize;
    }

    /**
     * return the text which is cut down to the lines the tape width allows
     * @param tape tape
     * @param text text
     * @return the text which is cut down to the tape-width
     */
    private static String cutDisplayLine(Tape tape, String text) {
    	// Keeps at most as many lines as the tape width allows: 4 or 6 mm gives 1, 9 gives 2, 12
    	// gives 3, 16 or 18 gives 5, 24 or 36 gives 6. Any other width leaves 0, so the counter
    	// never reaches zero and all lines are kept. The separated layout always keeps one.
    	// Example: 9 mm and "a\nb\nc" give "a\nb". Null gives "".
    	if (text != null) {
	        int displayLines = 0;
	        switch(tape.getTapeWidthMM()){
	        case 4:
	        	displayLines = 1;
	        	break;
	        case 6:
	            displayLines = 1;
	            break;
	        case 9:
	            displayLines = 2;
	            break;
	        case 12:
	            displayLines = 3;
	            break;
	        case 16:
	            displayLines = 5;
	            break;
	        case 18:
	            displayLines = 5;
	            break;
	        case 24:
	            displayLines = 6;
	            break;
	        case 36:
	            displayLines = 6;
	            break;
	        default:
	            break;
	        }

	        // the separated layout shows one line
	        if(tape.getLayoutType() == 1)
	            displayLines = 1;
        	// split drops trailing empty lines, so "a\n\n" keeps only "a". The final newline check
        	// strips the separator added after the last line when fewer lines exist than the
        	// limit.
        	String[] strLine = text.split("\n");
        	StringBuilder sb = new StringBuilder();
        	for(String s : strLine) {
        		sb.append(s);
        		if(--displayLines == 0)
        			break;
        		sb.append('\n');
        	}
        	String ret = sb.toString();
        	if(ret.endsWith("\n"))
        		ret = ret.substring(0, ret.length() - 1);
        	return ret;
    	} else {
    		return "";
    	}
    }

    /**
     * return Paint.Align from the align info number
     * @param align align info number
     * @return Paint.Align from the align info number
     */
    public static Paint.Align getAlign(int align) {
        // Any value other than 0, 1 or 2 yields LEFT.
        Paint.Align ret = Paint.Align.LEFT;
        switch(align) {
        case 0:
            ret = Paint.Align.LEFT;
            break;
        case 1:
            ret = Paint.Align.CENTER;
            break;
        case 2:
            ret =  Paint.Align.RIGHT;
            break;
        }
        return ret;
    }

    /**
     * draw the text on the canvas.
     * @param canvas canvas
     * @param p Paint
     * @param pText text
     * @param pl left position
     * @param pt top position
     * @param pr right position
     * @param pb bottom position
     * @param px x position
     * @param width maximum width
     * @param diywidth text width
     * @param height maximum height
     * @param tapeLength tape length
     * @param tapeLengthMM tape length with unit mm
     */
    public static void drawText(Canvas canvas, Paint p, String pText, float pl, float pt, float pr, float pb, float px, float width, float diywidth, float height, float tapeLength, float tapeLengthMM) {

        // Each line gets an equal slot of height / line count, truncated to int. The first
        // baseline is half a slot + top − |bottom| + half the font height. Example: height 90 with
        // 3 lines gives 30-pixel slots, and metrics top −40, bottom 10 give a baseline of 15 + 0 −
        // 10 + 25 = 30, then 60 and 90.
        float l = pl;
        float t = pt;
        float r = pr;
        float x = px;
        Paint.FontMetrics fontMetrics = p.getFontMetrics();

        String[] textArray = pText.split("\n");

        // number of characters kept on a line that is longer than the tape
        int length = (int)(tapeLength / p.measureText("A") + 10);

        int curTop = 0;

        int dispHeight;
        dispHeight = Double.valueOf(height / (textArray.length)).intValue();

        int offset;     // offset between the top of view and first line
        offset = dispHeight / 2;
        int centerPix = (int)((Math.abs(fontMetrics.bottom) + Math.abs(fontMetrics.top)) / 2);

        curTop = (int)(offset + t - Math.abs(fontMetrics.bottom) + centerPix);

        for(String text : textArray)
        {
            // Lines longer than the starting character estimate are cut to a window that measures
            // about tapeLength: leading characters for left, trailing for right, middle for
            // center. The window grows one character at a time until its measure reaches
            // tapeLength or the line runs out. length carries over to the next line.
            if(text.length() > length)
            {
                String textDisp = null;
                String textMeasure;
                if(Paint.Align.LEFT.equals(p.getTextAlign()))
                {
                    float measure;
                    do {
                        textDisp = text.substring(0, length);
                        length++;
                        if(length > text.length()){
                            break;
                        }
                        textMeasure = text.substring(0, length);
                        measure = p.measureText(textMeasure);
                    } while(measure < tapeLength);
                }else if(Paint.Align.RIGHT.equals(p.getTextAlign()))
                {
                    float measure;
                    do {
                        textDisp = text.substring(text.length() - length - 1);
                        length++;
                        if(length >= text.length()){
                            break;
                        }
                        textMeasure = text.substring(text.length() - length - 1);
                        measure = p.measureText(textMeasure);
                    } while(measure < tapeLength);
                }else if(Paint.Align.CENTER.equals(p.getTextAlign()))
                {
                    float measure;
                    do {
                        textDisp = text.substring((text.length() - length) / 2);
                        textDisp = textDisp.substring(0, length);
                        length++;
                        if(length > text.length()){
                            break;
                        }
                        textMeasure = text.substring((text.length() - length) / 2);
                        textMeasure = textMeasure.substring(0, length - 1);
                        measure = p.measureText(textMeasure);
                    } while(measure < tapeLength);
                }
                text = textDisp;
            }
            // The x anchor follows alignment: item left + left margin, item left + width − right
            // margin, or item left + half the width.
            if(Paint.Align.LEFT.equals(p.getTextAlign()))
            {
            	drawTextEx(canvas, text, x + l , curTop ,p);

            } else if(Paint.Align.RIGHT.equals(p.getTextAlign()))
            {
            	drawTextEx(canvas, text, width - r + x , curTop ,p);

            } else if(Paint.Align.CENTER.equals(p.getTextAlign()))
            {
            	float textX = (float)(width / 2.0f + x);
            	drawTextEx(canvas, text, textX , curTop ,p);

            }

            curTop += dispHeight;
        }
    }

	/**
	 * Draws one line, working round the canvas's maximum bitmap width. Where the text's right edge
	 * lies past that limit, a white RGB_565 bitmap of the overflow width (at least 1) and full
	 * canvas height receives the overflowing part. That bitmap is drawn at x = limit, then the
	 * text is drawn normally as well. Example: left aligned at 100, 5000 wide, limit 4096 gives
	 * right 5100 and a 1004-pixel bitmap with the text drawn at −3996.
	 */
	private static void drawTextEx(Canvas canvas, String text, float x, float y, Paint p) {
		float right = 0;
		if(Paint.Align.LEFT.equals(p.getTextAlign()))
		{
			right = x + p.measureText(text);
		} else if(Paint.Align.RIGHT.equals(p.getTextAlign()))
		{
			right = x;
		} else if(Paint.Align.CENTER.equals(p.getTextAlign()))
		{
			right = x + p.measureText(text) / 2;
		}

    	int maxWidth = Utility.getMaximumBitmapWidth(canvas);
    	if(right <= maxWidth) {
    		canvas.drawText(text, x, y, p);
    	} else {
    		// the part beyond the maximum bitmap width is drawn through an extra bitmap
    		Bitmap bmp = null;
    		if(Paint.Align.LEFT.equals(p.getTextAlign())) {
    			int w =  Math.max(1, (int)(right - maxWidth));
    			bmp = Bitmap.createBitmap(w, canvas.getHeight(), Bitmap.Config.RGB_565);
    			Canvas cv = new Canvas(bmp);
    			cv.drawColor(Color.WHITE);
				cv.drawText(text, x - maxWidth, y, p);
				canvas.drawBitmap(bmp, maxWidth, 0, null);
				canvas.drawText(text, x, y, p);
    		} else if(Paint.Align.RIGHT.equals(p.getTextAlign())) {
    			int w =  Math.max(1, (int)(right - maxWidth));
    			bmp = Bitmap.createBitmap(w, canvas.getHeight(), Bitmap.Config.RGB_565);
    			Canvas cv = new Canvas(bmp);
    			cv.drawColor(Color.WHITE);
				cv.drawText(text, w, y, p);
				canvas.drawBitmap(bmp, maxWidth, 0, null);
				canvas.drawText(text, x, y, p);
    		} else if(Paint.Align.CENTER.equals(p.getTextAlign())) {
    			int w = Math.max(1, (int)(right - maxWidth));
    			bmp = Bitmap.createBitmap(w, canvas.getHeight(), Bitmap.Config.RGB_565);
    			Canvas cv = new Canvas(bmp);
    			cv.drawColor(Color.WHITE);
    			cv.drawText(text, w - (int)p.measureText(text) / 2, y, p);
    			canvas.drawBitmap(bmp, maxWidth, 0, null);
    			canvas.drawText(text, x, y, p);
    		}
    		if(bmp != null) {
    			// The side bitmap is recycled immediately, since its pixels are already copied
    			// onto the canvas.
    			bmp.recycle();
    		}
    	}
	}

}
