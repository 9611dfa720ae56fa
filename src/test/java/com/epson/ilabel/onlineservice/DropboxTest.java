/*
 * Drives Dropbox browsing, opening, sign-out and saving through MainActivity against a local
 * Dropbox-like HTTPS server. startServer makes a one-day EC key pair with the JDK keytool and
 * points the JVM trust store at it. It then starts the server on a free port and passes the
 * server's host and the token through system properties. stopServer clears the same properties so
 * they do not leak into other tests. signIn follows the app through the authentication activity it
 * starts, and browse reaches the signed-in Dropbox screen.
 */
package com.epson.ilabel.onlineservice;

import static com.epson.ilabel.onlineservice.OnlineServiceScreens.listed;
import static com.epson.ilabel.onlineservice.OnlineServiceScreens.tapItem;
import static com.epson.ilabel.AppHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dropbox.core.android.AuthActivity;
import com.epson.ilabel.AppHost;
import com.epson.ilabel.HomeFragment;
import com.epson.ilabel.MainActivity;
import com.epson.ilabel.R;
import com.epson.ilabel.TapePreviewController;

import dropboxserver.DropboxServer;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Dropbox through the app as it starts, against the replacement server of stubs/dropboxserver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DropboxTest {
    /**
     * The token the server is built to accept; aRefusedTokenSignsTheUserOut gives the app a
     * different one.
     */
    private static final String TOKEN = "token-of-the-test";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private DropboxServer server;
    private File folder;

    /** Starts the replacement with a key pair made for the run, which the JVM then trusts. */
    @Before
    public void startServer() throws Exception {
        folder = tmp.newFolder("dropbox");
        // The key store sits in the temporary root, outside the served folder, so it never shows
        // up among the Dropbox files that saveTwiceGivesTwoFiles lists.
        File keyStore = new File(tmp.getRoot(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "password",
                "-alias", "server", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "1").inheritIO().start();
        // A non-zero keytool exit fails setup before any server starts.
        assertEquals(0, keytool.waitFor());
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "password");
        // Port 0 lets the server take any free port; host() reports the address the app must use.
        server = new DropboxServer(folder, TOKEN, keyStore, "password", 0);
        System.setProperty("ilabel.dropbox.host", server.host());
        System.setProperty("dropbox.token", TOKEN);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("ilabel.dropbox.host");
        System.clearProperty("dropbox.token");
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }


    /** Taps Sign in; the sign-in screen that the app starts comes and goes as on a phone. */
    private static void signIn(ActivityController<MainActivity> c, Fragment fragment) throws InterruptedException {
        fragment.getView().findViewById(R.id.button_right).performClick();
        AppHost.passTime(100);
        // The app signs in by starting another activity. The main activity is paused while
        // AuthActivity runs with that intent, then resumed, as when the user leaves and returns.
        Intent auth = shadowOf(c.get()).getNextStartedActivity();
        c.pause();
        Robolectric.buildActivity(AuthActivity.class, auth).setup();
        c.resume();
        // Time for the app to pick up the sign-in result and load the listing.
        AppHost.passTime(1500);
    }

    /** Dashboard, online service, Dropbox, signed in. */
    private static Fragment browse(ActivityController<MainActivity> c) throws InterruptedException {
        c.get().findViewById(R.id.view_online_service).performClick();
        AppHost.passTime(500);
        ListView services = shown(c.get()).getView().findViewById(R.id.list_item);
        // Dropbox is the first entry in the online service list.
        services.performItemClick(null, 0, 0);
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
        // One byte is enough, because only the name decides whether the file is listed.
        Files.write(new File(folder, "notes.zip").toPath(), new byte[1]);
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        Fragment browse = browse(c);
        // only folders and the types that the dashboard opens are listed, folders first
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
    public void signOutForgetsTheToken() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        Fragment browse = browse(c);
        TextView signInText = browse.getView().findViewById(R.id.text_sign_in);
        assertEquals(View.GONE, signInText.getVisibility());
        browse.getView().findViewById(R.id.button_right).performClick();
        assertEquals(View.VISIBLE, signInText.getVisibility());
        // Signing out leaves nothing in the drop_box_auth preferences.
        assertTrue(c.get().getSharedPreferences("drop_box_auth", 0).getAll().isEmpty());
    }

    @Test
    public void aRefusedTokenSignsTheUserOut() throws Exception {
        // The server accepts only TOKEN, so this token is refused during browse.
        System.setProperty("dropbox.token", "expired");
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        Fragment browse = browse(c);
        assertEquals(View.VISIBLE, browse.getView().findViewById(R.id.text_sign_in).getVisibility());
        assertTrue(c.get().getSharedPreferences("drop_box_auth", 0).getAll().isEmpty());
    }

    @Test
    public void saveTwiceGivesTwoFiles() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        HomeFragment home = AppHost.newLabel(c.get(), "ABC");
        for (int i = 0; i < 2; i++) {
            AppHost.menu(home, R.id.menu_save);
            DialogFragment services = (DialogFragment) c.get().getSupportFragmentManager()
                    .findFragmentByTag(SelectOnlineServiceDialog.class.getName());
            services.getDialog().findViewById(R.id.button_dropbox).performClick();
            AppHost.passTime(500);
            Fragment save = shown(c.get());
            // Sign-in is needed only on the first save; the second save reuses the stored token.
            if (i == 0) {
                signIn(c, save);
            }
            AppHost.passTime(1000);
            ((EditText) save.getView().findViewById(R.id.edit_file_name)).setText("label.le2");
            save.getView().findViewById(R.id.button_save).performClick();
            AppHost.passTime(1500);
            // Dismisses the dialog shown after the upload, so the next loop can open the save menu
            // again.
            AppHost.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        }
        // the second upload of the same name is renamed
        String[] names = folder.list();
        // File.list gives no fixed order, so the names are sorted first.
        Arrays.sort(names);
        // "label (1).le2" sorts first because a space (0x20) comes before '.' (0x2E).
        assertEquals(Arrays.asList("label (1).le2", "label.le2"), Arrays.asList(names));
        assertTrue(new String(Files.readAllBytes(new File(folder, "label.le2").toPath()), "UTF-8").contains("<string>ABC</string>"));
    }
}
