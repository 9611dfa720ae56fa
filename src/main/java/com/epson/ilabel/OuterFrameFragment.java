/*
 * Lets the user pick an outer frame for a label from a list built out of the Frame/Frame.plist
 * asset, preview it, and report the choice. onCreateView builds the frame list with a blank first
 * entry, and fills the preview either from a bitmap list passed in earlier or from that blank
 * entry. It then restores the selection from a stored identifier. List clicks redraw the preview
 * and record mSelectPosition, and the header right button sends the selected entry's identifier
 * and asset paths to the callback target fragment. Both selection inputs are kept in the arguments
 * Bundle and are read when the view is created.
 */
package com.epson.ilabel;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.epson.ilabel.adapter.FrameListViewAdapter;
import com.epson.ilabel.common.BitmapData;
import com.epson.ilabel.common.PlistParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OuterFrameFragment extends FragmentBase {

	/**
	 * Implemented by the callback target fragment; it receives the selected entry's identifier and
	 * its left, center and right asset paths.
	 */
	public interface ChangeOuterFrameListener {
		void onChangeOuterFrame(String identifier, String left, String center, String right);
	}

	/**
	 * Index 0 is a blank entry added first, and entry i (i >= 1) is plist row i, so list positions
	 * match the identifiers built in onCreateView.
	 */
	private List<FrameListViewAdapter.FrameInfo> mFrameInfoList = new ArrayList<>();
	private ImageView mImageViewLeft;
	private ImageView mImageViewCenter;
	private ImageView mImageViewRight;
	RelativeLayout mLayoutPreview = null;
	/**
	 * -1 means nothing is selected; the header button reports only when this is 0 or more.
	 */
	int mSelectPosition = -1;

	public static final String SelectedBitmapDataListKey = "SelectedBitmapDataListKey";
	private static final String SelectedIdentifierKey = "SelectedIdentifier";

	/**
	 * A null list is ignored, so an earlier stored list stays in place; the cast requires an
	 * ArrayList.
	 */
	public void setSelectedBitmapDataList(List<BitmapData> list) {
		if (list != null) {
			getArguments().putSerializable(SelectedBitmapDataListKey, (ArrayList<BitmapData>) list);
		}
	}

	/**
	 * Returns null when no list was stored, and setPosMainOuterFrame then falls back to the blank
	 * entry.
	 */
	private List<BitmapData> getSelectedBitmapDataList() {
		return (List<BitmapData>)(List)getArguments().getStringArrayList(SelectedBitmapDataListKey);
	}

	/**
	 * Expects an identifier in the form onCreateView builds, e.g. "003", which is parsed back into
	 * list position 3.
	 */
	public void setSelectedIdentifier(String identifier) {
		if (identifier != null) {
			getArguments().putString(SelectedIdentifierKey, identifier);
		}
	}

	private String getSelectedIdentifier() {
		return getArguments().getString(SelectedIdentifierKey);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);

		mImageViewLeft = (ImageView)view.findViewById(R.id.imageViewLeft);
		mImageViewCenter = (ImageView)view.findViewById(R.id.imageViewCenter);
		mImageViewRight = (ImageView)view.findViewById(R.id.imageViewRight);

		// Cleared first because the view can be created again for the same fragment instance, and
		// the list must not grow on each pass.
		mFrameInfoList.clear();
		mFrameInfoList.add(new FrameListViewAdapter.FrameInfo());

		// Starts at 1 because position 0 is the blank entry; for example, the plist's third row
		// becomes identifier "003" at position 3.
		int idx = 1;
		List<HashMap<String, Object>> framePathList = getFramePathList();
		for (HashMap<String, Object> map : framePathList) {
			
			FrameListViewAdapter.FrameInfo frameInfo = new FrameListViewAdapter.FrameInfo();
			
			String frame_l = (String)map.get("Left");
			String frame_c = (String)map.get("Center");
			String frame_r = (String)map.get("Right");

			frameInfo.frameLeft = "Frame/" + frame_l + ".png";
			frameInfo.frameCenter = "Frame/" + frame_c + ".png";
			frameInfo.frameRight = "Frame/" + frame_r + ".png";
			// %03d zero-pads to three digits, so 7 gives "007", and Integer.valueOf later turns it
			// back into 7.
			frameInfo.identifier = String.format("%03d", idx);

			mFrameInfoList.add(frameInfo);
			
			idx++;
		}

		mLayoutPreview = (RelativeLayout)view.findViewById(R.id.layout_outer_preview);

		ListView listView = (ListView)view.findViewById(R.id.listView_frame);
		int layoutDir = getResources().getConfiguration().getLayoutDirection();
		FrameListViewAdapter adapter = new FrameListViewAdapter(getActivity(), mFrameInfoList, layoutDir);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The click position indexes mFrameInfoList directly, which relies on the adapter
				// showing that list in the same order.
				FrameListViewAdapter.FrameInfo frameInfo = mFrameInfoList.get(position);
				redrawDisplay(mLayoutPreview, frameInfo);
				mLayoutPreview.invalidate();

				mSelectPosition = position;
			}
		});

		// Runs before the stored identifier is read, so a stored identifier overrides the position
		// 0 that is set here when no bitmap list was passed.
		setPosMainOuterFrame(mLayoutPreview);

		try {
			String identifier = getSelectedIdentifier();
			// An empty or missing identifier keeps the position from setPosMainOuterFrame; a
			// non-numeric one is logged and ignored.
			if (!TextUtils.isEmpty(identifier)) {
				mSelectPosition = Integer.valueOf(getSelectedIdentifier());
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Scrolls to the restored row and marks it checked so the list shows the current choice.
		if (0 <= mSelectPosition ) {
			listView.setSelection(mSelectPosition);
			listView.setItemChecked(mSelectPosition, true);
		}

		return view;
	}

	/**
	 * A passed bitmap list takes precedence over any list entry; without one, the blank entry at
	 * position 0 is selected and drawn.
	 */
	private void setPosMainOuterFrame(View view) {
		
		List<BitmapData> getDataList = getSelectedBitmapDataList();		if (getDataList != null) {
			redrawDisplay(mLayoutPreview, getDataList);
		} else {
			mSelectPosition = 0;
			FrameListViewAdapter.FrameInfo frameInfo = mFrameInfoList.get(0);
			redrawDisplay(mLayoutPreview, frameInfo);
		}

	}

	/**
	 * Draws from bitmaps that are already decoded, in left, center, right order, so a non-empty
	 * list needs at least three entries. A null or empty list clears all three images, and the
	 * label text is set to "ABC" in both cases.
	 */
	private void redrawDisplay(View view, List<BitmapData> getDataList) {
       
        view.setBackgroundResource(R.color.background_white);
        if ((getDataList == null) || (getDataList.size() == 0)) {
        	mImageViewLeft.setImageBitmap(null);
        	mImageViewCenter.setImageBitmap(null);
        	mImageViewRight.setImageBitmap(null);
        }
        else {
        	mImageViewLeft.setImageBitmap(getDataList.get(0).getBitmap());
        	mImageViewCenter.setImageBitmap(getDataList.get(1).getBitmap());
        	mImageViewRight.setImageBitmap(getDataList.get(2).getBitmap());
        }
       
		TextView tv = (TextView)view.findViewById(R.id.text_frame);
		tv.setText("ABC");
	}

	/**
	 * Decodes the entry's three asset images afresh on every call. An entry whose three paths are
	 * all null clears the images instead of reading assets.
	 */
	private void redrawDisplay(View view, FrameListViewAdapter.FrameInfo frameInfo) {

		view.setBackgroundResource(R.color.background_white);
		
		ImageView left = (ImageView)view.findViewById(R.id.imageViewLeft);
		ImageView center = (ImageView)view.findViewById(R.id.imageViewCenter);
		ImageView right = (ImageView)view.findViewById(R.id.imageViewRight);
		TextView tv = (TextView)view.findViewById(R.id.text_frame);
		
		if ( (frameInfo.frameLeft == null) && (frameInfo.frameCenter == null) && (frameInfo.frameRight == null) ) {
			left.setImageBitmap(null);
			center.setImageBitmap(null);
			right.setImageBitmap(null);
			tv.setText("ABC");
		} else {
			Bitmap bmpLeft =readFrameBitmap(frameInfo.frameLeft);
			Bitmap bmpCenter = readFrameBitmap(frameInfo.frameCenter);
			Bitmap bmpRight = readFrameBitmap(frameInfo.frameRight);
			
			left.setImageBitmap(bmpLeft);
			center.setImageBitmap(bmpCenter);
			right.setImageBitmap(bmpRight);
			tv.setText("ABC");
		}
	}
	
	/**
	 * Opens the asset through getInsideStream and decodes it, then closes the stream in finally
	 * even if decoding throws; errors on close are ignored.
	 */
	private Bitmap readFrameBitmap(String resName) {
		
			InputStream in = new BufferedInputStream(getInsideStream(resName, getActivity()));
			Bitmap bmp;
			try {
				bmp = BitmapFactory.decodeStream(in);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		
			return bmp;
		}
	
	/**
	 * Returns null for a null name and for any failure to open the asset, so callers never see an
	 * exception from here.
	 */
	public static InputStream getInsideStream(String name, Activity activity) {
		
		if (name == null) {
			return null;
		}
		
		try {
			AssetManager am = activity.getAssets();
			
		InputStream ins = am.open(name);
		return ins;
		
		} catch (Exception e) {
		       return null;
		   }
	}
	
	/**
	 * Each plist item is a map whose Left, Center and Right keys hold asset base names. If the
	 * asset can't be read, the empty list is returned and only the blank entry is offered.
	 */
	private List<HashMap<String, Object>> getFramePathList() {
		PlistParser parser = null;
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		
		try {
		       parser = new PlistParser();
		       list = (List<HashMap<String, Object>>)PlistParser.parse(getResources().getAssets().open("Frame/Frame.plist"), true);
		   } catch (IOException e) {
		}
		
		return list;
}

	@Override
	protected void onClickHeaderRightButton(Button button) {
		super.onClickHeaderRightButton(button);

		// Only an actual selection is reported; at -1 nothing is sent.
		if (0 <= mSelectPosition ) {
			FrameListViewAdapter.FrameInfo frameInfo = mFrameInfoList.get(mSelectPosition);
			notifyChangeOuterFrame(frameInfo.identifier, frameInfo.frameLeft, frameInfo.frameCenter, frameInfo.frameRight);
		}
	}

	/**
	 * The target must implement ChangeOuterFrameListener; any other target gets no call.
	 */
	private void notifyChangeOuterFrame(String identifier, String left, String center, String right) {
		Fragment fragment = getCallbackTarget();
		if (fragment instanceof ChangeOuterFrameListener) {
			((ChangeOuterFrameListener)fragment).onChangeOuterFrame(identifier, left, center, right);
		}
	}

	@Override
	protected String[] getSerializeTargetKeys() {
		return new String[] {SelectedBitmapDataListKey};
	}
}
