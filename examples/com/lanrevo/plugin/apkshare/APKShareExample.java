// Example for the APK share plug-in: plays Unity's part through APKShareUnityDirectCall under
// Robolectric, and the system's part where Robolectric has none (permissions granted, the app's
// APK file, the answer of the local-only hotspot, the MIME type of .apk). Phones on the hotspot
// are played by HTTP clients on 127.0.0.1. Start: mvn -o -q test -Dtest=APKShareExample
package com.lanrevo.plugin.apkshare;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = APKShareExample.HotspotWifiManager.class)
public class APKShareExample {

    /**
     * The system's part of startLocalOnlyHotspot, which Robolectric lacks: the hotspot comes up
     * and the callback gets its reservation on the main thread.
     */
    @Implements(WifiManager.class)
    public static class HotspotWifiManager extends ShadowWifiManager {
        /**
         * The real manager behind this shadow is needed because LocalOnlyHotspotReservation is an
         * inner class, and only an outer WifiManager instance can construct it.
         */
        @RealObject
        WifiManager realManager;

        /**
         * The handler argument is ignored. The callback is always posted to the main looper, so
         * onStarted fires only when the test idles that looper, as awaitCount does on each round.
         */
        @Implementation
        protected void startLocalOnlyHotspot(final WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
            // This configuration is what the reservation hands back to the plug-in as the
            // hotspot's network name and WPA2 passphrase.
            SoftApConfiguration config = new SoftApConfiguration.Builder()
                    .setSsid("AndroidShare_4821")
                    .setPassphrase("k7wq2m9x", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                    .build();
            // realManager.new ties the reservation to the real manager, as the framework's own
            // inner-class construction requires.
            final WifiManager.LocalOnlyHotspotReservation reservation = realManager.new LocalOnlyHotspotReservation(config);
            // Posting the callback instead of calling it directly keeps the reply asynchronous.
            // SetupWifiAP therefore returns before WIFI_RESULT exists, and only the idling inside
            // await delivers it.
            new Handler(Looper.getMainLooper()).post(() -> callback.onStarted(reservation));
        }
    }

    /** What Unity received, line by line, as the Unity stand-in prints it. */
    private final List<String> unity = new ArrayList<>();
    /**
     * The recording stream wraps this saved stream, so printed text still reaches the console, and
     * restoreOut puts it back.
     */
    private PrintStream originalOut;

    @Before
    public void recordUnity() {
        originalOut = System.out;
        // Autoflush is on. Only println(String) is overridden, so text printed through print or
        // through println of other types reaches the console but is not recorded.
        System.setOut(new PrintStream(originalOut, true) {
            @Override
            public void println(String line) {
                // The list is read under the same lock in await and awaitCount. Lines printed from
                // any other thread are therefore added and scanned whole.
                synchronized (unity) {
                    unity.add(line);
                }
                super.println(line);
            }
        });
    }

    @After
    public void restoreOut() {
        // Without restoring, later tests in the same JVM would keep writing into this test's list.
        System.setOut(originalOut);
    }

    /**
     * The 60 s limit bounds the whole run. Each await can spin for up to 500 rounds of 20 ms plus
     * looper work.
     */
    @Test(timeout = 60000)
    public void shareTheApk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plain activity stands in for Unity's activity as UnityPlayer's current one.
        UnityPlayer.currentActivity = activity;

        // The system's part: the user grants the permissions, the app's APK exists where the
        // package manager says, and .apk has its MIME type.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_SETTINGS);
        // The fixed seed 8 gives the same 300 KiB of content on every run, so the byte-for-byte
        // comparison below is repeatable.
        byte[] apkBytes = new byte[300 * 1024];
        new Random(8).nextBytes(apkBytes);
        File apk = new File(app.getCacheDir(), "base.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(apkBytes);
        }
        // This edits the package record the shadow package manager answers from, so lookups of the
        // app's source dir return the written file's path.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.publicSourceDir = apk.getPath();
        Shadows.shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk", "application/vnd.android.package-archive");

        System.out.println("-- Unity: Init, RequestPermission");
        APKShareUnityDirectCall.Init(activity, "APKShareManager", true);
        APKShareUnityDirectCall.RequestPermission();
        await("PERMISSION_RESULT");

        System.out.println("-- Unity (mistake): StartServer before PrepareAPKFile");
        // This is the deliberate wrong order. await matches only a reply containing "false", so if
        // the server started anyway, the wait would run out and print its note.
        APKShareUnityDirectCall.StartServer();
        await("HTTP_SERVER_RESULT|false");

        System.out.println("-- Unity: PrepareAPKFile");
        APKShareUnityDirectCall.PrepareAPKFile();
        await("FILE_PREPARE_RESULT");

        System.out.println("-- Unity: SetupWifiAP");
        // The call reaches HotspotWifiManager.startLocalOnlyHotspot. Its posted onStarted runs
        // while await idles the main looper.
        APKShareUnityDirectCall.SetupWifiAP();
        await("WIFI_RESULT");

        System.out.println("-- Unity: StartServer");
        APKShareUnityDirectCall.StartServer();
        String result = await("HTTP_SERVER_RESULT|true");
        Matcher url = Pattern.compile("http://[^:/]+:(\\d+)/").matcher(result);
        assertTrue(result, url.find());
        String base = "http://127.0.0.1:" + url.group(1);

        System.out.println("-- phone 1: GET " + base + "/");
        // The first href on the root page is the download link that both phones then follow.
        String page = new String(get(base + "/", null), "UTF-8");
        System.out.println(page.trim());
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, link.find());

        // Each phone's download waits until the count of FILE_TRANSFER_FINISHED lines equals its
        // number. Phone 2 therefore needs a second such line, not the first one again.
        for (int phone = 1; phone <= 2; phone++) {
            System.out.println("-- phone " + phone + ": GET " + base + link.group(1));
            // Passing apk only switches on the printing of Content-Disposition in get. The body
            // itself is compared right after.
            byte[] got = get(base + link.group(1), apk);
            assertArrayEquals(apkBytes, got);
            System.out.println("   " + got.length + " bytes, equal to the APK: " + Arrays.equals(apkBytes, got));
            awaitCount("FILE_TRANSFER_FINISHED", phone);
        }

        System.out.println("-- phone 3: GET " + base + "/nothing");
        get(base + "/nothing", null);

        System.out.println("-- Unity: Reset");
        APKShareUnityDirectCall.Reset();
        // The probe uses a 2 s connect timeout and prints whichever outcome Reset leaves; neither
        // outcome fails the test.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(url.group(1))), 2000);
            System.out.println("   server still answers after Reset");
        } catch (java.io.IOException e) {
            System.out.println("   after Reset the port refuses: " + e.getMessage());
        }
    }

    /** One GET on 127.0.0.1, printing status and headers; returns the body. */
    private byte[] get(String address, File expected) throws Exception {
        // Proxy.NO_PROXY keeps any system proxy settings from taking these loopback requests.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection(Proxy.NO_PROXY);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        int code = connection.getResponseCode();
        System.out.println("   " + code + " " + connection.getResponseMessage()
                + ", Content-Type: " + connection.getContentType()
                + ", Content-Length: " + connection.getHeaderField("Content-Length")
                + (expected != null ? ", Content-Disposition: " + connection.getHeaderField("Content-Disposition") : ""));
        // HttpURLConnection throws from getInputStream for error statuses, so bodies of codes 400
        // and up are read from the error stream instead.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] body = in.readAllBytes();
        in.close();
        connection.disconnect();
        return body;
    }

    /** Runs the main thread's tasks until Unity has received a message containing text. */
    private String await(String text) throws InterruptedException {
        // It first waits for at least one matching line, then returns the earliest one in the
        // list. It returns null only if none arrived in time.
        awaitCount(text, 1);
        synchronized (unity) {
            for (String line : unity) {
                if (line.contains(text)) return line;
            }
        }
        return null;
    }

    private void awaitCount(String text, int count) throws InterruptedException {
        // The loop allows up to 500 rounds of idling, then sleeping 20 ms, which is about 10 s of
        // sleep, matching the note below. Each round recounts the whole list, so lines from
        // earlier steps count too.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            int seen = 0;
            synchronized (unity) {
                for (String line : unity) {
                    if (line.contains(text)) seen++;
                }
            }
            if (seen >= count) return;
            Thread.sleep(20);
        }
        // Running out of time is only printed. The test goes on, and a later assertion or await
        // shows the effect.
        System.out.println("   (no \"" + text + "\" came within 10 s)");
    }
}
