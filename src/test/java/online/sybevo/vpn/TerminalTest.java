/*
 * Runs TerminalActivity against a live local sshd under Robolectric. setUp starts the server and
 * saves it as a server record with its key. Each test opens the activity and calls the page
 * bridge's methods by reflection. It then pumps the main looper, decoding every base64 chunk the
 * activity passes to window.termWrite into one screen buffer. Host-key pins sit in a
 * SharedPreferences file under the JSch host name, so a test either seeds the right fingerprint
 * first or goes through the trust dialog. tearDown winds the activity down before it closes the
 * server.
 */
package online.sybevo.vpn;

import online.sybevo.stubs.OwnServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The terminal over a real sshd (OwnServer). The page's script does not run under Robolectric,
 * so the test calls the "Svyaz" bridge as assets/term/index.html would, and reads what the
 * activity hands to window.termWrite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TerminalTest {

    /**
     * Its port, user, key and host fingerprint feed the server record, the pin key and the
     * assertions.
     */
    private OwnServer sshd;
    private ServerStore.Server server;
    /**
     * Null until open() runs, so tearDown skips the lifecycle calls when a test failed before
     * opening the activity.
     */
    private ActivityController<TerminalActivity> ctl;
    private TerminalActivity term;
    /**
     * Holds all terminal output decoded so far in the test and is never cleared, so the checks use
     * contains over everything seen.
     */
    private final StringBuilder screen = new StringBuilder();
    /**
     * Compared by reference: a looper task that evaluates no new script leaves the same String
     * object, so it is not appended twice.
     */
    private String lastJs;

    @Before
    public void setUp() throws Exception {
        // Puts the in-memory AndroidKeyStore provider in place before the server record is stored;
        // repeated calls add it only once.
        TestKeyStore.install();
        sshd = OwnServer.start();
        ServerStore.Server s = new ServerStore.Server();
        s.name = "стенд"; s.host = "127.0.0.1"; s.port = sshd.port; s.user = OwnServer.USER;
        server = new ServerStore(RuntimeEnvironment.getApplication()).upsert(s, null, sshd.key);
    }

    @After
    public void tearDown() throws Exception {
        // Pause, stop, destroy is the order the activity lifecycle needs before the server goes
        // away.
        if (ctl != null) ctl.pause().stop().destroy();
        sshd.close();
    }

    @Test
    public void pickedServerConnectsTypesShowsAndResizes() throws Exception {
        // Seeding the real fingerprint lets this connection go ahead without the trust dialog.
        pins().edit().putString(pin(), sshd.hostFingerprint).commit();
        open();
        // «Серверы» opens the server list; picking the server there comes back to the terminal.
        term.findViewById(R.id.termServers).performClick();
        // The same intent is used to build the list activity and later to route its result back.
        Intent toServers = shadowOf(term).getNextStartedActivityForResult().intent;
        ServersActivity list = Robolectric.buildActivity(ServersActivity.class, toServers).setup().get();
        ServersTest.textView(list.findViewById(R.id.srvList), "Подключиться").performClick();
        // Delivers the list's result code and intent to the terminal as its activity result.
        shadowOf(term).receiveResult(toServers, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        // No connect tap in this test: after the pick, calling ready alone leads to the connected
        // state. The arguments follow onResize's columns-then-rows order.
        call("ready", 90, 30);
        pump(() -> state().equals("подключено: стенд"));
        // The echoed input contains $((6*7)), not 42, so "42-ok" appears only once the shell has
        // evaluated the command.
        call("onData", b64("echo $((6*7))-ok\r"));
        pump(() -> screen.toString().contains("42-ok"));
        // Columns 123, rows 41; stty size prints rows first, hence "41 123" below.
        call("onResize", 123, 41);
        call("onData", b64("stty size\r"));
        pump(() -> screen.toString().contains("41 123"));
    }

    @Test
    public void unknownHostKeyIsRefusedThenPinnedAndChangedKeyIsRefused() throws Exception {
        // No pin is seeded, so the connect tap must raise the trust dialog.
        open();
        call("ready", 80, 24);
        term.findViewById(R.id.termConnect).performClick();
        AlertDialog ask = trustDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains(sshd.hostFingerprint));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        pump(() -> state().startsWith("ошибка: "));
        assertEquals("ошибка: Сервер не подтверждён — проверь отпечаток", state());
        assertFalse(pins().contains(pin()));

        // Lets the refused attempt's thread end before a new connect starts, so the two cannot
        // overlap.
        waitConnectThread();
        term.findViewById(R.id.termConnect).performClick();
        trustDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump(() -> state().equals("подключено: стенд"));
        assertEquals(sshd.hostFingerprint, pins().getString(pin(), ""));

        // A pin that no longer matches stops the login without asking.
        term.findViewById(R.id.termConnect).performClick();   // disconnect
        // A pin value that cannot equal the server's real fingerprint.
        pins().edit().putString(pin(), "SHA256:другой").commit();
        // Clears the record of earlier trust dialogs so only dialogs from the next attempt count
        // below.
        ShadowDialog.reset();
        waitConnectThread();
        term.findViewById(R.id.termConnect).performClick();
        pump(() -> state().startsWith("ошибка: "));
        boolean warned = false;
        // Scans every dialog shown since the reset; String.valueOf keeps a null message from
        // throwing.
        for (Dialog d : ShadowDialog.getShownDialogs())
            warned |= d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("изменился");
        assertTrue(warned);
        // A refused changed key leaves the stored pin untouched.
        assertEquals("SHA256:другой", pins().getString(pin(), ""));
    }

    @Test
    public void keyBarKeysReachTheShellAndAClosedShellReconnectsOnOneTap() throws Exception {
        pins().edit().putString(pin(), sshd.hostFingerprint).commit();
        open();
        call("ready", 80, 24);
        term.findViewById(R.id.termConnect).performClick();
        pump(() -> state().equals("подключено: стенд"));
        // The expression is split around the key bar's "*" key: "45-key" shows up only if that key
        // sent "*", giving 5*9.
        call("onData", b64("echo $((5"));
        ServersTest.textView(term.findViewById(R.id.termKeys), "*").performClick();
        call("onData", b64("9))-key\r"));
        pump(() -> screen.toString().contains("45-key"));

        // The shell ends while the session stays up: one tap on the button connects again.
        call("onData", b64("exit\r"));
        pump(() -> state().equals("соединение закрыто"));
        term.findViewById(R.id.termConnect).performClick();
        pump(() -> state().equals("подключено: стенд"));
    }

    private void open() {
        ctl = Robolectric.buildActivity(TerminalActivity.class).setup();
        term = ctl.get();
        // This state proves the activity picked up the server saved in setUp by its name.
        assertEquals("готов: стенд", state());
    }

    /** JSch names a host on a port other than 22 "[host]:port", and the pin is kept under that name. */
    private String pin() { return "pin_[127.0.0.1]:" + sshd.port; }

    private SharedPreferences pins() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("svyaz_term_pins", 0);
    }

    private String state() { return ((TextView) term.findViewById(R.id.termState)).getText().toString(); }

    private AlertDialog trustDialog() throws Exception {
        // The title check makes other dialogs that may be showing not count as the trust prompt.
        pump(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return d != null && d.isShowing() && "Отпечаток сервера".equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void waitConnectThread() throws InterruptedException {
        // Joins every thread named "ssh-connect" for at most 20 s each, and returns at once when
        // none is alive.
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("ssh-connect".equals(t.getName())) t.join(20_000);
    }

    private static String b64(String s) {
        // NO_WRAP keeps line breaks out of the string, matching how the page hands data to the
        // bridge.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Calls a method of the page bridge, as the page's script would. */
    private void call(String name, Object... args) throws Exception {
        Object bridge = shadowOf((WebView) term.findViewById(R.id.termWeb)).getJavascriptInterface("Svyaz");
        // Every declared method with that name is invoked with the same arguments; reflection
        // unboxes Integer arguments for int parameters.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            m.setAccessible(true);
            m.invoke(bridge, args);
        }
    }

    /** Runs the main looper until the condition holds, collecting what goes to window.termWrite. */
    private void pump(BooleanSupplier done) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        WebView web = term.findViewById(R.id.termWeb);
        // Each pump call gets 20 s; on timeout the error shows both the state text and the screen
        // collected so far.
        long until = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out; state=" + state() + " screen=" + screen);
            // An idle looper means work is still on the ssh threads, so the loop sleeps 10 ms to
            // let them post it.
            if (main.isIdle()) { Thread.sleep(10); continue; }
            // Runs one task at a time, so each termWrite call is read before a later one replaces
            // the last evaluated script.
            main.runOneTask();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js != lastJs && js.startsWith("window.termWrite('")) {
                // Strips the 18-character "window.termWrite('" and the trailing "')"; for example,
                // "window.termWrite('b2s=')" yields "b2s=", which decodes to "ok".
                screen.append(new String(Base64.decode(js.substring(18, js.length() - 2), Base64.NO_WRAP), StandardCharsets.UTF_8));
            }
            lastJs = js;
        }
    }
}
