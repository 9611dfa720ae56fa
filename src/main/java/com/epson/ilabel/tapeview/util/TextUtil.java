package com.epson.ilabel.tapeview.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.epson.ilabel.Utility;
import com.epson.ilabel.tape.TextItem;
import com.epson.ilabel.tape.drawer.TapeDrawer;

public class TextUtil {
	public float density;	//Densityを格納しておく。主に単位変換で使う。
	private float scaledDensity;
	private static final float TEXTSKEWX = -0.2f;	// 斜体部分

	// デフォルトの解像度
	public static final int DEFAULT_PRINT_RESOLUTION = 360;

	//ScaledDensity算出の基準となるdpi
	public static final int DPI_BASE = 160;

	public static final int TEXT_MAXLENGTH_SINGLE = 1000;		//テキストの最大文字数
	public static final int TEXT_MAXLENGTH_SEPARATED = 200;	//文字を分割するときのテキストの最大文字数

	/**
	 * コンストラクタ
	 * @param metrics DisplayMetrics
	 */
	public TextUtil(DisplayMetrics metrics){
		this.density = Utility.getDisplayDensity();
		this.scaledDensity = Utility.getDisplayScaledDensity();
	}

	/**
	 * コンストラクタ
	 * densityをdpiをもとに変更したい時に使う
	 * @param dpi 対象の解像度
	 */
	public TextUtil(float dpi) {
		// For example, 360 dpi gives 2.25 px per dip. Scaled and unscaled density are equal here.
		this.density = dpi / DPI_BASE;
		this.scaledDensity = dpi / DPI_BASE;
	}

	/**
	 * コンストラクタ
	 * DensityはUtilityに設定された値を参照します
	 */
	public TextUtil(){
		this.density = Utility.getDisplayDensity();
		this.scaledDensity = Utility.getDisplayScaledDensity();
	}

	/**
	 * DisplayMetricsの密度をUtilityに設定する
	 */
	public void TextUtilInit(DisplayMetrics metrics){
		// This sets the static values that the no-arg constructors read. Instances that already
		// exist keep the density they copied.
		Utility.setDisplayDensity(metrics.density);
		Utility.setDisplayScaledDensity(metrics.scaledDensity);
	}

	/**
	 * densityを取得する
	*/
	public float getDensity(){
		return this.density;
	}

	/**
	 * テキストブロックの高さと行数からフォントサイズ(px)を算出する
	 * 最小フォントサイズ(7.2pt)を下回る場合は次に大きいサイズへ切り替える
 	*/
	public float getFontSize(float textBlockHeight, int selectFontSize, int maxline, int viewType, float tapeWidthMM, TextItem maxFontTextItem) {
		float textBlockHeightDot = textBlockHeight;		//テキストブロックの縦幅
		int setSelectFontSize = selectFontSize;
		float setFontSize;

		if (maxFontTextItem.selectFontSize > 0){		//既に設定済みのスケールがあるときはそれを使う
			switch (maxFontTextItem.selectFontSize) {
				case 1:
					setFontSize = textBlockHeightDot/maxline/2;
					break;
				case 2:
					setFontSize = (float) (textBlockHeightDot/maxline/Math.sqrt(2));
					break;
				case 3:
					setFontSize = textBlockHeightDot/maxline;
					break;
				case 11:
					setFontSize = (float) (textBlockHeightDot/maxline/4/Math.sqrt(2));
					break;
				case 12:
					setFontSize = textBlockHeightDot/maxline/4;
					break;
				case 13:
					setFontSize = (float) (textBlockHeightDot/maxline/2/Math.sqrt(2));
					break;
				default:
					setFontSize = textBlockHeightDot/maxline;
					break;
			}
		} else {		//既に設定済みのスケールがないときは指定サイズから決める
			// Codes from smallest to largest are 11 (1/(4√2)), 12 (1/4), 13 (1/(2√2)), 1 (1/2), 2
			// (1/√2) and 3 (1) of the line height, and each fallback climbs this ladder. For
			// example, with a 100 px block, 2 lines and density 2, code 1 gives 25 px, which is
			// below 32 px, so it moves to code 2 at 35.4 px.
			switch (selectFontSize) {
				case 1:
					setFontSize = textBlockHeightDot/maxline/2;
					if (setFontSize < ptTopx(7.2f)){		//最小フォントサイズ
						setSelectFontSize = 2;
						setFontSize = (float) (textBlockHeightDot/maxline/Math.sqrt(2));
						if (setFontSize < ptTopx(7.2f)){		//最小フォントサイズ
							setSelectFontSize = 3;
							setFontSize = textBlockHeightDot/maxline;
						}
					}
					break;
				case 2:
					setFontSize = (float) (textBlockHeightDot/maxline/Math.sqrt(2));
					if (setFontSize < ptTopx(7.2f)){		//最小フォントサイズ
						setSelectFontSize = 3;
						setFontSize = textBlockHeightDot/maxline;
					}
					break;
				case 3:
					setFontSize = textBlockHeightDot/maxline;
					break;
				case 11:
					setFontSize = (float) (textBlockHeightDot/maxline/4/Math.sqrt(2));
					if (setFontSize < ptTopx(7.2f)){		//最小フォントサイズ
						setSelectFontSize = 12;
						setFontSize = textBlockHeightDot/maxline/4;
						if (setFontSize < ptTopx(7.2f)){		//最小フォントサイズ
							setSelectFontSize = 13;
							setFontSize = (float) (textBlockHeightDot/maxline/2/Math.sqrt(2));
							if (setFontSize < ptTopx(7.2f)){		//最小フォントサイズ
								setSelectFontSize = 1;
								setFontSize = textBlockHeightDot/maxline/2;
								if (setFontSize < ptTopx(7.2f)){		//最小フォントサイズ
									setSelectFontSize = 2;
									setFontSize = (float) (textBlockHeightDot/maxline/Math.sqrt(2));
									if (setFontSize < ptTopx(7.2f)){		//最小フォントサイズ
										setSelectFontSize = 3;
										setFontSize = textBlockHeightDot/maxline;
									}
								}
							}
						}
					}
					break;
				case 12:
					setFontSize = textBlockHeightDot/maxline/4;
					if (setFontSize < ptTopx(7.2f)){		//最小フォントサイズ
						setSelectFontSize = 13;
						setFontSize = (float) (textBlockHeightDot/maxline/2/Math.sqrt(2));
						if (setFontSize < ptTopx(7.2f)){		//最小フォントサイズ
							setSelectFontSize = 1;
							setFontSize = textBlockHeightDot/maxline/2;
							if (setFontSize < ptTopx(7.2f)){		//最小フォントサイズ
								setSelectFontSize = 2;
								setFontSize = (float) (textBlockHeightDot/maxline/Math.sqrt(2));
								if (setFontSize < ptTopx(7.2f)){		//最小フォントサイズ
									setSelectFontSize = 3;
									setFontSize = textBlockHeightDot/maxline;
								}
							}
						}
					}
					break;
				case 13:
					setFontSize = (float) (textBlockHeightDot/maxline/2/Math.sqrt(2));
					if (setFontSize < ptTopx(7.2f)){		//最小フォントサイズ
						setSelectFontSize = 1;
						setFontSize = textBlockHeightDot/maxline/2;
						if (setFontSize < ptTopx(7.2f)){		//最小フォントサイズ
							setSelectFontSize = 2;
							setFontSize = (float) (textBlockHeightDot/maxline/Math.sqrt(2));
							if (setFontSize < ptTopx(7.2f)){		//最小フォントサイズ
								setSelectFontSize = 3;
								setFontSize = textBlockHeightDot/maxline;
							}
						}
					}
					break;
				default:
					// Unknown codes fall back to full line height, and 3 is stored.
					setSelectFontSize = 3;
					setFontSize = textBlockHeightDot/maxline;
					break;
			}

			// The chosen scale code is written back to maxFontTextItem, so later calls take the
			// branch above and reuse it without any minimum-size check.
			maxFontTextItem.selectFontSize = setSelectFontSize;
		}

		// 設定されているPTが最小フォントサイズ未満だった場合の処理
		float setFontPT = pxTopt(setFontSize);
		float minFontSize = ptTopx(7.2f);
		// Below 7.2 pt the size is clamped. For viewType 2, and for viewType 0 when the tape is
		// wider than the view, the minimum is scaled by view width over tape width and truncated,
		// e.g. 32 px × 24/36 becomes 21 px.
		if(setFontPT < 7.2 ){
			if(viewType == 0 && tapeWidthMM > TapeDrawer.getTapeViewWidthMM(viewType)) {
				minFontSize = Double.valueOf(minFontSize*((float)TapeDrawer.getTapeViewWidthMM(viewType)/(float)tapeWidthMM)).intValue();
			}else if(viewType == 2){
				minFontSize = Double.valueOf(minFontSize*((float)TapeDrawer.getTapeViewWidthMM(viewType)/(float)tapeWidthMM)).intValue();
			}
			setFontSize = minFontSize;
		}

		Paint paint = new Paint();
		paint.setTextSize(setFontSize);
		float maxLineHeight = (Math.abs(paint.getFontMetrics().top)+Math.abs(paint.getFontMetrics().bottom));
		//テキストの高さがフォントサイズに収まるまでループを回して最大テキストサイズを決定する。
		float bufferSpace = setFontSize;
		// Font metric height usually exceeds the text size, so the size is lowered 1 px at a time
		// until top plus bottom fits within setFontSize.
		while ((maxLineHeight)  > setFontSize){		// 1単位でテキストの高さを計算し、収まるまで回す。
			bufferSpace--;
			paint.setTextSize(bufferSpace);
			maxLineHeight = (Math.abs(paint.getFontMetrics().top)+Math.abs(paint.getFontMetrics().bottom));
			// The size is decremented before this check, so on a break the returned size is the
			// one whose height first fell below minFontSize.
			if (maxLineHeight<minFontSize){		//最小サイズを下回ったら打ち切る
				break;
			}
		}

		return bufferSpace;
	}

	/**
	 * mm to inch
	 * @param mm mm
	 * @return inch
	 */
	public static double mmToInch(int mm){
		// 0.03937 inches per mm, so 10 mm is 0.3937 in.
		return Double.valueOf((float)mm*0.03937);
	}

	/**
	 * mm to inch
	 * @param mm mm
	 * @return inch
	 */
	public static double mmToInch(float mm){
		return Double.valueOf(mm*0.03937);
	}

	/**
	 * inch to mm
	 * @param inch inch
	 * @return mm
	 */
	public static int inchToMm(float inch){
		return Double.valueOf(inch/0.03937).intValue();
	}

	/**
	 * mm to dip
	 * DPI_BASE (160dpi) を基準に換算する
	 * @param mm mm
	 * @return dip
	 */
	public static int mmTodip(int mm){
		// Rounds up: 10 mm is 0.3937 in × 160 = 62.99, which becomes 63 dip.
		return Double.valueOf(Math.ceil(mmToInch(mm)*DPI_BASE)).intValue();
	}

	/**
	 * mm to dip
	 * DPI_BASE (160dpi) を基準に換算する
	 * @param mm mm
	 * @return dip
	 */
	public static float mmTodipForFloat(int mm){
		return Double.valueOf(Math.ceil(mmToInch(mm)*DPI_BASE)).floatValue();
	}
	/**
	 * mm to dip
	 * DPI_BASE (160dpi) を基準に換算する
	 * @param mm mm
	 * @return dip
	 */
	public static float mmTodipForFloat(float mm){
		return Double.valueOf(Math.ceil(mmToInch(mm)*DPI_BASE)).floatValue();
	}

	/**
	 * dip to mm
	 * DPI_BASE (160dpi) を基準に換算する
	 * @param dip dip
	 * @return mm
	 */
	public static int dipTomm(int dip){
		// Truncates: 63 dip is 10.001 mm, which becomes 10.
		return Double.valueOf(((float)dip)/0.03937/DPI_BASE).intValue();
	}

	/**
	 * dip to mm
	 * DPI_BASE (160dpi) を基準に換算する
	 * @param dip dip
	 * @return mm
	 */
	public static float dipTommForFloat(float dip){
		return Double.valueOf(((float)dip)/0.03937/DPI_BASE).floatValue();
	}

	/**
	 * mm to px
	 * @param mm mm
	 * @return px
	 */
	public int mmTopx(int mm){
		// Both steps round up, so 10 mm at density 2 gives 63 dip and then 126 px.
		return Double.valueOf(Math.ceil(mmTodip(mm)*density)).intValue();
	}

	/**
	 * mm to px
	 * @param mm mm
	 * @return px(floatの精度で返す。px計算の精度をあげる)
	 */
	public float mmTopxForFloat(int mm){
		return Double.valueOf(Math.ceil(mmTodipForFloat(mm)*density)).floatValue();
	}

	/**
	 * mm to px
	 * @param mm mm
	 * @return px(floatの精度で返す。px計算の精度をあげる)
	 */
	public float mmTopxForFloat(float mm){
		return Double.valueOf(Math.ceil(mmTodipForFloat(mm)*density)).floatValue();
	}

	/**
	 * px to mm
	 * @param px px
	 * @return mm
	 */
	public int pxTomm(int px){
		// Both steps truncate, so a round trip from mm can come back lower.
		int dipToinchValue = pxTodip(px);
		int pxTommValue = dipTomm(dipToinchValue);
		return pxTommValue;
	}

	/**
	 * px to mm
	 * @param px px
	 * @return mm
	 */
	public float pxTommForFloat(int px){
		float dipToinchValue = pxTodipForFloat(px);
		float pxTommValue = dipTommForFloat(dipToinchValue);
		return pxTommValue;
	}

	/**
	 * px to mm
	 * @param px px
	 * @return mm
	 */
	public float pxTommForFloat(float px){
		float dipToinchValue = pxTodipForFloat(px);
		float pxTommValue = dipTommForFloat(dipToinchValue);
		return pxTommValue;
	}

	/**
	 * px to dip
	 * @param px pixel
	 * @return dip
	 */
	public int pxTodip(int px){
		return Double.valueOf(((float)px)/density).intValue();
	}

	/**
	 * px to dip
	 * @param px pixel
	 * @return dip
	 */
	public float pxTodipForFloat(float px){
		return Double.valueOf(((float)px)/density).floatValue();
	}
	/**
	 * dip to px
	 * @param dip dip
	 * @return pixel
	 */
	public int dipTopx(int dip){
		return Double.valueOf(dip*density).intValue();
	}

	/**
	 * px to scaled dip
	 * @param px pixel
	 * @return dip
	 */
	public int pxToScaledDip(int px){
		return Double.valueOf(((float)px)/scaledDensity).intValue();
	}

	/**
	 * scaled dip to px
	 * @param dip dip
	 * @return pixel
	 */
	public int scaledDipTopx(int dip){
		return Double.valueOf(dip*scaledDensity).intValue();
	}

	/**
	 * px to point
	 * DPI_BASE (160dpi) を基準に換算する
	 * @param px pixel
	 * @return point
	 */
	public float pxTopt(float px){
		float result;
		float dip = pxTodipForFloat(px);
		// There are 72 pt per inch and 160 dip per inch, so 32 px at density 2 is 16 dip, which is
		// 7.2 pt.
		result = (72 * dip / DPI_BASE);
		return result;
	}

	/**
	 * point to px
	 * DPI_BASE (160dpi) を基準に換算する
	 * @param pt point
	 * @return px
	 */
	public int ptTopx(float pt){
		// 7.2 pt gives 16 dip. The dip value is truncated before density is applied, so 7 pt
		// (15.56) becomes 15 dip.
		int dip = Double.valueOf(DPI_BASE * pt / 72f).intValue();
		return dipTopx(dip);
	}

	/**
	 * テキストを最大文字数で切り詰める
	 * @return 最大文字数以内のテキスト
	 */
	public String getMaxLengthString(String str, boolean isUseDiviDeChars){
		String result = str;
		if (!isUseDiviDeChars){
			// A null str throws NullPointerException. The cut counts UTF-16 chars.
			if (result.length()>TEXT_MAXLENGTH_SINGLE){
				result = result.substring(0, TEXT_MAXLENGTH_SINGLE);
			}
		}else{
			if (result.length()>TEXT_MAXLENGTH_SEPARATED){
				result = result.substring(0, TEXT_MAXLENGTH_SEPARATED);
			}
		}
		return result;
	}

	/**
	 * テキスト描画用のPaintを取得する
	 * @param selectFontSize テキストサイズ
	 * @param tapeItem 対象のテキストアイテム
	 * @param outputStr 出力するテキスト
	 */
	public Paint getPaintTextString(float selectFontSize, TextItem tapeItem, String outputStr){
		Paint paint = new Paint();						// ペイント
		setTypeface(paint, tapeItem);							//現在のスタイルに基づいたTypefaceをセットする
		paint.setTextSize(selectFontSize);

		paint.setAntiAlias(true);

		return paint;
	}

	/**
	 * Paint#setTypeface(android.graphics.Typeface)
	 * @param paint
	 * @param tapeItem
	 * @return typeface
	 */
	private static Typeface setTypeface(Paint paint, TextItem tapeItem){
		int style = getTypefaceParam(tapeItem);
		// The created typeface may lack the requested style, which setTypefaceParam checks.
		Typeface typeface = Typeface.create(Utility.getTypeFaceFromFontNo(tapeItem.getFont()), style);
		setTypefaceParam(paint, typeface, style);
		return typeface;
	}

	/**
	 * Typeface style
	 * @param tapeItem
	 * @return
	 */
	public static int getTypefaceParam(TextItem tapeItem){
		int style = Typeface.NORMAL;
		//ボールドとイタリック
		if ((tapeItem.getIsBold() == true) && (tapeItem.getIsItalic() == true)){
			style = Typeface.BOLD_ITALIC;
		} else if (tapeItem.getIsBold() == true){
			style = Typeface.BOLD;
		} else if (tapeItem.getIsItalic() == true){
			style = Typeface.ITALIC;
		}

		return style;
	}

	/**
	 * Typeface style
	 * フォントが対応していないスタイルは擬似ボールド・斜体で補う
	 * @param paint
	 * @param typeface
	 * @param style
	 */
	public static void setTypefaceParam(Paint paint, Typeface typeface, int style){
		// Styles the typeface does not carry are made up with fake bold or a -0.2 skew.
		if (style == Typeface.BOLD_ITALIC){
			if ((typeface.isBold() == true) && (typeface.isItalic() == true)){
				paint.setTypeface(typeface);
			} else if (typeface.isBold() == true){
				paint.setTypeface(typeface);
				paint.setTextSkewX(TEXTSKEWX);
			} else if (typeface.isItalic() == true){
				paint.setTypeface(typeface);
				paint.setFakeBoldText(true);
			} else {
				paint.setTypeface(typeface);
				paint.setFakeBoldText(true);
				paint.setTextSkewX(TEXTSKEWX);
			}
		} else if (style == Typeface.BOLD){
			if (typeface.isBold() == true){
				paint.setTypeface(typeface);
			} else {
				paint.setTypeface(typeface);
				paint.setFakeBoldText(true);
			}
		}else if (style == Typeface.ITALIC){
			if (typeface.isItalic() == true){
				paint.setTypeface(typeface);
			} else{
				paint.setTypeface(typeface);
				paint.setTextSkewX(TEXTSKEWX);
			}
		} else {
			paint.setTypeface(typeface);
		}
	}

	/**
	 * カット長さ
	 * @param paint
	 * @param str
	 * @param tapeWidth
	 * @param margin
	 * @return
	 */
	private static String cutString(Paint paint, String str, int tapeWidth, int margin){
		StringBuilder stringBuilder = new StringBuilder();
		int len = 0;
		int maxLength = tapeWidth - margin * 2;

		for(char ch : str.toCharArray()){
			// Each measured width is truncated to int by the compound assignment, and copying
			// stops at the first char that overflows. A 200 px width with a 10 px margin leaves
			// 180 px.
			len += paint.measureText(String.valueOf(ch));
			if(len > maxLength){
				break;
			}
			stringBuilder.append(ch);
		}
		return stringBuilder.toString();
	}

	/**
	 *  次に設定すべきFontSizeを算出する
	 *  再描画で使用する。
	 * @param fontSize 現在のfntSize
	 * @return 次に設定するfontSize
	 */
	public int getNextFontSize(int fontSize){
		// Only 3 and 2 step down. Every other code, including 11 to 13, is returned unchanged.
		switch (fontSize) {
			case 3:
				fontSize = 2;
				break;
			case 2:
				fontSize = 1;
				break;
		}

		return fontSize;
	}

	/**
	 * テキストとペリの間をどれくらい開けるかの数値を算出する
	 * @param textPaint  テキストのためのPaint
	 * @return テキストとペリの間のマージン
	 * @deprecated
	 */
	public int getTextMargin(Paint textPaint){
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		int bufferSpace = Double.valueOf((Math.abs(metrics.bottom)+Math.abs(metrics.top))*(float)15/100).intValue();
		bufferSpace = Double.valueOf(Math.abs(metrics.bottom)+Math.abs(metrics.top)*(float)15/100).intValue();

		return bufferSpace;
	}

	/**
	 * 各行をテープ幅(マージン除く)に収まるよう切り詰める
	 * @param textPaint  テキストのためのPaint
	 * @param tapeItem 対象のテキストアイテム
	 * @param str 改行区切りのテキスト
	 * @param bufferSpaceX 左右のマージン
	 * @return 切り詰めたテキスト
	 */
	public String getMinString(Paint textPaint, TextItem tapeItem, String str, int bufferSpaceX){
		String result = str;

		// Trailing empty lines are dropped by split. Each kept line gets a '\n', and the last one
		// is removed below, so "" returns "".
		String[] StrArray = result.split("\n");
		StringBuilder stringBuilder = new StringBuilder();
		for(String strLine : StrArray){
			// The item width is truncated to int before the margins are subtracted.
			stringBuilder.append(cutString(textPaint, strLine, (int)tapeItem.getWidth(), bufferSpaceX));
			stringBuilder.append('\n');
		}

		result = stringBuilder.toString();

		if(result.length()>0){
			result = result.substring(0, result.length()-1);
		}

		return result;
	}

}
