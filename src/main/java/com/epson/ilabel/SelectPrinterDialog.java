/*
 * Shows a fixed list of eight printer models as radio rows, pre-checking the index given by the
 * SELECT_ID argument. Radio taps only move the check, and the OK button reports the checked
 * model's name to the callback and dismisses. On recreation the id, index and name come back from
 * saved state. onResume then takes the callback from AppData, reports the checked index rather
 * than the name, and dismisses at once. A callback may therefore receive either a String or an
 * Integer for the same id.
 */
package com.epson.ilabel;

import android.app.Dialog;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

public class SelectPrinterDialog extends BaseDialogFragment {

	/**
	 * A row's position in this array is the selectId value stored and reported for it.
	 */
	private final static String[] PRINTER_LIST = { "LW-PX400", "LW-C410",
			"LW-PX800", "LW-600P", "OK600P", "LW-1000P", "OK1000P", "LW-Z710" };

	private ListView listView;
	private Button btnOk;

	private ArrayList<CheckListData> dataList;
	private ArrayAdapter<CheckListData> adapter;
	private DialogCallback callback;
	boolean isRotation;

	// 保存するデータ
	private int selectId;
	private String selectedPrinter;

	private int id;

	public SelectPrinterDialog() {
		dataList = new ArrayList<CheckListData>();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// レイアウトをViewとして読み込む
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_select_printer, null);

		// bundleからの値がなかったときのために初期値を設定
		selectId = 0;

		// 各Viewオブジェクト取得
		getViewMember(view);
		// クリックリスナの設定
		setClickListener();
		// bundleから値を取得
		getParameter(savedInstanceState);
		// リスト作成
		makeDataList();
		// Adapter設定
		setAdapter();

		Dialog dialog = new Dialog(getActivity());
		// 標準のタイトルは表示しない
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Viewを現在のダイアログ画面に設定する
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	private void getViewMember(View view) {

		listView = (ListView) view.findViewById(R.id.listView);
		btnOk = (Button) view.findViewById(R.id.btn_ok);
	}

	private void setClickListener() {
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// -1 picks the branch that reports the printer name instead of an index.
				btnOkOnClick(-1);
			}
		});
	}

	private void btnOkOnClick(int click_pos) {

		// Any other value reports the index of the first checked row, or the earlier selectId if
		// no row is checked.
		if(click_pos != -1){
			//選択位置の取得
			for (int i = 0; i < dataList.size(); i++) {
				CheckListData data = dataList.get(i);
				if (data.isChecked()) {
					selectId = i;
					break;
				}
			}

			callback.onDialogOK(id, selectId);
		} else {
			//選択中のプリンター名取得
			saveSelectedPrinter();
			// If no row is checked, selectedPrinter keeps its earlier value, which can be null on
			// first creation.
			callback.onDialogOK(id, selectedPrinter);			
		}
		
		dismiss();
	}

	// 現在選択中のプリンター名を保存しておく
	private void saveSelectedPrinter() {

		for (int i = 0; i < dataList.size(); i++) {
			CheckListData data = dataList.get(i);
			if (data.isChecked()) {

				// dataより表示名を取得しておく
				selectedPrinter = data.getText();
				// 選択位置を取得しておく
				selectId = i;
				break;
			}
		}
	}

	private void getParameter(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// getInt gives 0 when the key is missing, the same as the default set in onCreateDialog.
		selectId = bundle.getInt("SELECT_ID");
		
		if (savedInstanceState != null) {
			// メモリ不足での強制終了の場合、savedInstanceStateは空ではない。
			isRotation = true;
			id = savedInstanceState.getInt("ID");
			// Saved state overrides the argument, so a selection changed inside the dialog
			// survives recreation.
			selectId = savedInstanceState.getInt("SELECT_ID");
			// 選択中のテキストも取得しておく
			selectedPrinter = savedInstanceState.getString("SELECTED_PRINTER");
		}
	}

	public void setDialogCallback(DialogCallback callback, int id) {
		this.callback = callback;
		this.id = id;
	}

	private void setAdapter() {
		adapter = new ListAdapter(getActivity().getApplicationContext(),
				dataList);
		listView.setAdapter(adapter);
	}

	private void makeDataList() {
		for (int i = 0; i < PRINTER_LIST.length; i++) {
			boolean checked = false;
			// A selectId outside 0 to 7 leaves every row unchecked.
			if (i == selectId) {
				checked = true;
			} else {
				checked = false;
			}

			CheckListData data = new CheckListData(PRINTER_LIST[i], checked);
			dataList.add(data);
		}
	}

	class ListAdapter extends ArrayAdapter<CheckListData> {

		private LayoutInflater inflater;
		private RadioButton rdo;
		private TextView tv;

		public ListAdapter(Context context, List<CheckListData> objects) {
			super(context, 0, objects);
			inflater = getActivity().getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.list_row_printer_dialog, null);
			}

			final CheckListData data;

			data = (CheckListData) getItem(position);

			if (data != null) {

				rdo = (RadioButton) convertView.findViewById(R.id.rdo);

				tv = (TextView) convertView.findViewById(R.id.tv);
				tv.setText(data.getText());

				rdo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Unlike SelectCharacterDialog, a tap here only moves the check; nothing
						// is reported until OK.
						for (int i = 0; i < dataList.size(); i++) {
							dataList.get(i).setChecked(false);
						}
						data.setChecked(true);
						notifyDataSetChanged();
					}
				});

				rdo.setChecked(data.isChecked());
			}
			return convertView;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ID", this.id);
		// Reads the current check from the rows first, so the saved index and name match what the
		// user last tapped.
		saveSelectedPrinter();
		outState.putInt("SELECT_ID", this.selectId);
		// Appending "" stores a null name as the text "null".
		outState.putString("SELECTED_PRINTER", selectedPrinter + "");
	}

	@Override
	public void onResume() {
		super.onResume();

		// isRotation is set only when getParameter saw a saved state, so a freshly shown dialog
		// skips this.
		if (isRotation) {
			// ステートの取得
			AppData app = ((BaseActivity)getActivity()).getApp();
			// The host must have registered itself with AppData again, as
			// QRCodeBarCodeReceiveActivity does in onRestoreInstanceState.
			callback = app.getDialogCallback();
			
			saveSelectedPrinter();
			callback.onDialogOK(id, selectId);
			dismiss();
		}
	}

}
