/*
 * Exercises the settings screen under Robolectric. Each switch is clicked and its effect checked
 * in ConfigStore or the owning component. Each row is clicked and the activity or system settings
 * action it started is checked. The dialogs for the model key, always-on VPN, typing speed and a
 * manual connection key are answered as a user would. Further tests cover the owner-only rows, the
 * owner's server list opening the terminal, and the task board. A stub server started in setUp
 * serves the update and board routes, and some tests add chat routes.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import online.sybevo.stubs.BridgeRoutes;
import online.sybevo.stubs.ChatRoutes;
import online.sybevo.stubs.StubServer;
import online.sybevo.stubs.UpdateRoutes;

/** The settings screen's switches and rows, and the owner's two screens behind it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsScreenTest {
    /**
     * Reassigned in setUp before each test, so no test sees another's store or shadow.
     */
    private Application app;
    private ShadowApplication shadowApp;
    private ConfigStore store;
    private UpdateRoutes server;

    @Before public void setUp() throws Exception {
        // Resets the stub before use so state left by earlier tests cannot leak in, then publishes
        // a single release so update checks have something to find.
        server = UpdateRoutes.install(StubServer.start());
        server.reset();
        server.publish(306, "1.306", "", 1_100_000);
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        store = new ConfigStore(app);
    }

    /**
     * Polls for up to 30 seconds, idling the main looper each round so posted callbacks run. The
     * condition is checked before idling, so one that is already true returns at once.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("не дождался");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Reports the class name for explicit intents and the action for implicit ones such as system
     * settings screens. A click that started nothing leaves getNextStartedActivity null, and the
     * test then fails with a NullPointerException.
     */
    private String opened(Activity a, int row) {
        a.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowApp.getNextStartedActivity();
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test public void switchesAndRowsTakeEffect() throws Exception {
        store.setUserPhone("+79991234567");   // зарегистрирован — раздел агента виден
        store.setState("on");
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.agentSection).getVisibility());

        // One click flips a switch from its stored value. The kill switch ends up on and update
        // notices end up off, so they started the other way round.
        a.findViewById(R.id.swKill).performClick();
        assertTrue(store.killSwitch());
        a.findViewById(R.id.swUpd).performClick();
        assertFalse(store.notifUpd());
        a.findViewById(R.id.swChatAnim).performClick();
        a.findViewById(R.id.swChatSound).performClick();
        a.findViewById(R.id.swChatHaptics).performClick();
        assertFalse(ChatFx.userEnabled(app));
        assertFalse(ChatSounds.soundsEnabled(app));
        assertFalse(ChatSounds.hapticsEnabled(app));
        a.findViewById(R.id.swAgent).performClick();
        // Turning the agent on both stores the flag and starts AgentService.
        assertTrue(AgentService.enabled(app));
        assertEquals(AgentService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        // Switched off before the service ran its start: it still goes foreground, then stops itself.
        a.findViewById(R.id.swAgent).performClick();
        assertEquals(AgentService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        // startCommand delivers the pending start to a freshly created service, as the system
        // would after the switch was already turned off.
        AgentService agent = Robolectric.buildService(AgentService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(agent).getLastForegroundNotification() != null && shadowOf(agent).isStoppedBySelf());
        a.findViewById(R.id.swAgentWeb).performClick();
        assertFalse(WebTools.enabled(app));
        // The location permission is granted before the click, so the auto-network switch is
        // tested with the permission already held.
        shadowApp.grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        a.findViewById(R.id.swNetAuto).performClick();
        assertTrue(store.netAuto());

        // Харнес без ключа модели сначала спрашивает ключ.
        a.findViewById(R.id.swHarness).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("sk-test");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SvyazChat.loopEnabled(app));

        // Строки открывают свои экраны; строк владельца у обычного устройства нет.
        assertEquals(PassportActivity.class.getName(), opened(a, R.id.rowPassport));
        assertEquals(NewsActivity.class.getName(), opened(a, R.id.rowNews));
        assertEquals(HowItWorksActivity.class.getName(), opened(a, R.id.rowHowItWorks));
        assertEquals(PolicyActivity.class.getName(), opened(a, R.id.rowHelpPolicy));
        assertEquals(JournalActivity.class.getName(), opened(a, R.id.rowHistory));
        assertEquals(AccountActivity.class.getName(), opened(a, R.id.rowAccount));
        assertEquals(BrowserActivity.class.getName(), opened(a, R.id.rowBrowser));
        assertEquals(AgentActivity.class.getName(), opened(a, R.id.rowAgent));
        assertEquals(ChatActivity.class.getName(), opened(a, R.id.rowHelpSupport));
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened(a, R.id.rowConn));
        assertEquals(View.GONE, a.findViewById(R.id.rowServers).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rowTasks).getVisibility());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened(a, R.id.batteryAsk));

        // The always-on row first explains itself in a dialog, and only the positive button opens
        // the system VPN settings.
        a.findViewById(R.id.rowAlwaysOn).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowApp.getNextStartedActivity().getAction());

        a.findViewById(R.id.rowTypeSpeed).performClick();
        // The third item of the speed list stores 60 and updates the label shown on the row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(60, store.typeSpeed());
        assertEquals("Быстро", text(a, R.id.typeSpeedValue));

        // Свой ключ: сохраняется как ручной, туннель перезапускается.
        a.findViewById(R.id.rowHelpKey).performClick();
        // This dialog appears only after the looper runs, so the latest dialog is read after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("vless://k@node.example:443");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("vless://k@node.example:443", store.key());
        assertEquals("введён вами", text(a, R.id.helpKeyState));
        // The tunnel restarts in two steps. STOP is sent at once, and START only after a delay
        // that 1200 ms of looper time covers.
        assertEquals("online.sybevo.vpn.STOP", shadowApp.getNextStartedService().getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals("online.sybevo.vpn.START", shadowApp.getNextStartedService().getAction());

        File junk = new File(app.getCacheDir(), "junk.bin");
        // Writes a 200,000-byte file into the cache. Clearing runs asynchronously, so the test
        // waits for the result text before checking the file is gone.
        java.nio.file.Files.write(junk.toPath(), new byte[200_000]);
        a.findViewById(R.id.rowClearCache).performClick();
        until(() -> text(a, R.id.clearResult).startsWith("очищено:"));
        assertFalse(junk.exists());
    }

    @Test public void ownerServersOpenTheTerminalOnTheChosenServer() throws Exception {
        // Оператор отметил устройство владельцем; реестр профилей приходит при выборе профиля.
        ChatRoutes.install(StubServer.start());
        // The device token is registered as an owner on the stub. Opening the profile picker
        // fetches the registry, and an empty pick state marks the fetch as done.
        store.setDevToken("owner-dev-token");
        BridgeRoutes.owners.add("owner-dev-token");
        ProfilePickerActivity picker = Robolectric.buildActivity(ProfilePickerActivity.class).setup().get();
        until(() -> text(picker, R.id.pickState).isEmpty());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rowServers).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rowTasks).getVisibility());
        assertEquals(BoardActivity.class.getName(), opened(settings, R.id.rowTasks));
        settings.findViewById(R.id.rowServers).performClick();
        Intent row = shadowApp.getNextStartedActivity();
        assertEquals(OwnerServersActivity.class.getName(), row.getComponent().getClassName());

        ServerStore servers = new ServerStore(app);
        ServerStore.Server one = new ServerStore.Server();
        one.name = "Москва"; one.host = "10.0.0.1";
        servers.upsert(one, "", null);
        // The pause gives the two servers distinct timestamps, so ordering by time between them is
        // not a tie.
        Thread.sleep(5);
        ServerStore.Server two = new ServerStore.Server();
        two.name = "Варшава"; two.host = "10.0.0.2";
        String id = servers.upsert(two, "", null).id;
        // The row's own intent starts the owner screen, carrying whatever extras the settings
        // screen put on it.
        OwnerServersActivity a = Robolectric.buildActivity(OwnerServersActivity.class, row).setup().get();
        LinearLayout list = a.findViewById(R.id.ownList);
        assertEquals(2, list.getChildCount());
        assertEquals("2 серверов", text(a, R.id.ownState));
        // Clicking the second row must open the terminal with autoConnect set. It must also stamp
        // the second server added as the most recently used, as the scan below checks.
        list.getChildAt(1).performClick();
        Intent i = shadowApp.getNextStartedActivity();
        assertEquals(TerminalActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("autoConnect", false));
        ServerStore.Server freshest = null;
        for (ServerStore.Server s : servers.list()) if (freshest == null || s.lastUsed > freshest.lastUsed) freshest = s;
        assertEquals(id, freshest.id);
    }

    @Test public void boardShowsTasksAndTakesTheAnswer() throws Exception {
        // Card times are in seconds: one waiting for two hours, one started five minutes ago.
        long now = System.currentTimeMillis() / 1000;
        server.card("waiting_owner", "t1", "Проверить счёт", now - 7200);
        server.card("doing", "t2", "Обновить узлы", now - 300);
        BoardActivity a = Robolectric.buildActivity(BoardActivity.class).setup().get();
        until(() -> text(a, R.id.boardState).startsWith("в работе"));
        assertEquals("в работе 1 · ждут тебя 1 · очередь 0 · блок 0 · закрыто сегодня 0", text(a, R.id.boardState));
        LinearLayout list = a.findViewById(R.id.boardList);
        assertEquals(4, list.getChildCount());   // два заголовка раздела и две карточки
        list.getChildAt(3).performClick();       // карточка «Ждут тебя»
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("счёт верный");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> "Ответ ушёл".equals(ShadowToast.getTextOfLatestToast()));
        // The stub records the posted answer with the typed text. The state must then show two in
        // work, so the board reloaded after answering.
        assertEquals("счёт верный", server.answers.get(0).getString("text"));
        until(() -> text(a, R.id.boardState).startsWith("в работе 2"));
    }

    @Test public void boardLinkThatIsABareHostKeepsTheHost() {
        // For a bare host followed by a query, /api goes between the host and the query, and the
        // host is kept as it was.
        assertEquals("https://svyaz.example/api?k=1", BoardNet.apiFrom("https://svyaz.example?k=1"));
    }
}
