/*
 * Turns the input stream into OriginalData frames, using the protocol from the options, and hands
 * each frame to the listener if one is set.
 */
package com.allatix.server.reader;

import com.allatix.server.AbsReader;
import com.allatix.server.OriginalData;
import com.allatix.server.interfaces.IIOCoreOptions;
import com.allatix.server.interfaces.IReaderProtocol;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Reads one frame per call: a header of the protocol's fixed length, then the body length it
 * announces.
 */
public class ReaderImpl extends AbsReader {

    private IIOCoreOptions mOptions;

    @Override
    public void setOption(IIOCoreOptions options) {
        this.mOptions = options;
    }

    /**
     * Blocks until a whole frame has come. A closed or broken stream throws UncheckedIOException.
     */
    @Override
    public void read() throws RuntimeException {
        // setOption must have run first. The protocol is fetched for every frame, so a changed
        // protocol applies from the next frame.
        IReaderProtocol protocol = mOptions.getReaderProtocol();
        try {
            byte[] header = new byte[protocol.getHeaderLength()];
            // readFully waits for every header byte and throws EOFException if the stream ends
            // first. For example, a one-byte header 03 is followed by exactly three body bytes.
            mInputStream.readFully(header);
            byte[] body = new byte[protocol.getBodyLength(header, mOptions.getReadByteOrder())];
            mInputStream.readFully(body);
            if (mActionDataListener != null) {
                mActionDataListener.onReceiverOriginalData(new OriginalData(header, body));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
