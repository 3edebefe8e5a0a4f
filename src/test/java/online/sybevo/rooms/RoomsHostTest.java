package online.sybevo.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A room started the way RoomsAndroid starts it answers /call over 127.0.0.1, signs its manifest and journals calls. */
@RunWith(RobolectricTestRunner.class)
// The manifest names .VpnApp, which is not compiled yet; a plain Application is enough here.
@Config(application = Application.class)
public class RoomsHostTest {

    private static final String ROOM = "test-room";

    @After
    public void tearDown() {
        RoomsAndroid.stop(ROOM);
    }

    @Test
    public void toolCallAnswersAndBadTokenIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RoomTool upper = new RoomTool("text.upper", "Upper case",
                RoomTool.schemaObject("text", Json.obj("type", "string")), RoomTool.RISK_LOW,
                args -> RoomResult.of(Json.obj("text", String.valueOf(args.get("text")).toUpperCase())));
        RoomHost host = RoomsAndroid.start(context, ROOM, "Test room", "1.0.0", "test-device",
                Collections.singletonList(upper));

        RoomsClient client = RoomsAndroid.client(ROOM);
        assertNotNull(client);
        Map<String, Object> resp = client.call("text.upper", Json.obj("text", "привет \"room\""));
        assertEquals(Boolean.TRUE, resp.get("ok"));
        assertEquals(Json.obj("text", "ПРИВЕТ \"ROOM\""), resp.get("result"));

        try {
            new RoomsClient(host.url(), "wrong-token-wrong-token").call("text.upper", Json.obj());
            fail("a wrong token must be refused");
        } catch (RoomsClient.RoomsException e) {
            assertEquals(403, e.httpStatus);
        }

        // The manifest is signed by the room's key over its canonical bytes.
        Map<String, Object> reg = client.registration();
        @SuppressWarnings("unchecked") Map<String, Object> manifest = (Map<String, Object>) reg.get("manifest");
        byte[] pub = Base64.getDecoder().decode((String) manifest.get("pubkey"));
        byte[] sig = Base64.getDecoder().decode((String) reg.get("signature"));
        byte[] signed = Json.canonicalBytes(manifest);
        assertTrue(org.bouncycastle.math.ec.rfc8032.Ed25519.verify(sig, 0, pub, 0, signed, 0, signed.length));
        assertEquals("text.upper", ((Map<?, ?>) ((List<?>) manifest.get("tools")).get(0)).get("id"));

        // The journal keeps the accepted call, not the refused one.
        List<?> calls = (List<?>) client.journal().get("calls");
        assertEquals(1, calls.size());
        assertEquals("text.upper", ((Map<?, ?>) calls.get(0)).get("tool"));
    }
}
