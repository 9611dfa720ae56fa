/*
 * Test helpers that read the names shown in a fragment's file list and tap one by name; tapItem
 * finds the position through listed, clicks it, then calls AppHost.passTime.
 */
package com.epson.ilabel.onlineservice;

import android.widget.ListView;
import androidx.fragment.app.Fragment;
import com.epson.ilabel.AppHost;
import com.epson.ilabel.R;
import java.util.ArrayList;
import java.util.List;

/** What a user sees and taps in the online services' file lists. */
final class OnlineServiceScreens {
    private OnlineServiceScreens() {
    }

    static List<String> listed(Fragment fragment) {
        ListView list = fragment.getView().findViewById(R.id.list_item);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Every adapter item must be an OnlineServiceItem, or the cast fails.
            names.add(((OnlineServiceItem) list.getItemAtPosition(i)).name());
        }
        return names;
    }

    static void tapItem(Fragment fragment, String name) throws InterruptedException {
        ListView list = fragment.getView().findViewById(R.id.list_item);
        // Duplicate names resolve to the first match.
        int position = listed(fragment).indexOf(name);
        list.performItemClick(null, position, position);
        AppHost.passTime(1500);
    }
}
