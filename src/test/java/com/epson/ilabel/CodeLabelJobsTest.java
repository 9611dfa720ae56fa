/*
 * Drives the app under Robolectric with native graphics from the dashboard and the label editor
 * into the QR code, DataMatrix and linear barcode editors. It checks previews, error dialogs and
 * input limits, and opens the barcode editor from links sent as new intents. A print is seen as a
 * new image file in the cache's lwprint folder. ZXing readers decode that file, so the tests
 * compare the encoded text rather than pixels. Each test starts with AppHost.startToDashboard, and
 * every tap or typed text is followed by AppHost.passTime so that the main looper and the clock
 * move on before the next check.
 */
package com.epson.ilabel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.epson.ilabel.common.PrintFragment;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.oned.CodaBarReader;
import com.google.zxing.qrcode.QRCodeReader;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Code labels from the dashboard and the editor: QR code, DataMatrix, linear barcodes
 * and links from other apps. A printed page is read back as the code it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CodeLabelJobsTest {

    /**
     * The fragment in the root container is the screen shown now; it changes with each navigation,
     * so the helpers look it up again each time.
     */
    private static Fragment shown(ActivityController<MainActivity> c) {
        return c.get().getSupportFragmentManager().findFragmentById(R.id.view_root_container);
    }

    /**
     * Searches only the shown screen's view tree, so ids of screens beneath it are not found; the
     * unchecked cast to T fails at the caller if the view has another type.
     */
    private static <T extends View> T view(ActivityController<MainActivity> c, int id) {
        return shown(c).getView().findViewById(id);
    }

    /** Taps a dashboard or editor button, then a row of the code type list it shows. */
    private static Fragment openType(ActivityController<MainActivity> c, View button, int row) throws Exception {
        // The button brings up the type list; the 300 ms let the fragment transaction run before
        // the list is looked up in the new screen.
        button.performClick();
        AppHost.passTime(300);
        ((ListView) view(c, R.id.listView)).performItemClick(null, row, row);
        AppHost.passTime(300);
        // Returns whatever screen follows the row, so callers assert its class themselves.
        return shown(c);
    }

    private static void type(EditText edit, String text) throws Exception {
        // setText fires the field's text watchers at once; the 200 ms that follow let any preview
        // work posted to the looper run.
        edit.setText(text);
        AppHost.passTime(200);
    }

    private static Bitmap preview(ImageView view) {
        // Null when the view has no drawable or a drawable that is not a bitmap; the QR test
        // relies on this to see that erasing clears the preview.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** The message of the dialog on top, which is then closed with its button. */
    private static String dialogMessage() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The text is read before the button is tapped, because the tap closes the dialog; it is
        // null when no dialog was shown or the last one is already gone.
        String message = dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
        AppHost.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        return message;
    }

    /** Taps the print button and returns the page that the printer gets. */
    private static BufferedImage print(ActivityController<MainActivity> c) throws Exception {
        // The printer's output is observed as files in the cache's lwprint folder; the count taken
        // before the tap lets a new file be told apart from earlier prints.
        File folder = new File(c.get().getCacheDir(), "lwprint");
        int before = folder.exists() ? folder.list().length : 0;
        view(c, R.id.button_print).performClick();
        // Waits up to 100 rounds of 100 ms (10 s of passed time) until the folder exists, holds
        // one more file than before, and the PrintFragment has left the fragment manager.
        for (int i = 0; i < 100 && (!folder.exists() || folder.list().length == before
                || c.get().getSupportFragmentManager().findFragmentByTag(PrintFragment.class.getName()) != null); i++) {
            AppHost.passTime(100);
        }
        String[] pages = folder.list();
        // The names are sorted so that the file read is the last one in name order.
        Arrays.sort(pages);
        // Exactly one page must have been added by this tap.
        assertEquals(before + 1, pages.length);
        return ImageIO.read(new File(folder, pages[pages.length - 1]));
    }

    private static Result read(BufferedImage page, Reader reader, Map<DecodeHintType, ?> hints) throws Exception {
        // The page is handed to ZXing as ARGB ints through hybrid binarization; hints may be null,
        // and a page with no readable code makes decode throw, which fails the test.
        int[] pixels = page.getRGB(0, 0, page.getWidth(), page.getHeight(), null, 0, page.getWidth());
        return reader.decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(page.getWidth(), page.getHeight(), pixels))), hints);
    }

    /** A row of pixels, -1 the last. */
    private static int[] row(Bitmap bitmap, int y) {
        // A negative y counts from the bottom: for a bitmap 40 pixels high, y = -1 reads row 39.
        int[] pixels = new int[bitmap.getWidth()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, y < 0 ? bitmap.getHeight() + y : y, bitmap.getWidth(), 1);
        return pixels;
    }

    private static int firstDarkColumn(BufferedImage page) {
        // Scans column by column from the left and returns the first x where any pixel's low byte,
        // the blue channel, is below 128; for example, text whose first stroke lies at x = 57
        // gives 57, and a blank page gives -1.
        for (int x = 0; x < page.getWidth(); x++) {
            for (int y = 0; y < page.getHeight(); y++) {
                if ((page.getRGB(x, y) & 0xFF) < 128) {
                    return x;
                }
            }
        }
        return -1;
    }

    private static void done(ActivityController<MainActivity> c) throws Exception {
        // The right-hand button is Done in these editors; the 1000 ms let the editor close and the
        // label be rebuilt before the next check.
        view(c, R.id.button_right).performClick();
        AppHost.passTime(1000);
    }

    @Test
    public void aQRCodeIsPreviewedPrintedAndPutOnALabel() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        Fragment qr = openType(c, c.get().findViewById(R.id.view_qr_code), 0);
        assertTrue(qr instanceof QRCodeFragment);
        EditText edit = view(c, R.id.editText_qr_code);
        ImageView image = view(c, R.id.imageView_qr_code);
        type(edit, "https://example.com/a");
        assertNotNull(preview(image));

        // More than a QR code holds: the code's error, and the text that fitted comes back.
        type(edit, "x".repeat(3000));
        // dialogMessage closes the error dialog, so the field can be checked right after.
        assertEquals(c.get().getString(R.string.QR_Error_Msg_), dialogMessage());
        assertEquals("https://example.com/a", edit.getText().toString());

        view(c, R.id.button_erase).performClick();
        AppHost.passTime(200);
        assertEquals("", edit.getText().toString());
        assertNull(preview(image));
        // With the field empty, printing is turned off.
        assertFalse(view(c, R.id.button_print).isEnabled());

        type(edit, "Grüße-42");
        assertEquals("Grüße-42", read(print(c), new QRCodeReader(), null).getText());

        done(c);
        assertTrue(shown(c) instanceof HomeFragment);
        assertEquals("Grüße-42", read(print(c), new QRCodeReader(), null).getText());
    }

    @Test
    public void theEditorsBarcodeButtonPutsTheCodeOnTheCurrentLabel() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        c.get().findViewById(R.id.view_new_label).performClick();
        AppHost.passTime(1500);
        type(view(c, R.id.edit_content), "Box 1");
        done(c);
        Fragment home = shown(c);
        BufferedImage textOnly = print(c);

        openType(c, home.getView().findViewById(R.id.button_barcode), 0);
        type(view(c, R.id.editText_qr_code), "BOX-1");
        done(c);
        // assertSame shows that Done returns to the same editor instance rather than a new one.
        assertSame(home, shown(c));
        BufferedImage label = print(c);
        Result code = read(label, new QRCodeReader(), null);
        assertEquals("BOX-1", code.getText());
        // the code comes before the text, which stays on the label as it was
        int text = firstDarkColumn(textOnly), shift = label.getWidth() - textOnly.getWidth();
        int w = textOnly.getWidth() - text, h = textOnly.getHeight();
        // The third result point, a finder pattern centre of the decoded code, must lie left of
        // where the shifted text starts.
        assertTrue(code.getResultPoints()[2].getX() < shift + text);
        // The whole block from the text's first dark column to the right edge, at full height,
        // must be pixel for pixel the same after the shift.
        assertArrayEquals(textOnly.getRGB(text, 0, w, h, null, 0, w), label.getRGB(shift + text, 0, w, h, null, 0, w));
    }

    @Test
    public void aDataMatrixTakesItsShapeAndPrefixToThePreviewThePrintAndTheLabel() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        // Row 1 of the list opened from the dashboard's QR code button is the DataMatrix editor.
        Fragment dataMatrix = openType(c, c.get().findViewById(R.id.view_qr_code), 1);
        assertTrue(dataMatrix instanceof DataMatrixFragment);
        EditText edit = view(c, R.id.editText_data_matrix);
        ImageView image = view(c, R.id.imageView_data_matrix);
        Spinner shape = view(c, R.id.spinner_shape);

        // 80 letters fit a square but no rectangle: the shape goes back to the one that fitted.
        type(edit, "x".repeat(80));
        // With 80 letters, the square shape that is first selected gives a square preview.
        assertEquals(preview(image).getWidth(), preview(image).getHeight());
        // Choosing the rectangle with 80 letters brings up the DataMatrix error.
        shape.setSelection(1);
        AppHost.passTime(200);
        assertEquals(c.get().getString(R.string.DataMatrix_Error_Msg), dialogMessage());
        // The spinner is put back to the square shape that fitted.
        assertEquals(0, shape.getSelectedItemPosition());

        type(edit, "ABC123");
        shape.setSelection(1);
        ((Spinner) view(c, R.id.spinner_prefix)).setSelection(1);
        AppHost.passTime(200);
        // Six characters fit the rectangle, whose preview is more than twice as wide as it is
        // high.
        assertTrue(preview(image).getWidth() > 2 * preview(image).getHeight());
        // PURE_BARCODE tells ZXing to take the image as holding only the code, with no search for
        // where the code lies.
        Map<DecodeHintType, Object> pure = Map.of(DecodeHintType.PURE_BARCODE, true);
        // the reader gives the leading FNC1 as a GS, and ]d2 says that FNC1 stands first
        Result printed = read(print(c), new DataMatrixReader(), pure);
        assertEquals("\u001DABC123", printed.getText());
        assertEquals("]d2", printed.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER));

        done(c);
        assertTrue(shown(c) instanceof HomeFragment);
        Result onLabel = read(print(c), new DataMatrixReader(), pure);
        assertEquals("\u001DABC123", onLabel.getText());
        assertEquals("]d2", onLabel.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER));
    }

    @Test
    public void aCodabarTakesItsStartStopCheckDigitAndTextSwitchesToThePrintAndTheLabel() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        Fragment barcode = openType(c, c.get().findViewById(R.id.view_barcode), 3);
        assertTrue(barcode instanceof LinearBarcodeFragment);
        ImageView image = view(c, R.id.image_barcode_preview);
        type(view(c, R.id.edit_barcode_text), "1234");
        ((Spinner) view(c, R.id.spinner_start_character)).setSelection(1);
        ((Spinner) view(c, R.id.spinner_stop_character)).setSelection(2);
        AppHost.passTime(200);
        // The check digit is on at first, so this width includes it.
        int withCheckDigit = preview(image).getWidth();
        ((CheckBox) view(c, R.id.checkbox_check_digit)).setChecked(false);
        AppHost.passTime(200);
        // Without the check digit there are fewer bars, so the preview narrows.
        assertTrue(preview(image).getWidth() < withCheckDigit);

        // with the text under the bars the last row is no longer a row of bars
        assertFalse(Arrays.equals(row(preview(image), 0), row(preview(image), -1)));
        ((CheckBox) view(c, R.id.checkbox_displays_text)).setChecked(false);
        AppHost.passTime(200);
        // With the text turned off, the first and last rows are the same row of bars.
        assertTrue(Arrays.equals(row(preview(image), 0), row(preview(image), -1)));

        // The hint makes the reader keep the start and stop characters in the result, so the
        // expected text shows them around the data with no check digit, which was turned off
        // above.
        Map<DecodeHintType, Object> startStop = Map.of(DecodeHintType.RETURN_CODABAR_START_END, true);
        assertEquals("B1234C", read(print(c), new CodaBarReader(), startStop).getText());
        done(c);
        assertTrue(shown(c) instanceof HomeFragment);
        assertEquals("B1234C", read(print(c), new CodaBarReader(), startStop).getText());
    }

    /**
     * Each type's input rules, through its editor: a character the type cannot encode is refused
     * with a message, the field holds no more than the type's length, and Done refuses a wrong
     * length.
     */
    @Test
    public void theLinearBarcodeEditorHoldsTheInputToEachTypesRules() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        // list row, name, accepted text, a refused character, the field's limit, a fixed length
        Object[][] types = {
                {0, "CODE39", "AB-1.2", "a", 128, false},
                {1, "CODE128", "Ab1~", "é", 128, false},
                {2, "ITF", "1234", "A", 128, false},
                {3, "CODABAR", "12-34", "A", 126, false},    // the start and stop take two
                {4, "UPC-A", "0123456789", "x", 11, true},
                {5, "UPC-E", "12345", "x", 6, true},
                {6, "EAN-8", "123456", "x", 7, true},
                {7, "EAN-13", "49012345678", "x", 12, true},
        };
        // Each row of the table is reopened from the dashboard's barcode button and checked in its
        // own editor.
        for (Object[] t : types) {
            String name = (String) t[1], accepted = (String) t[2];
            int limit = (Integer) t[4];
            boolean fixed = (Boolean) t[5];
            openType(c, c.get().findViewById(R.id.view_barcode), (Integer) t[0]);
            assertEquals(name, ((TextView) view(c, R.id.text_title)).getText().toString());
            EditText edit = view(c, R.id.edit_barcode_text);
            type(edit, accepted);
            // append adds the refused character after the accepted text, as typing at the end
            // would.
            edit.append((String) t[3]);
            AppHost.passTime(200);
            // The first name argument is JUnit's failure message, so a failing row names its
            // barcode type.
            assertEquals(name, c.get().getString(R.string.Barcode_Input_Error_Character_Set2, name), dialogMessage());
            // The refused character is removed and the accepted text is left as it was.
            assertEquals(name, accepted, edit.getText().toString());

            // Limit + 1 copies of the first accepted character; for UPC-A, twelve '0's leave
            // eleven in the field.
            type(edit, accepted.substring(0, 1).repeat(limit + 1));
            assertEquals(name, limit, edit.length());

            // Done with a fixed length one short, or with nothing for a ranged one (up to 128)
            type(edit, fixed ? accepted : "");
            done(c);
            // A fixed-length type's message is formatted with its length and name, a ranged one's
            // with its name and 128.
            assertEquals(name, fixed ? c.get().getString(R.string.Barcode_Input_Error_Fixation, limit, name)
                    : c.get().getString(R.string.Barcode_Input_Error_Variable, name, 128), dialogMessage());
            // After the refusal, the editor stays shown.
            assertTrue(name, shown(c) instanceof LinearBarcodeFragment);
            // Two backs, one for the editor and one for the type list, so the next row's openType
            // finds the dashboard's barcode button again.
            c.get().onBackPressed();
            c.get().onBackPressed();
            AppHost.passTime(300);
        }
    }

    @Test
    public void aLinkFromAnotherAppOpensTheEditorOfItsCodeFilledWithItsData() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        // newIntent delivers the view intent to the running activity; the part after "=" in the
        // link is the data, and the part before names the code type.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.epson.ilabel://BAR=B12C")));
        AppHost.passTime(1000);
        assertEquals("CODABAR", ((TextView) view(c, R.id.text_title)).getText().toString());
        assertEquals("12", ((EditText) view(c, R.id.edit_barcode_text)).getText().toString());
        // In BAR=B12C, the first and last letters become the start and stop characters, and only
        // "12" stays in the text field.
        assertEquals("B", ((Spinner) view(c, R.id.spinner_start_character)).getSelectedItem());
        assertEquals("C", ((Spinner) view(c, R.id.spinner_stop_character)).getSelectedItem());

        // a second link while a barcode editor is shown replaces it
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.epson.ilabel://EA3=490123456789")));
        AppHost.passTime(1000);
        assertEquals("EAN-13", ((TextView) view(c, R.id.text_title)).getText().toString());
        assertEquals("490123456789", ((EditText) view(c, R.id.edit_barcode_text)).getText().toString());
        assertNotNull(preview(view(c, R.id.image_barcode_preview)));

        // The %20 escape comes into the field as a space.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.epson.ilabel://QRC=hello%20world")));
        AppHost.passTime(1000);
        assertTrue(shown(c) instanceof QRCodeFragment);
        assertEquals("hello world", ((EditText) view(c, R.id.editText_qr_code)).getText().toString());
        assertNotNull(preview(view(c, R.id.imageView_qr_code)));

        // the data may itself hold '='
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.epson.ilabel://QRC=https://example.org/?q=1")));
        AppHost.passTime(1000);
        // Everything after the first "=" is kept as the data, including the later "=".
        assertEquals("https://example.org/?q=1", ((EditText) view(c, R.id.editText_qr_code)).getText().toString());
    }
}
