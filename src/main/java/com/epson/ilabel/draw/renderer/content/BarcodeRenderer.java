/*
 * Wraps three barcode child renderers, for QR code, DataMatrix and linear codes, and uses one mode
 * to decide which child is visible and which receives the calls. The constructor always adds all
 * three as children. setMode only toggles their visibility, so each child keeps its own text and
 * state when the mode changes. Text, preparation and content length are forwarded to the child
 * picked by the mode, and in Mode.None nothing is forwarded. During prepare the parent passes its
 * area to the active child, then sizes the child's rectangle from the length the child reports.
 */
package com.epson.ilabel.draw.renderer.content;

import android.graphics.RectF;

import com.epson.ilabel.draw.renderer.CompositeRenderer;
import com.epson.ilabel.draw.renderer.Renderer;

/**
 * バーコードの描画を行う
 * 真のイメージ描画は子クラスが担う
 *
 */
public class BarcodeRenderer extends CompositeRenderer {

    /**
     * None makes no child visible, so getText returns null, prepare does nothing and the content
     * length is zero.
     */
    public enum Mode {
        None,
        QRCode,
        Linear,
        DataMatrix
    }

    private QRCodeRenderer mQRCodeRenderer;
    private DataMatrixRenderer mDataMatrixRenderer;
    private LinearBarcodeRenderer mLinearBarcodeRenderer;

    private Mode mMode = Mode.None;

    /**
     * setMode runs last because it sets the visibility of all three children, so they must exist
     * first.
     */
    public BarcodeRenderer(Mode mode) {
        super();
        mQRCodeRenderer = new QRCodeRenderer();
        addChildRenderer(mQRCodeRenderer);
        mDataMatrixRenderer = new DataMatrixRenderer();
        addChildRenderer(mDataMatrixRenderer);
        mLinearBarcodeRenderer = new LinearBarcodeRenderer();
        addChildRenderer(mLinearBarcodeRenderer);
        setMode(mode);
    }

    //region ・Getter / Setter
    public QRCodeRenderer getQRCodeRenderer() { return mQRCodeRenderer; }
    public DataMatrixRenderer getDataMatrixRenderer() { return mDataMatrixRenderer; }
    public LinearBarcodeRenderer getLinearBarcodeRenderer() { return mLinearBarcodeRenderer; }

    /**
     * Replaces only the field and leaves the child list untouched; clone relies on this to point
     * the fields at the clone's children.
     */
    public void setQRCodeRenderer(QRCodeRenderer renderer) {
        this.mQRCodeRenderer = renderer;
    }

    public void setmDataMatrixRenderer(DataMatrixRenderer renderer) {
        this.mDataMatrixRenderer = renderer;
    }

    public void setLinearBarcodeRenderer(LinearBarcodeRenderer renderer) {
        this.mLinearBarcodeRenderer = renderer;
    }
    //endregion


    public void setMode(Mode mode) {
        mMode = mode;
        // At most one child is visible at a time, and none in Mode.None.
        setChildRendererVisible(mQRCodeRenderer, (mMode == Mode.QRCode));
        setChildRendererVisible(mDataMatrixRenderer, (mMode == Mode.DataMatrix));
        setChildRendererVisible(mLinearBarcodeRenderer, (mMode == Mode.Linear));

    }

    public Mode getMode() {
        return mMode;
    }

    /**
     * Only the active child receives the text, so switching mode later exposes whatever text the
     * other child already held.
     */
    public void setText(String text, boolean validate) {
        if (mMode == Mode.QRCode) {
            mQRCodeRenderer.setText(text, validate);
        }else if(mMode == Mode.DataMatrix){
            mDataMatrixRenderer.setText(text, validate);
        }else if (mMode == Mode.Linear) {
            mLinearBarcodeRenderer.setText(text, validate);
        }
    }

    public String getText() {
        if (mMode == Mode.QRCode) {
            return mQRCodeRenderer.getText();
        }else if(mMode == Mode.DataMatrix){
            return mDataMatrixRenderer.getText();
        }else if (mMode == Mode.Linear) {
            return mLinearBarcodeRenderer.getText();
        }
        return null;
    }

    private Renderer getVisibleRenderer() {

        if (mMode == Mode.QRCode) {
            return mQRCodeRenderer;
        }else if(mMode == Mode.DataMatrix){
            return mDataMatrixRenderer;
        }else if (mMode == Mode.Linear) {
            return mLinearBarcodeRenderer;
        }

        return null;
    }

    /**
     * リニアバーコードを含んでいるか？
     */
    public boolean hasLinearBarcode() {
        // True only when the linear child holds image data and linear is also the current mode.
        return mLinearBarcodeRenderer.hasBitmap() && getMode() == Mode.Linear;
    }

    //region ・Renderer関連
    @Override
    public boolean needsToPrepare() {
        Renderer renderer = getVisibleRenderer();
        if (renderer != null) {
            return renderer.needsToPrepare();
        }
        return false;
    }

    @Override
    public void prepare() {
        Renderer renderer = getVisibleRenderer();
        if (renderer != null) {
            float breadth = getAreaBreadth();
            if (isLengthUnspecified()) {
                // In BitmapRenderer.setAreaLengthInch, Float.MIN_VALUE counts as no change while
                // the length is unspecified, so repeating an auto-length prepare does not discard
                // a cached image.
                renderer.setAreaLengthInch(Float.MIN_VALUE); // AutoLengthの際はラインを最小サイズにする
            } else {
                renderer.setAreaLengthInch(getAreaLengthInch());
            }
            renderer.setAreaBreadth(breadth);
            // Length and breadth are set before this call because the child sizes its content from
            // them.
            renderer.prepare();      // 子のprepare

            // 子の描画領域を設定
            RectF renderingLine = new RectF(0f, 0f, renderer.getAreaLength(), breadth);
            setChildRendererRect(renderer, renderingLine);
        }
    }

    @Override
    public boolean isContentRenderer() {
        return true;
    }

    @Override
    protected float getLengthOfContent() {

        float length = 0f;
        Renderer renderer = getVisibleRenderer();
        if (renderer != null) {
            length = renderer.getAreaLength();
        }
        return length;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {

        // The loop is needed because the typed fields copied by super.clone still point at this
        // renderer's children; each is replaced by the child of matching type found in the clone's
        // own list.
        BarcodeRenderer cloned = (BarcodeRenderer)super.clone();
        int count = cloned.getChildCount();
        for( int i = 0; i < count;++i) {
            Renderer renderer = cloned.getChildAt(i);
            if (renderer instanceof QRCodeRenderer){
                cloned.setQRCodeRenderer((QRCodeRenderer) renderer);
            }else if (renderer instanceof DataMatrixRenderer){
                cloned.setmDataMatrixRenderer((DataMatrixRenderer) renderer);
            }else if (renderer instanceof LinearBarcodeRenderer){
                cloned.setLinearBarcodeRenderer((LinearBarcodeRenderer) renderer);
            }
        }

        return cloned;
    }
    //endregion

}
