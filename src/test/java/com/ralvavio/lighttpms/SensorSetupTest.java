/*
 * Checks how sensor IDs are tied to tyre slots, through both the stored preferences and the
 * screen. Each test starts from freshProcess() and writes any preferences before start(), so the
 * activity reads them when it is created. C0_id2 holds the ID for slot 2, the third tyre, of
 * vehicle 0, and C1_ keys serve vehicle 1.
 */
package com.ralvavio.lighttpms;

import static com.ralvavio.lighttpms.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Assigning, typing, inspecting and swapping sensors. */
@RunWith(RobolectricTestRunner.class)
public class SensorSetupTest {

    @Before
    public void setUp() {
        freshProcess();
    }

    @Test
    public void unregisteredSensorIsAssignedToTheTappedFreeSlot() {
        MainActivity a = start().get();
        send("TPMS1_1A2B3C", 32f, 25f, 90, false);
        seconds(1);
        AlertDialog d = alert();
        // The prompt gives the ID as the last six characters of the advertised name, then the full
        // name in parentheses.
        assertTrue(message(d), message(d).startsWith("1A2B3C (TPMS1_1A2B3C) : "));
        press(d, DialogInterface.BUTTON_POSITIVE);
        slot(a, 2).performClick();

        assertEquals("1A2B3C", prefs().getString("C0_id2", null));
        assertEquals("Sensor assigned: 1A2B3C", ShadowToast.getTextOfLatestToast());
        // With no pressure unit set, a 32 psi reading sent after the assignment shows on slot 2 as
        // 32.0psi.
        send("TPMS1_1A2B3C", 32f, 25f, 90, false);
        assertTrue(text(a, 2).startsWith("32.0psi"));
    }

    @Test
    public void sensorWithNoFreeSlotIsOnlyLogged() {
        // All four slots of vehicle 0 are taken, so no free tyre can be offered.
        prefs().edit().putString("C0_id0", "000001").putString("C0_id1", "000002")
                .putString("C0_id2", "000003").putString("C0_id3", "000004").commit();
        MainActivity a = start().get();
        send("TPMS1_1A2B3C", 32f, 25f, 90, false);
        seconds(1);

        assertNull(alert());
        android.os.Bundle saved = new android.os.Bundle();
        a.onSaveInstanceState(saved);
        assertTrue(saved.getString("log").contains("(1A2B3C) is not registered, and no tyre is free"));
    }

    @Test
    public void longPressTypesAnIdKeepingHexAndSeparatorsOnlyOrDeletesIt() {
        MainActivity a = start().get();
        slot(a, 0).performLongClick();
        EditText input = (EditText) shadowOf(alert()).getView();
        // Lower case is raised, hex digits and semicolons are kept, and -, : and Z are dropped
        // while typing, so the field already reads 1A2B3C;4D5E6F before OK.
        input.setText("1a-2b:3c;ZZ4d5e6f");
        assertEquals("1A2B3C;4D5E6F", input.getText().toString());
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1A2B3C;4D5E6F", prefs().getString("C0_id0", null));
        // The slot holds two IDs split by the semicolon, and a reading from the second one,
        // 4D5E6F, still fills slot 0.
        send("TPMS1_4D5E6F", 30f, 20f, 90, false);
        assertTrue(text(a, 0).startsWith("30.0psi"));

        slot(a, 0).performLongClick();
        press(alert(), DialogInterface.BUTTON_NEUTRAL);
        // Deleting keeps the key but stores an empty string, and the slot then shows No ID.
        assertEquals("", prefs().getString("C0_id0", null));
        assertEquals("No ID", text(a, 0));
    }

    @Test
    public void tapShowsIdPacketCountAndTimeSinceLastData() {
        prefs().edit().putString("C0_id0", "1A2B3C").commit();
        MainActivity a = start().get();
        send("TPMS1_1A2B3C", 32f, 25f, 90, false);
        send("TPMS1_1A2B3C", 32f, 25f, 90, false);
        // 125 seconds is 2 minutes 5 seconds, and the expected 00:02 keeps the whole minutes and
        // drops the seconds.
        seconds(125);
        slot(a, 0).performClick();

        assertEquals("[ 1A2B3C ] => Packets: 2\nLast data: 00:02\nLong-press to set the sensor ID",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeModeSwapsTwoSensorsOfTheVehicleOnScreen() {
        prefs().edit().putInt("mcar", 1).putInt("ncar", 1).putString("theme", "2")
                .putString("C1_id0", "1A2B3C").putString("C1_id1", "4D5E6F").commit();
        MainActivity a = start().get();
        send("TPMS1_1A2B3C", 32f, 25f, 90, false);
        view(a, R.id.image_change).performClick();
        // In change mode a tap selects a slot and tints rr1 with color_change. Tapping the same
        // slot again deselects it, and the tint returns to opaque green.
        slot(a, 0).performClick();
        assertEquals(a.getColor(R.color.color_change), tint(a, R.id.rr1));
        slot(a, 0).performClick();
        assertEquals(0xFF00FF00, tint(a, R.id.rr1));
        // Tapping slot 0 and then slot 1 swaps their IDs, and the reading already received for
        // 1A2B3C moves to slot 1 without a new send.
        slot(a, 0).performClick();
        slot(a, 1).performClick();

        assertEquals("4D5E6F", prefs().getString("C1_id0", null));
        assertEquals("1A2B3C", prefs().getString("C1_id1", null));
        assertTrue(text(a, 1).startsWith("32.0psi"));
        assertEquals("Sensors swapped", ShadowToast.getTextOfLatestToast());
    }
}
