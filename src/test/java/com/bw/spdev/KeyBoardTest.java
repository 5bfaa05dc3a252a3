/*
 * Tests KeyBoard together with Ped's PIN entry, with PedShadow feeding key presses and PedPinTest
 * loading the TPK and turning PIN blocks back into clear fields. Keys are read only between Open
 * and Close, a PIN entry started with PedGetPinBlkInit keeps keys away from Read, and EnterPwd
 * returns once the entry ends, in both its dialog form and its EditText form.
 */
package com.bw.spdev;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import stubs.DeviceRunner;
import stubs.PedShadow;

@RunWith(DeviceRunner.class)
public class KeyBoardTest {
    Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    KeyBoard kb = KeyBoard.getInstance();
    Ped ped = Ped.getInstance();

    @Test
    public void keypadReadsKeysOutsidePinEntry() {
        byte[] b = new byte[8];
        // Before Open there is no key to read, so -1.
        assertEquals(-1, kb.SGetKeyvalueFunction());
        assertEquals(0, kb.Open((byte) 2));
        for (char c : "5\r9".toCharArray()) PedShadow.pressKey(c);
        assertEquals('5', kb.SGetKeyvalueFunction());
        // The first key went to SGetKeyvalueFunction; Read then returns the count of bytes it
        // stored, one here, the carriage return.
        assertEquals(1, kb.Read(b));
        assertEquals(0x0D, b[0]);
        assertEquals(0, kb.SGetKeyvalueFunction());
        PedPinTest.loadTpk();
        assertEquals(0, ped.PedGetPinBlkInit(1, "4", PedPinTest.PAN, null, 0, 20000));
        PedShadow.pressKey('3');
        // With a PIN entry running, the key press does not reach Read, which returns 0.
        assertEquals(0, kb.Read(b));
        assertEquals(0, kb.Close());
        assertEquals(-1, kb.Read(b));
        // After TestIni, PedCancleReadKey and GetPin, a key pressed reaches SGetKeyvalueFunction
        // again.
        assertEquals(0, kb.TestIni((byte) 1));
        ped.PedCancleReadKey();
        ped.GetPin(b);
        PedShadow.pressKey('8');
        assertEquals('8', kb.SGetKeyvalueFunction());
    }

    @Test
    public void enterPwdDialog() throws Exception {
        PedPinTest.loadTpk();
        assertEquals(0, ped.PedGetPinBlkInit(1, "4", PedPinTest.PAN, null, 0, 20000));
        PedPinTest.presses("2580\r");
        byte[] blk = new byte[9];
        // Entry ended by "\r" returns 60000, and the block, decrypted under the TPK and combined
        // with the PAN field, gives length 04, digits 2580 and F padding.
        assertEquals(60000, kb.EnterPwd(act, blk, null));
        assertEquals("042580FFFFFFFFFF", PedPinTest.clear(PedPinTest.TPK, blk, 1, PedPinTest.PAN_FIELD));
        assertEquals(0, ped.PedGetPinBlkInit(1, "4", PedPinTest.PAN, null, 0, 20000));
        PedPinTest.back();
        PedPinTest.within(10000);
        // The same entry ended through back() returns 60001 instead.
        assertEquals(60001, kb.EnterPwd(act, blk, null));
    }

    /** EnterPwd(EditText) on a worker while the main looper runs, as an app calls it. */
    int enterPwdOnWorker(final byte[] blk) throws Exception {
        // A one-element array carries the worker's result out of the anonymous Runnable.
        final int[] ret = new int[1];
        final EditText e = new EditText(act);
        Thread t = new Thread(new Runnable() {
            public void run() {
                ret[0] = kb.EnterPwd(act, e, blk, null);
            }
        });
        t.setDaemon(true);
        t.start();
        // The main looper is idled in 50 ms steps while the worker waits, so anything EnterPwd
        // posts to the main thread gets run; the loop stops when the worker ends or after 1000
        // rounds.
        for (int i = 0; i < 1000 && t.isAlive(); i++) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // A bounded join: if the worker is still stuck, ret[0] stays 0 and the assertion fails
        // instead of the test hanging.
        t.join(100);
        return ret[0];
    }

    @Test
    public void enterPwdIntoEditTextEnds() throws Exception {
        PedPinTest.loadTpk();
        byte[] keys = new byte[64], blk = new byte[9];
        assertEquals(0, ped.PedGetPinBlkInit_Pos3(1, "4", PedPinTest.PAN, null, 0, 20000, keys));
        PedPinTest.presses("1470\r");
        assertEquals(60000, enterPwdOnWorker(blk));
        assertEquals("041470FFFFFFFFFF", PedPinTest.clear(PedPinTest.TPK, blk, 1, PedPinTest.PAN_FIELD));
        assertEquals(0, ped.PedGetPinBlkInit_Pos3(1, "4", PedPinTest.PAN, null, 0, 20000, keys));
        // Escape after one digit ends the entry, which returns 60001.
        PedPinTest.presses("1\u001b");
        assertEquals(60001, enterPwdOnWorker(blk));
    }
}
