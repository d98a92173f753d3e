/*
 * Runs a tire-pressure monitor screen: a one-second loop on the main thread starts a Bluetooth LE
 * scan whenever its counter wraps to zero, and each advertisement named "TPMS…" becomes a hex
 * packet. The packet is matched to registered sensor slots by the last six characters of the name,
 * parsed into pressure, temperature and voltage, checked against per-slot limits, logged and
 * pushed to the car fragment in the container. Sensor slots are flat parallel arrays rebuilt by
 * loadConfig(true) from the "default" SharedPreferences, each slot holding a code of car*100 +
 * sensor index, and saveSensors writes changed readings back. Location permission must be held
 * before onCreate passes its gate; otherwise setup waits for the permission result, which restarts
 * the activity. Static flags set by callbacks (pendingSensorName, purchaseCompleted,
 * restartRequested) are acted on during loop ticks, and the premium flag gates ads,
 * picture-in-picture, the on-screen log and the spare-tire slot.
 */
package com.ralvavio.lighttpms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ralvavio.AppServices;
import com.ralvavio.MeasureUtils;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.l;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Holds all sensor state in instance arrays that are indexed by slot, while static fields carry
 * flags that other screens and callbacks set and the loop tick reads.
 */
public class MainActivity extends androidx.appcompat.app.AppCompatActivity {

    public static final String K_NCAR = "ncar";         //Número de auto seleccionado actualmente
    public static final String K_MCAR = "mcar";         //Número de autos configurados

    /**
     * Product id for the ads-removal purchase, launched from settings result 5. handlePurchase
     * matches it in lowercase against purchase.e().
     */
    private static final String K_REMOVE_ADS =  "noads";
    /**
     * Product id for the repeatable purchase, launched from settings result 4. It is consumed
     * after purchase so that it can be bought again.
     */
    private static final String K_RETURN_FEE = "donation";

    //Permisos obligatorios
    private static final String[] REQ_PERM = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Loaded from the "premium" preference in loadPreferences. The billing callbacks flip it, save
     * it with commit() and restart the activity so the new value takes effect everywhere.
     */
    protected static boolean premium = false; //Versión completa activada
    protected static boolean showElapsed = false; //Mostrar tiempo transcurrido
    //Hay un diálogo abierto (evita entrar en modo PiP)
    public static boolean dialogShown;
    /**
     * Set by onPurchasesUpdated on response code 0, then cleared by the next onLoopTick, which
     * shows the thanks dialog.
     */
    public static boolean purchaseCompleted;
    /**
     * Read only in onRestartConfirmed, which restarts the activity after the thanks dialog only
     * when this is 0.
     */
    public static int settingsMode;
    /**
     * Polled on each loop tick; when set, it is cleared and scanning stops before the activity
     * restarts.
     */
    public static boolean restartRequested;
    /**
     * Assigned at the start of onCreate, before super.onCreate, so the field already points at the
     * new activity while it is still being created.
     */
    public static MainActivity instance;

    /**
     * Written by handleScanResult when a free position exists, then consumed and nulled on the
     * next onLoopTick, which asks whether to assign the sensor.
     */
    public static String pendingSensorName; //Sensor no registrado

    /**
     * Starts true and is cleared in onCreate only once the location permission is held. While it
     * stays true, onResume and onStop skip all monitoring work.
     */
    private boolean permP = true; //Solicitud de permisos en curso
    /**
     * Set by onPause and read by onResume, which then reloads preferences and rechecks the theme.
     * Nothing in this class resets it to false.
     */
    private boolean paused;
    private boolean powerSaving; //Modo ahorro de batería
    /**
     * Car index of the fragment on screen, taken in initMonitoring. Slots whose code / 100 equals
     * it count as the current car for alerts, pushes and free-position counting.
     */
    int currCar;
    /**
     * Car picked from K_NCAR and clamped to the highest car index in loadPreferences. Its "C<n>_t"
     * type chooses the fragment class at creation.
     */
    private int selectedCar;
    /**
     * Reset by startScanning and by every reading that parses. loopTask finishes the activity when
     * it is older than 600000 ms and powerSaving is on.
     */
    private long lastDataTime; //Registro del último código recibido
    /**
     * True only when allowPip is on and the window is already in PiP mode at creation. Because
     * allowPip needs premium, it is false for every non-premium run.
     */
    private boolean inPip;
    /**
     * When on, an alert brings a non-resumed activity back to the front before flashing.
     */
    private boolean allowMaxInPip;
    private boolean vibrationAlerts;
    private boolean voiceAlerts;

    private int gtheme; //Tema del usuario (0=automático, 1=siempre claro, 2=siempre oscuro)
    private boolean allowPip; //Permitir PiP
    private boolean showLog; //Permitir registro de actividad

    /**
     * Time of the last Back press that showed the toast, used to detect a second press within 2000
     * ms.
     */
    private long lastBackPress; //Registro de tiempo para detectar confirmación
    /**
     * Built and connected in onCreate, used by the purchase handlers and launchPurchase, and
     * dropped in onDestroy.
     */
    private com.android.billingclient.api.c_2 billingClient;
    /**
     * Newest-first log text capped at 50 lines. onSaveInstanceState stores it so a recreated
     * activity can show the same log.
     */
    private String logText;
    /**
     * Previous log message. appendLog drops a new message equal to it, so a repeating event is
     * logged once until a different message arrives.
     */
    private String lastLogMessage;
    private int colorMode; //0=modo nocturno, 1=modo diurno
    /**
     * Parsed readings are in psi: 0 leaves them as parsed, 1 multiplies by 6.89476 and 2 by
     * 0.0689476. The value also indexes the pref_unid_press_a label array.
     */
    private short pressUnit; //Tipo de unidad de presión elegida por el usuario
    /**
     * Parsed temperatures are in Celsius; 1 converts them to Fahrenheit. The value also indexes
     * the pref_unid_temp_a label array.
     */
    private short tempUnit; //Tipo de unidad de temperatura elegida por el usuario
    /**
     * Only read when premium. It lets a type-0 car accept a fifth sensor in handleScanResult.
     */
    private boolean spareTire; //Reservar una posición para la llanta de repuesto

    /**
     * Per-slot alarm limits filled in loadSensorPrefs and compared in alarmType. Each array has
     * length sCount and is reallocated by loadConfig(true).
     */
    private float[] maxPress;
    private float[] minPress;
    private byte[] minVolt;
    private float[] maxTemp;
    /**
     * Offset added to each parsed pressure in parseSensorData before the alarm check, so the
     * displayed value and the alarms both use the shifted value.
     */
    private float[] deltaPress; //Delta de presión

    /**
     * Bound only when showLog is on, so every use checks for null.
     */
    private TextView logView;
    /**
     * Looked up only outside PiP. When it is used for a non-premium load, inPip is false, so the
     * lookup has already happened.
     */
    private AdView adView;

    // Instancia de Text to Speech
    private TextToSpeech tts = null;

    /**
     * Registered as a field initializer, so the registration happens before the activity starts.
     * Results from both settings launches go to onSettingsResult.
     */
    ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onSettingsResult(result));

    /**
     * Back first tries to move into picture-in-picture. Otherwise it needs two presses less than
     * 2000 ms apart to stop scanning and finish.
     */
    @Override
    public void onBackPressed() {

        if (enterPip()) return;

        // Example: a press at t shows the toast; a press at t+1500 exits; a press at t+2500 shows
        // the toast again and becomes the new reference time.
        if (lastBackPress + 2000 > System.currentTimeMillis()) {
            stopScanning();
            finish();
            return;
        }
        Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
        lastBackPress = System.currentTimeMillis();
    }

    /**
     * Sets up billing, then passes the location-permission gate, loads preferences and theme,
     * commits the car fragment, starts ads and monitoring, creates text-to-speech and restores the
     * saved log. Everything after the gate runs only when the permission is already granted.
     */
    @SuppressLint("ApplySharedPref")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        instance = this; //Referencia a la instancia actual de MainActivity
        super.onCreate(savedInstanceState);
        // establish connection to the billing client
        com.android.billingclient.api.c_2.a_2 billingClientBuilder = com.android.billingclient.api.c_2.f(this);

        billingClientBuilder.b();
        // Purchase updates go to onPurchasesUpdated, which only raises flags or consumes items;
        // the premium flag changes in handlePurchase.
        billingClientBuilder.c((billingResult, purchases) -> MainActivity.this.onPurchasesUpdated(billingResult, purchases));

        billingClient = billingClientBuilder.a();
        // On the connection callback a(), response code 0 leads to a query of "inapp" purchases.
        // Any other code leaves premium as loaded from preferences.
        billingClient.i(new com.android.billingclient.api.e() {

            @Override
            public void a(g billingResult) {

                int responseCode = billingResult.a();
                if (responseCode == 0) {

                    billingClient.g("inapp", (billingResult2, purchases) -> {

                        handlePurchases(billingResult2, purchases);
                    });
                }
            }

            @Override
            public void b() {
            }

            // Runs handlePurchase on every returned purchase. If none of them is a completed
            // ads-removal item while premium is set, premium is revoked, saved and the activity
            // restarts without scanning.
            private void handlePurchases(g billingResult, List purchases) {
                boolean matched = false;
                for (Purchase purchase : (List<Purchase>) purchases) {
                    if (MainActivity.this.handlePurchase(purchase)) {
                        matched = true;
                    }
                }
                if (!matched && premium) {
                    premium = false;

                    SharedPreferences.Editor editor = getSharedPreferences("default", MODE_PRIVATE).edit();
                    editor.putBoolean("premium", premium);
                    // commit() writes synchronously, so the restarted instance reads the new value
                    // in loadPreferences.
                    editor.commit();
                    stopScanning();
                    restartActivity();
                }
            }
        });

        // Below Android 6 the permission is granted at install, so the gate is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Android 6+

            if (checkSelfPermission(REQ_PERM[0]) != PackageManager.PERMISSION_GRANTED) { //Mostrar una explicación adicional para el usuario?

                // When a rationale is due, the request is sent only after the explanation dialog
                // is dismissed; otherwise it is sent at once.
                if (shouldShowRequestPermissionRationale(REQ_PERM[0])) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.text_permissions).setPositiveButton(R.string.dialog_OK, null);
                    builder.setOnDismissListener(dialog -> requestLocationPermission(dialog));
                    builder.create().show();
                } else {
                    requestLocationPermission(null);
                }
                // The rest of setup is skipped. onRequestPermissionsResult restarts the activity
                // on grant, and that new instance passes the gate.
                permP = true;
                return;
            }
        }
        permP = false;

        MeasureUtils.migrateSettings(this, "default");

        loadPreferences();

        inPip = false;

        // isInPictureInPictureMode exists from Android 8. A window already in PiP at creation gets
        // the compact PiP fragment instead of the full tile pair.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android 8+

            if (allowPip && isInPictureInPictureMode()) {
                inPip = true;
            }
        }

        setContentView(R.layout.activity_main);

        final int orientation = getResources().getConfiguration().orientation;

        // The layout type of the selected car decides which fragment class is shown; an unknown
        // type falls back to Tile0.
        int type = getSharedPreferences("default", MODE_PRIVATE).getInt("C" + selectedCar + "_t", 0);
        //Compruebe si el modo diurno debe activarse
        if (gtheme == 0) { //Automático

            Calendar currentTime = Calendar.getInstance();
            // Day mode holds for hours 7 through 17: at 06:59 the result is 0 (night), at 07:00 it
            // is 1, and at 18:00 it is 0 again.
            this.colorMode = (currentTime.get(Calendar.HOUR_OF_DAY) < 18 && currentTime.get(Calendar.HOUR_OF_DAY) > 6) ? 1 : 0;
        } else if (gtheme == 1) {
            colorMode = 1;
        } else {
            colorMode = 0;
        }
        if (showLog) logView = findViewById(R.id.log);
        // Runs after colorMode is decided and logView is bound, because it paints both the window
        // background and the log text.
        this.applyTheme();
        if (inPip) {
            BaseCarFragment pipFragment;
            switch (type) {
                case 1:
                    pipFragment = new Tile1PipFragment();
                    break;
                case 2:
                    pipFragment = new Tile2PipFragment();
                    break;
                case 3:
                    pipFragment = new Tile3PipFragment();
                    break;
                default:
                    pipFragment = new Tile0PipFragment();
                    break;
            }
            pipFragment.prepareCar(selectedCar, colorMode, orientation);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, pipFragment);
            transaction.commitNow();
        } else {
            // Two instances per type let selectFragment hand back a different instance when
            // switching between cars of the same type.
            defaultFragment = new Tile0Fragment();
            defaultFragmentAlt = new Tile0Fragment();
            typeOneFragment = new Tile1Fragment();
            typeOneFragmentAlt = new Tile1Fragment();
            typeTwoFragment = new Tile2Fragment();
            typeTwoFragmentAlt = new Tile2Fragment();
            typeThreeFragment = new Tile3Fragment();
            typeThreeFragmentAlt = new Tile3Fragment();

            FragmentTransaction transaction;
            Fragment selectedFragment;

            switch (type) {
                case 1:
                    ((Tile1Fragment) typeOneFragment).prepareCar(selectedCar, colorMode, orientation);
                    transaction = getSupportFragmentManager().beginTransaction();
                    selectedFragment = typeOneFragment;
                    break;
                case 2:
                    ((Tile2Fragment) typeTwoFragment).prepareCar(selectedCar, colorMode, orientation);
                    transaction = getSupportFragmentManager().beginTransaction();
                    selectedFragment = typeTwoFragment;
                    break;
                case 3:
                    ((Tile3Fragment) typeThreeFragment).prepareCar(selectedCar, colorMode, orientation);
                    transaction = getSupportFragmentManager().beginTransaction();
                    selectedFragment = typeThreeFragment;
                    break;
                default:
                    ((Tile0Fragment) defaultFragment).prepareCar(selectedCar, colorMode, orientation);
                    transaction = getSupportFragmentManager().beginTransaction();
                    selectedFragment = defaultFragment;
                    break;
            }
            // commitNow makes the fragment findable at once, which initMonitoring relies on
            // through getCurrentFragment a few lines later.
            transaction.replace(R.id.fragment_container, selectedFragment);
            transaction.commitNow();
        }

        if (logView != null) {

            logView.setMovementMethod(new ScrollingMovementMethod());
        }

        //Evitar que la pantalla se apague:
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Ajustar el diseño en función de la pantalla y la configuración actual
        final View container = this.findViewById(R.id.fragment_container);
        if (container != null) {
            // Waits for the first layout so the container has real pixel sizes before the log
            // space is decided.
            container.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                            int height = container.getHeight(); //Altura en píxeles
                            int width = container.getWidth(); //Anchura en píxeles

                            // Unregistering on the first call makes the resize run once. Without
                            // it, setting the layout params would trigger this listener again on
                            // every layout.
                            container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            if (orientation == Configuration.ORIENTATION_PORTRAIT && showLog) {
                                //Mostrar el registro si sobra espacio vertical
                                if (height * 1.0f / width > 1.5f) {
                                    if (logView != null) logView.setVisibility(View.VISIBLE);
                                    ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) container.getLayoutParams();
                                    param.height = (int) (width * 1.5f);
                                    container.setLayoutParams(param);
                                }
                            }
                        }
                    });
        }

        if (!inPip) adView = findViewById(R.id.adView);
        //Ocultar banner para la versión completa
        if (!premium) {
            //Solicitud de banner
            MobileAds.initialize(this, initializationStatus -> {
            });

            final AdRequest adRequest = new AdRequest.Builder().build(); //Construir una solicitud para banner

            // Reached only when not premium, where inPip is false, so adView has been looked up
            // above.
            adView.loadAd(adRequest);
        } else if (adView != null) adView.setVisibility(View.INVISIBLE);
        // Runs after the fragment commit, because it refreshes the fragment's slots and reads its
        // car index.
        initMonitoring();
        if (!premium) {
            AppServices.setConfig(new AppServices.Config(15, 45));
            AppServices.init(this);
            AppServices.start(this);
        }

        // Initialization is asynchronous; onTtsInit chooses the language or drops the engine.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                MainActivity.this.onTtsInit(status);

            }
        });
        // Restores the log text and the dedupe key after recreation, so an identical next message
        // is still suppressed.
        if (savedInstanceState != null) {
            logText = savedInstanceState.getString("log");
            if (logText != null) {
                if (logView != null) {
                    logView.setText(logText);
                    logView.scrollTo(0, 0);
                }
                lastLogMessage = savedInstanceState.getString("last_log");
            }
        }
    }

    /**
     * Only saves the log; sensor data persists through saveSensors.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedData) {
        super.onSaveInstanceState(savedData);
        if (logText != null) savedData.putString("log", logText);
        if (lastLogMessage != null) savedData.putString("last_log", lastLogMessage);
    }

    /**
     * stopScanning also flushes unsaved readings through saveSensors before the engine is shut
     * down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient != null && billingClient.d()) {
            billingClient.c();

            billingClient = null;
        }
        stopScanning();

        if (tts != null) { //Detener Text to Speech
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    // Comprobar si la configuración ha cambiado en el panel de preferencia
    @Override
    protected void onPause() {

        paused = true;
        super.onPause();
    }

    /**
     * Returns true only for a completed ads-removal purchase, which the startup check counts as
     * proof of premium. Consumable purchases are consumed and return false.
     */
    @SuppressLint("ApplySharedPref")
    private boolean handlePurchase(Purchase purchase) {
        if (purchase.e().contains(K_REMOVE_ADS.toLowerCase())) {
            if (purchase.b() != 1) //Compra no completada
                return false;
            if (!purchase.f()) {

                com.android.billingclient.api.a_2.a_3 params =
                        com.android.billingclient.api.a_2.b();
                params.b(purchase.c());

                com.android.billingclient.api.a_2 acknowledgePurchaseParams = params.a();
                billingClient.a(acknowledgePurchaseParams, purchaseListener);
            }
            SharedPreferences.Editor editor;
            // Restarts only on the first change to premium. Later startup checks find premium
            // already set and return without restarting, so they cannot loop.
            if (!premium) {
                premium = true;
                editor = getSharedPreferences("default", MODE_PRIVATE).edit();
                editor.putBoolean("premium", premium);
                editor.commit();
                stopScanning();
                restartActivity();
            }
            return true;
        }
        if (purchase.e().contains(K_RETURN_FEE.toLowerCase())) {
            // Consumes when b() is neither 0 nor 2; the consume result is read and discarded.
            if (purchase.b() != 0 && purchase.b() != 2) {

                h.a_2 acc = h.b();
                acc.b(purchase.c());
                h consumeParams = acc.a();

                billingClient.b(consumeParams, (billingResult, purchaseToken) -> billingResult.a());
            }
        }
        return false;
    }

    /**
     * Request code 1 comes from requestLocationPermission. A grant restarts the activity; a denial
     * shows a dialog and finishes on dismissal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    restartActivity();
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    // From Android 10 a different explanation string is shown.
                    builder.setMessage((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? R.string.text_permissions_err_b : R.string.text_permissions_err_a)).setPositiveButton(R.string.dialog_OK, null);
                    builder.setOnDismissListener(dialog -> exitOnDenied(dialog));
                    builder.create().show();
                }
            }
            break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {

        // Nothing was set up in onCreate while the permission was pending, so there is nothing to
        // refresh.
        if (permP) { //Awaiting permissions
            super.onResume();
            return;
        }

        // Only a resume after onPause reloads preferences; the first resume after creation uses
        // what onCreate loaded.
        if (paused) {
            loadPreferences();
            Fragment currentFragment = getCurrentFragment();

            //Revisar si el tema ha cambiado:
            int newColorMode = 0;
            // In automatic mode applyTheme runs on every such resume, even when the mode stays the
            // same, because the window background may still show flash colors.
            if (gtheme == 0) { //Automatico

                Calendar currentTime = Calendar.getInstance();
                if (currentTime.get(Calendar.HOUR_OF_DAY) < 18 && currentTime.get(Calendar.HOUR_OF_DAY) > 6) newColorMode = 1;
                this.applyTheme();
            } else if (gtheme == 1) { //Siempre Claro
                newColorMode = 1;
            }

            // The fragment is told only on a change, so its own colors follow the same index as
            // the window.
            if (newColorMode != colorMode) {
                colorMode = newColorMode;
                this.applyTheme();
                if (currentFragment instanceof BaseCarFragment) ((BaseCarFragment) currentFragment).setThemeIndex(colorMode);
            }
        }
        super.onResume();
    }

    @Override
    protected void onStop() {

        if (permP) {
            super.onStop();
            return;
        }
        // In PiP, stopping arms a 3-tick countdown: the loop runs it down to 2, 1, 0 and finishes
        // the activity about three seconds later.
        if (inPip) setCountdown();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing window focus tries to shrink into PiP; enterPip itself rejects the cases where
        // PiP is off, already active or a dialog is up.
        if (!hasFocus) enterPip();
    }

    /**
     * Needs Android 8, PiP not active, no open dialog and allowPip (premium only). The window
     * ratio is 3 wide by 4 tall.
     */
    private boolean enterPip() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !inPip && !dialogShown && allowPip) {
            try {
                enterPictureInPictureMode(new PictureInPictureParams.Builder()
                        .setAspectRatio(new Rational(3, 4))
                        .build());
            } catch (Exception e) {
                return false;
            }
            // Reports true when PiP was entered; if entering it threw, Back goes on as without PiP.
            return true;
        } else return false;
    }

    /**
     * Code 0 only raises purchaseCompleted; the thanks dialog appears on the next loop tick. For
     * code 7, only the first listed purchase is checked.
     */
    private void onPurchasesUpdated(g billingResult, List purchases) {
        switch (billingResult.a()) {
            case 0: //OK
                setPurchaseCompleted();
                break;
            case 7: //Item already owned
                //check if it contains previous purchases
                // for "donation"
                if (purchases != null &&
                        purchases.get(0) != null &&
                        ((Purchase) purchases.get(0)).e().contains(K_RETURN_FEE.toLowerCase())) {
                    //consume the purchase so it could be bought again
                    h.a_2 acc = h.b();
                    acc.b(((Purchase) purchases.get(0)).c());
                    h consumeParams = acc.a();

                    billingClient.b(consumeParams, (billingResult2, purchaseToken) -> billingResult2.a());
                }
                break;
            default:
                // Handle any other error codes.
        }
    }

    private void setPurchaseCompleted() {
        purchaseCompleted = true;
    }

    /**
     * The dialog argument exists only so this fits the dismiss-listener signature. Request code 1
     * is the one onRequestPermissionsResult handles.
     */
    private void requestLocationPermission(DialogInterface dialog) {
        requestPermissions(REQ_PERM, 1);
    }

    /**
     * On success, a supported two-letter language code or English is chosen and checked against
     * the engine. Missing or unsupported data drops the engine, which silences later alerts.
     */
    private void onTtsInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            Locale defaultLocale = Locale.getDefault();
            String language = defaultLocale.getLanguage();
            // The first two letters of the language pick the locale. Listed languages use their
            // own code, Chinese for Taiwan or Hong Kong maps to zh_TW and other Chinese to zh, and
            // everything else uses English.
            String prefix = language.substring(0, 2);
            Locale selectedLocale = null;
            if (prefix.equals("ar")
                    || prefix.equals("cs")
                    || prefix.equals("fi")
                    || prefix.equals("fr")
                    || prefix.equals("de")
                    || prefix.equals("hi")
                    || prefix.equals("hu")
                    || prefix.equals("in")
                    || prefix.equals("it")
                    || prefix.equals("ja")
                    || prefix.equals("ko")
                    || prefix.equals("pl")
                    || prefix.equals("pt")
                    || prefix.equals("ru")
                    || prefix.equals("es")
                    || prefix.equals("uk")
                    || prefix.equals("vi"))
                selectedLocale = new Locale(prefix);
            else if (prefix.equals("zh")) {
                if (defaultLocale.getCountry().equals("TW")) selectedLocale = new Locale("zh", "TW");
                else if (defaultLocale.getCountry().equals("HK")) selectedLocale = new Locale("zh", "TW");
                else selectedLocale = new Locale("zh"); //Chino simplificado
            } else selectedLocale = new Locale("en");

            // The check must pass before setLanguage, since the chosen locale may not be installed
            // even when the code is in the list.
            int result = tts.isLanguageAvailable(selectedLocale);

            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                // El idioma no está instalado:
                Toast.makeText(this, R.string.dialog_no_TTS, Toast.LENGTH_SHORT).show();
                // With tts null, speakMessage returns at once, so voice alerts end for this
                // activity instance.
                tts.shutdown();
                tts = null;
            } else {
                tts.setLanguage(selectedLocale);
            }

        } else Log.e("MainActivity", "TTS error: " + status);
    }

    private void exitOnDenied(DialogInterface dialog) {
        finish();
    }

    /**
     * Positive-button handler of the thanks dialog. A restart applies the new premium state to
     * ads, PiP and the log.
     */
    private void onRestartConfirmed(DialogInterface dialogInterface, int i) {

        if (settingsMode == 0) {
            stopScanning();
            restartActivity();
        }
    }

    /**
     * Shows the assign-sensor dialog for an unregistered name. It is skipped in PiP, when the
     * fragment is hidden or in change mode, or when a 6-character id is already pending.
     */
    private void askAssignSensor(String id, Fragment currentFragment) {
        if (inPip) return;
        if (!(currentFragment instanceof BaseCarFragment)) throw new RuntimeException("Clase desconocida");

        final BaseCarFragment fragment = (BaseCarFragment) currentFragment;
        if (fragment.isHidden()) return;
        if (fragment.changeMode) return;
        if (fragment.pendingSensorId != null && fragment.pendingSensorId.length() == 6)
            return; //Ya hay un sensor en espera de asignación

        // The id kept for assignment is the name's last six characters; for a name "ABCDEFGHIJKL"
        // it is "GHIJKL".
        fragment.pendingSensorId = id.substring(id.length() - 6);
        fragment.pendingScanCount = 60;
        // Setting dialogShown stops enterPip from entering PiP while the dialog is open; the
        // dismiss listener clears it.
        dialogShown = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(fragment.pendingSensorId + " (" + id + ") : " + getString(R.string.dialog_q1));
        // Yes keeps the pending id and puts the fragment in scan mode; No or a plain dismiss
        // leaves scanMode false, so the dismiss listener clears the id.
        builder.setPositiveButton(R.string.dialog_yes, (dialogInterface, i) -> {

            fragment.scanMode = true;
        });
        builder.setNegativeButton(R.string.dialog_no, null); //Ignora el sensor actual.
        builder.setOnDismissListener(dialogInterface -> {

            if (!fragment.scanMode) fragment.pendingSensorId = null;
            dialogShown = false;

        });
        builder.show();
    }

    /**
     * Gets the adapter and LE scanner on first use and caches them. A missing adapter or scanner,
     * or a disabled adapter, sets signalLevel to -1. Otherwise any running scan is stopped, and a
     * new one starts when enable is true.
     */
    private void setBleScan(final boolean enable) {
        // Acceso al adaptador Bluetooth:
        if (svAdapter == null) {
            final BluetoothManager svManager = (BluetoothManager) getApplicationContext().getSystemService(BLUETOOTH_SERVICE);
            if (svManager != null) {
                svAdapter = svManager.getAdapter();
            }
        }
        if (svAdapter == null) {
            signalLevel = -1;
            return;
        }
        if (lsc == null) { //Modo "Scan"
            lsc = svAdapter.getBluetoothLeScanner();
        }
        if (lsc == null) {
            signalLevel = -1;
            return;
        }
        if (svAdapter.isEnabled()) {

            // Stopping first means a restart every scan period replaces the scan with the same
            // callback instead of stacking a second one on it.
            if (scanning) lsc.stopScan(scanCallback);

            if (enable) {
                ScanSettings.Builder builder;
                // Match mode and match count need Android 6; older versions get only the
                // low-latency mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                            .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
                } else {
                    builder = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                }
                // With no report delay, results come one by one through onScanResult instead of in
                // batches.
                builder.setReportDelay(0L);
                // No filter is given, so every advertisement reaches handleScanResult, which does
                // the name filtering.
                lsc.startScan(null, builder.build(), scanCallback);
            }
            scanning = enable;
        } else {
            signalLevel = -1;
        }
    }

    /**
     * All three callbacks end in handleScanResult or mark a failure. A scan failure sets
     * signalLevel to -1 and logs an error line.
     */
    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                handleScanResult(result);
            }
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            signalLevel = -1;
            appendLog(getString(R.string.text_error_ble_scanner));
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            super.onScanResult(callbackType, result);

            handleScanResult(result);

        }
    };

    /**
     * Filters an advertisement to "TPMS" names of at least 10 characters whose record is at least
     * 27 bytes. It updates every slot whose id contains the name's last six characters; an unknown
     * sensor is offered for assignment when the current car has free positions.
     */
    private void handleScanResult(ScanResult result) {

        // Counts every callback, including ones rejected below, up to 8; the fragment gets this
        // value on each tick as the signal indicator.
        if (signalLevel < 8) ++signalLevel; //Reportar señal

        if (result == null) return;
        if (result.getScanRecord() == null || result.getScanRecord().getDeviceName() == null)
            return;
        String deviceName = result.getScanRecord().getDeviceName().toUpperCase().trim();

        // At least 10 characters leaves room for both the 4-character prefix and the 6-character
        // id taken below.
        if (deviceName.length() < 10) return;
        byte[] bytes;
        try {
            bytes = result.getScanRecord().getBytes();
        } catch (Exception e) {
            return;
        }
        String packet = bytesToHex(bytes);
        if (packet == null) return;
        // 54 hex characters are 27 bytes, the minimum both packet layouts are read from.
        if (packet.length() < 54) return;

        String truncatedId = deviceName.substring(deviceName.length() - 6);

        //Análisis de identificación
        boolean matched = false;
        if (deviceName.substring(0, 4).toUpperCase().equals("TPMS")) {

            // Every slot whose id list holds the token is updated, so one sensor registered on
            // several cars feeds all of them.
            for (int slot = 0; slot < sCount; slot++) {
                if (this.sensorIds[slot] != null && MeasureUtils.containsToken(this.sensorIds[slot], truncatedId)) {
                    updateSensor(slot, packet, deviceName, truncatedId);
                    matched = true;
                }
            }

            //Sensor no registrado
            if (!matched) {
                int cantcar;
                cantcar = 0;
                for (int slot = 0; slot < sCount; slot++) {
                    // Counts positions of the current car that already hold a 6-character id.
                    if (sensorSlots[slot] / 100 == currCar && containsSensorId(slot)) cantcar++;
                }
                int type = getSharedPreferences("default", MODE_PRIVATE).getInt("C" + currCar + "_t", 0);
                int maxSensors = 0;
                switch (type) {
                    case 0:
                        // Example: a type-0 car that is not premium with four ids assigned gives
                        // cantcar 4, which is not less than 4, so the sensor is only logged with
                        // text_log2 and no prompt follows.
                        maxSensors = premium && spareTire ? 5 : 4;
                        break;
                    case 1:
                        maxSensors = 2;
                        break;
                    case 2:
                        maxSensors = 4;
                        break;
                    case 3:
                        maxSensors = 2;
                        break;
                    case 4:
                        maxSensors = 6;
                        break;
                    case 5:
                        maxSensors = 10;
                        break;
                }
                StringBuilder msg = new StringBuilder();
                if (cantcar < maxSensors) { //Quedan posiciones libres
                    // Only one unregistered sensor is offered at a time. While a pendingSensorId is
                    // held, new ones are dropped without logging.
                    if (isAwaitingAssignment()) return;
                    // Consumed on the next loop tick by onLoopTick, which opens the assignment
                    // dialog.
                    pendingSensorName = deviceName;
                    msg.append(getString(R.string.action_stats_));
                    msg.append(" (");
                    msg.append(truncatedId);
                    msg.append(") ");
                    msg.append(getString(R.string.text_log1));
                } else {
                    msg.append(getString(R.string.action_stats_));
                    msg.append(" (");
                    msg.append(truncatedId);
                    msg.append(") ");
                    msg.append(getString(R.string.text_log2));
                }
                appendLog(msg.toString());
            }
        }
    }

    /**
     * Stores the raw packet and time, parses it and updates error, packet count, save flag and
     * last-data time. It then logs the converted values and, for slots of the current car, raises
     * alerts and pushes the values to the fragment.
     */
    private void updateSensor(int slot, String packet, String deviceName, String truncatedId) {
        if (slot >= sCount) return;

        // A '_' as fifth character of the name marks the other packet layout, which is rewritten
        // into the standard one before storage.
        if (deviceName.startsWith("_", 4)) {
            packet = buildSensorPacket(packet);
        }
        // The packet and time are stored before parsing, so a packet that fails to parse still
        // replaces the previous one.
        this.sensorReadings[slot] = packet;
        this.sensorTimes[slot] = System.currentTimeMillis();
        Object[] readings = parseSensorData(slot, this.sensorReadings[slot]);
        if ((long) readings[0] == -1) return; //No hay datos.
        // parseSensorData leaves time 0 on success; it is replaced with the receive time.
        readings[0] = this.sensorTimes[slot];

        this.sensorErrors[slot] = (byte) readings[5];
        // Counts packets received for the slot; saveSensors persists the count as
        // "sensor<car>_stat<idx>".
        this.sensorStatus[slot]++;
        this.sensorSaved[slot] = false;
        this.lastDataTime = System.currentTimeMillis();

        float pressure = (float) readings[3];
        float scale = 1.0f;
        float temperature = (float) readings[4];
        // Example: 32.0 psi becomes 220.6 with unit 1 and 2.21 with unit 2; 25.0 °C becomes 77.0
        // °F with temperature unit 1.
        if (this.pressUnit == 1) {
            //Conversión PSI / KPA
            scale = 6.89476f;
        } else if (this.pressUnit == 2) {
            //Conversión PSI / BAR
            scale = 0.0689476f;
        }
        pressure *= scale;
        if (tempUnit == 1) temperature = temperature * 1.8f + 32.0f;

        final String strStat = (byte) readings[5] == 0 ? "" : " (!)";
        final StringBuilder pLog = new StringBuilder(getString(R.string.action_stats_))
                .append(" (").append(truncatedId).append(") => P=");
        if (this.pressUnit == 2) {
            pLog.append(MeasureUtils.formatFloat(pressure, 2));
        } else {
            pLog.append(MeasureUtils.formatFloat(pressure, 1));
        }

        pLog.append(getResources().getStringArray(R.array.pref_unid_press_a)[pressUnit])
                .append(" T=")
                .append(MeasureUtils.formatFloat(temperature, 1))
                .append(getResources().getStringArray(R.array.pref_unid_temp_a)[tempUnit])
                .append(strStat);
        appendLog(pLog.toString());

        // Slots of other cars are stored and logged, but they neither alert nor update the screen.
        if (sensorSlots[slot] / 100 == currCar) {
            if ((byte) readings[5] > 0) {
                // alarmType codes 1–4 and the code 5 from parseSensorData map to triggerAlert
                // types 0–4; for example, low pressure, code 1, speaks TTS_presion_baja.
                triggerAlert((byte) ((byte) readings[5] - 1));
            }

            pushSensorData(slot, readings);
        }
    }

    //Convertir el paquete de un sensor alternativo al formato estándar
    String buildSensorPacket(String packet) {

        // Rebuilds the other layout as a 56-character hex string. The flag sits at 14–15, pressure
        // at 34–41 and temperature at 42–49, both as 4 little-endian bytes, then voltage at 50–51
        // and a flag at 52–53, as parseSensorData reads them.
        StringBuilder buf = new StringBuilder("00000000000000");
        // "01" at 28–29 of the source writes "13" here and "01" at 52–53, the pair parseSensorData
        // turns into error 5.
        if ("01".equals(packet.substring(28, 30))) {
            buf.append("13");
        } else {
            buf.append("00");
        }
        buf.append("000000000000000000");

        String hexSection;
        float density = 1.572f;
        //Presión:
        int kpaValue = (int) (Integer.parseInt(packet.substring(24, 26), 16) * density * 2 * 0.145038f * 100000 / 14.5f);
        hexSection = String.format("%08X", kpaValue);

        // Bytes are written lowest first: 0000F5B0 becomes B0F50000, which parsePressure reverses
        // back.
        buf.append(hexSection.substring(6, 8));
        buf.append(hexSection.substring(4, 6));
        buf.append(hexSection.substring(2, 4));
        buf.append(hexSection.substring(0, 2));

        //Temperatura:
        int centigradesValue = (int) ((Integer.parseInt(packet.substring(26, 28), 16) - 55) * 100.0f);
        // Example: byte 0x50 = 80 gives (80 − 55) × 100 = 2500 = 0x000009C4, written as C4090000;
        // parseTemperature reads 25.0. A byte below 55 gives a negative value that %08X writes as
        // two's complement.
        hexSection = String.format("%08X", centigradesValue);

        buf.append(hexSection.substring(6, 8));
        buf.append(hexSection.substring(4, 6));
        buf.append(hexSection.substring(2, 4));
        buf.append(hexSection.substring(0, 2));

        //Voltaje
        int voltage = MeasureUtils.getVoltageLevel(Integer.parseInt(packet.substring(22, 24), 16) * 0.01f + 1.22f);
        // The level from MeasureUtils.getVoltageLevel is written as two hex digits, where
        // parseSensorData reads the voltage byte.
        hexSection = String.format("%02X", voltage);
        buf.append(hexSection);

        if ("01".equals(packet.substring(28, 30))) {
            buf.append("01");
        } else {
            buf.append("00");
        }

        //Estado:
        buf.append("00");

        // The result is 56 characters, so the length checks in parseSensorData and
        // handleScanResult pass.
        return buf.toString();
    }

    //----- Settings ------//
    //Crear un nuevo auto
    //Retornar el código del auto generado.

    int addCar() {

        // Appends a car after the highest index, selects it, then rebuilds all slot arrays.
        // Returns the new index; with cars 0..2 it returns 3.
        SharedPreferences prefs = getSharedPreferences("default", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int mcar = 0;
        try {
            mcar = prefs.getInt(K_MCAR, 0);
        } catch (Exception e) {
        }
        // K_MCAR stores the highest car index, not a count, so car indexes run 0..mcar.
        editor.putInt(K_NCAR, ++mcar);
        editor.putInt(K_MCAR, mcar);
        editor.apply();
        // A full reload resizes the slot arrays to include the new car's positions.
        loadConfig(true);
        return mcar;
    }

    //Borrar un auto
    //Retornar el código del auto a mostrar.

    int removeCar(int car) {

        // Shifts each following car's keys down by one, removes the last car's keys, lowers the
        // highest index and clamps the selection. Returns the car to show.
        SharedPreferences prefs = getSharedPreferences("default", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int mcar = 0;
        try {
            mcar = prefs.getInt(K_MCAR, 0);
        } catch (Exception e) {
        }
        int ucar = car; //Copiar el valor de selección entrada
        // The only car is never removed; the call returns 0 with no changes.
        if (car == 0 && mcar == 0) return 0; //Mantener un auto por defecto

        if (car != mcar) {

            //Desplazar los ajustes de los autos siguientes
            String auxfld;
            int j, k;
            boolean m;
            long time;
            float value;
            // Example: highest index 2, removing car 0 copies car 1 into 0 and car 2 into 1; the
            // keys of car 2 are then removed and the highest index becomes 1.
            while (car < mcar) {
                j = car + 1;
                k = prefs.getInt("C" + j + "_t", -1);
                if (k == -1) editor.remove("C" + car + "_t");
                else editor.putInt("C" + car + "_t", k);

                auxfld = prefs.getString("car_name" + j, null);
                if (auxfld == null) editor.remove("car_name" + car);
                else editor.putString("car_name" + car, auxfld);

                // The per-car "use common value" flags default to true, so a missing flag is
                // copied as true rather than removed.
                m = prefs.getBoolean("min_volt_c" + j + "_t", true);
                editor.putBoolean("min_volt_c" + car + "_t", m);

                m = prefs.getBoolean("min_press_c" + j + "_t", true);
                editor.putBoolean("min_press_c" + car + "_t", m);

                m = prefs.getBoolean("max_press_c" + j + "_t", true);
                editor.putBoolean("max_press_c" + car + "_t", m);

                m = prefs.getBoolean("max_temp_c" + j + "_t", true);
                editor.putBoolean("max_temp_c" + car + "_t", m);

                m = prefs.getBoolean("deltaP_c" + j + "_t", true);
                editor.putBoolean("deltaP_c" + car + "_t", m);

                // Ten positions cover the largest type (10 sensors); absent keys are removed at
                // the target so stale values do not survive the shift.
                for (int i = 0; i < 10; i++) {

                    auxfld = prefs.getString("C" + j + "_id" + i, null);
                    if (auxfld == null) editor.remove("C" + car + "_id" + i);
                    else editor.putString("C" + car + "_id" + i, auxfld);

                    auxfld = prefs.getString("sensor" + j + "_cad" + i, null);
                    if (auxfld == null) editor.remove("sensor" + car + "_cad" + i);
                    else editor.putString("sensor" + car + "_cad" + i, auxfld);

                    k = prefs.getInt("sensor" + j + "_stat" + i, -1);
                    if (k == -1) editor.remove("sensor" + car + "_stat" + i);
                    else editor.putInt("sensor" + car + "_stat" + i, k);

                    time = prefs.getLong("sensor" + j + "_time" + i, -1);
                    if (time == -1) editor.remove("sensor" + car + "_time" + i);
                    else editor.putLong("sensor" + car + "_time" + i, time);

                    k = prefs.getInt("sensor" + j + "_err" + i, -1);
                    if (k == -1) editor.remove("sensor" + car + "_err" + i);
                    else editor.putInt("sensor" + car + "_err" + i, k);

                    value = prefs.getFloat("min_volt_c" + j + "_t" + i, -1000);
                    if (value == -1000) editor.remove("min_volt_c" + car + "_t" + i);
                    else editor.putFloat("min_volt_c" + car + "_t" + i, value);
                    value = prefs.getFloat("min_press_c" + j + "_t" + i, -1000);
                    if (value == -1000) editor.remove("min_press_c" + car + "_t" + i);
                    else editor.putFloat("min_press_c" + car + "_t" + i, value);
                    value = prefs.getFloat("max_press_c" + j + "_t" + i, -1000);
                    if (value == -1000) editor.remove("max_press_c" + car + "_t" + i);
                    else editor.putFloat("max_press_c" + car + "_t" + i, value);
                    value = prefs.getFloat("max_temp_c" + j + "_t" + i, -1000);
                    if (value == -1000) editor.remove("max_temp_c" + car + "_t" + i);
                    else editor.putFloat("max_temp_c" + car + "_t" + i, value);
                    value = prefs.getFloat("deltaP_c" + j + "_t" + i, -1000);
                    if (value == -1000) editor.remove("deltaP_c" + car + "_t" + i);
                    else editor.putFloat("deltaP_c" + car + "_t" + i, value);
                }
                car = j;
            }
        }
        //Borrar los ajustes del último auto
        car = mcar;
        // After shifting, the last index holds a duplicate or the removed car itself, so all of
        // its keys are cleared.
        editor.remove("C" + car + "_t");
        editor.remove("car_name" + car);
        editor.remove("min_volt_c" + car + "_t");
        editor.remove("min_press_c" + car + "_t");
        editor.remove("max_press_c" + car + "_t");
        editor.remove("max_temp_c" + car + "_t");
        editor.remove("deltaP_c" + car + "_t");

        for (int i = 0; i < 10; i++) {
            editor.remove("C" + car + "_id" + i);
            editor.remove("sensor" + car + "_cad" + i);
            editor.remove("sensor" + car + "_stat" + i);
            editor.remove("sensor" + car + "_time" + i);
            editor.remove("sensor" + car + "_err" + i);
            editor.remove("min_volt_c" + car + "_t" + i);
            editor.remove("min_press_c" + car + "_t" + i);
            editor.remove("max_press_c" + car + "_t" + i);
            editor.remove("max_temp_c" + car + "_t" + i);
            editor.remove("deltaP_c" + car + "_t" + i);
        }

        editor.putInt(K_MCAR, --mcar);
        // Example: removing car 2 of 0..2 lowers the highest index to 1, so a selection of 2
        // becomes 1.
        if (ucar > mcar) ucar = mcar;
        editor.putInt(K_NCAR, ucar); //Auto seleccionado actual
        editor.apply();
        loadConfig(true);
        return ucar;
    }

    /**
     * While an alert flash runs, the window background is left alone and only the log color
     * changes, so the flash is not painted over.
     */
    public void applyTheme() {
        if (colorMode == 0) { //Modo nocturno
            if (!flashing) getWindow().getDecorView().setBackgroundColor(this.getThemeColor(R.color.color_tema1));
            if (logView != null) logView.setTextColor(this.getThemeColor(R.color.color_tema2));

        } else { //Modo diurno

            if (!flashing) getWindow().getDecorView().setBackgroundColor(this.getThemeColor(R.color.color_tema2));
            if (logView != null) logView.setTextColor(this.getThemeColor(R.color.color_tema1));
        }
    }

    /**
     * Asks for details of the single product id in the "inapp" type; launchPurchaseFlow receives
     * the answer.
     */
    public void launchPurchase(String value_id) {

        l.a_2 skuBuilder = l.c();        // set item skus to fetch
        List<String> skuList = new ArrayList<>();
        skuList.add(value_id);
        skuBuilder.b(skuList);
        skuBuilder.c("inapp");        // Obtenga una lista coincidente de los elementos con Google Play de los productos
        billingClient.h(skuBuilder.a(), (billingResult, listaSKU) -> launchPurchaseFlow(billingResult, listaSKU));
    }

    /**
     * Optionally brings the activity to the front, then, at most once per 2000 ms, starts the red
     * flash, vibrates 300 ms and speaks the alert matching the type when voice alerts are on.
     */
    public void triggerAlert(byte type) {

        long now; //Tiempo actual
        if (allowMaxInPip) {
            //Restaurar la ventana si no está maximizada
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment instanceof BaseCarFragment) {
                // A fragment that is not resumed means the activity is in the background or in
                // PiP; reordering to front brings the existing instance back instead of creating
                // another.
                if (!((BaseCarFragment) currentFragment).resumed) {
                    Intent intent = new Intent(this, getClass());
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            }
        }
        // Example: alerts at t and t+1500 produce one flash; another at t+2100 produces a second.
        // Bringing the window forward above still happens for every call.
        if ((now = System.currentTimeMillis()) - lastAlertTime < 2000) return;
        lastAlertTime = now;

        flashCounter = 25;
        // When a flash is already running, resetting the counter to 25 restarts the fade without
        // posting a second runnable.
        if (!flashing) flashHandler.postDelayed(flashRunnable, 0);

        if (vibrationAlerts) { //Vibración
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                } else { //Parámetro obsoleto
                    vibrator.vibrate(300); //Vibrar por los próximos 300 milisegundos
                }
            }
        }
        if (!voiceAlerts) return;

        int resId;
        // Types 0–4 select spoken messages; any other value returns, so no speech follows. The
        // settings test picks from 0–3.
        switch (type) {
            case 0:
                resId = R.string.TTS_presion_baja;
                break;
            case 1:
                resId = R.string.TTS_presion_alta;
                break;
            case 2:
                resId = R.string.TTS_temperatura_alta;
                break;
            case 3:
                resId = R.string.TTS_pila_baja;
                break;
            case 4:
                resId = R.string.TTS_perdiendo_presion;
                break;
            default:
                return;
        }
        speakMessage(resId);
    }

    /**
     * Queues a generic alert phrase only when nothing is being spoken, then the specific message,
     * both on the notification stream. The message is also logged.
     */
    private void speakMessage(int resId) {
        if (tts == null) return;

        Bundle params = new Bundle();
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_NOTIFICATION);

        if (!tts.isSpeaking())
            tts.speak(getString(R.string.TTS_alerta), TextToSpeech.QUEUE_ADD, params, null);
        tts.speak(getString(resId), TextToSpeech.QUEUE_ADD, params, null);
        appendLog("TTS: \"" + getString(resId) + "\"");
    }

    //----- Parpadeo de alerta --------------//
    private boolean flashing = false;
    /**
     * Counts down from 25 once per 50 ms frame; values above 20 show solid red, and the values
     * from 20 down to 0 fade out.
     */
    private int flashCounter = 0;
    private final Handler flashHandler = new Handler();
    /**
     * Runs every 50 ms while the counter is 0 or more: 26 frames from 25 to 0, about 1.3 seconds.
     * It then clears flashing so applyTheme may paint again.
     */
    private final Runnable flashRunnable = new Runnable() {

        @Override
        public void run() {
            if (!flashing) flashing = true;

            flashBackground();

            --flashCounter;

            if (flashCounter >= 0) flashHandler.postDelayed(this, 50);
            else flashing = false;
        }
    };

    /**
     * Example: counter 10 in night mode gives rgb(127,0,0); in day mode it gives rgb(255,128,128).
     * The frame at 0 ends black at night and white by day.
     */
    private void flashBackground() {
        if (flashCounter > 20) getWindow().getDecorView().setBackgroundColor(Color.rgb(255, 0, 0));
        else if (colorMode == 0)
            getWindow().getDecorView().setBackgroundColor(Color.rgb((255 * flashCounter) / 20, 0, 0));
        else {
            getWindow().getDecorView().setBackgroundColor(Color.rgb(255, 255 - (255 * flashCounter) / 20, 255 - (255 * flashCounter) / 20));
        }
    }

    /**
     * getColor(int) on Context exists from Android 6; older versions go through ContextCompat.
     */
    int getThemeColor(int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getColor(resId);
        }
        return ContextCompat.getColor(this, resId);
    }

    /**
     * Time of the last alert that got past the 2000 ms throttle.
     */
    long lastAlertTime = 0;

    // callback when Google Play replies to the product details request
    private void launchPurchaseFlow(g billingResult, List skuDetailsList) {
        // Only the first returned product starts the flow; a null or empty list does nothing.
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            f.a_2 flowParams = f.b();
            flowParams.b((SkuDetails) skuDetailsList.get(0));
            f launchBillingFlowParams = flowParams.a();
            billingClient.e(this, launchBillingFlowParams);
        }
    }

    /**
     * Fills one slot from the keys of sensor position sensorIdx of a car. Each limit is read from
     * position 0 when the car's shared flag is true, or from the sensor's own position otherwise.
     */
    private void loadSensorPrefs(SharedPreferences sharedPref, int slot, int car, int sensorIdx) {

        int n;
        boolean m;
        sensorIds[slot] = sharedPref.getString("C" + car + "_id" + sensorIdx, null);
        // Ids are trimmed and uppercased because scan names are uppercased before matching.
        if (sensorIds[slot] != null) sensorIds[slot] = sensorIds[slot].trim().toUpperCase();
        sensorReadings[slot] = sharedPref.getString("sensor" + car + "_cad" + sensorIdx, "");
        sensorStatus[slot] = sharedPref.getInt("sensor" + car + "_stat" + sensorIdx, 0);
        sensorTimes[slot] = sharedPref.getLong("sensor" + car + "_time" + sensorIdx, 0);
        // A missing error code defaults to 1, the same value clearSensor sets.
        sensorErrors[slot] = (byte) sharedPref.getInt("sensor" + car + "_err" + sensorIdx, 1);
        sensorSaved[slot] = true;
        // Example: car 2, position 3 gives code 203; getSensorSlot returns 3 and saveSensors
        // splits it back to car 2.
        sensorSlots[slot] = car * 100 + sensorIdx;

        //Usar el valor común del auto o el propio de cada sensor
        m = sharedPref.getBoolean("min_volt_c" + car + "_t", true);
        // Example: shared flag false, position 3 reads "min_press_c<car>_t3"; flag true reads
        // "..._t0" for every position.
        n = m ? 0 : sensorIdx;
        // The voltage limit is stored as a float and cut to a byte, matching the byte voltage it
        // is compared with.
        minVolt[slot] = (byte) sharedPref.getFloat("min_volt_c" + car + "_t" + n, 24.0f);

        m = sharedPref.getBoolean("min_press_c" + car + "_t", true);
        n = m ? 0 : sensorIdx;
        minPress[slot] = sharedPref.getFloat("min_press_c" + car + "_t" + n, 20.0f);

        m = sharedPref.getBoolean("max_press_c" + car + "_t", true);
        n = m ? 0 : sensorIdx;
        maxPress[slot] = sharedPref.getFloat("max_press_c" + car + "_t" + n, 45.0f);

        m = sharedPref.getBoolean("max_temp_c" + car + "_t", true);
        n = m ? 0 : sensorIdx;
        maxTemp[slot] = sharedPref.getFloat("max_temp_c" + car + "_t" + n, 65.0f);

        m = sharedPref.getBoolean("deltaP_c" + car + "_t", true);
        n = m ? 0 : sensorIdx;
        deltaPress[slot] = sharedPref.getFloat("deltaP_c" + car + "_t" + n, 0.0f);
    }

    /**
     * Any argument at all requests a full rebuild of the slot arrays and scan period; a call
     * without arguments only refreshes units, power saving and the spare-tire flag.
     */
    public void loadConfig(boolean ...param) {

        int mcar;
        SharedPreferences sharedPref = getSharedPreferences("default", MODE_PRIVATE);
        if (sharedPref == null) return;
        if (param.length > 0) {

            //Nueva configuración, recargar todos los datos

            scanPeriod = 60;
            // Non-premium runs keep 60, so the scan restarts every 60 loop ticks.
            if (premium) {
                try {
                    scanPeriod = sharedPref.getInt("SCAN_PERIOD", 60);
                } catch (Exception e) {
                }
            }
            try {
                mcar = sharedPref.getInt(K_MCAR, 0);
            } catch (Exception e) {
                mcar = 0;
            }
            sCount = 0;
            int type;
            // Example: car 0 of type 1 and car 1 of type 0 give sCount 7: slots 0–1 hold codes 0
            // and 1, slots 2–6 hold codes 100–104.
            for (int i = 0; i <= mcar; i++) {
                type = sharedPref.getInt("C" + i + "_t", 0);
                switch (type) {
                    case 0: //5 sensores
                        sCount += 5;
                        break;
                    case 1: //2 sensores
                        sCount += 2;
                        break;
                    case 2: //4 sensores
                        sCount += 4;
                        break;
                    case 3: //2 sensores
                        sCount += 2;
                        break;
                    case 4: //6 sensores
                        sCount += 6;
                        break;
                    case 5: //10 sensores
                        sCount += 10;
                        break;
                    default:
                        continue;
                }
            }

            //Inicializar los elementos para todos los sensores
            sensorIds = new String[sCount];
            this.sensorReadings = new String[sCount];
            sensorSlots = new int[sCount];
            this.sensorStatus = new int[sCount];
            this.sensorTimes = new long[sCount];
            this.sensorErrors = new byte[sCount];
            this.sensorSaved = new boolean[sCount];

            this.minVolt = new byte[sCount];
            this.minPress = new float[sCount];
            this.maxPress = new float[sCount];
            this.maxTemp = new float[sCount];

            deltaPress = new float[sCount];

            // Slots are filled car by car in the same order as the counting pass, so k ends at
            // sCount for the types counted there.
            int k = 0;
            for (int i = 0; i <= mcar; i++) {
                type = sharedPref.getInt("C" + i + "_t", 0);
                switch (type) {
                    case 1: //2 sensores
                    case 3:
                        loadSensorPrefs(sharedPref, k++, i, 0);
                        loadSensorPrefs(sharedPref, k++, i, 1);
                        break;
                    case 2: //4 sensores
                        loadSensorPrefs(sharedPref, k++, i, 0);
                        loadSensorPrefs(sharedPref, k++, i, 1);
                        loadSensorPrefs(sharedPref, k++, i, 2);
                        loadSensorPrefs(sharedPref, k++, i, 3);
                        break;
                    case 4: //6 sensores
                        loadSensorPrefs(sharedPref, k++, i, 0);
                        loadSensorPrefs(sharedPref, k++, i, 1);
                        loadSensorPrefs(sharedPref, k++, i, 2);
                        loadSensorPrefs(sharedPref, k++, i, 3);
                        loadSensorPrefs(sharedPref, k++, i, 4);
                        loadSensorPrefs(sharedPref, k++, i, 5);
                        break;
                    case 5: //10 sensores
                        loadSensorPrefs(sharedPref, k++, i, 0);
                        loadSensorPrefs(sharedPref, k++, i, 1);
                        loadSensorPrefs(sharedPref, k++, i, 2);
                        loadSensorPrefs(sharedPref, k++, i, 3);
                        loadSensorPrefs(sharedPref, k++, i, 4);
                        loadSensorPrefs(sharedPref, k++, i, 5);
                        loadSensorPrefs(sharedPref, k++, i, 6);
                        loadSensorPrefs(sharedPref, k++, i, 7);
                        loadSensorPrefs(sharedPref, k++, i, 8);
                        loadSensorPrefs(sharedPref, k++, i, 9);
                        break;
                    default: //5 sensores
                        loadSensorPrefs(sharedPref, k++, i, 0);
                        loadSensorPrefs(sharedPref, k++, i, 1);
                        loadSensorPrefs(sharedPref, k++, i, 2);
                        loadSensorPrefs(sharedPref, k++, i, 3);
                        loadSensorPrefs(sharedPref, k++, i, 4);
                        break;
                }
            }
        } //Modo de recarga de datos completa

        // Units are stored as strings; unparsable values fall back to 0.
        pressUnit = 0;
        try {
            pressUnit = Short.parseShort(sharedPref.getString("unid_press", "0"));
        } catch (Exception e) {
        }

        tempUnit = 0;
        try {
            tempUnit = Short.parseShort(sharedPref.getString("unid_temp", "0"));
        } catch (Exception e) {
        }

        // Defaults to on, so a car with no data for ten minutes closes the activity unless the
        // user turns it off.
        powerSaving = true;
        try {
            powerSaving = sharedPref.getBoolean("power_saving", true);
        } catch (Exception e) {
        }

        // Without premium this field keeps whatever value it already had.
        if (premium) {
            spareTire = true;
            try {
                spareTire = sharedPref.getBoolean("spare_tire", true);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Number of slots across all cars; every slot array has this length after loadConfig(true).
     */
    private short sCount = 0; //Número de sensores a monitorear
    /**
     * Comma, semicolon or space separated id list per slot, uppercased; null when unassigned.
     */
    String[] sensorIds;
    /**
     * Raw hex packet per slot; an empty string after clearSensor or for a new slot.
     */
    String[] sensorReadings;
    /**
     * Code car*100 + sensor index per slot, linking flat slots back to preference keys.
     */
    private int[] sensorSlots;
    int[] sensorStatus;
    long[] sensorTimes;
    private byte[] sensorErrors;
    /**
     * False when a slot has data not yet written; saveSensors writes it and sets it back to true.
     */
    boolean[] sensorSaved;

    /**
     * Receives acknowledgement results and ignores them.
     */
    b_2 purchaseListener = billingResult -> {
    };

    /**
     * Reads theme, selected car, premium and alert settings. PiP, the log and elapsed time are
     * forced off without premium, whatever is stored.
     */
    private void loadPreferences() {

        SharedPreferences sharedPreferences = getSharedPreferences("default", MODE_PRIVATE);
        gtheme = 0;
        try {
            gtheme = Short.parseShort(sharedPreferences.getString("theme", "0"));
        } catch (Exception e) {
        }

        //Asegurarse que los valores tienen sentido. El usuario podría cambiar la configuración.
        int mcar;
        selectedCar = 0;
        try {
            selectedCar = sharedPreferences.getInt(K_NCAR, 0);
        } catch (Exception e) {
        }
        try {
            mcar = sharedPreferences.getInt(K_MCAR, 0);
        } catch (Exception e) {
            mcar = 0;
        }
        // Keeps the selected car within 0..highest index if the stored selection points past the
        // last car.
        if (selectedCar > mcar) selectedCar = mcar;

        //Compruebe si la versión completa está activada
        premium = false;
        try {
            premium = sharedPreferences.getBoolean("premium", false);
        } catch (Exception e2) {
        }
        if (premium) {
            allowPip = true; //Modo PiP
            try {
                allowPip = sharedPreferences.getBoolean("allow_pip", true);
            } catch (Exception e) {
            }
            showLog = true; //Mostrar log
            try {
                showLog = sharedPreferences.getBoolean("allow_log", true);
            } catch (Exception e) {
            }
            showElapsed = false; //Mostrar tiempo transcurrido
            try {
                showElapsed = sharedPreferences.getBoolean("lastdata", false);
            } catch (Exception e) {
            }
        } else {
            allowPip = false;
            showLog = false;
            showElapsed = false;
        }
        vibrationAlerts = true;
        try {
            vibrationAlerts = sharedPreferences.getBoolean("vib", true);
        } catch (Exception ignored) {
        }

        voiceAlerts = true;
        try {
            voiceAlerts = sharedPreferences.getBoolean("voice", true);
        } catch (Exception ignored) {
        }

        allowMaxInPip = true;
        try {
            allowMaxInPip = sharedPreferences.getBoolean("allow_max_in_pip", true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Restarts with the same intent and no animation; callers stop scanning first so sensor data
     * is saved and the loop is removed.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * The fragment in the container, or null when none was committed.
     */
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The pairs created in onCreate outside PiP; in PiP they all stay null.
     */
    Fragment defaultFragment, defaultFragmentAlt, typeOneFragment, typeOneFragmentAlt, typeTwoFragment, typeTwoFragmentAlt, typeThreeFragment, typeThreeFragmentAlt;

    /**
     * Returns the fragment for the car's type. When the current fragment is already of that type,
     * the other instance of the pair is returned. Example: on typeTwoFragment, a type-2 car
     * returns typeTwoFragmentAlt and a type-1 car returns typeOneFragment.
     */
    public Fragment selectFragment(Fragment currentFragment, int car) {

        Fragment newFragment;
        int type = this.getSharedPreferences("default", MODE_PRIVATE).getInt("C" + car + "_t", 0);

        int currentType;
        // A fragment not found in any pair counts as type 0.
        if (currentFragment.equals(typeThreeFragment) || currentFragment.equals(typeThreeFragmentAlt))
            currentType = 3;
        else if (currentFragment.equals(typeTwoFragment) || currentFragment.equals(typeTwoFragmentAlt))
            currentType = 2;
        else if (currentFragment.equals(typeOneFragment) || currentFragment.equals(typeOneFragmentAlt))
            currentType = 1;
        else currentType = 0;

        if (type == 3) {
            if (currentType == 3) { //Mismo tipo

                if (currentFragment.equals(typeThreeFragment)) //Utilice la instancia alternativa
                    newFragment = typeThreeFragmentAlt;
                else newFragment = typeThreeFragment;
            } else {
                newFragment = typeThreeFragment;
            }
        } else if (type == 2) {
            if (currentType == 2) { //Mismo tipo

                if (currentFragment.equals(typeTwoFragment)) //Utilice la instancia alternativa
                    newFragment = typeTwoFragmentAlt;
                else newFragment = typeTwoFragment;
            } else {
                newFragment = typeTwoFragment;
            }
        } else if (type == 1) {
            if (currentType == 1) { //Mismo tipo

                if (currentFragment.equals(typeOneFragment)) //Utilice la instancia alternativa
                    newFragment = typeOneFragmentAlt;
                else newFragment = typeOneFragment;
            } else {
                newFragment = typeOneFragment;
            }
        } else {
            if (currentType == 0) //Mismo tipo
            {
                if (currentFragment.equals(defaultFragment))
                    newFragment = defaultFragmentAlt;
                else newFragment = defaultFragment;
            } else {
                newFragment = defaultFragment;
            }
        }

        return newFragment;
    }

    /**
     * Returns null for slots out of range or without an id of at least 6 characters. Otherwise it
     * returns the parsed values with the stored time filled in.
     */
    public Object[] getSensorReadings(int slot) {
        if (slot >= sCount) return null;
        if (sensorIds[slot] == null || sensorIds[slot].length() < 6) return null;

        Object[] values = parseSensorData(slot, sensorReadings[slot]);
        //Sin hora en los datos: usar la hora del último registro
        if ((long) values[0] == 0) values[0] = sensorTimes[slot];

        return values;
    }

    /**
     * Converts units and builds pressure and temperature lines plus a voltage line, and the
     * elapsed time when enabled. The voltage and elapsed lines are drawn at 0.6 size.
     */
    SpannableString formatReading(float pressure, float temperature, byte voltage, long time) {
        if (this.pressUnit == 1) {
            //Conversión PSI / KPA
            pressure *= 6.89476f;
        } else if (this.pressUnit == 2) {
            //Conversión PSI / BAR
            pressure *= 0.0689476f;
        }
        if (tempUnit == 1) temperature = temperature * 1.8f + 32.0f;

        String[] pressUnits = getResources().getStringArray(R.array.pref_unid_press_a);
        String[] tempUnits = getResources().getStringArray(R.array.pref_unid_temp_a);
        String text;
        if (this.pressUnit == 2) {
            text = MeasureUtils.formatFloat(pressure, 2) + pressUnits[this.pressUnit] + "\n"
                    + MeasureUtils.formatFloat(temperature, 1) + tempUnits[tempUnit] + "\n";
        } else {
            text = MeasureUtils.formatFloat(pressure, 1) + pressUnits[this.pressUnit] + "\n"
                    + MeasureUtils.formatFloat(temperature, 1) + tempUnits[tempUnit] + "\n";
        }
        //Texto reducido a partir del voltaje
        int start = text.length();
        // The reduced size starts here, at the end of the temperature line.
        text = text + MeasureUtils.formatCellVoltage(voltage) + "V";
        if (showElapsed) {
            String elapsed = MeasureUtils.formatElapsedMinutes(time);
            // An empty elapsed string from MeasureUtils is replaced by the text_1hour string.
            text = text + "\n" + (elapsed.length() == 0 ? getString(R.string.text_1hour) : elapsed);
        }
        int end = text.length();
        SpannableString span = new SpannableString(text);
        span.setSpan(new RelativeSizeSpan(0.6f), start, end, 0);
        return span;
    }

    /**
     * Three outcomes: no valid id gives text_sin_id, a packet that fails to parse gives
     * text_sin_data, and otherwise the formatted reading.
     */
    SpannableString getSensorText(int slot) {
        if (slot >= sCount) return null;
        Object[] values = getSensorReadings(slot);
        if (values == null) return new SpannableString(getString(R.string.text_sin_id));
        if ((long) values[0] == -1) return new SpannableString(getString(R.string.text_sin_data));
        return formatReading((float) values[3], (float) values[4], (byte) values[2], (long) values[0]);
    }

    public byte getSensorError(int slot) {
        return sensorErrors[slot];
    }

    /**
     * Only a BaseCarFragment receives data; other or missing fragments drop it.
     */
    public void pushSensorData(int slot, Object[] vals) {

        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof BaseCarFragment) ((BaseCarFragment) currentFragment).updateSlotFromData(slot, vals);
    }

    /**
     * Returns [time, raw, voltage, pressure, temperature, error]. Time is -1 when the data is
     * missing, shorter than 52 characters or unparsable, and 0 otherwise for the caller to fill
     * in.
     */
    public Object[] parseSensorData(int slot, String dataStr) {

        Object[] vals = new Object[6];

        if (dataStr == null) {
            vals[0] = (long) -1;
            return vals;
        }
        if (dataStr.length() < 52) {
            vals[0] = (long) -1;
            return vals;
        }

        vals[0] = (long) 0; //Hora
        vals[1] = dataStr; //Cadena original

        try {
            // The voltage byte sits at hex 50–51.
            vals[2] = (byte) Integer.parseInt(dataStr.substring(50, 52), 16);
        } catch (Exception e) {
            vals[0] = (long) -1;
            return vals;
        }

        vals[3] = parsePressure(dataStr); //Presión
        vals[4] = parseTemperature(dataStr); //Temperatura (valor en centígrados)

        // Both parsers return -1000 when they cannot read their field.
        if ((float) vals[3] == -1000 || (float) vals[4] == -1000) {
            vals[0] = (long) -1;
            return vals;
        }
        // The delta is added before alarmType, so limits are compared with the shifted pressure.
        vals[3] = (float) vals[3] + deltaPress[slot]; //Agregar delta de presion

        byte error = alarmType(slot, (byte) vals[2], (float) vals[3], (float) vals[4]);
        // "13" at 14–15 with "01" at 52–53 sets code 5 whatever alarmType returned; triggerAlert
        // then receives type 4.
        if ("13".equals(dataStr.substring(14, 16)) && ("01".equals(dataStr.substring(52, 54))))
            error = 5;

        vals[5] = error;

        return vals;
    }

    /**
     * Reassembles the little-endian 4 bytes at 34–41, for example "B0F50000" to 0x0000F5B0 =
     * 62896, and scales by 14.5/100000, giving 9.12. Values that do not fit a positive int return
     * -1000.
     */
    private float parsePressure(String data) {
        String numbers = data.substring(40, 42) + data.substring(38, 40) + data.substring(36, 38) + data.substring(34, 36);
        try {
            float pressureFloat = Integer.parseInt(numbers, 16);

            if (Float.isNaN(pressureFloat))
                return -1000;
            else
                return pressureFloat * 14.5f / 100000;
        } catch (Exception e) {
            return -1000;
        }

    }

    /**
     * Reads the little-endian 4 bytes at 42–49 and divides by 100. Example: "9CFFFFFF" becomes
     * FFFFFF9C; Integer.parseInt fails, Long.parseLong gives 4294967196, the int cast gives -100
     * and the result is -1.0.
     */
    private float parseTemperature(String data) {
        String numbers = data.substring(48, 50) + data.substring(46, 48) + data.substring(44, 46) + data.substring(42, 44);
        float value;
        try {
            value = Integer.parseInt(numbers, 16);

            if (Float.isNaN(value))
                value = -100000.0f;
        } catch (Exception e) {
            value = -100000.0f;
        }
        try {
            if (value == -100000.0f) //Reintentar como entero largo
                value = (float) ((int) Long.parseLong(numbers, 16));
            if (Float.isNaN(value)) //Segundo intento fallido
                value = -100000.0f;
        } catch (Exception e) {
        }

        // When both parses fail the value stays -100000, so the result is -1000, the failure
        // marker parseSensorData checks.
        return value / 100;
    }

    /**
     * Checks in fixed order: low pressure, high pressure, high temperature, low battery, each
     * inclusive. Example: with a minimum of 20, a pressure of exactly 20 returns 1 even if the
     * temperature is also over its limit.
     */
    private byte alarmType(int slot, byte battery, float pres, float temp) {
        if (slot >= sCount) return 0;
        if (pres <= minPress[slot]) return 1; //BAJA PRESIÓN
        if (pres >= maxPress[slot]) return 2; //ALTA PRESIÓN
        if (temp >= maxTemp[slot]) return 3; //TEMPERATURA ALTA
        if (battery <= minVolt[slot]) return 4; //BATERÍA BAJA
        return 0;
    }

    /**
     * Reverse of the slot code: returns the slot holding car*100 + sensorIdx, or -1 when that car
     * or position has no slot.
     */
    int findSensorSlot(int car, int sensorIdx) {
        int sensorPos = car * 100 + sensorIdx;
        for (int i = 0; i < sCount; i++) {
            if (sensorSlots[i] == sensorPos) return i;
        }
        return -1; //No se encontró el sensor
    }

    /**
     * Writes unsaved slots under their car and position keys in one apply(). Slots updated less
     * than 1000 ms ago are left for a later call.
     */
    public void saveSensors() {
        SharedPreferences sharedPref = this.getSharedPreferences("default", MODE_PRIVATE);
        if (sharedPref == null) return;
        SharedPreferences.Editor editor = sharedPref.edit();
        int car, sensorIdx;

        for (int i = 0; i < sCount; i++) {
            // A reading that arrives right before a tick is saved on the next tick instead.
            if (sensorSaved[i] || System.currentTimeMillis() - sensorTimes[i] < 1000) continue; //No se necesitan cambios
            car = sensorSlots[i] / 100;
            sensorIdx = sensorSlots[i] % 100;
            editor.putString("sensor" + car + "_cad" + sensorIdx, sensorReadings[i]);
            editor.putInt("sensor" + car + "_stat" + sensorIdx, sensorStatus[i]);
            editor.putLong("sensor" + car + "_time" + sensorIdx, sensorTimes[i]);
            editor.putInt("sensor" + car + "_err" + sensorIdx, sensorErrors[i]);
            sensorSaved[i] = true;
        }
        editor.apply();
    }

    public String getSensorReading(int slot) {
        return sensorReadings[slot];
    }

    public String getSensorId(int slot) {
        return sensorIds[slot];
    }

    public int getSensorStatus(int slot) {
        return sensorStatus[slot];
    }

    public long getSensorTime(int slot) {
        return sensorTimes[slot];
    }

    /**
     * Position within the car, the slot code modulo 100.
     */
    int getSensorSlot(int slot) {
        return sensorSlots[slot] % 100;
    }

    /**
     * loopTask counts this down by one per second and finishes the activity when it reaches zero.
     */
    void setCountdown() {
        countdown_timer = 3;
    }

    public void finishActivity() {
        finish();
    }

    /**
     * Both settings entries use the same launcher; the extra tells the settings screen which mode
     * to open in.
     */
    void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("SCAN_PERIOD", false);
        settingsLauncher.launch(intent);
    }

    void openScanSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("SCAN_PERIOD", true);
        settingsLauncher.launch(intent);
    }

    /**
     * Acts only on RESULT_OK with data. The "value" extra chooses restart, alert test or one of
     * the two purchases; any other value does nothing.
     */
    private void onSettingsResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) return;
        Intent data = result.getData();
        if (data == null) return;
        switch (data.getIntExtra("value", 0)) {
            case 2: //Reiniciar
                stopScanning();
                restartActivity();
                break;
            case 3: //Probar una alerta aleatoria
                // nextInt(4) yields types 0–3, so the test never plays the type-4 alert.
                triggerAlert((byte) new Random().nextInt(4));
                break;
            case 4:
                launchPurchase(K_RETURN_FEE);
                break;
            case 5:
                launchPurchase(K_REMOVE_ADS);
                break;
        }
    }

    /**
     * Starts the loop, refreshes every slot in the shown fragment and takes the fragment's car as
     * the current car. Without a BaseCarFragment, currCar keeps its old value.
     */
    private void initMonitoring() {
        startScanning();
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof BaseCarFragment) {
            BaseCarFragment fragment = (BaseCarFragment) currentFragment;
            fragment.refreshAllSlots();
            currCar = fragment.getCarIndex();
        }
    }

    /**
     * Produces lowercase hex with two digits per byte, for example {0x0A, 0xFF} gives "0aff". Null
     * or empty input returns null.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null && bytes.length > 0) {
            for (byte b : bytes) {
                String hex = Integer.toHexString(b & 0xff);
                if (hex.length() < 2) {
                    builder.append(0);
                }
                builder.append(hex);
            }
            return builder.toString();
        }
        return null;
    }

    //Agregar una entrada al registro de actividad
    synchronized void appendLog(String message) {

        //Prevenir la entrada de datos duplicados
        if (lastLogMessage != null && lastLogMessage.compareTo(message) == 0) return;
        // Entries are stamped HH:mm:ss and put in front, so the newest is first; only a direct
        // repeat of the previous message is dropped.
        lastLogMessage = message;

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        if (logText == null || logText.length() == 0)
            logText = "[" + sdf.format(date) + "] " + message;
        else {
            logText = "[" + sdf.format(date) + "] " + message + "\n" + logText;
        }
        //Limitar el tamaño del registro
        String[] logEntries = logText.split("\n");
        // Example: a 51st entry drops the oldest line, keeping the 50 newest.
        if (logEntries.length > 50) {
            StringBuilder hasta50 = new StringBuilder();
            for (int i = 0; i < 50; i++) {
                if (i == 0) hasta50.append(logEntries[i]);
                else hasta50.append("\n").append(logEntries[i]);
            }
            logText = hasta50.toString();
        }

        //Log on-screen
        if (logView != null) {
            logView.setText(logText);
            logView.scrollTo(0, 0);
        }
    }

    /**
     * True while the shown car fragment holds an id awaiting assignment, from the dialog until it
     * is cleared.
     */
    public boolean isAwaitingAssignment() {
        Fragment currentFragment = getCurrentFragment();
        return (currentFragment instanceof BaseCarFragment && ((BaseCarFragment) currentFragment).pendingSensorId != null);
    }

    /**
     * Splits the slot's id list on commas, semicolons or whitespace and reports whether any token
     * has the wanted length, 6 by default. Example: "ABC123, 0A1B2C3" contains a 6-character token
     * and a 7-character one.
     */
    boolean containsSensorId(int slot, int... idLength) {
        if (slot < 0) return false;
        if (slot >= sCount) return false;
        if (sensorIds[slot] == null) return false;
        String[] ids = sensorIds[slot].split("\\s*(;|,|\\s)\\s*");
        int length = 6;
        if (idLength.length > 0) length = idLength[0];
        boolean found = false;
        for (String id : ids) {
            if (id.trim().length() == length) found = true;
        }
        return found;
    }

    //--- Loop Ciclico ---
    private boolean handlerRunning = false;
    /**
     * Created with the activity and runs loopTask; the flash uses its own handler.
     */
    private final Handler handler = new Handler();
    /**
     * Zero means no countdown is running; onStop in PiP sets it to 3.
     */
    private int countdown_timer = 0;

    /**
     * Rebuilds the slots, posts the loop when it is not already running, and clears the cached
     * adapter and scanner so the next tick gets fresh ones. The counter reset makes that first
     * tick start the scan.
     */
    public synchronized void startScanning() {
        loadConfig(true);
        if (!handlerRunning) handler.postDelayed(loopTask, 0);
        lastDataTime = System.currentTimeMillis();
        svAdapter = null;
        lsc = null;
        scanCounter = 0;
    }

    /**
     * Removes pending ticks, stops the BLE scan and saves unsaved readings; the restart paths and
     * Back call this first.
     */
    public void stopScanning() {
        scanCounter = 0;
        handler.removeCallbacks(loopTask);
        handlerRunning = false;
        setBleScan(false);
        saveSensors();
    }

    /**
     * One tick per second: it starts the scan when the counter wraps to 0, saves readings,
     * refreshes the fragment, then checks the ten-minute idle rule and the close countdown before
     * scheduling itself again.
     */
    Runnable loopTask = new Runnable() {
        @Override
        public void run() {

            handlerRunning = true;
            if (scanCounter == 0) setBleScan(true);

            // Example: with a period of 60, ticks run 1..59, then 0, so setBleScan(true) restarts
            // the scan once per minute.
            scanCounter = (scanCounter + 1) % scanPeriod;
            saveSensors(); //Persistir los datos leídos hasta el momento
            // Passing scanCounter % 2 alternates 0 and 1 each second for blinking elements.
            onLoopTick(scanCounter % 2, signalLevel);

            //Sin datos por 10 minutos en modo ahorro de batería
            if ((System.currentTimeMillis() - lastDataTime > 600000) && powerSaving) {
                finishActivity();
            }

            //Cuenta regresiva para cerrar la aplicación
            if (countdown_timer > 0 && --countdown_timer == 0) {
                // Finishes once the countdown set in onStop reaches zero.
                finishActivity();
            }

            // Rescheduling comes last, so a tick that calls finish still posts the next one; only
            // stopScanning removes it.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Resets a slot to its empty state and marks it unsaved so the next saveSensors writes the
     * cleared values.
     */
    public void clearSensor(int slot) {
        if (slot >= sCount) return;
        sensorReadings[slot] = "";
        sensorStatus[slot] = 0;
        sensorTimes[slot] = 0;
        sensorErrors[slot] = 1;
        sensorSaved[slot] = false;
    }

    /**
     * Runs each loop tick: it refreshes the fragment, rechecks the theme, then handles the static
     * flags: the thanks dialog, restart requests and a pending sensor prompt.
     */
    public void onLoopTick(int blink, int signal) {

        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof BaseCarFragment) ((BaseCarFragment) currentFragment).refreshDisplay(blink, signal);

        //Comprobar de nuevo si el tema ha cambiado
        int newColorMode;
        if (gtheme == 0) {
            Calendar currentTime = Calendar.getInstance();
            newColorMode = (currentTime.get(Calendar.HOUR_OF_DAY) < 18 && currentTime.get(Calendar.HOUR_OF_DAY) > 6) ? 1 : 0;
            // In automatic mode applyTheme runs each tick, which also repaints the window
            // background once a flash has ended.
            this.applyTheme();
        } else if (gtheme == 1) {
            newColorMode = 1;
        } else {
            newColorMode = 0;
        }
        if (newColorMode != colorMode) {
            colorMode = newColorMode;
            this.applyTheme();
            if (currentFragment instanceof BaseCarFragment) ((BaseCarFragment) currentFragment).setThemeIndex(colorMode);
        }
        // The dialog blocks PiP while open; OK may restart the activity through
        // onRestartConfirmed.
        if (purchaseCompleted) { //Mostrar agradecimientos
            purchaseCompleted = false;
            dialogShown = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(R.string.text_thanks)
                    .setPositiveButton(R.string.dialog_OK,
                            (dialog, id) -> onRestartConfirmed(dialog, id));
            builder.setOnDismissListener(dialog -> dialogShown = false);
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
        if (restartRequested) {
            restartRequested = false;
            stopScanning();
            restartActivity();
        }

        //Preguntar si hay que asignar el sensor
        if (pendingSensorName != null) {
            // The name is cleared right after the call, so a prompt that is skipped is not retried
            // until the scanner reports the sensor again.
            askAssignSensor(pendingSensorName, currentFragment);
            pendingSensorName = null;
        }
    }

    /**
     * Ticks since the last scan start, modulo scanPeriod.
     */
    int scanCounter = 0;
    /**
     * True while a scan started by setBleScan is running, so the next call stops it first.
     */
    boolean scanning = false;
    /**
     * -1 after a Bluetooth failure, otherwise raised by one per scan callback up to 8; it is shown
     * by the fragment.
     */
    int signalLevel = 0;
    /**
     * Cached LE scanner; startScanning sets it to null so it is fetched again.
     */
    BluetoothLeScanner lsc;
    BluetoothAdapter svAdapter = null; //Instancia al adaptador local de Bluetooth
    /**
     * Ticks between scan restarts; 60 unless premium sets "SCAN_PERIOD".
     */
    int scanPeriod;
}
