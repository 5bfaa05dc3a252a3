// Stand-in for the native part of SpDev: the host end of the serial link to the secure processor
// (SP) and the SP's power line. The link carries commands only while a device port is open, the
// SP is powered and both ends run at the same rate (the SP's rate lives in SysCmdShadow; it powers
// up at 115200).
package stubs;

import com.bw.spdev.SpDev;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(SpDev.class)
public class SpDevShadow {
    static String port;
    static int rate;
    static boolean powered = true;

    /** Host's view: the port the link is open on, or null when closed. */
    public static String port() {
        return port;
    }

    /** 0 when a command can reach the SP, else the error number it fails with. */
    static int linkError() {
        if (port == null) {
            return -1;
        }
        if (!powered) {
            return -640;
        }
        return rate == SysCmdShadow.spRate ? 0 : -1;
    }

    @Implementation
    protected static synchronized int SpDevOpen(String portStr, int baund) {
        if (!SerialShadow.isPort(portStr) || baund <= 0) {
            return SysCmdShadow.fail(-1);
        }
        port = portStr;
        rate = baund;
        return 0;
    }

    @Implementation
    protected static synchronized int SpDevClose() {
        if (port == null) {
            return SysCmdShadow.fail(-1);
        }
        port = null;
        return 0;
    }

    /** Power up puts the SP back at its power-up rate. */
    @Implementation
    protected static synchronized int SpDevPowerCtrl(boolean bPowerOn) {
        if (bPowerOn && !powered) {
            SysCmdShadow.spRate = SysCmdShadow.POWER_UP_RATE;
        }
        powered = bPowerOn;
        return 0;
    }

    /** A new test is a new app process on a freshly powered terminal. */
    @Resetter
    public static void reset() {
        port = null;
        rate = 0;
        powered = true;
        SpDev.isOpened = false;
        ReflectionHelpers.setStaticField(SpDev.class, "sp", null);
        ReflectionHelpers.setStaticField(SpDev.class, "mContext", null);
    }
}
