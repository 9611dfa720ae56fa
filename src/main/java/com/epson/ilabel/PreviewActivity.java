/*
 * Shows a print preview of the current tape and lets the user pan, pinch-zoom, recolour and print
 * it. The tape is drawn at printer resolution, scaled to the display density, and copied into a
 * transparent bitmap with its bright pixels removed, so it can float over a live camera picture.
 * Toggling the camera changes several things that `mCanCameraPreview` controls: which clamping
 * routine runs after each move, whether the print button prints or takes a photo, and whether
 * shaking the phone prints. Colour edits go through a dialog working on clones of the committed
 * `colorSetting`. Closing the screen writes those colours back to the app object, and
 * `setPreferenceColorSetting` reads them again on the next open.
 */
package com.epson.ilabel;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import androidx.fragment.app.FragmentManager;
import androidx.core.content.PermissionChecker;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TimingLogger;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.epson.ilabel.printer.PrinterInformation;
import com.epson.ilabel.printer.PrinterStatus;
import com.epson.ilabel.printlog.PrintLog;
import com.epson.ilabel.printlog.PrintLogContainer;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.tape.drawer.TapeDrawer;
import com.epson.ilabel.tape.util.TapeUtil;
import com.epson.ilabel.tapeview.util.TextUtil;
import com.epson.lwprint.sdk.LWPrintLookUpTable;
import com.epson.lwprint.sdk.LWPrintProductInformation;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles touch and pinch gestures on the preview image, receives dialog results, and implements
 * `Printable` for `Print`. Most `Printable` hooks are empty here.
 */
public class PreviewActivity extends BaseActivity implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener, DialogCallback, Printable {

	//カラー設定用ダイアログ
	private static final int DIALOG_COLOR_SETTING = 1;
	/**
	 * Dialog id passed by `showCameraSaveError`. In `onDialogOK` it is told apart from
	 * `DIALOG_COLOR_SETTING`.
	 */
	private static final int DIALOG_CAMERA_SAVE_ERROR = 2;

	//最大拡大率
	private static final float MAX_SCALE = 4.0f;
	//最小拡大率
	private static final float MIN_SCALE = 0.25f;

	//スケーリングジェスチャ検出用
	private ScaleGestureDetector mScaleGestureDetector;
	//スクロール移動開始
	private boolean mCanScroll;
	//拡大縮小可否
	private boolean mCanScale;
	//プレビューイメージ
	private Preview mTapeImage;
	//最初に取得したステータスバーの高さ
	private float statusBarHeight = 0.0f;
	//ボタン領域
	private LinearLayout mToolber;
	//カラーボタン
	ImageButton mImgbtnColor;
	
	/**
	 * Stays true until the first window focus after the image exists. This makes `initImage`, the
	 * toolbar margin set-up and the status bar measurement run only once.
	 */
	private boolean mFirstTime;

	private ImageButton mBtnCamera;
	private ImageButton mCameraImagePreviewClose;
	private ImageButton mBtnPrint;

	//前回タッチされたX座標
	private float mStartScrollX;
	//前回タッチされたY座標
	private float mStartScrollY;

	//ダイアログ表示可否
	private boolean isShowDialog;
	/**
	 * Filled by `getLut` from the printer's model number and speed setting before the preview
	 * bitmap is converted.
	 */
	private byte[] lookUpTable;

	/**
	 * `colorSetting` is the committed setting. `colorSetting_CPY` is the clone handed to the
	 * colour dialog for editing, so cancelling leaves the committed one untouched.
	 */
	private PreviewColorSetting colorSetting,colorSetting_CPY;
	
	private ChangeColorDialog dialog;
	
	/**
	 * Holds the setting most recently applied to the preview. `onDialogOK` replaces it with the
	 * dialog's result.
	 */
	private PreviewColorSetting tmp_colorSetting;
	
	/**
	 * True while the camera preview runs. It switches clamping to `adjustImagePositionPreview`,
	 * turns the print button into a shutter and disables shake-to-print.
	 */
	private boolean mCanCameraPreview;
	
	/**
	 * One-shot timer for the 5000 ms lock after the camera starts. Each place that stops it also
	 * nulls it, so a later start never cancels a stale timer.
	 */
	private Timer CameraTimer = null;
	
	/**
	 * Created on the thread that constructs the activity. `stopTimer` uses it to move work from
	 * the `Timer` thread back onto that thread.
	 */
	private Handler PreviewHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When the app object asks for a finish, the activity closes at once and nothing below is
		// set up.
		super.onCreate(savedInstanceState);
		if (m_App.isRequireFinish()) {
			finish();
		} else {
			setContentView(R.layout.activity_preview);
			// The screen size read here is kept and reused after rotation by
			// `adjustToolbarAfterRotation`.
			getDisplayInfo();

			setFl((FrameLayout)findViewById(R.id.fl));

			// Must be found before `setButtonOnClickListener`, which attaches a listener to it. It
			// stays hidden until a pinch leaves the scale away from 1.
			mBtnFullScale = (ImageButton) findViewById(R.id.imgbtn_preview);
			mBtnFullScale.setImageResource(R.drawable.real_size);
			mBtnFullScale.setVisibility(View.INVISIBLE);
			mTapeImage = (Preview) findViewById(R.id.imgview_tapePreview);
			mTapeImage.setOnTouchListener(this);

			setCameraPreview();
			
			mToolber = (LinearLayout) findViewById(R.id.toolber_camera);
			mToolber.setBackgroundColor(Color.TRANSPARENT);
			
			setButtonOnClickListener();
			//ScaleGestureDetector生成
			mScaleGestureDetector = new ScaleGestureDetector(this, this);

			mFirstTime = true;
			isShowDialog = false;
			
			// Must run before `initPreviewImage`, so the preview's colour object already holds the
			// stored colours when the image is built.
			setPreferenceColorSetting();
			initPreviewImage();
			
			//震わせる設定
			setShakeListener();
		}
	}


	/**
	 * 回転処理
	 */
	public void onConfigurationChanged(Configuration newConfig){
		// Margins are first taken off, then recomputed for the new orientation, so they never add
		// up over repeated rotations. The camera view's `surfaceChanged` is called with fixed
		// values, then the image is clamped with the routine for the current mode.
		super.onConfigurationChanged(newConfig);
		resetToolbarLayout();
		adjustToolbarAfterRotation();
		mPreviewCameraView.surfaceChanged(mPreviewCameraView.mHolder, 0,
				1, 1);
		if (mCanCameraPreview) {
			adjustImagePositionPreview();
		} else {
			mTapeImage.adjustImagePosition();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// View sizes are only known once the window has focus, so image set-up and toolbar
		// measuring wait for it. `statusBarHeight` is `ceil(25 * density)`; at density 3.0 it is
		// 75 px.
		if (mFirstTime && mTapeImage.getImage() != null) {
			mTapeImage.initImage();
			mTapeImage.invalidate();
			mFirstTime = false;
			adjustToolbar();
			float scale = getResources().getDisplayMetrics().density;		
			statusBarHeight = (float) Math.ceil(25 * scale);	//25dp
		}
	}

	/**
	 * Set once in `getDisplayInfo` during `onCreate` and not refreshed, so the rotation code picks
	 * the larger or smaller value by orientation.
	 */
	private int screenHeightPixels;
	private int screenWidthPixels;
	/**
	 * ツールバーのレイアウトを回転前に戻す。
	 */
	private void resetToolbarLayout() {

		// Takes off exactly what `adjustToolbar` or `adjustToolbarAfterRotation` added. A
		// `marginUnit` of 0 means nothing was added, so nothing is changed.
		if (marginUnit != 0) {
			LinearLayout llCenter =
					(LinearLayout) findViewById(R.id.ll_center);
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) llCenter
					.getLayoutParams();
			param.width -= marginUnit * 4;

			LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) mBtnCamera
					.getLayoutParams();
			param1.rightMargin -= marginUnit;

			ImageButton imgbtnColor =
					(ImageButton) findViewById(R.id.imgbtn_color);
			LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) imgbtnColor
					.getLayoutParams();
			param2.rightMargin -= marginUnit;

			LinearLayout.LayoutParams param3 = (LinearLayout.LayoutParams) mBtnFullScale
					.getLayoutParams();
			param3.leftMargin -= marginUnit;

			ImageButton imgbtnClose =
					(ImageButton) findViewById(R.id.imgbtn_close);
			LinearLayout.LayoutParams param4 = (LinearLayout.LayoutParams) imgbtnClose
					.getLayoutParams();
			param4.leftMargin -= marginUnit;
		}
	}

	private int marginUnit;
	/**
	 * ツールバーのレイアウト調整
	 */
	private void adjustToolbar() {
		LinearLayout llCenter = (LinearLayout) findViewById(R.id.ll_center);
		int width = 0;
		width = mToolber.getWidth();
		if (width > 480) {
			width = width - llCenter.getWidth();
		} else {
			width = 0;
		}
		marginUnit = width / 8;
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) llCenter
				.getLayoutParams();
		param.width += (marginUnit) * 4;

		LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) mBtnCamera
				.getLayoutParams();
		param1.rightMargin += marginUnit;

		ImageButton imgbtnColor = (ImageButton) findViewById(R.id.imgbtn_color);
		LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) imgbtnColor
				.getLayoutParams();
		param2.rightMargin += marginUnit;

		LinearLayout.LayoutParams param3 = (LinearLayout.LayoutParams) mBtnFullScale
				.getLayoutParams();
		param3.leftMargin += marginUnit;

		ImageButton imgbtnClose = (ImageButton) findViewById(R.id.imgbtn_close);
		LinearLayout.LayoutParams param4 = (LinearLayout.LayoutParams) imgbtnClose
				.getLayoutParams();
		param4.leftMargin += marginUnit;

	}

	/**
	 * ツールバーのレイアウト調整 <br>
	 * 回転後の処理
	 */
	private void adjustToolbarAfterRotation() {
		LinearLayout llCenter = (LinearLayout) findViewById(R.id.ll_center);
		int width = 0;
		// The stored width and height come from the orientation at `onCreate`. Portrait therefore
		// takes the smaller of the two as the toolbar width and landscape the larger; for 1080 x
		// 1920 that gives 1080 and 1920.
		if (this.getResources()
				.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 縦向き
			if (screenHeightPixels > screenWidthPixels) {
				width = screenWidthPixels; // 縦向き実幅
			} else {
				width = screenHeightPixels; // 横向き実幅
			}

		} else {
			// 横向き
			if (screenHeightPixels > screenWidthPixels) {
				width = screenHeightPixels;
			} else {
				width = screenWidthPixels;
			}

		}
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) llCenter
				.getLayoutParams();
		if (width > 480) {
			// Uses the centre's layout width, which `resetToolbarLayout` has just restored,
			// instead of a measured width that may still reflect the old orientation.
			width = width - param.width;
		} else {
			width = 0;
		}
		marginUnit = width / 8;
		param.width += (marginUnit) * 4;

		LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) mBtnCamera
				.getLayoutParams();
		param1.rightMargin += marginUnit;

		ImageButton imgbtnColor = (ImageButton) findViewById(R.id.imgbtn_color);
		LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) imgbtnColor
				.getLayoutParams();
		param2.rightMargin += marginUnit;

		LinearLayout.LayoutParams param3 = (LinearLayout.LayoutParams) mBtnFullScale
				.getLayoutParams();
		param3.leftMargin += marginUnit;

		ImageButton imgbtnClose = (ImageButton) findViewById(R.id.imgbtn_close);
		LinearLayout.LayoutParams param4 = (LinearLayout.LayoutParams) imgbtnClose
				.getLayoutParams();
		param4.leftMargin += marginUnit;
	}

	private ImageButton mBtnFullScale;

	/**
	 * ボタン押下時動作の設定
	 */
	private void setButtonOnClickListener() {

		//[写真を取る]ボタン
		mBtnCamera = (ImageButton) findViewById(R.id.imgbtn_camera);

		//背面カメラの有無
		boolean isBackCamera = false;
		// Scans every camera; one back-facing camera is enough.
		for( int i = 0; i < Camera.getNumberOfCameras(); i++ ){
			android.hardware.Camera.CameraInfo caminfo = new android.hardware.Camera.CameraInfo();
			android.hardware.Camera.getCameraInfo( i, caminfo );
			if( caminfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK ){
				isBackCamera = true;
			}
		}
		
		// API 23-以上の場合
		boolean isPermissionCamera = true;
		// Runtime permission checks apply from API 23. Below that the permission counts as
		// granted.
		if( Build.VERSION.SDK_INT >= 23 ){
			int result = PermissionChecker.checkSelfPermission( this, Manifest.permission.CAMERA );

			if( result != PackageManager.PERMISSION_GRANTED ){
				isPermissionCamera = false;				
			}
		}

		if( !isUsingCamera() || !isBackCamera ||!isPermissionCamera) {// カメラなし
			updateCameraBtnStatus( false );
		}
		
		mBtnCamera.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				btnCameraOnClick();
			}
		});

		//[カラー]ボタン生成
		mImgbtnColor = (ImageButton) findViewById(R.id.imgbtn_color);
		mImgbtnColor.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				btnColorOnClick();
			}
		});

		mBtnFullScale.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				btnFullScale();
			}
		});

		//[閉じる]ボタン
		final ImageButton imgbtnClose = (ImageButton) findViewById(R.id.imgbtn_close);
		imgbtnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				btnCloseOnClick();
			}
		});

		//[印刷]ボタン
		mBtnPrint = (ImageButton) findViewById(R.id.imgbtn_print);
		mBtnPrint.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// In camera mode this button is the shutter. The preview's drawing cache is turned
				// on and off again before the picture is taken.
				if(mCanCameraPreview){
					Preview preview= getPreview();
					preview.setDrawingCacheEnabled(true);
					preview.setDrawingCacheEnabled(false);
					btnTakePhotoOnClick();
				}else{
					// Ignores presses while a print job runs. `onPrintEnd` clears the flag.
					if (isPrinting == true) {
						return;
					}
					Printing();
				}
			}
		});
		// Printing is offered only when the app already holds a printer status.
		if(m_App.getPrinterStatus() == null){
			mBtnPrint.setEnabled( false );
		}else{
			mBtnPrint.setEnabled( true );
		}
	}

	/**
	 * Switches the camera preview on or off. If starting fails, the camera button is disabled and
	 * nothing else changes. On start the image background becomes transparent so the camera shows
	 * through, the buttons lock for 5 s, and the offset grows by the status bar height to make up
	 * for full screen.
	 */
	private void btnCameraOnClick() {

		if (!mCanCameraPreview){
				try {
					mPreviewCameraView.startPreviewCamera();
				}catch (Exception e) {
					updateCameraBtnStatus( false );
					return;
				}
				mCanCameraPreview = true;
				mTapeImage.setBackgroundColor(Color.TRANSPARENT);
				startTimer();
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//全画面表示にする
				updateTapeOffset(true);
				//プレビュー開始時のみ
				mLayoutParams = (FrameLayout.LayoutParams)mPreviewCameraView.getLayoutParams();
			    float scale = mTapeImage.getScale();
			    int imageHeight = (int)(mTapeImage.getImageHeight() * scale);
			    int imageWidth = (int)(mTapeImage.getImageWidth() * scale);
			    float OffsetY = mTapeImage.getOffsetY();
			    // Pulls a tape lying fully outside the camera frame back to its edge. With
			    // topMargin 100, a drawn height of 50 and offsetY 20, the bottom edge is at 70 <
			    // 100, so offsetY becomes 100.
			    if( (int)OffsetY + imageHeight < mLayoutParams.topMargin ) {
			    	mTapeImage.setOffsetY(mLayoutParams.topMargin);
			    }
			    if( OffsetY > (mLayoutParams.topMargin + mLayoutParams.height ) ){
			    	mTapeImage.setOffsetY(( mLayoutParams.topMargin + mLayoutParams.height ) - imageHeight);
			    }
			    float OffsetX = mTapeImage.getOffsetX();
			    if( (int)OffsetX + imageWidth < mLayoutParams.leftMargin ){
			    	mTapeImage.setOffsetX(mLayoutParams.leftMargin);
			    }
			    if( OffsetX > (mLayoutParams.leftMargin + mLayoutParams.width ) ){
			    	mTapeImage.setOffsetX(( mLayoutParams.leftMargin + mLayoutParams.width ) - imageWidth);
			    }
		}else{
			
		   // The color button is disabled during the 5-second start delay, so the preview cannot
		   // be turned off from the button until that delay has passed.
		   if(mImgbtnColor.isEnabled()){
			
			// Undoes each start-up step: background, icons, print enablement from the current
			// printer status, full screen and the status bar offset.
			int color = getResources().getColor(R.color.preview_background);
			mTapeImage.setBackgroundColor(color);
			mBtnCamera.setImageResource(R.drawable.camera_on);
			mBtnPrint.setImageResource( R.drawable.button_print );
			if(Utility.getPrinterStatus( m_App ) == null){
				mBtnPrint.setEnabled( false );
			}else{
				mBtnPrint.setEnabled( true );
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//全画面表示を解除する
			updateTapeOffset(false);
			mCanCameraPreview = false;
			mPreviewCameraView.stopPreviewCamera();
		   }
		}
	}

	/**
	 * Cancels any running timer first, so only one delay is ever pending. It locks the camera,
	 * colour and print buttons, then calls `stopTimer` on the timer's own thread after 5000 ms.
	 */
	private void startTimer(){
		if ( CameraTimer != null){
			CameraTimer.cancel();
			CameraTimer = null;
		}
		updateCameraBtnStatus( false );
		mImgbtnColor.setEnabled(false);
		mBtnPrint.setEnabled(false);
		CameraTimer = new Timer();
		CameraTimer.schedule(new TimerTask(){
            @Override
            public void run() {
            	stopTimer();
       	}}, 5000);
    }

	/**
	 * Runs on the `Timer` thread, so the UI work is posted to `PreviewHandler` with a 1 ms delay
	 * instead of touching views directly.
	 */
	private void stopTimer(){
		if ( CameraTimer != null){
			CameraTimer.cancel();
			CameraTimer = null;
		}
		PreviewHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				preview_Enable();
			}
		},1);
	}
	
	/**
	 * Ends the start-up lock. The camera icon now offers to turn the camera off, and the print
	 * button shows the shutter image.
	 */
	private void preview_Enable(){
		updateCameraBtnStatus( true );
		mBtnCamera.setImageResource(R.drawable.camera_off);
		mBtnPrint.setImageResource(R.drawable.shot);
		mBtnPrint.setEnabled(true);
		mImgbtnColor.setEnabled(true);
	}
	
	/**
	 * Hiding the status bar moves the content up by its height, so the offset is shifted to keep
	 * the tape still on screen. With height 75 and offset 200, hiding gives 275 and showing gives
	 * 200 again.
	 */
	private void updateTapeOffset(boolean isHide){
		float currentOffset = mTapeImage.getOffsetY();
		if (isHide) {
			mTapeImage.setOffsetY(statusBarHeight + currentOffset);
		} else {
			mTapeImage.setOffsetY(currentOffset - statusBarHeight);
		}
	}
	
	private void updateCameraBtnStatus( boolean flag ){
		
		if( flag ){
			mBtnCamera.setEnabled( true );
			mBtnCamera.setImageDrawable(getResources().getDrawable(R.drawable.camera_on));
		}else{
			mBtnCamera.setEnabled( false );
			mBtnCamera.setImageDrawable(getResources().getDrawable(R.drawable.camera_on_d));			
		}
	}

	private void btnTakePhotoOnClick(){
		mPreviewCameraView.takePicture();
	}

	/**
	 * The app-level flag stops a second dialog from opening; `onDialogOK` clears it. The dialog
	 * edits its own clone, and `tmp_colorSetting` starts as a further clone. All three have the
	 * dialog result reset to 0 first.
	 */
	private void btnColorOnClick(){

		if(!m_App.getColorSetting()){
			m_App.setColorSetting(true);
			FragmentManager fm = getSupportFragmentManager();
			dialog = new ChangeColorDialog();
			colorSetting.setDlgResult(0);
			colorSetting_CPY=colorSetting.clone();
			colorSetting_CPY.setDlgResult(0);
			tmp_colorSetting=colorSetting.clone();
			tmp_colorSetting.setDlgResult(0);
			dialog.setColorSetting(colorSetting_CPY);
			dialog.setDialogCallback(this, DIALOG_COLOR_SETTING);
			dialog.show(fm, "dialog");
			isShowDialog = true;
		}
	}

	/**
	 * Returns to scale 1 while keeping the image centre fixed. For a width of 200 at scale 2, the
	 * shift is (200 − 400) / 2 = −100, so offsetX grows by 100. The drawn 400 px centred at X+200
	 * becomes 200 px centred at the same point.
	 */
	private void btnFullScale(){
		if (mTapeImage.getImage() != null)
	        {
	            int centerWidth = mTapeImage.getImageWidth();
	            int centerHeight = mTapeImage.getImageHeight();
	            float scale = mTapeImage.getScale();
	            float offsetX = mTapeImage.getOffsetX() -  ((centerWidth - centerWidth * scale) / 2);
	            float offsetY = mTapeImage.getOffsetY() - ((centerHeight - centerHeight * scale) / 2);
	            mTapeImage.setOffsetX(offsetX);
	            mTapeImage.setOffsetY(offsetY);
	            mTapeImage.setScale(1f);
	            if(mCanCameraPreview){
	            	adjustImagePositionPreview();
	            }else{
	            	mTapeImage.adjustImagePosition();
	            }
	            mTapeImage.invalidate();
	            mBtnFullScale.setVisibility(View.INVISIBLE);
	        }
	}

	/**
	 * Stores the committed colours and the alpha flag in the app object, where
	 * `setPreferenceColorSetting` restores them next time, then leaves the preview.
	 */
	public void btnCloseOnClick(){
		int[] charColor = new int[3];
		int[] backgroundColor = new int[3];
		charColor[0] = colorSetting.getCharR();
		charColor[1] = colorSetting.getCharG();
		charColor[2] = colorSetting.getCharB();

		m_App.setPreviewStringColor(charColor);
		backgroundColor[0] = colorSetting.getLabelR();
		backgroundColor[1] = colorSetting.getLabelG();
		backgroundColor[2] = colorSetting.getLabelB();
		m_App.setPreviewBackgroundColor(backgroundColor);
		boolean flag = colorSetting.isLabelAlpha();
		m_App.setPreviewAlpha(flag);
		m_App.setPreview(false);
		finish();
	}

	/**
	 * タッチイベントの設定
	 */
	public boolean onTouch(View view, MotionEvent e) {
		float x = e.getRawX();
		float y = e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			mStartScrollX = x;
			mStartScrollY = y;
			mCanScroll = true;
			mCanScale = true;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (e.getPointerCount() == 1) {
				if (mCanScroll) {
					// Once a drag has begun, a later pinch in the same gesture does not scale.
					mCanScale = false;
					mTapeImage.setOffsetX(mTapeImage.getOffsetX() + (x - mStartScrollX));
					mTapeImage.setOffsetY(mTapeImage.getOffsetY() + (y - mStartScrollY));

					if(mCanCameraPreview){
						adjustImagePositionPreview();
					}else{
						mTapeImage.adjustImagePosition();
					}

					mTapeImage.invalidate();
					mStartScrollX = x;
					mStartScrollY = y;
				}
			} else {
				mCanScale = true;
				mCanScroll = false;
			}

			break;
		}
		}
		// The scale detector receives only multi-pointer events, so a single finger never scales.
		if (e.getPointerCount() != 1) {
			mScaleGestureDetector.onTouchEvent(e);
		}
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (mTapeImage.getImage() == null) {
			return false;
		}

		if (!mCanScale) {
			return true;
		}
		float scaleFactor = detector.getScaleFactor();
		float scale = mTapeImage.getScale();
		scale *= scaleFactor;
		mTapeImage.setScale(scale);
		if (mTapeImage.getScale() > MAX_SCALE) {
			float adjustScaleFactor = MAX_SCALE / mTapeImage.getScale();
			mTapeImage.setScale(MAX_SCALE);
			scaleFactor = scaleFactor * adjustScaleFactor;
		} else if (mTapeImage.getScale() < MIN_SCALE) {
			float adjustScaleFactor = MIN_SCALE / mTapeImage.getScale();
			mTapeImage.setScale(MIN_SCALE);
			scaleFactor = scaleFactor * adjustScaleFactor;
		}

		// `newOffset = focus + factor × (offset − focus)` keeps the point under the fingers still.
		// For Y, the focus is first reduced by the view's top position on screen.
		mTapeImage.setOffsetX((1 - scaleFactor) * detector.getFocusX()
				+ (scaleFactor * mTapeImage.getOffsetX()));
		mTapeImage.setOffsetY((1 - scaleFactor)
				* (detector.getFocusY() - getStatusBerHeight())
				+ (scaleFactor * mTapeImage.getOffsetY()));
		if(mCanCameraPreview){
			adjustImagePositionPreview();
		}else{
			mTapeImage.adjustImagePosition();
		}
		mTapeImage.invalidate();
		return true;
}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		if (mCanScale) {
			mCanScroll = false;
		}
		return true;
}

	// イメージがプレヴュー枠外に移動しないように調整する
	private void adjustImagePositionPreview() {
		if (mTapeImage.getImage() == null) {
			return;
		}

		int right = mLayoutParams.leftMargin + mLayoutParams.width;
		int buttom = mLayoutParams.topMargin + mLayoutParams.height;
		if (mTapeImage.getOffsetX() >= 0 && right - mTapeImage.getOffsetX() < 20) {
			mTapeImage.setOffsetX(right - 20);
		}else{
			if( mTapeImage.getImageWidth() * mTapeImage.getScale() + mTapeImage.getChangedTapeLength() + mTapeImage.getOffsetX()
					< (mLayoutParams.leftMargin + 20) ) {
				   mTapeImage.setOffsetX(( 20 - ( mTapeImage.getImageWidth() * mTapeImage.getScale() + mTapeImage.getChangedTapeLength() ) ) + mLayoutParams.leftMargin);
			}
		}

		//端に寄せる
        if( mTapeImage.getOffsetY() >= 0 && buttom - mTapeImage.getOffsetY() < 20 ){  //Y(上)
			mTapeImage.setOffsetY(buttom - 20);
        }else{
			float imageHeight = mTapeImage.getImageHeight() * mTapeImage.getScale();
            if( imageHeight + mTapeImage.getOffsetY() < (mLayoutParams.topMargin + 20)  ) { //Y(下)
				  mTapeImage.setOffsetY((20 - imageHeight ) + mLayoutParams.topMargin);
            }
    	}
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		if (mCanScale) {
			if (mTapeImage.getScale() == 1f) {
				mBtnFullScale.setVisibility(View.INVISIBLE);
			} else {
				mBtnFullScale.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	public void onDialogOK(int id, Object value) {
		super.onDialogOK(id, value);
		switch (id) {
		case DIALOG_COLOR_SETTING:

			m_App.setColorSetting(false);

			tmp_colorSetting = (PreviewColorSetting) value;

			if (tmp_colorSetting.getDlgResult() == -1) {
				tmp_colorSetting = colorSetting;
			}else if (tmp_colorSetting.getDlgResult() == 1){
				colorSetting = tmp_colorSetting;
			}
			mTapeImage.setColorSetting(tmp_colorSetting);
			mTapeImage.invalidate();
			break;

		case DIALOG_CAMERA_SAVE_ERROR:
			String no = (String) value;
			//回転時に再表示する
			if (!no.equals("OK") && !no.equals("CANCEL") && no.equals("ROTATION")) {
				showCameraSaveError();
			}
			break;
		}
	}



	/**
	 * Returns the preview view's top Y on screen, which includes the status bar when it is shown.
	 */
	private int getStatusBerHeight(){
		int[] location = new int[2];					//ステータスバーの高さ（画面最上部Y座標はステータスバーの高さも０と考えているので
			mTapeImage.getLocationOnScreen(location);		//表示画面のみの高さを取得する）
		return location[1];
	}


	PreviewCameraView mPreviewCameraView;
	private FrameLayout.LayoutParams mLayoutParams;
	/**
	 * The preview-close button starts hidden; pressing it shows the toolbar and the tape image
	 * again. The main close button is hidden as well.
	 */
	private void setCameraPreview(){
	    mCanCameraPreview = false;
		mPreviewCameraView = (PreviewCameraView)this.findViewById(R.id.previewCameraView);
		mPreviewCameraView.setActivity(this);
		mCameraImagePreviewClose = (ImageButton)findViewById(R.id.imgbtn_close_previewcamera);
		mCameraImagePreviewClose.setVisibility(View.INVISIBLE);
		mCameraImagePreviewClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mToolber.setVisibility(View.VISIBLE);
				mTapeImage.setVisibility(View.VISIBLE);
				mCameraImagePreviewClose.setVisibility(View.INVISIBLE);
			}
		});
		findViewById(R.id.imgbtn_close).setVisibility(View.INVISIBLE);
	}

		/**
		 * Copies the app's stored colours into the preview's colour object, indexed red, green,
		 * blue, and keeps a reference to it as the committed setting.
		 */
		private void setPreferenceColorSetting() {
				colorSetting = mTapeImage.getColorSetting();

				int[] charColor = m_App.getPreviewStringColor();
				int[] backgroundColor = m_App.getPreviewBackgroundColor();
				boolean flag = m_App.getPreviewAlpha();
				colorSetting.setCharR(charColor[0]);
				colorSetting.setCharG(charColor[1]);
				colorSetting.setCharB(charColor[2]);
				colorSetting.setLabelR(backgroundColor[0]);
				colorSetting.setLabelG(backgroundColor[1]);
				colorSetting.setLabelB(backgroundColor[2]);
				colorSetting.setLabelAlpha(flag);
		}

		/**
		 * ビットマップを作成しイメージ生成
		 */
		private void initPreviewImage() {

			Bitmap bmp = null;
			TapeManager tapeManager = TapeManager.getInstance();

			Tape tape = tapeManager.getCurrentTape();

			TextUtil displayUtil = new TextUtil(getDisplayMetrics());

			//プリンタの解像度を取得する
			float printerResolution = Utility.getPrinterResolution();
			
			//ディスプレイの解像度を取得する
			float dispresolution = displayUtil.getDensity() * 160.0f;

			// 倍率を求める
			float ratio = dispresolution / printerResolution;

            // 倍率を求めてディスプレイの解像度に合わせる
			Matrix mx = new Matrix();
			mx.postScale(ratio, ratio, 0, 0);
			TextUtil printUtil = new TextUtil(printerResolution);

			TapeUtil.getPrintInfo(getApplicationContext(), tape, m_App);
			TapeUtil.calcDisplayPosition(PreviewActivity.this, printUtil,
					tape, 1, m_App);

			// 描画クラスを生成する
			TapeDrawer td = new TapeDrawer(PreviewActivity.this, tape, 1,
					printerResolution);

			try {
				Log.d(getClass().getSimpleName(), "create bitmap(1st): " + //$NON-NLS-1$
						"width=" + (int) tape.getTapeLength()  //$NON-NLS-1$
						+ ", height=" + (int) tape.getTapeWidth());  //$NON-NLS-1$
				bmp = Bitmap.createBitmap(
						(int)  tape.getTapeLength(),
						(int) tape.getTapeWidth(), Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bmp);// 描画用データ生成

				td.drawCanvas(canvas, m_App);// 描画処理
				
				// Replaces the full-resolution bitmap with a filtered copy scaled by `mx`.
				bmp=Bitmap.createBitmap(bmp,0,0,bmp.getWidth(),bmp.getHeight(),mx,true);
				
			}catch(OutOfMemoryError e){
				// メモリの確保ができなかった場合の処理
				dispOutOfMemoryErrorDialog();
				setErrorFlag(1);
				return;
				
			}

			// The target size is worked out the same way as the scaled bitmap. With a tape of 1000
			// x 200 and ratio 0.8, that is 800 x 160.
			int bmp_w = (int)(tape.getTapeLength() * ratio);
			int bmp_h = (int)(tape.getTapeWidth() * ratio);
			Bitmap bmp2 = null;
			Canvas canvas2 = null;
			
			try{
				Log.d(getClass().getSimpleName(), "create bitmap(2nd): " + //$NON-NLS-1$
						"width=" + bmp_w             //$NON-NLS-1$
						+ ", height=" + bmp_h);      //$NON-NLS-1$
				bmp2 = Bitmap.createBitmap(bmp_w,
				             bmp_h, Bitmap.Config.ARGB_8888);
			
				canvas2 = new Canvas(bmp2);
			}catch(OutOfMemoryError e){
				// メモリの確保ができなかった場合の処理
				dispOutOfMemoryErrorDialog();
				setErrorFlag(1);
				return;
				
			}
			//ここで印刷イメージに置き換え
			getLut();

			drawBitmap(bmp, 0, 0, canvas2);			
			bmp.recycle();

			mTapeImage.setImage(bmp2, tape.isMirrorMode());		
            bmp2.recycle();
		}

       /**
        * Uses model number 1001 and speed `false` unless the connected printer reports a numeric
        * "Model Number". In that case the speed flag is the inverse of the app's print speed
        * setting. A number that fails to parse leaves both defaults, because `printSpeed` is set
        * only after parsing succeeds.
        */
       private void getLut(){
    	   int modelNumber=1001;
    	   boolean printSpeed=false;
    	   PrinterInformation printer = m_App.getPrinter() ;
    	   if(printer != null){
    		   String usbmdl = printer.getUsbmdl(); 
    		   LWPrintProductInformation printinfo = new LWPrintProductInformation();
    		   Map<String, String> result = printinfo.getInformation(usbmdl);
    		   if(result!=null&&result.size()!= 0){
    			   String number = (String) result.get("Model Number");
    			   if(number!=null){
    				   try{
    					   modelNumber=Integer.parseInt(number);
    					   printSpeed = !m_App.getPrintSpeed();          
    		    	   }catch(NumberFormatException e){
   		    	   
    		    	   }
    			   }
    		   }
    	    }
    	   lookUpTable = LWPrintLookUpTable.getLut(modelNumber,printSpeed);
       }	
		/**
		 * Copies `tmp` row by row through a one-row buffer into a new ARGB bitmap, then draws it
		 * onto `canvas` at (x, y). Only the new bitmap is recycled here; the caller recycles
		 * `tmp`.
		 */
		private void drawBitmap(Bitmap tmp,int x,int y,Canvas canvas){

			try {

			    TimingLogger timings = new TimingLogger("MyTag", "drawBitmap");

				int img_w = tmp.getWidth();
				int img_h = tmp.getHeight();
				int color[] = new int[img_w];

				Bitmap tmpBmp = Bitmap.createBitmap(img_w,img_h,Bitmap.Config.ARGB_8888);	// 置き換え用データ

				int flickTarget = 0;

				for(int i = 0 ; i < img_h; i++ ) {

					tmp.getPixels(color,0,img_w,0,i,img_w,1);

					for(int j = 0 ; j < img_w; j++ ) {

						// 明るい画素は透明にする
						flickTarget = color[j] & 0x00FFFFFF;
						// The test compares the packed 24-bit RGB value, not brightness per
						// channel. `0x999999` becomes transparent while `0x333333` stays opaque.
						if( flickTarget >= 0x888888 ) {
							color[j] = 0x00000000;
						}
					}

					tmpBmp.setPixels(color,0,img_w,0,i,img_w,1);
				}

            //置き換えbitmapの対応
				canvas.drawBitmap(tmpBmp,x,y,null);
				if( tmpBmp != null ) {
					tmpBmp.recycle();
				}

				timings.addSplit("loop section");
				timings.dumpToLog();
				
		    }catch(OutOfMemoryError e) {
		    	// メモリの確保ができなかった場合の処理
		    	dispOutOfMemoryErrorDialog();
		    	setErrorFlag(1);
		    }
		}

		/**
		 * Draws `data` at (x, y) with a default paint whose text size is `offset`.
		 */
		private void drawText(String data,int x,int y,int offset,Canvas canvas){

				Paint p = new Paint();
				p.setTextSize(offset);
				canvas.drawText(data,x,y,p);
		}


		public Preview getPreview(){
			return mTapeImage;
		}

		//電話の震わせ設定
		private ShakeListener shakeListener;
		/**
		 * A shake prints only when a printer is set, the camera is off, the print button is
		 * enabled and no job is running.
		 */
		private void setShakeListener(){
			shakeListener = new ShakeListener(PreviewActivity.this);
			shakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
				 public void onShake() {
						if (m_App.getPrinter() != null) {
							if (!mCanCameraPreview && mBtnPrint.isEnabled() ){
								if(isPrinting == true) {
									return;
								}
								Printing();
							}
						}
					 }
			});
		}

		/**
		 * For a template tape, a print log entry is written first. Mixed-length tapes are logged
		 * with the template name set to "1", then the real name is restored. `isPrinting` is set
		 * before the job starts, so repeated presses or shakes are ignored.
		 */
		private void Printing(){

			TapeManager tapeManager = TapeManager.getInstance();
			Tape tape = tapeManager.getCurrentTape();
		    String tmpFileName = tape.getTemplateFileName();
		    if ( tmpFileName != null ){
		    	if(tape.isMixLength()){
		    		tape.setTemplateFileName("1");
               }
		    	new PrintLog(this,m_App,
		    			new PrintLogContainer( tape ,tape.getTemplateType()  ));
		    	tape.setTemplateFileName(tmpFileName);
		    }

			// 印刷処理
		    isPrinting = true;
			print = new Print(this);
			print.doCurrentPagePrint(this);
		}

		@Override
		protected void onResume() {
			super.onResume();
			shakeListener.onResume();
		}

		/**
		 * If the camera is on during the 5 s lock, the timer and pending posts are cancelled and
		 * the buttons re-enabled first. Otherwise `btnCameraOnClick` would skip its switch-off
		 * branch, which needs the colour button to be enabled.
		 */
		public void onPause() {
			super.onPause();
			shakeListener.onPause();
			if (mCanCameraPreview){
				if (!mImgbtnColor.isEnabled()){
					if ( CameraTimer != null){
						CameraTimer.cancel();
						CameraTimer = null;
					}
					PreviewHandler.removeCallbacksAndMessages(null);
					preview_Enable();
				}
				btnCameraOnClick();
			}
		}

		public boolean isShowDialog() {
			return isShowDialog;
		}

		public void setShowDialog(boolean isShowDialog) {
			this.isShowDialog = isShowDialog;
		}
		@SuppressWarnings("deprecation")
		private void getDisplayInfo() {
			WindowManager wm = getWindowManager();
			Display disp = wm.getDefaultDisplay();
			// 画面サイズ取得
			DisplayMetrics metrics = new DisplayMetrics();
			disp.getMetrics(metrics);

			// 画面の幅
			screenWidthPixels = metrics.widthPixels;
			// 画面の高さ
			screenHeightPixels = metrics.heightPixels;

		}

		protected void onDestroy() {
			mTapeImage = null;
			super.onDestroy();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// The `Print` object is kept in the app object so a recreated activity can take over a
			// running job in `onRestoreInstanceState`.
			super.onSaveInstanceState(outState);
			m_App.setPrint( print );
						
		}

		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);

			// A restored `Print` is pointed at this new activity instance.
			print = m_App.getPrint();
			if( print != null ){
				print.setActivity( this );
			}

		}

		@Override
		public void preparePrint() {

		}

		@Override
		public int preparePreview() {
			return 100;
		}

		@Override
		public void onGetPrinterStatus(PrinterStatus status) {
			
		}

		@Override
		public ToolBar getToolBar() {
			return null;
		}

		@Override
		public boolean existPrintData() {
			return false;
		}

		@Override
		public void onPrintEnd() {
			isPrinting = false;
		}

		@Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				btnCloseOnClick();
				if(isPrinting){
					return false;
				}
				if ( CameraTimer != null){
					CameraTimer.cancel();
					CameraTimer = null;
				}
				m_App.setPreview(false);
				finish();
				return false;
			default:
				return super.onKeyDown(keyCode, event);
			}
		}

		/**
		 * Shows the save-failure message with its OK button hidden. Results come back to
		 * `onDialogOK` under `DIALOG_CAMERA_SAVE_ERROR`.
		 */
		public void showCameraSaveError() {
			FragmentManager fm = getSupportFragmentManager();
			Bundle args = new Bundle();
			String message = getResources().getText(R.string.Save_Camera_Roll_Fail).toString();
			args.putString("MESSAGE", message);
			NormalAlertDialog dialog = new NormalAlertDialog();
			dialog.setArguments(args);
			dialog.setBtnOkText(getString(R.string.OK));
			dialog.setDialogCallback(this, DIALOG_CAMERA_SAVE_ERROR);
			dialog.setOkButtonDisplay(false);
			dialog.show(fm, "dialog");
		}
		
		// カメラアイコンの有効無効
		private void changeCameraIconEnable(){
			// Disables an enabled camera button when the camera view reports no suitable preview
			// size.
			if (mBtnCamera.isEnabled() && !mPreviewCameraView.isAbleToFindOptimalPreviewSize()) {
				updateCameraBtnStatus( false );
			}
		}


		/**
		 * The camera is offered only when the external storage directory is non-null and the
		 * current tape is not in mirror mode.
		 */
		private boolean isUsingCamera() {
			boolean usingCamera = false;
			File strage = Environment.getExternalStorageDirectory();
			// ストレージが利用できるか(保存できるか)
			if (strage != null) {
				// カメラアイコンの有効を判断する（裏モード）
				TapeManager tapeManager = TapeManager.getInstance();
				Tape tape = tapeManager.getCurrentTape();
				if (!tape.isMirrorMode()) {					
					usingCamera = true;
				}
			}	
			return usingCamera;
		}
		
		
		public void setFl(FrameLayout fl) {
			this.fl = fl;
		}


		public FrameLayout getFl() {
			return fl;
		}

		private FrameLayout fl;
		private Print print;
		private boolean isPrinting;
    }
