/*
 * Drives StreamService directly, without the consent activity. The same fake AVC encoder captures
 * the configured MediaFormat. The tests check that out-of-range setter values leave earlier valid
 * ones in place, and that a refused connection logs an abort and leaves streaming off. They also
 * check that a push started without a media projection is closed again.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.*;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class StreamServiceTest {
    private StreamService service;
    private MediaFormat configured;

    @Before
    public void setUp() {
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
    }

    @After
    public void tearDown() {
        service.stopStreaming();
        // DEBUG is static, so it is reset to keep the log output of later tests unchanged.
        YouTubeApi.DEBUG = false;
    }

    @Test(timeout = 30000)
    public void settersIgnoreValuesOutOfRange() throws Exception {
        StreamService.setFPS(60);
        StreamService.setBitrate(4000000);
        StreamService.setIFrameInterval(5);
        StreamService.setScreenScale(0.5f);
        // These are all out of range (FPS 0 and 61, bitrate 0 and 4000001, interval 0, scale 0),
        // so the values set above remain.
        StreamService.setFPS(0);
        StreamService.setFPS(61);
        StreamService.setBitrate(0);
        StreamService.setBitrate(4000001);
        StreamService.setIFrameInterval(0);
        StreamService.setScreenScale(0f);
        service.startStreaming(unusedUrl());

        assertEquals(60, configured.getInteger(MediaFormat.KEY_FRAME_RATE));
        // The repeat interval is one frame in microseconds: 1000000 / 60 = 16666.
        assertEquals(1000000 / 60, configured.getLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER));
        assertEquals(4000000, configured.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(5, configured.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
        assertEquals(service.getResources().getDisplayMetrics().widthPixels / 2,
                configured.getInteger(MediaFormat.KEY_WIDTH));
    }

    @Test(timeout = 30000)
    public void failedConnectionStartsNoPush() throws Exception {
        YouTubeApi.DEBUG = true;
        service.startStreaming(unusedUrl());
        // With DEBUG set, the test waits for a StreamService log line ending in "abort: 3"; the 30
        // s timeout bounds the wait.
        while (ShadowLog.getLogsForTag("StreamService").stream().noneMatch(l -> l.msg.endsWith("abort: 3"))) {
            Thread.sleep(25);
        }
        assertFalse(service.isStreaming());
    }

    @Test(timeout = 30000)
    public void failedVirtualDisplayStopsThePush() throws Exception {
        // The consent intent is static and may be left over from ShareStreamTest, so it is cleared
        // here.
        ShareStream.mResultIntent = null;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Without consent there is no projection, so no virtual display.
            service.startStreaming("rtmp://127.0.0.1:" + server.getLocalPort() + "/live/test");
            try (Socket pushed = server.accept()) {
                pushed.setSoTimeout(5000);
                // read blocks until the service closes the connection and then returns -1; after 5
                // s it throws instead.
                assertEquals(-1, pushed.getInputStream().read());
            }
        }
        assertFalse(service.isStreaming());
    }

    // A loopback port where nothing listens.
    private static String unusedUrl() throws Exception {
        // try-with-resources closes the socket before the URL is returned, which frees the port.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "rtmp://127.0.0.1:" + closed.getLocalPort() + "/live/test";
        }
    }
}
