/*
 * Hosts the handwriting editor: a HandWritingView that draws onto the clone of a tape renderer
 * passed in through the fragment's arguments, with pencil and eraser tools, thickness pop-ups,
 * undo, redo, clear-all and a help animation. onCreateView binds the views, prepares the cloned
 * renderer and wires every control. Tool and thickness radio changes all feed updateToolsState,
 * which sets the view's colour, width and length auto-tracking. Stroke events from the view and
 * the undo, redo and clear actions refresh button enablement through updateOperationButtonStates.
 * The header's right button passes the path list, area length and length-unspecified flag to the
 * callback target when it implements HandWriteListener.
 */
package com.epson.ilabel.handwrite;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.epson.ilabel.FragmentBase;
import com.epson.ilabel.R;
import com.epson.ilabel.common.AlertDialogFragment;
import com.epson.ilabel.common.DialogCallback;
import com.epson.ilabel.draw.path.PathInfo;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;

import java.util.List;

public class HandWriteFragment
        extends FragmentBase
        implements HandWritingView.EventListener, AlertDialogFragment.OnAlertDialogResultListener, DialogCallback {

    /**
     * Tag the clear-all confirmation is shown under; onAlertDialogResult matches results against
     * it.
     */
    private static final String Dialog_ConfirmClearAll = "Dialog_ConfirmClearAll";

    /**
     * Line widths passed to HandWritingView.setLineWidth for the three thickness buttons. Each
     * eraser width is three times its pencil width: 2/3 to 2, 4/3 to 4, 2 to 6.
     */
    private static final float[] PencilThicknesses = {2f / 3f, 4f / 3f, 2f};
    private static final float[] EraserThicknesses = {2f, 4f, 6f};

    public interface HandWriteListener {
        void onCompleteHandWrite(List<PathInfo> pathInfoList, float lengthMM, boolean isAutoLength);
    }

    /**
     * Preference key that reads true when absent, so the help animation opens automatically only
     * the first time this screen is built.
     */
    private static final String PrefKey_ShowsHandWritingHelp = "IsFirstDisplay";

    /**
     * These accessors keep their values in the fragment's arguments Bundle and dereference
     * getArguments() directly, so a Bundle must be attached before any of them is called.
     */
    private static final String RendererKey = "RendererKey";
    public void setRenderer(TapeRenderer renderer) {
        getArguments().putSerializable(RendererKey, renderer);
    }
    private TapeRenderer getRenderer() {
        return  (TapeRenderer)getArguments().getSerializable(RendererKey);
    }

    /**
     * Written in onCreateView from the renderer's isLengthUnspecified; updateToolsState reads it
     * to decide on length auto-tracking.
     */
    private static final String IsAutoLengthKey = "IsAutoLengthKey";
    private void setAutoLength(boolean isAutoLength) {
        getArguments().putBoolean(IsAutoLengthKey, isAutoLength);
    }
    private boolean isAutoLength() {
        return getArguments().getBoolean(IsAutoLengthKey);
    }

    /**
     * getInt returns 0 when the max length was never set, and that value is handed to the view
     * unchanged.
     */
    private static final String TapeLengthMaxMMKey = "TapeLengthMaxMMKey";
    public void setTapeLengthMaxMM(int tapeLengthMaxMM) {
        getArguments().putInt(TapeLengthMaxMMKey, tapeLengthMaxMM);
    }
    private int getTapeLengthMaxMM() {
        return  getArguments().getInt(TapeLengthMaxMMKey);
    }


    /**
     * Working renderer the view draws on. It is a clone of the one in the arguments, and its path
     * list and length are what the header button reports.
     */
    private TapeRenderer mTapeRenderer;

    private HandWritingView mHandwritingView;
    private Button mButtonUndo;
    private Button mButtonRedo;
    private Button mButtonClearAll;
    private RadioGroup mRadioTools;

    private RadioGroup mRadioPencilThickness;
    private View mViewPencilBalloonOrigin;
    private RadioButton mButtonPencil;
    private RadioGroup mRadioEraserThickness;
    private View mViewEraserBalloonOrigin;
    private RadioButton mButtonEraser;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        setHeaderLeftButtonType(HeaderButtonType.None);

        View view = super.onCreateView(inflater, container, savedInstanceState);

        mRadioPencilThickness = view.findViewById(R.id.group_pencil_thickness);
        mViewPencilBalloonOrigin = view.findViewById(R.id.view_pencil_balloon_origin);
        mRadioEraserThickness = view.findViewById(R.id.group_eraser_thickness);
        mViewEraserBalloonOrigin = view.findViewById(R.id.view_eraser_balloon_origin);
        mRadioTools = view.findViewById(R.id.group_tools);
        mButtonPencil = view.findViewById(R.id.button_pencil);
        mButtonEraser = view.findViewById(R.id.button_eraser);
        mButtonUndo = view.findViewById(R.id.button_undo);
        mButtonRedo = view.findViewById(R.id.button_redo);
        mButtonClearAll = view.findViewById(R.id.All_clear);
        mHandwritingView = view.findViewById(R.id.view_handwriting);
        Button mHelp = view.findViewById(R.id.button_help);

        // 各ボタンの位置の戻し
        reserveUpdateToolButtonPositions();


        // 書き込む筆の太さを変更
        mButtonPencil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the pencil balloon and always hides the eraser one, so at most one
                // thickness pop-up is open at a time.
                boolean isVisible = mRadioPencilThickness.getVisibility() == View.VISIBLE;
                mRadioPencilThickness.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                mViewPencilBalloonOrigin.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                // 消す筆の太さは隠す
                mRadioEraserThickness.setVisibility(View.GONE);
                mViewEraserBalloonOrigin.setVisibility(View.GONE);
            }
        });

        //消すの筆の太さを変更
        mButtonEraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the pencil handler with the roles swapped.
                boolean isVisible = mRadioEraserThickness.getVisibility() == View.VISIBLE;
                mRadioEraserThickness.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                mViewEraserBalloonOrigin.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                // 書く筆の太さは隠す
                mRadioPencilThickness.setVisibility(View.GONE);
                mViewPencilBalloonOrigin.setVisibility(View.GONE);
            }
        });

        // 文字挿入時と限定レイアウト時の文字消す処理
        try {
            // Drawing happens on the clone, not on the renderer stored in the arguments. If
            // cloning is refused, the screen pops itself off the back stack.
            mTapeRenderer = (TapeRenderer) getRenderer().clone();
            // In single layout the placeholder text is switched off, and the renderer is prepared
            // again if it reports needing it, before the view receives it.
            if (mTapeRenderer.isSingleLayout()) {
                mTapeRenderer.getFrameRenderer()
                        .getContentRenderer(SingleLayoutRenderer.class)
                        .setShowsPlaceholderText(false);
                if (mTapeRenderer.needsToPrepare()) {
                    mTapeRenderer.prepare();
                }
            }
            mHandwritingView.setTapeRenderer(mTapeRenderer);
            // Auto length is on exactly when the incoming tape has no fixed length.
            setAutoLength(mTapeRenderer.isLengthUnspecified());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            getParentFragmentManager().popBackStack();
        }

        // ペンの色を選択
        mHandwritingView.setLineColor(Color.BLACK);
        // ペンの太さを選択
        mHandwritingView.setLineWidth(PencilThicknesses[0]);

        // Registers this fragment so onStartStroke and onEndStroke can refresh the undo, redo and
        // clear buttons.
        mHandwritingView.setEventListener(this);

        mHandwritingView.setTapeLengthMaxMM(getTapeLengthMaxMM());

        // ペンの種類の選択
        mRadioTools.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // All three radio groups route here, so tool and thickness changes go through one
                // place.
                updateToolsState();
            }
        });

        //ペンの太さ選択ボタンの選択
        mRadioPencilThickness.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateToolsState();
            }
        });
        mRadioEraserThickness.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateToolsState();
            }
        });

        //UNDOボタンの選択
        mButtonUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After undo or redo the button states are recomputed from the view's canUndo,
                // canRedo and canClearAll.
                mHandwritingView.undo();
                updateOperationButtonStates();
            }
        });

        //REDOボタンの選択
        mButtonRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandwritingView.redo();
                updateOperationButtonStates();
            }
        });

        //all_clearボタンの選択
        mButtonClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogFragment fragment = new AlertDialogFragment();
                fragment.setMessage(R.string.Confirm_all_delete);
                fragment.setPositiveButton(android.R.string.ok);
                fragment.setNegativeButton(android.R.string.cancel);
                // Passes this fragment's tag so the alert's result can be routed back to
                // onAlertDialogResult, which then checks Dialog_ConfirmClearAll.
                fragment.setResultCallbackTargetTag(getTag());
                fragment.show(getParentFragmentManager(), Dialog_ConfirmClearAll);
            }
        });

        // Applies the initial radio selections and button enablement before the screen is shown.
        updateOperationButtonStates();
        updateToolsState();

        mHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show the help animation dialog
                HandWriteAnimationDialog hwAnimDialog = new HandWriteAnimationDialog();
                // Disables back-key cancel, so the dialog closes only through its close button or
                // after its last frame.
                hwAnimDialog.setCancelable(false);
                hwAnimDialog.show(getParentFragmentManager(), "dialog");
            }
        });

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        boolean IsFirstDisplay = pref.getBoolean(PrefKey_ShowsHandWritingHelp, true);


        if( IsFirstDisplay ) {
            // show Tutorial animation
            mHelp.performClick();

            // write "never again" to config file
            pref.edit().putBoolean(PrefKey_ShowsHandWritingHelp, false).apply();
        }

        return view;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-anchors the thickness balloons after a configuration change relaid the tool bar, and
        // resets the drawing view's translation.
        reserveUpdateToolButtonPositions();
        mHandwritingView.resetTranslation();
    }

    /**
     * Waits for layout, then sets each balloon's left margin to the tool group's left plus its
     * button's left. For example, a group at 40 px with the eraser button at 96 px gives a margin
     * of 136 px. Each listener removes itself after it applies once.
     */
    private void reserveUpdateToolButtonPositions() {
        mRadioPencilThickness.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // A width of 0 means the group has not been laid out yet, so the listener
                        // stays registered for the next layout pass.
                        if (mRadioPencilThickness.getWidth() > 0) {
                            RelativeLayout.LayoutParams layoutParamsPencil =
                                    (RelativeLayout.LayoutParams) mRadioPencilThickness.getLayoutParams();
                            layoutParamsPencil.leftMargin = mRadioTools.getLeft()
                                    + mButtonPencil.getLeft();
                            mRadioPencilThickness.setLayoutParams(layoutParamsPencil);
                            mRadioPencilThickness.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                    }
                });
        mRadioEraserThickness.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mRadioEraserThickness.getWidth() > 0) {
                            RelativeLayout.LayoutParams layoutParamsEraser =
                                    (RelativeLayout.LayoutParams) mRadioEraserThickness.getLayoutParams();
                            layoutParamsEraser.leftMargin = mRadioTools.getLeft()
                                    + mButtonEraser.getLeft();
                            mRadioEraserThickness.setLayoutParams(layoutParamsEraser);
                            mRadioEraserThickness.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                    }
                });
    }

    @Override
    protected void onClickHeaderRightButton(Button button) {
        // Reports from the working renderer: the handwriting path list, the area length in mm and
        // whether the length was unspecified.
        notifyCompleteHandWrite(
                mTapeRenderer.getFrameRenderer().getHandWritingRenderer().getPathList(),
                mTapeRenderer.getAreaLengthMM(),
                mTapeRenderer.isLengthUnspecified());
    }

    // start the pencil on the paper
    @Override
    public void onStartStroke(HandWritingView view) {
        // A stroke changes the undo and redo history, so enablement is recomputed at both its
        // start and its end.
        updateOperationButtonStates();
    }

    // end of the pencil from the paper
    @Override
    public void onEndStroke(HandWritingView view) {
        updateOperationButtonStates();
    }

    private void updateToolsState() {
        // Only the pencil allows length auto-tracking, so erasing never grows the tape length.
        boolean canAutoTrackLength = false;
        int selectedToolCategoryId = mRadioTools.getCheckedRadioButtonId();
        if (selectedToolCategoryId == R.id.button_pencil) {
            canAutoTrackLength = true;
            mHandwritingView.setLineColor(Color.BLACK);
            int selectedThicknessId = mRadioPencilThickness.getCheckedRadioButtonId();
            if (selectedThicknessId == R.id.button_pencil_thickness1) {
                mHandwritingView.setLineWidth(PencilThicknesses[0]);
            } else if (selectedThicknessId == R.id.button_pencil_thickness2) {
                mHandwritingView.setLineWidth(PencilThicknesses[1]);
            } else if (selectedThicknessId == R.id.button_pencil_thickness3) {
                mHandwritingView.setLineWidth(PencilThicknesses[2]);
            }
        } else if (selectedToolCategoryId == R.id.button_eraser) {
            // The eraser is the same stroke drawn in TRANSPARENT; how that erases is up to
            // HandWritingView.
            mHandwritingView.setLineColor(Color.TRANSPARENT);
            int selectedThicknessId = mRadioEraserThickness.getCheckedRadioButtonId();
            // If no thickness button is checked, the previous line width is kept.
            if (selectedThicknessId == R.id.button_eraser_thickness1) {
                mHandwritingView.setLineWidth(EraserThicknesses[0]);
            } else if (selectedThicknessId == R.id.button_eraser_thickness2) {
                mHandwritingView.setLineWidth(EraserThicknesses[1]);
            } else if (selectedThicknessId == R.id.button_eraser_thickness3) {
                mHandwritingView.setLineWidth(EraserThicknesses[2]);
            }
        }
        // Auto-tracking is on only when the tape length was unspecified and the pencil is
        // selected.
        mHandwritingView.setTapeLengthAutoTracking(isAutoLength() && canAutoTrackLength);
    }

    private void updateOperationButtonStates() {
        // Each button mirrors the view's history state, so none can act on an empty stack.
        mButtonUndo.setEnabled(mHandwritingView.canUndo());
        mButtonRedo.setEnabled(mHandwritingView.canRedo());
        mButtonClearAll.setEnabled(mHandwritingView.canClearAll());
    }

    @Override
    public void onAlertDialogResult(AlertDialogFragment fragment, int button) {
        final String tag = fragment.getTag();
        // Clears only on OK in the clear-all dialog; any other tag or button is ignored.
        if (TextUtils.equals(tag, Dialog_ConfirmClearAll)
                && button == Dialog.BUTTON_POSITIVE) {
            mHandwritingView.clearAll();
            updateOperationButtonStates();
        }
    }

    private void notifyCompleteHandWrite(
            List<PathInfo> pathInfoList, float lengthMM, boolean isAutoLength) {
        // The result is dropped silently when the callback target is missing or does not implement
        // HandWriteListener.
        Fragment fragment = getCallbackTarget();
        if (fragment instanceof HandWriteListener) {
            ((HandWriteListener) fragment).onCompleteHandWrite(pathInfoList, lengthMM, isAutoLength);
        }
    }

    @Override
    protected String[] getSerializeTargetKeys() {
        // Lists the argument keys reported to FragmentBase; only the renderer is named.
        return new String[]{
                RendererKey,
        };
    }

    @Override
    public void onDialogOK(int id, Object data){

    }


}
