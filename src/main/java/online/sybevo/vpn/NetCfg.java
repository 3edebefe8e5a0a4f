/*
 * Fetches a remote JSON switch for the DNS mode by trying each URL from Dns.fileTargets in turn.
 * The first 200 reply whose body parses as JSON decides the result. A non-200 reply or any
 * exception moves on to the next URL. When no URL succeeds, the result is "direct".
 */
package online.sybevo.vpn;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

// /vpn/app/netcfg.json — удалённый переключатель DNS-режима.
//   dns:"tunnel" или dns:"direct"; при любой ошибке — direct.
public final class NetCfg {
    private static final String URL_CFG = "https://app.example/vpn/app/netcfg.json";

    private NetCfg() {}

    /** "tunnel" | "direct". Ошибка/таймаут/нет поля — direct. */
    public static String dnsMode(Context ctx) {
        for (String u : Dns.fileTargets(URL_CFG)) {
            // Only a target whose URL contains this literal IP address gets the Host header and
            // TLS check below.
            boolean ip = u.contains("//203.0.113.10/");
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(u).openConnection();
                c.setConnectTimeout(4000); c.setReadTimeout(4000);
                c.setRequestProperty("User-Agent", "BPVPN/1.306");
                if (ip) {
                    // адрес по IP — имя хоста передаём в заголовке и проверяем TLS по нему
                    c.setRequestProperty("Host", "mirror.example");
                    if (c instanceof HttpsURLConnection) TlsCheck.apply((HttpsURLConnection) c, "mirror.example");
                }
                // continue still runs the finally block, so the connection is closed before the
                // next URL.
                if (c.getResponseCode() != 200) continue;
                StringBuilder sb = new StringBuilder();
                try (InputStream in = c.getInputStream();
                     BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                    for (String ln; (ln = r.readLine()) != null; ) sb.append(ln);
                }
                // The match is case-sensitive, so {"dns":"Tunnel"} or a missing field gives
                // "direct".
                return "tunnel".equals(new JSONObject(sb.toString()).optString("dns", "direct"))
                        ? "tunnel" : "direct";
            } catch (Exception e) {
                // пробуем следующий путь
            } finally { if (c != null) c.disconnect(); }
        }
        return "direct";   // все пути легли — безопасный дефолт
    }
}
