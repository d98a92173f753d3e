/*
 * Checks how readings reach the tiles: units, age tint, the alternative packet form and
 * persistence across restarts. setUp registers sensor 1A2B3C in slot 0 of vehicle 0 with theme 2.
 * Tests change preferences before start so the activity reads them when it loads.
 */
package com.ralvavio.lighttpms;

import static com.ralvavio.lighttpms.App.*;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Live readings, the alternative format, readings across restarts, old limits. */
@RunWith(RobolectricTestRunner.class)
public class ReadingsTest {

    @Before
    public void setUp() {
        freshProcess();
        prefs().edit().putString("C0_id0", "1A2B3C").putString("theme", "2").commit();
    }

    @Test
    public void registeredSensorShowsItsReadingInTheChosenUnitsTintedByAgeAndLogsIt() {
        // Units "1" give kPa and °F. Example: 32 psi × 6.895 ≈ 220.6 kPa, and 25 °C × 9/5 + 32 =
        // 77 °F.
        prefs().edit().putString("unid_press", "1").putString("unid_temp", "1").commit();
        ActivityController<MainActivity> c = start();
        send("TPMS1_1A2B3C", 32f, 25f, 90, false);

        assertTrue(text(c.get(), 0), text(c.get(), 0).startsWith("220.6kPa\n77.0°F\n"));
        // A fresh reading tints the tyre icon pure green.
        assertEquals(0xFF00FF00, tint(c.get(), R.id.rr1));
        Bundle saved = new Bundle();
        c.saveInstanceState(saved);
        assertTrue(saved.getString("log"), saved.getString("log").contains("Sensor (1A2B3C) => P=220.6kPa T=77.0°F"));

        prefs().edit().putBoolean("power_saving", false).commit();
        c.pause().resume();
        // With power saving off, 25 minutes without a packet turn the tint to the old-reading
        // colour.
        seconds(25 * 60);
        assertEquals(c.get().getColor(R.color.color_tema_old1), tint(c.get(), R.id.rr1));
    }

    @Test
    public void alternativeFormatSensorIsConvertedAndShown() {
        prefs().edit().putString("C0_id1", "A1B2C3").commit();
        ActivityController<MainActivity> c = start();
        // The TPMS_ name form sends the alternative packet, and 30 psi comes out as 30.1 after
        // conversion.
        send("TPMS_A1B2C3", 30f, 25f, 60, false);

        assertTrue(text(c.get(), 1), text(c.get(), 1).startsWith("30.1psi\n25.0°C\n"));
    }

    @Test
    public void readingsPersistAcrossRestartsAndOldLimitsMoveToTheVehicle() {
        // At start, the old global string limit is moved into vehicle 0's float key. 32 psi is
        // then below 33, and the alert mask shows.
        prefs().edit().putString("min_press", "33").commit();
        ActivityController<MainActivity> c = start();
        assertEquals(33f, prefs().getFloat("min_press_c0_t0", 0), 0f);
        send("TPMS1_1A2B3C", 32f, 25f, 90, false);
        assertEquals(View.VISIBLE, view(c.get(), R.id.iv_mask_1b).getVisibility());
        seconds(2);
        c.pause().stop().destroy();

        // A new activity still shows the last reading from before the restart.
        assertTrue(text(start().get(), 0).startsWith("32.0psi\n25.0°C\n"));
    }
}
