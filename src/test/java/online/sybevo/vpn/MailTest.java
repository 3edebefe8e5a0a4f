/*
 * Exercises the site mail API through MailNet between two device tokens on a stub server, then
 * hands the received attachment to MailFileProvider. The active network is marked as
 * internet-capable Wi-Fi first, so MailNet.haveNetwork passes. Token "mail-dev-a" learns its
 * address, and "mail-dev-b" sends it a letter with a base64 PDF; an unknown recipient must get
 * 404. Back as "a", the inbox letter's file is downloaded with its SHA-256 check, written into the
 * provider's folder, and read back through a content URI.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Base64;

import online.sybevo.stubs.ProvidersRoutes;
import online.sybevo.stubs.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The site mail API through MailNet under the device token, and the mail folder's provider. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailTest {

    /** Test helper: Android's Network.openConnection resolves names through a call the JVM lacks;
     *  here a connection on the phone's network is a plain JVM connection. */

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The device token set on this store decides which mailbox each later MailNet call acts for,
     * so the order of setDevToken calls matters.
     */
    private final ConfigStore cfg = new ConfigStore(app);

    @Test
    public void letterWithAttachmentIsFetchedAndOpenedThroughTheMailProvider() throws Exception {
        // Provider routes go onto a freshly started stub server, so the inbox holds only what this
        // test sends.
        ProvidersRoutes.install(StubServer.start());
        // The phone is on Wi-Fi.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are attached to the current active network, which is what haveNetwork
        // inspects.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        assertTrue(MailNet.haveNetwork(app));
        cfg.setDevToken("mail-dev-a");
        MailNet.Resp me = MailNet.get(app, cfg, MailNet.PREFIX + "/me");
        // reason() serves as the failure message, so a rejected request shows the server's
        // explanation.
        assertTrue(me.reason(), me.ok());
        String address = new JSONObject(me.body).getString("address");

        cfg.setDevToken("mail-dev-b");
        // The bytes open with the PDF signature and carry Cyrillic text, which checks the UTF-8
        // content survives base64 and download unchanged.
        byte[] pdf = "%PDF-1.4 счёт".getBytes("UTF-8");
        JSONObject letter = new JSONObject().put("to", address).put("subject", "Счёт").put("text", "во вложении")
                .put("file_name", "счёт за май.pdf").put("file_base64", Base64.getEncoder().encodeToString(pdf));
        assertTrue(MailNet.post(app, cfg, MailNet.PREFIX + "/send", letter.toString()).ok());
        // put replaces "to" on the same letter object, so this second send differs only in the
        // recipient.
        MailNet.Resp wrong = MailNet.post(app, cfg, MailNet.PREFIX + "/send", letter.put("to", "nobody@mail.example").toString());
        assertEquals(404, wrong.code);
        assertEquals("нет такого адреса", wrong.reason());

        cfg.setDevToken("mail-dev-a");
        // The first inbox letter is the one just sent, since the stub mailbox was empty.
        JSONObject in = new JSONObject(MailNet.get(app, cfg, MailNet.PREFIX + "/inbox").body).getJSONArray("letters").getJSONObject(0);
        assertEquals("Счёт", in.getString("subject"));
        MailNet.File f = MailNet.file(app, cfg, in.getString("file"));
        assertEquals(f.error, 200, f.code);
        // The server supplied a SHA-256 header, and MailNet found that the downloaded bytes match
        // it.
        assertTrue(f.shaMatches && !f.sha256Header.isEmpty());
        // The name comes back with its Cyrillic letters and spaces intact, and it is used directly
        // as the file name on disk.
        assertEquals("счёт за май.pdf", f.name);

        File saved = new File(MailFileProvider.dir(app), f.name);
        Files.write(saved.toPath(), f.bytes);
        Uri uri = MailFileProvider.uriFor(saved);
        // The MIME type is asked of the content resolver, i.e. of MailFileProvider, rather than
        // set by hand.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, app.getContentResolver().getType(uri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("application/pdf", view.getType());
        try (InputStream s = app.getContentResolver().openInputStream(view.getData())) {
            // Reading through the URI the viewer would get returns exactly the bytes that were
            // sent.
            assertArrayEquals(pdf, s.readAllBytes());
        }
    }
}
