/*
 * Exercises MainActivity's full-screen preview, files handed over by another app, the About screen
 * and the buy-tape flow, under Robolectric with native graphics. Each test calls start(), which
 * reaches the dashboard through AppHost, keeps the controller in the static app so that
 * closeTheApp can destroy it, and registers OtherAppFiles for OTHER_APP with its folder under the
 * cache directory. Input files are written into that folder by writeLabelFile, writePdf or a
 * FileWriter, and handOver delivers them as VIEW intents on content: URIs. Tests that need a
 * failing printer or collected print output set lwprint.error or lwprint.outputDir, and both are
 * cleared after every test.
 */
package com.epson.ilabel;

import static com.epson.ilabel.AppHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import com.epson.ilabel.common.SelectPrinterDialog;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Full-screen preview, files handed over by other apps, About and buy tape,
 * through MainActivity as the launcher starts it. The editor measures text, so graphics are native.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PreviewFilesAboutJobsTest {

    /**
     * Authority of the other app's provider; handOver builds its content: URIs on it.
     */
    private static final String OTHER_APP = "org.example.files";

    /**
     * Another app's provider: it types the files of one folder by their suffix; their content is
     * served through Robolectric's resolver (handOver).
     */
    public static class OtherAppFiles extends ContentProvider {
        /**
         * Set and created by start(), so the file-writing helpers and handOver must run after
         * start() in each test.
         */
        static File folder;

        @Override public boolean onCreate() { return true; }

        @Override
        public String getType(Uri uri) {
            // The type is chosen only by suffix. "two.pdf" gives application/pdf, "rows.csv" gives
            // text/csv, and "label.le2" falls through to application/octet-stream.
            String name = uri.getLastPathSegment();
            return name.endsWith(".pdf") ? "application/pdf"
                    : name.endsWith(".csv") ? "text/csv" : "application/octet-stream";
        }

        /**
         * No rows are served and nothing is changed; file content reaches the app only through the
         * input stream supplier that handOver registers.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static ActivityController<MainActivity> app;

    /**
     * Closes the app, so that nothing of it reaches the next test through the printer object that
     * the activity shares (MainActivity.sharedLWPrint).
     */
    @After
    public void closeTheApp() {
        if (app != null) {
            // Pausing, stopping and destroying ends the activity before the next test begins.
            // Resetting the field to null keeps a later run of this method from destroying it a
            // second time.
            app.pause().stop().destroy();
            app = null;
        }
        // Cleared unconditionally; clearing a property that was never set does nothing.
        System.clearProperty("lwprint.error");
        System.clearProperty("lwprint.outputDir");
    }


    private static ActivityController<MainActivity> start() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        app = c;
        OtherAppFiles.folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "other-app");
        OtherAppFiles.folder.mkdirs();
        // Registers OtherAppFiles under OTHER_APP, so the resolver asks its getType for the
        // handed-over URIs.
        Robolectric.setupContentProvider(OtherAppFiles.class, OTHER_APP);
        return c;
    }

    /** Hands the file over as another app does: a VIEW intent with its content: URI. */
    private static void handOver(ActivityController<MainActivity> c, String name) throws Exception {
        Uri uri = Uri.parse("content://" + OTHER_APP + "/" + name);
        File file = new File(OtherAppFiles.folder, name);
        // The supplier opens a new FileInputStream each time it is called. A missing file
        // therefore surfaces as IllegalStateException when the app reads it, not when it is handed
        // over.
        shadowOf(c.get().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        // newIntent delivers the VIEW intent to the activity that is already running. The 1500 ms
        // give the app time to load the file and show where it lands.
        c.newIntent(new Intent(Intent.ACTION_VIEW, uri));
        AppHost.passTime(1500);
    }

    private static String latestDialogMessage() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Returns null for no dialog or a dismissed one, so a stale message from an earlier dialog
        // is never reported.
        if (d == null || !d.isShowing()) return null;
        // Text comes only from dialogs that have the standard android.R.id.message view, as
        // AlertDialog does.
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static TapeRenderer editorPage(MainActivity activity) {
        View container = activity.findViewById(R.id.layout_preview_container);
        // If no preview inside the container is visible, findPreview returns null and this call
        // throws NullPointerException.
        return findPreview(container).getTapeRenderer();
    }

    private static TapePreviewRecyclerView findPreview(View v) {
        // Depth-first search in child order that returns the first visible match. isShown also
        // checks every ancestor, so a preview inside a hidden page is skipped.
        if (v instanceof TapePreviewRecyclerView && v.isShown()) return (TapePreviewRecyclerView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TapePreviewRecyclerView r = findPreview(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    private static void writeLabelFile(String name, int tapeWidthMM, String text) throws IOException {
        try (Writer w = new FileWriter(new File(OtherAppFiles.folder, name))) {
            // Writes a plist with one string frame, CTID-1, whose content on the single page is
            // text. tapeWidthMM becomes TapeWidth: 18 gives the 18 mm label checked later, and 120
            // the width that is refused. text is inserted without escaping, so it must not contain
            // XML markup.
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
                    + "<key>Version</key><string>3.0</string><key>LayoutKind</key><integer>0</integer>"
                    + "<key>TapeWidth</key><integer>" + tapeWidthMM + "</integer>"
                    + "<key>LWLayoutTemplate</key><dict><key>LWLengthMM</key><real>40.0</real>"
                    + "<key>LWFrames</key><array><dict><key>LWContentType</key><string>LWContentTypeString</string>"
                    + "<key>LWContentID</key><string>CTID-1</string></dict></array></dict>"
                    + "<key>LWPages</key><array><dict><key>LWContentArray</key><array><dict>"
                    + "<key>LWContentID</key><string>CTID-1</string><key>LWContent</key><string>" + text
                    + "</string></dict></array></dict></array></dict></plist>\n");
        }
    }

    private static void writePdf(String name, int pages, String password) throws IOException {
        // PDFBox on Android has to load its resources with a context before documents are built.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                // Each page is 200 by 100 points and holds one filled rectangle, 40 wide and 60
                // high, shifted 60 to the right per page: x = 20 on page 0 and x = 80 on page 1.
                PDPage page = new PDPage(new PDRectangle(200, 100));
                doc.addPage(page);
                try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
                    s.addRect(20 + 60 * i, 20, 40, 60);
                    s.fill();
                }
            }
            if (password != null) {
                // The owner and user passwords are the same, so opening the saved file needs that
                // password. The 128-bit key length is set before protect applies the policy.
                StandardProtectionPolicy policy = new StandardProtectionPolicy(password, password, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                doc.protect(policy);
            }
            doc.save(new File(OtherAppFiles.folder, name));
        }
    }

    // --------------------------------------------------------------------- full-screen preview

    @Test
    public void theEditorsPreviewShowsTheLabelFullScreenZoomsAndPrints() throws Exception {
        File printed = new File(RuntimeEnvironment.getApplication().getCacheDir(), "printed");
        // Printed output is expected as files in this cache folder; the loop after the print click
        // waits for the first one to appear.
        System.setProperty("lwprint.outputDir", printed.getPath());
        ActivityController<MainActivity> c = start();
        AppHost.newLabel(c.get(), "ABC");
        // The editor's renderer is kept to compare its area and orientation with the preview's.
        TapeRenderer page = editorPage(c.get());

        c.get().findViewById(R.id.button_show_preview).performClick();
        AppHost.passTime(500);
        PreviewFragment preview = (PreviewFragment) shown(c.get());
        ScalablePreviewView view = preview.getView().findViewById(R.id.view_preview);
        TapeRenderer shownPage = view.getTapeRenderer();
        // Preview and editor must agree on breadth and length within 0.5, and on orientation.
        assertEquals(page.getAreaBreadth(), shownPage.getAreaBreadth(), 0.5f);
        assertEquals(page.getAreaLength(), shownPage.getAreaLength(), 0.5f);
        assertEquals(page.isLandscape(), shownPage.isLandscape());
        // The preview is drawn into a bitmap and every second pixel in both directions, a quarter
        // of all pixels, is sampled. At least one exactly black pixel is taken to show that the
        // text was drawn.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        int black = 0;
        for (int x = 0; x < drawn.getWidth(); x += 2) {
            for (int y = 0; y < drawn.getHeight(); y += 2) {
                if (drawn.getPixel(x, y) == Color.BLACK) black++;
            }
        }
        assertTrue("the text is drawn", black > 0);

        // Spreading two fingers from 100 to 300 px apart must zoom the content past 1.5 times.
        pinch(view, 100, 300);
        assertTrue(view.getContentScale() > 1.5f);

        // the user leaves the app and comes back before printing
        c.pause().stop().saveInstanceState(new Bundle());
        c.start().resume();
        AppHost.passTime(300);

        View print = preview.getView().findViewById(R.id.button_print);
        assertTrue(print.isEnabled());
        print.performClick();
        // Polls in 100 ms steps for at most 100 rounds, about 10 s of time, until the folder
        // exists and holds a file. list() returns null while the folder is missing.
        for (int i = 0; i < 100 && (printed.list() == null || printed.list().length == 0); i++) {
            AppHost.passTime(100);
        }
        assertTrue("a page is printed", printed.list() != null && printed.list().length > 0);
    }

    @Test
    public void aCodeEditorsPreviewLeavesPrintingOffWhileNoPrinterAnswers() throws Exception {
        // The test sets lwprint.error to -16 and expects the preview's print button to stay
        // disabled.
        System.setProperty("lwprint.error", "-16");
        ActivityController<MainActivity> c = start();
        // A com.epson.ilabel: URI carrying QRC=HELLO opens a code editor from the dashboard. The
        // fragment is kept so the check can show that the preview's left button returns to this
        // same instance.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.epson.ilabel://QRC=HELLO")));
        AppHost.passTime(800);
        Fragment qrEditor = shown(c.get());
        qrEditor.getView().findViewById(R.id.button_show_preview).performClick();
        AppHost.passTime(800);
        PreviewFragment preview = (PreviewFragment) shown(c.get());
        ScalablePreviewView view = preview.getView().findViewById(R.id.view_preview);
        // A positive area length shows the code was laid out even though printing is off.
        assertTrue(view.getTapeRenderer().getAreaLength() > 0);
        assertFalse(preview.getView().findViewById(R.id.button_print).isEnabled());

        preview.getView().findViewById(R.id.button_left).performClick();
        AppHost.passTime(300);
        assertEquals(qrEditor, shown(c.get()));
    }

    private static void tap(View view) throws InterruptedException {
        // Taps the view's centre with a down and an up event 50 ms apart at the same point, then
        // lets 200 ms pass for any posted click handling.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.passTime(200);
    }

    private static void pinch(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // Two-finger spread along the horizontal line through the centre. The finger gap grows
        // from `from` to `to` in ten steps 10 ms apart; with 100 and 300, step i sets the gap to
        // 100 + 20·i, that is 120, 140, … up to 300.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, cx, cy, cx, cy, 1));
        // The pointer index 1 is shifted into the action, so ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP refer to the second finger.
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - from / 2, cy, cx + from / 2, cy, 2));
        for (int i = 1; i <= 10; i++) {
            float d = from + (to - from) * i / 10;
            view.dispatchTouchEvent(event(t + 10 * i, MotionEvent.ACTION_MOVE, cx - d / 2, cy, cx + d / 2, cy, 2));
        }
        view.dispatchTouchEvent(event(t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - to / 2, cy, cx + to / 2, cy, 2));
        // With a count of 1, only the first coordinate pair is used, so the repeated x value for
        // the second pair is ignored.
        view.dispatchTouchEvent(event(t + 130, MotionEvent.ACTION_UP, cx - to / 2, cy, cx - to / 2, cy, 1));
    }

    /**
     * count must be 1 or 2, because xy holds only two coordinate pairs. Pointer ids equal their
     * indices, and every pointer is a finger with pressure and size 1.
     */
    private static MotionEvent event(long t, int action, float x0, float y0, float x1, float y1, int count) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        float[][] xy = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i][0];
            coords[i].y = xy[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The same t serves as both down time and event time. Meta state, button state, device,
        // edge flags, source and flags are all 0, and the precision is 1 on both axes.
        return MotionEvent.obtain(t, t, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    // ---------------------------------------------------------------------- files handed over

    @Test
    public void aTwoPagePdfHandedOverGivesTwoLabelPages() throws Exception {
        ActivityController<MainActivity> c = start();
        writePdf("two.pdf", 2, null);
        handOver(c, "two.pdf");
        Fragment photo = shown(c.get());
        // A PDF opens in the photo screen first. Its right button takes both pages into the
        // editor, where the counter must read 1/2.
        assertTrue(String.valueOf(photo), photo instanceof PhotoFragment);
        photo.getView().findViewById(R.id.button_right).performClick();
        AppHost.passTime(1500);

        assertTrue(shown(c.get()) instanceof HomeFragment);
        assertEquals("1/2", ((TextView) c.get().findViewById(R.id.text_page_number)).getText().toString());
    }

    @Test
    public void aLabelFileOrCsvHandedOverOpensWhereItBelongs() throws Exception {
        ActivityController<MainActivity> c = start();
        writeLabelFile("label.le2", 18, "HELLO");
        handOver(c, "label.le2");
        assertTrue(shown(c.get()) instanceof HomeFragment);
        TapeRenderer page = editorPage(c.get());
        // The TapeWidth of 18 written into the plist must come out as an 18 mm print area.
        assertEquals(18f, page.getAreaBreadthMM(), 0.5f);

        try (Writer w = new FileWriter(new File(OtherAppFiles.folder, "rows.csv"))) {
            w.write("name,room\nAnn,101\nBob,102\n");
        }
        handOver(c, "rows.csv");
        AppHost.clickDialogButton(AlertDialog.BUTTON_POSITIVE);      // replace the current label
        // Confirming must lead to the CSV settings screen rather than straight into the editor.
        assertTrue(String.valueOf(shown(c.get())), shown(c.get()) instanceof com.epson.ilabel.csv.CsvSettingFragment);

        // a file: URI is typed by its suffix, which names a CSV "text/comma-separated-values"
        File three = new File(OtherAppFiles.folder, "three.csv");
        try (Writer w = new FileWriter(three)) {
            w.write("name\nAnn\nBob\nCid\n");
        }
        // No provider or stream supplier is involved here; the URI names the file by its path.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(three)));
        AppHost.passTime(1500);
        Fragment setting = shown(c.get());
        assertTrue(String.valueOf(setting), setting instanceof com.epson.ilabel.csv.CsvSettingFragment);
        setting.getView().findViewById(R.id.button_right).performClick();
        AppHost.passTime(600);
        // One header line and three data rows give three label pages, shown as 1/3.
        assertEquals("1/3", ((TextView) c.get().findViewById(R.id.text_page_number)).getText().toString());
    }

    @Test
    public void encryptedPdfsAndTooWideLabelsAreRefused() throws Exception {
        ActivityController<MainActivity> c = start();
        AppHost.newLabel(c.get(), "ABC");
        writePdf("locked.pdf", 1, "secret");
        handOver(c, "locked.pdf");
        // With a label already open, a handed-over file first asks to delete it. Only after
        // confirming is the password-protected PDF reported as File_Error.
        assertEquals(c.get().getString(R.string.Delete_Current_Label), latestDialogMessage());
        AppHost.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppHost.passTime(300);
        assertEquals(c.get().getString(R.string.File_Error), latestDialogMessage());
        AppHost.clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        writeLabelFile("wide.le2", 120, "WIDE");
        handOver(c, "wide.le2");
        // A TapeWidth of 120 is answered with UnSuported_Tape_Width.
        assertEquals(c.get().getString(R.string.UnSuported_Tape_Width), latestDialogMessage());
    }

    // -------------------------------------------------------------------- About and buy tape

    @Test
    public void aboutShowsTheLinksRelatedAppsAndTheUsageSwitch() throws Exception {
        ActivityController<MainActivity> c = start();
        // The label editor app is installed, the recommended app is not.
        ShadowPackageManager packages = shadowOf(c.get().getPackageManager());
        // A fake installed package with a launcher activity, so the related-app row is expected to
        // start that component directly.
        ComponentName editorApp = new ComponentName("com.epson.labeleditormobile", "com.epson.labeleditormobile.Start");
        PackageInfo installed = new PackageInfo();
        installed.packageName = editorApp.getPackageName();
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        packages.installPackage(installed);
        packages.addActivityIfNotPresent(editorApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(editorApp, launcher);
        c.get().findViewById(R.id.imgbtn_copyright).performClick();
        AppHost.passTime(500);
        assertTrue(shown(c.get()) instanceof CopyrightFragment);
        assertEquals(c.get().getString(R.string.lbl_copyright_version) + " 1.0",
                ((TextView) c.get().findViewById(R.id.lbl_versioninfo)).getText().toString());

        c.get().findViewById(R.id.PrivacyStatementLayout).performClick();
        // getNextStartedActivity returns and removes the oldest started intent, so each check
        // reads the intent of the click just before it.
        assertEquals(c.get().getString(R.string.URL_privacy_statement),
                shadowOf(c.get()).getNextStartedActivity().getData().toString());
        c.get().findViewById(R.id.layout_epson_datacom).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.epson.printerlabel",
                shadowOf(c.get()).getNextStartedActivity().getData().toString());
        c.get().findViewById(R.id.layout_epson_labeleditor).performClick();
        assertEquals(editorApp, shadowOf(c.get()).getNextStartedActivity().getComponent());
        c.get().findViewById(R.id.LicenseLayout).performClick();
        AppHost.passTime(200);
        // The licence opens as a dialog fragment tagged "dialog". Its positive button closes it
        // before the usage switch is tried.
        assertTrue(c.get().getSupportFragmentManager().findFragmentByTag("dialog") instanceof LicenseDialogFragment);
        AppHost.clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        // Usage statistics were declined at the start: on asks first, off clears the setting.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c.get());
        androidx.appcompat.widget.SwitchCompat usage = c.get().findViewById(R.id.usage_survey_switch);
        // The switch starts off because usage statistics were declined at the start. Each
        // getBoolean default below is the opposite of the expected value, so a missing key fails
        // the check.
        assertFalse(usage.isChecked());
        tap(usage);
        // Turning the switch on must first show AboutUsageDialogFragment. AllowsSendLog becomes
        // true only after the positive button is pressed.
        assertTrue(c.get().getSupportFragmentManager().findFragmentByTag("dialog") instanceof AboutUsageDialogFragment);
        AppHost.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("AllowsSendLog", false));
        tap(usage);
        // Turning it off asks nothing and must write false.
        assertFalse(usage.isChecked());
        assertFalse(prefs.getBoolean("AllowsSendLog", true));
    }

    @Test
    public void buyTapeAsksForTheModelWhenNoPrinterAnswersAndTheLinkCarriesIt() throws Exception {
        // Same lwprint.error value as the code-preview test; here, buying tape must open the model
        // selection dialog.
        System.setProperty("lwprint.error", "-16");
        ActivityController<MainActivity> c = start();
        c.get().findViewById(R.id.view_buy_tape).performClick();
        AppHost.passTime(300);
        SelectPrinterDialog select = (SelectPrinterDialog) c.get().getSupportFragmentManager()
                .findFragmentByTag(SelectPrinterDialog.class.getName());
        // If the dialog is missing, the failure message names the model that the shared printer
        // object reports.
        assertNotNull("known model: " + MainActivity.sharedLWPrint().getModelName(), select);
        android.app.Dialog d = select.getDialog();
        android.widget.ListView list = d.findViewById(R.id.listView);
        // populateItems turns the adapter's entries into child views, so the third row (index 2)
        // exists and its radio button can be clicked.
        shadowOf(list).populateItems();
        View row = list.getChildAt(2);
        row.findViewById(R.id.rdo).performClick();
        d.findViewById(R.id.btn_ok).performClick();
        AppHost.passTime(300);
        Intent browser = shadowOf(c.get()).getNextStartedActivity();
        assertNotNull(browser);
        // The chosen model must be carried in the opened link's PRN parameter.
        assertTrue(browser.getData().toString(), browser.getData().toString().contains("PRN=LabelWorks_LW-PX800"));
    }
}
