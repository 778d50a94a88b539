package com.belmera.cloud;

import android.view.WindowManager;

@SuppressWarnings("unused")
public abstract class Game$$ExternalSyntheticApiModelOutline25 {
	
    /**
     * Only writes the field; the caller must still apply the params to a window.
     */
    public static void setPreferredDisplayModeId(
    		WindowManager.LayoutParams params, int preferredDisplayModeId) {
        params.preferredDisplayModeId = preferredDisplayModeId;
    }
}
