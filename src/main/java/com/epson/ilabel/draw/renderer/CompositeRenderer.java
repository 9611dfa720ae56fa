/*
 * Arranges child renderers in a tree, giving each child a rectangle in its parent's coordinates
 * and a visibility flag. Landscape and resolution settings are pushed down to every child.
 * Rendering walks the children in list order, clipping each one and translating the matrix into
 * its rectangle. A single private traversal visits descendants in pre- or post-order, shifting
 * each rectangle into the coordinates of the composite where the walk started; its handler stops
 * the whole walk by returning false. The search and query helpers are all built on that traversal,
 * and clone() deep-copies every child entry.
 */
package com.epson.ilabel.draw.renderer;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.epson.ilabel.draw.renderer.content.BarcodeRenderer;
import com.epson.ilabel.draw.renderer.content.BitmapRenderer;
import com.epson.ilabel.draw.renderer.content.DataMatrixRenderer;
import com.epson.ilabel.draw.renderer.content.OuterBorderRenderer;
import com.epson.ilabel.draw.renderer.content.QRCodeRenderer;
import com.epson.ilabel.draw.renderer.content.TextRenderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public abstract class CompositeRenderer extends Renderer {
    /**
     * Each entry pairs a child, which may be null, with its rect and visibility flag; the list
     * order sets both drawing order and pre-order traversal order.
     */
    private List<RendererRectInfo> mChildInfos = new ArrayList<RendererRectInfo>();

    /**
     * Returning true continues the walk and false stops the whole traversal, including enclosing
     * levels.
     */
    public interface EnumerationHandler<T extends Renderer> {
        boolean handleDescendant(T renderer, RectF rect);
    }

    public interface RenderHandler {
        boolean shouldRender(Renderer renderer);
    }

    /**
     * Uses post-order, so children are tried from last to first and each subtree is tried before
     * its own root, with this composite tried last. The first visible match whose rect holds the
     * point wins; when no target classes are given, every renderer qualifies. For example, with
     * two overlapping children that both contain the point, the later one in the list is returned.
     */
    public Renderer getDescendantAtPoint(final float x, final float y, Class<?>... targets) {
        final Container<Renderer> container = new Container<Renderer>();
        final Set<Class<?>> targetClasses = new HashSet<Class<?>>();
        if (targets != null)
            for (Class<?> obj : targets)
                targetClasses.add(obj);

        enumerateDescendants(new EnumerationHandler<Renderer>() {
            public boolean handleDescendant(Renderer renderer, RectF rect) {
                boolean isTarget = false;
                if (targetClasses != null)
                    for (Class<?> target : targetClasses) {
                        if (target.isInstance(renderer)) {
                            isTarget = true;
                            break;
                        }
                    }
                // An empty target set means no class filter.
                if ((targetClasses == null || targetClasses.size() == 0 || isTarget) &&
                        rect.contains(x, y)) {
                    container.obj = renderer;
                    return false;
                } else
                    return true;
            }
        }, Renderer.class, false);
        return container.obj;
    }

    /**
     * Returns the rect shifted into this composite's coordinates, or null when the renderer is not
     * reached. A hidden child is not reached, and neither is anything beneath it. For this
     * composite itself the result is (0, 0, area length, area breadth).
     */
    public RectF getDescendantRect(final Renderer descendantRenderer) {
        final Container<RectF> rectContainer = new Container<RectF>();

        enumerateDescendants(new EnumerationHandler<Renderer>() {
            public boolean handleDescendant(Renderer renderer, RectF rect) {
                if (renderer == descendantRenderer) {
                    rectContainer.obj = rect;
                    return false;
                } else
                    return true;
            }
        }, Renderer.class);
        return rectContainer.obj;
    }

    @Override
    public boolean isEmpty() {
        // Null children, hidden children and empty children do not make the composite non-empty.
        for (RendererRectInfo rectInfo : mChildInfos)
            if (rectInfo.isVisible() && rectInfo.renderer != null && !rectInfo.renderer.isEmpty())
                return false;
        return true;
    }

    @Override
    public boolean needsToPrepare() {
        // Unlike isEmpty(), this also counts hidden children.
        for (RendererRectInfo rectInfo : mChildInfos)
            if (rectInfo.renderer != null && rectInfo.renderer.needsToPrepare())
                return true;
        return false;
    }

    @Override
    public void setLandscape(boolean landscape) {
        super.setLandscape(landscape);
        for (RendererRectInfo rectInfo : mChildInfos)
            if (rectInfo.renderer != null)
                rectInfo.renderer.setLandscape(landscape);
    }

    @Override
    public void setResolution(int resolution) {
        super.setResolution(resolution);
        for (RendererRectInfo rectInfo : mChildInfos)
            if (rectInfo.renderer != null)
                rectInfo.renderer.setResolution(resolution);
    }

    /**
     * A non-content composite child always passes the handler check and is recursed into with the
     * same handler, so the handler filters only content renderers and other non-composite leaves.
     * A child is skipped when it is null, hidden, or outside clipRect.
     */
    public void render(Canvas canvas, Matrix matrix, RectF clipRect, RenderHandler renderHandler) {
        for (RendererRectInfo rectInfo : mChildInfos) {
            CompositeRenderer childComposite = null;
            if (rectInfo.renderer instanceof CompositeRenderer && !rectInfo.renderer.isContentRenderer())
                childComposite = (CompositeRenderer)rectInfo.renderer;

            boolean isRender = true;
            if (renderHandler != null) {
                isRender = renderHandler.shouldRender(rectInfo.renderer) || childComposite != null;
            }

            if (rectInfo.renderer != null && rectInfo.getRect() != null && rectInfo.isVisible() && isRender){
                // Works on a copy because intersect() changes the rect in place. For a child at
                // (10,20,50,60) and a clip of (0,0,30,30), the intersection is (10,20,30,30),
                // which the offset turns into child-local (0,0,20,10) while the matrix is
                // pre-translated by (10,20).
                RectF rect = new RectF(rectInfo.getRect());
                if (clipRect != null) {
                    if (!rect.intersect(clipRect))
                        continue;
                }
                float translateX = rectInfo.getRect().left;
                float translateY = rectInfo.getRect().top;
                // pushMatrix and popMatrix bracket this child's translation, so the next sibling
                // is drawn with the parent's transform.
                pushMatrix(matrix);
                rect.offset(-translateX, -translateY);
                matrix.preTranslate(translateX, translateY);

                if (childComposite != null) {
                    childComposite.render(canvas, matrix, rect, renderHandler);
                } else {
                    rectInfo.renderer.render(canvas, matrix, rect);
                }
                popMatrix(matrix);
            }
        }
    }

    /**
     * Final, so subclasses customize drawing through their children and this entry point always
     * draws with no handler.
     */
    @Override
    public final void render(Canvas canvas, Matrix matrix, RectF clipRect) {
        render(canvas, matrix, clipRect, null);
    }

    /**
     * Returns the first frame renderer, in pre-order, whose content is text, a QR code, a barcode,
     * a DataMatrix or a bitmap, or null if there is none.
     */
    public FrameRenderer getPrimaryContentRenderer() {
        return findDescendant(new FindHandler<FrameRenderer>() {
            @Override
            public boolean isTarget(FrameRenderer renderer, RectF rect) {
                Renderer contentRenderer = renderer.getContentRenderer();
                return contentRenderer instanceof TextRenderer ||
                        contentRenderer instanceof QRCodeRenderer ||
                        contentRenderer instanceof BarcodeRenderer ||
                        contentRenderer instanceof DataMatrixRenderer ||
                        contentRenderer instanceof BitmapRenderer;
            }
        }, FrameRenderer.class);
    }

    /**
     * Returns the first renderer, in pre-order, that is bound to the given CSV column.
     */
    public Renderer getCsvColumnRenderer(final int csvColumn) {
        return findDescendant(new FindHandler<Renderer>() {
            @Override
            public boolean isTarget(Renderer renderer, RectF rect) {
                return renderer.getNumberOfCsvColumn() == csvColumn;
            }
        }, Renderer.class);
    }

    /**
     * The two flags live in the handler instance and start true; once any SingleLayoutRenderer
     * with align None is visited, the matching flag stays false for the rest of the walk, so later
     * bitmap or barcode renderers no longer count. Borders, either outer or frame, count
     * regardless of the flags.
     */
    public boolean isContainMiddleSpeedContent() {
        return findDescendant(new FindHandler<Renderer>() {
            boolean barcodeFlag = true;
            boolean imageFlag = true;
            @Override
            public boolean isTarget(Renderer renderer, RectF rect) {
                if (renderer instanceof SingleLayoutRenderer) {
                    SingleLayoutRenderer contentRenderer = (SingleLayoutRenderer)renderer;
                    if (contentRenderer.getBarcodeAlign() == SingleLayoutRenderer.BarcodeAlign.None) {
                        barcodeFlag = false;
                    }
                    if (contentRenderer.getImageAlign() == SingleLayoutRenderer.ImageAlign.None) {
                        imageFlag = false;
                    }
                }
                if (renderer instanceof BitmapRenderer && imageFlag) {
                    return ((BitmapRenderer)renderer).hasBitmap();
                } else if (renderer instanceof OuterBorderRenderer) {
                    return !(((OuterBorderRenderer)renderer).isEmpty());
                } else if (renderer instanceof FrameRenderer) {
                    return ((FrameRenderer)renderer).getBorderType() != null;
                } else if (renderer instanceof BarcodeRenderer && barcodeFlag) {
                    return (((BarcodeRenderer) renderer).hasLinearBarcode());
                } else {
                    return false;
                }
            }
        }, Renderer.class) != null;
    }

    /**
     * True when a non-empty barcode renderer of exactly this mode is visible somewhere in the
     * tree.
     */
    public boolean isContainsBarcode(final BarcodeRenderer.Mode mode) {
        return findDescendant(new FindHandler<Renderer>() {
            @Override
            public boolean isTarget(Renderer renderer, RectF rect) {
                if (renderer instanceof BarcodeRenderer) {
                    BarcodeRenderer bcRenderer = (BarcodeRenderer)renderer;
                    return !bcRenderer.isEmpty() && bcRenderer.getMode() == mode;
                }
                return false;
            }
        }, Renderer.class) != null;
    }

    /**
     * The handler records every renderer and never matches, so the walk runs to the end. The list
     * is in pre-order, starts with this composite, and leaves out hidden children and their
     * subtrees.
     */
    public List<Renderer> getRenderers() {
        final List<Renderer> renderers = new ArrayList<Renderer>();

        findDescendant(new FindHandler<Renderer>() {
            @Override
            public boolean isTarget(Renderer renderer, RectF rect) {
                renderers.add(renderer);
                return false;
            }
        }, Renderer.class);
        return renderers;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Each entry's clone also clones its renderer, so the copy shares no child renderers with
        // the original.
        CompositeRenderer copy = (CompositeRenderer)super.clone();
        if (mChildInfos != null) {
            copy.mChildInfos = new ArrayList<RendererRectInfo>();
            for (RendererRectInfo rectInfo : mChildInfos) {
                copy.mChildInfos.add((RendererRectInfo)rectInfo.clone());
            }
        }

        return copy;
    }

    /**
     * A new entry is visible and has an all-zero rect until setChildRendererRect() is called.
     */
    protected void addChildRenderer(Renderer value) {
        mChildInfos.add(new RendererRectInfo(value));
        if (value != null) {
            value.setParentRenderer(this);
        }
    }

    /**
     * Matches by identity; a renderer that is not a child is ignored and keeps its parent
     * reference.
     */
    protected void removeChildRenderer(Renderer value) {
        RendererRectInfo ri = getChildRendererRectInfo(value);
        if (ri != null) {
            mChildInfos.remove(ri);
            if (value != null) {
                value.setParentRenderer(null);
            }
        }
    }

    protected int getChildCount() {
        return mChildInfos.size();
    }

    protected Renderer getChildAt(int index) {
        // An index at or beyond the child count yields null rather than throwing.
        return index < mChildInfos.size() ? mChildInfos.get(index).renderer : null;
    }

    /**
     * Only direct, visible children are considered; returns the first of the given class, or null.
     */
    protected <T extends Renderer> T getFirstChild(Class<T> classOfT) {
        final Container<T> container = new Container<T>();
        enumerateChildren(new EnumerationHandler<T>() {
            @Override
            public boolean handleDescendant(T renderer, RectF clipRect) {
                container.obj = renderer;
                return false;
            }
        }, classOfT);
        return container.obj;
    }

    /**
     * Only the four values are copied, so later changes to the passed rect do not affect the
     * child.
     */
    protected void setChildRendererRect(Renderer value, RectF rect) {
        RendererRectInfo ri = getChildRendererRectInfo(value);
        if (ri != null) {
            ri.setRect(rect);
        }
    }

    private RectF getChildRendererRect(Renderer value) {
        RendererRectInfo ri = getChildRendererRectInfo(value);
        return ri != null ? ri.getRect() : null;
    }

    private static class RendererRectInfo implements Serializable, Cloneable {
        public Renderer renderer;
        /**
         * A fresh RectF is returned on each call, so the traversal can offset it without changing
         * the stored values.
         */
        public RectF getRect() { return new RectF(left, top, right, bottom); }
        public void setRect(RectF rectf) {
            left = rectf.left;
            top = rectf.top;
            right = rectf.right;
            bottom = rectf.bottom;
        }
        private float left, top, right, bottom;

        public boolean isVisible() { return mIsVisible; }
        public void setVisible(boolean value) { mIsVisible = value; }
        private boolean mIsVisible = true;


        public RendererRectInfo(Renderer value) {
            renderer = value;
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            RendererRectInfo copy = (RendererRectInfo) super.clone();
            if (renderer != null) {
                copy.renderer = (Renderer) renderer.clone();
            }
            return copy;
        }
    }

    /**
     * Uses identity, not equals(), and returns the first match or null.
     */
    private RendererRectInfo getChildRendererRectInfo(Renderer value) {
        RendererRectInfo ret = null;
        for (RendererRectInfo info : mChildInfos) {
            if (info.renderer == value) {
                ret = info;
                break;
            }
        }
        return ret;
    }

    protected void setChildRendererVisible(Renderer rendererChild, boolean visible) {
        RendererRectInfo ri = getChildRendererRectInfo(rendererChild);
        if (ri != null) {
            ri.setVisible(visible);
        }
    }


    /**
     * A renderer that is not a child reports false.
     */
    protected boolean isChildRendererVisible(Renderer rendererChild) {
        RendererRectInfo ri = getChildRendererRectInfo(rendererChild);
        if (ri != null) {
            return ri.isVisible();
        }
        return false;
    }

    protected interface FindHandler<T extends Renderer> {
        boolean isTarget(T renderer, RectF frame);
    }

    /**
     * Returns the first match in pre-order, or null.
     */
    protected <T extends Renderer> T findDescendant(final FindHandler<T> findHandler, Class<T> classOfT) {
        final Container<T> container = new Container<T>();
        enumerateDescendants(new EnumerationHandler<T>() {
            @Override
            public boolean handleDescendant(T renderer, RectF frameRect) {
                if (findHandler.isTarget(renderer, frameRect)) {
                    container.obj = renderer;
                    return false;
                } else
                    return true;
            }
        }, classOfT);
        return container.obj;
    }

    /**
     * Like findDescendant(), but only direct visible children are tested and this composite itself
     * is not.
     */
    protected <T extends Renderer> T findChild(final FindHandler<T> findHandler, Class<T> classOfT) {
        final Container<T> container = new Container<T>();
        enumerateChildren(new EnumerationHandler<T>() {
            @Override
            public boolean handleDescendant(T renderer, RectF frameRect) {
                if (findHandler.isTarget(renderer, frameRect)) {
                    container.obj = renderer;
                    return false;
                } else
                    return true;
            }
        }, classOfT);
        return container.obj;
    }

    /**
     * Does a non-recursive pre-order pass over direct children, with rects in this composite's
     * coordinates.
     */
    protected <T extends Renderer> void enumerateChildren(EnumerationHandler<T> handler, Class<T> classOfT) {
        enumerateDescendants(handler, classOfT, 0, 0, true, false);
    }
    /**
     * Pre-order is the default.
     */
    protected <T extends Renderer> void enumerateDescendants(EnumerationHandler<T> handler, Class<T> classOfT) {
        enumerateDescendants(handler, classOfT, true);
    }

    /**
     * This composite is handed to the handler with rect (0, 0, area length, area breadth), before
     * its children in pre-order and after them in post-order. A stop at any point ends the whole
     * call.
     */
    protected <T extends Renderer> void enumerateDescendants(EnumerationHandler<T> handler, Class<T> classOfT, boolean preOrder) {
        if (preOrder) {// preorder
            if ((classOfT == null || classOfT.isInstance(this)) &&
                    !handler.handleDescendant((T) this, new RectF(0, 0, getAreaLength(), getAreaBreadth()))) {
                return;
            }
        }

        if (!enumerateDescendants(handler, classOfT, 0, 0, preOrder, true))
            return; // stop enumerate

        if (!preOrder) { // postorder
            if ((classOfT == null || classOfT.isInstance(this)) &&
                    !handler.handleDescendant((T) this, new RectF(0, 0, getAreaLength(), getAreaBreadth()))) {
                return;
            }
        }
    }

    /**
     * x and y give this composite's offset within the composite where the walk started, so every
     * rect reaches the handler in that outer composite's coordinates. For example, a child at
     * (10,20,...) that holds a grandchild at (5,5,15,15) reports the grandchild as (15,25,25,35).
     * Post-order walks the list backwards and visits each child's subtree before the child itself.
     */
    private <T extends Renderer> boolean enumerateDescendants(EnumerationHandler<T> handler,
                  Class<T> classOfT, float x, float y, boolean preOrder, boolean recursive) {

        ListIterator<RendererRectInfo> iterator = mChildInfos.listIterator(preOrder ? 0 : mChildInfos.size());
        while (preOrder ? iterator.hasNext() : iterator.hasPrevious()) {
            RendererRectInfo rectInfo = preOrder ? iterator.next() : iterator.previous();

            // A hidden child is skipped together with its whole subtree.
            if (!rectInfo.isVisible())
                continue;

            RectF rect = rectInfo.getRect();
            rect.offset(x, y);

            if (preOrder && (classOfT == null || classOfT.isInstance(rectInfo.renderer))) {
                if (!handler.handleDescendant((T)rectInfo.renderer, rect))
                    return false; // stop enumerate
            }

            if (recursive && rectInfo.renderer instanceof CompositeRenderer &&
                !((CompositeRenderer)rectInfo.renderer).enumerateDescendants(handler, classOfT,
                        rect.left, rect.top, preOrder, recursive)) {
                return false; // stop enumerate
            }

            if (!preOrder && (classOfT == null || classOfT.isInstance(rectInfo.renderer))) {
                if (!handler.handleDescendant((T)rectInfo.renderer, rect))
                    return false; // stop enumerate
            }
        }

        return true;
    }

    /**
     * A mutable holder that lets the anonymous handlers pass a result back out to the enclosing
     * method.
     */
    private static class Container<T> {
        public T obj;
    }

    /**
     * Returning false here is what makes render() recurse into this composite with the handler
     * instead of drawing it as a leaf.
     */
    @Override
    public boolean isContentRenderer() {
        return false;
    }

}
