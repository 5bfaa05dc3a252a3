/*
 * Tests Ped's key store and crypto against known vectors: keys loaded in clear or under a TMK with
 * check values, variants, tags and Erase; DES and MAC with loaded keys and the interval between
 * uses; DUKPT serial numbers and derived keys; RSA recover and random bytes. The asserts expect 0
 * on success and -1 on refusal, and where a load is refused they also check that nothing was
 * stored.
 */
package com.bw.spdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.DeviceRunner;

@RunWith(DeviceRunner.class)
public class PedKeyTest {
    Ped ped = Ped.getInstance();
    static final byte[] K = h("0123456789ABCDEFFEDCBA9876543210"), K8 = h("0123456789ABCDEF"),
            NOW = "Now is t".getBytes(), X99 = "7654321 Now is the time for ".getBytes();

    /**
     * A strict parse of two-digit pairs; unlike BCDHelper.StrToBCD, it drops an odd last
     * character.
     */
    static byte[] h(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void keysLoadWithCheckValues() {
        byte[] kcv = new byte[8];
        // KCV of K is 08D7B4...; a wrong one is refused and stores nothing
        assertEquals(0, ped.WriteKey(0, 0, Ped.PED_TMK, 1, Ped.Algthflag_DES, 16, K, 1, 3, h("08D7B4")));
        assertEquals(-1, ped.WriteKey(0, 0, Ped.PED_TMK, 2, 0, 16, K, 1, 3, h("08D7B5")));
        assertEquals(-1, ped.GetKcv(Ped.PED_TMK, 2, 1, 0, null, kcv));
        // The same 16 bytes with the AES flag are refused, with no check value involved.
        assertEquals(-1, ped.WriteKey(0, 0, Ped.PED_TMK, 2, Ped.Algthflag_AES, 16, K, 0, 0, null));
        assertEquals(0, ped.GetKcv(Ped.PED_TMK, 1, 1, 0, null, kcv));
        assertArrayEquals(h("08D7B4FB629D0885"), kcv);
        // DES: "Now is t" under 0123456789ABCDEF is 3FA40E8A984D4815
        assertEquals(0, ped.WriteKey(0, 0, Ped.PED_TMK, 3, 0, 8, K8, 0, 0, null));
        // GetKcv with flag 1 returns the check value, and with flag 2 encrypts the eight bytes
        // given.
        assertEquals(0, ped.GetKcv(Ped.PED_TMK, 3, 2, 8, NOW, kcv));
        assertArrayEquals(h("3FA40E8A984D4815"), kcv);
        // so that block under TMK 3 loads key "Now is t" (KCV BEE31998)
        assertEquals(0, ped.WriteKey(Ped.PED_TMK, 3, Ped.PED_TDK, 1, 0, 8, kcv, 1, 4, h("BEE31998")));
        assertEquals(-1, ped.WriteKey(Ped.PED_TMK, 9, Ped.PED_TDK, 1, 0, 8, kcv, 0, 0, null));
        // variant: K8 ^ 4F4C3247E0D8ED9B = "Now is t"
        byte[] var = h("4F4C3247E0D8ED9B");
        // WriteKeyVar XORs the variant into TMK 3 to make key 4; a wrong check value refuses it,
        // and so does a length of 4.
        assertEquals(-1, ped.WriteKeyVar(Ped.PED_TMK, 3, 4, 8, var, 1, 4, h("BEE31999")));
        assertEquals(0, ped.WriteKeyVar(Ped.PED_TMK, 3, 4, 8, var, 1, 4, h("BEE31998")));
        assertEquals(-1, ped.WriteKeyVar(Ped.PED_TMK, 3, 5, 4, var, 0, 0, null));
        assertEquals(0, ped.SetKeyTag(4, "tag1".getBytes()));
        // Index 5 holds no key, so it cannot be tagged.
        assertEquals(-1, ped.SetKeyTag(5, "tag1".getBytes()));
        assertEquals(0, ped.SetIntervaltime(0, 0));
        assertEquals(-1, ped.SetIntervaltime(-1, 0));
        // Erase removes every key, so the first TMK can no longer give a check value.
        assertEquals(0, ped.Erase());
        assertEquals(-1, ped.GetKcv(Ped.PED_TMK, 1, 1, 0, null, kcv));
    }

    @Test
    public void desAndMacWithLoadedKeys() {
        byte[] out = new byte[8], back = new byte[8];
        // No TDK is loaded yet, so CalcDES fails; its last argument is 1 to encrypt and 0 to
        // decrypt.
        assertEquals(-1, ped.CalcDES(1, (short) 8, NOW, out, 1));
        ped.WriteKey(0, 0, Ped.PED_TDK, 1, 0, 8, K8, 0, 0, null);
        assertEquals(0, ped.CalcDES(1, (short) 8, NOW, out, 1));
        assertArrayEquals(h("3FA40E8A984D4815"), out);
        assertEquals(0, ped.CalcDES(1, (short) 8, out, back, 0));
        assertArrayEquals(NOW, back);
        // A length of 7 is refused rather than padded.
        assertEquals(-1, ped.CalcDES(1, (short) 7, NOW, out, 1));
        // ANSI X9.9 (FIPS 113 example) and X9.19 (computed apart) of the 28 bytes, zero padded
        ped.WriteKey(0, 0, Ped.PED_TAK, 1, 0, 8, K8, 0, 0, null);
        ped.WriteKey(0, 0, Ped.PED_TAK, 2, 0, 16, K, 0, 0, null);
        // The last argument picks the MAC: 0 gives X9.9 under the single key, 1 gives X9.19 under
        // the double-length key, and 2 is refused here.
        assertEquals(0, ped.GetMac((byte) 1, (short) 28, X99, out, (byte) 0));
        assertArrayEquals(h("F1D30F6849312CA4"), out);
        assertEquals(0, ped.GetMac((byte) 2, (short) 28, X99, out, (byte) 1));
        assertArrayEquals(h("AE4B45B1B527642F"), out);
        assertEquals(-1, ped.GetMac((byte) 2, (short) 28, X99, out, (byte) 2));
        // a TAK used again within its interval
        ped.SetIntervaltime(0, 60000);
        assertEquals(-1, ped.GetMac((byte) 2, (short) 28, X99, out, (byte) 1));
        // With the interval back to 0, the same call succeeds at once.
        ped.SetIntervaltime(0, 0);
        assertEquals(0, ped.GetMac((byte) 2, (short) 28, X99, out, (byte) 1));
    }

    @Test
    public void dukptFollowsX924() {
        byte[] ksn = new byte[10], out = new byte[16], back = new byte[16], iv = h("1122334455667788");
        // No TIK is loaded, so there is no KSN to read.
        assertEquals(-1, ped.GetDukptKSN(1, ksn));
        // ANSI X9.24 test: IPEK of BDK 0123456789ABCDEFFEDCBA9876543210, KSN FFFF9876543210E00000
        assertEquals(0, ped.WriteTIK(1, 0, 16, h("6AC292FAA1315B4D858AB3A3D7D5933A"), h("FFFF9876543210E00000"), 0, 0, null));
        // Counter 0 steps to counter 1, and the KSN read back shows it.
        assertEquals(0, ped.DukptIncreaseKsn(1));
        assertEquals(0, ped.GetDukptKSN(1, ksn));
        assertArrayEquals(h("FFFF9876543210E00001"), ksn);
        // PIN 1234, PAN 4012345678909: the standard's block 1B9C1845EB993A7A
        assertEquals(0, ped.DukptDes(1, 0, 0, null, (short) 8, h("041274EDCBA9876F"), out, ksn, 1));
        assertArrayEquals(h("1B9C1845EB993A7A"), Arrays.copyOf(out, 8));
        // MAC variant, X9.19 (computed apart)
        assertEquals(0, ped.GetMacDukpt((byte) 1, (short) 28, X99, out, ksn, (byte) 1));
        assertArrayEquals(h("61288424A31D308E"), Arrays.copyOf(out, 8));
        // Mode 2 with the eight-byte IV runs over 16 bytes, and the same call with 0 decrypts back
        // to K.
        assertEquals(0, ped.DukptDes(1, 2, 8, iv, (short) 16, K, out, ksn, 1));
        assertEquals(0, ped.DukptDes(1, 2, 8, iv, (short) 16, out, back, ksn, 0));
        assertArrayEquals(K, back);
        assertFalse(Arrays.equals(Arrays.copyOf(out, 8), Arrays.copyOfRange(out, 8, 16)));
        // counters with more than ten 1 bits are skipped; past 21 bits the key is used up
        ped.WriteTIK(1, 0, 16, K, h("FFFF9876543210EFFC00"), 0, 0, null);
        assertEquals(0, ped.DukptIncreaseKsn(1));
        ped.GetDukptKSN(1, ksn);
        assertArrayEquals(h("FFFF9876543210F00000"), ksn);
        // FFF800 leaves 1FF800 in the counter, ten 1 bits; adding its lowest set bit, 0x800,
        // carries past 21 bits, so no counter is left and the increase fails.
        ped.WriteTIK(1, 0, 16, K, h("FFFF9876543210FFF800"), 0, 0, null);
        assertEquals(-1, ped.DukptIncreaseKsn(1));
    }

    @Test
    public void rsaRecoverAndRandom() {
        byte[] out = new byte[2], back = new byte[2];
        // n = 61 * 53 = 3233, e = 17, d = 2753: 65 -> 2790 -> 65
        assertEquals(0, ped.WriteRsaKey(1, 2, h("0CA1"), 1, h("11"), 0, null, null));
        assertEquals(0, ped.WriteRsaKey(2, 2, h("0CA1"), 2, h("0AC1"), 0, null, null));
        assertEquals(0, ped.RsaRecover(1, 2, h("0041"), out));
        assertArrayEquals(h("0AE6"), out);
        assertEquals(0, ped.RsaRecover(2, 2, out, back));
        assertArrayEquals(h("0041"), back);
        // An input equal to the modulus is refused, and index 3 holds no key yet.
        assertEquals(-1, ped.RsaRecover(1, 2, h("0CA1"), out));
        assertEquals(-1, ped.RsaRecover(3, 2, h("0041"), out));
        // a 1024-bit modulus: 2^3 = 8
        byte[] n = new byte[128], x = new byte[128], y = new byte[128];
        Arrays.fill(n, (byte) 0xFF);
        x[127] = 2;
        assertEquals(0, ped.WriteRsaKey(3, 128, n, 1, h("03"), 0, null, null));
        assertEquals(0, ped.RsaRecover(3, 128, x, y));
        x[127] = 8;
        assertArrayEquals(x, y);
        byte[] r1 = new byte[16], r2 = new byte[16];
        assertEquals(0, ped.GetRandom(16, r1));
        assertEquals(0, ped.GetRandom(16, r2));
        assertFalse(Arrays.equals(r1, r2));
        // A 17-byte request is refused, while 16 bytes are served.
        assertEquals(-1, ped.GetRandom(17, r1));
    }
}
