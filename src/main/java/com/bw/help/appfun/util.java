/*
 * Holds the library name every appfun wrapper loads, copied once from VersionInfo.so_version when
 * this class initialises.
 */
package com.bw.help.appfun;

import com.bw.info.VersionInfo;

class util {
    public static final String SoVersion = VersionInfo.so_version;
}
