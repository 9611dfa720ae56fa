/*
 * Shows a single-choice list of tape widths, in inches or millimetres depending on the app's
 * format, and reports the choice through a DialogCallback. onCreateDialog reads the starting width
 * from the arguments, builds one CheckListData row per list entry and checks the row whose text
 * matches it. OK converts the checked row to millimetres, applies it to every tape held by
 * TapeManager and reports null. Tapping a width below the current tape's minimum instead reports
 * that width with a "-" prefix and closes. After recreation, onResume reports the saved width and
 * dismisses the dialog.
 */
package com.epson.ilabel;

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

import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeDefines;
import com.epson.ilabel.tape.TapeManager;

import java.util.ArrayList;
import java.util.List;

public class TapeWidthDialog extends BaseDialogFragment {

	private ListView listView;
	private Button btnOk;
	private AppData app;
	private String labelMilli;
	private String selectedWidth;
	/**
	 * Current tape's minimum width in millimetres, filled by setMinimunWidth; a row tap below it
	 * is reported instead of being selected.
	 */
	private int minimumWidth = 0;
	private ArrayList<CheckListData> dataList = new ArrayList<CheckListData>();
	private ArrayAdapter<CheckListData> adapter;

	private DialogCallback callback;
	private int id;
	/**
	 * Set only when onCreateDialog receives saved state; onResume then reports the width and
	 * closes the dialog.
	 */
	boolean isRotation;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// 使用するlayoutを特定
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_tape_width, null);
		// app must be set before getParameter and makeDataList, which use it for unit conversion
		// and the width lists; getParameter must run before makeDataList so the matching row gets
		// checked.
		app = ((BaseActivity)getActivity()).m_App;
		getViewMember(view);
		setClickListener();

		getParameter(savedInstanceState);

		makeDataList();
		setMinimunWidth();
		setAdapter();

		// Dialogを作成
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);

		// 範囲外タッチでDialog閉じないようにする
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}



	private void getViewMember(View view) {
		listView = (ListView)view.findViewById(R.id.listView);
		btnOk = (Button)view.findViewById(R.id.btn_ok);
	}


	private void setClickListener() {
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				btnOkOnClick(-1);
			}
		});
	}


	/**
	 * click_pos -1 means the OK button; any other value is the index of a row narrower than the
	 * minimum. That index is used in both dataList and TAPE_WIDTH_MM_LIST_All, so the two must
	 * share the same order.
	 */
	private void btnOkOnClick(int click_pos) {

		if(-1 != click_pos){
			String selectedW = "";
			int[] widthList = TapeDefines.TAPE_WIDTH_MM_LIST_All;
			for (int i = 0; i < dataList.size(); i++) {
				CheckListData data = dataList.get(i);

				if (i == click_pos) {
					selectedW = String.valueOf(widthList[i]);
					break;
				}
			}

			// The "-" prefix sets this result apart from the OK path's null; if no row matches
			// click_pos only "-" is sent.
			callback.onDialogOK(this.id, "-" + selectedW);
		}
		else{
			// Copies the checked row's text into selectedWidth; if no row is checked, the earlier
			// value stays.
			saveSelectedWidth();

			int mmWidth;
			// In US format the rows hold inch-style text, which is converted back to millimetres;
			// otherwise the row text must be a plain integer.
			if(app.isUSFormat()){
				mmWidth = Utility.tapeWidthInchStyleToMm(selectedWidth, app);
			}
			else{
				mmWidth = Integer.parseInt(selectedWidth);
			}

			// 全テープの幅を設定
			TapeManager tapeManager = TapeManager.getInstance();

			// Every tape gets the same width, not only the current one.
			for (int i = 0; i < tapeManager.getTapeCount(); i++){
				tapeManager.getTape(i).setTapeWidthMM(mmWidth);
			}

			callback.onDialogOK(this.id, null);
		}

		dismiss();
	}

	private void saveSelectedWidth(){
		for (int i = 0; i < dataList.size(); i++) {
			CheckListData data = dataList.get(i);

			if (data.isChecked()) {
				selectedWidth = data.getText();
				break;
			}
		}
	}

	public void setDialogCallback(DialogCallback callback, int id) {
		this.callback = callback;
		this.id = id;
	}

	private void getParameter(Bundle savedInstanceState){
		// The caller must supply TAPE_WIDTH as a millimetre string; an empty string falls back to
		// the current tape's minimum width.
		selectedWidth = getArguments().getString("TAPE_WIDTH");

		if(selectedWidth.length() == 0){
			TapeManager tapeManager = TapeManager.getInstance();
			Tape tape = tapeManager.getCurrentTape();
			// This local shadows the field of the same name; the field itself is set later by
			// setMinimunWidth.
			int minimumWidth = tape.getTapeMiniWidth();
			selectedWidth = String.valueOf(minimumWidth);
		}

		//inch mode
		if(Utility.isUSLanguage()){
			selectedWidth = Utility.tapeWidthMmToInchStyle(Integer.parseInt(selectedWidth), app);
		}

		// On recreation, the millimetre string saved in onSaveInstanceState replaces the argument
		// value.
		if(null != savedInstanceState){
			isRotation = true;
			this.id = savedInstanceState.getInt("ID");
			selectedWidth = savedInstanceState.getString("SELECTED_WIDTH");
		}

	}

	private void setAdapter() {

		adapter = new ListAdapter(getActivity().getApplicationContext(), dataList);
		listView.setAdapter(adapter);
	}

	/**
	 * A row is checked only when its text equals selectedWidth exactly, as String.equals compares
	 * it; for example "12" matches "12" but not "12.0".
	 */
	private void makeDataList() {

		String[] dataArray;
		if(app.isUSFormat()){
			dataArray = app.getTapeWidthInchList().split(",");
		}
		else{
			dataArray = app.getTapeWidthList().split(",");
		}

		for (int i = 0; i < dataArray.length; i++) {

			boolean selected = false;

			if(dataArray[i].equals(selectedWidth)){
				selected = true;
			}

			CheckListData data = new CheckListData(dataArray[i], selected);
			dataList.add(data);

		}

	}

	private void setMinimunWidth(){
		TapeManager tapeManager = TapeManager.getInstance();
		Tape tape = tapeManager.getCurrentTape();
		minimumWidth = tape.getTapeMiniWidth();

		Log.e("minimum width", String.valueOf(minimumWidth));

	}

	/**
	 * rdo and tv are scratch fields, reassigned on each getView call.
	 */
	class ListAdapter extends ArrayAdapter<CheckListData>{

		private LayoutInflater inflater;
		private RadioButton rdo;
		private TextView tv;

		public ListAdapter(Context context, List<CheckListData> objects) {
			super(context, 0, objects);
			inflater = getActivity().getLayoutInflater();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their old views, so the text, click listener and check state are
			// all reset below.
			if(null == convertView){
				convertView = inflater.inflate(R.layout.list_row_tapewidth, null);
			}
			final CheckListData data = getItem(position);

			if(null != data){

				rdo = (RadioButton)convertView.findViewById(R.id.rdo);
				tv = (TextView)convertView.findViewById(R.id.tv);
				tv.setText(data.getText() + app.getUnitText());

				rdo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						String text = data.getText();
						int selectVal;

						// The row text is converted to millimetres to compare with minimumWidth;
						// in US language it goes from a fraction to decimal inches to millimetres.
						if(Utility.isUSLanguage()){
							selectVal = Utility.inchToMm(Utility.fractionToDecimal(text));
						}
						else{
							selectVal = Integer.valueOf(text);
						}

						// A narrower width is never checked: btnOkOnClick(position) reports it and
						// dismisses the dialog.
						if(selectVal < minimumWidth){
							//selected tape is narrower than the minimum width, report it to the callback
							btnOkOnClick(position);
						}
						else{
							// Clearing every row first keeps at most one row checked.
							for (int i = 0; i < dataList.size(); i++) {
								CheckListData cd = dataList.get(i);
								cd.setChecked(false);
							}
							data.setChecked(true);
						}

						// Redraws the rows so each radio button shows its row's isChecked state.
						notifyDataSetChanged();
					}
				});

				rdo.setChecked(data.isChecked());

			}

			return convertView;
		}

	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the id and the width are saved; onResume takes the callback from AppData instead.
		outState.putInt("ID", this.id);
		saveSelectedWidth();

		//save current selected tape width's mm value
		int mmWidth;
		if(app.isUSFormat()){
			mmWidth = Utility.tapeWidthInchStyleToMm(selectedWidth, app);
		}
		else{
			try {
				mmWidth = Integer.parseInt(selectedWidth);
			} catch (NumberFormatException e) {
				// If the non-US text is not an integer, SELECTED_WIDTH is left out of the bundle.
				return;
			}

		}

		outState.putString("SELECTED_WIDTH", mmWidth + "");

	}


	@Override
	public void onResume() {

		super.onResume();
		// After recreation the checked width is reported as it stands, without the "-" prefix and
		// without being applied to the tapes, and the dialog closes.
		if(true == isRotation){

			AppData appData = ((BaseActivity)getActivity()).getApp();
			callback = appData.getDialogCallback();
			saveSelectedWidth();
			callback.onDialogOK(this.id, selectedWidth);
			dismiss();
		}

	}

}
