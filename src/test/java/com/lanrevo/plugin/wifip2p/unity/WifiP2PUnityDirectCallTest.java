package com.lanrevo.plugin.wifip2p.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import com.lanrevo.plugin.wifip2p.HandShakeTask;
import com.lanrevo.plugin.wifip2p.WifiP2P;
import com.lanrevo.plugin.wifip2p.WifiP2PUtil;
import com.lanrevo.plugin.wifip2p.filetransfer.v2.FileServer_v2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Config registers P2pShadow so these WifiP2pManager calls reach its methods during every test
 * here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiP2PUnityDirectCallTest.P2pShadow.class)
public class WifiP2PUnityDirectCallTest {

    /** The Wi-Fi P2P service's answers that Robolectric's shadow leaves out: each request succeeds. */
    @Implements(WifiP2pManager.class)
    public static class P2pShadow extends ShadowWifiP2pManager {
        @Implementation protected void clearLocalServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) { ok(l); }
        /**
         * Static and never reset, so tests compare counts taken before and after an action instead
         * of absolute values.
         */
        static int discovers;
        @Implementation protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) { discovers++; ok(l); }
        @Implementation protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) { ok(l); }
        @Implementation protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) { ok(l); }
        private static void ok(WifiP2pManager.ActionListener l) {
            // Success is posted to the main looper, so a listener runs only when the test idles
            // it; null listeners are ignored.
            if (l != null) new Handler(Looper.getMainLooper()).post(l::onSuccess);
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream saved;
    /**
     * The test's group-owner socket and the connection it accepts, kept as fields so tearDown
     * closes them even when a test fails.
     */
    private ServerSocket owner;
    private Socket peer;

    @Before
    public void setUp() {
        saved = System.out;
        System.setOut(new PrintStream(out, true));
        // "Go" and "On" come back as the first two fields of every output line.
        WifiP2PUnityDirectCall.Init(Robolectric.buildActivity(Activity.class).setup().get(), "Go", "On", false);
        // The enabled state is broadcast first, so later calls start from an enabled P2P state.
        send(state(WifiP2pManager.WIFI_P2P_STATE_ENABLED));
    }

    @After
    public void tearDown() throws IOException {
        System.setOut(saved);
        if (peer != null) peer.close();
        if (owner != null) owner.close();
    }

    @Test
    public void discoveryGivesDeviceListAndBadIndexAnError() {
        WifiP2PUnityDirectCall.StartDiscover();
        // Runs the queued success callback of discoverPeers.
        idle();
        // Two devices are broadcast; the expected device_list joins their names with '#' in the
        // order the list yields them.
        WifiP2pDeviceList list = peers();
        StringBuilder names = new StringBuilder();
        for (WifiP2pDevice d : list.getDeviceList()) names.append(names.length() > 0 ? "#" : "").append(d.deviceName);
        assertTrue(unity().contains("(Go, On, event=wifip2p_device_list;device_list=" + names + ")"));
        // The index arrives as a string, and 5 is beyond the two known devices.
        WifiP2PUnityDirectCall.Connect("5");
        assertTrue(unity().contains("event=wifip2p_err;reason=device_not_found;message=device_not_found"));
    }

    @Test
    public void connectRunsHandshake() throws Exception {
        handshake();
        assertTrue(unity().contains("(Go, On, event=handshake_ok)"));
    }

    @Test
    public void fileTransferReceivesSkipsAndReportsMissing() throws Exception {
        handshake();
        File root = tmp.newFolder("root"), save = tmp.newFolder("save");
        // b sits in the subfolder d, so the client must create d under the save folder.
        File a = write(new File(root, "a.txt"), "alpha"), b = write(new File(root, "d/b.txt"), "beta");
        File c = write(new File(root, "c.txt"), "gamma");
        // An identical c.txt already in the save folder should be skipped yet counted as a success
        // with speed 0.0.
        write(new File(save, "c.txt"), "gamma");
        HandShakeTask.HandShakeResult r = new HandShakeTask.HandShakeResult();
        // The accepted handshake connection becomes the server end, so the plugin's file client
        // talks over it.
        r.workingSocket = peer;
        new FileServer_v2(r, root.getPath(), null).startServer();
        // A JSON array of name, path and md5 entries. gone.txt does not exist on the server and
        // borrows a's md5 only to fill the field.
        assertTrue(WifiP2PUnityDirectCall.StartFileClient("[" + entry("a.txt", "/a.txt", a) + ","
                + entry("b.txt", "/d/b.txt", b) + "," + entry("gone.txt", "/gone.txt", a) + ","
                + entry("c.txt", "/c.txt", c) + "]", save.getPath()));
        // Waits up to ten seconds for the plugin's file client thread to finish.
        WifiP2P.GetInstance().fClient_v2.join(10000);
        String u = unity();
        // The list event comes before any file, with zero successes and failures out of 4.
        assertTrue(u.contains("isFileList=true;file_name=_FILE_LIST_;file_succ_count=0;file_fail_count=0;file_total_count=4"));
        assertTrue(u.contains("file_name=b.txt;speed="));
        // gone.txt fails after a and b succeeded, which shows the requests are handled in array
        // order.
        assertTrue(u.contains("succ=false;file_name=gone.txt;reason=file_not_found;file_succ_count=2;file_fail_count=1"));
        assertTrue(u.contains("succ=true;file_name=c.txt;speed=0.0;file_succ_count=3;file_fail_count=1;file_total_count=4"));
        assertTrue(u.contains("(Go, On, event=file_transfer_finish)"));
        // Received files are compared by MD5 with their sources.
        assertEquals(WifiP2PUtil.getFileMD5String(a), WifiP2PUtil.getFileMD5String(new File(save, "a.txt")));
        assertEquals(WifiP2PUtil.getFileMD5String(b), WifiP2PUtil.getFileMD5String(new File(save, "d/b.txt")));
    }

    @Test
    public void resetDropsPeersAndDisabledBroadcastReachesUnity() {
        peers();
        WifiP2PUnityDirectCall.Reset();
        // After Reset the peer list is empty, so even index 0 is not found.
        WifiP2PUnityDirectCall.Connect("0");
        assertTrue(unity().contains("event=wifip2p_err;reason=device_not_found"));
        send(state(WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        // The disabled broadcast must be the last thing reported.
        assertTrue(unity().endsWith("(Go, On, event=wifip2p_disabled)\n"));
    }

    @Test
    public void restartAndResetEndTheOldDiscoveryTimeoutAndRetries() {
        WifiP2PUnityDirectCall.StartDiscover();
        idle();
        // Reads the private timers array by reflection; element 0 holds the timer in use after
        // each StartDiscover.
        Timer[] timers = ReflectionHelpers.getField(WifiP2P.GetInstance(), "timers");
        Timer first = timers[0];
        WifiP2PUnityDirectCall.StartDiscover();
        idle();
        // The same array object is read again, so a restart that replaces element 0 is visible
        // here.
        Timer second = timers[0];
        WifiP2PUnityDirectCall.Reset();
        for (Timer t : new Timer[] {first, second}) {
            // Timer.schedule throws IllegalStateException on a cancelled timer, so this proves
            // that both the replaced timer and the current one were cancelled.
            assertThrows(IllegalStateException.class, () -> t.schedule(new TimerTask() { public void run() {} }, 1));
        }
        int calls = P2pShadow.discovers;
        // Advances the main looper by six seconds; a retry still queued there would call
        // discoverPeers again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(calls, P2pShadow.discovers);
    }

    /** Unity's phone connects to device 1 and the test plays the group owner at 127.0.0.1. */
    private void handshake() throws Exception {
        // The device list must exist before Connect can resolve index 1.
        peers();
        WifiP2PUnityDirectCall.Connect("1");
        idle();
        owner = new ServerSocket();
        // Reuse lets port 17699 be bound again right after an earlier test closed it.
        owner.setReuseAddress(true);
        owner.bind(new InetSocketAddress("127.0.0.1", 17699));
        owner.setSoTimeout(5000);
        // A formed group whose owner is at loopback makes the plugin act as the client and connect
        // to this socket.
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        ShadowWifiP2pManager p2p = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_P2P_SERVICE));
        // The info is tied to the plugin's own private channel, so connection-info requests on
        // that channel return it.
        p2p.setConnectionInfo(ReflectionHelpers.getField(WifiP2P.GetInstance(), "channel"), info);
        // The connected NetworkInfo in the connection-changed broadcast is what leads the plugin
        // to connect to the owner below.
        send(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 13, 0, true, NetworkInfo.State.CONNECTED)));
        peer = owner.accept();
        peer.setSoTimeout(5000);
        // The same exchange as in the handshake task: the header arrives first and the owner
        // answers with the client's address.
        assertEquals("P2P_FILE_TRANSFER", new ObjectInputStream(peer.getInputStream()).readObject());
        new ObjectOutputStream(peer.getOutputStream()).writeObject(peer.getInetAddress());
        // Waits up to 100 times 50 ms for any handshake_ event; the callers check which one
        // arrived.
        for (int i = 0; i < 100 && !unity().contains("handshake_"); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /**
     * Broadcasts two devices named Phone-A and Phone-B and returns the same list for the expected
     * names.
     */
    private WifiP2pDeviceList peers() {
        WifiP2pDeviceList list = new WifiP2pDeviceList();
        for (String n : new String[] {"A", "B"}) {
            WifiP2pDevice d = new WifiP2pDevice();
            d.deviceName = "Phone-" + n;
            d.deviceAddress = "02:00:00:00:00:0" + n;
            list.update(d);
        }
        send(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, list));
        return list;
    }

    private static Intent state(int state) {
        return new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state);
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idles after sending so the receivers have handled the broadcast before send returns.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String unity() {
        return out.toString();
    }

    private static File write(File f, String s) throws IOException {
        // Creates parent folders so nested paths such as d/b.txt can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes());
        return f;
    }

    private static String entry(String name, String path, File f) {
        // Built by string concatenation without escaping, so names and paths must not contain
        // quotes or backslashes.
        return "{\"name\":\"" + name + "\",\"path\":\"" + path + "\",\"md5\":\"" + WifiP2PUtil.getFileMD5String(f) + "\"}";
    }
}
