package online.sybevo.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

/**
 * Слово вызова агента в чате («Дака, …»). Хранится в ConfigStore; мост выдаёт
 * действующее слово (GET /word), его подтягиваем в фоне не чаще раза в 10 минут,
 * а когда мост сказал, что слово «больше не действует», — сразу.
 */
public final class AgentWord {
    private AgentWord() {}

    private static final long GAP_MS = 10 * 60 * 1000L;
    private static final String K_AT = "chat_call_word_at";

    /** Текущее слово вызова без сети. */
    public static String cached(ConfigStore store) {
        return store == null ? AgentCall.word(null) : store.agentCallWord();
    }

    public static void refreshAsync(Context ctx, ConfigStore store) {
        refreshAsync(ctx, store, false);
    }

    public static void refreshAsync(Context ctx, ConfigStore store, boolean force) {
        if (ctx == null || store == null) return;
        final Context app = ctx.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences("bpvpn", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (!force && now - sp.getLong(K_AT, 0L) < GAP_MS) return;
        sp.edit().putLong(K_AT, now).apply();
        new Thread(() -> {
            AgentLink.R r = AgentLink.get(app, "/word");
            String word = "";
            try {
                if (r.code == 200) word = new JSONObject(r.body).optString("word", "").trim();
            } catch (Exception ignored) {
            }
            if (word.isEmpty()) {
                // не получили — попробуем при следующем заходе
                sp.edit().remove(K_AT).apply();
                Log.w("SVYAZ-CHAT", "слово вызова не обновлено (" + r.code + ")");
                return;
            }
            String was = store.agentCallWord();
            store.setAgentCallWord(word);
            if (!was.equals(store.agentCallWord())) {
                store.appendLog("чат: слово вызова агента теперь «" + store.agentCallWord() + "»");
            }
        }, "agent-word").start();
    }
}
