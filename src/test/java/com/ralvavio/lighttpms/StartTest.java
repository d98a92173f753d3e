/*
 * Covers how the app starts and leaves: the location permission prompt with its rationale and
 * denial, the restart after a grant, a double back press and the power-saving close. Where the
 * permission flow itself is under test, activities are built directly with Robolectric rather than
 * through start().
 */
package com.ralvavio.lighttpms;

import static com.ralvavio.lighttpms.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The location permission flow, leaving with back, and power saving. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The same array is checked against the request and passed as the permissions of the simulated
     * result.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    @Test
    public void rationaleThenRequestAndDenialShowsTheErrorAndCloses() {
        // With a rationale due, the activity must explain itself in a dialog before it requests
        // anything.
        shadowOf(context().getPackageManager())
                .setShouldShowRequestPermissionRationale(LOCATION[0], true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("The location permission is needed to scan for the Bluetooth tyre sensors.", message(alert()));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);

        // The denial is fed straight in, using the code of the request Robolectric recorded.
        a.onRequestPermissionsResult(request.requestCode, LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(message(alert()).startsWith("Without the location permission"));
        // The error dialog keeps the activity open until the user confirms it.
        assertFalse(a.isFinishing());
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void grantRestartsIntoTheMainScreen() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        freshProcess();
        a.onRequestPermissionsResult(request.requestCode, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(a.isFinishing());
        // A grant finishes this activity and starts another, and that new activity, built from the
        // started intent, must show an empty slot 0.
        MainActivity restarted = start(shadowOf(a).getNextStartedActivity()).get();
        assertEquals("No ID", text(restarted, 0));
    }

    @Test
    public void backTwiceExits() {
        freshProcess();
        MainActivity a = start().get();
        a.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void powerSavingClosesAfterTenMinutesWithoutData() {
        freshProcess();
        MainActivity a = start().get();
        // 590 s is inside ten minutes and 605 s is past them, so the close must come in between.
        seconds(590);
        assertFalse(a.isFinishing());
        seconds(15);
        assertTrue(a.isFinishing());

        // With power_saving off, a new activity must stay open well past ten minutes.
        prefs().edit().putBoolean("power_saving", false).commit();
        MainActivity b = start().get();
        seconds(700);
        assertFalse(b.isFinishing());
    }
}
