package com.epson.ilabel;

import androidx.fragment.app.DialogFragment;

import com.epson.ilabel.utility.OnClickStopper;

/**
 * Dialogs that extend this one release the shared click lock when their view goes away.
 */
public class BaseDialogFragment extends DialogFragment {
    @Override
    public void onDestroyView () {
        super.onDestroyView();
        //release the click lock when the dialog view is destroyed
        OnClickStopper.unlock();
    }
}
