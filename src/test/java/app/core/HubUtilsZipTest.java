/*
 * Checks that HubUtils.unzipFile unpacks a directory entry, and a file under it, into a target
 * folder given without a trailing separator, with the file's bytes intact.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HubUtilsZipTest {
    @Test
    public void aFolderEntryIsMadeInsideTheTargetGivenWithoutATrailingSeparator() throws Exception {
        File home = Files.createTempDirectory("unzip").toFile();
        File zip = new File(home, "P2-U01.zip");
        // try-with-resources closes the stream before unzipping, which finishes the archive's
        // central directory.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("fw/"));
            out.putNextEntry(new ZipEntry("fw/P2-U01.BIN"));
            out.write(new byte[] {1, 2, 3});
        }
        // the flash file controllers pass their folder as resolvedPath + "/" + dirName
        File target = new File(home, "portsat");
        target.mkdirs();
        // target.getPath() has no trailing separator, yet the entries must land inside portsat.
        assertTrue(HubUtils.unzipFile(target.getPath(), zip.getPath()));
        assertArrayEquals(new byte[] {1, 2, 3}, HubUtils.readFileBytes(new File(target, "fw/P2-U01.BIN")));
    }
}
