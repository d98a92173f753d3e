/*
 * Shows the app's settings screen and edits per-vehicle alarm limits in the private "default"
 * SharedPreferences file. The activity reads one flag from its launch extras and hosts
 * PreferencesFragment, which picks one of three preference resources from that flag and
 * MainActivity.premium. Clicking a limit key first sets the static unit state (label, scale,
 * offset, decimals, voltage mode), then opens a dialog with one field per tire. Field values are
 * held in stored units and converted both ways by formatValue and convertFromDisplay. OK writes
 * them and asks MainActivity.instance to reload; other keys finish the activity with an integer
 * result under "value".
 */
package com.ralvavio.lighttpms;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.ralvavio.MeasureUtils;

/**
 * Activity para configuración de preferencias
 *
 */
public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * true = en versión premium carga las preferencias avanzadas
     */
    private static boolean startedFromScan = true;

    /**
     * Sets the static startedFromScan flag before the fragment is created, because
     * onCreatePreferences reads it to choose which preference resource to inflate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // With no extras at all, the static flag keeps whatever value it already had (true on
        // first load). With extras that lack "SCAN_PERIOD", getBoolean returns false.
        if (bundle != null)
            startedFromScan = bundle.getBoolean("SCAN_PERIOD");
        setContentView(R.layout.settings_activity);

        // muestra el fragment de preferencias
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace, rather than add, means a re-created activity ends up with a single preferences
        // fragment in R.id.settings instead of one stacked over a restored copy.
        transaction.replace(R.id.settings, new PreferencesFragment());
        transaction.commit();
    }

    /**
     * Fragment para establer las preferencias
     *
     */
    public static class PreferencesFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener, PreferenceManager.OnPreferenceTreeClickListener {
        /**
         * These five fields are static, so they outlive any one fragment instance.
         * onPreferenceTreeClick sets them before each dialog, and formatValue, convertFromDisplay,
         * refreshLimitText and saveLimits read them while that dialog is open.
         */
        private static String unitLabel;        //texto de la unidad de valor seleccionada
        static float unitScale;                 //factor de la unidad de valor seleccionada
        static float unitOffset;                //corrección para la unidad de valor seleccionada
        private static byte decimalPlaces;      //# de decimales de precisión
        private static boolean voltageMode;     //=true límite de voltaje
        /**
         * Parsed from string preferences. Pressure index 0 gives scale 1, indices 1 and 2 have
         * their own factors, and any other value falls to the default factor in
         * onPreferenceTreeClick.
         */
        private short pressureUnitIndex;        //indice de la unidad de presión
        private short tempUnitIndex;            //indice de la unidad de temperatura
        /**
         * Read from key "C<carIndex>_t". 0 gives a 4- or 5-tire dialog and any other value gives
         * the 2-field layout, as chosen in showLimitDialog.
         */
        private int carType;                    //tipo del auto en configuración
        private int carIndex;                   //indice del auto en configuración
        private boolean spareTire;              //true = considerar la llanta de repuesto
        /**
         * value1 to value5 hold one limit per tire in stored units, before unitScale and
         * unitOffset are applied. For SCAN_PERIOD only value1 is used, as whole seconds.
         */
        private float value1;                   //valor límite 1
        private float value2;                   //valor límite 2
        private float value3;                   //valor límite 3
        private float value4;                   //valor límite 4
        private float value5;                   //valor límite 5
        /**
         * Any of these is null when the inflated layout has no view with that id. Each use either
         * checks for null or runs from a listener that was attached only to a non-null field.
         */
        private EditText limitEdit1;            //texto edición del límite 1
        private EditText limitEdit2;            //texto edición del límite 2
        private EditText limitEdit3;            //texto edición del límite 3
        private EditText limitEdit4;            //texto edición del límite 4
        private EditText limitEdit5;            //texto edición del límite 5
        /**
         * Checked, or absent from the layout, means value1 applies to every tire and fields 2 to 5
         * are disabled.
         */
        private CheckBox useCustomCheck;        //aplicar el mismo valor a todas las llantas

        /**
         * Reads unit indices, the selected car and the spare-tire option from the "default" file
         * before pointing the PreferenceManager at that same file. Preference widgets and the
         * hand-written dialogs then share one store.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            SharedPreferences prefs;
            Context context;

            context = getContext();
            if (context == null)
                throw new RuntimeException("Sin contexto en onCreatePreferences()");
            prefs = context.getSharedPreferences("default", Context.MODE_PRIVATE);
            // Unit choices are stored as strings, so a stored value that is not numeric makes
            // parseShort throw NumberFormatException here.
            pressureUnitIndex = Short.parseShort(prefs.getString("unid_press", "0"));
            tempUnitIndex = Short.parseShort(prefs.getString("unid_temp", "0"));
            //obtener el indice y tipo de auto configurado
            carIndex = prefs.getInt(MainActivity.K_NCAR, 0);
            // For example carIndex 2 reads key "C2_t", and a missing key gives type 0.
            carType = prefs.getInt("C" + carIndex + "_t", 0);
            // Outside premium the spare tire is forced off, so the 5-field dialog can only appear
            // in premium.
            spareTire = MainActivity.premium ? prefs.getBoolean("spare_tire", true) : false;

            //configurar el preference manager
            PreferenceManager prefManager = getPreferenceManager();
            if (prefManager == null)
                throw new RuntimeException("Error obteniendo PreferenceManager");
            // The file name and mode must be set before setPreferencesFromResource so the inflated
            // preferences bind to "default" and not to the default preferences file.
            prefManager.setSharedPreferencesName("default");
            prefManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

            // carga las preferencias de acuerdo a la version
            int resourceId;
            // Premium and started from scan loads the advanced set. Premium alone loads the
            // premium set, and any other case loads the basic set. The first else belongs to the
            // inner if.
            if (MainActivity.premium)
                if (startedFromScan)
                    resourceId = R.xml.settings_preference_advanced;
                else
                    resourceId = R.xml.settings_preference_premium;
            else
                resourceId = R.xml.settings_preference;
            setPreferencesFromResource(resourceId, rootKey);
        }

        /**
         * Runs only between onResume and onPause, while registered. The keys saveLimits writes,
         * such as "max_press_c0_t0", match no case and are ignored. "allow_log" and "spare_tire"
         * close the screen with result 2. A unit change updates the cached index so the next
         * dialog uses the new unit, and asks the main activity to reload.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            switch (key) {
                case "allow_log":
                case "spare_tire":
                    finishWithResult(2);
                    break;
                case "unid_press":
                    pressureUnitIndex = Short.parseShort(sharedPreferences.getString(key, "0"));
                    MainActivity.instance.loadConfig(true);
                    break;
                case "unid_temp":
                    tempUnitIndex = Short.parseShort(sharedPreferences.getString(key, "0"));
                    MainActivity.instance.loadConfig(true);
                    break;
            }
        }

        /**
         * Each limit key fills the static unit state and then opens the dialog. Per-car keys get
         * the suffix "_c<carIndex>_t", so car 1 with "max_press" edits "max_press_c1_t". Passing 1
         * forces the single-field layout, and -1 lets showLimitDialog choose from car type and
         * spare tire. Action keys finish the activity instead. super always gets the click
         * afterwards.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            float defVal;
            String[] units;
            String key = preference.getKey();

            // Pressure labels are loaded for every click. The "max_temp" branch swaps in the
            // temperature labels.
            units = getResources().getStringArray(R.array.pref_unid_press_a);
            switch (key) {
                case "SCAN_PERIOD":
                    // Scan period is shown raw, in whole seconds, with a 60-second default. It is
                    // stored as an int under the bare key "SCAN_PERIOD" with no car suffix.
                    unitOffset = 0;
                    unitScale = 1;
                    decimalPlaces = 0;
                    voltageMode = false;
                    unitLabel = getString(R.string.pref_seconds);
                    defVal = 60;
                    showLimitDialog(key, defVal, 1);
                    break;
                // unitLabel is not set in this branch, but formatValue ignores it in voltage mode
                // and appends "V" itself. Zero decimals keeps the formatted text an integer for
                // Byte.parseByte.
                case "min_volt":
                    unitOffset = 0;
                    unitScale = 1;
                    decimalPlaces = 0;
                    voltageMode = true;
                    defVal = 24;
                    showLimitDialog(key + "_c" + carIndex + "_t", defVal, 1);
                    break;
                case "deltaP":
                    unitOffset = 0;
                    // Display value = stored × unitScale. With index 1, a stored 30 shows as 30 ×
                    // 6.89476 = 206.84, which 0 decimals render as "207". With index 2 the same 30
                    // shows as 2.07.
                    switch (pressureUnitIndex) {
                        case 0:
                            unitLabel = units[0];
                            unitScale = 1;
                            decimalPlaces = 1;
                            break;
                        case 1:
                            unitLabel = units[1];
                            unitScale = 6.89476f;
                            decimalPlaces = 0;
                            break;
                        case 2:
                            unitLabel = units[2];
                            unitScale = 0.0689476f;
                            decimalPlaces = 2;
                            break;
                        // default also catches any index other than 0 to 2, not just 3.
                        default:
                            unitLabel = units[3];
                            unitScale = 0.07030724f;
                            decimalPlaces = 2;
                    }
                    voltageMode = false;
                    defVal = 0;
                    // deltaP opens with a default of 0 for every tire when nothing is stored yet.
                    showLimitDialog(key + "_c" + carIndex + "_t", defVal, -1);
                    break;
                case "max_press":
                    unitOffset = 0;
                    switch (pressureUnitIndex) {
                        case 0:
                            unitLabel = units[0];
                            unitScale = 1;
                            decimalPlaces = 1;
                            break;
                        case 1:
                            unitLabel = units[1];
                            unitScale = 6.89476f;
                            decimalPlaces = 0;
                            break;
                        case 2:
                            unitLabel = units[2];
                            unitScale = 0.0689476f;
                            decimalPlaces = 2;
                            break;
                        default:
                            unitLabel = units[3];
                            unitScale = 0.07030724f;
                            decimalPlaces = 2;
                    }
                    voltageMode = false;
                    // Same unit set-up as deltaP, with a default of 45 in stored units.
                    defVal = 45;
                    showLimitDialog(key + "_c" + carIndex + "_t", defVal, -1);
                    break;
                case "min_press":
                    unitOffset = 0;
                    switch (pressureUnitIndex) {
                        case 0:
                            unitLabel = units[0];
                            unitScale = 1;
                            decimalPlaces = 1;
                            break;
                        case 1:
                            unitLabel = units[1];
                            unitScale = 6.89476f;
                            decimalPlaces = 0;
                            break;
                        case 2:
                            unitLabel = units[2];
                            unitScale = 0.0689476f;
                            decimalPlaces = 2;
                            break;
                        default:
                            unitLabel = units[3];
                            unitScale = 0.07030724f;
                            decimalPlaces = 2;
                    }
                    voltageMode = false;
                    // Same unit set-up, with a default of 20 in stored units.
                    defVal = 20;
                    showLimitDialog(key + "_c" + carIndex + "_t", defVal, -1);
                    break;
                case "max_temp":
                    units = getResources().getStringArray(R.array.pref_unid_temp_a);
                    // Index 0 shows stored values unchanged. Any other index shows 32 + 1.8 × v,
                    // so a stored 65 displays as 149.
                    boolean isCelsius = tempUnitIndex == 0;
                    unitOffset = isCelsius ? 0 : 32;
                    unitScale = isCelsius ? 1 : 1.8f;
                    unitLabel = units[isCelsius ? 0 : 1];
                    decimalPlaces = 0;
                    voltageMode = false;
                    defVal = 65;
                    showLimitDialog(key + "_c" + carIndex + "_t", defVal, -1);
                    break;
                // These keys open no dialog and hand a result code (3, 4 or 5) back to the caller
                // through finishWithResult.
                case "audio_test":
                    finishWithResult(3);
                    break;
                case "donation_ok":
                    finishWithResult(4);
                    break;
                case "premium_ok":
                    finishWithResult(5);
                    break;
            }
            // Returning super's answer keeps the default handling for preferences with no case
            // here, such as nested screens.
            return super.onPreferenceTreeClick(preference);
        }

        /**
         * Registering here and unregistering in onPause means onSharedPreferenceChanged never runs
         * while the fragment is paused.
         */
        @Override
        public void onResume() {
            super.onResume();
            /* register the fragment to monitor preferences changes */
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            /* unregister the fragment to monitor preferences changes */
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * Reuses the intent that launched the activity, adds the code under "value" and returns
         * RESULT_OK. Does nothing once the fragment is detached.
         */
        private void finishWithResult(int result) {
            Activity activity;
            Intent intent;
            activity = getActivity();
            if (activity == null)
                return;
            intent = activity.getIntent();
            intent.putExtra("value", result);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }

        /**
         * Builds and shows the limit dialog for one preference key. tipoLlanta 1 forces the
         * single-field layout and -1 picks 2, 4 or 5 fields. It loads the shared-value flag and
         * the stored values, fills the fields, wires the focus, editor-action and checkbox
         * listeners, and saves only when OK is pressed. It relies on the unit statics having been
         * set by the caller.
         */
        private void showLimitDialog(final String key, float defaultValue, final int tipoLlanta) {
            LayoutInflater inflater;
            final Activity activity = getActivity();
            if (activity == null)
                return;
            final SharedPreferences sharedPref = activity.getSharedPreferences("default", Context.MODE_PRIVATE);
            boolean useCustomVal = true;

            //la clave puede guardar otro tipo de valor (SCAN_PERIOD es int)
            try {
                // The flag defaults to true, so a key with nothing stored starts with one value
                // for all tires. For SCAN_PERIOD the int stored there makes getBoolean throw, and
                // the value stays true.
                useCustomVal = sharedPref.getBoolean(key, true);
            } catch (Exception ignored) {}
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            inflater = getLayoutInflater();
            // Worked cases: -1 with carType 0, premium and spare tire gives 5. carType 0 without
            // the spare gives 4, and any other carType gives 2. An explicit 1 passes through
            // unchanged.
            int tipo = tipoLlanta == -1 ? ((carType == 0) ? (MainActivity.premium && spareTire ? 5 : 4) : 2) : tipoLlanta;
            // Any tipo other than 4, 2 or 1 falls through to the 5-field layout.
            int refLayout = tipo == 4 ? R.layout.dialog_limits_4 : (tipo == 2 ? R.layout.dialog_limits_2 : (tipo == 1 ? R.layout.dialog_limits_1 : R.layout.dialog_limits_5));
            // Inflated without a parent because the dialog, not a view group, hosts it.
            View layout = inflater.inflate(refLayout, null);
            builder.setView(layout);
            TextView txtTitle = layout.findViewById(R.id.seekbar_text_title);
            txtTitle.setText(getString(R.string.text_seek_title, getCarName(carIndex)));
            useCustomCheck = layout.findViewById(R.id.dialog_checkBox);
            limitEdit1 = layout.findViewById(R.id.seekbar_text1);
            limitEdit2 = layout.findViewById(R.id.seekbar_text2);
            limitEdit3 = layout.findViewById(R.id.seekbar_text3);
            limitEdit4 = layout.findViewById(R.id.seekbar_text4);
            limitEdit5 = layout.findViewById(R.id.seekbar_text5);
            // Layouts without the checkbox skip this, and the rest of the code then treats the
            // value as shared.
            if (useCustomCheck != null) {
                //establecer la casilla de usar el mismo valor para todas las llantas
                useCustomCheck.setChecked(useCustomVal);
                if (useCustomVal) {
                    if (limitEdit2 != null)
                        limitEdit2.setEnabled(false);
                    if (limitEdit3 != null)
                        limitEdit3.setEnabled(false);
                    if (limitEdit4 != null)
                        limitEdit4.setEnabled(false);
                    if (limitEdit5 != null)
                        limitEdit5.setEnabled(false);
                }
            }

            //obtener los valores guardados para el mostrarlos
            if (key.equals("SCAN_PERIOD"))
                value1 = sharedPref.getInt(key, Math.round(defaultValue));
            else {
                // Per-tire values live under the key plus a slot digit, e.g. "max_press_c1_t0" to
                // "max_press_c1_t4". Each missing slot takes the default.
                value1 = sharedPref.getFloat(key + "0", defaultValue);
                value2 = sharedPref.getFloat(key + "1", defaultValue);
                value3 = sharedPref.getFloat(key + "2", defaultValue);
                value4 = sharedPref.getFloat(key + "3", defaultValue);
                value5 = sharedPref.getFloat(key + "4", defaultValue);
            }
            // Field 1 always shows value1. With a shared value, the other present fields are
            // overwritten with value1 so they show the same number. Otherwise each shows its own
            // stored slot.
            refreshLimitText(1, tipo);
            if (!useCustomVal) {
                if (limitEdit2 != null)
                    refreshLimitText(2, tipo);
                if (limitEdit3 != null)
                    refreshLimitText(3, tipo);
                if (limitEdit4 != null)
                    refreshLimitText(4, tipo);
                if (limitEdit5 != null)
                    refreshLimitText(5, tipo);
            } else {
                if (limitEdit2 != null) {
                    value2 = value1;
                    refreshLimitText(2, tipo);
                }
                if (limitEdit3 != null) {
                    value3 = value1;
                    refreshLimitText(3, tipo);
                }
                if (limitEdit4 != null) {
                    value4 = value1;
                    refreshLimitText(4, tipo);
                }
                if (limitEdit5 != null) {
                    value5 = value1;
                    refreshLimitText(5, tipo);
                }

            }
            // TYPE_CLASS_PHONE gives a numeric keypad that can also type signs and separators.
            // MeasureUtils.parseFloatSafe parses whatever text results.
            if (limitEdit1 != null) {
                limitEdit1.setInputType(InputType.TYPE_CLASS_PHONE);
                limitEdit1.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // Focus shows the bare number for editing, and losing focus restores the labelled
                // text.
                limitEdit1.setOnFocusChangeListener((v, hasFocus) -> onFocus1Changed(tipo, v, hasFocus));
                // onLimit1Action makes field 1 non-focusable after Done, so a tap must make it
                // focusable again before it can take focus.
                limitEdit1.setOnClickListener(v -> {
                    v.setFocusableInTouchMode(true);
                    v.requestFocus();
                });
                limitEdit1.setOnEditorActionListener((v, actionId, event) -> onLimit1Action(tipo, v, actionId, event));
            }
            if (limitEdit2 != null) {
                limitEdit2.setInputType(InputType.TYPE_CLASS_PHONE);
                limitEdit2.setImeOptions(EditorInfo.IME_ACTION_DONE);
                limitEdit2.setOnFocusChangeListener((v, hasFocus) -> onFocus2Changed(tipo, v, hasFocus));
                limitEdit2.setOnEditorActionListener((v, actionId, event) -> onLimit2Action(tipo, v, actionId, event));
            }
            if (limitEdit3 != null) {
                limitEdit3.setInputType(InputType.TYPE_CLASS_PHONE);
                limitEdit3.setImeOptions(EditorInfo.IME_ACTION_DONE);
                limitEdit3.setOnFocusChangeListener((v, hasFocus) -> onFocus3Changed(tipo, v, hasFocus));
                limitEdit3.setOnEditorActionListener((v, actionId, event) -> onLimit3Action(tipo, v, actionId, event));
            }
            if (limitEdit4 != null) {
                limitEdit4.setInputType(InputType.TYPE_CLASS_PHONE);
                limitEdit4.setImeOptions(EditorInfo.IME_ACTION_DONE);
                limitEdit4.setOnFocusChangeListener((v, hasFocus) -> onFocus4Changed(tipo, v, hasFocus));
                limitEdit4.setOnEditorActionListener((v, actionId, event) -> onLimit4Action(tipo, v, actionId, event));
            }
            if (limitEdit5 != null) {
                limitEdit5.setInputType(InputType.TYPE_CLASS_PHONE);
                limitEdit5.setImeOptions(EditorInfo.IME_ACTION_DONE);
                limitEdit5.setOnFocusChangeListener((v, hasFocus) -> onFocus5Changed(tipo, v, hasFocus));
                limitEdit5.setOnEditorActionListener((v, actionId, event) -> onLimit5Action(tipo, v, actionId, event));
            }
            if (useCustomCheck != null) {
                useCustomCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onCustomCheckChanged(tipo, buttonView, isChecked));
            }
            // OK goes through saveLimits. Cancel only dismisses, so edits made in the fields are
            // not stored, and the next dialog reloads from the file.
            builder.setPositiveButton(R.string.dialog_OK, (dialog, which) -> saveLimits(sharedPref, key, dialog, which));
            builder.setNegativeButton(R.string.dialog_Cancel, null);
            builder.create().show();
        }

        /**
         * Gaining focus shows the value without its unit (formatValue with false) so only the
         * number is edited. Losing focus goes back through refreshLimitText with its label.
         */
        private void onFocus1Changed(int tipoLlanta, View v, boolean hasFocus) {
            if (hasFocus)
                limitEdit1.setText(formatValue(value1, false));
            else
                refreshLimitText(1, tipoLlanta);
        }

        /**
         * On Done, parses field 1 back to stored units. In voltage mode it uses
         * MeasureUtils.getVoltageLevel; otherwise it divides through convertFromDisplay, so 207
         * typed with index 1 becomes about 30.02. With a shared value, the result is copied to
         * every present field. Returns true only for Done, consuming the action.
         */
        private boolean onLimit1Action(int tipoLlanta, TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                value1 = voltageMode ? MeasureUtils.getVoltageLevel(MeasureUtils.parseFloatSafe(limitEdit1.getText().toString()))
                        : convertFromDisplay(MeasureUtils.parseFloatSafe(limitEdit1.getText().toString()));
                Log.d("SettingsActivity", "tv0=" + value1);
                refreshLimitText(1, tipoLlanta);
                // A missing checkbox counts as checked, matching how showLimitDialog and
                // saveLimits treat it.
                if (useCustomCheck == null || useCustomCheck.isChecked()) {
                    if (limitEdit2 != null) {
                        value2 = value1;
                        refreshLimitText(2, tipoLlanta);
                    }
                    if (limitEdit3 != null) {
                        value3 = value1;
                        refreshLimitText(3, tipoLlanta);
                    }
                    if (limitEdit4 != null) {
                        value4 = value1;
                        refreshLimitText(4, tipoLlanta);
                    }
                    if (limitEdit5 != null) {
                        value5 = value1;
                        refreshLimitText(5, tipoLlanta);
                    }
                }
                // Dropping focus and focusability ends editing. The click listener set in
                // showLimitDialog restores focusability on the next tap.
                limitEdit1.clearFocus();
                limitEdit1.setFocusable(false);
                Context context = SettingsActivity.PreferencesFragment.this.getContext();
                if (context != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Closes the soft keyboard through the field's window token. This is skipped
                    // when the fragment has no context.
                    imm.hideSoftInputFromWindow(limitEdit1.getWindowToken(), 0);
                }
                return true;
            }
            return false;
        }

        /**
         * Same focus handling as field 1, for value2.
         */
        private void onFocus2Changed(int tipoLlanta, View v, boolean hasFocus) {
            if (hasFocus)
                limitEdit2.setText(formatValue(value2, false));
            else
                refreshLimitText(2, tipoLlanta);
        }

        /**
         * Fields 2 to 5 have no voltage branch and always convert through convertFromDisplay. They
         * stay focusable after Done, so they need no click handler.
         */
        private boolean onLimit2Action(int tipoLlanta, TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                value2 = convertFromDisplay(MeasureUtils.parseFloatSafe(limitEdit2.getText().toString()));
                refreshLimitText(2, tipoLlanta);
                limitEdit2.clearFocus();
                Context context = SettingsActivity.PreferencesFragment.this.getContext();
                if (context != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(limitEdit2.getWindowToken(), 0);
                }
                return true;
            }
            return false;
        }

        /**
         * Same focus handling as field 1, for value3.
         */
        private void onFocus3Changed(int tipoLlanta, View v, boolean hasFocus) {
            if (hasFocus)
                limitEdit3.setText(formatValue(value3, false));
            else
                refreshLimitText(3, tipoLlanta);
        }

        /**
         * Same Done handling as field 2, for value3 and limitEdit3.
         */
        private boolean onLimit3Action(int tipoLlanta, TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                value3 = convertFromDisplay(MeasureUtils.parseFloatSafe(limitEdit3.getText().toString()));
                refreshLimitText(3, tipoLlanta);
                limitEdit3.clearFocus();
                Context context = SettingsActivity.PreferencesFragment.this.getContext();
                if (context != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(limitEdit3.getWindowToken(), 0);
                }
                return true;
            }
            return false;
        }

        /**
         * Same focus handling as field 1, for value4.
         */
        private void onFocus4Changed(int tipoLlanta, View v, boolean hasFocus) {
            if (hasFocus)
                limitEdit4.setText(formatValue(value4, false));
            else
                refreshLimitText(4, tipoLlanta);
        }

        /**
         * Same Done handling as field 2, for value4 and limitEdit4.
         */
        private boolean onLimit4Action(int tipoLlanta, TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                value4 = convertFromDisplay(MeasureUtils.parseFloatSafe(limitEdit4.getText().toString()));
                refreshLimitText(4, tipoLlanta);
                limitEdit4.clearFocus();
                Context context = SettingsActivity.PreferencesFragment.this.getContext();
                if (context != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(limitEdit4.getWindowToken(), 0);
                }
                return true;
            }
            return false;
        }

        /**
         * Same focus handling as field 1, for value5.
         */
        private void onFocus5Changed(int tipoLlanta, View v, boolean hasFocus) {
            if (hasFocus)
                limitEdit5.setText(formatValue(value5, false));
            else
                refreshLimitText(5, tipoLlanta);
        }

        /**
         * Same Done handling as field 2, for value5 and limitEdit5.
         */
        private boolean onLimit5Action(int tipoLlanta, TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                value5 = convertFromDisplay(MeasureUtils.parseFloatSafe(limitEdit5.getText().toString()));
                refreshLimitText(5, tipoLlanta);
                limitEdit5.clearFocus();
                Context context = SettingsActivity.PreferencesFragment.this.getContext();
                if (context != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(limitEdit5.getWindowToken(), 0);
                }
                return true;
            }
            return false;
        }

        /**
         * Field 1 is redrawn because its label depends on the checkbox: "all" plus the first-tire
         * text when shared, the first-tire text alone otherwise. Only the enabled state of fields
         * 2 to 5 changes, and their values are left as they are.
         */
        private void onCustomCheckChanged(int tipoLlanta, CompoundButton buttonView, boolean isChecked) {
            refreshLimitText(1, tipoLlanta);
            if (isChecked) {
                if (limitEdit2 != null)
                    limitEdit2.setEnabled(false);
                if (limitEdit3 != null)
                    limitEdit3.setEnabled(false);
                if (limitEdit4 != null)
                    limitEdit4.setEnabled(false);
                if (limitEdit5 != null)
                    limitEdit5.setEnabled(false);
            } else {
                if (limitEdit2 != null)
                    limitEdit2.setEnabled(true);
                if (limitEdit3 != null)
                    limitEdit3.setEnabled(true);
                if (limitEdit4 != null)
                    limitEdit4.setEnabled(true);
                if (limitEdit5 != null)
                    limitEdit5.setEnabled(true);
            }
        }

        /**
         * SCAN_PERIOD is saved as a rounded int, e.g. 59.6 becomes 60. Other keys store the shared
         * flag under the key itself and value1 under slot "0". Slots 1 to 4 are written only when
         * the value is not shared and the field exists. Stale slots left by a shared save are not
         * read while the flag stays true.
         */
        private void saveLimits(SharedPreferences sharedPref, String key, DialogInterface dialog, int which) {
            SharedPreferences.Editor edit = sharedPref.edit();
            if (key.equals("SCAN_PERIOD"))
                edit.putInt(key, Math.round(value1));
            else {
                boolean vc = useCustomCheck != null ? useCustomCheck.isChecked() : true;
                edit.putBoolean(key, vc);
                // Values pass through MeasureUtils.roundToDecimals with one more place than the
                // display uses. With index 1 (0 display decimals), that is 1 place.
                edit.putFloat(key + "0", MeasureUtils.roundToDecimals(value1, decimalPlaces + 1));
                if (!vc) {
                    if (limitEdit2 != null)
                        edit.putFloat(key + "1", MeasureUtils.roundToDecimals(value2, decimalPlaces + 1));
                    if (limitEdit3 != null)
                        edit.putFloat(key + "2", MeasureUtils.roundToDecimals(value3, decimalPlaces + 1));
                    if (limitEdit4 != null)
                        edit.putFloat(key + "3", MeasureUtils.roundToDecimals(value4, decimalPlaces + 1));
                    if (limitEdit5 != null)
                        edit.putFloat(key + "4", MeasureUtils.roundToDecimals(value5, decimalPlaces + 1));
                }
            }
            // apply writes in the background. loadConfig runs right after, on the same
            // SharedPreferences object.
            edit.apply();
            MainActivity.instance.loadConfig(true);
        }

        // muestra en el campo indicado (1-5) su valor con la etiqueta según el tipo de diálogo
        private void refreshLimitText(int field, int tipoLabel) {
            // Field 1's prefix depends on the shared flag, voltage mode and layout type. Shared,
            // not voltage: type 1 shows the bare value, type 2 gets "all" plus the 2-tire first
            // label, and others get "all" plus the 5-tire first label. Otherwise the 2-tire label
            // is used for voltage or type 2, and the 5-tire label for the rest. Field 2 picks a 2-
            // or 5-tire label, and fields 3 to 5 use only 5-tire labels.
            String text;
            EditText edit;
            int resource;
            switch (field) {
                case 1:
                    text = formatValue(value1);
                    if (!voltageMode && ((useCustomCheck == null) || useCustomCheck.isChecked())) {
                        switch (tipoLabel) {
                            case 1:
                                break;
                            case 2:
                                resource = R.string.text_seek_all;
                                text = getString(resource) + getString(R.string.text_seek_2_0) + text;
                                break;
                            default:
                                resource = R.string.text_seek_all;
                                text = getString(resource) + getString(R.string.text_seek_5_0) + text;
                                break;
                        }
                    } else {
                        resource = (voltageMode || tipoLabel == 2) ? R.string.text_seek_2_0 : R.string.text_seek_5_0;
                        text = getString(resource) + text;
                    }
                    edit = limitEdit1;
                    break;
                case 2:
                    text = formatValue(value2);
                    resource = (tipoLabel == 2) ? R.string.text_seek_2_1 : R.string.text_seek_5_1;
                    text = getString(resource) + text;
                    edit = limitEdit2;
                    break;
                case 3:
                    text = formatValue(value3);
                    resource = R.string.text_seek_5_2;
                    text = getString(resource) + text;
                    edit = limitEdit3;
                    break;
                case 4:
                    text = formatValue(value4);
                    resource = R.string.text_seek_5_3;
                    text = getString(resource) + text;
                    edit = limitEdit4;
                    break;
                case 5:
                    text = formatValue(value5);
                    resource = R.string.text_seek_5_4;
                    text = getString(resource) + text;
                    edit = limitEdit5;
                    break;
                default:
                    return;
            }
            // Fields missing from the layout just drop the text built above. Field numbers outside
            // 1 to 5 returned earlier.
            if (edit == null)
                return;
            edit.setText(text);
        }

        // convierte el valor a la unidad seleccionada; units[0] = false omite la unidad
        String formatValue(float v, boolean... units) {
            // Display = unitOffset + unitScale × v, formatted to decimalPlaces. With no flag or
            // true, the unit label is appended after a space, or "V" in voltage mode. With false,
            // the unit is omitted.
            String value;
            float val = unitOffset + unitScale * v;
            value = MeasureUtils.formatNumber(val, decimalPlaces);
            // In voltage mode the formatted number is parsed as a byte, so it must be an integer
            // from -128 to 127, or Byte.parseByte throws NumberFormatException.
            if (voltageMode)
                if (units.length > 0 && !units[0])
                    value = MeasureUtils.formatCellVoltage(Byte.parseByte(value));
                else
                    value = MeasureUtils.formatCellVoltage(Byte.parseByte(value)) + "V";
            else if (units.length == 0 || units[0])
                value += (unitLabel != null ? " " + unitLabel : "");

            return value;
        }

        /**
         * Inverse of formatValue: (149 - 32) / 1.8 = 65. unitScale is non-zero here because every
         * dialog branch of onPreferenceTreeClick sets it before the dialog opens.
         */
        float convertFromDisplay(float v) {
            float val = v - unitOffset;
            // Pressure example: 207 shown with index 1 returns 207 / 6.89476 ≈ 30.02 in stored
            // units.
            return val / unitScale;
        }

        /**
         * Looks up "car_name<carIndex>". Falls back to the new-vehicle text when the name is
         * missing or empty, or when the fragment has no activity.
         */
        private String getCarName(int carIndex) {
            Activity activity = getActivity();
            String val;
            if (activity == null)
                return getString(R.string.text_new_vehicle);
            final SharedPreferences sharedPref = activity.getSharedPreferences("default", Context.MODE_PRIVATE);
            val = sharedPref.getString("car_name" + carIndex, "");
            if (val == null || val.length() <= 0)
                val = getString(R.string.text_new_vehicle);
            return val;
        }
    }
}
