/*
 * Shows a compact four-slot car tile. The constructor sets carCount to 4 and visible to true.
 * onCreateView inflates fragment_t0_pip, binds four id texts and four sensor icons, and writes the
 * name for carIndex. It does not call super.onCreateView, bind icon masks, or attach any
 * listeners.
 */
package com.ralvavio.lighttpms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Tile0PipFragment extends BaseCarFragment {

    public Tile0PipFragment() {
        carCount = 4;
        visible = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_t0_pip, container, false);
        carNameView = rootView.findViewById(R.id.tv_car_selector);
        carIdTexts[0] = rootView.findViewById(R.id.tv1);
        carIdTexts[1] = rootView.findViewById(R.id.tv2);
        carIdTexts[2] = rootView.findViewById(R.id.tv3);
        carIdTexts[3] = rootView.findViewById(R.id.tv4);

        sensorIconViews[0] = rootView.findViewById(R.id.rr1);
        sensorIconViews[1] = rootView.findViewById(R.id.rr2);
        sensorIconViews[2] = rootView.findViewById(R.id.rr3);
        sensorIconViews[3] = rootView.findViewById(R.id.rr4);

        carNameView.setText(this.getCarName(carIndex));
        return rootView;
    }
}
