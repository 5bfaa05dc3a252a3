// Stand-in for the native part of serial (skeleton; filled in by its own issue).
package stubs;

import com.bw.spdev.serial;

import org.robolectric.annotation.Implements;

@Implements(serial.class)
public class SerialShadow {
}
