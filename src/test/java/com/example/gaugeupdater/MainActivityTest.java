package com.example.gaugeupdater;

import static com.example.gaugeupdater.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import java.net.Socket;

import device.GaugeDevice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void launcherOpensWithRowsAndServerThatShowsTheDevice() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.gaugeupdater");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        ListView rows = activity.findViewById(R.id.lstV_DataFileInfo);
        assertEquals(3, rows.getCount());
        TextView status = activity.findViewById(R.id.tv_ip);
        await(() -> activity.getString(R.string.sever_start).contentEquals(status.getText()));

        GaugeDevice device = new GaugeDevice("127.0.0.1", 18191, "1.8", "v1.8.0", false);
        new Thread(device).start();
        await(() -> activity.findViewById(R.id.bt_version).getVisibility() == View.VISIBLE);
        device.send(0x52, new byte[]{42});
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        await(() -> seekBar.getProgress() == 42);
        device.close();
    }
}
