/*
 * Shows a tape label as a horizontally scrolling strip of equal-width item views, each drawing the
 * same root renderer shifted sideways so that together they cover the whole tape. updateContents
 * prepares the renderer and restores the selection by content ID. Once the view has a width,
 * updateAdapterInfo computes the item count, item width and scroll limits, and
 * bounceToScrollableArea pulls the scroll back inside those limits whenever scrolling goes idle.
 * Touches go through a GestureDetector that maps view coordinates to renderer coordinates to find
 * the content under taps, double taps and long presses. A long press starts a selection mode in
 * which dispatchTouchEvent consumes every event and drags the shared selected renderer until the
 * finger lifts.
 */
package com.epson.ilabel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.epson.ilabel.draw.renderer.CompositeRenderer;
import com.epson.ilabel.draw.renderer.FrameRenderer;
import com.epson.ilabel.draw.renderer.MarginRenderer;
import com.epson.ilabel.draw.renderer.Renderer;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.draw.renderer.content.BarcodeRenderer;
import com.epson.ilabel.draw.renderer.content.BitmapRenderer;
import com.epson.ilabel.draw.renderer.content.OuterBorderRenderer;
import com.epson.ilabel.draw.renderer.content.PlaceholderTextRenderer;
import com.epson.ilabel.draw.renderer.content.TextRenderer;

/**
 * Installs its own fixed-size horizontal LinearLayoutManager and ItemAdapter in init, so callers
 * only supply a renderer, listeners and selection settings.
 */
public class TapePreviewRecyclerView extends RecyclerView
{
    /**
     * When set, its return value replaces the default fling handling of SimpleOnGestureListener
     * for every fling the gesture detector reports.
     */
    public interface OnFlingListener
    {
        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                        float velocityY);
    }

    /**
     * Receives the renderer found under a tap, which may be the root renderer itself when no
     * matching descendant lies under the touch point.
     */
    public interface TapContentListener
    {
        void onTapContent(TapePreviewRecyclerView tapePreview,
                          Renderer renderer);

        void onDoubleTapContent(TapePreviewRecyclerView tapePreview,
                                Renderer renderer);
    }

    /**
     * Root renderer drawn by every item view; the tape size getters return 0 while it is null.
     */
    private Renderer mRenderer;
    /**
     * Current selection as a renderer object; getSelectedRendererID converts it to a content ID
     * through the frame tree, and the adapter pushes that ID to each item view.
     */
    private Renderer mSelectedRenderer;
    /**
     * Item width, item count and start offset are all computed in updateAdapterInfo; the count
     * stays 0 until then, so the adapter shows nothing before the first layout.
     */
    private int mItemWidth = 0;
    private int mNumberOfItems = 0;
    private float mItemStartOffsetX = 0;
    /**
     * Scroll limits in pixels; the max starts at Integer.MAX_VALUE so no right-hand bounce happens
     * before updateAdapterInfo has run.
     */
    private int mMinScrollOffset = 0;
    private int mMaxScrollOffset = Integer.MAX_VALUE;
    private GestureDetector mGestureDetector;
    private OnFlingListener mFlingListener;
    private TapContentListener mTapContentListener;
    /**
     * Set by a long press and cleared on ACTION_UP in dispatchTouchEvent; while true, the adapter
     * draws items in selection mode.
     */
    private boolean mIsSelectionMode;
    /**
     * Defaults to false, so taps and long presses never change the selection until a caller
     * enables it.
     */
    private boolean mAllowsChangeSelection;
    /**
     * Main-looper handler used to defer adapter updates out of the current call or layout pass.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public TapePreviewRecyclerView(Context context)
    {
        super(context);
        init();
    }

    public TapePreviewRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        // The same listener object also receives double-tap callbacks, so onDoubleTap is only
        // called because of this registration.
        mGestureDetector = new GestureDetector(getContext(), mGestureListener);
        mGestureDetector.setOnDoubleTapListener(mGestureListener);
        setBackgroundColor(Color.argb(255, 192, 192, 192));
        setLayoutManager(new LinearLayoutManager(getContext(), HORIZONTAL,
                        false));
        setHasFixedSize(true);
        setAdapter(new ItemAdapter());
        addOnScrollListener(new OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                //Bounce back into the scrollable area once scrolling stops
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    bounceToScrollableArea(true);
                }
            }
        });
    }

    /**
     * Animated values are negated scroll offsets because scrollToPositionWithOffset(0, v) puts
     * item 0 at pixel v from the left edge, which equals a scroll of -v. For example, with the
     * scroll at 20 and the min at 48, it animates from -20 to -48. Inside the limits, no animator
     * is created.
     */
    public void bounceToScrollableArea(boolean animated)
    {
        ValueAnimator bounceAnimator = null;
        int currentScrollOffset = computeHorizontalScrollOffset();
        if (currentScrollOffset < mMinScrollOffset)
        {
            //Bounce to the left
            bounceAnimator = ValueAnimator.ofInt(-currentScrollOffset,
                    -mMinScrollOffset);
        }
        else if (currentScrollOffset > mMaxScrollOffset)
        {
            //Bounce to the right
            int maxOffset = Math.max(mMaxScrollOffset, mMinScrollOffset);
            bounceAnimator = ValueAnimator.ofInt(-currentScrollOffset,
                    -maxOffset);
        }
        if (bounceAnimator != null)
        {
            bounceAnimator.setInterpolator(
                    new AccelerateDecelerateInterpolator());
            // A zero duration still runs the update listener, so the non-animated case jumps
            // straight to the end value through the same path.
            bounceAnimator.setDuration(animated ? 300 : 0);
            bounceAnimator.addUpdateListener(
                    new ValueAnimator.AnimatorUpdateListener()
                    {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation)
                        {
                            LinearLayoutManager layoutManager =
                                    (LinearLayoutManager) getLayoutManager();
                            int amount = (int) animation.getAnimatedValue();
                            layoutManager.scrollToPositionWithOffset(0, amount);
                        }
                    }
            );
            bounceAnimator.start();
        }
    }

    /**
     * Rounded to whole millimetres, which is what updateContents passes to setTapeBreadth before
     * prepare().
     */
    public int getTapeBreadthMM()
    {
        return (mRenderer != null) ?
                Math.round(mRenderer.getAreaBreadthMM()) : 0;
    }

    /**
     * Only rebinds the existing items; the item count, width and scroll limits keep their
     * updateAdapterInfo values until updateContents runs again.
     */
    public void setTapeLengthMM(float lengthMM)
    {
        if (mRenderer != null)
        {
            mRenderer.setAreaLengthMM(lengthMM);
            getAdapter().notifyDataSetChanged();
        }
    }

    public float getTapeLengthMM()
    {
        return (mRenderer != null) ? mRenderer.getAreaLengthMM() : 0;
    }

    /**
     * Replacing the renderer always goes through updateContents, which prepares it if needed and
     * rebuilds the strip after layout.
     */
    public void setRenderer(Renderer renderer)
    {
        mRenderer = renderer;
        updateContents();
    }

    public Renderer getRenderer()
    {
        return mRenderer;
    }

    public TapeRenderer getTapeRenderer()
    {
        return (mRenderer instanceof TapeRenderer) ?
                (TapeRenderer) mRenderer : null;
    }

    /**
     * Resolves a content ID into a renderer. The root may be a FrameRenderer or a TapeRenderer's
     * frame renderer. In a single layout, the outer-frame ID maps to the outer border renderer;
     * any other ID is looked up as a descendant frame whose content becomes the selection. A null
     * or empty ID, or a root with no frame renderer, clears the selection.
     */
    public void setSelectedRendererID(String contentID)
    {
        FrameRenderer frameRenderer = (mRenderer instanceof FrameRenderer) ?
                (FrameRenderer) mRenderer :
                ((mRenderer instanceof TapeRenderer) ?
                        ((TapeRenderer) mRenderer).getFrameRenderer() : null);

        Renderer selectedRenderer = null;
        if (!TextUtils.isEmpty(contentID) && frameRenderer != null)
        {
            Renderer contentRenderer = frameRenderer.getContentRenderer();
            if (contentRenderer instanceof SingleLayoutRenderer)
            {
                SingleLayoutRenderer singleLayout =
                        (SingleLayoutRenderer) contentRenderer;
                if (TextUtils.equals(contentID,
                        "__OuterFrameRendererID__"))
                {
                    selectedRenderer = singleLayout.getOuterBorderRenderer();
                }
            }
            if (selectedRenderer == null)
            {
                FrameRenderer selectedFrameRenderer =
                        frameRenderer.getDescendantWithIdentifier(contentID);
                selectedRenderer = selectedFrameRenderer.getContentRenderer();
                // A placeholder is replaced by its target renderer, so the selection refers to the
                // renderer the placeholder stands for.
                if (selectedRenderer instanceof PlaceholderTextRenderer)
                {
                    selectedRenderer = ((PlaceholderTextRenderer)
                            selectedRenderer).getTargetRenderer();
                }
            }
        }
        mSelectedRenderer = selectedRenderer;
    }

    /**
     * Inverse of setSelectedRendererID: a selected frame gives its own ID, otherwise the
     * containing frame in the tape's tree is used, and an outer border outside any frame gives the
     * outer-frame ID. It returns null when nothing is selected or the root is not a TapeRenderer.
     */
    public String getSelectedRendererID()
    {
        String contentID = null;
        if (mSelectedRenderer instanceof FrameRenderer)
        {
            contentID = ((FrameRenderer) mSelectedRenderer).getContentID();
        }
        else if (mSelectedRenderer != null && mRenderer instanceof TapeRenderer)
        {
            FrameRenderer selectedFrameRenderer =
                    ((TapeRenderer) mRenderer).getFrameRenderer().
                            getContainerFrameRenderer(mSelectedRenderer);
            if (selectedFrameRenderer != null)
            {
                contentID = selectedFrameRenderer.getContentID();
            }
            else if (mSelectedRenderer instanceof OuterBorderRenderer)
            {
                contentID = "__OuterFrameRendererID__";
            }
        }
        return contentID;
    }

    public Renderer getSelectedRenderer()
    {
        return mSelectedRenderer;
    }

    /**
     * Acts only on tapes that are not single layout; for single layout tapes, the selection is
     * left as it is.
     */
    public void selectPrimaryRenderer()
    {
        TapeRenderer tapeRenderer = getTapeRenderer();
        if (tapeRenderer != null && !tapeRenderer.isSingleLayout())
        {
            FrameRenderer frameRenderer = tapeRenderer.getFrameRenderer();
            if (frameRenderer == null)
            {
                return;
            }
            setSelectedRendererID(
                    frameRenderer.getPrimaryContentRenderer().getContentID());
        }
    }

    public void setTapContentListener(TapContentListener listener)
    {
        mTapContentListener = listener;
    }

    public void setOnFlingListener(OnFlingListener listener)
    {
        mFlingListener = listener;
    }

    public void setAllowsChangeSelection(boolean allowsChangeSelection)
    {
        mAllowsChangeSelection = allowsChangeSelection;
    }

    /**
     * Captures the selection as an ID before prepare() and resolves it again afterwards, so it is
     * looked up in the renderer tree as it stands after preparation. The strip layout is then
     * rebuilt once the view has a width.
     */
    public void updateContents()
    {
        if (mRenderer == null)
        {
            return;
        }
        TapeRenderer tapeRenderer = getTapeRenderer();
        SingleLayoutRenderer singleLayout = (tapeRenderer != null
                                             && tapeRenderer.isSingleLayout()) ?
                tapeRenderer.getFrameRenderer().getContentRenderer(
                        SingleLayoutRenderer.class) : null;

        String contentID = getSelectedRendererID();
        if (mRenderer.needsToPrepare())
        {
            // The breadth passed here is the renderer's own area breadth rounded by
            // getTapeBreadthMM.
            mRenderer.setTapeBreadth(getTapeBreadthMM());
            mRenderer.prepare();
        }
        setSelectedRendererID(contentID);
        // In a single layout, an empty selected renderer is swapped for the layout's text frame,
        // so the selection moves to the text instead of an empty item.
        if (singleLayout != null && mSelectedRenderer != null)
        {
           if (mSelectedRenderer.isEmpty())
           {
               FrameRenderer selectedRenderer = singleLayout
                       .getTextFrameRenderer();
               setSelectedRendererID(selectedRenderer.getContentID());
           }
        }

        //Wait for the view dimensions to be ready before trying to layout
        if (getWidth() > 0)
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    updateAdapterInfo();
                }
            };
            // Posting defers the adapter rebuild to a later main-loop turn instead of running it
            // inside this call.
            mHandler.post(runnable);
        }
        else
        {
            // Waits for the first layout with a non-zero width, then reposts the whole
            // updateContents and removes itself, so the listener fires only once.
            getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            if (getWidth() > 0)
                            {
                                Runnable runnable = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        updateContents();
                                    }
                                };
                                mHandler.post(runnable);
                                getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
        }
    }

    /**
     * Example: height 100px and area breadth 50 give scale 2. With 16px padding on each side,
     * margins of 10 and area length 400, startOffset is 36 and the strip is 16+800+16=832px. In a
     * 360px view it stays 832. A 200px item dimension gives ceil(4.16)=5 items of
     * ceil(166.4)=167px. The scroll limits are 36 and round(832-360-36)=436.
     */
    private void updateAdapterInfo()
    {
        if (mRenderer == null)
        {
            return;
        }
        float leftMargin = 0;
        float rightMargin = 0;
        if (mRenderer instanceof TapeRenderer)
        {
            TapeRenderer tapeRenderer = (TapeRenderer) mRenderer;
            MarginRenderer marginRenderer =
                    tapeRenderer.getHorizontalMarginRenderer();
            leftMargin = marginRenderer.getLeftMargin();
            rightMargin = marginRenderer.getRightMargin();
        }

        Resources res = getResources();
        float lPadding = res.getDimension(R.dimen.preview_margin_start);
        float rPadding = res.getDimension(R.dimen.preview_margin_end);
        float scale = getScale();
        float startOffset = lPadding + leftMargin * scale;
        float stripLength = lPadding + mRenderer.getAreaLength() * scale +
                rPadding;

        //Stretch the preview if the tape is shorter than the view
        stripLength = Math.max(getWidth() + startOffset, stripLength);

        // The dimension is only a target; the real width is rounded up so that count times width
        // always covers the whole strip.
        float itemWidth = res.getDimension(R.dimen.preview_item_width);
        mNumberOfItems = (int) Math.ceil(stripLength / itemWidth);
        mItemWidth = (int) Math.ceil(stripLength / mNumberOfItems);
        // Item offsets subtract this value in onBindViewHolder, so renderer x=0 appears one left
        // padding into the strip.
        mItemStartOffsetX = lPadding;

        //Limit scrolling to the strip while keeping the right margin and
        //padding visible at the end
        mMinScrollOffset = Math.round(startOffset);
        float minVisibleSpace = rPadding + rightMargin * scale;
        mMaxScrollOffset = Math.round(stripLength - getWidth() -
                minVisibleSpace);

        //Restore scrolling to nearest valid offset
        int currentScrollOffset = computeHorizontalScrollOffset();
        if (currentScrollOffset > mMaxScrollOffset)
        {
            currentScrollOffset = mMaxScrollOffset;
        }
        if (currentScrollOffset < mMinScrollOffset)
        {
            currentScrollOffset = mMinScrollOffset;
        }
        LinearLayoutManager layoutManager =
                (LinearLayoutManager) getLayoutManager();
        // A negative offset for item 0 reproduces the clamped scroll position directly, with no
        // animation.
        layoutManager.scrollToPositionWithOffset(0, -currentScrollOffset);
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Pixels per renderer unit, taken from the view height over the renderer's area breadth;
     * margins and lengths are multiplied by it to get pixels.
     */
    private float getScale()
    {
        if (mRenderer == null)
        {
            return 1;
        }
        return getHeight() / mRenderer.getAreaBreadth();
    }

    private GestureDetector.SimpleOnGestureListener mGestureListener =
        new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e)
                {
                    // A tap on a single layout tape outside any specific content is redirected to
                    // that layout's active text renderer.
                    Renderer renderer = getRendererForEvent(e);
                    if (renderer instanceof TapeRenderer)
                    {
                        //Select the label text
                        TapeRenderer tapeRenderer = (TapeRenderer) renderer;
                        if (tapeRenderer.isSingleLayout())
                        {
                            renderer = tapeRenderer.getFrameRenderer()
                                    .getContentRenderer(
                                            SingleLayoutRenderer.class)
                                    .getActiveTextRenderer();
                        }
                    }
                    // Only content renderers can become the selection, but the listener is told
                    // about any found renderer, including a non-content root.
                    boolean isContent = renderer != null &&
                            renderer.isContentRenderer();

                    if (mAllowsChangeSelection && isContent)
                    {
                        mSelectedRenderer = renderer;
                        getAdapter().notifyDataSetChanged();
                    }
                    if (renderer != null && mTapContentListener != null)
                    {
                        mTapContentListener.onTapContent(
                                TapePreviewRecyclerView.this, renderer);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e)
                {
                    Renderer renderer = getRendererForEvent(e);
                    if (renderer != null && mTapContentListener != null)
                    {
                        mTapContentListener.onDoubleTapContent(
                                TapePreviewRecyclerView.this, renderer);
                    }
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2,
                                       float velocityX, float velocityY)
                {
                    // Without a listener, this falls back to the superclass result.
                    if (mFlingListener != null)
                    {
                        return mFlingListener.onFling(e1, e2, velocityX, velocityY);
                    }
                    return super.onFling(e1, e2, velocityX, velocityY);
                }

                @Override
                public void onLongPress(MotionEvent e)
                {
                    Renderer renderer = getRendererForEvent(e);
                    // A null renderer, which only happens when no root renderer is set, counts as
                    // selectable, so it clears the selection.
                    boolean isSelectable = renderer == null ||
                            renderer.isContentRenderer();
                    if (mAllowsChangeSelection && isSelectable)
                    {
                        // From here on, dispatchTouchEvent intercepts the rest of the gesture to
                        // drag the selection.
                        mIsSelectionMode = true;
                        mSelectedRenderer = renderer;
                        getAdapter().notifyDataSetChanged();
                    }
                }
            };

    /**
     * Converts view coordinates to renderer units. For example, x 100 with scroll 36, start offset
     * 16 and scale 2 gives (100+36-16)/2 = 60. The search covers only text, bitmap, barcode and
     * outer border descendants, and falls back to the root when nothing matches.
     */
    private Renderer getRendererForEvent(MotionEvent event)
    {
        float scale = getScale();
        int scrollOffset = computeHorizontalScrollOffset();
        float x = (event.getX() + scrollOffset - mItemStartOffsetX) / scale;
        float y = event.getY() / scale;
        Renderer renderer = mRenderer;
        if (renderer instanceof CompositeRenderer)
        {
            CompositeRenderer compositeRenderer =
                    (CompositeRenderer) renderer;
            renderer = compositeRenderer.getDescendantAtPoint(x, y,
                    TextRenderer.class, BitmapRenderer.class,
                    BarcodeRenderer.class, OuterBorderRenderer.class);
            // A hit on the outer border counts as the border only within its band; inside the rect
            // shrunk by its vertical and side margins, the single layout under the point is
            // returned instead.
            if (renderer instanceof OuterBorderRenderer)
            {
                OuterBorderRenderer borderRenderer =
                        (OuterBorderRenderer) renderer;
                RectF borderFrame =
                        compositeRenderer.getDescendantRect(borderRenderer);
                borderFrame.inset(0, borderRenderer.getVerticalMargin());
                borderFrame.left += borderRenderer.getLeftMargin();
                borderFrame.right -= borderRenderer.getRightMargin();
                if (borderFrame.contains(x, y))
                {
                    renderer = compositeRenderer.getDescendantAtPoint(x, y,
                            SingleLayoutRenderer.class);
                }
            }
            if (renderer == null)
            {
                renderer = mRenderer;
            }
        }
        return renderer;
    }

    /**
     * While in selection mode, every event is consumed here, so neither scrolling nor the gesture
     * detector sees it. Moves update the selection only when it actually changes, and ACTION_UP
     * leaves the mode and rebinds the items so they stop drawing selection mode.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e)
    {
        if (mIsSelectionMode)
        {
            if (e.getAction() == MotionEvent.ACTION_UP)
            {
                mIsSelectionMode = false;
                getAdapter().notifyDataSetChanged();
            }
            else if (e.getAction() == MotionEvent.ACTION_MOVE)
            {
                Renderer renderer = getRendererForEvent(e);
                boolean isSelectable = renderer == null ||
                        renderer.isContentRenderer();
                if (mAllowsChangeSelection && isSelectable &&
                    renderer != mSelectedRenderer)
                {
                    mSelectedRenderer = renderer;
                    getAdapter().notifyDataSetChanged();
                }
            }
            return true;
        }
        return super.dispatchTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The gesture detector gets first chance; events it does not handle fall through to
        // RecyclerView, which does the scrolling.
        boolean handled = mGestureDetector.onTouchEvent(event);
        if (!handled)
        {
            return super.onTouchEvent(event);
        }
        return handled;
    }

    /**
     * The item count comes from mNumberOfItems, so the adapter reflects whatever updateAdapterInfo
     * last computed.
     */
    public class ItemAdapter extends Adapter<ItemViewHolder>
    {
        @Override
        public int getItemCount()
        {
            return mNumberOfItems;
        }

        /**
         * Each item draws the full renderer shifted left by its strip position minus the left
         * padding. For example, item 2 with width 167 and start offset 16 gets offset 318.
         */
        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position)
        {
            // Each item is mItemWidth wide and as tall as the recycler view, which is the height
            // getScale relies on.
            holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(
                    mItemWidth, getHeight()));
            holder.itemView.setRenderer(mRenderer);
            TapeRenderer tapeRenderer = holder.itemView.getTapeRenderer();
            if (tapeRenderer != null)
            {
                holder.itemView.setDrawsSelection(true);
                if (mSelectedRenderer != null)
                {
                    // The selection is passed to the item as a content ID, found the same way as
                    // in getSelectedRendererID, rather than as a renderer object.
                    FrameRenderer selectedFrameRenderer =
                            tapeRenderer.getFrameRenderer()
                                    .getContainerFrameRenderer(
                                            mSelectedRenderer);
                    if (selectedFrameRenderer != null)
                    {
                        String selectedID = selectedFrameRenderer.getContentID();
                        holder.itemView.setSelectedRendererID(selectedID);
                        holder.itemView.invalidate();
                    }
                    else if (mSelectedRenderer instanceof OuterBorderRenderer)
                    {
                        holder.itemView.setSelectedRendererID(
                                "__OuterFrameRendererID__");
                        holder.itemView.invalidate();
                    }
                }
                else
                {
                    holder.itemView.setSelectedRendererID(null);
                }
            }
            holder.itemView.setOffsetX(position * mItemWidth -
                    mItemStartOffsetX);
            holder.itemView.setSelectionMode(mIsSelectionMode);
            holder.itemView.invalidate();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            TapePreviewItemView itemView = new TapePreviewItemView(getContext());
            itemView.setScaleMode(TapePreviewItemView.ScaleMode.FitX);
            return new ItemViewHolder(itemView);
        }
    }

    /**
     * Keeps the item as a TapePreviewItemView so the adapter can call its drawing setters without
     * casting.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder
    {
        public TapePreviewItemView itemView;

        public ItemViewHolder(TapePreviewItemView itemView)
        {
            super(itemView);
            this.itemView = itemView;
        }
    }
}
