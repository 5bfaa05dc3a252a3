/*
 * Wraps a serial port object so callers can open a named tty device, read and write through
 * offset-based buffers, and close it. A baud rate set by either ttyInit call takes effect only at
 * the next ttyOpen. After ttyClose, reads, writes and closes return -1 and isOpened returns false.
 */
package com.dev;

import android.util.Log;

import com.bw.spdev.serial;

public class TtyDev {

    public static String Native_SPCOM_NAME = "/dev/ttyS1";  
    public static String Native_PCCOM_NAME = "/dev/ttyGS1";  
    public static String Native_CCDCOM0_NAME = "/dev/ttyGS0";  
    public static String Native_CCDCOM1_NAME = "/dev/ttyGS1";  
    public static String Native_CCDCOM2_NAME = "/dev/ttyGS2";  
  
    public static int O_RDWR = 0;  
    public static int TTY_B115200 = 115200;  

    private String mTtyName;
    private int mTtyBaund = TTY_B115200;
    
	private serial mCom = null;

    public TtyDev(String ttyname) {
        mTtyName = ttyname;  
        mCom = new serial();
    }



    /**
     * Returns the handle from getHD on success, or -1 for a null or empty device name or a failed
     * open.
     */
    public int ttyOpen(int flag) {
		int retHd = -1;
        if(mTtyName==null || mTtyName.isEmpty()) return retHd;

		retHd = mCom.open(mTtyName, mTtyBaund);

		if (retHd == serial.S_OK) {
		//successed
			return mCom.getHD();
		}

		return -1;
    }

    public int ttyInit(int baund,int data, int parity, int stop,
                         int evenpar, int wait) {
        mTtyBaund = baund;
		return 0;
    }

    public int ttyInit(int baund,int data, int parity, int stop, boolean flow) {
        mTtyBaund = baund;
		return 0;
    }

    public boolean isOpened() {
        if (mCom != null && mCom.isOpen())
            return true;
        return false;
    }

    public int ttyWrite(byte[] snd, int sndofs, int sndlen) {
		if (mCom == null) {
			return -1;
		}
		// The slice is copied into its own array because send takes a buffer and length, not an
		// offset.
		byte[] buf = new byte[sndlen];
		System.arraycopy(snd,sndofs,buf,0,sndlen);

		return mCom.send(buf, sndlen,100);
	}

    public int ttyRead(byte[] rcv, int rcvofs, int rcvmaxlen) {
		if (mCom == null) {
			return -1;
		}
		byte[] buf = new byte[rcvmaxlen];
		int iret =  mCom.recv(buf, rcvmaxlen,100);
		// rcv changes only for a positive count; zero or negative results pass through unchanged.
		if (iret >0) System.arraycopy(buf,0,rcv,rcvofs,iret);
		return iret;
    }

    public int ttyClose() {
        if (mCom ==null) return -1;
		int iret = mCom.close();
		// The reference is dropped whatever close returned.
		mCom = null;

		Log.d("","ttyClose()," + iret);

		return iret;
    }

}
