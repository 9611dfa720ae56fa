/*
 * Lets the user choose which contact fields (address, name, company, phone, mail) to take from the
 * contacts passed in through the fragment arguments, then hands the result to the callback target
 * and pops back to the "ContacsBackStack" entry. onCreateView reads the contact list back from the
 * arguments and picks one of two modes: a single contact gets an expandable list of its own data,
 * and any other count gets five on/off radio groups. If READ_CONTACTS is granted, it wires the
 * controls and sets their first state. The Done button builds a ContactsSetting, collects the
 * matching contact data, and returns it either as converted ContactInfo items or, when opened from
 * the QR code screen, as a vCard string. Callers must call setContacts, and setSourceIdentifier if
 * needed, before the view is created.
 */
package com.epson.ilabel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.epson.ilabel.contacts.ContactsInfo;
import com.epson.ilabel.contacts.ContactsOperation;
import com.epson.ilabel.contacts.ContactsSetting;
import com.epson.ilabel.contacts.ContactsSettingOneListAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*
 * ContactsSettingFragmentクラス
 *  連絡先の共有機能の取り込みの設定画面
 */
public class ContactsSettingFragment extends FragmentBase implements FragmentBackListener {
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 0x10; // Permissionリクエストの識別番号

    private RadioGroup onoffBtnAddress;  // 住所ボタンon/off
    private RadioGroup onoffBtnName;    // 名前ボタンon/off
    private RadioGroup onoffBtnCompany; // 会社名ボタンon/off
    private RadioGroup onoffBtnPhone;    // 電話ボタンon/off
    private RadioGroup onoffBtnMail;     // メールボタンon/off

    private ExpandableListView listView;// リストビュー
    /**
     * Group titles for the one-contact list, filled by setGroupText; entry i belongs to the
     * GROUP_* id in mRowId[i].
     */
    private String[] mGroups;
    /**
     * GROUP_* id for each entry of mGroups; a contact with only a phone and a mail gives mGroups
     * {Phone, Email} and mRowId {3, 4}.
     */
    private Integer[] mRowId;
    private String[][] mChildren;
    /**
     * Decided in onCreateView before the view is built, and read by getViewMember,
     * setCallBackSettingButton, dispData and btnCompleteOnClick, so it must not change after that
     * point.
     */
    private boolean isExpandable;    // 枠付：連絡先が1人の場合
    private Button mDoneButton;

    /**
     * Row ids handed to the list adapter through mRowId; the values follow the order in which
     * setGroupText adds groups.
     */
    private static final int GROUP_ADDRESS = 0;
    private static final int GROUP_NAME = 1;
    private static final int GROUP_COMPANY = 2;
    private static final int GROUP_PHONE = 3;
    private static final int GROUP_MAIL = 4;

    /**
     * Passed to every ContactsSetting built here; it becomes QRCode when the source identifier is
     * "QRCodeFragment".
     */
    ContactsSetting.ContactsType mContactsType = ContactsSetting.ContactsType.Contacts;

    private LinearLayout listLinearLayout;// リストビューのレイアウト
    private ContactsSettingOneListAdapter adapter;
    /**
     * Selection state for one-contact mode, shared with the adapter through setCsElv and read
     * again by oneListOffClick and btnCompleteOnClick.
     */
    private ContactsSetting csElv;
    /**
     * Contacts read from the arguments by getContacts; null when setContacts was never called.
     */
    private List<ContactsInfo.Contacts> dataList ;
    /**
     * Starts as "" so the equals checks against "QRCodeFragment" work when no identifier was set.
     */
    private String fromFragment = "";
    /**
     * Only takes effect if called before onCreateView, where the identifier picks the mode and the
     * QR preselection.
     */
    public void setSourceIdentifier(String SourceIdentifier) {
        this.fromFragment = SourceIdentifier;
    }
    public String getSourceIdentifier() {
        return fromFragment;
    }

    /**
     * Argument key under which setContacts stores the list and getContacts reads it back.
     */
    protected static final String ContentResourceDataListKey = "ContentResourceDataListKey";

    private void removeClickListener()
    {
        if(mDoneButton != null)
            mDoneButton.setOnClickListener(null);
    }

    /**
     * フラグメント初期化処理
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                //QRCodeFragmentからきた場合はQRコード用の設定へ
        if(getSourceIdentifier().equals("QRCodeFragment")) {
            mContactsType = ContactsSetting.ContactsType.QRCode;
        }
        // getArguments() must hold a Bundle here, since both this and the putInt below use it
        // without a check.
        getContacts();
        if(dataList != null) {
            if(dataList.size() == 1){
                isExpandable = true;
                // Exactly one contact switches the layout id in the arguments to the one-item
                // layout before super.onCreateView is called.
                getArguments().putInt("ContentResourceIdKey", R.layout.fragment_contacts_setting_oneitem);
            } else {
                isExpandable = false;
            }
        } else {
            isExpandable = false;
        }

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // isExpandable is already set, so only the views of the chosen layout are looked up.
        getViewMember(v);
        Button btnLeft = (Button)v.findViewById(R.id.button_left);
        btnLeft.setText("<" + getString(R.string.PersonList));
        // The left header button stays hidden; going back is handled by onBackPressed instead.
        btnLeft.setVisibility(View.GONE);
        mDoneButton = (Button)v.findViewById(R.id.button_right);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            /**
             * ボタンクリック処理
             * @param v
             */
            @Override
            public void onClick(View v) {
                onClickHeaderRightButton(mDoneButton);

            }
        });
        mDoneButton.setText(R.string.Done);
        mDoneButton.setVisibility(View.VISIBLE);

        // Without the contacts permission no listener is set and no initial state is shown.
        showThisFragment();
        return v;
    }

    /**
     * 連絡先の権限があれば設定画面を表示する
     */
    private void showThisFragment() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            fragmentDisplay();
        }
    }

    private void fragmentDisplay() {
        // Listeners go in first so that the check() calls in dispData fire them and the Done
        // button's enabled state matches the loaded setting.
        setCallBackSettingButton();   // 各ボタン押下時の処理セット
        dispData();
    }

    /**
     * バックキーが押されたときの処理
     * @return true
     */
    @Override
    public boolean onBackPressed() {
        // Pops this screen, then reports the cancel to the contacts list fragment.
        FragmentManager fm = getParentFragmentManager();
        fm.popBackStack();
        onClickHeaderLeftButton(null);

        return true;    // バックキーのデフォルト処理を行わない
    }

    /**
     * 各ボタン押下時のイベントを登録する。
     */
    private void setCallBackSettingButton() {
        // The one-item layout has no radio groups, so these fields are null in that mode.
        if (isExpandable) {
            return;
        }
        onoffBtnAddress.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each listener recomputes the Done state from all five groups, not just the one
                // that changed.
                clickProc(checkedId == R.id.button_contacts_address_On);
            }
        });
        onoffBtnName.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                clickProc(checkedId == R.id.button_contacts_name_On);
            }
        });
        onoffBtnCompany.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                clickProc(checkedId == R.id.button_contacts_company_On);
            }
        });
        onoffBtnPhone.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                clickProc(checkedId == R.id.button_contacts_phone_On);
            }
        });
        onoffBtnMail.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                clickProc(checkedId == R.id.button_contacts_mail_On);
            }
        });
    }

    /**
     * ボタンクリック時の処理
     */
    private void clickProc(boolean isOn) {
        // 全部offならば完了ボタン無効
        isAnyButtonChecked();
        // Done is enabled when at least one group is on; with all five set to Off it is disabled.
        boolean enabled = isAnyButtonChecked();
        mDoneButton.setEnabled(enabled);
    }
    /**
     * Stops at the first group found on.
     */
    private boolean isAnyButtonChecked() {
        return isChecked(onoffBtnAddress, R.id.button_contacts_address_On)
                || isChecked(onoffBtnName, R.id.button_contacts_name_On)
                || isChecked(onoffBtnCompany, R.id.button_contacts_company_On)
                || isChecked(onoffBtnPhone, R.id.button_contacts_phone_On)
                || isChecked(onoffBtnMail, R.id.button_contacts_mail_On);
    }

    /**
     * リストクリック時の追加処理
     */
    public void oneListClickProc(int groupPosition, boolean isOn) {
        // Entry point for list item toggles in one-contact mode.
        if (isOn){
            oneListOnClick(groupPosition, isOn);
        } else {
            oneListOffClick(groupPosition, isOn);
        }
    }

    /**
     * リストクリック時(ON)の追加処理
     */
    public void oneListOnClick(int groupPosition, Object isOn) {
        // Turning a group on shows its children, redraws the list and enables Done, since at least
        // one field is now selected.
        listView.expandGroup(groupPosition); // 子項目を表示
        listLinearLayout.postInvalidate();
        mDoneButton.setEnabled(true);
    }

    /**
     * リストクリック時(OFF)の追加処理
     */
    public void oneListOffClick(int groupPosition, Object isOn) {
        // Turning a group off hides its children; Done is disabled only when csElv has no field
        // selected at this point.
        listView.collapseGroup(groupPosition); // 子項目を非表示
        listLinearLayout.postInvalidate();
        // 全部offならば完了ボタン無効
        if (!(csElv.isSelectAddress() || csElv.isSelectName() || csElv.isSelectCompany()
                || csElv.isSelectPhone() || csElv.isSelectMail()))
            mDoneButton.setEnabled(false);
    }

    @Override
    protected void onClickHeaderLeftButton(Button btn) {
        // 連絡先の設定をCancelする（設定をしない）
        notifyCancelContactsSetting();
    }

    @Override
    protected void onClickHeaderRightButton(Button btn) {
        // Runs the base class handling first, then builds and returns the result.
        super.onClickHeaderRightButton(btn);
        // 設定完了
        btnCompleteOnClick();
    }
    /**
     * アクティビティ表示処理
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 設定項目初期表示
     */
    private void dispData() {
        // In one-contact mode the list is built instead of setting the radio groups.
        if (isExpandable) {
            // リストビューの項目表示
            initExpandableListView();
            return;
        }
        // 住所などの項目をチェック
        ContactsSetting cs = new ContactsSetting(mContactsType);
        onoffBtnAddress.check(cs.isSelectAddress()
                ? R.id.button_contacts_address_On : R.id.button_contacts_address_Off);
        onoffBtnName.check(cs.isSelectName()
                ? R.id.button_contacts_name_On : R.id.button_contacts_name_Off);
        onoffBtnCompany.check(cs.isSelectCompany()
                ? R.id.button_contacts_company_On : R.id.button_contacts_company_Off);
        onoffBtnPhone.check(cs.isSelectPhone()
                ? R.id.button_contacts_phone_On : R.id.button_contacts_phone_Off);
        onoffBtnMail.check(cs.isSelectMail()
                ? R.id.button_contacts_mail_On : R.id.button_contacts_mail_Off);
    }

    /**
     * idチェック。
     * 与えられたvalueとotherが同じかどうかを調べます。
     *
     * @param value
     * @param other
     * @return trueのとき、IDが等しい。falseのとき、IDが異なる。
     */
    private boolean idCheck(String value, String other) {
        if(other == null){
            return false;
        }

        if(value == null){
            return false;
        }

        if(value.equals(other)){
            return true;
        }

        return false;
    }

    /**
     * コンポーネントの参照取得処理.
     * @param v
     */
    private void getViewMember(View v) {
        // Only the views of the active mode are looked up; the other mode's fields stay null.
        if (isExpandable) {
            // リストビューの項目設定
            listView = (ExpandableListView) v.findViewById(R.id.expandableListView);
            listLinearLayout = (LinearLayout)v.findViewById(R.id.listLinearLayout);
            return;
        }
        onoffBtnAddress = (RadioGroup) v.findViewById(R.id.onoffbtn_contacts_address);
        onoffBtnName    = (RadioGroup) v.findViewById(R.id.onoffbtn_contacts_name);
        onoffBtnCompany = (RadioGroup) v.findViewById(R.id.onoffbtn_contacts_company);
        onoffBtnPhone   = (RadioGroup) v.findViewById(R.id.onoffbtn_contacts_phone);
        onoffBtnMail    = (RadioGroup) v.findViewById(R.id.onoffbtn_contacts_mail);
    }

    /** 1人分の連絡先をリストビューに表示し、
     *  選択状態を初期化します
     */
    private void initExpandableListView() {
        listView.setGroupIndicator(null);
        //全部取得に設定
        ContactsSetting setting = new ContactsSetting(true, true, true, true, true, false, false);

        //設定に合わせて連絡先を取得する
        List<ContactsInfo> listData = new ContactsOperation(getActivity().getBaseContext(),true).getContactsInfo(setting, dataList);
        //スクロールのグループ分けテキスト設定
        setGroupText(getActivity(), listData.get(0));
        adapter = new ContactsSettingOneListAdapter(getActivity(), listData.get(0), this ,mRowId, mGroups, mChildren);
        listView.setAdapter(adapter);

        //設定の保存用変数
        csElv = new ContactsSetting( mContactsType );
        adapter.setCsElv(csElv);

        //QRCodeからきた場合は一つだけ選択状態にして、それ以外は非選択
        if(getSourceIdentifier().equals("QRCodeFragment")){
            csElv.setSelectPhone(true);
            ArrayList<ContactsInfo.Phone> pl = listData.get(0).getPhoneList();
            if (pl != null && pl.size() != 0)
                pl.get(0).setSelected(true);
            else
                csElv.setSelectPhone(false);
        }

        //名前のグループが無ければ名前を非選択にする
        boolean nameFlg = false;
        // Looks for the name group title; a contact without a name has no such group, so name
        // selection is turned off below.
        for(String group : mGroups) {
            if (getActivity().getString(R.string.Display_Name).equals(group)) {
                nameFlg = true;
                break;
            }

        }
        if (!nameFlg) {
            csElv.setSelectName(false);
        }
        // When nothing is left selected, Done starts disabled.
        if (!(csElv.isSelectAddress() || csElv.isSelectName() || csElv.isSelectCompany()
                || csElv.isSelectPhone() || csElv.isSelectMail()))
            mDoneButton.setEnabled(false);
    }


    /** 連絡先のデータからファイルの作成に使用する文字列を多言語で作成します
     * @param context
     * @param ciTmp
     */
    private void setGroupText(Context context, ContactsInfo ciTmp) {
        // Adds a group for each non-empty field in the fixed order address, name, company, phone,
        // mail, and the id list keeps pace with it.
        ArrayList<String> groupArrayList = new ArrayList<String>();
        ArrayList<Integer> rowIdArrayList = new ArrayList<Integer>();

        if (ciTmp.getAddressList().size() != 0 ) {
            groupArrayList.add(context.getString(R.string.Display_Address));
            rowIdArrayList.add(GROUP_ADDRESS);
        }
        ContactsInfo.Name name = ciTmp.getName();
        if (name != null && name.size() != 0) {
            groupArrayList.add(context.getString(R.string.Display_Name));
            rowIdArrayList.add(GROUP_NAME);
        }
        if (ciTmp.getCompanyList().size() != 0) {
            groupArrayList.add(context.getString(R.string.Display_Company));
            rowIdArrayList.add(GROUP_COMPANY);
        }
        if (ciTmp.getPhoneList().size() != 0) {
            groupArrayList.add(context.getString(R.string.Phone));
            rowIdArrayList.add(GROUP_PHONE);
        }
        if (ciTmp.getMailAddressList().size() != 0) {
            groupArrayList.add(context.getString(R.string.Email));
            rowIdArrayList.add(GROUP_MAIL);
        }
        mGroups = groupArrayList.toArray(new String[groupArrayList.size()]);
        mRowId = rowIdArrayList.toArray(new Integer[rowIdArrayList.size()]);
    }

    /**
     * 「設定完了」ボタン押下時のイベント処理。
     */
    private void btnCompleteOnClick() {
        // One-contact mode uses the list's own selection and the adapter's contact; the other mode
        // builds a setting from the radio groups and loads the contacts again to match it.
        ContactsSetting cs;
        List<ContactsInfo> listData;
        if(isExpandable) {
            cs = csElv;
            listData = new ArrayList<ContactsInfo>();
            listData.add(adapter.getCi());
        } else {
            // 連絡先の設定を保存する
            cs = saveSetting();
            //設定に合わせて連絡先を取得する
            listData = new ContactsOperation(getActivity().getBaseContext()).getContactsInfo(cs, dataList);
        }
        // QRコード用
        if(getSourceIdentifier().equals("QRCodeFragment")){
            //vCardを返す
            notifySelectContactInfoVCode(makeVcardString(cs, listData));
        }else{
            // ContactsInfoに変換
            List<ContactsFragment.ContactInfo> data = ContactsFragment.convertContactInfo(cs, listData);
            // 呼び出し元へ設定内容を出力する
            notifySelectContactInfo(data);
            ContactsOperation.makeContactsString(cs, listData);
        }
        // Runs in both branches once the result has been sent.
        backFromFragment();
    }

    /**
     * Builds a setting from the current radio states, one flag per group that is On.
     */
    private ContactsSetting saveSetting() {
        ContactsSetting cs = new ContactsSetting( mContactsType);
        cs.setSelectAddress(isChecked(onoffBtnAddress, R.id.button_contacts_address_On));
        cs.setSelectName(isChecked(onoffBtnName, R.id.button_contacts_name_On));
        cs.setSelectCompany(isChecked(onoffBtnCompany, R.id.button_contacts_company_On));
        cs.setSelectPhone(isChecked(onoffBtnPhone, R.id.button_contacts_phone_On));
        cs.setSelectMail(isChecked(onoffBtnMail, R.id.button_contacts_mail_On));
        return cs;
    }

    /**
     * QR-code用にvCard形式にする
     * @param listData
     * @return
     */
    private String makeVcardString(ContactsSetting cs, List<ContactsInfo> listData) {
        // Joins one vCard text per contact in list order; an empty list gives an empty string.
        String vcard = "";

        for(int i=0; i<listData.size() ; i++) {
            vcard = vcard + new ContactsOperation(getActivity().getBaseContext()).makeVcardText( cs , listData.get(i));
        }
        return vcard;
    }
    /** デフォルトのタグ付きフラグメントに戻る */
    private void backFromFragment() {
        // Pops every entry down to and including the one named "ContacsBackStack".
        FragmentManager fm = getParentFragmentManager();
        // ContacsBackStack 名前をもつタグまで画面をもどる
        fm.popBackStack("ContacsBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * 連絡先共有機能で使用するリストデータを設定する
     */
    public void setContacts(List<ContactsInfo.Contacts> _dataList) {
        // Also stored in the arguments so that getContacts can read the list back in onCreateView;
        // the list must be Serializable or the cast throws.
        dataList = _dataList;
        getArguments().putSerializable(ContentResourceDataListKey, (Serializable) dataList);
    }

    /**
     * 連絡先共有機能で使用するリストデータを取得する
     */
    @SuppressWarnings("unchecked")
    public void getContacts() {
        // Gives null when setContacts was never called, which onCreateView treats as the
        // many-contacts mode.
        dataList = (ArrayList<ContactsInfo.Contacts>) getArguments().getSerializable(ContentResourceDataListKey);
    }
    /**
     * 表示されている連絡先の情報を出力します。
     * コールバック先がContactsFragment.SelectContactInfoListenerを実装していれば、
     * 情報を出力します。
     * @param selectedContacts 選択されている連絡先の情報
     */
    private void notifySelectContactInfo(List<ContactsFragment.ContactInfo> selectedContacts) {
        // Nothing is sent if the callback target does not implement the listener.
        Fragment listener = getCallbackTarget();
        if (listener instanceof ContactsFragment.SelectContactInfoListener) {
            ((ContactsFragment.SelectContactInfoListener)listener).onSelectContactInfo(selectedContacts);
        }
    }
    /**
     * 表示されている連絡先の情報をQRコード用に出力します。
     * コールバック先がContactsFragment.SelectVCardInfoListenerを実装していれば、
     * 情報を出力します。
     * @param vCardInfo 選択されている連絡先の情報
     */
    private void notifySelectContactInfoVCode(String vCardInfo) {
        // Same check as notifySelectContactInfo, but for the vCard listener used by the QR code
        // path.
        Fragment listener = getCallbackTarget();
        if (listener instanceof ContactsFragment.SelectVCardInfoListener) {
            ((ContactsFragment.SelectVCardInfoListener)listener).onSelectVCardInfo(vCardInfo);
        }
    }
    /**
     * 連絡先設定のキャンセルを通知します。
     * ContactsFragmentがContactsSettingFragment.CancelContactsSettingListenerを実装していれば、
     * 情報を出力します。
     */
    private void notifyCancelContactsSetting() {
        // The cancel goes to the fragment tagged with the ContactsFragment class name, not to the
        // callback target.
        FragmentManager fm = getParentFragmentManager();
        if (fm == null) {
            return;
        }
        Fragment fragment =
                fm.findFragmentByTag(ContactsFragment.class.getName());
        if (fragment != null
                && fragment instanceof CancelContactsSettingListener) {
            ((CancelContactsSettingListener)fragment).onCancelContactsSetting();
        }
    }
    /** 連絡先設定のキャンセルリスナ */
    public interface CancelContactsSettingListener {
        /** キャンセルを通知します。 */
        void onCancelContactsSetting();
    }

    /**
     * 指定した{@link RadioGroup}の状態が渡されたリソースIDと一致するかどうかを取得します。
     * @param aRadioGroup 調べる{@link RadioGroup}
     * @param aBtnId 選択状態であるべきボタンのリソースID
     * @return ボタンの状態が一致する場合はtrue
     */
    private Boolean isChecked(RadioGroup aRadioGroup, int aBtnId) {
        // getCheckedRadioButtonId gives -1 when nothing is checked, so a group with no choice
        // counts as off.
        return aRadioGroup.getCheckedRadioButtonId() == aBtnId;
    }

}
