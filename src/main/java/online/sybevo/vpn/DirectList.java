package online.sybevo.vpn;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Что идёт мимо туннеля: домены (встроенные и с сервера) и российские подсети с сервера.
 * Списки сервера: /vpn/app/direct.json —
 * {"domains":{"version":N,"items":[…]},"subnets":{"version":N,"items":["a.b.c.d/n",…]}};
 * хранятся в files/direct.json.
 */
final class DirectList {

    private DirectList() {}

    static final String URL_LISTS = "https://app.example/vpn/app/direct.json";
    private static final String FILE = "direct.json";

    /** Зоны, которые всегда идут напрямую. */
    private static final List<String> BUILTIN = Collections.unmodifiableList(
            Arrays.asList("ru", "xn--p1ai", "su"));

    /** Итог обновления списков с сервера. */
    static final class Refresh {
        int subnetVersion, domainVersion, subnets, domains;
    }

    static List<String> builtin() {
        return BUILTIN;
    }

    /** Встроенные домены и домены с сервера, без повторов. */
    static List<String> domains(Context ctx) {
        Set<String> all = new LinkedHashSet<>(BUILTIN);
        all.addAll(items(lists(ctx), "domains"));
        return new ArrayList<>(all);
    }

    /** Подсети с сервера. */
    static List<String> cidrs(Context ctx) {
        return items(lists(ctx), "subnets");
    }

    /** Стереть сохранённые списки; {доменов, подсетей} в них было. */
    static int[] clearCaches(Context ctx) {
        JSONObject cached = read(ctx);
        int[] dropped = {items(cached, "domains").size(), items(cached, "subnets").size()};
        new File(ctx.getFilesDir(), FILE).delete();
        return dropped;
    }

    /** Скачать списки заново; при неудаче все числа — 0, прежний кэш остаётся. */
    static Refresh refreshNow(Context ctx) {
        Refresh r = new Refresh();
        for (String u : Dns.fileTargets(URL_LISTS)) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
                c.setConnectTimeout(4000);
                c.setReadTimeout(6000);
                c.setRequestProperty("User-Agent", "BPVPN/1.306");
                if (c.getResponseCode() != 200) { c.disconnect(); continue; }
                String body;
                try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    in.transferTo(out);
                    body = out.toString("UTF-8");
                }
                JSONObject j = new JSONObject(body);
                try (FileOutputStream o = new FileOutputStream(new File(ctx.getFilesDir(), FILE))) {
                    o.write(body.getBytes(StandardCharsets.UTF_8));
                }
                r.domainVersion = version(j, "domains");
                r.subnetVersion = version(j, "subnets");
                r.domains = items(j, "domains").size();
                r.subnets = items(j, "subnets").size();
                return r;
            } catch (Exception ignored) {
                // следующий адрес
            }
        }
        return r;
    }

    /** Сохранённые списки; нет их — одна попытка скачать. */
    private static JSONObject lists(Context ctx) {
        JSONObject j = read(ctx);
        if (j == null) {
            refreshNow(ctx);
            j = read(ctx);
        }
        return j;
    }

    private static JSONObject read(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), FILE);
            return f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static int version(JSONObject j, String list) {
        JSONObject l = j == null ? null : j.optJSONObject(list);
        return l == null ? 0 : l.optInt("version", 0);
    }

    private static List<String> items(JSONObject j, String list) {
        List<String> out = new ArrayList<>();
        JSONObject l = j == null ? null : j.optJSONObject(list);
        JSONArray a = l == null ? null : l.optJSONArray("items");
        for (int i = 0; a != null && i < a.length(); i++) {
            String s = a.optString(i, "").trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }
}
