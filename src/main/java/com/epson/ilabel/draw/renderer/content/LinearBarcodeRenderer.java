/*
 * Draws a one-dimensional barcode as a cached bitmap centred in the rendering area. Setters that
 * change an input of the barcode only mark the renderer dirty instead of regenerating. prepare
 * builds the bitmap with LWPrintBarcode.makeCode from the text, settings, area breadth and
 * resolution, then clears the flag. render and getLengthOfContent use that cached bitmap, so
 * prepare must run after changes before they reflect the new settings.
 */
package com.epson.ilabel.draw.renderer.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.epson.ilabel.draw.renderer.RenderUtils;
import com.epson.ilabel.draw.renderer.Renderer;
import com.epson.lwprint.sdk.LWPrintBarcode;

/**
 * １次元バーコードの描画クラスです。<br>
 */
public class LinearBarcodeRenderer  extends Renderer{

    /**
     * バーコードとして埋め込む文字列
     */
    private String   mText;

    /**
     * バーコードタイプ(LWPrintBarcode.Type)
     */
    private LWPrintBarcode.Type  mType;

    /**
     * 生成したバーコードのビットマップ
     */
    private transient Bitmap mBitmap;

    /**
     * 描画用のPaint
     */
    private transient Paint  mPaint;

    /**
     * ｐｒｅｐａｒｅを必要とするかのフラグ
     */
    private boolean mNeedsToPrepare;

    /**
     * チェックデジットを使用するか
     */
    private boolean mCheckDigitFlag;

    /**
     * バーコードの下に文字を表示するか
     */
    private boolean mShowTextFlag;

    /**
     * 詳細１（幅）
     */
    private LWPrintBarcode.Width mWidth = LWPrintBarcode.Width.Standard;

    /**
     * 詳細２（幅比率）
     */
    private LWPrintBarcode.Ratio mRatio = LWPrintBarcode.Ratio.Medium;

    /**
     * 高さが伸縮可能か
     */
    private boolean mStretchFlag;


    /**
     * バーコードとして埋め込む文字列ゲッター
     * @return  バーコードとして埋め込む文字列
     */
    public String getText(){
        return mText;
    }
    /**
     * バーコードとして埋め込む文字列の設定
     * @param text   バーコードとして埋め込む文字列
     * @param forcePrepare   true:強制的にpreapreが必要と設定
     */
    public void setText(String text, boolean forcePrepare){
        // TextUtils.equals treats two nulls as equal. A text change drops the bitmap at once,
        // unlike the other setters, which keep the old bitmap drawable until prepare runs.
        if( forcePrepare || !TextUtils.equals( text, mText ) ){
            mText = text;
            mBitmap = null;
            // 再度バーコードの生成が必要
            mNeedsToPrepare = true;
        }
    }

    /***
     * タイプゲッター
     * @return  描画タイプ
     */
    public LWPrintBarcode.Type getType(){
        return mType;
    }

    /***
     * タイプ設定
     * @param type  描画タイプ
     */
    public void setType(LWPrintBarcode.Type type){
        if( mType != type ){
            mType = type;
            // 再度バーコードの生成が必要
            mNeedsToPrepare = true;
        }
    }

    /**
     * チェックデジットを使用するか
     * @return 利用するか
     */
    public boolean usesCheckDigit(){
        return mCheckDigitFlag;
    }

    /**
     * チェックデジットを使用するかを設定
     * @param b 利用するか
     */
    public void setCheckDigitFlag(boolean b){
        if( mCheckDigitFlag != b ){
            mCheckDigitFlag = b;
            // 再度バーコードの生成が必要
            mNeedsToPrepare = true;
        }
    }

    /**
     * バーコードの下に文字を表示するか
     * @return 表示するか
     */
    public boolean showsText(){
        return mShowTextFlag;
    }

    /**
     * バーコードの下に文字を表示するかを設定
     * @param b 表示するか
     */
    public void setShowTextFlag(boolean b){
        if( mShowTextFlag != b ){
            mShowTextFlag = b;
            // 再度バーコードの生成が必要
            mNeedsToPrepare = true;
        }
    }

    /**
     * 詳細１（幅）
     * @return 詳細１（幅）
     */
    public LWPrintBarcode.Width getWidth(){
        return mWidth;
    }

    /**
     * 詳細１（幅）を設定
     */
    public void setWidth( LWPrintBarcode.Width val ){
        if( mWidth != val ){
            mWidth = val;
            // 再度バーコードの生成が必要
            mNeedsToPrepare = true;
        }
    }

    /**
     * 詳細２（幅比率）
     * @return 詳細２（幅比率）
     */
    public LWPrintBarcode.Ratio getRatio(){
        return mRatio;
    }

    /**
     * 詳細２（幅比率）の設定
     */
    public void setRatio( LWPrintBarcode.Ratio ratio ){
        if( mRatio != ratio ){
            mRatio = ratio;
            // 再度バーコードの生成が必要
            mNeedsToPrepare = true;
        }
    }

    /**
     * Stays true while marked dirty after non-text changes, because only a text change or a failed
     * or empty prepare clears the bitmap.
     */
    public boolean hasBitmap(){
        return mBitmap != null;
    }

    /**
     * 解像度を設定する。<br>
     * @param resolution           　解像度
     */
    @Override
    public void setResolution(int resolution ){
        // The check runs before super stores the value, since afterwards getResolution would
        // already match and the change would go unnoticed.
        if(resolution != getResolution() ){
            mNeedsToPrepare = true;
        }
        super.setResolution( resolution );
    }

    /**
     * コンストラクタ
     */
    public LinearBarcodeRenderer(){
        mPaint = new Paint();
    }

    @Override
    public boolean needsToPrepare() {
        return mNeedsToPrepare;
    }

    /**
     * 文字列が空か判定します。
     * @return  true : 未入力　 false : 入力あり
     */
    @Override
    public boolean isEmpty(){
        // Null or empty text counts as empty; type and other settings are not considered.
        return TextUtils.isEmpty( mText );
    }

    @Override
    public void prepare(){
        //バーコード設定
        if( !TextUtils.isEmpty( mText ) ){
            // The area breadth, truncated to an int, is the size argument given to makeCode.
            int w =  (int)getAreaBreadth();
            // getBytes() encodes with the platform default charset.
            Bitmap bitmap = LWPrintBarcode.makeCode(mText.getBytes(), mType,
                    mWidth, mRatio, mShowTextFlag, mCheckDigitFlag, w, getResolution() );
            // When makeCode returns null, no bitmap is kept, so render draws nothing and the
            // length is 0.
            if( bitmap != null ){
                mBitmap = RenderUtils.createTransparentBitmap( bitmap );
            }else{
                mBitmap = null;
            }
        }else{
            mBitmap = null;
        }
        // Cleared on every path, including empty text or failed generation, so the renderer stays
        // clean until an input changes.
        mNeedsToPrepare = false;
    }

    @Override
    public void render( Canvas canvas, Matrix userMatrix, RectF area ) {
        if( mBitmap != null ){ // ビットマップがない（生成できなかった）場合は何も表示しない
            float areaWidth;
            float areaHeight;
            // Outside landscape, rendering width and height are swapped before centring.
            if( isLandscape() ){
                areaWidth = getRenderingWidth();
                areaHeight = getRenderingHeight();
            }else{
                areaWidth = getRenderingHeight();
                areaHeight = getRenderingWidth();
            }
            // 描画領域の中央に配置する
            float left = (areaWidth - mBitmap.getWidth()) / 2;
            float top = (areaHeight - mBitmap.getHeight()) / 2;
            // save and restore limit userMatrix to this draw, so later drawing on the canvas is
            // not transformed.
            canvas.save();
            canvas.concat(userMatrix);
            canvas.drawBitmap( mBitmap, left, top, mPaint );
            canvas.restore();
        }
    }

    @Override
    protected float getLengthOfContent() {
        // Returns 0 while dirty even if an old bitmap is still held, so the length only comes from
        // a bitmap built with the current settings.
        if( mBitmap != null && !mNeedsToPrepare ){
            return mBitmap.getWidth();
        }else{
            return 0;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // After the inherited clone, the clone gets a new Paint built from mPaint, and the bitmap
        // is passed through Bitmap.createBitmap.
        LinearBarcodeRenderer dsec = (LinearBarcodeRenderer) super.clone();
        if( mBitmap != null ){
            dsec.mBitmap = Bitmap.createBitmap( mBitmap );
        }
        if( mPaint != null ){
            dsec.mPaint = new Paint( mPaint );
        }
        return dsec;
    }

}
