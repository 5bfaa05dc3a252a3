/*
 * Declares a one-method callback that takes a print status and returns an int.
 */
package com.bw.spdev;

public interface SpDevOpRspCallBack {
	public int onPrinterPrint(int printStatus);
}
