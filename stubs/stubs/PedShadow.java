// Stand-in for the native part of Ped: the PIN pad of the SP. It keeps one PIN session at a time
// (online PIN under a TPK, DUKPT, offline PIN verify against the card, PSAM, management keys),
// the pad's key order and the key rectangles the dialog registers, and reads the encrypted
// stripe from the card stand-in. Keys and crypto are kept in PedKeys.
// Host's part: touch(x, y) and pressKey(code) are the cardholder's keys, keyOnScreen(label)
// where a key shows on the pad, waitingForPin() tells
// whether the pad prompts, iccPin(pin) puts a card holding that offline PIN in the slot.
//
// PedReadResult answers as the callers decode it: 0 nothing new, 1 with the digit count in
// byte 0, and when the PIN is entered:
//   touch sessions (PedGetOnlinePinBlkInitTP, PedGetPinBlockNew): 2, [len][ISO 9564-0 block];
//   keypad and DUKPT sessions: 0x83, [status 2][len][block][KSN len][KSN];
//   offline PIN verify: 0x86 (plain) / 0x87 (cipher), [status 2][SW1 SW2] of the card;
//   management keys: 0x86, [status 2][90 00]; PSAM: 0x93, [status 2][len][block].
// Cancel and timeout give -5 and -4, or the statuses -1012 and -305 in the 0x86/0x87 forms;
// a wrong management key gives -316, a new one entered differently the second time -317.
// A failed call gives -1 with its error number in SysCmd (-808 no key, -622 no card,
// -627 no PIN session or no such management key, -657 bad layout).
package stubs;

import static stubs.SysCmdShadow.fail;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bw.spdev.Ped;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@Implements(Ped.class)
public class PedShadow {
    static final int ADMIN = 0x186; // management key session, answered in the 0x86 form
    static int kind;            // result form of the open session, 0 when none
    static byte[] key, ksn, pan;
    static String lens;
    static long deadline;
    static int adminType, reported;
    static boolean entered, cancelled;
    static StringBuilder digits = new StringBuilder();
    static byte[] layout = {0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x1B, 0x30, 0x0D};
    static int[] rects;
    static String iccPin;
    static int iccTries;
    static String[] manageKeys = new String[3];
    static String newManageKey;
    static byte[] magKey;
    static String[] magTaken;

    @Resetter
    public static synchronized void reset() {
        kind = 0;
        rects = null;
        iccPin = null;
        manageKeys = new String[3];
        newManageKey = null;
        magKey = null;
        magTaken = null;
        PedKeys.reset();
    }

    /** Host's part: the cardholder touches the screen at x,y; a key rectangle there is pressed. */
    public static synchronized void touch(int x, int y) {
        for (int i = 0; rects != null && i < rects.length / 4; i++) {
            if (x >= rects[4 * i] && y >= rects[4 * i + 1] && x < rects[4 * i + 2] && y < rects[4 * i + 3]) {
                pressKey(layout[i]);
                return;
            }
        }
    }

    /**
     * Host's part: where the cardholder sees the key with this label: the centre of that Button on
     * the focused PIN dialog, read on the main thread; null while no such key is shown.
     */
    public static int[] keyOnScreen(final String label) {
        FutureTask<int[]> find = new FutureTask<int[]>(new Callable<int[]>() {
            public int[] call() {
                Dialog d = ShadowDialog.getLatestDialog();
                if (d == null || !d.isShowing() || !d.getWindow().getDecorView().hasWindowFocus()) {
                    return null;
                }
                Button b = find(d.getWindow().getDecorView(), label);
                if (b == null) {
                    return null;
                }
                int[] loc = new int[2];
                b.getLocationOnScreen(loc);
                return new int[] {loc[0] + b.getWidth() / 2, loc[1] + b.getHeight() / 2};
            }
        });
        new Handler(Looper.getMainLooper()).post(find);
        try {
            return find.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    static Button find(View v, String label) {
        if (v instanceof Button && label.equals(((Button) v).getText().toString())) {
            return (Button) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = find(((ViewGroup) v).getChildAt(i), label);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /** Host's part: a key of the pad is pressed ('0'-'9', 0x1B cancel, 0x0D enter, 0x08 delete). */
    public static synchronized void pressKey(int keyCode) {
        if (!waitingForPin()) {
            KeyBoardShadow.keyPressed(keyCode);
        } else if (keyCode >= '0' && keyCode <= '9') {
            if (digits.length() < maxLen()) digits.append((char) keyCode);
        } else if (keyCode == 0x08) {
            if (digits.length() > 0) digits.setLength(digits.length() - 1);
        } else if (keyCode == 0x1B) {
            cancelled = true;
        } else if (keyCode == 0x0D) {
            entered = lenAllowed(digits.length());
        }
    }

    /** Host's part: whether a PIN session waits for keys. */
    public static synchronized boolean waitingForPin() {
        return kind != 0 && !entered && !cancelled;
    }

    /** Host's part: a card holding this offline PIN (3 tries) is in the slot; null takes it out. */
    public static synchronized void iccPin(String pin) {
        iccPin = pin;
        iccTries = 3;
    }

    static int open(int form, byte[] k, byte[] panData, String expLens, long timeoutMs, byte[] keys) {
        kind = form;
        key = k;
        ksn = null;
        pan = panData == null ? null : Arrays.copyOf(panData, 16);
        lens = expLens == null ? "" : expLens;
        deadline = System.nanoTime() + timeoutMs * 1000000L;
        entered = cancelled = false;
        reported = 0;
        digits.setLength(0);
        // each session shows the keys in a new order
        List<Byte> order = new ArrayList<Byte>();
        for (byte b : layout) order.add(b);
        Collections.shuffle(order);
        for (int i = 0; i < layout.length; i++) layout[i] = order.get(i);
        if (keys != null) PedGetKeyLayout(keys);
        SysCmdShadow.setLastErrNo(0);
        return 0;
    }

    static boolean lenAllowed(int n) {
        for (String s : lens.split(",")) {
            if (s.trim().equals(String.valueOf(n))) return true;
        }
        return false;
    }

    static int maxLen() {
        int max = 0;
        for (int n = 1; n <= 12; n++) {
            if (lenAllowed(n)) max = n;
        }
        return max;
    }

    /** The ISO 9564 format 0 block of the digits entered: PIN field XOR PAN field. */
    static byte[] clearBlock() {
        StringBuilder f = new StringBuilder("0" + Integer.toHexString(digits.length()) + digits);
        while (f.length() < 16) f.append('F');
        String p = "0000" + (pan == null ? "000000000000" : new String(pan).substring(4));
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            block[i] = (byte) (Integer.parseInt(f.substring(2 * i, 2 * i + 2), 16)
                    ^ Integer.parseInt(p.substring(2 * i, 2 * i + 2), 16));
        }
        return block;
    }

    /** The two status bytes, high byte first; the status is also the last error number. */
    static void status(byte[] out, int status) {
        out[0] = (byte) (status >> 8);
        out[1] = (byte) status;
        SysCmdShadow.setLastErrNo(status);
    }

    @Implementation
    protected static synchronized int PedReadResult(byte[] keyinfo) {
        if (kind == 0) return fail(-627);
        int form = kind == ADMIN ? 0x86 : kind;
        boolean verify = form == 0x86 || form == 0x87;
        if (cancelled || (!entered && System.nanoTime() - deadline > 0)) {
            int st = cancelled ? -1012 : -305;
            kind = 0;
            if (verify) {
                status(keyinfo, st);
                return form;
            }
            SysCmdShadow.setLastErrNo(st);
            return cancelled ? -5 : -4;
        }
        if (!entered) {
            if (digits.length() == reported) return 0;
            reported = digits.length();
            keyinfo[0] = (byte) reported;
            return 1;
        }
        int was = kind;
        kind = 0;
        String pin = digits.toString();
        if (was == ADMIN) return manageKey(keyinfo, pin);
        if (verify) {
            // the card checks the offline PIN: 90 00, 63 Cn with n tries left, 69 83 blocked
            int sw = iccTries == 0 ? 0x6983 : pin.equals(iccPin) ? 0x9000 : 0x63C0 | --iccTries;
            if (sw == 0x9000) iccTries = 3;
            status(keyinfo, 0);
            keyinfo[2] = (byte) (sw >> 8);
            keyinfo[3] = (byte) sw;
            return form;
        }
        // no digits (length 0 allowed) gives an empty block; the PSAM block has no key here
        byte[] block = pin.isEmpty() ? new byte[0] : clearBlock();
        if (key != null && block.length > 0) block = PedKeys.ecb(key, block, true);
        int at = form == 2 ? 0 : 2;
        if (form == 2) SysCmdShadow.setLastErrNo(0);
        else status(keyinfo, 0);
        keyinfo[at] = (byte) block.length;
        System.arraycopy(block, 0, keyinfo, at + 1, block.length);
        if (form == 0x83) {
            at += 1 + block.length;
            keyinfo[at] = (byte) (ksn == null ? 0 : ksn.length);
            if (ksn != null) System.arraycopy(ksn, 0, keyinfo, at + 1, ksn.length);
        }
        return form;
    }

    /** Management keys: *_NEW types take the new value twice, the others check the stored one. */
    static int manageKey(byte[] keyinfo, String pin) {
        int type = adminType;
        adminType = 0;
        int st = 0;
        if (type >= Ped.KeyOfUnLockTerminal_NEW) {
            if (newManageKey == null) {
                newManageKey = pin;
            } else {
                if (newManageKey.equals(pin)) manageKeys[type - Ped.KeyOfUnLockTerminal_NEW] = pin;
                else st = -317;
                newManageKey = null;
            }
        } else if (!pin.equals(manageKeys[type - Ped.KeyOfUnLockTerminal])) {
            st = -316;
        }
        status(keyinfo, st);
        keyinfo[2] = (byte) (st == 0 ? 0x90 : 0);
        keyinfo[3] = 0;
        return 0x86;
    }

    @Implementation
    protected static synchronized int PedCancelPinBlock() {
        if (kind != 0) cancelled = true;
        return 0;
    }

    static int online(int form, byte KeyIdx, String ExpPinLenIn, byte[] panData, long TimeoutMs, byte[] keys) {
        byte[] k = PedKeys.keyOf(Ped.PED_TPK, KeyIdx);
        if (k == null) return fail(-808);
        return open(form, k, panData, ExpPinLenIn, TimeoutMs, keys);
    }

    @Implementation
    protected static synchronized int PedGetPinBlock(byte KeyIdx, String ExpPinLenIn, byte panLen, byte[] panData, byte Mode, long TimeoutMs) {
        return online(0x83, KeyIdx, ExpPinLenIn, panData, TimeoutMs, null);
    }

    @Implementation
    protected static synchronized int PedGetPinBlockNew(byte KeyIdx, String ExpPinLenIn, byte panLen, byte[] panData, byte Mode, long TimeoutMs, byte[] keys) {
        return online(2, KeyIdx, ExpPinLenIn, panData, TimeoutMs, keys);
    }

    @Implementation
    protected static synchronized int PedGetOnlinePinBlkInitTP(byte KeyIdx, String ExpPinLenIn, byte panLen, byte[] panData, byte Mode, long TimeoutMs, byte[] keys) {
        return online(2, KeyIdx, ExpPinLenIn, panData, TimeoutMs, keys);
    }

    @Implementation
    protected static synchronized int PedGetPinDukpt(byte GroupIdx, String ExpPinLenIn, byte panLen, byte[] panData, byte[] KsnOut, byte[] PinBlockOut, byte Mode, long TimeoutMs) {
        return PedGetPinDukptTP(GroupIdx, ExpPinLenIn, panLen, panData, KsnOut, PinBlockOut, Mode, TimeoutMs, null);
    }

    @Implementation
    protected static synchronized int PedGetPinDukptTP(byte GroupIdx, String ExpPinLenIn, byte panLen, byte[] panData, byte[] KsnOut, byte[] PinBlockOut, byte Mode, long TimeoutMs, byte[] keys) {
        byte[] k = PedKeys.dukptPinKey(GroupIdx);
        if (k == null) return fail(-808);
        open(0x83, k, panData, ExpPinLenIn, TimeoutMs, keys);
        ksn = PedKeys.dukptKsn(GroupIdx);
        return 0;
    }

    static int verify(int form, String ExpPinLenIn, long TimeoutMs, byte[] keys) {
        if (iccPin == null) return fail(-622);
        return open(form, null, null, ExpPinLenIn, TimeoutMs, keys);
    }

    @Implementation
    protected static synchronized int PedVerifyPlainPin(byte IccSlot, String ExpPinLenIn, byte[] IccRespOut, byte Mode, long TimeoutMs) {
        return verify(0x86, ExpPinLenIn, TimeoutMs, null);
    }

    @Implementation
    protected int PedVerifyPlainPinTP(byte IccSlot, String ExpPinLenIn, byte[] IccRespOut, byte Mode, long TimeoutMs, byte[] keys) {
        synchronized (PedShadow.class) {
            return verify(0x86, ExpPinLenIn, TimeoutMs, keys);
        }
    }

    @Implementation
    protected static synchronized int PedVerifyCipherPin(byte IccSlot, String ExpPinLenIn, int modlen, byte[] mod, int explen, byte[] exp, byte iccrandomlen, byte[] iccrandom, byte[] IccRespOut, byte Mode, long TimeoutMs) {
        return verify(0x87, ExpPinLenIn, TimeoutMs, null);
    }

    @Implementation
    protected static synchronized int PedVerifyCipherPinTP(byte IccSlot, String ExpPinLenIn, int modlen, byte[] mod, int explen, byte[] exp, byte iccrandomlen, byte[] iccrandom, byte[] IccRespOut, byte Mode, long TimeoutMs, byte[] keys) {
        return verify(0x87, ExpPinLenIn, TimeoutMs, keys);
    }

    @Implementation
    protected static synchronized int PedGetPsamPinBlock(byte ExpPinLen, byte[] ExpPinLenIn, byte CardDataInLen, byte[] CardDataIn, byte[] pinBlockFmt, byte ApduInLen, byte[] ApduIn, byte Mode, long TimeoutMs) {
        // the allowed lengths are ExpPinLen bytes; the PSAM enciphers the block itself, so the
        // block is given as the PED hands it to the PSAM
        StringBuilder l = new StringBuilder();
        for (int i = 0; i < ExpPinLen; i++) l.append(ExpPinLenIn[i]).append(',');
        return open(0x93, null, CardDataIn, l.toString(), TimeoutMs, null);
    }

    @Implementation
    protected static synchronized int PedAdminInitFunTP(int keytype) {
        if (keytype < Ped.KeyOfUnLockTerminal || keytype > Ped.KeyOfAdministrator_B_NEW || keytype == 0x83) return fail(-627);
        open(ADMIN, null, null, "1,2,3,4,5,6,7,8,9,10,11,12", 60000, null);
        adminType = keytype;
        return 0;
    }

    @Implementation
    protected static synchronized int PedAdminInitFun(int keytype) {
        return PedAdminInitFunTP(keytype);
    }

    /** The pad's key order: 0x72, the key count, then the key codes. */
    @Implementation
    protected static synchronized int PedGetKeyLayout(byte[] keyLayout) {
        keyLayout[0] = 0x72;
        keyLayout[1] = (byte) layout.length;
        System.arraycopy(layout, 0, keyLayout, 2, layout.length);
        return layout.length + 2;
    }

    /** Takes "73" L, then L/8 rectangles (left, top, right, bottom, 2 bytes each), one a key. */
    @Implementation
    protected static synchronized int PedSetKeyLayout(byte[] keyLayout, int keyLayoutlen) {
        int n = layout.length;
        if (keyLayoutlen < 2 + 8 * n || keyLayout[0] != 0x73 || (keyLayout[1] & 0xFF) != 8 * n) return fail(-657);
        rects = new int[4 * n];
        for (int i = 0; i < 4 * n; i++) {
            rects[i] = (keyLayout[2 + 2 * i] & 0xFF) << 8 | (keyLayout[3 + 2 * i] & 0xFF);
        }
        return 0;
    }

    @Implementation
    protected static synchronized int PedReadEncryMagDataIniFun(byte idx, byte mode) {
        magKey = PedKeys.keyOf(Ped.PED_TDK, idx);
        return magKey == null ? fail(-808) : 0;
    }

    @Implementation
    protected static synchronized int PedEncryMagDetectFun() {
        String[] t = MagCardShadow.swipedTracks();
        return magKey != null && t != null && t != magTaken ? 1 : 0;
    }

    /** Each track as [len][track under the TDK, zero-padded to 8]; an absent track is [0]. */
    @Implementation
    protected static synchronized int PedReadEncryMagDataFun(byte[] out) {
        if (PedEncryMagDetectFun() == 0) return 0;
        magTaken = MagCardShadow.swipedTracks();
        int at = 0;
        for (String t : magTaken) {
            byte[] enc = t == null ? new byte[0]
                    : PedKeys.ecb(magKey, Arrays.copyOf(t.getBytes(), (t.length() + 7) / 8 * 8), true);
            out[at] = (byte) enc.length;
            System.arraycopy(enc, 0, out, at + 1, enc.length);
            at += 1 + enc.length;
        }
        return at;
    }

    @Implementation
    protected static synchronized int PedCancelReadEncryMagDataFun() {
        magKey = null;
        return 0;
    }

    /** The SP takes the app's heartbeat notice. */
    @Implementation
    protected static int PedHeartNoticeFun(int hearting) {
        return 0;
    }

    // key and crypto natives, kept in PedKeys
    @Implementation
    protected static int PedWriteKey(byte srcKeyType, byte srcKeyIdx, byte dstKeyType, byte dstKeyIdx, byte algthflag, byte dstKeyLen, byte[] bufIn, byte mode, byte checkbuflen, byte[] aucCheckBufIn) {
        return PedKeys.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, algthflag, dstKeyLen, bufIn, mode, checkbuflen, aucCheckBufIn);
    }

    @Implementation
    protected static int PedWriteTIK(byte GroupIdx, byte SrcKeyIdx, byte KeyLen, byte[] KeyValueIn, byte[] KsnIn, byte mode, byte checkbuflen, byte[] aucCheckBufIn) {
        return PedKeys.PedWriteTIK(GroupIdx, SrcKeyIdx, KeyLen, KeyValueIn, KsnIn, mode, checkbuflen, aucCheckBufIn);
    }

    @Implementation
    protected static int PedGetMac(byte KeyIdx, short DataInLen, byte[] DataIn, byte[] MacOut, byte Mode) {
        return PedKeys.PedGetMac(KeyIdx, DataInLen, DataIn, MacOut, Mode);
    }

    @Implementation
    protected static int PedCalcDES(byte KeyIdx, short DataInLen, byte[] DataIn, byte[] DataOut, byte Mode) {
        return PedKeys.PedCalcDES(KeyIdx, DataInLen, DataIn, DataOut, Mode);
    }

    @Implementation
    protected static int PedGetKcv(byte KeyType, byte KeyIdx, int iCheckMode, int iDataLen, byte[] szCheckBuf, byte[] KcvOut) {
        return PedKeys.PedGetKcv(KeyType, KeyIdx, iCheckMode, iDataLen, szCheckBuf, KcvOut);
    }

    @Implementation
    protected static int PedWriteKeyVar(byte KeyType, byte SrcKeyIdx, byte DstKeyIdx, int XorVarInLen, byte[] XorVarIn, int iCheckMode, int iDataLen, byte[] szCheckBuf) {
        return PedKeys.PedWriteKeyVar(KeyType, SrcKeyIdx, DstKeyIdx, XorVarInLen, XorVarIn, iCheckMode, iDataLen, szCheckBuf);
    }

    @Implementation
    protected static int PedErase() {
        return PedKeys.PedErase();
    }

    @Implementation
    protected static int PedSetIntervaltime(long TPKIntervalTimeMs, long TAKIntervalTimeMs) {
        return PedKeys.PedSetIntervaltime(TPKIntervalTimeMs, TAKIntervalTimeMs);
    }

    @Implementation
    protected static int PedSetKeyTag(int keytaglen, byte[] KeyTagIn) {
        return PedKeys.PedSetKeyTag(keytaglen, KeyTagIn);
    }

    @Implementation
    protected static int PedWriteRsaKey(byte keyindex, int modlen, byte[] mod, int explen, byte[] exp, byte iccrandomlen, byte[] iccrandom, byte[] IccRespOut) {
        return PedKeys.PedWriteRsaKey(keyindex, modlen, mod, explen, exp, iccrandomlen, iccrandom, IccRespOut);
    }

    @Implementation
    protected static int PedRsaRecover(byte RSAKeyIndex, int pucDataInLen, byte[] pucDataIn, byte[] pucDataOut) {
        return PedKeys.PedRsaRecover(RSAKeyIndex, pucDataInLen, pucDataIn, pucDataOut);
    }

    @Implementation
    protected static int PedDukptDes(byte GroupIdx, byte KeyVarType, byte IvLen, byte[] pucIV, short DataInLen, byte[] DataIn, byte[] DataOut, byte[] KsnOut, byte Mode) {
        return PedKeys.PedDukptDes(GroupIdx, KeyVarType, IvLen, pucIV, DataInLen, DataIn, DataOut, KsnOut, Mode);
    }

    @Implementation
    protected static int PedGetMacDukpt(byte GroupIdx, short DataInLen, byte[] DataIn, byte[] MacOut, byte[] KsnOut, byte Mode) {
        return PedKeys.PedGetMacDukpt(GroupIdx, DataInLen, DataIn, MacOut, KsnOut, Mode);
    }

    @Implementation
    protected static int PedGetDukptKSN(byte GroupIdx, byte[] KsnOut) {
        return PedKeys.PedGetDukptKSN(GroupIdx, KsnOut);
    }

    @Implementation
    protected static int PedDukptIncreaseKsn(byte GroupIdx) {
        return PedKeys.PedDukptIncreaseKsn(GroupIdx);
    }

    @Implementation
    protected static int PedGetRandom(int iLen, byte[] random) {
        return PedKeys.PedGetRandom(iLen, random);
    }
}
