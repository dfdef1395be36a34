/*
 * Tests the consent-driven screen streaming path through ShareStream and StreamService. setUp
 * registers a fake AVC encoder that records the MediaFormat it is configured with. It also sets
 * Unity's current activity and makes binding to StreamService return the test's own service
 * instance. answerConsent plays the user: it launches the ShareStream activity from the intent
 * Unity's activity started, then returns a result to its consent request. On accept, the result is
 * grant()'s projection intent. A loopback ServerSocket receives the push, so the test can check
 * that a connection opens and closes.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class ShareStreamTest {
    private Application app;
    private StreamService service;
    private MediaFormat configured;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The encoder accepts up to 1024x1024; process leaves buffers untouched, and onConfigured
        // only keeps the format for later checks.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        configured = format;
                    }
                }));
        service = Robolectric.setupService(StreamService.class);
        // A bindService to StreamService gets this service's binder, so ShareStream drives the
        // same instance the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamService.class),
                service.onBind(null));
    }

    @After
    public void tearDown() {
        // The streaming state is static, so each test stops it to keep one test from leaking into
        // the next.
        ShareStream.stopStreaming();
    }

    @Test(timeout = 30000)
    public void streamsTheScreenToTheUrlUntilStopped() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept gives up after 10 seconds instead of hanging if the push never connects.
            server.setSoTimeout(10000);
            StreamService.setFPS(20);
            StreamService.setBitrate(500000);
            StreamService.setScreenScale(0.5f);
            ShareStream.startStreaming("rtmp://127.0.0.1:" + server.getLocalPort() + "/live/test");
            answerConsent(Activity.RESULT_OK);
            // An accepted connection means the push has opened its socket.
            try (Socket pushed = server.accept()) {
                // Polls at most 200 times at 25 ms each, about 5 seconds, for the streaming flag.
                for (int i = 0; i < 200 && !ShareStream.isStreaming(); i++) {
                    Thread.sleep(25);
                }
                assertTrue(ShareStream.isStreaming());
                assertFalse(shadowOf(service).isForegroundStopped());
                assertNotNull(shadowOf(service).getLastForegroundNotification());
                assertEquals(20, configured.getInteger(MediaFormat.KEY_FRAME_RATE));
                assertEquals(500000, configured.getInteger(MediaFormat.KEY_BIT_RATE));
                // A screen scale of 0.5 halves the encoded width; for example, a 320 px wide
                // display gives 160.
                assertEquals(app.getResources().getDisplayMetrics().widthPixels / 2,
                        configured.getInteger(MediaFormat.KEY_WIDTH));
                // The default display plus the virtual display created for the capture.
                assertEquals(2, displays());
                // The consent intent is cleared once used, so a later start needs fresh consent.
                assertNull("the consent is consumed", ShareStream.mResultIntent);

                ShareStream.stopStreaming();
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(ShareStream.isStreaming());
                assertTrue(shadowOf(service).isForegroundStopped());
                assertEquals(1, displays());
                // read returns -1 once the app side has closed the push connection.
                assertEquals(-1, pushed.getInputStream().read());
            }
        }
    }

    @Test
    public void refusedConsentStartsNothing() {
        ShareStream.startStreaming("rtmp://127.0.0.1:1935/live/test");
        answerConsent(Activity.RESULT_CANCELED);
        // A refused consent leaves no service bound and posts no foreground notification.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(ShareStream.isStreaming());
    }

    private void answerConsent(int resultCode) {
        Intent start = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        ShareStream activity = Robolectric.buildActivity(ShareStream.class, start).setup().get();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, resultCode, resultCode == Activity.RESULT_OK ? grant() : null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    // The system's answer to an accepted consent: an intent carrying a media projection.
    private static Intent grant() {
        final Binder binder = new Binder();
        Object projection = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? binder
                        : method.getName().equals("applyVirtualDisplayFlags") ? args[0]
                        : method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? (Object) 0 : null);
        // Attaching the proxy as the binder's local interface lets asInterface return it directly,
        // so no parcel transactions are needed.
        binder.attachInterface((IMediaProjection) projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The projection binder goes under the extra key from which the platform reads the granted
        // projection.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    private int displays() {
        return ((DisplayManager) app.getSystemService(DisplayManager.class)).getDisplays().length;
    }
}
