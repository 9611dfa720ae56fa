/*
 * Feeds page content to the LWPrintDraw print callbacks from a list of renderers, one page per
 * renderer. Page numbers from the callbacks start at 1 and become list indexes as page - 1. The
 * page count, sizes, margin and drawing for a page all read the same list entry, so replacing the
 * list between callbacks changes what a page number refers to.
 */
package com.epson.ilabel.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.epson.ilabel.draw.renderer.MarginRenderer;
import com.epson.ilabel.draw.renderer.Renderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.lwprint.sdk.LWPrintDraw;

import java.util.ArrayList;
import java.util.List;

/**
 * レンダラーリストの印刷描画クラス
 */
public class RendererListPrintDraw extends LWPrintDraw {

    private List<Renderer> mRendererList = new ArrayList<Renderer>();

    public RendererListPrintDraw(List<TapeRenderer> rendererList) {
        super();
        setRendererList(rendererList);
    }

    /**
     * Clears the list and adds a clone of each element. An element whose clone throws
     * CloneNotSupportedException is left out, so each failure lowers the page count by one.
     */
    public <T extends Renderer> void setRendererList(List<T> mRendererList){
        this.mRendererList.clear();
        for(T r: mRendererList) {
            try {
                this.mRendererList.add((Renderer) r.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void beginJob() {
        super.beginJob();
    }

    @Override
    public void beginPage(int page) {

        // prepare() runs on the stored renderer itself. The sizes and drawing use getRendererAt,
        // which for a TapeRenderer swaps in its getRendererForPrint() result.
        Renderer r = mRendererList.get(page - 1);
        r.prepare();
    }

    @Override
    public void drawContent(Canvas canvas, int page) {

        Renderer r = getRendererAt(page - 1);

        RectF rect = new RectF(
                0, 0,
                r.getAreaLength(), r.getAreaBreadth()
        );

        // キャンバスの塗りつぶし
        canvas.drawColor(Color.WHITE);

        // 現在の座標へ戻す為にミラーマトリクスを取得
        Matrix mirror = canvas.getMatrix();

        // 逆行列取得
        Matrix inverse = new Matrix();
        // Undoing the canvas's current matrix lets the renderer draw in untransformed coordinates,
        // and it gets the original matrix to apply itself. A matrix that cannot be inverted leaves
        // inverse as the identity.
        mirror.invert(inverse);

        // 鏡面状態の状態をキャンバス座標
        canvas.save();
        canvas.concat(inverse);

        // 描画
        r.render(canvas, mirror, rect);

        // 上記の逆行列を戻す
        canvas.restore();
    }

    @Override
    public void endJob() {
        super.endJob();
    }

    @Override
    public void endPage() {
        super.endPage();
    }

    @Override
    public int getContentHeightForPage(int page) {
        return Math.round(getRendererAt(page - 1).getAreaBreadth());
    }

    @Override
    public int getContentMarginForPage(int page) {
        return getMarginForPage(page - 1);
    }

    @Override
    public int getContentWidthForPage(int page) {
        return Math.round(getRendererAt(page - 1).getAreaLength());
    }

    @Override
    public int getNumberOfPages() {
        return mRendererList.size();
    }

    private Renderer getRendererAt(int index) {
        Renderer renderer = mRendererList.get(index);
        return (renderer instanceof TapeRenderer) ? ((TapeRenderer) renderer).getRendererForPrint() : renderer;
    }

    /**
     * Only a TapeRenderer with a horizontal margin renderer gives a margin, its rounded left
     * margin; every other case gives 0.
     */
    private int getMarginForPage(int index) {
        Renderer renderer = mRendererList.get(index);
        if (renderer instanceof TapeRenderer) {
            MarginRenderer marginRenderer = ((TapeRenderer) renderer).getHorizontalMarginRenderer();
            if (marginRenderer != null) {
                return Math.round(marginRenderer.getLeftMargin());
            }
        }
        return 0;
    }
}
