/*
 * Exercises PiccReader's contactless functions against PiccReaderShadow, which places simulated
 * cards in the field: an ISO card answering APDUs, an M1 card with sector authentication and value
 * blocks, and an ID card reached through the SID_ calls. Each test puts a card in the field with a
 * tap call and then drives the reader through open, detect, exchange and close. The checks show
 * -623 for a reader that is not open or a block without authentication, -622 for no card, -627 for
 * a wrong channel and -629 for a refused operation.
 */
package com.bw.spdev;

import static org.junit.Assert.*;
import static stubs.PiccReaderShadow.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.DeviceRunner;
import stubs.PiccReaderShadow;

@RunWith(DeviceRunner.class)
public class PiccReaderTest {
    static final byte[] SN = {1, 2, 3, 4}, KA = {1, 1, 1, 1, 1, 1}, KB = {2, 2, 2, 2, 2, 2};
    PiccReader picc = PiccReader.getInstance();
    byte[] out = new byte[64], len = new byte[2];

    @Test
    public void tappedCardAnswersApdus() {
        assertEquals(-623, picc.Detect((byte) 0)); // not open
        assertEquals(0, picc.Open());
        assertEquals(-622, picc.Detect((byte) 0));
        PiccReaderShadow.tap((byte) 'A', (byte) 2, SN, new byte[] {0x44, 0}, "PAY.APP");
        assertEquals(0, picc.Detect((byte) 0));
        assertEquals('A', picc.GetCardTypeFunction());
        assertEquals(2, picc.GetCardChanleFunction());
        assertEquals(4, picc.GetCardSNFunction(out));
        assertArrayEquals(SN, Arrays.copyOf(out, 4));
        assertEquals(2, picc.GetCardInfoFunction(out));
        byte[] sel = {0, (byte) 0xA4, 4, 0, 7, 'P', 'A', 'Y', '.', 'A', 'P', 'P', 0};
        assertEquals(0, picc.ApduTransmit(sel, sel.length, out, len));
        assertEquals(13, len[1]); // FCI 11 + 9000
        // Bytes 4..10 of the FCI echo the selected name.
        assertEquals("PAY.APP", new String(out, 4, 7));
        sel[7] = 'X';
        assertEquals(0, picc.ApduTransmit(sel, sel.length, out, len));
        // A changed name draws 6A82, file not found.
        assertArrayEquals(new byte[] {0x6A, (byte) 0x82}, Arrays.copyOf(out, 2));
        assertEquals(-627, picc.Remove((byte) 1, (byte) 0)); // wrong channel
        // Mode 0 halts the card without waiting for it to leave; APDUs then fail.
        assertEquals(0, picc.Remove((byte) 2, (byte) 0)); // halt
        assertEquals(-623, picc.ApduTransmit(sel, sel.length, out, len));
        // Mode 1 waits for removal, so it fails while the card is still in the field.
        assertEquals(-629, picc.Remove((byte) 2, (byte) 1)); // still in the field
        PiccReaderShadow.remove();
        assertEquals(0, picc.Remove((byte) 2, (byte) 1));
        assertEquals(0, picc.Close());
    }

    @Test
    public void m1CardKeepsValues() {
        PiccReaderShadow.tapM1(SN, KA, KB);
        picc.Open();
        assertEquals(0, picc.Detect((byte) 0));
        assertEquals(-623, picc.ReadBlk_M1(4, out)); // no authentication yet
        assertEquals(-629, picc.KeyAuth_M1('A', 4, 6, KB, 0, null));
        assertEquals(-623, picc.ReadBlk_M1(4, out));
        // Block 4 is in sector 1, so this authentication opens blocks 4 to 7 only.
        assertEquals(0, picc.KeyAuth_M1('B', 5, 6, KB, 4, SN));
        // value block 100 at address 4
        byte[] v = {100, 0, 0, 0, -101, -1, -1, -1, 100, 0, 0, 0, 4, -5, 4, -5};
        // Value block layout: value 100 little-endian, its inverse (~100 = -101), the value again,
        // then address 4, ~4, 4, ~4.
        assertEquals(0, picc.WriteBlk_M1(4, 16, v));
        assertEquals(0, picc.OperateBlk_M1(INCREMENT, 4, 200, 4));
        assertEquals(0, picc.OperateBlk_M1(DECREMENT, 4, 50, 5));
        assertEquals(0, picc.ReadBlk_M1(4, out));
        // Reads the low 16 bits: 300 is 0x012C, stored as 0x2C, 0x01.
        assertEquals(300, out[0] & 0xff | out[1] << 8);
        // DECREMENT took 50 from block 4's 300 and stored 250 in block 5, leaving block 4 as it
        // was.
        assertEquals(0, picc.ReadBlk_M1(5, out));
        assertEquals(250, out[0] & 0xff | out[1] << 8);
        assertEquals(0, picc.OperateBlk_M1(RESTORE, 4, 0, 6));
        assertEquals(0, picc.ReadBlk_M1(6, out));
        assertEquals(300, out[0] & 0xff | out[1] << 8);
        // Block 7 is the sector trailer, not a value block.
        assertEquals(-629, picc.OperateBlk_M1(INCREMENT, 7, 1, 4)); // trailer is no value
        assertEquals(-623, picc.ReadBlk_M1(8, out)); // other sector
        picc.Close();
    }

    @Test
    public void idCardTransceivesFramedCommands() {
        assertEquals(0, picc.SID_Open());
        assertFalse(picc.SID_IsCardIn());
        assertNull(picc.SID_GetSnrNum());
        byte[] sn = {9, 8, 7, 6, 5, 4, 3, 2};
        PiccReaderShadow.tapId(sn);
        assertTrue(picc.SID_IsCardIn());
        assertArrayEquals(sn, picc.SID_GetSnrNum());
        byte[] cmd = {0, (byte) 0x84, 0, 0, 8};
        // GET CHALLENGE for 8 bytes returns 10: the 8 bytes and then 9000 in out[8..9].
        assertEquals(10, picc.SID_Transceive(cmd, 5, out));
        assertArrayEquals(new byte[] {(byte) 0x90, 0}, Arrays.copyOfRange(out, 8, 10));
        assertEquals(0, picc.SID_Close());
        assertEquals(-623, picc.SID_Transceive(cmd, 5, out));
    }
}
