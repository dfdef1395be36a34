/*
 * Serves the files in the static list over plain HTTP to browsers on the local network. The
 * constructor starts a thread that binds the port and then loops on accept. Each accepted socket
 * is kept in clientSockets and handled on its own thread: one request is read and answered with
 * the listing page, a file, or an error. serve, handleClient and stopServer share serverLoop,
 * serverSocket and clientSockets under the instance lock, so a stop that lands during bind or
 * accept still closes what was opened. The file list and activity are static, so every instance
 * serves the same files.
 */
package com.lanrevo.plugin.apkshare.server;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanrevo.plugin.apkshare.APKShareUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Small HTTP/1.1 server for the files given to setFiles. It binds and accepts on its own thread
 * and answers each connection once, on a thread of its own, then closes it ("Connection: close").
 * "/" answers a page that links every file as "/<index>/<name>"; a file's link answers its bytes.
 * Events are posted to the main thread and read the observer only there, so an observer assigned
 * right after the constructor gets every event.
 */
public class MyHttpServer {

    private static final String TAG = "MyHttpServer";
    /**
     * A client that sends or takes nothing for this long is dropped.
     */
    private static final int CLIENT_TIMEOUT_MS = 30000;

    /**
     * Event strings: PORT_BIND_RESULT gives "true" or "false", CLIENT_FIRST_CONNECTED the client
     * address, CLIENT_START_TRANSFER "address;path", and CLIENT_FINISH_TRANSFER
     * "address;path;speed" with the speed in MB/s, e.g. "5.00".
     */
    public interface ServerObserver {
        enum ServerEvent {
            CLIENT_FIRST_CONNECTED,
            CLIENT_START_TRANSFER,
            CLIENT_FINISH_TRANSFER,
            PORT_BIND_RESULT
        }

        void onServerEvent(ServerEvent event, String s);
    }

    /**
     * Read only to title the listing page; while null the title is "Files".
     */
    private static Activity baseActivity;
    /**
     * Each reader copies this reference once, so one request sees one list even if setFiles
     * replaces it meanwhile. A link stays valid only while the same name sits at the same index.
     */
    private static volatile ArrayList<UriInterpretation> files = new ArrayList<UriInterpretation>();

    public ServerObserver observer;
    /**
     * Set true only after a successful bind; reset by stopServer.
     */
    public volatile boolean portBinded;

    private final int port;
    /**
     * Written under the instance lock but read without it by the accept loop, hence volatile.
     */
    private volatile boolean serverLoop;
    private ServerSocket serverSocket;
    /**
     * Guarded by the instance lock; a socket stays here until its handler finishes, so stopServer
     * can close connections that are still transferring.
     */
    private final Set<Socket> clientSockets = new HashSet<Socket>();
    /**
     * Addresses seen by this server, so CLIENT_FIRST_CONNECTED comes once per address.
     */
    private final Set<String> knownClients = new HashSet<String>();
    /**
     * Events run in posting order on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Thread serverThread;

    /**
     * Returns before the bind has happened; its outcome arrives later as PORT_BIND_RESULT.
     */
    public MyHttpServer(int port) {
        this.port = port;
        serverLoop = true;
        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, TAG + ":" + port);
        serverThread.start();
    }

    public static void setBaseActivity(Activity activity) {
        baseActivity = activity;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in the next request.
     */
    public static void setFiles(ArrayList<UriInterpretation> fileList) {
        files = fileList;
    }

    /**
     * True from the constructor until stopServer or a failed bind.
     */
    public boolean isServerLoop() {
        return serverLoop;
    }

    /**
     * Closes the listening socket, which frees the port and ends the accept loop, and every open
     * client connection.
     */
    public void stopServer() {
        // Under the same lock that serve and the accept loop use, so neither can install a socket
        // or track a client after this point.
        synchronized (this) {
            serverLoop = false;
            portBinded = false;
            closeQuietly(serverSocket);
            for (Socket socket : clientSockets) {
                closeQuietly(socket);
            }
            clientSockets.clear();
        }
        // The port is free only once the thread waiting in accept has left it.
        if (Thread.currentThread() != serverThread) {
            try {
                // Waits at most one second; returning does not prove the thread has ended.
                serverThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Log("server on port " + port + " stopped");
    }

    /**
     * "http://<address>:<port>/" for each IPv4 address of the device's interfaces that are up:
     * private (hotspot and LAN) addresses first, loopback last.
     */
    public CharSequence[] listOfIpAddresses() {
        ArrayList<CharSequence> privateUrls = new ArrayList<CharSequence>();
        ArrayList<CharSequence> otherUrls = new ArrayList<CharSequence>();
        ArrayList<CharSequence> loopbackUrls = new ArrayList<CharSequence>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp()) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 addresses are skipped.
                    if (!(address instanceof Inet4Address)) continue;
                    String url = "http://" + address.getHostAddress() + ":" + port + "/";
                    if (address.isLoopbackAddress()) {
                        loopbackUrls.add(url);
                    } else if (address.isSiteLocalAddress()) {
                        privateUrls.add(url);
                    } else {
                        otherUrls.add(url);
                    }
                }
            }
        } catch (SocketException e) {
            Log("listOfIpAddresses: " + e);
        }
        privateUrls.addAll(otherUrls);
        privateUrls.addAll(loopbackUrls);
        return privateUrls.toArray(new CharSequence[0]);
    }

    private void serve() {
        ServerSocket socket = null;
        try {
            socket = new ServerSocket();
            // Must be set before bind so that a port held in TIME_WAIT by an earlier server can be
            // bound again.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            Log("bind port " + port + " failed: " + e);
            closeQuietly(socket);
            socket = null;
        }
        // A failed bind leaves socket null, which also clears serverLoop, so isServerLoop turns
        // false and the accept loop never runs.
        synchronized (this) {
            if (!serverLoop) {
                // stopServer came while binding
                closeQuietly(socket);
                // No PORT_BIND_RESULT is sent in this case.
                return;
            }
            serverSocket = socket;
            portBinded = socket != null;
            serverLoop = portBinded;
        }
        notifyObserver(ServerObserver.ServerEvent.PORT_BIND_RESULT, String.valueOf(socket != null));
        Log("port " + port + " binded=" + (socket != null));

        while (serverLoop) {
            final Socket client;
            try {
                client = socket.accept();
            } catch (IOException e) {
                // stopServer closes the socket, which ends the wait here
                if (serverLoop) Log("accept failed: " + e);
                break;
            }
            // Checking and adding under the lock keeps a socket accepted while stopServer runs
            // from being left open.
            synchronized (this) {
                if (!serverLoop) {
                    closeQuietly(client);
                    break;
                }
                clientSockets.add(client);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handleClient(client);
                }
            }, TAG + ":client").start();
        }
    }

    private void handleClient(Socket socket) {
        String client = socket.getInetAddress().getHostAddress();
        try {
            boolean first;
            // Uses its own lock rather than the instance lock. The set lasts for the server's
            // life, so later connections from the same address do not repeat the event.
            synchronized (knownClients) {
                first = knownClients.add(client);
            }
            if (first) {
                notifyObserver(ServerObserver.ServerEvent.CLIENT_FIRST_CONNECTED, client);
            }
            // Applies to the reads below. A silent client makes readLine throw an IOException,
            // which ends up in the catch.
            socket.setSoTimeout(CLIENT_TIMEOUT_MS);

            // ISO-8859-1 maps each byte to one char, so the request line passes unchanged until
            // the percent-decoding below.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            // the headers are read up to the blank line and not used
            String header;
            while ((header = reader.readLine()) != null && header.length() > 0) {
            }
            Log(client + ": " + requestLine);

            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            // "GET /0/app.apk HTTP/1.1" gives three parts. A client that closes before sending
            // gives a null line and 0 parts, answered with 400.
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2) {
                sendText(out, "400 Bad Request", "text/plain", "Bad Request");
            } else if (!"GET".equals(parts[0])) {
                sendText(out, "405 Method Not Allowed", "text/plain", "Method Not Allowed");
            } else {
                String path = parts[1];
                // "/0/a.apk?x=1" becomes "/0/a.apk".
                int query = path.indexOf('?');
                if (query >= 0) path = path.substring(0, query);
                // The page encodes names with Uri.encode; decoding turns "%20" back into a space
                // so that findFile compares raw names.
                path = Uri.decode(path);

                UriInterpretation file = findFile(path);
                if ("/".equals(path)) {
                    sendText(out, "200 OK", "text/html; charset=utf-8", filesPage());
                } else if (file == null) {
                    sendText(out, "404 Not Found", "text/plain", "Not Found");
                } else {
                    sendFile(out, client, file);
                }
            }
            // Needed because closing the socket in finally does not flush this buffer, so a
            // response still held here would be lost.
            out.flush();
        } catch (IOException e) {
            Log(client + ": " + e);
        } finally {
            // Runs on success and failure alike; the socket may already have been closed by
            // stopServer.
            synchronized (this) {
                clientSockets.remove(socket);
            }
            closeQuietly(socket);
        }
    }

    /**
     * With files [a.apk, b.apk], "/1/b.apk" matches while "/0/b.apk" gives null, which the caller
     * answers with 404.
     */
    private UriInterpretation findFile(String path) {
        ArrayList<UriInterpretation> list = files;
        for (int i = 0; i < list.size(); i++) {
            if (path.equals("/" + i + "/" + list.get(i).getName())) {
                return list.get(i);
            }
        }
        return null;
    }

    private String filesPage() {
        String title = "Files";
        if (baseActivity != null) {
            title = baseActivity.getApplicationInfo().loadLabel(baseActivity.getPackageManager()).toString();
        }
        StringBuilder page = new StringBuilder();
        page.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(TextUtils.htmlEncode(title)).append("</title></head>\n<body><h1>")
                .append(TextUtils.htmlEncode(title)).append("</h1>\n<ul>\n");
        ArrayList<UriInterpretation> list = files;
        for (int i = 0; i < list.size(); i++) {
            UriInterpretation file = list.get(i);
            // The href is URI-encoded and the link text HTML-escaped, so names with spaces, quotes
            // or "<" survive both layers.
            page.append("<li><a href=\"/").append(i).append("/").append(Uri.encode(file.getName())).append("\">")
                    .append(TextUtils.htmlEncode(file.getName())).append("</a>");
            // 5242880 bytes / 1048576 gives "(5.0 MB)". An unknown size of -1 shows no size.
            if (file.getSize() >= 0) {
                page.append(" (").append(String.format(Locale.US, "%.1f", file.getSize() / 1048576.0)).append(" MB)");
            }
            page.append("</li>\n");
        }
        page.append("</ul>\n</body></html>\n");
        return page.toString();
    }

    private void sendText(OutputStream out, String status, String type, String text) throws IOException {
        // Content-Length counts UTF-8 bytes, not chars, so a non-ASCII app title is measured
        // correctly.
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    /**
     * Sends the file with its type, length and name. CLIENT_FINISH_TRANSFER comes only when every
     * byte has been written; a broken transfer ends in the caller's log.
     */
    private void sendFile(OutputStream out, String client, UriInterpretation file) throws IOException {
        // Only a missing file is caught here, before any header is written, so a clean 404 can
        // still go out; other errors reach the caller.
        InputStream in;
        try {
            in = file.getInputStream();
        } catch (FileNotFoundException e) {
            sendText(out, "404 Not Found", "text/plain", "Not Found");
            return;
        }
        try {
            StringBuilder header = new StringBuilder();
            header.append("HTTP/1.1 200 OK\r\n")
                    .append("Content-Type: ").append(file.getMime()).append("\r\n");
            // With no length, the client reads until the connection closes.
            if (file.getSize() >= 0) {
                header.append("Content-Length: ").append(file.getSize()).append("\r\n");
            }
            // Quotes are removed so the name cannot end the quoted filename early.
            header.append("Content-Disposition: attachment; filename=\"").append(file.getName().replace("\"", "")).append("\"\r\n")
                    .append("Connection: close\r\n\r\n");
            out.write(header.toString().getBytes(StandardCharsets.UTF_8));

            String transfer = client + ";" + file.getPath();
            notifyObserver(ServerObserver.ServerEvent.CLIENT_START_TRANSFER, transfer);
            long start = System.nanoTime();
            long sent = 0;
            byte[] buf = new byte[8192];
            int len;
            // The loop ends at end of stream, where read returns -1.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
                sent += len;
            }
            out.flush();
            // The max avoids division by zero. 10485760 bytes in 2 s gives 5.0 MB/s, sent as
            // "5.00".
            double seconds = Math.max(System.nanoTime() - start, 1) / 1e9;
            String speed = String.format(Locale.US, "%.2f", sent / 1048576.0 / seconds);
            notifyObserver(ServerObserver.ServerEvent.CLIENT_FINISH_TRANSFER, transfer + ";" + speed);
        } finally {
            // Only the input is closed here; the output goes with the socket in handleClient.
            in.close();
        }
    }

    /**
     * The observer is read when the runnable runs, not when it is posted.
     */
    private void notifyObserver(final ServerObserver.ServerEvent event, final String s) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onServerEvent(event, s);
                }
            }
        });
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException e) {
            Log("close: " + e);
        }
    }

    private static void Log(String msg) {
        APKShareUtil.Log(TAG, msg);
    }
}
