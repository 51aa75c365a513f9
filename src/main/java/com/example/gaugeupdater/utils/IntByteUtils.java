/*
 * Each cast to byte keeps only the low 8 bits of its shift, so -1 gives FF FF FF FF.
 */
package com.example.gaugeupdater.utils;

public class IntByteUtils {

    /**
     * The int's 4 bytes, high byte first: 0x01020304 gives 01 02 03 04.
     */
    public static byte[] intToByteArray(int i) {
        return new byte[]{(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i};
    }
}
