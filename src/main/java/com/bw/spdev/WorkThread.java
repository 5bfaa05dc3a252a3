/*
 * Executes one print request on its own thread: run picks a Printer routine by the Bundle's
 * op_Key, maps any failure to an error code and reports it through callback.onPrinterPrint.
 */
package com.bw.spdev;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

class WorkThread extends Thread {
	final boolean bSwitchComBps = false;

	SpDevOpRspCallBack callback;
	Message mMyMsg;
	SpDev spdev = SpDev.getInstance();
	SysCmd syscmd = SysCmd.getInstance();
	Context context;

	public WorkThread(SpDevOpRspCallBack mCallback, Message msg) {
		callback = mCallback;
		mMyMsg = msg;
	}

	public void run() {
		Bundle bd = mMyMsg.getData();
		// Keys other than 2, 3 and 5 end the thread without calling the callback.
		switch (bd.getInt("op_Key")) {
		case 2:
			String data = bd.getString("data");
			PrintString(data);
			break;
		case 3:
			String path = bd.getString("bmppath");
			int x = bd.getInt("x");
			int y = bd.getInt("y");
			PrintBmp(path, x, y);
			break;
		case 5:
			Print();
			break;
		}

	}

	// 打印
	void PrintString(String data) {
		// Ensures a trailing newline, so "abc" is printed as "abc\n" and an empty string as "\n".
		if (data.length() == 0 || data.charAt(data.length() - 1) != '\n') {
			data = data + "\n";
		}
		int ret = Printer.DoPrintString(data);
		// A nonzero result is replaced by the mapped last error number: -601 becomes -40002, -602
		// becomes -40003, anything else -40005; zero passes through.
		if (ret != 0) {
			ret = syscmd.GetLastErrNo();
			if (ret == -601) {
				ret = -40002;
			} else if (ret == -602) {
				ret = -40003;
			} else {
				ret = -40005;
			}
		}
		callback.onPrinterPrint(ret);

	}

	void PrintBmp(String bmpPath, int x, int y) {
		int ret = Printer.DoPrintBmp(bmpPath, x, y);
		if (ret != 0) {
			ret = syscmd.GetLastErrNo();
			if (ret == -601) {
				ret = -40002;
			} else if (ret == -602) {
				ret = -40003;
			} else {
				ret = -40005;
			}
		}
		callback.onPrinterPrint(ret);
	}

	void Print() {
		int ret = Printer.DoPrint();
		if (ret != 0) {
			ret = syscmd.GetLastErrNo();
			if (ret == -601) {
				ret = -40002;
			} else if (ret == -602) {
				ret = -40003;
			} else {
				ret = -40005;
			}
		}
		callback.onPrinterPrint(ret);
	}

}
