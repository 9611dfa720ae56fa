/*
 * Builds a non-cancelable alert that shows the new-features message with a single OK button,
 * centered in a transparent window with strong dimming behind it.
 */
package com.epson.ilabel

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.epson.ilabel.common.Utils

/**
 * 新機能紹介通知DialogFragment
 */
class NewFeaturesDialogFragment  : DialogFragment() {
    /**
     * Must be set before the dialog is created, because onCreateDialog reads it only once; with a
     * null listener, OK still dismisses the dialog.
     */
    private var s_positiveListener: DialogInterface.OnClickListener? = null

    fun setPositiveListener(listener: DialogInterface.OnClickListener) {
        s_positiveListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Blocks dismissal by Back or by outside taps, so OK is the only way to close it.
        isCancelable = false

        val builder = AlertDialog.Builder(activity as Context, android.R.style.Theme_NoTitleBar)

        builder.setMessage(Utils.getNewFeaturesMessage(activity as Context))
        builder.setPositiveButton(R.string.OK, s_positiveListener)
        val dialog = builder.create()

        // ダイアログを中央に表示し、背景を透明にして暗くする
        val dialogWindow = dialog.window
        if (dialogWindow != null) {
            dialogWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            dialogWindow.setGravity(Gravity.CENTER)
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent)
            // 0.85 darkens the content behind the dialog almost to black.
            dialogWindow.setDimAmount(0.85f)
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        return dialog
    }
}
