/*
 * Holds one received frame as two arrays kept as passed in, with no copy, so holders share them
 * with the reader.
 */
package com.allatix.server;

/**
 * One received frame: the header bytes and the body bytes that the header announced.
 */
public class OriginalData {

    private final byte[] mHeadBytes;
    private final byte[] mBodyBytes;

    public OriginalData(byte[] headBytes, byte[] bodyBytes) {
        this.mHeadBytes = headBytes;
        this.mBodyBytes = bodyBytes;
    }

    public byte[] getHeadBytes() {
        return mHeadBytes;
    }

    public byte[] getBodyBytes() {
        return mBodyBytes;
    }
}
