// Stand-in for the label printer's SDK: the callback of printer discovery.
package com.epson.lwprint.sdk;

import java.util.Map;

public interface LWPrintDiscoverPrinterCallback {
    void onFindPrinter(LWPrintDiscoverPrinter discoverPrinter, Map<String, String> info);

    void onRemovePrinter(LWPrintDiscoverPrinter discoverPrinter, Map<String, String> info);
}
