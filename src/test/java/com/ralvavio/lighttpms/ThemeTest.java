/*
 * Checks the main screen's colours under the automatic theme as the hour changes, and under the
 * fixed themes. The hour is set by moving the default time zone, which is global to the JVM and so
 * is restored after each test.
 */
package com.ralvavio.lighttpms;

import static com.ralvavio.lighttpms.App.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.TimeZone;

/** The theme, automatic by hour, always light or always dark. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Puts the device in a time zone where it is now half past the given hour. */
    private static void at(int hour) {
        // minutes is the current UTC minute of the day, from 0 to 1439.
        int minutes = (int) (new Date().getTime() / 60000 % 1440);
        // The offset is taken mod 1440 and made non-negative, so a GMT+ zone always fits. At 10:15
        // UTC (615), hour 3 gives 210 − 615 = −405, which becomes 1035, and GMT+17:15 then reads
        // 03:30.
        int offset = ((hour * 60 + 30 - minutes) % 1440 + 1440) % 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
        seconds(1);
    }

    private static int nameBackground(MainActivity a) {
        return ((ColorDrawable) view(a, R.id.tv_car_selector).getBackground()).getColor();
    }

    @Test
    public void automaticThemeFollowsTheHourWhileTheFixedOnesStay() {
        freshProcess();
        prefs().edit().putBoolean("power_saving", false).commit();
        at(12);
        ActivityController<MainActivity> c = start();
        assertEquals(Color.WHITE, background(c.get()));
        assertEquals(Color.BLACK, nameBackground(c.get()));
        at(3);
        assertEquals(Color.BLACK, background(c.get()));
        assertEquals(Color.WHITE, nameBackground(c.get()));
        at(17);
        assertEquals(Color.WHITE, background(c.get()));

        // Theme 2 must stay dark even at 17:30, and theme 1 light at 22:30, while pause and resume
        // make the activity pick up the new setting.
        prefs().edit().putString("theme", "2").commit();
        c.pause().resume();
        assertEquals(Color.BLACK, background(c.get()));
        assertEquals(Color.WHITE, nameBackground(c.get()));
        at(22);
        prefs().edit().putString("theme", "1").commit();
        c.pause().resume();
        seconds(1);
        assertEquals(Color.WHITE, background(c.get()));
    }
}
