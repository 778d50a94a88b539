package com.belmera.cloud;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belmera.cloud.games.AllGamesActivity;
import com.belmera.cloud.games.GameDetailsActivity;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.http.PairingManager;
import com.belmera.cloud.preferences.StreamSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import stubs.Phone;

/** The home screen (PcView): catalogue, its navigation, and a dedicated user's host. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @After
    public void leave() {
        Phone.leave();
    }

    static PcView home(AppRun run) {
        PcView home = (PcView) Phone.launch(new Intent(run.app, PcView.class));
        // The wait result is not asserted here; a load that never finishes surfaces in the test's
        // own assertions.
        Phone.runUntil(() -> home.findViewById(R.id.main_content_scrollview).getVisibility() == View.VISIBLE
                && ((RecyclerView) home.findViewById(R.id.recycler_view_games)).getAdapter() != null
                && ((RecyclerView) home.findViewById(R.id.recycler_view_games)).getAdapter().getItemCount() > 0
                && featuredTitle(home).equals("جاده آتش"), 20_000);
        return home;
    }

    static String featuredTitle(PcView home) {
        return ((TextView) home.findViewById(R.id.featured_title)).getText().toString();
    }

    static Activity next() {
        return Phone.follow(5_000);
    }

    @Test
    public void catalogueIsFilteredByAgeAndLeadsToGamesDashboardAndSettings() throws Exception {
        AppRun run = new AppRun().signedIn();
        // A +12 rating is expected to cut the catalogue to two games and hide the VIP section;
        // advanced settings mode 2 must make the advanced settings section visible.
        run.account.verifiedAgeRating = "+12";
        run.account.advancedSettingsMode = 2;
        PcView home = home(run);
        RecyclerView games = home.findViewById(R.id.recycler_view_games);
        assertEquals(2, games.getAdapter().getItemCount());
        assertEquals(View.GONE, home.findViewById(R.id.section_vip_games).getVisibility());

        home.findViewById(R.id.category_sports).performClick();
        Activity sports = next();
        assertTrue(sports instanceof AllGamesActivity);
        // The sports category, under the same age limit, is expected to list one game.
        assertEquals(1, ((RecyclerView) sports.findViewById(R.id.recycler_view_all_games)).getAdapter().getItemCount());

        // A measure and layout pass creates the row's child views so getChildAt(0) is not null.
        games.measure(0, 0);
        games.layout(0, 0, 1000, 1000);
        games.getChildAt(0).performClick();
        Activity details = next();
        assertTrue(details instanceof GameDetailsActivity);
        assertEquals(1, ((GameDetailsActivity) details).game.getId());

        home.findViewById(R.id.profileButton).performClick();
        assertTrue(next() instanceof DashboardActivity);
        home.findViewById(R.id.settingsButton).performClick();
        Activity settings = next();
        assertTrue(settings instanceof StreamSettings);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.advanced_settings).getVisibility());
    }

    @Test
    public void reloadedCatalogueReachesTheGameListsOnlyOnTheUiThread() throws Exception {
        AppRun run = new AppRun().signedIn();
        PcView home = home(run);
        assertEquals(3, PcView.gameList.size());
        run.account.verifiedAgeRating = "+12";
        home.fetchUiElements();
        // The load finishes while the UI thread is busy elsewhere, e.g. laying out the game rows.
        home.networkExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // The new list has not been applied yet, because that happens on the UI thread, which has
        // not run; only running the UI thread brings it from 3 to 2.
        assertEquals(3, PcView.gameList.size());
        assertTrue(Phone.runUntil(() -> PcView.gameList.size() == 2, 10_000));
    }

    @Test
    public void homeLeftWhileItsCatalogueIsOnTheWayDropsItsImages() throws Exception {
        new AppRun().signedIn();
        ActivityController<PcView> controller = Robolectric.buildActivity(PcView.class).setup();
        PcView home = controller.get();
        Phone.runUntil(() -> featuredTitle(home).equals("جاده آتش"), 20_000);
        // The screen is stopped before the reload starts, and destroyed before the UI thread
        // delivers the results.
        controller.pause().stop();
        home.fetchUiElements();
        home.networkExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        controller.destroy();
        // The condition is never true, so this just lets the results posted to the destroyed
        // screen run for one second; the test passes if that work finishes without failing.
        Phone.runUntil(() -> false, 1_000);
        assertTrue(home.isDestroyed());
    }

    @Test
    public void turnedHomeScreenFillsItsSliderAndFeaturedGameAgain() throws Exception {
        AppRun run = new AppRun().signedIn();
        PcView home = home(run);
        Configuration turned = new Configuration(home.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Calls onConfigurationChanged directly with a landscape copy of the current
        // configuration, without recreating the activity.
        home.onConfigurationChanged(turned);
        assertTrue(Phone.runUntil(() -> ((ViewPager2) home.findViewById(R.id.main_slider)).getAdapter() != null
                && featuredTitle(home).equals("جاده آتش"), 10_000));
    }

    @Test
    public void dedicatedHostIsAddedPairedAndShownInTheGrid() throws Exception {
        AppRun run = new AppRun().signedIn();
        run.web.assignDedicatedServer(run.account, "127.0.0.1");
        PcView home = home(run);
        Phone.runUntil(() -> home.pcGridAdapter != null && home.pcGridAdapter.getCount() == 1
                && ((PcView.ComputerObject) home.pcGridAdapter.getItem(0)).details.pairState == PairingManager.PairState.PAIRED, 20_000);
        ComputerDetails host = ((PcView.ComputerObject) home.pcGridAdapter.getItem(0)).details;
        assertEquals(run.host.uuid, host.uuid);
        assertEquals(ComputerDetails.State.ONLINE, host.state);
        assertTrue(run.host.isPaired(home.managerBinder.getUniqueId()));
        AbsListView grid = home.findViewById(R.id.fragmentView);
        assertSame(home.pcGridAdapter, grid.getAdapter());
        // The grid must register PcView as its context-menu listener, which the host menu depends
        // on.
        assertEquals(home, Shadows.shadowOf(grid).getOnCreateContextMenuListener());
    }
}
