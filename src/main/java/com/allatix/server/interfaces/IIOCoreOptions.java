/*
 * Settings shared by readers and writers: the listening port, the byte order and package size for
 * each direction, a read buffer limit in KB, and a protocol that gives header and body lengths.
 */
package com.allatix.server.interfaces;

import java.nio.ByteOrder;

public interface IIOCoreOptions {

    /**
     * startServer rejects zero or negative values and binds all local addresses to this port.
     */
    int getPort();

    /**
     * 写入字符集字节序
     *
     * @return
     */
    ByteOrder getWriteByteOrder();

    /**
     * 写入包大小
     *
     * @return
     */
    int getWritePackageBytes();

    /**
     * 读取字符集字节序
     *
     * @return
     */
    ByteOrder getReadByteOrder();


    /**
     * 读取时最大缓存KB数
     */
    int getMaxReadDataKB();

    /**
     * 读取包大小
     *
     * @return
     */
    int getReadPackageBytes();

    /**
     * 返回默认协议解析器
     */
    IReaderProtocol getReaderProtocol();
}
