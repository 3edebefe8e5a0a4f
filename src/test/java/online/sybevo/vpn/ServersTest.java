/*
 * Drives the server list screen end to end against a local stub server. It covers the empty list,
 * adding and editing through a dialog, granting the agent access, picking a server as the activity
 * result, and deleting with confirmation. Each step clicks real views found by their exact text.
 * The main looper is then idled so dialog handlers and list refreshes run before ServerStore and
 * the view tree are checked. The grant step polls for a toast because its answer arrives
 * asynchronously. Helpers fill dialog fields in view-tree order and search the views recursively.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import online.sybevo.stubs.StubServer;
import online.sybevo.stubs.TerminalRoutes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The terminal's server list: add, edit, agent grant, pick for the terminal, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServersTest {

    @Test
    public void addEditGrantPickDelete() throws Exception {
        TestKeyStore.install();
        // Both installs come before the activity starts, so the key store and the grant route are
        // ready on first use.
        TerminalRoutes.install(StubServer.start());
        ServerStore store = new ServerStore(RuntimeEnvironment.getApplication());
        ServersActivity a = Robolectric.buildActivity(ServersActivity.class,
                new Intent().putExtra("current", "")).setup().get();
        LinearLayout list = a.findViewById(R.id.srvList);
        assertNotNull(textView(list, "Серверов пока нет"));

        a.findViewById(R.id.srvAdd).performClick();
        // Values follow the dialog's field order: name, host, port, user, password.
        fill("Москва", "10.0.0.5", "2222", "admin", "секрет");
        ServerStore.Server s = store.list().get(0);
        // The port, typed as text, comes back as a number in the user@host:port form.
        assertEquals("admin@10.0.0.5:2222", s.user + "@" + s.host + ":" + s.port);
        assertEquals("секрет", s.password());
        assertEquals("1 сервер", ((TextView) a.findViewById(R.id.srvState)).getText().toString());

        textView(list, "Изменить").performClick();
        // Null leaves host, port and user as they were, so only the name changes here.
        fill("Москва-2", null, null, null, "");
        s = store.list().get(0);
        assertEquals("Москва-2", s.name);
        assertEquals("секрет", s.password());   // an empty password field keeps the stored one

        // The stub appends each grant it receives, so the size taken before the click indexes the
        // one this click sends.
        int before = TerminalRoutes.GRANTS.size();
        textView(list, "Разрешить агенту").performClick();
        // Polls for up to 20 seconds, idling the looper each round so the callback that posts the
        // toast gets to run.
        long until = System.currentTimeMillis() + 20_000;
        while (!"Агент получил доступ к серверу".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))) {
            assertTrue("no grant answer", System.currentTimeMillis() < until);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        JSONObject sent = TerminalRoutes.GRANTS.get(before);
        assertEquals("10.0.0.5 2222 admin Москва-2", sent.getString("host") + " " + sent.getInt("port")
                + " " + sent.getString("user") + " " + sent.getString("name"));
        // The grant payload carries host, port, user and name but must never include the password.
        assertFalse(sent.toString().contains("секрет"));

        textView(list, "Подключиться").performClick();
        // Picking a server finishes the screen with RESULT_OK and that server's id under the
        // picked extra.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(s.id, shadowOf(a).getResultIntent().getStringExtra("picked"));

        textView(list, "Удалить").performClick();
        // Delete first asks for confirmation. After the positive button, idling lets the list
        // redraw to its empty state.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.list().isEmpty());
        assertNotNull(textView(list, "Серверов пока нет"));
    }

    /** Fills the open server dialog (null = leave the field) and saves. */
    private static void fill(String... values) {
        // The latest dialog is the one opened by the preceding click.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        collect(d.getWindow().getDecorView(), fields);
        // Field i gets values[i], with fields in depth-first layout order. Fields beyond the
        // values stay untouched, and more values than fields would throw an index error.
        for (int i = 0; i < values.length; i++) if (values[i] != null) fields.get(i).setText(values[i]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View v, List<EditText> out) {
        // Depth-first pre-order walk that appends every EditText in child order.
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The first TextView under root showing exactly this text, or null. */
    static TextView textView(View root, String text) {
        // Matches the whole text exactly. The search is depth-first, so the earliest match in
        // child order wins when several views show the same label.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = textView(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
