// Stand-in for the native part of Ped (skeleton; filled in by its own issue).
package stubs;

import com.bw.spdev.Ped;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Ped.class)
public class PedShadow {

    // key and crypto natives, kept in PedKeys
    @Implementation protected static int PedWriteKey(byte srcKeyType, byte srcKeyIdx, byte dstKeyType, byte dstKeyIdx, byte algthflag, byte dstKeyLen, byte[] bufIn, byte mode, byte checkbuflen, byte[] aucCheckBufIn) { return PedKeys.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, algthflag, dstKeyLen, bufIn, mode, checkbuflen, aucCheckBufIn); }
    @Implementation protected static int PedWriteTIK(byte GroupIdx, byte SrcKeyIdx, byte KeyLen, byte[] KeyValueIn, byte[] KsnIn, byte mode, byte checkbuflen, byte[] aucCheckBufIn) { return PedKeys.PedWriteTIK(GroupIdx, SrcKeyIdx, KeyLen, KeyValueIn, KsnIn, mode, checkbuflen, aucCheckBufIn); }
    @Implementation protected static int PedGetMac(byte KeyIdx, short DataInLen, byte[] DataIn, byte[] MacOut, byte Mode) { return PedKeys.PedGetMac(KeyIdx, DataInLen, DataIn, MacOut, Mode); }
    @Implementation protected static int PedCalcDES(byte KeyIdx, short DataInLen, byte[] DataIn, byte[] DataOut, byte Mode) { return PedKeys.PedCalcDES(KeyIdx, DataInLen, DataIn, DataOut, Mode); }
    @Implementation protected static int PedGetKcv(byte KeyType, byte KeyIdx, int iCheckMode, int iDataLen, byte[] szCheckBuf, byte[] KcvOut) { return PedKeys.PedGetKcv(KeyType, KeyIdx, iCheckMode, iDataLen, szCheckBuf, KcvOut); }
    @Implementation protected static int PedWriteKeyVar(byte KeyType, byte SrcKeyIdx, byte DstKeyIdx, int XorVarInLen, byte[] XorVarIn, int iCheckMode, int iDataLen, byte[] szCheckBuf) { return PedKeys.PedWriteKeyVar(KeyType, SrcKeyIdx, DstKeyIdx, XorVarInLen, XorVarIn, iCheckMode, iDataLen, szCheckBuf); }
    @Implementation protected static int PedErase() { return PedKeys.PedErase(); }
    @Implementation protected static int PedSetIntervaltime(long TPKIntervalTimeMs, long TAKIntervalTimeMs) { return PedKeys.PedSetIntervaltime(TPKIntervalTimeMs, TAKIntervalTimeMs); }
    @Implementation protected static int PedSetKeyTag(int keytaglen, byte[] KeyTagIn) { return PedKeys.PedSetKeyTag(keytaglen, KeyTagIn); }
    @Implementation protected static int PedWriteRsaKey(byte keyindex, int modlen, byte[] mod, int explen, byte[] exp, byte iccrandomlen, byte[] iccrandom, byte[] IccRespOut) { return PedKeys.PedWriteRsaKey(keyindex, modlen, mod, explen, exp, iccrandomlen, iccrandom, IccRespOut); }
    @Implementation protected static int PedRsaRecover(byte RSAKeyIndex, int pucDataInLen, byte[] pucDataIn, byte[] pucDataOut) { return PedKeys.PedRsaRecover(RSAKeyIndex, pucDataInLen, pucDataIn, pucDataOut); }
    @Implementation protected static int PedDukptDes(byte GroupIdx, byte KeyVarType, byte IvLen, byte[] pucIV, short DataInLen, byte[] DataIn, byte[] DataOut, byte[] KsnOut, byte Mode) { return PedKeys.PedDukptDes(GroupIdx, KeyVarType, IvLen, pucIV, DataInLen, DataIn, DataOut, KsnOut, Mode); }
    @Implementation protected static int PedGetMacDukpt(byte GroupIdx, short DataInLen, byte[] DataIn, byte[] MacOut, byte[] KsnOut, byte Mode) { return PedKeys.PedGetMacDukpt(GroupIdx, DataInLen, DataIn, MacOut, KsnOut, Mode); }
    @Implementation protected static int PedGetDukptKSN(byte GroupIdx, byte[] KsnOut) { return PedKeys.PedGetDukptKSN(GroupIdx, KsnOut); }
    @Implementation protected static int PedDukptIncreaseKsn(byte GroupIdx) { return PedKeys.PedDukptIncreaseKsn(GroupIdx); }
    @Implementation protected static int PedGetRandom(int iLen, byte[] random) { return PedKeys.PedGetRandom(iLen, random); }
    @Resetter public static void reset() { PedKeys.reset(); }
}
