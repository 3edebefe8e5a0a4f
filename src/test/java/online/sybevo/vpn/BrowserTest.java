/*
 * Tests BrowserActivity under a plain Application: which URL its WebView loads first, the tunnel
 * line it shows, and how the address field turns typed text into a URL. The WebView shadow does
 * not fetch pages; it records the last URL it was asked to load, and every assertion reads that.
 * AppTools.pendingUrl is a static handoff that a newly built browser consumes in place of the
 * start page.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The browser: start page or the URL handed over, the tunnel state, a URL vs a search. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrowserTest {

    @Test
    public void opensStartPageThenPendingUrlAndShowsTunnelOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With the stored state set to on, the state line ends in "через туннель".
        new ConfigStore(app).setState("on");   // what TunnelService stores once the tunnel is up
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        assertEquals("file:///android_asset/start.html", shadowOf((WebView) a.findViewById(R.id.brWeb)).getLastLoadedUrl());
        // The start page asset must exist and have content. read() returns -1 on an empty file,
        // which fails the check.
        try (InputStream in = app.getAssets().open("start.html")) { assertTrue(in.read() > 0); }
        assertEquals("Польша · Europe/Warsaw · через туннель", ((TextView) a.findViewById(R.id.brState)).getText().toString());
        assertNull(ShadowToast.getLatestToast());

        // A browser built after setting pendingUrl loads it instead of the start page and clears
        // the field to null. A later opening would therefore show the start page again.
        AppTools.pendingUrl = "https://example.com/news";
        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        assertEquals("https://example.com/news", shadowOf((WebView) b.findViewById(R.id.brWeb)).getLastLoadedUrl());
        assertNull(AppTools.pendingUrl);
    }

    @Test
    public void wordsAreSearchedAndAddressesOpened() {
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // Text with spaces or non-Latin letters becomes a search URL whose query is the
        // percent-encoded UTF-8 text with spaces as %20. A single dotless word is searched as
        // well, and so is text that starts like an address but goes on after a space.
        assertEquals("https://yandex.ru/search/?text=%D0%BF%D0%BE%D0%B3%D0%BE%D0%B4%D0%B0%20%D0%B2%20%D0%92%D0%B0%D1%80%D1%88%D0%B0%D0%B2%D0%B5",
                go(a, "погода в Варшаве"));
        assertEquals("https://yandex.ru/search/?text=wikipedia", go(a, "wikipedia"));
        assertEquals("https://yandex.ru/search/?text=ya.ru%20%D1%87%D1%82%D0%BE%20%D1%8D%D1%82%D0%BE", go(a, "ya.ru что это"));
        assertEquals("https://example.com/a?b=1", go(a, "  example.com/a?b=1 "));
        assertEquals("http://example.com", go(a, "http://example.com"));
    }

    /**
     * Types into the address field, taps Go and returns the URL the WebView was last asked to
     * load.
     */
    private static String go(BrowserActivity a, String typed) {
        ((EditText) a.findViewById(R.id.brAddr)).setText(typed);
        a.findViewById(R.id.brGo).performClick();
        return shadowOf((WebView) a.findViewById(R.id.brWeb)).getLastLoadedUrl();
    }
}
