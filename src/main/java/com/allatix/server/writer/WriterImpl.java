/*
 * Sends byte arrays to an output stream through a queue: offer adds an array at the tail, and each
 * write call blocks until an array is queued, then writes and flushes it and returns true.
 * initialize must run first to wrap the stream, and close closes it. The queue is static, so every
 * WriterImpl object shares one backlog, while sendDataToClient writes straight to the stream
 * without it.
 */
package com.allatix.server.writer;

import com.allatix.server.exceptions.WriteException;
import com.allatix.server.interfaces.IActionDataListener;
import com.allatix.server.interfaces.IIOCoreOptions;
import com.allatix.server.interfaces.IWriter;
import com.allatix.server.utils.SLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 数据写入
 *
 */
public class WriterImpl implements IWriter {

    private final static String TAG = "WriterImpl";
    private DataOutputStream mDataOutputStream;
    /**
     * Static, so data offered through any instance can be taken by any instance's write.
     */
    private final static LinkedBlockingDeque<byte[]> mQueue = new LinkedBlockingDeque<>();
    @Override
    public void initialize(OutputStream outputStream, IActionDataListener iDataAction) {
        mDataOutputStream = new DataOutputStream(outputStream);
    }

    @Override
    public boolean write() throws Exception {
        try {
            // take blocks until data arrives; an interrupt while waiting lands in the catch below,
            // and write returns false.
            byte[] sendable = mQueue.take();
            // A shutdown that came as the data did leaves it for the next writer.
            if (Thread.currentThread().isInterrupted()) {
                mQueue.offerFirst(sendable);
                return false;
            }
            // Logs the first three bytes in hex only when debug is on and the array holds more
            // than two bytes.
            if (SLog.isDebug() && sendable.length > 2)
                SLog.d(" WriterImpl "+Integer.toHexString(sendable[0]&0xFF)+","+Integer.toHexString(sendable[1]&0xFF)+","+Integer.toHexString(sendable[2]&0xFF));

            if (sendable != null) {
                try {
                    mDataOutputStream.write(sendable);
                    mDataOutputStream.flush();
                    return true;
                } catch (Exception e) {
                    // Any stream failure is rethrown as WriteException; the array has already left
                    // the queue and is not put back.
                    throw new WriteException(e);
                }
            }
        } catch (InterruptedException ignored) {
        }
        return false;
    }

    @Override
    public void setOption(IIOCoreOptions options) {
    }

    @Override
    public void offer(byte[] info) {
        try {
            // The deque is unbounded, so offer adds at the tail; a null array makes it throw
            // NullPointerException, which is printed and dropped.
            mQueue.offer(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendDataToClient(byte[] o) {


        try {
            // Writes at once on the caller's thread, ahead of anything still queued, and only
            // prints an IOException.
            mDataOutputStream.write(o);
            mDataOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        if (mDataOutputStream != null) {
            try {
                // Closing the DataOutputStream also closes the stream it wraps.
                mDataOutputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

}
