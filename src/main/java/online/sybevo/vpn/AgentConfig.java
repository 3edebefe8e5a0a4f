package online.sybevo.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Настройки ИИ-провайдера агента и его ключ.
 *
 * <p>Ключ хранится в настройках только в зашифрованном виде (через {@link Crypto}).
 * Если расшифровать не удалось — {@link #load} возвращает {@code null},
 * и это равно «ключа нет».
 */
public final class AgentConfig {

    /** Файл настроек агента. */
    public static final String PREFS = "svyaz_agent";
    private static final String K_PROVIDER = "provider";
    private static final String K_BASE = "base_url";
    private static final String K_KEY = "key_enc";
    private static final String K_MODEL = "model";

    /** Готовые пресеты для настроечного экрана: (имя, базовый URL, умолчальная модель). */
    public static final String[][] PROVIDERS = {
            {"DeepSeek", "https://api.deepseek.com/v1", "deepseek-chat"},
            {"OpenAI", "https://api.openai.com/v1", "gpt-4o-mini"},
            {"Свой адрес", "", ""},
    };

    /** Базовый URL БЕЗ завершающего слеша, напр. https://api.deepseek.com/v1. */
    public final String base;
    /** API-ключ — расшифрованный, живёт только в памяти. */
    public final String key;
    /** Модель прямо сейчас (пользователь может перебить в настройках). */
    public final String model;
    /** Выбранный пресет: 0 — DeepSeek, 1 — OpenAI, 2 — свой. */
    public final int provider;

    private AgentConfig(String base, String key, String model, int provider) {
        this.base = base;
        this.key = key;
        this.model = model;
        this.provider = provider;
    }

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Читает настройки и ключ. {@code null} — ключа нет, он не расшифровался,
     * или адрес провайдера пуст.
     */
    public static AgentConfig load(Context c) {
        SharedPreferences sp = prefs(c);
        final String enc = sp.getString(K_KEY, "");
        if (enc == null || enc.isEmpty()) {
            Log.i("AGENT-CFG", "нет ключа в настройках");
            return null;
        }
        String key;
        try {
            key = Crypto.decrypt(enc);
        } catch (Exception e) {
            Log.i("AGENT-CFG", "не расшифровал ключ: " + e);
            return null;
        }
        if (key == null || key.trim().isEmpty()) {
            Log.i("AGENT-CFG", "ключ пустой после расшифровки");
            return null;
        }
        int p = sp.getInt(K_PROVIDER, 0);
        // An out-of-range stored index falls back to preset 0, so PROVIDERS[p] below cannot throw.
        if (p < 0 || p >= PROVIDERS.length) p = 0;
        // The preset's model is used only when nothing is stored under the key.
        String model = sp.getString(K_MODEL, PROVIDERS[p][2]);
        if (model == null) model = "";
        model = model.trim();
        String base = sp.getString(K_BASE, "");
        if (base != null && !base.trim().isEmpty()) {
            // A stored base is normalized again on every read.
            base = AgentForm.base(base);
        } else {
            // Нет базы — пробуем вывести её из «своего адреса» в поле модели.
            if (p == 2) {
                String maybe = model.startsWith("http") ? AgentForm.base(model) : "";
                base = maybe;
                if (!maybe.isEmpty()) model = ""; // адрес ушёл в base — модель ещё не задана
            } else {
                base = PROVIDERS[p][1];
            }
        }
        // For the custom preset the default model is "", so the model can stay empty here.
        if (model.isEmpty()) model = PROVIDERS[p][2];
        // A custom preset with no address gives null, which callers cannot tell apart from a
        // missing key.
        if (base == null || base.trim().isEmpty()) return null;
        return new AgentConfig(base.trim(), key.trim(), model, p);
    }

    /**
     * Сохраняет настройки. {@code keyPlain} шифруется; пустой — ключ
     * не трогаем. Пустые адрес и модель тоже не перезаписываются.
     */
    public static void save(Context c, int provider, String base, String model, String keyPlain) {
        SharedPreferences.Editor ed = prefs(c).edit();
        // The index is stored without a range check; load clamps it.
        ed.putInt(K_PROVIDER, provider);
        // Blank address or model is skipped, so save cannot clear them. forget removes only the
        // key.
        if (base != null && !base.trim().isEmpty()) ed.putString(K_BASE, AgentForm.base(base));
        if (model != null && !model.trim().isEmpty()) ed.putString(K_MODEL, model.trim());
        if (keyPlain != null && !keyPlain.trim().isEmpty()) {
            String enc = Crypto.encrypt(keyPlain.trim());
            // Crypto.encrypt gives "" on failure; then the earlier key stays.
            if (enc != null && !enc.isEmpty()) ed.putString(K_KEY, enc);
        }
        ed.apply();
    }

    /**
     * Стирает ключ из хранилища.
     *
     * @return {@code true} если ключ там был
     */
    public static boolean forget(Context c) {
        SharedPreferences sp = prefs(c);
        // contains is true even for an empty stored value, which hasKey treats as no key.
        boolean hadKey = sp.contains(K_KEY);
        sp.edit().remove(K_KEY).apply();
        return hadKey;
    }

    /** Сохранён ли зашифрованный ключ в настройках. */
    public static boolean hasKey(Context c) {
        String enc = prefs(c).getString(K_KEY, "");
        return enc != null && !enc.isEmpty();
    }

    /** Собирает настройки напрямую из значений, пресет 0. */
    static AgentConfig of(String base, String key, String model) {
        // Unlike load, the base is only trimmed, not normalized, and empty values are not
        // rejected.
        return new AgentConfig(base == null ? "" : base.trim(),
                key == null ? "" : key.trim(), model == null ? "" : model.trim(), 0);
    }

    /** «sk-ab…wxyz» — ключ для показа на экране. */
    public String keyMasked() {
        // Keys under 8 characters show only a dash. "sk-abcdefwxyz" shows as "sk-ab…wxyz";
        // AgentForm.mask keeps three leading characters instead.
        if (key == null || key.length() < 8) return "—";
        return key.substring(0, 5) + "…" + key.substring(key.length() - 4);
    }
}
