// Stand-in for the native part of com.bw.spdev.serial: the terminal's serial ports, each with a
// loopback plug, so what is sent on a handle can be read back from it. Only the device's port
// names open (the SP port /dev/ttyS0-3, the gadget ports /dev/ttyGS0-2, the muxed /dev/ttyMUX0-5),
// at a rate above 0; handles start at 3 as file descriptors do.
package stubs;

import com.bw.spdev.serial;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

@Implements(serial.class)
public class SerialShadow {
    static final Object lock = new Object();
    static Map<Integer, ByteArrayOutputStream> ports = new HashMap<Integer, ByteArrayOutputStream>();
    static int nextHd = 3;

    /** Whether name is one of the device's tty ports. */
    static boolean isPort(String name) {
        return name != null && name.matches("/dev/tty(S[0-3]|GS[0-2]|MUX[0-5])");
    }

    @Implementation
    protected static int comopen(String commname, int baund) {
        synchronized (lock) {
            if (!isPort(commname) || baund <= 0) {
                return SysCmdShadow.fail(-1);
            }
            ports.put(nextHd, new ByteArrayOutputStream());
            return nextHd++;
        }
    }

    @Implementation
    protected static int comsend(int hd, byte[] buf, int buflen, int timeout) {
        synchronized (lock) {
            ByteArrayOutputStream line = ports.get(hd);
            if (line == null || buf == null || buflen < 0 || buflen > buf.length) {
                return SysCmdShadow.fail(-1);
            }
            line.write(buf, 0, buflen);
            lock.notifyAll();
            return buflen;
        }
    }

    /** Waits up to timeout ms for bytes; 0 when none came. */
    @Implementation
    protected static int comread(int hd, byte[] buf, int buflen, int timeout) {
        synchronized (lock) {
            if (buf == null || buflen < 0) {
                return SysCmdShadow.fail(-1);
            }
            long end = System.currentTimeMillis() + Math.max(timeout, 0);
            while (ports.containsKey(hd) && ports.get(hd).size() == 0
                    && System.currentTimeMillis() < end) {
                try {
                    lock.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            ByteArrayOutputStream line = ports.get(hd);
            if (line == null) {
                return SysCmdShadow.fail(-1);
            }
            return take(line, buf, Math.min(buflen, buf.length));
        }
    }

    @Implementation
    protected static int comclose(int hd) {
        synchronized (lock) {
            if (ports.remove(hd) == null) {
                return SysCmdShadow.fail(-1);
            }
            lock.notifyAll();
            return 0;
        }
    }

    /** Moves up to max bytes from the front of line into buf; returns the count. */
    static int take(ByteArrayOutputStream line, byte[] buf, int max) {
        byte[] all = line.toByteArray();
        int n = Math.min(max, all.length);
        System.arraycopy(all, 0, buf, 0, n);
        line.reset();
        line.write(all, n, all.length - n);
        return n;
    }

    @Resetter
    public static void reset() {
        synchronized (lock) {
            ports.clear();
            nextHd = 3;
        }
    }
}
