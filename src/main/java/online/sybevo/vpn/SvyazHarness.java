package online.sybevo.vpn;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import online.sybevo.harness.tools.DeviceTools;
import online.sybevo.harness.tools.ToolContext;
import online.sybevo.harness.tools.ToolContexts;
import online.sybevo.harness.tools.ToolPlugin;
import online.sybevo.harness.tools.ToolPlugins;
import online.sybevo.harness.tools.ToolRegistry;
import online.sybevo.harness.tools.ToolSpec;
import online.sybevo.harness.tools.ToolsV1;

import org.json.JSONObject;

/**
 * Мост харнесса и приложения: реестр инструментов агента (ToolsV1, телефон, плагины «Связи»)
 * и снимок состояния приложения для app_state.
 */
public final class SvyazHarness {

    private SvyazHarness() {}

    /** Реестр под готовый контекст цикла: базовые инструменты, телефон, затем плагины. */
    public static ToolRegistry registry(Context c, ToolContext ctx) {
        List<ToolSpec> base = new ArrayList<>(ToolsV1.INSTANCE.build());
        base.addAll(DeviceTools.INSTANCE.build(ctx.getDevice()));
        // note_add из ActionTools заменяет одноимённый из ToolsV1: плагины идут позже.
        List<ToolPlugin> plugins = Arrays.asList(
                new SvyazTools(c), new ActionTools(c, new SqlGraph(c)), new WebTools(c));
        return ToolPlugins.registry(base, plugins, ctx);
    }

    /** Тот же реестр для списка инструментов в промпте — со своим простым контекстом. */
    public static ToolRegistry registry(Context c) {
        File work = new File(c.getFilesDir(), "work");
        return registry(c, ToolContexts.minimal(c.getPackageName(), "1.306", work, new SvyazDevice(c)));
    }

    /** Что сейчас в приложении: раздел, связь, серверы, ключ, версия, доступ к экрану. */
    public static JSONObject appState(Context c) {
        JSONObject o = new JSONObject();
        try {
            ConfigStore store = new ConfigStore(c);
            TunnelState.Snapshot s = TunnelState.snapshot(c);
            o.put("version", "1.306");
            o.put("section", AppTools.currentSection());
            o.put("tunnel", s.state);
            o.put("tunnel_text", TunnelState.agentLine(s));
            o.put("node", s.node);
            o.put("servers", Nodes.cachedList(c).size());
            o.put("key", store.hasKey());
            o.put("screen_access", AppTools.a11yState(c));
        } catch (Exception e) {
            // Снимок отдаём хотя бы с теми полями, что успели собраться.
        }
        return o;
    }
}
