/*
 * Clears the app's cached network data and reports what was removed and what was fetched again.
 * run measures the cache and thumbnail directories and drops cached lists, node preferences and
 * named manifest files. It then empties both directories and measures again. Only after that does
 * it refresh the lists, reload nodes and fetch the published version code. Report collects the
 * counts and formats a one-line summary.
 */
package online.sybevo.vpn;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class Cleaner {

    private Cleaner() {}

    private static final String MANIFEST = "https://updates.example/vpn/app/version.json";

    public static final class Report {
        public int domains;
        public int subnets;
        public long beforeBytes;
        public long afterBytes;
        public int subnetVersion;
        public int domainVersion;
        public boolean refreshed;
        public boolean nodesRefreshed;
        public int     appVersionCode;

        /**
         * Clamped at zero, so a cache that grew between the two measurements never shows negative
         * savings.
         */
        public long freedBytes() {
            long freed = beforeBytes - afterBytes;
            return freed <= 0 ? 0L : freed;
        }

        /**
         * Values below 0.05 MB print as "0,0". Other values get one decimal with a comma
         * separator, so 1572864 bytes prints as "1,5".
         */
        public static String mb(long bytes) {
            double mb = bytes / (1024.0 * 1024.0);
            if (mb < 0.05) return String.format(Locale.US, "0,0");
            return String.format(Locale.US, "%.1f", mb).replace('.', ',');
        }

        public String text() {
            StringBuilder out = new StringBuilder();
            out.append("очищено: подсети ").append(subnets)
               .append(", домены ").append(domains)
               .append(", кэш ").append(mb(freedBytes())).append(" МБ");
            if (refreshed) {
                // The subnet list version is shown when positive, otherwise the domain list
                // version.
                int version = subnetVersion > 0 ? subnetVersion : domainVersion;
                out.append("; списки обновлены — версия ").append(version);
            } else {
                out.append("; списки не обновились: нет связи");
            }
            return out.toString();
        }
    }

    public static Report run(Context ctx) {
        Report report = new Report();
        Context app = ctx.getApplicationContext();
        File      cache = app.getCacheDir();
        File     shots  = new File(app.getFilesDir(), "thumbs");
        // The total is measured before any deletion, and afterBytes is measured before the
        // refresh. Files downloaded by the refresh therefore do not shrink the reported savings.
        report.beforeBytes = size(cache) + size(shots);

        int[] dropped = DirectList.clearCaches(app);
        report.domains = dropped[0];
        report.subnets = dropped[1];
        try {
            // commit writes synchronously, so the node preferences are empty before Nodes.load
            // runs below. A failure here is ignored, and cleaning continues.
            app.getSharedPreferences("bpvpn_nodes", Context.MODE_PRIVATE).edit().clear().commit();
        } catch (Exception ignored) {}
        // In the files directory these two names are the only files removed. The cache directory
        // is then emptied completely anyway.
        dropNamed(cache, "servers.json", "version.json");
        dropNamed(app.getFilesDir(), "servers.json", "version.json");
        wipe(cache);
        wipe(shots);
        report.afterBytes = size(cache) + size(shots);

        DirectList.Refresh fresh = DirectList.refreshNow(app);
        report.subnetVersion = fresh.subnetVersion;
        report.domainVersion = fresh.domainVersion;
        // Counts as refreshed when either list came back non-empty, whatever the version numbers
        // are.
        report.refreshed = fresh.subnets > 0 || fresh.domains > 0;
        try {
            Nodes.Result nodes = Nodes.load(app);
            // Set only when nodes were actually downloaded, not served from cache. It stays false
            // if loading throws.
            report.nodesRefreshed = !nodes.nodes.isEmpty() && !nodes.fromCache;
        } catch (Throwable ignored) {
        }
        report.appVersionCode = fetchVersionCode();
        return report;
    }

    private static int fetchVersionCode() {
        // Candidate URLs are tried in order. A non-200 response or any exception moves on to the
        // next one, and 0 is returned when all fail or the manifest has no versionCode.
        for (String url : Dns.fileTargets(MANIFEST)) {
            HttpURLConnection conn = null;
            boolean ipTarget = url.contains("//203.0.113.10/");
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(6000);
                conn.setRequestProperty("User-Agent", "BPVPN/1.306");
                if (ipTarget) {
                    // Direct IP target: send the real host name and verify TLS against it.
                    conn.setRequestProperty("Host", "mirror.example");
                    if (conn instanceof HttpsURLConnection) {
                        TlsCheck.apply((HttpsURLConnection) conn, "mirror.example");
                    }
                }
                if (conn.getResponseCode() != 200) continue;
                StringBuilder text = new StringBuilder();
                try (InputStream stream = conn.getInputStream()) {
                    byte[] buf = new byte[4096];
                    int n;
                    // The loop stops at end of stream. Each chunk is decoded and appended as it
                    // arrives.
                    while ((n = stream.read(buf)) > 0) {
                        text.append(new String(buf, 0, n, "UTF-8"));
                    }
                }
                return new JSONObject(text.toString()).optInt("versionCode", 0);
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        return 0;
    }

    /**
     * Walks recursively. A missing path or a directory that cannot be listed counts as 0 bytes.
     */
    public static long size(File target) {
        if (target == null || !target.exists()) return 0L;
        if (target.isFile()) return target.length();
        File[] kids = target.listFiles();
        if (kids == null) return 0L;
        long total = 0L;
        for (File kid : kids) total += size(kid);
        return total;
    }

    /**
     * Deletes the directory's contents but keeps the directory itself, so the cache and thumbs
     * folders still exist afterwards.
     */
    private static void wipe(File parent) {
        if (parent == null) return;
        File[] kids = parent.listFiles();
        if (kids == null) return;
        for (File kid : kids) deleteTree(kid);
    }

    /**
     * Children are removed before their parent, because File.delete fails on a non-empty
     * directory.
     */
    private static void deleteTree(File target) {
        if (target == null) return;
        if (target.isDirectory()) {
            File[] kids = target.listFiles();
            if (kids != null) {
                for (File kid : kids) deleteTree(kid);
            }
        }
        target.delete();
    }

    private static void dropNamed(File parent, String... names) {
        if (parent == null || names == null) return;
        for (String name : names) {
            File target = new File(parent, name);
            if (target.exists()) deleteTree(target);
        }
    }
}
