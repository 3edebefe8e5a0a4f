package online.sybevo.vpn;

import android.content.Context;

import org.json.JSONObject;

/**
 * Friend Tunnel — server client for /api/svyaz/tunnel, via SocApi token calls.
 */
public final class FriendTunnelApi {
    private FriendTunnelApi() {}

    private static final String BASE = "https://svc.example/api/svyaz/tunnel";

    // Russian diagnostic from the most recent attempt (written by view()).
    private static volatile String lastError = "";
    public static String lastError() { return lastError; }

    public static FriendTunnel.View status(Context ctx) {
        return view(SocApi.callWithTokenUrl(ctx, BASE, "GET", null));
    }

    public static FriendTunnel.View enable(Context ctx, String friendPublicId) {
        JSONObject o = new JSONObject();
        try { o.put("friend_id", friendPublicId == null ? "" : friendPublicId); } catch (Exception ignored) {}
        // 8s connect / 30s read.
        return view(SocApi.callWithTokenUrl(ctx, BASE, "POST", o.toString(), 8000, 30000));
    }

    public static FriendTunnel.View disable(Context ctx) {
        return view(SocApi.callWithTokenUrl(ctx, BASE + "/off", "POST", "{}"));
    }

    /** Parse a POST/GET result. On ok:false or any hard error returns null and sets
     *  lastError (the server's message, or a mapped ruError() line). */
    static FriendTunnel.View view(String[] r) {
        // r[0] is the HTTP status as text and r[1] the body; a null result counts as status 0.
        int code = parseCode(r == null ? "0" : r[0]);
        String body = r == null || r[1] == null ? "" : r[1].trim();
        lastError = "";
        FriendTunnel.View parsed = null;
        try {
            // A body that is not a JSON object, such as an HTML error page, is ignored, and the
            // message then comes from the status code alone.
            if (!body.isEmpty() && body.startsWith("{")) {
                JSONObject o = new JSONObject(body);
                boolean ok = o.optBoolean("ok", true); // absent counts as success
                if (ok) {
                    parsed = FriendTunnel.View.parse(o);
                } else {
                    // Prefer the server's `message`; fall back to a mapped ruError() line.
                    lastError = o.optString("message", "");
                    if (lastError.isEmpty()) lastError = ruError(code, o.optString("code", ""));
                }
            }
        } catch (Exception ignored) {}
        if (parsed == null && lastError.isEmpty()) lastError = ruError(code, "");
        return parsed;
    }

    private static int parseCode(String s) {
        // A non-numeric status becomes 0, which ruError reports as no answer from the server.
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }

    /** Russian diagnostic for a tunnel failure, by error code first, then HTTP status. */
    public static String ruError(int httpCode, String errCode) {
        // Server error codes take precedence over the HTTP status; "limit_reached" and 429 give
        // the same text.
        if ("limit_reached".equals(errCode))
            return "Исчерпан лимит 500 МБ в месяц на пару. Туннель включится с 1-го числа.";
        if ("not_friends".equals(errCode))
            return "Туннель доступен только друзьям — сначала добавь человека в друзья.";
        if ("hub_unavailable".equals(errCode) || "hub_error".equals(errCode))
            return "Сервер туннелей сейчас не отвечает. Попробуй позже — защита не затронута.";
        if ("no_addresses".equals(errCode))
            return "На сервере закончились адреса туннелей. Напиши в поддержку.";
        switch (httpCode) {
            case 0:   return "Сервер туннелей не ответил. Повтори — защита не затронута.";
            case 404: return "Друг не найден. Обнови список друзей.";
            case 403: return "Нужен вход: устройство не подтверждено. Открой приложение ещё раз.";
            case 429: return "Исчерпан лимит 500 МБ в месяц на пару. Туннель включится с 1-го числа.";
            case 502:
            case 503: return "Сервер туннелей сейчас не отвечает. Попробуй позже — защита не затронута.";
            default:  return "Сервер не ответил. Повтори позже.";
        }
    }
}
