/*
 * Drives the connection path through MainActivity in Robolectric against one paired device named
 * OBDII: secure and insecure connects, an incoming connection on the listening server socket, a
 * failed connect, a lost link and closing the app. Each test reads what the app writes from the
 * socket's output sink and checks the toast, the action bar subtitle and the menu.
 */
package ru.galrinia.srsmpskh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothChatServiceTest {

    private BluetoothSocket socket;
    private ActivityController<MainActivity> app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        BluetoothDevice device = Phone.pair();
        // The socket the service connects with when secure
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
    }

    /**
     * readFully blocks until exactly length bytes have been written, so a shorter write hangs the
     * test and a longer one leaves bytes for the next call.
     */
    private String sent(int length) throws IOException {
        byte[] bytes = new byte[length];
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(bytes);
        return new String(bytes);
    }

    /**
     * Connected means the device-name toast, the connected subtitle and an icon on the first menu
     * item.
     */
    private void assertConnected() {
        assertEquals("Connected to OBDII", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.title_connected_to, "OBDII"), activity.getActionBar().getSubtitle());
        assertNotNull(shadowOf(activity).getOptionsMenu().getItem(0).getIcon());
    }

    private void assertNotConnectedAfter(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.title_not_connected), activity.getActionBar().getSubtitle());
    }

    @Test
    public void connectSecureThenReadAndDebugFieldWrite() throws Exception {
        Phone.connect(activity, R.id.secure_connect_scan);
        assertConnected();
        assertTrue(socket.isConnected());

        activity.findViewById(R.id.button_send).performClick();
        // The read button first sends ATZ ended by a carriage return, four bytes in all.
        assertEquals("ATZ\r", sent(4));

        // The hidden debug field sends its text on Enter
        EditText debug = (EditText) activity.findViewById(R.id.edit_text_out);
        debug.setText("0100");
        debug.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        debug.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("0100\r", sent(5));
    }

    @Test
    public void connectInsecure() throws Exception {
        Phone.connect(activity, R.id.insecure_connect_scan);
        assertConnected();
        // The insecure connection does not use the secure socket
        assertFalse(socket.isConnected());
    }

    @Test
    public void listeningServiceTakesAnIncomingConnection() throws Exception {
        // Reaches the fragment's service by field name, so renaming mChatService,
        // mSecureAcceptThread or mmServerSocket breaks this test; deviceConnected makes the
        // blocked accept() return a socket while the state is LISTEN.
        Object service = ReflectionHelpers.getField(
                ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container), "mChatService");
        BluetoothServerSocket server = ReflectionHelpers.getField(
                ReflectionHelpers.getField(service, "mSecureAcceptThread"), "mmServerSocket");
        shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.ADDRESS));
        Phone.settle();
        assertConnected();
    }

    @Test
    public void failedConnectListensAgain() throws Exception {
        // Robolectric's socket fails its connect once it is closed
        socket.close();
        // The closed socket makes connect() throw, so the service sends a toast and listens again,
        // which the fragment shows as not connected.
        Phone.connect(activity, R.id.secure_connect_scan);
        assertNotConnectedAfter("Unable to connect device");
    }

    @Test
    public void lostConnectionListensAgain() throws Exception {
        Phone.connect(activity, R.id.secure_connect_scan);
        // Closing the feeder ends the input stream, so read() returns -1 and the current link
        // reports the loss.
        shadowOf(socket).getInputStreamFeeder().close();
        Phone.settle();
        assertNotConnectedAfter("Device connection was lost");
    }

    @Test
    public void closingTheAppStopsTheService() throws Exception {
        Phone.connect(activity, R.id.secure_connect_scan);
        // Destroying the activity must stop the service, and its cancel closes the socket.
        app.pause().stop().destroy();
        assertFalse(socket.isConnected());
    }
}
