/*
 * Holds a single global click lock to stop repeated taps. lock succeeds only when no lock is held
 * or the current one has gone stale; it keeps weak references to life objects and saves the stack
 * at locking time for logging. The lock ends on unlock, or when an animation using
 * ANIMATIOR_END_CLICK_UNLOCK ends. It also ends when a later lock or isLock call finds a life
 * object gone: collected, a View no longer shown, or an Animation that has ended.
 */
package com.epson.ilabel.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * OnClickStopperは連打による動作を抑制するためLockをかけるためのクラスです.
 */
public class OnClickStopper {

    private static final boolean LOG_ALL = false;

    private static Throwable throwable;
    private static Boolean lock = false;

    private static List<WeakReference<Object>> lifeReferenceList = new ArrayList<WeakReference<Object>>();

    /**
     * アンロック用のタイマー. アンロック時にキャンセルされる.
     */
    private static UnlockTimer timer = null;

    /**
     * ロックをかける. 既にロック中の場合はfalseを返す.
     **/
    public static boolean lock(Object lifeReference) {
        // A stale lock is released inside depriveLock, so this call can take over from a lock
        // whose View has been hidden.
        if (!depriveLock()) {
            return false;
        }
        lifeReferenceList.clear();
        addLifeReference(lifeReference);
        throwable = new Throwable();
        lock = true;
        return true;
    }

    /**
     *　アンロックする.
     */
    public static void unlock() {
        if (OnClickStopper.timer != null) {
            OnClickStopper.timer.cancel();
            OnClickStopper.timer = null;
        }
        lifeReferenceList.clear();
        OnClickStopper.lock = false;
    }

    /**
     * ロックの生存判定に使うLifeReferenceオブジェクトを追加する.
     */
    public static void unlock(Object lifeReference) {
        // Adds another life object rather than releasing the lock; since any one of them dying
        // frees the lock, each added object can only make the release come sooner.
        addLifeReference(lifeReference);
    }

    /**
     * ロック状態かを検証する.
     */
    public static boolean isLock() {
        // Has side effects: a stale lock is released here, and a live one logs where it was taken.
        return !depriveLock();
    }

    // 生存していないLifeReferenceが一つでもあればロックを解除する
    private static boolean depriveLock() {
        if (!OnClickStopper.lock) {
            return true;
        }
        // Requests garbage collection so that otherwise unreachable objects held only weakly may
        // be cleared and count as dead below.
        System.gc();
        for (WeakReference<Object> life : lifeReferenceList) {
            if (!isAlive(life.get())) {
                unlock();
                return true;
            }
        }
        if (throwable != null) {
            LogUtils.d("OnClickStopper#lock OnClickStopper is locked already!");
            LogUtils.d(Log.getStackTraceString(throwable));
        }
        return false;
    }

    private static boolean isAlive(Object lifeReference) {
        if (lifeReference == null) {
            return false;
        }

        // Viewは表示中の間のみ生存とみなす
        if (lifeReference instanceof View) {
            return ((View)lifeReference).isShown();
        }

        if (lifeReference instanceof Animation) {
            return !((Animation)lifeReference).hasEnded();
        }

        return true;
    }

    private static void addLifeReference(Object lifeReference) {
        lifeReferenceList.add(new WeakReference<Object>(lifeReference));
    }

    /**
     * 連打対策のOnClickListener. onClickLockedメソッドのみ実装する.
     */
    public abstract static class OnClickListener implements View.OnClickListener{

        /**
         * Records where the listener was constructed; a successful click puts it in the global
         * Throwable, so a later "locked already" log points at the listener's creation site.
         */
        private Throwable throwable = new Throwable();

        @Override
        public final void onClick(View view) {
            // The clicked view is the life object, so hiding it frees the lock even if unlock is
            // never called; otherwise the lock stays until something calls unlock.
            if (lock(view)) {
                OnClickStopper.throwable = throwable;

                onClickLocked(view);
            }
        }
        public abstract void onClickLocked(View view);
    }

    /**
     * アニメーションが終了するとクリックロックを解除する.
     */
    public static final AnimatorListenerAdapter ANIMATIOR_END_CLICK_UNLOCK = new AnimatorListenerAdapter() {
        @Override public void onAnimationEnd(Animator animation) {
            unlock();
        }
    };

    /**
     * クリックロック中のタッチイベントを食いつぶす.
     */
    public static final View.OnTouchListener ON_TOUCH_STOP_LISTENER = new View.OnTouchListener() {
        // Returns true for ACTION_DOWN while locked, so the view's own handling of that touch is
        // skipped; other actions return false. isLock may also release a stale lock here.
        @Override public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:{
                    return isLock();
                }
            }
            return false;
        }
    };

    private static class UnlockTimer extends Timer{
        /**
         * Runs unlock once, on the Timer's own thread, after delay milliseconds.
         */
        public final void schedule(long delay) {
            schedule(new TimerTask() {
                @Override public void run() {
                    unlock();
                }
            }, delay);
        }
    }
}
