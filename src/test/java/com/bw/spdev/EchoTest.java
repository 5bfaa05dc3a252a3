/*
 * Checks that Echo sends bytes through the SP and returns the count echoed back, both as raw bytes
 * and as hex text, and gives -1 once the SP is released.
 */
package com.bw.spdev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.DeviceRunner;

@RunWith(DeviceRunner.class)
public class EchoTest {

    @Test
    public void spEchoesBytesAndHex() {
        SpDev.getInstance().SpDevCreate();
        Echo echo = new Echo();
        assertEquals(5, echo.test(new byte[] {1, 2, 3, 4, 5}, 5));
        assertEquals(2, echo.test("A1B2"));
        // an odd last hex digit is not counted
        assertEquals(1, echo.test("A1B"));
        SpDev.getInstance().SpDevRelease();
        assertEquals(-1, echo.test("A1B2"));
    }
}
