/*
 * Shared Robolectric helpers that drive MainActivity the way the device and the user would.
 * freshProcess must run first in each test: it syncs the clock, resets purchase ownership and
 * MainActivity's static flags, grants location and turns Bluetooth on. The start helpers take the
 * activity to resumed and then drain the main looper. send advertises a TyreSensor packet and
 * drains the looper again, and seconds advances the looper clock so delayed work runs. The readers
 * cast views and drawables to concrete types, so any other type fails the test with a
 * ClassCastException.
 */
package com.ralvavio.lighttpms;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.c_2;
import com.ralvavio.sensors.TyreSensor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Date;

/** Drives the app as the user and the device do. */
final class App {
    /**
     * Index n of slot() and text() picks the nth of these views in the current tile.
     */
    static final int[] SLOTS = {R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5};

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences("default", Context.MODE_PRIVATE);
    }

    /** A new process on a device with Bluetooth on, where the user granted location. */
    static void freshProcess() {
        SystemClock.setCurrentTimeMillis(new Date().getTime()); // the device's wall clock
        c_2.resetForTest();
        // These fields are static, so a new activity does not reset them. Values left by one test
        // would otherwise reach the next.
        MainActivity.dialogShown = false;
        MainActivity.purchaseCompleted = false;
        MainActivity.pendingSensorName = null;
        shadowOf(context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(context().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    static ActivityController<MainActivity> start() {
        return start(new Intent(context(), MainActivity.class));
    }

    static ActivityController<MainActivity> start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible. idle then runs
        // what it posted to the main looper.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return c;
    }

    /** Starts as a premium user: the billing stand-in owns "noads", and the app restarts itself. */
    static ActivityController<MainActivity> startPremium() {
        c_2.ownForTest("noads");
        ActivityController<MainActivity> first = start();
        // With "noads" owned, the first start launches a new MainActivity. Its intent is taken
        // here, and the second start uses it once the first activity is closed.
        Intent restart = shadowOf(first.get()).getNextStartedActivity();
        first.pause().stop().destroy();
        return start(restart);
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static void seconds(int n) {
        // Moves the looper clock forward and runs every task due within n seconds, delayed ones
        // included.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    static void send(String name, float psi, float celsius, int battery, boolean losing) {
        new TyreSensor(name, psi, celsius, battery, losing).advertise(context());
        // Draining the looper lets the app finish handling the advertisement before the caller
        // asserts.
        idle();
    }

    /** The window's background colour: the theme's, or the alert flash. */
    static int background(MainActivity a) {
        // Fails with ClassCastException when the decor view background is not a plain colour
        // drawable.
        return ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor();
    }

    static BaseCarFragment tile(MainActivity a) {
        // The tile is whatever fragment MainActivity reports as current. Any fragment that is not
        // a BaseCarFragment fails here.
        return (BaseCarFragment) a.getCurrentFragment();
    }

    static TextView slot(MainActivity a, int n) {
        return tile(a).requireView().findViewById(SLOTS[n]);
    }

    static String text(MainActivity a, int n) {
        return slot(a, n).getText().toString();
    }

    static View view(MainActivity a, int id) {
        return tile(a).requireView().findViewById(id);
    }

    static int tint(MainActivity a, int id) {
        return ((PorterDuffColorFilter) ((ImageView) view(a, id)).getColorFilter()).getColor();
    }

    static AlertDialog alert() {
        // Returns the most recent dialog, which may already be dismissed or may have been shown
        // earlier in the test.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling afterwards lets the work the click posted, such as a restart or a preference
        // write, happen before the next assertion.
        idle();
    }

    /** Clicks the entry with this title in the popup menu on screen. */
    static void popup(String title) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Window roots are searched one by one. In each, only the first shown ListView found
        // depth-first is checked.
        for (String name : windows.getViewRootNames()) {
            ListView list = find(windows.getRootView(name));
            if (list == null) continue;
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Adapter items are cast to MenuItem, and titles must match exactly.
                if (((MenuItem) adapter.getItem(i)).getTitle().toString().equals(title)) {
                    list.performItemClick(null, i, adapter.getItemId(i));
                    idle();
                    return;
                }
            }
        }
        // Reached only when no visible list in any window has an entry with this title.
        throw new AssertionError("no popup entry " + title);
    }

    private static ListView find(View v) {
        // Hidden lists are skipped, so a popup that is no longer shown cannot match.
        if (v instanceof ListView && v.isShown()) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = find(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
