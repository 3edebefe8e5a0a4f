/*
 * Checks the reminder list that the agent's remind tool writes to. Items are added, the clock is
 * ticked so due items fire exactly once, and the results are persisted, notified and journalled;
 * concurrency and undo edge cases are covered too. Reminders is built either through in(app),
 * which writes reminders.json and posts notifications, or directly with a Store and a callback run
 * for each fired item. tick(now) returns how many items fired at that time. Shown notifications
 * are read back from Robolectric's notification manager shadow, and the journal from SqlGraph's
 * log tail.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Reminders as the agent's remind tool sets them (ActionTools): stored, shown once when due. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemindersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dueReminderIsShownOnceAndLogged() {
        Reminders r = Reminders.in(app);
        long now = System.currentTimeMillis();
        // As ActionTools.remind: "через 1 минуту".
        long due = Reminders.dueAt("", 1, now);
        String id = r.add("забрать посылку", due);
        assertEquals(1, r.pendingCount());
        // Ticking at creation fires nothing because due lies ahead. Ticking exactly at due fires
        // it, so the due check is inclusive, and one TICK_MS later the fired item does not fire
        // again.
        assertEquals(0, r.tick(now));
        assertEquals(1, r.tick(due));
        assertEquals(0, r.tick(due + Reminders.TICK_MS));

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("забрать посылку", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(ReminderNotify.CHANNEL, shown.get(0).getChannelId());
        // firedAt records the time passed to tick, not the wall clock.
        assertEquals(due, r.find(id).firedAt);
        assertTrue(new File(app.getFilesDir(), "reminders.json").isFile());
        try (SqlGraph g = new SqlGraph(app)) {
            // The first of the last five journal lines must record the firing under the reminder's
            // id.
            assertTrue(g.logTail(5).get(0).contains("remind · " + id + " · fired"));
        }
    }

    @Test
    public void remindersAddedInOneMillisecondAreCancelledApart() {
        List<Reminders.Item> kept = new ArrayList<>();
        // An in-memory Store: load hands out a copy, so Reminders cannot change the kept list
        // except through save, which replaces its contents.
        Reminders r = new Reminders(new Reminders.Store() {
            @Override public List<Reminders.Item> load() { return new ArrayList<>(kept); }
            @Override public void save(List<Reminders.Item> items) { kept.clear(); kept.addAll(items); }
        }, null);
        long at;
        String first, second;
        // Retries until both adds fall within one millisecond, so distinct ids cannot come from
        // the timestamp alone. Long.MAX_VALUE keeps both pending.
        do {
            at = System.currentTimeMillis();
            first = r.add("первое", Long.MAX_VALUE);
            second = r.add("второе", Long.MAX_VALUE);
        } while (System.currentTimeMillis() != at);
        // Cancelling the first must leave the second pending, which fails if the two ids collide.
        assertTrue(r.cancel(first));
        assertTrue(r.find(second).pending());
    }

    @Test
    public void reminderAddedWhileAnotherFiresIsKept() throws Exception {
        File f = new File(app.getFilesDir(), "race.json");
        // One-element arrays let the lambdas assign values that the test reads afterwards.
        Reminders[] box = new Reminders[1];
        String[] late = new String[1];
        Thread[] adder = new Thread[1];
        box[0] = new Reminders(new Reminders.FileStore(f), item -> {
            // The agent adds a reminder from its own thread while this one is being fired.
            adder[0] = new Thread(() -> late[0] = box[0].add("второе", Long.MAX_VALUE));
            adder[0].start();
            // The firing thread waits at most 300 ms. If the add blocked on tick, the join would
            // time out instead of hanging, and the checks below would catch the lost item.
            try { adder[0].join(300); } catch (InterruptedException ignored) { }
        });
        String first = box[0].add("первое", 1);
        assertEquals(1, box[0].tick(2));
        adder[0].join();
        assertTrue(box[0].find(first).fired());
        assertNotNull(box[0].find(late[0]));
        // A fresh FileStore reading the same file sees both items, so the save done after firing
        // kept the item added concurrently.
        assertEquals(2, new Reminders.FileStore(f).load().size());
    }

    @Test
    public void undoOfAFiredReminderIsNotJournalled() throws Exception {
        Reminders r = new Reminders(new Reminders.FileStore(new File(app.getFilesDir(), "undo.json")), item -> { });
        String id = r.add("позвонить", 1);
        assertEquals(1, r.tick(2));
        try (SqlGraph g = new SqlGraph(app)) {
            ActionTools tools = new ActionTools(app, g, r);
            // Undo of an already fired reminder must report failure, and the actions listing must
            // not show an undo entry.
            assertFalse(tools.run("undo", new JSONObject().put("id", id)).getOk());
            String acts = tools.run("actions", new JSONObject()).getResult();
            assertFalse(acts, acts.contains("undo"));
        }
    }
}
