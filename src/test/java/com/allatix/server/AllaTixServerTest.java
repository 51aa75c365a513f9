/*
 * Drives a real AllaTixServer on port 18193 with plain client sockets and watches the ActionStatus
 * events that the server's threads report into a list. Each test starts the server fresh, and
 * tearDown shuts it down and closes every client the test opened.
 */
package com.allatix.server;

import static com.example.gaugeupdater.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.allatix.server.interfaces.IActionDataListener;
import com.allatix.server.interfaces.IReaderProtocol;
import com.allatix.server.utils.SLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AllaTixServerTest {

    /**
     * Synchronized because server threads append while the test thread counts.
     */
    private final List<ActionStatus> actions = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> clients = new ArrayList<>();
    private final AllaTixServer server = new AllaTixServer();

    @Before
    public void setUp() {
        // Frames of one length byte and that many body bytes.
        server.initOptions(new OkServerOptions.Builder().setPort(18193).setReaderProtocol(new IReaderProtocol() {
            @Override
            public int getHeaderLength() {
                return 1;
            }

            @Override
            public int getBodyLength(byte[] header, ByteOrder byteOrder) {
                // The one header byte is the body length: a header 03 means three body bytes
                // follow.
                return header[0];
            }
        }).build());
        server.addActionListener(new IActionDataListener() {
            @Override
            public void onActionSocketConnect(ActionStatus action) {
                actions.add(action);
            }

            @Override
            public void onReceiverData(byte[] data) {
            }

            @Override
            public void onDeviceInfo(String info) {
            }

            @Override
            public void onReceiverOriginalData(OriginalData originalData) {
            }
        });
        server.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        for (Socket client : clients) {
            client.close();
        }
    }

    /** Connects a client and waits until the server can write to it. */
    private Socket connect() throws Exception {
        // Counted before connecting, so the wait below ends on this client's write thread starting
        // and not on an earlier one.
        int started = Collections.frequency(actions, ActionStatus.ACTION_WRITE_THREAD_START);
        Socket client = new Socket("127.0.0.1", 18193);
        clients.add(client);
        await(() -> Collections.frequency(actions, ActionStatus.ACTION_WRITE_THREAD_START) > started);
        return client;
    }

    @Test
    public void aNewClientClosesTheOldOneAndAClosedConnectionIsNotConnected() throws Exception {
        Socket first = connect();
        Socket second = connect();
        first.setSoTimeout(10000);
        // The first client reads end of stream, which shows the server closed it when the second
        // client connected.
        assertEquals(-1, first.getInputStream().read());

        second.close();
        // Awaited because the server notices the close on its own threads, not at once.
        await(() -> !server.isConnected());

        connect();
        server.disconnect();
        // Checked at once, so disconnect takes effect before it returns.
        assertFalse(server.isConnected());
    }

    @Test
    public void shortMessagesAreSentWithDebugLoggingOn() throws Exception {
        // Turned on before connecting, so the whole connect and send run with debug logging.
        SLog.setIsDebug(true);
        Socket client = connect();
        server.sendData(new byte[]{7});
        client.setSoTimeout(10000);
        assertEquals(7, client.getInputStream().read());
    }
}
