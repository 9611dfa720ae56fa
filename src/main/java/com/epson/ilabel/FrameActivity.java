/*
 * Shows a list of frame designs read from an asset plist, with a text "None" row first and one
 * composed left/center/right image per frame after it. onCreate loads the list, finds the row
 * matching the frame ID stored on the current tape, and builds the adapter. Row clicks move the
 * highlight and redraw the preview under the list. OK writes the chosen frame's three bitmaps and
 * ID back to the tape's TopFrameItem, or clears them for "None", then finishes with RESULT_OK. Row
 * index 0 is "None", so row r maps to frameList entry r - 1.
 */
package com.epson.ilabel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.tape.TopFrameItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FrameActivity extends BaseActivity {
	private ListView m_listView;
	/**
	 * Holds the same list as dataList, so position 0 is the "None" image.
	 */
	private ArrayAdapter<Bitmap> adapter;						//ListViewアダプター
	/**
	 * Each entry maps "Left", "Center" and "Right" to asset names without folder or extension;
	 * stays null if the plist could not be read as a list.
	 */
	private ArrayList<HashMap<String,String>>  frameList  = null;
	/**
	 * Row highlighted before the latest click, so rowClick can reset its background; this is the
	 * value saved on rotation.
	 */
	private int oldSelectedRowIndex;							//セルの選択状態を保持する現在の値
	/**
	 * Row currently chosen; this decides the highlight, the preview and what OK writes.
	 */
	private int newSelectedRowIndex;							//セルの選択状態を保持する新しくクリックされたときの値
	/**
	 * Preview size in dp; the list images are built 2 dp smaller in each direction (48 x 278),
	 * matching the margins below.
	 */
	final int IMAGEVIEW_HEIGHT	= 50;								//画像を読み込むサイズ（プレビュー用）
	final int IMAGEVIEW_WIDTH	= 280;
	final int IMAGEVIEW_MARGIN_HEIGHT =  2;						//リスト内画像の縦方向の余白
	final int IMAGEVIEW_MARGIN_WIDTH  =  2;						//リスト内画像の横方向の余白
	private static final String PLIST_PATH 		= "Frame/Frame.plist";
	private static final String FRAME_FOLDER_PATH 	= "Frame/";
	private static final String EXTENTION = ".png";

	private ArrayList<Bitmap> dataList = new ArrayList<Bitmap>();		//リストに表示するビットマップ配列

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame);

		// Returns before any views or assets are touched when the application asks for this screen
		// to close.
		if (m_App.isRequireFinish()) {
			finish();
			return;
		}

		m_listView	= (ListView) findViewById(R.id.listView);
		setButtonOnClickListener();

		// createFrameImage must run before setSelectedIndex, which walks frameList, and before
		// setAdapter, which wraps dataList.
		createFrameImage();
		setSelectedIndex();
		setAdapter();
		setListViewOnClickListener();
	}

	/*
	 *オブジェクト解放
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dataList.clear();
		dataList = null;
	}

	/*
	 * リストの中程に選択された項目が表示されるようにスクロールする
	 */
	@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			// Runs on each focus change because the visible positions are only known after layout.
			scrollToSelectedPosition();		//リストの中程に選択された項目が表示されるようにスクロールする
			super.onWindowFocusChanged(hasFocus);
		}

	/*
	 * リストの中程に選択された項目が表示されるようにスクロールする
	 */
	private void scrollToSelectedPosition() {
		int firstIndex = m_listView.getFirstVisiblePosition();
		int lastIndex  = m_listView.getLastVisiblePosition();
		// This is last minus first, so it is one less than the number of visible rows.
		int displayRowCount = lastIndex - firstIndex;				//リストに表示されている行数
		// Centres the selection. Example: rows 10 to 17 visible gives 7, so selecting row 20
		// scrolls to 20 - 3 = 17; results below zero are clamped to the top.
		int scrollToIndex = newSelectedRowIndex - (displayRowCount - 1) / 2;
		if (scrollToIndex < 0) {
			scrollToIndex = 0;
		}
		m_listView.setSelection(scrollToIndex);
	}

	private void setListViewOnClickListener() {
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				newSelectedRowIndex = position;
				rowClick();
			}
		});
	}

	/*
	 * リストにタッチされたときの対応
	 */
	private void rowClick() {
		int firstVisiblePosition = m_listView.getFirstVisiblePosition();
		int lastVisiblePosition  = m_listView.getLastVisiblePosition();
		// getChildAt counts from the first visible row, so the old row is only repainted while it
		// is on screen. Example: first visible 5, old 7 gives child 2.
		if ((oldSelectedRowIndex != -1 ) &&
				(oldSelectedRowIndex >= firstVisiblePosition) && (oldSelectedRowIndex <= lastVisiblePosition) ) {
			View oldRow = m_listView.getChildAt(oldSelectedRowIndex - firstVisiblePosition);
			oldRow.setBackgroundResource(R.color.background_white);
		}
		// A row that is off screen gives null here; getView paints it later from
		// newSelectedRowIndex.
		View row = m_listView.getChildAt(newSelectedRowIndex - firstVisiblePosition);
		if (row != null) {
			row.setBackgroundResource(R.color.background_lightgray);
		}
		dispPreview();
		// Saved after the repaint so the next click can clear this row.
		oldSelectedRowIndex = newSelectedRowIndex;
	}

	/*
	 * リストで選択するする項目を決定する
	 */
	private void setSelectedIndex() {
		// Default is the "None" row when the tape has no stored frame ID.
		oldSelectedRowIndex = 0;
		newSelectedRowIndex = 0;

		TapeManager tapeManager = TapeManager.getInstance();
		TopFrameItem frameItem = tapeManager.getCurrentTape().getTopFrameItem();
		String selectFrameID = frameItem.getSelectFrameID();
		if (selectFrameID != null) {
			int selectIndex = -1;
			for (int i = 0; i < frameList.size(); i++) {
				String leftName    = frameList.get(i).get("Left");
				String id = getLeftFrameID(leftName);
				if ((id != null) && (id.equals(selectFrameID))) {
					// Adds one because row 0 is "None".
					selectIndex  = i + 1;
					break;
				}
			}
			if (selectIndex == -1) {
				// With n frames this is row n, the last frame row.
				selectIndex = frameList.size(); 	//見つからない場合は最後の項目
			}
			oldSelectedRowIndex = selectIndex;
			newSelectedRowIndex = selectIndex;
		}
	}

	/*
	 * 左画像の名前からフレームIDを取得する
	 */
	private String getLeftFrameID(String leftFrameName) {
		String id = null;
		// Takes the text before the first "left", so "starleft" gives "star"; names without "left"
		// give null and never match.
		int index = leftFrameName.indexOf("left");
		if (index != -1) {
			id = leftFrameName.substring(0, index);
		}
		return id;
	}

	/*
	 * 選択中のイメージを選択項目の下にプレビューする
	 */
	private void dispPreview() {
		ImageView imageView = (ImageView) findViewById(R.id.imageview);
		int imageviewWPx = Utility.dpToPx(getBaseContext(), IMAGEVIEW_WIDTH);
		int imageviewHPx = Utility.dpToPx(getBaseContext(), IMAGEVIEW_HEIGHT);

		// Row 0 has no frame image, so the preview is cleared.
		if (newSelectedRowIndex == 0) {				//None
			imageView.setImageBitmap(null);
		} else {
			// The preview is built at the full 280 x 50 dp size instead of reusing the smaller
			// list bitmap.
			Bitmap image = readImage(imageviewWPx, imageviewHPx, frameList.get(newSelectedRowIndex - 1));		//Noneの分１個ずらす
			if (image != null) {
				imageView.setImageBitmap(image);
			}
		}
	}

	/*
	 * OKボタンがタッチされたときの対応
	 */
	private void setButtonOnClickListener() {
		//OKボタン
		LinearLayout layout_ok = (LinearLayout)this.findViewById(R.id.ll_ok);
		// The whole OK area and the button inside it both run the same handler.
		layout_ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				btnOkOnClick();
			}
		});

		Button btn_ok = (Button)this.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				btnOkOnClick();
			}
		});
	  }

	/*
	 * OKボタンがタッチされたときの対応（内部処理）
	 */
	private void btnOkOnClick() {
		TapeManager tapeManager = TapeManager.getInstance();
		TopFrameItem frameItem = tapeManager.getCurrentTape().getTopFrameItem();
		// Clears all three images, the size and the ID so no frame is printed.
		if (newSelectedRowIndex <= 0) {			//Noneが選択された
			frameItem.setLeftImage(null);
			frameItem.setCenterImage(null);
			frameItem.setRightImage(null);
			frameItem.setFrameSize(null);
			frameItem.setSelectFrameID(null);
		} else {
			// Decodes the originals at asset size rather than the scaled list images, and stores
			// the ID derived from the left image name so setSelectedIndex can find this row next
			// time.
			HashMap<String,String> selectInfo = frameList.get(newSelectedRowIndex - 1);
			try {
				Bitmap bitmapL = decodeAsset(getResources().getAssets(), FRAME_FOLDER_PATH + (String)selectInfo.get("Left")   + EXTENTION);
				Bitmap bitmapC = decodeAsset(getResources().getAssets(), FRAME_FOLDER_PATH + (String)selectInfo.get("Center") + EXTENTION);
				Bitmap bitmapR = decodeAsset(getResources().getAssets(), FRAME_FOLDER_PATH + (String)selectInfo.get("Right")  + EXTENTION);
				frameItem.setLeftImage(bitmapL);
				frameItem.setCenterImage(bitmapC);
				frameItem.setRightImage(bitmapR);
				String leftName = selectInfo.get("Left");
				frameItem.setSelectFrameID(getLeftFrameID(leftName));

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached after either branch, including after an IOException was caught.
		setResult(RESULT_OK);
		finish();
	}

	/*
	 * ListViewのアダプター設定
	 */
	private void setAdapter() {
		adapter = new ListAdapter(getApplicationContext(), dataList);
		m_listView.setAdapter(adapter);
	}

	/*
	 * アダプタークラス
	 */
	class ListAdapter extends ArrayAdapter<Bitmap> {
		private LayoutInflater inflater;
		private ImageView imageView;
		public ListAdapter(Context context, List<Bitmap> objects) {
			super(context, 0, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/*
		 * Viewが返却される
		 */
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the background is set on every call, not just on inflation.
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.list_row_frame, null);
			}

			if (position == newSelectedRowIndex) {
				convertView.setBackgroundResource(R.color.background_lightgray);
			} else {
				convertView.setBackgroundResource(R.color.background_white);
			}

			Bitmap bitmap = getItem(position);
			if (bitmap != null){
				imageView = (ImageView)convertView.findViewById(R.id.imageview);
				imageView.setImageBitmap(bitmap);
			}
			return convertView;
		}
	}

	/*
	 *「None」の文字イメージを生成する
	 */
	private Bitmap makeFrameNoneImage() {
		String text      = getResources().getString(R.string.Frame_None);
		float  density   = getResources().getDisplayMetrics().density;
		// Scales 12 by density, rounded, with 18 as a floor. Example: density 1.0 gives 12, raised
		// to 18; density 3.0 gives 36.
		int    textsize  = (int) (12 * density + 0.5f);				//フォントサイズを端末密度によって変更する
		if (textsize < 18) {
			textsize = 18;
		}
		Paint  paint     = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textsize);
		paint.setColor(Color.BLACK);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();

		int imageviewWPx = Utility.dpToPx(getBaseContext(), IMAGEVIEW_WIDTH);		//ImageViewに一致するように生成する
		int imageviewHPx = Utility.dpToPx(getBaseContext(), IMAGEVIEW_HEIGHT);
		// Same pixel size as the preview so the text sits like the frame images.
		Bitmap image     = Bitmap.createBitmap(imageviewWPx, imageviewHPx, Bitmap.Config.ARGB_4444);
		Canvas canvas    = new Canvas(image);
		float  height    = fontMetrics.bottom - fontMetrics.top;
		float  width     = paint.measureText(text);
		float  space     = fontMetrics.descent - fontMetrics.top;
		// The x value centres the measured text width; the y value puts the top of the text box
		// half its height above the middle, then moves down by descent minus top to reach the
		// baseline.
		canvas.drawText(
				text,
				imageviewWPx / 2.0f - width / 2,
				imageviewHPx / 2.0f - height / 2 + space,
				paint);
		return image;
	}

	private void createFrameImage() {
		Object object = XMLReader.readInfoFileForAssets(this, PLIST_PATH);
		// Only after this check is the plist result cast to a list; otherwise frameList and
		// dataList keep their prior values.
		if (Utility.isEqualClass(object, 1)) {
			frameList	= (ArrayList<HashMap<String, String>>) object;
			dataList = getFrameImage();							//フレームイメージを読み込む（左右中央連結済み)
		}
	}

	/*
	 *フレーム画像を読み込む（左右中央連結済み)
	 */
	@SuppressLint("NewApi")
	private ArrayList<Bitmap> getFrameImage() {
		ArrayList<Bitmap> dataList = new ArrayList<Bitmap>();

		// Index 0 is always the "None" image, so frame images start at index 1.
		dataList.add(makeFrameNoneImage());

		int    imageviewHDp = 48;									//IMAGEVIEW_HEIGHT − IMAGEVIEW_MARGIN_HEIGHT
		int    imageviewWDp = 278;									//IMAGEVIEW_WIDTH − IMAGEVIEW_MARGIN_WIDTH
		int imageviewHPx = Utility.dpToPx(getBaseContext(), imageviewHDp);
		int imageviewWPx = Utility.dpToPx(getBaseContext(), imageviewWDp);
		for (int i = 0; i < frameList.size(); i++) {
			Bitmap image = readImage(imageviewWPx, imageviewHPx, frameList.get(i));
			// Frames whose assets fail to load are left out of the list.
			if (image != null) {
				dataList.add(image);
			}
		}

		return dataList;
	}

	/**
	 * Builds one strip of exactly the given size. Left and right keep their aspect ratio at full
	 * height, and the center is stretched to fill the rest. Example: 556 x 96 px with 40 x 48 side
	 * images gives sides of 80 px and a center of 556 - 160 = 396 px. Returns null if any of the
	 * three assets cannot be opened.
	 */
	private Bitmap readImage(int imageviewWPx, int imageviewHPx, HashMap<String, String> frameInfo) {
		AssetManager assetManager = getResources().getAssets();
		Bitmap orgBitmapL;
		Bitmap orgBitmapC;
		Bitmap orgBitmapR;
		try {
			orgBitmapL = decodeAsset(assetManager, FRAME_FOLDER_PATH + (String)frameInfo.get("Left")   + EXTENTION);
			orgBitmapC = decodeAsset(assetManager, FRAME_FOLDER_PATH + (String)frameInfo.get("Center") + EXTENTION);
			orgBitmapR = decodeAsset(assetManager, FRAME_FOLDER_PATH + (String)frameInfo.get("Right")  + EXTENTION);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		Bitmap scaledBitmapL = scaleBitmap(orgBitmapL, 0, imageviewHPx);
		Bitmap scaledBitmapR = scaleBitmap(orgBitmapR, 0, imageviewHPx);
		Bitmap scaledBitmapC = scaleBitmap(orgBitmapC, imageviewWPx - scaledBitmapL.getWidth() - scaledBitmapR.getWidth(), imageviewHPx);

		Bitmap bitmap =  Bitmap.createBitmap(imageviewWPx, imageviewHPx, Bitmap.Config.ARGB_4444);

		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(scaledBitmapL, 0.0f, 0.0f, null);
		canvas.drawBitmap(scaledBitmapC, scaledBitmapL.getWidth(), 0.0f, null);
		canvas.drawBitmap(scaledBitmapR, scaledBitmapL.getWidth() + scaledBitmapC.getWidth(), 0.0f, null);

		return bitmap;
	}

	/*
	 * scaledWが0の場合は縦横比を保って高さに合わせる
	 */
	private Bitmap scaleBitmap(Bitmap orgBitmap, int scaledW, int scaledH) {
		// With scaledW 0 the width is origW * scaledH / origH in integer arithmetic. Example: 40 x
		// 48 scaled to height 96 gives width 80.
		Bitmap scaledBitmap =  Bitmap.createScaledBitmap(orgBitmap, (scaledW == 0)? (orgBitmap.getWidth() * scaledH / orgBitmap.getHeight()) : scaledW, scaledH, false);
		return scaledBitmap;
	}

	private Bitmap decodeAsset(AssetManager assetManager, String path) throws IOException {
		InputStream is = assetManager.open(path);
		// The stream is closed in finally even when decoding throws.
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
	}


	/*
	 * スクリーンがローテートした場合に保持する実行条件
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored into both indices, so the highlight and preview come back after recreation.
		outState.putInt("SELECTED_INDEX", oldSelectedRowIndex);
	}

	/*
	 * スクリーンがローテートした場合に保持する実行条件を復元する
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		oldSelectedRowIndex = savedInstanceState.getInt("SELECTED_INDEX");
		newSelectedRowIndex = savedInstanceState.getInt("SELECTED_INDEX");
	}

	@Override
	protected void onResume() {
		super.onResume();
	    	// onRestoreInstanceState runs before this, so the preview uses the restored row.
	    	dispPreview();
	}
}
