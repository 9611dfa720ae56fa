/*
 * Detects a shake gesture from accelerometer readings and reports it to the registered
 * ShakeListener. start registers this object for accelerometer events delivered on the main
 * looper, and stop unregisters it. Each reading's change in X and Y from the previous reading is
 * measured. A run of large changes, each within 100 ms of the last, fires the listener once the
 * run reaches three, and then the count resets.
 */
package com.epson.ilabel;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * 振る検出クラス。
 */
public class ShakeDetector implements SensorEventListener
{
	/** 振られた時に通知するリスナ。 */
	public interface ShakeListener
	{
		/**
		 * 振られた時に呼び出される。
		 * @param v 検出したShakeDetector
		 */
		public void onDetectShake(ShakeDetector v);
	}

	/* 加速度センサー。 */
	private SensorManager mSensorManager;
	/* 前回のX軸の加速度。 */
	private float mPrevX;
	/* 前回のY軸の加速度。 */
	private float mPrevY;
	/* 前回のZ軸の加速度。 */
	private float mPrevZ;
	/* 連続振られ検出回数。 */
	private int mShakeCount;
	/* 前回振りが検出された時刻。 */
	private long mLastShakeTime;
	/* 振られた時に通知するリスナ。 */
	private ShakeListener mListener;

	/**
	 * コンストラクタ。
	 * @param context Context
	 */
	public ShakeDetector(Context context)
	{
		mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * リスナを設定する
	 * @param listener リスナ
	 */
	public void setShakeListener(ShakeListener listener)
	{
		mListener = listener;
	}

	/**
	 * 振り検出開始。
	 */
	public void start() {
		Sensor accel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer no listener is registered, so start does nothing and the
		// listener is never called.
		if (accel != null) {
			// 端末メーカーを取得. 変数"deviceMaker"にメーカー名の英文字が小文字で代入される
			String deviceMaker = android.os.Build.MANUFACTURER.toLowerCase();
			boolean isSamsung = false;

			// 端末がSamsungの場合
			isSamsung = (deviceMaker != null && deviceMaker.equals("samsung"));

			if (isSamsung == true) {
				// Samsung端末の場合はサンプリング周期を80ms
				mSensorManager.registerListener(this, accel, 80000, new Handler(Looper.getMainLooper()));
			}
			else {
				// それ以外の端末ではサンプリング周期を60ms
				mSensorManager.registerListener(this, accel, 60000, new Handler(Looper.getMainLooper()));
			}
		}
	}

	/**
	 * 振り検出停止。
	 */
	public void stop() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Unregisters from the SensorManager if the object is collected while still registered.
		stop();

		super.finalize();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// もし、前回のデータが無いなら、今回のデータを設定して処理中断。
		if (mPrevX == 0.0f  ||  mPrevY == 0.0f  ||  mPrevZ == 0.0f) {
			// A zero on any axis counts as "no previous reading", so this sample only seeds the
			// baseline and is not compared.
			mPrevX = x;
			mPrevY = y;
			mPrevZ = z;
			return;
		}
		// 現在と前回のX軸・Y軸のデータの差の大きさ（Z軸は含めない）。
		float s = 0.0f;
		// Only X and Y contribute. For example, dx=8 and dy=7 give sqrt(113)≈10.6, which exceeds
		// 10 and counts as a shake step.
		s += (x - mPrevX) * (x - mPrevX);
		s += (y - mPrevY) * (y - mPrevY);
		double magnitude = Math.sqrt(s);

		long time = System.currentTimeMillis();
		if (10.0 < magnitude) {
			// A large change within 100 ms of the previous one extends the run; a later one starts
			// a new run at 1.
			if (time - mLastShakeTime < 100) {
				++mShakeCount;
			} else {
				mShakeCount = 1;
			}
			mLastShakeTime = time;
			// 3回以上続けて振っていたら、振られたと判定。
			if (3 <= mShakeCount)
			{
				if (mListener != null)
					mListener.onDetectShake(this);
				// Resetting means another notification needs three fresh large changes.
				mShakeCount = 0;
			}
		}
		// The baseline is updated on every reading, so each comparison is between consecutive
		// samples.
		mPrevX = x;
		mPrevY = y;
		mPrevZ = z;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
