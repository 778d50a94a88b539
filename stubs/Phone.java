/*
 * Under Robolectric, install clears the tracked activities, registers the key-store provider,
 * writes the build fingerprint and a fixed renderer name into the GL preferences, and binds both
 * services. launch sets activities up directly, and runUntil advances the main looper while it
 * polls.
 */
package stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.discovery.DiscoveryService;
import com.belmera.cloud.preferences.GlPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the parts of the phone that Robolectric leaves out: the key store, the GPU's answer to the
 * GL probe, the system's binding of the app's own services, and its starting of the activities the app asks
 * for, with the clock and the main looper running while the app's worker threads do their work.
 */
public final class Phone {
    /** Key store, GL answer and the app's services, as a phone with a GPU would have them. */
    public static void install() {
        running.clear();
        AndroidKeyStoreStandIn.install();
        GlPreferences gl = GlPreferences.readPreferences(RuntimeEnvironment.getApplication());
        gl.savedFingerprint = Build.FINGERPRINT;
        gl.glRenderer = "Stand-in GPU";
        gl.writePreferences();
        connectService(DiscoveryService.class);
        connectService(ComputerManagerService.class);
    }

    public static <T extends Service> ServiceController<T> connectService(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created once here and its binder is registered for its intent. On a phone
        // the system would create the service only when something binds to it.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        Intent intent = new Intent(app, type);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                controller.get().onBind(intent));
        return controller;
    }

    private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    /** Creates, starts and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            running.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Destroys the activities that finished, as the system does. */
    private static void destroyFinished() {
        // Finished activities are destroyed only here, while runUntil polls, not as soon as they
        // finish, as they would be on a phone.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
            if (controller.get().isFinishing()) {
                running.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    /** Ends the activities still running, as the system does when the app goes away, so none of their late work reaches the next test. */
    public static void leave() {
        for (ActivityController<? extends Activity> controller : running) controller.pause().stop().destroy();
        running.clear();
    }

    /** Runs the clock and the main looper in small steps, letting worker threads go on, until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            destroyFinished();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** The next activity the app starts, started as the system would; null if none starts in time. */
    public static Activity follow(long timeoutMs) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        BooleanSupplier started = () -> {
            next[0] = Shadows.shadowOf(app).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null;
        };
        if (!runUntil(started, timeoutMs)) return null;
        return launch(next[0]);
    }
}
