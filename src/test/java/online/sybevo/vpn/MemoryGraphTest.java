/*
 * Tests the phone's local memory graph (SqlGraph), its push to a paired graph held by the
 * ProvidersRoutes stub, and its word search. The sync test pairs a graph, adds a node and reads
 * GraphReport's summary. It then shows that GraphSync.pass sends nothing while writing is off,
 * turns writing on, restarts GraphSync's worker and waits until the node has left the unsynced
 * queue. freshProcess clears the static worker field by reflection, so that GraphSync.start builds
 * a new worker for this test's application. The search test checks that spellings with ё and е
 * find each other.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import online.sybevo.stubs.ProvidersRoutes;
import online.sybevo.stubs.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The local memory graph, its sync to the paired graph memory at app start, and its search. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MemoryGraphTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s). It then asserts once more, so a timeout
     * fails on the final state.
     */
    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(ok.getAsBoolean());
    }

    /**
     * A new test is a new process: GraphSync starts once per process, and an earlier test's VpnApp
     * (same JVM) has started it for its own application, asleep for PERIOD_MS.
     */
    private static void freshProcess() throws Exception {
        Field f = GraphSync.class.getDeclaredField("worker");
        f.setAccessible(true);
        // Interrupting wakes the old worker from its sleep, and join waits up to 10 s for it to
        // end. Only after that is the field set to null, which lets start() create a new worker.
        Thread old = (Thread) f.get(null);
        if (old != null) {
            old.interrupt();
            old.join(10000);
        }
        f.set(null, null);
    }

    @Test
    public void appStartPushesUnsyncedNodesWhenWritingIsOn() throws Exception {
        ProvidersRoutes.install(StubServer.start());
        // The same dev token, "dev-graph-1", is used both here and when the graph is paired.
        new ConfigStore(app).setDevToken("dev-graph-1");
        JSONObject pair = ProvidersRoutes.pairGraph("dev-graph-1", "svyaz", "Телефон");
        MemoryStore.pairSave(app, pair);
        String graphId = pair.getString("graph_id");
        SqlGraph g = new SqlGraph(app);
        // addNode returns the node id. The test later looks for it on the server, in the sync log
        // and as the top search hit.
        String id = g.addNode("fact", "Пароль от роутера", "лежит в ящике стола");
        assertEquals("граф: 1 узлов (fact 1) · ждут отправки: 1 (node 1) · доска ждёт: 0 · провалов памяти: 0",
                GraphReport.line(app));

        // Writing is off by default: nothing leaves the phone.
        assertEquals(0, GraphSync.pass(app));
        assertTrue(ProvidersRoutes.NODES.get(graphId).isEmpty());

        MemoryStore.setWriteOn(app, true);
        // Must run before start(): otherwise the worker left by an earlier test keeps the field
        // set, and start() would not launch one for this application.
        freshProcess();
        GraphSync.start(app);
        // count() > 1 waits for the nodes that start() adds besides the one written here. This
        // lets the size check below see them stay local.
        waitFor(() -> g.unsynced(10).isEmpty() && g.count() > 1);
        assertTrue(ProvidersRoutes.NODES.get(graphId).containsKey(id));
        // Seed nodes stay on the phone.
        assertEquals(1, ProvidersRoutes.NODES.get(graphId).size());
        assertTrue(GraphReport.line(app), GraphReport.line(app).contains("ждут отправки: 0 ·"));
        // After a successful push, the stored pairing record carries a nonzero lastWrite.
        assertTrue(MemoryStore.load(app).byId(graphId).lastWrite > 0);
        assertTrue(g.logTail(5).get(0).contains("sync · " + id + " · push"));

        // Searches the remote graph with the pairing token. The pushed node must rank first, and
        // the answer carries the name given at pairing.
        MemoryApi.Answer a = MemoryApi.search(app, pair.getString("token"), "ящик стола", 5);
        assertTrue(a.why(), a.ok);
        assertEquals(id, a.hits.get(0).id);
        assertEquals("Телефон", a.name);
        g.close();
    }

    @Test
    public void searchFindsWordsWrittenWithYo() {
        try (SqlGraph g = new SqlGraph(app)) {
            String yo = g.addNode("fact", "Праздник", "во дворе стоит ёлка");
            String ye = g.addNode("fact", "Ель", "у дома растёт елка");
            // Each spelling, used as a query, must return both nodes: one written with ё, one with
            // е.
            for (String q : new String[] {"ёлка", "елка"}) {
                List<String> ids = new ArrayList<>();
                for (LocalGraph.Node n : g.search(q, 5)) ids.add(n.id);
                assertTrue(q + " " + ids, ids.contains(yo) && ids.contains(ye));
            }
            // Only the first node contains "во дворе", so the longer query must rank it first.
            assertEquals(yo, g.search("ёлка во дворе", 5).get(0).id);
        }
    }
}
