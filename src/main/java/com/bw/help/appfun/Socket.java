/*
 * Java entry points to native connect, close, receive and send routines in the library named by
 * util.SoVersion, which the constructor loads. No connection handle crosses the boundary, so any
 * connection state is held natively. Each method returns the native int unchanged.
 */
package com.bw.help.appfun;

public class Socket { 
    
    public Socket() {
        System.loadLibrary(util.SoVersion);
    }
    
    /* 
        网络连接
     */
    private static native int netConnectFunc(String strIp, String strPort);
    public int netConnect(String strIp, String strPort) {
        return netConnectFunc(strIp,strPort);
    }

    /* 
        网络断开连接
     */
    private static native int netCloseFunc();
    public int netClose() {
        return netCloseFunc();
    }

    /* 
        网络接收
     */
    private static native int netRecvFunc(byte [] bufr, int maxl, long timeOut);
    public int netRecv(byte [] bufr, int maxl, long timeOut) {
        return netRecvFunc(bufr,maxl,timeOut);
    }

    /* 
        网络发送
     */
    private static native int netSendFunc(byte []bufSend, int len);
    public int netSend(byte [] bufSend, int len) {
        return netSendFunc(bufSend,len);
    }
}
