/*
 * Passes status broadcasts from the observer service or the agent to whichever fragment currently
 * holds a given tag. register and unregister must be called with matching contexts, bracketing the
 * period in which updates should arrive. Each broadcast looks the fragment up again and unpacks
 * the information and status maps for it.
 */
package com.epson.ilabel.common.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Map;

public class PrinterStatusReceiver {

    private FragmentManager mFragmentManager;

    private String mCallbackTag;

    public PrinterStatusReceiver(FragmentManager fragmentManager, String fragmentTag) {
        mFragmentManager = fragmentManager;
        mCallbackTag = fragmentTag;
    }

    public void register(Context context) {
        IntentFilter statusFilter = new IntentFilter(PrinterStatusObserverService.UpdateStatusAction);
        // Not exported, so only this app's own status broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mUpdateStatusReceiver, statusFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mUpdateStatusReceiver, statusFilter);
        }
    }

    public void unregister(Context context) {
        context.unregisterReceiver(mUpdateStatusReceiver);
    }

    private BroadcastReceiver mUpdateStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The fragment is looked up on every broadcast, so a fragment replaced under the same
            // tag still gets updates. If no fragment is found, or it does not implement
            // UpdateStatusListener, the broadcast is ignored.
            Fragment fragment = mFragmentManager.findFragmentByTag(mCallbackTag);

            if (fragment instanceof UpdateStatusListener) {
                @SuppressWarnings("unchecked")
                Map<String, String> information = (Map<String, String>) intent.getSerializableExtra(PrinterStatusObserverService.PrinterInformationKey);
                // Either map may be null: the service omits a null status, and the agent's
                // notifyPrinterStatus sends no information.
                @SuppressWarnings("unchecked")
                Map<String, Integer> map = (Map<String, Integer>) intent.getSerializableExtra(PrinterStatusObserverService.PrinterStatusKey);
                ((UpdateStatusListener) fragment).onUpdateStatus(information, map);
            }
        }
    };

    public interface UpdateStatusListener {
        void onUpdateStatus(Map<String, String> information, Map<String, Integer> status);
    }
}
