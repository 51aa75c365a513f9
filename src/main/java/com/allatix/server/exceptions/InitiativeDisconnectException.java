/*
 * An unchecked exception with no message, passed to thread shutdowns when a connection or the
 * server is closed on purpose.
 */
package com.allatix.server.exceptions;

public class InitiativeDisconnectException extends RuntimeException {

}
