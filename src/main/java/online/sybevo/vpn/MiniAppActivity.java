package online.sybevo.vpn;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Мини-приложение (доска задач): страница, ссылку на которую выдаёт мост
 * (AgentLink "/miniapp/token" → {"url"}), открывается во встроенном браузере.
 */
public class MiniAppActivity extends Activity {

    private WebView web;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        setContentView(web);
        setTitle("Мини-приложение");
        new Thread(() -> {
            String url = "";
            try {
                AgentLink.R r = AgentLink.post(this, "/miniapp/token", "{}");
                if (r.code == 200) url = new JSONObject(r.body).optString("url", "");
            } catch (Throwable ignored) { }
            final String page = url;
            runOnUiThread(() -> {
                // The screen may have closed, and web been destroyed, while the request ran, so
                // nothing is loaded then.
                if (isDestroyed()) return;
                if (page.startsWith("https://")) {
                    web.loadUrl(page);
                } else {
                    web.loadData("<p>мост не выдал ссылку на доску</p>",
                            "text/html; charset=utf-8", "utf-8");
                }
            });
        }, "miniapp-link").start();
    }

    @Override protected void onDestroy() {
        web.destroy();
        super.onDestroy();
    }
}
