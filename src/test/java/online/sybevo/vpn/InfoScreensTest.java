/*
 * Builds the «Как это работает» and privacy policy screens with Robolectric and checks that their
 * bodies are filled from bundled text.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** «Как это работает» and the policy show their assets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InfoScreensTest {

    @Test
    public void howItWorksShowsSectionsAndPolicyShowsText() {
        // setup() runs create, start and resume, so the body is already populated when it is read.
        HowItWorksActivity how = Robolectric.buildActivity(HowItWorksActivity.class).setup().get();
        LinearLayout body = how.findViewById(R.id.howBody);
        assertEquals(14, body.getChildCount());   // 7 sections: a title and a text each
        assertEquals("Туннель", ((TextView) body.getChildAt(0)).getText().toString());
        assertTrue(((TextView) body.getChildAt(1)).getText().toString().startsWith("Связь поднимает на телефоне VPN-туннель"));

        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        // The whole policy sits in one TextView, so its first and last sentences show the complete
        // asset was loaded.
        String text = ((TextView) policy.findViewById(R.id.polText)).getText().toString();
        assertTrue(text.startsWith("Политика конфиденциальности приложения «Связь»"));
        assertTrue(text.endsWith("support@mail.example."));
    }
}
