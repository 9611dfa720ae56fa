// Stand-in for the label printer's SDK: printer discovery. There is no network search; it reports
// the one simulated printer, whose model, name and address come from Java system properties
// (lwprint.model, lwprint.name, lwprint.host), on a background thread.
package com.epson.lwprint.sdk;

import android.content.Context;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

public class LWPrintDiscoverPrinter {
    static final String TYPE_TCP = "_pdl-datastream._tcp.local.";

    private final List<String> mServiceTypes;
    private final List<String> mNameFilter;
    private volatile LWPrintDiscoverPrinterCallback mCallback;
    private volatile boolean mDiscovering;

    public LWPrintDiscoverPrinter(List<String> serviceTypes) {
        this(serviceTypes, null, EnumSet.of(LWPrintDiscoverConnectionType.ConnectionTypeAll));
    }

    public LWPrintDiscoverPrinter(List<String> serviceTypes, List<String> nameFilter,
            EnumSet<LWPrintDiscoverConnectionType> flags) {
        mServiceTypes = serviceTypes;
        mNameFilter = nameFilter;
    }

    public void setCallback(LWPrintDiscoverPrinterCallback callback) {
        mCallback = callback;
    }

    public void startDiscover(Context context) {
        mDiscovering = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> info = simulatedPrinter();
                boolean typeMatches = mServiceTypes == null || mServiceTypes.isEmpty()
                        || mServiceTypes.contains(info.get("type"));
                boolean nameMatches = mNameFilter == null || mNameFilter.isEmpty()
                        || mNameFilter.contains(info.get("product"));
                LWPrintDiscoverPrinterCallback callback = mCallback;
                if (mDiscovering && typeMatches && nameMatches && callback != null) {
                    callback.onFindPrinter(LWPrintDiscoverPrinter.this, info);
                }
            }
        }, "LWPrintDiscover").start();
    }

    public void stopDiscover() {
        mDiscovering = false;
    }

    /** The information of the simulated printer, as discovery reports it. */
    static HashMap<String, String> simulatedPrinter() {
        String model = System.getProperty("lwprint.model", "LW-C610");
        // The product name that the printer announces: the form listed for the model, e.g. with
        // the maker's prefix in parentheses, or the bare model name.
        String product = model;
        for (String name : new LWPrintProductInformation().getBonjourSupportModels()) {
            if (name.equals(model) || name.endsWith(" " + model + ")")) {
                product = name;
            }
        }
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("name", System.getProperty("lwprint.name", model));
        info.put("host", System.getProperty("lwprint.host", "127.0.0.1"));
        info.put("port", "9100");
        info.put("domain", "local.");
        info.put("type", TYPE_TCP);
        info.put("product", product);
        info.put("usbmdl", model);
        return info;
    }
}
