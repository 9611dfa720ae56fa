/*
 * Shows a title-less dialog with delete, replace and cancel buttons. The choice is published as a
 * fragment result, the Action ordinal stored under the key action, to four request keys at once so
 * whichever editor is listening receives it.
 */
package com.epson.ilabel.common;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.epson.ilabel.R;

public class EditActionDialogFragment extends DialogFragment {

    public enum Action {
        Delete,
        Replace,
        Cancel
    }

    private Button mButtonDelete;
    private Button mButtonReplace;
    private Button mButtonCancel;

    /**
     * ダイアログ作成(外側タッチでは閉じないようにする)
     */
    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        // ダイアログ View＋イベントリスナー設定
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_delete_or_change, null, false);

        // The button references are kept in fields so the shared listener can tell which one was
        // clicked by identity.
        mButtonDelete = (Button)view.findViewById(R.id.button_delete);
        mButtonReplace = (Button)view.findViewById(R.id.button_replace);
        mButtonCancel = (Button)view.findViewById(R.id.button_cancel);


        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditActionDialogFragment.Action action = null;
                if (view == mButtonDelete) {
                    action = Action.Delete;
                } else if (view == mButtonReplace) {
                    action = Action.Replace;
                } else if (view == mButtonCancel) {
                    action = Action.Cancel;
                }
                Bundle bundle = new Bundle();
                // The ordinal is sent, so receivers must map it back through Action.values(), and
                // reordering the enum constants changes the numbers they see.
                bundle.putInt("action", action.ordinal());
                getParentFragmentManager().setFragmentResult("REQUEST_EDIT_QR_CODE", bundle);
                getParentFragmentManager().setFragmentResult("REQUEST_EDIT_DATA_MATRIX", bundle);
                getParentFragmentManager().setFragmentResult("REQUEST_EDIT_LINEAR_BARCODE", bundle);
                getParentFragmentManager().setFragmentResult("REQUEST_EDIT_IMAGE", bundle);


                dismiss();
            }
        };
        mButtonDelete.setOnClickListener(listener);
        mButtonReplace.setOnClickListener(listener);
        mButtonCancel.setOnClickListener(listener);


        // ダイアログ作る（ボタンなし）
        Dialog dialog = new Dialog(getActivity());
        // Must come before setContentView, because window features cannot be requested once
        // content has been set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);


        // A Cancel result is posted to all four keys as soon as the dialog is built, before any
        // button is pressed. A later button press posts its own result to the same keys.
        Action action = Action.Cancel;
        Bundle bundle = new Bundle();
        bundle.putInt("action", action.ordinal());
        getParentFragmentManager().setFragmentResult("REQUEST_EDIT_QR_CODE", bundle);
        getParentFragmentManager().setFragmentResult("REQUEST_EDIT_DATA_MATRIX", bundle);
        getParentFragmentManager().setFragmentResult("REQUEST_EDIT_LINEAR_BARCODE", bundle);
        getParentFragmentManager().setFragmentResult("REQUEST_EDIT_IMAGE", bundle);


        return dialog;
    }

}
