package com.belmera.cloud;

import android.app.PictureInPictureParams;

@SuppressWarnings("unused")
public abstract class Game$$ExternalSyntheticApiModelOutline11 {
	
    /**
     * Returns a fresh builder on every call.
     */
    public static PictureInPictureParams.Builder createBuilder() {
        return new PictureInPictureParams.Builder();
    }
}
