/*
 * Supplies rows for a list of label frame choices. Each row shows up to three frame images (left,
 * center, right) decoded from the app's assets, or a text label when a choice has no images.
 * getView looks up the FrameInfo for a position and passes each of its three asset paths through
 * readFrameBitmap. readFrameBitmap wraps the stream from getInsideStream, decodes it, and the
 * results go into three ImageViews. Row views are reused when the list hands one back.
 */
package com.epson.ilabel.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.epson.ilabel.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FrameListViewAdapter extends BaseAdapter{
	
	private List<FrameInfo> mFrameInfoList;
	Activity mActivity;
	int mLayoutDrectionRtl;
	private LayoutInflater mLayoutInflater;
	
	public FrameListViewAdapter(Context context, List<FrameInfo> frameInfoList, int LayoutDrectionRtl) {
		super();
		// The context is cast to Activity, so callers must pass an Activity. It is kept for string
		// lookups and for asset access in readFrameBitmap.
		mActivity = (Activity)context;
		mLayoutInflater = LayoutInflater.from(context);
		mLayoutDrectionRtl = LayoutDrectionRtl ;
		mFrameInfoList = frameInfoList;
		
	}
	
	/**
	 * One frame choice: an identifier plus asset paths for its three image parts. A choice whose
	 * three paths are all null stands for no frame.
	 */
	public static class FrameInfo {
		public String identifier;
		public String frameLeft = null;
		public String frameCenter = null;
		public String frameRight = null;
	}

	@Override
	public int getCount() {
		return mFrameInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mFrameInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	@SuppressWarnings("deprecation")
	public View getView(int position, View view, ViewGroup parent) {
		// Inflate only when the list offers no recycled row; the four child views are looked up
		// again on every call either way.
		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.fragment_outer_frame_item_row, parent, false);
		}
		ImageView imageViewLeft = (ImageView) view.findViewById(R.id.imageViewLeft);
		ImageView imageViewCenter = (ImageView) view.findViewById(R.id.imageViewCenter);
		ImageView imageViewRight = (ImageView) view.findViewById(R.id.imageViewRight);
		TextView textView = (TextView) view.findViewById(R.id.text_frame);
		FrameInfo frameInfo = (FrameInfo)this.getItem(position);
		// Example: a FrameInfo with all three paths null clears any images left over from a
		// recycled row and shows the no-frame string. If any one path is set, all three parts are
		// decoded again on every call for this position.
		if (frameInfo.frameLeft == null && frameInfo.frameCenter == null && frameInfo.frameRight == null) {
			imageViewLeft.setImageBitmap(null);
			imageViewCenter.setImageBitmap(null);
			imageViewRight.setImageBitmap(null);
			textView.setText(mActivity.getString(R.string.Frame_None));
		} else {
			Bitmap bitmap0 = readFrameBitmap(frameInfo.frameLeft);
			Bitmap bitmap1 = readFrameBitmap(frameInfo.frameCenter);
			Bitmap bitmap2 = readFrameBitmap(frameInfo.frameRight);
			imageViewLeft.setImageBitmap(bitmap0);
			imageViewCenter.setImageBitmap(bitmap1);
			imageViewRight.setImageBitmap(bitmap2);
			textView.setText(" ");
		}
		return view;
	}

    private Bitmap readFrameBitmap(String framePath) {
        BufferedInputStream bis = new BufferedInputStream(getInsideStream(framePath, mActivity));
        Bitmap frameBitmap;
        try {
            frameBitmap = BitmapFactory.decodeStream(bis);
        } finally {
            try {
                bis.close();
            } catch (IOException e) {
            }
        }
		return frameBitmap;
    }

    /**
     * Returns null for a null path, and also when opening the asset fails for any reason, so
     * callers get null instead of an exception.
     */
    public static InputStream getInsideStream(String framePath, Activity activity) {
        //枠のファイル名が null の場合はnull を返す
        if (framePath == null) {
            return null;
        }
        //assets から枠のイメージを取得
        try {
            return activity.getAssets().open(framePath);
        } catch (Exception e) {
            return null;
        }
    }
}
