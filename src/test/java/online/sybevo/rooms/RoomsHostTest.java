/*
 * Starts the room through vpn.Rooms and talks to it with a RoomsClient for Rooms.ROOM. The test
 * calls three status tools, is refused with 403 for a wrong token, and verifies the manifest's
 * Ed25519 signature. It then reads the call journal and retries a job. The job helper sends raw
 * HTTP to the room's /jobs endpoints with the room's token header.
 */
package online.sybevo.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The room that VpnApp starts (vpn.Rooms) answers /call over 127.0.0.1, signs its manifest and journals calls. */
@RunWith(RobolectricTestRunner.class)
public class RoomsHostTest {

    @Test
    public void toolCallAnswersAndBadTokenIsRefused() throws Exception {
        // Robolectric has created VpnApp from the manifest, and its onCreate started the room.
        RoomHost host = online.sybevo.vpn.Rooms.start(RuntimeEnvironment.getApplication());
        // Rooms.start returns the running host, and the client for the room is looked up by its
        // name.
        RoomsClient client = RoomsAndroid.client(online.sybevo.vpn.Rooms.ROOM);
        assertNotNull(client);
        // The response also carries the job record whose id is retried at the end.
        Map<String, Object> resp = client.call("app.status", Json.obj());
        assertEquals(Boolean.TRUE, resp.get("ok"));
        @SuppressWarnings("unchecked") Map<String, Object> app = (Map<String, Object>) resp.get("result");
        assertEquals("online.sybevo.vpn", app.get("package"));
        assertEquals("1.306", app.get("version"));
        @SuppressWarnings("unchecked") Map<String, Object> vpn = (Map<String, Object>) client.call("vpn.status", Json.obj()).get("result");
        assertEquals("off", vpn.get("state"));
        @SuppressWarnings("unchecked") Map<String, Object> agent = (Map<String, Object>) client.call("agent.status", Json.obj()).get("result");
        assertEquals(Boolean.FALSE, agent.get("hasKey"));

        try {
            // A client built directly on the host's url with a wrong token; its call must fail
            // with RoomsException.
            new RoomsClient(host.url(), "wrong-token-wrong-token").call("app.status", Json.obj());
            fail("a wrong token must be refused");
        } catch (RoomsClient.RoomsException e) {
            assertEquals(403, e.httpStatus);
        }

        // The manifest is signed by the room's key over its canonical bytes.
        Map<String, Object> reg = client.registration();
        @SuppressWarnings("unchecked") Map<String, Object> manifest = (Map<String, Object>) reg.get("manifest");
        byte[] pub = Base64.getDecoder().decode((String) manifest.get("pubkey"));
        byte[] sig = Base64.getDecoder().decode((String) reg.get("signature"));
        // The client recomputes the canonical bytes of the manifest map. Verification succeeds
        // only if they equal the bytes the room signed.
        byte[] signed = Json.canonicalBytes(manifest);
        // BouncyCastle's Ed25519.verify, with every offset at 0 over the whole signature, key and
        // message.
        assertTrue(org.bouncycastle.math.ec.rfc8032.Ed25519.verify(sig, 0, pub, 0, signed, 0, signed.length));
        assertEquals(3, ((List<?>) manifest.get("tools")).size());

        // The journal keeps the accepted calls, not the refused one.
        List<?> calls = (List<?>) client.journal().get("calls");
        // Three accepted calls: app.status, vpn.status and agent.status. The 403 call is not
        // journaled.
        assertEquals(3, calls.size());

        // A retried job runs its tool again: the record goes from queued back to done.
        Object id = ((Map<?, ?>) resp.get("job")).get("id");
        assertEquals("queued", job(host, "POST", id + "/retry").get("status"));
        // Polls up to 200 times at 10 ms, about two seconds, until the retried run shows up as a
        // fourth journaled call.
        for (int i = 0; i < 200 && ((List<?>) client.journal().get("calls")).size() < 4; i++) Thread.sleep(10);
        assertEquals("done", job(host, "GET", "" + id).get("status"));
    }

    private static Map<String, Object> job(RoomHost host, String method, String path) throws Exception {
        // Addresses the job endpoints directly: path is either the id or the id followed by
        // /retry.
        HttpURLConnection c = (HttpURLConnection) new URL(host.url() + "/jobs/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Room-Token", host.token());
        // For POST, opening and closing an empty output stream sends the request with no body.
        if ("POST".equals(method)) { c.setDoOutput(true); c.getOutputStream().close(); }
        // getInputStream throws for an error status, so a failing job request fails the test.
        try (InputStream in = c.getInputStream()) { return Json.parseObject(Json.fromUtf8(in.readAllBytes())); }
    }
}
