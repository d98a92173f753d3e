/*
 * Opens MainActivity once for each layout type 0 to 3, under the landscape qualifier and with
 * native graphics so text measuring gives real widths. Each type must show its own tile fragment,
 * with "No ID" in slot 1 where no sensor is registered. The vehicle name must be drawn narrower
 * than half its text width. Each type is then started in picture-in-picture mode and must pick its
 * compact fragment.
 */
package com.ralvavio.lighttpms;

import static com.ralvavio.lighttpms.App.*;
import static org.junit.Assert.*;

import android.app.PictureInPictureParams;

import com.ralvavio.AdvTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Every layout type opens, in landscape with the vertical name, and as picture-in-picture tiles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutsTest {
    /**
     * Indexed by layout type: TILES[t] and PIP[t] are the fragments expected for C0_t = t.
     */
    private static final Class<?>[] TILES = {Tile0Fragment.class, Tile1Fragment.class, Tile2Fragment.class, Tile3Fragment.class};
    private static final Class<?>[] PIP = {Tile0PipFragment.class, Tile1PipFragment.class, Tile2PipFragment.class, Tile3PipFragment.class};

    @Test
    public void everyLayoutTypeOpensInLandscapeAndPictureInPicture() {
        freshProcess();
        // Leaves the premium flag set for every start below.
        startPremium().pause().stop().destroy();
        for (int type = 0; type < 4; type++) {
            prefs().edit().putInt("C0_t", type).commit();
            ActivityController<MainActivity> c = start();
            assertEquals(TILES[type], tile(c.get()).getClass());
            AdvTextView name = (AdvTextView) view(c.get(), R.id.tv_car_selector);
            // A name narrower than half its horizontal text width shows that it is laid out
            // vertically.
            assertTrue(name.getWidth() < name.getPaint().measureText("New vehicle") / 2);
            assertEquals("No ID", text(c.get(), 1));
            c.pause().stop().destroy();

            ActivityController<MainActivity> pip = Robolectric.buildActivity(MainActivity.class);
            // Entering picture-in-picture before setup makes the activity be created already in
            // that mode.
            pip.get().enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
            pip.setup();
            assertEquals(PIP[type], tile(pip.get()).getClass());
            assertEquals("No ID", text(pip.get(), 1));
            pip.pause().stop().destroy();
        }

        // A direction outside 0 to 3 is measured as plain text rather than failing the layout.
        AdvTextView odd = new AdvTextView(context(), null);
        odd.setText("New vehicle");
        odd.setDirection(4);
        odd.measure(0, 0);
        assertTrue(odd.getMeasuredWidth() > 0);
    }
}
