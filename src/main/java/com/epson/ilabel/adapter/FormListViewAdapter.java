/*
 * Supplies saved forms from FormInfoManager to a list, using either a row layout or a thumbnail
 * layout. Each item shows its stored bitmap file if it has a path, or otherwise a live preview
 * drawn by the form's first tape renderer. Views are recycled through a ViewHolder stored in the
 * view's tag. A "new" mark appears when the form's UTC save date, converted to the device time
 * zone, matches today's date.
 */
package com.epson.ilabel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.epson.ilabel.R;
import com.epson.ilabel.TapePreviewItemView;
import com.epson.ilabel.common.FormInfo;
import com.epson.ilabel.common.FormInfoManager;
import com.epson.ilabel.draw.renderer.TapeRenderer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class FormListViewAdapter extends BaseAdapter {

	private Context mContext = null;
	private LayoutInflater mLayoutInflater = null;
	private FormInfoManager mFileManager = null;

	String mBitmapDirPath = null;
	private String strCategory = null;
	/**
	 * 0 selects the list row and 1 the thumbnail. Other values fall back to the list row.
	 */
	int mViewType;  // List or Thumbnail

	public FormListViewAdapter(int type, Context context, String category,
			FormInfoManager fileManager, String dirPath) {
		mViewType = type;
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mFileManager = fileManager;
		strCategory = category;
		mBitmapDirPath = dirPath;
	}

	public String getCategoryName() {
		return strCategory;
	}

	@Override
	public int getCount() {
		return mFileManager.getFileCount();
	}

	@Override
	public Object getItem(int position) {
		return mFileManager.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the manager's order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			if (mViewType == 0) {
				convertView = mLayoutInflater.inflate(R.layout.fragment_form_listview, null);
			} else if (mViewType == 1) {
				convertView = mLayoutInflater.inflate(R.layout.fragment_form_thumbnail_view, null);
			} else {
				convertView = mLayoutInflater.inflate(R.layout.fragment_form_listview, null);
			}

			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(
					R.id.view_imageView);
			holder.previewView = (TapePreviewItemView) convertView.findViewById(
					R.id.view_preview);
			holder.newMarkView = (ImageView) convertView.findViewById(R.id.image_new_mark);

			// These preview settings are applied once per inflated view and survive recycling.
			// Thumbnails are centred, and list rows are left-aligned.
			holder.previewView.setDrawsSelection(false);
			holder.previewView.setScaleMode(TapePreviewItemView.ScaleMode.AspectFit);
			if (mViewType == 1) {
				holder.previewView.setHorizontalAlign(TapePreviewItemView.HorizontalAlign.Center);
			} else {
				holder.previewView.setHorizontalAlign(TapePreviewItemView.HorizontalAlign.Left);
			}

			// The holder is stored so a recycled convertView skips the lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			FormInfo fi = null;
			fi = mFileManager.getFile(position);
			if (fi != null) {
				String bmpName = fi.bitmapFilePath;

				// With no bitmap path, the first renderer is prepared and drawn. The image view is
				// cleared so a recycled row does not keep an old bitmap.
				if (bmpName == null || bmpName.isEmpty()) {
					TapeRenderer renderer = (TapeRenderer) fi.loadRendererList().get(0);
					renderer.prepare();
					holder.previewView.setRenderer(renderer.getBorderMarginRenderer());
					holder.previewView.invalidate();
					holder.imageView.setImageBitmap(null);
					holder.imageView.setVisibility(View.GONE);
					holder.previewView.setVisibility(View.VISIBLE);
				}
				else {
					// The bitmap is decoded from disk on every bind and may be null if the file is
					// missing.
					Bitmap bmp = fileLoadBitmap(bmpName);
					holder.imageView.setImageBitmap(bmp);
					holder.previewView.setVisibility(View.GONE);
					holder.imageView.setVisibility(View.VISIBLE);
				}

				/* 日付取得 */
				Calendar today = Calendar.getInstance();
				/* フォーマット */
				String strFormat = "yyyy/MM/dd";
				String todayDate = (String) DateFormat.format(strFormat, today);
				boolean isTodayDate = false;
				// The save date and time are parsed as UTC and reformatted as a local date. For
				// example, 23:30 UTC in a UTC+9 zone becomes the next local day before the
				// comparison with today.
				if (fi.fdate != null && fi.ftime != null) {
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date tmp = sdf.parse(fi.fdate + " " + fi.ftime);
						SimpleDateFormat format = new SimpleDateFormat(strFormat);
						format.setTimeZone(TimeZone.getDefault());  // タイムゾーンをデバイスのものに設定
						String sdate = format.format(tmp);
						isTodayDate = sdate.equals(todayDate);
					} catch (Exception e) {
						// A parse failure leaves isTodayDate false, so the mark is hidden.
						e.printStackTrace();
					}
				}

				holder.newMarkView.setVisibility(isTodayDate ? View.VISIBLE : View.GONE);
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return convertView;
	}


	public static class ViewHolder {
		public ImageView imageView;
		public TapePreviewItemView previewView;
		public ImageView newMarkView;
	}

	/**
	 * Decodes the file into a mutable bitmap. It returns null when the file is not found, and
	 * BitmapFactory also returns null for data it cannot decode.
	 */
	private Bitmap fileLoadBitmap(String imagePath) {

		Bitmap bitmap;
		FileInputStream fis = null;
		BufferedInputStream bis = null;

		try {
			File file = new File(imagePath);
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			BitmapFactory.Options option = new BitmapFactory.Options();

			option.inMutable = true;

			bitmap = BitmapFactory.decodeStream(bis, null, option);
			return bitmap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// The buffered stream is closed before the file stream, each inside its own try
				// block.
				if (bis != null)
					bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				return null;
			}

			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				return null;
			}
		}
	}
}
