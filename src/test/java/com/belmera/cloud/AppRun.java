package com.belmera.cloud;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.belmera.cloud.utils.AmnMaintenanceGuard;
import com.belmera.cloud.utils.StreamSessionApi;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import stubs.HostStandIn;
import stubs.Phone;
import stubs.WebApiStandIn;

/** Test set-up: the phone, both stand-ins, a fresh account, and the app started from its launcher. */
public final class AppRun {
    /**
     * Shared across runs; incrementAndGet gives the first run 1000001, so every account gets a
     * distinct phone number.
     */
    static final AtomicInteger phones = new AtomicInteger(1000000);
    public final Application app = RuntimeEnvironment.getApplication();
    public final WebApiStandIn web;
    public final HostStandIn host;
    public final WebApiStandIn.Account account;

    public AppRun() throws Exception {
        web = WebApiStandIn.fresh();
        web.appVersion = "1.0.0";
        web.maintenance = false;
        web.videoVerification = true;
        host = HostStandIn.start();
        host.runningGame = "0";
        // Each test's application starts as a fresh process would: its own guard and sign-in store.
        if (AmnMaintenanceGuard.amnInstance != null && AmnMaintenanceGuard.amnInstance.amnApplication != app) {
            AmnMaintenanceGuard.amnInstance = null;
            AmnMaintenanceGuard.amnInstall(app);
        }
        // Drops PcView's cached secure preferences so this run reads its own store.
        PcView.securePrefsInstance = null;
        Phone.install();
        account = web.createAccount("0912" + phones.incrementAndGet(), "مریم", "نوری");
        account.balance = 100_000;
        account.coins = 12;
    }

    public AppRun signedIn() throws Exception {
        // commit writes synchronously, so the credentials are in place before any screen launched
        // after this reads them.
        StreamSessionApi.credentials(app).edit().putInt("user_id", account.id)
                .putString("auth_token", account.token).putBoolean("is_logged_in", true).commit();
        return this;
    }

    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Phone.launch(launcher);
    }
}
