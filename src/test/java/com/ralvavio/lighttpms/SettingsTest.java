/*
 * Drives the settings screen the way the user reaches it: a tap or long-press on the main screen's
 * settings icon starts an intent, and that intent builds SettingsActivity and its preference
 * fragment. A limit is edited by typing into a dialog field, confirming with Done and then OK. The
 * tests then check the preference stored in base units and its effect on the main screen,
 * including a result handed back to the same MainActivity.
 */
package com.ralvavio.lighttpms;

import static com.ralvavio.lighttpms.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, the limit dialogs, the audio test and the scan period. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity main;
    private Intent request;
    private SettingsActivity settings;
    private SettingsActivity.PreferencesFragment screen;

    @Before
    public void setUp() {
        freshProcess();
    }

    private void open(MainActivity from, boolean longPress) {
        main = from;
        if (longPress) view(main, R.id.image_settings).performLongClick();
        else view(main, R.id.image_settings).performClick();
        // The intent is kept because receiveResult needs that same request to route the settings
        // result back to main.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        screen = (SettingsActivity.PreferencesFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private AlertDialog limits(String key) {
        screen.findPreference(key).performClick();
        // The dialog is taken as the latest one shown, so it must be read before any other dialog
        // opens.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText field(AlertDialog d, int id, String typed) {
        EditText e = d.findViewById(id);
        e.setText(typed);
        // Done makes the dialog reformat the typed value, and callers check the returned field
        // against that reformatted text.
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return e;
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void limitsAreSavedInBaseUnitsForAllTyresOrEachAndTheAudioTestAlerts() {
        prefs().edit().putString("C0_id0", "1A2B3C").commit();
        open(start().get(), false);
        ((ListPreference) screen.findPreference("unid_press")).setValue("2");

        AlertDialog d = limits("max_press");
        assertEquals("All tyres. Front left: 3.10 bar", ((EditText) d.findViewById(R.id.seekbar_text1)).getText().toString());
        assertEquals("All tyres. Front left: 3.50 bar", field(d, R.id.seekbar_text1, "3.5").getText().toString());
        ok(d);
        assertTrue(prefs().getBoolean("max_press_c0_t", false));
        // 3.5 bar × 14.5038 = 50.763 psi. With the all-tyres box ticked, the value goes under t0
        // and max_press_c0_t is true.
        assertEquals(50.763f, prefs().getFloat("max_press_c0_t0", 0), 0.001f);
        send("TPMS1_1A2B3C", 48f, 25f, 90, false);
        // 48 psi / 14.5038 = 3.31 bar, below the 3.50 bar maximum, so the background must not be
        // red.
        assertTrue(text(main, 0).startsWith("3.31bar"));
        assertNotEquals(Color.RED, background(main));

        d = limits("max_press");
        ((CheckBox) d.findViewById(R.id.dialog_checkBox)).performClick();
        // With the box unticked, each tyre has its own limit, so the front right field has no All
        // tyres prefix.
        assertEquals("Front right: 2.00 bar", field(d, R.id.seekbar_text2, "2").getText().toString());
        ok(d);
        assertFalse(prefs().getBoolean("max_press_c0_t", true));
        // 2 bar × 14.5038 = 29.008 psi, stored for the second tyre under t1.
        assertEquals(29.008f, prefs().getFloat("max_press_c0_t1", 0), 0.001f);

        screen.findPreference("audio_test").performClick();
        assertTrue(settings.isFinishing());
        assertEquals(3, shadowOf(settings).getResultIntent().getIntExtra("value", 0));
        // The audio test's result, with value 3, is delivered to main as if SettingsActivity had
        // returned it, and afterwards the background must be red.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        idle();
        assertEquals(Color.RED, background(main));
    }

    @Test
    public void temperatureAndBatteryLimitsConvertFromWhatIsShown() {
        // Temperatures show in °F and pressures in kPa. With C0_t at 1 the dialogs offer only
        // Front and Rear fields.
        prefs().edit().putString("unid_temp", "1").putString("unid_press", "1").putInt("C0_t", 1).commit();
        open(start().get(), false);

        AlertDialog d = limits("max_temp");
        assertEquals("All tyres. Front: 149 °F", ((EditText) d.findViewById(R.id.seekbar_text1)).getText().toString());
        assertEquals("Rear: 149 °F", ((EditText) d.findViewById(R.id.seekbar_text2)).getText().toString());
        assertNull(d.findViewById(R.id.seekbar_text3));
        field(d, R.id.seekbar_text1, "158");
        ok(d);
        // 158 °F is (158 − 32) × 5/9 = 70 °C, the stored unit. The 149 °F shown beforehand is 65
        // °C.
        assertEquals(70f, prefs().getFloat("max_temp_c0_t0", 0), 0.001f);

        d = limits("deltaP");
        assertEquals("All tyres. Front: 0 kPa", ((EditText) d.findViewById(R.id.seekbar_text1)).getText().toString());

        d = limits("min_volt");
        assertNull(d.findViewById(R.id.dialog_checkBox));
        // The battery dialog has no all-tyres box, and the 2.9 typed is stored as 66, not as the
        // number shown.
        field(d, R.id.seekbar_text1, "2.9");
        ok(d);
        assertEquals(66f, prefs().getFloat("min_volt_c0_t0", 0), 0.001f);
    }

    @Test
    public void longPressOpensTheScanPeriodForPremiumOnly() {
        open(start().get(), true);
        // A long-press without premium gives no SCAN_PERIOD, but premium_ok is offered.
        assertNull(screen.findPreference("SCAN_PERIOD"));
        assertNotNull(screen.findPreference("premium_ok"));

        open(startPremium().get(), false);
        assertNull(screen.findPreference("premium_ok"));
        assertNotNull(screen.findPreference("spare_tire"));
        assertNotNull(limits("min_press").findViewById(R.id.seekbar_text5));

        // main is now the premium activity from the previous open, so this long-press does show
        // SCAN_PERIOD.
        open(main, true);
        AlertDialog d = limits("SCAN_PERIOD");
        assertEquals("60 s", ((EditText) d.findViewById(R.id.seekbar_text1)).getText().toString());
        field(d, R.id.seekbar_text1, "30");
        ok(d);
        assertEquals(30, prefs().getInt("SCAN_PERIOD", 0));
        // The new period reaches both the preference and the running activity's scanPeriod field.
        assertEquals(30, main.scanPeriod);
    }
}
