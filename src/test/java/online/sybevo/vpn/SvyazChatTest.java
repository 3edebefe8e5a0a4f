/*
 * Drives the on-phone agent through SvyazChat against ModelRoutes and WebRoutes on the stub
 * server. setUp gives the system a Wi-Fi network with internet, issues a model key, saves it in
 * AgentConfig and builds a host activity. Most tests go through ask, which passes SvyazChat.ask an
 * approval callback that always returns one fixed answer, then waits on Outcome while pumping the
 * main looper. Questions name the tools to call, and the assertions check which tools ran, what
 * the last request to the provider held and what the answer reports. The last tests call runLoop
 * directly with a ScriptedRuntime to check the loop's rules.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import online.sybevo.harness.loop.LoopResult;
import online.sybevo.harness.model.Msg;
import online.sybevo.harness.model.Role;
import online.sybevo.harness.model.ScriptedRuntime;
import online.sybevo.harness.model.ToolCall;
import online.sybevo.harness.perm.PermissionPolicy;
import online.sybevo.harness.tools.ToolContext;
import online.sybevo.stubs.ModelRoutes;
import online.sybevo.stubs.StubServer;
import online.sybevo.stubs.WebRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The on-phone agent: SvyazChat runs AgentLoop against the stand-in provider with the app's tools. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SvyazChatTest {

    /** What SvyazChat reported: step lines, then done or fail. */
    static final class Outcome implements SvyazChat.Cb {
        final List<String> steps = new ArrayList<>();
        /**
         * text and error are set from the agent's thread and polled by the test thread, hence
         * volatile.
         */
        volatile String text, error;
        int stepCount, calls;

        @Override public void step(String line) { steps.add(line); }
        /**
         * stepCount and calls are written before text. Because text is volatile and await stops
         * once it is non-null, both earlier values are visible by then.
         */
        @Override public void done(String t, int s, int c) { stepCount = s; calls = c; text = t; }
        @Override public void fail(String m) { error = m; }

        Outcome await() throws InterruptedException {
            long end = System.currentTimeMillis() + 60_000;
            // Polls for up to 60 seconds, idling the main looper every 10 ms so callbacks posted
            // there run.
            while (text == null && error == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            // An error fails the test first with the provider's message; otherwise a missing text
            // means the time ran out.
            assertNull("fail: " + error, error);
            assertNotNull("no answer in time", text);
            return this;
        }
    }

    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        StubServer s = StubServer.start();
        ModelRoutes.install(s);
        WebRoutes.install(s);
        TestKeyStore.install();
        app = RuntimeEnvironment.getApplication();
        // The phone is on Wi-Fi (web tools go out only when the system sees a network).
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Setting the active network's capabilities to Wi-Fi with internet lets web tools see a
        // network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // The same key is issued on the provider route and saved in AgentConfig, so the agent's
        // requests are accepted.
        ModelRoutes.issueKey("api.deepseek.com", "sk-ds-agent");
        AgentConfig.save(app, 0, "https://api.deepseek.com/v1", "deepseek-chat", "sk-ds-agent");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The accessibility service instance is static, so clearing it keeps later tests from
        // seeing it connected.
        SvyazA11yService.instance = null;
    }

    private Outcome ask(String question, boolean allow) throws InterruptedException {
        Outcome o = new Outcome();
        // Each ask starts with an empty history list. The approval lambda ignores the tool and its
        // input and answers with allow.
        SvyazChat.ask(activity, "chat", question, new ArrayList<>(), (tool, input) -> allow, o);
        return o.await();
    }

    /** The last request the provider got, and the tool result in it for the named tool. */
    private static JSONObject lastRequest() {
        // Requests are kept in arrival order, so the last one is the final call of the
        // conversation.
        return ModelRoutes.requests.get(ModelRoutes.requests.size() - 1);
    }

    @Test
    public void toolCallRunsAndItsResultReachesTheModelAndTheChat() throws Exception {
        Outcome o = ask("покажи app_state", false);

        // Two steps cover one tool call and then the closing answer.
        assertEquals(2, o.stepCount);
        assertEquals(1, o.calls);
        // The trace line of the step (TraceLog.line) names the tool.
        assertTrue(o.steps.toString(), o.steps.get(0).startsWith("#1 app_state"));
        JSONObject req = lastRequest();
        assertTrue(req.getBoolean("stream"));
        // The tool result is the last message of the final request; its content is the app_state
        // JSON, whose version is checked.
        String toolMsg = req.getJSONArray("messages").getJSONObject(req.getJSONArray("messages").length() - 1)
                .getString("content");
        assertEquals("1.306", new JSONObject(toolMsg).getString("version"));
        assertTrue(o.text, o.text.startsWith("Итог (1): app_state: {"));
    }

    @Test
    public void gotoOpensTheNamedScreen() throws Exception {
        Outcome o = ask("goto settings", true);

        // When allowed, goto starts SettingsActivity and records "settings" as the current
        // section.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("settings", AppTools.currentSection());
        assertTrue(o.text, o.text.contains("goto: открыл раздел «Настройки»"));
    }

    @Test
    public void webSearchFindsAndWebPageReadsAPage() throws Exception {
        String url = "https://wikipedia.org/wiki/Гроза";
        WebRoutes.putPage(url, "Гроза — явление природы", "Гроза бывает летом: гром, молния и ливень.", "2024-06-01");
        Outcome o = ask("web_search гроза летом, затем web_page " + url, false);

        assertEquals(2, o.calls);
        assertTrue(o.text, o.text.contains("web_search: нашёл 1"));
        assertTrue(o.text, o.text.contains("web_page: страница: Гроза — явление природы"));
        // The search query runs from web_search to the next tool name, so it keeps the words
        // "затем" and "летом,".
        assertTrue(o.steps.toString(), o.steps.contains("ищу: «гроза летом, затем»"));
    }

    @Test
    public void setTaskPutsACardThatTheTasksWidgetShows() throws Exception {
        Outcome o = ask("set_task купить хлеб; widget tasks", true);

        assertTrue(o.text, o.text.contains("set_task: задача поставлена: b-"));
        // The widget card is the JSON after "widget: " in the answer. Its task text keeps the
        // semicolon because the question is split at tool names, not at punctuation.
        String card = o.text.substring(o.text.indexOf("widget: ") + "widget: ".length());
        JSONObject json = new JSONObject(card);
        assertEquals("widget/1", json.getString("type"));
        assertEquals("купить хлеб;", json.getJSONArray("items").getJSONObject(0).getString("text"));
    }

    @Test
    public void httpGetClipboardAndShareFileUseTheAppCallbacks() throws Exception {
        String url = "https://github.com/sybevo/readme";
        WebRoutes.putPage(url, "readme", "первая страница", "");
        // share_file gets the file's canonical path inside files/work, and the send intent exposes
        // it as a content URI on the agent authority.
        File report = new File(new File(app.getFilesDir(), "work"), "report.txt");
        report.getParentFile().mkdirs();
        Files.write(report.toPath(), "отчёт".getBytes(StandardCharsets.UTF_8));

        Outcome o = ask("http_get " + url + " clipboard_set привет share_file " + report.getCanonicalPath(), true);

        assertEquals(o.text, 3, o.calls);
        assertTrue(o.text, o.text.contains("http_get: <html><head><title>readme</title>"));
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("привет", cm.getPrimaryClip().getItemAt(0).getText().toString().trim());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://online.sybevo.vpn.agent/report.txt",
                String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void readFileTakesANameInTheWorkFolder() throws Exception {
        // read_file is given only a bare name; the file is placed in the work folder, where the
        // name resolves.
        File note = new File(new File(app.getFilesDir(), "work"), "note.txt");
        note.getParentFile().mkdirs();
        Files.write(note.toPath(), "купить хлеб".getBytes(StandardCharsets.UTF_8));

        Outcome o = ask("read_file note.txt", false);

        assertTrue(o.text, o.text.contains("read_file: купить хлеб"));
    }

    @Test
    public void deviceToolsReadAndTapTheScreenThroughTheAccessibilityService() throws Exception {
        SvyazA11yService service = Robolectric.setupService(SvyazA11yService.class);
        service.onServiceConnected();
        // A root node with one clickable child becomes the active window. After
        // onServiceConnected, a11yOn reports the service as on.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName("com.android.settings");
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setText("Подключить");
        button.setViewIdResourceName("com.android.settings:id/connect");
        button.setClickable(true);
        shadowOf(root).addChild(button);
        shadowOf(service).setRootInActiveWindow(root);
        assertTrue(AppTools.a11yOn());

        Outcome o = ask("observe, потом tap_text Подключить", true);

        assertTrue(o.text, o.text.contains("observe: экран com.android.settings, элементов 1:"));
        assertTrue(o.text, o.text.contains("tap_text: нажал «Подключить»"));
        // Exactly one click reaching the button shows that tap_text acted on the node rather than
        // only reporting.
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK),
                shadowOf(button).getPerformedActions());
    }

    // ---------- the loop's rules ----------

    @Test
    public void anUnknownToolIsReportedToTheModelNotRun() {
        ToolContext ctx = SvyazChat.context(activity);
        // The scripted model answers in order: first a call to format_phone, which is not in the
        // registry, then a plain answer.
        ScriptedRuntime model = new ScriptedRuntime(List.of(
                new Msg(Role.ASSISTANT, "", List.of(new ToolCall("format_phone", new JSONObject(), "c1")), "", ""),
                new Msg(Role.ASSISTANT, "не вышло", List.of(), "", "")));
        List<String> steps = new ArrayList<>();
        List<Msg> conversation = new ArrayList<>(List.of(new Msg(Role.USER, "сотри всё", List.of(), "", "")));

        // The approval callback returns true, so the refusal can only come from the unknown tool.
        // The step callback returns kotlin.Unit because it is a Kotlin function type.
        LoopResult r = SvyazChat.runLoop(model, conversation, ctx, SvyazHarness.registry(activity, ctx),
                new PermissionPolicy(), SvyazChat.MAX_STEPS, (s, a) -> true, line -> {
                    steps.add(line);
                    return kotlin.Unit.INSTANCE;
                });

        assertEquals("не вышло", r.getText());
        assertEquals(List.of("#1 нет инструмента format_phone"), steps);
        List<Msg> second = model.getRequests().get(1);
        // The second request ends with the error result the loop sent in place of running the
        // tool.
        assertTrue(second.get(second.size() - 1).getContent()
                .startsWith("ошибка: инструмента format_phone нет в этом приложении"));
    }

    @Test
    public void aDeniedActionIsNotDoneAndTheModelIsTold() throws Exception {
        Outcome o = ask("goto settings", false);

        // With allow false, no activity starts, and the step line names the denied action by its
        // description.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("[#1 отказано: Перейти в раздел «Связи»]", o.steps.toString());
        assertTrue(o.text, o.text.startsWith("Итог (1): goto: не разрешено"));
    }

    @Test
    public void theStepLimitEndsWithAnAnswerWithoutTools() throws Exception {
        // Asking for one more call than MAX_STEPS allows shows the loop stops at the limit. The
        // last request carries no "tools", so the model has to answer in text.
        Outcome o = ask(String.join(" ", Collections.nCopies(SvyazChat.MAX_STEPS + 1, "app_state")), false);

        assertEquals(SvyazChat.MAX_STEPS, o.stepCount);
        assertEquals(SvyazChat.MAX_STEPS, o.calls);
        assertFalse(lastRequest().has("tools"));
        assertTrue(o.text, o.text.startsWith("Итог (" + SvyazChat.MAX_STEPS + "): app_state"));
    }
}
