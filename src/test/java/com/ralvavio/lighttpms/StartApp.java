/*
 * Asserts nothing and fails only on an exception, such as a missing sensor list or a launcher
 * class that is not a MainActivity. Its results are the lines printed to standard output and the
 * PNG written under target.
 */
package com.ralvavio.lighttpms;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.ralvavio.sensors.TyreSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/**
 * The start: Robolectric hosts the app as Android would. Run with `mvn -q test -Dtest=StartApp`.
 * It grants location as the user does at the prompt, starts the launcher activity, lets the app's
 * one-second loop run while the sensor stand-in advertises the sensors of stubs/ble/sensors.txt,
 * then prints the screen's texts and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Native graphics lets draw() put real pixels into the bitmap. In Robolectric's legacy mode
     * the screenshot would not show the screen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws Exception {
        Application app = App.context();
        App.freshProcess();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException unless the manifest's launcher is a MainActivity,
        // which the later calls on main rely on.
        Class<? extends MainActivity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class);
        MainActivity main = Robolectric.buildActivity(launcher, launch).setup().get();

        List<TyreSensor> sensors = TyreSensor.load(Paths.get("stubs", "ble", "sensors.txt"));
        // Each round sends every sensor once and then advances the main looper by one second, so
        // the app sees five rounds spread over five seconds.
        for (int second = 0; second < 5; second++) {
            for (TyreSensor sensor : sensors) sensor.advertise(app);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        View root = main.getWindow().getDecorView();
        System.out.println("Vehicle: " + ((TextView) root.findViewById(R.id.tv_car_selector)).getText());
        // Slots missing from the layout or not visible are skipped, and the printout numbers tyres
        // from 1.
        for (int i = 0; i < App.SLOTS.length; i++) {
            TextView slot = root.findViewById(App.SLOTS[i]);
            if (slot != null && slot.getVisibility() == View.VISIBLE)
                System.out.println("Tyre " + (i + 1) + ": " + slot.getText().toString().replace('\n', ' '));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());

        // The root must already be laid out with a non-zero size, because createBitmap rejects a
        // zero width or height.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, so the target folder must exist, as it
        // does under Maven.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
