/*
 * Java entry points to native RSA recovery, hash and DES routines in the library named by
 * util.SoVersion. The constructor loads that library, so an instance must exist before the static
 * natives can link. Each method forwards its arguments unchanged and returns the native int.
 */
package com.bw.help.appfun;

public class SRsa {
    
    public SRsa() {
        System.loadLibrary(util.SoVersion);
    }
    
    
    private static native int RSARecoverFun(byte[] pbyModule,int dwModuleLen,byte[] pbyExp,int dwExpLen,byte[] pbyDataIn,byte[] pbyDataOut);
    public int RSARecover(byte[] pbyModule,int dwModuleLen,byte[] pbyExp,int dwExpLen,byte[] pbyDataIn,byte[] pbyDataOut) {
    	return RSARecoverFun(pbyModule,dwModuleLen,pbyExp,dwExpLen,pbyDataIn,pbyDataOut);
    }
    
    private static native int HashFun(byte[] DataIn,int DataInLen,byte[] DataOut);
    public int Hash(byte[] DataIn,int DataInLen,byte[] DataOut) {
    	return HashFun(DataIn,DataInLen,DataOut);
    }
    
    private static native int DesFun(byte[] DataIn,byte[] DataOut,byte[] key,int mode);
    public int Des(byte[] DataIn,byte[] DataOut,byte[] key,int mode) {
    	return DesFun(DataIn,DataOut,key,mode);
    }
}
