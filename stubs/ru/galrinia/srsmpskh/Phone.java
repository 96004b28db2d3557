package ru.galrinia.srsmpskh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The phone's part of the start command: runs the app in Robolectric (the phone here) against the
 * ELM327 stand-in. Bluetooth on, the stand-in paired as OBDII, MainActivity started as Android
 * starts it, then the taps of -Dtaps in order (secure, insecure, discoverable, read, clear); after
 * each it prints what the screen shows. -Dcodes gives the stored codes in hex, e.g. 9400,C00A.
 * Run: mvn -q test -Dtest=Phone -Dtaps="secure read clear read" -Dcodes=9400,C00A
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    static final String ADDRESS = "00:1D:A5:68:98:8B";

    // Bluetooth on, the stand-in's device paired under its name
    static BluetoothDevice pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("OBDII");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    // A connect item of the menu, the stand-in's row in DeviceListActivity, its result handed back
    static void connect(Activity activity, int menuItem) throws Exception {
        shadowOf(activity).clickMenuItem(menuItem);
        Intent started = shadowOf(activity).peekNextStartedActivity();
        Activity list = Robolectric.buildActivity(DeviceListActivity.class, started).setup().get();
        ListView devices = (ListView) list.findViewById(R.id.devices);
        shadowOf(devices).performItemClick(shadowOf(devices).findIndexOfItemContainingText(ADDRESS));
        shadowOf(activity).receiveResult(started, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        settle();
    }

    // A finger's tap: touch down and up on the view, and the click it posts
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets the replies arrive (until 0.5 s pass with nothing for the app to handle), then 2 s pass
    static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int quiet = 0; quiet < 25; ) {
            Thread.sleep(20);
            quiet = looper.isIdle() ? quiet + 1 : 0;
            looper.idle();
        }
        looper.idleFor(Duration.ofSeconds(2));
    }

    static List<String> rows(Activity activity) {
        ListView errors = (ListView) activity.findViewById(R.id.listViewErrors);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; errors.getAdapter() != null && i < errors.getAdapter().getCount(); i++) {
            rows.add((String) errors.getAdapter().getItem(i));
        }
        return rows;
    }

    @Test
    public void run() throws Exception {
        List<Integer> codes = new ArrayList<Integer>();
        for (String code : System.getProperty("codes", "").split(",")) {
            if (!code.trim().isEmpty()) codes.add(Integer.parseInt(code.trim(), 16));
        }
        new Elm327StandIn(pair(), codes);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = app.get();
        settle();
        int toasts = 0;
        show("start", activity, toasts);
        for (String name : System.getProperty("taps", "").trim().split("\\s+")) {
            toasts = ShadowToast.shownToastCount();
            if (name.equals("secure")) connect(activity, R.id.secure_connect_scan);
            else if (name.equals("insecure")) connect(activity, R.id.insecure_connect_scan);
            else if (name.equals("discoverable")) shadowOf(activity).clickMenuItem(R.id.discoverable);
            else if (name.equals("read")) tap(activity.findViewById(R.id.button_send));
            else if (name.equals("clear")) tap(activity.findViewById(R.id.btnClearError));
            else if (!name.isEmpty()) throw new IllegalArgumentException("unknown tap: " + name);
            settle();
            show(name, activity, toasts);
        }
        app.pause().stop().destroy();
    }

    private static void show(String tap, Activity activity, int toasts) {
        System.out.println("== " + tap);
        ActionBar bar = activity.getActionBar();
        System.out.println("subtitle: " + (bar == null ? null : bar.getSubtitle()));
        if (ShadowToast.shownToastCount() > toasts) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + (started.getComponent() != null
                    ? started.getComponent().getShortClassName() : started.getAction())
                    + (started.getExtras() != null ? " " + started.getExtras() : ""));
        }
        for (String row : rows(activity)) System.out.println("  " + row);
        System.out.println("clear usable: " + activity.findViewById(R.id.btnClearError).isClickable());
    }
}
