/*
 * Base reader that wraps the socket input in a DataInputStream and keeps the listener for
 * subclasses, which supply setOption and read. initialize must run before a subclass reads. close
 * may run earlier, in which case it does nothing, and it swallows any close failure.
 */
package com.allatix.server;

import com.allatix.server.interfaces.IActionDataListener;
import com.allatix.server.interfaces.IReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbsReader implements IReader {

    protected DataInputStream mInputStream;
    protected IActionDataListener mActionDataListener;

    @Override
    public void initialize(InputStream stream, IActionDataListener actionDataListener) {
        this.mInputStream = new DataInputStream(stream);
        this.mActionDataListener = actionDataListener;
    }

    @Override
    public void close() {
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
