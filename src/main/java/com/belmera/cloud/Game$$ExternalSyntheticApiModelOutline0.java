package com.belmera.cloud;

import android.view.WindowManager;

@SuppressWarnings("unused")
public abstract class Game$$ExternalSyntheticApiModelOutline0 {
	
    /**
     * Only writes the field; the caller must still apply the params to a window.
     */
    public static void setLayoutInDisplayCutoutMode(
    		WindowManager.LayoutParams params, int layoutInDisplayCutoutMode) {
		params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }
}
