/*
 * Connection and thread states that the server and its I/O threads report through
 * IActionDataListener.onActionSocketConnect.
 */
package com.allatix.server;

public enum ActionStatus {
  START,
  CONNECTED,
  ERROR,
  //断开连接（包含服务断开与设备主动断开）
  DIS_CONNECTED,
  //服务断开
  SERVER_DOWN,

  ACTION_READ_THREAD_START,
  ACTION_READ_THREAD_SHUTDOWN,

  ACTION_WRITE_THREAD_START,
  ACTION_WRITE_THREAD_SHUTDOWN,
}
