/*
 * Runs the application's onCreate under Robolectric against a local test server and checks the
 * results of its start-up work: stage events stored per device, the UI registry loaded, an update
 * report posted and the downloaded update file removed. The server and its routes are static and
 * shared by both tests. Each test turns route switches such as registryDown and stageDown on or
 * off, and reset clears what the routes recorded and sets the registry down again. The results
 * arrive asynchronously, so the tests poll with waitFor instead of checking straight after
 * onCreate.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import online.sybevo.stubs.HomeRoutes;
import online.sybevo.stubs.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** VpnApp.onCreate as Robolectric runs it: its starters reach the stand-in server. */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS (stand-in server and client) fails to start with Conscrypt as first provider.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VpnAppTest {

    /**
     * Shared by both tests; count reads its log while holding this object's monitor.
     */
    private static StubServer server;
    private static HomeRoutes routes;
    private Application app;

    @BeforeClass public static void serve() throws Exception {
        server = StubServer.start();
        routes = HomeRoutes.install(server);
        // Set before any test's application is created, so the first automatic start cannot load a
        // registry from the server.
        routes.registryDown = true;
    }

    /** The start Robolectric makes before each test finds the registry down: it changes nothing. */
    @After public void reset() {
        routes.clear();
        routes.registryDown = true;
    }

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Start after an update: registry, stage events (installed once), update report, old file. */
    @Test public void startRunsItsStarters() throws Exception {
        // Only this test lets the registry answer: element board opens a mini app, and screen
        // settings allows only journal.
        routes.registryDown = false;
        routes.element("board", "app.miniapp", "").screen("settings", "journal");
        ConfigStore store = new ConfigStore(app);
        // Seen version 305 plus an installed report for 306 makes this start one after an update,
        // so the expected list has installed once (already queued) and then first_launch.
        store.setSeenVersion(305, "1.305");
        store.setState("on");
        // The installer already reported this version before the app restarted.
        StageReport.installed(app, 306, "1.306");
        // The build's resource bundle is copied in only so that a file with this name exists; the
        // last wait expects the start to delete it.
        File apk = new File(app.getCacheDir(), "bp-vpn-update.apk");
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // A baseline, so the later wait needs a report sent by this start, not one already in the
        // log.
        int reports = count("POST updates.example /vpn/app/update/report");

        app.onCreate();

        String dev = Checkin.deviceId(app);
        // Waiting for at least two and then comparing the whole list also fails on a duplicated
        // event.
        waitFor(() -> routes.stages(dev).size() >= 2);
        List<String> events = new ArrayList<>();
        for (JSONObject e : routes.stages(dev)) events.add(e.getString("event") + " " + e.getInt("vc"));
        assertEquals(List.of("installed 306", "first_launch 306"), events);

        waitFor(() -> UiRegistry.element("board") != null);
        assertFalse(UiRegistry.allows("settings", "harness"));
        assertTrue(UiRegistry.allows("settings", "journal"));
        // A screen the registry does not list allows any entry.
        assertTrue(UiRegistry.allows("chat", "anything"));
        UiActions.perform(app, "board");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MiniAppActivity.class.getName(), started.getComponent().getClassName());

        waitFor(() -> count("POST updates.example /vpn/app/update/report") > reports);
        waitFor(() -> !apk.exists());
    }

    /** A registry server that is down does not stop the start; stage events wait in the queue. */
    @Test public void failedStarterDoesNotStopTheStart() throws Exception {
        routes.stageDown = true;
        // With registryDown still true, the start can only use this saved registry; the empty
        // settings list allows nothing there.
        app.getSharedPreferences("svyaz_ui_registry", 0).edit().putString("raw",
                "{\"elements\":[{\"id\":\"saved\",\"action\":\"app.chat\"}],"
                + "\"screens\":{\"settings\":[]}}").commit();
        new ConfigStore(app).setSeenVersion(305, "1.305");

        app.onCreate();

        assertNotNull(UiRegistry.element("saved"));
        assertFalse(UiRegistry.allows("settings", "harness"));
        // The stage route has turned down at least one post, so the events were tried and stay
        // queued.
        waitFor(() -> routes.refused > 0);
        String dev = Checkin.deviceId(app);
        assertTrue(routes.stages(dev).isEmpty());

        routes.stageDown = false;
        // Sends the queued events again now that the route accepts them; exactly the two events
        // must arrive.
        StageReport.flush(app);
        waitFor(() -> routes.stages(dev).size() == 2);
    }

    /**
     * Counts log lines equal to the whole line, method, host and path together.
     */
    private static int count(String line) {
        synchronized (server) {
            int n = 0;
            for (String l : server.log) if (l.equals(line)) n++;
            return n;
        }
    }

    /**
     * Polls every 50 ms and fails the test with an AssertionError after about 10 s.
     */
    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        long until = System.currentTimeMillis() + 10_000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("не дождался");
            Thread.sleep(50);
        }
    }
}
