/*
 * Runs I/O for one accepted client socket. The constructor builds a reader and a writer on the
 * socket's streams. startIOEngine then starts a read thread, at most once per instance until
 * disconnect or shutdown resets the flag, and a write thread, which it replaces on each call.
 * sendData queues bytes through the writer's offer, while sendThread writes from the caller's
 * thread. disconnect stops both threads with InitiativeDisconnectException and closes the socket.
 * shutdown stops the threads but leaves the socket for its owner to close.
 */
package com.allatix.server;

import com.allatix.server.exceptions.InitiativeDisconnectException;
import com.allatix.server.interfaces.IActionDataListener;
import com.allatix.server.interfaces.ISocketProcessor;
import com.allatix.server.reader.ReadThread;
import com.allatix.server.reader.ReaderImpl;
import com.allatix.server.utils.SLog;
import com.allatix.server.writer.WriteThread;
import com.allatix.server.writer.WriterImpl;

import java.io.IOException;
import java.net.Socket;

/**
 * socket - raw impl
 */
class SocketSeverImpl implements ISocketProcessor {

    //core
    private ReadThread mReadThread;
    private WriteThread mWriteThread;

    private WriterImpl mWriter;
    private ReaderImpl mReader;
    private Socket mSocket;
    private OkServerOptions mServerOptions;
    private IActionDataListener mActionDataListener;
    /**
     * Per-instance flag, but it is read and reset under the class-wide lock that every instance
     * shares.
     */
    private volatile boolean isReadThreadStarted;

    public SocketSeverImpl(Socket socket, OkServerOptions options, IActionDataListener actionDataListener)
            throws IOException {
        this.mSocket = socket;
        this.mServerOptions = options;
        this.mActionDataListener = actionDataListener;

        initStream();
    }

    private void initStream() throws IOException {
        mReader = new ReaderImpl();
        mWriter = new WriterImpl();

        mWriter.setOption(mServerOptions);
        mReader.setOption(mServerOptions);

        // Options are set before initialize. getInputStream throws IOException on a closed socket,
        // and the constructor passes that on.
        mReader.initialize(mSocket.getInputStream(), mActionDataListener);
        mWriter.initialize(mSocket.getOutputStream(), mActionDataListener);
    }

    public void startIOEngine() {
        synchronized (SocketSeverImpl.class) {
            if (!isReadThreadStarted) {
                isReadThreadStarted = true;
                startReadEngine();
            }
        }
        // Runs outside the flag check, so each call stops the previous write thread and starts a
        // new one.
        startWriteEngine();
    }

    public synchronized void startReadEngine() {
        //init
        if (mReadThread != null) {
            // The previous reader is stopped first so that only one thread ever reads this
            // socket's stream.
            mReadThread.shutdown();
            mReadThread = null;
        }
        mReadThread = new ReadThread(mReader, mActionDataListener);
        mReadThread.start();
    }

    public void startWriteEngine() {
        //init
        if (mWriteThread != null) {
            mWriteThread.shutdown();
            mWriteThread = null;
        }
        mWriteThread = new WriteThread(mWriter, mActionDataListener);
        mWriteThread.start();
    }

    @Override
    public void sendData(byte[] b) {
        // With debug logging on, the first three bytes are logged when b has that many.
        if (SLog.isDebug() && b.length > 2) {
            // Masking with 0xFF makes negative bytes print as two hex digits; for example, byte -1
            // logs as "ff" rather than "ffffffff".
            SLog.d(" SocketSeverImpl " + Integer.toHexString(b[0] & 0xFF) + "," + Integer.toHexString(b[1] & 0xFF) + "," + Integer.toHexString(b[2] & 0xFF));
        }
        mWriter.offer(b);
    }

    public void sendThread(byte[] b) {
        // Skips the writer's queue; AllaTixServer calls this only from threads other than the one
        // that started the server.
        mWriter.sendDataToClient(b);
    }

    @Override
    public boolean isConnected() {
        return mSocket.isConnected() && !mSocket.isClosed();
    }

    @Override
    /**
     * Socket 对象将在发送读写取消时变得几乎不可用
     */
    public void disconnect() {
        shutdownAllThread(new InitiativeDisconnectException());

        try {
            synchronized (SocketSeverImpl.class) {
                // Resetting the flag under the same lock lets a later startIOEngine start a fresh
                // read thread.
                mSocket.close();
                isReadThreadStarted = false;
            }
        } catch (IOException ignored) {}
    }

    private void shutdownAllThread(Exception e) {
        if (mWriteThread != null) {
            mWriteThread.shutdown(e);
            mWriteThread = null;
        }
        if (mReadThread != null) {
            mReadThread.shutdown(e);
            mReadThread = null;
        }
    }

    @Override
    public void shutdown() {
        // Unlike disconnect, this leaves the socket open; AllaTixServer closes it itself right
        // after calling this.
        isReadThreadStarted = false;

        if (mWriteThread != null) {
            mWriteThread.shutdown();
            mWriteThread = null;
        }
        if (mReadThread != null) {
            mReadThread.shutdown();
            mReadThread = null;
        }
    }
}
