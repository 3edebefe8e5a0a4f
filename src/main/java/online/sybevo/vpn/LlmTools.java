/*
 * Sends one chat turn to the model. ask loads AgentConfig, maps the history roles, and hands the
 * conversation plus the question to LlmClient.ask. The reply is logged in AgentUsage and turned
 * into done or fail on cb. Only the early failure and the step line are posted to the main thread.
 * ok and fail call cb directly, on whatever thread LlmClient uses.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Прежнее ядро агента в чате (без цикла AgentLoop): один запрос к модели из
 * настроек «Агент» с последними сообщениями ленты. Обратные вызовы — на главном потоке.
 */
public final class LlmTools {
    private LlmTools() {}

    public interface Cb {
        void step(String line);
        void done(String answer, int totalTokens);
        void fail(String message);
    }

    /** hist — пары {"user"|"agent", текст}, старые первыми. */
    public static void ask(Context ctx, String question, List<String[]> hist, Cb cb) {
        Handler ui = new Handler(Looper.getMainLooper());
        AgentConfig cfg = AgentConfig.load(ctx);
        // A null config means the agent is off, and no request is made.
        if (cfg == null) {
            ui.post(() -> cb.fail("агент выключен — ключ в Настройках → Агент"));
            return;
        }
        List<String[]> conv = new ArrayList<>();
        // Any role other than "user" becomes "assistant". For example, {"agent","hi"} becomes
        // {"assistant","hi"}.
        for (String[] h : hist) conv.add(new String[]{"user".equals(h[0]) ? "user" : "assistant", h[1]});
        ui.post(() -> cb.step("спрашиваю модель " + cfg.model));
        LlmClient.ask(cfg.base, cfg.key, cfg.model, conv, question, new LlmClient.Cb() {
            @Override public void ok(String text, AgentUsage.Usage usage, long latencyMs) {
                // Usage is logged even for an empty answer, with length 0 when text is null.
                AgentUsage.append(ctx, cfg.model, usage, text == null ? 0 : text.length(), latencyMs);
                if (text == null || text.isEmpty()) cb.fail("модель вернула пустой ответ");
                else cb.done(text, usage.total);
            }
            @Override public void fail(String message, int httpCode) {
                // Code 0 is treated as no connection. 401 and 403 are treated as a rejected key.
                // Everything else goes out as a provider error with its code.
                if (httpCode == 0) cb.fail(AgentForm.offline(message));
                else if (httpCode == 401 || httpCode == 403) cb.fail(AgentForm.denied(httpCode));
                else cb.fail(AgentForm.providerError(httpCode, message));
            }
        });
    }
}
