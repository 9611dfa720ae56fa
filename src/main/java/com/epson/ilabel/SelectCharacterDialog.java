/*
 * Shows a single-choice list of characters supplied through the fragment arguments, with the row
 * equal to SELECTED_CHARACTER pre-checked. IS_START_CHARACTER picks whether the title reads as a
 * start or a stop character. Tapping a row's radio button moves the check to that row, sends its
 * text to the callback together with the id given in setDialogCallback, and dismisses the dialog.
 * After recreation the id comes back from saved state, and the callback is taken from the hosting
 * activity, which must then be a BarCodeActivity.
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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SelectCharacterDialog extends BaseDialogFragment{
	
	private ListView listView;
	private TextView title;
	private ArrayList<CheckListData> dataList;
	private ArrayAdapter<CheckListData> adapter;
	private DialogCallback callback;
	
	private String selectedCharacter;
	private ArrayList<String> characterList;
	private boolean isStartCaracter;
	private int id;

	public SelectCharacterDialog(){
		dataList = new ArrayList<CheckListData>();
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//レイアウトをViewとして読み込む
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_character, null);
		//各Viewオブジェクト取得
		getViewMember(view);
		// Must follow getViewMember, because getParameter sets the title view, and must precede
		// makeDataList, which reads the argument values.
		getParameter(savedInstanceState);
		makeDataList();
		setAdapter();
		
		Dialog dialog = new Dialog(getActivity());
		//標準のタイトルは表示しない
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Viewを現在のダイアログ画面に設定する
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	private void getViewMember(View view){
		
		listView = (ListView)view.findViewById(R.id.listView);
		title = (TextView)view.findViewById(R.id.title);
	}
	
	
	private void getParameter(Bundle savedInstanceState){
		
		Bundle bundle = getArguments();
		selectedCharacter = bundle.getString("SELECTED_CHARACTER");
		characterList = bundle.getStringArrayList("CHARACTER_LIST");
		isStartCaracter = bundle.getBoolean("IS_START_CHARACTER");
		
		if(isStartCaracter){
			title.setText(R.string.Start_Character);
		}else{
			title.setText(R.string.Stop_Character);
		}
		
		if (savedInstanceState != null) {
			//メモリ不足での強制終了の場合、savedInstanceStateは空ではない。
			id = savedInstanceState.getInt("ID");
			// The callback field is not saved, so it is rebuilt here from the host activity; this
			// cast fails if the host is not a BarCodeActivity.
			callback = (BarCodeActivity)getActivity();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ID", this.id);
	}
	
	private void makeDataList(){
		for(int i = 0; i < characterList.size(); i++){
			String text = characterList.get(i);
			boolean checked;
			// Every entry equal to selectedCharacter is checked, so duplicates all start checked,
			// and a value absent from the list leaves none checked.
			if(text.equals(selectedCharacter)){
				checked = true;
			}else{
				checked = false;
			}
			CheckListData data = new CheckListData(text, checked);
			dataList.add(data);
		}
	}
	
	private void setAdapter(){
		adapter = new ListAdapter(getActivity().getApplicationContext(), dataList);
		listView.setAdapter(adapter);
	}
	
	class ListAdapter extends ArrayAdapter<CheckListData>{
		
		private LayoutInflater inflater;
		private RadioButton rdo;
		private TextView tv;
		 
	     public ListAdapter(Context context , List<CheckListData> objects) {
		            super( context , 0 , objects );
		            inflater = getActivity().getLayoutInflater();
		 }
	     
	     @Override
	     public View getView(int position, View convertView, ViewGroup parent) {
	    	 
	    	 // Recycled rows keep their old views, so the text, the listener and the check state
	    	 // are rebound on each call.
	    	 if(convertView == null){
	    		 convertView = inflater.inflate(R.layout.list_row_categorylist, null);
	    	 }
	    	 
				final CheckListData data;
				
				data = (CheckListData)getItem(position);
				
				if(data != null){

					rdo = (RadioButton)convertView.findViewById(R.id.rdo);
					
					tv = (TextView)convertView.findViewById(R.id.tv);
					tv.setText(data.getText());
					
					rdo.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							
							for(int i = 0; i < dataList.size(); i++){
								dataList.get(i).setChecked(false);
							}
							data.setChecked(true);
							notifyDataSetChanged();
							// The callback receives the chosen character text as its data, just
							// before the dialog is dismissed.
							callback.onDialogOK(id, data.getText());
							dismiss();
						}
					});
				
					rdo.setChecked(data.isChecked());
				}
	    	 return convertView;
	     }
	}
	
	/**
	 * Sets the callback and the id echoed back in onDialogOK; on first creation this is the only
	 * place the callback is set.
	 */
	public void setDialogCallback(DialogCallback callback, int id){
		this.callback = callback;
		this.id = id;
	}

}
