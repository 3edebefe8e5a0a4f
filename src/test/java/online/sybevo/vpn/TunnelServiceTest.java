package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import online.sybevo.stubs.VpnRoutes;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowTunBuilder.class)
public class TunnelServiceTest {
    private VpnRoutes server;
    private ConfigStore store;
    private List<String> states;

    @Before
    public void setUp() throws Exception {
        server = VpnTesting.server();
        VpnTesting.freshProcess();
        store = new ConfigStore(VpnTesting.app());
        states = VpnTesting.states();
        VpnTesting.wifi("Home", false);
    }

    private JSONObject proxy() throws Exception {
        return new JSONObject(VpnTesting.engineConfig()).getJSONArray("outbounds").getJSONObject(0);
    }

    /** START with an access code: the device registers, the code's key is fetched, the engine runs on it, "on"; STOP: "off". */
    @Test
    public void accessCodeConnectsAndStopDisconnects() throws Exception {
        server.addCode("AB12");
        store.setCode("AB12");
        store.setKey(AgentBridge.keyUrl("AB12"), ConfigStore.SRC_CODE);

        ServiceController<TunnelService> svc = VpnTesting.start(new Intent(TunnelService.ACTION_START), states);
        assertEquals(store.log(), "on", store.state());
        assertEquals("connecting", states.get(0));
        assertFalse(store.devToken().isEmpty());
        assertEquals(server.uuidOfCode("AB12"), proxy().getString("uuid"));
        assertEquals("entry.example", proxy().getString("server"));
        assertEquals("172.19.0.1/30 | 0.0.0.0/0 | 172.19.0.2 | 1280", ShadowTunBuilder.ESTABLISHED.get(0));
        assertTrue(TunnelService.coreRunningNow());
        online.sybevo.stubs.StubServer stub = online.sybevo.stubs.StubServer.start();
        assertTrue("the state went to the state report", VpnTesting.await(() -> {
            synchronized (stub) { return stub.log.contains("POST status.example /vpn/app/state"); }
        }, 10_000));

        VpnTesting.stop(svc, states);
        assertEquals("off", store.state());
        assertFalse(TunnelService.coreRunningNow());
        assertEquals("wifi:Home", store.netAutoOffKey());
    }

    /** A link is used as it is, a code URL and the auto-key URL are fetched; refusals come back as CodeError kinds. */
    @Test
    public void keyKinds() throws Exception {
        String dev = Checkin.deviceId(VpnTesting.app());
        String link = "vless://0b7e3b5c-3b39-4ac4-9d1c-5a3c1fd0e1aa@relay.example:443?type=tcp#x";
        assertEquals(link, KeyResolver.resolve(" " + link + " ", dev));
        assertEquals("", KeyResolver.lastVia());

        server.addCode("KIND1");
        KeyResolver.setDeviceToken("");
        assertKind(5, AgentBridge.keyUrl("kind1"), dev);
        String reg = KeyResolver.postStatus("/vpn/device/register", ChatLogin.registerBody(dev, "test"))[1];
        KeyResolver.setDeviceToken(new JSONObject(reg).getString("token"));
        KeyResolver.setNode("finland");
        assertTrue(KeyResolver.resolve(AgentBridge.keyUrl("kind1"), dev)
                .startsWith("vless://" + server.uuidOfCode("KIND1") + "@relay.example:443?"));
        JSONObject auto = new JSONObject(KeyResolver.resolve(AutoKey.url(VpnTesting.app(), "moscow"), dev));
        assertTrue(auto.getBoolean("ok"));
        assertTrue(auto.getString("key").contains("@main.example:443"));

        assertKind(1, AgentBridge.keyUrl("NOSUCH"), dev);
        server.closeCode("KIND1");
        assertKind(3, AgentBridge.keyUrl("KIND1"), dev);
        server.revoke(dev);
        assertKind(6, AgentBridge.keyUrl("KIND1"), dev);
        KeyResolver.setNode("");
    }

    private static void assertKind(int kind, String url, String dev) throws Exception {
        try {
            KeyResolver.resolve(url, dev);
            fail("no refusal for " + url);
        } catch (KeyResolver.CodeError e) {
            assertEquals(e.getMessage(), kind, e.kind);
        }
    }

    /** A closed code wipes key and code; the engine refuses a broken link, and with the kill switch the TUN stays, blocking. */
    @Test
    public void refusedAndBadKeysFail() throws Exception {
        server.addCode("GONE1");
        server.closeCode("GONE1");
        store.setCode("GONE1");
        store.setKey(AgentBridge.keyUrl("GONE1"), ConfigStore.SRC_CODE);
        VpnTesting.start(new Intent(TunnelService.ACTION_START), states).destroy();
        assertEquals("error", store.state());
        assertEquals("", store.key());
        assertEquals("", store.code());

        states.clear();
        store.setKillSwitch(true);
        store.setKey("vless://not-a-uuid@entry.example:443?type=tcp", ConfigStore.SRC_MANUAL);
        ServiceController<TunnelService> svc = VpnTesting.start(new Intent(TunnelService.ACTION_START), states);
        assertEquals("error", store.state());
        assertTrue(store.lastError(), store.lastError().contains("invalid UUID"));
        assertTrue(TunnelService.coreRunningNow());
        assertEquals("172.19.0.1/30 | 0.0.0.0/0 | 172.19.0.2 | 1280", ShadowTunBuilder.ESTABLISHED.get(0));
        VpnTesting.stop(svc, states);
        assertFalse(TunnelService.coreRunningNow());
        store.setKillSwitch(false);
    }

    /** The current node does not answer: it is marked dead and the tunnel comes up on a live one with that node's key. */
    @Test
    public void deadNodeIsSkipped() throws Exception {
        Nodes.load(VpnTesting.app());
        server.addCode("NODE1");
        store.setKey(AgentBridge.keyUrl("NODE1"), ConfigStore.SRC_CODE);
        store.setNodeId("latvia");

        ServiceController<TunnelService> svc = VpnTesting.start(new Intent(TunnelService.ACTION_START), states);
        assertEquals(store.log(), "on", store.state());
        assertEquals(store.log(), "poland", store.nodeId());
        assertTrue(Nodes.deadNodes(VpnTesting.app()).containsKey("latvia"));
        assertEquals("entry.example", proxy().getString("server"));
        VpnTesting.stop(svc, states);
    }

    /** The Moscow → Poland chain from Places: the Moscow key's link goes to the chain's entrance path. */
    @Test
    public void chainTakesTheEntrancePath() throws Exception {
        Nodes.load(VpnTesting.app());
        server.addCode("CHAIN1");
        store.setKey(AgentBridge.keyUrl("CHAIN1"), ConfigStore.SRC_CODE);
        store.setChainId(Chain.MSK_PL);
        store.setNodeId(Chain.ENTRY_NODE);

        ServiceController<TunnelService> svc = VpnTesting.start(new Intent(TunnelService.ACTION_START), states);
        assertEquals(store.log(), "on", store.state());
        assertEquals("203.0.113.10", proxy().getString("server"));
        assertEquals("/cf", proxy().getJSONObject("transport").getString("path"));
        VpnTesting.stop(svc, states);
        store.setChainId("");
    }

    /** The own server chosen as the place: without the link its setup stores, an error that asks for the setup again; with it, the engine goes to that server, not to the main key's node. */
    @Test
    public void ownNodeConnectsThroughItsLink() throws Exception {
        store.setKey("vless://0b7e3b5c-3b39-4ac4-9d1c-5a3c1fd0e1aa@entry.example:443?type=tcp#x", ConfigStore.SRC_MANUAL);
        Byos.forget(); // an own server that an earlier test set up stays in Byos' cache, not in this test's storage
        Byos.Node mine = new Byos.Node();
        mine.id = Byos.idFor("127.0.0.1", 8443);
        store.setNodeId(mine.id);
        VpnTesting.start(new Intent(TunnelService.ACTION_START), states).destroy();
        assertEquals("error", store.state());
        assertTrue(store.lastError(), store.lastError().contains("нужна повторная настройка"));
        shadowOf(Looper.getMainLooper()).idle();

        mine.label = "Дача";
        mine.host = "127.0.0.1";
        mine.port = 8443;
        mine.vless = Byos.makeLink("1c2d3e4f-5a6b-4c7d-8e9f-0a1b2c3d4e5f", "127.0.0.1", 8443,
                Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[32]), "", "www.example.com", "Дача");
        Byos.upsert(VpnTesting.app(), mine);
        states.clear();
        ServiceController<TunnelService> svc = VpnTesting.start(new Intent(TunnelService.ACTION_START), states);
        assertEquals(store.log(), "on", store.state());
        assertEquals("127.0.0.1", proxy().getString("server"));
        assertEquals(8443, proxy().getInt("server_port"));
        VpnTesting.stop(svc, states);
        Byos.remove(VpnTesting.app(), mine.id);
    }

    /** An automatic key for another node: with the key server down, no connection through the old node; then the place's key is fetched and the engine runs on it. */
    @Test
    public void newPlaceFetchesItsAutomaticKey() throws Exception {
        Nodes.load(VpnTesting.app());
        store.setKey("vless://0b7e3b5c-3b39-4ac4-9d1c-5a3c1fd0e1aa@entry.example:443?type=tcp#poland", ConfigStore.SRC_AUTO);
        store.setKeyNode("poland");
        store.setNodeId("finland");
        server.setAutoKeyDown(true);
        VpnTesting.start(new Intent(TunnelService.ACTION_START), states).destroy();
        server.setAutoKeyDown(false);
        assertEquals("error", store.state());
        assertEquals(HumanError.PLACE_KEY.title + ". " + HumanError.PLACE_KEY.text, store.lastError());
        assertFalse(TunnelService.coreRunningNow());
        shadowOf(Looper.getMainLooper()).idle();

        states.clear();
        ServiceController<TunnelService> svc = VpnTesting.start(new Intent(TunnelService.ACTION_START), states);
        assertEquals(store.log(), "on", store.state());
        assertEquals("relay.example", proxy().getString("server"));
        VpnTesting.stop(svc, states);
    }
}
