/*
 * Runs the resource download as a foreground service. onStartCommand takes a wake lock and starts
 * a worker thread that runs install(). install() reads the bundled inventory, checks which files
 * are missing, checks free space, then hands a parts plan to ResourceParts.install. Its callbacks
 * feed update() and status(), which refresh the progress notification at most once a second. The
 * public static volatile fields carry phase, percent, byte counts, speed and error to other
 * components without binding. A revision-named marker file, written last, records success.
 */
package com.belmeren.resources;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

public final class AtlasResourceService extends Service {
    private static final long RESOURCE_BYTES = 0L;
    private static final String REVISION = "atlas-4991-20261014-v2";
    /**
     * Written by the worker and main threads and read elsewhere without locks, so each field is
     * volatile; error stays null unless the last run failed.
     */
    public static volatile String phase = "Preparing resources";
    public static volatile int percent;
    public static volatile String error;
    public static volatile long total = RESOURCE_BYTES, downloaded;
    public static volatile boolean running, indeterminate;
    public static volatile double bytesPerSecond;
    private PowerManager.WakeLock wake;
    private Thread worker;
    /**
     * notifyTime throttles notifications; sampleTime and sampleBytes open the current speed
     * window, and a sampleTime of zero means no window yet.
     */
    private long notifyTime, sampleTime, sampleBytes;

    /**
     * Checks only that these three files exist, not their sizes; a missing external files
     * directory counts as not ready.
     */
    static boolean ready(Context c) {
        File d = c.getExternalFilesDir(null);
        return d != null
                && new File(d, ".zoml-" + REVISION).isFile()
                && new File(d, "dragon2017/android/UpdateFile.xml").isFile()
                && new File(d, "dragon2017/assets/android/lua/logic.unity3d").isFile();
    }

    @Override public int onStartCommand(Intent i, int f, int s) {
        // Starts made while a worker is active are ignored; START_NOT_STICKY keeps the system from
        // restarting the service after it is killed.
        if (running) return START_NOT_STICKY;
        running = true;
        percent = 0; error = null; phase = "Preparing resources"; indeterminate = true;
        downloaded = 0; bytesPerSecond = 0; sampleTime = 0; sampleBytes = 0;
        try {
            // Uses the same notification id as notifyProgress and the final notice, so each post
            // replaces the previous one.
            startForeground(4534, notification(false));
            wake = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "belmeren:resource-download");
            // Times out after 7,200,000 ms (two hours) even if install is still running.
            wake.acquire(2 * 60 * 60 * 1000L);
            worker = new Thread(new Runnable(){ @Override public void run(){ install(); }}, "ResourceDownload");
            worker.start();
        } catch (Exception failed) {
            // Clearing running here lets a later start try again.
            error = "Cannot start resource setup. Please retry.";
            running = false;
            if (wake != null && wake.isHeld()) wake.release();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private Notification notification(boolean done) {
        NotificationManager m = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            m.createNotificationChannel(new NotificationChannel(
                    "resources", "Resource setup", NotificationManager.IMPORTANCE_LOW));
        // FLAG_IMMUTABLE is added only from API 23, where the flag exists.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent().setClassName(getPackageName(),
                        "com.privotix.unityplugin.MobaGameMainActivityWithExtractor"),
                PendingIntent.FLAG_UPDATE_CURRENT |
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "resources") : new Notification.Builder(this);
        b.setSmallIcon(android.R.drawable.stat_sys_download)
         .setContentTitle(done ? "BELMEREN resources ready" : "Setting up BELMEREN")
         .setContentText(done ? "Tap to open the game" : phase + " · " + percent + "%")
         .setContentIntent(open).setOnlyAlertOnce(true).setOngoing(!done);
        // The finished notice has no progress bar and can be dismissed, because setOngoing gets
        // false.
        if (!done) b.setProgress(100, percent, indeterminate);
        return b.build();
    }

    private void update(long b, long t) {
        synchronized(this) {
            // Reports below the recorded count are dropped, so the progress bar never moves
            // backward.
            if (b < downloaded) return;
            long now = SystemClock.elapsedRealtime();
            if (sampleTime == 0) { sampleTime = now; sampleBytes = b; }
            else if (now - sampleTime >= 700) {
                // Measures speed over windows of at least 700 ms; for example, 3,500,000 bytes in
                // 700 ms gives 5,000,000 B/s.
                double instant = 1000.0 * (b - sampleBytes) / (now - sampleTime);
                // Smooths the speed; with a previous 4,000,000 B/s, 0.6 × 5,000,000 + 0.4 ×
                // 4,000,000 gives 4,600,000 B/s.
                bytesPerSecond = bytesPerSecond == 0 ? instant : 0.6 * instant + 0.4 * bytesPerSecond;
                sampleTime = now; sampleBytes = b;
            }
            downloaded = b; total = t;
            // Math.max avoids dividing by zero when t is 0; 50 of 200 bytes gives 25, and the cap
            // of 99 leaves 100 for install() after the marker is saved.
            percent = (int)Math.min(99, b * 100 / Math.max(1, t));
            indeterminate = false;
            notifyProgress();
        }
    }

    private synchronized void status(String s) {
        phase = s;
        // Verifying and checking phases have no byte count, so they show an indeterminate bar.
        indeterminate = s.startsWith("Verifying") || s.startsWith("Checking");
        notifyProgress();
    }

    private synchronized void notifyProgress() {
        long now = SystemClock.elapsedRealtime();
        if (now - notifyTime >= 1000) {
            notifyTime = now;
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE))
                    .notify(4534, notification(false));
        }
    }

    /**
     * Each line is "size<TAB>path", kept in file order; a missing or leading tab, a path outside
     * dragon2017/, backslashes, dot or empty segments and duplicate paths all throw, and a bad
     * size throws NumberFormatException.
     */
    private Map<String, Long> inventory() throws Exception {
        Map<String,Long> expected = new LinkedHashMap<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(
                getAssets().open("zoml-atlas-inventory.tsv"), "UTF-8"));
        try {
            for (String line; (line = r.readLine()) != null;) {
                int t = line.indexOf('\t');
                if (t <= 0) throw new IOException("Invalid resource inventory.");
                String p = line.substring(t + 1);
                if (!p.startsWith("dragon2017/") || p.contains("\\")
                        || p.contains("/../") || p.contains("/./") || p.contains("//")
                        || p.endsWith("/..") || p.endsWith("/.")
                        || expected.put(p, Long.parseLong(line.substring(0, t))) != null)
                    throw new IOException("Invalid resource inventory.");
            }
        } finally { r.close(); }
        return expected;
    }

    /**
     * Each listed path must be a regular file of exactly the listed length; an empty map counts as
     * present.
     */
    private boolean filesPresent(File root, Map<String,Long> expected) {
        for (Map.Entry<String,Long> e : expected.entrySet()) {
            File f = new File(root, e.getKey());
            if (!f.isFile() || f.length() != e.getValue()) return false;
        }
        return true;
    }

    private void install() {
        try {
            File root = getExternalFilesDir(null);
            if (root == null) throw new IOException("App storage is unavailable. Please retry.");
            File marker = new File(root, ".zoml-" + REVISION);
            Map<String,Long> expected = inventory();
            // The download is skipped when the marker and key files exist, or when every inventory
            // file already matches.
            if (!ready(this) && !filesPresent(root, expected)) {
                // Removes the old marker first, so ready() cannot report success while files are
                // being replaced.
                if (marker.exists() && !marker.delete())
                    throw new IOException("Cannot reset resource completion marker.");
                File plan = new File(root, ".zoml-download-parts");
                Reader r = new InputStreamReader(
                        getAssets().open("zoml-atlas-parts.tsv"), "UTF-8");
                List<ResourceParts.Part> parts;
                try { parts = ResourceParts.parse(r, expected); }
                finally { r.close(); }
                // Sets total before the first byte arrives, so the UI can show the full size right
                // away.
                total = ResourceParts.bytes(parts);
                StatFs sf = new StatFs(root.getPath());
                // Before API 18 the size comes from block counts, cast to long before multiplying
                // so the product cannot overflow int.
                long free = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? sf.getAvailableBytes()
                        : (long)sf.getAvailableBlocks() * sf.getBlockSize();
                long largest = 0;
                for (ResourceParts.Part p : parts) largest = Math.max(largest, p.bytes);
                // Adds the listed size of each file that is absent or has the wrong length; for
                // example, 1024 MiB missing with a largest part of 300 MiB needs 1024 + 600 + 256
                // = 1880 MiB free.
                long missing = 0;
                for (Map.Entry<String,Long> e : expected.entrySet()) {
                    File f = new File(root, e.getKey());
                    if (!f.isFile() || f.length() != e.getValue()) missing += e.getValue();
                }
                // Room for the missing files, twice the largest part and 256 MiB of headroom.
                if (free < missing + 2 * largest + 256L * 1024 * 1024)
                    throw new IOException("Free more storage, then tap Retry download.");
                // The listener sends progress into the synchronized update() and status() methods,
                // and installing() turns part numbers into a phase text.
                ResourceParts.install(parts, root, plan, new ResourceParts.Listener() {
                    @Override public void update(long b, long t) { AtlasResourceService.this.update(b, t); }
                    @Override public void status(String s) { AtlasResourceService.this.status(s); }
                    @Override public void installing(int p, int c) {
                        AtlasResourceService.this.status("Installing part " + p + " of " + c
                                + " · next part downloading");
                    }
                }, ResourceParts.HTTPS);
            }
            // Checks again after the download; a full inventory match or ready() is enough to go
            // on.
            if (!filesPresent(root, expected) && !ready(this))
                throw new IOException("Resource installation is incomplete. Please retry.");
            // Writes and syncs a .new file, then renames it onto the marker, so the marker only
            // appears once its content is complete.
            File completed = new File(root, ".zoml-" + REVISION + ".new");
            FileOutputStream fos = new FileOutputStream(completed);
            try { fos.write(REVISION.getBytes("UTF-8")); fos.getFD().sync(); }
            finally { fos.close(); }
            if (!completed.renameTo(marker))
                throw new IOException("Cannot save resource completion marker.");
            phase = "Resources ready"; percent = 100; indeterminate = false;
        } catch (Exception ex) {
            // Zip errors get their own message; other exceptions show their message, or a
            // connection hint when they have none.
            error = ex instanceof ZipException
                    ? "Resource archive could not be read. Tap Retry download for a verified copy."
                    : ex.getMessage() == null ? "Setup paused. Check your connection and tap Retry download." : ex.getMessage();
        } finally {
            // Runs after success or failure, clearing running so Retry can start a new run.
            running = false; bytesPerSecond = 0;
            if (wake != null && wake.isHeld()) wake.release();
            stopForeground(true);
            // The ready notice is posted only after success, once stopForeground has removed the
            // ongoing one.
            if (percent == 100 && error == null) {
                ((NotificationManager)getSystemService(NOTIFICATION_SERVICE))
                        .notify(4534, notification(true));
            }
            stopSelf();
        }
    }

    @Override public void onDestroy() {
        if (worker != null && worker.isAlive()) worker.interrupt();
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }

    /**
     * The system calls this when the foreground service's time limit runs out; the message tells
     * the UI to offer a retry.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        error = "Android paused background setup. Reopen BELMEREN and tap Retry download to resume.";
        if (worker != null) worker.interrupt();
        if (wake != null && wake.isHeld()) wake.release();
        stopForeground(true);
        stopSelf();
    }
    /**
     * Binding is not supported; state is shared only through the static fields.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
