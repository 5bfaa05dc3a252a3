// Stand-in for the native contactless reader behind PiccReader: one card at a time in the field,
// put there by the host's part: a CPU card (type, channel, serial number, info, applications that
// answer APDUs as IccReaderShadow's cards do, named in ISO-8859-1 as there, so any AID), an M1
// card (16 sectors of 4 blocks of 16 bytes, key A and key B in each sector's last block) or an ID
// card (APDUs framed by SID_Transceive).
// Detect mode 0 finds CPU and M1 cards, mode 1 the ID card. Errors as in IccReaderShadow.
package stubs;

import static stubs.IccReaderShadow.BAD;
import static stubs.IccReaderShadow.CARD_ERR;
import static stubs.IccReaderShadow.NOT_ACTIVE;
import static stubs.IccReaderShadow.NO_CARD;
import static stubs.SysCmdShadow.failWith;

import com.bw.spdev.PiccReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Arrays;

@Implements(PiccReader.class)
public class PiccReaderShadow {
    // M1_OperateBlk types: the M1 card's own command codes.
    public static final int DECREMENT = 0xC0, INCREMENT = 0xC1, RESTORE = 0xC2, TRANSFER = 0xB0;

    static boolean open, sidOpen, active, idCard;
    static byte type, channel;
    static byte[] sn, info;
    static IccReaderShadow.Card cpu;
    static byte[][] blocks;
    static int authSector = -1;
    static byte[] register;

    /** Host's part: a CPU card comes into the field. */
    public static void tap(byte type, byte channel, byte[] sn, byte[] info, String... appNames) {
        PiccReaderShadow.type = type;
        PiccReaderShadow.channel = channel;
        PiccReaderShadow.sn = sn;
        PiccReaderShadow.info = info;
        cpu = IccReaderShadow.card(null, appNames);
        blocks = null;
        idCard = false;
        active = false;
        register = null;
    }

    /** Host's part: an M1 card (type 'M', channel 0, no info) with these keys in every sector. */
    public static void tapM1(byte[] sn, byte[] keyA, byte[] keyB) {
        tap((byte) 'M', (byte) 0, sn, new byte[0]);
        cpu = null;
        blocks = new byte[64][16];
        System.arraycopy(sn, 0, blocks[0], 0, sn.length);
        for (int s = 0; s < 16; s++) {
            byte[] t = blocks[s * 4 + 3];
            System.arraycopy(keyA, 0, t, 0, 6);
            System.arraycopy(new byte[] {(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, t, 6, 4);
            System.arraycopy(keyB, 0, t, 10, 6);
        }
    }

    /** Host's part: an ID card (type 'B', channel 0, no info, no applications). */
    public static void tapId(byte[] sn) {
        tap((byte) 'B', (byte) 0, sn, new byte[0]);
        idCard = true;
    }

    /** Host's part: the card leaves the field. */
    public static void remove() {
        sn = null;
        cpu = null;
        blocks = null;
        active = false;
    }

    @Resetter
    public static void reset() {
        remove();
        open = false;
        sidOpen = false;
        idCard = false;
        authSector = -1;
        register = null;
    }

    static int ready() {
        return sn == null ? NO_CARD : active ? 0 : NOT_ACTIVE;
    }

    /** 0 when blk of the M1 card in the field may be read or written, else the error code. */
    static int authed(int blk) {
        int err = ready();
        if (err == 0 && (blocks == null || blk < 0 || blk > 63)) {
            err = BAD;
        }
        return err == 0 && blk / 4 != authSector ? NOT_ACTIVE : err;
    }

    @Implementation
    protected static int OpenPicc() {
        open = true;
        return 0;
    }

    @Implementation
    protected static int ClosePicc() {
        open = false;
        sidOpen = false;
        active = false;
        authSector = -1;
        return 0;
    }

    @Implementation
    protected static int DetectPicc(byte mode) {
        if (!open) {
            return failWith(NOT_ACTIVE);
        }
        if (mode != 0 && mode != 1) {
            return failWith(BAD);
        }
        if (sn == null || idCard != (mode == 1)) {
            return failWith(NO_CARD);
        }
        active = true;
        authSector = -1;
        register = null;
        if (cpu != null) {
            cpu.current = -1;
        }
        return 0;
    }

    /** state 0 halts the card on channel key; any other state asks whether it has left. */
    @Implementation
    protected static int RemovePicc(byte key, byte state) {
        if (state != 0) {
            return sn == null ? 0 : failWith(CARD_ERR);
        }
        int err = ready();
        if (err == 0 && key != channel) {
            err = BAD;
        }
        if (err != 0) {
            return failWith(err);
        }
        active = false;
        return 0;
    }

    /** rsp gets the response data and SW1 SW2, rspLen its length (2 bytes, high first). */
    @Implementation
    protected static int ApduTransmitPicc(byte[] cmd, int len, byte[] rsp, byte[] rspLen) {
        int err = ready();
        if (err == 0 && (cpu == null || len < 4)) {
            err = BAD;
        }
        if (err != 0) {
            return failWith(err);
        }
        byte[] r = IccReaderShadow.answer(cpu, cmd, len);
        System.arraycopy(r, 0, rsp, 0, r.length);
        rspLen[0] = (byte) (r.length >> 8);
        rspLen[1] = (byte) r.length;
        return 0;
    }

    @Implementation
    protected static byte GetCardType() {
        return active ? type : 0;
    }

    @Implementation
    protected static byte GetCardChanle() {
        return active ? channel : 0;
    }

    static int copy(byte[] from, byte[] to) {
        int err = ready();
        if (err != 0) {
            return failWith(err);
        }
        System.arraycopy(from, 0, to, 0, from.length);
        return from.length;
    }

    @Implementation
    protected static int GetCardSN(byte[] buf) {
        return copy(sn, buf);
    }

    @Implementation
    protected static int GetCardInfo(byte[] buf) {
        return copy(info, buf);
    }

    @Implementation
    protected static int M1_WriteBlk(int blk, int len, byte[] buf) {
        int err = authed(blk);
        if (err == 0 && len != 16) {
            err = BAD;
        }
        if (err == 0 && blk == 0) {
            err = CARD_ERR; // the maker's block
        }
        if (err != 0) {
            return failWith(err);
        }
        System.arraycopy(buf, 0, blocks[blk], 0, 16);
        return 0;
    }

    @Implementation
    protected static int M1_ReadBlk(int blk, byte[] buf) {
        int err = authed(blk);
        if (err != 0) {
            return failWith(err);
        }
        // This copies the sector trailer as it is stored, key A included; a real MIFARE Classic
        // card never gives key A back on a read and returns zeros in its place.
        System.arraycopy(blocks[blk], 0, buf, 0, 16);
        return 0;
    }

    /**
     * keyType 'A' or 'B', a 6-byte key for blk's sector; pwd, when given, is the serial number
     * of the card the key is for (null: the card in the field).
     */
    @Implementation
    protected static int M1_KeyAuth(int keyType, int blk, int keyLen, byte[] key, int pwdLen,
            byte[] pwd) {
        int err = ready();
        if (err == 0 && (blocks == null || blk < 0 || blk > 63 || keyLen != 6
                || keyType != 'A' && keyType != 'B')) {
            err = BAD;
        }
        if (err != 0) {
            return failWith(err);
        }
        authSector = -1;
        int at = keyType == 'A' ? 0 : 10;
        byte[] trailer = blocks[blk / 4 * 4 + 3];
        if (!Arrays.equals(Arrays.copyOfRange(trailer, at, at + 6), Arrays.copyOf(key, 6))
                || pwd != null && !Arrays.equals(Arrays.copyOf(pwd, pwdLen), sn)) {
            return failWith(CARD_ERR);
        }
        authSector = blk / 4;
        return 0;
    }

    /**
     * INCREMENT, DECREMENT (by money) or RESTORE take value block blk into the card's register,
     * then, as TRANSFER alone does, the register is written to block des.
     */
    @Implementation
    protected static int M1_OperateBlk(int op, int blk, int money, int des) {
        int err = authed(blk);
        if (err == 0) {
            err = authed(des);
        }
        if (err == 0 && (des == 0 || des % 4 == 3
                || op != INCREMENT && op != DECREMENT && op != RESTORE && op != TRANSFER)) {
            err = BAD;
        }
        if (err != 0) {
            return failWith(err);
        }
        if (op != TRANSFER) {
            // Value block: value (4 bytes, low first), its inverse, the value, then an address
            // byte, its inverse, the address, its inverse.
            byte[] b = blocks[blk];
            for (int i = 0; i < 4; i++) {
                if (b[i] != b[i + 8] || b[i] != (byte) ~b[i + 4]) {
                    return failWith(CARD_ERR);
                }
            }
            if (b[12] != b[14] || b[13] != b[15] || b[12] != (byte) ~b[13]) {
                return failWith(CARD_ERR);
            }
            int v = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
            v += op == INCREMENT ? money : op == DECREMENT ? -money : 0;
            register = b.clone();
            for (int i = 0; i < 4; i++) {
                register[i] = register[i + 8] = (byte) (v >> (8 * i));
                register[i + 4] = (byte) ~register[i];
            }
        } else if (register == null) {
            return failWith(CARD_ERR);
        }
        blocks[des] = register.clone();
        return 0;
    }

    @Implementation
    protected static int PiccSidOpen() {
        open = true;
        sidOpen = true;
        return 0;
    }

    static int sid() {
        int err = ready();
        if (err == 0 && !idCard) {
            err = NO_CARD;
        }
        return sidOpen ? err : NOT_ACTIVE;
    }

    /** Writes the ID card's serial number (at most 16 bytes) and returns its length. */
    @Implementation
    protected static int PiccSidGetSnrNum(byte[] rsp) {
        int err = sid();
        return err != 0 ? failWith(err) : copy(sn, rsp);
    }

    /** frame: 100, n, then an APDU of n bytes; rsp gets the answer (data, SW1 SW2). */
    @Implementation
    protected static int PiccSidTransceive(byte[] frame, int len, byte[] rsp) {
        int err = sid();
        int n = len < 2 ? 0 : frame[1] & 0xff;
        if (err == 0 && (n < 4 || n + 2 > len || frame[0] != 100)) {
            err = BAD;
        }
        if (err != 0) {
            return failWith(err);
        }
        byte[] r = IccReaderShadow.answer(cpu, Arrays.copyOfRange(frame, 2, 2 + n), n);
        System.arraycopy(r, 0, rsp, 0, r.length);
        return r.length;
    }
}
