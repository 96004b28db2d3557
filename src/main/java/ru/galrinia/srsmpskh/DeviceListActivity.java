/*
 * Lets the user pick one Bluetooth device. It lists the paired devices, adds each device the
 * running scan reports, and on a tap returns that row's address as the result. A parallel address
 * list keeps list positions and addresses aligned.
 */
package ru.galrinia.srsmpskh;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the paired devices and those found by a scan; a tap returns the device's address under
 * EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {

    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevicesArrayAdapter;
    // Адреса в порядке строк списка
    private final ArrayList<String> mAddresses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Без выбора устройства результат отменён
        setResult(Activity.RESULT_CANCELED);

        mDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
        ListView devicesView = (ListView) findViewById(R.id.devices);
        devicesView.setAdapter(mDevicesArrayAdapter);
        devicesView.setOnItemClickListener(mDeviceClickListener);

        // Найденные устройства приходят широковещательными сообщениями
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Paired devices are added first, so they head the list; discovery starts only after the
        // receiver is registered.
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            addDevice(device);
        }
        mBtAdapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery keeps running after the screen closes unless it is cancelled here.
        mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    private void addDevice(BluetoothDevice device) {
        // A device that is both paired and found, or found twice, gets one row; mAddresses grows
        // in step with the adapter, so a row's position indexes it.
        if (mAddresses.contains(device.getAddress())) return;
        mAddresses.add(device.getAddress());
        mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
    }

    private final AdapterView.OnItemClickListener mDeviceClickListener
            = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Stops the scan before the address is handed back, because discovery slows a new
            // connection.
            mBtAdapter.cancelDiscovery();
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, mAddresses.get(position));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only ACTION_FOUND, whose EXTRA_DEVICE is the device just seen.
            addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };
}
