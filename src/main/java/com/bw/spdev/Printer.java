/*
 * Wraps a native print library and a serial device (SpDev with SysCmd) into one shared printer
 * object. Init opens the device, clears the native page buffer, starts the font engine, sets left
 * alignment and can switch the serial baud rate; PrinterRelease undoes this, returning the rate to
 * the default and closing the device only if Init found it closed. Content is built with the Add*
 * and Set* calls, then Print, PrintString or PrintBmp check state, push the heat point, printer
 * parameter and step read from persistent system properties, and pass an op code in a Bundle to a
 * WorkThread. Results and errors are reported through SpDevOpRspCallBack.onPrinterPrint. Two flags
 * are shared by all callers: a sticky error flag that only Init clears, and a printing flag
 * mirrored in a system property.
 */
package com.bw.spdev;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import com.bw.info.DebugFlag;

import java.io.UnsupportedEncodingException;

public class Printer {

	/**
	 * Fallback values for the persist.print.HeatPoint, persist.print.Step and
	 * persist.print.PrinterPara properties, which GetHeatPoint, GetStep and GetPrinterPara read
	 * before every print.
	 */
	private static final int default_heat_point = 0x0020;
	private static final int default_step = 1200;
	private static final int default_printer_para = 1200;

	private static int  mStepVal = default_step;
	private static int  mHeatPointVal = default_heat_point;
	private static short mPrinterParaVal = default_printer_para;

	private static boolean mStopPrt = false;
	private static boolean mPrinting = false;
	
	/**
	 * Sticky error flag: any failed Add* call, or a bad argument to PrintBmp(String, ...), sets
	 * it, and from then on every Add* and Print* call returns at once; only the Init methods clear
	 * it.
	 */
	private static boolean mPrtHasErr = false;

	private SysCmd syscmd = SysCmd.getInstance();
	private SpDev spdev = SpDev.getInstance();
	private SpDevOpRspCallBack callback;
	private boolean spDevOpened;// device state before Init, restored on release
	
	private static Printer printer = new Printer();

	/**
	 * Returns the eagerly created shared instance, building a new one only if the static field has
	 * become null.
	 */
	public static Printer getInstance() {
		Printer.printer = Printer.printer != null ? Printer.printer
				: new Printer();
		return Printer.printer;
	}

	/**
	 * Takes the baud rate from persist.print.sprate, 230400 when unset, and delegates to the
	 * three-argument Init.
	 */
	public void Init(SpDevOpRspCallBack outerHandler, Context mContext) {
		int baund = SystemProperties.getInt("persist.print.sprate", 230400);
		
		Init(outerHandler, mContext, baund);
	}
	
	private final static boolean SWITCH_COM_BAUND = false;

	/**
	 * The setup order matters: clear the error flag, refuse with -60015 while a print is flagged,
	 * then clear the buffer, start the font engine and set alignment before touching the device. A
	 * failed SpDevCreate reports -40001. A rate switch happens only when
	 * persist.print.com.baund.switch is true and the rate differs from the default; for example, a
	 * default of 115200 with 230400 requested switches, but 115200 requested does not.
	 */
	public void Init(SpDevOpRspCallBack outerHandler, Context mContext, int baund) {
		boolean need_switch_baund = SystemProperties.getBoolean("persist.print.com.baund.switch", false);
		int prt_default_baund = SystemProperties.getInt("persist.print.com.baund.default", 115200);
		if(DebugFlag.isDebug)		
		Log.e("Printer","Init( " + baund + ", " + need_switch_baund + " )");

		mPrtHasErr = false;
		// A print still flagged as running blocks re-initialisation; the caller's callback is told.
		if (GetPrintingStat()) {
			outerHandler.onPrinterPrint(-60015);
			return;
		}
		
		syscmd = SysCmd.getInstance();
		spdev = SpDev.getInstance();

		callback = outerHandler;

		ClearPrintData();

		FtInitFun();

		SetAlignFlag(ALIGN_FLAG_LEFT);

		spdev.SpDevSetAppContext(mContext);

		// Recorded before SpDevCreate so PrinterRelease can tell whether this Init opened the
		// device and should close it again.
		spDevOpened = SpDev.isOpened;
		
		spdev.SetSpDevDefaultBaund(prt_default_baund);

		if (spdev.SpDevCreate() != 0) {
			callback.onPrinterPrint(-40001);
			return;
		} else {
			if (need_switch_baund &&baund != prt_default_baund) {
				// Short 150 ms waits keep the version probe quick; whether it gets a reply decides
				// which branch follows.
				syscmd.SetCmdSendMaxWT(150);
				syscmd.SetRspRecvMaxWT(150);
				String cs = syscmd.SysGetSpVersion();
				// With no reply at the default rate, the local port is moved to the requested rate
				// without sending any rate command, the long waits are restored and Init returns.
				if (cs == null) {
					spdev.SpDevRefresh(baund);
					Util.sleep_ms(50);
					syscmd.SetCmdSendMaxWT(3000);
					syscmd.SetRspRecvMaxWT(5000);
					return;
				} else {
					syscmd.SetCmdSendMaxWT(3000);
					syscmd.SetRspRecvMaxWT(3000);

					// The module answered, so it is asked to change rate. If that fails, the
					// default rate is sent again with 500 ms waits, the waits are restored and
					// -40001 is reported, leaving the port at the default rate.
					int ret = syscmd.SysSetSpBaund(baund);
					if (ret != 0) {
						syscmd.SetCmdSendMaxWT(500);
						syscmd.SetRspRecvMaxWT(500);
						ret = syscmd.SysSetSpBaund(spdev.GetSpDevDefaultBaund());
						Util.sleep_ms(50);
						syscmd.SetCmdSendMaxWT(3000);
						syscmd.SetRspRecvMaxWT(5000);
						callback.onPrinterPrint(-40001);
						return;
					}

					// The pauses separate the module's rate change from the local port refresh.
					// The version is then queried up to ten times with 30 ms waits, stopping at
					// the first reply.
					Util.sleep_ms(30);
					spdev.SpDevRefresh(baund);
					Util.sleep_ms(50);
					syscmd.SetCmdSendMaxWT(30);
					syscmd.SetRspRecvMaxWT(30);

					int cnt = 0;
					while (cnt++ < 10) {
						cs = syscmd.SysGetSpVersion();
						if (cs != null) {
							break;
						}
					}
					syscmd.SetCmdSendMaxWT(3000);
					syscmd.SetRspRecvMaxWT(10000);
				}
			} else {
				// Without a rate switch, the long waits are set and, when a context is given, the
				// ap_set_prt_param action is broadcast, followed by a 10 ms pause.
				syscmd.SetCmdSendMaxWT(3000);
				syscmd.SetRspRecvMaxWT(10000);	
				if(mContext != null) {
					if(DebugFlag.isDebug)Log.e("Printer", "sendBroadcast: android.intent.action.ap_set_prt_param");
					String AP_SET_PRT_ACTION = "android.intent.action.ap_set_prt_param";
					Intent ap_set_prt = new Intent(AP_SET_PRT_ACTION);
					mContext.sendBroadcast(ap_set_prt);
					Util.sleep_ms(10);
				}
			}

		}
	}
	
	/**
	 * Variant without a context: no rate negotiation, no broadcast and no SpDevSetAppContext. It
	 * also calls SpDevCreate only when the device is not already open, whereas the other Init
	 * always calls it.
	 */
	public void Init(SpDevOpRspCallBack outerHandler) {
		if(DebugFlag.isDebug)Log.e("Printer", "Init()" );
		mPrtHasErr = false;
		if (GetPrintingStat()) {
			outerHandler.onPrinterPrint(-60015);
			return;
		}
		
		syscmd = SysCmd.getInstance();
		spdev = SpDev.getInstance();

		callback = outerHandler;

		ClearPrintData();

		FtInitFun();

		SetAlignFlag(ALIGN_FLAG_LEFT);

		spDevOpened = SpDev.isOpened;
		
		if (!spDevOpened && spdev.SpDevCreate() != 0) {
			callback.onPrinterPrint(-40001);
			return;
		}
		
		syscmd.SetCmdSendMaxWT(3000);
		syscmd.SetRspRecvMaxWT(10000);	
	}	

	private static native int GetPrinterTypeFun();
	public int GetPrinterType() {
		return GetPrinterTypeFun();
	}
	
	private static native int GetPrinterNameFun(byte[] name);
	public int GetPrinterName(byte[] name) {
		return GetPrinterNameFun(name);
	}
	/**
	 * Opens the device for the query and releases it only if it was closed at entry. The native
	 * call fills a zeroed 512-byte buffer and returns a length; 0 or -1 gives null, otherwise the
	 * first len bytes are decoded as UTF-8, and a decode failure also leaves null.
	 */
	public String GetPrinterName() {
		boolean isOpened = SpDev.isOpened;// open the device temporarily if needed
		spdev.SpDevCreate();
		byte[] name = new byte[512];
		int len = 0;
		String sName = null;
		
		java.util.Arrays.fill(name, (byte)0);
		len = GetPrinterNameFun(name);
		if(!isOpened)spdev.SpDevRelease();

		if(len == 0 || len == -1) {
			return null;
		}

        try {
            sName = new String(name, 0, len, "utf8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
		
		return sName;
	}
	
	private static native int GetPrinterPix_XFun();
	/**
	 * Same open, query and restore pattern as GetPrinterName: SpDevCreate is always called, but
	 * SpDevRelease only when the device was closed at entry, so a caller that holds the device
	 * open keeps it.
	 */
	public int GetPrinterPix_X() {
		boolean isOpened = SpDev.isOpened;// open the device temporarily if needed
		spdev.SpDevCreate();
		int ret = GetPrinterPix_XFun();
		if(!isOpened)spdev.SpDevRelease();
		return ret;
	}

	private static native int GetPrinterPix_YFun();
	public int GetPrinterPix_Y() {
		boolean isOpened = SpDev.isOpened;// open the device temporarily if needed
		spdev.SpDevCreate();
		int ret = GetPrinterPix_YFun();
		if(!isOpened)spdev.SpDevRelease();
		return ret;
	}

	private static native int GetPrinterTempFun();
	public int GetPrinterTemp() {
		boolean isOpened = SpDev.isOpened;// open the device temporarily if needed
		spdev.SpDevCreate();
		int ret = GetPrinterTempFun();
		if(!isOpened)spdev.SpDevRelease();
		return ret;
	}

	private static native int GetPrinterPaperStatusFun();
	/**
	 * Print, PrintString and both PrintBmp methods call GetPrinterPaperStatusFun directly, without
	 * this open and restore wrap, and refuse with -40002 when it returns 0.
	 */
	public int GetPrinterPaperStatus() {
		boolean isOpened = SpDev.isOpened;// open the device temporarily if needed
		spdev.SpDevCreate();
		int ret = GetPrinterPaperStatusFun();
		if(!isOpened)spdev.SpDevRelease();
		return ret;
	}

	private static native int  PrinterCheckFun(int type, int linecnt);
	public int PrinterCheck(int type, int linecnt) {
		boolean isOpened = SpDev.isOpened;// open the device temporarily if needed
		spdev.SpDevCreate();
		int ret = PrinterCheckFun(type, linecnt);
		if(!isOpened)spdev.SpDevRelease();
		return ret;
	}
	
	private static native int SetPrinterParaFun(short printerPara);
	/**
	 * Read on every print and passed to SetPrinterParaFun; the property's int is narrowed to
	 * short.
	 */
	public static short GetPrinterPara() {
		return (short)SystemProperties.getInt("persist.print.PrinterPara", default_printer_para);
	}
	/**
	 * Negative values give -1; otherwise the value goes out as a setprop command, and
	 * GetPrinterPara picks it up at the next print.
	 */
	public static int SetPrinterPara(short gray) {// only stores the value in a system property
		if(DebugFlag.isDebug) Log.d("", "SetPrinterPara(" + gray + ")" );
		if(gray < 0) return -1;
		mPrinterParaVal = gray;
		Tools.system("setprop persist.print.PrinterPara " + Short.toString(gray));
		return 0;
	}

	private static native int SetFontPathFun(String fontpath);  
	/**
	 * Only a bare file name under /system/fonts/ is checked, and the native call receives that
	 * name, not the full path. Null or empty gives -1, and a missing file gives -60014.
	 */
	public int SetFontPath(String fontpath) {
		if(fontpath == null || fontpath.isEmpty()) return -1;
		
		String sPath = "/system/fonts/"+fontpath;
		java.io.File file = new java.io.File(sPath);
		if(!file.exists()) return -60014;
		
		return SetFontPathFun(fontpath);
	}
	
	private static native int SetFontFun(int fontSize);
	public int SetFontSize(int font) { 
		if(font < 0) return -1;
		
		return SetFontFun(font);
	}
	
	private static native int SetFontFun(String fontname, int fontsize);
	public int SetFont(String fontname, int fontsize) { 
		if(fontsize < 0) return -1;
		if(fontname == null) return -1;
		return SetFontFun(fontname, fontsize);
	}

	private static native int SetLineSpaceFun(int lineSpace);
	public int SetLineSpace(int lineSpace) { 
		if(lineSpace < 0) return -1;
		
		return SetLineSpaceFun(lineSpace);
	}
	
	private static native int SetPropertyFun(int property);
	public int SetProperty(int Property) {
		return SetPropertyFun(Property);
	}

	public final static int ALIGN_FLAG_LEFT   = 0;
	public final static int ALIGN_FLAG_CENTER = 1;
	public final static int ALIGN_FLAG_RIGHT  = 2;
	private static native int SetAlignFlagFun(int flag);
	public int SetAlignFlag(int flag) {
		if(flag < 0) return -1;
		
		// For example, 4 becomes 1 (center) and 5 becomes 2 (right); negative flags were already
		// rejected with -1.
		flag = flag%3; // keep the flag within the three alignments
		return SetAlignFlagFun(flag);
	}
	
	private static native int SetCharSpaceFun(int space);
	public int SetCharSpace(int space) {
		if(space < 0) return -1;
		
		return SetCharSpaceFun(space);
	}
	
	private static native void ClearPrintDataFun();
	/**
	 * Empties the native composition buffer that the Add* calls fill; both Init methods call it so
	 * a new session starts blank.
	 */
	public void ClearPrintData() {

		ClearPrintDataFun();
	}
	
	private static native int GetCursorXFun();
	public int GetCursorX() {
		return GetCursorXFun();
	}
	
	private static native int GetCursorYFun();
	public int GetCursorY() {
		return GetCursorYFun();
	}
	
	private static native int AddStringFun(String data, int x, int y);
	/**
	 * Checks run in this order: sticky error, arguments (-60013), buffer room (-60016), then the
	 * native result (-40005). Each failure sets the sticky flag and calls the callback, so an Init
	 * must have set the callback first. Early failures return -1, otherwise the native code is
	 * returned.
	 */
	public int AddString(String data, int x, int y) {
		if(mPrtHasErr) {
			return -1;
		}
		
		if(data == null || x < 0 || y < 0) {
			mPrtHasErr = true;
			callback.onPrinterPrint(-60013);
			return -1;
		}
		
		if(ChkPrtBuffOver() != 0) {
			mPrtHasErr = true;
			callback.onPrinterPrint(-60016);
			return -1;
		}
		
		int iret = AddStringFun(data, x, y);
		if(iret != 0) {
			mPrtHasErr = true;
			callback.onPrinterPrint(-40005);
		}
		return iret;
	}
	
	private static native int AddStringFun(String data);
	/**
	 * Same checks as the positioned overload, without the coordinate tests; the text is placed at
	 * the current cursor.
	 */
	public int  AddString(String data) {
		if(mPrtHasErr) {
			return -1;
		}
		
		if(data == null) {
			mPrtHasErr = true;
			callback.onPrinterPrint(-60013);
			return -1;
		}

		if(ChkPrtBuffOver() != 0) {
			mPrtHasErr = true;
			callback.onPrinterPrint(-60016);
			return -1;
		}		

		int iret = AddStringFun(data);
		if(iret != 0) {
			mPrtHasErr = true;
			callback.onPrinterPrint(-40005);
		}
		return iret;
	}

	private static native int AddBmp(String bmpPath, int x, int y);
	/**
	 * A missing file is both reported and returned as -60014. Unlike AddString, there is no
	 * buffer-room check before the native call.
	 */
	public int AddBmpData(String bmpPath, int x, int y) {
		if(mPrtHasErr) {
			return -1;
		}
		
		if(bmpPath == null || x < 0 || y < 0) {
			mPrtHasErr = true;
			callback.onPrinterPrint(-60013);
			return -1;
		}
		
		java.io.File file = new java.io.File(bmpPath);
		if(!file.exists()) {
			mPrtHasErr = true;
			callback.onPrinterPrint(-60014);
			return -60014; 
		}
		
		int iret = AddBmp(bmpPath, x, y);
		if(iret != 0) {
			mPrtHasErr = true;
			callback.onPrinterPrint(-40005);
		}
		return iret;	
	}
	/**
	 * Writes the first length bytes to BwPrintBmp.bmp at the external storage root and adds that
	 * file. Bad arguments report -60013 but return -40006; a write failure reports -40006 but
	 * returns -1. PrintBmp(byte[], ...) writes the same file, so overlapping calls overwrite it.
	 */
	public int AddBmpData(byte[] bmpContent, int length, int x, int y) {
		if(mPrtHasErr) {
			return -1;
		}
		
		if(bmpContent == null || length <= 0 || x < 0 || y < 0) {
			mPrtHasErr = true;
			callback.onPrinterPrint(-60013);
			return -40006;
		}
		
		String sPath = android.os.Environment.getExternalStorageDirectory() + "/";
		sPath += "BwPrintBmp.bmp";
		try {
			Util.writeSDFile(sPath, bmpContent, length);
		} catch (java.io.IOException e) {
			mPrtHasErr = true;
			callback.onPrinterPrint(-40006);
			return -1;
		}
		
		int iret = AddBmp(sPath, x, y);
		if(iret != 0) {
			mPrtHasErr = true;
			callback.onPrinterPrint(-40005);
		}
		return iret;
	}

	private static native int AddBmp(String bmpPath);
	/**
	 * A native failure returns -1 here rather than the native code.
	 */
	public int AddBmpData(String bmpPath) {
		if(mPrtHasErr) {
			return -1;
		}
		
		if(bmpPath == null) {
			mPrtHasErr = true;
			callback.onPrinterPrint(-60013);
			return -1;
		}
		
		java.io.File file = new java.io.File(bmpPath);
		if(!file.exists()) {
			mPrtHasErr = true;
			callback.onPrinterPrint(-60014);
			return -1; 
		}
		
		int iret = AddBmp(bmpPath);
		if(iret !=0) {
			mPrtHasErr = true;
			callback.onPrinterPrint(-40005);
			return -1; 
		}
		return iret;	
	}

	private static native int PrintFun();
	/**
	 * Keeps the printing flag true for the length of the native call, so concurrent Init and
	 * Print* calls refuse with -60015. The flag is cleared after the call whether it returns or
	 * throws, and an exception leaves the result at -1.
	 */
	static int DoPrint() {
		SetPrintingStat(true);
		int ret = -1;
		try {
			ret = PrintFun();
		}catch (Exception ex) {
			SetPrintingStat(false);
		}
		SetPrintingStat(false);
		return ret;
	}
	
	/**
	 * Buffer overflow, a busy printer and no paper are reported but do not set the sticky flag.
	 * The parameters from the system properties are pushed to the native layer just before op_Key
	 * 5 goes to a WorkThread with the callback, so this returns before printing finishes.
	 */
	public void Print() {
		if(mPrtHasErr) {
			return;
		}	
		if(DebugFlag.isDebug) Log.d("Printer", "will start print...");

		if(ChkPrtBuffOver() != 0) {
			callback.onPrinterPrint(-60016);
			return;
		}		
		
		if(GetPrintingStat())  {
			callback.onPrinterPrint(-60015);
			return;
		}
		
		int ret = GetPrinterPaperStatusFun();
		if(ret == 0) {
			callback.onPrinterPrint(-40002);
			return;
		}
		
		SetHeatPointFun(GetHeatPoint());
		SetPrinterParaFun(GetPrinterPara());
		SetStepFun(GetStep());
		DebugPrinterParam();

		Message msg = new Message();
		Bundle bd = new Bundle();
		
	    bd.putInt("op_Key", 5);
	    msg.setData(bd);
	    WorkThread work = new WorkThread(callback, msg);
	    work.start();
	}
	
	private static native int PrintStringFun(String data);
	static int DoPrintString(String data) {
		SetPrintingStat(true);
		int ret = PrintStringFun(data);
		SetPrintingStat(false);
		return ret;
	}
	
	/**
	 * A null string reports -60013 without setting the sticky flag, and there is no buffer-room
	 * check. The text travels in the Bundle under "data" with op_Key 2.
	 */
	public void PrintString(String data) {
		if(mPrtHasErr) {
			return;
		}

		if(data == null) {
			callback.onPrinterPrint(-60013);
			return;
		}	
		
		if(GetPrintingStat())  {
			callback.onPrinterPrint(-60015);
			return;
		}

		int ret = GetPrinterPaperStatusFun();
		if(ret == 0) {
			callback.onPrinterPrint(-40002);
			return;
		}
		
		SetHeatPointFun(GetHeatPoint());
		SetPrinterParaFun(GetPrinterPara());
		SetStepFun(GetStep());
		DebugPrinterParam();

		Message msg = new Message();
		Bundle bd = new Bundle();
		
	    bd.putInt("op_Key", 2);
	    bd.putString("data", data);
	    msg.setData(bd);
	    WorkThread work = new WorkThread(callback, msg);
	    work.start();
	}
	
	private void Sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private static native int PrintDataFun(String data);
	/**
	 * Same flag handling as DoPrint, around PrintDataFun.
	 */
	static int DoPrintData(String Data) {
		SetPrintingStat(true);
		int ret = -1;
		try {
			ret = PrintDataFun(Data);
		}catch (Exception ex) {
			SetPrintingStat(false);
		}
		SetPrintingStat(false);
		return ret;
	}
	
	private static native int PrintBmpFun(String bmppath, int x, int y);
	static int DoPrintBmp(String bmppath, int x, int y) {
		SetPrintingStat(true);
		int ret = -1;
		try {
			ret = PrintBmpFun(bmppath, x, y);
		}catch (Exception ex) {
			SetPrintingStat(false);
		}
		SetPrintingStat(false);
		return ret;
	}
	/**
	 * Bad arguments set the sticky flag, but a missing file is reported as -40004 (AddBmpData uses
	 * -60014). The path and coordinates travel with op_Key 3.
	 */
	public void PrintBmp(String bmppath, int x, int y) {
		if(mPrtHasErr) {
			return;
		}
		
		if(bmppath == null || x < 0 || y < 0) {
			mPrtHasErr = true;
			callback.onPrinterPrint(-60013);
			return;
		}

		if(GetPrintingStat())  {
			callback.onPrinterPrint(-60015);
			return;
		}
		
		int ret = GetPrinterPaperStatusFun();
		if(ret == 0) {
			callback.onPrinterPrint(-40002);
			return;
		}

		java.io.File file = new java.io.File(bmppath);

		if(!file.exists()) {
			callback.onPrinterPrint(-40004);
			return;
		}
		
		SetHeatPointFun(GetHeatPoint());
		SetPrinterParaFun(GetPrinterPara());
		SetStepFun(GetStep());
		DebugPrinterParam();

		Message msg = new Message();
		Bundle bd = new Bundle();
		
	    bd.putInt("op_Key", 3);
	    bd.putString("bmppath", bmppath);
	    bd.putInt("x", x);
		bd.putInt("y", y);
	    msg.setData(bd);
	    WorkThread work = new WorkThread(callback, msg);
	    work.start();
	}
	/**
	 * Bad arguments report -40006 without setting the sticky flag. The bytes are written to the
	 * shared BwPrintBmp.bmp only after the busy and paper checks, and that path is sent with
	 * op_Key 3.
	 */
	public void PrintBmp(byte[] bmpContent, int length, int x, int y) {
		if(mPrtHasErr) {
			return;
		}
		
		if(bmpContent == null || length <= 0 || x < 0 || y < 0) {
			callback.onPrinterPrint(-40006);
			return;
		}
		
		if(GetPrintingStat())  {
			callback.onPrinterPrint(-60015);
			return;
		}
		
		int ret = GetPrinterPaperStatusFun();
		if(ret == 0) {
			callback.onPrinterPrint(-40002);
			return;
		}
		
		String sPath = android.os.Environment.getExternalStorageDirectory() + "/";
		sPath += "BwPrintBmp.bmp";
		try {
			Util.writeSDFile(sPath, bmpContent, length);
		} catch (java.io.IOException e) {
			callback.onPrinterPrint(-40006);
			return;
		}
		
		SetHeatPointFun(GetHeatPoint());
		SetPrinterParaFun(GetPrinterPara());
		SetStepFun(GetStep());
		DebugPrinterParam();
		
		Message msg = new Message();
		Bundle bd = new Bundle();
		
	    bd.putInt("op_Key", 3);
	    bd.putString("bmppath", sPath);
	    bd.putInt("x", x);
		bd.putInt("y", y);
	    msg.setData(bd);
	    WorkThread work = new WorkThread(callback, msg);
	    work.start();
	}
	
	private static native int GetLineSpaceFun();
	public int GetLineSpace() {
		return GetLineSpaceFun();
	} 
	
	private static native int GetCharSpaceFun();
	public int GetCharSpace() {
		return GetCharSpaceFun();
	}
	
	private static native int GetFontFun();
	public int GetFontSize() {
		return GetFontFun();
	}
	
	private static native int GetLastPosX();
	public int GetLastCursor_X() {
		return GetLastPosX();
	}
	
	private static native int GetLastPosY();
	public int GetLastCursor_Y() {
		return GetLastPosY();
	}
	
	private static native int SetCursorFun(int xPos, int yPos);
	public int SetCursor(int xPos, int yPos) {
		return SetCursorFun(xPos, yPos);
	}
	
	private static native int SetHeatPointFun(int heatPoint);
	public static int GetHeatPoint() {
		return SystemProperties.getInt("persist.print.HeatPoint", default_heat_point);
	}
	/**
	 * Zero is accepted and negatives give -1, while SetStep requires a positive value; both only
	 * take effect at the next print.
	 */
	public static int SetHeatPoint(int heat) {// only stores the value in a system property
		if(heat < 0) return -1;
		mHeatPointVal = heat;
		if(DebugFlag.isDebug) Log.d("", "SetHeatPoint(" + heat + ")" );
		Tools.system("setprop persist.print.HeatPoint " + Integer.toString(heat));
		return 0;
	}
	
	private static native int SetStepFun(int step);
	public static int  GetStep() {
		return SystemProperties.getInt("persist.print.Step", default_step);
	}
	public static int SetStep(int step) {// only stores the value in a system property
		if(step <= 0) return -1;
		mStepVal = step;
		if(DebugFlag.isDebug) Log.d("", "SetStep(" + step + ")" );
		Tools.system("setprop persist.print.Step " + Integer.toString(step));
		return 0;
	}

	private void DebugPrinterParam() {
	}

	/**
	 * Clears the printing flag unconditionally and releases the font engine. It opens the device
	 * if needed to send the default rate, waits 30 ms, refreshes the local port to that rate and
	 * waits 50 ms, then closes the device only if Init found it closed.
	 */
	public int PrinterRelease() {
		SetPrintingStat(false);
		FtRelease();
		
		if(!SpDev.isOpened)spdev.SpDevCreate();
		syscmd.SysSetSpBaund(spdev.GetSpDevDefaultBaund());// switch back to the default baud rate
		Util.sleep_ms(30);
		spdev.SpDevRefresh(spdev.GetSpDevDefaultBaund());
		syscmd.SetCmdSendMaxWT(3000);
		Util.sleep_ms(50);
		
		if(!spDevOpened) {// restore the device state from before Init
			spdev.SpDevRelease();
		}

		return 0;
	}

	private  static native int FtInitFun();
	private  static native int FtReleaseFun();
	private  static native int FtGetFontBitmapFun(String onechar, byte[] charbitmap);
	public int FtInit() {
		return FtInitFun();
	}
	
	public int FtRelease() {
		return FtReleaseFun();
	}
	
	public int FtGetFontBitmap(String onechar, byte[] charbitmap) {
		return FtGetFontBitmapFun(onechar, charbitmap);
	}

	/**
	 * Stored through a setprop command; GetPrintStopFlag reads the property, not mStopPrt, so it
	 * reports whatever the property holds.
	 */
	public static void SetPrintStopFlag(boolean StopFlag) {
		mStopPrt = StopFlag;
		if(DebugFlag.isDebug) Log.d("", "SetPrintStopFlag(" + StopFlag + ")" );
		Tools.system("setprop persist.print.StopFlag " + Boolean.toString(StopFlag));
	}

	public static boolean GetPrintStopFlag() {
		if(DebugFlag.isDebug) Log.d("", "GetPrintStopFlag(" + SystemProperties.getBoolean("persist.print.StopFlag", false) + ")" );
		return SystemProperties.getBoolean("persist.print.StopFlag", false);
	}

	/**
	 * Synchronized on the class. The flag is also written to sys.print.PrintingFlag, and
	 * GetPrintingStat overwrites the field from that property, so the property value is the one
	 * reported.
	 */
	public static synchronized void SetPrintingStat(boolean isPrinting) {
		mPrinting = isPrinting;
		if(DebugFlag.isDebug) Log.d("", "SetPrinting=" + mPrinting);
		Tools.system("setprop sys.print.PrintingFlag " + Boolean.toString(isPrinting));
	}

	public static synchronized boolean GetPrintingStat() {
		mPrinting = SystemProperties.getBoolean("sys.print.PrintingFlag", false);// read back from the system property
		if(DebugFlag.isDebug) Log.d("", "GetPrinting=" + mPrinting);
		return mPrinting;
	}
	
	private static native int SetPrinterFeedFun(int chkblackmark, int pointnum);
	/**
	 * Same open, query and restore wrapping as the other device queries.
	 */
	public int SetPrinterFeed(int chkblackmark, int pointnum) {
		boolean isOpened = SpDev.isOpened;// open the device temporarily if needed
		spdev.SpDevCreate();
		int ret = SetPrinterFeedFun(chkblackmark, pointnum);
		if(!isOpened)spdev.SpDevRelease();
		return ret;
	}
	
	// fails when the next line would run past the print buffer
	private int ChkPrtBuffOver() {
		// For example, cursor Y 24990 with line space 24 gives 25014, which exceeds 25000 and
		// returns -1; a sum of exactly 25000 still passes.
		if((GetCursorY() + GetLineSpace()) > 25000) {
			return -1;
		}
		return 0;
	}
	
}
