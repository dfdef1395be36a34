/*
 * Runs FileServer_v2 as a thread on the server end of a loopback socket pair, which it receives
 * through HandShakeResult.workingSocket. The client speaks the protocol with writeUTF commands.
 * req_list and upload_req, with a count and name/path/md5 triples, get no reply. req_file answers
 * "rep:ok", a long length and the raw bytes, or file_not_found for a path outside the root.
 * skip_file answers file_skiped, and req_finish ends the thread. The second test shows that an
 * unconnected socket, a peer's normal close and a peer's reset each stop the thread with
 * SERVER_ERROR and SERVER_STOP.
 */
package com.lanrevo.plugin.wifip2p.filetransfer.v2;

import static org.junit.Assert.*;

import com.lanrevo.plugin.wifip2p.HandShakeTask;
import com.lanrevo.plugin.wifip2p.filetransfer.FileTransferRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileServer_v2Test {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void repliesPerCommandAndServesOnlyInsideRoot() throws Exception {
        // secret.txt sits next to the root folder, so "/../secret.txt" names a real file outside
        // the root.
        File root = tmp.newFolder("share");
        Files.write(new File(root, "a.txt").toPath(), "hi".getBytes());
        Files.write(tmp.newFile("secret.txt").toPath(), "no".getBytes());
        List<String> seen = new ArrayList<>();
        // The client connects before accept is called; the backlog of 1 holds that single pending
        // connection.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Socket c = new Socket(ss.getInetAddress(), ss.getLocalPort())) {
            c.setSoTimeout(5000);
            ss.setSoTimeout(5000);
            HandShakeTask.HandShakeResult r = new HandShakeTask.HandShakeResult();
            r.workingSocket = ss.accept();
            FileServer_v2 server = new FileServer_v2(r, root.getPath(), new FileServer_v2.FileServerObserver() {
                public void onServerTransferProgress(boolean ok, boolean list, FileTransferRequest req, String phase,
                        FileServer_v2.SessionErrorReason reason, String msg) {
                    // Recorded as name:success:reason so the final check can match outcomes
                    // without caring about order.
                    seen.add(req.name + ":" + ok + ":" + reason);
                }

                public void onServerEvent(FileServer_v2.ServerEvent event, Object arg) {
                    seen.add(event.name());
                }
            });
            server.startServer();
            DataOutputStream out = new DataOutputStream(c.getOutputStream());
            DataInputStream in = new DataInputStream(c.getInputStream());
            // Neither this command nor upload_req writes anything back, since the first string
            // read is the answer to req_file.
            out.writeUTF("cmd:req_list");
            out.writeUTF("cmd:upload_req");
            // The count comes first, then three strings per entry: the name after the last slash,
            // the path and the md5.
            out.writeInt(2);
            for (String p : new String[] {"/a.txt", "/../secret.txt"}) {
                out.writeUTF(p.substring(p.lastIndexOf('/') + 1));
                out.writeUTF(p);
                out.writeUTF("md5");
            }
            out.writeUTF("cmd:req_file:/a.txt");
            assertEquals("rep:ok", in.readUTF());
            // The length is a long, followed by exactly that many raw bytes, here "hi".
            assertEquals(2, in.readLong());
            assertEquals('h', in.readByte());
            assertEquals('i', in.readByte());
            // The file exists, yet a path that leaves the root is refused as not found.
            out.writeUTF("cmd:req_file:/../secret.txt");
            assertEquals("rep:file_not_found", in.readUTF());
            out.writeUTF("cmd:skip_file:/a.txt");
            assertEquals("rep:file_skiped", in.readUTF());
            out.writeUTF("cmd:req_finish");
            // req_finish gets no reply; the thread must end on its own within five seconds.
            server.join(5000);
            assertFalse(server.isAlive());
        }
        // containsAll ignores order and any extra events. The list request is reported under the
        // name _FILE_LIST_.
        assertTrue(seen.toString(), seen.containsAll(List.of("_FILE_LIST_:true:null", "a.txt:true:null",
                "secret.txt:false:IO_FILE_NOT_FOUND_ERROR", "TRANFER_FINISH")));
    }

    @Test
    public void unusableClosedOrResetConnectionEndsTheSession() throws Exception {
        List<String> events = new ArrayList<>();
        FileServer_v2.FileServerObserver observer = new FileServer_v2.FileServerObserver() {
            public void onServerTransferProgress(boolean ok, boolean list, FileTransferRequest req, String phase,
                    FileServer_v2.SessionErrorReason reason, String msg) {}

            public void onServerEvent(FileServer_v2.ServerEvent event, Object arg) {
                events.add(event.name());
            }
        };
        HandShakeTask.HandShakeResult r = new HandShakeTask.HandShakeResult();
        // Never connected, so the server cannot use it and must stop at once.
        r.workingSocket = new Socket();
        FileServer_v2 server = new FileServer_v2(r, tmp.getRoot().getPath(), observer);
        server.startServer();
        server.join(5000);
        assertFalse(server.isAlive());
        // false closes the client normally, and true sends a reset.
        for (boolean reset : new boolean[] {false, true}) {
            events.clear();
            try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                 Socket c = new Socket(ss.getInetAddress(), ss.getLocalPort())) {
                ss.setSoTimeout(5000);
                r.workingSocket = ss.accept();
                server = new FileServer_v2(r, tmp.getRoot().getPath(), observer);
                server.startServer();
                // Linger on with a zero timeout makes close reset the TCP connection instead of
                // ending it cleanly.
                if (reset) c.setSoLinger(true, 0);
                c.close();
                server.join(5000);
                assertFalse(server.isAlive());
                // Both ways of losing the peer must produce the same error and stop events.
                assertTrue(events.toString(), events.containsAll(List.of("SERVER_ERROR", "SERVER_STOP")));
            }
        }
    }
}
