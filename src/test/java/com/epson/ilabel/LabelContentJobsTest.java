/*
 * Robolectric tests that put each kind of label content through the app's screens and then check
 * the renderer of the editor's current page or the dots it makes. A shadow of the media store lets
 * the gallery pick decode a real image file, while helpers read the preview controller by
 * reflection, count pure black pixels, wait for worker threads by passing time, switch the system
 * clock to 24-hour time and draw a stroke with synthetic touch events. Content screens return to
 * the editor through their right button, and the tests compare the values they chose with those in
 * the page's layout renderer, bitmap renderer, outer border renderer or handwriting renderer.
 */
package com.epson.ilabel;

import static com.epson.ilabel.AppHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import com.epson.ilabel.adapter.SymbolFragmentPagerAdapter;
import com.epson.ilabel.draw.datasource.SimpleBitmapProvider;
import com.epson.ilabel.draw.path.PathInfo;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.draw.renderer.content.BitmapRenderer;
import com.epson.ilabel.draw.renderer.content.OuterBorderRenderer;
import com.epson.ilabel.handwrite.HandWriteAnimationDialog;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Label content through the app as MainActivity starts it: the date and time stamp, a
 * symbol, an outer frame, a photo from the gallery and handwriting each reach the label.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LabelContentJobsTest.GalleryMedia.class)
public class LabelContentJobsTest {

    /**
     * The host's media store reads the picked image as Android does; Robolectric's own answers a
     * blank 100 x 100 bitmap for any Uri.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class GalleryMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            try (InputStream in = cr.openInputStream(url)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }


    /** The dashboard's new label with the text "AB": the editor. */
    private static HomeFragment openEditor(ActivityController<MainActivity> c) throws Exception {
        return AppHost.newLabel(c.get(), "AB");
    }

    /** The page of the label that the editor shows. */
    private static TapeRenderer label(HomeFragment home) throws Exception {
        // Reads the private preview controller by reflection; renaming that field makes every test
        // that calls this throw NoSuchFieldException.
        Field field = HomeFragment.class.getDeclaredField("mPreviewController");
        field.setAccessible(true);
        TapePreviewController preview = (TapePreviewController) field.get(home);
        // Returns the renderer at the controller's current index, so a paged label gives the page
        // on screen.
        return preview.getRendererList().get(preview.getCurrentIndex());
    }

    private static SingleLayoutRenderer layout(HomeFragment home) throws Exception {
        // Casts the frame's content renderer, so labels whose content is not a single layout throw
        // ClassCastException.
        return (SingleLayoutRenderer) label(home).getFrameRenderer().getContentRenderer();
    }

    /**
     * Counts pixels equal to opaque Color.BLACK in columns left to right-1 across all rows;
     * near-black or transparent pixels do not count, e.g. a fully black 20 × 20 region gives 400.
     */
    private static int blackDots(Bitmap bitmap, int left, int right) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = left; x < right; x++) {
                count += bitmap.getPixel(x, y) == Color.BLACK ? 1 : 0;
            }
        }
        return count;
    }

    /** Lets time pass until the condition holds, at most 20 s (worker threads need real time). */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 100 ms gives the 20 s; on timeout it returns quietly and the caller's next
        // assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            AppHost.passTime(100);
        }
    }

    private static void use24HourClock() {
        // Writes the system 12/24 setting so formatted times read "15:25" rather than a 12-hour
        // form.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.TIME_12_24, "24");
    }

    /**
     * One stroke: down at the start, moves to the midpoint and the end 20 ms apart, then up at the
     * end, all sharing one down time.
     */
    private static void stroke(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void dateAndTimeStampIsPrintedAndBecomesANewLabel() throws Exception {
        // Set before the activity starts so the stamp screen formats its time in 24-hour form.
        use24HourClock();
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        c.get().findViewById(R.id.view_date_and_time).performClick();
        AppHost.passTime(300);
        TimestampFragment stamp = (TimestampFragment) shown(c.get());

        stamp.getView().findViewById(R.id.text_edit_value).performClick();
        AppHost.passTime(300);
        View edit = shown(c.get()).getView();
        edit.findViewById(R.id.text_date).performClick();
        AppHost.passTime(300);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months start at 0, so JULY is used rather than 7.
        date.updateDate(2019, Calendar.JULY, 15);
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.passTime(300);
        edit.findViewById(R.id.text_time).performClick();
        AppHost.passTime(300);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(15, 25);
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.passTime(300);
        // Date and time are each shown with one space on either side.
        assertEquals(" Monday, July 15, 2019 ", ((TextView) edit.findViewById(R.id.text_date)).getText().toString());
        assertEquals(" 15:25 ", ((TextView) edit.findViewById(R.id.text_time)).getText().toString());
        c.get().onBackPressed();
        AppHost.passTime(300);
        String text = " Monday, July 15, 2019 15:25 ";
        // Joined, the date and time share one space between them.
        assertEquals(text, ((TextView) stamp.getView().findViewById(R.id.text_preview)).getText().toString());

        stamp.getView().findViewById(R.id.button_print).performClick();
        File folder = new File(c.get().getCacheDir(), "lwprint");
        // Printing writes its page image into cache/lwprint on a worker thread, so the test waits
        // until the folder has a file.
        waitFor(() -> folder.list() != null && folder.list().length > 0);
        AppHost.passTime(500);
        File[] printed = folder.listFiles();
        assertEquals(1, printed.length);
        Bitmap page = BitmapFactory.decodeFile(printed[0].getPath());
        // The printed page must carry ink, not a blank image.
        assertTrue(blackDots(page, 0, page.getWidth()) > 0);

        // The right button makes a new label from the stamp text.
        stamp.getView().findViewById(R.id.button_right).performClick();
        AppHost.passTime(800);
        HomeFragment home = (HomeFragment) shown(c.get());
        assertEquals(text, layout(home).getTextRenderer().getText());
    }

    @Test
    public void editorMenuPutsTheStampIntoTheText() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        HomeFragment home = openEditor(c);
        AppHost.menu(home, R.id.menu_timestamp);
        View stamp = shown(c.get()).getView();
        ((RadioButton) stamp.findViewById(R.id.radio_date).findViewById(R.id.button_off)).setChecked(true);
        ((RadioButton) stamp.findViewById(R.id.radio_day_of_week).findViewById(R.id.button_off)).setChecked(true);
        String text = ((TextView) stamp.findViewById(R.id.text_preview)).getText().toString();
        assertTrue(text, text.matches(" \\d.*\\d.* "));

        stamp.findViewById(R.id.button_right).performClick();
        AppHost.passTime(600);
        assertTrue(shown(c.get()) instanceof HomeFragment);
        // The stamp is appended after the label's existing text "AB".
        assertEquals("AB" + text, layout(home).getTextRenderer().getText());
    }

    @Test
    public void stampTextFollowsTheCountrysFormat() {
        use24HourClock();
        Context context = RuntimeEnvironment.getApplication();
        Calendar calendar = Calendar.getInstance();
        calendar.set(2019, Calendar.JULY, 15, 15, 25);
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            // The flags are date, day of week and time, in that order: day of week alone gives "
            // Monday ", and all three off give an empty string.
            assertEquals(" Monday ", TimestampFragment.getTimestampText(context, calendar, false, true, false));
            assertEquals(" July 15, 2019 15:25 ", TimestampFragment.getTimestampText(context, calendar, true, false, true));
            assertEquals("", TimestampFragment.getTimestampText(context, calendar, false, false, false));
            Locale.setDefault(Locale.FRANCE);
            // Each locale orders and words the date its own way; Locale.setDefault changes the
            // whole JVM, so it is restored in finally.
            assertEquals(" lundi 15 juillet 2019 15:25 ", TimestampFragment.getTimestampText(context, calendar, true, true, true));
            Locale.setDefault(new Locale("es", "ES"));
            assertEquals(" lunes 15 de julio de 2019 15:25 ", TimestampFragment.getTimestampText(context, calendar, true, true, true));
            Locale.setDefault(Locale.GERMANY);
            assertEquals(" Montag, 15. Juli 2019 15:25 ", TimestampFragment.getTimestampText(context, calendar, true, true, true));
            Locale.setDefault(new Locale("pt", "BR"));
            assertEquals(" segunda-feira, 15 de julho de 2019 ", TimestampFragment.getTimestampText(context, calendar, true, true, false));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void symbolChosenByCategoryIsPutOnTheLabel() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        HomeFragment home = openEditor(c);
        c.get().findViewById(R.id.button_category).performClick();
        AppHost.passTime(500);
        View symbols = shown(c.get()).getView();
        symbols.findViewById(R.id.btn_category).performClick();
        AppHost.passTime(400);
        ListView categories = symbols.findViewById(R.id.listView_categoly_list);
        // The category list is checked at twelve entries before picking one by position.
        assertEquals(12, categories.getCount());
        categories.performItemClick(null, 10, 10);   // Unit
        symbols.findViewById(R.id.button_subview_done).performClick();
        AppHost.passTime(400);
        androidx.viewpager.widget.ViewPager pager = symbols.findViewById(R.id.symbol_pager);
        // Choosing a category moves the symbol pager to the page of the same index.
        assertEquals(10, pager.getCurrentItem());
        View page = ((SymbolFragmentPagerAdapter) pager.getAdapter()).getViewList().get(10);
        GridView grid = page.findViewById(R.id.gridView_symbol);
        // Item 1 of the Unit page puts the asset "PresetImage/Unit_1.bmp" on the label.
        grid.performItemClick(null, 1, 1);
        AppHost.passTime(600);

        assertTrue(shown(c.get()) instanceof HomeFragment);
        BitmapRenderer image = layout(home).getBitmapRenderer();
        assertEquals("PresetImage/Unit_1.bmp", image.getAssetImagePath());
        Bitmap dots = image.getBinarizedBitmap();
        // The symbol's binarized bitmap must contain black dots.
        assertTrue(blackDots(dots, 0, dots.getWidth()) > 0);
    }

    @Test
    public void outerFrameIsPutOnTheLabelAndChosenAgainNextTime() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        HomeFragment home = openEditor(c);
        c.get().findViewById(R.id.button_frame).performClick();
        AppHost.passTime(500);
        View frames = shown(c.get()).getView();
        ListView list = frames.findViewById(R.id.listView_frame);
        assertEquals(4, list.getCount());   // none and the three of Frame.plist
        // Row 2 is chosen and confirmed; the border then carries identifier "002" and loads its
        // left bitmap.
        list.performItemClick(null, 2, 2);
        frames.findViewById(R.id.button_right).performClick();
        AppHost.passTime(600);

        OuterBorderRenderer border = layout(home).getOuterBorderRenderer();
        assertEquals("002", border.getIdentifier());
        assertEquals("Frame/Round_L.png", border.getLeftBitmapPath());
        assertNotNull(border.getLeftBitmap());

        c.get().findViewById(R.id.button_frame).performClick();
        AppHost.passTime(500);
        list = shown(c.get()).getView().findViewById(R.id.listView_frame);
        // Opening the frame list again checks row 2, the frame chosen last time.
        assertEquals(2, list.getCheckedItemPosition());
    }

    @Test
    public void galleryPhotoIsMadeBlackAndWhiteOnTheLabel() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        HomeFragment home = openEditor(c);
        // dark gray on the left, light gray on the right
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xffc0c0c0);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                photo.setPixel(x, y, 0xff404040);
            }
        }
        // The image is stored as PNG so the shadowed media store can decode it back.
        File file = new File(c.get().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        c.get().findViewById(R.id.button_select_photo).performClick();
        AppHost.passTime(600);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_gallary).performClick();
        AppHost.passTime(700);
        ShadowActivity activity = shadowOf(c.get());
        ShadowActivity.IntentForResult pick = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Answers the pick with the file's Uri as a result of RESULT_OK, as the gallery would.
        activity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppHost.passTime(600);

        View screen = shown(c.get()).getView();
        ImageView preview = screen.findViewById(R.id.imageView_Photo);
        // The photo is loaded off the main thread, so the test waits for the preview to get a
        // drawable.
        waitFor(() -> preview.getDrawable() != null);
        screen.findViewById(R.id.button_Screen).performClick();
        Bitmap screened = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        int half = screened.getWidth() / 2;
        // Screen mode puts dots into the light half too.
        assertTrue(blackDots(screened, half, screened.getWidth()) > 0);   // dots in the light half too
        screen.findViewById(R.id.button_Threshold).performClick();
        ViewGroup seekBars = screen.findViewById(R.id.layout_seekBar);
        ((SeekBar) seekBars.getChildAt(seekBars.getChildCount() - 1)).setProgress(100);
        assertEquals("100", ((TextView) screen.findViewById(R.id.textView_Threshold_Value)).getText().toString());
        screen.findViewById(R.id.button_right).performClick();
        AppHost.passTime(600);

        assertTrue(shown(c.get()) instanceof HomeFragment);
        BitmapRenderer image = layout(home).getBitmapRenderer();
        assertEquals(BitmapRenderer.BinarizeType.Threshold, image.getBinarizeType());
        assertEquals(100, image.getThresholdValue());
        Bitmap dots = image.getBinarizedBitmap();
        half = dots.getWidth() / 2;
        // With threshold 100 every pixel of the dark half is black, so the count equals half ×
        // height.
        assertEquals(half * dots.getHeight(), blackDots(dots, 0, half));
        // The light half gets no dots at all under the threshold.
        assertEquals(0, blackDots(dots, dots.getWidth() - half, dots.getWidth()));
    }

    @Test
    public void binarizeTypeDecidesTheLabelsDots() {
        // light gray: white by threshold 128, some dots by error diffusion and screen, as it is
        // without a type (a symbol)
        Bitmap gray = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        gray.eraseColor(0xffa0a0a0);
        BitmapRenderer renderer = new BitmapRenderer();
        renderer.setProvider(new SimpleBitmapProvider(gray));
        // 180 dots per inch over a 1 × 1 inch area gives the renderer a non-empty target.
        renderer.setResolution(180);
        renderer.setAreaLengthInch(1f);
        renderer.setAreaBreadthInch(1f);
        renderer.setThresholdValue(128);
        BitmapRenderer.BinarizeType[] types = {BitmapRenderer.BinarizeType.Threshold,
                BitmapRenderer.BinarizeType.ErrorDiffusion, BitmapRenderer.BinarizeType.Screen, null};
        int[] dots = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            renderer.setBinarizeType(types[i]);
            Bitmap bitmap = renderer.getBinarizedBitmap();
            dots[i] = blackDots(bitmap, 0, bitmap.getWidth());
            // Every type, null included, must give a bitmap of non-zero width.
            assertNotEquals(0, bitmap.getWidth());
        }
        assertEquals(0, dots[0]);
        assertTrue(dots[1] > 0);
        assertTrue(dots[2] > 0);
        // Error diffusion and screen must place different numbers of dots on the same gray.
        assertNotEquals(dots[1], dots[2]);
    }

    @Test
    public void handwritingWithPencilAndEraserIsPutOnTheLabel() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        HomeFragment home = openEditor(c);
        c.get().findViewById(R.id.button_hand_write).performClick();
        AppHost.passTime(800);
        // the help shows by itself the first time
        HandWriteAnimationDialog help = (HandWriteAnimationDialog)
                c.get().getSupportFragmentManager().findFragmentByTag("dialog");
        ImageView picture = help.getDialog().findViewById(R.id.imageView);
        // The help dialog shows an animation picture before it is closed.
        assertNotNull(picture.getDrawable());
        help.getDialog().findViewById(R.id.btn_done).performClick();
        AppHost.passTime(200);

        View screen = shown(c.get()).getView();
        View paper = screen.findViewById(R.id.view_handwriting);
        View undo = screen.findViewById(R.id.button_undo);
        View redo = screen.findViewById(R.id.button_redo);
        ((RadioButton) screen.findViewById(R.id.button_pencil_thickness3)).setChecked(true);
        stroke(paper, 40, 60, 140, 80);
        assertTrue(undo.isEnabled());
        undo.performClick();
        assertTrue(redo.isEnabled());
        redo.performClick();
        // After undo and redo the stroke is back: redo is disabled and undo is enabled.
        assertTrue(!redo.isEnabled() && undo.isEnabled());
        ((RadioButton) screen.findViewById(R.id.button_eraser)).setChecked(true);
        ((RadioButton) screen.findViewById(R.id.button_eraser_thickness2)).setChecked(true);
        // The eraser stroke becomes a second path, drawn in transparent color.
        stroke(paper, 60, 60, 120, 80);
        screen.findViewById(R.id.button_right).performClick();
        AppHost.passTime(600);

        assertTrue(shown(c.get()) instanceof HomeFragment);
        List<PathInfo> paths = label(home).getFrameRenderer().getHandWritingRenderer().getPathList();
        // Two paths: the pencil stroke and the eraser stroke; the undo and redo did not add one.
        assertEquals(2, paths.size());
        assertEquals(Color.BLACK, paths.get(0).getLineColor());
        // Pencil thickness 3 is stored as width 2 and eraser thickness 2 as width 4.
        assertEquals(2f, paths.get(0).getLineWidth(), 0f);
        assertEquals(Color.TRANSPARENT, paths.get(1).getLineColor());
        assertEquals(4f, paths.get(1).getLineWidth(), 0f);
    }

    @Test
    public void clearingTheDrawingAsksFirstAndHelpOpensAgain() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        openEditor(c);
        c.get().findViewById(R.id.button_hand_write).performClick();
        AppHost.passTime(800);
        ((HandWriteAnimationDialog) c.get().getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog().findViewById(R.id.btn_done).performClick();
        AppHost.passTime(200);
        View screen = shown(c.get()).getView();
        View undo = screen.findViewById(R.id.button_undo);
        View clear = screen.findViewById(R.id.All_clear);
        stroke(screen.findViewById(R.id.view_handwriting), 40, 60, 140, 80);
        clear.performClick();
        AppHost.passTime(200);
        // The negative button keeps the drawing, so undo stays enabled.
        AppHost.clickDialogButton(Dialog.BUTTON_NEGATIVE);
        assertTrue(undo.isEnabled());
        clear.performClick();
        AppHost.passTime(200);
        AppHost.clickDialogButton(Dialog.BUTTON_POSITIVE);
        // After confirming, there is nothing to undo or clear.
        assertTrue(!undo.isEnabled() && !clear.isEnabled());

        // With the help closed, no fragment holds the "dialog" tag until the help button shows it
        // again.
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag("dialog"));
        screen.findViewById(R.id.button_help).performClick();
        AppHost.passTime(200);
        assertNotNull(c.get().getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
