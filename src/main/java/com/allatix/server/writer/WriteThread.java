/*
 * Drives an IWriter on a loop thread, calling write once per turn, and reports start and shutdown
 * to the listener. A write failure ends the loop through LoopThreadBase.
 */
package com.allatix.server.writer;

import com.allatix.server.ActionStatus;
import com.allatix.server.LoopThreadBase;
import com.allatix.server.interfaces.IActionDataListener;
import com.allatix.server.interfaces.IWriter;

/**
 * Writes the queued data, one item per turn.
 */
public class WriteThread extends LoopThreadBase {

    private final IWriter mWriter;
    private final IActionDataListener mActionDataListener;

    public WriteThread(IWriter writer, IActionDataListener actionDataListener) {
        super("server write thread");
        this.mWriter = writer;
        this.mActionDataListener = actionDataListener;
    }

    @Override
    protected void beforeLoop() throws Exception {
        mActionDataListener.onActionSocketConnect(ActionStatus.ACTION_WRITE_THREAD_START);
    }

    @Override
    protected void runLooper() throws Exception {
        mWriter.write();
    }

    @Override
    protected void loopFinish(Exception e) {
        // Unlike ReadThread, the cause is ignored here: nothing is closed and no DIS_CONNECTED is
        // reported.
        mActionDataListener.onActionSocketConnect(ActionStatus.ACTION_WRITE_THREAD_SHUTDOWN);
    }
}
