package com.ralvavio.sensors;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import com.ralvavio.MeasureUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the BLE tyre sensors (a device, not rebuilt). It builds the advertisement that a
 * sensor sends, as valid AD structures (manufacturer data, then the complete local name), and hands
 * it to each ScanCallback that the app registered with the Bluetooth LE scanner (Robolectric's).
 * Names "TPMS1_" + id send the standard layout; names "TPMS_" + id the alternative one.
 */
public class TyreSensor {
    public final String name;
    public float psi;
    public float celsius;
    public int battery;
    public boolean losing;

    public TyreSensor(String name, float psi, float celsius, int battery, boolean losing) {
        this.name = name;
        this.psi = psi;
        this.celsius = celsius;
        this.battery = battery;
        this.losing = losing;
    }

    /** Reads "name psi celsius battery losing" lines; '#' starts a comment. */
    public static List<TyreSensor> load(Path file) throws IOException {
        List<TyreSensor> sensors = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            String[] f = line.split("\\s+");
            sensors.add(new TyreSensor(f[0], Float.parseFloat(f[1]), Float.parseFloat(f[2]),
                    Integer.parseInt(f[3]), Boolean.parseBoolean(f[4])));
        }
        return sensors;
    }

    /** The raw advertisement: 27 bytes of manufacturer data structure, then the local name. */
    public byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] b = new byte[27 + 2 + nameBytes.length];
        b[0] = 26;            // length of the manufacturer data structure
        b[1] = (byte) 0xFF;   // manufacturer specific data
        if (name.startsWith("TPMS_")) {
            b[11] = (byte) rawVoltage(battery);
            b[12] = (byte) Math.round(psi / (1.572f * 2 * 0.145038f));
            b[13] = (byte) Math.round(celsius + 55);
            b[14] = (byte) (losing ? 1 : 0);
        } else {
            b[7] = (byte) (losing ? 0x13 : 0);
            putIntLE(b, 17, Math.round(psi * 100000 / 14.5f));
            putIntLE(b, 21, Math.round(celsius * 100));
            b[25] = (byte) battery;
            b[26] = (byte) (losing ? 1 : 0);
        }
        b[27] = (byte) (nameBytes.length + 1);
        b[28] = 0x09;         // complete local name
        System.arraycopy(nameBytes, 0, b, 29, nameBytes.length);
        return b;
    }

    /** Sends one advertisement to every scan callback the app registered. */
    public void advertise(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        String id = name.substring(name.length() - 6).toUpperCase(Locale.ROOT);
        String address = "C0:FF:EE:" + id.substring(0, 2) + ":" + id.substring(2, 4) + ":" + id.substring(4);
        // The signal strength is fixed at -60 here, while a real sensor's varies with distance and
        // obstacles.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address),
                ScanRecord.parseFromBytes(advertisement()), -60, SystemClock.elapsedRealtimeNanos());
        // Every registered callback gets the result as ALL_MATCHES, unlike Android's scanner,
        // which delivers only results that pass each scan's filters and settings.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static void putIntLE(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (value >> (8 * i));
    }

    /** The smallest raw voltage byte (0.01 V steps above 1.22 V) that reads as the given level. */
    private static int rawVoltage(int level) {
        int raw = 0;
        while (raw < 255 && MeasureUtils.getVoltageLevel(raw * 0.01f + 1.22f) < level) raw++;
        return raw;
    }
}
