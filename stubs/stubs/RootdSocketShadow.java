// Stand-in for the rootd daemon that Tools.system talks to over the reserved local socket
// "rootd": it carries out "setprop KEY VALUE" with SystemProperties.set and replies 0; any other
// command is not run here and gets 127, as a shell answers a command it cannot run. The result
// goes back as 4 big-endian bytes. Sockets to other names keep Robolectric's behaviour.
package stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.SystemProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(LocalSocket.class)
public class RootdSocketShadow {
    public static final String ROOTD = "rootd";
    public static final int NOT_RUN = 127;

    @RealObject private LocalSocket socket;
    private ByteArrayOutputStream command;
    private InputStream reply;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (ROOTD.equals(endpoint.getName())
                && endpoint.getNamespace() == LocalSocketAddress.Namespace.RESERVED) {
            command = new ByteArrayOutputStream();
            return;
        }
        reflector(SocketReflector.class, socket).connect(endpoint);
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (command == null) {
            return reflector(SocketReflector.class, socket).getOutputStream();
        }
        return command;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (command == null) {
            return reflector(SocketReflector.class, socket).getInputStream();
        }
        // the daemon answers once the whole command is written
        return new InputStream() {
            @Override
            public int read() throws IOException {
                return reply().read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return reply().read(b, off, len);
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (command == null) {
            reflector(SocketReflector.class, socket).close();
        }
        // A rootd socket here never opened a real socket, so closing it only drops the command and
        // reply, while LocalSocket.close closes its underlying socket.
        command = null;
        reply = null;
    }

    private InputStream reply() {
        if (reply == null) {
            int result = run(command.toString());
            reply = new ByteArrayInputStream(ByteBuffer.allocate(4).putInt(result).array());
        }
        return reply;
    }

    private static int run(String cmd) {
        String[] words = cmd.trim().split("\\s+", 3);
        if (words.length == 3 && words[0].equals("setprop")) {
            SystemProperties.set(words[1], words[2]);
            return 0;
        }
        return NOT_RUN;
    }

    @ForType(LocalSocket.class)
    interface SocketReflector {
        @Direct
        void connect(LocalSocketAddress endpoint) throws IOException;

        @Direct
        OutputStream getOutputStream() throws IOException;

        @Direct
        InputStream getInputStream() throws IOException;

        @Direct
        void close() throws IOException;
    }
}
