package com.bw.spdev;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.DeviceRunner;
import stubs.IccReaderShadow;

@RunWith(DeviceRunner.class)
public class IccReaderTest {
    static final byte[] ATR = {0x3B, 0x02, 0x14, 0x50};
    static final byte[] VISA = "VISA.CREDIT".getBytes();
    IccReader icc = IccReader.getInstance();
    byte[] out = new byte[64], sw = new byte[2];

    @Test
    public void insertedCardAnswersSelectAndChallenge() {
        IccReaderShadow.insert(1, ATR, "VISA.CREDIT", "\u00A0\0\0\0\u0003\u0010\u0010");
        assertEquals(0, icc.SelectSlotByParamter(257, new byte[] {1, 1, 5}, 3)); // slot 1
        assertEquals(0, icc.Detect());
        icc.SetApduTimeOut(5);
        assertEquals(0, icc.Reset());
        assertEquals(4, icc.GetAtr(out));
        assertArrayEquals(ATR, Arrays.copyOf(out, 4));
        assertEquals(0x9000, icc.Select(1, 1, VISA, 11, out));
        assertEquals("VISA.CREDIT", new String(out, 4, out[3]));
        byte[] aid = {(byte) 0xA0, 0, 0, 0, 3, 0x10, 0x10};
        assertEquals(0x9000, icc.Select(1, 1, aid, 7, out));
        assertArrayEquals(aid, Arrays.copyOfRange(out, 4, 4 + out[3]));
        byte[] c1 = new byte[8], c2 = new byte[8];
        assertEquals(0x9000, icc.GetChallenge((byte) 8, c1));
        assertEquals(0x9000, icc.GetChallenge((byte) 8, c2));
        assertFalse(Arrays.equals(c1, c2));
        // T=0 without automatic GET RESPONSE: 61xx, then GET RESPONSE gives the FCI
        assertEquals(0, icc.GetResponseEnable((byte) 0));
        byte[] sel = Arrays.copyOf(new byte[] {0, (byte) 0xA4, 4, 0, 11}, 17);
        System.arraycopy(VISA, 0, sel, 5, 11);
        assertEquals(0, icc.ApduTransmit(sel, sel.length, out, sw));
        assertArrayEquals(new byte[] {0x61, 15}, sw);
        byte[] rsp = new byte[64];
        assertEquals(15, icc.ApduTransmit(new byte[] {0, (byte) 0xC0, 0, 0, 15}, 5, rsp, sw));
        assertArrayEquals(new byte[] {(byte) 0x90, 0}, sw);
        assertEquals(0x6F, rsp[0]);
        assertEquals("VISA.CREDIT", new String(rsp, 4, 11));
        icc.StopApduRspRecv();
        assertEquals(0, icc.Eject());
    }

    @Test
    public void noCardWrongNameAndPartialSelection() {
        assertEquals(-622, icc.Detect());
        assertEquals(-622, icc.Reset());
        assertEquals(-622, icc.Select(1, 1, VISA, 11, out));
        assertEquals(-627, icc.SelectSlot((byte) 4));
        assertEquals(-657, icc.SelectSlotByParamter(1, new byte[] {1, 5, 0}, 3));
        IccReaderShadow.insert(0, ATR, "VISA.CREDIT", "VISA.DEBIT");
        assertEquals(-623, icc.GetAtr(out));
        icc.Reset();
        assertEquals(0x6A82, icc.Select(1, 1, "MASTER".getBytes(), 6, out));
        byte[] part = "VISA".getBytes();
        assertEquals(0x9000, icc.Select(1, 1, part, 4, out));
        assertEquals(0x9000, icc.Select(0, 1, part, 4, out));
        assertEquals("VISA.DEBIT", new String(out, 4, out[3]));
        assertEquals(0x6A82, icc.Select(0, 1, part, 4, out));
        assertEquals(0, icc.ApduTransmit(new byte[] {0, (byte) 0xB0, 0, 0, 0}, 5, out, sw));
        assertArrayEquals(new byte[] {0x6D, 0}, sw);
        icc.Eject();
        assertEquals(-623, icc.GetChallenge((byte) 8, out));
        IccReaderShadow.remove(0);
        assertEquals(-622, icc.ApduTransmit(new byte[] {0, (byte) 0x84, 0, 0, 8}, 5, out, sw));
    }
}
