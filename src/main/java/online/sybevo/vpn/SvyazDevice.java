package online.sybevo.vpn;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

import online.sybevo.harness.tools.DeviceAccess;
import online.sybevo.harness.tools.DeviceCap;
import online.sybevo.harness.tools.NoDeviceAccess;

/**
 * Телефон для агента: экран читается и нажимается через службу доступности
 * (SvyazA11yService), приложения и адреса открываются обычными интентами.
 * Без службы экранные действия отвечают тем же отказом, что и NoDeviceAccess.
 */
public final class SvyazDevice implements DeviceAccess {

    private final Context app;

    public SvyazDevice(Context context) {
        this.app = context.getApplicationContext();
    }

    @Override
    public boolean supports(DeviceCap cap) {
        switch (cap) {
            case OBSERVE:
            case ACTIONS:
                return AppTools.a11yOn();
            default:
                // Приложения и браузер открываются без службы.
                return true;
        }
    }

    @Override
    public String state() {
        AccessibilityService s = SvyazA11yService.instance;
        if (s == null) return NoDeviceAccess.OFF;
        AccessibilityNodeInfo root = s.getRootInActiveWindow();
        return "доступ к экрану есть: служба доступности включена, "
                + (root == null ? "активного окна сейчас нет" : "на экране " + root.getPackageName());
    }

    @Override
    public String observe(int limit) {
        AccessibilityNodeInfo root = root();
        if (root == null) return off();
        List<AccessibilityNodeInfo> all = new ArrayList<>();
        collect(root, all);
        StringBuilder out = new StringBuilder();
        int shown = 0;
        for (AccessibilityNodeInfo n : all) {
            String line = describe(n);
            if (line.isEmpty()) continue;
            if (shown == limit) break;
            out.append('\n').append("• ").append(line);
            shown++;
        }
        return "экран " + root.getPackageName() + ", элементов " + shown + ":" + out;
    }

    @Override
    public String tapText(String text) {
        AccessibilityNodeInfo root = root();
        if (root == null) return off();
        AccessibilityNodeInfo hit = byText(root, text);
        if (hit == null) return "не нашёл на экране «" + text + "»";
        return click(hit) ? "нажал «" + text + "»" : "не нажалось «" + text + "»: элемент не кликабелен";
    }

    @Override
    public String tapId(String id) {
        AccessibilityNodeInfo root = root();
        if (root == null) return off();
        for (AccessibilityNodeInfo n : nodes(root)) {
            String rid = n.getViewIdResourceName();
            if (rid != null && (rid.equals(id) || rid.endsWith(":id/" + id))) {
                return click(n) ? "нажал " + rid : "не нажалось " + rid + ": элемент не кликабелен";
            }
        }
        return "не нашёл на экране элемент с id " + id;
    }

    @Override
    public String typeText(String text, String into) {
        AccessibilityNodeInfo root = root();
        if (root == null) return off();
        AccessibilityNodeInfo field = null;
        for (AccessibilityNodeInfo n : nodes(root)) {
            if (!n.isEditable()) continue;
            if (!into.isEmpty()) {
                if (matches(n, into)) { field = n; break; }
                continue;
            }
            if (n.isFocused()) { field = n; break; }
            // Поле не названо и фокуса нет — первое поле на экране.
            if (field == null) field = n;
        }
        if (field == null) {
            return into.isEmpty() ? "нет поля для ввода на экране" : "не нашёл поле «" + into + "»";
        }
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        return field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
                ? "ввёл «" + text + "» в поле " + name(field)
                : "не ввёл текст: поле не приняло";
    }

    @Override
    public String back() {
        AccessibilityService s = SvyazA11yService.instance;
        if (s == null) return NoDeviceAccess.OFF;
        return s.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK)
                ? "нажал «назад»" : "не нажалось «назад»";
    }

    @Override
    public String scroll(boolean down) {
        AccessibilityNodeInfo root = root();
        if (root == null) return off();
        for (AccessibilityNodeInfo n : nodes(root)) {
            if (!n.isScrollable()) continue;
            boolean ok = n.performAction(down ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                    : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
            return ok ? "пролистал " + (down ? "вниз" : "вверх") : "не пролистал: дальше некуда";
        }
        return "нет прокручиваемого списка на экране";
    }

    @Override
    public String openApp(String pkg) {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(pkg);
        if (i == null) return "нет такого приложения на телефоне: " + pkg;
        app.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return "открыл приложение " + pkg;
    }

    @Override
    public String openUrl(String url) {
        AppTools.pendingUrl = url;
        app.startActivity(new Intent(app, BrowserActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return "открыл в браузере приложения: " + url;
    }

    // ---------- дерево экрана ----------

    private static AccessibilityNodeInfo root() {
        AccessibilityService s = SvyazA11yService.instance;
        return s == null ? null : s.getRootInActiveWindow();
    }

    /** Служба выключена — её отказ; включена, но окна нет — свой. */
    private static String off() {
        return SvyazA11yService.instance == null ? NoDeviceAccess.OFF : "нет активного окна на экране";
    }

    private static List<AccessibilityNodeInfo> nodes(AccessibilityNodeInfo root) {
        List<AccessibilityNodeInfo> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(AccessibilityNodeInfo n, List<AccessibilityNodeInfo> out) {
        if (n == null) return;
        out.add(n);
        for (int i = 0; i < n.getChildCount(); i++) collect(n.getChild(i), out);
    }

    /** Сначала точное совпадение текста, затем вхождение. */
    private static AccessibilityNodeInfo byText(AccessibilityNodeInfo root, String text) {
        List<AccessibilityNodeInfo> all = nodes(root);
        String want = text.toLowerCase();
        for (AccessibilityNodeInfo n : all) {
            if (label(n).toLowerCase().equals(want)) return n;
        }
        for (AccessibilityNodeInfo n : all) {
            if (!label(n).isEmpty() && label(n).toLowerCase().contains(want)) return n;
        }
        return null;
    }

    /** Нажимает сам элемент или ближайшего кликабельного предка. */
    private static boolean click(AccessibilityNodeInfo n) {
        for (AccessibilityNodeInfo p = n; p != null; p = p.getParent()) {
            if (p.isClickable()) return p.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        }
        return false;
    }

    private static boolean matches(AccessibilityNodeInfo n, String into) {
        String want = into.toLowerCase();
        String rid = n.getViewIdResourceName();
        CharSequence hint = n.getHintText();
        return (rid != null && (rid.equals(into) || rid.endsWith(":id/" + into)))
                || (hint != null && hint.toString().toLowerCase().contains(want))
                || label(n).toLowerCase().contains(want);
    }

    private static String label(AccessibilityNodeInfo n) {
        CharSequence t = n.getText();
        if (t == null || t.length() == 0) t = n.getContentDescription();
        return t == null ? "" : t.toString().trim();
    }

    private static String name(AccessibilityNodeInfo n) {
        String rid = n.getViewIdResourceName();
        CharSequence hint = n.getHintText();
        if (hint != null && hint.length() > 0) return "«" + hint + "»";
        return rid != null ? rid : "без имени";
    }

    /** Строка элемента: текст, id, границы и что с ним можно сделать; пустая — элемент немой. */
    private static String describe(AccessibilityNodeInfo n) {
        String text = label(n);
        String rid = n.getViewIdResourceName();
        boolean act = n.isClickable() || n.isEditable() || n.isScrollable();
        if (text.isEmpty() && rid == null && !act) return "";
        Rect r = new Rect();
        n.getBoundsInScreen(r);
        StringBuilder b = new StringBuilder();
        if (!text.isEmpty()) b.append('«').append(text).append("» ");
        if (rid != null) b.append("id=").append(rid).append(' ');
        b.append('[').append(r.left).append(',').append(r.top).append(',')
                .append(r.right).append(',').append(r.bottom).append(']');
        if (n.isEditable()) b.append(" поле");
        else if (n.isClickable()) b.append(" кнопка");
        if (n.isScrollable()) b.append(" список");
        return b.toString();
    }
}
