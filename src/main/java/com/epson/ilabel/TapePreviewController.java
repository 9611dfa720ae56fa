/*
 * Drives a vertical stack of tape-label preview pages held in a LinearLayout, one
 * TapePreviewRecyclerView per TapeRenderer, and routes editing commands to the renderer of the
 * page currently shown. setRendererList rebuilds the stack and resets to page 0. The current page
 * index is state shared by most getters and apply methods through getCurrentPreviewView. Paging
 * shifts the container's top margin by whole page heights, animated on vertical flings. Content
 * edits find the active text, image or barcode renderer, either through the fixed slots of a
 * single-layout renderer or through the page's selected renderer, change it, then call
 * updateContents to redraw. Contact and CSV imports clone a template TapeRenderer once per record,
 * fill fields by contact type or CSV column, and replace all pages; taps and double taps reach a
 * Callback as selection and edit requests.
 */
package com.epson.ilabel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.epson.ilabel.common.BitmapData;
import com.epson.ilabel.csv.CsvLabelData;
import com.epson.ilabel.csv.CsvLabelItem;
import com.epson.ilabel.draw.datasource.BitmapProvider;
import com.epson.ilabel.draw.datasource.SimpleBitmapProvider;
import com.epson.ilabel.draw.path.PathInfo;
import com.epson.ilabel.draw.renderer.FrameRenderer;
import com.epson.ilabel.draw.renderer.Renderer;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.draw.renderer.content.BarcodeRenderer;
import com.epson.ilabel.draw.renderer.content.BitmapRenderer;
import com.epson.ilabel.draw.renderer.content.LinearBarcodeRenderer;
import com.epson.ilabel.draw.renderer.content.OuterBorderRenderer;
import com.epson.ilabel.draw.renderer.content.QRCodeRenderer;
import com.epson.ilabel.draw.renderer.content.TextRenderer;
import com.epson.lwprint.sdk.LWPrintBarcode;
import com.epson.lwprint.sdk.LWPrintDataMatrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TapePreviewController {

    /**
     * Parent of the page views. Its layout params must be FrameLayout.LayoutParams, because
     * setRendererList, setCurrentIndex and scrollPage cast them to move topMargin.
     */
    private LinearLayout mContainerView;
    private Callback mCallback;
    /**
     * Index of the page shown and edited. It stays -1 until setRendererList runs with a non-null
     * list; with -1, getCurrentPreviewView asks for getChildAt(-1), which yields null, so the
     * null-checking getters return their defaults. It is changed by setCurrentIndex and scrollPage
     * and reset to 0 on each rebuild.
     */
    private int mCurrentIndex = -1;
    /**
     * When true, canApplyContacts and canApplyContactsType report false; no other method in this
     * class reads it.
     */
    private boolean mIsMixLength = false;
    /**
     * When true, isContentEmpty reports false, and applyCsvLabels clones existing page i as the
     * template for row i instead of page 0.
     */
    private boolean mIsCSV = false;
    /**
     * When true, isContentEmpty reports false and the tap listener drops single and double taps,
     * so no selection-change or edit request reaches the callback.
     */
    private boolean mIsPdf = false;

    /**
     * Holds the container only; no pages exist until setRendererList or one of the import methods
     * fills it.
     */
    public TapePreviewController(LinearLayout containerView) {
        mContainerView = containerView;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Wraps one renderer as a one-page list. A null renderer gives an empty list, which removes
     * every page and still resets the margin and the index to 0.
     */
    public void setRenderer(Renderer renderer) {
        List<Renderer> rendererList = new ArrayList<>();
        if (renderer != null) {
            rendererList.add(renderer);
        }
        setRendererList(rendererList);
    }

    public void setTapeRendererList(List<TapeRenderer> rendererList) {
        setRendererList(rendererList);
    }

    /**
     * Rebuilds the pages: all existing children are removed, then one preview view of height
     * preview_item_height is made per renderer, in list order. A null list returns right after the
     * removal, before the margin and index are touched, so mCurrentIndex keeps its old value while
     * no pages exist. After a non-null list the first page is in view again.
     */
    public <T extends Renderer> void setRendererList(List<T> rendererList) {
        final int childCount = mContainerView.getChildCount();
        mContainerView.removeViews(0, childCount);

        if (rendererList == null) {
            return;
        }

        for (T renderer : rendererList) {
            TapePreviewRecyclerView previewView = new TapePreviewRecyclerView(mContainerView.getContext());
            int height = mContainerView.getResources().getDimensionPixelSize(R.dimen.preview_item_height);
            previewView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            previewView.setRenderer(renderer);    // Use renderer for contents
            // All pages share the same tap and fling listeners, so every page reports to the same
            // callback and paging logic.
            previewView.setTapContentListener(mPreviewTapListener);
            previewView.setOnFlingListener(mOnPreviewFlingListener);
            previewView.setAllowsChangeSelection(true);
            // When the new view reports no selected ID, selectPrimaryRenderer is called so the
            // page starts with a selection rather than none.
            if (previewView.getSelectedRendererID() == null) {
                previewView.selectPrimaryRenderer();
            }

            previewView.updateContents();
            mContainerView.addView(previewView);
        }

        // The top margin is the paging offset, minus page height times index; zeroing it here
        // matches the index reset to 0 below, so the first page is shown.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContainerView.getLayoutParams();
        params.topMargin = 0;
        mContainerView.setLayoutParams(params);
        mContainerView.requestLayout();

        mCurrentIndex = 0;
    }

    /**
     * Only the current page's renderer gets the landscape flag; the other pages keep theirs.
     */
    public void setLandscape(boolean isLandscape) {
        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        if(previewView==null){ return; }

        previewView.getRenderer().setLandscape(isLandscape);
        previewView.updateContents();
    }

    /**
     * Applies to all pages but redraws only those whose resolution differs, so repeating the same
     * value does no rendering work.
     */
    public void setResolution(int resolution) {
        final int childCount = mContainerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = mContainerView.getChildAt(i);
            if (childView instanceof TapePreviewRecyclerView) {
                TapePreviewRecyclerView previewView = (TapePreviewRecyclerView) childView;
                if (previewView.getRenderer().getResolution() != resolution) {
                    previewView.getRenderer().setResolution(resolution);
                    previewView.updateContents();
                }
            }
        }
    }

    /**
     * The breadth goes to every page, set both as the area breadth and as the tape breadth; since
     * all pages get the same value, getTapeBreadthMM reads only page 0.
     */
    public void setTapeBreadthMM(int breadthMM) {
        final int childCount = mContainerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = mContainerView.getChildAt(i);
            if (childView instanceof TapePreviewRecyclerView) {
                TapePreviewRecyclerView previewView = (TapePreviewRecyclerView) childView;
                TapeRenderer renderer = previewView.getTapeRenderer();
                renderer.setAreaBreadthMM(breadthMM);
                renderer.setTapeBreadth(breadthMM);
                previewView.updateContents();
            }
        }
    }

    /**
     * Returns page 0's breadth, or 0 when there are no pages or the first child is not a preview
     * view.
     */
    public int getTapeBreadthMM() {
        final int childCount = mContainerView.getChildCount();
        if (childCount > 0) {
            View childView = mContainerView.getChildAt(0);
            if (childView instanceof TapePreviewRecyclerView) {
                TapePreviewRecyclerView previewView = (TapePreviewRecyclerView) childView;
                return previewView.getTapeBreadthMM();
            }
        }
        return 0;
    }

    /**
     * Length is set per page: only the current page changes, so pages can end up with different
     * lengths.
     */
    public void setTapeLengthMM(float lengthMM) {
        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        if (previewView != null) {
            previewView.setTapeLengthMM(lengthMM);
            previewView.updateContents();
        }
    }

    public float getTapeLengthMM() {
        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        if (previewView != null) {
            return previewView.getTapeLengthMM();
        }
        return 0;
    }

    /**
     * Asks for automatic length on the current page by passing Float.MIN_VALUE, the smallest
     * positive float, instead of a real length; applyContacts gives its clones the same value
     * through setAreaLength.
     */
    public void setTapeLengthAuto() {
        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        if (previewView != null) {
            previewView.setTapeLengthMM(Float.MIN_VALUE);
            previewView.updateContents();
        }
    }

    /**
     * Returns 0 when there is no current page or it has no tape renderer.
     */
    public float getMinimumTapeLengthMM() {
        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        if (previewView != null) {
            TapeRenderer tapeRenderer = previewView.getTapeRenderer();
            if (tapeRenderer != null) {
                return tapeRenderer.getMinimumLengthMM();
            }
        }
        return 0;
    }

    /**
     * Reads isLengthUnspecified of the current page's renderer, the counterpart of
     * setTapeLengthAuto; false when there is no page.
     */
    public boolean isTapeLengthAuto() {
        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        if (previewView != null) {
            return previewView.getRenderer().isLengthUnspecified();
        }
        return false;
    }

    /**
     * The margin mode goes to all pages; isMarginsMinimum reads it back from page 0 only.
     */
    public void setMarginsMinimum(boolean isMinimum) {
        final int childCount = mContainerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = mContainerView.getChildAt(i);
            if (childView instanceof TapePreviewRecyclerView) {
                TapePreviewRecyclerView previewView = (TapePreviewRecyclerView) childView;
                previewView.getTapeRenderer().setHorizontalMarginsMinimum(isMinimum);
                previewView.updateContents();
            }
        }
    }

    public boolean isMarginsMinimum() {
        final int childCount = mContainerView.getChildCount();
        if (childCount > 0) {
            View childView = mContainerView.getChildAt(0);
            if (childView instanceof TapePreviewRecyclerView) {
                TapePreviewRecyclerView previewView = (TapePreviewRecyclerView) childView;
                return previewView.getTapeRenderer().isHorizontalMarginsMinimum();
            }
        }
        return false;
    }

    /**
     * Collects tape renderers in page order, skipping children that are not preview views and
     * pages with no tape renderer, so list positions match page indexes only when neither case
     * occurs. The list itself is new, but its elements are the renderers the pages draw with.
     */
    public List<TapeRenderer> getRendererList() {
        List<TapeRenderer> rendererList = new ArrayList<>();
        final int childCount = mContainerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = mContainerView.getChildAt(i);
            if (childView instanceof TapePreviewRecyclerView) {
                TapePreviewRecyclerView previewView = (TapePreviewRecyclerView) childView;
                TapeRenderer tapeRenderer = previewView.getTapeRenderer();
                if (tapeRenderer != null) {
                    rendererList.add(tapeRenderer);
                }
            }
        }
        return rendererList;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /**
     * Shows the page at index by moving the container up by index page heights, using the first
     * page's height. The index is stored at once; the margin waits for a measured height. Example:
     * pages 200 px high and index 2 give topMargin -400. With no pages the margin is left as it
     * is.
     */
    public void setCurrentIndex(int index) {
        mCurrentIndex = index;

        final View childView = mContainerView.getChildAt(0);
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContainerView.getLayoutParams();

        if (childView != null) {
            int height = childView.getHeight();
            // A height of 0 means the pages are not laid out yet, so the margin is set from a
            // global layout listener once a positive height appears; the listener then removes
            // itself, so it stops running after the first success.
            if (height == 0) {
                mContainerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int height = childView.getHeight();
                        if (height > 0) {
                            params.topMargin = -height * index;
                            mContainerView.setLayoutParams(params);
                            mContainerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            } else {
                params.topMargin = -height * index;
                mContainerView.setLayoutParams(params);
            }
        }
    }

    /**
     * Counts every child of the container as a page.
     */
    private int getItemCount() {
        return mContainerView.getChildCount();
    }

    /**
     * getChildAt yields null for an index out of range, so an index past the last page, or -1,
     * returns null here instead of throwing.
     */
    private TapeRenderer getTapeRendererAtIndex(int index) {
        final View childView = mContainerView.getChildAt(index);
        if (childView instanceof TapePreviewRecyclerView) {
            return ((TapePreviewRecyclerView) childView).getTapeRenderer();
        }
        return null;
    }

    /**
     * Changes the current page's selection and redraws only when the ID differs. TextUtils.equals
     * counts two nulls as equal, so clearing an empty selection does nothing.
     */
    public void setSelectedContentID(String id) {
        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        if (previewView == null) {
            return;
        }
        String currentSelectedID = previewView.getSelectedRendererID();
        if (!TextUtils.equals(currentSelectedID, id)) {
            previewView.setSelectedRendererID(id);
            previewView.updateContents();
        }
    }

    /**
     * Same as the one-argument form but for the page at index; an index at or past the page count
     * returns with no change. The child is cast to a preview view, so the child at that index must
     * be one.
     */
    public void setSelectedContentID(String id,int index) {
        TapePreviewRecyclerView previewView = null;
        if(mContainerView.getChildCount()>index) {
            previewView = (TapePreviewRecyclerView) mContainerView.getChildAt(index);
        }

        if (previewView == null) {
            return;
        }
        String currentSelectedID = previewView.getSelectedRendererID();
        if (!TextUtils.equals(currentSelectedID, id)) {
            previewView.setSelectedRendererID(id);
            previewView.updateContents();
        }
    }

    /**
     * Selects the same content ID on each page; the CSV import methods call it after rebuilding so
     * each generated page has the imported field selected.
     */
    public void setSelectedsContentID(String id) {
        for(int i=0; i<mContainerView.getChildCount() ; i++){
            setSelectedContentID(id, i);
        }
    }

    public String getSelectedContentID() {
        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        if (previewView == null) {
            return null;
        }
        return previewView.getSelectedRendererID();
    }

    /**
     * Maps page index to selected ID. Pages with no selection get no entry, so a restore through
     * setSelectedContentIDs leaves those pages as they are.
     */
    public SparseArray<String> getSelectedContentIDs(){
        SparseArray<String> ids = new SparseArray<>();
        for(int i=0; i<mContainerView.getChildCount() ; i++){
            TapePreviewRecyclerView view = (TapePreviewRecyclerView) mContainerView.getChildAt(i);
            String selectedID = view.getSelectedRendererID();
            if(selectedID!=null){
                ids.put(i, selectedID);
            }
        }
        return ids;
    }

    /**
     * Restores selections from a map like the one getSelectedContentIDs builds; pages without an
     * entry keep their current selection. Only selection state changes here; no updateContents
     * call is made.
     */
    public void setSelectedContentIDs(SparseArray<String> ids){
        for(int i=0; i<mContainerView.getChildCount() ; i++) {
            TapePreviewRecyclerView view = (TapePreviewRecyclerView) mContainerView.getChildAt(i);
            String selectedID = ids.get(i);
            if(selectedID!=null){
                view.setSelectedRendererID(selectedID);
            }
        }
    }

    private TapeRenderer getCurrentTapeRenderer() {
        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        if (previewView != null) {
            return previewView.getTapeRenderer();
        }
        return null;
    }

    /**
     * Returns the page at mCurrentIndex, or null when the index is at or past the page count, or
     * is -1, for which getChildAt returns null.
     */
    private TapePreviewRecyclerView getCurrentPreviewView() {
        final int index = getCurrentIndex();
        if (mContainerView.getChildCount() > index) {
            return (TapePreviewRecyclerView) mContainerView.getChildAt(index);
        }
        return null;
    }

    /**
     * Mirror mode goes to the frame renderer of every page in getRendererList; pages without one
     * are skipped.
     */
    public void applyMirrorMode(boolean isMirrorMode) {
        List<TapeRenderer> rendererList = getRendererList();
        for (TapeRenderer renderer : rendererList) {
            FrameRenderer frameRenderer = renderer.getFrameRenderer();
            if (frameRenderer != null) {
                frameRenderer.setMirrorMode(isMirrorMode);
            }
        }
    }

    /**
     * Reads the current page only; false when there is no page, tape renderer or frame renderer.
     */
    public boolean isMirrorMode() {
        boolean mirrorMode = false;
        TapeRenderer tapeRenderer = getCurrentTapeRenderer();
        if (tapeRenderer != null) {
            FrameRenderer frameRenderer = tapeRenderer.getFrameRenderer();
            if (frameRenderer != null) {
                mirrorMode = frameRenderer.isMirrorMode();
            }
        }
        return mirrorMode;
    }

    public String getActiveTextRendererID() {
        return getActiveRendererID(TextRenderer.class);
    }

    public TextRenderer getActiveTextRenderer() {
        return getActiveRenderer(TextRenderer.class);
    }

    /**
     * Edits the active text renderer found by getActiveRenderer, then redraws the current page;
     * nothing happens when no text renderer is active.
     */
    public void applyText(String text) {
        TextRenderer textRenderer = getActiveRenderer(TextRenderer.class);
        if (textRenderer != null) {
            textRenderer.setText(text);
            getCurrentPreviewView().updateContents();
        }
    }


    /**
     * In a single layout the alignment is stored twice: as the layout's content alignment and on
     * the active text renderer. LEFT maps to Start, CENTER to Center, RIGHT to End; any other
     * value, null included, keeps the Start default. The page is redrawn once after both updates.
     */
    public void applyTextAlign(Paint.Align align) {


        TapeRenderer tapeRenderer = getCurrentTapeRenderer();
        if(tapeRenderer!=null) {

            if (tapeRenderer.isSingleLayout()) {
                SingleLayoutRenderer.ContentAlign contentAlign = SingleLayoutRenderer.ContentAlign.Start;
                if (align == Paint.Align.LEFT) {
                    contentAlign = SingleLayoutRenderer.ContentAlign.Start;
                } else if (align == Paint.Align.CENTER) {
                    contentAlign = SingleLayoutRenderer.ContentAlign.Center;
                } else if (align == Paint.Align.RIGHT) {
                    contentAlign = SingleLayoutRenderer.ContentAlign.End;
                }

                SingleLayoutRenderer slr = (SingleLayoutRenderer) tapeRenderer.getFrameRenderer().getContentRenderer();
                slr.setContentAlign(contentAlign);
            }

            // In a multi-frame layout only this step applies, so the alignment lands on the
            // selected text renderer alone.
            TextRenderer textRenderer = getActiveRenderer(TextRenderer.class);
            if (textRenderer != null) {
                textRenderer.setTextAlign(align);
            }

            getCurrentPreviewView().updateContents();
        }


    }

    /**
     * Reverses the mapping in applyTextAlign. In a single layout the answer comes from the content
     * alignment, not the text renderer; otherwise it comes from the active text renderer. Returns
     * null when neither source gives a value.
     */
    public Paint.Align getTextAlign(){
        Paint.Align align = null;

        TapeRenderer tapeRenderer = getCurrentTapeRenderer();
        if(tapeRenderer!=null) {
            if (tapeRenderer.isSingleLayout()) {
                SingleLayoutRenderer slr = (SingleLayoutRenderer) tapeRenderer.getFrameRenderer().getContentRenderer();
                SingleLayoutRenderer.ContentAlign contentAlign = slr.getContentAlign();

                if (contentAlign == SingleLayoutRenderer.ContentAlign.Start) {
                    align = Paint.Align.LEFT;
                } else if (contentAlign == SingleLayoutRenderer.ContentAlign.Center) {
                    align = Paint.Align.CENTER;
                } else if (contentAlign == SingleLayoutRenderer.ContentAlign.End) {
                    align = Paint.Align.RIGHT;
                }
            } else {
                TextRenderer textRenderer = getActiveRenderer(TextRenderer.class);
                if (textRenderer != null) {
                    align = textRenderer.getTextAlign();
                }
            }
        }

        return align;
    }

    /**
     * Font given by size index; bold and italic are written on each call.
     */
    public void applyTextFont(String font, int size, boolean bold, boolean italic) {
        TextRenderer textRenderer = getActiveRenderer(TextRenderer.class);
        if (textRenderer != null) {
            textRenderer.setFontName(font);
            textRenderer.setTextSizeIndex(size);
            textRenderer.setBold(bold);
            textRenderer.setItalic(italic);
            getCurrentPreviewView().updateContents();
        }
    }

    /**
     * Font given by TextSize value. Font name and size are set on each call, while a null bold or
     * italic leaves that style unchanged.
     */
    public void applyTextFont(String font, TextRenderer.TextSize size, Boolean bold, Boolean italic) {
        TextRenderer textRenderer = getActiveRenderer(TextRenderer.class);
        if (textRenderer != null) {
            textRenderer.setFontName(font);
            textRenderer.setTextSize(size);
            if (bold != null) {
                textRenderer.setBold(bold.booleanValue());
            }
            if (italic != null) {
                textRenderer.setItalic(italic.booleanValue());
            }
            getCurrentPreviewView().updateContents();
        }
    }



    public String getActiveImageRendererID() {
        return getActiveRendererID(BitmapRenderer.class);
    }

    /**
     * Gives the active image renderer a new bitmap source. In a single layout, an image alignment
     * of None is switched to Start, so the new image has a position other than None; an alignment
     * already chosen is kept.
     */
    public void applyBitmapProvider(BitmapProvider provider) {
        BitmapRenderer renderer = getActiveRenderer(BitmapRenderer.class);
        if (renderer != null) {
            renderer.setProvider(provider);

            TapePreviewRecyclerView previewView = getCurrentPreviewView();
            TapeRenderer tapeRenderer = previewView.getTapeRenderer();
            if (tapeRenderer != null) {
                if (tapeRenderer.isSingleLayout()) {
                    SingleLayoutRenderer slr = (SingleLayoutRenderer) tapeRenderer.getFrameRenderer().getContentRenderer();
                    if (slr.getImageAlign() == SingleLayoutRenderer.ImageAlign.None) {
                        slr.setImageAlign(SingleLayoutRenderer.ImageAlign.Start);
                    }
                }
            }

            previewView.updateContents();
        }
    }

    /**
     * Type and threshold are set together before a single redraw of the current page.
     */
    public void applyBinarizeSetting(BitmapRenderer.BinarizeType type, int threshold) {
        BitmapRenderer renderer = getActiveRenderer(BitmapRenderer.class);
        if (renderer != null) {
            renderer.setBinarizeType(type);
            renderer.setThresholdValue(threshold);
            getCurrentPreviewView().updateContents();
        }
    }

    /**
     * Only sets the flag on the active image renderer; there is no redraw.
     */
    public void applyReleaseBitmap(boolean releaseBitmap) {
        BitmapRenderer renderer = getActiveRenderer(BitmapRenderer.class);
        if (renderer != null) {
            renderer.setReleaseBinarizedBitmapData(releaseBitmap);
        }
    }

    /**
     * Returns null when the active content is not an image renderer.
     */
    public BitmapRenderer.BinarizeType getBinarizeType(){
        BitmapRenderer renderer = getActiveRenderer(BitmapRenderer.class);
        if (renderer != null) {
            return renderer.getBinarizeType();
        }else{
            return null;
        }
    }


    public String getActiveBarcodeRendererID() {
        return getActiveRendererID(BarcodeRenderer.class);
    }

    /**
     * Reads the QR sub-renderer whatever mode the barcode is in; null only when no barcode
     * renderer is active.
     */
    public String getQRCodeText() {
        BarcodeRenderer renderer = getActiveRenderer(BarcodeRenderer.class);
        if (renderer != null) {
            return renderer.getQRCodeRenderer().getText();
        }
        return null;
    }

    public String getDataMatrixText() {
        BarcodeRenderer renderer = getActiveRenderer(BarcodeRenderer.class);
        if (renderer != null) {
            return renderer.getDataMatrixRenderer().getText();
        }
        return null;
    }

    /**
     * Checks the barcode renderer's own text, not a sub-renderer's; true only when that text is
     * non-empty.
     */
    public boolean hasActiveBarcodeContent() {
        boolean hasContent = false;
        BarcodeRenderer renderer = getActiveRenderer(BarcodeRenderer.class);
        if (renderer != null) {
            hasContent = !TextUtils.isEmpty(renderer.getText());
        }
        return hasContent;
    }

    /**
     * Switches the active barcode to QR mode and sets its text. The second argument to setText is
     * true only when the mode actually changes, for example from Linear to QRCode, and false when
     * the barcode was already a QR code. Encoding is set to UTF8 on each such call.
     */
    public void applyQRCodeText(String text) {
        BarcodeRenderer renderer = getActiveRenderer(BarcodeRenderer.class);
        if (renderer != null) {
            boolean needUpdateText = (renderer.getMode() != BarcodeRenderer.Mode.QRCode);
            renderer.setMode(BarcodeRenderer.Mode.QRCode);
            renderer.setText(text, needUpdateText);

            renderer.getQRCodeRenderer().setEncodeType(QRCodeRenderer.EncodeType.UTF8);

            getCurrentPreviewView().updateContents();
        }
    }

    /**
     * Same flow as applyQRCodeText for DataMatrix mode, with the shape and prefix set after the
     * text.
     */
    public void applyDataMatrixText(String text, LWPrintDataMatrix.ShapeType shape, LWPrintDataMatrix.PrefixType prefix) {
        BarcodeRenderer renderer = getActiveRenderer(BarcodeRenderer.class);
        if (renderer != null) {
            boolean needUpdateText = (renderer.getMode() != BarcodeRenderer.Mode.DataMatrix);
            renderer.setMode(BarcodeRenderer.Mode.DataMatrix);
            renderer.setText(text, needUpdateText);

            renderer.getDataMatrixRenderer().setShape(shape);
            renderer.getDataMatrixRenderer().setPrefix(prefix);

            getCurrentPreviewView().updateContents();
        }
    }

    /**
     * Defaults to Square when no barcode renderer is active.
     */
    public LWPrintDataMatrix.ShapeType getDataMatrixShape() {
        LWPrintDataMatrix.ShapeType shape = LWPrintDataMatrix.ShapeType.Square;
        BarcodeRenderer renderer = getActiveRenderer(BarcodeRenderer.class);
        if (renderer != null) {
            shape = renderer.getDataMatrixRenderer().getShape();
        }
        return shape;
    }

    /**
     * Defaults to None when no barcode renderer is active.
     */
    public LWPrintDataMatrix.PrefixType getDataMatrixPrefix() {
        LWPrintDataMatrix.PrefixType prefix = LWPrintDataMatrix.PrefixType.None;
        BarcodeRenderer renderer = getActiveRenderer(BarcodeRenderer.class);
        if (renderer != null) {
            prefix = renderer.getDataMatrixRenderer().getPrefix();
        }
        return prefix;
    }

    public String getLinearBarcodeText() {
        BarcodeRenderer renderer = getActiveRenderer(BarcodeRenderer.class);
        if (renderer != null) {
            return renderer.getLinearBarcodeRenderer().getText();
        }
        return null;
    }

    public LWPrintBarcode.Type getLinearBarcodeType() {
        BarcodeRenderer renderer = getActiveRenderer(BarcodeRenderer.class);
        if (renderer != null) {
            return renderer.getLinearBarcodeRenderer().getType();
        }
        return null;
    }

    /**
     * false when no barcode renderer is active; getLinearBarcodeShowsText below uses the same
     * default.
     */
    public boolean getLinearBarcodeUsesCheckDigit(){
        boolean b = false;
        BarcodeRenderer renderer = getActiveRenderer(BarcodeRenderer.class);
        if (renderer != null) {
             b = renderer.getLinearBarcodeRenderer().usesCheckDigit();
        }
        return b;
    }

    public boolean getLinearBarcodeShowsText(){
        boolean b=false;
        BarcodeRenderer renderer = getActiveRenderer(BarcodeRenderer.class);
        if (renderer != null) {
            b = renderer.getLinearBarcodeRenderer().showsText();
        }
        return b;
    }

    /**
     * Linear counterpart of applyQRCodeText: the text flag is true only on a mode change, then
     * type, check-digit flag and show-text flag are set, then the page is redrawn once.
     */
    public void applyLinearBarcode(LWPrintBarcode.Type type, String text, boolean checkDigitFlag, boolean showTextFlag) {
        BarcodeRenderer renderer = getActiveRenderer(BarcodeRenderer.class);
        if (renderer != null) {
            boolean needUpdateText = (renderer.getMode() != BarcodeRenderer.Mode.Linear);
            renderer.setMode(BarcodeRenderer.Mode.Linear);
            renderer.setText(text, needUpdateText);

            renderer.getLinearBarcodeRenderer().setType(type);
            renderer.getLinearBarcodeRenderer().setCheckDigitFlag(checkDigitFlag);
            renderer.getLinearBarcodeRenderer().setShowTextFlag(showTextFlag);

            getCurrentPreviewView().updateContents();
        }
    }

    /**
     * True only when the current page's renderer is a TapeRenderer in single layout, the case in
     * which applyBarcodeAlign reaches a SingleLayoutRenderer.
     */
    public boolean canApplyBarcodeAlign() {

        Renderer renderer = getCurrentPreviewView().getRenderer();
        if( !(renderer instanceof TapeRenderer)){return false;}

        TapeRenderer tapeRenderer = (TapeRenderer) renderer;

        if(tapeRenderer.isSingleLayout()){
            return true;
        }
        return false;
    }

    /**
     * Applies only in single layout; with another layout, a non-tape renderer or no frame
     * renderer, nothing changes and there is no redraw.
     */
    public void applyBarcodeAlign(SingleLayoutRenderer.BarcodeAlign align) {
        TapePreviewRecyclerView previewView = getCurrentPreviewView();

        Renderer renderer = previewView.getRenderer();
        if( !(renderer instanceof TapeRenderer)){return ;}

        TapeRenderer tapeRenderer = (TapeRenderer) renderer;

        FrameRenderer frameRenderer = tapeRenderer.getFrameRenderer();

        if (frameRenderer == null) {
            return;
        }

        if (tapeRenderer.isSingleLayout()) {

            SingleLayoutRenderer slr = (SingleLayoutRenderer) frameRenderer.getContentRenderer();
            slr.setBarcodeAlign(align);

            previewView.updateContents();
        }
    }

    /**
     * null unless the current page is a single-layout TapeRenderer with a frame renderer.
     */
    public SingleLayoutRenderer.BarcodeAlign getBarcodeAlign() {
        Renderer renderer = getCurrentPreviewView().getRenderer();
        if( !(renderer instanceof TapeRenderer)){return null;}

        TapeRenderer tapeRenderer = (TapeRenderer) renderer;

        FrameRenderer frameRenderer = tapeRenderer.getFrameRenderer();
        if (frameRenderer == null) {
            return null;
        }
        if (tapeRenderer.isSingleLayout()) {
            SingleLayoutRenderer slr = (SingleLayoutRenderer) frameRenderer.getContentRenderer();
            return slr.getBarcodeAlign();
        }

        return null;
    }


    /**
     * Returns the left, center and right border bitmaps in that order, as the outer border
     * renderer hands them out, null entries included. The list is empty when the page is not a
     * single-layout TapeRenderer or has no outer border renderer.
     */
    public ArrayList<Bitmap> getOuterFrameImages() {
        ArrayList<Bitmap> imageList = new ArrayList<>();
        Renderer renderer = getCurrentPreviewView().getRenderer();
        if( !(renderer instanceof TapeRenderer)){return imageList;}

        TapeRenderer tapeRenderer = (TapeRenderer) renderer;

        if (!tapeRenderer.isSingleLayout()) {
            return imageList;
        }

        SingleLayoutRenderer slr = (SingleLayoutRenderer) tapeRenderer.getFrameRenderer().getContentRenderer();
        OuterBorderRenderer obr = slr.getOuterBorderRenderer();
        if (obr != null) {
            Bitmap bitmapL = obr.getLeftBitmap();
            Bitmap bitmapM = obr.getCenterBitmap();
            Bitmap bitmapR = obr.getRightBitmap();

            imageList.add(bitmapL);
            imageList.add(bitmapM);
            imageList.add(bitmapR);
        }
        return imageList;
    }

    /**
     * Delegates to the tape renderer; the empty list is returned only when the page has no tape
     * renderer.
     */
    public List<BitmapData> getOuterFrameImagesData() {
        List<BitmapData> bitmapDataList = new ArrayList<>();

        TapeRenderer tapeRenderer = getCurrentPreviewView().getTapeRenderer();
        if( tapeRenderer==null ){return bitmapDataList;}

        return tapeRenderer.getOuterFrameImagesData();
    }

    /**
     * Three outcomes: null when there is no tape renderer or the layout is not single, an empty
     * list when there is no outer border renderer, and otherwise the non-empty paths in left,
     * center, right order. Example: with only a center path set the list has one element.
     */
    public List<String> getOuterFrameImagePaths() {
        TapeRenderer tapeRenderer = getCurrentPreviewView().getTapeRenderer();
        if(tapeRenderer==null){return null;}
        if (!tapeRenderer.isSingleLayout()) {
            return null;
        }

        SingleLayoutRenderer slr = (SingleLayoutRenderer) tapeRenderer.getFrameRenderer().getContentRenderer();
        OuterBorderRenderer obr = slr.getOuterBorderRenderer();

        List<String> pathList = new ArrayList<>();
        if (obr == null) {
            return pathList;
        }
        String pathL = obr.getLeftBitmapPath();
        if(!TextUtils.isEmpty(pathL)) {
            pathList.add(pathL);
        }
        String pathC = obr.getCenterBitmapPath();
        if(!TextUtils.isEmpty(pathC)) {
            pathList.add(pathC);
        }
        String pathR = obr.getRightBitmapPath();
        if(!TextUtils.isEmpty(pathR)) {
            pathList.add(pathR);
        }
        return pathList;
    }

    /**
     * null unless the page is a single layout with an outer border renderer; then the identifier
     * that renderer holds.
     */
    public String getOuterFrameIdentifier(){
        String identifier = null;
        TapeRenderer tapeRenderer = getCurrentPreviewView().getTapeRenderer();
        if(tapeRenderer==null){return null;}
        if (!tapeRenderer.isSingleLayout()) {
            return null;
        }

        SingleLayoutRenderer slr = (SingleLayoutRenderer) tapeRenderer.getFrameRenderer().getContentRenderer();
        OuterBorderRenderer obr = slr.getOuterBorderRenderer();
        if (obr != null) {
            identifier = obr.getIdentifier();
        }
        return identifier;
    }

    /**
     * Replaces line borders with an image border on a single-layout page. The frame's border type,
     * line thickness and line style are set to null first, then the three images are loaded by
     * file name through the app's AssetManager.
     */
    public void applyOuterFrameImages(String identifier, String fileNameL, String fileNameM, String fileNameR) {
        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        TapeRenderer tapeRenderer = previewView.getTapeRenderer();
        if(tapeRenderer==null){return;}

        if (tapeRenderer.isSingleLayout()) {
            FrameRenderer frameRenderer = tapeRenderer.getFrameRenderer();
            frameRenderer.setBorderType(null);
            frameRenderer.setLineThickness(null);
            frameRenderer.setLineStyle(null);

            SingleLayoutRenderer slr = (SingleLayoutRenderer) frameRenderer.getContentRenderer();
            OuterBorderRenderer obr = slr.getOuterBorderRenderer();

            if (obr != null) {
                // The area length is read before the images load, while the minimum is read after,
                // so the minimum is the one for the new border.
                float margin = tapeRenderer.getAreaLengthMM();

                AssetManager assetManager = mContainerView.getContext().getAssets();
                obr.setAssetImages(assetManager, fileNameL, fileNameM, fileNameR);

                float minimumMM = tapeRenderer.getMinimumLengthMM();
                // A fixed length shorter than the new minimum is raised to it; example: area 20 mm
                // and minimum 35 mm give 35 mm. An unspecified length is left as it is.
                if (margin < minimumMM && !tapeRenderer.isLengthUnspecified()) {
                    tapeRenderer.setAreaLengthMM(minimumMM);
                }
                obr.setIdentifier(identifier);
                previewView.updateContents();
            }
        }
    }

    /**
     * Builds one page per contact and replaces all pages with them. Each page starts from a clone
     * of the current page's tape renderer with its area length set to Float.MIN_VALUE, has its
     * frames filled by contact type, and is then prepared. An empty contact list clears all pages,
     * and a failed clone is only logged, leaving fewer pages than contacts.
     */
    public void applyContacts(List<ContactsFragment.ContactInfo> contactInfoList)
    {
        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        TapeRenderer currentRenderer = previewView.getTapeRenderer();
        if (currentRenderer == null) {return;}

        List<TapeRenderer> renderers = new ArrayList<>();

        for (ContactsFragment.ContactInfo contact : contactInfoList) {
            Map<FrameRenderer.ContactType, Object> contents = new HashMap<>();
            StringBuffer buf = new StringBuffer();

            // Locale.JAPAN is compared by its full string, so only that exact locale puts the
            // zipcode before the address; other locales, including a plain Japanese language
            // locale, put it after. Example outside it: address Main St and zipcode 12345 give
            // Main St 12345. The zipcode has no key of its own in contents and appears only in the
            // ALL text.
            String locale = Locale.getDefault().toString();
            boolean isJapan = locale.equals(Locale.JAPAN.toString());

            int count = 0;
            List<TapeRenderer> removeList = new ArrayList<>();

            if (isJapan && !TextUtils.isEmpty(contact.zipcode)) {
                buf.append(contact.zipcode);
                count++;
            }

            if (!TextUtils.isEmpty(contact.address)) {
                if (count > 0) {
                    buf.append(" ");
                }
                contents.put(FrameRenderer.ContactType.Address, contact.address);
                buf.append(contact.address);
                count++;
            }

            if (!locale.equals(Locale.JAPAN.toString()) && !TextUtils.isEmpty(contact.zipcode)) {
                if (count > 0) {
                    buf.append(" ");
                }
                buf.append(contact.zipcode);
                count++;
            }
            // A newline ends the address line only if it has at least one part; name, company,
            // phone, e-mail and URL then each take their own line in that order.
            if (count > 0) {
                buf.append("\n");
            }

            if (!TextUtils.isEmpty(contact.name)) {
                contents.put(FrameRenderer.ContactType.Name, contact.name);
                buf.append(contact.name).append("\n");
            }

            if (!TextUtils.isEmpty(contact.company)) {
                contents.put(FrameRenderer.ContactType.CompanyName, contact.company);
                buf.append(contact.company).append("\n");
            }

            if (!TextUtils.isEmpty(contact.phone)) {
                contents.put(FrameRenderer.ContactType.Phone, contact.phone);
                buf.append(contact.phone).append("\n");
            }

            if (!TextUtils.isEmpty(contact.email)) {
                contents.put(FrameRenderer.ContactType.EMail, contact.email);
                buf.append(contact.email).append("\n");
            }

            if (!TextUtils.isEmpty(contact.url)) {
                contents.put(FrameRenderer.ContactType.URL, contact.url);
                buf.append(contact.url).append("\n");
            }

            // The photo goes only into contents, never into the combined text.
            if (contact.photo != null) {
                contents.put(FrameRenderer.ContactType.Photo, contact.photo);
            }

            // Drops the single trailing newline so the combined text has no empty last line; a
            // contact with no text fields leaves the buffer empty and nothing is removed.
            if (buf.toString().endsWith("\n")) {
                buf.deleteCharAt(buf.length() - 1);
            }

            // ALL carries the combined multi-line text for frames bound to the whole contact.
            contents.put(FrameRenderer.ContactType.ALL, buf.toString());

            try {
                TapeRenderer tapeRenderer = (TapeRenderer) currentRenderer.clone();
                // Float.MIN_VALUE is the same value setTapeLengthAuto passes for the current page.
                tapeRenderer.setAreaLength(Float.MIN_VALUE);

                FrameRenderer frameRenderer = tapeRenderer.getFrameRenderer();
                // For each contact field, every frame bound to that contact type receives the
                // value: a string goes into a text renderer or a QR code renderer, the latter with
                // its text flag true, and a bitmap goes into an image renderer through a
                // SimpleBitmapProvider. Frames whose content kind does not match the value are
                // left as cloned.
                for(Map.Entry<FrameRenderer.ContactType, Object> content: contents.entrySet() ){
                    List<FrameRenderer> descendants = frameRenderer.getDescendantsWithContactType(content.getKey());
                    for(FrameRenderer desc: descendants){
                        Renderer childRenderer = desc.getContentRenderer();
                        Object object = content.getValue();
                        if( object instanceof String ){
                            String value = (String) object;
                            if(childRenderer instanceof TextRenderer){
                                TextRenderer textRenderer = (TextRenderer) childRenderer;
                                textRenderer.setText(value);
                            }else if(childRenderer instanceof QRCodeRenderer){
                                QRCodeRenderer qrCodeRenderer = (QRCodeRenderer) childRenderer;
                                qrCodeRenderer.setText(value, true);
                            }
                        }else if( object instanceof Bitmap){
                            if(childRenderer instanceof BitmapRenderer){
                                BitmapRenderer bitmapRenderer = (BitmapRenderer) childRenderer;
                                Bitmap bitmap = (Bitmap) object;
                                BitmapProvider provider = new SimpleBitmapProvider(bitmap);
                                bitmapRenderer.setProvider(provider);
                            }
                        }
                    }
                }
                // prepare runs after all fields are filled and before the renderer becomes a page.
                tapeRenderer.prepare();
                renderers.add(tapeRenderer);

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        // Replacing the pages also resets the view to the first contact.
        setTapeRendererList(renderers);
    }

    /**
     * Sets the hand-writing paths on the current page's frame renderer and redraws; a renderer
     * that is not a TapeRenderer, or has no frame renderer, is left unchanged.
     */
    public void applyHandWritePathList(List<PathInfo> pathInfoList){
        TapePreviewRecyclerView previewView = getCurrentPreviewView();

        Renderer renderer = previewView.getRenderer();
        if( !(renderer instanceof TapeRenderer)){return ;}
        TapeRenderer tapeRenderer = (TapeRenderer) renderer;
        FrameRenderer frameRenderer = tapeRenderer.getFrameRenderer();
        if (frameRenderer == null) {
            return;
        }
        frameRenderer.getHandWritingRenderer().setPathList(pathInfoList);

        previewView.updateContents();
    }


    /**
     * Content ID of the frame that holds the active renderer of the given class, or null when
     * there is none.
     */
    private <T extends Renderer> String getActiveRendererID(Class<T> clazz) {
        FrameRenderer frameRenderer = getActiveFrameRenderer(clazz);
        if (frameRenderer == null) {
            return null;
        }
        return frameRenderer.getContentID();
    }

    /**
     * Resolves the frame, then checks its content with isInstance before the unchecked cast, so a
     * frame holding another kind of content yields null.
     */
    private <T extends Renderer> T getActiveRenderer(Class<T> clazz) {
        FrameRenderer frameRenderer = getActiveFrameRenderer(clazz);
        if (frameRenderer == null) {
            return null;
        }

        Renderer renderer = frameRenderer.getContentRenderer();
        if (clazz.isInstance(renderer)) {
            return (T) renderer;
        }
        return null;
    }

    /**
     * Finds the frame for edits of one content kind. A single layout has fixed slots, the active
     * text frame, the bitmap frame or the barcode frame, chosen by isAssignableFrom so subclasses
     * of those classes match too. Otherwise the page's selected renderer must be exactly that
     * class, not a subclass, and its containing frame is returned. Example: with a TextRenderer
     * selected, a BarcodeRenderer query yields null.
     */
    private <T extends Renderer> FrameRenderer getActiveFrameRenderer(Class<T> clazz) {
        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        if (previewView == null) {
            return null;
        }

        FrameRenderer rootFrameRenderer = ((TapeRenderer) previewView.getRenderer()).getFrameRenderer();

        FrameRenderer frameRenderer = null;

        // isSingleLayout() reads the current page, which is the same page as previewView here.
        if (isSingleLayout()) {
            SingleLayoutRenderer sl = (SingleLayoutRenderer) rootFrameRenderer.getContentRenderer();
            if (TextRenderer.class.isAssignableFrom(clazz)) {
                frameRenderer = sl.getActiveTextFrameRenderer();
            } else if (BitmapRenderer.class.isAssignableFrom(clazz)) {
                frameRenderer = sl.getBitmapFrameRenderer();
            } else if (BarcodeRenderer.class.isAssignableFrom(clazz)) {
                frameRenderer = sl.getBarcodeFrameRenderer();
            }
        } else {
            Renderer renderer = previewView.getSelectedRenderer();
            if (renderer != null) {
                Class<?> contentClass = renderer.getClass();
                if (contentClass == clazz) {
                    frameRenderer = rootFrameRenderer.getContainerFrameRenderer(renderer);
                }
            }
        }

        return frameRenderer;
    }

    public boolean canApplyText() {
        return canApply(TextRenderer.class);
    }

    public boolean canApplyBarcodeText() {
        return canApply(BarcodeRenderer.class);
    }

    public boolean canApplyImage() {
        return canApply(BitmapRenderer.class);
    }

    /**
     * Depends only on the mixed-length flag, not on the page's layout.
     */
    public boolean canApplyContacts() {
        return !mIsMixLength;
    }

    /**
     * True only when the current page has a frame renderer, lengths are not mixed, and at least
     * one descendant frame is bound to some contact type, ALL included. The loop stops at the
     * first type with a match.
     */
    public boolean canApplyContactsType() {
        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        if (previewView==null) { return false; }

        TapeRenderer tapeRenderer = previewView.getTapeRenderer();

        FrameRenderer frameRenderer = null;
        if (tapeRenderer != null) {
            frameRenderer = tapeRenderer.getFrameRenderer();
        }

        if (frameRenderer == null) {
            return false;
        }

        if (mIsMixLength) {
            return false;
        }

        for (FrameRenderer.ContactType type : FrameRenderer.ContactType.values()) {
            List<FrameRenderer> list = frameRenderer.getDescendantsWithContactType(type);
            if (list.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * false when there is no current page or its renderer is not a TapeRenderer.
     */
    public boolean isSingleLayout() {
        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        if (previewView==null) { return false; }

        return isSingleLayout(previewView);
    }

    private boolean isSingleLayout(TapePreviewRecyclerView previewView) {
        Renderer renderer = previewView.getRenderer();
        if (renderer instanceof TapeRenderer) {
            return ((TapeRenderer) renderer).isSingleLayout();
        }
        return false;
    }

    /**
     * In a single layout any content kind counts as applicable, matching the fixed slots
     * getActiveFrameRenderer uses; otherwise the selected renderer's class must equal clazz
     * exactly.
     */
    private boolean canApply(Class<?> clazz) {
        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        if (previewView==null) { return false; }

        if (isSingleLayout()) {
            return true;
        } else {
            Renderer renderer = previewView.getSelectedRenderer();
            if (renderer != null) {
                Class<?> rendererClass = renderer.getClass();
                if (rendererClass == clazz) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rounds to the nearest millimetre: 11.6 becomes 12 and 11.4 becomes 11; 0 when there is no
     * tape renderer.
     */
    public int getMinimumTapeBreadthMM() {
        TapeRenderer tapeRenderer = getCurrentTapeRenderer();
        return tapeRenderer != null ? Math.round(tapeRenderer.getMinimumBreadthMM()) : 0;
    }

    /**
     * Scans pages in order and stops at the first non-empty one. With no pages the result stays
     * true, unless the CSV or PDF flag forces false.
     */
    public boolean isContentEmpty() {
        boolean isEmpty = true;
        int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            isEmpty = isContentEmpty(i);
            if (!isEmpty) {
                break;
            }
        }
        // CSV and PDF labels are never treated as empty
        if(mIsCSV){ isEmpty=false; }
        if(mIsPdf){ isEmpty=false; }
        return isEmpty;
    }

    /**
     * A current index with no page counts as empty, because getTapeRendererAtIndex returns null
     * for it.
     */
    public boolean isCurrentPageEmpty() {
        return isContentEmpty(getCurrentIndex());
    }

    private boolean isContentEmpty(int index) {
        TapeRenderer tapeRenderer = getTapeRendererAtIndex(index);
        return (tapeRenderer == null || tapeRenderer.isContentEmpty());
    }

    /**
     * Turns an edit request into the callback that matches the renderer: text, image, QR code,
     * DataMatrix or linear barcode chosen by the barcode's mode, or a frame change for an outer
     * border. Any other renderer falls back to editing the active text when the page is a single
     * layout. Without a callback nothing happens.
     */
    private void notifyRequestEdit(Renderer renderer) {
        if (mCallback != null) {
            if (renderer instanceof TextRenderer) {
                mCallback.onRequestEditText(this, ((TextRenderer) renderer).getText());
            } else if (renderer instanceof BitmapRenderer) {
                mCallback.onRequestEditImage(this);
            } else if (renderer instanceof BarcodeRenderer) {
                BarcodeRenderer barcodeRenderer = (BarcodeRenderer) renderer;
                BarcodeRenderer.Mode mode = barcodeRenderer.getMode();
                if (mode == BarcodeRenderer.Mode.QRCode) {
                    mCallback.onRequestEditQRCode(this, barcodeRenderer.getText());
                } else if (mode == BarcodeRenderer.Mode.DataMatrix) {
                    mCallback.onRequestEditDataMatrix(this, barcodeRenderer.getText());
                } else if (mode == BarcodeRenderer.Mode.Linear) {
                    LinearBarcodeRenderer linearBarcodeRenderer = barcodeRenderer.getLinearBarcodeRenderer();
                    mCallback.onRequestEditLinearBarcode(this,
                                                         linearBarcodeRenderer.getText(),
                                                         linearBarcodeRenderer.getType(),
                                                         linearBarcodeRenderer.usesCheckDigit(),
                                                         linearBarcodeRenderer.showsText());
                }
            } else if(renderer instanceof  OuterBorderRenderer){
                mCallback.onRequestChangeFrame(this);
            }
            else if(this.isSingleLayout()){
                TextRenderer textRenderer = getActiveTextRenderer();
                mCallback.onRequestEditText(this, textRenderer.getText() );
            }
        }
    }

    /**
     * The result of scrollPage is dropped; on the first page this does nothing.
     */
    public void scrollToPreviousPage() {
        scrollPage(false);
    }

    public void scrollToNextPage() {
        scrollPage(true);
    }

    /**
     * Animates one page up or down and updates mCurrentIndex before the animation starts, so calls
     * made during it already see the new page. Example: 3 pages 200 px high, index 1, next: the
     * margin goes from -200 to -400 and the index becomes 2. On the first or last page in that
     * direction, to equals from and false is returned with no animation.
     */
    private boolean scrollPage(boolean next) {
        int currentIndex = getCurrentIndex();
        int itemCount = getItemCount();

        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        if(previewView==null){return false;}
        float pageHeight = previewView.getHeight();

        float from = -pageHeight * currentIndex;
        float to = from;

        if (next && currentIndex < itemCount - 1) {
            to -= pageHeight;
            mCurrentIndex += 1;
        } else if (!next && currentIndex > 0) {
            to += pageHeight;
            mCurrentIndex -= 1;
        }

        if (to == from) {
            return false;
        }

        // Because the index has already changed, getCurrentPreviewView here returns the target
        // page, not the one being left.
        getCurrentPreviewView().bounceToScrollableArea(false);

        // Each animation frame writes the rounded animated value into the container's topMargin;
        // the run lasts 300 ms, easing in and out, and the callback hears onScrollPage only when
        // it ends.
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContainerView.getLayoutParams();
                int topMargin = Math.round((float) animation.getAnimatedValue());
                params.topMargin = topMargin;
                mContainerView.setLayoutParams(params);
            }
        });
        animator.setDuration(300);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCallback != null) {
                    mCallback.onScrollPage(TapePreviewController.this);
                }
            }
        });
        animator.start();
        return true;
    }

    /**
     * Applies only to single-layout pages with a frame renderer, then redraws; otherwise nothing
     * changes.
     */
    public void applyImageAlign(SingleLayoutRenderer.ImageAlign align){
        TapePreviewRecyclerView previewView = getCurrentPreviewView();

        Renderer renderer = previewView.getRenderer();
        if( !(renderer instanceof TapeRenderer)){return ;}

        TapeRenderer tapeRenderer = (TapeRenderer) renderer;

        FrameRenderer frameRenderer = tapeRenderer.getFrameRenderer();

        if (frameRenderer == null) {
            return;
        }

        if (tapeRenderer.isSingleLayout()) {

            SingleLayoutRenderer slr = (SingleLayoutRenderer) frameRenderer.getContentRenderer();
            slr.setImageAlign(align);

            previewView.updateContents();
        }
    }

    /**
     * null unless the current page is a single-layout TapeRenderer with a frame renderer.
     */
    public SingleLayoutRenderer.ImageAlign getImageAlign(){
        Renderer renderer = getCurrentPreviewView().getRenderer();
        if( !(renderer instanceof TapeRenderer)){return null;}

        TapeRenderer tapeRenderer = (TapeRenderer) renderer;

        FrameRenderer frameRenderer = tapeRenderer.getFrameRenderer();
        if (frameRenderer == null) {
            return null;
        }
        if (tapeRenderer.isSingleLayout()) {
            SingleLayoutRenderer slr = (SingleLayoutRenderer) frameRenderer.getContentRenderer();
            return slr.getImageAlign();
        }

        return null;
    }


    /**
     * Returns the single layout's BitmapRenderer; null for other layouts or when the page has no
     * tape or frame renderer.
     */
    public BitmapRenderer getActiveBitmapProvider(){
        TapeRenderer tapeRenderer = getCurrentPreviewView().getTapeRenderer();
        if( tapeRenderer==null ){return null;}

        FrameRenderer frameRenderer = tapeRenderer.getFrameRenderer();
        if (frameRenderer == null) {
            return null;
        }
        if (tapeRenderer.isSingleLayout()) {
            SingleLayoutRenderer slr = (SingleLayoutRenderer) frameRenderer.getContentRenderer();
            return slr.getBitmapRenderer();
        }

        return null;
    }

    /**
     * Defaults to true when there is no current page or tape renderer.
     */
    public boolean isLandscape(){
        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        if(previewView==null){return true;}

        TapeRenderer tapeRenderer = previewView.getTapeRenderer();
        if(tapeRenderer==null){return true;}

        return tapeRenderer.isLandscape();
    }

    public View getContainerView() {
        return mContainerView;
    }

    public void setIsMixLength(boolean isMixLength) {
        mIsMixLength = isMixLength;
    }

    public boolean isMixLength() { return mIsMixLength; }

    public void setIsCSV(boolean isCSV) {
        mIsCSV = isCSV;
    }

    public boolean isCSV() { return mIsCSV; }

    public void setIsPdfLabel(boolean isPdf) {
        mIsPdf = isPdf;
    }

    public boolean isPdfLabel() { return mIsPdf; }

    /**
     * True only when the length is fixed, a text renderer is active, and its content is not
     * rotated by 90 or 270 degrees.
     */
    public boolean isAutoFitEnabled(){
        TextRenderer textRenderer = getActiveTextRenderer();
        return !this.isTapeLengthAuto()
                && textRenderer!=null
                && textRenderer.getContentRotate()!= TextRenderer.ContentRotate.Degree90
                && textRenderer.getContentRotate()!= TextRenderer.ContentRotate.Degree270;
    }

    /**
     * Single taps become selection-change notices; double taps become edit requests through
     * notifyRequestEdit.
     */
    private TapePreviewRecyclerView.TapContentListener mPreviewTapListener = new TapePreviewRecyclerView.TapContentListener() {
        @Override
        public void onTapContent(TapePreviewRecyclerView previewView, Renderer renderer) {

            if(mCallback==null){return;}

            // PDF labels cannot be edited by tapping
            if ( mIsPdf )
                return;

            mCallback.onChangeSelection(TapePreviewController.this);
        }

        @Override
        public void onDoubleTapContent(TapePreviewRecyclerView previewView, Renderer renderer) {
            // PDF labels cannot be edited by tapping
            if ( mIsPdf )
                return;

            // The page's selected renderer takes precedence over the tapped one; the tapped
            // renderer is used only when nothing is selected.
            Renderer activeRenderer = previewView.getSelectedRenderer();
            if(activeRenderer==null){activeRenderer=renderer;}
            notifyRequestEdit(activeRenderer);
        }
    };

    /**
     * Example: velocityX 300 and velocityY -1500 give a ratio of 5 and a speed over 1000, so this
     * upward fling goes to the next page. With velocityX 0 the float ratio is infinite and passes
     * the first test; with both velocities 0 it is NaN and fails.
     */
    private TapePreviewRecyclerView.OnFlingListener mOnPreviewFlingListener = new TapePreviewRecyclerView.OnFlingListener() {
        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY) {
            // scroll page only the Y component is bigger enough than the X
            if (Math.abs(velocityY / velocityX) > 1 && Math.abs(velocityY) > 1000) {
                return scrollPage(velocityY < 0);
            }
            return false;
        }
    };

    /**
     * Builds one page per value of the label item named by id and replaces all pages. Page i
     * starts from a clone of existing page i when the CSV flag is set and that page exists, else
     * from page 0. The frame with identifier id has its text cleared, and on new single-layout
     * pages the barcode text is cleared too. Row i of the CSV then fills the renderers bound to
     * its columns.
     */
    public void applyCsvLabels(CsvLabelData csv, String id) {

        // Only the size of this list is used: it sets how many pages are built, and csv.getCsv()
        // must hold at least that many rows because row i is read for each.
        List<String> newlabels = ((CsvLabelItem) csv.getLabelItems().get(id)).getValues();
        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        // The fallback template is page 0, not the current page as in applyCsvText.
        TapeRenderer currentRenderer = getTapeRendererAtIndex(0);

        if (currentRenderer == null) {return;}

        List<TapeRenderer> currentRenderers = getRendererList();

        List<TapeRenderer> renderers = new ArrayList<>();

        for( int i = 0; i < newlabels.size(); i++ ) {
            TapeRenderer tapeRenderer = null;
            try {
                if(i<currentRenderers.size() && mIsCSV){
                    tapeRenderer = (TapeRenderer) currentRenderers.get(i).clone();
                }else{
                    tapeRenderer = (TapeRenderer) currentRenderer.clone();
                }

                FrameRenderer frameRenderer = tapeRenderer.getFrameRenderer();
                FrameRenderer fr = frameRenderer.getDescendantWithIdentifier(id);

                if(fr!=null) {
                    Renderer childRenderer = fr.getContentRenderer();

                    if(childRenderer instanceof TextRenderer){
                        TextRenderer textRenderer = (TextRenderer) childRenderer;
                        textRenderer.setText("");
                    }
                    if(tapeRenderer.isSingleLayout()){
                        SingleLayoutRenderer slr = (SingleLayoutRenderer) frameRenderer.getContentRenderer();
                        if(slr instanceof SingleLayoutRenderer && i >= currentRenderers.size() ){
                            BarcodeRenderer barcodeRenderer = slr.getBarcodeRenderer();
                            barcodeRenderer.setText("",true);
                        }
                    }
                }

                List<Renderer> rs = tapeRenderer.getRenderers();
                String[] strArray = (String[]) csv.getCsv().get(i);

                // Column 0 is skipped; each later column j goes to every renderer whose CSV column
                // number equals j. Example: row {key, Tokyo, 123} sends Tokyo to renderers bound
                // to column 1 and 123 to those bound to column 2.
                for(int j = 1; j < strArray.length; j++) {
                    String newStr = strArray[j];

                    for(Renderer r : rs ) {
                        if( r.getNumberOfCsvColumn()==j ) {
                            if (r instanceof TextRenderer) {
                                TextRenderer tr = (TextRenderer) r;
                                tr.setText(newStr);
                            }
                            if(r instanceof BarcodeRenderer) {
                                BarcodeRenderer br = (BarcodeRenderer) r;
                                br.setText(newStr, true);
                            }
                        }
                    }
                }
                tapeRenderer.prepare();
                renderers.add(tapeRenderer);

            } catch (CloneNotSupportedException e) {
                // A failed clone is only logged; that row gets no page, so later rows move up one
                // page.
                e.printStackTrace();
            }
        }

        // Rebuilding resets the view to page 0; id is then selected on every page.
        setTapeRendererList(renderers);
        previewView.updateContents();
        setSelectedsContentID(id);

    }

    /**
     * Writes one CSV column into the text frame named identifier, one page per value. Page i
     * clones existing page i when it exists, else the current page, so extra rows copy the page
     * being viewed. The text renderer also records columnIndex, the number applyCsvLabels matches
     * columns against. New single-layout pages have their barcode text cleared.
     */
    public void applyCsvText(List<String> csv,String identifier,int columnIndex) {

        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        TapeRenderer currentRenderer = previewView.getTapeRenderer();
        if(currentRenderer==null){return ;}

        List<TapeRenderer> currentRenderers = getRendererList();
        List<TapeRenderer> renderers = new ArrayList<>();

        for(int i=0; i<csv.size() ; i++ ) {

            TapeRenderer tapeRenderer;
            try {
                if(i>=currentRenderers.size()){
                    tapeRenderer = (TapeRenderer) currentRenderer.clone();
                }else{
                    tapeRenderer = (TapeRenderer) currentRenderers.get(i).clone();
                }
                FrameRenderer frameRenderer = tapeRenderer.getFrameRenderer();

                FrameRenderer fr  = frameRenderer.getDescendantWithIdentifier(identifier);
                // identifier must name a descendant frame in each template, since the result is
                // dereferenced directly.
                Renderer childRenderer = fr.getContentRenderer();

                if( childRenderer instanceof TextRenderer){
                    TextRenderer textRenderer = (TextRenderer) childRenderer;
                    String value = csv.get(i);
                    textRenderer.setText(value);
                    textRenderer.setNumberOfCsvColumn(columnIndex);
                }

                if(tapeRenderer.isSingleLayout()){
                    SingleLayoutRenderer slr = (SingleLayoutRenderer) frameRenderer.getContentRenderer();
                    if(slr instanceof SingleLayoutRenderer && i >= currentRenderers.size() ){
                        BarcodeRenderer barcodeRenderer = slr.getBarcodeRenderer();
                        barcodeRenderer.setText("",true);
                    }
                }
                tapeRenderer.prepare();
                renderers.add(tapeRenderer);

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        setTapeRendererList(renderers);
        previewView.updateContents();
        setSelectedsContentID(identifier);

    }

    /**
     * Barcode form of applyCsvText: the frame's barcode is set to Linear mode with the row's text,
     * the given type and flags, and columnIndex. In a single layout a barcode alignment of None
     * becomes Start, and on newly added pages the layout's text is cleared so they do not repeat
     * the template's text.
     */
    public void applyCsvBarcode(List<String> texts, LWPrintBarcode.Type type, boolean showCheckDigits, boolean showDigits, String identifier,int columnIndex) {
        TapePreviewRecyclerView previewView = getCurrentPreviewView();

        TapeRenderer currentRenderer = previewView.getTapeRenderer();
        if(currentRenderer==null){return ;}

        List<TapeRenderer> currentRenderers = getRendererList();
        List<TapeRenderer> renderers = new ArrayList<>();

        for(int i=0; i<texts.size() ; i++ ) {
            TapeRenderer tapeRenderer;
            try {

                if(i>=currentRenderers.size()){
                    tapeRenderer = (TapeRenderer) currentRenderer.clone();
                }else{
                    tapeRenderer = (TapeRenderer) currentRenderers.get(i).clone();
                }
                FrameRenderer frameRenderer = tapeRenderer.getFrameRenderer();

                FrameRenderer fr = frameRenderer.getDescendantWithIdentifier(identifier);
                Renderer childRenderer = fr.getContentRenderer();
                // A frame whose content is not a barcode is left as cloned but still becomes a
                // page.
                if (childRenderer instanceof BarcodeRenderer) {

                    BarcodeRenderer barcodeRenderer = (BarcodeRenderer) childRenderer;
                    barcodeRenderer.setMode(BarcodeRenderer.Mode.Linear);

                    String value = texts.get(i);
                    barcodeRenderer.setText(value, true);

                    barcodeRenderer.getLinearBarcodeRenderer().setType(type);
                    barcodeRenderer.getLinearBarcodeRenderer().setCheckDigitFlag(showCheckDigits);
                    barcodeRenderer.getLinearBarcodeRenderer().setShowTextFlag(showDigits);
                    barcodeRenderer.setNumberOfCsvColumn(columnIndex);

                    if (tapeRenderer.isSingleLayout()) {

                        SingleLayoutRenderer slr = (SingleLayoutRenderer) frameRenderer.getContentRenderer();

                        if (slr.getBarcodeAlign() == SingleLayoutRenderer.BarcodeAlign.None) {
                            slr.setBarcodeAlign(SingleLayoutRenderer.BarcodeAlign.Start);
                        }
                        if(i>=currentRenderers.size()){
                            TextRenderer textRenderer = slr.getTextRenderer();
                            textRenderer.setText("");
                        }
                    }
                }
                tapeRenderer.prepare();
                renderers.add(tapeRenderer);

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        setTapeRendererList(renderers);
        previewView.updateContents();
        setSelectedsContentID(identifier);

    }

    /**
     * QR form of applyCsvBarcode: QR mode, UTF8 encoding and columnIndex, with alignment and
     * new-page text handled the same way.
     */
    public void applyCsvQRCode(List<String> texts,String identifier,int columnIndex) {

        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        TapeRenderer currentRenderer = previewView.getTapeRenderer();
        if(currentRenderer==null){return ;}

        List<TapeRenderer> currentRenderers = getRendererList();
        List<TapeRenderer> renderers = new ArrayList<>();

        for(int i=0; i<texts.size() ; i++ ) {
            TapeRenderer tapeRenderer;
            try {

                if(i>=currentRenderers.size()){
                    tapeRenderer = (TapeRenderer) currentRenderer.clone();
                }else{
                    tapeRenderer = (TapeRenderer) currentRenderers.get(i).clone();
                }
                FrameRenderer frameRenderer = tapeRenderer.getFrameRenderer();

                FrameRenderer fr  = frameRenderer.getDescendantWithIdentifier(identifier);
                Renderer childRenderer = fr.getContentRenderer();
                if (childRenderer instanceof BarcodeRenderer) {

                    BarcodeRenderer barcodeRenderer = (BarcodeRenderer) childRenderer;

                    barcodeRenderer.setMode( BarcodeRenderer.Mode.QRCode );

                    String value = texts.get(i);
                    barcodeRenderer.setText(value,true);
                    barcodeRenderer.getQRCodeRenderer().setEncodeType(QRCodeRenderer.EncodeType.UTF8);
                    barcodeRenderer.setNumberOfCsvColumn(columnIndex);

                    if(tapeRenderer.isSingleLayout()) {

                        SingleLayoutRenderer slr = (SingleLayoutRenderer) frameRenderer.getContentRenderer();

                        if(slr.getBarcodeAlign() == SingleLayoutRenderer.BarcodeAlign.None) {
                            slr.setBarcodeAlign(SingleLayoutRenderer.BarcodeAlign.Start);
                        }

                        if(i>=currentRenderers.size()){
                            TextRenderer textRenderer = slr.getTextRenderer();
                            textRenderer.setText("");
                        }
                    }
                }
                tapeRenderer.prepare();
                renderers.add(tapeRenderer);

            }catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        setTapeRendererList(renderers);
        previewView.updateContents();
        setSelectedsContentID(identifier);

    }

    /**
     * DataMatrix form of applyCsvQRCode, with the given shape and prefix set on each page's
     * barcode.
     */
    public void applyCsvDatamatrix(List<String> texts, LWPrintDataMatrix.ShapeType shape, LWPrintDataMatrix.PrefixType prefix,String identifier,int columnIndex) {

        TapePreviewRecyclerView previewView = getCurrentPreviewView();
        TapeRenderer currentRenderer = previewView.getTapeRenderer();
        if(currentRenderer==null){return ;}

        List<TapeRenderer> currentRenderers = getRendererList();
        List<TapeRenderer> renderers = new ArrayList<>();

        for(int i=0; i<texts.size() ; i++ ) {
            TapeRenderer tapeRenderer;
            try {

                if(i>=currentRenderers.size()){
                    tapeRenderer = (TapeRenderer) currentRenderer.clone();
                }else{
                    tapeRenderer = (TapeRenderer) currentRenderers.get(i).clone();
                }
                FrameRenderer frameRenderer = tapeRenderer.getFrameRenderer();

                FrameRenderer fr  = frameRenderer.getDescendantWithIdentifier(identifier);
                Renderer childRenderer = fr.getContentRenderer();
                if (childRenderer instanceof BarcodeRenderer) {

                    BarcodeRenderer barcodeRenderer = (BarcodeRenderer) childRenderer;

                    barcodeRenderer.setMode( BarcodeRenderer.Mode.DataMatrix );

                    String value = texts.get(i);
                    barcodeRenderer.setText(value,true);
                    barcodeRenderer.getDataMatrixRenderer().setShape(shape);
                    barcodeRenderer.getDataMatrixRenderer().setPrefix(prefix);
                    barcodeRenderer.setNumberOfCsvColumn(columnIndex);

                    if(tapeRenderer.isSingleLayout()) {

                        SingleLayoutRenderer slr = (SingleLayoutRenderer) frameRenderer.getContentRenderer();

                        if(slr.getBarcodeAlign() == SingleLayoutRenderer.BarcodeAlign.None) {
                            slr.setBarcodeAlign(SingleLayoutRenderer.BarcodeAlign.Start);
                        }
                        if(i>=currentRenderers.size()){
                            TextRenderer textRenderer = slr.getTextRenderer();
                            textRenderer.setText("");
                        }
                    }
                }
                tapeRenderer.prepare();
                renderers.add(tapeRenderer);

            }catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        setTapeRendererList(renderers);
        previewView.updateContents();
        setSelectedsContentID(identifier);

    }

    /**
     * Receives selection, edit and page-scroll events; each method gets the controller that raised
     * it.
     */
    public interface Callback {
        void onChangeSelection(TapePreviewController controller);
        void onRequestEditText(TapePreviewController controller, String text);
        void onRequestEditQRCode(TapePreviewController controller, String text);
        void onRequestEditDataMatrix(TapePreviewController controller, String text);
        /**
         * showCheckDigit and showText carry usesCheckDigit and showsText of the linear barcode
         * renderer.
         */
        void onRequestEditLinearBarcode(TapePreviewController controller, String text, LWPrintBarcode.Type type, boolean showCheckDigit, boolean showText);

        void onRequestEditImage(TapePreviewController controller);
        /**
         * Raised on a double tap whose renderer is an outer border renderer.
         */
        void onRequestChangeFrame(TapePreviewController controller);
        /**
         * Raised after a page-scroll animation ends, whether a fling, scrollToNextPage or
         * scrollToPreviousPage started it.
         */
        void onScrollPage(TapePreviewController controller);
    }
}
