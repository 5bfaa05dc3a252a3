/*
 * Opens, writes, reads and closes a TtyDev port, including the failures after close. It also
 * checks that a zero rate or an empty or unknown port name makes open fail.
 */
package com.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.DeviceRunner;

@RunWith(DeviceRunner.class)
public class TtyDevTest {

    @Test
    public void portCarriesBytesBack() {
        TtyDev tty = new TtyDev(TtyDev.Native_CCDCOM0_NAME);
        // the rate is taken at the next open
        tty.ttyInit(0, 8, 0, 1, false);
        // The rate of 0 set above makes this open fail.
        assertEquals(-1, tty.ttyOpen(TtyDev.O_RDWR));
        assertFalse(tty.isOpened());
        tty.ttyInit(9600, 8, 0, 1, 0, 0);
        assertTrue(tty.ttyOpen(TtyDev.O_RDWR) > 0);
        assertTrue(tty.isOpened());
        // Starting at offset 1, 3 bytes are written: {1, 2, 3}.
        assertEquals(3, tty.ttyWrite(new byte[] {9, 1, 2, 3}, 1, 3));
        byte[] rcv = new byte[6];
        // Up to 4 bytes go in from index 2; the 3 echoed bytes fill indexes 2 to 4.
        assertEquals(3, tty.ttyRead(rcv, 2, 4));
        assertArrayEquals(new byte[] {0, 0, 1, 2, 3, 0}, rcv);
        assertEquals(0, tty.ttyClose());
        assertFalse(tty.isOpened());
        // Once closed, the port refuses writes, and closing it a second time fails too.
        assertEquals(-1, tty.ttyWrite(rcv, 0, 1));
        assertEquals(-1, tty.ttyClose());
    }

    @Test
    public void emptyOrUnknownPortDoesNotOpen() {
        assertEquals(-1, new TtyDev("").ttyOpen(TtyDev.O_RDWR));
        assertEquals(-1, new TtyDev("/dev/ttyXYZ").ttyOpen(TtyDev.O_RDWR));
        // send opens lazily, and fails the same way
        assertEquals(-1, new TtyDev("/dev/ttyXYZ").ttyWrite(new byte[1], 0, 1));
    }
}
