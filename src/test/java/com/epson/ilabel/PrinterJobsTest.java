/*
 * Drives the app under Robolectric against a printer whose model, name, tape and error come from
 * lwprint.* system properties, and checks what a user would see: the status panel, the print
 * settings and printer choice, the page images a print writes, the history files and the refusal
 * dialogs. Each test starts the app through AppHost, then waits by advancing app time in steps
 * until a condition holds, and reads views or the page files under the cache's lwprint folder. The
 * system properties are the state every test shares, so they are set before or during a run and
 * cleared after each test.
 */
package com.epson.ilabel;

import static com.epson.ilabel.AppHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.epson.ilabel.common.FileManager;
import com.epson.ilabel.common.PrintFragment;
import com.epson.ilabel.common.Utils;
import com.epson.lwprint.sdk.LWPrintProductInformation;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The printer jobs through the app as it starts, with the SDK stand-in's simulated LW-C610 (12 mm
 * tape): find the printer and show its status, print settings and printer choice, print a
 * typed label, and the checks that refuse a print.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterJobsTest {

    /**
     * Runs after every test, whether it passed or failed, because system properties last for the
     * whole JVM and a leftover tape width or error would change what the next test's printer
     * reports.
     */
    @After
    public void clearPrinterState() {
        for (String key : new String[] {"lwprint.model", "lwprint.name", "lwprint.error", "lwprint.tapeWidthMM", "lwprint.tapeKind"}) {
            System.clearProperty(key);
        }
    }


    /**
     * Throws if the fragment has no view yet or the id is not a TextView, which is why the polls
     * below check getView() before reading text.
     */
    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 100 times with AppHost.passTime(100) between checks, about 10 s of app time in
     * all; the final assertTrue turns a timeout into a failure instead of letting the test go on
     * in a wrong state. Example: a condition met after 350 ms ends the loop when i is 4, after
     * four passes of 100 ms.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppHost.passTime(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A null result means no print job fragment is on screen, which the tests read as the job
     * having ended.
     */
    private static PrintFragment printJob(MainActivity activity) {
        return (PrintFragment) activity.getSupportFragmentManager().findFragmentByTag(PrintFragment.class.getName());
    }

    /** The page images that the printer stand-in wrote, oldest first. */
    private static File[] printedPages(MainActivity activity) {
        File[] pages = new File(activity.getCacheDir(), "lwprint").listFiles();
        // listFiles gives null when the folder does not exist yet, that is, before anything was
        // printed; mapping it to an empty array lets callers always take the length.
        pages = pages == null ? new File[0] : pages;
        // File compares path names, so the order follows the file names.
        Arrays.sort(pages);
        return pages;
    }

    /** The message of the alert dialog shown last. */
    private static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Requiring the dialog to still be showing keeps a dismissed alert from an earlier step
        // from being read.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Starts the app, waits for the printer to be found, and types a label in a new editor. */
    private static HomeFragment startAndTypeLabel(ActivityController<MainActivity> c, String text) throws Exception {
        // The editor's print needs a found printer, so this waits until the shared print object
        // reports a model name.
        waitFor(() -> MainActivity.sharedLWPrint().getModelName() != null);
        return AppHost.newLabel(c.get(), text);
    }

    /** Taps print and waits until the job has ended. */
    private static void print(MainActivity activity, HomeFragment home) throws InterruptedException {
        // Asserting the button is enabled first makes a disabled button fail here rather than let
        // the click do nothing unnoticed.
        assertTrue(home.getView().findViewById(R.id.button_print).isEnabled());
        home.getView().findViewById(R.id.button_print).performClick();
        AppHost.passTime(300);
        // Stops waiting once the job fragment is gone, meaning the job finished or was cancelled,
        // or once an alert exists, meaning the print was refused or failed; the caller then checks
        // pages or the alert.
        waitFor(() -> printJob(activity) == null || ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void theFoundPrinterIsAdoptedAndItsStatusFollowed() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        waitFor(() -> MainActivity.sharedLWPrint().getModelName() != null);
        assertEquals("LW-C610", ((TextView) c.get().findViewById(R.id.text_printer_name)).getText().toString());
        ImageView icon = c.get().findViewById(R.id.image_printer_status);
        // The status icon is compared by the drawable resource it was created from, and polled
        // because the status can arrive after the model name.
        waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.status_d_idl_e);

        HomeFragment home = startAndTypeLabel(c, "A");
        home.getView().findViewById(R.id.button_show_statusview).performClick();
        assertEquals("LW-C610", text(home, R.id.text_status_printer_name));
        // The width is shown as an inch fraction, so the 12 mm tape reads "1/2" and an 18 mm tape
        // "3/4".
        assertTrue(text(home, R.id.text_status_tape_width).startsWith("1/2"));
        assertEquals(c.get().getString(R.string.PrinterError_00_XXXXX_00000), text(home, R.id.text_status_message));

        // another tape is loaded, then the printer stops answering: coming back to the app shows it
        System.setProperty("lwprint.tapeWidthMM", "18");
        // Pausing and resuming makes the app read the printer again, so the new tape and then the
        // error show up without a restart.
        c.pause().resume();
        waitFor(() -> text(home, R.id.text_status_tape_width).startsWith("3/4"));
        System.setProperty("lwprint.error", "-16");
        c.pause().resume();
        waitFor(() -> text(home, R.id.text_status_message).equals(c.get().getString(R.string.PrinterError_INTERNAL_00000)));
    }

    @Test
    public void printSettingsAndTheChosenPrinterAreKeptForTheNextStartAndPrint() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        MainActivity a = c.get();
        waitFor(() -> MainActivity.sharedLWPrint().getModelName() != null);
        c.get().findViewById(R.id.button_print_setting).performClick();
        AppHost.passTime(500);
        Fragment settings = shown(c.get());
        assertEquals("LW-C610", text(settings, R.id.tv_printername));
        // One more copy; the two page files asserted after the restart at the end depend on this
        // count being kept.
        settings.getView().findViewById(R.id.btn_count_plus).performClick();

        // tape feed and cut: the printer's phases show in the job's dialog until it ends
        settings.getView().findViewById(R.id.layout_TapeSendCut).performClick();
        // The view is checked before its title is read, since the job fragment can be found by its
        // tag before its view exists.
        waitFor(() -> printJob(a) != null && printJob(a).getView() != null
                && text(printJob(a), R.id.text_progress_title).equals(a.getString(R.string.Feeding_and_cutting)));
        // The fragment's removal marks the end of the feed and cut.
        waitFor(() -> printJob(a) == null);

        // another printer of the model is picked from the search list
        System.setProperty("lwprint.name", "Office LW-C610");
        settings.getView().findViewById(R.id.layout_printertitle).performClick();
        AppHost.passTime(1000);
        // The search finds exactly one printer, now carrying the name set above; tapping it makes
        // it the selected printer that Utils reports.
        ListView list = shown(c.get()).getView().findViewById(R.id.lv_printer_list);
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.passTime(500);
        assertEquals("Office LW-C610", Utils.getSelectPrinter(c.get()).get("name"));

        // The activity is fully destroyed and a new one started, so the checks below prove the
        // printer choice and copy count were stored, not just held in memory.
        c.pause().stop().destroy();
        ActivityController<MainActivity> next = AppHost.startToDashboard();
        HomeFragment home = startAndTypeLabel(next, "AB");
        assertEquals("Office LW-C610", Utils.getSelectPrinter(next.get()).get("name"));
        print(next.get(), home);
        assertEquals(2, printedPages(next.get()).length);
    }

    @Test
    public void aTypedLabelIsPrintedAtTheTapeSizeAndKeptInTheHistory() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        HomeFragment home = startAndTypeLabel(c, "ABC");
        print(c.get(), home);

        File[] pages = printedPages(c.get());
        assertEquals(1, pages.length);
        BufferedImage page = ImageIO.read(pages[0]);
        int resolution = MainActivity.sharedLWPrint().getResolution();
        int model = Integer.parseInt(new LWPrintProductInformation().getInformation("LW-C610").get("Model Number"));
        // The expected page height is the tape's printable size at the printer's resolution,
        // looked up with the model number from the SDK's product information.
        float printable = LWPrintProductInformation.getPrintableSize(4, resolution, model);  // 12 mm tape
        assertEquals(Math.round(printable), page.getHeight());
        // A one-line label runs along the tape, so the page is wider than it is tall.
        assertTrue(page.getWidth() > page.getHeight());
        int dark = 0;
        for (int x = 0; x < page.getWidth(); x++) {
            for (int y = 0; y < page.getHeight(); y++) {
                // The low byte of getRGB is the blue channel; a value below 128 counts as ink, and
                // more than 100 such pixels shows that text was drawn, not a blank page.
                dark += (page.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
            }
        }
        assertTrue(dark > 100);
        // A finished job leaves no job fragment, and exactly one label is kept in the history.
        assertNull(printJob(c.get()));
        assertEquals(1, new FileManager(c.get().getFilesDir(), c.get()).getFileCount(FileManager.FileType.History));
    }

    @Test
    public void refusedAndCancelledPrintsLeaveNoPageOrHistory() throws Exception {
        System.setProperty("lwprint.model", "LW-PX800");     // a Wi-Fi model: cancel while printing
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        MainActivity a = c.get();
        HomeFragment home = startAndTypeLabel(c, "ABC");

        // A 9 mm tape under a label made for 12 mm brings a confirmation naming the label's width
        // first and the loaded one second; the negative button declines it.
        System.setProperty("lwprint.tapeWidthMM", "9");
        print(c.get(), home);
        assertTrue(alertMessage().startsWith(c.get().getString(R.string.Tape_Confirm_Msg_, "1/2in", "3/8in")));
        AppHost.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        // Each refusal's property is cleared right after its check, so the next attempt meets only
        // its own condition.
        System.clearProperty("lwprint.tapeWidthMM");

        System.setProperty("lwprint.tapeKind", "210");
        print(c.get(), home);
        assertEquals(c.get().getString(R.string.No_Support_Die_Cut), alertMessage());
        AppHost.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        System.clearProperty("lwprint.tapeKind");

        // Clicked directly rather than through print(), because the test must act while the job
        // runs: it waits for the progress "1 / 1" and then taps Cancel.
        home.getView().findViewById(R.id.button_print).performClick();
        waitFor(() -> printJob(a) != null && printJob(a).getView() != null
                && text(printJob(a), R.id.text_progress_message).equals("1 / 1"));
        printJob(a).getView().findViewById(R.id.Cancel).performClick();
        waitFor(() -> printJob(a) == null);

        System.setProperty("lwprint.error", "-16");
        print(c.get(), home);
        assertEquals(c.get().getString(R.string.PrinterError_INTERNAL_00003), alertMessage());
        AppHost.clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        // After the declined, refused, cancelled and failed attempts, no job is left, no page was
        // written and the history is empty.
        assertNull(printJob(c.get()));
        assertEquals(0, printedPages(c.get()).length);
        assertEquals(0, new FileManager(c.get().getFilesDir(), c.get()).getFileCount(FileManager.FileType.History));

        // the app is closed in the two seconds before the job starts
        System.clearProperty("lwprint.error");
        // Closing the app 300 ms after the tap and then passing 2.5 s of app time goes beyond the
        // two-second start delay, so a job that outlived the activity would have written a page by
        // then.
        home.getView().findViewById(R.id.button_print).performClick();
        AppHost.passTime(300);
        c.get().finish();
        c.pause().stop().destroy();
        AppHost.passTime(2500);
        assertEquals(0, printedPages(c.get()).length);
    }
}
