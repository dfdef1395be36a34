package com.belmeren.resources;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.belmeren.game.R;
import com.privotix.unityplugin.MobaGameMainActivityWithExtractor;
import com.sun.net.httpserver.HttpsServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import cdn.AssetCdn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's launch under Robolectric, with the resource CDN stand-in (stubs/cdn) started here on
 * 127.0.0.1:443. The example does the system's part: it starts the service the activity asks for,
 * gives the external files folder free space and runs the main looper, printing the setup screen.
 * Run it (as root, for port 443) with
 *   mvn -o -q test -Dtest=ResourceSetupExample -Dexample.jvm.args="-Djdk.net.hosts.file=stubs/cdn/hosts
 *     -Djavax.net.ssl.trustStore=stubs/cdn/cdn-trust.p12 -Djavax.net.ssl.trustStorePassword=changeit"
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceSetupExample {
    /** Bytes per second for each response, so the download in ranges lasts a few seconds. */
    private static final long RATE = 24 << 10;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MobaGameMainActivityWithExtractor> launch;
    private String shown = "";

    @Test
    public void setup() throws Exception {
        Path www = Paths.get("stubs/cdn/www");
        Path part = Files.list(www.resolve("downloads/resource-parts")).findFirst().get();
        // A CDN copy of the part with one byte changed: same name and size, another hash.
        Path corrupt = Files.createTempDirectory("cdn-corrupt");
        Path bad = corrupt.resolve(www.relativize(part));
        Files.createDirectories(bad.getParent());
        byte[] bytes = Files.readAllBytes(part);
        bytes[bytes.length / 2] ^= 1;
        Files.write(bad, bytes);

        File root = app.getExternalFilesDir(null);
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 20, 1 << 20);
        System.out.println("== CDN serving a corrupted part; the game starts");
        HttpsServer cdn = AssetCdn.start(corrupt, RATE);
        launch = Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).setup();
        show();
        System.out.println("begin showed the setup screen: " + AtlasNativeSetup.waiting(launch.get()));
        run();

        System.out.println("== CDN stopped; the player taps the label");
        cdn.stop(0);
        tap();
        run();

        System.out.println("== CDN started with the real part; the player taps the label");
        cdn = AssetCdn.start(www, RATE);
        tap();
        run();
        cdn.stop(0);

        for (String path : new String[] {"dragon2017/android/UpdateFile.xml",
                "dragon2017/assets/android/lua/logic.unity3d", ".zoml-atlas-4991-20261014-v2"}) {
            System.out.println("installed " + path + ": " + new File(root, path).length() + " bytes");
        }
        Activity game = launch.get();
        System.out.println("activity recreated; begin returned false, so it went on as the game: "
                + (UnityPlayer.currentActivity == game) + " (setup screen: " + AtlasNativeSetup.waiting(game) + ")");
    }

    /** Does the system's part for the service start the activity asked for, then watches the screen. */
    private void run() throws Exception {
        Intent start = shadowOf(app).getNextStartedService();
        System.out.println("service started: " + start.getComponent().getShortClassName());
        Robolectric.buildService(AtlasResourceService.class, start).create().startCommand(0, 1);
        // Half a second of looper time per half second of real time, until the screen shows an
        // error and the service stopped, or the setup recreated the activity (bounded: 2 minutes).
        for (int tick = 0; tick < 240 && UnityPlayer.currentActivity == null
                && (AtlasResourceService.running || !shown.contains("Tap here")); tick++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            show();
        }
    }

    private void tap() {
        System.out.println("tap: " + launch.get().findViewById(R.id.progress_bar_label).performClick());
    }

    private void show() {
        Activity activity = launch.get();
        TextView label = activity.findViewById(R.id.progress_bar_label);
        TextView number = activity.findViewById(R.id.progress_number_label);
        if (label == null) return;
        String now = label.getText().toString().replace('\n', '|') + " [" + number.getText() + ", bar level "
                + ((android.widget.ImageView)activity.findViewById(R.id.progress_bar)).getDrawable().getLevel() + "]";
        if (!now.equals(shown)) System.out.println("screen: " + now);
        shown = now;
    }
}
