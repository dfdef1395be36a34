/*
 * Runs HandShakeTask over real loopback sockets on port 17699, exchanging Java serialized objects.
 * A listener passed to WifiP2P.init collects every handshake-finish payload. In owner mode,
 * execute(true), a wrong header is answered with header_mismatch and the port is usable again for
 * a second attempt. A header that starts with "P2P_FILE_TRANSFER" is accepted even with a suffix;
 * the owner replies with the client's InetAddress and records ownerHandshake. In client mode,
 * execute(false), the test plays the owner and the task rejects any reply that is not an address.
 */
package com.lanrevo.plugin.wifip2p;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HandShakeTaskTest {
    private final List<Map<String, Object>> results = new ArrayList<>();
    private WifiP2P p2p;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        p2p = new WifiP2P();
        // Keeps only handshake-finish events, whose payload is cast to a map with keys such as
        // success and message.
        p2p.init(Robolectric.buildActivity(Activity.class).setup().get(), (e, d) -> {
            if (WifiP2P.WIFIP2P_EVENT_HANDSHAKE_FINISH.equals(e)) results.add((Map<String, Object>) d);
        });
    }

    @Test
    public void ownerFreesPortAfterWrongHeaderThenTakesHeaderPrefix() throws Exception {
        try (Socket c = connectToOwner()) {
            new ObjectOutputStream(c.getOutputStream()).writeObject("HELLO");
            awaitResult();
            // After a header mismatch, the owner task must release port 17699, or the second
            // connectToOwner below could not reach a new listener.
            assertEquals("ERROR:header_mismatch", results.get(0).get("message"));
        }
        // Cleared so awaitResult waits for the second attempt's result and not the first.
        results.clear();
        try (Socket c = connectToOwner()) {
            c.setSoTimeout(5000);
            // The suffix " v2" shows that the owner checks only the beginning of the header.
            new ObjectOutputStream(c.getOutputStream()).writeObject("P2P_FILE_TRANSFER v2");
            assertEquals(InetAddress.getByName("127.0.0.1"), new ObjectInputStream(c.getInputStream()).readObject());
            awaitResult();
            assertEquals(true, results.get(0).get("success"));
            assertTrue(p2p.status.handShakeResult.ownerHandshake);
        } finally {
            // The owner's server socket lives on in the result, and closing it frees port 17699
            // for the other test.
            if (p2p.status.handShakeResult != null) p2p.status.handShakeResult.ownerServerSocket.close();
        }
    }

    @Test
    public void clientRefusesAnythingButAnAddress() throws Exception {
        // The client task connects to this address on port 17699.
        p2p.status.remoteIPAddr = InetAddress.getByName("127.0.0.1");
        // Each reply pairs with the message at the same index: a header string instead of an
        // address gives header_mismatch, and an object of another class gives the class error.
        Object[] replies = {"P2P_FILE_TRANSFER", new Date()};
        String[] messages = {"ERROR:header_mismatch", "Unexpected handshake class"};
        try (ServerSocket owner = new ServerSocket()) {
            owner.bind(new InetSocketAddress("127.0.0.1", 17699));
            owner.setSoTimeout(5000);
            for (int i = 0; i < replies.length; i++) {
                results.clear();
                // A fresh task for each round, since every run makes one connection attempt.
                new HandShakeTask(p2p).execute(false);
                try (Socket c = owner.accept()) {
                    c.setSoTimeout(5000);
                    // The client speaks first and sends the bare header without any suffix.
                    assertEquals("P2P_FILE_TRANSFER", new ObjectInputStream(c.getInputStream()).readObject());
                    // One write: the client closes as soon as it refuses the reply.
                    ObjectOutputStream reply = new ObjectOutputStream(new BufferedOutputStream(c.getOutputStream()));
                    reply.writeObject(replies[i]);
                    reply.flush();
                    awaitResult();
                }
                assertEquals(false, results.get(0).get("success"));
                assertTrue((String) results.get(0).get("message"), ((String) results.get(0).get("message")).contains(messages[i]));
            }
        }
        // Neither failed client handshake leaves a result in the status.
        assertNull(p2p.status.handShakeResult);
    }

    /**
     * Starts an owner task and retries connecting up to 50 times with 100 ms pauses, because the
     * task binds the port asynchronously. A failed connect leaves the socket unusable, so a new
     * one is made each time. If the owner never binds, an unconnected socket is returned.
     */
    private Socket connectToOwner() throws Exception {
        new HandShakeTask(p2p).execute(true);
        Socket s = new Socket();
        for (int i = 0; i < 50 && !s.isConnected(); i++) {
            try {
                s.connect(new InetSocketAddress("127.0.0.1", 17699), 1000);
            } catch (java.io.IOException e) {
                s = new Socket();
                Thread.sleep(100);
            }
        }
        return s;
    }

    /**
     * Waits up to 100 times 50 ms, running the main looper between sleeps so any completion
     * delivered there reaches the listener.
     */
    private void awaitResult() throws InterruptedException {
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
