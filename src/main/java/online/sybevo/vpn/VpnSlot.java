/*
 * Records losing the device's single VPN slot to another app as two ConfigStore strings: the
 * holder as "label (pkg)" and the loss time in epoch milliseconds, with "" and "0" meaning not
 * lost. markLost and clearLost write both keys; isLost and lostAt parse the time and treat
 * unparsable text as not lost. currentHolder prefers the stored holder and otherwise detects one
 * through holder, which scans networks with VPN transport and resolves the owner uid to a label
 * through ownerOf, storing any foreign holder it finds. appName and statusText turn a holder into
 * display text, while laneNote and vpnApps describe the active network and list installed apps
 * that declare a VPN service.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Единственный VPN-слот устройства: Android держит один активный VPN.
 * Здесь — кто занял слот (чужое приложение) и когда мы его потеряли.
 */
public final class VpnSlot {

    static final String K_LOST = "vpn_slot_lost";       // владелец (label (pkg))
    static final String K_LOST_AT = "vpn_slot_lost_at"; // мс эпохи потери; "0" = не потеряли

    private VpnSlot() { }

    /** Слот занял чужой VPN — запоминаем владельца и время. */
    public static void markLost(Context cx, String holder) {
        if (cx == null) { return; }
        // Each call opens a new ConfigStore over the application context; this class keeps no
        // state of its own.
        ConfigStore s = new ConfigStore(cx.getApplicationContext());
        // A null holder is stored as "", but the time is still written, so isLost becomes true
        // with an empty holder.
        s.putS(K_LOST, holder == null ? "" : holder.trim());
        s.putS(K_LOST_AT, String.valueOf(System.currentTimeMillis()));
    }

    public static void clearLost(Context cx) {
        if (cx == null) { return; }
        ConfigStore s = new ConfigStore(cx.getApplicationContext());
        s.putS(K_LOST, "");
        // Writing "0" makes isLost false and lostAt return 0.
        s.putS(K_LOST_AT, "0");
    }

    /** Слот потерян (есть отметка времени потери). */
    public static boolean isLost(Context cx) {
        if (cx == null) { return false; }
        ConfigStore s = new ConfigStore(cx.getApplicationContext());
        try {
            // Only a positive parsed time counts as lost; "abc" throws and gives false, and a
            // negative value also gives false.
            return Long.parseLong(
                s.getS(K_LOST_AT, "0")) > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Запомненный владелец слота или "". */
    public static String lostHolder(Context cx) {
        if (cx == null) { return ""; }
        return new ConfigStore(cx.getApplicationContext())
            .getS(K_LOST, "");
    }

    /** Когда слот потерян (мс эпохи; 0 — не потерян). */
    public static long lostAt(Context cx) {
        if (cx == null) { return 0; }
        try {
            return Long.parseLong(
                new ConfigStore(cx.getApplicationContext())
                    .getS(K_LOST_AT, "0"));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /** Запомненный владелец; если его нет — текущий чужой VPN,
     *  который тут же запоминается. */
    public static String currentHolder(Context cx) {
        String lost = lostHolder(cx);
        // A stored holder is returned even if no other VPN is active right now; only clearLost
        // resets it.
        if (!lost.isEmpty()) { return lost; }
        String h = holder(cx);
        // Detecting a foreign VPN has a side effect: it is stored with the current time, so isLost
        // becomes true from here on.
        if (!h.isEmpty()) { markLost(cx, h); }
        return h;
    }

    /** «Имя (пакет)» → «Имя». */
    public static String appName(String holder) {
        String h = holder == null ? "" : holder.trim();
        // "Foo VPN (com.foo)" has " (" at index 7 and gives "Foo VPN"; a bare "com.foo" has no "
        // (" and is returned unchanged, and i > 0 leaves text that starts with " (" untouched.
        int i = h.lastIndexOf(" (");
        return i > 0 && h.endsWith(")") ? h.substring(0, i).trim() : h;
    }

    public static String statusText(String holder) {
        String name = appName(holder);
        return name.isEmpty()
            ? "VPN отключён другим приложением"
            : "VPN отключён другим приложением (" + name + ")";
    }

    /** Короткое описание активной сети для журнала. */
    static String laneNote(Context cx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) cx.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) { return "сеть неизвестна"; }
            Network active = cm.getActiveNetwork();
            NetworkCapabilities nc = active == null
                ? null : cm.getNetworkCapabilities(active);
            if (nc == null) { return "сети нет"; }
            // VPN is tested before Wi-Fi and cellular, so a network carrying both VPN and Wi-Fi
            // transports is reported as under another VPN.
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return "сеть под чужим VPN";
            }
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "сеть wifi";
            }
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "сеть мобильная";
            }
            return "сеть есть";
        } catch (Throwable ignored) {
            return "сеть неизвестна";
        }
    }

    /** Владелец чужого активного VPN («label (pkg)») или "", если VPN
     *  нет, он наш или владелец не виден. */
    public static String holder(Context cx) {
        if (cx == null) { return ""; }
        try {
            Context app = cx.getApplicationContext();
            ConnectivityManager cm = (ConnectivityManager)
                app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) { return ""; }
            // Сначала активная сеть, затем остальные.
            List<Network> nets = new ArrayList<>();
            Network active = cm.getActiveNetwork();
            if (active != null) { nets.add(active); }
            for (Network n : cm.getAllNetworks()) {
                if (n != null && !nets.contains(n)) { nets.add(n); }
            }
            for (Network n : nets) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    String owner = ownerOf(app, nc);
                    // A VPN whose owner cannot be resolved, below API 29 or with an unknown uid,
                    // is skipped in favour of the next network.
                    if (owner.isEmpty()) { continue; }
                    // Our own VPN, matched by the "(package)" suffix, stops the scan at once with
                    // "" and does not look at later networks.
                    if (owner.endsWith("(" + app.getPackageName() + ")")) { return ""; }
                    return owner;
                }
            }
        } catch (Throwable ignored) { }
        return "";
    }

    /** Владелец сети по ownerUid (API 29+): «label (pkg)», pkg или "". */
    private static String ownerOf(Context cx, NetworkCapabilities nc) {
        try {
            // getOwnerUid exists only from API 29.
            if (Build.VERSION.SDK_INT < 29) { return ""; }
            int uid = nc.getOwnerUid();
            // A non-positive uid, such as when the owner is not reported, counts as no owner.
            if (uid <= 0) { return ""; }
            PackageManager pm = cx.getPackageManager();
            String[] pkgs = pm.getPackagesForUid(uid);
            if (pkgs == null || pkgs.length == 0) { return ""; }
            // A shared uid can map to several packages; only the first one is used.
            String pkg = pkgs[0];
            try {
                CharSequence label = pm.getApplicationLabel(
                    pm.getApplicationInfo(pkg, 0));
                if (label != null && label.length() > 0) {
                    return label.toString() + " (" + pkg + ")";
                }
            } catch (Exception ignored) { }
            // When the label lookup fails or gives an empty label, only the package name is
            // returned.
            return pkg;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Установленные приложения (кроме нашего) с VPN-сервисом —
     *  отсортированные имена без повторов. */
    public static List<String> vpnApps(Context cx) {
        List<String> out = new ArrayList<>();
        if (cx == null) { return out; }
        try {
            Context app = cx.getApplicationContext();
            PackageManager pm = app.getPackageManager();
            // GET_SERVICES is what fills pi.services; without it the service array is not
            // populated.
            for (PackageInfo pi : pm.getInstalledPackages(PackageManager.GET_SERVICES)) {
                if (pi == null || pi.packageName == null) { continue; }
                if (pi.packageName.equals(app.getPackageName())) { continue; }
                ServiceInfo[] services = pi.services;
                if (services == null) { continue; }
                for (ServiceInfo si : services) {
                    // A service guarded by the VPN bind permission marks the package as a VPN app;
                    // the break after it adds each package at most once, and contains() also drops
                    // packages that share a label.
                    if (si != null && "android.permission.BIND_VPN_SERVICE".equals(si.permission)) {
                        String name;
                        try {
                            CharSequence label = pm.getApplicationLabel(
                                pm.getApplicationInfo(pi.packageName, 0));
                            // A null label falls back to the package name.
                            name = label == null ? pi.packageName : label.toString();
                        } catch (Exception ignored) {
                            name = pi.packageName;
                        }
                        if (!out.contains(name)) { out.add(name); }
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // A failure partway through keeps the names gathered so far, and they are still sorted
            // below.
            Log.w("SVYAZ-SLOT", "список VPN-приложений не собрался: " + t);
        }
        // Natural String order is case-sensitive, so uppercase names sort before lowercase ones.
        Collections.sort(out);
        return out;
    }
}
