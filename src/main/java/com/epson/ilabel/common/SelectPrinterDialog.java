/*
 * Shows a single-choice list of fixed printer model names and reports the choice through the
 * parent fragment manager. The initial index comes from the "SELECT_ID" argument, or from saved
 * state after recreation. makeDataList marks that row as checked, and ListAdapter renders each row
 * as a radio button. Pressing OK finds the checked row, posts its name and index as the
 * "SelectPrinterKey" fragment result, and dismisses the dialog.
 */
package com.epson.ilabel.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.epson.ilabel.R;

import java.util.ArrayList;
import java.util.List;

public class SelectPrinterDialog extends DialogFragment {

	/**
	 * Order matters: the index sent with the result is a position in this array.
	 */
	private static final String[] PRINTER_LIST = {
		"LW-PX400",
		"LW-C410",
		"LW-PX800",
		"LW-600P",
		"OK600P",
		"LW-1000P",
		"OK1000P",
		"LW-Z710",
		"LW-Z5010",
		"LW-Z5000",
		"LW-C610"
	};

	private ArrayList<CheckListData> dataList = new ArrayList<CheckListData>();
	private ListView listView;
	private Button btnOk;
	private int id;
	private String selectedPrinter;
	private ArrayAdapter<CheckListData> adapter;
	private int selectId;

    boolean isRotation;

    /**
     * An empty arguments Bundle is set so callers can add SELECT_ID to it; a missing SELECT_ID
     * reads as 0, the first model.
     */
    public SelectPrinterDialog() {
        setArguments(new Bundle());
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dlgView = inflater.inflate(R.layout.dialog_select_printer, null);
		selectId = 0;
		getViewMember(dlgView);
		setClickListener();
		// Must run before makeDataList, which reads selectId to choose the checked row; the
		// adapter is set only after the list is filled.
		getParameter(savedInstanceState);
		makeDataList();
		setAdapter();
		Dialog dlg = new Dialog(getActivity());
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(dlgView);
		// Touching outside does not dismiss the dialog; the OK button is the only control that
		// closes it.
		dlg.setCanceledOnTouchOutside(false);
		return(dlg);
	}

	private void getViewMember(View dlgView) {
		listView = (ListView)dlgView.findViewById(R.id.listView);
		btnOk = (Button)dlgView.findViewById(R.id.btn_ok);
	}

	private void setClickListener() {
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnOkOnClick(DialogInterface.BUTTON_POSITIVE);
			}
		});
	}

	private void btnOkOnClick(int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			saveSelectedPrinter();
            notifySelectPrinter(selectedPrinter, selectId);
		}
		dismiss();
	}

	/**
	 * Takes the first checked row. If none is checked, selectedPrinter and selectId keep their
	 * previous values, which for a fresh dialog are null and the argument index.
	 */
	private void saveSelectedPrinter() {
		for (int i = 0; i < dataList.size(); i++) {
			CheckListData data = dataList.get(i);
			if (data.isChecked()) {
				selectedPrinter = data.getText();
				selectId = i;
				break;
			}
		}
	}

	private void getParameter(Bundle inState) {
        selectId = getArguments().getInt("SELECT_ID");

        if (inState != null) {
            isRotation = true;
            id = inState.getInt("ID");
            selectId = inState.getInt("SELECT_ID");
            selectedPrinter = inState.getString("SELECTED_PRINTER");
        }
	}

	private void setAdapter() {
		adapter = new ListAdapter(getActivity().getApplicationContext(), dataList);
		listView.setAdapter(adapter);
	}

	private void makeDataList() {
		for (int i = 0; i < PRINTER_LIST.length; i++) {
            boolean bChecked = (i == selectId);
			CheckListData data = new CheckListData(PRINTER_LIST[i], bChecked);
			dataList.add(data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ID", id);
		// Reads the current checks first, so recreation restores the row the user last picked
		// rather than the opening one.
		saveSelectedPrinter();
		outState.putInt("SELECT_ID", selectId);
		outState.putString("SELECTED_PRINTER", ""+selectedPrinter);
	}

    private void notifySelectPrinter(String printerName, int selectId) {
        Bundle bundle = new Bundle();
        bundle.putString("printerName", printerName);
        bundle.putInt("index", selectId);
        getParentFragmentManager().setFragmentResult("SelectPrinterKey", bundle);
    }

	class ListAdapter extends ArrayAdapter<CheckListData> {
		private LayoutInflater inflater;
		private RadioButton rdo;
		private TextView tv;
		public ListAdapter(Context context, List<CheckListData> users) {
			super(context, 0, users);
			inflater = getActivity().getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_row_printer_dialog, null);
			}
			final CheckListData data = getItem(position);
			if (data != null) {
				rdo = convertView.findViewById(R.id.rdo);
				tv = convertView.findViewById(R.id.tv);
				tv.setText(data.getText());
				// Clearing every item and then checking this one keeps exactly one row selected;
				// notifyDataSetChanged redraws the rows so the other radio buttons turn off.
				rdo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						for (int i = 0; i < dataList.size(); i++) {
							CheckListData checkData = dataList.get(i);
							checkData.setChecked(false);
						}
						data.setChecked(true);
						notifyDataSetChanged();
					}
				});
				// Set on every call because convertView may be a recycled row that showed another
				// item's state.
				rdo.setChecked(data.isChecked());
			}
			return (convertView);
		}
	}
}
