/*
 * Exercises SRsa's RSARecover, Hash and Des against small known vectors, each call expected to
 * return 0 and fill the caller's output array.
 */
package com.bw.help.appfun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.DeviceRunner;

@RunWith(DeviceRunner.class)
public class SRsaTest {

    /**
     * Reuses BCDHelper's packing, which takes its digits through Character.digit, so the
     * lower-case vectors below parse as well.
     */
    private static byte[] hex(String s) {
        return BCDHelper.StrToBCD(s);
    }

    @Test
    public void knownVectors() {
        SRsa r = new SRsa();
        // n = 61 * 53 = 0x0CA1, e = 17, d = 2753: 65 -> 2790 -> 65
        byte[] n = {0x0C, (byte) 0xA1};
        byte[] out = new byte[2];
        assertEquals(0, r.RSARecover(n, 2, new byte[] {0x11}, 1, new byte[] {0, 0x41}, out));
        assertArrayEquals(new byte[] {0x0A, (byte) 0xE6}, out);
        // the result is left-padded to the modulus length
        assertEquals(0, r.RSARecover(n, 2, new byte[] {0x0A, (byte) 0xC1}, 2, out, out));
        assertArrayEquals(new byte[] {0, 0x41}, out);

        // only the given length is hashed
        byte[] sha = new byte[20];
        assertEquals(0, r.Hash("abcd".getBytes(), 3, sha));
        // Twenty bytes, the SHA-1 digest of the three bytes "abc", not of all four.
        assertArrayEquals(hex("a9993e364706816aba3e25717850c26c9cd0d89d"), sha);

        byte[] key = hex("133457799bbcdff1");
        byte[] des = new byte[8];
        // Flag 1 encrypts and 0 decrypts, as the round trip back to the plaintext shows; the
        // decrypt call writes over its own input.
        assertEquals(0, r.Des(hex("0123456789abcdef"), des, key, 1));
        assertArrayEquals(hex("85e813540f0ab405"), des);
        assertEquals(0, r.Des(des, des, key, 0));
        assertArrayEquals(hex("0123456789abcdef"), des);
    }
}
