package online.sybevo.vpn;

/**
 * Решение авто-подключения: включать ли защиту в текущей сети. Чистая логика без Android.
 * Включаем только в открытом Wi-Fi (без пароля), где интернет подтверждён, согласие на VPN есть,
 * защиту здесь не выключали руками и недавно в этой же сети уже не пробовали.
 */
final class NetAuto {

    private NetAuto() {}

    /** Повторная попытка в той же сети — не раньше, чем через 30 минут. */
    static final long RETRY_MS = 30L * 60 * 1000;

    enum Action { START, SKIP, WAIT, NONE }

    /** Что известно о сети и настройках. */
    static final class Facts {
        boolean toggle, tunnelBusy, wifi, ready, consent;
        String netKey, manualOffKey, triedKey;
        long triedAgoMs;
        /** 0 — открытая, 1 — с паролем, 2 — неизвестно. */
        int security;
    }

    static final class Decision {
        Action action;
        String reason;
        /** Человек ушёл из сети, где выключал защиту, — отметку можно забыть. */
        boolean forgetManualOff;

        Decision(Action action, String reason) {
            this.action = action;
            this.reason = reason;
        }
    }

    static Decision decide(Facts f) {
        String net = f.netKey == null ? "" : f.netKey;
        String off = f.manualOffKey == null ? "" : f.manualOffKey;
        Decision d = pick(f, net, off);
        d.forgetManualOff = !off.isEmpty() && !off.equals(net);
        return d;
    }

    private static Decision pick(Facts f, String net, String off) {
        if (!f.toggle) return new Decision(Action.NONE, "авто-подключение выключено");
        if (f.tunnelBusy) return new Decision(Action.SKIP, "защита уже включена");
        if (!f.wifi) return new Decision(Action.WAIT, "не Wi-Fi — жду Wi-Fi");
        if (!f.ready) return new Decision(Action.WAIT, "интернет в сети ещё не подтверждён — жду");
        if (f.security == 1) return new Decision(Action.SKIP, "сеть с паролем — сама не включаю");
        if (f.security != 0) return new Decision(Action.SKIP, "не понять, есть ли у сети пароль — сама не включаю");
        if (!f.consent) return new Decision(Action.SKIP, "нет разрешения на VPN — его даёт человек в приложении");
        if (!off.isEmpty() && off.equals(net))
            return new Decision(Action.SKIP, "здесь человек выключил защиту сам — не включаю");
        if (net.equals(f.triedKey) && f.triedAgoMs < RETRY_MS)
            return new Decision(Action.SKIP, "в этой сети уже пробовала " + (f.triedAgoMs / 60000) + " мин назад");
        return new Decision(Action.START, "открытый Wi-Fi — включаю защиту");
    }
}
