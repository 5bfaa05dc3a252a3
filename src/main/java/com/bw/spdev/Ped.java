/*
 * Wraps the native PIN-pad functions behind one shared Ped instance. Key loading, MAC, DES, DUKPT,
 * RSA and random calls narrow their int arguments to bytes and pass them straight through. A PIN
 * entry follows several steps: the entry method packs the card number into a 32-byte buffer,
 * cancels any pending entry and starts a native session. It then either shows a password dialog or
 * polls GetPin through ProcPedRet until a final code arrives. Results come back through the shared
 * arrays Util.pinblk (a length-prefixed PIN block, sometimes followed by a KSN) and Util.pinstatus
 * (two status bytes), and through the instance buffer pRead. When a native call returns -1, the
 * wrapper stores SysCmd's last error number in Util.pinstatus and returns -1.
 */
package com.bw.spdev;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.EditText;

import com.bw.info.DebugFlag;

/**
 * The only instance is the static one returned by getInstance, so pRead, editPwd and mHandler are
 * shared by every caller of this class.
 */
public class Ped 
{
	/**
	 * Reply buffer that PedReadResult fills through GetPin. ProcPedRet decodes it as two status
	 * bytes, then a PIN block length L at index 2, then L block bytes, then a KSN length byte and
	 * the KSN. The EditText overloads read it again after ProcPedRet returns.
	 */
	private byte[] pRead = new byte[100];
	private SysCmd syscmd =SysCmd.getInstance(); 
	/**
	 * Cleared by every PIN entry and management-key method in this class; PedInPutManageKey sets
	 * it to true only for KeyOfUnLockTerminal.
	 */
	public static boolean bAdminKey = false;
	
	/**
	 * Dialog title for a normal PIN prompt; the plain-PIN dialog path appends a suffix to it for
	 * the first attempt.
	 */
	private String enterpwd ="请输入密码";	
	/**
	 * Title used instead of enterpwd when the caller passes lastflag 1.
	 */
	private String enterpwd_last = "请输入密码(最后1次机会)";
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static Ped ped = new Ped();	
    public static Ped getInstance() {
    	return ped;
    }
      
	/**
	 * Key type codes passed as byte values to the key-writing and KCV natives, for example as
	 * srcKeyType or dstKeyType in WriteKey.
	 */
	public static final int PED_TLK = 0x01; 
	public static final int PED_TMK = 0x02; 
	public static final int PED_TPK = 0x03; 
	public static final int PED_TAK = 0x04;
	public static final int PED_TDK = 0x05;
	public static final int PED_TEK = 0x06; 
	public static final int PED_TTK = 0x09;
	/**
	 * Algorithm selectors for the algthflag byte of WriteKey.
	 */
	public static final int Algthflag_DES = 0x00;
	public static final int Algthflag_AES = 0x10;
	public static final int Algthflag_SM4 = 0x20;
	/**
	 * Management key types accepted by PedInPutManageKey. The three _NEW codes use its flag
	 * argument to choose between the first-entry prompt and the re-entry prompt.
	 */
	public static final int KeyOfUnLockTerminal = 0x80;
	public static final int KeyOfAdministrator_A = 0x81;
	public static final int KeyOfAdministrator_B = 0x82;
	public static final int KeyOfUnLockTerminal_NEW   = 0x84;
	public static final int KeyOfAdministrator_A_NEW  = 0x85;
	public static final int KeyOfAdministrator_B_NEW  = 0x86;

	/**
	 * Native entry points. The wrappers treat a return value of -1 as failure and read the reason
	 * from SysCmd.GetLastErrNo.
	 */
	private native static int 	PedWriteKey(byte srcKeyType,byte srcKeyIdx,byte dstKeyType, byte dstKeyIdx, byte algthflag,byte dstKeyLen,byte[] bufIn, byte mode,byte checkbuflen,byte[] aucCheckBufIn);
	private native static int 	PedWriteTIK(byte GroupIdx,byte SrcKeyIdx,byte KeyLen, byte[] KeyValueIn, byte[] KsnIn, byte mode,byte checkbuflen,byte[] aucCheckBufIn);
	private native static int 	PedGetPinBlock(byte KeyIdx, String ExpPinLenIn, byte panLen, byte[] panData, byte Mode, long TimeoutMs);
	private native static int 	PedGetPsamPinBlock(byte ExpPinLen, byte[] ExpPinLenIn, byte CardDataInLen, byte[] CardDataIn, byte[] pinBlockFmt, byte ApduInLen, byte[] ApduIn, byte Mode, long TimeoutMs);
	private native static int 	PedGetMac(byte KeyIdx, short DataInLen, byte[] DataIn, byte[] MacOut, byte Mode);	
	private native static int 	PedCalcDES(byte KeyIdx, short DataInLen, byte[] DataIn, byte[] DataOut, byte Mode);
	private native static int 	PedGetPinDukpt(byte GroupIdx,String ExpPinLenIn, byte panLen, byte[] panData, byte[] KsnOut, byte[] PinBlockOut, byte Mode, long TimeoutMs);
	private native static int 	PedGetPinDukptTP(byte GroupIdx,String ExpPinLenIn, byte panLen, byte[] panData, byte[] KsnOut, byte[] PinBlockOut, byte Mode, long TimeoutMs,byte[] keys);
	private native static int 	PedGetMacDukpt(byte GroupIdx, short DataInLen, byte[] DataIn, byte[] MacOut, byte[] KsnOut, byte Mode);
	private native static int 	PedVerifyPlainPin(byte IccSlot,String ExpPinLenIn, byte[] IccRespOut, byte Mode, long TimeoutMs);
	
	private native static int 	PedVerifyCipherPin(byte IccSlot,String ExpPinLenIn, int modlen,byte[] mod,	int explen, byte[] exp,byte iccrandomlen,byte[] iccrandom, byte[] IccRespOut, byte Mode, long TimeoutMs);
	private native static int 	PedVerifyCipherPinTP(byte IccSlot,String ExpPinLenIn, int modlen,byte[] mod,	int explen, byte[] exp,byte iccrandomlen,byte[] iccrandom, byte[] IccRespOut, byte Mode, long TimeoutMs,byte[] keys);
	
	private native static int 	PedGetKcv(byte KeyType, byte KeyIdx, int iCheckMode, int iDataLen , byte[] szCheckBuf, byte[] KcvOut) ;
	private native static int 	PedWriteKeyVar(byte KeyType, byte SrcKeyIdx, byte DstKeyIdx, int XorVarInLen, byte[] XorVarIn, int iCheckMode, int iDataLen , byte[] szCheckBuf);
	private native static int 	PedErase(); 
	private native static int 	PedSetIntervaltime(long TPKIntervalTimeMs, long TAKIntervalTimeMs);
	private native static int 	PedSetKeyTag(int keytaglen,byte[] KeyTagIn);
	private native static int 	PedWriteRsaKey(byte keyindex, int modlen, byte[] mod, int explen,byte[] exp,byte iccrandomlen,byte[] iccrandom,byte[] IccRespOut);			
	private native static int 	PedRsaRecover(byte RSAKeyIndex, int pucDataInLen, byte[] pucDataIn, byte[] pucDataOut);
	private native static int 	PedDukptDes(byte GroupIdx, byte KeyVarType, byte IvLen, byte[] pucIV, short DataInLen, byte[] DataIn, byte[] DataOut, byte[] KsnOut, byte Mode);
	private native static int 	PedGetDukptKSN(byte GroupIdx, byte[] KsnOut);//获取DUKPT密钥KSN
	private native static int 	PedDukptIncreaseKsn(byte GroupIdx);
	private native static int 	PedGetRandom(int iLen, byte[] random);

	/**
	 * Polled every 150 ms by ProcPedRet through GetPin; it fills keyinfo with the reply layout
	 * described at pRead.
	 */
	private native static int 	PedReadResult(byte[] keyinfo);//读取密码键盘的按键信息
	private native static int 	PedCancelPinBlock();//取消密码键盘的输密
	/**
	 * Unlike the other natives, this one is an instance method, so it is called on the singleton.
	 */
	private native int 	PedVerifyPlainPinTP(byte IccSlot, String ExpPinLenIn, byte[] IccRespOut, byte Mode, long TimeoutMs,byte[] keys);

	private native static int 	PedGetPinBlockNew(byte KeyIdx, String ExpPinLenIn, byte panLen, byte[] panData, byte Mode, long TimeoutMs,byte[] keys) ;
	private native static int	PedGetOnlinePinBlkInitTP(byte KeyIdx, String ExpPinLenIn, byte panLen, byte[] panData, byte Mode, long TimeoutMs,byte[] keys);
			 	
	private native static int PedSetKeyLayout(byte[] keyLayout,int keyLayoutlen);
	private native static int PedGetKeyLayout(byte[] keyLayout);     
	/**
	 * Set on each ProcPedRet call and read by that call's handler when it redraws the star echo.
	 */
	private EditText editPwd;
	private Handler mHandler;	

	/**
	 * Layout values handed unchanged to InputPwdDlg and TPInputPwdDlg; any field left alone stays
	 * 0, or false for pwBold.
	 */
	public static class PwDlgPara{
    	public int dlgWidth = 0;
    	public int dlgHeight = 0;
    	public int dlgBakGroundResId;
    	public int titleTopMargin = 0;
    	public int titleLeftMargin = 0;
      	public int titlecolor = 0;
    	public int titleSize = 0;    	
    	public int pwEditWidth = 0;    	
    	public int pwBackResId = 0;
    	public int pwTopMargin = 0;
    	public int pwLeftMargin = 0;
   	public int pwSize = 0;
    	public boolean pwBold = false;    	
    	public int pwPosition = 0;    	
    	public int pwTextClr = 0;    	    	  	  	    	  	  	    	
    }
  
    /**
     * Returns the raw native code that ProcPedRet switches on: 1 means still in progress, 2 means
     * done, 131, 134, 135 and 147 carry status bytes, and -1, -4 and -5 are error, timeout and
     * cancel.
     */
    public int GetPin(byte[] keyinfo){
    	return PedReadResult(keyinfo);    			    	
    }
    
	/**
	 * Each int is cast to byte, so only its low 8 bits reach the native side; for example, an
	 * index of 300 arrives as 44.
	 */
	public int WriteKey(int srcKeyType,int srcKeyIdx,int dstKeyType, int dstKeyIdx,int algthflag, int dstKeyLen,byte[] bufIn, int mode,int checkbuflen,byte[] aucCheckBufIn)
    {
        return PedWriteKey((byte)srcKeyType,(byte)srcKeyIdx,(byte)dstKeyType,(byte)dstKeyIdx,(byte)algthflag,(byte)dstKeyLen,bufIn,(byte)mode,(byte)checkbuflen,aucCheckBufIn);

    }
	
	/**
	 * Same byte narrowing as WriteKey; KeyValueIn and KsnIn are passed through as given.
	 */
	public int WriteTIK(int GroupIdx,int SrcKeyIdx,int KeyLen, byte[] KeyValueIn, byte[] KsnIn, int mode,int checkbuflen,byte[] aucCheckBufIn){
        return PedWriteTIK((byte)GroupIdx,(byte)SrcKeyIdx,(byte)KeyLen, KeyValueIn, KsnIn, (byte)mode,(byte)checkbuflen,aucCheckBufIn);
    }	

	/**
	 * Packs the PAN, starts a PIN session, shows the dialog that matches isInputPWDByTP, and on
	 * 60000 copies the length-prefixed block from Util.pinblk into DataOut. As written,
	 * isInputPWDByTP returns true, so the touch-panel branch is the one taken.
	 */
	public int GetPinBlock(Activity mContext,int KeyIdx,String ExpPinLenIn,String tpan, byte[] fmtdata,int Mode, long TimeoutMs, PwDlgPara mPara,byte[] DataOut)
	{
	     bAdminKey = false;
		 String pan ;
		 // A null PAN becomes sixteen '0' digits. A PAN shorter than 13 characters is left-padded
		 // with zeros to 16; for example, "12345" uses the format "%011d" and becomes eleven zeros
		 // followed by 12345.
		 if (tpan == null){
			 pan = "0000000000000000";
		 } else if (tpan.length() < 13) {
			 String fmt = String.format("%%0%dd", 16-tpan.length());
	         String val = String.format(fmt, 0);
	         pan = val + tpan;
	     } else {
	    	 pan = tpan;
	     }		      
	     // Takes the 12 digits just before the last character, which is treated as the check
	     // digit. For "6222021234567890123" this is substring(6,18), giving "123456789012". For
	     // the padded "12345" it gives "000000001234".
	     String pan1 = pan.substring(pan.length()-13, pan.length()-1);//取主账号，不包括末尾的校验结果
	     byte[] pPan = new byte[32];
	     // pan1 always has 12 characters here, so leftlen is 4 and the loop adds four leading
	     // zeros, for example "0000123456789012".
	     int idx = 0 ,leftlen = 16-pan1.length();
	     for(idx = 0; idx<leftlen; idx++) {
	         pan1 = "0"+pan1;
	     }
	     byte[] ptmp = pan1.getBytes();
	     // Bytes 0 to 15 of pPan receive the ASCII digits from getBytes; bytes 24 to 31 are never
	     // written and stay zero.
	     System.arraycopy(ptmp, 0, pPan, 0, 16);
	     idx = 16;
	     // When fmtdata is given, it must hold at least 8 bytes, otherwise arraycopy throws. A
	     // null fmtdata leaves bytes 16 to 23 as zeros.
	     if(fmtdata != null) {
	    	  System.arraycopy(fmtdata, 0, pPan, 16, 8);
	     } else {
	         byte[] pFmtdata = new byte[8];	    	  
	    	 System.arraycopy(pFmtdata, 0, pPan, 16, 8);	    	            	   
	     }  
	     // The panLen byte sent to the native call is 24: the 16 PAN digits plus the 8 format
	     // bytes.
	     idx = 24;
		    
	    // Any pending native PIN entry is cancelled before the new session starts, so every call
	    // begins a fresh session.
	    PedCancelPinBlock();
	    int ret;
	    if (!isInputPWDByTP()){
	    	ret = PedGetPinBlock((byte)KeyIdx, ExpPinLenIn, (byte)idx, pPan, (byte)Mode, TimeoutMs);
		        if (ret == -1) {
		        	// The last error number is split big-endian into two bytes; for example,
		        	// 0x1234 stores 0x12 in pinstatus[0] and 0x34 in pinstatus[1].
		        	idx = syscmd.GetLastErrNo();
		        	Util.pinstatus[0]= (byte)(idx >>8);
		            Util.pinstatus[1]= (byte)(idx >>0);
		            return ret;
		        }        	   
		           	// The dialog's return value becomes the method's result and is compared with
		           	// 60000 below.
		           	InputPwdDlg dlg = new InputPwdDlg(mContext, enterpwd, "", mPara);	
		            ret = dlg.showDialog();	        	
	    } else {
	    	byte[] keys = new byte[64];
	    	// The touch path passes the raw PAN and fmtdata to PedGetOnlinePinBlkInit_TP, which
	    	// repeats the same packing. The 64-byte keys buffer is passed through.
	    	ret = PedGetOnlinePinBlkInit_TP(KeyIdx, ExpPinLenIn, pan, fmtdata,Mode, TimeoutMs,keys);
	   
	    	if (ret == -1) {
	        	idx = syscmd.GetLastErrNo();
	        	Util.pinstatus[0]= (byte)(idx >>8);
	            Util.pinstatus[1]= (byte)(idx >>0);
	            return ret;
	        }	    	    		
	    	TPInputPwdDlg dlg = new TPInputPwdDlg(mContext, enterpwd, "", mPara);	
	    	ret = dlg.showDialog();
	    }
	    // Copies the length byte plus that many block bytes; for example, pinblk[0] = 8 copies 9
	    // bytes, so DataOut must have room for pinblk[0]+1 bytes.
	    if (ret == 60000) {        // 密码键盘应用处理OK
	    	System.arraycopy(Util.pinblk, 0, DataOut, 0, Util.pinblk[0]+1);
	    }
	    
	    // The last error number is recorded even after success, so PedGetPinStatus always reflects
	    // the latest call.
	    idx = syscmd.GetLastErrNo();
	    Util.pinstatus[0]= (byte)(idx >>8);
	    Util.pinstatus[1]= (byte)(idx >>0);
	    return ret;
	}
	
	//获取密码，密码结果导出到DataOut中
	public int GetPinBlock(Activity mContext,EditText pinText,int KeyIdx,String ExpPinLenIn,String tpan, byte[] fmtdata,int Mode, long TimeoutMs,byte[] DataOut)
	{
	     // Uses the same PAN packing as the dialog overload, but always takes the keyboard native
	     // call and waits in ProcPedRet, which echoes one star per key into pinText. This overload
	     // does not consult isInputPWDByTP.
	     bAdminKey = false;
		 String pan ;
		 if (tpan == null){
			 pan = "0000000000000000";
		 } else if (tpan.length() < 13) {
			 String fmt = String.format("%%0%dd", 16-tpan.length());
	         String val = String.format(fmt, 0);
	         pan = val + tpan;
	     } else {
	    	 pan = tpan;
	     }		      
	     String pan1 = pan.substring(pan.length()-13, pan.length()-1);//取主账号，不包括末尾的校验结果
	     byte[] pPan = new byte[32];
	     int idx = 0 ,leftlen = 16-pan1.length();
	     for(idx = 0; idx<leftlen; idx++) {
	         pan1 = "0"+pan1;
	     }
	     byte[] ptmp = pan1.getBytes();
	     System.arraycopy(ptmp, 0, pPan, 0, 16);
	     idx = 16;
	     if(fmtdata != null) {
	    	  System.arraycopy(fmtdata, 0, pPan, 16, 8);
	     } else {
	         byte[] pFmtdata = new byte[8];	    	  
	    	 System.arraycopy(pFmtdata, 0, pPan, 16, 8);	    	            	   
	     }  
	     idx = 24;
		    
	    PedCancelPinBlock();
	    int ret = PedGetPinBlock((byte)KeyIdx, ExpPinLenIn, (byte)idx, pPan, (byte)Mode, TimeoutMs);
		if (ret == -1) {
		        	idx = syscmd.GetLastErrNo();
		        	Util.pinstatus[0]= (byte)(idx >>8);
		            Util.pinstatus[1]= (byte)(idx >>0);
		            return ret;
		        }	      
	    // ProcPedRet blocks with its 150 ms polling loop, so this method must not run on the main
	    // looper thread that redraws pinText.
	    ret = ProcPedRet(mContext,pinText);
	    if (ret == 60000) {        // 密码键盘应用处理OK
	    	// Reads the block from pRead using the 131 reply layout: the length at pRead[2],
	    	// followed by that many bytes.
	    	System.arraycopy(pRead, 2, DataOut, 0, pRead[2]+1);
	    }
	    
	    idx = syscmd.GetLastErrNo();
	    Util.pinstatus[0]= (byte)(idx >>8);
	    Util.pinstatus[1]= (byte)(idx >>0);
	    return ret;
	}
		
	/**
	 * The card number is right-aligned into 16 ASCII bytes without its last byte. For DataInLen
	 * 10, DataIn[0..8] fill positions 7 to 15 and positions 0 to 6 become '0'. CardDataIn has a
	 * 17th byte that stays zero and is not counted in CardDataInLen.
	 */
	public int GetPsamPinBlockIni(byte ExpPinLen,byte[]  ExpPinLenIn,byte DataInLen,byte[] DataIn,byte[] pinBlockFmt,byte ApduInLen,byte[] ApduIn, byte Mode, long TimeoutMs){
			byte[] CardDataIn = new byte[17];
			byte  CardDataInLen = 16;
			// 卡号右对齐放入16字节，不含末位校验位，左边补'0'
			int i,idx=0;
			// Starts at DataInLen-2 to skip the check digit. The loop stops when either side runs
			// out; for DataInLen 19, only DataIn[2..17] are copied and idx ends at -1.
			for(i=DataInLen-2,idx=15; i>=0 && idx>=0;i--,idx--) {
			    CardDataIn[idx] = DataIn[i];
			}
			// Padding is written only when the card number supplied fewer than 16 digits.
			if(idx>=0) {
			    for(i=idx; i>=0; i--) CardDataIn[i]='0';
			}		   
			return PedGetPsamPinBlock(ExpPinLen, ExpPinLenIn, CardDataInLen, CardDataIn, pinBlockFmt, ApduInLen, ApduIn,  Mode,  TimeoutMs);	
		}

		/**
		 * Pass-through; DataInLen is already a short, and the MAC is written into MacOut by the
		 * native side.
		 */
		public int GetMac(byte KeyIdx, short DataInLen, byte[] DataIn, byte[] MacOut, byte Mode){
		    return PedGetMac(KeyIdx,DataInLen,DataIn,MacOut, Mode);
		}

		/**
		 * KeyIdx and Mode are narrowed to bytes; DataOut receives the native result.
		 */
		public int CalcDES(int KeyIdx, short DataInLen, byte[] DataIn, byte[] DataOut, int Mode) {
		    return PedCalcDES((byte)KeyIdx,DataInLen,DataIn,DataOut, (byte)Mode);
		}

		/**
		 * DUKPT version of GetPinBlock. It uses the same PAN packing, then returns the block in
		 * PinBlockOut and, when present, the KSN in KsnOut. The touch branch passes a 128-byte
		 * keys buffer.
		 */
		public int GetPinblkDukpt(Activity mContext,int GroupIdx,String ExpPinLenIn,String tpan, byte[] fmtdata,	int Mode, long TimeoutMs, PwDlgPara mPara, byte[] KsnOut, byte[] PinBlockOut)
		{
			 bAdminKey = false;
		     String pan ;
			 
			 if (tpan == null){
				 pan = "0000000000000000";
			 } else if (tpan.length() < 13) {
				 String fmt = String.format("%%0%dd", 16-tpan.length());
		         String val = String.format(fmt, 0);
		         pan = val + tpan;
		     } else {
		    	 pan = tpan;
		     }		      
		     String pan1 = pan.substring(pan.length()-13, pan.length()-1);//取主账号，不包括末尾的校验结果
		     
		     
		     byte[] pPan = new byte[32];
		     int idx = 0 ,leftlen = 16-pan1.length();
		     for(idx = 0; idx<leftlen; idx++) {
		         pan1 = "0"+pan1;
		     }
		     
		     		     
		     byte[] ptmp = pan1.getBytes();
		     System.arraycopy(ptmp, 0, pPan, 0, 16);
		     idx = 16;
		     if(fmtdata != null) {
		    	  System.arraycopy(fmtdata, 0, pPan, 16, 8);
		     } else {
		         byte[] pFmtdata = new byte[8];	    	  
		    	 System.arraycopy(pFmtdata, 0, pPan, 16, 8);	    	            	   
		     }  
		     
		     idx = 24;
		     
		     PedCancelPinBlock();
		     int ret;
		     if (!isInputPWDByTP()){
			     // KsnOut and PinBlockOut are also passed to the native start call, not only
			     // filled after the dialog.
			     ret = PedGetPinDukpt((byte)GroupIdx,ExpPinLenIn, (byte)idx, pPan, KsnOut,PinBlockOut, (byte)Mode, TimeoutMs);
		         if (ret == -1) {
		           	idx = syscmd.GetLastErrNo();
		        	Util.pinstatus[0]= (byte)(idx >>8);
		            Util.pinstatus[1]= (byte)(idx >>0);
		            return ret;
		        }        	   
		         	   InputPwdDlg dlg = new InputPwdDlg(mContext, enterpwd, "", mPara);
			            ret = dlg.showDialog();	        	
		     } else {
		        	byte[] keys = new byte[128];
		        	ret = PedGetPinDukptTP( (byte)GroupIdx,ExpPinLenIn, (byte)idx, pPan, KsnOut,PinBlockOut, (byte)Mode, TimeoutMs,keys);
		     	
		        	if (ret == -1) {
		        		idx = syscmd.GetLastErrNo();
			       		       	   Util.pinstatus[0]= (byte)(idx >>8);
			    	               Util.pinstatus[1]= (byte)(idx >>0);
			            return ret;
			        }	    	    		
		        	
		        	TPInputPwdDlg dlg = new TPInputPwdDlg(mContext, enterpwd, "", mPara);	
				    ret = dlg.showDialog();
		     }
		            
		            // Util.pinblk holds [L, block, K, KSN]. For example, with L = 8 and pinblk[9]
		            // = 10, 9 bytes go to PinBlockOut and 11 bytes starting at pinblk[9] go to
		            // KsnOut. A K of zero leaves KsnOut untouched.
		            if (ret == 60000) {        // 密码键盘应用处理OK
				    	 System.arraycopy(Util.pinblk, 0, PinBlockOut, 0, Util.pinblk[0]+1);
				    	 if(Util.pinblk[Util.pinblk[0]+1]!=0) //pin block有Ksn，则也获取
				    		 System.arraycopy(Util.pinblk, Util.pinblk[0]+1, KsnOut, 0, Util.pinblk[Util.pinblk[0]+1]+1);
				    }
	
		    // Unlike GetPinBlock, this method does not refresh Util.pinstatus on the way out.
		    return ret;
		}

		/**
		 * Logs the input length at error level on every call, then passes straight through.
		 */
		public int GetMacDukpt(byte GroupIdx, short DataInLen, byte[] DataIn, byte[] MacOut, byte[] KsnOut, byte Mode){
			    Log.e("ped.GetMacDukpt", "DataInLen=" + DataInLen);	
		    return PedGetMacDukpt(GroupIdx, DataInLen, DataIn, MacOut, KsnOut, Mode);  		   
		}

	/**
	 * Plain-PIN offline verification. A lastflag other than 0 or 1 returns -60013 before any
	 * native call; 0 selects the first-attempt title and 1 selects enterpwd_last.
	 */
	public int VerifyPlainPin(Activity mContext,int IccSlot,String ExpPinLenIn, int Mode, long TimeoutMs,int lastflag, PwDlgPara mPara, byte[] IccRespOut) {
			  bAdminKey = false;
			  if(lastflag!=0 && lastflag!=1) // 1:最后一次机会
		    		return -60013;
			  	int ret=0;
			  	if (!isInputPWDByTP()){
				    // Both branches start the session with the same native PedVerifyPlainPin and
				    // differ only in the dialog class.
				    ret = PedVerifyPlainPin((byte)IccSlot, ExpPinLenIn, IccRespOut, (byte)Mode, TimeoutMs);
					if (ret == -1) {
			        	int idx = syscmd.GetLastErrNo();
			        	Util.pinstatus[0]= (byte)(idx >>8);
			            Util.pinstatus[1]= (byte)(idx >>0);
						return ret;
					}
					
					InputPwdDlg dlg;
				    if(lastflag==0) {//第一次机会
				         dlg = new InputPwdDlg(mContext, enterpwd + "(明文Pin)","", mPara);
				    } else {//最后一次机会
				    	 dlg = new InputPwdDlg(mContext, enterpwd_last, "", mPara);
				    }
					ret = dlg.showDialog(); 			     
			   
			 } else {
				    ret = PedVerifyPlainPin((byte)IccSlot, ExpPinLenIn, IccRespOut, (byte)Mode, TimeoutMs);
					if (ret == -1) {
			        	int idx = syscmd.GetLastErrNo();
			        	Util.pinstatus[0]= (byte)(idx >>8);
			            Util.pinstatus[1]= (byte)(idx >>0);
						return ret;
					}
					
					TPInputPwdDlg dlg;
				    if(lastflag==0) {//第一次机会
				         dlg = new TPInputPwdDlg(mContext, enterpwd + "(明文Pin)","", mPara);
				    } else {//最后一次机会
				    	 dlg = new TPInputPwdDlg(mContext, enterpwd_last, "", mPara);
				    }
					ret = dlg.showDialog();
			 }
			 
			 // The copy length comes from Util.pinblk[0], so IccRespOut must hold pinblk[0]+1
			 // bytes.
			 if (ret == 60000) {        // 密码键盘应用处理OK
		    	 System.arraycopy(Util.pinblk, 0, IccRespOut, 0, Util.pinblk[0]+1);
		     } 
		      	    
			 int idx = syscmd.GetLastErrNo();
		     Util.pinstatus[0]= (byte)(idx >>8);
		     Util.pinstatus[1]= (byte)(idx >>0);
		     return ret;
	}
	
	//加密校验PIN,密文导出在IccRespOut中
	public int VerifyCipherPin(Activity mContext,int IccSlot,String ExpPinLenIn,int modlen,byte[] mod,int explen, byte[] exp,int iccrandomlen,byte[] iccrandom, int Mode, long TimeoutMs,int lastflag, PwDlgPara mPara, byte[] IccRespOut) {
     	  // explen and iccrandomlen pass through byte casts, so only values from 0 to 127 reach
     	  // the native side unchanged. A lastflag other than 0 or 1 returns -1 after the native
     	  // session has already started, without updating Util.pinstatus.
     	  int ret=0;
	      bAdminKey = false;
      	  
	      ret = PedVerifyCipherPin((byte)IccSlot, ExpPinLenIn, modlen, mod, (byte)explen, exp, (byte)iccrandomlen, iccrandom, IccRespOut, (byte)Mode, TimeoutMs);
		  if (ret == -1) {
	        	int idx = syscmd.GetLastErrNo();
	        	Util.pinstatus[0]= (byte)(idx >>8);
	            Util.pinstatus[1]= (byte)(idx >>0);
				return ret;
		  }		
	       InputPwdDlg dlg ;
	       if(lastflag==0) {//第一次机会
		         dlg = new InputPwdDlg(mContext, enterpwd, "", mPara);
		   } else if(lastflag==1){//最后一次机会
		    	 dlg = new InputPwdDlg(mContext, enterpwd_last, "", mPara);
		   } else return -1;
		  	
	       ret = dlg.showDialog();

	       if (ret == 60000) {        // 密码键盘应用处理OK
		    	 System.arraycopy(Util.pinblk, 0, IccRespOut, 0, Util.pinblk[0]+1);
		     } 		    
			 int idx = syscmd.GetLastErrNo();
		     Util.pinstatus[0]= (byte)(idx >>8);
		     Util.pinstatus[1]= (byte)(idx >>0);
		     return ret;   	    	 
	}		
	
	public int VerifyCipherPin(Activity mContext,EditText pinText,int IccSlot,String ExpPinLenIn,int modlen,byte[] mod,int explen, byte[] exp,int iccrandomlen,byte[] iccrandom, int Mode, long TimeoutMs, byte[] IccRespOut) {
     	  int ret=0;
	      bAdminKey = false;
	      // Only starts the cipher-PIN session. A start without error returns 0, and reading the
	      // result is left to the caller.
	      ret = PedVerifyCipherPin((byte)IccSlot, ExpPinLenIn, modlen, mod, (byte)explen, exp, (byte)iccrandomlen, iccrandom, IccRespOut, (byte)Mode, TimeoutMs);
		  if (ret == -1) {
	        	int idx = syscmd.GetLastErrNo();
	        	Util.pinstatus[0]= (byte)(idx >>8);
	            Util.pinstatus[1]= (byte)(idx >>0);
				return ret;
		  }		
		return 0; 	    	 
	}		
	
	/**
	 * KeyType and KeyIdx are narrowed to bytes; the other arguments pass through unchanged.
	 */
	public int GetKcv(int KeyType,int KeyIdx, int iCheckMode, int iDataLen , byte[] szCheckBuf,  byte[] KcvOut) {
	    return PedGetKcv((byte)KeyType, (byte)KeyIdx, iCheckMode, iDataLen , szCheckBuf, KcvOut);
	}
	public int WriteKeyVar(int KeyType,int SrcKeyIdx,int DstKeyIdx, int XorVarInLen, byte[] XorVarIn, int iCheckMode, int iDataLen , byte[] szCheckBuf){
	    return PedWriteKeyVar((byte)KeyType, (byte)SrcKeyIdx, (byte)DstKeyIdx, XorVarInLen, XorVarIn, iCheckMode, iDataLen , szCheckBuf);
	}
	/**
	 * Returns the native result unchanged.
	 */
	public int Erase() {
	    return PedErase();
	}	  
	public int SetIntervaltime(long TPKIntervalTimeMs, long TAKIntervalTimeMs) {
	    return PedSetIntervaltime(TPKIntervalTimeMs, TAKIntervalTimeMs);
	}
	public int SetKeyTag(int keytaglen,byte[] KeyTagIn) {
	    return PedSetKeyTag(keytaglen, KeyTagIn);
	}
	/**
	 * RSAKeyIndex is narrowed to a byte before the call.
	 */
	public int WriteRsaKey(int RSAKeyIndex, int modlen, byte[] mod, int explen,byte[] exp,int iccrandomlen,byte[] iccrandom,byte[] IccRespOut) {
	    // iccrandomlen is cast to byte; modlen and explen are passed as ints.
	    return PedWriteRsaKey((byte)RSAKeyIndex, modlen, mod, explen, exp, (byte)iccrandomlen, iccrandom, IccRespOut);
	}
	public int RsaRecover(int RSAKeyIndex, int pucDataInLen, byte[] pucDataIn, byte[] pucDataOut) {	
	    return PedRsaRecover((byte)RSAKeyIndex, pucDataInLen, pucDataIn, pucDataOut);
	}
	/**
	 * GroupIdx, KeyVarType, IvLen and Mode are narrowed to bytes; the native call writes DataOut
	 * and KsnOut.
	 */
	public int DukptDes(int GroupIdx, int KeyVarType, int IvLen, byte[] pucIV, short DataInLen, byte[] DataIn, byte[] DataOut, byte[] KsnOut, int Mode) {
	    return PedDukptDes((byte)GroupIdx, (byte)KeyVarType, (byte)IvLen, pucIV, DataInLen, DataIn, DataOut, KsnOut, (byte)Mode);
	}
	
	public int GetDukptKSN(int GroupIdx, byte[] KsnOut) {
	    return PedGetDukptKSN((byte)GroupIdx, KsnOut);
	}
	
	/**
	 * Returns the native result for the given DUKPT group.
	 */
	public int DukptIncreaseKsn(int GroupIdx) {	
	    return PedDukptIncreaseKsn((byte)GroupIdx);
	}

	/**
	 * Asks the native side for iLen random bytes written into random, so the array should hold at
	 * least iLen bytes.
	 */
	public int GetRandom(int iLen, byte[] random) {	
	    return PedGetRandom(iLen, random);
	}
		
	private native static int PedReadEncryMagDataIniFun(byte idx,byte mode);
	/**
	 * idx and mode are narrowed to bytes before the native call that prepares encrypted magnetic
	 * stripe reading.
	 */
	public int PedReadEncryMagDataIni(int idx,int mode){
		return PedReadEncryMagDataIniFun((byte)idx,(byte)mode);
	}
	private native static int PedEncryMagDetectFun();	
	/**
	 * Returns the native detection result unchanged.
	 */
	public int PedEncryMagDetect(){
		return PedEncryMagDetectFun();
	}
	private native static int PedReadEncryMagDataFun(byte[] out);
	/**
	 * The caller supplies out and reads the native result from it.
	 */
	public int PedReadEncryMagData(byte[] out){
		return PedReadEncryMagDataFun(out);
	}	
	private native static int PedCancelReadEncryMagDataFun();	
	/**
	 * Returns the native cancel result unchanged.
	 */
	public int PedCancelReadEncryMag(){
		return PedCancelReadEncryMagDataFun();
	}	
		
	private native static int PedAdminInitFun(int keytype);
	private native static int PedAdminInitFunTP(int keytype);
	
	/**
	 * Starts the touch-panel management-key session without showing a dialog.
	 */
	public int PedAdminInitTP(int keytype){
		return PedAdminInitFunTP(keytype);
	}
	
	/**
	 * Picks a dialog title from keytype, starts the management-key session, then shows the
	 * matching dialog and returns its result. For example, keytype 0x85 with flag 1 shows the
	 * re-entry prompt for the new A key. An unknown keytype returns -1 before any native call. For
	 * the _NEW types, a flag other than 0 or 1 leaves the title empty.
	 */
	public int PedInPutManageKey(Activity mContext,PwDlgPara mPara,int keytype,int flag ){
		if(DebugFlag.isDebug) Log.e("PedAdminInit", "PedInPutManageKey");
		int ret = 0;
		String title="";
		bAdminKey = false;
		switch(keytype) {
		     case KeyOfUnLockTerminal:
		     	bAdminKey = true;
		     	title = "请输入解锁密码";
		     	break;
		     case KeyOfAdministrator_A:
		     	title = "请输入A密码";
		     	break;
		     case KeyOfAdministrator_B:
		     	title = "请输入B密码";
		     	break;
		     case KeyOfUnLockTerminal_NEW:
		     	if(flag==0) title = "请输入新的解锁密码";
		     	else if(flag==1) title = "请再次输入新的解锁密码";
		     	break;
		     case KeyOfAdministrator_A_NEW:
		     	if(flag==0) title = "请输入新的A密码";
		     	else if(flag==1) title = "请再次输入新的A密码";
		     	break;
		     case KeyOfAdministrator_B_NEW:
		     	if(flag==0) title = "请输入新的B密码";
		     	else if(flag==1) title = "请再次输入新的B密码";
		     	break;
		     default:
		    	return -1; 	
		}		
		boolean byTpInput = isInputPWDByTP();
		Log.d("PedInPutManageKey","byTpInput=" + byTpInput);
		
		
		if (byTpInput){
		   // On -1, this path returns without writing Util.pinstatus, unlike the PIN entry
		   // methods.
		   ret = PedAdminInitFunTP(keytype);
		   if (ret == -1) {
			   if(DebugFlag.isDebug) Log.e("PedAdminInit", "RSPERR");
		       return ret;
			}		    
	       	if(DebugFlag.isDebug) Log.e("PedAdminInit", "TP Input PWD");
			TPInputPwdDlg dlg = new TPInputPwdDlg(mContext, title, "", mPara);
			ret = dlg.showDialog();
		} else {
		   ret = PedAdminInitFun(keytype);
			if (ret == -1) {		   
				if(DebugFlag.isDebug) Log.e("PedAdminInit", "RSPERR");
				return ret;
			}
			 if(DebugFlag.isDebug) Log.e("PedAdminInit", "Keyboard Input PWD");	
			InputPwdDlg dlg = new InputPwdDlg(mContext, title, "", mPara);
			ret = dlg.showDialog();
			
		}
		
		return ret;      
	}

	private native static int PedReadPedManageKeyFun(byte[] keyinfo);
	private native static int PedCancelReadPedManageKeyFun();

	private native static int 	PedHeartNoticeFun(int hearting);
	/**
	 * Returns the native result for the given hearting value.
	 */
	public int PedHeartNotice(int hearting) {
		return PedHeartNoticeFun(hearting);
	}
	// get PinStatus
    public byte[] PedGetPinStatus(){
    	// Returns the shared array itself, so later PIN calls change the bytes a caller already
    	// holds.
    	return Util.pinstatus;
    }
    
    /**
     * Starts a plain-PIN session with no response buffer and returns 0 when the start does not
     * fail; polling for the result is left to the caller, for example through GetPin.
     */
    public int PedVerifyPlainPinInit(int IccSlot,String ExpPinLenIn, int Mode, long TimeoutMs) {
	    int ret = 0;
	    int idx  = 0;
	    ret = PedVerifyPlainPin((byte)IccSlot, ExpPinLenIn, null, (byte)Mode, TimeoutMs);
	    if (ret == -1) {
        	idx = syscmd.GetLastErrNo();
        	Util.pinstatus[0]= (byte)(idx >>8);
            Util.pinstatus[1]= (byte)(idx >>0);
			return ret;
		}
	    return 0;
	}
    
    /**
     * Start-only form of GetPinBlock: it uses the same PAN packing and cancellation, then returns
     * 0 instead of showing a dialog or waiting for input.
     */
    public int PedGetPinBlkInit(int KeyIdx,String ExpPinLenIn,String tpan, byte[] fmtdata,int Mode, long TimeoutMs)
	{
	     bAdminKey = false;
		 String pan ;
		 if (tpan == null){
			 pan = "0000000000000000";
		 } else if (tpan.length() < 13) {
			 String fmt = String.format("%%0%dd", 16-tpan.length());
	         String val = String.format(fmt, 0);
	         pan = val + tpan;
	     } else {
	    	 pan = tpan;
	     }		      
	     String pan1 = pan.substring(pan.length()-13, pan.length()-1);//取主账号，不包括末尾的校验结果
	     byte[] pPan = new byte[32];
	     int idx = 0 ,leftlen = 16-pan1.length();
	     for(idx = 0; idx<leftlen; idx++) {
	         pan1 = "0"+pan1;
	     }
	     byte[] ptmp = pan1.getBytes();
	     System.arraycopy(ptmp, 0, pPan, 0, 16);
	     idx = 16;
	     if(fmtdata != null) {
	    	  System.arraycopy(fmtdata, 0, pPan, 16, 8);
	     } else {
	         byte[] pFmtdata = new byte[8];	    	  
	    	 System.arraycopy(pFmtdata, 0, pPan, 16, 8);	    	            	   
	     }  
	     idx = 24;
		    
	    PedCancelPinBlock();
	    int ret = PedGetPinBlock((byte)KeyIdx, ExpPinLenIn, (byte)idx, pPan, (byte)Mode, TimeoutMs);
		if (ret == -1) {
	        	idx = syscmd.GetLastErrNo();
	        	Util.pinstatus[0]= (byte)(idx >>8);
	            Util.pinstatus[1]= (byte)(idx >>0);
	            return ret;
	    }
	    return 0;
	}

    /**
     * Start-only DUKPT entry; passes null for both KSN and PIN block outputs and returns 0 when
     * the start does not fail.
     */
    public int PedGetPinblkDukptInit(int GroupIdx,String ExpPinLenIn,String tpan, byte[] fmtdata,	int Mode, long TimeoutMs)
	{
		 bAdminKey = false;
	     String pan ;
		 
		 if (tpan == null){
			 pan = "0000000000000000";
		 } else if (tpan.length() < 13) {
			 String fmt = String.format("%%0%dd", 16-tpan.length());
	         String val = String.format(fmt, 0);
	         pan = val + tpan;
	     } else {
	    	 pan = tpan;
	     }		      
	     String pan1 = pan.substring(pan.length()-13, pan.length()-1);//取主账号，不包括末尾的校验结果
	     
	     
	     byte[] pPan = new byte[32];
	     int idx = 0 ,leftlen = 16-pan1.length();
	     for(idx = 0; idx<leftlen; idx++) {
	         pan1 = "0"+pan1;
	     }
	     
	     		     
	     byte[] ptmp = pan1.getBytes();
	     System.arraycopy(ptmp, 0, pPan, 0, 16);
	     idx = 16;
	     if(fmtdata != null) {
	    	  System.arraycopy(fmtdata, 0, pPan, 16, 8);
	     } else {
	         byte[] pFmtdata = new byte[8];	    	  
	    	 System.arraycopy(pFmtdata, 0, pPan, 16, 8);	    	            	   
	     }  
	     
	     idx = 24;
	     
	     PedCancelPinBlock();
	     
	     int ret = PedGetPinDukpt((byte)GroupIdx,ExpPinLenIn, (byte)idx, pPan, null,null, (byte)Mode, TimeoutMs);	    	    
		 if (ret == -1) {
		           	idx = syscmd.GetLastErrNo();
		        	   Util.pinstatus[0]= (byte)(idx >>8);
		               Util.pinstatus[1]= (byte)(idx >>0);
		               return ret;
		    }        	       	         
		return 0;
	}
    
    /**
     * Start-only cipher-PIN verification with a null response buffer; explen and iccrandomlen are
     * narrowed to bytes.
     */
    public int PedVerifyCipherPinInit(int IccSlot,String ExpPinLenIn,int modlen,byte[] mod,int explen, byte[] exp,int iccrandomlen,byte[] iccrandom, int Mode, long TimeoutMs) {
    	  int ret =0;
	      bAdminKey = false;
	   
	      ret = PedVerifyCipherPin((byte)IccSlot, ExpPinLenIn, modlen, mod, (byte)explen, exp, (byte)iccrandomlen, iccrandom, null, (byte)Mode, TimeoutMs);
		  if (ret == -1) {
	        	int idx = syscmd.GetLastErrNo();
	        	Util.pinstatus[0]= (byte)(idx >>8);
	            Util.pinstatus[1]= (byte)(idx >>0);
				return ret;
		  }		     	
		  return 0; 		  	    	 
	}
    
	/**
	 * Keyboard plain-PIN verification that echoes stars into pwdText. On success it copies exactly
	 * 3 bytes, matching the 134 and 135 layout where Util.pinblk[0] is 2, followed by two bytes.
	 */
	public int VerifyPlainPin(Activity mContext,EditText pwdText,int IccSlot,String ExpPinLenIn, int Mode, long TimeoutMs, byte[] IccRespOut) {
		int ret=0;	  
		ret = PedVerifyPlainPin((byte)IccSlot, ExpPinLenIn, null, (byte)Mode, TimeoutMs);			
		if (ret == -1) {
		        	int idx = syscmd.GetLastErrNo();
		        	Util.pinstatus[0]= (byte)(idx >>8);
		            Util.pinstatus[1]= (byte)(idx >>0);
					return ret;
		}
		ret = ProcPedRet(mContext,pwdText);
		if (ret == 60000) {        // 密码键盘应用处理OK
	    	System.arraycopy(Util.pinblk, 0, IccRespOut, 0, 3);
	    } 
	    int idx = syscmd.GetLastErrNo();
	    Util.pinstatus[0]= (byte)(idx >>8);
	    Util.pinstatus[1]= (byte)(idx >>0);
	    return ret;
	}
		
	/**
	 * Keyboard DUKPT entry that waits in ProcPedRet and then reads the block and the KSN from
	 * pRead.
	 */
	public int GetPinblkDukpt(Activity mContext,EditText pinedit,int GroupIdx,String ExpPinLenIn,String tpan, byte[] fmtdata,	int Mode, long TimeoutMs,byte[] KsnOut, byte[] PinBlockOut)
	{
		 bAdminKey = false;
	     String pan ;
		 if (tpan == null){
			 pan = "0000000000000000";
		 } else if (tpan.length() < 13) {
			 String fmt = String.format("%%0%dd", 16-tpan.length());
	         String val = String.format(fmt, 0);
	         pan = val + tpan;
	     } else {
	    	 pan = tpan;
	     }		      
	     String pan1 = pan.substring(pan.length()-13, pan.length()-1);//取主账号，不包括末尾的校验结果
	     		     
	     byte[] pPan = new byte[32];
	     int idx = 0 ,leftlen = 16-pan1.length();
	     for(idx = 0; idx<leftlen; idx++) {
	         pan1 = "0"+pan1;
	     }
	     		     
	     byte[] ptmp = pan1.getBytes();
	     System.arraycopy(ptmp, 0, pPan, 0, 16);
	     idx = 16;
	     if(fmtdata != null) {
	    	  System.arraycopy(fmtdata, 0, pPan, 16, 8);
	     } else {
	         byte[] pFmtdata = new byte[8];	    	  
	    	 System.arraycopy(pFmtdata, 0, pPan, 16, 8);	    	            	   
	     }  
	     
	     idx = 24;
	     
	     PedCancelPinBlock();

	     int ret = PedGetPinDukpt((byte)GroupIdx,ExpPinLenIn, (byte)idx, pPan, KsnOut,PinBlockOut, (byte)Mode, TimeoutMs);	    	    
		 if (ret == -1) {
		           	idx = syscmd.GetLastErrNo();
		        	   Util.pinstatus[0]= (byte)(idx >>8);
		               Util.pinstatus[1]= (byte)(idx >>0);
		               return ret;
		  }        	       	         
	        	   
			 ret = ProcPedRet(mContext,pinedit);
		     if (ret == 60000) {        // 密码键盘应用处理OK
	    	 // Layout in pRead: the block length at index 2, then the block, then the KSN length
	    	 // at 2+L+1. A KSN length of zero leaves KsnOut unchanged.
	    	 System.arraycopy(pRead, 2, PinBlockOut, 0, pRead[2]+1);
	         if(pRead[2+pRead[2]+1]!=0) //pin block有Ksn，则也获取
	    	    System.arraycopy(pRead, 2+pRead[2]+1, KsnOut, 0, pRead[2+pRead[2]+1]+1);
			}

		 idx = syscmd.GetLastErrNo();
	     Util.pinstatus[0]= (byte)(idx >>8);
	     Util.pinstatus[1]= (byte)(idx >>0);
		    return ret;
	}
	 
	/**
	 * Polls GetPin every 150 ms until a final result arrives. Each key press posts what=2 to the
	 * main looper with the count in pRead[0], which redraws pwdText as one '*' per entered key.
	 * Returns 60000 for success, 60001 for cancel, 60002 for timeout, -1 for an error, or a
	 * decoded negative status.
	 */
	int ProcPedRet(Activity  mContext,EditText pwdText) {
		// A new Handler is bound to the activity's main looper on every call, so the star echo
		// runs on the UI thread while this thread sleeps and polls.
		int ret = 0, i, status1;
		editPwd = pwdText;		
		mHandler = new Handler(mContext.getMainLooper()){

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what) {
				 case 2://press key
					 String info = "";
					 while(msg.arg1--!=0)  info = info+ "*";
					 editPwd.setText(info);
				   default: 
					 break;
				}
			}	
		}; 
			// The loop exits only through a return; any code not listed below keeps polling.
			while(true) {
					  Util.sleep_ms(150);
	  
					  ret = GetPin(pRead);
			    	  switch (ret) {
			    	  case -4:        // 超时
			    		 return 60002; 
			    	  case -5:        // 用户主动取消操作
			    		  return 60001;    		  
			    	  case -1:        // 密码键盘应用处理异常    		    
			    		int idx = syscmd.GetLastErrNo();
				        // An error number of -60003 is treated as transient: polling continues and
				        // Util.pinstatus is not touched.
				        if(syscmd.GetLastErrNo() == -60003) continue;
					    Util.pinstatus[0]= (byte)(idx >>8);
					    Util.pinstatus[1]= (byte)(idx >>0);		    
					    return ret;	    		
			    	  case 1:        // 密码键盘应用处理中
			    		  // Code 1 reports progress; pRead[0] holds the number of keys entered so
			    		  // far.
			    		  mHandler.sendMessage(mHandler.obtainMessage(2, pRead[0], 0));
			    		  continue;
			    	  case 2:        // 密码键盘应用处理OK
			    		  // Code 2 carries its length at pRead[0] instead of pRead[2], so the copy
			    		  // starts at index 0.
			    		  System.arraycopy(pRead, 0, Util.pinblk, 0, pRead[0]+1);
			    		return 60000;	    		  
			    	  
			    	  // The KSN, when its length byte is nonzero, is appended right after the
			    	  // block. With L = 8, bytes from pRead[11] go to Util.pinblk[9] onward.
			    	  case 131:
			    		 	System.arraycopy(pRead, 0, Util.pinstatus, 0, 2);       
			    		    if(pRead[0]==0 && pRead[1]==0)
			    		    { 
			    		    	System.arraycopy(pRead, 2, Util.pinblk, 0, pRead[2]+1); 
			    			    if(pRead[2+pRead[2]+1]!=0)
			    			    	System.arraycopy(pRead, 2+pRead[2]+1, Util.pinblk, pRead[2]+1, pRead[2+pRead[2]+1]+1);
			    		    	return 60000;
			    		    }	    		
			    		    // Rebuilds the two status bytes as an unsigned 16-bit value and
			    		    // subtracts 65536. For example, 0xFE and 0xCF give 65231 - 65536 =
			    		    // -305, which is reported as the timeout code 60002.
			    		    i = pRead[0]>=0 ? pRead[0] : pRead[0]+256;
			    		    status1 = i;
			    	        status1<<=8;       	        
			    	        i = pRead[1]>=0? pRead[1]: pRead[1]+256;
			    	        status1+=i;
			    	        status1-=65536;	        
			    	        // -65536 can only come from two zero bytes, so a zero status maps back
			    	        // to 0.
			    	        if(status1==-65536) status1=0;			    	        
			    	        if (status1 == -305) return 60002;
			    		    return status1;
			    	   // On success, a fixed two-byte result is stored with Util.pinblk[0] = 2. On
			    	   // failure, -1012 becomes cancel (60001), -1014, -317 and -316 become 60003,
			    	   // and other statuses are returned as decoded.
			    	   case 134:
			    		 	System.arraycopy(pRead, 0, Util.pinstatus, 0, 2);       
			    		    if(pRead[0]==0 && pRead[1]==0)
			    		    { 
			    		    	Util.pinblk[0]=2;
			    		    	System.arraycopy(pRead, 2, Util.pinblk, 1, 2); 			    		    	
			    		    	return 60000;
			    		    }
			    		    
				    		i = pRead[0]>=0 ? pRead[0] : pRead[0]+256;
			                status1 = i;
			                status1<<=8;            
			                i = pRead[1]>=0? pRead[1]: pRead[1]+256;
			                status1+=i;
			                status1-=65536;
			                
			                if(status1==-65536) status1=0;
			                int mappedRet = status1;
			                switch(status1) {
			    		    case  -305: mappedRet = 60002; break;
			                case -1012: mappedRet = 60001; break;
			    		    case  -1014:
			                case  -317:
			    		    case  -316: mappedRet = 60003; break;
			                default:
			                	break;
			                }			                   
			    	    	return mappedRet; 
			    	
					// Same success handling as 134, but a failure status is returned exactly as
					// decoded, without mapping.
					case 135:
		    		 	   System.arraycopy(pRead, 0, Util.pinstatus, 0, 2);       
				               if(pRead[0]==0 && pRead[1]==0)
				               { 
				            	   Util.pinblk[0]=2;
				            	   System.arraycopy(pRead, 2, Util.pinblk, 1, 2);
				            	   return 60000;
				               }	    		
				    		     i = pRead[0]>=0 ? pRead[0] : pRead[0]+256;
				    		     status1 = i;
				    	         status1<<=8;       	        
				    	         i = pRead[1]>=0? pRead[1]: pRead[1]+256;
				    	         status1+=i;
				    	         status1-=65536;
				    	         if(status1==-65536) status1=0;			                 
	                    		
					             return status1;
	
			    	  // The block is copied before the status is checked. A status of 0 returns
			    	  // 60000; otherwise the decoded status is returned.
			    	  case 147:
			    		 	System.arraycopy(pRead, 0, Util.pinstatus, 0, 2);       
			    		 	System.arraycopy(pRead, 2, Util.pinblk, 0, pRead[2]+1);
				    		i = pRead[0]>=0 ? pRead[0] : pRead[0]+256;
				    		status1 = i;
				    	    status1<<=8;       	        
				    	    i = pRead[1]>=0? pRead[1]: pRead[1]+256;
				    	    status1+=i;
				    	    status1-=65536;
				    	    if(status1==-65536) status1=0;
				    	    int keyinputRet;
				    	    if(status1==0) keyinputRet = 60000;
				    	    else keyinputRet = status1;
				    	    // Sends a what=1 message, which the handler above passes to its
				    	    // default branch.
				    	    mHandler.sendEmptyMessage(1);
				    	    return keyinputRet;
	
			    	   default:
			    		   continue;
					}
			}
	}
	
	/**
	 * Cancels the native PIN entry and always returns 0, whatever the native call returned.
	 */
	public int PedCancleReadKey(){
		PedCancelPinBlock();
		return 0;
	}
	
	
	/**
	 * Passes the layout bytes and their length through to the native side.
	 */
	public int PedSetKeyLayout_TP(byte[] keylayout,int len){
		return PedSetKeyLayout(keylayout, len);
	}
	
	/**
	 * The native side fills keylayout; its length is not checked here.
	 */
	public int PedGetKeyLayout_TP(byte[] keylayout){
		return PedGetKeyLayout(keylayout);
	}	

	// 永远使用触摸输密
	public boolean isInputPWDByTP()  { return true;}
	
	/**
	 * Start-only entry using PedGetPinBlockNew with the caller's keys buffer, after the same PAN
	 * packing and cancellation.
	 */
	public int PedGetPinBlkInit_Pos3(int KeyIdx,String ExpPinLenIn,String tpan, byte[] fmtdata,int Mode, long TimeoutMs,byte[] keys)
	{
	     bAdminKey = false;
		 String pan ;
		 
		 if (tpan == null){
			 pan = "0000000000000000";
		 } else if (tpan.length() < 13) {
			 String fmt = String.format("%%0%dd", 16-tpan.length());
	         String val = String.format(fmt, 0);
	         pan = val + tpan;
	     } else {
	    	 pan = tpan;
	     }		      
	     String pan1 = pan.substring(pan.length()-13, pan.length()-1);//取主账号，不包括末尾的校验结果
	     byte[] pPan = new byte[32];
	     int idx = 0 ,leftlen = 16-pan1.length();
	     for(idx = 0; idx<leftlen; idx++) {
	         pan1 = "0"+pan1;
	     }
	     byte[] ptmp = pan1.getBytes();
	     System.arraycopy(ptmp, 0, pPan, 0, 16);
	     idx = 16;
	     if(fmtdata != null) {
	    	  System.arraycopy(fmtdata, 0, pPan, 16, 8);
	     } else {
	         byte[] pFmtdata = new byte[8];	    	  
	    	 System.arraycopy(pFmtdata, 0, pPan, 16, 8);	    	            	   
	     }  
	     idx = 24;
		    
	     PedCancelPinBlock();

	    int ret = PedGetPinBlockNew((byte)KeyIdx, ExpPinLenIn, (byte)idx, pPan, (byte)Mode, TimeoutMs, keys); 
		if (ret == -1) {
	        	idx = syscmd.GetLastErrNo();
	        	Util.pinstatus[0]= (byte)(idx >>8);
	            Util.pinstatus[1]= (byte)(idx >>0);
	            return ret;
	    }        	   
	    return 0;
	}
    
    /**
     * Start call used by GetPinBlock's touch path. It repeats the PAN packing and cancellation,
     * then starts PedGetOnlinePinBlkInitTP with keys and returns 0 when the start does not fail.
     */
    public int PedGetOnlinePinBlkInit_TP(int KeyIdx,String ExpPinLenIn,String tpan, byte[] fmtdata,int Mode, long TimeoutMs,byte[] keys)
	{
		 bAdminKey = false;
	     String pan ;
		 if (tpan == null){
			 pan = "0000000000000000";
		 } else if (tpan.length() < 13) {
			 String fmt = String.format("%%0%dd", 16-tpan.length());
	         String val = String.format(fmt, 0);
	         pan = val + tpan;
	     } else {
	    	 pan = tpan;
	     }		      
	     String pan1 = pan.substring(pan.length()-13, pan.length()-1);//取主账号，不包括末尾的校验结果
	     byte[] pPan = new byte[32];
	     int idx = 0 ,leftlen = 16-pan1.length();
	     for(idx = 0; idx<leftlen; idx++) {
	         pan1 = "0"+pan1;
	     }
	     byte[] ptmp = pan1.getBytes();
	     System.arraycopy(ptmp, 0, pPan, 0, 16);
	     idx = 16;
	     if(fmtdata != null) {
	    	  System.arraycopy(fmtdata, 0, pPan, 16, 8);
	     } else {
	         byte[] pFmtdata = new byte[8];	    	  
	    	 System.arraycopy(pFmtdata, 0, pPan, 16, 8);	    	            	   
	     }  
	     idx = 24;
		    
	    PedCancelPinBlock();

	    int ret = PedGetOnlinePinBlkInitTP((byte)KeyIdx, ExpPinLenIn, (byte)idx, pPan, (byte)Mode, TimeoutMs, keys); 
		if (ret == -1) {
	        	idx = syscmd.GetLastErrNo();
	        	Util.pinstatus[0]= (byte)(idx >>8);
	            Util.pinstatus[1]= (byte)(idx >>0);
	            return ret;
	    }        	   
	    
	    return 0;
	}
    
    
    /**
     * Touch-panel start for plain-PIN verification through the instance native, with a null
     * response buffer.
     */
    public int PedVerifyPlainPinInit_TP(int IccSlot,String ExpPinLenIn, int Mode, long TimeoutMs, byte[] keys) {
	    int ret = 0;
	    int idx  = 0;
	    
	    ret = PedVerifyPlainPinTP((byte)IccSlot, ExpPinLenIn, null, (byte)Mode, TimeoutMs,keys);
	    if (ret == -1) {
        	idx = syscmd.GetLastErrNo();
        	Util.pinstatus[0]= (byte)(idx >>8);
            Util.pinstatus[1]= (byte)(idx >>0);
			return ret;
		}		
		
	    return 0;
	}
	
	/**
	 * Touch-panel start for cipher-PIN verification. explen and iccrandomlen are narrowed to
	 * bytes, and a start without error returns 0.
	 */
	public int PedVerifyCipherPinInit_TP(int IccSlot,String ExpPinLenIn,int modlen,byte[] mod,int explen, byte[] exp,int iccrandomlen,byte[] iccrandom, int Mode, long TimeoutMs,byte[] keys) {
     	  int ret=0;
	      bAdminKey = false;
	      ret = PedVerifyCipherPinTP((byte)IccSlot, ExpPinLenIn, modlen, mod, (byte)explen, exp, (byte)iccrandomlen, iccrandom, null, (byte)Mode, TimeoutMs,keys);
		  if (ret == -1) {
	        	int idx = syscmd.GetLastErrNo();
	        	Util.pinstatus[0]= (byte)(idx >>8);
	            Util.pinstatus[1]= (byte)(idx >>0);
				return ret;
		  }		     	
		  return 0; 	    	 
	}		
  
}
