/*
 * Shows a single-choice list of eight tape widths and reports the choice in millimetres. When
 * Utils.isUSLanguage() is true the labels are inch fractions; otherwise they are millimetres.
 * onCreateDialog finds the views, reads the starting width from the "TAPE_WIDTH" argument or from
 * saved state, builds the rows with the matching one checked, and attaches the adapter. The OK
 * button converts the checked label back to mm, posts it as a fragment result under
 * "REQUEST_TAPE_WIETH" and dismisses. Tapping a row below the minimum width closes the dialog
 * without a result, and a recreated dialog reports its selection through the DialogCallback in
 * onResume and closes.
 */
package com.epson.ilabel.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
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

/**
 * TapeWidthListDialog
 */
public class TapeWidthDialog extends DialogFragment {

	/**
	 * Millimetre widths in the same order as the row labels from makeDataList, so row index i
	 * stands for TAPE_WIDTH_MM_LIST_All[i]; both hold eight entries.
	 */
	public static final int[] TAPE_WIDTH_MM_LIST_All = {  4,  6,  9, 12, 18, 24, 36, 50 };
	private ArrayAdapter<CheckListData> adapter;
	private ArrayList<CheckListData> dataList = new ArrayList<CheckListData>();
	private DialogCallback callback;
	private Button btnOk;
	private ListView listView;
	private String selectedWidth;
	private int id;
	boolean isRotation;
	private String labelMilli;
	/**
	 * Lower bound in mm copied from the arguments; the default 0 lets every row be selected.
	 */
	private int minimumWidth = 0;

	/*
		MinimumTapeWidth:minimun tape width
	 */
	public TapeWidthDialog() {
		// The arguments bundle exists from construction so setMinimumTapeWidth can store into it
		// before the dialog is shown.
		setArguments(new Bundle());
	}

	public void setMinimumTapeWidth(int minimumWidth) {
		getArguments().putInt("MinimumTapeWidth", minimumWidth);
	}

	private int getMinimumTapeWidth() {
		return getArguments().getInt("MinimumTapeWidth", 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Step order matters: views are found before the listener is set, and selectedWidth is
        // read before makeDataList compares each label with it.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_tape_width, null);
        getViewMember(view);
        setClickListener();
        getParameter(savedInstanceState);
        makeDataList();
        setMinimunWidth();
        setAdapter();

        // dialog showing.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
	}

    /**
     * getViewMember
     */
    private void getViewMember(View v)  {
        listView = (ListView)v.findViewById(R.id.listView);
        btnOk    = (Button)  v.findViewById(R.id.btn_ok);
    }

	/**
	 * setClickListener
	 */
	private void setClickListener() {
        btnOk.setOnClickListener(new View.OnClickListener()    {
            @Override
            public void onClick(View view)    {
                btnOkOnClick(-1);
            }
        });
	}

    /**
     * [OK] button onClick()
     */
    private void btnOkOnClick(int clickPosition) {
		// -1 marks the OK button; a row position means a tap on a width below the minimum, which
		// only dismisses without posting a result.
		if (clickPosition == -1) {
			saveSelectedWidth();
			// In US mode the label is an inch fraction converted back to mm; otherwise it is mm
			// digits, e.g. "12" parses to 12.
			int tapeWidth = Utils.isUSLanguage() ? Utils.tapeWidthInchStyleToMm(selectedWidth):Integer.parseInt(selectedWidth); // file format unit:mm
			// request tape width
			Bundle result = new Bundle();
			result.putInt("mmWidth", tapeWidth);
			// A listener must register under this exact key, spelling included, to read the width
			// from "mmWidth".
			getParentFragmentManager().setFragmentResult("REQUEST_TAPE_WIETH", result);
		} else {
			for (int i = 0; i < dataList.size(); i++) {
				if (dataList.get(i).isChecked()) {
					String.valueOf(TAPE_WIDTH_MM_LIST_All[i]);
					break;
				}
			}
		}
		dismiss();
    }

    /**
     * Takes the label of the first checked row; with no row checked, selectedWidth keeps its
     * earlier value.
     */
    private void saveSelectedWidth() {
		for (int i = 0; i < dataList.size(); i++) {
			CheckListData c = dataList.get(i);
			if (c.isChecked()) {
				selectedWidth = c.getText();
				break;
			}
		}
	}

	/**
	 * getParameter
	 */
    private void getParameter(Bundle savedInstanceState) {
        // The argument holds a width in mm as digits; in US mode it becomes the inch label so it
        // can match the row text, and parseInt throws if it is missing or not numeric.
        selectedWidth = getArguments().getString("TAPE_WIDTH");
		if (Utils.isUSLanguage()) {
			selectedWidth = Utils.tapeWidthMmToInchStyle(Integer.parseInt(selectedWidth));
		}

        // Saved state means the fragment is being recreated: the saved width, stored as mm text,
        // replaces the argument, and isRotation makes onResume finish the dialog.
        if (savedInstanceState != null) {
        	isRotation = true;
            id           = (int)  savedInstanceState.getInt("ID");
            selectedWidth = (String)savedInstanceState.getString("SELECTED_WIDTH");
        }
    }

    /**
     * setDialogCallback
     */
    public void setDialogCallback(DialogCallback callback, int id)    {
        this.callback = callback;
        this.id       = id;
    }

    /**
     * setAdapter
     */
    private void setAdapter() {

        adapter = new ListAdapter(getActivity().getApplicationContext(), dataList);

        listView.setAdapter(adapter);
    }

	// make data for recycle view
    private void makeDataList() {
    	// The two label sets follow the order of TAPE_WIDTH_MM_LIST_All, and these strings are
    	// what selectedWidth is compared with and what the OK path converts.
    	String textData = "";
    	String[] data = null;
        if (Utils.isUSLanguage()) {
        	textData = "1/6,1/4,3/8,1/2,3/4,1,1-1/2,2";
			data = textData.split(",");
		} else {
        	textData = "4,6,9,12,18,24,36,50";
			data = textData.split(",");
		}

        for (int i = 0; i < data.length; i++) {

            // Exact string match, so selectedWidth must be in the labels' style: in mm mode "12"
            // checks the fourth row.
            boolean isChecked = data[i].equals(selectedWidth);

            CheckListData c = new CheckListData(data[i], isChecked);
            dataList.add(c);
        }
    }

	private void setMinimunWidth() {
		minimumWidth = getMinimumTapeWidth();
		Log.e("minimum width", String.valueOf(minimumWidth));
	}

	/**
     * onSaveInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle outState)    {
        super.onSaveInstanceState(outState);

        outState.putInt("ID", id);
		saveSelectedWidth();

		// The saved width is always mm text; in mm mode a non-numeric or null label returns here,
		// so only ID is saved.
		int savingWidth = 0;
		if (Utils.isUSLanguage()) {
			savingWidth = Utils.tapeWidthInchStyleToMm(selectedWidth);
		} else {
			try {
				savingWidth = Integer.parseInt(selectedWidth);
			} catch (NumberFormatException e) {
				return;
			}
		}
        outState.putString("SELECTED_WIDTH", savingWidth + "");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Is recreating ?
        if (isRotation)    {
			// Runs only for a recreated dialog: it passes the checked label to the callback and
			// closes instead of staying open.
			saveSelectedWidth();
            callback.onDialogOK(id, selectedWidth);
            dismiss();
        }
    }

    /**
	 * ListAdapter
	 */
	 class ListAdapter extends ArrayAdapter<CheckListData> {
		private LayoutInflater inflater;
		private RadioButton rdo;
		private TextView tv;

		public ListAdapter(Context context, List<CheckListData> list) {
			super(context, 0, list);
			this.inflater = getActivity().getLayoutInflater();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_row_tapewidth, null);
			}

			final CheckListData data = (CheckListData)getItem(position);

			if (data != null) {
				rdo = (RadioButton)convertView.findViewById(R.id.rdo);
				tv  = (TextView)  convertView.findViewById(R.id.tv);

				tv.setText(data.getText() + Utils.getUnitText(getContext()));

				rdo.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                      	  String clickedString = data.getText();
                      	  int clickedWidth = 0;
                      	  if (Utils.isUSLanguage()) {
							  // In US mode the fraction label goes through decimal inches to mm,
							  // and the int cast drops any fractional millimetre before the
							  // comparison.
							  clickedWidth = (int)Utils.inchToMm(Utils.fractionToDecimal(clickedString));
                      	  } else {
                      	  	  clickedWidth = Integer.valueOf(clickedString);
                      	  }

                      	  // A width below the minimum closes the dialog via btnOkOnClick with the
                      	  // row position and leaves the checks as they were; otherwise the tapped
                      	  // row becomes the only checked one.
                      	  if (clickedWidth < minimumWidth) {
                      	      // clicked width is narrower than the minimum width: close the dialog
                      	  	  btnOkOnClick(position);
						  } else {
							  for (int i = 0; i < dataList.size(); i++) {
								  CheckListData c = dataList.get(i);
								  c.setChecked(false);
							  }
							  data.setChecked(true);
						  }

                          // Redraws all rows so the previously checked radio button is cleared on
                          // screen.
                          notifyDataSetChanged();
                      }
                });

				// Set from the model on every call because row views are recycled.
				rdo.setChecked(data.isChecked());
			}

			return convertView;
		}
	}
}
