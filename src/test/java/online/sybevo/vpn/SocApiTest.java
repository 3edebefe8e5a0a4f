/*
 * Runs the social API end to end against the stub server, switching the stored device token to act
 * as two users in turn. Device A saves a profile with an avatar, and device B is refused a
 * nickname that differs from A's only in case. B then saves its own profile, finds A by a fragment
 * of the nickname and sends a friend request. A accepts it and sends a message, and B reads it and
 * marks it read. Each step depends on server state left by the one before, so the order of the
 * calls matters.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;

import online.sybevo.stubs.ProvidersRoutes;
import online.sybevo.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The social API under the device token: profile with avatar, people, friends and messages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocApiTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * SocApi calls made after this use the token stored in ConfigStore, so this is how the test
     * switches between the two devices.
     */
    private void as(String token) { new ConfigStore(app).setDevToken(token); }

    @Test
    public void profileFriendsAndMessagesBetweenTwoDevices() throws Exception {
        ProvidersRoutes.install(StubServer.start());
        as("soc-dev-a");
        // The avatar is stored as the code from SocAvatar.code(3), checked below as "a03";
        // drawable() maps that code back to avatar_03.
        SocApi.Person lena = SocApi.saveProfile(app, "lena_k", SocAvatar.code(3));
        assertEquals("a03", lena.avatar);
        // Registration reads the nickname back through profile().
        assertEquals("lena_k", SocApi.profile(app).nickname);
        assertEquals(R.drawable.avatar_03, SocAvatar.drawable(SocApi.profile(app).avatar));

        as("soc-dev-b");
        // "LENA_K" clashes with "lena_k" despite the case. A refused save returns null and leaves
        // the reason in lastError().
        assertNull(SocApi.saveProfile(app, "LENA_K", null));
        assertEquals("ник занят", SocApi.lastError());
        SocApi.Person oleg = SocApi.saveProfile(app, "oleg", SocAvatar.code(10));
        List<SocApi.Person> found = SocApi.search(app, "len");
        assertEquals(1, found.size());
        assertEquals(lena.id, found.get(0).id);
        // The relation is reported from the sender's side; device A sees the same request in its
        // incoming list.
        assertEquals("outgoing", SocApi.request(app, lena.id));

        as("soc-dev-a");
        assertEquals(oleg.id, SocApi.friends(app).incoming.get(0).id);
        assertTrue(SocApi.accept(app, oleg.id));
        assertEquals("oleg", SocApi.friends(app).friends.get(0).nickname);
        SocApi.Message sent = SocApi.send(app, oleg.id, "привет");
        assertTrue(sent.id > 0);

        as("soc-dev-b");
        List<SocApi.Message> got = SocApi.messages(app, lena.id, 0, 20);
        assertEquals("привет", got.get(0).text);
        assertEquals(lena.id, got.get(0).from);
        // One message is marked read, up to and including the id just received.
        assertEquals(1, SocApi.markRead(app, lena.id, got.get(0).id));
    }
}
