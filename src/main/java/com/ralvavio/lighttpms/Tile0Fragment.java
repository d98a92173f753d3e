/*
 * Shows a five-slot car tile whose fifth slot is shown only when both the premium and spareTire
 * flags are set. The constructor fixes carCount at 5. onCreateView inflates one of two layouts by
 * animationType, binds the id texts, sensor icons and primary/secondary icons into the inherited
 * arrays, connects the menu button to showCarMenu and the id texts to the shared slot listeners,
 * then calls setupListeners. updateMaskVisibility and updateSensorColor both check premium and
 * spareTire, so the fifth slot is hidden and gets no sensor colour updates when either flag is
 * off.
 */
package com.ralvavio.lighttpms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;

public class Tile0Fragment extends BaseCarFragment
{
    /**
     * carCount sets this tile at five slots, and updateSensorColor uses it to find the last index,
     * 4.
     */
    public Tile0Fragment() {
        this.carCount = 5;
    }

    /**
     * Builds the car popup anchored at the tapped view. dialogShown is set before the menu is
     * shown and is cleared only by the dismiss listener, so it stays true while the menu is open.
     * Item clicks go to the inherited menuItemClickListener.
     */
    private void showCarMenu(final View view) {
        MainActivity.dialogShown = true;
        final PopupMenu popupMenu = new PopupMenu(MainActivity.instance, view);
        final MenuInflater menuInflater = popupMenu.getMenuInflater();
        final Menu menu = popupMenu.getMenu();
        menuInflater.inflate(R.menu.popup_menu, menu);
        // When maxCars is 0 the delete item is greyed out.
        if (this.maxCars == 0) {
            menu.findItem(R.id.del_car).setEnabled(false);
        }
        // The car_t0 entry is both ticked and disabled, so it cannot be picked again from this
        // tile.
        menu.findItem(R.id.car_t0).setChecked(true).setEnabled(false);
        popupMenu.setOnDismissListener(dismissedMenu -> MainActivity.dialogShown = false);
        popupMenu.setOnMenuItemClickListener(menuItemClickListener);
        popupMenu.show();
    }

    // The last (spare) sensor is only updated when both premium and spare tire are enabled.
    @Override
    void updateSensorColor(final int idx, final long t, final byte e) {
        // Example with carCount 5: premium true and spareTire false passes idx 0 to 3 to super but
        // drops idx 4. With both flags true, every idx is passed.
        if (Tile0Fragment.premium && Tile0Fragment.spareTire) {
            super.updateSensorColor(idx, t, e);
        }
        else if (idx != this.carCount - 1) {
            super.updateSensorColor(idx, t, e);
        }
    }

    @Override
    public void updateMaskVisibility() {
        // The base visibility runs first, so the slot-4 settings below are applied last and take
        // effect.
        super.updateMaskVisibility();
        // A hidden slot keeps its layout space. The
        // non-premium and no-spare branches hide the same four views.
        if (!Tile0Fragment.premium) {
            this.carIdTexts[4].setVisibility(View.INVISIBLE);
            this.sensorIconViews[4].setVisibility(View.INVISIBLE);
            this.primaryIconViews[4].setVisibility(View.INVISIBLE);
            this.secondaryIconViews[4].setVisibility(View.INVISIBLE);
        }
        else if (!Tile0Fragment.spareTire) {
            this.carIdTexts[4].setVisibility(View.INVISIBLE);
            this.sensorIconViews[4].setVisibility(View.INVISIBLE);
            this.primaryIconViews[4].setVisibility(View.INVISIBLE);
            this.secondaryIconViews[4].setVisibility(View.INVISIBLE);
        }
        else {
            this.carIdTexts[4].setVisibility(View.VISIBLE);
            this.sensorIconViews[4].setVisibility(View.VISIBLE);
            this.primaryIconViews[4].setVisibility(View.VISIBLE);
            // Even with the spare shown, slot 4's secondary icon stays hidden.
            this.secondaryIconViews[4].setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // The view returned by the base call is not kept, because rootView is reassigned to this
        // tile's layout below.
        super.onCreateView(layoutInflater, viewGroup, bundle);
        // animationType 1 picks fragment_t0; any other value picks fragment_t0_land.
        if (BaseCarFragment.animationType == 1) {
            this.rootView = layoutInflater.inflate(R.layout.fragment_t0, viewGroup, false);
        }
        else {
            this.rootView = layoutInflater.inflate(R.layout.fragment_t0_land, viewGroup, false);
        }
        this.carNameView = this.rootView.findViewById(R.id.tv_car_selector);
        // Slots 0 to 4 of each array are filled from the matching numbered ids.
        // updateMaskVisibility indexes slot 4 directly, so these views must be bound before it
        // runs.
        this.primaryIconViews[0] = this.rootView.findViewById(R.id.iv_mask_1a);
        this.primaryIconViews[1] = this.rootView.findViewById(R.id.iv_mask_2a);
        this.primaryIconViews[2] = this.rootView.findViewById(R.id.iv_mask_3a);
        this.primaryIconViews[3] = this.rootView.findViewById(R.id.iv_mask_4a);
        this.primaryIconViews[4] = this.rootView.findViewById(R.id.iv_mask_5a);
        this.secondaryIconViews[0] = this.rootView.findViewById(R.id.iv_mask_1b);
        this.secondaryIconViews[1] = this.rootView.findViewById(R.id.iv_mask_2b);
        this.secondaryIconViews[2] = this.rootView.findViewById(R.id.iv_mask_3b);
        this.secondaryIconViews[3] = this.rootView.findViewById(R.id.iv_mask_4b);
        this.secondaryIconViews[4] = this.rootView.findViewById(R.id.iv_mask_5b);
        this.logoView = this.rootView.findViewById(R.id.iv_mask);
        this.carIdTexts[0] = this.rootView.findViewById(R.id.tv1);
        this.carIdTexts[1] = this.rootView.findViewById(R.id.tv2);
        this.carIdTexts[2] = this.rootView.findViewById(R.id.tv3);
        this.carIdTexts[3] = this.rootView.findViewById(R.id.tv4);
        this.carIdTexts[4] = this.rootView.findViewById(R.id.tv5);
        this.sensorIconViews[0] = this.rootView.findViewById(R.id.rr1);
        this.sensorIconViews[1] = this.rootView.findViewById(R.id.rr2);
        this.sensorIconViews[2] = this.rootView.findViewById(R.id.rr3);
        this.sensorIconViews[3] = this.rootView.findViewById(R.id.rr4);
        this.sensorIconViews[4] = this.rootView.findViewById(R.id.rr5);
        // The menu button opens showCarMenu anchored at itself.
        this.rootView.findViewById(R.id.image_menu).setOnClickListener(menuView -> showCarMenu(menuView));
        // All five id texts share the same click and long-click listeners.
        this.carIdTexts[0].setOnClickListener(this.slotClickListener);
        this.carIdTexts[0].setOnLongClickListener(this.slotLongClickListener);
        this.carIdTexts[1].setOnClickListener(this.slotClickListener);
        this.carIdTexts[1].setOnLongClickListener(this.slotLongClickListener);
        this.carIdTexts[2].setOnClickListener(this.slotClickListener);
        this.carIdTexts[2].setOnLongClickListener(this.slotLongClickListener);
        this.carIdTexts[3].setOnClickListener(this.slotClickListener);
        this.carIdTexts[3].setOnLongClickListener(this.slotLongClickListener);
        this.carIdTexts[4].setOnClickListener(this.slotClickListener);
        this.carIdTexts[4].setOnLongClickListener(this.slotLongClickListener);
        // setupListeners runs last, after every view field has been assigned.
        this.setupListeners();
        return this.rootView;
    }
}
