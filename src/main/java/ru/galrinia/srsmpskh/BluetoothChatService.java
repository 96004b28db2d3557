/*
 * Runs one Bluetooth RFCOMM link on SPP_UUID on worker threads and reports every change to the
 * fragment's Handler. start() opens a secure and an insecure AcceptThread, and connect() starts a
 * ConnectThread; whichever gets a socket while the state is LISTEN or CONNECTING calls
 * connected(), which cancels the rest and starts a ConnectedThread that posts each read. The
 * service's own lock guards the thread fields and mState, and each worker checks under that lock
 * that it is still current before it reports. A failed connect or a lost link sends a toast and
 * goes back to listening.
 */
package ru.galrinia.srsmpskh;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import ru.galrinia.common.logger.Log;

/**
 * Bluetooth connection to the ELM adapter: listens for an incoming connection, connects to a
 * device, reads and writes the connected socket. Everything it learns goes to the fragment's
 * handler as numbered messages.
 */
public class BluetoothChatService {

    private static final String TAG = "BluetoothChatService";

    // Имена SDP записей для входящих соединений
    private static final String NAME_SECURE   = "BluetoothChatSecure";
    private static final String NAME_INSECURE = "BluetoothChatInsecure";

    // Serial Port Profile: на нём отвечают адаптеры ELM327
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Состояния соединения
    public static final int STATE_NONE       = 0;
    /**
     * Sent in arg1 of MESSAGE_STATE_CHANGE; a session goes LISTEN, CONNECTING, CONNECTED, and a
     * failure or a loss returns to LISTEN.
     */
    public static final int STATE_LISTEN     = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED  = 3;

    // Сообщения для обработчика фрагмента
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * MESSAGE_READ carries the byte count in arg1 and the array in obj; MESSAGE_WRITE carries the
     * written array in obj; MESSAGE_DEVICE_NAME and MESSAGE_TOAST each carry one Bundle string,
     * under "device_name" and "toast".
     */
    public static final int MESSAGE_READ         = 2;
    public static final int MESSAGE_WRITE        = 3;
    public static final int MESSAGE_DEVICE_NAME  = 4;
    public static final int MESSAGE_TOAST        = 5;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mSecureAcceptThread;
    private AcceptThread mInsecureAcceptThread;
    /**
     * The thread clears this field itself before it reports, and that is how it tells whether it
     * was replaced.
     */
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    public BluetoothChatService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        Log.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    // Ожидание входящего соединения
    public synchronized void start() {
        // Closes any outgoing attempt and any live link first, so after a failure only accept
        // threads remain; a listener that is still running is kept because of the null checks.
        cancelConnecting();
        setState(STATE_LISTEN);
        if (mSecureAcceptThread == null) {
            mSecureAcceptThread = new AcceptThread(true);
            mSecureAcceptThread.start();
        }
        if (mInsecureAcceptThread == null) {
            mInsecureAcceptThread = new AcceptThread(false);
            mInsecureAcceptThread.start();
        }
    }

    // Подключение к устройству
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        Log.d(TAG, "connect to: " + device);
        // Drops a pending attempt and the current link but keeps the accept threads, so an
        // incoming connection can still win while the state is CONNECTING.
        cancelConnecting();
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        // This is set after start(), yet the handler always sees it before CONNECTED: connect()
        // holds the service lock, and the new thread needs that lock to call connected().
        setState(STATE_CONNECTING);
    }

    // Соединение установлено: входящее или исходящее
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // On the outgoing path ConnectThread has already nulled mConnectThread, so the socket that
        // just connected stays open; on the incoming path this cancels any outgoing attempt.
        cancelConnecting();
        cancelListening();
        mConnectedThread = new ConnectedThread(socket);
        // The thread starts reading now, but it takes the service lock before it posts, so its
        // first MESSAGE_READ is queued after the name and STATE_CONNECTED below.
        mConnectedThread.start();

        // Сначала имя устройства: из него фрагмент строит подзаголовок
        sendText(MESSAGE_DEVICE_NAME, "device_name", device.getName());
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        cancelConnecting();
        cancelListening();
        setState(STATE_NONE);
    }

    // Запись в подключённый сокет; без соединения ничего не делает
    public void write(byte[] out) {
        ConnectedThread r;
        // Only the reference is taken under the lock and the blocking write runs outside it; if
        // the link is cancelled in between, the write throws an IOException that goes only to the
        // log.
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    /**
     * Despite its name this also closes the live link; nulling the fields makes the cancelled
     * threads fail their current-thread check and exit without a toast.
     */
    private synchronized void cancelConnecting() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private synchronized void cancelListening() {
        if (mSecureAcceptThread != null) {
            mSecureAcceptThread.cancel();
            mSecureAcceptThread = null;
        }
        if (mInsecureAcceptThread != null) {
            mInsecureAcceptThread.cancel();
            mInsecureAcceptThread = null;
        }
    }

    // Ошибка соединения или потеря связи: сообщение и снова ожидание
    private void connectionEnded(String text) {
        // Worker threads call this without the lock and start() takes it again; the toast is
        // queued before the LISTEN state change.
        sendText(MESSAGE_TOAST, "toast", text);
        start();
    }

    private void sendText(int what, String key, String text) {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    // Закрытие сокета; ошибка идёт только в лог
    private static void close(Closeable socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            Log.d(TAG, "close() failed: " + e);
        }
    }

    // Поток ожидания входящего соединения
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        AcceptThread(boolean secure) {
            BluetoothServerSocket tmp = null;
            try {
                tmp = secure
                        ? mAdapter.listenUsingRfcommWithServiceRecord(NAME_SECURE, SPP_UUID)
                        : mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE, SPP_UUID);
            } catch (IOException e) {
                Log.d(TAG, "listen() failed: " + e);
            }
            mmServerSocket = tmp;
        }

        public void run() {
            if (mmServerSocket == null) return;
            while (true) {
                BluetoothSocket socket;
                try {
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    return;
                }
                synchronized (BluetoothChatService.this) {
                    // An incoming link is taken only while listening or connecting; in CONNECTED
                    // or NONE it is closed and the loop waits again.
                    if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
                        connected(socket, socket.getRemoteDevice());
                        return;
                    }
                }
                close(socket);
            }
        }

        void cancel() {
            interrupt();
            close(mmServerSocket);
        }
    }

    // Поток исходящего соединения
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            BluetoothSocket tmp = null;
            try {
                tmp = secure
                        ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                Log.d(TAG, "socket create() failed: " + e);
            }
            mmSocket = tmp;
        }

        public void run() {
            // Поиск устройств замедляет соединение
            mAdapter.cancelDiscovery();
            try {
                if (mmSocket == null) throw new IOException("no socket");
                mmSocket.connect();
            } catch (IOException e) {
                Log.d(TAG, "connect() failed: " + e);
                close(mmSocket);
                synchronized (BluetoothChatService.this) {
                    // A thread that was cancelled or replaced returns silently; cancel() closed
                    // its socket, and that is why connect() threw.
                    if (mConnectThread != this) return;
                    mConnectThread = null;
                }
                connectionEnded("Unable to connect device");
                return;
            }
            synchronized (BluetoothChatService.this) {
                if (mConnectThread != this) return;
                // Cleared before connected() so that connected()'s cancelConnecting() does not
                // close this socket.
                mConnectThread = null;
                connected(mmSocket, mmDevice);
            }
        }

        void cancel() {
            close(mmSocket);
        }
    }

    // Поток подключённого соединения: чтение и запись
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            try {
                mmInStream = socket.getInputStream();
                mmOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.d(TAG, "streams not created: " + e);
            }
        }

        public void run() {
            while (true) {
                // Новый массив на каждое чтение: фрагмент разбирает его позже
                byte[] buffer = new byte[1024];
                int bytes;
                try {
                    // Blocks until data arrives; the end of the stream gives -1 and a closed
                    // socket throws, and both count as a lost link.
                    bytes = mmInStream.read(buffer);
                } catch (IOException e) {
                    bytes = -1;
                }
                synchronized (BluetoothChatService.this) {
                    // The check comes after the read, so a thread cancelled by stop(), connect()
                    // or start() exits without the lost-connection toast.
                    if (mConnectedThread != this) return;
                }
                if (bytes < 0) {
                    connectionEnded("Device connection was lost");
                    return;
                }
                // Only the first arg1 entries of the array are valid.
                mHandler.obtainMessage(MESSAGE_READ, bytes, -1, buffer).sendToTarget();
            }
        }

        void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mmOutStream.flush();
                mHandler.obtainMessage(MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.d(TAG, "write() failed: " + e);
            }
        }

        void cancel() {
            // Closing the socket unblocks read() in run(); by then the caller holds the lock and
            // has nulled the field, so run() returns.
            interrupt();
            close(mmSocket);
        }
    }
}
