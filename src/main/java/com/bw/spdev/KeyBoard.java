/*
 * Wraps native pin pad routines in a singleton and adds two PIN entry flows. One shows an
 * InputPwdDlg and returns its result. The other opens the pad and posts mRunnable, which polls
 * Ped.GetPin and masks typed digits into an EditText. The poller stores a final code in the static
 * keyinputRet while the caller sleeps until that field turns nonzero. Both flows copy the
 * length-prefixed block in Util.pinblk into the caller's array on the 0xEA60 success code.
 */
package com.bw.spdev;

import android.app.Activity;
import android.os.Handler;
import android.widget.EditText;

public class KeyBoard {
	/**
	 * Shared result of the poller: 0 means still waiting, any nonzero value ends the wait in the
	 * second EnterPwd, and 0xEA60 marks success.
	 */
	private static int keyinputRet = 0;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the singleton, so
	 * mRunnable runs on that thread.
	 */
	private Handler myHandler = new Handler ();
	/**
	 * Set by the second EnterPwd and written by the poller with one '*' per entered digit.
	 */
	private EditText editPwd;
	private static KeyBoard key = new KeyBoard ();
	
	private static native int KeyBoardTestIni(byte bMode);
	private static native int GetKeyvalue ();
	private static native int KeyBoardOpen (byte bKeyCount);
	private static native int KeyBoardRead (byte[] bKeyValue);
	private static native int KeyBoardClose ();
	private static native int KeyBoard_CloseCom ();
	
	public static KeyBoard getInstance () {
		return key;
	}
	
	public int TestIni(byte bMode) {
		return KeyBoardTestIni(bMode);
	}

	public int SGetKeyvalueFunction () {
		return GetKeyvalue();
	}
	public int Open (byte bKeyCount) {
		return KeyBoardOpen(bKeyCount);
	}
	public int Close () {
		return KeyBoardClose();
	}
	public int Read (byte[] bKeyValue) {
		return KeyBoardRead (bKeyValue);
	}
	/**
	 * Opens the pad for 12 keys, where -1 aborts with -1, then passes the dialog result through.
	 * On 0xEA60 it copies Util.pinblk[0]+1 bytes, e.g. 9 bytes when the length byte is 8, so
	 * pinblock must hold that many.
	 */
	public int EnterPwd (Activity mContext,byte[] pinblock,Ped.PwDlgPara mPara) {
		int rt;

		if (this.Open((byte)12) == -1)
			return -1;

	    InputPwdDlg mydialog = new InputPwdDlg(mContext,
	    		"请输入密码", "",mPara);
        //show the dialog
	    rt = mydialog.showDialog();
	    
	    switch (rt) {
	    case 0x0EA60:
	    	System.arraycopy(Util.pinblk, 0, pinblock, 0, Util.pinblk[0]+1);
	        return 0x0EA60;
	        
	    default:
	    	return rt;
	    }
	}
	/**
	 * Same 12-key open and copy-out as the dialog variant, but the result comes from the polling
	 * Runnable instead of a dialog.
	 */
	public int EnterPwd (Activity mContext,EditText pwedit,byte[] pinblock,Ped.PwDlgPara mPara) {

		// Cleared first so a result left from an earlier entry cannot end the wait loop at once.
		keyinputRet = 0;
		editPwd = pwedit;
		
		if (this.Open((byte)12) == -1)
			return -1;

		//poll the pin pad on the handler thread
		myHandler.post(mRunnable);
		
		// Polls every 500 ms until the poller sets a final result in keyinputRet.
		while(keyinputRet == 0)
			Util.sleep_ms(500);
	    
	    switch (keyinputRet) {
	    case 0x0EA60:
	    	System.arraycopy(Util.pinblk, 0, pinblock, 0, Util.pinblk[0]+1);
	        return 0x0EA60;
	        
	    default:
	    	return keyinputRet;
	    }
	}
	
    /**
     * Each run calls Ped.GetPin once. Codes that set keyinputRet return without reposting. Code 1,
     * a -1 with the skipped error number, or any unlisted code falls out of the switch and polls
     * again.
     */
    Runnable mRunnable = new Runnable () {
		// Reused 128-byte reply buffer; itmp and status below are scratch values for decoding the
		// two status bytes.
		private byte pRead[] = new byte[128];
		private Ped ped = Ped.getInstance();
		private SysCmd syscmd = SysCmd.getInstance();
		private int itmp,status;
		private String info = "";
		public void run() {
	    	// Drops any queued copy so only one poll is pending at a time.
	    	myHandler.removeCallbacks(mRunnable);
	    	
    		switch (ped.GetPin(pRead) ) {
    		case 1:
	    	    	// Values 0 to 0x5F are taken as the count of entered digits; e.g. 3 shows
	    	    	// "***" in editPwd.
	    	    	if ((pRead[0] < 0x60) && (pRead[0] >= 0)) {
	    	    		info = "";
	    	    		while( pRead[0]-- != 0) {
	    	    			info += "*";
	    	    		}
			    		editPwd.setText(info);
	    	    	}
	    	    	break;
	    	    	
    		case 2:
    			// Case 2 copies a length-prefixed block, reports success and stops polling.
    			System.arraycopy(pRead, 0, Util.pinblk, 0, pRead[0]+1);
    			keyinputRet = 0x0EA60;
    			return;
    			
    		// -5 maps to 0xEA61, and -4 below maps to 0xEA62.
    		case 0xFFFFFFFB:
    			keyinputRet = 0x000ea61;
    			return;
    		case 0xFFFFFFFC:
    			keyinputRet = 0x000ea62;
    			return;
    		case 0xFFFFFFFF:
    			// On -1 the last system error decides: 0xFFFF159D keeps polling, and any other
    			// value becomes the result.
    			int errcode = syscmd.GetLastErrNo();
    			
    	    	if (syscmd.GetLastErrNo() == 0x0ffff159d)
    	    	break;
    	    	
    	    	keyinputRet = errcode;
    	    	return;
    		// Reply layout: two status bytes, then on 0 0 a length-prefixed block, optionally
    		// followed by a second block that is appended after the first.
    		case 0x83:
		        System.arraycopy(pRead, 0, Util.pinstatus, 0, 2);
		        if ( (pRead[0] == 0) && (pRead[1] == 0))
		        {
		            System.arraycopy(pRead, 2,Util.pinblk, 0, pRead[2]+1);
		            // The second length byte sits right after the first block; e.g. pRead[2]=8
		            // puts it at pRead[11], and its block lands at pinblk[9].
		            if (pRead[2+1+ pRead[2]] != 0)
		                System.arraycopy(pRead, 2+1+pRead[2], 
		                		Util.pinblk, pRead[2]+1, pRead[2+1+pRead[2]]+1);
		            keyinputRet = 0x000EA60; 
		        }
		        else
		        {
		            // Builds (b0<<8 | b1) - 0x10000 from the bytes read as unsigned; e.g. FE CF
		            // gives 0xFFFFFECF, which maps to 0xEA62. Bytes 0 0 would give 0xFFFF0000,
		            // which is folded to 0.
		            if (pRead[0] < 0)
		            	itmp = pRead[0] + 256;
		            else
		            	itmp = pRead[0];
		            status = itmp;
		            status = status << 8;    
		            if (pRead[1] < 0)
		            	itmp = pRead[1] + 256;
		            else
		            	itmp = pRead[1];
		            status +=  itmp;
		            status -= 0x10000;
		            if (status == 0xFFFF0000) status = 0x0;
		            if (status == 0xFFFFFECF)
		            	keyinputRet = 0x0ea62;
		            else
		   	        	keyinputRet = status;
		        }
		        return;	
                
    		// On 0 0 status, pinblk becomes the length 2 followed by pRead[2] and pRead[3].
    		case 0x86:
	            System.arraycopy(pRead, 0, Util.pinstatus, 0, 2);
	            if ( (pRead[0] == 0) && (pRead[1] == 0))
	            {
	                Util.pinblk[0] = 2;
	                System.arraycopy(pRead, 2, Util.pinblk, 1, 2);
	                keyinputRet = 0x0EA60;
	            }
	            else
	            {
	                // Same unsigned two-byte status decoding as in case 0x83.
	                if (pRead[0] < 0)
	                	itmp = pRead[0] + 256;
	                else
	                	itmp = pRead[0];
	                status = itmp;
	                status = status << 8;    
	                if (pRead[1] < 0)
	                	itmp = pRead[1] + 256;
	                else
	                	itmp = pRead[1];
	                status +=  itmp;
	                status -= 0x10000;
	                if (status == 0xFFFF0000) status = 0x0;
	                // Maps several status words onto the codes 0xEA61 to 0xEA63; other values pass
	                // through as the signed status.
	                switch (status)	{
	                case 0xfffffc0a:
	                	keyinputRet = 0x0ea63;
	                	break;
	                case 0xfffffec3:
	                	keyinputRet = 0x0ea63;
	                	break;
	                case 0xfffffec4:
	                	keyinputRet = 0x0ea63;
	                	break;
	                case 0xfffffc0c:
	                	keyinputRet = 0x0ea61;
	                	break;
	                case 0xfffffecf:
	                	keyinputRet = 0x0ea62;
	                	break;
	                default:
		   	        	keyinputRet = status;
	                	break;
	                }
	                
	            }
	            return;
	    		
            // Same as 0x86, but a failure returns the decoded status without remapping.
            case 0x87:
            	System.arraycopy(pRead, 0, Util.pinstatus, 0, 2);
	            if ( (pRead[0] == 0) && (pRead[1] == 0))
	            {
	                Util.pinblk[0] = 2;
	                System.arraycopy(pRead, 2, Util.pinblk, 1, 2);
	                keyinputRet = 0x0EA60;
	            }
	            else
	            {
	                if (pRead[0] < 0)
	                	itmp = pRead[0] + 256;
	                else
	                	itmp = pRead[0];
	                status = itmp;
	                status = status << 8;    
	                if (pRead[1] < 0)
	                	itmp = pRead[1] + 256;
	                else
	                	itmp = pRead[1];
	                status +=  itmp;
	                status -= 0x10000;
	                if (status == 0xFFFF0000) status = 0x0;
	                keyinputRet = status;
	            }             
	            return;
	    	    
            case 0x93:
	            // Copies status and block before checking the status, so Util.pinblk is
	            // overwritten even when the status is not zero.
	            System.arraycopy(pRead, 0, Util.pinstatus, 0, 2);
	            System.arraycopy(pRead, 2, Util.pinblk, 0, pRead[2]+1);

	            if (pRead[0] < 0)
	            	itmp = pRead[0] + 256;
	            else
	            	itmp = pRead[0];
	            status = itmp;
	            status = status << 8;    
	            if (pRead[1] < 0)
	            	itmp = pRead[1] + 256;
	            else
	            	itmp = pRead[1];
	            status +=  itmp;
	            status -= 0x10000;
	            if (status == 0xFFFF0000) status = 0x0;
	            if (status == 0)
		        	 keyinputRet = 0x000EA60;
		        else
			        keyinputRet = status;
	            return;
    		}
    		
    		// Reached only when the switch breaks or matches no case; retries after 50 ms.
    		myHandler.postDelayed(this, 50);
    	}
    };  
}
