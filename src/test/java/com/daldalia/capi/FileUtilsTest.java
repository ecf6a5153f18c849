/*
 * Checks that FileUtils.unzip, given an archive whose second entry climbs out of the target with
 * ../, throws an IOException naming that entry. The entry written before it is already extracted,
 * and nothing lands beside the target folder.
 */
package com.daldalia.capi;

import com.daldalia.capi.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void unzipRefusesAnEntryOutsideItsTargetFolder() throws Exception {
        File zip = temp.newFile("library.zip");
        // Entry order matters: the safe entry comes first, so the test also shows that extraction
        // stops at the bad one without removing what it already wrote.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("lib/inside.pm"));
            out.write("1;".getBytes());
            out.putNextEntry(new ZipEntry("../outside.pm"));
            out.write("1;".getBytes());
        }
        File target = temp.newFolder("target");
        try {
            FileUtils.unzip(zip, target);
            // Reached only if unzip returns normally.
            fail();
        } catch (IOException e) {
            assertEquals("Zip entry is outside of the target folder: ../outside.pm", e.getMessage());
        }
        assertTrue(new File(target, "lib/inside.pm").exists());
        // The temporary root is the parent of target, which is where ../outside.pm would resolve.
        assertFalse(new File(temp.getRoot(), "outside.pm").exists());
    }
}
