// Stand-in for the native part of IccReader (skeleton; filled in by its own issue).
package stubs;

import com.bw.spdev.IccReader;

import org.robolectric.annotation.Implements;

@Implements(IccReader.class)
public class IccReaderShadow {
}
