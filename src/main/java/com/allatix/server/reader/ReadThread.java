/*
 * Drives an IReader on a loop thread, one blocking frame read per turn, and reports its start and
 * end to the listener.
 */
package com.allatix.server.reader;

import com.allatix.server.ActionStatus;
import com.allatix.server.LoopThreadBase;
import com.allatix.server.interfaces.IActionDataListener;
import com.allatix.server.interfaces.IReader;

/**
 * Reads frame after frame. A loop ended with a cause (the device closed the connection, the
 * stream broke, or this side disconnected) closes the stream, and so the socket, and is reported
 * as DIS_CONNECTED.
 */
public class ReadThread extends LoopThreadBase {

    private final IReader mReader;
    private final IActionDataListener mActionDataListener;

    public ReadThread(IReader reader, IActionDataListener actionDataListener) {
        super("server read thread");
        this.mReader = reader;
        this.mActionDataListener = actionDataListener;
    }

    @Override
    protected void beforeLoop() throws Exception {
        mActionDataListener.onActionSocketConnect(ActionStatus.ACTION_READ_THREAD_START);
    }

    @Override
    protected void runLooper() throws Exception {
        mReader.read();
    }

    @Override
    protected void loopFinish(Exception e) {
        mActionDataListener.onActionSocketConnect(ActionStatus.ACTION_READ_THREAD_SHUTDOWN);
        // The cause is null only after a plain shutdown(). In that case the stream stays open and
        // no DIS_CONNECTED is sent, so closing is left to whoever stopped the thread.
        if (e != null) {
            mReader.close();
            mActionDataListener.onActionSocketConnect(ActionStatus.DIS_CONNECTED);
        }
    }
}
