/*
 * Tests ResourceInstaller.extract, which unpacks a zip into a folder only when its entries match a
 * map of expected names and byte sizes. The zip helper also builds the part archives used by
 * ResourcePartsTest.
 */
package com.belmeren.resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static java.util.zip.ZipEntry.DEFLATED;
import static java.util.zip.ZipEntry.STORED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class ResourceInstallerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** A zip of name/text pairs, written with the given method. */
  static File zip(File file, int method, String... entries) throws IOException {
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
      // Entries alternate name and text, so an odd count would index past the end.
      for (int i = 0; i < entries.length; i += 2) {
        byte[] data = entries[i + 1].getBytes("UTF-8");
        ZipEntry entry = new ZipEntry(entries[i]);
        entry.setMethod(method);
        // ZipOutputStream needs size, compressed size and CRC before putNextEntry for a STORED
        // entry, and throws without them.
        if (method == STORED) {
          CRC32 crc = new CRC32();
          crc.update(data);
          entry.setSize(data.length);
          entry.setCompressedSize(data.length);
          entry.setCrc(crc.getValue());
        }
        out.putNextEntry(entry);
        out.write(data);
      }
    }
    return file;
  }

  private void extract(Map<String, Long> expected, int method, String... entries) throws Exception {
    ResourceInstaller.extract(zip(tmp.newFile(), method, entries), new File(tmp.getRoot(), "out"), expected,
        (written, total) -> { });
  }

  @Test
  public void extractsTheExpectedStoredEntries() throws Exception {
    // Sizes are UTF-8 byte counts: "alpha" is 5 and "beta" is 4.
    extract(Map.of("dragon2017/a", 5L, "dragon2017/b/c", 4L), STORED, "dragon2017/a", "alpha", "dragon2017/b/c", "beta");
    assertEquals("beta", Files.readString(new File(tmp.getRoot(), "out/dragon2017/b/c").toPath()));
  }

  private void reject(String message, Map<String, Long> expected, int method, String... entries) throws Exception {
    try {
      extract(expected, method, entries);
      fail(message);
    } catch (IOException e) {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void rejectsUnexpectedCompressedOversizedEscapingOrMissingEntries() throws Exception {
    Map<String, Long> a = Map.of("dragon2017/a", 5L);
    String mismatch = "Resource package does not match this app.";
    // An extra entry, a DEFLATED entry with the right size, and "alphabet" (8 bytes where 5 are
    // expected) all fail as a mismatch. A ".." path fails even though it is in the map, and a
    // missing expected entry fails as incomplete.
    reject(mismatch, a, STORED, "dragon2017/a", "alpha", "dragon2017/x", "extra");
    reject(mismatch, a, DEFLATED, "dragon2017/a", "alpha");
    reject(mismatch, a, STORED, "dragon2017/a", "alphabet");
    reject("Invalid resource path.", Map.of("dragon2017/../../evil", 5L), STORED, "dragon2017/../../evil", "alpha");
    reject("Incomplete resource package.", Map.of("dragon2017/a", 5L, "dragon2017/b", 4L), STORED,
        "dragon2017/a", "alpha");
    // out/dragon2017/../../evil resolves to evil in the temporary root, so its absence shows that
    // nothing was written outside out.
    assertFalse(new File(tmp.getRoot(), "evil").exists());
  }
}
