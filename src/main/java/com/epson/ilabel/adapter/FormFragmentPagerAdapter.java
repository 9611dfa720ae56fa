package com.epson.ilabel.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pager of form categories. Each page is a prebuilt fragment_form_page_view whose tag is a
 * ViewHolder with its list and thumbnail grid; the caller fills their adapters.
 */
public class FormFragmentPagerAdapter extends PagerAdapter {
	private List<View> viewList;

	public FormFragmentPagerAdapter(List<View> viewList) {
		this.viewList = viewList;
	}

	@Override
	public Object instantiateItem(ViewGroup viewGroup, int position) {
		View view = viewList.get(position);
		viewGroup.addView(view);
		// The page view itself is the key object, which is why isViewFromObject compares the view
		// with it.
		return view;
	}

	@Override
	public void destroyItem(ViewGroup viewGroup, int position, Object obj) {
		viewGroup.removeView((View) obj);
	}

	@Override
	public int getCount() {
		return viewList == null ? 0 : viewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view.equals(obj);
	}

	/**
	 * The views of one page: the list (R.id.listView_catalog) and the thumbnail grid
	 * (R.id.gridView_catalog).
	 */
	public static class ViewHolder {
		public ListView listView;
		public GridView gridView;
	}
}
