/*
 * Static helpers that turn bytes and ints into text or byte layouts: spaced two-digit hex dumps,
 * an int placed big-endian in the low half of 8 bytes, a dotted four-number form of an int with
 * its lowest byte first, and a byte-per-char string.
 */
package com.allatix.server.utils;

/**
 * Byte帮助类
 */
public class BytesUtils {

    /**
     * 字节转hexString方法
     */
    public static String toHexStringForLog(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                // & 0xff makes the byte unsigned, so -1 gives "ff" and not "ffffffff"; a one-digit
                // result such as "a " is padded on the next line to "0a ".
                String str = Integer.toHexString(bytes[i] & 0xff) + " ";
                str = str.length() == 2 ? "0" + str : str;
                sb.append(str);
            }
        }
        return sb.toString();
    }

    /**
     * 4字节int转byte数组，并高位补齐8字节
     */

    public static byte[] intToByteArray(int i) {
        byte[] result = new byte[8];
        // Bytes 0 to 3 stay zero; for example 258 gives 00 00 00 00 00 00 01 02.
        result[4] = (byte) ((i >> 24) & 0xFF);
        result[5] = (byte) ((i >> 16) & 0xFF);
        result[6] = (byte) ((i >> 8) & 0xFF);
        result[7] = (byte) (i & 0xFF);
        return result;
    }

    public static String formatIntForStr(int ints) {
        return ( ints & 0xff) + "." + ( ints >> 8 & 0xff) + "." + ( ints >> 16 & 0xff) + "."
                +  ( ints >> 24 & 0xff) ;
    }

    public static String formatHexByteToString(byte[] originalData){
        StringBuilder sb= new StringBuilder();
        for(int i=0; i< originalData.length; i++){
            // Each signed byte is cast straight to char, so bytes above 0x7F become chars U+FF80
            // to U+FFFF.
            sb.append((char) originalData[i]);
        }
        return sb.toString();
    }

    public static String formatHexByteToString(int index,byte[] originalData){
        StringBuilder sb= new StringBuilder();
        // An index at or past the end returns an empty string.
        for(int i=index; i< originalData.length; i++){
            sb.append((char) originalData[i]);
        }
        return sb.toString();
    }
}
