/*
 * Exercises the WebAppInterface file calls, whose paths are relative to the app's files folder:
 * making, listing, checking and removing folders, writing and reading text, mapping a path to its
 * file, and unpacking zips. Each test gets its bridge from a newly started MainActivity, because
 * JUnit builds a fresh instance of the class for every test.
 */
package com.quavodex.signage.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileBridgeTest {
    private final WebAppInterface bridge = MainActivityTest.bridge();

    @Test
    public void foldersAndFiles() throws Exception {
        assertTrue(bridge.mkdir("media/clips"));
        assertTrue(bridge.exist("media/clips"));
        bridge.writeFile("media/list.txt", "a");
        // ls answers with a JSON array of names in no set order, hence the sort, and folders carry
        // a trailing slash.
        String[] names = new ObjectMapper().readValue(bridge.ls("media"), String[].class);
        Arrays.sort(names);
        assertEquals(Arrays.asList("clips/", "list.txt"), Arrays.asList(names));
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        // toUrl gives the plain absolute path under the files folder.
        assertEquals(new File(filesDir, "media/list.txt").getPath(), bridge.toUrl("media/list.txt"));
        // rm succeeds on a folder that still holds a file and a subfolder.
        assertTrue(bridge.rm("media"));
        assertFalse(bridge.exist("media"));
    }

    @Test
    public void writeThenReadText() throws Exception {
        bridge.writeFile("notes.txt", "one\ntwo");
        // readFile ends every line with a newline, so two written lines come back with a trailing
        // one, and a missing file gives null.
        assertEquals("one\ntwo\n", bridge.readFile("notes.txt"));
        assertNull(bridge.readFile("missing.txt"));

        File outside = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "notes.txt");
        try {
            // A path climbing out with .. must throw IllegalArgumentException before anything is
            // written beside the files folder.
            bridge.writeFile("../notes.txt", "out");
            fail("a file outside the files folder was written");
        } catch (IllegalArgumentException e) {
            assertFalse(outside.exists());
        }
    }

    /**
     * Writes a zip into the files folder whose entries each hold their own name as content, so
     * extracted files can be checked by reading them back.
     */
    private void zip(String name, String... entries) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes());
                out.closeEntry();
            }
        }
    }

    @Test
    public void extractKeepsNestedFoldersAndRefusesClimbingOut() throws Exception {
        zip("pack.zip", "site/", "site/img/logo.txt");
        bridge.extract("pack.zip", "out");
        assertEquals("site/img/logo.txt\n", bridge.readFile("out/site/img/logo.txt"));

        // Relative to out, ../x would land at files/x, which the final exist check rules out, and
        // the IOException must name the entry.
        zip("evil.zip", "../x");
        try {
            bridge.extract("evil.zip", "out");
            fail("entry outside the target was extracted");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("../x"));
        }
        assertFalse(bridge.exist("x"));
    }
}
