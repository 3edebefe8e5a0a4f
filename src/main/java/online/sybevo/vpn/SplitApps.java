/*
 * Lists installed apps for the split-tunnel picker and checks which stored package names are still
 * installed. list takes the PackageManager's installed applications, drops the app's own package,
 * keeps only packages with a launcher activity unless system apps are requested, and sorts by
 * label. installedOnly filters a given list of names. Lookup failures give empty or shorter
 * results instead of exceptions.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class SplitApps {

    /**
     * One picker entry. A null or blank label is replaced by pkg, so sorting and filtering always
     * have text to compare.
     */
    public static final class App {
        public final String pkg;
        public final String label;
        public final boolean system;

        App(String pkg, String label, boolean system) {
            this.pkg = pkg;
            this.label = label == null || label.trim().isEmpty() ? pkg : label;
            this.system = system;
        }
    }

    private SplitApps() {
    }

    public static List<App> list(Context context, boolean includeSystem) {
        List<App> out = new ArrayList<>();
        if (context == null) {
            return out;
        }

        Context app = context.getApplicationContext();
        PackageManager pm = app.getPackageManager();
        if (pm == null) {
            return out;
        }

        String own = app.getPackageName();
        Set<String> launchers = launcherPackages(pm);
        List<ApplicationInfo> installed;
        try {
            installed = pm.getInstalledApplications(0);
        } catch (Throwable ignored) {
            return out;
        }
        if (installed == null) {
            return out;
        }

        for (ApplicationInfo info : installed) {
            if (info == null || info.packageName == null) {
                continue;
            }
            if (own != null && own.equals(info.packageName)) {
                continue;
            }
            // The flag is recorded but plays no part in filtering. Without includeSystem, a system
            // app with a launcher entry is still listed, and a non-system app without one is not.
            boolean system = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (!includeSystem && !launchers.contains(info.packageName)) {
                continue;
            }
            out.add(new App(info.packageName, label(pm, info), system));
        }

        // Sorted case-insensitively by label, with the package name breaking ties. For example,
        // "alpha" comes before "Beta", and two apps both labelled "Mail" are ordered by package.
        Collections.sort(out, new Comparator<App>() {
            @Override
            public int compare(App left, App right) {
                int cmp = left.label.toLowerCase(Locale.ROOT)
                        .compareTo(right.label.toLowerCase(Locale.ROOT));
                return cmp == 0 ? left.pkg.compareTo(right.pkg) : cmp;
            }
        });
        return out;
    }

    /**
     * Keeps input order and duplicates. A name survives only if getApplicationInfo returns without
     * throwing, so uninstalled, null or blank names are dropped; a null PackageManager yields an
     * empty list.
     */
    public static List<String> installedOnly(Context context, List<String> packages) {
        if (context == null || packages == null || packages.isEmpty()) {
            return Collections.emptyList();
        }
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<String> out = new ArrayList<>();
        for (String pkg : packages) {
            if (pkg == null || pkg.trim().isEmpty() || pm == null) {
                continue;
            }
            try {
                pm.getApplicationInfo(pkg, 0);
                out.add(pkg);
            } catch (Throwable ignored) {
            }
        }
        return out;
    }

    /**
     * Collects packages owning an ACTION_MAIN/CATEGORY_LAUNCHER activity. On failure it returns
     * whatever was collected, possibly nothing, and then list without system apps returns nothing.
     */
    private static Set<String> launcherPackages(PackageManager pm) {
        Set<String> out = new HashSet<>();
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
            if (apps == null) {
                return out;
            }
            for (ResolveInfo item : apps) {
                if (item == null || item.activityInfo == null || item.activityInfo.packageName == null) {
                    continue;
                }
                out.add(item.activityInfo.packageName);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    private static String label(PackageManager pm, ApplicationInfo info) {
        try {
            CharSequence label = info.loadLabel(pm);
            return label == null ? info.packageName : label.toString();
        } catch (Throwable ignored) {
            return info.packageName;
        }
    }
}
