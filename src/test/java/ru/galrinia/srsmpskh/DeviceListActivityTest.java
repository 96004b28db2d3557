/*
 * Checks the device picker on its own: one paired device, one more delivered by an ACTION_FOUND
 * broadcast, then a pick of the found one.
 */
package ru.galrinia.srsmpskh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    @Test
    public void listsPairedAndFoundDevicesAndReturnsThePick() {
        Phone.pair();
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(found).setName("Found");
        Activity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // The broadcast is delivered on the main looper, so the looper must run before the rows
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();

        ListView devices = (ListView) list.findViewById(R.id.devices);
        assertEquals(2, devices.getAdapter().getCount());
        // The paired device comes first, at index 0, before the found one.
        assertEquals(0, shadowOf(devices).findIndexOfItemContainingText(Phone.ADDRESS));
        // Before any tap the result stays cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());

        // Tapping the found row must finish the activity with RESULT_OK and that row's address
        // under EXTRA_DEVICE_ADDRESS.
        shadowOf(devices).performItemClick(shadowOf(devices).findIndexOfItemContainingText("00:11:22:33:44:55"));
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("00:11:22:33:44:55", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }
}
