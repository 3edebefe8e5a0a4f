/*
 * Signs the device into chat. request runs loginNow on a background thread. loginNow posts the
 * registerBody JSON, turns the reply into a token or a user-facing reason with parseRegister, and
 * on success stores the token under scopeFor in the credential store, ConfigStore and KeyResolver.
 * Each failure ends as one of the four REASON_* strings, and the callback gets ok only when that
 * reason is empty.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Вход в чат по устройству: регистрация на сервере и сохранение полученного токена.
 * Ошибку (no_access/revoked) возвращаем понятной причиной, а не общим «нет связи».
 */
public final class ChatLogin {

    private ChatLogin() {}

    /** Область хранения токена для устройства в ChatCredentialStore. */
    public static String scopeFor(String deviceId) {
        // A null id yields just the prefix "dev:". Surrounding spaces are trimmed, so padded ids
        // map to the same scope.
        return "dev:" + (deviceId == null ? "" : deviceId.trim());
    }

    /** Тело POST /vpn/device/register — только device + model. */
    public static String registerBody(String deviceId, String model) {
        try {
            JSONObject j = new JSONObject();
            j.put("dev", deviceId == null ? "" : deviceId);
            // Double quotes are removed from the model name, and a null id or model becomes an
            // empty string. If building the JSON throws, "{}" is sent instead.
            j.put("model", model == null ? "" : model.replace("\"", ""));
            return j.toString();
        } catch (Exception e) { return "{}"; }
    }

    /** Разбор ответа /vpn/device/register: [токен] либо [пусто, человеческая причина для тоста]. */
    public static String[] parseRegister(String respJson) {
        // No reply at all is reported as no connection rather than as a server refusal.
        if (respJson == null || respJson.trim().isEmpty())
            return new String[]{"", REASON_NO_NET};
        try {
            JSONObject j = new JSONObject(respJson);
            String state = j.optString("state", "");
            String token = j.optString("token", "");
            String error = j.optString("error", "");
            // For example, {"state":"pending","token":"x"} yields no token and falls through to
            // the reason checks.
            if (!token.isEmpty() && !"ok".equals(state)) token = "";  // токен без state=ok не принимаем
            if (!token.isEmpty()) return new String[]{token, ""};
            String reason;
            // The checks run in order: state no_access first, then lowercased error text
            // containing either substring means revoked. Anything else, including unparseable
            // JSON, is the generic server reason.
            if ("no_access".equals(state))
                reason = REASON_NO_ACCESS;
            else if (error.toLowerCase(Locale.ROOT).contains("отозв")
                    || error.toLowerCase(Locale.ROOT).contains("закрыт"))
                reason = REASON_REVOKED;
            else
                reason = REASON_SERVER;
            return new String[]{"", reason};
        } catch (Exception e) {
            return new String[]{"", REASON_SERVER};
        }
    }

    public static final String REASON_NO_NET = "нет связи с сервером";
    public static final String REASON_NO_ACCESS =
            "доступ устройства не подтверждён — напишите в поддержку";
    public static final String REASON_REVOKED =
            "доступ устройства закрыт — чат недоступен";
    public static final String REASON_SERVER = "сервер не дал вход в чат";

    public interface Callback { void onDone(boolean ok, String reason); }

    /**
     * Регистрирует устройство в отдельном потоке и сообщает результат в callback
     * (из того же фонового потока).
     */
    public static void request(final Context ctx, final ConfigStore cfg,
                               final ChatCredentialStore store,
                               final String deviceId, final Callback cb) {
        // Only the application context is captured, and a null ctx stays null.
        final Context app = ctx == null ? null : ctx.getApplicationContext();
        new Thread(() -> {
            String reason;
            try {
                // Any exception escaping loginNow is logged by class name only and reported as no
                // connection.
                reason = loginNow(app, cfg, store, deviceId);
            } catch (Exception e) {
                log(cfg, "чат: вход по устройству не удался (" + e.getClass().getSimpleName() + ")");
                reason = REASON_NO_NET;
            }
            // The callback runs on this background thread, not the main thread.
            if (cb != null) cb.onDone(reason.isEmpty(), reason);
        }, "chat-login").start();
    }

    /** Синхронно: вход по устройству + запись токена. Возвращает причину провала или "". */
    static String loginNow(Context app, ConfigStore cfg,
                           ChatCredentialStore store, String deviceId) {
        // Without a credential store nothing is requested.
        if (store == null) return REASON_SERVER;
        // Element 1 of the postStatus result is parsed as the reply body.
        String[] res = parseRegister(
                KeyResolver.postStatus("/vpn/device/register",
                        registerBody(deviceId, Build.MODEL))[1]);
        String token = res[0]; String reason = res[1];
        if (token.isEmpty()) {
            log(cfg, "чат: вход по устройству не получен — " + reason);
            return reason;
        }
        // ConfigStore and KeyResolver receive the token even when the store fails to save it, but
        // the call then still reports the server reason.
        boolean saved = store.save(token, scopeFor(deviceId));
        if (cfg != null) cfg.setDevToken(token);
        KeyResolver.setDeviceToken(token);
        // Only the token length is logged, not its value.
        log(cfg, saved
                ? "чат: вход по устройству получен (токен " + token.length() + " знаков)"
                : "чат: токен получен, но не сохранился в хранилище устройства");
        return saved ? "" : REASON_SERVER;
    }

    private static void log(ConfigStore cfg, String s) {
        Log.i("SVYAZ-CHAT", s);
        // Failures of the config log are swallowed so logging cannot abort the login.
        try { if (cfg != null) cfg.appendLog(s); } catch (Exception ignore) { }
    }
}
