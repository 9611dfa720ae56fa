/*
 * Lists the online service names from a string array resource. Tapping one opens the browse
 * fragment for that service. The new fragment is limited to images and documents and receives this
 * fragment's callback target tag. It replaces the root container and is added to the back stack so
 * back returns here.
 */
package com.epson.ilabel.onlineservice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.epson.ilabel.FragmentBase;
import com.epson.ilabel.R;

import java.util.EnumSet;

public class OnlineServiceListFragment extends FragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentResourceId(R.layout.fragment_online_service);
        setTitle(getString(R.string.Online_Service_Title));
        setHeaderLeftButtonType(HeaderButtonType.None);
        setHeaderRightButtonType(FragmentBase.HeaderButtonType.None);

        View view = super.onCreateView(inflater, container, savedInstanceState);
        ListView listView = view.findViewById(R.id.list_item);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.item_online_service_name,
                getResources().getStringArray(R.array.online_service_names));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Touch events are suppressed for 500 ms through the base class while the
                // transaction is started.
                suppressTouchEventTransiently(500L);

                // The array is read again with the same resource as the adapter, so the position
                // maps to the tapped name.
                String serviceName = getResources().getStringArray(R.array.online_service_names)[position];
                OnlineServiceFragmentBase fragment = new OnlineServiceBrowseFragment();
                // The name must equal one of the service strings that OnlineServiceFragmentBase
                // compares against, or the browse view gets no client.
                fragment.setServiceName(serviceName);
                ((OnlineServiceBrowseFragment)fragment).setAllowedFileTypes(
                    EnumSet.of(OnlineServiceBrowseFragment.FileType.Image,
                        OnlineServiceBrowseFragment.FileType.Document));
                fragment.setCallbackTargetTag(getCallbackTargetTag());
                // The class name is used as the fragment tag.
                getParentFragmentManager().beginTransaction()
                    .replace(R.id.view_root_container, fragment, fragment.getClass().getName())
                    .addToBackStack(null)
                    .commit();
            }
        });
        return view;
    }
}
