/*
 * Shows a print progress dialog that the user cannot cancel; its title, message and indicator
 * style come from the arguments Bundle. onCreateDialog inflates the layout, binds its views and
 * applies the arguments, then wraps the view in a transparent, full-screen Dialog.
 */
package com.epson.ilabel;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class PrintDialog extends DialogFragment {

    private TextView tvMessage = null;
    private TextView tvTitle = null;
    private ProgressBar progressBarPrint = null;
    private ProgressBar progressRolling = null;

    LinearLayout layoutProgressBar = null;
    LinearLayout layoutRolling = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_print, null);

        // Views must be bound before getParameter writes to them.
        getViewMember(view);
        getParameter(savedInstanceState);

        Dialog dialog = new Dialog(getActivity(), R.style.TransparentDialogTheme);
        // A color of 0 is fully transparent, so only the inflated layout shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        // Together with setCanceledOnTouchOutside(false), this stops the user from dismissing the
        // dialog, so its owner must dismiss it.
        setCancelable(false);

        return dialog;
    }

    private void getViewMember(View view){

        tvMessage = (TextView)view.findViewById(R.id.tv_message);
        tvTitle = (TextView)view.findViewById(R.id.tv_title);
        progressBarPrint = (ProgressBar) view.findViewById(R.id.progressBar_print);
        progressRolling = (ProgressBar) view.findViewById(R.id.progress_rolling);
        layoutProgressBar = (LinearLayout)view.findViewById(R.id.layout_progressBar);
        layoutRolling = (LinearLayout)view.findViewById(R.id.layout_rolling);

    }

    private void getParameter(Bundle savedInstanceState)
    {
        // Without arguments, the layout stays as it was inflated.
        Bundle arg = getArguments();

        if (arg != null){
            String title = arg.getString("TITLE" );
            if(title != null){
                tvTitle.setText(title);
            }else{
                // A missing title hides the title view so that it takes no space.
                tvTitle.setVisibility( View.GONE);
            }

            String message = arg.getString( "MESSAGE" );
            if(message != null){
                tvMessage.setText(message);
            }

            // TYPE defaults to 0: 0 shows the progress-bar layout, 1 shows the rolling indicator,
            // and any other value leaves both layouts as they were inflated.
            int type = arg.getInt("TYPE", 0);
            if(type == 0){
                layoutProgressBar.setVisibility(View.VISIBLE);
                layoutRolling.setVisibility(View.GONE);
            }else if(type == 1){
                layoutProgressBar.setVisibility(View.GONE);
                layoutRolling.setVisibility(View.VISIBLE);
            }
        }
    }

}
