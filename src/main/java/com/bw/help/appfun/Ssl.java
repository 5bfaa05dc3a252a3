/*
 * Wraps native routines for init, connect, send, receive and close. SslInit takes three strings,
 * and no handle is passed afterwards, so session state stays on the native side. The constructor
 * loads the library named by util.SoVersion, and the static natives cannot link until some
 * instance exists. The receive timeout here is an int, unlike Socket.netRecv's long.
 */
package com.bw.help.appfun;

public class Ssl { 
    
    public Ssl() {
        System.loadLibrary(util.SoVersion);
    }
    
    private static native int SslInitFun(String PKEY_FILE,String CERT_FILE,String CACERT);
    public int SslInit(String PKEY_FILE,String CERT_FILE,String CACERT) {
        return SslInitFun(PKEY_FILE,CERT_FILE,CACERT);
    }
    
    private static native int SslConnectFun(String strIp, int strPort);
    public int SslConnect(String strIp, int strPort) {
        return SslConnectFun(strIp,strPort);
    }
    
    private static native int SslSendFun(byte [] data, int len);
    public int SslSend(byte [] data, int len) {
        return SslSendFun(data,len);
    }
    
    private static native int SslRecvFun(byte [] data, int maxlen, int timeOut);
    public int SslRecv(byte [] data, int maxlen, int timeOut) {
        return SslRecvFun(data,maxlen,timeOut);
    }
    
    private static native void SslCloseFun();
    public void SslClose() {
        SslCloseFun();
    }
}
