/*
 * Exercises the template catalog and the editor's layout list with the bundled template data,
 * while a local TemplateServer on port 18080 serves an empty temporary folder during each test.
 * Tests open screens by clicking views and passing app time through AppHost, then check list
 * counts, the page images a print writes under the cache's lwprint folder, and the text of the
 * editor's auto-saved label. Before a list is opened, the test polls the app's download task for
 * that kind of template until it reports complete. The tape-width system property is cleared after
 * each test.
 */
package com.epson.ilabel;

import static com.epson.ilabel.AppHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.epson.ilabel.common.PrintFragment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import templateserver.TemplateServer;

/** The catalog of templates and a layout template in the editor, from the bundled data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateJobsTest {

    /**
     * JUnit gives each test a fresh empty folder here and deletes it afterwards; it is the
     * server's content root.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    private TemplateServer mServer;

    /** The template server holds no templates, so the start's update ends at once and changes nothing. */
    @Before
    public void startServer() throws Exception {
        // Starting before each test and stopping after it means every start-up update meets the
        // same empty server.
        mServer = new TemplateServer(temporaryFolder.getRoot(), 18080);
        mServer.start();
    }

    @After
    public void stopServer() {
        mServer.stop();
        // printFitsTheLoadedTapeAndIsRefusedBelowTheTemplatesMinimum sets this width, and a
        // leftover value would change the tape seen by later tests.
        System.clearProperty("lwprint.tapeWidthMM");
    }


    /** Opens the catalog from the dashboard, once the start's template update has ended. */
    private static FormListFragment openCatalog(MainActivity activity) throws Exception {
        // Waits at most 400 rounds of 50 ms, 20 s of app time, for the catalog's download task to
        // complete.
        for (int i = 0; i < 400 && !MainActivity.sharedFormDataDownloadTask("Catalog").isComplete(); i++) {
            AppHost.passTime(50);
        }
        activity.findViewById(R.id.view_catalog).performClick();
        AppHost.passTime(500);
        return (FormListFragment) shown(activity);
    }

    private static Fragment search(MainActivity activity, FormListFragment catalog, String keyword) throws Exception {
        catalog.getView().findViewById(R.id.button_search).performClick();
        EditText text = catalog.getView().findViewById(R.id.editTextSearch);
        text.setText(keyword);
        // Fires the keyboard's search action the way an input method would, instead of clicking a
        // button.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.passTime(200);
        ListView hits = catalog.getView().findViewById(R.id.listViewSearch);
        assertEquals(1, hits.getAdapter().getCount());
        // The hit's row is built from the adapter because the list may not have laid out child
        // views yet; the fragment shown after the tap is the screen the hit opened.
        hits.performItemClick(hits.getAdapter().getView(0, null, hits), 0, 0);
        AppHost.passTime(500);
        return shown(activity);
    }

    private static File[] printed(MainActivity activity, Fragment printScreen) throws Exception {
        File folder = new File(activity.getCacheDir(), "lwprint");
        // Counting the files before the tap lets the loop wait, up to 30 rounds of 100 ms, until a
        // new page appears; a refused print never adds one, so then the loop just runs out.
        int before = folder.exists() ? folder.list().length : 0;
        printScreen.getView().findViewById(R.id.button_print).performClick();
        for (int i = 0; i < 30 && (folder.exists() ? folder.list().length : 0) == before; i++) {
            AppHost.passTime(100);
        }
        AppHost.passTime(300);
        // Returns every file in the folder, not only new ones. In the tape test, the length of 1
        // after the Jar print is the earlier Website page alone, so the refused print added none.
        return folder.exists() ? folder.listFiles() : new File[0];
    }

    /** What the editor keeps of its label when it is left (its auto-save). */
    private static String savedLabel(ActivityController<MainActivity> c) throws Exception {
        // Pausing triggers the editor's auto-save, and 1.5 s lets it write HomeView/Home_ViewFile.
        // The activity stays paused afterwards, so a caller that goes on must resume it.
        c.pause();
        AppHost.passTime(1500);
        return new String(Files.readAllBytes(new File(c.get().getFilesDir(), "HomeView/Home_ViewFile").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void catalogBrowsesFindsPrintsAndEditsATemplate() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        MainActivity activity = c.get();
        FormListFragment catalog = openCatalog(activity);
        View view = catalog.getView();

        ViewPager pager = view.findViewById(R.id.catalog_pager);
        // Two categories give two pager pages and two dots in the position bar.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((RadioGroup) view.findViewById(R.id.radio_position_bar)).getChildCount());
        ListView categories = view.findViewById(R.id.listView_categoly_list);
        assertEquals("Office", categories.getAdapter().getItem(0));
        assertEquals("Kitchen", categories.getAdapter().getItem(1));
        view.findViewById(R.id.btn_category).performClick();
        AppHost.passTime(500);
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_catalog_list).getVisibility());
        // Choosing the second category in the list moves the pager to page 1.
        categories.performItemClick(null, 1, 1);
        assertEquals(1, pager.getCurrentItem());
        // mViewList holds one view per category page; the first, Office, lists three templates.
        ListView office = catalog.mViewList.get(0).findViewById(R.id.listView_catalog);
        assertEquals(3, office.getAdapter().getCount());
        // Thumbnail mode swaps the page's list for its grid.
        view.findViewById(R.id.btn_thumbnail).performClick();
        assertEquals(View.VISIBLE, catalog.mViewList.get(0).findViewById(R.id.gridView_catalog).getVisibility());
        assertEquals(View.GONE, office.getVisibility());

        Fragment printScreen = search(activity, catalog, "web");
        assertTrue(printScreen instanceof FormPrintFragment);
        assertEquals("Website", ((TextView) printScreen.getView().findViewById(R.id.textView_farst_text)).getText().toString());
        assertEquals(1, printed(activity, printScreen).length);
        for (int button : new int[] {R.id.button_tape_feed, R.id.button_tape_cut}) {
            printScreen.getView().findViewById(button).performClick();
            // Feed and cut each lock the screen to portrait while the job runs; 3.5 s passes the
            // job's 2 s start delay, after which the job has ended and the lock is lifted.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
            AppHost.passTime(3500);         // it starts after 2 s
            // the feed has ended and the screen may turn again
            assertNull(activity.getSupportFragmentManager().findFragmentByTag(PrintFragment.class.getName()));
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        }

        // Text beside a barcode prints whole: it is centred in its frame, so white lies between
        // the border and the text.
        activity.onBackPressed();
        AppHost.passTime(500);
        printScreen = search(activity, catalog, "box");
        File[] pages = printed(activity, printScreen);
        Arrays.sort(pages);
        // The folder also holds the Website page printed earlier, so the pages are sorted by name
        // and the last one is taken as the Box print.
        BufferedImage page = ImageIO.read(pages[pages.length - 1]);
        int x = 0;
        // Scans columns from the left: skip white up to the border's left line, then past its ink,
        // then count white columns up to the text. Example: border ink at x = 10 to 12 and text
        // from x = 25 gives white = 12, which meets the minimum of 8. A page with no ink there
        // would run past its width and throw.
        while (!inkColumn(page, x)) {
            x++;
        }
        while (inkColumn(page, x)) {
            x++;
        }
        int white = 0;
        while (!inkColumn(page, x + white)) {
            white++;
        }
        assertTrue("white before the text: " + white, white >= 8);

        // Edit hands the template to the editor, whose saved label then carries the template's
        // texts.
        printScreen.getView().findViewById(R.id.Edit).performClick();
        AppHost.passTime(1500);
        assertTrue(shown(activity) instanceof HomeFragment);
        String label = savedLabel(c);
        assertTrue(label.contains("PASTA") && label.contains("BOX-02"));
    }

    /** Whether the column has ink between the border's top and bottom lines. */
    private static boolean inkColumn(BufferedImage page, int x) {
        // Only rows from 15% to 85% of the height are checked, so the border's top and bottom
        // lines, which cross every column, do not count as ink; for a height of 100 that is rows
        // 15 to 84.
        for (int y = page.getHeight() * 15 / 100; y < page.getHeight() * 85 / 100; y++) {
            if ((page.getRGB(x, y) & 0xFF) < 128) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void printFitsTheLoadedTapeAndIsRefusedBelowTheTemplatesMinimum() throws Exception {
        // Set before the start, so the printer reports 24 mm from its first query.
        System.setProperty("lwprint.tapeWidthMM", "24");
        MainActivity activity = AppHost.startToDashboard().get();
        FormListFragment catalog = openCatalog(activity);

        // Website needs 12 mm and is printed across the whole 24 mm tape
        File[] pages = printed(activity, search(activity, catalog, "web"));
        assertEquals(1, pages.length);
        int breadth = ImageIO.read(pages[0]).getHeight();
        // 18 mm is 18 / 25.4 inches, times the dots per inch; a height above that, about 255 dots
        // at 360 per inch, shows the print used more than the template's 12 mm.
        assertTrue(breadth > 18 / 25.4f * MainActivity.sharedLWPrint().getResolution());

        activity.onBackPressed();
        AppHost.passTime(500);
        System.setProperty("lwprint.tapeWidthMM", "12");
        // Jar needs 18 mm
        assertEquals(1, printed(activity, search(activity, catalog, "jar")).length);
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        assertTrue(((TextView) refusal.findViewById(android.R.id.message)).getText().toString().contains("3/4"));     // 18 mm
    }

    @Test
    public void anExpiredCategoryIsNotListed() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        File categories = new File(c.get().getFilesDir(), "Form/Catalog/CatalogCategory.plist");
        String plist = new String(Files.readAllBytes(categories.toPath()), StandardCharsets.UTF_8);
        // Moves the first end date in the stored category list into the past, then restarts so the
        // catalog is rebuilt from the file; only Kitchen remains, so that date belonged to Office.
        Files.write(categories.toPath(), plist.replaceFirst("2099/12/31", "2020/01/31").getBytes(StandardCharsets.UTF_8));
        c.pause().stop().destroy();

        MainActivity activity = AppHost.startToDashboard().get();
        FormListFragment catalog = openCatalog(activity);
        View view = catalog.getView();

        assertEquals(1, ((ViewPager) view.findViewById(R.id.catalog_pager)).getAdapter().getCount());
        assertEquals(1, ((RadioGroup) view.findViewById(R.id.radio_position_bar)).getChildCount());
        ListView categoryList = view.findViewById(R.id.listView_categoly_list);
        assertEquals(1, categoryList.getAdapter().getCount());
        assertEquals("Kitchen", categoryList.getAdapter().getItem(0));
        ListView page = catalog.mViewList.get(0).findViewById(R.id.listView_catalog);
        // Kitchen's page keeps its two templates.
        assertEquals(2, page.getAdapter().getCount());
    }

    @Test
    public void aLayoutOpensInTheEditor() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        MainActivity activity = c.get();
        // Same wait as openCatalog, but for the download task of layout templates.
        for (int i = 0; i < 400 && !MainActivity.sharedFormDataDownloadTask("Layout").isComplete(); i++) {
            AppHost.passTime(50);
        }
        activity.findViewById(R.id.view_new_label).performClick();
        AppHost.passTime(1000);
        activity.onBackPressed();       // from the new label's text input to the editor
        AppHost.passTime(600);
        Fragment editor = shown(activity);
        AppHost.menu(editor, R.id.menu_layout);
        FormListFragment layouts = (FormListFragment) shown(activity);
        assertTrue(layouts instanceof LayoutFragment);

        // The second page of the layout list, index 1, is the one whose first entry is tapped.
        ListView codes = layouts.mViewList.get(1).findViewById(R.id.listView_catalog);
        codes.performItemClick(codes.getAdapter().getView(0, null, codes), 0, 0);
        AppHost.passTime(1000);

        // Choosing a layout returns to the same editor instance instead of opening a new one.
        assertTrue(shown(activity) == editor);
        String label = savedLabel(c);
        assertTrue(label.contains("QR-0001") && label.contains("Item"));

        // a layout found by its keyword comes into the editor too
        c.resume();
        AppHost.menu(editor, R.id.menu_layout);
        assertTrue(search(activity, (FormListFragment) shown(activity), "barcode") == editor);
        assertTrue(savedLabel(c).contains("12345678"));
    }
}
