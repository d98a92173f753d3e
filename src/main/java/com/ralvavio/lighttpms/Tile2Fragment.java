/*
 * Shows a four-slot car tile with its own popup menu. The constructor fixes carCount at 4.
 * onCreateView inflates fragment_t2 or fragment_t2_land by animationType, binds slots 0 to 3 of
 * the primary, secondary, id-text and sensor arrays plus the name and logo views, connects the
 * menu button to showCarMenu and each id text to the shared slot listeners, and finishes with
 * setupListeners. While the popup is open MainActivity.dialogShown stays true, and its dismiss
 * listener clears it.
 */
package com.ralvavio.lighttpms;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;

public class Tile2Fragment extends BaseCarFragment
{
    public Tile2Fragment() {
        this.carCount = 4;
    }

    /**
     * Anchors the popup at the tapped view. dialogShown is raised before show, so it is already
     * true when the menu appears.
     */
    private void showCarMenu(final View view) {
        MainActivity.dialogShown = true;
        final PopupMenu popupMenu = new PopupMenu(MainActivity.instance, view);
        final MenuInflater menuInflater = popupMenu.getMenuInflater();
        final Menu menu = popupMenu.getMenu();
        menuInflater.inflate(R.menu.popup_menu, menu);
        // When maxCars is 0 the delete item is disabled.
        if (this.maxCars == 0) {
            menu.findItem(R.id.del_car).setEnabled(false);
        }
        // The car_t2 item is ticked and disabled, so it cannot be picked again from this tile.
        menu.findItem(R.id.car_t2).setChecked(true).setEnabled(false);
        popupMenu.setOnDismissListener(dismissedMenu -> MainActivity.dialogShown = false);
        popupMenu.setOnMenuItemClickListener(menuItemClickListener);
        popupMenu.show();
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // The base call's view is dropped, because rootView is reassigned from this tile's layout.
        super.onCreateView(layoutInflater, viewGroup, bundle);
        // animationType 1 selects fragment_t2; every other value selects fragment_t2_land.
        if (BaseCarFragment.animationType == 1) {
            this.rootView = layoutInflater.inflate(R.layout.fragment_t2, viewGroup, false);
        }
        else {
            this.rootView = layoutInflater.inflate(R.layout.fragment_t2_land, viewGroup, false);
        }
        this.carNameView = this.rootView.findViewById(R.id.tv_car_selector);
        // Indexes 0 to 3 are filled in each array, one per slot of carCount 4. No higher index is
        // bound here.
        this.primaryIconViews[0] = this.rootView.findViewById(R.id.iv_mask_1a);
        this.primaryIconViews[1] = this.rootView.findViewById(R.id.iv_mask_2a);
        this.primaryIconViews[2] = this.rootView.findViewById(R.id.iv_mask_3a);
        this.primaryIconViews[3] = this.rootView.findViewById(R.id.iv_mask_4a);
        this.secondaryIconViews[0] = this.rootView.findViewById(R.id.iv_mask_1b);
        this.secondaryIconViews[1] = this.rootView.findViewById(R.id.iv_mask_2b);
        this.secondaryIconViews[2] = this.rootView.findViewById(R.id.iv_mask_3b);
        this.secondaryIconViews[3] = this.rootView.findViewById(R.id.iv_mask_4b);
        this.logoView = this.rootView.findViewById(R.id.iv_mask);
        this.carIdTexts[0] = this.rootView.findViewById(R.id.tv1);
        this.carIdTexts[1] = this.rootView.findViewById(R.id.tv2);
        this.carIdTexts[2] = this.rootView.findViewById(R.id.tv3);
        this.carIdTexts[3] = this.rootView.findViewById(R.id.tv4);
        this.sensorIconViews[0] = this.rootView.findViewById(R.id.rr1);
        this.sensorIconViews[1] = this.rootView.findViewById(R.id.rr2);
        this.sensorIconViews[2] = this.rootView.findViewById(R.id.rr3);
        this.sensorIconViews[3] = this.rootView.findViewById(R.id.rr4);
        this.rootView.findViewById(R.id.image_menu).setOnClickListener(menuView -> showCarMenu(menuView));
        // All four id texts share the same click and long-click listeners.
        this.carIdTexts[0].setOnClickListener(this.slotClickListener);
        this.carIdTexts[0].setOnLongClickListener(this.slotLongClickListener);
        this.carIdTexts[1].setOnClickListener(this.slotClickListener);
        this.carIdTexts[1].setOnLongClickListener(this.slotLongClickListener);
        this.carIdTexts[2].setOnClickListener(this.slotClickListener);
        this.carIdTexts[2].setOnLongClickListener(this.slotLongClickListener);
        this.carIdTexts[3].setOnClickListener(this.slotClickListener);
        this.carIdTexts[3].setOnLongClickListener(this.slotLongClickListener);
        // setupListeners runs only once all view fields are assigned.
        this.setupListeners();
        return this.rootView;
    }
}
