/*
 * Exercises the quick-settings tile and the agent's command broadcasts against a local VPN route
 * server. setUp resets process state through VpnTesting, sets a Wi-Fi network named "Home", and
 * opens ConfigStore on the app. Tile tests drive SvyazTileService by hand and check the tile's
 * state and subtitle after TunnelService is started or stopped through VpnTesting. Command tests
 * broadcast to the app's own package, then wait on the stored code, key, TLS verdict or state
 * file. A Turkish-locale test checks that the code and key URL stay in Latin capitals.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.service.quicksettings.Tile;

import online.sybevo.stubs.VpnRoutes;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/**
 * The two shadows stand in for the TUN builder and record the consent activity the tile opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowTunBuilder.class, ShadowConsentTile.class})
public class TileAndCommandTest {
    private VpnRoutes server;
    private ConfigStore store;
    // Every tunnel state VpnTesting sees while starting or stopping the service is collected here.
    private List<String> states;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = VpnTesting.server();
        VpnTesting.freshProcess();
        VpnTesting.wifi("Home", false);
        app = VpnTesting.app();
        store = new ConfigStore(app);
        states = VpnTesting.states();
    }

    /** Without VPN consent the tile offers the system dialog; with it, a tap connects, the tile redraws, a second tap stops. */
    @Test
    public void tileTogglesTheTunnel() throws Exception {
        server.addCode("TILE1");
        // The tile needs a stored key; it is the key URL for the code added on the server.
        store.setKey(AgentBridge.keyUrl("TILE1"), ConfigStore.SRC_CODE);
        SvyazTileService tile = Robolectric.buildService(SvyazTileService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        // A non-null prepare intent means VPN consent is missing, so the tap must show that intent
        // and start no service.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        tile.onClick();
        assertEquals("android.net.vpn.PREPARE", shadowOf(ShadowConsentTile.shown).getSavedIntent().getAction());
        assertNull(shadowOf(app).getNextStartedService());

        // A null prepare result means consent is already given, so the next tap requests the
        // service.
        ShadowVpnService.setPrepareResult(null);
        tile.onClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TunnelService.ACTION_START, start.getAction());
        // Runs the requested start until VpnTesting reports the outcome, recording states along
        // the way.
        ServiceController<TunnelService> svc = VpnTesting.start(start, states);
        // The store log is the failure message, so a broken connect shows why.
        assertEquals(store.log(), Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("защита включена", tile.getQsTile().getSubtitle());

        tile.onClick();
        assertEquals(TunnelService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        VpnTesting.stop(svc, states);
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    /** While the tunnel connects, the tile stays tappable, so a tap can stop it. */
    @Test
    public void tileStaysTappableWhileConnecting() throws Exception {
        // Only the stored state is set and no service runs; the tile reads its look from that
        // value.
        store.setState("connecting");
        SvyazTileService tile = Robolectric.buildService(SvyazTileService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("подключаемся…", tile.getQsTile().getSubtitle());
    }

    /** The agent's broadcasts: a code starts the tunnel on that code's key, STOP stops it, TLS_TEST writes its verdict to the state file. */
    @Test
    public void agentCommandsDriveTheTunnel() throws Exception {
        server.addCode("CD34");
        // DUMP is granted to the app before the commands are broadcast.
        shadowOf(app).grantPermissions("android.permission.DUMP");
        // The code arrives lowercase and padded with spaces; the store must end up holding "CD34".
        app.sendBroadcast(new Intent(AgentBridge.CMD_SET_CODE).setPackage(app.getPackageName()).putExtra("code", " cd34 "));
        // The command is handled asynchronously, so the test polls for up to 2 s.
        VpnTesting.await(() -> "CD34".equals(store.code()), 2000);
        assertEquals(AgentBridge.keyUrl("CD34"), store.key());
        ServiceController<TunnelService> svc = VpnTesting.start(shadowOf(app).getNextStartedService(), states);
        assertEquals(store.log(), "on", store.state());
        // The first outbound of the engine config carries the UUID the server assigned to this
        // code.
        assertEquals(server.uuidOfCode("CD34"), new JSONObject(VpnTesting.engineConfig())
                .getJSONArray("outbounds").getJSONObject(0).getString("uuid"));

        app.sendBroadcast(new Intent(AgentBridge.CMD_STOP).setPackage(app.getPackageName()));
        // The stop command is asynchronous too; the test waits until a service start request is
        // queued.
        VpnTesting.await(() -> shadowOf(app).peekNextStartedService() != null, 2000);
        assertEquals(TunnelService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        VpnTesting.stop(svc, states);

        app.sendBroadcast(new Intent(AgentBridge.CMD_TLS_TEST).setPackage(app.getPackageName()));
        // The TLS check can take a while, so the wait is up to 15 s.
        assertTrue(VpnTesting.await(() -> !store.tlsTest().isEmpty(), 15000));
        // The stand-in's certificate is not the pinned one: the app says so.
        assertTrue(store.tlsTest(), store.tlsTest().startsWith("по IP: -1 — отпечаток не совпал"));
        // The state file is written right after the verdict is stored.
        assertTrue(VpnTesting.await(() -> store.tlsTest().equals(stateFile().optString("tlsTest")), 5000));
        assertEquals("CD34", stateFile().getString("code"));
    }

    /** On a phone set to Turkish, a code with the letter i still gives the key address in Latin capitals. */
    @Test
    public void codeWithLetterIKeepsItsAddressInTurkish() throws Exception {
        // The old default locale is saved and restored in finally so later tests run under it.
        Locale was = Locale.getDefault();
        // Turkish uppercases i to a dotted İ, so a locale-dependent toUpperCase would turn "ci12"
        // into "Cİ12" rather than "CI12".
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("https://keys.example/vpn/c/CI12.key", AgentBridge.keyUrl("ci12"));
            shadowOf(app).grantPermissions("android.permission.DUMP");
            app.sendBroadcast(new Intent(AgentBridge.CMD_SET_CODE).setPackage(app.getPackageName()).putExtra("code", "ci12"));
            VpnTesting.await(() -> !store.code().isEmpty(), 2000);
            assertEquals("CI12", store.code());
            assertEquals("https://keys.example/vpn/c/CI12.key", store.key());
        } finally {
            Locale.setDefault(was);
        }
    }

    private JSONObject stateFile() {
        try {
            // A missing or unreadable state file yields an empty object, so optString returns ""
            // while the awaits poll.
            return new JSONObject(new String(Files.readAllBytes(AgentBridge.stateFile(app).toPath()), "UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
