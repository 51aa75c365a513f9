/*
 * Connects the view to an AllaTixServer socket server on port 18191. Outgoing requests are built
 * by composeData into frames: the marker bytes 0x55 0x44 0x33, a two-byte big-endian length, a
 * command byte and an optional payload. The reader protocol uses the same marker and length to cut
 * incoming frames. The first byte of each incoming body selects which IView callback gets the
 * decoded value. Connection events are passed to the view and also set the isClientConnected flag
 * that isClientBinder combines with the server's own state.
 */
package com.example.gaugeupdater.presenter;

import android.util.Log;

import com.example.gaugeupdater.SocketStatus;
import com.example.gaugeupdater.utils.IntByteUtils;
import com.allatix.server.ActionStatus;
import com.allatix.server.OkServerOptions;
import com.allatix.server.AllaTixServer;
import com.allatix.server.OriginalData;
import com.allatix.server.interfaces.IActionDataListener;
import com.allatix.server.interfaces.IReaderProtocol;
import com.allatix.server.utils.BytesUtils;
import com.allatix.server.utils.SLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SocketPresenter implements ISocketProcessor.IPresenter {

    private static final String TAG = "SocketPresenter";

    private ISocketProcessor.IView mView;
    private AllaTixServer mAllaTixServer;
    /**
     * Read when the options are built in the constructor and again by every startServer, so a
     * setPORT call takes effect at the next start.
     */
    private int PORT = 18191;

    /**
     * Written from the listener's connection callbacks and read by isClientBinder; volatile makes
     * the latest write visible to the reading thread.
     */
    private volatile boolean isClientConnected = false;

    /**
     * Three marker bytes plus a high and a low length byte; the reader protocol returns this size
     * so the library can split off each frame's header.
     */
    private static final int HEAD_LEN = 0x05;

    //上行
    private static final int MCU_PROGRESS = 0x52;
    private static final int SYS_PROGRESS = 0x53;
    private static final int MCU_VERSION = 0x54;
    private static final int SYS_VERSION = 0x55;
    private static final int MCU_PRO_STATUS = 0x56;
    private static final int SYS_PRO_STATUS = 0x57;
    private static final int IVI_STATUS = 0x58;
    private static final int MCU_MD5 = 0x59;
    private static final int SYS_MD5 = 0x5A;
    private static final int OSBIN_MD5 = 0x5B;

    /**
     * The listener field is already set here, because instance field initializers run before the
     * constructor body, whatever their order in the source. The server is configured but not
     * started.
     */
    public SocketPresenter(ISocketProcessor.IView view) {
        mView = view;
        initSocketServer();
    }

    private void initSocketServer() {
        OkServerOptions okServerOptions = new OkServerOptions.Builder()
                .setPort(PORT)
                .setReaderProtocol(new IReaderProtocol() {
                    @Override
                    public int getHeaderLength() {
                        return HEAD_LEN;
                    }

                    @Override
                    public int getBodyLength(byte[] header, ByteOrder byteOrder) {
                        if (header[0] == 0x55 && header[1] == 0x44 && header[2] == 0x33)
                            return ((header[3] & 0xff) << 8) + (header[4] & 0xff);
                        else
                            return 0;
                    }
                }).build();
        mAllaTixServer = new AllaTixServer();
        mAllaTixServer.initOptions(okServerOptions);
        mAllaTixServer.addActionListener(mActionDataListener);
    }

    private IActionDataListener mActionDataListener = new IActionDataListener() {
        @Override
        public void onReceiverData(byte[] data) {
        }

        @Override
        public void onReceiverOriginalData(OriginalData originalData) {
            // Byte 0 of the body is the command code and the rest is its data, matching the layout
            // composeData writes.
            byte[] body = originalData.getBodyBytes();
            Log.d(TAG, BytesUtils.toHexStringForLog(body));
            if (mView == null)
                return;

            if (body == null)
                return;
            if (body.length >= 1) {
                // The byte is sign-extended, but every case value is 0x52 to 0x5B, which is below
                // 0x80, so the matches still hold. Unknown codes fall through the switch and are
                // ignored.
                int cmd = body[0];
                Log.d(TAG, "cmd = " + cmd);
                switch (cmd) {
                    case MCU_PROGRESS:
                        //MCU更新进度与状态
                        //body[1]就是进度
                        mView.onUpdateProgress(UpdateType.MCU, body[1] & 0xFF);
                        break;
                    case SYS_PROGRESS:
                        mView.onUpdateProgress(UpdateType.SYSTEM, body[1] & 0xFF);
                        //OS_BIN更新进度与状态
                        break;
                    case MCU_VERSION:
                        // Always takes the last three bytes, whatever the body length. For the
                        // body 54 01 02 03 the bytes 01 02 03 are formatted and prefixed with "v".
                        byte[] mcuVersionByte = Arrays.copyOfRange(body, body.length - 3, body.length);

                        mView.onModuleVersion(UpdateType.MCU, "v" + BytesUtils.formatHexByteToString(mcuVersionByte));
                        //MCU 版本号
                        break;
                    case SYS_VERSION:
                        // The system version is the last six bytes and gets no "v" prefix.
                        byte[] systemVersionByte = Arrays.copyOfRange(body, body.length - 6, body.length);

                        mView.onModuleVersion(UpdateType.SYSTEM, BytesUtils.formatHexByteToString(systemVersionByte));
                        break;
                    case MCU_PRO_STATUS:
                        mView.onIVIFileStatus(UpdateType.MCU, body[1] & 0xFF);
                        break;
                    case SYS_PRO_STATUS:
                        mView.onIVIFileStatus(UpdateType.SYSTEM, body[1] & 0xFF);
                        break;
                    case IVI_STATUS:
                        // This status code is always reported under SYSTEM.
                        mView.onIviUpdateStatus(UpdateType.SYSTEM, body[1] & 0xFF);
                        break;
                    case MCU_MD5:
                        // The whole body is passed with offset argument 1; byte 0 of the body
                        // holds the command code.
                        mView.onMd5File(UpdateType.MCU, BytesUtils.formatHexByteToString(1, body));
                        //MCU升级包Md5返回
                        break;
                    case SYS_MD5:
                        mView.onMd5File(UpdateType.SYSTEM, BytesUtils.formatHexByteToString(1, body));
                        //系统升级包Md5返回
                        break;
                    case OSBIN_MD5:
                        //OS_BIN_Md5返回
                        mView.onMd5File(UpdateType.BIN, BytesUtils.formatHexByteToString(1, body));
                        break;
                }
            }

        }

        @Override
        public void onActionSocketConnect(ActionStatus action) {
            SLog.i("onActionSocketConnect " + action);
            // SERVER_DOWN and ERROR both become SocketStatus.ERROR and clear the flag. Both
            // thread-start actions become WORK_RUN. START leaves the flag as it is.
            switch (action) {
                case START:
                    mView.onSocketServerStatus(SocketStatus.START);
                    break;
                case CONNECTED:
                    mView.onSocketServerStatus(SocketStatus.CONNECTED);
                    isClientConnected = true;
                    break;
                case DIS_CONNECTED:
                    mView.onSocketServerStatus(SocketStatus.DIS_CONNECTED);
                    isClientConnected = false;
                    break;
                case SERVER_DOWN:
                case ERROR:
                    mView.onSocketServerStatus(SocketStatus.ERROR);
                    isClientConnected = false;
                    break;
                case ACTION_WRITE_THREAD_START:
                case ACTION_READ_THREAD_START:
                    mView.onSocketServerStatus(SocketStatus.WORK_RUN);
                    break;
            }
        }

        @Override
        public void onDeviceInfo(String deviceInfo) {
            SLog.i(deviceInfo);
            mView.onConnectClientAddress(deviceInfo);
        }
    };

    @Override
    public void startReadingUpdateModule(UpdateType type, long length) {
        if (type == UpdateType.SYSTEM) {
            sendIntentData((byte) 0x03, IntByteUtils.intToByteArray((int) length));
        }

        if (type == UpdateType.MCU) {
            sendIntentData((byte) 0x02, IntByteUtils.intToByteArray((int) length));
        }
    }

    @Override
    public void requestModuleVersion(UpdateType type) {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (type == UpdateType.SYSTEM) {
            sendIntentData((byte) 0x05, null);
        }
        if (type == UpdateType.MCU) {
            sendIntentData((byte) 0x04, null);
        }
    }

    @Override
    public void cancelIVIUpdate(UpdateType type) {
        sendIntentData((byte) 0x06, null);
    }

    @Override
    public void startIVIUpdate(UpdateType type) {
        sendIntentData((byte) 0x07, null);


    }
    @Override
    public void startConfigurationUpdate(UpdateType type,String partnumber){

        SLog.i("startConfigurationUpdate " );

        // getBytes uses the platform default charset. An empty part number gives an empty array,
        // so sendIntentData sends the bare 6-byte frame with no payload.
        byte[] partnumbers = partnumber.getBytes();

        sendIntentData((byte) 0x0A, partnumbers);

        SLog.i("startConfigurationUpdate " + partnumbers+" partnumber =  "+ partnumber);
    }

    @Override
    public void startUpdateFile(byte[] buffer) {
        mAllaTixServer.sendUIThread(buffer);
    }

    @Override
    public boolean isClientBinder() {
        // True only when the flag set by the CONNECTED callback and the server's own isConnected
        // both hold.
        return isClientConnected && mAllaTixServer.isConnected();
    }

    @Override
    public void sendModuleMd5Status(UpdateType type, int status) {
        if (type == UpdateType.SYSTEM) {
            // The cast keeps only the low 8 bits, so a status of 257 is sent as 0x01.
            sendIntentData((byte) 0x08, new byte[]{(byte) status});
            return;
        }
        if (type == UpdateType.MCU) {
            sendIntentData((byte) 0x09, new byte[]{(byte) status});
        }
    }

    @Override
    public synchronized void startServer() {
        mAllaTixServer.setPort(PORT);
        mAllaTixServer.startServer();

    }

    @Override
    public synchronized void stopServer() {
        mAllaTixServer.shutdown();
    }

    /**
     * The length field counts the command byte plus the payload. Command 0x02 with a 4-byte
     * payload gives a 10-byte frame with the length bytes 00 05.
     */
    private byte[] composeData(byte data1, byte[] data2) {
        ByteBuffer buffer = ByteBuffer.allocate(6 + data2.length);

        buffer.put(0, (byte) 0x55);
        buffer.put(1, (byte) 0x44);
        buffer.put(2, (byte) 0x33);
        buffer.put(3, getHLen(data2.length + 1));
        buffer.put(4, getLLen(data2.length + 1));
        buffer.put(5, data1);
        ((Buffer) buffer).position(6);
        buffer.put(data2, 0, data2.length);
        return buffer.array();
    }

    /**
     * Command-only frame whose length field is fixed at 1.
     */
    private byte[] composeData(byte data) {
        ByteBuffer buffer = ByteBuffer.allocate(6);

        buffer.put(0, (byte) 0x55);
        buffer.put(1, (byte) 0x44);
        buffer.put(2, (byte) 0x33);
        buffer.put(3, (byte) 0x00);
        buffer.put(4, (byte) 0x01);
        buffer.put(5, data);
        return buffer.array();
    }

    /**
     * A null or empty payload selects the 6-byte command-only frame; any other payload uses the
     * variable-length form.
     */
    private synchronized void sendIntentData(final byte data1, final byte[] data2) {

        if (data2 != null && data2.length != 0) {
            mAllaTixServer.sendData(composeData(data1, data2));

            SLog.i("startConfigurationUpdate  composeData   " + composeData(data1, data2));

            String  partnumbers  = new String(composeData(data1, data2));

            SLog.i("startConfigurationUpdate  partnumbers   " + partnumbers);

            return;
        } else {
            mAllaTixServer.sendData(composeData(data1));
        }

    }

    private byte getLLen(int len) {
        // Low byte of the length: 300 gives 0x2C. Lengths above 65535 lose their upper bits in the
        // two-byte field.
        return (byte) (len & 0xFF);
    }

    private byte getHLen(int len) {
        // High byte of the length: 300 gives 0x01.
        return (byte) ((len >> 8) & 0xFF);
    }

    public int getPORT() {
        return PORT;
    }

    public void setPORT(int PORT) {
        this.PORT = PORT;
    }

}
