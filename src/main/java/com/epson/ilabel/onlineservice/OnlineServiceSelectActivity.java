/*
 * Shows a menu of two online storage services, Dropbox and Google Drive, and opens the browsing
 * activity for the one tapped. The adapter's labels come from string resources, and a tap is
 * routed by comparing the tapped label with the Dropbox string.
 */
package com.epson.ilabel.onlineservice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.ilabel.BaseActivity;
import com.epson.ilabel.R;

public class OnlineServiceSelectActivity extends BaseActivity {
    ListView m_listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_service_select);

        final ArrayAdapter<String>  adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {
            // Reuses the stock row view and only recolours its text for the dark screen
            // background.
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView)super.getView(position, convertView, parent);
                textView.setTextColor(getResources().getColor(R.color.text_off_white));
                return textView;
            }
        };
        adapter.add(getString(R.string.OnlineService_Dropbox));
        adapter.add(getString(R.string.OnlineService_GoogleDrive));

        m_listView   = (ListView)findViewById(R.id.listView);
        m_listView.setAdapter(adapter);

        setButtonOnClickListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the adapter and listeners once the activity is destroyed.
        m_listView.setAdapter(null);
        m_listView.setOnItemClickListener(null);
        m_listView.setOnItemSelectedListener(null);
    }

    private void setButtonOnClickListener() {
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickList(view, position, id);
            }
        });
    }

    private void clickList(View view, int position, long id) {
        final String item = (String)m_listView.getItemAtPosition(position);
        // Any label other than the Dropbox one opens the Google Drive screen; neither intent
        // carries extras.
        if (item.equals(getString(R.string.OnlineService_Dropbox))) {
            Intent intent = new Intent(this, DropBoxActivity.class);
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(this, GoogleDriveActivity.class);
            startActivity(intent);
        }
    }
}
