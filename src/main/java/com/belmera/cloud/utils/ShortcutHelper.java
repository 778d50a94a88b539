/*
 * Disables a host's launcher shortcut through the system ShortcutManager. Where that service is
 * missing, before Android 7.1, sm stays null and every call does nothing.
 */
package com.belmera.cloud.utils;

import android.app.Activity;
import android.content.pm.ShortcutManager;
import android.os.Build;

import com.belmera.cloud.nvstream.http.ComputerDetails;

import java.util.Collections;

/** The launcher shortcuts of hosts, which are keyed by the host's uuid. */
public class ShortcutHelper {
    private final ShortcutManager sm;

    public ShortcutHelper(Activity context) {
        // Every method must check sm for null, because it is null below N_MR1.
        sm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ? context.getSystemService(ShortcutManager.class) : null;
    }

    public void disableComputerShortcut(ComputerDetails computer, CharSequence reason) {
        if (sm != null) sm.disableShortcuts(Collections.singletonList(computer.uuid), reason);
    }
}
