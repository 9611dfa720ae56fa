/*
 * Placeholder renderer for content with no text input. It never asks to be prepared, draws
 * nothing, always reports itself empty and gives a content length of zero.
 */
package com.epson.ilabel.draw.renderer.content;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.epson.ilabel.draw.renderer.Renderer;

/**
 * ダミーレンダラークラスです。
 * 文字列が、未入力のときに使用します。
 *
 */
public class EmptyRenderer extends Renderer{

    @Override
    public boolean needsToPrepare() {
        return false;
    }

    @Override
    public void prepare() {
    }

    @Override
    public void render( Canvas canvas, Matrix userMatrix, RectF snipRect ) {
    }

    @Override
    public boolean isEmpty(){
        return true;
    }

    @Override
    protected float getLengthOfContent() {
        return 0;
    }
}
