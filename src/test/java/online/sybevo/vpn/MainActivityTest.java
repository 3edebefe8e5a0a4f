package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import online.sybevo.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** The home screen: connect control, the state broadcast, launch extras and the nav bar. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityTest {

    @After public void tearDown() {
        TunnelService.lastState = TunnelService.STATE_OFF;
        ShadowVpnService.reset();
    }

    @Test public void connectControlStartsTunnelAndShowsState() {
        Intent consent = new Intent("android.net.vpn.CONSENT");
        ShadowVpnService.setPrepareResult(consent);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RingView ring = a.findViewById(R.id.ring);
        assertEquals(RingView.MODE_OFF, ring.getMode());

        ring.performClick();
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.IntentForResult asked = sa.getNextStartedActivityForResult();
        assertEquals(consent, asked.intent);
        ShadowVpnService.setPrepareResult(null);
        sa.receiveResult(consent, Activity.RESULT_OK, null);
        assertService(TunnelService.ACTION_START);

        state(TunnelService.STATE_CONNECTING);
        assertEquals(RingView.MODE_CONNECTING, ring.getMode());
        state(TunnelService.STATE_ON);
        assertEquals(RingView.MODE_ON, ring.getMode());
        String shown = ((TextView) a.findViewById(R.id.stateText)).getText().toString();
        assertTrue(shown, shown.startsWith("туннель поднят"));

        ring.performClick();
        assertService(TunnelService.ACTION_STOP);
    }

    /** Without consent the tunnel is not started. */
    @Test public void refusedConsentStartsNothing() {
        Intent consent = new Intent("android.net.vpn.CONSENT");
        ShadowVpnService.setPrepareResult(consent);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.ring).performClick();
        shadowOf(a).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test public void eachExtraReachesItsTarget() throws Exception {
        ShadowVpnService.setPrepareResult(null); // consent given before
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("connect", true)).setup();
        assertService(TunnelService.ACTION_START);

        // ByosActivity reaches the open screen with CLEAR_TOP|SINGLE_TOP.
        c.newIntent(new Intent(app(), MainActivity.class).putExtra("connect", true));
        assertService(TunnelService.ACTION_START);

        c.newIntent(new Intent(app(), MainActivity.class).putExtra("chooseLocation", true));
        assertEquals(PlacesActivity.class.getName(), shadowOf(c.get())
                .getNextStartedActivityForResult().intent.getComponent().getClassName());

        StubServer server = StubServer.start();
        c.newIntent(new Intent(app(), MainActivity.class).putExtra("update", true));
        VpnAppTest.waitFor(() -> {
            synchronized (server) {
                return server.log.contains("GET updates.example /vpn/app/version.json");
            }
        });
    }

    @Test public void navOpensTheChosenScreen() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.findViewById(R.id.navHome).isSelected());
        a.findViewById(R.id.navChat).performClick();
        assertEquals(ChatActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.navMore).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.navHome).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void state(String s) {
        TunnelService.lastState = s;
        app().sendBroadcast(new Intent(TunnelService.ACTION_STATE).setPackage(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertService(String action) {
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(TunnelService.class.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
    }
}
