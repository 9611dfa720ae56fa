/*
 * Drives MainActivity under Robolectric through its licence dialog, its splash delay and its Back
 * handling. Each test starts from AppHost.prepare or AppHost.startToDashboard and advances time
 * with AppHost.passTime, so that delayed steps and fragment changes run before the assertions. The
 * licence answer is read back from the default shared preferences under "license_is_agreed".
 * Closing the app is checked through isFinishing or isDestroyed.
 */
package com.epson.ilabel;

import static com.epson.ilabel.AppHost.shown;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import androidx.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start and Back, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {


    @Test
    public void acceptingTheLicenceLeadsToTheDashboard() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        assertTrue(shown(c.get()) instanceof DashboardFragment);
        // getBoolean defaults to false, so this only passes if accepting the licence actually
        // wrote true under the key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(c.get()).getBoolean("license_is_agreed", false));
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void decliningTheLicenceClosesTheApp() throws Exception {
        AppHost.prepare();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The splash is passed before the click, so the licence dialog can be showing when its
        // negative button is pressed.
        AppHost.passSplash(c.get());
        AppHost.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(c.get().isFinishing());
        // Declining must leave the key absent or false; with the default false, either case
        // passes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("license_is_agreed", false));
    }

    @Test
    public void leavingDuringTheSplashClosesTheAppQuietly() throws Exception {
        AppHost.prepare();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity is torn down before the splash time runs out. The following 3200 ms then
        // let anything still scheduled fire, and the activity must still report destroyed
        // afterwards.
        c.pause().stop().destroy();
        AppHost.passTime(3200);
        assertTrue(c.get().isDestroyed());
    }

    @Test
    public void backIsHandledByTheShownScreenFirst() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        c.get().findViewById(R.id.view_history).performClick();
        // The half second lets the fragment change finish before shown() reads the current screen.
        AppHost.passTime(500);
        FileListFragment files = (FileListFragment) shown(c.get());
        android.widget.ToggleButton edit = files.getView().findViewById(R.id.button_right);
        // Checking the toggle directly puts the list into edit mode without a tap.
        edit.setChecked(true);

        c.get().onBackPressed();
        AppHost.passTime(200);
        // FileListFragment leaves edit mode on Back and keeps the screen
        assertFalse(edit.isChecked());
        assertTrue(shown(c.get()) instanceof FileListFragment);

        c.get().onBackPressed();
        AppHost.passTime(300);
        // From the file list, a second Back must let AppHost.newLabel reach the editor
        // (HomeFragment).
        assertTrue(AppHost.newLabel(c.get(), "Back") instanceof HomeFragment);
        // the editor goes back to the dashboard, and Back there closes the app
        c.get().onBackPressed();
        AppHost.passTime(500);
        assertTrue(shown(c.get()) instanceof DashboardFragment);
        assertFalse(c.get().isFinishing());
        // Back on the dashboard is the only step here that finishes the activity.
        c.get().onBackPressed();
        AppHost.passTime(300);
        assertTrue(c.get().isFinishing());
    }
}
