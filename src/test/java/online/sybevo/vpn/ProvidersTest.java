/*
 * Checks under Robolectric that each content provider serves a file from its own folder, with the
 * right MIME type, through a read-granting view intent. It also checks that each provider refuses
 * anything outside that folder. Helpers write fixture files into the app's private storage, open a
 * URI the way a receiving app would, and treat a FileNotFoundException as a refusal. The first
 * test builds URIs with each provider's uriFor. The second hand-crafts URIs with encoded parent
 * steps, a symbolic link, another scope's outbox and a file in the files root.
 */
package online.sybevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The content providers, each under its authority: a file handed to an intent, and the folder walls. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProvidersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * All URIs in both tests are opened through this resolver, so lookup of the provider by
     * authority happens here, as it would for another app.
     */
    private final ContentResolver cr = app.getContentResolver();

    private static File put(File dir, String name, String text) throws Exception {
        // Missing folders are created first, so fixtures can land in folders a provider has not
        // made yet. An existing file is overwritten with the UTF-8 text.
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** What an app opening the intent gets: its type and its bytes. */
    private String open(Uri uri, String type) throws Exception {
        // The intent's type comes from the provider's getType, so the assertion checks its MIME
        // mapping: a .csv name must give text/csv.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, cr.getType(uri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals(type, view.getType());
        // The stream is read from the intent's data, as a receiver would read it, and
        // try-with-resources closes the provider's stream.
        try (InputStream in = cr.openInputStream(view.getData())) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void refused(String uri) {
        try (InputStream in = cr.openInputStream(Uri.parse(uri))) {
            // Only a FileNotFoundException counts as a refusal. A stream that opens, even a null
            // one, fails the test with whatever was served, and any other exception is rethrown
            // with the URI attached.
            fail("served " + uri + ": " + (in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (FileNotFoundException expected) {
            // refused
        } catch (Exception e) {
            throw new AssertionError(uri, e);
        }
    }

    @Test
    public void eachProviderServesAFileOfItsFolderToAnIntent() throws Exception {
        // The file is written into the agent folder before uriFor is called, so the provider has a
        // real file to resolve.
        Uri agent = AgentFileProvider.uriFor(put(AgentFileProvider.dir(app), "plan.csv", "a;b"));
        assertEquals("online.sybevo.vpn.agent", agent.getAuthority());
        assertEquals("a;b", open(agent, "text/csv"));

        // The chat without a sign-in keeps its outbox under the device scope.
        String scope = "dev:" + Checkin.deviceId(app);
        File outbox = new File(app.getFilesDir(), "outbox." + ChatCredentialStore.scopeKey(scope));
        // The non-Latin file name checks that such names survive the URI round trip and still map
        // to a PDF type.
        Uri doc = DocProvider.uriFor(put(outbox, "договор.pdf", "%PDF-1.4"));
        assertEquals("online.sybevo.vpn.files", doc.getAuthority());
        assertEquals("%PDF-1.4", open(doc, "application/pdf"));

        // Update packages are served from the cache folder's root.
        Uri apk = ApkProvider.uriFor(put(app.getCacheDir(), "bp-vpn-update.apk", "PK"));
        assertEquals("online.sybevo.vpn.updates", apk.getAuthority());
        assertEquals("PK", open(apk, "application/vnd.android.package-archive"));
    }

    @Test
    public void pathsOutsideTheFolderAreRefused() throws Exception {
        // secret.txt sits in the files root, outside every provider's folder, as the target of the
        // traversal attempts below.
        put(app.getFilesDir(), "secret.txt", "secret");
        put(new File(app.getFilesDir(), "pochta"), "x.txt", "x");
        File work = AgentFileProvider.dir(app);
        work.mkdirs();
        // The link's own path lies inside the agent folder, but it must still be refused because
        // it points outside.
        Files.createSymbolicLink(new File(work, "link.txt").toPath(), new File(app.getFilesDir(), "secret.txt").toPath());
        for (String a : new String[] {"agent", "mail", "updates"}) {
            // %2F is an encoded slash, so this segment decodes to ../secret.txt. The next URI
            // climbs two levels and back into files/.
            refused("content://online.sybevo.vpn." + a + "/..%2Fsecret.txt");
            refused("content://online.sybevo.vpn." + a + "/..%2F..%2Ffiles%2Fsecret.txt");
        }
        refused("content://online.sybevo.vpn.agent/link.txt");
        refused("content://online.sybevo.vpn.mail/pochta/x.txt");
        // Another chat's outbox and a climb out of this one.
        String mine = "outbox." + ChatCredentialStore.scopeKey("dev:" + Checkin.deviceId(app));
        String other = "outbox." + ChatCredentialStore.scopeKey("dev:someone-else");
        put(new File(app.getFilesDir(), other), "a.pdf", "other");
        // The other scope's outbox really exists and holds a file, so only the scope check can
        // refuse it.
        refused("content://online.sybevo.vpn.files/" + other + "/a.pdf");
        refused("content://online.sybevo.vpn.files/" + mine + "/..%2Fsecret.txt");
        refused("content://online.sybevo.vpn.files/secret.txt");
    }
}
