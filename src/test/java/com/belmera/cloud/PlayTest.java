/*
 * Drives the game details screen from start to finish under Robolectric. Each test builds an
 * AppRun, launches GameDetailsActivity with one game parsed from stubs/games.json, taps play and
 * follows into the Game activity. It then checks three things as the test waits: which app the
 * host runs, the server session's status, and the account balance. Every wait goes through
 * Phone.runUntil or Phone.follow with a limit in milliseconds, and Phone.leave runs after each
 * test.
 */
package com.belmera.cloud;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;

import com.belmera.cloud.games.GameDetailsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.Phone;
import stubs.WebApiStandIn;

/** Playing a game from its details screen on a claimed server, with per-minute billing. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * Runs after every test, because every test launches its screens through Phone.
     */
    @After
    public void leave() {
        Phone.leave();
    }

    /**
     * Reads the whole file as UTF-8, parses it as a JSON array and builds a Game from the element
     * at index. An index past the end makes getJSONObject throw, which fails the test. The path is
     * resolved against the directory the tests run in.
     */
    static com.belmera.cloud.games.Game catalogueGame(int index) throws Exception {
        return new com.belmera.cloud.games.Game(new org.json.JSONArray(
                new String(Files.readAllBytes(Paths.get("stubs/games.json")), "UTF-8")).getJSONObject(index));
    }

    /** Opens the game's details, taps play and waits until the stream screen streams. */
    static Game play(AppRun run) throws Exception {
        // Index 0 is the catalogue entry that the single-game tests expect the host to run as app
        // id 101.
        return play(run, 0);
    }

    /**
     * Waits in a fixed order: first the bound manager, then the next started activity, then
     * streaming or ended. Each step relies on the one before it.
     */
    static Game play(AppRun run, int index) throws Exception {
        Intent details = new Intent(run.app, GameDetailsActivity.class).putExtra("extra_game", catalogueGame(index));
        GameDetailsActivity screen = (GameDetailsActivity) Phone.launch(details);
        // The result of this wait is not checked. If managerBinder never arrives, the click still
        // happens and the failure shows up later as a missing or stuck Game.
        Phone.runUntil(() -> screen.managerBinder != null, 5_000);
        screen.playButton.performClick();
        // Follows the next started activity for up to 30 seconds. A null here means no Game screen
        // was opened, and the assertion turns that into a test failure.
        Game game = (Game) Phone.follow(30_000);
        assertNotNull(game);
        // An ended game also stops the wait, so the insufficient-funds tests get their Game back
        // even though streaming never starts. Callers assert which of the two outcomes happened.
        Phone.runUntil(() -> game.streaming || game.ended, 20_000);
        return game;
    }

    @Test
    public void regularUserPlaysAndPaysEachMinute() throws Exception {
        AppRun run = new AppRun().signedIn();
        run.account.balance = 20_000;
        Game game = play(run);
        assertTrue(game.streaming);
        // The host must be running app id 101, the id that catalogue entry 0 maps to.
        assertEquals("101", run.host.runningGame);
        WebApiStandIn.Session session = run.web.sessionOf(run.account);
        assertEquals("playing", session.status);
        assertEquals("101", ActiveSessionManager.getActiveGameId(run.app));
        // Starting from 20,000, with 5,000 taken per minute as these checks expect, the balance
        // reads 15,000 after the first minute and 10,000 after the second. nextMinuteIndex then
        // stands at 2.
        assertTrue(Phone.runUntil(() -> run.account.balance == 15_000, 10_000));
        assertTrue(Phone.runUntil(() -> run.account.balance == 10_000, 40_000));
        assertEquals(2, session.nextMinuteIndex);
    }

    @Test
    public void backRestsTheSessionAndTheRestingTimerEndsItAfterItsMinute() throws Exception {
        AppRun run = new AppRun().signedIn();
        Game game = play(run);
        WebApiStandIn.Session session = run.web.sessionOf(run.account);
        // Back finishes the activity at once but only rests the session. The host keeps running
        // 101 until the resting period runs out; the test waits up to 40 seconds for that to stop
        // both the host game and the server session.
        game.onBackPressed();
        assertTrue(game.isFinishing());
        assertTrue(Phone.runUntil(() -> "resting".equals(session.status), 10_000));
        assertEquals("101", run.host.runningGame);
        assertTrue(Phone.runUntil(() -> "0".equals(run.host.runningGame) && run.web.sessionOf(run.account) == null, 40_000));
    }

    @Test
    public void quittingEndsTheGameOnTheHostAndAtTheServer() throws Exception {
        AppRun run = new AppRun().signedIn();
        Game game = play(run);
        WebApiStandIn.Session session = run.web.sessionOf(run.account);
        game.findViewById(R.id.btn_quit).performClick();
        // Confirms the quit dialog through its positive button. Without this click nothing is
        // ended.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.runUntil(game::isFinishing, 10_000));
        assertEquals("0", run.host.runningGame);
        // The session record fetched before the quit is checked here, so ended must be set on it
        // before sessionOf stops returning it.
        assertTrue(session.ended);
        assertTrue(Phone.runUntil(() -> run.web.sessionOf(run.account) == null, 10_000));
        assertTrue(Phone.runUntil(() -> "0".equals(ActiveSessionManager.getActiveGameId(run.app)), 10_000));
    }

    @Test
    public void tooSmallABalanceEndsTheStreamWithTheInsufficientFundsMessage() throws Exception {
        AppRun run = new AppRun().signedIn();
        // 3,000 is below the 5,000 a minute costs in the first test. The stream must therefore end
        // with the insufficient-funds toast, charge nothing and stop the host game.
        run.account.balance = 3_000;
        Game game = play(run);
        assertTrue(Phone.runUntil(game::isFinishing, 20_000));
        assertTrue(ShadowToast.showedToast(run.app.getString(R.string.insufficient_funds)));
        assertEquals(3_000, run.account.balance, 0.001);
        assertTrue(Phone.runUntil(() -> "0".equals(run.host.runningGame), 10_000));
    }

    @Test
    public void aSecondGameInTheSameRunPairsWithTheForgottenServerAgainAndStreams() throws Exception {
        AppRun run = new AppRun().signedIn();
        run.account.balance = 3_000;
        Game first = play(run, 1);
        // The first game ends for lack of funds, and the host and the server must both be cleared
        // before the next start.
        assertTrue(Phone.runUntil(first::isFinishing, 20_000));
        assertTrue(Phone.runUntil(() -> "0".equals(run.host.runningGame) && run.web.sessionOf(run.account) == null, 10_000));
        // Raising the balance to 80,000 lets catalogue entry 3 start in the same run. The host
        // must then run app id 104.
        run.account.balance = 80_000;
        Game second = play(run, 3);
        assertTrue(second.streaming);
        assertEquals("104", run.host.runningGame);
    }

    @Test
    public void sessionEndedAtTheServerEndsTheStream() throws Exception {
        AppRun run = new AppRun().signedIn();
        Game game = play(run);
        // The condition never holds, so this simply lets a second pass while the stream runs
        // before the server ends the session.
        Phone.runUntil(() -> false, 1_000);
        run.web.end(run.web.sessionOf(run.account));
        assertTrue(Phone.runUntil(game::isFinishing, 10_000));
        // The toast must equal this literal exactly, including the space before the full stop.
        assertEquals("جلسه بازی پایان یافت .", ShadowToast.getTextOfLatestToast());
    }
}
