/*
 * Covers the automatic tunnel start on Wi-Fi in two ways. One is the boot path, from the
 * BOOT_COMPLETED broadcast through NetWatchService to a TunnelService start intent. The other is
 * the pure rule NetAuto.decide applied to a Facts record. The boot test takes each started-service
 * intent from the shadow application, in the order they were started. The rules test starts from
 * facts that yield START and flips one fact at a time.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetAutoTest {

    /** After boot the watch comes back; on an open, validated Wi-Fi it starts the tunnel and notes the try. */
    @Test
    public void bootWatchProtectsOpenWifi() throws Exception {
        Application app = VpnTesting.app();
        ConfigStore store = new ConfigStore(app);
        VpnTesting.wifi("Cafe", true);
        // A null prepare result makes VpnService.prepare report that VPN consent is already
        // granted, so the watch has no reason to stop and ask.
        ShadowVpnService.setPrepareResult(null);
        store.setNetAuto(true);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Waits up to 2 s for the boot receiver to start the watch service.
        VpnTesting.await(() -> shadowOf(app).peekNextStartedService() != null, 2000);
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(NetWatchService.ACTION_CHECK, check.getAction());

        // Runs the CHECK intent in a real service instance: flags 0, start id 1.
        ServiceController<NetWatchService> watch = Robolectric.buildService(NetWatchService.class, check)
                .create().startCommand(0, 1);
        VpnTesting.await(() -> shadowOf(app).peekNextStartedService() != null, 3000);
        Intent tunnel = shadowOf(app).getNextStartedService();
        assertEquals(TunnelService.class.getName(), tunnel.getComponent().getClassName());
        assertEquals(TunnelService.ACTION_START, tunnel.getAction());
        // The remembered attempt key is "wifi:" followed by the network name.
        assertEquals("wifi:Cafe", store.netAutoTriedKey());
        watch.destroy();
    }

    /** Only an open Wi-Fi, with consent, not switched off there by hand, not tried there lately. */
    @Test
    public void rules() {
        NetAuto.Facts f = new NetAuto.Facts();
        f.toggle = true;
        f.wifi = true;
        f.ready = true;
        f.consent = true;
        f.netKey = "wifi:Cafe";
        f.manualOffKey = "";
        f.triedKey = "";
        // An empty manual-off key and an empty tried key match no network. Long.MAX_VALUE as
        // triedAgoMs means no attempt counts as recent.
        f.triedAgoMs = Long.MAX_VALUE;
        assertEquals(NetAuto.Action.START, NetAuto.decide(f).action);

        // A nonzero security value marks a protected network, so the rule skips it.
        f.security = 1;
        assertEquals(NetAuto.Action.SKIP, NetAuto.decide(f).action);
        f.security = 0;
        f.consent = false;
        assertEquals(NetAuto.Action.SKIP, NetAuto.decide(f).action);
        f.consent = true;

        // Switched off by hand on this very network: skip, and keep that memory.
        f.manualOffKey = "wifi:Cafe";
        NetAuto.Decision here = NetAuto.decide(f);
        assertEquals(NetAuto.Action.SKIP, here.action);
        assertFalse(here.forgetManualOff);
        // On a different network the manual-off memory is dropped (forgetManualOff) and the tunnel
        // starts.
        f.netKey = "wifi:Library";
        NetAuto.Decision elsewhere = NetAuto.decide(f);
        assertEquals(NetAuto.Action.START, elsewhere.action);
        assertTrue(elsewhere.forgetManualOff);

        f.triedKey = "wifi:Library";
        // Tried 60 s ago on the same network: skip. At exactly RETRY_MS ago it starts again, so
        // the retry window ends at RETRY_MS inclusive.
        f.triedAgoMs = 60_000;
        assertEquals(NetAuto.Action.SKIP, NetAuto.decide(f).action);
        f.triedAgoMs = NetAuto.RETRY_MS;
        assertEquals(NetAuto.Action.START, NetAuto.decide(f).action);
        // A busy tunnel blocks the start even when every other fact allows it.
        f.tunnelBusy = true;
        assertEquals(NetAuto.Action.SKIP, NetAuto.decide(f).action);
    }
}
