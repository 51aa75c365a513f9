/*
 * A callback that takes one byte at a time.
 */
package com.allatix.server.interfaces;

public interface ISender {
    void send(byte b);
}
