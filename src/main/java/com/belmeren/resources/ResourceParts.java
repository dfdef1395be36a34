/*
 * Reads a tab-separated manifest of split archive parts and checks it against an expected map of
 * file sizes. It then downloads and extracts each part in order into a destination folder. parse
 * builds Part records whose file inventories must together equal the expected map exactly. install
 * skips any part whose state folder holds a matching "installed" marker and whose files exist at
 * the listed sizes. The remaining parts are fetched on one worker thread, and the next missing
 * part is submitted before the current one is extracted, while progress is reported as one running
 * byte total across all parts.
 */
package com.belmeren.resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Parses, downloads and installs split resource parts, fetching the next part while one is extracted. */
public final class ResourceParts {
  /**
   * Builds the download URL from a fixed base plus the part name, and hands the part's byte count,
   * hash and listener to ResourceDownloader.
   */
  public static final Downloads HTTPS = new Downloads() {
    @Override public File fetch(Part part, File folder, ResourceDownloader.Listener listener)
        throws Exception {
      return new ResourceDownloader(new URL("https://files.asset-cdn.example/downloads/resource-parts/"
          + part.name), folder, part.bytes, part.hash, listener).download();
    }
  };

  /**
   * installing receives a 1-based part index and the part count, just before that part is
   * extracted.
   */
  public interface Listener extends ResourceDownloader.Listener {
    void installing(int part, int parts);
  }

  public interface Downloads { File fetch(Part part, File folder, ResourceDownloader.Listener listener) throws Exception; }

  /**
   * files maps each relative path to its size in manifest order and is filled only by parse.
   */
  public static final class Part {
    public final String hash;
    public final long bytes;
    public final String name;
    public final Map<String, Long> files = new LinkedHashMap<>();
    Part(String hash, long bytes, String name) {
      this.hash = hash;
      this.bytes = bytes;
      this.name = name;
    }
  }

  /**
   * Accepts lines "P, hash, bytes, name" and "F, bytes, path", and each F line belongs to the most
   * recent P line; an F before any P is rejected, and the -1 split limit keeps empty trailing
   * fields so a stray tab changes the field count.
   */
  public static List<Part> parse(Reader reader, Map<String, Long> expected) throws IOException {
    BufferedReader source = new BufferedReader(reader);
    List<Part> parts = new ArrayList<>();
    Map<String, Long> seen = new LinkedHashMap<>();
    Part current = null;
    String line;
    while ((line = source.readLine()) != null) {
      String[] field = line.split("\t", -1);
      try {
        if (field.length == 4 && "P".equals(field[0])) {
          long bytes = Long.parseLong(field[2]);
          // The hash must be 64 lowercase hex digits, the size 1 byte to 512 MiB, and the name
          // part-<hash>.zip; the count check runs before adding, so a 129th part fails.
          if (!field[1].matches("[a-f0-9]{64}") || bytes <= 0 || bytes > 512L * 1024 * 1024
              || !field[3].equals("part-" + field[1] + ".zip") || parts.size() >= 128) {
            throw new IOException("Invalid resource part.");
          }
          current = new Part(field[1], bytes, field[3]);
          parts.add(current);
        } else if (field.length == 3 && "F".equals(field[0]) && current != null) {
          long bytes = Long.parseLong(field[1]);
          String path = field[2];
          // A path missing from expected yields null and fails, and seen rejects a path repeated
          // anywhere in the manifest, even under another part.
          if (bytes < 0 || !Long.valueOf(bytes).equals(expected.get(path))
              || seen.put(path, bytes) != null) {
            throw new IOException("Invalid resource part inventory.");
          }
          current.files.put(path, bytes);
        } else {
          throw new IOException("Invalid resource parts manifest.");
        }
      } catch (NumberFormatException error) {
        throw new IOException("Invalid resource part length.", error);
      }
    }
    // Each seen size already matched expected, so this comparison only catches expected files that
    // no part lists.
    if (parts.isEmpty() || !seen.equals(expected)) {
      throw new IOException("Incomplete resource parts manifest.");
    }
    for (Part part : parts) {
      if (part.files.isEmpty()) {
        throw new IOException("Empty resource part.");
      }
    }
    return parts;
  }

  /**
   * For a parsed list the sum is at most 128 × 512 MiB, well within a long.
   */
  public static long bytes(List<Part> parts) {
    long total = 0;
    for (Part part : parts) total += part.bytes;
    return total;
  }

  /**
   * The marker's first line must equal the hash and every listed file must exist at its exact
   * size; any mismatch makes the part be installed again.
   */
  private static boolean installed(Part part, File partition, File destination) throws IOException {
    File marker = new File(partition, "installed");
    if (!marker.isFile()) return false;
    BufferedReader reader = new BufferedReader(new FileReader(marker));
    boolean matches;
    try {
      matches = part.hash.equals(reader.readLine());
    } finally {
      reader.close();
    }
    if (!matches) return false;
    for (Map.Entry<String, Long> entry : part.files.entrySet()) {
      File file = new File(destination, entry.getKey());
      if (!file.isFile() || file.length() != entry.getValue()) return false;
    }
    return true;
  }

  /**
   * The hash is synced under a temporary name and then renamed, so installed never reads a
   * half-written marker.
   */
  private static void mark(Part part, File partition) throws IOException {
    File temporary = new File(partition, "installed.new");
    File installed = new File(partition, "installed");
    FileOutputStream output = new FileOutputStream(temporary);
    try {
      output.write(part.hash.getBytes("UTF-8"));
      output.getFD().sync();
    } finally {
      output.close();
    }
    if (!temporary.renameTo(installed)) {
      throw new IOException("Cannot save completed resource part.");
    }
  }

  public static void install(List<Part> parts, File destination, File state, Listener listener,
      Downloads downloads) throws Exception {
    // transferred counts bytes of finished or skipped parts and is the progress offset for the
    // next download.
    long totalBytes = bytes(parts), transferred = 0;
    ExecutorService worker = Executors.newSingleThreadExecutor();
    Future<File> active = null;
    try {
      for (int index = 0; index < parts.size(); index++) {
        Part part = parts.get(index);
        File partition = new File(state, part.hash);
        if (installed(part, partition, destination)) {
          transferred += part.bytes;
          listener.update(transferred, totalBytes);
          continue;
        }
        // active may already hold this part, prefetched during the previous iteration, so a second
        // download is only submitted when none is pending.
        if (active == null) {
          active = submit(worker, part, partition, transferred, totalBytes, listener, downloads);
        }
        File downloaded;
        try {
          // Exceptions from the worker are rethrown unwrapped, while Errors are wrapped in an
          // IOException.
          downloaded = active.get();
        } catch (ExecutionException error) {
          Throwable cause = error.getCause();
          if (cause instanceof Exception) {
            throw (Exception) cause;
          }
          throw new IOException("Resource download failed.", cause);
        }
        active = null;
        transferred += part.bytes;
        int next = index + 1;
        // Skipped installed parts advance the offset, e.g. with sizes 100, 200 and 300 where the
        // second is installed, the third downloads with offset 300 of 600.
        long preparedBytes = transferred;
        // Start downloading the next missing part while this one is being extracted.
        while (next < parts.size()) {
          Part prepared = parts.get(next);
          File preparedState = new File(state, prepared.hash);
          if (!installed(prepared, preparedState, destination)) {
            active = submit(worker, prepared, preparedState, preparedBytes, totalBytes, listener,
                downloads);
            break;
          }
          preparedBytes += prepared.bytes;
          next++;
        }
        listener.installing(index + 1, parts.size());
        // Extraction progress is ignored because the overall byte total tracks downloads only.
        ResourceInstaller.extract(downloaded, destination, part.files, new ResourceInstaller.Listener() {
          @Override public void update(long bytes, long total) {}
        });
        // The marker is written only after extraction returns, and the archive is removed
        // afterwards.
        mark(part, partition);
        if (!downloaded.delete()) {
          throw new IOException("Cannot release installed resource download.");
        }
      }
    } finally {
      // A prefetch left pending by an exception is cancelled with interruption.
      if (active != null) {
        active.cancel(true);
      }
      worker.shutdownNow();
      // A pause leaves this thread interrupted; the flag is cleared for the wait and set again.
      boolean paused = Thread.interrupted();
      // Waits up to 40 seconds for the worker to stop, and reports an error if it is still
      // running.
      boolean stopped = worker.awaitTermination(40, TimeUnit.SECONDS);
      if (paused) Thread.currentThread().interrupt();
      if (!stopped) {
        throw new IOException("Resource download is still stopping. Reopen the app before retrying.");
      }
    }
  }

  /**
   * The callback shifts part-local byte counts by offset, so the listener sees progress against
   * totalBytes.
   */
  private static Future<File> submit(ExecutorService worker, final Part part, final File partition,
      final long offset, final long totalBytes, final Listener listener, final Downloads downloads) {
    return worker.submit(new Callable<File>() {
      @Override public File call() throws Exception {
        return downloads.fetch(part, partition, new ResourceDownloader.Listener() {
          @Override public void update(long bytes, long expected) {
            listener.update(offset + bytes, totalBytes);
          }
          @Override public void status(String message) { listener.status(message); }
        });
      }
    });
  }
}
