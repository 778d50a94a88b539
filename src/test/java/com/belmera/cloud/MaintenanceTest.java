package com.belmera.cloud;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.belmera.cloud.utils.StreamSessionApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.WebApiStandIn;

/** Maintenance: the guard's notice over a visible screen, closing the user's game session and the app. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {
    @After
    public void leave() {
        Phone.leave();
    }

    @Test
    public void maintenanceClosesTheGameSessionAndTheApp() throws Exception {
        AppRun run = new AppRun().signedIn();
        StreamSessionApi.Session anonymous = new StreamSessionApi.Session(run.account.id, run.account.token, WebApiStandIn.HOST_IP, null);
        // A session is claimed for game 101, marked playing and remembered, so there is a live
        // session for maintenance to close.
        StreamSessionApi.Session session = anonymous.withId(StreamSessionApi.claim(anonymous, "101", "Road of Fire").getString("session_id"));
        StreamSessionApi.status(session, "playing", "Road of Fire", false);
        assertTrue(StreamSessionApi.remember(run.app, session));

        Activity dashboard = Phone.launch(new Intent(run.app, DashboardActivity.class));
        run.web.maintenance = true;
        // The condition is never true, so this just gives the guard half a second to see the
        // maintenance flag before the test waits for the notice.
        Phone.runUntil(() -> false, 500);
        Activity notice = Phone.follow(20_000);
        assertTrue(notice instanceof AmnMaintenanceActivity);
        // The visible dashboard must be destroyed once the notice is shown.
        assertTrue(dashboard.isDestroyed());
        assertTrue(Phone.runUntil(notice::isFinishing, 20_000));
        // The service must no longer hold a session for the account, and the remembered session
        // must no longer be current.
        assertNull(run.web.sessionOf(run.account));
        assertFalse(StreamSessionApi.isCurrent(run.app, session));
    }
}
