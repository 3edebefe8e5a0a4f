/*
 * Records one line per AI request of the agent into an app-private tab-separated file and turns
 * those lines into per-period and per-model reports with Russian-language text. The path runs
 * append → nextSeq (a counter kept in SharedPreferences) → toLine → write, which appends and, once
 * the file passes 400 000 bytes, trim rewrites it to the newest KEEP_LINES lines. The read side is
 * load → readLines → fromLine, then summarize over one of the windows built by periods, and the
 * *Text helpers format the resulting Summary and ModelSum. Token totals add up only records
 * flagged hasUsage, so any report that also covers records without usage is shown as a lower
 * bound.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Агрегатор расхода AI-токенов внутри тг-агента,
 * с разбивкой по моделям и статистикой длины ответа.
 * Расход пишется на каждый запрос, даже если провайдер не вернул usage.
 * В отчётах с "≥ " считаем только по запросам,
 * где usage фактически был, чужие ответы НЕ достраиваем тарифом.
 * Хранение — agent_usage.jsonl, строка = TAB-поля:
 *   ts  reqNo  model  prompt  completion  total  hasUsage  chars  ms  cached.
 * Старый формат без cached читаем: cached = 0.
 */
public final class AgentUsage {
    private AgentUsage() {}

    public static final String FILE = "agent_usage.jsonl";
    /**
     * Upper bound on lines kept by trim; the newest lines survive because the file is
     * append-ordered.
     */
    public static final int KEEP_LINES = 5000;
    private static final String PREFS = "svyaz_agent_usage";
    private static final String K_SEQ = "seq";

    /**
     * Immutable token counts for one request as given to append and details.
     */
    public static final class Usage {
        public final int prompt;
        public final int completion;
        public final int total;
        public final int cached;
        public final boolean known;

        public Usage(int prompt, int completion, int total, boolean known) {
            this(prompt, completion, total, 0, known);
        }

        /**
         * Negative inputs become 0. When known is false, total and cached are forced to 0 but
         * prompt and completion keep their values. cached is clamped into [0, prompt]: prompt 100
         * with cached 150 stores 100.
         */
        public Usage(int prompt, int completion, int total, int cached, boolean known) {
            this.prompt = Math.max(0, prompt);
            this.completion = Math.max(0, completion);
            this.total = known ? Math.max(0, total) : 0;
            this.cached = known ? Math.max(0, Math.min(cached, this.prompt)) : 0;
            this.known = known;
        }

        public static Usage none() {
            return new Usage(0, 0, 0, 0, false);
        }

        /** Доля входа из кэша, целым процентом. -1 = кэш неизвестен. */
        public int cachedPercent() {
            if (!known || prompt <= 0) return -1;
            // Rounded to the nearest percent: cached 37 of prompt 120 gives 30.83, so 31.
            return Math.round(cached * 100f / prompt);
        }
    }

    /**
     * One parsed file line; the fields follow the column order written by toLine. ts is in
     * seconds, not milliseconds.
     */
    public static final class Rec {
        public long ts;
        public int reqNo;
        public String model = "";
        public int prompt;
        public int completion;
        public int total;
        public boolean hasUsage;
        public int chars;
        public long ms;
        public int cached;
    }

    /**
     * Per-model totals inside one Summary; the token fields add up only the requests that had
     * usage, counted in known.
     */
    public static final class ModelSum {
        public String model = "";
        public int requests;
        public int known;
        public int prompt;
        public int completion;
        public int total;
    }

    /**
     * Totals for one time window. requests and chars count every record in the window, while known
     * and the token fields count only records with usage.
     */
    public static final class Summary {
        public int requests;
        public int known;
        public int prompt;
        public int completion;
        public int total;
        public int chars;
        public final List<ModelSum> models = new ArrayList<>();

        /** true — по всем запросам периода есть реальный usage, без "≥". */
        public boolean allKnown() {
            return requests > 0 && known == requests;
        }

        public int avgChars() {
            return requests == 0 ? 0 : Math.round(chars / (float) requests);
        }
    }

    /**
     * A report window in epoch milliseconds, with from inclusive and to exclusive, as summarize
     * applies it.
     */
    public static final class Period {
        public final String title;
        public final long from;
        public final long to;

        public Period(String title, long from, long to) {
            this.title = title;
            this.from = from;
            this.to = to;
        }
    }

    /**
     * Stores one request and returns its sequence number. A null usage is stored like an unknown
     * one: zeros and hasUsage false. For an unknown Usage, prompt and completion may still be
     * nonzero on disk, but summarize never adds them.
     */
    public static int append(Context ctx, String model, Usage usage, int chars, long ms) {
        Rec rec = new Rec();
        rec.ts = System.currentTimeMillis() / 1000L;
        rec.reqNo = nextSeq(ctx);
        rec.model = clean(model);
        rec.prompt = usage == null ? 0 : usage.prompt;
        rec.completion = usage == null ? 0 : usage.completion;
        rec.total = usage == null ? 0 : usage.total;
        rec.cached = usage == null ? 0 : usage.cached;
        rec.hasUsage = usage != null && usage.known;
        rec.chars = Math.max(0, chars);
        rec.ms = Math.max(0L, ms);
        write(ctx, toLine(rec));
        return rec.reqNo;
    }

    /**
     * Read-increment-store runs under the class monitor, so parallel callers in this process each
     * get a distinct number; the first one is 1. apply() saves asynchronously, but later reads in
     * the process see the new value.
     */
    private static int nextSeq(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (AgentUsage.class) {
            int value = prefs.getInt(K_SEQ, 0) + 1;
            prefs.edit().putInt(K_SEQ, value).apply();
            return value;
        }
    }

    /**
     * Holds the same class lock as nextSeq, so appends and trims never interleave within the
     * process. A failed append is logged and skips the size check.
     */
    private static synchronized void write(Context ctx, String line) {
        File file = new File(ctx.getFilesDir(), FILE);
        try (OutputStream os = new FileOutputStream(file, true)) {
            os.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w("AGENT-USAGE", "расход не записан: " + e);
            return;
        }
        if (file.length() > 400_000L) {
            trim(ctx, file);
        }
    }

    /**
     * Rewrites the file through a .tmp sibling, then renames it over the original. If the rename
     * fails, the original is deleted and the rename retried; if that also fails, the temp file is
     * removed. Blank lines disappear here because readLines drops them.
     */
    private static void trim(Context ctx, File file) {
        try {
            List<String> lines = readLines(file);
            if (lines.size() > KEEP_LINES) {
                lines = new ArrayList<>(lines.subList(lines.size() - KEEP_LINES, lines.size()));
            }
            File tmp = new File(ctx.getFilesDir(), FILE + ".tmp");
            try (OutputStream os = new FileOutputStream(tmp)) {
                StringBuilder body = new StringBuilder();
                for (String line : lines) body.append(line).append('\n');
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(file)) {
                file.delete();
                if (!tmp.renameTo(file)) tmp.delete();
            }
        } catch (Exception e) {
            Log.w("AGENT-USAGE", "файл расхода не подрезан: " + e);
        }
    }

    /**
     * Returns records in file order, oldest first, and silently drops lines that fromLine rejects.
     */
    public static List<Rec> load(Context ctx) {
        List<Rec> out = new ArrayList<>();
        for (String line : readLines(new File(ctx.getFilesDir(), FILE))) {
            Rec rec = fromLine(line);
            if (rec != null) out.add(rec);
        }
        return out;
    }

    /**
     * A missing file gives an empty list. A read error is logged and returns whatever lines were
     * read before it.
     */
    private static List<String> readLines(File file) {
        List<String> out = new ArrayList<>();
        if (!file.isFile()) return out;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty()) out.add(line);
            }
        } catch (Exception e) {
            Log.w("AGENT-USAGE", "расход не прочитан: " + e);
        }
        return out;
    }

    /**
     * Writes all ten fields, with the model name passed through clean so an embedded tab or
     * newline cannot shift columns or split the record.
     */
    public static String toLine(Rec rec) {
        return rec.ts + "\t" + rec.reqNo + "\t" + clean(rec.model) + "\t"
                + rec.prompt + "\t" + rec.completion + "\t" + rec.total + "\t"
                + (rec.hasUsage ? "1" : "0") + "\t" + rec.chars + "\t" + rec.ms
                + "\t" + rec.cached;
    }

    public static Rec fromLine(String line) {
        if (line == null) return null;
        // The -1 limit keeps trailing empty fields, so a line ending in a tab still yields its
        // full field count.
        String[] p = line.split("\t", -1);
        // Nine fields is the minimum accepted; any number format error below also yields null
        // instead of throwing.
        if (p.length < 9) return null;
        try {
            Rec rec = new Rec();
            rec.ts = Long.parseLong(p[0].trim());
            rec.reqNo = Integer.parseInt(p[1].trim());
            rec.model = clean(p[2]);
            rec.prompt = Integer.parseInt(p[3].trim());
            rec.completion = Integer.parseInt(p[4].trim());
            rec.total = Integer.parseInt(p[5].trim());
            // Only the exact text "1" counts as having usage; any other value reads as false.
            rec.hasUsage = "1".equals(p[6].trim());
            rec.chars = Integer.parseInt(p[7].trim());
            rec.ms = Long.parseLong(p[8].trim());
            // cached — необязательное десятое поле, в старых строках его нет, читаем как 0.
            rec.cached = p.length > 9 ? Integer.parseInt(p[9].trim()) : 0;
            return rec;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String clean(String value) {
        if (value == null) return "";
        // Replaces tab, CR and LF with spaces and trims the result; null becomes "".
        return value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * Builds the three windows: today, today plus the six days before it, and the calendar month
     * to date. Each ends at now + 1 so that a record stamped exactly at now still falls inside the
     * exclusive bound.
     */
    public static List<Period> periods(long now) {
        List<Period> out = new ArrayList<>();
        out.add(new Period("сегодня", dayStart(now, 0), now + 1));
        out.add(new Period("7 дней", dayStart(now, 6), now + 1));
        out.add(new Period("месяц", monthStart(now), now + 1));
        return out;
    }

    /**
     * Local midnight in the default time zone, shifted back daysAgo days. Calendar.add carries
     * across month and year boundaries.
     */
    public static long dayStart(long now, int daysAgo) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        cal.add(java.util.Calendar.DAY_OF_MONTH, -daysAgo);
        return cal.getTimeInMillis();
    }

    /**
     * Midnight of the first day of the current month in the default time zone.
     */
    public static long monthStart(long now) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Filters records into [from, to) and accumulates both the overall totals and the totals of
     * each model, then orders the models by token total descending, with ties broken by name. A
     * null list returns an empty Summary.
     */
    public static Summary summarize(List<Rec> items, long from, long to) {
        Summary summary = new Summary();
        if (items == null) return summary;
        for (Rec rec : items) {
            // Stored seconds are scaled to milliseconds to match the window bounds.
            long atMs = rec.ts * 1000L;
            if (atMs < from || atMs >= to) continue;
            summary.requests++;
            summary.chars += Math.max(0, rec.chars);
            ModelSum line = model(summary, rec.model);
            line.requests++;
            if (rec.hasUsage) {
                summary.known++;
                summary.prompt += rec.prompt;
                summary.completion += rec.completion;
                summary.total += rec.total;
                line.known++;
                line.prompt += rec.prompt;
                line.completion += rec.completion;
                line.total += rec.total;
            }
        }
        Collections.sort(summary.models, new Comparator<ModelSum>() {
            @Override
            public int compare(ModelSum a, ModelSum b) {
                if (a.total != b.total) return b.total - a.total;
                return a.model.compareTo(b.model);
            }
        });
        return summary;
    }

    /**
     * Linear lookup that creates the entry on first sight. Blank names are pooled under one fixed
     * label.
     */
    private static ModelSum model(Summary summary, String name) {
        String cleanName = clean(name);
        if (cleanName.isEmpty()) cleanName = "модель не названа";
        for (ModelSum line : summary.models) {
            if (line.model.equals(cleanName)) return line;
        }
        ModelSum line = new ModelSum();
        line.model = cleanName;
        summary.models.add(line);
        return line;
    }

    /** 123456 → "123 456": разряды через пробел. */
    public static String num(int value) {
        // Groups from the right: for 1234567 (7 digits) a space goes before i=1 and i=4, giving "1
        // 234 567". A negative value gets a Unicode minus sign in front.
        String digits = Integer.toString(Math.abs(value));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) out.append(' ');
            out.append(digits.charAt(i));
        }
        return (value < 0 ? "−" : "") + out;
    }

    public static String line(int total, boolean known, int requests) {
        String base = known ? (num(total) + " ток") : "оценка недоступна";
        return base + " ≈ запрос " + requests;
    }

    public static String totalText(Summary s) {
        if (s == null || s.requests == 0) return "запросов не было";
        if (s.known == 0) return "оценка недоступна";
        // "≥ " marks the total as a lower bound whenever some requests in the window had no usage.
        String prefix = s.known < s.requests ? "≥ " : "";
        return prefix + num(s.total) + " ток";
    }

    public static String subText(Summary s) {
        if (s == null || s.requests == 0) return "пока ни одного запроса к модели";
        String text = s.requests + " " + requestsWord(s.requests)
                + " · средний ответ " + num(s.avgChars()) + " " + charsWord(s.avgChars());
        if (s.known < s.requests) {
            // Reports how many requests had no usage, which explains the "≥" in the matching
            // total.
            text += " · без usage: " + (s.requests - s.known);
        }
        return text;
    }

    public static String modelText(ModelSum model) {
        if (model == null) return "";
        String base = model.model + " · " + model.requests + " " + requestsWord(model.requests);
        // Token details appear only if at least one request of this model returned usage; the
        // total then carries the same lower-bound prefix rule as totalText.
        if (model.known == 0) return base + " · оценка недоступна";
        String prefix = model.known < model.requests ? "≥ " : "";
        return base + " · " + prefix + num(model.total) + " ток"
                + " (вход " + num(model.prompt) + " · выход " + num(model.completion) + ")";
    }

    private static String requestsWord(int count) {
        return plural(count, "запрос", "запроса", "запросов");
    }

    private static String charsWord(int count) {
        return plural(count, "знак", "знака", "знаков");
    }

    /**
     * Russian plural choice made from the last one and last two digits: 21 takes one, 23 takes
     * few, and 11, 12 and 111 take many because the 11–14 range is excluded.
     */
    public static String plural(int count, String one, String few, String many) {
        int mod10 = Math.abs(count) % 10;
        int mod100 = Math.abs(count) % 100;
        if (mod10 == 1 && mod100 != 11) return one;
        if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) return few;
        return many;
    }

    /** Подробности одного запроса текстом: модель, токены, длина и время ответа. */
    public static String details(String model, Usage usage, int chars, long ms, int reqNo, long ts) {
        StringBuilder out = new StringBuilder();
        out.append("модель: ").append(clean(model).isEmpty() ? "модель не названа" : clean(model))
                .append('\n');
        // Cache and token lines appear only for known usage. Inside the prompt > 0 branch,
        // cachedPercent cannot return -1, so the percent is always appended there.
        if (usage != null && usage.known) {
            out.append("вход: ").append(num(usage.prompt)).append(" ток\n");
            if (usage.prompt > 0) {
                out.append("из них из кэша: ").append(num(usage.cached)).append(" ток");
                if (usage.cachedPercent() >= 0) {
                    out.append(" (").append(usage.cachedPercent()).append(" %)");
                }
                out.append('\n');
            }
            out.append("выход: ").append(num(usage.completion)).append(" ток\n");
            out.append("всего: ").append(num(usage.total)).append(" ток\n");
        } else {
            out.append("usage провайдер не вернул — оценка недоступна\n");
        }
        out.append("символов в ответе: ").append(num(Math.max(0, chars))).append('\n');
        // The duration is narrowed to int before formatting.
        out.append("время ответа: ").append(num((int) Math.max(0L, ms))).append(" мс\n");
        out.append("запрос № ").append(reqNo).append(" на этом телефоне");
        // ts is in seconds like Rec.ts. A non-positive ts leaves out the date, which is formatted
        // in the default locale and time zone.
        if (ts > 0L) {
            out.append(", ").append(new java.text.SimpleDateFormat("dd.MM HH:mm", java.util.Locale.getDefault())
                    .format(new java.util.Date(ts * 1000L)));
        }
        out.append('\n').append('\n');
        out.append("Считается на телефоне из ответов провайдера. На наш сервер не уходит.");
        return out.toString();
    }

    /** Строка о последнем запросе и доле кэша. Данных нет — пустая строка. */
    public static String lastUsageLine(Context ctx) {
        List<Rec> items = load(ctx);
        if (items.isEmpty()) return "";
        // The last line in the file is the most recent request, because records are appended and
        // trim keeps the tail.
        Rec rec = items.get(items.size() - 1);
        if (!rec.hasUsage) {
            return "последний запрос №" + rec.reqNo + ": usage провайдер не вернул";
        }
        StringBuilder out = new StringBuilder("последний запрос №").append(rec.reqNo)
                .append(": вход ").append(num(rec.prompt)).append(" ток, из них из кэша ")
                .append(num(rec.cached));
        if (rec.prompt > 0) {
            // Same rounding as Usage.cachedPercent, but computed from the stored record; the
            // percent is left out when the prompt is 0.
            out.append(" (").append(Math.round(rec.cached * 100f / rec.prompt)).append(" %)");
        }
        out.append(", выход ").append(num(rec.completion)).append(" ток");
        return out.toString();
    }
}
