/*
 * Checks Tools.system: null or empty commands give -1, a setprop command runs and its property
 * becomes readable, and reboot returns RootdSocketShadow.NOT_RUN.
 */
package com.bw.spdev;

import static org.junit.Assert.assertEquals;

import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.DeviceRunner;
import stubs.RootdSocketShadow;

@RunWith(DeviceRunner.class)
public class ToolsTest {

    @Test
    public void rootdRunsTheCommand() {
        assertEquals(-1, Tools.system(null));
        assertEquals(-1, Tools.system(""));
        assertEquals(0, Tools.system("setprop persist.test.k v1"));
        assertEquals("v1", SystemProperties.get("persist.test.k"));
        // reboot gives NOT_RUN, not 0 as setprop does.
        assertEquals(RootdSocketShadow.NOT_RUN, Tools.system("reboot"));
    }
}
