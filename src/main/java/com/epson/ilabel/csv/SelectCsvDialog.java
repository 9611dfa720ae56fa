/*
 * Shows a dialog asking the user to choose between CSV and contacts as the data source, with each
 * button enabled according to the boolean arguments "CSV" and "Contacts". A tap on either button
 * or on cancel posts a fragment result under "REQUEST_CSV_SOURCE" and then closes the dialog. The
 * result always holds "isCancelled", plus "type" holding the ServiceType ordinal when a source was
 * chosen.
 */
package com.epson.ilabel.csv;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.epson.ilabel.R;

public class SelectCsvDialog extends DialogFragment {

    /**
     * Callers decode the posted "type" by ordinal, so changing the order of these constants
     * changes what earlier values mean.
     */
    public enum ServiceType{
        Csv,
        Contacts
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_csv,null);

        // getArguments must be set before the dialog is created; a missing key reads as false,
        // which leaves that button disabled.
        boolean enableCsv = getArguments().getBoolean("CSV");
        boolean enableContacts = getArguments().getBoolean("Contacts");

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isCancelled = false;
                ServiceType serviceType = null;

                switch (v.getId()){
                    case R.id.button_csv:
                        serviceType = ServiceType.Csv;
                        break;
                    case R.id.button_contacts:
                        serviceType = ServiceType.Contacts;
                        break;
                    // Only the cancel view reaches this branch, so a cancel posts isCancelled true
                    // with no type.
                    default:
                        isCancelled = true;
                        break;
                }
                notifySelectService(serviceType, isCancelled);
                dismiss();
            }
        };

        Button csvButton = dialogView.findViewById(R.id.button_csv);
        Button contactsButton = dialogView.findViewById(R.id.button_contacts);
        csvButton.setOnClickListener(onClickListener);
        contactsButton.setOnClickListener(onClickListener);

        csvButton.setEnabled(enableCsv);
        contactsButton.setEnabled(enableContacts);
        // Disabled buttons are dimmed to 30% opacity so they look unavailable as well as ignoring
        // taps.
        if( !enableCsv){
            csvButton.setAlpha(0.3f);
        }
        if( !enableContacts){
            contactsButton.setAlpha(0.3f);
        }

        View cancel = dialogView.findViewById(R.id.button_csv_cancel);
        cancel.setOnClickListener(onClickListener);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        // The dialog closes through its buttons, which post a result, and not through a touch
        // outside it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void notifySelectService(ServiceType type, boolean isCancelled){
        // With a null type, the result is posted without "type", so the parent still learns of the
        // cancellation.
        Bundle android_api_parameter = new Bundle();
        android_api_parameter.putBoolean("isCancelled", isCancelled);
        if( type != null) android_api_parameter.putInt("type", type.ordinal());
        getParentFragmentManager().setFragmentResult("REQUEST_CSV_SOURCE", android_api_parameter);
    }
}
