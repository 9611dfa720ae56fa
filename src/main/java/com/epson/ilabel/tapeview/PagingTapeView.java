/*
 * A ListView that shows one tape per page and turns pages on short vertical swipes. A mostly
 * vertical move calls scrollNextPage or scrollPrevPage. Each updates mPage, makes TapeManager's
 * current tape and position follow it, refreshes the adapter and starts a smooth scroll.
 * adjustPosition then disables the activity's scroll buttons and, after a delay, snaps to the
 * nearest page and resyncs the manager and buttons. While the adapter reports a long press, touch
 * events go to the adapter instead of the list.
 */
package com.epson.ilabel.tapeview;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.epson.ilabel.MainActivity;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.tapeview.util.TextUtil;

public class PagingTapeView extends ListView {

    /**
     * Each smooth scroll lasts 150 ms, and the snap in adjustPosition runs 300 ms after a page
     * turn.
     */
    private final static int DURATION = 150;
    private final static long POST_DELAY_TIME = 300;
    private TapeManager tapeManager;
    /**
     * mPage is mirrored into TapeManager's current position. mSavePage holds the page being left,
     * which adjustPosition passes to the adapter.
     */
    private int mPage;
    private int mSavePage;
    private TextUtil util;
    private float oldX;
    private float oldY;
    /**
     * Allows one page turn per gesture: it is set on ACTION_DOWN and cleared once a move turns a
     * page.
     */
    private boolean page_scroll = true;
    private int rangeX;
    private Context context;
    private int rangeY;

    public PagingTapeView(Context context, AttributeSet attrs) {

        super(context, attrs);

        tapeManager = TapeManager.getInstance();
        util = new TextUtil(context.getResources().getDisplayMetrics());

        setVerticalFadingEdgeEnabled(false);
        // The horizontal scrollbar is enabled only on API level 10 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {

            setHorizontalScrollBarEnabled(true);
        }
        setPadding(0, 0, 0, 0);

        // Kept because it is later cast to MainActivity, so this view works only inside that
        // activity.
        this.context = context;

        // ページ送りと判定する移動範囲
        rangeX = util.mmTopx(30);
        // A page turn needs a horizontal drift under 30 mm and a vertical move over 2 mm,
        // converted to pixels.
        rangeY = util.mmTopx(2);
    }

    public void scrollNextPage() {
        // Does nothing on the last tape.
        if (mPage < (tapeManager.getTapeCount() - 1)) {

            mSavePage = mPage;

            mPage++;

            tapeManager.setCurrentTape(tapeManager.getTape(mPage));
            tapeManager.setCurrentPosition(mPage);

            TapeListAdapter adapter = (TapeListAdapter) this.getAdapter();
            adapter.notifyDataSetChanged();


            // Scrolls 16 mm plus 2 pixels; the delayed snap in adjustPosition aligns the final
            // position.
            this.smoothScrollBy((util.mmTopx(16) + 2), DURATION);
            adjustPosition();

            tapeManager.setScrollFlg(true);
        }
    }

    public void scrollPrevPage() {
        // Does nothing on the first page.
        if (mPage != 0) {

            mSavePage = mPage;

            mPage--;
            tapeManager.setCurrentTape(tapeManager.getTape(mPage));
            tapeManager.setCurrentPosition(mPage);

            TapeListAdapter adapter = (TapeListAdapter) this.getAdapter();
            adapter.notifyDataSetChanged();

            this.smoothScrollBy(((util.mmTopx(16) * -1) - 2), DURATION);
            adjustPosition();

            tapeManager.setScrollFlg(true);
        }
    }

    //スクロールボタン状態を無効に変更
    private void adjustPosition() {

        ((MainActivity) context).disableScrollButtonStatus();

        // The adapter is told about the page just left before the delayed snap.
        TapeListAdapter adapter = (TapeListAdapter) this.getAdapter();
        if (adapter != null) {
            adapter.actionUpSetting(null, tapeManager.getTape(mSavePage));
        }

        this.postDelayed(new Runnable() {
            @Override
            public void run() {

                // If the first visible row is scrolled more than a quarter of its height out of
                // view, the view snaps to its neighbor; otherwise it snaps back. Example: height
                // 400 and top -150 gives 150 > 100, so the view moves to the next page.
                int position = getFirstVisiblePosition();
                View fView = getChildAt(0);
                /**
                 * 1/4(View.height/4 より、現在のViewの透けた部分)
                 */
                if ((fView.getHeight() / 4.0) < Math.abs(fView.getTop())) {

                    // A negative top means the row has moved up out of view, so the following page
                    // is taken.
                    if (fView.getTop() < 0) {
                        mPage = (position + 1);
                    } else {
                        mPage = (position - 1);
                    }

                    //ライブラリの小細工を加味する(1px の加算・減算)
                    PagingTapeView.this.smoothScrollBy((util.mmTopx(16) - Math.abs(fView.getTop() - 1)), DURATION);

                } else {
                    mPage = position;
                    // Scrolling by the row's top aligns it with the list's top edge.
                    PagingTapeView.this.smoothScrollBy(fView.getTop(), DURATION);
                }

                // The manager is synced again, because the snap may have chosen a different page
                // than the swipe.
                tapeManager.setCurrentTape(tapeManager.getTape(mPage));
                tapeManager.setCurrentPosition(mPage);

                TapeListAdapter adapter = (TapeListAdapter) getAdapter();
                adapter.notifyDataSetChanged();

                ((MainActivity) context).updateButton();
            }
        }, POST_DELAY_TIME);
    }

    public int getPage() {
        // Clamps to the last row when mPage exceeds the count; for example, count 3 and mPage 5
        // return 2.
        return mPage > getCount() - 1 ? getCount() - 1 : mPage;
    }

    /**
     * Jumps without animation through setSelection, for values from 0 up to getCount().
     */
    public void setPage(int pageNo) {
        if (pageNo >= 0 && pageNo <= getCount()) {
            mPage = pageNo;
            setSelection(mPage);
        }
    }

    //タッチイベント処理
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        boolean result;
        TapeListAdapter adapter;
        Tape selectedTape = TapeManager.getInstance().getCurrentTape();

        if (getAdapter() instanceof TapeListAdapter) {
            adapter = (TapeListAdapter) getAdapter();
        } else {
            adapter = null;
        }

        // Without a TapeListAdapter, every event is consumed and none reaches the list.
        if (adapter == null) {
            result = true;
        }
        else if ((selectedTape.getLayoutType() == 1) && adapter.isLongPress()) {
            // For layout type 1 during a long press, every action goes to the adapter's
            // touchAction.
            result = true;
            //位置調整する
            adapter.touchAction(event);
        } else {
            switch (event.getAction()) {
                // The start point for swipe detection is recorded and one page turn is allowed
                // again.
                case MotionEvent.ACTION_DOWN:
                    oldX = event.getX();
                    oldY = event.getY();
                    super.dispatchTouchEvent(event);
                    result = true;
                    page_scroll = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // Ending a long press goes to the adapter instead of the list.
                    if (adapter.isLongPress()) {
                        //位置調整する
                        result = true;
                        adapter.touchAction(event);
                        break;
                    } else {
                        super.dispatchTouchEvent(event);
                        result = true;
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    ((TapeListAdapter) getAdapter()).setOldX(0);
                    ((TapeListAdapter) getAdapter()).setOldY(0);

                    // scrolly is positive when the finger moves up, which turns to the next page;
                    // a downward move turns back.
                    if (page_scroll) {


                        float scrolly = oldY - event.getY();
                        float scrollx = Math.abs(oldX - event.getX());


                        if ((scrollx < rangeX) && (Math.abs(scrolly) > rangeY)) {

                            if (scrolly < 0) {
                                scrollPrevPage();
                            } else {
                                scrollNextPage();
                            }
                            page_scroll = false;
                            result = true;
                            break;
                        }
                    }
                    //位置調整する
                    if (adapter.isLongPress()) {
                        result = true;
                        adapter.touchAction(event);
                        break;

                    }


                    // Other moves return false without reaching super, so the list never scrolls
                    // freely by dragging.
                    result = false;
                    break;
                // Cancel is passed on so the list can abandon its own long-press handling.
                case MotionEvent.ACTION_CANCEL:

                    //長押しアクションをキャンセルする
                    super.dispatchTouchEvent(event);
                    result = true;
                    super.dispatchTouchEvent(event);
                    break;
                default:

                    super.dispatchTouchEvent(event);
                    result = true;
            }
        }


        return result;
    }

}
