/*
 * Shows the device's contacts in a searchable, checkable list and hands the chosen contacts back
 * to a callback fragment, either at once through SelectContactInfoListener or through a
 * ContactsSettingFragment opened on top. The list, query text and search flag are kept in a static
 * map keyed by the source identifier argument, so they outlive a single fragment instance unless
 * RetainsData is false. The fragment runs in two modes chosen by that identifier. With
 * "QRCodeFragment", a tap checks at most one contact and checking opens the settings screen.
 * Otherwise up to SELECT_CONTACT_MAX contacts can be checked before Done or Edit is used.
 */
package com.epson.ilabel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.epson.ilabel.common.AlertDialogFragment;
import com.epson.ilabel.contacts.ContactsInfo;
import com.epson.ilabel.contacts.ContactsNameAdapter;
import com.epson.ilabel.contacts.ContactsOperation;
import com.epson.ilabel.contacts.ContactsSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives back presses through FragmentBackListener, and cancellation of the settings screen it
 * opens through CancelContactsSettingListener.
 */
public class ContactsFragment extends FragmentBase implements FragmentBackListener, ContactsSettingFragment.CancelContactsSettingListener {

    /**
     * Plain result record passed to SelectContactInfoListener; a field stays null when the
     * ContactsSetting used for conversion leaves it out, and photo stays null when the contact has
     * none.
     */
    public static class ContactInfo {
        String name   = null;
        String zipcode = null;
        String address = null;
        String company = null;
        String phone = null;
        String email = null;
        String url = null;
        Bitmap photo = null;
    }

    /**
     * Arguments key; when true the right header button reads Edit and opens the settings screen
     * instead of returning the selection directly.
     */
    private static final String CanEditKey = "CanEditKey";

    // Alert tag
    private static final String  Alert_SelectAddressContentsError   = "Alert_SelectAddressContentsError";

    /**
     * Upper bound on checked contacts in multi-select mode, enforced both by the select-all button
     * and by ListInChanged.
     */
    private static final int SELECT_CONTACT_MAX = 20;
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 16;

    private Button mButtonClear;
    private EditText mEditSearchText;
    private Button btnSelect;
    private Button mDoneButton;
    /**
     * True while the select button offers "select up to 20", false while it offers release;
     * btnSelectOnClick and changeTextSelectBtn keep it in step with the button label.
     */
    private boolean isAllSelect = true;
    /**
     * Set when the settings fragment is added and cleared 500 ms later, so a second request inside
     * that window builds a fragment but does not commit it.
     */
    private boolean mSuppressesFragmentTransaction;

    /**
     * Bound to the main looper so the delayed runnables below run on the UI thread and may touch
     * views and fragment state.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Per-source state kept outside the fragment so a recreated fragment with the same source
     * identifier finds its list, query and search flag again.
     */
    private static class DataHolder {
        List<ContactsInfo.Contacts> contactList;
        boolean isSearchMode;
        String queryText;
    }

    ContactsNameAdapter adapter = null;
    ListView mListView = null;
    public Activity mActivity = null;

    /**
     * Static and shared by every instance; entries live until clearContactsList empties the map.
     */
    private static Map<String, DataHolder> DataHolders = new HashMap<>();

    /**
     * Index of the contact whose settings screen was last opened in QR mode, or -1 for none; used
     * to skip reopening for the same contact.
     */
    private int mSelectedPos = -1;
    /**
     * Filled by the getCheckedContacts methods: -2 when no checked contact was found, otherwise
     * the index of the last checked contact.
     */
    private int mNowSelectPos = -1;

    /**
     * Writes into the arguments bundle, so the fragment must already have arguments set before any
     * of these setters or getters is called.
     */
    public void setSourceIdentifier(final String value) {
        getArguments().putString("SourceIdentifier", value);
    }

    public String getSourceIdentifier() {
        return getArguments().getString("SourceIdentifier");
    }

    public void setCanEdit(final boolean value) {
        getArguments().putBoolean(CanEditKey, value);
    }

    private boolean canEdit() {
        // Defaults to false, so without the argument the fragment returns the selection directly
        // on Done.
        return getArguments().getBoolean(CanEditKey, false);
    }

    public void setRetainsData(final boolean value) {
        getArguments().putBoolean("RetainsData", value);
    }

    private boolean retainsData() {
        // Defaults to false, which makes onCreateView discard the cached query and list for this
        // source.
        return getArguments().getBoolean("RetainsData");
    }

    /**
     * Creates the holder on first use for a source; a null identifier is a valid HashMap key, so
     * it simply shares one entry.
     */
    private DataHolder getDataHolder() {
        DataHolder dataHolder = DataHolders.get(getSourceIdentifier());
        if (dataHolder == null) {
            dataHolder = new DataHolder();
            DataHolders.put(getSourceIdentifier(), dataHolder);
        }

        return dataHolder;
    }

    private String getQueryText() {
        return getDataHolder().queryText;
    }

    private void setQueryText(final String queryText) {
        getDataHolder().queryText = queryText;
    }

    private List<ContactsInfo.Contacts> getContactList() {
        return getDataHolder().contactList;
    }

    private void setContactList(final List<ContactsInfo.Contacts> contactList) {
        getDataHolder().contactList = contactList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mActivity = getActivity();

        // Only the query and list are reset here; the search flag survives and is restored below.
        if (!retainsData()) {
            DataHolder dataHolder = getDataHolder();
            dataHolder.queryText = null;
            dataHolder.contactList = null;
        }

        setHeaderLeftButtonType(HeaderButtonType.Custom);
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);

        getActivity().getContentResolver();
        getParameter();

        btnSelect = rootView.findViewById(R.id.btn_select);
        btnSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnSelectOnClick();
            }
        });

        mButtonClear = rootView.findViewById(R.id.button_clear);
        mEditSearchText = rootView.findViewById(R.id.edit_search_text);

        // Restores the stored query into the field, which is empty when data was not retained.
        String queryText = getQueryText();
        mEditSearchText.setText(queryText);

        // During onCreateView getView() is still null, so setSearchMode here changes visibility
        // and keyboard but does not reload the list.
        boolean isSearchMode = isSearchMode();
        if (isSearchMode) {
            setSearchMode(true);
            mButtonClear.setEnabled(true);
        }

        // Search.
        getHeaderLeftButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The left header button toggles the search field instead of acting as a back
                // button.
                final boolean isSearchMode = isSearchMode();
                setSearchMode(!isSearchMode);
            }
        });

        mEditSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs the search only for the keyboard's search action; returning true marks the
                // action handled so the keyboard does not process it further.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String queryText = mEditSearchText.getText().toString();
                    updateContactList(queryText);

                    // Runs after updateContactList, whose ListData call set the clear button from
                    // the checked count, so this overrides that state based on the query text.
                    mButtonClear.setEnabled(!TextUtils.isEmpty(queryText));

                    // Hide Soft Keyboard.
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    IBinder token = mEditSearchText.getWindowToken();
                    inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);

                    return true;
                }
                return false;
            }
        });

        mButtonClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaving search mode empties the field and reloads the list; since setText(null)
                // leaves an empty string, the reload passes "" and not null.
                setSearchMode(false);
                mButtonClear.setEnabled(false);
            }
        });

        mListView = rootView.findViewById(R.id.listView_contacts);
        mDoneButton = rootView.findViewById(R.id.button_right);
        // Stays disabled until ListData or a check change finds a checked contact.
        mDoneButton.setText(canEdit() ? R.string.Edit : R.string.Done);
        mDoneButton.setVisibility(View.VISIBLE);
        mDoneButton.setEnabled(false);

        // Requires a non-null source identifier. In QR mode the bottom bar with the select button
        // and the right header button are hidden, and the callback target is asked 500 ms later to
        // drop focus from its edit text.
        if (getSourceIdentifier().equals("QRCodeFragment")) {
            //Cancel the focus for edit text button.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyNotFocusableEditTextQRCode();
                }
            }, 500);

            LinearLayout bottomBarLayout = rootView.findViewById(R.id.ll_bottom_bar);
            bottomBarLayout.setVisibility(View.GONE);
            getHeaderRightButton().setVisibility(View.GONE);
        }

        // Loads the list only when READ_CONTACTS is granted; otherwise the search toggle is
        // disabled and no list is built.
        showThisFragment();

        return rootView;
    }

    private boolean isSearchMode() {
        DataHolder dataHolder = getDataHolder();
        return dataHolder.isSearchMode;
    }

    /**
     * Stores the flag, shows or hides the field and keyboard, then reloads the list with whatever
     * text the field holds once the view exists.
     */
    private void setSearchMode(final boolean isSearchMode) {
        DataHolder dataHolder = getDataHolder();
        dataHolder.isSearchMode = isSearchMode;

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (isSearchMode) {
            mEditSearchText.setVisibility(View.VISIBLE);
            mEditSearchText.requestFocus();
            inputMethodManager.showSoftInput(mEditSearchText, 0);
        } else {
            mEditSearchText.setVisibility(View.GONE);
            mEditSearchText.setText(null);
            IBinder token = mEditSearchText.getWindowToken();
            inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Skipped while the view is still being created, because updateContactList needs the
        // buttons and list view in place.
        if (getView() != null) {
            String queryText = mEditSearchText.getText().toString();
            updateContactList(queryText);
        }
    }

    private void getParameter() {
    }

    @Override
    public boolean onBackPressed() {
        // FragmentBackListener
        notifyCancelContactInfoVCode();

        return false;
    }

    /**
     * Permission is checked on every resume, since it can change while the fragment is in the
     * background.
     */
    public void onResume() {
        super.onResume();

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder token = mListView.getWindowToken();
        // Hides any keyboard left open, using the list view's window token.
        inputMethodManager.hideSoftInputFromWindow(token, 0);

        boolean isContactsAvailable =  ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        getHeaderLeftButton().setEnabled(isContactsAvailable);

        if (!isContactsAvailable) {
            // Clearing the cached list makes updateContactList() call updateContactList(null),
            // which queries ContactsOperation again and rebuilds the adapter.
            setContactList(null);
            updateContactList();
        }
    }

    public final int getColor2(int id) {
        // Resolves the color with a null theme; mActivity is set in onCreateView, so this must not
        // run before that.
        return mActivity.getResources().getColor(id, null);
    }

    // Select button
    private void btnSelectOnClick() {
        List<ContactsInfo.Contacts> contactList = getContactList();
        int i, selectCount = 0;

        if (isAllSelect){
            // When the "select the up to 20" button is pushed...
            for (i=0; i <contactList.size(); i++){
                if (contactList.get(i).isChecked()){
                    selectCount++;
                }
            }

            for (i=0; i <contactList.size(); i++){

                // Checked before each row, so a list that already holds 20 checked contacts
                // changes nothing.
                if (selectCount >= SELECT_CONTACT_MAX) break;

                ContactsInfo.Contacts item = contactList.get(i);

                if (item.isChecked() == false ){
                    item.setChecked(true);
                    selectCount++;
                }
            }
            isAllSelect = false;
            btnSelect.setText(R.string.Release);
            mDoneButton.setEnabled(true);
            mButtonClear.setEnabled(true);
        } else {
            // When the "unselect" is pushed...
            for (i=0; i <contactList.size(); i++){

                ContactsInfo.Contacts item = contactList.get(i);

                item.setChecked(false);
            }
            isAllSelect = true;
            btnSelect.setText(R.string.Select20);
            mDoneButton.setEnabled(false);
            mButtonClear.setEnabled(false);
        }

        // Refreshes the existing adapter's rows instead of building a new one, so scroll position
        // is kept.
        adapter.notifyDataSetChanged();
    }

    private void showThisFragment() {
        Button adrbook = getHeaderLeftButton();

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            updateContactList();
            adrbook.setEnabled(true);
        } else {
            adrbook.setEnabled(false);
        }
    }

    // Updates the contact list with the given search text
    private void updateContactList(String queryText) {
        // A null query loads the full list; any other value, including "", goes through the
        // filtered query.
        if (queryText == null) {
            setContactList(new ContactsOperation(getActivity().getBaseContext()).getContactsList());
        } else {
            setContactList(new ContactsOperation(getActivity().getBaseContext()).getContactsList(queryText));
        }

        // The query is saved in the holder so a retained fragment can restore it in the search
        // field.
        setQueryText(queryText);

        // Assumes ContactsOperation returns a non-null list; the select button is enabled only
        // when there is at least one contact.
        if (getContactList().size() > 0) {
            btnSelect.setEnabled(true);
        }else{
            btnSelect.setEnabled(false);
        }
        ListData();
    }

    // Updates the contact list
    private void updateContactList() {

        // Reuses the cached list, for example when data was retained, and only queries contacts
        // when none is cached.
        if (getContactList() == null) {
            updateContactList(null);
        } else {
            ListData();
        }
    }

    @Override
    protected void onClickHeaderLeftButton(Button button) {
        // Back command
        notifyCancelContactInfoVCode();

        super.onClickHeaderLeftButton(button);
    }

    @Override
    protected void onClickHeaderRightButton(Button button) {

        super.onClickHeaderRightButton(button);

        // With editing allowed the button opens the settings screen; otherwise it acts as Done and
        // returns the selection without one.
        if (canEdit()) {
            onClickHeaderSettingFragment();
        } else {
            // Done
            SelectContactInfoListener callbackTarget = getCallbackTarget(SelectContactInfoListener.class);

            // Without a SelectContactInfoListener target nothing is returned and the fragment
            // stays on screen.
            if (callbackTarget != null) {
                // Default
                final ContactsSetting setting = new ContactsSetting(true, true, true, true, true, false, true);

                ContactsOperation contactOperation = new ContactsOperation(getActivity().getBaseContext(), true);
                List<ContactsInfo> contactInfoList = contactOperation.getContactsInfo(setting, getCheckedContacts());

                // Select the first entry of each kind of information
                for (ContactsInfo currentContactInfo : contactInfoList) {
                    selectFirstItem(currentContactInfo.getAddressList());
                    selectFirstItem(currentContactInfo.getCompanyList());
                    selectFirstItem(currentContactInfo.getPhoneList());
                    selectFirstItem(currentContactInfo.getMailAddressList());
                    selectFirstItem(currentContactInfo.getWebSizeList());
                }

                List<ContactInfo> convertedContactInfoList = convertContactInfo(setting, contactInfoList);

                callbackTarget.onSelectContactInfo(convertedContactInfoList);
                // Leaves this screen only after the callback has received the converted list.
                getParentFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Tolerates a null list and leaves an empty one untouched.
     */
    private <T extends ContactsInfo.SelectItem> void selectFirstItem(List<T> list) {

        if (list == null)
            return;

        if (list.size() > 0) {
            list.get(0).setSelected(true);
        }
    }

    protected void onClickHeaderSettingFragment() {

        // Uses the QR variant because it also records the last checked index, which
        // showContactsSettingFragment needs to detect a repeated selection.
        List<ContactsInfo.Contacts> contactsList =  getCheckedContacts_qrCode();

        showContactsSettingFragment(contactsList);
    }

    private List<ContactsInfo.Contacts> getCheckedContacts (){
        List<ContactsInfo.Contacts> checkedContacts = new ArrayList<>();
        List<ContactsInfo.Contacts> contactList = getContactList();

        // This variant never records an index, so mNowSelectPos is always -2 afterwards.
        mNowSelectPos = -2;

        for (int i = 0; i < contactList.size(); i++) {
            ContactsInfo.Contacts item = contactList.get(i);

            if (item.isChecked()) {

                checkedContacts.add(item);
            }
        }

        return checkedContacts;
    }

    /**
     * Returns the checked contacts in list order and leaves mNowSelectPos at the last checked
     * index, or -2 when none is checked.
     */
    private List<ContactsInfo.Contacts> getCheckedContacts_qrCode (){
        List<ContactsInfo.Contacts> checkedContacts = new ArrayList<>();
        List<ContactsInfo.Contacts> contactList = getContactList();

        mNowSelectPos = -2;

        for (int i = 0; i < contactList.size(); i++) {
            ContactsInfo.Contacts item = contactList.get(i);

            if (item.isChecked()) {

                mNowSelectPos = i;
                checkedContacts.add(item);
            }
        }

        return checkedContacts;
    }

    /**
     * Does nothing while a settings fragment is already present under its class-name tag, the same
     * tag used when adding it below.
     */
    private void showContactsSettingFragment(List<ContactsInfo.Contacts> contacts) {

        String fragmentTag = ContactsSettingFragment.class.getName();
        Fragment fragment = getParentFragmentManager().findFragmentByTag(fragmentTag);

        if (fragment != null) {
            return;
        }

        if (getSourceIdentifier().equals("QRCodeFragment")) {

            // if select the same contact, return.
            if (mNowSelectPos == mSelectedPos) {
                return;
            }
        }

        // The -2 sentinel is stored as -1 so mSelectedPos uses the same "none" value as elsewhere.
        if (mNowSelectPos == -2) {
            mSelectedPos = -1;
        } else {
            mSelectedPos = mNowSelectPos;
        }

        fragment = new ContactsSettingFragment();

        ((ContactsSettingFragment) fragment).setContentResourceId(R.layout.fragment_contacts_setting);

        ((ContactsSettingFragment) fragment).setTitle(getString(R.string.Select_Address_Contents));
        ((ContactsSettingFragment) fragment).setHeaderLeftButtonType(HeaderButtonType.Cancel);
        ((ContactsSettingFragment) fragment).setHeaderRightButtonType(HeaderButtonType.Done);
        ((ContactsSettingFragment) fragment).setContacts(contacts);
        ((ContactsSettingFragment) fragment).setSourceIdentifier(getSourceIdentifier());
        ((ContactsSettingFragment) fragment).setCallbackTargetTag(getCallbackTargetTag());

        // If the fragment transaction is suppressed, do not perform the fragment transaction
        if (mSuppressesFragmentTransaction) {
            return;
        }

        mSuppressesFragmentTransaction = true;

        FragmentManager fragmentManager = getParentFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The fragment is added over this one, not replacing it, and pushed on the back stack so
        // back removes it and returns to this list.
        fragmentTransaction.add(R.id.view_root_container, fragment, fragment.getClass().getName());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        // Clears the guard 500 ms after the commit, which is the window in which repeated requests
        // are ignored.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSuppressesFragmentTransaction = false;
            }
        }, 500);
    }

    //Set the data for the ListView.
    private void ListData() {

        adapter = new ContactsNameAdapter(getActivity(), this);

        adapter.setSourceIdentifier(getSourceIdentifier());

        List<ContactsInfo.Contacts> contactList = getContactList();
        adapter.setContentList(contactList);

        if (mListView != null) {

            mListView.setAdapter(adapter);
        }

        int numChecked = 0;
        for (int i = 0; i < contactList.size(); i++) {
            if (contactList.get(i).isChecked()) {
                numChecked++;
            }
        }

        if (numChecked == 0) {
            mDoneButton.setEnabled(false);
            mButtonClear.setEnabled(false);
        } else {
            mDoneButton.setEnabled(true);
            mButtonClear.setEnabled(true);
        }
    }

    /**
     * Changes the state of the control on the list item display screen
     * according to whether the check box is checked.
     */
    public void ListInChanged(ContactsInfo.Contacts itemOrCheckBox, CompoundButton btnCheckBox, boolean isChecked) {

        List<ContactsInfo.Contacts> contactList = getContactList();

        if (getSourceIdentifier().equals("QRCodeFragment")) {

            if (isChecked) {
                onClickHeaderSettingFragment();
            } else {
                // if any contact is still checked, return
                for (int i = 0; i < contactList.size(); i++) {
                    if (contactList.get(i).isChecked()) {
                        return;
                    }
                }
                mSelectedPos = -1;
            }

            return;
        }

        // Multi-select mode applies the change first, then counts all checked rows to enforce the
        // limit.
        itemOrCheckBox.setChecked(isChecked);

        int selectCount = 0;
        int i;
        for(i=0; i <contactList.size(); i++){
            if (contactList.get(i).isChecked()){
                selectCount++;
            }
        }

        // Only a new check can exceed the cap. Example: with 20 checked, checking a 21st gives 21,
        // so an alert is shown and both the check box and the item are unchecked again.
        if (selectCount > SELECT_CONTACT_MAX && isChecked == true) {
            // Notify the number selected exceeded
            AlertDialogFragment alertFragment = new AlertDialogFragment();
            alertFragment.setMessage(getString(R.string.Select_Address_Contents_Error));
            alertFragment.setPositiveButton(android.R.string.ok);
            alertFragment.show(getParentFragmentManager(), Alert_SelectAddressContentsError);
            btnCheckBox.setChecked(false);
            itemOrCheckBox.setChecked(false);
            return;
        }

        // Buttons and select label are updated only when the change was kept.
        changeNextButtonState();
        changeTextSelectBtn();
    }

    /**
     * When the selection status of the check box in list is changed,
     * Enable/disable the button at the bottom depending on whether there is
     * any item selected.
     */
    private void changeNextButtonState() {
        List<ContactsInfo.Contacts> contactList = getContactList();

        boolean isEnable = false;
        for (int i = 0; i <contactList.size(); i++){
            if (contactList.get(i).isChecked()){
                isEnable = true;
                break;
            }
        }
        mDoneButton.setEnabled(isEnable);
        mButtonClear.setEnabled(isEnable);
    }

    /**
     * When the selection status of the check box in list is changed,
     * Change the text in the select button.
     */
    private void changeTextSelectBtn(){
        int i;
        List<ContactsInfo.Contacts> contactList = getContactList();

        int numChecked = 0;
        for(i=0; i < contactList.size(); i++){
            if (contactList.get(i).isChecked()){
                numChecked ++;
            }
        }
        if (numChecked == contactList.size()){
            btnSelect.setText(R.string.Release);
            isAllSelect = false;
        } else {
            if (numChecked == 0) {
                btnSelect.setText(R.string.Select20);
                isAllSelect = true;
            }
        }
    }

    /**
     * Toggles the selection of the tapped list item when opened from the QR code screen.
     */
    public void ListInClick(int position) {

        if (getSourceIdentifier().equals("QRCodeFragment")) {
            controlSelectedState(position);
        } else {
            return;
        }

        changeNextButtonState();
    }

    /**
     * Toggles a single selection. Example: with contact 2 checked, tapping 2 leaves none checked,
     * while tapping 5 leaves only 5 checked. If several were checked, the last one counts as the
     * current selection.
     */
    private void controlSelectedState(int position) {
        List<ContactsInfo.Contacts> contactList = getContactList();
        int checkedPosition = -1;

        for (int i = 0; i < contactList.size(); i++) {
            ContactsInfo.Contacts item = contactList.get(i);

            if (item.isChecked()) {
                checkedPosition = i;
            }

            item.setChecked(false);
        }

        if (checkedPosition != position) {
            ContactsInfo.Contacts item = contactList.get(position);
            item.setChecked(true);
        }
    }

    /**
     * Copies only the fields the setting enables, with zip code travelling with address. The photo
     * is copied whenever the contact has one, regardless of the setting.
     */
    protected static List<ContactInfo> convertContactInfo(final ContactsSetting setting, final List<ContactsInfo> contactsInfoList) {
        List<ContactInfo> convertedContactInfoList = new ArrayList<>();

        for (ContactsInfo currentContactInfo : contactsInfoList) {
            ContactInfo convertedContactInfo = new ContactInfo();

            if (setting.isSelectAddress()) {
                convertedContactInfo.address = currentContactInfo.getDisplayAddress();
                convertedContactInfo.zipcode = currentContactInfo.getDisplayPostCode();
            }

            if (setting.isSelectCompany()) {
                convertedContactInfo.company = currentContactInfo.getDisplayCompany();
            }

            if (setting.isSelectPhone()) {
                convertedContactInfo.phone = currentContactInfo.getDisplayPhone();
            }

            if (setting.isSelectName()) {
                convertedContactInfo.name = currentContactInfo.getDisplayName();
            }

            if (setting.isSelectMail()) {
                convertedContactInfo.email = currentContactInfo.getDisplayMail();
            }

            if (setting.isSelectUrl()) {
                convertedContactInfo.url = currentContactInfo.getDisplayUrl();
            }

            if (currentContactInfo.getPhoto() != null) {
                convertedContactInfo.photo = currentContactInfo.getPhoto().getPhoto();
            }

            convertedContactInfoList.add(convertedContactInfo);
        }

        return convertedContactInfoList;
    }

    @Override
    public void onCancelContactsSetting() {
        // Only QR mode reacts: every contact is unchecked and mSelectedPos reset, so choosing the
        // same contact again opens the settings screen.
        if (getSourceIdentifier().equals("QRCodeFragment")) {
            List<ContactsInfo.Contacts> contactList = getContactList();

            // canceled, so not select.
            for (int i = 0; i < contactList.size(); i++) {
                ContactsInfo.Contacts item = contactList.get(i);
                if (item.isChecked()) {
                    item.setChecked(false);
                }
            }
            mSelectedPos = -1;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Drops cached state for every source; the next getDataHolder call starts a fresh holder.
     */
    public static void clearContactsList(){
        DataHolders.clear();
    }

    /**
     * Looked up through getCallbackTarget when Done returns the selection without a settings
     * screen.
     */
    public interface SelectContactInfoListener {
        void onSelectContactInfo(final List<ContactInfo> contactInfoList);
    }

    public interface SelectVCardInfoListener {
        void onSelectVCardInfo(final String VCode);
    }

    /**
     * Notified when the user backs out of this screen.
     */
    public interface CancelVCardInfoListener {
        void onCancelVCardInfo();
    }

    /**
     * Notified in QR mode shortly after the view is created.
     */
    public interface notFocusableQRCodeListener {
        // Cancel the focus for edit text button.
        void notFocusableEditTextQRCode();
    }

    /**
     * Does nothing when the callback target does not implement the interface.
     */
    private void notifyCancelContactInfoVCode() {
        Fragment fragment = getCallbackTarget();
        if (fragment instanceof CancelVCardInfoListener) {
            CancelVCardInfoListener listener = (CancelVCardInfoListener) fragment;
            listener.onCancelVCardInfo();
        }
    }

    /**
     * Posted 500 ms after view creation in QR mode; skipped when the target does not implement the
     * interface.
     */
    private void notifyNotFocusableEditTextQRCode() {
        Fragment fragment = getCallbackTarget();
        if (fragment instanceof notFocusableQRCodeListener) {
            notFocusableQRCodeListener listener = (notFocusableQRCodeListener) fragment;
            listener.notFocusableEditTextQRCode();
        }
    }
}
