package com.epson.ilabel.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.epson.ilabel.R;

import java.util.List;

/**
 * Category list of the form and symbol screens: one text row per category name, in list order, so
 * a tapped row's position is the category's page in the pager.
 */
public class FormCategoryListviewAdapter extends ArrayAdapter<String> {

	public FormCategoryListviewAdapter(Context context, List<String> categoryList) {
		super(context, R.layout.simple_list_item_off_white, categoryList);
	}
}
