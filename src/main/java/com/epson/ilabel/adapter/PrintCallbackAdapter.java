/*
 * Relays print and tape-feed events from the LWPrint SDK to whichever fragment currently holds a
 * given tag. Each callback posts a Runnable to a Handler on the main thread. Only when that
 * Runnable runs does getTarget look up the fragment through the FragmentManager, so the event
 * reaches the fragment present at that moment. If no fragment has the tag, or that fragment does
 * not implement LWPrintCallback, the event is dropped.
 */
package com.epson.ilabel.adapter;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.epson.lwprint.sdk.LWPrint;
import com.epson.lwprint.sdk.LWPrintCallback;

public class PrintCallbackAdapter implements LWPrintCallback {
	private String mTargetTag;
	/**
	 * Bound to the main looper, so every forwarded callback runs on the UI thread whatever thread
	 * the SDK calls from.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private FragmentManager mFragmentManager;
	
	public PrintCallbackAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}
	
	/**
	 * Set this before printing starts. The tag is read when each posted event runs, not when it is
	 * posted, so a later change also redirects events already queued.
	 */
	public void setTargetTag(String tag){
		mTargetTag = tag;
	}

	@Override
	public void onChangePrintOperationPhase(final LWPrint sender, final int phase) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				LWPrintCallback target = getTarget();
				if(target != null){
					target.onChangePrintOperationPhase(sender, phase);
				}
			}
		});
	}
	@Override
	public void onSuspendPrintOperation(final LWPrint sender, final int errorCode,
			final int recoverableOperation) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				LWPrintCallback target = getTarget();
				if(target != null){
					target.onSuspendPrintOperation(sender, errorCode, recoverableOperation);
				}
			}
		});
	}
	@Override
	public void onAbortPrintOperation(final LWPrint sender, final int errorCode,
			final int recoverableOperation) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				LWPrintCallback target = getTarget();
				if(target != null){
					target.onAbortPrintOperation(sender, errorCode, recoverableOperation);
				}
			}
		});
	}
	@Override
	public void onChangeTapeFeedOperationPhase(final LWPrint sender, final int phase) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				LWPrintCallback target = getTarget();
				if(target != null){
					target.onChangeTapeFeedOperationPhase(sender, phase);
				}
			}
		});
	}
	@Override
	public void onAbortTapeFeedOperation(final LWPrint sender, final int errorCode,
			final int recoverableOperation) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				LWPrintCallback target = getTarget();
				if(target != null){
					target.onAbortTapeFeedOperation(sender, errorCode, recoverableOperation);
				}
			}
		});
	}
	
	/**
	 * Resolved by tag on each call rather than held as a field, so no fragment reference is kept
	 * between events.
	 */
	private LWPrintCallback getTarget(){
		Fragment f = mFragmentManager.findFragmentByTag(mTargetTag);
		if(f != null && f instanceof LWPrintCallback){
			return (LWPrintCallback)f;
		}else{
			return null;
		}
	}


}
