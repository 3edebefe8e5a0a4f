package online.sybevo.vpn;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Клиент {@code POST /api/svyaz/skills/search}: ищет скиллы сервера по
 * словам вопроса.
 *
 * <p>Запрос строим из вопроса, а не шлём целиком: берём не больше 8 слов
 * от 4 символов без стоп-слов, в сумме не длиннее 200 знаков. Тело каждого
 * скилла урезается до {@link #BODY_LIMIT}.</p>
 *
 * <p>Кэш на 5 минут по hash(query|limit) — повторный вопрос с тем же
 * текстом не повторяет вызов.</p>
 *
 * <p><b>Никогда не бросает</b>: при любой ошибке — пустой список, а причина
 * остаётся в {@link #lastProblem()}. Нет токена устройства — сервер не
 * спрашиваем вообще.</p>
 */
public final class SkillsClient {

    public static final String BASE = "https://api.example/api/svyaz/skills";
    public static final int LIMIT = 3; // сколько скиллов просим и берём

    /** Потолок тела одного скилла, передаётся в {@code PromptBudget.cut}. */
    public static final int BODY_LIMIT = 4096;

    private static final int CACHE_MAX = 32;
    private static final class Cached {
        final long at; final List<PromptBudget.Skill> skills;
        Cached(long at, List<PromptBudget.Skill> skills){ this.at = at; this.skills = skills; }
    }
    /**
     * Access-ordered LinkedHashMap with removeEldestEntry makes this an LRU of at most CACHE_MAX
     * (32) entries. Even get() reorders entries, so every access must hold the CACHE lock, reads
     * included.
     */
    private static final java.util.Map<String, Cached> CACHE =
        new java.util.LinkedHashMap<String, Cached>(8, 0.75f, true){
            @Override protected boolean removeEldestEntry(java.util.Map.Entry<String, Cached> e){
                return size() > CACHE_MAX;
            }
        };

    private static final long TTL_MS = 5 * 60 * 1000L;

    private SkillsClient(){}

    /** Почему последний {@link #search} вернул пусто, для отладки; "" — был
     *  нормальный ответ (возможно, просто ничего не нашлось). */
    private static volatile String lastProblem = "";
    public static String lastProblem(){ return lastProblem; }

    /** Скиллы сервера, подходящие под вопрос (может быть пусто). */
    public static List<PromptBudget.Skill> search(Context ctx, String question){
        String query = queryOf(question);
        if (query.isEmpty()) { lastProblem = "в вопросе нет слов для поиска"; return new ArrayList<PromptBudget.Skill>(); }
        String token = new ConfigStore(ctx).devToken();
        if (token == null || token.trim().isEmpty()){
            lastProblem = "нет токена устройства — сервер скиллов не спросить";
            return new ArrayList<PromptBudget.Skill>();
        }
        // The key is built from the reduced query, not the raw question, so two questions that
        // reduce to the same words share an entry. LIMIT is part of the key, so changing LIMIT
        // never reuses results cached under the old value.
        String key = PromptBudget.sha256(query + "|" + LIMIT);
        synchronized (CACHE) {
            Cached c = CACHE.get(key);
            // An expired entry is not removed here, only bypassed. A successful fetch overwrites
            // it below. TTL_MS = 5*60*1000 = 300000 ms.
            if (c != null && System.currentTimeMillis() - c.at < TTL_MS) {
                lastProblem = "";
                return c.skills;
            }
        }
        try {
            List<PromptBudget.Skill> out = parse(post(token, query));
            synchronized (CACHE) { CACHE.put(key, new Cached(System.currentTimeMillis(), out)); }
            lastProblem = "";
            return out;
        } catch (Throwable e){
            lastProblem = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            return new ArrayList<PromptBudget.Skill>();
        }
    }

    /**
     * "Длинный вопрос" → компактный запрос к серверу: слова от 4 символов
     * без стоп-слов, не больше 8 слов и 200 знаков, через один пробел.
     */
    public static String queryOf(String question){
        if (question == null) return "";
        StringBuilder sb = new StringBuilder();
        java.util.Locale U = java.util.Locale.ROOT;
        int kept = 0;
        // Lowercasing with Locale.ROOT makes stop-word matching independent of the device locale.
        // A leading separator yields an empty first token, which the length check drops.
        for (String w : question.toLowerCase(U).split("[^\\p{L}\\p{N}_]+")) {
            if (w.length() < 4 || isStop(w)) continue;
            // The +1 for the separating space is counted even for the first word. With 195 chars
            // kept, a 4-letter word gives 195+4+1 = 200, which is not > 200, so it is kept. The
            // first word that does not fit ends the scan, even if shorter words follow it.
            if (sb.length() + w.length() + 1 > 200) break;
            if (sb.length() > 0) sb.append(' ');
            sb.append(w);
            // Only kept words count toward the limit of 8. Skipped short words and stop words do
            // not.
            if (++kept >= 8) break;
        }
        return sb.toString();
    }

    /** Частые слова, по которым скиллы не ищут. */
    private static boolean isStop(String w){
        switch (w) {
            case "есть": case "меня": case "надо": case "который": case "будет":
            case "может": case "можно": case "нужно": case "стоит": case "также":
            case "тогда": case "чтобы": case "этого": case "этому": case "почему":
                return true;
            default:
                return false;
        }
    }

    /** {@code {"ok":false,...}} → исключение с причиной (для отладки). */
    public static List<PromptBudget.Skill> parse(String body) throws Exception {
        List<PromptBudget.Skill> out = new ArrayList<PromptBudget.Skill>();
        // An empty body means "nothing found", not an error.
        if (body == null || body.trim().isEmpty()) return out;
        JSONObject j = new JSONObject(body);
        // A missing "ok" counts as a refusal. The exception message becomes lastProblem through
        // search().
        if (!j.optBoolean("ok", false)) throw new IllegalStateException(j.optString("error", "служба ответила отказом"));
        org.json.JSONArray items = j.optJSONArray("items");
        if (items == null) return out;
        // Stops at LIMIT even if the server sends more. Entries without a name or with a blank
        // body are skipped, so fewer than LIMIT can come back.
        for (int i = 0; i < items.length() && out.size() < LIMIT; i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            String name = o.optString("name", ""), skillBody = o.optString("body", "");
            if (name.isEmpty() || skillBody.trim().isEmpty()) continue;
            out.add(new PromptBudget.Skill(name, o.optString("description", ""),
                    PromptBudget.cut(skillBody, BODY_LIMIT)));
        }
        return out;
    }

    private static String post(String token, String query) throws Exception {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(BASE + "/search").openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(3000);
            c.setReadTimeout(6000);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Authorization", "Bearer " + token.trim());
            c.setDoOutput(true);
            JSONObject body = new JSONObject();
            body.put("query", query); body.put("limit", LIMIT);
            try (java.io.OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int code = c.getResponseCode();
            // Unlike SocApi, there is no re-login here. A 403 goes straight to lastProblem.
            if (code == 403) { throw new IllegalStateException("сервер скиллов: доступ только владельцу"); }
            if (code == 429) { throw new IllegalStateException("сервер скиллов: слишком часто, 429"); }
            if (code < 200 || code >= 300) { throw new IllegalStateException("сервер скиллов: HTTP " + code); }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                return new String(bos.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
