/*
 * Drives Google Drive browsing, opening, sign-out, a cancelled sign-in and saving through
 * MainActivity against a local Drive-like server. startServer starts the server on a free port and
 * gives the app its root URL and the expected token through system properties. It also adds a
 * Google account to the Robolectric account manager. signIn answers the account picker the app
 * starts with that account. browse reaches the signed-in Drive screen, and stopServer clears the
 * properties.
 */
package com.epson.ilabel.onlineservice;

import static com.epson.ilabel.onlineservice.OnlineServiceScreens.listed;
import static com.epson.ilabel.onlineservice.OnlineServiceScreens.tapItem;
import static com.epson.ilabel.AppHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.epson.ilabel.AppHost;
import com.epson.ilabel.HomeFragment;
import com.epson.ilabel.MainActivity;
import com.epson.ilabel.R;
import com.epson.ilabel.TapePreviewController;

import driveserver.DriveServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Google Drive through the app as it starts, against the replacement server of stubs/driveserver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoogleDriveTest {
    /**
     * The account name returned from the picker must match the account added to the account
     * manager.
     */
    private static final String ACCOUNT = "user@example.com";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private DriveServer server;
    private File folder;

    @Before
    public void startServer() throws Exception {
        folder = tmp.newFolder("drive");
        // Port 0 lets the server pick a free port; rootUrl reports where the app must connect.
        server = new DriveServer(folder, "token-of-the-test", 0);
        System.setProperty("ilabel.drive.url", server.rootUrl());
        System.setProperty("google.token", "token-of-the-test");
        // the phone holds the user's Google account
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ACCOUNT, "com.google"));
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("ilabel.drive.url");
        System.clearProperty("google.token");
    }


    /** Taps Sign in and picks the account in the account picker that the app starts. */
    private static void signIn(ActivityController<MainActivity> c, Fragment fragment) throws InterruptedException {
        fragment.getView().findViewById(R.id.button_right).performClick();
        AppHost.passTime(100);
        // The app starts the picker for a result, so the test answers it directly with the account
        // name, as the picker would.
        Intent picker = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        shadowOf(c.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        AppHost.passTime(1500);
    }

    /** Dashboard, online service, Google Drive, signed in. */
    private static Fragment browse(ActivityController<MainActivity> c) throws InterruptedException {
        c.get().findViewById(R.id.view_online_service).performClick();
        AppHost.passTime(500);
        ListView services = shown(c.get()).getView().findViewById(R.id.list_item);
        // Google Drive is the second entry in the online service list.
        services.performItemClick(null, 1, 1);
        AppHost.passTime(600);
        Fragment browse = shown(c.get());
        signIn(c, browse);
        return browse;
    }

    @Test
    public void browseAndOpenALabel() throws Exception {
        File labels = new File(folder, "Labels");
        labels.mkdir();
        Files.copy(getClass().getResourceAsStream("hello.le2"), new File(labels, "hello.le2").toPath());
        // a hundred files that the dashboard does not open come first: the folder is on the second page
        for (int i = 0; i < 100; i++) {
            // Names like "0-000.zip" start with '0', which sorts before 'L'. Their one-byte
            // content is irrelevant, because only the names decide the listing.
            Files.write(new File(folder, String.format("0-%03d.zip", i)).toPath(), new byte[1]);
        }
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        Fragment browse = browse(c);
        // Only "Labels" shows, so the app read past the first page and filtered out the zip files.
        assertEquals(Arrays.asList("Labels"), listed(browse));
        tapItem(browse, "Labels");
        assertEquals(Arrays.asList("hello.le2"), listed(browse));
        tapItem(browse, "hello.le2");

        HomeFragment home = (HomeFragment) shown(c.get());
        // The private preview controller is read by reflection to check the text of the opened
        // label.
        Field controller = HomeFragment.class.getDeclaredField("mPreviewController");
        controller.setAccessible(true);
        assertEquals("HELLO", ((TapePreviewController) controller.get(home)).getActiveTextRenderer().getText());
    }

    @Test
    public void signOutForgetsTheAccount() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        Fragment browse = browse(c);
        TextView signInText = browse.getView().findViewById(R.id.text_sign_in);
        assertEquals(View.GONE, signInText.getVisibility());
        browse.getView().findViewById(R.id.button_right).performClick();
        assertEquals(View.VISIBLE, signInText.getVisibility());
        assertTrue(c.get().getSharedPreferences("google_drive_auth", 0).getAll().isEmpty());
    }

    @Test
    public void cancellingThePickLeavesTheUserSignedOut() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        c.get().findViewById(R.id.view_online_service).performClick();
        AppHost.passTime(500);
        ((ListView) shown(c.get()).getView().findViewById(R.id.list_item)).performItemClick(null, 1, 1);
        AppHost.passTime(600);
        Fragment browse = shown(c.get());
        browse.getView().findViewById(R.id.button_right).performClick();
        AppHost.passTime(100);
        Intent picker = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // A cancelled pick returns no data, so the app must handle a null intent.
        shadowOf(c.get()).receiveResult(picker, Activity.RESULT_CANCELED, null);
        AppHost.passTime(300);
        assertEquals(View.VISIBLE, browse.getView().findViewById(R.id.text_sign_in).getVisibility());
        // The progress view is hidden again after the cancelled pick.
        assertEquals(View.GONE, browse.getView().findViewById(R.id.layout_progress).getVisibility());
        // no failure is reported for a pick the user cancelled
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void savePutsTheLabelInTheFolder() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        HomeFragment home = AppHost.newLabel(c.get(), "ABC");
        AppHost.menu(home, R.id.menu_save);
        DialogFragment services = (DialogFragment) c.get().getSupportFragmentManager()
                .findFragmentByTag(SelectOnlineServiceDialog.class.getName());
        services.getDialog().findViewById(R.id.button_google_drive).performClick();
        AppHost.passTime(500);
        Fragment save = shown(c.get());
        // Sign-in happens on the save screen itself before the file name is entered.
        signIn(c, save);
        ((EditText) save.getView().findViewById(R.id.edit_file_name)).setText("label.le2");
        save.getView().findViewById(R.id.button_save).performClick();
        AppHost.passTime(1500);
        AppHost.clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        // A single save leaves exactly one file in the folder under the chosen name.
        assertEquals(Arrays.asList("label.le2"), Arrays.asList(folder.list()));
        // The saved file's content holds the label's text, so the label itself was uploaded and
        // not just a file name.
        assertTrue(new String(Files.readAllBytes(new File(folder, "label.le2").toPath()), "UTF-8").contains("<string>ABC</string>"));
    }
}
