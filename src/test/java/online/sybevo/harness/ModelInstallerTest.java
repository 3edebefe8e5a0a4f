/*
 * Each test puts a fresh random file on the HarnessRoutes file host, describes it in a one-model
 * manifest, and has ModelInstaller fetch it into a temporary folder through UrlFetch. The cases
 * are a full download, resuming from a partial file, a partial file that is already complete, and
 * a checksum mismatch. The installer writes to partial(spec) first. A matching sha256 ends with
 * the file at target(spec) and the partial file gone, while a mismatch leaves neither.
 */
package online.sybevo.harness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import kotlin.Unit;
import online.sybevo.harness.model.ModelDownloadError;
import online.sybevo.harness.model.ModelInstaller;
import online.sybevo.harness.model.ModelManifest;
import online.sybevo.harness.model.ModelSpec;
import online.sybevo.harness.model.UrlFetch;
import online.sybevo.stubs.HarnessRoutes;
import online.sybevo.stubs.StubServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** ModelInstaller downloads a model named by a manifest from the stand-in file host (stubs/server). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelInstallerTest {

    /**
     * A new temporary folder per test, so partial and target files never carry over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private byte[] model;
    private String url;

    @Before
    public void modelOnTheHost() throws Exception {
        HarnessRoutes.install(StubServer.start());
        // 3 MiB plus 123 bytes, which is 3145851 bytes, so the length is not a round number of
        // mebibytes.
        model = new byte[3 * 1024 * 1024 + 123];
        new Random().nextBytes(model);
        // Only the first four bytes are fixed, to ASCII GGUF; the rest stay random.
        System.arraycopy("GGUF".getBytes(StandardCharsets.US_ASCII), 0, model, 0, 4);
        // A nanoTime in the name gives each test its own path, so the served-byte count later
        // belongs to this file alone.
        url = HarnessRoutes.putFile("tiny-" + System.nanoTime() + ".gguf", model);
    }

    @Test
    public void installsModelFromManifest() throws Exception {
        ModelSpec spec = manifest(sha256(model));
        assertEquals("tiny-agent", spec.getId());
        ModelInstaller installer = new ModelInstaller(tmp.getRoot(), new UrlFetch(20_000, 60_000));
        List<String> states = new ArrayList<>();
        // The progress callback collects each state, and the last one must be the finished state.
        File f = installer.install(spec, p -> { states.add(p.getState()); return Unit.INSTANCE; });

        assertArrayEquals(model, Files.readAllBytes(f.toPath()));
        assertTrue(installer.isInstalled(spec));
        assertEquals("готово", states.get(states.size() - 1));
    }

    @Test
    public void resumesFromPartialFile() throws Exception {
        ModelSpec spec = manifest(sha256(model));
        ModelInstaller installer = new ModelInstaller(tmp.getRoot(), new UrlFetch(20_000, 60_000));
        // have = 3145851 / 3 = 1048617 bytes are written as the partial file before install.
        int have = model.length / 3;
        Files.write(installer.partial(spec).toPath(), Arrays.copyOf(model, have));

        File f = installer.install(spec, p -> Unit.INSTANCE);

        assertArrayEquals(model, Files.readAllBytes(f.toPath()));
        // SERVED maps a path to the bytes the host sent for it. Only the missing 3145851 - 1048617
        // = 2097234 bytes may be sent.
        assertEquals(Long.valueOf(model.length - have), HarnessRoutes.SERVED.get(new java.net.URL(url).getPath()));
    }

    /** A run stopped after the last byte but before the check: the whole .part is checked and put in place. */
    @Test
    public void completePartialFileIsVerifiedWithoutDownload() throws Exception {
        ModelSpec spec = manifest(sha256(model));
        ModelInstaller installer = new ModelInstaller(tmp.getRoot(), new UrlFetch(20_000, 60_000));
        // The partial file already holds every byte, so install only has to check the hash and
        // move the file.
        Files.write(installer.partial(spec).toPath(), model);

        File f = installer.install(spec, p -> Unit.INSTANCE);

        assertArrayEquals(model, Files.readAllBytes(f.toPath()));
        assertFalse(installer.partial(spec).exists());
    }

    @Test
    public void checksumMismatchIsRefusedAndFileDropped() throws Exception {
        byte[] other = model.clone();
        // Flipping the lowest bit of the last byte gives a file of the same length. The manifest
        // then carries the hash of that altered file, which the download cannot match.
        other[model.length - 1] ^= 1;
        ModelSpec spec = manifest(sha256(other));
        ModelInstaller installer = new ModelInstaller(tmp.getRoot(), new UrlFetch(20_000, 60_000));
        ModelDownloadError e = assertThrows(ModelDownloadError.class, () -> installer.install(spec, p -> Unit.INSTANCE));
        assertTrue(e.getMessage(), e.getMessage().startsWith("sha256 не совпал"));
        assertFalse(installer.partial(spec).exists());
        assertFalse(installer.target(spec).exists());
    }

    private ModelSpec manifest(String sha) throws Exception {
        // One model entry with id, file name, url, byte size and hash; parse returns the specs,
        // and the first is used.
        String json = new JSONObject().put("models", new JSONArray().put(new JSONObject().put("id", "tiny-agent")
                .put("file", "tiny.gguf").put("url", url).put("bytes", model.length).put("sha256", sha))).toString();
        return ModelManifest.INSTANCE.parse(json).get(0);
    }

    private static String sha256(byte[] data) throws Exception {
        // Lowercase hex of the SHA-256 digest, which is the form the manifest's sha256 field
        // carries here.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
