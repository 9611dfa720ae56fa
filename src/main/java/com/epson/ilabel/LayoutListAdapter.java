/*
 * Supplies one view per CatalogData item, either a list row drawn by LayoutCustomView when
 * displayType is 1 or a square ImageView cell for a grid otherwise. Each item's image is decoded
 * from its image path, retrying at smaller sample sizes, and gets a ribbon overlay when the
 * fdateList entry at the same position falls on today's local date. Grid mode divides by the
 * column count, so setDisplayWidthAndColumnNum must be called with a nonzero count before it is
 * used.
 */
package com.epson.ilabel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.epson.ilabel.utility.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class LayoutListAdapter extends ArrayAdapter<CatalogData>
{
	private Context context;
	private LayoutInflater inflater = null;
	private int index = 0;
	private ArrayList<CatalogData> items = null;
	/**
	 * 1 selects list rows; any other value selects grid cells.
	 */
	private int displayType = 1;
	private int displayWidth = 0;
	private int columnCount = 0;
	/**
	 * UTC timestamps in yyyy/MM/dd HH:mm:ss form, matched to items by position; a null or shorter
	 * list just means no ribbon for the uncovered items.
	 */
	private String[] fdateList;

	public LayoutListAdapter(Context context, ArrayList<CatalogData> items, String [] fdateList, int index) {
		super(context, 0, items);
		this.index = index;
		this.items = items;
		this.context = context;
		this.fdateList = fdateList;
		
		inflater =
			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setFdateList(String [] fdateList) {
		this.fdateList = fdateList;
	}
	
	public void setFdateList(List<String> fdateList2) {
		// Copies into a new array sized to the list, replacing any earlier one.
		this.fdateList = new String [ fdateList2.size() ];
		int i = 0;
		for (String f : fdateList2){
			this.fdateList[i++] = f;
		}
	}
	@Override
	public int getCount() {
		return ((items != null) && (items.size() >= 0) ? items.size() : 0);
	}

	@Override
	public CatalogData getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		CatalogData data = items.get(position);
		// Today in the device's local calendar, in the same yyyy/MM/dd form the parsed stamp is
		// converted to below.
		String today = (String)DateFormat.format("yyyy/MM/dd", Calendar.getInstance());
		boolean isNew = false;

		if((fdateList != null) && (fdateList.length <= position))
			LogUtils.d(LogUtils.m() + ":" );
		
		if((fdateList != null) && (fdateList.length > position) && (fdateList[position] != null))
		{
			try{
				// The stamp is read as UTC and reformatted in the local zone, so a stamp at 23:30
				// UTC counts as the next day on a device one hour ahead of UTC.
				SimpleDateFormat input = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				input.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date date = input.parse(fdateList[position]);
				SimpleDateFormat output = new SimpleDateFormat("yyyy/MM/dd");
				output.setTimeZone(TimeZone.getDefault());
				String createDate = output.format(date);
				
				isNew = createDate.equals(today);
				LogUtils.d(LogUtils.m() + ":" + data.getFileName() + ":" + position  + ":" + fdateList[position] + ":" + isNew );
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		String filePath = data.getImageName();
		
		if(displayType == 1) {
			v = getViewForList(position, v, parent, filePath, isNew);
		}
		else {
			v = getViewForThumbnail(position, v, parent, filePath, isNew);
			v.setBackgroundResource(R.drawable.catalog_thumbnail_background);
		}
		
		return v;
	}

	private View getViewForList(int position, View view, ViewGroup parent, String filePath, boolean isNew) {
		View v = view;

		if (v == null) {
			// Rows are reused through convertView; a fresh one is inflated only when none is
			// offered.
			v = inflater.inflate(R.layout.list_row_image, null);
		}
		
		// Image
		LayoutCustomView tapeView = (LayoutCustomView)v.findViewById(R.id.img_layout);
		
		Bitmap bmp = null;
		
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Mutable so the ribbon can be painted onto the decoded bitmap through a Canvas.
			options.inMutable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			
			bmp = BitmapFactory.decodeFile(filePath, options);
			if(bmp == null) {
				// Each retry halves both sides, a quarter of the pixels at 2 and a sixteenth at 4;
				// if all three attempts fail the row is returned without a new image.
				options.inSampleSize = 2;
				bmp = BitmapFactory.decodeFile(filePath, options);
				if(bmp == null) {
					options.inSampleSize = 4;
					bmp = BitmapFactory.decodeFile(filePath, options);
					if(bmp == null)
						return v;
				}
			}
			
			if (isNew){
				// The ribbon is painted at its native size in the top-left corner, before
				// LayoutCustomView scales the image.
				Bitmap bmpNewThumnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.new_ribbon_e);
				Rect rectRNSRC = new Rect(0, 0, bmpNewThumnail.getWidth(), bmpNewThumnail.getHeight());
				Rect rectRNDST = new Rect(0, 0, bmpNewThumnail.getWidth(), bmpNewThumnail.getHeight());
				if (bmpNewThumnail != null){
					Canvas canvas = null;
					canvas = new Canvas(bmp);
					canvas.drawBitmap(bmpNewThumnail, rectRNSRC, rectRNDST, null);
				}
			}
			
			tapeView.setImageBitmap(bmp);
			// Recycling here is possible because setImageBitmap kept its own copy; clearing bmp
			// keeps the finally block from recycling it a second time.
			bmp.recycle();
			bmp = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bmp != null) bmp.recycle();
		}
		
		return v;
	}

    @SuppressLint("NewApi")
	private View getViewForThumbnail(int position, View view, ViewGroup parent, String filePath, boolean isNew) {
		View v = view;
		ImageView tapeView = null;

		// The width minus 10 is split evenly; for a width of 1090 and 4 columns each cell is 270
		// pixels square.
		int cellSize = (displayWidth - 10) / columnCount;
		
		// Base bitmap
		Bitmap base = null;
		Rect baseRect = null;
		// Square bitmap the decoded image is drawn into; if decoding fails nothing is drawn onto
		// it.
		base = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.RGB_565);
		baseRect = new Rect(0, 0, cellSize, cellSize);
		Canvas cv = new Canvas(base);
		
		// Image bitmap
		Bitmap bitmap = null;
		Rect rectSRC = null;
		Rect rectDST = null;
		int posX, posY;
		int height, width;
		float scale, imgWidth, imgHeight;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		bitmap = BitmapFactory.decodeFile(filePath, options);
		
		if(bitmap == null) {
			options.inSampleSize = 2;
			bitmap = BitmapFactory.decodeFile(filePath, options);
			if(bitmap == null) {
				options.inSampleSize = 4;
				bitmap = BitmapFactory.decodeFile(filePath, options);

			}
		}
		
		if(bitmap != null) {
			height = bitmap.getHeight();
			height += 0;
			// The longer side is scaled to the cell, so a 540x270 image in a 270 cell becomes
			// 270x135 placed at (0, 67) after integer halving.
			if(bitmap.getWidth() >= height)
				width = bitmap.getWidth();
			else
				width = height;
			
			scale = (float)cellSize / width;
			imgWidth = bitmap.getWidth() * scale;
			imgHeight = height * scale;
			
			posX = (int)(cellSize - imgWidth) / 2;
			posY = (int)(cellSize - imgHeight) / 2;
			
			rectSRC = new Rect(0, 0, bitmap.getWidth(), height);
			rectDST = new Rect(posX, posY, (int)imgWidth + posX, (int)imgHeight + posY);
		}
		
		if (v == null) {
			tapeView = new ImageView(context);
			// base goes to the view before the image is drawn into it; the drawing finishes within
			// this call, before the view itself is drawn.
			tapeView.setImageBitmap(base);
			tapeView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
			tapeView.setPadding(5, 5, 5, 5);
			v = tapeView;
		} else {
			tapeView = (ImageView)v;
			tapeView.setImageBitmap(base);
		}

		if(bitmap != null){
			if (isNew){
				Bitmap bmpNewThumnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.new_ribbon_e);
				Rect rectRNSRC = new Rect(0, 0, bmpNewThumnail.getWidth(), bmpNewThumnail.getHeight());
				Rect rectRNDST = new Rect(0, 0, bmpNewThumnail.getWidth(), bmpNewThumnail.getHeight());
				if (bmpNewThumnail != null){
					Canvas canvas = null;
					canvas = new Canvas(bitmap);
					canvas.drawBitmap(bmpNewThumnail, rectRNSRC, rectRNDST, null);
				}
			}
			// The ribbon was painted onto the full-size image, so it shrinks with it here.
			cv.drawBitmap(bitmap, rectSRC, rectDST, null);
		}
		
		return v;
	}
	
	public void setDisplayType(int type) {
		displayType = type;
	}
	
	public void setDisplayWidthAndColumnNum(int displayWidth, int columnCount) {
		this.displayWidth = displayWidth;
		this.columnCount = columnCount;
	}
}
