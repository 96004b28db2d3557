package ru.galrinia.srsmpskh;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a device: an ELM327 Bluetooth adapter plugged into a car, with the control unit
 * (KWP2000 address 58) and its stored trouble codes behind it. It serves the secure RFCOMM socket
 * that Robolectric gives for the device: reads each command up to '\r' and writes one reply ending
 * in "\r\r>", as the adapter does with spaces on and headers off.
 */
public class Elm327StandIn extends Thread {

    // Коды неисправностей, хранящиеся в блоке
    public final List<Integer> codes = new ArrayList<Integer>();
    // Зажигание выключено: блок не отвечает
    public volatile boolean ignitionOff;
    // На 14FF00 блок отвечает 7F 14 78 (ответ задерживается)
    public volatile boolean responsePending;

    private final InputStream commands;
    private final OutputStream replies;

    public Elm327StandIn(BluetoothDevice device, List<Integer> storedCodes) throws IOException {
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        commands = socket.getOutputStreamSink();
        replies = socket.getInputStreamFeeder();
        codes.addAll(storedCodes);
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        StringBuilder command = new StringBuilder();
        try {
            int c;
            while ((c = commands.read()) != -1) {
                if (c != '\r') {
                    command.append((char) c);
                    continue;
                }
                replies.write((answer(command.toString().trim()) + "\r\r>").getBytes());
                replies.flush();
                command.setLength(0);
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    private String answer(String command) {
        if (command.equals("ATZ")) return "ELM327 v1.5";
        if (command.startsWith("AT")) return "OK";
        if (ignitionOff) return "NO DATA";
        if (command.equals("1092")) return frame(new int[] {0x50, 0x92});
        if (command.equals("3E")) return frame(new int[] {0x7E});
        if (command.equals("14FF00")) {
            codes.clear();
            return frame(responsePending ? new int[] {0x7F, 0x14, 0x78} : new int[] {0x54, 0xFF, 0x00});
        }
        if (command.equals("1800FF00")) {
            int[] reply = new int[2 + 3 * codes.size()];
            reply[0] = 0x58;
            reply[1] = codes.size();
            for (int i = 0; i < codes.size(); i++) {
                reply[2 + 3 * i] = codes.get(i) >> 8;
                reply[3 + 3 * i] = codes.get(i) & 0xFF;
                reply[4 + 3 * i] = 0x20; // статус: код сохранён
            }
            return frame(reply);
        }
        return "?";
    }

    // Байты ответа: "XX " каждый; больше 7 байт - многострочный ответ с длиной в начале,
    // 6 байт в строке 0 и по 7 в следующих
    private static String frame(int[] bytes) {
        StringBuilder out = new StringBuilder();
        if (bytes.length > 7) out.append(String.format("%03X \r0: ", bytes.length));
        for (int i = 0; i < bytes.length; i++) {
            if (bytes.length > 7 && i >= 6 && (i - 6) % 7 == 0) {
                out.append(String.format("\r%X: ", ((i - 6) / 7 + 1) % 16));
            }
            out.append(String.format("%02X ", bytes[i]));
        }
        return out.toString();
    }
}
