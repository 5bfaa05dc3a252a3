/*
 * Abstract SpDevOpRspCallBack base whose printer-print callback always returns 0.
 */
package com.bw.spdev;

abstract public class PosDevCallBackController implements SpDevOpRspCallBack {

	@Override
	public int onPrinterPrint(int status) {
		return 0;
	};

}
