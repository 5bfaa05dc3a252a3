/*
 * Exercises PED's PIN entry against the PedShadow device: dialog and EditText PIN blocks, DUKPT,
 * offline ICC verification, app-polled sessions, management keys, PSAM blocks, encrypted stripe
 * reads and touch layouts. Blocking PIN calls run on the test's main thread. The cardholder is
 * therefore simulated from daemon threads (touches, presses) or from runnables posted to the main
 * looper (whenShown, back, within), and these act while the call waits. Returned blocks are
 * checked by undoing the 3DES encryption and the PAN XOR, which recovers the clear ISO 9564 format
 * 0 block. The shared Ped singleton and the reply buffer r carry state between calls within a
 * test.
 */
package com.bw.spdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.bw.help.appfun.BCDHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.DeviceRunner;
import stubs.KeyBoardShadow;
import stubs.MagCardShadow;
import stubs.PedKeys;
import stubs.PedShadow;

@RunWith(DeviceRunner.class)
public class PedPinTest {
    static final byte[] TPK = BCDHelper.StrToBCD("0123456789ABCDEFFEDCBA9876543210");
    /**
     * The format 0 PAN field drops the check digit and keeps the rightmost 12 digits:
     * 622202123456789012 gives 123456789012, behind four zeros.
     */
    static final String PAN = "6222021234567890123";
    static final String PAN_FIELD = "0000123456789012";
    Activity act;
    Ped ped = Ped.getInstance();
    /**
     * Reply buffer for GetPin in the polled-session tests; the first bytes hold the count, block
     * or status that each return code names.
     */
    byte[] r = new byte[64];

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A cardholder touching the named keys on the pad shown, once it has focus. */
    static void touches(final String... keys) {
        // Runs on a daemon thread so the blocking PIN call on the main thread is not held up, and
        // a wait that never ends cannot keep the JVM alive.
        start(new Runnable() {
            public void run() {
                for (String k : keys) {
                    // Polls every 20 ms until PedShadow reports where the key is drawn, because
                    // the pad is only laid out once the dialog is up.
                    int[] at;
                    while ((at = PedShadow.keyOnScreen(k)) == null) Util.sleep_ms(20);
                    PedShadow.touch(at[0], at[1]);
                }
            }
        });
    }

    /** A cardholder pressing the pad's keys once the PED prompts. */
    static void presses(final String keys) {
        start(new Runnable() {
            // Keys sent before the PED is waiting for a PIN would not reach the session, so the
            // thread spins until it is.
            public void run() {
                while (!PedShadow.waitingForPin()) Util.sleep_ms(20);
                for (char c : keys.toCharArray()) PedShadow.pressKey(c);
            }
        });
    }

    /** Runs action on the main thread once a PIN dialog shows and has focus. */
    static void whenShown(final Runnable action) {
        // Re-posts itself every 20 ms, so the action runs only on the first check that finds the
        // latest dialog showing with window focus; this needs the main looper to keep running
        // while the PIN call waits.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Dialog d = ShadowDialog.getLatestDialog();
                if (d == null || !d.isShowing() || !d.getWindow().getDecorView().hasWindowFocus()) {
                    new Handler(Looper.getMainLooper()).postDelayed(this, 20);
                } else {
                    action.run();
                }
            }
        });
    }

    /** The BACK key pressed once a PIN dialog shows and has focus. */
    static void back() {
        whenShown(new Runnable() {
            public void run() {
                ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });
    }

    /** Fails the PIN call in progress on the main thread if it has not returned within ms. */
    static void within(int ms) {
        // The throw happens on the main looper, so a PIN call that is still pumping the looper
        // when ms elapses fails instead of hanging the test.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                throw new AssertionError("the PIN call did not return");
            }
        }, ms);
    }

    static void start(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    static byte[] des(byte[] key, byte[] data) throws Exception {
        // Builds a 24-byte K1|K2|K1 key from the 16-byte key: copyOf pads with zeros, and the
        // arraycopy then puts the first 8 bytes at offset 16.
        byte[] k = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k, 16, 8);
        // NoPadding needs data in whole 8-byte blocks, as both callers pass.
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
        return c.doFinal(data);
    }

    /** The clear ISO 9564 format 0 block: the block decrypted and XORed with the PAN field. */
    static String clear(byte[] key, byte[] blk, int off, String panField) throws Exception {
        byte[] b = Arrays.copyOfRange(blk, off, off + 8);
        // A null key skips decryption for blocks that come back unencrypted, as in the PSAM test.
        if (key != null) b = des(key, b);
        byte[] p = BCDHelper.StrToBCD(panField);
        for (int i = 0; i < 8; i++) b[i] ^= p[i];
        return BCDHelper.bcdToString(b, 0, 8);
    }

    static byte[] status(int errNo) {
        // Big-endian low 16 bits of the error number, as PedGetPinStatus returns them: -808 is
        // 0xFCD8, giving {0xFC, 0xD8}.
        return new byte[] {(byte) (errNo >> 8), (byte) errNo};
    }

    static void loadTpk() {
        // Loads the TPK at index 1, which the GetPinBlock calls below name as their key.
        assertEquals(0, Ped.getInstance().WriteKey(0, 0, Ped.PED_TPK, 1, 0, 16, TPK, 0, 0, null));
    }

    static String title() {
        return ((ShadowDialog) Shadow.extract(ShadowDialog.getLatestDialog())).getTitle().toString();
    }

    @Test
    public void onlinePinDialogGivesFormat0BlockUnderTpk() throws Exception {
        loadTpk();
        touches("1", "2", "3", "4", "确定");
        byte[] out = new byte[9];
        // out[0] receives the block length and out[1..8] the encrypted block; 60000 means entry
        // completed.
        assertEquals(60000, ped.GetPinBlock(act, 1, "4,5,6", PAN, null, 0, 20000, null, out));
        assertEquals(8, out[0]);
        // Format 0: nibble 0, PIN length 4, the PIN digits, then F padding; "041234FFFFFFFFFF" for
        // PIN 1234.
        assertEquals("041234FFFFFFFFFF", clear(TPK, out, 1, PAN_FIELD));
        // The block's first three bytes, printed as signed decimals, must not appear in any log
        // message.
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
            assertFalse(l.msg, l.msg.contains(out[1] + " " + out[2] + " " + out[3]));
        }
    }

    @Test
    public void fullWidthPadHasKeysAtTheEdge() throws Exception {
        loadTpk();
        Ped.PwDlgPara para = new Ped.PwDlgPara();
        // Makes the dialog as wide as the screen, so the outermost keys sit at the display edge
        // and must still be reachable by touch.
        para.dlgWidth = act.getResources().getDisplayMetrics().widthPixels;
        para.dlgBakGroundResId = android.R.color.white;
        touches("1", "2", "3", "4", "确定");
        within(15000);
        byte[] out = new byte[9];
        assertEquals(60000, ped.GetPinBlock(act, 1, "4", PAN, null, 0, 20000, para, out));
        assertEquals("041234FFFFFFFFFF", clear(TPK, out, 1, PAN_FIELD));
    }

    @Test
    public void onlinePinDialogCancelTimeoutAndNoKey() {
        byte[] out = new byte[9];
        // With no TPK loaded yet the call fails at once, and the status names the missing key.
        assertEquals(-1, ped.GetPinBlock(act, 1, "4", PAN, null, 0, 20000, null, out));
        assertArrayEquals(status(-808), ped.PedGetPinStatus());
        loadTpk();
        touches("5", "取消");
        // Touching the cancel key after a digit gives 60001.
        assertEquals(60001, ped.GetPinBlock(act, 1, "4", PAN, null, 0, 20000, null, out));
        assertArrayEquals(status(-1012), ped.PedGetPinStatus());
        // A 300 ms timeout with no key gives 60002.
        assertEquals(60002, ped.GetPinBlock(act, 1, "4", PAN, null, 0, 300, null, out));
        assertArrayEquals(status(-305), ped.PedGetPinStatus());
        back();
        within(10000);
        assertEquals(60001, ped.GetPinBlock(act, 1, "4", PAN, null, 0, 20000, null, out));
        // the tap reaches the on-screen cancel key too
        whenShown(new Runnable() {
            public void run() {
                ArrayList<View> found = new ArrayList<>();
                ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "取消", View.FIND_VIEWS_WITH_TEXT);
                // The click and the touch both hit the cancel key; the call must still return
                // 60001.
                found.get(0).performClick();
                touches("取消");
            }
        });
        assertEquals(60001, ped.GetPinBlock(act, 1, "4", PAN, null, 0, 20000, null, out));
    }

    @Test
    public void onlinePinIntoEditText() throws Exception {
        loadTpk();
        presses("98765\r");
        byte[] out = new byte[9];
        assertEquals(60000, ped.GetPinBlock(act, new EditText(act), 1, "4,5", "12345", null, 0, 20000, out));
        // PAN "12345" drops its check digit to 1234, which pads to "000000001234" behind four
        // zeros.
        assertEquals("0598765FFFFFFFFF", clear(TPK, out, 1, "0000000000001234"));
    }

    @Test
    public void dukptPinDialogAndEditTextCopyKsn() throws Exception {
        byte[] ksn = BCDHelper.StrToBCD("FFFF9876543210E00000");
        // Loads an initial key and KSN at DUKPT index 1; the PIN key and KSN actually used are
        // read back from PedKeys for comparison.
        assertEquals(0, ped.WriteTIK(1, 0, 16, BCDHelper.StrToBCD("6AC292FAA1315B4D858AB3A3D7D5933A"), ksn, 0, 0, null));
        touches("4", "3", "2", "1", "确定");
        byte[] k = new byte[11], blk = new byte[9];
        assertEquals(60000, ped.GetPinblkDukpt(act, 1, "4", PAN, null, 0, 20000, null, k, blk));
        byte[] ksnOut = new byte[11];
        // The KSN buffer holds a length byte of 10 and then the 10 KSN bytes.
        ksnOut[0] = 10;
        System.arraycopy(PedKeys.dukptKsn(1), 0, ksnOut, 1, 10);
        assertArrayEquals(ksnOut, k);
        assertEquals("044321FFFFFFFFFF", clear(PedKeys.dukptPinKey(1), blk, 1, PAN_FIELD));
        presses("5678\r");
        // The EditText form reports the same KSN bytes in k and a block under the same key.
        assertEquals(60000, ped.GetPinblkDukpt(act, new EditText(act), 1, "4", PAN, null, 0, 20000, k, blk));
        assertArrayEquals(ksnOut, k);
        assertEquals("045678FFFFFFFFFF", clear(PedKeys.dukptPinKey(1), blk, 1, PAN_FIELD));
    }

    @Test
    public void offlinePinVerify() {
        byte[] resp = new byte[3];
        EditText e = new EditText(act);
        // No ICC PIN has been set on PedShadow yet, so verification fails with status -622.
        assertEquals(-1, ped.VerifyPlainPin(act, e, 0, "4", 0, 20000, resp));
        assertArrayEquals(status(-622), ped.PedGetPinStatus());
        PedShadow.iccPin("1234");
        // Mode 2 with a null argument is refused with -60013 before any entry.
        assertEquals(-60013, ped.VerifyPlainPin(act, 0, "4", 0, 20000, 2, null, resp));
        touches("1", "2", "3", "4", "确定");
        assertEquals(60000, ped.VerifyPlainPin(act, 0, "4", 0, 20000, 1, null, resp));
        // resp holds a length byte of 2 and then the card's status word, 9000 for a matching PIN.
        assertArrayEquals(new byte[] {2, (byte) 0x90, 0}, resp);
        presses("1111\r");
        assertEquals(60000, ped.VerifyPlainPin(act, e, 0, "4", 0, 20000, resp));
        // A wrong PIN draws 63C2 from the card, the ISO 7816 "wrong, 2 tries left" form.
        assertArrayEquals(new byte[] {2, 0x63, (byte) 0xC2}, resp);
        // the status forms of cancel and timeout come back mapped, as the dialogs map them
        presses("\u001b");
        assertEquals(60001, ped.VerifyPlainPin(act, e, 0, "4", 0, 20000, resp));
        assertEquals(60002, ped.VerifyPlainPin(act, e, 0, "4", 0, 300, resp));
        assertArrayEquals(status(-305), ped.PedGetPinStatus());
        byte[] mod = new byte[128], exp = {1, 0, 1}, rnd = new byte[8];
        // A 128-byte modulus with a nonzero top byte and exponent 65537 for the enciphered-PIN
        // variant.
        mod[0] = (byte) 0xC1;
        presses("1234\r");
        assertEquals(60000, ped.VerifyCipherPin(act, 0, "4", 128, mod, 3, exp, 8, rnd, 0, 20000, 0, null, resp));
        assertArrayEquals(new byte[] {2, (byte) 0x90, 0}, resp);
        // The EditText form returns 0 at once; its result is collected with GetPin.
        assertEquals(0, ped.VerifyCipherPin(act, e, 0, "4", 128, mod, 3, exp, 8, rnd, 0, 20000, resp));
        // GetPin returns 2 when the session ends, with r[0..1] zero and the card's 9000 in
        // r[2..3].
        presses("1234\r");
        while (ped.GetPin(r) < 2) Util.sleep_ms(20);
        assertArrayEquals(new byte[] {0, 0, (byte) 0x90, 0}, Arrays.copyOf(r, 4));
    }

    @Test
    public void pinSessionsPolledByTheApp() {
        loadTpk();
        assertEquals(0, ped.PedGetPinBlkInit(1, "4", PAN, null, 0, 20000));
        // 0 means the session is open but no key has come in.
        assertEquals(0, ped.GetPin(r));
        PedShadow.pressKey('7');
        assertEquals(1, ped.GetPin(r));
        // A return of 1 reports a digit count in r[0], here one digit.
        assertEquals(1, r[0]);
        assertEquals(0, ped.PedCancleReadKey());
        // The first poll after the cancel reports -5; later polls return -1 as no session remains.
        assertEquals(-5, ped.GetPin(r));
        assertEquals(-1, ped.GetPin(r));
        byte[] keys = new byte[64];
        assertEquals(0, ped.PedGetOnlinePinBlkInit_TP(1, "4", PAN, null, 0, 20000, keys));
        byte[] lay = new byte[64];
        ped.PedGetKeyLayout_TP(lay);
        // The _TP init fills keys with the same layout PedGetKeyLayout_TP reports.
        assertArrayEquals(lay, keys);
        for (char c : "7890\r".toCharArray()) PedShadow.pressKey(c);
        assertEquals(2, ped.GetPin(r));
        // A return of 2 carries the 8-byte PIN block, its length in r[0].
        assertEquals(8, r[0]);
        assertEquals(0, ped.PedGetPinBlkInit_Pos3(1, "4", PAN, null, 0, 200, keys));
        Util.sleep_ms(250);
        // The 200 ms timeout has passed during the 250 ms sleep, so the poll reports -4.
        assertEquals(-4, ped.GetPin(r));
        // No TIK was written in this test, so DUKPT init fails with the missing-key status.
        assertEquals(-1, ped.PedGetPinblkDukptInit(1, "4", PAN, null, 0, 20000));
        assertArrayEquals(status(-808), ped.PedGetPinStatus());
        PedShadow.iccPin("1234");
        assertEquals(0, ped.PedVerifyPlainPinInit(0, "4", 0, 20000));
        for (char c : "1234\r".toCharArray()) PedShadow.pressKey(c);
        // 0x86 is the completion code of a plain offline verification session.
        assertEquals(0x86, ped.GetPin(r));
        assertEquals(0, ped.PedVerifyPlainPinInit_TP(0, "4", 0, 20000, keys));
        assertEquals(0, ped.PedVerifyCipherPinInit(0, "4", 0, null, 0, null, 0, null, 0, 20000));
        assertEquals(0, ped.PedVerifyCipherPinInit_TP(0, "4", 0, null, 0, null, 0, null, 0, 20000, keys));
        PedShadow.pressKey(0x1B);
        // The ESC key ends the last-opened cipher-PIN session with 0x87 and the cancel status
        // -1012 in r[0..1].
        assertEquals(0x87, ped.GetPin(r));
        assertArrayEquals(status(-1012), Arrays.copyOf(r, 2));
    }

    @Test
    public void managementKeysSetTwiceThenChecked() {
        touches("2", "4", "6", "8", "确定");
        // A new administrator key is entered twice: mode 0 and then mode 1, each with its own
        // dialog title.
        assertEquals(60000, ped.PedInPutManageKey(act, null, Ped.KeyOfAdministrator_A_NEW, 0));
        assertEquals("请输入新的A密码", title());
        touches("2", "4", "6", "8", "确定");
        assertEquals(60000, ped.PedInPutManageKey(act, null, Ped.KeyOfAdministrator_A_NEW, 1));
        assertEquals("请再次输入新的A密码", title());
        touches("2", "4", "6", "8", "确定");
        assertEquals(60000, ped.PedInPutManageKey(act, null, Ped.KeyOfAdministrator_A, 0));
        assertEquals("请输入A密码", title());
        touches("1", "3", "确定");
        // A PIN that does not match the stored A key gives 60003.
        assertEquals(60003, ped.PedInPutManageKey(act, null, Ped.KeyOfAdministrator_A, 0));
        touches("1", "确定");
        assertEquals(60003, ped.PedInPutManageKey(act, null, Ped.KeyOfAdministrator_B, 0));
        assertEquals("请输入B密码", title());
        // Key types that are not management keys are refused with -1 and no dialog.
        assertEquals(-1, ped.PedInPutManageKey(act, null, 0x83, 0));
        assertEquals(-1, ped.PedInPutManageKey(act, null, Ped.PED_TPK, 0));
        assertEquals(0, ped.PedAdminInitTP(Ped.KeyOfAdministrator_B_NEW));
        // the unlock pad waits for the key coordinates; BACK ends the wait for good
        back();
        within(10000);
        assertEquals(60001, ped.PedInPutManageKey(act, null, Ped.KeyOfUnLockTerminal, 0));
        assertEquals("请输入解锁密码", title());
        // Six seconds of main-looper time pass after the cancel, then the test checks that no
        // receiver is still registered for the coordinates broadcast.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(6));
        Intent coordinates = new Intent("com.android.pcitest.keyboardlayoutcoordinate");
        assertTrue(shadowOf(act.getApplication()).getReceiversForIntent(coordinates).isEmpty());
    }

    @Test
    public void psamPinBlock() throws Exception {
        byte[] card = PAN.getBytes();
        // The PAN goes in as ASCII bytes; in this test the block comes back clear.
        assertEquals(0, ped.GetPsamPinBlockIni((byte) 1, new byte[] {6}, (byte) card.length, card,
                new byte[] {0}, (byte) 4, new byte[] {0, 0x20, 0, 0}, (byte) 0, 20000));
        for (char c : "135790\r".toCharArray()) PedShadow.pressKey(c);
        // 0x93 reports a finished PSAM block: r[2] is its length and r[3..10] the block.
        assertEquals(0x93, ped.GetPin(r));
        assertEquals(8, r[2]);
        // No key is given, so clear only XORs with the PAN field; six digits give
        // "06135790FFFFFFFF".
        assertEquals("06135790FFFFFFFF", clear(null, r, 3, PAN_FIELD));
    }

    @Test
    public void encryptedStripe() throws Exception {
        byte[] tdk = BCDHelper.StrToBCD("89ABCDEF0123456776543210FEDCBA98");
        // No TDK is loaded at index 2 yet, so the read cannot start.
        assertEquals(-1, ped.PedReadEncryMagDataIni(2, 0));
        assertEquals(0, ped.WriteKey(0, 0, Ped.PED_TDK, 2, 0, 16, tdk, 0, 0, null));
        assertEquals(0, ped.PedReadEncryMagDataIni(2, 0));
        assertEquals(0, ped.PedEncryMagDetect());
        String t2 = "6222021234567890123=2512";
        MagCardShadow.swipe(null, t2, null);
        assertEquals(1, ped.PedEncryMagDetect());
        byte[] out = new byte[128];
        // out[1] holds the encrypted length; the 24-character track 2 is exactly three DES blocks,
        // which des decrypts in ECB.
        assertEquals(27, ped.PedReadEncryMagData(out));
        assertEquals(24, out[1]);
        assertEquals(t2, new String(des(tdk, Arrays.copyOfRange(out, 2, 26))).trim());
        // A read consumes the swipe, so detection is back to 0.
        assertEquals(0, ped.PedEncryMagDetect());
        assertEquals(0, ped.PedCancelReadEncryMag());
    }

    @Test
    public void touchLayoutAndHeartbeat() {
        loadTpk();
        assertEquals(0, ped.PedGetPinBlkInit(1, "4", PAN, null, 0, 20000));
        byte[] lay = new byte[72];
        // 14 bytes: two leading bytes, then 12 key codes in screen order.
        assertEquals(14, ped.PedGetKeyLayout_TP(lay));
        byte[] codes = Arrays.copyOfRange(lay, 2, 14);
        Arrays.sort(codes);
        // Sorted, the codes are Enter (0x0D), Esc (0x1B) and the ten digits.
        assertArrayEquals(new byte[] {0x0D, 0x1B, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'}, codes);
        // key i at x 100i..100i+99, y 500..559
        StringBuilder s = new StringBuilder("7360");
        // Each key takes 8 bytes: four big-endian 16-bit values from x0, 500, x1, 560; 12 keys
        // make 96 bytes, which is 0x60 after the 0x73.
        for (int i = 0; i < 12; i++) s.append(String.format("%04X01F4%04X0230", 100 * i, 100 * i + 100));
        byte[] set = BCDHelper.StrToBCD(s + "74010003");
        // 50 bytes cut the layout short and are refused; the full length is accepted.
        assertEquals(-1, ped.PedSetKeyLayout_TP(set, 50));
        assertEquals(0, ped.PedSetKeyLayout_TP(set, set.length));
        int seven = new String(lay, 2, 12).indexOf('7');
        // The first touch lands inside the key's 500..559 band; the second, at y 600, misses every
        // key, so GetPin reports one digit.
        PedShadow.touch(100 * seven + 50, 530);
        PedShadow.touch(100 * seven + 50, 600);
        assertEquals(1, ped.GetPin(r));
        assertEquals(1, r[0]);
        assertEquals(0, ped.PedHeartNotice(1));
    }
}
