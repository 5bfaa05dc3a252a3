// Stand-in for the native part of Socket (skeleton; filled in by its own issue).
package stubs;

import com.bw.help.appfun.Socket;

import org.robolectric.annotation.Implements;

@Implements(Socket.class)
public class SocketShadow {
}
