/*
 * Tests ResourceParts. It reads a tab-separated manifest of P lines (hash, byte size, archive
 * name), each followed by the F lines (size, path) of its files, and installs the parts in order
 * through a supplied fetch function. Parsing is checked against an inventory map of every expected
 * file and size. The install tests check that installed parts are skipped and that fetch errors
 * pass through. The pause test checks that an interrupt during extraction waits for the next
 * part's prefetch to end.
 */
package com.belmeren.resources;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ResourcePartsTest {
  /**
   * Lowercase hashes of 64 hex digits, the length of a SHA-256 hex string.
   */
  private static final String H1 = "1".repeat(64), H2 = "2".repeat(64);
  private static final String A = "F\t5\tdragon2017/a\n", B = "F\t4\tdragon2017/b\n";
  private static final Map<String, Long> EXPECTED = Map.of("dragon2017/a", 5L, "dragon2017/b", 4L);
  private static final ResourceParts.Listener QUIET = new ResourceParts.Listener() {
    @Override public void update(long received, long total) { }
    @Override public void status(String text) { }
    @Override public void installing(int part, int parts) { }
  };
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static String part(String hash, long bytes) {
    // The archive name is built from the hash, and parse rejects a name that does not repeat the
    // line's own hash.
    return "P\t" + hash + "\t" + bytes + "\tpart-" + hash + ".zip\n";
  }

  private static List<ResourceParts.Part> parse(String manifest) throws IOException {
    return ResourceParts.parse(new StringReader(manifest), EXPECTED);
  }

  @Test
  public void rejectsManifestsThatDoNotMatchTheInventory() throws Exception {
    // The two parts give 10 + 20 = 30 bytes, and each part keeps only the F lines that follow it,
    // so the second part holds just b.
    List<ResourceParts.Part> parts = parse(part(H1, 10) + A + part(H2, 20) + B);
    assertEquals(30, ResourceParts.bytes(parts));
    assertEquals(Map.of("dragon2017/b", 4L), parts.get(1).files);
    // In order, the bad cases are: an uppercase hash, size 0, size over 512 MiB, an archive named
    // for another hash, an F line before any P, a size that disagrees with the inventory, a
    // duplicate file, an inventory file missing, a trailing part with no files, an extra tab
    // field, a non-numeric size and an empty manifest.
    String[] bad = {
        part("A".repeat(64), 10) + A + B,
        part(H1, 0) + A + B,
        part(H1, 512L * 1024 * 1024 + 1) + A + B,
        "P\t" + H1 + "\t10\tpart-" + H2 + ".zip\n" + A + B,
        A + part(H1, 10) + B,
        part(H1, 10) + "F\t6\tdragon2017/a\n" + B,
        part(H1, 10) + A + A + B,
        part(H1, 10) + A,
        part(H1, 10) + A + B + part(H2, 20),
        part(H1, 10) + A + B.replace("\n", "\t\n"),
        part(H1, 10) + "F\tfive\tdragon2017/a\n" + B,
        "",
    };
    for (String manifest : bad) {
      try {
        parse(manifest);
        fail(manifest);
      } catch (IOException expected) {
      }
    }
  }

  @Test(timeout = 20000)
  public void installsEachPartOnceAndPassesDownloadErrorsOn() throws Exception {
    File root = tmp.newFolder(), state = tmp.newFolder();
    List<ResourceParts.Part> parts = parse(part(H1, 10) + A + part(H2, 20) + B);
    List<String> fetched = new ArrayList<>();
    // The fetch writes a zip holding the part's single file into the folder it is given and
    // returns it, as a real download would.
    ResourceParts.install(parts, root, state, QUIET, (part, folder, listener) -> {
      fetched.add(part.hash);
      folder.mkdirs();
      String name = part.files.keySet().iterator().next();
      return ResourceInstallerTest.zip(new File(folder, "resources.zip"), ZipEntry.STORED,
          name, name.endsWith("a") ? "alpha" : "beta");
    });
    assertEquals(List.of(H1, H2), fetched);
    assertEquals(4, new File(root, "dragon2017/b").length());
    // Installed parts are not fetched again; a part whose file went missing is, and a failed
    // download reaches the caller unchanged.
    IOException offline = new IOException("offline");
    // Deleting b leaves part H1 installed but H2 incomplete, so only H2 is fetched again. The
    // exception thrown by fetch must reach the caller as the same object.
    new File(root, "dragon2017/b").delete();
    try {
      ResourceParts.install(parts, root, state, QUIET, (part, folder, listener) -> {
        fetched.add(part.hash);
        throw offline;
      });
      fail();
    } catch (IOException e) {
      assertSame(offline, e);
    }
    assertEquals(List.of(H1, H2, H2), fetched);
  }

  @Test(timeout = 20000)
  public void pauseWhileExtractingWaitsForThePrefetchAndKeepsThePauseError() throws Exception {
    File root = tmp.newFolder(), state = tmp.newFolder();
    List<ResourceParts.Part> parts = parse(part(H1, 10) + A + part(H2, 20) + B);
    CountDownLatch prefetching = new CountDownLatch(1);
    AtomicBoolean prefetchEnded = new AtomicBoolean();
    // When installing starts, this waits until the second part's prefetch is running, then
    // interrupts the installing thread as a pause does.
    ResourceParts.Listener pause = new ResourceParts.Listener() {
      @Override public void update(long received, long total) { }
      @Override public void status(String text) { }
      @Override public void installing(int part, int parts) {
        try {
          prefetching.await();
        } catch (InterruptedException e) {
        }
        Thread.currentThread().interrupt();
      }
    };
    try {
      ResourceParts.install(parts, root, state, pause, (part, folder, listener) -> {
        folder.mkdirs();
        if (part.hash.equals(H1)) {
          return ResourceInstallerTest.zip(new File(folder, "resources.zip"), ZipEntry.STORED,
              "dragon2017/a", "alpha");
        }
        prefetching.countDown();
        try {
          // Blocks until the prefetch is interrupted, then spins for 300 ms, so prefetchEnded is
          // true only if install waited that long before throwing.
          new CountDownLatch(1).await();
        } catch (InterruptedException stopping) {
        }
        // The download takes a moment to stop writing.
        for (long end = System.nanoTime() + 300_000_000L; System.nanoTime() < end; ) {
        }
        prefetchEnded.set(true);
        throw new InterruptedIOException("Download paused.");
      });
      fail();
    } catch (InterruptedIOException e) {
      // The installer's pause message is expected in place of the prefetch's own "Download
      // paused." error.
      assertEquals("Setup paused. Tap Retry download.", e.getMessage());
    } finally {
      // Clears the interrupt flag so it does not reach later tests on this thread.
      Thread.interrupted();
    }
    assertTrue(prefetchEnded.get());
  }
}
