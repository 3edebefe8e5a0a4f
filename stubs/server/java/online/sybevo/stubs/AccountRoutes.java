package online.sybevo.stubs;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the account sign-in service and the feedback server's phone lookup (not the real
 * services; their paths are not named in the app, these are the plain ones AccountApi,
 * SvyazAccount and Feedback use).
 * <ul>
 *   <li>api.example /api/svyaz/account: POST /code issues a code for a phone (cooldown, 429 with
 *   retry_after), /verify checks the code it issued (limited tries) and signs in, creating the
 *   account on first use; /phone/code and /phone/verify move a signed-in account to a new number;
 *   /profile stores the profile it is sent; /rename is the old name change by id and device.</li>
 *   <li>site.example /vpn/app/feedback/phone?device= names the phone an account signed in with
 *   on that device.</li>
 * </ul>
 * The code "sent to the messenger" is kept here; {@link #codeFor} plays the messenger for tests.
 */
public final class AccountRoutes {

    public static final class Account {
        public final String id;
        public String phone, name = "", about = "", avatar = "", token = "";

        Account(String id, String phone) { this.id = id; this.phone = phone; }
    }

    private static final class Code {
        final String code; final long issuedAt; int tries;
        Code(String code, long issuedAt) { this.code = code; this.issuedAt = issuedAt; }
    }

    private static final Map<StubServer, AccountRoutes> INSTALLED = new HashMap<>();

    public static final int CODE_LEN = 6;
    public static final int MAX_TRIES = 3;
    public static final long CODE_TTL_MS = 10 * 60_000L;
    /** Seconds before another code for the same phone. */
    public volatile int cooldownSec = 60;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Code> codes = new HashMap<>();          // phone -> live code
    private final Map<String, Long> sentAt = new HashMap<>();         // phone -> last code time
    public final Map<String, Account> accounts = new HashMap<>();     // phone -> account
    public final Map<String, String> devicePhones = new HashMap<>();  // device id -> phone

    private AccountRoutes() {}

    /** Installs the routes once per server and returns their state. */
    public static synchronized AccountRoutes install(StubServer s) {
        AccountRoutes r = INSTALLED.get(s);
        if (r != null) return r;
        AccountRoutes a = new AccountRoutes();
        s.route("api.example", "/api/svyaz/account/", a::account);
        s.route("site.example", "/vpn/app/feedback/phone", a::feedbackPhone);
        INSTALLED.put(s, a);
        return a;
    }

    /** The last code issued for a phone (what the messenger would show); null if none. */
    public synchronized String codeFor(String phone) {
        Code c = codes.get(phone);
        return c == null ? null : c.code;
    }

    public synchronized Account byPhone(String phone) { return accounts.get(phone); }

    private synchronized StubServer.Reply account(StubServer.Request r) throws Exception {
        String op = r.path.substring("/api/svyaz/account/".length());
        JSONObject in = r.body.length == 0 ? new JSONObject() : new JSONObject(r.text());
        Account me = byToken(r.header("Authorization"));
        switch (op) {
            case "code":
                return issue(in.optString("phone"));
            case "verify": {
                StubServer.Reply bad = check(in.optString("phone"), in.optString("code"));
                if (bad != null) return bad;
                String phone = in.optString("phone");
                Account a = accounts.get(phone);
                boolean created = a == null;
                if (created) {
                    a = new Account(UUID.randomUUID().toString().replace("-", ""), phone);
                    a.name = in.optString("name", "").trim();
                    accounts.put(phone, a);
                }
                a.token = UUID.randomUUID().toString();
                devicePhones.put(in.optString("device"), phone);
                return StubServer.Reply.json(200, new JSONObject().put("token", a.token)
                        .put("created", created).put("account", json(a)));
            }
            case "phone/code":
                if (me == null) return StubServer.Reply.json(401, new JSONObject().put("error", "token"));
                return issue(in.optString("phone"));
            case "phone/verify": {
                if (me == null) return StubServer.Reply.json(401, new JSONObject().put("error", "token"));
                String phone = in.optString("phone");
                StubServer.Reply bad = check(phone, in.optString("code"));
                if (bad != null) return bad;
                if (accounts.containsKey(phone)) return StubServer.Reply.json(409, new JSONObject().put("error", "taken"));
                accounts.remove(me.phone);
                me.phone = phone;
                accounts.put(phone, me);
                return StubServer.Reply.json(200, new JSONObject().put("account", json(me)));
            }
            case "profile":
                if (me == null) return StubServer.Reply.json(401, new JSONObject().put("error", "token"));
                if (in.has("name")) me.name = in.getString("name");
                if (in.has("about")) me.about = in.getString("about");
                if (in.has("avatar")) me.avatar = in.getString("avatar");
                return StubServer.Reply.json(200, new JSONObject().put("account", json(me)));
            case "rename": {
                String phone = devicePhones.get(in.optString("device"));
                Account a = phone == null ? null : accounts.get(phone);
                if (a == null || !a.id.equals(in.optString("id")))
                    return StubServer.Reply.json(404, new JSONObject().put("error", "no account"));
                a.name = in.optString("name", a.name);
                return StubServer.Reply.json(200, new JSONObject().put("account", json(a)));
            }
            default:
                return StubServer.Reply.json(404, new JSONObject().put("error", "not found"));
        }
    }

    private StubServer.Reply issue(String phone) throws Exception {
        if (!phone.matches("\\+7\\d{10}")) return StubServer.Reply.json(400, new JSONObject().put("error", "phone"));
        long now = System.currentTimeMillis();
        Long last = sentAt.get(phone);
        if (last != null && now - last < cooldownSec * 1000L) {
            int left = (int) ((cooldownSec * 1000L - (now - last) + 999) / 1000);
            return StubServer.Reply.json(429, new JSONObject().put("retry_after", left));
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < CODE_LEN; i++) code.append(random.nextInt(10));
        codes.put(phone, new Code(code.toString(), now));
        sentAt.put(phone, now);
        String mask = phone.substring(0, 2) + " " + phone.substring(2, 5) + " ***-"
                + phone.substring(8, 10) + "-" + phone.substring(10);
        return StubServer.Reply.json(200, new JSONObject().put("code_len", CODE_LEN)
                .put("phone_mask", mask).put("retry_after", cooldownSec));
    }

    /** null when the code is the live one issued for this phone; else the refusal. */
    private StubServer.Reply check(String phone, String code) throws Exception {
        Code c = codes.get(phone);
        if (c == null || System.currentTimeMillis() - c.issuedAt > CODE_TTL_MS || c.tries >= MAX_TRIES) {
            codes.remove(phone);
            return StubServer.Reply.json(410, new JSONObject().put("tries_left", 0));
        }
        if (!c.code.equals(code)) {
            c.tries++;
            int left = MAX_TRIES - c.tries;
            if (left == 0) codes.remove(phone);
            return StubServer.Reply.json(401, new JSONObject().put("tries_left", left));
        }
        codes.remove(phone);
        return null;
    }

    private Account byToken(String auth) {
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        String t = auth.substring(7);
        for (Account a : accounts.values()) if (!a.token.isEmpty() && a.token.equals(t)) return a;
        return null;
    }

    private static JSONObject json(Account a) throws Exception {
        String p = a.phone;
        String mask = p.substring(0, 2) + " " + p.substring(2, 5) + " ***-" + p.substring(8, 10) + "-" + p.substring(10);
        return new JSONObject().put("id", a.id).put("name", a.name).put("phone_mask", mask)
                .put("avatar", a.avatar);
    }

    private synchronized StubServer.Reply feedbackPhone(StubServer.Request r) throws Exception {
        String phone = devicePhones.get(r.param("device"));
        if (phone == null) return StubServer.Reply.json(404, new JSONObject().put("error", "unknown device"));
        return StubServer.Reply.json(200, new JSONObject().put("phone", phone));
    }
}
