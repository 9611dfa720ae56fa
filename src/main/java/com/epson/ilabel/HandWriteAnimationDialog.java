/*
 * Dialog that plays a step-by-step help animation: it reads an asset plist of entries that give an
 * image name and a display time in seconds, shows each PNG from the "Animation/en" folder, and
 * sets two captions per step from KeyTable. Each step schedules the next on a java.util.Timer
 * whose task posts back through a Handler, so views are updated on that Handler's thread. After
 * the last entry it dismisses itself and reports "RESULT_OK" to the callback, so setDialogCallback
 * must be called before then. On small screens it locks the activity to portrait while shown, and
 * onDestroyView releases that lock.
 */
package com.epson.ilabel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class HandWriteAnimationDialog extends BaseDialogFragment {
	private final String					FOLDER_NAME			= "Animation";
	private final String					PLIST_FILE_NAME		= "HelpAnimation.plist";
	private final String					IMAGE_FILE_NAME_KEY	= "kAnimationImage";
	private final String					INTERVAL_KEY			= "kAnimationInterval";

	private final int						MAX_WIDTH = 320;
	/**
	 * In dp; compared with the screen's shorter side in setDisplayStyle.
	 */
	private final int						MAX_HEIGHT = 479;

	private DialogCallback					callback;
	private int								id;
	private ImageView						animationView = null;
	private TextView						textView1 = null;
	private TextView						textView2 = null;
	private Button							closeButton = null;
	private ArrayList<HashMap<String, Object>>
											animationInfoList = null;
	/**
	 * Position of the next entry to show in animationInfoList and KeyTable; it only advances after
	 * an image is shown.
	 */
	private int								currentIndex = 0;
	private AssetManager					assetManager = null;
	private Timer							changeViewTimer = null;
	private Handler							timerHandler = new Handler();
	private Integer							interval = null;
	private Activity						activity = null;
	private String							languageFolderName = null;
	private TextView						titleView = null;
	/**
	 * Set in onStop so startTimer schedules nothing while hidden, and cleared in onResume, which
	 * restarts the sequence.
	 */
	private boolean							isBackground = false;
	/**
	 * Row i holds the string keys for the title and the gesture caption of step i, looked up with
	 * Utility.localizableString.
	 */
	private String[][]						KeyTable = new String[18][2];
	{
		KeyTable[0][0] = "Title_Handwrite";			KeyTable[0][1] = "Drag";
		KeyTable[1][0] = "Title_Handwrite";			KeyTable[1][1] = "Drag";
		KeyTable[2][0] = "Title_Handwrite";			KeyTable[2][1] = "Drag";
		KeyTable[3][0] = "Title_Scaling";			KeyTable[3][1] = "Pinch_Out";
		KeyTable[4][0] = "Title_Scaling";			KeyTable[4][1] = "Pinch_Out";
		KeyTable[5][0] = "Title_Scaling";			KeyTable[5][1] = "Pinch_Out";
		KeyTable[6][0] = "Title_Scaling";			KeyTable[6][1] = "Pinch_In";
		KeyTable[7][0] = "Title_Scaling";			KeyTable[7][1] = "Pinch_In";
		KeyTable[8][0] = "Title_Scaling";			KeyTable[8][1] = "Pinch_In";
		KeyTable[9][0] = "Title_Scaling";			KeyTable[9][1] = "Pinch_In";
		KeyTable[10][0] = "Title_Positioning";		KeyTable[10][1] = "Drag_with_two_fingers";
		KeyTable[11][0] = "Title_Positioning";		KeyTable[11][1] = "Drag_with_two_fingers";
		KeyTable[12][0] = "Title_Positioning";		KeyTable[12][1] = "Drag_with_two_fingers";
		KeyTable[13][0] = "Title_Tape_Length";		KeyTable[13][1] = "Hold";
		KeyTable[14][0] = "Title_Tape_Length";		KeyTable[14][1] = "Hold";
		KeyTable[15][0] = "Title_Tape_Length";		KeyTable[15][1] = "Drag";
		KeyTable[16][0] = "Title_Tape_Length";		KeyTable[16][1] = "Drag";
		KeyTable[17][0] = "Title_Tape_Length";		KeyTable[17][1] = "Drag";
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_hand_animation, null);
		assetManager = activity.getApplicationContext().getResources().getAssets();
		setDisplayStyle();
		getViewMember(view);
		setClickListener();
		readAnimationPlist();
		// The first frame and the timer are started before the Dialog exists, since only the view
		// tree is needed.
		startAnimation();

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.setOnShowListener(new DialogInterface.OnShowListener(){
			@Override
			public void onShow(DialogInterface arg0) {
				Paint paint = new Paint();
				// Runs in onShow because view widths and heights are zero until the dialog has
				// been laid out; 20 and 16 are passed as the size arguments.
				float fontSize = Utility.getFontSize(titleView.getText().toString(), titleView.getWidth(), titleView.getHeight(), 20, paint);
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

				fontSize = Utility.getFontSize(closeButton.getText().toString(), closeButton.getWidth(), closeButton.getHeight(), 16, paint);
				closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			}
		});
		// Touches outside the dialog do not dismiss it; the close button does.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		assetManager = null;
		// Stops the pending step so no queued callback updates views after they are gone.
		stopTimer();
		closeButton.setOnClickListener(null);
		animationView.setOnClickListener(null);
		// Releases any portrait lock set by setDisplayStyle.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	public void onStop() {
		super.onStop();
		isBackground = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isBackground) {
			isBackground = false;
			startAnimation();
		}
	}

	private void getViewMember(View view) {
		animationView = (ImageView) view.findViewById(R.id.imageView);
		textView1 = (TextView) view.findViewById(R.id.textView1);
		textView2 = (TextView) view.findViewById(R.id.textView2);
		// Sets the first caption to 20 sp when this language check is true.
		if (Utility.isPtLanguage()) {
			textView1.setTextSize(20.0f);
		}
		closeButton = (Button) view.findViewById(R.id.btn_done);
		titleView = (TextView) view.findViewById(R.id.title);
	}

    /*
     * 画面の短辺がダイアログの高さに満たない場合は縦向きに固定する
     */
    @SuppressLint("NewApi")
    private void setDisplayStyle() {
    	Context context = activity.getApplicationContext();
    	Resources resorce = context.getResources();
    	int dpi = resorce.getDisplayMetrics().densityDpi;
    	// densityDpi over 160 gives the dp-to-pixel factor, so 320 dpi gives 2.0.
    	float density = dpi / 160.0f;
    	WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE); 
    	if (wm == null) {
    		return;
    	}
    	Display disp = wm.getDefaultDisplay();
		float width;
		float height;
		if (Build.VERSION.SDK_INT < 13) {	//API 13未満の場合
			width = disp.getWidth();
			height = disp.getHeight();
		} else {
			Point size = new Point();
			disp.getSize(size);
			width = size.x;
			height = size.y;
		}
		float maxHeight = MAX_HEIGHT * density;
		// Picks the shorter side. Example: 720 x 1280 px at density 2 gives 720, below 479 * 2 =
		// 958, so the screen is locked to portrait.
		float maxheightdf = width > height ? height : width;
		if (maxheightdf < maxHeight) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
    }

	private void setClickListener() {
		if (animationView != null) {
			animationView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					animationViewOnClick();
				}
			});
		}
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeBtnOnClick();
				}
			});
		}
	}

	/**
	 * currentIndex already points past the shown step, so a tap cancels the wait and moves
	 * straight to the next step.
	 */
	private void animationViewOnClick() {
		stopTimer();
		startAnimation();
	}

	private void closeBtnOnClick() {
		stopTimer();
		dismiss();
		callback.onDialogOK(id, "RESULT_OK");
	}

	private void readAnimationPlist() {
		languageFolderName = getFolderName();

		if (languageFolderName != null) {
			String fileName = FOLDER_NAME + "/" + PLIST_FILE_NAME;
			Object object = XMLReader.readInfoFileForAssets(
					activity.getApplicationContext(), fileName);
			if (Utility.isEqualClass(object, 1)) {
				// The cast only happens after the check; otherwise the list stays null and
				// startAnimation returns at once.
				animationInfoList = (ArrayList<HashMap<String, Object>>) object;
			}
		}
	}

	private String getFolderName() {
		return "en";
	}

	private void startAnimation() {
		if ((animationView == null) || (assetManager == null)
				|| (animationInfoList == null)) {
			return;
		}

		// True while currentIndex is a valid index; once it reaches the size, the dialog closes.
		if (animationInfoList.size() >= currentIndex + 1) {
			HashMap<String, Object> dict = animationInfoList.get(currentIndex);
			if (dict == null) {
				closeBtnOnClick();
			}

			String fileName = (String) dict.get(IMAGE_FILE_NAME_KEY);
			Object intervalObj = dict.get(INTERVAL_KEY);
			if (intervalObj == null) {
				// A missing interval defaults to one second.
				intervalObj = 1;
			}
			interval = (Integer) intervalObj;

			if (fileName == null) {
				closeBtnOnClick();
			}
			fileName += ".png";

			try {
				String filePath = FOLDER_NAME + "/" + languageFolderName + "/"
						+ fileName;
				InputStream is = assetManager.open(filePath);
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();
				// If decoding yields null, no timer is started, so the sequence stays on the
				// current step.
				if (bitmap != null) {
					animationView.setImageBitmap(bitmap);
					textView1.setText(Utility.localizableString(KeyTable[currentIndex][0], getActivity().getApplicationContext()));
					textView2.setText(Utility.localizableString(KeyTable[currentIndex][1], getActivity().getApplicationContext()));
					currentIndex++;
					startTimer();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			closeBtnOnClick();
		}
	}

	private void startTimer() {
		if (changeViewTimer != null) {
			stopTimer();
		}

		if (!isBackground) {
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// The Timer fires on its own thread, so the next step is posted through
					// timerHandler.
					timerHandler.post(new Runnable() {
						@Override
						public void run() {
							startAnimation();
						}
					});
				}
			};
			changeViewTimer = new Timer(false);
			// The interval is in seconds, so 2 becomes 2000 ms.
			changeViewTimer.schedule(task, interval.longValue() * 1000L);
		}
	}

	private void stopTimer() {
		if (changeViewTimer != null) {
			// A cancelled Timer cannot be reused, so the field is cleared and startTimer creates a
			// new one.
			changeViewTimer.cancel();
			changeViewTimer = null;
		}
	}

	public void setDialogCallback(DialogCallback callback, int id) {
		this.callback = callback;
		this.id = id;
	}

}
