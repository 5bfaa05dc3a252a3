// Stand-in for the PED's key store (TEMPORARY minimal version for the PIN-entry work: clear keys
// by type and index, the DUKPT initial key and KSN, DES/3-DES ECB; replaced at merge).
package stubs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PedKeys {
    static Map<Integer, byte[]> keys = new HashMap<Integer, byte[]>();
    static Map<Integer, byte[]> tiks = new HashMap<Integer, byte[]>();
    static Map<Integer, byte[]> ksns = new HashMap<Integer, byte[]>();

    public static byte[] keyOf(int keyType, int keyIdx) {
        return keys.get((keyType & 0xFF) << 8 | (keyIdx & 0xFF));
    }

    public static byte[] ecb(byte[] key, byte[] data, boolean encrypt) {
        try {
            byte[] k = key.length == 16 ? Arrays.copyOf(key, 24) : key;
            if (key.length == 16) System.arraycopy(key, 0, k, 16, 8);
            String alg = k.length == 8 ? "DES" : "DESede";
            Cipher c = Cipher.getInstance(alg + "/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, alg));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] dukptPinKey(int groupIdx) {
        return tiks.get(groupIdx);
    }

    public static byte[] dukptKsn(int groupIdx) {
        return ksns.get(groupIdx);
    }

    public static void reset() {
        keys.clear();
        tiks.clear();
        ksns.clear();
    }

    public static int PedWriteKey(byte srcKeyType, byte srcKeyIdx, byte dstKeyType, byte dstKeyIdx, byte algthflag, byte dstKeyLen, byte[] bufIn, byte mode, byte checkbuflen, byte[] aucCheckBufIn) {
        if (srcKeyIdx != 0) return -1;
        keys.put((dstKeyType & 0xFF) << 8 | (dstKeyIdx & 0xFF), Arrays.copyOf(bufIn, dstKeyLen));
        return 0;
    }

    public static int PedWriteTIK(byte GroupIdx, byte SrcKeyIdx, byte KeyLen, byte[] KeyValueIn, byte[] KsnIn, byte mode, byte checkbuflen, byte[] aucCheckBufIn) {
        tiks.put((int) GroupIdx, Arrays.copyOf(KeyValueIn, KeyLen));
        ksns.put((int) GroupIdx, Arrays.copyOf(KsnIn, 10));
        return 0;
    }
}
