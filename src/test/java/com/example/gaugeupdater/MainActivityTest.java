/*
 * Drives MainActivity under Robolectric against a GaugeDevice that reaches the activity's server
 * over a real loopback socket on port 18191. Each test builds the activity, either through
 * launch() or from an intent, and clicks its views. Tests that need the device call connect() only
 * once a server is listening, because the GaugeDevice constructor opens its socket at once.
 * Waiting goes through Screens.await, which idles the main looper so that what the server's
 * threads post reaches the views. tearDown takes the activity through pause, stop and destroy,
 * then closes the device socket if one was opened.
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

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.time.Duration;

import device.GaugeDevice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every test must set this, through launch() or directly, because tearDown dereferences it
     * without a null check.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Stays null unless the test called connect().
     */
    private GaugeDevice device;

    @After
    public void tearDown() throws Exception {
        // Runs the activity's teardown callbacks in lifecycle order before the device socket is
        // closed.
        controller.pause().stop().destroy();
        if (device != null) {
            device.close();
        }
    }

    private void connect() throws Exception {
        // The socket connects inside the constructor, so this throws if nothing listens on 18191
        // yet. The device replies "1.8" for MCU and "v1.8.0" for OS, and false picks its non-bin
        // digest command.
        device = new GaugeDevice("127.0.0.1", 18191, "1.8", "v1.8.0", false);
        // run() reads frames until the socket closes, so it needs its own thread to leave the test
        // thread free to drive the UI.
        new Thread(device).start();
    }

    private MainActivity launch() {
        // setup() brings the activity through create, start and resume, so its views can be looked
        // up as soon as this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @Test
    public void launcherOpensWithRowsAndServerThatShowsTheDevice() throws Exception {
        // Checks that the manifest sends the launcher intent to MainActivity, then builds the
        // activity from that same intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.gaugeupdater");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        ListView rows = activity.findViewById(R.id.lstV_DataFileInfo);
        // The list holds three rows before any file is picked.
        assertEquals(3, rows.getCount());
        TextView status = activity.findViewById(R.id.tv_ip);
        // The status text is set from a server thread, so it is polled rather than read once.
        await(() -> activity.getString(R.string.sever_start).contentEquals(status.getText()));

        connect();
        // bt_version turning visible is the activity's sign that it saw the device connect.
        await(() -> activity.findViewById(R.id.bt_version).getVisibility() == View.VISIBLE);
        // 0x52 is the frame the device sends as MCU package progress. Here it is sent unprompted
        // with 42, and the seek bar must follow it.
        device.send(0x52, new byte[]{42});
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        await(() -> seekBar.getProgress() == 42);
    }

    @Test
    public void pickedTarAndBinFilesBecomeRowsOtherFilesDoNot() throws Exception {
        MainActivity activity = launch();
        File folder = new File(Environment.getExternalStorageDirectory(), "packages");
        folder.mkdir();
        for (String name : new String[]{"mcu.tar", "os.BIN", "song.mp3"}) {
            new File(folder, name).createNewFile();
        }
        ListView rows = activity.findViewById(R.id.lstV_DataFileInfo);
        for (String name : new String[]{"mcu.tar", "os.BIN", "song.mp3"}) {
            // Each file needs its own trip through the picker. The click shows the "FileSelect"
            // dialog, and pick taps "packages" and then the file.
            activity.findViewById(R.id.imgBttn_OpenFile).performClick();
            pick(activity, "packages", name);
        }
        // Three starting rows plus mcu.tar and os.BIN give 5. song.mp3 adds nothing, and "os.BIN"
        // counting shows the extension match ignores case.
        assertEquals(5, rows.getCount());
        // Picked rows are appended after the three starting ones in pick order, so mcu.tar is at
        // index 3 and os.BIN at 4.
        FileInfo mcu = (FileInfo) rows.getItemAtPosition(3);
        assertEquals("MCU", mcu.getFile_type());
        assertEquals(new File(folder, "mcu.tar").getAbsolutePath(), mcu.getFile_path());
        assertEquals("OS", ((FileInfo) rows.getItemAtPosition(4)).getFile_type());
    }

    @Test
    public void rowClickTogglesItsCheckBox() {
        MainActivity activity = launch();
        ListView rows = activity.findViewById(R.id.lstV_DataFileInfo);
        // The shadow's performItemClick goes through the list's item-click listener, as a tap
        // would.
        shadowOf(rows).performItemClick(1);
        assertTrue(((FileInfo) rows.getItemAtPosition(1)).getCk_flag());
        // The visible checkbox must agree with the model flag. Child 1 is position 1 only because
        // the list is not scrolled.
        assertTrue(((FileInfoAdapter.ViewHolder) rows.getChildAt(1).getTag()).cb.isChecked());
        // A second click on the same row flips the flag back.
        shadowOf(rows).performItemClick(1);
        assertFalse(((FileInfo) rows.getItemAtPosition(1)).getCk_flag());
    }

    @Test
    public void restartStopsThenStartsTheServerAtMostOnceInFiveSeconds() throws Exception {
        MainActivity activity = launch();
        TextView status = activity.findViewById(R.id.tv_ip);
        await(() -> activity.getString(R.string.sever_start).contentEquals(status.getText()));
        // Moves the main looper's clock six seconds past launch, beyond the five-second window in
        // the test name, so the first restart click is accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        activity.findViewById(R.id.restart).performClick();
        assertEquals(activity.getString(R.string.sever_restart_tip), status.getText().toString());
        // Right after the click the server is down, so a connection attempt is refused.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 18191));
        // Runs what the looper has due over the next two seconds. connect() then succeeds only if
        // the server is listening again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        connect();
        await(() -> activity.findViewById(R.id.bt_version).getVisibility() == View.VISIBLE);
        // This click falls about two looper seconds after the first, inside the five-second
        // window, so it is refused with a toast.
        activity.findViewById(R.id.restart).performClick();
        assertEquals("操作频繁，请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadToastsAndSettingsOpensTheSettingsScreen() {
        MainActivity activity = launch();
        activity.findViewById(R.id.imgBttn_download).performClick();
        assertEquals("开始下载固件，请勿退出", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.imgBttn_setting).performClick();
        // Building SettingsActivity from the intent the click started shows its port field preset
        // to 18191, the same port the server uses here.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertEquals("18191", ((TextView) screen.findViewById(R.id.et_port)).getText().toString());
    }

    @Test
    public void moreHandsThePortToMainActivityPlus() throws Exception {
        MainActivity activity = launch();
        TextView status = activity.findViewById(R.id.tv_ip);
        await(() -> activity.getString(R.string.sever_start).contentEquals(status.getText()));
        activity.findViewById(R.id.imgV_bttn_more).performClick();
        // After the more click the status switches to sever_error_tip before MainActivity_plus is
        // built from the started intent.
        await(() -> activity.getString(R.string.sever_error_tip).contentEquals(status.getText()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        ActivityController<MainActivity_plus> plus = Robolectric.buildActivity(MainActivity_plus.class, next).setup();
        connect();
        // 0x04 and 0x05 are the one-byte MCU and OS version requests that the device answers.
        // Seeing both shows MainActivity_plus got the port and asked for both versions.
        await(() -> received(device, 0x04) && received(device, 0x05));
        // tearDown only handles the main controller, so the second activity is shut down here.
        plus.pause().stop().destroy();
    }
}
