/*
 * Tests FotaUtil.saveFirmwareToNewFile: copying a four-byte file over a six-byte one must return
 * true and leave exactly the four new bytes, with no old tail left behind. A missing source must
 * return false.
 */
package com.honeywell.rfidservice.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FotaUtilTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void copiesOverAnOldFileAndRefusesAMissingOne() throws Exception {
        File src = dir.newFile("fw.bin");
        Files.write(src.toPath(), new byte[] {1, 2, 3, 4});
        File dst = dir.newFile("temp_ota.bin");
        Files.write(dst.toPath(), new byte[] {9, 9, 9, 9, 9, 9});

        assertTrue(FotaUtil.saveFirmwareToNewFile(src.getPath(), dst.getPath()));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(dst.toPath()));

        // A source path that does not exist yields false rather than an exception.
        assertFalse(FotaUtil.saveFirmwareToNewFile(new File(dir.getRoot(), "none.bin").getPath(), dst.getPath()));
    }
}
