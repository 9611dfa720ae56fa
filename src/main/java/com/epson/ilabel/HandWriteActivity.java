/*
 * Shows a label tape preview on which the user draws or erases freehand strokes with one finger,
 * pans and zooms with two, double-taps to reset the zoom, and long-presses near the tape's right
 * edge and drags to change its length. Edits go to a clone of TapeManager's current tape. OK
 * writes that clone and the write view's stroke list back to the manager; Cancel and Back write
 * back the write view's backup tape and backup stroke list instead. onTouch handles down, up and
 * move itself, then passes the same event to a GestureDetector (scroll draws, long press starts a
 * resize, double tap resets zoom) and to a ScaleGestureDetector (pinch). The tape image view owns
 * offset and scale, and each pan or zoom copies them to the write view and, when present, the top
 * frame view. In auto-length mode a pen stroke past the right margin lengthens the tape, up to
 * 1000 mm, and rebuilds the image.
 */
package com.epson.ilabel;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.epson.ilabel.tape.CodeItem;
import com.epson.ilabel.tape.HandWriteItem;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.tape.TopFrameItem;
import com.epson.ilabel.tape.drawer.TapeDrawer;
import com.epson.ilabel.tape.util.TapeUtil;
import com.epson.ilabel.tapeview.util.TextUtil;

import java.util.ArrayList;

/**
 * The activity is itself the listener for touch, gesture, double-tap and scale events and the
 * callback for its dialogs, so all input handling shares the fields below without passing state
 * around.
 */
public class HandWriteActivity
        extends BaseActivity
        implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, DialogCallback {
    // ボタンの設定
    enum SelectType {Pen, Eraser}

    // マジックの太さ
    public static final int LineWidthType_Thin = 0;
    /**
     * Width levels stored in penWidth and eraserWidth; getLineWidth maps a level to a pixel width
     * for the current mode when a stroke starts.
     */
    public static final int LineWidthType_Normal = 1;
    public static final int LineWidthType_Thick = 2;

    // ペンの太さ
    private static final int PEN_LINE_WIDTH_THIN = 3;
    /**
     * Pixel stroke widths handed to the write view through setDrawInfo; each eraser width below is
     * three times the pen width of the same level.
     */
    private static final int PEN_LINE_WIDTH_NORMAL = 6;
    private static final int PEN_LINE_WIDTH_THICK = 9;

    // 消しゴムの太さ
    private static final int ERASER_LINE_WIDTH_THIN = 9;
    private static final int ERASER_LINE_WIDTH_NORMAL = 18;
    private static final int ERASER_LINE_WIDTH_THICK = 27;

    // 拡大縮小率
    private static final float MAX_SCALE = 10.0f;
    /**
     * Bounds on the tape image scale, enforced in onScale; a double tap sets the scale back to
     * 1.0.
     */
    private static final float MIN_SCALE = 0.5f;

    // ツールバーの項目数
    private static final int TOOLBAR_ITEM_MAX = 4;

    //コントロール
    private HandWriteView mWriteView;  // 描画イメージ
    /**
     * The tape image view is the source of offset, scale and pending length change; the other
     * views only receive copies.
     */
    private HandWriteTapeView mTapeImage;        // 配置イメージ
    private ImageButton mPenButton;                        // 鉛筆ボタン
    private ImageButton mEraserButton;                    // 消しゴムボタン
    private LinearLayout llEraser;
    private LinearLayout llPen;

    // パラメータ
    private SelectType mMode;                 // 鉛筆か消しゴムか
    /**
     * Reference point for move deltas, set on ACTION_DOWN and moved on each ACTION_MOVE; onScroll
     * also uses it as the first point of a new stroke.
     */
    private float mStartScrollX;            // 最初に触れたX座標
    private float mStartScrollY;            // 最初に触れたY座標
    /**
     * Becomes true once a stroke segment crosses the tape area; until then onScroll keeps testing
     * each new segment, and ACTION_UP resets it.
     */
    private boolean mDrawing;                  // 書いているかどうか
    /**
     * Lets onWindowFocusChanged run its size-dependent setup once, after the views have been laid
     * out.
     */
    private boolean mFirstTime;               // 最初の時か
    /**
     * Set by onLongPress only when the press is near the tape's right edge; while set, moves
     * change the tape length and onScale does nothing.
     */
    private boolean mLongPress;               // LongPressしているか

    // ユーティリティ
    private GestureDetector mGestureDetector;    // ジェスチャー検知ユーティリティ
    private ScaleGestureDetector mScaleGestureDetector;                //ピンチイン・ピンチアウト

    // 太さの段階数
    private static final int PEN_MAX = 3;
    private static final int ERASER_MAX = 3;

    // マスク色用の定数
    public static final int MASK_COLOR = 0x40000000;

    // ダイアログ表示用定数
    private final static int DIALOG_ALERT = 1;
    /**
     * Request ids passed to setDialogCallback and switched on in onDialogOK.
     */
    private final static int DIALOG_HELP = 2;

    //設定情報
    private TextUtil tapeUtil;

    // 枠
    private boolean isAuto;
    /**
     * Chooses the crossing test in onScroll: manual tapes need a segment to touch the tape
     * rectangle, auto tapes use a test with no right limit, so a stroke may start to the right of
     * the current tape end.
     */
    private boolean isManualStarted = false;

    /**
     * Extra length, in tape pixels, that autoExpand adds beyond the rightmost stroke point.
     */
    private float AUTO_MARGIN_RIGHT = 30; //テープ右側の余白

    //書き込みを行わないようにするフラグ
    private boolean scaling = false;

    //太さ設定用バルーン
    private BalloonDisplay balloon;

    //ヘルプ表示フラグ
    private boolean start_help = false;

    //Undoボタン
    private ImageButton undoButton = null;

    //Redoボタン
    private ImageButton redoButton = null;

    /**
     * Each of these controls is enabled or disabled together with its matching button in
     * buttonEnabledSetting.
     */
    private Button btnAllCrear = null;
    private LinearLayout undoLl = null;
    private LinearLayout redoLl = null;
    private LinearLayout llAllCrear = null;

    //ペンの幅
    private int penWidth = LineWidthType_Normal;

    //消しゴムの幅
    private int eraserWidth = LineWidthType_Normal;

    /**
     * Created in onCreate only when the tape has a top frame item with a center image; every later
     * use checks it for null.
     */
    private HandWriteTopFrameView mTopFrameView = null;

    /**
     * Exists only between a valid long press and the next ACTION_UP, which removes it from the
     * layout.
     */
    private HandWriteScaleView mScalingView = null;

    //テープ上で書いたかのフラグ
    private boolean mTapeIn = false;

    /**
     * Working copy edited by this screen; the manager sees it only after OK.
     */
    private Tape tape = null;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle saveInstanceState) {
        // The content view is set before the finish check, so findViewById calls below always have
        // a layout to search.
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_handwrite);

        // When the application asks for screens to close, setup stops here and none of the fields
        // below are initialised.
        if (m_App.isRequireFinish()) {
            finish();
            return;
        }

        // テープデータを取得し、編集用に複製を保持
        TapeManager manager = TapeManager.getInstance();
        // A clone, so length changes and stroke edits leave the manager's tape unchanged until OK
        // commits them.
        tape = manager.getCurrentTape().clone();
        TapeUtil.calcDisplayPosition(this, tape, m_App, TOOLBAR_ITEM_MAX);

        // isAuto is read once here; autoExpand checks this field, not the tape, so switching the
        // tape to manual later does not stop expansion on this screen.
        isAuto = tape.getIsTapeAuto();
        tapeUtil = new TextUtil(getResources().getDisplayMetrics());

        // isManualStarted is the inverse of isAuto and selects the crossing test used when a
        // stroke begins.
        if (isAuto)
            isManualStarted = false;
        else
            isManualStarted = true;

        mTapeImage = (HandWriteTapeView) findViewById(R.id.tapeview);
        mTapeImage.setOnTouchListener(this);

        // 描画用View
        mWriteView = (HandWriteView) findViewById(R.id.write_view);

        // The write view receives the tape before any bitmap exists; its drawing bitmap is created
        // later in onWindowFocusChanged once its size is known.
        mWriteView.setCurrentTapeInfo(tape);

        mTapeImage.setWriteView(mWriteView);

        //トップフレーム閉めるための枠
        TopFrameItem topFrameItem = tape.getTopFrameItem();
        // The frame view is added with -1 (match parent) on both axes over the hand-writing layout
        // and registered with the tape image so it can follow the tape's position.
        if (topFrameItem != null) {
            if (topFrameItem.getCenterImage() != null) {
                mTopFrameView = new HandWriteTopFrameView(this, null);

                if (mTopFrameView != null) {
                    FrameLayout frameLayout = (FrameLayout) findViewById(R.id.layout_hand);
                    frameLayout.addView(mTopFrameView, new ViewGroup.LayoutParams(-1, -1));
                    mTopFrameView.setCurrentTape(tape);
                    mTapeImage.setFrameView(mTopFrameView);
                    mTopFrameView.setBaseActivity(this);
                }
            }
        }

        // 設定の親となるView
        balloon = (BalloonDisplay) this.findViewById(R.id.balloon);

        // ボタン設定
        setButtonOnClickListener();

        // ボタンの初期化
        setSelectButton(SelectType.Pen);

        // ジェスチャー
        mGestureDetector = new GestureDetector(this, this);

        //ピンチイン・ピンチアウト
        mScaleGestureDetector = new ScaleGestureDetector(this, this);

        // Sizes are not known yet, so bitmap sizing and offset syncing wait for the first window
        // focus.
        mFirstTime = true;
        mMode = SelectType.Pen;

        // Builds the tape bitmap from the tape's own length and width, which do not depend on view
        // sizes.
        initImage();
    }

    /**
     * Every tool has both a surrounding layout and an inner button wired to the same handler, so a
     * tap on either area has the same effect.
     */
    private void setButtonOnClickListener() {
        // ヘルプ
        ImageButton btnCaption = (ImageButton) findViewById(R.id.imgbtn_caption);
        btnCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCaptionOnClick();
            }
        });

        // キャンセル
        LinearLayout llCancel = (LinearLayout) findViewById(R.id.ll_cancel);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCancelOnClick();
            }
        });
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCancelOnClick();
            }
        });

        // OK
        LinearLayout llOK = (LinearLayout) findViewById(R.id.ll_ok);
        llOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnOKOnClick();
            }
        });
        Button btnOK = (Button) findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnOKOnClick();
            }
        });

        // 鉛筆
        llPen = (LinearLayout) findViewById(R.id.ll_pen);
        llPen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPenTypeSelectOnClick();
            }
        });
        mPenButton = (ImageButton) findViewById(R.id.imgbtn_pen);
        mPenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPenTypeSelectOnClick();
            }
        });

        // 消しゴム
        llEraser = (LinearLayout) findViewById(R.id.ll_eraser);
        llEraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnEraserTypeSelectOnClick();
            }
        });
        mEraserButton = (ImageButton) findViewById(R.id.imgbtn_eraser);
        mEraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnEraserTypeSelectOnClick();
            }
        });

        // UNDO
        undoLl = (LinearLayout) findViewById(R.id.ll_undo);
        undoLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnUndoOnClick();
            }
        });
        undoButton = (ImageButton) findViewById(R.id.imgbtn_undo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnUndoOnClick();
            }
        });

        // REDO
        redoLl = (LinearLayout) findViewById(R.id.ll_redo);
        redoLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRedoOnClick();
            }
        });
        redoButton = (ImageButton) findViewById(R.id.imgbtn_redo);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRedoOnClick();
            }
        });

        // 全消し
        llAllCrear = (LinearLayout) findViewById(R.id.ll_allcrear);
        llAllCrear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAllCrearOnClick();
            }
        });
        btnAllCrear = (Button) findViewById(R.id.btn_allcrear);
        btnAllCrear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAllCrearOnClick();
            }
        });

        // Undo and redo start disabled; All Clear is enabled only if the write view already holds
        // strokes.
        boolean isClearEnable = false;
        if (mWriteView.getHandWriteDrawSettingList().size() > 0) isClearEnable = true;
        buttonEnabledSetting(false, false, isClearEnable);
    }

    private void btnCaptionOnClick() {
        // start_help blocks a second help dialog until DIALOG_HELP is reported back in onDialogOK;
        // the dialog cannot be dismissed by tapping outside.
        if (!start_help) {
            // ヘルプダイアログを表示
            FragmentManager fm = getSupportFragmentManager();
            HandWriteAnimationDialog dlg = new HandWriteAnimationDialog();
            dlg.setDialogCallback(this, DIALOG_HELP);
            dlg.setCancelable(false);
            dlg.show(fm, "dialog");

            start_help = true;
        }
    }

    /**
     * Cancel restores the write view's backup tape as both the current tape and the tape at the
     * current position, and puts the backup stroke list into its hand-write item.
     */
    private void btnCancelOnClick() {
        //バックアップ
        TapeManager manager = TapeManager.getInstance();
        //戻す前に鉛筆情報を設定する
        Tape tape = mWriteView.getBackupTape();
        manager.setCurrentTape(tape);
        manager.replaceTape(tape, manager.getCurrentPosition());
        HandWriteItem writeItemTemp = tape.getHandWriteItem();
        writeItemTemp.setHandWritePathInfo(mWriteView.getBackupHandWriteDrawSettingList());
        finish();
    }

    /**
     * OK commits the working clone, with the current stroke list, as both the current tape and the
     * tape at the current position.
     */
    private void btnOKOnClick() {
        TapeManager manager = TapeManager.getInstance();
        manager.setCurrentTape(tape);
        manager.replaceTape(tape, manager.getCurrentPosition());
        HandWriteItem writeItemTemp = tape.getHandWriteItem();
        writeItemTemp.setHandWritePathInfo(mWriteView.getHandWriteDrawSettingList());
        finish();
    }

    /**
     * Balloon type 0 is the pen panel; tapping the pen while its panel is open closes it, any
     * other state opens it at the pen's margin, and the pen becomes the tool either way.
     */
    private void btnPenTypeSelectOnClick() {
        // 設定の大きさを変更
        int margin = getBaloonLeftMargin(0);
        if (balloon.getVisibility() == View.VISIBLE) {
            // すでに表示されている場合
            if (balloon.getType() == 0) {
                // 同じなので閉じる
                balloon.setVisibility(View.INVISIBLE);
            } else {
                // 違うので開き直す
                balloon.show(0, margin);
            }
        } else {
            // 表示されていないので表示
            balloon.show(0, margin);
        }

        // 選択状態の変更
        setSelectButton(SelectType.Pen);
        setmMode(SelectType.Pen);
    }

    /**
     * Same toggle as the pen handler with balloon type 1 for the eraser.
     */
    private void btnEraserTypeSelectOnClick() {
        // 設定の大きさを変更
        int margin = getBaloonLeftMargin(1);
        if (balloon.getVisibility() == View.VISIBLE) {
            // すでに表示されている場合
            if (balloon.getType() == 1) {
                // 同じなので閉じる
                balloon.setVisibility(View.INVISIBLE);
            } else {
                // 違うので開き直す
                balloon.show(1, margin);
            }
        } else {
            // 表示されていないので表示
            balloon.show(1, margin);
        }

        // 選択状態の変更
        setSelectButton(SelectType.Eraser);
        setmMode(SelectType.Eraser);
    }

    /**
     * After an undo there is something to redo; undo is disabled once the write view reports no
     * more steps, and All Clear is left as it was.
     */
    private void btnUndoOnClick() {
        mWriteView.undoOperation();

        buttonEnabledSetting(null, true, null);
        if (mWriteView.undoCountOver()) buttonEnabledSetting(false, null, null);
    }

    /**
     * After a redo both undo and All Clear are enabled; redo turns off when the write view reports
     * no more steps.
     */
    private void btnRedoOnClick() {
        mWriteView.redoOperation();

        buttonEnabledSetting(true, null, true);
        if (mWriteView.redoCountOver()) buttonEnabledSetting(true, false, true);
    }

    /**
     * Asks for confirmation; the answer comes back through onDialogOK with DIALOG_ALERT and is
     * handled in alertDialogResult.
     */
    private void btnAllCrearOnClick() {
        FragmentManager fm = getSupportFragmentManager();
        Bundle bdl = new Bundle();
        bdl.putString("MESSAGE", getString(R.string.Confirm_all_delete));
        NormalAlertDialog dlg = new NormalAlertDialog();
        dlg.setArguments(bdl);
        dlg.setBtnCancelText(getString(R.string.Cancel));
        dlg.setDialogCallback(this, DIALOG_ALERT);
        dlg.show(fm, "dialog");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The balloon margin depends on screen width, so an open balloon is shown again at a
        // recomputed position after a rotation or size change.
        int type = balloon.getType();

        if (balloon.getVisibility() == View.VISIBLE) {
            if (type == 0) {
                balloon.show(0, getBaloonLeftMargin(type));
            } else if (type == 1) {
                balloon.show(1, getBaloonLeftMargin(type));
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs once: the write view needs a bitmap of its own laid-out size, and the tape image
        // computes the offset and scale that the other views must copy.
        if (mFirstTime) {
            setControlStringSize();

            // A drawing bitmap the size of the write view; false is passed through to setImage
            // unchanged.
            mWriteView.setImage(Bitmap.createBitmap(
                    mWriteView.getWidth(), mWriteView.getHeight(), Bitmap.Config.ARGB_4444), false);

            mTapeImage.initImage();
            mTapeImage.invalidate();

            mWriteView.setOffsetX(mTapeImage.getOffsetX());
            mWriteView.setOffsetY(mTapeImage.getOffsetY());
            mWriteView.setScale(mTapeImage.getScale());

            if (mTopFrameView != null) {
                mTopFrameView.setOffsetX(mTapeImage.getOffsetX());
                mTopFrameView.setOffsetY(mTapeImage.getOffsetY());
                mTopFrameView.setScale(mTapeImage.getScale());
            }

            setDrawRect();

            mWriteView.invalidate();
            mFirstTime = false;

            // Help appears by itself once when the application flag asks for it, and the flag is
            // cleared so it does not reappear.
            if (m_App.getIsHelpDisplay()) {
                btnCaptionOnClick();
                m_App.setIsHelpDisplay(false);
            }
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        //長押し時には拡大縮小は行わない
        if (mLongPress) {
            return false;
        }

        // The factor is relative to the previous scale event, so it multiplies the current scale.
        float iScale = detector.getScaleFactor();
        mTapeImage.setScale(mTapeImage.getScale() * iScale);

        // When the product leaves the range, iScale is reduced to the ratio actually applied so
        // the offset step below matches the new scale. Example: scale 9, factor 1.5 gives 13.5,
        // clamped to 10, fRatio 10/13.5, iScale 1.5 × 0.741 ≈ 1.111, which is 10/9.
        if (mTapeImage.getScale() > MAX_SCALE) {
            float fRatio = MAX_SCALE / mTapeImage.getScale();
            mTapeImage.setScale(MAX_SCALE);
            iScale *= fRatio;
        } else if (mTapeImage.getScale() < MIN_SCALE) {
            float tRatio = MIN_SCALE / mTapeImage.getScale();
            mTapeImage.setScale(MIN_SCALE);
            iScale *= tRatio;
        }

        // new offset = focus × (1 − s) + old offset × s keeps the image point under the focus
        // fixed. Example: focus x 100, offset 40, s = 2 gives −20; image x 60 was at 40 + 60 = 100
        // and is now at −20 + 60 × 2 = 100.
        mTapeImage.setOffsetX(detector.getFocusX() * (1 - iScale) + mTapeImage.getOffsetX() * iScale);
        // Focus Y has the tape view's on-screen top subtracted before the same formula is applied.
        mTapeImage.setOffsetY((detector.getFocusY() - getTopBerHeight()) * (1 - iScale) + mTapeImage.getOffsetY() * iScale);
        mTapeImage.adjustImagePosition();
        // The pending length change is kept in screen pixels, so it scales with the image.
        mTapeImage.setChangedTapeLength(mTapeImage.getChangedTapeLength() * iScale);

        mTapeImage.invalidate();

        // The write view and frame view take the tape image's values after the clamp and
        // adjustImagePosition, so all layers stay aligned.
        mWriteView.setScale(mTapeImage.getScale());
        mWriteView.setOffsetX(mTapeImage.getOffsetX());
        mWriteView.setOffsetY(mTapeImage.getOffsetY());
        mWriteView.setChangedTapeLength(mTapeImage.getChangedTapeLength());

        mWriteView.invalidate();

        if (mTopFrameView != null) {
            mTopFrameView.setScale(mTapeImage.getScale());
            mTopFrameView.setOffsetX(mTapeImage.getOffsetX());
            mTopFrameView.setOffsetY(mTapeImage.getOffsetY());
            mTopFrameView.invalidate();
        }

        // Returning true consumes the factor, so the next event's factor is relative to this one.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector deliver onScale events for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Updates the write view's drawing rectangle once at the end of the pinch.
        setDrawRect();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Positions are relative to the tape image view, the only view this listener is attached
        // to.
        float posX = event.getX();
        float posY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture clears both drawing and long-press state before the detectors see
                // the event.
                mStartScrollX = posX;
                mStartScrollY = posY;
                mDrawing = false;
                mLongPress = false;
                break;
            case 261:// 2本目が画面に触れた（ピンチタッチ開始）
                // Blocks onScroll from starting strokes while two fingers are down; cleared on
                // ACTION_UP.
                scaling = true;
                break;
            case MotionEvent.ACTION_UP:
                scaling = false;
                // Ends a stroke. fShowCropX is the screen x of the tape's right edge minus its
                // scaled right margin.
                if (mDrawing) {
                    addPointToWriteView(posX, posY);

                    mWriteView.invalidate();

                    float fShowCropX = mTapeImage.getOffsetX()
                            + mTapeImage.getImageWidth() * mTapeImage.getScale()
                            - tape.getTapeWMargin() * mTapeImage.getScale();

                    Rect showRect = mTapeImage.getShowRect();

                    // setDrawableRect changes showRect in place, so the vertical test below uses
                    // the area inside the tape margins.
                    setDrawableRect(tape, showRect);
                    // A lift point left of the crop line and inside the margins also counts as
                    // drawing on the tape.
                    if (fShowCropX >= (int) posX && showRect.top <= (int) posY && showRect.bottom >= (int) posY) {
                        mTapeIn = true;
                        autoExpand(posX, posY);
                    }
                    //テープ上では書いていない場合、undoする
                    if (!mTapeIn) {
                        mWriteView.delLastPointList();
                    } else {
                        buttonEnabledSetting(true, false, true);
                    }

                    mTapeIn = false;
                } else if (mLongPress) {
                    if (mScalingView != null) {
                        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.layout_hand);
                        frameLayout.removeView(mScalingView);
                        mScalingView = null;
                    }

                    // Converts the drag from screen to tape pixels. Example: 60 px dragged at
                    // scale 2 adds 30 px; the result is clamped between the tape minimum and 1000
                    // mm in pixels.
                    float tempTapeLength = mTapeImage.getChangedTapeLength() / mTapeImage.getScale();
                    float minTapeLength = tape.getTapeMiniLength();
                    float maxTapeLength = tapeUtil.mmTopx(1000);

                    if ((tape.getTapeLength() + tempTapeLength) < minTapeLength) {
                        tape.setTapeLength((int) minTapeLength);
                    } else if ((tape.getTapeLength() + tempTapeLength) > maxTapeLength) {
                        tape.setTapeLength((int) maxTapeLength);
                    } else {
                        tape.setTapeLength((int) (tape.getTapeLength() + tempTapeLength));
                    }

                    // The mm length is derived from the clamped pixel length, and the tape is
                    // switched to manual because the user chose its length.
                    int newLengthMM = tapeUtil.pxTomm((int)tape.getTapeLength());
                    tape.setTapeLengthMM(newLengthMM);
                    tape.setDisplayLength(newLengthMM);
                    tape.setIsTapeAuto(false);
                    TapeUtil.calcDisplayPosition(this, tape, m_App, TOOLBAR_ITEM_MAX);

                    // Rebuilds the tape bitmap at the new length before the views redraw; the
                    // pending change is zeroed afterwards so it is not added twice.
                    initImage();

                    mTapeImage.setChangingTapeLengthFlag(false);
                    mWriteView.setChangingTapeLengthFlag(false);

                    mTapeImage.invalidate();
                    mWriteView.invalidate();
                    if (mTopFrameView != null) {
                        mTopFrameView.invalidate();
                    }
                    mTapeImage.setChangedTapeLength(0);
                    mWriteView.setChangedTapeLength(0);
                    setDrawRect();
                }
                mDrawing = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLongPress) {
                    // Only horizontal movement changes the length; each move adds its x delta to
                    // the pending change, which all views read while redrawing.
                    mTapeImage.setChangedTapeLength(mTapeImage.getChangedTapeLength() + posX - mStartScrollX);
                    mTapeImage.invalidate();
                    mWriteView.setChangedTapeLength(mTapeImage.getChangedTapeLength());
                    mWriteView.invalidate();
                    if (mScalingView != null) {
                        mScalingView.setChangedTapeLength(mTapeImage.getChangedTapeLength());
                    }
                    if (mTopFrameView != null) {
                        mTopFrameView.invalidate();
                    }
                } else {
                    //2本目が画面に触れた場合、つまり、ピンチするとき
                    if (event.getPointerCount() == 2) {
                        mDrawing = false;
                        mTapeImage.setOffsetX(mTapeImage.getOffsetX() + posX - mStartScrollX);
                        mTapeImage.setOffsetY(mTapeImage.getOffsetY() + posY - mStartScrollY);
                        mTapeImage.adjustImagePosition();
                        mTapeImage.invalidate();

                        mWriteView.setOffsetX(mTapeImage.getOffsetX());
                        mWriteView.setOffsetY(mTapeImage.getOffsetY());
                        mWriteView.invalidate();

                        if (mTopFrameView != null) {
                            mTopFrameView.setOffsetX(mTapeImage.getOffsetX());
                            mTopFrameView.setOffsetY(mTapeImage.getOffsetY());
                            mTopFrameView.invalidate();
                        }

                        setDrawRect();
                    }
                }

                //次の移動量計算用に基準座標を更新する
                if (event.getHistorySize() > 0) {
                    mStartScrollX = event.getHistoricalX(0);
                    mStartScrollY = event.getHistoricalY(0);
                } else {
                    mStartScrollX = posX;
                    mStartScrollY = posY;
                }
                break;
        }

        //GestureDetectorを動作させる
        mGestureDetector.onTouchEvent(event);

        //ScaleGestureDetectorを動作させる
        mScaleGestureDetector.onTouchEvent(event);

        // Returning true keeps the whole touch stream coming to this listener.
        return true;
    }

    /**
     * Returns the screen Y of the tape view's top edge, used only to adjust the pinch focus Y in
     * onScale.
     */
    private int getTopBerHeight() {
        int[] ar = new int[2];
        mTapeImage.getLocationOnScreen(ar);
        return ar[1];
    }

    /**
     * Resets scale to 1 while keeping the image centre where it is. Example: offset 10, width 200,
     * scale 2 gives centre 10 + 400/2 = 210 and new offset 210 − 100 = 110.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        float iOffsetX = mTapeImage.getOffsetX();
        float iOffsetY = mTapeImage.getOffsetY();
        float iOriginalWidth = mTapeImage.getImageWidth();
        float iOriginalHeight = mTapeImage.getImageHeight();

        float iCurrentWidth = mTapeImage.getImageWidth() * mTapeImage.getScale();
        float iCurrentHeight = mTapeImage.getImageHeight() * mTapeImage.getScale();

        float iCenterX = iOffsetX + (iCurrentWidth / 2);
        float iCenterY = iOffsetY + (iCurrentHeight / 2);

        float iNewOffsetX = iCenterX - (iOriginalWidth / 2);
        float iNewOffsetY = iCenterY - (iOriginalHeight / 2);

        mTapeImage.setScale(1.0f);
        mTapeImage.setOffsetX(iNewOffsetX);
        mTapeImage.setOffsetY(iNewOffsetY);
        mTapeImage.adjustImagePosition();

        mTapeImage.invalidate();

        mWriteView.setScale(1.0f);
        mWriteView.setOffsetX(mTapeImage.getOffsetX());
        mWriteView.setOffsetY(mTapeImage.getOffsetY());

        mWriteView.invalidate();

        setDrawRect();

        if (mTopFrameView != null) {
            mTopFrameView.setScale(1.0f);
            mTopFrameView.setOffsetX(mTapeImage.getOffsetX());
            mTopFrameView.setOffsetY(mTapeImage.getOffsetY());
            mTopFrameView.invalidate();
        }

        // Returning false leaves the double tap unconsumed by this listener.
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        float iOffsetY = mTapeImage.getOffsetY();
        float iOffsetX = mTapeImage.getOffsetX();
        float iCurrentWidth = mTapeImage.getImageWidth() * mTapeImage.getScale();
        float iCurrentHeight = mTapeImage.getImageHeight() * mTapeImage.getScale();
        // The tape's right edge on screen includes any pending length change.
        float iOffsetRight = iOffsetX + iCurrentWidth + mWriteView.getChangedTapeLength();
        float iOffsetBottom = iOffsetY + iCurrentHeight;

        // Half-width, in screen pixels, of the grab zone around the right edge. Example: edge at
        // 500 accepts touch x from 450 to 550.
        int iAllowence = 50;
        float iTouchX = e.getX();
        float iTouchY = e.getY();

        // The edge must lie inside the view and the touch must fall within the tape's height for a
        // resize to begin.
        if (iOffsetRight < mTapeImage.getWidth() &&
                iTouchX >= (iOffsetRight - iAllowence) &&
                iTouchX <= (iOffsetRight + iAllowence) &&
                iTouchY >= iOffsetY && iTouchY < iOffsetBottom) {
            mLongPress = true;

            mTapeImage.setChangingTapeLengthFlag(true);
            mWriteView.setChangingTapeLengthFlag(true);

            mTapeImage.invalidate();
            mWriteView.invalidate();

            // The ruler overlay is created on the first valid long press and set to the tape
            // image's offset, scale and size.
            if (mScalingView == null) {
                mScalingView = new HandWriteScaleView(getApplicationContext(), null);
                FrameLayout frameLayout = (FrameLayout) findViewById(R.id.layout_hand);
                frameLayout.addView(mScalingView, new ViewGroup.LayoutParams(-1, -1));
            }

            if (mScalingView != null) {
                mScalingView.setOffsetX(mTapeImage.getOffsetX());
                mScalingView.setOffsetY(mTapeImage.getOffsetY());
                mScalingView.setScale(mTapeImage.getScale());
                mScalingView.setImageWidth(mTapeImage.getImageWidth());
                mScalingView.setImageHeight(mTapeImage.getImageHeight());
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        //ピンチイン・ピンチアウト処理時には、線を引かない
        if (scaling) {
            return false;
        }

        // Rightmost historical x of this event, passed to autoExpand; it stays 0 when the event
        // has no history.
        int maxX = 0;

        // Starts a stroke: createPoints opens a new point list and setDrawInfo fixes its colour
        // and width; the eraser paints fully transparent colour with its own width.
        if (!mDrawing) {
            mWriteView.createPoints();
            int fcolor = Color.argb(255, 0, 0, 0);
            int width = PEN_LINE_WIDTH_THIN;
            String strColor = "{255,0,0,0}";
            if (SelectType.Pen.equals(mMode)) {
                fcolor = Color.argb(255, 0, 0, 0);
                width = getLineWidth(penWidth);            //鉛筆の太さ
            } else if (SelectType.Eraser.equals(mMode)) {
                fcolor = Color.argb(0, 0, 0, 0);
                width = getLineWidth(eraserWidth);        //消しゴムの太さ
                strColor = "{0,0,0,0}";
            }

            mWriteView.setDrawInfo(fcolor, width, strColor);

            // The touch-down point becomes the first point, so the stroke begins where the finger
            // landed, not where scrolling was detected.
            addPointToWriteView(mStartScrollX, mStartScrollY);

            Rect showRect = mTapeImage.getShowRect();
            setDrawableRect(tape, showRect);

            // The crossing target is the whole scaled tape image, margins included; showRect is
            // not used for it.
            Rect dispRect = writeDisplayMake(showRect);

            // Tests each pair of consecutive batched samples; the first one that touches the
            // target makes the stroke live.
            for (int index = 0; index < e2.getHistorySize() - 1; index++) {
                int ax = (int) e2.getHistoricalX(index);
                int ay = (int) e2.getHistoricalY(index);
                int bx = (int) e2.getHistoricalX(index + 1);
                int by = (int) e2.getHistoricalY(index + 1);

                boolean isCross;
                if (isManualStarted) {
                    isCross = isRectAndLine(dispRect, ax, ay, bx, by);
                } else {
                    isCross = isExpandRectAndLine(dispRect, ax, ay, bx, by);
                }
                if (isCross) {
                    mDrawing = true;
                    mTapeIn = true;
                    break;
                }
            }

            // With no crossing in the history, tests the segment ending at the current position;
            // its start is the last batched sample, or one derived from the scroll distance.
            if (!mDrawing) {
                int bx = (int) e2.getX();
                int by = (int) e2.getY();
                int ax;
                int ay;
                if (e2.getHistorySize() > 0) {
                    int last = e2.getHistorySize() - 1;
                    ax = (int) e2.getHistoricalX(last);
                    ay = (int) e2.getHistoricalY(last);
                } else {
                    ax = (int) (bx - distanceX);
                    ay = (int) (by - distanceY);
                }

                boolean isCross;
                if (isManualStarted) {
                    isCross = isRectAndLine(dispRect, ax, ay, bx, by);
                } else {
                    isCross = isExpandRectAndLine(dispRect, ax, ay, bx, by);
                }
                if (isCross) {
                    mDrawing = true;
                    mTapeIn = true;
                } else {
                    // A segment that misses the tape discards the list just opened, so the next
                    // scroll event starts a new one from the same touch-down point.
                    mWriteView.undoOperation();
                }
            }
        }

        // Once live, every batched sample and then the current position are added in order,
        // keeping the stroke smooth between events.
        if (mDrawing) {
            for (int index = 0; index < e2.getHistorySize(); index++) {
                addPointToWriteView(e2.getHistoricalX(index), e2.getHistoricalY(index));
                if (e2.getHistoricalX(index) > maxX)
                    maxX = (int) e2.getHistoricalX(index);
            }
            addPointToWriteView(e2.getX(), e2.getY());

            mWriteView.invalidate();
        }

        // Only pen strokes can lengthen the tape; autoExpand itself returns at once when the tape
        // was not in auto mode.
        if (SelectType.Pen.equals(mMode)) {
            autoExpand(maxX, e2.getY());
        }

        // Returning false leaves the scroll unconsumed by this listener.
        return false;
    }

    /**
     * Returns the screen rectangle of the scaled tape image: offset to offset plus width and
     * height times scale.
     */
    private Rect writeDisplayMake(Rect showRect) {
        Rect dispRect = new Rect();
        float iOffsetY = mTapeImage.getOffsetY();
        float iOffsetX = mTapeImage.getOffsetX();
        float currentWidth = mTapeImage.getImageWidth() * mTapeImage.getScale();
        float currentHeight = mTapeImage.getImageHeight() * mTapeImage.getScale();

        dispRect.left = (int) iOffsetX;
        dispRect.top = (int) iOffsetY;
        dispRect.right = (int) (iOffsetX + currentWidth);
        dispRect.bottom = (int) (iOffsetY + currentHeight);

        return dispRect;
    }

    /**
     * 線と四角の交差判定。
     *
     * @param rect 四角
     * @param ax   線始点のX座標
     * @param ay   線始点のY座標
     * @param bx   線終点のX座標
     * @param by   線終点のY座標
     * @return true:交差している false:交差していない
     */
    private boolean isRectAndLine(Rect rect, int ax, int ay, int bx, int by) {
        // 線の両端点が四角内にあるか判定
        if (rect.contains(ax, ay) || rect.contains(bx, by))
            return true;

        // 線自体がない場合
        if ((ax == bx) && (ay == by))
            return false;

        // 線の両端点が四角内にない場合は四辺との交差を判定
        if (isLineAndLine(rect.left, rect.top, rect.right, rect.top, ax, ay, bx, by) ||
                isLineAndLine(rect.right, rect.top, rect.right, rect.bottom, ax, ay, bx, by) ||
                isLineAndLine(rect.right, rect.bottom, rect.left, rect.bottom, ax, ay, bx, by) ||
                isLineAndLine(rect.right, rect.bottom, rect.right, rect.top, ax, ay, bx, by))
            return true;

        // Reached when neither endpoint is inside the rectangle and no edge test reported a
        // crossing.
        return false;
    }

    /**
     * 右方向に拡張可能な四角と線の交差判定。
     *
     * @param rect 四角
     * @param ax   線始点のX座標
     * @param ay   線始点のY座標
     * @param bx   線終点のX座標
     * @param by   線終点のY座標
     * @return true:交差している false:交差していない
     */
    private boolean isExpandRectAndLine(Rect rect, int ax, int ay, int bx, int by) {
        // 線の両端点は四角内（右端は無制限）にあるか判定
        boolean onlyA = false;
        // Inside here means x ≥ left and top ≤ y ≤ bottom, with no right limit and both vertical
        // ends included. Example: with left 100, top 50 and bottom 150, the point (5000, 60)
        // counts.
        if (rect.left <= ax && rect.top <= ay && rect.bottom >= ay)
            onlyA = true;
        boolean onlyB = false;
        if (rect.left <= bx && rect.top <= by && rect.bottom >= by)
            onlyB = true;

        // Either endpoint inside is enough, so a stroke starting right of the tape end in auto
        // mode is accepted at once.
        if (onlyA || onlyB)
            return true;

        // 線自体がない場合
        if ((ax == bx) && (ay == by))
            return false;

        // 線の両端点が四角内にない場合は四辺との交差を判定
        if (isLineAndLine(rect.left, rect.top, rect.right, rect.top, ax, ay, bx, by) ||
                isLineAndLine(rect.right, rect.top, rect.right, rect.bottom, ax, ay, bx, by) ||
                isLineAndLine(rect.right, rect.bottom, rect.left, rect.bottom, ax, ay, bx, by) ||
                isLineAndLine(rect.right, rect.bottom, rect.right, rect.top, ax, ay, bx, by))
            return true;

        // Reached when the segment is a point, neither endpoint passes the open-right test, and no
        // edge test reported a crossing.
        return false;
    }

    /**
     * 線と線の交差判定。
     *
     * @param ax 線1始点のX座標
     * @param ay 線1始点のY座標
     * @param bx 線1終点のX座標
     * @param by 線1終点のY座標
     * @param cx 線2始点のX座標
     * @param cy 線2始点のY座標
     * @param dx 線2終点のX座標
     * @param dy 線2終点のY座標
     * @return true:交差している false:交差していない
     */
    private boolean isLineAndLine(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        // Writes b − a as s·(c − a) + t·(d − a) with s = ta/tc and t = tb/tc; the segments cross
        // when s and t are both non-negative and s + t ≥ 1, that is b lies on or past line cd. tc
        // = 0 means a is on the line through c and d.
        int tc = (cx - ax) * (dy - ay) - (cy - ay) * (dx - ax);

        // For negative tc the sign tests are reversed. Example: a(0,0), b(4,4), c(0,2), d(2,0)
        // give tc = −4, ta = −8, tb = −8, and (−16)/(−4) = 4 ≥ 1, so they cross.
        if (tc < 0) {
            int ta = (dy - ay) * (bx - ax) - (dx - ax) * (by - ay);
            int tb = (cx - ax) * (by - ay) - (cy - ay) * (bx - ax);

            return (ta > 0 || tb > 0 || (ta + tb) / tc < 1) ? false : true;
        } else if (tc > 0) {
            int ta = (dy - ay) * (bx - ax) - (dx - ax) * (by - ay);
            int tb = (cx - ax) * (by - ay) - (cy - ay) * (bx - ax);

            return (ta < 0 || tb < 0 || (ta + tb) / tc < 1) ? false : true;
        }

        // 点aと線2が同一直線上にある場合は位置関係で判定
        if ((cx - ax) * (dx - ax) + (cy - ay) * (dy - ay) <= 0 ||
                (cx - bx) * (dx - bx) + (cy - by) * (dy - by) <= 0 ||
                (ax - cx) * (bx - cx) + (ay - cy) * (by - cy) <= 0)
            return true;

        // Reached only when a lies on the line through c and d and none of the three dot products
        // is non-positive; a non-positive dot product means the angle at the shared point is right
        // or wider, which for a places it between c and d.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is handled like Cancel, and the key event still goes on to the base class.
            case KeyEvent.KEYCODE_BACK:
                btnCancelOnClick();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setDrawableRect(Tape tapeTemp, Rect rect) {
        // Shrinks the caller's rect in place by the tape's horizontal and vertical margins, so
        // callers must pass a rect they do not need unchanged.
        rect.set(rect.left + (int) tapeTemp.getTapeWMargin(), (int) (rect.top + tapeTemp.getTapeHMargin()), rect.right - (int) tapeTemp.getTapeWMargin(), (int) (rect.bottom - tapeTemp.getTapeHMargin()));

        // コード付きレイアウトではコードの幅を除く
        if (tapeTemp.getLayoutType() == 0) {
            CodeItem codeItemTemp = (CodeItem) tapeTemp.getTapeItemWithID("CTID-3");
            if (codeItemTemp.getAlign() == 1) {
                rect.left += (int) codeItemTemp.getWidth();
            } else if (codeItemTemp.getAlign() == 2) {
                rect.right -= (int) codeItemTemp.getWidth();
            }
        }
    }

    /**
     * Writeビューにポイントを追加するメソッド
     *
     * @param x
     * @param y
     */
    private void addPointToWriteView(float x, float y) {
        // 書込中のViewからの座標に変換
        float writeModifiedX;
        float writeModifiedY;

        Rect showRect = mTapeImage.getShowRect();
        // Converts a screen x into the write view's coordinates by removing the shared horizontal
        // offset.
        writeModifiedX = x - mWriteView.getOffsetX();

        // Y uses the write view's offset while the visible tape rect starts at 0, and the rect's
        // top otherwise.
        if (showRect.top == 0)
            writeModifiedY = y - mWriteView.getOffsetY();
        else
            writeModifiedY = y - showRect.top;
        mWriteView.addPoint(0 + writeModifiedX, writeModifiedY);
    }

    /**
     * オート長さのとき、テープ右端を越えて書いた場合にテープを伸ばす
     */
    public void autoExpand(float x, float y) {//横に伸ばす処理

        // Only tapes that were auto length when the screen opened can grow.
        if (!isAuto)
            return;

        // Length limit of 1000 mm expressed in pixels; a tape at or beyond it is not expanded.
        int m_nTapeLengthInch = tapeUtil.mmTopx(1000);//1m

        if (tape.getTapeLength() < m_nTapeLengthInch)
        {
            Rect showRect = mTapeImage.getShowRect();
            setDrawableRect(tape, showRect);
            float fShowCropX = mTapeImage.getOffsetX()
                    + mTapeImage.getImageWidth() * mTapeImage.getScale()
                    - tape.getTapeWMargin() * mTapeImage.getScale();

            // Expansion happens only for points right of the crop line and strictly inside the
            // vertical margins.
            if (x > fShowCropX && y > showRect.top && y < showRect.bottom) {
                //ピンチイン・ピンチアウトの判定用
                scaling = false;
                float exsitX = tape.getTapeLength();
                // Converts the point to tape pixels and adds the pen width and margin. Example:
                // scale 2, length 400, pen 6, 40 px past the crop line gives (40 + 406 × 2) / 2 +
                // 30 = 456, which exceeds 400, so the tape grows.
                float nRightMost = x - fShowCropX
                        + (exsitX + getLineWidth(penWidth)) * mTapeImage.getScale();
                nRightMost = nRightMost / mTapeImage.getScale();
                nRightMost += AUTO_MARGIN_RIGHT;//+MARGIN
                if (nRightMost > tape.getTapeLength()) {
                    // The new length is stored in mm and capped at 1000; the tape becomes manual
                    // and the image is rebuilt at the new length.
                    int newLengthMM = tapeUtil.pxTomm((int) nRightMost);

                    if (newLengthMM > 1000)
                        newLengthMM = 1000;

                    tape.setTapeLengthMM(newLengthMM);
                    tape.setDisplayLength(newLengthMM);
                    tape.setIsTapeAuto(false);

                    expandImage();
                    TapeUtil.calcDisplayPosition(this, tape, m_App, TOOLBAR_ITEM_MAX);
                }
            }
        }
    }

    /**
     * 選択中のモード（鉛筆・消しゴム）と太さの種類から線の幅を返す
     */
    private int getLineWidth(int nType) {
        // Starts at the normal pen width, so an unknown level in pen mode keeps it; eraser mode
        // maps every unknown level to the normal eraser width. Example: eraser mode with the thick
        // level returns 27.
        int nWidth = PEN_LINE_WIDTH_NORMAL;
        if (SelectType.Pen.equals(mMode)) {
            switch (nType) {
                case LineWidthType_Normal:
                    break;
                case LineWidthType_Thick:
                    nWidth = PEN_LINE_WIDTH_THICK;
                    break;
                case LineWidthType_Thin:
                    nWidth = PEN_LINE_WIDTH_THIN;
                    break;
            }

        } else if (SelectType.Eraser.equals(mMode)) {
            switch (nType) {
                case LineWidthType_Normal:
                    nWidth = ERASER_LINE_WIDTH_NORMAL;
                    break;
                case LineWidthType_Thick:
                    nWidth = ERASER_LINE_WIDTH_THICK;
                    break;
                case LineWidthType_Thin:
                    nWidth = ERASER_LINE_WIDTH_THIN;
                    break;
                default:
                    nWidth = ERASER_LINE_WIDTH_NORMAL;
                    break;
            }
        }
        return nWidth;
    }

    /**
     * 鉛筆、消しゴムのボタン変更メソッド
     *
     * @param select
     */
    private void setSelectButton(SelectType select) {
        // Only swaps the button images; the drawing mode is changed separately through setmMode.
        if (SelectType.Pen.equals(select)) {
            mPenButton.setImageResource(R.drawable.pen_select_e);
            mEraserButton.setImageResource(R.drawable.eraser_e);
        } else if (SelectType.Eraser.equals(select)) {
            mPenButton.setImageResource(R.drawable.pen_e);
            mEraserButton.setImageResource(R.drawable.eraser_select_e);
        }
    }

    /**
     * テープ画像を作成して表示する
     */
    private void initImage() {
        // The tape is drawn at printer resolution and then scaled by screen dpi divided by that
        // resolution. Example: a screen of 320 dpi and a resolution of 360 give 0.889, so a 1000
        // px tape shows 888 px wide.
        TextUtil convertor = new TextUtil(getDisplayMetrics());//canvas用
        float m_originScale = Utility.getPrinterResolution();
        float newResolution = convertor.getDensity() * 160;
        float m_nScale = newResolution / m_originScale;
        TextUtil textUtil = new TextUtil(m_originScale);

        // 印刷情報作成
        TapeUtil.getPrintInfo(getApplicationContext(), tape, m_App);

        // 表示情報作成
        TapeUtil.calcDisplayPosition(this, textUtil, tape, TOOLBAR_ITEM_MAX, m_App);

        int m_nTapeImageWidth = (int) (tape.getTapeLength() * m_nScale);
        int m_nTapeImageHeight = (int) (tape.getTapeWidth() * m_nScale);
        TapeDrawer drawer = new TapeDrawer(this, tape, TOOLBAR_ITEM_MAX, m_originScale);

        Bitmap m_Image;

        Canvas m_Canvas;

        // Allocation and drawing are guarded so low memory shows a warning dialog and sets the
        // error flag instead of crashing; the views keep their previous image.
        try {
            m_Image = Bitmap.createBitmap((int) tape.getTapeLength(), (int) tape
                    .getTapeWidth(), Bitmap.Config.ARGB_8888);
            m_Canvas = new Canvas(m_Image);
            drawer.drawCanvas(m_Canvas, m_App);
        } catch (OutOfMemoryError e) {
            // メモリが足りず落とす前に警告ダイアログを出す
            dispOutOfMemoryErrorDialog();
            setErrorFlag(1);
            return;
        }

        // Resets the clip to the whole bitmap so the margin masks below can cover areas the drawer
        // may have clipped.
        m_Canvas.clipRect(0, 0, m_Image.getWidth(), m_Image.getHeight(),
                Region.Op.REPLACE);

        // マスク領域描画用
        Paint p = new Paint();
        // Four translucent bands cover the left, top, right and bottom margins, marking where
        // drawing is not printed.
        p.setColor(MASK_COLOR);

        // テープ左マージン領域
        RectF marginLeftRectF = new RectF(
                0,
                0,
                tape.getTapeWMargin(),
                tape.getTapeWidth());
        m_Canvas.drawRect(marginLeftRectF, p);

        // テープ上マージン領域
        RectF marginTopRectF = new RectF(
                tape.getTapeWMargin(),
                0,
                tape.getTapeLength()
                        - tape.getTapeWMargin(),
                tape.getTapeHMargin());
        m_Canvas.drawRect(marginTopRectF, p);

        // テープ右マージン領域
        RectF marginRightRectF = new RectF(
                tape.getTapeLength()
                        - tape.getTapeWMargin(),
                0,
                tape.getTapeLength(),
                tape.getTapeWidth());
        m_Canvas.drawRect(marginRightRectF, p);

        // テープ下マージン領域
        RectF marginBottomRectF = new RectF(
                tape.getTapeWMargin(),
                tape.getTapeWidth()
                        - tape.getTapeHMargin(),
                tape.getTapeLength()
                        - tape.getTapeWMargin(),
                tape.getTapeWidth());
        m_Canvas.drawRect(marginBottomRectF, p);

        Paint m_Paint = new Paint();// マスク描画用のペイントクラス
        m_Paint.setColor(MASK_COLOR);

        ArrayList<RectF> mQRcodeRect = tape.getmQRcodeRect();

        // The write view receives the tape's QR code rectangles as computed by getPrintInfo and
        // calcDisplayPosition above.
        mWriteView.setQRCodeRect(mQRcodeRect);

        Bitmap image = Bitmap.createScaledBitmap(m_Image, m_nTapeImageWidth, m_nTapeImageHeight, true);//new image
        // A false result from setImage is treated as running out of memory; on success the scaled
        // bitmap is recycled and the write view gets the tape.
        if (!mTapeImage.setImage(image, false)) {
            showOutErrorWarning();
        } else {
            if (image != null)
                image.recycle();

            mWriteView.setCurrentTape(tape);
        }
    }

    /**
     * Same steps as initImage, run from autoExpand after the tape length has been changed.
     */
    private void expandImage() {//描画エリアを拡張（主にwriteview）
        TextUtil convertor = new TextUtil(getDisplayMetrics());//canvas用
        float m_originScale = Utility.getPrinterResolution();
        float newResolution = convertor.getDensity() * 160;
        float m_nScale = newResolution / m_originScale;
        TextUtil textUtil = new TextUtil(m_originScale);

        // 印刷情報作成
        TapeUtil.getPrintInfo(getApplicationContext(), tape, m_App);

        // 表示情報作成
        TapeUtil.calcDisplayPosition(this, textUtil, tape, TOOLBAR_ITEM_MAX, m_App);

        int m_nTapeImageWidth = (int) (tape.getTapeLength() * m_nScale);
        int m_nTapeImageHeight = (int) (tape.getTapeWidth() * m_nScale);
        TapeDrawer drawer = new TapeDrawer(this, tape, TOOLBAR_ITEM_MAX, m_originScale);

        Bitmap m_Image;

        Canvas m_Canvas;

        try {
            m_Image = Bitmap.createBitmap((int) tape.getTapeLength(), (int) tape
                    .getTapeWidth(), Bitmap.Config.ARGB_8888);
            m_Canvas = new Canvas(m_Image);
            // Uses the same low-memory guard as initImage, so a failed rebuild leaves the old
            // image in place.
            drawer.drawCanvas(m_Canvas, m_App);
        } catch (OutOfMemoryError e) {
            // メモリが足りず落とす前に警告ダイアログを出す
            dispOutOfMemoryErrorDialog();
            setErrorFlag(1);
            return;
        }

        m_Canvas.clipRect(0, 0, m_Image.getWidth(), m_Image.getHeight(),
                Region.Op.REPLACE);

        // マスク領域描画用
        Paint p = new Paint();
        p.setColor(MASK_COLOR);

        // テープ左マージン領域
        RectF marginLeftRectF = new RectF(
                0,
                0,
                tape.getTapeWMargin(),
                tape.getTapeWidth());
        m_Canvas.drawRect(marginLeftRectF, p);

        // テープ上マージン領域
        RectF marginTopRectF = new RectF(
                tape.getTapeWMargin(),
                0,
                tape.getTapeLength()
                        - tape.getTapeWMargin(),
                tape.getTapeHMargin());
        m_Canvas.drawRect(marginTopRectF, p);

        // テープ右マージン領域
        RectF marginRightRectF = new RectF(
                tape.getTapeLength()
                        - tape.getTapeWMargin(),
                0,
                tape.getTapeLength(),
                tape.getTapeWidth());
        m_Canvas.drawRect(marginRightRectF, p);

        // テープ下マージン領域
        RectF marginBottomRectF = new RectF(
                tape.getTapeWMargin(),
                tape.getTapeWidth()
                        - tape.getTapeHMargin(),
                tape.getTapeLength()
                        - tape.getTapeWMargin(),
                tape.getTapeWidth());
        m_Canvas.drawRect(marginBottomRectF, p);

        Paint m_Paint = new Paint();// マスク描画用のペイントクラス
        m_Paint.setColor(MASK_COLOR);

        ArrayList<RectF> mQRcodeRect = tape.getmQRcodeRect();

        mWriteView.setQRCodeRect(mQRcodeRect);

        Bitmap image = Bitmap.createScaledBitmap(m_Image, m_nTapeImageWidth, m_nTapeImageHeight, true);//new image
        // A false result is reported as low memory; otherwise the write view gets the tape at its
        // new length.
        if (!mTapeImage.setImage(image, false)) {
            showOutErrorWarning();
        } else {
            if (image != null)
                image.recycle();

            mWriteView.setCurrentTape(tape);
        }
    }

    /**
     * The write view's drawing rect is the visible tape rect extended right by the pending length
     * change, which is 0 outside a resize drag.
     */
    private void setDrawRect() {
        Rect rect = mTapeImage.getShowRect();
        mWriteView.setDrawRect(new Rect(
                rect.left,
                rect.top,
                (int) (rect.right + mTapeImage.getChangedTapeLength()),
                rect.bottom));
    }

    /**
     * Each argument is tri-state: null leaves that control unchanged, and true or false sets the
     * button, its layout and its image or text colour together.
     */
    private void buttonEnabledSetting(Boolean u, Boolean r, Boolean c) {
        if (u != null) {
            undoButton.setEnabled(u);
            undoLl.setEnabled(u);
            if (u) {
                undoButton.setImageResource(R.drawable.undo_e);
            } else {
                undoButton.setImageResource(R.drawable.undo_e_d);
            }
        }

        if (r != null) {
            redoButton.setEnabled(r);
            redoLl.setEnabled(r);
            if (r) {
                redoButton.setImageResource(R.drawable.redo_e);
            } else {
                redoButton.setImageResource(R.drawable.redo_e_d);
            }
        }

        if (c != null) {
            if (c) {
                btnAllCrear.setTextColor(getResources().getColor(R.color.bland_epson));
            } else {
                btnAllCrear.setTextColor(getResources().getColor(R.color.text_disable));
            }
            btnAllCrear.setEnabled(c);
            llAllCrear.setEnabled(c);
        }
    }

    @Override
    public void onDialogOK(int id, Object object) {
        // Dispatches dialog results by request id; id 99 is handled as Cancel.
        switch (id) {
            case DIALOG_ALERT:
                alertDialogResult(object);
                break;
            case DIALOG_HELP:
                start_help = false;
                break;
            case 99:
                btnCancelOnClick();
                break;
        }
    }

    private void alertDialogResult(Object object) {
        // Only "OK" clears the strokes and disables all three buttons; the other answers change
        // nothing apart from restoring the callback below.
        String bn = (String) object;

        if (bn.equals("OK")) {
            mWriteView.clear();
            buttonEnabledSetting(false, false, false);
        } else if (bn.equals("CANCEL")) {
        } else if (bn.equals("ROTATION")) {
        }

        // ダイアログコールバックを戻す
        m_App.setDialogCallback(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Levels are stored as LineWidthType constants and take effect when the next stroke starts.
     */
    public void setPenWidth(int penWidth) {
        this.penWidth = penWidth;
    }

    public int getPenWidth() {
        return penWidth;
    }

    public void setEraserWidth(int eraserWidth) {
        this.eraserWidth = eraserWidth;
    }

    public int getEraserWidth() {
        return eraserWidth;
    }

    public SelectType getmMode() {
        return mMode;
    }

    public void setmMode(SelectType nMode) {
        this.mMode = nMode;
    }

    /**
     * Same response as a failed bitmap allocation in initImage.
     */
    public void showOutErrorWarning() {
        dispOutOfMemoryErrorDialog();//メモリが足りず落とす前に警告ダイアログを出す
        setErrorFlag(1);
    }

    /**
     * コントロールのサイズを設定します。
     */
    private void setControlStringSize() {
        // キャンセルボタンのサイズに応じて文字サイズを変更する。
        Button button = (Button) findViewById(R.id.btn_cancel);
        Paint p = new Paint();

        // Fits the Cancel label to the button's laid-out size, so it needs the sizes available
        // from the first window focus onward.
        float textSize = Utility.getFontSize(
                button.getText().toString(),
                button.getWidth(),
                button.getHeight(),
                16, p);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Returns the balloon's left margin in pixels for tool index type (0 pen, 1 eraser), or 0 when
     * there is no balloon.
     */
    private int getBaloonLeftMargin(int type) {
        int margin = 0;

        if (balloon != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            float density = getResources().getDisplayMetrics().densityDpi / 160f;

            // dp sizes are converted with rounding by adding 0.5 before truncating; the width left
            // after the fixed area and four tool slots is split into a tenth of spare space and
            // four equal gaps.
            int layoutarea = (int) (90 * density + 0.5f);    // 全消しボタンの横幅
            int patsize = (int) (40 * density + 0.5f);    // コントロールの幅
            int f = ((dm.widthPixels - (layoutarea + patsize * TOOLBAR_ITEM_MAX)));
            int amari = f / 10;
            int kanken = (f - amari) / TOOLBAR_ITEM_MAX;
            int bmove = (int) (5 * density + 0.5f);
            int blparam = (int) (60 * density + 0.5f);
            // Example at density 2 on a 1080 px screen: f = 1080 − (180 + 320) = 580, amari 58,
            // kanken 130, bmove 10, blparam 120; type 0 gives 48 and type 1 gives 258.
            margin = patsize * type + (patsize / 2) + (kanken * type) + amari - (blparam / 2) + bmove;
        }

        return margin;
    }
}
