// Stand-in for the native part of KeyBoard: the SP's physical keypad read outside PIN entry.
// Keys come from PedShadow.pressKey (host's part); while a PIN session runs they go to the PED
// and are never readable here. Open(n) holds up to n keys, TestIni(mode) opens (mode != 0) or
// closes the keypad for a key test; reads on a closed keypad fail with -1.
package stubs;

import com.bw.spdev.KeyBoard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayDeque;

@Implements(KeyBoard.class)
public class KeyBoardShadow {
    static boolean open;
    static int max;
    static ArrayDeque<Integer> keys = new ArrayDeque<Integer>();

    @Resetter
    public static synchronized void reset() {
        open = false;
        keys.clear();
    }

    static synchronized void keyPressed(int keyCode) {
        if (open && keys.size() < max) keys.add(keyCode);
    }

    @Implementation
    protected static synchronized int KeyBoardOpen(byte bKeyCount) {
        open = true;
        max = bKeyCount & 0xFF;
        keys.clear();
        return 0;
    }

    @Implementation
    protected static synchronized int KeyBoardTestIni(byte bMode) {
        if (bMode == 0) return KeyBoardClose();
        return KeyBoardOpen((byte) 0xFF);
    }

    /** The keys pressed since the last read, one code a byte; the count is returned. */
    @Implementation
    protected static synchronized int KeyBoardRead(byte[] bKeyValue) {
        if (!open) return SysCmdShadow.fail(-627);
        int n = 0;
        while (!keys.isEmpty() && n < bKeyValue.length) bKeyValue[n++] = (byte) (int) keys.poll();
        return n;
    }

    /** The next key pressed, 0 when none. */
    @Implementation
    protected static synchronized int GetKeyvalue() {
        if (!open) return SysCmdShadow.fail(-627);
        return keys.isEmpty() ? 0 : keys.poll();
    }

    @Implementation
    protected static synchronized int KeyBoardClose() {
        open = false;
        keys.clear();
        return 0;
    }
}
