/*
 * Operations shared by the server and by each client connection.
 */
package com.allatix.server.interfaces;

public interface ISocketProcessor {

    void sendData(byte[] b);

    boolean isConnected();

    void disconnect();

    void shutdown();
}
