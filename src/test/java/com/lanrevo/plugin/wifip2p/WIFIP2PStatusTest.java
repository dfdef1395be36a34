/*
 * Checks the gates of WIFIP2PStatus for each step in declaration order, and shows what reset
 * clears and what it keeps.
 */
package com.lanrevo.plugin.wifip2p;

import static org.junit.Assert.*;

import android.net.wifi.p2p.WifiP2pDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WIFIP2PStatusTest {

    @Test
    public void stepGates() {
        // per step: allowConnect, allowHandShake, acceptNewConnection
        String[] expected = {"TTF", "TTT", "TTT", "FFT", "FFT", "FFT", "FFT"};
        WIFIP2PStatus s = new WIFIP2PStatus();
        for (WIFIP2PStatus.WIFI_P2P_STEP step : WIFIP2PStatus.WIFI_P2P_STEP.values()) {
            s.setStep(step);
            String got = (s.allowConnect() ? "T" : "F") + (s.allowHandShake() ? "T" : "F") + (s.acceptNewConnection() ? "T" : "F");
            // Indexed by ordinal, so a step added to the enum needs a matching entry in expected.
            assertEquals(step.name(), expected[step.ordinal()], got);
        }
    }

    @Test
    public void resetClearsPeersInPlaceAndKeepsHandshake() {
        WIFIP2PStatus s = new WIFIP2PStatus();
        // The list reference is kept to show that reset empties this same list and does not
        // replace it.
        List<WifiP2pDevice> peers = s.peers;
        peers.add(new WifiP2pDevice());
        s.handShakeResult = new HandShakeTask.HandShakeResult();
        s.P2PConnected = true;
        s.setStep(WIFIP2PStatus.WIFI_P2P_STEP.STEP_TRANFERING);
        s.reset();
        assertSame(peers, s.peers);
        assertTrue(peers.isEmpty());
        assertFalse(s.P2PConnected);
        assertEquals(WIFIP2PStatus.WIFI_P2P_STEP.STEP_DEFAULT, s.getStep());
        // reset leaves the handshake result in place while clearing the connection flag, the peers
        // and the step.
        assertNotNull(s.handShakeResult);
    }
}
