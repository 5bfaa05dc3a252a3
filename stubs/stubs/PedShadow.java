// Stand-in for the native part of Ped (skeleton; filled in by its own issue).
package stubs;

import com.bw.spdev.Ped;

import org.robolectric.annotation.Implements;

@Implements(Ped.class)
public class PedShadow {
}
