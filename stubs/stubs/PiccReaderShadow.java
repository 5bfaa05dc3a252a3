// Stand-in for the native part of PiccReader (skeleton; filled in by its own issue).
package stubs;

import com.bw.spdev.PiccReader;

import org.robolectric.annotation.Implements;

@Implements(PiccReader.class)
public class PiccReaderShadow {
}
