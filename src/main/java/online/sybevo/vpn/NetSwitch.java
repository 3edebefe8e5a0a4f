package online.sybevo.vpn;

// Чистое решение «что делать со сменой сети» — без андроид-зависимостей;
// состояние хранит и результат исполняет вызывающий.
//
// Смена на новую сеть перезапускается быстро (SWITCH_GAP_MS), переподъём на
// той же сети — реже (REBIND_GAP_MS) и только при включённом экране.

final class NetSwitch {

    private NetSwitch() {}

    /** Что делать после сверки сети. */
    enum Action {
        /** Ничего не делать (нет ключа сети, сеть та же, туннель не активен). */
        NONE,
        /** Перезапустить туннель сейчас. */
        RESTART,
        /** Сеть ещё не подтверждена — перепроверить через delayMs. */
        WAIT_UNVALIDATED,
        /** С прошлой смены прошло слишком мало — перезапустить через delayMs. */
        DELAYED,
        /** Переподъём на той же сети при погашенном экране — не трогаем. */
        HOLD_SCREEN_OFF
    }

    /** Через сколько перепроверить сеть без подтверждённого интернета. */
    static final long RECHECK_MS = 3_000;
    /** Минимальный промежуток с прошлой смены для перезапуска на новой сети. */
    static final long SWITCH_GAP_MS = 3_000;
    /** Минимальный промежуток с прошлой смены для переподъёма на той же сети. */
    static final long REBIND_GAP_MS = 20_000;

    /**
     * @param prevNet ключ сети при прошлой сверке; null — сверки ещё не было
     * @param prevSeq номер события прошлой сверки; 0 — сверка не по событию
     * @param curNet ключ сети сейчас; null — неизвестен
     * @param curSeq номер текущего события
     * @param validated подтверждён ли на сети реальный интернет
     * @param active туннель активен
     * @param screenOn экран включён
     * @param sinceSwitchMs миллисекунды от последней смены сети
     */
    static Decision decide(String prevNet, int prevSeq, String curNet, int curSeq,
                           boolean validated, boolean active, boolean screenOn,
                           long sinceSwitchMs) {
        // Without both keys there is nothing to compare, so the first check never restarts the
        // tunnel.
        if (prevNet == null || curNet == null) return new Decision(Action.NONE, 0, false);
        boolean netChanged = !prevNet.equals(curNet);
        // Та же сеть, но новое событие — переподключение.
        boolean reconnect = !netChanged && prevSeq > 0 && prevSeq != curSeq;
        if (!netChanged && !reconnect)
            return new Decision(Action.NONE, 0, false);
        // Order matters: an inactive tunnel is checked first, then validation before screen state.
        // An unvalidated rebind with the screen off therefore waits RECHECK_MS instead of holding.
        if (!active) return new Decision(Action.NONE, 0, false);

        // Сеть без подтверждённого интернета — ждём и перепроверяем.
        if (!validated)
            return new Decision(Action.WAIT_UNVALIDATED, RECHECK_MS, netChanged);

        // Переподъём на той же сети при погашенном экране откладываем.
        if (reconnect && !screenOn) return new Decision(Action.HOLD_SCREEN_OFF, 0, false);

        long gate = netChanged ? SWITCH_GAP_MS : REBIND_GAP_MS;
        // Example: sinceSwitchMs 1200 gives DELAYED 1800 ms on a new network and 18800 ms on the
        // same one. At or above the gate it is RESTART.
        if (sinceSwitchMs < gate)
            return new Decision(Action.DELAYED, gate - sinceSwitchMs, netChanged);

        return new Decision(Action.RESTART, 0, netChanged);
    }

    /** {@code delayMs} = 0, если исполнить надо немедленно. */
    static final class Decision {
        final Action action;
        final long delayMs;
        /** true — сменилась сеть, false — переподъём на той же. */
        final boolean switched;
        /**
         * delayMs is nonzero only for WAIT_UNVALIDATED and DELAYED.
         */
        Decision(Action action, long delayMs, boolean switched) {
            this.action = action;
            this.delayMs = delayMs;
            this.switched = switched;
        }
        @Override public String toString() {
            return action + (delayMs > 0 ? " через " + delayMs + " мс" : "")
                          + (switched ? " (смена сети)" : " (привязка)");
        }
    }
}
