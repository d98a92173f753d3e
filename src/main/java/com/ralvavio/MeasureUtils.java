/*
 * Static helpers that turn raw readings into display strings and numbers: a threshold lookup and a
 * piecewise fixed-point conversion for cell voltage, decimal formatting and rounding, and
 * elapsed-time strings measured against the current clock. It also covers token matching and
 * lenient parsing that returns zero instead of throwing. migrateSettings rewrites four global
 * limits in a SharedPreferences file into per-car keys. roundToDecimals and migrateSettings go
 * through the parse helpers, so their zero-on-failure behaviour carries into both.
 */
package com.ralvavio;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.util.Locale;

public class MeasureUtils {

    // Counts how many table thresholds are not above the given cell voltage.
    public static int getVoltageLevel(float data) {
        float[] celldata = {2.095601F, 2.194135F, 2.2926686F, 2.3912024F, 2.4087977F, 2.4246335F, 2.4422288F, 2.4580646F,
                2.4739003F, 2.4914956F, 2.5073314F, 2.5231671F, 2.5407624F, 2.5565982F, 2.572434F, 2.5900292F,
                2.605865F, 2.6217008F, 2.6392963F, 2.655132F, 2.6709678F, 2.688563F, 2.7043989F, 2.7202346F, 2.73783F,
                2.7536657F, 2.7695014F, 2.7870967F, 2.7888563F, 2.7923753F, 2.7958944F, 2.797654F, 2.801173F, 2.804692F,
                2.8064516F, 2.8099706F, 2.8134897F, 2.8152492F, 2.8187683F, 2.8222873F, 2.8240469F, 2.827566F,
                2.831085F, 2.8328445F, 2.8363636F, 2.8398826F, 2.8416421F, 2.8451612F, 2.8486803F, 2.8504398F,
                2.8539588F, 2.857478F, 2.860997F, 2.8627565F, 2.8662755F, 2.8697946F, 2.8715541F, 2.8750734F,
                2.8785925F, 2.880352F, 2.883871F, 2.8873901F, 2.8891497F, 2.8926687F, 2.8961878F, 2.8979473F,
                2.9014664F, 2.9049854F, 2.906745F, 2.910264F, 2.913783F, 2.9155426F, 2.9190617F, 2.9225807F, 2.9243402F,
                2.9278593F, 2.9313784F, 2.9348974F, 2.936657F, 2.940176F, 2.943695F, 2.9454546F, 2.9489737F, 2.9524927F,
                2.9542522F, 2.9577713F, 2.9612904F, 2.96305F, 2.966569F, 2.970088F, 2.9718475F, 2.9753666F, 2.9788857F,
                2.9806452F, 2.9841642F, 2.9876833F, 2.9894428F, 2.992962F, 2.996481F, 3.0F};
        // The table is ascending with 100 entries, so stopping at the first larger entry yields 0
        // to 100. For example, 2.2 passes the first two entries and stops at 2.2926686, returning
        // 2, while 3.0 or more returns 100.
        int aux = 0;
        for (int i = 0; i < celldata.length; i++) {
            if (celldata[i] > data) break;
            aux++;
        }
        return aux;
    }

    public static String formatNumber(float value, byte decimals) {
        DecimalFormat df;
        // Any decimals other than 0, 1 or 2, including negatives, get three places. DecimalFormat
        // uses the default locale's separator and half-even rounding, so 2.5 with 0 decimals gives
        // "2".
        if (decimals == 0)
            df = new DecimalFormat("#0");
        else if (decimals == 1)
            df = new DecimalFormat("#0.0");
        else if (decimals == 2)
            df = new DecimalFormat("#0.00");
        else df = new DecimalFormat("#0.000");

        return df.format(value);
    }
    public static String formatFloat(float value, int decimals) {
        return formatNumber(value, (byte) decimals);
    }
    public static float roundToDecimals(float value, int decimals) {
        // Formatting and then parsing back rounds the value. The comma-to-dot step in
        // parseFloatSafe lets this work where the decimal separator is a comma: 1.236 at 2
        // decimals becomes "1,24" and then 1.24.
        return parseFloatSafe(formatFloat(value, decimals));
    }

    public static String formatElapsedDays(long timestamp) {

        String lapse;

        // Timestamps below 1,000,000 ms are treated as unset and give an empty string.
        if (timestamp < 1000000L) {
            return "";
        }

        long elapsed = (System.currentTimeMillis() - timestamp) / 1000L;
        // Splits the elapsed seconds into whole days, hours and minutes; e.g. 90061 s gives 1 day
        // with 3661 s left, so "1d 01:01". Under a day only "HH:MM" is shown.
        int days = (int) (elapsed / (60 * 60 * 24));
        elapsed = elapsed - days * (60 * 60 * 24);
        int hours = (int) (elapsed / (60 * 60));
        int minutes = (int) ((elapsed - hours * 60 * 60) / 60);

        try {
            if (days > 0) {
                lapse = String.format(Locale.getDefault(),"%dd %02d:%02d", days, hours, minutes);
            } else {
                lapse = String.format(Locale.getDefault(),"%02d:%02d", hours, minutes);
            }
        }
        catch (Exception e) {
            lapse = "";
        }

        return lapse;
    }

    public static String formatElapsedMinutes(long timestamp) {

        String lapse;

        if (timestamp < 1000000L) {
            return "";
        }

        long elapsed = (System.currentTimeMillis() - timestamp) / 1000L;
        // For example, 754 s gives 0 h, 12 min and 34 s, shown as "12:34"; an hour or more returns
        // an empty string instead.
        int hours = (int) (elapsed / (60 * 60));
        elapsed = elapsed - hours * (60 * 60);
        int minutes = (int) (elapsed / 60);
        elapsed = elapsed - minutes * (60);
        int seconds = (int) elapsed;

        if (hours < 1) {
            try {
                lapse = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
            } catch (Exception e) {
                lapse = "";
            }
        } else return "";

        return lapse;
    }

    public static void migrateSettings(Context context, String preferenceName) {
        int i;
        SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // mcar holds the last car's index, so when it is absent the limits are still migrated for
        // car 0.
        short max_car = (short)pref.getInt("mcar", 0);
        short min_volt = parseShortSafe(pref.getString("min_volt", "1000"));
        // 1000 marks an absent old key. The global value is copied into keys for every car, 0 to
        // mcar (the last car's index), and the old key removed, so a second run changes nothing.
        // An unparsable old value reads as 0 and is migrated as 0.
        if (min_volt != 1000) {
            for (i = 0; i <= max_car; i++) {
                editor.putBoolean("min_volt_c" + i + "_t", true);
                editor.putFloat("min_volt_c" + i + "_t0", min_volt);
            }
            editor.remove("min_volt");
        }
        // The three float limits follow the same scheme with "1000.0" as the absent marker,
        // compared exactly; an unparsable stored value becomes 0.0 and is migrated as such.
        float min_press = parseFloatSafe(pref.getString("min_press", "1000.0"));
        if (min_press != 1000.0f) {
            for (i = 0; i <= max_car; i++) {
                editor.putBoolean("min_press_c" + i + "_t", true);
                editor.putFloat("min_press_c" + i + "_t0", min_press);
            }
            editor.remove("min_press");
        }
        float max_press = parseFloatSafe(pref.getString("max_press", "1000.0"));
        if (max_press != 1000.0f) {
            for (i = 0; i <= max_car; i++) {
                editor.putBoolean("max_press_c" + i + "_t", true);
                editor.putFloat("max_press_c" + i + "_t0", max_press);
            }
            editor.remove("max_press");
        }
        float max_temp = parseFloatSafe(pref.getString("max_temp", "1000.0"));
        if (max_temp != 1000.0f) {
            for (i = 0; i <= max_car; i++) {
                editor.putBoolean("max_temp_c" + i + "_t", true);
                editor.putFloat("max_temp_c" + i + "_t0", max_temp);
            }
            editor.remove("max_temp");
        }
        // All puts and removes are applied together in one asynchronous write.
        editor.apply();
    }

    public static int rgb(int red, int green, int blue) {
        // Packs an opaque ARGB int. Each channel is masked to its low 8 bits, so rgb(255, 128, 0)
        // is 0xFFFF8000 and 256 acts as 0.
        return (0xff << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF);
    }

    public static String formatCellVoltage(int data) {
        float v = 0;

        // Maps 0 to 100 onto three linear segments rising from 1136 to 1360, 1584 and 1705, using
        // 16.16 fixed point so the integer division keeps a fraction; the subtraction binds before
        // the shift. The sum is halved with integer division, then scaled by 3.6/1023. Example: 4
        // gives 65536*224 >> 16 = 224, plus 1136 = 1360, halved to 680, and 680/1023*3.6 formats
        // as "2.39". Input outside 0 to 100 gives 0.00.
        if ((data >= 0) && (data <= 4))
            v = (float) (((((data << 16) / 4 * (1360 - 1136)) >> 16) + 1136) / 2);
        else if ((data >= 5) && (data <= 28))
            v = (float) (((((data - 4 << 16) / (28 - 4) * (1584 - 1360)) >> 16) + 1360) / 2);
        else if ((data >= 29) && (data <= 100))
            v = (float) (((((data - 28 << 16) / (100 - 28) * (1705 - 1584)) >> 16) + 1584) / 2);
        else
            v = 0;
        v = (v / 1023) * 3.6f;
        return String.format(Locale.getDefault(), "%.2f", v);
    }

    public static boolean containsToken(String line, String token, int... tokenSize) {
        if (line == null) return false;
        if (token == null) return false;
        // Only the first vararg is used; without one, an item must be exactly 6 characters long to
        // match.
        int n = 6;
        if (tokenSize.length > 0)
            n = tokenSize[0];
        // Splits on semicolons, commas or whitespace and swallows the spaces around each
        // separator. Matching ignores case, so "ab12cd; XY34ZZ" contains "xy34zz".
        String[] items = line.split("\\s*(;|,|\\s)\\s*");
        for (String item : items)
            if ((token.toUpperCase().trim()).compareTo(item.toUpperCase().trim()) == 0 && item.trim().length() == n)
                return true;
        return false;
    }

    public static float parseFloatSafe(String s) {
        if (s == null) return 0.0f;
        String str;
        // Commas become dots and spaces are dropped, so "1 234,5" parses as 1234.5, while
        // "1.234,5" turns into "1.234.5" and yields 0. Null and unparsable text both give 0,
        // indistinguishable from a real zero.
        str = s.replaceAll(",", ".").replaceAll(" ", "");
        float f;
        try {
            f = Float.parseFloat(str);
        } catch (NumberFormatException e) {
            return 0.0f;
        }
        return f;
    }

    static short parseShortSafe(String s) {
        if (s == null) return (short)0;
        String str;
        // Only spaces are stripped. Values outside the short range, such as "40000", throw
        // NumberFormatException and yield 0, as do null and non-numeric text.
        str = s.replaceAll(" ", "");
        short sh;
        try {
            sh = Short.parseShort(str);
        } catch (NumberFormatException e) {
            return (short)0;
        }
        return sh;
    }

}
