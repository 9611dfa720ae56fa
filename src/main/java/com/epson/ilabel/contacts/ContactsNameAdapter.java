/*
 * Supplies the rows of a contact list, showing each contact's display name either as a checkbox
 * or, when the source identifier is QRCodeFragment, as plain text. Checkbox changes and clicks on
 * a row are forwarded to the owning ContactsFragment, and each click then redraws the list.
 * setContentList and setSourceIdentifier must both be called before the list asks for rows.
 */
package com.epson.ilabel.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.epson.ilabel.ContactsFragment;
import com.epson.ilabel.R;

import java.util.List;

public class ContactsNameAdapter extends BaseAdapter {

	protected List<ContactsInfo.Contacts> contentList;
    ContactsFragment contactsFragment = null;
    LayoutInflater layoutInflater = null;
    String mFromFragment = null;
    Context context;
    
    // コンストラクタ
    public ContactsNameAdapter(Context context,ContactsFragment _contactsFragment) {
        super();
        this.context = context;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contactsFragment = _contactsFragment;
    }


    public void setContentList(List<ContactsInfo.Contacts> _ContentList) {
        contentList = _ContentList;
    }
    
    public void setSourceIdentifier(String _fromFragment) {
    	mFromFragment = _fromFragment;
    }
    
    @Override
    /**  アイテムの数を返す */
	public int getCount() {
		// Requires setContentList to have been called first; the list is used as given.
		return contentList.size();
	}

	@Override
    public Object getItem(int position) {
         return contentList.get(position);
    }

	@Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id follows the position rather than the contact if the
        // order changes.
        return position;
    }

	@Override
    public View getView(final int pos, View view, ViewGroup parent) {
		if (view == null) {
			// Rows are recycled: a reused view keeps its old listeners until they are replaced
			// below.
			view = layoutInflater.inflate(R.layout.fragment_contacts_listview, parent, false);
		}

		CheckBox nameCheckBox = (CheckBox) view.findViewById(R.id.checkBox_name);
		TextView nameTextView = (TextView) view.findViewById(R.id.textView_name);
		final ContactsInfo.Contacts contacts = (ContactsInfo.Contacts) getItem(pos);
		final boolean isChecked = contacts.isChecked();

		if (contacts != null) {
			String name = contacts.getDisplayName();
			nameCheckBox.setText(name);
			nameTextView.setText(name);

			if (isChecked) {
				view.setBackgroundColor(contactsFragment.getColor2(R.color.background_black));
			}
			else {
				view.setBackgroundColor(contactsFragment.getColor2(R.color.background_black));
			}

            // リスナー取得設定
			nameCheckBox.setOnCheckedChangeListener(  // override CompoundButton.OnCheckedChangeListener
					new CheckBox.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
                            // ListItemチェックON/OFF.
							contactsFragment.ListInChanged(contacts, buttonView, isChecked);

						}

			});

			nameCheckBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					contactsFragment.ListInClick(pos);
					notifyDataSetChanged();
				}
			});
            
			// This runs after the change listener is attached. On a recycled row whose box state
			// differs, ListInChanged is therefore called for this contact during binding.
			nameCheckBox.setChecked(contacts.isChecked());

		}
		
		// Both views have their visibility set on every call, so a recycled row shows the right
		// one for the current source.
		if(mFromFragment.equals("QRCodeFragment")) {
			nameCheckBox.setVisibility(View.GONE);
			nameTextView.setVisibility(View.VISIBLE);

			nameTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					contactsFragment.ListInClick(pos);

					// notifyDataSetChanged makes the visible rows rebind and show the state
					// changed by the click.
					notifyDataSetChanged();
				}
			});
		} else {
			nameCheckBox.setVisibility(View.VISIBLE);
			nameTextView.setVisibility(View.GONE);
		}

		return view;
	}
}
