package online.sybevo.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import online.sybevo.stubs.StubServer;
import online.sybevo.stubs.VpnRoutes;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared set-up of the tunnel tests: the stand-in server, STATE broadcasts, waiting. */
final class VpnTesting {
    private VpnTesting() {}

    static VpnRoutes server() throws Exception {
        return VpnRoutes.install(StubServer.start());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone is on Wi-Fi ssid (validated internet), open or with a password. */
    static void wifi(String ssid, boolean open) {
        ShadowConnectivityManager cm = shadowOf(app().getSystemService(ConnectivityManager.class));
        cm.clearAllNetworks();
        Network net = ShadowNetwork.newInstance(100);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        cm.addNetwork(net, info);
        cm.setActiveNetworkInfo(info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (int c : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED}) {
            shadowOf(caps).addCapability(c);
        }
        cm.setNetworkCapabilities(net, caps);
        WifiManager wm = app().getSystemService(WifiManager.class);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"" + ssid + "\"";
        saved.allowedKeyManagement.set(open ? WifiConfiguration.KeyMgmt.NONE : WifiConfiguration.KeyMgmt.WPA_PSK);
        WifiInfo now = ShadowWifiInfo.newInstance();
        shadowOf(now).setSSID(ssid);
        shadowOf(now).setNetworkId(wm.addNetwork(saved));
        shadowOf(wm).setConnectionInfo(now);
    }

    /** The state stored at each STATE broadcast, in order. */
    static List<String> states() {
        List<String> seen = new ArrayList<>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                seen.add(new ConfigStore(c).state());
            }
        }, new IntentFilter(TunnelService.ACTION_STATE), Context.RECEIVER_NOT_EXPORTED);
        return seen;
    }

    /**
     * Lets the main looper and its clock run along with the service's threads until done() holds.
     * Robolectric's clock only moves when the looper idles; the service measures its waits with it.
     */
    static boolean await(BooleanSupplier done, long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** Starts TunnelService with the intent as the system would, and waits for "on" or "error". */
    static ServiceController<TunnelService> start(Intent intent, List<String> states) throws Exception {
        ServiceController<TunnelService> svc = Robolectric.buildService(TunnelService.class, intent)
                .create().startCommand(0, 1);
        await(() -> states.contains(TunnelService.STATE_ON) || states.contains(TunnelService.STATE_ERROR), 30000);
        // the receiver reads the stored state, which can say "error" before fail() has sent its
        // broadcast: let the start thread end so that no broadcast of this start comes late
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "tunnel-start".equals(t.getName())), 5000);
        shadowOf(Looper.getMainLooper()).idle();
        return svc;
    }

    /** STOP a while after connecting (the service spaces two core stops 15 s apart), waits for "off". */
    static void stop(ServiceController<TunnelService> svc, List<String> states) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        svc.withIntent(new Intent(TunnelService.ACTION_STOP)).startCommand(0, 2);
        await(() -> states.contains(TunnelService.STATE_OFF), 20000);
        svc.destroy();
    }

    /** The engine config the service last started (AgentBridge writes it for the agent). */
    static String engineConfig() throws Exception {
        return new String(Files.readAllBytes(new File(app().getExternalFilesDir(null), "config.json").toPath()), "UTF-8");
    }

    /** A new test is a new process: the last core stop of an earlier test is not this one's. */
    static void freshProcess() throws Exception {
        java.lang.reflect.Field f = TunnelService.class.getDeclaredField("lastCoreStopAt");
        f.setAccessible(true);
        f.setLong(null, 0L);
        ShadowTunBuilder.ESTABLISHED.clear();
    }
}
