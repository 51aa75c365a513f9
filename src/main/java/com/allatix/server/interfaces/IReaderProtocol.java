package com.allatix.server.interfaces;

import java.nio.ByteOrder;

/**
 * The header has a fixed length, and the body length is decoded from it in the given byte order.
 */
public interface IReaderProtocol {
  /**
   * return header packet length
   */
  int getHeaderLength();

  /**
   * return body packet length
   */
  int getBodyLength(byte[] header, ByteOrder byteOrder);

}
