/*
 * Builds an alert dialog whose title, message, button labels, theme, custom layout and callback
 * targets are all stored in the fragment's arguments Bundle, so the same settings are read back
 * whenever the dialog is created. Callers set options through the public setters before showing
 * it. onCreateDialog turns those arguments into an AlertDialog, inflates the optional layout and
 * hands it to an OnCreateViewListener. Button presses are routed to the fragment found by the
 * result tag, or else to the host activity. The dialog ignores the back and search keys and
 * outside touches, and its width is reset on resume and on each configuration change.
 */
package com.epson.ilabel.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.epson.ilabel.R;

public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    // オプションのセッター
    public void setTitle(String title) {
        // Every setter writes into the arguments Bundle, so getArguments must be non-null; the
        // constructor guarantees this. If both a title string and a title resource id are set, the
        // string wins unless it is empty.
        getArguments().putString(Title, title);
    }
    private String getTitle() {
        return getArguments().getString(Title);
    }
    public void setTitle(int titleResId) {
        getArguments().putInt(TitleResId, titleResId);
    }
    private int getTitleResId() {
        return getArguments().getInt(TitleResId);
    }
    /**
     * A message string wins whenever it is not null, so even an empty string set here hides the
     * message resource id.
     */
    public void setMessage(String message) {
        getArguments().putString(Message, message);
    }
    public void setMessage(int messageResId) {
        getArguments().putInt(MessageResId, messageResId);
    }
    private String getMessage() {
        return getArguments().getString(Message);
    }
    private int getMessageResId() {
        return getArguments().getInt(MessageResId);
    }
    public void setNegativeButton(String title) {
        getArguments().putString(NegativeButtonTitle, title);
    }
    public void setNegativeButton(int titleResId) {
        getArguments().putInt(NegativeButtonTitleResId, titleResId);
    }
    private String getNegativeButton() {
        return getArguments().getString(NegativeButtonTitle);
    }
    private int getNegativeButtonResId() {
        return getArguments().getInt(NegativeButtonTitleResId);
    }
    public void setPositiveButton(String title) {
        getArguments().putString(PositiveButtonTitle, title);
    }
    public void setPositiveButton(int titleResId) {
        getArguments().putInt(PositiveButtonTitleResId, titleResId);
    }
    private String getPositiveButton() {
        return getArguments().getString(PositiveButtonTitle);
    }
    private int getPositiveButtonResId() {
        return getArguments().getInt(PositiveButtonTitleResId);
    }
    public void setNeutralButton(String title) {
        getArguments().putString(NeutralButtonTitle, title);
    }
    public void setNeutralButton(int titleResId) {
        getArguments().putInt(NeutralButtonTitleResId, titleResId);
    }
    private String getNeutralButton() {
        return getArguments().getString(NeutralButtonTitle);
    }
    private int getNeutralButtonResId() {
        return getArguments().getInt(NeutralButtonTitleResId);
    }

    public void setViewResId(int viewResId) {
        getArguments().putInt(ViewResId, viewResId);
    }
    private int getViewResId() {
        return getArguments().getInt(ViewResId);
    }
    public void setResultCallbackTargetTag(String tag) {
        getArguments().putString(ResultCallbackTargetTag, tag);
    }
    private String getResultCallbackTargetTag() {
        return getArguments().getString(ResultCallbackTargetTag);
    }

    public void setCreateViewCallbackTargetTag(String tag) {
        getArguments().putString(CreateViewCallbackTargetTag, tag);
    }
    private String getCreateViewCallbackTargetTag() {
        return getArguments().getString(CreateViewCallbackTargetTag);
    }

    /**
     * Negative values, including the -1 returned when nothing was set, make onCreateDialog use the
     * default GeneralAlertDialog style.
     */
    public void setThemeId(int themeId){
        getArguments().putInt(ThemeId, themeId);
    }
    private int getThemeId(){
        return getArguments().getInt(ThemeId, -1);
    }

    // Keyを定義
    private static final String Title = "Title";
    private static final String TitleResId = "TitleResId";
    private static final String Message = "Message";
    private static final String MessageResId = "MessageResId";
    private static final String NegativeButtonTitle = "NegativeButtonTitle";
    private static final String NegativeButtonTitleResId = "NegativeButtonTitleResId";
    private static final String PositiveButtonTitle = "PositiveButtonTitle";
    private static final String PositiveButtonTitleResId = "PositiveButtonTitleResId";
    private static final String NeutralButtonTitle = "NeutralButtonTitle";
    private static final String NeutralButtonTitleResId = "NeutralButtonTitleResId";
    private static final String ViewResId = "ViewResId";
    private static final String ResultCallbackTargetTag = "ResultCallbackTargetTag";
    private static final String CreateViewCallbackTargetTag = "CreateViewCallbackTargetTag";
    private static final String ThemeId = "ThemeId";

    public AlertDialogFragment() {
        // An empty Bundle is attached at once so the setters work straight after construction.
        // Because the fragment manager keeps the arguments, the dialog can be rebuilt from them
        // after recreation.
        setArguments(new Bundle());
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        final int themeId = getThemeId();
        AlertDialog.Builder builder = themeId < 0 ?
                new AlertDialog.Builder(getActivity(), R.style.GeneralAlertDialog) :
                new AlertDialog.Builder(getActivity(), themeId);
        String title = getTitle();
        // Title uses TextUtils.isEmpty while message uses a null check, so an empty title string
        // falls back to the resource id but an empty message string does not.
        builder.setTitle(TextUtils.isEmpty(title) ? getStringFromResource(getTitleResId()) : title);
        String message = getMessage();
        builder.setMessage(message == null ? getStringFromResource(getMessageResId()) : message);
        String positiveButton = getPositiveButton();
        // The button label falls back to the resource id only when no string was set. An unset id
        // reads as 0, which getStringFromResource turns into an empty string rather than null.
        if (positiveButton == null) {
            positiveButton = getStringFromResource(getPositiveButtonResId());
        }
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, this);
        }
        String negativeButton = getNegativeButton();
        if (negativeButton == null) {
            negativeButton = getStringFromResource(getNegativeButtonResId());
        }
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, this);
        }
        String neutralButton = getNeutralButton();
        if (neutralButton == null) {
            neutralButton = getStringFromResource(getNeutralButtonResId());
        }
        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton, this);
        }
        int viewResId = this.getViewResId();
        // Zero means no custom layout. The listener is called after setView but before create, so
        // it can fill in or look up views in the inflated layout.
        if (viewResId != 0) {
            View view = getActivity().getLayoutInflater().inflate(viewResId, null, false);
            builder.setView(view);
            OnCreateViewListener callback = getCreateViewListener();
            if (callback != null) {
                callback.onCreateDialogView(this, view);
            }
        }

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming BACK and SEARCH, together with setCanceledOnTouchOutside(false) below,
                // leaves the buttons as the only way to close the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true; // イベント処理した場合のみtrue
                }
                return false;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;

    }

    @Override
    public void onResume() {
        super.onResume();
        // getFraction with base 1 returns the raw fraction, which is then scaled by the screen
        // width. If the fraction were 0.8 on a 1080-pixel-wide screen, the window would be 864
        // pixels wide, with height wrapping its content.
        float dialog_minWidth =  getResources().getFraction(R.dimen.general_dialog_min_width,1,1);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        getDialog().getWindow().setLayout((int) (dialog_minWidth * dm.widthPixels), WindowManager.LayoutParams.WRAP_CONTENT );
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        // The screen width changes on rotation, so the width is recalculated with the new display
        // metrics.
        super.onConfigurationChanged(newConfig);
        float dialog_minWidth =  getResources().getFraction(R.dimen.general_dialog_min_width,1,1);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        getDialog().getWindow().setLayout((int) (dialog_minWidth * dm.widthPixels),  WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // コールバック
        String targetTag = getResultCallbackTargetTag();
        // A fragment found by the result tag that implements the listener takes the result alone
        // and the activity is skipped. The value in which is DialogInterface.BUTTON_POSITIVE,
        // BUTTON_NEGATIVE or BUTTON_NEUTRAL.
        if (targetTag != null) {
            Fragment fragment = getParentFragmentManager().findFragmentByTag(targetTag);
            if (fragment instanceof OnAlertDialogResultListener) {
                ((OnAlertDialogResultListener)fragment).onAlertDialogResult(
                        AlertDialogFragment.this, which);
                return;
            }
        }

        FragmentActivity activity = getActivity();
        // Reached when no tag was set, no fragment had that tag, or the fragment does not
        // implement the listener.
        if (activity instanceof OnAlertDialogResultListener) {
            ((OnAlertDialogResultListener) activity).onAlertDialogResult(
                    AlertDialogFragment.this, which);
        }
    }

    private OnCreateViewListener getCreateViewListener() {
        Object targetObj = null;

        String targetTag = getCreateViewCallbackTargetTag();
        // An empty or null tag skips the lookup entirely.
        if (! TextUtils.isEmpty(targetTag)) {
            targetObj = getParentFragmentManager().findFragmentByTag(targetTag);
        }

        // The activity is used only when no fragment was found. A fragment that is found but does
        // not implement OnCreateViewListener gives null, with no fallback to the activity, unlike
        // the result routing in onClick.
        if (targetObj == null) {
            targetObj = getActivity();
        }

        if (targetObj instanceof OnCreateViewListener) {
            return (OnCreateViewListener) targetObj;
        }
        return null;
    }

    private String getStringFromResource(int resId) {
        // Id 0 means unset and maps to an empty string without a resource lookup.
        return resId == 0 ? "" : getString(resId);
    }

    public interface OnAlertDialogResultListener {
        void onAlertDialogResult(AlertDialogFragment dialog, int which);
    }

    public interface OnCreateViewListener {
        void onCreateDialogView(AlertDialogFragment dialog, View view);
    }
}
