/*
 * A socket processor that also starts listening for clients.
 */
package com.allatix.server.interfaces;

/**
 * socket服务端
 */
public interface IServer extends ISocketProcessor{
    void startServer();
}
