package ru.galrinia.common.logger;

/**
 * Logger the app writes to; it hands each message on to android.util.Log.
 */
public class Log {

    /**
     * Only the debug level exists here; each call goes straight to android.util.Log.d.
     */
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
