package com.epson.ilabel.onlineservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dropbox.core.android.AuthActivity;
import com.epson.ilabel.AppHost;
import com.epson.ilabel.HomeFragment;
import com.epson.ilabel.MainActivity;
import com.epson.ilabel.R;

import dropboxserver.DropboxServer;

import java.io.File;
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
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DropboxTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private DropboxServer server;
    private File folder;

    @Before
    public void startServer() throws Exception {
        folder = tmp.newFolder("dropbox");
        File keyStore = new File(tmp.getRoot(), "server.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "password",
                "-alias", "server", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "1").inheritIO().start();
        assertEquals(0, p.waitFor());
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "password");
        server = new DropboxServer(folder, "token-of-the-test", keyStore, "password", 0);
        System.setProperty("ilabel.dropbox.host", server.host());
        System.setProperty("dropbox.token", "token-of-the-test");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("ilabel.dropbox.host");
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.view_root_container);
    }

    @Test
    public void saveTwiceGivesTwoFiles() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        c.get().findViewById(R.id.view_new_label).performClick();
        AppHost.passTime(500);
        Fragment input = shown(c.get());
        ((android.widget.EditText) input.getView().findViewById(R.id.edit_content)).setText("ABC");
        input.getView().findViewById(R.id.button_right).performClick();
        AppHost.passTime(500);
        HomeFragment home = (HomeFragment) shown(c.get());
        for (int i = 0; i < 2; i++) {
            home.getView().findViewById(R.id.button_submenu).performClick();
            AppHost.passTime(600);
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_save));
            AppHost.passTime(300);
            DialogFragment dlg = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag(SelectOnlineServiceDialog.class.getName());
            dlg.getDialog().findViewById(R.id.button_dropbox).performClick();
            AppHost.passTime(500);
            Fragment save = shown(c.get());
            System.err.println("shown: " + save);
            if (i == 0) {
                save.getView().findViewById(R.id.button_right).performClick();
                AppHost.passTime(100);
                Intent auth = shadowOf(c.get()).getNextStartedActivity();
                System.err.println("auth intent " + auth);
                c.pause();
                Robolectric.buildActivity(AuthActivity.class, auth).setup();
                c.resume();
            }
            AppHost.passTime(1500);
            ListView list = save.getView().findViewById(R.id.list_item);
            System.err.println("list count " + list.getCount());
            ((android.widget.EditText) save.getView().findViewById(R.id.edit_file_name)).setText("label.le2");
            save.getView().findViewById(R.id.button_save).performClick();
            AppHost.passTime(1500);
            System.err.println("files " + Arrays.toString(folder.list()) + " shown " + shown(c.get()));
            AppHost.clickDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals(2, folder.list().length);
    }
}
