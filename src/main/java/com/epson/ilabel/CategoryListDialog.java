package com.epson.ilabel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * To display the category list
 */
public class CategoryListDialog extends DialogFragment {

    private ListView listView;
    private Button btnOk;
    private Button btnCancel;
    private ArrayAdapter<CheckListData> adapter;
    private ArrayList<CheckListData> dataList = new ArrayList<CheckListData>();
    private String[] categoryName;
    private int selectedIndex;
    private DialogCallback callback;
    private int id;
    boolean isRotation;

    /**
     * Order matters: views are looked up before listeners are set, and getParameter must run
     * before makeDataList, which needs categoryName and selectedIndex.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_category_list, null);

        // Get the members in view of the dialog
        getViewMember(dialogView);

        // Set click listener
        setClickListener();

        // Initialize the value to be set as the return value passed to the caller
        getParameter(savedInstanceState);

        // Make dataList to be set in the list
        makeDataList();

        // Set adapter to the list
        setAdapter();

        // Set the content of the dialog
        Dialog dialog = new Dialog(getActivity());
        // requestWindowFeature has to come before setContentView; the platform throws if a feature
        // is requested after content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        // Adjust the font of button according to the size
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {


                // This runs in the show listener because the button's width and height are only
                // read once the dialog is shown; before layout both are 0.
                Paint paint = new Paint();
                float size = Utility.getFontSize(btnCancel.getText().toString(),
                        btnCancel.getWidth(), btnCancel.getHeight(), 16, paint);
                btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

            }
        });
        // Touching outside does not close the dialog, so it closes through OK, Cancel or the back
        // key.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Get the members in view of the dialog
     *
     * @param dialogView
     */
    private void getViewMember(View dialogView) {
        listView = (ListView) dialogView.findViewById(R.id.listView);
        btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
    }

    /**
     * Set click listener
     */
    private void setClickListener() {
        btnOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                btnOkOnClick();
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                btnCancelOnClick();
            }
        });
    }

    /**
     * The OK button is clicked
     */
    private void btnOkOnClick() {
        saveSelectedIndex();


        //When the rotation, momentarily check the information changes from AppData for regeneration
        if(isRotation){
            // After recreation, setDialogCallback is not called again, so callback is null here
            // and is read back from AppData instead. The host must be a BaseActivity.
            AppData app = ((BaseActivity)getActivity()).getApp();
            callback = app.getDialogCallback();
        }

        // Present the return value in a callback (onDialogOK)
        callback.onDialogOK(id, selectedIndex);
        dismiss();
    }

    /**
     * Cancel button is clicked
     */
    private void btnCancelOnClick() {
        ((BaseActivity)getActivity()).getApp().setDialogCallback(null);
        // No result reaches the caller on cancel; only the callback kept in AppData is cleared.
        dismiss();
    }

    /**
     * Keep the selected radio button
     */
    private void saveSelectedIndex(){
        // The first checked row wins. The row click handler unchecks every other row, so at most
        // one is checked. If none is checked, selectedIndex keeps its previous value.
        for (int i = 0; i < dataList.size(); i++) {
            CheckListData data = dataList.get(i);
            // If you select the radio button of the data for the selected index
            if (data.isChecked()) {
                selectedIndex = i;
                // Exit the loop because the radio button has been selected
                break;
            }
        }
    }

    /**
     * Initialize the value to be set as the return value passed to the caller
     *
     * @param savedInstanceState
     */
    private void getParameter(Bundle savedInstanceState) {
        // The arguments must hold "CATEGORY_NAME" as a String[]. They are retained across
        // recreation, so the names always come from here.
        Bundle parameter = getArguments();
        // String array to set in the list
        categoryName = (String[]) parameter.getSerializable("CATEGORY_NAME");

        // Index of the selected radio button
        if(savedInstanceState == null) {
            // getInt returns 0 for a missing key, so the first row is then selected. An index
            // outside the list leaves every row unchecked.
            selectedIndex = parameter.getInt("SELECTED_CATEGORY_INDEX");
        } else {
            isRotation = true;
            // id and the index come from the saved state because the caller's setDialogCallback
            // values are not kept when the fragment is recreated.
            id = savedInstanceState.getInt("ID");
            selectedIndex = savedInstanceState.getInt("SELECTED_CATEGORY_INDEX");
        }
    }

    /**
     * Set adapter to the listView
     */
    private void setAdapter() {
        // The adapter shares dataList, so row clicks change the same CheckListData objects that
        // saveSelectedIndex reads.
        adapter = new ListAdapter(getActivity().getApplicationContext(), dataList);
        listView.setAdapter(adapter);
    }

    /**
     * Set the category list to the list
     */
    private void makeDataList() {
        // For example, 3 names with selectedIndex 1 give checked flags false, true, false.
        for (int i = 0; i < categoryName.length; i++) {
            // Check whether or not you select a radio button
            boolean checked = selectedIndex == i;
            // Generate data to be set in one row of the list
            CheckListData data = new CheckListData(categoryName[i], checked);
            dataList.add(data);
        }
    }

    /**
     * Set callback that handles events in the caller
     *
     * @param callback
     */
    public void setDialogCallback(DialogCallback callback, int id) {
        // Call this before showing the dialog. id is returned unchanged as the first argument of
        // onDialogOK.
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the data
        outState.putInt("ID", this.id);
        // This syncs selectedIndex with the current checks, so a restored dialog shows the user's
        // pick rather than the original argument.
        saveSelectedIndex();
        outState.putInt("SELECTED_CATEGORY_INDEX", this.selectedIndex);
    }

    /**
     * The custom adapter used for making each row of the list
     */
    class ListAdapter extends ArrayAdapter<CheckListData> {

        private LayoutInflater inflater;
        private RadioButton rdo;
        private TextView tv;

        /**
         * Constructor
         *
         * @param context
         * @param objects
         */
        public ListAdapter(Context context, List<CheckListData> objects) {
            // Resource 0 is passed because getView below inflates its own row layout.
            super(context, 0, objects);
            inflater = CategoryListDialog.this.getActivity().getLayoutInflater();
        }

        /**
         * Implementing this class, so that you can describe the processing of changing the data to actually display
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Rows are recycled, so the listener and checked state below are reset on every
                // call.
                convertView = inflater.inflate(R.layout.list_row_categorylist, null);
            }
            // Get the data to be displayed in one row from the array that we will use to list
            final CheckListData data = getItem(position);
            // If things are containing data
            if (data != null) {

                rdo = (RadioButton) convertView.findViewById(R.id.rdo);
                tv = (TextView) convertView.findViewById(R.id.tv);
                tv.setText(data.getText());

                // When the radio button is clicked, all values of the checked checked property is changed to false
                rdo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Make all radio buttons from the outside is not selected
                        for (int i = 0; i < dataList.size(); i++) {
                            dataList.get(i).setChecked(false);
                        }
                        // Only the radio button that you click on is checked
                        data.setChecked(true);
                        // This redraws all rows so the previously checked button shows as
                        // unchecked.
                        ListAdapter.this.notifyDataSetChanged();
                    }
                });
                // Set the value such as whether or not the radio button is selected
                rdo.setChecked(data.isChecked());
            }
            return convertView;
        }
    }
}
