/*
 * Pages through symbol categories; each page is a prebuilt view holding a GridView whose adapter
 * is a SymbolGridviewAdapter. When a page is instantiated and its grid adapter still has no
 * images, getImage reads that page's entry from the image path list. It decodes each listed bitmap
 * from assets at reduced size and hands the result to the grid adapter. setResouce and
 * setImgPathList must be called before the first page is instantiated, and the path list must line
 * up with the view list by position.
 */
package com.epson.ilabel.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;

import com.epson.ilabel.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SymbolFragmentPagerAdapter extends PagerAdapter {
	private List<View> viewList;
	private List<HashMap<String, Object>> imgPathList;
	private Resources _resouces;
	private Activity _activity;

	public SymbolFragmentPagerAdapter(List<View> viewList) {
		this.viewList = viewList;
	}

	@Override
	public Object instantiateItem(ViewGroup viewGroup, int positon) {
		
		View view = (View) viewList.get(positon);
		Object obj = ((GridView) view.findViewById(R.id.gridView_symbol)).getAdapter();
		SymbolGridviewAdapter symbolGadapter = (SymbolGridviewAdapter)obj;
		
		// Images load only the first time a page is shown; later instantiations reuse the list
		// already held by the grid adapter.
		if(symbolGadapter.getLstImage().size() == 0){
			symbolGadapter.setLstImage(getImage(this.imgPathList.get(positon)));
		}
		
		viewGroup.addView(view);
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
		// instantiateItem returns the page view itself as the key, so a page matches only its own
		// view.
		return view.equals(obj);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		View view = (View) viewList.get(position);
		SymbolGridviewAdapter adapter = (SymbolGridviewAdapter)((GridView) view.findViewById(R.id.gridView_symbol)).getAdapter();
		return adapter.getCategoryName();
	}

	public void setViewList(List<View> list) {
		this.viewList = list;
	}

	public List<View> getViewList() {
		return this.viewList;
	}
	
	public void setActivity(Activity act1)
	{
		this._activity = act1;		
	}
	
	public void setResouce(Resources resouce)
	{
		this._resouces = resouce;
		
	}
	
	public void setImgPathList(List<HashMap<String, Object>> imgList)
	{
		this.imgPathList = imgList;
	}
	
	/**
	 * Each map needs a SubPath prefix and a Path list of names, and each file opened is SubPath +
	 * name + ".bmp". Example: SubPath "a/" and name "b" open asset "a/b.bmp".
	 */
	private List<HashMap<String, Object>> getImage(HashMap<String, Object> mapPathName) {
		List<HashMap<String, Object>> imgList = new ArrayList<HashMap<String, Object>>();
		BitmapFactory.Options opt = null;
		
		String subPath = mapPathName.get("SubPath").toString();
		List<String> lstPath = (List<String>) mapPathName.get("Path");
		
		// decode at a lower resolution
		opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = false;
        opt.inPreferredConfig = Bitmap.Config.ALPHA_8;
        // A sample size of 4 decodes a quarter of the width and height, so a 400x400 bitmap comes
        // back as 100x100.
        opt.inSampleSize = 4;
		
		try
		{
			for(String path : lstPath)
			{
				final String fileName = subPath + path + ".bmp";
				
				_resouces.getAssets().toString();
				final Bitmap img1;
				try (InputStream is = _resouces.getAssets().open(fileName)) {
					img1 = BitmapFactory.decodeStream(is, null, opt);
				}
				
				// Each entry carries the keys image and path, which SymbolGridviewAdapter reads.
				HashMap<String,Object> imgHash =new HashMap<String,Object>() {
					{						
						put("image",img1);
						put("path", fileName);
					}
				};
				
				imgList.add(imgHash);
			}
		}catch(OutOfMemoryError e)
		{
			// An out-of-memory error or a failing asset ends the loop, but the images decoded so
			// far are still returned, so a page can show fewer symbols than its list names.
			System.gc();
			
		}catch(IOException e) {}
		return imgList;
	}

}
