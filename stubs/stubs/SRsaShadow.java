// Stand-in for the native part of SRsa (RSARecoverFun/HashFun/DesFun), computed with the JDK:
// - RSARecoverFun: the first dwModuleLen bytes of pbyDataIn (big-endian) raised to the first
//   dwExpLen bytes of pbyExp, mod the first dwModuleLen bytes of pbyModule; the result goes to
//   pbyDataOut left-padded with zeros to dwModuleLen bytes. 0, or BAD_INPUT for a zero modulus,
//   a bad length or input not below the modulus.
// - HashFun: SHA-1 of the first DataInLen bytes, 20 bytes to DataOut. 0, or BAD_INPUT.
// - DesFun: single DES, ECB, one 8-byte block of DataIn with the first 8 bytes of key (parity
//   bits ignored) into DataOut. mode 1 encrypts, mode 0 decrypts (as OpenSSL's DES_ENCRYPT /
//   DES_DECRYPT); another mode gives BAD_MODE.
// A failed call also sets SysCmd.GetLastErrNo to its code.
package stubs;

import static stubs.SysCmdShadow.failWith;

import com.bw.help.appfun.SRsa;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@Implements(SRsa.class)
public class SRsaShadow {
    public static final int BAD_INPUT = -1;
    public static final int BAD_MODE = -2;
    public static final int DES_ENCRYPT = 1;
    public static final int DES_DECRYPT = 0;

    @Implementation
    protected static int RSARecoverFun(byte[] pbyModule, int dwModuleLen, byte[] pbyExp,
            int dwExpLen, byte[] pbyDataIn, byte[] pbyDataOut) {
        if (dwModuleLen <= 0 || dwExpLen <= 0) {
            return failWith(BAD_INPUT);
        }
        BigInteger n = new BigInteger(1, Arrays.copyOf(pbyModule, dwModuleLen));
        BigInteger e = new BigInteger(1, Arrays.copyOf(pbyExp, dwExpLen));
        BigInteger in = new BigInteger(1, Arrays.copyOf(pbyDataIn, dwModuleLen));
        if (n.signum() == 0 || in.compareTo(n) >= 0) {
            return failWith(BAD_INPUT);
        }
        byte[] out = in.modPow(e, n).toByteArray();
        // toByteArray may carry one sign byte or be shorter than the modulus
        int len = Math.min(out.length, dwModuleLen);
        Arrays.fill(pbyDataOut, 0, dwModuleLen - len, (byte) 0);
        System.arraycopy(out, out.length - len, pbyDataOut, dwModuleLen - len, len);
        return 0;
    }

    @Implementation
    protected static int HashFun(byte[] DataIn, int DataInLen, byte[] DataOut) {
        if (DataInLen < 0) {
            return failWith(BAD_INPUT);
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(DataIn, 0, DataInLen);
            sha1.digest(DataOut, 0, 20);
            return 0;
        } catch (GeneralSecurityException e) {
            return failWith(BAD_INPUT);
        }
    }

    @Implementation
    protected static int DesFun(byte[] DataIn, byte[] DataOut, byte[] key, int mode) {
        if (mode != DES_ENCRYPT && mode != DES_DECRYPT) {
            return failWith(BAD_MODE);
        }
        try {
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(mode == DES_ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, 0, 8, "DES"));
            des.doFinal(DataIn, 0, 8, DataOut, 0);
            return 0;
        } catch (GeneralSecurityException e) {
            return failWith(BAD_INPUT);
        }
    }
}
