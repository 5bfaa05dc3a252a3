/*
 * Swipes tracks through MagCardShadow and reads them back with MagCard, checking the codes before
 * InitDev, before a swipe and after CancelDev, and the length-prefixed layout of single-track and
 * all-track reads.
 */
package com.bw.spdev;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.DeviceRunner;
import stubs.MagCardShadow;

@RunWith(DeviceRunner.class)
public class MagCardTest {
    static final String T1 = "B6225880012345678^ZHANG/SAN^2912101", T2 = "6225880012345678=2912101";
    MagCard mag = MagCard.getInstance();
    byte[] out = new byte[256];

    @Test
    public void swipedTracksComeBack() {
        assertEquals(-623, mag.CheckDev()); // not initialised
        assertEquals(0, mag.InitDev());
        assertEquals(-622, mag.CheckDev());
        assertEquals(-622, mag.GetAllStripInfo(out));
        MagCardShadow.swipe(T1, T2, null);
        assertEquals(0, mag.CheckDev());
        assertEquals(0, mag.GetSingleStripInfo(2, out));
        assertEquals(T2, new String(out, 1, out[0]));
        assertEquals(-627, mag.GetSingleStripInfo(4, out));
        // GetAllStripInfo packs tracks one to three in order, each as a length byte followed by
        // its bytes; an absent track is a zero length, so three tracks take at least three bytes.
        assertEquals(0, mag.GetAllStripInfo(out));
        assertEquals(T1, new String(out, 1, out[0]));
        int at = 1 + out[0];
        assertEquals(T2, new String(out, at + 1, out[at]));
        assertEquals(0, out[at + 1 + out[at]]); // no track 3
        assertEquals(0, mag.CancelDev());
        assertEquals(-622, mag.CheckDev());
    }
}
