/*
 * Writer contract: initialize on a stream, set options, queue byte arrays with offer, and drain
 * them with write, which reports its outcome as a boolean.
 */
package com.allatix.server.interfaces;

import java.io.OutputStream;

public interface IWriter<T extends IIOCoreOptions> {
  void initialize(OutputStream stream, IActionDataListener actionDataListener);

  void setOption(T options);

  void offer(byte[] request);

  boolean write() throws Exception;

  void close();
}
