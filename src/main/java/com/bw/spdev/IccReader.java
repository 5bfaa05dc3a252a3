/*
 * Exposes native smart-card reader calls through a shared instance. Each public method forwards to
 * a static native and returns its result unchanged. The class loads no library, so the native
 * library must already be loaded by another class before the first call.
 */
package com.bw.spdev;

public class IccReader {
    
    /**
     * Created eagerly at class load. The constructor is not private, so other instances can exist,
     * but all of them share the same static natives.
     */
    private static IccReader icc = new IccReader();
    
    /*
    /**********************************************前台icreader函数*********************************************

    */
    private static native int IccDetect();

    private static native int IccReset();

    private static native int IccEject();

    private static native int IccGetAtr(byte[] pAtr);

    private static native int IccGetCardType();


    public static IccReader getInstance() {
        return icc;
    }
    
    public void StopApduRspRecv() {
    	
    	IccStopApduRspRecvFunction();
    	
    }
    
    private static native void IccStopApduRspRecvFunction();
    
    public void SetApduTimeOut(int second) {
    	
    	IccSetApduTimeOutFunction(second);
    	
    }

    private static native void IccSetApduTimeOutFunction(int second);
    
    public int GetResponseEnable(byte AutoFlag)
    {
    	return IccGetResponseEnableFunction(AutoFlag);
    }
    
    private static native int IccGetResponseEnableFunction(byte AutoFlag);
    
    /**
     * apdulen tells the native side how many bytes of apdu to use; rsp and sw are passed as the
     * caller's own arrays.
     */
    public int ApduTransmit(byte[] apdu,int apdulen,byte[] rsp,byte[] sw)
    {
    	return IccApduTransmitFunction(apdu,apdulen,rsp,sw);
    }
    
    private static native int IccApduTransmitFunction(byte[] apdu,int apdulen,byte[] rsp,byte[] sw);
    
    public int SelectSlot(byte slot){
	    return IccSelectSlot(slot);
    }
    
    private static native int IccSelectSlot(byte slot);
    
    /**
     * The int slot is narrowed to byte, which keeps only the low eight bits. For example, 200
     * becomes -56, the same bit pattern 0xC8 that an unsigned char reads as 200.
     */
    public int SelectSlotByParamter(int slot,byte[] tlv,int tlv_size){
	    return IccSelectSlotByParamter((byte)slot,tlv,tlv_size);
    }
    
    private static native int IccSelectSlotByParamter(byte slot,byte[] tlv,int tlv_size);
    
    public int Detect() {
    	return IccDetect();
    }
    
    public int Reset() {
    	return IccReset();
    }
    public int Eject() {
    	return IccEject();
    }
    public int GetAtr(byte[] pAtr) {
    	return IccGetAtr(pAtr);
    }
    //extern unsigned short 
    //                 IccSelect(unsigned int FirstSel, unsigned int ByName, unsigned char *fname, unsigned int fLen, unsigned char *OutData);
    private static native int IccSelect(int FirstSel, int ByName, byte[] fname, int fLen, byte[] OutData);
    /**
     * The Java ints and arrays map onto the unsigned int and unsigned char parameters of the C
     * declaration above.
     */
    public int Select(int FirstSel, int ByName, byte[] fname, int fLen, byte[] OutData) {
    	return IccSelect( FirstSel, ByName,fname,fLen,OutData);
    }

    // extern unsigned short IccGetChallenge(unsigned char ChallengeLen, unsigned char * Challenge);
    private static native int IccGetChallenge(byte ChallengeLen, byte[] Challenge);
    /**
     * Java bytes are signed, so a length of 200 must be passed as (byte) 200, which holds the same
     * bits the C unsigned char expects.
     */
    public int GetChallenge(byte ChallengeLen, byte[] Challenge) {
    		return IccGetChallenge(ChallengeLen,Challenge);
    }
}
