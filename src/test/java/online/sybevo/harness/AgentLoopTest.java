package online.sybevo.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import online.sybevo.harness.diag.TraceLog;
import online.sybevo.harness.loop.AgentLoop;
import online.sybevo.harness.loop.LoopResult;
import online.sybevo.harness.model.Msg;
import online.sybevo.harness.model.Role;
import online.sybevo.harness.model.ScriptedRuntime;
import online.sybevo.harness.model.ToolCall;
import online.sybevo.harness.perm.Grant;
import online.sybevo.harness.perm.PermissionPolicy;
import online.sybevo.harness.tools.NoDeviceAccess;
import online.sybevo.harness.tools.Risk;
import online.sybevo.harness.tools.ToolContexts;
import online.sybevo.harness.tools.ToolRegistry;
import online.sybevo.harness.tools.ToolResult;
import online.sybevo.harness.tools.ToolSpecs;
import org.json.JSONObject;
import org.junit.Test;

public class AgentLoopTest {

    @Test
    public void toolResultReachesTheAnswer() {
        AtomicReference<String> made = new AtomicReference<>();
        ToolRegistry registry = new ToolRegistry(List.of(ToolSpecs.read("secret", "Секрет", "свежий секрет",
                new JSONObject(), (args, ctx) -> {
                    made.set("secret-" + UUID.randomUUID());
                    return ToolResult.ok(made.get());
                })));
        PermissionPolicy policy = new PermissionPolicy();
        policy.setGrant("secret", Risk.READ, Grant.ALLOW);

        // Reply 1 asks for the tool; reply 2 answers with the last message the model was sent.
        ScriptedRuntime[] rt = new ScriptedRuntime[1];
        List<Msg> script = new AbstractList<Msg>() {
            @Override public int size() { return 2; }
            @Override public Msg get(int i) {
                if (i == 0) return new Msg(Role.ASSISTANT, "", List.of(new ToolCall("secret", new JSONObject(), "c1")), "", "");
                List<Msg> seen = rt[0].getRequests().get(i);
                return new Msg(Role.ASSISTANT, "ответ: " + seen.get(seen.size() - 1).getContent(), List.of(), "", "");
            }
        };
        rt[0] = new ScriptedRuntime(script);

        AgentLoop loop = new AgentLoop(rt[0], registry, policy, new TraceLog(200), 12);
        List<Msg> conversation = new ArrayList<>(List.of(new Msg(Role.USER, "скажи секрет", List.of(), "", "")));
        LoopResult result = loop.run(conversation,
                ToolContexts.minimal("test", "1", new File("target"), NoDeviceAccess.INSTANCE),
                null, t -> Unit.INSTANCE, t -> Unit.INSTANCE);

        assertNotNull("the tool never ran", made.get());
        assertTrue(result.getText(), result.getText().contains(made.get()));
        assertEquals(1, result.getCalls());
        assertFalse(result.getStopped());
    }
}
