/*
 * Tests SocketPresenter with no activity: RecordingView captures the callbacks and GaugeDevice is
 * the far end of the socket. Each test starts the server, connects a device, calls the presenter
 * and uses Screens.await to wait for frames at the device and events in the view. tearDown closes
 * the device first, then stops the server.
 */
package com.example.gaugeupdater.presenter;

import static com.example.gaugeupdater.Screens.await;
import static com.example.gaugeupdater.Screens.received;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import device.GaugeDevice;

@RunWith(RobolectricTestRunner.class)
public class SocketPresenterTest {

    /** Records what the presenter hands the view, one line a call. */
    static class RecordingView implements ISocketProcessor.IView {
        /**
         * Synchronized because the callbacks arrive from the presenter's threads while the test
         * thread polls contains.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onSocketServerStatus(int status) {
            events.add("status " + status);
        }

        @Override
        public void onModuleVersion(UpdateType type, String version) {
            events.add("version " + type + " " + version);
        }

        /**
         * Callbacks that no test asserts on are left empty.
         */
        @Override
        public void onIVIFileStatus(UpdateType type, int status) {
        }

        @Override
        public void onIviUpdateStatus(UpdateType type, int status) {
        }

        @Override
        public void onUpdateProgress(UpdateType type, int progress) {
        }

        @Override
        public void onMd5File(UpdateType type, String md5) {
            events.add("md5 " + type + " " + md5);
        }

        @Override
        public void onConnectClientAddress(String s) {
        }
    }

    private final RecordingView view = new RecordingView();
    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh presenter and
     * view.
     */
    private final SocketPresenter presenter = new SocketPresenter(view);
    private GaugeDevice device;

    @After
    public void tearDown() throws Exception {
        if (device != null) {
            device.close();
        }
        presenter.stopServer();
    }

    private void connectDevice() throws Exception {
        device = new GaugeDevice("127.0.0.1", 18191, "1.8", "v1.8.0", false);
        new Thread(device).start();
        // Waits until the presenter reports the device as bound, so later commands have a client
        // to go to.
        await(presenter::isClientBinder);
    }

    @Test
    public void commandsGoOutFramedRepliesComeBackDecodedAndPackagesRaw() throws Exception {
        presenter.startServer();
        connectDevice();
        presenter.requestModuleVersion(UpdateType.MCU);
        // The device answers the one-byte 0x04 request with "1.8", and the view receives "v1.8",
        // so the presenter adds the "v" when it decodes.
        await(() -> received(device, 0x04));
        await(() -> view.events.contains("version MCU v1.8"));

        // The fixed seed 7 makes every run send the same 3000 bytes.
        byte[] pack = new byte[3000];
        new Random(7).nextBytes(pack);
        presenter.startReadingUpdateModule(UpdateType.MCU, pack.length);
        // 3000 is 0x0BB8, so the announcement is command 0x02 followed by the length as four
        // big-endian bytes: 0, 0, 0x0B, 0xB8. The device reads that int and then expects raw
        // bytes.
        await(() -> received(device, 0x02, 0, 0, 0x0B, 0xB8));
        // The server refuses raw writes from the thread that started it.
        Thread sender = new Thread(() -> presenter.startUpdateFile(pack));
        sender.start();
        // Formats the digest as 32 zero-padded lowercase hex digits, as the device does with %02x
        // per byte. A match shows all 3000 bytes arrived unaltered.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(pack)));
        await(() -> view.events.contains("md5 MCU " + md5));
    }

    @Test
    public void deviceClosingUnbindsItAndTheNextDeviceGetsEveryCommand() throws Exception {
        presenter.startServer();
        connectDevice();
        // Closing the socket from the device side must unbind the client and then give the view
        // status 4.
        device.close();
        await(() -> !presenter.isClientBinder());
        await(() -> view.events.contains("status 4"));

        // A second device connects to the same server after the first one is gone.
        connectDevice();
        presenter.cancelIVIUpdate(UpdateType.ALL);
        presenter.startIVIUpdate(UpdateType.ALL);
        // Both the cancel and the start must reach the new device, as frames 0x06 and 0x07.
        await(() -> received(device, 0x06) && received(device, 0x07));
    }

    @Test
    public void secondServerOnABoundPortReportsDown() {
        presenter.startServer();
        RecordingView otherView = new RecordingView();
        SocketPresenter other = new SocketPresenter(otherView);
        // The first presenter already holds 18191. Checking without await shows that startServer
        // reports status 3 before it returns.
        other.startServer();
        assertTrue(otherView.events.contains("status 3"));
        // Only the second server is stopped here; tearDown stops the first.
        other.stopServer();
    }
}
