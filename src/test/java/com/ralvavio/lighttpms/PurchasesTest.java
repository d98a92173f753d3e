/*
 * Covers premium state and the rating prompt. Ownership is set with c_2.ownForTest and cleared by
 * freshProcess, and the app's "premium" preference must follow it. When the two disagree at start,
 * MainActivity changes the flag, finishes and starts itself again. buyRemoveAds walks the user's
 * path: settings button, then SettingsActivity, then the "premium_ok" preference, with the result
 * handed back to MainActivity before one second of looper time runs.
 */
package com.ralvavio.lighttpms;

import static com.ralvavio.lighttpms.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.android.billingclient.api.c_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Purchases through the billing stand-in, the banner and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    @Before
    public void setUp() {
        freshProcess();
    }

    /** Buys remove-ads from the settings screen, as the user does. */
    private static void buyRemoveAds(MainActivity a) {
        view(a, R.id.image_settings).performClick();
        // The settings button starts its activity for a result, and that request intent is reused
        // to build SettingsActivity.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        ((SettingsActivity.PreferencesFragment) s.getSupportFragmentManager().findFragmentById(R.id.settings))
                .findPreference("premium_ok").performClick();
        // SettingsActivity's result intent is passed back by hand to MainActivity's pending
        // request.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        seconds(1);
    }

    @Test
    public void checkAtStartRevokesAPremiumFlagWithoutPurchase() {
        prefs().edit().putBoolean("premium", true).commit();
        MainActivity a = start().get();

        // A stored premium flag without a purchase is cleared. The activity then finishes and
        // restarts as free, showing the banner.
        assertFalse(prefs().getBoolean("premium", true));
        assertTrue(a.isFinishing());
        MainActivity restarted = start(shadowOf(a).getNextStartedActivity()).get();
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void freeUserSeesTheBannerAndNoSpareSlotWhileRemoveAdsGrantsPremium() {
        MainActivity free = start().get();
        assertEquals(View.VISIBLE, free.findViewById(R.id.adView).getVisibility());
        // Free users get the ad banner, and slot 4 stays invisible. Premium swaps both.
        assertEquals(View.INVISIBLE, slot(free, 4).getVisibility());

        MainActivity premium = startPremium().get();
        assertTrue(prefs().getBoolean("premium", false));
        assertEquals(View.INVISIBLE, premium.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, slot(premium, 4).getVisibility());
    }

    @Test
    public void purchaseFlowBuysNothingUntilTheStoreHasItThenThanksAndRestarts() {
        MainActivity a = start().get();
        buyRemoveAds(a);
        // Nothing is owned yet, so the flow ends without a thank-you dialog.
        assertNull(alert());

        c_2.ownForTest("noads");
        buyRemoveAds(a);
        assertEquals("Thank you for your purchase!", message(alert()));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the thank-you dialog finishes the activity. The restart then stores premium.
        assertTrue(a.isFinishing());
        start(shadowOf(a).getNextStartedActivity());
        assertTrue(prefs().getBoolean("premium", false));
    }

    @Test
    public void donationIsConsumedAtStartAndNeverGrantsPremium() {
        c_2.ownForTest("donation");
        MainActivity a = start().get();
        // A donation alone does not trigger the premium restart.
        assertFalse(a.isFinishing());

        c_2 store = c_2.f(a).a();
        List<Object> left = new ArrayList<>();
        // The listener collects whatever purchases this call reports for "inapp". An empty list
        // shows that nothing is left owned after the start.
        store.g("inapp", (result, purchases) -> left.addAll(purchases));
        idle();
        assertTrue(left.isEmpty());
    }

    @Test
    public void freeUserIsAskedToRateFifteenDaysAfterTheFirstStartUntilAnswered() {
        ActivityController<MainActivity> first = start();
        assertNull(alert());
        first.pause().stop().destroy();
        // Moves the clock forward 15 days, exactly the default day limit.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 15 * 86400000L);

        start();
        assertEquals("Do you like the app? Please rate it.", message(alert()));
        // "Later" resets the first-start time and sets the count to 0. The next start counts 1 and
        // is not due, so the latest dialog is still the dismissed one.
        press(alert(), DialogInterface.BUTTON_NEUTRAL);
        ActivityController<MainActivity> later = start();
        assertFalse(alert().isShowing());
        // These 43 starts raise the count to 44. The start after them reaches 45, the launch
        // limit, and the app asks again.
        for (int i = 2; i < 45; i++) start().pause().stop().destroy();
        MainActivity a = start().get();
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ralvavio.lighttpms", store.getDataString());
        // Once the user has rated, the stored answer stops any new dialog.
        start();
        assertFalse(alert().isShowing());
    }
}
