/*
 * Lets callers drive the status observer service before binding has finished. bind() starts the
 * connection. Until the connection arrives, start, stop, complete, setPrinterInformation,
 * setInterval and fetchPrinterStatus are queued as runnables. onServiceConnected then runs them in
 * call order and clears the queue, and after that each call goes straight to the service.
 * notifyPrinterStatus bypasses the service and broadcasts a status map itself, on the same action
 * the service uses.
 */
package com.epson.ilabel.common.status;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.Serializable;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;

public class PrinterStatusObserverAgent {

    private Context mContext;

    private PrinterStatusObserverService mService;

    /**
     * Filled only while mService is null and drained only in onServiceConnected, so queued calls
     * run only after bind() has been called.
     */
    private Deque<Runnable> mOperationQueue = new LinkedList<>();

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            PrinterStatusObserverService.LocalBinder localBinder = (PrinterStatusObserverService.LocalBinder) binder;
            // Set before the queue runs, because every queued runnable dereferences mService.
            mService = localBinder.getService();

            // Queued operation.
            for (Runnable runnable : mOperationQueue) {
                runnable.run();
            }
            mOperationQueue.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Do nothing.
        }
    };

    public PrinterStatusObserverAgent(Context context) {
        // Only the application context is kept, so binding and broadcasting do not depend on the
        // calling component.
        mContext = context.getApplicationContext();
    }

    public void bind() {
        Intent bindIntent = new Intent(mContext, PrinterStatusObserverService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives later
        // through mServiceConnection.
        mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        // Must pair with an earlier bind() that used the same connection object.
        mContext.unbindService(mServiceConnection);
    }

    public void start() {
        if (mService == null) {
            mOperationQueue.addLast(new Runnable() {
                @Override
                public void run() {
                    mService.start();
                }
            });
        } else {
            mService.start();
        }
    }

    public void stop() {
        if (mService == null) {
            mOperationQueue.addLast(new Runnable() {
                @Override
                public void run() {
                    mService.stop();
                }
            });
        } else {
            mService.stop();
        }
    }

    public void complete() {
        if (mService == null) {
            mOperationQueue.addLast(new Runnable() {
                @Override
                public void run() {
                    mService.complete();
                }
            });
        } else {
            mService.complete();
        }
    }

    public void setPrinterInformation(final Map<String, String> information, final boolean fetchesImmediately) {
        // Null or empty maps return here and never reach the service or the queue.
        if (information == null || information.size() == 0) {
            return;
        }
        if (mService != null) {
            mService.setPrinterInformation(information, fetchesImmediately);
        } else {
            mOperationQueue.addLast(new Runnable() {
                @Override
                public void run() {
                    mService.setPrinterInformation(information, fetchesImmediately);
                }
            });
        }
    }

    public void setPrinterInformation(final Map<String, String> information) {
        // Passes true, so information that differs from the previous call requests a fetch right
        // away.
        setPrinterInformation(information, true);
    }

    public void setInterval(final long interval) {
        if (mService != null) {
            mService.setInterval(interval);
        } else {
            mOperationQueue.addLast(new Runnable() {
                @Override
                public void run() {
                    mService.setInterval(interval);
                }
            });
        }
    }

    public void fetchPrinterStatus() {
        if (mService != null) {
            mService.requestFetchPrinterStatus();
        } else {
            mOperationQueue.addLast(new Runnable() {
                @Override
                public void run() {
                    mService.requestFetchPrinterStatus();
                }
            });
        }
    }

    public void notifyPrinterStatus(Map<String, Integer> status) {
        Intent intent = new Intent(PrinterStatusObserverService.UpdateStatusAction);
        intent.putExtra(PrinterStatusObserverService.PrinterStatusKey, (Serializable) status);
        // Restricting the broadcast to this package keeps it inside the app. No information extra
        // is added, so listeners receive null information from this path.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }
}
