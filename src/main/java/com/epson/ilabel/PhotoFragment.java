/*
 * Shows a photo as a black-and-white preview and lets the user choose how it is binarized: by a
 * 0–255 threshold, by error diffusion, or by a screen pattern. The source bitmap is built on a
 * background thread from a BitmapProvider. Every control change recomputes a preview scaled so its
 * longer side is 250 pixels. Providers are held in a static map keyed by a random UUID stored in
 * this fragment's arguments, and the header right button passes the provider, mode and threshold
 * to the callback target fragment.
 */
package com.epson.ilabel;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.epson.ilabel.draw.datasource.BitmapProvider;
import com.epson.ilabel.draw.renderer.content.BitmapRenderer;
import com.epson.lwprint.sdk.LWPrintBitmapBinarizer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PhotoFragment extends FragmentBase {

	/**
	 * Implemented by the callback target; thresholdValue is sent even when the chosen mode does
	 * not use it.
	 */
	public interface PhotoSettingListener {
		void onPhotoSettingComplete(BitmapProvider provider, BitmapRenderer.BinarizeType binarizeType, int thresholdValue);
	}

	ImageView imageViewPhoto = null;
	TextView textViewPhotoThreshold_Value = null;
	SeekBar seekBarThreshold = null;
	RadioButton buttonThreshold = null;
	RadioButton buttonErrorDiffusion = null;
	RadioButton buttonScreen = null;

	BitmapRenderer mBitmapRenderer = null;
	Bitmap originalBitmap = null;
	/**
	 * Length in pixels of the preview's longer side; mScaledWidth and mScaledHeight start at this
	 * value and are replaced once the source size is known.
	 */
	static final float ScaleLength = 250;
	int mScaledWidth = (int)(ScaleLength);
	int mScaledHeight = (int)(ScaleLength);
	int mThresholdValue = 128;
	BitmapRenderer.BinarizeType mBinarizeType = BitmapRenderer.BinarizeType.Threshold;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Static so that a provider outlives the views; each instance reaches its own entry only
	 * through getFragmentIdentifier.
	 */
	private static Map<String, BitmapProvider> BitmapProviderStore = new HashMap<>();

	private boolean mSuppressesFragmentTransaction;
	private Button mDoneButton;
	private Button mCancelButton;

	private static final String FragmentIdentifierKey = "FragmentIdentifier";



	/**
	 * Each instance gets a new random identifier, so separate PhotoFragments do not share a
	 * provider entry.
	 */
	public PhotoFragment() {
		setFragmentIdentifier(UUID.randomUUID().toString());
	}

	private void setFragmentIdentifier(String identifier) {
		getArguments().putString(FragmentIdentifierKey, identifier);
	}

	private String getFragmentIdentifier() {
		return getArguments().getString(FragmentIdentifierKey);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);

		// getBitmapProvider().create() runs off the main thread, and the result is drawn through a
		// post to the main looper because views may only be touched there. setDisplay below may
		// run before the bitmap exists; its imageViewDisplay calls then return at once.
		final Handler handler = new Handler(Looper.getMainLooper());
		Thread thread = new Thread() {
			@Override
			public void run() {
				originalBitmap = getBitmapProvider().create();

				handler.post(new Runnable() {
					@Override
					public void run() {
						imageViewDisplay(mBinarizeType);
					}
				});
			}
		};
		thread.start();

		setDisplay(view);

		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Inflates a fresh layout and swaps it in for the current child views, so setDisplay must
		// rebind every widget and create a new seek bar.
		Context context = getActivity().getApplicationContext();

		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(inflater);
		View view = layoutInflater.inflate(R.layout.fragment_photo, null);

		ViewGroup parentView = (ViewGroup)getView();
		parentView.removeAllViews();
		parentView.addView(view);

		setConfigurationChanged(parentView);

		setDisplay(parentView);

		// The new seek bar starts at 0, so setting the saved value fires onProgressChanged (unless
		// the value is 0), which refreshes the label and the preview.
		int progress = mThresholdValue;
		seekBarThreshold.setProgress(progress);
	}

	/**
	 * Re-applies the saved threshold on every resume; this relies on setDisplay having already
	 * created seekBarThreshold in onCreateView.
	 */
	public void onResume() {
		super.onResume();

		int progress = mThresholdValue;
		seekBarThreshold.setProgress(progress);
	}

	/**
	 * Binds widgets from the given root, adds a newly created seek bar to layout_seekBar, and
	 * wires up the three mode buttons. The first block checks the button for the current mode, and
	 * the final block redraws and enables the threshold controls only for Threshold.
	 */
	private void setDisplay(View view) {
		if (mBinarizeType == BitmapRenderer.BinarizeType.Threshold) {
			buttonThreshold = (RadioButton)view.findViewById(R.id.button_Threshold);
			buttonThreshold.setChecked(true);
		}
		else if (mBinarizeType == BitmapRenderer.BinarizeType.ErrorDiffusion) {
			buttonErrorDiffusion = (RadioButton)view.findViewById(R.id.button_ErrorDiffusion);
			buttonErrorDiffusion.setChecked(true);
		}
		else if (mBinarizeType == BitmapRenderer.BinarizeType.Screen) {
			buttonScreen = (RadioButton)view.findViewById(R.id.button_Screen);
			buttonScreen.setChecked(true);
		}

		imageViewPhoto = (ImageView)view.findViewById(R.id.imageView_Photo);

		// Created in code rather than taken from the layout; a max of 255 gives threshold values 0
		// to 255.
		seekBarThreshold = new SeekBar(getActivity());
		seekBarThreshold.setMax(255);
		LinearLayout seekBarLayout = (LinearLayout)view.findViewById(R.id.layout_seekBar);
		seekBarThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Fires both for user drags and for setProgress calls; the value becomes the threshold
			// used by the next redraw.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				mThresholdValue = progress;

				String threshold_value = String.valueOf(progress);

				textViewPhotoThreshold_Value.setText(threshold_value);

				imageViewDisplay(mBinarizeType);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		seekBarLayout.addView(seekBarThreshold);

		int progress = mThresholdValue;
		// Looked up before any button handler or the final block uses it; the bar listener also
		// uses it, but only after a progress change.
		textViewPhotoThreshold_Value = (TextView)view.findViewById(R.id.textView_Threshold_Value);

		String threshold_value = String.valueOf(progress);
		textViewPhotoThreshold_Value.setText(threshold_value);

		buttonThreshold = (RadioButton)view.findViewById(R.id.button_Threshold);
		buttonThreshold.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				mBinarizeType = BitmapRenderer.BinarizeType.Threshold;
				imageViewDisplay(mBinarizeType);
				seekBarThreshold.setEnabled(true);
				textViewPhotoThreshold_Value.setEnabled(true);
			}
		});

		buttonErrorDiffusion = (RadioButton)view.findViewById(R.id.button_ErrorDiffusion);
		buttonErrorDiffusion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				mBinarizeType = BitmapRenderer.BinarizeType.ErrorDiffusion;
				imageViewDisplay(mBinarizeType);
				// Error diffusion and screen modes ignore the threshold, so its controls are
				// disabled for them.
				seekBarThreshold.setEnabled(false);
				textViewPhotoThreshold_Value.setEnabled(false);
			}
		});

		buttonScreen = (RadioButton)view.findViewById(R.id.button_Screen);
		buttonScreen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				mBinarizeType = BitmapRenderer.BinarizeType.Screen;
				imageViewDisplay(mBinarizeType);
				seekBarThreshold.setEnabled(false);
				textViewPhotoThreshold_Value.setEnabled(false);
			}
		});


		// Repeats the matching button handler's work for the current mode, so that a rebuilt
		// layout matches the saved state.
		if (mBinarizeType == BitmapRenderer.BinarizeType.Threshold) {
			mBinarizeType = BitmapRenderer.BinarizeType.Threshold;
			imageViewDisplay(mBinarizeType);
			seekBarThreshold.setEnabled(true);
			textViewPhotoThreshold_Value.setEnabled(true);
		}
		else if (mBinarizeType == BitmapRenderer.BinarizeType.ErrorDiffusion) {
			mBinarizeType = BitmapRenderer.BinarizeType.ErrorDiffusion;
			imageViewDisplay(mBinarizeType);
			seekBarThreshold.setEnabled(false);
			textViewPhotoThreshold_Value.setEnabled(false);
		}
		else if (mBinarizeType == BitmapRenderer.BinarizeType.Screen) {
			mBinarizeType = BitmapRenderer.BinarizeType.Screen;
			imageViewDisplay(mBinarizeType);
			seekBarThreshold.setEnabled(false);
			textViewPhotoThreshold_Value.setEnabled(false);
		}
	}

	private void imageViewDisplay(BitmapRenderer.BinarizeType type) {

		// There is nothing to draw until the background thread has produced the source bitmap.
		if (originalBitmap == null) {
			return;
		}
		float height = originalBitmap.getHeight();
		float width = originalBitmap.getWidth();
		// Fit the longer side to ScaleLength, keeping the aspect ratio
		if (height > width) {
			mScaledHeight = (int)ScaleLength;
			mScaledWidth = (int)(width / height * ScaleLength);
		} else {
			mScaledHeight = (int)(height / width * ScaleLength);
			mScaledWidth = (int)ScaleLength;
		}

		Bitmap bitmap = null;
		try {
			if (type == BitmapRenderer.BinarizeType.Threshold) {
				// The binarizer resizes to the scaled size and draws in black; only this mode uses
				// mThresholdValue.
				bitmap = LWPrintBitmapBinarizer.convertByThreshold(originalBitmap, mScaledWidth, mScaledHeight, Color.BLACK, mThresholdValue);
			} else if (type == BitmapRenderer.BinarizeType.ErrorDiffusion) {
				bitmap = LWPrintBitmapBinarizer.convertByDither(originalBitmap, mScaledWidth, mScaledHeight, Color.BLACK);
			} else if (type == BitmapRenderer.BinarizeType.Screen) {
				bitmap = LWPrintBitmapBinarizer.convertByScreen(originalBitmap, mScaledWidth, mScaledHeight, Color.BLACK);
			} else {
				// An unknown type leaves the previous preview in place.
				return;
			}
			imageViewPhoto.setImageBitmap(bitmap);
		} catch (OutOfMemoryError e) {
			// Running out of memory clears the preview instead of crashing, and the next control
			// change tries again.
			System.gc();
			imageViewPhoto.setImageBitmap(null);
		}
	}

	/**
	 * Must be called before the view is created, because the thread started in onCreateView reads
	 * the provider back under the same identifier.
	 */
	public void setBitmapProvider(BitmapProvider provider) {
		BitmapProviderStore.put(getFragmentIdentifier(), provider);
	}

	private BitmapProvider getBitmapProvider() {
		return BitmapProviderStore.get(getFragmentIdentifier());
	}

	public void setBitmapRenderer(BitmapRenderer bitmapRenderer) {
		mBitmapRenderer = bitmapRenderer;
	}

	@Override
	protected void onClickHeaderRightButton(Button button) {
		// Reports the current mode and threshold to the callback target.
		notifySettingComplete(mBinarizeType, mThresholdValue);
	}

	/**
	 * Sends the provider stored for this instance; targets that don't implement
	 * PhotoSettingListener get no call.
	 */
	private void notifySettingComplete(BitmapRenderer.BinarizeType binarizeType, int thresholdValue) {
		Fragment fragment = getCallbackTarget();
		if (fragment instanceof PhotoSettingListener) {
			((PhotoSettingListener)fragment).onPhotoSettingComplete(getBitmapProvider(), binarizeType, thresholdValue);
		}
	}
}
