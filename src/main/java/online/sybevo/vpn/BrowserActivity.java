/*
 * Hosts an in-app WebView browser whose pages see the time zone and language chosen from the
 * stored location, and where the page's WebRTC constructor throws. onCreate picks tz, lang and
 * country from ConfigStore, configures the WebView, wires the toolbar buttons to go, back, reload
 * and home, then loads a one-shot pending URL or the bundled start page. The WebViewClient calls
 * inject at page start and finish, so the overrides are evaluated again on each navigation. The
 * static live reference lets clearWebCache reach the current WebView without keeping it alive, and
 * onDestroy resets that reference before destroying the view.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * Простой браузер на системном WebView.
 *
 * Дополнительно:
 * - открывает отложенный URL из AppTools или стартовую страницу start.html;
 * - инжектит JS, который подменяет Date().getTimezoneOffset, Intl,
 *   navigator.language(s) и блокирует WebRTC, чтобы сайты видели
 *   часовой пояс и язык выбранной страны, а не телефона.
 */
public class BrowserActivity extends Activity {

    private WebView web;
    private EditText addr;
    private ProgressBar progress;
    private TextView state;
    /**
     * These defaults match the non-"tr" branch in onCreate, which overwrites all three before
     * inject can first run.
     */
    private String tz = "Europe/Warsaw";
    private String lang = "pl-PL";
    private String country = "Польша";

    /** Последний живой WebView: его история и данные форм чистятся в clearWebCache. */
    private static WeakReference<WebView> live = new WeakReference<WebView>(null);

    private static final String HOME = "file:///android_asset/start.html";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_browser);
        Nav.bind(this, 0);
        BackCompat.register(this, this::back);

        ConfigStore s = new ConfigStore(this);
        // Any other stored location, including null, falls to the Polish values, since
        // equalsIgnoreCase returns false for null.
        if ("tr".equalsIgnoreCase(s.loc())) {
            tz = "Europe/Istanbul"; lang = "tr-TR"; country = "Турция";
        } else {
            tz = "Europe/Warsaw"; lang = "pl-PL"; country = "Польша";
        }

        web = findViewById(R.id.brWeb);
        // Published right after lookup so that clearWebCache, while this screen exists, can clear
        // its history; a newer instance replaces an older one's reference.
        live = new WeakReference<WebView>(web);
        addr = findViewById(R.id.brAddr);
        progress = findViewById(R.id.brProgress);
        state = findViewById(R.id.brState);
        // Only the exact value "on" counts as connected; it picks the status suffix and decides
        // whether the warning toast is shown at the end of onCreate.
        boolean conn = "on".equals(s.state());
        state.setText(country + " · " + tz
                + (conn ? " · через туннель" : " · туннель выключен"));

        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        // HOME still loads, because WebView serves android_asset URLs regardless of this flag.
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setMediaPlaybackRequiresUserGesture(true);
        ws.setSupportMultipleWindows(false);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setTextZoom(100);
        // A fixed mobile user-agent replaces the device default, so every page sees the same
        // browser identity whatever the phone is.
        ws.setUserAgentString("Mozilla/5.0 (Linux; Android 13; Pixel 7) "
                + "AppleWebKit/537.36 (KHTML, like Gecko) "
                + "Chrome/120.0.0.0 Mobile Safari/537.36");

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        web.setWebViewClient(new WebViewClient() {
            // Injecting at page start gives the new page the overrides early; the call at finish
            // applies them again after the document has loaded.
            @Override public void onPageStarted(WebView v, String url, Bitmap f) {
                inject(v);
            }
            @Override public void onPageFinished(WebView v, String url) {
                inject(v);
                // The start page shows an empty address field instead of its asset URL.
                addr.setText(isHome(url) ? "" : url);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) {
                // The bar is hidden once progress reaches 100.
                progress.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
                progress.setProgress(p);
            }
        });

        findViewById(R.id.brGo).setOnClickListener(vv -> go(addr.getText().toString()));
        addr.setOnEditorActionListener((tv, actionId, ev) -> { go(addr.getText().toString()); return true; });
        findViewById(R.id.brBack).setOnClickListener(vv -> { if (web.canGoBack()) web.goBack(); });
        findViewById(R.id.brReload).setOnClickListener(vv -> web.reload());
        findViewById(R.id.brHome).setOnClickListener(vv -> web.loadUrl(HOME));
        findViewById(R.id.brExit).setOnClickListener(vv -> finish());

        // Если задан отложенный URL — открываем его (один раз),
        // иначе стартовую страницу start.html.
        String pending = AppTools.pendingUrl;
        AppTools.pendingUrl = null;
        web.loadUrl(!(pending == null || pending.isEmpty()) ? pending : HOME);
        addr.setText((pending == null || pending.isEmpty()) ? "" : pending);

        if (!conn) Toast.makeText(this,
                "Туннель выключен: сайт увидит настоящий адрес",
                Toast.LENGTH_LONG).show();
    }

    private void go(String raw) {
        if (raw == null) raw = "";
        raw = raw.trim();
        if (raw.isEmpty()) return;
        String url;
        if (raw.contains(".") && !raw.contains(" ")) {
            url = raw.startsWith("http://") || raw.startsWith("https://")
                    ? raw : "https://" + raw;
        } else {
            url = "https://yandex.ru/search/?text=" + Uri.encode(raw);
        }
        hideKeyboard();
        web.loadUrl(url);
    }

    /** Чистит кеш и данные форм WebView, а у живого экземпляра — ещё и историю. */
    public static void clearWebCache(Context ctx) {
        // Кеш общий для процесса, поэтому его можно очистить через
        // временный WebView, который затем уничтожается.
        WebView tmp = null;
        // Any failure while creating or using the temporary view is swallowed, and the finally
        // block still destroys it when it was created.
        try {
            tmp = new WebView(ctx);
            tmp.clearCache(true);
            tmp.clearFormData();
        } catch (Throwable ignored) {
        } finally {
            if (tmp != null) { try { tmp.destroy(); } catch (Throwable ignored) {} }
        }
        // History belongs to one WebView, so only the live instance can have it cleared; if that
        // view was collected or never created, this step is skipped.
        WebView keep = live != null ? live.get() : null;
        if (keep != null) {
            try { keep.clearHistory(); keep.clearFormData(); } catch (Throwable ignored) {}
        }
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm =
                    (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && addr != null) {
                imm.hideSoftInputFromWindow(addr.getWindowToken(), 0);
            }
            if (addr != null) addr.clearFocus();
        } catch (Exception ignored) {}
    }

    private static boolean isHome(String url) {
        // A prefix match, so the start page with a query or fragment also counts as home.
        return url != null && url.startsWith("file:///android_asset/start.html");
    }

    /** JS-инъекция: подменяет Date/Intl/timezone и язык, блокирует WebRTC.
     *  Вызывается при старте и по окончании загрузки страницы. */
    private void inject(WebView v) {
        // offMin formats the instant as wall-clock fields in TZ, rebuilds those fields as if they
        // were UTC, and subtracts. For a Warsaw summer instant at 10:00 UTC the fields read 12:00,
        // so 10:00 minus 12:00 gives -120 minutes, the same sign convention as getTimezoneOffset.
        // Milliseconds are dropped because the parts stop at seconds, and an hour of "24" is read
        // as 0.
        String js =
                "(function(){try{" +
                "var TZ='" + tz + "',LANG='" + lang + "';" +
                // Смещение зоны TZ в минутах, вычисленное через Intl.
                "var realDTF=Intl.DateTimeFormat;" +
                "function offMin(d){  var p=new realDTF('en-US',{timeZone:TZ," +
                "hour12:false,year:'numeric',month:'2-digit'," +
                "    day:'2-digit',hour:'2-digit',minute:'2-digit',second:'2-digit'}).formatToParts(d);" +
                "  var o={};for(var i=0;i<p.length;i++){o[p[i].type]=p[i].value;}" +
                "  var h=o.hour==='24'?0:+o.hour;" +
                "  var asUTC=Date.UTC(+o.year,+o.month-1,+o.day,h,+o.minute,+o.second);" +
                "  return Math.round((d.getTime()-d.getMilliseconds()-asUTC)/60000);}" +
                // Подмена Date.getTimezoneOffset.
                "Date.prototype.getTimezoneOffset=function(){" +
                "return offMin(new Date(this.getTime()));};" +
                // Подмена Intl.DateTimeFormat(...).resolvedOptions().timeZone.
                "var ro=realDTF.prototype.resolvedOptions;" +
                "realDTF.prototype.resolvedOptions=function(){" +
                "var r=ro.call(this);try{r.timeZone=TZ;}catch(e){}return r;};" +
                // navigator.language / languages — язык выбранной страны.
                "try{Object.defineProperty(Navigator.prototype,'language',{get:function(){return LANG;}});}catch(e){}" +
                "try{Object.defineProperty(Navigator.prototype,'languages',{get:function(){return [LANG];}});}catch(e){}" +
                // WebRTC блокируем полностью.
                "try{window.RTCPeerConnection=function(){throw new Error('blocked');};" +
                "    window.webkitRTCPeerConnection=undefined;}catch(e){}" +
                "}catch(e){}})();";
        // No callback is passed, so the script's result is ignored; errors inside it are caught by
        // the script's outer try.
        v.evaluateJavascript(js, null);
    }

    /**
     * Shared by the registered back callback and onKeyDown: it steps back in history when possible
     * and otherwise closes the screen.
     */
    private void back() {
        if (web != null && web.canGoBack()) web.goBack();
        else finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Handled here only when history exists; otherwise the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) {
            back(); return true;
        }
        return super.onKeyDown(keyCode, e);
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            // The static reference is cleared only if it still points to this view, so a newer
            // instance's reference survives this one's destruction.
            if (live.get() == web) live = new WeakReference<WebView>(null);
            web.loadUrl("about:blank");
            web.destroy();
        }
        super.onDestroy();
    }
}
