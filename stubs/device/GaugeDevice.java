package device;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the gauge device, the hardware that connects to GaugeUpdater's server. It is not
 * the device's firmware: it connects, prints each frame it gets and answers as the protocol says,
 * from what it received. Every frame is 0x55 0x44 0x33, a two-byte big-endian length, the command
 * byte, then the payload; a package announced by 0x02 (MCU) or 0x03 (OS) follows as raw bytes.
 *
 * Run: java stubs/device/GaugeDevice.java [host] [port] [--mcu 3 chars] [--os 6 chars] [--bin]
 */
public class GaugeDevice implements Runnable {

    /** Each frame received, command byte first. */
    public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());

    private final Socket mSocket;
    private final DataInputStream mIn;
    private final OutputStream mOut;
    private final String mMcuVersion;
    private final String mOsVersion;
    private final boolean mBin;

    public GaugeDevice(String host, int port, String mcuVersion, String osVersion, boolean bin) throws IOException {
        mSocket = new Socket(host, port);
        mIn = new DataInputStream(mSocket.getInputStream());
        mOut = mSocket.getOutputStream();
        mMcuVersion = mcuVersion;
        mOsVersion = osVersion;
        mBin = bin;
    }

    public static void main(String[] args) throws IOException {
        List<String> plain = new ArrayList<>();
        String mcu = "1.8";
        String os = "v1.8.0";
        boolean bin = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--mcu")) {
                mcu = args[++i];
            } else if (args[i].equals("--os")) {
                os = args[++i];
            } else if (args[i].equals("--bin")) {
                bin = true;
            } else {
                plain.add(args[i]);
            }
        }
        String host = plain.size() > 0 ? plain.get(0) : "127.0.0.1";
        int port = plain.size() > 1 ? Integer.parseInt(plain.get(1)) : 18191;
        GaugeDevice device = new GaugeDevice(host, port, mcu, os, bin);
        System.out.println("connected to " + host + ":" + port);
        device.run();
    }

    @Override
    public void run() {
        try {
            while (true) {
                byte[] header = new byte[5];
                mIn.readFully(header);
                if (header[0] != 0x55 || header[1] != 0x44 || header[2] != 0x33) {
                    throw new IOException("not a frame: " + hex(header));
                }
                byte[] frame = new byte[((header[3] & 0xFF) << 8) + (header[4] & 0xFF)];
                mIn.readFully(frame);
                frames.add(frame);
                System.out.println("<- " + hex(frame));
                if (frame.length > 0) {
                    answer(frame[0], frame);
                }
            }
        } catch (IOException e) {
            System.out.println("closed: " + e);
        }
    }

    private void answer(int cmd, byte[] frame) throws IOException {
        switch (cmd) {
            case 0x02:
            case 0x03:
                receivePackage(cmd == 0x02, ByteBuffer.wrap(frame, 1, 4).getInt());
                break;
            case 0x04:
                send(0x54, mMcuVersion.getBytes());
                break;
            case 0x05:
                send(0x55, mOsVersion.getBytes());
                break;
            case 0x07:
                send(0x58, new byte[]{1});
                break;
            default:
                break;
        }
    }

    /**
     * Reads exactly length raw bytes, reporting the percent received, then answers with the MD5
     * of what came.
     */
    private void receivePackage(boolean mcu, int length) throws IOException {
        send(mcu ? 0x56 : 0x57, new byte[]{1});
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buffer = new byte[8192];
        int received = 0;
        int percent = -1;
        while (received < length) {
            int n = mIn.read(buffer, 0, Math.min(buffer.length, length - received));
            if (n < 0) {
                throw new EOFException("package cut off at " + received + " of " + length);
            }
            md5.update(buffer, 0, n);
            received += n;
            if (received * 100L / length != percent) {
                percent = (int) (received * 100L / length);
                send(mcu ? 0x52 : 0x53, new byte[]{(byte) percent});
            }
        }
        System.out.println("received " + (mcu ? "MCU" : "OS") + " package, " + length + " bytes");
        send(mcu ? 0x56 : 0x57, new byte[]{2});
        StringBuilder digest = new StringBuilder();
        for (byte b : md5.digest()) {
            digest.append(String.format("%02x", b & 0xFF));
        }
        send(mcu ? 0x59 : mBin ? 0x5B : 0x5A, digest.toString().getBytes());
    }

    public synchronized void send(int cmd, byte[] payload) throws IOException {
        int length = payload.length + 1;
        byte[] frame = ByteBuffer.allocate(5 + length).put(new byte[]{0x55, 0x44, 0x33})
                .putShort((short) length).put((byte) cmd).put(payload).array();
        mOut.write(frame);
        mOut.flush();
        System.out.println("-> " + hex(frame));
    }

    public void close() throws IOException {
        mSocket.close();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x ", b & 0xFF));
        }
        return sb.toString().trim();
    }
}
