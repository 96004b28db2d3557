/*
 * Covers MainActivity up to a connection: the idle screen and menu, a phone with no Bluetooth,
 * Bluetooth off with the enable request refused or accepted, and the discoverable request.
 */
package ru.galrinia.srsmpskh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsScreenMenuAndInertClear() throws Exception {
        Phone.pair();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.settle();

        // The idle screen shows the read controls and hides the received-text view and the debug
        // input field.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.readLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_send).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.in).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.edit_text_out).getVisibility());
        assertEquals(activity.getString(R.string.title_not_connected), activity.getActionBar().getSubtitle());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Three menu items in this order; item 0 is the one whose icon the connected checks look
        // at.
        assertEquals(3, menu.size());
        assertEquals(R.id.secure_connect_scan, menu.getItem(0).getItemId());
        assertEquals(R.id.insecure_connect_scan, menu.getItem(1).getItemId());
        assertEquals(R.id.discoverable, menu.getItem(2).getItemId());

        // Clear is dimmed and a tap on it does nothing before a read
        View clear = activity.findViewById(R.id.btnClearError);
        // Half alpha marks the button as dimmed; tap() sends touch down and up, so the check
        // covers touch handling as well as the click listener.
        assertEquals(0.5f, clear.getAlpha(), 0f);
        Phone.tap(clear);
        Phone.settle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void noBluetoothToastsAndCloses() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create() and not setup(): the activity is already finishing after onCreate, so the
        // later lifecycle steps are skipped.
        Activity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffRefusedCloses() {
        // Without Phone.pair() Bluetooth is not switched on, so setup starts an enable request;
        // feeding back RESULT_CANCELED must bring a toast and close the activity.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffAcceptedSetsUp() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // RESULT_OK must keep the activity open; a read before any connection only shows the
        // not_connected toast.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
        // Read while not connected
        activity.findViewById(R.id.button_send).performClick();
        assertEquals(activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void discoverableAsksForFiveMinutesUnlessAlreadyDiscoverable() {
        Phone.pair();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.discoverable);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        // 300 seconds are requested; 0 is the fallback when the extra is missing, so a missing
        // extra fails the check.
        assertEquals(300, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        // Once the adapter already reports connectable and discoverable, the item starts no
        // activity.
        shadowOf(activity).clickMenuItem(R.id.discoverable);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
