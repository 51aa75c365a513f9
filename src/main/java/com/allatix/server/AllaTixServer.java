/*
 * Runs a TCP server that serves one client at a time. startServer checks the options, binds the
 * port and starts an accept thread that blocks in accept. Each accepted socket replaces the
 * previous client and gets its own SocketSeverImpl, so sendData, sendUIThread and disconnect reach
 * only the newest client. State changes go to the single registered listener. shutdown and the
 * accept thread's hand-over share the server's lock, and initOptions must run before startServer
 * or setPort.
 */
package com.allatix.server;

import com.allatix.server.exceptions.InitiativeDisconnectException;
import com.allatix.server.interfaces.IIOCoreOptions;
import com.allatix.server.interfaces.IServer;
import com.allatix.server.utils.SLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 基于socket的服务端
 */
public class AllaTixServer extends BaseServerRegisterAction implements IServer {

    private static final String TAG = "AllaTixServer";

    private AcceptThread mAcceptThread;

    private Thread mCurThread;

    private ServerSocket mServerSocket = null;
    private Socket mSocket = null;
    private OkServerOptions mServerOptions;
    private SocketSeverImpl mSocketSeverImpl;

    public void initOptions(IIOCoreOptions options) {
        //参数初始化 - 默认初始化
        if (null == mServerOptions) {
            mServerOptions = OkServerOptions.getDefault();
        }
        // The argument is cast, so any other IIOCoreOptions implementation throws
        // ClassCastException here. A null argument leaves mServerOptions null, and startServer
        // then rejects it.
        mServerOptions = (OkServerOptions) options;
    }

    @Override
    public void startServer() {
        //check param
        if (null == mServerOptions) {
            throw new IllegalArgumentException("option can not be null");
        }
        if (!(mServerOptions instanceof OkServerOptions)) {
            throw new IllegalArgumentException("option must instanceof OkServerOptions");
        }

        if (mServerOptions.getPort() <= 0) {
            throw new IllegalArgumentException("SOCKET PORT must init");
        }

        //core - socket监听
        try {
            // Records the starting thread so that sendUIThread can refuse calls made from it.
            mCurThread = Thread.currentThread();

            mServerSocket = new ServerSocket();
            // Reuse must be enabled before bind to take effect; it lets a restart bind the port
            // while an earlier connection on it is still in TIME_WAIT.
            mServerSocket.setReuseAddress(true);
            mServerSocket.bind(new InetSocketAddress(mServerOptions.getPort()));
            mAcceptThread = new AcceptThread("server socket in " + mServerOptions.getPort());
            mAcceptThread.start();
        } catch (Exception e) {
            SLog.w(TAG + e.getMessage());
            // shutdown clears partial state; because mServerSocket is already set, it goes on to
            // report SERVER_DOWN.
            shutdown();
        }
    }

    @Override
    public synchronized void shutdown() {
        // A server that was never started, or was already shut down, returns here, so a repeated
        // call does nothing.
        if (mServerSocket == null) {
            return;
        }

        //new core 是否需要在子线程中进行
        if (mSocketSeverImpl != null) {
            mSocketSeverImpl.shutdown();
        }
        try {
            if (mSocket != null) {
                mSocket.close();
            }
            // Closing the server socket makes the blocked accept on the accept thread throw, which
            // ends its loop.
            mServerSocket.close();
        } catch (IOException ignored) {}
        mServerSocket = null;
        mSocketSeverImpl = null;

        // the accept thread is missing when binding the server socket failed
        if (mAcceptThread != null) {
            mAcceptThread.shutdown(new InitiativeDisconnectException());
            mAcceptThread = null;
        }

        if (mActionDataListener != null) {
            SLog.i("AllaTixServerActionStatus.SERVER_DOWN");
            mActionDataListener.onActionSocketConnect(ActionStatus.SERVER_DOWN);
        }
    }

    @Override
    public void sendData(byte[] b) {
        if (null == b ) {
            return;
        }
        if (mSocketSeverImpl != null) {
            mSocketSeverImpl.sendData(b);
        }
    }

    public void sendUIThread(byte[] b) {
        if (null == b ) {
            return;
        }
        // checkThread is true unless the caller is the thread that ran startServer, and it is also
        // true before startServer has run.
        if (checkThread()) {
            if (mSocketSeverImpl != null) {
                mSocketSeverImpl.sendThread(b);
            }
        } else {
            SLog.w("you need child thread call");
        }
    }

    /**
     * 发送线程检查
     */
    private boolean checkThread() {
        return mCurThread != Thread.currentThread();
    }

    @Override
    public boolean isConnected() {
        if (mSocket != null) {
            // Reflects only the newest accepted socket; returns false until a client has
            // connected.
            return mSocket.isConnected() && !mSocket.isClosed();
        }
        return false;
    }

    private void closeSocket() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException ignored) {}
    }

    @Override
    public void disconnect() {
        // Drops only the current client's I/O; the accept thread keeps listening, and the next
        // client replaces this one.
        if (mSocketSeverImpl != null) {
            mSocketSeverImpl.disconnect();
        }
    }

    private class AcceptThread extends LoopThreadBase {
        public AcceptThread(String des) {
            super(des);
        }

        @Override
        protected void beforeLoop() throws Exception {
            if (mActionDataListener != null) {
                mActionDataListener.onActionSocketConnect(ActionStatus.START);
            }
        }

        @Override
        protected void runLooper() throws Exception {
            // Blocks until a client connects. Each accept replaces mSocket and mSocketSeverImpl,
            // so only the newest client is reachable through sendData and disconnect. The old
            // threads stop, or the old writer would take the new client's data off the shared
            // queue, and the old socket closes. The rest holds the server's lock, so a shutdown
            // either stops this connection or comes first, and then the client is closed.
            Socket socket = mServerSocket.accept();
            synchronized (AllaTixServer.this) {
                if (mAcceptThread != this) {
                    socket.close();
                    return;
                }
                if (mSocketSeverImpl != null) {
                    mSocketSeverImpl.shutdown();
                }
                closeSocket();
                mSocket = socket;

                // mSocket was just assigned, so this branch really depends on the listener:
                // without one, each client is closed as soon as it is accepted.
                if (mActionDataListener != null && mSocket != null) {
                    mActionDataListener.onActionSocketConnect(ActionStatus.CONNECTED);
                    mActionDataListener.onDeviceInfo(mSocket.getRemoteSocketAddress().toString());
                    // The constructor opens both socket streams and may throw IOException, which
                    // leaves runLooper with the new socket already stored.
                    mSocketSeverImpl = new SocketSeverImpl(mSocket, mServerOptions, mActionDataListener);
                    mSocketSeverImpl.startIOEngine();
                } else {
                    SLog.i("ActionDataListener == null or Socket == null");
                    closeSocket();
                }
            }
        }

        @Override
        protected void loopFinish(Exception e) {
            SLog.w(TAG + " loopFinish");
            if (mActionDataListener != null) {
                mActionDataListener.onActionSocketConnect(ActionStatus.SERVER_DOWN);
            }
        }

    }

    public void setPort(int port) {
        // Only changes the stored options, so it needs initOptions first and takes effect at the
        // next startServer bind.
        mServerOptions.setPort(port);
    }
}
