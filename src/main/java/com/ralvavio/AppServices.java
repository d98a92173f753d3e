/*
 * Decides at each start whether to show a rate-the-app dialog and keeps its state in the private
 * "app_services" preferences. init stamps the first start time once and counts starts. start reads
 * those two values and, unless an answer is already stored, shows the dialog when either the day
 * limit or the start-count limit of the shared static config is reached. The dialog's buttons
 * write back: rating or declining stores the answer for good, while "Later" restarts both counts.
 * init must run before start for the current launch to be counted.
 */
package com.ralvavio;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ralvavio.lighttpms.R;

/**
 * The rate-this-app reminder. It asks once the configured days have passed since the first start,
 * or from the configured start count on, until the user rates the app or declines.
 */
public class AppServices {

    private static final String PREFS = "app_services";
    private static final String K_FIRST = "first_start";
    private static final String K_STARTS = "starts";
    private static final String K_DONE = "answered";

    /**
     * Defaults are 15 days or 45 starts; setConfig replaces this object for every later call of
     * start.
     */
    private static Config config = new Config(15, 45);

    public static class Config {
        final int days;
        final int launches;

        public Config(int days, int launches) {
            this.days = days;
            this.launches = launches;
        }
    }

    public static void setConfig(Config newConfig) {
        config = newConfig;
    }

    // Stores the time of the first start once and counts this start.
    public static void init(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // A stored 0 is treated as "not yet stamped", so only the first init ever writes the time.
        if (pref.getLong(K_FIRST, 0) == 0) editor.putLong(K_FIRST, System.currentTimeMillis());
        editor.putInt(K_STARTS, pref.getInt(K_STARTS, 0) + 1);
        editor.apply();
    }

    public static void start(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (pref.getBoolean(K_DONE, false)) return;
        long now = System.currentTimeMillis();
        // With no stored first start the default is now, the difference is 0, and only the start
        // count can make the dialog due. The long literal keeps the product in long arithmetic.
        // Example: with days 15, a first start 15 days ago gives exactly 15 × 86400000 ms, which
        // meets the limit.
        boolean due = now - pref.getLong(K_FIRST, now) >= config.days * 86400000L
                || pref.getInt(K_STARTS, 0) >= config.launches;
        if (!due) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.rate_message);
        builder.setPositiveButton(R.string.rate_now, (dialog, which) -> {
            // The answer is stored before the store link is opened, so it holds even when no
            // activity handles the link and the exception is swallowed.
            pref.edit().putBoolean(K_DONE, true).apply();
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName())));
            } catch (ActivityNotFoundException ignored) {
            }
        });
        // "Later" starts both counts again.
        builder.setNeutralButton(R.string.rate_later, (dialog, which) ->
                pref.edit().putLong(K_FIRST, System.currentTimeMillis()).putInt(K_STARTS, 0).apply());
        builder.setNegativeButton(R.string.rate_never, (dialog, which) ->
                pref.edit().putBoolean(K_DONE, true).apply());
        builder.show();
    }
}
