package online.sybevo.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.DefaultConstructorMarker;
import online.sybevo.harness.diag.BridgeLinks;
import online.sybevo.harness.diag.StateWriter;
import online.sybevo.harness.diag.TraceLog;
import online.sybevo.harness.memory.GraphStore;
import online.sybevo.harness.memory.HistoryStore;
import online.sybevo.harness.memory.MemoryCard;
import online.sybevo.harness.memory.MemoryLink;
import online.sybevo.harness.model.AndroidSecretBox;
import online.sybevo.harness.model.KeyVault;
import online.sybevo.harness.model.Kind;
import online.sybevo.harness.model.Msg;
import online.sybevo.harness.model.PrefsBlobStore;
import online.sybevo.harness.model.Role;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The harness's stores on the device: key vault, memory, diagnostics. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoresTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Robolectric has no AndroidKeyStore, so the test installs one: a JCA provider of that name
     * that keeps generated AES keys in memory. AndroidSecretBox then runs unchanged (KeyStore and
     * KeyGenerator of "AndroidKeyStore", AES/GCM with the JDK's cipher).
     */
    @Before
    public void keystore() {
        Security.addProvider(new Provider("AndroidKeyStore", "1.0", "test-only AndroidKeyStore") {{
            putService(new Service(this, "KeyStore", "AndroidKeyStore", "MemoryKeyStore", null, null) {
                @Override public Object newInstance(Object p) { return new MemoryKeyStore(); }
            });
            putService(new Service(this, "KeyGenerator", "AES", "MemoryKeyGenerator", null, null) {
                @Override public Object newInstance(Object p) { return new MemoryKeyGenerator(); }
            });
        }});
    }

    @After
    public void noKeystore() {
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void keyVaultSealsKeyInPrefsAndReadsItBack() {
        SharedPreferences prefs = context.getSharedPreferences("harness", Context.MODE_PRIVATE);
        new KeyVault(new PrefsBlobStore(prefs), AndroidSecretBox.INSTANCE, "brain.key").save(" sk-test-4242 ");

        String stored = prefs.getString("brain.key", "");
        assertFalse(stored, stored.isEmpty() || stored.contains(KeyVault.Companion.toHex("sk-test-4242".getBytes())));
        KeyVault again = new KeyVault(new PrefsBlobStore(prefs), AndroidSecretBox.INSTANCE, "brain.key");
        assertEquals("sk-test-4242", again.load());
        prefs.edit().putString("brain.key", stored.substring(0, stored.length() - 2) + "00").commit();
        assertNull("a tampered blob must not open", again.load());
    }

    @Test
    public void graphAndHistoryShareTheAppAndReadBack() throws Exception {
        GraphStore graph = withDefaultDb(GraphStore.class);
        String server = graph.addNode("server", "Сервер в Хельсинки", "арендован в марте");
        String owner = graph.addNode("person", "Админ Олег", "держит ключи");
        graph.addEdge(server, owner, "держит");
        HistoryStore history = withDefaultDb(HistoryStore.class);
        history.append("online.sybevo.vpn", "dev1", "lama", new Msg(Role.USER, "где сервер?", List.of(), "", ""));

        assertEquals(server, graph.find("хельсин", 10).get(0).optString("id"));
        JSONObject node = graph.get(server);
        JSONObject link = graph.around(server).get(0);
        MemoryCard card = new MemoryCard(node.optString("id"), node.optString("kind"), node.optString("title"),
                node.optString("body"), node.optLong("ts"), List.of(new MemoryLink(link.optString("node"),
                link.optString("rel"), graph.titles(List.of(owner)).get(owner))));
        assertTrue(card.toString(), card.toString().contains("title=Сервер в Хельсинки") && card.toString().contains("title=Админ Олег"));
        assertEquals("где сервер?", history.history("online.sybevo.vpn", "dev1", "LAMA", 100).get(0).getContent());
    }

    @Test
    public void stateFileCarriesVersionAndTrace() throws Exception {
        TraceLog trace = new TraceLog(200);
        trace.record(1, "app_state", true, 12, "");
        trace.record(2, "send", false, 3, "отказ");
        File out = new StateWriter("online.sybevo.vpn", 306, "1.306", "dev1").write(new File(context.getFilesDir(), BridgeLinks.STATE_FILE),
                "chat", "ready", "", List.of(), "", Kind.REMOTE, trace, Map.of(), new JSONObject(), new JSONObject());

        JSONObject state = new JSONObject(new String(Files.readAllBytes(out.toPath()), "UTF-8"));
        assertEquals(306, state.getInt("vc"));
        assertEquals("1.306", state.getString("vn"));
        assertTrue(state.getLong("ts") > 0);
        assertEquals(15, state.getLong("tools_ms"));
        JSONArray entries = trace.toJson();
        assertFalse(entries.getJSONObject(1).getBoolean("ok"));
        assertEquals(3, entries.getJSONObject(1).getLong("ms"));
        assertEquals("https://bridge.example/AB-12CD.key", BridgeLinks.keyUrl("https://Bridge.example", " ab-12cd "));
    }

    /** Opens the store on the database its Kotlin callers get by default (Java sees no default arguments). */
    private <T> T withDefaultDb(Class<T> store) throws Exception {
        return store.getConstructor(Context.class, String.class, int.class, DefaultConstructorMarker.class)
                .newInstance(context, null, 2, null);
    }

    /** In-memory key entries of the test AndroidKeyStore. */
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    static final class MemoryKeyStore extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            return KEYS.containsKey(alias) ? new KeyStore.SecretKeyEntry((SecretKey) KEYS.get(alias)) : null;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream in, char[] password) { }
    }

    /** Makes the AES key that KeyGenParameterSpec asks for and keeps it under its alias. */
    static final class MemoryKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("нужен KeyGenParameterSpec"); }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new IllegalStateException("нужен KeyGenParameterSpec"); }
        @Override protected SecretKey engineGenerateKey() {
            byte[] raw = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
