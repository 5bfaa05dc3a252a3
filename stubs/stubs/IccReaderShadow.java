// Stand-in for the native contact card reader behind IccReader: four slots (0 the user card,
// 1-3 SAMs), each holding a card the host's part inserts with an ATR and named applications; a
// name is taken as ISO-8859-1, one char a byte, so it can be any AID ("\u00A0\0\0\0\u0003\u0010\u0010").
// A powered card answers SELECT by name (FCI + 9000, else 6A82), GET CHALLENGE (random bytes +
// 9000), GET RESPONSE, and 6D00 to anything else; with GetResponseEnable(0) a SELECT gives 61xx
// as a T=0 card does and its FCI waits for GET RESPONSE. Errors use the codes listed at
// SysCmd.GetLastErrNo and are reported there. PiccReaderShadow's cards answer APDUs the same way.
package stubs;

import static stubs.SysCmdShadow.failWith;

import com.bw.spdev.IccReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

@Implements(IccReader.class)
public class IccReaderShadow {
    // Error codes: card absent, not powered / not ready, illegal call, card operation, TLV coding.
    static final int NO_CARD = -622, NOT_ACTIVE = -623, BAD = -627, CARD_ERR = -629, TLV_ERR = -657;
    static final int SLOTS = 4;
    static final SecureRandom random = new SecureRandom();

    /** A card's file system and state: applications by name, the one selected, a held response. */
    static class Card {
        byte[] atr;
        byte[][] apps;
        boolean on;
        int current = -1;
        byte[] pending;
    }

    static Card[] cards = new Card[SLOTS];
    static int slot;
    static boolean autoResponse = true;
    // Kept as the reader's state only: this card answers at once, so no wait is ever cut short.
    static int apduTimeOut;
    static boolean stopped;

    /** Host's part: a card (its ATR, applications named in ISO-8859-1) goes into a slot. */
    public static void insert(int slot, byte[] atr, String... appNames) {
        cards[slot] = card(atr, appNames);
    }

    /** Host's part: the card is taken out of the slot. */
    public static void remove(int slot) {
        cards[slot] = null;
    }

    @Resetter
    public static void reset() {
        cards = new Card[SLOTS];
        slot = 0;
        autoResponse = true;
        apduTimeOut = 0;
        stopped = false;
    }

    static Card card(byte[] atr, String[] appNames) {
        Card c = new Card();
        c.atr = atr;
        c.apps = new byte[appNames.length][];
        for (int i = 0; i < appNames.length; i++) {
            c.apps[i] = appNames[i].getBytes(StandardCharsets.ISO_8859_1);
        }
        return c;
    }

    /** Reports a failed call's error number and returns it. */

    static byte[] sw(byte[] data, int sw) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) (sw >> 8);
        r[data.length + 1] = (byte) sw;
        return r;
    }

    /** The card's answer (data, SW1, SW2) to a command APDU of len (at least 4) bytes. */
    static byte[] answer(Card c, byte[] apdu, int len) {
        byte[] held = c.pending;
        c.pending = null;
        int ins = apdu[1] & 0xff;
        int lc = len > 5 ? apdu[4] & 0xff : 0;
        if (len > 5 && 5 + lc > len) {
            return sw(new byte[0], 0x6700);
        }
        if (ins == 0xA4) {
            // P1 04: by name, a name that starts with the given bytes; P2 02: the next one.
            byte[] name = Arrays.copyOfRange(apdu, 5, 5 + lc);
            int from = (apdu[3] & 0x02) != 0 ? c.current + 1 : 0;
            for (int i = from; apdu[2] == 4 && i < c.apps.length; i++) {
                byte[] app = c.apps[i];
                if (app.length >= lc && Arrays.equals(Arrays.copyOf(app, lc), name)) {
                    c.current = i;
                    byte[] fci = new byte[app.length + 4];
                    fci[0] = 0x6F;
                    fci[1] = (byte) (app.length + 2);
                    fci[2] = (byte) 0x84;
                    fci[3] = (byte) app.length;
                    System.arraycopy(app, 0, fci, 4, app.length);
                    return sw(fci, 0x9000);
                }
            }
            return sw(new byte[0], 0x6A82);
        }
        if (ins == 0x84) {
            if (len != 5) {
                return sw(new byte[0], 0x6700);
            }
            byte[] r = new byte[apdu[4] == 0 ? 256 : apdu[4] & 0xff];
            random.nextBytes(r);
            return sw(r, 0x9000);
        }
        if (ins == 0xC0) {
            return held != null ? sw(held, 0x9000) : sw(new byte[0], 0x6985);
        }
        return sw(new byte[0], 0x6D00);
    }

    /** 0 when the selected slot holds a powered card, else the error code. */
    static int ready() {
        Card c = cards[slot];
        return c == null ? NO_CARD : c.on ? 0 : NOT_ACTIVE;
    }

    /** Sends apdu to the selected card, copies the data to out and returns the status word. */
    static int exchange(byte[] apdu, byte[] out) {
        int err = ready();
        if (err != 0) {
            return failWith(err);
        }
        byte[] r = answer(cards[slot], apdu, apdu.length);
        int n = r.length - 2;
        System.arraycopy(r, 0, out, 0, n);
        return (r[n] & 0xff) << 8 | r[n + 1] & 0xff;
    }

    @Implementation
    protected static int IccDetect() {
        return cards[slot] != null ? 0 : failWith(NO_CARD);
    }

    @Implementation
    protected static int IccReset() {
        Card c = cards[slot];
        if (c == null) {
            return failWith(NO_CARD);
        }
        c.on = true;
        c.current = -1;
        c.pending = null;
        return 0;
    }

    @Implementation
    protected static int IccEject() {
        Card c = cards[slot];
        if (c == null) {
            return failWith(NO_CARD);
        }
        c.on = false;
        return 0;
    }

    @Implementation
    protected static int IccGetAtr(byte[] pAtr) {
        int err = ready();
        if (err != 0) {
            return failWith(err);
        }
        byte[] atr = cards[slot].atr;
        System.arraycopy(atr, 0, pAtr, 0, atr.length);
        return atr.length;
    }

    @Implementation
    protected static void IccStopApduRspRecvFunction() {
        stopped = true;
    }

    @Implementation
    protected static void IccSetApduTimeOutFunction(int second) {
        apduTimeOut = second;
    }

    @Implementation
    protected static int IccGetResponseEnableFunction(byte AutoFlag) {
        autoResponse = AutoFlag != 0;
        return 0;
    }

    /** rsp gets the response data, sw SW1 SW2; returns the data length. */
    @Implementation
    protected static int IccApduTransmitFunction(byte[] apdu, int apdulen, byte[] rsp, byte[] sw) {
        int err = ready();
        if (err == 0 && apdulen < 4) {
            err = BAD;
        }
        if (err != 0) {
            return failWith(err);
        }
        Card c = cards[slot];
        byte[] r = answer(c, apdu, apdulen);
        int n = r.length - 2;
        if (!autoResponse && n > 0 && apdulen > 5) {
            // T=0, data sent and data to come back: 61xx, the data waits for GET RESPONSE.
            c.pending = Arrays.copyOf(r, n);
            r = new byte[] {0x61, (byte) n};
            n = 0;
        }
        System.arraycopy(r, 0, rsp, 0, n);
        sw[0] = r[n];
        sw[1] = r[n + 1];
        return n;
    }

    @Implementation
    protected static int IccSelectSlot(byte slot) {
        if ((slot & 0xff) >= SLOTS) {
            return failWith(BAD);
        }
        IccReaderShadow.slot = slot & 0xff;
        return 0;
    }

    /** The slot's parameters come as tag, length, value items filling tlv_size bytes. */
    @Implementation
    protected static int IccSelectSlotByParamter(byte slot, byte[] tlv, int tlv_size) {
        int i = 0;
        while (i + 1 < tlv_size) {
            i += 2 + (tlv[i + 1] & 0xff);
        }
        if (i != tlv_size) {
            return failWith(TLV_ERR);
        }
        return IccSelectSlot(slot);
    }

    /** SELECT (by name when ByName is not 0; the first match, or the next when FirstSel is 0). */
    @Implementation
    protected static int IccSelect(int FirstSel, int ByName, byte[] fname, int fLen,
            byte[] OutData) {
        byte[] apdu = new byte[fLen + 6];
        apdu[1] = (byte) 0xA4;
        apdu[2] = (byte) (ByName != 0 ? 4 : 0);
        apdu[3] = (byte) (FirstSel != 0 ? 0 : 2);
        apdu[4] = (byte) fLen;
        System.arraycopy(fname, 0, apdu, 5, fLen);
        return exchange(apdu, OutData);
    }

    @Implementation
    protected static int IccGetChallenge(byte ChallengeLen, byte[] Challenge) {
        return exchange(new byte[] {0, (byte) 0x84, 0, 0, ChallengeLen}, Challenge);
    }
}
