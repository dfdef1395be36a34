// Small working replacement of the EasyRTMP push library, which no package registry serves: only
// the members StreamService calls. initPush opens a plain TCP connection to the RTMP URL's host and
// port (1935 when the URL names none) on its own thread and reports through the callback 1
// (connecting), then 2 (connected) or 3 (failed). push writes the bytes to that connection and stop
// closes it. It does no RTMP handshake and no FLV packaging: a listener receives the raw H.264.
package org.easydarwin.easyrtmp.push;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class EasyRTMP {
    private static final int DEFAULT_PORT = 1935;
    private static final int CONNECT_TIMEOUT_MS = 10000;

    public interface OnInitPusherCallback {
        void onCallback(int code);
    }

    private volatile Socket mSocket;
    private volatile OutputStream mOut;
    private volatile boolean mStopped = false;

    public void initPush(final String url, Context context, final OnInitPusherCallback callback) {
        final Socket socket = new Socket();
        mSocket = socket;
        new Thread("EasyRTMP-connect") {
            @Override
            public void run() {
                callback.onCallback(1);
                try {
                    URI uri = URI.create(url);
                    int port = uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort();
                    socket.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MS);
                    mOut = socket.getOutputStream();
                } catch (Exception e) {
                    close(socket);
                    if (!mStopped) {
                        callback.onCallback(3);
                    }
                    return;
                }
                if (mStopped) {
                    close(socket);
                    return;
                }
                callback.onCallback(2);
            }
        }.start();
    }

    public void push(byte[] data, int offset, int length, long timestamp, int type) {
        OutputStream out = mOut;
        if (out == null || mStopped) {
            return;
        }
        try {
            out.write(data, offset, length);
            out.flush();
        } catch (IOException e) {
            // The connection is gone: later pushes are dropped until stop.
            mOut = null;
        }
    }

    public void stop() {
        mStopped = true;
        mOut = null;
        // Closing also ends a connect still in progress.
        close(mSocket);
    }

    private static void close(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
