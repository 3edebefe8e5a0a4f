/*
 * Publishes two announcements to the TerminalRoutes stub, the second one flagged important, and
 * opens NewsActivity. It then polls the decor view, idling the main looper, until the newer title
 * appears. The test checks the order of the rows, the colour of the important title, the stored
 * last id, and the GET request recorded in the server log.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import online.sybevo.stubs.StubServer;
import online.sybevo.stubs.TerminalRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Announcements come from the app's host, newest first, and the newest id is remembered. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewsTest {

    @Test
    public void showsFeedNewestFirstAndRemembersLastId() throws Exception {
        StubServer server = StubServer.start();
        TerminalRoutes.install(server);
        TerminalRoutes.publish("Новый узел в Варшаве", "Подключайтесь.", false);
        // publish returns the new announcement's id. The test expects exactly this id to be saved
        // as lastNewsId.
        int last = TerminalRoutes.publish("Обновление 1.306", "Исправлен обрыв.", true);

        NewsActivity a = Robolectric.buildActivity(NewsActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // Gives the feed 20 s to load. Each round sleeps 20 ms and then runs the callbacks posted
        // to the main looper.
        long until = System.currentTimeMillis() + 20_000;
        while (ServersTest.textView(root, "Обновление 1.306") == null) {
            assertTrue("no news shown", System.currentTimeMillis() < until);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TextView newest = ServersTest.textView(root, "Обновление 1.306");
        TextView older = ServersTest.textView(root, "Новый узел в Варшаве");
        assertNotNull(older);
        // Each title sits inside a row view, and the row's parent is the list. Comparing child
        // indices of the rows shows that the newer one comes first.
        View list = (View) newest.getParent().getParent();
        assertTrue(((android.view.ViewGroup) list).indexOfChild((View) newest.getParent())
                < ((android.view.ViewGroup) list).indexOfChild((View) older.getParent()));
        assertEquals(0xFFFBB26A, newest.getCurrentTextColor());   // important
        assertEquals(last, new ConfigStore(RuntimeEnvironment.getApplication()).lastNewsId());
        assertTrue(server.log.contains("GET app-service.example /vpn/app/news"));
    }
}
