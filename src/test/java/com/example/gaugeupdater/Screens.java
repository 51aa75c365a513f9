/*
 * Helpers run on the test thread and reach the main looper only through Robolectric's shadow, so
 * what server threads post is delivered only when one of them idles it. received reads
 * GaugeDevice.frames while the device thread may still be appending to it.
 */
package com.example.gaugeupdater;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import device.GaugeDevice;

/** Waits for the server's threads and drives the file picker, as a user would. */
public final class Screens {

    private Screens() {
    }

    /** Runs the main looper until the condition holds (the server's threads post to it). */
    public static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time, because the awaited work happens on real threads.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling before the check lets a condition already met by pending posts return on the
            // first pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The pause gives the server and device threads time between polls. An interrupt
                // fails the test instead of being swallowed.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /** Whether the device has received this frame (command byte and payload). */
    public static boolean received(GaugeDevice device, int... frame) {
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            // The int arguments let callers write 0xB8 without casts. The cast keeps the low 8
            // bits, so 0xB8 becomes -72 and matches the received byte.
            bytes[i] = (byte) frame[i];
        }
        // Traversing a synchronizedList must hold its lock, or an add on the device thread could
        // break the stream mid-iteration.
        synchronized (device.frames) {
            // Whole frames are compared, so received(device, 0x04) matches only a frame that is
            // exactly 0x04, not a longer one starting with it.
            return device.frames.stream().anyMatch(f -> Arrays.equals(f, bytes));
        }
    }

    /** Taps the named entries in the open file picker, a folder's then its file's, then OK. */
    public static void pick(Activity activity, String... names) {
        // Idling lets the dialog fragment shown by the click attach first; otherwise
        // findFragmentByTag would find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("FileSelect");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        // Takes the first child of the dialog's custom view to be the file list.
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        for (String name : names) {
            for (int i = 0; i < list.getCount(); i++) {
                // Rows are maps shown by their "name" entry. A name that matches no row is skipped
                // without failing.
                if (name.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("name"))) {
                    // With a null view, the item-click listener gets position i and id i.
                    list.performItemClick(null, i, i);
                    break;
                }
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles again so that what the OK handler posts runs before the test reads the rows.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
