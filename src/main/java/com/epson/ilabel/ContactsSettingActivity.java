/*
 * Lets the user choose which contact fields (address, name, company, phone, mail) are used, then
 * hands the result back to the screen that opened it. The Intent supplies the contact list and the
 * caller's simple class name. With exactly one contact, an expandable list shows one group per
 * non-empty field, each with an on/off switch and radio buttons to pick one item, and edits go to
 * the cloned setting csElv. With several contacts, five on/off buttons alone decide the setting.
 * On completion the setting and contact info (or vCard text when the caller is QRCodeActivity) are
 * stored in the application object and the caller is brought back; the activity and its inner
 * adapter share groupKind and csElv.
 */
package com.epson.ilabel;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.epson.ilabel.ContactsInfo.Contacts;
import com.epson.ilabel.ContactsInfo.Phone;
import com.epson.ilabel.ContactsInfo.SelectItem;

import java.util.ArrayList;

/**
 * 連絡先編集画面のActivity
 *
 * 連絡先が1件の場合はExpandableListViewで項目を選択し、
 * 複数の場合は設定ボタンで表示する項目を選択する
 *
 */
public class ContactsSettingActivity extends BaseActivity implements OnOffButtonCallback {

	//グループの種類
	private static final int GROUP_ADDRESS = 0;
	/**
	 * These kind values are stored in groupKind and drive every switch in the adapter; they are
	 * not list positions, since empty groups are left out (with no address, the name group sits at
	 * position 0).
	 */
	private static final int GROUP_NAME = 1;
	private static final int GROUP_COMPANY = 2;
	private static final int GROUP_PHONE = 3;
	private static final int GROUP_MAIL = 4;

	/**
	 * Created only in one-contact mode by initExpandableListView; it stays null with several
	 * contacts.
	 */
	private MyExpandableListAdapter adapter;

	//連絡先リスト（連絡先取得で使う）
	private ArrayList<Contacts> dataList;

	//呼び出し元アクティビティのクラス名
	private String fromActivity;

	//画面操作後の避難用ContactsSetting  ExpandableListViewのボタン操作用
	private ContactsSetting csElv;

	//アクティビティ再作成用フラグ
	private boolean isDestroySkip;

	//ExpandableListViewを使用しているなら、true
	private boolean isExpandable;

	//画面に表示中のグループ ExpandableListViewのグループ展開・折りたたみで使う
	private Integer[] groupKind;

	//画面部品
	private LinearLayout listLinearLayout;
	/**
	 * listView and listLinearLayout are looked up only in one-contact mode, and the five
	 * OnOffButtons only in several-contact mode, so each method tests isExpandable before touching
	 * them.
	 */
	private ExpandableListView listView;
	private OnOffButton onoffBtnAddress;
	private OnOffButton onoffBtnName;
	private OnOffButton onoffBtnCompany;
	private OnOffButton onoffBtnPhone;
	private OnOffButton onoffBtnMail;
	private Button btnComplete;
	private LinearLayout llComplete;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //アクティビティ終了確認済みならこのアクティビティは生成しない
        if (m_App.isRequireFinish()) {
        	// Marks this instance as finished before any setup, so onDestroy leaves the listeners
        	// alone and then resets the flag.
        	isDestroySkip = true;
            finish();
            return;
        }

        //遷移元画面からもらうパラメータを取得
        getParameter();

        //連絡先が一件の場合と複数の場合でレイアウトを変える
        if (dataList.size() == 1) {
        	// The order in onCreate matters: getParameter must run first because dataList decides
        	// the layout, views are looked up only after setContentView, and the list is built
        	// last because it needs listView.
        	isExpandable = true;
        	setContentView(R.layout.activity_contacts_setting_oneitem);
        } else {
        	isExpandable = false;
        	setContentView(R.layout.activity_contacts_setting);
        }

        //画面部品のView取得
        getViewMember();

        //ボタンクリックの処理を設定
        setButtonOnClickListener();

        //ボタン操作のCallbackIDを設定
        setCallBackSettingButton();

        //ボタンのON/OFF状態を設定
        dispData();

        //一件の場合だけ ExpandableListViewを初期化
        if (isExpandable) initExpandableListView();
	}

    @Override
    protected void onDestroy() {
    	// Listener removal runs only for an instance that went through full setup.
    	super.onDestroy();

        //再生成を避けるときは何もしない
        if (isDestroySkip) {
        	//初期化しておく
        	isDestroySkip = false;
        } else {
            //ボタンのクリックリスナーを削除
            removeClickListener();
        }
    }

	/**
	 * クリックリスナーの削除
	 */
	private void removeClickListener() {
        //ボタンのクリックリスナーを削除
        if (btnComplete != null) btnComplete.setOnClickListener(null);
        // Both views are null-checked because the method also runs from the completion handler and
        // may run twice.
        if (llComplete  != null) llComplete.setOnClickListener(null);
	}

	/**
	 * 画面部品を取得
	 */
	private void getViewMember() {
		// The two layouts carry different views, so only those in the inflated layout are looked
		// up.
		if (isExpandable) {
			listView         = (ExpandableListView) findViewById(R.id.expandableListView);
			listLinearLayout = (LinearLayout) findViewById(R.id.listLinearLayout);
		} else {
			onoffBtnAddress = (OnOffButton) findViewById(R.id.onoffbtn_address);
			onoffBtnName    = (OnOffButton) findViewById(R.id.onoffbtn_name);
			onoffBtnCompany = (OnOffButton) findViewById(R.id.onoffbtn_company);
			onoffBtnPhone   = (OnOffButton) findViewById(R.id.onoffbtn_phone);
			onoffBtnMail    = (OnOffButton) findViewById(R.id.onoffbtn_mail);
		}
		// The complete button and its enclosing layout exist in both layouts.
		btnComplete = (Button) findViewById(R.id.btn_complete);
		llComplete = (LinearLayout) findViewById(R.id.ll_complete);
	}

	/**
	 * 遷移元の画面からのパラメータを取得
	 */
	@SuppressWarnings("unchecked")
	private void getParameter() {
        Intent intent = getIntent();
        // CONTACTS is cast unchecked to a list of Contacts. FROM_ACTIVITY is the simple class name
        // used later to return to the caller and to detect the QR code case.
        dataList = (ArrayList<Contacts>)intent.getSerializableExtra("CONTACTS");
        fromActivity = intent.getStringExtra("FROM_ACTIVITY");
	}

	/**
	 * ボタンClickイベントを設定
	 */
	private void setButtonOnClickListener() {
	    // The surrounding layout and the button both run the same handler, so a tap anywhere in
	    // the row completes.
	    llComplete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnCompleteOnClick();
			}
    	});
		btnComplete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnCompleteOnClick();
			}
    	});
	}

	/**
	 * 設定ボタン操作のCallbackIDを設定
	 */
	private void setCallBackSettingButton() {
		if (!isExpandable) {
			// Every button gets id 0 because the activity's callbacks ignore the id and read all
			// five button states.
			onoffBtnAddress.setCallback(this, 0);
			onoffBtnName.setCallback(this, 0);
			onoffBtnCompany.setCallback(this, 0);
			onoffBtnPhone.setCallback(this, 0);
			onoffBtnMail.setCallback(this, 0);
		}
	}


	/**
	 * 設定ボタンの状態設定
	 */
	private void dispData() {
		if (!isExpandable) {
			//グローバル変数から連絡先編集設定を取得
			ContactsSetting cs = m_App.getContactsSettingInitVal();
			//設定状態に応じてボタンをON/OFF
			onoffBtnAddress.setStateOn( cs.isSelectAddress() );
			onoffBtnName.setStateOn( cs.isSelectName() );
			onoffBtnCompany.setStateOn( cs.isSelectCompany() );
			onoffBtnPhone.setStateOn( cs.isSelectPhone() );
			onoffBtnMail.setStateOn( cs.isSelectMail() );
		}
	}

	/**
	 * ExpandableListViewを初期化
	 */
	private void initExpandableListView() {

		//グループ展開・折りたたみのマーク削除
		listView.setGroupIndicator(null) ;

		//連絡先を取得
		ContactsSetting cs = new ContactsSetting(true, true, true, true, true, false);
		ArrayList<ContactsInfo> allDataList
			= new ContactsOperation(getBaseContext(), true).getContactsInfo(cs, dataList);

		//アダプターを生成 パラメータ ：連絡先情報
		adapter = new MyExpandableListAdapter(allDataList.get(0));
		listView.setAdapter(adapter);

		//連絡先設定をバックアップ
		csElv = m_App.getContactsSettingInitVal().clone();

		//QRコード編集で呼ばれたとき
		if ( fromActivity.equals( "QRCodeActivity" ) ) {
			//電話を設定
			csElv.setSelectPhone(true);
			//アダプターに渡したContactsInfoを取得
			ContactsInfo c = allDataList.get(0);
			//連絡先から電話リストを取得
			ArrayList<Phone> list = c.getPhoneList();
			if (list != null && list.size() != 0) {
				//一件目の電話を選択状態に
				Phone phone = list.get(0);
				phone.setSelected(true);
			} else {
				//一件も電話がない場合
				csElv.setSelectPhone(false);
			}
			//アダプター作成時に設定された電話のグループを取得
			int phoneIndex = getGroupIndex(GROUP_PHONE);
			//電話があれば電話グループを展開
			if (phoneIndex != -1) listView.expandGroup(phoneIndex);
		}
	}

	/**
	 * 完了ボタンClickイベント
	 */
	private void btnCompleteOnClick() {
		//押され過ぎるとまずいのでクリックリスナー削除
		removeClickListener();

	    ContactsSetting cs;
	    ArrayList<ContactsInfo> allDataList;

		//1件の場合と複数の場合ではContactsSettingが異なるので分岐
	    if (isExpandable) {
	    	//1件の場合、編集画面で保持していたものを連絡先設定に設定
	    	cs = csElv;
	    	//アダプターからContactsInfoを取得し、リストに設定
	    	allDataList = new ArrayList<ContactsInfo>();
	    	allDataList.add(adapter.getCi());
	    } else {
	    	//複数件の場合、ボタンの設定を保存
	    	cs = saveSetting();
	    	//保存したContactsSettingを使用して連絡先リストの情報を取得
	    	allDataList = new ContactsOperation(getBaseContext())
	    		.getContactsInfo(cs, dataList);
		}

		// QR code callers get vCard text; any other caller gets the contact list and a generated
		// output string.
		if (fromActivity.equals("QRCodeActivity")) {
			//QRコード編集の場合
	    	//ContactsSettingとContactsInfoからVcard形式のテキストを取得
			String text = makeVcardString(cs, allDataList);
			m_App.setVcardText(text);

		} else {
			//テキスト・スタンプ編集の場合
			//連絡先情報をグローバル変数に保存
			m_App.setContacts(allDataList);
			//ContactsSettingとContactsInfoから出力用文章を生成（インスタンスにセットされる）
			ContactsOperation.makeContactsString(cs, allDataList);
		}

		//連絡先設定もグローバル変数に保存
		m_App.setContactsSetting(cs);

		//遷移元に戻る
		backFromActivity();
	}

	/**
	 * 設定ボタンのON/OFF状態を保存
	 *
	 * @return
	 */
	private ContactsSetting saveSetting() {
		// Only the five field flags are copied from the buttons; everything else keeps the
		// ContactsSetting defaults.
		ContactsSetting setting = new ContactsSetting();
		setting.setSelectAddress(onoffBtnAddress.isStateOn());
		setting.setSelectName(onoffBtnName.isStateOn());
		setting.setSelectCompany(onoffBtnCompany.isStateOn());
		setting.setSelectPhone(onoffBtnPhone.isStateOn());
		setting.setSelectMail(onoffBtnMail.isStateOn());
		return setting;
	}

	/**
	 * ContactsSettingとContactsInfoのリストからVcard形式テキストを生成
	 *
	 * @param cs
	 * @param allDataList
	 * @return String VcardText
	 */
	private String makeVcardString(ContactsSetting cs, ArrayList<ContactsInfo> allDataList) {
		// Joins one vCard text per contact with no separator added here; two contacts give text1
		// followed directly by text2.
		String text = "";
		for (int i = 0; i < allDataList.size(); i++) {
			text = text + new ContactsOperation(getBaseContext()).makeVcardText(cs, allDataList.get(i));
		}
		return text;
	}

	/**
	 * 呼び出し元のアクティビティに戻る
	 */
	private void backFromActivity() {
        //呼び出し元の Activity生成
        Class<?> cls = null;
		// Builds the caller's full class name from the package name. For a package
		// "com.epson.ilabel.debug" and caller "QRCodeActivity" the result is
		// "com.epson.ilabel.QRCodeActivity"; indexOf also drops anything after ".debug".
		try {
			String packageName = getPackageName();
			int errorStringIndex = packageName.indexOf(".debug");
			if ( errorStringIndex > -1 ) {
				// パッケージ名から「.debug」以降を除く
				packageName = packageName.substring(0, errorStringIndex);
			}
			packageName = packageName + "." + fromActivity;
			cls = Class.forName(packageName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			// When the caller class is not found, the target is MainActivity under the package
			// name as returned by getPackageName.
			try {
        		//見つからない場合はMainActivityに戻る
        		String packageName = getPackageName();
        		packageName = packageName + ".MainActivity";
				cls = Class.forName(packageName);
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
		}
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the caller, finishing the
        // activities above it (this one included) and delivering the Intent to that instance
        // instead of creating a new one.
        Intent intent = new Intent( this, cls );
        //FLAG_ACTIVITY_CLEAR_TOPを設定, FLAG_ACTIVITY_SINGLE_TOPの設定
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        //Intentで起動
        startActivity( intent );
	}

	//@see interface OnOffButtonCallback
	@Override
	public void onOnClick(int id, Object value) {
		//完了ボタンを押せる状態にする
		btnComplete.setEnabled(true);
		llComplete.setEnabled(true);
	}
	//@see interface OnOffButtonCallback
	@Override
	public void onOffClick(int id, Object value) {
		//全ての設定がオフの場合は、完了ボタンを押せないようにする
		if (!onoffBtnAddress.isStateOn() && !onoffBtnName.isStateOn()
		 && !onoffBtnCompany.isStateOn() && !onoffBtnPhone.isStateOn()
		 && !onoffBtnMail.isStateOn()) {
			btnComplete.setEnabled(false);
			llComplete.setEnabled(false);
		}
	}

	/**
	 * アクティビティ状態保存処理
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		//完了ボタン
		outState.putBoolean("DONE_BUTTON", btnComplete.isEnabled() );

		//1件と複数件の場合でパターンを変えて保存
		if (!isExpandable) {
			//設定ボタンON/OFF状態を保存
			outState.putBoolean("ADDRESS_BUTTON", onoffBtnAddress.isStateOn() );
			outState.putBoolean("COMPANY_BUTTON", onoffBtnCompany.isStateOn() );
			outState.putBoolean("NAME_BUTTON",    onoffBtnName.isStateOn() );
			outState.putBoolean("PHONE_BUTTON",   onoffBtnPhone.isStateOn() );
			outState.putBoolean("MAIL_BUTTON",    onoffBtnMail.isStateOn() );

		} else {
			//設定ボタンのON/OFFを退避させたもの
			outState.putSerializable("CONTACTSSETTING", csElv);

			//選択中の項目Indexの配列をグループ数で作成（保存用）
			int[] selectedIndex = new int[adapter.getGroupCount()];
			//選択中の項目Indexの配列を保存用に追加
			outState.putIntArray("SELECTED_INDEX", selectedIndex);

			//グループ数分ループ
			for (int i=0; i<selectedIndex.length ; i++) {
				//グループから項目リストを取得
				ArrayList<? extends SelectItem> al = adapter.getTargetList(i);
				// The name group has no item list (getTargetList returns null).
				if (al == null) continue;

				//項目数ループ
				for (int j=0; j<al.size() ; j++) {
					SelectItem item = al.get(j);
					if (item.isSelected()) { //選択中
						//選択中のindexで上書き
						selectedIndex[i] = j;
						//選択出来るのは一項目だけなのでbreak
						break;
					}
				}
			}
		}
	}

	/**
	 * アクティビティ状態復帰処理
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// This runs after onCreate, so the buttons or the adapter already exist, rebuilt from the
		// same Intent.
		super.onRestoreInstanceState(savedInstanceState);

		//1件と複数件の場合でパターンを変えて復帰
		if (!isExpandable) {
			//設定ボタンON/OFF状態を復帰
			onoffBtnAddress.setStateOn( savedInstanceState.getBoolean("ADDRESS_BUTTON") );
			onoffBtnCompany.setStateOn( savedInstanceState.getBoolean("COMPANY_BUTTON") );
			onoffBtnName.setStateOn(    savedInstanceState.getBoolean("NAME_BUTTON") );
			onoffBtnPhone.setStateOn(   savedInstanceState.getBoolean("PHONE_BUTTON") );
			onoffBtnMail.setStateOn(    savedInstanceState.getBoolean("MAIL_BUTTON") );

		} else {
			//設定ボタンのON/OFFを退避させたものを復帰
			csElv = (ContactsSetting)savedInstanceState.getSerializable("CONTACTSSETTING");

			//選択中の項目Indexの配列（復帰用）
			int[] selectedIndex = savedInstanceState.getIntArray("SELECTED_INDEX");
			//グループ数分ループ
			for (int i=0; i<selectedIndex.length ; i++) {
				//グループから項目リストを取得
				ArrayList<? extends SelectItem> al = adapter.getTargetList(i);
				// The name group has no item list. A group that had nothing selected was saved as
				// index 0, so its first item comes back selected. Restoring clears the other flags
				// before setting one.
				if (al == null) continue;

				for (int j=0; j<al.size(); j++) {
					al.get(j).setSelected(false);
				}
				//選択状態を復帰
				al.get(selectedIndex[i]).setSelected(true);
			}
		}

		//完了ボタン
		boolean state = savedInstanceState.getBoolean("DONE_BUTTON");
		btnComplete.setEnabled( state );
		llComplete.setEnabled( state );
	}

	/**
	 * Adapter for one-contact mode. It builds its groups from the contact info, fills the outer
	 * groupKind array, reads and writes the outer csElv through each group's switch, and keeps
	 * exactly one selected item per group through radio buttons; callbacks use the group position
	 * as the id.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter
		implements OnOffButtonCallback {
		private LayoutInflater layoutInflater = null;
		private String[] groups ;
		private ContactsInfo ci;

		//コンストラクタ
		public MyExpandableListAdapter(ContactsInfo ci) {
			// The inflater comes from the application context and is reused for every group and
			// child view.
			layoutInflater = (LayoutInflater)getApplicationContext().
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.ci = ci;
			//groupKindの設定
			setGroupText();
		}

		//ContactsInfoをGetter
		public ContactsInfo getCi() {
			return ci;
		}

		//ContactsInfoをSetter
		public void setCi(ContactsInfo ci) {
			this.ci = ci;
		}

		/**
		 * グループに表示する項目リストをContactsInfoから作成
		 *
		 */
		private void setGroupText() {
			//リソース取得
			Resources resource = getResources();

			//使用するリスト
			ArrayList<String> al = new ArrayList<String>();
			//項目毎にある場合に表示リストに追加
			ArrayList<Integer> alGroupKind = new ArrayList<Integer>();

			// Groups are added in the fixed order address, name, company, phone, mail; empty lists
			// are skipped but name is always present. A contact with only phones gives groups
			// [Name, Phone] and groupKind [1, 3].
			if (ci.getAddressList().size() != 0) {
				al.add(resource.getString(R.string.Display_Address));
				alGroupKind.add(GROUP_ADDRESS);
			}

			al.add(resource.getString(R.string.Display_Name));
			alGroupKind.add(GROUP_NAME);

			if (ci.getCompanyList().size() != 0) {
				al.add(resource.getString(R.string.Display_Company));
				alGroupKind.add(GROUP_COMPANY);
			}

			if (ci.getPhoneList().size() != 0) {
				al.add(resource.getString(R.string.Phone));
				alGroupKind.add(GROUP_PHONE);
			}

			if (ci.getMailAddressList().size() != 0) {
				al.add(resource.getString(R.string.Email));
				alGroupKind.add(GROUP_MAIL);
			}

			//メンバである String配列に変換
			groups = al.toArray(new String[0]);
			//メンバであるInteger配列に変換
			groupKind = alGroupKind.toArray(new Integer[0]);
		}

		//@see BaseExpandableListAdapter
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			//グループの種類を取得
			Integer condition = groupKind[groupPosition];

			SelectItem item;
			//種類ごとに処理を分岐
			switch (condition) {
			case GROUP_NAME:
				//名前の場合は、表示する項目が無いのでnullを返す
				item = null;
				break;
			default:
				/*
				 * 番地リスト、会社リスト、電話リスト、メールリストの
				 * 表示する項目を取得
				 */
				//グループからType別の項目リストを取得
				ArrayList<? extends SelectItem> al
					= getTargetList(groupPosition);
				//indexから対応する項目の要素を取得
				item = al.get(childPosition);
				break;
			}

			return item;
		}
		//@see BaseExpandableListAdapter
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are positions within the group, which hasStableIds declares stable.
			return childPosition;
		}

		//@see BaseExpandableListAdapter
		@Override
		public View getChildView(int groupPosition, int childPosition,
		  boolean isLastChild, View convertView, ViewGroup parent) {

			// A recycled view is reused, and every field below is set again, since it may still
			// hold another item's content.
			if(convertView == null){
				convertView = layoutInflater
						.inflate(R.layout.expand_child_contacts_setting, null);
			}
			//背景色を黒に
			convertView.setBackgroundColor(Color.parseColor("#000000"));
			//クリックリスナーで使うためローカル変数に退避
			final int groupPos = groupPosition;
			final int childPos = childPosition;
			//項目の要素を取得
			final SelectItem item = (SelectItem) getChild(groupPosition, childPosition);

	          /* 項目名の表示 */
			//TextViewを表示
			TextView tv = (TextView)convertView.findViewById(R.id.tv_child);
			//項目の値を表示
			tv.setText( item.getText() );
			//背景色を黒に
			tv.setBackgroundColor(Color.parseColor("#000000"));
			//文字色をオフホワイトに
			tv.setTextColor(getResources().getColor(R.color.text_off_white));

	          /* 項目選択のボタン設定 */
			//RadioButtonを表示
			RadioButton rdo =
					(RadioButton)convertView.findViewById(R.id.rdo_child);
			//項目の選択状態でラジオボタンの状態を設定
			rdo.setChecked(item.isSelected() );
			//クリックイベントの設定
			rdo.setOnClickListener(new View.OnClickListener() {
				// Group and child positions are captured as finals because the listener runs
				// later, after the view may have been redrawn.
				public void onClick(View v) {
					//ローカル変数からくくり出し
					int gp = groupPos;
					int cp = childPos;
					//今回チェックされたボタン
					RadioButton rdo = (RadioButton) v ;
					//対象のグループを取得
	        		ArrayList<? extends SelectItem> al = getTargetList(gp);
	        		//ボタンの状態がONのまま、
	        		//かつ項目のIsSelectedがfalseの時のみに処理
	        		if (rdo.isChecked() && !al.get(cp).isSelected()) {
	        			//項目数分ループ
	        			for (int i=0; i<al.size(); i++) {
	        				//全部のIsSelectedをfalseに
	        				al.get(i).setSelected(false);
	        			}
	        			//今回選択の項目のIsSelectedをtrueに
	        			al.get(cp).setSelected(true);
	        			//アダプター全体に更新を伝達
	        			notifyDataSetChanged();
	        		}
				}
			});
			return convertView;
		}
		//@see BaseExpandableListAdapter
		@Override
		public int getChildrenCount(int groupPosition) {
			//グループの種類を取得
			Integer condition = groupKind[groupPosition];

			int i;
			//種類ごとに処理を分岐
			switch (condition) {
			case GROUP_NAME:
				//名前の場合は、表示する項目が無いので戻り値は0
				i = 0;
				break;
			default:
				/*
				 * 番地リスト、会社リスト、電話リスト、メールリストの
				 * 戻り値は各項目数
				 */
				//グループのTypeから表示する項目のリストを取得
				ArrayList<? extends SelectItem> al = getTargetList(groupPosition);
				//項目リストからサイズを取得
				i = al.size();
				break;
			}
			return i;
		}
		//@see BaseExpandableListAdapter
		@Override
		public Object getGroup(int groupPosition) {
			// Group text is the label resolved in setGroupText.
			return groups[groupPosition];
		}
		//@see BaseExpandableListAdapter
		@Override
		public int getGroupCount() {
			return groups.length;
		}
		//@see BaseExpandableListAdapter
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		//@see BaseExpandableListAdapter
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
		  View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = layoutInflater.
						inflate(R.layout.expand_group_contacts_setting, null);
			}
			//背景色を黒に
			convertView.setBackgroundColor(Color.parseColor("#000000"));
			//ボタン設定で使うためローカル変数に退避
			int groupPos = groupPosition;

			/*
			 * 項目リスト名称の表示
			 */
			//TextViewを表示
			TextView tv = (TextView)convertView.findViewById(R.id.tv_group);
			//グループ名を表示
			tv.setText(getGroup(groupPosition).toString());
			//背景色を黒に
			tv.setBackgroundColor(Color.parseColor("#000000"));
			//文字色をオフホワイトに
			tv.setTextColor(getResources().getColor(R.color.text_off_white));

			/*
			 * 表示非表示のボタン設定
			 */
			//OnOffButtonを表示
		    final OnOffButton btn = (OnOffButton) convertView.findViewById(R.id.onoffbtn_group);
	    	//グループの操作対象の種類とContactsSettingの設定より、ボタンの状態を設定
	        btn.setStateOn(getSettingButtonState(groupPos));
	        //ボタン操作のCallBackを設定（グループの位置をIDにする）
	        btn.setCallback(this, groupPos);

			return convertView;
		}

		/**
		 * 設定が保存されたあとの設定を取得
		 *
		 * @param groupPosition グループのポジション
		 * @return
		 */
		private boolean getSettingButtonState(int groupPosition) {
			boolean state = false;
			switch (groupKind[groupPosition]) {
			case GROUP_ADDRESS:
				state = csElv.isSelectAddress();
				break;
			case GROUP_NAME:
				state = csElv.isSelectName();
				break;
			case GROUP_COMPANY:
				state = csElv.isSelectCompany();
				break;
			case GROUP_PHONE:
				state = csElv.isSelectPhone();
				break;
			case GROUP_MAIL:
				state = csElv.isSelectMail();
				break;
			}
			return state;
		}
		/**
		 * 設定が保存されたあとの状態を設定
		 *
		 * @param groupPosition グループのポジション
		 * @param state 状態
		 * @return
		 */
		private boolean setSettingButtonState(int groupPosition, boolean state) {
			// Writes the flag for this group's kind into csElv and returns the state it was given.
			switch (groupKind[groupPosition]) {
			case GROUP_ADDRESS:
				csElv.setSelectAddress(state);
				break;
			case GROUP_NAME:
				csElv.setSelectName(state);
				break;
			case GROUP_COMPANY:
				csElv.setSelectCompany(state);
				break;
			case GROUP_PHONE:
				csElv.setSelectPhone(state);
				break;
			case GROUP_MAIL:
				csElv.setSelectMail(state);
				break;
			}
			return state;
		}
		//@see BaseExpandableListAdapter
		@Override
		public boolean hasStableIds() {
			// Ids are positions, and the group set never changes after construction.
			return true;
		}
		//@see BaseExpandableListAdapter
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * グループの種類毎リストの取得処理
		 *
		 * @param groupPosition
		 * @return
		 */
		public ArrayList<? extends SelectItem> getTargetList(int groupPosition) {
			//グループの種類を取得
			Integer condition = groupKind[groupPosition];

			//リスト上位クラスで、各Typeのリストを拾うための変数を定義
			ArrayList<? extends SelectItem> al = null;
			//種類ごとに処理を分岐
			switch (condition) {
			case GROUP_NAME:
				//名前のみ表示する項目は無いのでnullのまま
				break;
			case GROUP_ADDRESS:
				//番地リスト取得
				al = ci.getAddressList();
				break;
			case GROUP_COMPANY:
				//会社リスト取得
				al = ci.getCompanyList();
				break;
			case GROUP_PHONE:
				//電話リスト取得
				al = ci.getPhoneList();
				break;
			case GROUP_MAIL:
				//メールリスト取得
				al = ci.getMailAddressList();
				break;
			}
			return al;
		}

		//@see interface OnOffButtonCallback
		@Override
		public void onOnClick(int id, Object value) {
			//ボタン状態変更
			setSettingButtonState(id, true);

			//選択項目が無い場合は、先頭の項目を選択しておく
			ArrayList<? extends SelectItem> al = getTargetList(id);
			checkSelectItem(al);

			//グループを展開状態に
			listView.expandGroup(id);
			//ListViewのレイアウトを再描画
			listLinearLayout.postInvalidate();

			//完了ボタンを押せる状態に
			btnComplete.setEnabled(true);
			llComplete.setEnabled(true);
		}

		//@see interface OnOffButtonCallback
		@Override
		public void onOffClick(int id, Object value) {
			//ボタン状態変更
			setSettingButtonState(id, false);
			//グループを折りたたみ状態に
			listView.collapseGroup(id);
			//ListViewのレイアウトを再描画
			listLinearLayout.postInvalidate();

			//全ての設定がオフの場合は、完了ボタンを押せないようにする
			if (!csElv.isSelectAddress() && !csElv.isSelectName()
				&& !csElv.isSelectCompany() && !csElv.isSelectPhone()
				&& !csElv.isSelectMail()) {
				btnComplete.setEnabled(false);
				llComplete.setEnabled(false);
			}
		}

		/**
		 * 番地・会社・電話・メールの項目選択チェック<br/>
		 * 何も選択されていなかったら、先頭の項目を選択状態まで移行
		 *
		 * @param al 対象の項目リスト
		 */
		private void checkSelectItem(ArrayList<? extends SelectItem> al) {

			// A null list (name group) or an empty one needs no selection.
			if (al == null || al.size() == 0) return;

			boolean isSelected = false;
			for (int i=0; i<al.size(); i++) {
				if (al.get(i).isSelected()) {
					isSelected = true;
					break;
				}
			}
			// Only when nothing is selected does the first item become selected; a list with its
			// third item selected is left as it is.
			if (!isSelected) al.get(0).setSelected(true);
		}
	}

	/**
	 * ExpandableListViewのグループを検索
	 *
	 * @param group
	 * @return
	 */
	private int getGroupIndex(int group) {
		// Linear search of groupKind for a kind, giving its position or -1 when that group was
		// left out; groupKind must already be filled by the adapter constructor.
		int index = -1;

		for (int i=0; i<groupKind.length; i++) {
			if (groupKind[i].intValue() == group) {
				index = i;
				break;
			}
		}
		return index;
	}
}
