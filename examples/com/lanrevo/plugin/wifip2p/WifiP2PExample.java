/*
 * Drives a Wi-Fi P2P session between two WifiP2P objects in one Robolectric process: the Unity
 * side is reached only through WifiP2PUnityDirectCall's static calls, and the other phone is
 * driven directly. The test plays the system by broadcasting P2P state, peer and connection
 * intents and by setting per-channel connection info on the P2P shadow, idling the main looper
 * after each broadcast so the receivers run. Once both handshakes report a result, the other phone
 * serves a share folder and the Unity side fetches a JSON file list into a save folder. The MD5 of
 * each received file is then printed beside that of the sent file.
 */
package com.lanrevo.plugin.wifip2p;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.lanrevo.plugin.wifip2p.filetransfer.FileTransferRequest;
import com.lanrevo.plugin.wifip2p.filetransfer.v2.FileServer_v2;
import com.lanrevo.plugin.wifip2p.unity.WifiP2PUnityDirectCall;
import com.lanrevo.plugin.wifip2p.unity.WifiP2PUnityDirectCallTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Random;

/**
 * Wi-Fi P2P example: does Unity's part through WifiP2PUnityDirectCall, and the system's part with
 * Robolectric's Wi-Fi P2P shadow and the broadcasts the system would send. A second WifiP2P plays
 * the other phone: it forms the group, owns it at 127.0.0.1 and serves the files.
 * Run: mvn -o -q test -Dtest=WifiP2PExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiP2PUnityDirectCallTest.P2pShadow.class)
public class WifiP2PExample {

    @Test
    public void run() throws Exception {
        // Each phone runs its handshake on its own thread, as two phones would; the short pause
        // lets the one started first (the group owner) listen before the other connects.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            // Each task gets its own thread, and the test thread then sleeps 300 ms before the
            // next submission, so the task submitted first always has at least that head start.
            new Thread(r).start();
            pause(300);
        });
        // Both activities come from the same Robolectric application. The P2P shadow extracted
        // from unityPhone's service is later given connection info for both phones' channels.
        Activity unityPhone = Robolectric.buildActivity(Activity.class).setup().get();
        Activity otherPhone = Robolectric.buildActivity(Activity.class).setup().get();
        WifiP2P other = new WifiP2P();
        // The other phone's listener prints each event. A list payload, such as the peer list, is
        // printed as its size.
        other.init(otherPhone, (event, data) -> System.out.println("    other phone: " + event + " "
                + (data instanceof java.util.List ? ((java.util.List<?>) data).size() + " peers" : data)));

        step("Unity: Init");
        // The game object and method names given here are the target of the replies sent to Unity.
        // The instance GetInstance returns afterwards is the one whose channel, status and
        // fClient_v2 the test reads.
        WifiP2PUnityDirectCall.Init(unityPhone, "WifiP2PManager", "OnWifiP2PEvent", false);
        WifiP2P unity = WifiP2P.GetInstance();

        step("system: P2P enabled");
        // P2P is reported enabled before the other phone creates its group.
        send(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        other.createGroup();

        step("Unity: StartDiscover");
        WifiP2PUnityDirectCall.StartDiscover();
        idle();

        step("system: peers changed, two devices");
        // The two devices keep the order in which update adds them, and the Connect calls below
        // choose from this list by index.
        WifiP2pDeviceList peers = new WifiP2pDeviceList();
        peers.update(device("Tablet-A", "02:00:00:00:00:0a"));
        peers.update(device("Phone-B", "02:00:00:00:00:0b"));
        send(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, peers));

        // With two peers listed, index "5" is the invalid case. The valid "1" follows on the same
        // list.
        step("Unity: Connect(\"5\") (no such device)");
        WifiP2PUnityDirectCall.Connect("5");

        step("Unity: Connect(\"1\")");
        WifiP2PUnityDirectCall.Connect("1");
        idle();

        step("system: connected, group formed, owner at 127.0.0.1");
        ShadowWifiP2pManager p2p = Shadow.extract(unityPhone.getSystemService(Context.WIFI_P2P_SERVICE));
        // The Unity side is a client and the other phone is the owner. Both see the loopback owner
        // address, so the two handshake sockets meet on this machine.
        p2p.setConnectionInfo(unity.channel, info(false));
        p2p.setConnectionInfo(other.channel, info(true));
        // The arguments are the detailed state, the network type TYPE_WIFI_P2P, subtype 0,
        // available = true, and the coarse state.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        send(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));
        // This waits up to 100 polls of 50 ms plus idling, about 5 s, for both statuses to hold a
        // handshake result. It goes on either way.
        for (int i = 0; i < 100 && (unity.status.handShakeResult == null || other.status.handShakeResult == null); i++) {
            pause(50);
            idle();
        }

        File base = Files.createTempDirectory("wifip2p").toFile();
        File shareRoot = new File(base, "share"), saveRoot = new File(base, "save");
        File a = write(new File(shareRoot, "readme.txt"), "two phones, one group\n".getBytes());
        // 300,000 bytes from seed 7, placed under a subfolder, so the client must create maps/
        // inside the save root.
        byte[] big = new byte[300_000];
        new Random(7).nextBytes(big);
        File b = write(new File(shareRoot, "maps/level1.bin"), big);
        // intro.txt is written with identical bytes in both roots, so its listed MD5 already
        // matches the copy in save/. The server's output shows how that entry is treated.
        File c = write(new File(shareRoot, "intro.txt"), "already here\n".getBytes());
        write(new File(saveRoot, "intro.txt"), "already here\n".getBytes());
        // The list has four entries. missing.txt has a fixed MD5 and no file in the share root, so
        // the server has nothing to send for it.
        String json = "[" + entry(a, "/readme.txt") + "," + entry(b, "/maps/level1.bin") + ","
                + "{\"name\":\"missing.txt\",\"path\":\"/missing.txt\",\"md5\":\"0123456789abcdef0123456789abcdef\"},"
                + entry(c, "/intro.txt") + "]";

        step("other phone: file server on " + shareRoot.getName() + "/; save/intro.txt is already there with the right MD5");
        other.startFileServerV2(new FileServer_v2.FileServerObserver() {
            @Override
            public void onServerTransferProgress(boolean ok, boolean list, FileTransferRequest req, String phase,
                    FileServer_v2.SessionErrorReason reason, String msg) {
                System.out.println("    other phone: sent " + (req == null ? null : req.name) + " ok=" + ok
                        + (reason == null ? "" : " " + reason));
            }

            @Override
            public void onServerEvent(FileServer_v2.ServerEvent event, Object arg) {
                System.out.println("    other phone: server " + event);
            }
        }, shareRoot.getPath());

        step("Unity: StartFileClient(" + json + ", save/)");
        System.out.println("  returned " + WifiP2PUnityDirectCall.StartFileClient(json, saveRoot.getPath()));
        // join with a limit returns when the thread ends or the time passes, so a stuck transfer
        // cannot hang the test.
        unity.fClient_v2.join(20000);
        other.fServer_v2.join(5000);
        // Only the two files that exist solely on the sending side are compared. intro.txt was
        // already present, and missing.txt was never written.
        for (String path : new String[] {"/readme.txt", "/maps/level1.bin"}) {
            File got = new File(saveRoot, path);
            System.out.println("  received " + path + " md5 " + WifiP2PUtil.getFileMD5String(got) + ", sent "
                    + WifiP2PUtil.getFileMD5String(new File(shareRoot, path)));
        }

        step("system: P2P disabled");
        send(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
    }

    private static void step(String s) {
        System.out.println("\n> " + s);
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Under Robolectric, a sent broadcast reaches its receivers only when the main looper
        // runs, so each send idles it at once.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private static WifiP2pDevice device(String name, String address) {
        WifiP2pDevice d = new WifiP2pDevice();
        d.deviceName = name;
        d.deviceAddress = address;
        d.status = WifiP2pDevice.AVAILABLE;
        return d;
    }

    private static WifiP2pInfo info(boolean owner) throws IOException {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = owner;
        // A literal address needs no lookup. The method still declares IOException because
        // getByName can throw UnknownHostException.
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        return info;
    }

    private static File write(File f, byte[] data) throws IOException {
        // mkdirs creates nested folders such as maps/ before the file is opened.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    private static String entry(File f, String path) {
        // The MD5 is computed from the file as just written, and the path is the one given
        // relative to the roots, so each entry describes exactly the bytes on the share side.
        return "{\"name\":\"" + f.getName() + "\",\"path\":\"" + path + "\",\"md5\":\"" + WifiP2PUtil.getFileMD5String(f) + "\"}";
    }
}
