/*
 * Holds the "session" preferences and sets their boolean "paid" key to true; this class has no way
 * to read or clear that flag.
 */
package com.dallatra.bemydateghana.session;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {

    private static final String PREFS_NAME = "session";
    private static final String KEY_PAID = "paid";

    private final SharedPreferences preferences;

    public SessionManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // The registration fee is paid
    public void setPaid() {
        preferences.edit().putBoolean(KEY_PAID, true).apply();
    }
}
