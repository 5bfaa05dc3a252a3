// Stand-in for the native part of Socket (netConnectFunc/netSendFunc/netRecvFunc/netCloseFunc):
// a real TCP connection made with java.net.Socket, one at a time as the static natives imply.
// Results: connect/close 0, send the bytes sent, recv the bytes read (0 when timeOut
// milliseconds pass with nothing, timeOut <= 0 waits 1 ms); errors: CONNECT_FAILED (bad port,
// refused, unreachable), NOT_CONNECTED, CLOSED (peer closed, recv), IO_FAILED (send/recv broke).
// A failed call also sets SysCmd.GetLastErrNo to that code.
package stubs;

import static stubs.SysCmdShadow.failWith;

import com.bw.help.appfun.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

@Implements(Socket.class)
public class SocketShadow {
    public static final int CONNECT_FAILED = -1;
    public static final int NOT_CONNECTED = -2;
    public static final int CLOSED = -3;
    public static final int IO_FAILED = -4;
    static final int CONNECT_TIMEOUT_MS = 10000;

    static java.net.Socket conn;

    @Implementation
    protected static int netConnectFunc(String strIp, String strPort) {
        reset();
        java.net.Socket s = new java.net.Socket();
        try {
            s.connect(new InetSocketAddress(strIp, Integer.parseInt(strPort.trim())),
                    CONNECT_TIMEOUT_MS);
        } catch (IOException | RuntimeException e) {
            close(s);
            return failWith(CONNECT_FAILED);
        }
        conn = s;
        return 0;
    }

    @Implementation
    protected static int netCloseFunc() {
        if (conn == null) {
            return failWith(NOT_CONNECTED);
        }
        close(conn);
        conn = null;
        return 0;
    }

    @Implementation
    protected static int netRecvFunc(byte[] bufr, int maxl, long timeOut) {
        return recv(conn, bufr, maxl, timeOut);
    }

    @Implementation
    protected static int netSendFunc(byte[] bufSend, int len) {
        return send(conn, bufSend, len);
    }

    @Resetter
    public static void reset() {
        close(conn);
        conn = null;
    }

    // shared with SslShadow, whose socket is a java.net.Socket too
    static int send(java.net.Socket s, byte[] data, int len) {
        if (s == null) {
            return failWith(NOT_CONNECTED);
        }
        try {
            s.getOutputStream().write(data, 0, len);
            s.getOutputStream().flush();
            return len;
        } catch (IOException e) {
            return failWith(IO_FAILED);
        }
    }

    static int recv(java.net.Socket s, byte[] data, int maxlen, long timeOut) {
        if (s == null) {
            return failWith(NOT_CONNECTED);
        }
        try {
            s.setSoTimeout((int) Math.max(1, Math.min(timeOut, Integer.MAX_VALUE)));
            int n = s.getInputStream().read(data, 0, maxlen);
            return n < 0 ? failWith(CLOSED) : n;
        } catch (SocketTimeoutException e) {
            return 0;
        } catch (IOException e) {
            return failWith(IO_FAILED);
        }
    }

    static void close(java.net.Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }
}
