package com.epson.ilabel.onlineservice;

import androidx.fragment.app.Fragment;

import com.epson.ilabel.R;
import com.epson.ilabel.common.AlertDialogFragment;
import com.epson.ilabel.common.PauseHandler;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment used to select and retrieve documents from online services.
 * By using this class in conjunction with the OnlineServiceClient class,
 * the file browsing process for online services can be implemented.
 * The callback target fragment must implement the Callback interface
 * defined in this class.
 * Use setAllowedFileTypes() to register file types
 * to be browsed.
 */
public class OnlineServiceBrowseFragment extends OnlineServiceFragmentBase {
    private int mRetrieveRequestCode = -1;
    private PauseHandler mPauseHandler = new PauseHandler();

    /**
     * Enumerated values representing file types to be handled.
     */
    public enum FileType {
        Image,
        Document,
        Csv,
    }

    /**
     * Registers file types to be browsed.
     * @param filetypes File types to be browsed
     */
    public void setAllowedFileTypes(Set<FileType> filetypes) {
        getArguments().putSerializable("AllowedFileTypes", (Serializable) filetypes);
    }

    private Set<FileType> getAllowedFileTypes() {
        Set<FileType> set = (Set<FileType>) getArguments().getSerializable("AllowedFileTypes");
        // With no registered types, everything is allowed and filterItems returns the list
        // unchanged.
        if (set == null) {
            set = EnumSet.allOf(FileType.class);
        }
        return set;
    }

    @Override
    protected List<OnlineServiceItem> filterItems(List<OnlineServiceItem> items) {
        Set<FileType> allowed = getAllowedFileTypes();
        boolean allowDocument = allowed.contains(FileType.Document);
        boolean allowImage = allowed.contains(FileType.Image);
        boolean allowCsv = allowed.contains(FileType.Csv);
        if (allowDocument && allowImage && allowCsv) {
            // no filter mode
            return items;
        }

        ArrayList<OnlineServiceItem> filteredItems = new ArrayList<OnlineServiceItem>();
        for (OnlineServiceItem item : items) {
            if (item.type() == OnlineServiceItem.Type.Document) {
                if (allowDocument) {
                    filteredItems.add(item);
                }
            } else if (item.type() == OnlineServiceItem.Type.Image) {
                if (allowImage) {
                    filteredItems.add(item);
                }
            } else if (item.type() == OnlineServiceItem.Type.Csv) {
                if (allowCsv) {
                    filteredItems.add(item);
                }
            } else {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Callback delivery in notifyCompleteRetrieveFile goes through mPauseHandler, which
        // follows the fragment's pause and resume.
        mPauseHandler.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPauseHandler.resume();
    }

    @Override
    protected void onFileItemClick(OnlineServiceItem item, int index) {
        showProgressView();
        mRetrieveRequestCode = (int) (Math.random() * Integer.MIN_VALUE);
        item.retrieveContent(getActivity(), getTag(), mRetrieveRequestCode, getActivity().getCacheDir());
    }

    @Override
    public void onCompleteRetrieve(OnlineServiceItem item, int requestCode, OnlineServiceItem.CommunicationResult result,  File file, List<OnlineServiceItem> items) {
        super.onCompleteRetrieve(item, requestCode, result, file, items);
        // Completions for other request codes are ignored. So are completions arriving while the
        // fragment is detached from its activity.
        if ((requestCode == mRetrieveRequestCode) && (getActivity() != null)) {
            hideProgressView();
            mRetrieveRequestCode = -1;
            if (result == OnlineServiceItem.CommunicationResult.Success) {
                // This stays null when the item is none of the three handled types.
                FileType type = null;
                if (item.type() == OnlineServiceItem.Type.Document) {
                    type = FileType.Document;
                } else if (item.type() == OnlineServiceItem.Type.Image) {
                    type = FileType.Image;
                } else if (item.type() == OnlineServiceItem.Type.Csv) {
                    type = FileType.Csv;
                }
                notifyCompleteRetrieveFile(type, file);
            } else {
                // On an authentication error, the stored credentials are cleared and the UI state
                // refreshed before the alert is shown.
                if (result == OnlineServiceItem.CommunicationResult.AuthenticationError) {
                    getServiceClient().resetAuthenticationInfo();
                    updateAuthenticationsStates();
                }

                // Only OfflineError gets its own message; every other failure shows the generic
                // download failure.
                int msgId = (result == OnlineServiceItem.CommunicationResult.OfflineError) ? R.string.Offline_Alert : R.string.Failed_to_download;
                AlertDialogFragment alert = new AlertDialogFragment();
                alert.setMessage(msgId);
                alert.setPositiveButton(R.string.OK);
                alert.show(getParentFragmentManager(), "");
            }
        }
    }

    /**
     * Interface which must be implemented by the callback target of OnlineServiceBrowseFragment.
     */
    public interface Callback {
        /**
         * Informs you that the file is ready.
         * @param fragment Objects used to retrieve files
         * @param fileType Type of file retrieved
         * @param file Files retrieved
         */
        void onCompleteRetrieveFile(OnlineServiceBrowseFragment fragment, FileType fileType, File file);
    }

    private void notifyCompleteRetrieveFile(final FileType fileType, final File file) {
        final Fragment callbackTarget = getCallbackTarget();
        // If the target does not implement Callback, the retrieved file is not reported to anyone.
        if (callbackTarget instanceof Callback) {
            final OnlineServiceBrowseFragment onlineFragment = this;
            mPauseHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((Callback) callbackTarget).onCompleteRetrieveFile(onlineFragment, fileType, file);
                }
            });
        }
    }
}
