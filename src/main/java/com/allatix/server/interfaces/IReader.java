/*
 * Reader contract: initialize with a stream and listener, set typed options, then call read
 * repeatedly; close releases the stream.
 */
package com.allatix.server.interfaces;

import java.io.InputStream;

public interface IReader<T extends IIOCoreOptions> {
    void initialize(InputStream stream, IActionDataListener actionDataListener);

    void setOption(T options);

    void read() throws RuntimeException;

    void close();
}
