package online.sybevo.vpn;

import android.content.Context;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Доставка журнала помощи: кладёт готовый пакет в {@link SupportQueue}, пытается
 * отправить сразу и, при неудаче, оставляет в очереди до следующей попытки.
 *
 * <p>Пакет собирает {@link SupportPacket}. Разбор ответа в {@link #flushQueue} не зависит
 * от Context и сети — HTTP подставляется через {@link Post}.</p>
 */
public final class Support {

    private Support() {}

    public static final String PATH = "/vpn/app/support/journal";

    /** Минимальная пауза между автоматическими попытками отправки. */
    static final long MIN_GAP_MS = 10_000L;

    /** Когда последний раз пытались слать — не когда пришёл ответ. */
    private static volatile long lastAttemptAt;

    /**
     * Итог отправки. {@code ok} — пакет доехал, {@code ticket} — номер обращения;
     * {@code pending} — сколько пакетов ещё в очереди; {@code error} — человеческим текстом,
     * что пошло не так.
     */
    public static final class Result {
        public boolean ok;
        public int ticket;
        public int pending;
        public boolean queued;
        public String error = "";
        /** Пакет, его код и краткая сводка. */
        public String pid = "";
        public String code = "";
        public String summary = "";
    }

    /** Исполнилка HTTP: вход — тело пакета, выход — {@code [http, body]}. */
    interface Post {
        String[] send(String body);
    }

    /**
     * Собрать пакет, положить в очередь и сразу попробовать отправить, минуя паузу
     * между попытками.
     */
    public static Result send(Context ctx) {
        return send(ctx, null);
    }

    /**
     * То же с заранее собранным пакетом; {@code null} — собрать новый.
     */
    public static Result send(Context ctx, SupportPacket snapshot) {
        Result r = new Result();
        SupportQueue q = SupportQueue.of(ctx);
        SupportPacket pkt = snapshot;
        if (pkt == null) {
            try {
                pkt = SupportPacket.build(ctx, null);
            } catch (Exception e) {
                r.error = "не смог собрать журнал: " + e;
                return r;
            }
        }
        r.pid = pkt.pid;
        r.code = pkt.code;
        r.summary = pkt.summary;
        // The packet is saved locally before any network call, so it survives a failed send. A
        // null return means it could not be saved.
        if (q.put(pkt.pid, pkt.json) == null) {
            r.error = "не смог сохранить пакет на телефоне";
            return r;
        }
        ConfigStore store = new ConfigStore(ctx);
        // Passing manual=true skips the MIN_GAP_MS wait, unlike flush().
        Result sent = flushQueue(q, (body) -> post(ctx, body), store::appendLog, true,
                System.currentTimeMillis());
        if (!sent.ok) {
            r.error = sent.error;
            store.appendLog("журнал: отправка отложена (код " + pkt.code
                    + "), уйдёт сама при связи");
        } else {
            r.ok = true;
            r.ticket = sent.ticket;
        }
        r.pending = sent.pending;
        r.queued = r.pending > 0;
        return r;
    }

    /**
     * Попытаться отправить всё, что лежит в очереди. Не чаще раза в {@link #MIN_GAP_MS}.
     */
    public static Result flush(Context ctx) {
        SupportQueue q = SupportQueue.of(ctx);
        ConfigStore store = new ConfigStore(ctx);
        return flushQueue(q, (body) -> post(ctx, body), store::appendLog, false,
                System.currentTimeMillis());
    }

    /**
     * Отправка очереди и разбор ответа {@code {"ok":true,"ticket":N,...}}. На первой
     * неудаче останавливается; остальные пакеты ждут следующей попытки.
     */
    static Result flushQueue(SupportQueue q, Post post, Consumer<String> record,
                             boolean manual, long now) {
        Result r = new Result();
        // The lock keeps a manual and a background flush from posting the same entry twice.
        synchronized (SEND_LOCK) {
            // Автоматическая попытка не раньше, чем через MIN_GAP_MS после прошлой.
            if (!manual && now - lastAttemptAt < MIN_GAP_MS) {
                r.pending = q.size(now);
                r.queued = r.pending > 0;
                r.error = "ждём следующей попытки";
                return r;
            }
            List<SupportQueue.Entry> batch = q.list(now);
            r.pending = batch.size();
            r.queued = r.pending > 0;
            // An empty queue counts as success and does not start the gap timer.
            if (batch.isEmpty()) {
                r.ok = true;
                return r;
            }
            // The gap is counted from the start of an attempt, so a failed attempt also delays the
            // next automatic one.
            lastAttemptAt = now;
            r.ok = true;
            for (SupportQueue.Entry e : batch) {
                String body = q.read(e);
                if (body.isEmpty()) {
                    q.drop(e.pid); // пустой или битый файл — не копим
                    continue;
                }
                String[] http = post.send(body);
                // A null reply or a null code is treated like a network failure ("0").
                String code = http == null || http[0] == null ? "0" : http[0];
                if (!"200".equals(code)) {
                    // Сеть/сервер не приняли — этот и остальные пакеты ждут следующей попытки.
                    r.ok = false;
                    // Both "0" and "-1" are reported as no connection. Any other non-200 code is
                    // reported as is.
                    r.error = "0".equals(code) || "-1".equals(code)
                            ? "нет связи с сервером" : "сервер ответил " + code;
                    break;
                }
                int ticket;
                try {
                    JSONObject j = new JSONObject(http[1]);
                    // The ticket is read before the ok check. It is 0 when absent.
                    ticket = j.optInt("ticket", 0);
                    if (!j.optBoolean("ok", false)) {
                        // 200 без ok — не значит доехал, не сносим локальную копию.
                        r.ok = false;
                        r.error = j.optString("error", "сервер не принял журнал");
                        break;
                    }
                } catch (Exception ex) {
                    r.ok = false;
                    r.error = "сервер ответил непонятно: " + http[1];
                    break;
                }
                // The local copy is removed only after a 200 reply with ok:true.
                q.drop(e.pid);
                r.ok = true;
                // When several packets go out, ticket, pid and code describe the last one
                // delivered.
                r.ticket = ticket;
                r.pid = e.pid;
                r.code = SupportCode.of(e.pid);
                if (record != null) {
                    record.accept("журнал: пакет ушёл, № обращения " + ticket
                            + " (код " + r.code + ")");
                }
            }
            // Pending is recounted from the queue, because entries may have been dropped in the
            // loop.
            r.pending = q.size(now);
            r.queued = r.pending > 0;
            return r;
        }
    }

    /** Только для тестов: сбросить паузу, чтобы следующий {@code flush} попытался
     *  слать сразу. */
    static void resetGapForTest() {
        lastAttemptAt = 0L;
    }

    /** Сколько пакетов ещё не доехало. */
    public static int pending(Context ctx) {
        return SupportQueue.of(ctx).size(System.currentTimeMillis());
    }

    /** Общий замок: ручная отправка и фоновая не идут одновременно. */
    private static final Object SEND_LOCK = new Object();

    private static String[] post(Context ctx, String body) {
        return SupportNet.postStatus(ctx, new ConfigStore(ctx), PATH, body, 3000, 15000);
    }

}
