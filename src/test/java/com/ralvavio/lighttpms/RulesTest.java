/*
 * Calls MainActivity's packet and vehicle methods directly. packet() turns a TyreSensor
 * advertisement into lowercase hex, the string form that parseSensorData and buildSensorPacket
 * take, so character offsets are twice byte offsets. parseSensorData returns an array whose
 * element 0 is 0 for an accepted packet and -1 for a rejected one. As asserted, elements 2 to 5
 * hold battery, pressure, temperature and a byte that follows the losing flag. The other tests pin
 * slot numbering per layout type, when new sensors are offered, and how keys are renumbered when a
 * vehicle is removed.
 */
package com.ralvavio.lighttpms;

import static com.ralvavio.lighttpms.App.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ralvavio.sensors.TyreSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The packet, slot and vehicle rules that the app rests on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() {
        freshProcess();
    }

    private static String packet(String name, float psi, float celsius, int battery, boolean losing) {
        StringBuilder hex = new StringBuilder();
        for (byte b : new TyreSensor(name, psi, celsius, battery, losing).advertisement())
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void parseSensorDataReadsValuesAddsTheDeltaAndRejectsBadPackets() {
        prefs().edit().putString("C0_id0", "1A2B3C").putFloat("deltaP_c0_t0", 1.5f).commit();
        MainActivity a = start().get();
        Object[] v = a.parseSensorData(0, packet("TPMS1_1A2B3C", 32f, -5.25f, 90, false));
        assertEquals(0L, v[0]);
        assertEquals((byte) 90, v[2]);
        // The stored delta 1.5 is added to the 32 psi read, giving 33.5.
        assertEquals(33.5f, (float) v[3], 0.001f);
        assertEquals(-5.25f, (float) v[4], 0.001f);
        assertEquals((byte) 0, v[5]);

        String good = packet("TPMS1_1A2B3C", 32f, 25f, 90, false);
        // The packet is rejected when the eight characters at 34 become ffffffff, or when the
        // eight at 42 become non-hex text. A 51-character string, which ends halfway through a
        // byte, and null are rejected as well.
        assertEquals(-1L, a.parseSensorData(0, good.substring(0, 34) + "ffffffff" + good.substring(42))[0]);
        assertEquals(-1L, a.parseSensorData(0, good.substring(0, 42) + "zzzzzzzz" + good.substring(50))[0]);
        assertEquals(-1L, a.parseSensorData(0, good.substring(0, 51))[0]);
        assertEquals(-1L, a.parseSensorData(0, null)[0]);
    }

    @Test
    public void alternativePacketIsRebuiltInTheStandardLayout() {
        MainActivity a = start().get();
        // The alternative packet is rebuilt as 56 characters (28 bytes) with fixed values at
        // characters 14 and 52.
        String standard = a.buildSensorPacket(packet("TPMS_A1B2C3", 30f, -10f, 60, true));
        assertEquals(56, standard.length());
        assertEquals("13", standard.substring(14, 16));
        assertEquals("01", standard.substring(52, 54));
        prefs().edit().putString("C0_id0", "A1B2C3").commit();
        // Reloading the config makes the newly stored id A1B2C3 known to parseSensorData.
        a.loadConfig(true);
        Object[] v = a.parseSensorData(0, standard);
        // 30 psi comes back as 30.1, within 0.01. With losing set, element 5 is 5, not the 0 seen
        // above.
        assertEquals(30.1f, (float) v[3], 0.01f);
        assertEquals(-10f, (float) v[4], 0.001f);
        assertTrue((byte) v[2] >= 60);
        assertEquals((byte) 5, v[5]);
    }

    @Test
    public void eachLayoutTypeGetsItsSlotsCarByCar() {
        // mcar 5 means six vehicles, with layout types 1, 0, 2, 3, 4 and 5 in that order.
        prefs().edit().putInt("mcar", 5).putInt("C0_t", 1).putInt("C1_t", 0).putInt("C2_t", 2)
                .putInt("C3_t", 3).putInt("C4_t", 4).putInt("C5_t", 5).commit();
        MainActivity a = start().get();
        // Slots are numbered across vehicles, each vehicle's first slot following every slot of
        // the vehicles before it. Type 1 has 2 slots, so vehicle 1 starts at 2, and its tyre 4 is
        // 6. Type 2 then takes 7 to 10, type 3 takes 11 and 12, and type 4 takes 13 to 18. Type 5
        // starts at 19, where tyre 9 is 28. A tyre beyond a layout's count gives -1.
        assertEquals(1, a.findSensorSlot(0, 1));
        assertEquals(-1, a.findSensorSlot(0, 2));
        assertEquals(2, a.findSensorSlot(1, 0));
        assertEquals(6, a.findSensorSlot(1, 4));
        assertEquals(10, a.findSensorSlot(2, 3));
        assertEquals(12, a.findSensorSlot(3, 1));
        assertEquals(18, a.findSensorSlot(4, 5));
        assertEquals(28, a.findSensorSlot(5, 9));
        assertEquals(-1, a.findSensorSlot(5, 10));
    }

    @Test
    public void aNewSensorIsOfferedOnlyWhileTheLayoutHasAFreeTyre() {
        // Layout type 2 with three ids registered still has a free tyre, so a new id is offered.
        prefs().edit().putInt("C0_t", 2).putString("C0_id0", "111AAA").putString("C0_id1", "222BBB")
                .putString("C0_id2", "333CCC").commit();
        MainActivity a = start().get();
        send("TPMS1_444DDD", 32f, 25f, 90, false);
        seconds(1);
        AlertDialog offered = alert();
        assertNotNull(offered);
        assertTrue(message(offered).startsWith("444DDD"));
        // Declining leaves this dialog as the latest one.
        press(offered, DialogInterface.BUTTON_NEGATIVE);

        view(a, R.id.image_menu).performClick();
        idle();
        // Layout 3 has two tyres, and both ids are already taken. The next new id therefore gets
        // only a log line and no dialog, so the latest dialog is still the declined one.
        popup("Layout 3: 2 tyres");
        send("TPMS1_555EEE", 32f, 25f, 90, false);
        seconds(1);
        assertSame(offered, alert());
        Bundle saved = new Bundle();
        a.onSaveInstanceState(saved);
        assertTrue(saved.getString("log").contains("(555EEE) is not registered, and no tyre is free"));
    }

    @Test
    public void removingAVehicleShiftsTheLaterOnesDown() {
        // Vehicle 1 of three is removed. Vehicle 2's name, layout, id, limit flag, limit value and
        // sensor time must all move to index 1.
        prefs().edit().putInt("mcar", 2).putInt("ncar", 2).putString("car_name1", "Van")
                .putString("C1_id0", "111111").putInt("C2_t", 1).putString("car_name2", "Bike")
                .putString("C2_id1", "222222").putBoolean("max_press_c2_t", false)
                .putFloat("max_press_c2_t1", 40f).putLong("sensor2_time1", 5L).commit();
        MainActivity a = start().get();

        assertEquals(1, a.removeCar(1));
        assertEquals(1, prefs().getInt("mcar", -1));
        assertEquals(1, prefs().getInt("ncar", -1));
        assertEquals("Bike", prefs().getString("car_name1", null));
        assertEquals(1, prefs().getInt("C1_t", -1));
        // C1_id0 belonged to the removed vehicle and vehicle 2 has no id0, so the key is deleted,
        // not kept.
        assertNull(prefs().getString("C1_id0", null));
        assertEquals("222222", prefs().getString("C1_id1", null));
        assertFalse(prefs().getBoolean("max_press_c1_t", true));
        assertEquals(40f, prefs().getFloat("max_press_c1_t1", 0), 0f);
        assertEquals(5L, prefs().getLong("sensor1_time1", 0));
        // Keys under the old last index are deleted.
        assertFalse(prefs().contains("car_name2"));
        assertFalse(prefs().contains("C2_id1"));
        // Removing vehicle 0 of two shifts Bike to 0. Removing vehicle 0 again, with one vehicle
        // left, keeps Bike in place.
        assertEquals(0, a.removeCar(0));
        assertEquals(0, a.removeCar(0));
        assertEquals("Bike", prefs().getString("car_name0", null));
    }
}
