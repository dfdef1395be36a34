/*
 * Runs MyHttpServer on a real loopback port and records each observer callback as "event argument"
 * text in a list. Raw HTTP requests are written over plain sockets, and only the three-digit
 * status is read back. Only a GET of /<index>/<URL-encoded name> for an offered file answers 200,
 * and a query string does not stop the match; a wrong index or name gives 404 and POST gives 405.
 * The second test shows that an occupied port yields a single false bind result and no serving
 * loop.
 */
package com.lanrevo.plugin.apkshare.server;

import static org.junit.Assert.*;

import android.net.Uri;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyHttpServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> events = new ArrayList<>();
    private MyHttpServer server;

    @After
    public void stop() {
        server.stopServer();
    }

    private void start(int port) throws InterruptedException {
        server = new MyHttpServer(port);
        // Each callback is kept as "event argument" text so whole sequences can be compared as
        // lists.
        server.observer = (event, s) -> events.add(event + " " + s);
        // Waits for the first event, the bind result, before any request is sent.
        awaitEvents(1);
    }

    private void awaitEvents(int count) throws InterruptedException {
        // Up to 250 rounds of 20 ms, idling the main looper each time so observer calls queued
        // there are delivered.
        for (int i = 0; i < 250 && events.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static String status(int port, String requestLine) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            // A Host header and a blank line end the request headers; ISO-8859-1 maps each
            // character to a single byte.
            socket.getOutputStream().write((requestLine + "\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // readAllBytes returns once the server closes the connection. Characters 9 to 11 of a
            // response starting "HTTP/1.1 " are the status code, for example "404".
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).substring(9, 12);
        }
    }

    @Test(timeout = 20000)
    public void answersOnlyTheLinksOfOfferedFiles() throws Exception {
        File file = tmp.newFile("My Game.apk");
        Files.write(file.toPath(), new byte[1000]);
        ArrayList<UriInterpretation> files = new ArrayList<>();
        files.add(new UriInterpretation(Uri.fromFile(file), RuntimeEnvironment.getApplication().getContentResolver()));
        MyHttpServer.setFiles(files);
        int port;
        // Binds port 0 to obtain a free port and releases it at once, so the server can take the
        // same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        start(port);

        assertEquals("404", status(port, "GET /nothing HTTP/1.1"));
        // Index 1 does not exist because only one file is offered.
        assertEquals("404", status(port, "GET /1/My%20Game.apk HTTP/1.1"));
        assertEquals("404", status(port, "GET /0/Other.apk HTTP/1.1"));
        assertEquals("405", status(port, "POST /0/My%20Game.apk HTTP/1.1"));
        // %20 must be decoded to the space in "My Game.apk", and the "?x=1" query is ignored.
        assertEquals("200", status(port, "GET /0/My%20Game.apk?x=1 HTTP/1.1"));
        awaitEvents(4);
        String path = file.getPath();
        // The first three events are exactly bind, connect and start, so none of the four rejected
        // requests added an event before the transfer.
        assertEquals(List.of("PORT_BIND_RESULT true", "CLIENT_FIRST_CONNECTED 127.0.0.1",
                "CLIENT_START_TRANSFER 127.0.0.1;" + path), events.subList(0, 3));
        // The finish event carries the client, the file path and a number with two decimals,
        // joined by semicolons.
        assertTrue(events.get(3), events.get(3).matches("CLIENT_FINISH_TRANSFER 127\\.0\\.0\\.1;" + path + ";\\d+\\.\\d\\d"));
    }

    @Test(timeout = 20000)
    public void aTakenPortGivesAFalseBindResult() throws Exception {
        // Keeps the port occupied while the server starts; start returns only after the bind
        // result, so the socket is still open when the bind is tried.
        try (ServerSocket taken = new ServerSocket(0)) {
            start(taken.getLocalPort());
        }
        assertEquals(List.of("PORT_BIND_RESULT false"), events);
        // Both the bind flag and the serving loop must stay off after the failed bind.
        assertFalse(server.portBinded);
        assertFalse(server.isServerLoop());
    }
}
