package com.bw.help.appfun;

/**
 * Hex text to bytes and back.
 */
public class BCDHelper {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Packs hex text two characters a byte ("A1B2" gives A1 B2); an odd last character is taken
     * as the high half of a last byte.
     */
    public static byte[] StrToBCD(String str) {
        // Rounds up, so 5 characters give 3 bytes.
        byte[] out = new byte[(str.length() + 1) / 2];
        for (int i = 0; i < str.length(); i++) {
            // Accepts upper and lower case; anything else throws.
            int v = Character.digit(str.charAt(i), 16);
            if (v < 0) {
                throw new IllegalArgumentException("not hex: " + str);
            }
            // Even positions fill the high half, so "A1B" gives A1 B0.
            out[i / 2] |= (i % 2 == 0) ? v << 4 : v;
        }
        return out;
    }

    /**
     * Upper-case hex of len bytes from offset, without separators.
     */
    public static String bcdToString(byte[] data, int offset, int len) {
        // No bounds check: offset + len beyond the array throws.
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = offset; i < offset + len; i++) {
            // The mask undoes sign extension: (byte) 0xA1 >> 4 is -6, and masking gives 0xA.
            sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * The first len bytes as hex pairs separated by spaces, for logs.
     */
    public static String hex2DebugHexString(byte[] data, int len) {
        if (data == null || len <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(len * 3);
        // Stops at the array's end even when len is larger.
        for (int i = 0; i < len && i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }
}
