/*
 * Unchecked wrapper for a write failure that keeps the original cause.
 */
package com.allatix.server.exceptions;

/**
 * Thrown by the writer when the stream fails; it ends the write thread.
 */
public class WriteException extends RuntimeException {

    public WriteException(Throwable cause) {
        super(cause);
    }
}
