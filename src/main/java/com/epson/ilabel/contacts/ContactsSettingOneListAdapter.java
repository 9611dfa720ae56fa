/*
 * Drives an expandable list in which each group is one contact field (address, name, company,
 * phone or mail) and each child is one candidate value from a ContactsInfo. Every group row
 * carries an on/off RadioGroup whose state is read from and written to a ContactsSetting (csElv),
 * and each change is reported to the ContactsSettingFragment via oneListClickProc. Within a group,
 * the child radio buttons act as a single choice: picking one clears the others in the same list.
 * rowId maps each group position to one of the GROUP_* constants, so getTargetList, the on/off
 * state and the child count all go through that mapping. setCsElv must be called before the first
 * group row is drawn.
 */
package com.epson.ilabel.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.epson.ilabel.ContactsSettingFragment;
import com.epson.ilabel.R;
import com.epson.ilabel.contacts.ContactsInfo.SelectItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsSettingOneListAdapter extends BaseExpandableListAdapter {

    /**
     * Source of every child list; getTargetList reads its lists directly, so selection changes
     * made here land on this object.
     */
    private ContactsInfo ci;  // 連絡先情報
    private static Context mContext;

    LayoutInflater layoutInflater = null;
    protected ArrayList<ContactsInfo> contentList;

    // モデルの情報
    private String[] groups;
    /**
     * Stored but not read anywhere in this class; child rows come from ci instead.
     */
    private String[][] children;
    /**
     * Indexed by group position, each entry is one of the GROUP_* constants below; groups and
     * rowId are expected to line up position by position.
     */
    private Integer[] rowId;
    private final static int GROUP_ADDRESS = 0;    // 住所
    private final static int GROUP_NAME = 1;       // 名前
    private final static int GROUP_COMPANY = 2;    // 会社
    private final static int GROUP_PHONE = 3;      // 電話
    private final static int GROUP_MAIL = 4;       // Emailアドレス

    /**
     * Maps contact type labels to string resource ids; Translate falls back to the raw label for
     * keys not in this map.
     */
    HashMap<String, Integer> mLocalTypeNum = null;
    Context context;

    // ラジオボタンに紐づく座標の情報
    static HashMap<RadioGroup, Integer> viewInteger;

    /**
     * Uses the static mContext, so it reflects the context of the most recently constructed
     * adapter.
     */
    public static final int getColor2(int id) {
        return mContext.getResources().getColor(id, null);   // 第２引数の theme は未指定
    }

    ContactsSettingFragment mContactsSettingFragment;

    ContactsSetting csElv;

    // コンストラクター
    public ContactsSettingOneListAdapter(Context context,ContactsInfo ci ,ContactsSettingFragment mContactsSettingFragment,
                                         Integer[] rowId,String[] groups,String[][] children )
    {
        this.context = context;
        mContext = context;
        this.mContactsSettingFragment = mContactsSettingFragment;
        layoutInflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.ci = ci;

        this.rowId = rowId;
        this.groups = groups;
        this.children = children;

        mLocalTypeNum = new HashMap<String, Integer>();

        // 翻訳文字の初期化
        mLocalTypeNum.put("HOME", R.string.Home);
        mLocalTypeNum.put("CELL", R.string.Mobile);
        mLocalTypeNum.put("WORK", R.string.Work);
        mLocalTypeNum.put("HOME FAX",  R.string.HomeFAX);
        mLocalTypeNum.put("WORK FAX",  R.string.WorkFAX);
        mLocalTypeNum.put("FAX",  R.string.ContactsFAX);
        mLocalTypeNum.put("PAGER", R.string.ContactsPager);
        mLocalTypeNum.put("VOICE", R.string.ContactsVoice);
        mLocalTypeNum.put("CAR", R.string.ContactsCar);
        mLocalTypeNum.put("PREF", R.string.ContactsPref);
        mLocalTypeNum.put("ISDN", R.string.ContactsISDN);
        mLocalTypeNum.put("TLX", R.string.ContactsTLX);
        mLocalTypeNum.put("MSG", R.string.ContactsMsg);
        mLocalTypeNum.put("MAIN", R.string.Main);
        mLocalTypeNum.put("OTHER", R.string.Other);

        // ラジオボタンと座標の紐づけのマップの初期化
        initViewMap();
    }

    /**
     * 連絡先情報の取得
     */
    public ContactsInfo getCi() {
        return this.ci;
    }

    public void setContentList(ArrayList<ContactsInfo>  contentList){
        this.contentList = contentList;
        return;
    }

    // 以下ここから BaseExpandableListAdapter 制御
    //　指定した座標の子の値を返す
    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // 名前の場合は、選択項目はない。
        int listId = rowId[groupPosition];
        // Name groups have no selectable values, and getChildrenCount returns 0 for them, so this
        // null is not normally reached from getChildView.
        if( listId == GROUP_NAME){
            return null;
        }
        // 以降は選択項目のリストから該当する選択項目を返す
        return getTargetList(groupPosition).get(childPosition);
    }

    /**
     * Builds "<translated type> :<value>", leaving out either part when it is null or empty; for
     * example, type "CELL" with value "090 1234" gives the Mobile string, then " :", then
     * "090-1234".
     */
    public String getLocalText(ContactsInfo.SelectItem sItem, int groupPosition,int childPosition)
    {
        String retText = "";

        String item = sItem.getLocalTypeText();

        // null 又は 空文字の場合は値は返さない。
        if((item != null) && (!item.isEmpty())){
            // 翻訳文字を表示する
            retText += Translate(item) + " :";
        }
        // group が色々なので、アイテム名の取得については、番地で分岐
        item = sItem.getLocalItemText();


        // null 又は 空文字の場合は値は返さない。
        if((item != null)&& (!item.isEmpty() )){
            // For phone groups the number is normalised and also written back into ci's phone list
            // at childPosition, so drawing a row changes the stored number; "090 1234  5678"
            // becomes "090-1234--5678" and then "090-1234-5678".
            if( rowId[groupPosition] == GROUP_PHONE){
                ArrayList<ContactsInfo.Phone> pList = ci.getPhoneList();
                // 空白をハイフンに変換
                item = item.replace(" ","-");
                item = item.replace("--","-");
                pList.get(childPosition).setNumber(item);
            }
            retText += item;
        }
        return retText;
    }

    // 翻訳文字の取得
    private String Translate(String s){
        // A label missing from the map makes get return null, and unboxing it into an int throws
        // NullPointerException, which is caught here so the label is shown untranslated; "CELL"
        // yields the Mobile string, while an unmapped label such as "ASSISTANT" is returned as is.
        int resId = -1 ;
        try{
            resId = mLocalTypeNum.get(s);
        }catch(NullPointerException ne)
        {
            resId = -1;
        }
        if( resId > 0)
        {
            return context.getString( resId );
        }
        else
            return s;
    }

    //-------------------------------------------------------------------------------------------
    // 各子リストの値を
    // グループ座標が、名前(GROUP_NAME)の時は、LINEに表示する項目はない
    //-------------------------------------------------------------------------------------------
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        // CHILD 情報（選択項目を取得します。）
        SelectItem sItem  = (SelectItem)getChild(groupPosition, childPosition);

        // LINE レイアウトの取得
        if( convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.fragment_contacts_setting_item_row, null);
        }

        // A recycled view that lacks text_child is discarded and a fresh row is inflated instead.
        TextView text = (TextView)convertView.findViewById( R.id.text_child);
        if( text == null)
        {
            convertView = layoutInflater.inflate(R.layout.fragment_contacts_setting_item_row, null);
            text = (TextView)convertView.findViewById(R.id.text_child);
        }

        // 名前、アドレスの情報で内容を変更
        String retText = "";
        retText = getLocalText(sItem ,groupPosition ,childPosition);

        text.setText(retText);

        RadioButton rbAddress = (RadioButton) convertView.findViewById(R.id.radio_child);

        // The button state is set from the model on every bind, because recycled rows keep the
        // state of whatever item they showed before.
        rbAddress.setChecked(sItem.isSelected());

        rbAddress.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v){

                int gPosition = groupPosition;
                int cPosition = childPosition;

                RadioButton radioButton = (RadioButton) v;
                ArrayList<? extends SelectItem> sList = getTargetList(gPosition);

                // Acts only when this item was not already the selection; clicking the current
                // choice again changes nothing.
                if (radioButton.isChecked() == true && !sList.get(cPosition).isSelected()) {
                    //全ての選択項目の選択を解除
                    for(int i=0;i< sList.size() ;i++){
                        SelectItem pi = (sList.get(i));
                        pi.setSelected(false);
                    }
                    // 1 つのみ許可する　ラジオボタン
                    // 当項目のみ選択
                    (sList.get(cPosition)).setSelected(true);
                    // Redraws the list so the other rows in the group pick up their cleared state.
                    notifyDataSetChanged(); //表示更新
                }
            }
        });
        return convertView;
    }


    // 親リスト（グループ）が持っている子リストの数
    @Override
    public int getChildrenCount(int groupPosition) {

        int listId = rowId[groupPosition];

        // 名前のときは選択項目はない
        if( listId == GROUP_NAME)
            return 0;

        return getTargetList(groupPosition).size();
    }

    // 親リスト（グループ）の情報
    @Override
    public Object getGroup(int groupPosition) {
        // Positions past the end of groups yield null, which getGroupView treats as "show the
        // empty row".
        if(groups.length > groupPosition){
            return groups[groupPosition];
        }
        return null;
    }

    // 各子リストのID
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions; together with hasStableIds this assumes positions do not shift while
        // the list is shown.
        return childPosition;
    }

    // 親リストの数
    @Override
    public int getGroupCount() {
        return groups.length;
    }

    // 各親リストのID
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    // 親リスト描画
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        // 親リスト用のレイアウトxml
        View dummy = layoutInflater.inflate(R.layout.fragment_contacts_setting_group, null);

        if( dummy == null)
        {
            dummy = layoutInflater.inflate(R.layout.fragment_contacts_setting_group, null);
        }

        TextView tv = (TextView)dummy.findViewById(R.id.tv_group);
        if( tv == null)
        {
            dummy = layoutInflater.inflate(R.layout.fragment_contacts_setting_group, null);
            tv = (TextView)dummy.findViewById(R.id.text_child);
        }

        Object g = getGroup(groupPosition);
        if(g == null){
            return dummy;
        }
        String gOne = g.toString();

        tv.setText(gOne);

        final RadioGroup rg = (RadioGroup) dummy.findViewById(R.id.onoffbtn_group);

        // The on/off state comes from csElv, so csElv must have been set by setCsElv before this
        // point.
        boolean select = getSettingButtonState(groupPosition);

        rg.check(select ? R.id.onoffbtn_group_On : R.id.onoffbtn_group_Off);
        // The fragment is told the current state each time the row is drawn, not only when the
        // user changes it.
        mContactsSettingFragment.oneListClickProc( groupPosition,select);

        // ラジオボタンとgroup 座標を紐づける。
        setViewMap(rg, groupPosition );

        // The listener looks up its position through viewInteger rather than trusting the captured
        // position, so a RadioGroup that has since been replaced for that position (lookup gives
        // null) only triggers a redraw.
        rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group ,int checked){
                Integer idx = getViewMap(rg);

                if( idx != null) {
                    //　オンオフボタンで オン　が押下された場合
                    boolean flg = group.getCheckedRadioButtonId() == R.id.onoffbtn_group_On;
                    setSettingButtonState(idx, flg);
                    ArrayList<? extends SelectItem> sList = getTargetList( idx );

                    // オン 選択時の選択項目が未選択の場合の処理
                    checkSelectItem(sList);

                    mContactsSettingFragment.oneListClickProc( groupPosition,flg );
                }
                notifyDataSetChanged(); //表示更新
            }

        });
        return dummy;
    }

    // ラジオボタンと座標を紐づけるためのマップを初期化
    private void initViewMap(){
        // viewInteger is static, so constructing another adapter discards the bindings of every
        // earlier one.
        viewInteger  = new HashMap<RadioGroup, Integer>();
    }

    //ラジオボタンと座標を紐づける
    void setViewMap(RadioGroup rg ,Integer n){
        // 同じ座標に紐づいていた古いラジオボタンは外す
        viewInteger.values().remove(n);
        viewInteger.put(rg,n);
    }

    // ラジオボタンから　座標の取得
    Integer getViewMap(RadioGroup rg )
    {
        return viewInteger.get(rg);
    }

    //---------------------------------------------------------------
    //　オンオフ処理の 選択項目未選択でオン時の対応処理
    //---------------------------------------------------------------
    private void checkSelectItem(ArrayList<? extends SelectItem> list){

        // リストが空の場合は処理しない。
        if( list == null)  return;
        if( list.size() == 0) return;

        boolean reposition = false;

        for(int i = 0;i < list.size();i++){
            if( list.get(i).isSelected()) {
                reposition = true;
                break;
            }
        }
        // For example, three values with none selected results in index 0 being selected; if any
        // one is already selected nothing changes.
        if(! reposition ){
            list.get(0).setSelected(true);
        }

        return;
    }

    //-----------------------------------------------------
    //　設定画面オンオフの初期表示取得
    //-----------------------------------------------------
    private boolean getSettingButtonState(int groupId){

        boolean select = false;
        // Each GROUP_* id maps to its own flag in csElv; an id outside the five constants leaves
        // select false.
        switch(rowId[groupId]){
            case GROUP_PHONE:
                select = csElv.isSelectPhone();
                break;
            case GROUP_ADDRESS:
                select = csElv.isSelectAddress();
                break;
            case GROUP_NAME:
                select = csElv.isSelectName();
                break;
            case GROUP_COMPANY:
                select = csElv.isSelectCompany();
                break;
            case GROUP_MAIL:
                select = csElv.isSelectMail();
                break;
        }
        return select;
    }

    private boolean setSettingButtonState(int groupId , boolean select){

        // Mirrors getSettingButtonState; an unknown id stores nothing, but select is still
        // returned.
        switch(rowId[groupId]){
            case GROUP_PHONE:
                csElv.setSelectPhone(select);
                break;
            case GROUP_ADDRESS:
                csElv.setSelectAddress(select);
                break;
            case GROUP_NAME:
                csElv.setSelectName(select);
                break;
            case GROUP_COMPANY:
                csElv.setSelectCompany(select);
                break;
            case GROUP_MAIL:
                csElv.setSelectMail(select);
                break;
        }
        return select;
    }

    //---------------------------------------------------------------
    //　座標から相当するリスト群を取得
    // 子リスト取得メソッド（内部用）
    //---------------------------------------------------------------
    public ArrayList<? extends SelectItem> getTargetList( int gPosition)
    {
        ArrayList<? extends SelectItem> list = null;
        // Name groups and unknown ids return null, which callers must check before use; the other
        // groups return ci's own list, not a copy made here.
        switch(rowId[gPosition])
        {
            case GROUP_NAME:
                break;
            case GROUP_PHONE:
                list = ci.getPhoneList();
                break;
            case GROUP_ADDRESS:
                list = ci.getAddressList();
                break;
            case GROUP_COMPANY:
                list = ci.getCompanyList();
                break;
            case GROUP_MAIL:
                list = ci.getMailAddressList();
                break;
            default:
                break;
        }
        return list;
    }

    public void setCsElv(ContactsSetting csElv) {
        this.csElv = csElv;
    }

    //---------------------------------------------------
    // 当該IDの座標を返す。
    //---------------------------------------------------
    private int getGroupIndex(int rootId ){
        // Returns the first group position whose rowId equals rootId, or -1 when no group uses
        // that id.
        int nGroupIndex  = -1;
        for(int i= 0;i < rowId.length;i++)
        {
            if( rowId[i]== rootId){
                nGroupIndex = i;
                break;
            }
        }
        return nGroupIndex;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // ID が安定しているのかの判定
    @Override
    public boolean hasStableIds() {
        return true;
    }

}
