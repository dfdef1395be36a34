/*
 * getEventString starts with "event=<name>" and appends each put as ";key=value" in insertion
 * order. It prints null as "null", uses each value's string form and adds no trailing semicolon.
 */
package com.lanrevo.plugin.wifip2p.unity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NotifyUnityEventTest {

    @Test
    public void pairsJoinedBySemicolonsWithoutTrailingOne() {
        assertEquals("event=handshake_ok", new NotifyUnityEvent("handshake_ok").getEventString());
        NotifyUnityEvent e = new NotifyUnityEvent("file_progress");
        e.putBoolean("succ", false);
        e.putString("reason", null);
        e.putInt("n", 2);
        e.putFloat("speed", 1.5f);
        assertEquals("event=file_progress;succ=false;reason=null;n=2;speed=1.5", e.getEventString());
    }
}
