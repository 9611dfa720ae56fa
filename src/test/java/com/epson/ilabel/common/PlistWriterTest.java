package com.epson.ilabel.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7/J8: a label document is written by PlistWriter and read back by PlistParser as FileManager reads it. */
@RunWith(RobolectricTestRunner.class)
public class PlistWriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void nestedDocumentReadsBackEqual() throws Exception {
        Map<String, Object> page = new HashMap<>();
        page.put("LWContent", "A & <B> \"C\" 'D'");
        page.put("LWContentID", 3);
        page.put("LWLengthMM", 25.5f);
        page.put("LWTapeLengthAuto", false);

        Map<String, Object> root = new HashMap<>();
        root.put("LWVersion", "3.0");
        root.put("LWTapeWidth", 12);
        root.put("LWMixLength", true);
        // Written in UTC at whole seconds; hour 0 checks the writer and parser agree on the hour.
        root.put("LWDate", new Date(1714954028000L));
        root.put("LWPages", new ArrayList<>(Arrays.asList(page, "text", -7)));
        root.put("LWEmptyPages", new ArrayList<>());
        root.put("LWFrameImageData", new byte[] {0, 1, 2, (byte) 0xff});

        File file = new File(folder.getRoot(), "Label.le2");
        assertTrue(PlistWriter.writeObject(root, file.getPath()));

        Object parsed = PlistParser.parse(new FileInputStream(file), true);
        assertTrue(parsed instanceof Map);
        @SuppressWarnings("unchecked")
        Map<String, Object> read = (Map<String, Object>) parsed;
        assertArrayEquals((byte[]) root.remove("LWFrameImageData"), (byte[]) read.remove("LWFrameImageData"));
        assertEquals(root, read);
    }

    @Test
    public void arrayRootIsRewrittenInPlace() throws Exception {
        File file = new File(folder.getRoot(), "Timestamp.plist");
        Map<String, Object> category = new HashMap<>();
        category.put("ID", "c1");
        category.put("fdate", "2024/05/06");
        List<Object> first = new ArrayList<>(Arrays.asList(category, category));
        assertTrue(PlistWriter.writeObject(first, file.getPath()));
        List<Object> second = new ArrayList<>(Arrays.asList(category));
        assertTrue(PlistWriter.writeObject(second, file.getPath()));

        assertEquals(second, PlistParser.parse(file.getPath()));
    }
}
