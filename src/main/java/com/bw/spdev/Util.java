package com.bw.spdev;

import com.bw.info.VersionInfo;
import com.dev.TtyDev;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shared names and buffers of the SP classes.
 */
public class Util {
    public static final String SoVersion = VersionInfo.so_version;

    /**
     * The SP's general port, the one TtyDev names as the SP COM port.
     */
    public static final String PortNum_General = TtyDev.Native_SPCOM_NAME;

    /**
     * Last PIN result: a length-prefixed block (up to 128 bytes), optionally followed by a
     * length-prefixed KSN.
     */
    public static byte[] pinblk = new byte[256];

    /**
     * Last PIN status or error number, high byte first.
     */
    public static byte[] pinstatus = new byte[2];

    /**
     * Returns early when interrupted.
     */
    public static void sleep_ms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Writes the first len bytes of data to path, creating its folder when missing.
     */
    public static void writeSDFile(String path, byte[] data, int len) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // An existing file is truncated, not appended to.
        FileOutputStream out = new FileOutputStream(file);
        try {
            // If len exceeds data.length this throws, leaving the file created and empty.
            out.write(data, 0, len);
        } finally {
            out.close();
        }
    }
}
