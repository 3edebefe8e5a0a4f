/*
 * Checks the support features against SupportRoutes on the stub server. These cover sending the
 * journal with a ticket and sharing it as a file, and queuing a packet while the server answers
 * 503, then sending it when a network callback fires. They also cover refusing a packet whose code
 * disagrees with its pid, drawing the support code as a scannable QR, restarting the diagnostics
 * channel at boot, giving the RST check a verdict in words, and delivering complaint and state
 * reports. setUp resets the routes' static switches and writes a journal holding a key and an
 * error code, so tests can check the key is masked and the error kept.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import online.sybevo.stubs.StubServer;
import online.sybevo.stubs.SupportRoutes;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Journal to support, support code with QR, remote diagnostics with the RST check, reports. */
@RunWith(RobolectricTestRunner.class)
// A plain Application: VpnApp's own starters (network, rooms, sync) stay out of this test.
@Config(application = Application.class)
public class SupportTest {

    private Application app;
    private ConfigStore store;

    @Before
    public void setUp() throws Exception {
        SupportRoutes.install(StubServer.start());
        // The routes' switches are static and outlive a test, so each test starts from the server
        // answering normally.
        SupportRoutes.journalDown = false;
        SupportRoutes.rstMode = "answer";
        // Support's gap state is reset through a static call before every test, and again before
        // the retry test resends.
        Support.resetGapForTest();
        app = RuntimeEnvironment.getApplication();
        store = new ConfigStore(app);
        // The key's user part "0a1b2c3d" is what the tests later require to be absent from
        // anything sent, with "ключ скрыт" in its place.
        store.appendLog("ключ получен: vless://0a1b2c3d@node.example:443?sni=x");
        store.appendLog("туннель: ошибка E-TLS-2");
        // The appended lines are forced out here so JournalActivity, the packet builder and
        // DiagService all read them.
        store.flushNow();
    }

    /** Runs the main looper until cond holds (background threads post their results there). */
    private static void waitFor(BooleanSupplier cond) throws Exception {
        // This allows at most 400 rounds of 50 ms, about 20 seconds. Each round idles the main
        // looper so posted results are delivered before the condition is checked again. The assert
        // after the loop fails the test if the condition still does not hold.
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void journalGoesToSupportWithTicketAndSharesAsFile() throws Exception {
        // setup() takes the activity through create, start and resume, so the log view is already
        // filled when it is read.
        JournalActivity a = Robolectric.buildActivity(JournalActivity.class).setup().get();
        assertTrue(text(a, R.id.jLog).contains("E-TLS-2"));
        a.findViewById(R.id.jSupport).performClick();
        waitFor(() -> text(a, R.id.jStatus).startsWith("отправлено"));
        String status = text(a, R.id.jStatus);
        JSONObject got = null;
        // The server may hold packets from earlier tests, so the matching one is the packet whose
        // code appears in the status line.
        for (JSONObject p : SupportRoutes.journals.values()) {
            if (status.contains("код " + p.getString("code"))) got = p;
        }
        // The trailing space keeps the ticket check exact: ticket 12 would otherwise match a
        // status reading "№ обращения 123".
        assertTrue(status, got != null && status.contains("№ обращения " + got.getInt("ticket") + " "));
        assertTrue(got.getString("journal").contains("ключ скрыт"));
        // The whole stored packet is checked, not only its journal field, so no field may carry
        // the key's user part.
        assertFalse(got.toString().contains("0a1b2c3d"));
        // Zero pending means the successful send also emptied the queue.
        assertEquals(0, Support.pending(a));

        a.findViewById(R.id.jShare).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // Share starts a chooser, and the actual send intent with the file URI is nested in its
        // EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(SupportFileProvider.AUTHORITY, uri.getAuthority());
        // Opening the URI through the content resolver shows that SupportFileProvider serves the
        // file under its authority.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            String file = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(file.startsWith("СВЯЗЬ — журнал для поддержки\nкод сводки: " + got.getString("code")));
            assertTrue(file.contains("E-TLS-2"));
        }
    }

    @Test
    public void queuedPacketIsSentWhenTheNetworkReturns() throws Exception {
        // With journalDown set, the route answers 503. The send fails but keeps its packet, so
        // exactly one is pending.
        SupportRoutes.journalDown = true;
        Support.Result r = Support.send(app);
        assertFalse(r.ok);
        assertEquals("сервер ответил 503", r.error);
        assertEquals(1, Support.pending(app));

        SupportRoutes.journalDown = false;
        Support.resetGapForTest();
        // A new test is a new process: SupportRetry starts once per process, and an earlier test's
        // VpnApp (same JVM) has started it with its own application's network callback.
        java.lang.reflect.Field started = SupportRetry.class.getDeclaredField("started");
        started.setAccessible(true);
        started.setBoolean(null, false);
        // start registers a network callback with this application's ConnectivityManager, and the
        // loop below calls it directly.
        SupportRetry.start(app);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Calling onAvailable on every registered callback simulates the network coming back,
        // which triggers the queued send.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(cm.getActiveNetwork());
        }
        waitFor(() -> Support.pending(app) == 0);
        // The server keys journals by pid, so finding r.pid shows the packet queued by the failed
        // send is the one that arrived.
        assertTrue(SupportRoutes.journals.containsKey(r.pid));
    }

    @Test
    public void refusedPacketStaysQueued() throws Exception {
        SupportPacket p = SupportPacket.build(app, null);
        // With the code replaced, it no longer matches the pid, so the server refuses the packet.
        // It is not stored and stays in the queue, with pending 1.
        p.json = new JSONObject(p.json).put("code", "0000-0000").toString();
        Support.Result r = Support.send(app, p);
        assertFalse(r.ok);
        assertEquals("код пакета не совпал с pid", r.error);
        assertEquals(1, r.pending);
        assertFalse(SupportRoutes.journals.containsKey(p.pid));
    }

    @Test
    public void supportCodeScreenShowsCodeAndReadableQr() throws Exception {
        // The QR payload checked below is the summary followed by " k=" and the code.
        Intent i = new Intent(app, SupportCodeActivity.class)
                .putExtra(SupportCodeActivity.EXTRA_CODE, "7K3M-9PQR")
                .putExtra(SupportCodeActivity.EXTRA_SUMMARY, "SVYAZ 1.306(306) err=E-NONE");
        SupportCodeActivity a = Robolectric.buildActivity(SupportCodeActivity.class, i).setup().get();
        waitFor(() -> text(a, R.id.kQrNote).startsWith("наведи камеру"));
        assertEquals("7K3M-9PQR", text(a, R.id.kCode));
        QrView qr = a.findViewById(R.id.kQr);
        assertEquals(View.VISIBLE, qr.getVisibility());
        java.lang.reflect.Field f = QrView.class.getDeclaredField("m");
        f.setAccessible(true);
        // The module matrix is read from QrView's private field m, so decoding checks what the
        // view would draw.
        boolean[][] m = (boolean[][]) f.get(qr);
        // The side adds a 4-module margin on each edge: a 25-module matrix becomes a 33-pixel
        // square of white pixels.
        int n = m.length, side = n + 8;
        int[] px = new int[side * side];
        java.util.Arrays.fill(px, 0xFFFFFFFF);
        // Each dark module becomes one black pixel, shifted by the 4-pixel margin in both
        // directions.
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) if (m[y][x]) px[(y + 4) * side + x + 4] = 0xFF000000;
        // PURE_BARCODE tells ZXing the image holds only the code and its margin, so one pixel per
        // module is enough to decode.
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(side, side, px))), java.util.Map.of(
                com.google.zxing.DecodeHintType.PURE_BARCODE, true)).getText();
        assertEquals("SVYAZ 1.306(306) err=E-NONE k=7K3M-9PQR", read);
    }

    @Test
    public void bootRestartsDiagChannelThatAnswersWithCleanJournal() throws Exception {
        DiagService.setEnabled(app, true);
        // Clearing the started services here ensures the next started service is the one launched
        // by the boot receiver.
        shadowOf(app).clearStartedServices();
        // The route queues a "journal" request for this device and returns its id; the service's
        // answer is later stored under that id.
        String id = SupportRoutes.ask(Checkin.deviceId(app), "journal");
        new DiagBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DiagService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, as the system would
        // after the receiver's start.
        ServiceController<DiagService> sc = Robolectric.buildService(DiagService.class, started).create().startCommand(0, 1);
        try {
            waitFor(() -> SupportRoutes.answers.containsKey(id));
            String journal = SupportRoutes.answers.get(id).getString("text");
            assertTrue(journal.contains("ключ скрыт") && journal.contains("E-TLS-2"));
            assertFalse(journal.contains("0a1b2c3d"));
            assertTrue(DiagService.registered(app));
            assertFalse(DiagService.deviceName(app).isEmpty());
            assertTrue(DiagService.lastSeen(app) > 0);
            assertEquals("", DiagService.lastError(app));
        } finally {
            DiagService.setEnabled(app, false);
            sc.destroy();
        }
    }

    /** The RST check as Settings runs it: start, probe the given port, report, verdict in words. */
    private String rstCheck() throws Exception {
        // Only the host of this URL is used; RstDiag.host extracts it, and the report must echo it
        // back as the sni.
        String url = "https://example-vpn.example/vpn/app/diag";
        DiagService.Reply s = DiagService.post(app, "/rst/start", "{}");
        assertTrue(s.text, s.ok());
        JSONObject o = new JSONObject(s.text);
        RstProbe.Result r = RstProbe.run(RstDiag.host(url), o.getInt("port"), 4000, 3000);
        // The report ties the probe result to the session with the id from /rst/start and carries
        // the probe's error, time and byte counts.
        JSONObject body = new JSONObject().put("id", o.getString("id")).put("err", r.serverErr())
                .put("ms", r.ms).put("sent", r.sent).put("recv", r.recv);
        DiagService.Reply rep = DiagService.post(app, "/rst/report", body.toString());
        JSONObject res = new JSONObject(rep.text);
        assertEquals(RstProbe.HELLO_SIZE, res.getInt("hello_bytes"));
        assertEquals("example-vpn.example", res.getString("sni"));
        return RstDiag.screen(res.getString("verdict"), 0);
    }

    @Test
    public void rstCheckGivesVerdictInWords() throws Exception {
        // bind must succeed before either check, because both checks post through DiagService.
        assertTrue(DiagService.bind(app).ok);
        assertEquals("закрыл телефон, не фильтр", rstCheck());
        // With rstMode "reset" the route makes the server side reset the connection, and the
        // verdict shown changes accordingly.
        SupportRoutes.rstMode = "reset";
        assertEquals("RST от сервера", rstCheck());
    }

    @Test
    public void complaintAndStateReportReachTheServer() throws Exception {
        // The callback arrives on another thread, so a latch with a 20-second limit waits for it.
        CountDownLatch done = new CountDownLatch(1);
        String[] voice = new String[1];
        Report.send(app, store, "youtube", "не грузит", (ok, v) -> { voice[0] = v; done.countDown(); });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals("Спасибо, передал", voice[0]);
        JSONObject last = SupportRoutes.reports.get(SupportRoutes.reports.size() - 1);
        assertEquals(Checkin.deviceId(app), last.getString("id"));
        assertEquals("не грузит", last.getString("note"));

        // No token yet: the server answers 401, the phone registers and sends again.
        StateReport.publish(app, store, "on", "");
        String dev = Checkin.deviceId(app);
        waitFor(() -> SupportRoutes.states.containsKey(dev));
        assertEquals("on", SupportRoutes.states.get(dev).getString("state"));
        // A non-empty token after the report shows the phone registered when it got the 401.
        assertFalse(store.devToken().isEmpty());
    }

    /** A connection that fails: the state report carries the error text the user sees. */
    @Test
    public void failedConnectionReportsItsErrorText() throws Exception {
        VpnTesting.wifi("Home", false);
        // The key's user part is not a UUID, so starting the tunnel ends in the "error" state.
        store.setKey("vless://not-a-uuid@entry.example:443?type=tcp", ConfigStore.SRC_MANUAL);
        List<String> states = VpnTesting.states();
        ServiceController<TunnelService> svc = VpnTesting.start(new Intent(TunnelService.ACTION_START), states);
        assertEquals("error", store.state());
        String dev = Checkin.deviceId(app);
        // The wait ends only when the published state carries the same error text that the store
        // shows the user.
        waitFor(() -> SupportRoutes.states.containsKey(dev)
                && store.lastError().equals(SupportRoutes.states.get(dev).optString("error")));
        VpnTesting.stop(svc, states);
    }
}
