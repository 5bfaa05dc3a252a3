// Stand-in for the PED's key store and crypto in the SP (the key natives of Ped; PedShadow
// forwards to it). Conventions of this stand-in:
// - Keys are kept by type (Ped.PED_TMK, PED_TPK...) and index; DES family only (algthflag 0),
//   8, 16 or 24 bytes; DES for 8 bytes, 3-DES (K1K2K1 for 16) otherwise, ECB, no padding.
// - Source index 0 gives the key in clear, else it is ECB-decrypted under key (srcType, srcIdx).
// - Check mode 0: no check; 1: the check buffer must equal the first checkbuflen (1..8) bytes
//   of the key's encryption of eight zero bytes (its KCV). GetKcv mode 1 gives those 8 bytes,
//   mode 2 the encryption of the iDataLen (multiple of 8) bytes of szCheckBuf.
// - WriteKeyVar: destination = source XOR the variant (as long as the key), same type.
// - CalcDES uses the TDK, GetMac the TAK. Mode 0 decrypts, 1 encrypts. MAC mode 0: ANSI X9.9
//   CBC-MAC with the whole key; mode 1: ANSI X9.19 (single DES left half, last block 3-DES).
//   Data is padded with zeros to 8 bytes; the MAC is 8 bytes.
// - SetIntervaltime: a GetMac sooner than the TAK interval after the last one fails; the TPK
//   interval is only kept (PIN sessions are PedShadow's). SetKeyTag keeps the tag.
// - DUKPT (ANSI X9.24): WriteTIK loads the initial key (16 bytes) and 10-byte KSN of a group
//   (source index 0 clear, else under that TLK). Each operation uses the key derived for the
//   current KSN with the PIN (KeyVarType 0), MAC (1) or data (2) variant; nothing steps the
//   counter but DukptIncreaseKsn (skipping counters with more than ten 1 bits).
//   DukptDes: IvLen 0 ECB, 8 CBC. GetMacDukpt: MAC modes as GetMac, MAC variant.
// - RSA: WriteRsaKey keeps modulus (modlen bytes) and exponent; RsaRecover gives
//   data^exp mod modulus, as long as the modulus.
// A failing call returns -1 and reports one of the ERR_ numbers below; a good one reports 0.
package stubs;

import static stubs.SysCmdShadow.fail;

import com.bw.spdev.Ped;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PedKeys {
    public static final int ERR_PARAM = 2001;    // bad length, mode or index
    public static final int ERR_NO_KEY = 2002;   // no key at that type and index
    public static final int ERR_CHECK = 2003;    // check value does not match
    public static final int ERR_INTERVAL = 2004; // used again within the interval time
    public static final int ERR_KSN_END = 2005;  // DUKPT counter used up

    static HashMap<Integer, byte[]> keys = new HashMap<Integer, byte[]>();
    static HashMap<Integer, byte[]> tiks = new HashMap<Integer, byte[]>();
    static HashMap<Integer, byte[]> ksns = new HashMap<Integer, byte[]>();
    static HashMap<Integer, BigInteger[]> rsaKeys = new HashMap<Integer, BigInteger[]>();
    static byte[] keyTag;
    static long tpkIntervalMs, takIntervalMs, lastMacNs;
    static boolean macUsed;

    public static void reset() {
        keys.clear();
        tiks.clear();
        ksns.clear();
        rsaKeys.clear();
        keyTag = null;
        tpkIntervalMs = takIntervalMs = 0;
        macUsed = false;
    }

    /** The stored key of a type (e.g. Ped.PED_TPK) and index, or null. */
    public static byte[] keyOf(int keyType, int keyIdx) {
        byte[] k = keys.get(((keyType & 0xFF) << 8) | (keyIdx & 0xFF));
        return k == null ? null : k.clone();
    }

    /** DES (8-byte key) or 3-DES (16/24 bytes), ECB, no padding. */
    public static byte[] ecb(byte[] key, byte[] data, boolean encrypt) {
        return crypt(key, data, encrypt, null);
    }

    /** The DUKPT PIN key for the group's current KSN, or null without a TIK. */
    public static byte[] dukptPinKey(int groupIdx) {
        return dukptKey(groupIdx, 0);
    }

    /** The group's current 10-byte KSN, or null. */
    public static byte[] dukptKsn(int groupIdx) {
        byte[] ksn = ksns.get(groupIdx & 0xFF);
        return ksn == null ? null : ksn.clone();
    }

    static byte[] crypt(byte[] key, byte[] data, boolean encrypt, byte[] iv) {
        try {
            String alg = key.length == 8 ? "DES" : "DESede";
            byte[] k = key.length == 16 ? Arrays.copyOf(key, 24) : key;
            if (key.length == 16) System.arraycopy(key, 0, k, 16, 8);
            Cipher c = Cipher.getInstance(alg + (iv == null ? "/ECB" : "/CBC") + "/NoPadding");
            int m = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (iv == null) c.init(m, new SecretKeySpec(k, alg));
            else c.init(m, new SecretKeySpec(k, alg), new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static int ok() {
        SysCmdShadow.setLastErrNo(0);
        return 0;
    }

    static boolean bad(byte[] buf, int len) {
        return buf == null || len < 0 || len > buf.length;
    }

    static boolean badKeyLen(int len) {
        return len != 8 && len != 16 && len != 24;
    }

    // 0 when mode 0, or mode 1 and buf holds the first len bytes of the key's KCV.
    static int check(byte[] key, int mode, int len, byte[] buf) {
        if (mode == 0) return 0;
        if (mode != 1 || len < 1 || len > 8 || bad(buf, len)) return ERR_PARAM;
        byte[] kcv = ecb(key, new byte[8], true);
        return Arrays.equals(Arrays.copyOf(kcv, len), Arrays.copyOf(buf, len)) ? 0 : ERR_CHECK;
    }

    // The key given in clear (srcIdx 0) or encrypted under key (srcType, srcIdx), or null.
    static byte[] unwrap(int srcType, int srcIdx, byte[] buf, int len) {
        byte[] in = Arrays.copyOf(buf, len);
        if (srcIdx == 0) return in;
        byte[] src = keyOf(srcType, srcIdx);
        return src == null ? null : ecb(src, in, false);
    }

    public static int PedWriteKey(byte srcKeyType, byte srcKeyIdx, byte dstKeyType, byte dstKeyIdx, byte algthflag, byte dstKeyLen, byte[] bufIn, byte mode, byte checkbuflen, byte[] aucCheckBufIn) {
        if (algthflag != Ped.Algthflag_DES || badKeyLen(dstKeyLen) || bad(bufIn, dstKeyLen)) return fail(ERR_PARAM);
        byte[] key = unwrap(srcKeyType, srcKeyIdx, bufIn, dstKeyLen);
        if (key == null) return fail(ERR_NO_KEY);
        int err = check(key, mode, checkbuflen & 0xFF, aucCheckBufIn);
        if (err != 0) return fail(err);
        keys.put(((dstKeyType & 0xFF) << 8) | (dstKeyIdx & 0xFF), key);
        return ok();
    }

    public static int PedGetKcv(byte KeyType, byte KeyIdx, int iCheckMode, int iDataLen, byte[] szCheckBuf, byte[] KcvOut) {
        byte[] key = keyOf(KeyType, KeyIdx);
        if (key == null) return fail(ERR_NO_KEY);
        byte[] data;
        if (iCheckMode == 1) data = new byte[8];
        else if (iCheckMode == 2 && !bad(szCheckBuf, iDataLen) && iDataLen > 0 && iDataLen % 8 == 0) data = Arrays.copyOf(szCheckBuf, iDataLen);
        else return fail(ERR_PARAM);
        if (bad(KcvOut, data.length)) return fail(ERR_PARAM);
        System.arraycopy(ecb(key, data, true), 0, KcvOut, 0, data.length);
        return ok();
    }

    public static int PedWriteKeyVar(byte KeyType, byte SrcKeyIdx, byte DstKeyIdx, int XorVarInLen, byte[] XorVarIn, int iCheckMode, int iDataLen, byte[] szCheckBuf) {
        byte[] key = keyOf(KeyType, SrcKeyIdx);
        if (key == null) return fail(ERR_NO_KEY);
        if (XorVarInLen != key.length || bad(XorVarIn, XorVarInLen)) return fail(ERR_PARAM);
        for (int i = 0; i < key.length; i++) key[i] ^= XorVarIn[i];
        int err = check(key, iCheckMode, iDataLen, szCheckBuf);
        if (err != 0) return fail(err);
        keys.put(((KeyType & 0xFF) << 8) | (DstKeyIdx & 0xFF), key);
        return ok();
    }

    public static int PedErase() {
        keys.clear();
        tiks.clear();
        ksns.clear();
        rsaKeys.clear();
        return ok();
    }

    public static int PedSetIntervaltime(long TPKIntervalTimeMs, long TAKIntervalTimeMs) {
        if (TPKIntervalTimeMs < 0 || TAKIntervalTimeMs < 0) return fail(ERR_PARAM);
        tpkIntervalMs = TPKIntervalTimeMs;
        takIntervalMs = TAKIntervalTimeMs;
        return ok();
    }

    public static int PedSetKeyTag(int keytaglen, byte[] KeyTagIn) {
        if (bad(KeyTagIn, keytaglen)) return fail(ERR_PARAM);
        keyTag = Arrays.copyOf(KeyTagIn, keytaglen);
        return ok();
    }

    public static int PedCalcDES(byte KeyIdx, short DataInLen, byte[] DataIn, byte[] DataOut, byte Mode) {
        byte[] key = keyOf(Ped.PED_TDK, KeyIdx);
        if (key == null) return fail(ERR_NO_KEY);
        if ((Mode != 0 && Mode != 1) || DataInLen % 8 != 0 || bad(DataIn, DataInLen) || bad(DataOut, DataInLen)) return fail(ERR_PARAM);
        System.arraycopy(ecb(key, Arrays.copyOf(DataIn, DataInLen), Mode == 1), 0, DataOut, 0, DataInLen);
        return ok();
    }

    // MAC mode 0 ANSI X9.9, 1 ANSI X9.19; null for another mode.
    static byte[] mac(byte[] key, byte[] data, int len, int mode) {
        if (mode != 0 && mode != 1) return null;
        byte[] k = mode == 1 ? Arrays.copyOf(key, 8) : key;
        byte[] m = new byte[8];
        for (int i = 0; i < len; i += 8) {
            for (int j = 0; j < 8 && i + j < len; j++) m[j] ^= data[i + j];
            m = ecb(k, m, true);
        }
        if (mode == 1 && key.length > 8) m = ecb(k, ecb(Arrays.copyOfRange(key, 8, 16), m, false), true);
        return m;
    }

    public static int PedGetMac(byte KeyIdx, short DataInLen, byte[] DataIn, byte[] MacOut, byte Mode) {
        byte[] key = keyOf(Ped.PED_TAK, KeyIdx);
        if (key == null) return fail(ERR_NO_KEY);
        if (DataInLen <= 0 || bad(DataIn, DataInLen) || bad(MacOut, 8)) return fail(ERR_PARAM);
        long now = System.nanoTime();
        if (macUsed && (now - lastMacNs) / 1000000 < takIntervalMs) return fail(ERR_INTERVAL);
        byte[] m = mac(key, DataIn, DataInLen, Mode);
        if (m == null) return fail(ERR_PARAM);
        macUsed = true;
        lastMacNs = now;
        System.arraycopy(m, 0, MacOut, 0, 8);
        return ok();
    }

    public static int PedWriteTIK(byte GroupIdx, byte SrcKeyIdx, byte KeyLen, byte[] KeyValueIn, byte[] KsnIn, byte mode, byte checkbuflen, byte[] aucCheckBufIn) {
        if (KeyLen != 16 || bad(KeyValueIn, 16) || bad(KsnIn, 10)) return fail(ERR_PARAM);
        byte[] key = unwrap(Ped.PED_TLK, SrcKeyIdx, KeyValueIn, 16);
        if (key == null) return fail(ERR_NO_KEY);
        int err = check(key, mode, checkbuflen & 0xFF, aucCheckBufIn);
        if (err != 0) return fail(err);
        tiks.put(GroupIdx & 0xFF, key);
        ksns.put(GroupIdx & 0xFF, Arrays.copyOf(KsnIn, 10));
        return ok();
    }

    // Key of ANSI X9.24 for the group's current KSN with variant 0 PIN, 1 MAC, 2 data; or null.
    static byte[] dukptKey(int groupIdx, int varType) {
        byte[] key = tiks.get(groupIdx & 0xFF);
        byte[] ksn = ksns.get(groupIdx & 0xFF);
        if (key == null || varType < 0 || varType > 2) return null;
        byte[] reg = Arrays.copyOfRange(ksn, 2, 10);
        int counter = ((reg[5] & 0x1F) << 16) | ((reg[6] & 0xFF) << 8) | (reg[7] & 0xFF);
        reg[5] &= (byte) 0xE0;
        reg[6] = reg[7] = 0;
        for (int bit = 0x100000; bit != 0; bit >>= 1) {
            if ((counter & bit) == 0) continue;
            reg[5] |= (byte) (bit >> 16);
            reg[6] |= (byte) (bit >> 8);
            reg[7] |= (byte) bit;
            // non-reversible key generation: right half under the key, left under key ^ C0C0C0C0
            byte[] next = new byte[16];
            for (int h = 0; h < 2; h++) {
                byte[] k = key.clone();
                if (h == 0) for (int i : new int[] {0, 1, 2, 3, 8, 9, 10, 11}) k[i] ^= (byte) 0xC0;
                byte[] msg = reg.clone();
                for (int i = 0; i < 8; i++) msg[i] ^= k[8 + i];
                msg = ecb(Arrays.copyOf(k, 8), msg, true);
                for (int i = 0; i < 8; i++) next[h * 8 + i] = (byte) (msg[i] ^ k[8 + i]);
            }
            key = next;
        }
        key = key.clone(); // the stored key itself when no counter bit is set
        key[7 - varType] ^= (byte) 0xFF;
        key[15 - varType] ^= (byte) 0xFF;
        return key;
    }

    static int copyKsn(byte GroupIdx, byte[] KsnOut) {
        if (bad(KsnOut, 10)) return fail(ERR_PARAM);
        System.arraycopy(ksns.get(GroupIdx & 0xFF), 0, KsnOut, 0, 10);
        return ok();
    }

    public static int PedGetMacDukpt(byte GroupIdx, short DataInLen, byte[] DataIn, byte[] MacOut, byte[] KsnOut, byte Mode) {
        byte[] key = dukptKey(GroupIdx, 1);
        if (key == null) return fail(ERR_NO_KEY);
        if (DataInLen <= 0 || bad(DataIn, DataInLen) || bad(MacOut, 8)) return fail(ERR_PARAM);
        byte[] m = mac(key, DataIn, DataInLen, Mode);
        if (m == null) return fail(ERR_PARAM);
        System.arraycopy(m, 0, MacOut, 0, 8);
        return copyKsn(GroupIdx, KsnOut);
    }

    public static int PedDukptDes(byte GroupIdx, byte KeyVarType, byte IvLen, byte[] pucIV, short DataInLen, byte[] DataIn, byte[] DataOut, byte[] KsnOut, byte Mode) {
        if (tiks.get(GroupIdx & 0xFF) == null) return fail(ERR_NO_KEY);
        byte[] key = dukptKey(GroupIdx, KeyVarType);
        if (key == null || (IvLen != 0 && (IvLen != 8 || bad(pucIV, 8))) || (Mode != 0 && Mode != 1)
                || DataInLen % 8 != 0 || bad(DataIn, DataInLen) || bad(DataOut, DataInLen)) return fail(ERR_PARAM);
        byte[] out = crypt(key, Arrays.copyOf(DataIn, DataInLen), Mode == 1, IvLen == 0 ? null : Arrays.copyOf(pucIV, 8));
        System.arraycopy(out, 0, DataOut, 0, DataInLen);
        return copyKsn(GroupIdx, KsnOut);
    }

    public static int PedGetDukptKSN(byte GroupIdx, byte[] KsnOut) {
        if (ksns.get(GroupIdx & 0xFF) == null) return fail(ERR_NO_KEY);
        return copyKsn(GroupIdx, KsnOut);
    }

    public static int PedDukptIncreaseKsn(byte GroupIdx) {
        byte[] ksn = ksns.get(GroupIdx & 0xFF);
        if (ksn == null) return fail(ERR_NO_KEY);
        int c = (((ksn[7] & 0x1F) << 16) | ((ksn[8] & 0xFF) << 8) | (ksn[9] & 0xFF)) + 1;
        while (Integer.bitCount(c) > 10) c += Integer.lowestOneBit(c);
        if (c >= 0x200000) return fail(ERR_KSN_END);
        ksn[7] = (byte) ((ksn[7] & 0xE0) | (c >> 16));
        ksn[8] = (byte) (c >> 8);
        ksn[9] = (byte) c;
        return ok();
    }

    public static int PedWriteRsaKey(byte keyindex, int modlen, byte[] mod, int explen, byte[] exp, byte iccrandomlen, byte[] iccrandom, byte[] IccRespOut) {
        if (modlen <= 0 || explen <= 0 || bad(mod, modlen) || bad(exp, explen)) return fail(ERR_PARAM);
        BigInteger n = new BigInteger(1, Arrays.copyOf(mod, modlen));
        if (n.signum() == 0) return fail(ERR_PARAM);
        rsaKeys.put(keyindex & 0xFF, new BigInteger[] {n, new BigInteger(1, Arrays.copyOf(exp, explen)), BigInteger.valueOf(modlen)});
        return ok();
    }

    public static int PedRsaRecover(byte RSAKeyIndex, int pucDataInLen, byte[] pucDataIn, byte[] pucDataOut) {
        BigInteger[] k = rsaKeys.get(RSAKeyIndex & 0xFF);
        if (k == null) return fail(ERR_NO_KEY);
        int len = k[2].intValue();
        if (pucDataInLen != len || bad(pucDataIn, len) || bad(pucDataOut, len)) return fail(ERR_PARAM);
        BigInteger x = new BigInteger(1, Arrays.copyOf(pucDataIn, len));
        if (x.compareTo(k[0]) >= 0) return fail(ERR_PARAM);
        byte[] y = x.modPow(k[1], k[0]).toByteArray();
        // as long as the modulus: drop a sign byte or pad with zeros on the left
        byte[] out = new byte[len];
        int n = Math.min(len, y.length);
        System.arraycopy(y, y.length - n, out, len - n, n);
        System.arraycopy(out, 0, pucDataOut, 0, len);
        return ok();
    }

    public static int PedGetRandom(int iLen, byte[] random) {
        if (iLen <= 0 || bad(random, iLen)) return fail(ERR_PARAM);
        byte[] r = new byte[iLen];
        new SecureRandom().nextBytes(r);
        System.arraycopy(r, 0, random, 0, iLen);
        return ok();
    }
}
