package online.sybevo.vpn;

/**
 * Следит за сбоями DNS в журнале: срабатывает один раз, когда за минуту набралось
 * THRESHOLD строк с ошибкой обмена DNS.
 */
final class DnsWatch {
    static final int THRESHOLD = 3;
    static final long WINDOW_MS = 60_000;

    /** Кольцо последних штампов сбоев. */
    private final long[] times = new long[THRESHOLD * 4];
    private int n;
    private boolean fired;

    /** Строка ERROR/FATAL с «dns: exchange failed», но без «context canceled». */
    static boolean isFailure(String line) {
        if (line == null) return false;
        String l = line.trim();
        if (l.isEmpty() || !(l.startsWith("ERROR") || l.startsWith("FATAL"))) return false;
        if (!l.contains("dns: exchange failed")) return false;
        // Строки с «context canceled» не считаем.
        return !l.contains("context canceled");
    }

    /** True — когда порог перешагнут впервые. */
    boolean note(String line, long nowMs) {
        // Once fired, later lines are ignored, so note returns true at most once per instance.
        if (fired || !isFailure(line)) return false;
        // n keeps growing and the modulo picks the slot. The loop below visits at most
        // times.length of the newest entries.
        times[n++ % times.length] = nowMs;
        int recent = 0;
        for (int i = Math.max(0, n - times.length); i < n; i++) {
            if (nowMs - times[i % times.length] <= WINDOW_MS) recent++;
        }
        if (recent >= THRESHOLD) {
            fired = true;
            return true;
        }
        return false;
    }

    boolean fired() { return fired; }
}
