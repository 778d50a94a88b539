/*
 * Runs ComputerManagerService and the NvHTTP client against a HostStandIn and a fresh
 * WebApiStandIn account, whose id and token are written into StreamSessionApi's credentials. start
 * installs AndroidKeyStoreStandIn, starts the host, connects DiscoveryService and
 * ComputerManagerService, and keeps the binder. added registers the host by manual address, and
 * pair pairs with it through PairingManager using a session for the account. The later tests build
 * on both helpers. The last test checks AmnGameMatcher on its own.
 */
package com.belmera.cloud.computers;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Looper;

import com.belmera.cloud.binding.PlatformBinding;
import com.belmera.cloud.discovery.DiscoveryService;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.http.NvApp;
import com.belmera.cloud.nvstream.http.NvHTTP;
import com.belmera.cloud.nvstream.http.PairingManager;
import com.belmera.cloud.utils.AmnGameMatcher;
import com.belmera.cloud.utils.StreamSessionApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.AndroidKeyStoreStandIn;
import stubs.HostStandIn;
import stubs.Phone;
import stubs.WebApiStandIn;

/** The host service and the host client against the host and web API stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HostLayerTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced for every test by start. runningGame "0" means no game is running, and tests read
     * it to see quits.
     */
    HostStandIn host;
    WebApiStandIn.Account account;
    ServiceController<ComputerManagerService> service;
    /**
     * Taken from the service connected in start. After service.destroy, a newly connected service
     * must be used to reach stored computers.
     */
    ComputerManagerService.ComputerManagerBinder binder;

    @Before
    public void start() throws Exception {
        // Installed before the services start and before PlatformBinding.getCryptoProvider is
        // used.
        AndroidKeyStoreStandIn.install();
        host = HostStandIn.start();
        // Every test starts with no game running on the host.
        host.runningGame = "0";
        account = WebApiStandIn.fresh().createAccount("09120000002", "سارا", "احمدی");
        // commit writes synchronously, so the credentials are in place before the services are
        // connected.
        StreamSessionApi.credentials(context).edit().putInt("user_id", account.id)
                .putString("auth_token", account.token).commit();
        Phone.connectService(DiscoveryService.class);
        service = Phone.connectService(ComputerManagerService.class);
        binder = service.get().binder;
        // Idles the main looper so that work posted while the services start runs before the test
        // continues.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    ComputerDetails added() throws Exception {
        ComputerDetails details = new ComputerDetails();
        details.manualAddress = new ComputerDetails.AddressTuple("127.0.0.1", NvHTTP.DEFAULT_HTTP_PORT);
        assertTrue(binder.addComputerBlocking(details));
        return binder.getComputer(host.uuid);
    }

    /**
     * Pairs using the service's unique id and the app's crypto provider, then stores the paired
     * certificate on computer so that later HTTPS clients can trust the host. The state is
     * returned for the caller to check.
     */
    PairingManager.PairState pair(ComputerDetails computer) throws Exception {
        NvHTTP http = new NvHTTP(computer.activeAddress.address, computer.httpsPort, binder.getUniqueId(), null,
                PlatformBinding.getCryptoProvider(context));
        PairingManager manager = http.getPairingManager();
        PairingManager.PairState state = manager.pair(new StreamSessionApi.Session(account.id, account.token, "127.0.0.1", null));
        computer.serverCert = manager.getPairedCert();
        return state;
    }

    /**
     * Checks condition up to 200 times, 50 ms apart, for about 10 seconds in all. It then asserts
     * the condition once more, so a condition that never holds fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void addedHostIsPolledOnlineAndSurvivesARestartOfTheService() throws Exception {
        ComputerDetails computer = added();
        assertEquals(ComputerDetails.State.ONLINE, computer.state);
        assertEquals("StreamHost", computer.name);
        assertEquals(HostStandIn.HTTPS_PORT, computer.httpsPort);
        assertEquals(PairingManager.PairState.NOT_PAIRED, computer.pairState);
        assertTrue(computer.toString().contains(host.uuid));

        // Destroying the service and connecting a new one shows that the computer's name and
        // manual address outlast the service instance.
        service.destroy();
        ComputerDetails known = Phone.connectService(ComputerManagerService.class).get().binder.getComputer(host.uuid);
        assertEquals("StreamHost", known.name);
        assertEquals(new ComputerDetails.AddressTuple("127.0.0.1", NvHTTP.DEFAULT_HTTP_PORT), known.manualAddress);
    }

    @Test
    public void pairingSpendsTheBackendTokenOnceAndOpensTheHttpsApi() throws Exception {
        ComputerDetails computer = added();
        assertEquals(PairingManager.PairState.PAIRED, pair(computer));
        assertTrue(host.isPaired(binder.getUniqueId()));

        StreamSessionApi.Session session = new StreamSessionApi.Session(account.id, account.token, "127.0.0.1", null);
        byte[] pem = PlatformBinding.getCryptoProvider(context).getPemEncodedClientCertificate();
        String command = "phrase=getservercert&clientcert=" + PairingManager.bytesToHex(pem);
        // Authorizes one pair command and sends it. A second Authorization then carries the same
        // token, and the host must reject the reused token, so pairing with it ends FAILED.
        StreamSessionApi.Authorization spent = StreamSessionApi.authorize(session, "pair", pem, null);
        NvHTTP http = new NvHTTP("127.0.0.1", computer.httpsPort, binder.getUniqueId(), null, PlatformBinding.getCryptoProvider(context));
        http.setAuthorization(spent);
        http.executePairingCommand(command);
        StreamSessionApi.Authorization again = new StreamSessionApi.Authorization(session, "pair", null, spent.token,
                spent.expiresAt, spent.serverId, spent.serverCertificate);
        http.setAuthorization(again);
        assertEquals(PairingManager.PairState.FAILED, http.getPairingManager().acceptPairingResponse(
                http.executePairingCommand(command), spent.serverCertificate));

        // A client given the paired server certificate reaches the HTTPS API. It reads PAIRED,
        // quits the running game 103 so the host returns to "0", and unpairs.
        NvHTTP paired = new NvHTTP("127.0.0.1", computer.httpsPort, binder.getUniqueId(), computer.serverCert,
                PlatformBinding.getCryptoProvider(context));
        assertEquals(PairingManager.PairState.PAIRED, paired.getPairState());
        host.runningGame = "103";
        assertTrue(paired.quitApp());
        assertEquals("0", host.runningGame);
        paired.unpair();
        assertEquals(PairingManager.PairState.NOT_PAIRED, paired.getPairState());
    }

    @Test
    public void appListPollerStoresTheHostsApps() throws Exception {
        ComputerDetails computer = added();
        pair(computer);
        // Invalidating and re-adding makes the service poll the host again, which now reports the
        // pair state that pair set up.
        binder.invalidateStateForComputer(computer.uuid);
        assertTrue(binder.addComputerBlocking(computer));
        assertEquals(PairingManager.PairState.PAIRED, computer.pairState);

        ComputerManagerService.ApplistPoller poller = binder.createAppListPoller(computer);
        poller.start();
        // The list arrives asynchronously, so the test waits on receivedAppList before stopping
        // the poller.
        waitFor(() -> poller.receivedAppList);
        poller.stop();
        // The raw list kept on the computer parses to the host's five apps, with Road of Fire
        // first as 101. The database copy must hold it too.
        List<NvApp> apps = NvHTTP.getAppListByReader(new StringReader(computer.rawAppList));
        assertEquals(5, apps.size());
        assertEquals("Road of Fire", apps.get(0).getAppName());
        assertEquals("101", apps.get(0).getAppId());
        assertNotNull(service.get().dbManager.getComputerByUUID(computer.uuid).rawAppList);
    }

    @Test
    public void gameMatcherTakesOnlyAnUnambiguousTier() {
        List<NvApp> apps = Arrays.asList(new NvApp("Road of Fire", "101", false),
                new NvApp("Road of Fire Deluxe", "102", false), new NvApp("Pilot.exe", " 104 ", true));
        // Case and extra spaces are ignored, so this name matches 101 exactly and not the Deluxe
        // entry.
        assertEquals("101", AmnGameMatcher.amnFindMatch(apps, new NvApp("  road  OF fire ", "0", false)).getAppId());
        // PILOT matches Pilot.exe. Its padded id comes back as 104, and its HDR flag is kept.
        NvApp pilot = AmnGameMatcher.amnFindMatch(apps, new NvApp("PILOT", "9", false));
        assertEquals("104", pilot.getAppId());
        assertTrue(pilot.isHdrSupported());
        // Road begins two app names, so no tier has a single match and the result is null.
        assertNull(AmnGameMatcher.amnFindMatch(apps, new NvApp("Road", "0", false)));
        // A blank name falls back to the id, which finds 102.
        assertEquals("102", AmnGameMatcher.amnFindMatch(apps, new NvApp(" ", "102", false)).getAppId());
        // Two apps share id 1, and the result is null even though only one app is named A.
        assertNull(AmnGameMatcher.amnFindMatch(Arrays.asList(new NvApp("A", "1", false), new NvApp("B", "1", false)),
                new NvApp("A", "1", false)));
        // "007" does not match "7", so the result is null.
        assertNull(AmnGameMatcher.amnFindMatch(Arrays.asList(new NvApp("A", "007", false)), new NvApp("A", "7", false)));
        // 4294967295 lies beyond the int maximum of 2147483647, and amnValidId returns null for
        // it.
        assertNull(AmnGameMatcher.amnValidId("4294967295"));
    }
}
