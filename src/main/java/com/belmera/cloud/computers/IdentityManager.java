/*
 * Makes a random 64-bit client id on the first start, stores it in private preferences, and
 * returns that same id on every later start.
 */
package com.belmera.cloud.computers;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Locale;

/** The client's unique id that hosts know it by, made once and kept across starts. */
public class IdentityManager {
    private final String uniqueId;

    public IdentityManager(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("id", Context.MODE_PRIVATE);
        String id = prefs.getString("uniqueid", null);
        if (id == null) {
            // %016x pads to 16 hex digits and prints negative longs in two's complement, so 1
            // gives 0000000000000001 and -1 gives ffffffffffffffff.
            id = String.format(Locale.US, "%016x", new SecureRandom().nextLong());
            // commit() writes synchronously, so the id is saved before it is ever handed out.
            prefs.edit().putString("uniqueid", id).commit();
        }
        uniqueId = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }
}
