/*
 * Hands out a new AndroidCryptoProvider for the given context on every call; nothing is cached.
 */
package com.belmera.cloud.binding;

import android.content.Context;

import com.belmera.cloud.binding.crypto.AndroidCryptoProvider;
import com.belmera.cloud.nvstream.http.LimelightCryptoProvider;

public abstract class PlatformBinding {
    public static LimelightCryptoProvider getCryptoProvider(Context c) {
        return new AndroidCryptoProvider(c);
    }
}
