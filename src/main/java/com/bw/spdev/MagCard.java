/*
 * Singleton wrapper whose public methods each forward directly to a native magnetic card routine
 * and return its int unchanged: module init, card check, cancel, and reading one or all tracks
 * into a caller buffer.
 */
package com.bw.spdev;

public class MagCard
{
  /**
   * Eagerly created instance that getInstance always returns.
   */
  private static MagCard mag = new MagCard();

  private static native int MagCard_InitMagCardModule();

  private static native int MagCard_CheckMagCard();

  private static native int MagCard_GetSingleStripInfo(int bTerm, byte[] sResult);

  private static native int MagCard_GetAllStripInfo(byte[] sResult);

  private static native int MagCard_Cancel();

  private static native int MagCard_CloseCom();

  public static MagCard getInstance()
  {
    return mag;
  }

  public int InitDev()
  {
    return MagCard_InitMagCardModule();
  }

  public int CheckDev()
  {
    return MagCard_CheckMagCard();
  }

  public int CancelDev()
  {
    return MagCard_Cancel();
  }

  public int GetSingleStripInfo(int bTerm, byte[] sResult)
  {
    return MagCard_GetSingleStripInfo(bTerm, sResult);
  }

  public int GetAllStripInfo(byte[] sResult)
  {
    return MagCard_GetAllStripInfo(sResult);
  }

}
