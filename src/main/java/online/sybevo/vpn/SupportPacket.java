package online.sybevo.vpn;

import android.content.Context;
import android.os.Build;

import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Один пакет журнала для поддержки: pid, код обращения ({@link SupportCode#of}),
 * однострочная сводка для оператора и тело JSON, которое уходит на сервер.
 * Журнал в теле очищен от ключей и секретов и обрезан до {@link DiagContract#JOURNAL_LIMIT}.
 */
public final class SupportPacket {

    public String pid;
    public String code;
    public String summary;
    public String json;
    public long ts;

    private static final SecureRandom RND = new SecureRandom();

    private SupportPacket() {}

    /** Собрать пакет из текущего журнала; note — слова человека, может быть null. */
    public static SupportPacket build(Context ctx, String note) throws Exception {
        ConfigStore store = new ConfigStore(ctx);
        // В пакет попадает и то, что ещё копится в памяти журнала.
        store.flushNow();
        SupportPacket p = new SupportPacket();
        p.ts = System.currentTimeMillis();
        byte[] b = new byte[8];
        RND.nextBytes(b);
        p.pid = Long.toString(p.ts, 36) + "-" + DiagContract.hex(b);
        p.code = SupportCode.of(p.pid);
        String log = store.log();
        String error = store.lastError();
        p.summary = SupportCode.summary("1.306", BuildConfig.VERSION_CODE,
                SupportCode.errorCode(error), store.nodeId(), store.state(), p.ts, p.code, p.pid,
                DiagContract.redact(Passport.scrub(log)));
        JSONObject o = new JSONObject();
        o.put("pid", p.pid);
        o.put("code", p.code);
        o.put("ts", p.ts);
        o.put("dev", Checkin.deviceId(ctx));
        o.put("vc", BuildConfig.VERSION_CODE);
        o.put("vn", "1.306");
        o.put("device", VpnApp.deviceLine(ctx));
        o.put("sdk", Build.VERSION.SDK_INT);
        o.put("net", NetInfo.networkKey(ctx));
        o.put("state", store.state());
        o.put("node", store.nodeId());
        o.put("error", DiagContract.redact(Passport.scrub(error)));
        o.put("summary", p.summary);
        if (note != null && !note.trim().isEmpty()) {
            o.put("note", DiagContract.redact(Passport.scrub(note.trim())));
        }
        o.put("journal", DiagContract.cut(DiagContract.redact(Passport.scrub(log)),
                DiagContract.JOURNAL_LIMIT));
        p.json = o.toString();
        return p;
    }
}
