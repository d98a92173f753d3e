/*
 * Shows a compact four-slot car tile. The constructor sets carCount to 4 and visible to true.
 * onCreateView inflates fragment_t2_pip, binds four id texts and four sensor icons, and sets the
 * name text from getCarName(carIndex). Unlike Tile2Fragment, it skips super.onCreateView, binds no
 * icon masks or logo, and attaches no listeners.
 */
package com.ralvavio.lighttpms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Tile2PipFragment extends BaseCarFragment
{
    public Tile2PipFragment() {
        this.carCount = 4;
        this.visible = true;
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.fragment_t2_pip, viewGroup, false);
        this.carNameView = this.rootView.findViewById(R.id.tv_car_selector);
        this.carIdTexts[0] = this.rootView.findViewById(R.id.tv1);
        this.carIdTexts[1] = this.rootView.findViewById(R.id.tv2);
        this.carIdTexts[2] = this.rootView.findViewById(R.id.tv3);
        this.carIdTexts[3] = this.rootView.findViewById(R.id.tv4);
        this.sensorIconViews[0] = this.rootView.findViewById(R.id.rr1);
        this.sensorIconViews[1] = this.rootView.findViewById(R.id.rr2);
        this.sensorIconViews[2] = this.rootView.findViewById(R.id.rr3);
        this.sensorIconViews[3] = this.rootView.findViewById(R.id.rr4);
        this.carNameView.setText(this.getCarName(this.carIndex));
        return this.rootView;
    }
}
