/*
 * An unchecked exception with an optional message. Its simple name matches
 * java.lang.IllegalAccessException, so callers must import it explicitly.
 */
package com.allatix.server.exceptions;

public class IllegalAccessException extends RuntimeException {

  private static final long serialVersionUID = 6616958222490762034L;

  public IllegalAccessException() {
  }

  public IllegalAccessException(String message) {
    super(message);
  }
}
