// Stand-in for the native part of Echo (skeleton; filled in by its own issue).
package stubs;

import com.bw.spdev.Echo;

import org.robolectric.annotation.Implements;

@Implements(Echo.class)
public class EchoShadow {
}
