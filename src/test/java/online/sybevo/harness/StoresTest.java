/*
 * Checks the harness's device stores under Robolectric. KeyVault seals a key into
 * SharedPreferences, GraphStore and HistoryStore write and read back, and StateWriter and TraceLog
 * produce the diagnostics file. BridgeLinks.keyUrl formats a key link. Before every test an
 * in-memory key store is installed, which AndroidSecretBox then uses.
 */
package online.sybevo.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;


import kotlin.jvm.internal.DefaultConstructorMarker;
import online.sybevo.harness.diag.BridgeLinks;
import online.sybevo.harness.diag.StateWriter;
import online.sybevo.harness.diag.TraceLog;
import online.sybevo.harness.memory.GraphStore;
import online.sybevo.harness.memory.HistoryStore;
import online.sybevo.harness.memory.MemoryCard;
import online.sybevo.harness.memory.MemoryLink;
import online.sybevo.harness.model.AndroidSecretBox;
import online.sybevo.harness.model.KeyVault;
import online.sybevo.harness.model.Kind;
import online.sybevo.harness.model.Msg;
import online.sybevo.harness.model.PrefsBlobStore;
import online.sybevo.harness.model.Role;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The harness's stores on the device: key vault, memory, diagnostics. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoresTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Robolectric has no AndroidKeyStore: the tests' in-memory one stands in, and AndroidSecretBox runs unchanged. */
    @Before
    public void keystore() {
        online.sybevo.vpn.TestKeyStore.install();
    }

    @Test
    public void keyVaultSealsKeyInPrefsAndReadsItBack() {
        SharedPreferences prefs = context.getSharedPreferences("harness", Context.MODE_PRIVATE);
        // The key is saved with surrounding spaces; load later returns it trimmed.
        new KeyVault(new PrefsBlobStore(prefs), AndroidSecretBox.INSTANCE, "brain.key").save(" sk-test-4242 ");

        String stored = prefs.getString("brain.key", "");
        // The stored blob must be non-empty and must not contain the key's bytes even as hex.
        assertFalse(stored, stored.isEmpty() || stored.contains(KeyVault.Companion.toHex("sk-test-4242".getBytes())));
        KeyVault again = new KeyVault(new PrefsBlobStore(prefs), AndroidSecretBox.INSTANCE, "brain.key");
        assertEquals("sk-test-4242", again.load());
        // Replaces the blob's last two characters with 00, and the vault must then return null
        // rather than some other key.
        prefs.edit().putString("brain.key", stored.substring(0, stored.length() - 2) + "00").commit();
        assertNull("a tampered blob must not open", again.load());
    }

    @Test
    public void graphAndHistoryShareTheAppAndReadBack() throws Exception {
        // Both stores are opened the same way, on their default database, which is how the graph
        // and the history share the app's storage.
        GraphStore graph = withDefaultDb(GraphStore.class);
        String server = graph.addNode("server", "Сервер в Хельсинки", "арендован в марте");
        String owner = graph.addNode("person", "Админ Олег", "держит ключи");
        graph.addEdge(server, owner, "держит");
        HistoryStore history = withDefaultDb(HistoryStore.class);
        history.append("online.sybevo.vpn", "dev1", "lama", new Msg(Role.USER, "где сервер?", List.of(), "", ""));

        // find matches a lowercase fragment of the node's title, with a limit of 10, and the first
        // hit is the server node.
        assertEquals(server, graph.find("хельсин", 10).get(0).optString("id"));
        JSONObject node = graph.get(server);
        JSONObject link = graph.around(server).get(0);
        // The card is assembled from the node's JSON fields plus its single neighbour from
        // around(), whose title comes from titles().
        MemoryCard card = new MemoryCard(node.optString("id"), node.optString("kind"), node.optString("title"),
                node.optString("body"), node.optLong("ts"), List.of(new MemoryLink(link.optString("node"),
                link.optString("rel"), graph.titles(List.of(owner)).get(owner))));
        assertTrue(card.toString(), card.toString().contains("title=Сервер в Хельсинки") && card.toString().contains("title=Админ Олег"));
        // The history is asked for under the profile LAMA in upper case and still returns the
        // message stored under lama.
        assertEquals("где сервер?", history.history("online.sybevo.vpn", "dev1", "LAMA", 100).get(0).getContent());
    }

    @Test
    public void stateFileCarriesVersionAndTrace() throws Exception {
        TraceLog trace = new TraceLog(200);
        // Two trace entries, of 12 ms and 3 ms; the second is marked failed with a note.
        trace.record(1, "app_state", true, 12, "");
        trace.record(2, "send", false, 3, "отказ");
        // 306 and "1.306" end up in the state file as vc and vn.
        File out = new StateWriter("online.sybevo.vpn", 306, "1.306", "dev1").write(new File(context.getFilesDir(), BridgeLinks.STATE_FILE),
                "chat", "ready", "", List.of(), "", Kind.REMOTE, trace, Map.of(), new JSONObject(), new JSONObject());

        JSONObject state = new JSONObject(new String(Files.readAllBytes(out.toPath()), "UTF-8"));
        assertEquals(306, state.getInt("vc"));
        assertEquals("1.306", state.getString("vn"));
        assertTrue(state.getLong("ts") > 0);
        // tools_ms is the sum of the trace durations: 12 + 3 = 15.
        assertEquals(15, state.getLong("tools_ms"));
        JSONArray entries = trace.toJson();
        assertFalse(entries.getJSONObject(1).getBoolean("ok"));
        assertEquals(3, entries.getJSONObject(1).getLong("ms"));
        // keyUrl lowercases the host, trims and upper-cases the code, and appends .key.
        assertEquals("https://bridge.example/AB-12CD.key", BridgeLinks.keyUrl("https://Bridge.example", " ab-12cd "));
    }

    /** Opens the store on the database its Kotlin callers get by default (Java sees no default arguments). */
    private <T> T withDefaultDb(Class<T> store) throws Exception {
        // Calls Kotlin's synthetic default-arguments constructor, which takes (Context, String,
        // int mask, marker). Mask 2 sets bit 1, the second parameter, so the String passed as null
        // is replaced by its default.
        return store.getConstructor(Context.class, String.class, int.class, DefaultConstructorMarker.class)
                .newInstance(context, null, 2, null);
    }
}
