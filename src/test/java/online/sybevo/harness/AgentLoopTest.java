/*
 * Drives AgentLoop with scripted or local runtimes and checks how tool calls, permissions and the
 * step limit shape the LoopResult. Each test builds a ToolRegistry, a PermissionPolicy and a
 * runtime whose replies come in a fixed order, then runs the loop on a one-message user
 * conversation. Afterwards it inspects the result, the requests the runtime recorded, or the
 * policy journal. The helpers at the bottom build a write tool that counts its runs, scripted
 * replies, and the minimal tool context most tests share.
 */
package online.sybevo.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import online.sybevo.harness.diag.TraceLog;
import online.sybevo.harness.loop.AgentLoop;
import online.sybevo.harness.loop.LoopResult;
import online.sybevo.harness.model.GenStats;
import online.sybevo.harness.model.LlamaNative;
import online.sybevo.harness.model.LocalRuntime;
import online.sybevo.harness.model.Msg;
import online.sybevo.harness.model.Role;
import online.sybevo.harness.model.ScriptedRuntime;
import online.sybevo.harness.model.ToolCall;
import online.sybevo.harness.perm.Grant;
import online.sybevo.harness.perm.JournalEntry;
import online.sybevo.harness.perm.PermissionPolicy;
import online.sybevo.harness.tools.NoDeviceAccess;
import online.sybevo.harness.tools.Risk;
import online.sybevo.harness.tools.ToolContexts;
import online.sybevo.harness.tools.ToolRegistry;
import online.sybevo.harness.tools.ToolResult;
import online.sybevo.harness.tools.ToolSpec;
import online.sybevo.harness.tools.ToolSpecs;
import org.json.JSONObject;
import org.junit.Test;

public class AgentLoopTest {

    @Test
    public void toolResultReachesTheAnswer() {
        // Holds what the tool produced, made fresh with a random UUID on each run, so the final
        // answer can only contain it if the tool's output really reached the model.
        AtomicReference<String> made = new AtomicReference<>();
        // A read tool, granted ALLOW just below, so the loop runs it without asking anyone; the
        // ask callback passed to run is null.
        ToolRegistry registry = new ToolRegistry(List.of(ToolSpecs.read("secret", "Секрет", "свежий секрет",
                new JSONObject(), (args, ctx) -> {
                    made.set("secret-" + UUID.randomUUID());
                    return ToolResult.ok(made.get());
                })));
        PermissionPolicy policy = new PermissionPolicy();
        policy.setGrant("secret", Risk.READ, Grant.ALLOW);

        // Reply 1 asks for the tool; reply 2 answers with the last message the model was sent.
        ScriptedRuntime[] rt = new ScriptedRuntime[1];
        // The script is a lazy list, so get(1) is evaluated only when the runtime needs its second
        // reply. By then the runtime has recorded request 1, the conversation sent after the tool
        // ran, and its last message is the tool result. The one-element array lets this list reach
        // the runtime that is built from it afterwards.
        List<Msg> script = new AbstractList<Msg>() {
            @Override public int size() { return 2; }
            @Override public Msg get(int i) {
                if (i == 0) return new Msg(Role.ASSISTANT, "", List.of(new ToolCall("secret", new JSONObject(), "c1")), "", "");
                List<Msg> seen = rt[0].getRequests().get(i);
                return new Msg(Role.ASSISTANT, "ответ: " + seen.get(seen.size() - 1).getContent(), List.of(), "", "");
            }
        };
        rt[0] = new ScriptedRuntime(script);

        // The last argument is the step limit; 12 leaves ample room for one tool step and the
        // answer.
        AgentLoop loop = new AgentLoop(rt[0], registry, policy, new TraceLog(200), 12);
        List<Msg> conversation = new ArrayList<>(List.of(new Msg(Role.USER, "скажи секрет", List.of(), "", "")));
        // After the conversation and context come the ask callback (null here), a callback that
        // receives streamed text, and a second callback; both are ignored in this test.
        LoopResult result = loop.run(conversation,
                ToolContexts.minimal("test", "1", new File("target"), NoDeviceAccess.INSTANCE),
                null, t -> Unit.INSTANCE, t -> Unit.INSTANCE);

        assertNotNull("the tool never ran", made.get());
        assertTrue(result.getText(), result.getText().contains(made.get()));
        // getCalls counts executed tool calls: one here.
        assertEquals(1, result.getCalls());
        // Not stopped means the loop ended on a plain answer rather than at the step limit.
        assertFalse(result.getStopped());
    }

    /** Local runtime: the native stand-in streams tokens, asks for the tool in a <tool_call> tag, then answers with its result. */
    @Test
    public void localModelStreamsTokensAndCallsTool() throws Exception {
        // LocalRuntime is pointed at a small file under target, written fresh each run, and
        // ready() must hold before the loop starts.
        File model = new File("target/test-models/local.gguf");
        model.getParentFile().mkdirs();
        Files.write(model.toPath(), "GGUF stand-in weights".getBytes(StandardCharsets.UTF_8));
        // nanoTime makes the tool's output, and so the expected answer, unique to this run.
        String stamp = "время-" + System.nanoTime();
        ToolRegistry registry = new ToolRegistry(List.of(ToolSpecs.read("clock", "Часы", "текущее время",
                new JSONObject(), (a, c) -> ToolResult.ok(stamp))));
        PermissionPolicy policy = new PermissionPolicy();
        // With all reads allowed, the clock tool runs without a grant and without a human ask,
        // which matters because the ask callback is null.
        policy.setAllowAllReads(true);
        LocalRuntime local = new LocalRuntime(model, 4096, 2, 64);
        // If native loading failed, LlamaNative's load error text becomes the assertion message.
        assertTrue(LlamaNative.INSTANCE.loadErrorText(), local.ready());

        StringBuilder streamed = new StringBuilder();
        // The streaming callback appends every token it receives, across both model turns.
        LoopResult result = new AgentLoop(local, registry, policy, new TraceLog(200), 4).run(talk("покажи clock"), ctx(),
                null, t -> { streamed.append(t); return Unit.INSTANCE; }, t -> Unit.INSTANCE);
        local.release();

        assertEquals("готово: " + stamp, result.getText());
        assertEquals(1, result.getCalls());
        // The streamed text must begin with the tool_call tag of the first turn and end with the
        // final answer, so both turns went through the callback.
        assertTrue(streamed.toString(), streamed.toString().startsWith("<tool_call>") && streamed.toString().endsWith(result.getText()));
    }

    @Test
    public void statsTextShowsTheSpeed() {
        // The speed is traced from the input: 25 tokens in 2000 ms gives 12.5 tokens per second,
        // and threads=4 is passed through.
        assertEquals("токенов 25, 12.5 ток/с, потоков 4",
                GenStats.Companion.parse("gen_ms=2000 tokens=25 threads=4").text());
    }

    /** Permissions: a WRITE tool is put to the human, runs once approved, and the journal keeps the decision with the secret masked. */
    @Test
    public void askedToolRunsAndJournalMasksSecret() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        PermissionPolicy policy = new PermissionPolicy();
        List<String> asked = new ArrayList<>();
        // With no grant set, the WRITE tool is put to the ask callback. asked.add returns true,
        // which the loop takes as approval, and records the tool id. The call carries the
        // secret-looking token in its arguments.
        LoopResult result = new AgentLoop(scripted(call("send", "sk-live-123"), answer("отправил")), send(runs), policy,
                new TraceLog(200), 12).run(talk("отправь"), ctx(), (spec, args) -> asked.add(spec.getId()), t -> Unit.INSTANCE, t -> Unit.INSTANCE);

        assertEquals("отправил", result.getText());
        assertEquals(1, runs.get());
        assertEquals(List.of("send"), asked);
        JournalEntry e = policy.getJournal().all().get(0);
        assertEquals("разрешено (человек)", e.getDecision());
        // line() renders the journal entry as text, and the raw token must not appear in it.
        assertFalse(e.line(), e.line().contains("sk-live-123"));
    }

    /** A tool the policy denies never runs; the model is told so, and the rule's refusal is journaled. */
    @Test
    public void deniedToolNeverRuns() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        PermissionPolicy policy = new PermissionPolicy();
        policy.setGrant("send", Risk.WRITE, Grant.DENY);
        ScriptedRuntime rt = scripted(call("send", "x"), answer("не смог"));
        // The ask callback would approve, so the refusal the journal records can only come from
        // the DENY rule.
        new AgentLoop(rt, send(runs), policy, new TraceLog(200), 12).run(talk("отправь"), ctx(),
                (spec, args) -> true, t -> Unit.INSTANCE, t -> Unit.INSTANCE);

        assertEquals(0, runs.get());
        // Request 1 is the model call made after the refusal; its last message is what the loop
        // told the model about the denied tool.
        List<Msg> seen = rt.getRequests().get(1);
        assertTrue(seen.get(seen.size() - 1).getContent().startsWith("не разрешено"));
        assertEquals("отказано (правило)", policy.getJournal().all().get(0).getDecision());
    }

    /** At the step limit the loop stops asking for tools and gets one last answer without them. */
    @Test
    public void stepLimitEndsWithSummary() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        PermissionPolicy policy = new PermissionPolicy();
        // ASK together with a callback that returns true approves both calls.
        policy.setGrant("send", Risk.WRITE, Grant.ASK);
        ScriptedRuntime rt = scripted(call("send", "1"), call("send", "2"), answer("итог: два раза"));
        // A step limit of 2 stops the loop after the two tool steps, before the model asks again.
        LoopResult result = new AgentLoop(rt, send(runs), policy, new TraceLog(200), 2).run(talk("шли без конца"), ctx(),
                (spec, args) -> true, t -> Unit.INSTANCE, t -> Unit.INSTANCE);

        assertEquals(2, runs.get());
        // Three requests: two tool steps plus one final request, which yields the summary answer.
        assertEquals(3, rt.getRequests().size());
        assertTrue(result.getStopped());
        assertEquals("итог: два раза", result.getText());
        List<Msg> last = rt.getRequests().get(2);
        // The last message of the final request is a SYSTEM message the loop appended before
        // asking for the answer.
        assertEquals(Role.SYSTEM, last.get(last.size() - 1).getRole());
    }

    /**
     * Registers a single WRITE tool, send, whose body increments runs, so tests count real
     * executions rather than requests.
     */
    private static ToolRegistry send(AtomicInteger runs) {
        ToolSpec send = ToolSpecs.write("send", "Отправка", "отправить текст", new JSONObject(), (a, c) -> {
            runs.incrementAndGet();
            return ToolResult.ok("ушло");
        });
        return new ToolRegistry(List.of(send));
    }

    private static ScriptedRuntime scripted(Msg... replies) { return new ScriptedRuntime(List.of(replies)); }

    private static Msg call(String tool, String token) throws Exception {
        // Arguments are {"token": token} and the call id is "c-" plus the token, so calls with
        // different tokens get distinct ids.
        return new Msg(Role.ASSISTANT, "", List.of(new ToolCall(tool, new JSONObject().put("token", token), "c-" + token)), "", "");
    }

    private static Msg answer(String text) { return new Msg(Role.ASSISTANT, text, List.of(), "", ""); }

    /**
     * Returns a mutable list holding one USER message, like the conversation built by hand in the
     * first test.
     */
    private static List<Msg> talk(String text) { return new ArrayList<>(List.of(new Msg(Role.USER, text, List.of(), "", ""))); }

    private static online.sybevo.harness.tools.ToolContext ctx() {
        // The same minimal context as in the first test, rooted at target, with NoDeviceAccess.
        return ToolContexts.minimal("test", "1", new File("target"), NoDeviceAccess.INSTANCE);
    }
}
