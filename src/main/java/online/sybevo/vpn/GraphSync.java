package online.sybevo.vpn;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Фоновая синхронизация локального графа с графом-памятью на сервере.
 *
 * При старте приложения один раз сажает стартовый набор узлов, затем раз в
 * {@link #PERIOD_MS}: обновляет книгу графов по /list и, если запись в память
 * включена и есть живой сопряжённый граф, отправляет непереданные узлы
 * (MemoryApi.add) и помечает отправленное.
 */
public final class GraphSync {
    private static final String TAG = "SVYAZ-GRAPH";
    /** Период прохода, мс. */
    static final long PERIOD_MS = 5 * 60_000L;
    /** Узлов за один проход. */
    static final int BATCH = 20;

    private static Thread worker;

    private GraphSync() {}

    /** Запускает фоновый поток один раз на процесс; сразу возвращается. */
    public static synchronized void start(Context ctx) {
        if (ctx == null || worker != null) return;
        Context app = ctx.getApplicationContext();
        worker = new Thread(() -> {
            try (SqlGraph g = new SqlGraph(app)) {
                g.seed();
            } catch (Throwable t) {
                Log.w(TAG, "стартовый набор: " + t);
            }
            while (true) {
                try {
                    pass(app);
                } catch (Throwable t) {
                    Log.w(TAG, "синхронизация графа: " + t);
                }
                try {
                    Thread.sleep(PERIOD_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "svyaz-graph-sync");
        worker.setDaemon(true);
        worker.start();
    }

    /** Один проход; возвращает, сколько узлов ушло на сервер. */
    static int pass(Context app) {
        // Ни одного сопряжённого графа — на сервер не ходим.
        if (MemoryStore.load(app).graphs.isEmpty()) return 0;
        MemoryStore.refreshFrom(app, MemoryApi.list(app));
        if (!MemoryStore.writeOn(app)) return 0;
        MemoryBook.Graph graph = MemoryStore.load(app).any(MemoryStore.now());
        if (graph == null) return 0;
        int sent = 0;
        try (SqlGraph g = new SqlGraph(app)) {
            List<String> done = new ArrayList<>();
            for (LocalGraph.Node n : g.unsynced(BATCH)) {
                MemoryApi.Answer a = MemoryApi.add(app, graph.token, n.id, n.kind, n.title, n.body);
                if (!a.ok) {
                    g.log("sync", n.id, "push-failed", a.why());
                    break;
                }
                done.add(n.id);
                g.log("sync", n.id, "push", graph.label());
            }
            g.markSynced(done);
            sent = done.size();
        }
        if (sent > 0) MemoryStore.markWrite(app, graph.graphId);
        return sent;
    }
}
