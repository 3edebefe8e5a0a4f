package online.sybevo.vpn;

/** Пороговые числа и решения самовосстановления туннеля. */
public final class TunnelResilience {
    /** Сколько сбоев подряд до подозрения на зависание туннеля. */
    public static final int FAILS_TO_ALARM = 5;
    public static final long GAP_MS = 1500;
    public static final long RECHECK_PAUSE_MS = 2000;
    public static final int RECHECK_TRIES = 3;
    /** Сколько провалов проверки до перехода на другой сервер. */
    public static final int RECOVERIES_BEFORE_SWITCH = 2;
    /** Объём трафика, при котором канал считается живым. */
    public static final long TRAFFIC_PROOF_BYTES = 8192;

    /** Решение: держать, восстановить или сменить сервер. */
    public enum Action { HOLD, RECOVER, SWITCH }

    /** Восстанавливать только при достаточном числе сбоев, без трафика и при доступном транспорте. */
    public static Action afterFailures(int dataPlaneFails, boolean transportAvailable, long dataBytes) {
        // All three checks must pass to recover. Example: 5 fails, transport up, 4096 bytes gives
        // RECOVER; 8192 bytes gives HOLD.
        if (dataPlaneFails < FAILS_TO_ALARM) return Action.HOLD;
        if (dataBytes >= TRAFFIC_PROOF_BYTES) return Action.HOLD;
        if (!transportAvailable) return Action.HOLD;
        return Action.RECOVER;
    }

    public static Action afterVerify(boolean transportAvailable, int fails) {
        if (fails > 0) return afterFailedVerify(fails);
        // With no failed checks, a live transport means RECOVER; without one, SWITCH.
        return transportAvailable ? Action.RECOVER : Action.SWITCH;
    }

    /** Меньше RECOVERIES_BEFORE_SWITCH провалов — восстановление, иначе смена сервера. */
    public static Action afterFailedVerify(int verifyFails) {
        // Example: 1 failure gives RECOVER, while 2 or more give SWITCH.
        return verifyFails < RECOVERIES_BEFORE_SWITCH ? Action.RECOVER : Action.SWITCH;
    }

    public static String recoveringNote() { return "Нет ответа, пробую снова"; }
    public static String switchingNote()   { return "Переключаюсь на другой сервер"; }

    private TunnelResilience() {}
}
