/*
 * Starts the app's background components in a fixed order when the process is created, writes a
 * boot journal once for each new version code, and on API 35 and above pads every activity's
 * content below the status bar and display cutout. Rooms startup, the diagnostics restart and the
 * journal each swallow their own failures, so those three never stop the calls after them. The
 * other start calls in onCreate are not wrapped, so an exception from any of them leaves onCreate.
 * installerName and deviceLine are package-visible helpers that describe the install source and
 * the device in one line each.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;

/**
 * Приложение «Связь»: при старте поднимает фоновые службы
 * и пишет журнал запуска новой версии.
 */
public class VpnApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // CertPin.install runs before every other start call in onCreate.
        CertPin.install();
        try { online.sybevo.vpn.Rooms.start(this); }
        catch (Throwable ignored) { /* сбой Rooms НЕ роняет запуск */ }
        startJournal();
        resumeDiag();
        UiRegistry.start(this);
        TunnelWatch.start(this);
        SupportRetry.start(this);
        Updater.onStart(this);
        StageReport.flush(this);
        GraphSync.start(this);
        topGapEdge();
    }

    /**
     * Android 15+ (API 35+) рисует окна edge-to-edge: отодвигаем
     * содержимое каждой активности от статус-бара и выреза экрана.
     */
    private void topGapEdge() {
        // Below API 35 no lifecycle callbacks are registered at all.
        if (Build.VERSION.SDK_INT < 35) { return; }
        registerActivityLifecycleCallbacks(
            new ActivityLifecycleCallbacks() {
                // Only activity creation does any work; the remaining callbacks are empty bodies
                // the interface requires.
                @Override public void onActivityCreated(Activity a,
                        Bundle b) {
                    View root = a.findViewById(
                        android.R.id.content);
                    if (root == null) { return; }
                    root.setOnApplyWindowInsetsListener(
                        (v, insets) -> {
                        // The top inset is computed for status bars and display cutout together,
                        // so a cutout taller than the status bar still pushes content below it.
                        int top = insets.getInsets(
                            WindowInsets.Type
                                .statusBars()
                            | WindowInsets.Type
                                .displayCutout()).top;
                        // Only the top padding is replaced, and only when it differs, so the left,
                        // right and bottom padding set in layouts is kept and repeated inset
                        // passes change nothing.
                        if (v.getPaddingTop() != top) {
                            v.setPadding(v.getPaddingLeft(),
                                top, v.getPaddingRight(),
                                v.getPaddingBottom());
                        }
                        // Returning the insets unconsumed lets child views still receive them.
                        return insets; // Insets не глушим
                    });
                    // Forces a first inset pass so the padding applies when the activity opens,
                    // not only on the next inset change.
                    root.requestApplyInsets();
                }
                @Override public void onActivityStarted(
                        Activity a) { }
                @Override public void onActivityResumed(
                        Activity a) { }
                @Override public void onActivityPaused(
                        Activity a) { }
                @Override public void onActivityStopped(
                        Activity a) { }
                @Override public void onActivitySaveInstanceState(
                        Activity a, Bundle b) { }
                @Override public void onActivityDestroyed(
                        Activity a) { }
            });
    }

    private void resumeDiag() {
        try {
            // With diagnostics off nothing starts; any failure to start the service is swallowed.
            if (!DiagService.enabled(this)) { return; }
            // Включённая диагностика поднимается и в новом процессе.
            startForegroundService(
                new Intent(this, DiagService.class));
        } catch (Throwable ignored) { }
    }

    private void startJournal() {
        try {
            ConfigStore s = new ConfigStore(this);
            // The journal runs once per version code. After
            // setSeenVersion(BuildConfig.VERSION_CODE, …) below, later starts return here.
            if (s.seenVersionCode() == BuildConfig.VERSION_CODE) { return; }

            // Zero means no version was ever recorded. With prev 305 and an empty stored name the
            // label is "#305"; with the name "1.305" it is "1.305 (305)".
            int prev = s.seenVersionCode();
            String prevVn = s.seenVersionName();
            String prevLabel = prevVn.isEmpty()
                ? "#" + prev : prevVn + " (" + prev + ")";
            String curLabel = "1.306 (306)";
            s.appendBoot("=== СВЯЗЬ " + curLabel + " ===");
            if (prev > 0) {
                s.appendBoot("обновление: " + prevLabel + " → " + curLabel);
            } else {
                s.appendBoot("первый запуск: " + curLabel);
            }
            s.appendBoot("устройство: " + Build.MODEL + " ("
                + Build.MANUFACTURER + "), Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + ")");
            s.appendBoot("откуда установлено: " + installerName(this));
            s.appendBoot("сеть при старте: " + netStart(this));
            // The version is saved before the stage reports, so if a report call throws, the
            // swallowed exception still leaves the journal marked as done for this version code.
            s.setSeenVersion(BuildConfig.VERSION_CODE, "1.306");
            // Отметки установки и первого запуска — только при обновлении.
            if (prev > 0 && prev != BuildConfig.VERSION_CODE) {
                StageReport.installed(this,
                    BuildConfig.VERSION_CODE,
                    "1.306");
                StageReport.firstLaunch(this,
                    BuildConfig.VERSION_CODE,
                    "1.306");
            }
        } catch (Exception ignored) { /* журнал не должен ронять запуск */ }
    }

    /** Человеческое имя установщика для журнала. Любой сбой или пустое
     *  имя — «неизвестно». */
    static String installerName(Context cx) {
        String p = null;
        try {
            PackageManager pm = cx.getPackageManager();
            // API 30 and above read the installer from InstallSourceInfo; older releases use
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= 30) {
                InstallSourceInfo i = pm.getInstallSourceInfo(cx.getPackageName());
                p = i == null ? null : i.getInstallingPackageName();
            } else {
                p = pm.getInstallerPackageName(cx.getPackageName());
            }
        } catch (Exception ignored) { p = null; }
        if (p == null || p.trim().isEmpty()) { return "неизвестно"; }
        p = p.trim();
        // Checks run in order: an exact store package, substring store matches, the two stock
        // package installers meaning a sideloaded APK, an "appmarket" substring kept with its
        // package name, and otherwise the trimmed package name itself.
        if (p.equals("com.android.vending")) { return "Google Play"; }
        // "vk.store" — тоже RuStore.
        if (p.contains("rustore") || p.contains("vk.store")) { return "RuStore"; }
        if (p.equals("com.android.packageinstaller")
            || p.equals("com.google.android.packageinstaller")) {
            return "вручную (APK)";
        }
        if (p.contains("appmarket")) { return "магазин приложений телефона (" + p + ")"; }
        return p; // неизвестный магазин — именем пакета
    }

    /** Модель и версия Android одной строкой. */
    static String deviceLine(Context cx) {
        // The same model and Android text as the journal's device line, without the SDK level.
        return Build.MODEL + " (" + Build.MANUFACTURER
            + "), Android " + Build.VERSION.RELEASE;
    }

    private static String netStart(Context cx) {
        String k = NetInfo.networkKey(cx);
        // A null, empty or "?" network key is reported as not determined yet.
        return (k == null || k.isEmpty() || "?".equals(k))
            ? "ещё не определена" : k;
    }
}
