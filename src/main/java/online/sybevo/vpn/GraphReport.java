package online.sybevo.vpn;

import android.content.Context;

import java.util.Map;

/** Одна строка о локальном графе для диагностики агента. */
public final class GraphReport {

    private GraphReport() {}

    /** «граф: N узлов (виды) · ждут отправки: … · доска ждёт: K · провалов памяти: G». */
    public static String line(Context c) {
        try (SqlGraph g = new SqlGraph(c)) {
            StringBuilder b = new StringBuilder("граф: ").append(g.count()).append(" узлов");
            StringBuilder kinds = new StringBuilder();
            for (String[] k : g.kinds()) {
                if (kinds.length() > 0) kinds.append(", ");
                kinds.append(k[0]).append(' ').append(k[1]);
            }
            if (kinds.length() > 0) b.append(" (").append(kinds).append(')');
            int pending = 0;
            StringBuilder by = new StringBuilder();
            for (Map.Entry<String, Integer> e : g.pendingByKind().entrySet()) {
                if (e.getValue() <= 0) continue;
                pending += e.getValue();
                if (by.length() > 0) by.append(", ");
                by.append(e.getKey()).append(' ').append(e.getValue());
            }
            b.append(" · ждут отправки: ").append(pending);
            if (pending > 0) b.append(" (").append(by).append(')');
            b.append(" · доска ждёт: ").append(g.boardPending());
            b.append(" · провалов памяти: ").append(g.gaps());
            return b.toString();
        } catch (Throwable t) {
            return "граф: недоступен (" + t.getClass().getSimpleName() + ")";
        }
    }
}
