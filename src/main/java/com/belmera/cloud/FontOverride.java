/*
 * Loads fonts/<name> from the app's assets and writes it, by reflection, into the named static
 * Typeface field. It needs App's instance to be set. Any failure is printed and ignored, leaving
 * the field as it was.
 */
package com.belmera.cloud;

import android.graphics.Typeface;

import java.lang.reflect.Field;

public abstract class FontOverride {

    public static void setDefaultFont(String staticTypefaceFieldName, String fontAssetName) {
        try {
            Typeface regular =
                    Typeface.createFromAsset(App.getContext().getAssets(), "fonts/" + fontAssetName);

            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, regular);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
