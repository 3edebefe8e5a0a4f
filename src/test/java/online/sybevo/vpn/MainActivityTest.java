/*
 * Drives MainActivity under Robolectric with Conscrypt off and checks what each control starts.
 * The checks cover the TunnelService action, the next activity, and visible cards and buttons.
 * ShadowVpnService's prepare result decides whether a consent screen is requested first. Several
 * tests wait on background work such as key fetches and version checks through VpnTesting.await.
 * Helpers pop started services in order, push tunnel states by broadcast, and read view text.
 * tearDown clears the static TunnelService state and the VPN shadow so no test sees another's
 * tunnel.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import online.sybevo.stubs.StubServer;
import online.sybevo.stubs.UpdateRoutes;
import online.sybevo.stubs.VpnRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;

/** The home screen: connect control, the first key, error cards, «Обновить», launch extras and the nav bar. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityTest {

    /**
     * lastState is static, so without this reset an "on" or "error" state left by one test would
     * show in the next activity.
     */
    @After public void tearDown() {
        TunnelService.lastState = TunnelService.STATE_OFF;
        ShadowVpnService.reset();
    }

    /** Fresh install: the ring tap first gets the key by device from the stand-in, then connects to "on". */
    @Test @Config(shadows = ShadowTunBuilder.class)
    public void freshInstallGetsKeyThenConnects() throws Exception {
        VpnTesting.server();
        VpnTesting.freshProcess();
        VpnTesting.wifi("Home", false);
        List<String> states = VpnTesting.states();
        Intent consent = new Intent("android.net.vpn.CONSENT");
        // A non-null prepare result means consent is still needed, so the activity must launch
        // this intent for a result before starting the tunnel.
        ShadowVpnService.setPrepareResult(consent);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RingView ring = a.findViewById(R.id.ring);
        assertEquals(RingView.MODE_OFF, ring.getMode());

        ring.performClick();
        ShadowActivity sa = shadowOf(a);
        // The key is fetched in the background, so the consent request only appears once it
        // arrives; by then the key source is recorded as automatic.
        assertTrue(VpnTesting.await(() -> sa.peekNextStartedActivityForResult() != null, 10_000));
        assertEquals(ConfigStore.SRC_AUTO, new ConfigStore(a).keySrc());
        assertEquals(consent, sa.getNextStartedActivityForResult().intent);
        // Cleared before the OK result is delivered, so any later prepare check treats consent as
        // granted.
        ShadowVpnService.setPrepareResult(null);
        sa.receiveResult(consent, Activity.RESULT_OK, null);
        // assertService consumes the started TunnelService intent and checks its action is START
        // before the service is run.
        ServiceController<TunnelService> svc = VpnTesting.start(assertService(TunnelService.ACTION_START), states);
        assertEquals(new ConfigStore(a).log(), RingView.MODE_ON, ring.getMode());
        String shown = text(a, R.id.stateText);
        assertTrue(shown, shown.startsWith("туннель поднят"));

        // A tap while the ring is on must send STOP rather than a second START.
        ring.performClick();
        assertService(TunnelService.ACTION_STOP);
        VpnTesting.stop(svc, states);
    }

    /**
     * The key server down: «Ключ не получен» with «Повторить», which, once the server is back, gets the key and
     * connects. A tunnel error shows its own card (a code error's button leads to the key entry); it goes with the error.
     */
    @Test public void errorsShowWithTheirButton() throws Exception {
        VpnRoutes server = VpnTesting.server();
        // With the key route failing, the startup key fetch fails and the error card comes up
        // without any tap.
        server.setAutoKeyDown(true);
        ShadowVpnService.setPrepareResult(null);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View card = a.findViewById(R.id.errorCard);
        assertTrue(VpnTesting.await(() -> card.getVisibility() == View.VISIBLE, 10_000));
        assertEquals(HumanError.NO_KEY.title, text(a, R.id.errorTitle));
        assertEquals("Повторить", text(a, R.id.errorAction));

        server.setAutoKeyDown(false);
        // Once the server is back, «Повторить» repeats the fetch; the service start is awaited
        // because the fetch is asynchronous.
        a.findViewById(R.id.errorAction).performClick();
        assertTrue(VpnTesting.await(() -> shadowOf(app()).peekNextStartedService() != null, 10_000));
        assertService(TunnelService.ACTION_START);
        assertEquals(ConfigStore.SRC_AUTO, new ConfigStore(a).keySrc());
        assertEquals(View.GONE, card.getVisibility());

        // A stored "код привязки не принят" error plus an error-state broadcast selects the
        // code-error card, whose button opens SettingsActivity instead of retrying.
        new ConfigStore(a).setLastError("код привязки не принят");
        state(TunnelService.STATE_ERROR);
        assertEquals(HumanError.CODE.text, text(a, R.id.errorText));
        a.findViewById(R.id.errorAction).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // An "on" broadcast hides the card, so the error card only lasts as long as the error
        // state.
        state(TunnelService.STATE_ON);
        assertEquals(View.GONE, card.getVisibility());
    }

    /** «Обновить» shows for a stored "available" only; with no newer version on the server its tap installs nothing. */
    @Test public void updateButtonOnlyWhenAvailable() throws Exception {
        UpdateRoutes up = UpdateRoutes.install(StubServer.start());
        up.reset();
        // The server only publishes 306, so a check made from the button finds nothing newer than
        // the installed build.
        up.publish(306, "1.306", "", 1000);
        new ConfigStore(app()).setUpdateOutcome(1L, "latest", 306, "1.306", "", "");
        View latest = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.updateButton);
        // A stored outcome of "latest" keeps the button hidden, even though the server has a
        // version.
        assertEquals(View.GONE, latest.getVisibility());

        // The stored 307 is "available", so the button shows; the tap then checks the server,
        // which still offers only 306.
        new ConfigStore(app()).setUpdateOutcome(1L, "available", 307, "1.307", "", "");
        View button = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.updateButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The toast comes after a network round trip, so it is awaited rather than read at once.
        assertTrue(VpnTesting.await(() -> "у тебя последняя версия".equals(ShadowToast.getTextOfLatestToast()), 10_000));
    }

    /** Without consent the tunnel is not started. */
    @Test public void refusedConsentStartsNothing() {
        Intent consent = new Intent("android.net.vpn.CONSENT");
        ShadowVpnService.setPrepareResult(consent);
        // A manual key is stored beforehand, so the tap leads straight to the consent request.
        new ConfigStore(app()).setKey("vless://0b7e3b5c-3b39-4ac4-9d1c-5a3c1fd0e1aa@relay.example:443?type=tcp#x",
                ConfigStore.SRC_MANUAL);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.ring).performClick();
        // Cancelling consent must leave no started service at all.
        shadowOf(a).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test public void eachExtraReachesItsTarget() throws Exception {
        ShadowVpnService.setPrepareResult(null); // consent given before
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("connect", true)).setup();
        // With consent already given, the "connect" extra at launch starts the tunnel with no tap.
        assertService(TunnelService.ACTION_START);

        // ByosActivity reaches the open screen with CLEAR_TOP|SINGLE_TOP.
        c.newIntent(new Intent(app(), MainActivity.class).putExtra("connect", true));
        // This second START proves the extra is also handled when it arrives through onNewIntent,
        // not only at creation.
        assertService(TunnelService.ACTION_START);

        // "chooseLocation" opens PlacesActivity for a result, so the choice can come back to the
        // home screen.
        c.newIntent(new Intent(app(), MainActivity.class).putExtra("chooseLocation", true));
        assertEquals(PlacesActivity.class.getName(), shadowOf(c.get())
                .getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The stub server starts before the "update" intent, so its request log can show the
        // version fetch.
        StubServer server = StubServer.start();
        c.newIntent(new Intent(app(), MainActivity.class).putExtra("update", true));
        VpnAppTest.waitFor(() -> {
            // The log is read while holding the server's own lock, since requests are recorded
            // from the server side.
            synchronized (server) {
                return server.log.contains("GET updates.example /vpn/app/version.json");
            }
        });
    }

    @Test public void navOpensTheChosenScreen() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On the home screen its own tab is marked selected.
        assertTrue(a.findViewById(R.id.navHome).isSelected());
        a.findViewById(R.id.navChat).performClick();
        assertEquals(ChatActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.navMore).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.navHome).performClick();
        // Tapping the tab of the screen already open starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sets the static state, then broadcasts ACTION_STATE within the package, and idles the main
     * looper so the activity's receiver has updated the views before the caller asserts.
     */
    private static void state(String s) {
        TunnelService.lastState = s;
        app().sendBroadcast(new Intent(TunnelService.ACTION_STATE).setPackage(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call removes the next recorded service start, so consecutive calls check starts in the
     * order they happened; it fails if none is left.
     */
    private static Intent assertService(String action) {
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(TunnelService.class.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
        return started;
    }

    /**
     * Only valid for ids that are TextViews; the cast fails otherwise.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
