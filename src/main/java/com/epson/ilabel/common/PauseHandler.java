/*
 * Runs tasks at once while not paused, and queues them while paused to run in posting order when
 * resume is called. showDialog and dismissDialog send fragment dialog calls through this same
 * queue.
 */
package com.epson.ilabel.common;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.LinkedList;

public class PauseHandler {
    private LinkedList<Runnable> mTaskList = new LinkedList<Runnable>();
    private boolean mIsPause;

    public void showDialog(final FragmentManager fm, final DialogFragment dialog, final String tag) {
        post(new Runnable() {
            @Override
            public void run() {
                dialog.show(fm, tag);
            }
        });
    }

    public void dismissDialog(final DialogFragment dialog) {
        post(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
    }

    public void post(Runnable runnable) {
        if (mIsPause) {
            mTaskList.add(runnable);
        } else {
            runnable.run();
        }
    }

    public void pause() {
        mIsPause = true;
    }

    /**
     * The flag is cleared before the queue is drained, so a task that posts again runs at once
     * instead of being added to the list being iterated.
     */
    public void resume() {
        mIsPause = false;
        for (Runnable r : mTaskList) {
            r.run();
        }
        mTaskList.clear();
    }
}
