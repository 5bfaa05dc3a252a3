// Stand-in for the native part of Ssl (skeleton; filled in by its own issue).
package stubs;

import com.bw.help.appfun.Ssl;

import org.robolectric.annotation.Implements;

@Implements(Ssl.class)
public class SslShadow {
}
