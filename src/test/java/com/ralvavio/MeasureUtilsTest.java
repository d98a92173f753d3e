/*
 * Pins the results of MeasureUtils helpers for fixed inputs. The helpers covered are battery level
 * and cell voltage text, elapsed-time text, number formatting, locale-tolerant parsing, token
 * matching and colour packing. It also covers the move of old global limit settings into
 * per-vehicle keys, which runs against the Robolectric application's "default" preferences.
 */
package com.ralvavio;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The formatters, parsers and the settings migration that the app rests on. */
@RunWith(RobolectricTestRunner.class)
public class MeasureUtilsTest {

    @Test
    public void voltageLevelAndCellVoltage() {
        assertEquals(0, MeasureUtils.getVoltageLevel(2.0f));
        assertEquals(66, MeasureUtils.getVoltageLevel(2.9f));
        assertEquals(100, MeasureUtils.getVoltageLevel(3.0f));
        assertEquals("2.39", MeasureUtils.formatCellVoltage(4));
        assertEquals("0.00", MeasureUtils.formatCellVoltage(101));
    }

    @Test
    public void elapsedTimes() {
        long now = new Date().getTime();
        // Sets Robolectric's clock to the same instant that the inputs below are built from, so
        // each offset is exact.
        SystemClock.setCurrentTimeMillis(now);
        // 754 s is 12 min 34 s, shown as minutes:seconds. A full hour falls outside this format
        // and gives an empty string.
        assertEquals("12:34", MeasureUtils.formatElapsedMinutes(now - 754_000));
        assertEquals("", MeasureUtils.formatElapsedMinutes(now - 3_600_000));
        // 90061 s is 1 day plus 3661 s, that is 1 h 1 min 1 s, shown as days and then
        // hours:minutes. 125 s gives 00:02 because seconds are dropped.
        assertEquals("1d 01:01", MeasureUtils.formatElapsedDays(now - 90_061_000));
        assertEquals("00:02", MeasureUtils.formatElapsedDays(now - 125_000));
        // 999999 is an absolute time just after the epoch, not an offset from now, and it yields
        // an empty string.
        assertEquals("", MeasureUtils.formatElapsedDays(999_999));
    }

    @Test
    public void numbersAndTokens() {
        // Zero decimals turn 2.5 into "2". Asking for five decimals of 3.1036 still gives three.
        assertEquals("2", MeasureUtils.formatFloat(2.5f, 0));
        assertEquals("3.104", MeasureUtils.formatFloat(3.1036f, 5));
        assertEquals(44.963f, MeasureUtils.roundToDecimals(44.96321f, 3), 0f);
        // A space as thousands separator with a comma as decimal mark parses. The comma-grouped,
        // dot-decimal form gives 0.
        assertEquals(1234.5f, MeasureUtils.parseFloatSafe("1 234,5"), 0f);
        assertEquals(0f, MeasureUtils.parseFloatSafe("1,234.5"), 0f);
        // 40000 is above Short.MAX_VALUE (32767), and the result is 0, not a wrapped value.
        assertEquals(0, MeasureUtils.parseShortSafe("40000"));
        // Matching ignores case and finds the id after the "; " separator. The same
        // seven-character string compared with itself does not match. With the extra argument 4, a
        // four-character token does match.
        assertTrue(MeasureUtils.containsToken("x; ab12cd", "AB12CD"));
        assertFalse(MeasureUtils.containsToken("AB12CDE", "AB12CDE"));
        assertTrue(MeasureUtils.containsToken("AB12", "ab12", 4));
        // A red component of 256 adds no red: the result is opaque black.
        assertEquals(0xFF000000, MeasureUtils.rgb(256, 0, 0));
    }

    @Test
    public void oldGlobalLimitsMoveToEveryCarOnce() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences p = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        // mcar 1 means two vehicles, 0 and 1. The old limits are strings, and one of them is not a
        // number.
        p.edit().putInt("mcar", 1).putString("min_press", "25.5").putString("min_volt", "30")
                .putString("max_temp", "oops").commit();
        MeasureUtils.migrateSettings(context, "default");

        for (int car = 0; car <= 1; car++) {
            // Each vehicle gets its "_t" enable flag set and the value as a float under "_t0". The
            // unparsable "oops" becomes 0.
            assertTrue(p.getBoolean("min_press_c" + car + "_t", false));
            assertEquals(25.5f, p.getFloat("min_press_c" + car + "_t0", 0), 0f);
            assertEquals(30f, p.getFloat("min_volt_c" + car + "_t0", 0), 0f);
            assertEquals(0f, p.getFloat("max_temp_c" + car + "_t0", -1), 0f);
        }
        // The old key is removed, and a limit that was never set is not created.
        assertFalse(p.contains("min_press"));
        assertFalse(p.contains("max_press_c0_t0"));

        // A second migration leaves an already migrated value untouched.
        p.edit().putFloat("min_press_c0_t0", 28f).commit();
        MeasureUtils.migrateSettings(context, "default");
        assertEquals(28f, p.getFloat("min_press_c0_t0", 0), 0f);
    }
}
