// Stand-in for the native part of SRsa (skeleton; filled in by its own issue).
package stubs;

import com.bw.help.appfun.SRsa;

import org.robolectric.annotation.Implements;

@Implements(SRsa.class)
public class SRsaShadow {
}
