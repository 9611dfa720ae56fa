/*
 * Feeds a grid of symbol images for one category from a list of maps, each holding a decoded
 * bitmap under image and its asset path under path. The list may start empty and be filled later
 * through setLstImage. getCategoryName supplies the category that the pager shows as a page title.
 */
package com.epson.ilabel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.epson.ilabel.R;

import java.util.HashMap;
import java.util.List;

public class SymbolGridviewAdapter extends BaseAdapter {

	private List<HashMap<String, Object>> lstImage;
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private String strCategory;
	
	public String getCategoryName() {
		return strCategory;
	}

	public SymbolGridviewAdapter(Context context, String categoryName, List<HashMap<String, Object>> list) {
		super();
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
		lstImage = list;
		strCategory = categoryName;
	}

	@Override
	public int getCount() {
		return lstImage.size();
	}

	@Override
	public Object getItem(int position) {
		HashMap<String, Object> item = lstImage.get(position);
		// Returns the asset path string rather than the map, so callers of getItem receive the
		// symbol's file path.
		return item.get("path");
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
    	// holder pattern
    	ViewHolder holder;
    	// A new cell stores its ImageView in a holder set as the view's tag, so recycled cells
    	// skip the findViewById lookup.
    	if (view == null) {
			view = mLayoutInflater.inflate(R.layout.symbol_gridview_item, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) view.findViewById(R.id.symbol_item_imageview);
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}

		HashMap<String, Object> hashMap = lstImage.get(position);

		holder.imageView.setImageBitmap((Bitmap) hashMap.get("image"));

		return view;
	}

	private class ViewHolder {
		public ImageView imageView;
		public TextView textView;
	}

	/**
	 * Only swaps the list reference; no change notification is sent from here.
	 */
	public void setLstImage(List<HashMap<String, Object>> lstImage) {
		this.lstImage = lstImage;
	}

	public List<HashMap<String, Object>> getLstImage() {
		return lstImage;
	}
}
