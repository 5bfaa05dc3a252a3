// Stand-in for the native part of SysCmd (skeleton; filled in by its own issue).
package stubs;

import com.bw.spdev.SysCmd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SysCmd.class)
public class SysCmdShadow {
    static int lastErrNo;

    /** Other stand-ins report a failed call here; SysCmd.GetLastErrNo returns it. */
    public static void setLastErrNo(int errNo) {
        lastErrNo = errNo;
    }

    // TEMPORARY for the PIN-entry work (issue 5): issue 3's SysCmdShadow replaces this file.
    @Implementation
    protected static int toGetLastErrNo() {
        return lastErrNo;
    }
}
