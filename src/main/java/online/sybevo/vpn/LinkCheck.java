/*
 * Sets the retry policy for a link check: a Session counts consecutive failed checks and resets
 * the count to zero on success. The static helpers turn that count into the next attempt number,
 * the pause before it and whether to stop, and reaching ATTEMPTS failures yields GIVE_UP.
 */
package online.sybevo.vpn;

public final class LinkCheck {

    public static final int ATTEMPTS = 3;

    public static final long REVOKE_RETRY_MS = 5000L;

    public static final String CHECKING = "Проверяю связь";

    public static final String SLOT_BUSY = "VPN занят другим приложением";

    static final long[] PAUSES_MS = { 2000L, 5000L, 10000L };

    private LinkCheck() {
    }

    /**
     * Attempts below 1 use the first pause and attempts above ATTEMPTS use the last, so attempt 0
     * gives 2000 ms and attempt 7 gives 10000 ms.
     */
    public static long pauseBefore(int attempt) {
        int i = attempt < 1 ? 0 : Math.min(attempt, ATTEMPTS) - 1;
        return PAUSES_MS[i];
    }

    public static int attemptNumber(int fails) {
        return Math.min(Math.max(fails, 0) + 1, ATTEMPTS);
    }

    public static boolean stopsCore(int fails) {
        return fails >= ATTEMPTS;
    }

    public static final class Session {
        private int fails;

        /**
         * The third consecutive failure returns GIVE_UP, and earlier failures return RETRY.
         */
        public Action result(boolean online) {
            if (online) {
                fails = 0;
                return Action.CONNECTED;
            }
            fails++;
            return stopsCore(fails) ? Action.GIVE_UP : Action.RETRY;
        }

        public int failedAttempts() {
            return fails;
        }

        public int attemptNumber() {
            return LinkCheck.attemptNumber(fails);
        }

        public long pauseMs() {
            return pauseBefore(attemptNumber());
        }

        public boolean stopsCoreNow() {
            return stopsCore(fails);
        }
    }

    public enum Action {

        CONNECTED,

        RETRY,

        GIVE_UP
    }
}
