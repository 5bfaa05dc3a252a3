/*
 * Exercises SpDev, the serial link to the SP, against SpDevShadow: opening and closing, rate
 * switches, power cycling and the choice of port from system properties. SysGetSpVersion serves as
 * the probe; it returns null whenever the SP cannot be reached at the current link settings. The
 * tests follow each step with the probe to show which ends of the link agree on the rate.
 */
package com.bw.spdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.DeviceRunner;
import stubs.SpDevShadow;

@RunWith(DeviceRunner.class)
public class SpDevTest {
    private final SpDev sp = SpDev.getInstance();
    private final SysCmd sys = SysCmd.getInstance();

    @Test
    public void linkOpensSwitchesRateAndCloses() {
        assertEquals(0, sp.SpDevCreate());
        assertTrue(SpDev.isOpened);
        assertEquals(Util.PortNum_General, SpDevShadow.port());
        assertNotNull(sys.SysGetSpVersion());
        assertEquals(0, sp.SpDevRelease());
        // After release the SP cannot be reached, so the version is null.
        assertNull(sys.SysGetSpVersion());
        // both ends move to the new rate
        assertEquals(0, sp.SpDevCreate(230400));
        assertEquals(230400, sp.GetSpDevDefaultBaund());
        assertNotNull(sys.SysGetSpVersion());
        // power up puts the SP back at 115200 until the link follows
        assertEquals(0, sp.SpDevPowerOff());
        assertNull(sys.SysGetSpVersion());
        assertEquals(0, sp.SpDevPowerOn());
        // After power on the SP runs at 115200 while the link is still at 230400, so the probe
        // fails until the refresh.
        assertNull(sys.SysGetSpVersion());
        assertEquals(0, sp.SpDevRefresh(115200));
        assertNotNull(sys.SysGetSpVersion());
    }

    @Test
    public void onlyListedRatesBecomeDefault() {
        for (int rate : new int[] {57600, 115200, 230400, 256000, 1000000}) {
            sp.SetSpDevDefaultBaund(rate);
            assertEquals(rate, sp.GetSpDevDefaultBaund());
        }
        // Each of these rates is ignored and the default stays 1000000, the last accepted rate.
        for (int rate : new int[] {0, -115200, 9600, 921600}) {
            sp.SetSpDevDefaultBaund(rate);
            assertEquals(1000000, sp.GetSpDevDefaultBaund());
        }
    }

    @Test
    public void posttyPicksThePort() {
        SystemProperties.set("ro.config.postty", "/dev/ttyMUX3");
        assertEquals(0, sp.SpDevCreate());
        // Plain SpDevCreate still uses the general port.
        assertEquals(Util.PortNum_General, SpDevShadow.port());
        sp.SpDevRelease();
        assertEquals(0, sp.SpDevCreate(115200));
        // With ttyMUX3 configured, the rate form reports device 3 while the port stays the general
        // one.
        assertEquals(3, sys.SysGetCurrentDev());
        assertEquals(0, sp.SpDevRefresh(115200));
        assertEquals(Util.PortNum_General, SpDevShadow.port());
        // /dev/ttyMUX1 reopens there; with the keyboard service on, it is told the rate
        SystemProperties.set("ro.config.postty", "/dev/ttyMUX1");
        assertEquals(0, sp.SpDevRefresh(115200));
        assertEquals("/dev/ttyMUX1", SpDevShadow.port());
        SystemProperties.set("ro.pos.keyboard.enable", "true");
        // With the keyboard service enabled and no app context, a rate change fails.
        assertEquals(-1, sp.SpDevRefresh(230400));
        Application app = RuntimeEnvironment.getApplication();
        sp.SpDevSetAppContext(app);
        assertEquals(0, sp.SpDevRefresh(230400));
        // With a context set, the rate change is broadcast with the new rate in the "sp_rate"
        // extra.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.sp_switch_rate", sent.getAction());
        assertEquals(230400, sent.getIntExtra("sp_rate", 0));
    }
}
