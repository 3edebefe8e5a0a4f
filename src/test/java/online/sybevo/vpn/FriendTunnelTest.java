/*
 * Runs a friend-tunnel round trip against the stub VPN server with ShadowTunBuilder recording
 * established interfaces. Enabling fails for a device that is not yet friends with the target and
 * returns an explanatory error. After the server is told the two are friends, the enable call
 * returns an "on" view. That view is stored, and FriendTunnelService is started and stopped
 * through intents. The stored answer must be saved before ACTION_START, since the service builds
 * the tunnel from it.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import online.sybevo.stubs.VpnRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowTunBuilder.class)
public class FriendTunnelTest {

    /** The server gives a tunnel to a friend only; the service raises it from the stored answer and takes it down. */
    @Test
    public void friendTunnelUpAndDown() throws Exception {
        VpnRoutes server = VpnTesting.server();
        VpnTesting.freshProcess();
        VpnTesting.wifi("Home", false);
        Application app = VpnTesting.app();

        // Before befriending, enable returns null and leaves the reason in lastError, which must
        // begin with the friends-only message.
        assertNull(FriendTunnelApi.enable(app, "f-7"));
        assertTrue(FriendTunnelApi.lastError(), FriendTunnelApi.lastError().startsWith("Туннель доступен только друзьям"));

        // The pairing is registered on the server under this device's own id, so the next enable
        // call is allowed.
        server.befriend(Checkin.deviceId(app), "f-42", "Маша");
        FriendTunnel.View v = FriendTunnelApi.enable(app, "f-42");
        assertNotNull(FriendTunnelApi.lastError(), v);
        assertTrue(v.on());
        FriendTunnelService.FriendTunnelStore.save(app, v);

        ServiceController<FriendTunnelService> svc = Robolectric.buildService(FriendTunnelService.class,
                new Intent(FriendTunnelService.ACTION_START)).create().startCommand(0, 1);
        // Waits for either outcome, so a failed start ends the wait early and its lastProblem
        // becomes the assertion message.
        VpnTesting.await(() -> FriendTunnelService.running || !FriendTunnelService.lastProblem.isEmpty(), 15000);
        assertTrue(FriendTunnelService.lastProblem, FriendTunnelService.running);
        // The recorded line joins the fields with " | ": this device's address, the friend's
        // address, an empty third field, and 1360 last.
        assertEquals(v.myAddress + " | " + v.friendAddress + " |  | 1360", ShadowTunBuilder.ESTABLISHED.get(0));

        // The stop goes to the same service instance as a second start command, so running must
        // drop synchronously.
        svc.withIntent(new Intent(FriendTunnelService.ACTION_STOP)).startCommand(0, 2);
        assertFalse(FriendTunnelService.running);
        assertEquals("off", FriendTunnelApi.disable(app).state);
        svc.destroy();
    }
}
