/*
 * Shows a splash image and then hands over to DashboardFragment. onCreateView shows the portrait
 * bitmap and posts a one-shot runnable to the main looper after SPLASH_TIME_MS. If at least that
 * much time has passed since the view was created, the runnable starts a 500 ms fade-out. When the
 * fade ends, showHomeFragment removes this fragment and puts a DashboardFragment in
 * view_root_container. Navigation needs both flags to allow it: the fade must have ended and the
 * fragment must not be paused. Because onResume calls showHomeFragment again, a fade that finished
 * while paused still navigates on resume.
 */
package com.epson.ilabel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * <b>概要</b><br>
 * <p>スプラッシュ画面を構成するクラス
 */
public class SplashFragment extends Fragment
{
    /** 表示時間 ms */
    public final static int SPLASH_TIME_MS = 2500;
    /** スプラッシュ起動開始時刻 */
    private long mStartTime;
    /** スプラッシュ画像のImageView */
    private ImageView mImageView;

    /**
     * Set in onCreateView and used by showHomeFragment to remove this fragment.
     */
    SplashFragment thisFragment = null;
    View thisView = null;

    /**
     * Cleared in onResume and set in onPause. Navigation is blocked while it is true.
     */
    boolean mPauseFlg = false;
    /**
     * Set only when the fade-out ends. Until then, the call from onResume does nothing.
     */
    boolean mAnimeEndFlg = false;
    
    /**
     * 生成処理です
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * ViewCreate処理です
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return 生成したView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	/** フラグメントの構成 */
		View view = inflater.inflate(R.layout.fragment_splash, null);

		mImageView = view.findViewById(R.id.imageView3);

		Bitmap bmp=BitmapFactory.decodeResource(getResources(), R.drawable.default_portrait);
    	mImageView.setImageBitmap(bmp);

        thisFragment = this;

        long interval = SPLASH_TIME_MS;

		mStartTime = System.currentTimeMillis();
		Handler handler=new Handler(Looper.getMainLooper());
		// mStartTime is recorded just before posting, so closeFragment can check that the full
		// display time has passed.
		handler.postDelayed(new splashHandler(), interval);

        thisView = view;

        return view;
    }

    /**
     * If the fade finished while the fragment was paused, this call performs the pending
     * navigation.
     */
    public void onResume()
    {
        super.onResume();
        mPauseFlg = false;
        showHomeFragment();
    }

    public void onPause()
    {
        mPauseFlg = true;
    	super.onPause();
    }

    /**
     * フェードアウトアニメーションを開始する
     * @param view 対象のView
     * @param delay 開始までの遅延 ms
     */
    private void animationDisplay(View view, int delay)
    {
    	{

            // Fades the view's alpha from 1 to 0. The set's duration of 500 ms and its start delay
            // apply to this animator.
            ObjectAnimator objectAnima = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0);

            AnimatorSet animatorSet = new AnimatorSet();

            mAnimeEndFlg = false;

            animatorSet.setStartDelay(delay);
            animatorSet.setDuration(500);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

            animatorSet.playTogether(objectAnima);

            // animatorSetにリスナーを設定する
            animatorSet.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // If the fragment is no longer attached, it stops here, because
                    // getParentFragmentManager would throw on a detached fragment.
                    if(!isAdded())
                    {
                        return;
                    }
                    mAnimeEndFlg = true;
                    // Drops the splash bitmap from the ImageView before leaving.
                    mImageView.setImageBitmap(null);
                    showHomeFragment();
                }
            });

            animatorSet.start();
        }
    }

    private void showHomeFragment()
    {
        // Returns unless the fade has ended and the fragment is not paused.
        if(mPauseFlg || !mAnimeEndFlg)
        	return;
        // Removes this fragment in its own transaction before the dashboard replaces the container
        // contents.
        getParentFragmentManager().beginTransaction().remove(thisFragment).commit();

        DashboardFragment fragment = new DashboardFragment();
        FragmentTransaction transaction = getParentFragmentManager()
                .beginTransaction();

        String showFragmentName = DashboardFragment.class.getName();
        Bundle data = new Bundle();
        fragment.setArguments(data);
        // The dashboard is tagged with its class name, so it can be found later by that tag.
        transaction.replace(R.id.view_root_container, fragment, showFragmentName);
        transaction.commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Inflates a fresh splash layout with the application context's inflater.
        LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View newRoot = inflater.inflate(R.layout.fragment_splash, null);

        // The fragment's root view is cast to a ViewGroup, and its children are swapped for the
        // new layout.
        ViewGroup root = (ViewGroup) getView();
        root.removeAllViews();
        root.addView(newRoot);
    }

    /**
     * スプラッシュ終了 Handler
     */
    private class splashHandler implements Runnable
    {
        public void run()
        {
            closeFragment();
        }
    }

	/**
	* 表示を開始した時間から表示時間以上経っていたらフェードアウトさせて、準備完了とする
	*/
    private void closeFragment()
    {
    	// If the runnable fires before SPLASH_TIME_MS has passed since onCreateView, it returns
    	// without starting the fade.
    	long espTime = System.currentTimeMillis() - mStartTime;
    	if(espTime < SPLASH_TIME_MS)
    		return;

        animationDisplay(thisView, 0);

    }
}
