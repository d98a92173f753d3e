/*
 * Exercises vehicle handling through MainActivity's controls. The popup menu adds, lays out and
 * deletes vehicles, and the arrow buttons move between them. A long press on the name renames the
 * vehicle, and a tap restarts scanning. menu() opens the popup with the menu button and clicks the
 * entry by its English title.
 */
package com.ralvavio.lighttpms;

import static com.ralvavio.lighttpms.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Vehicles from the popup menu, moving between them, renaming, rescanning. */
@RunWith(RobolectricTestRunner.class)
public class CarsTest {

    private MainActivity a;

    @Before
    public void setUp() {
        freshProcess();
        a = start().get();
    }

    private String carName() {
        return ((TextView) view(a, R.id.tv_car_selector)).getText().toString();
    }

    private void menu(String entry) {
        view(a, R.id.image_menu).performClick();
        idle();
        popup(entry);
    }

    @Test
    public void addSetLayoutMoveBetweenAndDeleteVehicles() {
        menu("Add vehicle");
        // mcar holds the highest vehicle index, so adding a second vehicle stores 1. The new
        // vehicle becomes the one shown.
        assertEquals(1, prefs().getInt("mcar", 0));
        assertEquals(1, tile(a).getCarIndex());
        menu("Layout 1: 2 tyres");
        assertEquals(1, prefs().getInt("C1_t", 0));
        assertTrue(tile(a) instanceof Tile1Fragment);
        assertEquals(1, a.currCar);

        // r2 moves to the next vehicle, and on the last one it only shows a toast. r1 moves back
        // the same way.
        view(a, R.id.car_selector_r2).performClick();
        assertEquals("This is the last vehicle", ShadowToast.getTextOfLatestToast());
        view(a, R.id.car_selector_r1).performClick();
        idle();
        assertTrue(tile(a) instanceof Tile0Fragment);
        assertEquals(0, tile(a).getCarIndex());
        view(a, R.id.car_selector_r1).performClick();
        assertEquals("This is the first vehicle", ShadowToast.getTextOfLatestToast());

        // Deleting vehicle 0 shifts vehicle 1 down. mcar drops to 0 and its layout 1 is now stored
        // as C0_t, so Tile1Fragment is shown.
        menu("Delete vehicle");
        assertEquals(0, prefs().getInt("mcar", -1));
        assertEquals(1, prefs().getInt("C0_t", 0));
        assertTrue(tile(a) instanceof Tile1Fragment);
    }

    @Test
    public void longPressRenamesAndTapRestartsScanning() {
        view(a, R.id.tv_car_selector).performLongClick();
        // The rename dialog's view is the EditText itself, prefilled with the current name.
        EditText input = (EditText) shadowOf(alert()).getView();
        assertEquals("New vehicle", input.getText().toString());
        input.setText("Van");
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Van", prefs().getString("car_name0", null));
        assertEquals("Van", carName());

        view(a, R.id.tv_car_selector).performClick();
        assertEquals("Scanning restarted", ShadowToast.getTextOfLatestToast());
        idle();
        // After the scan restarts, a packet from an unregistered id leads to a dialog whose
        // message starts with that id.
        send("TPMS1_1A2B3C", 32f, 25f, 90, false);
        seconds(1);
        assertTrue(message(alert()).startsWith("1A2B3C"));

        TextView name = (TextView) view(a, R.id.tv_car_selector);
        // While scanning, the name blinks: two readings one second apart differ, and one of them
        // is the blink colour.
        int blink = a.getColor(R.color.color_parpadeo_tv);
        int first = name.getCurrentTextColor();
        seconds(1);
        assertNotEquals(first, name.getCurrentTextColor());
        assertTrue(first == blink || name.getCurrentTextColor() == blink);
    }
}
