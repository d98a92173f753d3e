/*
 * Shows a compact two-slot car tile. The constructor sets carCount to 2 and visible to true.
 * onCreateView inflates fragment_t1_pip, binds two id texts and two sensor icons, and sets the
 * name for carIndex, without calling super.onCreateView or attaching listeners.
 */
package com.ralvavio.lighttpms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Tile1PipFragment extends BaseCarFragment
{
    public Tile1PipFragment() {
        this.carCount = 2;
        this.visible = true;
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.fragment_t1_pip, viewGroup, false);
        this.carNameView = this.rootView.findViewById(R.id.tv_car_selector);
        this.carIdTexts[0] = this.rootView.findViewById(R.id.tv1);
        this.carIdTexts[1] = this.rootView.findViewById(R.id.tv2);
        this.sensorIconViews[0] = this.rootView.findViewById(R.id.rr1);
        this.sensorIconViews[1] = this.rootView.findViewById(R.id.rr2);
        this.carNameView.setText(this.getCarName(this.carIndex));
        return this.rootView;
    }
}
