/*
 * Exercises the bridge clients (council, profiles and remote runtime) against HarnessRoutes, which
 * are installed on a freshly started StubServer before every test. All clients address
 * BuildConfig.AGENT_URL with the same device token. Each test checks both the data the routes hand
 * back and the logic the clients build on it.
 */
package online.sybevo.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;

import online.sybevo.harness.council.Council;
import online.sybevo.harness.council.CouncilClient;
import online.sybevo.harness.council.CouncilJson;
import online.sybevo.harness.model.Msg;
import online.sybevo.harness.model.RemoteRuntime;
import online.sybevo.harness.model.Role;
import online.sybevo.harness.profiles.Profile;
import online.sybevo.harness.profiles.ProfileRights;
import online.sybevo.harness.profiles.ProfileTools;
import online.sybevo.harness.profiles.Profiles;
import online.sybevo.harness.profiles.ProfilesClient;
import online.sybevo.harness.tools.ToolRegistry;
import online.sybevo.harness.tools.ToolResult;
import online.sybevo.harness.tools.ToolSpec;
import online.sybevo.harness.tools.ToolSpecs;
import online.sybevo.stubs.HarnessRoutes;
import online.sybevo.stubs.StubServer;
import online.sybevo.vpn.BuildConfig;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The harness clients of the bridge (BuildConfig.AGENT_URL), against the stand-in in stubs/server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BridgeClientsTest {

    /**
     * The device token every client sends to the bridge.
     */
    private static final String TOKEN = "device-token-1";

    @Before
    public void bridge() throws Exception {
        // Runs before each test, so every test sees newly installed routes.
        HarnessRoutes.install(StubServer.start());
    }

    @Test
    public void councilRunsToVerdictAndStops() throws Exception {
        CouncilClient client = new CouncilClient(BuildConfig.AGENT_URL, TOKEN);
        Council c = client.start("online.sybevo.vpn", "dev1", "стоит ли переносить сервер", "lama", List.of("platform", "rustore"));
        // Polls at most five times, refreshing c by id until finished(), so a council that never
        // finishes fails the status check instead of hanging the test.
        for (int i = 0; i < 5 && !c.finished(); i++) c = client.get(c.getId());

        assertEquals("done", c.getStatus());
        assertEquals(2, c.answered().size());
        assertTrue(c.getVerdict(), c.getVerdict().contains("переносить"));
        assertTrue(c.ordered() && c.noTools());
        // Token counts must add up: adviser tokens plus host tokens equal the total.
        assertEquals(c.getTokensAdvisers() + c.getTokensHost(), c.getTokensTotal());
        // The JSON state built from the council lists one participant per named adviser: two here.
        assertEquals(2, CouncilJson.INSTANCE.state(c, "council", 0).getJSONArray("participants").length());

        Council started = client.start("online.sybevo.vpn", "dev1", "второй вопрос", "lama", List.of("platform"));
        // Stop is called straight after start with one participant. The stopped council counts as
        // finished, and that participant is still unanswered.
        Council stopped = client.stop(started.getId());
        assertNotNull(stopped);
        assertTrue(stopped.getStop() && stopped.finished());
        assertEquals(1, stopped.notAnswered().size());
    }

    @Test
    public void profilesGrantOnlyTheirTools() throws Exception {
        List<Profile> profiles = new ProfilesClient(BuildConfig.AGENT_URL).fetch(TOKEN);
        Profile platform = Profiles.INSTANCE.find(profiles, "Platform");
        assertNotNull(platform);
        // The Platform profile found in the fetched list carries a step limit of 12.
        assertEquals(12, platform.getStepLimit());

        ToolRegistry registry = new ToolRegistry(List.of(tool("app_state"), tool("set_task"), tool("signature")));
        // allowed filters the registry down to the profile's tools: of the three registered,
        // set_task is left out and the rest keep their registry order.
        List<ToolSpec> allowed = ProfileTools.INSTANCE.allowed(registry, platform);
        assertEquals(List.of("app_state", "signature"), allowed.stream().map(ToolSpec::getId).toList());
        // of builds a profile's rights from the fetched list, and can then checks one tool against
        // them. set_task is refused to platform but granted to lama.
        assertFalse(ProfileRights.INSTANCE.can("platform", "set_task", ProfileRights.INSTANCE.of("platform", profiles)));
        assertTrue(ProfileRights.INSTANCE.can("lama", "set_task", ProfileRights.INSTANCE.of("lama", profiles)));
    }

    @Test
    public void remoteRuntimeSendsAndPollsForTheAnswer() throws Exception {
        RemoteRuntime remote = new RemoteRuntime(BuildConfig.AGENT_URL, "online.sybevo.vpn", "dev1", TOKEN, "lama", 20, 10_000);
        StringBuilder streamed = new StringBuilder();
        Msg reply = remote.complete(List.of(new Msg(Role.USER, "проверь app_state сейчас", List.of(), "", "")),
                List.of(tool("app_state"), tool("version")), t -> { streamed.append(t); return kotlin.Unit.INSTANCE; });

        // The reply echoes the profile, the quoted question, its word count of 3, and the tool
        // app_state, even though version was offered as well.
        assertEquals("lama ответил на «проверь app_state сейчас»: 3 слов, инструменты: app_state", reply.getContent());
        // The full reply text also arrived through the streaming callback.
        assertEquals(reply.getContent(), streamed.toString());
        // The exchange leaves two entries in the runtime's last trace.
        assertEquals(2, remote.getLastTrace().size());
    }

    private static ToolSpec tool(String id) {
        // A read tool whose id, title, description and result are all the given id.
        return ToolSpecs.read(id, id, id, new JSONObject(), (a, c) -> ToolResult.ok(id));
    }
}
