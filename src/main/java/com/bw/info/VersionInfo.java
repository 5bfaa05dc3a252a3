/*
 * Mutable version strings; so_version names the native library the appfun wrappers load.
 */
package com.bw.info;

public class VersionInfo {

    public static String so_version = "S1014";
    public static String jar_version = "J1014";
    public static String jar_version_min = "ALL.01.122.D";
	
}
