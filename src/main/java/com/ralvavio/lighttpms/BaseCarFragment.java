/*
 * Base Android fragment for one vehicle's screen, where each numbered slot shows a sensor's latest
 * reading as text and as a tinted icon whose colour fades with the reading's age. Slot taps show
 * the sensor's status, open a dialog to type its id, complete a pending scan or swap two slots,
 * and the header views switch vehicles, restart scanning, rename the vehicle or open settings.
 * Sensor data comes from MainActivity.instance, and changes are written to the "default"
 * SharedPreferences and then reloaded with loadConfig(true). A subclass must set carCount before
 * onCreate, which sizes the per-slot view arrays. It must also fill rootView, carNameView and the
 * arrays, and call setupListeners. switchCar calls prepareCar on the next fragment, so that
 * fragment's first onResume stores its index and reloads the configuration before it draws.
 */
package com.ralvavio.lighttpms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralvavio.MeasureUtils;

abstract class BaseCarFragment extends Fragment {

    /**
     * Index of the vehicle shown; it is part of every preference key written here ("C<car>_t",
     * "C<car>_id<slot>", "sensor<car>_...") and is passed to findSensorSlot.
     */
    int carIndex;
    /**
     * Theme 0 selects one palette; any other value selects the alternate palette.
     */
    int themeIndex;
    /**
     * Static, so a value set through prepareCar is shared by every instance; 1 selects horizontal
     * slide animations and anything else vertical ones.
     */
    static int animationType;

    ImageView logoView;
    /**
     * Number of slots; onCreate sizes the four view arrays with it, so it must be set before
     * onCreate runs.
     */
    protected int carCount;
    TextView carNameView;
    /**
     * Per-slot arrays indexed by slot position 0..carCount-1; entries may stay null and most
     * readers check for that.
     */
    TextView[] carIdTexts;
    ImageView[] primaryIconViews;
    ImageView[] secondaryIconViews;
    ImageView[] sensorIconViews;

    /**
     * Swap mode: while set, the first slot tap selects a slot and a tap on another slot exchanges
     * their sensors.
     */
    boolean changeMode = false;
    /**
     * Cleared by prepareCar; the next onResume then persists carIndex and reloads the
     * configuration once.
     */
    boolean carNameSaved;
    /**
     * The refresh methods return early only when both this and resumed are false.
     */
    boolean visible = false;
    /**
     * While set, tapping a slot that has no sensor id gives it pendingSensorId; refreshDisplay
     * counts pendingScanCount down and ends the mode.
     */
    boolean scanMode = false;

    // default is false
    protected static boolean spareTire;
    protected static boolean premium;

    /**
     * Highest vehicle index nextCar can reach, inclusive; the default of 0 from loadPreferences
     * allows only index 0.
     */
    protected int maxCars;
    protected View rootView;
    /**
     * Slot that was last long-pressed, read later by the sensor id dialog's buttons.
     */
    protected int longPressIndex = -1;

    /**
     * Slot selected in swap mode, or -1 when none is selected.
     */
    protected int selectedIndex = -1;
    protected boolean resumed;

    String pendingSensorId;
    int pendingScanCount;

    /**
     * Menu items car_t0..car_t3 store 0..3 under "C<car>_t" and then reload the current vehicle.
     * del_car and add_car ask MainActivity for the index to show and switch to it. Every path
     * returns false.
     */
    @SuppressLint("NonConstantResourceId")
    protected PopupMenu.OnMenuItemClickListener menuItemClickListener = item -> {

        SharedPreferences p = getPreferences();
        switch (item.getItemId()) {
            case R.id.car_t0: {
                // Without preferences the menu does nothing, and the vehicle is not reloaded.
                if (p == null) return false;

                SharedPreferences.Editor editor = p.edit();
                editor.putInt("C" + carIndex + "_t", 0);
                editor.apply();
                break;
            }
            case R.id.car_t1: {
                if (p == null) return false;

                SharedPreferences.Editor editor;
                editor = p.edit();
                editor.putInt("C" + carIndex + "_t", 1);
                editor.apply();
                break;
            }
            case R.id.car_t2: {
                if (p == null) return false;

                SharedPreferences.Editor editor;
                editor = p.edit();
                editor.putInt("C" + carIndex + "_t", 2);
                editor.apply();
                break;
            }
            case R.id.car_t3: {
                if (p == null) return false;

                SharedPreferences.Editor editor;
                editor = p.edit();
                editor.putInt("C" + carIndex + "_t", 3);
                editor.apply();
                break;
            }
            // The index returned by removeCar is stored in carIndex and shown with the left-hand
            // animation. The early return skips the shared reload at the end.
            case R.id.del_car: {
                int idx = MainActivity.instance.removeCar(carIndex);
                switchCar(carIndex = idx, true);

                return false;
            }
            case R.id.add_car: {
                int idx = MainActivity.instance.addCar();
                switchCar(carIndex = idx, false);

                return false;
            }
            default: return false;
        }
        // Only the four type items reach this point; the current index goes back through
        // selectFragment, so the newly stored type is in place when the fragment is chosen.
        switchCar(carIndex, false);

        return false;
    };
    @SuppressLint("NonConstantResourceId")
    protected final View.OnClickListener slotClickListener = v -> {
        if (MainActivity.instance == null) return;

        int tvIndex;
        switch(v.getId())
        {
            case R.id.tv1: { tvIndex = 0; break; }
            case R.id.tv2: { tvIndex = 1; break; }
            case R.id.tv3: { tvIndex = 2; break; }
            case R.id.tv4: { tvIndex = 3; break; }
            case R.id.tv5: { tvIndex = 4;  break; }
            default: return;
        }
        int s = MainActivity.instance.findSensorSlot(carIndex, tvIndex);
        Context ctx;
        String ds;
        if (scanMode)
        {
            if (!MainActivity.instance.containsSensorId(s))
            {
                completeScan(tvIndex);

                return;
            }
        }
        else if (changeMode)
        {
            swapSensors(tvIndex);

            return;
        }
        if (!MainActivity.instance.containsSensorId(s))
        {
            ctx = getContext();
            ds = getResources().getString(R.string.dialog_Text3);
        }
        else
        {
            ctx = getContext();
            ds = "[ " + MainActivity.instance.getSensorId(s) + " ] => " + getResources().getString(R.string.text_stat) + ": " + MainActivity.instance.getSensorStatus(s) + "\n" + getResources().getString(R.string.text_lastdatadate) + ": " + MeasureUtils.formatElapsedDays(MainActivity.instance.getSensorTime(s)) + "\n" + getString(R.string.dialog_Text3);
        }
        Toast.makeText(ctx, ds, Toast.LENGTH_SHORT).show();
    };
    @SuppressLint("NonConstantResourceId")
    protected final View.OnLongClickListener slotLongClickListener = v -> {
        if (MainActivity.instance == null) return true;

        switch(v.getId())
        {
            case R.id.tv1: {
                longPressIndex = 0; //tvIndex
                break;
            }
            case R.id.tv2: {
                longPressIndex = 1; //tvIndex
                break;
            }
            case R.id.tv3: {
                longPressIndex = 2; //tvIndex
                break;
            }
            case R.id.tv4: {
                longPressIndex = 3; //tvIndex
                break;
            }
            case R.id.tv5: {
                longPressIndex = 4; //tvIndex
                break;
            }
            default: return true;
        }
        // Marked before the dialog is built; the dismiss listener clears it, and so does the early
        // return below when no dialog is shown.
        MainActivity.dialogShown = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_Text2);
        final EditText input = new EditText(getActivity());
        InputFilter[] filters = new InputFilter[1];
        // Only hexadecimal digits and the ',' / ';' separators are accepted, upper-cased.
        filters[0] = (source, start, end, dest, dstart, dend) ->  {

            StringBuilder sb = new StringBuilder(end - start);
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                c = Character.toUpperCase(c);
                if (c == 'A' || c == 'B' || c == 'C' || c == 'D' || c == 'E' || c == 'F' || Character.isDigit(c) ||
                        c == ',' || c == ';') {
                    sb.append(c);
                }
            }
            return sb;
        };
        input.setFilters(filters);
        input.setHint(R.string.text_example);
        input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        final int sensorEntry = MainActivity.instance.findSensorSlot(carIndex, longPressIndex);
        // With no slot entry no dialog appears and its dismiss listener never runs, so the flag is
        // cleared here.
        if (sensorEntry == -1) {
            MainActivity.dialogShown = false;
            return true;
        }

        if (MainActivity.instance.getSensorId(sensorEntry) != null)
            input.setText(MainActivity.instance.getSensorId(sensorEntry));
        builder.setView(input);
        // OK stores the typed text. Delete passes "", which is shorter than six characters, so
        // assignSensorId shows the delete message and still stores the empty id.
        builder.setPositiveButton(R.string.dialog_OK, (dialog, which) -> onSensorIdEntered(input, dialog, which));
        builder.setNeutralButton(R.string.text_delete, (dialog, which) -> onSensorIdDeleted(dialog, which));
        builder.setNegativeButton(R.string.dialog_Cancel, null);
        builder.setOnDismissListener(dialog -> MainActivity.dialogShown = false);
        builder.create().show();

        return true;
    };

    /**
     * Clearing resumed stops the refresh methods unless visible is set.
     */
    @Override public void onPause() {
        resumed = false;
        super.onPause();
    }

    /**
     * Row fields as read here: [0] Long timestamp (-1 means no data yet), [2] Byte, [3] and [4]
     * Float values for formatReading, [5] Byte error flag. A null row shows the "no id" text and a
     * missing slot leaves the view untouched.
     */
    protected void refreshSlot(int t) {
        if (!resumed) if (!visible) return;
        if (carIdTexts[t] == null) return;

        int s = MainActivity.instance.findSensorSlot(carIndex, t);
        if (s == -1) return;
        Object[] row = MainActivity.instance.getSensorReadings(s);
        if (row == null) {
            carIdTexts[t].setText(R.string.text_sin_id);
            // Passing t=0 with e=1 makes the age cap in updateSensorColor apply, so an empty slot
            // gets the dimmest error tint.
            updateSensorColor(t, 0, (byte) 1);
        }
        else if ((Long) row[0] == -1) {
            carIdTexts[t].setText(R.string.text_sin_data);
            updateSensorColor(t, 0, (byte) 1);
        }
        else {
            carIdTexts[t].setText(MainActivity.instance.formatReading((Float)row[3], (Float)row[4], (Byte)row[2], (Long)row[0]));
            updateSensorColor(t, (Long)row[0], (Byte)row[5]);
        }
    }

    /**
     * t is the reading time in milliseconds and e is the error flag, 0 meaning none. Scan mode
     * with t and e both -1, the pair refreshDisplay passes for slots without an id, gets the
     * request colour. The slot selected in swap mode gets the change colour. Any other slot is
     * tinted by age and error.
     */
    void updateSensorColor(int idx, long t, byte e) {
        if (!resumed) if (!visible) return;
        if (sensorIconViews[idx] == null) return;
        // The array length is carCount, so the null check above runs before this bound check; an
        // index at or past carCount throws there first.
        if (idx >= carCount) return;

        if (scanMode && t == -1 && e == -1)
            sensorIconViews[idx].setColorFilter(MainActivity.instance.getThemeColor(R.color.color_req_sensor_id));
        else
        {
            if (changeMode && selectedIndex == idx)
                sensorIconViews[idx].setColorFilter(MainActivity.instance.getThemeColor(R.color.color_change));
            else
            {
                // The colour fades with the age of the last reading.
                long a = (long) ((System.currentTimeMillis() - t) * 0.00069f);
                // A timestamp in the future would give a negative step, so it is clamped to 0.
                if (a < 0) a = 0;
                // The separate "old" colour only applies to readings with no error; error readings
                // keep the capped red.
                if (a > 828 && e == 0)
                {
                    if (themeIndex == 0) sensorIconViews[idx].setColorFilter(MainActivity.instance.getThemeColor(R.color.color_tema_old1));
                    else sensorIconViews[idx].setColorFilter(MainActivity.instance.getThemeColor(R.color.color_tema_old2));
                }
                else
                {
                    if (a > 0xcf) a = 0xcf;
                    // Theme 0 fades a pure channel toward dark (green for OK, red for error). The
                    // other theme raises the other two channels, so the colour fades toward white.
                    if (themeIndex == 0) {
                        if (e == 0)
                            sensorIconViews[idx].setColorFilter(MeasureUtils.rgb(0, 0xff - (int)a, 0));
                        else
                            sensorIconViews[idx].setColorFilter(MeasureUtils.rgb(0xff - (int)a, 0, 0));
                    }
                    else {
                        if (e == 0)
                            sensorIconViews[idx].setColorFilter(MeasureUtils.rgb((int)a, 0xff, (int)a));
                        else
                            sensorIconViews[idx].setColorFilter(MeasureUtils.rgb(0xff, (int)a, (int)a));
                    }
                }
                // Switch sensor image from error to default or default to error.
                if (primaryIconViews[idx] != null && secondaryIconViews[idx] != null) {
                    if (e == 0) {
                        if (primaryIconViews[idx].getVisibility() == View.INVISIBLE || secondaryIconViews[idx].getVisibility() == View.VISIBLE) {
                            primaryIconViews[idx].setVisibility(View.VISIBLE);
                            secondaryIconViews[idx].setVisibility(View.INVISIBLE);
                        }
                    }
                    else {
                        if (primaryIconViews[idx].getVisibility() == View.VISIBLE || secondaryIconViews[idx].getVisibility() == View.INVISIBLE) {
                            primaryIconViews[idx].setVisibility(View.INVISIBLE);
                            secondaryIconViews[idx].setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Theme 0 draws text and icons in color_tema2 and the name in color_tema1 on a color_tema2
     * background; the other theme swaps the two. The header icons are tinted only when
     * image_settings exists, and the other four are then used without null checks, so layouts with
     * one must have all of them. Every carIdTexts entry below carCount must be set.
     */
    void applyThemeColors() {
        if (rootView == null) return;

        ImageView imageSettings = rootView.findViewById(R.id.image_settings);
        ImageView imageChange = rootView.findViewById(R.id.image_change);
        ImageView selectorRight2 = rootView.findViewById(R.id.car_selector_r2);
        ImageView selectorRight1 = rootView.findViewById(R.id.car_selector_r1);
        ImageView imageMenu = rootView.findViewById(R.id.image_menu);
        if (themeIndex == 0)
        {
            if (logoView != null) logoView.setColorFilter(MainActivity.instance.getThemeColor(R.color.color_tema2));
            for (int i = 0; i < carCount; i++)
            {
                carIdTexts[i].setTextColor(MainActivity.instance.getThemeColor(R.color.color_tema2));
                if (primaryIconViews != null && primaryIconViews[i] != null)
                    primaryIconViews[i].setColorFilter(MainActivity.instance.getThemeColor(R.color.color_tema2));
            }
            if (imageSettings != null)
            {
                imageSettings.setColorFilter(MainActivity.instance.getThemeColor(R.color.color_tema2));
                // The change colour on image_change shows that swap mode is on.
                imageChange.setColorFilter((changeMode ? MainActivity.instance.getThemeColor(R.color.color_change) : MainActivity.instance.getThemeColor(R.color.color_tema2)));
                selectorRight2.setColorFilter(MainActivity.instance.getThemeColor(R.color.color_tema2));
                selectorRight1.setColorFilter(MainActivity.instance.getThemeColor(R.color.color_tema2));
                imageMenu.setColorFilter(MainActivity.instance.getThemeColor(R.color.color_tema2));
            }
            carNameView.setTextColor(MainActivity.instance.getThemeColor(R.color.color_tema1));
            carNameView.setBackgroundColor(MainActivity.instance.getThemeColor(R.color.color_tema2));
        }
        else
        {
            if (logoView != null) logoView.setColorFilter(MainActivity.instance.getThemeColor(R.color.color_tema1));
            for (int i = 0; i < carCount; i++)
            {
                carIdTexts[i].setTextColor(MainActivity.instance.getThemeColor(R.color.color_tema1));
                if (primaryIconViews != null && primaryIconViews[i] != null)
                    primaryIconViews[i].setColorFilter(MainActivity.instance.getThemeColor(R.color.color_tema1));
            }
            if (imageSettings != null)
            {
                imageSettings.setColorFilter(MainActivity.instance.getThemeColor(R.color.color_tema1));
                imageChange.setColorFilter((changeMode ? MainActivity.instance.getThemeColor(R.color.color_change) : MainActivity.instance.getThemeColor(R.color.color_tema1)));
                selectorRight2.setColorFilter(MainActivity.instance.getThemeColor(R.color.color_tema1));
                selectorRight1.setColorFilter(MainActivity.instance.getThemeColor(R.color.color_tema1));
                imageMenu.setColorFilter(MainActivity.instance.getThemeColor(R.color.color_tema1));
            }
            carNameView.setTextColor(MainActivity.instance.getThemeColor(R.color.color_tema2));
            carNameView.setBackgroundColor(MainActivity.instance.getThemeColor(R.color.color_tema1));
        }
    }

    /**
     * The first resume after prepareCar stores the shown vehicle under K_NCAR and reloads the
     * configuration and preferences. resumed is set before theming and refreshing so that their
     * guards let them run.
     */
    @Override public void onResume() {
        super.onResume();

        if (!carNameSaved) {
            SharedPreferences p = getPreferences();
            // Returning here also leaves resumed false and skips theming and refresh.
            if (p == null) return;

            SharedPreferences.Editor editor = p.edit();
            editor.putInt(MainActivity.K_NCAR, carIndex);
            editor.apply();
            if (MainActivity.instance != null) MainActivity.instance.loadConfig(true);
            loadPreferences();
            carNameSaved = true;
        }
        updateMaskVisibility();

        resumed = true;
        applyThemeColors();
        refreshAllSlots();
    }

    /**
     * Hook for tiles with optional slots; called on resume once the preferences are loaded.
     */
    public void updateMaskVisibility() {
    }

    void refreshAllSlots() {
        for (int i = 0; i < carCount; i++) refreshSlot(i);
    }

    /**
     * Asks selectFragment for the fragment for idx. Only a BaseCarFragment is prepared, committed
     * and recorded as currCar. setCustomAnimations takes enter, exit, popEnter, popExit. With left
     * false the new screen enters from the right (or from above) and the old one exits left (or
     * downward); left true mirrors this. The pop animations play the reverse.
     */
    void switchCar(int idx, boolean left) {
        FragmentManager mgr = MainActivity.instance.getSupportFragmentManager();
        Fragment cur = mgr.findFragmentById(R.id.fragment_container);
        if (cur == null) return;

        Fragment f = MainActivity.instance.selectFragment(cur, idx);

        if (f instanceof BaseCarFragment) {
            ((BaseCarFragment) f).prepareCar(idx, themeIndex, animationType);
            FragmentTransaction ft;
            if (animationType == 1) {
                int[] anim = {
                        R.anim.exit_to_right,
                        R.anim.enter_from_left,
                        R.anim.exit_to_left,
                        R.anim.enter_from_right,
                };
                if (!left) ft = mgr.beginTransaction().setCustomAnimations(anim[3], anim[2], anim[1], anim[0]);
                else ft = mgr.beginTransaction().setCustomAnimations(anim[1], anim[0], anim[3], anim[2]);
            }
            else {
                int[] anim = {
                        R.anim.exit_to_up,
                        R.anim.enter_from_down,
                        R.anim.exit_to_down,
                        R.anim.enter_from_up,
                };
                if (!left) ft = mgr.beginTransaction().setCustomAnimations(anim[3], anim[2], anim[1], anim[0]);
                else ft = mgr.beginTransaction().setCustomAnimations(anim[1], anim[0], anim[3], anim[2]);
            }
            // Kept on the back stack so Back returns to the previous vehicle with the pop
            // animations.
            ft.addToBackStack(null);
            ft.replace(R.id.fragment_container, f);
            ft.commit();
            // currCar is updated only when the selected fragment is a BaseCarFragment.
            MainActivity.instance.currCar = idx;
        }
    }

    /**
     * rootView and carNameView must already be assigned. r2 moves to the next vehicle and r1 to
     * the previous one. A tap on the name restarts scanning and a long-press renames the vehicle.
     * Settings opens on tap and scan settings on long-press.
     */
    protected void setupListeners() {
        rootView.findViewById(R.id.car_selector_r2).setOnClickListener(v -> nextCar(v));
        rootView.findViewById(R.id.car_selector_r1).setOnClickListener(v -> previousCar(v));
        carNameView.setOnClickListener(v -> resetService(v));
        carNameView.setOnLongClickListener(v -> showCarNameDialog(v));
        rootView.findViewById(R.id.image_change).setOnClickListener(v -> toggleChangeMode(v));
        rootView.findViewById(R.id.image_settings).setOnClickListener(v -> MainActivity.instance.openSettings());
        rootView.findViewById(R.id.image_settings).setOnLongClickListener(v -> {
            MainActivity.instance.openScanSettings();
            return false;
        });
    }

    /**
     * A missing or empty stored name falls back to the text_new_vehicle string.
     */
    String getCarName(int vIdx) {
        SharedPreferences p = MainActivity.instance.getSharedPreferences("default", Context.MODE_PRIVATE);
        String n = p.getString("car_name" + vIdx, null);

        return ((n != null && n.length() > 0) ? n : getString(R.string.text_new_vehicle));
    }

    SharedPreferences getPreferences() {
        return MainActivity.instance.getSharedPreferences("default", Context.MODE_PRIVATE);
    }

    /**
     * Without an activity nothing is loaded and the static flags keep their previous values.
     * spare_tire is read only when premium is set, defaulting to true; otherwise spareTire is
     * forced false.
     */
    protected void loadPreferences() {
        if (getActivity() == null) return;

        SharedPreferences p = getActivity().getSharedPreferences("default", Context.MODE_PRIVATE);
        maxCars = p.getInt(MainActivity.K_MCAR, 0);
        premium = false;
        try {
            premium = p.getBoolean("premium", false);
        } catch (Exception ignored) {}
        if (premium = p.getBoolean("premium", false))
            spareTire = p.getBoolean("spare_tire", true);
        else spareTire = false;
    }

    int getCarIndex() {
        return carIndex;
    }

    /**
     * carNameView must already be assigned by the subclass's view creation, since it is used
     * without a check here.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        carNameView.setText(getCarName(carIndex));
    }

    /**
     * The arrays use carCount as it is at this moment, so a subclass must set it before calling
     * super.onCreate.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        primaryIconViews = new ImageView[carCount];
        secondaryIconViews = new ImageView[carCount];
        carIdTexts = new TextView[carCount];
        sensorIconViews = new ImageView[carCount];
        resumed = false;
        super.onCreate(savedInstanceState);
    }

    /**
     * Gives the scanned id to the tapped slot and leaves scan mode, clearing the pending id and
     * countdown.
     */
    protected void completeScan(int t) {
        assignSensorId(t, pendingSensorId);
        scanMode = false;
        pendingSensorId = null;
        pendingScanCount = 0;
    }

    /**
     * Out-of-range slots and a null serial are ignored. Six or more characters show the scan-ok
     * message and anything shorter shows the delete message, yet both are stored upper-cased. The
     * slot's readings are cleared unless containsToken finds the current id in the new serial.
     * Sensors are saved before the preference write, and the configuration is reloaded after it.
     */
    @SuppressLint("ApplySharedPref")
    protected void assignSensorId(int tvIndex, String serial) {
        if (tvIndex < 0 || tvIndex >= carCount) return;
        if (serial == null) return;

        int s = MainActivity.instance.findSensorSlot(carIndex, tvIndex);
        String dialogText;
        Context ctx;
        if (s == -1) return;
        if (serial.length() >= 6) {
            ctx = getContext();
            dialogText = getResources().getString(R.string.text_scan_ok) + " " + serial.toUpperCase();
        }
        else {
            ctx = getContext();
            dialogText = getResources().getString(R.string.text_scan_del);
        }
        Toast.makeText(ctx, dialogText, Toast.LENGTH_SHORT).show();
        final String currentId = MainActivity.instance.getSensorId(s);
        if (!MeasureUtils.containsToken(serial, currentId))
        {
            MainActivity.instance.clearSensor(s);
        }
        MainActivity.instance.saveSensors();

        SharedPreferences p = getPreferences();
        if (p == null) return;

        SharedPreferences.Editor editor = p.edit();
        editor.putString("C" + carIndex + "_id" + tvIndex, serial.toUpperCase());
        // commit is synchronous, so the id is written before loadConfig runs on the next line.
        editor.commit();
        MainActivity.instance.loadConfig(true);
        refreshSlot(tvIndex);
    }

    /**
     * Applies the new palette immediately; a null rootView makes the call do nothing.
     */
    void setThemeIndex(int themeId)
    {
        themeIndex = themeId;
        applyThemeColors();
    }

    @Override public void onDestroyView() {
        // Cleared so that applyThemeColors stops touching the destroyed view hierarchy.
        rootView = null;
        super.onDestroyView();
    }

    /**
     * Returns true to consume the long-press; dialogShown stays set until the dialog is dismissed.
     */
    private boolean showCarNameDialog(View v) {

        MainActivity.dialogShown = true;
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_text_carname);
        EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(getCarName(carIndex));
        builder.setView(input);
        builder.setPositiveButton(R.string.dialog_OK, (dialog, which) -> saveCarName(input, dialog, which));
        builder.setNegativeButton(R.string.dialog_Cancel, null);
        builder.setOnDismissListener(dialog -> MainActivity.dialogShown = false);

        builder.show();
        return true;
    }

    /**
     * Toggle sensor swap mode.
     */
    private void toggleChangeMode(View v) {

        // Swap mode cannot start while a scan is pending.
        if (scanMode) return;

        changeMode = !changeMode;
        applyThemeColors();
        if (changeMode) {
            Context ctx = getContext();
            if (ctx != null) Toast.makeText(ctx, R.string.text_init_change, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Navigate to the next vehicle.
     */
    private void nextCar(View v) {

        // maxCars is inclusive: with maxCars 2, index 2 would try 3, which is rejected with a
        // toast.
        int newIdx = carIndex + 1;
        if (newIdx > maxCars) {
            Toast.makeText(getContext(), R.string.text_arrow_2, Toast.LENGTH_SHORT).show();
            return;
        }
        switchCar(newIdx, false);
    }

    private void previousCar(View v) {

        int newIdx = carIndex - 1;
        if (newIdx < 0) {
            Toast.makeText(getContext(), R.string.text_arrow_1, Toast.LENGTH_SHORT).show();
            return;
        }
        switchCar(newIdx, true);
    }

    /**
     * Restart the sensor scanning.
     */
    private void resetService(View v) {
        // Stops and then starts scanning to restart it.
        MainActivity.instance.stopScanning();
        MainActivity.instance.startScanning();
        Context ctx = getContext();
        if (ctx != null) Toast.makeText(ctx, R.string.text_reset_service, Toast.LENGTH_SHORT).show();
    }

    /**
     * The raw text is stored and shown even when empty; getCarName turns an empty name into the
     * default name on the next read.
     */
    private void saveCarName(EditText input, DialogInterface d, int i) {
        Context ctx = getContext();
        if (ctx == null) return;

        SharedPreferences p = ctx.getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putString("car_name" + carIndex, input.getText().toString());
        editor.apply();
        if (carNameView != null) carNameView.setText(input.getText().toString());
    }

    /**
     * Stores the sensor id typed into the dialog.
     */
    private void onSensorIdEntered(EditText input, DialogInterface dialog, int which) {
        assignSensorId(longPressIndex, input.getText().toString());
    }

    private void onSensorIdDeleted(DialogInterface dialog, int which) {
        assignSensorId(longPressIndex, "");
    }

    /**
     * Sensors are saved before carIndex changes. Clearing carNameSaved makes the next onResume
     * persist this index and reload once.
     */
    void prepareCar(int idx, int theme, int animation) {
        if (MainActivity.instance != null)
            MainActivity.instance.saveSensors();
        carIndex = idx;
        themeIndex = theme;
        animationType = animation;
        carNameSaved = false;
    }

    /**
     * Each call counts a pending scan down, and the call that takes the count from 1 to 0 ends
     * scan mode. Starting at 3, the third call ends it. A count of 0 leaves scan mode on. It then
     * retints every slot and colours the vehicle name from count and err.
     */
    void refreshDisplay(int count, int err) {
        if (scanMode) {
            if (pendingScanCount > 1)
                pendingScanCount -= 1;
            else if (pendingScanCount == 1) {
                pendingScanCount -= 1;
                scanMode = false;
                pendingSensorId = null;
            }
        }
        for (int i = 0; i < carCount; i++) {
            int slot = MainActivity.instance.findSensorSlot(carIndex, i);
            if (slot != -1) {
                // Slots without an id get the (-1, -1) pair, which paints the scan-request colour.
                if (scanMode && !MainActivity.instance.containsSensorId(slot))
                    updateSensorColor(i, -1, (byte) -1);
                else {
                    updateSensorColor(i, MainActivity.instance.getSensorTime(slot), MainActivity.instance.getSensorError(slot));
                    // When showElapsed is set, the slot text is replaced with getSensorText's
                    // text.
                    if (MainActivity.showElapsed) {
                        if (carIdTexts[i] != null) carIdTexts[i].setText(MainActivity.instance.getSensorText(slot));
                    }
                }
            }
        }
        // No activity (count 0) restores the name's normal theme colour. Otherwise the name takes
        // the blink colour, or its error variant when err is -1.
        if (count == 0) carNameView.setTextColor(MainActivity.instance.getThemeColor(themeIndex == 1 ? R.color.color_tema2 : R.color.color_tema1));
        else carNameView.setTextColor(MainActivity.instance.getThemeColor(err == -1 ? R.color.color_parpadeo_tv_error : R.color.color_parpadeo_tv));
    }

    /**
     * The first tap selects a slot, and tapping it again deselects it. Tapping a different slot
     * writes each slot's id, reading, status, time and error under the other slot's keys. Swap
     * mode then ends, the configuration reloads and both slots are redrawn.
     */
    @SuppressLint("ApplySharedPref") private void swapSensors(int idx) {
        if (scanMode) return;
        if (idx >= carCount) return;

        int s = MainActivity.instance.findSensorSlot(carIndex, idx);
        if (selectedIndex == -1)
        {
            selectedIndex = idx;
            updateSensorColor(idx, MainActivity.instance.getSensorTime(s), MainActivity.instance.getSensorError(s));
            return;
        }
        else if (idx == selectedIndex)
        {
            // Cleared before updateSensorColor so that the slot gets its normal tint instead of
            // the change colour.
            selectedIndex = -1;
            updateSensorColor(idx, MainActivity.instance.getSensorTime(s), MainActivity.instance.getSensorError(s));
            return;
        }
        MainActivity.instance.saveSensors();
        SharedPreferences p = getPreferences();
        if (p == null) return;

        SharedPreferences.Editor editor = p.edit();
        // Both slot lookups and all getter calls happen before commit and loadConfig, so each side
        // reads the data as it was before the swap.
        int selectedSlot = MainActivity.instance.findSensorSlot(carIndex, selectedIndex);
        int tappedSlot = MainActivity.instance.findSensorSlot(carIndex, idx);
        editor.putString("C" + carIndex + "_id" + idx, MainActivity.instance.getSensorId(selectedSlot));
        editor.putString("sensor" + carIndex + "_cad" + idx, MainActivity.instance.getSensorReading(selectedSlot));
        editor.putInt("sensor" + carIndex + "_stat" + idx, MainActivity.instance.getSensorStatus(selectedSlot));
        editor.putLong("sensor" + carIndex + "_time" + idx, MainActivity.instance.getSensorTime(selectedSlot));
        editor.putInt("sensor" + carIndex + "_err" + idx, MainActivity.instance.getSensorError(selectedSlot));
        editor.putString("C" + carIndex + "_id" + selectedIndex, MainActivity.instance.getSensorId(tappedSlot));
        editor.putString("sensor" + carIndex + "_cad" + selectedIndex, MainActivity.instance.getSensorReading(tappedSlot));
        editor.putInt("sensor" + carIndex + "_stat" + selectedIndex, MainActivity.instance.getSensorStatus(tappedSlot));
        editor.putLong("sensor" + carIndex + "_time" + selectedIndex, MainActivity.instance.getSensorTime(tappedSlot));
        editor.putInt("sensor" + carIndex + "_err" + selectedIndex, MainActivity.instance.getSensorError(tappedSlot));
        // The selected index is kept here because selectedIndex and changeMode are cleared before
        // the refresh, so neither slot is drawn in the change colour.
        int previousIndex = selectedIndex;
        selectedIndex = -1;
        changeMode = false;
        editor.commit();
        MainActivity.instance.loadConfig(true);
        refreshSlot(previousIndex);
        refreshSlot(idx);
        Toast.makeText(getContext(), getString(R.string.action_change), Toast.LENGTH_SHORT).show();
        // Retints image_change now that swap mode is off.
        applyThemeColors();
    }

    /**
     * Takes a sensor slot and its data row and maps the slot back to a view position with
     * getSensorSlot. The row uses the same layout as in refreshSlot, and positions at or past
     * carCount are ignored.
     */
    void updateSlotFromData(int slot, Object[] row) {
        if (!resumed) if (!visible) return;

        final int idx = MainActivity.instance.getSensorSlot(slot);
        if (idx >= carCount) return;
        if (carIdTexts[idx] == null) return;

        carIdTexts[idx].setText(MainActivity.instance.formatReading((Float)row[3], (Float)row[4], (Byte)row[2], (Long)row[0]));
        updateSensorColor(idx, (Long)row[0], (Byte)row[5]);
    }
}
