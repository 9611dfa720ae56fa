/*
 * Shows phone-book contacts as a checkbox list, lets the user pick some and hands the picks on.
 * onCreate loads the list from ContactsOperation, filtered by the saved query string when one
 * exists, re-checks contacts whose ids are stored in m_App, and binds ListAdapter. The
 * FROM_ACTIVITY extra picks the mode: "QRCodeActivity" allows a single pick and uses the QR slots
 * in m_App for query and ids, while any other value allows up to 20 picks. Searches go through the
 * system search UI and come back in onNewIntent, and onPause writes the checked ids back to m_App
 * for the next onCreate. Next opens ContactsSettingActivity when cs is null, otherwise it stores
 * ContactsInfo in m_App and finishes with RESULT_OK.
 */
package com.epson.ilabel;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.core.content.PermissionChecker;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.epson.ilabel.ContactsInfo.Contacts;

import java.util.ArrayList;
import java.util.List;

public class ContactsActivity extends BaseActivity
{
	private ListView listView;
	private Button btnSelect;
	private Button btnSearch;
	private Button btnClear;
	private Button btnNext;
	private LinearLayout llNext;
	/**
	 * setAdapter rebuilds this each time dataList is replaced, because the adapter is bound to one
	 * list object.
	 */
	private ArrayAdapter<ContactsInfo.Contacts> adapter;
	/**
	 * The checked state lives on each Contacts object, so replacing this list drops the selection.
	 */
	private ArrayList<ContactsInfo.Contacts> dataList = new ArrayList<ContactsInfo.Contacts>();
	
	/**
	 * When true, the select button checks contacts and shows Select20. When false, it unchecks all
	 * of them and shows Release.
	 */
	private boolean isAllSelect = true;
	
	/**
	 * Null in QR mode. When set, Next acts as Done and no settings screen follows.
	 */
	private ContactsSetting cs;

	/**
	 * Set when onCreate finishes before any views are wired. onDestroy then skips removeListener
	 * once and resets the flag.
	 */
	private boolean isDestroySkip;
	
	/**
	 * Taken from the intent and compared with equals throughout, so the caller must supply it.
	 */
	private String fromActivity;
	
	public ArrayList<Long> selectedContactsIdList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_contacts_list);
		// When the app asks screens to close, the activity finishes without looking up views or
		// loading contacts.
		if (m_App.isRequireFinish()) {
			isDestroySkip = true;
			finish();
		} else {
			// Order matters: getParameter hides btnSelect, so views must be looked up first, and
			// setButtonOnClickListener looks up btnClear before setClearButtonStatus uses it.
			getViewMember();
			getParameter();
			if (cs != null) {
				btnNext.setText(R.string.Done);
			}
			setButtonOnClickListener();
			setNextButtonStatus(false);
			
			//get contacts list from Phone Book.
			String queryString = null;
			if (fromActivity.equals("QRCodeActivity")) {
				queryString = getQRQueryString();
			} else {
				queryString = getQueryString();
			}
			// Without a saved query the full list is shown, so there is nothing to clear.
			if(queryString == null) {
				setClearButtonStatus(false);
				dataList = new ContactsOperation(getBaseContext())
						.getContactsList();
			} else {
				dataList = new ContactsOperation(getBaseContext())
						.getContactsList(queryString);
			}
			
			selectedContactsIdList = new ArrayList<Long>();
			String IdsStr = null;
			if (fromActivity.equals("QRCodeActivity")) {
				IdsStr = getQRSelectedContactsIds();
			} else {
				IdsStr = getSelectedContactsIds();
			}
			if (IdsStr != null) {
				// The string comes from onPause in the form "12, 15". Splitting on commas gives
				// "12" and " 15", and trim makes both valid for Long.valueOf.
				String[] Ids = IdsStr.split(",");
				for (int i = 0; i < Ids.length; i++) {
					selectedContactsIdList.add(Long.valueOf(Ids[i].trim()));
				}
			}
			for (int i = 0; i < dataList.size(); i++) {
				Contacts contacts = dataList.get(i);
				// Checks are restored by matching contact ids, so rows that are missing from the
				// reloaded list are simply skipped.
				if (selectedContactsIdList.contains(contacts.getId())) {
					contacts.setChecked(true);
				}
			}
			setAdapter();
			// QR mode has no bulk selection, and an empty list has nothing to select.
			if (fromActivity.equals("QRCodeActivity") ||dataList.size() == 0) {
				setSelectButtonStatus(false);
			}
		}
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus)
		{
			// Button sizes are only known after layout, so the captions are fitted once the window
			// has focus.
			setControlStringSize();
		}
	}
	
	// Fit the button captions to the button sizes.
	private void setControlStringSize()
	{
		Paint paint = new Paint();
		
		float stringSize = Utility.getFontSize(getResources().getString(R.string.Select20), btnSelect.getWidth(), btnSelect.getHeight(), 16, paint);
		btnSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, stringSize);

		// The smaller of the two fitted sizes is kept, so the text still fits when the button
		// switches between Select20 and Release.
		float tmpStringSize = Utility.getFontSize(getResources().getString(R.string.Release), btnSelect.getWidth(), btnSelect.getHeight(), 16, paint);
		stringSize = (stringSize > tmpStringSize) ? tmpStringSize:stringSize;
		btnSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, stringSize);
		
		stringSize = Utility.getFontSize(btnNext.getText().toString(), btnNext.getWidth(), btnNext.getHeight(), 16, paint);
		btnNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, stringSize);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (isDestroySkip) {
			isDestroySkip = false;
		} else {
			removeListener();
		}
	}
	
	/**
	 * Detaches the click listeners and the adapter, so the views no longer point back at this
	 * activity.
	 */
	private void removeListener()
	{
		if (llNext != null) {
			llNext.setOnClickListener(null);
		}

		if (btnNext != null) {
			btnNext.setOnClickListener(null);
		}

		if (btnSelect != null) {
			btnSelect.setOnClickListener(null);
		}

		if (listView != null) {
			listView.setAdapter(null);
		}
		
		if (adapter != null) {
			adapter = null;
		}
	}
	
	private void getViewMember() 
	{
		listView = (ListView) findViewById(R.id.listView);
		btnSelect = (Button)findViewById(R.id.btn_select);
		btnNext = (Button)findViewById(R.id.btn_next);
		llNext = (LinearLayout)findViewById(R.id.ll_next);
	}
	
	private void getParameter() 
	{
		Intent intent = getIntent();
		fromActivity = intent.getStringExtra("FROM_ACTIVITY");
		// In QR mode cs stays null, so Next always goes on to ContactsSettingActivity.
		if (fromActivity.equals("QRCodeActivity")) {
			cs = null;
			btnSelect.setVisibility(View.GONE);
		} else {
			cs = m_App.getContactsSetting();
		}
	}
	
	private void setButtonOnClickListener()
	{
		// Both the Next row and its button lead to the same handler.
		llNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				btnNextOnClick();
			}
		});
		
		btnNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				btnNextOnClick();
			}
		});
		
		btnSelect = (Button)findViewById(R.id.btn_select);
		btnSelect.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				btnSelectOnClick();
			}
		});
		
		btnSearch = (Button)findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				btnSearchOnClick();
			}
		});

		// On API 23 and later, Search stays disabled until READ_CONTACTS is granted.
		setSearchButtonStatus(true);

		btnClear = (Button)findViewById(R.id.btn_clear);
		btnClear.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				btnClearOnClick();
			}
		});
	}
	
	private void btnSelectOnClick()
	{
		if(isAllSelect)
		{
			// Rows the user has already checked count toward the limit of 20.
			int selectCount = 0;
			for(int i =0;i<dataList.size();i++)
			{
				Contacts c = dataList.get(i);
				if(c.isChecked()) selectCount++;
			}
			
			// Check up to 20 contacts in total.
			for(int i =0;i<dataList.size() && selectCount<20;i++)
			{
				Contacts c = dataList.get(i);
				if(!c.isChecked()) {
					c.setChecked(true);
					selectCount++;
				}
			}
			
			isAllSelect = false;
			btnSelect.setText(R.string.Release);
			setNextButtonStatus(true);
		}
		else
		{
			// Release clears every row, including rows the user checked by hand.
			for(int i =0;i<dataList.size();i++)
			{
				Contacts c = dataList.get(i);
				c.setChecked(false);
			}
			
			isAllSelect = true;
			btnSelect.setText(R.string.Select20);
			setNextButtonStatus(false);
		}
		adapter.notifyDataSetChanged();
	}
	
	private void btnNextOnClick()
	{
		// Only the checked contacts are passed on, in the order they appear in the list.
		ArrayList<Contacts> newDataList = new ArrayList<ContactsInfo.Contacts>();
		for(int i =0;i<dataList.size();i++)
		{
			Contacts c = dataList.get(i);
			if(c.isChecked()) {
				newDataList.add(c);
			}
		}
		
		if (cs == null)
		{
			Intent intent = new Intent(this, ContactsSettingActivity.class);
			// The list goes as a Serializable extra together with the mode, so the next screen can
			// tell the two modes apart.
			intent.putExtra("CONTACTS", newDataList);
			intent.putExtra("FROM_ACTIVITY", fromActivity);
			startActivity(intent);
		} else {
			btnDoneCase(newDataList);
		}
	}
	
	private void btnDoneCase(ArrayList<ContactsInfo.Contacts> dataList)
	{
		// ContactsOperation builds the full contact data for the chosen rows from the settings in
		// cs. The caller reads the result from m_App after RESULT_OK.
		ArrayList<ContactsInfo> allDataList = new ContactsOperation(
				getBaseContext()).getContactsInfo(cs, dataList);

		m_App.setContacts(allDataList);
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	private void setAdapter()
	{		
		// This is called again after every list reload, because each reload replaces the dataList
		// object.
		adapter = new ListAdapter(getApplicationContext(), dataList);		
		
		listView.setAdapter(adapter);		
	}
	
	private void changeNextButtonState()
	{
		// Next is enabled as soon as one row is checked.
		boolean state = false;
		for(int i =0;i<dataList.size();i++)
		{
			Contacts c = dataList.get(i);
			if(c.isChecked()) {
				state = true;
				break;
			}
		}
		setNextButtonStatus(state);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		// Ids, not indices, are saved, so they still match if the rebuilt list differs.
		ArrayList<Long> checkedIdList = new ArrayList<Long>();
		
		for(int i =0;i<dataList.size();i++)
		{
			Contacts c = dataList.get(i);
			if(c.isChecked()) {
				checkedIdList.add(Long.valueOf(c.getId()));
			}
		}
		
		outState.putSerializable("CHECKED_ID_LIST", checkedIdList);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{

		super.onRestoreInstanceState(savedInstanceState);
		@SuppressWarnings("unchecked")
		ArrayList<Long> checkedIdList = (ArrayList<Long>) savedInstanceState.getSerializable("CHECKED_ID_LIST");
		boolean state = false;
		// This runs after onCreate, so dataList is already loaded when the ids are applied.
		if(checkedIdList != null)
		{
			for(int i =0;i<dataList.size();i++)
			{
				Contacts c = dataList.get(i);
				if(checkedIdList.contains(c.getId())) {
					c.setChecked(true);		
					state = true;
				}
			}
			// Next is only updated when a saved id list exists.
			setNextButtonStatus(state);
		}
	}

	private void changeTextSelectBtn()
	{
		int temp = 0;
		for (int i = 0; i < dataList.size(); i++)
		{
			Contacts c = dataList.get(i);
			if (c.isChecked())
			{
				temp++;
			}
		}
		
		// The caption only changes at the two extremes. Example: 3 of 10 checked leaves it
		// unchanged. An empty list matches the first branch, because 0 equals its size.
		if (temp == dataList.size())
		{
			btnSelect.setText(R.string.Release);
			isAllSelect = false;
		}
		else if (temp == 0)
		{
			btnSelect.setText(R.string.Select20);
			isAllSelect = true;
		}
	
	}
	
	private void setClearButtonStatus(boolean flag)
	{
		if (flag) {
			btnClear.setTextColor(getResources().getColor(R.color.text_orange));
			btnClear.setEnabled(true);
		} else {
			btnClear.setTextColor(getResources().getColor(R.color.text_disable));
			btnClear.setEnabled(false);
		}
	}
	
	private void setSelectButtonStatus(boolean flag)
	{
		if (flag) {
			btnSelect.setTextColor(getResources().getColor(R.color.bland_epson));
			btnSelect.setEnabled(true);
		} else {
			btnSelect.setTextColor(getResources().getColor(R.color.text_disable));
			btnSelect.setEnabled(false);
		}
	}
	
	private void setSearchButtonStatus(boolean flag)
	{
		if (flag) {
			// A true flag still leaves Search disabled on API 23 and later while READ_CONTACTS is
			// not granted.
			if (android.os.Build.VERSION.SDK_INT >= 23) {
				int result = PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
				if (result != PackageManager.PERMISSION_GRANTED) {
					btnSearch.setEnabled(false);
		            btnSearch.setBackgroundDrawable(getResources().getDrawable(
		    				R.drawable.search_disable));
				} else {
					btnSearch.setEnabled(true);
		            btnSearch.setBackgroundDrawable(getResources().getDrawable(
		    				R.drawable.search));
				}
			} else {
				btnSearch.setEnabled(true);
	            btnSearch.setBackgroundDrawable(getResources().getDrawable(
	    				R.drawable.search));
			}
		} else {
			btnSearch.setEnabled(false);
            btnSearch.setBackgroundDrawable(getResources().getDrawable(
    				R.drawable.search_disable));
		}
	}
	
	private void setNextButtonStatus(boolean flag)
	{
		if (flag) {
			// Same permission rule as Search: without READ_CONTACTS, Next and its row stay
			// disabled even when asked to enable.
			if (android.os.Build.VERSION.SDK_INT >= 23) {
				int result = PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
				if (result != PackageManager.PERMISSION_GRANTED) {
					btnNext.setTextColor(getResources().getColor(R.color.text_disable));
					btnNext.setEnabled(false);
					llNext.setEnabled(false);
				} else {
					btnNext.setTextColor(getResources().getColor(R.color.bland_epson));
					btnNext.setEnabled(true);
					llNext.setEnabled(true);
				}
			} else {
				btnNext.setTextColor(getResources().getColor(R.color.bland_epson));
				btnNext.setEnabled(true);
				llNext.setEnabled(true);
			}
		} else {
			btnNext.setTextColor(getResources().getColor(R.color.text_disable));
			btnNext.setEnabled(false);
			llNext.setEnabled(false);
		}
	}

	private void btnSearchOnClick()
	{
		if (fromActivity.equals("QRCodeActivity")) {
			// Opens the system search box filled with the current query. The submitted query comes
			// back through onNewIntent.
			startSearch(getQRQueryString(), false, null, false);
		} else {
			startSearch(getQueryString(), false, null, false);
		}
	}
	
	private void btnClearOnClick()
	{
		if (fromActivity.equals("QRCodeActivity")) {
			// Removing the saved query means the full list is also shown after the activity is
			// recreated.
			deleteQRQueryString();
		} else {
			deleteQueryString();
		}
		isAllSelect = true;
		btnSelect.setText(R.string.Select20);
		setNextButtonStatus(false);
		setClearButtonStatus(false);
		// The list is emptied before it is replaced, because the adapter still holds it until
		// setAdapter rebinds.
		dataList.clear();
		dataList = new ContactsOperation(getBaseContext()).getContactsList();
		if (dataList.size() != 0) {
			setSelectButtonStatus(true);
		} else {
			setSelectButtonStatus(false);
		}
		setAdapter();
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) 
	    {
        	// The query is stored in m_App so that a later onCreate reloads the same filtered
        	// list. The selection is reset, because the rows are new objects.
        	String queryString = intent.getStringExtra(SearchManager.QUERY);
			isAllSelect = true;
			btnSelect.setText(R.string.Select20);
			setNextButtonStatus(false);
			
			if (fromActivity.equals("QRCodeActivity")) {
				setQRQueryString(queryString);
			} else {
				setQueryString(queryString);
			}
			setClearButtonStatus(true);
			dataList.clear();
			dataList = new ContactsOperation(getBaseContext()).getContactsList(queryString);
			if (dataList.size() != 0) {
				setSelectButtonStatus(true);
			} else {
				setSelectButtonStatus(false);
			}			
			setAdapter();
        }
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Removing the list from itself empties it before it is refilled from the rows that are
		// checked now.
		selectedContactsIdList.removeAll(selectedContactsIdList);
		for (int i = 0; i < dataList.size(); i++)
		{
			Contacts c = dataList.get(i);
			if (c.isChecked()) {
				selectedContactsIdList.add(Long.valueOf(c.getId()));
			}
		}
		// Store the ids as a comma-separated list without the brackets.
		String str = selectedContactsIdList.toString();
		// Example: [12, 15] becomes "12, 15". An empty list gives "[]", which becomes "" and takes
		// the delete branch.
		str = str.substring(1,str.length()-1);
		if (str != null && str.length() > 0) {
			if (fromActivity.equals("QRCodeActivity")) {
				setQRSelectedContactsIds(str);
			} else {
				setSelectedContactsIds(str);
			}
		} else {
			if (fromActivity.equals("QRCodeActivity")) {
				deleteQRSelectedContactsIds();
			} else {
				deleteSelectedContactsIds();
			}
		}
	}
	
	/**
	 * These wrappers keep the normal mode and QR mode in separate m_App slots. Passing null clears
	 * a slot.
	 */
	private void setSelectedContactsIds(String Ids)
	{
		m_App.setSelectedContactsIds(Ids);
	}
	
	private String getSelectedContactsIds()
	{
		return m_App.getSelectedContactsIds();
	}
	
	private void deleteSelectedContactsIds()
	{
		m_App.setSelectedContactsIds(null);
	}
	
	private void setQRSelectedContactsIds(String Ids)
	{
		m_App.setQRSelectedContactsIds(Ids);
	}
	
	private String getQRSelectedContactsIds()
	{
		return m_App.getQRSelectedContactsIds();
	}
	
	private void deleteQRSelectedContactsIds()
	{
		m_App.setQRSelectedContactsIds(null);
	}
	
	private void setQueryString(String queryString)
	{
		m_App.setQueryString(queryString);
	}
	
	private String getQueryString()
	{
		return m_App.getQueryString();
	}
	
	private void deleteQueryString()
	{
		m_App.setQueryString(null);
	}
	
	private void setQRQueryString(String queryString)
	{
		m_App.setQRQueryString(queryString);
	}
	
	private String getQRQueryString()
	{
		return m_App.getQRQueryString();
	}
	
	private void deleteQRQueryString()
	{
		m_App.setQRQueryString(null);
	}
	
	/**
	 * Binds each Contacts object to a row with one checkbox. The row shows the object's own
	 * checked flag, so recycled rows never keep an old state.
	 */
	class ListAdapter extends ArrayAdapter<ContactsInfo.Contacts>
	{
		private LayoutInflater inflater;
		/**
		 * Holds only the most recently bound row, because every getView call reassigns it.
		 */
		private CheckBox checkBox;
		
		public ListAdapter(Context context, List<Contacts> objects) 
		{			

			// The resource id is 0 because getView inflates the row layout itself.
			super(context, 0, objects);			
			
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final int pos = position;
			
			if (convertView == null) {				
				
				convertView = inflater.inflate(R.layout.list_row_contacts, null);
			}
			
			final ContactsInfo.Contacts contacts = getItem(position);
			
			if (contacts != null) {
				
				checkBox = (CheckBox) convertView.findViewById(R.id.chk);
				
				checkBox.setText(contacts.getDisplayName());
				
				checkBox.setTextColor(getResources().getColor(R.color.text_off_white));
				
				// The listener is replaced before setChecked below. Otherwise the listener left on
				// a recycled row would act on the contact that row showed before.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) 
					{
						// In QR mode only the click listener changes the checked flags. This
						// listener just enables Next when a box gets checked.
						if (fromActivity.equals("QRCodeActivity")) {
							if(isChecked) {
								setNextButtonStatus(true);
							}
						} else {
							contacts.setChecked(isChecked);

							int selectCount = 0;
							for (int i = 0; i < dataList.size(); i++) {
								Contacts c = dataList.get(i);
								if (c.isChecked())
									selectCount++;
							}

							// At most 20 contacts may be selected.
							if(selectCount>20 && isChecked) {
								FragmentManager fm = getSupportFragmentManager();
								Bundle args = new Bundle();
								args.putString("MESSAGE", getResources().getText(R.string.Select_Address_Contents_Error).toString());
								NormalAlertDialog dialog = new NormalAlertDialog();
								dialog.setArguments(args);
								dialog.setBtnOkText(getString(R.string.OK));
								dialog.setOkButtonDisplay(false);
								dialog.show(fm, "dialog");

								buttonView.setChecked(false);
								contacts.setChecked(false);
							} else {
								changeNextButtonState();
								changeTextSelectBtn();
							}
						}
					}					
				});
				
				checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// For taps in QR mode, the single-choice logic runs and the list is
						// redrawn from the flags.
						if (fromActivity.equals("QRCodeActivity")) {
							controlSelectedState(pos);
							changeNextButtonState();
						}
					}
				});
				
				// Runs after both listeners are set, so binding a checked contact fires the new
				// listener with that contact's own state.
				checkBox.setChecked(contacts.isChecked());
			}
			
			return convertView;
		} 
		
		// Single selection: toggle the clicked row and uncheck all others.
		private void controlSelectedState(int pos)
		{
			// Example: row 3 is checked. Tapping row 3 unchecks everything. Tapping row 5 leaves
			// only row 5 checked. If several rows were checked, the last one counts as the
			// tapped-off row.
			int checkedPos = -1;
			for (int i = 0; i < dataList.size(); i++) {
				Contacts contacts = getItem(i);
				if (contacts.isChecked()) {
					checkedPos = i;
				}
				contacts.setChecked(false);
			}
			if (checkedPos != pos) {
				Contacts contacts = getItem(pos);
				contacts.setChecked(true);
			}
			notifyDataSetChanged();
		}
		
	}

}
