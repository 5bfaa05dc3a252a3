/*
 * Wraps a native serial port handle: open records the port name and baud rate, send and recv
 * reopen with those values whenever no handle is held, and close releases the handle and resets it
 * to 0.
 */
package com.bw.spdev;

import android.util.Log;

import com.bw.help.appfun.BCDHelper;

public class serial {
	private String comname;
	private int baund;

	public static final int S_OK = 0;
	public static final int S_FAIL = -1;
	
	private static final String TAG = "comm_serial";

	private static native int comopen(String commname, int baund);
	private static native int comread(int hd, byte[] buf, int buflen, int timeout);
	private static native int comsend(int hd, byte[] buf, int buflen, int timeout);
	private static native int comclose(int hd);
	
	private int mStatRecv = 0;

	private int mIncoming = 0;

	public int getHD() {
		return fd;
	}
	
	public boolean isOpen() {
		if(fd <= 0) return false;
		return true;
	}

	/**
	 * A positive value is an open handle; zero or below means closed or failed.
	 */
	private int fd = 0;

	public int open(String commname, int baund) {
		this.comname = commname;
		this.baund = baund;
		this.fd = comopen(commname, baund);
		if(fd > 0) return S_OK;
		return S_FAIL;
	}
	
	public int send(byte[] buf, int buflen, int timeout) {
		if(fd <= 0) {
			// open() stores the handle in fd itself
			if(open(comname, baund) != S_OK) return S_FAIL;
		}
		
		Log.d("", "Send:"+BCDHelper.bcdToString(buf, 0, buflen));
		
		return comsend(fd, buf, buflen, timeout);
	}
	
	public int recv(byte[] buf, int buflen, int timeout) {
		if(fd <= 0) {
			if(open(comname, baund) != S_OK) return S_FAIL;
		}

		
		int iret = comread(fd, buf, buflen, timeout);
		// The native byte count or error is returned unchanged; only positive counts are logged.
		if(iret > 0) Log.d("", "Recv:"+BCDHelper.bcdToString(buf, 0, iret));
		
		return iret;
	}

	public int close() {
		Log.e(TAG, "close("+fd+")");
		
		// Always returns S_OK, even when no port was open.
		if(fd > 0) comclose(fd);
		fd = 0;
		
		return S_OK;
	}

}
