package com.epson.ilabel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import com.epson.ilabel.common.status.PrinterStatusObserverService;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The host's part that Android does for the app and Robolectric leaves to the caller:
 * bindService() reaches the app's declared PrinterStatusObserverService, the native graphics are
 * loaded on the main thread before the app's worker threads draw, and time passes for the clock
 * that the app reads (System.currentTimeMillis) as well as for the main looper.
 */
public final class AppHost {
    private AppHost() {
    }

    /** The app that the last start made; closed before the next one, as a user's phone runs one. */
    private static ActivityController<MainActivity> started;

    public static void prepare() {
        if (started != null) {
            try {
                started.pause().stop().destroy();
            } catch (RuntimeException alreadyClosed) {
                // the test closed it itself
            }
            started = null;
        }
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        bitmap.recycle();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PrinterStatusObserverService.class);
        PrinterStatusObserverService service = Robolectric.setupService(PrinterStatusObserverService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, PrinterStatusObserverService.class), service.onBind(intent));
    }

    /** The screen that the app shows in its root container. */
    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.view_root_container);
    }

    /** Lets ms milliseconds pass, running what the main looper has due on the way. */
    public static void passTime(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Passes the splash screen and waits until the bundled template data is read. */
    public static void passSplash(MainActivity main) throws InterruptedException {
        passTime(3200);
        for (int i = 0; i < 600 && !(main.isEndFormCategory("Catalog") && main.isEndFormCategory("Layout")); i++) {
            passTime(50);
        }
    }

    /**
     * Starts the app from its launcher activity as a user does: the permissions asked at start are
     * granted, the splash passes, the licence is accepted with its OK button, usage statistics are
     * declined and the notice is closed, so that the dashboard is shown.
     */
    public static ActivityController<MainActivity> startToDashboard() throws InterruptedException {
        prepare();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started = controller;
        passSplash(controller.get());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);     // licence
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);     // usage statistics
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);     // notice
        return controller;
    }

    /** Taps a button of the dialog that is shown last, if it is still showing. */
    public static void clickDialogButton(int which) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else if (dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing()) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        passTime(200);
    }

    /** Opens a new label from the dashboard, types the text and taps Done; returns the editor. */
    public static HomeFragment newLabel(MainActivity activity, String text) throws InterruptedException {
        activity.findViewById(R.id.view_new_label).performClick();
        passTime(1500);
        View input = shown(activity).getView();
        ((EditText) input.findViewById(R.id.edit_content)).setText(text);
        passTime(200);
        input.findViewById(R.id.button_right).performClick();
        passTime(500);
        return (HomeFragment) shown(activity);
    }

    /** Picks an item of the editor's menu. */
    public static void menu(Fragment editor, int itemId) throws InterruptedException {
        editor.getView().findViewById(R.id.button_submenu).performClick();
        passTime(600);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        passTime(700);
    }
}
