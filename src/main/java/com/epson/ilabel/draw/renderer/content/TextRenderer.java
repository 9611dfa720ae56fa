package com.epson.ilabel.draw.renderer.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.epson.ilabel.common.Utils;
import com.epson.ilabel.draw.renderer.Renderer;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.font.FontInfo;
import com.epson.lwprint.sdk.LWPrintBitmapBinarizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * State splits into layout inputs (text, size mode, style, area, rotation) and derived layout
 * (mPaint, mLineInfos, mAutoAreaLength); the derived part is only valid after prepare() and is
 * rebuilt whenever an input setter marks it stale.
 */
public class TextRenderer extends Renderer {


    /**
     * Point size in effect; prepare() overwrites it with the size it finally chose, never below
     * mMinimumTextSizePoint.
     */
    private float mTextSizePoint;
    /**
     * Named size mode; when non-null it takes priority in prepare(), which converts it into
     * mTextSizeIndex and nulls it as long as the area breadth is positive.
     */
    private TextSize mTextSize = TextSize.Large;
    /**
     * Position counted down from the largest entry of the size list, so 0 is the largest size and
     * 5 the smallest; -1 means not yet resolved from a point size.
     */
    private int mTextSizeIndex;
    private boolean mIsBold;
    private boolean mIsItalic;
    private Paint.Align mAlign;
    private String mFontName;

    /**
     * Starts empty rather than null, so getTextLines() yields one empty line until text is set.
     */
    private String mText = "";
    /**
     * One drawn cluster: one or more code points that are measured and drawn as a unit (a base
     * character plus marks, selectors, skin tones or joined parts, or a flag pair), with its
     * layout offsets, measured bounds and, for emoji, a pre-rendered bitmap.
     */
    private static class CharacterInfo implements Cloneable {
        private int[] mCodePoints;
        /**
         * Set only in portrait layout; decides whether render() draws the cluster in the
         * quarter-turned frame.
         */
        private boolean mIsVerticalAllowed;
        private boolean mIsEmoji;
        /**
         * Bounds relative to the cluster's own origin; prepare() shifts them down by the font's
         * top so that y is measured from the top of the line box instead of the baseline.
         */
        private RectF mBounds;
        private float mMeasuredWidth;
        /**
         * Position of the cluster inside the laid-out text: x is the pen advance along the line in
         * landscape, or the column's x in portrait; y is the line's top.
         */
        private float mOffsetX;
        private float mOffsetY;
        private Bitmap mEmojiBitmap;

        public void setCodePoints(int[] codePoints) {
            mCodePoints = codePoints;
        }

        public int[] getCodePoints() {
            return mCodePoints;
        }

        public void setVerticalAllowed(boolean isVerticalAllowed) {
            mIsVerticalAllowed = isVerticalAllowed;
        }

        public boolean isVerticalAllowed() {
            return mIsVerticalAllowed;
        }

        public void setEmoji(boolean isEmoji) {
            mIsEmoji = isEmoji;
        }

        public boolean isEmoji() {
            return mIsEmoji;
        }

        public void setEmojiBitmap(Bitmap bitmap) {
            mEmojiBitmap = bitmap;
        }

        public Bitmap getEmojiBitmap() {
            return mEmojiBitmap;
        }

        public void setOffsets(float offsetX, float offsetY) {
            mOffsetX = offsetX;
            mOffsetY = offsetY;
        }

        public float getOffsetX() {
            return mOffsetX;
        }

        public float getOffsetY() {
            return mOffsetY;
        }

        public void setBounds(RectF bounds) {
            mBounds = bounds;
        }

        public RectF getBounds() {
            return mBounds;
        }

        /**
         * Returns a fresh copy of the bounds moved by the stored offsets, so render() can shift it
         * further for alignment without altering the stored layout.
         */
        public RectF getOffsetBounds() {
            RectF bounds = new RectF(mBounds);
            bounds.offset(mOffsetX, mOffsetY);
            return bounds;
        }

        public float getMeasuredWidth() {
            return mMeasuredWidth;
        }

        public void setMeasuredWidth(float measuredWidth) {
            mMeasuredWidth = measuredWidth;
        }

        /**
         * The drawn text of the cluster; in portrait it holds the vertical substitutes written
         * into the code point array by fillCharacterInfo().
         */
        @Override
        public String toString() {
            if (mCodePoints != null) {
                return new String(mCodePoints, 0, mCodePoints.length);
            }
            return "";
        }

        /**
         * Deep-copies bounds and code points so a cloned layout can be changed independently; the
         * emoji bitmap reference is shared by both copies because super.clone() is shallow.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            CharacterInfo cloned = (CharacterInfo) super.clone();
            if (mBounds != null) {
                cloned.mBounds = new RectF(mBounds);
            }
            if (mCodePoints != null){
                cloned.mCodePoints = mCodePoints.clone();
            }
            return cloned;
        }
    }

    /**
     * One line of clusters. In landscape, width is the sum of the clusters' advances and height
     * the line pitch; in portrait the line is a column whose height is the number of clusters
     * times the glyph height and whose width is the widest cluster.
     */
    private static class LineInfo implements Cloneable {
        private CharacterInfo[] mCharInfos;
        private float mHeight;
        private float mWidth;

        public void setCharInfos(CharacterInfo[] charInfos) {
            mCharInfos = charInfos;
        }

        CharacterInfo[] getCharInfos() {
            return mCharInfos;
        }

        public void setHeight(float height) {
            mHeight = height;
        }

        public float getHeight() {
            return mHeight;
        }

        public void setWidth(float width) {
            mWidth = width;
        }

        public float getWidth() {
            return mWidth;
        }

        /**
         * Concatenates the clusters' texts, giving the line as it will be drawn, including any
         * vertical substitutes.
         */
        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            CharacterInfo[] characterInfos = mCharInfos;
            for (CharacterInfo info : characterInfos) {
                buffer.append(info.toString());
            }
            return buffer.toString();
        }

        /**
         * Clones each cluster through CharacterInfo.clone(), so bounds and code points are not
         * shared with the original.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            LineInfo cloned = (LineInfo) super.clone();
            if (mCharInfos != null) {
                cloned.mCharInfos = new CharacterInfo[mCharInfos.length];
                int counter = 0;
                for (CharacterInfo info : mCharInfos) {
                    cloned.mCharInfos[counter] = (CharacterInfo) info.clone();
                    counter ++;
                }
            }
            return cloned;
        }
    }

    /**
     * Derived layout, not persisted; null means no layout is built yet, and render() then returns
     * without drawing.
     */
    private transient LineInfo[] mLineInfos;

    /**
     * Fonts that getTypeface() can load by name; both setter and getter copy the list so outside
     * changes do not leak in or out.
     */
    private List<FontInfo> mFontList = new ArrayList<FontInfo>();
    /**
     * Content length in pixels along the text direction, margins included; -1 marks the layout
     * stale and makes needsToPrepare() return true.
     */
    private float mAutoAreaLength = -1;

    /**
     * A null list is ignored and keeps the current fonts; any new list invalidates the content
     * length so the next prepare() re-measures.
     */
    public void setFontList(List<FontInfo> list) {
        if (list != null) {
            mFontList = new ArrayList<FontInfo>(list);
            mAutoAreaLength = -1;
        }
    }

    protected List<FontInfo> getFontList() {
        return new ArrayList<FontInfo>(mFontList);
    }

    /**
     * TextUtils.equals treats two nulls as equal, so setting the same text again keeps the current
     * layout; a change also raises mTextModified until the next prepare().
     */
    public void setText(String text) {
        if (!TextUtils.equals(mText, text)) {
            mText = text;
            mAutoAreaLength = -1;
            mLineInfos = null;
            mTextModified = true;
        }
    }

    public String getText() {
        return mText;
    }

    /**
     * Switches to explicit point-size mode even when the value is unchanged, by clearing both
     * mTextSize and the index; prepare() then looks the value up in the size list with exact float
     * equality.
     */
    public void setTextSizePoint(float textSizePoint) {
        if (mTextSizePoint != textSizePoint) {
            mTextSizePoint = textSizePoint;
            mAutoAreaLength = -1;
            mLineInfos = null;
        }
        mTextSize = null;
        mTextSizeIndex = -1;
    }

    public float getTextSizePoint() {
        return mTextSizePoint;
    }

    /**
     * Stores the enum's position as the index, so Large gives 0 and TinySmall gives 5, matching
     * the largest-first counting prepare() uses; a null textSize leaves the index at -1.
     */
    public void setTextSize(TextSize textSize) {
        if (mTextSize != textSize) {
            mTextSize = textSize;
            mTextSizeIndex = -1;
            mAutoAreaLength = -1;
            mLineInfos = null;

            int counter = 0;
            TextSize[] values = TextSize.values();
            for (TextSize size : values) {
                if (size == textSize) {
                    mTextSizeIndex = counter;
                    break;
                }
                counter++;
            }
        }
    }

    /**
     * Answers in three tiers: the named mode if set, then the stored index, then a reverse lookup
     * of the current point size; null means none of them applies.
     */
    public TextSize getTextSize() {
        if (mTextSize != null) {
            return mTextSize;
        }

        // Any stored index within range, including 0, is taken here.
        if (mTextSizeIndex >= 0 && mTextSizeIndex < TextSize.values().length) {
            return TextSize.values()[mTextSizeIndex];
        }

        // The value is 0 only when no Paint exists yet, that is before the first prepare().
        final float maxTextSizePoint = getMaxTextSizePoint();
        if (maxTextSizePoint == 0) {
            return null;
        }

        // Recomputes each ladder size as max times ratio, clamped to the minimum, and stops at the
        // first whose value equals mTextSizePoint exactly; when the clamp makes several entries
        // equal, the larger ratio wins because Large is tested first.
        int counter = 0;
        TextSize[] values = TextSize.values();
        for (TextSize ts : values) {
            final float textSizePoint = Math.max(maxTextSizePoint * ts.sizeRate(), mMinimumTextSizePoint);
            if (textSizePoint == mTextSizePoint) {
                break;
            }
            counter++;
        }
        if (counter < TextSize.values().length) {
            return TextSize.values()[counter];
        } else {
            return null;
        }
    }

    /**
     * Index mode: clears the named mode; prepare() maps an out-of-range index to the largest size
     * and resets it to 0.
     */
    public void setTextSizeIndex(int textSizeIndex) {
        if (mTextSizeIndex != textSizeIndex) {
            mTextSizeIndex = textSizeIndex;
            mTextSize = null;
            mAutoAreaLength = -1;
            mLineInfos = null;
        }
    }

    public int getTextSizeIndex() {
        return mTextSizeIndex;
    }

    /**
     * Floor for every chosen size, in points; also the size calculateMaxLineCount() measures with.
     */
    private float mMinimumTextSizePoint = 7.2f;

    /**
     * Raising or lowering the floor changes the clamped sizes and the line count, so the layout is
     * marked stale.
     */
    public void setMinimumTextSizePoint(float minimumTextSizePoint) {
        if (mMinimumTextSizePoint != minimumTextSizePoint) {
            mMinimumTextSizePoint = minimumTextSizePoint;
            mAutoAreaLength = -1;
            mLineInfos = null;
        }
    }

    /**
     * Changing the rotation does not reset mAutoAreaLength or mLineInfos, so callers must trigger
     * a fresh prepare() through another setter for a rotation-dependent layout to be rebuilt.
     */
    private ContentRotate mContentRotate;

    public ContentRotate getContentRotate() {
        return mContentRotate;
    }

    public void setContentRotate(ContentRotate contentRotate) {
        mContentRotate = contentRotate;
    }

    private LineBreakMode mLineBreakMode = LineBreakMode.Stretch;

    public LineBreakMode getLineBreakMode() {
        return mLineBreakMode;
    }

    public void setLineBreakMode(LineBreakMode lineBreakMode) {
        mLineBreakMode = lineBreakMode;
    }

    /**
     * Ascending point sizes, one per TextSize, smallest first; prepare() replaces the array on
     * every run.
     */
    private Float[] mFontSizePointList = new Float[TextSize.values().length];

    /**
     * Measures the largest size for a hypothetical font and style without touching the renderer:
     * it works on a copy of mPaint, so the prepared Paint keeps its typeface.
     */
    public float getMaxTextSizePoint(String fontName, boolean bold, boolean italic) {
        Paint paint = new Paint(mPaint);
        Typeface typeface = getTypeface(fontName);

        // Same bold and italic mapping as prepare(), so the previewed maximum matches what
        // prepare() would compute for that style.
        int style = Typeface.NORMAL;
        if (bold && italic) {
            style = Typeface.BOLD_ITALIC;
        } else if (bold) {
            style = Typeface.BOLD;
        } else if (italic) {
            style = Typeface.ITALIC;
        }
        typeface = Typeface.create(typeface, style);
        paint.setTypeface(typeface);

        return getMaxTextSizePoint(paint);
    }

    /**
     * Caps the currently prepared ladder at the maximum for the given font, letting a caller
     * preview which sizes that font could use.
     */
    public List<Float> getTextSizePointList(String fontName, boolean bold, boolean italic) {
        float maxSizePt = getMaxTextSizePoint(fontName, bold, italic);
        return getTextSizePointList(maxSizePt);
    }

    public List<Float> getTextSizePointList() {
        float maxSizePt = getMaxTextSizePoint();
        return getTextSizePointList(maxSizePt);
    }

    /**
     * Because the list is ascending, stopping at the first entry above maxPt keeps a prefix; for
     * entries [3.5, 5, 7, 10, 14, 20] and maxPt 12 the result is [3.5, 5, 7, 10]. The negated test
     * also stops on NaN.
     */
    private List<Float> getTextSizePointList(float maxPt) {
        List<Float> textSizePointList = new ArrayList<Float>();
        for (Float textSizePt : mFontSizePointList) {
            if (!(textSizePt <= maxPt)) {
                break;
            }
            textSizePointList.add(textSizePt);
        }
        return textSizePointList;
    }

    private boolean mHorizontalAutoShrink = false;

    public void setHorizontalAutoShrink(boolean autoShrink) {
        mHorizontalAutoShrink = autoShrink;
    }

    public boolean isHorizontalAutoShrink() {
        return mHorizontalAutoShrink;
    }

    /**
     * split drops trailing empty strings, so "a\n" gives one line and "\n" gives none, while ""
     * gives one empty line; lines past mMaxLineCount are discarded.
     */
    private String[] getTextLines() {
        String[] lines = null;
        if (mText != null) {
            lines = mText.split("\n");
            if (lines.length > mMaxLineCount) {
                lines = Arrays.copyOf(lines, mMaxLineCount);
            }
        }
        return lines;
    }

    /**
     * Splits the area breadth evenly among the lines and asks Utils for a Paint sized to one
     * line's share, then converts that Paint's height to points and clamps it to the minimum; for
     * example a breadth of 100 px with two lines sizes against 50 px.
     */
    private float getMaxTextSizePoint(Paint paint) {
        if (paint == null) {
            return 0;
        }

        String[] lines = getTextLines();
        // A null text counts as one line, and an empty split result (text made only of newlines)
        // is also treated as one line so the division below is defined.
        int lineCount = lines != null ? lines.length : 1;
        if (lineCount == 0) {
            lineCount = 1;
        }
        final float lineBreadth = getAreaBreadth() / lineCount;
        // Zero breadth yields -1 instead of a size; every later lookup then works from that value.
        if (lineBreadth == 0) {
            return -1;
        }
        Paint linePaint = Utils.calculateTextSize(paint, lineBreadth, false);
        return Math.max(convertPixelToPoint(Utils.getTextSizeHeight(linePaint)), mMinimumTextSizePoint);
    }

    private float getMaxTextSizePoint() {
        return getMaxTextSizePoint(mPaint);
    }

    /**
     * Directory for cached emoji rasters; null turns caching off for both load and save.
     */
    private File mEmojiCacheDir;
    public void setEmojiCacheDirectory(File dir) {
        mEmojiCacheDir = dir;
    }

    /**
     * Writes the bitmap's pixels as raw 32-bit ARGB values with no header, using a file name that
     * carries the code points and the size; it returns quietly when caching is off, when the path
     * is a plain file, or when the directory cannot be created.
     */
    private void saveEmojiCache(Bitmap bitmap, int[] codePoints) {
        if (mEmojiCacheDir == null) {
            return;
        }

        if (mEmojiCacheDir.exists() && mEmojiCacheDir.isFile()) {
            return;
        }
        if (!mEmojiCacheDir.exists()) {
            if (!mEmojiCacheDir.mkdirs()) {
                return;
            }
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] intArray = new int[width * height];
        bitmap.getPixels(intArray, 0, width, 0, 0, width, height);
        // ByteBuffer defaults to big-endian order, and loadEmojiCache() reads with the same
        // default, so the two agree on byte order.
        ByteBuffer buffer = ByteBuffer.allocate(intArray.length * 4);
        buffer.asIntBuffer().put(intArray);

        String filename = getEmojiCacheFileName(codePoints, width, height);
        File file = new File(mEmojiCacheDir, filename);

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            // An I/O failure is only printed; the bitmap is still returned to the caller, so
            // drawing continues without a cached copy.
            stream.write(buffer.array(), 0, buffer.array().length);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads a cached raster back for exactly these code points and this size; it returns null on
     * any miss or read error, which makes createCharacterBitmap() render and binarize the cluster
     * afresh.
     */
    private Bitmap loadEmojiCache(int[] codePoints, int width, int height) {
        if (mEmojiCacheDir == null) {
            return null;
        }

        if (!mEmojiCacheDir.exists()) {
            return null;
        }
        if (mEmojiCacheDir.isFile()) {
            return null;
        }

        String filename = getEmojiCacheFileName(codePoints, width, height);
        File file = new File(mEmojiCacheDir, filename);

        if (!file.exists()) {
            return null;
        }
        if (file.isDirectory()) {
            return null;
        }

        Bitmap bitmap = null;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            // The whole file is read into one array sized by the file length and then
            // reinterpreted as big-endian ints, mirroring the writer's layout.
            byte[] byteArray = new byte[(int) file.length()];
            stream.read(byteArray);
            IntBuffer buffer = ByteBuffer.wrap(byteArray).asIntBuffer();
            int[] intArray = new int[buffer.limit()];
            buffer.get(intArray);
            bitmap = Bitmap.createBitmap(intArray, width, height, Bitmap.Config.ARGB_8888);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Joins the decimal code points with dashes and appends the size, so a cluster [0x1F44D,
     * 0x1F3FB] at 40 by 32 becomes 128077-127995_40_32.raw; deleteCharAt drops the dash left after
     * the last code point.
     */
    private String getEmojiCacheFileName(int[] codePoints, int width, int height) {
        if (mEmojiCacheDir == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < codePoints.length; i++) {
            builder.append(codePoints[i]);
            builder.append("-");
        }
        builder.deleteCharAt(builder.length() - 1);
        builder.append("_" + width + "_" + height + ".raw");
        return builder.toString();
    }

    /**
     * Upper bound on kept lines; Integer.MAX_VALUE means no limit in practice.
     */
    private int mMaxLineCount = Integer.MAX_VALUE;

    public void setMaxLineCount(int maxLineCount) {
        if (mMaxLineCount != maxLineCount) {
            mMaxLineCount = maxLineCount;
            mAutoAreaLength = -1;
            mLineInfos = null;
        }
    }

    public int getMaxLineCount() {
        return mMaxLineCount;
    }

    /**
     * Estimates how many lines fit the breadth at the minimum size, using bottom minus top as the
     * line pitch; a breadth of 100 px with a 24 px pitch gives round(4.17) = 4, then capped by
     * mMaxLineCount. It copies mPaint, so it relies on a prepared Paint for the typeface.
     */
    public int calculateMaxLineCount() {

        final float textSizePixel = convertPointToPixel(mMinimumTextSizePoint);
        Paint paint = new Paint(mPaint);
        paint.setTextSize(textSizePixel);
        float areaBreadth = getAreaBreadth();
        FontMetrics fm = paint.getFontMetrics();
        int calculatedLineCount = Math.round(areaBreadth / (fm.bottom - fm.top));
        return Math.min(mMaxLineCount, calculatedLineCount);
    }

    /**
     * Filled by initVerticalTables(); together with the exact codes and the substitution table,
     * these inclusive ranges decide whether a code point may stand upright in a column.
     */
    private static List<CodeRange> VerticalAllowedRanges = new ArrayList<CodeRange>();
    private static Set<Integer> VerticalAllowedCodes = new HashSet<Integer>();
    private static SparseIntArray VerticalConversionTable = new SparseIntArray();

    /**
     * When set, forces centre alignment in landscape both for the Paint and for the per-line and
     * per-cluster offsets in render().
     */
    private boolean mForceAlignCenter = false;

    /**
     * Family chosen from mFontName before the bold and italic style is applied; prepare() derives
     * the styled typeface from it.
     */
    private transient Typeface mTypefaceFamily = Typeface.DEFAULT;
    private transient Paint mPaint;

    public TextRenderer() {
    }

    /**
     * Needs mPaint to exist, so it is only called from prepare() after the Paint is created.
     */
    private void setTypeface(Typeface typeface) {
        mTypefaceFamily = typeface;
        mPaint.setTypeface(typeface);
    }

    /**
     * A new font name marks the content length stale but keeps mLineInfos; the next prepare()
     * still rebuilds the layout because mAutoAreaLength is negative.
     */
    public void setFontName(String font) {
        if (!TextUtils.equals(font, this.mFontName)) {
            mFontName = font;
            mAutoAreaLength = -1;
        }
    }

    public String getFontName() {
        return mFontName;
    }

    /**
     * The built-in names are matched without regard to case; any other name must equal a
     * FontInfo's fontName exactly, the last match in the list wins and is loaded from its path,
     * and an empty or unmatched name falls back to the default typeface.
     */
    private Typeface getTypeface(String font) {
        Typeface typeface = null;
        if (!TextUtils.isEmpty(font)) {
            String lowerFont = font.toLowerCase();
            if (TextUtils.equals(lowerFont, "DEFAULT".toLowerCase())) {
                typeface = Typeface.DEFAULT;
            } else if (TextUtils.equals(lowerFont, "DEFAULT_BOLD".toLowerCase())) {
                typeface = Typeface.DEFAULT_BOLD;
            } else if (TextUtils.equals(lowerFont, "SERIF".toLowerCase())) {
                typeface = Typeface.SERIF;
            } else if (TextUtils.equals(lowerFont, "SANS_SERIF".toLowerCase())) {
                typeface = Typeface.SANS_SERIF;
            } else if (TextUtils.equals(lowerFont, "MONOSPACE".toLowerCase())) {
                typeface = Typeface.MONOSPACE;
            }
            if (typeface != null) {
                return typeface;
            }

            for (FontInfo info : mFontList) {
                if (TextUtils.equals(info.fontName, font)) {
                    typeface = Typeface.createFromFile(info.path);
                }
            }
        }
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }
        return typeface;
    }

    /**
     * Bold and italic change glyph widths, so toggling either discards the layout.
     */
    public void setBold(boolean bold) {
        if (mIsBold != bold) {
            mIsBold = bold;
            mAutoAreaLength = -1;
            mLineInfos = null;
        }
    }

    public boolean isBold() {
        return mIsBold;
    }

    public void setItalic(boolean italic) {
        if (mIsItalic != italic) {
            mIsItalic = italic;
            mAutoAreaLength = -1;
            mLineInfos = null;
        }
    }

    public boolean isItalic() {
        return mIsItalic;
    }

    /**
     * Alignment affects the Paint's anchor set in prepare() as well as the offsets in render(), so
     * a change discards the layout.
     */
    public void setTextAlign(Paint.Align align) {
        if (mAlign != align) {
            mAlign = align;
            mAutoAreaLength = -1;
            mLineInfos = null;
        }
    }

    public Paint.Align getTextAlign() {
        return mAlign;
    }

    public void setForceAlignCenter(boolean forceAlignCenter) {
        mForceAlignCenter = forceAlignCenter;
    }

    /**
     * A single code point counts as emoji if it is in any of the three sets, is a regional
     * indicator or a combining mark for symbols, or lies in the contiguous block tested last.
     */
    private static boolean isEmojiCodePoint(int codePoint) {
        return EmojiCodes1.contains(codePoint)
                || EmojiCodes2_skin.contains(codePoint)
                || EmojiCodesMany.contains(codePoint)
                || isNationalFlagCode(codePoint)
                || isDiacriticalMarkCode(codePoint)
                || (0x1F300 <= codePoint && codePoint <= 0x1F9C0);
    }

    /**
     * Returns the substitute from the table, or the code point itself when it has no entry.
     */
    private static int getCodePointForVerticalWriting(int codePoint) {
        return VerticalConversionTable.get(codePoint, codePoint);
    }

    /**
     * Filled once from the static initializer before any instance runs; prepare() reads these
     * tables through isVerticalWritingAllowed() and getCodePointForVerticalWriting().
     */
    private static void initVerticalTables() {
        VerticalAllowedCodes.add(0xB4);
        VerticalAllowedCodes.add(0xB6);
        VerticalAllowedCodes.add(0xD7);
        VerticalAllowedCodes.add(0xF7);
        VerticalAllowedCodes.add(0xFC);
        VerticalAllowedCodes.add(0x101);
        VerticalAllowedCodes.add(0x113);
        VerticalAllowedCodes.add(0x11B);
        VerticalAllowedCodes.add(0x12B);
        VerticalAllowedCodes.add(0x144);
        VerticalAllowedCodes.add(0x148);
        VerticalAllowedCodes.add(0x14D);
        VerticalAllowedCodes.add(0x16B);
        VerticalAllowedCodes.add(0x1CE);
        VerticalAllowedCodes.add(0x1D0);
        VerticalAllowedCodes.add(0x1D2);
        VerticalAllowedCodes.add(0x1D4);
        VerticalAllowedCodes.add(0x1D6);
        VerticalAllowedCodes.add(0x1D8);
        VerticalAllowedCodes.add(0x1DA);
        VerticalAllowedCodes.add(0x1DC);
        VerticalAllowedCodes.add(0x1F9);
        VerticalAllowedCodes.add(0x251);
        VerticalAllowedCodes.add(0x261);
        VerticalAllowedCodes.add(0x2D9);
        VerticalAllowedCodes.add(0x3A70020);
        VerticalAllowedCodes.add(0x3B50020);
        VerticalAllowedCodes.add(0x401);
        VerticalAllowedCodes.add(0x451);
        VerticalAllowedCodes.add(0x2013);
        VerticalAllowedCodes.add(0x2016);
        VerticalAllowedCodes.add(0x2030);
        VerticalAllowedCodes.add(0x2035);
        VerticalAllowedCodes.add(0x203B);
        VerticalAllowedCodes.add(0x20AC);
        VerticalAllowedCodes.add(0x2103);
        VerticalAllowedCodes.add(0x2105);
        VerticalAllowedCodes.add(0x2109);
        VerticalAllowedCodes.add(0x2116);
        VerticalAllowedCodes.add(0x2121);
        VerticalAllowedCodes.add(0x212B);
        VerticalAllowedCodes.add(0x21D2);
        VerticalAllowedCodes.add(0x21D4);
        VerticalAllowedCodes.add(0x2200);
        VerticalAllowedCodes.add(0x220B);
        VerticalAllowedCodes.add(0x220F);
        VerticalAllowedCodes.add(0x2211);
        VerticalAllowedCodes.add(0x2215);
        VerticalAllowedCodes.add(0x221A);
        VerticalAllowedCodes.add(0x2223);
        VerticalAllowedCodes.add(0x222E);
        VerticalAllowedCodes.add(0x223D);
        VerticalAllowedCodes.add(0x2252);
        VerticalAllowedCodes.add(0x2295);
        VerticalAllowedCodes.add(0x2299);
        VerticalAllowedCodes.add(0x22A5);
        VerticalAllowedCodes.add(0x22BF);
        VerticalAllowedCodes.add(0x2312);
        VerticalAllowedCodes.add(0x25A10020);
        VerticalAllowedCodes.add(0x25CB);
        VerticalAllowedCodes.add(0x25EF);
        VerticalAllowedCodes.add(0x2609);
        VerticalAllowedCodes.add(0x2640);
        VerticalAllowedCodes.add(0x2642);
        VerticalAllowedCodes.add(0x266A);
        VerticalAllowedCodes.add(0x266D);
        VerticalAllowedCodes.add(0x266F);
        VerticalAllowedCodes.add(0x2E81);
        VerticalAllowedCodes.add(0x2E84);
        VerticalAllowedCodes.add(0x2E88);
        VerticalAllowedCodes.add(0x2E97);
        VerticalAllowedCodes.add(0x2EA7);
        VerticalAllowedCodes.add(0x2EAA);
        VerticalAllowedCodes.add(0x2EAE);
        VerticalAllowedCodes.add(0x2EB3);
        VerticalAllowedCodes.add(0x2EBB);
        VerticalAllowedCodes.add(0x2ECA);
        VerticalAllowedCodes.add(0x3012);
        VerticalAllowedCodes.add(0x303E);
        VerticalAllowedCodes.add(0x3239);
        VerticalAllowedCodes.add(0x3303);
        VerticalAllowedCodes.add(0x330D);
        VerticalAllowedCodes.add(0x3314);
        VerticalAllowedCodes.add(0x3318);
        VerticalAllowedCodes.add(0x332B);
        VerticalAllowedCodes.add(0x3336);
        VerticalAllowedCodes.add(0x333B);
        VerticalAllowedCodes.add(0x334D);
        VerticalAllowedCodes.add(0x3351);
        VerticalAllowedCodes.add(0x3357);
        VerticalAllowedCodes.add(0x33A1);
        VerticalAllowedCodes.add(0x33C4);
        VerticalAllowedCodes.add(0x33D5);
        VerticalAllowedCodes.add(0x9FD53400);
        VerticalAllowedCodes.add(0xE7C7);
        VerticalAllowedCodes.add(0xE81E);
        VerticalAllowedCodes.add(0xE826);
        VerticalAllowedCodes.add(0xE83B);
        VerticalAllowedCodes.add(0xE843);
        VerticalAllowedCodes.add(0xE864);
        VerticalAllowedCodes.add(0xF92C);
        VerticalAllowedCodes.add(0xF979);
        VerticalAllowedCodes.add(0xF995);
        VerticalAllowedCodes.add(0xF9E7);
        VerticalAllowedCodes.add(0xF9F1);
        VerticalAllowedCodes.add(0xFA11);
        VerticalAllowedCodes.add(0xFA18);
        VerticalAllowedCodes.add(0xFF3C);
        VerticalAllowedCodes.add(0xFF3E);

        // Inclusive ranges; each is checked in list order by isVerticalWritingAllowed() until one
        // contains the code point.
        VerticalAllowedRanges.add(new CodeRange(0x20, 0xFF));
        VerticalAllowedRanges.add(new CodeRange(0x2CA, 0x2CB));
        VerticalAllowedRanges.add(new CodeRange(0x391, 0x3A1));
        VerticalAllowedRanges.add(new CodeRange(0x3A3, 0x3A7));
        VerticalAllowedRanges.add(new CodeRange(0x3A8, 0x3A9));
        VerticalAllowedRanges.add(new CodeRange(0x3B1, 0x3B5));
        VerticalAllowedRanges.add(new CodeRange(0x3B6, 0x3C1));
        VerticalAllowedRanges.add(new CodeRange(0x3C3, 0x3C9));
        VerticalAllowedRanges.add(new CodeRange(0x410, 0x44F));
        VerticalAllowedRanges.add(new CodeRange(0x1100, 0x11FF));
        VerticalAllowedRanges.add(new CodeRange(0x2018, 0x2019));
        VerticalAllowedRanges.add(new CodeRange(0x201C, 0x201D));
        VerticalAllowedRanges.add(new CodeRange(0x2020, 0x2021));
        VerticalAllowedRanges.add(new CodeRange(0x2032, 0x2033));
        VerticalAllowedRanges.add(new CodeRange(0x2160, 0x2169));
        VerticalAllowedRanges.add(new CodeRange(0x2170, 0x2179));
        VerticalAllowedRanges.add(new CodeRange(0x2202, 0x2203));
        VerticalAllowedRanges.add(new CodeRange(0x2207, 0x2208));
        VerticalAllowedRanges.add(new CodeRange(0x221D, 0x2220));
        VerticalAllowedRanges.add(new CodeRange(0x2227, 0x222C));
        VerticalAllowedRanges.add(new CodeRange(0x2234, 0x2235));
        VerticalAllowedRanges.add(new CodeRange(0x2260, 0x2261));
        VerticalAllowedRanges.add(new CodeRange(0x2266, 0x2267));
        VerticalAllowedRanges.add(new CodeRange(0x226A, 0x226B));
        VerticalAllowedRanges.add(new CodeRange(0x2282, 0x2283));
        VerticalAllowedRanges.add(new CodeRange(0x2286, 0x2287));
        VerticalAllowedRanges.add(new CodeRange(0x2460, 0x249B));
        VerticalAllowedRanges.add(new CodeRange(0x25A0, 0x25A1));
        VerticalAllowedRanges.add(new CodeRange(0x25B2, 0x25B3));
        VerticalAllowedRanges.add(new CodeRange(0x25BC, 0x25BD));
        VerticalAllowedRanges.add(new CodeRange(0x25C6, 0x25C7));
        VerticalAllowedRanges.add(new CodeRange(0x25CC3099, 0x25CC309A));
        VerticalAllowedRanges.add(new CodeRange(0x25CE, 0x25CF));
        VerticalAllowedRanges.add(new CodeRange(0x25E2, 0x25E5));
        VerticalAllowedRanges.add(new CodeRange(0x2605, 0x2606));
        VerticalAllowedRanges.add(new CodeRange(0x2E8B, 0x2E8C));
        VerticalAllowedRanges.add(new CodeRange(0x2EB6, 0x2EB7));
        VerticalAllowedRanges.add(new CodeRange(0x2FF0, 0x2FFB));
        VerticalAllowedRanges.add(new CodeRange(0x3001, 0x3003));
        VerticalAllowedRanges.add(new CodeRange(0x3005, 0x3007));
        VerticalAllowedRanges.add(new CodeRange(0x301D, 0x301F));
        VerticalAllowedRanges.add(new CodeRange(0x3021, 0x3029));
        VerticalAllowedRanges.add(new CodeRange(0x3041, 0x3096));
        VerticalAllowedRanges.add(new CodeRange(0x309B, 0x30FB));
        VerticalAllowedRanges.add(new CodeRange(0x30FD, 0x30FF));
        VerticalAllowedRanges.add(new CodeRange(0x3105, 0x3129));
        VerticalAllowedRanges.add(new CodeRange(0x3130, 0x318F));
        VerticalAllowedRanges.add(new CodeRange(0x31F0, 0x31FF));
        VerticalAllowedRanges.add(new CodeRange(0x3220, 0x3229));
        VerticalAllowedRanges.add(new CodeRange(0x3231, 0x3232));
        VerticalAllowedRanges.add(new CodeRange(0x32A3, 0x32A8));
        VerticalAllowedRanges.add(new CodeRange(0x3322, 0x3323));
        VerticalAllowedRanges.add(new CodeRange(0x3326, 0x3327));
        VerticalAllowedRanges.add(new CodeRange(0x3349, 0x334A));
        VerticalAllowedRanges.add(new CodeRange(0x337B, 0x337E));
        VerticalAllowedRanges.add(new CodeRange(0x338E, 0x338F));
        VerticalAllowedRanges.add(new CodeRange(0x339C, 0x339E));
        VerticalAllowedRanges.add(new CodeRange(0x33CD, 0x33CE));
        VerticalAllowedRanges.add(new CodeRange(0x33D1, 0x33D2));
        VerticalAllowedRanges.add(new CodeRange(0x3400, 0x4DB5));
        VerticalAllowedRanges.add(new CodeRange(0x4E00, 0x9FD4));
        VerticalAllowedRanges.add(new CodeRange(0xAC00, 0xD7A3));
        VerticalAllowedRanges.add(new CodeRange(0xD7B0, 0xD7C6));
        VerticalAllowedRanges.add(new CodeRange(0xD7CB, 0xD7FB));
        VerticalAllowedRanges.add(new CodeRange(0xE78D, 0xE796));
        VerticalAllowedRanges.add(new CodeRange(0xE816, 0xE818));
        VerticalAllowedRanges.add(new CodeRange(0xE82B, 0xE82C));
        VerticalAllowedRanges.add(new CodeRange(0xE831, 0xE832));
        VerticalAllowedRanges.add(new CodeRange(0xE854, 0xE855));
        VerticalAllowedRanges.add(new CodeRange(0xFA0C, 0xFA0F));
        VerticalAllowedRanges.add(new CodeRange(0xFA13, 0xFA14));
        VerticalAllowedRanges.add(new CodeRange(0xFA1F, 0xFA21));
        VerticalAllowedRanges.add(new CodeRange(0xFA23, 0xFA24));
        VerticalAllowedRanges.add(new CodeRange(0xFA27, 0xFA29));
        VerticalAllowedRanges.add(new CodeRange(0xFE30, 0xFE31));
        VerticalAllowedRanges.add(new CodeRange(0xFE33, 0xFE44));
        VerticalAllowedRanges.add(new CodeRange(0xFE49, 0xFE4E));
        VerticalAllowedRanges.add(new CodeRange(0xFE50, 0xFE52));
        VerticalAllowedRanges.add(new CodeRange(0xFE54, 0xFE57));
        VerticalAllowedRanges.add(new CodeRange(0xFF01, 0xFF07));
        VerticalAllowedRanges.add(new CodeRange(0xFF0A, 0xFF0D));
        VerticalAllowedRanges.add(new CodeRange(0xFF0F, 0xFF19));
        VerticalAllowedRanges.add(new CodeRange(0xFF1B, 0xFF1C));
        VerticalAllowedRanges.add(new CodeRange(0xFF1E, 0xFF3A));
        VerticalAllowedRanges.add(new CodeRange(0xFF40, 0xFF5A));
        VerticalAllowedRanges.add(new CodeRange(0xFFE0, 0xFFE2));
        VerticalAllowedRanges.add(new CodeRange(0xFFE4, 0xFFE5));

        // Maps a key code point to the glyph drawn in its place in portrait; every key also counts
        // as allowed upright, because isVerticalWritingAllowed() checks this table.
        VerticalConversionTable.put(0x3001, 0xFE11);
        VerticalConversionTable.put(0x3002, 0xFE12);
        VerticalConversionTable.put(0xFF0C, 0xFE10);
        VerticalConversionTable.put(0x2026, 0xFE19);
        VerticalConversionTable.put(0x2025, 0xFE30);
        VerticalConversionTable.put(0xFF08, 0xFE35);
        VerticalConversionTable.put(0xFF09, 0xFE36);
        VerticalConversionTable.put(0x3014, 0xFE39);
        VerticalConversionTable.put(0x3015, 0xFE3A);
        VerticalConversionTable.put(0xFF3B, 0xFE47);
        VerticalConversionTable.put(0xFF3D, 0xFE48);
        VerticalConversionTable.put(0xFF5B, 0xFE37);
        VerticalConversionTable.put(0xFF5D, 0xFE38);
        VerticalConversionTable.put(0x3008, 0xFE3F);
        VerticalConversionTable.put(0x3009, 0xFE40);
        VerticalConversionTable.put(0x300A, 0xFE3D);
        VerticalConversionTable.put(0x300B, 0xFE3E);
        VerticalConversionTable.put(0x300C, 0xFE41);
        VerticalConversionTable.put(0x300D, 0xFE42);
        VerticalConversionTable.put(0x300E, 0xFE43);
        VerticalConversionTable.put(0x300F, 0xFE44);
        VerticalConversionTable.put(0x3010, 0xFE3B);
        VerticalConversionTable.put(0x3011, 0xFE3C);
    }

    /**
     * Filled by initEmojiTables(); isEmojiCodePoint() treats membership in any of the three sets
     * the same way.
     */
    private static Set<Integer> EmojiCodes1 = new HashSet<Integer>();
    private static Set<Integer> EmojiCodes2_skin = new HashSet<Integer>();
    private static Set<Integer> EmojiCodesMany = new HashSet<Integer>();

    /**
     * Repeated adds of the same value leave a HashSet unchanged, so duplicate entries here are
     * harmless.
     */
    private static void initEmojiTables() {
        EmojiCodes1.add(0x2049);
        EmojiCodes1.add(0x2122);
        EmojiCodes1.add(0x2139);
        EmojiCodes1.add(0x2194);
        EmojiCodes1.add(0x2195);
        EmojiCodes1.add(0x2196);
        EmojiCodes1.add(0x2197);
        EmojiCodes1.add(0x2198);
        EmojiCodes1.add(0x2199);
        EmojiCodes1.add(0x2328);
        EmojiCodes1.add(0x2600);
        EmojiCodes1.add(0x2601);
        EmojiCodes1.add(0x2602);
        EmojiCodes1.add(0x2603);
        EmojiCodes1.add(0x2604);
        EmojiCodes1.add(0x2611);
        EmojiCodes1.add(0x2614);
        EmojiCodes1.add(0x2615);
        EmojiCodes1.add(0x2618);
        EmojiCodes1.add(0x2620);
        EmojiCodes1.add(0x2622);
        EmojiCodes1.add(0x2623);
        EmojiCodes1.add(0x2626);
        EmojiCodes1.add(0x2638);
        EmojiCodes1.add(0x2639);
        EmojiCodes1.add(0x263a);
        EmojiCodes1.add(0x2648);
        EmojiCodes1.add(0x2649);
        EmojiCodes1.add(0x2650);
        EmojiCodes1.add(0x2651);
        EmojiCodes1.add(0x2652);
        EmojiCodes1.add(0x2653);
        EmojiCodes1.add(0x2660);
        EmojiCodes1.add(0x2663);
        EmojiCodes1.add(0x2665);
        EmojiCodes1.add(0x2666);
        EmojiCodes1.add(0x2668);
        EmojiCodes1.add(0x2692);
        EmojiCodes1.add(0x2693);
        EmojiCodes1.add(0x2694);
        EmojiCodes1.add(0x2696);
        EmojiCodes1.add(0x2697);
        EmojiCodes1.add(0x2699);
        EmojiCodes1.add(0x2702);
        EmojiCodes1.add(0x2705);
        EmojiCodes1.add(0x2708);
        EmojiCodes1.add(0x2709);
        EmojiCodes1.add(0x2712);
        EmojiCodes1.add(0x2714);
        EmojiCodes1.add(0x2716);
        EmojiCodes1.add(0x2721);
        EmojiCodes1.add(0x2728);
        EmojiCodes1.add(0x2733);
        EmojiCodes1.add(0x2734);
        EmojiCodes1.add(0x2744);
        EmojiCodes1.add(0x2747);
        EmojiCodes1.add(0x2753);
        EmojiCodes1.add(0x2754);
        EmojiCodes1.add(0x2755);
        EmojiCodes1.add(0x2757);
        EmojiCodes1.add(0x2763);
        EmojiCodes1.add(0x2764);
        EmojiCodes1.add(0x2795);
        EmojiCodes1.add(0x2796);
        EmojiCodes1.add(0x2797);
        EmojiCodes1.add(0x2934);
        EmojiCodes1.add(0x2935);
        EmojiCodes1.add(0x3030);
        EmojiCodes1.add(0x3297);
        EmojiCodes1.add(0x3299);
        EmojiCodes1.add(0x23e9);
        EmojiCodes1.add(0x26e9);
        EmojiCodes1.add(0x203c);
        EmojiCodes1.add(0x21a9);
        EmojiCodes1.add(0x21aa);
        EmojiCodes1.add(0x231a);
        EmojiCodes1.add(0x231b);
        EmojiCodes1.add(0x23cf);
        EmojiCodes1.add(0x23ea);
        EmojiCodes1.add(0x23eb);
        EmojiCodes1.add(0x23ec);
        EmojiCodes1.add(0x23ed);
        EmojiCodes1.add(0x23ee);
        EmojiCodes1.add(0x23ef);
        EmojiCodes1.add(0x23f0);
        EmojiCodes1.add(0x23f1);
        EmojiCodes1.add(0x23f2);
        EmojiCodes1.add(0x23f3);
        EmojiCodes1.add(0x23f8);
        EmojiCodes1.add(0x23f9);
        EmojiCodes1.add(0x23fa);
        EmojiCodes1.add(0x24c2);
        EmojiCodes1.add(0x25aa);
        EmojiCodes1.add(0x25ab);
        EmojiCodes1.add(0x25b6);
        EmojiCodes1.add(0x25c0);
        EmojiCodes1.add(0x25fb);
        EmojiCodes1.add(0x25fc);
        EmojiCodes1.add(0x25fd);
        EmojiCodes1.add(0x25fe);
        EmojiCodes1.add(0x260e);
        EmojiCodes1.add(0x261d);
        EmojiCodes1.add(0x262a);
        EmojiCodes1.add(0x262e);
        EmojiCodes1.add(0x262f);
        EmojiCodes1.add(0x263a);
        EmojiCodes1.add(0x264a);
        EmojiCodes1.add(0x264b);
        EmojiCodes1.add(0x264c);
        EmojiCodes1.add(0x264d);
        EmojiCodes1.add(0x264e);
        EmojiCodes1.add(0x264f);
        EmojiCodes1.add(0x267b);
        EmojiCodes1.add(0x267f);
        EmojiCodes1.add(0x269b);
        EmojiCodes1.add(0x269c);
        EmojiCodes1.add(0x26a0);
        EmojiCodes1.add(0x26a1);
        EmojiCodes1.add(0x26aa);
        EmojiCodes1.add(0x26ab);
        EmojiCodes1.add(0x26b0);
        EmojiCodes1.add(0x26b1);
        EmojiCodes1.add(0x26bd);
        EmojiCodes1.add(0x26be);
        EmojiCodes1.add(0x26c4);
        EmojiCodes1.add(0x26c5);
        EmojiCodes1.add(0x26c8);
        EmojiCodes1.add(0x26ce);
        EmojiCodes1.add(0x26cf);
        EmojiCodes1.add(0x26d1);
        EmojiCodes1.add(0x26d3);
        EmojiCodes1.add(0x26d4);
        EmojiCodes1.add(0x26ea);
        EmojiCodes1.add(0x26f0);
        EmojiCodes1.add(0x26f1);
        EmojiCodes1.add(0x26f2);
        EmojiCodes1.add(0x26f3);
        EmojiCodes1.add(0x26f4);
        EmojiCodes1.add(0x26f5);
        EmojiCodes1.add(0x26f7);
        EmojiCodes1.add(0x26f8);
        EmojiCodes1.add(0x26f9);
        EmojiCodes1.add(0x26fa);
        EmojiCodes1.add(0x26fd);
        EmojiCodes1.add(0x270a);
        EmojiCodes1.add(0x270b);
        EmojiCodes1.add(0x270c);
        EmojiCodes1.add(0x270d);
        EmojiCodes1.add(0x270f);
        EmojiCodes1.add(0x271d);
        EmojiCodes1.add(0x274c);
        EmojiCodes1.add(0x274e);
        EmojiCodes1.add(0x27a1);
        EmojiCodes1.add(0x27b0);
        EmojiCodes1.add(0x27bf);
        EmojiCodes1.add(0x2b05);
        EmojiCodes1.add(0x2b06);
        EmojiCodes1.add(0x2b07);
        EmojiCodes1.add(0x2b1b);
        EmojiCodes1.add(0x2b1c);
        EmojiCodes1.add(0x2b50);
        EmojiCodes1.add(0x2b55);
        EmojiCodes1.add(0x303d);
        EmojiCodes1.add(0x1f004);
        EmojiCodes1.add(0x1f0cf);
        EmojiCodes1.add(0x1f170);
        EmojiCodes1.add(0x1f171);
        EmojiCodes1.add(0x1f17e);
        EmojiCodes1.add(0x1f17f);
        EmojiCodes1.add(0x1f18e);
        EmojiCodes1.add(0x1f191);
        EmojiCodes1.add(0x1f192);
        EmojiCodes1.add(0x1f193);
        EmojiCodes1.add(0x1f194);
        EmojiCodes1.add(0x1f195);
        EmojiCodes1.add(0x1f196);
        EmojiCodes1.add(0x1f197);
        EmojiCodes1.add(0x1f198);
        EmojiCodes1.add(0x1f199);
        EmojiCodes1.add(0x1f19a);
        EmojiCodes1.add(0x1f201);
        EmojiCodes1.add(0x1f202);
        EmojiCodes1.add(0x1f21a);
        EmojiCodes1.add(0x1f22f);
        EmojiCodes1.add(0x1f232);
        EmojiCodes1.add(0x1f232);
        EmojiCodes1.add(0x1f233);
        EmojiCodes1.add(0x1f234);
        EmojiCodes1.add(0x1f235);
        EmojiCodes1.add(0x1f236);
        EmojiCodes1.add(0x1f237);
        EmojiCodes1.add(0x1f238);
        EmojiCodes1.add(0x1f239);
        EmojiCodes1.add(0x1f23a);
        EmojiCodes1.add(0x1f250);
        EmojiCodes1.add(0x1f251);

        // Several of these values are also in the first set; for emoji detection the overlap makes
        // no difference.
        EmojiCodes2_skin.add(0x1f385);
        EmojiCodes2_skin.add(0x1f3c3);
        EmojiCodes2_skin.add(0x1f3c4);
        EmojiCodes2_skin.add(0x1f3ca);
        EmojiCodes2_skin.add(0x1f3cb);
        EmojiCodes2_skin.add(0x1f442);
        EmojiCodes2_skin.add(0x1f443);
        EmojiCodes2_skin.add(0x1f446);
        EmojiCodes2_skin.add(0x1f447);
        EmojiCodes2_skin.add(0x1f448);
        EmojiCodes2_skin.add(0x1f449);
        EmojiCodes2_skin.add(0x1f44a);
        EmojiCodes2_skin.add(0x1f44b);
        EmojiCodes2_skin.add(0x1f44c);
        EmojiCodes2_skin.add(0x1f44d);
        EmojiCodes2_skin.add(0x1f44e);
        EmojiCodes2_skin.add(0x1f44f);
        EmojiCodes2_skin.add(0x1f450);
        EmojiCodes2_skin.add(0x1f466);
        EmojiCodes2_skin.add(0x1f467);
        EmojiCodes2_skin.add(0x1f468);
        EmojiCodes2_skin.add(0x1f469);
        EmojiCodes2_skin.add(0x1f46e);
        EmojiCodes2_skin.add(0x1f470);
        EmojiCodes2_skin.add(0x1f471);
        EmojiCodes2_skin.add(0x1f472);
        EmojiCodes2_skin.add(0x1f473);
        EmojiCodes2_skin.add(0x1f474);
        EmojiCodes2_skin.add(0x1f475);
        EmojiCodes2_skin.add(0x1f476);
        EmojiCodes2_skin.add(0x1f477);
        EmojiCodes2_skin.add(0x1f478);
        EmojiCodes2_skin.add(0x1f47c);
        EmojiCodes2_skin.add(0x1f481);
        EmojiCodes2_skin.add(0x1f482);
        EmojiCodes2_skin.add(0x1f483);
        EmojiCodes2_skin.add(0x1f485);
        EmojiCodes2_skin.add(0x1f486);
        EmojiCodes2_skin.add(0x1f487);
        EmojiCodes2_skin.add(0x1f4aa);
        EmojiCodes2_skin.add(0x1f575);
        EmojiCodes2_skin.add(0x1f590);
        EmojiCodes2_skin.add(0x1f595);
        EmojiCodes2_skin.add(0x1f596);
        EmojiCodes2_skin.add(0x1f645);
        EmojiCodes2_skin.add(0x1f646);
        EmojiCodes2_skin.add(0x1f647);
        EmojiCodes2_skin.add(0x1f64b);
        EmojiCodes2_skin.add(0x1f64c);
        EmojiCodes2_skin.add(0x1f64d);
        EmojiCodes2_skin.add(0x1f64e);
        EmojiCodes2_skin.add(0x1f64f);
        EmojiCodes2_skin.add(0x1f6a3);
        EmojiCodes2_skin.add(0x1f6b4);
        EmojiCodes2_skin.add(0x1f6b5);
        EmojiCodes2_skin.add(0x1f6b6);
        EmojiCodes2_skin.add(0x1f6c0);
        EmojiCodes2_skin.add(0x1f918);
        EmojiCodes2_skin.add(0x261d);
        EmojiCodes2_skin.add(0x26f9);
        EmojiCodes2_skin.add(0x270a);
        EmojiCodes2_skin.add(0x270b);
        EmojiCodes2_skin.add(0x270c);
        EmojiCodes2_skin.add(0x270d);

        EmojiCodesMany.add(0x1f468);
        EmojiCodesMany.add(0x1f469);
        EmojiCodesMany.add(0x1f466);
        EmojiCodesMany.add(0x1f467);
    }

    /**
     * Sorted by first and then second element, which isNationalFlagPair() requires for its binary
     * search.
     */
    private static final Integer[][] NationalFlagPairs;

    /**
     * Looks the pair up with a lexicographic comparator; subtraction cannot overflow because every
     * value lies in a small range, so the sign of the first differing element decides the order.
     */
    private static boolean isNationalFlagPair(int code1, int code2) {
        Integer[] key = {code1, code2};
        int index = Arrays.binarySearch(NationalFlagPairs, key, new Comparator<Integer[]>() {
            @Override
            public int compare(Integer[] lhs, Integer[] rhs) {
                int cmp = 0;
                int min = Math.min(lhs.length, rhs.length);
                for (int i = 0; i < min; i++) {
                    cmp = lhs[i] - rhs[i];
                    if (cmp != 0) {
                        break;
                    }
                }
                return cmp;
            }
        });
        return index >= 0;
    }

    private static boolean isDiacriticalMarkCode(int cp) {
        // U+20D0 - U+20FF
        return (0x20D0 <= cp && cp <= 0x20FF);
    }

    private static boolean isNationalFlagCode(int cp) {
        return (0x1F1E6 <= cp && cp <= 0x1F1FF);
    }

    /**
     * Skin tone modifiers; a following modifier is kept in the same cluster as the character
     * before it.
     */
    private static boolean isSkinColorCode(int cp) {
        return (0x1F3FB <= cp && cp <= 0x1F3FF);
    }

    private static boolean isZeroWidthJoinerCode(int cp) {
        return cp == 0x200D;
    }

    /**
     * Text and emoji presentation selectors; either one joins the preceding cluster.
     */
    private static boolean isVariationSelectorCode(int codepoint) {
        return codepoint == 0xFE0E || codepoint == 0xFE0F;
    }

    /**
     * Uses the Unicode general category, so any non-spacing, spacing or enclosing mark joins the
     * preceding cluster.
     */
    private static boolean isCombiningCharacterCode(int codepoint) {
        if (codepoint == 0xE33) return true;    // U+0E33 is not a combining character but is joined to the previous one.
        switch (Character.getType(codepoint)) {
            case Character.NON_SPACING_MARK:
            case Character.COMBINING_SPACING_MARK:
            case Character.ENCLOSING_MARK:
                return true;
        }
        return false;
    }

    /**
     * Raised by setText() when the text changes and lowered at the end of prepare().
     */
    private boolean mTextModified = false;

    /**
     * True until prepare() has built a Paint and a valid content length, which covers a fresh
     * instance and any input setter that reset the length.
     */
    @Override
    public boolean needsToPrepare() {
        return mAutoAreaLength < 0 || mPaint == null;
    }

    @Override
    public boolean isEmpty() {
        // Null and empty text both count as empty.
        return TextUtils.isEmpty(mText);
    }


    /**
     * Order matters: the Paint and the size ladder must exist before the size is chosen, and the
     * size must be applied to mPaint before clusters are measured; the layout is only rebuilt when
     * mAutoAreaLength is negative.
     */
    @Override
    public void prepare() {
        // A fresh Paint each time drops any text size or alignment left over from the previous
        // run.
        mPaint = new Paint();

        setTypeface(getTypeface(mFontName));

        int style = Typeface.NORMAL;
        if (mIsBold && mIsItalic) {
            style = Typeface.BOLD_ITALIC;
        } else if (mIsBold) {
            style = Typeface.BOLD;
        } else if (mIsItalic) {
            style = Typeface.ITALIC;
        }

        // Typeface.create derives the styled variant from the base family chosen just above.
        Typeface typeface = Typeface.create(mTypefaceFamily, style);
        mPaint.setTypeface(typeface);

        String[] lines = getTextLines();

        // Built before size selection because both branches below read it through
        // getTextSizePointList().
        mFontSizePointList = prepareFontSizePointList(mPaint, lines);

        float maxTextSizePoint;
        // Named mode: takes max times the ratio and snaps it to the largest ladder entry not above
        // it; with entries [1, 2, 3, 4, 5, 6] and a target of 4.5, i stops at 3, giving 4 pt and
        // index 6 - 3 - 1 = 2.
        if (mTextSize != null) {
            maxTextSizePoint = getMaxTextSizePoint();
            maxTextSizePoint = maxTextSizePoint * mTextSize.sizeRate();
            final float areaBreadth = getAreaBreadth();

            // With no breadth the named mode is kept and the raw max-times-ratio value is used
            // unsnapped.
            if (areaBreadth > 0) {
                List<Float> textSizePointList = getTextSizePointList();
                int i = -1;
                for (float pt : textSizePointList) {
                    if (maxTextSizePoint < pt) {
                        break;
                    }
                    i++;
                }
                // A target below the smallest entry leaves i at -1, so it is clamped to the
                // smallest size.
                if (i < 0) {
                    i = 0;
                }
                maxTextSizePoint = textSizePointList.get(i);
                mTextSizeIndex = textSizePointList.size() - i - 1;
                mTextSize = null;
            }
        } else {
            List<Float> textSizePointList = getTextSizePointList();
            if (mTextSizeIndex == -1) {
                // indexOf compares boxed floats exactly; a point size not in the list gives -1,
                // which turns into an index equal to the list size and is then caught by the range
                // check below.
                int i = textSizePointList.indexOf(mTextSizePoint);
                mTextSizeIndex = textSizePointList.size() - i - 1;
            }
            int i = textSizePointList.size() - mTextSizeIndex - 1;
            // Any index outside the list falls back to the largest size, and the stored index is
            // reset to 0 to match.
            if (!(0 <= i && i < textSizePointList.size())) {
                i = textSizePointList.size() - 1;
                mTextSizeIndex = 0;
            }
            maxTextSizePoint = textSizePointList.get(i);

            // Auto-shrink in index mode steps down the ladder until the longest line fits the
            // available length, then climbs back to the largest size that still fits.
            if (mHorizontalAutoShrink && lines != null && !isLengthUnspecified()) {
                float areaLength = getAreaLength();

                // Inside a single layout, use the outer border's content length minus the image and barcode.
                Renderer parentRenderer = getParentRenderer();
                if (parentRenderer != null) {
                    Renderer grandParentRenderer = parentRenderer.getParentRenderer();
                    if (grandParentRenderer instanceof SingleLayoutRenderer) {
                        SingleLayoutRenderer layoutRenderer = (SingleLayoutRenderer) grandParentRenderer;
                        OuterBorderRenderer outerBorderRenderer = layoutRenderer.getOuterBorderRenderer();
                        if (outerBorderRenderer != null && !outerBorderRenderer.isLengthUnspecified()) {
                            areaLength = outerBorderRenderer.getContentLength();
                            BitmapRenderer bitmapRenderer = layoutRenderer.getBitmapRenderer();
                            // The image length is only subtracted when the image sits beside the
                            // text; for no image, centred or fill alignment it shares the space
                            // and takes nothing away.
                            if (bitmapRenderer != null
                                    && layoutRenderer.getImageAlign() != SingleLayoutRenderer.ImageAlign.None
                                    && layoutRenderer.getImageAlign() != SingleLayoutRenderer.ImageAlign.Center
                                    && layoutRenderer.getImageAlign() != SingleLayoutRenderer.ImageAlign.Fill) {
                                areaLength -= bitmapRenderer.getLengthOfContent();
                            }
                            BarcodeRenderer barcodeRenderer = layoutRenderer.getBarcodeRenderer();
                            if (barcodeRenderer != null) {
                                areaLength -= barcodeRenderer.getLengthOfContent();
                            }
                        }
                    }
                }

                // Preferred text size
                for (; i > 0; --i) {
                    final float textCharactorPixelCount = convertPointToPixel(textSizePointList.get(i));
                    final Paint paint = Utils.calculateTextSize(mPaint, textCharactorPixelCount, true);
                    String longestLine = "";
                    float textWidth = 0;
                    for (String line : lines) {
                        if (!isLandscape()) {
                            // Only a strictly longer line replaces the candidate, so among equal
                            // lengths the first line is used.
                            if (longestLine.length() < line.length()) {
                                FontMetrics fm = paint.getFontMetrics();
                                textWidth = line.length() * (fm.bottom - fm.top);
                                longestLine = line;
                            }
                        } else {
                            textWidth = Math.max(textWidth, paint.measureText(line));
                        }
                    }
                    if (textWidth <= areaLength) {
                        break;
                    }
                }
                // Max text size ( Above the `areaLength` )
                for (; i >= 0 && i < textSizePointList.size(); ++i) {
                    final float textCharactorPixelCount = convertPointToPixel(textSizePointList.get(i));
                    final Paint paint = Utils.calculateTextSize(mPaint, textCharactorPixelCount, true);
                    String longestLine = "";
                    float textWidth = Float.MAX_VALUE;
                    for (String line : lines) {
                        if (!isLandscape()) {
                            if (longestLine.length() < line.length()) {
                                FontMetrics fm = paint.getFontMetrics();
                                textWidth = line.length() * (fm.bottom - fm.top);
                                longestLine = line;
                            }
                        } else {
                            textWidth = Math.min(textWidth, paint.measureText(line));
                        }
                    }
                    // A non-positive areaLength never stops the climb, so the largest size ends up
                    // chosen.
                    if (areaLength > 0 && textWidth >= areaLength) {
                        break;
                    }
                }

                // Steps back to the last size below the limit; with entries 2 fitting and 3 too
                // wide, the climb stops at 3 and this returns to 2.
                if (i > 0) {
                    i--;
                }
                mTextSizeIndex = textSizePointList.size() - i - 1;
                maxTextSizePoint = textSizePointList.get(i);
                // Forces the layout below to be rebuilt with the newly chosen size.
                mAutoAreaLength = -1;
            }
        }

        // The floor applies to every mode, so a ladder entry below mMinimumTextSizePoint is raised
        // to the floor.
        float textSizePoint = (float) Math.max(maxTextSizePoint, mMinimumTextSizePoint);
        final float textSizePixel = convertPointToPixel(textSizePoint);
        // The pixel size is passed through Utils.calculateTextSize, and the text size of the Paint
        // it returns is what mPaint gets.
        final float textSize = Utils.calculateTextSize(mPaint, textSizePixel, true).getTextSize();
        mPaint.setTextSize(textSize);
        mTextSizePoint = textSizePoint;

        final boolean isLandscape = isLandscape();
        // The rest of prepare() runs only for a stale layout; otherwise only the Paint and size
        // above are refreshed and the existing mLineInfos stay.
        if (mAutoAreaLength < 0) {
            mAutoAreaLength = 0;

            // Landscape honours forced centring first and then mAlign; portrait always anchors at
            // the centre, because render() centres each cluster in its cell.
            if (isLandscape) {
                if (mForceAlignCenter) {
                    mPaint.setTextAlign(Paint.Align.CENTER);
                } else if (mAlign != null) {
                    mPaint.setTextAlign(mAlign);
                }
            } else {
                mPaint.setTextAlign(Paint.Align.CENTER);
            }

            mAutoAreaLength = 0;

            if (lines != null) {
                // Walks each line by code point and groups them into clusters: the next code point
                // joins the current cluster when it is a mark, selector, skin tone or joiner, or
                // when the current one is a regional indicator; otherwise the current cluster is
                // finished and a new one starts.
                mLineInfos = new LineInfo[lines.length];
                int lineNo = 0;
                for (String line : lines) {
                    final int length = line.length();
                    List<CharacterInfo> charInfoList = new ArrayList<CharacterInfo>();

                    int codePoint;
                    if (length > 0) {
                        codePoint = line.codePointAt(0);
                        // Index in UTF-16 units of the code point after the first, so
                        // supplementary characters that take two units are stepped over whole.
                        int i = line.offsetByCodePoints(0, 1);
                        List<Integer> codePoints = new ArrayList<Integer>();
                        codePoints.add(codePoint);
                        CharacterInfo info = new CharacterInfo();
                        if (isEmojiCodePoint(codePoint)) {
                            info.setEmoji(true);
                        }

                        int nextCodePoint;
                        while (i < length) {
                            nextCodePoint = line.codePointAt(i);

                            if (codePoints.size() > 0) {
                                if (isDiacriticalMarkCode(nextCodePoint)) {
                                    // Diacritical mark
                                } else if (isNationalFlagCode(codePoint)) {
                                    // National flag
                                } else if (isSkinColorCode(nextCodePoint)) {
                                    // Skin Color
                                } else if (isZeroWidthJoinerCode(codePoint) || isZeroWidthJoinerCode(nextCodePoint)) {
                                    // Zero width joiner
                                } else if (isVariationSelectorCode(nextCodePoint)) {
                                    // Variation selector
                                } else if (isCombiningCharacterCode(nextCodePoint)) {
                                    // Combining character
                                } else {
                                    // A two-code-point cluster ending in the text presentation
                                    // selector is drawn as text, not emoji; for example 0x2764
                                    // followed by 0xFE0E.
                                    if (codePoint == 0xFE0E && codePoints.size() == 2) {
                                        info.setEmoji(false);
                                    }
                                    fillCharacterInfo(info, codePoints);
                                    charInfoList.add(info);
                                    codePoints = null;
                                    info = null;
                                }
                            }

                            // Regional indicators pair only with a listed partner: a listed pair
                            // becomes one cluster, otherwise the lone indicator is finished alone;
                            // in both cases the cluster is finished here and a new one starts.
                            if (isNationalFlagCode(codePoint)) {
                                boolean isNationalFlagPair = isNationalFlagPair(codePoint, nextCodePoint);
                                if (isNationalFlagPair) {
                                    // National Flag Pairs
                                    codePoints.add(nextCodePoint);
                                }
                                fillCharacterInfo(info, codePoints);
                                charInfoList.add(info);
                                if (isNationalFlagPair) {
                                    i = line.offsetByCodePoints(i, 1);
                                    // A pair that ends the line leaves nothing pending, so the
                                    // flush after the loop is skipped.
                                    if (i >= length) {
                                        codePoints = null;
                                        info = null;
                                        break;
                                    }
                                    codePoint = line.codePointAt(i);
                                } else {
                                    codePoint = nextCodePoint;
                                }
                                codePoints = null;
                                info = null;
                            } else {
                                codePoint = nextCodePoint;
                            }

                            if (codePoints == null) {
                                codePoints = new ArrayList<Integer>();
                            }
                            if (info == null) {
                                info = new CharacterInfo();
                                info.setEmoji(false);
                            }


                            codePoints.add(codePoint);
                            // A later emoji code point or the emoji presentation selector marks
                            // the whole cluster as emoji, even when its first code point was not.
                            if (isEmojiCodePoint(codePoint) || codePoint == 0xFE0F) {
                                info.setEmoji(true);
                            }

                            i = line.offsetByCodePoints(i, 1);
                        }
                        // Finishes the last open cluster of the line.
                        if (info != null) {
                            fillCharacterInfo(info, codePoints);
                            charInfoList.add(info);
                        }
                    }
                    // An empty line still gets a LineInfo, with no clusters, so line count and
                    // line positions stay consistent.
                    CharacterInfo[] charInfos = new CharacterInfo[charInfoList.size()];
                    charInfoList.toArray(charInfos);
                    mLineInfos[lineNo] = new LineInfo();
                    mLineInfos[lineNo].setCharInfos(charInfos);
                    lineNo++;
                }

                // Large Paint with the default typeface used only to rasterize emoji;
                // createCharacterBitmap() scales its output down to the cell size.
                final Paint paint100pix = new Paint();
                paint100pix.setTextSize(256);
                // Height of one glyph row at the chosen size; it is the cell height in landscape
                // and the advance per cluster in portrait columns.
                final float glyphWidth = Utils.getTextHeight(mPaint);

                FontMetrics fm = mPaint.getFontMetrics();
                // fm.top is negative, so offsetting bounds by its negation measures y from the top
                // of the line box.
                final float fmAscent = fm.top;

                final float areaBreadth = getAreaBreadth();
                if (isLandscape) {
                    // The line pitch starts as an even share of the breadth; rotated text uses the
                    // glyph height instead, and unrotated text is capped at the glyph height and,
                    // for several lines, raised to at least the text-size height.
                    float lineHeight = getAreaBreadth() / mLineInfos.length;
                    if (mContentRotate == ContentRotate.Degree90 || mContentRotate == ContentRotate.Degree270) {
                        lineHeight = Utils.getTextHeight(mPaint);
                    } else {
                        final float maxTextCharactorPixelCount = Utils.getTextSizeHeight(mPaint);
                        if (lineHeight > glyphWidth) {
                            lineHeight = glyphWidth;
                        } else if (lineHeight < maxTextCharactorPixelCount && mLineInfos.length > 1) {
                            lineHeight = maxTextCharactorPixelCount;
                        }
                    }
                    float offsetY = (lineHeight - glyphWidth) / 2;

                    for (LineInfo info : mLineInfos) {
                        float lineWidth = 0;
                        CharacterInfo[] charInfos = info.getCharInfos();
                        for (CharacterInfo characterInfo : charInfos) {
                            // The cluster's x is the sum of the advances before it, so layout
                            // positions are left-aligned; render() adds the alignment shift later.
                            characterInfo.setOffsets(lineWidth, offsetY);
                            String text = characterInfo.toString();
                            android.graphics.Rect rect = new android.graphics.Rect();
                            mPaint.getTextBounds(text, 0, text.length(), rect);
                            RectF bounds = new RectF(rect);
                            bounds.offset(0, -fmAscent);
                            characterInfo.setBounds(bounds);
                            float measureText = mPaint.measureText(text);
                            characterInfo.setMeasuredWidth(measureText);

                            lineWidth += measureText;

                            if (characterInfo.isEmoji()) {
                                // The emoji cell is the cluster's advance wide and one glyph row
                                // tall, rounded to whole pixels.
                                int emojiWidth = Math.round(measureText);
                                int emojiHeight = Math.round(glyphWidth);
                                Bitmap bitmap = createCharacterBitmap(characterInfo, paint100pix, emojiWidth, emojiHeight);
                                characterInfo.setEmojiBitmap(bitmap);
                            }
                        }
                        info.setWidth(lineWidth);
                        info.setHeight(lineHeight);

                        // For 0 and 180 degrees the content length is the widest line; for 90 and
                        // 270 it becomes the total stacked height after the loop.
                        if (mContentRotate != ContentRotate.Degree90 && mContentRotate != ContentRotate.Degree270) {
                            mAutoAreaLength = Math.max(mAutoAreaLength, lineWidth);
                        }

                        offsetY += lineHeight;
                    }

                    if (mContentRotate == ContentRotate.Degree90 || mContentRotate == ContentRotate.Degree270) {
                        mAutoAreaLength = offsetY;
                    } else {
                        // Margins are added only for non-empty content: 15% of the text height on
                        // each side, 30% in total.
                        if (mAutoAreaLength > 0) {
                            mAutoAreaLength += getHorizontalRenderingMargin(mPaint) * 2;
                        }
                    }
                } else {
                    // Each line becomes a column of equal width, filled from the right: a breadth
                    // of 90 with three columns puts them at x 60, 30 and 0.
                    final float columnHeight = areaBreadth / mLineInfos.length;
                    final float baseviewOffsetX = areaBreadth - columnHeight;
                    float offsetX = baseviewOffsetX;
                    for (LineInfo info : mLineInfos) {
                        float offsetY = 0;
                        float lineWidth = 0;
                        float lineHeight = 0;
                        CharacterInfo[] charInfos = info.getCharInfos();
                        for (CharacterInfo characterInfo : charInfos) {
                            characterInfo.setOffsets(offsetX, offsetY);

                            String text = characterInfo.toString();
                            android.graphics.Rect rect = new android.graphics.Rect();
                            mPaint.getTextBounds(text, 0, text.length(), rect);
                            RectF bounds = new RectF(rect);
                            bounds.offset(0, -fmAscent);

                            float measureText = mPaint.measureText(text);
                            characterInfo.setMeasuredWidth(measureText);

                            RectF offsetRect;
                            if (characterInfo.isVerticalAllowed()) {
                                // Vertical allowed
                                lineWidth = Math.max(lineWidth, measureText);
                                // The cell rectangle swaps the measured bounds' axes, with its
                                // left taken from bounds.top and its top from bounds.left, and is
                                // one column wide and one glyph row tall; only the width
                                // contribution differs between the branches.
                                offsetRect = new RectF(bounds.top, bounds.left, bounds.top + columnHeight, bounds.left + glyphWidth);
                            } else {
                                lineWidth = Math.max(lineWidth, columnHeight);
                                offsetRect = new RectF(bounds.top, bounds.left, bounds.top + columnHeight, bounds.left + glyphWidth);
                            }
                            // Every cluster advances one glyph row down the column whatever its
                            // own size.
                            offsetY += glyphWidth;
                            lineHeight += glyphWidth;
                            characterInfo.setBounds(offsetRect);

                            if (characterInfo.isEmoji()) {
                                // Portrait emoji cells are one column wide by one glyph row tall.
                                int emojiWidth = Math.round(columnHeight);
                                int emojiHeight = Math.round(glyphWidth);
                                Bitmap bitmap = createCharacterBitmap(characterInfo, paint100pix, emojiWidth, emojiHeight);
                                characterInfo.setEmojiBitmap(bitmap);
                            }

                        }
                        info.setWidth(lineWidth);
                        info.setHeight(lineHeight);

                        // The content length in portrait is the tallest column.
                        mAutoAreaLength = Math.max(mAutoAreaLength, lineHeight);

                        offsetX -= columnHeight;
                    }
                    if (mAutoAreaLength > 0) {
                        mAutoAreaLength += getHorizontalRenderingMargin(mPaint) * 2;
                    }
                }
            }
        }

        mTextModified = false;
    }

    /**
     * Finds the largest size the breadth allows, optionally shrinks it so the widest line plus
     * margins fits the length, and returns the six ladder sizes in ascending order.
     */
    private Float[] prepareFontSizePointList(Paint paint, String[] lines) {
        float maxTextSizePoint = getMaxTextSizePoint(paint);

        // Shrink the maximum size so that the widest line fits into the area length.
        if (mHorizontalAutoShrink && lines != null && !isLengthUnspecified()) {
            // Length fitting is skipped for 90 and 270 degrees, where line width does not run
            // along the length.
            if (mContentRotate != ContentRotate.Degree90 && mContentRotate != ContentRotate.Degree270) {
                float areaLength = getAreaLength();
                final float maxTextCharactorPixelCount = convertPointToPixel(maxTextSizePoint);
                Paint maxPaint = Utils.calculateTextSize(paint, maxTextCharactorPixelCount, true);
                float textWidth = 0;
                for (String line : lines) {
                    textWidth = Math.max(textWidth, maxPaint.measureText(line));
                }
                textWidth += getHorizontalRenderingMargin(maxPaint) * 2;

                // Bisects between 0 and the maximum until the gap is at most 0.01 pt, keeping the
                // last midpoint tested; with a 20 pt maximum, 10 fits and raises the lower bound,
                // 15 does not and lowers the upper, and so on.
                if (textWidth > areaLength) {
                    final float shrinkStep = 0.01f;
                    float pt = maxTextSizePoint;
                    float min = 0;
                    while (maxTextSizePoint - min > shrinkStep) {
                        pt = (min + maxTextSizePoint) / 2;
                        Paint shrinkPaint = Utils.calculateTextSize(paint, convertPointToPixel(pt), true);
                        // A null Paint from Utils ends the search early with the current midpoint.
                        if (shrinkPaint == null) {
                            break;
                        }
                        textWidth = 0;
                        for (String line : lines) {
                            textWidth = Math.max(textWidth, shrinkPaint.measureText(line));
                        }
                        textWidth += getHorizontalRenderingMargin(shrinkPaint) * 2;
                        // A width exactly equal to the length counts as fitting.
                        if (textWidth <= areaLength) {
                            min = pt;
                        } else if (textWidth >= areaLength) {
                            maxTextSizePoint = pt;
                        }
                    }
                    maxTextSizePoint = pt;
                }
            }
        }

        final TextSize[] textSizes = TextSize.values();
        Float[] fontSizePointList = new Float[textSizes.length];
        int index = 0;
        while (index < textSizes.length) {
            // Fills from the smallest ratio upward; a 20 pt maximum gives about 3.54, 5, 7.07, 10,
            // 14.14 and 20.
            fontSizePointList[index] = maxTextSizePoint * textSizes[textSizes.length - index - 1].sizeRate();
            index++;
        }
        return fontSizePointList;
    }

    /**
     * Copies the cluster's code points into an int array stored on the info, then classifies it:
     * emoji are always upright, landscape text keeps the default false, and portrait text is
     * upright only if every code point is allowed.
     */
    private void fillCharacterInfo(CharacterInfo characterInfo, List<Integer> codePointList) {
        if (characterInfo != null && codePointList != null) {
            final int size = codePointList.size();
            int[] intArray = new int[size];
            for (int i = 0; i < size; i++) {
                intArray[i] = codePointList.get(i);
            }
            // The stored array is the same one the loop below writes into, so in portrait the
            // cluster's drawn text becomes the vertical substitutes.
            characterInfo.setCodePoints(intArray);

            if (!characterInfo.isEmoji()) {
                if (!isLandscape()) {
                    // check if converted vertical.
                    boolean isVerticalAllowed = true;
                    for (int i = 0; i < size; i++) {
                        int cp = codePointList.get(i);
                        intArray[i] = getCodePointForVerticalWriting(cp);
                        // Allowance is judged on the original code point, not on its substitute.
                        isVerticalAllowed = isVerticalAllowed && isVerticalWritingAllowed(cp);
                    }
                    characterInfo.setVerticalAllowed(isVerticalAllowed);
                }
            } else {
                characterInfo.setVerticalAllowed(true);
            }
        }
    }

    /**
     * Rasterizes a cluster with the large Paint and scales it to fit the cell while keeping its
     * aspect ratio, then converts it to a black-and-white bitmap through the SDK binarizer, using
     * the disk cache when possible.
     */
    private Bitmap createCharacterBitmap(CharacterInfo info, Paint paint, int width, int height) {
        int[] codePoints = info.getCodePoints();
        String text = new String(codePoints, 0, codePoints.length);
        float textWidth = paint.measureText(text);
        FontMetrics fm = paint.getFontMetrics();
        float textHeight = Utils.getTextHeight(paint);
        float dx = width / textWidth;
        float dy = height / textHeight;

        int textWidthInt = Math.round(textWidth);
        int textHeightInt = Math.round(textHeight);

        // The smaller ratio constrains: text 256 by 300 into a 40 by 32 cell gives dx 0.156 and dy
        // 0.107, so the width shrinks to round(256 × 0.107) = 27 and the height stays 32.
        if (dx > dy) {
            width = Math.round(textWidth * dy);
        } else if (dx < dy) {
            height = Math.round(textHeight * dx);
        }

        // The cache is keyed by the fitted size, so the same cluster at a different cell size is
        // rendered again.
        Bitmap bitmap = loadEmojiCache(codePoints, width, height);
        if (bitmap == null) {
            Bitmap textBitmap = Bitmap.createBitmap(Math.round(textWidth), Math.round(textHeight), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(textBitmap);
            // Drawing at -fm.top puts the baseline so the tallest glyph part starts at the
            // bitmap's top edge.
            canvas.drawText(text, 0, -fm.top, paint);
            try {
                bitmap = LWPrintBitmapBinarizer.convertByScreen(textBitmap, width, height, Color.BLACK);
                saveEmojiCache(bitmap, codePoints);
            } catch (OutOfMemoryError e) {
                System.gc();
            }
        }

        return bitmap;
    }

    /**
     * Treats getResolution() as pixels per inch and a point as 1/72 inch; at 360, 50 px is 10 pt.
     */
    private float convertPixelToPoint(float pixel) {
        return pixel / getResolution() * 72;
    }

    /**
     * Inverse of convertPixelToPoint: at a resolution of 360, 10 pt is 50 px.
     */
    private float convertPointToPixel(float pt) {
        return pt / 72 * getResolution();
    }

    /**
     * A code point is allowed upright if it is an exact listed code, a key of the substitution
     * table, or inside any listed range, checked in that order.
     */
    private boolean isVerticalWritingAllowed(int cp) {
        if (VerticalAllowedCodes.contains(cp)) {
            return true;
        }
        if (VerticalConversionTable.get(cp, -1) != -1) {
            return true;
        }

        for (CodeRange range : VerticalAllowedRanges) {
            if (range.contains(cp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Half of 30% of the text height, applied on each side; a text height of 40 px gives 6 px per
     * side.
     */
    private static float getHorizontalRenderingMargin(Paint paint) {
        return Utils.getTextHeight(paint) * 0.3f / 2;
    }

    /**
     * Draws the prepared layout: clips to the area, applies the caller's matrix and the content
     * rotation, then draws each cluster that intersects area, either along lines or in columns.
     */
    @Override
    public void render(Canvas canvas, Matrix matrix, RectF area) {
        if (mLineInfos == null) {
            return;
        }

        float areaLength = getAreaLength();
        float areaBreadth = getAreaBreadth();
        final RectF rectArea = new RectF(0, 0, areaLength, areaBreadth);
        final RectF clipArea = new RectF(rectArea);
        final FontMetrics fontMetrics = mPaint.getFontMetrics();
        float textHeight = Utils.getTextHeight(mPaint);
        // Extends the clip downward when one text row is taller than the breadth, so a single
        // oversized line is not cut; a breadth of 30 with text 40 tall gives a clip 40 tall.
        if (textHeight > clipArea.height()) {
            clipArea.bottom +=  textHeight - clipArea.height();
        }
        // The clip is mapped through the matrix before the canvas is concatenated, so it is
        // applied in the canvas's current coordinates.
        matrix.mapRect(clipArea);
        canvas.save();
        canvas.clipRect(clipArea);
        canvas.concat(matrix);

        // Colour is applied on every draw, so a subclass override of getTextColor() takes effect
        // without a new prepare().
        mPaint.setColor(getTextColor());

        RectF rect = new RectF(area);
        // Rotation pivots on the origin and then translates the content back into positive
        // coordinates; for 90 degrees a layout point (x, y) lands at (totalHeight - y, x). The
        // inverse maps the area and the visible rect back into layout coordinates for the tests
        // below.
        if (mContentRotate != null) {
            Matrix rotateMatrix = new Matrix();
            float totalHeight = 0;
            float totalWidth = 0;
            for (LineInfo info : mLineInfos) {
                totalHeight += info.getHeight();
                totalWidth = Math.max(totalWidth, info.getWidth());
            }
            switch (mContentRotate) {
                case Degree90 :
                    rotateMatrix.preRotate(90);
                    rotateMatrix.preTranslate(0, -totalHeight);
                    break;
                case Degree180:
                    rotateMatrix.preRotate(180);
                    rotateMatrix.preTranslate(-totalWidth, -areaBreadth);
                    break;
                case Degree270:
                    rotateMatrix.preRotate(270);
                    rotateMatrix.preTranslate(-totalWidth, 0);
                    break;
                default:
                    break;
            }
            canvas.concat(rotateMatrix);
            Matrix invert = new Matrix();
            rotateMatrix.invert(invert);
            invert.mapRect(rectArea);
            invert.mapRect(rect);
        }

        // Keeps the side margins that prepare() added to the content length clear of text.
        rectArea.inset(getHorizontalRenderingMargin(mPaint), 0);

        if (isLandscape()) {
            float offsetY = 0;
            float totalHeight = 0;
            for (LineInfo info : mLineInfos) {
                totalHeight += info.getHeight();
            }

            // Rotated lines stack across the area height and follow mAlign; unrotated lines are
            // centred vertically, except that several lines overflowing the area are pinned to the
            // top.
            if (mContentRotate == ContentRotate.Degree90 || mContentRotate == ContentRotate.Degree270) {
                if (mAlign == Paint.Align.LEFT) {
                    offsetY = 0;
                } else if (mAlign == Paint.Align.CENTER) {
                    offsetY = (rectArea.height() - totalHeight) / 2;
                } else if (mAlign == Paint.Align.RIGHT) {
                    offsetY = rectArea.height() - totalHeight;
                }
            } else {
                offsetY = (rectArea.height() - totalHeight) / 2;
                if (offsetY < 0 && mLineInfos.length > 1) {
                    offsetY = 0;
                }
            }

            for (LineInfo info : mLineInfos) {
                float offsetX = rectArea.left;

                CharacterInfo[] charInfos = info.getCharInfos();
                float lineWidth = info.getWidth();

                // Rotated lines are always centred; unrotated ones use forced centring, then right
                // alignment, and otherwise stay at the left edge.
                if (mContentRotate == ContentRotate.Degree90 || mContentRotate == ContentRotate.Degree270) {
                    offsetX += (rectArea.width() - lineWidth) / 2;
                } else if (mAlign == Paint.Align.CENTER || mForceAlignCenter) {
                    offsetX += (rectArea.width() - lineWidth) / 2;
                } else if (mAlign == Paint.Align.RIGHT) {
                    offsetX += rectArea.width() - lineWidth;
                }

                for (CharacterInfo characterInfo : charInfos) {
                    RectF offsetRect = characterInfo.getOffsetBounds();
                    offsetRect.offset(offsetX, offsetY);
                    // Clusters outside the requested rectangle are skipped without drawing.
                    if (rect.intersects(offsetRect.left, offsetRect.top, offsetRect.right, offsetRect.bottom)) {
                        float centerOffsetX = 0;
                        // mPaint was anchored at the centre or right in prepare(), so adding half
                        // or all of the cluster's advance keeps its left edge at the laid-out
                        // position.
                        if (mAlign == Paint.Align.CENTER || mForceAlignCenter) {
                            centerOffsetX = characterInfo.getMeasuredWidth() / 2;
                        } else if (mAlign == Paint.Align.RIGHT) {
                            centerOffsetX = characterInfo.getMeasuredWidth();
                        }

                        if (!characterInfo.isEmoji()) {
                            float x = characterInfo.getOffsetX() + offsetX + centerOffsetX;
                            // The baseline is the line's top plus the negated font top, mirroring
                            // the bounds offset used in prepare().
                            float y = characterInfo.getOffsetY() + offsetY - fontMetrics.top;
                            canvas.drawText(characterInfo.toString(), x, y, mPaint);
                        } else if (characterInfo.getEmojiBitmap() != null) {
                            Bitmap emojiBitmap = characterInfo.getEmojiBitmap();
                            RectF src = new RectF(0, 0, emojiBitmap.getWidth(), emojiBitmap.getHeight());
                            Matrix emojiMatrix = new Matrix();
                            // The emoji raster is scaled to fit and centred in the cluster's
                            // shifted bounds.
                            emojiMatrix.setRectToRect(src, offsetRect, Matrix.ScaleToFit.CENTER);
                            canvas.drawBitmap(emojiBitmap, emojiMatrix, null);
                        }
                    }
                }
            }
        } else {
            // Portrait
            int columnCount = mLineInfos.length;
            // Columns share the area height evenly; the horizontal inset above does not change it.
            float columnHeight = rectArea.height() / columnCount;

            // Centres one glyph row within each column.
            float offsetY = (columnHeight - Utils.getTextHeight(mPaint)) / 2;

            Matrix invert = new Matrix();
            // Frame turned 90 degrees counter-clockwise and shifted by the area height; upright
            // clusters are drawn in it, and the visible rect is mapped by its inverse for the
            // intersection tests.
            Matrix rotateLeft90 = new Matrix();
            rotateLeft90.preRotate(-90);
            rotateLeft90.preTranslate(-rectArea.height(), 0);
            RectF intersectArea = new RectF(rect);
            rotateLeft90.invert(invert);
            invert.mapRect(intersectArea);


            int columnCounter = 0;
            for (LineInfo info : mLineInfos) {
                float offsetX = rectArea.left;
                // Alignment along the length uses the column's total advance, which prepare()
                // stored as the line height in portrait.
                if (mAlign == Paint.Align.CENTER || mForceAlignCenter) {
                    offsetX += (rectArea.width() - info.getHeight()) / 2;
                } else if (mAlign == Paint.Align.RIGHT) {
                    offsetX += rectArea.width() - info.getHeight();
                }

                CharacterInfo[] charInfos = info.getCharInfos();

                if (charInfos != null) {
                    // Column pitch for upright clusters: the column width, or the widest cluster
                    // in it when that is larger.
                    float offsetSpaceSize = Math.max(columnHeight, info.getWidth());
                    float baseOffsetX = offsetX;
                    for (CharacterInfo characterInfo : charInfos) {
                        RectF offsetRect = characterInfo.getOffsetBounds();
                        if (offsetRect != null) {
                            // The stored rectangle has swapped axes, so the alignment shift along
                            // the length is applied to its y.
                            offsetRect.offset(0, offsetX);
                            if (intersectArea.intersects(offsetRect.left, offsetRect.top, offsetRect.right, offsetRect.bottom)) {
                                if (characterInfo.isVerticalAllowed()) {
                                    canvas.save();
                                    canvas.concat(rotateLeft90);
                                    // Positions the glyph centre (column + 0.5) pitches from the
                                    // top after rotation; with an area height of 90, a pitch of 30
                                    // and the first column, x is 75, which the frame maps to 15.
                                    float x = rectArea.height() - ((float) columnCounter + 0.5f) * offsetSpaceSize;
                                    float y = baseOffsetX - fontMetrics.top;
                                    if (!characterInfo.isEmoji()) {
                                        canvas.drawText(characterInfo.toString(), x, y, mPaint);
                                    } else if (characterInfo.getEmojiBitmap() != null) {
                                        Bitmap emojiBitmap = characterInfo.getEmojiBitmap();
                                        RectF src = new RectF(0, 0, emojiBitmap.getWidth(), emojiBitmap.getHeight());
                                        Matrix emojiMatrix = new Matrix();
                                        emojiMatrix.setRectToRect(src, offsetRect, Matrix.ScaleToFit.CENTER);
                                        canvas.drawBitmap(emojiBitmap, emojiMatrix, null);
                                    }
                                    canvas.restore();
                                } else {
                                    // Clusters not allowed upright are drawn unrotated, centred in
                                    // their cell at the column's row.
                                    float x = baseOffsetX + (offsetRect.height()) / 2;
                                    float y = (float) columnCounter * columnHeight + offsetY - fontMetrics.top;
                                    canvas.drawText(characterInfo.toString(), x, y, mPaint);
                                }
                            }
                            // Advances along the length by one cell, whether or not the cluster
                            // was drawn.
                            baseOffsetX += offsetRect.height();
                        }
                    }
                    // Only columns with a cluster array advance the counter used for row
                    // placement.
                    columnCounter++;
                }
            }
        }

        // Balances the save made before the clip, discarding the clip, the matrix and the
        // rotation.
        canvas.restore();
    }

    /**
     * For 90 and 270 degrees the length is the font's recommended line spacing from the prepared
     * Paint; otherwise it is mAutoAreaLength, which is -1 while the layout is stale.
     */
    @Override
    protected float getLengthOfContent() {
        if (mPaint != null) {
            if (mContentRotate == ContentRotate.Degree90 || mContentRotate == ContentRotate.Degree270) {
                return mPaint.getFontMetrics(null);
            }
        }
        return mAutoAreaLength;
    }

    /**
     * Breadth drives the maximum size and line pitch, so any change discards the layout.
     */
    @Override
    public void setAreaBreadthInch(float areaBreadthInch) {
        super.setAreaBreadthInch(areaBreadthInch);
        mAutoAreaLength = -1;
        mLineInfos = null;
    }

    /**
     * Length feeds auto-shrink and alignment, so any change discards the layout.
     */
    @Override
    public void setAreaLengthInch(float areaLengthInch) {
        super.setAreaLengthInch(areaLengthInch);
        mAutoAreaLength = -1;
        mLineInfos = null;
    }

    /**
     * Orientation picks between line and column layout, so a change discards it.
     */
    @Override
    public void setLandscape(boolean landscape) {
        super.setLandscape(landscape);
        mAutoAreaLength = -1;
        mLineInfos = null;
    }

    /**
     * Resolution changes every point-to-pixel conversion, so the layout is discarded.
     */
    @Override
    public void setResolution(int resolution) {
        super.setResolution(resolution);
        mAutoAreaLength = -1;
        mLineInfos = null;
    }

    /**
     * Deep-copies the layout, the Paint and each FontInfo so the clone can be prepared and drawn
     * independently; emoji bitmaps stay shared through CharacterInfo.clone().
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        TextRenderer renderer = (TextRenderer) super.clone();
        if (mLineInfos != null) {
            renderer.mLineInfos = new LineInfo[mLineInfos.length];
            int counter = 0;
            for (LineInfo info : mLineInfos) {
                renderer.mLineInfos[counter] = (LineInfo) info.clone();
                counter++;
            }
        }

        if (mPaint != null) {
            renderer.mPaint = new Paint(mPaint);
        }

        if (mFontList != null) {
            renderer.mFontList = new ArrayList<FontInfo>();
            for (FontInfo info : mFontList) {
                renderer.mFontList.add((FontInfo) info.clone());
            }
        }

        return renderer;
    }

    /**
     * Font height from ascent to descent (ascent is negative, so the difference is positive),
     * converted to points.
     */
    private float getTextPoint(Paint paint) {
        FontMetrics fontMetrics = paint.getFontMetrics();
        return convertPixelToPoint(fontMetrics.descent - fontMetrics.ascent);
    }

    /**
     * Hook for subclasses; render() reads it on every draw.
     */
    protected int getTextColor() {
        return Color.BLACK;
    }

    /**
     * Quarter-turn rotations of the content; 90 and 270 change how prepare() measures length and
     * how render() stacks lines.
     */
    public enum ContentRotate {
        Degree0,
        Degree90,
        Degree180,
        Degree270,
    }

    public enum LineBreakMode {
        Stretch,
        Clip,
        Reduction,
        Paragraph
    }

    /**
     * Each step scales by 1/√2, so two steps halve the size: with a 20 pt maximum, Medium is about
     * 14.14 pt and Small 10 pt.
     */
    public enum TextSize {
        Large(1),
        Medium(1.0 / Math.sqrt(2)),   // 2^(-1/2)
        Small(1.0 / 2.0),   // 2^(-1)
        TinyLarge(1.0 / (2 * Math.sqrt(2))),    // 2^(-3/2)
        TinyMedium(1.0 / 4.0),  // 2^(-2)
        TinySmall(1.0 / (4 * Math.sqrt(2)))  // 2^(-5/2)
        ;

        private double mSizeRate;

        TextSize(double rate) {
            mSizeRate = rate;
        }

        /**
         * Narrowed to float for the point arithmetic in prepare() and getTextSize().
         */
        float sizeRate() {
            return (float) mSizeRate;
        }
    }

    /**
     * Inclusive code point range used by the vertical-writing check.
     */
    private static class CodeRange {
        public CodeRange(int lower, int upper) {
            mLower = lower;
            mUpper = upper;
        }

        public boolean contains(int cp) {
            return mLower <= cp && cp <= mUpper;
        }

        private int mLower;
        private int mUpper;
    }

    static {
        // The tables are filled once at class load, before any instance can run prepare(), and
        // NationalFlagPairs is assigned here because it is final.
        initVerticalTables();
        initEmojiTables();
        // Regional indicator pairs that form national flags, sorted for binary search.
        NationalFlagPairs = new Integer[][] {
                {0x1F1E6,0x1F1E8},{0x1F1E6,0x1F1E9},{0x1F1E6,0x1F1EA},{0x1F1E6,0x1F1EB},{0x1F1E6,0x1F1EC},{0x1F1E6,0x1F1EE},{0x1F1E6,0x1F1F1},{0x1F1E6,0x1F1F2},{0x1F1E6,0x1F1F4},{0x1F1E6,0x1F1F6},{0x1F1E6,0x1F1F7},{0x1F1E6,0x1F1F8},{0x1F1E6,0x1F1F9},{0x1F1E6,0x1F1FA},{0x1F1E6,0x1F1FC},{0x1F1E6,0x1F1FD},{0x1F1E6,0x1F1FF},
                {0x1F1E7,0x1F1E6},{0x1F1E7,0x1F1E7},{0x1F1E7,0x1F1E9},{0x1F1E7,0x1F1EA},{0x1F1E7,0x1F1EB},{0x1F1E7,0x1F1EC},{0x1F1E7,0x1F1ED},{0x1F1E7,0x1F1EE},{0x1F1E7,0x1F1EF},{0x1F1E7,0x1F1F1},{0x1F1E7,0x1F1F2},{0x1F1E7,0x1F1F3},{0x1F1E7,0x1F1F4},{0x1F1E7,0x1F1F6},{0x1F1E7,0x1F1F7},{0x1F1E7,0x1F1F8},{0x1F1E7,0x1F1F9},{0x1F1E7,0x1F1FB},{0x1F1E7,0x1F1FC},{0x1F1E7,0x1F1FE},{0x1F1E7,0x1F1FF},
                {0x1F1E8,0x1F1E6},{0x1F1E8,0x1F1E8},{0x1F1E8,0x1F1E9},{0x1F1E8,0x1F1EB},{0x1F1E8,0x1F1EC},{0x1F1E8,0x1F1ED},{0x1F1E8,0x1F1EE},{0x1F1E8,0x1F1F0},{0x1F1E8,0x1F1F1},{0x1F1E8,0x1F1F2},{0x1F1E8,0x1F1F3},{0x1F1E8,0x1F1F4},{0x1F1E8,0x1F1F5},{0x1F1E8,0x1F1F7},{0x1F1E8,0x1F1FA},{0x1F1E8,0x1F1FB},{0x1F1E8,0x1F1FC},{0x1F1E8,0x1F1FD},{0x1F1E8,0x1F1FE},{0x1F1E8,0x1F1FF},
                {0x1F1E9,0x1F1EA},{0x1F1E9,0x1F1EC},{0x1F1E9,0x1F1EF},{0x1F1E9,0x1F1F0},{0x1F1E9,0x1F1F2},{0x1F1E9,0x1F1F4},{0x1F1E9,0x1F1FF},
                {0x1F1EA,0x1F1E6},{0x1F1EA,0x1F1E8},{0x1F1EA,0x1F1EA},{0x1F1EA,0x1F1EC},{0x1F1EA,0x1F1ED},{0x1F1EA,0x1F1F7},{0x1F1EA,0x1F1F8},{0x1F1EA,0x1F1F9},{0x1F1EA,0x1F1FA},
                {0x1F1EB,0x1F1EE},{0x1F1EB,0x1F1EF},{0x1F1EB,0x1F1F0},{0x1F1EB,0x1F1F2},{0x1F1EB,0x1F1F4},{0x1F1EB,0x1F1F7},
                {0x1F1EC,0x1F1E6},{0x1F1EC,0x1F1E7},{0x1F1EC,0x1F1E9},{0x1F1EC,0x1F1EA},{0x1F1EC,0x1F1EB},{0x1F1EC,0x1F1EC},{0x1F1EC,0x1F1ED},{0x1F1EC,0x1F1EE},{0x1F1EC,0x1F1F1},{0x1F1EC,0x1F1F2},{0x1F1EC,0x1F1F3},{0x1F1EC,0x1F1F5},{0x1F1EC,0x1F1F6},{0x1F1EC,0x1F1F7},{0x1F1EC,0x1F1F8},{0x1F1EC,0x1F1F9},{0x1F1EC,0x1F1FA},{0x1F1EC,0x1F1FC},{0x1F1EC,0x1F1FE},
                {0x1F1ED,0x1F1F0},{0x1F1ED,0x1F1F2},{0x1F1ED,0x1F1F3},{0x1F1ED,0x1F1F7},{0x1F1ED,0x1F1F9},{0x1F1ED,0x1F1FA},
                {0x1F1EE,0x1F1E8},{0x1F1EE,0x1F1E9},{0x1F1EE,0x1F1EA},{0x1F1EE,0x1F1F1},{0x1F1EE,0x1F1F2},{0x1F1EE,0x1F1F3},{0x1F1EE,0x1F1F4},{0x1F1EE,0x1F1F6},{0x1F1EE,0x1F1F7},{0x1F1EE,0x1F1F8},{0x1F1EE,0x1F1F9},
                {0x1F1EF,0x1F1EA},{0x1F1EF,0x1F1F2},{0x1F1EF,0x1F1F4},{0x1F1EF,0x1F1F5},
                {0x1F1F0,0x1F1EA},{0x1F1F0,0x1F1EC},{0x1F1F0,0x1F1ED},{0x1F1F0,0x1F1EE},{0x1F1F0,0x1F1F2},{0x1F1F0,0x1F1F3},{0x1F1F0,0x1F1F5},{0x1F1F0,0x1F1F7},{0x1F1F0,0x1F1FC},{0x1F1F0,0x1F1FE},{0x1F1F0,0x1F1FF},
                {0x1F1F1,0x1F1E6},{0x1F1F1,0x1F1E7},{0x1F1F1,0x1F1E8},{0x1F1F1,0x1F1EE},{0x1F1F1,0x1F1F0},{0x1F1F1,0x1F1F7},{0x1F1F1,0x1F1F8},{0x1F1F1,0x1F1F9},{0x1F1F1,0x1F1FA},{0x1F1F1,0x1F1FB},{0x1F1F1,0x1F1FE},
                {0x1F1F2,0x1F1E6},{0x1F1F2,0x1F1E8},{0x1F1F2,0x1F1E9},{0x1F1F2,0x1F1EA},{0x1F1F2,0x1F1EB},{0x1F1F2,0x1F1EC},{0x1F1F2,0x1F1ED},{0x1F1F2,0x1F1F0},{0x1F1F2,0x1F1F1},{0x1F1F2,0x1F1F2},{0x1F1F2,0x1F1F3},{0x1F1F2,0x1F1F4},{0x1F1F2,0x1F1F5},{0x1F1F2,0x1F1F6},{0x1F1F2,0x1F1F7},{0x1F1F2,0x1F1F8},{0x1F1F2,0x1F1F9},{0x1F1F2,0x1F1FA},{0x1F1F2,0x1F1FB},{0x1F1F2,0x1F1FC},{0x1F1F2,0x1F1FD},{0x1F1F2,0x1F1FE},{0x1F1F2,0x1F1FF},
                {0x1F1F3,0x1F1E6},{0x1F1F3,0x1F1E8},{0x1F1F3,0x1F1EA},{0x1F1F3,0x1F1EB},{0x1F1F3,0x1F1EC},{0x1F1F3,0x1F1EE},{0x1F1F3,0x1F1F1},{0x1F1F3,0x1F1F4},{0x1F1F3,0x1F1F5},{0x1F1F3,0x1F1F7},{0x1F1F3,0x1F1FA},{0x1F1F3,0x1F1FF},
                {0x1F1F4,0x1F1F2},
                {0x1F1F5,0x1F1E6},{0x1F1F5,0x1F1EA},{0x1F1F5,0x1F1EB},{0x1F1F5,0x1F1EC},{0x1F1F5,0x1F1ED},{0x1F1F5,0x1F1F0},{0x1F1F5,0x1F1F1},{0x1F1F5,0x1F1F2},{0x1F1F5,0x1F1F3},{0x1F1F5,0x1F1F7},{0x1F1F5,0x1F1F8},{0x1F1F5,0x1F1F9},{0x1F1F5,0x1F1FC},{0x1F1F5,0x1F1FE},
                {0x1F1F6,0x1F1E6},
                {0x1F1F7,0x1F1EA},{0x1F1F7,0x1F1F4},{0x1F1F7,0x1F1F8},{0x1F1F7,0x1F1FA},{0x1F1F7,0x1F1FC},
                {0x1F1F8,0x1F1E6},{0x1F1F8,0x1F1E7},{0x1F1F8,0x1F1E8},{0x1F1F8,0x1F1E9},{0x1F1F8,0x1F1EA},{0x1F1F8,0x1F1EC},{0x1F1F8,0x1F1ED},{0x1F1F8,0x1F1EE},{0x1F1F8,0x1F1EF},{0x1F1F8,0x1F1F0},{0x1F1F8,0x1F1F1},{0x1F1F8,0x1F1F2},{0x1F1F8,0x1F1F3},{0x1F1F8,0x1F1F4},{0x1F1F8,0x1F1F7},{0x1F1F8,0x1F1F8},{0x1F1F8,0x1F1F9},{0x1F1F8,0x1F1FB},{0x1F1F8,0x1F1FD},{0x1F1F8,0x1F1FE},{0x1F1F8,0x1F1FF},
                {0x1F1F9,0x1F1E6},{0x1F1F9,0x1F1E8},{0x1F1F9,0x1F1E9},{0x1F1F9,0x1F1EB},{0x1F1F9,0x1F1EC},{0x1F1F9,0x1F1ED},{0x1F1F9,0x1F1EF},{0x1F1F9,0x1F1F0},{0x1F1F9,0x1F1F1},{0x1F1F9,0x1F1F2},{0x1F1F9,0x1F1F3},{0x1F1F9,0x1F1F4},{0x1F1F9,0x1F1F7},{0x1F1F9,0x1F1F9},{0x1F1F9,0x1F1FB},{0x1F1F9,0x1F1FC},{0x1F1F9,0x1F1FF},
                {0x1F1FA,0x1F1E6},{0x1F1FA,0x1F1EC},{0x1F1FA,0x1F1F2},{0x1F1FA,0x1F1F8},{0x1F1FA,0x1F1FE},{0x1F1FA,0x1F1FF},
                {0x1F1FB,0x1F1E6},{0x1F1FB,0x1F1E8},{0x1F1FB,0x1F1EA},{0x1F1FB,0x1F1EC},{0x1F1FB,0x1F1EE},{0x1F1FB,0x1F1F3},{0x1F1FB,0x1F1FA},
                {0x1F1FC,0x1F1EB},{0x1F1FC,0x1F1F8},
                {0x1F1FD,0x1F1F0},
                {0x1F1FE,0x1F1EA},{0x1F1FE,0x1F1F9},
                {0x1F1FF,0x1F1E6},{0x1F1FF,0x1F1F2},{0x1F1FF,0x1F1FC},
        };
    }

}
