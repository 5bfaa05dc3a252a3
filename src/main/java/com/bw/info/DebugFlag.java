/*
 * A process-wide mutable debug switch, off unless some code sets it.
 */
package com.bw.info;

public class DebugFlag {

    public static boolean isDebug = false;

}
