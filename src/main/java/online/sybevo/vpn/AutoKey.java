/*
 * Requests a VPN key for the current node from a server and decides whether the received key may
 * replace the one already stored. The public entry is request: for the user's own node it only
 * checks for a link stored on the phone; otherwise it applies a retry window kept in the store
 * under K_AT and K_ERR, builds the address with url and fetches on a background thread. That
 * thread parses the JSON reply, checks the key source and hasOwnKey before writing, logs the
 * outcome, saves the error text, flushes the store and calls back. reasonOf turns an exception
 * into one of three user-facing reasons.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Автоматическое получение ключа с сервера для текущего узла.
 * После сбоя фоновые запросы повторяются не чаще раза в 10 минут.
 */
public final class AutoKey {

    public interface Callback { void onDone(boolean ok, String err); }

    public static final String URL = "https://vpn-service.example/vpn/app/key/auto";
    /**
     * 10 × 60 × 1000 = 600000 ms, the minimum gap between unforced attempts after a failure.
     */
    public static final long EVERY_MS = 10 * 60 * 1000L;
    public static final String K_AT = "auto_key_at";
    /**
     * K_AT holds the time of the last attempt; K_ERR holds the last error text, where empty means
     * the last attempt succeeded.
     */
    public static final String K_ERR = "auto_key_err";
    public static final String REASON_NO_NET = "нет связи";
    public static final String REASON_SERVER = "сервер не ответил";
    public static final String REASON_REVOKED = "доступ закрыт: устройство отозвано, напишите в поддержку";

    private AutoKey() {}

    /** Читаемая модель «Производитель Модель», напр. «Samsung SM-S928B». */
    public static String model() {
        // Both parts are null-safe and trimmed. For example, manufacturer "Samsung" with an empty
        // model gives "Samsung", and both empty gives "".
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String d = Build.MODEL == null ? "" : Build.MODEL.trim();
        if (m.isEmpty()) return d;
        return d.isEmpty() ? m : m + " " + d;
    }

    /** URL авто-запроса ключа. */
    public static String url(Context ctx) {
        return url(ctx, "");
    }

    /**
     * Each value is URL-encoded with Uri.encode. The node parameter is added only when nodeId is
     * non-blank after trimming, so url(ctx) omits it.
     */
    public static String url(Context ctx, String nodeId) {
        StringBuilder b = new StringBuilder()
                .append(URL)
                .append("?dev=").append(Uri.encode(Checkin.deviceId(ctx)))
                .append("&model=").append(Uri.encode(model()));
        String n = nodeId == null ? "" : nodeId.trim();
        if (!n.isEmpty()) b.append("&node=").append(Uri.encode(n));
        return b.toString();
    }

    /** Узел по умолчанию, если свой не выбран: Польша. */
    public static final String DEFAULT_NODE = "poland";

    /** Есть ли уже свой ключ: ключ своего сервера на телефоне либо полученный с сервера авто-ключ
     *  (встроенный ключ и ручной своим не считаются). */
    public static boolean hasOwnKey(Context ctx, ConfigStore store) {
        // For the user's own node, the answer depends only on whether a non-blank link is stored
        // for it. The stored key is not consulted.
        if (store != null && Byos.isMyNode(store.nodeId())) {
            String link = Byos.linkFor(ctx, store.nodeId());
            return link != null && !link.trim().isEmpty();
        }
        String k = store.key() == null ? "" : store.key().trim();
        if (k.isEmpty()) return false;
        // If the asset cannot be read, builtIn returns "", which never equals the non-empty k
        // here.
        if (k.equals(builtIn(ctx))) return false;   // предустановленный builtin, не личный
        return "auto".equals(store.keySrc());       // только авто-ключ с сервера считаем своим
    }

    /**
     * Reads the whole asset as UTF-8 and trims it. Any exception yields "".
     */
    private static String builtIn(Context ctx) {
        try (InputStream in = ctx.getAssets().open("default_key.txt");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (Exception e) { return ""; }
    }

    /** Авто-запрос без принудительной замены ключа. */
    public static void request(Context ctx, ConfigStore store, boolean force, Callback cb) {
        request(ctx, store, force, false, cb);
    }

    /** force: сразу, мимо окна 10 минут после сбоя.
     *  overwrite: заменить даже ручной или свой ключ. */
    public static void request(Context ctx, ConfigStore store, boolean force, boolean overwrite, Callback cb) {
        // The application context is kept because it is used on the background thread after this
        // method returns.
        final Context app = ctx.getApplicationContext();
        // Свой сервер: ключ хранится на телефоне, на сервер не ходим, ключ не трогаем.
        final String nodeId = store.nodeId() == null ? "" : store.nodeId().trim();
        if (Byos.isMyNode(nodeId)) {
            String link = Byos.linkFor(app, nodeId);
            boolean hasLink = link != null && !link.trim().isEmpty();
            store.appendLog(hasLink
                    ? "свой сервер: ключ на телефоне, у сервера не спрашиваю"
                    : "свой сервер: ключ не найден на телефоне — нужна повторная настройка");
            // On this path the callback runs synchronously on the caller's thread, and K_AT and
            // K_ERR stay unchanged.
            if (cb != null) cb.onDone(hasLink, hasLink ? "" : "нет связи");
            return;
        }
        final long now = System.currentTimeMillis();
        // После сбоя повторяем не чаще раза в 10 минут; force ходит всегда.
        long at = store.getL(K_AT, 0L);
        final boolean lastOk = store.getS(K_ERR, "").isEmpty();
        // Example: the last attempt failed at time t, and now is t + 5 min, so 300000 < 600000 and
        // the call is skipped with the stored reason. At t + 11 min the request goes ahead. A
        // success, or an unset K_AT, never blocks.
        if (!force && !lastOk && at > 0 && now - at < EVERY_MS) {
            String lastErr = store.getS(K_ERR, "");
            if (cb != null) cb.onDone(false, lastErr.isEmpty() ? REASON_NO_NET : lastErr);
            return;
        }
        // The timestamp is written before the fetch, so the window is measured from the attempt
        // rather than from its result.
        store.putL(K_AT, now);

        // Узел запроса: текущий, иначе узел по умолчанию.
        final String node = (store.nodeId() != null && !store.nodeId().trim().isEmpty())
                ? store.nodeId().trim() : DEFAULT_NODE;
        // The node is resolved before the thread starts, so a later change to store.nodeId() does
        // not affect this request.
        final String u = url(app, node);
        new Thread(() -> {
            String err = "";
            boolean ok = false;
            try {
                // A failed fetch or unparsable JSON both land in the catch block below.
                JSONObject j = new JSONObject(KeyResolver.resolve(u, Checkin.deviceId(app)));
                String key = j.optString("key", "");
                String profile = j.optString("profile", "");
                String keyNode = j.optString("node", "");
                if (profile.isEmpty()) profile = "—";
                if (j.optBoolean("ok", false) && key.startsWith("vless://")) {
                    // Ручной или свой ключ не подменяем, кроме явного overwrite.
                    if (overwrite || !"manual".equals(store.keySrc()) || store.key().trim().isEmpty()) {
                        if (overwrite || !hasOwnKey(app, store)) {
                            boolean had = store.hasKey();
                            String prev = store.key().trim();
                            // Заменяем ключ пришедшим и сбрасываем кэшированный ключ.
                            store.setKey(key, "auto");
                            // When the reply names no node, the key is tagged with the node it was
                            // requested for.
                            store.setKeyNode(keyNode == null || keyNode.trim().isEmpty() ? node : keyNode.trim());
                            store.setCachedKey("");
                            // The current node is switched only when the server named one.
                            if (!keyNode.isEmpty()) store.setNodeId(keyNode);
                            store.appendLog((overwrite ? "ключ получен заново (принудительно): профиль " : "ключ получен автоматически, профиль ")
                                    + profile + (keyNode.isEmpty() ? "" : ", узел " + keyNode)
                                    + (overwrite && had && !key.equals(prev) ? ", прежний ключ заменён" : ""));
                            ok = true;
                        } else {
                            // Counts as success without writing, so K_ERR is cleared and the retry
                            // window will not apply.
                            ok = true;
                            store.appendLog("ключ уже свой: профиль " + profile);
                        }
                    } else {
                        ok = true;
                        store.appendLog("ручной ключ — авто не подставляю (пришёл профиль " + profile + ")");
                    }
                } else {
                    String e = j.optString("error", "");
                    String reason;
                    String el = e.toLowerCase(Locale.ROOT);
                    // Matching is done on lowercased text. Any other error text maps to the server
                    // reason.
                    if (el.contains("отозв") || el.contains("закрыт")) reason = REASON_REVOKED;
                    else reason = REASON_SERVER;
                    err = reason;
                    store.appendLog("ключ автоматически не получен: " + reason + (e.isEmpty() ? "" : " — " + e));
                }
            } catch (Exception e) {
                // The exception's class and message are logged, while only the short reason goes
                // to the callback and K_ERR.
                String why = reasonOf(e);
                err = why;
                String m = e.getMessage() == null ? "" : " — " + e.getMessage();
                store.appendLog("ключ автоматически не получен: " + why
                        + " (" + e.getClass().getSimpleName() + m + ")");
            }
            // Clearing K_ERR on success lets the next unforced call pass the window check.
            store.putS(K_ERR, ok ? "" : err);
            store.flushNow();
            // The callback runs on the "auto-key" thread, so any UI work must be posted to the
            // main thread.
            if (cb != null) cb.onDone(ok, err);
        }, "auto-key").start();
    }

    /**
     * Причина сбоя для пользователя: сначала по коду CodeError, затем по тексту сообщения.
     */
    public static String reasonOf(Throwable e) {
        if (e == null) return REASON_NO_NET;
        if (e instanceof KeyResolver.CodeError) {
            int k = ((KeyResolver.CodeError) e).kind;
            // Kinds 6, 1 and 3 map to the revoked reason before the message is examined.
            if (k == 6 || k == 1 || k == 3)
                return REASON_REVOKED;
        }
        String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
        // Revoked phrases are checked before server phrases. Anything else, including a null
        // message, falls through to the no-connection reason.
        if (m.contains("403") || m.contains("отозван") || m.contains("закрыт")) return REASON_REVOKED;
        if (m.contains("сервер ответил") || m.contains("не ключом") || m.contains("пустой ответ"))
            return REASON_SERVER;
        return REASON_NO_NET;
    }
}
