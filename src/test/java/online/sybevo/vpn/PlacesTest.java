/*
 * Exercises the places list with pings and Auto, the passport, split tunnelling, the data screen,
 * and own-server setup over SSH, against a StubServer carrying PlacesRoutes and VpnRoutes. setUp
 * gives the active network Wi-Fi capabilities marked NOT_VPN. tearDown closes node listeners and
 * restores the node list, the node outage and the whoami delay in the shared routes. Nodes are
 * loopback ports: one with a listener answers, a closed one does not. Activity tests poll with
 * waitFor, which idles the main looper between sleeps so that results posted from background
 * threads reach the views.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyFactory;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.time.Duration;
import java.util.Collections;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.crypto.KeyAgreement;

import online.sybevo.stubs.OwnServer;
import online.sybevo.stubs.PlacesRoutes;
import online.sybevo.stubs.StubServer;
import online.sybevo.stubs.VpnRoutes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTrafficStats;

/** Places with pings and Auto, the passport, split tunnelling, traffic, and the own server over SSH. */
@RunWith(RobolectricTestRunner.class)
// A plain Application: VpnApp's own starters (network, rooms, sync) stay out of this test.
@Config(application = Application.class)
public class PlacesTest {

    private Application app;
    private ConfigStore store;
    private VpnRoutes vpn;
    /**
     * Server sockets of live nodes. tearDown closes them, which ends their accept threads.
     */
    private final List<ServerSocket> listeners = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServer s = StubServer.start();
        PlacesRoutes.install(s);
        vpn = VpnRoutes.install(s);
        // A static flag on the shared routes, so each test sets it again before use.
        PlacesRoutes.policyDown = false;
        app = RuntimeEnvironment.getApplication();
        store = new ConfigStore(app);
        // The phone's Wi-Fi: a network past the tunnel, as pings and the direct exit need.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        // Attaches these capabilities to the current active network, the one the app looks up.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    @After
    public void tearDown() throws Exception {
        // Closing a socket makes its blocked accept() throw, so its thread returns.
        for (ServerSocket l : listeners) l.close();
        // The stand-in server lives on for the other test classes: the node list is the data file's again.
        vpn.setNodes(null);
        // The remaining resets undo the outage switch and the added whoami delay that single tests
        // turn on.
        vpn.setNodesDown(false);
        PlacesRoutes.whoamiRttMs = 0;
    }

    // ---- helpers ----

    /** A node on this machine; alive = something listens on its port (counting connections). */
    private void node(JSONArray into, String id, String country, String city, boolean alive, AtomicInteger hits)
            throws Exception {
        // Port 0 takes a free port on loopback, so each node gets its own port and nothing outside
        // the machine can reach it.
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int port = ss.getLocalPort();
        // A live node keeps its socket and accepts in a loop. A dead node closes at once, leaving
        // its port with no listener.
        if (alive) {
            listeners.add(ss);
            Thread t = new Thread(() -> {
                while (!ss.isClosed()) {
                    // Each connection is counted and closed straight away, so hits counts
                    // connection attempts such as pings and probes.
                    try (Socket c = ss.accept()) { if (hits != null) hits.incrementAndGet(); } catch (Exception e) { return; }
                }
            });
            // A daemon thread does not keep the JVM alive after the tests end.
            t.setDaemon(true);
            t.start();
        } else {
            ss.close();
        }
        // The tunnel address and the direct address point to the same port, so a ping on either
        // path reaches the same listener.
        into.put(new JSONObject().put("id", id).put("country", country).put("city", city).put("flag", "")
                .put("host", "127.0.0.1").put("port", port).put("direct_host", "127.0.0.1").put("direct_port", port));
    }

    private static void waitFor(BooleanSupplier cond) throws Exception {
        // Up to 600 rounds of 50 ms, about 30 s. The looper idles before each sleep.
        for (int i = 0; i < 600 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The places row whose country is the given one. */
    private static View row(Activity a, String country) {
        // Returns null until the list holds a row for that country. waitFor conditions test for
        // null before reading a row.
        LinearLayout list = a.findViewById(R.id.placesList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (country.equals(((TextView) r.findViewById(R.id.rowCountry)).getText().toString())) return r;
        }
        return null;
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // ---- jobs ----

    @Test
    public void placesListsNodesWithPingsAndThePickIsTheTunnelsNode() throws Exception {
        JSONArray list = new JSONArray();
        node(list, "de", "Германия", "Франкфурт", true, null);
        node(list, "nl", "Нидерланды", "Амстердам", false, null);
        vpn.setNodes(list);
        store.setNodeId("nl");

        PlacesActivity a = Robolectric.buildActivity(PlacesActivity.class).setup().get();
        // The dead node shows "—". The live one shows a number followed by " мс", which means its
        // ping has come back.
        waitFor(() -> row(a, "Нидерланды") != null && rowText(row(a, "Нидерланды"), R.id.rowPing).equals("—")
                && rowText(row(a, "Германия"), R.id.rowPing).endsWith(" мс"));
        assertNotNull(row(a, "Авто"));
        // Picking a node by hand stores its id, turns Auto off, returns RESULT_OK and closes the
        // screen.
        row(a, "Германия").performClick();
        assertEquals("de", store.nodeId());
        assertFalse(store.nodeAuto());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());

        // The server is down: the list comes from the cache, with the chosen node marked.
        vpn.setNodesDown(true);
        PlacesActivity b = Robolectric.buildActivity(PlacesActivity.class).setup().get();
        waitFor(() -> row(b, "Германия") != null);
        // The check mark appears on the node chosen by the click above, even though the list was
        // served from cache.
        assertEquals(View.VISIBLE, row(b, "Германия").findViewById(R.id.rowCheck).getVisibility());
        assertNotNull(row(b, "Нидерланды"));
    }

    @Test
    public void pingQualityIsShownForEachNode() throws Exception {
        JSONArray list = new JSONArray();
        node(list, "de", "Германия", "Франкфурт", true, null);
        node(list, "nl", "Нидерланды", "Амстердам", false, null);
        vpn.setNodes(list);
        PlacesActivity a = Robolectric.buildActivity(PlacesActivity.class).setup().get();
        // Waits until both rows show a quality text. Each must equal Nodes.quality of its ping:
        // the measured milliseconds for the live node, and a cached value of 0 or below for the
        // dead one.
        waitFor(() -> row(a, "Нидерланды") != null && !rowText(row(a, "Нидерланды"), R.id.rowQuality).isEmpty()
                && !rowText(row(a, "Германия"), R.id.rowQuality).isEmpty());
        String ping = rowText(row(a, "Германия"), R.id.rowPing);
        int ms = Integer.parseInt(ping.replace(" мс", ""));
        assertTrue(ms > 0);
        assertEquals(Nodes.quality(ms), rowText(row(a, "Германия"), R.id.rowQuality));
        Integer dead = Nodes.cachedPings(app).get("nl");
        assertTrue(dead != null && dead <= 0);
        assertEquals(Nodes.quality(dead), rowText(row(a, "Нидерланды"), R.id.rowQuality));
    }

    @Test
    public void autoSkipsNodesMarkedDeadAndMarksTheOneThatDoesNotAnswer() throws Exception {
        AtomicInteger fiHits = new AtomicInteger();
        JSONArray list = new JSONArray();
        node(list, "fi", "Финляндия", "Хельсинки", true, fiHits);
        node(list, "de", "Германия", "Франкфурт", true, null);
        node(list, "nl", "Нидерланды", "Амстердам", false, null);
        vpn.setNodes(list);
        store.setKey("https://keys.example/vpn/c/ABC.key", ConfigStore.SRC_CODE);
        store.setNodeId("nl");
        // fi is alive but marked dead in advance, so Auto must pass it over without connecting to
        // it.
        Nodes.markDead(app, "fi");

        PlacesActivity a = Robolectric.buildActivity(PlacesActivity.class).setup().get();
        waitFor(() -> row(a, "Финляндия") != null && rowText(row(a, "Финляндия"), R.id.rowPing).endsWith(" мс")
                && rowText(row(a, "Нидерланды"), R.id.rowPing).equals("—"));
        // Lets pings that are still running reach fi before its counter is read.
        Thread.sleep(200);
        int before = fiHits.get();
        row(a, "Авто").performClick();
        // NodeAuto runs on its own thread; the main looper stays still, so the list is not pinged again.
        for (int i = 0; i < 200 && store.autoPickedAt() == 0; i++) Thread.sleep(50);
        assertTrue(store.nodeAuto());
        // Auto picks de, the live node not marked dead. fi's counter stays unchanged, and nl,
        // which does not answer, joins the dead list.
        assertEquals("de", store.nodeId());
        assertEquals("de", store.autoPickedId());
        assertEquals(before, fiHits.get());
        assertTrue(Nodes.deadNodes(app).containsKey("nl"));
    }

    @Test
    public void autoDoesNotMarkNodesPastTheProbeLimitDead() throws Exception {
        JSONArray list = new JSONArray();
        node(list, "de", "Германия", "Франкфурт", true, null);
        node(list, "fi", "Финляндия", "Хельсинки", false, null);
        node(list, "nl", "Нидерланды", "Амстердам", false, null);
        node(list, "pl", "Польша", "Варшава", false, null);
        node(list, "lv", "Латвия", "Рига", false, null);
        vpn.setNodes(list);
        // Loads the five-node list before NodeAuto.apply runs on this thread. The dead-node checks
        // below can then be read right after it.
        Nodes.load(app);
        store.setKey("https://keys.example/vpn/c/ABC.key", ConfigStore.SRC_CODE);
        store.setNodeId("de");
        NodeAuto.apply(app, store, true);
        // With de live and four dead nodes after it, pl, the fourth in the list, is marked dead
        // while lv is not.
        assertTrue(Nodes.deadNodes(app).containsKey("pl"));
        // The fifth node was never probed.
        assertFalse(Nodes.deadNodes(app).containsKey("lv"));
    }

    @Test
    public void passportShowsNodeWithPingVersionAndTheOutsideAddress() throws Exception {
        JSONArray list = new JSONArray();
        node(list, "de", "Германия", "Франкфурт", true, null);
        vpn.setNodes(list);
        Nodes.load(app);
        store.setNodeId("de");
        PlacesRoutes.outsideIp = "198.51.100.77";

        PassportActivity a = Robolectric.buildActivity(PassportActivity.class).setup().get();
        waitFor(() -> text(a, R.id.passSummary).startsWith("Паспорт Связи"));
        String p = text(a, R.id.passSummary);
        assertTrue(p, p.contains("1. Версия: 1.306 (код сборки 306)"));
        // The place comes from the cached node. The ping must be a positive whole number with no
        // leading zero.
        assertTrue(p, p.matches("(?s).*2\\. Узел: " + Nodes.cachedCurrent(app, "de").place() + " · пинг: [1-9][0-9]* мс.*"));
        assertTrue(p, p.contains("Выход мимо туннеля: 198.51.100.77"));
        a.findViewById(R.id.passCopy).performClick();
        ClipboardManager cb = app.getSystemService(ClipboardManager.class);
        // The copy button puts exactly the shown summary into the clipboard.
        assertEquals(p, cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(text(a, R.id.passResult).startsWith("паспорт скопирован"));
    }

    /**
     * The tunnel builder is shadowed so the tunnel can start under Robolectric.
     */
    @Test
    @Config(shadows = ShadowTunBuilder.class)
    public void splitChoiceAndServerPolicyReachTheTunnelConfig() throws Exception {
        // Installs two packages, each with a launcher activity, so the split screen can list them
        // as apps.
        for (String pkg : new String[]{"org.example.mail", "ru.example.bank"}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = pkg;
            pi.applicationInfo.name = pkg;
            shadowOf(app.getPackageManager()).installPackage(pi);
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
            ri.activityInfo = new android.content.pm.ActivityInfo();
            ri.activityInfo.packageName = pkg;
            ri.activityInfo.name = pkg + ".Main";
            ri.activityInfo.applicationInfo = pi.applicationInfo;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, ri);
        }
        PlacesRoutes.policy.clear();
        // The server's bypass list holds only the bank package.
        PlacesRoutes.policy.add("ru.example.bank");
        // The user has "Russian apps direct" on (it is off until chosen).
        store.setRussianDirect(true);

        ActivityController<SplitActivity> c = Robolectric.buildActivity(SplitActivity.class).setup();
        SplitActivity a = c.get();
        Switch ru = a.findViewById(R.id.splitRuDirect);
        // The switch stays disabled until a policy has been fetched. After the reload it becomes
        // enabled and checked, and the stored policy excludes the one listed package.
        assertFalse(ru.isEnabled());
        a.findViewById(R.id.splitPolicyReload).performClick();
        waitFor(() -> text(a, R.id.splitPolicyNote).startsWith("Мимо VPN по списку сервера: приложений 1"));
        assertTrue(ru.isEnabled() && ru.isChecked());
        assertEquals(Collections.singletonList("ru.example.bank"), store.accessPolicy().excluded);

        // All apps through the tunnel: the one on the server's list goes past it.
        VpnTesting.freshProcess();
        VpnTesting.wifi("Home", false);
        VpnTesting.server().addCode("SPLIT1");
        store.setCode("SPLIT1");
        store.setKey(AgentBridge.keyUrl("SPLIT1"), ConfigStore.SRC_CODE);
        List<String> states = VpnTesting.states();
        ServiceController<TunnelService> svc = VpnTesting.start(new Intent(TunnelService.ACTION_START), states);
        // In all-apps mode, the server's list reaches the engine as exclude_package on the first
        // inbound.
        assertEquals("[\"ru.example.bank\"]", tunInbound().getJSONArray("exclude_package").toString());
        VpnTesting.stop(svc, states);

        a.findViewById(R.id.splitModeOnly).performClick();
        LinearLayout apps = a.findViewById(R.id.splitApps);
        // Waits until both installed apps are listed. It then taps only the mail app, so the
        // choice holds exactly one package.
        waitFor(() -> apps.getChildCount() == 2);
        for (int i = 0; i < apps.getChildCount(); i++) {
            View r = apps.getChildAt(i);
            if (rowText(r, R.id.pickPkg).equals("org.example.mail")) r.performClick();
        }
        assertTrue(text(a, R.id.splitPolicyNote).endsWith("не применяется: режим «только выбранные»"));
        // Pausing runs onPause before the tunnel is started again. The next assertion expects the
        // choice to be stored by then.
        c.pause();

        // The tunnel started now carries the stored choice.
        states.clear();
        svc = VpnTesting.start(new Intent(TunnelService.ACTION_START), states);
        // In only-selected mode, the engine gets include_package with the chosen app, and the
        // server's list is not applied.
        assertEquals("[\"org.example.mail\"]", tunInbound().getJSONArray("include_package").toString());
        VpnTesting.stop(svc, states);
    }

    /** The TUN inbound of the config the engine was last started with. */
    private static JSONObject tunInbound() throws Exception {
        // Parses the config the engine last received and returns inbound 0, which these tests read
        // as the TUN inbound.
        return new JSONObject(VpnTesting.engineConfig()).getJSONArray("inbounds").getJSONObject(0);
    }

    @Test
    public void dataShowsSpeedPingAndExitOfTheTunnel() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Registers a connected VPN network with id 77 and the VPN transport, so the data screen
        // sees a tunnel.
        Network tun = ShadowNetwork.newInstance(77);
        shadowOf(cm).addNetwork(tun, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(tun, vpn);
        PlacesRoutes.outsideIp = "198.51.100.31";
        PlacesRoutes.outsideLoc = "DE";
        // The ping target is a network away (on loopback a warm JVM measures 0 ms, shown as "пинг —").
        PlacesRoutes.whoamiRttMs = 5;

        // Totals before the screen opens: 10240 B received and 4096 B sent. With only one sample
        // there is no speed yet, hence "—".
        ShadowTrafficStats.setTotalRxBytes(10240);
        ShadowTrafficStats.setTotalTxBytes(4096);

        DataActivity a = Robolectric.buildActivity(DataActivity.class).setup().get();
        assertEquals("↓ —   ↑ —", text(a, R.id.dSpeed));
        ShadowTrafficStats.setTotalRxBytes(10240 + 3072);
        ShadowTrafficStats.setTotalTxBytes(4096 + 1024);
        // One second of looper time with +3072 B down and +1024 B up gives 3 KB/s and 1 KB/s. The
        // totals come to 13312 B = 13 KB and 5120 B = 5 KB.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("↓ 3 КБ/с   ↑ 1 КБ/с", text(a, R.id.dSpeed));
        assertEquals("скачано 13 КБ · отдано 5 КБ", text(a, R.id.dTotal));
        // The exit address is fetched in the background, so the test waits for it before checking
        // the address, place and ping line.
        waitFor(() -> text(a, R.id.dServer).startsWith("VLESS · 198"));
        assertEquals("VLESS · 198.51.100.31", text(a, R.id.dServer));
        assertEquals("FRA, Германия", text(a, R.id.dPlace));
        assertTrue(text(a, R.id.dSub).matches("пинг [0-9]+ мс"));
    }

    // ---- own server ----

    private ByosActivity fillByos(OwnServer srv, String pass, String key) {
        ByosActivity a = Robolectric.buildActivity(ByosActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.byosName)).setText("Дача");
        ((EditText) a.findViewById(R.id.byosHost)).setText("127.0.0.1");
        ((EditText) a.findViewById(R.id.byosPort)).setText(String.valueOf(srv.port));
        ((EditText) a.findViewById(R.id.byosUser)).setText(OwnServer.USER);
        ((EditText) a.findViewById(R.id.byosPass)).setText(pass);
        ((EditText) a.findViewById(R.id.byosKey)).setText(key);
        a.findViewById(R.id.byosSetupBtn).performClick();
        return a;
    }

    private static void waitForByos(ByosActivity a) throws Exception {
        // Setup ends on either the ready panel or the error panel.
        waitFor(() -> a.findViewById(R.id.byosReady).getVisibility() == View.VISIBLE
                || a.findViewById(R.id.byosError).getVisibility() == View.VISIBLE);
    }

    /** The X25519 public key of a private key (both base64url without padding, as Xray writes them): X25519(key, 9). */
    private static String publicKey(String privateKey) throws Exception {
        KeyFactory xdh = KeyFactory.getInstance("XDH", "SunEC");
        KeyAgreement ka = KeyAgreement.getInstance("XDH", "SunEC");
        ka.init(xdh.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, Base64.getUrlDecoder().decode(privateKey))));
        ka.doPhase(xdh.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(ka.generateSecret());
    }

    @Test
    public void ownServerIsSetUpOverSshStoredAsAPlaceAndConnected() throws Exception {
        try (OwnServer srv = OwnServer.start()) {
            ByosActivity a = fillByos(srv, "", srv.key);
            waitForByos(a);
            // The message shows the error text if setup ended on the error panel instead.
            assertEquals(text(a, R.id.byosErrorText), View.VISIBLE, a.findViewById(R.id.byosReady).getVisibility());
            assertEquals("Готово: «Дача» в «Местах»", text(a, R.id.byosReadyTitle));
            // Port 443 was busy on the server, so the node listens on 8443, and the node id is
            // built from that port.
            assertTrue(text(a, R.id.byosReadyText).contains("Порт 443 был занят, поэтому узел слушает 8443."));
            String id = Byos.idFor("127.0.0.1", 8443);
            Byos.Node mine = Byos.byId(app, id);
            assertEquals("Debian GNU/Linux 12 (bookworm)", mine.system);
            assertEquals(srv.port, mine.sshPort);
            // A finished setup stores the node, makes it the current choice, and lists it under
            // the name from the form.
            assertEquals(id, store.nodeId());
            assertEquals("Дача", Nodes.cachedCurrent(app, id).country);

            // The port the phone reached is the one the engine took from the config the script wrote,
            // and that config holds the link's uuid and the private key of its pbk.
            JSONObject in = new JSONObject(srv.nodeConfig()).getJSONArray("inbounds").getJSONObject(0);
            assertEquals(8443, in.getInt("port"));
            Uri link = Uri.parse(mine.vless);
            assertEquals(link.getUserInfo(), in.getJSONObject("settings").getJSONArray("clients").getJSONObject(0).getString("id"));
            JSONObject reality = in.getJSONObject("streamSettings").getJSONObject("realitySettings");
            assertEquals(link.getQueryParameter("pbk"), publicKey(reality.getString("privateKey")));
            assertEquals(link.getQueryParameter("sni"), reality.getJSONArray("serverNames").getString(0));

            // The server's host key was remembered; the second run below meets the same key.
            assertEquals(srv.hostFingerprint, app.getSharedPreferences("svyaz_byos_pins", 0)
                    .getString("pin_[127.0.0.1]:" + srv.port, ""));
            // A second run keeps the node that the phone's link knows.
            String first = mine.vless;
            // Runs setup again on the same form. The stored link must stay the same.
            a.findViewById(R.id.byosSetupBtn).performClick();
            waitForByos(a);
            assertEquals(text(a, R.id.byosErrorText), View.VISIBLE, a.findViewById(R.id.byosReady).getVisibility());
            assertEquals(first, Byos.byId(app, id).vless);

            // Connect opens MainActivity with EXTRA_CONNECT, exactly the clear-top and single-top
            // flags, and closes the form.
            a.findViewById(R.id.byosConnect).performClick();
            Intent home = shadowOf(a).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
            assertTrue(home.getBooleanExtra(ByosActivity.EXTRA_CONNECT, false));
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void ownServerFormIsFilledWithTheSshAddressAndItsSavedPassword() throws Exception {
        TestKeyStore.install(); // the saved password is kept through Crypto
        Byos.forget(); // an own server that an earlier test set up stays in Byos' cache
        // The SSH address differs from the node address. The form must show the SSH host, and the
        // password is stored under that host and port 2222.
        Byos.Node n = new Byos.Node();
        n.id = Byos.idFor("203.0.113.10", 8443);
        n.host = "203.0.113.10"; n.port = 8443;
        n.sshHost = "box.example"; n.sshPort = 2222;
        Byos.upsert(app, n);
        Byos.Cred c = new Byos.Cred();
        c.pass = "пароль-дачи";
        Byos.saveCred(app, "box.example", 2222, c);

        ByosActivity a = Robolectric.buildActivity(ByosActivity.class).setup().get();
        assertEquals("box.example", text(a, R.id.byosHost));
        assertEquals("пароль-дачи", text(a, R.id.byosPass));
    }

    @Test
    public void ownServerOnIpv6GetsALinkWithItsAddressAndPort() throws Exception {
        String pbk = Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[32]);
        Byos.Ready r = Byos.parseReady("{\"ready\":true,\"host\":\"2001:db8::7\",\"port\":8443,"
                + "\"uuid\":\"1c2d3e4f-5a6b-4c7d-8e9f-0a1b2c3d4e5f\",\"pbk\":\"" + pbk + "\",\"sni\":\"www.example.com\"}");
        // hostOf returns the IPv6 address without brackets, and portOf returns 8443, from a link
        // built by parseReady.
        assertEquals("2001:db8::7", TunnelService.hostOf(r.link));
        assertEquals(8443, TunnelService.portOf(r.link));
    }

    @Test
    public void wrongSshPasswordIsToldAsSuch() throws Exception {
        try (OwnServer srv = OwnServer.start()) {
            // A wrong password and no key make the first step end in an error.
            ByosActivity a = fillByos(srv, "не-тот-пароль", "");
            waitFor(() -> a.findViewById(R.id.byosError).getVisibility() == View.VISIBLE);
            assertEquals(Byos.auth().title, text(a, R.id.byosErrorTitle));
            ViewGroup first = (ViewGroup) ((ViewGroup) a.findViewById(R.id.byosSteps)).getChildAt(0);
            // Child 2 of a step row holds its status text.
            assertEquals("ошибка", ((TextView) first.getChildAt(2)).getText().toString());
            assertEquals(View.GONE, a.findViewById(R.id.byosReady).getVisibility());
        }
    }

    @Test
    public void ownServerShowingAnotherHostKeyIsRefused() throws Exception {
        try (OwnServer srv = OwnServer.start(false)) {
            // As if an earlier setup had met another key at this address.
            app.getSharedPreferences("svyaz_byos_pins", 0).edit()
                    .putString("pin_[127.0.0.1]:" + srv.port, "SHA256:another").apply();
            ByosActivity a = fillByos(srv, "", srv.key);
            waitFor(() -> a.findViewById(R.id.byosError).getVisibility() == View.VISIBLE);
            assertEquals(Byos.hostKey().title, text(a, R.id.byosErrorTitle));
        }
    }

    @Test
    public void serverWhereXrayCannotBeHadEndsWithTheScriptsError() throws Exception {
        // No Xray installed, and the namespace has no internet to fetch one.
        try (OwnServer srv = OwnServer.start(false)) {
            ByosActivity a = fillByos(srv, "", srv.key);
            waitForByos(a);
            assertEquals(View.GONE, a.findViewById(R.id.byosReady).getVisibility());
            // The error title is the one Byos.script gives, and the text starts with the script's
            // message about Xray.
            assertEquals(Byos.script("").title, text(a, R.id.byosErrorTitle));
            assertTrue(text(a, R.id.byosErrorText), text(a, R.id.byosErrorText).startsWith("Не удалось получить Xray: "));
            // Step row 1 is the install step, and it is the one that shows the error.
            ViewGroup install = (ViewGroup) ((ViewGroup) a.findViewById(R.id.byosSteps)).getChildAt(1);
            assertEquals("ошибка", ((TextView) install.getChildAt(2)).getText().toString());
        }
    }
}
