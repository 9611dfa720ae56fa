/*
 * Robolectric tests that drive MainActivity from the dashboard into the label editor and check
 * what each user step leaves in the preview renderers or in the files directory. Each test starts
 * with AppHost.startToDashboard, clicks views or menu items, and calls AppHost.passTime after each
 * step so posted work and fragment transitions finish before AppHost.shown reads the top fragment.
 * Small helpers find dialogs by their class-name tag, walk from HomeFragment's preview container
 * down to the active text renderer, and list the saved .le2 files. Saving, reopening, sharing and
 * deleting all act on the same files directory, so counts of saved labels carry from step to step
 * within a test.
 */
package com.epson.ilabel;

import static com.epson.ilabel.AppHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.epson.ilabel.common.PlistParser;
import com.epson.ilabel.common.SegmentedSeekbar;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.draw.renderer.content.TextRenderer;
import java.io.File;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/**
 * The label editor's jobs, started from the dashboard as a user does.
 * Text is measured by the platform's fonts, so the native graphics run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorJobsTest {


    /**
     * Finds a DialogFragment by the tag equal to its class name; Class.cast passes null through,
     * so a dialog that is not showing gives null and the caller's next call fails with a
     * NullPointerException.
     */
    private static <T extends DialogFragment> T dialog(MainActivity activity, Class<T> type) {
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    /**
     * Holds one child view per label page; the mix-length test expects three children after asking
     * for three labels.
     */
    private static LinearLayout pages(HomeFragment home) {
        return home.getView().findViewById(R.id.layout_preview_container);
    }

    /**
     * Each child is cast to TapePreviewRecyclerView, so a child of another type would throw
     * ClassCastException here.
     */
    private static TapeRenderer page(HomeFragment home, int index) {
        return ((TapePreviewRecyclerView) pages(home).getChildAt(index)).getTapeRenderer();
    }

    /**
     * Looks the content renderer up by its class, so the cast to SingleLayoutRenderer is done by
     * the frame renderer.
     */
    private static SingleLayoutRenderer layout(TapeRenderer tape) {
        return tape.getFrameRenderer().getContentRenderer(SingleLayoutRenderer.class);
    }

    /**
     * Always reads page 0, which is the only page in every test that uses it.
     */
    private static TextRenderer text(HomeFragment home) {
        return layout(page(home, 0)).getActiveTextRenderer();
    }

    private static File[] savedLabels(MainActivity activity) {
        // Counts saved labels by name: files ending "_Print.le2" are left out, so saves are
        // counted apart from print copies.
        return activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".le2") && !name.endsWith("_Print.le2"));
    }

    @Test
    public void typedTextReachesThePreview() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        c.get().findViewById(R.id.view_new_label).performClick();
        // The new-label transition needs this time before the text input fragment is on top.
        AppHost.passTime(1500);
        TextInputFragment input = (TextInputFragment) shown(c.get());
        EditText edit = input.getView().findViewById(R.id.edit_content);
        TapePreviewRecyclerView live = input.getView().findViewById(R.id.view_preview);
        edit.setText("Hello");
        // The live preview on the input screen takes the text as soon as the field changes, before
        // the input is confirmed.
        assertEquals("Hello", layout(live.getTapeRenderer()).getActiveTextRenderer().getText());
        // a single layout takes at most 1000 characters
        edit.setText(new String(new char[1005]).replace('\0', 'a'));
        assertEquals(1000, edit.getText().length());
        // Puts short text back so the later checks do not depend on the clipped 1000-character
        // text.
        edit.setText("Hello");

        // The right button confirms the input and returns to the editor, which then shows the same
        // text on page 0.
        input.getView().findViewById(R.id.button_right).performClick();
        AppHost.passTime(500);
        HomeFragment home = (HomeFragment) shown(c.get());
        assertEquals("Hello", text(home).getText());

        // a tap on the text opens it again for editing
        doubleTap((TapePreviewRecyclerView) pages(home).getChildAt(0), text(home));
        // The double tap opens the text input again; 700 ms lets that transition finish.
        AppHost.passTime(700);
        input = (TextInputFragment) shown(c.get());
        edit = input.getView().findViewById(R.id.edit_content);
        assertEquals("Hello", edit.getText().toString());
        edit.setText("Hello again");
        input.getView().findViewById(R.id.button_right).performClick();
        AppHost.passTime(500);
        // The edit goes back to the renderer of the same page, not to a new label.
        assertEquals("Hello again", text(home).getText());
    }

    @Test
    public void formatChangesReachThePreview() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        HomeFragment home = AppHost.newLabel(c.get(), "Format");

        home.getView().findViewById(R.id.button_font).performClick();
        AppHost.passTime(300);
        DialogFragment font = dialog(c.get(), com.epson.ilabel.common.FontSettingDialog.class);
        android.widget.Spinner fonts = font.getDialog().findViewById(R.id.spinnerFonts);
        AppHost.passTime(300);
        // The font name is read back after selecting, so the check holds whatever fonts the second
        // spinner row lists.
        fonts.setSelection(1);
        AppHost.passTime(300);
        String fontName = (String) fonts.getSelectedItem();
        ((SegmentedSeekbar) font.getDialog().findViewById(R.id.segmentedSeekbar)).setProgress(0);
        font.getDialog().findViewById(R.id.btn_ok).performClick();
        AppHost.passTime(300);
        assertEquals(TextRenderer.TextSize.TinySmall, text(home).getTextSize());
        assertEquals(fontName, text(home).getFontName());

        home.getView().findViewById(R.id.button_align_center).performClick();
        AppHost.passTime(200);
        assertEquals(SingleLayoutRenderer.ContentAlign.Center, layout(page(home, 0)).getContentAlign());
        home.getView().findViewById(R.id.button_direction).performClick();
        // Starting from landscape, one click on the direction button turns it off.
        assertFalse(page(home, 0).isLandscape());
        home.getView().findViewById(R.id.button_mirror_mode).performClick();
        assertTrue(page(home, 0).getFrameRenderer().isMirrorMode());

        // Manual length mode is switched on before the length dialog is opened.
        home.getView().findViewById(R.id.button_manual).performClick();
        home.getView().findViewById(R.id.button_tape_length).performClick();
        AppHost.passTime(700);
        // The length dialog is found under the fixed tag "dialog", not under its class name.
        DialogFragment length = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("dialog");
        // the test runs in the US locale: the length is typed in inches
        ((EditText) length.getDialog().findViewById(R.id.editText)).setText("3");
        length.getDialog().findViewById(R.id.btn_ok).performClick();
        AppHost.passTime(300);
        // 3 inches is 76.2 mm, within 0.5 of 76.
        assertEquals(76f, page(home, 0).getAreaLengthMM(), 0.5f);
        // with a manual length the text may be fitted to it
        home.getView().findViewById(R.id.button_font).performClick();
        AppHost.passTime(700);
        font = dialog(c.get(), com.epson.ilabel.common.FontSettingDialog.class);
        View autoFit = font.getDialog().findViewById(R.id.onoffbtn_autofit).findViewById(R.id.btn_on);
        // Auto-fit can be switched on once a manual length is set.
        assertTrue(autoFit.isEnabled());
        autoFit.performClick();
        font.getDialog().findViewById(R.id.btn_ok).performClick();
        AppHost.passTime(300);
        assertTrue(text(home).isHorizontalAutoShrink());

        home.getView().findViewById(R.id.button_tape_width).performClick();
        AppHost.passTime(700);
        DialogFragment width = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("dialog");
        ListView widths = width.getDialog().findViewById(R.id.listView);
        // Robolectric runs no layout pass, so the list rows are built by hand before getChildAt
        // can reach row 4.
        shadowOf(widths).populateItems();
        widths.getChildAt(4).findViewById(R.id.rdo).performClick();   // 3/4 inch, 18 mm
        width.getDialog().findViewById(R.id.btn_ok).performClick();
        AppHost.passTime(300);
        // The breadth is rounded, so 18 matches whatever fraction the renderer stores.
        assertEquals(18, Math.round(page(home, 0).getAreaBreadthMM()));

        // the printer reports 24 mm tape
        System.setProperty("lwprint.tapeWidthMM", "24");
        try {
            View refresh = home.getView().findViewById(R.id.button_refresh);
            // The refresh button must be enabled for the click to read the tape width.
            assertTrue(refresh.isEnabled());
            refresh.performClick();
            AppHost.passTime(1000);
            assertEquals(24, Math.round(page(home, 0).getAreaBreadthMM()));
        } finally {
            // Cleared in finally so the property does not reach later tests even when an assertion
            // fails.
            System.clearProperty("lwprint.tapeWidthMM");
        }
    }

    /**
     * Saves the current label to local storage: menu Save, the local choice in the service dialog,
     * then the positive button of the confirmation; each call adds one .le2 file.
     */
    private static void saveLocally(ActivityController<MainActivity> c, HomeFragment home) throws Exception {
        AppHost.menu(home, R.id.menu_save);
        dialog(c.get(), com.epson.ilabel.onlineservice.SelectOnlineServiceDialog.class)
                .getDialog().findViewById(R.id.button_local).performClick();
        AppHost.passTime(700);
        AppHost.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> newestLabel(MainActivity activity) {
        File newest = null;
        for (File file : savedLabels(activity)) {
            if (newest == null || file.getName().compareTo(newest.getName()) > 0) {
                newest = file;
            }
        }
        Map<String, Object> map = (Map<String, Object>) PlistParser.parse(newest.getPath());
        map.remove("Date");
        return map;
    }

    @Test
    public void savedLabelReopensAsTheSameLabel() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        // The ampersand and angle brackets must come back unchanged after saving and reopening.
        HomeFragment home = AppHost.newLabel(c.get(), "Saved & <kept>");
        home.getView().findViewById(R.id.button_align_right).performClick();
        saveLocally(c, home);
        assertEquals(1, savedLabels(c.get()).length);
        Map<String, Object> saved = newestLabel(c.get());

        // Back returns to the dashboard, whose history view lists the saved file.
        c.get().onBackPressed();
        AppHost.passTime(1000);
        c.get().findViewById(R.id.view_history).performClick();
        AppHost.passTime(700);
        ListView files = shown(c.get()).getView().findViewById(R.id.list_file);
        assertEquals(1, files.getCount());
        // Opening the only row loads that label into the editor.
        shadowOf(files).performItemClick(0);
        AppHost.passTime(1500);
        home = (HomeFragment) shown(c.get());
        assertEquals("Saved & <kept>", text(home).getText());

        // saved again, the opened label writes the same plist: strings, numbers, booleans, nested
        AppHost.passTime(1000);
        saveLocally(c, home);
        assertEquals(2, savedLabels(c.get()).length);
        // Map equality compares every key and every nested value, so any field written differently
        // fails here.
        assertEquals(saved, newestLabel(c.get()));
    }

    @Test
    public void savedLabelsAreSharedAndDeletedFromTheList() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        HomeFragment home = AppHost.newLabel(c.get(), "Shared");
        // Sharing the unsaved label hands a chooser intent to the system.
        home.getView().findViewById(R.id.button_share).performClick();
        AppHost.passTime(700);
        assertSharedThroughTheFileProvider(c.get());

        saveLocally(c, home);
        AppHost.passTime(1000);
        saveLocally(c, home);
        AppHost.passTime(1000);
        // Three saves, a second apart, leave three files.
        saveLocally(c, home);
        AppHost.menu(home, R.id.menu_history);
        FileListFragment list = (FileListFragment) shown(c.get());
        ListView files = list.getView().findViewById(R.id.list_file);
        // Rows are built by hand, then time passes so each row can read its file and become
        // visible.
        shadowOf(files).populateItems();
        AppHost.passTime(1000);
        // the rows show their labels once the files are read
        assertEquals(View.VISIBLE, files.getChildAt(0).getVisibility());

        // A long click opens a context menu dialog that contextItem answers by title.
        files.getChildAt(0).performLongClick();
        contextItem("Send by e-mail");
        assertSharedThroughTheFileProvider(c.get());

        files.getChildAt(0).performLongClick();
        contextItem("Delete");
        // Deleting one of the three saved labels leaves two.
        assertEquals(2, savedLabels(c.get()).length);

        ((android.widget.ToggleButton) list.getView().findViewById(R.id.button_right)).setChecked(true);
        // With the right toggle checked, select mode is switched on before delete, and the
        // confirmation removes both remaining files.
        list.getView().findViewById(R.id.button_switch_select).performClick();
        list.getView().findViewById(R.id.button_delete).performClick();
        AppHost.passTime(300);
        AppHost.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, savedLabels(c.get()).length);
        // The list view empties together with the directory.
        assertEquals(0, files.getCount());
    }

    @Test
    public void aHundredSavedLabelsAreTheMost() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        HomeFragment home = AppHost.newLabel(c.get(), "One too many");
        // Fills the store with 100 empty files named by index, e.g. i = 7 gives
        // "20000000000007.le2"; createNewFile returns true only for a new file.
        for (int i = 0; i < 100; i++) {
            assertTrue(new File(c.get().getFilesDir(), String.format("2000%010d.le2", i)).createNewFile());
        }
        AppHost.menu(home, R.id.menu_save);
        dialog(c.get(), com.epson.ilabel.onlineservice.SelectOnlineServiceDialog.class)
                .getDialog().findViewById(R.id.button_local).performClick();
        AppHost.passTime(700);
        TextView message = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The save is refused with the File_is_full message, and no 101st file is written.
        assertEquals(c.get().getString(R.string.File_is_full), message.getText().toString());
        assertEquals(100, savedLabels(c.get()).length);
    }

    private static void contextItem(String title) throws Exception {
        // Clicks the first row whose text contains the title, so titles are matched in the test's
        // language.
        ListView items = ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).clickFirstItemContainingText(title);
        AppHost.passTime(700);
    }

    private static void assertSharedThroughTheFileProvider(MainActivity activity) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call checks the
        // newest share only once.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream goes through the app's file-share authority and points at a .le2 file.
        assertEquals("com.epson.ilabel.file_share", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(".le2"));
    }

    @Test
    public void leftLabelComesBackOnTheNextStart() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        AppHost.newLabel(c.get(), "Kept");
        c.get().onBackPressed();
        AppHost.passTime(1500);
        assertTrue(shown(c.get()) instanceof DashboardFragment);
        // The first activity is destroyed entirely, so the label can only come back from what the
        // app stored.
        c.pause().stop().destroy();

        // A fresh activity goes through the splash to the dashboard like a cold start.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.passSplash(next.get());
        next.get().findViewById(R.id.view_new_label).performClick();
        AppHost.passTime(1500);
        // the kept label is not empty, so a new one asks first; Cancel keeps it
        AppHost.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        HomeFragment home = (HomeFragment) shown(next.get());
        // The editor reopens with the label left before the restart.
        assertEquals("Kept", text(home).getText());
    }

    @Test
    public void mixLengthMakesOnePagePerLabel() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        c.get().findViewById(R.id.view_mix_length).performClick();
        AppHost.passTime(700);
        DialogFragment number = (DialogFragment) c.get().getSupportFragmentManager()
                .findFragmentByTag(com.epson.ilabel.common.NumberOfLabelDialog.class.getName());
        NumberPicker picker = number.getDialog().findViewById(R.id.picker_label_count);
        picker.setValue(3);
        // NumberPicker.setValue does not call the value-change listener, so the test calls it with
        // old value 2 and new value 3.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 2, 3);
        number.getDialog().findViewById(R.id.button_done).performClick();
        AppHost.passTime(1500);
        ((TextInputFragment) shown(c.get())).getView().findViewById(R.id.button_left).performClick();
        AppHost.passTime(500);
        HomeFragment home = (HomeFragment) shown(c.get());
        assertEquals(3, pages(home).getChildCount());
        TextView pageNumber = home.getView().findViewById(R.id.text_page_number);
        // The page label reads current/total, starting at page 1 of 3.
        assertEquals("1/3", pageNumber.getText().toString());
        home.getView().findViewById(R.id.button_page_down).performClick();
        AppHost.passTime(700);
        // Page down moves one page forward and page up one page back.
        assertEquals("2/3", pageNumber.getText().toString());
        home.getView().findViewById(R.id.button_page_up).performClick();
        AppHost.passTime(700);
        assertEquals("1/3", pageNumber.getText().toString());
    }

    @Test
    public void popupMenuOpensWhatEachItemNames() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        HomeFragment home = AppHost.newLabel(c.get(), "Menu");
        AppHost.menu(home, R.id.menu_layout);
        assertTrue(shown(c.get()) instanceof LayoutFragment);
        c.get().onBackPressed();
        AppHost.passTime(500);
        AppHost.menu(home, R.id.menu_timestamp);
        assertTrue(shown(c.get()) instanceof TimestampFragment);
        c.get().onBackPressed();
        AppHost.passTime(500);
        AppHost.menu(home, R.id.menu_new);
        // A new label asks to confirm first; the positive button opens an empty text input.
        AppHost.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(c.get()) instanceof TextInputFragment);
    }

    /** Taps the renderer twice on the editor's preview, as a finger does. */
    private static void doubleTap(TapePreviewRecyclerView view, com.epson.ilabel.draw.renderer.Renderer target) {
        TapeRenderer tape = view.getTapeRenderer();
        // The target's rectangle is in the tape's own units, before scaling to the view.
        RectF rect = tape.getDescendantRect(target);
        // The view height covers the tape breadth, so this maps tape units to pixels, e.g. a 200
        // px view over a breadth of 100 gives 2.
        float scale = view.getHeight() / tape.getAreaBreadth();
        // The start margin is added and the scroll offset subtracted, so x lands on the target's
        // centre as the view shows it.
        float x = view.getResources().getDimension(R.dimen.preview_margin_start)
                + rect.centerX() * scale - view.computeHorizontalScrollOffset();
        float y = rect.centerY() * scale;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Two taps 150 ms apart, each lifted 50 ms after it lands: down at t, up at t+50, down
            // at t+150, up at t+200.
            long down = t + (i / 2) * 150;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + (i % 2) * 50, actions[i], x, y, 0));
        }
    }

    @Test
    public void deletingTheCodeRemovesItFromTheLabel() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        HomeFragment home = AppHost.newLabel(c.get(), "Code");
        home.getView().findViewById(R.id.button_barcode).performClick();
        AppHost.passTime(700);
        ListView types = shown(c.get()).getView().findViewById(R.id.listView);
        // The type is matched by its string resource, so the test follows the app's own label.
        shadowOf(types).clickFirstItemContainingText(c.get().getString(R.string.BarcodeType_QRCode));
        AppHost.passTime(700);
        Fragment qr = shown(c.get());
        ((EditText) qr.getView().findViewById(R.id.editText_qr_code)).setText("QR-1");
        qr.getView().findViewById(R.id.button_right).performClick();
        AppHost.passTime(1000);
        home = (HomeFragment) shown(c.get());
        SingleLayoutRenderer label = layout(page(home, 0));
        assertEquals("QR-1", label.getQRCodeRenderer().getText());
        ((androidx.viewpager.widget.ViewPager) home.getView().findViewById(R.id.pager_contents)).setCurrentItem(2);
        AppHost.passTime(500);
        home.getView().findViewById(R.id.button_barcode_right).performClick();
        // The alignment is read from the same layout renderer that was fetched before the click.
        assertEquals(SingleLayoutRenderer.BarcodeAlign.End, label.getBarcodeAlign());

        doubleTap((TapePreviewRecyclerView) pages(home).getChildAt(0), label.getBarcodeRenderer());
        AppHost.passTime(300);
        DialogFragment action = dialog(c.get(), com.epson.ilabel.common.EditActionDialogFragment.class);
        // The double tap opens the edit action dialog, whose delete button removes the code.
        action.getDialog().findViewById(R.id.button_delete).performClick();
        AppHost.passTime(300);
        assertTrue(TextUtils.isEmpty(layout(page(home, 0)).getQRCodeRenderer().getText()));
        // The text of the label stays as it was when the code is deleted.
        assertEquals("Code", text(home).getText());
    }
}
