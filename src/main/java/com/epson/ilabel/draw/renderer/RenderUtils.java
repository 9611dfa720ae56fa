/*
 * Static helpers for label rendering: tape-width and print-resolution lookups, frame, margin and
 * print-area sizes, a test of whether a thick line segment touches a rectangle, and conversion of
 * an opaque bitmap into an alpha mask. getVerticalPrintAreaMarginMM builds on getPrintArea.
 * getPrintArea asks the connected printer, through MainActivity's shared print object and the SDK
 * product table, for a printable size in dots. It falls back to 80% of the tape width in dots when
 * there is no printer information or the SDK reports zero. The hit test goes from the public
 * intersects through the four rectangle edges down to a cross-product segment test.
 */
package com.epson.ilabel.draw.renderer;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.epson.ilabel.MainActivity;
import com.epson.lwprint.sdk.LWPrintProductInformation;

import java.nio.IntBuffer;
import java.util.Map;

public class RenderUtils {
	public enum TapeWidth {
		W_100MM( 100.0f ),
		W_50MM( 50.0f ),
		W_36MM( 36.0f ),
		W_24MM( 24.0f ),
		W_18MM( 18.0f ),
		W_12MM( 12.0f ),
		W_9MM( 9.0f ),
		W_6MM( 6.0f ),
		W_4MM( 4.0f );
		
		private float mValue;
		private TapeWidth( float value ) {
			mValue = value;
		}
		public float value() {
			return mValue;
		}
		public static TapeWidth valueOf( float mmValue ) {
			for( TapeWidth width : TapeWidth.values() ) {
				// Compares with the rounded millimetre value, so 17.6 maps to W_18MM; a value that
				// rounds to no listed width returns null.
				if( width.value() == Math.round( mmValue ) ) return width;
			}
			return null;
		}
	}
	
	public enum PrintResolution {
		R_180DPI( 180 ),
		R_270DPI( 270 ),
		R_300DPI( 300 ),
		R_360DPI( 360 );
		
		private int mValue;
		private PrintResolution( int value ) {
			mValue = value;
		}
		public int value() {
			return mValue;
		}
		/**
		 * Exact match only, so an unlisted dpi such as 200 returns null.
		 */
		public static PrintResolution valueOf( int dpiValue ) {
			for( PrintResolution res : PrintResolution.values() ) {
				if( res.value() == dpiValue ) return res;
			}
			return null;
		}
	}

	public static float getOuterFrameWidth( float tapeWidth ) {
		// Tape width divided by 27, rounded, with a floor of 2: 100 gives round(3.70) = 4, while
		// 36 gives 1 and so returns 2.
		float calculatedWidth = (int)Math.round( tapeWidth / 27.0 );
		return ( calculatedWidth >= 2f ) ? calculatedWidth : 2f;
	}

	public static float getVerticalPrintAreaMarginMM( TapeWidth tapeWidth, PrintResolution res ) {
		// Converts the tape width to dots, subtracts the printable dots, halves the rest for one
		// side and converts back to mm. At 360 dpi a 24 mm tape is about 340.2 dots; with the
		// fallback area of 272.1 dots the margin is 34.0 / 360 * 25.4 ≈ 2.4 mm.
		return ( ( tapeWidth.value() / Renderer.MMsPerInch * res.value() - getPrintArea( tapeWidth, res ) ) / 2.0f / res.value() ) * Renderer.MMsPerInch;
	}

	public static float getHorizontalPrintAreaMarginMM( TapeWidth tapeWidth, boolean isSteppedEnd ) {
		// Stepped ends use a fixed 1 mm; otherwise tapes up to 36 mm get 10 mm and wider ones get
		// 21 mm.
		return isSteppedEnd ? 1.0f : ( tapeWidth.value() <= TapeWidth.W_36MM.value() ? 10.0f : 21.0f );
	}

	public static float getPrintArea(TapeWidth tapeWidth, PrintResolution res) {
		// The result is in dots; null printer information goes straight to the fallback.
		Map<String, String> info = MainActivity.sharedLWPrint().getPrinterInformation();
		float printableSize;

		if (null != info)
		{
			LWPrintProductInformation productInformation = new LWPrintProductInformation();
			Map<String, String> pInfo = productInformation.getInformation(info.get("usbmdl"));

			// Both values come from the SDK table, keyed by the printer's "usbmdl" entry;
			// Integer.parseInt throws NumberFormatException if either entry is absent.
			int model = Integer.parseInt(pInfo.get("Model Number"));
			int resolution = Integer.parseInt(pInfo.get("Resolution"));
			int tapeSize = 0;

			// tape size codes expected by the print SDK
			if (tapeWidth.value() == TapeWidth.W_4MM.value())
			{
				tapeSize = 1;
			}
			else if (tapeWidth.value() == TapeWidth.W_6MM.value())
			{
				tapeSize = 2;
			}
			else if (tapeWidth.value() == TapeWidth.W_9MM.value())
			{
				tapeSize = 3;
			}
			else if (tapeWidth.value() == TapeWidth.W_12MM.value())
			{
				tapeSize = 4;
			}
			else if (tapeWidth.value() == TapeWidth.W_18MM.value())
			{
				tapeSize = 5;
			}
			else if (tapeWidth.value() == TapeWidth.W_24MM.value())
			{
				tapeSize = 6;
			}
			else if (tapeWidth.value() == TapeWidth.W_36MM.value())
			{
				tapeSize = 7;
			}
			else if (tapeWidth.value() == TapeWidth.W_50MM.value())
			{
				tapeSize = 12;
			}
			else // TapeWidth.W_100MM.value()
			{
				// Any width not matched above, W_100MM included, gets this code.
				tapeSize = 11;
			}

			productInformation = new LWPrintProductInformation();
			// Uses the printer's own resolution from the SDK table, not res; res only affects the
			// fallback.
			printableSize = productInformation.getPrintableSize(tapeSize, resolution, model);
		}
		else
		{
			printableSize = 0f;
		}

		// Zero counts as unknown: 12 mm at 360 dpi falls back to 12 / 25.4 * 360 * 0.8 ≈ 136.1
		// dots.
		return printableSize == 0f ? tapeWidth.value() / Renderer.MMsPerInch * res.value() * 0.80f : printableSize;
	}

	public static boolean intersects( PointF sp, PointF ep, float width, RectF rect ) {
		// An endpoint inside the rectangle is enough; otherwise the line must cross one of its
		// edges.
		if( rect.contains( sp.x, sp.y ) || rect.contains( ep.x, ep.y ) ) {
			return true; //自分自身が対象と交差している時
		} else {
			return intersectsWithBoundary( sp, ep, width, rect );
		}
	}

	public static boolean intersectsWithBoundary( PointF sp, PointF ep, float width, RectF rect ) {
		// The corners are chained so the four calls cover the top, right, bottom and left edges,
		// each with width 0.
		PointF p1 = new PointF( rect.left, rect.top );
		PointF p2 = new PointF( rect.right, rect.top );
		PointF p3 = new PointF( rect.left, rect.bottom );
		PointF p4 = new PointF( rect.right, rect.bottom );

		return intersects( sp, ep, width, p1, p2, 0 ) || intersects( sp, ep, width, p2, p4, 0 ) || intersects( sp, ep, width, p4, p3, 0 ) || intersects( sp, ep, width, p3, p1, 0 );
	}

	////////////////////////////////////////////////////////////
	//	交差判定アルゴリズム
	//	２つのベクトルをそれぞれ、長方形の４辺のどれかと交差するか否かを互いに判定する
	//	ベクトルを長方形に交差するかどうかは　(p2.x - p1.x) * (p3.y - p1.y) - (p2.y - p1.y) * (p3.x - p1.x) が正か負かで決める
	////////////////////////////////////////////////////////////
	private static boolean intersects( PointF p1_1, PointF p1_2, float width1, PointF p2_1, PointF p2_2, float width2 ) {
		// With a positive width, the segment is replaced by two parallel copies offset by half the
		// width on either side, and only those copies are tested, not the centre line.
		PointF p1_1R = p1_1;
		PointF p1_2R = p1_2;
		PointF p1_1L = p1_1;
		PointF p1_2L = p1_2;
		if( width1 > 0 ) {
			float distance = (float)Math.sqrt( Math.pow( p1_1.x - p1_2.x, 2 ) + Math.pow( p1_1.y - p1_2.y, 2 ) );
			float wx = ( p1_1.x - p1_2.x ) / distance;
			float wy = ( p1_1.y - p1_2.y ) / distance;
			// (wx, wy) is the unit direction, and the offset is perpendicular to it. For
			// (10,0)→(0,0) with width 4: wx = 1, wy = 0, ox = 0, oy = 2, so R lies at y = -2 and L
			// at y = 2.
			float ox = wy * width1 / 2;
			float oy = wx * width1 / 2;
			p1_1R = new PointF();
			p1_1R.x = p1_1.x + ox; p1_1R.y = p1_1.y - oy;
			p1_1L = new PointF();
			p1_1L.x = p1_1.x - ox; p1_1L.y = p1_1.y + oy;
			p1_2R = new PointF();
			p1_2R.x = p1_2.x + ox; p1_2R.y = p1_2.y - oy;
			p1_2L = new PointF();
			p1_2L.x = p1_2.x - ox; p1_2L.y = p1_2.y + oy;
		}

		PointF p2_1R = p2_1;
		PointF p2_2R = p2_2;
		PointF p2_1L = p2_1;
		PointF p2_2L = p2_2;
		if( width2 > 0 ) {
			float distance = (float)Math.sqrt( Math.pow( p2_1.x - p2_2.x, 2 ) + Math.pow( p2_1.y - p2_2.y, 2 ) );
			float wx = ( p2_1.x - p2_2.x ) / distance;
			float wy = ( p2_1.y - p2_2.y ) / distance;
			float ox = wy * width2 / 2;
			float oy = wx * width2 / 2;
			p2_1R = new PointF();
			p2_1R.x = p2_1.x + ox; p2_1R.y = p2_1.y - oy;
			p2_1L = new PointF();
			p2_1L.x = p2_1.x - ox; p2_1L.y = p2_1.y + oy;
			p2_2R = new PointF();
			p2_2R.x = p2_2.x + ox; p2_2R.y = p2_2.y - oy;
			p2_2L = new PointF();
			p2_2L.x = p2_2.x - ox; p2_2L.y = p2_2.y + oy;
		}

		// A reference comparison: R and L are the same object only when no offset was applied.
		if( p1_1R != p1_1L && p2_1R != p2_1L ) {	// 両辺が線の場合
			if( intersects( p1_1R, p1_2R, p2_1R, p2_2R ) ) return true;
			if( intersects( p1_1L, p1_2L, p2_1R, p2_2R ) ) return true;
			if( intersects( p1_1R, p1_2R, p2_1L, p2_2L ) ) return true;
			if( intersects( p1_1L, p1_2L, p2_1L, p2_2L ) ) return true;
			return false;
		} else if( p1_1R != p1_1L ) {				// p1辺が線の場合
			if( intersects( p1_1R, p1_2R, p2_1, p2_2 ) ) return true;
			if( intersects( p1_1L, p1_2L, p2_1, p2_2 ) ) return true;
			return false;
		} else {
			if( p2_1R == p2_1L ) {					// 両辺が点の場合
				return intersects( p1_1, p1_2, p2_1, p2_2 );
			} else {								// p2辺が線の場合
				if( intersects( p1_1, p1_2, p2_1R, p2_2R ) ) return true;
				if( intersects( p1_1, p1_2, p2_1L, p2_2L ) ) return true;
				return false;
			}
		}
	}

	////////////////////////////////////////////////////////////
	//	交差判定アルゴリズム
	//	２つのベクトルをそれぞれ、長方形の４辺のどれかと交差するか否かを互いに判定する
	//	ベクトルを長方形に交差するかどうかは　(p2.x - p1.x) * (p3.y - p1.y) - (p2.y - p1.y) * (p3.x - p1.x) が正か負かで決める
	////////////////////////////////////////////////////////////
	private static boolean intersects( PointF p1_1, PointF p1_2, PointF p2_1, PointF p2_2 ) {
		float s1 = ( p2_1.x - p1_1.x ) * ( p1_1.y - p1_2.y ) - ( p2_1.y - p1_1.y ) * ( p1_1.x - p1_2.x );
		float s2 = ( p2_2.x - p1_1.x ) * ( p1_1.y - p1_2.y ) - ( p2_2.y - p1_1.y ) * ( p1_1.x - p1_2.x );
		float s3 = ( p1_1.x - p2_1.x ) * ( p2_1.y - p2_2.y ) - ( p1_1.y - p2_1.y ) * ( p2_1.x - p2_2.x );
		float s4 = ( p1_2.x - p2_1.x ) * ( p2_1.y - p2_2.y ) - ( p1_2.y - p2_1.y ) * ( p2_1.x - p2_2.x );

		if (s1 * s2 < 0 && s3 * s4 < 0) {
			return true;
		} else {
			return false;
		}
	}

	public static Bitmap createTransparentBitmap(Bitmap orgBitmap) {
		// One int per pixel; copyPixelsToBuffer copies the raw pixel data in the bitmap's own
		// format.
		int[] buff = new int[ orgBitmap.getWidth() * orgBitmap.getHeight() ];
		IntBuffer ib = IntBuffer.wrap(buff);
		orgBitmap.copyPixelsToBuffer(ib);

		for( int i = 0; i < buff.length; i++ ) {
			int color = buff[i];

			int A, B;
			A = ( color >> 24 ) & 0xFF;
			B = ( color ) & 0xFF;

			// Only fully opaque pixels are rewritten, as RGB 0 with alpha 255 minus the lowest
			// byte: a low byte of 0x40 gives alpha 0xBF, and 0xFF gives full transparency. Other
			// pixels keep their value.
			if( A == 255 ) {
				buff[i] = ( 255 - B ) << 24;
			}
		}

		// The int values are read here as ARGB_8888 colours.
		Bitmap bitmap = Bitmap.createBitmap(buff, orgBitmap.getWidth(), orgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		return bitmap;
	}
}
