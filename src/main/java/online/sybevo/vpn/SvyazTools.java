/*
 * Offers the assistant two tools, "goto" for opening an app section and "vpn" for switching the
 * tunnel on or off. specs builds a JSON-schema parameter object for each tool and registers a
 * handler through ToolSpecs.write. Each handler calls goTo or vpn, and those return a plain
 * string, never an exception. res then turns that string into a success or failure result. Both
 * actions depend on the stored application context and report a message instead of acting when it
 * is null.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import online.sybevo.harness.tools.DeviceTools;
import online.sybevo.harness.tools.ToolContext;
import online.sybevo.harness.tools.ToolPlugin;
import online.sybevo.harness.tools.ToolResult;
import online.sybevo.harness.tools.ToolSpec;
import online.sybevo.harness.tools.ToolSpecs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Инструменты помощника для этого приложения: ходить по разделам и переключать «Связь».
 */
public final class SvyazTools implements ToolPlugin {

    /**
     * Null only when the constructor received null, and both goTo and vpn check for that before
     * acting.
     */
    private final Context app;

    public SvyazTools(Context context) {
        this.app = context == null ? null : context.getApplicationContext();
    }

    @Override public String getId() { return "svyaz"; }

    @Override
    public List<ToolSpec> specs(ToolContext ctx) {
        List<ToolSpec> out = new ArrayList<>();
        // If either spec throws JSONException, the plugin offers no tools at all rather than just
        // the one that built.
        try {
            out.add(gotoSpec());
            out.add(vpnSpec());
        } catch (JSONException e) {
            return Collections.emptyList();
        }
        return out;
    }

    // --- открыть раздел приложения ---------------------------------------------------

    private ToolSpec gotoSpec() throws JSONException {
        // Ключи — id разделов, подписи — то, как их читает человек.
        JSONArray sections = new JSONArray(Arrays.asList(
                "home", "browser", "chat", "terminal", "settings", "data", "news"));
        // The enum lists only the English ids, but goTo also accepts the Russian titles, so
        // callers that skip the schema still get a match.
        org.json.JSONObject property = new org.json.JSONObject()
                .put("type", "string")
                .put("enum", sections)
                .put("description", "home=Главное, browser=Браузер, chat=Чат, terminal=Терминал,"
                        + " settings=Настройки, data=Данные, news=Новости");
        org.json.JSONObject params = new org.json.JSONObject()
                .put("type", "object")
                .put("properties", new org.json.JSONObject().put("section", property))
                .put("required", new JSONArray().put("section"));
        return ToolSpecs.write("goto",
                "Перейти в раздел «Связи»",
                "перейти в раздел приложения: Главное, Браузер, Чат, Терминал, Настройки, Данные, Новости",
                params,
                (args, ctx) -> res(goTo(args.optString("section", ""))));
    }

    String goTo(String raw) {
        // Trimming and lowercasing let " Чат " or "CHAT" match a case label.
        String key = raw == null ? "" : raw.trim().toLowerCase();
        Class<?> screen;
        String id;
        switch (key) {
            case "home": case "главное":   screen = MainActivity.class;     id = "home"; break;
            case "browser": case "браузер": screen = BrowserActivity.class;  id = "browser"; break;
            case "chat": case "чат":        screen = ChatActivity.class;     id = "chat"; break;
            case "terminal": case "терминал": screen = TerminalActivity.class; id = "terminal"; break;
            case "settings": case "настройки": screen = SettingsActivity.class; id = "settings"; break;
            case "data": case "данные":     screen = DataActivity.class;     id = "data"; break;
            case "news": case "новости":    screen = NewsActivity.class;     id = "news"; break;
            default:
                return "такого раздела нет: " + raw
                        + ". Есть: Главное, Браузер, Чат, Терминал, Настройки, Данные, Новости.";
        }
        // This check comes after the switch, so an unknown section is reported even when there is
        // no context.
        if (app == null) return "нет доступа к приложению — действие недоступно";
        try {
            Intent i = new Intent(app, screen);
            // The context here is the application, not an activity, so the activity needs NEW_TASK
            // to start.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(i);
            // The current section is recorded only after startActivity returns without throwing.
            AppTools.current = id;
            return "открыл раздел «" + AppTools.sectionTitle(id) + "»";
        } catch (Exception e) {
            return "не смог открыть раздел: " + e.getMessage();
        }
    }

    // --- включить / выключить «Связь» --------------------------------------------------

    private ToolSpec vpnSpec() throws JSONException {
        org.json.JSONObject params = new org.json.JSONObject()
                .put("type", "object")
                .put("properties", new org.json.JSONObject()
                        .put("on", new org.json.JSONObject()
                                .put("type", "boolean")
                                .put("description", "true — включить связь, false — выключить")));
        return ToolSpecs.write("vpn",
                "Включить или выключить связь",
                "включить или выключить связь (VPN) в приложении",
                params,
                (args, ctx) -> res(vpn(args.optBoolean("on", true))));
    }

    /** Пустой ответ и отказ — неудача, остальное — успех. */
    private static ToolResult res(String answer) {
        // A null or blank reply becomes a failure with a fixed message instead of an empty
        // success.
        if (answer == null || answer.trim().isEmpty()) {
            return ToolResult.fail("приложение вернуло пустой ответ");
        }
        // Replies that DeviceTools.isRefusal flags fail with trimmed text, and all others succeed
        // unchanged.
        return DeviceTools.isRefusal(answer)
                ? ToolResult.fail(answer.trim())
                : ToolResult.ok(answer);
    }

    private String vpn(boolean on) {
        if (app == null) return "нет доступа к приложению — действие недоступно";
        try {
            // Any exception from AppTools.vpn is turned into a message, which res then classifies
            // like any other reply.
            return AppTools.vpn(app, on);
        } catch (Exception e) {
            return "не смог переключить связь: " + e.getMessage();
        }
    }
}
