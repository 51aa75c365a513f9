/*
 * Supplies the I/O core's settings. Only the port and the reader protocol vary, set through the
 * Builder or setPort; the byte orders, the write and read package sizes and the read data limit
 * are constants.
 */
package com.allatix.server;

import com.allatix.server.interfaces.IIOCoreOptions;
import com.allatix.server.interfaces.IReaderProtocol;

import java.nio.ByteOrder;

/**
 * Server settings: the port to listen on and the protocol that frames what is read. Both byte
 * orders are big-endian.
 */
public class OkServerOptions implements IIOCoreOptions {

    private int mPort;
    private IReaderProtocol mReaderProtocol;

    /**
     * No port and no protocol: both have to be set before the server starts.
     */
    public static OkServerOptions getDefault() {
        // Every field starts at its Java default: port 0 and a null protocol.
        return new Builder().build();
    }

    public void setPort(int port) {
        mPort = port;
    }

    @Override
    public int getPort() {
        return mPort;
    }

    @Override
    public ByteOrder getWriteByteOrder() {
        return ByteOrder.BIG_ENDIAN;
    }

    @Override
    public int getWritePackageBytes() {
        return 100;
    }

    @Override
    public ByteOrder getReadByteOrder() {
        return ByteOrder.BIG_ENDIAN;
    }

    @Override
    public int getMaxReadDataKB() {
        return 10;
    }

    @Override
    public int getReadPackageBytes() {
        return 50;
    }

    @Override
    public IReaderProtocol getReaderProtocol() {
        return mReaderProtocol;
    }

    public static class Builder {
        /**
         * Each Builder owns one options object, and build returns that same object, so later
         * setter calls on the builder still change it.
         */
        private final OkServerOptions mOptions = new OkServerOptions();

        public Builder setPort(int port) {
            mOptions.mPort = port;
            return this;
        }

        public Builder setReaderProtocol(IReaderProtocol readerProtocol) {
            mOptions.mReaderProtocol = readerProtocol;
            return this;
        }

        public OkServerOptions build() {
            return mOptions;
        }
    }
}
