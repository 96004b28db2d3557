/*
 * Runs read and clear against an Elm327StandIn that holds the given trouble codes, and checks the
 * rows of listViewErrors after each tap.
 */
package ru.galrinia.srsmpskh;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadClearTest {

    /**
     * The rows expected after any clear the unit accepts, whether it answered 54 FF 00 or 7F 14
     * 78.
     */
    private static final List<String> CLEARED = asList("Удаление ошибок выполнено.", "Проведите повторное чтение ошибок.");

    private Elm327StandIn unit;
    private Activity activity;

    // MainActivity connected (secure) to the stand-in holding these codes
    private void connect(Integer... codes) throws Exception {
        unit = new Elm327StandIn(Phone.pair(), asList(codes));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.connect(activity, R.id.secure_connect_scan);
    }

    /**
     * Returns the rows shown once the replies have settled and two more seconds have passed.
     */
    private List<String> tap(int button) throws Exception {
        Phone.tap(activity.findViewById(button));
        Phone.settle();
        return Phone.rows(activity);
    }

    @Test
    public void readThreeCodesMultiLine() throws Exception {
        // Three codes make a reply of 2 + 3 × 3 = 11 bytes, more than 7, so it comes back
        // multi-line; the expected rows read 0x9400 as B1400 and 0xC00A as U000A, with the top two
        // bits choosing the letter.
        connect(0x9400, 0xC00A, 0x9614);
        assertEquals(asList("Найдено ошибок:   3", activity.getString(R.string.B1400),
                "U000A - Нет описания кода ошибки.", activity.getString(R.string.B1614)), tap(R.id.button_send));
    }

    @Test
    public void readOneCodeOneLine() throws Exception {
        connect(0x0123);
        // One code makes a 5-byte reply on a single line; 0x0123 reads as P0123.
        assertEquals(asList("Найдено ошибок:   1", "P0123 - Нет описания кода ошибки."), tap(R.id.button_send));
    }

    @Test
    public void readWithIgnitionOff() throws Exception {
        connect(0x9400);
        unit.ignitionOff = true;
        // NO DATA gives a single row and no count.
        assertEquals(asList("Нет ответа от ЭБУ."), tap(R.id.button_send));
    }

    @Test
    public void clearBecomesUsable1600msAfterRead() throws Exception {
        connect();
        View clear = activity.findViewById(R.id.btnClearError);
        assertFalse(clear.isClickable());
        activity.findViewById(R.id.button_send).performClick();
        // Timed from the read click, the button is still not clickable at 1599 ms and is clickable
        // with full alpha at 1600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1599));
        assertFalse(clear.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(clear.isClickable());
        assertEquals(1f, clear.getAlpha(), 0f);
    }

    @Test
    public void clearAfterReadThenReadFindsNone() throws Exception {
        connect(0x9400, 0xC00A);
        tap(R.id.button_send);
        assertEquals(CLEARED, tap(R.id.btnClearError));
        // The clear empties the unit's codes, so the next read counts zero.
        assertEquals(asList("Найдено ошибок:   0"), tap(R.id.button_send));
    }

    @Test
    public void clearAnsweredResponsePendingCountsAsDone() throws Exception {
        connect(0x9400);
        unit.responsePending = true;
        tap(R.id.button_send);
        assertEquals(CLEARED, tap(R.id.btnClearError));
    }
}
