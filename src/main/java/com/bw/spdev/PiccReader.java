/*
 * Singleton front for native contactless card routines. Most methods forward one-to-one and return
 * the native result: open, detect, remove, APDU exchange, card type and serial queries, and M1
 * block read, write, key authentication and value operations. The SID_ helpers add small steps on
 * top: presence via detection mode 1, trimming the serial buffer, and framing commands before
 * transceive.
 */
package com.bw.spdev;

public class PiccReader
{
  public static final String TAG = "PiccReader";
  private static PiccReader picc = new PiccReader();

  private static native int OpenPicc();

  private static native int ClosePicc();

  private static native int DetectPicc(byte mode);

  private static native int RemovePicc(byte key, byte state);

  private static native int ApduTransmitPicc(byte[] pApduCmd, int ApduCmdLen, byte[] pApduRsp, byte[] ApduRspLen);

  private static native byte GetCardType();

  private static native byte GetCardChanle();

  private static native int GetCardSN(byte[] SN);

  private static native int GetCardInfo(byte[] info);

  private static native int M1_WriteBlk(int bBlkNo, int iLenWriteBuf, byte[] pWriteBuf);

  private static native int M1_ReadBlk(int bBlkNo, byte[] pReadBuf);

  private static native int M1_KeyAuth(int bKeyType, int bBlkNo, int iKeyLen, byte[] pKey, int iPwdLen, byte[] pPwd);

  private static native int M1_OperateBlk(int bOperateType, int bBlkNo, int iMoney, int bDesBlkNo);

  private static native int PiccSidOpen();

  private static native boolean PiccSidIsCardIn();

  private static native int PiccSidGetSnrNum(byte[] snr);

  private static native int PiccSidTransceive(byte[] cmd, int cmdlen, byte[] rsp);

  private static native int PiccSidClose();

  public static PiccReader getInstance()
  {
    return picc;
  }

  public int WriteBlk_M1(int bBlkNo, int iLenWriteBuf, byte[] pWriteBuf)
  {
    return M1_WriteBlk(bBlkNo, iLenWriteBuf, pWriteBuf);
  }

  public int ReadBlk_M1(int bBlkNo, byte[] pReadBuf)
  {
    return M1_ReadBlk(bBlkNo, pReadBuf);
  }

  public int KeyAuth_M1(int bKeyType, int bBlkNo, int iKeyLen, byte[] pKey, int iPwdLen, byte[] pPwd)
  {
    // A zero password length sends null instead of pPwd, so no password array reaches the native
    // call.
    if (iPwdLen == 0) {
      return M1_KeyAuth(bKeyType, bBlkNo, iKeyLen, pKey, iPwdLen, null);
    }
    return M1_KeyAuth(bKeyType, bBlkNo, iKeyLen, pKey, iPwdLen, pPwd);
  }

  public int OperateBlk_M1(int bOperateType, int bBlkNo, int iMoney, int bDesBlkNo)
  {
    return M1_OperateBlk(bOperateType, bBlkNo, iMoney, bDesBlkNo);
  }

  public int Open()
  {
    return OpenPicc();
  }

  public int Close()
  {
    return ClosePicc();
  }

  public int Detect(byte mode)
  {
    return DetectPicc(mode);
  }

  public int Remove(byte key, byte state)
  {
    return RemovePicc(key, state);
  }

  public int ApduTransmit(byte[] pApduCmd, int ApduCmdLen, byte[] pApduRsp, byte[] ApduRspLen)
  {
    return ApduTransmitPicc(pApduCmd, ApduCmdLen, pApduRsp, ApduRspLen);
  }

  public byte GetCardTypeFunction()
  {
    return GetCardType();
  }

  public byte GetCardChanleFunction()
  {
    return GetCardChanle();
  }

  public int GetCardSNFunction(byte[] SN)
  {
    return GetCardSN(SN);
  }

  public int GetCardInfoFunction(byte[] info)
  {
    return GetCardInfo(info);
  }

  public int SID_Open()
  {
    return PiccSidOpen();
  }

  public boolean SID_IsCardIn()
  {
    byte mode = 1;
    // Any return other than 0, including errors, reports no card.
    if (DetectPicc(mode) == 0) {
      return true;
    }
    return false;
  }

  public byte[] SID_GetSnrNum()
  {
    int iret = 0;
    // The native result is taken as the byte count. A positive count, e.g. 4, yields a 4-byte
    // copy, while zero or a negative result yields null. A count above 16 would exceed rsp and
    // make arraycopy throw.
    byte[] rsp = new byte[16];

    iret = PiccSidGetSnrNum(rsp);
    if (iret > 0) {
      byte[] dstrsp = new byte[iret];
      System.arraycopy(rsp, 0, dstrsp, 0, iret);
      return dstrsp;
    }
    return null;
  }

  public int SID_Transceive(byte[] cmd, int cmdlen, byte[] rsp)
  {
    // Prefixes a two-byte header of 100 and the length; e.g. cmdlen 5 gives the 7-byte packet 100,
    // 5, cmd[0..4]. The length is cast to byte, so only its low 8 bits are kept.
    byte[] cmdpack = new byte[cmdlen + 2];
    System.arraycopy(cmd, 0, cmdpack, 2, cmdlen);
    cmdpack[0] = 100;
    cmdpack[1] = (byte)cmdlen;
    return PiccSidTransceive(cmdpack, cmdlen + 2, rsp);
  }

  public int SID_Close()
  {
    // Closes through ClosePicc, the same native call that Close uses.
    return ClosePicc();
  }
}
