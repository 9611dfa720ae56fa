/*
 * Checks that the app's Catalog templates are refreshed from a locally started HTTPS template
 * server, both when the app starts and when the user moves to a category. Each test writes
 * category and template listings into a temporary data folder with serve, starts the app through
 * AppHost, and waits for the shared "Catalog" download task. It then asks MainActivity for keyword
 * matches and category file counts. startServer and stopServer must run as a pair around each
 * test: the first replaces the JVM-wide default HTTPS socket factory with one that trusts the
 * server's key store, and the second stops the server and puts the saved factory back.
 */
package com.epson.ilabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.ListView;
import android.widget.RadioGroup;
import com.epson.ilabel.common.FileBitmapInfo;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import templateserver.TemplateServer;

/**
 * The catalog comes up to date from the template web server (the stand-in in stubs/, started
 * here on the port that the pom's ilabel.template.server names) at start and when a category is
 * swiped to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateUpdateTest {
    /**
     * JUnit deletes this folder after each test, so catalog files written by one test never reach
     * the next.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Root folder the server serves from; serve writes Catalog/English beneath it, and the
     * server's key store is read from it.
     */
    private File mData;
    private TemplateServer mServer;
    /**
     * Kept so stopServer can restore the process-wide default; otherwise later tests in the same
     * JVM would keep using this test's trust setup.
     */
    private SSLSocketFactory mDefaultSocketFactory;

    @Before
    public void startServer() throws Exception {
        mData = temporaryFolder.newFolder("templates");
        mServer = new TemplateServer(mData, 18080);
        mServer.start();
        // The app fetches the .LTD files over HTTPS; this JVM trusts the server's own certificate.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // try-with-resources closes the stream even when load throws on a bad file or a wrong
        // password.
        try (InputStream in = new FileInputStream(new File(mData, TemplateServer.KEY_STORE))) {
            keyStore.load(in, TemplateServer.PASSWORD.toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // Only trust is configured: null key managers mean the client presents no certificate, and
        // null randomness means the default source is used.
        context.init(null, trust.getTrustManagers(), null);
        mDefaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Every HttpsURLConnection opened after this, including the app's own downloads, uses this
        // factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @After
    public void stopServer() {
        mServer.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(mDefaultSocketFactory);
    }

    /** Puts a template into the server's catalog data: category C01 Office or C02 Kitchen. */
    private void serve(String categoryId, int order, String name, boolean publish, String changed, String ltd) throws Exception {
        // Each call rewrites categories.tsv with both categories, so a category stays listed even
        // when its contents.tsv has not been written yet.
        File english = new File(mData, "Catalog/English");
        new File(english, categoryId).mkdirs();
        Files.write(new File(english, "categories.tsv").toPath(),
                "C01\tOffice\ttrue\nC02\tKitchen\ttrue\n".getBytes(StandardCharsets.UTF_8));
        File contents = new File(english, categoryId + "/contents.tsv");
        String line = order + "\t" + name + "\t" + publish + "\t" + changed + "\n";
        // contents.tsv is appended to: its current text (empty when the file is absent) plus one
        // tab-separated line of order, name, publish flag and change stamp, e.g. serve("C01", 2,
        // "Website", false, LATER, ...) adds a line starting "2\tWebsite\tfalse\t".
        Files.write(contents.toPath(), ((contents.exists() ? new String(Files.readAllBytes(contents.toPath()), StandardCharsets.UTF_8) : "") + line)
                .getBytes(StandardCharsets.UTF_8));
        // The .LTD file is named after the template, so serving the same name again replaces its
        // content.
        Files.write(new File(english, categoryId + "/" + name + ".LTD").toPath(), ltd.getBytes(StandardCharsets.UTF_8));
    }

    private static String bundled(String file) throws Exception {
        // The relative path is resolved against the JVM's working directory, so the tests expect
        // to run from the module folder.
        return new String(Files.readAllBytes(new File("src/main/assets/Catalog/English/Files/" + file).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Templates served with BUNDLED carry the same stamp as the shipped ones; LATER marks the ones
     * the tests expect the app to take up.
     */
    private static final String BUNDLED = "2025/01/15 09:00:00", LATER = "2025/06/01 09:00:00";

    /** Office as bundled, or with Asset changed (keyword "inventory" for "asset") and Website withdrawn. */
    private void serveOffice(boolean changed) throws Exception {
        String asset = bundled("Asset_18_C01_1.LTD");
        // With changed set, Asset gets the LATER stamp and its keyword is swapped. Website is
        // served unpublished, and Cable is left as shipped, so Office ends with 2 published
        // templates instead of 3.
        serve("C01", 1, "Asset", true, changed ? LATER : BUNDLED, changed ? asset.replace("<string>asset</string>", "<string>inventory</string>") : asset);
        serve("C01", 2, "Website", !changed, changed ? LATER : BUNDLED, bundled("Website_12_C01_2.LTD"));
        serve("C01", 3, "Cable", true, BUNDLED, bundled("Cable_12_C01_3.LTD"));
    }

    /** Kitchen as bundled with a new template "Spice" (keyword "spice"). */
    private void serveKitchenWithSpice() throws Exception {
        serve("C02", 1, "Jar", true, BUNDLED, bundled("Jar_18_C02_1.LTD"));
        serve("C02", 2, "Box", true, BUNDLED, bundled("Box_12_C02_2.LTD"));
        // Spice is the Jar template under a new name with its keyword replaced, so Kitchen grows
        // from 2 templates to 3.
        serve("C02", 3, "Spice", true, LATER, bundled("Jar_18_C02_1.LTD").replace("<string>jar</string>", "<string>spice</string>"));
    }

    private static ActivityController<MainActivity> startAndUpdate() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToDashboard();
        // Polls in 50 ms steps at most 600 times, 30 s of simulated time. If the task never
        // completes the loop still ends, and the assertions fail instead of the test hanging.
        for (int i = 0; i < 600 && !MainActivity.sharedFormDataDownloadTask("Catalog").isComplete(); i++) {
            AppHost.passTime(50);
        }
        // Extra time after completion lets the downloaded results settle before the test queries
        // them.
        AppHost.passTime(300);
        return c;
    }

    private static String found(MainActivity activity, String keyword) {
        List<FileBitmapInfo> hits = activity.getPartialMatchKeyword("Catalog", keyword);
        // A null list counts as no hit. Otherwise the result is the count and the first file name,
        // e.g. "1 Spice", so one comparison checks both.
        return hits == null ? null : hits.size() + " " + hits.get(0).fileName;
    }

    @Test
    public void addedChangedAndWithdrawnTemplatesReachTheCatalogAtStart() throws Exception {
        serveOffice(true);
        serveKitchenWithSpice();

        MainActivity activity = startAndUpdate().get();

        assertEquals("1 Spice", found(activity, "spice"));
        assertEquals("1 Asset", found(activity, "inventory"));
        // The old keyword no longer matches, so Asset's content was replaced and not just added
        // to.
        assertNull(found(activity, "asset"));
        // Website was served unpublished, so it is removed from the catalog.
        assertNull(found(activity, "web"));
        assertEquals(2, activity.getNumberOfCategories("Catalog"));
        // Office: 3 shipped templates minus the withdrawn Website gives 2; Kitchen: Jar and Box
        // plus Spice gives 3.
        assertEquals(2, activity.getFormCategory("Catalog", 0).getFileCount());
        assertEquals(3, activity.getFormCategory("Catalog", 1).getFileCount());
    }

    @Test
    public void aCategoryWithNoTemplatesYetLeavesTheNextOneUpdated() throws Exception {
        serveKitchenWithSpice();    // Office is listed with no templates

        MainActivity activity = startAndUpdate().get();

        assertEquals("1 Spice", found(activity, "spice"));
    }

    @Test
    public void anErrorLeavesTheBundledTemplatesAndASwipeLaterUpdatesTheCategory() throws Exception {
        // The server has no catalog yet and answers every request with an error
        MainActivity activity = startAndUpdate().get();
        assertEquals("1 Website", found(activity, "web"));
        assertNull(found(activity, "spice"));
        assertEquals(3, activity.getFormCategory("Catalog", 0).getFileCount());

        // Office is served unchanged this time, so Website must still be found after the update.
        serveOffice(false);
        serveKitchenWithSpice();
        activity.findViewById(R.id.view_catalog).performClick();
        AppHost.passTime(500);
        FormListFragment catalog = (FormListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.view_root_container);
        RadioGroup positionBar = catalog.getView().findViewById(R.id.radio_position_bar);
        // Child 1 of the position bar is the second category, Kitchen; tapping it triggers that
        // category's update.
        positionBar.getChildAt(1).performClick();
        // Waits in 100 ms steps, at most 100 of them, until Spice appears.
        for (int i = 0; i < 100 && found(activity, "spice") == null; i++) {
            AppHost.passTime(100);
        }

        assertEquals("1 Spice", found(activity, "spice"));
        assertEquals(3, activity.getFormCategory("Catalog", 1).getFileCount());
        assertNotNull(found(activity, "web"));
        // The Kitchen list shows 3 rows, so the update reached the visible list and not only the
        // catalog data.
        ListView kitchen = (ListView) catalog.mViewList.get(1).findViewById(R.id.listView_catalog);
        assertEquals(3, kitchen.getAdapter().getCount());
    }
}
