/*
 * A SurfaceView that opens the back camera, chooses a picture size and a preview size of the same
 * aspect ratio, and scales and centres itself on the display. When the preview does not fill the
 * display, it adds mask bars around it. startPreviewCamera opens the camera and calls
 * surfaceChanged with a 1x1 size. That call runs getOptimalCameraSize, which fills pictureSize and
 * previewSize through getOptimalPictureSize2, then sets the parameters and layout and queues
 * startPreview through gHandler. takePicture goes through autofocus (when the feature exists) to
 * onPictureTaken. onPictureTaken calls saveImage, which draws the host's Preview overlay onto the
 * rotated photo and stores it in MediaStore. setActivity must be called before the camera is
 * started.
 */
package com.epson.ilabel;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * カメラ起動画面
 * 
 */
public class PreviewCameraView extends SurfaceView implements SurfaceHolder.Callback,Camera.PictureCallback {
	/**
	 * Host activity that supplies the window manager, the inflater, the frame layout, the Preview
	 * view and the error dialogs; surfaceChanged, getOptimalCameraSize, stopPreviewCamera and
	 * saveImage all dereference it.
	 */
	private PreviewActivity previewActiviry; 
	private Camera mCamera;
	/**
	 * Id of the opened camera; getCameraRotationAllVersion reads the sensor orientation for this
	 * id.
	 */
	private int mCameraId = 0;
	/**
	 * Composited output of the last capture, kept until the next saveImage recycles it.
	 */
	private Bitmap offBitmap=null;
	/**
	 * Refreshed by getOptimalCameraSize; the layout math and the rotation code rely on it having
	 * been set there first.
	 */
	private Display mDisplay;
	/**
	 * Set together with previewSize by getOptimalPictureSize2, and reset to null at the start of
	 * each size search.
	 */
	private Camera.Size pictureSize;
	private Camera.Size previewSize;
	public SurfaceHolder mHolder;
	/**
	 * Only ever set to true, when any back-facing camera is found; while false, the saved photo
	 * gets an extra 180 degree turn.
	 */
	private boolean isFacingBack=false;
	/**
	 * While true, surfaceChanged does not queue a preview restart.
	 */
	private boolean isTakingPicture;
	private final int ACTION_STARTRE_PREVIEW = 256;
	private Handler previewCameraHandler = new Handler();
	/**
	 * Guards takePicture against a second shot while one is pending; in surfaceChanged it makes a
	 * surface change during a capture reopen the camera.
	 */
	private boolean mIsTake;
	/**
	 * コンストラクタ
	 * @param Context i_Context
	 */
	public PreviewCameraView(Context i_Context){
		super(i_Context);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	/**
	 * @brief コンストラクタ
	 * @param Context i_Context
	 * @param AttributeSet i_AttributeSet
	 * @return
	 */
	public PreviewCameraView(Context i_Context, AttributeSet i_AttributeSet){
		super(i_Context, i_AttributeSet);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	/**
	 * PreviewActivityのセット
	 * @param PreviewActivity i_PreviewActivity
	 */
	public void setActivity(PreviewActivity i_PreviewActivity){
		previewActiviry = i_PreviewActivity;
	}

	/**
	 * 写真撮影後のイベント
	 * @param byte[] data
	 * @param Camera camera
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// saveImage returns null on OutOfMemoryError, an empty string when nothing could be saved
		// (no data, no drawing cache, or a failed MediaStore insert), and otherwise the stored
		// file path.
		String liStringFilename = saveImage(data);
		if (null == liStringFilename) {
			previewActiviry.dispOutOfMemoryErrorDialog();
		} else if (0 >= liStringFilename.length()) {
			previewActiviry.showCameraSaveError();
		}
		// Both flags are cleared before restarting the preview, which has stopped after the
		// capture, so takePicture accepts the next shot.
		isTakingPicture = false; //Viewからのイベントの受付
		mIsTake = false;
		camera.startPreview();
	}

	/**
	 * SurfaceView生成時のイベント
	 * @param SurfaceHolder holder
	 * @return
	 */
	// Surfaceが生成されたとき
	@Override
	public void surfaceCreated(SurfaceHolder i_Holder) {
		// Only the holder is kept; the camera is opened later by startPreviewCamera, which needs
		// this holder.
		mHolder = i_Holder;
		mIsTake = false;
		mCamera = null;
	}

	/**
	 * SurfaceView更新時のイベント
	 * @param SurfaceHolder holder
	 * @param int format
	 * @param int w
	 * @param int h
	 */
	// Surfaceのパラメータが変更されたとき
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h){

		//カメラがnullの場合は、何もしない
		if (null == mCamera) {
			// Size changes from the system that arrive before startPreviewCamera has opened a
			// camera are ignored; that method drives the real setup itself.
			return;
		}
		
		System.out.println("SampleView surfaceChanged");
		// A change while a capture is pending releases the camera and reopens it. The reopen
		// re-enters this method with mIsTake false, so the else branch configures it. An
		// IOException closes the activity with result -2.
		if(mIsTake){
			if (null != mCamera) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
			mIsTake = false;
			isTakingPicture = false;
			try {
				startPreviewCamera();
			} catch (IOException e) {
				previewActiviry.setResult(-2);
				previewActiviry.btnCloseOnClick();
			}
		} else {
		//最適なサイズを取得
		getOptimalCameraSize();
		Camera.Parameters p = mCamera.getParameters();
		
		//サイズ指定
		if(pictureSize != null && previewSize != null){
			p.setPictureSize(pictureSize.width, pictureSize.height);
			p.setPreviewSize(previewSize.width, previewSize.height);
		    FrameLayout.LayoutParams params=((FrameLayout.LayoutParams)this.getLayoutParams());
		    float previewWidth = 0;
		    float previewHeight = 0;
		    // Preview sizes are landscape (width >= height), so on a portrait display their sides
		    // are swapped before fitting.
		    if(mDisplay.getWidth() <= mDisplay.getHeight()){
		    	params.gravity=Gravity.TOP;
		    	previewWidth = previewSize.height;
		    	previewHeight = previewSize.width;
		    } else {
		    	params.gravity=Gravity.LEFT;
		    	previewWidth = previewSize.width;
		    	previewHeight = previewSize.height;
		    }
			// The smaller scale factor makes the whole preview fit, and the margins centre it.
			// Example: display 1080x2160 portrait, preview 1280x720 gives 720x1280, wFact 1.5,
			// hFact 1.6875, fact 1.5. The view is then 1080x1920 with topMargin (2160-1920)/2 =
			// 120.
			float wFact=(float)mDisplay.getWidth() /  previewWidth;
		    float hFact=(float)mDisplay.getHeight() / previewHeight;
		    float fact=(hFact<wFact)? hFact:wFact;
	    	params.width=(int)(previewWidth * fact);
	    	params.height=(int)(previewHeight * fact);
	    	params.leftMargin=(int)((mDisplay.getWidth() -previewWidth * fact)/2);
	    	params.topMargin=(int)((mDisplay.getHeight() -previewHeight * fact)/2);
	    	//フルスクリーンじゃない場合はMASKを作成する
			if(w == 1 && (mDisplay.getWidth() != params.width || mDisplay.getHeight() != params.height)){
				LinearLayout maskParent = (LinearLayout) previewActiviry.findViewById(R.id.ll_mask_parent);
				if(null != maskParent){
					previewActiviry.getFl().removeView(maskParent);
				}
				//MASKのひな型を取得
				int orientation = LinearLayout.VERTICAL;
				// A preview spanning the full height needs bars on the left and right; otherwise
				// the bars go on top and bottom. In the example above they are two 1080x120 bars
				// around a 1080x1920 centre.
				if(mDisplay.getHeight() == params.height){
					orientation = LinearLayout.HORIZONTAL;
				}
				LayoutInflater inflater = previewActiviry.getLayoutInflater();
				LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.view_camerapreview_mask, null);
				//FL
				previewActiviry.getFl().addView(layout,2);
				//パラメータ設定
				layout.setOrientation(orientation);
				//MASKの真ん中の分を設定します。
				TextView child2 = (TextView) layout.findViewById(R.id.v_mask_child2);
				LinearLayout.LayoutParams child2param = (LinearLayout.LayoutParams)child2.getLayoutParams();
				child2param.width = params.width;
				child2param.height = params.height;
				//MASKの真ん中の左側分を設定します。
				TextView child1 = (TextView) layout.findViewById(R.id.v_mask_child1);
				LinearLayout.LayoutParams child1param = (LinearLayout.LayoutParams)child1.getLayoutParams();
				if(orientation == LinearLayout.VERTICAL){
					child1param.width = mDisplay.getWidth();
					child1param.height = (int)((mDisplay.getHeight() -  params.height) / 2);
				}else{
					child1param.width = (int)((mDisplay.getWidth() -  params.width) / 2) ;
					child1param.height = mDisplay.getHeight();
				}
				
				//MASKの真ん中の右側分を設定します。
				TextView child3 = (TextView) layout.findViewById(R.id.v_mask_child3);
				LinearLayout.LayoutParams child3param = (LinearLayout.LayoutParams)child3.getLayoutParams();
				if(orientation == LinearLayout.VERTICAL){
					child3param.width = mDisplay.getWidth();
					child3param.height = (int)((mDisplay.getHeight() -  params.height) / 2);
				}else{
					child3param.width = (int)((mDisplay.getWidth() -  params.width) / 2) ;
					child3param.height = mDisplay.getHeight();
				}
			}
		}
		try{
			// A failed setParameters is swallowed, and the getParameters result in the catch is
			// discarded, so the camera keeps its previous settings.
			mCamera.setParameters(p);
		}catch(Exception e){
			mCamera.getParameters();
		}
		// Preview start is posted, not called, so it runs after this callback returns; it is
		// skipped while a capture is pending.
		if(!isTakingPicture){
			Message lperMessage = new Message();
			lperMessage.arg1 = ACTION_STARTRE_PREVIEW; //Handlerでキューイング
			gHandler.sendMessage(lperMessage);
		}
		}
	}

	/**
	 * Bound to the looper of the thread that built the view; a RuntimeException from startPreview
	 * closes the activity with result -2.
	 */
	Handler gHandler = new Handler() {
		@Override
		public void handleMessage(Message gMessage) {
			if (ACTION_STARTRE_PREVIEW == gMessage.arg1) {
				try {
				mCamera.startPreview();
				} catch (RuntimeException e) {
				previewActiviry.setResult(-2);
				previewActiviry.btnCloseOnClick();
				}
			}
		}
	};

	/**
	 * Surface Destroy時のイベント
	 * @param SurfaceHolder holder
	 */
	//Surfaceが破棄される前
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releases the camera and removes the mask when the surface goes away.
		if (null != mCamera){
			stopPreviewCamera();
		}
	}
	/**
	 * サポートバージョンの端末に合わせて回転させる
	 * @param mode int型
	 * @return
	 */
	private int getCameraRotationAllVersion(int mode) {
	    int deg = 90;
	    int orientation = this.getResources().getConfiguration().orientation;
	    int disp_rotaion = mDisplay.getRotation();
		if(Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 13){
	    	deg = getCameraRotation(disp_rotaion);
	    } else if (Build.VERSION.SDK_INT >= 8) {
	    	if (Configuration.ORIENTATION_PORTRAIT == orientation && (disp_rotaion == 0 || disp_rotaion == 2)
	    		|| Configuration.ORIENTATION_LANDSCAPE == orientation && (disp_rotaion == 1 || disp_rotaion == 3)) {
	  	        switch (disp_rotaion) {
	  	            case Surface.ROTATION_0: deg = 0; break;   
	  	            case Surface.ROTATION_90: deg = 90; break; 
	  	            case Surface.ROTATION_180: deg = 180; break;
	  	            case Surface.ROTATION_270: deg = 270; break;
	  	            default: deg = 90; break;
	  	        }
	        	Camera.CameraInfo info = new Camera.CameraInfo();
	        	Camera.getCameraInfo(mCameraId, info);
	        	deg = (info.orientation - deg + 360) % 360;
	        	// The extra half turn applies only to the photo and only when no back camera was
	        	// found.
	        	if(mode == 2 && !isFacingBack){
	    	        deg += 180;
	    	        if(deg >= 360){
	    	        	deg -= 360;
	    	        }
	        	}
	    	} else if(Configuration.ORIENTATION_LANDSCAPE == orientation && (disp_rotaion == 0 || disp_rotaion == 2)
	  		    || Configuration.ORIENTATION_PORTRAIT == orientation && (disp_rotaion == 1 || disp_rotaion == 3)){
	    		deg = getCameraRotation(disp_rotaion);
	  	    }
	    } else {
		    switch (this.getResources().getConfiguration().orientation) {
		    case Configuration.ORIENTATION_PORTRAIT:
		        deg = 90;
		        break;
		    case Configuration.ORIENTATION_LANDSCAPE:
		        deg = 0;
		        break;
		    default:
		    	break;
		    }
	    }
	    
	    return deg;
	}
	/**
	 * 端末に合わせて回転させる
	 * @param disp_rotaion int型
	 * @return
	 */
	private int getCameraRotation(int disp_rotaion) {
		int deg = 90;
	    switch (disp_rotaion) {
	        case Surface.ROTATION_0: deg = 0; break;   
	        case Surface.ROTATION_90: deg = 270; break; 
	        case Surface.ROTATION_180: deg = 180; break;
	        case Surface.ROTATION_270: deg = 90; break;
	        default: deg = 0; break;
	    }
	    return deg;
	}
	/**
	 * カメラプレビュー開始
	 * @throws IOException 
	 */
	public void startPreviewCamera() throws IOException{	
		try{
		//背面カメラを取得する
    	int cameraCount = 0;
    	Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    	cameraCount = Camera.getNumberOfCameras();
    	int default_id = 0;
    	// Keeps the last back-facing camera id; with none, id 0 is opened and isFacingBack stays
    	// false.
    	for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
    	    Camera.getCameraInfo( camIdx, cameraInfo );
    	    if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
    	    	default_id = camIdx;
    	    	isFacingBack = true;
    	    }
    	}
		// A RuntimeException from Camera.open is not caught here and reaches the caller.
		mCamera =  Camera.open(default_id); 
		mCameraId = default_id;
		mCamera.setPreviewDisplay(this.mHolder);
	    // surfaceChanged builds the mask only when w is 1, so only this call creates it.
	    final int surfaceWidth = 1; //dummy
	    final int surfaceHeight = 1;//dummy
	    // A direct call, with no capture pending, runs the full size, parameter and layout setup
	    // and queues startPreview.
	    surfaceChanged(mHolder, 0, surfaceWidth, surfaceHeight);
		} catch(IOException e){
			throw e;
		}
	}
	/**
	 * カメラプレビュー終了
	 */
	public void stopPreviewCamera(){
		// With no camera open it still removes any mask; the removal is posted through
		// previewCameraHandler rather than done right away.
		if (null != mCamera) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		final LinearLayout llMask = (LinearLayout) previewActiviry.findViewById(R.id.ll_mask_parent);
		if(null != llMask){
				previewCameraHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					previewActiviry.getFl().removeView(llMask);
				}
			}, 1);
		}
	}
	/**
	 * 写真の撮影
	 * @return
	 */
	public boolean takePicture() {
		// Always returns true; does nothing when no camera is open or a shot is already pending.
		if(null == mCamera) {
			return true;
		}
		if(mIsTake){
			return true;
		}
			isTakingPicture = true;
			mIsTake =true;
		// With autofocus the shot waits for the focus callback; otherwise it is taken at once.
		if(hasFeatureAutoFocus(previewActiviry)){
			mCamera.autoFocus(autoFocusListener);
		}else{
			mCamera.takePicture(mShutterListener, null, this);
		}
		return true;
	}
	/**
	 * オートフォーカス
	 */
	private Camera.AutoFocusCallback autoFocusListener = new Camera.AutoFocusCallback(){
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Shoots whether or not focus succeeded; with no raw callback, only the JPEG reaches
			// onPictureTaken on this view.
			mCamera.takePicture(mShutterListener, null, PreviewCameraView.this);
		}
	};

	
	/**
	 * シャッターイベント
	 */
	private Camera.ShutterCallback mShutterListener = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};
	/**
	 * フォーカス機能があるか
	 * @param context Context
	 */
	public static boolean hasFeatureAutoFocus(Context context) {
	    // The string is the value of PackageManager.FEATURE_CAMERA_AUTOFOCUS, checked on the
	    // application context.
	    return context.getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.camera.autofocus");
	}
	/**
	 * 写真の保存
	 * @param data byte
	 * @return
	 */
	private String saveImage(byte[] data) {

		// The previous output is freed only here, so it stays usable until the next capture.
		if (null != offBitmap) {
			offBitmap.recycle();
		}
		offBitmap = null;

		String liStringFilename = "";
		if (null == data) {
			return liStringFilename;
		}

		Bitmap tmpBitmap = null;
		try {
			// decodeByteArray can fail with OutOfMemoryError on large JPEGs; null tells
			// onPictureTaken to show the out-of-memory dialog.
			tmpBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, null);
		} catch (OutOfMemoryError e) {
			return null;
		}

		Matrix matrix = new Matrix();
		final int liIntPreview_Width = previewSize.width;
		final int liIntPreview_Height = previewSize.height;
		final int liIntPicture_Width = pictureSize.width;
		final int liIntPicture_Height = pictureSize.height;

		float fact = (float) pictureSize.width / (float) previewSize.width;
		final int dst_Height = (int) ((float) liIntPreview_Height * fact);

		fact = (float) pictureSize.height / (float) previewSize.height;
		final int dst_Width = (int) ((float) liIntPreview_Width * fact);

		// Mode 2 rotates the photo to match what was on screen, adding 180 when no back camera was
		// found.
		matrix.postRotate(this.getCameraRotationAllVersion(2));

		// ビットマップの作成
		Bitmap res = null;
		try {
			res = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap
					.getWidth(), tmpBitmap.getHeight(), // 取り出す領域
					matrix, true);
		} catch (OutOfMemoryError e) {
			return null;
		}

		// ガベコレ対象者
		if (tmpBitmap.hashCode() != res.hashCode()) {
			tmpBitmap.recycle();
			tmpBitmap = null;
		}

		// 描画
		Preview p = previewActiviry.getPreview();
		// Turning the cache off and on forces a fresh capture of the overlay; a null cache skips
		// saving and an empty string is returned.
		p.setDrawingCacheEnabled(false);
		p.setDrawingCacheEnabled(true);
		Bitmap b = p.getDrawingCache();
		if (null != b) {
			int h = b.getHeight();
			int w = b.getWidth();
			float target_x_dest = p.getOffsetX();
			float target_y_dest = p.getOffsetY();		
			final int target_height = p.getImageHeight();
			final int target_width = p.getImageWidth();
			float pscale = p.getScale();
			int target_height2 = (int) ((float) target_height * pscale);
			int target_width2 = (int) ((float) target_width * pscale);
			
			FrameLayout.LayoutParams params=((FrameLayout.LayoutParams)this.getLayoutParams());
			final int all_width = params.width;
			final int all_height = params.height;
			final int fram_leftMargin = params.leftMargin;
			final int fram_topMargin = params.topMargin;
			final int fram_rightMargin = all_width + fram_leftMargin;
			final int fram_bottomMargin = all_height + fram_topMargin;

			float left, top, right, bottom;
			// The drawn region is the overlap of the Preview image rectangle (offset plus scaled
			// size) with this view's frame. Example: offset (50,300), image 400x200 at scale 2,
			// frame top 120 and size 1080x1920 give (50,300,850,700).
			if (target_x_dest > fram_leftMargin) {
				left = target_x_dest;
			} else {
				left = fram_leftMargin;
			}
			if (target_y_dest > fram_topMargin) {
				top = target_y_dest;
			} else {
				top = fram_topMargin;
			}
			right = (target_x_dest + target_width2);
			if (right > fram_rightMargin) {
				right = fram_rightMargin;
			}
			bottom = (target_y_dest + target_height2);
			if (bottom > fram_bottomMargin) {
				bottom = fram_bottomMargin;
			}

			try {
				offBitmap = Bitmap.createBitmap(res.getWidth(), res
						.getHeight(), Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				return null;
			}
			Canvas offScreen = new Canvas(offBitmap);
			Paint paint = null;

			offScreen.drawBitmap(res, null, new Rect(0, 0,
					res.getWidth(), res.getHeight()), paint);
			// Screen points map to photo pixels by subtracting the frame origin, then scaling by
			// photo size over frame size. Example: photo width 3024, frame 1080 gives byX 2.8, so
			// left 50 maps to 140.
			float byX =(float) res.getWidth() / (float) all_width;
			float byY = (float) res.getHeight() / (float) all_height;
			offScreen.drawBitmap(b, new Rect((int) left, (int) top,
					(int) right, (int) bottom), new Rect((int) ((left - fram_leftMargin) * byX),
							(int) ((top - fram_topMargin) * byY),
					(int) ((right - fram_leftMargin) * byX),
					(int) ((bottom - fram_topMargin) * byY)), paint);
			if (null != tmpBitmap) {
				tmpBitmap.recycle();
			}
			// res has been copied into offBitmap, so its pixels are no longer needed.
			res.recycle();

			// insertImage returns a content URI string, or null on failure. Querying it gives the
			// file path in the DATA column, which is then passed to the media scanner.
			String lostrFileUri = MediaStore.Images.Media.insertImage(
					this.getContext().getContentResolver(), offBitmap, "", null);
			if (null != lostrFileUri) {
				Uri uri = Uri.parse(lostrFileUri);
				Cursor c = this.getContext().getContentResolver().query(uri, null, null, null, null);
				c.moveToFirst();
				liStringFilename = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
				String[] tArray = { liStringFilename };
				MediaScannerConnection.scanFile(this.getContext(), tArray, null, null);
				c.close();
			}
		}
		p.setDrawingCacheEnabled(false);
		return liStringFilename;
	}
	/**
	 * 最適なサイズの取得
	 * @param sizes
	 * @param w
	 * @param h
	 * @param pictureSize
	 * @return
	 */
	private Size getOptimalPreviewSize(List<Size> sizes, int w, int h, Size pictureSize, int mode) {
		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) pictureSize.width / pictureSize.height; // カメラ画像のアスペクト比(横/縦)
		if (sizes == null) {
			return null;
		}
		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int targetHeight = h;
		if (w >= h){
			targetHeight = w;
		}
		for (Size size : sizes) {
			final double ratio = (double) size.width / size.height;
			if(mode == 1){
				if (targetRatio != ratio) {
					continue;
				}
			}else{
				if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
					continue;
				}
			}

			if (Math.abs(size.width - targetHeight) < minDiff){
				optimalSize = size;
				minDiff = Math.abs(size.width - targetHeight);
			}
		}
		return optimalSize;
	}
	/**
	 * 
	 * 最適なPreviewサイズ
	 * @param pictureSize
	 */	
	private void getOptimalPictureSize(List<Size> pictureSize, List<Size> previewSize, int i_DispWidth, int i_DispHeight){
		final int disp_minWidth = Math.max(i_DispWidth, i_DispHeight);
		
		if(pictureSize == null || disp_minWidth == 0){
			return;
		}
		
		Size optimalSizePic, optimalSizePre;
		optimalSizePic = pictureSize.get(pictureSize.size()-1);
		optimalSizePre = previewSize.get(0);
		int i=0;
		boolean flg = false;
		int minH = 1000;
		//短辺がminH以上のPictureサイズのうち、アスペクト比が一致するプレビューがあるものを探す
		for (i = pictureSize.size()-1; i >= 0; i--) {
			Size size = pictureSize.get(i);
			int imin = Math.min(size.width, size.height);
			if(minH <= imin){
				optimalSizePre = getOptimalPreviewSize(previewSize, i_DispWidth, i_DispHeight, size, 1);
				if(optimalSizePre != null){
					optimalSizePic = size;
					flg = true;
					break;
				}
			}
		}
		if(!flg){
			for (i = pictureSize.size()-1; i >= 0; i--) {
				Size size = pictureSize.get(i);
				int imin = Math.min(size.width, size.height);
				if(minH <= imin){
					optimalSizePre = getOptimalPreviewSize(previewSize, i_DispWidth, i_DispHeight, size, 0);
					if(optimalSizePre != null){
						optimalSizePic = size;
						flg = true;
						break;
					}
				}
			}
		}

		if(optimalSizePic != null && optimalSizePre != null){
			this.pictureSize = optimalSizePic;
			this.previewSize = optimalSizePre;
		}
	}
	
	
	/**
	 * 最適なPreviewサイズ
	 * @param pictureSize
	 */	
	private void getOptimalPictureSize2(List<Size> pictureSize_List, List<Size> previewSize_List, int i_DispWidth, int i_DispHeight){

		if(pictureSize_List == null || previewSize_List == null){
			return;
		}
		Size opt_Pictsize = null, opt_Previewsize = null;
		opt_Pictsize = pictureSize_List.get(pictureSize_List.size()-1);
		opt_Previewsize = previewSize_List.get(0);
		int i=0;
		boolean flg = false;
		int minH = 1000;
		
		//短辺がminH以上のPictureサイズのうち、アスペクト比が一致するプレビューがあるものを探す
		for (i = pictureSize_List.size()-1; i >= 0; i--) {
			Size size = pictureSize_List.get(i);
			int imin = Math.min(size.width, size.height);
			if(minH <= imin){
				opt_Previewsize = getOptimalPreviewSize2(previewSize_List, size);
				if(opt_Previewsize != null){
					opt_Pictsize = size;
					flg = true;
					break;
				}
			}
		}
		
	
		if(flg){
			pictureSize = opt_Pictsize;
			previewSize = opt_Previewsize;
			return;
		}
		
		int list_no = 0;
		int list_cnt = 0;
		// The arrays are sized to the picture count, since there can be at most one distinct ratio
		// per picture; unused slots stay null and end the later loop.
		float[] pattern_ratio = new float[pictureSize_List.size()];
		Size[] pri_List = new Size[pictureSize_List.size()];
		Size[] prv_List = new Size[pictureSize_List.size()];
		
			/* 撮影用と表示用のアスペクト比が一致する場合のみリストアップ */
		for(i =0; i<pictureSize_List.size(); i++){
			Size size_pic = pictureSize_List.get(i);
			float pic_ratio = (float)size_pic.width / (float)size_pic.height;
			boolean bfind = false;
			for( int n=0; n<list_cnt; n++){
				if(pic_ratio == pattern_ratio[n]){
					bfind = true;
					break;
				}
			}
			if(bfind){
				continue;
			}
			
			pattern_ratio[list_cnt++] = pic_ratio;
			
			opt_Previewsize = getOptimalPreviewSize2(previewSize_List, size_pic);
			if(opt_Previewsize != null){
				pri_List[list_no] = size_pic;
				prv_List[list_no] = opt_Previewsize;
				list_no++;
			}
			
		}
		

		int maxWidth = i_DispWidth;
		int maxHeight = i_DispHeight;

		
		// The display ratio is taken as long side over short side to match landscape camera sizes;
		// 1080x1920 gives 1.778, so 16:9 (gap 0) beats 4:3 (gap 0.444).
		if(i_DispWidth < i_DispHeight){
			int temp = maxWidth;
			maxWidth = maxHeight;
			maxHeight = temp;
		}
		
		float dispRatio = (float)maxWidth / (float)maxHeight;
		float store_area = (float)Float.MAX_VALUE;
		
			/* リストアップからベストサイズを選択 */
		for(i=0; i<prv_List.length; i++){
			Size sz_pic = prv_List[i];
			if(sz_pic == null){
				break;
			}
			float picRatio = (float) sz_pic.width / (float) sz_pic.height;
			if(Math.abs(picRatio - dispRatio) < store_area)
			{
				store_area = Math.abs(picRatio - dispRatio);
				opt_Pictsize = pri_List[i];
				opt_Previewsize = prv_List[i];
			}
		}
		
		
		if(opt_Pictsize != null && opt_Previewsize != null){
			pictureSize = opt_Pictsize;
			previewSize = opt_Previewsize;
			return;
		}
	
	
	}
	
	/**
	 * 最適な撮影サイズ
	 * @param sizes List<Size>
	 * @param pictureSize
	 * @return
	 */
	private Size getOptimalPreviewSize2(List<Size> sizes, Size pictureSize) {
		
		double targetRatio = (double) pictureSize.width / pictureSize.height; // カメラ画像のアスペクト比(横/縦)
		Size optimalSize = null;
		if (sizes == null) {
			return null;
		}
		
		for (Size size : sizes) {
			final double ratio = (double) size.width / size.height;
			if (targetRatio == ratio) {
				optimalSize = size;
				break;
			}
		}
		return optimalSize;
	}
	
	/**Sizeクラスの並び替え*/
	class SizeComparator<T> implements Comparator<T> {
		@Override
		public int compare(T arg1, T arg2) {
		
			if(((Size) arg2).width > ((Size) arg1).width){
				return 1;
			}else if(((Size) arg2).width < ((Size) arg1).width){
				return (-1);
			}else{
				return(((Size) arg2).height - ((Size) arg1).height);
			}
		}
	}
	
	/**
	 * Opens the back camera just to run the size search, then releases it. Both sizes are assigned
	 * together, so true means a matching pair was found. An IOException gives false; mHolder and
	 * the activity must already be set.
	 */
	public boolean isAbleToFindOptimalPreviewSize() {
		
		try{
			int cameraCount = 0;
	    	Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	    	cameraCount = Camera.getNumberOfCameras();
	    	int default_id = 0;
	    	for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
	    	    Camera.getCameraInfo( camIdx, cameraInfo );
	    	    if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
	    	    	default_id = camIdx;
	    	    	isFacingBack = true;
	    	    }
	    	}
			mCamera =  Camera.open(default_id); 
			mCameraId = default_id;
			mCamera.setPreviewDisplay(this.mHolder);
			
			getOptimalCameraSize();
			
			stopPreviewCamera();
	
		
		} catch(IOException e){
			return false;
		}
		return (pictureSize != null || previewSize != null);
	}

	/**
	 * 最適なサイズを取得
	 */
	private void getOptimalCameraSize() {
		pictureSize = null;
		previewSize = null;
		mCamera.stopPreview();
		WindowManager wm =  previewActiviry.getWindowManager();
		mDisplay = wm.getDefaultDisplay();
		mCamera.setDisplayOrientation(this.getCameraRotationAllVersion(1));
		Camera.Parameters p = mCamera.getParameters();
		
		List<Camera.Size> sizes_pic;
		List<Camera.Size> sizes_pre;

		sizes_pic = SupportedSizesReflect.getSupportedPictureSizes(p);
		sizes_pre = SupportedSizesReflect.getSupportedPreviewSizes(p);
		
		Collections.sort(sizes_pic, new SizeComparator<Size>());
		Collections.sort(sizes_pre, new SizeComparator<Size>());
		
		if(sizes_pic == null || sizes_pre == null || sizes_pic.size() <= 0 || sizes_pre.size() <= 0){
			return;
		}
		
		DisplayMetrics metrics = new DisplayMetrics();
		mDisplay.getMetrics(metrics);
		
		getOptimalPictureSize2(sizes_pic, sizes_pre, mDisplay.getWidth(), mDisplay.getHeight());
	}
	
	/**
	 * Looks the size getters up by reflection once, in the static initializer; if either is
	 * missing, both stay null and the getters return null.
	 */
	public static class SupportedSizesReflect {

	    private static Method Parameters_getSupportedPreviewSizes = null;
	    private static Method Parameters_getSupportedPictureSizes = null;

	    static {
	        initCompatibility();
	    }

	    private static void initCompatibility() {
	        try {
	            Parameters_getSupportedPreviewSizes = Camera.Parameters.class.getMethod("getSupportedPreviewSizes");
	            Parameters_getSupportedPictureSizes = Camera.Parameters.class.getMethod("getSupportedPictureSizes");
	        } catch (NoSuchMethodException nsme) {
	        	nsme.printStackTrace();
	            // ignore -- not supported for this device
	        	Parameters_getSupportedPictureSizes = null;
	        	Parameters_getSupportedPreviewSizes = null;
	        }
	    }

	    public static List<Size> getSupportedPreviewSizes(Camera.Parameters params) {
	    	return getSupportedSizes(params, Parameters_getSupportedPreviewSizes);
	    	
	    }

	    public static List<Size> getSupportedPictureSizes(Camera.Parameters params) {
	    	return getSupportedSizes(params, Parameters_getSupportedPictureSizes);
	    }

	    /**
	     * An exception thrown inside the reflected call is rethrown unchanged when it is a
	     * RuntimeException or Error, and wrapped otherwise; IllegalAccessException leaves the
	     * result null.
	     */
	    private static List<Size> getSupportedSizes(Camera.Parameters params, Method method) {
	        List<Size> sizes = null;
	        try {
	        	sizes =  method != null ? (List<Size>) method.invoke(params) : null;
	        } catch (InvocationTargetException ite) {
	            Throwable cause = ite.getCause();
	            
	            if (cause instanceof RuntimeException) {
	                throw (RuntimeException) cause;
	            } else if (cause instanceof Error) {
	                throw (Error) cause;
	            } else {
	                throw new RuntimeException(ite);
	            }
	        } catch (IllegalAccessException ie) {
	        }
	        return sizes;
	    }
	}
}
