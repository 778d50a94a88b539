/*
 * Application subclass that records itself in a static field. On startup it installs
 * AmnMaintenanceGuard and then swaps the four default typefaces for one asset font.
 */
package com.belmera.cloud;

import android.app.Application;

import com.belmera.cloud.utils.AmnMaintenanceGuard;

public class App extends Application {

    public static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        AmnMaintenanceGuard.amnInstall(this);

        // Global font override
        FontOverride.setDefaultFont("DEFAULT","morabba.ttf");
        FontOverride.setDefaultFont("MONOSPACE","morabba.ttf");
        FontOverride.setDefaultFont("SERIF","morabba.ttf");
        FontOverride.setDefaultFont("SANS_SERIF","morabba.ttf");
    }

    public App() {
        // Set in the constructor so getContext is non-null by onCreate, which FontOverride needs
        // when it reads assets.
        instance = this;
    }

    public static App getContext() {
        return instance;
    }
    
    
}
