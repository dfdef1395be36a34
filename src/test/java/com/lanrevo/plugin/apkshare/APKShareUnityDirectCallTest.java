/*
 * Runs the whole APK sharing path through the static APKShareUnityDirectCall entry points and
 * reads each reported event from a System.out buffer that is installed before every test and
 * restored after it. The main test grants the permissions and points the package's publicSourceDir
 * at a random file. It then prepares the copy, starts the HTTP server and downloads the file over
 * loopback, and checks the order of the events. Finally it checks that Reset closes the port and
 * that StartServer reports failure once the prepared copy is deleted. The second test feeds a
 * failed hotspot state straight into WifiAPHelper and expects WIFI_RESULT false.
 */
package com.lanrevo.plugin.apkshare;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_SETTINGS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.wifi.WifiManager;
import android.os.Environment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class APKShareUnityDirectCallTest {
    /**
     * Collects all output of one test, and checks match against the whole text, so an earlier line
     * can satisfy a later contains check.
     */
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private PrintStream saved;

    @Before
    public void captureUnity() {
        saved = System.out;
        System.setOut(new PrintStream(unity, true));
    }

    @After
    public void restore() {
        System.setOut(saved);
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about five seconds. It returns the full buffer
     * whether or not the text ever appeared, so a failing assertion prints what was actually
     * reported.
     */
    private String await(String text) throws InterruptedException {
        for (int i = 0; i < 250 && !unity.toString().contains(text); i++) {
            // Runs work queued on the main looper; the test thread owns that looper and nothing
            // else drains it, so callbacks posted there would otherwise never print.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return unity.toString();
    }

    @Test(timeout = 30000)
    public void sharesTheApkOverHttpUntilReset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, WRITE_SETTINGS);
        byte[] apk = new byte[100000];
        // Seed 1 gives the same 100000 bytes on every run.
        new Random(1).nextBytes(apk);
        File source = new File(app.getCacheDir(), "base.apk");
        Files.write(source.toPath(), apk);
        // Makes the package's installed APK path name this file, so PrepareAPKFile has a known
        // source to copy.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.publicSourceDir = source.getPath();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        APKShareUnityDirectCall.Init(activity, "Share", false);
        APKShareUnityDirectCall.RequestPermission();
        APKShareUnityDirectCall.PrepareAPKFile();
        // StartServer is called only after the prepare result, so the file it serves exists by
        // then.
        await("FILE_PREPARE_RESULT");
        APKShareUnityDirectCall.StartServer();
        // Captures the port from the reported URL. The host part is any text without a colon,
        // because the reported address depends on the machine.
        Matcher url = Pattern.compile("HTTP_SERVER_RESULT\\|true\\|http://[^:]+:(\\d+)/\\)").matcher(await("HTTP_SERVER_RESULT"));
        assertTrue(unity.toString(), url.find());
        int port = Integer.parseInt(url.group(1));

        // NO_PROXY keeps any configured system proxy out of a loopback request; the path is index
        // 0 followed by the file name.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/0/BELMEREN.apk").openConnection(Proxy.NO_PROXY);
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        assertEquals(200, c.getResponseCode());
        assertEquals(apk.length, c.getContentLength());
        assertEquals("attachment; filename=\"BELMEREN.apk\"", c.getHeaderField("Content-Disposition"));
        // The download must match the source byte for byte, which also checks the copy made by
        // PrepareAPKFile.
        assertArrayEquals(apk, c.getInputStream().readAllBytes());

        // The finished event can be printed after the client has read every byte, so the test
        // waits for it.
        String seen = await("FILE_TRANSFER_FINISHED");
        // Quoted so the path's characters count as literal text inside the regex below.
        String copy = Pattern.quote(Environment.getExternalStorageDirectory() + "/MobileLengends/BELMEREN.apk");
        // [\s\S]* crosses line breaks, so the pattern requires these five events in this order.
        // The finished event has a space before its first bar and ends with a number with two
        // decimals.
        assertTrue(seen, Pattern.compile("PERMISSION_RESULT\\|true\\)[\\s\\S]*FILE_PREPARE_RESULT\\|true\\)[\\s\\S]*"
                + "HTTPCLIENT_CONNECTED\\|127\\.0\\.0\\.1\\)[\\s\\S]*FILE_TRANSFER_STARTED\\|127\\.0\\.0\\.1\\|" + copy + "\\)[\\s\\S]*"
                + "FILE_TRANSFER_FINISHED \\|127\\.0\\.0\\.1\\|" + copy + "\\|\\d+\\.\\d\\d\\)").matcher(seen).find());

        APKShareUnityDirectCall.Reset();
        // A refused connection is the expected outcome; reaching fail means the port still accepts
        // after Reset.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
            fail("still serving after Reset");
        } catch (ConnectException expected) {
        }

        // the prepared file is gone: the server must not come up, not even when its bind result arrives
        new File(Environment.getExternalStorageDirectory(), "MobileLengends/BELMEREN.apk").delete();
        APKShareUnityDirectCall.StartServer();
        // Gives the server thread time to report its bind, so a late success message would be
        // printed before the check and become the last line.
        Thread.sleep(500);
        seen = await("HTTP_SERVER_RESULT|false|file not found");
        // endsWith rather than contains ensures no other result was printed after the failure.
        assertTrue(seen, seen.endsWith("HTTP_SERVER_RESULT|false|file not found)\n"));
    }

    @Test
    public void aHotspotThatFailsToStartIsReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        APKShareUnityDirectCall.Init(activity, "Share", false);
        // The hotspot setup is started first so the state change below has a pending request to
        // answer.
        APKShareUnityDirectCall.SetupWifiAP();
        // the AP state broadcast says the hotspot failed
        WifiAPHelper.GetInstance().OnWifiAPStateChanged(WifiManager.WIFI_AP_STATE_FAILED);
        assertTrue(unity.toString(), unity.toString().endsWith("WIFI_RESULT|false)\n"));
    }
}
