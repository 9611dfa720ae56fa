/*
 * Exercises the editor's contacts and CSV sources, as the user reaches them, on an app started
 * through AppHost. HostContacts, registered under the contacts authority before each test, answers
 * the app's queries from an in-memory SQLite database filled through the content resolver. The CSV
 * document picker is answered by returning a content URI whose stream reads a file written to the
 * cache. Results are read back through the editor's private preview controller, one renderer per
 * page, to compare each page's text and code, or from the CSV settings grid and the files that
 * printing leaves. The field c holds the started activity so that the @After step can close it.
 */
package com.epson.ilabel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.epson.ilabel.adapter.CsvListViewAdapter;
import com.epson.ilabel.common.NumberOfLabelDialog;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Address labels and vCard QR codes from the phone's contacts, and one label per CSV row
 * with fields bound to its columns, through the editor as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsCsvJobsTest {

    /**
     * The host's contacts provider, holding what a phone's address book holds: one row per data
     * item (name, postal address, organization, phone, e-mail) of each contact, read with SQL.
     */
    public static class HostContacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes an in-memory database, so each provider instance starts empty.
            db = SQLiteDatabase.create(null);
            // All of a contact's items share one table; the meaning of data1 to data10 depends on
            // each row's mimetype.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT,"
                    + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT,"
                    + " data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT)");
            // The contacts view has one row per contact only while every data row of that contact
            // has the same display_name; differing names for one id would give two rows.
            db.execSQL("CREATE VIEW contacts AS SELECT DISTINCT contact_id AS _id, display_name FROM data");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The first path segment picks the table or view, so Data.CONTENT_URI ("data") reads
            // the table and Contacts.CONTENT_URI ("contacts") reads the view; deeper segments such
            // as an id are ignored, and no grouping is applied.
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert goes into the data table whatever the URI, and the new row id is
            // appended to the given URI.
            return ContentUris.withAppendedId(uri, db.insert("data", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is removed; zero rows are reported.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A header line and three rows of two columns; the tests expect Name and Code as the columns
     * and three pages or grid rows.
     */
    private static final String CSV = "Name,Code\nApple,A1\nBanana,B2\nCherry,C3\n";

    private ActivityController<MainActivity> c;

    @Before
    public void registerHostContacts() {
        // Registered anew for each test, so every test starts with an empty address book.
        Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
    }

    /** The app is closed, as its process ends on a phone, so the contacts it listed are dropped. */
    @After
    public void closeApp() {
        // c is still null when a test fails before starting the app.
        if (c != null) {
            c.pause().stop().destroy();
        }
    }

    private static void addData(long id, String name, String mimeType, String... data) {
        // The given data go into data1, data2 and so on in order; null entries keep their
        // position, so ("x", "1") sets data1 to "x" and data2 to "1".
        ContentValues values = new ContentValues();
        values.put("contact_id", id);
        values.put("display_name", name);
        values.put("mimetype", mimeType);
        for (int i = 0; i < data.length; i++) {
            values.put("data" + (i + 1), data[i]);
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    private static void addContact(long id, String given, String family, String street, String zip,
                                   String company, String phone, String mail) {
        String name = given + " " + family;
        // The name row holds the display name in data1, the given name in data2 and the family
        // name in data3, the columns StructuredName reads.
        addData(id, name, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, given, family);
        // The postal row puts the formatted address in data1, type 1 in data2, the street in
        // data6, the postcode in data9 and the country in data10.
        addData(id, name, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                street + " " + zip, "1", null, null, null, street, null, null, zip, "Japan");
        addData(id, name, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, company, "1");
        // Phone type 2 is the mobile type, which the vCard test expects as TEL;TYPE=CELL; the
        // e-mail's type 1 is home.
        addData(id, name, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone, "2");
        addData(id, name, CommonDataKinds.Email.CONTENT_ITEM_TYPE, mail, "1");
    }

    private static void addTwoContacts() {
        addContact(1, "Taro", "Yamada", "1-2 Chiyoda", "100-0001", "Acme", "03-1111", "taro@example.com");
        addContact(2, "Hanako", "Sato", "3-4 Kita", "530-0001", "Beta", "06-2222", "hanako@example.com");
    }

    private Fragment shown() {
        return c.get().getSupportFragmentManager().findFragmentById(R.id.view_root_container);
    }

    /** Starts the app and a new label in the editor. */
    private HomeFragment startEditor() throws Exception {
        c = AppHost.startToDashboard();
        c.get().findViewById(R.id.view_new_label).performClick();
        AppHost.passTime(500);
        // Done is tapped with no text typed, so the editor opens on an empty label.
        shown().getView().findViewById(R.id.button_right).performClick();
        AppHost.passTime(500);
        return (HomeFragment) shown();
    }

    /** The editor's contacts button, then the source button of the dialog it shows. */
    private void chooseSource(HomeFragment home, int button) throws Exception {
        home.getView().findViewById(R.id.button_contacts).performClick();
        AppHost.passTime(600);
        // The contacts button's dialog offers the sources; the id chooses contacts or CSV.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        AppHost.passTime(600);
    }

    /** Turns the number picker of the shown NumberOfLabelDialog to value and taps Done. */
    private void pick(int value) throws Exception {
        // Finds the NumberOfLabelDialog among the activity's fragments; the listener is called
        // directly because NumberPicker.setValue does not notify it.
        for (Fragment f : c.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof NumberOfLabelDialog) {
                NumberPicker picker = ((NumberOfLabelDialog) f).getDialog().findViewById(R.id.picker_label_count);
                ((NumberPicker.OnValueChangeListener) f).onValueChange(picker, picker.getValue(), value);
                ((NumberOfLabelDialog) f).getDialog().findViewById(R.id.button_done).performClick();
                AppHost.passTime(600);
                return;
            }
        }
        // Reached only when no such dialog is showing.
        throw new AssertionError("no picker shown");
    }

    private static List<TapeRenderer> pages(HomeFragment home) throws Exception {
        // Reflection reads the editor's private preview controller; a renamed field makes this
        // throw NoSuchFieldException.
        Field field = HomeFragment.class.getDeclaredField("mPreviewController");
        field.setAccessible(true);
        return ((TapePreviewController) field.get(home)).getRendererList();
    }

    private static SingleLayoutRenderer layout(TapeRenderer page) {
        // The cast holds only for pages drawn with a single layout; other content renderers throw
        // ClassCastException.
        return (SingleLayoutRenderer) page.getFrameRenderer().getContentRenderer();
    }

    private static List<String> texts(HomeFragment home) throws Exception {
        List<String> texts = new ArrayList<>();
        for (TapeRenderer page : pages(home)) {
            // One entry per page, in the order of the renderer list.
            texts.add(layout(page).getTextRenderer().getText());
        }
        return texts;
    }

    private static List<String> codes(HomeFragment home) throws Exception {
        List<String> codes = new ArrayList<>();
        for (TapeRenderer page : pages(home)) {
            codes.add(layout(page).getBarcodeRenderer().getText());
        }
        return codes;
    }

    private static void search(Fragment contacts, String text) throws Exception {
        EditText field = contacts.getView().findViewById(R.id.edit_search_text);
        field.setText(text);
        // The search runs on the editor action, as the keyboard's search key would start it.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.passTime(300);
    }

    private static int listed(Fragment contacts) {
        // The adapter's count is the number of contacts listed after the last search.
        return ((ListView) contacts.getView().findViewById(R.id.listView_contacts)).getAdapter().getCount();
    }

    @Test
    public void twoContactsGiveTwoAddressPagesWithTheFieldsChosen() throws Exception {
        addTwoContacts();
        HomeFragment home = startEditor();
        chooseSource(home, R.id.button_contacts);
        // the app asks for READ_CONTACTS; the user allows it
        ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
        // READ_CONTACTS is the only permission asked for here.
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
        // The grant is made on the host first, so any check the app makes after the result already
        // sees READ_CONTACTS as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        c.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.passTime(300);
        Fragment contacts = shown();
        assertTrue(contacts instanceof ContactsFragment);
        // Both contacts come from the view, one row each.
        assertEquals(2, listed(contacts));

        // each contact is found once, by one word or by several
        contacts.getView().findViewById(R.id.button_left).performClick();
        search(contacts, "Hanako");
        assertEquals(1, listed(contacts));
        // Reversed word order still finds the same single contact.
        search(contacts, "Sato Hanako");
        assertEquals(1, listed(contacts));
        // Clearing the search brings back the full list.
        contacts.getView().findViewById(R.id.button_clear).performClick();
        AppHost.passTime(300);
        assertEquals(2, listed(contacts));

        // The select button marks the listed contacts, both here.
        contacts.getView().findViewById(R.id.btn_select).performClick();
        contacts.getView().findViewById(R.id.button_right).performClick();
        AppHost.passTime(600);
        Fragment setting = shown();
        assertTrue(setting instanceof ContactsSettingFragment);
        ((RadioGroup) setting.getView().findViewById(R.id.onoffbtn_contacts_address)).check(R.id.button_contacts_address_On);
        ((RadioGroup) setting.getView().findViewById(R.id.onoffbtn_contacts_company)).check(R.id.button_contacts_company_On);
        setting.getView().findViewById(R.id.button_right).performClick();
        AppHost.passTime(600);

        assertEquals(home, shown());
        // One page per contact, each with the address, the name and the company on their own
        // lines.
        assertEquals(List.of("1-2 Chiyoda 100-0001\nTaro Yamada\nAcme", "3-4 Kita 530-0001\nHanako Sato\nBeta"), texts(home));
    }

    @Test
    public void noMoreThanTwentyContactsArePicked() throws Exception {
        // 21 contacts, one more than the app lets the user pick.
        for (int i = 1; i <= 21; i++) {
            addContact(i, "Name" + i, "Family", "Street " + i, "1000" + i, "Co", "03-" + i, i + "@example.com");
        }
        // Granted before the app starts, so no permission request comes between the source button
        // and the list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        HomeFragment home = startEditor();
        chooseSource(home, R.id.button_contacts);
        Fragment contacts = shown();
        ListView list = contacts.getView().findViewById(R.id.listView_contacts);
        // Select marks only 20 of the 21 listed contacts.
        contacts.getView().findViewById(R.id.btn_select).performClick();
        int checked = 0;
        for (int i = 0; i < 21; i++) {
            checked += ((com.epson.ilabel.contacts.ContactsInfo.Contacts) list.getAdapter().getItem(i)).isChecked() ? 1 : 0;
        }
        assertEquals(20, checked);

        // checking one more is refused with a message
        View row = list.getAdapter().getView(20, null, list);
        CheckBox box = row.findViewById(R.id.checkBox_name);
        box.performClick();
        AppHost.passTime(300);
        // The tap is undone: neither the box nor the contact stays checked.
        assertFalse(box.isChecked());
        assertFalse(((com.epson.ilabel.contacts.ContactsInfo.Contacts) list.getAdapter().getItem(20)).isChecked());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aContactGivesTheQrCodeItsVcard() throws Exception {
        addTwoContacts();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        c = AppHost.startToDashboard();
        c.get().findViewById(R.id.view_qr_code).performClick();
        AppHost.passTime(600);
        ((ListView) shown().getView().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        AppHost.passTime(600);
        Fragment qr = shown();
        qr.getView().findViewById(R.id.Contact_Title).performClick();
        AppHost.passTime(600);

        ListView list = shown().getView().findViewById(R.id.listView_contacts);
        // Taps the name in the second row of the contact list.
        list.getChildAt(1).findViewById(R.id.textView_name).performClick();
        AppHost.passTime(600);
        Fragment setting = shown();
        assertTrue(setting instanceof ContactsSettingFragment);
        // the address and the e-mail are chosen too: their groups are turned on
        ViewGroup groups = setting.getView().findViewById(R.id.expandableListView);
        // Only the group rows laid out now are searched; each one is matched by its title against
        // the app's own strings.
        for (int i = 0; i < groups.getChildCount(); i++) {
            TextView group = groups.getChildAt(i).findViewById(R.id.tv_group);
            if (group != null && (group.getText().toString().equals(c.get().getString(R.string.Email))
                    || group.getText().toString().equals(c.get().getString(R.string.Display_Address)))) {
                ((RadioGroup) groups.getChildAt(i).findViewById(R.id.onoffbtn_group)).check(R.id.onoffbtn_group_On);
            }
        }
        AppHost.passTime(300);
        setting.getView().findViewById(R.id.button_right).performClick();
        AppHost.passTime(600);

        assertEquals(qr, shown());
        // The vCard is version 3.0, with the name split family;given and the address's street,
        // postcode and country in their components.
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nN:Sato;Hanako;;;\nFN:Hanako Sato\nTEL;TYPE=CELL:06-2222\nEMAIL;TYPE=HOME:hanako@example.com\n"
                + "ADR;TYPE=HOME:;;3-4 Kita;;;530-0001;Japan\nEND:VCARD\n",
                ((EditText) qr.getView().findViewById(R.id.editText_qr_code)).getText().toString());
    }

    /** Picks "Local" in the CSV source list; the host's document picker returns a file with text. */
    private Fragment openCsv(HomeFragment home, String text) throws Exception {
        chooseSource(home, R.id.button_csv);
        // Row 0 of the source list is "Local", which starts the document picker.
        ListView sources = shown().getView().findViewById(R.id.list_item);
        sources.performItemClick(sources.getChildAt(0), 0, 0);
        AppHost.passTime(300);
        ShadowActivity.IntentForResult picker = shadowOf(c.get()).getNextStartedActivityForResult();
        // The started intent carries the OPEN_DOCUMENT intent in EXTRA_INTENT, the way a chooser
        // wraps it.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT,
                ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File file = new File(c.get().getCacheDir(), "list.csv");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/list.csv");
        // Each open of the URI gets a new stream on the cached file; an IOException is rethrown
        // unchecked because the supplier cannot throw it.
        shadowOf(c.get().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The picker's result is delivered with the URI as its data, so the app reads the file and
        // shows the CSV settings.
        shadowOf(c.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        AppHost.passTime(600);
        return shown();
    }

    private static View find(View view, Class<?> type) {
        // Depth-first and starting with the view itself, it returns the first view of the type in
        // tree order, or null if none.
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void doubleTap(View view) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at the view's centre, each a down followed by an up 30 ms later.
        for (long down : new long[] {t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    @Test
    public void aCsvWithAHeaderAndThreeRowsGivesThreePagesFilledFromTheBoundColumns() throws Exception {
        HomeFragment home = startEditor();
        Fragment setting = openCsv(home, CSV);
        // The right-hand button accepts the CSV settings with nothing bound yet, so each of the
        // three pages starts with empty text.
        setting.getView().findViewById(R.id.button_right).performClick();
        AppHost.passTime(600);
        assertEquals(home, shown());
        assertEquals(List.of("", "", ""), texts(home));

        // the text is bound to the column "Code"
        doubleTap(find(home.getView().findViewById(R.id.layout_preview_container), TapePreviewRecyclerView.class));
        AppHost.passTime(700);
        // Binding opens the number picker; 2 picks Code and, below, 1 picks Name, as the expected
        // page texts show.
        shown().getView().findViewById(R.id.select_csv_column).performClick();
        AppHost.passTime(300);
        pick(2);
        assertEquals(List.of("A1", "B2", "C3"), texts(home));

        // a QR code is bound to the column "Name"
        home.getView().findViewById(R.id.button_barcode).performClick();
        AppHost.passTime(600);
        ((ListView) shown().getView().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        AppHost.passTime(600);
        // The QR editor's CSV row binds the code rather than the typed text.
        shown().getView().findViewById(R.id.layout_qrcode_csv).performClick();
        AppHost.passTime(300);
        pick(1);
        // Picking the column returns straight to the label editor, and the text binding is kept.
        assertEquals(home, shown());
        assertEquals(List.of("Apple", "Banana", "Cherry"), codes(home));
        assertEquals(List.of("A1", "B2", "C3"), texts(home));

        // printing prints every page
        for (int i = 0; i < 100 && MainActivity.sharedLWPrint().getModelName() == null; i++) {
            AppHost.passTime(100);
        }
        home.getView().findViewById(R.id.button_print).performClick();
        AppHost.passTime(500);
        AppHost.clickDialogButton(AlertDialog.BUTTON_POSITIVE);    // all pages
        File[] printed = null;
        // Polls up to 15 s for three files; listFiles gives null while the folder does not yet
        // exist, which the loop allows for.
        for (int i = 0; i < 150 && (printed == null || printed.length < 3); i++) {
            AppHost.passTime(100);
            printed = new File(c.get().getCacheDir(), "lwprint").listFiles();
        }
        assertEquals(3, printed.length);
    }

    private static List<String> grid(Fragment setting) {
        RecyclerView view = setting.getView().findViewById(R.id.rv_csvlist);
        List<String> rows = new ArrayList<>();
        for (String[] row : ((CsvListViewAdapter) view.getAdapter()).getData()) {
            // Cells are joined with "|"; the first cell is the row number, empty on the header
            // line, so "1|Apple|A1" is the first data row.
            rows.add(String.join("|", row));
        }
        return rows;
    }

    private void change(Fragment setting, int view, int value) throws Exception {
        // A tap on the settings row brings up the number picker, which is then set to value.
        setting.getView().findViewById(view).performClick();
        AppHost.passTime(300);
        pick(value);
    }

    @Test
    public void theCsvSettingsChangeWhatIsRead() throws Exception {
        Fragment setting = openCsv(startEditor(), CSV);
        // With the header on, the header line has no number and the data rows are numbered from 1.
        assertEquals(List.of("|Name|Code", "1|Apple|A1", "2|Banana|B2", "3|Cherry|C3"), grid(setting));
        // the drawn table shows the cells' text: bright text pixels on a dark cell
        ViewGroup table = setting.getView().findViewById(R.id.rv_csvlist);
        // The table is drawn at its laid-out size into a bitmap, to check what is drawn as well as
        // the adapter's data.
        Bitmap drawn = Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888);
        table.draw(new Canvas(drawn));
        // Child 1 is the first data row, and its child 1 is the first column after the row number.
        TextView cell = (TextView) ((ViewGroup) table.getChildAt(1)).getChildAt(1);
        assertEquals("Apple", cell.getText().toString());
        Rect inside = new Rect();
        cell.getDrawingRect(inside);
        table.offsetDescendantRectToMyCoords(cell, inside);
        // Offset into table coordinates and inset by 3 pixels, so cell borders are not counted.
        inside.inset(3, 3);
        int bright = 0;
        int dark = 0;
        for (int x = inside.left; x < inside.right; x++) {
            for (int y = inside.top; y < inside.bottom; y++) {
                // Only red is tested; both bright and dark pixels must be found inside the cell.
                int red = Color.red(drawn.getPixel(x, y));
                bright += red > 200 ? 1 : 0;
                dark += red < 100 ? 1 : 0;
            }
        }
        assertTrue(bright + " bright, " + dark + " dark", bright > 0 && dark > 0);

        change(setting, R.id.view_csv_header, 1);                   // no header line
        // Without a header, the former header line becomes row 1.
        assertEquals(List.of("1|Name|Code", "2|Apple|A1", "3|Banana|B2", "4|Cherry|C3"), grid(setting));
        change(setting, R.id.view_csv_header, 0);
        change(setting, R.id.view_csv_startline, 2);                // from the second row on
        assertEquals(List.of("|Name|Code", "1|Banana|B2", "2|Cherry|C3"), grid(setting));
        change(setting, R.id.view_csv_linecount, 1);                // one row
        assertEquals(List.of("|Name|Code", "1|Banana|B2"), grid(setting));
        change(setting, R.id.view_csv_delimitor, 1);                // tab: the commas stay in the cells
        assertEquals(List.of("|Name,Code", "1|Banana,B2"), grid(setting));
    }
}
