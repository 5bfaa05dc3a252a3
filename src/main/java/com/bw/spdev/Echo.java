/*
 * Passes bytes to a native echo routine. Echo loads no library itself.
 */
package com.bw.spdev;

import com.bw.help.appfun.BCDHelper;

public class Echo {
    private static native int EchoFunc(byte[] bufIn, int bufInLen);

    public int test(byte[] bufIn, int bufInLen) {

    	return EchoFunc(bufIn,bufInLen);

    }
    /**
     * The text is converted by BCDHelper.StrToBCD and the length is half the character count, so
     * "1234" sends 2 bytes.
     */
    public int test(String bufIn){
        return EchoFunc(BCDHelper.StrToBCD(bufIn), bufIn.length()/2);
    }
}
