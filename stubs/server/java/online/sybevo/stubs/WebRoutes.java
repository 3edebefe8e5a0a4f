package online.sybevo.stubs;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's web search server (search-host.example: POST /api/svyaz/web/search and
 * /api/svyaz/web/page) and for the pages it finds: not a search engine. The "internet" is the set
 * of pages put with {@link #putPage}; search ranks them by how many query words they contain,
 * page returns one of them cut to max_chars, and each page is also served as HTML on its own
 * host and path (for http_get), so its host must be one of stubs/hosts.
 */
public final class WebRoutes {

    private static final class Page {
        final String url, title, text, date;
        Page(String url, String title, String text, String date) {
            this.url = url; this.title = title; this.text = text; this.date = date;
        }
    }

    private static final Map<String, Page> PAGES = new LinkedHashMap<>();
    private static final Map<StubServer, Boolean> SERVERS = new WeakHashMap<>();

    private WebRoutes() {}

    public static synchronized void install(StubServer s) {
        if (SERVERS.put(s, true) != null) return;
        s.route("search-host.example", "/api/svyaz/web/search", WebRoutes::search);
        s.route("search-host.example", "/api/svyaz/web/page", WebRoutes::page);
        for (Page p : PAGES.values()) serve(s, p);
    }

    /** Puts a page on the stand-in internet; date "" = the page names none. */
    public static synchronized void putPage(String url, String title, String text, String date) {
        Page p = new Page(url, title, text, date);
        PAGES.put(url, p);
        for (StubServer s : SERVERS.keySet()) serve(s, p);
    }

    private static void serve(StubServer s, Page p) {
        URI u = URI.create(p.url);
        s.route(u.getHost(), u.getRawPath(), r -> new StubServer.Reply(200, "text/html; charset=utf-8",
                ("<html><head><title>" + p.title + "</title></head><body>" + p.text + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8)));
    }

    private static StubServer.Reply search(StubServer.Request r) throws Exception {
        JSONObject q = new JSONObject(r.text());
        String query = q.optString("query").toLowerCase(Locale.ROOT);
        int limit = Math.max(1, Math.min(5, q.optInt("limit", 5)));
        List<String> words = new ArrayList<>();
        for (String w : query.split("[^\\p{L}\\p{N}]+")) if (w.length() >= 2) words.add(w);
        List<Object[]> hits = new ArrayList<>();
        synchronized (WebRoutes.class) {
            for (Page p : PAGES.values()) {
                String hay = (p.title + " " + p.text).toLowerCase(Locale.ROOT);
                int score = 0;
                for (String w : words) if (hay.contains(w)) score++;
                if (score > 0) hits.add(new Object[]{score, p});
            }
        }
        hits.sort((a, b) -> Integer.compare((int) b[0], (int) a[0]));
        JSONArray items = new JSONArray();
        for (Object[] h : hits.subList(0, Math.min(limit, hits.size()))) {
            Page p = (Page) h[1];
            items.put(new JSONObject().put("title", p.title).put("url", p.url).put("date", p.date)
                    .put("snippet", p.text.length() > 160 ? p.text.substring(0, 160) : p.text));
        }
        return StubServer.Reply.json(200, new JSONObject().put("query", q.optString("query"))
                .put("count", items.length()).put("items", items));
    }

    private static StubServer.Reply page(StubServer.Request r) throws Exception {
        JSONObject q = new JSONObject(r.text());
        String url = q.optString("url");
        Page p;
        synchronized (WebRoutes.class) {
            p = PAGES.get(url);
        }
        if (p == null) {
            return StubServer.Reply.json(404, new JSONObject().put("error", "страница не открылась: " + url));
        }
        int max = q.optInt("max_chars", 12000);
        return StubServer.Reply.json(200, new JSONObject().put("url", url).put("final_url", p.url)
                .put("title", p.title).put("date", p.date).put("date_source", p.date.isEmpty() ? "" : "страница")
                .put("checked", LocalDate.now().toString())
                .put("text", p.text.length() > max ? p.text.substring(0, max) : p.text));
    }
}
