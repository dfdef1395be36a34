/*
 * Checks the permission flow of the APK share plugin. APKShareUnityDirectCall.Init and
 * RequestPermission start it, and the APKShare singleton receives the runtime-permission and
 * settings-screen answers afterwards. System.out is swapped for a buffer because the results under
 * test appear on standard output, and each check reads only the buffer's ending. The sequence
 * shows three results: false while write-settings access is still pending, true once
 * WRITE_SETTINGS is also granted, and false again after a later denial.
 */
package com.lanrevo.plugin.apkshare;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_SETTINGS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.os.Process;
import android.provider.Settings;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class APKShareTest {

    @Test
    public void missingPermissionsAreAskedForAndTheAnswersDecide() {
        // Kept so the finally block can put standard output back, even when an assertion fails.
        PrintStream saved = System.out;
        ByteArrayOutputStream unity = new ByteArrayOutputStream();
        // Autoflush makes every printed line reach the buffer at once, so the assertions see it
        // without an explicit flush.
        System.setOut(new PrintStream(unity, true));
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Leaves write-settings access undecided at the app-op level, so the plugin cannot
            // treat it as already granted and has to open the settings screen.
            shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                    Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
            APKShareUnityDirectCall.Init(activity, "Share", false);
            APKShareUnityDirectCall.RequestPermission();

            ShadowActivity shadow = shadowOf(activity);
            // Both runtime permissions are expected in a single request, in this order.
            assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION},
                    shadow.getLastRequestedPermission().requestedPermissions);
            // Write-settings access is requested by starting the system settings screen for a
            // result, and its data names the package to manage.
            ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:com.belmeren.game", settings.intent.getDataString());
            // Nothing is reported until an answer comes back.
            assertEquals("", unity.toString());

            APKShare share = APKShare.GetInstance();
            share.onRequestPermissionsResult(new String[]{WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION},
                    new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
            // Both runtime permissions are granted, yet the result is false because write-settings
            // access is still missing.
            assertTrue(unity.toString().endsWith("PERMISSION_RESULT|false)\n"));

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_SETTINGS);
            // The intent is null because only the request code matters here, and the outcome
            // follows the WRITE_SETTINGS grant made just above.
            share.onActivityResult(APKShare.APK_SHARE_REQUEST_CODE_WRITE_SETTINGS, null);
            assertTrue(unity.toString().endsWith("PERMISSION_RESULT|true)\n"));

            // A single later denial is enough to turn the combined result back to false.
            share.onRequestPermissionsResult(new String[]{ACCESS_FINE_LOCATION}, new int[]{PERMISSION_DENIED});
            assertTrue(unity.toString().endsWith("PERMISSION_RESULT|false)\n"));
        } finally {
            System.setOut(saved);
        }
    }
}
