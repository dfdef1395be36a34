/*
 * Tests ResourceDownloader against a local HttpServer that serves 100000 seeded random bytes. The
 * downloader's last constructor argument maps each requested URL to a connection on the local
 * port, keeping the path. A request without Range gets headers only (ETag, Accept-Ranges,
 * Content-Length). A ranged request gets 206 with the slice, and its range and If-Range value are
 * recorded. Tests toggle the volatile fields to change those answers, which covers size checks,
 * range support, checksums, resume and the host rules.
 */
package com.belmeren.resources;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/** Downloads from a local plain server, reached through the downloader's Connections parameter. */
public class ResourceDownloaderTest {
  private static final ResourceDownloader.Listener QUIET = new ResourceDownloader.Listener() {
    @Override public void update(long received, long total) { }
    @Override public void status(String text) { }
  };
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final byte[] body = new byte[100000];
  private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
  /**
   * When null, the server omits Accept-Ranges, and the downloader is expected to fail before
   * sending any ranged request.
   */
  private volatile String acceptRanges = "bytes";
  /**
   * Content-Length of the headers-only answer; setting it to body.length + 1 makes it disagree
   * with the size passed to the downloader.
   */
  private volatile long headLength = body.length;
  /** When set, the first answer for the range at 0 stops halfway and closes the connection. */
  private volatile boolean cut;
  private HttpServer server;
  private File folder;
  private String hash;

  @Before
  public void start() throws Exception {
    // Seed 6 gives the same bytes on every run; hash is their SHA-256 in hex, the checksum the
    // downloader must match.
    new Random(6).nextBytes(body);
    hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
    folder = new File(tmp.getRoot(), "state");
    // Port 0 lets the system pick a free port, which download reads back from the server's
    // address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String range = exchange.getRequestHeaders().getFirst("Range");
      exchange.getResponseHeaders().set("ETag", "\"v1\"");
      if (acceptRanges != null) exchange.getResponseHeaders().set("Accept-Ranges", acceptRanges);
      try (OutputStream out = exchange.getResponseBody()) {
        if (range == null) {
          exchange.getResponseHeaders().set("Content-Length", Long.toString(headLength));
          exchange.sendResponseHeaders(200, -1);
          return;
        }
        ranges.add(range + " " + exchange.getRequestHeaders().getFirst("If-Range"));
        // Skips the six-character "bytes=" prefix and reads the inclusive bounds, so bytes=0-16665
        // means 16666 bytes.
        String[] span = range.substring(6).split("-");
        int begin = Integer.parseInt(span[0]), end = Integer.parseInt(span[1]);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + begin + "-" + end + "/" + body.length);
        exchange.sendResponseHeaders(206, end - begin + 1);
        // Only the first request starting at 0 is cut, since cut is cleared as soon as half is
        // true. For 0-16665 it announces 16666 bytes but writes 16666 / 2 = 8333, so the
        // connection closes short.
        boolean half = begin == 0 && cut;
        cut &= !half;
        out.write(body, begin, half ? (end - begin + 1) / 2 : end - begin + 1);
      }
    });
    server.start();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private File download(String expected) throws Exception {
    int port = server.getAddress().getPort();
    return new ResourceDownloader(new URL("https://files.asset-cdn.example/part.zip"), folder, body.length,
        expected, QUIET, url -> (HttpURLConnection) new URL("http://127.0.0.1:" + port + url.getPath())
            .openConnection()).download();
  }

  /**
   * Six equal-ish ranges of 100000 bytes start at 0, 16666, 33333, 50000, 66666 and 83333. The cut
   * first range is resumed from 8333, where it stopped, and every request carries If-Range "v1".
   */
  @Test(timeout = 30000)
  public void downloadsInSixRangesAndResumesACutRangeWhereItStopped() throws Exception {
    cut = true;
    assertArrayEquals(body, Files.readAllBytes(download(hash).toPath()));
    // Sorted because workers finish in any order; string order puts "bytes=8333-" before
    // "bytes=83333-" since '-' sorts before '3'.
    Collections.sort(ranges);
    assertEquals(List.of("bytes=0-16665 \"v1\"", "bytes=16666-33332 \"v1\"", "bytes=33333-49999 \"v1\"",
        "bytes=50000-66665 \"v1\"", "bytes=66666-83332 \"v1\"", "bytes=8333-16665 \"v1\"",
        "bytes=83333-99999 \"v1\""), ranges);
    // The progress file is removed once the archive is verified.
    assertFalse(new File(folder, "download.properties").exists());
    // A verified archive is kept and reused without asking the server again.
    ranges.clear();
    download(hash);
    assertEquals(List.of(), ranges);
  }

  @Test(timeout = 30000)
  public void resumesSavedProgressOnlyForTheSameFile() throws Exception {
    // Seeds the state folder with the first sixth already received and progress saved for six
    // workers. With etag v1, matching the server, only the other five ranges are requested; with
    // v0 the saved progress is dropped and all six are fetched.
    for (String etag : new String[] {"\"v1\"", "\"v0\""}) {
      folder.mkdirs();
      byte[] saved = new byte[body.length];
      System.arraycopy(body, 0, saved, 0, 16666);
      Files.write(new File(folder, "resources.part").toPath(), saved);
      Properties progress = new Properties();
      progress.setProperty("hash", hash);
      progress.setProperty("size", Integer.toString(body.length));
      progress.setProperty("etag", etag);
      progress.setProperty("workers", "6");
      for (int i = 0; i < 6; i++) progress.setProperty("received." + i, i == 0 ? "16666" : "0");
      try (FileOutputStream out = new FileOutputStream(new File(folder, "download.properties"))) {
        progress.store(out, null);
      }
      ranges.clear();
      assertArrayEquals(body, Files.readAllBytes(download(hash).toPath()));
      assertEquals(etag.equals("\"v1\"") ? 5 : 6, ranges.size());
      // Deleting the finished archive makes the next round download again instead of reusing it.
      new File(folder, "resources.zip").delete();
    }
  }

  @Test(timeout = 30000)
  public void refusesUnexpectedOrUnresumableFilesAndBadChecksums() throws Exception {
    // A size mismatch and a missing Accept-Ranges header each fail before any range is requested;
    // a wrong expected hash fails after download and deletes both the partial file and the
    // progress file.
    headLength = body.length + 1;
    expectFailure(hash, "Resource server returned an unexpected file. Please retry.");
    headLength = body.length;
    acceptRanges = null;
    expectFailure(hash, "Resource server does not support resumable downloads.");
    assertEquals(List.of(), ranges);
    acceptRanges = "bytes";
    expectFailure("0".repeat(64), "Download checksum failed. Tap Retry download to get a clean copy.");
    assertFalse(new File(folder, "resources.part").exists());
    assertFalse(new File(folder, "download.properties").exists());
  }

  /**
   * Passes only when download throws an IOException with exactly this message.
   */
  private void expectFailure(String expected, String message) throws Exception {
    try {
      download(expected);
      fail(message);
    } catch (IOException e) {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void acceptsOnlyHttpsOnTheCdnHostsAndExactRanges() throws Exception {
    for (String url : new String[] {"https://resources.example/p.zip", "http://files.asset-cdn.example/p.zip",
        "https://files.asset-cdn.example:8443/p.zip", "https://u@mirror.asset-cdn.example/p.zip"}) {
      try {
        new ResourceDownloader(new URL(url), folder, 1, hash, QUIET);
        fail(url);
      } catch (IllegalArgumentException expected) {
      }
    }
    new ResourceDownloader(new URL("https://mirror.asset-cdn.example/p.zip"), folder, 1, hash, QUIET);
    // validateRange accepts a Content-Range only when start, end and total all match; a different
    // total, a different end, an unknown total "*" or a missing header throws IOException.
    ResourceDownloader.validateRange("bytes 10-19/100", 10, 19, 100);
    for (String range : new String[] {"bytes 10-19/101", "bytes 10-20/100", "bytes 10-19/*", null}) {
      try {
        ResourceDownloader.validateRange(range, 10, 19, 100);
        fail(range);
      } catch (IOException expected) {
      }
    }
  }
}
