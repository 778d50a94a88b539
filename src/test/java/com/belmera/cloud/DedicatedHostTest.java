package com.belmera.cloud;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.belmera.cloud.games.GameDetailsActivity;
import com.belmera.cloud.grid.assets.DiskAssetLoader;
import com.belmera.cloud.nvstream.http.PairingManager;
import com.belmera.cloud.utils.StreamSessionApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.Phone;
import stubs.WebApiStandIn;

/** A dedicated user's own host: its app list, and PcView's menu on it. */
@RunWith(RobolectricTestRunner.class)
public class DedicatedHostTest {
    @After
    public void leave() {
        // Runs after every test so the next one starts from a clean Phone.
        Phone.leave();
    }

    static PcView homeWithPairedHost(AppRun run) {
        run.web.assignDedicatedServer(run.account, WebApiStandIn.HOST_IP);
        PcView home = (PcView) Phone.launch(new Intent(run.app, PcView.class));
        // Up to thirty seconds are allowed, because adding and pairing the host both happen in the
        // background.
        assertTrue(Phone.runUntil(() -> home.pcGridAdapter != null && home.pcGridAdapter.getCount() == 1
                && ((PcView.ComputerObject) home.pcGridAdapter.getItem(0)).details.pairState == PairingManager.PairState.PAIRED, 30_000));
        return home;
    }

    @Test
    public void dedicatedUserStartsAnAppFromTheAppList() throws Exception {
        AppRun run = new AppRun().signedIn();
        PcView home = homeWithPairedHost(run);
        ((AdapterView<?>) home.findViewById(R.id.fragmentView)).performItemClick(null, 0, 0);
        AppView apps = (AppView) Phone.follow(10_000);
        GridView grid = apps.findViewById(R.id.app_grid);
        assertTrue(Phone.runUntil(() -> grid.getAdapter().getCount() == 5, 20_000));
        File image = new File(new DiskAssetLoader(run.app).getAssetFolder(run.host.uuid), "103.png");
        // The host's app image must land in DiskAssetLoader's folder for that host's uuid.
        assertTrue(Phone.runUntil(image::exists, 10_000));

        // Grid position 2 is expected to be app 103, which the host must then report as running.
        grid.performItemClick(null, 2, 2);
        Game game = (Game) Phone.follow(10_000);
        assertTrue(Phone.runUntil(() -> game.streaming, 20_000));
        assertEquals("103", run.host.runningGame);
        // Starting the stream must also mark the account's service session as playing.
        assertEquals("playing", run.web.sessionOf(run.account).status);
    }

    @Test
    public void dedicatedHostStaysKnownAfterQuittingAGameStartedFromTheHomeGrid() throws Exception {
        AppRun run = new AppRun().signedIn();
        PcView home = homeWithPairedHost(run);
        // Pairing opens the app list; this test goes through the home grid instead.
        assertTrue(Phone.runUntil(() -> Shadows.shadowOf(run.app).getNextStartedActivity() != null, 10_000));
        RecyclerView games = home.findViewById(R.id.recycler_view_games);
        assertTrue(Phone.runUntil(() -> games.getAdapter() != null && games.getAdapter().getItemCount() > 0, 20_000));
        // Without a measure and layout pass the RecyclerView has no child views, and getChildAt(0)
        // would be null.
        games.measure(0, 0);
        games.layout(0, 0, 1000, 1000);
        games.getChildAt(0).performClick();
        GameDetailsActivity details = (GameDetailsActivity) Phone.follow(5_000);
        Phone.runUntil(() -> details.managerBinder != null, 5_000);
        details.playButton.performClick();
        Game game = (Game) Phone.follow(30_000);
        assertTrue(Phone.runUntil(() -> game.streaming, 20_000));
        game.findViewById(R.id.btn_quit).performClick();
        // Confirms the quit dialog, which sends the quit through to the host.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.runUntil(game::isFinishing, 10_000));
        assertEquals("0", run.host.runningGame);
        // The condition is never true, so this just lets pending background and UI work run for
        // two seconds before the host list is checked.
        Phone.runUntil(() -> false, 2_000);
        // The dedicated host must still be known to the binder and still shown in the home grid
        // after the quit.
        assertNotNull(details.managerBinder.getComputer(run.host.uuid));
        assertEquals(1, home.pcGridAdapter.getCount());
    }

    @Test
    public void pcViewRefusesToQuitAGameAnotherUserHolds() throws Exception {
        AppRun run = new AppRun().signedIn();
        PcView home = homeWithPairedHost(run);
        WebApiStandIn.Account other = run.web.createAccount("09129999999", "دیگر", "کاربر");
        // Another account claims game 102 on the same host, and the host reports that game as
        // running.
        StreamSessionApi.claim(new StreamSessionApi.Session(other.id, other.token, WebApiStandIn.HOST_IP, null), "102", "Dark Keep");
        run.host.runningGame = "102";

        // Selects context-menu item 7 for grid position 0, the dedicated host.
        home.onContextItemSelected(new RoboMenuItem(7) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(new View(run.app), 0, 0);
            }
        });
        assertTrue(Phone.runUntil(() -> "شما اجازه بستن بازی کاربر دیگر را ندارید .".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // The refusal must leave both the host's game and the other account's session untouched.
        assertEquals("102", run.host.runningGame);
        assertNotNull(run.web.sessionOf(other));
    }
}
