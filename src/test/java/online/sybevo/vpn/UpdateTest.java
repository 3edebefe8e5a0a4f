/*
 * Runs the updater against a local HTTP server with update routes, acting as SettingsActivity and
 * the home screen do. setUp resets the routes and fakes a phone with 2 GiB of free memory,
 * permission to install packages, and a Wi-Fi internet connection that does not go through a VPN.
 * until polls a condition while idling the main looper. openSettings relies on the check that
 * opening Settings triggers. checked and install wrap Updater's callbacks into return values, and
 * installerSays plays the package installer's reply to InstallReceiver. The tests treat 306 as the
 * installed build's version code.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import online.sybevo.stubs.StubServer;
import online.sybevo.stubs.UpdateRoutes;

/** Update check, download with resume and install, update report, rollback — as Settings drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateTest {
    private Application app;
    private ConfigStore store;
    private UpdateRoutes server;

    @Before public void setUp() throws Exception {
        server = UpdateRoutes.install(StubServer.start());
        server.reset();
        app = RuntimeEnvironment.getApplication();
        store = new ConfigStore(app);
        // Телефон с сетью, памятью и разрешением ставить пакеты.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 2L << 30 is 2,147,483,648 bytes, or 2 GiB.
        mi.availMem = 2L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(mi);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        // The capabilities are attached to the active network, the one the updater is expected to
        // look at.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    /**
     * Gives up after 30 s. Between checks it runs pending main-looper work and sleeps 20 ms so
     * background threads can move on.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("не дождался");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private SettingsActivity openSettings() throws InterruptedException {
        long before = store.updCheckedAt();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Waits for a new check unless the last one was less than a minute ago. With before = 0
        // the difference is huge, so it waits for updCheckedAt to change; a check 10 s earlier
        // returns at once.
        until(() -> store.updCheckedAt() != before || System.currentTimeMillis() - before < 60000);
        return a;
    }

    private static String text(SettingsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test public void checkOnEntryStoresAndShowsAvailableUpdate() throws Exception {
        // Publishes version code 307, name "1.307", ring "beta", with a file of 1,200,000 bytes.
        server.publish(307, "1.307", "beta", 1_200_000);
        SettingsActivity a = openSettings();
        assertEquals("available", store.updKind());
        assertEquals(307, store.updCode());
        assertEquals("1.307", store.updName());
        assertEquals("beta", store.updRing());
        assertTrue(text(a, R.id.sUpdState), text(a, R.id.sUpdState)
                .startsWith("доступна 1.307 — кнопка «Обновить» на главном (кольцо beta) · проверено "));
    }

    @Test public void outcomeKindsAndOncePerMinute() throws Exception {
        server.publish(306, "1.306", "", 1_100_000);   // сервер знает эту же сборку
        SettingsActivity a = openSettings();
        assertEquals("latest", store.updKind());
        assertEquals(306, store.updCode());
        assertTrue(text(a, R.id.sUpdState).startsWith("последняя, проверено "));

        // Второй заход в ту же минуту не спрашивает сервер; нажатие на строку — спрашивает.
        server.status(503);
        // Within the same minute, reopening Settings must leave the check time alone and never see
        // the 503.
        long at = store.updCheckedAt();
        a = openSettings();
        assertEquals(at, store.updCheckedAt());
        assertEquals("latest", store.updKind());
        // Tapping the row forces a check, which now meets the 503 and stores an error.
        a.findViewById(R.id.rowUpdState).performClick();
        until(() -> "error".equals(store.updKind()));
        assertEquals("сервер ответил 503", store.updError());
        assertTrue(text(a, R.id.sUpdState).startsWith("не смог проверить: сервер ответил 503 · проверено "));
    }

    private Updater.Info checked() throws InterruptedException {
        // A one-element array lets the lambda hand back the result; the wait ends only on a
        // non-null info.
        Updater.Info[] got = {null};
        Updater.check(app, (info, err) -> got[0] = info);
        until(() -> got[0] != null);
        return got[0];
    }

    /** Updater.install as the home screen's «Обновить» runs it; returns the error text or null. */
    private String install(Updater.Info info) throws InterruptedException {
        // The empty string marks success, keeping null free to mean "not finished yet"; it turns
        // back into null on return.
        String[] done = {null};
        Updater.install(app, info, new Updater.InstallCallback() {
            @Override public void onProgress(String message) { }
            @Override public void onDone(boolean installed, String error) { done[0] = installed ? "" : error; }
        });
        until(() -> done[0] != null);
        return done[0].isEmpty() ? null : done[0];
    }

    private void installerSays(int status, String message) throws Exception {
        // The first session's id is the request code the updater used for its status
        // PendingIntent.
        int session = app.getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId();
        // FLAG_NO_CREATE returns the PendingIntent already registered for that session instead of
        // making a new one.
        PendingIntent pi = PendingIntent.getBroadcast(app, session, new Intent(app, InstallReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        pi.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message));
        // Idling the main looper lets InstallReceiver run and show its toast before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void downloadInstallsThroughPackageInstallerAndReceiverReports() throws Exception {
        // 1,572,864 bytes is exactly 1.5 × 1,048,576, which Settings shows below as "1,5 МБ".
        server.publish(307, "1.307", "", 1_572_864);
        assertEquals(null, install(checked()));
        PackageInstaller.SessionInfo s = app.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals("online.sybevo.vpn", s.getAppPackageName());
        assertEquals(307, store.updReadyVc());

        // STATUS_FAILURE_STORAGE has the value 6, which is the number the log line shows.
        installerSays(PackageInstaller.STATUS_FAILURE_STORAGE, "нет места");
        assertEquals("Установка не удалась: нет места", ShadowToast.getTextOfLatestToast());
        // The store is flushed before its log is read.
        store.flushNow();
        assertTrue(store.log().contains("обновление: установщик вернул 6 — нет места"));
        installerSays(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("Обновление установлено", ShadowToast.getTextOfLatestToast());

        // Не поставили — настройки показывают готовый файл, и его можно удалить.
        SettingsActivity a = openSettings();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rowUpdPart).getVisibility());
        assertEquals("обновление 1.307 скачано, но не установлено · занимает 1,5 МБ", text(a, R.id.sUpdPart));
        a.findViewById(R.id.bUpdPartClear).performClick();
        assertEquals("Файл обновления удалён, освобождено 1,5 МБ", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.rowUpdPart).getVisibility());
        // After the clear button, no downloaded bytes remain.
        assertEquals(0, Updater.haveBytes(app));
    }

    @Test public void ownArchitectureFileWithoutHashInstalls() throws Exception {
        // With arm64-v8a as the only ABI, the updater should pick the arm64 file published next.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        server.publish(307, "1.307", "", 1_200_000);
        server.arch("arm64", 3071, 1_100_000);   // в version.json только url, без sha256 и size
        assertEquals(null, install(checked()));
        // The ready version stays 307, the published release, not the file's own 3071.
        assertEquals(307, store.updReadyVc());
    }

    @Test public void brokenDownloadResumesFromThePartLeft() throws Exception {
        server.publish(307, "1.307", "", 1_500_000);
        Updater.Info info = checked();
        // The next download is cut after 600,000 bytes.
        server.cutNext(600_000);
        server.apkStatus(503);   // после обрыва сервер пропал: все три попытки мимо
        String err = install(info);
        assertTrue(err, err.startsWith("сервер ответил 503 — нажми «Обновиться» ещё раз"));
        // The partial file is kept: 600,000 of 1,500,000 bytes, which Settings shows as 40 % and
        // 0,6 МБ.
        assertEquals(600_000, Updater.haveBytes(app));

        SettingsActivity a = openSettings();
        assertEquals("обновление 1.307 скачано не до конца (40 %) — докачается с этого места · занимает 0,6 МБ",
                text(a, R.id.sUpdPart));

        server.apkStatus(200);
        // Clears the recorded Range headers so the first one after this is the resume request.
        server.ranges.clear();
        assertEquals(null, install(info));
        // The resume asks from byte 600000, the first one missing, to the end.
        assertEquals("bytes=600000-", server.ranges.get(0));
        assertEquals(1_500_000, Updater.haveBytes(app));
        // A single install session, with no extra one left over from the failed attempt.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test public void updateReportGoesOnceWhenTheTunnelIsUp() throws Exception {
        // With the tunnel state "on", the report should carry tunnel "ok".
        store.setState("on");
        UpdateReporter.sendIfNew(app, store);
        // The report counts as sent once "reported_ver" in the "bpvpn" preferences reaches 306.
        until(() -> app.getSharedPreferences("bpvpn", 0).getInt("reported_ver", 0) == 306);
        JSONObject r = server.reports.get(0);
        assertEquals("after_update", r.getString("event"));
        assertEquals("ok", r.getString("tunnel"));
        assertEquals(306, r.getInt("ver"));
        // The second call must send nothing; the 300 ms sleep gives any stray send time to arrive
        // before the count is checked.
        UpdateReporter.sendIfNew(app, store);
        Thread.sleep(300);
        assertEquals(1, server.reports.size());
    }

    @Test public void rollbackInstallsPreviousVersionOrOffersManualWay() throws Exception {
        server.publish(306, "1.306", "", 1_100_000);
        // The server offers 1.305 (code 305, 1,300,000 bytes) as the version before the current
        // 306.
        server.previous(305, "1.305", 1_300_000);
        SettingsActivity a = openSettings();
        // The rollback row appears only after the previous version has been found.
        until(() -> a.findViewById(R.id.rowHelpRollback).getVisibility() == View.VISIBLE);
        assertEquals("1.305", text(a, R.id.helpRollbackVersion));
        a.findViewById(R.id.rowHelpRollback).performClick();
        // The row stays disabled while the rollback runs and is enabled again when it ends.
        until(() -> a.findViewById(R.id.rowHelpRollback).isEnabled());
        assertEquals("установщик открыт — подтверди установку 1.305", text(a, R.id.sHelpRollbackState));
        assertEquals(1_300_000, Updater.haveBytes(app));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());

        // Не вышло (установка из приложения запрещена) — предлагаем поставить вручную.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        a.findViewById(R.id.rowHelpRollback).performClick();
        // Waits both for the row to come back and for the failure dialog.
        until(() -> a.findViewById(R.id.rowHelpRollback).isEnabled() && ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Не удалось скачать прошлую версию", shadowOf(d).getTitle().toString());
        assertTrue(text(a, R.id.sHelpRollbackState).startsWith("не вышло: разреши установку"));
    }

    @Test public void noPreviousVersionMeansNoRollback() throws Exception {
        server.publish(306, "1.306", "", 1_100_000);
        SettingsActivity a = openSettings();
        until(() -> server.versionHits == 2);   // проверка обновления и поиск прошлой версии
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.rowHelpRollback).getVisibility());
        // Tapping the hidden row must start nothing: no state text appears and no download sends a
        // Range request.
        a.findViewById(R.id.rowHelpRollback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.sHelpRollbackState).getVisibility());
        assertTrue(server.ranges.isEmpty());
    }
}
