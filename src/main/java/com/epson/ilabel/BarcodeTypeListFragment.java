/*
 * Presents a list of barcode kinds and, on a tap, opens the matching editor fragment in place of
 * the list, passing along the settings this fragment holds. Every setting, including printer
 * information, initial status, toolbar visibility, QR availability and the CSV column data, lives
 * in the arguments Bundle so it is still there after the fragment is recreated. onCreateView
 * builds the list, the click handler maps the tapped label to QR code, Data Matrix or a linear
 * barcode type, and showFragment copies the CSV values and performs the replace transaction.
 */
package com.epson.ilabel;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.io.Serializable;
import java.util.Map;

public class BarcodeTypeListFragment extends FragmentBase {
    private static final String CsvColumnTextKey = "COLUMNS_TEXT";
    private static final String CsvCurrentColmnKey = "CURRENT_COLUMN";
    private static final String CsvMaxColumnKey = "MAX_COLUMN";
    private String mColumnsText;
    private int mCurrentColumn = 1;
    private ListView mListView;
    private int mMaxColumn;

    /**
     * An empty Bundle is attached at construction so the setters below can be called before the
     * fragment is added; setArguments is not allowed once the fragment's state has been saved.
     */
    public BarcodeTypeListFragment() {
        setArguments(new Bundle());
    }

    public void setShowsQRCode(boolean z) {
        getArguments().putBoolean("ShowsQRCode", z);
    }

    private boolean showsQRCode() {
        return getArguments().getBoolean("ShowsQRCode");
    }

    public void setShowsToolbar(boolean z) {
        getArguments().putBoolean("ShowsToolbar", z);
    }

    private boolean showsToolbar() {
        // Toolbar visibility defaults to shown when the caller never set it, while QR availability
        // defaults to false.
        return getArguments().getBoolean("ShowsToolbar", true);
    }

    /**
     * A map that is not Serializable is not stored, and getPrinterInformation then returns null;
     * setInitialPrinterStatus follows the same rule.
     */
    public void setPrinterInformation(Map<String, String> map) {
        if (map instanceof Serializable) {
            getArguments().putSerializable("PrinterInformation", (Serializable) map);
        }
    }

    private Map<String, String> getPrinterInformation() {
        return (Map) getArguments().getSerializable("PrinterInformation");
    }

    public void setInitialPrinterStatus(Map<String, Integer> map) {
        if (map instanceof Serializable) {
            getArguments().putSerializable("InitialPrinterStatus", (Serializable) map);
        }
    }

    private Map<String, Integer> getInitialPrinterStatus() {
        return (Map) getArguments().getSerializable("InitialPrinterStatus");
    }

    public void setCsvColumnText(String str) {
        // The literal keys used here match the CsvColumnTextKey, CsvMaxColumnKey and
        // CsvCurrentColmnKey constants, so both spellings address the same Bundle entries.
        getArguments().putString("COLUMNS_TEXT", str);
    }

    private String getCsvColumnText() {
        return getArguments().getString("COLUMNS_TEXT");
    }

    public void setCsvMaxColumn(int i) {
        // The value goes into both the arguments and the field; onCreateView later reloads the
        // field from the arguments.
        getArguments().putInt("MAX_COLUMN", i);
        this.mMaxColumn = i;
    }

    private int getCsvMaxColumn() {
        return getArguments().getInt("MAX_COLUMN");
    }

    public void setCsvCurrentColumn(int i) {
        getArguments().putInt("CURRENT_COLUMN", i);
    }

    private int getCsvCurrentColumn() {
        return getArguments().getInt("CURRENT_COLUMN");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View viewOnCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        // A null view from the base class ends setup early, so no list or click handler is
        // installed.
        if (viewOnCreateView == null) {
            return null;
        }
        this.mListView = (ListView) viewOnCreateView.findViewById(R.id.listView);
        final ArrayAdapter arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item_off_white);
        // The two 2D codes are added first only when enabled, which shifts every position: with
        // them shown, position 0 is QR code and position 2 is CODE39; without them, CODE39 is
        // position 0.
        if (showsQRCode()) {
            arrayAdapter.add(getString(R.string.BarcodeType_QRCode));
            arrayAdapter.add(getString(R.string.DataMatrix));
        }
        arrayAdapter.add(getString(R.string.BarcodeType_CODE39));
        arrayAdapter.add(getString(R.string.BarcodeType_CODE128));
        arrayAdapter.add(getString(R.string.BarcodeType_ITF));
        arrayAdapter.add(getString(R.string.BarcodeType_CODABAR));
        arrayAdapter.add(getString(R.string.BarcodeType_UPCA));
        arrayAdapter.add(getString(R.string.BarcodeType_UPCE));
        arrayAdapter.add(getString(R.string.BarcodeType_EAN8));
        arrayAdapter.add(getString(R.string.BarcodeType_EAN13));
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // The handler matches on the displayed text rather than the position, so it works
                // whether or not the 2D entries were added.
                String str = (String) arrayAdapter.getItem(i);
                if (TextUtils.equals(str, getString(R.string.BarcodeType_QRCode))) {
                    QRCodeFragment qRCodeFragment = new QRCodeFragment();
                    // The child gets this list's callback target tag, printer data and toolbar
                    // flag here; the CSV values are added later in showFragment.
                    qRCodeFragment.setCallbackTargetTag(BarcodeTypeListFragment.this.getCallbackTargetTag());
                    qRCodeFragment.setPrinterInformation(BarcodeTypeListFragment.this.getPrinterInformation());
                    qRCodeFragment.setInitialPrinterStatus(BarcodeTypeListFragment.this.getInitialPrinterStatus());
                    qRCodeFragment.setShowsToolbar(BarcodeTypeListFragment.this.showsToolbar());
                    showFragment(qRCodeFragment);
                    return;
                }
                if (TextUtils.equals(str, getString(R.string.DataMatrix))) {
                    DataMatrixFragment dataMatrixFragment = new DataMatrixFragment();
                    dataMatrixFragment.setCallbackTargetTag(BarcodeTypeListFragment.this.getCallbackTargetTag());
                    dataMatrixFragment.setPrinterInformation(BarcodeTypeListFragment.this.getPrinterInformation());
                    dataMatrixFragment.setInitialPrinterStatus(BarcodeTypeListFragment.this.getInitialPrinterStatus());
                    dataMatrixFragment.setShowsToolbar(BarcodeTypeListFragment.this.showsToolbar());
                    showFragment(dataMatrixFragment);
                    return;
                }
                // Display labels map to the SDK's own type names: Codabar becomes NW7, EAN-8
                // becomes JAN8 and EAN-13 becomes JAN13. A label matching none of them yields a
                // null type.
                LWPrintBarcode.Type type = TextUtils.equals(str, getString(R.string.BarcodeType_CODE39)) ? LWPrintBarcode.Type.CODE39 : TextUtils.equals(str, getString(R.string.BarcodeType_CODE128)) ? LWPrintBarcode.Type.CODE128 : TextUtils.equals(str, getString(R.string.BarcodeType_ITF)) ? LWPrintBarcode.Type.ITF : TextUtils.equals(str, getString(R.string.BarcodeType_CODABAR)) ? LWPrintBarcode.Type.NW7 : TextUtils.equals(str, getString(R.string.BarcodeType_UPCA)) ? LWPrintBarcode.Type.UPCA : TextUtils.equals(str, getString(R.string.BarcodeType_UPCE)) ? LWPrintBarcode.Type.UPCE : TextUtils.equals(str, getString(R.string.BarcodeType_EAN8)) ? LWPrintBarcode.Type.JAN8 : TextUtils.equals(str, getString(R.string.BarcodeType_EAN13)) ? LWPrintBarcode.Type.JAN13 : null;
                LinearBarcodeFragment linearBarcodeFragment = new LinearBarcodeFragment();
                linearBarcodeFragment.setBarcodeType(type);
                linearBarcodeFragment.setCallbackTargetTag(BarcodeTypeListFragment.this.getCallbackTargetTag());
                linearBarcodeFragment.setPrinterInformation(BarcodeTypeListFragment.this.getPrinterInformation());
                linearBarcodeFragment.setInitialPrinterStatus(BarcodeTypeListFragment.this.getInitialPrinterStatus());
                linearBarcodeFragment.setShowsToolbar(BarcodeTypeListFragment.this.showsToolbar());
                showFragment(linearBarcodeFragment);
            }
        };
        this.mListView.setAdapter(arrayAdapter);
        this.mListView.setOnItemClickListener(onItemClickListener);
        // The CSV values are copied from the arguments into fields each time the view is built;
        // getInt yields 0 for a column key that was never set.
        this.mColumnsText = getCsvColumnText();
        this.mCurrentColumn = getCsvCurrentColumn();
        this.mMaxColumn = getCsvMaxColumn();
        return viewOnCreateView;
    }

    private void showFragment(Fragment fragment) {
        // If a fragment of the same class is already registered under its class-name tag, nothing
        // happens, which keeps repeated taps from stacking duplicate editors.
        if (fragment != null && getParentFragmentManager().findFragmentByTag(fragment.getClass().getName()) == null) {
            // Each editor type takes the CSV column text, current column and maximum column in its
            // own way; Data Matrix receives all three through one call whose argument order is
            // text, max, then current.
            if (fragment instanceof LinearBarcodeFragment) {
                LinearBarcodeFragment linearBarcodeFragment = (LinearBarcodeFragment) fragment;
                linearBarcodeFragment.setCsvColumnText(getCsvColumnText());
                linearBarcodeFragment.setCsvCurrentColumn(getCsvCurrentColumn());
                linearBarcodeFragment.setCsvMaxColumn(getCsvMaxColumn());
            } else if (fragment instanceof QRCodeFragment) {
                QRCodeFragment qRCodeFragment = (QRCodeFragment) fragment;
                qRCodeFragment.setCsvColumnText(getCsvColumnText());
                qRCodeFragment.setCsvCurrentColumn(getCsvCurrentColumn());
                qRCodeFragment.setCsvMaxColumn(getCsvMaxColumn());
            } else if (fragment instanceof DataMatrixFragment) {
                DataMatrixFragment dataMatrixFragment = (DataMatrixFragment) fragment;
                dataMatrixFragment.setCSVColumnInfo(getCsvColumnText(), getCsvMaxColumn(), getCsvCurrentColumn());
            }
            FragmentTransaction fragmentTransactionBeginTransaction = getParentFragmentManager().beginTransaction();
            // Using the class name as the tag is what the duplicate check above looks up; adding
            // the transaction to the back stack lets Back return to this list.
            fragmentTransactionBeginTransaction.replace(R.id.view_root_container, fragment, fragment.getClass().getName());
            fragmentTransactionBeginTransaction.addToBackStack(null);
            fragmentTransactionBeginTransaction.commit();
            suppressTapEventTransiently();
        }
    }

    private void suppressTapEventTransiently() {
        suppressTouchEventTransiently(500);
    }
}
