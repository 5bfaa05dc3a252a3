// Stand-in for the native part of SpDev (skeleton; filled in by its own issue).
package stubs;

import com.bw.spdev.SpDev;

import org.robolectric.annotation.Implements;

@Implements(SpDev.class)
public class SpDevShadow {
}
