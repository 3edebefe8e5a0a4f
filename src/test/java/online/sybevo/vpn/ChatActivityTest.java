package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import online.sybevo.stubs.ChatRoutes;
import online.sybevo.stubs.StubServer;

/** The support chat as a user opens it: login, support messages, history, agent, attachments. */
@RunWith(RobolectricTestRunner.class)
// The manifest names .VpnApp, which is not compiled yet; a plain Application is enough here.
@Config(application = Application.class)
public class ChatActivityTest {

    /** Devices the registration stand-in refuses with state no_access. */
    static final Set<String> noAccess = Collections.synchronizedSet(new HashSet<>());
    private static StubServer registered;

    private Context app;
    private String dev;
    private ActivityController<ChatActivity> ctl;
    private ChatActivity a;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        FakeKeyStore.install();
        StubServer s = StubServer.start();
        ChatRoutes.install(s);
        synchronized (ChatActivityTest.class) {
            if (registered != s) {
                registered = s;
                // Device registration is the VPN part's route (KeyResolver); a stand-in for it here.
                s.route("*", "/vpn/device/register", r -> {
                    JSONObject in = new JSONObject(r.text());
                    if (noAccess.contains(in.optString("dev"))) return StubServer.Reply.json(200, "{\"state\":\"no_access\"}");
                    return StubServer.Reply.json(200, new JSONObject().put("state", "ok")
                            .put("token", "tok-" + in.optString("dev") + "-" + System.nanoTime()));
                });
            }
        }
        ChatRoutes.down = false;
        ChatRoutes.bridgeDown = false;
        ChatRoutes.word = "Дака";
        app = RuntimeEnvironment.getApplication();
        dev = Checkin.deviceId(app);
    }

    @After
    public void tearDown() {
        if (ctl != null) ctl.pause().stop().destroy();
    }

    // ---- jobs ----

    @Test
    public void deviceLoginStoresTokenAndBannerLogsInAgain() {
        noAccess.add(dev);
        open();
        waitFor("login refused", () -> shown(R.id.chatLoginBanner)
                && text(R.id.chatLoginText).contains(ChatLogin.REASON_NO_ACCESS));
        noAccess.remove(dev);
        a.findViewById(R.id.chatLoginBtn).performClick();
        waitFor("login", () -> !shown(R.id.chatLoginBanner) && text(R.id.chatState).equals("вход в чат выполнен"));
        ChatCredentialStore store = new ChatCredentialStore(app);
        assertEquals("dev:" + dev, store.scopeId());
        String token = store.token();
        assertTrue(token.startsWith("tok-" + dev));

        // The server refuses the stored token: it is dropped and the banner asks to log in again.
        ChatRoutes.revoked.add(token);
        send("после входа");
        waitFor("401", () -> shown(R.id.chatLoginBanner) && text(R.id.chatLoginText).contains("вход устарел"));
        assertEquals("", store.token());
        a.findViewById(R.id.chatLoginBtn).performClick();
        waitFor("new login", () -> !store.token().isEmpty() && !store.token().equals(token));
    }


    @Test
    public void supportMessageIsSentAndOperatorReplyArrives() {
        openLoggedIn();
        send("Не открывается сайт");
        waitFor("sent", () -> ChatRoutes.sent(dev).contains("Не открывается сайт")
                && text(R.id.chatState).startsWith("отправлено в поддержку"));
        ChatRoutes.reply(dev, "Здравствуйте! Перезапустите туннель на главном экране.");
        waitFor("reply", () -> feed().contains("Здравствуйте! Перезапустите туннель на главном экране."));
    }

    @Test
    public void historyIsRestoredAfterRestart() {
        openLoggedIn();
        send("запомни это");
        waitFor("sent", () -> ChatRoutes.sent(dev).contains("запомни это"));
        ChatRoutes.reply(dev, "Запомнили.");
        waitFor("reply", () -> feed().contains("Запомнили."));
        ctl.pause().stop().destroy();
        open();
        String f = feed();
        assertTrue(f, f.contains("запомни это") && f.contains("Запомнили."));
        assertFalse(f, f.contains("не отправлено"));
    }

    @Test
    public void draftSurvivesRestartAndGoesAwayOnSend() {
        open();
        ((EditText) a.findViewById(R.id.chatInput)).setText("недописанный вопрос");
        idle(400);
        ctl.pause().stop().destroy();
        open();
        assertEquals("недописанный вопрос", text(R.id.chatInput));
        send("недописанный вопрос");
        ctl.pause().stop().destroy();
        open();
        assertEquals("", text(R.id.chatInput));
    }

    // ---- helpers ----

    private void open() {
        long t0 = System.currentTimeMillis();
        ctl = Robolectric.buildActivity(ChatActivity.class).setup();
        a = ctl.get();
        System.out.println("OPEN " + (System.currentTimeMillis() - t0) + " ms");
    }

    private void openLoggedIn() {
        open();
        waitFor("login", () -> text(R.id.chatState).equals("вход в чат выполнен"));
    }

    private void send(String text) {
        ((EditText) a.findViewById(R.id.chatInput)).setText(text);
        a.findViewById(R.id.chatSend).performClick();
        idle(950);   // the screen ignores a second send within 900 ms
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        long t0 = System.currentTimeMillis();
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what + "; feed: " + feed() + "; state: " + text(R.id.chatState));
            idle(50);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        System.out.println("WAIT " + what + " " + (System.currentTimeMillis() - t0) + " ms");
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Every text on the feed, one per line. */
    private String feed() {
        StringBuilder b = new StringBuilder();
        collect(a.findViewById(R.id.chatList), b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }
}
