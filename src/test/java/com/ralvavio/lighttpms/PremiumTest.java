/*
 * Checks premium-only display: the visible log, slot 4 (the fifth tile view) and the
 * picture-in-picture flow. setUp registers 1A2B3C in slot 0 and 4D5E6F in slot 4, selects theme 1,
 * whose window is white, sets lastdata and turns power saving off. Each test starts as premium,
 * and the screen qualifier fixes the window size.
 */
package com.ralvavio.lighttpms;

import static com.ralvavio.lighttpms.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The premium extras. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class PremiumTest {

    @Before
    public void setUp() {
        freshProcess();
        prefs().edit().putString("C0_id0", "1A2B3C").putString("C0_id4", "4D5E6F")
                .putString("theme", "1").putBoolean("lastdata", true).putBoolean("power_saving", false).commit();
    }

    @Test
    public void logElapsedTimeAndSpareSlotShow() {
        MainActivity a = startPremium().get();
        send("TPMS1_1A2B3C", 32f, 25f, 90, false);
        send("TPMS1_4D5E6F", 40f, 20f, 90, false);
        // After 65 s the tiles show an elapsed time just over one minute.
        seconds(65);

        TextView log = a.findViewById(R.id.log);
        assertEquals(View.VISIBLE, log.getVisibility());
        assertTrue(log.getText().toString().contains("Sensor (4D5E6F) => P=40.0psi T=20.0°C"));
        // Light theme: black text on the white window.
        assertEquals(Color.WHITE, background(a));
        assertEquals(Color.BLACK, log.getCurrentTextColor());
        assertTrue(text(a, 0), text(a, 0).startsWith("32.0psi\n25.0°C\n"));
        // The tile ends with the voltage line and then minutes:seconds. The regex accepts 01:00 to
        // 01:09 to allow for the looper's own delays.
        assertTrue(text(a, 0), text(a, 0).matches("(?s).*V\n01:0\\d"));
        assertTrue(text(a, 4).startsWith("40.0psi"));
        seconds(3600);
        // Past one hour, the minutes:seconds form gives way to the fixed text "over 1 h".
        assertTrue(text(a, 0).endsWith("\nover 1 h"));
    }

    @Test
    public void pictureInPictureShowsCompactTilesRestoresOnAlertAndClosesWhenDismissed() {
        ActivityController<MainActivity> c = startPremium();
        send("TPMS1_1A2B3C", 32f, 25f, 90, false);
        seconds(2);
        // Losing window focus once data has arrived switches the activity to picture-in-picture.
        c.get().onWindowFocusChanged(false);
        assertTrue(c.get().isInPictureInPictureMode());

        // The system recreates the activity in its picture-in-picture window.
        Intent intent = c.get().getIntent();
        c.pause().stop().destroy();
        ActivityController<MainActivity> pip = Robolectric.buildActivity(MainActivity.class, intent);
        pip.get().enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        pip.setup();
        MainActivity a = pip.get();
        assertTrue(tile(a) instanceof Tile0PipFragment);
        assertTrue(text(a, 0).startsWith("32.0psi"));

        pip.pause();
        // While paused in picture-in-picture, a low-pressure packet still updates the tile. It
        // also starts the full activity again with exactly FLAG_ACTIVITY_REORDER_TO_FRONT.
        send("TPMS1_1A2B3C", 15f, 25f, 90, false);
        assertTrue(text(a, 0).startsWith("15.0psi"));
        Intent restore = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, restore.getFlags());

        // After stop, the activity finishes between 2 and 3 seconds later.
        pip.stop();
        seconds(2);
        assertFalse(a.isFinishing());
        seconds(1);
        assertTrue(a.isFinishing());
    }
}
