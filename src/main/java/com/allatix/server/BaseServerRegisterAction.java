/*
 * Holds a single listener slot for subclasses; each addActionListener call replaces the listener
 * rather than adding another.
 */
package com.allatix.server;

import com.allatix.server.interfaces.IActionDataListener;

public abstract class BaseServerRegisterAction {
  protected IActionDataListener mActionDataListener;

  public void addActionListener(IActionDataListener receiverClientDataListener) {
    this.mActionDataListener = receiverClientDataListener;
  }
}
