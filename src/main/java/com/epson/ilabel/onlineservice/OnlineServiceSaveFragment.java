/*
 * Lets the user pick a folder in an online service and upload a local file there under a name they
 * can edit. The fragment's arguments bundle holds the file path and the window's earlier
 * soft-input mode. The save button sends the file through the current directory item's
 * uploadContent and tags the request with a random code. When onCompleteUpload receives that same
 * code, it pops this fragment off the back stack and reports success or failure to the callback
 * target, if that target implements Callback. OnlineServiceFragmentBase supplies the listing and
 * authentication; this class narrows the listing to documents and folders.
 */
package com.epson.ilabel.onlineservice;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.epson.ilabel.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class OnlineServiceSaveFragment extends OnlineServiceFragmentBase
        implements OnlineServiceItem.UploadCallback {
    private View mFileNameInputView;
    private EditText mFileNameEdit;
    private Button mSaveButton;

    /**
     * Code of the upload most recently started from this screen; completions that carry any other
     * code are ignored.
     */
    private int mUploadRequestCode;

    /**
     * Writes into the existing arguments bundle, so the fragment must already have one when this
     * is called; nothing here creates it.
     */
    public void setTargetPath(String filePath) {
        Bundle args = getArguments();
        args.putString("TargetPath", filePath);
    }

    public String getTargetPath() {
        Bundle args = getArguments();
        return args.getString("TargetPath");
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Set Window softInputMode for FileNameEdit
        int mode = getActivity().getWindow().getAttributes().softInputMode;
        // Saves the current mode in the arguments so onDestroyView can restore it. Resize mode
        // keeps the name field above the keyboard while this screen is shown.
        getArguments().putInt("DefaultWindowSoftInputMode", mode);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Puts back the mode saved in onCreateView; getInt yields 0 if none was stored.
        int mode = getArguments().getInt("DefaultWindowSoftInputMode");
        getActivity().getWindow().setSoftInputMode(mode);
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs before super.onDestroyView, while the edit field still has a window token to close
        // the keyboard with.
        imm.hideSoftInputFromWindow(mFileNameEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mFileNameInputView = view.findViewById(R.id.layout_input_file_name);
        mFileNameEdit = view.findViewById(R.id.edit_file_name);
        mSaveButton = view.findViewById(R.id.button_save);

        // The views are looked up before the base class sets itself up, so they are already
        // assigned if it calls overridden methods such as updateAuthenticationsStates during that
        // call.
        super.onViewCreated(view, savedInstanceState);

        mFileNameInputView.setVisibility(View.VISIBLE);
        mFileNameEdit.setText(createFileName());
        mSaveButton.setOnClickListener((v) -> {
            showProgressView();
            File le2File = new File(getTargetPath());
            // Math.random() lies in [0, 1), so the code falls in 0 to Integer.MAX_VALUE - 1; for
            // example, 0.25 gives 536870911.
            mUploadRequestCode = (int) (Math.random() *  Integer.MAX_VALUE);
            OnlineServiceItem item = getCurrentDirectoryItem();
            if (item != null) {
                item.uploadContent(
                        getActivity(),
                        getTag(),
                        mUploadRequestCode,
                        le2File,
                        mFileNameEdit.getText().toString()
                );
            }

        });

        // Posted to run after the current message, so focus and the keyboard request come once the
        // view set up here is in place.
        mHandler.post(() -> {
            mFileNameEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mFileNameEdit, 0);
        });
    }

    /**
     * Builds fourteen digits (year down to seconds) in UTC and appends .le2. Locale.US keeps the
     * digits ASCII and UTC keeps the name independent of the device's zone. Two calls in the same
     * second give the same name.
     */
    private String createFileName() {
        Date currentDate = new Date();
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTimeForFileName = simpleDateFormat.format(currentDate);
        return utcTimeForFileName + ".le2";
    }

    @Override
    protected void updateAuthenticationsStates() {
        super.updateAuthenticationsStates();
        // The save button is usable only while the service client reports an authenticated
        // session.
        boolean enableSaveButton = getServiceClient().isAuthenticated();
        mSaveButton.setEnabled(enableSaveButton);
    }

    @Override
    protected void onFileItemClick(OnlineServiceItem item, int index) {
        // Tapping an existing file copies its name into the field, so the next save uses that
        // name.
        mFileNameEdit.setText(item.name());
    }

    @Override
    protected List<OnlineServiceItem> filterItems(List<OnlineServiceItem> originList) {
        // Keeps documents and directories in their original order and drops every other type; an
        // empty input gives an empty list.
        List<OnlineServiceItem> list = new ArrayList<>();
        for (OnlineServiceItem item : originList) {
            if (item.type() != OnlineServiceItem.Type.Document &&
                    item.type() != OnlineServiceItem.Type.Directory) {
                continue;
            }

            list.add(item);
        }

        return list;
    }

    @Override
    public void onCompleteUpload(
            OnlineServiceItem item,
            int requestCode,
            OnlineServiceItem.CommunicationResult result
    ) {
        // Other uploads can report through this same callback; only the code stored when the save
        // button was pressed counts.
        if (requestCode != mUploadRequestCode) {
            return;
        }

        // The fragment leaves the back stack before the target is told the result; any result
        // other than Success counts as failure.
        getParentFragmentManager().popBackStack();
        notifyCompleteUpload(result == OnlineServiceItem.CommunicationResult.Success);
    }

    public interface Callback {
        void onCompleteUpload(OnlineServiceSaveFragment instance, boolean isSuccess);
    }

    /**
     * If the target is missing or does not implement Callback, the outcome is not reported to
     * anyone.
     */
    private void notifyCompleteUpload(boolean isSuccess) {
        Fragment targetFragment = getCallbackTarget();
        if (targetFragment instanceof Callback) {
            ((Callback)targetFragment).onCompleteUpload(this, isSuccess);
        }
    }
}
