/*
 * Callbacks the server pushes to its user. AllaTixServer sends START, CONNECTED and SERVER_DOWN
 * through onActionSocketConnect, and each client's remote address through onDeviceInfo.
 */
package com.allatix.server.interfaces;

import com.allatix.server.ActionStatus;
import com.allatix.server.OriginalData;

public interface IActionDataListener {
    /**
     * socket状态通知
     * @param action
     */
    void onActionSocketConnect(ActionStatus action);

    /**
     * socket收发数据通知
     */
    void onReceiverData(byte[] data);

    /**
     * socket设备信息通知
     */
    void onDeviceInfo(String info);

    void onReceiverOriginalData(OriginalData originalData);
}
