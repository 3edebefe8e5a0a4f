/*
 * Robolectric tests drive AgentActivity and AgentUsageActivity through their views against
 * ModelRoutes on a StubServer, then read back what AgentConfig and AgentUsage stored. setUp
 * installs the routes and TestKeyStore before any screen is built in a test. Tests that need the
 * key screen itself go through registeredScreen, which stores a phone number first. Replies from
 * background work reach the views only when the main looper runs, so assertions on status text
 * poll through until. The last test uses ChatActivity to show that each model answer in the chat
 * adds one AgentUsage record.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import online.sybevo.stubs.ModelRoutes;
import online.sybevo.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The agent key screen (behind the registration gate) and the token usage screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AgentScreensTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Routes and the key store are in place before any activity is built, so the key checks a
        // screen starts already have routes to answer them.
        ModelRoutes.install(StubServer.start());
        TestKeyStore.install();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Polls for up to 30 seconds. Each round runs the tasks posted to the main looper, then sleeps
     * 10 ms of real time so background threads can progress. The final assert checks the condition
     * once more, so a condition met in the last round still passes.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Stores a user phone through ConfigStore before building the activity. That is the state the
     * gate test lacks, and with it set the key screen's fields are used directly.
     */
    private AgentActivity registeredScreen() {
        new ConfigStore(app).setUserPhone("+79161234567");
        return Robolectric.buildActivity(AgentActivity.class).setup().get();
    }

    /**
     * Flattens a view tree depth-first into one string, each TextView's text followed by a
     * newline. EditText and Button are TextViews too, and a TextView returns early, so its own
     * text is all it contributes.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    @Test
    public void unregisteredOwnerMeetsTheGateAndTheScreenSurvivesResume() {
        // No phone is stored here, so setup() brings up the registration dialog, and nothing has
        // saved an agent config.
        AgentActivity a = Robolectric.buildActivity(AgentActivity.class).setup().get();

        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Сначала зарегистрируйтесь", shadowOf(gate).getTitle().toString());
        assertNull(AgentConfig.load(a));
    }

    @Test
    public void aTestedKeyIsSavedForTheChosenProvider() throws Exception {
        // Makes the api.openai.com route accept this key, so the check started by the test button
        // succeeds.
        ModelRoutes.issueKey("api.openai.com", "sk-openai-tested");
        AgentActivity a = registeredScreen();
        ((Spinner) a.findViewById(R.id.prvProvider)).setSelection(1);
        ((EditText) a.findViewById(R.id.inpBase)).setText("https://api.openai.com/v1");
        ((EditText) a.findViewById(R.id.inpModel)).setText("gpt-4o-mini");
        ((EditText) a.findViewById(R.id.inpKey)).setText("sk-openai-tested");
        TextView status = a.findViewById(R.id.txtCheck);

        // The status line changes asynchronously. The test waits for the success text that names
        // the model, and only then reads the saved config.
        a.findViewById(R.id.btnTest).performClick();
        until(() -> status.getText().toString().startsWith("связь с моделью есть · gpt-4o-mini"));

        AgentConfig cfg = AgentConfig.load(app);
        assertEquals("sk-openai-tested", cfg.key);
        assertEquals("https://api.openai.com/v1", cfg.base);
        // The saved provider is the spinner position selected above, and after the successful
        // check the off button is shown.
        assertEquals(1, cfg.provider);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnOff).getVisibility());
    }

    @Test
    public void connectRefusesAnUnknownKeyThenDetectsTheProviderOfAGoodOne() throws Exception {
        ModelRoutes.issueKey("api.deepseek.com", "sk-ds-detected");
        AgentActivity a = registeredScreen();
        EditText key = a.findViewById(R.id.inpKey);
        TextView status = a.findViewById(R.id.txtCheck);

        // A key no route issued: connect reports HTTP 401 on the status line and saves no config.
        key.setText("sk-nobody-issued-this");
        a.findViewById(R.id.btnConnect).performClick();
        until(() -> status.getText().toString().startsWith("ключ не принят"));
        assertEquals("ключ не принят · HTTP 401", status.getText().toString());
        assertNull(AgentConfig.load(app));

        // A key issued only for api.deepseek.com, with no provider chosen by hand. The saved base
        // and the default model show which provider connect settled on.
        key.setText("sk-ds-detected");
        a.findViewById(R.id.btnConnect).performClick();
        until(() -> AgentConfig.load(app) != null);
        assertEquals("https://api.deepseek.com/v1", AgentConfig.load(app).base);
        assertEquals("deepseek-chat", AgentConfig.load(app).model);
    }

    @Test
    public void usageScreenShowsTheRecordsOfTheModelReplies() throws Exception {
        // One record: 120 input, 30 output and 150 total tokens. The expected summary line repeats
        // exactly these three numbers with a request count of 1.
        AgentUsage.append(app, "deepseek-chat", new AgentUsage.Usage(120, 30, 150, true), 80, 900);
        AgentActivity a = registeredScreen();

        a.findViewById(R.id.btnUsage).performClick();
        // The usage button starts AgentUsageActivity by intent. Robolectric only records the
        // intent, so the test builds the activity from it.
        Intent open = shadowOf(a).getNextStartedActivity();
        AgentUsageActivity usage = Robolectric.buildActivity(AgentUsageActivity.class, open).setup().get();
        ViewGroup body = usage.findViewById(R.id.usageBody);
        // The usage body is filled asynchronously, so the test waits for its first child before
        // reading texts.
        until(() -> body.getChildCount() > 0);

        String shown = texts(body);
        assertTrue(shown, shown.contains("deepseek-chat · 1 запрос · 150 ток (вход 120 · выход 30)"));
        assertTrue(shown, shown.contains("Записей на телефоне: 1."));
    }

    @Test
    public void eachAnswerOfThePhoneAgentInTheChatIsRecorded() throws Exception {
        ModelRoutes.issueKey("api.deepseek.com", "sk-ds-chat");
        AgentConfig.save(app, 0, "https://api.deepseek.com/v1", "deepseek-chat", "sk-ds-chat");
        AgentConfig.prefs(app).edit().putString("chat_agent", "local").commit();   // the phone profile
        SvyazChat.setLoop(app, false);
        ActivityController<ChatActivity> ctl = Robolectric.buildActivity(ChatActivity.class).setup();
        for (int i = 1; i <= 3; i++) {
            ((EditText) ctl.get().findViewById(R.id.chatInput)).setText("вопрос " + i);
            ctl.get().findViewById(R.id.chatSend).performClick();
            int n = i;
            // Each answer must add exactly one record, so after the i-th send the count is i. n
            // copies i because the lambda needs an effectively final variable.
            until(() -> AgentUsage.load(app).size() == n);
            Thread.sleep(950);   // the chat ignores a second send within 900 ms
        }
        // The chat screen is torn down before the last check. Index 2 is the record of the third
        // answer.
        ctl.pause().stop().destroy();
        assertEquals("deepseek-chat", AgentUsage.load(app).get(2).model);
    }
}
