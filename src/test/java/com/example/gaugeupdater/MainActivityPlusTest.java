/*
 * Runs MainActivity_plus under Robolectric with its real server on port 18191, plus a GaugeDevice
 * stub that connects over loopback with chosen MCU and OS versions. Tests click the screen's views
 * and check the list rows and their validated flags, the byte sequences the device received, and
 * the toasts and status text. Conditions that depend on server or device threads go through await,
 * while the results of main-thread clicks are asserted at once.
 */
package com.example.gaugeupdater;

import static com.example.gaugeupdater.Screens.await;
import static com.example.gaugeupdater.Screens.pick;
import static com.example.gaugeupdater.Screens.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import device.GaugeDevice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityPlusTest {

    private ActivityController<MainActivity_plus> controller;
    private MainActivity_plus activity;
    private ListView rows;
    private TextView status;
    private GaugeDevice device;

    @Before
    public void setUp() {
        // setup takes the activity through create, start and resume, and the server it starts is
        // awaited below.
        controller = Robolectric.buildActivity(MainActivity_plus.class).setup();
        activity = controller.get();
        rows = activity.findViewById(R.id.lstV_DataInfo_plus);
        status = activity.findViewById(R.id.tv_ip);
        // Every test begins only once the status shows the server-started text.
        await(() -> activity.getString(R.string.sever_start).contentEquals(status.getText()));
    }

    @After
    public void tearDown() throws Exception {
        if (device != null) {
            device.close();
        }
        // Skipped when a test has already destroyed the activity itself.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void connect(String mcuVersion, String osVersion) throws Exception {
        device = new GaugeDevice("127.0.0.1", 18191, mcuVersion, osVersion, false);
        new Thread(device).start();
        // Connected once the status shows the device's loopback address with any port.
        await(() -> status.getText().toString().matches("IP /127\\.0\\.0\\.1:\\d+  已连上"));
    }

    private FileInfo row(String type) {
        for (int i = 0; i < rows.getCount(); i++) {
            FileInfo info = (FileInfo) rows.getItemAtPosition(i);
            if (info.getFile_type().equals(type)) {
                return info;
            }
        }
        // A missing type fails the test at once instead of returning null.
        throw new AssertionError("no " + type + " row");
    }

    private boolean validated(String type) {
        return row(type).getVd_flag();
    }

    @Test
    public void listsAssetPackagesAndValidatesTheVersionsOfAConnectedDevice() throws Exception {
        // Three rows come from the app's assets before any file is picked.
        assertEquals(3, rows.getCount());
        assertEquals("XXX-MCU_v1.9.0.tar", row("MCU").getFile_path());
        assertEquals("XXX-OS_v1.9.0.BIN", row("OS").getFile_path());
        // These versions are older than the 1.9.0 packages, so both rows can validate.
        connect("1.8", "v1.8.0");
        // The device must have received both of these frames before the flags are awaited.
        await(() -> received(device, 0x04) && received(device, 0x05));
        await(() -> validated("MCU") && validated("OS"));

        activity.findViewById(R.id.imgV_bttn_test).performClick();
        // The test button clears both flags at once on the main thread and shows the reset text.
        assertFalse(validated("MCU") || validated("OS"));
        assertEquals("操作已复位，请刷新重启服务!", status.getText().toString());
    }

    @Test
    public void theSameOsVersionIsRefused() throws Exception {
        // The OS version equals the package's v1.9.0 and is refused with a toast, while the older
        // MCU version still validates.
        connect("1.8", "v1.9.0");
        await(() -> ShadowToast.showedToast("固件版本不满足要求"));
        await(() -> validated("MCU"));
        assertFalse(validated("OS"));
    }

    @Test
    public void downloadSendsMcuThenOsAndStartsTheUpdate() throws Exception {
        connect("1.8", "v1.8.0");
        await(() -> validated("MCU") && validated("OS"));
        activity.findViewById(R.id.imgBttn_download_plus).performClick();
        // The device receives frames in stream order, so once 0x07 has arrived, the earlier frames
        // checked below have too.
        await(() -> received(device, 0x07));
        assertTrue(received(device, 0x02, 0, 0, 0x28, 0x00));
        assertTrue(received(device, 0x09, 1));
        assertTrue(received(device, 0x03, 0, 0x01, 0xD4, 0xC0));
        await(() -> received(device, 0x08, 1));
        // The progress bar ends at 100 after both packages are sent.
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.seek_bar)).getProgress());
        assertTrue(ShadowToast.showedToast("请确认仪表升级"));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.start_update_tip)));
    }

    @Test
    public void md5RepliesAreComparedAndAnswered() throws Exception {
        connect("1.8", "v1.8.0");
        // A hash string that is not the MCU package's MD5 gets the answer 0x09, 2 and an error
        // toast.
        device.send(0x59, "0123456789abcdef0123456789abcdef".getBytes());
        await(() -> received(device, 0x09, 2));
        assertTrue(ShadowToast.showedToast("MCU 升级文件 MD5 校验错误"));

        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (InputStream in = activity.getAssets().open("XXX-OS_v1.9.0.BIN")) {
            md5.update(in.readAllBytes());
        }
        // The real OS package hash, formatted as 32 lowercase hex digits with leading zeros kept,
        // gets 0x08, 1 and then 0x07.
        device.send(0x5B, String.format("%032x", new BigInteger(1, md5.digest())).getBytes());
        await(() -> received(device, 0x08, 1) && received(device, 0x07));

        // A 0x57 frame with byte 3 brings the system file-receive failure toast.
        device.send(0x57, new byte[]{3});
        await(() -> ShadowToast.showedToast("系统" + activity.getString(R.string.file_rec_fail)));
    }

    @Test
    public void withoutADeviceVersionAndDownloadOnlyToast() {
        activity.findViewById(R.id.imgBttn_version_validate).performClick();
        // Checked at once, because the version button shows the no-device toast synchronously,
        // while the download toast below needs an await.
        assertEquals("没有设备连接", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.findViewById(R.id.imgBttn_download_plus).performClick();
        await(() -> "没有设备连接".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pickedFilesBecomeRowsAndRowClicksSetTheSelection() throws Exception {
        for (String name : new String[]{"mcu.TAR", "os.bin", "song.mp3"}) {
            // Each file is created in external storage, the dialog's starting folder, so pick
            // finds it in the first listing.
            new File(Environment.getExternalStorageDirectory(), name).createNewFile();
            activity.findViewById(R.id.imgBttn_OpenFile_plus).performClick();
            pick(activity, name);
        }
        // Three asset rows plus two, so one of the three picks adds no row.
        assertEquals(5, rows.getCount());

        connect("1.8", "v1.8.0");
        await(() -> validated("MCU") && validated("OS"));
        // Rows 1 and 2 are each clicked twice, leaving neither selected, so download reports that
        // no task is chosen.
        for (int position : new int[]{1, 1, 2, 2}) {
            shadowOf(rows).performItemClick(position);
        }
        activity.findViewById(R.id.imgBttn_download_plus).performClick();
        await(() -> "没有选择升级任务".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anMd5FileWithAByteOrderMarkReadsAsItsHash() throws Exception {
        String hash = "d6ae2017d2f5bee4c99c2c8542c4ba39";
        // A UTF-8 byte order mark comes before the hash and a file name after it; readTxtFile_plus
        // must return the bare 32-character hash.
        Files.write(new File(Environment.getExternalStorageDirectory(), "md5.txt").toPath(),
                ("\uFEFF" + hash + " XXX-OS_v1.9.0.BIN").getBytes(StandardCharsets.UTF_8));
        activity.findViewById(R.id.imgBttn_OpenFile_plus).performClick();
        pick(activity, "md5.txt");
        assertEquals(hash, activity.readTxtFile_plus());
    }

    @Test
    public void closingDuringARestartLeavesTheServerDown() {
        // Six seconds of main-looper time pass before the restart button is pressed, as in the
        // settings test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        activity.findViewById(R.id.restart).performClick();
        controller.pause().stop().destroy();
        // Three more seconds let any queued restart step run; the refused connection shows that
        // none of them reopened port 18191.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 18191));
    }

    @Test
    public void settingsPortIsUsedAtTheNextRestart() throws Exception {
        activity.findViewById(R.id.imgBttn_setting_plus).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        EditText port = settings.findViewById(R.id.et_port);
        // The port arrives through the request intent and shows as text.
        assertEquals("18191", port.getText().toString());
        port.setText("");
        settings.findViewById(R.id.bt_save).performClick();
        assertEquals(settings.getString(R.string.port_empty), ShadowToast.getTextOfLatestToast());
        // An empty port only shows a toast and keeps the settings screen open.
        assertFalse(settings.isFinishing());

        port.setText("18192");
        settings.findViewById(R.id.bt_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Hands the settings result back to the main activity, as the system would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        activity.findViewById(R.id.restart).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        device = new GaugeDevice("127.0.0.1", 18192, "1.8", "v1.8.0", false);
        new Thread(device).start();
        await(() -> received(device, 0x04) && received(device, 0x05));
        // After the restart, the old port 18191 refuses connections.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 18191));
    }
}
