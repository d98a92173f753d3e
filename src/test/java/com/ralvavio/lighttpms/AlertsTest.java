/*
 * Checks what a tyre alert does in MainActivity: a red window flash, a 300 ms vibration, speech,
 * the alert mask and a log entry. setUp registers sensor 1A2B3C for vehicle 0 with theme 2, whose
 * window background is black. It then starts the activity and reports text-to-speech init success
 * by hand so the activity's speech reaches the shadow. spokenAfter waits three seconds before each
 * packet so the gap between alerts has passed, and it returns null when nothing was said.
 */
package com.ralvavio.lighttpms;

import static com.ralvavio.lighttpms.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Locale;

/** Alerts flash, vibrate, speak and log. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    private ActivityController<MainActivity> c;
    private ShadowTextToSpeech tts;

    @Before
    public void setUp() {
        freshProcess();
        prefs().edit().putString("C0_id0", "1A2B3C").putString("theme", "2").commit();
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
        c = start();
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private String spokenAfter(float psi, float celsius, int battery, boolean losing) {
        tts.clearLastSpokenText();
        seconds(3);
        send("TPMS1_1A2B3C", psi, celsius, battery, losing);
        return tts.getLastSpokenText();
    }

    @Test
    public void lowPressureFlashesVibratesSpeaksAndLogs() {
        send("TPMS1_1A2B3C", 15f, 25f, 90, false);

        assertEquals(Color.RED, background(c.get()));
        assertEquals(300, shadowOf(c.get().getSystemService(Vibrator.class)).getMilliseconds());
        // The fixed "Alert!" is spoken first, then the message for the breached limit.
        assertEquals(Arrays.asList("Alert!", "Low tyre pressure"), tts.getSpokenTextList());
        assertEquals(View.VISIBLE, view(c.get(), R.id.iv_mask_1b).getVisibility());
        Bundle saved = new Bundle();
        // The log text is read from the saved instance state under the key "log".
        c.saveInstanceState(saved);
        assertTrue(saved.getString("log").contains("TTS: \"Low tyre pressure\""));

        // Two seconds later the flash is over and the theme's black is back.
        seconds(2);
        assertEquals(Color.BLACK, background(c.get()));
    }

    @Test
    public void onlyTheFirstBreachedLimitIsReportedAndLosingPressureOverridesIt() {
        // Only the first breached limit is spoken, in the order low pressure, high pressure, high
        // temperature, low battery. The losing flag wins even though 15 psi is also low.
        assertEquals("Low tyre pressure", spokenAfter(15f, 80f, 5, false));
        assertEquals("High tyre pressure", spokenAfter(50f, 80f, 5, false));
        assertEquals("High tyre temperature", spokenAfter(32f, 80f, 5, false));
        assertEquals("Low sensor battery", spokenAfter(32f, 25f, 5, false));
        assertEquals("Tyre losing pressure", spokenAfter(15f, 25f, 90, true));
        // Values inside every limit produce no speech, so the last spoken text stays null.
        assertNull(spokenAfter(32f, 25f, 90, false));
    }

    @Test
    public void alertsWithinTwoSecondsAndSilencedAlertsSayNothing() {
        send("TPMS1_1A2B3C", 15f, 25f, 90, false);
        tts.clearLastSpokenText();
        // This packet breaches the high-pressure limit but arrives within two seconds of the
        // previous alert, so it is not spoken.
        send("TPMS1_1A2B3C", 50f, 25f, 90, false);
        assertNull(tts.getLastSpokenText());

        prefs().edit().putBoolean("voice", false).commit();
        // Pausing and resuming makes the activity pick up the changed "voice" preference.
        c.pause().resume();
        assertNull(spokenAfter(15f, 25f, 90, false));
    }
}
