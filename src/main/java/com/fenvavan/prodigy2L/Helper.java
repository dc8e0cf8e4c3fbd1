/*
 * Static helpers that convert between byte arrays and uppercase hex strings, and that write debug
 * log lines tagged with the calling method's stack frame.
 */
package com.fenvavan.prodigy2L;

import android.util.Log;

public class Helper {

    protected final static char[] m_chHexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns the signed byte into 0 to 255, so 0xF6 maps to "F6" instead of a
            // negative index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = m_chHexArray[v >>> 4];
            hexChars[j * 2 + 1] = m_chHexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexToBytes(String s) {
        byte[] b = new byte[s.length() / 2];
        // Each byte comes from one pair of hex digits; an odd-length string loses its last
        // character, and a non-hex pair throws NumberFormatException.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static void myLogger(String msg) {
        // Throwable must be created to get at the stack trace
        // The first line will be this method, so use
        // stacktrace[1] to get the caller.
        Throwable throwable = new Throwable();
        StackTraceElement[] stacktrace = throwable.getStackTrace();
        String method = stacktrace[1].toString();
        Log.d("DO", method + " -/- " + msg);
    }

    public static void myPrintln(int logLevel, String msg) {
        Throwable throwable = new Throwable();
        StackTraceElement[] stacktrace = throwable.getStackTrace();
        String method = stacktrace[1].toString();
        // The caller's frame text is used as the log tag.
        Log.println(logLevel, method, msg);
    }
}
