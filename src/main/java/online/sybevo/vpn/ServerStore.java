/*
 * Keeps server entries as one JSON array string under the key "servers" in the private
 * "svyaz_term" preferences. There is no in-memory cache: upsert, remove and touch each reload the
 * whole array with list(), change it and write it back with save(). Passwords and keys are stored
 * only as whatever Crypto.encrypt returns, and are turned back through Crypto.decrypt on demand by
 * Server.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Серверы в SharedPreferences («svyaz_term»), пароль и ключ хранятся зашифрованными.
 * Формат — JSON-массив серверов.
 */
public final class ServerStore {
    public static final class Server {
        public String id = "", name = "", host = "", user = "root";
        public int port = 22;
        /** зашифрованный пароль или пусто */
        public String passEnc = "";
        /** зашифрованный ключ или пусто */
        public String keyEnc = "";
        public long lastUsed = 0;

        public String password() { return Crypto.decrypt(passEnc); }
        public String key() { return Crypto.decrypt(keyEnc); }
        /**
         * Uses host as the label when name is null or empty.
         */
        public String connectName() { return name == null || name.isEmpty() ? host : name; }
    }

    private final SharedPreferences prefs;

    public ServerStore(Context ctx) {
        prefs = ctx.getSharedPreferences("svyaz_term", Context.MODE_PRIVATE);
    }

    public List<Server> list() {
        List<Server> out = new ArrayList<>();
        // A missing key reads as "[]", so an empty store gives an empty list; if an entry fails to
        // parse, the entries read before it are still returned.
        String raw = prefs.getString("servers", "[]");
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Server s = new Server();
                s.id = o.optString("id");
                s.name = o.optString("name");
                s.host = o.optString("host");
                s.port = o.optInt("port", 22);
                s.user = o.optString("user", "root");
                s.passEnc = o.optString("pass");
                s.keyEnc = o.optString("key");
                // Seconds, not milliseconds, since touch divides by 1000; 0 when never used or
                // absent.
                s.lastUsed = o.optLong("last");
                out.add(s);
            }
        } catch (Exception ignore) {}
        return out;
    }

    public void save(List<Server> servers) {
        JSONArray arr = new JSONArray();
        for (Server s : servers) {
            try {
                JSONObject o = new JSONObject();
                o.put("id", s.id); o.put("name", s.name); o.put("host", s.host);
                o.put("port", s.port); o.put("user", s.user);
                o.put("pass", s.passEnc); o.put("key", s.keyEnc); o.put("last", s.lastUsed);
                arr.put(o);
            } catch (Exception ignore) {}
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so a list()
        // right after save() already sees the new array.
        prefs.edit().putString("servers", arr.toString()).apply();
    }

    /** Добавить или заменить по id. Пустой пароль или ключ = не трогать поле. */
    public Server upsert(Server s, String passwordOpen, String keyOpen) {
        List<Server> list = list();
        Server target = null;
        for (Server x : list) if (x.id.equals(s.id)) { target = x; break; }
        // An id with no match gets a fresh one, the current millisecond count in base 36 (e.g. 36
        // becomes "10"), and the caller's own object is the one added.
        if (target == null) { s.id = Long.toString(System.currentTimeMillis(), 36); list.add(s); target = s; }
        target.name = s.name; target.host = s.host; target.port = s.port; target.user = s.user;
        // A null or empty secret keeps the stored encrypted value, so this method cannot clear a
        // password or key.
        if (passwordOpen != null && !passwordOpen.isEmpty()) target.passEnc = Crypto.encrypt(passwordOpen);
        if (keyOpen != null && !keyOpen.isEmpty()) target.keyEnc = Crypto.encrypt(keyOpen);
        save(list);
        return target;
    }

    public void remove(String id) {
        List<Server> list = list();
        List<Server> out = new ArrayList<>();
        // An unknown id leaves the list unchanged, but it is still saved again.
        for (Server s : list) if (!s.id.equals(id)) out.add(s);
        save(out);
    }

    public void touch(String id) {
        List<Server> list = list();
        for (Server s : list) if (s.id.equals(id)) s.lastUsed = System.currentTimeMillis() / 1000;
        save(list);
    }
}
