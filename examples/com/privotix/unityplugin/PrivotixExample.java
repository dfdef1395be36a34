package com.privotix.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Unity's part for the privotix plug-in, and the device's part where Robolectric has none:
 * the user's answer to the consent screen with its media projection, and an H.264 encoder.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivotixExample {

    @Test(timeout = 120000)
    public void streaming() throws Exception {
        YouTubeApi.DEBUG = true;
        Application app = RuntimeEnvironment.getApplication();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        // The device's H.264 encoder: it shows the format StreamService configures.
        final MediaFormat[] configured = new MediaFormat[1];
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        configured[0] = format;
                    }
                }));
        // The system's part of bindService: the application context's binding reaches this service.
        StreamService service = Robolectric.setupService(StreamService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamService.class),
                service.onBind(new Intent(app, StreamService.class)));

        System.out.println("== 1. Stream to a listening RTMP port, consent accepted");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            System.out.println("Unity: StreamService.setFPS(25), setBitrate(800000), setScreenScale(0.5f)");
            StreamService.setFPS(25);
            StreamService.setBitrate(800000);
            StreamService.setScreenScale(0.5f);
            String url = "rtmp://127.0.0.1:" + server.getLocalPort() + "/live/demo";
            System.out.println("Unity: ShareStream.startStreaming(\"" + url + "\")");
            ShareStream.startStreaming(url);
            answerConsent(Activity.RESULT_OK);
            try (Socket pusher = server.accept()) {
                System.out.println("RTMP listener: connection from " + pusher.getRemoteSocketAddress());
                waitFor(service, true);
                Notification n = shadowOf(service).getLastForegroundNotification();
                System.out.println("foreground: " + (n != null && !shadowOf(service).isForegroundStopped())
                        + ", notification " + shadowOf(service).getLastForegroundNotificationId() + " \""
                        + n.extras.getString(Notification.EXTRA_TITLE) + "\" ongoing="
                        + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) + " channel=" + n.getChannelId());
                MediaFormat f = configured[0];
                System.out.println("encoder configured: " + f.getString(MediaFormat.KEY_MIME) + " "
                        + f.getInteger(MediaFormat.KEY_WIDTH) + "x" + f.getInteger(MediaFormat.KEY_HEIGHT)
                        + " (screen " + screenSize(app) + "), bitrate " + f.getInteger(MediaFormat.KEY_BIT_RATE)
                        + ", fps " + f.getInteger(MediaFormat.KEY_FRAME_RATE)
                        + ", i-frame interval " + f.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
                Thread push = ReflectionHelpers.getField(service, "mPushThread");
                System.out.println("push thread alive: " + (push != null && push.isAlive()));
                System.out.println("virtual displays: " + virtualDisplays(app) + ", encoder input surface (Robolectric makes none): "
                        + ReflectionHelpers.getField(service, "mSurface"));
                System.out.println("Unity: ShareStream.isStreaming() -> " + ShareStream.isStreaming());

                System.out.println("Unity: ShareStream.stopStreaming()");
                ShareStream.stopStreaming();
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("push thread alive: " + push.isAlive() + ", encoder: "
                        + ReflectionHelpers.getField(service, "mMediaCodec") + ", surface: "
                        + ReflectionHelpers.getField(service, "mSurface") + ", display: "
                        + ReflectionHelpers.getField(service, "mVirtualDisplay") + ", virtual displays: "
                        + virtualDisplays(app) + ", foreground stopped: " + shadowOf(service).isForegroundStopped()
                        + ", listener sees end of stream: " + (pusher.getInputStream().read() == -1));
                System.out.println("Unity: ShareStream.isStreaming() -> " + ShareStream.isStreaming());
            }
        }

        System.out.println("== 2. Consent refused");
        int bound = shadowOf(app).getBoundServiceConnections().size();
        System.out.println("Unity: ShareStream.startStreaming(\"rtmp://127.0.0.1:1935/live/demo\")");
        ShareStream.startStreaming("rtmp://127.0.0.1:1935/live/demo");
        answerConsent(Activity.RESULT_CANCELED);
        System.out.println("new service bindings: " + (shadowOf(app).getBoundServiceConnections().size() - bound)
                + ", consent kept: " + (ShareStream.mResultIntent != null));
        System.out.println("Unity: ShareStream.isStreaming() -> " + ShareStream.isStreaming());

        System.out.println("== 3. Nothing listens at the URL");
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        String url = "rtmp://127.0.0.1:" + port + "/live/demo";
        System.out.println("Unity: ShareStream.startStreaming(\"" + url + "\")");
        ShareStream.startStreaming(url);
        answerConsent(Activity.RESULT_OK);
        waitFor(service, false);
        System.out.println("push thread: " + ReflectionHelpers.getField(service, "mPushThread"));
        System.out.println("Unity: ShareStream.isStreaming() -> " + ShareStream.isStreaming());
        System.out.println("Unity: ShareStream.stopStreaming()");
        ShareStream.stopStreaming();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("foreground stopped: " + shadowOf(service).isForegroundStopped());
        printLog();
    }

    // The host opens ShareStream from Unity's activity, then the user answers the consent screen.
    private static void answerConsent(int resultCode) {
        Intent start = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        ShareStream activity = Robolectric.buildActivity(ShareStream.class, start).setup().get();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("consent screen: " + consent.getComponent() + ", answered "
                + (resultCode == Activity.RESULT_OK ? "Start now" : "Cancel"));
        shadowOf(activity).receiveResult(consent, resultCode, resultCode == Activity.RESULT_OK ? grant() : null);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ShareStream finished: " + activity.isFinishing());
    }

    // The system's answer to an accepted consent: an intent carrying the media projection.
    private static Intent grant() {
        final Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        case "stop": System.out.println("device: media projection stopped"); return null;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "getTaskId": return -1;
                        case "isValid": case "canProjectVideo": return true;
                        default: return method.getReturnType() == boolean.class ? false
                                : method.getReturnType() == int.class ? 0 : null;
                    }
                });
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    // Waits (bounded) until the pusher reported connected (and streaming began) or failed.
    private static void waitFor(StreamService service, boolean streaming) throws InterruptedException {
        String failed = "connected failed or abort: 3";
        for (int i = 0; i < 200; i++) {
            if (streaming ? service.isStreaming() : ShadowLog.getLogsForTag("StreamService").stream()
                    .anyMatch(l -> l.msg.contains(failed))) {
                return;
            }
            Thread.sleep(50);
        }
        System.out.println("timed out waiting");
    }

    private static String screenSize(Context context) {
        Display d = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(0);
        return d.getWidth() + "x" + d.getHeight();
    }

    private static String virtualDisplays(Context context) {
        StringBuilder names = new StringBuilder();
        for (Display d : ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
            if (d.getDisplayId() != Display.DEFAULT_DISPLAY) {
                names.append(d.getName()).append(' ').append(d.getWidth()).append('x').append(d.getHeight()).append(' ');
            }
        }
        return names.length() == 0 ? "none" : names.toString().trim();
    }

    private static void printLog() {
        System.out.println("== StreamService and ShareStream log");
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
            if (l.tag.equals("StreamService") || l.tag.equals("ShareStream")) {
                System.out.println(l.tag + ": " + l.msg);
            }
        }
    }
}
