/*
 * Checks where SplashActivityNew sends the user and which dialogs it shows. Each test launches it
 * through AppRun and reads the outcome with Phone.follow or from the latest dialog. The cases
 * covered are sign-in state, a game already active on the server, a dashboard request that never
 * answers, an update download handed to the installer, and the offline and maintenance dialogs.
 */
package com.belmera.cloud;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.belmera.cloud.games.GameDetailsActivity;
import com.belmera.cloud.utils.StreamSessionApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;

import stubs.Phone;
import stubs.WebApiStandIn;

/** The start: SplashActivityNew against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void leave() {
        Phone.leave();
    }

    /**
     * Waits up to 10 seconds for the latest dialog to contain viewId, then returns that dialog. On
     * timeout it returns whatever dialog is latest, possibly null, so the caller's findViewById
     * fails.
     */
    static Dialog dialogWith(int viewId) {
        Phone.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null, 10_000);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void signedOutOpensSignInAndSignedInOpensHome() throws Exception {
        AppRun run = new AppRun();
        run.launch();
        assertTrue(Phone.follow(10_000) instanceof HomePhoneLoginActivity);

        // The same run is reused, now signed in. Home must list three games, none of them VIP.
        run.signedIn().launch();
        Activity home = Phone.follow(10_000);
        assertTrue(home instanceof PcView);
        assertEquals(3, PcView.gameList.size());
        for (com.belmera.cloud.games.Game game : PcView.gameList) assertFalse(game.isVip());
    }

    /**
     * Before launching, claims a session for app 102 under title on HOST_IP and marks it playing
     * through StreamSessionApi, so the start finds a game in progress. withId gives the session
     * the id that the claim returned.
     */
    static Activity startPlaying(AppRun run, String title) throws Exception {
        StreamSessionApi.Session anonymous = new StreamSessionApi.Session(run.account.id, run.account.token, WebApiStandIn.HOST_IP, null);
        StreamSessionApi.Session claimed = anonymous.withId(StreamSessionApi.claim(anonymous, "102", title).getString("session_id"));
        StreamSessionApi.status(claimed, "playing", title, false);
        run.launch();
        return Phone.follow(10_000);
    }

    @Test
    public void activeGameOpensItsDetails() throws Exception {
        Activity details = startPlaying(new AppRun().signedIn(), "قلعه تاریک");
        assertTrue(details instanceof GameDetailsActivity);
        // The title must resolve to catalogue game id 2, and its details screen opens instead of
        // home.
        assertEquals(2, ((GameDetailsActivity) details).game.getId());
    }

    @Test
    public void activeGameFoundByPartOfItsTitleIsNotAGameWithoutAnEnglishTitle() throws Exception {
        AppRun run = new AppRun().signedIn();
        // The first catalogue game is given an empty English title. That title must not count as a
        // match, so a title that only partly matches still resolves to game 2.
        run.web.games.getJSONObject(0).put("title_en", "");
        try {
            assertEquals(2, ((GameDetailsActivity) startPlaying(run, "Dark Keep Remastered")).game.getId());
        } finally {
            // Restores the first game's English title in finally, so an assertion failure does not
            // leave the catalogue changed.
            run.web.games.getJSONObject(0).put("title_en", "Road of Fire");
        }
    }

    @Test
    public void signedInStartGoesOnWhenTheDashboardNeverAnswers() throws Exception {
        AppRun run = new AppRun().signedIn();
        // unanswered names an endpoint the web side never replies to. The start must still reach
        // PcView within 40 seconds.
        run.web.unanswered = "dashboard";
        run.launch();
        assertTrue(Phone.follow(40_000) instanceof PcView);
    }

    @Test
    public void newerVersionDownloadsTheUpdateAndHandsItToTheInstaller() throws Exception {
        AppRun run = new AppRun();
        // A reported version newer than the installed one brings up the update dialog. Install
        // permission is granted so that the flow can reach the installer.
        run.web.appVersion = "1.2.0";
        Shadows.shadowOf(run.app.getPackageManager()).setCanRequestPackageInstalls(true);
        run.launch();
        Dialog update = dialogWith(R.id.btn_dialog_update);
        update.findViewById(R.id.btn_dialog_update).performClick();
        // The progress container must show as soon as the update is tapped.
        assertEquals(View.VISIBLE, update.findViewById(R.id.ll_progress_container).getVisibility());

        DownloadManager downloads = (DownloadManager) run.app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = Shadows.shadowOf(downloads);
        assertEquals(1, shadow.getRequestCount());
        // The download id is read from app_update_prefs and must belong to the single request,
        // made for downloadLink.
        long id = run.app.getSharedPreferences("app_update_prefs", 0).getLong("download_id", -1);
        assertEquals(run.web.downloadLink, Shadows.shadowOf(shadow.getRequest(id)).getUri().toString());
        // Writes a two-byte file where the download lands, marks the request successful and
        // broadcasts completion with that id. The installer intent is expected to follow that
        // broadcast.
        File apk = new File(run.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "belmera-cloud.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {'P', 'K'});
        }
        Shadows.shadowOf(shadow.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        run.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Intent[] installer = new Intent[1];
        Phone.runUntil(() -> (installer[0] = Shadows.shadowOf(run.app).getNextStartedActivity()) != null, 10_000);
        // The installer must get a content URI from the app's provider, with read permission
        // granted, rather than a file URI.
        assertEquals("content", installer[0].getData().getScheme());
        assertEquals("com.belmera.cloud.provider", installer[0].getData().getAuthority());
        assertTrue((installer[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void noNetworkOffersRetryAndMaintenanceShowsTheNotice() throws Exception {
        AppRun run = new AppRun();
        ConnectivityManager connectivity = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the active network so it can be restored before the retry.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        run.launch();
        Dialog offline = dialogWith(R.id.btn_dialog_retry);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.btn_dialog_exit).getVisibility());

        // Maintenance is switched on before the retry, so the retried start replaces the offline
        // dialog with a new dialog that shows maintenanceMessage.
        run.web.maintenance = true;
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(online);
        offline.findViewById(R.id.btn_dialog_retry).performClick();
        Phone.runUntil(() -> ShadowDialog.getLatestDialog() != offline, 10_000);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message);
        assertEquals(run.web.maintenanceMessage, message.getText().toString());
    }
}
