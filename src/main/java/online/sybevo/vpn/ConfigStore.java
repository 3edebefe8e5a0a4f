package online.sybevo.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Хранение ключа подключения, состояния туннеля, журнала и прочих настроек
 * приложения — SharedPreferences.
 */
public final class ConfigStore {
    private static final String PREFS = "bpvpn";
    private static final String K_KEY = "key";
    // Источник текущего ключа: code | auto | manual | '' (см. SRC_* ниже).
    private static final String K_SRC = "key_src";
    private static final String K_STATE = "state";
    private static final String K_LOG = "log";
    // Стартовый журнал — хранится отдельно от основного и небольшим куском.
    private static final String K_BOOT = "boot";
    private static final int BOOT_MAX = 4000;
    private static final int LOG_MAX = 60000;

    // Строки журнала копятся в pending и пишутся на диск при наборе 2000 символов
    // или не чаще раза в ~400 мс; размер журнала ограничивается при записи.
    private static final Object LOG_LOCK = new Object();
    private final StringBuilder pending = new StringBuilder();
    private long lastFlushAt;
    private String lastLine = "";
    private int lastRepeat;

    private final SharedPreferences sp;

    public ConfigStore(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String key() { return sp.getString(K_KEY, ""); }

    /** Источник текущего ключа: {@link #SRC_CODE}/{@link #SRC_AUTO}/{@link #SRC_MANUAL} или '' (неизвестен). */
    public String keySrc() { return sp.getString(K_SRC, ""); }

    /** Источники главного ключа: CODE — по коду доступа, AUTO — получен автоматически,
     *  MANUAL — введён клиентом вручную. */
    public static final String SRC_CODE = "code";
    public static final String SRC_AUTO = "auto";
    public static final String SRC_MANUAL = "manual";

    /** Записать главный ключ без источника (источник сбрасывается). Повторная запись того же ключа ничего не меняет. */
    public void setKey(String key) {
        if (key == null) key = "";
        // The same non-empty key written again returns early, so key_at and the source stay as
        // they are. An empty key always goes through, which resets key_at to 0.
        if (!key.isEmpty() && key.equals(key())) return; // не «новый ключ» — не трогаем время
        // newOne holds only for a non-blank key that differs from the stored one. A
        // whitespace-only key counts as no key, so key_at becomes 0 for it.
        boolean newOne = !key.trim().isEmpty() && !key.equals(key());
        sp.edit()
                .putString(K_KEY, key)
                .putString(K_SRC, "")
                .putLong("key_at", newOne ? System.currentTimeMillis()
                        : (key.trim().isEmpty() ? 0L : sp.getLong("key_at", 0L)))
                .apply();
    }

    /** Записать главный ключ с указанием источника (см. {@link #SRC_CODE}/{@link #SRC_AUTO}/{@link #SRC_MANUAL}). */
    public void setKey(String key, String src) {
        if (key == null) key = "";
        // There is no early return here. Rewriting the same key still stores the new source, and
        // key_at keeps its old value because newOne is false.
        boolean newOne = !key.trim().isEmpty() && !key.equals(key());
        sp.edit()
                .putString(K_KEY, key)
                .putString(K_SRC, src == null ? "" : src)
                .putLong("key_at", newOne ? System.currentTimeMillis()
                        : (key.trim().isEmpty() ? 0L : sp.getLong("key_at", 0L)))
                .apply();
    }

    /** Время (epoch ms) записи текущего ключа; 0 — ключа нет. */
    public long keyAt() { return sp.getLong("key_at", 0L); }

    public boolean hasKey() { return !key().trim().isEmpty(); }

    /** Состояние туннеля; по умолчанию "off". */
    public String state() { return sp.getString(K_STATE, "off"); }
    public void setState(String s) { sp.edit().putString(K_STATE, s).apply(); }

    /** Добавить строку в журнал (thread-safe, с отметкой времени). На диск пишется
     *  не сразу, а при накоплении 2000 символов или раз в ~400 мс. */
    public synchronized void appendLog(String line) {
        if (line == null) line = "";
        // Подряд идущие одинаковые строки: повторы сверх трёх не записываются.
        if (line.equals(lastLine)) {
            lastRepeat++;
            // The first copy leaves lastRepeat at 0 and each further copy raises it, so at most
            // four identical lines in a row reach the journal. With six in a row, the fifth and
            // sixth are dropped.
            if (lastRepeat > 3) return;
        } else {
            lastRepeat = 0;
            lastLine = line;
        }
        // Locale.US keeps the digits Latin whatever the device locale is.
        String ts = new SimpleDateFormat("dd.MM HH:mm:ss", Locale.US).format(new Date());
        pending.append(ts).append("  ").append(line).append('\n');
        // elapsedRealtime is monotonic, so changing the wall clock does not delay or hurry
        // flushing. lastFlushAt starts at 0, so the first line after creating the store is flushed
        // at once.
        long now = SystemClock.elapsedRealtime();
        if (pending.length() >= 2000 || now - lastFlushAt >= 400) flushLog();
    }

    /** Немедленно записать накопленное в журнал. */
    public synchronized void flushNow() { flushLog(); }

    private void flushLog() {
        // This unlocked early return skips the shared lock when there is nothing to write. The
        // check is repeated under the lock.
        if (pending.length() == 0) return;
        // Общий замок: чтение журнала с диска и запись с новым хвостом не перемешиваются.
        synchronized (LOG_LOCK) {
            if (pending.length() == 0) return;
            lastFlushAt = SystemClock.elapsedRealtime();
            // LOG_LOCK is static, so separate ConfigStore instances over the same prefs file also
            // serialize their read-append-write of the stored journal.
            String log = sp.getString(K_LOG, "") + pending;
            pending.setLength(0);
            if (log.length() > LOG_MAX) {
                // Режем по целой строке с маркером.
                int cut = log.length() - LOG_MAX;
                int nl = log.indexOf('\n', cut);
                // With no newline after cut, the kept text starts mid-line.
                log = "…(начало журнала обрезано)\n" + log.substring(nl >= 0 ? nl + 1 : cut);
            }
            // apply() moves the text into the in-memory prefs at once and writes to disk
            // asynchronously. This holds for flushNow too.
            sp.edit().putString(K_LOG, log).apply();
        }
    }

    /** Стартовый журнал: пишется отдельно от основного, с полной датой и временем,
     *  хранятся последние BOOT_MAX символов. */
    public void appendBoot(String line) {
        String ts = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(new Date());
        String b = sp.getString(K_BOOT, "") + ts + "  " + line + "\n";
        // The boot journal is trimmed by characters, not lines, so its oldest kept line can start
        // mid-line.
        if (b.length() > BOOT_MAX) b = b.substring(b.length() - BOOT_MAX);
        sp.edit().putString(K_BOOT, b).apply();
    }

    /** Полный журнал: стартовый + основной. */
    public String log() {
        String boot = sp.getString(K_BOOT, "");
        String main = sp.getString(K_LOG, "");
        // Boot entries come first. No separator is added because every entry of both parts already
        // ends with a newline.
        return boot.isEmpty() ? main : boot + main;
    }

    /** Строка из prefs. */
    public String getS(String k, String def) { return sp.getString(k, def); }
    /** Целое из prefs. */
    public int getI(String k, int def) { return sp.getInt(k, def); }
    /** Длинное/время из prefs. */
    public long getL(String k, long def) { return sp.getLong(k, def); }
    /** Запись строкового значения в prefs (null пишется как пустая строка). */
    public void putS(String k, String v) { sp.edit().putString(k, v == null ? "" : v).apply(); }
    /** Запись целого в prefs. */
    public void putI(String k, int v) { sp.edit().putInt(k, v).apply(); }
    /** Запись длинного/времени в prefs. */
    public void putL(String k, long v) { sp.edit().putLong(k, v).apply(); }

    /** Следующий номер попытки подключения. */
    public int nextAttempt() {
        // The first call returns 1. Nothing in this class resets the counter.
        int n = sp.getInt("attempt", 0) + 1;
        sp.edit().putInt("attempt", n).apply();
        return n;
    }

    // --- Последняя увиденная версия приложения (код и название). ---
    public int seenVersionCode() { return sp.getInt("seen_vc", 0); }

    public void setSeenVersion(int versionCode, String name) {
        sp.edit().putInt("seen_vc", versionCode).putString("seen_vn", name == null ? "" : name).apply();
    }
    public String seenVersionName() { return sp.getString("seen_vn", ""); }

    /** Кэш ключа, отдельный для каждой ноды ("cached:<id>"); если для ноды пусто —
     *  берётся общий "cached". */
    public String cachedKey() {
        String nid = nodeId();
        // Node id "n1" gives key "cached:n1", and an empty node id gives plain "cached".
        String k = new StringBuilder("cached").append(nid.isEmpty() ? "" : ":" + nid).toString();
        // The shared "cached" value is used only when the per-node key is absent. A per-node key
        // stored as "" is returned as is.
        return sp.getString(k, sp.getString("cached", ""));
    }
    public void setCachedKey(String key) {
        String nid = nodeId();
        // With no node id, the shared "cached" key is written, and it is also the fallback for
        // every node without its own entry.
        sp.edit().putString(new StringBuilder("cached").append(nid.isEmpty() ? "" : ":" + nid).toString(), key).apply();
    }

    // --- Настройки уведомлений (вкл/выкл): отдельно для обновлений и для чата. ---
    public boolean notifUpd()  { return sp.getBoolean("n_upd", true); }
    public void setNotifUpd(boolean on)  { sp.edit().putBoolean("n_upd", on).apply(); }
    public boolean notifChat() { return sp.getBoolean("n_chat", true); }
    public void setNotifChat(boolean on) { sp.edit().putBoolean("n_chat", on).apply(); }

    /** Скорость плавного вывода текста, символов в секунду. По умолчанию 30. */
    public int typeSpeed() { return sp.getInt("type_speed", 30); }
    public void setTypeSpeed(int cps) { sp.edit().putInt("type_speed", cps).apply(); }

    // --- Маршрутизация приложений (split tunneling). ---
    /** Режим, нормализованный SplitTunnel.normalizeMode; по умолчанию "all". */
    public String splitMode() {
        // The mode is normalized on read as well as on write, so a value stored in another form
        // still comes out normalized.
        return SplitTunnel.normalizeMode(sp.getString("split_mode", "all"));
    }
    /** Сырой список пакетов (как сохранён). */
    public String splitPackagesRaw() { return sp.getString("split_packages", ""); }
    /** Распарсенный список пакетов. */
    public List<String> splitPackages() { return SplitTunnel.decode(splitPackagesRaw()); }
    /** Сохранить режим и список. commit=true — синхронно, false — apply. */
    public void setSplit(String mode, Collection<String> packages, boolean commit) {
        SharedPreferences.Editor e = sp.edit()
                .putString("split_mode", SplitTunnel.normalizeMode(mode))
                .putString("split_packages", SplitTunnel.encode(packages));
        // commit() blocks until the disk write finishes (its result is not used here). apply()
        // returns at once.
        if (commit) e.commit(); else e.apply();
    }

    /** Слово вызова ассистента (нормализуется AgentCall.word). */
    public String agentCallWord() {
        // The stored word, or the default, goes through the same normalization as on write.
        return AgentCall.word(sp.getString("chat_call_word", "Дака"));
    }
    public void setAgentCallWord(String w) { sp.edit().putString("chat_call_word", AgentCall.word(w)).apply(); }

    /** Флаг доступности оплаты; по умолчанию false. */
    public boolean payEnabled() { return sp.getBoolean("pay_enabled", false); }
    public void setPayEnabled(boolean v) { sp.edit().putBoolean("pay_enabled", v).apply(); }

    /** Отметка времени чата. */
    public long lastChatTs() { return sp.getLong("chat_ts", 0L); }
    public void setLastChatTs(long v) { sp.edit().putLong("chat_ts", v).apply(); }

    /** Курсор чата для данной области учётных данных; 0 — ещё не задан. */
    public long chatCursor(String appToken) {
        return sp.getLong(chatCursorPreferenceKey(appToken), 0L);
    }
    /** Пустой токен игнорируется, отрицательный курсор сохраняется как 0. */
    public void setChatCursor(String appToken, long v) {
        if (appToken != null && !appToken.trim().isEmpty()) {
            // A negative cursor is stored as 0, which reads back the same as "not set".
            sp.edit().putLong(chatCursorPreferenceKey(appToken), Math.max(0L, v)).apply();
        }
    }
    /** Ключ prefs для курсора чата. */
    public static String chatCursorPreferenceKey(String appToken) {
        return "chat_cursor:" + ChatCredentialStore.scopeKey(appToken);
    }

    /** Токен разработчика. Пусто = не задан. */
    public String devToken() { return sp.getString("dev_token", ""); }
    public void setDevToken(String t) { sp.edit().putString("dev_token", t == null ? "" : t).apply(); }

    /** Код доступа. Пусто = не задан. */
    public String code() { return sp.getString("accessCode", ""); }
    public void setCode(String v) { sp.edit().putString("accessCode", v).apply(); }

    /** Текущая выбранная локация; по умолчанию "pl". */
    public String loc() { return sp.getString("loc", "pl"); }
    public void setLoc(String loc) { sp.edit().putString("loc", loc == null ? "pl" : loc).apply(); }

    /** Id ноды. Пусто = не задан. */
    public String nodeId() { return sp.getString("node_id", ""); }
    public void setNodeId(String v) { sp.edit().putString("node_id", v == null ? "" : v).apply(); }

    /** Узел, для которого выдан текущий авто-ключ. */
    public void setKeyNode(String v) { sp.edit().putString("key_node", v == null ? "" : v).apply(); }

    /** Цепочка узлов: "msk-pl" или пусто. */
    public String chainId() { return sp.getString("chain_id", ""); }
    public void setChainId(String v) { sp.edit().putString("chain_id", v == null ? "" : v).apply(); }

    /** Место «Авто»: узел выбирается замером. */
    public boolean nodeAuto() { return sp.getBoolean("node_auto", false); }
    public void setNodeAuto(boolean v) { sp.edit().putBoolean("node_auto", v).apply(); }

    /** Последний выбор «Авто»: узел и время замера (0 — не мерили). */
    public String autoPickedId() { return sp.getString("auto_pick_id", ""); }
    public long autoPickedAt() { return sp.getLong("auto_pick_at", 0L); }
    public void setAutoPick(long at, String id) {
        sp.edit().putLong("auto_pick_at", at).putString("auto_pick_id", id == null ? "" : id).apply();
    }

    /** Kill switch: при обрыве трафик блокируется. По умолчанию выключен. */
    public boolean killSwitch() { return sp.getBoolean("kill_switch", false); }
    public void setKillSwitch(boolean v) { sp.edit().putBoolean("kill_switch", v).apply(); }

    /** Российские приложения напрямую, мимо туннеля. */
    public boolean russianDirect() { return sp.getBoolean("russian_direct", false); }
    public void setRussianDirect(boolean v) { sp.edit().putBoolean("russian_direct", v).apply(); }

    // --- Авто-подключение в открытом Wi-Fi. ---
    public boolean netAuto() { return sp.getBoolean("net_auto", false); }
    public void setNetAuto(boolean v) { sp.edit().putBoolean("net_auto", v).apply(); }
    /** Сеть, где человек сам выключил защиту; пусто — нет такой. */
    public String netAutoOffKey() { return sp.getString("net_auto_off", ""); }
    public void setNetAutoOffKey(String v) { sp.edit().putString("net_auto_off", v == null ? "" : v).apply(); }
    /** Сеть и время последней попытки авто-подключения. */
    public String netAutoTriedKey() { return sp.getString("net_auto_tried", ""); }
    public void setNetAutoTriedKey(String v) { sp.edit().putString("net_auto_tried", v == null ? "" : v).apply(); }
    public long netAutoTriedAt() { return sp.getLong("net_auto_tried_at", 0L); }
    public void setNetAutoTriedAt(long v) { sp.edit().putLong("net_auto_tried_at", v).apply(); }

    /** Id последней показанной новости. */
    public int lastNewsId() { return sp.getInt("newsId", 0); }
    public void setLastNewsId(int v) { sp.edit().putInt("newsId", v).apply(); }

    /** Время последней проверки обновления. */
    public long lastUpdateCheck() { return sp.getLong("lastUpdateCheck", 0L); }
    public void setLastUpdateCheck(long v) { sp.edit().putLong("lastUpdateCheck", v).apply(); }

    // --- Итог последней онлайн-проверки обновления: latest | available | error. ---
    public long updCheckedAt() { return sp.getLong("upd_at", 0L); }
    public String updKind() { return sp.getString("upd_kind", ""); }
    /** Код и название версии из проверки; их же ставит установщик (InstallReceiver). */
    public int updCode() { return sp.getInt("upd_code", 0); }
    public String updName() { return sp.getString("upd_name", ""); }
    public String updError() { return sp.getString("upd_err", ""); }
    /** Кольцо выпуска, которое назвал сервер; пусто — не назвал. */
    public String updRing() { return sp.getString("upd_ring", ""); }
    public void setUpdateOutcome(long at, String kind, int code, String name, String err, String ring) {
        sp.edit().putLong("upd_at", at).putString("upd_kind", kind == null ? "" : kind)
                .putInt("upd_code", code).putString("upd_name", name == null ? "" : name)
                .putString("upd_err", err == null ? "" : err).putString("upd_ring", ring == null ? "" : ring)
                .apply();
    }

    // --- Файл обновления скачан и проверен, но ещё не установлен. ---
    public int updReadyVc() { return sp.getInt("upd_ready_vc", 0); }
    public String updReadyName() { return sp.getString("upd_ready_name", ""); }
    /** Скачанная версия уходит установщику: она же — код и название для InstallReceiver. */
    public void setUpdReady(int vc, String name) {
        String n = name == null ? "" : name;
        sp.edit().putInt("upd_ready_vc", vc).putString("upd_ready_name", n)
                .putInt("upd_code", vc).putString("upd_name", n).apply();
    }

    /** Текст последней ошибки. Пусто = ошибки нет. */
    public String lastError() { return sp.getString("lastError", ""); }
    public void setLastError(String v) { sp.edit().putString("lastError", v == null ? "" : v)
            .putLong("lastError_at", v == null || v.trim().isEmpty() ? 0L : System.currentTimeMillis()).apply(); }
    /** Время фиксации последней ошибки (ms); 0 — ошибки нет. */
    public long lastErrorAt() { return sp.getLong("lastError_at", 0L); }

    /** Кэш текста статуса. */
    public String statusText() { return sp.getString("statusText", ""); }

    /** Номер телефона пользователя. Пусто — не зарегистрирован. */
    public String userPhone() { return sp.getString("user_phone", ""); }
    public void setUserPhone(String v) { sp.edit().putString("user_phone", v == null ? "" : v).apply(); }

    /** Имя пользователя. */
    public String userName() { return sp.getString("user_name", ""); }
    public void setUserName(String v) { sp.edit().putString("user_name", v == null ? "" : v).apply(); }

    /** Время регистрации (epoch ms). */
    public long userSince() { return sp.getLong("user_since", 0L); }
    public void setUserSince(long v) { sp.edit().putLong("user_since", v).apply(); }

    /** Сброс данных пользователя. Ключ подключения и журнал не трогаются. */
    public void clearUser() {
        // Only these three user keys are removed. The connection key, source, journal and tokens
        // remain.
        sp.edit().remove("user_phone").remove("user_name").remove("user_since").apply();
    }

    /** Id аккаунта на сервере. Пусто — вход по номеру ещё не был. */
    public String accountId() { return sp.getString("account_id", ""); }
    public void setAccountId(String v) { sp.edit().putString("account_id", v == null ? "" : v).apply(); }

    /** Токен аккаунта для запросов от его имени. Пусто — не вошли. */
    public String accountToken() { return sp.getString("account_token", ""); }
    public void setAccountToken(String v) { sp.edit().putString("account_token", v == null ? "" : v).apply(); }

    /** Код стокового аватара аккаунта ("a01".."a10"). Пусто — нет. */
    public String avatarId() { return sp.getString("avatar_id", ""); }
    public void setAvatarId(String v) { sp.edit().putString("avatar_id", v == null ? "" : v).apply(); }

    /** Сервер признал устройство (назвал его номер). */
    public boolean registeredWithServer() { return sp.getBoolean("registered_server", false); }
    public void setRegisteredWithServer(boolean v) { sp.edit().putBoolean("registered_server", v).apply(); }

    /** Ник в соцсети, с которой вошёл пользователь. Пусто — нет. */
    public String socNick() { return sp.getString("soc_nick", ""); }
    public void setSocNick(String v) { sp.edit().putString("soc_nick", v == null ? "" : v).apply(); }

    public void setStatusText(String v) { sp.edit().putString("statusText", v == null ? "" : v).apply(); }

    /** Число доменов напрямую (direct). */
    public int directCount() { return sp.getInt("directCount", 0); }
    public void setDirectCount(int v) { sp.edit().putInt("directCount", v).apply(); }

    /** Итог последней TLS-проверки. */
    public String tlsTest() { return sp.getString("tlsTest", ""); }
    public void setTlsTest(String v) { sp.edit().putString("tlsTest", v).apply(); }

    /** Кэш числа CIDR-записей. */
    public int cidrCount() { return sp.getInt("cidrCount", 0); }
    public void setCidrCount(int v) { sp.edit().putInt("cidrCount", v).apply(); }

    /** Итог последней проверки DNS-режима. */
    public String dnsMode() { return sp.getString("dnsMode", ""); }
    public void setDnsMode(String v) { sp.edit().putString("dnsMode", v).apply(); }

    // --- Профиль, запомненный для сети: ключ = отпечаток сети, значение = тип профиля. ---
    public String profileFor(String netKey) { return sp.getString("net:" + netKey, ""); }
    public void setProfileFor(String netKey, String type) {
        sp.edit().putString("net:" + netKey, type).apply();
    }

    // --- Итог последней проверки (probe); "" — не проверено. ---
    public String probe() { return sp.getString("probe", ""); }
    public void setProbe(String v) { sp.edit().putString("probe", v).apply(); }

    // --- Время последнего check-in. ---
    public long lastCheckin() { return sp.getLong("lastCheckin", 0L); }
    public void setLastCheckin(long v) { sp.edit().putLong("lastCheckin", v).apply(); }

    // --- Последняя версия, о которой уже уведомили. ---
    public int lastNotifiedVersion() { return sp.getInt("notifiedVersion", 0); }
    public void setLastNotifiedVersion(int v) { sp.edit().putInt("notifiedVersion", v).apply(); }

    /** Очистить основной журнал (стартовый остаётся). */
    public void clearLog() {
        sp.edit().putString(K_LOG, "").apply();
    }

    /** Показывалось ли уже окно восстановления для данного кода (без учёта регистра и пробелов по краям). */
    public boolean recoveryShown(String code) {
        // The code is trimmed and upper-cased, so " ab1 " and "AB1" share one flag.
        return sp.getBoolean("rec_shown_" + (code == null ? "" : code.trim().toUpperCase()), false);
    }
    public void setRecoveryShown(String code) {
        sp.edit().putBoolean("rec_shown_" + (code == null ? "" : code.trim().toUpperCase()), true).apply();
    }

    // --- Политика доступа: приложения, которые сервер просит пускать мимо VPN
    //     («российские напрямую»); список хранит AccessPolicy.refresh. ---
    /** Последний полученный список политики; пустой, если сервер его ещё не дал. */
    public AccessPolicy accessPolicy() {
        return AccessPolicy.parse(sp.getString(AccessPolicy.PREF, ""), sp.getLong(AccessPolicy.PREF_AT, 0L));
    }
}
