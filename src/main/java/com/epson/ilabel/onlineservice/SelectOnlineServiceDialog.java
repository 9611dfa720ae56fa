/*
 * Shows a dialog of storage-service buttons and posts the user's choice as a fragment result. The
 * caller stores a Mode in the arguments before showing it, and onCreateDialog reads that mode to
 * hide the button that does not fit. A click maps the button id to a ServiceType.
 * notifySelectService then packs the type into a bundle posted under two request keys, and the
 * dialog dismisses itself.
 */
package com.epson.ilabel.onlineservice;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.epson.ilabel.R;

public class SelectOnlineServiceDialog extends DialogFragment {
    public enum Mode {
        PhotoSource,
        SaveDestination,
    }

    public enum ServiceType {
        Dropbox,
        GoogleDrive,
        Local,
        Gallery,
    }

    /**
     * Creates the arguments bundle up front so setMode can write into it before the dialog is
     * attached.
     */
    public SelectOnlineServiceDialog() {
        setArguments(new Bundle());
    }

    public void setMode(Mode mode) {
        Bundle bundle = getArguments();
        // Saved as the constant's name; getMode turns it back into the constant with valueOf.
        bundle.putString("Mode", mode.toString());
    }

    private Mode getMode() {
        Bundle bundle = getArguments();
        String modeString = bundle.getString("Mode");
        // With no mode stored it returns null, which leaves every button visible. A stored name
        // that matches no constant makes valueOf throw IllegalArgumentException.
        if (!TextUtils.isEmpty(modeString)) {
            return Mode.valueOf(modeString);
        } else {
            return null;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_select_online_service, null);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isCancelled = false;
                ServiceType type;
                int id = v.getId();
                switch (id) {
                    case R.id.button_gallary:
                        type = ServiceType.Gallery;
                        break;
                    case R.id.button_local:
                        type = ServiceType.Local;
                        break;
                    case R.id.button_dropbox:
                        type = ServiceType.Dropbox;
                        break;
                    case R.id.button_google_drive:
                        type = ServiceType.GoogleDrive;
                        break;
                    // Of the views given this listener, only the cancel button lands here.
                    default:
                        isCancelled = true;
                        type = null;
                }

                notifySelectService(type, isCancelled);
                // Dismisses after the result is posted, whichever button was pressed.
                dismiss();
            }
        };

        Button galleryButton = view.findViewById(R.id.button_gallary);
        Button localButton = view.findViewById(R.id.button_local);
        view.findViewById(R.id.button_dropbox).setOnClickListener(listener);
        view.findViewById(R.id.button_google_drive).setOnClickListener(listener);
        galleryButton.setOnClickListener(listener);
        localButton.setOnClickListener(listener);
        view.findViewById(R.id.button_cancel).setOnClickListener(listener);

        // Hide the services that don't fit the mode
        Mode mode = getMode();
        boolean enableGallery = true;
        boolean enableLocal = true;
        // PhotoSource hides the local-storage button and SaveDestination hides the gallery button;
        // the two network services always stay visible.
        if (mode == Mode.PhotoSource) {
            enableLocal = false;
        } else if (mode == Mode.SaveDestination) {
            enableGallery = false;
        }

        if (!enableGallery) {
            galleryButton.setVisibility(View.GONE);
        }

        if (!enableLocal) {
            localButton.setVisibility(View.GONE);
        }

        // Create dialog
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Taps outside the dialog do not close it, so one of the buttons must be pressed.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void notifySelectService(ServiceType type, boolean isCancelled) {
        // A null type, which only the cancel branch produces, returns before any result is posted.
        if (type == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("isCancelled", isCancelled);
        // The type travels as its ordinal, so receivers must index ServiceType.values(), and
        // reordering the enum changes what each number means; for example, Local is 2.
        bundle.putInt("type", type.ordinal());

        // The same bundle goes out under both keys, so a parent listening on either one receives
        // it whatever the mode.
        getParentFragmentManager().setFragmentResult("REQUEST_SAVE_DESTINATION", bundle);
        getParentFragmentManager().setFragmentResult("REQUEST_PHOTO_SOURCE", bundle);
    }
}
