// Stand-in for the label printer's SDK: the drawing side of a print job. The job asks it for the
// pages and their size in printer dots and has it draw each page (numbered from 1) on a canvas.
package com.epson.lwprint.sdk;

import android.graphics.Canvas;

public abstract class LWPrintDraw {
    public void beginJob() {
    }

    public void endJob() {
    }

    public void beginPage(int page) {
    }

    public void endPage() {
    }

    public abstract int getNumberOfPages();

    /** Length of the label along the tape. */
    public abstract int getContentWidthForPage(int page);

    /** Printable breadth across the tape. */
    public abstract int getContentHeightForPage(int page);

    public abstract int getContentMarginForPage(int page);

    public abstract void drawContent(Canvas canvas, int page);
}
