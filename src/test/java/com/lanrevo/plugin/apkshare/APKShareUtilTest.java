/*
 * Checks two helpers of APKShareUtil. copyFile builds the target folder tree and writes name plus
 * ".apk" into it; it leaves an identical target untouched, rewrites it after a one-byte change and
 * returns false for a missing source. getMacFromArpCache returns null for null or unlisted
 * addresses, and the test compares its other answers with the host's own /proc/net/arp table.
 */
package com.lanrevo.plugin.apkshare;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APKShareUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copySkipsAnIdenticalFileOnlyAndFailsOnAMissingSource() throws Exception {
        byte[] bytes = new byte[5000];
        new Random(2).nextBytes(bytes);
        File from = tmp.newFile("base.apk");
        Files.write(from.toPath(), bytes);
        // The nested folder does not exist yet, so the first copy must create it.
        String folder = tmp.getRoot() + "/shared/MobileLengends";
        File to = new File(folder, "Game.apk");

        assertTrue(APKShareUtil.copyFile(from.getPath(), folder, "Game"));
        assertArrayEquals(bytes, Files.readAllBytes(to.toPath()));

        // Stamps a distinctive modification time; if the next copy rewrote the identical file, the
        // time would change.
        to.setLastModified(1000000000000L);
        assertTrue(APKShareUtil.copyFile(from.getPath(), folder, "Game"));
        assertEquals(1000000000000L, to.lastModified());

        // A change deep inside the file must still be detected, so the comparison cannot rely on
        // size alone, because the size stays the same.
        bytes[4000]++;
        Files.write(from.toPath(), bytes);
        assertTrue(APKShareUtil.copyFile(from.getPath(), folder, "Game"));
        assertArrayEquals(bytes, Files.readAllBytes(to.toPath()));

        assertFalse(APKShareUtil.copyFile(tmp.getRoot() + "/missing.apk", folder, "Game"));
    }

    @Test
    public void arpLookupGivesTheMacOfAListedAddressOnly() throws Exception {
        assertNull(APKShareUtil.getMacFromArpCache(null));
        assertNull(APKShareUtil.getMacFromArpCache("127.0.0.1"));
        // Reads the real ARP table of the machine running the test and skips its header row; the
        // test needs that file to exist.
        List<String> rows = Files.readAllLines(Paths.get("/proc/net/arp"));
        for (String row : rows.subList(1, rows.size())) {
            String[] columns = row.trim().split("\\s+");
            // Column 0 is the IP address and column 3 the hardware address. Rows whose column 3 is
            // not a lowercase colon-separated MAC must give null.
            String expected = columns[3].matches("([0-9a-f]{2}:){5}[0-9a-f]{2}") ? columns[3] : null;
            assertEquals(row, expected, APKShareUtil.getMacFromArpCache(columns[0]));
        }
    }
}
