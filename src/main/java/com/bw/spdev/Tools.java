/*
 * Runs a command through a local daemon: the command text is written to the reserved-namespace
 * socket named by SOCKET_NAME_ROOTD, and the daemon's four-byte reply becomes the int result, with
 * -1 for any failure.
 */
package com.bw.spdev;

import android.annotation.SuppressLint;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import com.bw.info.DebugFlag;

import java.io.IOException;

public class Tools {
    private static final String TAG="Tools";
	@SuppressLint("NewApi")
	public static int system(String command) {
		int ret = -1;
		// Null or empty commands return -1 without opening a socket.
		if( command == null || command.length() == 0 )
		    return ret;
		
		LocalSocket localSocket = null;
		try {
		    localSocket = new LocalSocket();
		    LocalSocketAddress socketAddress = new LocalSocketAddress(SOCKET_NAME_ROOTD, LocalSocketAddress.Namespace.RESERVED);
		    localSocket.connect(socketAddress);		    
		    localSocket.getOutputStream().write(command.getBytes());
			byte[] buffer = new byte[4];
			// A single read is made, so fewer than four bytes or an IOException leaves ret at -1.
			int countRead = localSocket.getInputStream().read(buffer, 0, 4);
			if(countRead==4) {
				// big-endian 32-bit result code from the daemon
				ret=((buffer[0]&0xff)<<24)|((buffer[1]&0xff)<<16)|((buffer[2]&0xff)<<8)|(buffer[3]&0xff);
			}
		} catch(IOException e) {
		    
		}
		try {
		    if(localSocket != null)
		    	localSocket.close();
		} catch(IOException e) {
		    
		}
		
		if(DebugFlag.isDebug) Log.d(TAG,"system call ret="+ret);
		
		return ret;
	}

	private static final String SOCKET_NAME_ROOTD = "rootd";
}
