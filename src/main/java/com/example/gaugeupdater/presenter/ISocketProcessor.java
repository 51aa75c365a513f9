/*
 * Defines the contract between the update screen and the socket layer that talks to the gauge. The
 * view calls IPresenter to run the server and send update requests. The presenter calls IView back
 * with connection status, versions, progress, MD5 strings and status codes, each tagged with an
 * UpdateType.
 */
package com.example.gaugeupdater.presenter;

public interface ISocketProcessor {


    /**
     * Calls that send requests to the connected client, or that start and stop the server.
     */
    interface IPresenter {
        void startReadingUpdateModule(UpdateType type,long length);

        void requestModuleVersion(UpdateType type);

        void cancelIVIUpdate(UpdateType type);

        void startIVIUpdate(UpdateType type);

        void startUpdateFile(byte[] buffer);

        boolean isClientBinder();

        void sendModuleMd5Status(UpdateType type, int status);

        void startServer();

        void stopServer();

        void startConfigurationUpdate(UpdateType type, String s);
    }

    /**
     * Callbacks that report decoded incoming frames and connection events to the screen.
     */
    interface IView {

        /**
         * SocketStatus values from SocketPresenter: START, CONNECTED, ERROR (server down or
         * error), DIS_CONNECTED, WORK_RUN (read or write thread started).
         */
        void onSocketServerStatus(int status);

        void onModuleVersion(UpdateType type, String version);

        void onIVIFileStatus(UpdateType type, int status);

        void onIviUpdateStatus(UpdateType type, int status);

        void onUpdateProgress(UpdateType type, int progress);

        void onMd5File(UpdateType type, String md5);

        void onConnectClientAddress(String s);
    }
}
