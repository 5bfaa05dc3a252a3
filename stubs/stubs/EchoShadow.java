// Stand-in for the native part of Echo: the secure processor sends back what it is sent over the
// SpDev link; the call returns how many bytes came back (-1 when the link is down or the length
// does not fit the buffer).
package stubs;

import com.bw.spdev.Echo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Echo.class)
public class EchoShadow {

    @Implementation
    protected static int EchoFunc(byte[] bufIn, int bufInLen) {
        if (bufIn == null || bufInLen <= 0 || bufInLen > bufIn.length) {
            return SysCmdShadow.fail(-1);
        }
        if (SysCmdShadow.linkDown()) {
            return -1;
        }
        return bufInLen;
    }
}
